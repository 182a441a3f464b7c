/*
 * Maps the status_plano_acao table, whose rows are keyed by a composite of company and status
 * number, as a JPA entity with a description and audit columns. StatusPlanoAcaoDAO fills the key
 * and audit fields before merging.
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

@Getter
@Setter
@EqualsAndHashCode
@ToString
@Entity
@Table(name = "status_plano_acao")
public class StatusPlanoAcao implements Serializable {

    private static final long serialVersionUID = -8389568279026584875L;

    @EmbeddedId
    private StatusPlanoAcaoPK id = new StatusPlanoAcaoPK();

    @Column(name = "des_status", length = 50, nullable = false)
    private String descricao;

    @Column(name = "dat_hor_cadastro", nullable = false, updatable = false)
    private LocalDateTime datHorCadastro;

    @Column(name = "oid_usuario_ins")
    private Integer idUsuarioIns;

    @Column(name = "dat_hor_alteracao")
    private LocalDateTime datHorAlteracao;

    @Column(name = "oid_usuario_upd")
    private Integer idUsuarioUpd;

    /**
     * The company is read-only here, so oid_empresa is written through the embedded key; leaving
     * it out of equals, hashCode and toString keeps them from triggering the lazy load.
     */
    @EqualsAndHashCode.Exclude
    @ToString.Exclude
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "oid_empresa", referencedColumnName = "oid_empresa", insertable = false, updatable = false)
    private Empresa empresa;

}
