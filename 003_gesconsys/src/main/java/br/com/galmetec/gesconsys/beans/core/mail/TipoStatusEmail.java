/*
 * Lifecycle states of an email, each with a fixed integer code.
 */
package br.com.galmetec.gesconsys.beans.core.mail;

public enum TipoStatusEmail {
	PENDENTE(0),
	ENVIADO(1),
	ERRO(2),
	CACHE(3),
	CANCELADO(4);

	private Integer code;

	private TipoStatusEmail(Integer code) {
		this.code = code;
	}

	public Integer getCode() {
		return code;
	}

	/**
	 * Linear scan over the states. fromCode(2) yields ERRO, and an unknown or null code yields
	 * null.
	 */
	public static TipoStatusEmail fromCode(Integer code) {
		for(TipoStatusEmail item : TipoStatusEmail.values()) {
			if(item.code.equals(code)) {
				return item;
			}
		}

		return null;
	}
}
