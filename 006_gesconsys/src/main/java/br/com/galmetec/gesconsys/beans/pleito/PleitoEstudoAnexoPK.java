/*
 * Holds the two-column composite key, oid_estudo plus oid_anexo, that JPA embeds in an owning
 * entity. Because equals and hashCode compare the same two fields, keys with equal values match in
 * maps, sets and the persistence context.
 */
package br.com.galmetec.gesconsys.beans.pleito;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;

import java.io.Serializable;

@Embeddable
public class PleitoEstudoAnexoPK implements Serializable 
{
	private static final long serialVersionUID = -1549937571636347728L;
	
	@Column (name = "oid_estudo", nullable = false)
	private Integer idEstudo;

	@Column(name = "oid_anexo", nullable = false)
	private Integer idAnexo;
	
	/**
	 * No-argument constructor that JPA needs to create the key before it fills the fields.
	 */
	public PleitoEstudoAnexoPK()
	{
		
	}
	
	public PleitoEstudoAnexoPK(Integer idEstudo, Integer idAnexo) {
		super();
		this.idEstudo = idEstudo;
		this.idAnexo = idAnexo;
	}

	public Integer getIdEstudo() {
		return idEstudo;
	}

	public void setIdEstudo(Integer idEstudo) {
		this.idEstudo = idEstudo;
	}

	public Integer getIdAnexo() {
		return idAnexo;
	}

	public void setIdAnexo(Integer idAnexo) {
		this.idAnexo = idAnexo;
	}

	/**
	 * Example: idAnexo 2 and idEstudo 3 give 31*1+2 = 33, then 33*31+3 = 1026; a null field adds 0
	 * at its step.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((idAnexo == null) ? 0 : idAnexo.hashCode());
		result = prime * result + ((idEstudo == null) ? 0 : idEstudo.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Compares the exact class, so a subclass instance never equals a plain key, and two null
		// fields on the same side count as equal.
		if (getClass() != obj.getClass())
			return false;
		PleitoEstudoAnexoPK other = (PleitoEstudoAnexoPK) obj;
		if (idAnexo == null) {
			if (other.idAnexo != null)
				return false;
		} else if (!idAnexo.equals(other.idAnexo))
			return false;
		if (idEstudo == null) {
			if (other.idEstudo != null)
				return false;
		} else if (!idEstudo.equals(other.idEstudo))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "PleitoEstudoAnexoPK [idEstudo=" + idEstudo + ", idAnexo=" + idAnexo + "]";
	}
}
