package br.com.galmetec.gesconsys.actions.correspondencia;

import br.com.galmetec.gesconsys.actions.core.BaseMBean;
import br.com.galmetec.gesconsys.actions.core.CoreMBean;
import br.com.galmetec.gesconsys.actions.kartado.KartadoIntegravel;
import br.com.galmetec.gesconsys.beans.core.KeyValue;
import br.com.galmetec.gesconsys.beans.correspondencia.Correspondencia;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaNumero;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaProrrogacao;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaRelacao;
import br.com.galmetec.gesconsys.beans.correspondencia.ModeloNumeracao;
import br.com.galmetec.gesconsys.beans.correspondencia.ProcessoInterno;
import br.com.galmetec.gesconsys.beans.shared.Tema;
import br.com.galmetec.gesconsys.business.services.CadastroService;
import br.com.galmetec.gesconsys.business.services.CorrespondenciaService;
import br.com.galmetec.gesconsys.business.services.SegurancaService;
import br.com.galmetec.gesconsys.exceptions.BusinessException;
import br.com.galmetec.gesconsys.utils.RegExpUtil;
import jakarta.faces.context.FacesContext;
import jakarta.faces.view.ViewScoped;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.primefaces.PrimeFaces;
import org.primefaces.model.DialogFrameworkOptions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("correspondenciaMBean")
@ViewScoped
public class CorrespondenciaMBean extends BaseMBean implements Serializable, KartadoIntegravel {

	private Logger logger = LoggerFactory.getLogger(CorrespondenciaMBean.class);

	@Autowired private CadastroService cadastroService;
	@Autowired private CorrespondenciaService correspondenciaService;
	@Autowired private SegurancaService segurancaService;
	@Autowired private CoreMBean coreMBean;

	private Correspondencia correspondencia;
	private CorrespondenciaProrrogacao prorrogacao;
	private Integer idCorrespondencia;
	private Integer idEmpresa;
	private Integer modelo;
	private List<CorrespondenciaRelacao> relacoes;
	private List<CorrespondenciaRelacao> relacoesCalc;
	private CorrespondenciaRelacao relacao;
	private Boolean permiteAprovarProrrogacaoGeral;
	private Boolean permiteAprovarProrrogacaoPoderConcedente;
	private List<ModeloNumeracao> modelosNumeracao;
	private String tipoProtocoloInterno;
	private List<ModeloNumeracao> protocolosInternos;
	private ProcessoInterno processoInterno;
	private List<Tema> temas;
	private CorrespondenciaNumero numeroProtocolo;

	public void prepareAprovacaoProrrogarPrazo() {
		logger.debug("prepareAprovacaoProrrogarPrazo...");
		try {
			correspondencia = correspondenciaService.getCorrespondenciaById(idCorrespondencia, idEmpresa);

			if (prorrogacao == null) {
				prorrogacao = new CorrespondenciaProrrogacao();
			}
			prorrogacao.setUsuarioSolicitacao(segurancaService.getUsuarioById(prorrogacao.getIdUsuarioSolicitacao()));
		
		} catch (BusinessException bizExc) {
			logger.error("Falha ao preparar prorrogação: idCorresp={}, idEmpresa={}, idUsuario={}",
					new Object[] { idCorrespondencia, idEmpresa, coreMBean.getUsuario().getId(), bizExc });
			addErrorMessage(null, "Preparar prorrogação", bizExc);
		}
	}

	public void solicitaProrrogarPrazo() {
		logger.debug("solicitaProrrogarPrazo...");
		try {
			Integer idEmpresa = correspondencia.getId().getIdEmpresa();
			Integer idCorresp = correspondencia.getId().getIdCorrespondencia();
			Integer idUsuario = coreMBean.getUsuario().getId();
			correspondenciaService.prorrogarPrazo(idEmpresa, idCorresp, prorrogacao.getTipo(), prorrogacao.getDias(), prorrogacao.getData(),
					prorrogacao.getMotivo(), idUsuario);
			refreshView();
		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Solicitar prorrogação", bizExc);
		}
	}

