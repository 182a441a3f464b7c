/*
 * Drives a view-scoped page that lists, creates, edits and deletes the TrechoGrupo records of the
 * logged-in user's company. search loads every group of that company. save, delete and edit work
 * on the grupoTrecho field, which prepareAdd or a selection in the view must set first. After a
 * successful save or delete, search runs again so the list shows the change, and a flash message
 * reports it.
 */
package br.com.galmetec.gesconsys.actions.geral;

import br.com.galmetec.gesconsys.actions.core.BaseMBean;
import br.com.galmetec.gesconsys.actions.core.CoreMBean;
import br.com.galmetec.gesconsys.beans.geral.TrechoGrupo;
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

@Component("grupoTrechoMBean")
@ViewScoped
public class GrupoTrechoMBean extends BaseMBean implements Serializable {

	private static final long serialVersionUID = -8002028713800618453L;

	private Logger logger = LoggerFactory.getLogger(GrupoTrechoMBean.class);
	
	@Autowired
	private CoreMBean coreMBean;
	
	@Autowired
	private CadastroService cadastroService;
	
	private List<TrechoGrupo> gruposTrechos;
	private TrechoGrupo grupoTrecho;
	private String desPesquisa;
	private String focus;
	
	public CoreMBean getCoreMBean() {
		return coreMBean;
	}

	public void setCoreMBean(CoreMBean coreMBean) {
		this.coreMBean = coreMBean;
	}

	public String getDesPesquisa() {
		return desPesquisa;
	}

	public void setDesPesquisa(String desPesquisa) {
		this.desPesquisa = desPesquisa;
	}

	public List<TrechoGrupo> getGruposTrechos() {
		return gruposTrechos;
	}

	public void setGruposTrechos(List<TrechoGrupo> gruposTrechos) {
		this.gruposTrechos = gruposTrechos;
	}

	public TrechoGrupo getGrupoTrecho() {
		return grupoTrecho;
	}

	public void setGrupoTrecho(TrechoGrupo grupoTrecho) {
		this.grupoTrecho = grupoTrecho;
	}
	
	public String getFocus() {
		return focus;
	}
	
	public void setFocus(String focus) {
		this.focus = focus;
	}

	@PostConstruct
	public void init() {
		logger.debug("Inicializando grupoTrechoMBean...");
	}
	
	public void search() {
		logger.debug("Search de grupo trecho");
		
		// The company id comes from the composite id of the user's company link; no text filter is
		// applied to this search.
		Integer idEmpresa = coreMBean.getEmpresaUser().getId().getIdEmpresa();
		this.gruposTrechos = cadastroService.findTrechosGrupos(idEmpresa);
		logger.debug("gruposTrechos.size=" + gruposTrechos.size());
	}
	
	/**
	 * grupoTrecho must already be set by prepareAdd or edit. Its company id is overwritten on
	 * every save, so the record always belongs to the current user's company.
	 */
	public void save() {
		logger.debug("Save grupo trecho");
		
		try {			
			Integer idEmpresa = coreMBean.getEmpresaUser().getId().getIdEmpresa();
			grupoTrecho.setIdEmpresa(idEmpresa);
			this.cadastroService.saveTrechoGrupo(this.grupoTrecho, coreMBean.getUsuario().getId());
			addFlashMessage("growl", "Salvando grupo de trecho", "Grupo de trecho salvo com sucesso.");
			search();
		} catch (BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			addErrorMessage(null, "Erro salvando", bizExc);
		}
		
	}
	
	public void delete() {
		logger.debug("Delete grupo de trecho");
		
		if (this.grupoTrecho == null) {
			addErrorMessage(null, "Grupo de Trecho", "Selecione um grupo para deletar.");
			return;			
		}
		
		try {
			
			// Deletion is by id only; a BusinessException leaves the list unchanged and shows the
			// error.
			this.cadastroService.deleteTrechoGrupo(this.grupoTrecho.getId());
			addFlashMessage("growl", "Excluindo grupo de trecho", "Grupo de trecho removida com sucesso.");
			search();
			
		} catch (BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			addErrorMessage(null, "Erro", bizExc);
		}
		
	}
	
	public void prepareAdd() {
		logger.debug("PrepareAdd grupo de trecho");
		// A fresh empty record, so the form starts blank and save treats it as new.
		grupoTrecho = new TrechoGrupo();
	}
	
	public void edit() {
		logger.debug("edit grupo de trecho");
		if (this.grupoTrecho == null) {
			addErrorMessage(null, "Grupo de trecho", "Selecione um grupo de trecho para editar.");
			return;
		} 
		
		try {
			
			// Replaces the selected row with the stored record read by id; on failure the selected
			// row stays in place.
			this.grupoTrecho = this.cadastroService.getTrechoGrupoById(this.grupoTrecho.getId());
			
		} catch (BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			addErrorMessage(null, "Erro", bizExc);
		}
		
	}	
	
}
