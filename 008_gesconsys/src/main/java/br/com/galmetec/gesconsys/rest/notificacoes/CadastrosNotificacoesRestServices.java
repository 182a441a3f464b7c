/*
 * Spring REST controller for the notification lookup records: groups, levels, status, classes,
 * subclasses and process status, all served under /api/notificacoes/cadastros/{empresa}. Each
 * record type has a list, a get-by-id, a save and a delete endpoint. List endpoints turn the
 * company acronym from the path into an id through coreService, then pass that id and an optional
 * search text to notificacaoService. The other endpoints hand the id or request body straight to
 * notificacaoService. Every handler maps a BusinessException to HTTP 400 with the exception's
 * message, and the class keeps no state of its own beyond its logger and the two injected
 * services.
 */
package br.com.galmetec.gesconsys.rest.notificacoes;

import br.com.galmetec.gesconsys.beans.geral.Empresa;
import br.com.galmetec.gesconsys.beans.notificacoes.NotificacaoClasse;
import br.com.galmetec.gesconsys.beans.notificacoes.NotificacaoGrupo;
import br.com.galmetec.gesconsys.beans.notificacoes.NotificacaoNivel;
import br.com.galmetec.gesconsys.beans.notificacoes.NotificacaoStatus;
import br.com.galmetec.gesconsys.beans.notificacoes.NotificacaoStatusProcesso;
import br.com.galmetec.gesconsys.beans.notificacoes.NotificacaoSubClasse;
import br.com.galmetec.gesconsys.beans.seguranca.PublicUser;
import br.com.galmetec.gesconsys.business.CoreService;
import br.com.galmetec.gesconsys.business.services.NotificacaoService;
import br.com.galmetec.gesconsys.exceptions.BusinessException;
import br.com.galmetec.gesconsys.rest.BaseRestService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;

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
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

/**
 * Spring registers this class as a controller bean, and each handler's path is appended to the
 * base mapping below. getUsuarioByJWT comes from BaseRestService; its handling of the request is
 * not in this class, and the code here only checks whether its result is null.
 */
@RestController
@Tag(name = "notificações", description = "REST Services para Cadastros das Notificações")
@RequestMapping(value = { "/api/notificacoes/cadastros" })
public class CadastrosNotificacoesRestServices extends BaseRestService {

	// The logger is shared by all handlers. It writes debug traces on entry and error entries
	// before a BusinessException becomes a 400.
	private static Logger logger = LoggerFactory.getLogger(CadastrosNotificacoesRestServices.class);

	// The list endpoints use this service only to resolve the {empresa} acronym into an Empresa
	// whose id scopes the query.
	@Autowired
	private CoreService coreService;
	// Every read, save and delete in this controller is delegated to this service; the handlers
	// only add caller checks and map errors to status codes.
	@Autowired
	private NotificacaoService notificacaoService;


