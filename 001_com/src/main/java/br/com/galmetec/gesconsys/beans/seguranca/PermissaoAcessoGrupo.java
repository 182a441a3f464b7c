/*
 * Maps a permissao_grupo row that grants one user group access to one module. The row is keyed by
 * a composite of group id and module id, and records when it was created and by which user.
 */
package br.com.galmetec.gesconsys.beans.seguranca;

import jakarta.persistence.Column;
import jakarta.persistence.EmbeddedId;
import jakarta.persistence.Entity;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.io.Serializable;
import java.time.LocalDateTime;

import lombok.Data;

@Data
@Entity
@Table(name = "permissao_grupo")
public class PermissaoAcessoGrupo implements Serializable {
    private static final long serialVersionUID = 2362628474324019406L;

    @EmbeddedId
    private PermissaoAcessoGrupoPK id;
    /**
     * Written only on insert. The two-argument constructor leaves this and idUsuarioIns unset, so
     * callers must fill both before persisting because the columns are not nullable.
     */
    @Column(name = "dat_hor_cadastro", nullable = false, updatable = false)
    private LocalDateTime datHorCadastro;
    @Column(name = "oid_usuario_ins", nullable = false, updatable = false)
    private Integer idUsuarioIns;
    /**
     * Both joins reuse the key columns as read-only, so the module and group are changed only
     * through id.
     */
    @ManyToOne
    @JoinColumn(name = "oid_modulo", insertable = false, updatable = false)
    private ModuloAcesso modulo;
    @ManyToOne
    @JoinColumn(name = "oid_grupo_usuario", insertable = false, updatable = false)
    private GrupoAcessoUsuario grupoAcessoUsuario;

    public PermissaoAcessoGrupo() {}

    /**
     * The group id comes first and the module id second, matching the PermissaoAcessoGrupoPK
     * argument order.
     */
    public PermissaoAcessoGrupo(Integer idGrupoUsuario, Integer idModulo) {
        this();
        setId(new PermissaoAcessoGrupoPK(idGrupoUsuario, idModulo));
    }
}
