/*
 * Serves GET /api/tema/{idEmpresa}/{subTema}. It resolves the caller from the request's JWT, loads
 * the company's temas through CadastroService, and keeps either child or top-level temas according
 * to the subTema flag. The kept temas are returned as TemaResponseDTOs. Every failure leaves as a
 * ResponseStatusException carrying an HTTP status.
 */
package br.com.galmetec.gesconsys.rest;

import br.com.galmetec.gesconsys.beans.seguranca.PublicUser;
import br.com.galmetec.gesconsys.beans.shared.Tema;
import br.com.galmetec.gesconsys.business.services.CadastroService;
import br.com.galmetec.gesconsys.dto.TemaResponseDTO;
import br.com.galmetec.gesconsys.exceptions.BusinessException;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;

import java.time.format.DateTimeFormatter;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

@RestController 
@Tag(description = "REST Services para Tema", name = "tema")
@RequestMapping(value = "/api/tema")
public class TemaRestServices extends BaseRestService {

  private static Logger logger = LoggerFactory.getLogger(RelacoesInstitucionaisRestServices.class);
  private static DateTimeFormatter sdfDataReq = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

  @Autowired
  CadastroService cadastroService;


  @GetMapping(value = "/{idEmpresa}/{subTema}")
  @Operation(summary = "Busca os temas de acordo com a empresa e indicador de subtema")
  public ResponseEntity<List<TemaResponseDTO>> getTemas(
      @PathVariable(name = "idEmpresa") Integer idEmpresa,
      @PathVariable(name = "subTema") Boolean subTema,
      HttpServletRequest request) {
    // Rejects the call with 401 before any lookup when getUsuarioByJWT yields null.
    PublicUser usuario = getUsuarioByJWT(request);
    if (usuario == null) {
      throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
    }

    logger.debug("API getTema (empresa={})...", idEmpresa);

    try {
      List<Tema> temas = cadastroService.findTemas(null, idEmpresa);
      // Only a null list is turned into a 400; an empty list passes through and yields an empty
      // 200 body.
      if (temas == null) {
        throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Temas não encontrado.");
      }

      // A tema counts as a subtema when it has a parent id. For example, subTema=true keeps a tema
      // whose idTemaPai is 3 and drops one whose idTemaPai is null, and subTema=false does the
      // reverse.
      List<TemaResponseDTO> result = temas.stream()
          .filter(t -> subTema == (t.getIdTemaPai() != null))
          .map(TemaResponseDTO::from)
          .toList();
      return ResponseEntity.ok(result);

    } catch (BusinessException bizExc) {
      // Business-rule failures become 400, with the service's message as the reason.
      logger.error("BizExc.getReuniao", bizExc);
      throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());

    } catch (ResponseStatusException rsExc) {
      throw rsExc;

    } catch (Exception exc) {
      // Any other failure becomes 500, with the exception message as the reason.
      logger.error("Exception.getReuniao", exc);
      throw new ResponseStatusException(HttpStatus.INTERNAL_SERVER_ERROR, exc.getMessage());
    }
  }
}
