/*
 * Three kinds of contractual obligation, each paired with a fixed integer code returned by
 * getCode.
 */
package br.com.galmetec.gesconsys.beans.obrigacao;

public enum TipoObrigacaoContratual {
	OBRIGACAO_INTEGRADA(1), OBRIGACAO(2), AGRUPAMENTO_OBRIGACOES(3);

	private Integer code;

	private TipoObrigacaoContratual(Integer code) {
		this.code = code;
	}

	public Integer getCode() {
		return code;
	}

}
