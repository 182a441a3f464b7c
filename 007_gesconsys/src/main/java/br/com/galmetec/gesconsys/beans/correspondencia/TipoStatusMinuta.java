/*
 * Draft statuses coded 0 to 5, running from awaiting a draft through approval or rejection to
 * re-inclusion.
 */
package br.com.galmetec.gesconsys.beans.correspondencia;

public enum TipoStatusMinuta {

	AGUARDANDO_MINUTA(0),
	MINUTA_INCLUIDA(1),
	MINUTA_AGUARDANDO_APROVACAO(2),
	MINUTA_APROVADA(3),
	MINUTA_REPROVADA(4),
	MINUTA_REINCLUIDA(5);

	private Integer code;

	private TipoStatusMinuta(Integer code) {
		this.code = code;
	}

	public Integer getCode() {
		return this.code;
	}

}
