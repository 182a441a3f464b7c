/*
 * Maps each demand status to its one-letter code.
 */
package br.com.galmetec.gesconsys.beans.shared;

public enum TipoStatusDemanda {
	
	PENDENTE ('P'),
	ANDAMENTO ('A'),
	/**
	 * Letters do not always follow the names: APROVADA is 'E', ENCERRADA 'R' and EXECUTADA 'X'.
	 */
	APROVADA ('E'),
	ENCERRADA ('R'),
	EXECUTADA ('X'),
	CANCELADA ('C');
	
	private Character code;
	
	private TipoStatusDemanda(Character code) {
		this.code = code;
	}
	
	public Character getCode() {
		return code;
	}
}
