package br.com.galmetec.gesconsys.beans.shared;

public enum TipoSentido {
	
	CRESCENTE ("C", "Crescente"),
	DECRESCENTE ("D", "Decrescente");
	
	private final String code;
	private final String descricao;
	
	private TipoSentido(String code, String descricao) {
		this.code = code;
		this.descricao = descricao;
	}
	
	public String getCode() {
		return code;
	}
	
	public String getDescricao() {
		return descricao;
	}
	
	// Método para obter o enum baseado no code
	public static TipoSentido fromCode(String code) {
		if (code == null) {
			return null;
		}
		for (TipoSentido tipo : TipoSentido.values()) {
			if (tipo.getCode().equals(code)) {
				return tipo;
			}
		}
		return null;
	}
	
	// Método para obter a descrição diretamente pelo code
	public static String getDescricaoByCode(String code) {
		// Null when the code is null or unknown.
		TipoSentido tipo = fromCode(code);
		return tipo != null ? tipo.getDescricao() : null;
	}
}
