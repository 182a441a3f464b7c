package br.com.galmetec.gesconsys.beans.demanda;

/**
 * Codes are explicit numbers, so reordering constants does not change them.
 */
public enum TipoOrigemHistorico {
	CONCESSIONARIA(1),
	PODER_CONCEDENTE(2),
	DEMANDA(3);
	
	private Integer code;
	
	private TipoOrigemHistorico(Integer code) {
		this.code = code;
	}
	
	public Integer getCode() {
		return this.code;
	}
}
