package br.com.galmetec.gesconsys.actions.correspondencia;

import br.com.galmetec.gesconsys.actions.core.BaseMBean;
import br.com.galmetec.gesconsys.actions.core.CoreMBean;
import br.com.galmetec.gesconsys.actions.kartado.KartadoIntegravel;
import br.com.galmetec.gesconsys.beans.core.KeyValue;
import br.com.galmetec.gesconsys.beans.core.TipoRefCode;
import br.com.galmetec.gesconsys.beans.correspondencia.Correspondencia;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaAnexo;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaAprovacaoTema;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaAssinador;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaDestinatario;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaProrrogacao;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaResponsavel;
import br.com.galmetec.gesconsys.beans.correspondencia.ProcessoInterno;
import br.com.galmetec.gesconsys.beans.correspondencia.TipoAprovacaoCorrespondencia;
import br.com.galmetec.gesconsys.beans.correspondencia.TipoStatusCorrespondencia;
import br.com.galmetec.gesconsys.beans.correspondencia.TipoStatusResponsavel;
import br.com.galmetec.gesconsys.beans.geral.EmpresaArea;
import br.com.galmetec.gesconsys.beans.geral.Entidade;
import br.com.galmetec.gesconsys.beans.geral.SetorEntidade;
import br.com.galmetec.gesconsys.beans.seguranca.Usuario;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioArea;
import br.com.galmetec.gesconsys.beans.shared.Tema;
import br.com.galmetec.gesconsys.beans.shared.TipoAprovacao;
import br.com.galmetec.gesconsys.business.CoreService;
import br.com.galmetec.gesconsys.business.services.CadastroService;
import br.com.galmetec.gesconsys.business.services.CorrespondenciaService;
import br.com.galmetec.gesconsys.business.services.SegurancaService;
import br.com.galmetec.gesconsys.dto.geral.EntidadeDto;
import br.com.galmetec.gesconsys.exceptions.BusinessException;
import jakarta.faces.view.ViewScoped;
import java.io.IOException;
import java.io.Serializable;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Backing bean for the correspondence screen, registered as a Spring component and kept for the
 * life of the view, so its fields carry one correspondence's state between requests.
 */
@Component("correspondenciaMBean")
@ViewScoped
public class CorrespondenciaMBean extends BaseMBean implements Serializable, KartadoIntegravel {

	private Logger logger = LoggerFactory.getLogger(CorrespondenciaMBean.class);

	@Autowired
	private CoreService coreService;

	@Autowired
	private CadastroService cadastroService;

	@Autowired
	private CorrespondenciaService correspondenciaService;

	@Autowired
	private SegurancaService segurancaService;

	@Autowired
	private CoreMBean coreMBean;

	@Autowired
	private AssociaCorrespondenciaMBean associaCorrespMB;

	private Correspondencia correspondencia;

	private CorrespondenciaProrrogacao prorrogacao;

	private List<CorrespondenciaAnexo> anexos;

	private List<CorrespondenciaAnexo> anexosResposta;

	private CorrespondenciaAnexo anexoResposta;

	private List<CorrespondenciaResponsavel> responsaveis;

	private Integer idCorrespondencia;

	private Integer idEmpresa;

	private List<EntidadeDto> entidades;

	private List<Usuario> usuarios;

	private List<Usuario> usuariosCache;

	private Map<Integer, List<Usuario>> responsaveisAreaCache;

	private CorrespondenciaDestinatario destinatario;

	private EntidadeDto entidade;

	private KeyValue lovPleito;

	private List<CorrespondenciaAssinador> assinadores;

	private List<Usuario> responsaveisSelecionados;

	private List<Integer> areasSelecionadas;

	private List<EmpresaArea> areasResponsaveis;

	private Boolean locked;

	private Integer modelo;

	private List<CorrespondenciaDestinatario> destinatariosNew;

	private List<Usuario> usuariosNew;

	private String filtroDestinatarios;

