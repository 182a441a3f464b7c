package br.com.galmetec.gesconsys.actions.correspondencia;

import br.com.galmetec.gesconsys.actions.core.BaseMBean;
import br.com.galmetec.gesconsys.actions.core.CoreMBean;
import br.com.galmetec.gesconsys.actions.core.MainMBean;
import br.com.galmetec.gesconsys.actions.kartado.KartadoIntegravel;
import br.com.galmetec.gesconsys.beans.correspondencia.Correspondencia;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaAnexo;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaRelacao;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaResponsavel;
import br.com.galmetec.gesconsys.beans.correspondencia.FluxoAprovacao;
import br.com.galmetec.gesconsys.beans.correspondencia.TipoAnexoCorrespondencia;
import br.com.galmetec.gesconsys.beans.correspondencia.TipoAprovacaoCorrespondencia;
import br.com.galmetec.gesconsys.beans.correspondencia.TipoRelacaoCorrespondencia;
import br.com.galmetec.gesconsys.beans.correspondencia.TipoStatusCorrespondencia;
import br.com.galmetec.gesconsys.beans.correspondencia.TipoStatusMinuta;
import br.com.galmetec.gesconsys.beans.correspondencia.TipoStatusResponsavel;
import br.com.galmetec.gesconsys.beans.ged.Anexo;
import br.com.galmetec.gesconsys.beans.pleito.Pleito;
import br.com.galmetec.gesconsys.beans.seguranca.ModuloAcesso;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioArea;
import br.com.galmetec.gesconsys.beans.shared.Condicionante;
import br.com.galmetec.gesconsys.beans.shared.Licenca;
import br.com.galmetec.gesconsys.business.dao.correspondencia.CorrespondenciaDAO;
import br.com.galmetec.gesconsys.business.services.CorrespondenciaService;
import br.com.galmetec.gesconsys.business.services.PleitoService;
import br.com.galmetec.gesconsys.business.services.SegurancaService;
import br.com.galmetec.gesconsys.exceptions.BusinessException;
import br.com.galmetec.gesconsys.utils.io.SelecaoAnexos;
import br.com.galmetec.gesconsys.utils.io.UploadedFileInfo;
import jakarta.faces.view.ViewScoped;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * View-scoped bean holding the state of one letter screen: attachments, approvers, related items
 * and the rules that enable rejecting, approving, signing and closing.
 */
@Component("correspondenciaMBean")
@ViewScoped
public class CorrespondenciaMBean extends BaseMBean implements Serializable, KartadoIntegravel {

	private Logger logger = LoggerFactory.getLogger(CorrespondenciaMBean.class);

	@Autowired
	private CorrespondenciaService correspondenciaService;

	@Autowired
	private SegurancaService segurancaService;

	@Autowired
	private PleitoService pleitoService;

	@Autowired
	private CoreMBean coreMBean;

	@Autowired
	private MainMBean mainMBean;

	private Correspondencia correspondencia;
	private List<CorrespondenciaAnexo> anexos;
	private CorrespondenciaAnexo anexoItem;
	private List<CorrespondenciaAnexo> anexosResposta;

	/**
	 * Final and exposed only through getters, so the page always binds to the same selection
	 * object.
	 */
	private final SelecaoAnexos selecaoAnexos = new SelecaoAnexos();
	private final SelecaoAnexos selecaoMinutas = new SelecaoAnexos();

	// anexos especiais
	private CorrespondenciaAnexo anexoOficio;
	private CorrespondenciaAnexo anexoDocto;
	private CorrespondenciaAnexo anexoResposta; // Carta resposta
	private CorrespondenciaAnexo anexoAprovarReprovar;
	private CorrespondenciaAnexo anexoProtocoloEntrada;
	private List<CorrespondenciaAnexo> anexoCartaProtocolo; // Carta Protocolada
	private CorrespondenciaAnexo anexoEnvioProtocolo; // Protocolo entrega
	private CorrespondenciaAnexo anexoEncerramento;

