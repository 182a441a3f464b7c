/*
 * Serves REST endpoints under /api/cadastros that list, fetch, save and delete poderes
 * concedentes, temas, tipos de documento, fornecedores, unidades de medida and calendários. Every
 * handler first resolves the caller from the request's JWT through the inherited getUsuarioByJWT.
 * Some handlers then check a module permission through SegurancaService, and most resolve the
 * {empresa} path segment as a sigla through CoreService. Each then delegates to CadastroService or
 * CoreService. A BusinessException from those services becomes a 400 carrying its message, and a
 * ResponseStatusException raised by a handler reaches Spring unchanged. The calendar handlers also
 * turn any other exception into a 500.
 */
package br.com.galmetec.gesconsys.rest.core;

import br.com.galmetec.gesconsys.beans.geral.Calendario;
import br.com.galmetec.gesconsys.beans.geral.Empresa;
import br.com.galmetec.gesconsys.beans.geral.PoderConcedente;
import br.com.galmetec.gesconsys.beans.geral.UnidadeMedida;
import br.com.galmetec.gesconsys.beans.seguranca.PublicUser;
import br.com.galmetec.gesconsys.beans.shared.Fornecedor;
import br.com.galmetec.gesconsys.beans.shared.Tema;
import br.com.galmetec.gesconsys.beans.shared.TipoDocumento;
import br.com.galmetec.gesconsys.business.CoreService;
import br.com.galmetec.gesconsys.business.services.CadastroService;
import br.com.galmetec.gesconsys.business.services.SegurancaService;
import br.com.galmetec.gesconsys.exceptions.BusinessException;
import br.com.galmetec.gesconsys.rest.BaseRestService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;

import java.time.LocalDate;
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
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

/**
 * Spring registers this class as a REST controller and prefixes every route below with
 * /api/cadastros. The Tag groups these operations in the OpenAPI description. The only state is
 * the injected services and a static logger, and no handler writes to them, so one instance can
 * serve concurrent requests.
 */
@RestController
@Tag(description = "REST Services Cadastros, relacionados as estruturas de tabelas do sistema", name = "cadastros")
@RequestMapping("/api/cadastros")
public class CadastrosRestServices extends BaseRestService {

    /**
     * Variaveis 
     */
    private static Logger logger = LoggerFactory.getLogger(CadastrosRestServices.class);

    /**
     * Injeção de dependencia
     */
    @Autowired private CadastroService cadastroService;
    /**
     * Answers the per-module permission checks, keyed by user id and a module code string. Some
     * save handlers also use it to reload a user by login.
     */
    @Autowired private SegurancaService segurancaService;
    /**
     * Turns the {empresa} path segment, a sigla rather than a numeric id, into an Empresa record.
     * All calendar operations also go through it.
     */
    @Autowired private CoreService coreService;

    /**
    * Retornar a Lista dos poderes concedentes conforme parâmetro search
    * @param request (HttpServletRequest)
    * @return ResponseEntity<List<PoderConcedente>>
    */
    @GetMapping("/poderesConcedentes")
    @Operation(summary = "Lista os Poderes Concedentes cadastrados .")
    public ResponseEntity<List<PoderConcedente>> findPoderesConcedentes(HttpServletRequest request) {
        // A null user means the token did not resolve to a user, and the handler answers 401
        // before calling any service. The throw sits outside the try, so the BusinessException
        // handler below never sees it.
        PublicUser usuario = super.getUsuarioByJWT(request);
        if (usuario == null)
            throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
        try {
            // All four poder concedente handlers check the same module code. The result is a
            // Boolean that the negation unboxes, so the service must return a non-null value here.
            Boolean permissao = this.segurancaService.hasPermissaoByModulo(usuario.getId(), "PODER_CONCEDENTE");
            if (! permissao) {
                logger.error("Erro permissão ({} {})", usuario.getLogin(), "PODER_CONCEDENTE");
                // This throw is inside the try, but the catch handles only BusinessException, so
                // Spring still receives the 401 unchanged.
                throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário não possui permissão para esta ação.");
            }
            // Obtendo os parâmetros...
            String search = null, tipoAtivo = null;
            // The search filter is an optional query parameter. With no parameter the value stays
            // null, and with ?search=abc the service receives "abc". An empty ?search= passes ""
            // through, because the check tests only for null.
            if (request.getParameter("search") != null) 
                search = request.getParameter("search");
            logger.debug("{} - findPoderesConcedentes({}, {})", usuario.getLogin(), search, tipoAtivo);
            // This route has no {empresa} segment, and only the search text reaches the service,
            // so the list is not scoped to a company.
            List<PoderConcedente> rows = this.cadastroService.findPoderConcedente(search);
            return ResponseEntity.ok().body(rows);
        } catch (BusinessException bizExc) {
            logger.error("BizExc.findPoderesConcedentes", bizExc);
            // The service's BusinessException message is returned to the client as the 400 reason,
            // after the full stack trace is logged.
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
        }
    }

