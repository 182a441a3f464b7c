/*
 * Spring REST controller under /api/equipes that lists, reads, saves and deletes teams, their
 * responsible users and their emails, and lists the suppliers of teams and the contracts of a
 * supplier's teams. Each handler first resolves the caller from the request's JWT through the
 * inherited getUsuarioByJWT and answers 401 when no user comes back. It then checks module
 * permissions through segurancaService and, in most handlers, resolves the company by its sigla
 * path segment through coreService. The work itself is delegated to cadastroService. A
 * BusinessException from any service becomes a 400 carrying its message, while
 * ResponseStatusExceptions raised inside the try blocks pass through unchanged because the catch
 * only matches BusinessException.
 */
package br.com.galmetec.gesconsys.rest.shared;

import br.com.galmetec.gesconsys.beans.core.TipoRefCode;
import br.com.galmetec.gesconsys.beans.geral.Empresa;
import br.com.galmetec.gesconsys.beans.geral.EquipeEmail;
import br.com.galmetec.gesconsys.beans.geral.EquipeResponsavel;
import br.com.galmetec.gesconsys.beans.seguranca.PublicUser;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioGrupo;
import br.com.galmetec.gesconsys.beans.shared.Equipe;
import br.com.galmetec.gesconsys.beans.shared.Fornecedor;
import br.com.galmetec.gesconsys.business.CoreService;
import br.com.galmetec.gesconsys.business.services.CadastroService;
import br.com.galmetec.gesconsys.business.services.SegurancaService;
import br.com.galmetec.gesconsys.exceptions.BusinessException;
import br.com.galmetec.gesconsys.rest.BaseRestService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

/**
 * Holds no per-request state; the three service fields are injected by Spring and shared by all
 * requests, so handlers must keep everything request-specific in local variables.
 */
@RestController
@Tag(description = "REST Services para equipes", name = "equipes")
@RequestMapping(value = "/api/equipes")
public class EquipesRestServices extends BaseRestService {
	private static Logger logger = LoggerFactory.getLogger(EquipesRestServices.class);

	/**
	 * Performs the actual team, responsible, email, supplier and contract queries and writes;
	 * every handler ends in one call to it.
	 */
	@Autowired
	private CadastroService cadastroService;
	/**
	 * Used to turn the company sigla into an Empresa entity and, for contracts, to read the
	 * configured third-party profile value.
	 */
	@Autowired
	private CoreService coreService;
	/**
	 * Answers the per-module permission checks and, in the contracts handler, reloads the user and
	 * their group memberships.
	 */
	@Autowired
	private SegurancaService segurancaService;

	/**
	 * Lists teams of one company, with optional query parameters search (free text), status (only
	 * its first letter matters) and lastUpdate (change filter), plus the tipo request parameter
	 * that restricts the team type.
	 */
	@GetMapping("/{empresa}")
	@Operation(summary = "Retorna uma listagem com as equipes, conforme filtro. Se informado o campo tipo, somente aquele tipos de equipe serão retornados")
	@ResponseBody
	public ResponseEntity<List<Equipe>> findEquipes(@PathVariable(name = "empresa") String empresa,
			@RequestParam(name = "tipo", required = false) String tipoEquipe, HttpServletRequest request) {
		// The token check sits outside the try block, so a missing user is rejected before any
		// permission or company lookup runs.
		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null)
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");

