/*
 * Extension request statuses stored as the one-letter codes P, A and R.
 */
package br.com.galmetec.gesconsys.beans.correspondencia;

public enum TipoStatusProrrogacao {

	PENDENTE("P"),
	APROVADA("A"),
	REPROVADA("R");

	private String status;

	private TipoStatusProrrogacao(String status) {
		this.status = status;
	}

	public String getCode() {
		return this.status;
	}

	/**
	 * Compares the code with each constant's letter; an unknown code gives null, while a null code
	 * throws NullPointerException because equals is called on it.
	 */
	public static String getFullDescription(String code) {
		if (code.equals(PENDENTE.getCode()))
			return "Pendente";
		else if (code.equals(APROVADA.getCode()))
			return "Aprovada";
		else if (code.equals(REPROVADA.getCode()))
			return "Reprovada";
		else
			return null;
	}

}
