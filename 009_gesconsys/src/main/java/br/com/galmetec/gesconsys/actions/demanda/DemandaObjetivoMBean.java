/*
 * Backs the pages that list, edit and delete demanda objectives of the logged user's company and
 * manage the template files (modelos) linked to them. searchObjetivos fills the list from the
 * search text. initEdit reads the idObjetivo request parameter and either loads that objective
 * with its templates or starts a new one. A template upload stores the file through GedService and
 * then links it to the objective through DemandaService, so initEdit must have loaded a saved
 * objective first. Service failures are logged and shown as error messages instead of being
 * rethrown.
 */
package br.com.galmetec.gesconsys.actions.demanda;

import br.com.galmetec.gesconsys.actions.core.BaseMBean;
import br.com.galmetec.gesconsys.actions.core.CoreMBean;
import br.com.galmetec.gesconsys.beans.core.TipoModulo;
import br.com.galmetec.gesconsys.beans.ged.Anexo;
import br.com.galmetec.gesconsys.beans.shared.DemandaObjetivo;
import br.com.galmetec.gesconsys.business.services.DemandaService;
import br.com.galmetec.gesconsys.exceptions.BusinessException;
import br.com.galmetec.gesconsys.ged.business.GedService;
import br.com.galmetec.gesconsys.utils.io.UploadedFileInfo;

import jakarta.annotation.PostConstruct;
import jakarta.faces.context.FacesContext;
import jakarta.faces.view.ViewScoped;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.primefaces.event.FileUploadEvent;
import org.primefaces.model.file.UploadedFile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@SuppressWarnings("serial")
@Component("demandaObjetivoMBean")
@ViewScoped
public class DemandaObjetivoMBean extends BaseMBean implements Serializable {

	private static final long serialVersionUID = -3510937450307636702L;

	private Logger logger = LoggerFactory.getLogger(DemandaObjetivoMBean.class);
	
	@Autowired
	private DemandaService demandaService;

	@Autowired
	private GedService gedService;

	@Autowired
	private CoreMBean coreMBean;

	/**
	 * The objective being edited, set by initEdit; template upload and removal both use its id.
	 */
	private DemandaObjetivo objetivo;
	private List<DemandaObjetivo> objetivos;
	/**
	 * Templates of the current objective, reloaded from the service after each upload or removal.
	 */
	private List<Anexo> modelos;
	private String search;
	private String focus;
	
	public DemandaObjetivoMBean() {
		super();
	}

	public DemandaObjetivo getObjetivo() {
		return objetivo;
	}

	public void setObjetivo(DemandaObjetivo objetivo) {
		this.objetivo = objetivo;
	}

	public List<DemandaObjetivo> getObjetivos() {
		return objetivos;
	}

	public void setObjetivos(List<DemandaObjetivo> objetivos) {
		this.objetivos = objetivos;
	}

	public String getSearch() {
		return search;
	}

	public void setSearch(String search) {
		this.search = search;
	}

	public String getFocus() {
		return focus;
	}

	public void setFocus(String focus) {
		this.focus = focus;
	}

	public List<Anexo> getModelos() {
		return modelos;
	}

	public void setModelos(List<Anexo> modelos) {
		this.modelos = modelos;
	}

	public void searchObjetivos() {

		logger.debug("Iniciando search...");
		
		// Filters by the user's company id and the search text; the third filter is left null.
		objetivos = demandaService.findObjetivos(coreMBean.getEmpresaUser().getEmpresa().getId(), search, null);
		
	}

	@PostConstruct
	public void init() {
		logger.debug("Iniciando DemandaObjetivoMBean...");
	}
	
	public void initEdit() {

		logger.debug("Iniciando initedit DemandaObjetivoMBean...");

		// A present idObjetivo means edit and an absent one means create. A non-numeric value
		// makes Integer.valueOf throw NumberFormatException, which the catch below does not
		// handle.
		Map<String, String> params = getFacesCtx().getExternalContext().getRequestParameterMap();
		
		focus = "descricao";
		Integer idObjetivo = null;
		if (params.containsKey("idObjetivo")) {
			idObjetivo = Integer.valueOf(params.get("idObjetivo"));
		}

		try {
			if (idObjetivo != null) {
				objetivo = demandaService.getObjetivoById(idObjetivo);
				modelos = demandaService.findModelosByObjetivo(idObjetivo);
			}
			else {
				// A new objective starts with an empty template list, since it has no id to link
				// templates to yet.
				setObjetivo(new DemandaObjetivo());
				modelos = new ArrayList<Anexo>();
			}
		}
		catch(BusinessException bizExc) {
			logger.error("EJBExc", bizExc);
			addErrorMessage(null, "Erro buscando", bizExc);
		}
	}

