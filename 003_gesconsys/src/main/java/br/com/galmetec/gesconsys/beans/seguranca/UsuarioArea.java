/*
 * Maps one row of the usuario_area table, identified by the user and area pair in the embedded
 * UsuarioAreaPK, together with its company id, released modules and audit data. Only the key,
 * idEmpresa and the plain columns are written. The four lazy associations reuse those same columns
 * as read-only views, so to change a link you set the key fields or idEmpresa. Lombok @Data
 * generates accessors, equals, hashCode and toString. The associations are excluded from those so
 * that comparing or printing an entity does not load related rows.
 */
package br.com.galmetec.gesconsys.beans.seguranca;

import br.com.galmetec.gesconsys.beans.geral.Empresa;
import br.com.galmetec.gesconsys.beans.geral.EmpresaArea;

import com.fasterxml.jackson.annotation.JsonIgnore;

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

@Entity
@Table(name="usuario_area")
@Data
public class UsuarioArea implements Serializable {

	private static final long serialVersionUID = 2616575114487715316L;

	/**
	 * Created up front so callers can fill the key through getId() without a null check.
	 */
	@EmbeddedId
	private UsuarioAreaPK id = new UsuarioAreaPK();

	@Column(name="oid_empresa", nullable=false)
	private Integer idEmpresa;

	@Column(name="ind_modulos")
	private String modulos; // módulos liberados para este usuário na área

	/**
	 * Kept out of JSON output; updatable=false means JPA writes it only on insert, and
	 * nullable=false means it must be set before the first persist.
	 */
	@JsonIgnore
	@Column(name="dat_hor_cadastro", nullable=false, updatable=false)
	private LocalDateTime datHorCadastro;

	@JsonIgnore
	@Column(name="oid_usuario_ins", nullable=false, updatable=false)
	private Integer idUsuarioIns; // usuário que cadastrou este registro

	// *** campos auxiliares *** //

	@ManyToOne(fetch=FetchType.LAZY)
	@JoinColumn(name="oid_empresa", referencedColumnName="oid_empresa", insertable=false, updatable=false)
	@EqualsAndHashCode.Exclude
	@ToString.Exclude
	private Empresa empresa;

	/**
	 * Both this and perfil read the same oid_usuario column, so they resolve from the one user id
	 * in the key.
	 */
	@ManyToOne(fetch=FetchType.LAZY)
	@JoinColumn(name="oid_usuario", referencedColumnName="oid_usuario", insertable=false, updatable=false)
	@EqualsAndHashCode.Exclude
	@ToString.Exclude
	private Usuario usuario;

	@ManyToOne(fetch=FetchType.LAZY)
	@JoinColumn(name="oid_usuario", referencedColumnName="oid_usuario", insertable=false, updatable=false)
	@EqualsAndHashCode.Exclude
	@ToString.Exclude
	private UsuarioPerfil perfil;

	@ManyToOne(fetch=FetchType.LAZY)
	@JoinColumn(name="oid_area", referencedColumnName="oid_area", insertable=false, updatable=false)
	@EqualsAndHashCode.Exclude
	@ToString.Exclude
	private EmpresaArea area;

}
