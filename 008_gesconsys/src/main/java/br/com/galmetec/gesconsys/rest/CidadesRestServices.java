/*
 * Exposes city records under /api/cidades: a filtered listing, a listing of cities lacking GDP or
 * population data, lookup by id, save and delete. Every handler first resolves the caller from the
 * request's JWT through the inherited getUsuarioByJWT and answers 401 when no user comes back. All
 * handlers except the GDP listing then check a module permission through SegurancaService, and
 * every handler delegates the data work to CadastroService. A BusinessException raised inside a
 * guarded block becomes a 400 carrying its message, while the 401 ResponseStatusExceptions pass
 * through untouched because only BusinessException is caught.
 */
package br.com.galmetec.gesconsys.rest;

import br.com.galmetec.gesconsys.beans.geral.Cidade;
import br.com.galmetec.gesconsys.beans.seguranca.PublicUser;
import br.com.galmetec.gesconsys.business.services.CadastroService;
import br.com.galmetec.gesconsys.business.services.SegurancaService;
import br.com.galmetec.gesconsys.exceptions.BusinessException;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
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

@RestController
@Tag(name = "cidades", description = "REST Services para cidades")
@RequestMapping(value = "/api/cidades")
public class CidadesRestServices extends BaseRestService {

	private static Logger logger = LoggerFactory.getLogger(CidadesRestServices.class);

	@Autowired
	private CadastroService cadastroService;

	@Autowired
	private SegurancaService segurancaService;

