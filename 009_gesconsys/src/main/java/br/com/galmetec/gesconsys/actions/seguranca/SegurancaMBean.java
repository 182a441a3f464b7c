/*
 * View-scoped JSF bean behind the screen where an administrator edits which modules a user group
 * may access. initPermissoes loads the groups and sends non-administrators to the main page.
 * searchPermissoes loads every module and the chosen group's permissions, adding a placeholder
 * permission for each module that has none. selecionaModulo narrows the list to the children of
 * one root module, splitting the children of module 40 into three tabs by name suffix.
 * mudarPermissao grants or revokes entries in the current tab, and savePermissoes persists the
 * whole list; the tab lists hold the same objects as permissoes, so toggles made there are what
 * gets saved.
 */
package br.com.galmetec.gesconsys.actions.seguranca;

import br.com.galmetec.gesconsys.actions.core.BaseMBean;
import br.com.galmetec.gesconsys.actions.core.CoreMBean;
import br.com.galmetec.gesconsys.beans.seguranca.GrupoAcessoUsuario;
import br.com.galmetec.gesconsys.beans.seguranca.ModuloAcesso;
import br.com.galmetec.gesconsys.beans.seguranca.PermissaoAcessoGrupo;
import br.com.galmetec.gesconsys.beans.seguranca.PermissaoCorrespondencia;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioPerfil;
import br.com.galmetec.gesconsys.business.services.SegurancaService;
import br.com.galmetec.gesconsys.exceptions.BusinessException;

import jakarta.faces.context.ExternalContext;
import jakarta.faces.context.FacesContext;
import jakarta.faces.view.ViewScoped;
import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.primefaces.PrimeFaces;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("segurancaMBean")
@ViewScoped
public class SegurancaMBean extends BaseMBean implements Serializable {

    private static final long serialVersionUID = -6025556501973692594L;
    private static Logger logger = LoggerFactory.getLogger(SegurancaMBean.class);

    @Autowired
    private SegurancaService segurancaService;

    @Autowired
    private CoreMBean coreMBean;

    private List<ModuloAcesso> modulos;
    /**
     * One entry per module for the selected group; entries revoked by mudarPermissao carry a null
     * group id in their id.
     */
    private List<PermissaoAcessoGrupo> permissoes;
    private List<PermissaoAcessoGrupo> permissoesModulo;

    /**
     * When this module is selected, its children are also split into the Rec, Env and Gen tab
     * lists.
     */
    public static final Integer ID_MODULO_CORRESPONDENCIAS = 40;
    /**
     * Filled only when the selected module is ID_MODULO_CORRESPONDENCIAS; otherwise they stay
     * empty after a selection.
     */
    private List<PermissaoAcessoGrupo> permissoesModuloRec;
    private List<PermissaoAcessoGrupo> permissoesModuloEnv;
    private List<PermissaoAcessoGrupo> permissoesModuloGen;

    private Integer idGrupoUsuario;
    private Integer idModulo;

    private List<GrupoAcessoUsuario> gruposUsuarios;
    private List<ModuloAcesso> modulosRaiz;

    public SegurancaMBean() {
        super();
    }

    public List<PermissaoAcessoGrupo> getPermissoes() {
        return permissoes;
    }

    public void setPermissoes(List<PermissaoAcessoGrupo> permissoes) {
        this.permissoes = permissoes;
    }

    public List<PermissaoAcessoGrupo> getPermissoesModulo() {
        return permissoesModulo;
    }

    public void setPermissoesModulo(List<PermissaoAcessoGrupo> permissoesModulo) {
        this.permissoesModulo = permissoesModulo;
    }

    public List<PermissaoAcessoGrupo> getPermissoesModuloRec() {
        return permissoesModuloRec;
    }

    public List<PermissaoAcessoGrupo> getPermissoesModuloEnv() {
        return permissoesModuloEnv;
    }

    public List<PermissaoAcessoGrupo> getPermissoesModuloGen() {
        return permissoesModuloGen;
    }

    /**
     * Returns false while no module is selected, since equals(null) is false.
     */
    public Boolean isModuloCorrespondencias() {
        return ID_MODULO_CORRESPONDENCIAS.equals(idModulo);
    }

    public Integer getIdGrupoUsuario() {
        return idGrupoUsuario;
    }

    public void setIdGrupoUsuario(Integer idGrupoUsuario) {
        this.idGrupoUsuario = idGrupoUsuario;
    }

    public Integer getIdModulo() {
        return idModulo;
    }

    public void setIdModulo(Integer idModulo) {
        this.idModulo = idModulo;
    }

    public List<GrupoAcessoUsuario> getGruposUsuarios() {
        return gruposUsuarios;
    }

    public void setGruposUsuarios(List<GrupoAcessoUsuario> gruposUsuarios) {
        this.gruposUsuarios = gruposUsuarios;
    }

