/*
 * Backs the page that edits one condicionante of a licence, together with its documents, notes,
 * action plans and linked correspondences. initEdit must run first. It reads idLicenca and
 * idCondicionante from the request, loads the lookup lists and the licence, and then either builds
 * a new condicionante or loads an existing one with its related lists. Every other action works on
 * that shared state: documents go through prepareDocumento, then handleUploadDocumento, then
 * addAnexo, and correspondences go through prepareCorresp or prepareAddCorrespondencia, then
 * handleSearchCorrespondencias, then saveCorrespondencia. Storage is delegated to LicencaService,
 * CorrespondenciaService and GedService, the user and company come from CoreMBean, and after a
 * change the affected list is usually reloaded from the service. Navigation methods return
 * faces-redirect URLs that carry the ids the next page needs.
 */
package br.com.galmetec.gesconsys.actions.mamb;

import br.com.galmetec.gesconsys.actions.core.BaseMBean;
import br.com.galmetec.gesconsys.actions.core.CoreMBean;
import br.com.galmetec.gesconsys.beans.core.TipoModulo;
import br.com.galmetec.gesconsys.beans.correspondencia.Correspondencia;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaAnexo;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaRelacao;
import br.com.galmetec.gesconsys.beans.correspondencia.TipoAnexoCorrespondencia;
import br.com.galmetec.gesconsys.beans.correspondencia.TipoRelacaoCorrespondencia;
import br.com.galmetec.gesconsys.beans.ged.Anexo;
import br.com.galmetec.gesconsys.beans.licencas.CondicionanteDocumento;
import br.com.galmetec.gesconsys.beans.licencas.PlanoAcaoCondicionante;
import br.com.galmetec.gesconsys.beans.shared.CaraterCondicionante;
import br.com.galmetec.gesconsys.beans.shared.Condicionante;
import br.com.galmetec.gesconsys.beans.shared.CondicionanteNota;
import br.com.galmetec.gesconsys.beans.shared.Licenca;
import br.com.galmetec.gesconsys.beans.shared.StatusCondicionante;
import br.com.galmetec.gesconsys.beans.shared.TipoDocumento;
import br.com.galmetec.gesconsys.business.CoreService;
import br.com.galmetec.gesconsys.business.services.CadastroService;
import br.com.galmetec.gesconsys.business.services.CorrespondenciaService;
import br.com.galmetec.gesconsys.business.services.LicencaService;
import br.com.galmetec.gesconsys.exceptions.BusinessException;
import br.com.galmetec.gesconsys.faces.models.ExclusaoLote;
import br.com.galmetec.gesconsys.ged.business.GedService;
import br.com.galmetec.gesconsys.utils.io.SelecaoAnexos;
import br.com.galmetec.gesconsys.utils.io.UploadedFileInfo;

import jakarta.annotation.PostConstruct;
import jakarta.faces.context.ExternalContext;
import jakarta.faces.context.FacesContext;
import jakarta.faces.view.ViewScoped;
import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.primefaces.event.FileUploadEvent;
import org.primefaces.model.DefaultStreamedContent;
import org.primefaces.model.StreamedContent;
import org.primefaces.model.file.UploadedFile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Registered with Spring as condicionanteMBean and view-scoped, so its fields hold the page state
 * between the action calls made from the same view; it is Serializable so that state can travel
 * with the view.
 */
@Component("condicionanteMBean")
@ViewScoped
public class CondicionanteMBean extends BaseMBean implements Serializable {

	private static final long serialVersionUID = 4446001215210677428L;

	private Logger logger = LoggerFactory.getLogger(CondicionanteMBean.class);

	@Autowired
	private CoreService coreService;
	
	@Autowired
	private GedService gedService;
	
	@Autowired
	private LicencaService licencaService;
	
	@Autowired
	private CadastroService cadastroService;
	
	@Autowired
	private CorrespondenciaService correspondenciaService;
	
	private Condicionante condicionante;
	private List<Condicionante> condicionantes;
	private Integer idCondicionante;
	
	/**
	 * Client id of the component the page focuses, starting on the condicionante number field;
	 * init puts it back to the same value.
	 */
	private String focus = ":condicionanteForm:tabDados:nroCondicionante";
	private String desPesquisa;
	private List<CaraterCondicionante> caraters;
	private List<TipoDocumento> tiposLicenca;
	private List<StatusCondicionante> statusCondicionante;
	
	private List<CondicionanteDocumento> documentos;
	/** Seleção de linhas da tabela de documentos: lista de marcados para
	 * a ação de excluir em lote. */
	private final SelecaoAnexos selecaoDocumentos = new SelecaoAnexos();
	private CondicionanteDocumento documento;
	
	private List<CondicionanteNota> notas;
	private CondicionanteNota nota;
	
	private Licenca licenca;
	private Integer idLicenca;
	private Integer periodoCumprimento;
	/**
	 * Repository path of the licence's company, resolved by CoreService in initEdit.
	 */
	private String resourcePath;
	/**
	 * Sequence number of a document row, taken from the request parameter seqArquivo by
	 * viewUploadedFileAnexo and isUploadDocument.
	 */
	private Integer seqArquivo;
	