	private Boolean permiteAprovarParalelo;

	private Boolean prorrogacaoSemMinuta;

	private Boolean permiteGerarNroMinuta;

	private Boolean permiteGerarNroMinutaPoderConcedente;

	private List<UsuarioArea> usuariosAreaResposta;

	private ProcessoInterno processoInterno;

	private KeyValue lovTemaAprovacao;

	/**
	 * Generates the reply draft from the selected model, reopens the approval flow for it, records
	 * history and reloads the attachments so the new file shows.
	 */
	public void gerarMinuta() {
		// A model is required; without it nothing is generated or recorded.
		if (this.modelo == null) {
			this.addErrorMessage(null, "Minuta", "Não há modelo de minuta selecionado.");
			return;
		}
		this.logger.debug("Gerando minuta...");
		try {
			this.anexoResposta = this.correspondenciaService
					.executeGerarMinuta(this.correspondencia.getId().getIdEmpresa(),
							this.correspondencia.getId().getIdCorrespondencia(), this.modelo,
							this.coreMBean.getUsuario().getId());
			// Reevaluation runs before the history entry and the attachment reload, so approval
			// status is already reset when the page is refreshed.
			this.reavaliaMinuta(this.anexoResposta);

			String descricaoHistorico = "Anexo da minuta incluído";
			this.correspondenciaService.criarHistorico(this.correspondencia.getId().getIdEmpresa(),
					this.correspondencia.getId().getIdCorrespondencia(), descricaoHistorico, null,
					this.coreMBean.getUsuario().getId());

			// Reloaded from the service so the generated draft appears among the attachments.
			this.anexos = this.correspondenciaService.findAnexos(this.correspondencia.getId().getIdCorrespondencia(),
					this.correspondencia.getId().getIdEmpresa());
			this.initAnexos();
			this.addInfoMessage(null, "Minuta", "Carta resposta gerada com sucesso.");
		} catch (BusinessException bizExc) {
			this.logger.error("bizExc", bizExc);
			this.addFlashErrorMessage(null, "Minuta", bizExc.getMessage());
		} catch (IOException ioExc) {
			this.logger.error("IOExc", ioExc);
			this.addFlashErrorMessage(null, "Minuta", ioExc.getMessage());
		}
	}

