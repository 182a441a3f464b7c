/*
 * Infraction process statuses, each carrying a distinct single-character code returned by getCode
 * as a boxed Character.
 */
package br.com.galmetec.gesconsys.beans.correspondencia;

public enum TipoStatusInfracao {

	RECEBIMENTO_DEFESA_PREVIA('P'),
	DEFESA_PREVIA('D'),
	INTIMACAO_ALEGACOES_FINAIS('I'),
	ALEGACOES_FINAIS('A'),
	RECURSO('R'),
	RECEBIMENTO_TAP('T');

	private Character code;

	private TipoStatusInfracao(Character code) {
		this.code = code;
	}

	public Character getCode() {
		return this.code;
	}

}