    /**
     * Retornar um poder concedente a partir de um ID
     * @param idPoderConcedente (PathVariable)
     * @param request (HttpServletRequest)
     * @return ResponseEntity<PoderConcedente>
     */
    @GetMapping("/poderesConcedentes/{idPoderConcedente}")
    @Operation(summary = "Busca o poder concedente conforme seu ID.")
    public ResponseEntity<PoderConcedente> getPoderConcedenteById(@PathVariable(name = "idPoderConcedente") Integer idPoderConcedente, HttpServletRequest request) {
        // The caller is resolved before the try, so a missing token gives 401 without touching the
        // permission service.
        PublicUser usuario = super.getUsuarioByJWT(request);
        if (usuario == null)
            throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
        try {
            // The attempt is logged before the permission check, so requests that are later denied
            // still leave a debug trace.
            logger.debug("{} - getPoderConcedenteById({})", usuario.getLogin(), idPoderConcedente);
            Boolean permissao = this.segurancaService.hasPermissaoByModulo(usuario.getId(), "PODER_CONCEDENTE");
            if (! permissao) {
                logger.error("Erro permissão ({} {})", usuario.getLogin(), "PODER_CONCEDENTE");
                throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário não possui permissão para esta ação.");
            }
            // Whatever the service returns becomes the 200 body. A null result gives a 200 with an
            // empty body rather than a 404.
            return ResponseEntity.ok().body(this.cadastroService.getPoderConcedenteById(idPoderConcedente));
        } catch (BusinessException bizExc) {
            logger.error("BizExc.getCategoriaById", bizExc);
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
        }
    }

    /**
     * Registra um novo poder concedente
     * @param poderConcedente (RequestBody)
     * @param request (HttpServletRequest)
     * @return ResponseEntity<PoderConcedente>
     */
    @PostMapping("/poderesConcedentes")
    @Operation(summary = "Salva as informações do Poder Concedente.")
    public ResponseEntity<PoderConcedente> savePoderConcedente(@RequestBody PoderConcedente poderConcedente, HttpServletRequest request) throws BusinessException {
        // Unlike the two read handlers above, a missing user here is answered with 400 instead of
        // 401.
        PublicUser usuario = super.getUsuarioByJWT(request);
        if (usuario == null)
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Usuário não encontrado.");
        try {
            Boolean permissao = this.segurancaService.hasPermissaoByModulo(usuario.getId(), "PODER_CONCEDENTE");
            if (! permissao) {
                logger.error("Erro permissão ({} {})", usuario.getLogin(), "PODER_CONCEDENTE");
                throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário não possui permissão para esta ação.");
            }
            // The request body goes to the service together with the caller's login, not the user
            // id. The saved instance the service returns is what the client receives.
            PoderConcedente poderDB = this.cadastroService.savePoderConcedente(poderConcedente, usuario.getLogin());
            // The status is 201 Created on every successful save, whether or not the body already
            // carried an id.
            return ResponseEntity.status(HttpStatus.CREATED).body(poderDB);
        } catch (BusinessException bizExc) {
            logger.error("BizExc.savePoderConcedente", bizExc);
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
        }
    }
    
    /**
     * Excluir um poder concedente de acordo com seu ID
     * @param idPoderConcedente (PathVariable)
     * @param request (HttpServletRequest)
     * @return ResponseEntity<Boolean>
     */
    @DeleteMapping("/poderesConcedentes/{idPoderConcedente}")
    @Operation(summary = "Deleta o poder concedente de acordo com seu ID.")
    public ResponseEntity<Boolean> deletePoderConcedente(@PathVariable(name = "idPoderConcedente") Integer idPoderConcedente, HttpServletRequest request) throws BusinessException {
        PublicUser usuario = super.getUsuarioByJWT(request);
        if (usuario == null)
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Usuário não encontrado.");
        try {
            // This debug line runs before the permission check, so denied delete attempts are also
            // recorded.
            logger.debug("{} - deletePoderConcedente({})", usuario.getLogin(), idPoderConcedente);
            Boolean permissao = this.segurancaService.hasPermissaoByModulo(usuario.getId(), "PODER_CONCEDENTE");
            if (! permissao) {
                logger.error("Erro permissão ({} {})", usuario.getLogin(), "PODER_CONCEDENTE");
                throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário não possui permissão para esta ação.");
            }
            // Any outcome the service reports other than by throwing is ignored. A
            // BusinessException becomes a 400, and otherwise the handler answers true.
            this.cadastroService.deletePoderConcedente(idPoderConcedente);
            // The handler answers true whenever no exception escaped the delete call.
            return new ResponseEntity<Boolean>(true, HttpStatus.OK);
        } catch (BusinessException bizExc) {
            logger.error("BizExc.deletePoderConcedente", bizExc);
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
        }
    }

    /**
    * Retornar a Lista dos temas conforme parâmetro search
    * @param request (HttpServletRequest)
    * @return ResponseEntity<List<Tema>>
    */
    @GetMapping("/{empresa}/temas")
    @Operation(summary = "Lista os temas cadastrados.")
    public ResponseEntity<List<Tema>> findTemas(HttpServletRequest request, @PathVariable(name = "empresa") String empresa) {
        // Every tema route carries an {empresa} sigla, and a missing user is answered here with
        // 400.
        PublicUser usuario = super.getUsuarioByJWT(request);
        if (usuario == null)
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Usuário não encontrado.");
        logger.debug("({}) - Iniciando findUnidades({})", usuario.getLogin(), empresa);
        try {
            // All four tema handlers are guarded by the TEMAS_TAGS module code.
            Boolean permissao = this.segurancaService.hasPermissaoByModulo(usuario.getId(), "TEMAS_TAGS");
            if (! permissao) {
                logger.error("Erro permissão ({} {})", usuario.getLogin(), "TEMAS_TAGS");
                throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário não possui permissão para esta ação.");
            }
            // In this handler the permission is checked before the company is resolved. A caller
            // without permission therefore gets 401 even for an unknown sigla, and a permitted
            // caller with an unknown sigla gets 400 "Empresa não encontrada".
            Empresa empresaDB  = this.coreService.getEmpresaBySigla(empresa);
            if (empresaDB == null)
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Empresa não encontrada.");
            // Obtendo os parâmetros...
            String search = null;
            // Search follows the same rule as above: absent becomes null, and an empty parameter
            // stays "".
            if (request.getParameter("search") != null) 
                search = request.getParameter("search");
            // The arguments go in the order (search, company id). The tipo de documento lookup
            // below uses the opposite order, (company id, search).
            List<Tema> rows = this.cadastroService.findTemas(search, empresaDB.getId());
            return ResponseEntity.ok().body(rows);
        } catch (BusinessException bizExc) {
            logger.error("BizExc.findTemas", bizExc);
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
        }
    }

