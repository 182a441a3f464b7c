/*
 * Maps the one-letter codes P and L to the two demand classifications and back, each carrying a
 * description for display.
 */
package br.com.galmetec.gesconsys.beans.demanda;

public enum TipoClassificacaoDemanda {

	 PONTUAL("P", "Pontual"),
	 LINEAR("L", "Linear");
	 
	private String code;
	private String descricao;
	
	TipoClassificacaoDemanda (String code, String descricao) {
		this.code = code;
		this.descricao = descricao;
	}
	
	
	
	public String getCode() {
		return code;
	}

	public String getDescricao() {
		return descricao;
	}

	
	
	/**
	 * Scans the constants for an exact, case-sensitive code match, so null or an unknown code such
	 * as "p" returns null instead of throwing.
	 */
	public static TipoClassificacaoDemanda getByCode(String code) {
		if(code == null) {
			return null;
		}
		
		for(TipoClassificacaoDemanda tipo : TipoClassificacaoDemanda.values()) {
			if(tipo.getCode().equals(code)) {
				return tipo;
			}
			
		}
		return null;
	}
	
	
	
}
