package br.com.galmetec.gesconsys.actions.seguranca;

import br.com.galmetec.gesconsys.actions.core.BaseMBean;
import br.com.galmetec.gesconsys.beans.geral.Empresa;
import br.com.galmetec.gesconsys.beans.seguranca.TipoCanalReset;
import br.com.galmetec.gesconsys.business.services.RecuperacaoSenhaService;

import jakarta.faces.view.ViewScoped;

import java.io.Serializable;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Tela pública de solicitação de recuperação de senha ("esqueci a senha").
 *
 * <p>Não autentica ninguém e não indica se o login existe: exibe sempre a mesma mensagem
 * neutra após a solicitação. Só funciona se a recuperação de senha estiver habilitada.
 */
@Component("esqueciSenhaMBean")
@ViewScoped
public class EsqueciSenhaMBean extends BaseMBean implements Serializable {

    private static final long serialVersionUID = -6114523098271456630L;

    private static Logger LOG = LoggerFactory.getLogger(EsqueciSenhaMBean.class);

    @Autowired
    private RecuperacaoSenhaService recuperacaoSenhaService;

    /** Nome de usuário ou e-mail informado pelo usuário. */
    private String login;

    /** Empresa escolhida pelo usuário (quando a instalação tem mais de uma). */
    private Integer idEmpresa;

    /** Empresas disponíveis para o usuário escolher. */
    private List<Empresa> empresas;

    /** Indica se a recuperação de senha está habilitada. */
    private Boolean disponivel;

    /** Indica se uma solicitação acabou de ser registrada (para exibir a confirmação). */
    private Boolean solicitado;

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public Integer getIdEmpresa() {
        return idEmpresa;
    }

    public void setIdEmpresa(Integer idEmpresa) {
        this.idEmpresa = idEmpresa;
    }

    public List<Empresa> getEmpresas() {
        return empresas;
    }

    public Boolean getDisponivel() {
        return disponivel;
    }

    public Boolean getSolicitado() {
        return solicitado;
    }

    public void init() {
        solicitado = false;
        // A tela pública precisa renderizar mesmo que a consulta falhe. Se falhar,
        // tratamos como "recuperação não disponível" em vez de derrubar a página.
        try {
            disponivel = recuperacaoSenhaService.isRecuperacaoHabilitada();
        } catch (Exception exc) {
            LOG.warn("Não foi possível determinar a disponibilidade da recuperação de senha; formulário ocultado: {}", exc.getMessage());
            disponivel = false;
        }
        // Carrega a lista de empresas para o usuário escolher; se a consulta falhar, segue sem seletor.
        try {
            empresas = recuperacaoSenhaService.findEmpresasParaSelecao();
        } catch (Exception exc) {
            LOG.warn("Não foi possível carregar as empresas do seletor; seguindo sem ele: {}", exc.getMessage());
            empresas = java.util.List.of();
        }
        LOG.debug("Init() esqueciSenha, disponivel={}, empresas={}", disponivel, empresas != null ? empresas.size() : 0);
        if (!disponivel) {
            addWarningMessage("msgs", "Recuperação de senha", "A recuperação de senha não está disponível. Procure o administrador do sistema.");
        }
    }

    public void solicitar() {
        if (!Boolean.TRUE.equals(disponivel)) {
            addErrorMessage("msgs", "Recuperação de senha", "A recuperação de senha não está disponível. Procure o administrador do sistema.");
            return;
        }
        if (login == null || login.trim().isEmpty()) {
            addErrorMessage("msgs", "Recuperação de senha", "Informe o nome de usuário ou o e-mail.");
            return;
        }
        String ipOrigem = getIPExterno();
        try {
            if (!recuperacaoSenhaService.permitirSolicitacaoDoIp(ipOrigem)) {
                // Atingido o limite de solicitações para este endereço de origem; não há o que
                // registrar. Mesma mensagem neutra logo abaixo, sem indicar o motivo.
                LOG.warn("solicitar: limite de solicitações por endereço de origem atingido.");
            } else {
                recuperacaoSenhaService.solicitarRecuperacao(login, TipoCanalReset.GES, ipOrigem, idEmpresa);
            }
        } catch (Exception exc) {
            LOG.error("Exc.solicitar", exc);
            // Segue para a mensagem neutra abaixo, sem diferenciar.
        }
        solicitado = true;
        addInfoMessage("msgs", "Recuperação de senha", RecuperacaoSenhaService.MSG_GENERICA_SOLICITACAO);
    }

    public void voltarLogin() {
        redirect("/pages/login.xhtml");
    }

}