    /**
     * Retornar um tema a partir do identificador interno da aplicação
     * @param empresa
     * @param idTema
     * @param request
     * @return ResponseEntity<Tema>
     */
    @GetMapping("/{empresa}/temas/{idTema}")
    @Operation(summary = "Busca o tema conforme seu identificador.")
    public ResponseEntity<Tema> getTemaById(@PathVariable(name = "empresa") String empresa, 
                                            @PathVariable(name = "idTema") Integer idTema, 
                                            HttpServletRequest request) {
        PublicUser usuario = super.getUsuarioByJWT(request);
        if (usuario == null)
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Usuário não encontrado.");
        logger.debug("{} - Executando getUnidadeById({}, {})", usuario.getLogin(),empresa, idTema);
        try {
            Boolean permissao = this.segurancaService.hasPermissaoByModulo(usuario.getId(), "TEMAS_TAGS");
            if (! permissao) {
                logger.error("Erro permissão ({} {})", usuario.getLogin(), "TEMAS_TAGS");
                throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário não possui permissão para esta ação.");
            }
            // The company only has to exist. Its id is not passed on, and the service receives
            // only idTema.
            Empresa empresaDB  = this.coreService.getEmpresaBySigla(empresa);
            if (empresaDB == null)
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Empresa não encontrada.");
            return ResponseEntity.ok().body(this.cadastroService.getTemaById(idTema));
        } catch (BusinessException bizExc) {
            logger.error("BizExc.getTemaById", bizExc);
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
        }
    }
    
    /**
     * Registra um novo tema
     * @param empresa
     * @param tema
     * @param request
     * @return ResponseEntity<Tema>
     */
    @PostMapping("/{empresa}/temas")
    @Operation(summary = "Salva o tema relacionado.")
    public ResponseEntity<Tema> saveTema(@PathVariable(name = "empresa") String empresa, @RequestBody Tema tema, HttpServletRequest request) throws BusinessException {
        PublicUser usuario = super.getUsuarioByJWT(request);
        if (usuario == null)
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Usuário não encontrado.");
        try {
            // Here the company is resolved before the permission check, so an unknown sigla gives
            // 400 even to a caller who lacks TEMAS_TAGS.
            Empresa empresaDB  = this.coreService.getEmpresaBySigla(empresa);
            if (empresaDB == null)
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Empresa não encontrada.");
            logger.debug("({}) - saveTema({})", usuario.getLogin(), empresa);
            Boolean permissao = this.segurancaService.hasPermissaoByModulo(usuario.getId(), "TEMAS_TAGS");
            if (! permissao) {
                logger.error("Erro permissão ({} {})", usuario.getLogin(), "TEMAS_TAGS");
                throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário não possui permissão para esta ação.");
            }
            // The tema is saved with the caller's login, and the resolved company id is not handed
            // to the service.
            Tema temaDB = this.cadastroService.saveTema(tema, usuario.getLogin());
            return ResponseEntity.status(HttpStatus.CREATED).body(temaDB);
        } catch (BusinessException bizExc) {
            logger.error("BizExc.saveTema", bizExc);
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
        }
    }
    
    /**
     * Excluir um tema de acordo com seu ID
     * @param empresa (PathVariable)
     * @param idTema (PathVariable)
     * @param request (HttpServletRequest)
     * @return ResponseEntity<Boolean>
     */
    @DeleteMapping("/{empresa}/temas/{idTema}")
    @Operation(summary = "Deleta o tema de acordo com seu ID.")
    public ResponseEntity<Boolean> deleteTema(@PathVariable(name = "empresa") String empresa, 
                                              @PathVariable(name = "idTema") Integer idTema, 
                                              HttpServletRequest request) throws BusinessException {
        PublicUser usuario = super.getUsuarioByJWT(request);
        if (usuario == null)
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Usuário não encontrado.");
        try {
            // As in saveTema, the company lookup comes first, so the sigla is validated before the
            // permission.
            Empresa empresaDB  = this.coreService.getEmpresaBySigla(empresa);
            if (empresaDB == null)
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Empresa não encontrada.");
            logger.debug("{} - deleteTema({})", usuario.getLogin(), idTema);
            Boolean permissao = this.segurancaService.hasPermissaoByModulo(usuario.getId(), "TEMAS_TAGS");
            if (! permissao) {
                logger.error("Erro permissão ({} {})", usuario.getLogin(), "TEMAS_TAGS");
                throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário não possui permissão para esta ação.");
            }
            // The service's own result is not used, and success always answers true with 200.
            this.cadastroService.deleteTema(idTema);
            return new ResponseEntity<Boolean>(true, HttpStatus.OK);
        } catch (BusinessException bizExc) {
            logger.error("BizExc.deleteTema", bizExc);
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
        }
    }

