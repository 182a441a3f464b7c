/*
 * Backs the list and edit pages for notification levels of the user's company. The container calls
 * init after injection, and init caches the company id that search, initEdit and new levels depend
 * on. search fills niveis using desPesquisa as the filter. initEdit loads an existing level or
 * creates a new one from the idNivel request parameter, and save persists it and redirects to the
 * list. delete removes one level and then calls search again so the table reflects the change.
 */
package br.com.galmetec.gesconsys.actions.correspondencia;

import br.com.galmetec.gesconsys.actions.core.BaseMBean;
import br.com.galmetec.gesconsys.actions.core.CoreMBean;
import br.com.galmetec.gesconsys.beans.notificacoes.NotificacaoNivel;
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

@Component("notificacaoNivelMBean")
@ViewScoped
public class NotificacaoNivelMBean extends BaseMBean implements Serializable {

	private static final long serialVersionUID = 2267669407969931246L;
	
	private Logger logger = LoggerFactory.getLogger(NotificacaoNivelMBean.class);
	
	@Autowired
	private NotificacaoService notificacaoService;
	
	@Autowired 
	private CoreMBean coreMBean;
	
	/**
	 * Level being edited. initEdit fills it and save writes it through the service.
	 */
	private NotificacaoNivel nivel;
	private List<NotificacaoNivel> niveis;
	private String desPesquisa;
	
	/**
	 * Company id cached by init. A new level is stamped with it, and every search is limited to
	 * it.
	 */
	private Integer idEmpresa;
	
	public NotificacaoNivelMBean() {
		
	}


	public NotificacaoNivel getNivel() {
		return nivel;
	}


	public void setNivel(NotificacaoNivel nivel) {
		this.nivel = nivel;
	}


	public List<NotificacaoNivel> getNiveis() {
		return niveis;
	}


	public void setNiveis(List<NotificacaoNivel> niveis) {
		this.niveis = niveis;
	}


	public String getDesPesquisa() {
		return desPesquisa;
	}


	public void setDesPesquisa(String desPesquisa) {
		this.desPesquisa = desPesquisa;
	}


	@PostConstruct
	public void init() {
		logger.debug("Iniciando notificacaoNivelMBean...");
		
		// This is read only once for each view. Because the view-scoped bean keeps the value, a
		// later company change in coreMBean is seen only by a new view.
		idEmpresa = coreMBean.getEmpresaUser().getId().getIdEmpresa();		
	}
	
	public void initEdit() {
		logger.debug("Iniciando notificacaoNivelMBean(edit)...");
		Map<String, String> params = getFacesCtx().getExternalContext().getRequestParameterMap();

		Integer idNivel = null;
		
				
		// With idNivel the existing level is loaded for editing. Without it, a blank level owned
		// by the cached company is created, so the same page serves both create and edit. A
		// non-numeric idNivel makes Integer.valueOf throw NumberFormatException, which is not
		// caught here.
		if (params.containsKey("idNivel")) {
			idNivel = Integer.valueOf(params.get("idNivel"));
			nivel = notificacaoService.getNivelById(idNivel);		
		}
		else {
			nivel = new NotificacaoNivel();
			nivel.setIdEmpresa(idEmpresa);
		}		
	}
	
	public String save() {
		logger.debug("Iniciando salvar nivel...");
		
		try {
			// The current user's login is passed along with the level. On success the
			// faces-redirect string makes JSF redirect to the list page. On BusinessException the
			// error is shown and null keeps the user on the edit view.
			notificacaoService.saveNivel(nivel, coreMBean.getUsuario().getLogin());
			return "/pages/cadastros/notificacoesNiveis.xhtml?faces-redirect=true";
		} catch (BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			addErrorMessage(null, "Erro", bizExc);
		}
		
		return null;
	}
	
	public String cancel() {
		
		return "/pages/cadastros/notificacoesNiveis.xhtml?faces-redirect=true";
	}
	
	public void delete(){
		Map<String, String> params = getFacesCtx().getExternalContext().getRequestParameterMap();

		Integer idNivel = null;
		// Without an idNivel parameter the id stays null and delete does nothing.
		if (params.containsKey("idNivel")) {
			idNivel = Integer.valueOf(params.get("idNivel"));			
		}
		
		if (idNivel != null) {
			try {
				notificacaoService.deleteNivel(idNivel);
				addFlashMessage("growl", "Excluindo nivel", "Nivel removido com sucesso.");
				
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
			// On BusinessException niveis keeps its previous contents and the error is shown.
			niveis = notificacaoService.findNiveis(idEmpresa, desPesquisa);
			logger.debug("nivels.size=" + niveis.size());
		} catch (BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			addErrorMessage(null, "Erro", bizExc);
		}
	}

	
}
