/*
 * View-scoped backing bean for the screen that edits one launch (lancamento) of a contractual
 * obligation. initEdit reads the company, obligation and launch-sequence keys from the request. It
 * then loads or builds the launch together with its obligation, action plans, attachments,
 * responsible lists and screen configuration. The action methods (save, approve/reprove, close,
 * reopen, correspondence, plans, attachments) hand the work to the services and then reload the
 * affected lists from them. Navigation methods return redirect URLs built from the launch key.
 * Most actions dereference lancamento or obrigacao, so they depend on initEdit having run;
 * prepareAprovar must run before aprovarObrigacao and reprovarObrigacao.
 */
package br.com.galmetec.gesconsys.actions.obrigacao;

import br.com.galmetec.gesconsys.actions.core.BaseMBean;
import br.com.galmetec.gesconsys.actions.core.CoreMBean;
import br.com.galmetec.gesconsys.beans.core.ConfiguracaoInterfaceVO;
import br.com.galmetec.gesconsys.beans.core.TipoModulo;
import br.com.galmetec.gesconsys.beans.core.TipoRefCode;
import br.com.galmetec.gesconsys.beans.correspondencia.Correspondencia;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaBase;
import br.com.galmetec.gesconsys.beans.correspondencia.TipoStatusCorrespondencia;
import br.com.galmetec.gesconsys.beans.correspondencia.TipoStatusResponsavel;
import br.com.galmetec.gesconsys.beans.ged.Anexo;
import br.com.galmetec.gesconsys.beans.geral.Empresa;
import br.com.galmetec.gesconsys.beans.obrigacao.ObrigacaoAnexo;
import br.com.galmetec.gesconsys.beans.obrigacao.ObrigacaoLancamento;
import br.com.galmetec.gesconsys.beans.obrigacao.ObrigacaoLancamentoResponsavel;
import br.com.galmetec.gesconsys.beans.obrigacao.ObrigacaoPlanoAcao;
import br.com.galmetec.gesconsys.beans.obrigacao.TipoResponsavelObrigacao;
import br.com.galmetec.gesconsys.beans.obrigacao.TipoStatusLancamentoObrigacao;
import br.com.galmetec.gesconsys.beans.seguranca.Usuario;
import br.com.galmetec.gesconsys.beans.shared.ObrigacaoContratual;
import br.com.galmetec.gesconsys.beans.shared.ObrigacaoResponsavel;
import br.com.galmetec.gesconsys.beans.shared.TipoDocumento;
import br.com.galmetec.gesconsys.business.CoreService;
import br.com.galmetec.gesconsys.business.services.CadastroService;
import br.com.galmetec.gesconsys.business.services.ObrigacaoService;
import br.com.galmetec.gesconsys.business.services.SegurancaService;
import br.com.galmetec.gesconsys.exceptions.BusinessException;
import br.com.galmetec.gesconsys.ged.business.GedService;
import br.com.galmetec.gesconsys.utils.io.UploadedFileInfo;

import jakarta.annotation.PostConstruct;
import jakarta.faces.context.FacesContext;
import jakarta.faces.view.ViewScoped;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

import org.primefaces.event.FileUploadEvent;
import org.primefaces.model.file.UploadedFile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Registered as a Spring component under the name obrigacaoLctoMBean and marked view scoped, so
 * the fields below hold the state of one edit screen across its requests.
 */
