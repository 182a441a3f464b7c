/*
 * Maps one row of the servico table as a JPA entity, with a composite embedded key, descriptive
 * columns, audit columns and lazily loaded links to unit, group and parameter rows. Each link is
 * written through its plain Integer column (idUnidade, idGrupoServico, idUnidadeProducao), while
 * the matching association field is read-only and only loads the referenced row. Lombok builds
 * accessors, and equals, hashCode and toString skip every lazy association.
 */
package br.com.galmetec.gesconsys.beans.shared;

import br.com.galmetec.gesconsys.beans.geral.UnidadeMedida;

import jakarta.persistence.Column;
import jakarta.persistence.EmbeddedId;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinColumns;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;

import java.io.Serial;
import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Entity
@Table(name = "servico")
@Getter
@Setter
@EqualsAndHashCode(exclude = { "unidade", "grupoServico", "unidadeProducao", "parametros" })
@ToString(exclude = { "unidade", "grupoServico", "unidadeProducao", "parametros" })
public class Servico implements Serializable {
	@Serial
	private static final long serialVersionUID = 2824853778759648423L;

	// Created eagerly, so a new instance never has a null key, but its parts must still be filled
	// before persisting.
	@EmbeddedId
	private ServicoPK id = new ServicoPK();

	@Column(name = "des_servico", nullable = false, length = 120)
	private String descricao;

	@Column(name = "oid_servico_pai")
	private Integer idServicoPai;

	@Column(name = "oid_unidade")
	private Integer idUnidade;

	@Column(name = "des_chave_externa", nullable = false, length = 120)
	private String nomeExterno;

	@Column(name = "des_nome_imagem", length = 80)
	private String nomeImagem;

	@Column(name = "oid_grupo_servico", nullable = false)
	private Integer idGrupoServico;

	// Precision 10 with scale 2 allows up to eight integer digits and two decimals, so 12345678.99
	// is the largest positive value.
	@Column(name = "val_produtividade", precision = 10, scale = 2)
	private BigDecimal produtividade;

	@Column(name = "oid_unidade_producao")
	private Integer idUnidadeProducao;

	@Column(name = "des_documento_externo", length = 255)
	private String documentoExterno;

	// Both creation audit columns are written only on INSERT, and later changes to them are left
	// out of UPDATE statements.
	@Column(name = "dat_hor_cadastro", nullable = false, updatable = false)
	private LocalDateTime datHorCadastro;

	@Column(name = "oid_usuario_ins", nullable = false, updatable = false)
	private Integer idUsuarioIns;

	@Column(name = "dat_hor_alteracao")
	private LocalDateTime datHorAlteracao;

	@Column(name = "oid_usuario_upd")
	private Integer idUsuarioUpd;

	// Read-only mirror of oid_unidade: to change the unit, set idUnidade, because assigning this
	// field alone is never written.
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "oid_unidade", updatable = false, insertable = false, referencedColumnName = "oid_unidade")
	private UnidadeMedida unidade;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "oid_grupo_servico", updatable = false, insertable = false, referencedColumnName = "oid_grupo_servico")
	private GrupoServico grupoServico;

	// Points at UnidadeMedida through oid_unidade_producao, so one service can reference two
	// different units.
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "oid_unidade_producao", updatable = false, insertable = false, referencedColumnName = "oid_unidade")
	private UnidadeMedida unidadeProducao;

	// Loaded through the oid_servico and oid_empresa columns and never written from this side, so
	// parameters are added by persisting ServicoParametro rows. It is excluded from equals and
	// toString, so comparing or printing never triggers the lazy load.
	@OneToMany(fetch = FetchType.LAZY)
	@JoinColumns(value = { @JoinColumn(name = "oid_servico", updatable = false, insertable = false, referencedColumnName = "oid_servico"),
			@JoinColumn(name = "oid_empresa", updatable = false, insertable = false, referencedColumnName = "oid_empresa") })
	private Set<ServicoParametro> parametros;
}