	/**
	 * A new draft invalidates earlier decisions: approvals already decided are reopened, the
	 * approver list is reloaded, and the correspondence's approval status is recalculated.
	 */
	private void reavaliaMinuta(CorrespondenciaAnexo anexo) {
		for (CorrespondenciaResponsavel rsp : this.responsaveis) {
			// Only approved or rejected entries are reopened; pending ones are left as they are.
			if (rsp.getStatus().equals(TipoStatusResponsavel.APROVADO.getCode())
					|| rsp.getStatus().equals(TipoStatusResponsavel.REPROVADO.getCode())) {
				this.correspondenciaService.reabrirAprovacao(rsp, TipoStatusResponsavel.APROVADO.getCode(),
						this.getIPExterno());
			}
		}

		try {
			// Reloaded after reopening so statuses reflect the reopened entries; on failure the
			// previous list is kept.
			this.responsaveis = this.correspondenciaService.findResponsaveis(
					this.correspondencia.getId().getIdCorrespondencia(), this.correspondencia.getId().getIdEmpresa());
		} catch (BusinessException bizExc) {
			this.logger.error("bizExc", bizExc);
			this.addErrorMessage(null, "Responsáveis", bizExc);
		}

		// Approvers are seeded from the internal process theme only when the correspondence has
		// none yet.
		if (this.responsaveis.isEmpty() && this.processoInterno != null && this.processoInterno.getIdTema() != null) {
			Integer idTema = this.processoInterno.getIdTema();
			List<CorrespondenciaAprovacaoTema> aprovadoresTema = this.correspondenciaService
					.findAprovacoesByTema(this.idEmpresa, idTema);
			if (!aprovadoresTema.isEmpty()) {
				this.responsaveisSelecionados = new ArrayList<>();
				this.areasSelecionadas = new ArrayList<>();
				this.responsaveisAreaCache = new HashMap<>();
				for (CorrespondenciaAprovacaoTema aprovTema : aprovadoresTema) {
					Integer idArea = aprovTema.getIdArea();
					// Only the id is filled, so the contains check below drops duplicates only if
					// Usuario equality compares ids.
					Usuario apr = new Usuario();
					apr.setId(aprovTema.getIdAprovador());

					// The list is put back every time, so an area seen for the first time gets its
					// new list stored.
					List<Usuario> usersArea = this.responsaveisAreaCache.getOrDefault(idArea, new ArrayList<>());
					usersArea.add(apr);
					this.responsaveisAreaCache.put(idArea, usersArea);

					if (!this.responsaveisSelecionados.contains(apr)) {
						this.responsaveisSelecionados.add(apr);
					}

					if (!this.areasSelecionadas.contains(idArea)) {
						this.areasSelecionadas.add(idArea);
					}
				}

				this.internalAddResponsavel(LocalDate.now());
				this.correspondenciaService.updateTemaAprovacao(this.idEmpresa, this.idCorrespondencia, idTema);

				Tema temaObj = this.cadastroService.getTemaById(idTema);
				if (temaObj != null) {
					this.lovTemaAprovacao = new KeyValue(idTema, temaObj.getDescricao());
				}

			} else {
				// With no approvers for the theme, the user is only informed when the company
				// setting requires a theme; the flow continues either way.
				Boolean obrigaTema = (Boolean) this.coreService.getRefValueByName(this.idEmpresa,
						TipoRefCode.CORRESPONDENCIA_OBRIGAR_TEMA_APROVACAO);
				if (Boolean.TRUE.equals(obrigaTema)) {
					this.addInfoMessage(null, "Aprovação",
							"O processo interno possui tema sem aprovadores cadastrados em Temas/Contextos de Aprovação.");
				}
			}
		}

		Usuario aprovadorResposta = null;
		// Default when no approval is needed and the reply type requires no protocol.
		TipoAprovacaoCorrespondencia statusAprova = TipoAprovacaoCorrespondencia.MINUTA_INCLUIDA;

		// Validando a necessidade da aprovacaoCarta
		if (this.responsaveis != null && !this.responsaveis.isEmpty()) {
			// The first approver in the list becomes the one recorded as responsible for approving
			// the letter.
			statusAprova = TipoAprovacaoCorrespondencia.AGUARDANDO_APROVACAO;
			aprovadorResposta = this.responsaveis.get(0).getResponsavel();
		} else {
			Integer tipoResposta = this.correspondencia.getTipoCorrespondencia().getResposta();
			if (tipoResposta == null) {
				// A missing reply type is treated as 1, so only an explicit 0 leads to waiting for
				// protocol.
				tipoResposta = 1;
			}

			if (tipoResposta.equals(0)) {
				statusAprova = TipoAprovacaoCorrespondencia.AGUARDANDO_PROTOCOLO;
			}
		}

		this.correspondenciaService.updateStatusAprovacao(this.correspondencia.getId().getIdEmpresa(),
				this.correspondencia.getId().getIdCorrespondencia(), this.correspondencia.getStatus(), statusAprova,
				aprovadorResposta == null ? null : aprovadorResposta.getId());

		this.correspondencia.setStatusAprovacao(statusAprova.getCode());
		// Both approver fields are cleared first so a previous approver never remains when none is
		// set now.
		this.correspondencia.setIdRespAprovacaoCarta(null);
		this.correspondencia.setResponsavelAprovacaoCarta(null);
		if (aprovadorResposta != null) {
			this.correspondencia.setIdRespAprovacaoCarta(aprovadorResposta.getId());
			this.correspondencia.setResponsavelAprovacaoCarta(aprovadorResposta);
		}

		StringBuilder eventoTxt = new StringBuilder();
		eventoTxt.append(this.correspondencia.getId().getIdCorrespondencia());
		if (this.correspondencia.getIdEntidade() != null) {
			this.correspondencia
					.setEntidade(this.cadastroService.getEntidadeById(this.correspondencia.getIdEntidade()));
			eventoTxt.append(" - ").append(this.correspondencia.getEntidade().getNome());
		}
		eventoTxt.append(" - ").append("Minuta inserida");

		ArrayList<Integer> usuariosEnvio = new ArrayList<>();
		if (this.correspondencia.getIdUsuarioResposta() != null) {
			usuariosEnvio.add(this.correspondencia.getIdUsuarioResposta());
		} else if (this.correspondencia.getIdAreaResposta() != null) {
			for (UsuarioArea usrArea : this.usuariosAreaResposta) {
				usuariosEnvio.add(usrArea.getId().getIdUsuario());
			}
		}
		if (this.correspondencia.getIdResponsavelArea() != null) {
			usuariosEnvio.add(this.correspondencia.getIdResponsavelArea());
		}

		boolean useCacheMail = true;
	}

