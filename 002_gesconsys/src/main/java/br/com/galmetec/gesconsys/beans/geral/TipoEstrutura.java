package br.com.galmetec.gesconsys.beans.geral;

/**
* @Description Enumera as possibilidades de estruturas aceitas/atendidas pelo sistema 
*/
public enum TipoEstrutura {
	/**
	 * Declaration order fixes ordinal() and compareTo. Reordering or inserting constants changes
	 * both.
	 */
	ESTRUTURA, ANEXO, TEXTO;
}
