/*
 * Maps one row of the notificacao table in the notificacao schema to a JPA entity keyed by an
 * embedded composite id. Each link to another entity is written through a plain integer column
 * held here. The matching many-to-one field reuses that same column in read-only mode and loads
 * lazily. Audit columns are kept out of JSON entirely. Two transient lists carry roads and
 * attachments that the caller fills, and they are only ever serialized outward.
 */
package br.com.galmetec.gesconsys.beans.notificacoes;

import br.com.galmetec.gesconsys.beans.core.IndiceReajuste;
import br.com.galmetec.gesconsys.beans.geral.Empresa;
import br.com.galmetec.gesconsys.beans.geral.EmpresaArea;
import br.com.galmetec.gesconsys.beans.geral.Entidade;
import br.com.galmetec.gesconsys.beans.geral.EstruturaPer;
import br.com.galmetec.gesconsys.beans.geral.SetorEntidade;
import br.com.galmetec.gesconsys.beans.geral.SetorEntidadeResponsavel;
import br.com.galmetec.gesconsys.beans.seguranca.Usuario;
import br.com.galmetec.gesconsys.beans.shared.NotificacaoAnexo;
import br.com.galmetec.gesconsys.beans.shared.NotificacaoRodovia;
import br.com.galmetec.gesconsys.beans.shared.TipoDocumento;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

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
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Lombok builds equals, hashCode and toString from every field not marked Exclude. That covers the
 * scalar columns and the two transient lists but none of the lazy relations, so comparing or
 * printing an instance never triggers a lazy load or walks into related entities.
 */
@Getter
@Setter
@EqualsAndHashCode
@ToString
@Entity
@Table(name = "notificacao", schema = "notificacao")
public class Notificacao implements Serializable {

	private static final long serialVersionUID = 3455249725436553634L;

	/**
	 * The key is created up front, so a new instance never has a null id object and its key fields
	 * can be set directly before persisting.
	 */
	@EmbeddedId
	private NotificacaoPK id = new NotificacaoPK();

	/**
	 * Columns marked nullable = false become NOT NULL when the schema is generated from these
	 * mappings. Reference year and month, notification type, entity, status and the two
	 * insert-audit columns must all be set before saving.
	 */
	@Column(name = "nro_ano_referencia", nullable = false)
	private Integer anoReferencia;

	@Column(name = "nro_mes_referencia", nullable = false)
	private Integer mesReferencia;

	@Column(name = "dat_recebimento")
	private LocalDate datRecebimento;

	@Column(name = "dat_registro")
	private LocalDate datRegistro;

	/**
	 * Capped at five characters by the column length.
	 */
	@Column(name = "hor_registro", length = 5)
	private String horRegistro;

	@Column(name = "des_nro_documento", length = 60)
	private String nroDocumento;

	@Column(name = "des_notificacao", length = 500)
	private String descricao;

	@Column(name = "des_nro_processo", length = 50)
	private String nroProcesso;

	@Column(name = "oid_tipo_notificacao", nullable = false)
	private Integer idTipoNotificacao;

	@Column(name = "oid_entidade", nullable = false)
	private Integer idEntidade;

	@Column(name = "oid_setor")
	private Integer idSetor;

	@Column(name = "seq_responsavel_setor")
	private Integer idResponsavelSetor;

	@Column(name = "oid_area")
	private Integer idArea;

	@Column(name = "oid_responsavel_area")
	private Integer idResponsavelArea;

	@Column(name = "oid_item_contrato")
	private Integer idItemContrato;

	@Column(name = "des_observacao")
	private String observacao;

	@Column(name = "oid_grupo")
	private Integer idGrupo;

	@Column(name = "oid_nivel")
	private Integer idNivel;

	@Column(name = "oid_status")
	private Integer idStatus;

	@Column(name = "oid_classe")
	private Integer idClasse;

	@Column(name = "oid_subclasse")
	private Integer idSubclasse;

	@Column(name = "oid_subclasse_2")
	private Integer idSubclasse2;

	@Column(name = "oid_status_processo")
	private Integer idStatusProcesso;

