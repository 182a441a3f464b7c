/*
 * Exposes list, lookup, save and delete of measurement units under one base path, each delegating
 * to CadastroService. Every handler follows the same order: resolve the user from the request,
 * answer 401 if none, then ask SegurancaService whether that user holds the UNIDADES_MEDIDA module
 * permission before touching data. Only BusinessException is translated, into 400. The 401
 * exceptions thrown inside the try blocks are not caught there and reach the client unchanged.
 */
package br.com.galmetec.gesconsys.rest;

import br.com.galmetec.gesconsys.beans.geral.UnidadeMedida;
import br.com.galmetec.gesconsys.beans.seguranca.PublicUser;
import br.com.galmetec.gesconsys.business.services.CadastroService;
import br.com.galmetec.gesconsys.business.services.SegurancaService;
import br.com.galmetec.gesconsys.exceptions.BusinessException;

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

@RestController // Indicates that the data returned by each method will be serialized to JSON
@Tag(description = "REST Services para unidades de medida", name = "cadastros")
@RequestMapping(value = "/api/cadastros/unidadesMedida")
public class UnidadesMedidaRestServices extends BaseRestService {

  private static Logger logger = LoggerFactory.getLogger(UnidadesMedidaRestServices.class);

  @Autowired
  private CadastroService cadastroService;

  /**
   * Supplies the per-module permission check and, for saves, the user record looked up by login.
   */
  @Autowired
  private SegurancaService segurancaService;
  
  /**
   * Lists units, optionally narrowed by the search query parameter passed on to the service.
   */
  @GetMapping
  public ResponseEntity<List<UnidadeMedida>> findUnidades(HttpServletRequest request) {
    PublicUser usuario = getUsuarioByJWT(request); 
    if (usuario == null) {
      throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
    }

    try {
      logger.debug("{} - Iniciando findUnidades...", usuario.getLogin());

      // The permission is checked only after the user check, so resolving a user alone is not
      // enough; a user lacking the module also gets 401.
      Boolean permissao = segurancaService.hasPermissaoByModulo(usuario.getId(), "UNIDADES_MEDIDA");
      if (!permissao) {
        logger.error("Erro permissão ({} {})", usuario.getLogin(), "UNIDADES_MEDIDA");
        throw new ResponseStatusException(HttpStatus.UNAUTHORIZED,
            "Usuário não possui permissão para esta ação.");
      }
      // Stays null when the parameter is absent, so the service receives null rather than an empty
      // string; an explicit empty search value is passed on as sent.
      String searchTxt = null;
      if (request.getParameter("search") != null) {
        searchTxt = request.getParameter("search");
      }
      return new ResponseEntity<>(cadastroService.findUnidades(searchTxt), HttpStatus.OK);
    } catch (BusinessException bizExc) {
      logger.error("BizExc.findUnidades", bizExc);
      throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
  }
  }

  /**
   * Sends the service's result for the id with 200 as it is; a BusinessException from the lookup
   * becomes 400.
   */
  @GetMapping("/{idUnidade}")
  public ResponseEntity<UnidadeMedida> getUnidadeById(
    @PathVariable(name = "idUnidade") Integer idUnidade,
    HttpServletRequest request) {
    PublicUser usuario = getUsuarioByJWT(request);
    if (usuario == null) {
      throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
    }

    try {
      logger.debug("{} - getUnidadeById({})", usuario.getLogin(), idUnidade);

      Boolean permissao = segurancaService.hasPermissaoByModulo(usuario.getId(), "UNIDADES_MEDIDA");
      if (!permissao) {
        logger.error("Erro permissão ({} {})", usuario.getLogin(), "UNIDADES_MEDIDA");
        throw new ResponseStatusException(HttpStatus.UNAUTHORIZED,
            "Usuário não possui permissão para esta ação.");
      }
      return new ResponseEntity<>(cadastroService.getUnidadeById(idUnidade), HttpStatus.OK);
    } catch (BusinessException bizExc) {
      logger.error("BizExc.getUnidadeById", bizExc);
      throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
  }
  }

  /**
   * Saves the posted unit and answers 201 with whatever saveUnidade returns.
   */
  @PostMapping
  @ResponseBody
  public ResponseEntity<UnidadeMedida> saveUnidade(@RequestBody UnidadeMedida unidade,
    HttpServletRequest request) throws BusinessException {
    PublicUser usuario = getUsuarioByJWT(request);
    if (usuario == null) {
      throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
    }

    try {
      logger.debug("{} - saveUnidade({})", usuario.getLogin(), unidade);

      Boolean permissao = segurancaService.hasPermissaoByModulo(usuario.getId(), "UNIDADES_MEDIDA");
      if (!permissao) {
        logger.error("Erro permissão ({} {})", usuario.getLogin(), "UNIDADES_MEDIDA");
        throw new ResponseStatusException(HttpStatus.UNAUTHORIZED,
            "Usuário não possui permissão para esta ação.");
      }
      // The user is reloaded by login, so the id handed to saveUnidade comes from SegurancaService
      // rather than from the user object built from the request.
      PublicUser userData = segurancaService.getUsuarioByLogin(usuario.getLogin());

      return new ResponseEntity<>(cadastroService.saveUnidade(unidade, userData.getId()), HttpStatus.CREATED);
    } catch (BusinessException bizExc) {
      logger.error("BizExc.saveUnidade", bizExc);
      throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
  }
  }

  /**
   * Deletes by id and returns the service's Boolean result with 200, so the outcome is read from
   * the body rather than from the status.
   */
  @DeleteMapping("/{idUnidade}")
  public ResponseEntity<Boolean> deleteUnidade(
    @PathVariable(name = "idUnidade") Integer idUnidade,
    HttpServletRequest request) throws BusinessException {
    PublicUser usuario = getUsuarioByJWT(request);
    if (usuario == null) {
      throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
    }

    try {
      logger.debug("{} - deleteUnidade({})", usuario.getLogin(), idUnidade);

      Boolean permissao = segurancaService.hasPermissaoByModulo(usuario.getId(), "UNIDADES_MEDIDA");
      if (!permissao) {
        logger.error("Erro permissão ({} {})", usuario.getLogin(), "UNIDADES_MEDIDA");
        throw new ResponseStatusException(HttpStatus.UNAUTHORIZED,
            "Usuário não possui permissão para esta ação.");
      }
      return new ResponseEntity<>(cadastroService.deleteUnidade(idUnidade), HttpStatus.OK);
    } catch (BusinessException bizExc) {
      logger.error("BizExc.deleteUnidade", bizExc);
      throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
  }
  }

}
