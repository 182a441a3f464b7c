/*
 * Backs the page that creates or edits an action plan attached to a condicionante, keeping its
 * state in a view-scoped bean between requests of that view. initEdit must run first: it reads the
 * request parameters and loads the condicionante. It then fills the lookup lists (areas, users,
 * priorities, types, statuses, rodovias, trechos) and either starts a new plan or loads an
 * existing one with its evidence attachment. Area selection, evidence upload, save, cancel and
 * attachment removal all work on the planoAcao, condicionante, areas and documento fields that
 * initEdit leaves behind. save and cancel both navigate back to the condicionante edit page
 * through a redirect.
 */
package br.com.galmetec.gesconsys.actions.mamb;

import br.com.galmetec.gesconsys.actions.core.BaseMBean;
import br.com.galmetec.gesconsys.actions.core.CoreMBean;
import br.com.galmetec.gesconsys.beans.core.KeyValue;
import br.com.galmetec.gesconsys.beans.core.TipoModulo;
import br.com.galmetec.gesconsys.beans.ged.Anexo;
import br.com.galmetec.gesconsys.beans.geral.Empresa;
import br.com.galmetec.gesconsys.beans.geral.EmpresaArea;
import br.com.galmetec.gesconsys.beans.geral.Rodovia;
import br.com.galmetec.gesconsys.beans.geral.Trecho;
import br.com.galmetec.gesconsys.beans.licencas.PlanoAcaoCondicionante;
import br.com.galmetec.gesconsys.beans.seguranca.Usuario;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioEmpresa;
import br.com.galmetec.gesconsys.beans.shared.Condicionante;
import br.com.galmetec.gesconsys.beans.shared.PrioridadePlanoAcao;
import br.com.galmetec.gesconsys.beans.shared.StatusPlanoAcao;
import br.com.galmetec.gesconsys.beans.shared.TipoFaixa;
import br.com.galmetec.gesconsys.beans.shared.TipoPlanoAcao;
import br.com.galmetec.gesconsys.business.CoreService;
import br.com.galmetec.gesconsys.business.services.CadastroService;
import br.com.galmetec.gesconsys.business.services.LicencaService;
import br.com.galmetec.gesconsys.business.services.SegurancaService;
import br.com.galmetec.gesconsys.exceptions.BusinessException;
import br.com.galmetec.gesconsys.ged.business.GedService;
import br.com.galmetec.gesconsys.utils.io.UploadedFileInfo;

import jakarta.faces.context.ExternalContext;
import jakarta.faces.context.FacesContext;
import jakarta.faces.view.ViewScoped;
import jakarta.servlet.http.HttpServletRequest;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.io.FilenameUtils;
import org.hibernate.cfg.Environment;
import org.primefaces.event.FileUploadEvent;
import org.primefaces.model.DefaultStreamedContent;
import org.primefaces.model.StreamedContent;
import org.primefaces.model.file.UploadedFile;
import org.primefaces.util.Callbacks;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("planoAcaoCondicionanteMBean")
@ViewScoped
public class PlanoAcaoCondicionanteMBean extends BaseMBean implements Serializable {

	private static final long serialVersionUID = 5162812107708860715L;
	
	private Logger logger = LoggerFactory.getLogger(PlanoAcaoCondicionanteMBean.class);
	@Autowired
	private CoreService coreService;
	@Autowired
	private CadastroService cadastroService;
	@Autowired
	private GedService gedService;
	@Autowired
	private LicencaService licencaService;
	@Autowired
	private SegurancaService segurancaService;
	
	/**
	 * Plan being edited; it stays null until initEdit creates or loads it.
	 */
	private PlanoAcaoCondicionante planoAcao;
	private List<PlanoAcaoCondicionante> planosAcao;
	private List<EmpresaArea> areas;
	/**
	 * Every user linked to the condicionante's company, filled by initEdit; responsaveisArea
	 * narrows this to the candidates of the selected area.
	 */
	private List<Usuario> responsaveis;
	private List<PrioridadePlanoAcao> prioridadePlano;
	private List<TipoPlanoAcao> tiposPlano;
	private List<StatusPlanoAcao> statusPlano;
	private List<Rodovia> rodovias;
	private List<Trecho> trechos;
	private List<Trecho> trechosRodovias;
	
