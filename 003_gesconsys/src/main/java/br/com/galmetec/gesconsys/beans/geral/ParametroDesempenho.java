/*
 * Maps one row of the parametro_desempenho table to a JPA entity, with Lombok @Data generating
 * accessors, equals and hashCode. Plain columns hold the identifier, description, company, display
 * order, an optional contract item id, an asset-type code, and the insert timestamp and inserting
 * user. A lazily loaded EstruturaPer is joined read-only through the same company and item
 * columns, so the plain id fields are what persistence writes. toString and equals/hashCode leave
 * that relation out, so these methods never touch it. getTipoAtivoDesc turns the stored asset-type
 * code into a readable label.
 */
package br.com.galmetec.gesconsys.beans.geral;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinColumns;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.io.Serializable;
import java.time.LocalDateTime;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * Bean para mapeamento na tabela ParametroDesempenho
 *
 */
@Data
@ToString(exclude = { "itemContrato" })
@EqualsAndHashCode(exclude = { "itemContrato" })
@Entity
@Table( name = "parametro_desempenho" )
public class ParametroDesempenho implements Serializable {

    /** Atributo serialVersionUID */
    private static final long serialVersionUID = 8511515514544564513L;

    // There is no @GeneratedValue, so the caller must set the id before persisting.
    @Id
    @Column( name = "oid_parametro", nullable = false )
    private Integer id;

    @Column( name = "des_parametro", nullable = false, length = 450 )
    private String descricao;

    @Column( name = "oid_empresa", nullable = false )
    private Integer idEmpresa;

    @Column( name = "nro_ordem", nullable = false )
    private Integer ordem;

    @Column( name = "oid_item_contrato" )
    private Integer idItemContrato;

    @Column( name = "ind_tipo_ativo", length = 3 )
    private String tipoAtivo;

    // updatable = false means these two audit values are written only on insert; later changes to
    // the fields are not saved.
    @Column( name = "dat_hor_cadastro", nullable = false, updatable = false )
    private LocalDateTime datHorCadastro;

    @Column( name = "oid_usuario_ins", nullable = false, updatable = false )
    private Integer idUsuarioIns;

    // The relation cannot be written, so to change the linked item, set idEmpresa and
    // idItemContrato instead of this field.
    @ManyToOne( fetch = FetchType.LAZY )
    @JoinColumns( {
        // The match uses both company and item id; when idItemContrato is null, no EstruturaPer is
        // linked.
        @JoinColumn( name = "oid_empresa", referencedColumnName = "oid_empresa", insertable = false, updatable = false ),
        @JoinColumn( name = "oid_item_contrato", referencedColumnName = "oid_estrutura_per", insertable = false, updatable = false )
        } )
    private EstruturaPer itemContrato;

    /**
     * Retorna a descrição do tipo de ativo
     *
     * @return
     */
    public String getTipoAtivoDesc() {
        // Null gives null, but any other code not listed below gives "???".
        if ( this.tipoAtivo == null )
            return null;
        // The comparisons ignore case, so "pav" and "PAV" both give "Pavimento".
        if ( this.tipoAtivo.equalsIgnoreCase( "EDF" ) )
            return "Edificações";
        if ( this.tipoAtivo.equalsIgnoreCase( "TEC" ) )
            return "Terraplenos e Estruturas Contenção";
        if ( this.tipoAtivo.equalsIgnoreCase( "DRE" ) )
            return "Drenagem e OAC";
        if ( this.tipoAtivo.equalsIgnoreCase( "PAV" ) )
            return "Pavimento";
        if ( this.tipoAtivo.equalsIgnoreCase( "SNV" ) )
            return "Sinalização vertical";
        if ( this.tipoAtivo.equalsIgnoreCase( "SNH" ) )
            return "Sinalização horizontal";
        if ( this.tipoAtivo.equalsIgnoreCase( "EPS" ) )
            return "EPS";
        if ( this.tipoAtivo.equalsIgnoreCase( "FXD" ) )
            return "Faixa domínio";
        if ( this.tipoAtivo.equalsIgnoreCase( "OAE" ) )
            return "Obra de Arte Especial";
        if ( this.tipoAtivo.equalsIgnoreCase( "ITS" ) )
            return "ITS";
        return "???";
    }

}
