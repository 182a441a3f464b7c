/*
 * Controller for the license status pages, with the same flow as the condicionante status bean but
 * calling the StatusLicenca methods of LicencaService. initEdit fills statusLicenca from an
 * optional idStatus request parameter. save persists it and reloads the list before redirecting.
 * delete removes the record named by the request and reloads the list. Each reload goes through
 * search with the shared filter text desPesquisa.
 */
package br.com.galmetec.gesconsys.actions.mamb;

import br.com.galmetec.gesconsys.actions.core.BaseMBean;
import br.com.galmetec.gesconsys.actions.core.CoreMBean;
import br.com.galmetec.gesconsys.beans.shared.StatusLicenca;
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
 * Classe controladora de Status de Licenca
 */
@Component("statusLicencaMBean")
@ViewScoped
public class StatusLicencaMBean extends BaseMBean implements Serializable {

	/**
	 * Required for the Serializable contract of the view-scoped bean.
	 */
	private static final long serialVersionUID = -3908756322235030495L;
	
	private Logger logger = LoggerFactory.getLogger(StatusLicencaMBean.class);

	@Autowired
	private LicencaService licencaService;
	
	/**
	 * Form record; initEdit sets it and save sends it to saveStatus.
	 */
	private StatusLicenca statusLicenca;
	
	/**
	 * Listing rows, overwritten by each search call.
	 */
	private List<StatusLicenca> statusLicencas;
	
	private List<StatusLicenca> statusSearch;
	
	/**
	 * Filter text handed to findStatus as typed, including null.
	 */
	private String desPesquisa;
	
	private Integer idStatus;
	
	private String focus;
	
	/**
	 * Provides the logged user whose id accompanies each save.
	 */
	@Autowired
	private CoreMBean coreMBean;
	
	public Logger getLogger() {
		return logger;
	}

	public void setLogger(Logger logger) {
		this.logger = logger;
	}

	public StatusLicenca getStatusLicenca() {
		return statusLicenca;
	}

	public void setStatusLicenca(StatusLicenca statusLicenca) {
		this.statusLicenca = statusLicenca;
	}

	public List<StatusLicenca> getStatusLicencas() {
		return statusLicencas;
	}

	public void setStatusLicencas(List<StatusLicenca> statusLicencas) {
		this.statusLicencas = statusLicencas;
	}

	public List<StatusLicenca> getStatusSearch() {
		return statusSearch;
	}

	public void setStatusSearch(List<StatusLicenca> statusSearch) {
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

	/**
	 * Read-only access to the injected bean; no setter exists.
	 */
	public CoreMBean getCoreMBean() {
		return coreMBean;
	}

	/**
	 * Saves with the logged user's id, then reloads the list and redirects to the listing page.
	 * On failure the form stays with the message.
	 */
	public String save() {
		logger.debug("Iniciando saveStatusLicenca...");
		try {
			// Fails with a NullPointerException if no user is logged in, since getUsuario() is
			// dereferenced directly.
			licencaService.saveStatus(statusLicenca, coreMBean.getUsuario().getId());
			addFlashMessage("growl", "Salvando status", "Status salvo com sucesso.");
			
		} catch (BusinessException ejbExc) {
			// The error text comes from the cause of the BusinessException, or from the exception
			// itself when it has no cause.
			addErrorMessage(null, "Erro salvando", ejbExc);
			return null;
		}
		
		// Only runs when the save succeeded; the catch returns before this line.
		search();
		// The redirect makes the browser request the listing page anew.
		return "/pages/meioAmbiente/statusLicencas.xhtml?faces-redirect=true";
	}

	public String cancel() {
		return "/pages/meioAmbiente/statusLicencas.xhtml?faces-redirect=true";
	}
	
	public void delete() {

		FacesContext context = FacesContext.getCurrentInstance();
		Map<String, String> params = context.getExternalContext().getRequestParameterMap();
		
		// The id must be present and numeric, otherwise Integer.valueOf throws before any delete
		// or message.
		Integer idStatus = Integer.valueOf(params.get("idStatus"));
		if (idStatus != null) {
			licencaService.deleteStatus(idStatus);
			addFlashMessage("growl", "Excluindo status", "Status removido com sucesso.");
			search();
		}
		
	}

	public void search() {
		statusLicencas = licencaService.findStatus(desPesquisa);
		// Logs the row count, e.g. statusLicenca.size=0 when nothing matches the filter.
		logger.debug("statusLicenca.size=" + statusLicencas.size());
	}
	
	@PostConstruct
	public void init() {
		// Only logs; the list is filled later by search.
		logger.debug("Inicializando statusLicencaMBean...");
		
	}

	public void initEdit() {
		FacesContext context = FacesContext.getCurrentInstance();
		Map<String, String> params = context.getExternalContext().getRequestParameterMap();
		 
		// Set on every call, whether or not a record is loaded.
		focus = "descricao";
		
		Integer idStatus = null;
		// Without the parameter the form starts from a new StatusLicenca; a non-numeric value
		// throws NumberFormatException.
		if (params.containsKey("idStatus")) { 
			idStatus = Integer.valueOf(params.get("idStatus"));
		}
		  
		// Blank instance first, so a missing id never leaves the previous record in the form.
		statusLicenca = new StatusLicenca();
		if (idStatus != null) {
			statusLicenca = licencaService.getStatusById(idStatus);
		}
	}
	
}