	private List<CorrespondenciaResponsavel> responsaveis;
	private CorrespondenciaResponsavel responsavel;

	private String filtroPleitos;
	private String filtroLicencas; // de uma correspondencia
	private String filtroCondicionantes; // de uma correspondencia

	private List<Pleito> pleitos;
	private List<Licenca> licencas;
	private List<Condicionante> condicionantes;
	private List<String> categorias;

	// para reprovação
	private String reprovacao;
	private String tipoAnexo;

	private List<CorrespondenciaRelacao> licencasRel;
	private List<CorrespondenciaRelacao> condicionantesRel;

	private List<CorrespondenciaRelacao> relacoes;

	private Boolean permiteProtocolar;
	private List<UsuarioArea> usuariosAreaResposta;

	@Autowired
	private CorrespondenciaDAO correspondenciaDAO;

	public void reprovarCorrespondencia() {
		logger.debug("Executando reprovarCorrespondencia...");
		try {
			if (anexoAprovarReprovar.getIdAnexo() != null) {
				if (anexoAprovarReprovar.getTipoAnexo() == null || anexoAprovarReprovar.getTipoAnexo().isEmpty()) {
					addErrorMessage("msgAnexoArq", "Erro Arquivo", "Tipo do anexo não definido.");
					return;
				} else if (anexoAprovarReprovar.getAnexo().getNome() == null) {
					addErrorMessage("msgAnexoArq", "Erro", "Upload do arquivo não efetuado, nome não presente.");
					return;
				} else if (anexoAprovarReprovar.getAnexo().getExtensao() == null) {
					addErrorMessage("msgAnexoArq", "Erro Extensão Arquivo",
							"Extensão do arquivo não informado.");
					return;
				} else {
					if (anexos == null)
						anexos = new ArrayList<>();

					anexoAprovarReprovar.getId().setIdEmpresa(correspondencia.getId().getIdEmpresa());
					anexoAprovarReprovar.getId().setIdCorrespondencia(correspondencia.getId().getIdCorrespondencia());
					logger.debug("Adicionando arquivo =" + anexoAprovarReprovar.getId().getSequencia());
					Integer sequencia = 0;
					// A new sequence is derived only when both the persisted sequence and the view
					// sequence are empty, so a re-added attachment keeps its number.
					if (anexoAprovarReprovar.getId().getSequencia() == null && anexoAprovarReprovar.getSeqView() == null) {
						for (CorrespondenciaAnexo itemArq : anexos)
							if (itemArq.getId().getSequencia() != null
									&& sequencia < itemArq.getId().getSequencia())
								sequencia = itemArq.getId().getSequencia();
						anexoAprovarReprovar.setSeqView(sequencia++);
					}
					anexoAprovarReprovar.setIdUsuarioIns(coreMBean.getUsuario().getId());
					anexos.add(anexoAprovarReprovar);

					final UploadedFileInfo fileInfo = null;
					anexoAprovarReprovar.getAnexo().setObservacao(reprovacao);
					// The type is overwritten only after the checks above have passed on the type
					// the user picked.
					anexoAprovarReprovar.setTipoAnexo(TipoAnexoCorrespondencia.TIPO_CARTA_RESPOSTA_RESPONSAVEL.getCode());
					// No uploaded file info is passed; the service records the attachment from the
					// data already on anexoAprovarReprovar.
					correspondenciaService.registraUploadAnexo(anexoAprovarReprovar, fileInfo,
							correspondencia.getIdArea(), coreMBean.getUsuario().getId());

					if (responsavel != null) {
						responsavel.setSeqAnexo(anexoAprovarReprovar.getId().getSequencia());
					}
				}
			}

			// Without a loaded view, the letter is taken from the approver selected in mainMBean.
			if (correspondencia == null)
				correspondencia = correspondenciaDAO.getById(mainMBean.getAprovador()
						.getIdCorrespondencia(), mainMBean.getAprovador().getIdEmpresa());

			if (responsavel == null) {
				responsaveis = correspondenciaDAO.findResponsaveis(
						correspondencia.getId().getIdCorrespondencia(), correspondencia.getId().getIdEmpresa());
				// The approver is the one whose name matches the letter's current letter approver.
				responsavel = responsaveis.stream().filter(r -> r.getResponsavel()
						.equals(correspondencia.getResponsavelAprovacaoCarta())).findFirst().orElse(null);
				if (anexoItem != null && anexoItem.getId().getSequencia() != null) {
					responsavel.setSeqAnexo(anexoItem.getId().getSequencia());
				}
			}

			responsavel.setReprovacao(reprovacao);
			Integer anexoSeq = responsavel.getSeqAnexo();
			if (correspondenciaService.reprovarCorrespondencia(correspondencia.getId().getIdEmpresa(),
					correspondencia.getId().getIdCorrespondencia(), reprovacao,
					coreMBean.getUsuario().getId(), anexoSeq, getIPExterno())) {
				// Local state mirrors the rejection only when the service reports success: back to
				// awaiting a draft, with no letter approver and the draft marked as rejected.
				correspondencia.setStatusAprovacao(TipoAprovacaoCorrespondencia.AGUARDANDO_MINUTA.getCode());
				correspondencia.setIdRespAprovacaoCarta(null);
				correspondencia.setResponsavelAprovacaoCarta(null);
				correspondencia.setStatusMinuta(TipoStatusMinuta.MINUTA_REPROVADA.getCode());
				addInfoMessage("growl", "Reprovação", "Correspondência reprovada.");

				initAnexos();
				initResponsaveis();
				// Sector data is refreshed only when categorias was loaded, meaning that part of
				// the view was initialised.
				if (categorias != null) {
					initSetoresEntidade();
					refreshView();
				}
			}

		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Erro executando reprovação.", bizExc);
		}
	}

