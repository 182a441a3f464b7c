/*
 * Exposes the public registration endpoints under /api/register: creating a user, confirming a
 * registration by token, linking the signed-in user to another company, and listing
 * concessionaires for the sign-up screen. The company for a request comes from
 * resolveEmpresaByRequest. It first maps the request host to a company by domain, then falls back
 * to an id and then a sigla from the payload. Before anything is created, registration checks for
 * an existing account by login and then by email, and answers with a structured error body from
 * tratarUsuarioExistente. Any BusinessException from the services becomes a 400 carrying the
 * service message.
 */
package br.com.galmetec.gesconsys.rest.seguranca;

import br.com.galmetec.gesconsys.beans.geral.Empresa;
import br.com.galmetec.gesconsys.beans.geral.TipoEmpresa;
import br.com.galmetec.gesconsys.beans.seguranca.CreateUserVO;
import br.com.galmetec.gesconsys.beans.seguranca.TipoUsuario;
import br.com.galmetec.gesconsys.beans.seguranca.Usuario;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioEmpresa;
import br.com.galmetec.gesconsys.beans.seguranca.VinculoEmpresaVO;
import br.com.galmetec.gesconsys.business.CoreService;
import br.com.galmetec.gesconsys.business.services.RecuperacaoSenhaService;
import br.com.galmetec.gesconsys.business.services.SegurancaService;
import br.com.galmetec.gesconsys.exceptions.BusinessException;
import br.com.galmetec.gesconsys.utils.RegExpUtil;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;

import java.net.URI;
import java.net.URISyntaxException;
import java.security.Principal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

@RestController
@Tag(description = "REST Services para registros", name = "register")
@RequestMapping("/api/register")
public class RegistroUsuarioRestServices {
	
	private static Logger logger = LoggerFactory.getLogger(RegistroUsuarioRestServices.class);

	/**
	 * Used only for company lookups: by domain, id or sigla, and the concessionaire listing.
	 */
	@Autowired
	private CoreService coreService;

	@Autowired
	private SegurancaService segurancaService;

	/**
	 * Used only by confirmRegister.
	 */
	@Autowired
	private RecuperacaoSenhaService recuperacaoSenhaService;

