/*
 * Backs the list and edit screens for prioritization weights of the logged-in user's company
 * within one view. initEdit reads the idPeso request parameter to load a weight through
 * DemandaService or start a blank one. save fills a missing company id, saves and redirects to the
 * list page. delete reads idPeso from the request and refreshes pesos through search. CoreMBean
 * supplies the company and user ids.
 */
package br.com.galmetec.gesconsys.actions.demanda;

import br.com.galmetec.gesconsys.actions.core.BaseMBean;
import br.com.galmetec.gesconsys.actions.core.CoreMBean;
import br.com.galmetec.gesconsys.beans.demanda.PesoPriorizacao;
import br.com.galmetec.gesconsys.business.services.DemandaService;
import br.com.galmetec.gesconsys.exceptions.BusinessException;

import jakarta.annotation.PostConstruct;
import jakarta.faces.context.FacesContext;
import jakarta.faces.view.ViewScoped;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("pesoPriorizacaoMBean")
@ViewScoped
public class PesoPriorizacaoMBean extends BaseMBean implements Serializable {

	private static final long serialVersionUID = 3464945452427088658L;
	
	private Logger logger = LoggerFactory.getLogger(PesoPriorizacaoMBean.class);
	
	@Autowired
	private DemandaService demandaService;
	@Autowired
	private CoreMBean coreMBean;
	
	private PesoPriorizacao peso;
	private List<PesoPriorizacao> pesos;
	/**
	 * Bound to the page, but search passes null as the filter to findPesos, so this value is never
	 * used.
	 */
	private String search;
	/**
	 * Unlike initEdit in the other beans, this class never assigns focus.
	 */
	private String focus;
	
	public List<PesoPriorizacao> getPesos() {
		return pesos;
	}

	public void setPesos(List<PesoPriorizacao> pesos) {
		this.pesos = pesos;
	}

	public PesoPriorizacao getPeso() {
		return peso;
	}

	public void setPeso(PesoPriorizacao peso) {
		this.peso = peso;
	}

	public String getSearch() {
		return search;
	}

	public void setSearch(String search) {
		this.search = search;
	}

	public String getFocus() {
		return focus;
	}

	public void setFocus(String focus) {
		this.focus = focus;
	}
	
	public void search() {
		this.logger.debug("Iniciando search...");
		// Replaces pesos with every weight of the current company; the company id is read through
		// getEmpresa().getId().
		this.pesos = this.demandaService.findPesos(this.coreMBean.getEmpresaUser().getEmpresa().getId(), null);
	}
	
	@PostConstruct
	public void init() {
		this.logger.debug("Iniciando PesoPriorizacaoMBean...");
		
	}
	
	public void initEdit() {

		this.logger.debug("initedit PesoPriorizacaoMBean...");

		Map<String, String> params = this.getFacesCtx()
				.getExternalContext().getRequestParameterMap();

		// Holds the parsed idPeso value. It stays null when the parameter is absent, which selects
		// the blank-weight branch below.
		Integer idIndice = null;
		if (params.containsKey("idPeso")) 
		{
			// Non-numeric text throws NumberFormatException, which the catch below does not
			// handle.
			idIndice = Integer.valueOf(params.get("idPeso"));
		}

		try {
			if ( idIndice != null )
			{
				this.peso = this.demandaService.getPesoById(idIndice);
			}
			else
			{
				this.peso = new PesoPriorizacao();
			}
		}
		catch ( BusinessException bizExc )
		{
			this.logger.error("bizExc", bizExc);
			this.addErrorMessage(null, "Erro buscando", bizExc);
		}
	}

	public String save() {

		try {
			// Only a weight without a company takes the user's company, so a loaded weight keeps
			// its owner.
			if ( this.peso.getIdEmpresa() == null )
			{
				this.peso.setIdEmpresa(this.coreMBean.getEmpresaUser().getEmpresa().getId());
			}
			this.demandaService.savePeso(this.peso, this.coreMBean.getUsuario().getId());
			this.addFlashMessage("growl", "Salvando", "Peso de priorização salvo com sucesso.");
			// search is not called before redirecting, so pesos in this view is not refreshed by a
			// save.
			return "/pages/demandas/pesosPriorizacao.faces?faces-redirect=true";
		} 
		catch (BusinessException bizExc) 
		{
			this.logger.error("bizExc", bizExc);
			this.addErrorMessage(null, "Erro salvando", bizExc);
		}

		// Reached only after a BusinessException; null keeps the edit page open with the error
		// message.
		return null;
	}
	
	public String cancel() {
		return "/pages/demandas/pesosPriorizacao.xhtml?faces-redirect=true";
	}

	public void delete() {
		// The id comes from the request, so the delete control must send idPeso; a missing or
		// non-numeric value makes Integer.valueOf throw outside the try block.
		Map<String, String> params = FacesContext.getCurrentInstance()
				.getExternalContext().getRequestParameterMap();
		Integer idPeso = Integer.valueOf(params.get("idPeso"));
		try {
			if (idPeso != null) {
				// Only the weight id is sent to the service; no company id is passed with it.
				this.demandaService.deletePeso(idPeso);
				this.addFlashMessage("growl", "Exclusão", "Peso da priorização removido com sucesso.");
				this.search();
			}
		} catch (BusinessException bizExc) {
			this.logger.error("bizExc", bizExc);
			this.addErrorMessage(null, "Erro salvando", bizExc);
		}
	}
}
