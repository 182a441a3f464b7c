/*
 * Fixed company kinds, each carrying an integer code from 1 to 3, read through getCode.
 */
package br.com.galmetec.gesconsys.beans.geral;

/**
 * Enumerador para definição de TipoEmpresa
 * 
 */
public enum TipoEmpresa {

	CONCESSIONARIA(1), 
	HOLDING(2), 
	OUTROS(3);
	
	private Integer code;
	
	private TipoEmpresa(Integer code) {
		this.code = code;
	}
	
	public Integer getCode() {
		return this.code;
	}
}