    /**
    * Retornar a Lista dos tipos de documentos conforme parâmetro search
    * @param empresa(sigla) PathVariable
    * @param request (HttpServletRequest)
    * @return ResponseEntity<List<TipoDocumento>>
    */
    @GetMapping("/{empresa}/tiposDocumentos")
    @Operation(summary = "Lista os tipos de documentos cadastrados .")
    public ResponseEntity<List<TipoDocumento>> findTiposDocumentos(@PathVariable(name = "empresa") String empresa, HttpServletRequest request) {
        // No module permission is checked on the tipo de documento endpoints. A resolved user and
        // an existing company are all these handlers require.
        PublicUser usuario = super.getUsuarioByJWT(request);
        if (usuario == null)
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Usuário não encontrado.");
        logger.debug("({}) - Iniciando findUnidades({})", usuario.getLogin(), empresa);
        try {
            // Obtendo os parâmetros...
            String search = null;
            // The search filter is read before the company lookup, which has no effect on the
            // outcome because the filter is only used after that lookup succeeds.
            if (request.getParameter("search") != null) 
                search = request.getParameter("search");            
            // An unknown sigla throws inside the try, and that 400 is not caught by the
            // BusinessException handler.
            Empresa emp = this.coreService.getEmpresaBySigla(empresa);
            if (emp == null)
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Empresa não encontrada.");
            // Unlike temas, the company id comes first, followed by the optional search text.
            List<TipoDocumento> rows = this.cadastroService.findTiposDocumentos(emp.getId(), search);
            return ResponseEntity.ok().body(rows);
        } catch (BusinessException bizExc) {
            logger.error("BizExc.findTiposDocumentos", bizExc);
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
        }
    }

    /**
     * Retornar um tipo de documento a partir do identificador interno da aplicação
     * @param empresa
     * @param idTipoDocumento
     * @param request
     * @return ResponseEntity<TipoDocumento>
     */
    @GetMapping("/{empresa}/tiposDocumentos/{idTipoDocumento}")
    @Operation(summary = "Busca o Tipo de documento conforme seu identificador.")
    public ResponseEntity<TipoDocumento> getTipoDocumentoById(@PathVariable(name = "empresa") String empresa, 
                                                              @PathVariable(name = "idTipoDocumento") Integer idTipoDocumento, 
                                                              HttpServletRequest request) {
        PublicUser usuario = super.getUsuarioByJWT(request);
        if (usuario == null)
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Usuário não encontrado.");
        logger.debug("{} - Executando getUnidadeById({}, {})", usuario.getLogin(),empresa, idTipoDocumento);
        try {
            Empresa empresaDB = this.coreService.getEmpresaBySigla(empresa);
            if (empresaDB == null)
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Empresa não encontrada.");
            // This lookup is scoped by company: the service receives both the resolved company id
            // and the tipo de documento id.
            return ResponseEntity.ok().body(this.cadastroService.getTipoDocumentoById(empresaDB.getId(), idTipoDocumento));
        } catch (BusinessException bizExc) {
            logger.error("BizExc.getTipoDocumentoById", bizExc);
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
        }
    }
    
    /**
     * Registra um novo tipo de documento
     * @param request
     * @return ResponseEntity<TipoDocumento>
     */
    @PostMapping("/{empresa}/tiposDocumentos")
    @Operation(summary = "Salva o Tipo de documento relacionado.")
    public ResponseEntity<TipoDocumento> saveTipoDocumento(@PathVariable(name = "empresa") String empresa, @RequestBody TipoDocumento tipoDocto, HttpServletRequest request) throws BusinessException {
        PublicUser usuario = super.getUsuarioByJWT(request);
        if (usuario == null)
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Usuário não encontrado.");
        try {
            Empresa empresaDB  = this.coreService.getEmpresaBySigla(empresa);
            if (empresaDB == null)
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Empresa não encontrada.");
            logger.debug("({}) - saveTipoDocumento({})", usuario.getLogin(), empresa);
            // Only the body and the caller's login reach the service. The resolved company serves
            // solely as an existence check for the sigla.
            TipoDocumento tipoDB = this.cadastroService.saveTipoDocumento(tipoDocto, usuario.getLogin());
            return ResponseEntity.status(HttpStatus.CREATED).body(tipoDB);
        } catch (BusinessException bizExc) {
            logger.error("BizExc.saveTipoDocumento", bizExc);
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
        }
    }
    
    /**
     * Excluir um tipo de documento de acordo com seu ID
     * @param empresa (PathVariable)
     * @param idTipoDocumento (PathVariable)
     * @param request (HttpServletRequest)
     * @return ResponseEntity<Boolean>
     */
    @DeleteMapping("/{empresa}/tiposDocumentos/{idTipoDocumento}")
    @Operation(summary = "Deleta o tema de acordo com seu ID.")
    public ResponseEntity<Boolean> deleteTipoDocumento(@PathVariable(name = "empresa") String empresa, 
                                                       @PathVariable(name = "idTipoDocumento") Integer idTipoDocumento, 
                                                       HttpServletRequest request) throws BusinessException {
        PublicUser usuario = super.getUsuarioByJWT(request);
        if (usuario == null)
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Usuário não encontrado.");
        try {
            Empresa empresaDB  = this.coreService.getEmpresaBySigla(empresa);
            if (empresaDB == null)
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Empresa não encontrada.");
            logger.debug("{} - deleteTipoDocumento({})", usuario.getLogin(), idTipoDocumento);
            // Unlike the tema and poder concedente deletes, the Boolean returned by the service is
            // passed to the client as the body, with status 200 either way.
            return new ResponseEntity<Boolean>(this.cadastroService.deleteTipoDocumento(empresaDB.getId(), idTipoDocumento), HttpStatus.OK);
        } catch (BusinessException bizExc) {
            logger.error("BizExc.deleteTipoDocumento", bizExc);
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
        }
    }
    
