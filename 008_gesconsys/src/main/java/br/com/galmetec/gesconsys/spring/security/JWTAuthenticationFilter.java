/*
 * Runs on every request, including async dispatches. A valid bearer token is turned into a fresh
 * SecurityContext, and the filter chain always continues afterwards.
 */
package br.com.galmetec.gesconsys.spring.security;

import io.jsonwebtoken.JwtException;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Autentica a requisição pelo token JWT do header Authorization (Bearer).
 */
public class JWTAuthenticationFilter extends OncePerRequestFilter {

	@Override
	protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
			throws ServletException, IOException {
		Authentication authentication = null;
		// Parse and signature errors are logged at debug and treated as no authentication. The
		// request then continues anonymously, and the authorization rules decide the outcome.
		try {
			authentication = TokenAuthenticationService.getAuthentication(request);
		} catch (JwtException | IllegalArgumentException jwtExc) {
			logger.debug("token JWT inválido: " + jwtExc.getMessage());
		}
		if (authentication != null) {
			// A new empty context is built and installed, so the token's authentication replaces
			// whatever the holder had for this thread.
			SecurityContext context = SecurityContextHolder.createEmptyContext();
			context.setAuthentication(authentication);
			SecurityContextHolder.setContext(context);
		}
		// This line is reached on every path, so a missing or bad token never stops the request
		// here.
		chain.doFilter(request, response);
	}

	/**
	 * Os downloads em streaming terminam num dispatch assíncrono, que também é autorizado.
	 */
	@Override
	protected boolean shouldNotFilterAsyncDispatch() {
		return false;
	}
}
