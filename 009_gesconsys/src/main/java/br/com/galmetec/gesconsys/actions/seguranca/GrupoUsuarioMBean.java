/*
 * Backs the screens that list, edit and delete user access groups. search loads the groups
 * matching desPesquisa into gruposUsuarios, and save and delete call it again so the list reflects
 * the change. initEdit reads the group id from the request parameters, then fills grupoUsuario,
 * its users and four module flags from the group's stored module string. save turns those flags
 * back into that string and persists the group under the logged-in user's id, so the flags are the
 * state carried between the edit load and the save.
 */
package br.com.galmetec.gesconsys.actions.seguranca;

import br.com.galmetec.gesconsys.actions.core.BaseMBean;
import br.com.galmetec.gesconsys.actions.core.CoreMBean;
import br.com.galmetec.gesconsys.beans.core.TipoModulo;
import br.com.galmetec.gesconsys.beans.seguranca.GrupoAcessoUsuario;
import br.com.galmetec.gesconsys.beans.seguranca.Usuario;
import br.com.galmetec.gesconsys.business.services.SegurancaService;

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
 * Bean para gerenciar os grupos de acessos aos usuários
 *
 */
@Component("grupoUsuarioMBean")
@ViewScoped
public class GrupoUsuarioMBean extends BaseMBean implements Serializable {

    /** Serial version UID. */
    private static final long serialVersionUID = 2460921537675644775L;

    /** Logger */
    private static Logger logger = LoggerFactory.getLogger(GrupoUsuarioMBean.class);

    /** Service instance */
    @Autowired private SegurancaService segurancaService;

    /**
     * Supplies the logged-in user whose id is passed to the service when a group is saved.
     */
    @Autowired private CoreMBean coreMBean;

    // Search data
    private String desPesquisa;

    // List
    private List<GrupoAcessoUsuario> gruposUsuarios;

    // Edit/View data
    private Integer idGrupoUsuario;

    /**
     * Group being created or edited; initEdit sets it, and save overwrites its module list before
     * persisting it.
     */
    private GrupoAcessoUsuario grupoUsuario;

    /**
     * Users belonging to the group being edited; loaded only when an existing group id is given.
     */
    private List<Usuario> usuarios;

    /**
     * Module checkboxes: initEdit only ever sets these to true, never false, and save unboxes all
     * four, so each must hold a value before save runs.
     */
    private Boolean moduloAmbiental;
    private Boolean moduloCorrespondencia;
    private Boolean moduloDemanda;
    private Boolean moduloPleitos;

    /**
     * @return the desPesquisa
     */
    public String getDesPesquisa() {
        return desPesquisa;
    }

    /**
     * @param desPesquisa the desPesquisa to set
     */
    public void setDesPesquisa(String desPesquisa) {
        this.desPesquisa = desPesquisa;
    }

    /**
     * @return the gruposUsuarios
     */
    public List<GrupoAcessoUsuario> getGruposUsuarios() {
        return gruposUsuarios;
    }

    /**
     * @param gruposUsuarios the gruposUsuarios to set
     */
    public void setGruposUsuarios(List<GrupoAcessoUsuario> gruposUsuarios) {
        this.gruposUsuarios = gruposUsuarios;
    }

    /**
     * @return the idGrupoUsuario
     */
    public Integer getIdGrupoUsuario() {
        return idGrupoUsuario;
    }

    /**
     * @param idGrupoUsuario the idGrupoUsuario to set
     */
    public void setIdGrupoUsuario(Integer idGrupoUsuario) {
        this.idGrupoUsuario = idGrupoUsuario;
    }

    /**
     * @return the grupoUsuario
     */
    public GrupoAcessoUsuario getGrupoUsuario() {
        return grupoUsuario;
    }

    /**
     * @param grupoUsuario the grupoUsuario to set
     */
    public void setGrupoUsuario(GrupoAcessoUsuario grupoUsuario) {
        this.grupoUsuario = grupoUsuario;
    }

    /**
     * @return the usuarios
     */
    public List<Usuario> getUsuarios() {
        return usuarios;
    }

    /**
     * @param usuarios the usuarios to set
     */
    public void setUsuarios(List<Usuario> usuarios) {
        this.usuarios = usuarios;
    }

    /**
     * @return the moduloAmbiental
     */
    public Boolean getModuloAmbiental() {
        return moduloAmbiental;
    }

    /**
     * @param moduloAmbiental the moduloAmbiental to set
     */
    public void setModuloAmbiental(Boolean moduloAmbiental) {
        this.moduloAmbiental = moduloAmbiental;
    }

    /**
     * @return the moduloCorrespondencia
     */
    public Boolean getModuloCorrespondencia() {
        return moduloCorrespondencia;
    }

    /**
     * @param moduloCorrespondencia the moduloCorrespondencia to set
     */
    public void setModuloCorrespondencia(Boolean moduloCorrespondencia) {
        this.moduloCorrespondencia = moduloCorrespondencia;
    }