	@Column(name = "oid_indice_reajuste")
	private Integer idIndiceReajuste;

	/**
	 * Precision 10 with scale 2 allows at most eight digits before the decimal point, so the
	 * largest storable magnitude is 99999999.99. The same limits apply to the aggravating,
	 * mitigating and current base values below.
	 */
	@Column(name = "val_notificacao", precision = 10, scale = 2)
	private BigDecimal valor;

	@Column(name = "qtd_dias")
	private Integer diasNotificacao;

	@Column(name = "nro_multiplicador")
	private Integer multiplicador;

	@Column(name = "per_agravante", precision = 10, scale = 2)
	private BigDecimal valorAgravante;

	@Column(name = "per_atenuante", precision = 10, scale = 2)
	private BigDecimal valorAtenuante;

	@Column(name = "val_base_atual", precision = 10, scale = 2)
	private BigDecimal valorAtual;

	/**
	 * The integer column ind_status is separate from oid_status above, which feeds the
	 * statusNotificacao relation, so changing one does not change the other.
	 */
	@Column(name = "ind_status", nullable = false)
	private Integer status;

	@Column(name = "nro_dias_vencimento")
	private Integer diasVencimento;

	@Column(name = "nro_horas_vencimento")
	private Integer horasVencimento;

	@Column(name = "dat_hor_vencimento")
	private LocalDateTime datHorVencimento;

	@Column(name = "des_solucao")
	private String solucao;

	@Column(name = "dat_atendimento")
	private LocalDate datAtendimento;

	@Column(name = "oid_responsavel_atendimento ")
	private Integer idResponsavelAtendimento;

	@Column(name = "oid_usuario_encerrar")
	private Integer idUsuarioEncerramento;

	@Column(name = "dat_hor_encerrar")
	private LocalDateTime datHorEncerramento;

	@Column(name = "ind_risco", length = 1)
	private String risco;

	@Column(name = "ind_risco_2", length = 1)
	private String risco2;

	@Column(name = "des_responsabilidade", length = 40)
	private String responsabilidade;

	/**
	 * Creation time and inserting user are written once on insert and then ignored on updates
	 * because updatable is false. JsonIgnore keeps them out of JSON in both directions, so a
	 * client can neither read nor overwrite them.
	 */
	@Column(name = "dat_hor_cadastro", nullable = false, updatable = false)
	@JsonIgnore
	private LocalDateTime datHorCadastro;

	@Column(name = "oid_usuario_ins", nullable = false, updatable = false)
	@JsonIgnore
	private Integer idUsuarioIns;

	/**
	 * Alteration time and updating user can change on every update, but like the insert audit
	 * fields they are never exposed to or accepted from JSON.
	 */
	@Column(name = "dat_hor_alteracao")
	@JsonIgnore
	private LocalDateTime datHorAlteracao;

	@Column(name = "oid_usuario_upd")
	@JsonIgnore
	private Integer idUsuarioUpd;