	public void revisarCorrespondencia() {
		this.logger.debug("Iniciando revisão de correspondência");
		try {
			// The local review time is set only when the service reports the review was made.
			if (this.correspondenciaService.revisarCorrespondencia(this.correspondencia.getId().getIdEmpresa(),
					this.correspondencia.getId().getIdCorrespondencia(), this.coreMBean.getUsuario().getId(),
					this.getIPExterno())) {
				this.correspondencia.setDatHorRevisaoGestor(LocalDateTime.now());
				this.addFlashMessage("growl", "Revisão", "Correspondência revisada com sucesso.");
			}
		} catch (BusinessException bizExc) {
			this.logger.error("bizExc", bizExc);
			this.addErrorMessage(null, "Revisão", bizExc);
		}
	}

	public Boolean hasProrrogacaoPrazo() {
		if (this.correspondencia == null) {
			return false;
		}

		Correspondencia corresp = this.correspondencia;
		// True only while in progress and with a pending extension that has a date.
		return corresp.getStatus().equals(TipoStatusCorrespondencia.ANDAMENTO.getCode()) && this.prorrogacao != null
				&& this.prorrogacao.getDatHorProrrogar() != null;
	}

	public Boolean isProrrogacaoSemMinuta() {
		// A null flag counts as false.
		return this.prorrogacaoSemMinuta == null ? false : this.prorrogacaoSemMinuta;
	}

	public Boolean isEmAndamento() {
		return this.correspondencia != null
				&& TipoStatusCorrespondencia.ANDAMENTO.getCode().equals(correspondencia.getStatus());
	}

	public Boolean hasFluxoAprovacaoParalela() {
		// A null flag counts as false.
		if (this.permiteAprovarParalelo == null) {
			return false;
		}

		return this.permiteAprovarParalelo;
	}

	public Boolean hasGerarNumeroMinuta() {
		// locked must be set before this is called; unboxing a null Boolean throws.
		if (this.locked) {
			return false;
		}
		
		// A draft number is generated only once, and never for a closed correspondence.
		if (this.correspondencia.getNroMinuta() != null) {
			return false;
		}
		
		if (this.isEncerrada()) {
			return false;
		}
		
		Entidade ent = this.cadastroService.getEntidadeById(this.correspondencia.getIdEntidade());
		String classificacao = ent.getClassificacao() == null ? null : ent.getClassificacao().toString();
		// Entities classified as PDC use their own permission flag; all others use the general
		// one. A null flag means not allowed.
		if (classificacao != null && classificacao.equals("PDC")) {
			if (this.permiteGerarNroMinutaPoderConcedente == null) {
				return false;
			}

			return this.permiteGerarNroMinutaPoderConcedente;
		}else {
			if (this.permiteGerarNroMinuta == null) {
				return false;
			}

			return this.permiteGerarNroMinuta;
		}
	}

