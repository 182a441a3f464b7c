/*
 * Backs the list and edit screens for requester types of the session company. init and initEdit
 * both call loadAreas, which fills demand areas from DemandaService and company areas from
 * CadastroService. search reads requester types filtered by idAreaFiltro and desPesquisa. initEdit
 * loads a record by the idTipoSolicitante request parameter or starts a new one, and save stamps
 * the company and persists it with the user id. handleTipoChange keeps the OPB responsible area
 * consistent with the chosen type, while descricaoArea and descricaoTipo turn stored ids and codes
 * into display text.
 */
package br.com.galmetec.gesconsys.actions.demanda;

import br.com.galmetec.gesconsys.actions.core.BaseMBean;
import br.com.galmetec.gesconsys.actions.core.CoreMBean;
import br.com.galmetec.gesconsys.beans.geral.EmpresaArea;
import br.com.galmetec.gesconsys.beans.shared.DemandaArea;
import br.com.galmetec.gesconsys.beans.shared.DemandaTipoSolicitante;
import br.com.galmetec.gesconsys.business.services.CadastroService;
import br.com.galmetec.gesconsys.business.services.DemandaService;
import br.com.galmetec.gesconsys.exceptions.BusinessException;

import jakarta.annotation.PostConstruct;
import jakarta.faces.context.FacesContext;
import jakarta.faces.view.ViewScoped;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.primefaces.context.PrimeFacesContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring component scoped to one JSF view, keeping the edited record and the loaded area lists
 * across its ajax requests.
 */
@Component
@ViewScoped
public class DemandaTipoSolicitanteMBean extends BaseMBean implements Serializable {

    private static final long serialVersionUID = 7060308151877136274L;

    private final Logger logger = LoggerFactory.getLogger(DemandaTipoSolicitanteMBean.class);

    @Autowired
    private DemandaService demandaService;

    @Autowired
    private CadastroService cadastroService;

    @Autowired
    private CoreMBean coreMBean;

    // Objetos.
    // --------
    private DemandaTipoSolicitante tipoSolicitante;
    private List<DemandaTipoSolicitante> tiposSolicitante;

    /**
     * Cached demand areas; descricaoArea searches this list, so it returns an empty string until
     * loadAreas has run.
     */
    private List<DemandaArea> areasDemandas;
    /**
     * Company areas from CadastroService, reloaded together with areasDemandas in loadAreas.
     */
    private List<EmpresaArea> areasEmpresa;
    private Integer idAreaFiltro;
    private String desPesquisa;

    private String focus;

    public DemandaTipoSolicitante getTipoSolicitante() {
        return tipoSolicitante;
    }

    public void setTipoSolicitante(DemandaTipoSolicitante tipoSolicitante) {
        this.tipoSolicitante = tipoSolicitante;
    }

    public List<DemandaTipoSolicitante> getTiposSolicitante() {
        return tiposSolicitante;
    }

    public void setTiposSolicitante(List<DemandaTipoSolicitante> tiposSolicitante) {
        this.tiposSolicitante = tiposSolicitante;
    }

    public List<DemandaArea> getAreasDemandas() {
        return areasDemandas;
    }

    public List<EmpresaArea> getAreasEmpresa() {
        return areasEmpresa;
    }

    /**
     * Second accessor that returns the same list as getAreasDemandas.
     */
    public List<DemandaArea> getAreas() {
        return areasDemandas;
    }

    public Integer getIdAreaFiltro() {
        return idAreaFiltro;
    }