	/**
	 * Lists cities, optionally narrowed by the search text and lastUpdate query parameters; a
	 * missing parameter reaches the service as null.
	 */
	@GetMapping
	@Operation(summary = "Consulta as cidades")
	public ResponseEntity<List<Cidade>> findCidades(HttpServletRequest request) {

		PublicUser usuario = getUsuarioByJWT(request);
        if (usuario == null) {
          throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
        }

		try {

			// Module CIDADES grants access outright; only when it is absent is CIDADES_LISTAGEM
			// consulted, so either permission is enough to list.
			Boolean permissao = this.segurancaService.hasPermissaoByModulo(usuario.getId(), "CIDADES");
			if (!permissao) {
				permissao = this.segurancaService.hasPermissaoByModulo(usuario.getId(), "CIDADES_LISTAGEM");
				if (!permissao) {
				  logger.error("Erro permissão ({} {})", usuario.getLogin(), "CIDADES");
				  throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário não possui permissão para esta ação.");
				}
			}
			
			logger.debug("{} - findCidades...", usuario.getLogin());
			
			// Both stay null unless the matching parameter is present, and the service receives
			// them as they stand.
			String searchTxt = null;
			LocalDateTime lastUpdate = null;

			if (request.getParameter("search")!=null) {

				searchTxt = request.getParameter("search");
			}

			// lastUpdate is tried in up to three formats: ISO-8601 local date-time with a T
			// separator, then day/month/year joined to the time by a hyphen, then the same with a
			// space. Input matching none of them leaves lastUpdate null, so the listing runs
			// without a date filter instead of failing the request.
			if (request.getParameter("lastUpdate")!=null) {
				try {
					lastUpdate = LocalDateTime.parse(request.getParameter("lastUpdate"));
				} catch (DateTimeParseException dteExc) {
					lastUpdate = null;
				}

				// Each fallback runs only while the earlier attempts have left lastUpdate null, so
				// the first format that parses wins.
				if (lastUpdate==null) {
					try {
						DateTimeFormatter dateFmt = DateTimeFormatter.ofPattern("dd/MM/yyyy-HH:mm:ss");
						lastUpdate = LocalDateTime.parse(request.getParameter("lastUpdate"), dateFmt);
					} catch (DateTimeParseException dteExc) {
						lastUpdate = null;
					}
				}

				if (lastUpdate==null) {
					try {
						DateTimeFormatter dateFmt = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss");
						lastUpdate = LocalDateTime.parse(request.getParameter("lastUpdate"), dateFmt);
					} catch (DateTimeParseException dteExc) {
						lastUpdate = null;
					}
				}

				// Logs the value actually used, which shows whether an unparseable lastUpdate was
				// dropped.
				logger.debug("Usando lastUpdate==> {}", lastUpdate);
			}

			return new ResponseEntity<List<Cidade>>(this.cadastroService.findCidades(searchTxt,lastUpdate), HttpStatus.OK);

		} catch (BusinessException bizExc) {
			
			logger.error("BizExc.findCidades", bizExc);
	        // Maps service-level failures to 400 with the service's message.
	        throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}

	/**
	 * Returns cities whose GDP or population is empty; it requires only a resolved user and checks
	 * no module permission.
	 */
	@GetMapping(value = "/pib")
	@Operation(summary = "Consulta as cidades sem PIB ou população")
	public ResponseEntity<List<Cidade>> findCidadesPib(HttpServletRequest request) {

		PublicUser usuario = getUsuarioByJWT(request);
        if (usuario == null) {
          throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
        }
		logger.debug("{} - findCidadesPib...", usuario.getLogin());
		return new ResponseEntity<List<Cidade>>(this.cadastroService.findCidadesPibPopulacaoEmpty(), HttpStatus.OK);
	}

	/**
	 * Loads one city by its path id.
	 */
	@GetMapping(value = "/{idCidade}")
	@Operation(summary = "Carrega a cidade pelo seu identificador")
	public ResponseEntity<Cidade> getCidadeById(@PathVariable(name = "idCidade") Integer idCidade, HttpServletRequest request) {

		PublicUser usuario = getUsuarioByJWT(request);
        if (usuario == null) {
          throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
        }

		try {
			
			logger.debug("{} - getCidadeById({})", usuario.getLogin(), idCidade);

			// Unlike the listing, only CIDADES is accepted here, so a user holding only
			// CIDADES_LISTAGEM gets 401.
			Boolean permissao = this.segurancaService.hasPermissaoByModulo(usuario.getId(), "CIDADES");
			if (!permissao) {
				logger.error("Erro permissão ({} {})", usuario.getLogin(), "CIDADES");
				throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário não possui permissão para esta ação.");
			  }

			return new ResponseEntity<Cidade>(this.cadastroService.getCidadeById(idCidade), HttpStatus.OK);

		} catch (BusinessException bizExc) {
			logger.error("BizExc.getCidadeById", bizExc);
	        throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}

	/**
	 * Saves the city from the request body and answers 201 Created with the service's result.
	 */
	@PostMapping
	@Operation(summary = "Salva a cidade a partir de seu payload")
	public ResponseEntity<Cidade> saveCidade(@RequestBody Cidade cidade, HttpServletRequest request) throws BusinessException {

		PublicUser usuario = getUsuarioByJWT(request);
        if (usuario == null) {
          throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
        }

		// Re-reads the user by the token's login. A login no longer found yields 401 before the
		// permission check runs.
		PublicUser usr = this.segurancaService.getUsuarioByLogin(usuario.getLogin());
		if (usr==null) {
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário não encontrado para o Login informado.");
		}

		try {

			// The permission check uses the id from the token, while the save below records the id
			// of the user re-read by login.
			Boolean permissao = this.segurancaService.hasPermissaoByModulo(usuario.getId(), "CIDADES");
			if (!permissao) {
				logger.error("Erro permissão ({} {})", usuario.getLogin(), "CIDADES");
				throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário não possui permissão para esta ação.");
			}
		
			logger.debug("{} - saveCidade({})", usuario.getLogin(), cidade);

			// usr.getId() is the user id handed to the service along with the city.
			return new ResponseEntity<Cidade>(this.cadastroService.saveCidade(cidade, usr.getId()), HttpStatus.CREATED);

		} catch (BusinessException bizExc) {

			logger.error("BizExc.saveCidade", bizExc);
	        throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}

	/**
	 * Deletes a city by its path id. This needs CIDADES, and the Boolean that
	 * CadastroService.deleteCidade returns is sent back with 200.
	 */
	@DeleteMapping(value = "/{idCidade}")
	@Operation(summary = "Exclui a cidade a partir de seu identificador")
	public ResponseEntity<Boolean> deleteCidade(@PathVariable(name = "idCidade") Integer idCidade, HttpServletRequest request) throws BusinessException {

		PublicUser usuario = getUsuarioByJWT(request);
        if (usuario == null) {
          throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
        }

		try {

			Boolean permissao = this.segurancaService.hasPermissaoByModulo(usuario.getId(), "CIDADES");
			if (!permissao) {
				logger.error("Erro permissão ({} {})", usuario.getLogin(), "CIDADES");
				throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário não possui permissão para esta ação.");
			}

			logger.debug("{} - deleteCidade({})", usuario.getLogin(), idCidade);

			return new ResponseEntity<Boolean>(this.cadastroService.deleteCidade(idCidade), HttpStatus.OK);

		} catch (BusinessException bizExc) {

			logger.error("BizExc.deleteCidade", bizExc);
	        throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}
}
