/*
 * Maps a row of the status_condicionante table as a JPA entity holding a description plus audit
 * columns for who created and last changed it, and when. Lombok generates accessors, equals,
 * hashCode and toString over all fields, so two instances compare by every column value, not by
 * key alone.
 */
package br.com.galmetec.gesconsys.beans.shared;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.persistence.TableGenerator;

import java.io.Serializable;
import java.time.LocalDateTime;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@EqualsAndHashCode
@ToString
@Entity
@Table(name = "status_condicionante")
public class StatusCondicionante implements Serializable {

    private static final long serialVersionUID = 3923394526371351360L;

    @Id
    @GeneratedValue(strategy = GenerationType.TABLE, generator = "statusCondSeq")
    @TableGenerator(name = "statusCondSeq", table = "seq_table", pkColumnName = "oid_sequencia", pkColumnValue = "status_condicionante.oid_status_cond", valueColumnName = "nro_sequencia", initialValue = 1, allocationSize = 1)
    @Column(name = "oid_status_cond", nullable = false, unique = true, updatable = false)
    private Integer id;

    @Column(name = "des_status_cond", nullable = false, length = 50)
    private String descricao;

    @Column(name = "dat_hor_cadastro", nullable = false, updatable = false)
    private LocalDateTime datHorCadastro;

    @Column(name = "oid_usuario_ins", nullable = false, updatable = false)
    private Integer idUsuarioIns;

    @Column(name = "dat_hor_alteracao")
    private LocalDateTime datHorAlteracao;

    @Column(name = "oid_usuario_upd")
    private Integer idUsuarioUpd;

}
