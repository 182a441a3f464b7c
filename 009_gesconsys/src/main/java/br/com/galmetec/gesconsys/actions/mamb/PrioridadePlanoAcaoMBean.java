/*
 * Backs a maintenance page for action-plan priorities of the logged-in user's company, keeping its
 * state in a view-scoped bean. search fills prioridades using that company's sigla and the
 * desPesquisa text. save and delete change one record and then call search so the displayed list
 * is refreshed. prepareAdd and edit set up the prioridade field that save later writes.
 */
package br.com.galmetec.gesconsys.actions.mamb;

import br.com.galmetec.gesconsys.actions.core.BaseMBean;
import br.com.galmetec.gesconsys.actions.core.CoreMBean;
import br.com.galmetec.gesconsys.beans.geral.Empresa;
import br.com.galmetec.gesconsys.beans.shared.PrioridadePlanoAcao;
import br.com.galmetec.gesconsys.business.CoreService;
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

@Component("prioridadePlanoAcaoMBean")
@ViewScoped
public class PrioridadePlanoAcaoMBean extends BaseMBean implements Serializable {

	private static final long serialVersionUID = 7153447074530005400L;
	private Logger logger = LoggerFactory.getLogger(PrioridadePlanoAcaoMBean.class);
	
	@Autowired
	private CoreService coreService;
	@Autowired
	private CadastroService cadastroService;
	
	private PrioridadePlanoAcao prioridade;
	private List<PrioridadePlanoAcao> prioridades;
	private List<PrioridadePlanoAcao> prioridadesSearch;
	
	private String desPesquisa;
	private String focus;
	
	@Autowired
	private CoreMBean coreMBean;
	
	public Logger getLogger() {
		return logger;
	}

	public void setLogger(Logger logger) {
		this.logger = logger;
	}
	public PrioridadePlanoAcao getPrioridade() {
		return prioridade;
	}
	public void setPrioridade(PrioridadePlanoAcao prioridade) {
		this.prioridade = prioridade;
	}
	public List<PrioridadePlanoAcao> getPrioridades() {
		return prioridades;
	}
	public void setPrioridades(List<PrioridadePlanoAcao> prioridades) {
		this.prioridades = prioridades;
	}
	public List<PrioridadePlanoAcao> getPrioridadesSearch() {
		return prioridadesSearch;
	}
	public void setPrioridadesSearch(List<PrioridadePlanoAcao> prioridadesSearch) {
		this.prioridadesSearch = prioridadesSearch;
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
	
	/**
	 * Whatever company the object carried is replaced with the logged-in user's company before
	 * saving. On a BusinessException the error is shown and the list refresh is skipped.
	 */
	public void save() {
		
		logger.debug("Iniciando savePrioridadePlanoAcao...");
		
		try {
			Integer idEmpresa = coreMBean.getEmpresaUser().getId().getIdEmpresa();
			prioridade.getId().setIdEmpresa(idEmpresa);
			cadastroService.savePrioridadePlano(prioridade, coreMBean.getUsuario().getId());
			
			addFlashMessage("growl", "Salvando", "Prioridade salva com sucesso.");
			
			search();
			
		} catch (BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			addErrorMessage(null, "Erro salvando", bizExc);
		}
	}
	
	public void delete() {
		
		if (prioridade == null) {
			addErrorMessage(null, "Prioridade", "Selecione uma prioridade para deletar.");
			
			return;
		}
		
		// The priority's own company is used to look up the sigla that the delete call needs; if
		// either id is null, nothing is deleted and no message is shown.
		Integer idEmpresa = prioridade.getId().getIdEmpresa();
		Integer idPropriedade = prioridade.getId().getIdPrioridade();
		
		Empresa emp = coreService.getEmpresaById(idEmpresa);
		
		if (idPropriedade != null && idEmpresa != null) {
			
			cadastroService.deletePrioridadePlano(emp.getSigla(), idPropriedade);
			addFlashMessage("growl", "Excluindo prioridade", "Prioridade removida com sucesso.");
			
			search();
		}
	}
	
	/**
	 * Filters by the logged-in user's company sigla and the current desPesquisa text.
	 */
	public void search() {
		prioridades = cadastroService.findPrioridadesPlano(coreMBean.getEmpresaUser().getEmpresa().getSigla(), desPesquisa);
		logger.debug("prioridades.size="+prioridades.size());
	}
	
	@PostConstruct
	public void init() {
		logger.debug("Inicializando prioridadesPlanoAcaoMBean...");
	}
	
	public void prepareAdd() {
		logger.debug("Preparando prepareAddPrioridadePlanoAcao");
		
		prioridade = new PrioridadePlanoAcao();
	}
	
	/**
	 * Replaces the selected row with a fresh copy from the service, looked up by its company's
	 * sigla and the priority id.
	 */
	public void edit() {
		
		if (prioridade == null) {
			addErrorMessage(null, "Prioridade", "Selecione uma prioridade para editar.");
			
			return;
		}
		
		try {
			Empresa emp = coreService.getEmpresaById(prioridade.getId().getIdEmpresa());
			prioridade = cadastroService.getPrioridadePlanoById(emp.getSigla(), prioridade.getId().getIdPrioridade());
			
		} catch (BusinessException bizExc) {
			addErrorMessage(null, "Erro", bizExc);
		}
	}
}
