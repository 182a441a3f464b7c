/*
 * JPA entity for table trecho_grupo, a named group owned by an empresa id, with insert and update
 * audit columns and no associations. Lombok @Data generates accessors, equals, hashCode and
 * toString over all fields.
 */
package br.com.galmetec.gesconsys.beans.geral;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.persistence.TableGenerator;

import java.io.Serializable;
import java.time.LocalDateTime;

import lombok.Data;

@Entity
@Table(name = "trecho_grupo")
@Data
public class TrechoGrupo implements Serializable {
    private static final long serialVersionUID = 6145883706740688251L;

    /**
     * Ids come from the seq_table row keyed trecho_grupo.oid_grupo_trecho, one increment per
     * insert since allocationSize is 1.
     */
    @Id
    @Column(name = "oid_grupo_trecho", nullable = false)
    @TableGenerator(name = "trechoGrpSeq", table = "seq_table", pkColumnName = "oid_sequencia",
    pkColumnValue = "trecho_grupo.oid_grupo_trecho", valueColumnName = "nro_sequencia", allocationSize = 1)
    @GeneratedValue(strategy = GenerationType.TABLE, generator = "trechoGrpSeq")
    private Integer id;

    /**
     * Required, at most 60 characters.
     */
    @Column(name = "des_grupo_trecho", length = 60, nullable = false)
    private String descricao;

    @Column(name = "oid_empresa", nullable = false)
    private Integer idEmpresa;

    /**
     * Required and not updatable, so it must be filled before the first persist and stays fixed
     * afterwards.
     */
    @Column(name = "dat_hor_cadastro", nullable = false, updatable = false)
    private LocalDateTime datHorCadastro;

    @Column(name = "oid_usuario_ins", nullable = false, updatable = false)
    private Integer idUsuarioIns;

    @Column(name = "dat_hor_alteracao")
    private LocalDateTime datHorAlteracao;

    @Column(name = "oid_usuario_upd")
    private Integer idUsuarioUpd;
}
