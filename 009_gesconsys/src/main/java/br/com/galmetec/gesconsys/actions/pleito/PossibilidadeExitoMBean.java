/*
 * Manages PossibilidadeExito records from a view-scoped page through PleitoService, keeping the
 * result list, the current record and the search text between requests. search filters by
 * desPesquisa alone, with no company id. prepareAdd or edit set possibilidadeExito for save to
 * store. delete and edit act on whatever record the page has set. save and delete refresh the
 * list, and a successful save also clears the current record.
 */
package br.com.galmetec.gesconsys.actions.pleito;

import br.com.galmetec.gesconsys.actions.core.BaseMBean;
import br.com.galmetec.gesconsys.actions.core.CoreMBean;
import br.com.galmetec.gesconsys.beans.pleito.PossibilidadeExito;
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

@Component("possibilidadeExitoMBean")
@ViewScoped
public class PossibilidadeExitoMBean extends BaseMBean implements Serializable {
	private static final long serialVersionUID = -7173802208582801707L;

	private Logger logger = LoggerFactory.getLogger(PossibilidadeExitoMBean.class);

	@Autowired
	private PleitoService pleitoService;

	@Autowired
	private CoreMBean coreMBean;

	//businessProperties
	private List<PossibilidadeExito> possibilidadesExito;
	private PossibilidadeExito possibilidadeExito;
	private String desPesquisa;
	private String focus;

	public List<PossibilidadeExito> getPossibilidadesExito() {
		return possibilidadesExito;
	}
	
	public void setPossibilidadesExito(
			List<PossibilidadeExito> possibilidadesExito) {
		this.possibilidadesExito = possibilidadesExito;
	}
	
	public PossibilidadeExito getPossibilidadeExito() {
		return possibilidadeExito;
	}
	
	public void setPossibilidadeExito(PossibilidadeExito possibilidadeExito) {
		this.possibilidadeExito = possibilidadeExito;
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
	
	/**
	 * Lets the injected CoreMBean be replaced from outside; pleitoService has no such setter.
	 */
	public void setCoreMBean(CoreMBean coreMBean) {
		this.coreMBean = coreMBean;
	}

	@PostConstruct
	public void init() {
		logger.debug("Inicializando possibilidadeExitoMBean...");
	}

	public void search() {
		logger.debug("Search de possibilidade êxito");
		// The second argument is always null here, so only the search text narrows the list.
		possibilidadesExito = pleitoService.findPossibilidades(desPesquisa, null);
		logger.debug("possibilidadesExito.size=" + possibilidadesExito.size());
	}

	public void save() {
		logger.debug("Save possibilidade êxito");
		try {
			pleitoService.savePossibilidade(possibilidadeExito, 
				coreMBean.getUsuario().getId());
			addFlashMessage("growl", "Salvando possibilidade", "Possibilidade salva com sucesso.");
			this.search();
			// Clearing the record after a successful save means a later edit or delete without a
			// new selection stops at their null checks.
			this.possibilidadeExito = null;
		} catch (BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			addErrorMessage(null, "Erro salvando",bizExc);
		} 
	}

	public void delete() {
		logger.debug("Delete status agência");
		if (possibilidadeExito == null) {
			addErrorMessage(null, "Possibilidades", "Selecione uma possibilidade para deletar.");
			return;
		}
		
		// No catch wraps this call, so any exception from deletePossibilidade propagates and the
		// success message and refresh are skipped.
		pleitoService.deletePossibilidade(possibilidadeExito.getId());
		addFlashMessage("growl", "Excluindo possibilidade", "Possibilidade removida com sucesso.");
		this.search();
		
	}

	public void prepareAdd() {
		logger.debug("PrepareAdd Possibilidades");
		// The new record is not given a company id or any other value before the form fills it.
		possibilidadeExito = new PossibilidadeExito();
	}

	public void edit() {
		if (possibilidadeExito == null) {
			addErrorMessage(null, "Possibilidades", "Selecione uma possibilidade para editar.");
			return;
		}
		try {
			// On BusinessException the error is shown without logging and the previous record is
			// kept.
			possibilidadeExito = pleitoService.getPossibilidadeById(possibilidadeExito.getId());
		} catch (BusinessException bizExc) {
			addErrorMessage(null, "Erro",bizExc);
		}
	}
}
