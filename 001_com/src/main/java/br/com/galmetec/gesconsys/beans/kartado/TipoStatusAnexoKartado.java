package br.com.galmetec.gesconsys.beans.kartado;

/**
 * Ciclo de vida de um anexo/foto vinculado a um apontamento Kartado (tabela
 * kartado_apontamento_anexo).
 */
public enum TipoStatusAnexoKartado {

	/**
	 * These codes are the stored form in ind_status. Changing a code reinterprets existing rows,
	 * but reordering constants does not.
	 */
	PENDENTE(0), ENVIADO(1), ERRO(2);

	private final Integer code;

	TipoStatusAnexoKartado(Integer code) {
		this.code = code;
	}

	public Integer getCode() {
		return code;
	}

	public static TipoStatusAnexoKartado fromCode(Integer code) {
		if (code == null) {
			return null;
		}
		for (TipoStatusAnexoKartado s : TipoStatusAnexoKartado.values()) {
			if (s.code.equals(code)) {
				return s;
			}
		}
		return null;
	}

}
