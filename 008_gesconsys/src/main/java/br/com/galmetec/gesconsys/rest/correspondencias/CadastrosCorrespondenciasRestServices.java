/*
 * Provides HTTP endpoints that list, fetch, save and delete three kinds of correspondence
 * templates (minuta, assinatura and numeração), and that delete an obrigação reference from a
 * correspondence. Where a handler needs a company id, it turns the company acronym in the path
 * into an Empresa through CoreService. Where it needs a caller, it reads the user from the
 * request's JWT through the inherited getUsuarioByJWT. The work itself is handed to
 * CorrespondenciaService. Save handlers and the reference delete look the caller up again by login
 * through SegurancaService to get the user id the service receives. BusinessException, and in the
 * GET handlers any exception, becomes an HTTP 400 carrying the exception message.
 */
package br.com.galmetec.gesconsys.rest.correspondencias;

import br.com.galmetec.gesconsys.beans.correspondencia.ModeloAssinatura;
import br.com.galmetec.gesconsys.beans.correspondencia.ModeloMinuta;
import br.com.galmetec.gesconsys.beans.correspondencia.ModeloNumeracao;
import br.com.galmetec.gesconsys.beans.geral.Empresa;
import br.com.galmetec.gesconsys.beans.seguranca.PublicUser;
import br.com.galmetec.gesconsys.business.CoreService;
import br.com.galmetec.gesconsys.business.services.CorrespondenciaService;
import br.com.galmetec.gesconsys.business.services.SegurancaService;
import br.com.galmetec.gesconsys.exceptions.BusinessException;
import br.com.galmetec.gesconsys.rest.BaseRestService;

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
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

/**
 * Routes sit under /api/cadastros/crp and always begin with the company acronym. Single-item
 * routes put the numeric id before the collection name, so GET
 * /api/cadastros/crp/ABC/7/modelosMinuta fetches minuta template 7.
 */
@RestController
@io.swagger.v3.oas.annotations.tags.Tag(description = "REST Services para cadastros correspondências", name = "correspondencias")
@RequestMapping("/api/cadastros/crp")
public class CadastrosCorrespondenciasRestServices extends BaseRestService{
	
	/**
	 * One static logger serves every handler: debug lines trace the inputs, and error lines record
	 * the exception before it is turned into a 400.
	 */
	private static Logger logger = LoggerFactory.getLogger(CadastrosCorrespondenciasRestServices.class);
	
	/**
	 * Used only to resolve the company acronym from the path into an Empresa, whose id scopes the
	 * list queries and the reference deletion.
	 */
	@Autowired 
	private CoreService coreService;
	
	/**
	 * Performs every lookup, save and delete; the handlers add only user and company checks and
	 * the translation of errors into HTTP statuses.
	 */
	@Autowired 
	private CorrespondenciaService correspondenciaService;

	/**
	 * Maps the login taken from the JWT user to the stored user, whose id is passed to the service
	 * as the acting user in saves and in the reference deletion.
	 */
	@Autowired 
	private SegurancaService segurancaService;
	
	/************************/
	/* SERVIÇOS MODELO MINUTA */
	/************************/
	
