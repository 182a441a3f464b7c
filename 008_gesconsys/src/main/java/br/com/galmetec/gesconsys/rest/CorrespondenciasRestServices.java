/*
 * Exposes the correspondence module over HTTP under /api/correspondencias. It covers searches,
 * single reads, workflow actions (approve, reject, review, reopen, protocol, close, post, extend
 * deadlines), number generation, and the sub-resources for references, relations, recipients,
 * approvers, attachments and history. Nearly every endpoint follows one path: it resolves the
 * caller from the JWT through the inherited getUsuarioByJWT, turns the sigla in the URL into an
 * Empresa through CoreService, calls a single CorrespondenciaService method with the company id,
 * and wraps the result in a ResponseEntity. A BusinessException from the service is logged and
 * rethrown as a 400 ResponseStatusException, and several read endpoints also turn any other
 * exception into 400. The only shared state is the injected services and the immutable
 * SORT_FIELD_MAP, which translateSortFields uses to rewrite client sort aliases before a full-text
 * search.
 */
package br.com.galmetec.gesconsys.rest;

import br.com.galmetec.gesconsys.beans.core.TipoModulo;
import br.com.galmetec.gesconsys.beans.correspondencia.Correspondencia;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaAnexo;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaDestinatario;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaHistorico;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaMobileVO;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaNumero;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaPK;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaProrrogacao;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaReferencia;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaRelacao;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaResponsavel;
import br.com.galmetec.gesconsys.beans.correspondencia.FiltroCorrespondenciaVO;
import br.com.galmetec.gesconsys.beans.correspondencia.TipoAnexoCorrespondencia;
import br.com.galmetec.gesconsys.beans.correspondencia.TipoStatusCorrespondencia;
import br.com.galmetec.gesconsys.beans.correspondencia.TipoStatusFiltroCorrespondencia;
import br.com.galmetec.gesconsys.beans.correspondencia.Visao;
import br.com.galmetec.gesconsys.beans.ged.Anexo;
import br.com.galmetec.gesconsys.beans.ged.AnexoConteudo;
import br.com.galmetec.gesconsys.beans.geral.Empresa;
import br.com.galmetec.gesconsys.beans.geral.Entidade;
import br.com.galmetec.gesconsys.beans.seguranca.PublicUser;
import br.com.galmetec.gesconsys.business.CoreService;
import br.com.galmetec.gesconsys.business.services.CadastroService;
import br.com.galmetec.gesconsys.business.services.CorrespondenciaService;
import br.com.galmetec.gesconsys.business.services.SegurancaService;
import br.com.galmetec.gesconsys.dto.CorrespondenciaResponseDTO;
import br.com.galmetec.gesconsys.dto.TipoDocumentoRequestDTO;
import br.com.galmetec.gesconsys.dto.TipoStatusFiltroCorrespondenciaResponseDTO;
import br.com.galmetec.gesconsys.dto.VisaoResponseDTO;
import br.com.galmetec.gesconsys.exceptions.BusinessException;
import br.com.galmetec.gesconsys.exceptions.ResourceNotFoundException;
import br.com.galmetec.gesconsys.ged.business.GedService;
import br.com.galmetec.gesconsys.reports.corresp.RelatorioRetoffExcel;
import br.com.galmetec.gesconsys.utils.io.UploadedFileInfo;
import br.com.galmetec.gesconsys.vos.CorrespondenciaProjection;
import br.com.galmetec.gesconsys.vos.CorrespondenciaRequestDTO;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.data.domain.Page;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;
import org.springframework.web.server.ResponseStatusException;
import org.springframework.web.servlet.mvc.method.annotation.StreamingResponseBody;

/**
 *
 * REST Services relacionados às Correspondências.
 */
@RestController
@Tag(description = "REST Services para correspondências", name = "correspondencias")
@RequestMapping(value = "/api/correspondencias")
public class CorrespondenciasRestServices extends BaseRestService {

    private static Logger logger = LoggerFactory.getLogger(CorrespondenciasRestServices.class);

    /**
     * Resolves an Empresa from the sigla in the path for the company-scoped endpoints, and
     * supplies makeSafeEmpresa for the attachment listing. A null result is either rejected before
     * its id is used or, in the multi-company analysis search, skipped.
     */
    @Autowired
    private CoreService core;
    /**
     * Used only to turn an entidade name filter into an Entidade record, whose id then restricts
     * the full-text searches.
     */
    @Autowired
    private CadastroService cadastro;
    /**
     * Holds the correspondence business operations. Around each call, this controller adds only
     * request parsing, identity and company resolution, and mapping of errors to HTTP statuses.
     */
    @Autowired
    private CorrespondenciaService correspondenciaService;
    /**
     * Document store. saveAnexo uses it to create the underlying Anexo, and the minute download
     * uses it to read file metadata and bytes by UUID.
     */
    @Autowired
    private GedService gedService;
    /**
     * Maps the login carried by the JWT to the stored user, whose id the write operations record.
     * It also supplies makeSafeUsuario, which the attachment and history listings apply to their
     * nested users.
     */
    @Autowired
    private SegurancaService segurancaService;

