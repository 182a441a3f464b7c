/*
 * Composite key for the numbering records, made of the company id and the numbering sequence.
 * Equality and hashing both use these two fields, so two keys with the same values point to the
 * same row.
 */
package br.com.galmetec.gesconsys.beans.correspondencia;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;

import java.io.Serializable;

@Embeddable
public class CorrespondenciaNumeroPK implements Serializable {

	private static final long serialVersionUID = -5488110199416441209L;

	@Column(name = "oid_empresa", nullable = false)
	private Integer idEmpresa;
	
	@Column(name = "seq_numeracao", nullable = false)
	private Integer seqNumeracao;
	
	
	
	/**
	 * JPA needs a public no-argument constructor to build embedded keys when it reads rows.
	 */
	public CorrespondenciaNumeroPK() {
		super();
	}

	public CorrespondenciaNumeroPK(Integer idEmpresa, Integer seqNumeracao) {
		super();
		this.idEmpresa = idEmpresa;
		this.seqNumeracao = seqNumeracao;
	}

	
	public Integer getIdEmpresa() {
		return idEmpresa;
	}

	public void setIdEmpresa(Integer idEmpresa) {
		this.idEmpresa = idEmpresa;
	}

	public Integer getSeqNumeracao() {
		return seqNumeracao;
	}

	public void setSeqNumeracao(Integer seqNumeracao) {
		this.seqNumeracao = seqNumeracao;
	}

	/**
	 * Uses the usual 31-based combination, and a null part counts as 0. For example, company 2 and
	 * sequence 5 give 31*1+2=33, then 31*33+5=1028.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((idEmpresa == null) ? 0 : idEmpresa.hashCode());
		result = prime * result + ((seqNumeracao == null) ? 0 : seqNumeracao.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Requires the exact same class, so an instance of a subclass is never equal to this key.
		if (getClass() != obj.getClass())
			return false;
		CorrespondenciaNumeroPK other = (CorrespondenciaNumeroPK) obj;
		// Two null parts count as equal. A null part against a non-null one does not, which keeps
		// equals consistent with hashCode.
		if (idEmpresa == null) {
			if (other.idEmpresa != null)
				return false;
		} else if (!idEmpresa.equals(other.idEmpresa))
			return false;
		if (seqNumeracao == null) {
			if (other.seqNumeracao != null)
				return false;
		} else if (!seqNumeracao.equals(other.seqNumeracao))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "CorrespondenciaNumeroPK [idEmpresa=" + idEmpresa + ", seqNumeracao=" + seqNumeracao + "]";
	}
	
	

}