    /**
    * Retornar a Lista dos fornecedores conforme parâmetros search e modulo
    * @param request (HttpServletRequest)
    * @return ResponseEntity<List<Fornecedor>>
    */
    @GetMapping("/{empresa}/fornecedores")
    @Operation(summary = "Lista os fornecedores cadastrados.")
    public ResponseEntity<List<Fornecedor>> findFornecedores(@PathVariable(name = "empresa") String empresa, HttpServletRequest request) {
        // Fornecedor handlers check no module permission, and a missing user is answered with 401.
        PublicUser usuario = super.getUsuarioByJWT(request);
        if (usuario == null)
            throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
        try {
            // The company must exist, otherwise the handler answers 400. Its id is not used
            // afterwards in this handler.
            Empresa emp = this.coreService.getEmpresaBySigla(empresa);
            if (emp == null) 
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Empresa não encontrada.");
            logger.debug("{} -  findFornecedores({})...", usuario.getLogin(), empresa);
            // Obtendo os parâmetros...
            String search = null, modulo = null;
            // The modulo filter follows the same rule as search: absent stays null and an empty
            // value stays "".
            if (request.getParameter("modulo") != null) 
                modulo = request.getParameter("modulo");
            if (request.getParameter("search") != null) 
                search = request.getParameter("search");
            // The arguments go in the order (search, modulo), and the company is not passed, so
            // the result is not filtered by the sigla.
            List<Fornecedor> rows = this.cadastroService.findFornecedores(search, modulo);
            return ResponseEntity.ok().body(rows);
        } catch (BusinessException bizExc) {
            logger.error("BizExc.findFornecedores", bizExc);
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
        }
    }

    /**
     * Retornar um fornecedor a partir de um ID
     * @param empresa (PathVariable)
     * @param idFornecedor (PathVariable)
     * @return ResponseEntity<Fornecedor>
     */
    @GetMapping("/{empresa}/fornecedores/{idFornecedor}")
    @Operation(summary = "Busca o fornecedor conforme seu ID.")
    public ResponseEntity<Fornecedor> getFornecedorById(@PathVariable(name = "empresa") String empresa, 
                                                        @PathVariable(name = "idFornecedor") Integer idFornecedor,
                                                        HttpServletRequest request) {
        // No company lookup happens here, so any sigla is accepted in the path and is only written
        // to the log.
        PublicUser usuario = super.getUsuarioByJWT(request);
        if (usuario == null)
            throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
        try {
            logger.debug("getFornecedorById({}, {})", empresa, idFornecedor);
            // The fornecedor is fetched by id alone. A null result gives a 200 with an empty body.
            return ResponseEntity.ok().body(this.cadastroService.getFornecedorById(idFornecedor));
        } catch (BusinessException bizExc) {
            logger.error("BizExc.getFornecedorById", bizExc);
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
        }
    }
    
    /**
     * Registra um novo fornecedor
     * @param fornecedor (RequestBody)
     * @param request (HttpServletRequest)
     * @return ResponseEntity<Fornecedor>
     */
    @PostMapping("/{empresa}/fornecedores")
    @Operation(summary = "Salva as informações do fornecedor.")
    public ResponseEntity<Fornecedor> saveFornecedor(@PathVariable(name = "empresa") String empresa, 
                                                     @RequestBody Fornecedor fornecedor, 
                                                     HttpServletRequest request) throws BusinessException {
        // The user resolution is inside the try in this handler, but the 401s it raises are
        // ResponseStatusException and still pass through the BusinessException handler unchanged.
        try {
            PublicUser usuario = super.getUsuarioByJWT(request);
            if (usuario == null)
                throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
            // The user is reloaded by login so that the id handed to the service comes from the
            // stored user record rather than from the token's PublicUser. If no user matches the
            // login, the handler answers 401.
            PublicUser usr = this.segurancaService.getUsuarioByLogin(usuario.getLogin());
            if (usr == null)
                throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário não encontrado para o Login informado.");
            // Fornecedores are saved with the reloaded user's numeric id, whereas temas and tipos
            // de documento pass the login string.
            Fornecedor fornecedorDB = this.cadastroService.saveFornecedor(fornecedor, usr.getId());
            return ResponseEntity.status(HttpStatus.CREATED).body(fornecedorDB);
        } catch (BusinessException bizExc) {
            logger.error("BizExc.saveFornecedor", bizExc);
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
        }
    }
    
