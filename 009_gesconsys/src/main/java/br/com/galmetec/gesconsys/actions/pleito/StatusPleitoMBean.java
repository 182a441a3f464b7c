/*
 * Drives a view-scoped CRUD screen for PleitoStatus records of the logged-in user's company,
 * delegating every read and write to PleitoService. search keeps statusList filtered by
 * CoreMBean's company id and desPesquisa. statusPleito is shared state: prepareAdd or edit set it
 * before save or delete use it. Successful writes show a growl flash message and search again,
 * while a BusinessException is logged and shown as an error message.
 */
package br.com.galmetec.gesconsys.actions.pleito;

import br.com.galmetec.gesconsys.actions.core.BaseMBean;
import br.com.galmetec.gesconsys.actions.core.CoreMBean;
import br.com.galmetec.gesconsys.beans.pleito.PleitoStatus;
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

@Component("statusPleitoMBean")
@ViewScoped
public class StatusPleitoMBean extends BaseMBean implements Serializable {
	private static final long serialVersionUID = 3326152493176411912L;

	private Logger logger = LoggerFactory.getLogger(StatusPleitoMBean.class);
	
	@Autowired
	private PleitoService pleitoService;

	@Autowired
	private CoreMBean coreMBean;
	
	/**
	 * Filled only by search; before the first search it is null.
	 */
	private List<PleitoStatus> statusList;
	/**
	 * Selected or new record; delete and edit stop with a message when it is null, save hands it
	 * to the service unchecked.
	 */
	private PleitoStatus statusPleito;
	private String desPesquisa;

	public List<PleitoStatus> getStatusList() {
		return statusList;
	}

	public void setStatusList(List<PleitoStatus> statusList) {
		this.statusList = statusList;
	}

	public PleitoStatus getStatusPleito() {
		return statusPleito;
	}

	public void setStatusPleito(PleitoStatus statusPleito) {
		this.statusPleito = statusPleito;
	}

	public String getDesPesquisa() {
		return desPesquisa;
	}

	public void setDesPesquisa(String desPesquisa) {
		this.desPesquisa = desPesquisa;
	}

	@PostConstruct
	public void init() {
		logger.debug("Inicializando statusPleitoMBean...");
	}

	public void search() {
		logger.debug("Search de status");
		Integer idEmpresa = coreMBean.getEmpresaUser().getId().getIdEmpresa();
		// Filters by the company of CoreMBean's company-user link plus the search text; the size
		// log assumes the service returns a list, not null.
		statusList = pleitoService.findStatusPleito(idEmpresa, desPesquisa);
		logger.debug("statusPleitos.size=" + statusList.size());
	}

	public void save() {
		logger.debug("Save status pleito");
		try {
			// Records which user saved by passing CoreMBean's current user id to the service.
			pleitoService.saveStatusPleito(statusPleito, coreMBean.getUsuario().getId());
			addFlashMessage("growl", "Salvando", "Status salvo com sucesso.");
			// Runs only after a save that did not throw, so a failure leaves the old list and the
			// form as they were.
			search();
		} catch (BusinessException bizExc) {
			logger.error("BizExc",bizExc);
			addErrorMessage(null, "Erro salvando", bizExc);
		}
	}

	public void delete() {
		logger.debug("Delete status agência");
		if (statusPleito == null) {
			addErrorMessage(null, "Status", "Selecione um status para excluir.");
			return;
		}
		try {
			// Only the id is sent; the list is refreshed afterwards so the deleted row disappears.
			pleitoService.deleteStatusPleito(statusPleito.getId());
			addFlashMessage("growl", "Exclusão", "Status removido com sucesso.");
			search();
		} catch (BusinessException bizExc) {
			logger.error("BizExc",bizExc);
			addErrorMessage(null, "Exclusão", bizExc);
		}
	}
	
	public void prepareAdd() {
		logger.debug("prepareAdd Status Pleito");
		statusPleito = new PleitoStatus();
		// The company id is set when the blank record is created, since save does not fill it in
		// later.
		statusPleito.setIdEmpresa(coreMBean.getEmpresaUser().getId().getIdEmpresa());
	}

	public void edit() {
		if (statusPleito == null){
			addErrorMessage(null, "Status", "Selecione um status do pleito para editar.");
			return;
		}
		try {
			// Loads a fresh copy by id; on a BusinessException statusPleito keeps the row selected
			// in the list.
			statusPleito = pleitoService.getStatusPleitoById(statusPleito.getId());
		} catch (BusinessException bizExc) {
			logger.error("BizExc",bizExc);
			addErrorMessage(null, "Erro", bizExc);
		}
	}
}