	public void handleUploadModelo(FileUploadEvent event) {

		UploadedFile uploadedFile = event.getFile();

		logger.debug("Efetuando upload de modelo, arquivo={}", uploadedFile.getFileName());

		// Uploads are ignored until the objective has been saved, because linking the template
		// needs its id.
		if (objetivo == null || objetivo.getId() == null) {
			return;
		}

		Integer idEmpresa = coreMBean.getEmpresaUser().getId().getIdEmpresa();
		Integer idUsuario = coreMBean.getUsuario().getId();

		// Hierarchy passed to createAnexo, with a backslash separating its two levels.
		String hierarquia = "Objetivos\\Modelos";
		// try-with-resources closes the upload stream once createAnexo returns or fails.
		try (InputStream istream = uploadedFile.getInputStream()) {
			UploadedFileInfo fileInfo =
				new UploadedFileInfo(
					uploadedFile.getFileName(), 
					uploadedFile.getContentType(), 
					uploadedFile.getSize(), 
					istream);

			Anexo anexo =
				gedService.createAnexo(idEmpresa, TipoModulo.DEMANDAS.getSigla(), "Objetivos", 
					uploadedFile.getFileName(), hierarquia, null, null, fileInfo, idUsuario, LocalDateTime.now(), null, null);

			// The link is made only when an attachment was created, but the list is reloaded
			// either way.
			if (anexo != null) {
				demandaService.saveModeloObjetivo(idEmpresa, objetivo.getId(), anexo.getId().getIdAnexo(), idUsuario);
			}

			modelos = demandaService.findModelosByObjetivo(objetivo.getId());
		}
		catch (IOException ioExc) {
			logger.error("IOExc", ioExc);
			addErrorMessage(null, "Erro upload", ioExc.getMessage());
		}
		catch (BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			addErrorMessage(null, "Erro upload", bizExc);
		}
	}

	public void deleteModelo(Integer idAnexo) {

		// Nothing happens without a loaded, saved objective and an attachment id.
		if (objetivo == null || objetivo.getId() == null || idAnexo == null) {
			return;
		}

		logger.debug("Removendo modelo, anexo={}", idAnexo);

		Integer idEmpresa = coreMBean.getEmpresaUser().getId().getIdEmpresa();
		try {
			// Removes the link between the objective and the attachment, then reloads the list so
			// the view shows the change.
			demandaService.removeModeloObjetivo(idEmpresa, objetivo.getId(), idAnexo);
			modelos = demandaService.findModelosByObjetivo(objetivo.getId());
			addFlashMessage("growl", "Excluindo modelo", "Modelo excluído com sucesso.");
		}
		catch (BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			addErrorMessage(null, "Erro excluindo", bizExc);
		}

	}

	public String save() {

		try {
			// The company is set from the logged user before saving, so new and edited objectives
			// both belong to it.
			objetivo.setIdEmpresa(coreMBean.getEmpresaUser().getEmpresa().getId());
			demandaService.saveObjetivo(objetivo, coreMBean.getUsuario().getId());

			addFlashMessage("growl", "Salvando área", "Objetivo salvo com sucesso.");

			searchObjetivos();
			// On success this redirects back to the list; returning null on error keeps the user
			// on the form with the message shown.
			return("/pages/demandas/demandaObjetivos.faces?faces-redirect=true");
		}
		catch(BusinessException bizExc) {
			logger.error("EJBExc", bizExc);
			addErrorMessage(null, "Erro salvando", bizExc);
			return(null);
		}

	}

	public String cancel() {
		return("/pages/demandas/demandaObjetivos.xhtml?faces-redirect=true");
	}

	public void delete() {
		
		Map<String, String> params = FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap();
		String idParam = params.get("idObjetivo");
		// A missing parameter leaves idObjetivo null, and the method then does nothing.
		Integer idObjetivo = idParam != null ? Integer.valueOf(idParam) : null;
		
		try {
			if (idObjetivo != null) {
				demandaService.deleteObjetivo(idObjetivo);
				addFlashMessage("growl", "Excluindo objetivo", "Objetivo removido com sucesso.");
				searchObjetivos();
			}
		}
		catch(BusinessException bizExc) {
			logger.error("EJBExc", bizExc);
			addErrorMessage(null, "Erro salvando", bizExc);
		}

	}

}
