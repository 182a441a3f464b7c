/*
 * Composite primary key embedded in RevisaoPleito: pleito id, company id and revision number, each
 * a non-null column. JPA relies on equals and hashCode here to match key instances. Both use all
 * three fields, so two keys are the same only when every part matches.
 */
package br.com.galmetec.gesconsys.beans.pleito;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;

import java.io.Serializable;

@Embeddable
public class RevisaoPleitoPK implements Serializable {

	private static final long serialVersionUID = 5422636186003294702L;

	@Column(name = "oid_pleito", nullable = false)
	private Integer idPleito;

	@Column(name = "oid_empresa", nullable = false)
	private Integer idEmpresa;

	@Column(name = "nro_revisao", nullable = false)
	private Integer revisao;

	public RevisaoPleitoPK() {
		super();
	}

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

	public Integer getRevisao() {
		return revisao;
	}

	public void setRevisao(Integer revisao) {
		this.revisao = revisao;
	}

	/**
	 * Example with idEmpresa 1, idPleito 2 and revisao 0: 31*1+1=32, then 31*32+2=994, then
	 * 31*994+0=30814. An Integer hashes to its own value, and a null part counts as 0.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((idEmpresa == null) ? 0 : idEmpresa.hashCode());
		result = prime * result + ((idPleito == null) ? 0 : idPleito.hashCode());
		result = prime * result + ((revisao == null) ? 0 : revisao.hashCode());
		return result;
	}

	/**
	 * A key with a null part equals only a key that has null in that same part.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		RevisaoPleitoPK other = (RevisaoPleitoPK) obj;
		if (idEmpresa == null) {
			if (other.idEmpresa != null) {
				return false;
			}
		} else if (!idEmpresa.equals(other.idEmpresa)) {
			return false;
		}
		if (idPleito == null) {
			if (other.idPleito != null) {
				return false;
			}
		} else if (!idPleito.equals(other.idPleito)) {
			return false;
		}
		if (revisao == null) {
			if (other.revisao != null) {
				return false;
			}
		} else if (!revisao.equals(other.revisao)) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		return "RevisaoPleitoPK [idPleito=" + idPleito + ", idEmpresa=" + idEmpresa + ", revisao=" + revisao + "]";
	}

}
