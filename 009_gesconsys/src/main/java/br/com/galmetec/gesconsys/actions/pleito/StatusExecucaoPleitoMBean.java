/*
 * Backs a view-scoped screen that lists, adds, edits and deletes PleitoStatusExecucao records of
 * the logged-in user's company through PleitoService. search fills statusList using CoreMBean's
 * company id and the desPesquisa text. prepareAdd or edit put a record in statusPleito, and save
 * and delete then act on it. After a successful save or delete the list is searched again, and a
 * BusinessException becomes a page error message instead of propagating.
 */
package br.com.galmetec.gesconsys.actions.pleito;

import br.com.galmetec.gesconsys.actions.core.BaseMBean;
import br.com.galmetec.gesconsys.actions.core.CoreMBean;
import br.com.galmetec.gesconsys.beans.pleito.PleitoStatusExecucao;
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

@Component("statusExecucaoPleitoMBean")
@ViewScoped
public class StatusExecucaoPleitoMBean extends BaseMBean implements Serializable {
	private static final long serialVersionUID = -6253764100326675819L;

	private Logger logger = LoggerFactory.getLogger(StatusExecucaoPleitoMBean.class);
	
	@Autowired
	private PleitoService pleitoService;

	@Autowired
	private CoreMBean coreMBean;
	
	/**
	 * Holds the result of the last search and stays null until search first runs; save and delete
	 * refresh it only when their service call succeeds.
	 */
	private List<PleitoStatusExecucao> statusList;
	/**
	 * The record the form works on: prepareAdd creates it, edit replaces it with the stored copy,
	 * and save, delete and edit read it.
	 */
	private PleitoStatusExecucao statusPleito;
	private String desPesquisa;

	public List<PleitoStatusExecucao> getStatusList() {
		return statusList;
	}

	public void setStatusList(List<PleitoStatusExecucao> statusList) {
		this.statusList = statusList;
	}

	public PleitoStatusExecucao getStatusPleito() {
		return statusPleito;
	}

	public void setStatusPleito(PleitoStatusExecucao statusPleito) {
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
		logger.debug("Inicializando statusExecucaoPleitoMBean...");
	}

	public void search() {
		logger.debug("Search de status");
		// The company id comes from CoreMBean's company-user link and goes to the service together
		// with the free search text, which may still be null if the user typed nothing.
		Integer idEmpresa = coreMBean.getEmpresaUser().getId().getIdEmpresa();
		statusList = pleitoService.findStatusExecucaoPleito(idEmpresa, desPesquisa);
		logger.debug("statusPleitos.size=" + statusList.size());
	}

	public void save() {
		logger.debug("Save status pleito");
		try {
			// The id of CoreMBean's current user is passed along with the record; a
			// BusinessException skips the message and refresh below.
			pleitoService.saveStatusExecucaoPleito(statusPleito, coreMBean.getUsuario().getId());
			addFlashMessage("growl", "Salvando", "Status salvo com sucesso.");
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
			pleitoService.deleteStatusExecucaoPleito(statusPleito.getId());
			addFlashMessage("growl", "Exclusão", "Status removido com sucesso.");
			search();
		} catch (BusinessException bizExc) {
			logger.error("BizExc",bizExc);
			addErrorMessage(null, "Exclusão", bizExc);
		}
	}
	
	public void prepareAdd() {
		logger.debug("prepareAdd Status Pleito");
		statusPleito = new PleitoStatusExecucao();
		// A new record gets the current company id here, because save passes statusPleito to the
		// service without setting it.
		statusPleito.setIdEmpresa(coreMBean.getEmpresaUser().getId().getIdEmpresa());
	}

	public void edit() {
		if (statusPleito == null){
			addErrorMessage(null, "Status", "Selecione um status do pleito para editar.");
			return;
		}
		try {
			// Reloads by id so the form shows the stored values rather than the list row; if
			// loading throws, the previous selection is kept.
			statusPleito = pleitoService.getStatusExecucaoPleitoById(statusPleito.getId());
		} catch (BusinessException bizExc) {
			logger.error("BizExc",bizExc);
			addErrorMessage(null, "Erro", bizExc);
		}
	}
}
