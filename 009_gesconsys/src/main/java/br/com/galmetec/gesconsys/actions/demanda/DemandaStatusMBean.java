/*
 * Backs a JSF screen that lists, creates, edits and deletes demand statuses for the logged-in
 * user's company, passing persistence to DemandaService. CoreMBean supplies the company id that
 * scopes searches and saves, and the user id recorded on save. initEdit either loads the status
 * named by the idStatus request parameter or prepares a new one. That object stays in
 * statusDemanda for the page to bind until save persists it. After save and delete, search refills
 * statusDemandas using the current desPesquisa filter.
 */
package br.com.galmetec.gesconsys.actions.demanda;

import br.com.galmetec.gesconsys.actions.core.BaseMBean;
import br.com.galmetec.gesconsys.actions.core.CoreMBean;
import br.com.galmetec.gesconsys.beans.shared.DemandaStatus;
import br.com.galmetec.gesconsys.beans.shared.TipoStatusDemanda;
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

@Component
@ViewScoped
public class DemandaStatusMBean extends BaseMBean implements Serializable {

    private static final long serialVersionUID = -2412803697364094100L;

    private Logger logger = LoggerFactory.getLogger(DemandaStatusMBean.class);

    @Autowired
    private DemandaService demandaService;

    @Autowired
    private CoreMBean coreMBean;

    // Objetos.
    // --------
    private DemandaStatus statusDemanda;
    /**
     * Holds no results until search runs, since init only logs.
     */
    private List<DemandaStatus> statusDemandas;

    // Variáveis gerais de tela.
    // -------------------------
    private String desPesquisa;
    private String focus;

    public String getFocus() {
        return focus;
    }

    public void setFocus(String focus) {
        this.focus = focus;
    }

    public String getDesPesquisa() {
        return desPesquisa;
    }

    public void setDesPesquisa(String desPesquisa) {
        this.desPesquisa = desPesquisa;
    }

    public DemandaStatus getStatusDemanda() {
        return statusDemanda;
    }

    public void setStatusDemanda(DemandaStatus statusDemanda) {
        this.statusDemanda = statusDemanda;
    }

    public List<DemandaStatus> getStatusDemandas() {
        return statusDemandas;
    }

    public void setStatusDemandas(List<DemandaStatus> statusDemandas) {
        this.statusDemandas = statusDemandas;
    }

    public static long getSerialversionuid() {
        return serialVersionUID;
    }

    /********************************* METODOS *********************************/

    public void search() {
        logger.debug("Iniciando search...");

        // Results are limited to the logged-in user's company and to desPesquisa, which stays null
        // until the page sets it.
        statusDemandas = demandaService.findStatus(coreMBean.getEmpresaUser().getEmpresa().getId(), desPesquisa);
    }

    @PostConstruct
    public void init() {
        logger.debug("Iniciando DemandaStatusMBean...");

    }

    // Métodos de Status de Demanda.
    // -----------------------------
    public void initEdit() {
        logger.debug("Iniciando initedit DemandaStatusMBean...");

        Map<String, String> params = getFacesCtx().getExternalContext().getRequestParameterMap();
        // Reset on each call so the edit page can read which component to focus; here it is always
        // "descricao".
        focus = "descricao";

        Integer idStatus = null;
        // The parameter is optional: without it a new status is prepared, and when present it must
        // be numeric for Integer.valueOf to parse it.
        if (params.containsKey("idStatus")) {
            idStatus = Integer.valueOf(params.get("idStatus"));
        }

        try {
            if (idStatus != null) {
                statusDemanda = demandaService.getStatusById(idStatus);
            } else {
                setStatusDemanda(new DemandaStatus());
                // A new status starts with the PENDENTE code, so the form shows that value by
                // default.
                statusDemanda.setStatus(TipoStatusDemanda.PENDENTE.getCode());
            }

        } catch (BusinessException bizExc) {
            logger.error("EJBExc", bizExc);
            // The error is shown on the current page, and statusDemanda keeps whatever value it
            // had before the call.
            addErrorMessage(null, "Erro buscando", bizExc);
        }
    }

    public String save() {
        try {
            // The company id is overwritten on every save, so new and loaded statuses alike are
            // stored under the current user's company.
            statusDemanda.setIdEmpresa(coreMBean.getEmpresaUser().getEmpresa().getId());

            demandaService.saveStatus(statusDemanda, coreMBean.getUsuario().getId());

            addFlashMessage("growl", "Salvando status de demanda", "Status salvo com sucesso.");
            search();

            // The faces-redirect flag makes the browser issue a new request for the list page
            // instead of rendering it in this one.
            return "/pages/demandas/demandaStatus.faces?faces-redirect=true";

        } catch (BusinessException bizExc) {
            logger.error("EJBExc", bizExc);
            addErrorMessage(null, "Erro salvando", bizExc);
            // A null outcome keeps JSF on the current view, so the form and its error message stay
            // visible.
            return null;
        }
    }

    public String cancel() {
        return "/pages/demandas/demandaStatus.xhtml?faces-redirect=true";
    }

    public void delete() {
        Map<String, String> params = FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap();
        // Unlike initEdit, this reads idStatus without a containsKey check, so delete expects the
        // request to carry the parameter.
        Integer idStatus = Integer.valueOf(params.get("idStatus"));

        if (idStatus != null) {
            demandaService.deleteStatus(idStatus);
            addFlashMessage("growl", "Excluindo status de demanda", "Status de demanda removido com sucesso.");
            search();
        }
    }

}