		try {
			logger.debug("{} - findEquipes...", usuario.getLogin());
			// Two-tier check: full EQUIPES access is tried first, and only when it is denied is
			// the read-only EQUIPES_LISTAGEM module tried; the error log always names EQUIPES,
			// even though both were checked.
			Boolean permissao = segurancaService.hasPermissaoByModulo(usuario.getId(), "EQUIPES");
			if (!permissao) {
				// Tenta buscar a permissão de leitura
				permissao = segurancaService.hasPermissaoByModulo(usuario.getId(), "EQUIPES_LISTAGEM");
				if (!permissao) {
					logger.error("Erro permissão ({} {})", usuario.getLogin(), "EQUIPES");
					throw new ResponseStatusException(HttpStatus.UNAUTHORIZED,
							"Usuário não possui permissão para esta ação.");
				}
			}

			String searchTxt = null;
			String status = null;
			// Only the first character of status is compared, case-sensitively, against "A". For
			// example, status=Ativo gives "A" and active teams only, status=Inativo gives "I", and
			// an empty status leaves the default "A".
			String statusCode = "A"; // Apenas ativas
			if (request.getParameter("search") != null) {
				searchTxt = request.getParameter("search");
			}
			if (request.getParameter("status") != null) {
				status = request.getParameter("status");
			}
			if (status != null && !status.isEmpty())
				statusCode = status.substring(0, 1);

			// An unknown sigla is rejected with 400 before any team query, so the listing never
			// runs without a company id.
			Empresa empresaDB = coreService.getEmpresaBySigla(empresa);
			if (empresaDB == null)
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Empresa não encontrada.");

			// An absent lastUpdate stays null and disables the change filter. A value that none of
			// the three formats accepts also ends as null, so a malformed date silently widens the
			// result instead of being rejected.
			LocalDateTime lastUpdate = null;
			if (request.getParameter("lastUpdate") != null) {
				try {
					// First attempt uses the ISO local date-time form, with a 'T' between date and
					// time.
					lastUpdate = LocalDateTime.parse(request.getParameter("lastUpdate"));
				} catch (DateTimeParseException dteExc) {
					lastUpdate = null;
				}
				// Second attempt accepts day/month/year with a hyphen before the time, the shape
				// used when a space would need URL escaping.
				if (lastUpdate == null) {
					try {
						DateTimeFormatter dateFmt = DateTimeFormatter.ofPattern("dd/MM/yyyy-HH:mm:ss");
						lastUpdate = LocalDateTime.parse(request.getParameter("lastUpdate"), dateFmt);
					} catch (DateTimeParseException dteExc) {
						lastUpdate = null;
					}
				}
				// Third attempt accepts the same day/month/year form with a space before the time;
				// each attempt runs only if the previous one left lastUpdate null.
				if (lastUpdate == null) {
					try {
						DateTimeFormatter dateFmt = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss");
						lastUpdate = LocalDateTime.parse(request.getParameter("lastUpdate"), dateFmt);
					} catch (DateTimeParseException dteExc) {
						lastUpdate = null;
					}
				}
				logger.debug("Usando lastUpdate==> {}", lastUpdate);
			}

			// The last argument is true for any status whose first letter is not "A", so "I", "T"
			// or lowercase "a" all produce the same non-default listing.
			List<Equipe> equipes = cadastroService.findEquipes(empresaDB.getId(), searchTxt, tipoEquipe, lastUpdate,
					!statusCode.equals("A"));
			return new ResponseEntity<List<Equipe>>(equipes, HttpStatus.OK);
		} catch (BusinessException bizExc) {
			logger.error("BizExc.findEquipes", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}

	/**
	 * Returns one team by id and requires the full EQUIPES permission, with no fallback to the
	 * listing module.
	 */
	@GetMapping("/{empresa}/{idEquipe}")
	@Operation(summary = "Retorna os dados da equipe solicitada")
	@ResponseBody
	public ResponseEntity<Equipe> getEquipeById(@PathVariable(name = "empresa") String empresa,
			@PathVariable(name = "idEquipe") Integer idEquipe, HttpServletRequest request) {
		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null)
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");

		try {
			Boolean permissao = segurancaService.hasPermissaoByModulo(usuario.getId(), "EQUIPES");
			if (!permissao) {
				logger.error("Erro permissão ({} {})", usuario.getLogin(), "EQUIPES");
				throw new ResponseStatusException(HttpStatus.UNAUTHORIZED,
						"Usuário não possui permissão para esta ação.");
			}

			// The company is only checked for existence; the team lookup below uses idEquipe
			// alone.
			Empresa empresaDB = coreService.getEmpresaBySigla(empresa);
			if (empresaDB == null)
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Empresa não encontrada.");

			return new ResponseEntity<Equipe>(cadastroService.getEquipeById(idEquipe), HttpStatus.OK);
		} catch (BusinessException bizExc) {
			logger.error("BizExc.getEquipeById", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}

	/**
	 * Saves the team from the request body, requires full EQUIPES permission and performs no
	 * company lookup, so the company must come from the body.
	 */
	@PostMapping
	@Operation(summary = "Atualiza os dados da equipe")
	@ResponseBody
	public ResponseEntity<Equipe> saveEquipe(@RequestBody Equipe equipe, HttpServletRequest request)
			throws BusinessException {
		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null)
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");

		try {
			logger.debug("{} - saveEquipe ({}))", usuario.getLogin(), equipe);
			Boolean permissao = segurancaService.hasPermissaoByModulo(usuario.getId(), "EQUIPES");
			if (!permissao) {
				logger.error("Erro permissão ({} {})", usuario.getLogin(), "EQUIPES");
				throw new ResponseStatusException(HttpStatus.UNAUTHORIZED,
						"Usuário não possui permissão para esta ação.");
			}

			// The caller's login is handed to the service together with the entity, and the answer
			// is 201 for every successful save.
			return new ResponseEntity<Equipe>(cadastroService.saveEquipe(equipe, usuario.getLogin()),
					HttpStatus.CREATED);
		} catch (BusinessException bizExc) {
			logger.error("BizExc.saveEquipe", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}

	/**
	 * Deletes a team by id only, with no company segment in the path; the service's Boolean result
	 * is returned as-is with 200.
	 */
	@DeleteMapping("/{idEquipe}")
	@Operation(summary = "Exclui a equipe, retornando erro se houver ligação com outras entidades do sistema")
	public ResponseEntity<Boolean> deleteEquipe(@PathVariable(name = "idEquipe") Integer idEquipe,
			HttpServletRequest request) throws BusinessException {
		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null)
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");

		try {
			logger.debug("{} - deleteEquipe({})", usuario.getLogin(), idEquipe);
			Boolean permissao = segurancaService.hasPermissaoByModulo(usuario.getId(), "EQUIPES");
			if (!permissao) {
				logger.error("Erro permissão ({} {})", usuario.getLogin(), "EQUIPES");
				throw new ResponseStatusException(HttpStatus.UNAUTHORIZED,
						"Usuário não possui permissão para esta ação.");
			}

			return new ResponseEntity<Boolean>(cadastroService.deleteEquipe(idEquipe), HttpStatus.OK);
		} catch (BusinessException bizExc) {
			logger.error("BizExc.deleteEquipe", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}

	/**
	 * Lists the responsible users of one team after the full EQUIPES check and a company existence
	 * check.
	 */
	@GetMapping("/{empresa}/{idEquipe}/responsaveis")
	@Operation(summary = "Retorna os responsáveis/usuários da equipe solicitada")
	@ResponseBody
	public ResponseEntity<List<EquipeResponsavel>> findResponsaveisEquipe(
			@PathVariable(name = "empresa") String empresa, @PathVariable(name = "idEquipe") Integer idEquipe,
			HttpServletRequest request) {
		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null)
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");

		try {
			Boolean permissao = segurancaService.hasPermissaoByModulo(usuario.getId(), "EQUIPES");
			if (!permissao) {
				logger.error("Erro permissão ({} {})", usuario.getLogin(), "EQUIPES");
				throw new ResponseStatusException(HttpStatus.UNAUTHORIZED,
						"Usuário não possui permissão para esta ação.");
			}

			Empresa empresaDB = coreService.getEmpresaBySigla(empresa);
			if (empresaDB == null)
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Empresa não encontrada.");

			return new ResponseEntity<List<EquipeResponsavel>>(cadastroService.findEquipeResponsaveis(idEquipe),
					HttpStatus.OK);
		} catch (BusinessException bizExc) {
			logger.error("BizExc.findResponsaveisEquipe", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}

	/**
	 * Saves a whole list of responsibles; only the empresa segment is bound, so the team each
	 * entry belongs to is taken from the entries themselves.
	 */
	@PostMapping("/{empresa}/{idEquipe}/responsaveis")
	@Operation(summary = "Atualiza os responsáveis da equipe")
	public ResponseEntity<List<EquipeResponsavel>> saveEquipeResponsaveis(@PathVariable String empresa,
			@RequestBody List<EquipeResponsavel> responsaveis, HttpServletRequest request) throws BusinessException {
		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null)
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");

		try {
			Boolean permissao = segurancaService.hasPermissaoByModulo(usuario.getId(), "EQUIPES");
			if (!permissao) {
				logger.error("Erro permissão ({} {})", usuario.getLogin(), "EQUIPES");
				throw new ResponseStatusException(HttpStatus.UNAUTHORIZED,
						"Usuário não possui permissão para esta ação.");
			}

			Empresa empresaDB = coreService.getEmpresaBySigla(empresa);
			if (empresaDB == null)
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Empresa não encontrada.");

			// Logs the list size, or null when the body is missing, before the service receives
			// that same possibly-null list.
			logger.debug("saveEquipeResponsavel ({}))", responsaveis != null ? responsaveis.size() : null);
			return new ResponseEntity<List<EquipeResponsavel>>(
					cadastroService.saveEquipeResponsaveis(responsaveis, usuario.getLogin()), HttpStatus.CREATED);
		} catch (BusinessException bizExc) {
			logger.error("BizExc.saveEquipeResponsavel", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}

	/**
	 * Removes one responsible, identified by the pair of team id and sequence number in the path.
	 */
	@DeleteMapping("/{empresa}/{idEquipe}/responsaveis/{seqResponsavel}")
	@Operation(summary = "Exclui o responsável da equipe, retornando erro se houver ligação com outras entidades do sistema")
	public ResponseEntity<Boolean> deleteResponsavel(
			@PathVariable(name = "empresa") String empresa, 
			@PathVariable(name = "idEquipe") Integer idEquipe,
			@PathVariable(name = "seqResponsavel") Integer seqResponsavel, 
			HttpServletRequest request)
			throws BusinessException {
		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null)
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");

		try {
			logger.debug("{} - deleteResponsavel({})", usuario.getLogin(), idEquipe);
			Boolean permissao = segurancaService.hasPermissaoByModulo(usuario.getId(), "EQUIPES");
			if (!permissao) {
				logger.error("Erro permissão ({} {})", usuario.getLogin(), "EQUIPES");
				throw new ResponseStatusException(HttpStatus.UNAUTHORIZED,
						"Usuário não possui permissão para esta ação.");
			}

			Empresa empresaDB = coreService.getEmpresaBySigla(empresa);
			if (empresaDB == null)
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Empresa não encontrada.");

			// Both path numbers are passed to the service in order (team, sequence); the result
			// flag is returned with 200.
			return new ResponseEntity<Boolean>(cadastroService.deleteEquipeResponsavel(idEquipe,seqResponsavel), HttpStatus.OK);
		} catch (BusinessException bizExc) {
			logger.error("BizExc.deleteResponsavel", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}

	/**
	 * Lists the email entries of one team, with the same full-permission and company checks as the
	 * responsibles listing.
	 */
	@GetMapping("/{empresa}/{idEquipe}/emails")
	@Operation(summary = "Retorna os emails da equipe solicitada")
	@ResponseBody
	public ResponseEntity<List<EquipeEmail>> findEmailsEquipe(@PathVariable(name = "empresa") String empresa,
			@PathVariable(name = "idEquipe") Integer idEquipe, HttpServletRequest request) {
		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null)
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");

		try {
			Boolean permissao = segurancaService.hasPermissaoByModulo(usuario.getId(), "EQUIPES");
			if (!permissao) {
				logger.error("Erro permissão ({} {})", usuario.getLogin(), "EQUIPES");
				throw new ResponseStatusException(HttpStatus.UNAUTHORIZED,
						"Usuário não possui permissão para esta ação.");
			}

			Empresa empresaDB = coreService.getEmpresaBySigla(empresa);
			if (empresaDB == null)
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Empresa não encontrada.");

			return new ResponseEntity<List<EquipeEmail>>(cadastroService.findEquipeEmails(idEquipe), HttpStatus.OK);
		} catch (BusinessException bizExc) {
			logger.error("BizExc.findEmailsEquipe", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}

	/**
	 * Saves one email entry. The service receives only the body and the caller's login, so the
	 * path's team id does not reach it.
	 */
	@PostMapping("/{empresa}/{idEquipe}/emails")
	@Operation(summary = "Atualiza o email da equipe")
	@ResponseBody
	public ResponseEntity<EquipeEmail> saveEquipeEmails(
			@PathVariable(name = "empresa") String empresa,
			@PathVariable(name = "idEquipe") Integer idEquipe,
			@RequestBody EquipeEmail email, 
			HttpServletRequest request) throws BusinessException {
		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null)
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");

		try {
			logger.debug("{} - saveEquipeEmail ({})", usuario.getLogin(), email);
			Boolean permissao = segurancaService.hasPermissaoByModulo(usuario.getId(), "EQUIPES");
			if (!permissao) {
				logger.error("Erro permissão ({} {})", usuario.getLogin(), "EQUIPES");
				throw new ResponseStatusException(HttpStatus.UNAUTHORIZED,
						"Usuário não possui permissão para esta ação.");
			}

			Empresa empresaDB = coreService.getEmpresaBySigla(empresa);
			if (empresaDB == null)
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Empresa não encontrada.");

			// Answers 201 with the entity returned by the service.
			return new ResponseEntity<EquipeEmail>(cadastroService.saveEquipeEmails(email, usuario.getLogin()),
					HttpStatus.CREATED);
		} catch (BusinessException bizExc) {
			logger.error("BizExc.saveEquipeEmail", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}

	/**
	 * Deletes one email entry addressed by team id plus its sequence number.
	 */
	@DeleteMapping("/{empresa}/{idEquipe}/emails/{sequencia}")
	@Operation(summary = "Exclui o email da equipe, retornando erro se houver ligação com outras entidades do sistema")
	public ResponseEntity<Boolean> deleteEmail(
			@PathVariable(name = "empresa") String empresa, 
			@PathVariable(name = "idEquipe") Integer idEquipe, 
			@PathVariable(name = "sequencia") Integer sequencia,
			HttpServletRequest request) throws BusinessException {
		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null)
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");

		try {
			logger.debug("{} - deleteResponsavel({})", usuario.getLogin(), idEquipe);
			Boolean permissao = segurancaService.hasPermissaoByModulo(usuario.getId(), "EQUIPES");
			if (!permissao) {
				logger.error("Erro permissão ({} {})", usuario.getLogin(), "EQUIPES");
				throw new ResponseStatusException(HttpStatus.UNAUTHORIZED,
						"Usuário não possui permissão para esta ação.");
			}

			Empresa empresaDB = coreService.getEmpresaBySigla(empresa);
			if (empresaDB == null)
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Empresa não encontrada.");

			return new ResponseEntity<Boolean>(cadastroService.deleteEquipeEmail(idEquipe,sequencia), HttpStatus.OK);
		} catch (BusinessException bizExc) {
			logger.error("BizExc.deleteEmail", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}
	
	/**
	 * Lists suppliers linked to teams of the company. It uses the same two-tier permission and the
	 * same search and lastUpdate parsing as findEquipes, but has no status parameter.
	 */
	@GetMapping("/{empresa}/fornecedores")
	@Operation(summary = "Retorna uma listagem com os fornecedores das equipes")
	@ResponseBody
	public ResponseEntity<List<Fornecedor>> findFornecedoresEquipes(
			@PathVariable(name = "empresa") String empresa, 
			HttpServletRequest request) {
		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null)
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");

		try {
			logger.debug("{} - findFornecedoresEquipes...", usuario.getLogin());
			Boolean permissao = segurancaService.hasPermissaoByModulo(usuario.getId(), "EQUIPES");
			if (!permissao) {
				// Tenta buscar a permissão de leitura
				permissao = segurancaService.hasPermissaoByModulo(usuario.getId(), "EQUIPES_LISTAGEM");
				if (!permissao) {
					logger.error("Erro permissão ({} {})", usuario.getLogin(), "EQUIPES");
					throw new ResponseStatusException(HttpStatus.UNAUTHORIZED,
							"Usuário não possui permissão para esta ação.");
				}
			}

			String searchTxt = null;
			if (request.getParameter("search") != null) {
				searchTxt = request.getParameter("search");
			}

			Empresa empresaDB = coreService.getEmpresaBySigla(empresa);
			if (empresaDB == null)
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Empresa não encontrada.");

			// Same three-format parsing as in findEquipes: the formats are tried in order and an
			// unparseable value ends as null.
			LocalDateTime lastUpdate = null;
			if (request.getParameter("lastUpdate") != null) {
				try {
					lastUpdate = LocalDateTime.parse(request.getParameter("lastUpdate"));
				} catch (DateTimeParseException dteExc) {
					lastUpdate = null;
				}
				if (lastUpdate == null) {
					try {
						DateTimeFormatter dateFmt = DateTimeFormatter.ofPattern("dd/MM/yyyy-HH:mm:ss");
						lastUpdate = LocalDateTime.parse(request.getParameter("lastUpdate"), dateFmt);
					} catch (DateTimeParseException dteExc) {
						lastUpdate = null;
					}
				}
				if (lastUpdate == null) {
					try {
						DateTimeFormatter dateFmt = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss");
						lastUpdate = LocalDateTime.parse(request.getParameter("lastUpdate"), dateFmt);
					} catch (DateTimeParseException dteExc) {
						lastUpdate = null;
					}
				}
				logger.debug("Usando lastUpdate==> {}", lastUpdate);
			}

			// The third argument is passed as null and the last as false, so no type filter is
			// applied and the default status selection is always used.
			List<Fornecedor> fornecedores = cadastroService.findFornecedoresByEquipes(empresaDB.getId(), 
					searchTxt, null, lastUpdate, false);
			
			return new ResponseEntity<List<Fornecedor>>(fornecedores, HttpStatus.OK);
		} catch (BusinessException bizExc) {
			logger.error("BizExc.findEquipes", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}

	/**
	 * Returns the distinct contract codes of the teams served by one supplier. For callers in the
	 * configured third-party group, the list is limited to teams where they appear as responsible.
	 */
	@GetMapping("/{empresa}/fornecedores/{idFornecedor}/contratos")
	@Operation(summary = "Retorna uma listagem com os contratos do fornecedor da equipe")
	@ResponseBody
	public ResponseEntity<List<String>> findContratosByFornecedor(
			@PathVariable(name = "empresa") String empresa, 
			@PathVariable(name = "idFornecedor") Integer idFornecedor, 
			HttpServletRequest request) {
		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null)
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");

		try {
			logger.debug("{} - findContratosByFornecedor({},{})...", usuario.getLogin(), empresa, idFornecedor);
			Boolean permissao = segurancaService.hasPermissaoByModulo(usuario.getId(), "EQUIPES");
			if (!permissao) {
				// Tenta buscar a permissão de leitura
				permissao = segurancaService.hasPermissaoByModulo(usuario.getId(), "EQUIPES_LISTAGEM");
				if (!permissao) {
					logger.error("Erro permissão ({} {})", usuario.getLogin(), "EQUIPES");
					throw new ResponseStatusException(HttpStatus.UNAUTHORIZED,
							"Usuário não possui permissão para esta ação.");
				}
			}

			Empresa empresaDB = coreService.getEmpresaBySigla(empresa);
			if (empresaDB == null)
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Empresa não encontrada.");
			
			// The user is reloaded by login so that the id used for group and responsible lookups
			// comes from the security service rather than from the token object.
			PublicUser user = segurancaService.getUsuarioByLogin(usuario.getLogin());
			List<UsuarioGrupo> gruposUsuario = segurancaService.findGrupoUsuariosByUsuario(user.getId());
			// Reads, per company, the group id that marks third-party users. When it is not
			// configured the value is null, the loop below is skipped and no caller is treated as
			// third party.
			Integer perfilTerceiro = (Integer) coreService.getRefValueByName(empresaDB.getId(), 
					TipoRefCode.LABORATORIO_PERFIL_TERCEIRO);

			Boolean flagTerceiro = false;
			if (perfilTerceiro != null) {
				// The caller counts as third party if any of their group memberships has that
				// group id; the scan stops at the first match.
				for (UsuarioGrupo gpu : gruposUsuario) {
					if (gpu.getId().getIdGrupoUsuario().equals(perfilTerceiro)) {
						flagTerceiro = true;
						break;
					}
				}
			}
			
			// The caller's responsible entries are loaded once, before the loop, and are only
			// consulted when flagTerceiro is true.
			List<EquipeResponsavel> responsaveis = cadastroService.findResponsaveisEquipeByUsuario(user.getId());
			ArrayList<String> contratos = new ArrayList<>();
			// The false flag is passed as the status selector, as in the supplier listing.
			List<Equipe> equipes = cadastroService.findEquipesByFornecedor(empresaDB.getId(), idFornecedor, false);
			for(Equipe eqp : equipes) {
				// Teams without a contract are skipped, and so are contracts already collected,
				// which keeps first-seen order. For example, teams with contracts X, none, X and Y
				// yield [X, Y]. The duplicate check runs before the third-party filter, so a
				// contract that is already in the list needs no second check.
				if (eqp.getContrato() == null || contratos.contains(eqp.getContrato()))
					continue;
				
				// Regra dos contratos usando a tabela de responsáveis, quando o usuário 
				// é terceiro
				if (flagTerceiro) {
					// Só inclui a equipe se ela constar na lista de responsáveis
					boolean found = false;
					// Linear search per team: a team passes when any of the caller's responsible
					// entries points to the same team id.
					for(EquipeResponsavel resp : responsaveis) {
						if (resp.getId().getIdEquipe().equals(eqp.getId())) {
							found = true;
							break;
						}
					}
					// A team with no matching entry is logged and skipped, but a later team with
					// the same contract can still add it.
					if (!found) {
						logger.debug("Terceiros: Equipe '{}', contrato '{}' ignorado...", eqp.getDescricao(), eqp.getContrato());
						continue;
					}
				}
				contratos.add(eqp.getContrato());
			}
			// An empty list, not an error, is returned when no team qualifies.
			return new ResponseEntity<List<String>>(contratos, HttpStatus.OK);
		} catch (BusinessException bizExc) {
			logger.error("BizExc.findEquipes", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}
	
}