	/**
	 * Relation row currently picked in the linked-correspondences table;
	 * viewUploadedFileCorrespondencia, deleteCorrespondencia and prepareAnexoCorresp all read it.
	 */
	private CorrespondenciaRelacao correspondencia;
	/**
	 * Correspondence picked from the search results, which saveCorrespondencia turns into a new
	 * relation.
	 */
	private Correspondencia correspondenciaSelecao;
	private String filtroCorrespondencias;
	/**
	 * Relations already linked to this condicionante, reloaded from CorrespondenciaService after
	 * each save or delete.
	 */
	private List<CorrespondenciaRelacao> correspondencias;
	private Anexo anexo;
	private String outputFileAnexo;
	private StreamedContent streamedContent;
	
	private List<PlanoAcaoCondicionante> planosAcao;
	private PlanoAcaoCondicionante planoAcao;
	
	/**
	 * Results of handleSearchCorrespondencias, kept apart from the linked relations in
	 * correspondencias.
	 */
	private List<Correspondencia> correspondenciasSearch;
	/**
	 * These three attachments are filled by type in prepareAnexoCorresp and are read only when
	 * viewUploadedFileCorrespondencia gets a contexto other than empty or CRP.
	 */
	private CorrespondenciaAnexo anexoOficio;
	private CorrespondenciaAnexo anexoResposta;
	private CorrespondenciaAnexo anexoCartaProtocolo;
	/**
	 * True once prepareAnexoCorresp has assigned at least one attachment of the current
	 * correspondence.
	 */
	private Boolean flagAnexo;

	@Autowired
	private CoreMBean coreMBean;
	
	public Logger getLogger() {
		return logger;
	}
	
	public void setLogger(Logger logger) {
		this.logger = logger;
	}
	
	public Condicionante getCondicionante() {
		return condicionante;
	}

	public void setCondicionante(Condicionante condicionante) {
		this.condicionante = condicionante;
	}

	public List<Condicionante> getCondicionantes() {
		return condicionantes;
	}

	public void setCondicionantes(List<Condicionante> condicionantes) {
		this.condicionantes = condicionantes;
	}

	public Integer getIdCondicionante() {
		return idCondicionante;
	}

	public void setIdCondicionante(Integer idCondicionante) {
		this.idCondicionante = idCondicionante;
	}

	public String getFocus() {
		return focus;
	}

	public void setFocus(String focus) {
		this.focus = focus;
	}

	public List<CaraterCondicionante> getCaraters() {
		return caraters;
	}

	public void setCaraters(List<CaraterCondicionante> caraters) {
		this.caraters = caraters;
	}

	public String getDesPesquisa() {
		return desPesquisa;
	}

	public List<TipoDocumento> getTiposLicenca() {
		return tiposLicenca;
	}

	public void setTiposLicenca(List<TipoDocumento> tiposLicenca) {
		this.tiposLicenca = tiposLicenca;
	}

	public void setDesPesquisa(String desPesquisa) {
		this.desPesquisa = desPesquisa;
	}

	public List<StatusCondicionante> getStatusCondicionante() {
		return statusCondicionante;
	}

	public void setStatusCondicionante(List<StatusCondicionante> statusCondicionante) {
		this.statusCondicionante = statusCondicionante;
	}

	public Licenca getLicenca() {
		return licenca;
	}

	public void setLicenca(Licenca licenca) {
		this.licenca = licenca;
	}

	public Integer getIdLicenca() {
		return idLicenca;
	}

	public void setIdLicenca(Integer idLicenca) {
		this.idLicenca = idLicenca;
	}

	public Integer getPeriodoCumprimento() {
		return periodoCumprimento;
	}

	public void setPeriodoCumprimento(Integer periodoCumprimento) {
		this.periodoCumprimento = periodoCumprimento;
	}

	public List<CondicionanteDocumento> getDocumentos() {
		return documentos;
	}

	public SelecaoAnexos getSelecaoDocumentos() {
		return selecaoDocumentos;
	}

	/**
	 * Maps each document row to its Anexo through SelecaoAnexos.baixaveis, so the download list
	 * follows the current documentos list.
	 */
	public List<Anexo> getDocumentosDownload() {
		return SelecaoAnexos.baixaveis(documentos, CondicionanteDocumento::getAnexo);
	}

	public void setDocumentos(List<CondicionanteDocumento> documentos) {
		this.documentos = documentos;
	}

	public CondicionanteDocumento getDocumento() {
		return documento;
	}

	public void setDocumento(CondicionanteDocumento documento) {
		this.documento = documento;
	}

	public List<CondicionanteNota> getNotas() {
		return notas;
	}

	public void setNotas(List<CondicionanteNota> notas) {
		this.notas = notas;
	}

	public CondicionanteNota getNota() {
		return nota;
	}

	public void setNota(CondicionanteNota nota) {
		this.nota = nota;
	}

