/*
 * Backs the password change page: init picks the login to change, and alterarSenha looks up that
 * user and profile, hashes the new password with MD5Utils onto the profile, and asks
 * SegurancaService to change the password by user id with the new and confirmation values. When
 * the changed login is the signed-in user's own, the action ends with the outcome of
 * coreMBean.logout(); otherwise it adds a flash message and redirects back to this page. A
 * BusinessException from the service is logged and shown, and the user stays on the page.
 */
package br.com.galmetec.gesconsys.actions.seguranca;

import br.com.galmetec.gesconsys.actions.core.BaseMBean;
import br.com.galmetec.gesconsys.actions.core.CoreMBean;
import br.com.galmetec.gesconsys.beans.seguranca.PublicUser;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioPerfil;
import br.com.galmetec.gesconsys.business.services.SegurancaService;
import br.com.galmetec.gesconsys.exceptions.BusinessException;
import br.com.galmetec.gesconsys.utils.MD5Utils;

import jakarta.annotation.PostConstruct;
import jakarta.faces.view.ViewScoped;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("alterarSenhaMBean")
@ViewScoped
public class AlterarSenhaMBean extends BaseMBean implements Serializable {

    private static final long serialVersionUID = -4869245869450156271L;

    private static Logger logger = LoggerFactory.getLogger(AlterarSenhaMBean.class);
    
    @Autowired
    private SegurancaService segurancaService;
    
    @Autowired
    private CoreMBean coreMBean;
    
    private String login;
    
    private String novaSenhaUsr;
    
    private String confirmarSenhaUsr;

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getNovaSenhaUsr() {
        return novaSenhaUsr;
    }

    public void setNovaSenhaUsr(String novaSenhaUsr) {
        this.novaSenhaUsr = novaSenhaUsr;
    }

    public String getConfirmarSenhaUsr() {
        return confirmarSenhaUsr;
    }

    public void setConfirmarSenhaUsr(String confirmarSenhaUsr) {
        this.confirmarSenhaUsr = confirmarSenhaUsr;
    }

    @PostConstruct
    public void init() {
        logger.debug("Iniciando AlterarSenhaMBean...");
        // The target login comes from coreMBean.getRawData(); when that is null or empty it falls
        // back to the signed-in user's login, so with nothing passed in the user edits their own
        // password.
        login = coreMBean.getRawData();
        if (login == null || login.isEmpty()) {
            login = coreMBean.getUsuario().getLogin();
        }
    }
    
    public String alterarSenha() {
        if (login == null || login.isEmpty()) {
            addErrorMessage(null, "Login", "Usuário não informado.");
            return null;
        }
        try {
            PublicUser usuario = segurancaService.getUsuarioByLogin(login);
            if (usuario == null) {
                addFlashMessage(null, "Usuário", "Usuário não foi encontrado.");
                return null;
            }
            UsuarioPerfil perfil = segurancaService.getExtensaoPerfilByUsuario(usuario.getId());
            // A null or empty new password returns null with no message, so the page is shown
            // again and nothing is changed.
            if (novaSenhaUsr == null || novaSenhaUsr.equals("")) {
                return null;
            }
            String senhaMD5 = MD5Utils.transformToMD5(novaSenhaUsr);
            if (senhaMD5 == null) return null;
            perfil.setSenha(senhaMD5);
            segurancaService.alterarSenha(perfil.getIdUsuario(), novaSenhaUsr, confirmarSenhaUsr);
            // Changing one's own password ends with the outcome of coreMBean.logout(); changing
            // another user's password keeps the current session.
            if (login.equals(coreMBean.getUsuario().getLogin())) {
                return coreMBean.logout();
            }
            addFlashMessage("growl", "Senha", "A senha do usuário foi modificada com sucesso.");
            return "/pages/alterarSenha.faces?faces-redirect=true";
        } catch (BusinessException bizExc) {
            logger.error("bizExc", bizExc);
            addErrorMessage(null, "Erro alterando a senha do usuário.", bizExc);
            return null;
        }
    }

}
