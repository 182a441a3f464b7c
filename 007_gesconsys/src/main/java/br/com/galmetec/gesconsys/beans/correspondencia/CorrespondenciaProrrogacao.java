/*
 * Maps one row of corresp.correspondencia_prorrogacao as a JPA entity keyed by an embedded
 * composite key, with Lombok generating accessors, equals, hashCode and toString. The requesting
 * and responsible user ids are held twice: as Integer columns that JPA writes, and as lazy Usuario
 * associations on the same columns that are read-only, so any change to those users must go
 * through the Integer fields.
 */
package br.com.galmetec.gesconsys.beans.correspondencia;

import br.com.galmetec.gesconsys.beans.seguranca.Usuario;

import jakarta.persistence.Column;
import jakarta.persistence.EmbeddedId;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.io.Serial;
import java.io.Serializable;
import java.time.LocalDate;
import java.time.LocalDateTime;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Lombok's equals, hashCode and toString leave out the two lazy Usuario references, so calling
 * them reads no associations.
 */
@Getter
@Setter
@EqualsAndHashCode
@ToString
@Entity
@Table(name = "correspondencia_prorrogacao", schema = "corresp")
public class CorrespondenciaProrrogacao implements Serializable {

	/** Atributo {@value} */
	@Serial
	private static final long serialVersionUID = -2688849087547153911L;

	/**
	 * The key is created with the object, so getId() on a new instance returns a key to fill in
	 * rather than null.
	 */
	@EmbeddedId
	private CorrespondenciaProrrogacaoPK id = new CorrespondenciaProrrogacaoPK();

	@Column(name = "ind_tipo_prorrogar", length = 1, nullable = false)
	private String tipo;

	@Column(name = "dat_hor_prorrogar", nullable = false)
	private LocalDateTime datHorProrrogar;

	@Column(name = "nro_dias_prorrogar")
	private Integer dias;

	@Column(name = "dat_prorrogar")
	private LocalDate data;

	@Column(name = "des_prorrogar", length = 255, nullable = false)
	private String motivo;

	/**
	 * Only this field writes oid_usuario_prorrogar; usuarioSolicitacao maps the same column with
	 * insertable and updatable off, so setting that association alone changes nothing in the row.
	 */
	@Column(name = "oid_usuario_prorrogar", nullable = false)
	private Integer idUsuarioSolicitacao;

	/**
	 * The approval columns are nullable, unlike the request columns above.
	 */
	@Column(name = "dat_hor_aprovacao")
	private LocalDateTime datHorAprovacao;

	@Column(name = "oid_usuario_responsavel")
	private Integer idUsuarioResponsavel;

	@Column(name = "ind_status", length = 1, nullable = false)
	private String status;

	@Column(name = "des_aprova_reprova", length = 255)
	private String motivoAprovaReprova;

	@EqualsAndHashCode.Exclude
	@ToString.Exclude
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "oid_usuario_prorrogar", referencedColumnName = "oid_usuario", insertable = false, updatable = false)
	private Usuario usuarioSolicitacao;

	@EqualsAndHashCode.Exclude
	@ToString.Exclude
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "oid_usuario_responsavel", referencedColumnName = "oid_usuario", insertable = false, updatable = false)
	private Usuario usuarioResponsavel;

}