	/**
	 * True only for the area manager of the correspondence, and only until the manager's review is
	 * recorded.
	 */
	public Boolean hasRevisao(Correspondencia corresp) {
		if (corresp != null && corresp.getIdResponsavelArea() != null) {
			Boolean flagRevisao = false;
			if (corresp.getDatHorRevisaoGestor() == null
					&& corresp.getIdResponsavelArea().equals(coreMBean.getUsuario().getId())) {
				flagRevisao = true;
			}

			return flagRevisao;
		}
		return false;
	}

	public Boolean hasSelecaoResposta() {
		// A reply selection exists when there are reply attachments or a single reply attachment
		// is set.
		boolean flagSelecao = anexosResposta != null && !anexosResposta.isEmpty();

		if (!flagSelecao) {
			flagSelecao = this.anexoResposta != null;
		}

		if (flagSelecao) {
			List<CorrespondenciaResponsavel> aprovadores = this.getResponsaveis();
			if (aprovadores != null && !aprovadores.isEmpty()) {
				int countAprovaReprova = 0;
				for (CorrespondenciaResponsavel aprova : aprovadores) {
					if (!aprova.getStatus().equals(TipoAprovacao.PENDENTE.getCode())) {
						countAprovaReprova++;
					}
				}

				// When approvers exist, at least one must have decided; if all are still pending,
				// selection is not offered.
				if (countAprovaReprova == 0) {
					flagSelecao = false;
				}
			}

		}
		return flagSelecao;
	}

	public void removePleito() {
		this.logger.debug("Iniciando remoção de pleito da correspondência");
		try {
			this.correspondenciaService.updatePleito(this.correspondencia.getId().getIdCorrespondencia(),
					this.correspondencia.getId().getIdEmpresa());
			this.correspondencia.setIdPleito(null);
			lovPleito = null;
			this.addFlashMessage("growl", "Exclusão do pleito", "Exclusão do pleito efetuada com sucesso.");
			this.refreshView();
		} catch (BusinessException bizExc) {
			this.logger.error("bizExc", bizExc);
			this.addErrorMessage(null, "Revisão", bizExc);
		}
	}

	public String executeAssinatura() throws Exception {
		this.logger.debug("Redirecionando para assinatura digital...");
		// Returning null keeps the user on the current page with the message.
		if (assinadores == null || assinadores.isEmpty()) {
			this.addFlashErrorMessage("growl", "Assinar", "Nenhum responsável pela assinatura informado.");
			return null;
		}
		// faces-redirect makes the browser load the signing page, with the ids in the query
		// string.
		return String.format(
				"/pages/documentos/assinaturaDigital.faces?faces-redirect=true&idCorrespondencia=%d&idEmpresa=%d",
				this.correspondencia.getId().getIdCorrespondencia(), this.correspondencia.getId().getIdEmpresa());

	}

	public void prepareReferencias() {
		this.initReferencias();
	}

	public void addReferencia() {
		this.associaCorrespMB.addReferencia();
		this.prepareReferencias();
		this.initReferencias();
	}

	public List<KeyValue> completeEntidade(String searchToken) {
		try {
			Integer idEmpresa = null;
			// A correspondence without a company id yet uses the bean's company.
			if (this.correspondencia.getId().getIdEmpresa() != null) {
				idEmpresa = this.correspondencia.getId().getIdEmpresa();
			} else {
				idEmpresa = this.idEmpresa;
			}
			List<KeyValue> result = new ArrayList<KeyValue>();
			List<EntidadeDto> entidades = cadastroService.findEntidadesByEmpresa(idEmpresa, searchToken);
			for (EntidadeDto entidade : entidades) {
				result.add(new KeyValue(entidade.getId(), entidade.getNome()));
			}
			return result;
		} catch (BusinessException bizExc) {
			this.addErrorMessage(null, "Erro buscando entidades.", bizExc);
			// On error the suggestion list is null rather than empty.
			return null;
		}
	}

