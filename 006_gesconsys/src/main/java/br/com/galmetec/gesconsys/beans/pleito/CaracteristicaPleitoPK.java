/*
 * Holds the four-column composite key of a pleito characteristic: pleito, company, sequence number
 * and revision. It is embeddable so an entity can use it as its id, and equals and hashCode
 * compare all four values so that keys match by value.
 */
package br.com.galmetec.gesconsys.beans.pleito;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;

import java.io.Serializable;

@Embeddable
public class CaracteristicaPleitoPK implements Serializable {

	private static final long serialVersionUID = 259779205933691600L;

	@Column
	(
		name="oid_pleito",
		nullable=false
	)
	private Integer idPleito;
	
	@Column
	(
		name="oid_empresa",
		nullable=false
	)
	private Integer idEmpresa;
	
	@Column
	(
		name="seq_caracteristica",
		nullable=false
	)
	private Integer sequencia;

	@Column
	(
		name="nro_revisao",
		nullable=false
	)
	private Integer revisao;
	
	/**
	 * A no-argument constructor is needed so JPA can create the key when it loads rows.
	 */
	public CaracteristicaPleitoPK() {
		super();
	}
	
	/**
	 * The arguments run company, pleito, sequence, revision, which is a different order from the
	 * field declarations. Mixing up the first two compiles without error but builds a different
	 * key.
	 */
	public CaracteristicaPleitoPK(Integer idEmpresa, Integer idPleito, Integer sequencia, Integer revisao) {
		this.idEmpresa = idEmpresa;
		this.idPleito = idPleito;
		this.sequencia = sequencia;
		this.revisao = revisao;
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

	public Integer getSequencia() {
		return sequencia;
	}

	public void setSequencia(Integer sequencia) {
		this.sequencia = sequencia;
	}

	public Integer getRevisao() {
		return revisao;
	}
	
	public void setRevisao(Integer revisao) {
		this.revisao = revisao;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((idEmpresa == null) ? 0 : idEmpresa.hashCode());
		result = prime * result + ((idPleito == null) ? 0 : idPleito.hashCode());
		result = prime * result + ((revisao == null) ? 0 : revisao.hashCode());
		result = prime * result + ((sequencia == null) ? 0 : sequencia.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		CaracteristicaPleitoPK other = (CaracteristicaPleitoPK) obj;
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
		if (revisao == null) {
			if (other.revisao != null)
				return false;
		} else if (!revisao.equals(other.revisao))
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
		return "CaracteristicaPleitoPK [idPleito=" + idPleito + ", idEmpresa=" + idEmpresa + ", sequencia=" + sequencia
				+ ", revisao=" + revisao + "]";
	}
	
}
