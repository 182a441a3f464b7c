package br.com.galmetec.gesconsys.beans.core;

/**
 * Tipos de revisao existentes para o orcamento.
 *
 */
public enum TipoRevisao {
	
	/** Tipo de revisao Orcada. */
	REVISAO_ORCADA('O'),
	
	/** Tipo de revisao Aprovada. */
	REVISAO_APROVADA('A');
	
	private Character tipoRevisao;
	
	TipoRevisao(Character tipoRevisao) {
		this.tipoRevisao = tipoRevisao;
	}
	
	/**
	 * Returns the one-character code of each constant: 'O' or 'A'.
	 */
	public Character getCode() {
		return tipoRevisao;
	}
}