	private void fillResponsavelSetor(Integer idSetor) {
		SetorEntidade setorEntidade = this.cadastroService.getSetorEntidade(idSetor);
		if (setorEntidade != null) {
			this.correspondencia.setIdResponsavelSetor(setorEntidade.getIdResponsavelPadrao());
		}
	}

	public void prepareAddDestinatario() {
		this.logger.debug("Preparando destinatario");
		this.filtroDestinatarios = null;
		this.usuariosNew = null;
		this.usuarios = null;
		this.areasResponsaveis = null;
		// Every list is cleared first so a reopened dialog never shows an earlier search.
		this.usuarios = new ArrayList<>();
		try {
			List<UsuarioArea> areasResponsaveisCache = new ArrayList<>();
			this.areasResponsaveis = new ArrayList<>();
			areasResponsaveisCache = this.segurancaService
					.findUsuariosAreaByEmpresa(this.coreMBean.getEmpresaUser().getId().getIdEmpresa(), null, null,
							false);
			for (UsuarioArea area : areasResponsaveisCache) {
				// Users of the same area repeat it; contains keeps each area once.
				if (!this.areasResponsaveis.contains(area.getArea())) {
					this.areasResponsaveis.add(area.getArea());
				}
			}

			this.responsaveisAreaCache = this.cadastroService
					.findResponsaveisArea(this.coreMBean.getEmpresaUser().getId().getIdEmpresa());
			this.usuariosCache = this.segurancaService.findUsuarios(null, false);

			this.areasResponsaveis.sort(new Comparator<EmpresaArea>() {
				@Override
				public int compare(EmpresaArea o1, EmpresaArea o2) {
					if (o1 == null || o2 == null) {
						return -100;
					}

					if (o1.getSigla() == null || o2.getSigla() == null) {
						return -200;
					}

					// Areas are ordered by acronym, then by description when acronyms are equal.
					int idx = o1.getSigla().compareTo(o2.getSigla());
					if (idx == 0) {
						idx = o1.getDescricao().compareTo(o2.getDescricao());
					}

					return idx;
				}
			});
		} catch (BusinessException bizExc) {
			this.logger.error("bizExc", bizExc);
			this.addErrorMessage(null, "Usuários", bizExc);
		}
	}

	public void handleSearchDestinatarios() {
		// Cleared first so a failed search shows no results from an earlier search.
		this.usuariosNew = null;
		this.logger.debug("Buscando destinatários...");
		try {
			this.usuariosNew = this.segurancaService.findUsuarios(this.filtroDestinatarios, null);
		} catch (BusinessException ejbExc) {
			this.logger.error("bizExc", ejbExc);
			this.addErrorMessage(null, "Erro buscando destinatarios", ejbExc.getCause().getMessage());
		}
	}

	public void saveDestinatarioNew() {
		this.logger.debug("Salvando destinatárioNew...");
		try {

			// When areas are chosen but no user is picked, every loaded user is taken as a
			// recipient.
			if (this.areasSelecionadas.size() > 0 && this.responsaveisSelecionados.size() == 0) {
				for (Usuario usu : this.usuarios) {
					this.responsaveisSelecionados.add(usu);
				}
			}

			for (Usuario usu : this.responsaveisSelecionados) {
				// A new recipient is built for each user; the field is left holding the last one
				// added.
				this.destinatario = new CorrespondenciaDestinatario();
				this.destinatario.setTipo(1);
				this.destinatario.setIdUsuario(usu.getId());
				this.destinatario.setUsuario(usu);
				this.destinatariosNew.add(this.destinatario);
			}

		} catch (BusinessException bizExc) {
			this.logger.error("bizExc", bizExc);
			this.addErrorMessage(null, "Destinatários", bizExc);
		}
	}

}
