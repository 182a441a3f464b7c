/*
 * Composite primary key for a signer row, made of company, correspondence and signer sequence.
 * equals and hashCode compare all three fields, treating two nulls as equal, so keys with the same
 * values match in sets, maps and the persistence context. getKeyTxt gives a text form of the same
 * three values.
 */
package br.com.galmetec.gesconsys.beans.correspondencia;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;

import java.io.Serializable;

@Embeddable
public class CorrespondenciaAssinadorPK implements Serializable {
	private static final long serialVersionUID = -4102873618402219577L;

	@Column(name = "oid_empresa", nullable = false)
	private Integer idEmpresa;
	
	@Column(name = "oid_correspondencia", nullable = false)
	private Integer idCorrespondencia;
	
	@Column(name = "seq_assinador", nullable = false)
	private Integer sequencia;

	public Integer getIdEmpresa() {
		return idEmpresa;
	}

	public void setIdEmpresa(Integer idEmpresa) {
		this.idEmpresa = idEmpresa;
	}

	public Integer getIdCorrespondencia() {
		return idCorrespondencia;
	}

	public void setIdCorrespondencia(Integer idCorrespondencia) {
		this.idCorrespondencia = idCorrespondencia;
	}

	public Integer getSequencia() {
		return sequencia;
	}

	public void setSequencia(Integer sequencia) {
		this.sequencia = sequencia;
	}
	
	/**
	 * Joins the non-null parts with colons and skips the null ones. For example, company 3,
	 * correspondence 45 and sequence 2 give "3:45:2", a null sequence gives "3:45:" with a
	 * trailing colon, and all nulls give an empty string.
	 */
	public String getKeyTxt() {
		StringBuilder keyId = new StringBuilder();
		if (idEmpresa != null) {
			keyId.append(idEmpresa).append(":");
		}
		if (idCorrespondencia != null) {
			keyId.append(idCorrespondencia).append(":");
		}
		if (sequencia != null) {
			keyId.append(sequencia);
		}
		return keyId.toString();
	}

	@Override
	public int hashCode() {
		// Uses the usual 31-multiplier combination over all three fields. A null field adds 0,
		// which matches equals treating two nulls as equal.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((idCorrespondencia == null) ? 0 : idCorrespondencia.hashCode());
		result = prime * result + ((idEmpresa == null) ? 0 : idEmpresa.hashCode());
		result = prime * result + ((sequencia == null) ? 0 : sequencia.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Compares exact classes, so an instance of a subclass is never equal to a plain key.
		if (getClass() != obj.getClass())
			return false;
		CorrespondenciaAssinadorPK other = (CorrespondenciaAssinadorPK) obj;
		if (idCorrespondencia == null) {
			if (other.idCorrespondencia != null)
				return false;
		} else if (!idCorrespondencia.equals(other.idCorrespondencia))
			return false;
		if (idEmpresa == null) {
			if (other.idEmpresa != null)
				return false;
		} else if (!idEmpresa.equals(other.idEmpresa))
			return false;
		if (sequencia == null) {
			if (other.sequencia != null)
				return false;
		} else if (!sequencia.equals(other.sequencia))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "CorrespondenciaAssinadorPK [idEmpresa=" + idEmpresa + ", idCorrespondencia=" + idCorrespondencia
				+ ", sequencia=" + sequencia + "]";
	}
}
