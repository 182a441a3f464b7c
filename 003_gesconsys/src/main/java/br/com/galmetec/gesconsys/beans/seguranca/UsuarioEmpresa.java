/*
 * JPA entity for the usuario_empresa table, which links a user to a company under a composite
 * embedded key and stores the UUIDs of that user's digitized signature and initials plus insert
 * audit data. The empresa, usuario and perfil associations are read-only, because their join
 * columns are neither insertable nor updatable, so the link is set only through id.
 */
package br.com.galmetec.gesconsys.beans.seguranca;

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

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * Equality, hash and text use only the id and column fields, so comparing or printing never
 * touches the lazy associations.
 */
@Entity
@Table(name="usuario_empresa")
@Data
@ToString(exclude={"empresa", "usuario", "perfil"})
@EqualsAndHashCode(exclude={"empresa", "usuario", "perfil"})
public class UsuarioEmpresa implements Serializable {

	private static final long serialVersionUID = 4279202822000105586L;

	@EmbeddedId
	private UsuarioEmpresaPK id = new UsuarioEmpresaPK();

	@Column(name="nro_uuid_assinatura", length=50)
	private String uuidAssinatura; // número universal da assinatura digitalizada

	@Column(name="nro_uuid_rubrica", length=50)
	private String uuidRubrica; // número universal da rubrica digitalizada

	// Fixed at insert and never written by later updates; it must be set before persisting.
	@Column(name="dat_hor_cadastro", nullable=false, updatable=false)
	private LocalDateTime datHorCadastro;

	@Column(name="oid_usuario_ins", nullable=false, updatable=false)
	private Integer idUsuarioIns; // usuário que cadastrou este registro

	// *** campos auxiliares *** //

	@ManyToOne(fetch=FetchType.LAZY)
	@JoinColumn(name="oid_empresa", referencedColumnName="oid_empresa", insertable=false, updatable=false)
	private Empresa empresa;

	@ManyToOne(fetch=FetchType.LAZY)
	@JoinColumn(name="oid_usuario", referencedColumnName="oid_usuario", insertable=false, updatable=false)
	private Usuario usuario;

	// Reuses the oid_usuario column, loading the UsuarioPerfil whose oid_usuario matches this
	// link's user.
	@ManyToOne(fetch=FetchType.LAZY)
	@JoinColumn(name="oid_usuario", referencedColumnName="oid_usuario", insertable=false, updatable=false)
	private UsuarioPerfil perfil;

	// False for null or an empty string; a blank value such as " " still counts as present.
	public Boolean hasAssinaturaDigitalizada() {
		return this.uuidAssinatura != null && !this.uuidAssinatura.isEmpty();
	}

}
