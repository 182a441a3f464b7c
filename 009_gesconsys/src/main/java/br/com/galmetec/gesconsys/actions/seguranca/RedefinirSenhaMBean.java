package br.com.galmetec.gesconsys.actions.seguranca;

import br.com.galmetec.gesconsys.actions.core.BaseMBean;
import br.com.galmetec.gesconsys.business.services.RecuperacaoSenhaService;
import br.com.galmetec.gesconsys.exceptions.BusinessException;

import jakarta.faces.view.ViewScoped;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Tela pública de redefinição de senha, acessada pelo link de recuperação.
 *
 * <p>O método {@code init} valida o token e obtém o nome do usuário associado.
 */
@Component("redefinirSenhaMBean")
@ViewScoped
public class RedefinirSenhaMBean extends BaseMBean implements Serializable {

    private static final long serialVersionUID = 1519943877215240055L;

    private static Logger LOG = LoggerFactory.getLogger(RedefinirSenhaMBean.class);

    @Autowired
    private RecuperacaoSenhaService recuperacaoSenhaService;

    /** Token do link de redefinição. */
    private String token;

    /** Nome de usuário associado ao token; exibido ao usuário após a validação. */
    private String login;

    /** Indica se o token passou na validação. */
    private Boolean tokenValido;

    private String senha;

    private String confirmacaoSenha;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getLogin() {
        return login;
    }

    public Boolean getTokenValido() {
        return tokenValido;
    }

    public String getSenha() {
        return senha;
    }

    public void setSenha(String senha) {
        this.senha = senha;
    }

    public String getConfirmacaoSenha() {
        return confirmacaoSenha;
    }

    public void setConfirmacaoSenha(String confirmacaoSenha) {
        this.confirmacaoSenha = confirmacaoSenha;
    }

    public void init() {
        // Página pública: qualquer erro na validação trata o token como inválido,
        // em vez de propagar a exceção.
        try {
            login = recuperacaoSenhaService.validarToken(token);
        } catch (Exception exc) {
            LOG.error("Exc.init redefinirSenha", exc);
            login = null;
        }
        tokenValido = login != null;
        LOG.debug("Init() redefinirSenha, tokenValido={}", tokenValido);
        if (!tokenValido) {
            addErrorMessage("msgs", "Recuperação de senha", RecuperacaoSenhaService.MSG_LINK_INVALIDO);
        }
    }

    public void redefinir() {
        if (!Boolean.TRUE.equals(tokenValido)) {
            addErrorMessage("msgs", "Recuperação de senha", RecuperacaoSenhaService.MSG_LINK_INVALIDO);
            return;
        }
        try {
            recuperacaoSenhaService.confirmarRedefinicao(token, senha, confirmacaoSenha, getIPExterno());
            senha = null;
            confirmacaoSenha = null;
            tokenValido = false;
            addFlashMessage("msgs", "Recuperação de senha", "Sua senha foi redefinida. Acesse o sistema com a nova senha.");
            redirect("/pages/login.xhtml");
        } catch (BusinessException bizExc) {
            addErrorMessage("msgs", "Recuperação de senha", bizExc.getMessage());
        } catch (Exception exc) {
            // Erro não previsto: registra no log e exibe mensagem genérica, sem detalhes.
            LOG.error("Exc.redefinir", exc);
            addErrorMessage("msgs", "Recuperação de senha", RecuperacaoSenhaService.MSG_LINK_INVALIDO);
        }
    }

    public void voltarLogin() {
        redirect("/pages/login.xhtml");
    }

}
