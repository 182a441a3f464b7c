package br.com.galmetec.gesconsys.beans.geral;

/**
 * Enum para definição de Tipo de Estrutura do Per
 * 
 */
public enum TipoEstruturaPer {
		
	PER("Itens do PER"),
	CTR("Itens de Contrato de Concessão");
	
	private String desc;
	
	/**
	 * The argument becomes the description returned by getDesc.
	 */
	private TipoEstruturaPer(String sigla) {
		this.desc = sigla;
	}
	
	public String getDesc() {
		return this.desc;
	}
}
