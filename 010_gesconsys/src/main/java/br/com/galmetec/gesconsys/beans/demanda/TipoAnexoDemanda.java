/*
 * Lists the kinds of attachment a demanda can carry, each with a two-letter stored code and a
 * Portuguese display label. fromString turns a stored code back into a constant.
 */
package br.com.galmetec.gesconsys.beans.demanda;

public enum TipoAnexoDemanda {
	PROJETO_BASICO("PB"),
	ORCAMENTO_BASICO("OB"),
	PROJETO_FUNCIONAL("PF"),
	ORCAMENTO_FUNCIONAL("OF"),
	PROJETO_EXECUTIVO("PE"),
	ORCAMENTO_EXECUTIVO("OE"),
	OFICIO("FC"),
	FOTO("FT"),
	OUTROS("OU");
	
	private String code;
	
	private TipoAnexoDemanda(String code) {
		this.code = code;
	}
	
	public String getCode() {
		return this.code;
	}
	
	public String getText() {
		switch (this) {
		case PROJETO_BASICO:
			return "Projeto básico";
		case ORCAMENTO_BASICO:
			return "Orcamento básico";
		case PROJETO_FUNCIONAL:
			return "Projeto funcional";
		case ORCAMENTO_FUNCIONAL:
			return "Orçamento funcional";
		case PROJETO_EXECUTIVO:
			return "Projeto executivo";
		case ORCAMENTO_EXECUTIVO:
			return "Orcamento executivo";
		case OFICIO:
			return "Ofício";
		case FOTO:
			return "Foto";
		case OUTROS:
			return "Outros";
		default:
			return "";
		}
	}
	
	/**
	 * Matches the code ignoring case, so "pb" gives PROJETO_BASICO. An unknown or null code finds
	 * no match and returns null.
	 */
	public static TipoAnexoDemanda fromString(String code) {
		for (TipoAnexoDemanda tipo : TipoAnexoDemanda.values()) {
			if (tipo.code.equalsIgnoreCase(code)) {
				return tipo;
			}
		}
		return null;
	}

}
