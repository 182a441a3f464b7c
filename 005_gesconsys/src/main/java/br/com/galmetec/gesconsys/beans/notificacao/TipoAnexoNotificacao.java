/*
 * Attachment kinds for a notification, each with a short stored code and a display label.
 */
package br.com.galmetec.gesconsys.beans.notificacao;

public enum TipoAnexoNotificacao {
	TIPO_ANEXO_NORMAL("ANX"),
	TIPO_FOTO_ANTES("ANT"),
	TIPO_FOTO_DEPOIS("DEP");
	
	private String code;

	private TipoAnexoNotificacao(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}

	/**
	 * Case-insensitive lookup by code. Returns null when nothing matches, including null input,
	 * because equalsIgnoreCase(null) is false.
	 */
	public static TipoAnexoNotificacao fromString(String code) {
		for (TipoAnexoNotificacao b : TipoAnexoNotificacao.values()) {
			if (b.code.equalsIgnoreCase(code)) {
				return b;
			}
		}
		return null;
	}
	
	public String getSigla() {
		if (this.equals(TipoAnexoNotificacao.TIPO_ANEXO_NORMAL)) {
			return "Anexo";
		} else if (this.equals(TipoAnexoNotificacao.TIPO_FOTO_ANTES)) {
			return "Foto Antes";
		} else if (this.equals(TipoAnexoNotificacao.TIPO_FOTO_DEPOIS)) {
			return "Foto Depois";
		} else {
			return "";
		}
	}
}
