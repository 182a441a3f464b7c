/*
 * Maintains StatusAgencia records from a view-scoped page through PleitoService, holding the
 * result list, the current record and the search text in fields between requests. search filters
 * by the search text alone, with no company id. prepareAdd or edit put a record in statusAgencia
 * for save to store. delete and edit act on the record the page has set. Successful save and
 * delete refresh the list.
 */
package br.com.galmetec.gesconsys.actions.pleito;

import br.com.galmetec.gesconsys.actions.core.BaseMBean;
import br.com.galmetec.gesconsys.actions.core.CoreMBean;
import br.com.galmetec.gesconsys.beans.pleito.StatusAgencia;
import br.com.galmetec.gesconsys.business.services.PleitoService;
import br.com.galmetec.gesconsys.exceptions.BusinessException;

import jakarta.annotation.PostConstruct;
import jakarta.faces.view.ViewScoped;

import java.io.Serializable;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("statusAgenciaMBean")
@ViewScoped
public class StatusAgenciaMBean extends BaseMBean implements Serializable {
	private static final long serialVersionUID = -5232879745787874170L;

	private Logger logger = LoggerFactory.getLogger(StatusAgenciaMBean.class);

	@Autowired
	private PleitoService pleitoService;

	@Autowired
	private CoreMBean coreMBean;

	//businessProperties
	private List<StatusAgencia> statusAgencias;
	private StatusAgencia statusAgencia;
	private String desPesquisa;
	private String focus;

	public List<StatusAgencia> getStatusAgencias() {
		return statusAgencias;
	}
	
	public void setStatusAgencias(List<StatusAgencia> statusAgencias) {
		this.statusAgencias = statusAgencias;
	}
	
	public StatusAgencia getStatusAgencia() {
		return statusAgencia;
	}
	
	public void setStatusAgencia(StatusAgencia statusAgencia) {
		this.statusAgencia = statusAgencia;
	}
	
	/**
	 * Lets the injected CoreMBean be replaced from outside.
	 */
	public void setCoreMBean(CoreMBean coreMBean) {
		this.coreMBean = coreMBean;
	}
	
	public String getDesPesquisa() {
		return desPesquisa;
	}
	
	public void setDesPesquisa(String desPesquisa) {
		this.desPesquisa = desPesquisa;
	}
	
	public String getFocus() {
		return focus;
	}
	
	public void setFocus(String focus) {
		this.focus = focus;
	}

	@PostConstruct
	public void init() {
		logger.debug("Inicializando statusAgenciaMBean...");
	}

	public void search() {
		logger.debug("Search de status agência");
		// Only desPesquisa is passed, with no company id; size() below needs a non-null list back.
		statusAgencias = pleitoService.findStatusAgencia(desPesquisa);
		logger.debug("statusAgencias.size=" + statusAgencias.size());
	}

	public void save() {
		logger.debug("Save status agência");
		try {
			// The current user's id goes to the service with the record; a BusinessException skips
			// the message and the refresh.
			pleitoService.saveStatusAgencia(statusAgencia, coreMBean.getUsuario().getId());
			addFlashMessage("growl", "Salvando status", "Status salvo com sucesso.");
			this.search();
		} catch (BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			addErrorMessage(null, "Erro salvando",bizExc);
		} 
	}

	public void delete() {
		logger.debug("Delete status agência");
		if (statusAgencia == null) {
			addErrorMessage(null, "Status", "Selecione uma status para deletar.");
			return;
		}
		
		// No catch wraps this call, so any exception from deleteStatusAgencia propagates and the
		// message and refresh are skipped.
		pleitoService.deleteStatusAgencia(statusAgencia.getId());
		addFlashMessage("growl", "Excluindo status", "Status removido com sucesso.");
		this.search();
		
	}

	public void prepareAdd() {
		logger.debug("PrepareAdd Status Agência");
		// The new record gets no values here; the form fills it before save.
		statusAgencia = new StatusAgencia();
	}

	public void edit() {
		if (statusAgencia == null) {
			addErrorMessage(null, "Status", "Selecione uma status para editar.");
			return;
		}
		try {
			// Replaces the set instance with the copy loaded by id; on BusinessException the error
			// is shown without logging and the old instance stays.
			statusAgencia = pleitoService.getStatusAgenciaById(statusAgencia.getId());
		} catch (BusinessException bizExc) {
			addErrorMessage(null, "Erro",bizExc);
		}
	}

}