	public String aprovaProrrogarPrazo() {
		logger.debug("aprovaProrrogarPrazo...");
		try {
			Integer idEmpresa = correspondencia.getId().getIdEmpresa();
			Integer idCorresp = correspondencia.getId().getIdCorrespondencia();
			Integer idUsuario = coreMBean.getUsuario().getId();
			boolean aceitaProrrogacao = true;
			String motivoAprovaReprova = null;
			if (prorrogacao != null) {
				motivoAprovaReprova = prorrogacao.getMotivoAprovaReprova();
			}
			correspondenciaService.aprovarProrrogacaoPrazo(idEmpresa, idCorresp, aceitaProrrogacao, motivoAprovaReprova, idUsuario);

			addFlashMessage("growl", "Salvando", "Prorrogação de prazos aprovada.");

			StringBuilder fwdPage = new StringBuilder();
			fwdPage.append("/pages/correspondencias");
			fwdPage.append("/correspondenciaEdit.faces");
			fwdPage.append("?faces-redirect=true");
			fwdPage.append("&idEmpresa=").append(idEmpresa);
			fwdPage.append("&idCorrespondencia=").append(idCorresp);

			return fwdPage.toString();

		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Aprovar prorrogação", bizExc);
			return null;
		}
	}

	public String reprovaProrrogarPrazo() {
		logger.debug("reprovaProrrogarPrazo...");
		try {
			Integer idEmpresa = correspondencia.getId().getIdEmpresa();
			Integer idCorresp = correspondencia.getId().getIdCorrespondencia();
			Integer idUsuario = coreMBean.getUsuario().getId();
			boolean aceitaProrrogacao = false;
			String motivoAprovaReprova = null;
			if (prorrogacao != null) {
				motivoAprovaReprova = prorrogacao.getMotivoAprovaReprova();
			}
			correspondenciaService.aprovarProrrogacaoPrazo(idEmpresa, idCorresp, aceitaProrrogacao, motivoAprovaReprova, idUsuario);

			addFlashMessage("growl", "Salvando", "Prorrogação de prazos reprovada.");

			StringBuilder fwdPage = new StringBuilder();
			fwdPage.append("/pages/correspondencias");
			fwdPage.append("/correspondenciaEdit.faces");
			fwdPage.append("?faces-redirect=true");
			fwdPage.append("&idEmpresa=").append(idEmpresa);
			fwdPage.append("&idCorrespondencia=").append(idCorresp);

			return fwdPage.toString();

		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Reprovar prorrogação", bizExc);
			return null;
		}
	}

	public void prepareNumeroCarta() {
		logger.debug("prepareNumeroCarta...");
		if (modelosNumeracao != null) {
			modelosNumeracao.clear();
		}
		try {
			List<ModeloNumeracao> modelosNros = correspondenciaService.findModelosNumeracao(correspondencia.getEmpresa().getId(), 
					correspondencia.getIdArea(), getCorrespondencia().getIdEntidade());
			for (ModeloNumeracao modelo : modelosNros) {
				if (modelo.getTipo() == 1) {
					modelosNumeracao.add(modelo);
				}
			}
			Map<String, Object> sessionMap = FacesContext.getCurrentInstance().getExternalContext().getSessionMap();
			sessionMap.put("modelosNros", modelosNumeracao);
			sessionMap.put("correspId", correspondencia.getId());
			sessionMap.put("idArea", correspondencia.getIdArea());

			if (modelosNumeracao.size() > 1) {

				DialogFrameworkOptions options = DialogFrameworkOptions.builder()
					.widgetVar("numerosCartaDialog")
					.resizable(false)
					.build();
				
				PrimeFaces.Dialog dialogApi = PrimeFaces.current().dialog();		
				sessionMap.put("dynamicDialog", dialogApi);
				dialogApi.openDynamic("/pages/correspondencias/dialogNumeroCarta.faces", options, null);

			} else {
				saveNumeroCarta();
			}
		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			addErrorMessage(null, "prepareNumeroCarta", bizExc);
		}
	}

