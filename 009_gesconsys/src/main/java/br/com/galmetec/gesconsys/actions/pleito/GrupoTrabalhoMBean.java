/*
 * Backs a view-scoped page that lists, creates, edits and deletes GrupoTrabalho records of the
 * logged-in user's company, with all persistence done by PleitoService. The list, the current
 * record and the search text live in fields between requests and are bound through the accessors.
 * search fills the list. prepareAdd or edit put a record in grupoTrabalho for save to store.
 * delete and edit expect grupoTrabalho to be set already, and a successful save or delete reruns
 * search.
 */
package br.com.galmetec.gesconsys.actions.pleito;

import br.com.galmetec.gesconsys.actions.core.BaseMBean;
import br.com.galmetec.gesconsys.actions.core.CoreMBean;
import br.com.galmetec.gesconsys.beans.pleito.GrupoTrabalho;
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

@Component("grupoTrabalhoMBean")
@ViewScoped
public class GrupoTrabalhoMBean extends BaseMBean implements Serializable {
	private static final long serialVersionUID = -3100851838334075446L;

	private Logger logger = LoggerFactory.getLogger(GrupoTrabalhoMBean.class);

	@Autowired
	private PleitoService pleitoService;

	@Autowired
	private CoreMBean coreMBean;

	//businessProperties
	private List<GrupoTrabalho> grupoTrabalhoList;
	private GrupoTrabalho grupoTrabalho;
	private String desPesquisa;

	public GrupoTrabalhoMBean() {
		super();
	}

	public Logger getLogger() {
		return logger;
	}

	public void setLogger(Logger logger) {
		this.logger = logger;
	}

	public List<GrupoTrabalho> getGrupoTrabalhoList() {
		return grupoTrabalhoList;
	}
	
	public void setGrupoTrabalhoList(List<GrupoTrabalho> grupoTrabalhoList) {
		this.grupoTrabalhoList = grupoTrabalhoList;
	}
	
	public GrupoTrabalho getGrupoTrabalho() {
		return grupoTrabalho;
	}
	
	public void setGrupoTrabalho(GrupoTrabalho grupoTrabalho) {
		this.grupoTrabalho = grupoTrabalho;
	}
	
	public String getDesPesquisa() {
		return desPesquisa;
	}
	
	public void setDesPesquisa(String desPesquisa) {
		this.desPesquisa = desPesquisa;
	}
	
	public CoreMBean getCoreMBean() {
		return coreMBean;
	}

	@PostConstruct
	public void init() {
		logger.debug("Inicializando grupoTrabalhoMBean...");
	}

	public void search() {
		logger.debug("Search de grupos de trabalho");
		// Results are limited to the company id of the logged-in user; desPesquisa is passed
		// unchanged, even when null or empty.
		grupoTrabalhoList = pleitoService.findGruposTrabalho(
			coreMBean.getEmpresaUser().getId().getIdEmpresa(), desPesquisa);
		// The service must return a non-null list here, since size() is called on it.
		logger.debug("gruposTrabalho.size=" + grupoTrabalhoList.size());
	}

	public void save() {
		logger.debug("Save grupo de trabalho");
		try {
			// The current user's id goes to the service with the record; a BusinessException skips
			// the success message and the list refresh.
			pleitoService.saveGrupoTrabalho(grupoTrabalho, coreMBean.getUsuario().getId());
			addFlashMessage("growl", "Salvando", "Grupo de trabalho salvo com sucesso.");
			this.search();
		} catch (BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			addErrorMessage(null, "Erro salvando",bizExc);
		} 
	}

	public void delete() {
		logger.debug("Delete grupo de trabalho");
		// With no record set, an error message is shown and the service is never called.
		if (grupoTrabalho == null) {
			addErrorMessage(null,"Grupo de Trabalho", "Selecione um grupo de trabalho para excluir.");
			return;			
		}
		try {
			pleitoService.deleteGrupoTrabalho(grupoTrabalho.getId());
			addFlashMessage("growl", "Exclusão", "Status removido com sucesso.");
			this.search();
		} catch (BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			addErrorMessage(null, "Exclusão",bizExc);
		}
	}

	public void prepareAdd() {
		logger.debug("prepareAdd grupo de trabalho");
		this.grupoTrabalho = new GrupoTrabalho();
		// A new record is stamped with the user's company id before the form fills it, so save
		// stores it under that company.
		this.grupoTrabalho.setIdEmpresa(this.coreMBean.getEmpresaUser().getId().getIdEmpresa());
	}

	public void edit() {
		if (grupoTrabalho == null) {
			addErrorMessage(null, "Grupo de trabalho","Selecione um grupo de trabalho para editar.");
			return;
		}
		try {
			// Replaces the set instance with a copy loaded by its id, so the form shows stored
			// data; on BusinessException the old instance stays and an error is shown.
			this.grupoTrabalho = pleitoService.getGrupoTrabalhoById(grupoTrabalho.getId());
		} catch (BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			addErrorMessage(null, "Erro",bizExc);
		}
	}
}
