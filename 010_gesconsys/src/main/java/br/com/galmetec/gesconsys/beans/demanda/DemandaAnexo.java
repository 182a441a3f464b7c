/*
 * JPA entity for one row of demanda.demanda_anexo, linking a version of a demand to a stored
 * attachment. Its composite key is embedded, and the attachment id and inserting user id are plain
 * columns written directly. The Usuario, Anexo and Demanda associations reuse those same columns
 * read-only, so they only reflect ids set on the key or scalar fields. Equality and toString leave
 * the associations out, so neither one triggers lazy loading.
 */
package br.com.galmetec.gesconsys.beans.demanda;

import br.com.galmetec.gesconsys.beans.ged.Anexo;
import br.com.galmetec.gesconsys.beans.seguranca.Usuario;
import br.com.galmetec.gesconsys.beans.shared.Demanda;

import jakarta.persistence.Column;
import jakarta.persistence.EmbeddedId;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinColumns;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;

import java.io.Serializable;
import java.time.LocalDateTime;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Entity
@Table(name = "demanda_anexo", schema = "demanda")
@Getter
@Setter
@ToString(exclude = { "usuario", "anexo", "demanda" })
@EqualsAndHashCode(exclude = { "usuario", "anexo", "demanda" })
public class DemandaAnexo implements Serializable {

	private static final long		serialVersionUID	= -1521156004708007780L;

	// Created up front so the key's fields can be set right after construction without a null
	// check.
	@EmbeddedId
	private DemandaAnexoPK			id					= new DemandaAnexoPK();

	@Column(name = "oid_anexo", nullable = false)
	private Integer					idAnexo;

	@Column(name = "ind_tipo", length = 3, nullable = false)
	private String					tipoAnexo;

	// Written on insert only; later merges keep the stored value.
	@Column(name = "dat_hor_cadastro", nullable = false, updatable = false)
	private LocalDateTime			datHorCadastro;

	@Column(name = "oid_usuario_ins", nullable = false, updatable = false)
	private Integer					idUsuarioIns;

	// Read-only view of oid_usuario_ins, so changing the user means setting idUsuarioIns, not this
	// field.
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "oid_usuario_ins", referencedColumnName = "oid_usuario", insertable = false, updatable = false)
	private Usuario					usuario;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumns({
			// Joined on oid_empresa from the key plus idAnexo, so the attachment is looked up
			// within the same company.
			@JoinColumn(name = "oid_empresa", referencedColumnName = "oid_empresa", insertable = false, updatable = false),
			@JoinColumn(name = "oid_anexo", referencedColumnName = "oid_anexo", insertable = false, updatable = false) })
	private Anexo					anexo;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumns({
			// Resolved from the three matching key columns.
			@JoinColumn(name = "oid_empresa", referencedColumnName = "oid_empresa", insertable = false, updatable = false),
			@JoinColumn(name = "oid_demanda", referencedColumnName = "oid_demanda", insertable = false, updatable = false),
			@JoinColumn(name = "nro_versao", referencedColumnName = "nro_versao", insertable = false, updatable = false) })
	private Demanda					demanda;

	// Not persisted.
	@Transient
	private String					tempFileName;

}
