/*
 * Ends the caller's session: the token from the request is resolved to a UsuarioSessao, the
 * session is registered as logged out, and an audit entry with the caller's external IP is
 * written, in that order.
 */
package br.com.galmetec.gesconsys.rest.seguranca;

import br.com.galmetec.gesconsys.beans.seguranca.TipoEventoAuditoria;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioSessao;
import br.com.galmetec.gesconsys.business.services.SegurancaService;
import br.com.galmetec.gesconsys.rest.BaseRestService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

/**
 * Serviço REST  para Realização do Logout.
 */
@RestController
@Tag(description = "REST Services para Logout", name = "auth")
@RequestMapping(value = "/api/auth/logout")
public class LogoutRestServices extends BaseRestService {

	@Autowired
	private SegurancaService segurancaService;

	private static Logger logger = LoggerFactory.getLogger(LogoutRestServices.class);

	/**
	 * Always answers true when it returns normally; every failure reaches the client as an
	 * exception instead.
	 */
	@PostMapping()
	@Operation(summary = "Executa o logout do usuário previamente autenticado")
	public Boolean logout(HttpServletRequest request) {
		String token = getToken(request);
		UsuarioSessao sessao = segurancaService.getSessaoUsuarioByToken(token);
		// A token with no matching session ends in 400 before anything is written, so neither a
		// logout nor an audit entry is recorded.
		if(sessao == null)
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Sessão do usuário não foi encontrada.");
		logger.debug("Executando logout REST ({})", sessao.getUsuario().getLogin());
		// Registra Logout...
		Integer idUsuario = sessao.getId().getIdUsuario();
		// The session key pairs the user id with a sequence number, and both parts together
		// identify the session being closed.
		segurancaService.registraLogoutSessao(idUsuario, sessao.getId().getSequencia());
		// Gera Auditoria
		String ipExterno = getIpExterno(request);
		// Audit is written only after the logout is registered, with a null first argument, the
		// login in the message and the EVENTO_LOGOUT code.
		segurancaService.registraAuditoria(null, String.format("Logout  com sucesso, usuário '%s'", sessao.getUsuario().getLogin()), idUsuario, TipoEventoAuditoria.EVENTO_LOGOUT.getCode(), ipExterno);
		// Retorna SUCESSO
		return true;
	}

}
