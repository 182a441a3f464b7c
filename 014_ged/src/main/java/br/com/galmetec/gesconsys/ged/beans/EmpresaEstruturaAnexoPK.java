/*
 * Composite key pairing a company with a structure, with hand-written accessors, equals, hashCode
 * and toString instead of Lombok. equals and hashCode use the same two fields, so keys that
 * compare equal also hash alike in persistence-context lookups.
 */
package br.com.galmetec.gesconsys.ged.beans;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;

import java.io.Serializable;

@Embeddable
public class EmpresaEstruturaAnexoPK implements Serializable {

	private static final long serialVersionUID = -1934342495764284495L;

	@Column(name = "oid_empresa", nullable = false)
	private Integer idEmpresa;

	@Column(name = "oid_estrutura", nullable = false)
	private Integer idEstrutura;

	public Integer getIdEmpresa() {
		return idEmpresa;
	}

	public void setIdEmpresa(Integer idEmpresa) {
		this.idEmpresa = idEmpresa;
	}

	public Integer getIdEstrutura() {
		return idEstrutura;
	}

	public void setIdEstrutura(Integer idEstrutura) {
		this.idEstrutura = idEstrutura;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// A null field contributes 0. For idEmpresa 1 and idEstrutura 2 the steps give 31*1+1 =
		// 32, then 31*32+2 = 994.
		result = prime * result + ((idEmpresa == null) ? 0 : idEmpresa.hashCode());
		result = prime * result + ((idEstrutura == null) ? 0 : idEstrutura.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// The classes must match exactly, so an instance of any subclass is never equal to a plain
		// key.
		if (getClass() != obj.getClass())
			return false;
		EmpresaEstruturaAnexoPK other = (EmpresaEstruturaAnexoPK) obj;
		if (idEmpresa == null) {
			if (other.idEmpresa != null)
				return false;
		} else if (!idEmpresa.equals(other.idEmpresa))
			return false;
		if (idEstrutura == null) {
			if (other.idEstrutura != null)
				return false;
		} else if (!idEstrutura.equals(other.idEstrutura))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "EmpresaEstruturaAnexoPK [idEmpresa=" + idEmpresa + ", idEstrutura=" + idEstrutura + "]";
	}


}