	/**
	 * Order of work: resolve the company, default and validate the type, check passwords where
	 * needed, reject existing accounts, then delegate creation. Every validation failure throws
	 * before any lookup or write happens.
	 */
	@PostMapping
	@Operation(summary = "Efetua o registro de novo usuário, para módulos ou programas que necessitem do registro prévio")
	@ResponseBody
	public ResponseEntity<?> registerUser(HttpServletRequest request, @RequestBody CreateUserVO usuario) {
		logger.debug("Executando registerUser(tipo={}, idEmp={})...", usuario.getTipo(), usuario.getIdEmpresa());
		try {
			// A company found by domain overrides whatever idEmpresa the payload sent. Only the
			// domain and id steps can apply here, because the sigla argument is null.
			Empresa empresaAtual = resolveEmpresaByRequest(request, usuario.getIdEmpresa(), null);
			if (empresaAtual != null) {
				usuario.setIdEmpresa(empresaAtual.getId());
			}

			// Null here only when the payload carried no id and no domain matched.
			if (usuario.getIdEmpresa() == null) {
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST,
						"Empresa do usuário não foi informada.");
			}

			if ((usuario.getTipo() == null) || (usuario.getTipo().isEmpty())) {
				usuario.setTipo(TipoUsuario.ACESSO_NORMAL.getCode());
			}

			// Both demand access types must send a subtipo but skip the password checks. Any other
			// type must send a password and a confirmation that are equal, while subtipo is
			// optional.
			if ((usuario.getTipo().equals(TipoUsuario.ACESSO_DEMANDA_PRIVADA.getCode())) || 
				(usuario.getTipo().equals(TipoUsuario.ACESSO_DEMANDA_PUBLICA.getCode()))) {

				if ((usuario.getSubtipo() == null) || (usuario.getSubtipo().isEmpty())) {
					throw new ResponseStatusException(HttpStatus.BAD_REQUEST,
							"É necessário informar se acesso Demanda ou Faixa de domínio.");
				}
			} else {
				if (usuario.getPassword() == null)
					throw new ResponseStatusException(HttpStatus.BAD_REQUEST,
							"Senha não informada.");
				if (usuario.getConfirmPassword() == null)
					throw new ResponseStatusException(HttpStatus.BAD_REQUEST,
							"Senha de confirmação não informada.");

				if (!usuario.getPassword().equals(usuario.getConfirmPassword()))
					throw new ResponseStatusException(HttpStatus.BAD_REQUEST,
							"Senha e confirmação da senha não são iguais, verifique.");
			}

			// The Origin value is forwarded to registraUsuario along with the user data.
			String originHeader = request.getHeader("Origin");
			if (originHeader == null) {
				originHeader = request.getHeader("origin");
			}

			boolean validateEmail = true;
			// The login check runs before the email check, and either match returns early. An
			// account that collides on login or email is therefore never created twice.
			Usuario usuarioLoginExistente = localizarUsuarioPorLogin(usuario.getLogin());
			if (usuarioLoginExistente != null) {
				return tratarUsuarioExistente(usuarioLoginExistente, usuario.getIdEmpresa());
			}

			Usuario usuarioEmailExistente = segurancaService.getUsuarioByEmail(usuario.getEmail());
			if (usuarioEmailExistente != null) {
				return tratarUsuarioExistente(usuarioEmailExistente, usuario.getIdEmpresa());
			}

			Boolean created = segurancaService.registraUsuario(usuario.getIdEmpresa(), usuario.getLogin(), 
					usuario.getNome(), usuario.getEmail(), usuario.getPassword(), usuario.getEndereco(),
					usuario.getCidade(), usuario.getUf(),
					usuario.getTipo(), 
					usuario.getSubtipo(), 
					usuario.getContrato(), 
					usuario.getPerfil(), originHeader, validateEmail);
			// Answers 201 with whatever Boolean the service returned, including false.
			return new ResponseEntity<>(created, HttpStatus.CREATED);
			
		} catch (BusinessException bizExc) {
			logger.error("BizExc.createUser", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}
	
	@PostMapping("/confirm")
	@Operation(summary = "Confirma o registro de um usuário feito previamente, em conjunto com suas senhas, se informadas")
	public ResponseEntity<Boolean> confirmRegister(HttpServletRequest request, @RequestBody CreateUserVO payload) {
		String token = payload.getLogin();
		if (token == null)
			token = payload.getNome();
		logger.debug("Executando confirmRegister()...");

		if ((token == null) || (token.isEmpty())) {
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST,
					"Dados da confirmação do usuário não foram informados corretamente.");
		}

		try {
			// Desbloqueia o usuario do token e, se o payload trouxer senha, define-a
			recuperacaoSenhaService.confirmarCadastro(token, payload.getPassword(), payload.getConfirmPassword(), request.getRemoteAddr());
			return new ResponseEntity<>(Boolean.TRUE, HttpStatus.OK);
		} catch (BusinessException bizExc) {
			logger.error("BizExc.createUser", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}

	@PostMapping("/vincular-empresa")
	@Operation(summary = "Vincula um usuário existente a outra empresa")
	public ResponseEntity<Boolean> vincularEmpresa(HttpServletRequest request, @RequestBody VinculoEmpresaVO payload) {
		if (payload == null) {
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Dados de vinculação não informados.");
		}

		Principal principal = request.getUserPrincipal();
		Usuario autenticado = (principal == null) ? null : segurancaService.getUsuarioByLoginOrMail(principal.getName());
		if (autenticado == null) {
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário não autenticado.");
		}

		// At least one identifier is required; an empty string counts as missing.
		if ((payload.getEmail() == null || payload.getEmail().isEmpty()) &&
			(payload.getCpf() == null || payload.getCpf().isEmpty())) {
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST,
					"Informe o e-mail ou CPF para vinculação.");
		}

		// The target company follows the same host-first resolution as registration, so a matching
		// domain takes precedence over payload.getIdEmpresa().
		Empresa empresaDestino = resolveEmpresaByRequest(request, payload.getIdEmpresa(), null);
		if (empresaDestino == null) {
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Empresa não identificada para vinculação.");
		}

		Usuario usuario = null;
		// Email is tried first. The CPF is used only when no email was sent or the email matched
		// nobody; it is passed through RegExpUtil.onlyNumbers and then looked up as a login.
		if (payload.getEmail() != null && !payload.getEmail().isEmpty()) {
			usuario = segurancaService.getUsuarioByEmail(payload.getEmail());
		}
		if (usuario == null && payload.getCpf() != null && !payload.getCpf().isEmpty()) {
			String cpf = RegExpUtil.onlyNumbers(payload.getCpf());
			usuario = segurancaService.getUsuarioByLoginOrMail(cpf);
		}

		if (usuario == null) {
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Usuário não encontrado para vinculação.");
		}

		// Prevents linking someone else's account even when their email or CPF is known.
		if (!autenticado.getId().equals(usuario.getId())) {
			throw new ResponseStatusException(HttpStatus.FORBIDDEN, "Usuário não autorizado para esta vinculação.");
		}

		// Idempotent: an existing link is left untouched and the call still answers true.
		UsuarioEmpresa jaVinculado = segurancaService.getUsuarioEmpresaById(empresaDestino.getId(), usuario.getId());
		if (jaVinculado == null) {
			segurancaService.associarUsuarioEmpresaExistente(usuario.getId(), empresaDestino.getId());
		}

		return ResponseEntity.ok(Boolean.TRUE);
	}

	/**
	 * Splits existing accounts into two cases. If the account is already linked to the target
	 * company, it answers 400 "usuario_existente_empresa". Otherwise it answers 409 with the user
	 * id and a summary of each linked company, so the client can offer linking instead. The target
	 * id is non-null at both call sites because registerUser checks it first.
	 */
	private ResponseEntity<?> tratarUsuarioExistente(Usuario usuarioExistente, Integer idEmpresaDestino) {
		List<UsuarioEmpresa> empresasUsuario = segurancaService.findEmpresasByUsuario(usuarioExistente.getId());
		boolean jaAssociado = empresasUsuario.stream()
				.anyMatch(emp -> emp.getId().getIdEmpresa().equals(idEmpresaDestino));

		if (jaAssociado) {
			Map<String, Object> body = new HashMap<>();
			body.put("erro", "usuario_existente_empresa");
			body.put("mensagem", "Usuário já cadastrado para esta empresa.");
			return new ResponseEntity<>(body, HttpStatus.BAD_REQUEST);
		}

		Map<String, Object> body = new HashMap<>();
		body.put("erro", "usuario_existente");
		body.put("mensagem", "Conta já existente");
		body.put("usuarioId", usuarioExistente.getId());
		// Each summary always holds the company id, but sigla and nome only when the link's
		// Empresa is non-null.
		body.put("empresas", empresasUsuario.stream().map(emp -> {
			Map<String, Object> resumo = new HashMap<>();
			resumo.put("id", emp.getId().getIdEmpresa());
			if (emp.getEmpresa() != null) {
				resumo.put("sigla", emp.getEmpresa().getSigla());
				resumo.put("nome", emp.getEmpresa().getNomeFantasia());
			}
			return resumo;
		}).collect(Collectors.toList()));

		return new ResponseEntity<>(body, HttpStatus.CONFLICT);
	}

	/**
	 * The digits-only form of the login is tried first and the raw login second. A login typed
	 * with punctuation can still match one stored as digits, while a plain username falls through
	 * to the raw lookup.
	 */
	private Usuario localizarUsuarioPorLogin(String login) {
		if (login == null || login.isEmpty()) return null;
		String loginSanitizado = RegExpUtil.onlyNumbers(login);
		Usuario usuario = segurancaService.getUsuarioByLoginOrMail(loginSanitizado);
		if (usuario == null) {
			usuario = segurancaService.getUsuarioByLoginOrMail(login);
		}
		return usuario;
	}

	/**
	 * Precedence: domain from X-Domain-Host, then Origin, then the server name; then the payload
	 * id; then the payload sigla. A later source is consulted only when every earlier one yields
	 * nothing. Returns null when none match.
	 */
	private Empresa resolveEmpresaByRequest(HttpServletRequest request, Integer idEmpresaPayload, String siglaPayload) {
		String host = request.getHeader("X-Domain-Host");
		if (host == null || host.isEmpty()) {
			host = request.getHeader("Origin");
		}
		if (host == null || host.isEmpty()) {
			host = request.getServerName();
		}
		if (host != null && !host.isEmpty()) {
			String parsedHost = host;
			try {
				if (parsedHost.contains("://")) {
					parsedHost = new URI(parsedHost).getHost();
				}
			} catch (URISyntaxException ex) {
				logger.debug("Não foi possível interpretar o host '{}': {}", host, ex.getMessage());
			}
			Empresa dominio = coreService.getEmpresaByDomain(parsedHost);
			if (dominio != null) {
				return dominio;
			}
		}

		// An unknown id surfaces as 400 straight from here, so callers never see the
		// BusinessException.
		if (idEmpresaPayload != null) {
			try {
				return coreService.getEmpresaById(idEmpresaPayload);
			} catch (BusinessException bizExc) {
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
			}
		}

		if (siglaPayload != null && !siglaPayload.isEmpty()) {
			try {
				return coreService.getEmpresaBySigla(siglaPayload);
			} catch (BusinessException bizExc) {
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
			}
		}

		return null;
	}

	/**
	 * Builds a fresh Empresa for each concessionaire and copies only nomeFantasia, sigla and
	 * razaoSocial. No other field of the stored row reaches this public response.
	 */
	@GetMapping("/empresas")
	@Operation(summary = "Lista todas as concessionárias para a tela de registro de usuário")
	@ResponseBody
	public ResponseEntity<List<Empresa>> findEmpresasDisponiveis(HttpServletRequest request) {
		logger.debug("Executando findEmpresas()...");

		try {
			List<Empresa> empresas = new ArrayList<>();
			List<Empresa> rows = coreService.findEmpresas(null, TipoEmpresa.CONCESSIONARIA);

			for (Empresa row : rows) {
				Empresa emp = new Empresa();
				emp.setNomeFantasia(row.getNomeFantasia());
				emp.setSigla(row.getSigla());
				emp.setRazaoSocial(row.getRazaoSocial());

				empresas.add(emp);
			}

			return new ResponseEntity<>(empresas, HttpStatus.OK);
		} catch (BusinessException bizExc) {
			logger.error("bizExc.findEmpresas", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}
}
