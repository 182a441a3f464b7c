/*
 * Maps one row of table evento_cronograma through JPA. Each row holds a value keyed by company,
 * PER item, revision, event type, cash-flow type and concession year, together with insert and
 * update audit columns. The oid_tipo_evento column is mapped twice: as the writable Integer
 * idTipoEvento and as a read-only lazy TipoEventoPer association. anoContrato is carried in memory
 * only.
 */
package br.com.galmetec.gesconsys.beans.per;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Persistence;
import jakarta.persistence.Table;
import jakarta.persistence.TableGenerator;
import jakarta.persistence.Transient;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDateTime;

@Table(name = "evento_cronograma")
@Entity
public class EventoCronogramaPer implements Serializable {
	private static final long serialVersionUID = 9048507621727137924L;

	/**
	 * Draws ids from a counter row in seq_table, found by the pkColumnValue key and stored in
	 * nro_sequencia. With allocationSize 1, each new entity reads and advances that row instead of
	 * reserving a block of ids.
	 */
	@Id
	@Column(name = "oid_evento_cronograma")
	@TableGenerator(name = "evtCronoSeq", table = "seq_table", pkColumnName = "oid_sequencia", pkColumnValue = "evento_cronograma.oid_evt_crono", valueColumnName = "nro_sequencia", initialValue = 1, allocationSize = 1)
	@GeneratedValue(strategy = GenerationType.TABLE, generator = "evtCronoSeq")
	private Integer id;

	@Column(name = "oid_empresa", nullable = false)
	private Integer idEmpresa;

	/**
	 * Required, limited to 20 characters at the column level.
	 */
	@Column(name = "nro_item_per", length = 20, nullable = false)
	private String itemPer;

	@Column(name = "oid_revisao", nullable = false)
	private Integer idRevisao;

	@Column(name = "oid_tipo_evento", nullable = false)
	private Integer idTipoEvento;

	@Column(name = "oid_tipo_fluxo", nullable = false)
	private Integer idTipoFluxoCaixa;

	/**
	 * The persisted year of the event; unrelated to the transient anoContrato below.
	 */
	@Column(name = "nro_ano_concessao", nullable = false)
	private Integer anoEvento;

	/**
	 * Precision 12 with scale 2 allows up to 10 integer digits and 2 decimals; the column is
	 * nullable, unlike most others here.
	 */
	@Column(name = "val_evento", precision = 12, scale = 2)
	private BigDecimal valor;

	/**
	 * This and idUsuarioIns are required, and the class fills neither, so callers must set both
	 * before persisting. The alteration pair stays nullable for rows never updated.
	 */
	@Column(name = "dat_hor_cadastro", nullable = false)
	private LocalDateTime datHorCadastro;

	@Column(name = "oid_usuario_ins", nullable = false)
	private Integer idUsuarioIns;

	@Column(name = "dat_hor_alteracao")
	private LocalDateTime datHorAlteracao;

	@Column(name = "oid_usuario_upd")
	private Integer idUsuarioUpd;

	/**
	 * Marked insertable and updatable false, so assigning a different TipoEventoPer here never
	 * changes the stored column; only idTipoEvento is written.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "oid_tipo_evento", insertable = false, updatable = false)
	private TipoEventoPer tipoEvento;
	
	/**
	 * Not persisted; it is null on every entity loaded from the database until a caller sets it.
	 */
	@Transient
	private Integer anoContrato;

	public Integer getId() {
		return this.id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public Integer getIdEmpresa() {
		return this.idEmpresa;
	}

	public void setIdEmpresa(Integer idEmpresa) {
		this.idEmpresa = idEmpresa;
	}

	public String getItemPer() {
		return this.itemPer;
	}

	public void setItemPer(String itemPer) {
		this.itemPer = itemPer;
	}

	public Integer getIdRevisao() {
		return this.idRevisao;
	}

	public void setIdRevisao(Integer idRevisao) {
		this.idRevisao = idRevisao;
	}

	public Integer getIdTipoEvento() {
		return this.idTipoEvento;
	}

	public void setIdTipoEvento(Integer idTipoEvento) {
		this.idTipoEvento = idTipoEvento;
	}

	public Integer getIdTipoFluxoCaixa() {
		return this.idTipoFluxoCaixa;
	}

	public void setIdTipoFluxoCaixa(Integer idTipoFluxoCaixa) {
		this.idTipoFluxoCaixa = idTipoFluxoCaixa;
	}

	public Integer getAnoEvento() {
		return this.anoEvento;
	}

	public void setAnoEvento(Integer anoEvento) {
		this.anoEvento = anoEvento;
	}

	public BigDecimal getValor() {
		return this.valor;
	}

	public void setValor(BigDecimal valor) {
		this.valor = valor;
	}

	public LocalDateTime getDatHorCadastro() {
		return this.datHorCadastro;
	}

	public void setDatHorCadastro(LocalDateTime datHorCadastro) {
		this.datHorCadastro = datHorCadastro;
	}

	public Integer getIdUsuarioIns() {
		return this.idUsuarioIns;
	}

	public void setIdUsuarioIns(Integer idUsuarioIns) {
		this.idUsuarioIns = idUsuarioIns;
	}

	public LocalDateTime getDatHorAlteracao() {
		return this.datHorAlteracao;
	}

	public void setDatHorAlteracao(LocalDateTime datHorAlteracao) {
		this.datHorAlteracao = datHorAlteracao;
	}

	public Integer getIdUsuarioUpd() {
		return this.idUsuarioUpd;
	}

	public void setIdUsuarioUpd(Integer idUsuarioUpd) {
		this.idUsuarioUpd = idUsuarioUpd;
	}

	public TipoEventoPer getTipoEvento() {
		return this.tipoEvento;
	}

	public void setTipoEvento(TipoEventoPer tipoEvento) {
		this.tipoEvento = tipoEvento;
	}

	public Integer getAnoContrato() {
		return this.anoContrato;
	}
	
	public void setAnoContrato(Integer anoContrato) {
		this.anoContrato = anoContrato;
	}

	/**
	 * Asks PersistenceUtil whether tipoEvento is loaded and prints a placeholder if not, so
	 * logging the entity does not trigger a lazy fetch of the association.
	 */
	@Override
	public String toString() {
		return "EventoCronogramaPer [id=" + id + ", idEmpresa=" + idEmpresa + ", itemPer=" + itemPer + ", idRevisao="
				+ idRevisao + ", idTipoEvento=" + idTipoEvento + ", idTipoFluxoCaixa=" + idTipoFluxoCaixa
				+ ", anoEvento=" + anoEvento + ", valor=" + valor + ", datHorCadastro=" + datHorCadastro
				+ ", idUsuarioIns=" + idUsuarioIns + ", datHorAlteracao=" + datHorAlteracao + ", idUsuarioUpd="
				+ idUsuarioUpd + ", tipoEvento="
				+ (Persistence.getPersistenceUtil().isLoaded(tipoEvento) ? tipoEvento : "<not loaded>")
				+ ", anoContrato=" + anoContrato + "]";
	}
	
}
