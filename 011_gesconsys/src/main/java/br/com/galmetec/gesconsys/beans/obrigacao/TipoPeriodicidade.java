package br.com.galmetec.gesconsys.beans.obrigacao;

public enum TipoPeriodicidade {

	/**
	 * SEMESTRAL uses 'T' because 'S' is already taken by SEMANAL; TRIMESTRAL takes 'R', the other
	 * monthly code that the schedule calculation accepts.
	 */
	ANUAL('A'), SEMESTRAL('T'), TRIMESTRAL('R'), MENSAL('M'), SEMANAL('S'), DIARIO('D'), UNICA('U'), EVENTUAL('E');

	private Character code;

	private TipoPeriodicidade(Character code) {
		this.code = code;
	}

	public Character getCode() {
		return code;
	}

}
