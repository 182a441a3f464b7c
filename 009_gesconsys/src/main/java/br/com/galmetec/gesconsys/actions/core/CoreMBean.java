package br.com.galmetec.gesconsys.actions.core;

import br.com.galmetec.gesconsys.beans.core.KeyValue;
import br.com.galmetec.gesconsys.beans.core.TipoCanal;
import br.com.galmetec.gesconsys.beans.core.TipoModulo;
import br.com.galmetec.gesconsys.beans.core.TipoRefCode;
import br.com.galmetec.gesconsys.beans.core.UsuarioPreferencia;
import br.com.galmetec.gesconsys.beans.core.mail.Email;
import br.com.galmetec.gesconsys.beans.correspondencia.Correspondencia;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaRecenteVO;
import br.com.galmetec.gesconsys.beans.correspondencia.TipoPrioridadeCorrespondencia;
import br.com.galmetec.gesconsys.beans.correspondencia.TipoStatusCorrespondencia;
import br.com.galmetec.gesconsys.beans.geral.Empresa;
import br.com.galmetec.gesconsys.beans.geral.TipoEmpresa;
import br.com.galmetec.gesconsys.beans.obrigacao.ObrigacaoLancamento;
import br.com.galmetec.gesconsys.beans.obrigacao.TipoStatusLancamentoObrigacao;
import br.com.galmetec.gesconsys.beans.seguranca.MenuAcesso;
import br.com.galmetec.gesconsys.beans.seguranca.ModuloAcesso;
import br.com.galmetec.gesconsys.beans.seguranca.PermissaoAcessoGrupo;
import br.com.galmetec.gesconsys.beans.seguranca.PermissaoCorrespondencia;
import br.com.galmetec.gesconsys.beans.seguranca.TipoEventoAuditoria;
import br.com.galmetec.gesconsys.beans.seguranca.TipoUsuario;
import br.com.galmetec.gesconsys.beans.seguranca.Usuario;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioArea;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioEmpresa;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioGrupo;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioPerfil;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioSessao;
import br.com.galmetec.gesconsys.business.CoreService;
import br.com.galmetec.gesconsys.business.dao.correspondencia.UsuarioRecenteDAO;
import br.com.galmetec.gesconsys.business.services.CorrespondenciaService;
import br.com.galmetec.gesconsys.business.services.ObrigacaoService;
import br.com.galmetec.gesconsys.business.services.SegurancaService;
import br.com.galmetec.gesconsys.exceptions.BusinessException;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;
import jakarta.faces.application.FacesMessage;
import jakarta.faces.context.FacesContext;
import jakarta.faces.context.Flash;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URI;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import org.primefaces.PrimeFaces;
import org.primefaces.context.PrimeRequestContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.authentication.logout.SecurityContextLogoutHandler;
import org.springframework.stereotype.Component;
import org.springframework.web.context.annotation.SessionScope;

/**
 * Informados necessários ao desenrolar do processo.
 */
@SuppressWarnings("deprecation")
@Component("coreMBean")
@SessionScope
public class CoreMBean implements Serializable {

	private static final long serialVersionUID = -476216114623261029L;

	private static Logger logger = LoggerFactory.getLogger(CoreMBean.class);

	@Autowired
	private CoreService coreService;

	@Autowired
	private CorrespondenciaService correspondenciaService;

	@Autowired
	private SegurancaService segurancaService;

	@Autowired
	private UsuarioRecenteDAO usuarioRecenteDAO;

	@Autowired
	private ObrigacaoService obrigacaoService;

	@Autowired
	private NovidadesMBean novidadesMBean;

	@Autowired
	private HttpServletRequest servletRequest;

	@Autowired
	private HttpServletResponse servletResponse;

	@Autowired
	private HttpSession servletSession;

	@Value("${gescon.ssoSaml2.url}")
	private String urlSso;

	private Usuario usuario;

	private Boolean perfilAdministrador;

	private UsuarioEmpresa empresaUser;

	private Empresa empresaResumo;

	private String baseTemplate;

	private String mainPage;

	private Integer screenWidth;

	private Integer screenHeight;

	private String versaoSoftware;

	private List<String> modulosAtivos;

	private List<MenuAcesso> menuAcesso;

	private Map<String, Boolean> permissoesAcesso;

	/** Chaves de permissao de correspondencias adicionadas por sintese. */
	private Set<String> permissoesSinteticas;

	private Boolean authorized;

	private List<UsuarioEmpresa> empresasUser;

	private List<Empresa> empresas;

	private List<Correspondencia> correspPrioridade;

	/** Recentes do usuario no contexto da Gestao de Correspondencias. */
	private List<CorrespondenciaRecenteVO> recentesCorresp = new ArrayList<>();

	private UsuarioSessao sessao;

	private List<Integer> areas;

	private Locale baseLocale = new Locale("pt", "BR");

	/** Marca para indentificar usuarios externos */
	private Boolean usuarioExterno;

	private String rawData;

	Map<String, Object> refConfig;

	private String tokenJwt;

	private String modulo;

	/** Classes de documento disponiveis conforme modulos ativos. */
	private List<KeyValue> classesDocumento;

	private List<Email> emailsPendentes;

	/** Obrigacoes pendentes para alertas. */
	private List<ObrigacaoLancamento> alertasObrigacoes;

