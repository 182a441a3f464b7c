/*
 * Maps one trecho_equipe row as a JPA entity, with Lombok generating accessors, equals, hashCode
 * and toString. Column oid_trecho is written through idTrecho and read through the lazy trecho
 * association.
 */
package br.com.galmetec.gesconsys.beans.geral;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.persistence.TableGenerator;

import java.io.Serializable;
import java.time.LocalDateTime;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * Entidade para mapeamento da tabela trecho_equipe
 */
@Entity
@Table(name = "trecho_equipe")
@Data
public class TrechoEquipe implements Serializable {

    private static final long serialVersionUID = 8143636714458404190L;

    /**
     * Keys come from the seq_table row named trecho_equipe.oid_trechoeqp; allocationSize 1 makes
     * each new id read and advance that row.
     */
    @Id
    @Column(name = "oid_trechoeqp", nullable = false)
    @TableGenerator(name = "trechoEqpSeq", table = "seq_table", pkColumnName = "oid_sequencia",
            pkColumnValue = "trecho_equipe.oid_trechoeqp", valueColumnName = "nro_sequencia", allocationSize = 1)
    @GeneratedValue(strategy = GenerationType.TABLE, generator = "trechoEqpSeq")
    private Integer id;

    @Column(name = "oid_empresa", nullable = false)
    private Integer idEmpresa;

    /**
     * Only writable mapping of oid_trecho; setting trecho alone does not change the stored link.
     */
    @Column(name = "oid_trecho", nullable = false)
    private Integer idTrecho;

    @Column(name = "des_trecho_equipe", length = 80, nullable = false)
    private String descricao;

    /**
     * Written on insert only, like idUsuarioIns; updates leave both as first saved.
     */
    @Column(name = "dat_hor_cadastro", nullable = false, updatable = false)
    private LocalDateTime datHorCadastro;

    @Column(name = "oid_usuario_ins", nullable = false, updatable = false)
    private Integer idUsuarioIns;

    /**
     * Nullable, unlike the insert audit columns.
     */
    @Column(name = "dat_hor_alteracao")
    private LocalDateTime datHorAlteracao;

    @Column(name = "oid_usuario_upd")
    private Integer idUsuarioUpd;

    /**
     * Excluded from toString, equals and hashCode so those calls do not trigger the lazy load.
     */
    @ToString.Exclude
    @EqualsAndHashCode.Exclude
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "oid_trecho", referencedColumnName = "oid_trecho", insertable = false, updatable = false)
    private Trecho trecho;
}