    /**
     * Excluir um fornecedor de acordo com seu ID
     * @param idFornecedor (PathVariable)
     * @param request (HttpServletRequest)
     * @return ResponseEntity<Boolean>
     */
    @DeleteMapping("{empresa}/fornecedores/{idFornecedor}")
    @Operation(summary = "Deleta o fornecedor conforme seu ID.")
    public ResponseEntity<Boolean> deleteFornecedor(@PathVariable(name = "empresa") String empresa, 
                                                    @PathVariable(name = "idFornecedor") Integer idFornecedor, 
                                                    HttpServletRequest request) throws BusinessException {
        // The delete does not resolve the company. The sigla appears only in the debug log.
        PublicUser usuario = super.getUsuarioByJWT(request);
        if (usuario == null)
            throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
        try {
            logger.debug("deleteFornecedor({}, {})", empresa, idFornecedor);
            // Success answers true with 200 regardless of what the service did. A
            // BusinessException becomes a 400.
            this.cadastroService.deleteFornecedor(idFornecedor);
            return new ResponseEntity<Boolean>(true, HttpStatus.OK);
        } catch (BusinessException bizExc) {
            logger.error("BizExc.deleteFornecedor", bizExc);
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
        }
    }
    
    /**
     * Retornar a Lista das unidades de medida conforme parâmetro search
     * @param request (HttpServletRequest)
     * @return ResponseEntity<List<UnidadeMedida>>
     */
    @GetMapping("/{empresa}/unidadesMedida")
    public ResponseEntity<List<UnidadeMedida>> findUnidades(HttpServletRequest request, @PathVariable(name = "empresa") String empresa) {
        // Unidade de medida handlers answer 401 when no user is resolved, and they check the
        // UNIDADES_MEDIDA module.
        PublicUser usuario = super.getUsuarioByJWT(request);
        if (usuario == null)
            throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
        logger.debug("({}) - Iniciando findUnidades({})", usuario.getLogin(), empresa);
        try {
            Boolean permissao = this.segurancaService.hasPermissaoByModulo(usuario.getId(), "UNIDADES_MEDIDA");
            if (! permissao) {
                logger.error("Erro permissão ({} {})", usuario.getLogin(), "UNIDADES_MEDIDA");
                throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário não possui permissão para esta ação.");
            }
            // The company is resolved after the permission check and must exist, but only the
            // search text reaches the service below.
            Empresa empresaDB  = this.coreService.getEmpresaBySigla(empresa);
            if (empresaDB == null)
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Empresa não encontrada.");
            // Obtendo os parâmetros...
            String searchTxt = null;
            if (request.getParameter("search") != null) 
                searchTxt   = request.getParameter("search");
            // Only searchTxt is passed, so the returned list is not filtered by the sigla in the
            // path.
            return new ResponseEntity<List<UnidadeMedida>>(this.cadastroService.findUnidades(searchTxt), HttpStatus.OK);
        } catch (BusinessException bizExc) {
            logger.error("BizExc.findUnidades", bizExc);
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
        }
    }

    /**
     * Retornar a uma unidade de medida a partir do identificador interno da aplicação
     * @param empresa
     * @param idUnidade
     * @param request
     * @return ResponseEntity<UnidadeMedida>
     */
    @GetMapping("{empresa}/unidadesMedida/{idUnidade}")
    public ResponseEntity<UnidadeMedida> getUnidadeById(@PathVariable(name = "empresa") String empresa, 
                                                        @PathVariable(name = "idUnidade") Integer idUnidade, 
                                                        HttpServletRequest request) {
        // The route pattern lacks a leading slash. Spring still matches it under the class prefix.
        PublicUser usuario = super.getUsuarioByJWT(request);
        if (usuario == null)
            throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
        logger.debug("{} - Executando getUnidadeById({}, {})", usuario.getLogin(),empresa, idUnidade);
        try {
            Boolean permissao = this.segurancaService.hasPermissaoByModulo(usuario.getId(), "UNIDADES_MEDIDA");
            if (! permissao) {
                logger.error("Erro permissão ({} {})", usuario.getLogin(), "UNIDADES_MEDIDA");
                throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário não possui permissão para esta ação.");
            }
            // The company lookup only validates the sigla, because the unidade is fetched by id
            // alone.
            Empresa empresaDB  = this.coreService.getEmpresaBySigla(empresa);
            if (empresaDB == null)
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Empresa não encontrada.");
            // The result is wrapped with an explicit 200. A null result yields a 200 with an empty
            // body.
            return new ResponseEntity<UnidadeMedida>(this.cadastroService.getUnidadeById(idUnidade), HttpStatus.OK);
        } catch (BusinessException bizExc) {
            logger.error("BizExc.getUnidadeById", bizExc);
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
        }
    }
    
    /**
     * Registra uma nova Unidade
     * @param request
     * @return ResponseEntity<UnidadeMedida>
     */
    @PostMapping("/{empresa}/unidadesMedida")
    public ResponseEntity<UnidadeMedida> saveUnidade(@PathVariable(name = "empresa") String empresa, @RequestBody UnidadeMedida unidade, HttpServletRequest request) throws BusinessException {
        PublicUser usuario = super.getUsuarioByJWT(request);
        if (usuario == null)
            throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
        try {
            // The company is validated before the permission, so an unknown sigla answers 400
            // before any permission check.
            Empresa empresaDB  = this.coreService.getEmpresaBySigla(empresa);
            if (empresaDB == null)
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Empresa não encontrada.");
            logger.debug("({}) - saveUnidade({})", usuario.getLogin(), empresa);
            Boolean permissao = this.segurancaService.hasPermissaoByModulo(usuario.getId(), "UNIDADES_MEDIDA");
            if (! permissao) {
                logger.error("Erro permissão ({} {})", usuario.getLogin(), "UNIDADES_MEDIDA");
                throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário não possui permissão para esta ação.");
            }
            // The user is reloaded by login to get the stored id that saveUnidade expects. No null
            // check guards this value, so the next line needs the lookup to find a user.
            PublicUser userData = this.segurancaService.getUsuarioByLogin(usuario.getLogin());
            // The unidade returned by the service is sent with 201, carrying whatever the service
            // assigned during the save.
            return new ResponseEntity<UnidadeMedida>(this.cadastroService.saveUnidade(unidade, userData.getId()), HttpStatus.CREATED);
        } catch (BusinessException bizExc) {
            logger.error("BizExc.saveUnidade", bizExc);
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
        }
    }
    
