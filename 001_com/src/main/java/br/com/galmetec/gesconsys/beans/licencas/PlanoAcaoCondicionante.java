/*
 * JPA entity for one row of plano_acao_condicionante: an action tied to a condition, with its
 * description, priority, area, responsible user, evidence, alert, due and completion dates,
 * road-segment position, costs, coordinates and audit stamps. Each foreign key is written through
 * a plain Integer field. The lazy associations reuse those same columns read-only, so only
 * changing the id field changes the stored reference. Lombok generates the accessors.
 */
package br.com.galmetec.gesconsys.beans.licencas;

import br.com.galmetec.gesconsys.beans.ged.Anexo;
import br.com.galmetec.gesconsys.beans.geral.Empresa;
import br.com.galmetec.gesconsys.beans.geral.EmpresaArea;
import br.com.galmetec.gesconsys.beans.geral.Trecho;
import br.com.galmetec.gesconsys.beans.seguranca.Usuario;
import br.com.galmetec.gesconsys.beans.shared.Condicionante;
import br.com.galmetec.gesconsys.beans.shared.PrioridadePlanoAcao;
import br.com.galmetec.gesconsys.beans.shared.TipoPlanoAcao;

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

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * The lazy associations are left out of toString, equals and hashCode, so those methods use only
 * column values and never trigger loading of associated rows.
 */
@Data
@ToString(exclude = { "empresa", "prioridadePlanoAcao", "trecho", "condicionante", "area", "responsavel",
		"tipoPlano", "anexo" })
@EqualsAndHashCode(exclude = { "empresa", "prioridadePlanoAcao", "trecho", "condicionante", "area",
		"responsavel", "tipoPlano", "anexo" })
@Entity
@Table(name = "plano_acao_condicionante")
public class PlanoAcaoCondicionante implements Serializable {

	private static final long serialVersionUID = -8744840285373892491L;

	// Created eagerly so a new instance always has a key object whose fields can be filled before
	// persisting.
	@EmbeddedId
	private PlanoAcaoCondicionantePK id = new PlanoAcaoCondicionantePK();

	// Required on insert, and also the column the condicionante association reads.
	@Column(name = "oid_condicionante", nullable = false)
	private Integer idCondicionante;

	@Column(name = "des_acao", length = 200, nullable = false)
	private String descricaoAcao;

	@Column(name = "oid_prioridade")
	private Integer idPrioridade;

	@Column(name = "oid_area")
	private Integer idArea;

	@Column(name = "oid_responsavel")
	private Integer idResponsavel;

	@Column(name = "des_evidencia", length = 200)
	private String descricaoEvidencia;

	@Column(name = "oid_anexo_evidencia")
	private Integer idAnexoEvidencia;

	@Column(name = "oid_tipo_acao")
	private Integer idTipoAcao;

	@Column(name = "dat_alerta")
	private LocalDate dataAlerta;

	@Column(name = "dat_vencimento")
	private LocalDate dataVencimento;

	@Column(name = "dat_conclusao")
	private LocalDate dataConclusao;

	// Kept as a numeric code; no association or enum is mapped for it here.
	@Column(name = "oid_status_acao")
	private Integer statusAcao;

	@Column(name = "des_notas_licenca", length = 200)
	private String notasLicenca;

	@Column(name = "oid_trecho")
	private Integer idTrecho;

	// Single-character indicators; the mapping places no limit on which characters are stored.
	@Column(name = "ind_pista", length = 1)
	private Character indPista;

	@Column(name = "ind_sentido", length = 1)
	private Character indSentido;

	@Column(name = "nro_faixa", length = 20)
	private String nroFaixa;

	// Precision 10 with scale 3 allows seven integer digits and three decimals, for example
	// 1234.567.
	@Column(name = "nro_km_inicial", precision = 10, scale = 3)
	private BigDecimal kmInicial;

	@Column(name = "nro_km_final", precision = 10, scale = 3)
	private BigDecimal kmFinal;

	// Scale 2 gives money values up to 99999999.99.
	@Column(name = "val_custo_previsto", precision = 10, scale = 2)
	private BigDecimal custoPrevisto;

	@Column(name = "val_custo_realizado", precision = 10, scale = 2)
	private BigDecimal custoRealizado;

	// Scale 6 leaves four integer digits, enough for coordinates such as -23.550520.
	@Column(name = "nro_latitude", precision = 10, scale = 6)
	private BigDecimal latitude;

	@Column(name = "nro_longitude", precision = 10, scale = 6)
	private BigDecimal longitude;

	// Not updatable, so once inserted the value stays fixed even if later merges carry a different
	// one.
	@Column(name = "dat_hor_cadastro", nullable = false, updatable = false)
	private LocalDateTime datHorCadastro;

	@Column(name = "oid_usuario_ins")
	private Integer idUsuarioIns;

	@Column(name = "dat_hor_alteracao")
	private LocalDateTime datHorAlteracao;

	@Column(name = "oid_usuario_upd")
	private Integer idUsuarioUpd;

	// Read-only view of oid_empresa, loaded on first access, which needs an open persistence
	// context.
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "oid_empresa", referencedColumnName = "oid_empresa", insertable = false, updatable = false)
	private Empresa empresa;

	// Both columns must match, so the priority is looked up within the same company as this row.
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumns({ @JoinColumn(name = "oid_prioridade", referencedColumnName = "oid_prioridade", insertable = false, updatable = false),
				   @JoinColumn(name = "oid_empresa",    referencedColumnName = "oid_empresa",    insertable = false, updatable = false) })
	private PrioridadePlanoAcao prioridadePlanoAcao;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "oid_trecho", referencedColumnName = "oid_trecho", insertable = false, updatable = false)
	private Trecho trecho;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "oid_condicionante", referencedColumnName = "oid_condicionante", insertable = false, updatable = false)
	private Condicionante condicionante;

	@ManyToOne(fetch=FetchType.LAZY)
	@JoinColumn(name="oid_area",referencedColumnName="oid_area",insertable = false, updatable = false)
	private EmpresaArea area;

	// The responsible id is matched against the user table's oid_usuario column.
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name="oid_responsavel",referencedColumnName="oid_usuario",insertable = false, updatable = false)
	private Usuario responsavel;

	// oid_tipo_acao is joined to the type's oid_tipo column, again scoped by company.
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumns({ @JoinColumn(name = "oid_tipo_acao", referencedColumnName = "oid_tipo", insertable = false, updatable = false),
				   @JoinColumn(name = "oid_empresa",   referencedColumnName = "oid_empresa",    insertable = false, updatable = false) })
	private TipoPlanoAcao tipoPlano;

	// When idAnexoEvidencia is null the join finds no attachment and anexo stays null.
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumns({ @JoinColumn(name = "oid_empresa",       referencedColumnName = "oid_empresa",    insertable = false, updatable = false),
				   @JoinColumn(name = "oid_anexo_evidencia", referencedColumnName = "oid_anexo", insertable = false, updatable = false) })
	private Anexo anexo;

}
