/*
 * Roles for a person on an obligation, each mapped to a one-character code and back.
 */
package br.com.galmetec.gesconsys.beans.obrigacao;

public enum TipoResponsavelObrigacao {
	RESPONSAVEL('R'), APROVADOR('A');

	Character code;

	private TipoResponsavelObrigacao(Character code) {
		this.code = code;
	}

	public Character getCode() {
		return code;
	}

	/**
	 * This checks each constant in turn; an unknown code such as 'X' or a null gives null, not an
	 * exception.
	 */
	public static TipoResponsavelObrigacao fromCode(Character code) {
		for (TipoResponsavelObrigacao b : TipoResponsavelObrigacao.values()) {
			if (b.code.equals(code)) {
				return b;
			}
		}
		return null;
	}
}
