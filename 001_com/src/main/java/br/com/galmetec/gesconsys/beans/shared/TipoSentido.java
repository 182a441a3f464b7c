package br.com.galmetec.gesconsys.beans.shared;

import java.util.List;

public enum TipoSentido {
	
	CRESCENTE ("C", "Crescente"),
	DECRESCENTE ("D", "Decrescente"),
	NORTE ("N", "Norte"),
	SUL ("S", "Sul"),
	LESTE ("L", "Leste"),
	OESTE ("O", "Oeste");

	/**
	 * The pattern of directions a company uses (ref code DEMANDA.PADRAO_SENTIDO): the highway's km
	 * order, or the cardinal points.
	 */
	public enum Padrao {
		CONVENCIONAL (CRESCENTE, DECRESCENTE),
		CARDEAL (NORTE, SUL, LESTE, OESTE);

		private final List<TipoSentido> sentidos;

		private Padrao(TipoSentido... sentidos) {
			this.sentidos = List.of(sentidos);
		}

		public List<TipoSentido> getSentidos() {
			return sentidos;
		}

		/**
		 * The pattern named by the setting, ignoring case; CONVENCIONAL when it is empty or
		 * unknown.
		 */
		public static Padrao fromConfig(String config) {
			if (config != null) {
				for (Padrao padrao : Padrao.values()) {
					if (padrao.name().equalsIgnoreCase(config.trim())) {
						return padrao;
					}
				}
			}
			return CONVENCIONAL;
		}
	}
	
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
	
	/**
	 * The directions of the pattern the setting names.
	 */
	public static List<TipoSentido> getByConfig(String padrao) {
		return Padrao.fromConfig(padrao).getSentidos();
	}

	// Método para obter a descrição diretamente pelo code
	public static String getDescricaoByCode(String code) {
		// Null when the code is null or unknown.
		TipoSentido tipo = fromCode(code);
		return tipo != null ? tipo.getDescricao() : null;
	}
}
