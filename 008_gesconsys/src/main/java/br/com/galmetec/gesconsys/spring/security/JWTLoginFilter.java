/*
 * Handles the API login as a filter that matches only POST on the given URL. attemptAuthentication
 * reads JSON credentials and delegates to the AuthenticationManager. On success, the user's
 * companies are loaded, the JWT is written to the response, and then session, audit and last login
 * are recorded in that order. successfulAuthentication is overridden without calling the
 * superclass or the chain, so the request ends with the token response and no SecurityContext is
 * stored.
 */
package br.com.galmetec.gesconsys.spring.security;

import br.com.galmetec.gesconsys.beans.core.TipoCanal;
import br.com.galmetec.gesconsys.beans.geral.Empresa;
import br.com.galmetec.gesconsys.beans.seguranca.AuthLogin;
import br.com.galmetec.gesconsys.beans.seguranca.TipoEventoAuditoria;
import br.com.galmetec.gesconsys.beans.seguranca.Usuario;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioEmpresa;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioSessao;
import br.com.galmetec.gesconsys.business.services.SegurancaService;

import jakarta.servlet.FilterChain;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.time.LocalDateTime;
import java.util.List;

import org.springframework.http.HttpMethod;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.authentication.AbstractAuthenticationProcessingFilter;
import org.springframework.security.web.servlet.util.matcher.PathPatternRequestMatcher;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.json.JsonMapper;

/**
 * Login da API (POST /api/auth, corpo AuthLogin). Responde o token JWT pelo
 * TokenAuthenticationService e registra a sessão da API (sessionApi = JWT), a auditoria e o
 * último login; falha responde 401.
 */
public class JWTLoginFilter extends AbstractAuthenticationProcessingFilter {

	private final SegurancaService segurancaService;

	/**
	 * The filter uses its own mapper with default settings, separate from any mapper configured in
	 * Spring.
	 */
	private final JsonMapper jsonMapper = JsonMapper.builder().build();

	public JWTLoginFilter(String url, AuthenticationManager authManager, SegurancaService segurancaService) {
		// Only POST to the given URL triggers this filter. Any other method or path passes through
		// untouched.
		super(PathPatternRequestMatcher.withDefaults().matcher(HttpMethod.POST, url));
		setAuthenticationManager(authManager);
		this.segurancaService = segurancaService;
	}

	@Override
	public Authentication attemptAuthentication(HttpServletRequest request, HttpServletResponse response)
			throws AuthenticationException, IOException {
		AuthLogin credentials;
		try {
			// A body that is not valid AuthLogin JSON becomes an AuthenticationServiceException.
			// The base class then handles it as a failed login.
			credentials = jsonMapper.readValue(request.getInputStream(), AuthLogin.class);
		} catch (JacksonException jsonExc) {
			throw new AuthenticationServiceException("Dados de login inválidos.");
		}
		UsernamePasswordAuthenticationToken authRequest = UsernamePasswordAuthenticationToken
				.unauthenticated(credentials.getUserName(), credentials.getPassword());
		// The default details source attaches WebAuthenticationDetails, which lets the provider
		// read the remote address when it counts login failures.
		authRequest.setDetails(authenticationDetailsSource.buildDetails(request));
		return getAuthenticationManager().authenticate(authRequest);
	}

	@Override
	protected void successfulAuthentication(HttpServletRequest request, HttpServletResponse response, FilterChain chain,
			Authentication auth) throws IOException {
		// The provider puts the Usuario entity into details, and this cast depends on that.
		Usuario usuario = (Usuario) auth.getDetails();
		List<UsuarioEmpresa> empresasUsuario = segurancaService.findEmpresasByUsuario(usuario.getId());
		List<Empresa> empresas = empresasUsuario.stream().map(UsuarioEmpresa::getEmpresa).toList();

		// The token text is kept so the session row below can store it and later be found by it.
		String jwt = TokenAuthenticationService.addAuthentication(response, usuario.getLogin(), empresas, null);

		UsuarioSessao sessao = new UsuarioSessao();
		sessao.getId().setIdUsuario(usuario.getId());
		sessao.setUserAgent(request.getHeader("User-Agent"));
		sessao.setIpAcesso(request.getRemoteAddr());
		sessao.setSessionApi(jwt);
		// Every login through this filter is recorded as the MOBILE channel.
		sessao.setCanal(TipoCanal.MOBILE.getCode());
		sessao.setDatHorLogin(LocalDateTime.now());
		segurancaService.registraSessao(sessao, usuario.getId());

		// The audit is logged under the first company returned for the user, or under no company
		// when the list is empty.
		Integer idEmpresa = empresasUsuario.isEmpty() ? null : empresasUsuario.get(0).getId().getIdEmpresa();
		segurancaService.registraAuditoria(idEmpresa, String.format("Login com sucesso, usuário '%s'", usuario.getLogin()),
				usuario.getId(), TipoEventoAuditoria.EVENTO_LOGIN.getCode(), request.getRemoteAddr());
		segurancaService.registraUltimoLogin(usuario);
	}
}