	/**
	 * @return the usuario
	 */
	public Usuario getUsuario() {
		return usuario;
	}

	/**
	 * @param usuario the usuario to set
	 */
	public void setUsuario(Usuario usuario) {
		this.usuario = usuario;
	}

	/**
	 * @return the perfilAdministrador
	 */
	public Boolean getPerfilAdministrador() {
		return perfilAdministrador;
	}

	/**
	 * @param perfilAdministrador the perfilAdministrador to set
	 */
	public void setPerfilAdministrador(Boolean perfilAdministrador) {
		this.perfilAdministrador = perfilAdministrador;
	}

	/**
	 * @return the versaoSoftware
	 */
	public String getVersaoSoftware() {
		return versaoSoftware;
	}

	/**
	 * @return the modulosAtivos
	 */
	public List<String> getModulosAtivos() {
		return modulosAtivos;
	}

	/**
	 * @param modulosAtivos the modulosAtivos to set
	 */
	public void setModulosAtivos(List<String> modulosAtivos) {
		this.modulosAtivos = modulosAtivos;
	}

	/**
	 * @return the menuAcesso
	 */
	public List<MenuAcesso> getMenuAcesso() {
		return menuAcesso;
	}

	/**
	 * @param menuAcesso the menuAcesso to set
	 */
	public void setMenuAcesso(List<MenuAcesso> menuAcesso) {
		this.menuAcesso = menuAcesso;
	}

	/**
	 * @return the permissoesAcesso
	 */
	public Map<String, Boolean> getPermissoesAcesso() {
		return permissoesAcesso;
	}

	public boolean isLoggedIn() {
		// A null value, before the first login, counts as not logged in.
		return authorized != null && authorized;
	}

	/**
	 * @return the empresasUser
	 */
	public List<UsuarioEmpresa> getEmpresasUser() {
		return empresasUser;
	}

	/**
	 * @param empresasUser the empresasUser to set
	 */
	public void setEmpresasUser(List<UsuarioEmpresa> empresasUser) {
		this.empresasUser = empresasUser;
	}

	/**
	 * @return the empresaUser
	 */
	public UsuarioEmpresa getEmpresaUser() {
		return empresaUser;
	}

	/**
	 * @param empresaUser the empresaUser to set
	 */
	public void setEmpresaUser(UsuarioEmpresa empresaUser) {
		this.empresaUser = empresaUser;
	}

	/**
	 * @return the empresas
	 */
	public List<Empresa> getEmpresas() {
		return empresas;
	}

	/**
	 * @param empresas the empresas to set
	 */
	public void setEmpresas(List<Empresa> empresas) {
		this.empresas = empresas;
	}

	/**
	 * Lista correspondencias em andamento com prioridade alta ou critica.
	 * 
	 * @return the correspPrioridade
	 */
	public List<Correspondencia> getCorrespPrioridade() {
		return correspPrioridade;
	}

	/**
	 * Registra as dimensoes do browser cliente.
	 * 
	 * @param width
	 * @param height
	 */
	public void setScreenDimension(Integer width, Integer height) {
		screenWidth = width;
		screenHeight = height;
	}

	/**
	 * @return the screenWidth
	 */
	public Integer getScreenWidth() {
		return screenWidth;
	}

	/**
	 * @return the screenHeight
	 */
	public Integer getScreenHeight() {
		return screenHeight;
	}

	/**
	 * @return the baseTemplate
	 */
	public String getBaseTemplate() {
		return baseTemplate;
	}

	/**
	 * @return the mainPage
	 */
	public String getMainPage() {
		return mainPage;
	}

	/**
	 * @return the sessao
	 */
	public UsuarioSessao getSessao() {
		return sessao;
	}

