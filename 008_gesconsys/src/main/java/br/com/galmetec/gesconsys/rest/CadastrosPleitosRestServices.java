/*
 * Exposes create, update, list, lookup and delete endpoints under
 * /api/cadastrosPleitos/fluxosCaixa for TipoFluxoCaixa records, handing storage and lookup to
 * PleitoService. Every handler follows the same order. It resolves the caller from the request's
 * JWT with the inherited getUsuarioByJWT and rejects a missing user with 400. It then checks the
 * TIPOS_FLUXO_CAIXA module permission through SegurancaService, and only after that calls the
 * service. A denied permission becomes 401, and a BusinessException from either service is logged
 * and rethrown as a 400 ResponseStatusException carrying the exception's message.
 */
package br.com.galmetec.gesconsys.rest;

import br.com.galmetec.gesconsys.beans.geral.TipoFluxoCaixa;
import br.com.galmetec.gesconsys.beans.seguranca.PublicUser;
import br.com.galmetec.gesconsys.business.services.PleitoService;
import br.com.galmetec.gesconsys.business.services.SegurancaService;
import br.com.galmetec.gesconsys.exceptions.BusinessException;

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
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

@RestController
@Tag(name = "cadastrosPleitos", description = "REST Services Cadastros Pleitos, relacionados as estruturas de tabelas do sistema")
@RequestMapping(value = "/api/cadastrosPleitos")
public class CadastrosPleitosRestServices extends BaseRestService {

	private static Logger logger = LoggerFactory.getLogger(CadastrosPleitosRestServices.class);

	@Autowired
	private PleitoService pleitoService;

	@Autowired
	private SegurancaService segurancaService;


	@PostMapping(value = "/fluxosCaixa")
    @Operation(summary = "Salva as informações do tipo fluxo de caixa.")
    public ResponseEntity<TipoFluxoCaixa> postFluxoCaixa(@RequestBody TipoFluxoCaixa fluxoCaixa, HttpServletRequest request) throws BusinessException {

        PublicUser usuario = getUsuarioByJWT(request);

        // This check sits before the try block, so the 400 is thrown directly and never reaches
        // the BusinessException handler.
        if (usuario == null) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Usuário não encontrado.");
        }

