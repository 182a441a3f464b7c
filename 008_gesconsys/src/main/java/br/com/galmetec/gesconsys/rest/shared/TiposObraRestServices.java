/*
 * Exposes list, fetch, save and delete endpoints under /api/tiposObras for TipoObra records, each
 * delegating to CadastroService. Every handler first resolves the caller through the inherited
 * getUsuarioByJWT and answers 401 when no user comes back. It then calls the service and turns any
 * BusinessException into a 400 that carries the exception's message. Listing accepts an optional
 * search query parameter, and saving also passes the caller's login to the service.
 */
package br.com.galmetec.gesconsys.rest.shared;

import br.com.galmetec.gesconsys.beans.seguranca.PublicUser;
import br.com.galmetec.gesconsys.beans.shared.TipoObra;
import br.com.galmetec.gesconsys.business.services.CadastroService;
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
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

@RestController
@Tag(description = "REST Services para tipos de obras", name = "tiposObras")
@RequestMapping(value = "/api/tiposObras")
public class TiposObraRestServices extends BaseRestService {
	// ==============================================================================
	private static Logger logger = LoggerFactory.getLogger(TiposObraRestServices.class);
	// ==============================================================================
	@Autowired
	private CadastroService cadastroService;
	// ==============================================================================
	@GetMapping
	@Operation(summary = "Retorna uma listagem com os tipos de obras, conforme filtro")
	public @ResponseBody ResponseEntity<List<TipoObra>> findTiposObras(HttpServletRequest request) {
		// The user is resolved outside the try block, so a missing user yields 401 and never
		// reaches the BusinessException mapping below; the check also guarantees usuario is
		// non-null when its login is logged.
		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null) {
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
		}
		try {
			logger.debug("Iniciando findTiposObras({})...", usuario.getLogin());

			// searchTxt stays null when the search parameter is absent, so the service receives
			// null; a present but empty parameter such as ?search= is passed through as an empty
			// string.
			String searchTxt = null;
			if (request.getParameter("search") != null) {
				searchTxt = request.getParameter("search");
			}

			// The service's list is returned as-is with 200; any filtering by searchTxt happens
			// inside CadastroService.
			return new ResponseEntity<>(cadastroService.findTiposObras(searchTxt), HttpStatus.OK);
		} catch (BusinessException bizExc) {
			logger.error("BizExc.findTiposObras", bizExc);
			// Business failures become 400 Bad Request with the service's message as the reason;
			// other runtime exceptions are not caught here and go to Spring's default handling.
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}
	// ==============================================================================
	@GetMapping(value = "/{idTipoObra}")
	@Operation(summary = "Retorna os dados do Tipo de Obra solicitada")
	public @ResponseBody ResponseEntity<TipoObra> getTipoObraById(@PathVariable(name = "idTipoObra") Integer idTipoObra,
			HttpServletRequest request) {
		PublicUser usuario = getUsuarioByJWT(request);

		if (usuario == null) {
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
		}
		try {
			// idTipoObra is bound from the path as an Integer, so a non-numeric segment fails
			// binding before this method runs; whatever the service returns is sent with 200.
			return new ResponseEntity<TipoObra>(cadastroService.getTipoObraById(idTipoObra), HttpStatus.OK);
		} catch (BusinessException bizExc) {
			logger.error("BizExc.getTipoObraById", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}
	// ==============================================================================
	@PostMapping
	@Operation(summary = "Atualiza os dados do Tipo de Obra")
	public @ResponseBody ResponseEntity<TipoObra> saveTipoObra(@RequestBody TipoObra tipoObra,
			HttpServletRequest request) throws BusinessException {
		PublicUser usuario = getUsuarioByJWT(request);

		if (usuario == null) {
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
		}
		try {
			logger.debug("saveTipoObra ({}))", tipoObra);

			// This POST is the only save endpoint here and answers 201 Created, with the object
			// returned by the service as the body; the JWT user's login is passed to the service
			// together with the entity.
			return new ResponseEntity<TipoObra>(cadastroService.saveTipoObra(tipoObra, usuario.getLogin()), HttpStatus.CREATED);
		} catch (BusinessException bizExc) {
			logger.error("BizExc.saveTipoObra", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}
	// ==============================================================================
	@DeleteMapping(value = "/{idTipoObra}")
	@Operation(summary = "Exclui o tipo de obra, retornando erro se houver ligação com outras entidades do sistema")
	public ResponseEntity<Boolean> deleteTipoObra(@PathVariable(name = "idTipoObra") Integer idTipoObra,
			HttpServletRequest request) throws BusinessException {

		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null) {
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
		}

		// Unlike the other handlers, the debug log sits before the try. The service's Boolean is
		// returned with 200, and a BusinessException, which per the operation summary covers a
		// type still linked to other entities, becomes 400.
		logger.debug("deleteTipoObra({})", idTipoObra);
		try {
			return new ResponseEntity<Boolean>(cadastroService.deleteTipoObra(idTipoObra), HttpStatus.OK);
		} catch (BusinessException bizExc) {
			logger.error("BizExc.deleteTipoObra", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}
	// ==============================================================================
}