	public void prepareProtocoloInterno() {
		logger.debug("prepareProtocoloInterno...");
		if (protocolosInternos != null) {
			protocolosInternos.clear();
		} else {
			protocolosInternos = new ArrayList<>();
		}
		try {
			processoInterno = new ProcessoInterno();
			if (correspondencia.getNroProcesso() != null) {
				processoInterno.setNroProcesso(correspondencia.getNroProcesso());
			}
			for (ModeloNumeracao modelo : modelosNumeracao) {
				if (modelo.getTipo() == 2) {
					protocolosInternos.add(modelo);
				}
			}
			temas = cadastroService.findTemas(null, correspondencia.getId().getIdEmpresa());
		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			addErrorMessage(null, "prepareProtocoloInterno", bizExc);
		}
	}

	public List<KeyValue> completeTema(String searchToken) {
		try {
			List<KeyValue> result = new ArrayList<KeyValue>();
			Integer idEmpresa = correspondencia.getId().getIdEmpresa();
			List<Tema> temas = cadastroService.findTemas(searchToken, idEmpresa);
			for (Tema tema : temas) {
				result.add(new KeyValue(tema.getId(), tema.getDescricao()));
			}
			return result;
		} catch (BusinessException bizExc) {
			addErrorMessage(null, "Erro buscando temas.", bizExc);
			return null;
		}
	}

	public CorrespondenciaNumero calcularNroProtocoloInterno() {
		logger.debug("calcularNroProtocoloInterno...");

		var params = getFacesCtx().getExternalContext().getRequestParameterMap();
		Integer idModelo = Integer.valueOf(params.get("idModelo"));
		Integer idEmpresa = null;
		Integer idCorresp = null;
		Integer idArea = null;

		try {

			if (params.containsKey("idEmpresa")) {
				idEmpresa = Integer.valueOf(params.get("idEmpresa"));
			}
			if (params.containsKey("idCorresp")) {
				idCorresp = Integer.valueOf(params.get("idCorresp"));
			}
			if (params.containsKey("idArea")) {
				idArea = Integer.valueOf(params.get("idArea"));
			}

			var idUsuario = coreMBean.getUsuario().getId();

			if (correspondencia != null) {
				if (idEmpresa == null) {
					idEmpresa = correspondencia.getId().getIdEmpresa();
				}
				if (idCorresp == null) {
					idCorresp = correspondencia.getId().getIdCorrespondencia();
				}
				if (idArea == null) {
					idArea = correspondencia.getIdArea();
				}
			}

			numeroProtocolo = correspondenciaService.calcularNumeroProtocoloInterno(idCorresp, idEmpresa, idUsuario, idModelo, idArea);

			if (tipoProtocoloInterno != null && !tipoProtocoloInterno.equals("PRTCI")) {
				if (processoInterno == null) {
					processoInterno = new ProcessoInterno();
				}
				String protIntTxt = null;
				if (numeroProtocolo.getNroMinuta() != null) {
					protIntTxt = RegExpUtil.onlyNumbers(numeroProtocolo.getNroMinuta());
				}
				if (protIntTxt != null && !protIntTxt.isEmpty()) {
					Integer idProcessoInterno = Integer.valueOf(protIntTxt);
					processoInterno.setNroProcessoInterno(idProcessoInterno);
				}
			} else {
				correspondencia.setNroProtocoloInterno(numeroProtocolo.getNroMinuta());
			}

			return numeroProtocolo;

		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			addErrorMessage(null, "calcularNroProtocoloInterno", bizExc);
			return null;
		}

	}

