/*
 * Notification statuses, each carrying a numeric code, with no lookup from a code back to its
 * constant.
 */
package br.com.galmetec.gesconsys.beans.notificacao;

public enum TipoStatusNotificacao {
	ANDAMENTO(0),
	ENCERRADO(5);

	private Integer code;

	private TipoStatusNotificacao(Integer code) {
		this.code = code;
	}

	public Integer getCode() {
		return code;
	}
}