	public Boolean isResponsavelAprovacao(CorrespondenciaResponsavel responsavel) {
		if (correspondencia == null) {
			logger.debug("Correspondência não informada ou inválida.");
			return false;
		} else if (anexos == null) {
			logger.debug("Anexos não informados ou inválidos.");
			return false;
		} else if (correspondencia.getIdUsuarioResposta() == null && correspondencia.getIdAreaResposta() == null) {
			logger.debug("Responsável pela resposta não informado ou inválido.");
			return false;
		}

		// Approval needs at least one reply letter attachment; with none, nobody can approve.
		int countResp = 0;
		for (CorrespondenciaAnexo anx : anexos)
			if (anx.getTipoAnexo().equals(TipoAnexoCorrespondencia.TIPO_CARTA_RESPOSTA.getCode()))
				countResp++;

		if (countResp == 0) {
			logger.debug("Tipo de anexo relacionados à aprovação (RSP) não foi encontrado.");
			return false;
		}

		Boolean aprovar = true;
		final Integer userId = coreMBean.getUsuario().getId();

		if (aprovar) {
			aprovar = responsavel.getIdResponsavel().equals(userId);
		}

		if (aprovar) {
			Integer seqAprovar = null;
			// In sequential flow only the first PENDENTE entry in list order may act, so the order
			// of responsaveis sets whose turn it is.
			if (correspondencia.getFluxoAprovacao().equals(FluxoAprovacao.SEQUENCIAL.getCode())) {
				for (int idx = 0; idx < responsaveis.size(); idx++) {
					if (responsaveis.get(idx).getStatus().equals(TipoStatusResponsavel.PENDENTE.getCode())) {
						seqAprovar = responsaveis.get(idx).getId().getSequencia();
						break;
					}
				}
				aprovar = (responsavel.getId().getSequencia() != null
						&& responsavel.getId().getSequencia().equals(seqAprovar));

			} else if (correspondencia.getFluxoAprovacao().equals(FluxoAprovacao.PARALELA.getCode())) {
				for (int idx = 0; idx < responsaveis.size(); idx++) {
					if (responsaveis.get(idx).getStatus().equals(TipoStatusResponsavel.PENDENTE.getCode())
							&& responsaveis.get(idx).getIdResponsavel().equals(userId)) {
						seqAprovar = responsaveis.get(idx).getId().getSequencia();
						break;
					}
				}
			}
		} else {
			logger.debug("Usuário responsável pela aprovação ({}) não é o usuário atual({}).", responsavel.getIdResponsavel(), userId);
		}

		// A single REPROVADO entry from any approver blocks approval for everyone, including users
		// whose own entry is still pending.
		if (aprovar) {
			Boolean reprovado = false;
			for (int idx = 0; idx < responsaveis.size(); idx++) {
				if (responsaveis.get(idx).getStatus().equals(TipoStatusResponsavel.REPROVADO.getCode())) {
					reprovado = true;
					break;
				}
			}
			if (reprovado) // não aprovar, se foi reprovado por alguem
				return false;
		} else {
			logger.debug("Usuário atual({}) não é o próximo da lista de aprovações.", userId);
		}

		// This runs after the turn and rejection checks, so an approver who has already approved
		// is refused even when every other check passed.
		if (responsavel.getStatus().equals(TipoStatusResponsavel.APROVADO.getCode())) {
			aprovar = false;
			logger.debug("Responsável({}) já realizou a aprovação..", userId);
		}

		return aprovar;
	}