	public void saveNroProtocoloInterno() {
		logger.debug("saveNroProtocoloInterno...");

		var params = getFacesCtx().getExternalContext().getRequestParameterMap();
		Integer idModelo = Integer.valueOf(params.get("idModelo"));
		Integer idEmpresa = null;
		Integer idCorresp = null;
		Integer idArea = null;

		try {

			if (params.containsKey("idEmpresa")) {
				idEmpresa = Integer.valueOf(params.get("idEmpresa"));
			}
			if (params.containsKey("idCorresp")) {
				idCorresp = Integer.valueOf(params.get("idCorresp"));
			}
			if (params.containsKey("idArea")) {
				idArea = Integer.valueOf(params.get("idArea"));
			}

			var idUsuario = coreMBean.getUsuario().getId();

			if (correspondencia != null) {
				if (idEmpresa == null) {
					idEmpresa = correspondencia.getId().getIdEmpresa();
				}
				if (idCorresp == null) {
					idCorresp = correspondencia.getId().getIdCorrespondencia();
				}
				if (idArea == null) {
					idArea = correspondencia.getIdArea();
				}
			}

			numeroProtocolo = correspondenciaService.gerarNumeroProtocoloInterno(idCorresp, idEmpresa, idUsuario, idModelo, idArea);

			if (correspondencia != null) {
				correspondencia.setNroProtocoloInterno(numeroProtocolo.getNroMinuta());
			}
			if (processoInterno != null) {
				String protIntTxt = null;
				if (numeroProtocolo.getNroMinuta() != null) {
					protIntTxt = RegExpUtil.onlyNumbers(numeroProtocolo.getNroMinuta());
				}
				if (protIntTxt != null && !protIntTxt.isEmpty()) {
					var idProcessoInterno = Integer.valueOf(protIntTxt);
					processoInterno.setNroProcessoInterno(idProcessoInterno);
				}
			}

		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			addErrorMessage(null, "saveNroProtocoloInterno", bizExc);
			addFlashErrorMessage("growl", "saveNroProtocoloInterno", bizExc.getMessage());
		}

	}

	public void removeNumeroProtocoloInterno() {
		logger.debug("Remove número da protocolo interno");
		try {
			correspondenciaService.removeNumeroProtocoloInterno(correspondencia.getId().getIdCorrespondencia(),
					correspondencia.getId().getIdEmpresa(), coreMBean.getUsuario().getId());
			this.correspondencia.setNroProtocoloInterno(null);
			fillHistoricos();
		} catch (BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			addErrorMessage(null, "Erro número protocolo interno.", bizExc);
		}
	}

	public void handleSelectMinutaResposta() {
		logger.debug("Selecionano a minuta de resposta");
		try {
			if (correspondenciaService.saveMinutaResposta(correspondencia.getId().getIdEmpresa(),
					correspondencia.getId().getIdCorrespondencia(), correspondencia.getSeqAnexoMinuta(),
					coreMBean.getUsuario().getId())) {
				reavaliaMinuta(null);
				initAnexos();
			}
		} catch (BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			addErrorMessage(null, "Erro alterando minuta de resposta.", bizExc);
		}
	}

	@Deprecated(forRemoval = true, since = "Código não utilizado, havia erro em formato PDC")
	public Boolean permiteAprovarProrrogacao() {
		logger.debug("Verifica permissões para prorrogação...");
		var ent = cadastroService.getEntidadeById(correspondencia.getIdEntidade());
		var classificacao = ent.getClassificacao().toString();
		if (classificacao != null && classificacao.equals("PDC")) {
			return permiteAprovarProrrogacaoPoderConcedente;
		} else {
			return permiteAprovarProrrogacaoGeral;
		}
	}

	public void executeMailFaixa() {
		logger.debug("Enviando e-mail faixa de domínio...");

		if (correspondencia == null) {
			return;
		}

		if (correspondencia.getEmailFaixaDominio() == null) {
			addFlashErrorMessage(null, "Erro e-mail", "Não foi informado o e-mail para envio.");
			return;
		}

		if (correspondencia.getObservacaoFaixaDominio() == null) {
			addFlashErrorMessage(null, "Erro e-mail", "Não foi informado a observação para e-mail de envio.");
			return;
		}

		try {
			var corresp = correspondencia;

			var idEmpresa = corresp.getId().getIdEmpresa();
			var idCorresp = corresp.getId().getIdCorrespondencia();
			var idUsuario = coreMBean.getUsuario().getId();

			if (correspondenciaService.generateMailFaixa(idEmpresa, idCorresp, corresp.getIdArea(), corresp.getNroCarta(),
					corresp.getNroDocumento(), corresp.getAssunto(), corresp.getEmailFaixaDominio(),
					corresp.getObservacaoFaixaDominio(), idUsuario)) {
				correspondenciaService.criarHistorico(idEmpresa, idCorresp, "E-mail solicitação criado ('"
						+ corresp.getEmailFaixaDominio() + "')", null, idUsuario);
				fillHistoricos();

				addFlashMessage("growl", "Solicitação", "Email da solicitação criado com sucesso");
			}

		} catch (BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			addErrorMessage(null, "Erro gerando e-mail.", bizExc);
		}
	}

