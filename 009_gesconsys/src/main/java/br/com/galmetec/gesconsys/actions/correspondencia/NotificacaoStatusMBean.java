/*
 * Backs the list and edit pages for notification statuses of the user's company. The container
 * calls init after injection, and init caches the company id used by search, initEdit and new
 * statuses. search fills notificacoesStatus using desPesquisa as the filter. initEdit reloads that
 * same list for the company and then loads or creates status from the idStatus request parameter.
 * save persists status and redirects to the list, while delete removes one status and calls search
 * again to refresh the table.
 */
package br.com.galmetec.gesconsys.actions.correspondencia;

import br.com.galmetec.gesconsys.actions.core.BaseMBean;
import br.com.galmetec.gesconsys.actions.core.CoreMBean;
import br.com.galmetec.gesconsys.beans.notificacoes.NotificacaoStatus;
import br.com.galmetec.gesconsys.business.services.NotificacaoService;
import br.com.galmetec.gesconsys.exceptions.BusinessException;

import jakarta.annotation.PostConstruct;
import jakarta.faces.view.ViewScoped;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("notificacaoStatusMBean")
@ViewScoped
public class NotificacaoStatusMBean extends BaseMBean implements Serializable {

	private static final long serialVersionUID = 5235293846545416404L;
	
	private Logger logger = LoggerFactory.getLogger(NotificacaoStatusMBean.class);
	
	@Autowired
	private NotificacaoService notificacaoService;
	
	@Autowired 
	private CoreMBean coreMBean;
	
	private NotificacaoStatus status;
	/**
	 * Shared by the list and edit pages. search replaces it with filtered results, and initEdit
	 * replaces it with the company's statuses, unfiltered.
	 */
	private List<NotificacaoStatus> notificacoesStatus;
	
	private String desPesquisa;
	
	
	/**
	 * Company id cached by init, used for every lookup and stamped on new statuses.
	 */
	private Integer idEmpresa;
	
	public NotificacaoStatusMBean() {
		
	}


	public NotificacaoStatus getStatus() {
		return status;
	}


	public void setStatus(NotificacaoStatus status) {
		this.status = status;
	}


	public List<NotificacaoStatus> getNotificacoesStatus() {
		return notificacoesStatus;
	}


	public void setStatuss(List<NotificacaoStatus> notificacoesStatus) {
		this.notificacoesStatus = notificacoesStatus;
	}


	public String getDesPesquisa() {
		return desPesquisa;
	}


	public void setDesPesquisa(String desPesquisa) {
		this.desPesquisa = desPesquisa;
	}


	@PostConstruct
	public void init() {
		logger.debug("Iniciando notificacaoStatusMBean...");
		
		// This is read once for each view. The view-scoped bean keeps the value, so a later
		// company change in coreMBean is seen only by a new view.
		idEmpresa = coreMBean.getEmpresaUser().getId().getIdEmpresa();		
	}
	
	public void initEdit() {
		logger.debug("Iniciando notificacaoStatusMBean(edit)...");
		Map<String, String> params = getFacesCtx().getExternalContext().getRequestParameterMap();

		Integer idStatus = null;
			
		
		// The description argument is null here rather than desPesquisa, so the list loaded for
		// editing does not depend on the last search text. It also overwrites any filtered search
		// result.
		notificacoesStatus = notificacaoService.findStatus(idEmpresa, null);
				
		// With idStatus an existing status is loaded. Without it, a blank status owned by the
		// cached company is created. A non-numeric idStatus makes Integer.valueOf throw
		// NumberFormatException, which is not caught here.
		if (params.containsKey("idStatus")) {
			idStatus = Integer.valueOf(params.get("idStatus"));
			status = notificacaoService.getStatusById(idStatus);		
		}
		else {
			status = new NotificacaoStatus();
			status.setIdEmpresa(idEmpresa);
		}		
	}
	
	public String save() {
		logger.debug("Iniciando salvar status...");
		
		try {
			// On success JSF redirects to the list page. On BusinessException the error is shown
			// and null keeps the user on the edit view.
			notificacaoService.saveStatus(status, coreMBean.getUsuario().getLogin());
			return "/pages/cadastros/notificacoesStatus.xhtml?faces-redirect=true";
		} catch (BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			addErrorMessage(null, "Erro salvando", bizExc);
		}
		
		return null;
	}
	
	public String cancel() {
		
		return "/pages/cadastros/notificacoesStatus.xhtml?faces-redirect=true";
	}
	
	public void delete(){
		Map<String, String> params = getFacesCtx().getExternalContext().getRequestParameterMap();

		Integer idStatus = null;
		// A missing idStatus leaves the id null, so nothing is deleted.
		if (params.containsKey("idStatus")) {
			idStatus = Integer.valueOf(params.get("idStatus"));			
		}
		
		if (idStatus != null) {
			try {
				notificacaoService.deleteStatus(idStatus);
				addFlashMessage("growl", "Excluindo status", "Status removido com sucesso.");
				
				// Recarrega resultados
				search();			
			} catch (BusinessException bizExc) {
				logger.error("BizExc", bizExc);
				addErrorMessage(null, "Exclusão", bizExc);
			}
		}
	}
	
	public void search() {
		try {
			// On BusinessException the list keeps its previous contents and the error is shown.
			notificacoesStatus = notificacaoService.findStatus(idEmpresa, desPesquisa);
			logger.debug("status.size=" + notificacoesStatus.size());
		} catch (BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			addErrorMessage(null, "Erro", bizExc);
		}
	}

	
}
