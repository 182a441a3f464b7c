package br.com.galmetec.gesconsys.beans.demanda;

/**
 * The code is fixed per constant, apart from its name and ordinal.
 */
public enum TipoAcessoHistorico {
	INTERNO('I'),
	EXTERNO('E'),
	PUBLICO('P');
	
	private Character code;
	
	private TipoAcessoHistorico(Character code) {
		this.code = code;
	}
	
	public Character getCode() {
		return this.code;
	}
}