	public String getResourcePath() {
		return resourcePath;
	}

	public Integer getSeqArquivo() {
		return seqArquivo;
	}

	public void setSeqArquivo(Integer seqArquivo) {
		this.seqArquivo = seqArquivo;
	}

	public CorrespondenciaRelacao getCorrespondencia() {
		return correspondencia;
	}

	public void setCorrespondencia(CorrespondenciaRelacao correspondencia) {
		this.correspondencia = correspondencia;
	}

	public Correspondencia getCorrespondenciaSelecao() {
		return correspondenciaSelecao;
	}

	public void setCorrespondenciaSelecao(Correspondencia correspondenciaSelecao) {
		this.correspondenciaSelecao = correspondenciaSelecao;
	}

	public String getFiltroCorrespondencias() {
		return filtroCorrespondencias;
	}

	public void setFiltroCorrespondencias(String filtroCorrespondencias) {
		this.filtroCorrespondencias = filtroCorrespondencias;
	}

	public List<CorrespondenciaRelacao> getCorrespondencias() {
		return correspondencias;
	}

	public void setCorrespondencias(List<CorrespondenciaRelacao> correspondencias) {
		this.correspondencias = correspondencias;
	}

	public String getOutputFileAnexo() {
		return outputFileAnexo;
	}

	public void setOutputFileAnexo(String outputFileAnexo) {
		this.outputFileAnexo = outputFileAnexo;
	}

	public StreamedContent getStreamedContent() {
		return streamedContent;
	}

	public void setStreamedContent(StreamedContent streamedContent) {
		this.streamedContent = streamedContent;
	}

	public void setResourcePath(String resourcePath) {
		this.resourcePath = resourcePath;
	}

	public Anexo getAnexo() {
		return anexo;
	}

	public void setAnexo(Anexo anexo) {
		this.anexo = anexo;
	}

	public List<PlanoAcaoCondicionante> getPlanosAcao() {
		return planosAcao;
	}

	public void setPlanosAcao(List<PlanoAcaoCondicionante> planosAcao) {
		this.planosAcao = planosAcao;
	}

	public PlanoAcaoCondicionante getPlanoAcao() {
		return planoAcao;
	}

	public void setPlanoAcao(PlanoAcaoCondicionante planoAcao) {
		this.planoAcao = planoAcao;
	}

	public List<Correspondencia> getCorrespondenciasSearch() {
		return correspondenciasSearch;
	}

	public void setCorrespondenciasSearch(List<Correspondencia> correspondenciasSearch) {
		this.correspondenciasSearch = correspondenciasSearch;
	}

	public CorrespondenciaAnexo getAnexoOficio() {
		return anexoOficio;
	}

	public CorrespondenciaAnexo getAnexoResposta() {
		return anexoResposta;
	}

	public CorrespondenciaAnexo getAnexoCartaProtocolo() {
		return anexoCartaProtocolo;
	}

	public Boolean getFlagAnexo() {
		return flagAnexo;
	}

	/**
	 * Persists the condicionante for the current user; on a BusinessException it shows the error
	 * and returns null, so JSF stays on the same view with the data as typed.
	 */
	public String save() {
		logger.debug("Iniciando saveCondicionante...");
		try {
			// The service returns the saved entity, and it replaces the field so that an id
			// generated for a new record is available to the redirect URL below.
			condicionante = licencaService.saveCondicionante(condicionante, coreMBean.getUsuario().getId());
			
			addFlashMessage("growl", "Salvando condicionante", "Condicionante salva com sucesso.");
		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Erro salvando", bizExc);
			return null;
		}
		search();
		// With licence 5 and saved condicionante 12 the outcome ends in
		// &idLicenca=5&idCondicionante=12, so initEdit reloads the record from the database after
		// the redirect.
		return String.format("/pages/meioAmbiente/condicionanteEdit.faces?faces-redirect=true"
				+ "&idLicenca=%d&idCondicionante=%d", licenca.getId(), condicionante.getId());
	}
	
	public void search() {
		
	}
	
	@PostConstruct
	public void init() {
		logger.debug("Inicializada condicionanteMBean");
		
		focus = ":condicionanteForm:tabDados:nroCondicionante";
	}
	
