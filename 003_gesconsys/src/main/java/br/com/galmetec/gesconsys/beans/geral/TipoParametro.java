/*
 * Parameter value types, each tied to an integer code from getCode. The codes run 1 to 7, then 9
 * for FORMULA.
 */
package br.com.galmetec.gesconsys.beans.geral;

/**
 * Enumeration TipoParametro
 * 
 */

public enum TipoParametro {

	TEXTO (1),
	DECIMAL (2),
	INTEIRO (3),
	DATA (4),
	DATA_HORA (5),
	BOOLEANO (6),
	IMAGEM (7),
	FORMULA (9);
	
	Integer code;
	
	private TipoParametro(Integer code) {
		this.code = code;
	}
	
	public Integer getCode() {
		return this.code;
	}
	
}
