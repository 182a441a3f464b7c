/*
 * Composite primary key of estrutura_per, embedded by EstruturaPer, that pairs the company with
 * the per-company identifier. Equality and hashing compare both fields, and two nulls count as
 * equal values.
 */
package br.com.galmetec.gesconsys.beans.geral;

import java.io.Serializable;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;

import org.hibernate.search.mapper.pojo.mapping.definition.annotation.GenericField;

import lombok.Getter;
import lombok.Setter;

/**
 * Classe que representa a chave primária da entidade [estrutura_per] do banco
 * de dados.
 */
@Getter
@Setter
@Embeddable
public class EstruturaPerPK implements Serializable {

    private static final long serialVersionUID = 3451941336475540915L;

    @Column(name = "oid_empresa", nullable = false)
    @GenericField
    private Integer idEmpresa;

    @Column(name = "oid_estrutura_per", nullable = false)
    @GenericField
    private Integer idEstrutura;

    /**
     * Leaves both fields null, so the key identifies a row only after both setters are called; JPA
     * needs this no-argument constructor to instantiate embeddables.
     */
    public EstruturaPerPK() {
    }

    public EstruturaPerPK(Integer idEmpresa, Integer idEstrutura) {
        super();
        this.idEmpresa = idEmpresa;
        this.idEstrutura = idEstrutura;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // A null field adds 0. For company 1 and identifier 2, the result is 31*1+1=32, then
        // 31*32+2=994. The fields are mutable, so changing them while the key sits in a hash set
        // or map breaks lookups.
        result = prime * result + (idEmpresa == null ? 0 : idEmpresa.hashCode());
        result = prime * result + (idEstrutura == null ? 0 : idEstrutura.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Exact class comparison, so a subclass instance never equals a plain key, even with the
        // same field values.
        if (getClass() != obj.getClass()) {
            return false;
        }
        EstruturaPerPK other = (EstruturaPerPK) obj;
        // Two null companies count as equal; otherwise Integer.equals decides.
        if (idEmpresa == null) {
            if (other.idEmpresa != null) {
                return false;
            }
        } else if (!idEmpresa.equals(other.idEmpresa)) {
            return false;
        }
        if (idEstrutura == null) {
            if (other.idEstrutura != null) {
                return false;
            }
        } else if (!idEstrutura.equals(other.idEstrutura)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "EstruturaPerPK [idEmpresa=" + idEmpresa + ", idEstrutura=" + idEstrutura + "]";
    }

}
