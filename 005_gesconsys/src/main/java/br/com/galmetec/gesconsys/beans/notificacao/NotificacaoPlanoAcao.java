/*
 * JPA entity for one row of notificacao.notificacao_plano, keyed by the embedded
 * NotificacaoPlanoAcaoPK. It holds a description, a date range, planned and realized amounts, and
 * audit stamps. The area, responsible user, type, status and priority are each stored twice: as a
 * plain Integer column that is the writable value, and as a lazy read-only relation over that same
 * column. Code that changes one of these links sets the Integer field; the relation only shows the
 * new row once the entity is loaded again.
 */
package br.com.galmetec.gesconsys.beans.notificacao;

import br.com.galmetec.gesconsys.beans.geral.EmpresaArea;
import br.com.galmetec.gesconsys.beans.seguranca.Usuario;
import br.com.galmetec.gesconsys.beans.shared.PrioridadePlanoAcao;
import br.com.galmetec.gesconsys.beans.shared.StatusPlanoAcao;
import br.com.galmetec.gesconsys.beans.shared.TipoPlanoAcao;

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
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Lombok's equals, hashCode and toString cover every field except the lazy relations declared
 * below.
 */
@Entity
@Table(name = "notificacao_plano", schema = "notificacao")
@Getter
@Setter
@EqualsAndHashCode(exclude = { "area", "responsavel", "tipo", "status", "prioridade" })
@ToString(exclude = { "area", "responsavel", "tipo", "status", "prioridade" })
public class NotificacaoPlanoAcao implements Serializable {

	private static final long serialVersionUID = -2765364389263758166L;

	// Created eagerly so the key parts can be set on a new entity without a null check first.
	@EmbeddedId
	private NotificacaoPlanoAcaoPK id = new NotificacaoPlanoAcaoPK();

	// Required in the mapped schema and limited to 100 characters.
	@Column(name = "des_plano_acao", length = 100, nullable = false)
	private String descricao;

	// Writable source of oid_area; the area relation below reads this column but never writes it.
	@Column(name = "oid_area")
	private Integer idArea;

	@Column(name = "oid_responsavel_area")
	private Integer idResponsavelArea;

	@Column(name = "oid_prioridade_plano")
	private Integer idPrioridade;

	@Column(name = "oid_tipo_plano")
	private Integer idTipo;

	@Column(name = "oid_status_plano")
	private Integer idStatus;

	@Column(name = "dat_inicial")
	private LocalDate datInicial;

	@Column(name = "dat_final")
	private LocalDate datFinal;

	// Precision 10 with scale 2 leaves eight integer digits, so 12345678.90 fits and 123456789.00
	// does not.
	@Column(name = "val_previsto", precision = 10, scale = 2)
	private BigDecimal previsto;

	@Column(name = "val_realizado", precision = 10, scale = 2)
	private BigDecimal realizado;

	/* Campos para auditoria */
	@JsonIgnore
	@Column(name = "dat_hor_cadastro", nullable = false, updatable = false)
	private LocalDateTime datHorCadastro;

	// Like the insert timestamp above, this is written on insert and left out of every later
	// update. Nothing in this class fills it.
	@JsonIgnore
	@Column(name = "oid_usuario_ins", nullable = false, updatable = false)
	private Integer idUsuarioIns;

	// Nullable because a row that was never edited has no alteration stamp.
	@JsonIgnore
	@Column(name = "dat_hor_alteracao", nullable = true, updatable = true)
	private LocalDateTime datHorAlteracao;

	@JsonIgnore
	@Column(name = "oid_usuario_upd", nullable = true, updatable = true)
	private Integer idUsuarioUpd;

	/* Relacionamentos */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "oid_area", referencedColumnName = "oid_area", insertable = false, updatable = false)
	private EmpresaArea area;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "oid_responsavel_area", referencedColumnName = "oid_usuario", insertable = false, updatable = false)
	private Usuario responsavel;

	// Joined on oid_empresa plus the type id, so the same type id under another company resolves
	// to a different TipoPlanoAcao. oid_empresa is not a field of this class itself.
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumns({
			@JoinColumn(name = "oid_empresa", referencedColumnName = "oid_empresa", insertable = false, updatable = false),
			@JoinColumn(name = "oid_tipo_plano", referencedColumnName = "oid_tipo", insertable = false, updatable = false) })
	private TipoPlanoAcao tipo;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumns({
			@JoinColumn(name = "oid_empresa", referencedColumnName = "oid_empresa", insertable = false, updatable = false),
			@JoinColumn(name = "oid_status_plano", referencedColumnName = "oid_status", insertable = false, updatable = false) })
	private StatusPlanoAcao status;

	// Priority is matched per company, the same way as type and status.
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumns({
			@JoinColumn(name = "oid_empresa", referencedColumnName = "oid_empresa", insertable = false, updatable = false),
			@JoinColumn(name = "oid_prioridade_plano", referencedColumnName = "oid_prioridade", insertable = false, updatable = false) })
	private PrioridadePlanoAcao prioridade;

}
