/*
 * JPA entity for one row of demanda_historico, keyed by an embedded composite key that is created
 * along with the object. Plain columns hold the foreign key ids and the audit data. Two lazy
 * many-to-one associations reuse some of those columns as read-only joins, so writes go through
 * the id fields. Lombok generates accessors, equals, hashCode and toString, and leaves the two
 * associations out of the last three.
 */
package br.com.galmetec.gesconsys.beans.demanda;

import br.com.galmetec.gesconsys.beans.ged.Anexo;
import br.com.galmetec.gesconsys.beans.seguranca.Usuario;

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

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * The persistent class for the demanda_historico database table.
 */
@Entity
@Table(name = "demanda_historico")
@Data
@ToString(exclude = { "usuario", "anexo" })
@EqualsAndHashCode(exclude = { "usuario", "anexo" })
public class DemandaHistorico implements Serializable {

	private static final long serialVersionUID = 3396296744880512595L;

	// Created eagerly so callers can set the key parts without first checking for null.
	@EmbeddedId
	private DemandaHistoricoPK id = new DemandaHistoricoPK();

	@Column(name = "des_historico")
	private String descricao;

	@Column(name = "des_historico_html")
	private String descricaoHtml;

	// Not updatable, so the ORM leaves this column out of UPDATE statements and the value stays as
	// first inserted.
	@Column(name = "dat_hor_historico", nullable = false, updatable = false)
	private LocalDateTime datHorHistorico;

	@Column(name = "oid_anexo")
	private Integer idAnexo;

	@Column(name = "ind_tipo_historico", nullable = false)
	private Integer origem;

	@Column(name = "oid_tipo_demanda")
	private Integer idTipoDemanda;

	@Column(name = "seq_tipo_arquivo")
	private Integer seqTipoArquivo;

	@Column(name = "oid_usuario_historico")
	private Integer idUsuarioHistorico;

	@Column(name = "seq_hist_origem")
	private Integer seqHistoricoOrigem;

	@Column(name = "ind_acesso", length = 1, nullable = false)
	private Character tipoAcesso;

	// New instances start as '0' unless the caller sets it.
	@Column(name = "ind_anonimo", length = 1)
	private Character indAnonimo = '0';

	@Column(name = "ind_tipo_anexo", length = 2)
	private String tipoAnexo;

	@Column(name = "dat_hor_cadastro", nullable = false, updatable = false)
	private LocalDateTime datHorCadastro;

	@Column(name = "oid_usuario", nullable = false, updatable = false)
	private Integer idUsuarioIns;

	@Column(name = "dat_hor_alteracao")
	private LocalDateTime datHorAlteracao;

	@Column(name = "oid_usuario_upd")
	private Integer idUsuarioUpd;

	// Shares oid_usuario_historico with idUsuarioHistorico; since the join is neither insertable
	// nor updatable, only that id field writes the column.
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "oid_usuario_historico", referencedColumnName = "oid_usuario", insertable = false, updatable = false)
	private Usuario usuario;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumns({
			// oid_anexo is written through idAnexo, so this two-column join only reads.
			@JoinColumn(name = "oid_empresa", referencedColumnName = "oid_empresa", insertable = false, updatable = false),
			@JoinColumn(name = "oid_anexo", referencedColumnName = "oid_anexo", insertable = false, updatable = false),
	})
	private Anexo anexo;

	// Not mapped to any column, but it is still included in Java serialization because it is not a
	// transient field.
	@Transient
	private Integer seqHistoricoResposta;

	@Transient
	private DemandaHistorico historicoResposta;

}