	/**
	 * Runs when the edit page loads. Each call rebuilds the lookup lists and replaces
	 * condicionante, so any unsaved edits in the bean are discarded.
	 */
	public void initEdit() {
		logger.debug("InitEdit Condicionante....");
		
		// Integer.valueOf throws NumberFormatException when a parameter is present but not
		// numeric, for example idLicenca=abc.
		Map<String, String> params = FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap();
		Integer idCondicionante = null;
		
		if (params.containsKey("idLicenca"))
			idLicenca = Integer.valueOf(params.get("idLicenca"));
		if (params.containsKey("idCondicionante"))
			idCondicionante = Integer.valueOf(params.get("idCondicionante"));
		
		// The logged-in user's company scopes the document-type and note lookups.
		Integer idEmpresa = coreMBean.getEmpresaUser().getId().getIdEmpresa();
		
		// Starts with an empty list so a new condicionante shows an empty correspondence table;
		// the else branch below replaces it.
		correspondencias = new ArrayList<>();
		caraters = licencaService.findCaraters(null);
		tiposLicenca = cadastroService.findTiposDocumentos(idEmpresa, null);
		statusCondicionante = licencaService.findStatusCondicionantes(null);
		notas = licencaService.findCondicionanteNota(idEmpresa, null);
		
		// A missing licence id queues a flash error that survives the redirect and sends the
		// browser to the main page of CoreMBean, prefixed with the servlet context path.
		if (idLicenca == null) {
			addFlashErrorMessage(null, "Erro dados", String.format("Não há informações de licença para prosseguir."));
			
			try {
				ExternalContext ectx = getFacesCtx().getExternalContext();
				HttpServletRequest req = (HttpServletRequest) ectx.getRequest();
				
				ectx.redirect(req.getContextPath() + coreMBean.getMainPage());
				
			} catch (IOException ioExc) {
				logger.error("IOExc", ioExc);
				addErrorMessage(null, "Erro acessando", ioExc.getMessage());
			}
		}
		
		// The loaded licence supplies the company and area that later uploads, searches and
		// redirects rely on.
		licenca = licencaService.getLicencaById(idLicenca);
		resourcePath = coreService.getRepoPath(licenca.getIdEmpresa());
		
		// A new condicionante inherits company and licence from the loaded licence; its own id
		// stays unset until save persists it.
		if (idCondicionante == null) {
			condicionante = new Condicionante();
			condicionante.setIdEmpresa(licenca.getIdEmpresa());
			condicionante.setIdLicenca(licenca.getId());
		} else {
			condicionante = licencaService.getCondicionanteById(idCondicionante);
			
			// Only an existing condicionante has documents, action plans, notes and relations to
			// load, all looked up by its id.
			documentos = licencaService.findDocumentosByCondicionante(idCondicionante);
			planosAcao = licencaService.findPlanosAcao(condicionante.getIdEmpresa(), idCondicionante);
			notas = licencaService.findCondicionanteNota(condicionante.getId(), null);
			correspondencias = correspondenciaService.findRelacoesByCondicionante(condicionante.getIdEmpresa(), null, condicionante.getId());
		}
	}

	public String cancel() {
		return String.format("/pages/meioAmbiente/licencaEdit.faces?faces-redirect=true&idLicenca=%d", 
				condicionante.getIdLicenca());
	}
	
	/**
	 * Receives a PrimeFaces upload event. documento must already exist from prepareDocumento,
	 * because the stored attachment is attached to it and its company is used for storage. The
	 * file is only stored in the GED here; it becomes a document of the condicionante when
	 * addAnexo registers it.
	 */
	public void handleUploadDocumento(FileUploadEvent event) {
		logger.debug("Efetuando upload Documento, arquivo=" + event.getFile().getFileName());

		if (documentos == null)
			documentos = new ArrayList<>();
		// The lower-cased extension is checked by validaDocumento before anything is stored, so
		// "Report.PDF" is tested as "pdf" and an invalid one stops with a message.
		if (!validaDocumento(FilenameUtils.getExtension(event.getFile().getFileName()).toLowerCase())) {
			addErrorMessage(null, "Arquivo", "Extensão do arquivo não é válida!");
			return;
		}
		String nomeAnexo = event.getFile().getFileName();

		if (nomeAnexo.length() > 80)
			nomeAnexo = nomeAnexo.substring(nomeAnexo.length() - 80, nomeAnexo.length());

		
		final UploadedFile file = event.getFile();
		
		// try-with-resources closes the upload stream once createAnexo has consumed it, including
		// when createAnexo throws.
		try (final InputStream istream = file.getInputStream()) {
			final UploadedFileInfo fileInfo = new UploadedFileInfo(file.getFileName(), file.getContentType(), file.getSize(), istream);
			// Stores the file under the MEIO_AMBIENTE module code, in the Condicionantes\Anexos
			// folder and the licence's area, stamped with the current user and time; the returned
			// Anexo's id is what links the document row to the stored file.
			final Anexo anexo = gedService.createAnexo(
					documento.getIdEmpresa(), 
					TipoModulo.MEIO_AMBIENTE.getSigla(), 
					"Condicionante", 
					null,
					"Condicionantes\\Anexos", 
					null,
					licenca.getIdArea(),
					fileInfo, 
					coreMBean.getUsuario().getId(), 
					LocalDateTime.now(),
					null,
					null);
			documento.setIdAnexo(anexo.getId().getIdAnexo());
			documento.setAnexo(anexo);
			
		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Erro upload", bizExc);
		} catch (IOException ioExc) {
			logger.error("ioExc", ioExc);
			addErrorMessage(null, "Erro upload", ioExc.getMessage());
		}
	}
	