	public Boolean allowEncerrar() {
		if (correspondencia == null)
			return false;

		Boolean allow = correspondencia.getStatus().equals(TipoStatusCorrespondencia.ANDAMENTO.getCode())
				|| correspondencia.getStatus().equals(TipoStatusCorrespondencia.REVISAO_RESPOSTA.getCode())
				|| correspondencia.getStatus().equals(TipoStatusCorrespondencia.ENVIO_PROTOCOLO.getCode());

		if (allow) {

			if (correspondencia.getIdAreaResposta() == null && correspondencia.getIdUsuarioResposta() == null)
				return false;

			// permiteProtocolar must be set before this is called, since unboxing a null Boolean
			// throws NullPointerException.
			if (!permiteProtocolar)
				return false;

			Integer tipoResposta = correspondencia.getTipoCorrespondencia().getResposta();
			if (tipoResposta == null)
				tipoResposta = 1;

			boolean temAprovadores = (responsaveis != null && !responsaveis.isEmpty());

			// Resposta type 1, also used when the type has none, always requires approval; type 2
			// requires it only when approvers exist; any other value skips the approval checks.
			final boolean exigeAprovacao = (tipoResposta.equals(1) || (tipoResposta.equals(2) && temAprovadores));
			if (exigeAprovacao) {
				final Integer statusAprov = correspondencia.getStatusAprovacao();
				// A null approval status passes; any set status other than AGUARDANDO_PROTOCOLO
				// blocks closing.
				if (statusAprov != null && !statusAprov.equals(TipoAprovacaoCorrespondencia.AGUARDANDO_PROTOCOLO.getCode()))
					return false;
				if (temAprovadores) {
					for (CorrespondenciaResponsavel resp : responsaveis) {
						if (resp.getStatus().equals(TipoStatusResponsavel.PENDENTE.getCode()) || resp.getStatus().equals(TipoStatusResponsavel.REPROVADO.getCode()))
							return false;
					}
				}
			}
		}

		return allow;
	}