	@GetMapping(value = "/{empresa}/modelosMinuta")
    @io.swagger.v3.oas.annotations.Operation(summary = "Busca os modelos de minuta conforme seu identificador.")
	@ResponseBody
	public ResponseEntity<List<ModeloMinuta>> findModelosMinuta(HttpServletRequest request, @PathVariable String empresa,@RequestParam(required = false) Integer idArea,@RequestParam(required = false) Integer idEntidade) {
		// The user check sits outside the try block, so its 400 is thrown unchanged instead of
		// being caught and rewrapped by the generic catch below.
		PublicUser usuario = getUsuarioByJWT(request);
		if(usuario == null){
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Usuário não encontrado.");
		}
		logger.debug("API findModelosMinuta (empresa={}, idArea={} idEntidade={})...", empresa,idArea, idEntidade);
		try {
			// An unknown acronym yields null here. The resulting 400 is thrown inside the try
			// block, so catch (Exception) below catches it and throws a new 400 whose reason is
			// that exception's message text.
			Empresa emp = coreService.getEmpresaBySigla(empresa);
			if(emp == null){
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, String.format("Empresa %s não encontrada.", empresa));
			}
			// idArea and idEntidade are optional query parameters and reach the service as null
			// when omitted. For example, ?idArea=3 passes (company id, 3, null); the service
			// decides how null filters are applied.
			List<ModeloMinuta> minutas = correspondenciaService.findModelosMinuta(emp.getId(),idArea, idEntidade);
			return new ResponseEntity<List<ModeloMinuta>>(minutas, HttpStatus.OK);
		} catch (BusinessException bizExc) {
			logger.error("findModelosMinuta.findModelosMinuta", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		} catch (Exception exc) {
			logger.error("exc.findModelosMinuta", exc);
			// Any other failure, including the company-not-found exception above, is reported as
			// 400 rather than as a server error.
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, exc.getMessage());
		}
	}
	
	/**
	 * Saves the request body as sent and answers 201 with the entity the service returns. The
	 * company path segment is only logged, so it does not set which company the template belongs
	 * to.
	 */
	@PostMapping(value = "/{empresa}/modelosMinuta")
	@io.swagger.v3.oas.annotations.Operation(summary = "Salva os modelos de minuta de correspondência")
    public ResponseEntity<ModeloMinuta> saveModeloMinuta(@PathVariable String empresa,@RequestBody ModeloMinuta modelos, HttpServletRequest request)
			          throws BusinessException { 
		try{
			logger.debug("saveModeloMinuta({}, {})", empresa, modelos);
			// The user check runs inside the try block, but only BusinessException is caught, so
			// the 400 for a missing user propagates unchanged.
			PublicUser usuario = getUsuarioByJWT(request);

			if (usuario == null) {
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Usuário não encontrado.");
			}

			// Re-reads the user by login because the service needs the stored user's id. For
			// example, a JWT user with login "ana" is looked up, and that record's id is passed
			// along with the template.
			PublicUser usr = segurancaService.getUsuarioByLogin(usuario.getLogin());
			return new ResponseEntity<ModeloMinuta>(correspondenciaService.saveModeloMinuta(modelos, usr.getId()), HttpStatus.CREATED);
		} catch(BusinessException bizExc){
			logger.error("BizExc.saveModeloMinuta", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}		
		
	}  
	 
	
	/**
	 * Fetches by id alone; the company segment appears only in the debug line. BusinessException
	 * and every other exception both become a 400.
	 */
	@GetMapping(value = "/{empresa}/{idModeloMinuta}/modelosMinuta")
    @io.swagger.v3.oas.annotations.Operation(summary = "Busca o modelo de minuta conforme seu identificador.")
	@ResponseBody
	public ResponseEntity<ModeloMinuta> getModeloMinutaById(HttpServletRequest request, @PathVariable String empresa, @PathVariable(name = "idModeloMinuta") Integer idModeloMinuta) {
		logger.debug("API getModeloMinutaById (idModeloMinuta={}, {}", empresa, idModeloMinuta);
		try {
			ModeloMinuta modelos = correspondenciaService.getModeloById(idModeloMinuta);
			return new ResponseEntity<ModeloMinuta>(modelos,  HttpStatus.OK);
		} catch (BusinessException bizExc) {
			logger.error("getModeloMinutaById.getModeloMinutaById", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		} catch (Exception exc) {
			logger.error("exc.getModeloMinutaById", exc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, exc.getMessage());
		}
	}
	 
	
	/**
	 * Deletes by id alone and answers 200 with true when the service returns normally.
	 * BusinessException becomes a 400; other exceptions are not caught here and propagate to the
	 * framework.
	 */
	@DeleteMapping(value = "/{empresa}/{idModeloMinuta}/modelosMinuta")
    @io.swagger.v3.oas.annotations.Operation(summary = "Deleta o modelo de minuta de acordo com seu ID.")
	public ResponseEntity<Boolean> deleteModeloMinuta(@PathVariable String empresa, @PathVariable(name = "idModeloMinuta") Integer idModeloMinuta, HttpServletRequest request)
		      throws BusinessException {
		try{
			logger.debug("deleteModeloMinuta({}, {})", empresa, idModeloMinuta);
			correspondenciaService.deleteModeloMinuta(idModeloMinuta);
			return new ResponseEntity<Boolean>(true, HttpStatus.OK);
		} catch(BusinessException bizExc){
			logger.error("BizExc.deleteModeloMinuta", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}
	
	/***************************/
	/* SERVIÇOS MODELO ASSINATURA */
	/***************************/
	
	@GetMapping(value = "/{empresa}/modelosAssinatura")
    @io.swagger.v3.oas.annotations.Operation(summary = "Busca os modelos de assinatura conforme seu identificador.")
	@ResponseBody
	public ResponseEntity<List<ModeloAssinatura>> findModeloAssinatura(HttpServletRequest request, @PathVariable String empresa) {
		// Unlike the minuta and numeração listings, this handler takes no area or entity filters
		// and does not read the JWT user. It lists by company id only, and the missing-company 400
		// is rewrapped by catch (Exception) as in the minuta listing.
		logger.debug("API findModeloAssinatura (empresa={})...", empresa);
		try {
			Empresa emp = coreService.getEmpresaBySigla(empresa);
			if(emp == null){
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, String.format("Empresa %s não encontrada.", empresa));
			}
			List<ModeloAssinatura> modelos = correspondenciaService.findModelosAssinatura(emp.getId());
			return new ResponseEntity<List<ModeloAssinatura>>(modelos, HttpStatus.OK);
		} catch (BusinessException bizExc) {
			logger.error("findModeloAssinatura.findModeloAssinatura", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		} catch (Exception exc) {
			logger.error("exc.findModeloAssinatura", exc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, exc.getMessage());
		}
	}
	
	/**
	 * Follows the same flow as the minuta save: the user comes from the JWT and is looked up again
	 * by login, the template is saved with that user id, and the response is 201 with the saved
	 * entity.
	 */
	@PostMapping(value = "/{empresa}/modelosAssinatura")
	@io.swagger.v3.oas.annotations.Operation(summary = "Salva os modelos de assinatura de correspondência")
    public ResponseEntity<ModeloAssinatura> saveModeloAssinatura(@PathVariable String empresa,@RequestBody ModeloAssinatura modelos, HttpServletRequest request)
			          throws BusinessException { 
		try{
			logger.debug("saveModeloAssinatura({}, {})", empresa, modelos);
			// As in the minuta save, a missing user's 400 escapes the BusinessException catch
			// unchanged.
			PublicUser usuario = getUsuarioByJWT(request);

			if (usuario == null) {
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Usuário não encontrado.");
			}

			PublicUser usr = segurancaService.getUsuarioByLogin(usuario.getLogin());
			return new ResponseEntity<ModeloAssinatura>(correspondenciaService.saveModeloAssinatura(modelos, usr.getId()), HttpStatus.CREATED);
		} catch(BusinessException bizExc){
			logger.error("BizExc.saveModeloAssinatura", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}		
		
	}  
	 
	
	/**
	 * Follows the same pattern as the minuta lookup: search by id alone, with every failure mapped
	 * to a 400.
	 */
	@GetMapping(value = "/{empresa}/{idModeloAssinatura}/modelosAssinatura")
    @io.swagger.v3.oas.annotations.Operation(summary = "Busca o modelo de assinatura conforme seu identificador.")
	@ResponseBody
	public ResponseEntity<ModeloAssinatura> getModeloAssinaturaById(HttpServletRequest request, @PathVariable String empresa, @PathVariable(name = "idModeloAssinatura") Integer idModeloAssinatura) {
		logger.debug("API getModeloAssinaturaById (idModeloAssinatura={}, {}", empresa, idModeloAssinatura);
		try {
			ModeloAssinatura modelos = correspondenciaService.getModeloAssinaturaById(idModeloAssinatura);
			return new ResponseEntity<ModeloAssinatura>(modelos,  HttpStatus.OK);
		} catch (BusinessException bizExc) {
			logger.error("getModeloAssinaturaById.getModeloAssinaturaById", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		} catch (Exception exc) {
			logger.error("exc.getModeloAssinaturaById", exc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, exc.getMessage());
		}
	}
	 
	
	/**
	 * Follows the same pattern as the minuta delete: true with 200 on success, and only
	 * BusinessException translated to a 400.
	 */
	@DeleteMapping(value = "/{empresa}/{idModeloAssinatura}/modelosAssinatura")
    @io.swagger.v3.oas.annotations.Operation(summary = "Deleta o modelo de assinatura de acordo com seu ID.")
	public ResponseEntity<Boolean> deleteModeloAssinatura(@PathVariable String empresa, @PathVariable(name = "idModeloAssinatura") Integer idModeloAssinatura, HttpServletRequest request)
		      throws BusinessException {
		try{
			logger.debug("deleteModeloAssinatura({}, {})", empresa, idModeloAssinatura);
			correspondenciaService.deleteModeloAssinatura(idModeloAssinatura);
			return new ResponseEntity<Boolean>(true, HttpStatus.OK);
		} catch(BusinessException bizExc){
			logger.error("BizExc.deleteModeloAssinatura", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}
	

	/***************************/
	/* SERVIÇOS MODELO NUMERAÇÃO  */
	/***************************/
	
	@GetMapping(value = "/{empresa}/modelosNumeracao")
    @io.swagger.v3.oas.annotations.Operation(summary = "Busca os modelos de numeração conforme seu identificador.")
	@ResponseBody
	public ResponseEntity<List<ModeloNumeracao>> findModelosNumeracao(HttpServletRequest request, @PathVariable String empresa, @RequestParam(name = "idArea",required = false) Integer idArea, @RequestParam(name = "idEntidade",required = false) Integer idEntidade) {
		// The query parameters are bound by the explicit names idArea and idEntidade, the same
		// names the minuta listing takes from its parameter names. Both reach the service as null
		// when absent.
		PublicUser usuario = getUsuarioByJWT(request);
		if(usuario == null){
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Usuário não encontrado.");
		}
		logger.debug("{} - API findModelosNumeracao (empresa={})...", empresa);
		try {
			// As in the minuta listing, a missing company's 400 is thrown inside the try block and
			// rewrapped by the catch (Exception) block.
			Empresa emp = coreService.getEmpresaBySigla(empresa);
			if(emp == null){
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, String.format("Empresa %s não encontrada.", empresa));
			}
			List<ModeloNumeracao> modelos = correspondenciaService.findModelosNumeracao(emp.getId(), idArea, idEntidade);
			return new ResponseEntity<List<ModeloNumeracao>>(modelos, HttpStatus.OK);
		} catch (BusinessException bizExc) {
			logger.error("findModelosNumeracao.findModelosNumeracao", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		} catch (Exception exc) {
			logger.error("exc.findModelosNumeracao", exc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, exc.getMessage());
		}
	}
	
	@PostMapping(value = "/{empresa}/modelosNumeracao")
	@io.swagger.v3.oas.annotations.Operation(summary = "Salva os modelos de numeração de correspondência")
    public ResponseEntity<ModeloNumeracao> saveModelosNumeracao(@PathVariable String empresa,@RequestBody ModeloNumeracao modelos, HttpServletRequest request)
			          throws BusinessException { 
		// Here the user is checked before the try block, and the debug line below includes the
		// user object itself as well as the company and the body.
		PublicUser usuario = getUsuarioByJWT(request);
		if(usuario == null){
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Usuário não encontrado.");
		}
		try{
			logger.debug("{} - saveModelosNumeracao({}, {})",usuario, empresa, modelos);
			PublicUser usr = segurancaService.getUsuarioByLogin(usuario.getLogin());
			// Answers 201 with the service's saved entity. Only BusinessException is translated,
			// so any other failure from the lookup or the save propagates to the framework.
			return new ResponseEntity<ModeloNumeracao>(correspondenciaService.saveModeloNumeracao(modelos, usr.getId()), HttpStatus.CREATED);
		} catch(BusinessException bizExc){
			logger.error("BizExc.saveModelosNumeracao", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}		
		
	}  
	 
	
	/**
	 * Fetches by id alone; the company segment is used only for logging. Every exception is mapped
	 * to a 400 with its message.
	 */
	@GetMapping(value = "/{empresa}/{idModeloNumeracao}/modelosNumeracao")
    @io.swagger.v3.oas.annotations.Operation(summary = "Busca o modelo de numeração conforme seu identificador.")
	@ResponseBody
	public ResponseEntity<ModeloNumeracao> getModeloNumeracaoById(HttpServletRequest request, @PathVariable String empresa, @PathVariable(name = "idModeloNumeracao") Integer idModeloNumeracao) {
		logger.debug("API getModeloNumeracaoById (idModeloNumeracao={}, {}", empresa, idModeloNumeracao);
		try {
			ModeloNumeracao modelos = correspondenciaService.getModeloNumeracaoById(idModeloNumeracao);
			
			return new ResponseEntity<ModeloNumeracao>(modelos,  HttpStatus.OK);
		} catch (BusinessException bizExc) {
			logger.error("getModeloAssinaturaById.getModeloNumeracaoById", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		} catch (Exception exc) {
			logger.error("exc.getModeloNumeracaoById", exc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, exc.getMessage());
		}
	}
	 
	
	/**
	 * Deletes by id alone and answers 200 with true. Only BusinessException is translated to a
	 * 400.
	 */
	@DeleteMapping(value = "/{empresa}/{idModeloNumeracao}/modelosNumeracao")
    @io.swagger.v3.oas.annotations.Operation(summary = "Deleta o modelo de numeração de acordo com seu ID.")
	public ResponseEntity<Boolean> deleteModeloNumeracao(@PathVariable String empresa, @PathVariable(name = "idModeloNumeracao") Integer idModeloNumeracao, HttpServletRequest request)
		      throws BusinessException {
		try{
			logger.debug("deleteModeloNumeracao({}, {})", empresa, idModeloNumeracao);
			correspondenciaService.deleteModeloNumeracao(idModeloNumeracao);
			return new ResponseEntity<Boolean>(true, HttpStatus.OK);
		} catch(BusinessException bizExc){
			logger.error("BizExc.deleteModeloNumeracao", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}
	
	/***************************/
	/* SERVIÇOS REFERENCIAS  */
	/***************************/
	@DeleteMapping(value = "/{empresa}/{idCorrespondencia}/{idObrigacao}/obrigacoes/{sequencia}")
    @io.swagger.v3.oas.annotations.Operation(summary = "Deleta a referência de acordo com seu ID.")
	public ResponseEntity<Boolean> deleteObrigacao(@PathVariable String empresa, @PathVariable(name = "idCorrespondencia") Integer idCorrespondencia,@PathVariable(name = "idObrigacao") Integer idObrigacao,@PathVariable(name = "sequencia") Integer sequencia, HttpServletRequest request)
		      throws BusinessException {
		// Removes one obrigação reference within the path's company, identified by correspondence
		// id, obrigação id and sequence. For example, DELETE
		// /api/cadastros/crp/ABC/10/4/obrigacoes/2 passes the Empresa id for ABC, 10, 4, 2 and the
		// caller's user id to the service.
		try{
			logger.debug("deleteObrigacao({}, {})", empresa, idCorrespondencia);
			// The company is checked before the user, so an unknown acronym is reported first even
			// when the caller cannot be resolved either. Both 400s escape the BusinessException
			// catch unchanged.
			Empresa emp = coreService.getEmpresaBySigla(empresa);
			if(emp == null){
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, String.format("Empresa %s não encontrada.", empresa));
			}
			PublicUser usuario = getUsuarioByJWT(request);
			if(usuario == null){
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Usuário não encontrado.");
			}
			// As in the saves, the stored user's id goes to the service together with the three
			// ids. Any failure other than BusinessException propagates to the framework.
			PublicUser usr = segurancaService.getUsuarioByLogin(usuario.getLogin());
			correspondenciaService.deleteObrigacao(emp.getId(),idCorrespondencia,idObrigacao,sequencia,usr.getId());
			return new ResponseEntity<Boolean>(true, HttpStatus.OK);
		} catch(BusinessException bizExc){
			logger.error("BizExc.deleteObrigacao", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}
	

}
