/*
 * Status values for GED items, each paired with a fixed integer code that fromInteger turns back
 * into a constant and with a Portuguese display label from getDesc.
 */
package br.com.galmetec.gesconsys.ged.beans;

public enum TipoStatusGed {

	PENDENTE(0), PROCESSADO(1), NAO_ENCONTRADO(2), ERRO_PROCESSAMENTO(3), PRE_CARREGADO(4), REMOVER(5), REINDEXAR(6);

	private Integer code;

	TipoStatusGed(Integer code) {
		this.code = code;
	}

	public Integer getCode() {
		return code;
	}

	/**
	 * Scans values() in declaration order, so fromInteger(4) gives PRE_CARREGADO; an unknown or
	 * null code returns null.
	 */
	public static TipoStatusGed fromInteger(Integer code) {
		for (TipoStatusGed b : TipoStatusGed.values()) {
			if (b.code.equals(code)) {
				return b;
			}
		}
		return null;
	}

	public String getDesc() {
		switch (this) {
		case PENDENTE:
			return "Pendente";
		case PROCESSADO:
			return "Processado";
		case NAO_ENCONTRADO:
			return "Não encontrado";
		case ERRO_PROCESSAMENTO:
			return "Erro processamento";
		case PRE_CARREGADO:
			return "Pré-carregado";
		case REMOVER:
			return "Remover";
		case REINDEXAR:
			return "Reindexar";
		}
		// Every current constant returns inside the switch, so this line only satisfies the
		// compiler.
		return "";
	}
}