    /**
     * Excluir uma unidade de acordo com seu ID
     * @param idUnidade
     * @param request
     * @return ResponseEntity<Boolean>
     */
    @DeleteMapping("{empresa}/unidadesMedida/{idUnidade}")
    public ResponseEntity<Boolean> deleteUnidade(@PathVariable(name = "empresa") String empresa, 
                                                 @PathVariable(name = "idUnidade") Integer idUnidade, 
                                                 HttpServletRequest request) throws BusinessException {
        PublicUser usuario = super.getUsuarioByJWT(request);
        if (usuario == null)
            throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
        try {
            // Same order as saveUnidade: sigla validation, then the debug log, then the permission
            // check.
            Empresa empresaDB  = this.coreService.getEmpresaBySigla(empresa);
            if (empresaDB == null)
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Empresa não encontrada.");
            logger.debug("{} - deleteUnidade({})", usuario.getLogin(), idUnidade);
            Boolean permissao = this.segurancaService.hasPermissaoByModulo(usuario.getId(), "UNIDADES_MEDIDA");
            if (! permissao) {
                logger.error("Erro permissão ({} {})", usuario.getLogin(), "UNIDADES_MEDIDA");
                throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário não possui permissão para esta ação.");
            }
            // The Boolean result of the delete service becomes the body of a 200 response.
            return new ResponseEntity<Boolean>(this.cadastroService.deleteUnidade(idUnidade), HttpStatus.OK);
        } catch (BusinessException bizExc) {
            logger.error("BizExc.deleteUnidade", bizExc);
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
        }
    }

    // ==========================================
    // CALENDÁRIOS
    // ==========================================

    @GetMapping("/{empresa}/calendarios")
    @Operation(summary = "Lista os calendários da empresa a partir de uma data inicial.")
    public ResponseEntity<List<Calendario>> findCalendarios(@PathVariable(name = "empresa") String empresa,
                                                             @RequestParam(name = "dataInicial", required = false) String dataInicialStr,
                                                             HttpServletRequest request) {
        // The calendar handlers answer a missing user with 400 and check no module permission.
        PublicUser usuario = super.getUsuarioByJWT(request);
        if (usuario == null)
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Usuário não encontrado.");
        logger.debug("({}) - Iniciando findCalendarios({}, {})", usuario.getLogin(), empresa, dataInicialStr);
        try {
            // The date is parsed as ISO-8601 (yyyy-MM-dd), and an absent parameter means today on
            // the server clock. A malformed value throws DateTimeParseException, which the final
            // catch turns into a 500 rather than a 400.
            LocalDate dataInicial = dataInicialStr != null ? LocalDate.parse(dataInicialStr) : LocalDate.now();
            Empresa emp = this.coreService.getEmpresaBySigla(empresa);
            if (emp == null)
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Empresa não encontrada.");
            // Calendars are served by CoreService, not CadastroService. The result lists the
            // company's calendars starting from the chosen date.
            List<Calendario> calendarios = this.coreService.findCalendarios(emp.getId(), dataInicial);
            return ResponseEntity.ok().body(calendarios);
        } catch (BusinessException bizExc) {
            logger.error("BusinessException ao buscar calendários", bizExc);
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
        } catch (ResponseStatusException rsExc) {
            // This catch must stay: ResponseStatusException is itself an Exception, so without the
            // rethrow the 400 for an unknown company would fall into the generic handler below and
            // become a 500.
            throw rsExc;
        } catch (Exception exc) {
            logger.error("Erro inesperado ao buscar calendários", exc);
            // Every other failure is logged with its stack trace and reported to the client only
            // as a generic 500 message.
            throw new ResponseStatusException(HttpStatus.INTERNAL_SERVER_ERROR, "Erro ao buscar calendários.");
        }
    }

