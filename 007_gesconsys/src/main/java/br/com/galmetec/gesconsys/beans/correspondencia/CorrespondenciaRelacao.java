/*
 * JPA entity for one row that links a correspondence to another record, with `tipo` holding the
 * code of the linked record's kind. Each link's target is stored twice: a plain Integer id field
 * that is the only writable mapping of its column, and a lazy read-only `@ManyToOne` over the same
 * columns. The text getters branch on `tipo` and read the matching association, giving an empty
 * string when it is absent. `getHRefLink` builds the target's edit-page URL from the Integer ids
 * alone, except for condicionantes.
 */
package br.com.galmetec.gesconsys.beans.correspondencia;

import br.com.galmetec.gesconsys.beans.geral.EstruturaPer;
import br.com.galmetec.gesconsys.beans.notificacoes.Notificacao;
import br.com.galmetec.gesconsys.beans.obrigacao.ObrigacaoLancamento;
import br.com.galmetec.gesconsys.beans.pleito.Pleito;
import br.com.galmetec.gesconsys.beans.shared.Condicionante;
import br.com.galmetec.gesconsys.beans.shared.Demanda;
import br.com.galmetec.gesconsys.beans.shared.Licenca;
import br.com.galmetec.gesconsys.beans.shared.Obra;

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

/**
 * Lombok equality and `toString` use the key and the scalar columns only, because every
 * association is excluded; so comparing or printing a row never loads a lazy association.
 */
@Entity
@Table(name = "correspondencia_relacao")
@Getter
@Setter
@EqualsAndHashCode
@ToString
public class CorrespondenciaRelacao implements Serializable {

	private static final long serialVersionUID = -8304829987111377535L;
	
	/**
	 * The key is created here so the constructors can call `id.setIdEmpresa` without a null check,
	 * and `getHRefLink` reads `id.getIdEmpresa()` with none.
	 */
	@EmbeddedId
	private CorrespondenciaRelacaoPK id = new CorrespondenciaRelacaoPK();

	/**
	 * `tipo` holds one of the `TipoRelacaoCorrespondencia` codes, at most three characters.
	 * `getNroDocumento`, `getDescricao`, `getNroProcesso` and `getObservacao` call `tipo.equals`,
	 * so `tipo` must be set before any of them is used.
	 */
	@Column(name = "ind_tipo_relacao", length = 3, nullable = false)
	private String tipo;

	/**
	 * Used when `tipo` is the correspondence code. This column is joined by
	 * `correspondenciaRelacao` onto the target's `oid_correspondencia`, and it feeds the
	 * correspondence URL.
	 */
	@Column(name = "oid_correspondencia_relacao")
	private Integer idCorrespondenciaRelacao;

	/**
	 * These id fields are the only writable mappings of their columns. Assigning an association
	 * object alone persists nothing, so the matching id must be set as well.
	 */
	@Column(name = "oid_notificacao")
	private Integer idNotificacao;

	@Column(name = "oid_licenca")
	private Integer idLicenca;
	
	@Column(name = "oid_condicionante")
	private Integer idCondicionante;
	
	@Column(name = "oid_demanda")
	private Integer idDemanda;
	
	@Column(name = "oid_item_contrato")
	private Integer idItemContrato;
	
	@Column(name = "oid_obrigacao")
	private Integer idObrigacao;
	
	/**
	 * Paired with `idObrigacao`, and joined onto the target's `seq_lancamento`, to pick one
	 * `ObrigacaoLancamento`. The obrigação URL is built only when both values are non-null.
	 */
	@Column(name = "seq_obrigacao")
	private Integer seqObrigacao;
	
	@Column(name = "oid_obra")
	private Integer idObra;
	
	@Column(name = "oid_pleito")
	private Integer idPleito;
	
	/**
	 * Third part of the `Demanda` join. A link with null `versao` does not resolve `demanda`, even
	 * when `idDemanda` is set.
	 */
	@Column(name = "nro_versao")
	private Integer versao;

