package br.com.galmetec.gesconsys.rest.seguranca;

import br.com.galmetec.gesconsys.beans.core.TipoModulo;
import br.com.galmetec.gesconsys.beans.core.TipoRefCode;
import br.com.galmetec.gesconsys.beans.core.mail.Email;
import br.com.galmetec.gesconsys.beans.core.mail.EmailDestinatario;
import br.com.galmetec.gesconsys.beans.core.mail.TipoDestinatario;
import br.com.galmetec.gesconsys.beans.seguranca.CreateUserVO;
import br.com.galmetec.gesconsys.beans.seguranca.Usuario;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioEmpresa;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioPerfil;
import br.com.galmetec.gesconsys.business.CoreService;
import br.com.galmetec.gesconsys.business.services.SegurancaService;
import br.com.galmetec.gesconsys.exceptions.BusinessException;
import br.com.galmetec.gesconsys.helper.EncodeDecodeURL;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
	

	@PostMapping(value = "/demandas/{tipoDemanda}")
	@Operation(summary = "Reseta a senha do usuário")
	@ResponseBody
	public ResponseEntity<String> resetPasswordDemandas(@PathVariable(name = "tipoDemanda") String tipoDemanda, @RequestBody CreateUserVO usuario) {
		logger.debug("Executando resetPassword(tipoDemanda={}, usr={})...", tipoDemanda, (usuario!=null ? usuario.getLogin() : ""));
		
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
				
				Integer idEmpresa = empresas.get(0).getId().getIdEmpresa();
				
				Map<String, Object> tplData = new HashMap<>();
				tplData.put("usuario", userReset);
				
				String assunto = null;
				String demandaCtx = null;
				if (tipoDemanda.equals("DEM")) {
					demandaCtx = (String) coreService.getRefValueByName(idEmpresa, TipoRefCode.URL_SISDEMANDA_CONTEXT);
					if (demandaCtx==null || demandaCtx.isEmpty()) {
						throw new BusinessException("Sisdemanda URL contexto não informado.");
					}
					assunto = "Reset de Senha - SisDemanda";
					tplData.put("modulo", "SisDemanda");
				} else if (tipoDemanda.equals("FXD")) {
					demandaCtx = (String) coreService.getRefValueByName(idEmpresa, TipoRefCode.URL_FAIXADOMINIO_CONTEXT);
					if (demandaCtx==null || demandaCtx.isEmpty()) {
						throw new BusinessException("Faixa domínio, URL contexto não informado.");
					}
					assunto = "Reset de Senha - Faixa domínio";
					tplData.put("modulo", "Faixa de domínio");
				} else {
					throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Tipo de demanda inválida.");		
				}
				
				// Configura o link e envia e-mail
				final EncodeDecodeURL engine = new EncodeDecodeURL();
				final String encodedURL = engine.encode(userReset.getId().toString());
				
				StringBuilder outLink = new StringBuilder();
				outLink.append(demandaCtx);
				outLink.append("/resetConfirm/").append(encodedURL);
				tplData.put("externalLink", outLink.toString());
				
				final String emailContent = coreService.processTemplate(idEmpresa, "resetPassword.tpl", tplData);
				final Email mail = new Email();
				mail.getId().setIdEmpresa(idEmpresa);
				mail.setAssunto(assunto);
				mail.setOrigem(TipoModulo.DEMANDAS.getSigla());
				EmailDestinatario destinatario = new EmailDestinatario(idEmpresa, userReset.getId(), TipoDestinatario.EMAIL_TO);
				mail.setDestinatarios(new ArrayList<>());
				mail.getDestinatarios().add(destinatario);
				
				coreService.saveEmail(mail, emailContent);
				return new ResponseEntity<String>("Solicitação de reset processada com sucesso.", HttpStatus.OK);
					
			} catch (BusinessException bizExc) {
				logger.error("BizExc.resetPasswordDemandas", bizExc);
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
				
			} catch (ResponseStatusException rsExc) {
				throw rsExc;
				
			} catch (Exception exc) {
				logger.error("Exc.resetPasswordDemandas", exc);
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, exc.getMessage());
				
			}
					
		}
			
		throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Login ou dados do usuário inválidos.");
		
	}

	@PostMapping(value = "/confirm/{userId}")
	@Operation(summary="Efetua a confirmação de um reset de senha")
	public ResponseEntity<String> confirmResetPassword(@PathVariable(name="userId") String userId, @RequestBody CreateUserVO payloadReset) {
		logger.debug("Executando confirmRegister(id={})...", userId);
		
		if (userId!=null && !userId.isEmpty() && payloadReset!=null) {
			try {
				// Decodifica o usuário
				final String decoded = new EncodeDecodeURL().decode(userId);
				if (decoded ==null || decoded.isEmpty()) {
					throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Dados da confirmação do usuário são inválidos.");	
				}
				
				// Carrega o usuário
				final Integer idUsuario = Integer.valueOf(decoded);
				final Usuario user = segurancaService.getUsuarioById(idUsuario);
				if (user==null) {
					throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Registro de usuário não encontrado.");
				}
				
				// Atualiza a senha
				if (!segurancaService.resetPassword(user.getLogin(), payloadReset.getPassword(), payloadReset.getConfirmPassword())) {
					throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Impossível reiniciar a senha.");	
				}
				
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
