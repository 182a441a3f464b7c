/*
 * Holds the composite key of ParametroDesempenhoItem, made of the parameter id and a text
 * sequence; @Data generates equals and hashCode over both fields, which JPA uses to compare
 * identities.
 */
package br.com.galmetec.gesconsys.beans.geral;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;

import java.io.Serializable;

import lombok.Data;

/**
 * Embeddable para mapeamento da chave primária da tabela ParametroDesempenhoItem
 *
 */
@Data
@Embeddable
public class ParametroDesempenhoItemPK implements Serializable {

    /** Atributo serialVersionUID */
    private static final long serialVersionUID = -1541564462372833732L;

    @Column( name = "oid_parametro", nullable = false )
    private Integer idParametro;

    @Column( name = "seq_parametro", nullable = false )
    private String sequencia;

}
