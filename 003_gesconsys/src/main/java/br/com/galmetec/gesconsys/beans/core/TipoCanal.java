/*
 * Enumerates WEB and MOBILE, each carrying a one-letter code returned by getCode.
 */
package br.com.galmetec.gesconsys.beans.core;

public enum TipoCanal {
	
	WEB("W"),
	MOBILE("M");

	private String code;
	
	private TipoCanal(String sigla) {
		this.code=sigla;
	}
	
	public String getCode() {
		return this.code;
	}
}
