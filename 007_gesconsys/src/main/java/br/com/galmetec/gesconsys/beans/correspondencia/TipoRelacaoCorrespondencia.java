/*
 * Relation kinds for correspondence, each identified by a three-letter sigla.
 */
package br.com.galmetec.gesconsys.beans.correspondencia;

public enum TipoRelacaoCorrespondencia {

	CORRESPONDENCIAS("CRP"),
	OBRIGACOES("OBR"),
	LICENCAS("LIC"),
	CONDICIONANTES("CND"),
	NOTIFICACOES("NTF"),
	DEMANDAS("DEM"),
	PLEITOS("PLT");

	private String sigla;

	private TipoRelacaoCorrespondencia(String sigla) {
		this.sigla = sigla;
	}

	public String getSigla() {
		return this.sigla;
	}

	/**
	 * Linear search with exact, case-sensitive equals; an unknown or null sigla returns null
	 * instead of throwing, so "CRP" gives CORRESPONDENCIAS while "crp" gives null.
	 */
	public static TipoRelacaoCorrespondencia fromString(String sigla) {
        for (TipoRelacaoCorrespondencia b : TipoRelacaoCorrespondencia.values()) {
            if (b.sigla.equals(sigla))
                return b;
        }
        return null;
    }

}
