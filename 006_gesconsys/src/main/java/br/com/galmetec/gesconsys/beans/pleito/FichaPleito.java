/*
 * Groups one Pleito with its list of TipoAcaoPleito in a serializable holder that is not mapped to
 * the database.
 */
package br.com.galmetec.gesconsys.beans.pleito;

import java.io.Serializable;
import java.util.List;

public class FichaPleito implements Serializable {

	private static final long serialVersionUID = 2603020497106336460L;
	
	private Pleito pleito;
	private List<TipoAcaoPleito> acoesPleito;
	
	/**
	 * Only the pleito is set here, so acoesPleito stays null until setAcoesPleito is called.
	 */
	public FichaPleito(Pleito pleito) {
		this.pleito = pleito;
	}

	public Pleito getPleito() {
		return pleito;
	}

	public void setPleito(Pleito pleito) {
		this.pleito = pleito;
	}

	public List<TipoAcaoPleito> getAcoesPleito() {
		return acoesPleito;
	}

	public void setAcoesPleito(List<TipoAcaoPleito> acoesPleito) {
		this.acoesPleito = acoesPleito;
	}

	@Override
	public String toString() {
		// The text includes the toString output of the pleito and of every action in the list.
		return "FichaPleito [pleito=" + pleito + ", acoesPleito=" + acoesPleito + "]";
	}
	
}