    public List<ModuloAcesso> getModulos() {
        return modulos;
    }

    public void setModulos(List<ModuloAcesso> modulos) {
        this.modulos = modulos;
    }

    public List<ModuloAcesso> getModulosRaiz() {
        return modulosRaiz;
    }

    public void setModulosRaiz(List<ModuloAcesso> modulosRaiz) {
        this.modulosRaiz = modulosRaiz;
    }

    /**
     * Clears module and permission state so a group must be searched again, then checks the user's
     * profile extension.
     */
    public void initPermissoes() {
        logger.debug("Iniciando permissões de acesso");
        this.gruposUsuarios = this.segurancaService.findGruposAcessoUsuarios(null, null);
        this.modulos = null;
        this.modulosRaiz = null;
        this.permissoes = null;
        this.permissoesModulo = null;

        /**
         * faz uma extensão, caso não seja administrador redireciona para a página principal
         */
        UsuarioPerfil perfil = this.segurancaService.getExtensaoPerfilByUsuario(this.coreMBean.getUsuario().getId());
        // The redirect only queues the response and does not stop the method, so the size log
        // below still runs for non-administrators.
        if (!perfil.isAdministradorFlag()) {
            try {
                ExternalContext ectx = this.getFacesCtx().getExternalContext();
                HttpServletRequest req = (HttpServletRequest) ectx.getRequest();
                ectx.redirect(req.getContextPath() + this.coreMBean.getMainPage());
            } catch (IOException ioExc) {
                logger.error("IOExc", ioExc);
                this.addErrorMessage(null, "Erro acessando", ioExc.getMessage());
            }
        }
        // Throws NullPointerException if the service returned null for the group list.
        logger.debug("grupos.usuarios.size={}", this.gruposUsuarios.size());
    }

    /**
     * A null or 0 group id means no group is chosen; the method returns and leaves all earlier
     * state as it was.
     */
    public void searchPermissoes() {
        if (this.idGrupoUsuario == null || this.idGrupoUsuario.equals(0)) {
            return;
        }
        logger.debug("Localizando as permissões");
        this.permissoesModulo = null;
        this.permissoesModuloRec = null;
        this.permissoesModuloEnv = null;
        this.permissoesModuloGen = null;
        // The selection is cleared because the tab lists would otherwise point at objects from the
        // previous group's list.
        this.idModulo = null;
        this.modulos = null;

        /**
         * Localiza todos os módulos e permissões
         * Para o módulo que não possui uso, cria a permissão sem grupo
         */
        this.modulos = this.segurancaService.findModulos();
        this.modulosRaiz = new ArrayList<>();
        // Placeholder entries are appended to this returned list, so it must accept add.
        this.permissoes = this.segurancaService.findPermissoesByGrupo(this.idGrupoUsuario);
        // Example: modules A (no parent) and B (parent A), with the group holding only B, give
        // modulosRaiz=[A], and an entry for A is appended to permissoes.
        for (ModuloAcesso modulo : this.modulos) {
            if (modulo.getIdModuloPai() == null) {
                this.modulosRaiz.add(modulo);
            }
            /**
             * tenta localizar a permissão, caso não encontre cria uma apontando para o módulo
             */
            Boolean found = false;
            // Linear scan for each module, so the cost grows with modules times permissions.
            for (PermissaoAcessoGrupo permissao : this.permissoes) {
                if (permissao.getId().getIdModulo().equals(modulo.getId())) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                PermissaoAcessoGrupo itemPermissao = new PermissaoAcessoGrupo(null, modulo.getId());
                itemPermissao.setModulo(modulo);
                this.permissoes.add(itemPermissao);
            }
        }
        logger.debug("modulos.raiz.size={}", this.modulosRaiz.size());
    }

    public void selecionaModulo() {
        Map<String, String> params = FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap();
        // Integer.valueOf throws NumberFormatException if the idModulo parameter is absent or not
        // numeric.
        this.idModulo = Integer.valueOf(params.get("idModulo"));
        this.doSelecionaModulo(this.idModulo);
    }

