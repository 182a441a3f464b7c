/*
 * JPA entity for the equipe_responsavel table, keyed by an embedded composite id, with audit
 * columns and Integer flags for approver and visibility. It also has two lazy many-to-one links,
 * to the team and to the responsible user. Both links are read-only; the columns they join on are
 * written only through the plain Integer fields.
 */
package br.com.galmetec.gesconsys.beans.geral;

import br.com.galmetec.gesconsys.beans.seguranca.Usuario;
import br.com.galmetec.gesconsys.beans.shared.Equipe;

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
@Table(name = "equipe_responsavel")
@Data
public class EquipeResponsavel implements Serializable {

	private static final long serialVersionUID = 377076364253002946L;
	
	@EmbeddedId
	private EquipeResponsavelPK id = new EquipeResponsavelPK();

	/**
	 * This field is the writable mapping of oid_responsavel; the responsavel link below reads the
	 * same column without writing it.
	 */
	@Column(name = "oid_responsavel")
	private Integer idResponsavel;
	
	@Column(name = "des_email", length = 100)
	private String email;

	@Column(name = "ind_aprovador", nullable = false)
	private Integer aprovador;

	@Column(name = "ind_visivel")
	private Integer visivel;

	@Column(name = "dat_hor_cadastro", nullable = false, updatable = false)
	private LocalDateTime datHorCadastro;

	@Column(name = "oid_usuario_ins", nullable = false, updatable = false)
	private Integer idUsuarioIns;

	@Column(name = "dat_hor_alteracao")
	private LocalDateTime datHorAlteracao;

	@Column(name = "oid_usuario_upd")
	private Integer idUsuarioUpd;
	
	/**
	 * Excluded from the Lombok equals, hashCode and toString, so comparing or printing an entity
	 * does not touch the lazy link.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "oid_equipe", referencedColumnName = "oid_equipe", insertable = false, updatable = false)
	@EqualsAndHashCode.Exclude
	@ToString.Exclude
	private Equipe equipe;

	/**
	 * Joins oid_responsavel to the user's oid_usuario. Change idResponsavel, not this object, to
	 * change the stored responsible user.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "oid_responsavel", referencedColumnName = "oid_usuario", insertable = false, updatable = false)
	@EqualsAndHashCode.Exclude
	@ToString.Exclude
	private Usuario responsavel;
	
}
