/*
 * Issues and checks HS512-signed JWTs for the login flow. addAuthentication builds an access token
 * and a refresh token with the same in-memory key. It sends the access token as a Bearer header
 * and writes both tokens, with the companies and the demand type, as a JSON body. getUserName and
 * getAuthentication parse a token with that key and refuse any whose "tipo" claim is "refresh", so
 * only access tokens yield a user. The key exists only in this class's static state, so a token
 * can only be checked in the process that issued it.
 */
package br.com.galmetec.gesconsys.spring.security;

import br.com.galmetec.gesconsys.beans.geral.Empresa;

import com.fasterxml.jackson.annotation.JsonInclude;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.ExpiredJwtException;
import io.jsonwebtoken.JwtException;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;
import io.jsonwebtoken.SignatureException;
import io.jsonwebtoken.security.SecretKeyBuilder;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import javax.crypto.SecretKey;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.json.JsonMapper;

public class TokenAuthenticationService {

	private static Logger logger = LoggerFactory.getLogger(TokenAuthenticationService.class);

	// EXPIRATION_TIME = 10 hours
	static final long EXPIRATION_TIME_TOKEN = 36_000_000;

	/**
	 * Refresh tokens live 48 hours: 172,800,000 ms divided by 3,600,000 ms per hour.
	 */
	static final long EXPIRATION_TIME_REFRESH = 172_800_000;

	/**
	 * A new random HS512 key is generated when the class loads and is not stored anywhere, so
	 * tokens issued before a restart fail verification afterwards.
	 */
	static final SecretKey SECRET = Jwts.SIG.HS512.key().build();

	static final String TOKEN_PREFIX = "Bearer";

	static final String HEADER_STRING = "Authorization";

	/**
	 * Writes the whole login response and closes its writer, so the caller must not write to the
	 * response afterwards; returns the same access token that went into the header.
	 */
	static String addAuthentication(HttpServletResponse response, String username, List<Empresa> empresas, String tipoDemanda)
			throws IOException {
		String JWT = createToken(username);
		
		LinkedHashMap<String, Object> tokenData = new LinkedHashMap<>();
		
		tokenData.put("token", JWT);
		tokenData.put("refresh_token", createRefreshToken(username));
		// A null or empty company list leaves the "empresas" key out of the JSON entirely.
		if (empresas != null && !empresas.isEmpty()) {
		    tokenData.put("empresas", empresas);
		}
		tokenData.put("tipo", tipoDemanda);

		response.addHeader(HEADER_STRING, TOKEN_PREFIX + " " + JWT);

		// write json {token: x}
		response.setContentType("application/json;charset=UTF-8");
		
		try {
	        // NON_NULL value and content inclusion drop null entries, so a null tipoDemanda
	        // produces no "tipo" key in the body.
	        JsonMapper mapper = JsonMapper.builder()
	        	.changeDefaultPropertyInclusion(incl -> incl.withValueInclusion(JsonInclude.Include.NON_NULL))
	        	.changeDefaultPropertyInclusion(incl -> incl.withContentInclusion(JsonInclude.Include.NON_NULL))
	            .build();
            
            String responseData = mapper.writeValueAsString(tokenData);
	        response.getWriter().write(responseData);
		}
		catch(JacksonException jsonExc) {
			 logger.error("jsonExc:", jsonExc);
		     // On a serialization failure the body carries the exception message instead of JSON,
		     // but the Authorization header is already set, so the client still receives the
		     // access token.
		     response.getWriter().write(jsonExc.getMessage());
		}

		response.getWriter().flush();
		response.getWriter().close();

		return JWT;
	}

	/**
	 * The jti is the base-36 form of a random int in [0, Integer.MAX_VALUE), at most six
	 * characters since 36^6 exceeds 2^31; for example 35 becomes "z". The expiry is the current
	 * time plus ten hours.
	 */
	public static String createToken(String userName) {
		// o id (jti), curto para o token caber na sessão do bloqueio (200), distingue dois logins do mesmo usuário no mesmo segundo
		String JWT = Jwts.builder().id(Integer.toString(ThreadLocalRandom.current().nextInt(Integer.MAX_VALUE), 36)).subject(userName).expiration(new Date(System.currentTimeMillis() + EXPIRATION_TIME_TOKEN))
				.signWith(SignatureAlgorithm.HS512, SECRET).compact();

		return JWT;
	}

	/**
	 * Refresh tokens carry "tipo" = "refresh" and no jti; both readers below reject that claim, so
	 * a refresh token cannot act as an access token.
	 */
	static String createRefreshToken(String userName) {
		return Jwts.builder().subject(userName).claim("tipo", "refresh").expiration(new Date(System.currentTimeMillis() + EXPIRATION_TIME_REFRESH))
				.signWith(SignatureAlgorithm.HS512, SECRET).compact();
	}

	/**
	 * Login (subject) of a valid JWT, or null when the token is missing, invalid or expired.
	 */
	public static String getUserName(String token) {
		if (token == null || token.isEmpty())
			return null;
		// IllegalArgumentException is caught along with JwtException, so a string the parser
		// cannot use also gives null instead of an error.
		try {
			Claims claims = Jwts.parser().verifyWith(SECRET).build().parseSignedClaims(token).getPayload();
			return "refresh".equals(claims.get("tipo")) ? null : claims.getSubject();
		} catch (JwtException | IllegalArgumentException jwtExc) {
			logger.debug("token inválido: {}", jwtExc.getMessage());
			return null;
		}
	}

	static Authentication getAuthentication(HttpServletRequest request) {
		String token = request.getHeader(HEADER_STRING);
		// The header only has to contain "Bearer" somewhere; replace strips every occurrence and
		// trim removes the separating space, so "Bearer abc" is parsed as "abc".
		if (token != null && (token.contains(TOKEN_PREFIX))) {
			// parse the token.
			try {
				Claims claims = Jwts.parser().verifyWith(SECRET).build().parseSignedClaims(token.replace(TOKEN_PREFIX, "").trim())
						.getPayload();
				if ("refresh".equals(claims.get("tipo")))
					return null;
				String user = claims.getSubject();

				// A token without a subject yields no authentication; otherwise the three-argument
				// constructor marks the result authenticated, with no credentials and no
				// authorities.
				return user == null ? null
						: new UsernamePasswordAuthenticationToken(user, null, Collections.emptyList());
			} catch (SignatureException sigExc) {
				return null;
			} catch (ExpiredJwtException expiredExc) {
				logger.debug("token expirado");
				return null;
			}

		} else
			return null;
	}
}