	/**
	 * Registers the uploaded document with the condicionante. It returns quietly when documento is
	 * null, and with an error when the upload left no name or extension, which happens if
	 * handleUploadDocumento failed or was never called.
	 */
	public void addAnexo() {
		logger.debug("iniciando addAnexo...");
		
		if (documento == null)
			return;
		
		if (documento.getAnexo().getNome() == null) {
			addErrorMessage("msgAnexoArq", "Erro", "Upload do arquivo não efetuado, nome não presente.");
			return;
		}
		if (documento.getAnexo().getExtensao() == null) {
			addErrorMessage("msgAnexoArq", "Erro Extensão Arquivo", "Extensão do arquivo não informado.");
			return;
		}
		if (documentos == null)
			documentos = new ArrayList<>();
		
		logger.debug("Adicionando arquivo =" + documento.getId().getSequencia());
		Integer sequencia = 0;
		if (documento.getId().getSequencia() == null) {
			for (final CondicionanteDocumento itemArq : documentos) {
				if (itemArq.getId().getSequencia() != null && sequencia < itemArq.getId().getSequencia()) {
					sequencia = itemArq.getId().getSequencia();
				}
			}
		}
		// The row is stamped with the inserting user and tied to the current condicionante id just
		// before it is registered.
		documento.setIdUsuarioIns(coreMBean.getUsuario().getId());
		documento.getId().setIdCondicionante(condicionante.getId());
		
		try {
			final String empresa = coreMBean.getEmpresaUser().getEmpresa().getSigla();
			// This local list shadows the field, so the service receives only the new row, while
			// this.documentos below is the page's list.
			final List<CondicionanteDocumento> documentos = List.of(documento);
			licencaService.registraUploadAnexoCondicionante(empresa, condicionante.getId(), documentos, coreMBean.getUsuario().getId(), null);
			// The row is appended to the page list only after the service call succeeds; on a
			// BusinessException the list is left unchanged.
			this.documentos.add(documento);
			addFlashMessage("growl", "Arquivo", "Anexo incluído com sucesso.");
		} catch (BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			addErrorMessage(null, "Erro", bizExc);
		}
	}
	
	/**
	 * Selects the document whose sequence equals the seqArquivo request parameter; if none
	 * matches, documento keeps its previous value.
	 */
	public void viewUploadedFileAnexo() {
		logger.debug("Visualizando anexo upload");
		
		Map<String, String> params = getFacesCtx().getExternalContext().getRequestParameterMap();
		if (params.containsKey("seqArquivo"))
			seqArquivo = Integer.valueOf(params.get("seqArquivo"));

		if (documentos == null || documentos.isEmpty()) {
			addErrorMessage(null, "Anexo", "Impossível encontrar anexo do arquivo");
			return;
		}

		for (final CondicionanteDocumento itemArq : documentos) {
			if (itemArq.getId().getSequencia().equals(seqArquivo)) {
				documento = itemArq;
				break;
			}
		}
	}
	
	/**
	 * Resolves which correspondence attachment to show and puts its uuid into outputFileAnexo.
	 * tipoAnexo is compared with the codes of TipoAnexoCorrespondencia for ofício, carta resposta
	 * and carta protocolo.
	 */
	public void viewUploadedFileCorrespondencia(String tipoAnexo, String contexto) {
		logger.debug("Visualizando anexo correspondência");
		anexo = new Anexo();

		if (tipoAnexo == null) {
			addErrorMessage(null, "Erro Anexo", "Tipo do Anexo não informado.");
			return;
		}

		// Contexto vazio ou CRP usa os anexos da correspondência relacionada;
		// os demais contextos usam os anexos carregados em prepareAnexoCorresp.
		if (contexto == null || contexto.isEmpty() || contexto.equals("CRP")) {
			if (tipoAnexo.equals(TipoAnexoCorrespondencia.TIPO_OFICIO.getCode())) {
				anexo = correspondencia.getCorrespondencia().getAnexoOficio().getAnexo();
			} else if (tipoAnexo.equals(TipoAnexoCorrespondencia.TIPO_CARTA_RESPOSTA.getCode())) {
				anexo = correspondencia.getCorrespondencia().getAnexoMinuta().getAnexo();
			} else if (tipoAnexo.equals(TipoAnexoCorrespondencia.TIPO_CARTA_PROTOCOLO.getCode())) {
				anexo = correspondencia.getCorrespondencia().getAnexoProtocolo().getAnexo();
			}
		} else {
			// This branch depends on prepareAnexoCorresp having run for the same correspondence,
			// because it reads the fields that method fills.
			if (tipoAnexo.equals(TipoAnexoCorrespondencia.TIPO_OFICIO.getCode())) {
				anexo = anexoOficio.getAnexo();
			} else if (tipoAnexo.equals(TipoAnexoCorrespondencia.TIPO_CARTA_RESPOSTA.getCode())) {
				anexo = anexoResposta.getAnexo();
			} else if (tipoAnexo.equals(TipoAnexoCorrespondencia.TIPO_CARTA_PROTOCOLO.getCode())) {
				anexo = anexoCartaProtocolo.getAnexo();
			}
		}
		if (anexo == null) {
			addErrorMessage(null, "Anexo", "Anexo selecionado não foi encontrado.");
			return;
		}
		// The uuid is published only when the selected relation carries a correspondence id;
		// otherwise an error message is shown.
		if (correspondencia.getId().getIdCorrespondencia() != null) {
			outputFileAnexo = anexo.getUuid();
		} else {
			addErrorMessage(null, "Anexo", "Impossível encontrar anexo do arquivo");
		}
	}
	
