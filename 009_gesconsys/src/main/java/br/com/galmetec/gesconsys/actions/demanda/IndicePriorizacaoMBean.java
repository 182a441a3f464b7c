/*
 * Backs the list and edit screens for prioritization indices of the logged-in user's company
 * within one view. initEdit reads the idIndice request parameter to load an existing index or
 * start a blank one. save stamps the company id, saves through DemandaService and redirects to the
 * list. delete takes idIndice from the request instead of from the indice field. search reloads
 * indices for the company with no filter, and it runs again after each save and delete.
 */
package br.com.galmetec.gesconsys.actions.demanda;

import br.com.galmetec.gesconsys.actions.core.BaseMBean;
import br.com.galmetec.gesconsys.actions.core.CoreMBean;
import br.com.galmetec.gesconsys.beans.demanda.IndicePriorizacao;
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

@Component("indicePriorizacaoMBean")
@ViewScoped
public class IndicePriorizacaoMBean extends BaseMBean implements Serializable {

	private static final long serialVersionUID = 5578436455245081378L;
	
	private Logger logger = LoggerFactory.getLogger(IndicePriorizacaoMBean.class);
	
	@Autowired
	private DemandaService demandaService;
	@Autowired
	private CoreMBean coreMBean;
	
	private IndicePriorizacao indice;
	private List<IndicePriorizacao> indices;
	/**
	 * Bound to the page, but search always calls findIndices with a null filter, so this value
	 * never reaches the service.
	 */
	private String search;
	/**
	 * Set to descricao by initEdit so the edit form opens with that field focused.
	 */
	private String focus;
	
	public IndicePriorizacao getIndice() {
		return indice;
	}

	public void setIndice(IndicePriorizacao indice) {
		this.indice = indice;
	}

	public List<IndicePriorizacao> getIndices() {
		return indices;
	}

	public void setIndices(List<IndicePriorizacao> indices) {
		this.indices = indices;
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

	public void setCoreMBean(CoreMBean coreMBean) {
		this.coreMBean = coreMBean;
	}

	public void search() {
		this.logger.debug("Iniciando search...");
		// The company id is read through getEmpresa().getId(); the result replaces indices
		// entirely.
		this.indices = this.demandaService.findIndices(this.coreMBean.getEmpresaUser().getEmpresa().getId(), null);
	}

	@PostConstruct
	public void init() {
		this.logger.debug("Iniciando IndicePriorizacaoMBean...");
	}

	public void initEdit() {

		this.logger.debug("Iniciando initedit IndicePriorizacaoMBean...");

		Map<String, String> params = this.getFacesCtx()
				.getExternalContext().getRequestParameterMap();

		this.focus = "descricao";
		Integer idIndice = null;
		if (params.containsKey("idIndice")) 
		{
			// Text that does not parse as an integer throws NumberFormatException, which the catch
			// below does not handle.
			idIndice = Integer.valueOf(params.get("idIndice"));
		}

		try {
			if ( idIndice != null )
			{
				this.indice = this.demandaService.getIndiceById(idIndice);
			}
			else
			{
				// A blank index has no id, which the service can use to tell an insert from an
				// update.
				this.indice = new IndicePriorizacao();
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
			// The company id is set on every save, even for a loaded index, so the saved index
			// always carries the current user's company.
			this.indice.setIdEmpresa(this.coreMBean.getEmpresaUser().getEmpresa().getId());
			this.demandaService.saveIndice(indice, this.coreMBean.getUsuario().getId());
			this.addFlashMessage("growl", "Salvando índice", "Índice salvo com sucesso.");
			this.search();
			return "/pages/demandas/indicesPriorizacao.faces?faces-redirect=true";
		} catch (BusinessException bizExc) {
			this.logger.error("EJBExc", bizExc);
			this.addErrorMessage(null, "Erro salvando", bizExc);
		}

		// Reached only after a BusinessException; the null outcome keeps the user on the edit page
		// with the error shown.
		return null;
	}
	
	public String cancel() {
		// Returns to the list without saving; the indice field is left as it was.
		return "/pages/demandas/indicesPriorizacao.xhtml?faces-redirect=true";
	}

	public void delete() {
		// The id comes from the request, so the delete control must send an idIndice parameter. A
		// missing or non-numeric value makes Integer.valueOf throw before the try block is
		// entered.
		Map<String, String> params = FacesContext.getCurrentInstance()
				.getExternalContext().getRequestParameterMap();
		Integer idIndice = Integer.valueOf(params.get("idIndice"));
		try {
			if (idIndice != null) {
				// The company id passed here comes from getEmpresaUser().getId().getIdEmpresa(),
				// while save and search read it through getEmpresa().getId().
				this.demandaService.deleteIndice(idIndice, this.coreMBean.getEmpresaUser().getId().getIdEmpresa());
				this.addFlashMessage("growl", "Exclusão", "Índice de priorização removido com sucesso.");
				this.search();
			}
		} catch (BusinessException bizExc) {
			this.logger.error("EJBExc", bizExc);
			this.addErrorMessage(null, "Erro salvando", bizExc);
		}
	}
}
