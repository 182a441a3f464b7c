/*
 * Backing bean for maintaining the demand areas of the logged-in user's company. searchAreas fills
 * the list by company and search text. initEdit reads the idArea request parameter and either
 * loads that area or starts a new one for save. save and delete persist through DemandaService,
 * refresh the list and queue a flash message for the growl component.
 */
package br.com.galmetec.gesconsys.actions.demanda;

import br.com.galmetec.gesconsys.actions.core.BaseMBean;
import br.com.galmetec.gesconsys.actions.core.CoreMBean;
import br.com.galmetec.gesconsys.beans.shared.DemandaArea;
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

@SuppressWarnings("serial")
@Component("demandaAreaMBean")
@ViewScoped
public class DemandaAreaMBean extends BaseMBean implements Serializable {

	private static final long serialVersionUID = -9068666945926137008L;

	private Logger logger = LoggerFactory.getLogger(DemandaAreaMBean.class);
	
	@Autowired
	private DemandaService demandaService;

	@Autowired
	private CoreMBean coreMBean;

	/**
	 * Area being edited; it is set by initEdit, and save needs it to be non-null.
	 */
	private DemandaArea area;
	private List<DemandaArea> areas;
	private String search;
	private String focus;
	
	public DemandaAreaMBean() {
		super();
	}

	public DemandaArea getArea() {
		return area;
	}

	public void setArea(DemandaArea area) {
		this.area = area;
	}

	public List<DemandaArea> getAreas() {
		return areas;
	}

	public void setAreas(List<DemandaArea> areas) {
		this.areas = areas;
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

	public void searchAreas() {

		logger.debug("Iniciando search...");
		
		// The search text may be null; how it is matched is left to DemandaService.findAreas.
		areas = demandaService.findAreas(coreMBean.getEmpresaUser().getEmpresa().getId(), search);
		
	}

	@PostConstruct
	public void init() {
		logger.debug("Iniciando DemandaAreaMBean...");
	}
	
	public void initEdit() {

		logger.debug("Iniciando initedit DemandaAreaMBean...");

		Map<String, String> params = getFacesCtx().getExternalContext().getRequestParameterMap();
		
		// Default component to focus on the edit form.
		focus = "descricao";
		Integer idArea = null;
		if (params.containsKey("idArea")) {
			// A non-numeric idArea raises NumberFormatException, which the BusinessException
			// handler below does not catch.
			idArea = Integer.valueOf(params.get("idArea"));
		}

		try {
			if (idArea != null) {
				area = demandaService.getAreaById(idArea);
			}
			else {
				setArea(new DemandaArea());
			}
		}
		catch(BusinessException bizExc) {
			logger.error("EJBExc", bizExc);
			addErrorMessage(null, "Erro buscando", bizExc);
		}
	}

	public String save() {

		try {
			// The company is stamped from the session user before saving, so the page does not
			// need to supply it.
			area.setIdEmpresa(coreMBean.getEmpresaUser().getEmpresa().getId());
			demandaService.saveArea(area, coreMBean.getUsuario().getId());

			addFlashMessage("growl", "Salvando área", "Área salva com sucesso.");

			// Refreshes the list before the redirect; because the bean is view scoped, the target
			// page may still start with a fresh instance.
			searchAreas();
			return("/pages/demandas/demandaAreas.faces?faces-redirect=true");
		}
		catch(BusinessException bizExc) {
			logger.error("EJBExc", bizExc);
			addErrorMessage(null, "Erro salvando", bizExc);
			// A null outcome keeps the user on the current view, so the error message is shown
			// there.
			return(null);
		}

	}

	public String cancel() {
		return("/pages/demandas/demandaAreas.xhtml?faces-redirect=true");
	}

	public void delete() {
		
		Map<String, String> params = FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap();
		String idParam = params.get("idArea");
		// A missing parameter leaves idArea null, and then nothing is deleted and no message is
		// queued.
		Integer idArea = idParam != null ? Integer.valueOf(idParam) : null;
		
		if (idArea != null) {
			demandaService.deleteArea(idArea);
			addFlashMessage("growl", "Excluindo área", "Área removida com sucesso.");
			searchAreas();
		}

	}

}
