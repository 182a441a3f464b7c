/*
 * Backs the pages that list, edit and delete condicionante statuses, delegating all persistence to
 * LicencaService. initEdit prepares the record for the edit form, either blank or loaded by the
 * idStatus request parameter. save and delete both call search afterwards, so the list reflects
 * the change. The state kept between requests is the edited record, the listed rows and the search
 * text desPesquisa.
 */
package br.com.galmetec.gesconsys.actions.mamb;

import br.com.galmetec.gesconsys.actions.core.BaseMBean;
import br.com.galmetec.gesconsys.actions.core.CoreMBean;
import br.com.galmetec.gesconsys.beans.shared.StatusCondicionante;
import br.com.galmetec.gesconsys.business.services.LicencaService;
import br.com.galmetec.gesconsys.exceptions.BusinessException;

import jakarta.annotation.PostConstruct;
import jakarta.faces.context.FacesContext;
import jakarta.faces.view.ViewScoped;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Classe controladora de Status da condicionante
 */
@Component("statusCondicionanteMBean")
@ViewScoped
public class StatusCondicionanteMBean extends BaseMBean implements Serializable {

	/**
	 * Fixes the serialized form, since the bean implements Serializable.
	 */
	private static final long serialVersionUID = 3559697967376339968L;

	private Logger logger = LoggerFactory.getLogger(StatusCondicionanteMBean.class);
	
	@Autowired
	private LicencaService licencaService;
	
	/**
	 * Record bound to the edit form: a blank instance or the one initEdit loaded, and the object
	 * save hands to the service.
	 */
	private StatusCondicionante statusCondicionante;
	
	/**
	 * Rows for the listing page, replaced whenever search runs.
	 */
	private List<StatusCondicionante> statusCondicionantes;
	
	private List<StatusCondicionante> statusSearch;
	
	/**
	 * Search text passed unchanged to findStatusCondicionantes, null included.
	 */
	private String desPesquisa;
	
	private Integer idStatus;
	
	private String focus;
	
	/**
	 * Source of the logged user whose id save sends with the record.
	 */
	@Autowired
	private CoreMBean coreMBean;
	
	public Logger getLogger() {
		return logger;
	}

	public void setLogger(Logger logger) {
		this.logger = logger;
	}

	public StatusCondicionante getStatusCondicionante() {
		return statusCondicionante;
	}

	public void setStatusCondicionante(StatusCondicionante statusCondicionante) {
		this.statusCondicionante = statusCondicionante;
	}

	public List<StatusCondicionante> getStatusCondicionantes() {
		return statusCondicionantes;
	}

	public void setStatusCondicionantes(List<StatusCondicionante> statusCondicionantes) {
		this.statusCondicionantes = statusCondicionantes;
	}

	public List<StatusCondicionante> getStatusSearch() {
		return statusSearch;
	}

	public void setStatusSearch(List<StatusCondicionante> statusSearch) {
		this.statusSearch = statusSearch;
	}

	public String getDesPesquisa() {
		return desPesquisa;
	}

	public void setDesPesquisa(String desPesquisa) {
		this.desPesquisa = desPesquisa;
	}

	public Integer getIdStatus() {
		return idStatus;
	}

	public void setIdStatus(Integer idStatus) {
		this.idStatus = idStatus;
	}

	public String getFocus() {
		return focus;
	}

	public void setFocus(String focus) {
		this.focus = focus;
	}

	public void initEdit() {
		FacesContext context = FacesContext.getCurrentInstance();
		Map<String, String> params = context.getExternalContext().getRequestParameterMap();
		 
		// Set on every call, whether or not a record is loaded.
		focus = "descricao";
		
		Integer idStatus = null;
		// The parameter is optional here; a present but non-numeric value makes Integer.valueOf
		// throw NumberFormatException.
		if (params.containsKey("idStatus")) { 
			idStatus = Integer.valueOf(params.get("idStatus"));
		}
		  
		// Assigned first so that, without an id, the form starts empty rather than keeping the
		// previously edited record.
		statusCondicionante = new StatusCondicionante();
		if (idStatus != null) {
			statusCondicionante = licencaService.getStatusCondicionanteById(idStatus);
		}
		
	}

	/**
	 * Saves with the logged user's id, then reloads the list and redirects to the listing page.
	 * On failure the form stays with the message.
	 */
	public String save() {
		logger.debug("Iniciando saveStatusCondicionante...");
		try {
			// getUsuario() must return a user at this point, as its id is read directly.
			licencaService.saveStatusCondicionante(statusCondicionante, coreMBean.getUsuario().getId());
			addFlashMessage("growl", "Salvando status condicionante", "Status salvo com sucesso.");
		} catch (BusinessException ejbExc) {
			// The text shown is the message of the exception's cause, or of the exception itself
			// when it has no cause.
			addErrorMessage(null, "Erro salvando", ejbExc);
			return null;
		}
		
		// Reached only after a successful save, filtering with the current desPesquisa.
		search();
		// faces-redirect=true makes JSF send a redirect instead of a forward, so the browser ends
		// on the listing URL.
		return "/pages/meioAmbiente/statusCondicionantes.xhtml?faces-redirect=true";
	}

	/**
	 * Leaves the form without calling the service, so unsaved edits are dropped.
	 */
	public String cancel() {
		return "/pages/meioAmbiente/statusCondicionantes.xhtml?faces-redirect=true";
	}
	
	public void delete() {
		
		FacesContext context = FacesContext.getCurrentInstance();
		Map<String, String> params = context.getExternalContext().getRequestParameterMap();
		
		// Here the parameter is required: if it is absent, params.get yields null and
		// Integer.valueOf throws NumberFormatException, so nothing is deleted and no message is
		// added.
		Integer idStatus = Integer.valueOf(params.get("idStatus"));
		if (idStatus != null) {
			licencaService.deleteStatusCondicionante(idStatus);
			addFlashMessage("growl", "Excluindo status", "Status removido com sucesso.");
			search();
		}
		
	}

	public void search() {
		statusCondicionantes = licencaService.findStatusCondicionantes(desPesquisa);
		// For example, three matching records log statusCondicionantes.size=3.
		logger.debug("statusCondicionantes.size=" + statusCondicionantes.size());
	}
	
	@PostConstruct
	public void init() {
		// Loads nothing; the list stays unset until search is called.
		logger.debug("Inicializada statusCondicionantesMBean");
		
	}
	
	
}
