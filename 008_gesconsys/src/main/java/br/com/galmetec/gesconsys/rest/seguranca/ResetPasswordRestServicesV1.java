/*
 * Exposes two POST endpoints for password recovery: one starts a reset for a user found by login
 * or e-mail, the other completes it with a token. The start endpoint resolves the user, rejects
 * inactive profiles and users without a company, checks that the first company has a context URL
 * for the requested demand type, then hands off to the recovery service with the channel, client
 * address and company id. The confirm endpoint passes the token, both password fields and the
 * client address to the same service. Both report business and unexpected failures as 400
 * responses carrying the exception message.
 */
package br.com.galmetec.gesconsys.rest.seguranca;

import br.com.galmetec.gesconsys.beans.core.TipoRefCode;
import br.com.galmetec.gesconsys.beans.seguranca.CreateUserVO;
import br.com.galmetec.gesconsys.beans.seguranca.TipoCanalReset;
import br.com.galmetec.gesconsys.beans.seguranca.Usuario;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioEmpresa;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioPerfil;
import br.com.galmetec.gesconsys.business.CoreService;
import br.com.galmetec.gesconsys.business.services.RecuperacaoSenhaService;
import br.com.galmetec.gesconsys.business.services.SegurancaService;
import br.com.galmetec.gesconsys.exceptions.BusinessException;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

@RestController
@Tag(name = "reset", description = "REST Services para reset de usuários")
@RequestMapping(value = "/api/v1/reset")
public class ResetPasswordRestServicesV1 {
	private static Logger logger = LoggerFactory.getLogger(ResetPasswordRestServices.class);
	
	@Autowired
	private CoreService coreService;
	
	@Autowired
	private SegurancaService segurancaService;
	
	@Autowired
	private RecuperacaoSenhaService recuperacaoSenhaService;
	

	@PostMapping(value = "/demandas/{tipoDemanda}")
	@Operation(summary = "Reseta a senha do usuário")
	@ResponseBody
	public ResponseEntity<String> resetPasswordDemandas(HttpServletRequest request, @PathVariable(name = "tipoDemanda") String tipoDemanda, @RequestBody CreateUserVO usuario) {
		logger.debug("Executando resetPassword(tipoDemanda={}, usr={})...", tipoDemanda, (usuario!=null ? usuario.getLogin() : ""));
		
		// A null body, or a null or empty login, skips the whole block and ends at the final 400
		// below.
		if (usuario!=null && usuario.getLogin()!=null && !usuario.getLogin().isEmpty()) {
			try {
				Usuario userReset = segurancaService.getUsuarioByLoginOrMail(usuario.getLogin());
				if (userReset==null) {
					throw new ResponseStatusException(HttpStatus.NOT_FOUND, "Usuário não foi encontrado.");
				}
				
				UsuarioPerfil perfil = segurancaService.getExtensaoPerfilByUsuario(userReset.getId());
				if (perfil.isInativoFlag()) {
					throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Usuário está com acesso Inativo, impossível prosseguir.");
				}
				
				// Obtem a empresa, que está no primeiro registro por enquanto
				List<UsuarioEmpresa> empresas = segurancaService.findEmpresasByUsuario(userReset.getId());
				if (empresas==null || empresas.isEmpty()) {
					throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Não há empresas associadas com o usuário");
				}
				
				// Only the first entry is used, so a user linked to several companies gets the
				// first one in the order the service returns them.
				Integer idEmpresa = empresas.get(0).getId().getIdEmpresa();
				
				String demandaCtx = null;
				// "DEM" reads URL_SISDEMANDA_CONTEXT and "FXD" reads URL_FAIXADOMINIO_CONTEXT for
				// that company. Any other value, including lowercase "dem", gives 400. The value
				// only has to be present and non-empty here; otherwise a BusinessException is
				// raised and reported as 400.
				if (tipoDemanda.equals("DEM")) {
					demandaCtx = (String) coreService.getRefValueByName(idEmpresa, TipoRefCode.URL_SISDEMANDA_CONTEXT);
					if (demandaCtx==null || demandaCtx.isEmpty()) {
						throw new BusinessException("Sisdemanda URL contexto não informado.");
					}
				} else if (tipoDemanda.equals("FXD")) {
					demandaCtx = (String) coreService.getRefValueByName(idEmpresa, TipoRefCode.URL_FAIXADOMINIO_CONTEXT);
					if (demandaCtx==null || demandaCtx.isEmpty()) {
						throw new BusinessException("Faixa domínio, URL contexto não informado.");
					}
				} else {
					throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Tipo de demanda inválida.");		
				}
				
				// Emite o token de uso unico e envia o e-mail com o link
				recuperacaoSenhaService.solicitarRecuperacao(userReset.getLogin(), TipoCanalReset.fromSigla(tipoDemanda), request.getRemoteAddr(), idEmpresa);
				return new ResponseEntity<String>("Solicitação de reset processada com sucesso.", HttpStatus.OK);
					
			} catch (BusinessException bizExc) {
				logger.error("BizExc.resetPasswordDemandas", bizExc);
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
				
			} catch (ResponseStatusException rsExc) {
				throw rsExc;
				
			} catch (Exception exc) {
				// Any other failure from the services becomes 400 with the exception's own
				// message.
				logger.error("Exc.resetPasswordDemandas", exc);
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, exc.getMessage());
				
			}
					
		}
			
		throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Login ou dados do usuário inválidos.");
		
	}

	@PostMapping(value = "/confirm/{token}")
	@Operation(summary="Efetua a confirmação de um reset de senha")
	public ResponseEntity<String> confirmResetPassword(HttpServletRequest request, @PathVariable(name="token") String token, @RequestBody CreateUserVO payloadReset) {
		logger.debug("Executando confirmResetPassword()...");
		
		// An empty token or a missing body skips the service call and ends at the 400 below.
		if (token!=null && !token.isEmpty() && payloadReset!=null) {
			try {
				// Atualiza a senha pelo token e o consome
				recuperacaoSenhaService.confirmarRedefinicao(token, payloadReset.getPassword(), payloadReset.getConfirmPassword(), request.getRemoteAddr());
				
				return new ResponseEntity<String>("Reset da senha realizado com sucesso.", HttpStatus.OK);
				
			} catch (BusinessException bizExc) {
				logger.error("BizExc.getUserInfo", bizExc);
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
				
			} catch (Exception exc) {
				logger.error("Exc.getUserInfo", exc);
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, exc.getMessage());
				
			}
			
		}
			
		throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Dados da confirmação do usuário não foram informados corretamente.");
		
	}
	
}