@Component ("obrigacaoLctoMBean")
@ViewScoped
public class ObrigacaoLancamentoMBean
       extends BaseMBean
       implements Serializable {
	private static final long serialVersionUID = -5802223191020288672L;

	// Logger
	private Logger logger = LoggerFactory.getLogger(ObrigacaoLancamentoMBean.class);

	// Services
	@Autowired
	private CoreService coreService;
	@Autowired
	private CadastroService cadastroService;
	@Autowired
	private GedService gedService;
	@Autowired
	private ObrigacaoService obrigacaoService;
	@Autowired
	private CoreMBean coreMBean;
	@Autowired
	private SegurancaService segurancaService;

	// Company part of the launch key. initEdit takes it from the request, or else from the logged
	// user's company.
	private Integer idEmpresa;
	// Obligation id from the request. The launch lookup needs it together with seqLancamento.
	private Integer idObrigacao;
	
	// Launch sequence from the request. Zero or less skips the database lookup in initEdit.
	// entregarObrigacao also uses it as the key of the launch to deliver.
	private Integer seqLancamento;
	// Launch being edited. It stays null until initEdit finds or builds it; several actions return
	// early when it is null.
	private ObrigacaoLancamento lancamento;
	private ObrigacaoContratual obrigacao;
	private Empresa empresa;
	private List<ObrigacaoPlanoAcao> planosAcao;
	private ObrigacaoPlanoAcao planoAcao;
	private List<ObrigacaoResponsavel> obrigacaoResponsaveis;
	private ObrigacaoResponsavel obrigacaoResponsavel;
	// Per-launch approval rows, exposed to pages as getResponsaveisLancamento.
	// isResponsavelAprovacao reads them by position, alongside the responsaveis list.
	private List<ObrigacaoLancamentoResponsavel> aprovadoresLancamento;
	// Approval row chosen by prepareAprovar, which aprovarObrigacao and reprovarObrigacao act on.
	// getResponsavelLancamento and setResponsavelLancamento read and write this same field.
	private ObrigacaoLancamentoResponsavel responsavelAprovado;
	private List<ObrigacaoResponsavel> responsaveisObrigacao;
	private ObrigacaoResponsavel responsavelObrigacao;
	private ObrigacaoResponsavel responsavel;
	// Holds the new Anexo during an approval upload; it is replaced by the object that
	// gedService.createAnexo returns.
	private Anexo uploadTemp;
	// Repository root from coreService.getRepoPath. getPathFileUploadAnexo returns null while it
	// is unset.
	private String resourcePath;
	// Reprove reason typed on the page. reprovarObrigacao copies it onto the chosen approval row.
	private String reprovacao;
	private Anexo anexo;
	// Attachment row currently selected or just uploaded. removeAnexo deletes it, and
	// executeEncerrar counts it as closing evidence.
	private ObrigacaoAnexo anexoObrigacao;
	private Anexo anexoVisualizar;
	private List<ObrigacaoAnexo> anexos;
	// Marks for batch download and delete. It is final, so the same selection object lives for the
	// whole view.
	private final br.com.galmetec.gesconsys.utils.io.SelecaoAnexos selecaoAnexos =
	        new br.com.galmetec.gesconsys.utils.io.SelecaoAnexos();
	// APROVADOR responsibles loaded with the launch's ids, and only once the launch has a
	// sequence. isResponsavelAprovacao matches it by index against aprovadoresLancamento.
	private List<ObrigacaoResponsavel> responsaveis;
	private List<ObrigacaoResponsavel> aprovadores;
	private List<TipoDocumento> tiposDocumento;
	// Document type for a new correspondence. prepareAddCorresp preselects it from the obligation,
	// and gerarCorrespondencia passes it to the service.
	private Integer idTipoDocumento;
	// Display name of the user whose id the launch stores as idResponsavelEntrega; initEdit fills
	// it and the usuario field.
	private String responsavelEntrega;
	private Usuario usuario;
	
	// Letter number or correspondence id typed for a delivery, with Lombok-generated accessors.
	// entregarObrigacao passes it to encerrarObrigacaoByCorrespondencia.
	@Getter
	@Setter
	private String nroCartaIdCorresp;
	// Screen configuration keyed by class code; hasColumn reads only the "OBR" entry.
	private Map<String, ConfiguracaoInterfaceVO> configTelaMap;
	public ObrigacaoLancamentoMBean() {
	}

	public Integer getIdEmpresa() {
		return idEmpresa;
	}
	public void setIdEmpresa(Integer idEmpresa) {
		this.idEmpresa = idEmpresa;
	}
	public Integer getIdObrigacao() {
		return idObrigacao;
	}
	public void setIdObrigacao(Integer idObrigacao) {
		this.idObrigacao = idObrigacao;
	}
	public List<ObrigacaoPlanoAcao> getPlanosAcao() {
		return planosAcao;
	}
	public void setPlanosAcao(List<ObrigacaoPlanoAcao> planosAcao) {
		this.planosAcao = planosAcao;
	}

	public ObrigacaoPlanoAcao getPlanoAcao() {
		return planoAcao;
	}
	public void setPlanoAcao(ObrigacaoPlanoAcao planoAcao) {
		this.planoAcao = planoAcao;
	}
	public List<ObrigacaoResponsavel> getObrigacaoResponsaveis() {
		return obrigacaoResponsaveis;
	}
	public void setObrigacaoResponsaveis(
			List<ObrigacaoResponsavel> obrigacaoResponsaveis) {
		this.obrigacaoResponsaveis = obrigacaoResponsaveis;
	}

	public ObrigacaoResponsavel getObrigacaoResponsavel() {
		return obrigacaoResponsavel;
	}
	public void setObrigacaoResponsavel(ObrigacaoResponsavel obrigacaoResponsavel) {
		this.obrigacaoResponsavel = obrigacaoResponsavel;
	}
	public Integer getSeqLancamento() {
		return seqLancamento;
	}
	public void setSeqLancamento(Integer seqLancamento) {
		this.seqLancamento = seqLancamento;
	}
	public ObrigacaoLancamento getLancamento() {
		return lancamento;
	}
	public ObrigacaoContratual getObrigacao() {
		return obrigacao;
	}
	public Empresa getEmpresa() {
		return empresa;
	}
	// Pages read the per-launch approval rows under this name, although the field is
	// aprovadoresLancamento.
	public List<ObrigacaoLancamentoResponsavel> getResponsaveisLancamento() {
		return aprovadoresLancamento;
	}
	public void setResponsaveisLancamento(List<ObrigacaoLancamentoResponsavel> obrigacaoAprovadores) {
		this.aprovadoresLancamento = obrigacaoAprovadores;
	}
	public ObrigacaoLancamentoResponsavel getResponsavelAprovado() {
		return responsavelAprovado;
	}
	public void setResponsavelAprovado(
			ObrigacaoLancamentoResponsavel responsavelAprovado) {
		this.responsavelAprovado = responsavelAprovado;
	}
	public List<ObrigacaoResponsavel> getResponsaveisObrigacao() {
		return responsaveisObrigacao;
	}
	public void setResponsaveisObrigacao(
			List<ObrigacaoResponsavel> responsaveisObrigacao) {
		this.responsaveisObrigacao = responsaveisObrigacao;
	}
	public ObrigacaoResponsavel getResponsavelObrigacao() {
		return responsavelObrigacao;
	}
	public void setResponsavelObrigacao(ObrigacaoResponsavel responsavelObrigacao) {
		this.responsavelObrigacao = responsavelObrigacao;
	}
	public ObrigacaoResponsavel getResponsavel() {
		return responsavel;
	}
	public void setResponsavel(ObrigacaoResponsavel responsavel) {
		this.responsavel = responsavel;
	}
	public Anexo getUploadTemp() {
		return uploadTemp;
	}
	public void setUploadTemp(Anexo uploadTemp) {
		this.uploadTemp = uploadTemp;
	}
	public ObrigacaoLancamentoResponsavel getResponsavelLancamento() {
		return responsavelAprovado;
	}
	public void setResponsavelLancamento(
			ObrigacaoLancamentoResponsavel responsavelLancamento) {
		this.responsavelAprovado = responsavelLancamento;
	}
	public String getResourcePath() {
		return resourcePath;
	}

	public String getReprovacao() {
		return reprovacao;
	}
	public void setReprovacao(String reprovacao) {
		this.reprovacao = reprovacao;
	}
	public List<ObrigacaoResponsavel> getResponsaveis() {
		return responsaveis;
	}
	public void setResponsaveis(List<ObrigacaoResponsavel> responsaveis) {
		this.responsaveis = responsaveis;
	}
	public Anexo getAnexo() {
		return anexo;
	}
	public void setAnexo(Anexo anexo) {
		this.anexo = anexo;
	}
	public ObrigacaoAnexo getAnexoObrigacao() {
		return anexoObrigacao;
	}
	public void setAnexoObrigacao(ObrigacaoAnexo anexoObrigacao) {
		this.anexoObrigacao = anexoObrigacao;
	}
	public List<ObrigacaoAnexo> getAnexos() {
		return anexos;
	}

	public br.com.galmetec.gesconsys.utils.io.SelecaoAnexos getSelecaoAnexos() {
	    return selecaoAnexos;
	}

	// Derives a list of Anexo from the current attachment rows through SelecaoAnexos.baixaveis,
	// using ObrigacaoAnexo::getAnexo. The list is recomputed on every call rather than cached.
	public List<Anexo> getAnexosDownload() {
	    return br.com.galmetec.gesconsys.utils.io.SelecaoAnexos
	            .baixaveis(anexos, ObrigacaoAnexo::getAnexo);
	}

	public void setAnexos(List<ObrigacaoAnexo> anexos) {
		this.anexos = anexos;
	}
	public List<TipoDocumento> getTiposDocumento() {
		return tiposDocumento;
	}
	public void setTiposDocumento(List<TipoDocumento> tiposDocumento) {
		this.tiposDocumento = tiposDocumento;
	}
	public Integer getIdTipoDocumento() {
		return idTipoDocumento;
	}
	public void setIdTipoDocumento(Integer idTipoDocumento) {
		this.idTipoDocumento = idTipoDocumento;
	}	
	public String getResponsavelEntrega() {
		return responsavelEntrega;
	}

	public void setResponsavelEntrega(String responsavelEntrega) {
		this.responsavelEntrega = responsavelEntrega;
	}

	public Usuario getUsuario() {
		return usuario;
	}

	public void setUsuario(Usuario usuario) {
		this.usuario = usuario;
	}
	
	// Only logs. Loading is left to initEdit, which reads the request parameters.
	@PostConstruct
	public void init() {
		logger.debug("Iniciando ObrigacaoLancamentoMBean...");
	}

	public void initEdit() {
		// A non-numeric parameter makes Integer.valueOf throw NumberFormatException, which is not
		// a BusinessException, so the catch block below does not handle it.
		Map<String, String> params = FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap();
		
		// The keys are cleared first so that a parameter missing from this request cannot keep a
		// value from an earlier request of the same view.
		this.idEmpresa = null;
		this.idObrigacao = null;
		this.seqLancamento = null;
		if (params.containsKey("idEmpresa"))
			this.idEmpresa = Integer.valueOf(params.get("idEmpresa"));
		if (params.containsKey("idObrigacao"))
			this.idObrigacao = Integer.valueOf(params.get("idObrigacao"));
		if (params.containsKey("seqLancamento"))
			this.seqLancamento = Integer.valueOf(params.get("seqLancamento"));
		// Example: with no idEmpresa parameter, the company id comes from coreMBean's logged
		// user-company link.
		if (this.idEmpresa == null)
			this.idEmpresa = coreMBean.getEmpresaUser().getId().getIdEmpresa();
		try {
			// Core
			this.resourcePath = coreService.getRepoPath(idEmpresa);
			this.empresa = coreService.getEmpresaById(idEmpresa);
			// The configuration must be loaded before the page calls hasColumn, which treats a
			// missing map as showing every column.
			createConfigInterface();
			
			// Obrigação
			if (this.idObrigacao != null && this.seqLancamento != null) {
				// Example: seqLancamento=0 skips the lookup, so on a fresh view lancamento is
				// still null and the else branch builds a new launch holding only the company and
				// obligation ids.
				if (this.seqLancamento > 0)
					lancamento = obrigacaoService.getLancamentoById(idEmpresa, idObrigacao, seqLancamento);
				if (lancamento != null) {
					this.obrigacao = lancamento.getObrigacao();
					this.planosAcao = obrigacaoService.findPlanosAcao(idEmpresa, idObrigacao, seqLancamento);
					// Attachments are fetched with the key of the loaded launch rather than the
					// raw parameters.
					this.anexos = obrigacaoService.findAnexos(lancamento.getId().getIdEmpresa(), lancamento.getId().getIdObrigacao(), 
							lancamento.getId().getSequencia());
					if (lancamento.getIdResponsavelEntrega() != null) {
						usuario = segurancaService.getUsuarioById(lancamento.getIdResponsavelEntrega());
						responsavelEntrega = usuario.getNome();
					}
				} else {
					// A new launch has no sequence, so initResponsaveis will not load the
					// per-launch lists for it.
					lancamento = new ObrigacaoLancamento();
					lancamento.getId().setIdEmpresa(idEmpresa);
					lancamento.getId().setIdObrigacao(idObrigacao);
					this.obrigacao = obrigacaoService.getById(idEmpresa, idObrigacao);
					lancamento.setObrigacao(obrigacao);
				}
			}
			
			// Verifica se alterar data prevista
			isAlterarDataPrevista();
			
			// Inicia as listas de resposáveis
			initResponsaveis();
		} catch(BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Erro carregando", bizExc);
		}
	}
	
	/**
	 * Inicia a configuração da tela, indicando campos que não vão aparecer
	 * conforme especificado na classe de configuração por id empresa.
	 */	
	private void createConfigInterface() {
		// Configuration is looked up for the obligations module, the current company and the page
		// name "obrigacaoContratual".
		String pageName = "obrigacaoContratual";
		configTelaMap = coreService.findConfiguracaoInterfaceByFluxo(TipoModulo.OBRIGACOES, idEmpresa, pageName);
	}

	// On success, sets a flash message so it survives the redirect to the consultation page. On
	// failure, returns null to stay on the same view with the error shown.
	public String save() {
		logger.debug("Salvando lançamento da obrigação...");
		try {
			obrigacaoService.saveLancamento(this.lancamento, coreMBean.getUsuario().getId());

			this.addFlashMessage("growl", "Salvando", "Lançamento da obrigação salvo com sucesso.");
			return "/pages/obrigacao/consultaObrigacoes.faces?faces-redirect=true";
		} catch(BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			this.addErrorMessage(null, "Erro salvando", bizExc);
			return null;
		}
	}

	public String cancel() {
		logger.debug("Cancelando a edição de um lançamento de obrigação...");
		return "/pages/obrigacao/consultaObrigacoes.faces?faces-redirect=true";
	}
	
	/**
	 * Aprova a obrigação.
	 */
	public void aprovarObrigacao() {
		logger.debug("Executando aprovarObrigacao...");
		
		try {
			// responsavelAprovado must already be set by prepareAprovar. The approver's user id is
			// stamped on the row before the service call, and initResponsaveis then reloads the
			// lists so the approval buttons reflect the new status.
			responsavelAprovado.setIdUsuarioAprovacao(coreMBean.getUsuario().getId());
			obrigacaoService.aprovarObrigacao(lancamento, responsavelAprovado, coreMBean.getUsuario().getId());
			
			// Atualiza as listas de resposáveis
			initResponsaveis();
		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Aprovação", bizExc);
		}
	}
	/**
	 * Reprova a obrigação.
	 */
	public void reprovarObrigacao() {
		logger.debug("Executando aprovarObrigacao...");
		
		try {
			// The reason text and the reprover's id are written onto the chosen row before the
			// service records the reproval. The lists are then reloaded in the same way as for an
			// approval.
			responsavelAprovado.setReprovacao(reprovacao);
			responsavelAprovado.setIdUsuarioReprovacao(coreMBean.getUsuario().getId());
			this.obrigacaoService.reprovarObrigacao(this.lancamento, responsavelAprovado, coreMBean.getUsuario().getId());
			
			// Atualiza as listas de resposáveis
			initResponsaveis();
		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Aprovação", bizExc);
		}
	}
	
	/**
	 * Faz o upload dos anexos como evidência
	 */
	public void handleUploadAprovacao(FileUploadEvent event) {
		logger.debug("Efetuando upload Anexo, arquivo=" + event.getFile().getFileName());
		
		this.uploadTemp = new Anexo();
		this.uploadTemp.getId().setIdEmpresa(obrigacao.getId().getIdEmpresa());
		
		Integer idArea = null;
		if (obrigacao != null)
			idArea = obrigacao.getIdArea();
		
		UploadedFile file = event.getFile();
		// try-with-resources closes the upload stream once createAnexo returns or throws. An
		// IOException from opening the stream is shown through its message.
		try (InputStream istream = file.getInputStream()) {
			UploadedFileInfo fileInfo = new UploadedFileInfo(
					file.getFileName(),
					file.getContentType(),
					file.getSize(),
					istream
					);
			// Stores the file in the GED under the obligations module, in the
			// "Obrigações\Aprovações\Anexos" folder, with the obligation's area and the current
			// user and time. The attachment list is then reloaded for the whole obligation, with a
			// null sequence.
			uploadTemp = gedService.createAnexo(uploadTemp.getId().getIdEmpresa(), TipoModulo.OBRIGACOES.getSigla(),
					"Aprovações", null, "Obrigações\\Aprovações\\Anexos", null, idArea, fileInfo, coreMBean.getUsuario().getId(), 
					LocalDateTime.now(), null, null);
			// Atualiza anexos da lista
			this.anexos = obrigacaoService.findAnexos(obrigacao.getId().getIdEmpresa(), obrigacao.getId().getIdObrigacao(), null);
		} catch(BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Erro upload", bizExc);
		} catch (IOException ioExc) {
			logger.error("ioExc", ioExc);
			addErrorMessage(null, "Erro upload", ioExc.getMessage());
		}
	}
	
	/**
	 * Faz o upload dos anexos como evidência
	 */
	public void handleUploadAnexoObrigacao(FileUploadEvent event) {
		logger.debug("Efetuando upload AnexoObrigacao, arquivo = " + event.getFile().getFileName());
		// The link row takes its company and obligation from the obligation and its launch
		// sequence from the current launch, so the launch must already be loaded.
		anexoObrigacao = new ObrigacaoAnexo();
		anexoObrigacao.getId().setIdObrigacao(obrigacao.getId().getIdObrigacao());
		anexoObrigacao.getId().setIdEmpresa(obrigacao.getId().getIdEmpresa());
		anexoObrigacao.setSeqLancamento(lancamento.getId().getSequencia());
		
		Integer idArea = null;
		if (obrigacao != null)
			idArea = obrigacao.getIdArea();
		
		UploadedFile file = event.getFile();
		try (InputStream istream = file.getInputStream()) {
			UploadedFileInfo fileInfo = new UploadedFileInfo(
					file.getFileName(),
					file.getContentType(),
					file.getSize(),
					istream
					);
			// Creates the GED file first; its generated idAnexo is then copied into the link row
			// before the row is registered.
			Anexo anexo = gedService.createAnexo(lancamento.getId().getIdEmpresa(), TipoModulo.OBRIGACOES.getSigla(),
					"Arquivos", null, "Obrigações\\Anexos", null, 
					idArea, fileInfo, coreMBean.getUsuario().getId(),
					LocalDateTime.now(), null, null);
			anexoObrigacao.setIdAnexo(anexo.getId().getIdAnexo());
			anexoObrigacao.setAnexo(anexo);
			// Registration passes the user id from the logged user-company link, while the GED
			// call above uses coreMBean's user id. Afterwards the attachment list is reloaded for
			// this launch only.
			obrigacaoService.registraUploadAnexoObrigacao(anexoObrigacao, anexo, coreMBean.getEmpresaUser().getId().getIdUsuario());
			// Atualiza anexos da lista
			this.anexos = obrigacaoService.findAnexos(obrigacao.getId().getIdEmpresa(), obrigacao.getId().getIdObrigacao(), lancamento.getId().getSequencia());
		} catch(BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Erro upload", bizExc);
		} catch (IOException ioExc) {
			logger.error("ioExc", ioExc);
			addErrorMessage(null, "Erro upload", ioExc.getMessage());
		}	
	}
	
	// Builds the path for the currently selected attachment row.
	public String getPathFileUploadAnexo() {
		return getPathFileUploadAnexo(anexoObrigacao);
	}
	
	// Builds resourcePath/sigla/yyyy/MM/OBR-nnnn_A-id.ext from the row's registration time.
	// Example: year 7 pads to 0007, month 3 to 03, and obligation 42 to OBR-0042 (ids above 9999
	// keep all their digits). With idAnexo 17 and extension "PDF", the name ends in
	// OBR-0042_A-17.pdf. The obligation number comes from the obrigacao field, not from the row.
	public String getPathFileUploadAnexo(ObrigacaoAnexo obrigacaoAnexo) {
		if (this.resourcePath == null)
			return null;
		
		// An argument row takes precedence; otherwise the selected row is used. Without either, or
		// with a row that has no id, the result is null.
		ObrigacaoAnexo anexo = null;
		if (obrigacaoAnexo != null)
			anexo = obrigacaoAnexo;
		else
			anexo = this.anexoObrigacao;
		
		if (anexo == null || anexo.getId() == null)
			return null;
		StringBuilder outputPath = new StringBuilder();
		outputPath.append(resourcePath).append(File.separator);
		outputPath.append(TipoModulo.OBRIGACOES.getSigla()).append(File.separator);
		
		LocalDateTime dataRepo = anexo.getDatHorCadastro();
		outputPath.append(String.format("%04d", dataRepo.getYear())).append(File.separator);
		outputPath.append(String.format("%02d", dataRepo.getMonthValue())).append(File.separator);
		// Arquivo
		outputPath.append("OBR-").append(String.format("%04d", obrigacao.getId().getIdObrigacao()));
		outputPath.append("_").append("A-").append(anexo.getIdAnexo());
		outputPath.append(".");
		outputPath.append(anexo.getAnexo().getExtensao().toLowerCase());
		
		// Backslashes become forward slashes, so the path comes out the same when File.separator
		// is a backslash.
		return outputPath.toString().replace("\\", "/");
	}		
	
	/**
	 * Verifica se o usuário logado é o responsável do lançamento de obrigação.
	 * 
	 * @return
	 */
	public Boolean isResponsavelAprovacao(ObrigacaoLancamentoResponsavel responsavel) {
		if (lancamento == null)
			return false;

		Boolean aprovar = true;
		Integer seqAprovar = null;
		// Finds the first PENDENTE approval row whose position also exists in responaveis, and
		// takes the sequence of the responsible at that same position as the seat whose turn it
		// is. Example: statuses [APROVADO, PENDENTE, PENDENTE] with responsible sequences [1, 2,
		// 3] give seqAprovar = 2. When no row is pending, seqAprovar stays null and the result is
		// false.
		for (int idx = 0; idx < aprovadoresLancamento.size(); idx++)
			if (this.aprovadoresLancamento.get(idx).getStatus().equals(TipoStatusResponsavel.PENDENTE.getCode()) && responsaveis.size() > idx) {
				seqAprovar = responsaveis.get(idx).getId().getSequencia(); 
				break;
			}
		// The given row qualifies only if its seqResponsavel matches the seat whose turn it is and
		// its idResponsavel is the logged user.
		aprovar = responsavel.getId().getSeqResponsavel() != null && responsavel.getId().getSeqResponsavel().equals(seqAprovar);
		if (aprovar) {
			Integer userId = coreMBean.getUsuario().getId();
			aprovar = responsavel.getIdResponsavel().equals(userId);
		}
		if (aprovar) {
			// Algum aprovador já reprovou?
			Boolean reprovado = false;
			// A single REPROVADO row anywhere in the launch blocks further approval, even for the
			// user whose turn it is.
			for (int idx = 0; idx < this.aprovadoresLancamento.size(); idx++)
				if (this.aprovadoresLancamento.get(idx).getStatus().equals(TipoStatusResponsavel.REPROVADO.getCode())) {
					reprovado = true;
					break;
				}
			if (reprovado)
				return false;
			else
				return aprovar;
		} else 
			return aprovar;
	}
	
	/**
	 * Inicia a lista de responsáveis
	 */
	public void initResponsaveis() {
		logger.debug("Iniciando responsáveis...");
		try {
			// The three obligation-level lists are always reloaded. The per-launch lists are
			// reloaded only for a saved launch, one with a sequence; otherwise they keep their
			// earlier values.
			this.obrigacaoResponsaveis = obrigacaoService.findResponsaveis(idEmpresa, idObrigacao, null);
			
			// Responsáveis do cadastro da obrigação
			this.aprovadores = obrigacaoService.findResponsaveis(idEmpresa, idObrigacao, TipoResponsavelObrigacao.APROVADOR);
			this.responsaveisObrigacao = obrigacaoService.findResponsaveis(idEmpresa, idObrigacao, TipoResponsavelObrigacao.RESPONSAVEL);
			
			// Responsáveis do lançamento
			if (lancamento != null && lancamento.getId().getSequencia() != null) {
				this.aprovadoresLancamento = obrigacaoService.findResponsaveisLancamentoByObrigacao(
						lancamento.getId().getIdEmpresa(), lancamento.getId().getIdObrigacao(), 
						lancamento.getId().getSequencia());
				
				// Uses the same APROVADOR query as the aprovadores list, but with the launch's
				// ids. isResponsavelAprovacao reads this list by index.
				this.responsaveis = obrigacaoService.findResponsaveis(
						lancamento.getId().getIdEmpresa(), lancamento.getId().getIdObrigacao(), 
						TipoResponsavelObrigacao.APROVADOR);
			}
		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			// Any service failure here shows one generic message, and the lists that had not yet
			// been reassigned keep their old contents.
			addErrorMessage(null, "Responsáveis", "Erro carregando responsáveis.");
		}
	}
	
	/**
	 * Prepara para aprovar ou reprovar a obrigação.
	 * @param resp
	 */
	public void prepareAprovar(ObrigacaoLancamentoResponsavel resp) {
		// A null argument keeps the previous selection rather than clearing it.
		if (resp == null)
			return;
		
		this.responsavelAprovado = resp;
	}
	
	public void validarAnexo() {
		
	}
	
	public String executeEncerrar() {
		logger.debug("Executando encerramento da obrigação contratual...");
		
		if (lancamento == null)
			return null;
		Integer idEmpresa = this.lancamento.getId().getIdEmpresa();
		// A company-level reference setting decides whether closing requires evidence. A null or
		// false value skips the attachment check.
		Boolean evidenciaEncerrar = (Boolean)coreService.getRefValueByName(idEmpresa, TipoRefCode.OBRIGACAO_EVIDENCIA_ENCERRAMENTO); 
		if (evidenciaEncerrar != null && evidenciaEncerrar)
			if (anexoObrigacao == null && (anexos == null || anexos.isEmpty())) {
				addErrorMessage("msgEncerrar", "Error", "Adicione um anexo para encerrar.");
				return null;
			}
		if (lancamento != null) {
			try {
				// Passes the execution date in two argument positions, along with the observation
				// text and the ENCERRADO status code. A positive count redirects to this same edit
				// page with the launch key, so it reloads with the new status; a count of zero
				// stays on the page.
				if (obrigacaoService.executeEncerrar(idEmpresa, lancamento.getId().getIdObrigacao(), lancamento.getId().getSequencia(), 
						this.lancamento.getDatExecucao(), this.lancamento.getDatExecucao(), 
						this.lancamento.getObservacaoEncerramento(),
						TipoStatusLancamentoObrigacao.ENCERRADO.getCode(), true) > 0) {
					StringBuilder fwdPage = new StringBuilder();
					fwdPage.append("/pages/obrigacao");
					fwdPage.append("/obrigacaoLancamentoEdit.faces");
					fwdPage.append("?faces-redirect=true");
					fwdPage.append("&idEmpresa=").append(idEmpresa);
					fwdPage.append("&idObrigacao=").append(lancamento.getId().getIdObrigacao());
					fwdPage.append("&seqLancamento=").append(lancamento.getId().getSequencia());
					
					return fwdPage.toString();
				}
			} catch (BusinessException bizExc) {
				logger.error("bizExc", bizExc);
				addErrorMessage(null, "Encerrar Obrigação", bizExc);
				return null;
			}
		}
		return null;
	}
	
	public void removeAnexo() {
		logger.debug("Executando removeAnexo()...");
		if (this.anexoObrigacao == null) {
			this.addErrorMessage(null, null, "Selecione um anexo para remover.");
			return;
		}
		try {
			// The service takes the obligation id before the company id. After a successful
			// removal, the list is reloaded for the row's launch and the selection is cleared.
			if (obrigacaoService.removeAnexo(anexoObrigacao.getId().getIdObrigacao(), anexoObrigacao.getId().getIdEmpresa(), anexoObrigacao.getId().getSequencia(), coreMBean.getUsuario().getId(), this.getIPExterno())) {
				this.anexos = obrigacaoService.findAnexos(anexoObrigacao.getId().getIdEmpresa(), anexoObrigacao.getId().getIdObrigacao(), anexoObrigacao.getSeqLancamento());
				this.anexoObrigacao = null;
				this.addFlashMessage("growl", "Exclusão", "Documento foi excluído com sucesso");
			} else
				this.addErrorMessage(null, "Erro", "Não foi possivel excluir o documento selecionado");
		} catch(BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			this.addErrorMessage(null, "Erro removendo documento", bizExc);
		}
	}

	/** Exclui um anexo da grade de anexos do lançamento. */
	public void excluirAnexoLinha(ObrigacaoAnexo linha) {
	    // Sends the single row through the same batch helper as the multi-row delete. List.of
	    // throws NullPointerException if the row is null.
	    exibirResultadoExclusao(br.com.galmetec.gesconsys.faces.models.ExclusaoLote.excluir(
	            List.of(linha), l -> l.getAnexo().getNome(), this::excluirAnexo));
	}

	/** Exclui em lote os anexos marcados. */
	public void excluirAnexosSelecionados() {
	    // Collects the rows of anexos whose Anexo is marked in selecaoAnexos, using
	    // ObrigacaoAnexo::getAnexo to match them.
	    List<ObrigacaoAnexo> alvo = selecaoAnexos.linhasMarcadas(anexos,
	            ObrigacaoAnexo::getAnexo);
	    exibirResultadoExclusao(br.com.galmetec.gesconsys.faces.models.ExclusaoLote
	            .excluir(alvo, l -> l.getAnexo().getNome(), this::excluirAnexo));
	}

	private void excluirAnexo(ObrigacaoAnexo linha) {
	    // Deleter for one row, used by ExclusaoLote. It hands falharSe the negation of
	    // removeAnexo's result together with the message to show.
	    br.com.galmetec.gesconsys.faces.models.ExclusaoLote.falharSe(
	            !obrigacaoService.removeAnexo(linha.getId().getIdObrigacao(),
	                    linha.getId().getIdEmpresa(), linha.getId().getSequencia(),
	                    coreMBean.getUsuario().getId(), getIPExterno()),
	            "Não foi possível excluir o documento.");
	}

	private void exibirResultadoExclusao(
	        br.com.galmetec.gesconsys.faces.models.ExclusaoLote.Resultado<ObrigacaoAnexo> r) {
	    // An empty result changes nothing, not even the selection.
	    if (r.isVazio()) {
	        return;
	    }
	    // The key for reloading the list comes from the first deleted row or, if none was deleted,
	    // from the first failed row. All rows in one grid share the same launch.
	    ObrigacaoAnexo ref = r.excluidos().isEmpty()
	            ? r.falhas().get(0).item() : r.excluidos().get(0);
	    this.anexos = obrigacaoService.findAnexos(ref.getId().getIdEmpresa(),
	            ref.getId().getIdObrigacao(), ref.getSeqLancamento());
	    this.anexoObrigacao = null;
	    // Only deleted attachments are unmarked, so failed rows stay selected. A full success
	    // gives a normal flash message and a partial result gives a warning.
	    this.selecaoAnexos.desmarcar(r.excluidos().stream()
	            .map(ObrigacaoAnexo::getAnexo).toList());
	    if (r.isTudoCerto()) {
	        addFlashMessage("growl", "Exclusão", r.getMensagem());
	    } else {
	        addFlashWarningMessage("growl", "Exclusão", r.getMensagem());
	    }
	}

	public void visualizarAnexo(ObrigacaoAnexo arq) {
	    // A null row clears the viewer.
	    anexoVisualizar = (arq == null) ? null : arq.getAnexo();
	}

	/** Pré-visualiza o anexo de um responsável do lançamento. */
	public void visualizarAnexoResponsavel(ObrigacaoLancamentoResponsavel resp) {
	    anexoVisualizar = (resp == null) ? null : resp.getAnexo();
	}

	/** Anexo carregado no visualizador. */
	public Anexo getAnexoVisualizar() {
	    return anexoVisualizar;
	}
	
	/**
	 * Retorna o status da obrigação, considerando se integra com correspondência.
	 * @return
	 */
	public String getStatusObrigacaoDesc() {
		if (lancamento == null || obrigacao == null)
			return null;
		// Obligations that do not integrate with correspondence show the launch's own status
		// description.
		if (!obrigacao.getIntegraCorrespondenciaBool()) {
			return lancamento.getStatusDesc();
			
		} else {
			CorrespondenciaBase corresp = lancamento.getCorrespondencia();
			if (corresp != null) {
				StringBuilder statusDesc = new StringBuilder("Correspondência: ");
				// While the correspondence is in ANDAMENTO, its approval status is shown instead
				// of its general status; either one follows the "Correspondência: " prefix.
				if (corresp.getStatus().equals(TipoStatusCorrespondencia.ANDAMENTO.getCode()))
					statusDesc.append(corresp.getStatusAprovacaoDesc());
				else
					statusDesc.append(corresp.getStatusDesc());
				return statusDesc.toString();
			} else {
				// Without a correspondence, only the ENCERRADO code shows "Encerrado"; every other
				// status reads as waiting for correspondence.
				if (lancamento.getStatus().equals(TipoStatusLancamentoObrigacao.ENCERRADO.getCode()))
					return "Encerrado";
				else
					return "Pendente, aguardando correspondência";
			}
		}
	}
	
	public String gerarCorrespondencia() {
		logger.debug("Init gerar correspondência...");
		try {
			// Uses the launch key, the document type chosen in prepareAddCorresp, and the user, IP
			// and session from coreMBean. A null correspondence keeps the current view; otherwise
			// the page redirects to the new correspondence's edit page.
			Correspondencia correspondencia = obrigacaoService.createCorrespondencia(lancamento.getId().getIdEmpresa(),
					lancamento.getId().getIdObrigacao(), lancamento.getId().getSequencia(), idTipoDocumento,
					coreMBean.getUsuario().getId(), coreMBean.getSessao().getIpAcesso(), coreMBean.getSessao().getSessionId());
			if (correspondencia == null)
				return null;
			StringBuilder fwdPage = new StringBuilder();
			fwdPage.append("/pages/correspondencias");
			fwdPage.append("/correspondenciaEdit.faces");
			fwdPage.append("?faces-redirect=true");
			fwdPage.append("&idEmpresa=").append(lancamento.getId().getIdEmpresa());
			fwdPage.append("&idCorrespondencia=").append(correspondencia.getId().getIdCorrespondencia());
			return fwdPage.toString();
		} catch(BusinessException bizExc) {
			addErrorMessage(null, "Erro gerando correspondência.", bizExc);
			logger.error("bizExc", bizExc);
			return null;
		}
	}
	
	public String acessarCorrespondencia() {
		logger.debug("Init acessar correspondência...");
		// Navigation happens only when the launch already points to a correspondence; otherwise
		// the method returns null and the page stays.
		if (lancamento == null || lancamento.getId() == null || lancamento.getIdCorrespondencia() == null)
			return null;
		try {
			StringBuilder fwdPage = new StringBuilder();
			fwdPage.append("/pages/correspondencias");
			fwdPage.append("/correspondenciaEdit.faces");
			fwdPage.append("?faces-redirect=true");
			fwdPage.append("&idEmpresa=").append(lancamento.getId().getIdEmpresa());
			fwdPage.append("&idCorrespondencia=").append(lancamento.getIdCorrespondencia());
			return fwdPage.toString();
		} catch(BusinessException bizExc) {
			addErrorMessage(null, "Erro acessando correspondência.", bizExc);
			logger.error("bizExc", bizExc);
			return null;
		}
	}
	
	public void preparePlanoAcao() {
		if (lancamento == null)
			return;
		// The new plan takes the launch's company, obligation and sequence as its key, today as
		// its date, and the logged user as its responsible when one exists.
		planoAcao = new ObrigacaoPlanoAcao();
		planoAcao.getId().setIdEmpresa(lancamento.getId().getIdEmpresa());
		planoAcao.getId().setIdObrigacao(lancamento.getId().getIdObrigacao());
		planoAcao.getId().setSeqLancamento(lancamento.getId().getSequencia());
		planoAcao.setDatPlano(LocalDate.now());
		Usuario user = coreMBean.getUsuario();
		if (user != null) {
			planoAcao.setIdResponsavel(user.getId());
			planoAcao.setResponsavel(user);
		}
	}
	
	public void prepareEditPlanoAcao() {
		if (planoAcao == null)
			return;
	}
	
	public void addPlanoAcao() {
		try {
			// After saving, the plan list is reloaded with the plan's own key parts. The plan
			// stays selected, so the form keeps its values.
			obrigacaoService.savePlanoAcao(planoAcao, coreMBean.getUsuario().getId());
			planosAcao = obrigacaoService.findPlanosAcao(planoAcao.getId().getIdEmpresa(), planoAcao.getId().getIdObrigacao(), 
					planoAcao.getId().getSeqLancamento());
			addFlashMessage("growl", "Salvando", "Plano de ação salvo com sucesso.");
		} catch(BusinessException bizExc) {
			addErrorMessage(null, "Erro adicionando plano de ação.", bizExc);
			logger.error("bizExc", bizExc);
		}
	}
	
	public void removePlanoAcao() {
		logger.debug("Executando removePlanoAcao()...");
		if (this.planoAcao == null) {
			this.addErrorMessage(null, null, "Selecione um plano de ação para remover.");
			return;
		}
		try {
			// The plan is identified by four key parts: company, obligation, launch sequence and
			// plan sequence. A false result leaves the selection and the list unchanged.
			if (obrigacaoService.removePlanoAcao(planoAcao.getId().getIdEmpresa(), planoAcao.getId().getIdObrigacao(), 
					planoAcao.getId().getSeqLancamento(), planoAcao.getId().getSequencia(), 
					coreMBean.getUsuario().getId(), this.getIPExterno())) {
				this.planosAcao = obrigacaoService.findPlanosAcao(planoAcao.getId().getIdEmpresa(), planoAcao.getId().getIdObrigacao(), 
						planoAcao.getId().getSeqLancamento());
				this.planoAcao = null;
				this.addFlashMessage("growl", "Exclusão", "Plano de Ação foi excluído com sucesso");
			} else
				this.addErrorMessage(null, "Erro", "Não foi possivel excluir o plano de ação selecionado");
		} catch(BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			this.addErrorMessage(null, "Erro removendo plano de ação", bizExc);
		}
	}
	
	public String viewConfiguracao() {
		if (lancamento == null)
			return null;
        StringBuilder fwdPage = new StringBuilder();
        fwdPage.append("/pages/obrigacao");
        fwdPage.append("/obrigacaoContratualEdit.faces");
        fwdPage.append("?faces-redirect=true");
        // Redirects to the obligation's configuration page, keyed only by company and obligation.
        fwdPage.append("&idEmpresa=").append(lancamento.getId().getIdEmpresa());
        fwdPage.append("&idObrigacao=").append(lancamento.getId().getIdObrigacao());
		
        return fwdPage.toString();
	}
	
	/**
	 * Exibe o campo prioridade, com base no status do lançamento.
	 * @param lcto
	 * @return
	 */
	public Boolean showPrioridade(ObrigacaoLancamento lcto) {
		if (lcto != null) {
			if (lcto.getPrioridade() == null)
				return true;
			// Priority is hidden only when it is 0 and the status code is below 2. Example:
			// priority 0 with status 1 gives false, priority 0 with status 2 gives true, and
			// priority 3 or a null priority gives true.
			if (lcto.getPrioridade().equals(0) && lcto.getStatus() < 2)
				return false;
		}
		return true;
	}
	
	public void prepareAddCorresp() {
		logger.debug("Iniciando prepareAddCorresp...");
		// Lists the company's document types of class "OBR" for the correspondence dialog.
		tiposDocumento = cadastroService.findTiposDocumentosByClasse(lancamento.getId().getIdEmpresa(), "OBR");
		
		// The obligation's own document type overrides any earlier choice. When the obligation has
		// none, a type chosen earlier in this view is kept.
		if (lancamento.getObrigacao().getIdTipoDocumento() != null)
			idTipoDocumento = lancamento.getObrigacao().getIdTipoDocumento();
		// Opening the dialog already sends the chosen type to obrigacaoService.updateTipoDocumento
		// for the obligation, before any correspondence is created.
		if (idTipoDocumento != null)
			obrigacaoService.updateTipoDocumento(lancamento.getObrigacao(), idTipoDocumento);
	}
	
	public boolean isAlterarDataPrevista() {
		//Permissao da tela alterarDataPrevistaObrigacao
		if (coreMBean.getPermissoesAcesso().containsKey("Alterar data prevista da obrigação")) {
			logger.debug("isAlterarDataPrevista == true...");
			return true;
		}
		
		return false;
	}
	
	public void prepareEncerrar() {
		logger.debug("Preparando encerramento da obrigação...");
		// Defaults the execution date to today only when it is empty, so a date entered earlier
		// survives reopening the dialog.
		if (this.lancamento.getDatExecucao() == null)
			this.lancamento.setDatExecucao(LocalDate.now());
	}
	
	/**
	 * Reabre o lançamento de uma obrigação contratual.
	 * @return
	 */
	public String executeReabrir() {
		logger.debug("Executando rebriar a obrigação contratual...");
		if (lancamento == null)
			return null;
		Integer idEmpresa = lancamento.getId().getIdEmpresa();
		if (lancamento != null) {
			try {
				// A false result from the service keeps the view. Success redirects to this edit
				// page with the launch key, so it reloads in its reopened state.
				if (!obrigacaoService.executeReabrir(idEmpresa, lancamento.getId().getIdObrigacao(), lancamento.getId().getSequencia(), 
						coreMBean.getUsuario().getId()))
					return null;
				StringBuilder fwdPage = new StringBuilder();
				fwdPage.append("/pages/obrigacao");
				fwdPage.append("/obrigacaoLancamentoEdit.faces");
				fwdPage.append("?faces-redirect=true");
				fwdPage.append("&idEmpresa=").append(idEmpresa);
				fwdPage.append("&idObrigacao=").append(lancamento.getId().getIdObrigacao());
				fwdPage.append("&seqLancamento=").append(lancamento.getId().getSequencia());
				
				return fwdPage.toString();
			} catch (BusinessException bizExc) {
				logger.error("bizExc", bizExc);
				addErrorMessage(null, "Reabrir Obrigação", bizExc);
				return null;
			}
		}
		return null;
	}
	
	/**
	 * Verifica se a coluna está configurada para não aparecer.
	 * @param coluna
	 * @return
	 */
	public Boolean hasColumn(String coluna) {
		// Returns true for every column except those listed in ignoreFields of the "OBR"
		// configuration, compared case-insensitively. A null or empty name returns false. Example:
		// with ignoreFields ["prioridade"], hasColumn("Prioridade") is false and
		// hasColumn("status") is true; with no configuration loaded every column is shown.
		if (coluna == null || coluna.isEmpty())
			return false;
		String classe = "OBR";
		boolean colFound = true;
		if (configTelaMap != null) {
			if (configTelaMap.get(classe) != null) {
				ConfiguracaoInterfaceVO configTela = configTelaMap.get(classe);
				if (configTela != null && configTela.getIgnoreFields() != null)
					for(String fieldName : configTela.getIgnoreFields())
						if (fieldName.equalsIgnoreCase(coluna)) {
							colFound = false;
							break;
						}
			}
		}
		return colFound;
	}
	
	public void entregarObrigacao() {
		if (obrigacao == null)
			return;
		try {
			Integer idUsuario = coreMBean.getUsuario().getId();
			Integer idEmpresa = obrigacao.getId().getIdEmpresa();
			Integer idObrigacao = obrigacao.getId().getIdObrigacao();
			
			// The company and obligation come from the loaded obligation, but the launch sequence
			// comes from the seqLancamento field set by initEdit.
			obrigacaoService.encerrarObrigacaoByCorrespondencia(idEmpresa, idObrigacao, seqLancamento,
					nroCartaIdCorresp, idUsuario);
			
			// The launch is reloaded so the status read by getStatusObrigacaoDesc reflects the
			// delivery.
			lancamento = obrigacaoService.getLancamentoById(idEmpresa, idObrigacao, seqLancamento);
			
			// The baixaRealizada callback parameter is set to true only after both service calls
			// succeed. Any other exception is reported with its message instead of escaping to the
			// view.
			this.addCallbackParam("baixaRealizada", true);
			this.addFlashMessage("growl", "Lançamentos", "Baixa de Correspondência realizada com sucesso.");
		} catch (BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			addErrorMessage(null, "", bizExc);
		} catch (Exception exc) {
			logger.error("Erro inesperado ao baixar obrigação", exc);
			addErrorMessage(null, "Erro", "Erro inesperado ao realizar a baixa: " + exc.getMessage());
		}
	}

	
}
