package br.com.galmetec.gesconsys.beans.obrigacao;

public enum TipoPeriodicidade {

	/**
	 * SEMESTRAL uses 'T' because 'S' is already taken by SEMANAL.
	 */
	ANUAL('A'), SEMESTRAL('T'), MENSAL('M'), SEMANAL('S'), DIARIO('D'), UNICA('U'), EVENTUAL('E');

	private Character code;

	private TipoPeriodicidade(Character code) {
		this.code = code;
	}

	public Character getCode() {
		return code;
	}

}
