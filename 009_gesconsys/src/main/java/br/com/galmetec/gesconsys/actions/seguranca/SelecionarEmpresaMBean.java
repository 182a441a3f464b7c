/*
 * Request-scoped bean for switching the company the logged-in user works under. On construction it
 * copies the user's company links from CoreMBean and preselects the current company. For external
 * users it keeps only the companies whose idPoderConcedente matches the user's and writes that
 * filtered list back to CoreMBean. Selecting a company looks up the chosen id among CoreMBean's
 * links, makes it current and returns the main page, either as a navigation outcome or, for AJAX
 * calls, through a redirect.
 */
package br.com.galmetec.gesconsys.actions.seguranca;

import br.com.galmetec.gesconsys.actions.core.BaseMBean;
import br.com.galmetec.gesconsys.actions.core.CoreMBean;
import br.com.galmetec.gesconsys.beans.geral.Empresa;
import br.com.galmetec.gesconsys.beans.seguranca.Usuario;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioEmpresa;
import br.com.galmetec.gesconsys.business.CoreService;
import br.com.galmetec.gesconsys.exceptions.BusinessException;

import jakarta.annotation.PostConstruct;
import jakarta.faces.context.ExternalContext;
import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.context.annotation.RequestScope;

@Component("selecionarEmpresaMBean")
@RequestScope
public class SelecionarEmpresaMBean extends BaseMBean implements Serializable {

    private static final long serialVersionUID = -4225738194852020243L;

    private static Logger logger = LoggerFactory.getLogger(SelecionarEmpresaMBean.class);

    @Autowired
    private CoreService coreService;

    @Autowired
    private CoreMBean coreMBean;

    private Integer idEmpresa;
    private List<UsuarioEmpresa> empresasUser;

    public SelecionarEmpresaMBean() {
        super();
    }

    public Integer getIdEmpresa() {
        return idEmpresa;
    }

    public void setIdEmpresa(Integer idEmpresa) {
        this.idEmpresa = idEmpresa;
    }

    public List<UsuarioEmpresa> getEmpresasUser() {
        return empresasUser;
    }

    public void setEmpresasUser(List<UsuarioEmpresa> empresasUser) {
        this.empresasUser = empresasUser;
    }

    @PostConstruct
    public void init() {
        logger.debug("Iniciando selecionarEmpresaMBean...");

        Usuario usuario = this.coreMBean.getUsuario();
        // Requires CoreMBean to already hold a current company link with a non-null company.
        this.idEmpresa = this.coreMBean.getEmpresaUser().getEmpresa().getId();
        this.empresasUser = new ArrayList<>();

        for (UsuarioEmpresa usrEmp : this.coreMBean.getEmpresasUser()) {
            empresasUser.add(usrEmp);
        }

        /**
         * Cria uma lista de empresas somente referente ao poder concedente da empresa
         * de usuário externo
         */
        List<UsuarioEmpresa> empresasUserExterno = new ArrayList<>();
        // Objects.equals treats two null ids as a match. Example: a user with id 5 and links with
        // ids 5, 7 and null keeps only the link with 5.
        if (usuario != null && usuario.isExterno()) {
            for (UsuarioEmpresa usr : empresasUser) {
                if (Objects.equals(usuario.getIdPoderConcedente(), usr.getEmpresa().getIdPoderConcedente())) {
                    empresasUserExterno.add(usr);
                }

            }
            empresasUser = empresasUserExterno;
        }
        // Writing back narrows CoreMBean's list for later requests as well; filtering an already
        // filtered list gives the same result, so repeated requests do not shrink it further.
        this.coreMBean.setEmpresasUser(empresasUser);
    }

    /**
     * Returns null, which keeps the current page, whenever the selection fails.
     */
    public String selecionarEmpresa() {
        return this.internalSelecaoEmpresa();
    }

    /**
     * Redirects only when a page came back; an IOException is logged but not shown to the user.
     */
    public void selecionarEmpresaAjax() {
        if (this.internalSelecaoEmpresa() != null) {
            try {
                ExternalContext ectx = this.getFacesCtx().getExternalContext();
                HttpServletRequest req = (HttpServletRequest) ectx.getRequest();
                ectx.redirect(req.getContextPath() + this.coreMBean.getMainPage());
            } catch (IOException ioExc) {
                logger.error("IOExc", ioExc);
            }
        }
    }

    /**
     * Returns null when no id is given, the user has no links, the company is not found or the
     * service throws. If the id exists but is not among the user's links, the current company
     * stays the same and the main page is still returned.
     */
    private String internalSelecaoEmpresa() {
        if (this.idEmpresa == null) {
            return null;
        }

        if (this.coreMBean.getEmpresasUser() == null || this.coreMBean.getEmpresasUser().isEmpty()) {
            return null;
        }

        logger.debug("Atualizando empresa, nova={}...", this.idEmpresa);
        Empresa emp;
        try {
            emp = this.coreService.getEmpresaById(this.idEmpresa);
            if (emp == null) {
                return null;
            }

            /**
             * Localiza a empresa selecionada
             */
            for (UsuarioEmpresa usrEmp : this.coreMBean.getEmpresasUser()) {
                // The first link with a matching company id becomes current.
                if (this.idEmpresa.equals(usrEmp.getEmpresa().getId())) {
                    this.coreMBean.setEmpresaUser(usrEmp);
                    break;
                }
            }

            return this.coreMBean.getMainPage();
        } catch (BusinessException bizExc) {
            logger.error("EJBExc", bizExc);
            this.addErrorMessage(null, "Erro selecionando empresa", bizExc);
        }
        return null;
    }
}