	public Boolean allowAssinar() {
		if (correspondencia == null)
			return false;

		final Correspondencia corresp = correspondencia;
		final Integer idUsuario = coreMBean.getUsuario().getId();
		// ENVIO_PROTOCOLO is not accepted here, unlike allowEncerrar, so a letter sent for
		// protocol can still be closed but not signed.
		Boolean allow = corresp.getStatus().equals(TipoStatusCorrespondencia.ANDAMENTO.getCode())
				|| corresp.getStatus().equals(TipoStatusCorrespondencia.REVISAO_RESPOSTA.getCode());

		if (allow) {

			if (corresp.getIdAreaResposta() == null && corresp.getIdUsuarioResposta() == null)
				return false;

			if (responsaveis != null && !responsaveis.isEmpty()) {
				for (CorrespondenciaResponsavel resp : responsaveis) {
					if (resp.getStatus().equals(TipoStatusResponsavel.PENDENTE.getCode()) || resp.getStatus().equals(TipoStatusResponsavel.REPROVADO.getCode()))
						return false;
				}
			}

			// Passing the status and pending checks does not grant signing; from here the user
			// must match one of the rules below.
			allow = false;
			if (!allow) {
				if (idUsuario.equals(corresp.getIdResponsavelArea()))
					allow = true;
			}

			if (corresp.getIdUsuarioResposta() != null) {
				if (!allow) {
					if (idUsuario.equals(corresp.getIdUsuarioResposta()))
						allow = true;
				}
			} else if (corresp.getIdAreaResposta() != null) {
				// usuariosAreaResposta must be loaded whenever a response area is set, or this
				// loop throws.
				for (UsuarioArea usrArea : usuariosAreaResposta) {
					if (idUsuario.equals(usrArea.getId().getIdUsuario())) {
						allow = true;
						break;
					}
				}
			}

			if (responsaveis != null) {
				for (CorrespondenciaResponsavel resp : responsaveis) {
					if (!allow) {
						if (resp.getIdResponsavel().equals(idUsuario)) {
							allow = true;
							break;
						}
					}
				}
			}

			// Last resort is a permission under parent module 40 whose description contains
			// "assinar", compared in lower case.
			if (!allow) {
				final int ID_CRP = 40;
				final Set<ModuloAcesso> modulos = segurancaService.findPermissoesByUsuario(idUsuario);
				for (ModuloAcesso modulo : modulos) {
					if (modulo.getIdModuloPai().equals(ID_CRP) && modulo.getDescricao().toLowerCase().contains("assinar")) {
						allow = true;
						break;
					}
				}
			}
		}

		return allow;
	}

	public SelecaoAnexos getSelecaoAnexos() {
		return selecaoAnexos;
	}

	public SelecaoAnexos getSelecaoMinutas() {
		return selecaoMinutas;
	}

	public List<Anexo> getAnexosDownload() {
		final List<CorrespondenciaAnexo> adicionais = getAnexosAdicionais();
		// No attachments loaded gives an empty download list.
		if (adicionais == null)
			return new ArrayList<>();
		// Only attachments without a URL are offered for download, as link attachments have no
		// stored file.
		return SelecaoAnexos.baixaveis(adicionais.stream().filter(a -> a.getUrlAnexo() == null).toList(),
				CorrespondenciaAnexo::getAnexo);
	}

	public List<Anexo> getMinutasDownload() {
		return SelecaoAnexos.baixaveis(anexosResposta, CorrespondenciaAnexo::getAnexo);
	}

