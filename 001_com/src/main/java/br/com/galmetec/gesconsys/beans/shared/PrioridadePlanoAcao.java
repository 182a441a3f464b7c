/*
 * Maps a row of prioridade_plano_acao, keyed by the embedded company-and-priority pair, with audit
 * columns for creation and change. Lombok equals, hashCode and toString cover the key and columns
 * but skip the lazy empresa link, so none of them forces that association to load.
 */
package br.com.galmetec.gesconsys.beans.shared;

import br.com.galmetec.gesconsys.beans.geral.Empresa;

import jakarta.persistence.Column;
import jakarta.persistence.EmbeddedId;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.io.Serializable;
import java.time.LocalDateTime;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Priority of an action plan, numbered per company.
 */
@Getter
@Setter
@EqualsAndHashCode
@ToString
@Entity
@Table(name = "prioridade_plano_acao")
public class PrioridadePlanoAcao implements Serializable {

    private static final long serialVersionUID = 5120386729925114867L;

    /**
     * The key starts non-null, so the DAO can number a new priority through getId().
     */
    @EmbeddedId
    private PrioridadePlanoAcaoPK id = new PrioridadePlanoAcaoPK();

    /**
     * Limited to 50 characters and declared not null, so a priority always needs a description.
     */
    @Column(name = "des_prioridade", length = 50, nullable = false)
    private String descricao;

    /**
     * updatable=false keeps this column out of UPDATE statements, so the value written at insert
     * stays fixed.
     */
    @Column(name = "dat_hor_cadastro", nullable = false, updatable = false)
    private LocalDateTime datHorCadastro;

    @Column(name = "oid_usuario_ins")
    private Integer idUsuarioIns;

    /**
     * Unlike the creation timestamp, the update pair may be null.
     */
    @Column(name = "dat_hor_alteracao")
    private LocalDateTime datHorAlteracao;

    @Column(name = "oid_usuario_upd")
    private Integer idUsuarioUpd;

    /**
     * Read-only: oid_empresa is written through the embedded key.
     */
    @EqualsAndHashCode.Exclude
    @ToString.Exclude
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "oid_empresa", referencedColumnName = "oid_empresa", insertable = false, updatable = false)
    private Empresa empresa;
}