	/**
	 * Parent condicionante loaded by initEdit; its idEmpresa drives the lookups and its idLicenca
	 * goes into the navigation outcomes.
	 */
	private Condicionante condicionante;
	private String resourcePath;
	
	/**
	 * Evidence attachment: either loaded by initEdit when the plan has an idAnexoEvidencia, or
	 * replaced by the result of handleUploadAnexo.
	 */
	private Anexo documento;
	private StreamedContent streamedContent;
	private InputStream inputStream;
	
	private List<Usuario> responsaveisArea;
	
	@Autowired
	private CoreMBean coreMBean;
	
	public Logger getLogger() {
		return logger;
	}
	public void setLogger(Logger logger) {
		this.logger = logger;
	}
	public PlanoAcaoCondicionante getPlanoAcao() {
		return planoAcao;
	}
	public void setPlanoAcao(PlanoAcaoCondicionante planoAcao) {
		this.planoAcao = planoAcao;
	}
	public List<PlanoAcaoCondicionante> getPlanosAcao() {
		return planosAcao;
	}
	public void setPlanosAcao(List<PlanoAcaoCondicionante> planosAcao) {
		this.planosAcao = planosAcao;
	}
	public List<EmpresaArea> getAreas() {
		return areas;
	}
	public void setAreas(List<EmpresaArea> areas) {
		this.areas = areas;
	}
	public List<Usuario> getResponsaveis() {
		return responsaveis;
	}
	public void setResponsaveis(List<Usuario> responsaveis) {
		this.responsaveis = responsaveis;
	}
	public List<PrioridadePlanoAcao> getPrioridadePlano() {
		return prioridadePlano;
	}
	public void setPrioridadePlano(List<PrioridadePlanoAcao> prioridadePlano) {
		this.prioridadePlano = prioridadePlano;
	}
	public List<TipoPlanoAcao> getTiposPlano() {
		return tiposPlano;
	}
	public void setTiposPlano(List<TipoPlanoAcao> tiposPlano) {
		this.tiposPlano = tiposPlano;
	}
	public List<StatusPlanoAcao> getStatusPlano() {
		return statusPlano;
	}
	public void setStatusPlano(List<StatusPlanoAcao> statusPlano) {
		this.statusPlano = statusPlano;
	}
	public List<Rodovia> getRodovias() {
		return rodovias;
	}
	public void setRodovias(List<Rodovia> rodovias) {
		this.rodovias = rodovias;
	}
	public void setCoreMBean(CoreMBean coreMBean) {
		this.coreMBean = coreMBean;
	}
	public Condicionante getCondicionante() {
		return condicionante;
	}
	public void setCondicionante(Condicionante condicionante) {
		this.condicionante = condicionante;
	}
	public String getResourcePath() {
		return resourcePath;
	}
	public void setResourcePath(String resourcePath) {
		this.resourcePath = resourcePath;
	}

	public Anexo getDocumento() {
		return documento;
	}

	public void setDocumento(Anexo documento) {
		this.documento = documento;
	}
	
	public StreamedContent getStreamedContent() {
		return streamedContent;
	}

	public void setStreamedContent(StreamedContent streamedContent) {
		this.streamedContent = streamedContent;
	}
	
	public InputStream getInputStream() {
		return inputStream;
	}

	public void setInputStream(InputStream inputStream) {
		this.inputStream = inputStream;
	}

	public List<Trecho> getTrechos() {
		return trechos;
	}
	public void setTrechos(List<Trecho> trechos) {
		this.trechos = trechos;
	}

	public List<Trecho> getTrechosRodovias() {
		return trechosRodovias;
	}
	public void setTrechosRodovias(List<Trecho> trechosRodovias) {
		this.trechosRodovias = trechosRodovias;
	}

