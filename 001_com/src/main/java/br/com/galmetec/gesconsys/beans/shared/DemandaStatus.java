/*
 * JPA entity for a row of demanda_status: a per-company demand status with a description, an
 * optional deadline number, a status flag and a comment-permission value, plus insert and update
 * audit columns. Lombok @Data supplies accessors, equals, hashCode and toString over every field.
 */
package br.com.galmetec.gesconsys.beans.shared;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.persistence.TableGenerator;

import java.io.Serial;
import java.io.Serializable;
import java.time.LocalDateTime;

import lombok.Data;

@Data
@Entity
@Table(name = "demanda_status")
public class DemandaStatus implements Serializable {
    
    @Serial
    private static final long serialVersionUID = -1528158063695836129L;

    /**
     * The id comes from the seq_table row whose oid_sequencia is
     * "demandaStatus.oid_status_demanda"; with allocationSize 1, each new entity reads and
     * increments nro_sequencia in that row, with no ids cached in memory.
     */
    @Id
    @Column(name = "oid_status_demanda")
    @TableGenerator(name = "demandaAreaSeq", table = "seq_table", pkColumnName = "oid_sequencia", pkColumnValue = "demandaStatus.oid_status_demanda", valueColumnName = "nro_sequencia", initialValue = 1, allocationSize = 1)
    @GeneratedValue(strategy = GenerationType.TABLE, generator = "demandaAreaSeq")
    private Integer id;

    @Column(name = "oid_empresa", nullable = false)
    private Integer idEmpresa;

    @Column(name = "des_status_demanda", length = 100, nullable = false)
    private String descricao;
    
    @Column(name = "nro_prazo")
    private Integer prazo;

    @Column(name = "ind_status", nullable = false)
    private Character status;

    @Column(name = "ind_permitir_comentario")
    private Integer permitirComentario;

    /**
     * Creation time and user are non-null and written only on insert (updatable = false), so they
     * must be set before the first persist, and later merges leave the stored values unchanged.
     */
    @Column(name = "dat_hor_cadastro", nullable = false, updatable = false)
    private LocalDateTime datHorCadastro;

    @Column(name = "oid_usuario_ins", nullable = false, updatable = false)
    private Integer idUsuarioIns;

    /**
     * Update audit columns are nullable, so a row that was never edited keeps them empty.
     */
    @Column(name = "dat_hor_alteracao")
    private LocalDateTime datHorAlteracao;

    @Column(name = "oid_usuario_upd")
    private Integer idUsuarioUpd;

}
