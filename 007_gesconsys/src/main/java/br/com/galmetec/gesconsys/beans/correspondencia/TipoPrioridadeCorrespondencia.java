/*
 * Correspondence priorities coded 0 for critical through 3 for low.
 */
package br.com.galmetec.gesconsys.beans.correspondencia;

public enum TipoPrioridadeCorrespondencia {

	CRITICA(0),
	ALTA(1),
	MEDIA(2),
	BAIXA(3);

	private Integer code;

	private TipoPrioridadeCorrespondencia (Integer code) {
		this.code = code;
	}

	public Integer getCode() {
		return this.code;
	}

	/**
	 * Compares the code with each constant's code in turn; null or any code outside 0 to 3 gives
	 * null, and 2 gives Média.
	 */
	public static String getDescription(Integer code) {
		if(code==null)
			return null;
		if (code.equals(CRITICA.getCode()))
			return "Crítica";
		else if (code.equals(ALTA.getCode()))
			return "Alta";
		else if (code.equals(MEDIA.getCode()))
			return "Média";
		else if (code.equals(BAIXA.getCode()))
			return "Baixa";
		else
			return null;
	}

}
