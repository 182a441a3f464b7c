package br.com.galmetec.gesconsys.actions.seguranca;

import br.com.galmetec.gesconsys.actions.core.BaseMBean;
import br.com.galmetec.gesconsys.actions.core.CoreMBean;
import br.com.galmetec.gesconsys.beans.core.TipoRefCode;
import br.com.galmetec.gesconsys.beans.geral.Empresa;
import br.com.galmetec.gesconsys.beans.seguranca.AuthLogin;
import br.com.galmetec.gesconsys.business.CoreService;
import br.com.galmetec.gesconsys.business.services.CadastroService;
import br.com.galmetec.gesconsys.business.services.RecuperacaoSenhaService;
import br.com.galmetec.gesconsys.business.services.SegurancaService;

import jakarta.annotation.PostConstruct;
import jakarta.faces.view.ViewScoped;
import jakarta.servlet.http.HttpSession;

import java.io.Serializable;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/**
 * Bean para gerenciar o login no sistema
 *
 */
@Component("loginMBean")
@ViewScoped
public class LoginMBean extends BaseMBean implements Serializable {

    /** Serial version UID. */
    private static final long serialVersionUID = -319086176355124184L;

    /** Logger */
    private static Logger LOG = LoggerFactory.getLogger(LoginMBean.class);

    /** Service instance */
    @Autowired private CadastroService cadastroService;
    @Autowired private CoreService coreService;
    @Autowired private SegurancaService segurancaService;
    @Autowired private RecuperacaoSenhaService recuperacaoSenhaService;

    @Autowired private CoreMBean coreMBean;

    @Autowired private Environment env;

    // Login data
    private String userName;
    private String password;
    private String newPassword;
    private String confirmPassword;

    private List<Integer> areas;

    private String tokenSso;

    private Boolean invalidLogin;
    private Boolean expiredPassword;

    private String fromURI;

    private Integer screenWidth;
    private Integer screenHeight;

    /** Indica se deve exibir a combo de empresas no login. */
    private Boolean selecionarEmpresa;

    /** Indica se a recuperação de senha está habilitada (exibe o link "Esqueci a senha?"). */
    private Boolean recuperacaoSenhaDisponivel;

    private String urlAppSso;

    private List<Empresa> empresas;

    private String error;

    /**
     * @return the userName
     */
    public String getUserName() {
        return userName;
    }

    /**
     * @param userName the userName to set
     */
    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * @return the password
     */
    public String getPassword() {
        return password;
    }

    /**
     * @param password the password to set
     */
    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * @return the newPassword
     */
    public String getNewPassword() {
        return newPassword;
    }

    /**
     * @param newPassword the newPassword to set
     */
    public void setNewPassword(String newPassword) {
        this.newPassword = newPassword;
    }

    /**
     * @return the confirmPassword
     */
    public String getConfirmPassword() {
        return confirmPassword;
    }

    /**
     * @param confirmPassword the confirmPassword to set
     */
    public void setConfirmPassword(String confirmPassword) {
        this.confirmPassword = confirmPassword;
    }

    /**
     * @return the invalidLogin
     */
    public Boolean getInvalidLogin() {
        return invalidLogin;
    }

    /**
     * @param invalidLogin the invalidLogin to set
     */
    public void setInvalidLogin(Boolean invalidLogin) {
        this.invalidLogin = invalidLogin;
    }

    /**
     * @return the expiredPassword
     */
    public Boolean getExpiredPassword() {
        return expiredPassword;
    }

    /**
     * @param expiredPassword the expiredPassword to set
     */
    public void setExpiredPassword(Boolean expiredPassword) {
        this.expiredPassword = expiredPassword;
    }

    /**
     * @return the fromURI
     */
    public String getFromURI() {
        return fromURI;
    }

    /**
     * @param fromURI the fromURI to set
     */
    public void setFromURI(String fromURI) {
        this.fromURI = fromURI;
    }

    /**
     * @return the screenWidth
     */
    public Integer getScreenWidth() {
        return screenWidth;
    }