	// Lists notification groups for one company. The order is caller check, then optional search
	// text, then company resolution, then the query. Any step that throws a BusinessException ends
	// in 400.
	@GetMapping(value = "/{empresa}/grupos")
	@Operation(summary = "Busca os ciclos de monitoração de ativos.")
	public ResponseEntity<List<NotificacaoGrupo>> findGrupos(@PathVariable(name = "empresa") String empresa,
            HttpServletRequest request) {
		// A null user from the JWT lookup ends the request with 401 before any service call. The
		// throw sits outside the try, so it reaches Spring as is and is not turned into a 400.
		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null) {
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
		}
		// Only BusinessException is caught here; any other runtime exception raised by the
		// services propagates unchanged to Spring's error handling.
		try {
			logger.debug("findGrupos()");
			// search stays null when the query string has no search parameter. A request like
			// ?search= with nothing after it yields an empty string, not null, and the service
			// receives that as is.
			String search = null;
			if(request.getParameter("search") != null) {
				search = request.getParameter("search");
			}
			
			// Obter Empresa...
			if(empresa == null)
				throw new BusinessException("Empresa não foi informada.");
			// The path segment is treated as the company acronym. An unknown acronym gives null,
			// which is turned into a BusinessException below and so into a 400 naming the acronym.
			Empresa emp = coreService.getEmpresaBySigla(empresa);
			if(emp == null)
				throw new BusinessException(String.format("Empresa '%s' não foi encontrada.", empresa));
						
			// The query is scoped by the resolved company's id, not by the raw path text. Whatever
			// list the service returns, empty or not, is sent back with 200.
			List<NotificacaoGrupo> grupos = notificacaoService.findGrupos(emp.getId(), search);
			
			return ResponseEntity.ok().body(grupos);
		} catch (BusinessException bizExc) {
			logger.error("BizExc.findGrupos", bizExc);
			// The client sees only the BusinessException's message as the 400 reason; the stack
			// trace goes to the log line above.
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}				
	}

	// Fetches one group by idGrupo alone. The {empresa} segment is matched by the route but is not
	// bound to a parameter, so the company plays no part in this lookup.
	@GetMapping(value = "/{empresa}/grupos/{idGrupo}")
	@Operation(summary = "Busca o grupo de notificação conforme seu identificador.")
	public ResponseEntity<NotificacaoGrupo> getGrupoById(
			@PathVariable(name = "idGrupo") Integer idGrupo,
			HttpServletRequest request) {

		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null) {
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
		}

		try {
			// The debug line records the caller's login together with the requested id, so a trace
			// shows who asked for which record.
			logger.debug("getGrupoById({},{})", usuario.getLogin(), idGrupo);
			// The service result goes into the body with 200. If the service returns null,
			// Spring's ResponseEntity sends 200 with an empty body rather than 404.
			return ResponseEntity.ok().body(notificacaoService.getGrupoById(idGrupo));
		} catch (BusinessException bizExc) {
			logger.error("BizExc.getGrupoById", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}

	}
	
	// Saves a group from the JSON body. The caller must resolve from the JWT. The {empresa}
	// parameter is bound, but only the body and the login reach the service, so any company link
	// must come from the body.
	@PostMapping(value = "/{empresa}/grupos")
	@Operation(summary = "Salva o ciclo de monitoração de ativo.")
	public ResponseEntity<NotificacaoGrupo> saveGrupo(@PathVariable(name = "empresa") String empresa,
			@RequestBody NotificacaoGrupo grupo, 
			HttpServletRequest request) throws BusinessException {

		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null) {
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
		}

		try {
			// The caller's login travels with the entity, so the service receives both the data
			// and who submitted it.
			NotificacaoGrupo grupoDB = notificacaoService.saveGrupo(grupo, usuario.getLogin());
			// Every successful save answers 201 with the entity the service returned, whether or
			// not the body already carried an id.
			return ResponseEntity.status(HttpStatus.CREATED).body(grupoDB);
		} catch (BusinessException bizExc) {
			logger.error("BizExc.saveCiclo", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}	
	
	// The delete path uses the singular segment "grupo", while list, read and save use "grupos".
	// Clients must call exactly this path, or the request will not match this handler.
	@DeleteMapping(value = "/{empresa}/grupo/{idGrupo}")
	@Operation(summary = "Deleta o grupo de notificação de acordo com seu identificador.")
	public ResponseEntity<Boolean> deleteGrupo(@PathVariable("idGrupo") Integer idGrupo) throws BusinessException {
		try {
			logger.debug("deleteGrupo({})", idGrupo);
			// The Boolean returned by the service becomes the response body under 200. A false
			// result is still a 200, so clients must read the body to learn the outcome.
			return new ResponseEntity<Boolean>(notificacaoService.deleteGrupo(idGrupo), HttpStatus.OK);
		} catch (BusinessException bizExc) {
			logger.error("BizExc.deleteGrupo", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}	
	
	
	// Lists notification levels for one company. It follows the same steps as the group listing:
	// caller check, optional search text, company resolution by acronym, then a query scoped by
	// company id.
	@GetMapping(value = "/{empresa}/niveis")
	@Operation(summary = "Busca os ciclos de monitoração de ativos.")
	public ResponseEntity<List<NotificacaoNivel>> findNiveis(@PathVariable(name = "empresa") String empresa,
            HttpServletRequest request) {
		// Without a resolvable user the request stops here with 401, before the search text is
		// read or the company is looked up.
		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null) {
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
		}
		try {
			logger.debug("findNiveis()");
			String search = null;
			if(request.getParameter("search") != null) {
				search = request.getParameter("search");
			}
			
			// Obter Empresa...
			if(empresa == null)
				throw new BusinessException("Empresa não foi informada.");
			// The company is resolved from the acronym before the query, because the level query
			// takes the company id and not the acronym.
			Empresa emp = coreService.getEmpresaBySigla(empresa);
			if(emp == null)
				throw new BusinessException(String.format("Empresa '%s' não foi encontrada.", empresa));
						
			// The search text, null or not, is passed on with the company id. Any filtering
			// happens in notificacaoService.
			List<NotificacaoNivel> niveis = notificacaoService.findNiveis(emp.getId(), search);
			
			return ResponseEntity.ok().body(niveis);
		} catch (BusinessException bizExc) {
			logger.error("BizExc.findNiveis", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}				
	}

	// Fetches one level by idNivel only; as with groups, the company segment in the route does not
	// affect the lookup.
	@GetMapping(value = "/{empresa}/niveis/{idNivel}")
	@Operation(summary = "Busca o nível de notificação conforme seu identificador.")
	public ResponseEntity<NotificacaoNivel> getNivelById(
			@PathVariable(name = "idNivel") Integer idNivel,
			HttpServletRequest request) {

		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null) {
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
		}

		try {
			logger.debug("getNivelById({},{})", usuario.getLogin(), idNivel);
			// A BusinessException thrown by getNivelById, for example for an id the service
			// rejects, is turned into 400 by the catch below.
			return ResponseEntity.ok().body(notificacaoService.getNivelById(idNivel));
		} catch (BusinessException bizExc) {
			logger.error("BizExc.getNivelById", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}

	}
	
	// Saves a level from the request body on behalf of the authenticated caller and answers 201
	// with the stored entity.
	@PostMapping(value = "/{empresa}/niveis")
	@Operation(summary = "Salva o ciclo de monitoração de ativo.")
	public ResponseEntity<NotificacaoNivel> saveNivel(@PathVariable(name = "empresa") String empresa,
			@RequestBody NotificacaoNivel nivel, 
			HttpServletRequest request) throws BusinessException {

		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null) {
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
		}

		try {
			// The service receives the body and the caller's login; the {empresa} path value is
			// not passed along.
			NotificacaoNivel nivelDB = notificacaoService.saveNivel(nivel, usuario.getLogin());
			return ResponseEntity.status(HttpStatus.CREATED).body(nivelDB);
		} catch (BusinessException bizExc) {
			logger.error("BizExc.saveCiclo", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}	
	
	// The delete path uses the singular segment "nivel", unlike the plural "niveis" used by list,
	// read and save.
	@DeleteMapping(value = "/{empresa}/nivel/{idNivel}")
	@Operation(summary = "Deleta o nível de notificação de acordo com seu identificador.")
	public ResponseEntity<Boolean> deleteNivel(@PathVariable("idNivel") Integer idNivel) throws BusinessException {
		try {
			logger.debug("deleteNivel({})", idNivel);
			// The service's Boolean goes back as the body with 200. A BusinessException becomes
			// 400 instead.
			return new ResponseEntity<Boolean>(notificacaoService.deleteNivel(idNivel), HttpStatus.OK);
		} catch (BusinessException bizExc) {
			logger.error("BizExc.deleteNivel", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}	

	// Lists notification status entries for one company, with the same flow as the other list
	// endpoints: 401 when there is no user, 400 for a missing or unknown company.
	@GetMapping(value = "/{empresa}/status")
	@Operation(summary = "Busca os ciclos de monitoração de ativos.")
	public ResponseEntity<List<NotificacaoStatus>> findStatus(@PathVariable(name = "empresa") String empresa,
            HttpServletRequest request) {
		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null) {
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
		}
		try {
			logger.debug("findStatus()");
			String search = null;
			if(request.getParameter("search") != null) {
				search = request.getParameter("search");
			}
			
			// Obter Empresa...
			if(empresa == null)
				throw new BusinessException("Empresa não foi informada.");
			Empresa emp = coreService.getEmpresaBySigla(empresa);
			if(emp == null)
				throw new BusinessException(String.format("Empresa '%s' não foi encontrada.", empresa));
						
			// The status list is queried by the resolved company id and the optional search text,
			// then returned as is with 200.
			List<NotificacaoStatus> status = notificacaoService.findStatus(emp.getId(), search);
			
			return ResponseEntity.ok().body(status);
		} catch (BusinessException bizExc) {
			logger.error("BizExc.findGrupos", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}				
	}
	
	// Fetches one status by idStatus; the result depends only on that id.
	@GetMapping(value = "/{empresa}/status/{idStatus}")
	@Operation(summary = "Busca o status de notificação conforme seu identificador.")
	public ResponseEntity<NotificacaoStatus> getStatusById(
			@PathVariable(name = "idStatus") Integer idStatus,
			HttpServletRequest request) {

		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null) {
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
		}

		try {
			logger.debug("getStatusById({},{})", usuario.getLogin(), idStatus);
			// A null result is returned with 200 and no body; only a BusinessException leads to
			// 400.
			return ResponseEntity.ok().body(notificacaoService.getStatusById(idStatus));
		} catch (BusinessException bizExc) {
			logger.error("BizExc.getStatusById", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}

	}
	
	// Saves a status entry and answers 201 with the entity the service returned.
	@PostMapping(value = "/{empresa}/status")
	@Operation(summary = "Salva o ciclo de monitoração de ativo.")
	public ResponseEntity<NotificacaoStatus> saveStatus(@PathVariable(name = "empresa") String empresa,
			@RequestBody NotificacaoStatus status, 
			HttpServletRequest request) throws BusinessException {

		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null) {
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
		}

		try {
			// The caller's login comes from the Usuario resolved above, so this line is reached
			// only for a request with a resolvable user.
			NotificacaoStatus statusDB = notificacaoService.saveStatus(status, usuario.getLogin());
			return ResponseEntity.status(HttpStatus.CREATED).body(statusDB);
		} catch (BusinessException bizExc) {
			logger.error("BizExc.saveCiclo", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}	
	
	// Here delete shares the exact path "status/{idStatus}" with get-by-id; Spring tells the two
	// apart by HTTP method alone.
	@DeleteMapping(value = "/{empresa}/status/{idStatus}")
	@Operation(summary = "Deleta o status de notificação de acordo com seu identificador.")
	public ResponseEntity<Boolean> deleteStatus(@PathVariable("idStatus") Integer idStatus) throws BusinessException {
		try {
			logger.debug("deleteCiclo({})", idStatus);
			// The Boolean outcome from deleteStatus becomes the 200 body.
			return new ResponseEntity<Boolean>(notificacaoService.deleteStatus(idStatus), HttpStatus.OK);
		} catch (BusinessException bizExc) {
			logger.error("BizExc.deleteCiclo", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}	
	
	// Lists notification classes for one company. The company acronym is resolved to an id first,
	// so an unknown acronym yields 400 before any class query runs.
	@GetMapping(value = "/{empresa}/classes")
	@Operation(summary = "Busca os ciclos de monitoração de ativos.")
	public ResponseEntity<List<NotificacaoClasse>> findClasses(@PathVariable(name = "empresa") String empresa,
            HttpServletRequest request) {
		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null) {
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
		}
		try {
			logger.debug("findClasses()");
			String search = null;
			if(request.getParameter("search") != null) {
				search = request.getParameter("search");
			}
			
			// Obter Empresa...
			if(empresa == null)
				throw new BusinessException("Empresa não foi informada.");
			Empresa emp = coreService.getEmpresaBySigla(empresa);
			if(emp == null)
				throw new BusinessException(String.format("Empresa '%s' não foi encontrada.", empresa));
						
			// The class query is named findNotificacoesClasse in the service but takes the same
			// company id and search arguments as the other list queries.
			List<NotificacaoClasse> classes = notificacaoService.findNotificacoesClasse(emp.getId(), search);
			
			return ResponseEntity.ok().body(classes);
		} catch (BusinessException bizExc) {
			logger.error("BizExc.findClasses", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}				
	}

	// Fetches one class by idClasse through getNotificacaoClasseById; the {empresa} segment only
	// has to match the route.
	@GetMapping(value = "/{empresa}/classes/{idClasse}")
	@Operation(summary = "Busca a classe de notificação conforme seu identificador.")
	public ResponseEntity<NotificacaoClasse> getClasseById(
			@PathVariable(name = "idClasse") Integer idClasse,
			HttpServletRequest request) {

		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null) {
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
		}

		try {
			logger.debug("getClasseById({},{})", usuario.getLogin(), idClasse);
			// The class returned by the service, or null, becomes the 200 body.
			return ResponseEntity.ok().body(notificacaoService.getNotificacaoClasseById(idClasse));
		} catch (BusinessException bizExc) {
			logger.error("BizExc.getClasseById", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}

	}
	
	// Saves a class from the body for the authenticated caller; success is always reported as 201.
	@PostMapping(value = "/{empresa}/classes")
	@Operation(summary = "Salva o ciclo de monitoração de ativo.")
	public ResponseEntity<NotificacaoClasse> saveClasse(@PathVariable(name = "empresa") String empresa,
			@RequestBody NotificacaoClasse classe, 
			HttpServletRequest request) throws BusinessException {

		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null) {
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
		}

		try {
			// saveNotificacaoClasse receives the class and the caller's login; its
			// BusinessException becomes 400 below.
			NotificacaoClasse classeDB = notificacaoService.saveNotificacaoClasse(classe, usuario.getLogin());
			return ResponseEntity.status(HttpStatus.CREATED).body(classeDB);
		} catch (BusinessException bizExc) {
			logger.error("BizExc.saveCiclo", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}	
	
	// The delete path uses the singular segment "classe", while the other class endpoints use
	// "classes".
	@DeleteMapping(value = "/{empresa}/classe/{idClasse}")
	@Operation(summary = "Deleta a classe de notificação de acordo com seu identificador.")
	public ResponseEntity<Boolean> deleteClasse(@PathVariable("idClasse") Integer idClasse) throws BusinessException {
		try {
			logger.debug("deleteClasse({})", idClasse);
			// The Boolean from deleteNotificacaoClasse is returned under 200.
			return new ResponseEntity<Boolean>(notificacaoService.deleteNotificacaoClasse(idClasse), HttpStatus.OK);
		} catch (BusinessException bizExc) {
			logger.error("BizExc.deleteCiclo", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}	

	// Lists notification subclasses for one company. The path segment is "subClasses" with a
	// capital C, and Spring's path matching is case-sensitive by default.
	@GetMapping(value = "/{empresa}/subClasses")
	@Operation(summary = "Busca as Subclasses de Notificação.")
	public ResponseEntity<List<NotificacaoSubClasse>> findSubClasses(@PathVariable(name = "empresa") String empresa,
			HttpServletRequest request) {
		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null) {
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
		}
		try {
			logger.debug("findSubClasses()");
			String search = null;
			if(request.getParameter("search") != null) {
				search = request.getParameter("search");
			}
			
			// Obter Empresa...
			if(empresa == null)
				throw new BusinessException("Empresa não foi informada.");
			Empresa emp = coreService.getEmpresaBySigla(empresa);
			if(emp == null)
				throw new BusinessException(String.format("Empresa '%s' não foi encontrada.", empresa));
						
			// Subclasses are queried by company id and the optional search text. The result is
			// returned directly, and an empty list is still a 200.
			List<NotificacaoSubClasse> subclasses = notificacaoService.findNotificacoesSubclasse(emp.getId(), search);
			
			return ResponseEntity.ok().body(subclasses);
		} catch (BusinessException bizExc) {
			logger.error("BizExc.findSubClasses", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}				
	}

	// Fetches one subclass by idSubClasse; the company segment is not used in the lookup.
	@GetMapping(value = "/{empresa}/subClasses/{idSubClasse}")
	@Operation(summary = "Busca a sub-classe de notificação conforme seu identificador.")
	public ResponseEntity<NotificacaoSubClasse> getSubClasseById(
			@PathVariable(name = "idSubClasse") Integer idSubClasse,
			HttpServletRequest request) {

		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null) {
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
		}

		try {
			logger.debug("getSubClasseById({},{})", usuario.getLogin(), idSubClasse);
			// A BusinessException from getNotificacaoSubclasseById, caught below, is the only
			// failure mapped to 400.
			return ResponseEntity.ok().body(notificacaoService.getNotificacaoSubclasseById(idSubClasse));
		} catch (BusinessException bizExc) {
			logger.error("BizExc.getSubClasseById", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}

	}
	
	// Saves a subclass from the body; the user check must pass before the service is called.
	@PostMapping(value = "/{empresa}/subClasses")
	@Operation(summary = "Salva o ciclo de monitoração de ativo.")
	public ResponseEntity<NotificacaoSubClasse> saveSubClasse(@PathVariable(name = "empresa") String empresa,
			@RequestBody NotificacaoSubClasse subClasse, 
			HttpServletRequest request) throws BusinessException {

		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null) {
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
		}

		try {
			// The subclass and the caller's login go to saveNotificacaoSubclasse, and its result
			// is returned with 201.
			NotificacaoSubClasse subClasseDB = notificacaoService.saveNotificacaoSubclasse(subClasse, usuario.getLogin());
			return ResponseEntity.status(HttpStatus.CREATED).body(subClasseDB);
		} catch (BusinessException bizExc) {
			logger.error("BizExc.saveCiclo", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}	
	
	// The delete path uses the singular "subClasse", unlike the plural "subClasses" of the other
	// subclass endpoints.
	@DeleteMapping(value = "/{empresa}/subClasse/{idSubClasse}")
	@Operation(summary = "Deleta a sub-classe de notificação de acordo com seu identificador.")
	public ResponseEntity<Boolean> deleteSubclasse(@PathVariable("idSubClasse") Integer idSubClasse) throws BusinessException {
		try {
			logger.debug("deleteCiclo({})", idSubClasse);
			// The Boolean from deleteNotificacaoSubclasse becomes the 200 body.
			return new ResponseEntity<Boolean>(notificacaoService.deleteNotificacaoSubclasse(idSubClasse), HttpStatus.OK);
		} catch (BusinessException bizExc) {
			logger.error("BizExc.deleteCiclo", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}

	// Lists process status entries for one company under the "statusDoProcesso" segment, following
	// the same check, resolve and query steps as the other lists.
	@GetMapping(value = "/{empresa}/statusDoProcesso")
	@Operation(summary = "Busca os ciclos de monitoração de ativos.")
	public ResponseEntity<List<NotificacaoStatusProcesso>> findStatusDoProcesso(@PathVariable(name = "empresa") String empresa,
            HttpServletRequest request) {
		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null) {
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
		}
		try {
			logger.debug("findStatusDoProcesso()");
			String search = null;
			if(request.getParameter("search") != null) {
				search = request.getParameter("search");
			}
			
			// Obter Empresa...
			if(empresa == null)
				throw new BusinessException("Empresa não foi informada.");
			Empresa emp = coreService.getEmpresaBySigla(empresa);
			if(emp == null)
				throw new BusinessException(String.format("Empresa '%s' não foi encontrada.", empresa));
						
			// The query uses the resolved company id and the optional search text, and its list
			// goes back with 200.
			List<NotificacaoStatusProcesso> statusdoprocesso = notificacaoService.findNotificacoesStatusProcesso(emp.getId(), search);
			
			return ResponseEntity.ok().body(statusdoprocesso);
		} catch (BusinessException bizExc) {
			logger.error("BizExc.findStatusDoProcesso", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}				
	}

	
	// Fetches one process status by idStatusDoProcesso; only the id reaches the service.
	@GetMapping(value = "/{empresa}/statusDoProcesso/{idStatusDoProcesso}")
	@Operation(summary = "Busca o status do processo de notificação conforme seu identificador.")
	public ResponseEntity<NotificacaoStatusProcesso> getStatusDoProcessoById(
			@PathVariable(name = "idStatusDoProcesso") Integer idStatusDoProcesso,
			HttpServletRequest request) {

		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null) {
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
		}

		try {
			logger.debug("getStatusDoProcessoById({},{})", usuario.getLogin(), idStatusDoProcesso);
			// The entity returned by getNotificacaoStatusProcessoById, or null, is sent with 200.
			return ResponseEntity.ok().body(notificacaoService.getNotificacaoStatusProcessoById(idStatusDoProcesso));
		} catch (BusinessException bizExc) {
			logger.error("BizExc.getStatusDoProcessoById", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}

	}
	
	// Saves a process status entry and answers 201 with what saveNotificacaoStatusProcesso
	// returns.
	@PostMapping(value = "/{empresa}/statusDoProcesso")
	@Operation(summary = "Salva o ciclo de monitoração de ativo.")
	public ResponseEntity<NotificacaoStatusProcesso> saveStatusDoProcesso(@PathVariable(name = "empresa") String empresa,
			@RequestBody NotificacaoStatusProcesso statusDoProcesso, 
			HttpServletRequest request) throws BusinessException {

		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null) {
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
		}

		try {
			// The caller's login is passed with the entity, as in every save endpoint of this
			// controller.
			NotificacaoStatusProcesso statusDoProcessoDB = notificacaoService.saveNotificacaoStatusProcesso(statusDoProcesso, usuario.getLogin());
			return ResponseEntity.status(HttpStatus.CREATED).body(statusDoProcessoDB);
		} catch (BusinessException bizExc) {
			logger.error("BizExc.saveCiclo", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}	
	
	// As with status, delete shares its path with get-by-id, and Spring routes between them by
	// HTTP method alone.
	@DeleteMapping(value = "/{empresa}/statusDoProcesso/{idStatusDoProcesso}")
	@Operation(summary = "Deleta o status do processo de notificação de acordo com seu identificador.")
	public ResponseEntity<Boolean> deleteStatusProcesso(@PathVariable("idStatusDoProcesso") Integer idStatusDoProcesso) throws BusinessException {
		try {
			logger.debug("deleteCiclo({})", idStatusDoProcesso);
			// The Boolean outcome of deleteNotificacaoStatusProcesso is returned under 200, and a
			// BusinessException becomes 400.
			return new ResponseEntity<Boolean>(notificacaoService.deleteNotificacaoStatusProcesso(idStatusDoProcesso), HttpStatus.OK);
		} catch (BusinessException bizExc) {
			logger.error("BizExc.deleteCiclo", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}	

}
