/*
 * Exposes HTTP endpoints under /api/indicesReajuste to list, fetch, save and delete adjustment
 * index records and their history records, with a company code in every path. Each handler runs
 * the same sequence: it resolves the caller from the request's JWT through the inherited
 * getUsuarioByJWT and answers 401 if there is none. It then looks up the company by its code and
 * checks the caller's "INDICES_REAJUSTE" module permission before delegating to CoreService. A
 * BusinessException from the services is logged and turned into a 400 carrying its message, while
 * the ResponseStatusException raised by the checks passes through the catch blocks unchanged.
 */
package br.com.galmetec.gesconsys.rest.shared;

import br.com.galmetec.gesconsys.beans.core.IndiceHistorico;
import br.com.galmetec.gesconsys.beans.core.IndiceReajuste;
import br.com.galmetec.gesconsys.beans.geral.Empresa;
import br.com.galmetec.gesconsys.beans.seguranca.PublicUser;
import br.com.galmetec.gesconsys.business.CoreService;
import br.com.galmetec.gesconsys.business.services.CadastroService;
import br.com.galmetec.gesconsys.business.services.SegurancaService;
import br.com.galmetec.gesconsys.exceptions.BusinessException;
import br.com.galmetec.gesconsys.rest.BaseRestService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.Arrays;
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
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

/**
 * Reads and deletes answer 200 and saves answer 201, and every failure leaves as a
 * ResponseStatusException so Spring builds the error response.
 */
@RestController
@Tag(description = "REST Services para índice de reajustes", name = "indiceReajustes")
@RequestMapping("/api/indicesReajuste")
public class IndiceReajustesRestServices extends BaseRestService {

	/**
	 * Debug lines carry the caller's login and the path values, and permission denials are logged
	 * at error level before the 401 is thrown.
	 */
	private static Logger logger = LoggerFactory.getLogger(IndiceReajustesRestServices.class);

	//Services
	@Autowired 
	private CadastroService cadastroService;
	/**
	 * Resolves companies by code and performs every read, save and delete of index and history
	 * records for these endpoints.
	 */
	@Autowired
	private CoreService coreService;
	/**
	 * Answers whether a user id holds a named module permission, and every handler here asks it
	 * about "INDICES_REAJUSTE".
	 */
	@Autowired
	private SegurancaService segurancaService;
	
