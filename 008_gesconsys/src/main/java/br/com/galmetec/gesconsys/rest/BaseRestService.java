package br.com.galmetec.gesconsys.rest;

import br.com.galmetec.gesconsys.beans.seguranca.PublicUser;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioSessao;
import br.com.galmetec.gesconsys.business.services.SegurancaService;
import br.com.galmetec.gesconsys.exceptions.BusinessException;
import br.com.galmetec.gesconsys.spring.security.TokenAuthenticationService;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Base dos REST Services: identifica o usuário pelo token JWT (header Authorization "Bearer ...",
 * ou o token informado) e a sessão registrada no login, cujo sessionApi é o próprio JWT.
 */
public abstract class BaseRestService {

	@Autowired
	private SegurancaService segurancaService;

	/**
	 * Usuário do token JWT do header Authorization; null quando ausente, inválido ou expirado.
	 */
	protected PublicUser getUsuarioByJWT(HttpServletRequest request) {
		return getUsuarioByToken(getToken(request));
	}

	/**
	 * Usuário do token JWT informado; null quando inválido, expirado ou sem usuário.
	 */
	protected PublicUser getUsuarioByToken(String token) {
		String login = TokenAuthenticationService.getUserName(token);
		if (login == null)
			return null;
		try {
			return segurancaService.getUsuarioByLogin(login);
		} catch (BusinessException bizExc) {
			return null;
		}
	}

	/**
	 * Sessão do usuário registrada para o token JWT do header Authorization.
	 */
	protected UsuarioSessao getSessaoUsuarioByJwt(HttpServletRequest request) {
		return getSessaoUsuarioByToken(getToken(request));
	}

	protected UsuarioSessao getSessaoUsuarioByToken(String token) {
		return segurancaService.getSessaoUsuarioByToken(token);
	}

	/**
	 * Token JWT do header Authorization, sem o prefixo "Bearer".
	 */
	protected String getToken(HttpServletRequest request) {
		String header = request.getHeader("Authorization");
		if (header == null)
			return null;
		return header.replace("Bearer", "").trim();
	}

	protected String getIpExterno(HttpServletRequest request) {
		return request.getRemoteAddr();
	}
}