    /**
     * @return the moduloDemanda
     */
    public Boolean getModuloDemanda() {
        return moduloDemanda;
    }

    /**
     * @param moduloDemanda the moduloDemanda to set
     */
    public void setModuloDemanda(Boolean moduloDemanda) {
        this.moduloDemanda = moduloDemanda;
    }

    /**
     * @return the moduloPleitos
     */
    public Boolean getModuloPleitos() {
        return moduloPleitos;
    }

    /**
     * @param moduloPleitos the moduloPleitos to set
     */
    public void setModuloPleitos(Boolean moduloPleitos) {
        this.moduloPleitos = moduloPleitos;
    }

    public void init() {
        logger.debug("Iniciando grupoUsuarioMBean...");
    }

    /**
     * Prepares the edit screen: with an idGrupoUsuario request parameter it loads the existing
     * group, otherwise it starts a new empty one.
     */
    public void initEdit() {
        Map<String, String> params = FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap();
        Integer idGrupoUsuario = null;
        if (params.containsKey("idGrupoUsuario")) {
            // Integer.valueOf throws NumberFormatException if the parameter is present but not
            // numeric.
            idGrupoUsuario = Integer.valueOf(params.get("idGrupoUsuario"));
        }
        if (idGrupoUsuario != null) {
            grupoUsuario = segurancaService.getGrupoAcessoUsuarioById(idGrupoUsuario);
            usuarios = segurancaService.findUsuariosByGrupoUsuario(idGrupoUsuario);
            // Each check is a substring test on the stored module string, so a sigla found
            // anywhere in it marks that module; a null string leaves all four flags as they were.
            if (grupoUsuario.getModulos() != null) {
                if (grupoUsuario.getModulos().contains(TipoModulo.MEIO_AMBIENTE.getSigla())) moduloAmbiental = true;
                if (grupoUsuario.getModulos().contains(TipoModulo.CORRESPONDENCIAS.getSigla())) moduloCorrespondencia = true;
                if (grupoUsuario.getModulos().contains(TipoModulo.DEMANDAS.getSigla())) moduloDemanda = true;
                if (grupoUsuario.getModulos().contains(TipoModulo.PLEITOS.getSigla())) moduloPleitos = true;
            }
        } else {
            grupoUsuario = new GrupoAcessoUsuario();
        }
    }

    public String save() {
        // Rebuilds the module string in a fixed order (MEIO_AMBIENTE, CORRESPONDENCIAS, DEMANDAS,
        // PLEITOS), putting ';' only between entries: selecting CORRESPONDENCIAS and PLEITOS gives
        // the CORRESPONDENCIAS sigla, ';', then the PLEITOS sigla; selecting none gives an empty
        // string.
        StringBuilder modulos = new StringBuilder();
        if (moduloAmbiental) modulos.append(TipoModulo.MEIO_AMBIENTE.getSigla());
        if (moduloCorrespondencia) {
            if (modulos.length() > 0) modulos.append(";");
            modulos.append(TipoModulo.CORRESPONDENCIAS.getSigla());
        }
        if (moduloDemanda) {
            if (modulos.length() > 0) modulos.append(";");
            modulos.append(TipoModulo.DEMANDAS.getSigla());
        }
        if (moduloPleitos) {
            if (modulos.length() > 0) modulos.append(";");
            modulos.append(TipoModulo.PLEITOS.getSigla());
        }
        grupoUsuario.setModulos(modulos.toString());

        // The current user's id comes from coreMBean, so a logged-in user is required at this
        // point.
        segurancaService.saveGrupoAcessoUsuario(grupoUsuario, coreMBean.getUsuario().getId());
        // Refreshes the list with the current filter before navigating back to the list page.
        search();
        return "/pages/seguranca/gruposUsuarios.xhtml?faces-redirect=true";
    }

    public String cancel() {
        return "/pages/seguranca/gruposUsuarios.xhtml?faces-redirect=true";
    }

    public void delete() {
        Map<String, String> params = FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap();
        // The parameter must be present and numeric, because Integer.valueOf throws
        // NumberFormatException on a missing or non-numeric value.
        Integer idGrupoUsuario = Integer.valueOf(params.get("idGrupoUsuario"));
        if (idGrupoUsuario != null) {
            segurancaService.deleteGrupoAcessoUsuario(idGrupoUsuario);
            search();
        }
    }

    public void search() {
        // Filters by desPesquisa exactly as typed, which may be null or empty; this bean always
        // passes null as the second argument.
        gruposUsuarios = segurancaService.findGruposAcessoUsuarios(desPesquisa, null);
        // Calls size() on the result, so the service must return a non-null list.
        logger.debug("gruposUsuarios.size=" + gruposUsuarios.size());
    }

}