	/**
	 * Unlike the other handlers, this one checks the permission before resolving the company, so a
	 * caller without permission gets 401 even for an unknown company code.
	 */
	@GetMapping("/{empresa}/indicadores")
	@Operation(summary = "Retorna uma listagem com o índice de reajuste, conforme filtro")
	@ResponseBody
	public ResponseEntity<List<IndiceReajuste>> findIndicesReajuste(@PathVariable(name = "empresa") String empresa, HttpServletRequest request) {

		// The user lookup sits before the try block, and a null result means no user could be
		// derived from the request's token.
		PublicUser usuario = this.getUsuarioByJWT(request);
		if (usuario == null)
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");	
		try {
			logger.debug("{} - findIndicesReajuste({})", usuario.getLogin(), empresa);
			
			// The permission result is a Boolean that is unboxed by the negation below.
			Boolean permissao = segurancaService.hasPermissaoByModulo(usuario.getId(), "INDICES_REAJUSTE");
			if (!permissao) {
				logger.error("Erro permissão ({} {})", usuario.getLogin(), "INDICES_REAJUSTE");
				throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário não possui permissão para esta ação.");						
			}

			// An unknown company code yields 400 with "Empresa não encontrada.", not 404.
			Empresa emp = coreService.getEmpresaBySigla(empresa);
			if (emp == null)
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Empresa não encontrada.");				
						
			// The search text stays null when the query string has no "search" parameter, and
			// CoreService decides what a null filter means.
			String search = null;
			if (request.getParameter("search") != null)
				search = request.getParameter("search");
			
			// A repeated parameter such as ?status=A&status=B gives ["A", "B"], which is copied
			// into statusList; when the parameter is absent, getParameterValues returns null and
			// the list stays empty.
			String[] status = request.getParameterValues("status");
			ArrayList<String> statusList = new ArrayList<String>();
			if (status!=null)
				statusList.addAll(Arrays.asList(status));
			
			// The list is filtered by the optional search text and the resolved company's id, then
			// returned with 200.
			return new ResponseEntity<List<IndiceReajuste>> (coreService.findIndicesReajuste(search, emp.getId()), HttpStatus.OK);
		}catch(BusinessException bizExc) {
			// The 401 and 400 thrown inside the try block are not BusinessException, so they reach
			// the client unchanged; only service errors are remapped here.
			logger.error("BizExc.findIndicesReajuste", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}	
	
	/**
	 * The company code only has to exist here, because the record is fetched by idIndice alone.
	 * The company is resolved before the permission check.
	 */
	@GetMapping("/{empresa}/indicadores/{idIndice}")
	@Operation(summary = "Retorna os dados do índice de reajuste solicitado")
	public ResponseEntity<IndiceReajuste> getIndiceReajusteById(@PathVariable(name = "empresa") String empresa,
			@PathVariable(name = "idIndice") Integer idIndice, HttpServletRequest request) {
		
		PublicUser usuario = this.getUsuarioByJWT(request);
		if (usuario == null)
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");	
		// The request is logged after the user check and before any lookup, so unauthenticated
		// requests leave no debug line.
		logger.debug("{} - Executando getIndiceReajusteById({}, {})", usuario.getLogin(), empresa, idIndice);
		try {
			Empresa empresaDB = coreService.getEmpresaBySigla(empresa);
			if (empresaDB == null) {
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Empresa não encontrada.");				
			}
			
			Boolean permissao = segurancaService.hasPermissaoByModulo(usuario.getId(), "INDICES_REAJUSTE");
			if (!permissao) {
				logger.error("Erro permissão ({} {})", usuario.getLogin(), "INDICES_REAJUSTE");
				throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário não possui permissão para esta ação.");						
			}
			
			// Whatever CoreService returns for the id is sent as the body with 200.
			return new ResponseEntity<IndiceReajuste> (coreService.getIndiceReajusteById(idIndice), HttpStatus.OK);
		}catch(BusinessException bizExc) {
			logger.error("BizExc.getIndiceReajusteById", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}
	
	/**
	 * The JSON body is bound to an IndiceReajuste, and any BusinessException is converted to 400
	 * inside, even though the method declares it.
	 */
	@PostMapping("/{empresa}/indicadores")
	@Operation(summary = "Atualiza os dados de Índice de reajuste")
	public ResponseEntity<IndiceReajuste> saveIndiceReajuste(@PathVariable(name = "empresa") String empresa, @RequestBody IndiceReajuste indice, HttpServletRequest request) throws BusinessException {

		PublicUser usuario = this.getUsuarioByJWT(request);
		if (usuario == null)
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");

		try {
			Empresa empresaDB = coreService.getEmpresaBySigla(empresa);
			if (empresaDB == null) {
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Empresa não encontrada.");				
			}

			// The company is resolved before this log line, so a request with an unknown company
			// code is not logged.
			logger.debug("({}) - saveIndiceReajuste({})", usuario.getLogin(), empresa);

			Boolean permissao = segurancaService.hasPermissaoByModulo(usuario.getId(), "INDICES_REAJUSTE");
			if (!permissao) {
				logger.error("Erro permissão ({} {})", usuario.getLogin(), "INDICES_REAJUSTE");
				throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário não possui permissão para esta ação.");						
			}

			// The caller's user id goes to the service together with the record, and the answer is
			// 201 whatever the service did with it.
			return new ResponseEntity<IndiceReajuste> (this.coreService.saveIndiceReajuste(indice, usuario.getId()), HttpStatus.CREATED);
		}catch(BusinessException bizExc) {
			logger.error("BizExc.saveIndiceReajuste", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}
	
	/**
	 * The Boolean the service returns is passed through as the body with 200, and a refusal that
	 * the service raises as BusinessException becomes 400.
	 */
	@DeleteMapping("/{empresa}/indicadores/{idIndice}")
	@Operation(summary = "Exclui o índice de reajuste, retornando erro se houver ligação com outras entidades do sistema")
	public ResponseEntity<Boolean> deleteIndiceReajuste(@PathVariable(name = "empresa") String empresa, @PathVariable(name = "idIndice") Integer idIndice, HttpServletRequest request) throws BusinessException {
		
		PublicUser usuario = this.getUsuarioByJWT(request);
		if (usuario == null)
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");	
		try {
			Empresa empresaDB = coreService.getEmpresaBySigla(empresa);
			if (empresaDB == null) {
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Empresa não encontrada.");				
			}

			// This log line records the index id rather than the company code.
			logger.debug("{} - deleteIndice({})", usuario.getLogin(), idIndice);

			Boolean permissao = segurancaService.hasPermissaoByModulo(usuario.getId(), "INDICES_REAJUSTE");
			if (!permissao) {
				logger.error("Erro permissão ({} {})", usuario.getLogin(), "INDICES_REAJUSTE");
				throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário não possui permissão para esta ação.");						
			}

			// Deletion is by idIndice alone, after the company existence and permission checks
			// have passed.
			return new ResponseEntity<Boolean> (this.coreService.deleteIndiceReajuste(idIndice), HttpStatus.OK);
		}catch(BusinessException bizExc) {
			logger.error("BizExc.deleteIndiceReajuste", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}	
	
	
	/**
	 * Here the company is resolved before the permission check, so an unknown company code yields
	 * 400 even for a caller without permission.
	 */
	@GetMapping("/{empresa}/historicosIndice")
	@Operation(summary = "Retorna uma listagem com o histórico do índice de reajuste, conforme filtro")
	public ResponseEntity<List<IndiceHistorico>> findIndicesHistorico(@PathVariable(name = "empresa") String empresa, HttpServletRequest request) {

		PublicUser usuario = this.getUsuarioByJWT(request);
		if (usuario == null)
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");	
		try {
			logger.debug("{} - findIndicesHistorico({})", usuario.getLogin(), empresa);

			Empresa emp = coreService.getEmpresaBySigla(empresa);
			if (emp == null)
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Empresa não encontrada.");				

			Boolean permissao = segurancaService.hasPermissaoByModulo(usuario.getId(), "INDICES_REAJUSTE");
			if (!permissao) {
				logger.error("Erro permissão ({} {})", usuario.getLogin(), "INDICES_REAJUSTE");
				throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário não possui permissão para esta ação.");						
			}

			// The search text is null when the query string has no "search" parameter.
			String search = null;
			if (request.getParameter("search") != null)
				search = request.getParameter("search");

			// The status values are gathered into statusList in the same way as in
			// findIndicesReajuste, with an empty list when none are given.
			String[] status = request.getParameterValues("status");
			ArrayList<String> statusList = new ArrayList<String>();
			if (status!=null)
				statusList.addAll(Arrays.asList(status));

			// Only the search text reaches the history query; the resolved company's id is not
			// passed.
			return new ResponseEntity<List<IndiceHistorico>> (coreService.findIndicesHistorico(search), HttpStatus.OK);
		}catch(BusinessException bizExc) {
			logger.error("BizExc.findIndicesHistorico", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}
	
	/**
	 * A single history record is fetched by idIndice once the company exists and the caller holds
	 * the module permission.
	 */
	@GetMapping("/{empresa}/historicosIndice/{idIndice}")
	@Operation(summary = "Retorna os dados do históricos do índice de reajuste solicitado")
	public ResponseEntity<IndiceHistorico> getIndiceHistoricoById(@PathVariable(name = "empresa") String empresa,
			@PathVariable(name = "idIndice") Integer idIndice, HttpServletRequest request) {

		PublicUser usuario = this.getUsuarioByJWT(request);
		if (usuario == null)
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");	
		// As in getIndiceReajusteById, the log line comes before the company lookup, inside
		// neither branch of the try.
		logger.debug("{} - Executando getIndiceHistoricoById({}, {})", usuario.getLogin(), empresa, idIndice);
		try {
			Empresa empresaDB = coreService.getEmpresaBySigla(empresa);
			if (empresaDB == null) {
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Empresa não encontrada.");				
			}

			Boolean permissao = segurancaService.hasPermissaoByModulo(usuario.getId(), "INDICES_REAJUSTE");
			if (!permissao) {
				logger.error("Erro permissão ({} {})", usuario.getLogin(), "INDICES_REAJUSTE");
				throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário não possui permissão para esta ação.");						
			}

			// The service result for the id is sent as the body with 200.
			return new ResponseEntity<IndiceHistorico> (coreService.getIndiceHistoricoById(idIndice), HttpStatus.OK);
		}catch(BusinessException bizExc) {
			logger.error("BizExc.getIndiceHistoricoById", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}
	
	/**
	 * The JSON body is bound to an IndiceHistorico and saved with the caller's user id.
	 */
	@PostMapping("/{empresa}/historicosIndice")
	@Operation(summary = "Atualiza os dados de histórico do índice de reajuste")
	public ResponseEntity<IndiceHistorico> saveIndiceHistorico(@PathVariable(name = "empresa") String empresa, @RequestBody IndiceHistorico indice, HttpServletRequest request) throws BusinessException {

		PublicUser usuario = this.getUsuarioByJWT(request);
		if (usuario == null)
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");

		try {
			Empresa empresaDB = coreService.getEmpresaBySigla(empresa);
			if (empresaDB == null) {
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Empresa não encontrada.");				
			}

			logger.debug("({}) - saveIndiceHistorico({})", usuario.getLogin(), empresa);

			Boolean permissao = segurancaService.hasPermissaoByModulo(usuario.getId(), "INDICES_REAJUSTE");
			if (!permissao) {
				logger.error("Erro permissão ({} {})", usuario.getLogin(), "INDICES_REAJUSTE");
				throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário não possui permissão para esta ação.");						
			}

			// The answer is 201 with the record CoreService returns.
			return new ResponseEntity<IndiceHistorico> (this.coreService.saveIndiceHistorico(indice, usuario.getId()), HttpStatus.CREATED);
		}catch(BusinessException bizExc) {
			logger.error("BizExc.saveIndiceHistorico", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}
	
	/**
	 * A history record is deleted by idIndice after the company existence and permission checks,
	 * and the service's Boolean is returned with 200.
	 */
	@DeleteMapping("/{empresa}/historicosIndice/{idIndice}")
	@Operation(summary = "Exclui o históricos do índice de reajuste, retornando erro se houver ligação com outras entidades do sistema")
	public ResponseEntity<Boolean> deleteIndiceHistorico(@PathVariable(name = "empresa") String empresa, @PathVariable(name = "idIndice") Integer idIndice, HttpServletRequest request) throws BusinessException {

		PublicUser usuario = this.getUsuarioByJWT(request);
		if (usuario == null)
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");	
		try {
			Empresa empresaDB = coreService.getEmpresaBySigla(empresa);
			if (empresaDB == null) {
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Empresa não encontrada.");				
			}

			// This log line records the history record's id and the caller's login.
			logger.debug("{} - deleteIndiceHistorico({})", usuario.getLogin(), idIndice);

			Boolean permissao = segurancaService.hasPermissaoByModulo(usuario.getId(), "INDICES_REAJUSTE");
			if (!permissao) {
				logger.error("Erro permissão ({} {})", usuario.getLogin(), "INDICES_REAJUSTE");
				throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário não possui permissão para esta ação.");						
			}

			// A BusinessException from the delete becomes 400 with its message, in the catch
			// below.
			return new ResponseEntity<Boolean> (this.coreService.deleteIndiceHistorico(idIndice), HttpStatus.OK);
		}catch(BusinessException bizExc) {
			logger.error("BizExc.deleteIndiceHistorico", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}

	
}