	/**
	 * The notification type is looked up by two columns together, the company column and
	 * oid_tipo_notificacao. Like every relation in this class it is insertable and updatable
	 * false, so idTipoNotificacao is the only thing written. Setting this object field has no
	 * effect on the saved row.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumns(value = { @JoinColumn(name = "oid_empresa", referencedColumnName = "oid_empresa", insertable = false, updatable = false),
			@JoinColumn(name = "oid_tipo_notificacao", referencedColumnName = "oid_tipo_documento", insertable = false, updatable = false) })
	@EqualsAndHashCode.Exclude
	@ToString.Exclude
	private TipoDocumento tipoNotificacao;

	/**
	 * To change the linked entity, set idEntidade. This object reflects the new value only after
	 * the row is reloaded. Being lazy, it may fail to load if first touched after the persistence
	 * context has closed.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "oid_entidade", referencedColumnName = "oid_entidade", insertable = false, updatable = false)
	@EqualsAndHashCode.Exclude
	@ToString.Exclude
	private Entidade entidade;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "oid_indice_reajuste", referencedColumnName = "oid_indice", insertable = false, updatable = false)
	@EqualsAndHashCode.Exclude
	@ToString.Exclude
	private IndiceReajuste indiceReajuste;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "oid_empresa", referencedColumnName = "oid_empresa", insertable = false, updatable = false)
	@EqualsAndHashCode.Exclude
	@ToString.Exclude
	private Empresa empresa;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "oid_area", referencedColumnName = "oid_area", insertable = false, updatable = false)
	@EqualsAndHashCode.Exclude
	@ToString.Exclude
	private EmpresaArea area;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "oid_responsavel_area", referencedColumnName = "oid_usuario", insertable = false, updatable = false)
	@EqualsAndHashCode.Exclude
	@ToString.Exclude
	private Usuario responsavelArea;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "oid_setor", referencedColumnName = "oid_setor", insertable = false, updatable = false)
	@EqualsAndHashCode.Exclude
	@ToString.Exclude
	private SetorEntidade setor;

	/**
	 * The sector responsible is resolved from both idSetor and idResponsavelSetor. If either one
	 * is null, no responsible is found, even when the other is set.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumns(value = {
			@JoinColumn(name = "oid_setor", referencedColumnName = "oid_setor", insertable = false, updatable = false),
			@JoinColumn(name = "seq_responsavel_setor", referencedColumnName = "seq_responsavel", insertable = false, updatable = false) })
	@EqualsAndHashCode.Exclude
	@ToString.Exclude
	private SetorEntidadeResponsavel responsavelSetor;

	/**
	 * The contract item is matched on company plus oid_item_contrato against oid_estrutura_per.
	 * The same item id under a different company therefore resolves to a different row or to none.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumns(value = {
			@JoinColumn(name = "oid_empresa", referencedColumnName = "oid_empresa", insertable = false, updatable = false),
			@JoinColumn(name = "oid_item_contrato", referencedColumnName = "oid_estrutura_per", insertable = false, updatable = false) })
	@EqualsAndHashCode.Exclude
	@ToString.Exclude
	private EstruturaPer itemContrato;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "oid_grupo", referencedColumnName = "oid_notificacao_grupo", insertable = false, updatable = false)
	@EqualsAndHashCode.Exclude
	@ToString.Exclude
	private NotificacaoGrupo grupo;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "oid_nivel", referencedColumnName = "oid_notificacao_nivel", insertable = false, updatable = false)
	@EqualsAndHashCode.Exclude
	@ToString.Exclude
	private NotificacaoNivel nivel;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "oid_status", referencedColumnName = "oid_notificacao_status", insertable = false, updatable = false)
	@EqualsAndHashCode.Exclude
	@ToString.Exclude
	private NotificacaoStatus statusNotificacao;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "oid_classe", referencedColumnName = "oid_classe", insertable = false, updatable = false)
	@EqualsAndHashCode.Exclude
	@ToString.Exclude
	private NotificacaoClasse classe;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "oid_subclasse", referencedColumnName = "oid_subclasse", insertable = false, updatable = false)
	@EqualsAndHashCode.Exclude
	@ToString.Exclude
	private NotificacaoSubClasse subClasse;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "oid_status_processo", referencedColumnName = "oid_status", insertable = false, updatable = false)
	@EqualsAndHashCode.Exclude
	@ToString.Exclude
	private NotificacaoStatusProcesso statusProcesso;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "oid_responsavel_atendimento ", referencedColumnName = "oid_usuario", insertable = false, updatable = false)
	@EqualsAndHashCode.Exclude
	@ToString.Exclude
	private Usuario responsavelAtendimento;

	/**
	 * Not persisted and read-only for JSON: it is written into responses but ignored when a
	 * request body is deserialized. It stays null unless service code fills it after loading.
	 */
	@Transient
	@JsonProperty(access = JsonProperty.Access.READ_ONLY)
	private List<NotificacaoRodovia> rodovias;

	/**
	 * Attachments follow the same rule as rodovias. They are never loaded by JPA and never taken
	 * from input JSON. Because both lists take part in equals and hashCode, filling them changes
	 * how the instance compares.
	 */
	@Transient
	@JsonProperty(access = JsonProperty.Access.READ_ONLY)
	private List<NotificacaoAnexo> anexos;
}
