/*
 * Composite primary key for the schedule characteristic entity, built from pleito, empresa,
 * characteristic sequence, revision number and year. Its equals and hashCode compare all five
 * parts, which JPA uses to match entity instances by key.
 */
package br.com.galmetec.gesconsys.beans.pleito;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;

import java.io.Serializable;

@Embeddable
public class CaracteristicaCronogramaPK implements Serializable{

	private static final long serialVersionUID = 3336255359491786873L;

	/**
	 * JPA needs a no-argument constructor to instantiate the embeddable when loading rows.
	 */
	public CaracteristicaCronogramaPK() {
		super();
	}
	
	@Column(name = "oid_pleito", nullable = false)
	private Integer idPleito;
	
	@Column(name = "oid_empresa", nullable = false)
	private Integer idEmpresa;
	
	@Column(name = "seq_caracteristica", nullable = false)
	private Integer sequencia;
	
	@Column(name = "nro_revisao", nullable = false)
	private Integer revisao;
	
	/**
	 * The year is the only key part not shared with the characteristic and revision join columns,
	 * so it tells apart the rows of one characteristic.
	 */
	@Column(name = "nro_ano", nullable = false)
	private Integer ano;
	
	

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

	public Integer getAno() {
		return ano;
	}

	public void setAno(Integer ano) {
		this.ano = ano;
	}

	/**
	 * Folds the five fields in a fixed order with multiplier 31, counting null as 0. Changing any
	 * part through a setter after the key is in use alters the hash.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((ano == null) ? 0 : ano.hashCode());
		result = prime * result + ((idEmpresa == null) ? 0 : idEmpresa.hashCode());
		result = prime * result + ((idPleito == null) ? 0 : idPleito.hashCode());
		result = prime * result + ((revisao == null) ? 0 : revisao.hashCode());
		result = prime * result + ((sequencia == null) ? 0 : sequencia.hashCode());
		return result;
	}

	/**
	 * A null part matches only null, and the exact class must match, so keys whose five parts are
	 * all equal identify the same row.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		CaracteristicaCronogramaPK other = (CaracteristicaCronogramaPK) obj;
		if (ano == null) {
			if (other.ano != null)
				return false;
		} else if (!ano.equals(other.ano))
			return false;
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

	/**
	 * Lists every key part for logging; null parts print as null.
	 */
	@Override
	public String toString() {
		return "CaracteristicaCronogramaPK [idPleito=" + idPleito + ", idEmpresa=" + idEmpresa + ", sequencia="
				+ sequencia + ", revisao=" + revisao + ", ano=" + ano + "]";
	}

	
}
