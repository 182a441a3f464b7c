/*
 * Composite key of permissao_grupo pairing a user group with a module id, so a group has one
 * permission row per module. @Data gives equals and hashCode over both ids, and neither is
 * generated.
 */
package br.com.galmetec.gesconsys.beans.seguranca;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Key of permissao_grupo: the user group and the module.
 */
@AllArgsConstructor
@Data
@Embeddable
@NoArgsConstructor
public class PermissaoAcessoGrupoPK implements Serializable {

	private static final long serialVersionUID = 2254330888136255145L;

	@Column(name = "oid_grupo_usuario", nullable = false)
	private Integer idGrupoUsuario;

	@Column(name = "oid_modulo", nullable = false)
	private Integer idModulo;

}