        try {

            Boolean permissao = this.segurancaService.hasPermissaoByModulo(usuario.getId(), "TIPOS_FLUXO_CAIXA");
            // The Boolean is unboxed by the negation, so a null from hasPermissaoByModulo would
            // surface as a NullPointerException rather than a 401.
            if (!permissao) {
                logger.error("Erro permissão ({} {})", usuario.getLogin(), "TIPOS_FLUXO_CAIXA");
                // Thrown inside the try, but ResponseStatusException is a Spring type and not a
                // BusinessException, so it passes through the catch unchanged and the client gets
                // 401.
                throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário não possui permissão para esta ação.");
            }

            TipoFluxoCaixa poderDB = this.pleitoService.saveTipoFluxoCaixa(fluxoCaixa, 1);
            return ResponseEntity.status(HttpStatus.CREATED).body(poderDB);

        } catch (BusinessException bizExc) {

            logger.error("BizExc.saveFluxoCaixa", bizExc);
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
        }
    }

    @PutMapping(value = "/fluxosCaixa")
    @Operation(summary = "Atualliza as informações do tipo fluxo de caixa.")
    public ResponseEntity<TipoFluxoCaixa> updateFluxoCaixa(@RequestBody TipoFluxoCaixa fluxoCaixa, HttpServletRequest request) throws BusinessException {

        PublicUser usuario = getUsuarioByJWT(request);

        if (usuario == null) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Usuário não encontrado.");
        }

        try {

            Boolean permissao = this.segurancaService.hasPermissaoByModulo(usuario.getId(), "TIPOS_FLUXO_CAIXA");
            if (!permissao) {
                logger.error("Erro permissão ({} {})", usuario.getLogin(), "TIPOS_FLUXO_CAIXA");
                throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário não possui permissão para esta ação.");
            }

            TipoFluxoCaixa poderDB = this.pleitoService.saveTipoFluxoCaixa(fluxoCaixa, 1);
            return ResponseEntity.status(HttpStatus.OK).body(poderDB);

        } catch (BusinessException bizExc) {

            logger.error("BizExc.updateFluxoCaixa", bizExc);
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
        }
    }

    @GetMapping(value = "/fluxosCaixa")
    @Operation(summary = "Lista os tipos de fluxo de caixa cadastrados .")
    public ResponseEntity<List<TipoFluxoCaixa>> findFluxosCaixa(HttpServletRequest request) {

        PublicUser usuario = getUsuarioByJWT(request);

        if (usuario == null) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Usuário não encontrado.");
        }

        try {

            Boolean permissao = this.segurancaService.hasPermissaoByModulo(usuario.getId(), "TIPOS_FLUXO_CAIXA");
            if (!permissao) {
                logger.error("Erro permissão ({} {})", usuario.getLogin(), "TIPOS_FLUXO_CAIXA");
                throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário não possui permissão para esta ação.");
            }

            String search = null;
            String tipoAtivo = null;

            // getParameter returns null for an absent parameter, so search stays null and the
            // service receives null; a request with ?search= yields an empty string instead.
            if (request.getParameter("search") != null) {
                search = request.getParameter("search");
            }
            if (request.getParameter("tipoAtivo") != null) {
                tipoAtivo = request.getParameter("tipoAtivo");
            }

            logger.debug("{} - findFluxosCaixa({}, {})", usuario.getLogin(), search, tipoAtivo);
            // Only search is passed to the service, so the result does not depend on tipoAtivo.
            List<TipoFluxoCaixa> rows = this.pleitoService.findTiposFluxosCaixa(search);
            return ResponseEntity.ok().body(rows);

        } catch (BusinessException bizExc) {

            logger.error("BizExc.findFluxosCaixa", bizExc);
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
        }
    }

    @GetMapping(value = "/fluxosCaixa/{idTipofluxoCaixa}")
    @Operation(summary = "Busca o fluxo caixa conforme seu ID.")
    public ResponseEntity<TipoFluxoCaixa> getFluxoCaixaById(@PathVariable Integer idTipofluxoCaixa, HttpServletRequest request) {
        
        PublicUser usuario = getUsuarioByJWT(request);

        if (usuario == null) {
	    	throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Usuário não encontrado.");
	    }

        try {
			
			// Logged before the permission check, so the attempt is recorded even when access is
			// then refused.
			logger.debug("{} - getFluxoCaixaById({})", usuario.getLogin(), idTipofluxoCaixa);

			Boolean permissao = this.segurancaService.hasPermissaoByModulo(usuario.getId(), "TIPOS_FLUXO_CAIXA");
			if (!permissao) {
		        logger.error("Erro permissão ({} {})", usuario.getLogin(), "TIPOS_FLUXO_CAIXA");
		        throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário não possui permissão para esta ação.");
		    }

		    return ResponseEntity.ok().body(this.pleitoService.getTipoFluxoCaixaById(idTipofluxoCaixa));

        } catch (BusinessException bizExc) {

		    logger.error("BizExc.getFluxoCaixaById", bizExc);
		    throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
    }

    @DeleteMapping(value = "/fluxosCaixa/{idTipoFluxoCaixa}")
    @Operation(summary = "Deleta o fluxo de caixa de acordo com seu ID.")
    public ResponseEntity<Boolean> deleteFluxoCaixa(@PathVariable Integer idTipoFluxoCaixa, HttpServletRequest request) throws BusinessException {

        PublicUser usuario = getUsuarioByJWT(request);

        if (usuario == null) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Usuário não encontrado.");
        }

        try {

            logger.debug("{} - deleteFluxoCaixa({})", usuario.getLogin(), idTipoFluxoCaixa);
			
			Boolean permissao = this.segurancaService.hasPermissaoByModulo(usuario.getId(), "TIPOS_FLUXO_CAIXA");
			if (!permissao) {
		        logger.error("Erro permissão ({} {})", usuario.getLogin(), "TIPOS_FLUXO_CAIXA");
		        throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário não possui permissão para esta ação.");
		    }
			
			this.pleitoService.deleteTipoFluxoCaixa(idTipoFluxoCaixa);

			return new ResponseEntity<Boolean>(true, HttpStatus.OK);

        } catch (BusinessException bizExc) {
        	
			logger.error("BizExc.deleteFluxoCaixa", bizExc);
	        throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
    }
}