	/**
	 * Builds a new list on each call, with one entry per TipoFaixa constant: the key comes from
	 * toString and the value from getCode.
	 */
	public List<KeyValue> getFaixas() {

		List<KeyValue> faixas = new ArrayList<>();
		for (TipoFaixa fxa : TipoFaixa.values()) {
			faixas.add(new KeyValue(fxa.toString(), fxa.getCode()));
		}

		return faixas;
	}
	
	/**
	 * Maps an enum constant name to its code: null or blank input gives null, and a name that
	 * matches a TipoFaixa constant gives that constant's getCode().
	 */
	public String getFaixa(String enumCode) {
		String codigo = null;

		if (enumCode == null || enumCode.isBlank()) {
			;
		} else {
			try {
				codigo = TipoFaixa.valueOf(enumCode).getCode();
			} catch (IllegalArgumentException exc) {
				// unknown code: return it unchanged
				codigo = enumCode;
			}
		}

		return codigo;
	}
	public List<Usuario> getResponsaveisArea() {
		return responsaveisArea;
	}
	public void setResponsaveisArea(List<Usuario> responsaveisArea) {
		this.responsaveisArea = responsaveisArea;
	}
	
	public void initEdit() {
		
		logger.debug("InitEdit plano de ação....");
		// Ids arrive as request parameters; Integer.valueOf throws NumberFormatException if a
		// parameter is present but not numeric.
		Map<String,String> params = FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap();
		
		Integer idPlanoAcao = null;
		Integer idCondicionante = null;
		
		if (params.containsKey("idPlanoAcao")) {
			idPlanoAcao = Integer.valueOf(params.get("idPlanoAcao"));
		}
		if (params.containsKey("idCondicionante")) {
			idCondicionante = Integer.valueOf(params.get("idCondicionante"));
		}
		
		// Without idCondicionante nothing else can be loaded, so idPlanoAcao alone is not enough.
		// A flash message is queued so it survives the redirect, and the user is sent to the main
		// page.
		if (idCondicionante == null) {
			addFlashErrorMessage(null, "Erro dados", String.format("Não há informações de plano de ação para prosseguir."));
			
			try {
				ExternalContext ectx = getFacesCtx().getExternalContext();
				HttpServletRequest req = (HttpServletRequest) ectx.getRequest();
				
				ectx.redirect(req.getContextPath() + coreMBean.getMainPage());
				
			} catch (IOException ioExc) {
				logger.error("IOExc", ioExc);
				addErrorMessage(null, "Erro acessando", ioExc.getMessage());
			}
			
			return;
		}
		
		condicionante = licencaService.getCondicionanteById(idCondicionante);
		areas = cadastroService.findAreasByEmpresa(condicionante.getIdEmpresa(), false);
		
		responsaveis = new ArrayList<>();
		// The UsuarioEmpresa links are unwrapped so that the list holds Usuario objects.
		List<UsuarioEmpresa> userAreas = segurancaService.findUsuariosByEmpresa(condicionante.getIdEmpresa(), null, null, null, null);
		
		for (UsuarioEmpresa usr : userAreas) {
			responsaveis.add(usr.getUsuario());
		}
		
		Empresa emp = coreService.getEmpresaById(condicionante.getIdEmpresa());
		
		// Priorities are looked up by the company's sigla, while types and statuses use its
		// numeric id.
		prioridadePlano = cadastroService.findPrioridadesPlano(emp.getSigla(), null);
		tiposPlano = cadastroService.findTiposPlano(condicionante.getIdEmpresa(), null);
		statusPlano = cadastroService.findStatusPlano(condicionante.getIdEmpresa(), null);
		
		// Rodovias are filtered by the logged-in user's company, not the condicionante's; trechos
		// are then fetched for that rodovia list.
		rodovias = cadastroService.findRodovias(null, coreMBean.getEmpresaUser().getId().getIdEmpresa(), null);
		trechos = cadastroService.findTrechosByRodovias(rodovias);

		resourcePath = coreService.getRepoPath(condicionante.getIdEmpresa());
		
		// A new plan gets the condicionante's company in its composite id and a link to the
		// condicionante; an existing plan is reloaded from the service instead.
		if (idPlanoAcao == null) {
			planoAcao = new PlanoAcaoCondicionante();
			planoAcao.getId().setIdEmpresa(condicionante.getIdEmpresa());
			planoAcao.setIdCondicionante(condicionante.getId());
		} else {
			planoAcao = licencaService.getPlanoAcaoById(condicionante.getIdEmpresa(), idPlanoAcao);
			
			// handleSelectArea relies on the areas list filled above; incluirUsuarioGravado then
			// receives the area candidate list together with the stored responsible id.
			if (planoAcao.getIdArea() != null) {
				handleSelectArea();
				cadastroService.incluirUsuarioGravado(this.responsaveisArea, planoAcao.getIdResponsavel());
			}
			
			if (planoAcao.getIdAnexoEvidencia() != null) {
				documento = licencaService.getDocumentoById(planoAcao.getId().getIdEmpresa(), planoAcao.getIdAnexoEvidencia());
			}
		}
	}
	
