/*
 * Backs the list and edit pages for caráter condicionante records as a Spring bean held in JSF
 * view scope. The list is filled by search through LicencaService using the desPesquisa filter.
 * Delete and edit actions read an idCarater request parameter. initEdit loads or creates the
 * record being edited, and save persists it with the current user's id from coreMBean, then
 * redirects back to the list.
 */
package br.com.galmetec.gesconsys.actions.mamb;

import br.com.galmetec.gesconsys.actions.core.BaseMBean;
import br.com.galmetec.gesconsys.actions.core.CoreMBean;
import br.com.galmetec.gesconsys.beans.shared.CaraterCondicionante;
import br.com.galmetec.gesconsys.business.services.LicencaService;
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

/**
 * The component name is what pages use in EL, and view scope keeps the list and the edited record
 * alive across postbacks on the same view.
 */
@Component("caraterCondicionanteMBean")
@ViewScoped
public class CaraterCondicionanteMBean extends BaseMBean implements Serializable {

    private static final long serialVersionUID = -2613777452164596713L;

    private Logger logger = LoggerFactory.getLogger(CaraterCondicionanteMBean.class);
    @Autowired
    private LicencaService licencaService;
    private CaraterCondicionante caraterCondicionante;
    private List<CaraterCondicionante> caraterCondicionantes;
    private List<CaraterCondicionante> caraterSearch;
    private String desPesquisa;
    private Integer idCarater;
    /**
     * initEdit sets this to "descricao"; until then it stays null.
     */
    private String focus;
    @Autowired
    private CoreMBean coreMBean;

    public CaraterCondicionante getCaraterCondicionante() {
        return caraterCondicionante;
    }

    public void setCaraterCondicionante(CaraterCondicionante caraterCondicionante) {
        this.caraterCondicionante = caraterCondicionante;
    }

    public List<CaraterCondicionante> getCaraterCondicionantes() {
        return caraterCondicionantes;
    }

    public void setCaraterCondicionantes(List<CaraterCondicionante> caraterCondicionantes) {
        this.caraterCondicionantes = caraterCondicionantes;
    }

    public String getDesPesquisa() {
        return desPesquisa;
    }

    public void setDesPesquisa(String desPesquisa) {
        this.desPesquisa = desPesquisa;
    }

    public List<CaraterCondicionante> getCaraterSearch() {
        return caraterSearch;
    }

    public void setCaraterSearch(List<CaraterCondicionante> caraterSearch) {
        this.caraterSearch = caraterSearch;
    }

    public Integer getIdCarater() {
        return idCarater;
    }

    public void setIdCarater(Integer idCarater) {
        this.idCarater = idCarater;
    }

    public String getFocus() {
        return focus;
    }

    public void setFocus(String focus) {
        this.focus = focus;
    }

    /**
     * Returns to the list after a successful save; on BusinessException the form stays with the
     * message.
     */
    public String save() {
        logger.debug("Salvando caráter...");
        try {
            // The service receives both the record and the id of the user held by coreMBean.
            licencaService.saveCarater(caraterCondicionante, coreMBean.getUsuario().getId());
            // A flash message survives the redirect returned below, so the list page can still
            // show it.
            addFlashMessage("growl", "Salvando caráter", "Caráter salvo com sucesso.");
        } catch (BusinessException bizExc) {
            addErrorMessage(null, "Erro salvando", bizExc);
            // Returning null keeps JSF on the current view, so the form keeps the entered values
            // next to the error.
            return null;
        }
        // faces-redirect=true makes the browser issue a fresh GET, so refreshing the list does not
        // resubmit the form.
        return "/pages/meioAmbiente/caraterCondicionantes.xhtml?faces-redirect=true";
    }

    public String cancel() {
        return "/pages/meioAmbiente/caraterCondicionantes.xhtml?faces-redirect=true";
    }

    public void delete() {
        Map<String, String> params = FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap();
        var idCarater = Integer.valueOf(params.get("idCarater"));
        if (idCarater != null) {
            licencaService.deleteCarater(idCarater);
            addFlashMessage("growl", "Excluindo caráter", "Caráter removido com sucesso.");
            // Re-running the query with the current desPesquisa drops the removed row from the
            // displayed list.
            search();
        }

    }

    public void search() {
        caraterCondicionantes = licencaService.findCaraters(desPesquisa);
        logger.debug("caraterCondicionantes.size=" + caraterCondicionantes.size());
    }

    /**
     * Only logs; the list and the record stay null until search or initEdit runs.
     */
    @PostConstruct
    public void init() {
        logger.debug("Inicializando caraterCondicionanteMBean...");
    }

    public void initEdit() {
        Map<String, String> params = FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap();
        this.focus = "descricao";
        Integer idCarater = null;
        // Without the parameter, idCarater stays null and the blank record below is kept for a new
        // entry; with idCarater=7, record 7 replaces it.
        if (params.containsKey("idCarater")) {
            idCarater = Integer.valueOf(params.get("idCarater"));
        }
        this.caraterCondicionante = new CaraterCondicionante();
        if (idCarater != null) {
            this.caraterCondicionante = licencaService.getCaraterCondicionanteById(idCarater);
        }
    }

    public String editCarater() {
        Integer idCarater = null;
        Map<String, String> params = getFacesCtx().getExternalContext().getRequestParameterMap();
        idCarater = Integer.valueOf(params.get("idCarater"));
        // With idCarater=12 this yields
        // "/pages/meioAmbiente/caraterCondicionanteEdit.faces?faces-redirect=true&idCarater=12",
        // whose parameter initEdit then reads.
        return String.format("/pages/meioAmbiente/caraterCondicionanteEdit.faces?faces-redirect=true&idCarater=%d", idCarater);
    }
}