	public List<CorrespondenciaAnexo> getAnexosAdicionais() {
		// Returns null, not an empty list, while attachments are not loaded; callers must check.
		if (anexos == null)
			return null;

		final List<CorrespondenciaAnexo> adicionais = new ArrayList<>();
		for (CorrespondenciaAnexo anexo : anexos) {
			final String anexoId = anexo.getId().getKeyTxt();
			// Special attachments are matched by key text and shown in their own fields, so they
			// are skipped here.
			if ((anexoOficio != null && anexoId.equals(anexoOficio.getId().getKeyTxt()))
					|| (anexoDocto != null && anexoId.equals(anexoDocto.getId().getKeyTxt()))
					|| (anexoResposta != null && anexoId.equals(anexoResposta.getId().getKeyTxt()))
					|| (anexoProtocoloEntrada != null
							&& anexoId.equals(anexoProtocoloEntrada.getId().getKeyTxt()))
					|| (anexoEnvioProtocolo != null
							&& anexoId.equals(anexoEnvioProtocolo.getId().getKeyTxt()))
					|| (anexoEncerramento != null && anexoId.equals(anexoEncerramento.getId().getKeyTxt())))
				continue;
			// Reply, approver reply and signed letters tied to an approver belong to the approval
			// flow and are not listed as extra attachments.
			final String tipoAnexo = anexo.getTipoAnexo();
			if ((tipoAnexo.equals(TipoAnexoCorrespondencia.TIPO_CARTA_RESPOSTA.getCode())
					&& anexo.getIdResponsavel() != null)
					|| (tipoAnexo.equals(TipoAnexoCorrespondencia.TIPO_CARTA_RESPOSTA_RESPONSAVEL.getCode())
							&& anexo.getIdResponsavel() != null)
					|| (tipoAnexo.equals(TipoAnexoCorrespondencia.TIPO_CARTA_ASSINADA.getCode())
							&& anexo.getIdResponsavel() != null))
				continue;
			// Attachments already listed as protocol letters are also left out.
			if (anexoCartaProtocolo != null) {
				boolean flgFnd = false;
				for (CorrespondenciaAnexo anx : anexoCartaProtocolo) {
					if (anexoId.equals(anx.getId().getKeyTxt())) {
						flgFnd = true;
						break;
					}
				}
				if (flgFnd)
					continue;
			}
			adicionais.add(anexo);
		}

		return adicionais;
	}

	public void prepareAddPleito() {
		logger.debug("Preparando addPleito");
		filtroPleitos = null;
		pleitos = null;
	}

	public void prepareAddLicenca() {
		logger.debug("Preparando addLicença");
		filtroLicencas = null;
		licencas = null;
		licencasRel = new ArrayList<>();
		// Existing relations are read only once the letter has an id; for a new letter the list
		// stays empty.
		if (correspondencia.getId().getIdCorrespondencia() != null) {
			final List<CorrespondenciaRelacao> relacoes = correspondenciaService.findRelacoesByCorrespondencia(
					correspondencia.getId().getIdEmpresa(), correspondencia.getId().getIdCorrespondencia());
			if (relacoes != null) {
				for (CorrespondenciaRelacao rel : relacoes) {
					if (rel.getTipo().equals(TipoRelacaoCorrespondencia.LICENCAS.getSigla())) {
						licencasRel.add(rel);
					}
				}
			}
		}
	}

	public void prepareAddCondicionante() {
		logger.debug("Preparando addCondicionante");
		filtroCondicionantes = null;
		condicionantes = null;
		final List<CorrespondenciaRelacao> relacoes = correspondenciaService
				.findRelacoesByCorrespondencia(correspondencia.getId().getIdEmpresa(),
						correspondencia.getId().getIdCorrespondencia());
		condicionantesRel = new ArrayList<>();
		if (relacoes != null) {
			for (CorrespondenciaRelacao rel : relacoes) {
				// Only relations whose type matches the CONDICIONANTES sigla are kept.
				if (rel.getTipo().equals(TipoRelacaoCorrespondencia.CONDICIONANTES.getSigla())) {
					condicionantesRel.add(rel);
				}
			}
		}
	}

	public void handleSearchPleitos() {
		// Cleared first so that a failed search leaves no results from an earlier search.
		pleitos = null;
		logger.debug("Buscando pleitos...");
		try {
			pleitos = pleitoService.findPleitos(correspondencia.getId().getIdEmpresa(), filtroPleitos);
		} catch (BusinessException ejbExc) {
			logger.error("bizExc", ejbExc);
			addErrorMessage(null, "Erro buscando pleitos", ejbExc.getCause().getMessage());
		}
	}

}
