/*
 * JPA entity for one anexo_permissao row, which links an attachment to an area id and/or a user
 * id. The raw id columns are the writable values, and the matching lazy associations are read-only
 * mirrors of the same columns. Insert time and inserting user are required, fixed after insert and
 * hidden from JSON.
 */
package br.com.galmetec.gesconsys.beans.ged;

import br.com.galmetec.gesconsys.beans.geral.EmpresaArea;
import br.com.galmetec.gesconsys.beans.seguranca.Usuario;

import com.fasterxml.jackson.annotation.JsonIgnore;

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

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.hibernate.search.mapper.pojo.mapping.definition.annotation.GenericField;
import org.hibernate.search.mapper.pojo.mapping.definition.annotation.IndexedEmbedded;

@Getter
@Setter
@EqualsAndHashCode
@Entity
@Table(name = "anexo_permissao")
@ToString
public class AnexoPermissao implements Serializable {

	private static final long serialVersionUID = -585810066603105663L;

	/**
	 * The key is created eagerly so callers can set its parts right away on a new instance.
	 */
	@EmbeddedId
	private AnexoPermissaoPK id = new AnexoPermissaoPK();

	@Column(name = "oid_area")
	private Integer idArea;

	@Column(name = "oid_usuario")
	private Integer idUsuario;

	/**
	 * These audit columns are marked not updatable, so a value set on a loaded entity is never
	 * written back.
	 */
	@JsonIgnore
	@Column(name = "dat_hor_cadastro", nullable = false, updatable = false)
	@GenericField
	private LocalDateTime datHorCadastro;

	@JsonIgnore
	@Column(name = "oid_usuario_ins", nullable = false, updatable = false)
	private Integer idUsuarioIns;

	/**
	 * To change the linked user, set idUsuario; this association reads the same column and never
	 * writes it.
	 */
	@ToString.Exclude
	@EqualsAndHashCode.Exclude
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "oid_usuario", referencedColumnName = "oid_usuario", insertable = false, updatable = false)
	private Usuario usuario;

	/**
	 * Lazy associations are left out of Lombok's equals, hashCode and toString, so those calls do
	 * not load them.
	 */
	@EqualsAndHashCode.Exclude
	@ToString.Exclude
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumns({
		@JoinColumn(name = "oid_empresa", referencedColumnName = "oid_empresa", insertable = false, updatable = false),
		@JoinColumn(name = "oid_anexo", referencedColumnName = "oid_anexo", insertable = false, updatable = false)
    })
	private Anexo anexo;
	
	/**
	 * When this entity is embedded into an indexed document, the area's indexed fields go with it.
	 */
	@EqualsAndHashCode.Exclude
	@ToString.Exclude
	@IndexedEmbedded
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "oid_area", referencedColumnName = "oid_area", insertable = false, updatable = false)
	private EmpresaArea area;

	/**
	 * Because these accessors are written out by hand, Lombok does not generate its own for id.
	 */
	public AnexoPermissaoPK getId() {
		return id;
	}

	public void setId(AnexoPermissaoPK id) {
		this.id = id;
	}
	
}
