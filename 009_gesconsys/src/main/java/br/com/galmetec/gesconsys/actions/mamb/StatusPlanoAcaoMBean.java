/*
 * Maintains action-plan statuses (StatusPlanoAcao) for the company of the logged-in user, using
 * CadastroService. Every operation reads the company id from CoreMBean's getEmpresaUser. Records
 * are keyed by that company id plus the status id held in status.getId(). The page selects or
 * creates the working status with prepareAdd or edit, then calls save or delete. Each successful
 * save or delete refreshes listStatus through search. Unlike the licence beans, these actions
 * return nothing and keep the user on the same view.
 */
package br.com.galmetec.gesconsys.actions.mamb;

import br.com.galmetec.gesconsys.actions.core.BaseMBean;
import br.com.galmetec.gesconsys.actions.core.CoreMBean;
import br.com.galmetec.gesconsys.beans.shared.StatusPlanoAcao;
import br.com.galmetec.gesconsys.business.services.CadastroService;
import br.com.galmetec.gesconsys.exceptions.BusinessException;

import jakarta.annotation.PostConstruct;
import jakarta.faces.view.ViewScoped;

import java.io.Serializable;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Classe controladora de cadastro de status
 */

@Component("statusPlanoAcaoMBean")
@ViewScoped
public class StatusPlanoAcaoMBean extends BaseMBean implements Serializable {

	private static final long serialVersionUID = 2893026727804288878L;

	private Logger logger = LoggerFactory.getLogger(PrioridadePlanoAcaoMBean.class);

	/**
	 * Service used for every lookup, write and delete in this bean.
	 */
	@Autowired
	private CadastroService cadastroService;

	private StatusPlanoAcao status;

	private List<StatusPlanoAcao> listStatus;

	private List<StatusPlanoAcao> listStatusSearch;

	private String desPesquisa;

	private String focus;
	
	/**
	 * Source of the company id and of the user id recorded on save.
	 */
	@Autowired
	private CoreMBean coreMBean;

	public Logger getLogger() {
		return logger;
	}

	public void setLogger(Logger logger) {
		this.logger = logger;
	}

	public StatusPlanoAcao getStatus() {
		return status;
	}

	public void setStatus(StatusPlanoAcao status) {
		this.status = status;
	}

	public List<StatusPlanoAcao> getListStatus() {
		return listStatus;
	}

	public void setListStatus(List<StatusPlanoAcao> listStatus) {
		this.listStatus = listStatus;
	}

	public List<StatusPlanoAcao> getListStatusSearch() {
		return listStatusSearch;
	}

	public void setListStatusSearch(List<StatusPlanoAcao> listStatusSearch) {
		this.listStatusSearch = listStatusSearch;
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

	public CoreMBean getCoreMBean() {
		return coreMBean;
	}

	@PostConstruct
	public void init() {
		logger.debug("Inicializando statusPlanoAcaoMBean...");
	}

	/**
	 * Lists only the current company's statuses. For example, company 3 with filter "abc" asks the
	 * service for findStatusPlano(3, "abc").
	 */
	public void search() {
		Integer idEmpresa = coreMBean.getEmpresaUser().getId().getIdEmpresa();
		listStatus = cadastroService.findStatusPlano(idEmpresa, desPesquisa);
		logger.debug("listStatus.size=" + listStatus.size());
	}

	/**
	 * Writes the current company id into the status key before saving. The status must therefore
	 * already carry a non-null id object. On BusinessException the error is logged and shown, and
	 * the list is not reloaded.
	 */
	public void save() {
		logger.debug("Iniciando saveStatusPlanoAcao...");
		try {
			Integer idEmpresa = coreMBean.getEmpresaUser().getId().getIdEmpresa();
			this.status.getId().setIdEmpresa(idEmpresa);
			cadastroService.saveStatusPlano(status, coreMBean.getUsuario().getId());
			addFlashMessage("growl", "Salvando status", "Status salvo com sucesso.");
			search();
		} catch (BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			addErrorMessage(null, "Erro salvando", bizExc);
		}
	}

	/**
	 * Needs a selected status. With no selection, only an error message is shown.
	 */
	public void delete() {
		if (status == null) {
			addErrorMessage(null, "Status", "Selecione uma status para deletar.");
			return;
		}
		Integer idStatus = status.getId().getIdStatus();
		Integer idEmpresa = coreMBean.getEmpresaUser().getId().getIdEmpresa();
		// If either key part is null, nothing is deleted and no message is shown.
		if (idStatus != null && idEmpresa != null) {
			cadastroService.deleteStatusPlano(idEmpresa, idStatus);
			addFlashMessage("growl", "Excluindo status", "Status removido com sucesso.");
			search();
		}
	}

	/**
	 * Starts a fresh status for the add form. save later fills in its company id.
	 */
	public void prepareAdd() {
		logger.debug("Preparando prepareAddStatusPlanoAcao");
		status = new StatusPlanoAcao();
	}

	/**
	 * Replaces the selected status with the service's record for the current company and the
	 * selected status id, so the form edits stored values.
	 */
	public void edit() {
		if (status == null) {
			addErrorMessage(null, "Status", "Selecione uma status para editar.");
			return;
		}
		try {
			Integer idEmpresa = coreMBean.getEmpresaUser().getId().getIdEmpresa();
			status = cadastroService.getStatusPlanoById(idEmpresa, status.getId().getIdStatus());
		} catch (BusinessException bizExc) {
			addErrorMessage(null, "Erro", bizExc);
		}
	}

}
