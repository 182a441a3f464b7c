/*
 * Groups a list of Correspondencia under one sector name, with hand-written accessors and
 * toString.
 */
package br.com.galmetec.gesconsys.beans.correspondencia;

import java.io.Serializable;
import java.util.List;

public class ResumoCorrespondenciaVO implements Serializable {

	private static final long serialVersionUID = -3523499044081059827L;

	private String setor;
	
	private List<Correspondencia> correspondencias;

	public String getSetor() {
		return setor;
	}

	public void setSetor(String setor) {
		this.setor = setor;
	}

	public List<Correspondencia> getCorrespondencias() {
		return correspondencias;
	}

	/**
	 * The list is kept by reference, so later changes by the caller also appear here.
	 */
	public void setCorrespondencias(List<Correspondencia> correspondencias) {
		this.correspondencias = correspondencias;
	}

	@Override
	public String toString() {
		// Calls toString on every element of the list, so large lists produce long strings.
		return "ResumoCorrespondenciaVO [setor=" + setor + ", correspondencias=" + correspondencias + "]";
	}
}