    /**
     * Rebuilds all four lists from permissoes, keeping only direct children of the module. It
     * needs searchPermissoes to have run first, because permissoes is iterated directly.
     */
    private void doSelecionaModulo(Integer idModulo) {
        logger.debug("Selecionando itens do módulo...");

        if (idModulo == null) {
            return;
        }
        this.permissoesModulo = new ArrayList<>();
        this.permissoesModuloRec = new ArrayList<>();
        this.permissoesModuloEnv = new ArrayList<>();
        this.permissoesModuloGen = new ArrayList<>();
        for (PermissaoAcessoGrupo permissao : this.permissoes) {
            if (permissao.getModulo() != null && permissao.getModulo().getIdModuloPai() != null && permissao.getModulo().getIdModuloPai().equals(idModulo)) {
                this.permissoesModulo.add(permissao);
                if (ID_MODULO_CORRESPONDENCIAS.equals(idModulo)) {
                    String nome = permissao.getModulo().getNome();
                    // Recebidas is tested first, so a name ending with both suffixes lands in Rec;
                    // names matching neither, or null names, go to Gen.
                    if (nome != null && nome.endsWith(PermissaoCorrespondencia.SUFIXO_RECEBIDAS)) {
                        this.permissoesModuloRec.add(permissao);
                    } else if (nome != null && nome.endsWith(PermissaoCorrespondencia.SUFIXO_ENVIADAS)) {
                        this.permissoesModuloEnv.add(permissao);
                    } else {
                        this.permissoesModuloGen.add(permissao);
                    }
                }
            }
        }
    }

    /**
     * With an idModulo parameter, only that module's entry in the tab is changed. Without it,
     * every entry in the tab whose parent is the selected module is changed. A tipoPermissao of 0
     * revokes by nulling the group id; any other value grants to the current group.
     */
    public void mudarPermissao() {
        logger.debug("Mudando as permissões de acesso...");

        Map<String, String> params = FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap();
        Integer idModuloPermissao = null;
        if (params.containsKey("idModulo")) {
            idModuloPermissao = Integer.valueOf(params.get("idModulo"));
        }

        Integer tipoPermissao = null;
        if (params.containsKey("tipoPermissao")) {
            tipoPermissao = Integer.valueOf(params.get("tipoPermissao"));
        }

        // An unknown or missing aba falls back to permissoesModulo. The changed objects are shared
        // with permissoes, so the edit reaches savePermissoes.
        List<PermissaoAcessoGrupo> permissoesAlvo = this.getPermissoesAba(params.get("aba"));

        boolean idxPerm = false;
        for (PermissaoAcessoGrupo permissao : permissoesAlvo) {
            idxPerm = false;
            if (idModuloPermissao != null) {
                idxPerm = idModuloPermissao.equals(permissao.getId().getIdModulo());
            } else {

                // Example: with no idModulo parameter, module 40 selected and aba REC, every
                // Recebidas entry matches and is toggled together.
                idxPerm = permissao.getModulo().getIdModuloPai() != null && this.idModulo.equals(permissao.getModulo().getIdModuloPai());
            }
            if (idxPerm) {
                if (tipoPermissao.equals(0)) {
                    permissao.getId().setIdGrupoUsuario(null);
                } else {
                    permissao.getId().setIdGrupoUsuario(this.idGrupoUsuario);
                }
            }
        }
        // Rebuilds the lists so the view reflects the new state; the entry objects themselves stay
        // the same.
        this.doSelecionaModulo(this.idModulo);
    }

    /**
     * A tab list is used only when aba names it and the list has been built.
     */
    private List<PermissaoAcessoGrupo> getPermissoesAba(String aba) {
        if ("REC".equals(aba) && this.permissoesModuloRec != null) {
            return this.permissoesModuloRec;
        }

        if ("ENV".equals(aba) && this.permissoesModuloEnv != null) {
            return this.permissoesModuloEnv;
        }

        if ("GEN".equals(aba) && this.permissoesModuloGen != null) {
            return this.permissoesModuloGen;
        }
        return this.permissoesModulo;
    }

    /**
     * Sends the group id, the full permissoes list including revoked and placeholder entries, and
     * the acting user's id to the service. It then reloads CoreMBean's permissions so the
     * logged-in user's own access reflects the change.
     */
    public void savePermissoes() {
        try {
            this.segurancaService.savePermissoes(this.idGrupoUsuario, this.permissoes, null, this.coreMBean.getUsuario().getId());

            this.coreMBean.recarregarPermissoes();
            // A flash message is used so it survives the browser reload triggered next.
            this.addFlashMessage("growl", "Permissões", "Permissões salvas com sucesso!");

            // Executa uma atualização da página para atualizar os componentes
            PrimeFaces.current().executeScript("location.reload();");
        } catch (BusinessException bizExc) {
            // On failure no reload is triggered, so the edited in-memory list stays on screen.
            this.addErrorMessage(null, "Erro ao salvar permissões", bizExc);
        }
    }

    /**
     * Clears all loaded lists but keeps idGrupoUsuario and idModulo, then redirects back to the
     * permissions page.
     */
    public String cancelPermissoes() {
        this.modulos = null;
        this.modulosRaiz = null;
        this.permissoes = null;
        this.permissoesModulo = null;
        this.permissoesModuloRec = null;
        this.permissoesModuloEnv = null;
        this.permissoesModuloGen = null;
        return "/pages/seguranca/permissoesAcesso.faces?faces-redirect=true";
    }
}