    public void setIdAreaFiltro(Integer idAreaFiltro) {
        this.idAreaFiltro = idAreaFiltro;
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

    /********************************* METODOS *********************************/

    @PostConstruct
    public void init() {
        logger.debug("Iniciando DemandaTipoSolicitanteMBean...");
        loadAreas();
    }

    private void loadAreas() {
        Integer idEmpresa = coreMBean.getEmpresaUser().getEmpresa().getId();
        areasDemandas = demandaService.findAreas(idEmpresa, null);
        // The false argument is passed to CadastroService unchanged.
        areasEmpresa = cadastroService.findAreasByEmpresa(idEmpresa, false);
    }

    public void search() {
        logger.debug("Iniciando search de tipos de solicitante...");

        Integer idEmpresa = coreMBean.getEmpresaUser().getEmpresa().getId();
        tiposSolicitante = demandaService.findTiposSolicitante(idEmpresa, idAreaFiltro, desPesquisa);
    }

    // Métodos de Tipo de solicitante.
    // -------------------------------
    public void initEdit() {
        logger.debug("Iniciando initedit DemandaTipoSolicitanteMBean...");

        Map<String, String> params = getFacesCtx().getExternalContext().getRequestParameterMap();
        // The edit form starts with focus set to "tipoSolicitante", unlike the other screens in
        // this package, which use "descricao".
        focus = "tipoSolicitante";

        Integer idTipo = null;
        if (params.containsKey("idTipoSolicitante")) {
            idTipo = Integer.valueOf(params.get("idTipoSolicitante"));
        }

        try {
            // Areas are reloaded each time the form opens, so the area lists match current data.
            loadAreas();

            if (idTipo != null) {
                tipoSolicitante = demandaService.getTipoSolicitanteById(idTipo);
            } else {
                setTipoSolicitante(new DemandaTipoSolicitante());
            }

        } catch (BusinessException bizExc) {
            logger.error("BizExc", bizExc);
            addErrorMessage(null, "Erro buscando", bizExc);
        }
    }

    public String save() {
        try {
            // The company is overwritten from the session on every save.
            tipoSolicitante.setIdEmpresa(coreMBean.getEmpresaUser().getEmpresa().getId());
            demandaService.saveTipoSolicitante(tipoSolicitante, coreMBean.getUsuario().getId());

            addFlashMessage("growl", "Salvando tipo de solicitante", "Tipo de solicitante salvo com sucesso.");
            search();
            return "/pages/demandas/demandaTipoSolicitante.faces?faces-redirect=true";

        } catch (BusinessException bizExc) {
            logger.error("BizExc", bizExc);
            addErrorMessage(null, "Erro salvando", bizExc);
            return null;
        }
    }

    public void handleTipoChange() {
        if (tipoSolicitante == null) {
            return;
        }

        String tipo = tipoSolicitante.getTipoSolicitante();
        // An empty type or any type other than OPB, compared ignoring case, clears the OPB
        // responsible area; for example "opb" keeps it and "PJ" clears it.
        if (tipo == null || !"OPB".equalsIgnoreCase(tipo)) {
            tipoSolicitante.setIdAreaResponsavelOpb(null);
        }

        // Adds areaOpbPanel to the ids re-rendered in the current partial response, so that panel
        // is refreshed whichever component triggered the change.
        PrimeFacesContext.getCurrentInstance()
                .getPartialViewContext()
                .getRenderIds()
                .add("areaOpbPanel");
    }

    public String cancel() {
        return "/pages/demandas/demandaTipoSolicitante.xhtml?faces-redirect=true";
    }

    public void delete() {
        Map<String, String> params = FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap();
        Integer idTipo = Integer.valueOf(params.get("idTipoSolicitante"));

        if (idTipo != null) {
            demandaService.deleteTipoSolicitante(idTipo);
            addFlashMessage("growl", "Excluindo tipo de solicitante", "Tipo de solicitante removido com sucesso.");
            search();
        }
    }

    public String descricaoArea(Integer idArea) {
        if (idArea == null || areasDemandas == null) {
            return "";
        }

        // Scans the list for the first area with this id and returns its description; if the id is
        // missing from the list, the result is an empty string.
        return areasDemandas.stream()
                .filter(area -> area.getId().equals(idArea))
                .map(DemandaArea::getDescricao)
                .findFirst()
                .orElse("");
    }

    public String descricaoTipo(String tipoCode) {
        if (tipoCode == null) {
            return "";
        }

        // Matching is case-insensitive: "pf" yields "PF - Pessoa Física", while an unknown code
        // such as "XX" is returned unchanged, in its original case.
        switch (tipoCode.toUpperCase()) {
            case "PJ":
                return "PJ - Pessoa Jurídica";
            case "PF":
                return "PF - Pessoa Física";
            case "OPB":
                return "OPB - Órgão Público";
            case "AGR":
                return "AGR - Agência reguladora";
            default:
                return tipoCode;
        }
    }

}
