package br.com.galmetec.gesconsys.beans.core;

import jakarta.persistence.Column;
import jakarta.persistence.EmbeddedId;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

import java.io.Serializable;
import java.time.LocalDateTime;

import lombok.AccessLevel;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldDefaults;

/**
 * A company-wide preference of one module, such as the field configuration of a screen, stored as
 * text (usually JSON).
 */
@Data
@NoArgsConstructor
@FieldDefaults(level = AccessLevel.PRIVATE)
@Entity
@Table(name = "empresa_preferencia")
public class EmpresaPreferencia implements Serializable {

    private static final long serialVersionUID = -5514716094127961364L;

    /** Created up front so the DAO and services can fill the key through getId(). */
    @EmbeddedId
    private EmpresaPreferenciaPK id = new EmpresaPreferenciaPK();

    @Column(name = "txt_preferencia", columnDefinition = "TEXT")
    private String preferencia;

    @Column(name = "dat_hor_cadastro", nullable = false, updatable = false)
    private LocalDateTime datHorCadastro;

    @Column(name = "oid_usuario_ins", updatable = false)
    private Integer idUsuarioIns;

    @Column(name = "dat_hor_alteracao")
    private LocalDateTime datHorAlteracao;

    @Column(name = "oid_usuario_upd")
    private Integer idUsuarioUpd;
}
