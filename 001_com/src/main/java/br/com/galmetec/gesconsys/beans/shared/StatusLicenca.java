/*
 * Maps the status_licenca table as a JPA entity with a description of up to 60 characters and
 * audit columns recording creation and last change. Lombok builds accessors, equals, hashCode and
 * toString from every field.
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
@Table(name = "status_licenca")
public class StatusLicenca implements Serializable {

    private static final long serialVersionUID = 2311183046123523378L;

    @Id
    @GeneratedValue(strategy = GenerationType.TABLE, generator = "statusLicSeq")
    @TableGenerator(name = "statusLicSeq", table = "seq_table", pkColumnName = "oid_sequencia", pkColumnValue = "status_licenca.oid_status", valueColumnName = "nro_sequencia", initialValue = 1, allocationSize = 1)
    @Column(name = "oid_status_licenca", nullable = false, unique = true, updatable = false)
    private Integer id;

    @Column(name = "des_status_licenca", nullable = false, length = 60)
    private String descricao;

    /**
     * Creation stamp and creator are written on insert only; updatable false keeps them out of
     * later UPDATE statements.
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
