/*
 * Composite key of usuario_grupo: one row per user and group, so adding a user to the same group
 * twice repeats the key. @Data gives equals and hashCode over both ids, which callers set before
 * saving.
 */
package br.com.galmetec.gesconsys.beans.seguranca;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Key of usuario_grupo: the user and the user group.
 */
@AllArgsConstructor
@Data
@Embeddable
@NoArgsConstructor
public class UsuarioGrupoPK implements Serializable {

	private static final long serialVersionUID = -2219870073573065000L;

	@Column(name = "oid_usuario", nullable = false)
	private Integer idUsuario;

	@Column(name = "oid_grupo_usuario", nullable = false)
	private Integer idGrupoUsuario;

}
