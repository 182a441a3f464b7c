/*
 * Holds two traffic figures, trafegoAutomovel and trafegoComercial, for the trecho identified by
 * idTrecho. It is a plain serializable bean with only getters and setters and no persistence
 * mapping, and every field may be null.
 */
package br.com.galmetec.gesconsys.beans.geral;

import java.io.Serializable;

public class TrechoTrafego implements Serializable{

	private static final long serialVersionUID = -3536194856632840917L;

	private Integer idTrecho;

	private Integer trafegoAutomovel;

	private Integer trafegoComercial;

	public Integer getIdTrecho() {
		return idTrecho;
	}

	public void setIdTrecho(Integer idTrecho) {
		this.idTrecho = idTrecho;
	}

	public Integer getTrafegoAutomovel() {
		return trafegoAutomovel;
	}

	public void setTrafegoAutomovel(Integer trafegoAutomovel) {
		this.trafegoAutomovel = trafegoAutomovel;
	}

	public Integer getTrafegoComercial() {
		return trafegoComercial;
	}

	public void setTrafegoComercial(Integer trafegoComercial) {
		this.trafegoComercial = trafegoComercial;
	}

}
