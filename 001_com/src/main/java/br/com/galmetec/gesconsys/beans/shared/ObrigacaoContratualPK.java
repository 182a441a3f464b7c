/*
 * Composite primary key pairing a company id with an obligation id, embedded into the owning
 * entity. Two keys are equal only when both ids match, nulls included, which lets the persistence
 * layer compare and cache entities by this value.
 */
package br.com.galmetec.gesconsys.beans.shared;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;

import java.io.Serializable;

@Embeddable
public class ObrigacaoContratualPK implements Serializable {

	private static final long serialVersionUID = 4848034173164502401L;

	@Column(name = "oid_empresa", nullable = false)
	private Integer idEmpresa;

	@Column(name = "oid_obrigacao", nullable = false)
	private Integer idObrigacao;

	/**
	 * The empty constructor is required so JPA can instantiate the embeddable before filling its
	 * fields.
	 */
	public ObrigacaoContratualPK() {
	}

	public ObrigacaoContratualPK(Integer idEmpresa, Integer idObrigacao) {
		this.idEmpresa = idEmpresa;
		this.idObrigacao = idObrigacao;
	}

	public Integer getIdEmpresa() {
		return idEmpresa;
	}

	public void setIdEmpresa(Integer idEmpresa) {
		this.idEmpresa = idEmpresa;
	}

	public Integer getIdObrigacao() {
		return idObrigacao;
	}

	public void setIdObrigacao(Integer idObrigacao) {
		this.idObrigacao = idObrigacao;
	}

	@Override
	public int hashCode() {
		// Null fields contribute 0; for example, (1, 2) gives 31*(31*1+1)+2 = 994.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((idEmpresa == null) ? 0 : idEmpresa.hashCode());
		result = prime * result + ((idObrigacao == null) ? 0 : idObrigacao.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Comparing exact classes rather than using instanceof means a subclass instance is never
		// equal to this key.
		if (getClass() != obj.getClass())
			return false;
		ObrigacaoContratualPK other = (ObrigacaoContratualPK) obj;
		// A null id matches only another null id.
		if (idEmpresa == null) {
			if (other.idEmpresa != null)
				return false;
		} else if (!idEmpresa.equals(other.idEmpresa))
			return false;
		if (idObrigacao == null) {
			if (other.idObrigacao != null)
				return false;
		} else if (!idObrigacao.equals(other.idObrigacao))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "ObrigacaoContratualPK [idEmpresa=" + idEmpresa + ", idObrigacao=" + idObrigacao + "]";
	}

}
