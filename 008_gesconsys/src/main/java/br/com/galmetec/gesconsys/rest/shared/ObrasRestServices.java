/*
 * Serves REST endpoints under /api/obras to list, read, save, delete and export obras. Every
 * handler first resolves the caller from the request's JWT through the inherited getUsuarioByJWT
 * and answers 401 when no user comes back. It then checks a module permission through
 * SegurancaService and hands the work to CadastroService. A BusinessException raised by the
 * services becomes a 400 carrying the exception message. The list and export endpoints also look
 * up the company by its sigla through CoreService and answer 400 when it is unknown.
 */
package br.com.galmetec.gesconsys.rest.shared;

import br.com.galmetec.gesconsys.beans.geral.Empresa;
import br.com.galmetec.gesconsys.beans.seguranca.PublicUser;
import br.com.galmetec.gesconsys.beans.shared.Obra;
import br.com.galmetec.gesconsys.business.CoreService;
import br.com.galmetec.gesconsys.business.services.CadastroService;
import br.com.galmetec.gesconsys.business.services.SegurancaService;
import br.com.galmetec.gesconsys.exceptions.BusinessException;
import br.com.galmetec.gesconsys.reports.shared.ObraExcel;
import br.com.galmetec.gesconsys.rest.BaseRestService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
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
@Tag(name = "obras", description = "REST Services para obras")
@RequestMapping("/api/obras")
public class ObrasRestServices extends BaseRestService {
	private static Logger logger = LoggerFactory.getLogger(ObrasRestServices.class);

	@Autowired
	private CoreService coreService;

	@Autowired
	private CadastroService cadastroService;
	
	@Autowired
	private SegurancaService segurancaService;
	
