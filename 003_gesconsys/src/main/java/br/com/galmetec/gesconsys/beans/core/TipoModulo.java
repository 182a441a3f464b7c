/*
 * Maps each module constant to a three-letter code and, for some constants, a Portuguese display
 * label. fromSigla turns a stored code back into its constant, and toDesc gives the label. Both
 * methods return null rather than throwing when nothing matches.
 */
package br.com.galmetec.gesconsys.beans.core;

public enum TipoModulo {
	CADASTROS("CAD"), 
	SEGURANCA("SEG"),
	INFRA("INF"),
	DOCUMENTOS("GED"), 
	FOLHA_ROSTO("FLH"),
	AMBIENTAL("AMB"), 
	CORRESPONDENCIAS("CRP"), 
	PLEITOS("PLT"),
	MEIO_AMBIENTE("MAM"),
	DEMANDAS("DEM"),
	DEMANDAS_FEDERADAS("DFD"),
	FAIXA_DOMINIO("FXD"),
	OBRIGACOES("OBR"),
	RELACOES_INSTITUCIONAIS("RLI"),
	CONSERVACAO("CSV"),
	NOTIFICACOES("NTF"),
	TRO("TRO"),
	ATIVOS("ATV"),
	NOTIFICACOES_FORNECEDOR("NFO"),
	LABORATORIO("LAB"),
	SIG("SIG"),
	SIGACO("GAC"),
	ESTOQUE("EST"),
	QUALIDADE("QUA");

	/**
	 * Codes are all distinct, so each code resolves to exactly one constant in fromSigla.
	 */
	private String sigla;

	private TipoModulo(String sigla) {
		this.sigla = sigla;
	}

	public String getSigla() {
		return sigla;
	}
	
	/**
	 * Scans the constants in declaration order and compares codes exactly, case included, so "CAD"
	 * gives CADASTROS but "cad" gives null. Any new constant reusing an existing code would never
	 * be found.
	 */
	public static TipoModulo fromSigla(String sigla) {
		if (sigla == null || sigla.isEmpty()) {
			return null;
		} else {
			for (TipoModulo d : TipoModulo.values()) {
				if (d.getSigla().equals(sigla)) {
					return d;
				}
			}
		}
		return null;
	}
	
	/**
	 * Constants without a branch, such as CADASTROS, INFRA or ESTOQUE, fall through to null.
	 */
	public String toDesc() {
    	if(this.equals(CORRESPONDENCIAS))
    		return "Correspondências";
    	else if(this.equals(PLEITOS))
    		return "Pleitos";
    	else if(this.equals(MEIO_AMBIENTE))
    		return "Meio Ambiente";
    	else if(this.equals(DEMANDAS))
    		return "Demandas";
    	else if(this.equals(OBRIGACOES))
    		return "Obrigações Contratuais";
    	else if(this.equals(DOCUMENTOS))
    		return "Documentos";
    	else if(this.equals(FOLHA_ROSTO))
    		return "Folha de Rosto";
    	else if(this.equals(RELACOES_INSTITUCIONAIS))
    		return "Relações Institucionais";
    	else if(this.equals(CONSERVACAO))
    		return "Conservação";
    	else if(this.equals(ATIVOS))
    		return "Ativos";
    	else if(this.equals(LABORATORIO))
    		return "Laboratório";
    	else if(this.equals(QUALIDADE))
    		return "Qualidade";
    	else if(this.equals(SEGURANCA))
    		return "Segurança";
    	else if(this.equals(SIG))
    		return "Sig";
    	else if(this.equals(SIGACO))
    		return "Sigaco";
    	else if(this.equals(NOTIFICACOES))
    		return "Notificações";
    	else if(this.equals(NOTIFICACOES_FORNECEDOR))
    		return "Notificações - Fornecedores";
    	else
    		return null;
    }
}