    /**
     *
     * Consulta de correspondências.
     *
     * @param request
     * @param siglaEmpresa sigla da Empresa
     * @param search texto de pesquisa
     * @param nroCarta número da carta
     * @param nroDocumento número do documento
     * @param classeDocumento classe do documento
     * @param tiposCorrespondencia id do tipo de correspondência
     * @param dataInicial data inicial da pesquisa
     * @param dataFinal data final da pesquisa
     * @param tipoIntervalo tipo do intervalo de consulta
     * @param status status da correspondência
     * @param entidade nome da entidade
     * @param area área da correspondência
     * @param nroProtocolo número do protocolo
     * @param nroProcesso número do processo
     * @param nroProtocoloInterno número do protocolo interno
     * @param concessionaria lista de concessionárias
     * @param idPleito id do pleito
     * @param nomeUsuario nome do usuário
     * @param idsArea área da correspondência
     * @param page número da página
     * @param size tamanho da página
     * @param idTema tema do documento
     * @return
     */
    @GetMapping(value = "/{empresa}")
    @Operation(summary = "Consulta as correspondências, de acordo com os filtros informados")
    @ResponseBody
    public ResponseEntity<Page<CorrespondenciaProjection>> findCorrespondencias(HttpServletRequest request,
            @PathVariable(name = "empresa") String siglaEmpresa,
            @RequestParam(name = "localizar", required = false) String search,
            @RequestParam(name = "nroCarta", required = false) String nroCarta,
            @RequestParam(name = "nroDocumento", required = false) String nroDocumento,
            @RequestParam(name = "classeDocumento", required = false) String classeDocumento,
            @RequestParam(name = "tiposCorrespondencia", required = false) List<Integer> tiposCorrespondencia,
            @RequestParam(name = "dataInicial", required = false) LocalDate dataInicial,
            @RequestParam(name = "dataFinal", required = false) LocalDate dataFinal,
            @RequestParam(name = "tipoIntervalo", required = false) String tipoIntervalo,
            @RequestParam(name = "status", required = false) Integer[] status,
            @RequestParam(name = "entidade", required = false) String entidade,
            @RequestParam(name = "area", required = false) String area,
            @RequestParam(name = "nroProtocolo", required = false) String nroProtocolo,
            @RequestParam(name = "nroProcesso", required = false) String nroProcesso,
            @RequestParam(name = "nroProtocoloInterno", required = false) String nroProtocoloInterno,
            @RequestParam(name = "idTema", required = false) Integer idTema,
            @RequestParam(name = "concessionaria", required = false) List<Integer> concessionaria,
            @RequestParam(name = "pleito", required = false) Integer idPleito,
            @RequestParam(name = "usuario", required = false) String nomeUsuario,
            @RequestParam(name = "idsArea", required = false) List<Integer> idsArea,
            @RequestParam(name = "page", required = false) Integer page,
            @RequestParam(name = "size", required = false) Integer size,
            @Parameter(description = "Campos de ordenação no formato campo=ASC|DESC, separados por ';'. "
                    + "Exemplo: assunto=ASC;datRecebimento=DESC. "
                    + "Campos aceitos: assunto, nroDocumento, nroProcesso, remetente, nroProtocolo, "
                    + "nroProtocoloInterno, nroMinuta, nroCarta, e campos numéricos/data nativos do índice.") @RequestParam(name = "sort", required = false) String sort) {

        // A missing or unresolvable token ends the request with 401 before any parameter is
        // examined. This check sits outside the try block, so the catch-all below cannot turn it
        // into 400.
        var usuario = this.getUsuarioByJWT(request);
        if (usuario == null) {
            throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
        }

        // Paging defaults apply when the client omits either value: page 0 and 15 rows. Both
        // values are boxed Integers, so null is their only "absent" state.
        if (page == null) {
            page = 0;
        }

        if (size == null) {
            size = 15;
        }

        logger.debug("API search (empresa={},search={})...", siglaEmpresa, search);
        // Inside this try, the 400 thrown for an unknown company is itself an Exception, so the
        // generic catch below logs it and rethrows it as a new 400 with that exception's message.
        try {
            var emp = core.getEmpresaBySigla(siglaEmpresa);
            if (emp == null) {
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST, String.format("Empresa %s não encontrada.", siglaEmpresa));
            }
            // The full-text search accepts a list of company ids. This endpoint always passes
            // exactly one: the company named in the path.
            List<Integer> empresasInt = new ArrayList<>();
            empresasInt.add(emp.getId());

            // Nothing is initialized for an absent status filter, so statusCorresp stays null and
            // the search receives null rather than an empty list. ent starts as an empty Entidade,
            // so its id is null and the entity filter is also null unless a name was sent.
            List<Integer> statusCorresp = null;
            Entidade ent = new Entidade();

            // Copies the status array into a list in request order. For example, status=1&status=3
            // becomes [1, 3], and repeated values are kept.
            if (status != null) {
                statusCorresp = new ArrayList<>();
                for (var item : status) {
                    statusCorresp.add(item);
                }
            }

            // The entidade name is looked up so the search can filter by the record's id. The
            // returned Entidade replaces the empty placeholder created above.
            if (entidade != null) {
                ent = cadastro.getEntidadeByNome(entidade);
            }

            // tipoData selects which stored date the dataInicial/dataFinal range is compared
            // against. It stays at 0, the reception date, when tipoIntervalo is absent.
            var tipoData = 0; // Data de recebimento
            // The null guard is needed because a switch on a null String throws
            // NullPointerException. Any label not listed below falls to the default and also
            // selects 0, including the same words with different capitalization such as
            // "recebimento".
            if (tipoIntervalo != null) {
                switch (tipoIntervalo) {
                    case "Recebimento" -> //0
                        tipoData = 0;
                    case "Final protocolo" -> //1
                        tipoData = 1;
                    case "Referência" -> //2
                        tipoData = 2;
                    case "Protocolado" -> //3
                        tipoData = 3;
                    case "Encerramento" -> //4
                        tipoData = 4;
                    default -> tipoData = 0;
                }
            }

            // These three filters are passed as null, so they never restrict this search. The same
            // holds for the other literal null and false slots in the call below.
            Integer idObra = null;
            List<String> prazos = null;
            Integer idFornecedor = null; // Não usado nesta consulta.
            // The service expects a row offset, not a page index. For example, page=3 with size=20
            // gives offset 60, and size is passed alongside as the row limit.
            int offset = page * size;

            // Positional call, so argument order matters when it is edited. The entidade id is
            // wrapped in a one-element list only when a record was resolved. The raw sort string
            // first passes through translateSortFields, so client aliases reach the index as their
            // *_sort fields.
            Page<CorrespondenciaProjection> correspDB = correspondenciaService.findCorrespondenciasFullTextSpec(
                    empresasInt, search, tiposCorrespondencia, classeDocumento, idsArea,
                    nroProcesso, idPleito, statusCorresp, null, dataInicial, dataFinal, prazos,
                    tipoData, nroCarta, nomeUsuario, null, null, area, ent.getId() != null ? List.of(ent.getId()) : null, false, idObra,
                    null, null, null, nroDocumento, nroProtocolo, nroProtocoloInterno,
                    idTema, idFornecedor, offset, size, translateSortFields(sort));

            return new ResponseEntity<>(correspDB, HttpStatus.OK);
        } catch (BusinessException bizExc) {
            // Business rule violations and every other failure inside the try end up as 400 with
            // the exception message. Only the token check above produces a different status.
            logger.error("BizExc.findCorrespondencias", bizExc);
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
        } catch (Exception exc) {
            logger.error("Exception.findCorrespondencias", exc);
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, exc.getMessage());
        }
    }

    /**
     *
     * Retorna dados da correspondência.
     *
     * @param request
     * @param siglaEmpresa sigla da empresa
     * @param idCorrespondencia id da correspondência
     * @return
     */
    @GetMapping(value = "/{empresa}/{idCorrespondencia}")
    @Operation(summary = "Retorna dados da correspondência, de acordo com a Empresa e ID da Correspondência")
    @ResponseBody
    public ResponseEntity<CorrespondenciaResponseDTO> getCorrespondencia(
            HttpServletRequest request, @PathVariable(name = "empresa") String siglaEmpresa,
            @PathVariable(name = "idCorrespondencia") Integer idCorrespondencia) {

        var usuario = this.getUsuarioByJWT(request);
        if (usuario == null) {
            throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
        }

        logger.debug("API getCorrespondencia... {}, {}", siglaEmpresa, idCorrespondencia);

        // Unlike most endpoints here, an unknown company raises BusinessException outside any try
        // block. The resulting HTTP status therefore depends on exception handling outside this
        // class, not on the 400 mapping used elsewhere in this file.
        Empresa emp = core.getEmpresaBySigla(siglaEmpresa);
        if (emp == null) {
            throw new BusinessException("Empresa não encontrada.");
        }

        // Busca somente o que deve ser retornado, por isso temos que popular as listas de itens.
        Correspondencia corresp = correspondenciaService.getCorrespondenciaById(idCorrespondencia, emp.getId());
        // A missing correspondence is reported the same way as a missing company: a bare
        // BusinessException with no local translation to a status code.
        if (corresp == null) {
            throw new BusinessException("Correspondência não encontrada.");
        }

        // The service returns the enriched instance, and corresp is reassigned to it. The DTO
        // conversion must therefore come after this call.
        corresp = correspondenciaService.enrichCorrespondencia(corresp);

        // The entity is converted to a response DTO instead of being serialized directly, so only
        // the fields the DTO copies reach the client.
        var correspVO = CorrespondenciaResponseDTO.from(corresp);

        return new ResponseEntity<>(correspVO, HttpStatus.OK);
    }

    /**
     * Aprova correspondência.
     *
     * @param request
     * @param siglaEmpresa sigla da empresa
     * @param idCorrespondencia id da correspondência
     * @return http status code 200
     */
    @PostMapping(value = "/{empresa}/{idCorrespondencia}/aprovar")
    @Operation(summary = "Executa a aprovação da correspondência, de acordo com o Identificador da Empresa e Correspondência")
    @ResponseBody
    public ResponseEntity<String> aprovarCorrespondencia(HttpServletRequest request,
            @PathVariable(name = "empresa") String siglaEmpresa,
            @PathVariable(name = "idCorrespondencia") Integer idCorrespondencia) {
        var usuario = this.getUsuarioByJWT(request);
        if (usuario == null) {
            throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
        }

        // The JWT yields only a login. The stored user is fetched so that its id is the one passed
        // to the service as the approving user, and an unknown login is answered with 401.
        var usr = segurancaService.getUsuarioByLogin(usuario.getLogin());
        if (usr == null) {
            throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário não encontrado para o Login informado.");
        }

        logger.debug("API aprovarCorrespondencia...{}, {}", siglaEmpresa, idCorrespondencia);
        try {
            // The client address is stored with the approval. This endpoint reads it straight from
            // the servlet request rather than through getIpExterno, and uses the loopback address
            // when the container reports none.
            String requestAddr = request.getRemoteAddr();
            if (requestAddr == null) {
                requestAddr = "127.0.0.1";
            }

            // Approval through this endpoint never carries a reason or an attachment sequence;
            // both reach the service as null.
            String motivo = null;
            Integer seqAnexo = null;

            // The company lookup is inside the try, but its ResponseStatusException is not a
            // BusinessException, so it leaves the method unchanged as 400.
            var emp = core.getEmpresaBySigla(siglaEmpresa);
            if (emp == null) {
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Empresa não encontrada.");
            }

            correspondenciaService.aprovarCorrespondencia(emp.getId(), idCorrespondencia, usr.getId(), motivo, seqAnexo, requestAddr);

            // Success is reported as a plain text message with status 200, not as a JSON object.
            return new ResponseEntity<>("Correspondência aprovada com sucesso.", HttpStatus.OK);
        } catch (BusinessException bizExc) {
            // Only BusinessException is mapped here. Any other runtime exception from the service
            // propagates without being wrapped.
            logger.error("BizExc.getCorrespondencia", bizExc);
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
        }
    }

    /**
     *
     * Consulta as correspondências que sejam do tipo Integração Externa e do
     * sistema definido.
     *
     * @param request
     * @param siglaEmpresa sigla da Empresa
     * @param sistema o nome do sistema
     * @param chaveIntegracao chave de integração
     * @param search texto de pesquisa
     * @param dataInicial data inicial da pesquisa
     * @param dataFinal data final da pesquisa
     * @param classeDocumento classe do documento
     * @param nomeUsuario nome do usuário
     * @return
     */
    @GetMapping(value = "/integracao/{empresa}/{sistema}/{chaveIntegracao}")
    @Operation(summary = "Consulta as correspondências que sejam do tipo Integração Externa e do sistema definido")
    @ResponseBody
    public ResponseEntity<List<CorrespondenciaMobileVO>> searchIntegracoes(HttpServletRequest request,
            @PathVariable(name = "empresa") String siglaEmpresa,
            @PathVariable(name = "sistema") String sistema,
            @PathVariable(name = "chaveIntegracao") String chaveIntegracao,
            @RequestParam(name = "search", required = false) String search,
            @RequestParam(name = "dataInicial", required = false) LocalDate dataInicial,
            @RequestParam(name = "dataFinal", required = false) LocalDate dataFinal,
            @RequestParam(name = "tipoCorrespondencia", required = false) String classeDocumento,
            @RequestParam(name = "usuario", required = false) String nomeUsuario,
            @RequestParam(name = "status", required = false) Integer status) {

        var usuario = this.getUsuarioByJWT(request);
        if (usuario == null) {
            throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
        }

        logger.debug("API searchIntegracoes (empresa={}, sistema={}, search={})...", siglaEmpresa, sistema, search);
        try {

            // Integration searches are scoped by company, the external system name and the
            // integration key, all taken from the path. The optional query parameters narrow the
            // result further.
            Empresa emp = core.getEmpresaBySigla(siglaEmpresa);
            if (emp == null) {
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST, String.format("Empresa '%s' não encontrada", siglaEmpresa));
            }

            // The service accepts several company ids. This endpoint always sends a single-element
            // list.
            List<Integer> empresasInt = new ArrayList<>();
            empresasInt.add(emp.getId());

            List<Integer> statusCorresp = null;

            // Only one status can be filtered here. A value of 2 becomes the list [2], and absence
            // leaves the filter null.
            if (status != null) {
                statusCorresp = new ArrayList<>();
                statusCorresp.add(status);
            }

            // The date range in integration searches always applies to the reception date. No
            // tipoIntervalo parameter exists to change that.
            var tipoData = 0; // Data de recebimento

            // java.sql.Date.valueOf throws NullPointerException for a null LocalDate. The explicit
            // checks therefore keep an omitted bound as null instead of failing the request.
            List<Correspondencia> correspDB = correspondenciaService.findIntegracoesCorrespondencias(empresasInt, sistema, chaveIntegracao,
                    search, classeDocumento, statusCorresp, dataInicial == null ? null : java.sql.Date.valueOf(dataInicial),
                    dataFinal == null ? null : java.sql.Date.valueOf(dataFinal), tipoData, nomeUsuario);
            List<CorrespondenciaMobileVO> correspsVO = new ArrayList<>();

            // Each entity is converted to CorrespondenciaMobileVO in the order the service
            // returned it. An empty result gives an empty JSON list with 200, not an error.
            for (Correspondencia corresp : correspDB) {
                correspsVO.add(CorrespondenciaMobileVO.fromCorrespondencia(corresp));
            }

            return new ResponseEntity<>(correspsVO, HttpStatus.OK);
        } catch (BusinessException bizExc) {
            logger.error("BizExc.search", bizExc);
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
        } catch (Exception exc) {
            logger.error("Exception.search", exc);
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, exc.getMessage());
        }
    }

    /**
     *
     * Consulta o resumo dos períodos da empresa no ano informado.
     *
     * @param request
     * @param siglaEmpresa sigla da empresa
     * @param ano ano de consulta
     * @return
     */
    @GetMapping(value = "/{empresa}/resumo")
    @Operation(summary = "Consulta as correspondências que sejam do tipo Integração Externa e do sistema definido")
    @ResponseBody
    public ResponseEntity<List<String>> resumoPeriodos(HttpServletRequest request,
            @PathVariable(name = "empresa") String siglaEmpresa,
            @RequestParam(name = "ano") Integer ano) {

        // Because ano is a required Integer parameter, Spring has already rejected a missing or
        // non-numeric value before this method body runs.
        var usuario = this.getUsuarioByJWT(request);
        if (usuario == null) {
            throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
        }

        logger.debug("API resumoPeriodos (empresa={}, ano={})...", siglaEmpresa, ano);
        try {
            // The sigla goes straight to the service. This endpoint performs no Empresa lookup, so
            // it does not reject an unknown company itself the way the other company-scoped
            // endpoints do.
            List<String> resumo = correspondenciaService.findResumoPeriodos(siglaEmpresa, ano);
            return new ResponseEntity<>(resumo, HttpStatus.OK);
        } catch (BusinessException bizExc) {
            logger.error("resumoPeriodos.resumoPeriodos", bizExc);
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
        } catch (Exception exc) {
            logger.error("exc.resumoPeriodos", exc);
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, exc.getMessage());
        }
    }

    /**
     *
     * Consulta a árvore das referências de uma correspondência.
     *
     * @param request
     * @param siglaEmpresa sigla da empresa
     * @param idCorrespondencia id da correspondência
     * @return
     */
    @GetMapping(value = "/{empresa}/{idCorrespondencia}/referencias")
    @Operation(summary = "Consulta a árvore das referências da correspondências")
    @ResponseBody
    public ResponseEntity<List<CorrespondenciaReferencia>> findReferencias(HttpServletRequest request,
            @PathVariable(name = "empresa") String siglaEmpresa,
            @PathVariable(name = "idCorrespondencia") Integer idCorrespondencia) {

        var usuario = this.getUsuarioByJWT(request);
        if (usuario == null) {
            throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
        }

        logger.debug("API findReferencias (empresa={}, idCorrespondencia={})...", siglaEmpresa, idCorrespondencia);
        try {

            // Correspondences are addressed by company and id together, as the CorrespondenciaPK
            // returned by saveNewCorrespondencia shows. The same idCorrespondencia under another
            // sigla therefore names a different record.
            Empresa emp = core.getEmpresaBySigla(siglaEmpresa);
            if (emp == null) {
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST, String.format("Empresa %s não encontrada.", siglaEmpresa));
            }

            // The references are returned exactly as the service builds them, with status 200. An
            // empty list is a valid answer, not an error.
            var referencias = correspondenciaService.findReferenciasByCorrespondencia(emp.getId(), idCorrespondencia);

            return new ResponseEntity<>(referencias, HttpStatus.OK);
        } catch (BusinessException bizExc) {
            logger.error("bizExc.findReferencias", bizExc);
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
        } catch (Exception exc) {
            logger.error("exc.findReferencias", exc);
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, exc.getMessage());
        }
    }

    /**
     *
     * Consulta as referências cruzadas de uma correspondência.
     *
     *
     * @param request
     * @param siglaEmpresa sigla da empresa
     * @param idCorrespondencia id da correspondência
     * @return
     */
    @GetMapping(value = "/{empresa}/{idCorrespondencia}/referenciasCruzadas")
    @Operation(summary = "Consulta as referências cruzadas de correspondências")
    @ResponseBody
    public ResponseEntity<List<CorrespondenciaReferencia>> findReferenciasCruzadas(HttpServletRequest request,
            @PathVariable(name = "empresa") String siglaEmpresa,
            @PathVariable(name = "idCorrespondencia") Integer idCorrespondencia) {

        var usuario = this.getUsuarioByJWT(request);
        if (usuario == null) {
            throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
        }

        logger.debug("API resumoPeriodos (empresa={}, idCorrespondencia={})...", siglaEmpresa, idCorrespondencia);
        try {
            Empresa emp = core.getEmpresaBySigla(siglaEmpresa);
            if (emp == null) {
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST, String.format("Empresa %s não encontrada.", siglaEmpresa));
            }

            // Resolved the same way as the reference tree but through findReferenciasCruzadas.
            // Both endpoints share the rule that any failure becomes 400 with the exception's
            // message.
            List<CorrespondenciaReferencia> referencias = correspondenciaService.findReferenciasCruzadas(emp.getId(), idCorrespondencia);
            return new ResponseEntity<>(referencias, HttpStatus.OK);
        } catch (BusinessException bizExc) {
            logger.error("findReferencias.findReferenciasCruzadas", bizExc);
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
        } catch (Exception exc) {
            logger.error("exc.findReferenciasCruzadas", exc);
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, exc.getMessage());
        }
    }

    /**
     *
     * Salva referência da correspondência.
     *
     * @param request
     * @param siglaEmpresa sigla da empresa
     * @param idCorrespondencia id da correspondência
     * @param referencia
     * @return
     * @throws BusinessException
     */
    @PostMapping(value = "/{empresa}/{idCorrespondencia}/referencias")
    @Operation(summary = "Salva a referência de correspondência")
    public ResponseEntity<Boolean> saveReferências(@PathVariable(name = "empresa") String siglaEmpresa,
            @PathVariable(name = "idCorrespondencia") Integer idCorrespondencia,
            @RequestBody Correspondencia referencia,
            final HttpServletRequest request) throws BusinessException {

        var usuario = this.getUsuarioByJWT(request);
        if (usuario == null) {
            throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
        }

        // Creating an association records who made it, so the stored user is required here. A
        // token whose login has no stored user gets 401.
        var usr = segurancaService.getUsuarioByLogin(usuario.getLogin());
        if (usr == null) {
            throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário não encontrado para o Login informado.");
        }

        try {
            logger.debug("saveReferências({}, {})", siglaEmpresa, referencia);
            // The company check raises ResponseStatusException, which the BusinessException
            // handler below does not catch, so it reaches the client as the 400 it was created
            // with.
            var emp = core.getEmpresaBySigla(siglaEmpresa);
            if (emp == null) {
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST, String.format("Empresa %s não encontrada.", siglaEmpresa));
            }

            // The request body is a whole Correspondencia describing the record to associate with
            // the one in the path. The service's Boolean result is returned with 201 Created.
            return new ResponseEntity<>(correspondenciaService.associarCorrespondencia(emp.getId(), idCorrespondencia, referencia, usr.getId()), HttpStatus.CREATED);
        } catch (BusinessException bizExc) {
            logger.error("BizExc.saveReferências", bizExc);
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
        }
    }

    /**
     *
     * Deleta a referência da correspondência.
     *
     * @param request
     * @param siglaEmpresa sigla da empresa
     * @param idCorrespondencia
     * @param sequencia id da referência
     * @return
     * @throws BusinessException
     */
    @DeleteMapping(value = "/{empresa}/{idCorrespondencia}/referencias/{sequencia}")
    @Operation(summary = "Deleta a referência de acordo com seu ID.")
    public ResponseEntity<Boolean> deleteReferencia(@PathVariable(name = "empresa") String siglaEmpresa,
            @PathVariable(name = "idCorrespondencia") Integer idCorrespondencia,
            @PathVariable(name = "sequencia") Integer sequencia,
            final HttpServletRequest request) throws BusinessException {

        // Deletion needs only a valid token. The stored user is not loaded, so no user id reaches
        // deleteReferencia.
        var usuario = this.getUsuarioByJWT(request);
        if (usuario == null) {
            throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
        }

        try {
            logger.debug("deleteReferencia({}, {})", siglaEmpresa, idCorrespondencia);
            var emp = core.getEmpresaBySigla(siglaEmpresa);
            if (emp == null) {
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST, String.format("Empresa %s não encontrada.", siglaEmpresa));
            }

            // The argument order here is correspondence id, then company id, then sequence. This
            // is the reverse of the lookup methods above, so check the order when editing either
            // call.
            correspondenciaService.deleteReferencia(idCorrespondencia, emp.getId(), sequencia);

            return new ResponseEntity<>(true, HttpStatus.OK);
        } catch (BusinessException bizExc) {
            logger.error("BizExc.deleteReferencia", bizExc);
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
        }
    }

    /**
     *
     * Consulta as relações de condicionante relacionadas à correspondência.
     *
     * @param request
     * @param siglaEmpresa sigla da empresa
     * @param idCorrespondencia id da correspondência
     * @param idCondicionante id da condicionante
     * @return
     */
    @GetMapping(value = "/{empresa}/{idCorrespondencia}/{idCondicionante}/relacoesCondicionante")
    @Operation(summary = "Consulta as relações de condicionante relacionadas à correspondências")
    @ResponseBody
    public ResponseEntity<List<CorrespondenciaRelacao>> findRelacoesCondicionante(HttpServletRequest request,
            @PathVariable(name = "empresa") String siglaEmpresa,
            @PathVariable(name = "idCorrespondencia") Integer idCorrespondencia,
            @PathVariable(name = "idCondicionante") Integer idCondicionante) {

        var usuario = this.getUsuarioByJWT(request);
        if (usuario == null) {
            throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
        }

        logger.debug("API relacoesCondicionante (empresa={}, idCorrespondencia={})...", siglaEmpresa, idCorrespondencia);
        try {

            Empresa emp = core.getEmpresaBySigla(siglaEmpresa);
            if (emp == null) {
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST, String.format("Empresa %s não encontrada.", siglaEmpresa));
            }
            // The condicionante id is the third path segment. For example,
            // /{empresa}/10/7/relacoesCondicionante lists the relations between correspondence 10
            // and condicionante 7 within that company.
            var relacoes = correspondenciaService.findRelacoesByCondicionante(emp.getId(), idCorrespondencia, idCondicionante);

            return new ResponseEntity<>(relacoes, HttpStatus.OK);
        } catch (BusinessException bizExc) {
            logger.error("findRelacoesCondicionante.findRelacoesCondicionante", bizExc);
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
        } catch (Exception exc) {
            logger.error("exc.findRelacoesCondicionante", exc);
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, exc.getMessage());
        }
    }

    /**
     *
     * Consulta as relações de licença relacionadas à correspondência.
     *
     * @param request
     * @param siglaEmpresa sigla da empresa
     * @param idCorrespondencia id da correspondência
     * @param idLicenca id da licença
     * @return
     */
    @GetMapping(value = "/{empresa}/{idCorrespondencia}/{idLicenca}/relacoesLicenca")
    @Operation(summary = "Consulta as relações de licenças relacionadas à correspondências")
    @ResponseBody
    public ResponseEntity<List<CorrespondenciaRelacao>> findRelacoesLicenca(HttpServletRequest request, @PathVariable(name = "empresa") String siglaEmpresa,
            @PathVariable(name = "idCorrespondencia") Integer idCorrespondencia, @PathVariable(name = "idLicenca") Integer idLicenca) {

        var usuario = this.getUsuarioByJWT(request);
        if (usuario == null) {
            throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
        }

        logger.debug("API findRelacoesLicenca (empresa={}, idCorrespondencia={})...", siglaEmpresa, idCorrespondencia);
        try {

            Empresa emp = core.getEmpresaBySigla(siglaEmpresa);
            if (emp == null) {
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST, String.format("Empresa %s não encontrada.", siglaEmpresa));
            }
            // Same shape as the condicionante lookup, with the licence id as the third path
            // segment and findRelacoesByLicenca doing the query.
            var relacoes = correspondenciaService.findRelacoesByLicenca(emp.getId(), idCorrespondencia, idLicenca);

            return new ResponseEntity<>(relacoes, HttpStatus.OK);
        } catch (BusinessException bizExc) {
            logger.error("findRelacoesLicenca.findRelacoesLicenca", bizExc);
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
        } catch (Exception exc) {
            logger.error("exc.findRelacoesLicenca", exc);
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, exc.getMessage());
        }
    }

    /**
     *
     * Consulta as relações da correspondência.
     *
     * @param request
     * @param siglaEmpresa sigla da empresa
     * @param idCorrespondencia id da correspondência
     * @return
     */
    @GetMapping(value = "/{empresa}/{idCorrespondencia}/relacoes")
    @Operation(summary = "Lista as relações da Correspondência")
    @ResponseBody
    public ResponseEntity<List<CorrespondenciaRelacao>> findRelacoes(HttpServletRequest request,
            @PathVariable(name = "empresa") String siglaEmpresa, @PathVariable(name = "idCorrespondencia") Integer idCorrespondencia) {

        var usuario = this.getUsuarioByJWT(request);
        if (usuario == null) {
            throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
        }

        logger.debug("API findRelacoes (empresa={}, idCorrespondencia={})...", siglaEmpresa, idCorrespondencia);
        try {

            Empresa emp = core.getEmpresaBySigla(siglaEmpresa);
            if (emp == null) {
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST, String.format("Empresa %s não encontrada.", siglaEmpresa));
            }
            // Lists every relation of the correspondence, with no condicionante or licence
            // restriction.
            var relacoes = correspondenciaService.findRelacoesByCorrespondencia(emp.getId(), idCorrespondencia);

            return new ResponseEntity<>(relacoes, HttpStatus.OK);
        } catch (BusinessException bizExc) {
            logger.error("findRelacoesCorrespondencia.findRelacoes", bizExc);
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
        } catch (Exception exc) {
            logger.error("exc.findRelacoes", exc);
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, exc.getMessage());
        }
    }

    /**
     *
     * Busca a relação da correspondência conforme seu id.
     *
     * @param request
     * @param siglaEmpresa sigla da Empresa
     * @param idCorrespondencia id da correspondência
     * @param sequencia id da relação
     * @return
     */
    @GetMapping(value = "/{empresa}/{idCorrespondencia}/relacoes/{sequencia}")
    @Operation(summary = "Busca a relação de correspondência conforme seu identificador.")
    @ResponseBody
    public ResponseEntity<CorrespondenciaRelacao> getRelacao(HttpServletRequest request,
            @PathVariable(name = "empresa") String siglaEmpresa,
            @PathVariable(name = "idCorrespondencia") Integer idCorrespondencia,
            @PathVariable(name = "sequencia") Integer sequencia) {

        var usuario = this.getUsuarioByJWT(request);
        if (usuario == null) {
            throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
        }

        logger.debug("API getRelacao (empresa={}, idCorrespondencia={})...", siglaEmpresa, idCorrespondencia);
        try {

            Empresa emp = core.getEmpresaBySigla(siglaEmpresa);
            if (emp == null) {
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST, String.format("Empresa %s não encontrada.", siglaEmpresa));
            }
            // A single relation is identified by company, correspondence and sequence. If the
            // service returns null, ResponseEntity sends 200 with an empty body.
            var relacoes = correspondenciaService.getRelacaoById(emp.getId(), idCorrespondencia, sequencia);

            return new ResponseEntity<>(relacoes, HttpStatus.OK);
        } catch (BusinessException bizExc) {
            logger.error("findRelacoesLicenca.getRelacao", bizExc);
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
        } catch (Exception exc) {
            logger.error("exc.getRelacao", exc);
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, exc.getMessage());
        }
    }

    /**
     *
     * Salva a relação da correspondência.
     *
     * @param request
     * @param siglaEmpresa sigla da empresa
     * @param idCorrespondencia id da correspondência
     * @param relacao
     * @return
     * @throws BusinessException
     */
    @PostMapping(value = "/{empresa}/{idCorrespondencia}/relacoes")
    @Operation(summary = "Salva a relação de correspondência")
    public ResponseEntity<CorrespondenciaRelacao> saveRelacoes(@PathVariable(name = "empresa") String siglaEmpresa,
            @PathVariable(name = "idCorrespondencia") Integer idCorrespondencia,
            @RequestBody CorrespondenciaRelacao relacao,
            final HttpServletRequest request) throws BusinessException {

        var usuario = this.getUsuarioByJWT(request);
        if (usuario == null) {
            throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
        }

        // The stored user's id is what saveRelacao records as the author of the change.
        var usr = segurancaService.getUsuarioByLogin(usuario.getLogin());
        if (usr == null) {
            throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário não encontrado para o Login informado.");
        }

        try {
            logger.debug("saveRelacoes({})", relacao);

            // Neither the company nor the correspondence from the path reaches the service. The
            // relation in the body must already carry its own key, and only the user id is added
            // to it.
            return new ResponseEntity<>(correspondenciaService.saveRelacao(relacao, usr.getId()), HttpStatus.CREATED);
        } catch (BusinessException bizExc) {
            logger.error("BizExc.saveRelacoes", bizExc);
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
        }
    }

    /**
     *
     * Deleta a relação da correspondência.
     *
     * @param request
     * @param siglaEmpresa sigla da empresa
     * @param idCorrespondencia id da correspondência
     * @param sequencia id da relação
     * @return
     * @throws BusinessException
     */
    @DeleteMapping(value = "/{empresa}/{idCorrespondencia}/relacoes/{sequencia}")
    @Operation(summary = "Deleta a relação de acordo com seu ID.")
    public ResponseEntity<Boolean> deleteRelacao(@PathVariable(name = "empresa") String siglaEmpresa,
            @PathVariable(name = "idCorrespondencia") Integer idCorrespondencia,
            @PathVariable(name = "sequencia") Integer sequencia,
            final HttpServletRequest request) throws BusinessException {

        var usuario = this.getUsuarioByJWT(request);
        if (usuario == null) {
            throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
        }

        try {
            logger.debug("deleteRelacao({}, {})", siglaEmpresa, idCorrespondencia);
            var emp = core.getEmpresaBySigla(siglaEmpresa);
            if (emp == null) {
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST, String.format("Empresa %s não encontrada.", siglaEmpresa));
            }
            // The company id comes first here, followed by correspondence and sequence, matching
            // the relation lookups above.
            correspondenciaService.deleteRelacao(emp.getId(), idCorrespondencia, sequencia);

            return new ResponseEntity<>(true, HttpStatus.OK);
        } catch (BusinessException bizExc) {
            logger.error("BizExc.deleteRelacao", bizExc);
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
        }
    }

    /**
     *
     * @param siglaEmpresa
     * @param idCorrespondencia
     * @param request
     * @param idModeloNumeracao
     * @return
     * @throws BusinessException
     */
    @PostMapping("/{empresa}/{idCorrespondencia}/numerosMinuta")
    @Operation(summary = "Gera a numeração minuta de correspondência, conforme parâmetros definidos")
    public ResponseEntity<String> saveNumeroMinuta(
            @PathVariable(name = "empresa") String siglaEmpresa,
            @PathVariable(name = "idCorrespondencia") Integer idCorrespondencia,
            @RequestParam(required = false) Integer idArea,
            @RequestParam(required = false) Integer idModeloNumeracao,
            final HttpServletRequest request) throws BusinessException {

        var usuario = this.getUsuarioByJWT(request);
        if (usuario == null) {
            throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
        }

        var usr = segurancaService.getUsuarioByLogin(usuario.getLogin());
        if (usr == null) {
            throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário não encontrado para o Login informado.");
        }

        try {
            logger.debug("saveNumeroMinuta({}, {})", siglaEmpresa, idCorrespondencia);
            var emp = core.getEmpresaBySigla(siglaEmpresa);
            if (emp == null) {
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST, String.format("Empresa %s não encontrada.", siglaEmpresa));
            }

            // idModeloNumeracao and idArea are optional query parameters and reach the service as
            // null when absent. The generated minute number comes back as a String with 201
            // Created.
            return new ResponseEntity<>(correspondenciaService.saveNumeroMinuta(idCorrespondencia, emp.getId(), usr.getId(), idModeloNumeracao, idArea), HttpStatus.CREATED);
        } catch (BusinessException bizExc) {
            logger.error("BizExc.saveNumeroMinuta", bizExc);
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
        }
    }

    /**
     * Deleta o número de minuta da correspondência.
     *
     * @param request
     * @param siglaEmpresa sigla da empresa
     * @param idCorrespondencia id da correspondência
     * @return
     * @throws BusinessException
     */
    @DeleteMapping(value = "/{empresa}/{idCorrespondencia}/numerosMinuta")
    @Operation(summary = "Deleta o número de minuta de acordo com seu ID.")
    public ResponseEntity<Correspondencia> removeNumeroMinuta(@PathVariable(name = "empresa") String siglaEmpresa,
            @PathVariable(name = "idCorrespondencia") Integer idCorrespondencia,
            final HttpServletRequest request) throws BusinessException {

        var usuario = this.getUsuarioByJWT(request);
        if (usuario == null) {
            throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
        }

        var usr = segurancaService.getUsuarioByLogin(usuario.getLogin());
        if (usr == null) {
            throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário não encontrado para o Login informado.");
        }

        try {
            logger.debug("deleteRelacao({}, {})", siglaEmpresa, idCorrespondencia);
            var emp = core.getEmpresaBySigla(siglaEmpresa);
            if (emp == null) {
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST, String.format("Empresa %s não encontrada.", siglaEmpresa));
            }

            // getIpExterno is inherited from BaseRestService and supplies the client address that
            // the removal records.
            var ipExterno = getIpExterno(request);

            // The updated Correspondencia returned by the service is sent back with 200, so the
            // client can refresh its view without a second read.
            return new ResponseEntity<>(correspondenciaService.removeNumeroMinuta(idCorrespondencia, emp.getId(), usr.getId(), ipExterno), HttpStatus.OK);
        } catch (BusinessException bizExc) {
            logger.error("BizExc.removeNumeroMinuta", bizExc);
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
        }
    }

    /**
     *
     * Salva o número de protocolo interno para a correspondência.
     *
     * @param siglaEmpresa sigla da empresa
     * @param idCorrespondencia id da correspondência
     * @param idModeloNumeracao id do modelo de numeração
     * @param request
     * @return
     * @throws BusinessException
     */
    @PostMapping("/{empresa}/{idCorrespondencia}/{idModeloNumeracao}/numerosProtocoloInterno")
    @Operation(summary = "Salva a o número de protocolo interno de correspondência")
    public ResponseEntity<CorrespondenciaNumero> saveNumeroProtocoloInterno(
            @PathVariable(name = "empresa") String siglaEmpresa,
            @PathVariable(name = "idCorrespondencia") Integer idCorrespondencia,
            @PathVariable(name = "idModeloNumeracao") Integer idModeloNumeracao,
            final HttpServletRequest request) throws BusinessException {

        var usuario = this.getUsuarioByJWT(request);
        if (usuario == null) {
            throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
        }

        var usr = segurancaService.getUsuarioByLogin(usuario.getLogin());
        if (usr == null) {
            throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário não encontrado para o Login informado.");
        }

        try {
            logger.debug("saveNumeroMinuta({}, {})", siglaEmpresa, idCorrespondencia);
            var emp = core.getEmpresaBySigla(siglaEmpresa);
            if (emp == null) {
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST, String.format("Empresa %s não encontrada.", siglaEmpresa));
            }

            // Here the numbering model comes from the path, whereas the minute endpoint takes it
            // as an optional query parameter. The last argument of gerarNumeroProtocoloInterno is
            // always null from this endpoint.
            return new ResponseEntity<>(correspondenciaService.gerarNumeroProtocoloInterno(idCorrespondencia, emp.getId(), usr.getId(), idModeloNumeracao, null), HttpStatus.CREATED);
        } catch (BusinessException bizExc) {
            logger.error("BizExc.saveNumeroProtocoloInterno", bizExc);
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
        }
    }

    /**
     * Deleta o número de protocolo interno da correspondência.
     *
     * @param request
     * @param siglaEmpresa sigla da empresa
     * @param idCorrespondencia id da correspondência
     * @return
     * @throws BusinessException
     */
    @DeleteMapping(value = "/{empresa}/{idCorrespondencia}/numerosProtocoloInterno")
    @Operation(summary = "Deleta o número de protocolo interno de acordo com seu ID.")
    public ResponseEntity<Correspondencia> removeNumeroProtocoloInterno(@PathVariable(name = "empresa") String siglaEmpresa,
            @PathVariable(name = "idCorrespondencia") Integer idCorrespondencia,
            final HttpServletRequest request) throws BusinessException {

        var usuario = this.getUsuarioByJWT(request);
        if (usuario == null) {
            throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
        }

        var usr = segurancaService.getUsuarioByLogin(usuario.getLogin());
        if (usr == null) {
            throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário não encontrado para o Login informado.");
        }

        try {
            logger.debug("deleteRelacao({}, {})", siglaEmpresa, idCorrespondencia);
            var emp = core.getEmpresaBySigla(siglaEmpresa);
            if (emp == null) {
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST, String.format("Empresa %s não encontrada.", siglaEmpresa));
            }

            // Unlike removeNumeroMinuta, this removal passes no client address, only the
            // correspondence, company and stored user ids.
            return new ResponseEntity<>(correspondenciaService.removeNumeroProtocoloInterno(idCorrespondencia, emp.getId(), usr.getId()), HttpStatus.OK);
        } catch (BusinessException bizExc) {
            logger.error("BizExc.removeNumeroProtocoloInterno", bizExc);
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
        }
    }

    /**
     *
     * @param siglaEmpresa
     * @param idCorrespondencia
     * @param correspondencia
     * @param status
     * @param request
     * @return
     * @throws BusinessException
     */
    @PostMapping(value = "/{empresa}/{idCorrespondencia}/{status}/reabrirAprovacao")
    @Operation(summary = "Reabre a aprovação da correspondência")
    public ResponseEntity<Boolean> reabrirAprovacao(@PathVariable(name = "empresa") String siglaEmpresa,
            @PathVariable(name = "idCorrespondencia") Integer idCorrespondencia,
            @RequestBody CorrespondenciaResponsavel correspondencia,
            @PathVariable(name = "status") Integer status,
            final HttpServletRequest request) throws BusinessException {

        var usuario = this.getUsuarioByJWT(request);
        if (usuario == null) {
            throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
        }

        try {
            logger.debug("reabrirAprovacao({}, {})", siglaEmpresa, correspondencia);
            var emp = core.getEmpresaBySigla(siglaEmpresa);
            if (emp == null) {
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST, String.format("Empresa %s não encontrada.", siglaEmpresa));
            }

            // The client address is the only request-derived value added to the service call
            // besides the body and status.
            var ipExterno = getIpExterno(request);

            // The CorrespondenciaResponsavel body identifies the approval to reopen, and the
            // status from the path is passed next to it. Neither the company id nor a user id is
            // passed to the service.
            return new ResponseEntity<>(correspondenciaService.reabrirAprovacao(correspondencia, status, ipExterno), HttpStatus.CREATED);
        } catch (BusinessException bizExc) {
            logger.error("BizExc.reabrirAprovacao", bizExc);
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
        }
    }

    /**
     * Reabre uma correspondência.
     *
     * @param siglaEmpresa
     * @param idCorrespondencia
     * @param correspondencia
     * @param status
     * @param request
     * @return
     * @throws BusinessException
     */
    @PostMapping(value = "/{empresa}/{idCorrespondencia}/{status}/reabrirCorrespondencia")
    @Operation(summary = "Reabre correspondência")
    public ResponseEntity<Boolean> reabrirCorrespondencia(@PathVariable(name = "empresa") String siglaEmpresa,
            @PathVariable(name = "idCorrespondencia") Integer idCorrespondencia,
            @RequestBody Correspondencia correspondencia, @PathVariable(name = "status") Integer status, final HttpServletRequest request) throws BusinessException {

        var usuario = this.getUsuarioByJWT(request);
        if (usuario == null) {
            throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
        }

        try {
            logger.debug("reabrirCorrespondencia({}, {})", siglaEmpresa, correspondencia);
            var emp = core.getEmpresaBySigla(siglaEmpresa);
            if (emp == null) {
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST, String.format("Empresa %s não encontrada.", siglaEmpresa));
            }

            // This endpoint passes the id carried by the token user itself, with no stored-user
            // lookup, together with the client address.
            var ipExterno = this.getIpExterno(request);
            return new ResponseEntity<>(correspondenciaService.executeReabertura(correspondencia, usuario.getId(), ipExterno), HttpStatus.CREATED);
        } catch (BusinessException bizExc) {
            logger.error("BizExc.reabrirCorrespondencia", bizExc);
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
        }
    }

    /**
     *
     * Busca os destinatários referentes à correspondência.
     *
     * @param request
     * @param siglaEmpresa
     * @param idCorrespondencia id da correspondência
     * @return
     */
    @GetMapping(value = "/{empresa}/{idCorrespondencia}/destinatarios")
    @Operation(summary = "Busca os destinatários conforme o identificador da correspondência.")
    @ResponseBody
    public ResponseEntity<List<CorrespondenciaDestinatario>> findDestinatarios(HttpServletRequest request,
            @PathVariable(name = "empresa") String siglaEmpresa,
            @PathVariable(name = "idCorrespondencia") Integer idCorrespondencia) {

        var usuario = this.getUsuarioByJWT(request);
        if (usuario == null) {
            throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
        }

        logger.debug("API findDestinatarios (empresa={}, {})...", siglaEmpresa, idCorrespondencia);
        try {

            Empresa emp = core.getEmpresaBySigla(siglaEmpresa);
            if (emp == null) {
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST, String.format("Empresa %s não encontrada.", siglaEmpresa));
            }
            // The recipients of every type are returned. The /{tipo}/destinatarios variant below
            // narrows the list to one type.
            List<CorrespondenciaDestinatario> destinatarios = correspondenciaService.findDestinatarios(emp.getId(), idCorrespondencia);

            return new ResponseEntity<>(destinatarios, HttpStatus.OK);
        } catch (BusinessException bizExc) {
            logger.error("findDestinatarios.findDestinatarios", bizExc);
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
        } catch (Exception exc) {
            logger.error("exc.findDestinatarios", exc);
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, exc.getMessage());
        }
    }

    /**
     *
     * Busca os destinatários conforme o identificador da correspondência e do
     * tipo de destinatário.
     *
     * @param request
     * @param siglaEmpresa sigla da empresa
     * @param idCorrespondencia id da correspondência
     * @param tipo tipo de destinatário
     * @return
     */
    @GetMapping(value = "/{empresa}/{idCorrespondencia}/{tipo}/destinatarios")
    @Operation(summary = "Busca os destinatários conforme o identificador da correspondência e do tipo.")
    @ResponseBody
    public ResponseEntity<List<CorrespondenciaDestinatario>> findDestinatariosByTipo(HttpServletRequest request, @PathVariable(name = "empresa") String siglaEmpresa, @PathVariable(name = "idCorrespondencia") Integer idCorrespondencia, @PathVariable(name = "tipo") Integer tipo) {

        var usuario = this.getUsuarioByJWT(request);
        if (usuario == null) {
            throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
        }

        logger.debug("API findDestinatariosByTipo (empresa={}, {})...", siglaEmpresa, idCorrespondencia);
        try {

            Empresa emp = core.getEmpresaBySigla(siglaEmpresa);
            if (emp == null) {
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST, String.format("Empresa %s não encontrada.", siglaEmpresa));
            }
            // tipo is bound as an Integer. A non-numeric segment fails binding before this method
            // runs, so it never reaches the 400 mapping here.
            List<CorrespondenciaDestinatario> destinatarios = correspondenciaService.findDestinatariosByTipo(emp.getId(), idCorrespondencia, tipo);

            return new ResponseEntity<>(destinatarios, HttpStatus.OK);
        } catch (BusinessException bizExc) {
            logger.error("findDestinatariosByTipo.findDestinatariosByTipo", bizExc);
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
        } catch (Exception exc) {
            logger.error("exc.findDestinatariosByTipo", exc);
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, exc.getMessage());
        }
    }

    /**
     * Salva os destinatários da correspondência.
     *
     * @param request
     * @param siglaEmpresa sigla da empresa
     * @param idCorrespondencia id da correspondência
     * @param destinatarios lista de destinatários
     * @return
     * @throws BusinessException
     */
    @PostMapping(value = "/{empresa}/{idCorrespondencia}/destinatarios")
    @Operation(summary = "Salva os destinatários da correspondência")
    public ResponseEntity<List<CorrespondenciaDestinatario>> saveDestinatarios(@PathVariable(name = "empresa") String siglaEmpresa, @PathVariable(name = "idCorrespondencia") Integer idCorrespondencia, @RequestBody List<CorrespondenciaDestinatario> destinatarios, final HttpServletRequest request) throws BusinessException {

        var usuario = this.getUsuarioByJWT(request);
        if (usuario == null) {
            throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
        }

        var usr = segurancaService.getUsuarioByLogin(usuario.getLogin());
        if (usr == null) {
            throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário não encontrado para o Login informado.");
        }

        try {
            // The list size is only logged, so an empty list still reaches the service. Because
            // the body is required, Spring rejects a request without one before this point.
            logger.debug("{} - saveDestinatarios(sz={})", usuario.getLogin(), destinatarios.size());

            // No company lookup happens here. Each recipient in the body must carry its own keys,
            // and the path values serve only for routing.
            return new ResponseEntity<>(correspondenciaService.saveDestinatarios(destinatarios, usr.getId()), HttpStatus.CREATED);
        } catch (BusinessException bizExc) {
            logger.error("BizExc.saveDestinatarios", bizExc);
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
        }
    }

    /**
     *
     * Busca o destinatário conforme seu identificador.
     *
     * @param request
     * @param siglaEmpresa sigla da empresa
     * @param idCorrespondencia id da correspondência
     * @param sequencia id do destinatário
     * @return
     */
    @GetMapping(value = "/{empresa}/{idCorrespondencia}/destinatarios/{sequencia}")
    @Operation(summary = "Busca o destinatário conforme seu identificador.")
    @ResponseBody
    public ResponseEntity<CorrespondenciaDestinatario> getDestinatarioById(HttpServletRequest request,
            @PathVariable(name = "empresa") String siglaEmpresa,
            @PathVariable(name = "idCorrespondencia") Integer idCorrespondencia,
            @PathVariable(name = "sequencia") Integer sequencia) {

        var usuario = this.getUsuarioByJWT(request);
        if (usuario == null) {
            throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
        }

        logger.debug("API getDestinatarioById (idCorrespondencia={}, {}, {}", idCorrespondencia, siglaEmpresa, sequencia);
        try {

            Empresa emp = core.getEmpresaBySigla(siglaEmpresa);
            if (emp == null) {
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST, String.format("Empresa %s não encontrada.", siglaEmpresa));
            }

            // A recipient is identified by company, correspondence and sequence. A null from the
            // service is sent as 200 with an empty body.
            CorrespondenciaDestinatario destinatario = correspondenciaService.getDestinatarioById(emp.getId(), idCorrespondencia, sequencia);

            return new ResponseEntity<>(destinatario, HttpStatus.OK);
        } catch (BusinessException bizExc) {
            logger.error("getDestinatarioById.getDestinatarioById", bizExc);
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
        } catch (Exception exc) {
            logger.error("exc.getDestinatarioById", exc);
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, exc.getMessage());
        }
    }

    /**
     *
     * Retorna os anexos da Correspondência.
     *
     * @param request
     * @param siglaEmpresa sigla da empresa
     * @param idCorrespondencia id da correspondência
     * @return
     */
    @GetMapping(value = "/{empresa}/{idCorrespondencia}/anexos")
    @Operation(summary = "Retorna os anexos da Correspondência")
    @ResponseBody
    public ResponseEntity<List<CorrespondenciaAnexo>> findAnexos(HttpServletRequest request,
            @PathVariable(name = "empresa") String siglaEmpresa,
            @PathVariable(name = "idCorrespondencia") Integer idCorrespondencia) {

        var usuario = this.getUsuarioByJWT(request);
        if (usuario == null) {
            throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
        }

        logger.debug("{} - findAnexos({}, {})", usuario.getLogin(), siglaEmpresa, idCorrespondencia);
        try {

            Empresa emp = core.getEmpresaBySigla(siglaEmpresa);
            if (emp == null) {
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST, String.format("Empresa %s não encontrada.", siglaEmpresa));
            }

            // Here the correspondence id comes before the company id, the reverse of the recipient
            // calls above.
            List<CorrespondenciaAnexo> anexosCorresp = correspondenciaService.findAnexos(idCorrespondencia, emp.getId());
            // Before serialization, each attachment's company, its user, and the user of the
            // nested GED Anexo are replaced with what makeSafeEmpresa and makeSafeUsuario return.
            // The nested Anexo is dereferenced without a null check.
            for (CorrespondenciaAnexo anexo : anexosCorresp) {
                anexo.setEmpresa(core.makeSafeEmpresa(anexo.getEmpresa()));
                anexo.setUsuario(segurancaService.makeSafeUsuario(anexo.getUsuario()));
                anexo.getAnexo().setUsuario(segurancaService.makeSafeUsuario(anexo.getAnexo().getUsuario()));
            }

            return new ResponseEntity<>(anexosCorresp, HttpStatus.OK);
        } catch (BusinessException bizExc) {
            logger.error("getDestinatarioById.findAnexos", bizExc);
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
        } catch (Exception exc) {
            logger.error("exc.findAnexos", exc);
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, exc.getMessage());
        }
    }

    /**
     *
     * Retorna o anexo da Correspondência conforme sua sequência.
     *
     * @param request
     * @param siglaEmpresa sigla da empresa
     * @param idCorrespondencia id da correspondência
     * @param sequencia id da sequência
     * @return
     */
    @GetMapping(value = "/{empresa}/{idCorrespondencia}/anexos/{sequencia}")
    @Operation(summary = "Retorna o anexo da Correspondência conforme sua sequência.")
    @ResponseBody
    public ResponseEntity<CorrespondenciaAnexo> getAnexoById(HttpServletRequest request,
            @PathVariable(name = "empresa") String siglaEmpresa,
            @PathVariable(name = "idCorrespondencia") Integer idCorrespondencia,
            @PathVariable(name = "sequencia") Integer sequencia) {

        var usuario = this.getUsuarioByJWT(request);
        if (usuario == null) {
            throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
        }

        logger.debug("{} - getAnexoById({}, {})", usuario.getLogin(), siglaEmpresa, idCorrespondencia);
        try {

            Empresa emp = core.getEmpresaBySigla(siglaEmpresa);
            if (emp == null) {
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST, String.format("Empresa %s não encontrada.", siglaEmpresa));
            }

            // Unlike the listing above, the single attachment is returned without passing its
            // company or users through makeSafeEmpresa or makeSafeUsuario.
            CorrespondenciaAnexo anexo = correspondenciaService.getAnexoBySeq(idCorrespondencia, emp.getId(), sequencia);

            return new ResponseEntity<>(anexo, HttpStatus.OK);
        } catch (BusinessException bizExc) {
            logger.error("getAnexoById.getAnexoById", bizExc);
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
        } catch (Exception exc) {
            logger.error("exc.getAnexoById", exc);
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, exc.getMessage());
        }
    }

    /**
     *
     * Retorna o anexo da Correspondência conforme seu responsável
     *
     * @param request
     * @param siglaEmpresa sigla da empresa
     * @param idCorrespondencia id da correspondência
     * @param idResponsavel id do responsável
     * @param tipo tipo de anexo
     * @return
     */
    @GetMapping(value = "/{empresa}/{idCorrespondencia}/{idResponsavel}/{tipo}/anexosResponsavel")
    @Operation(summary = "Retorna o anexo da Correspondência conforme seu responsável")
    @ResponseBody
    public ResponseEntity<CorrespondenciaAnexo> getAnexoByResponsavel(HttpServletRequest request,
            @PathVariable(name = "empresa") String siglaEmpresa, @PathVariable(name = "idCorrespondencia") Integer idCorrespondencia,
            @PathVariable(name = "idResponsavel") Integer idResponsavel,
            @PathVariable(name = "tipo") String tipo) {

        var usuario = this.getUsuarioByJWT(request);
        if (usuario == null) {
            throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
        }

        logger.debug("{} - getAnexoByResponsavel({}, {})", usuario.getLogin(), siglaEmpresa, idCorrespondencia);
        try {

            Empresa emp = core.getEmpresaBySigla(siglaEmpresa);
            if (emp == null) {
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST, String.format("Empresa %s não encontrada.", siglaEmpresa));
            }

            // tipo is passed to the service as the raw path string. It is not converted through
            // TipoAnexoCorrespondencia the way saveAnexo converts it.
            CorrespondenciaAnexo anexo = correspondenciaService.getAnexoByResponsavel(idCorrespondencia, emp.getId(), idResponsavel, tipo);

            return new ResponseEntity<>(anexo, HttpStatus.OK);
        } catch (BusinessException bizExc) {
            logger.error("getAnexoByResponsavel.getAnexoByResponsavel", bizExc);
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
        } catch (Exception exc) {
            logger.error("exc.getAnexoById", exc);
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, exc.getMessage());
        }
    }

    /**
     *
     * Retorna o anexo da Correspondência conforme seu tipo
     *
     * @param request
     * @param siglaEmpresa sigla da empresa
     * @param idCorrespondencia id da correspondência
     * @param tipo tipo de anexo
     * @param sequencia sequencia do anexo
     * @return
     */
    @GetMapping(value = "/{empresa}/{idCorrespondencia}/{tipo}/anexosTipo/{sequencia}")
    @Operation(summary = "Retorna o anexo da Correspondência conforme seu tipo")
    @ResponseBody
    public ResponseEntity<CorrespondenciaAnexo> getAnexoByTipo(HttpServletRequest request,
            @PathVariable(name = "empresa") String siglaEmpresa, @PathVariable(name = "idCorrespondencia") Integer idCorrespondencia,
            @PathVariable(name = "tipo") String tipo, @PathVariable(name = "sequencia") Integer sequencia) {

        var usuario = this.getUsuarioByJWT(request);
        if (usuario == null) {
            throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
        }

        logger.debug("{} - getAnexoByTipo({}, {})", usuario.getLogin(), siglaEmpresa, idCorrespondencia);
        try {

            Empresa emp = core.getEmpresaBySigla(siglaEmpresa);
            if (emp == null) {
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST, String.format("Empresa %s não encontrada.", siglaEmpresa));
            }

            // Selects one attachment by its type string and sequence within the correspondence.
            // Any failure is reported as 400.
            CorrespondenciaAnexo anexo = correspondenciaService.getAnexoByTipo(idCorrespondencia, emp.getId(), tipo, sequencia);

            return new ResponseEntity<>(anexo, HttpStatus.OK);
        } catch (BusinessException bizExc) {
            logger.error("getAnexoByTipo.getAnexoByTipo", bizExc);
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
        } catch (Exception exc) {
            logger.error("exc.getAnexoByTipo", exc);
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, exc.getMessage());
        }
    }

    /**
     *
     * Retorna o anexo da Correspondência conforme sua assinatura
     *
     * @param request
     * @param siglaEmpresa sigla da Empresa
     * @param idAssinatura id da assinatura
     * @return
     */
    @GetMapping(value = "/{empresa}/{idAssinatura}/anexosAssinatura")
    @Operation(summary = "Retorna o anexo da Correspondência conforme sua assinatura")
    @ResponseBody
    public ResponseEntity<CorrespondenciaAnexo> getAnexoByAssinatura(HttpServletRequest request,
            @PathVariable(name = "empresa") String siglaEmpresa, @PathVariable(name = "idAssinatura") Integer idAssinatura) {

        var usuario = this.getUsuarioByJWT(request);
        if (usuario == null) {
            throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
        }

        logger.debug("{} - getAnexoByAssinatura({}, {})", usuario.getLogin(), siglaEmpresa, idAssinatura);
        try {

            Empresa emp = core.getEmpresaBySigla(siglaEmpresa);
            if (emp == null) {
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST, String.format("Empresa %s não encontrada.", siglaEmpresa));
            }

            // This path has no correspondence id. The attachment is located from the signature id
            // and the company alone.
            CorrespondenciaAnexo anexo = correspondenciaService.getAnexoCorrespondenciaByAssinatura(idAssinatura, emp.getId());

            return new ResponseEntity<>(anexo, HttpStatus.OK);
        } catch (BusinessException bizExc) {
            logger.error("getAnexoByAssinatura.getAnexoByAssinatura", bizExc);
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
        } catch (Exception exc) {
            logger.error("exc.getAnexoByAssinatura", exc);
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, exc.getMessage());
        }
    }

    /**
     * Salva o anexo da correspondência.
     *
     * @param empresa sigla da Empresa
     * @param idCorrespondencia id da correspondência
     * @param tipoAnexo descrição do tipo do anexo
     * @param file arquivo anexo
     * @param request
     * @return
     * @throws BusinessException
     * @throws IOException
     */
    @PostMapping(consumes = "multipart/form-data", value = "/{empresa}/{idCorrespondencia}/anexos/{tipoAnexo}")
    @Operation(summary = "Salva o anexo de correspondência")
    @ResponseBody
    public ResponseEntity<CorrespondenciaAnexo> saveAnexo(@PathVariable String empresa,
            @PathVariable Integer idCorrespondencia,
            @PathVariable String tipoAnexo,
            @RequestParam(required = false) MultipartFile file,
            final HttpServletRequest request) throws BusinessException, IOException {

        var usuario = this.getUsuarioByJWT(request);
        if (usuario == null) {
            throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
        }

        // The stored user's id is recorded both on the GED document and on the correspondence
        // attachment created below.
        var usr = segurancaService.getUsuarioByLogin(usuario.getLogin());
        if (usr == null) {
            throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário não encontrado para o Login informado.");
        }

        // This company check sits outside the try block, so its 400 goes straight to the client
        // without passing the handler below.
        var emp = core.getEmpresaBySigla(empresa);
        if (emp == null) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, String.format("Empresa %s não encontrada.", empresa));
        }

        try {
            logger.debug("saveAnexos(emp={}, idCorresp={})", empresa, idCorrespondencia);

            String descricao = null;
            String hierarquia = null;
            String moduloItem = null;

            // descricao is an optional plain request parameter. Without it, the GED record
            // receives the fixed description set just below.
            if (request.getParameter("descricao") != null) {
                descricao = request.getParameter("descricao");
            }

            if (descricao == null) {
                descricao = "Anexos das Correspondências";
            }

            // hierarquia stays null when the request does not send it, and is passed to the GED as
            // null.
            if (request.getParameter("hierarquia") != null) {
                hierarquia = request.getParameter("hierarquia");
            }

            // The file is checked only after the optional parameters are read. A request without a
            // file part ends with 400 before anything is stored.
            if (file == null) {
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Arquivo não informado.");
            }

            // fromStringOrNull returns null for an unrecognized name instead of throwing, which
            // lets this method answer 400 with the text the client sent.
            var tipo = TipoAnexoCorrespondencia.fromStringOrNull(tipoAnexo);
            if (tipo == null) {
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST, String.format("Tipo de anexo %s não encontrado.", tipoAnexo));
            }

            // Temos que criar primeiro o anexo na base do GED
            final UploadedFileInfo fileInfo = new UploadedFileInfo(file.getOriginalFilename(), file.getContentType(), file.getSize(), file.getInputStream());

            // The type's description becomes the GED module item under the correspondences module
            // sigla. Attachments of one type are therefore grouped under the same item in the
            // document store.
            moduloItem = tipo.getDescricao();
            // The GED call receives the company, the module sigla, the upload wrapped with its
            // open input stream, the stored user and the current time. The remaining null slots
            // and the trailing literal are passed exactly as written here.
            Anexo anxGed = gedService.createAnexo(emp.getId(), TipoModulo.CORRESPONDENCIAS.getSigla(), moduloItem, descricao, hierarquia, null, null, fileInfo, usr.getId(), LocalDateTime.now(), null, 1);

            // Agora temos o ID do anexo, então criamos o anexo da Correspondência
            CorrespondenciaAnexo anexo = new CorrespondenciaAnexo();
            // Only the company half of the attachment key is set here. The correspondence id is
            // handed to saveAnexo separately, along with the GED anexo, which is linked both by id
            // and as an object.
            anexo.getId().setIdEmpresa(emp.getId());
            anexo.setIdAnexo(anxGed.getId().getIdAnexo());
            // The type is stored exactly as it appeared in the path, after the check above
            // confirmed that TipoAnexoCorrespondencia recognizes it.
            anexo.setTipoAnexo(tipoAnexo);
            anexo.setAnexo(anxGed);

            return new ResponseEntity<>(correspondenciaService.saveAnexo(anexo, idCorrespondencia, usr.getId()), HttpStatus.CREATED);
        } catch (BusinessException bizExc) {
            logger.error("BizExc.saveAnexos", bizExc);
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
        }
    }

    /**
     *
     * Deleta o anexo da correspondência.
     *
     * @param request
     * @param siglaEmpresa sigla da empresa
     * @param idCorrespondencia id da correspondência
     * @param sequencia id da sequencia
     * @return
     * @throws BusinessException
     */
    @DeleteMapping(value = "/{empresa}/{idCorrespondencia}/anexos/{sequencia}")
    @Operation(summary = "Deleta o anexo de acordo com seu ID.")
    public ResponseEntity<Boolean> deleteAnexo(@PathVariable(name = "empresa") String siglaEmpresa,
            @PathVariable(name = "idCorrespondencia") Integer idCorrespondencia,
            @PathVariable(name = "sequencia") Integer sequencia,
            final HttpServletRequest request) throws BusinessException {

        var usuario = this.getUsuarioByJWT(request);
        if (usuario == null) {
            throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
        }

        try {
            logger.debug("deleteAnexo({}, {}, {})", sequencia, siglaEmpresa, idCorrespondencia);
            var emp = core.getEmpresaBySigla(siglaEmpresa);
            if (emp == null) {
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST, String.format("Empresa %s não encontrada.", siglaEmpresa));
            }
            // The removal records the id carried by the token user and the client address. The
            // stored user is not loaded for this endpoint.
            correspondenciaService.removeAnexo(idCorrespondencia, emp.getId(), sequencia, usuario.getId(), getIpExterno(request));

            return new ResponseEntity<>(true, HttpStatus.OK);
        } catch (BusinessException bizExc) {
            logger.error("BizExc.deleteAnexo", bizExc);
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
        }
    }

    /**
     *
     * Retorna o histórico da Correspondência.
     *
     * @param request
     * @param siglaEmpresa sigla da empresa
     * @param idCorrespondencia id da correspondência
     * @return
     */
    @GetMapping(value = "/{empresa}/{idCorrespondencia}/historicoAtividades")
    @Operation(summary = "Retorna o histórico da Correspondência")
    @ResponseBody
    public ResponseEntity<List<CorrespondenciaHistorico>> findHistoricos(HttpServletRequest request,
            @PathVariable(name = "empresa") String siglaEmpresa,
            @PathVariable(name = "idCorrespondencia") Integer idCorrespondencia) {

        var usuario = this.getUsuarioByJWT(request);
        if (usuario == null) {
            throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
        }

        logger.debug("{} - findHistoricos({}, {})", usuario.getLogin(), siglaEmpresa, idCorrespondencia);
        try {

            Empresa emp = core.getEmpresaBySigla(siglaEmpresa);
            if (emp == null) {
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST, String.format("Empresa %s não encontrada.", siglaEmpresa));
            }

            List<CorrespondenciaHistorico> historicos = correspondenciaService.findHistoricos(idCorrespondencia, emp.getId());
            // Each history entry's user is replaced with what makeSafeUsuario returns before the
            // list is serialized.
            for (CorrespondenciaHistorico hist : historicos) {
                hist.setUsuario(segurancaService.makeSafeUsuario(hist.getUsuario()));
            }

            return new ResponseEntity<>(historicos, HttpStatus.OK);
        } catch (BusinessException bizExc) {
            logger.error("getDestinatarioById.findHistoricos", bizExc);
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
        } catch (Exception exc) {
            logger.error("exc.findHistoricos", exc);
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, exc.getMessage());
        }
    }

    /**
     *
     * Deleta o destinatário de acordo com o ID.
     *
     * @param request
     * @param siglaEmpresa sigla da Empresa
     * @param idCorrespondencia id da correspondência
     * @param sequencia id da seqência
     * @return
     * @throws BusinessException
     */
    @DeleteMapping(value = "/{empresa}/{idCorrespondencia}/destinatarios/{sequencia}")
    @Operation(summary = "Deleta o destinatário de acordo com seu ID.")
    public ResponseEntity<Boolean> deleteDestinatario(@PathVariable(name = "empresa") String siglaEmpresa,
            @PathVariable(name = "idCorrespondencia") Integer idCorrespondencia,
            @PathVariable(name = "sequencia") Integer sequencia,
            final HttpServletRequest request) throws BusinessException {

        var usuario = this.getUsuarioByJWT(request);
        if (usuario == null) {
            throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
        }

        try {
            logger.debug("deleteDestinatario({}, {}, {})", sequencia, siglaEmpresa, idCorrespondencia);
            var emp = core.getEmpresaBySigla(siglaEmpresa);
            if (emp == null) {
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST, String.format("Empresa %s não encontrada.", siglaEmpresa));
            }
            // Company id first, then correspondence and sequence. The service returns nothing, so
            // success is always reported as true with 200.
            correspondenciaService.removeDestinatario(emp.getId(), idCorrespondencia, sequencia);

            return new ResponseEntity<>(true, HttpStatus.OK);
        } catch (BusinessException bizExc) {
            logger.error("BizExc.deleteDestinatario", bizExc);
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
        }
    }

    /**
     *
     * Executa a postagem da correspondência.
     *
     * @param siglaEmpresa sigla da empresa
     * @param idCorrespondencia id da correspondência
     * @param request
     * @return
     * @throws BusinessException
     */
    @PostMapping("/{empresa}/{idCorrespondencia}/executePostagem")
    @Operation(summary = "Executa a postagem da correspondência")
    public ResponseEntity<Boolean> executePostagem(@PathVariable(name = "empresa") String siglaEmpresa,
            @PathVariable(name = "idCorrespondencia") Integer idCorrespondencia,
            final HttpServletRequest request) throws BusinessException {

        var usuario = this.getUsuarioByJWT(request);
        if (usuario == null) {
            throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
        }

        var usr = segurancaService.getUsuarioByLogin(usuario.getLogin());
        if (usr == null) {
            throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário não encontrado para o Login informado.");
        }

        try {
            logger.debug("executePostagem({}, {})", idCorrespondencia, siglaEmpresa);
            var emp = core.getEmpresaBySigla(siglaEmpresa);
            if (emp == null) {
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST, String.format("Empresa %s não encontrada.", siglaEmpresa));
            }

            // Posting records the stored user. The service's Boolean result is returned with 201
            // Created.
            return new ResponseEntity<>(correspondenciaService.executePostagem(idCorrespondencia, emp.getId(), usr.getId()), HttpStatus.CREATED);
        } catch (BusinessException bizExc) {
            logger.error("BizExc.executePostagem", bizExc);
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
        }
    }

    /**
     * Executa a prorrogação de prazo
     *
     * @param siglaEmpresa
     * @param idCorrespondencia
     * @param correspondencia
     * @param request
     * @return
     * @throws BusinessException
     */
    @PostMapping("/{empresa}/{idCorrespondencia}/prorrogarPrazo/{seqPrazo}")
    @Operation(summary = "Executa a prorrogação de correspondência")
    public ResponseEntity<Boolean> prorrogarPrazo(@PathVariable(name = "empresa") String siglaEmpresa, @PathVariable(name = "idCorrespondencia") Integer idCorrespondencia, @RequestBody CorrespondenciaProrrogacao correspondencia, final HttpServletRequest request) throws BusinessException {

        var usuario = this.getUsuarioByJWT(request);
        if (usuario == null) {
            throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
        }

        var usr = segurancaService.getUsuarioByLogin(usuario.getLogin());
        if (usr == null) {
            throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário não encontrado para o Login informado.");
        }

        try {
            logger.debug("prorrogarPrazo({}, {})", idCorrespondencia, siglaEmpresa);
            var emp = core.getEmpresaBySigla(siglaEmpresa);
            if (emp == null) {
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST, String.format("Empresa %s não encontrada.", siglaEmpresa));
            }

            // Only tipo, dias, data and motivo are read from the CorrespondenciaProrrogacao body.
            // The record they apply to is chosen by the company and correspondence from the path.
            return new ResponseEntity<>(correspondenciaService.prorrogarPrazo(emp.getId(), idCorrespondencia, correspondencia.getTipo(), correspondencia.getDias(), correspondencia.getData(), correspondencia.getMotivo(), usr.getId()), HttpStatus.CREATED);
        } catch (BusinessException bizExc) {
            logger.error("BizExc.prorrogarPrazo", bizExc);
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
        }
    }

    /**
     * Approves or rejects a pending deadline extension. The aprovarReprovar path segment is bound
     * as a Boolean, so "true" or "false" is expected. An optional motivoAprovarReprovar query
     * parameter supplies the reason and is null when absent.
     */
    @PostMapping("/{empresa}/{idCorrespondencia}/aprovarProrrogacaoPrazo/{aprovarReprovar}")
    @Operation(summary = "Executa a prorrogação de correspondência")
    public ResponseEntity<Boolean> aprovarProrrogacaoPrazo(@PathVariable(name = "empresa") String siglaEmpresa, @PathVariable(name = "idCorrespondencia") Integer idCorrespondencia, @PathVariable(name = "aprovarReprovar") Boolean aprovarReprovar, final HttpServletRequest request) throws BusinessException {

        var usuario = this.getUsuarioByJWT(request);
        if (usuario == null) {
            throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
        }

        var usr = segurancaService.getUsuarioByLogin(usuario.getLogin());
        if (usr == null) {
            throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário não encontrado para o Login informado.");
        }

        try {
            logger.debug("aprovarProrrogacaoPrazo({}, {})", idCorrespondencia, siglaEmpresa);
            var emp = core.getEmpresaBySigla(siglaEmpresa);
            if (emp == null) {
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST, String.format("Empresa %s não encontrada.", siglaEmpresa));
            }

            String motivoAprovarReprovar = request.getParameter("motivoAprovarReprovar");

            // The decision, the reason and the stored user's id go to the service, which returns a
            // Boolean sent with 201 Created.
            return new ResponseEntity<>(correspondenciaService.aprovarProrrogacaoPrazo(emp.getId(), idCorrespondencia, aprovarReprovar, motivoAprovarReprovar, usr.getId()), HttpStatus.CREATED);
        } catch (BusinessException bizExc) {
            logger.error("BizExc.aprovarProrrogacaoPrazo", bizExc);
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
        }
    }

    /**
     * Modifica o fluxo de aprovação da correspondência.
     *
     * @param siglaEmpresa
     * @param idCorrespondencia
     * @param request
     * @return
     * @throws BusinessException
     */
    @PostMapping("/{empresa}/{idCorrespondencia}/modificarFluxoAprovacao")
    @Operation(summary = "Modifica o fluxo de aprovação relacionado à correspondência")
    public ResponseEntity<Boolean> modificarFluxoAprovacao(@PathVariable(name = "empresa") String siglaEmpresa, @PathVariable(name = "idCorrespondencia") Integer idCorrespondencia, final HttpServletRequest request) throws BusinessException {

        var usuario = this.getUsuarioByJWT(request);
        if (usuario == null) {
            throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
        }

        var usr = segurancaService.getUsuarioByLogin(usuario.getLogin());
        if (usr == null) {
            throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário não encontrado para o Login informado.");
        }

        try {
            logger.debug("modificarFluxoAprovacao({}, {})", idCorrespondencia, siglaEmpresa);
            var emp = core.getEmpresaBySigla(siglaEmpresa);
            if (emp == null) {
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST, String.format("Empresa %s não encontrada.", siglaEmpresa));
            }

            // No request data beyond the path and the user is needed. The service receives only
            // company, correspondence and stored user ids.
            return new ResponseEntity<>(correspondenciaService.modificarFluxoAprovacao(emp.getId(), idCorrespondencia, usr.getId()), HttpStatus.CREATED);
        } catch (BusinessException bizExc) {
            logger.error("BizExc.modificarFluxoAprovacao", bizExc);
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
        }
    }

    /**
     * Revisa a correspondência.
     *
     * @param siglaEmpresa
     * @param idCorrespondencia
     * @param request
     * @return
     * @throws BusinessException
     */
    @PostMapping("/{empresa}/{idCorrespondencia}/revisarCorrespondencia")
    @Operation(summary = "Revisa a correspondência.")
    public ResponseEntity<Boolean> revisarCorrespondencia(@PathVariable(name = "empresa") String siglaEmpresa, @PathVariable(name = "idCorrespondencia") Integer idCorrespondencia, final HttpServletRequest request) throws BusinessException {

        var usuario = this.getUsuarioByJWT(request);
        if (usuario == null) {
            throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
        }

        var usr = segurancaService.getUsuarioByLogin(usuario.getLogin());
        if (usr == null) {
            throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário não encontrado para o Login informado.");
        }

        try {
            logger.debug("revisarCorrespondencia({}, {})", idCorrespondencia, siglaEmpresa);
            var emp = core.getEmpresaBySigla(siglaEmpresa);
            if (emp == null) {
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST, String.format("Empresa %s não encontrada.", siglaEmpresa));
            }

            // The review records the stored user and the client address from getIpExterno.
            return new ResponseEntity<>(correspondenciaService.revisarCorrespondencia(emp.getId(), idCorrespondencia, usr.getId(), getIpExterno(request)), HttpStatus.CREATED);
        } catch (BusinessException bizExc) {
            logger.error("BizExc.revisarCorrespondencia", bizExc);
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
        }
    }

    /**
     * Reprova a correspondência.
     *
     * @param siglaEmpresa
     * @param idCorrespondencia
     * @param request
     * @return
     * @throws BusinessException
     */
    @PostMapping("/{empresa}/{idCorrespondencia}/reprovarCorrespondencia")
    @Operation(summary = "Reprova a correspondência.")
    public ResponseEntity<Boolean> reprovarCorrespondencia(@PathVariable(name = "empresa") String siglaEmpresa, @PathVariable(name = "idCorrespondencia") Integer idCorrespondencia, final HttpServletRequest request) throws BusinessException {

        var usuario = this.getUsuarioByJWT(request);
        if (usuario == null) {
            throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
        }

        var usr = segurancaService.getUsuarioByLogin(usuario.getLogin());
        if (usr == null) {
            throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário não encontrado para o Login informado.");
        }

        try {
            logger.debug("reprovarCorrespondencia({}, {})", idCorrespondencia, siglaEmpresa);
            var emp = core.getEmpresaBySigla(siglaEmpresa);
            if (emp == null) {
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST, String.format("Empresa %s não encontrada.", siglaEmpresa));
            }

            // The raw parameter map is used so that seqAnexo can be tested for presence before it
            // is parsed.
            Map<String, String[]> params = request.getParameterMap();

            // motivo is optional and stays null when absent.
            String motivo = request.getParameter("motivo");

            Integer seqAnexo = null;
            // Only the first value of seqAnexo is used. A non-numeric value throws
            // NumberFormatException, which is not a BusinessException and so is not mapped to 400
            // here.
            if (params.containsKey("seqAnexo")) {
                seqAnexo = Integer.valueOf(params.get("seqAnexo")[0]);
            }

            return new ResponseEntity<>(correspondenciaService.reprovarCorrespondencia(emp.getId(), idCorrespondencia, motivo, usr.getId(), seqAnexo, getIpExterno(request)), HttpStatus.CREATED);
        } catch (BusinessException bizExc) {
            logger.error("BizExc.reprovarCorrespondencia", bizExc);
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
        }
    }

    /**
     *
     * Cancela a aprovação da correspondência do responsável.
     *
     * @param request
     * @param siglaEmpresa sigla da empresa
     * @param idCorrespondencia id da correspondência
     * @param correspondencia
     * @return
     */
    @PostMapping(value = "/{empresa}/{idCorrespondencia}/cancelarAprovacao")
    @Operation(summary = "Cancela a aprovação do responsável da correspondência.")
    @ResponseBody
    public ResponseEntity<Boolean> cancelarAprovacaoCorrespondencia(
            HttpServletRequest request,
            @PathVariable(name = "empresa") String siglaEmpresa,
            @PathVariable(name = "idCorrespondencia") Integer idCorrespondencia,
            @RequestBody CorrespondenciaResponsavel correspondencia) {

        var usuario = this.getUsuarioByJWT(request);
        if (usuario == null) {
            throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
        }

        logger.debug("API cancelarAprovacaoCorrespondencia...{}", siglaEmpresa);
        try {
            // No company or stored-user lookup happens here. The CorrespondenciaResponsavel body
            // alone identifies the approval to cancel, and the sigla is used only for logging.
            return new ResponseEntity<>(correspondenciaService.cancelarAprovacaoCorrespondencia(correspondencia), HttpStatus.CREATED);
        } catch (BusinessException bizExc) {
            logger.error("BizExc.cancelarAprovacaoCorrespondencia", bizExc);
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
        }
    }

    /**
     *
     * Executa o protocolo da correspondência.
     *
     * @param siglaEmpresa sigla da empresa
     * @param idCorrespondencia id da correspondência
     * @param correspondencia
     * @param request
     * @return
     * @throws BusinessException
     */
    @PostMapping(value = "/{empresa}/{idCorrespondencia}/executeProtocolar")
    @Operation(summary = "Executa o protocolo da correspondência")
    public ResponseEntity<Boolean> executeProtocolar(@PathVariable(name = "empresa") String siglaEmpresa, @PathVariable(name = "idCorrespondencia") Integer idCorrespondencia, @RequestBody Correspondencia correspondencia, final HttpServletRequest request) throws BusinessException {

        var usuario = this.getUsuarioByJWT(request);
        if (usuario == null) {
            throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
        }

        var usr = segurancaService.getUsuarioByLogin(usuario.getLogin());
        if (usr == null) {
            throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário não encontrado para o Login informado.");
        }

        try {
            logger.debug("executeProtocolar({})", siglaEmpresa);
            var emp = core.getEmpresaBySigla(siglaEmpresa);
            if (emp == null) {
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST, String.format("Empresa %s não encontrada.", siglaEmpresa));
            }

            // The correspondence id from the path is not passed, so everything the service needs
            // to find and protocol the record must come from the body.
            return new ResponseEntity<>(correspondenciaService.executeProtocolar(correspondencia, usr.getId(), getIpExterno(request)), HttpStatus.CREATED);
        } catch (BusinessException bizExc) {
            logger.error("BizExc.executeProtocolar", bizExc);
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
        }
    }

    /**
     *
     * Executa o encerramento da correspondência.
     *
     * @param siglaEmpresa sigla da empresa
     * @param idCorrespondencia id da correspondência
     * @param correspondencia
     * @param request
     * @return
     * @throws BusinessException
     */
    @PostMapping(value = "/{empresa}/{idCorrespondencia}/executeEncerrar")
    @Operation(summary = "Executa o encerramento da correspondência")
    public ResponseEntity<Boolean> executeEncerrar(@PathVariable(name = "empresa") String siglaEmpresa, @PathVariable(name = "idCorrespondencia") Integer idCorrespondencia, @RequestBody Correspondencia correspondencia, final HttpServletRequest request) throws BusinessException {

        var usuario = this.getUsuarioByJWT(request);
        if (usuario == null) {
            throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
        }

        var usr = segurancaService.getUsuarioByLogin(usuario.getLogin());
        if (usr == null) {
            throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário não encontrado para o Login informado.");
        }

        try {
            logger.debug("executeProtocolar({})", siglaEmpresa);
            var emp = core.getEmpresaBySigla(siglaEmpresa);
            if (emp == null) {
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST, String.format("Empresa %s não encontrada.", siglaEmpresa));
            }

            // The closing follows the same pattern as the protocol endpoint: the body
            // Correspondencia, the stored user's id and the client address are passed to
            // executeEncerrar.
            return new ResponseEntity<>(correspondenciaService.executeEncerrar(correspondencia, usr.getId(), getIpExterno(request)), HttpStatus.CREATED);
        } catch (BusinessException bizExc) {
            logger.error("BizExc.executeEncerrar", bizExc);
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
        }
    }

    /**
     *
     * Salva o tipo de protocolo de uma correspondência.
     *
     * @param siglaEmpresa sigla da empresa
     * @param idCorrespondencia id da correspondência
     * @param filtro filtro de tipo de protocolo
     * @param request
     * @return
     * @throws BusinessException
     */
    @PostMapping(value = "/{empresa}/{idCorrespondencia}/tiposProtocolo")
    @Operation(summary = "Salva o tipo de protocolo relacionado à correspondência")
    public ResponseEntity<Boolean> saveTipoProtocolo(@PathVariable(name = "empresa") String siglaEmpresa, @PathVariable(name = "idCorrespondencia") Integer idCorrespondencia, @RequestBody CorrespondenciaMobileVO filtro, final HttpServletRequest request) throws BusinessException {
        // Here the identity check sits inside the try and answers 400 instead of the 401 used by
        // the other endpoints.
        try {
            logger.debug("saveTipoProtocolo({}, {})", siglaEmpresa, idCorrespondencia);

            PublicUser usuario = this.getUsuarioByJWT(request);
            if (usuario == null) {
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Usuário não encontrado.");
            }

            var emp = core.getEmpresaBySigla(siglaEmpresa);
            if (emp == null) {
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST, String.format("Empresa %s não encontrada.", siglaEmpresa));
            }

            var usr = segurancaService.getUsuarioByLogin(usuario.getLogin());

            // Only idTipoProtocolo is read from the CorrespondenciaMobileVO body. Company and
            // correspondence come from the path.
            return new ResponseEntity<>(correspondenciaService.saveTipoProtocolo(emp.getId(), idCorrespondencia, filtro.getIdTipoProtocolo(), usr.getId()), HttpStatus.CREATED);
        } catch (BusinessException bizExc) {
            logger.error("BizExc.saveTipoProtocolo", bizExc);
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
        }
    }

    /**
     * Changes the document type of one correspondence through PATCH with a TipoDocumentoRequestDTO
     * body. A missing user or company raises ResourceNotFoundException, whose HTTP status is
     * decided outside this class. The service result is returned with 200.
     */
    @PatchMapping(value = "/{empresa}/{idCorrespondencia}/tipoCorrespondencia")
    @Operation(summary = "Salva o tipo de correspondência relacionado à correspondência")
    public ResponseEntity<Boolean> updateTipoCorrespondencia(@PathVariable(name = "empresa") String siglaEmpresa, @PathVariable(name = "idCorrespondencia") Integer idCorrespondencia,
            @RequestBody TipoDocumentoRequestDTO body, final HttpServletRequest request) throws BusinessException {

        PublicUser usuario = this.getUsuarioByJWT(request);
        if (usuario == null) {
            throw new ResourceNotFoundException("Usuário não encontrado.");
        }

        var emp = core.getEmpresaBySigla(siglaEmpresa);
        if (emp == null) {
            throw new ResourceNotFoundException("Empresa não encontrada.");
        }

        logger.debug("saveTipoProtocolo({}, {}, {})", siglaEmpresa, idCorrespondencia, usuario.getNome());

        // getRequestedSessionId returns null when the client sent no session id. That value is
        // passed on together with the token user's id and the client address.
        return ResponseEntity.ok(correspondenciaService.saveCorrespondenciaTipo(idCorrespondencia, emp.getId(), body.idTipoDocumento(), 
                usuario.getId(),
                getIpExterno(request),
                request.getRequestedSessionId()));
    }

    /**
     *
     * Busca os responsáveis de aprovação referentes à correspondência.
     *
     * @param request
     * @param siglaEmpresa
     * @param idCorrespondencia id da correspondência
     * @return
     */
    @GetMapping(value = "/{empresa}/{idCorrespondencia}/responsaveisAprovacao")
    @Operation(summary = "Busca os responsáveis de aprovação conforme o identificador da correspondência.")
    @ResponseBody
    public ResponseEntity<List<CorrespondenciaResponsavel>> findResponsaveisAprovacao(HttpServletRequest request,
            @PathVariable(name = "empresa") String siglaEmpresa,
            @PathVariable(name = "idCorrespondencia") Integer idCorrespondencia) {

        var usuario = this.getUsuarioByJWT(request);
        if (usuario == null) {
            throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
        }

        logger.debug("API findResponsaveisAprovacao (empresa={}, {})...", siglaEmpresa, idCorrespondencia);
        try {

            Empresa emp = core.getEmpresaBySigla(siglaEmpresa);
            if (emp == null) {
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST, String.format("Empresa %s não encontrada.", siglaEmpresa));
            }
            // Correspondence id first, then company id. The approvers come back exactly as the
            // service lists them.
            List<CorrespondenciaResponsavel> responsaveis = correspondenciaService.findResponsaveis(idCorrespondencia, emp.getId());

            return new ResponseEntity<>(responsaveis, HttpStatus.OK);
        } catch (BusinessException bizExc) {
            logger.error("findDestinatarios.findResponsaveisAprovacao", bizExc);
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
        } catch (Exception exc) {
            logger.error("exc.findResponsaveisAprovacao", exc);
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, exc.getMessage());
        }
    }

    /**
     *
     * Busca as prorrogações referentes à correspondência.
     *
     * @param request
     * @param siglaEmpresa
     * @param idCorrespondencia id da correspondência
     * @return
     */
    @GetMapping(value = "/{empresa}/{idCorrespondencia}/prorrogacoes")
    @Operation(summary = "Busca as prorrogacoes da correspondencia.")
    @ResponseBody
    public ResponseEntity<List<CorrespondenciaProrrogacao>> findProrrogacoesCorrespondencia(HttpServletRequest request,
            @PathVariable(name = "empresa") String siglaEmpresa,
            @PathVariable(name = "idCorrespondencia") Integer idCorrespondencia) {

        var usuario = this.getUsuarioByJWT(request);
        if (usuario == null) {
            throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
        }

        logger.debug("API findProrrogacoesCorrespondencia (empresa={}, {})...", siglaEmpresa, idCorrespondencia);
        try {

            Empresa emp = core.getEmpresaBySigla(siglaEmpresa);
            if (emp == null) {
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST, String.format("Empresa %s não encontrada.", siglaEmpresa));
            }
            // Company id first here, the reverse of the approver lookup just above.
            List<CorrespondenciaProrrogacao> prorrogacoes = correspondenciaService.findProrrogacoes(emp.getId(), idCorrespondencia);

            return new ResponseEntity<>(prorrogacoes, HttpStatus.OK);
        } catch (BusinessException bizExc) {
            logger.error("findProrrogacoes", bizExc);
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
        } catch (Exception exc) {
            logger.error("exc.findProrrogacoes", exc);
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, exc.getMessage());
        }
    }

    /**
     *
     * Salva os responsaveis de aprovação da correspondência.
     *
     * @param request
     * @param siglaEmpresa sigla da empresa
     * @param idCorrespondencia id da correspondência
     * @param responsavel reponsável pela aprovação
     * @return
     * @throws BusinessException
     */
    @PostMapping(value = "/{empresa}/{idCorrespondencia}/responsaveisAprovacao")
    @Operation(summary = "Salva os responsáveis de aprovação da correspondência")
    public ResponseEntity<CorrespondenciaResponsavel> saveResponsaveisAprovacao(@PathVariable(name = "empresa") String siglaEmpresa, @PathVariable(name = "idCorrespondencia") Integer idCorrespondencia, @RequestBody CorrespondenciaResponsavel responsavel, final HttpServletRequest request) throws BusinessException {

        var usuario = this.getUsuarioByJWT(request);
        if (usuario == null) {
            throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
        }

        var usr = segurancaService.getUsuarioByLogin(usuario.getLogin());
        if (usr == null) {
            throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário não encontrado para o Login informado.");
        }

        try {
            logger.debug("saveResponsaveisAprovacao({}, {})", siglaEmpresa, responsavel);
            var emp = core.getEmpresaBySigla(siglaEmpresa);
            if (emp == null) {
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST, String.format("Empresa %s não encontrada.", siglaEmpresa));
            }

            // The correspondence is loaded from the idCorrespondencia inside the body's key
            // together with the company from the path. It is then handed to saveResponsavel with
            // the approver and the stored user.
            Correspondencia correspondencia = correspondenciaService.getCorrespondenciaById(responsavel.getId().getIdCorrespondencia(), emp.getId());

            return new ResponseEntity<>(correspondenciaService.saveResponsavel(correspondencia, responsavel, usr.getId()), HttpStatus.CREATED);
        } catch (BusinessException bizExc) {
            logger.error("BizExc.saveResponsaveisAprovacao", bizExc);
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
        }
    }

    /**
     *
     * Deleta o responsável de aprovação de acordo com o ID.
     *
     * @param request
     * @param siglaEmpresa sigla da Empresa
     * @param idCorrespondencia id da correspondência
     * @param sequencia id da seqência
     * @return
     * @throws BusinessException
     */
    @DeleteMapping(value = "/{empresa}/{idCorrespondencia}/responsaveisAprovacao/{sequencia}")
    @Operation(summary = "Deleta o responsável de aprovação de acordo com seu ID.")
    public ResponseEntity<Boolean> deleteResponsavelAprovacao(@PathVariable(name = "empresa") String siglaEmpresa,
            @PathVariable(name = "idCorrespondencia") Integer idCorrespondencia,
            @PathVariable(name = "sequencia") Integer sequencia,
            final HttpServletRequest request) throws BusinessException {

        var usuario = this.getUsuarioByJWT(request);
        if (usuario == null) {
            throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
        }

        try {
            logger.debug("deleteDestinatario({}, {}, {})", siglaEmpresa, idCorrespondencia, sequencia);
            var emp = core.getEmpresaBySigla(siglaEmpresa);
            if (emp == null) {
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST, String.format("Empresa %s não encontrada.", siglaEmpresa));
            }
            // The approver is loaded first because deleteResponsavel needs the approver's name. A
            // null lookup ends with 400 before anything is removed.
            var responsavel = correspondenciaService.getResponsavelById(emp.getId(), idCorrespondencia, sequencia);
            if (responsavel == null) {
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST, String.format("Responsável não encontrado"));
            }

            // The deletion records the token user's id and the removed approver's name.
            correspondenciaService.deleteResponsavel(emp.getId(), idCorrespondencia, sequencia, usuario.getId(), responsavel.getResponsavel().getNome());

            return new ResponseEntity<>(true, HttpStatus.OK);
        } catch (BusinessException bizExc) {
            logger.error("BizExc.deleteResponsavelAprovacao", bizExc);
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
        }
    }

    /**
     *
     * Salva o responsável da resposta na correspondência.
     *
     * @param request
     * @param siglaEmpresa sigla da empresa
     * @param idCorrespondencia id da correspondência
     * @param idUsuarioResposta id usuário responsável pela resposta.
     * @return
     */
    @PostMapping(value = "/{empresa}/{idCorrespondencia}/responsavelResposta/{idUsuarioResposta}")
    @Operation(summary = "Salva o responsável da resposta na correspondência")
    @ResponseBody
    public ResponseEntity<Boolean> saveResponsavelResposta(
            HttpServletRequest request,
            @PathVariable(name = "empresa") String siglaEmpresa,
            @PathVariable(name = "idCorrespondencia") Integer idCorrespondencia,
            @PathVariable(name = "idUsuarioResposta") Integer idUsuarioResposta) {

        var usuario = this.getUsuarioByJWT(request);
        if (usuario == null) {
            throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
        }

        // This endpoint never supplies an answering area. Only the answering user from the path is
        // recorded.
        Integer idAreaResposta = null;

        var usr = segurancaService.getUsuarioByLogin(usuario.getLogin());
        if (usr == null) {
            throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário não encontrado para o Login informado.");
        }

        logger.debug("API saveResponsavelResposta...{}, {}, {}", siglaEmpresa, idCorrespondencia, idUsuarioResposta);
        try {
            Empresa emp = core.getEmpresaBySigla(siglaEmpresa);
            if (emp == null) {
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Empresa não encontrada.");
            }

            // Company, correspondence, the null area, the answering user and the stored user's id
            // are passed in that order.
            correspondenciaService.saveResponsavelResposta(emp.getId(), idCorrespondencia, idAreaResposta, idUsuarioResposta, usr.getId());

            return new ResponseEntity<>(true, HttpStatus.OK);
        } catch (BusinessException bizExc) {
            logger.error("BizExc.saveResponsavelResposta", bizExc);
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
        }
    }

    /**
     *
     * Preenche o resumo das correspondências.
     *
     * @param request
     * @return
     */
    @PostMapping(value = "/resumos")
    @Operation(summary = "Salva o responsável da resposta na correspondência")
    @ResponseBody
    public ResponseEntity<Integer> fillResumoCorrespondencias(HttpServletRequest request) {

        logger.debug("API fillResumoCorrespondencias..");
        try {
            // This endpoint takes no company or filter. The service's Integer result is returned
            // with 200, and only a BusinessException is mapped to 400.
            return new ResponseEntity<>(correspondenciaService.fillResumoCorrespondencias(), HttpStatus.OK);
        } catch (BusinessException bizExc) {
            logger.error("BizExc.fillResumoCorrespondencias", bizExc);
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
        }
    }

    /**
     *
     * Efetua o download do relatório em Excel.
     *
     * @param empresa sigla da Empresa
     * @param filtroCorresp filtro de correspondência
     * @param request
     * @return
     */
    @PostMapping(value = "/{empresa}/exportacaoExcel")
    @Operation(summary = "Efetua o download do relatório em Excel")
    public ResponseEntity<StreamingResponseBody> exportaCorrespExcel(@PathVariable(name = "empresa") String empresa, @RequestBody FiltroCorrespondenciaVO filtroCorresp, final HttpServletRequest request) {

        logger.debug("Exportando excel, corresp (emp={})...", empresa);

        // The sigla is validated before any lookup, and an empty string is treated the same as an
        // unknown company.
        if (empresa == null || empresa.isEmpty()) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Empresa não informada.");
        }

        var emp = core.getEmpresaBySigla(empresa);
        if (emp == null) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Empresa não encontrada.");
        }

        List<Integer> emps = new ArrayList<>();
        emps.add(emp.getId());

        // A missing body is replaced by an empty filter, so the date bounds read below are
        // whatever a fresh FiltroCorrespondenciaVO holds.
        if (filtroCorresp == null) {
            filtroCorresp = new FiltroCorrespondenciaVO();
        }

        var selectedEmp = new ArrayList<Integer>();
        selectedEmp.add(emp.getId());

        String search = null;
        // search is read from the query string, not from the JSON filter. An empty value is
        // treated as absent.
        String param = request.getParameter("search");
        if (param != null && !param.isEmpty()) {
            search = param;
        }

        // The export always covers correspondences in the three closed statuses listed here:
        // protocolado, not protocolado and closed. Open ones are never included, whatever the
        // filter says.
        List<Integer> statusConcluidas = List.of(TipoStatusCorrespondencia.PROTOCOLADO.getCode(), TipoStatusCorrespondencia.NAO_PROTOCOLADO.getCode(), TipoStatusCorrespondencia.ENCERRADO.getCode());

        // Only the date range is taken from the filter body, and it is used both to select records
        // and for the report header call below.
        LocalDate dataInicial = filtroCorresp.getDatInicial();
        LocalDate dataFinal = filtroCorresp.getDatFinal();

        try {
            // The service call is positional, with the single selected company, the search text,
            // the closed statuses and the date range in their slots. Every other filter is null,
            // and the final literal is passed exactly as written.
            List<Correspondencia> corresp = correspondenciaService.findCorrespondencias(selectedEmp, search, null, null, null,
                    null, statusConcluidas, null, dataInicial, dataFinal, null, null, null, null,
                    null, null, null, null, null, null, null, null, 1);

            // filtroCorresp is reassigned above, so the lambda needs this effectively final copy
            // to reference it.
            var finalFiltroCorresp = filtroCorresp;
            // The spreadsheet is built only when Spring writes the response, after this method has
            // returned. An exception from executeXLS is therefore raised outside the try block
            // below.
            StreamingResponseBody responseBody = response -> {
                response.write(new RelatorioRetoffExcel().executeXLS(corresp, finalFiltroCorresp.getDatInicial(), finalFiltroCorresp.getDatFinal()));
            };

            // The headers force a download named as a .xlsx file and tell the client and proxies
            // not to cache the response.
            return ResponseEntity.ok()
                    .header(HttpHeaders.CACHE_CONTROL, "no-cache, no-store, must-revalidate")
                    .header(HttpHeaders.PRAGMA, "no-cache")
                    .header(HttpHeaders.EXPIRES, "0")
                    .header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"Relatório de Correspondências RETOFF.xlsx\"")
                    .header(HttpHeaders.CONTENT_TYPE, "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")
                    .body(responseBody);
        } catch (BusinessException bizExc) {
            logger.error("bizExc", bizExc);
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
        }
    }

    /**
     * Atualiza os metadados do anexo previamente processados via Tika.
     *
     * @param conteudo conteúdo do anexo em texto
     * @param request
     * @return HTTP OK
     */
    @PostMapping(value = "/anexos/metadata")
    @Operation(summary = "Atualiza os metadados processados previamente (Tika)")
    @ResponseBody
    public ResponseEntity<Integer> findAnexos(@RequestBody AnexoConteudo conteudo,
            final HttpServletRequest request) {

        var usuario = this.getUsuarioByJWT(request);
        if (usuario == null) {
            throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
        }

        try {
            // Only the company and anexo ids from the body's key are passed to the service. The
            // rest of the AnexoConteudo body is not read.
            return new ResponseEntity<>(correspondenciaService.updateMetadata(conteudo.getId().getIdEmpresa(), conteudo.getId().getIdAnexo()), HttpStatus.OK);
        } catch (BusinessException bizExc) {
            logger.error("bizExc", bizExc);
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
        }
    }

    /**
     * Baixa a minuta ou o oficio correspondentes da correspondência.
     *
     * @param request
     * @param empresa sigla da Empresa
     * @param idCorrespondencia id da correspondência
     * @return
     */
    @GetMapping(value = "/downloads/minutas/{empresa}/{idCorrespondencia}")
    @Operation(summary = "Retorna os anexos da Correspondência conforme seu número, no formato SiglaEmpresa + ID (Ex: EMPX 24120001). "
            + "Será retornado a minuta, se houver, ou ofício se não tiver minuta ou o protocolo de entrada , senão tiver oficio ou anexo genérico se não tiver nenhum outro. ")
    @ResponseBody
    public ResponseEntity<Object> getAnexoMinutaByNumero(HttpServletRequest request,
            @PathVariable String empresa,
            @PathVariable Integer idCorrespondencia) {

        var usuario = this.getUsuarioByJWT(request);
        // The token is optional for this download. Without one, the log shows "guest" and the
        // request proceeds.
        logger.debug("{} - getAnexosByNumero({}, {})", (usuario != null) ? usuario.getLogin() : "guest", empresa, idCorrespondencia);
        try {

            Empresa emp = core.getEmpresaBySigla(empresa);
            if (emp == null) {
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST, String.format("Empresa %s não foi encontrada.", empresa));
            }

            // The attachments are fetched with the same service call the listing endpoint uses,
            // then reduced to one GED document per attachment type.
            List<CorrespondenciaAnexo> anexos = correspondenciaService.findAnexos(idCorrespondencia, emp.getId());
            HashMap<String, Anexo> anexosMap = new HashMap<>();
            for (CorrespondenciaAnexo anexo : anexos) {
                // Only the first attachment of each type is kept. With two ofícios, the one the
                // service lists first is the one that can be served.
                if (!anexosMap.containsKey(anexo.getTipoAnexo())) {
                    anexosMap.put(anexo.getTipoAnexo(), anexo.getAnexo());
                }
            }

            Anexo anexoGed = null;
            // Types are tried in a fixed priority: carta resposta, then ofício, then protocolo de
            // entrada, then generic anexo. For example, a correspondence holding an anexo and an
            // ofício returns the ofício.
            if (anexosMap.containsKey(TipoAnexoCorrespondencia.TIPO_CARTA_RESPOSTA.getCode())) {
                anexoGed = anexosMap.get(TipoAnexoCorrespondencia.TIPO_CARTA_RESPOSTA.getCode());
            } else if (anexosMap.containsKey(TipoAnexoCorrespondencia.TIPO_OFICIO.getCode())) {
                anexoGed = anexosMap.get(TipoAnexoCorrespondencia.TIPO_OFICIO.getCode());
            } else if (anexosMap.containsKey(TipoAnexoCorrespondencia.TIPO_PROTOCOLO_ENTRADA.getCode())) {
                anexoGed = anexosMap.get(TipoAnexoCorrespondencia.TIPO_PROTOCOLO_ENTRADA.getCode());
            } else if (anexosMap.containsKey(TipoAnexoCorrespondencia.TIPO_ANEXO.getCode())) {
                anexoGed = anexosMap.get(TipoAnexoCorrespondencia.TIPO_ANEXO.getCode());
            }

            // When none of the four types is present, including when the correspondence has no
            // attachments at all, the answer is 400.
            if (anexoGed == null) {
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Anexo do tipo minuta não foi encontrado.");
            }

            // File metadata is read first for the content type, name and size. The bytes are
            // fetched separately below, so either step can be the one that fails.
            UploadedFileInfo gedFileInfo = gedService.getFileInfoByUuid(emp.getId(), anexoGed.getUuid(), false);
            if (gedFileInfo == null) {
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Anexo não foi encontrado no repositório.");
            }

            byte[] bytes = gedService.getFileBytesByUUID(emp.getId(), anexoGed.getUuid(), null);

            // An empty byte array is rejected as well as null, so a zero-length file is never
            // served.
            if (bytes == null || bytes.length == 0) {
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Arquivo encontrado, mas conteúdo vazio/corrompido.");
            }

            HttpHeaders headers = new HttpHeaders();
            headers.add(HttpHeaders.CACHE_CONTROL, "no-cache, no-store, must-revalidate");
            headers.add(HttpHeaders.CONTENT_TYPE, gedFileInfo.getContentType());

            // Images and PDFs are sent inline so a browser can show them. Any other type is sent
            // as an attachment under its stored file name.
            if (anexoGed.isUploadImage() || anexoGed.isUploadPdf()) {
                headers.add(HttpHeaders.CONTENT_DISPOSITION, "inline");
            } else {
                headers.add(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"" + gedFileInfo.getFileName() + "\"");
            }

            headers.add(HttpHeaders.PRAGMA, "no-cache");
            headers.add(HttpHeaders.EXPIRES, "0");

            // Content-Length comes from the stored file size, not from bytes.length.
            return ResponseEntity.ok()
                    .headers(headers)
                    .contentLength(gedFileInfo.getSize())
                    .body(new ByteArrayResource(bytes));

        } catch (BusinessException bizExc) {
            logger.error("getAnexoByTipo.getAnexoMinutaByNumero", bizExc);
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
        } catch (Exception exc) {
            logger.error("exc.getAnexoMinutaByNumero", exc);
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, exc.getMessage());
        }
    }

    /**
     *
     * Consulta de correspondências para análise de resposta.
     *
     * @param request
     * @param empresas lista de siglas das empresas
     * @param search texto de pesquisa
     * @param classeDocumento classe do documento
     * @param processo número do processo
     * @param protocolo número do protocolo
     * @param documento número do documento
     * @param idPleito id do pleito
     * @param nomeUsuario nome do usuário
     * @param status status da correspondência
     * @param entidadeRemetente nome da entidade remetente
     * @param carta número da carta
     * @param protocoloInt número do protocolo interno
     * @param idTema id do tema da correspondência
     * @return
     */
    @GetMapping(value = "/analises")
    @Operation(summary = "Consulta as correspondências, de acordo com os filtros informados")
    @ResponseBody
    public ResponseEntity<Page<CorrespondenciaProjection>> findAnalisesCorrespondencias(HttpServletRequest request,
            @RequestParam(name = "empresas", required = false) List<String> empresas,
            @RequestParam(name = "search", required = false) String search,
            @RequestParam(name = "tipoCorrespondencia", required = false) String classeDocumento,
            @RequestParam(name = "processo", required = false) String processo,
            @RequestParam(name = "protocolo", required = false) String protocolo,
            @RequestParam(name = "documento", required = false) String documento,
            @RequestParam(name = "pleito", required = false) Integer idPleito,
            @RequestParam(name = "usuario", required = false) String nomeUsuario,
            @RequestParam(name = "status", required = false) Integer[] status,
            @RequestParam(name = "entidade", required = false) String entidadeRemetente,
            @RequestParam(name = "nroCartaIdCorresp", required = false) String carta,
            @RequestParam(name = "protocoloInterno", required = false) String protocoloInt,
            @RequestParam(name = "idTema", required = false) Integer idTema) {

        logger.debug("API findAnalisesCorrespondencias (search={})...", search);
        try {

            // Companies are given by sigla, and any sigla that does not resolve is skipped without
            // error. If none resolve, or none are sent, an empty list reaches the service.
            List<Integer> empresasInt = new ArrayList<>();

            if (empresas != null && !empresas.isEmpty()) {
                for (String empItem : empresas) {
                    Empresa emp = core.getEmpresaBySigla(empItem);
                    if (emp != null) {
                        empresasInt.add(emp.getId());
                    }
                }
            }

            List<Integer> statusCorresp = null;
            Entidade ent = new Entidade();

            // The dates and paging values are not declared as parameters, so they are read from
            // the raw parameter map. Only the first value of each is used.
            Map<String, String[]> params = request.getParameterMap();
            LocalDate dataInicial = null;
            // LocalDate.parse expects ISO-8601 yyyy-MM-dd. Any other format throws
            // DateTimeParseException, which the generic catch turns into 400.
            if (params.containsKey("dataInicial")) {
                dataInicial = LocalDate.parse(params.get("dataInicial")[0]);
            }

            LocalDate dataFinal = null;
            if (params.containsKey("dataFinal")) {
                dataFinal = LocalDate.parse(params.get("dataFinal")[0]);
            }

            // The status array is copied in request order, and an absent filter stays null, as in
            // findCorrespondencias.
            if (status != null) {
                statusCorresp = new ArrayList<>();
                for (var item : status) {
                    statusCorresp.add(item);
                }
            }

            // An entidade name is resolved to its record, and only its id is used as the filter,
            // wrapped in a one-element list.
            if (entidadeRemetente != null) {
                ent = cadastro.getEntidadeByNome(entidadeRemetente);
            }

            // This local is not read; the call below passes the literal 0, which selects the
            // reception date as it does in findCorrespondencias.
            var tipoData = 0;
            Integer idObra = null;
            List<String> prazos = null;
            Integer idFornecedor = null; // Não usado nesta consulta.

            // Paging defaults are page 0 and 15 rows. A non-numeric pageNumber or pageSize throws
            // NumberFormatException, which becomes 400.
            Integer pageNbr = 0;
            if (params.containsKey("pageNumber")) {
                pageNbr = Integer.valueOf(params.get("pageNumber")[0]);
            }

            Integer pageSize = 15;
            if (params.containsKey("pageSize")) {
                pageSize = Integer.valueOf(params.get("pageSize")[0]);
            }

            // Row offset for the service. For example, pageNumber=2 with pageSize=10 gives offset
            // 20.
            int offset = pageNbr * pageSize;
            // No client sort is accepted here, so the service receives null instead of a
            // translated sort string.
            String sortFields = null;

            // Same positional search as findCorrespondencias, but over the resolved company list.
            // The type, area, interval and several other slots are fixed to null, and the date
            // type is fixed to 0.
            Page<CorrespondenciaProjection> correspDB = correspondenciaService.findCorrespondenciasFullTextSpec(empresasInt, search, null, classeDocumento, null,
                    processo, idPleito, statusCorresp, null, dataInicial, dataFinal, prazos, 0,
                    carta, nomeUsuario, null, null, null, ent.getId() != null ? List.of(ent.getId()) : null, false, idObra, null, null, null,
                    documento, protocolo, protocoloInt, idTema, idFornecedor, offset, pageSize, sortFields);

            return new ResponseEntity<>(correspDB, HttpStatus.OK);
        } catch (BusinessException bizExc) {
            logger.error("BizExc.findCorrespondencias", bizExc);
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
        } catch (Exception exc) {
            logger.error("Exception.findCorrespondencias", exc);
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, exc.getMessage());
        }
    }

    /**
     *
     * Cria a correspondência, de acordo com a Empresa + Payload
     *
     * @param empresa sigla da Empresa
     * @param correspondencia dados da correspondência
     * @param request
     * @return
     */
    @PostMapping(consumes = "multipart/form-data", value = "/{empresa}/registrar")
    @Operation(summary = "Cria a correspondência, de acordo com a Empresa + Payload")
    @ResponseBody
    public ResponseEntity<CorrespondenciaPK> saveNewCorrespondencia(@PathVariable String empresa, @RequestPart("correspondencia") CorrespondenciaRequestDTO correspondencia, MultipartHttpServletRequest request) {

        // The company is checked before the token. An unknown sigla raises BusinessException even
        // for an unauthenticated caller.
        Empresa emp = core.getEmpresaBySigla(empresa);
        if (emp == null) {
            throw new BusinessException("Empresa não foi encontrada.");
        }

        // This endpoint uses the full user session, not just the user, because the session id and
        // the session's login are recorded with the creation.
        var sessaoUsuario = this.getSessaoUsuarioByJwt(request);
        if (sessaoUsuario == null) {
            throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
        }

        logger.debug("API saveNewCorrespondencia... empresa={}", empresa);

        // The DTO is converted before defaults are applied, so any company id or reception date
        // the client sent is kept.
        Correspondencia correspData = CorrespondenciaRequestDTO.toCorrespondencia(correspondencia);
        // The company id falls back to the one from the path when the payload has none.
        if (correspData.getId().getIdEmpresa() == null) {
            // Garante o ID da Empresa
            correspData.getId().setIdEmpresa(emp.getId());
        }

        // A missing reception date defaults to the server's current date.
        if (correspData.getDatRecebimento() == null) {
            // Garante a data de recebimento
            correspData.setDatRecebimento(LocalDate.now());
        }

        // Creation runs before any file is handled. It receives an empty list, the DTO's
        // attachment and recipient lists, the session login, the client address and the session
        // id.
        CorrespondenciaPK correspPK = correspondenciaService.createCorrespondencia(
                correspData, List.of(), correspondencia.anexos(),
                correspondencia.destinatarios(), sessaoUsuario.getUsuario().getLogin(),
                getIpExterno(request),
                sessaoUsuario.getSessionId());

        logger.debug("saveNewCorrespondencia, ID gerado: {}", correspPK);

        // processa anexos
        correspondenciaService.processarAnexos(request.getMultiFileMap(), correspondencia, correspPK, sessaoUsuario);
        // Uploaded files are processed only after the key exists, because processarAnexos needs
        // the generated CorrespondenciaPK. The key is returned with 200, not 201.
        return ResponseEntity.ok(correspPK);
    }

    /**
     * Lists every TipoStatusFiltroCorrespondencia constant as a code and name pair, in declaration
     * order. This endpoint needs no token and no company, and Spring wraps the returned list in a
     * 200 response.
     */
    @GetMapping(value = "/status")
    public List<TipoStatusFiltroCorrespondenciaResponseDTO> getTipoStatusFiltroCorrespondencia() {
        return Arrays.stream(TipoStatusFiltroCorrespondencia.values())
                .map(s -> new TipoStatusFiltroCorrespondenciaResponseDTO(s.getCode(), s.getName()))
                .toList();
    }

    /**
     * Lists every Visao constant, in declaration order, converted by VisaoResponseDTO.from, with
     * status 200 and no token or company required.
     */
    @GetMapping(value = "/visoes")
    public ResponseEntity<List<VisaoResponseDTO>> getVisoes() {
        List<VisaoResponseDTO> visoes = Arrays.stream(Visao.values())
                .map(VisaoResponseDTO::from)
                .toList();
        return ResponseEntity.ok(visoes);
    }

    // ─── Helpers de ordenação ─────────────────────────────────────────────────────
    /**
     * Mapeamento de aliases de campo de ordenação para os campos *_sort do
     * índice.
     */
    private static final Map<String, String> SORT_FIELD_MAP = Map.of(
            "assunto", "assunto_sort",
            "nroDocumento", "nroDocumento_sort",
            "nroProcesso", "nroProcesso_sort",
            "remetente", "remetente_sort",
            "nroProtocolo", "nroProtocolo_sort",
            "nroProtocoloInterno", "nroProtocoloInterno_sort",
            "nroMinuta", "nroMinuta_sort",
            "nroCarta", "nroCarta_sort"
    );

    /**
     * Traduz o parâmetro {sort} do cliente substituindo aliases pelos campos
     * reais do índice. Campos sem alias (ex.: datRecebimento) passam sem
     * alteração.
     *
     * Exemplo de entrada : assunto=ASC;datRecebimento=DESC Exemplo de saída :
     * assunto_sort=ASC;datRecebimento=DESC
     */
    private String translateSortFields(String sort) {
        // A null or blank sort is returned unchanged, so the search receives null or the blank
        // string just as the client sent it.
        if (sort == null || sort.isBlank()) {
            return sort;
        }
        // The string is split on ';'. Trailing empty pieces are dropped by String.split, so
        // "nroCarta=DESC;" becomes one field, while an empty middle piece such as the one in
        // "a;;b" is kept and rejoined unchanged.
        return Arrays.stream(sort.split(";"))
                .map(field -> {
                    // A piece without '=' is passed through untouched. For example, "assunto"
                    // stays "assunto" and is not mapped to its alias.
                    if (!field.contains("=")) {
                        return field;
                    }
                    // Splitting with limit 2 keeps any later '=' in the direction part. For
                    // example, "nroCarta=DE=SC" gives the parts "nroCarta" and "DE=SC", and
                    // "remetente=" gives "remetente" and an empty direction.
                    String[] parts = field.split("=", 2);
                    // The lookup is exact and case-sensitive: "nroProcesso=ASC" becomes
                    // "nroProcesso_sort=ASC", while "NroProcesso=ASC" or a date field such as
                    // "datEncerramento=DESC" keeps its name.
                    String translatedField = SORT_FIELD_MAP.getOrDefault(parts[0], parts[0]);
                    return translatedField + "=" + parts[1];
                })
                .collect(Collectors.joining(";"));
    }
}