	/**
	 * Tells the page whether a file extension belongs to the listed office, CAD, archive, text,
	 * mail and map types. It compares case-insensitively, so "XLSX" becomes "xlsx" and gives true,
	 * while "pdf", null or an empty string give false. It also copies the seqArquivo request
	 * parameter into seqArquivo as a side effect.
	 */
	public Boolean isUploadDocument(String extensao) {

		Map<String, String> params = getFacesCtx().getExternalContext().getRequestParameterMap();
		if (params.containsKey("seqArquivo"))
			seqArquivo = Integer.valueOf(params.get("seqArquivo"));

		if (extensao == null || extensao.isEmpty()) {
			return false;
		}
		if (extensao.toLowerCase().matches("(xlsx?|xlsm?|xls|docx?|pptx?|ppt|dwg|rar|txt|zip|csv|xz|bzip2|gzip|tar"
				+ "|wim|7z|eml|msg|kml|kmz)")) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Lets a page expression obtain the attachment uuid in one call by running
	 * viewUploadedFileCorrespondencia and returning the field it sets.
	 */
	public String getOutputUploadedFileCorrespondencia(String tipoAnexo, String contexto) {
		viewUploadedFileCorrespondencia(tipoAnexo, contexto);
		return outputFileAnexo;
	}
	
	/**
	 * Starts a new document row for the upload dialog, carrying the condicionante's company and
	 * id, which handleUploadDocumento and addAnexo rely on.
	 */
	public void prepareDocumento() {
		documento = new CondicionanteDocumento();
		documento.setIdEmpresa(condicionante.getIdEmpresa());
		documento.getId().setIdCondicionante(condicionante.getId());
	}

	/**
	 * Deletes one row through the same ExclusaoLote path as a batch delete, so messages and
	 * reloading behave alike; rows are named by their attachment file name.
	 */
	public void excluirDocumentoLinha(final CondicionanteDocumento linha) {
		exibirResultadoExclusao(ExclusaoLote.excluir(
				List.of(linha),
				l -> l.getAnexo().getNome(),
				this::excluirDocumento));
	}
	
	/**
	 * Collects the rows of documentos whose attachments are marked in selecaoDocumentos and
	 * deletes them as one batch.
	 */
	public void excluirDocumentosSelecionados() {
		final List<CondicionanteDocumento> alvo = selecaoDocumentos.linhasMarcadas(
				documentos, CondicionanteDocumento::getAnexo);

		exibirResultadoExclusao(ExclusaoLote.excluir(
				alvo,
				l -> l.getAnexo().getNome(),
				this::excluirDocumento));
	}

	/**
	 * Removal is keyed by condicionante id, company and row sequence, with the user id and
	 * external IP passed along; a false result from removeDocumento is handed to
	 * ExclusaoLote.falharSe with the message shown to the user.
	 */
	private void excluirDocumento(final CondicionanteDocumento linha) {
		ExclusaoLote.falharSe(
				!licencaService.removeDocumento(linha.getId().getIdCondicionante(),
						linha.getIdEmpresa(), linha.getId().getSequencia(),
						coreMBean.getUsuario().getId(), getIPExterno()),
				"Não foi possível excluir o documento.");
	}
	
	/**
	 * Does nothing when the batch was empty. Otherwise it reloads the documents from the service
	 * instead of editing the list in place, clears the current documento, and unmarks the deleted
	 * attachments so the selection holds no removed rows. It shows a growl info when all rows
	 * succeeded and a warning otherwise.
	 */
	private void exibirResultadoExclusao(final ExclusaoLote.Resultado<CondicionanteDocumento> r) {
		if (r.isVazio()) return;

		documentos = licencaService.findDocumentosByCondicionante(condicionante.getId());
		documento = null;

		selecaoDocumentos.desmarcar(r.excluidos().stream()
				.map(CondicionanteDocumento::getAnexo)
				.toList());

		if (r.isTudoCerto()) {
			addFlashMessage("growl", "Exclusão", r.getMensagem());
		} else {
			addFlashWarningMessage("growl", "Exclusão", r.getMensagem());
		}
	}
	
	/**
	 * Links the correspondence picked in the search to this condicionante and licence as a
	 * CONDICIONANTES relation keyed by that correspondence's company and id, then reloads the
	 * linked list; it does nothing when nothing was picked.
	 */
	public void saveCorrespondencia() {
		logger.debug("saveCorrespondencia...");
		
		if (correspondenciaSelecao != null) {
			Correspondencia selCorresp = correspondenciaSelecao;
			
			CorrespondenciaRelacao rel = new CorrespondenciaRelacao();
			rel.getId().setIdEmpresa(selCorresp.getId().getIdEmpresa());
			rel.getId().setIdCorrespondencia(selCorresp.getId().getIdCorrespondencia());
			rel.setCorrespondencia(selCorresp);
			rel.setIdLicenca(condicionante.getIdLicenca());
			rel.setIdCondicionante(condicionante.getId());
			rel.setTipo(TipoRelacaoCorrespondencia.CONDICIONANTES.getSigla());
			
			correspondenciaService.saveRelacao(rel, 
					coreMBean.getUsuario().getId());
			
			correspondencias = correspondenciaService.findRelacoesByCondicionante(condicionante.getIdEmpresa(), null, 
					condicionante.getId());
		}
	}
	
	/**
	 * Searches the correspondences of the licence's company that match filtroCorrespondencias,
	 * limited to the user's poder concedente; a BusinessException is shown as an error and leaves
	 * the previous results in place.
	 */
	public void handleSearchCorrespondencias() {
		correspondencias = null;
		logger.debug("Buscando correspondências...");

		try {
			List<Integer> empresas = new ArrayList<>();
			empresas.add(licenca.getIdEmpresa());
			correspondenciasSearch = correspondenciaService.findCorrespondencias(
					empresas, filtroCorrespondencias, null, null, null, null, null, null, null, 
					null, null, null, null, null, null, null, null, false, coreMBean.getUsuario().getIdPoderConcedente(), null, 
					null, null, null);
		} catch (BusinessException bizExc) {
			addErrorMessage(null, "Erro buscando correspondências", bizExc);
		}
	}
	
	/**
	 * Resets the search dialog. The search list is cleared in place, not replaced, so a table
	 * already bound to it shows no rows.
	 */
	public void prepareAddCorrespondencia() {
		logger.debug("Preparando prepareAddCorrespondencia");

		filtroCorrespondencias = null;
		correspondencias = null;
		
		if (correspondenciasSearch != null)
			correspondenciasSearch.clear();
		
	}
	
	/**
	 * Reads idCondicionante from the request, not from the bean; if the parameter is absent,
	 * Integer.valueOf(null) throws NumberFormatException.
	 */
	public String newPlanoAcao() {
		Map<String, String> params = getFacesCtx().getExternalContext().getRequestParameterMap();
		Integer idCondicionante = Integer.valueOf(params.get("idCondicionante"));

		return String.format("/pages/meioAmbiente/planoAcaoCondicionanteEdit.faces?faces-redirect=true"
				+ "&idCondicionante=%d", idCondicionante);
	}
	
	/**
	 * Returns null, keeping the current view, unless both the selected plan and the condicionante
	 * have ids.
	 */
	public String editPlanoAcao() {
		final Integer idPlanoAcao = planoAcao.getId().getIdPlanoAcao();
		final Integer idCondicionante = condicionante.getId();
		
		if (idPlanoAcao != null && idCondicionante != null) {
			return String.format("/pages/meioAmbiente/planoAcaoCondicionanteEdit.faces?faces-redirect=true"
					+ "&idPlanoAcao=%d"
					+ "&idCondicionante=%d", idPlanoAcao, idCondicionante);
		} else {
			return null;
		}
	}
	
	/**
	 * Removes the link between this condicionante and the selected correspondence, identified by
	 * company, correspondence id and relation sequence. It first checks that the correspondence
	 * still exists, and it reloads the linked list after the deletion.
	 */
	public void deleteCorrespondencia() {
		logger.debug("deleteCorrespondencia...");
		
		if (correspondencia != null && correspondencia.getId().getIdCorrespondencia() != null 
				&& correspondencia.getId().getIdEmpresa() != null) {
			Correspondencia corresp = correspondenciaService.getCorrespondenciaById(
					correspondencia.getId().getIdCorrespondencia(), correspondencia.getId().getIdEmpresa());
			
			if (corresp == null) {
				addErrorMessage(null, "Erro", "Correspondência não encontrada.");
				return;
			}
			try {
				correspondenciaService.deleteRelacao(correspondencia.getId().getIdEmpresa(), 
						correspondencia.getId().getIdCorrespondencia(), correspondencia.getId().getSequencia());
				
				correspondencias = correspondenciaService.findRelacoesByCondicionante(condicionante.getIdEmpresa(), 
						null, condicionante.getId());
			} catch (BusinessException bizExc) {
				addErrorMessage(null, "Erro", bizExc);
			}
		} else {
			addErrorMessage(null, "Erro", "Não é possível desfazer a ligação dessa correspondência.");
		}
	}
	
	/**
	 * Deletes the selected action plan by company and plan id, then reloads the plans of this
	 * condicionante.
	 */
	public void deletePlanoAcao() {
		final Integer idPlanoAcao = planoAcao.getId().getIdPlanoAcao();
		final Integer idCondicionante = condicionante.getId();
		final Integer idEmpresa = condicionante.getIdEmpresa();
		
		if (condicionante != null) {
			try {
				licencaService.deletePlanoAcao(idEmpresa, idPlanoAcao);
				
				addFlashMessage("growl", "Excluindo plano de ação", "Plano de ação removido com sucesso.");
				planosAcao = licencaService.findPlanosAcao(idEmpresa, idCondicionante);
			} catch (BusinessException bizExc) {
				logger.error("BizExc", bizExc);
				addErrorMessage(null, "Removendo plano de ação", bizExc);
			}
		}
	}
	
	/**
	 * Starts a note dated today with the logged-in user as the responsible person.
	 */
	public void prepareAddNota() {
		logger.debug("Prepare add nota.");
		
		nota = new CondicionanteNota();
		nota.setData(LocalDate.now());
		nota.setIdResponsavel(coreMBean.getUsuario().getId());
		nota.setResponsavel(coreMBean.getUsuario());
	}
	
	/**
	 * Loads the attachments of the selected correspondence and assigns each to the field for its
	 * type code, counting the assignments. For example, an ofício plus a carta protocolo give a
	 * count of 2, so flagAnexo becomes true. flagAnexo is reset first, so it only reflects the
	 * current correspondence.
	 */
	public void prepareAnexoCorresp() {
		List<CorrespondenciaAnexo> anexos = new ArrayList<>();
		int idxAnexo = 0;
		flagAnexo = false;

		if (correspondencia == null) {
			return;
		}
		anexos = correspondenciaService.findAnexos(correspondencia.getId().getIdCorrespondencia(),
				correspondencia.getId().getIdEmpresa());

		if (anexos == null) {
			return;
		}
		for (final CorrespondenciaAnexo anx : anexos) {
			if (anx.getTipoAnexo().equals(TipoAnexoCorrespondencia.TIPO_OFICIO.getCode()) && anexos.contains(anx)) {
				anexoOficio = anx;
				idxAnexo++;
			} else if (anx.getTipoAnexo().equals(TipoAnexoCorrespondencia.TIPO_CARTA_RESPOSTA.getCode())
					&& anexos.contains(anx)) {
				anexoResposta = anx;
				idxAnexo++;
			} else if (anx.getTipoAnexo().equals(TipoAnexoCorrespondencia.TIPO_CARTA_PROTOCOLO.getCode())
					&& anexos.contains(anx)) {
				anexoCartaProtocolo = anx;
				idxAnexo++;
			} else {
				return;
			}
		}
		if (idxAnexo > 0) {
			flagAnexo = true;
		}
	}
	
	/**
	 * Clears the filter, the search results and the selected relation before the correspondence
	 * dialog opens.
	 */
	public void prepareCorresp() {
		filtroCorrespondencias = null;
		correspondenciasSearch =  null;
		correspondencia = null;
	}
	
	/**
	 * Attaches the note to the current condicionante and company before saving, keeps the instance
	 * the service returns, and reloads the note list by condicionante id.
	 */
	public void saveNota() {
		logger.debug("Salvando nota...");
		
		try {
			nota.setIdCondicionante(condicionante.getId());
			nota.setIdEmpresa(condicionante.getIdEmpresa());
			
			nota = licencaService.saveCondicionanteNota(nota, coreMBean.getUsuario().getId());
			notas = licencaService.findCondicionanteNota(condicionante.getId(), null);
			
			addFlashMessage("growl", "Adicionar nota", "Anotação realizada com sucesso.");
		} catch (BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			addErrorMessage(null, "Removendo plano de ação", bizExc);
		}
	}
	
	public void editNota() {
		logger.debug("edit nota.");
	}
	
	/**
	 * Deletes the selected note by condicionante id and note id, then drops it from the local list
	 * instead of reloading it.
	 */
	public void removeNota() {
		logger.debug("Remove nota.");
		
		if (nota == null)
			return;
		
		try {
			licencaService.deleteCondicionanteNota(nota.getIdCondicionante(), nota.getId());
			
			notas.remove(nota);
			addFlashMessage("growl", "Remover nota", "Anotação removida com sucesso.");
		} catch (BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			addErrorMessage(null, "Removendo plano de ação", bizExc);
		}
	}
	
	/**
	 * Looks up the stored file by company and uuid through GedService. The returned content opens
	 * the file's stream through a supplier, so the stream is read when PrimeFaces writes the
	 * download. A missing file gives an error message and null.
	 */
	public StreamedContent viewDownloadDocument(final String uuid) {
		logger.debug("Visualizando documento upload");
		
		final UploadedFileInfo fileInfo = gedService.getFileInfoByUuid(condicionante.getIdEmpresa(), uuid, true);
		
		if (fileInfo != null) {
			streamedContent = DefaultStreamedContent.builder()
					.contentType(fileInfo.getContentType())
					.name(fileInfo.getFileName())
					.stream(() -> fileInfo.getInputStream())
					.build();

			return streamedContent;
		} else {
			addErrorMessage(null, "Anexo", String.format("Arquivo '%s' não foi encontrado.", uuid));
			return null;
		}
	}
	
}
