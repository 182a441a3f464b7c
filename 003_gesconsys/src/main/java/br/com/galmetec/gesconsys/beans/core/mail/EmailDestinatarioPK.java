/*
 * Embeddable composite key that names one destination user of one email within one company,
 * through three non-null integer columns. Instances are value objects. equals and hashCode compare
 * all three ids, so two separately built keys with the same ids stand for the same row, both to
 * JPA and in hash-based collections. The class is Serializable because JPA requires that of
 * composite keys.
 */
package br.com.galmetec.gesconsys.beans.core.mail;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;

import java.io.Serializable;

@Embeddable
public class EmailDestinatarioPK implements Serializable {

	private static final long serialVersionUID = -52808753371389074L;
	
	@Column(name = "oid_empresa", nullable = false)
    private Integer idEmpresa;

    @Column(name = "oid_email", nullable = false)
    private Integer idEmail;
    
    @Column(name = "oid_usuario_destino", nullable = false)
    private Integer idUsuarioDestino;

    /**
     * No-argument constructor that JPA uses to create the key before filling the fields from the
     * row.
     */
    public EmailDestinatarioPK() {
		super();
	}

	public EmailDestinatarioPK(Integer idEmpresa, Integer idEmail, Integer idUsuarioDestino) {
		super();
		this.idEmpresa = idEmpresa;
		this.idEmail = idEmail;
		this.idUsuarioDestino = idUsuarioDestino;
	}

	public Integer getIdEmpresa() {
		return idEmpresa;
	}

	public void setIdEmpresa(Integer idEmpresa) {
		this.idEmpresa = idEmpresa;
	}

	public Integer getIdEmail() {
		return idEmail;
	}

	public void setIdEmail(Integer idEmail) {
		this.idEmail = idEmail;
	}

	public Integer getIdUsuarioDestino() {
		return idUsuarioDestino;
	}

	public void setIdUsuarioDestino(Integer idUsuarioDestino) {
		this.idUsuarioDestino = idUsuarioDestino;
	}

	/**
	 * Combines the fields in the order email, company, destination user, counting a null field as
	 * 0. With all three null the result is 1 → 31 → 961 → 29791.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((idEmail == null) ? 0 : idEmail.hashCode());
		result = prime * result + ((idEmpresa == null) ? 0 : idEmpresa.hashCode());
		result = prime * result + ((idUsuarioDestino == null) ? 0 : idUsuarioDestino.hashCode());
		return result;
	}

	/**
	 * Requires the exact same runtime class, so a subclass instance is never equal. A null field
	 * matches only a null field on the other key.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		EmailDestinatarioPK other = (EmailDestinatarioPK) obj;
		if (idEmail == null) {
			if (other.idEmail != null)
				return false;
		} else if (!idEmail.equals(other.idEmail))
			return false;
		if (idEmpresa == null) {
			if (other.idEmpresa != null)
				return false;
		} else if (!idEmpresa.equals(other.idEmpresa))
			return false;
		if (idUsuarioDestino == null) {
			if (other.idUsuarioDestino != null)
				return false;
		} else if (!idUsuarioDestino.equals(other.idUsuarioDestino))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "EmailDestinatarioPK [idEmpresa=" + idEmpresa + ", idEmail=" + idEmail + ", idUsuarioDestino="
				+ idUsuarioDestino + "]";
	}        
}
