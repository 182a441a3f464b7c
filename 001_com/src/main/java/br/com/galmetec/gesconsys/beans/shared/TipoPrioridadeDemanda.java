/*
 * Ranks demand priority with integer codes that run from CRITICA 0 to BAIXA 3, and maps a code to
 * its display label.
 */
package br.com.galmetec.gesconsys.beans.shared;

public enum TipoPrioridadeDemanda {
	
	CRITICA(0),
	ALTA(1),
	MEDIA(2),
	BAIXA(3);
	
	private Integer code;
	
	private TipoPrioridadeDemanda(Integer code) {
		this.code = code;
	}

	public Integer getCode() {
		return code;
	}
	
	/**
	 * Compares the code against each constant: getDescription(2) gives "Média"; null or an unknown
	 * code such as 4 gives null.
	 */
	public static String getDescription (Integer code) {
		if (code == null) {
			return null;
		} else if (code.equals(TipoPrioridadeDemanda.CRITICA.getCode())) {
			return "Crítica";
		} else if (code.equals(TipoPrioridadeDemanda.ALTA.getCode())) {
			return "Alta";
		} else if (code.equals(TipoPrioridadeDemanda.MEDIA.getCode())) {
			return "Média";
		} else if (code.equals(TipoPrioridadeDemanda.BAIXA.getCode())) {
			return "Baixa";
		}
		return null;
	}
}