    /**
     * @param screenWidth the screenWidth to set
     */
    public void setScreenWidth(Integer screenWidth) {
        this.screenWidth = screenWidth;
    }

    /**
     * @return the screenHeight
     */
    public Integer getScreenHeight() {
        return screenHeight;
    }

    /**
     * @param screenHeight the screenHeight to set
     */
    public void setScreenHeight(Integer screenHeight) {
        this.screenHeight = screenHeight;
    }

    /**
     * @return the areas
     */
    public List<Integer> getAreas() {
        return areas;
    }

    /**
     * @param areas the areas to set
     */
    public void setAreas(List<Integer> areas) {
        this.areas = areas;
    }

    /**
     * @return the tokenSso
     */
    public String getTokenSso() {
        return tokenSso;
    }

    /**
     * @param tokenSso the tokenSso to set
     */
    public void setTokenSso(String tokenSso) {
        this.tokenSso = tokenSso;
    }

    public Boolean getSelecionarEmpresa() {
        return selecionarEmpresa;
    }

    public Boolean getRecuperacaoSenhaDisponivel() {
        return recuperacaoSenhaDisponivel;
    }

    /**
	 * @return the urlAppSso
	 */
	public String getUrlAppSso() {
		return urlAppSso;
	}

	/**
	 * @param urlAppSso the urlAppSso to set
	 */
	public void setUrlAppSso(String urlAppSso) {
		this.urlAppSso = urlAppSso;
	}

	public List<Empresa> getEmpresas() {
        return empresas;
    }

    /**
	 * @return the error
	 */
	public String getError() {
		return error;
	}

	/**
	 * @param error the error to set
	 */
	public void setError(String error) {
		this.error = error;
	}

    @PostConstruct
    public void initMBean() {
        LOG.debug("Iniciando LoginMBean...");
        screenWidth = 800;
        screenHeight = 600;

        selecionarEmpresa = (Boolean) coreService.getRefValueByName(null, TipoRefCode.INFRA_EMPRESA_AUTENTICACAO);

        // A página de login é pública: se a consulta falhar, usamos false — oculta o link —
        // em vez da página não renderizar.
        try {
            recuperacaoSenhaDisponivel = recuperacaoSenhaService.isRecuperacaoHabilitada();
        } catch (Exception exc) {
            LOG.warn("Não foi possível determinar a disponibilidade da recuperação de senha; link ocultado: {}", exc.getMessage());
            recuperacaoSenhaDisponivel = false;
        }

	    HttpSession session = (HttpSession) getFacesCtx().getExternalContext().getSession(false);
	    if (session != null && session.getAttribute("SPRING_SECURITY_LAST_EXCEPTION") != null) {
	        error = ((RuntimeException) session.getAttribute("SPRING_SECURITY_LAST_EXCEPTION")).getMessage();
	        if (error == null) error = "Erro desconhecido, verifique o usuário/senha informados.";
	    }

	    tokenSso = null;
	    Object obj = session != null ? session.getAttribute("tokenSso") : null;
	    if (obj != null) tokenSso = obj.toString();
	    if (tokenSso != null) {
	        AuthLogin authLogin = segurancaService.getSsoLoginByToken(tokenSso);
	        if (authLogin != null) {
	            userName = authLogin.getUserName();
	            password = authLogin.getPassword();
	        } else {
	            tokenSso = null;
	        }
	    }

	    String urlSsoSaml2 = env.getProperty("gescon.ssoSaml2.url");
	    if (urlSsoSaml2 != null) urlAppSso = urlSsoSaml2;
	}

    public void init() {
        LOG.debug("Init(), selecionarEmpresa={}", selecionarEmpresa);
        if (selecionarEmpresa) empresas = coreService.findEmpresas(null, null);
    }

    public String logout() {
        return coreMBean.logout();
    }

    public String loginAzure() throws java.io.IOException {
        getFacesCtx().getExternalContext().redirect(urlAppSso);
        return null;
    }

}
