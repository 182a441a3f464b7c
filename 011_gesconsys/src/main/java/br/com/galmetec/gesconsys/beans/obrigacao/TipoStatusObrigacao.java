/*
 * Maps obligation statuses to fixed integer codes and Portuguese display labels, with a reverse
 * lookup from a code.
 */
package br.com.galmetec.gesconsys.beans.obrigacao;

public enum TipoStatusObrigacao {
	ATIVA(1), INATIVA(2), CANCELADA(3), ENCERRADA(4), ENCERRADA_PENDENCIA(5);

	private Integer code;

	private TipoStatusObrigacao(Integer code) {
		this.code = code;
	}

	public Integer getCode() {
		return code;
	}

	/**
	 * Linear scan over the constants. An unmatched or null code returns null instead of throwing.
	 */
	public static TipoStatusObrigacao fromInteger(Integer code) {
		for (TipoStatusObrigacao b : TipoStatusObrigacao.values()) {
			if (b.code.equals(code)) {
				return b;
			}
		}
		return null;
	}

	public String getDesc() {
		return switch (this) {
			case ATIVA -> "Ativa";
			case INATIVA -> "Inativa";
			case CANCELADA -> "Cancelada";
			case ENCERRADA -> "Encerrada";
			case ENCERRADA_PENDENCIA -> "Encerrada com pendência";
			default -> "";
		};
	}
}