	/**
	 * Lists the company's obras, filtered by the optional query parameters search, status (which
	 * may repeat) and lastUpdate. It is the only endpoint here that also accepts the narrower
	 * OBRAS_LISTAGEM permission.
	 */
	@GetMapping(value = "/{empresa}/all")
    @Operation(summary = "Retorna uma listagem com as obras, conforme filtro")
    @ResponseBody
    public ResponseEntity<List<Obra>> findObras(@PathVariable(name = "empresa") String empresa, HttpServletRequest request) {
		PublicUser usuario = getUsuarioByJWT(request);
		if(usuario == null) {
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
		}
		// The ResponseStatusExceptions thrown inside this try are not caught by the
		// BusinessException handler, so they reach the client with their own 401 or 400 status.
		try {
			logger.debug("{} - findObras({})...", usuario.getLogin(), empresa);
			// OBRAS is checked first and OBRAS_LISTAGEM second, so a user holding either one
			// passes.
			Boolean permissao = segurancaService.hasPermissaoByModulo(usuario.getId(), "OBRAS");
			if(!permissao) {
				permissao = segurancaService.hasPermissaoByModulo(usuario.getId(), "OBRAS_LISTAGEM");
				if(!permissao) {
					logger.error("Erro permissão ({} {})", usuario.getLogin(), "OBRAS");
					throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário não possui permissão para esta ação.");
				}
			}
			Empresa emp = coreService.getEmpresaBySigla(empresa);
			if(emp == null) {
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Empresa não encontrada.");
			}
			// When search is absent, searchTxt stays null and goes to the service as null.
			String searchTxt = null;
			if(request.getParameter("search")!=null) {
				searchTxt = request.getParameter("search");
			}
			// A request such as ?status=A&status=B gives the list [A, B]. Without status the
			// service gets an empty list rather than null.
			String[] status = request.getParameterValues("status");
			ArrayList<String> statusList = new ArrayList<>();
			if(status != null) {
				statusList.addAll(Arrays.asList(status));
			}
			LocalDateTime lastUpdate = null;
			// Tries ISO format first, then the two dd/MM/yyyy variants
			if(request.getParameter("lastUpdate")!=null) {
				try {
					lastUpdate = LocalDateTime.parse(request.getParameter("lastUpdate"));
				}
				catch(DateTimeParseException dteExc) {
					lastUpdate = null;
				}
				// The second pattern expects a hyphen between date and time, and the third expects
				// a space. A value matching none of the three formats leaves lastUpdate null, and
				// the request still succeeds without that filter.
				if(lastUpdate == null) {
					try {
						DateTimeFormatter dateFmt = DateTimeFormatter.ofPattern("dd/MM/yyyy-HH:mm:ss");
						lastUpdate = LocalDateTime.parse(request.getParameter("lastUpdate"), dateFmt);
					}
					catch(DateTimeParseException dteExc) {
						lastUpdate = null;
					}
				}
				if(lastUpdate == null) {
					try {
						DateTimeFormatter dateFmt = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss");
						lastUpdate = LocalDateTime.parse(request.getParameter("lastUpdate"), dateFmt);
					}
					catch(DateTimeParseException dteExc) {
						logger.debug("Erro DateTimeParseExc ptBR = {}", dteExc);
						lastUpdate = null;
					}
				}
				logger.debug("Usando lastUpdate==> {}", lastUpdate);
			}
			// The three null arguments between searchTxt and statusList are filters this endpoint
			// never fills. exportObras also passes them as null.
			return new ResponseEntity<>(cadastroService.findObras(emp.getId(), searchTxt, null, null, null, statusList, lastUpdate), HttpStatus.OK);
        } catch (BusinessException bizExc) {
        	logger.error("BizExc.findObras", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
        }
	}
	
	/**
	 * Returns one obra by numeric id and requires the OBRAS permission. A non-integer path segment
	 * fails Spring's binding before this method runs.
	 */
	@GetMapping(value = "/{idObra}")
    @Operation(summary = "Retorna as dados da Obra solicitada")
    @ResponseBody
    public ResponseEntity<Obra> getObraById(@PathVariable(name = "idObra") Integer idObra, HttpServletRequest request) {
		PublicUser usuario = getUsuarioByJWT(request);
		if(usuario == null) {
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
		}
		try {
			Boolean permissao = segurancaService.hasPermissaoByModulo(usuario.getId(), "OBRAS");
			if(!permissao) {
				logger.error("Erro permissão ({} {})", usuario.getLogin(), "OBRAS");
				throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário não possui permissão para esta ação.");
			}
			return new ResponseEntity<>(cadastroService.getObraById(idObra), HttpStatus.OK);
        } catch (BusinessException bizExc) {
        	logger.error("BizExc.getObraById", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
        }
	}
	
	/**
	 * Saves the posted obra and answers 201 with the entity the service returns. The caller's
	 * login is handed to the service with it.
	 */
	@PostMapping
    @Operation(summary = "Atualiza os dados de Obra")
    @ResponseBody
    public ResponseEntity<Obra> saveObra(@RequestBody Obra obra
			, HttpServletRequest request) throws BusinessException {
		PublicUser usuario = getUsuarioByJWT(request);
		if(usuario == null) {
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
		}
		try {
			logger.debug("{} - saveObra ({})", usuario.getLogin(), obra);
			Boolean permissao = segurancaService.hasPermissaoByModulo(usuario.getId(), "OBRAS");
			if(!permissao) {
				logger.error("Erro permissão ({} {})", usuario.getLogin(), "OBRAS");
				throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário não possui permissão para esta ação.");
			}
			return new ResponseEntity<>(cadastroService.saveObra(obra, usuario.getLogin()), HttpStatus.CREATED);
        } catch (BusinessException bizExc) {
        	logger.error("BizExc.saveObra", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
        }
	}

	/**
	 * Deletes by id behind the OBRAS permission. The service's Boolean result is returned as the
	 * response body.
	 */
	@DeleteMapping("/{idObra}")
    @Operation(summary = "Exclui a obra, retornando erro se houver ligação com outras entidades do sistema")
	public ResponseEntity<Boolean> deleteObra(@PathVariable(name = "idObra") Integer idObra, HttpServletRequest request) throws BusinessException {
		PublicUser usuario = getUsuarioByJWT(request);
		if(usuario == null) {
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
		}
		try {
			logger.debug("{} - deleteObra({})", usuario.getLogin(), idObra);
			Boolean permissao = segurancaService.hasPermissaoByModulo(usuario.getId(), "OBRAS");
			if(!permissao) {
				logger.error("Erro permissão ({} {})", usuario.getLogin(), "OBRAS");
				throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário não possui permissão para esta ação.");
			}
			return new ResponseEntity<>(cadastroService.deleteObra(idObra), HttpStatus.OK);
        } catch (BusinessException bizExc) {
        	logger.error("BizExc.deleteObra", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
        }
	}
	
	/**
	 * Exports every obra of the company without filters, since all filter arguments are null. Only
	 * the exact, case-sensitive value "CSV" produces CSV. Any other value, such as "csv" or "XLS",
	 * produces an XLSX spreadsheet.
	 */
	@GetMapping("/{empresa}/export/{tipoArquivo}")
    @Operation(summary = "Exporta o arquivo nos formatos CSV e XLS. O tipo de saída deve ser informado. (CSV/XLS)")
    public ResponseEntity<Object> exportObras(@PathVariable(name = "empresa") String empresa, @PathVariable(name = "tipoArquivo") String tipoArquivo, HttpServletRequest request) {
		PublicUser usuario = getUsuarioByJWT(request);
		if(usuario == null) {
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
		}
		try {
			logger.debug("{} - exportObras({})", usuario.getLogin(), tipoArquivo);
			Boolean permissao = segurancaService.hasPermissaoByModulo(usuario.getId(), "OBRAS");
			if(!permissao) {
				logger.error("Erro permissão ({} {})", usuario.getLogin(), "OBRAS");
				throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário não possui permissão para esta ação.");
			}
			ObraExcel exportHelper = new ObraExcel();
	        HttpHeaders headers = new HttpHeaders();
	        headers.add("Cache-Control", "no-cache, no-store, must-revalidate");
	        if(tipoArquivo.equals("CSV")) {
	        	headers.add("Content-Type", "text/csv");
	        }
	        else {
	        	headers.add("Content-Type", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
	        }
	        headers.add("Pragma", "no-cache");
	        headers.add("Expires", "0");

			// The headers are built before this lookup, so an unknown company still ends in a 400
			// and the headers are discarded.
			Empresa emp = coreService.getEmpresaBySigla(empresa);
			if(emp == null) {
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Empresa não encontrada.");
			}
			List<Obra> obras = cadastroService.findObras(emp.getId(), null, null, null, null, null, null);
			byte[] bytes = null;
			if(tipoArquivo.equals("CSV")) {
				bytes = exportHelper.executeCSV(obras);
			}
			else {
				bytes = exportHelper.executeXLS(obras);
			}
			// Content-Length comes from the generated byte array. The body is the raw bytes, so no
			// JSON conversion takes place.
			return ResponseEntity
	                .ok()
	                .headers(headers)
	                .contentLength(bytes.length)
	                .body(bytes);
        } catch (BusinessException bizExc) {
        	logger.error("BizExc.exportObras", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
        }
	}	
	
}