	/**
	 * @param sessao the sessao to set
	 */
	public void setSessao(UsuarioSessao sessao) {
		this.sessao = sessao;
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
	 * Verifica se o usuario corrente tem permissao para visualizar o "Prazo Fatal" das correspondencias.
	 * 
	 * Regras: - Administrador: sempre TRUE - Sem restricao de area (areasVisaoPrazoFatal vazia): TRUE para todos
	 * - Com restricao de area: TRUE somente se {@link #areas} (areas do usuario) contem pelo menos uma das areas
	 * configuradas
	 * 
	 * @return true se o usuario pode ver o Prazo Fatal
	 */
	public boolean isPrazoFatalVisivel() {
		if (Boolean.TRUE.equals(perfilAdministrador)) {
			return true;
		}

		// No company selected means no restriction. getAreasVisaoPrazoFatal queries the service on
		// every call.
		if (empresaUser == null || empresaUser.getId() == null) {
			return true;
		}

		List<Integer> areasRestricao = getAreasVisaoPrazoFatal();
		if (areasRestricao.isEmpty()) {
			return true;
		}

		// With a restriction configured, a user with no areas never sees the field; sharing one
		// area is enough.
		if (areas == null || areas.isEmpty()) {
			return false;
		}

		for (Integer idArea : areasRestricao) {
			if (areas.contains(idArea)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Retorna as areas configuradas para visualizar o "Prazo Fatal" na lista de correspondencias.
	 * 
	 * @return lista de IDs de areas (vazia = sem restricao, todos podem ver)
	 */
	public List<Integer> getAreasVisaoPrazoFatal() {
		if (empresaUser == null || empresaUser.getId() == null) {
			return new ArrayList<>();
		}
		return new ArrayList<>(
				correspondenciaService.findAreasVisaoPrazoFatal(empresaUser.getId().getIdEmpresa()));
	}

	/**
	 * Verifica se o usuario corrente pode editar o campo "Prazo" nos formularios de correspondencia. O
	 * administrador sempre pode. Para demais usuarios, depende da configuracao CORRESPONDENCIA_PERMITIR_EDICAO_PRAZO.
	 * 
	 * @return true se o usuario pode editar o campo Prazo
	 */
	public boolean isEdicaoPrazoPermitida() {
		if (Boolean.TRUE.equals(perfilAdministrador)) {
			return true;
		}
		if (empresaUser == null || empresaUser.getId() == null) {
			return false;
		}
		Object permite = coreService.getRefValueByName(empresaUser.getId().getIdEmpresa(),
				TipoRefCode.CORRESPONDENCIA_PERMITIR_EDICAO_PRAZO);
		// Only a Boolean TRUE value enables editing; null or any other type denies it.
		return Boolean.TRUE.equals(permite);
	}

	/**
	 * @return the baseLocale
	 */
	public Locale getLocale() {
		return baseLocale;
	}

	public Boolean isUsuarioExterno() {
		// False whenever usuario is null, so it turns false after logout.
		return usuario != null && usuarioExterno != null && usuarioExterno;
	}

	/**
	 * @return the rawData
	 */
	public String getRawData() {
		return rawData;
	}

	/**
	 * @param rawData the rawData to set
	 */
	public void setRawData(String rawData) {
		this.rawData = rawData;
	}

	/**
	 * @return the refConfig
	 */
	public Map<String, Object> getRefConfig() {
		return refConfig;
	}

	/**
	 * @param refConfig the refConfig to set
	 */
	public void setRefConfig(Map<String, Object> refConfig) {
		this.refConfig = refConfig;
	}

	/**
	 * @return the tokenJwt
	 */
	public String getTokenJwt() {
		return tokenJwt;
	}

	/**
	 * @param tokenJwt the tokenJwt to set
	 */
	public void setTokenJwt(String tokenJwt) {
		this.tokenJwt = tokenJwt;
	}

	/**
	 * @return the modulo
	 */
	public String getModulo() {
		return modulo;
	}

	/**
	 * @param modulo the modulo to set
	 */
	public void setModulo(String modulo) {
		this.modulo = modulo;
	}

	/**
	 * @return the classesDocumento
	 */
	public List<KeyValue> getClassesDocumento() {
		return classesDocumento;
	}


	/**
	 * @return the emailsPendentes
	 */
	public List<Email> getEmailsPendentes() {
		return emailsPendentes;
	}

	/**
	 * @param emailsPendentes the emailsPendentes to set
	 */
	public void setEmailsPendentes(List<Email> emailsPendentes) {
		this.emailsPendentes = emailsPendentes;
	}

	@PostConstruct
	protected void init() {
		logger.debug("Inicializando CoreMBean, sessionID={}...", servletSession.getId());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#finalize()
	 */
	@Override
	@PreDestroy
	protected void finalize() {
		if (usuario != null) logger.debug("Finalizando CoreMBean, usuário[{} : {}], login={}...", usuario.getLogin(), getSessao().getSessionId(),
				sessao.getDatHorLogin());
	}

	/**
	 * 
	 * @param perfil
	 * @param tokenJwt
	 * @param empresasUser
	 */
	public void makeLogin(UsuarioPerfil perfil, String tokenJwt, List<UsuarioEmpresa> empresasUser) {
		// Carrega dados
		Usuario user = perfil.getUsuario();
		usuario = segurancaService.makePublicUser(user);
		// Each login gets a fresh session UUID.
		usuario.setSessionUUID(UUID.randomUUID().toString());
		// The last-login and last-seen novelty dates are copied from the loaded user onto the
		// public copy.
		usuario.setDatHorUltimoLogin(user.getDatHorUltimoLogin());
		usuario.setDatUltimaNovidadeVista(user.getDatUltimaNovidadeVista());
		this.empresasUser = empresasUser;
		this.usuarioExterno = user.isExterno();

		baseTemplate = "/templates/core/base.xhtml";
		mainPage = "/pages/main.faces?faces-redirect=true"; //$NON-NLS-1$
		UsuarioPreferencia prefUsr = coreService.getPreferenciaByTipo(user.getId(), "CORE_PREFERENCIAS", "WEB.VIEW_PREFS");
		// Only "dashboardInicial" is read; when it equals the CORRESPONDENCIAS sigla the
		// correspondence dashboard becomes the main page. Malformed JSON is logged and the default
		// page stays.
		if (prefUsr != null) {
			try {
				ObjectMapper mapper = new ObjectMapper();
				@SuppressWarnings("rawtypes")
				Map preferencias = mapper.readValue(prefUsr.getPreferencia(), Map.class);
				if (preferencias != null) {
					Object dashInicial = preferencias.get("dashboardInicial");
					if (dashInicial != null && dashInicial.equals(TipoModulo.CORRESPONDENCIAS.getSigla())) {
						mainPage = "/pages/correspondencias/mainCorresp.faces?faces-redirect=true";
					}
				}
			} catch (JsonProcessingException jspExc) {
				logger.error("jspExc=> {}", jspExc);
			}
		}

		// seleciona a primeira empresa do usuario, caso nenhuma esteja selecionada
		for (UsuarioEmpresa usrEmp : empresasUser) {
			// When no company is selected yet, the first entry of the list becomes empresaUser
			// whatever its tipo, because both branches stop at that first entry. An existing
			// selection is never replaced here.
			if (usrEmp.getEmpresa().getTipoEmpresa().intValue() == TipoEmpresa.HOLDING.getCode()) {
				if (empresaUser == null) {
					empresaUser = usrEmp;
				}
				break;
			} else if (empresaUser == null) {
				empresaUser = usrEmp;
				break;
			}
		}
		// empresaResumo is filled only once per session bean; later logins or company changes
		// leave it as it is.
		if (empresaUser != null && empresaResumo == null) {
			empresaResumo = empresaUser.getEmpresa();
		}
		authorized = true;
		this.tokenJwt = tokenJwt;

		// usuarios externos nao tem acesso a aplicacao web
		if (usuario != null && usuario.isExterno()) {
			logger.debug("Acesso restrito. Contate o seu administrador. N3-42 Acesso ao Gesconsys");
			servletSession.invalidate();
		}

		try {
			Integer idEmpresa = empresaUser.getEmpresa().getId();

			// carrega configuracoes
			refConfig = coreService.findRefCodesMapValues(idEmpresa, null, false);

			// valida se usuario logado tem perfil administrador
			perfilAdministrador = perfil.getAdministradorBoolean();

			// validar permissoes de acesso
			permissoesAcesso = new HashMap<>();
			List<UsuarioGrupo> gruposUsuario = segurancaService.findGrupoUsuariosByUsuario(user.getId());
			List<PermissaoAcessoGrupo> permissoesGrupos = new ArrayList<>();
			for (UsuarioGrupo grupoUsuario : gruposUsuario) {
				permissoesGrupos.addAll(segurancaService.findPermissoesByGrupo(grupoUsuario.getId().getIdGrupoUsuario()));
			}

			// alimentar as permissoes
			for (PermissaoAcessoGrupo permissao : permissoesGrupos) {
				ModuloAcesso modulo = permissao.getModulo();
				if (modulo != null) {
					// Each module grants up to four keys: its descricao and nome, plus the
					// descricao and nome of its direct parent. Only one level of parent is walked.
					// Every value stored is true.
					if (!permissoesAcesso.containsKey(modulo.getDescricao())) {
						permissoesAcesso.put(permissao.getModulo().getDescricao(), true);
					}

					// Conceder acesso ao modulo pai, caso exista
					if (modulo.getModuloPai() != null) {
						if (!permissoesAcesso.containsKey(modulo.getModuloPai().getDescricao())) {
							permissoesAcesso.put(modulo.getModuloPai().getDescricao(), true);
						} 
					}

					// permissoes tambem pelo nome do modulo
					if (!permissoesAcesso.containsKey(modulo.getNome())) {
						permissoesAcesso.put(permissao.getModulo().getNome(), true);
					}
					if (modulo.getModuloPai() != null) {
						if (!permissoesAcesso.containsKey(modulo.getModuloPai().getNome())) {
							permissoesAcesso.put(modulo.getModuloPai().getNome(), true);
						} 
					}
				}
			}

			// permissoes sintetizadas para correspondencias
			sintetizarPermissoesCorrespondencia();

			// Runs after refConfig and the permission map are filled, because it reads refConfig
			// for the document classes and calls hasPermissaoAcesso for COR and COE.
			// fillAlertasObrigacoes below in turn reads the modulosAtivos built here.
			fillModulosAtivos(idEmpresa);
			menuAcesso = segurancaService.findMenuAcessoByUsuario(user.getId(), perfil.getAdministrador());

			versaoSoftware = "0.0.0.0";
			try (InputStream streamCustom = this.getClass().getClassLoader().getResourceAsStream("custom.properties")) {
				if (streamCustom != null) {
					Properties props = new Properties();
					props.load(streamCustom);
					versaoSoftware = props.getProperty("versao", "0.0.0.1");
				}
			}

			// Needs usuario, empresasUser and empresaUser already set; it also reloads the recent
			// list.
			fillCorrespondencias();
			fillAlertasObrigacoes();
			novidadesMBean.initLogin(this.usuario);

			// Sessao
			sessao = new UsuarioSessao();
			sessao.getId().setIdUsuario(usuario.getId());
			sessao.setUserAgent(servletRequest.getHeader("User-Agent"));
			sessao.setIpAcesso(servletRequest.getRemoteAddr());
			sessao.setSessionWeb(servletSession.getId());
			sessao.setSessionApi(tokenJwt);
			sessao.setCanal(TipoCanal.WEB.getCode());
			sessao.setDatHorLogin(LocalDateTime.now());

			// The session is registered only after sessao is fully filled, and before the audit
			// and last-login updates.
			segurancaService.registraSessao(sessao, usuario.getId());
			segurancaService.registraAuditoria(this.getEmpresaUser().getId().getIdEmpresa(),
				String.format("Login com sucesso, usuário '%s'", perfil.getUsuario().getLogin()),
				perfil.getIdUsuario(),
				TipoEventoAuditoria.EVENTO_LOGIN.getCode(),
				servletRequest.getRemoteAddr());

			segurancaService.registraUltimoLogin(perfil.getUsuario());

		} catch (BusinessException bizExc) {
			FacesContext.getCurrentInstance().addMessage(null, new FacesMessage(FacesMessage.SEVERITY_ERROR, "Erro segurança...", (bizExc.getCause() != null ? bizExc.getCause() : bizExc).getMessage()));
		} catch (IOException ioExc) {
			FacesContext.getCurrentInstance().addMessage(null, new FacesMessage(FacesMessage.SEVERITY_ERROR, "Erro I/O", (ioExc.getCause() != null ? ioExc.getCause() : ioExc).getMessage()));
			logger.error("IOExc", ioExc);
		}
	}

	/**
	 * Realiza o Logout do Usuario Logado
	 * 
	 * @return
	 */
	public String logout() {
		final FacesContext context = FacesContext.getCurrentInstance();
		final HttpServletRequest request = (HttpServletRequest) context.getExternalContext().getRequest();
		segurancaService.registraLogoutSessao(sessao.getId().getIdUsuario(), sessao.getId().getSequencia());

		final String ipExterno = request.getRemoteAddr();
		// The logout audit is recorded with no company id.
		segurancaService.registraAuditoria(null,
				String.format("Logout  com sucesso, usuário '%s'", this.getUsuario().getLogin()),
				this.getUsuario().getId(),
				TipoEventoAuditoria.EVENTO_LOGOUT.getCode(),
				ipExterno);

		// Only these fields are reset; permissions, modules, sessao and the company list stay in
		// the session bean.
		usuario = null;
		empresaUser = null;
		authorized = false;
		menuAcesso = null;
		mainPage = null;

		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		if (auth != null) {
			new SecurityContextLogoutHandler().logout(servletRequest, servletResponse, auth);
		}

		// usuario was cleared above, so the user id comes from sessao, which logout leaves in
		// place.
		Usuario user = segurancaService.getUsuarioById(sessao.getId().getIdUsuario());
		// Users whose tipo is "S" are sent to the SSO program's /saml/logout, which ends its session
		// and leads back to the login page; every other user goes straight to the login page. The
		// redirect is made here, as the session is gone and JSF navigation would need it.
		try {
			context.getExternalContext().redirect(user.getTipo().equals(TipoUsuario.ACESSO_SSO.getCode()) ? URI.create(urlSso).resolve("/saml/logout").toString()
					: context.getExternalContext().getRequestContextPath() + "/pages/login.xhtml");
		} catch (IOException ioExc) {
			logger.error("IOExc", ioExc);
		}
		return null;
	}

	/**
	 * 
	 * @return
	 */
	public String trocarSenha() {
		return "/pages/alterarSenha.faces?faces-redirect=true";
	}

	/**
	 * 
	 * @param idEmpresa
	 * @return
	 */
	public String handleSelectEmpresa(Integer idEmpresa) {
		// A null return keeps the current view in JSF navigation.
		if (idEmpresa == null) {
			return null;
		}

		// verifica se o usuario possui empresas
		if (getEmpresasUser() == null || getEmpresasUser().isEmpty()) {
			return null;
		}

		logger.debug("Atualizando Empresa, nova={}...", idEmpresa);
		try {
			Empresa emp = coreService.getEmpresaById(idEmpresa);
			if (emp == null) {
				return null;
			}

			// When idEmpresa is not among the user's companies, empresaUser keeps its previous
			// value.
			for (UsuarioEmpresa usrEmp : getEmpresasUser()) {
				if (idEmpresa.equals(usrEmp.getEmpresa().getId())) {
					setEmpresaUser(usrEmp);
					break;
				}
			}

			refConfig = coreService.findRefCodesMapValues(emp.getId(), null, false);
			fillModulosAtivos(idEmpresa);
			coreService.savePreferencia(idEmpresa, getEmpresaUser().getUsuario().getId(),
					"ULTIMA_EMPRESA_LOGADA", "Última empresa logada.", getEmpresaUser().getEmpresa().getSigla());

			return getMainPage();

		} catch (BusinessException bizExc) {
			logger.error("EJBExc", bizExc);
			PrimeRequestContext requestCtx = PrimeRequestContext.getCurrentInstance();
			// The callback params are added once per request, so a second error in the same
			// request does not repeat them.
			if (!requestCtx.getCallbackParams().containsKey("errorMsg")) {
				PrimeFaces instance = PrimeFaces.current();
				instance.ajax().addCallbackParam("errorMsg", true);
				instance.ajax().addCallbackParam("validationFailed", true);
			}

			FacesContext.getCurrentInstance().addMessage(null, new FacesMessage(FacesMessage.SEVERITY_ERROR, "Erro seleção", (bizExc.getCause() != null ? bizExc.getCause() : bizExc).getMessage()));
		}
		return null;
	}

	/**
	 * Preenche a listagem de correspondencias que estejam como "Em andamento" e ordenadas por "Prioridade (Alta x
	 * Critica)".
	 */
	public void fillCorrespondencias() {
		correspPrioridade = new ArrayList<>();

		// fazer pesquisa para usar o multiEmpresa
		List<Integer> empresasId = new ArrayList<>();
		// Pending items are searched across all of the user's companies, not only empresaUser.
		for (UsuarioEmpresa emp : empresasUser) {
			empresasId.add(emp.getId().getIdEmpresa());
		}

		List<Correspondencia> correspondencias = correspondenciaService.findPendenciasUsuario(empresasId,
				getUsuario().getId(), TipoStatusCorrespondencia.ANDAMENTO.getCode(), null, null, null, "AMBAS", true);

		ArrayList<String> cacheLst = new ArrayList<>();
		for (Correspondencia itemCorresp : correspondencias) {
			Integer prioridade = itemCorresp.getPrioridade();
			if (prioridade == null) {
				continue;
			}

			// Only CRITICA and ALTA entries are kept; entries without a prioridade were already
			// dropped above.
			if (!(prioridade.equals(TipoPrioridadeCorrespondencia.CRITICA.getCode()) || prioridade.equals(TipoPrioridadeCorrespondencia.ALTA.getCode()))) {
				continue;
			}

			// A key from getKeyTxt is kept once, the first occurrence winning.
			if (!cacheLst.contains(itemCorresp.getId().getKeyTxt())) {
				// Only id, empresa, assunto, prazo and prioridade are copied into the list entry.
				Correspondencia correspClean = new Correspondencia();
				correspClean.getId().setIdEmpresa(itemCorresp.getId().getIdEmpresa());
				correspClean.getId().setIdCorrespondencia(itemCorresp.getId().getIdCorrespondencia());
				correspClean.setEmpresa(itemCorresp.getEmpresa());
				correspClean.setAssunto(itemCorresp.getAssunto());
				correspClean.setPrazo(itemCorresp.getPrazo());
				correspClean.setPrioridade(itemCorresp.getPrioridade());
				correspPrioridade.add(correspClean);
				cacheLst.add(itemCorresp.getId().getKeyTxt());
			}
		}

		// efetuar ordenacao
		correspPrioridade.sort(new OrdemPrioridadePrazoComparator());
		loadRecentes();
	}

	/**
	 * Carrega as correspondencias recentes do usuario no contexto da Gestao de Correspondencias.
	 */
	private void loadRecentes() {
		try {
			// Any failure, including no user or company yet, leaves an empty list instead of
			// propagating; only the message is logged.
			recentesCorresp = usuarioRecenteDAO.findRecentes(this.usuario.getId(), this.empresaUser.getEmpresa().getId());
		} catch (Exception e) {
			logger.warn("Erro ao carregar recentes do usuário: {}", e.getMessage());
			recentesCorresp = new ArrayList<>();
		}
	}

	/**
	 * Registra um acesso recente do usuario a uma correspondencia.
	 * 
	 * @param idCorrespondencia ID da correspondencia acessada
	 * @param idEmpresa ID da empresa
	 */
	public void registrarRecente(Integer idCorrespondencia, Integer idEmpresa) {
		try {
			// Failures are logged and swallowed; the list is reloaded only after a successful
			// upsert.
			usuarioRecenteDAO.upsertRecente(this.usuario.getId(), idEmpresa, idCorrespondencia);
			// Recarrega a lista para refletir o novo registro
			loadRecentes();
		} catch (Exception e) {
			logger.warn("Erro ao registrar recente idCorresp={}: {}", idCorrespondencia, e.getMessage());
		}
	}

	public List<CorrespondenciaRecenteVO> getRecentesCorresp() {
		return recentesCorresp;
	}

	

	private final class OrdemPrioridadePrazoComparator implements Comparator<Correspondencia> {

		@Override
		public int compare(Correspondencia obj, Correspondencia other) {
			
			// Ascending by prioridade code, then by prazo, with nulls last in both. Which of
			// CRITICA and ALTA comes first depends on their numeric codes. A new comparator is
			// built on every compare call.
			return Comparator.comparing(Correspondencia::getPrioridade,
					Comparator.nullsLast(Comparator.naturalOrder()))
					.thenComparing(Correspondencia::getPrazo,
							Comparator.nullsLast(Comparator.naturalOrder()))
					.compare(obj, other);
			
		}

	}

	/**
	 * 
	 * @param siglaModulo
	 * @return
	 */
	public Boolean hasModulo(String siglaModulo) {
		if (siglaModulo == null || siglaModulo.isEmpty()) {
			return false;
		}

		// Exact, case-sensitive match against the siglas loaded by fillModulosAtivos.
		return modulosAtivos.contains(siglaModulo);
	}

	/**
	 * Verificar se o usuario possui permissao x.
	 * 
	 * @param moduloName
	 * @return
	 */
	public Boolean hasPermissaoAcesso(String moduloName) {
		if (moduloName == null || moduloName.isEmpty()) {
			return false;
		}

		if (permissoesAcesso == null || permissoesAcesso.isEmpty()) {
			return false;
		}

		if (permissoesAcesso.containsKey(moduloName)) {
			// Stored values are always true, so this is true exactly when the key exists.
			return permissoesAcesso.get(moduloName);
		}

		return false;
	}

	/**
	 * Verifica permissao de acesso considerando a classe do documento, resolvida por
	 * {@link PermissaoCorrespondencia#resolve}.
	 */
	public Boolean hasPermissaoAcessoClasse(String moduloName, String classe) {
		if (moduloName == null || moduloName.isEmpty()) {
			return false;
		}
		// A blank class falls back to the plain key check.
		if (classe == null || classe.isEmpty()) {
			return hasPermissaoAcesso(moduloName);
		}
		// When resolve returns a different key, the answer depends only on that key, not on
		// moduloName.
		String resolvida = PermissaoCorrespondencia.resolve(moduloName, classe);
		if (!resolvida.equals(moduloName)) {
			return hasPermissaoAcesso(resolvida);
		}
		// chaves sintetizadas nao concedem acesso quando a classe nao resolve outra chave
		if (permissoesSinteticas != null && permissoesSinteticas.contains(moduloName)) {
			return false;
		}
		return hasPermissaoAcesso(moduloName);
	}

	/**
	 * Adiciona as chaves genericas de correspondencia derivadas das permissoes existentes,
	 * registrando-as como sinteticas.
	 */
	private void sintetizarPermissoesCorrespondencia() {
		permissoesSinteticas = new HashSet<>();
		if (permissoesAcesso == null) {
			return;
		}
		// Only keys missing from the map are added and marked synthetic, so a key also granted by
		// a group never counts as synthetic. The set is rebuilt from scratch on every call.
		for (String chave : PermissaoCorrespondencia.chavesGenericasParaSintetizar(permissoesAcesso::containsKey)) {
			if (!permissoesAcesso.containsKey(chave)) {
				permissoesAcesso.put(chave, true);
				permissoesSinteticas.add(chave);
			}
		}
	}

	/**
	 * Recarrega as permissoes de acesso do usuario logado do banco de dados.
	 */
	public void recarregarPermissoes() {
		try {
			permissoesAcesso = new HashMap<>();
			List<UsuarioGrupo> gruposUsuario = segurancaService.findGrupoUsuariosByUsuario(usuario.getId());
			List<PermissaoAcessoGrupo> permissoesGrupos = new ArrayList<>();
			for (UsuarioGrupo grupoUsuario : gruposUsuario) {
				permissoesGrupos.addAll(segurancaService.findPermissoesByGrupo(grupoUsuario.getId().getIdGrupoUsuario()));
			}

			for (PermissaoAcessoGrupo permissao : permissoesGrupos) {
				ModuloAcesso modulo = permissao.getModulo();
				// Unlike the login path, permissions whose group id is null are skipped here.
				if (modulo != null && permissao.getId().getIdGrupoUsuario() != null) {
					if (!permissoesAcesso.containsKey(modulo.getDescricao())) {
						permissoesAcesso.put(permissao.getModulo().getDescricao(), true);
					}
					if (modulo.getModuloPai() != null && !permissoesAcesso.containsKey(modulo.getModuloPai().getDescricao())) {
						permissoesAcesso.put(modulo.getModuloPai().getDescricao(), true);
					}
					if (!permissoesAcesso.containsKey(modulo.getNome())) {
						permissoesAcesso.put(permissao.getModulo().getNome(), true);
					}
					if (modulo.getModuloPai() != null && !permissoesAcesso.containsKey(modulo.getModuloPai().getNome())) {
						permissoesAcesso.put(modulo.getModuloPai().getNome(), true);
					}
				}
			}
			sintetizarPermissoesCorrespondencia();
		} catch (Exception e) {
			logger.error("Erro ao recarregar permissões", e);
		}
	}

	/**
	 * 
	 * @param refCode
	 * @return
	 */
	public Boolean hasRefCode(String refCode) {
		if (refCode == null || refCode.isEmpty()) {
			return false;
		}

		if (refConfig == null || refConfig.isEmpty()) {
			return false;
		}

		if (refConfig.containsKey(refCode)) {
			// The stored value must be a Boolean; a key mapped to null returns null rather than
			// false.
			return (Boolean) refConfig.get(refCode);
		}

		return false;
	}

	/**
	 * 
	 * @return
	 */
	public String getLogomarca() {
		String repoPath = coreService.getRepoPath(empresaUser.getId().getIdEmpresa());
		if (repoPath == null || repoPath.isEmpty()) {
			return null;
		}

		String logomarca = (String) refConfig.get(TipoRefCode.INFRA_LOGOMARCA.getRefName());
		if (logomarca == null || logomarca.isEmpty()) {
			return null;
		}

		StringBuilder logoFile = new StringBuilder();
		logoFile.append(repoPath);
		logoFile.append(File.separator);
		logoFile.append("img");
		logoFile.append(File.separator);
		logoFile.append(logomarca);

		// Returns a file system path, not a URL: repoPath "/repo" and logomarca "logo.png" give
		// "/repo/img/logo.png" where the separator is "/". Null when the file does not exist.
		File fileLogo = new File(logoFile.toString());
		if (!fileLogo.exists()) {
			return null;
		}

		return logoFile.toString();
	}

	/**
	 * 
	 * @return
	 */
	public String perfil() {
		// For example, user id 15 gives "...&idUsuario=15".
		return String.format("/pages/seguranca/usuarioEdit.faces?faces-redirect=true&idUsuario=%d", usuario.getId());
	}

	/**
	 * 
	 * @param idEmpresa
	 */
	public void fillModulosAtivos(Integer idEmpresa) {
		modulosAtivos = new ArrayList<>();
		String rawModulos = (String) coreService.getRefValueByName(idEmpresa, TipoRefCode.INFRA_MODULOS_ATIVOS);
		if (rawModulos != null && !rawModulos.isEmpty()) {
			// Pieces that TipoModulo.fromSigla does not know are dropped; order and duplicates are
			// kept. Trailing empty pieces are removed by split.
			String rawMod[] = rawModulos.split(";"); //$NON-NLS-1$
			TipoModulo modulo;
			for (String rawModo : rawMod) {
				modulo = TipoModulo.fromSigla(rawModo);
				if (modulo != null) {
					modulosAtivos.add(modulo.getSigla());
				}
			}
		}

		// popular classes de documento baseadas nos modulos ativos
		// COR (Correspondencia Recebida) e COE (Correspondencia Enviada)
		classesDocumento = new ArrayList<>();
		// A null classesConfig allows every class. Otherwise each check is a substring match on
		// the raw text; for example a config "COR;OBR" allows COR and OBR but not COE.
		String classesConfig = (String) refConfig.get(TipoRefCode.CORRESPONDENCIA_CLASSES_DOCUMENTO.getRefName());
		if (modulosAtivos.contains(TipoModulo.CORRESPONDENCIAS.getSigla())) {
			// COR and COE also need the matching INCLUIR permission, so this list depends on
			// permissoesAcesso being loaded first.
			if (hasPermissaoAcesso("INCLUIR_CORRESPONDENCIA_REC") && (classesConfig == null || classesConfig.contains("COR"))) {
				classesDocumento.add(new KeyValue("COR", "Recebida"));
			}
			if (hasPermissaoAcesso("INCLUIR_CORRESPONDENCIA_ENV") && (classesConfig == null || classesConfig.contains("COE"))) {
				classesDocumento.add(new KeyValue("COE", "Enviada"));
			}
		}
		if (modulosAtivos.contains(TipoModulo.OBRIGACOES.getSigla()) && (classesConfig == null || classesConfig.contains("OBR"))) {
			classesDocumento.add(new KeyValue("OBR", "Obrigação contratual"));
		}
		if (modulosAtivos.contains(TipoModulo.NOTIFICACOES_FORNECEDOR.getSigla()) && (classesConfig == null || classesConfig.contains("NFO"))) {
			classesDocumento.add(new KeyValue("NFO", "Notificações - Fornecedor"));
		}
		if (modulosAtivos.contains(TipoModulo.MEIO_AMBIENTE.getSigla()) && (classesConfig == null || classesConfig.contains("LIC"))) {
			classesDocumento.add(new KeyValue("LIC", "Licenças"));
		}
		if (modulosAtivos.contains(TipoModulo.NOTIFICACOES.getSigla()) && (classesConfig == null || classesConfig.contains("NTF"))) {
			// NTF also enables the TRO class.
			classesDocumento.add(new KeyValue("NTF", "Notificações"));
			classesDocumento.add(new KeyValue("TRO", "TRO"));
		}
	}

	private void fillAlertasObrigacoes() {
		alertasObrigacoes = new ArrayList<>();
		// Without the OBRIGACOES module no query is made and the list stays empty.
		if (!modulosAtivos.contains(TipoModulo.OBRIGACOES.getSigla())) {
			return;
		}
		try {
			ArrayList<Integer> empresasId = new ArrayList<>();
			for (UsuarioEmpresa emp : this.empresasUser) {
				empresasId.add(emp.getId().getIdEmpresa());
			}

			// Area ids come only from the current company, while company ids cover all of the
			// user's companies. An empty area list is passed as null. Due dates run from today to
			// seven days ahead in the server's default time zone, e.g. from the 10th to the 17th.
			List<UsuarioArea> areasUsuario = this.segurancaService.findAreasByUsuario(
					this.usuario.getId(), this.empresaUser.getId().getIdEmpresa());
			ArrayList<Integer> areasId = new ArrayList<>();
			for (UsuarioArea ua : areasUsuario) {
				areasId.add(ua.getId().getIdArea());
			}

			// Buscar lancamentos PENDENTE com vencimento nos proximos 7 dias
			List<ObrigacaoLancamento> lancamentos = this.obrigacaoService.findLancamentosByFiltro(
					empresasId, null, areasId.isEmpty() ? null : areasId, null,
					TipoStatusLancamentoObrigacao.PENDENTE.getCode(),
					null, null, LocalDate.now(), LocalDate.now().plusDays(7), null, null, null, false, false);

			// A null result keeps the empty list; any exception also leaves alertasObrigacoes
			// empty.
			if (lancamentos != null) {
				alertasObrigacoes = lancamentos;
			}
		} catch (Exception e) {
			logger.warn("Erro ao carregar alertas de obrigações: {}", e.getMessage());
		}
	}

	public List<ObrigacaoLancamento> getAlertasObrigacoes() {
		return alertasObrigacoes;
	}

	public void findEmailsPendentes() {
		logger.debug("findEmailsPendentes...");
		this.emailsPendentes = coreService.findEmailsPendentes(this.empresaUser.getEmpresa().getId(), 120L);
	}

	public void addFlashWarningMessage(String clientId, String summary, String detail) {
		FacesContext facesContext = FacesContext.getCurrentInstance();
		Flash flash = facesContext.getExternalContext().getFlash();
		// Keeps the message across a redirect; a null clientId makes it a global message.
		flash.setKeepMessages(true);
		FacesContext.getCurrentInstance().addMessage(
			clientId,
			new FacesMessage(FacesMessage.SEVERITY_WARN, summary, detail)
		);
	}
}