	/**
	 * Uses condicionante.idLicenca and planoAcao.idCondicionante, so it needs a completed
	 * initEdit; for example, idLicenca 7 and idCondicionante 12 give
	 * "...&idLicenca=7&idCondicionante=12".
	 */
	public String cancel() {
		return String.format("/pages/meioAmbiente/condicionanteEdit.faces?faces-redirect=true&idLicenca=%d&idCondicionante=%d", condicionante.getIdLicenca(), planoAcao.getIdCondicionante());
	}
	
	public String save() {
		
		logger.debug("Iniciando savePlanoAcao...");
		
		try {
			// documento alone may be the attachment already loaded by initEdit. The evidence id is
			// replaced only when inputStream was also set, which happens through an upload in this
			// view. Both branches then save and keep the instance the service returns.
			if (documento != null && inputStream != null) {
				planoAcao.setIdAnexoEvidencia(documento.getId().getIdAnexo());
				planoAcao = licencaService.savePlanoAcao(planoAcao, coreMBean.getUsuario().getId());
			} else {
				planoAcao = licencaService.savePlanoAcao(planoAcao, coreMBean.getUsuario().getId());
			}
		
			addFlashMessage("growl", "Plano de ação", "Plano de ação salvo com sucesso.");
			
		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Erro salvando", bizExc);
			
			// Returning null keeps the user on the same view, so the error message is shown there.
			return null;
		}
		
		return String.format("/pages/meioAmbiente/condicionanteEdit.faces?faces-redirect=true&idLicenca=%d&idCondicionante=%d", condicionante.getIdLicenca(), planoAcao.getIdCondicionante());
	}
	
