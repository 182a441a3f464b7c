/*
 * Exposes one GET endpoint that lists Kartado inventory points for a company given by its sigla,
 * optionally filtered by class and highway, and paged. The caller is first resolved from the JWT,
 * then the sigla is resolved to a company through CoreService, and the page itself comes from
 * KartadoService. Each failure on this path becomes a ResponseStatusException, so the client
 * receives 401 or 400 with a message.
 */
package br.com.galmetec.gesconsys.rest;

import br.com.galmetec.gesconsys.beans.geral.Empresa;
import br.com.galmetec.gesconsys.beans.kartado.KartadoInventarioPageVO;
import br.com.galmetec.gesconsys.business.CoreService;
import br.com.galmetec.gesconsys.business.services.KartadoService;
import br.com.galmetec.gesconsys.exceptions.BusinessException;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

/**
 * Inventory points of Kartado for the inventory picker of the Kartado panel (KartadoIntegravel.getKartadoPinsUrl).
 */
@RestController
@Tag(name = "kartado", description = "REST Services para a integração com o Kartado")
@RequestMapping("/api/kartado")
public class KartadoRestServices extends BaseRestService {

	@Autowired
	private CoreService coreService;

	@Autowired
	private KartadoService kartadoService;

	/**
	 * When paging parameters are absent, paging defaults to page 1 with 50 items. An omitted
	 * classe or rodovia is passed on as null.
	 */
	@GetMapping("/{empresa}/inventarios")
	@Operation(summary = "Lista os pontos do inventário do Kartado, por classe e rodovia.")
	public ResponseEntity<KartadoInventarioPageVO> listarInventarios(HttpServletRequest request,
			@PathVariable(name = "empresa") String empresa,
			@RequestParam(name = "classe", required = false) String classe,
			@RequestParam(name = "rodovia", required = false) String rodovia,
			@RequestParam(name = "pagina", defaultValue = "1") Integer pagina,
			@RequestParam(name = "tamanho", defaultValue = "50") Integer tamanho) {
		// This runs before the company lookup, so a caller without a valid token gets 401 even for
		// an unknown sigla.
		if (getUsuarioByJWT(request) == null)
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
		Empresa empresaDB = coreService.getEmpresaBySigla(empresa);
		if (empresaDB == null)
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Empresa não encontrada.");
		try {
			// Only the database id of the resolved company goes to the service, not the sigla from
			// the path.
			return new ResponseEntity<>(kartadoService.listarInventarios(empresaDB.getId(), classe, rodovia, pagina, tamanho), HttpStatus.OK);
		} catch (BusinessException bizExc) {
			// A business rule failure inside the service reaches the client as 400, carrying the
			// exception's own message.
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}
}
