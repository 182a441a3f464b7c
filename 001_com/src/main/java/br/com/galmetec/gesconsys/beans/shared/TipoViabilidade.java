package br.com.galmetec.gesconsys.beans.shared;

public enum TipoViabilidade {
	
	NAO_VIAVEL("NV", "Não viável"),
	POUCO_VIAVEL("PV", "Pouco viável"),
	MODERADAMENTE_VIAVEL("MV", "Moderadamente viável"),
	VIAVEL("V", "Viável"),
	/**
	 * Codes have one to three letters and must stay distinct.
	 */
	MUITO_VIAVEL("MTV", "Muito viável");

    private final String code;
    private final String descricao;

    // Construtor do enum
    private TipoViabilidade(String code, String descricao) {
        this.code = code;
        this.descricao = descricao;
    }

    // Getter para o code
    public String getCode() {
        return code;
    }

    // Getter para a descrição
    public String getDescricao() {
        return descricao;
    }

    // Método para obter o enum a partir do code
    public static TipoViabilidade fromCode(String code) {
        if (code == null) {
            return null;
        }
        for (TipoViabilidade tipo : TipoViabilidade.values()) {
            if (tipo.code.equals(code)) {
                return tipo;
            }
        }
        return null;
    }

    // Método para obter a descrição a partir do code
    public static String getDescricaoByCode(String code) {
        TipoViabilidade tipo = fromCode(code);
        return tipo != null ? tipo.descricao : "Não definida";
    }
}
