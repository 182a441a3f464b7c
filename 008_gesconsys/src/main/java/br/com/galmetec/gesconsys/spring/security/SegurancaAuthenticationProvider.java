/*
 * Serves both the JSF form login and the API login filter. It chooses between an SSO path and the
 * normal password path through executeLogin. The SSO path is taken only when the password is blank
 * and the session holds a one-time token for the same user. The password path counts a failure
 * when no user comes back. Either path yields an authenticated token whose principal is the login,
 * whose authorities come from UserDetailsServiceImpl, and whose details hold the Usuario that the
 * success handlers cast back.
 */
package br.com.galmetec.gesconsys.spring.security;

import br.com.galmetec.gesconsys.beans.seguranca.AuthLogin;
import br.com.galmetec.gesconsys.beans.seguranca.Usuario;
import br.com.galmetec.gesconsys.business.services.SegurancaService;
import br.com.galmetec.gesconsys.exceptions.BusinessException;

import jakarta.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.authentication.WebAuthenticationDetails;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Autentica usuário/senha como o SegurancaService (executeLogin). Sem senha, aceita o usuário
 * do SSO cujo login (usuario_sso_login) é recente e foi entregue a esta sessão (tokenSso).
 * O resultado leva o Usuario nos details e os grupos do usuário como authorities.
 */
@Component
public class SegurancaAuthenticationProvider implements AuthenticationProvider {

	private static Logger logger = LoggerFactory.getLogger(SegurancaAuthenticationProvider.class);

	@Autowired
	private SegurancaService segurancaService;

	@Autowired
	private UserDetailsServiceImpl userDetailsService;

	@Override
	public Authentication authenticate(Authentication authentication) throws AuthenticationException {
		String userName = authentication.getName();
		// Credentials can be null, for example when the password field is missing. That case is
		// treated like a blank password and leads to the SSO check.
		String password = authentication.getCredentials() == null ? null : authentication.getCredentials().toString();
		// A remote address exists only when the caller attached WebAuthenticationDetails.
		// Otherwise null is passed to the login and failure records.
		String ipExterno = authentication.getDetails() instanceof WebAuthenticationDetails details ? details.getRemoteAddress() : null;

		Usuario usuario;
		// The SSO check consumes the session token as a side effect. Because the &&
		// short-circuits, it runs only when the password is blank.
		if ((password == null || password.isEmpty()) && isSsoLogin(userName)) {
			usuario = segurancaService.getUsuarioByLoginOrMail(userName);
		} else {
			AuthLogin authLogin = new AuthLogin();
			authLogin.setUserName(userName);
			authLogin.setPassword(password);
			try {
				usuario = segurancaService.executeLogin(authLogin, ipExterno);
			} catch (BusinessException bizExc) {
				throw new BadCredentialsException(bizExc.getMessage());
			}
			if (usuario == null) {
				registraFalha(userName, ipExterno);
				throw new BadCredentialsException("Usuário ou senha inválidos.");
			}
		}
		// This is reached only on the SSO path, when no user matches the name as login or mail.
		if (usuario == null)
			throw new BadCredentialsException("Usuário não encontrado.");

		// The authenticated token carries no credentials, so the password is not kept after login.
		UsernamePasswordAuthenticationToken result = UsernamePasswordAuthenticationToken.authenticated(usuario.getLogin(), null,
				userDetailsService.loadUserByUsername(usuario.getLogin()).getAuthorities());
		result.setDetails(usuario);
		return result;
	}

	@Override
	public boolean supports(Class<?> authentication) {
		// Both the form login and JWTLoginFilter submit UsernamePasswordAuthenticationToken, so
		// this provider handles both.
		return UsernamePasswordAuthenticationToken.class.isAssignableFrom(authentication);
	}

	/**
	 * O SSOController guarda na sessão (tokenSso) o id do login SSO; vale uma vez, para o mesmo
	 * usuário, enquanto SegurancaService.getLastSsoLogin o considera recente.
	 */
	private boolean isSsoLogin(String userName) {
		// SSO needs a servlet request bound to the current thread. Outside one, SSO is never
		// accepted and the password path runs.
		if (userName == null || userName.isEmpty()
				|| !(RequestContextHolder.getRequestAttributes() instanceof ServletRequestAttributes attrs))
			return false;
		HttpSession session = attrs.getRequest().getSession(false);
		Object tokenSso = session == null ? null : session.getAttribute("tokenSso");
		if (tokenSso == null)
			return false;
		// The token is removed before it is validated, so it is spent even when the check below
		// fails.
		session.removeAttribute("tokenSso");
		AuthLogin ssoLogin = segurancaService.getSsoLoginByToken(tokenSso.toString());
		// The SSO record's user name must equal the submitted name exactly, including case.
		// getLastSsoLogin must also still return a recent login for that name, otherwise the
		// result is false.
		return ssoLogin != null && userName.equals(ssoLogin.getUserName()) && segurancaService.getLastSsoLogin(userName) != null;
	}

	/**
	 * Conta a falha de login do usuário existente (SegurancaService.saveFalhasLogin).
	 */
	private void registraFalha(String userName, String ipExterno) {
		// Any runtime error here is logged at warn and swallowed, so the caller still receives the
		// BadCredentialsException.
		try {
			Usuario usuario = segurancaService.getUsuarioByLoginOrMail(userName);
			if (usuario != null)
				segurancaService.saveFalhasLogin(usuario.getId(), 1, ipExterno);
		} catch (RuntimeException exc) {
			logger.warn("Falha ao registrar tentativa de login de '{}': {}", userName, exc.getMessage());
		}
	}
}