    /**
     * Both bounds are optional and each defaults to today on its own. With only dataIni given, the
     * range runs from dataIni to today, and with neither, from today to today. The order of the
     * two bounds is not checked here.
     */
    @GetMapping("/{empresa}/calendarios/intervalo")
    @Operation(summary = "Lista os calendários da empresa entre uma data inicial e uma data final.")
    public ResponseEntity<List<Calendario>> findCalendarioByIntervalo(@PathVariable(name = "empresa") String empresa,
                                                                      @RequestParam(name = "dataIni", required = false) String dataIniStr,
                                                                      @RequestParam(name = "dataFim", required = false) String dataFimStr,
                                                                      HttpServletRequest request) {
        PublicUser usuario = super.getUsuarioByJWT(request);
        if (usuario == null)
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Usuário não encontrado.");
        logger.debug("({}) - Iniciando findCalendarioByIntervalo({}, {}, {})", usuario.getLogin(), empresa, dataIniStr, dataFimStr);
        try {
            LocalDate dataIni = dataIniStr != null ? LocalDate.parse(dataIniStr) : LocalDate.now();
            // Each parameter is parsed independently, so one malformed bound makes the whole
            // request a 500 through the generic catch.
            LocalDate dataFim = dataFimStr != null ? LocalDate.parse(dataFimStr) : LocalDate.now();
            Empresa emp = this.coreService.getEmpresaBySigla(empresa);
            if (emp == null)
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Empresa não encontrada.");
            // The company id and both bounds go to CoreService exactly as parsed, with no swap or
            // clamp.
            List<Calendario> calendarios = this.coreService.findCalendarioByIntervalo(emp.getId(), dataIni, dataFim);
            return ResponseEntity.ok().body(calendarios);
        } catch (BusinessException bizExc) {
            logger.error("BusinessException ao buscar calendários", bizExc);
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
        } catch (ResponseStatusException rsExc) {
            // This rethrow keeps the 400 for an unknown company from being turned into a 500 by
            // the generic catch below.
            throw rsExc;
        } catch (Exception exc) {
            logger.error("Erro inesperado ao buscar calendários", exc);
            throw new ResponseStatusException(HttpStatus.INTERNAL_SERVER_ERROR, "Erro ao buscar calendários.");
        }
    }

    /**
     * Saves one calendar entry for the company. The body's id carries its own company id, and that
     * id must match the company named by the path sigla.
     */
    @PostMapping("/{empresa}/calendarios")
    @Operation(summary = "Salva um novo calendário para a empresa e atualiza os dias úteis.")
    public ResponseEntity<Void> saveCalendario(@PathVariable(name = "empresa") String empresa,
                                               @RequestBody Calendario calendario,
                                               HttpServletRequest httpRequest) {
        PublicUser usuario = super.getUsuarioByJWT(httpRequest);
        if (usuario == null)
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Usuário não encontrado.");
        logger.debug("({}) - Iniciando saveCalendario para a empresa {}", usuario.getLogin(), empresa);
        try {
            Empresa empresaDB = this.coreService.getEmpresaBySigla(empresa);
            if (empresaDB == null)
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Empresa não encontrada.");
            // For example, if the sigla resolves to company 7 but the body's id says 9, the
            // handler answers 400. A body with no id makes getId() null, which raises a
            // NullPointerException that the generic catch turns into a 500.
            if (!calendario.getId().getIdEmpresa().equals(empresaDB.getId()))
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Calendário não pertence à empresa informada.");
            // The calendar is handed to CoreService as received. The Operation summary says the
            // save also updates the working days, a step that happens inside that service, not
            // here.
            this.coreService.saveCalendario(calendario);
            // The response is 201 with no body, because the handler's return type is Void.
            return ResponseEntity.status(HttpStatus.CREATED).build();
        } catch (BusinessException bizExc) {
            logger.error("BusinessException ao salvar calendário", bizExc);
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
        } catch (ResponseStatusException rsExc) {
            // This rethrow keeps the 400 for a foreign or unknown company intact instead of
            // letting the generic catch report a 500.
            throw rsExc;
        } catch (Exception exc) {
            logger.error("Erro inesperado ao salvar calendário", exc);
            throw new ResponseStatusException(HttpStatus.INTERNAL_SERVER_ERROR, "Erro ao salvar calendário.");
        }
    }

    /**
     * Generates calendars for a span of years. Both anoIni and anoFim are required query
     * parameters: if either is missing or not an integer, Spring rejects the request with 400
     * before this method runs.
     */
    @PostMapping("/{empresa}/calendarios/gerar")
    @Operation(summary = "Gera o calendário para a empresa no intervalo de anos informado.")
    public ResponseEntity<Void> gerarCalendario(@PathVariable(name = "empresa") String empresa,
                                                @RequestParam(name = "anoIni") Integer anoIni,
                                                @RequestParam(name = "anoFim") Integer anoFim,
                                                HttpServletRequest httpRequest) {
        PublicUser usuario = super.getUsuarioByJWT(httpRequest);
        if (usuario == null)
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Usuário não encontrado.");
        logger.debug("({}) - Iniciando gerarCalendario para a empresa {}, de {} até {}", usuario.getLogin(), empresa, anoIni, anoFim);
        try {
            Empresa empresaDB = this.coreService.getEmpresaBySigla(empresa);
            if (empresaDB == null)
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Empresa não encontrada.");
            // The year range goes to CoreService unchanged. The controller does not check that
            // anoIni is at most anoFim.
            this.coreService.gerarCalendario(empresaDB.getId(), anoIni, anoFim);
            // A successful generation answers 201 with an empty body.
            return ResponseEntity.status(HttpStatus.CREATED).build();
        } catch (BusinessException bizExc) {
            logger.error("Erro de negócio ao gerar calendário", bizExc);
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
        } catch (ResponseStatusException rsExc) {
            // This rethrow lets the 400 for an unknown sigla pass unchanged instead of becoming a
            // 500.
            throw rsExc;
        } catch (Exception exc) {
            logger.error("Erro inesperado ao gerar calendário", exc);
            // Unexpected failures during generation are logged in full, and the client receives
            // only a generic 500 message.
            throw new ResponseStatusException(HttpStatus.INTERNAL_SERVER_ERROR, "Erro ao gerar calendário.");
        }
    }
    
}