	public void handleUploadAnexo(FileUploadEvent event) throws IOException {
		logger.debug("Efetuando upload Anexo, arquivo = " + event.getFile().getFileName());
		
		InputStream istream = event.getFile().getInputStream();

		UUID uuid = UUID.randomUUID();

		String extensao = FilenameUtils.getExtension(event.getFile().getFileName()).toLowerCase();

		// Temporary copy path: temp directory, separator, random UUID, a dot and the lowercased
		// extension; for example, REPORT.PDF becomes <uuid>.pdf.
		StringBuilder tempFile = new StringBuilder();
		tempFile.append(Environment.getProperties().getProperty("java.io.tmpdir"));
		tempFile.append(File.separator);
		tempFile.append(uuid.toString());
		tempFile.append(".").append(extensao);

		String temp = tempFile.toString();
		
		// A new Anexo takes its company from planoAcao, so initEdit must have run before any
		// upload.
		if (documento == null) {
			documento = new Anexo();
			documento.getId().setIdEmpresa(planoAcao.getId().getIdEmpresa());
		}
		
		Integer idArea = null;
		
		if (planoAcao != null) {
			idArea = planoAcao.getIdArea();
		}
		
		UploadedFile file = event.getFile();
		
		try (InputStream isStream = file.getInputStream()) {
			UploadedFileInfo fileInfo = new UploadedFileInfo(
							file.getFileName(), 
							file.getContentType(), 
							file.getSize(), 
							istream);

	    	// Registers the upload with the GED service under the environment module and a fixed
	    	// folder path, together with the plan's area, the logged-in user and the current time;
	    	// the result replaces documento.
	    	documento = gedService.createAnexo(documento.getId().getIdEmpresa(), TipoModulo.MEIO_AMBIENTE.getSigla(), 
	    			"Plano de Ação", null, "Condicionantes\\Planos de Ação\\Anexos", 
	    			null, idArea, fileInfo, coreMBean.getUsuario().getId(), LocalDateTime.now(), 
	    			null, null);
	    	
	    	File outFile = new File(temp);
			Files.copy(istream, outFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
			
			// Keeping the stream marks that an upload happened, which save checks before it links
			// the attachment to the plan.
			inputStream = istream;
			
		    // Download content built from the upload's content type, name and size; the
		    // intersection cast makes the supplier lambda serializable, as the bean itself is.
		    streamedContent = DefaultStreamedContent.builder()
		    		.contentType(event.getFile().getContentType())
		    		.name(event.getFile().getFileName())
		    		.contentLength(event.getFile().getSize())
		    		.stream((Callbacks.SerializableSupplier & Serializable) () -> istream).build();
			
			addInfoMessage("growl", "Upload", "Upload realizado com sucesso.");
				
		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Erro upload", bizExc);
			
		} catch (IOException ioExc) {
			logger.error("ioExc", ioExc);
			addErrorMessage(null, "Erro upload", ioExc.getMessage());
		}
	}
	
	/**
	 * Reads the company, condicionante and plan ids from request parameters and asks the service
	 * to delete the plan; a BusinessException becomes an error message instead of the success
	 * message.
	 */
	public void delete() {
		Map<String, String> params = getFacesCtx().getExternalContext().getRequestParameterMap();
		
		Integer idEmpresa = Integer.valueOf(params.get("idEmpresa"));
		Integer idCondicionante = Integer.valueOf(params.get("idCondicionante"));
		Integer idPlanoAcao = Integer.valueOf(params.get("idPlanoAcao"));
		
		if (idPlanoAcao == null || idEmpresa == null)
			return;

		try {
			licencaService.deletePlanoAcao(idEmpresa, idPlanoAcao);
			addFlashMessage("growl", "Excluindo plano de ação", "Plano de ação removido com sucesso.");
			
			licencaService.findPlanosAcao(idEmpresa, idCondicionante);
			
		} catch (BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			addErrorMessage(null, "Removendo plano de ação", bizExc);
		}
	}
	
	/**
	 * Does nothing when there is no attachment; otherwise it first calls updateAnexoPlanoAcao for
	 * the plan and then deletes the attachment by its company and id.
	 */
	public void removeAnexo() {
		logger.debug("Remove anexo...");
		
		if (documento == null)
			return;
			
		licencaService.updateAnexoPlanoAcao(planoAcao.getId().getIdEmpresa(), planoAcao.getId().getIdPlanoAcao());
		licencaService.deleteAnexo(documento.getId().getIdEmpresa(), documento.getId().getIdAnexo());
	}
	
	/**
	 * Resolves the selected area id against the areas list from initEdit and reloads
	 * responsaveisArea with that area's candidates.
	 */
	public void handleSelectArea() {
		
		if (planoAcao.getIdArea() == null) {
			addErrorMessage(null, "Erro", "Área não informada/selecionada.");
			
			return;
		}
		
		try {
			EmpresaArea area = null;
			
			for (EmpresaArea areaItem : areas) {
				if (areaItem.getId().equals(planoAcao.getIdArea())) {
					area = areaItem;
					break;
				}
			}
			
			// The list is reset before the lookup, so an id that matches no entry in areas leaves
			// it empty rather than keeping the previous area's candidates.
			responsaveisArea = new ArrayList<>();
			
			if (area == null)
				return;

			responsaveisArea.addAll(cadastroService.findCandidatosResponsavelArea(area));

		} catch (BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			addErrorMessage(null, "Responsáveis Área", bizExc.getMessage());
		}
	}
}
