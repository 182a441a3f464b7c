/*
 * Maps a row of condicionante_documento, linking a condicionante to an attached document and
 * recording who registered it and when. The scalar id fields are the writable columns. Each
 * association reuses those same columns read-only and loads lazily.
 */
package br.com.galmetec.gesconsys.beans.licencas;

import br.com.galmetec.gesconsys.beans.ged.Anexo;
import br.com.galmetec.gesconsys.beans.seguranca.Usuario;
import br.com.galmetec.gesconsys.beans.shared.Condicionante;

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
 * Equality and toString skip the three lazy associations, so they depend only on the key and
 * column values and never touch unloaded proxies.
 */
@Entity
@Table(name = "condicionante_documento")
@Data
@ToString(exclude = { "usuario", "condicionante", "anexo" })
@EqualsAndHashCode(exclude = { "usuario", "condicionante", "anexo" })
public class CondicionanteDocumento implements Serializable {

	private static final long serialVersionUID = -3120291522235527725L;

	// Created with the instance, so a new entity always has a non-null key object to fill before
	// persisting.
	@EmbeddedId
	private CondicionanteDocumentoPK id = new CondicionanteDocumentoPK();
	
	@Column(name = "oid_empresa")
	private Integer idEmpresa;
	
	@Column(name = "oid_anexo")
	private Integer idAnexo;
	
	// Both audit columns must be set before the first persist; later updates leave them unchanged.
	@Column(name = "dat_hor_cadastro", nullable = false, updatable = false)
	private LocalDateTime datHorCadastro;
	
	@Column(name = "oid_usuario_ins", nullable = false, updatable = false)
	private Integer idUsuarioIns;	
	
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "oid_usuario_ins",
				referencedColumnName = "oid_usuario",
				insertable = false, updatable = false)
	private Usuario usuario;
	
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "oid_condicionante",
				referencedColumnName = "oid_condicionante",
				insertable = false, updatable = false)
	private Condicionante condicionante;
	
	// This join spans both oid_empresa and oid_anexo, so change the link through idEmpresa and
	// idAnexo; assigning this field alone writes nothing.
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumns({
		@JoinColumn(name = "oid_empresa", referencedColumnName = "oid_empresa", insertable = false, updatable = false),
		@JoinColumn(name = "oid_anexo", referencedColumnName = "oid_anexo", insertable = false, updatable = false)
	})
	private Anexo anexo;

}
