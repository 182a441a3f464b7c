/*
 * Maps the revisao_tarifaria table to a JPA entity with hand-written accessors and a composite key
 * held in RevisaoTarifariaPK. The key field starts as an empty RevisaoTarifariaPK, so callers can
 * fill in the company and revision ids through getId() without first creating a key object. The
 * insertion fields are set once when the row is created. The alteration fields are nullable and
 * can stay empty until an update fills them.
 */
package br.com.galmetec.gesconsys.beans.geral;

import jakarta.persistence.Column;
import jakarta.persistence.EmbeddedId;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

import java.io.Serializable;
import java.time.LocalDateTime;

/**
 * Bean de mapeamento para Revisão Tarifária
 *
 */
@Entity
@Table( name = "revisao_tarifaria" )
public class RevisaoTarifaria implements Serializable {

    /** Atributo serialVersionUID */
    private static final long serialVersionUID = 1593928577692647140L;

    /* ------------------------------------------------------------- Getter/Setter -------------------------------------------------------------- */

    /**
     * Método Get
     *
     * @return
     */
    public RevisaoTarifariaPK getId() {
        // This returns the held key object itself, so calling setIdEmpresa or setIdRevisao on it
        // changes this entity's identity in place.
        return this.id;
    }

    /**
     * Método Set
     *
     * @param pId
     */
    public void setId( final RevisaoTarifariaPK pId ) {
        // This replaces the key that was set up at construction, and passing null leaves the
        // entity with no key.
        this.id = pId;
    }

    /**
     * Método Get
     *
     * @return
     */
    public String getDescricao() {
        return this.descricao;
    }

    /**
     * Método Set
     *
     * @param pDescricao
     */
    public void setDescricao( final String pDescricao ) {
        this.descricao = pDescricao;
    }

    /**
     * Método Get
     *
     * @return
     */
    public LocalDateTime getDatHorCadastro() {
        return this.datHorCadastro;
    }

    /**
     * Método Set
     *
     * @param pDatHorCadastro
     */
    public void setDatHorCadastro( final LocalDateTime pDatHorCadastro ) {
        this.datHorCadastro = pDatHorCadastro;
    }

    /**
     * Método Get
     *
     * @return
     */
    public Integer getIdUsuarioIns() {
        return this.idUsuarioIns;
    }

    /**
     * Método Set
     *
     * @param pIdUsuarioIns
     */
    public void setIdUsuarioIns( final Integer pIdUsuarioIns ) {
        this.idUsuarioIns = pIdUsuarioIns;
    }

    /**
     * Método Get
     *
     * @return
     */
    public LocalDateTime getDatHorAlteracao() {
        return this.datHorAlteracao;
    }

    /**
     * Método Set
     *
     * @param pDatHorAlteracao
     */
    public void setDatHorAlteracao( final LocalDateTime pDatHorAlteracao ) {
        this.datHorAlteracao = pDatHorAlteracao;
    }

    /**
     * Método Get
     *
     * @return
     */
    public Integer getIdUsuarioUpd() {
        return this.idUsuarioUpd;
    }

    /**
     * Método Set
     *
     * @param pIdUsuarioUpd
     */
    public void setIdUsuarioUpd( final Integer pIdUsuarioUpd ) {
        this.idUsuarioUpd = pIdUsuarioUpd;
    }

    /* ---------------------------------------------------------- Atributos --------------------------------------------------------------------- */

     @EmbeddedId
     private RevisaoTarifariaPK id = new RevisaoTarifariaPK();

     /**
      * The description column is limited to 50 characters and cannot be null, so longer or missing
      * text is rejected by the database on flush.
      */
     @Column( name = "des_revisao", length = 50, nullable = false )
     private String descricao;



    /**
     * Because of updatable = false, calling setDatHorCadastro after the first insert has no effect
     * on the stored row.
     */
    @Column( name = "dat_hor_cadastro", nullable = false, updatable = false )
    private LocalDateTime datHorCadastro;

    /**
     * Like datHorCadastro, this is fixed at insert time, and later changes on the entity are not
     * written.
     */
    @Column( name = "oid_usuario_ins", nullable = false, updatable = false )
    private Integer idUsuarioIns;

    /**
     * This has no nullable = false, so it may remain null for a row that was inserted but never
     * updated.
     */
    @Column( name = "dat_hor_alteracao" )
    private LocalDateTime datHorAlteracao;

    /**
     * This pairs with datHorAlteracao to record who made the last change, and it is also nullable.
     */
    @Column( name = "oid_usuario_upd" )
    private Integer idUsuarioUpd;

    @Override
    public String toString() {
        // The output leaves out the key, so two revisions with the same data but different ids
        // print identically.
        return "RevisaoTarifaria [descricao=" + descricao + ", datHorCadastro=" + datHorCadastro + ", idUsuarioIns=" 
                + idUsuarioIns + ", datHorAlteracao=" + datHorAlteracao + ", idUsuarioUpd=" + idUsuarioUpd + "]";
    }

}// Final da Classe RevisaoTarifaria
