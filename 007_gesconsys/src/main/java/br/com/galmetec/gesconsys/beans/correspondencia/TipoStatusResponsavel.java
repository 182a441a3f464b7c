/*
 * Responsible-party approval statuses with integer codes: 0 pending, 1 approved, 2 rejected.
 */
package br.com.galmetec.gesconsys.beans.correspondencia;

public enum TipoStatusResponsavel {

	PENDENTE(0),
	APROVADO(1),
	REPROVADO(2);

	private Integer code;

	private TipoStatusResponsavel(Integer code) {
		this.code = code;
	}

	public Integer getCode() {
		return this.code;
	}

}