	public void fillRelacoesByDocumento() {
		var corresp = correspondencia;
		var idEmpresa = corresp.getId().getIdEmpresa();
		var nroDocumento = corresp.getNroDocumento();

		if (nroDocumento == null || nroDocumento.isEmpty()) {
			return;
		}

		var relacoes = correspondenciaService.findCorrespondenciasByProcessoOrCarta(idEmpresa, null, nroDocumento);

		if (relacoesCalc == null) {
			relacoesCalc = new ArrayList<>();
		}

		for (Correspondencia relacao : relacoes) {
			var idRelacao = relacao.getId().getIdCorrespondencia();

			if (idRelacao.equals(idCorrespondencia)) {
				continue;
			}

			if (jaVinculado(idRelacao)) {
				continue;
			}

			if (relacoesCalc.stream().anyMatch(r -> idRelacao.equals(r.getIdCorrespondenciaRelacao()))) {
				continue;
			}

			var crpRel = new Correspondencia();
			crpRel.getId().setIdEmpresa(relacao.getId().getIdEmpresa());
			crpRel.getId().setIdCorrespondencia(idRelacao);
			crpRel.setAssunto(relacao.getAssunto());
			crpRel.setNroDocumento(relacao.getNroDocumento());
			crpRel.setNroProcesso(relacao.getNroProcesso());

			var correspRelacao = new CorrespondenciaRelacao();
			correspRelacao.setTipo("CRP");
			correspRelacao.setIdCorrespondenciaRelacao(idRelacao);
			correspRelacao.setCorrespondenciaRelacao(crpRel);
			relacoesCalc.add(correspRelacao);
		}

	}

	public void fillRelacoesByProcesso() {
		var corresp = correspondencia;
		var idEmpresa = corresp.getId().getIdEmpresa();
		var nroProcesso = corresp.getNroProcesso();

		if (nroProcesso == null || nroProcesso.isEmpty()) {
			return;
		}

		var relacoes = correspondenciaService.findCorrespondenciasByProcessoOrCarta(idEmpresa, nroProcesso, null);

		if (relacoesCalc == null) {
			relacoesCalc = new ArrayList<>();
		}

		for (Correspondencia relacao : relacoes) {
			var idRelacao = relacao.getId().getIdCorrespondencia();

			if (idRelacao.equals(idCorrespondencia)) {
				continue;
			}

			if (jaVinculado(idRelacao)) {
				continue;
			}

			if (relacoesCalc.stream().anyMatch(r -> idRelacao.equals(r.getIdCorrespondenciaRelacao()))) {
				continue;
			}

			var crpRel = new Correspondencia();
			crpRel.getId().setIdEmpresa(relacao.getId().getIdEmpresa());
			crpRel.getId().setIdCorrespondencia(idRelacao);
			crpRel.setAssunto(relacao.getAssunto());
			crpRel.setNroDocumento(relacao.getNroDocumento());
			crpRel.setNroProcesso(relacao.getNroProcesso());

			var correspRelacao = new CorrespondenciaRelacao();
			correspRelacao.setTipo("CRP");
			correspRelacao.setIdCorrespondenciaRelacao(idRelacao);
			correspRelacao.setCorrespondenciaRelacao(crpRel);
			relacoesCalc.add(correspRelacao);
		}

	}

}
