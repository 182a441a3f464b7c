/*
 * Composite key of oid_pleito and oid_empresa that JPA embeds in an owning entity. It has
 * value-based equals and hashCode over both fields, and getKeyTxt gives a colon-separated text
 * form of the pair.
 */
package br.com.galmetec.gesconsys.beans.pleito;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;

import java.io.Serializable;

@Embeddable
public class PleitoPK implements Serializable 
{
	private static final long serialVersionUID = 4561902884662799615L;

	@Column (name = "oid_pleito", nullable = false)
	private Integer idPleito;

	@Column (name = "oid_empresa", nullable = false)
	private Integer idEmpresa;

	public Integer getIdPleito() {
		return idPleito;
	}

	public void setIdPleito(Integer idPleito) {
		this.idPleito = idPleito;
	}

	public Integer getIdEmpresa() {
		return idEmpresa;
	}

	public void setIdEmpresa(Integer idEmpresa) {
		this.idEmpresa = idEmpresa;
	}

	/**
	 * Example: idEmpresa 1 and idPleito 7 give 31*1+1 = 32, then 32*31+7 = 999; a null field adds
	 * 0.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((idEmpresa == null) ? 0 : idEmpresa.hashCode());
		result = prime * result + ((idPleito == null) ? 0 : idPleito.hashCode());
		return result;
	}

	/**
	 * Appends each non-null part followed by a colon, company first. idEmpresa 5 with idPleito 12
	 * gives "5:12:", only idPleito 12 gives "12:", and both null give an empty string.
	 */
	public String getKeyTxt()
	{
		StringBuilder keyId = new StringBuilder();
				
		if (idEmpresa != null) {
			keyId.append(idEmpresa).append(":");
		}
		
		if (idPleito != null) {
			keyId.append(idPleito).append(":");
		}
		return keyId.toString();
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Requires the exact same class, and two null values for the same field count as equal.
		if (getClass() != obj.getClass())
			return false;
		PleitoPK other = (PleitoPK) obj;
		if (idEmpresa == null) {
			if (other.idEmpresa != null)
				return false;
		} else if (!idEmpresa.equals(other.idEmpresa))
			return false;
		if (idPleito == null) {
			if (other.idPleito != null)
				return false;
		} else if (!idPleito.equals(other.idPleito))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "PleitoPK [idPleito=" + idPleito + ", idEmpresa=" + idEmpresa + "]";
	}
}
