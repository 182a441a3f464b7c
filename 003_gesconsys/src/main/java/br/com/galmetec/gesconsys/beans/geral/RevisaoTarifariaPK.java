/*
 * Holds the two-column composite key of revisao_tarifaria, made of the company id and the revision
 * id, as an embeddable value. It implements equals and hashCode by value over both fields, which
 * JPA uses to compare entity identities. Either field may be null in memory, and null is handled
 * consistently by both methods.
 */
package br.com.galmetec.gesconsys.beans.geral;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;

import java.io.Serializable;

/**
 * Embeddable para mapeamento para Revisão Tarifária
 *
 */
@Embeddable
public class RevisaoTarifariaPK implements Serializable {

    /** Atributo serialVersionUID */
    private static final long serialVersionUID = -4860046074845312906L;

    /**
     * Together with idRevisao, this forms the key, so revision numbers only need to be unique
     * within one company.
     */
    @Column( name = "oid_empresa", nullable = false )
    private Integer idEmpresa;

    @Column( name = "oid_revisao", nullable = false )
    private Integer idRevisao;
    /**
     * Método Get
     * 
     * @return
     */
    public Integer getIdEmpresa() {
        return idEmpresa;
    }
    /**
     * Método Set
     * 
     * @param idEmpresa
     */
    public void setIdEmpresa( Integer idEmpresa ) {
        this.idEmpresa = idEmpresa;
    }
    /**
     * Método Get
     * 
     * @return
     */
    public Integer getIdRevisao() {
        return idRevisao;
    }
    /**
     * Método Set
     * 
     * @param idRevisao
     */
    public void setIdRevisao( Integer idRevisao ) {
        this.idRevisao = idRevisao;
    }
    /**
     * Each field is folded as 31 * result + fieldHash, with null hashing to 0. For example, (2, 5)
     * gives 31 * 1 + 2 = 33, then 31 * 33 + 5 = 1028, and (null, 5) gives 31, then 966.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ( ( idEmpresa == null ) ? 0 : idEmpresa.hashCode() );
        result = prime * result + ( ( idRevisao == null ) ? 0 : idRevisao.hashCode() );
        return result;
    }
    @Override
    public boolean equals( Object obj ) {
        if ( this == obj )
            return true;
        if ( obj == null )
            return false;
        // This requires an exact class match, so an instance of a subclass is never equal to a
        // plain RevisaoTarifariaPK, even if it has the same ids.
        if ( getClass() != obj.getClass() )
            return false;
        RevisaoTarifariaPK other = (RevisaoTarifariaPK)obj;
        // Two keys whose idEmpresa is null on both sides count as equal for this field, which
        // matches the hashCode treatment of null as 0.
        if ( idEmpresa == null ) {
            if ( other.idEmpresa != null )
                return false;
        }
        else if ( !idEmpresa.equals( other.idEmpresa ) )
            return false;
        if ( idRevisao == null ) {
            if ( other.idRevisao != null )
                return false;
        }
        else if ( !idRevisao.equals( other.idRevisao ) )
            return false;
        // This point is reached only when both fields have matched, each being either both null or
        // equal.
        return true;
    }
    @Override
    public String toString() {
        return "RevisaoTarifariaPK [idEmpresa=" + idEmpresa + ", idRevisao=" + idRevisao + "]";
    }

}// Final da Classe RevisaoTarifariaPK.java
