/*
 * Maps a row of licenca_documento, linking a licenca to an attached document together with its
 * registration time and inserting user. Writes go through the scalar fields. The lazy associations
 * read the same columns without inserting or updating them.
 */
package br.com.galmetec.gesconsys.beans.licencas;

import br.com.galmetec.gesconsys.beans.ged.Anexo;
import br.com.galmetec.gesconsys.beans.seguranca.Usuario;
import br.com.galmetec.gesconsys.beans.shared.Licenca;

import jakarta.persistence.Column;
import jakarta.persistence.EmbeddedId;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinColumns;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.io.Serializable;
import java.time.LocalDateTime;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * Lazy associations are excluded from equals, hashCode and toString, so these work on detached
 * rows without loading related entities.
 */
@Entity
@Table(name = "licenca_documento")
@Data
@ToString(exclude = { "usuario", "licenca", "anexo" })
@EqualsAndHashCode(exclude = { "usuario", "licenca", "anexo" })
public class LicencaDocumento implements Serializable {

	private static final long serialVersionUID = 8429358075177917356L;
	
	// Initialised at construction so callers can set key parts without a null check.
	@EmbeddedId
	private LicencaDocumentoPK id = new LicencaDocumentoPK();
	
	@Column(name = "oid_anexo")
	private Integer idAnexo;
	
	@Column(name = "oid_empresa")
	private Integer idEmpresa;
	
	// Required on insert and fixed afterwards, because updatable is false.
	@Column(name = "dat_hor_cadastro", nullable = false, updatable = false)
	private LocalDateTime datHorCadastro;
	
	@Column(name = "oid_usuario_ins", nullable = false, updatable = false)
	private Integer idUsuarioIns;
	
	// Read-only view of oid_usuario_ins; assigning a Usuario here persists nothing, so set
	// idUsuarioIns instead.
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "oid_usuario_ins",
				referencedColumnName = "oid_usuario",
				insertable = false, updatable = false)
	private Usuario usuario;
	
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "oid_licenca",
				referencedColumnName = "oid_licenca",
				insertable = false, updatable = false)
	private Licenca licenca;
	
	// Resolves the attachment by company and attachment id together, so both idEmpresa and idAnexo
	// must be set for it to load.
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumns({
		@JoinColumn(name = "oid_empresa", referencedColumnName = "oid_empresa", insertable = false, updatable = false),
		@JoinColumn(name = "oid_anexo", referencedColumnName = "oid_anexo", insertable = false, updatable = false)
	})
	private Anexo anexo;

}