	/**
	 * Audit column that must be filled before the first insert; because it is not updatable, later
	 * changes to it are not written. It is also left out of JSON.
	 */
	@JsonIgnore
	@Column(name = "dat_hor_cadastro", nullable = false, updatable = false)
	private LocalDateTime datHorCadastro;

	@JsonIgnore
	@Column(name = "oid_usuario_ins", nullable = false, updatable = false)
	private Integer idUsuarioIns;

	/*
	 * Pai
	 */
	@EqualsAndHashCode.Exclude
	@ToString.Exclude
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumns({
		// Every join in this class is read-only, so none of them writes `oid_empresa` or the other
		// join columns.
		@JoinColumn(name = "oid_empresa", referencedColumnName = "oid_empresa", insertable = false, updatable = false),
		@JoinColumn(name = "oid_notificacao", referencedColumnName = "oid_notificacao", insertable = false, updatable = false)
	})
	private Notificacao notificacao;
	
	/*
	 * Pai
	 */
	@EqualsAndHashCode.Exclude
	@ToString.Exclude
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "oid_licenca", referencedColumnName = "oid_licenca", insertable = false, updatable = false)
	private Licenca licenca;

	/**
	 * Joined on the condicionante id alone. `getHRefLink` reads this association to get the
	 * licence id for the condicionante URL.
	 */
	@EqualsAndHashCode.Exclude
	@ToString.Exclude
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "oid_condicionante", referencedColumnName = "oid_condicionante", insertable = false, updatable = false)
	private Condicionante condicionante;

	@EqualsAndHashCode.Exclude
	@ToString.Exclude
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumns({
		// Joined on `oid_correspondencia` and `oid_empresa`; it is the correspondence that owns
		// this link row.
		@JoinColumn(name = "oid_correspondencia", referencedColumnName = "oid_correspondencia", insertable = false, updatable = false),
		@JoinColumn(name = "oid_empresa", referencedColumnName = "oid_empresa", insertable = false, updatable = false)
	})
	private Correspondencia correspondencia;

	@EqualsAndHashCode.Exclude
	@ToString.Exclude
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumns({
		// The correspondence being linked to, as opposed to the owning one above. It maps
		// `oid_correspondencia_relacao` onto the target's `oid_correspondencia` within the same
		// company.
		@JoinColumn(name = "oid_empresa", referencedColumnName = "oid_empresa", insertable = false, updatable = false),
		@JoinColumn(name = "oid_correspondencia_relacao", referencedColumnName = "oid_correspondencia", insertable = false, updatable = false)
	})
	private Correspondencia correspondenciaRelacao;

	@EqualsAndHashCode.Exclude
	@ToString.Exclude
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumns({
		// Pleito in the same company; read by the description, process-number and observation
		// getters.
		@JoinColumn(name = "oid_empresa", referencedColumnName = "oid_empresa", insertable = false, updatable = false),
		@JoinColumn(name = "oid_pleito", referencedColumnName = "oid_pleito", insertable = false, updatable = false)
	})
	private Pleito pleito;
	
	@EqualsAndHashCode.Exclude
	@ToString.Exclude
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumns({
		// Three-column join: a demand resolves only for the exact version stored in `nro_versao`.
		@JoinColumn(name = "oid_demanda", referencedColumnName = "oid_demanda", insertable = false, updatable = false),
		@JoinColumn(name = "oid_empresa", referencedColumnName = "oid_empresa", insertable = false, updatable = false),
		@JoinColumn(name = "nro_versao", referencedColumnName = "nro_versao", insertable = false, updatable = false)
	})
	private Demanda demanda;
	
	@EqualsAndHashCode.Exclude
	@ToString.Exclude
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumns({
		// The item id is matched against `oid_estrutura_per` of `EstruturaPer`, within the same
		// company.
		@JoinColumn(name = "oid_empresa", referencedColumnName = "oid_empresa", insertable = false, updatable = false),
		@JoinColumn(name = "oid_item_contrato", referencedColumnName = "oid_estrutura_per", insertable = false, updatable = false)
	})
	private EstruturaPer itemContrato;
	
	@EqualsAndHashCode.Exclude
	@ToString.Exclude
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumns({
		// Resolves a single `ObrigacaoLancamento`; the obrigação text getters read
		// `getObrigacao()` from it.
		@JoinColumn(name = "oid_empresa", referencedColumnName = "oid_empresa", insertable = false, updatable = false),
		@JoinColumn(name = "oid_obrigacao", referencedColumnName = "oid_obrigacao", insertable = false, updatable = false),
		@JoinColumn(name = "seq_obrigacao", referencedColumnName = "seq_lancamento", insertable = false, updatable = false)
	})
	private ObrigacaoLancamento obrigacao;
	
	/**
	 * Joined on the obra id alone.
	 */
	@EqualsAndHashCode.Exclude
	@ToString.Exclude
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "oid_obra", referencedColumnName = "oid_obra", insertable = false, updatable = false)
	private Obra obra;

	/**
	 * No-arg constructor for JPA; `tipo` and every link stay null until set.
	 */
	public CorrespondenciaRelacao() {
	}

	/**
	 * `tipo` is set to the licence code even when `lic` is null; in that case the company id,
	 * `idLicenca` and `licenca` stay null.
	 */
	public CorrespondenciaRelacao(Licenca lic) {
		this();
		this.tipo = TipoRelacaoCorrespondencia.LICENCAS.getSigla();
		if (lic != null) {
			this.id.setIdEmpresa(lic.getIdEmpresa());
			this.idLicenca = lic.getId();
			this.licenca = lic;
		}
	}
	
	/**
	 * Fills the company, demand id and version from `dem.getId()`, which must be non-null. Those
	 * three values match the three-column `demanda` join.
	 */
	public CorrespondenciaRelacao(Demanda dem) {
		this();
		this.tipo = TipoRelacaoCorrespondencia.DEMANDAS.getSigla();
		if (dem != null) {
			this.id.setIdEmpresa(dem.getId().getIdEmpresa());
			this.idDemanda = dem.getId().getIdDemanda();
			this.versao = dem.getId().getVersao();
			this.demanda = dem;
		}
	}

	/**
	 * Gives text only for the correspondence, licence, condicionante, demand and notification
	 * codes; any other code returns "". Only the correspondence branch checks for a null number.
	 * In the other branches a null value is appended as the text "null".
	 */
	public String getNroDocumento() {
		StringBuilder doctoTxt = new StringBuilder();
		if (tipo.equals(TipoRelacaoCorrespondencia.CORRESPONDENCIAS.getSigla())) {
			if (correspondenciaRelacao != null) {
				if (correspondenciaRelacao.getNroDocumento() != null) {
					doctoTxt.append(correspondenciaRelacao.getNroDocumento());
				}
			}
		} else if (tipo.equals(TipoRelacaoCorrespondencia.LICENCAS.getSigla())) {
			if (licenca != null) {
				doctoTxt.append(licenca.getNroLicenca());
			}
		} else if (tipo.equals(TipoRelacaoCorrespondencia.CONDICIONANTES.getSigla())) {
			if (condicionante != null) {
				doctoTxt.append(condicionante.getNumero());
			}
		} else if (tipo.equals(TipoRelacaoCorrespondencia.DEMANDAS.getSigla())) {
			if (demanda != null) {
				doctoTxt.append(demanda.getNroProtocolo());
			}
		} else if (tipo.equals(TipoRelacaoCorrespondencia.NOTIFICACOES.getSigla())) {
			if (notificacao != null) {
				doctoTxt.append(notificacao.getNroDocumento());
			}
		}
		return doctoTxt.toString();
	}

	/**
	 * A correspondence link yields its id and subject, e.g. id 12 with subject "Ofício" gives "12
	 * - Ofício". An obrigação link yields its date, with " - " and the description added only when
	 * the parent obrigação is loaded.
	 */
	public String getDescricao() {
		StringBuilder descTxt = new StringBuilder();
		if (tipo.equals(TipoRelacaoCorrespondencia.CORRESPONDENCIAS.getSigla())) {
			if (correspondenciaRelacao != null) {
				descTxt.append(correspondenciaRelacao.getId().getIdCorrespondencia()).append(" - ");
				descTxt.append(correspondenciaRelacao.getAssunto());
			}
		} else if (tipo.equals(TipoRelacaoCorrespondencia.OBRIGACOES.getSigla())) {
			if (obrigacao != null) {
				descTxt.append(obrigacao.getDatObrigacao());
				if (obrigacao.getObrigacao() != null) {
					descTxt.append(" - ");
					descTxt.append(obrigacao.getObrigacao().getDescricao());
				}
			}
		} else if (tipo.equals(TipoRelacaoCorrespondencia.LICENCAS.getSigla())) {
			if (licenca != null) {
				descTxt.append(licenca.getDescricao());
			}
		} else if (tipo.equals(TipoRelacaoCorrespondencia.CONDICIONANTES.getSigla())) {
			if (condicionante != null) {
				descTxt.append(condicionante.getDescricao());
			}
		} else if (tipo.equals(TipoRelacaoCorrespondencia.DEMANDAS.getSigla())) {
			if (demanda != null) {
				descTxt.append(demanda.getTitulo());
			}
		} else if (tipo.equals(TipoRelacaoCorrespondencia.NOTIFICACOES.getSigla())) {
			if (notificacao != null) {
				descTxt.append(notificacao.getDescricao());
			}
		} else if (tipo.equals(TipoRelacaoCorrespondencia.PLEITOS.getSigla())) {
			if (pleito != null) {
				descTxt.append(pleito.getDescricao());
			}
		}
		return descTxt.toString();
	}

	/**
	 * Only the correspondence, licence, notification and pleito codes give a process number; the
	 * other codes return "".
	 */
	public String getNroProcesso() {
		StringBuilder doctoTxt = new StringBuilder();
		if (tipo.equals(TipoRelacaoCorrespondencia.CORRESPONDENCIAS.getSigla())) {
			if (correspondenciaRelacao != null) {
				if (correspondenciaRelacao.getNroProcesso() != null) {
					doctoTxt.append(correspondenciaRelacao.getNroProcesso());
				}
			}
		} else if (tipo.equals(TipoRelacaoCorrespondencia.LICENCAS.getSigla())) {
			if (licenca != null) {
				doctoTxt.append(licenca.getNroProcesso());
			}
		} else if (tipo.equals(TipoRelacaoCorrespondencia.NOTIFICACOES.getSigla())) {
			if (notificacao != null) {
				doctoTxt.append(notificacao.getNroProcesso());
			}
		} else if (tipo.equals(TipoRelacaoCorrespondencia.PLEITOS.getSigla())) {
			if (pleito != null) {
				doctoTxt.append(pleito.getNroProcesso());
			}
		}
		return doctoTxt.toString();
	}

	/**
	 * Covers all seven codes. No branch checks the observation itself, so a null observation on
	 * the loaded record is appended as "null".
	 */
	public String getObservacao() {
		StringBuilder doctoTxt = new StringBuilder();
		if (tipo.equals(TipoRelacaoCorrespondencia.CORRESPONDENCIAS.getSigla())) {
			if (correspondenciaRelacao != null) {
				doctoTxt.append(correspondenciaRelacao.getObservacao());
			}
		} else if (tipo.equals(TipoRelacaoCorrespondencia.OBRIGACOES.getSigla())) {
			if (obrigacao != null) {
				doctoTxt.append(obrigacao.getObservacaoEncerramento());
			}
		} else if (tipo.equals(TipoRelacaoCorrespondencia.LICENCAS.getSigla())) {
			if (licenca != null) {
				doctoTxt.append(licenca.getObservacao());
			}
		} else if (tipo.equals(TipoRelacaoCorrespondencia.CONDICIONANTES.getSigla())) {
			if (condicionante != null) {
				doctoTxt.append(condicionante.getObservacao());
			}
		} else if (tipo.equals(TipoRelacaoCorrespondencia.DEMANDAS.getSigla())) {
			if (demanda != null) {
				doctoTxt.append(demanda.getObservacoes());
			}
		} else if (tipo.equals(TipoRelacaoCorrespondencia.NOTIFICACOES.getSigla())) {
			if (notificacao != null) {
				doctoTxt.append(notificacao.getObservacao());
			}
		} else if (tipo.equals(TipoRelacaoCorrespondencia.PLEITOS.getSigla())) {
			if (pleito != null) {
				doctoTxt.append(pleito.getObservacao());
			}
		}
		return doctoTxt.toString();
	}

	/**
	 * Label of the link type, such as "Licença" for "LIC". An unknown type gives the code itself.
	 */
	public String getTipoDesc() {
		// `fromString` can return null, and an unrecognised code is then shown as is, e.g. "XYZ"
		// gives "XYZ".
		TipoRelacaoCorrespondencia tipoRel = TipoRelacaoCorrespondencia.fromString(tipo);
		if (tipoRel == null) {
			return tipo;
		}
		switch (tipoRel) {
		case CORRESPONDENCIAS:
			return "Correspondência";
		case OBRIGACOES:
			return "Obrigação";
		case LICENCAS:
			return "Licença";
		case CONDICIONANTES:
			return "Condicionante";
		case NOTIFICACOES:
			return "Notificação";
		case DEMANDAS:
			return "Demanda";
		// The default branch covers `PLEITOS` and any constant not listed above.
		default:
			return "Pleito";
		}
	}

	/**
	 * Link to the edit page of the linked record, or an empty string when the type has no page or
	 * its id is missing.
	 */
	public String getHRefLink() {
		// A null company id is formatted by `%d` as "null" in the URL rather than raising an
		// error. For example, company 3 with notification 15 gives
		// "...idEmpresa=3&idNotificacao=15".
		Integer idEmpresa = id.getIdEmpresa();
		if (tipo == null) {
			return "";
		}
		if (tipo.equals(TipoRelacaoCorrespondencia.CORRESPONDENCIAS.getSigla()) && idCorrespondenciaRelacao != null) {
			return "/pages/correspondencias/correspondenciaEdit.faces?faces-redirect=true&idEmpresa=%d&idCorrespondencia=%d"
					.formatted(idEmpresa, idCorrespondenciaRelacao);
		} else if (tipo.equals(TipoRelacaoCorrespondencia.OBRIGACOES.getSigla()) && idObrigacao != null && seqObrigacao != null) {
			return "/pages/obrigacao/obrigacaoLancamentoEdit.faces?faces-redirect=true&idEmpresa=%d&idObrigacao=%d&seqLancamento=%d"
					.formatted(idEmpresa, idObrigacao, seqObrigacao);
		} else if (tipo.equals(TipoRelacaoCorrespondencia.LICENCAS.getSigla()) && idLicenca != null) {
			return "/pages/meioAmbiente/licencaEdit.faces?faces-redirect=true&idLicenca=%d".formatted(idLicenca);
		} else if (tipo.equals(TipoRelacaoCorrespondencia.CONDICIONANTES.getSigla()) && condicionante != null) {
			return "/pages/meioAmbiente/condicionanteEdit.faces?faces-redirect=true&idLicenca=%d&idCondicionante=%d"
					.formatted(condicionante.getIdLicenca(), idCondicionante);
		} else if (tipo.equals(TipoRelacaoCorrespondencia.NOTIFICACOES.getSigla()) && idNotificacao != null) {
			return "/pages/notificacoes/notificacaoEdit.faces?faces-redirect=true&idEmpresa=%d&idNotificacao=%d"
					.formatted(idEmpresa, idNotificacao);
		} else if (tipo.equals(TipoRelacaoCorrespondencia.DEMANDAS.getSigla()) && idDemanda != null) {
			return "/pages/demandas/demanda/demandaEdit.faces?faces-redirect=true&idEmpresa=%d&idDemanda=%d"
					.formatted(idEmpresa, idDemanda);
		} else if (tipo.equals(TipoRelacaoCorrespondencia.PLEITOS.getSigla()) && idPleito != null) {
			return "/pages/pleitos/fichaPleitoEdit.faces?faces-redirect=true&idEmpresa=%d&idPleito=%d"
					.formatted(idEmpresa, idPleito);
		}
		// Reached when the code is not one of the seven types or the id its branch needs is null.
		return "";
	}

}
