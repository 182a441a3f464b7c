package br.com.galmetec.gesconsys.beans.pleito;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;

import java.io.Serializable;

/**
 * Classe que contém somente o mapeamento da chave primária
 * a ser incorporada à entidade {@code pleito_rodovia}.
 *
 */
@Embeddable
public class PleitoRodoviaPK implements Serializable {

	private static final long serialVersionUID = -8299259341075425829L;

	@Column(name = "oid_pleito", nullable = false)
    private Integer idPleito;

    @Column(name = "oid_empresa", nullable = false)
    private Integer idEmpresa;

    /**
     * oid_rodovia is written only through this field. PleitoRodovia maps the same column read-only
     * for its rodovia relation.
     */
    @Column(name = "oid_rodovia", nullable = false)
    private Integer idRodovia;
    
    /**
     * Construtor default vazio.
     */
    public PleitoRodoviaPK() { super(); }
    
    /**
     * Construtor com todos os atributos parametrizados
     * 
     * @param idEmpresa referência do tenancy (tenancy id)
     * @param idPleito referência do pleito
     * @param idRodovia referência da rodovia
     */
    public PleitoRodoviaPK(Integer idEmpresa, Integer idPleito, Integer idRodovia) {
    	// Arguments come as empresa, pleito, rodovia, not in field order. All are Integer, so a
    	// swapped call still compiles.
    	this();
    	this.idEmpresa = idEmpresa;
    	this.idPleito = idPleito;
    	this.idRodovia = idRodovia;
    }

    

	/**
	 * @return the idPleito
	 */
	public Integer getIdPleito() {
		return idPleito;
	}

	/**
	 * @param idPleito the idPleito to set
	 */
	public void setIdPleito(Integer idPleito) {
		this.idPleito = idPleito;
	}

	/**
	 * @return the idEmpresa
	 */
	public Integer getIdEmpresa() {
		return idEmpresa;
	}

	/**
	 * @param idEmpresa the idEmpresa to set
	 */
	public void setIdEmpresa(Integer idEmpresa) {
		this.idEmpresa = idEmpresa;
	}

	/**
	 * @return the idRodovia
	 */
	public Integer getIdRodovia() {
		return idRodovia;
	}

	/**
	 * @param idRodovia the idRodovia to set
	 */
	public void setIdRodovia(Integer idRodovia) {
		this.idRodovia = idRodovia;
	}

    /**
     * Null parts hash as 0. Example: idEmpresa 1, idPleito 2, idRodovia 3 gives ((31+1)*31+2)*31+3
     * = 30817.
     */
    @Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((idEmpresa == null) ? 0 : idEmpresa.hashCode());
		result = prime * result + ((idPleito == null) ? 0 : idPleito.hashCode());
		result = prime * result + ((idRodovia == null) ? 0 : idRodovia.hashCode());
		return result;
	}

	/**
	 * Compared part by part, nulls included, so two keys with all parts null are equal.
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
		PleitoRodoviaPK other = (PleitoRodoviaPK) obj;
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
		if (idRodovia == null) {
			if (other.idRodovia != null) {
				return false;
			}
		} else if (!idRodovia.equals(other.idRodovia)) {
			return false;
		}
		return true;
	}
	
	@Override
	public String toString() {
		return "PleitoRodoviaPK [idPleito=" + idPleito + ", idEmpresa=" + idEmpresa + ", idRodovia=" + idRodovia + "]";
	}
    

}
