/*
 * Exposes the REST endpoints under /api/entidades for entities, their sectors, the people
 * responsible for each sector and the links between entities and companies, all handing the real
 * work to CadastroService. Nearly every handler follows the same order: resolve the caller from
 * the JWT with the inherited getUsuarioByJWT, reject a missing user, ask SegurancaService whether
 * that user holds the ENTIDADES module permission, then call the service. Inside the try blocks a
 * BusinessException from the service becomes a 400 with its message. A ResponseStatusException
 * thrown inside those blocks is not a BusinessException, so it passes through the catch unchanged.
 * CoreService is used only to resolve a company by its sigla.
 */
package br.com.galmetec.gesconsys.rests.geral;

import br.com.galmetec.gesconsys.beans.geral.Empresa;
import br.com.galmetec.gesconsys.beans.geral.Entidade;
import br.com.galmetec.gesconsys.beans.geral.EntidadeEmpresa;
import br.com.galmetec.gesconsys.beans.geral.SetorEntidade;
import br.com.galmetec.gesconsys.beans.geral.SetorEntidadeResponsavel;
import br.com.galmetec.gesconsys.beans.seguranca.PublicUser;
import br.com.galmetec.gesconsys.business.CoreService;
import br.com.galmetec.gesconsys.business.services.CadastroService;
import br.com.galmetec.gesconsys.business.services.SegurancaService;
import br.com.galmetec.gesconsys.rest.BaseRestService;
import br.com.galmetec.gesconsys.dto.geral.EntidadeDTO;
import br.com.galmetec.gesconsys.dto.geral.NewEntidadeResponseDTO;
import br.com.galmetec.gesconsys.dto.geral.SaveEntidadeDTO;
import br.com.galmetec.gesconsys.dto.geral.SetorEntidadeDTO;
import br.com.galmetec.gesconsys.exceptions.BusinessException;

import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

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
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

@RestController
@RequestMapping(value = "/api/entidades")
public class EntidadesRestServices extends BaseRestService {

    /**
     * Shared by all requests. The debug lines put the caller's login first so one user's calls can
     * be followed across handlers.
     */
    private static Logger logger = LoggerFactory.getLogger(EntidadesRestServices.class);

    /**
     * Used only by findEntidades and findEntidadesEmpresa to turn the empresa sigla from the path
     * into an Empresa record.
     */
    @Autowired
    private CoreService coreService;
    /**
     * Performs every read, save and delete in this controller. Its BusinessException is the one
     * failure type the handlers turn into a 400.
     */
    @Autowired
    private CadastroService cadastroService;
    /**
     * Runs the ENTIDADES permission check in every handler. The two save handlers for sectors and
     * responsibles also use it to reload the user by login.
     */
    @Autowired
    private SegurancaService segurancaService;

    /**
     * Lists the entities of one company, optionally filtered by the search query parameter, and
     * returns them as EntidadeDTO.
     */
    @GetMapping(path = {"/{empresa}"})
    public @ResponseBody
    ResponseEntity<List<EntidadeDTO>> findEntidades(HttpServletRequest request, @PathVariable("empresa") String empresa) {
        // Every handler makes this check before it touches the permission service. Without a user
        // there is no id to check permissions against.
        PublicUser usuario = getUsuarioByJWT(request);
        if (usuario == null) {
            throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
        }
        try {
            logger.debug("{} - Iniciando findEntidades...", usuario.getLogin());
            // The result is a boxed Boolean, so the negation below unboxes it. A null result would
            // throw NullPointerException and not give a 401.
            Boolean permissao = this.segurancaService.hasPermissaoByModulo(usuario.getId(), "ENTIDADES");
            if (!permissao) {
                logger.error("Erro permissão ({} {})", usuario.getLogin(), "ENTIDADES");
                throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário não possui permissão para esta ação.");
            }
            // When no search parameter is sent, null is passed through, and the service receives
            // the absence of a filter as null, not as an empty string.
            String searchsTxt = null;
            if (request.getParameter("search") != null) {
                searchsTxt = request.getParameter("search");
            }
            // The placeholder Empresa is only kept when the sigla is null. Otherwise it is
            // replaced by the lookup, and a failed lookup yields null, which the next check turns
            // into a 400.
            Empresa emp = new Empresa();
            if (empresa != null) {
                emp = this.coreService.getEmpresaBySigla(empresa);
            }
            if (emp == null) {
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Empresa não encontrada.");
            }
            // The company is resolved to its numeric id here. The sigla itself is not passed on,
            // so the listing depends on the lookup above succeeding.
            List<EntidadeDTO> entidades = this.cadastroService.findEntidadesByEmpresa(emp.getId(), searchsTxt);
            return new ResponseEntity(entidades, HttpStatus.OK);
        } catch (BusinessException bizExc) {
            logger.error("BizExc.findEntidades", bizExc);
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
        }
    }

    /**
     * Returns one entity by id. The empresa path segment is bound but not used. Because idEntidade
     * is an Integer, a request like /X/setores is routed to findSetoresEntidades, since Spring
     * prefers the literal segment.
     */
    @GetMapping(path = {"/{empresa}/{idEntidade}"})
    public ResponseEntity<Entidade> getEntidadeById(@PathVariable("empresa") String empresa, @PathVariable(name = "idEntidade") Integer idEntidade, HttpServletRequest request) {
        PublicUser usuario = getUsuarioByJWT(request);
        if (usuario == null) {
            throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
        }
        try {
            logger.debug("{} - getEntidadeById({})", usuario.getLogin(), idEntidade);
            Boolean permissao = this.segurancaService.hasPermissaoByModulo(usuario.getId(), "ENTIDADES");
            if (!permissao) {
                logger.error("Erro permissão ({} {})", usuario.getLogin(), "ENTIDADES");
                throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário não possui permissão para esta ação.");
            }
            // Whatever the service returns is sent with 200. A null result gives a 200 with an
            // empty body, not a 404.
            return new ResponseEntity(this.cadastroService.getEntidadeById(idEntidade), HttpStatus.OK);
        } catch (BusinessException bizExc) {
            logger.error("BizExc.getEntidadeById", bizExc);
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
        }
    }

    /**
     * Creates an entity together with a sector and its responsible person in one service call,
     * then wraps the result in NewEntidadeResponseDTO. There is no try/catch, so a
     * BusinessException leaves the method as declared and is not turned into a 400 here.
     */
    @PostMapping(path = "/{empresa}/entidadeSetorResponsavel")
    public ResponseEntity<NewEntidadeResponseDTO> saveEntidadeSetorResponsavel(@PathVariable(name = "empresa") String empresa,
                                                                               @RequestBody SaveEntidadeDTO entidade,
                                                                               HttpServletRequest request) throws BusinessException {
        logger.debug("Salvando entidade...");
        var usuario = getUsuarioByJWT(request);
        if (usuario == null) {
            throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
        }
        // The whole SaveEntidadeDTO is logged through its toString, so what reaches the log
        // depends on that method.
        logger.debug("{} - saveEntidade({})", usuario.getLogin(), entidade);
        Boolean permissao = this.segurancaService.hasPermissaoByModulo(usuario.getId(), "ENTIDADES");
        if (!permissao) {
            logger.error("Erro permissão ({} {})", usuario.getLogin(), "ENTIDADES");
            throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário não possui permissão para esta ação.");
        }

        // Seven values are passed in a fixed order: entity name, sector sigla, sector description,
        // responsible name, responsible e-mail, the company sigla from the path and the caller's
        // login. Reordering them would silently swap fields in the service.
        var entidadeResponse = NewEntidadeResponseDTO.from(cadastroService.saveEntidadeSetorResponsavel(entidade.getNomeEntidade(),
                entidade.getSiglaSetor(), entidade.getDescricaoSetor(), entidade.getNomeResponsavel(),
                entidade.getEmailResponsavel(), empresa, usuario.getLogin()));

        // Answers 200 with the DTO, unlike saveEntidade, which answers 201.
        return ResponseEntity.ok(entidadeResponse);
    }

    /**
     * Saves an Entidade posted to the bare /api/entidades path. The caller's login goes to the
     * service alongside the body, and the saved entity comes back with 201 CREATED.
     */
    @PostMapping
    public ResponseEntity<Entidade> saveEntidade(@RequestBody Entidade entidade, HttpServletRequest request) throws BusinessException {
        PublicUser usuario = getUsuarioByJWT(request);
        if (usuario == null) {
            throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
        }
        try {
            logger.debug("{} - saveEntidade({})", usuario.getLogin(), entidade);
            Boolean permissao = this.segurancaService.hasPermissaoByModulo(usuario.getId(), "ENTIDADES");
            if (!permissao) {
                logger.error("Erro permissão ({} {})", usuario.getLogin(), "ENTIDADES");
                throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário não possui permissão para esta ação.");
            }
            return new ResponseEntity(this.cadastroService.saveEntidade(entidade, usuario.getLogin()), HttpStatus.CREATED);
        } catch (BusinessException bizExc) {
            logger.error("BizExc.saveEntidade", bizExc);
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
        }
    }

    /**
     * Deletes an entity. idSubstituta is optional and arrives as null when the query parameter is
     * absent; how the service uses it is up to the service. The company sigla is passed through as
     * a string.
     */
    @DeleteMapping(path = {"/{empresa}/{idEntidade}"})
    public ResponseEntity<Boolean> deleteEntidade(@PathVariable("empresa") String empresa, @PathVariable(name = "idEntidade") Integer idEntidade, @RequestParam(name = "idSubstituta", required = false) Integer idSubstituta, HttpServletRequest request) throws BusinessException {
        PublicUser usuario = getUsuarioByJWT(request);
        if (usuario == null) {
            throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
        }
        try {
            logger.debug("{} - deleteEntidade({})", usuario.getLogin(), idEntidade);
            Boolean permissao = this.segurancaService.hasPermissaoByModulo(usuario.getId(), "ENTIDADES");
            if (!permissao) {
                logger.error("Erro permissão ({} {})", usuario.getLogin(), "ENTIDADES");
                throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário não possui permissão para esta ação.");
            }
            return new ResponseEntity(this.cadastroService.deleteEntidade(idEntidade, idSubstituta, empresa), HttpStatus.OK);
        } catch (BusinessException bizExc) {
            logger.error("BizExc.deleteEntidade", bizExc);
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
        }
    }

    /**
     * Returns all sector responsibles of an entity as one flat list, after stripping audit fields
     * and back-references from each item.
     */
    @GetMapping(path = {"/{empresa}/{idEntidade}/responsaveisSetores"})
    public @ResponseBody
    ResponseEntity<List<SetorEntidadeResponsavel>> findSetoresResponsaveisEntidade(HttpServletRequest request, @PathVariable("empresa") String empresa, @PathVariable("idEntidade") Integer idEntidade) {
        PublicUser usuario = getUsuarioByJWT(request);
        if (usuario == null) {
            throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
        }
        try {
            logger.debug("{} - Iniciando findSetoresResponsaveis...", usuario.getLogin());
            Boolean permissao = this.segurancaService.hasPermissaoByModulo(usuario.getId(), "ENTIDADES");
            if (!permissao) {
                logger.error("Erro permissão ({} {})", usuario.getLogin(), "ENTIDADES");
                throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário não possui permissão para esta ação.");
            }
            // The entity is loaded only to confirm it exists. If it is missing, the answer is a
            // 400 instead of an empty list.
            Entidade entidade = this.cadastroService.getEntidadeById(idEntidade);
            if (entidade == null) {
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Entidade não foi encontrada.");
            }
            ArrayList<SetorEntidadeResponsavel> responsaveis = new ArrayList<>();
            // The service groups responsibles in a map keyed by Integer. A null map is treated
            // like an empty one, so the response is then an empty list.
            Map<Integer, List<SetorEntidadeResponsavel>> setoresResp = this.cadastroService.findResponsaveisSetor(idEntidade);
            if (setoresResp != null) {
                // Lists are appended in the map's key iteration order. For example, keys 3 and 7
                // with two and one items give a three-item list, ordered by however the map
                // iterates.
                for (Integer keyRespSetor : setoresResp.keySet()) {
                    List<SetorEntidadeResponsavel> respSetorItems = setoresResp.get(keyRespSetor);
                    for (SetorEntidadeResponsavel respSetor : respSetorItems) {
                        // These fields are cleared on the objects the service returned, before
                        // they are serialized. The JSON then carries no insert or update user, no
                        // timestamps and no entity id.
                        respSetor.setIdUsuarioIns(null);
                        respSetor.setDatHorCadastro(null);
                        respSetor.setIdUsuarioUpd(null);
                        respSetor.setDatHorAlteracao(null);
                        respSetor.setIdEntidade(null);
                        // A responsible without a sector is kept as is. When a sector is present,
                        // its own audit fields, its default-responsible id and its link back to
                        // the Entidade are cleared, so the parent entity is not serialized inside
                        // every item.
                        if (respSetor.getSetor() != null) {
                            SetorEntidade setor = respSetor.getSetor();
                            setor.setIdEntidade(null);
                            setor.setIdResponsavelPadrao(null);
                            setor.setDatHorCadastro(null);
                            setor.setIdUsuarioIns(null);
                            setor.setDatHorAlteracao(null);
                            setor.setIdUsuarioUpd(null);
                            setor.setEntidade(null);
                        }
                    }
                    responsaveis.addAll(respSetorItems);
                }
            }
            return new ResponseEntity(responsaveis, HttpStatus.OK);
        } catch (BusinessException bizExc) {
            logger.error("BizExc.findSetoresResponsaveis", bizExc);
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
        }
    }

    /**
     * Saves a sector responsible posted without company or entity segments in the path and answers
     * 201 CREATED.
     */
    @PostMapping(path = "/responsaveisSetores")
    public ResponseEntity<SetorEntidadeResponsavel> saveResponsavelEntidade(@RequestBody SetorEntidadeResponsavel entidade, HttpServletRequest request) throws BusinessException {
        PublicUser usuario = getUsuarioByJWT(request);
        if (usuario == null) {
            throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
        }
        // The user is reloaded by login, and that record's id is handed to saveResponsavel. This
        // lookup runs before the permission check and outside the try block. The permission check
        // itself still uses the id from the token user.
        PublicUser usr = this.segurancaService.getUsuarioByLogin(usuario.getLogin());
        if (usr == null) {
            throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário não encontrado para o Login informado.");
        }
        try {
            logger.debug("{} - saveEntidade({})", usuario.getLogin(), entidade);
            Boolean permissao = this.segurancaService.hasPermissaoByModulo(usuario.getId(), "ENTIDADES");
            if (!permissao) {
                logger.error("Erro permissão ({} {})", usuario.getLogin(), "ENTIDADES");
                throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário não possui permissão para esta ação.");
            }
            // The nested sector object is dropped before saving, so only the fields held on the
            // responsible itself reach the service.
            entidade.setSetor(null);
            return new ResponseEntity(this.cadastroService.saveResponsavel(entidade, usr.getId()), HttpStatus.CREATED);
        } catch (BusinessException bizExc) {
            logger.error("BizExc.saveResponsavelEntidade", bizExc);
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
        }
    }

    /**
     * Deletes one responsible, identified by its sector id and sequence number together. The
     * empresa segment is bound but not passed on.
     */
    @DeleteMapping(path = {"/{empresa}/{idSetor}/responsaveisSetores/{sequencia}"})
    public ResponseEntity<Boolean> deleteResponsavelEntidade(@PathVariable("empresa") String empresa, @PathVariable Integer idSetor, @PathVariable Integer sequencia, HttpServletRequest request) throws BusinessException {
        PublicUser usuario = getUsuarioByJWT(request);
        if (usuario == null) {
            throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
        }
        try {
            logger.debug("{} - deleteResponsavelEntidade({})", usuario.getLogin(), idSetor);
            Boolean permissao = this.segurancaService.hasPermissaoByModulo(usuario.getId(), "ENTIDADES");
            if (!permissao) {
                logger.error("Erro permissão ({} {})", usuario.getLogin(), "ENTIDADES");
                throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário não possui permissão para esta ação.");
            }
            return new ResponseEntity(this.cadastroService.deleteResponsavel(idSetor, sequencia), HttpStatus.OK);
        } catch (BusinessException bizExc) {
            logger.error("BizExc.deleteResponsavelEntidade", bizExc);
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
        }
    }

    /**
     * Lists sectors with the optional search text. The company sigla from the path is not given to
     * the service, so the result does not depend on it.
     */
    @GetMapping(path = {"/{empresa}/setores"})
    public @ResponseBody
    ResponseEntity<List<SetorEntidade>> findSetoresEntidades(HttpServletRequest request, @PathVariable("empresa") String empresa) {
        PublicUser usuario = getUsuarioByJWT(request);
        if (usuario == null) {
            throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
        }
        try {
            logger.debug("{} - findSetoresEntidades...", usuario.getLogin());
            Boolean permissao = this.segurancaService.hasPermissaoByModulo(usuario.getId(), "ENTIDADES");
            if (!permissao) {
                logger.error("Erro permissão ({} {})", usuario.getLogin(), "ENTIDADES");
                throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário não possui permissão para esta ação.");
            }
            String searchTxt = null;
            if (request.getParameter("search") != null) {
                searchTxt = request.getParameter("search");
            }
            return new ResponseEntity(this.cadastroService.findSetoresEntidades(searchTxt), HttpStatus.OK);
        } catch (BusinessException bizExc) {
            logger.error("BizExc.findSetoresEntidade", bizExc);
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
        }
    }

    /**
     * Lists the sectors of one entity as SetorEntidadeDTO. Only idEntidade is bound from the path.
     * Unlike most handlers, it has no try/catch.
     */
    @GetMapping(path = {"/{empresa}/{idEntidade}/setores"})
    public @ResponseBody
    ResponseEntity<List<SetorEntidadeDTO>> getSetoresByEntidade(HttpServletRequest request, @PathVariable("idEntidade") Integer idEntidade) {
        PublicUser usuario = getUsuarioByJWT(request);
        if (usuario == null) {
            throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
        }
        logger.debug("{} - findSetoresEntidade...", usuario.getLogin());
        Boolean permissao = this.segurancaService.hasPermissaoByModulo(usuario.getId(), "ENTIDADES");
        if (!permissao) {
            logger.error("Erro permissão ({} {})", usuario.getLogin(), "ENTIDADES");
            throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário não possui permissão para esta ação.");
        }
        // A missing entity raises BusinessException directly. Since nothing here catches it, it is
        // not converted to a 400 by this method the way the other handlers convert theirs.
        Entidade entidade = this.cadastroService.getEntidadeById(idEntidade);

        if (entidade == null) {
            throw new BusinessException("Entidade não foi encontrada.");
        }

        // The service is queried with the id read back from the loaded entity. Each row is mapped
        // through SetorEntidadeDTO.from, and Stream.toList returns an unmodifiable list.
        List<SetorEntidadeDTO> setores = cadastroService.findSetoresByEntidade(entidade.getId())
                .stream()
                .map(SetorEntidadeDTO::from)
                .toList();
        return ResponseEntity.ok(setores);
    }

    /**
     * Saves a sector and answers 201 CREATED. It follows the same steps as
     * saveResponsavelEntidade: reload the user by login, check permission, clear the nested
     * object, save with the reloaded user's id.
     */
    @PostMapping(path = "/setores")
    public ResponseEntity<SetorEntidade> saveSetorEntidade(@RequestBody SetorEntidade entidade, HttpServletRequest request) throws BusinessException {
        PublicUser usuario = getUsuarioByJWT(request);
        if (usuario == null) {
            throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
        }
        PublicUser usr = this.segurancaService.getUsuarioByLogin(usuario.getLogin());
        if (usr == null) {
            throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário não encontrado para o Login informado.");
        }
        try {
            logger.debug("{} - saveSetorEntidade({})", usuario.getLogin(), entidade);
            Boolean permissao = this.segurancaService.hasPermissaoByModulo(usuario.getId(), "ENTIDADES");
            if (!permissao) {
                logger.error("Erro permissão ({} {})", usuario.getLogin(), "ENTIDADES");
                throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário não possui permissão para esta ação.");
            }
            // The nested Entidade is removed, so only the sector's own fields, including any
            // entity id it holds, reach saveSetor.
            entidade.setEntidade(null);
            return new ResponseEntity(this.cadastroService.saveSetor(entidade, usr.getId()), HttpStatus.CREATED);
        } catch (BusinessException bizExc) {
            logger.error("BizExc.saveSetorEntidade", bizExc);
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
        }
    }

    /**
     * Deletes a sector by id. The path has the same shape as the GET that lists an entity's
     * sectors, but under DELETE the middle segment is a sector id, not an entity id.
     */
    @DeleteMapping(path = {"/{empresa}/{idSetor}/setores"})
    public ResponseEntity<Boolean> deleteSetorEntidade(@PathVariable("empresa") String empresa, @PathVariable(name = "idSetor") Integer idSetor, HttpServletRequest request) throws BusinessException {
        PublicUser usuario = getUsuarioByJWT(request);
        if (usuario == null) {
            throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
        }
        try {
            logger.debug("{} - deleteSetorEntidade({})", usuario.getLogin(), idSetor);
            Boolean permissao = this.segurancaService.hasPermissaoByModulo(usuario.getId(), "ENTIDADES");
            if (!permissao) {
                logger.error("Erro permissão ({} {})", usuario.getLogin(), "ENTIDADES");
                throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário não possui permissão para esta ação.");
            }
            return new ResponseEntity(this.cadastroService.deleteSetor(idSetor), HttpStatus.OK);
        } catch (BusinessException bizExc) {
            logger.error("BizExc.deleteSetorEntidade", bizExc);
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
        }
    }

    /**
     * Lists the company links of one entity. The company from the path is looked up only to reject
     * an unknown sigla, and its id is not used in the query.
     */
    @GetMapping(path = "/{empresa}/entidadesEmpresa/{idEntidade}")
    public ResponseEntity<List<EntidadeEmpresa>> findEntidadesEmpresa(@PathVariable(name = "empresa") String empresa, @PathVariable(name = "idEntidade") Integer idEntidade, HttpServletRequest request) {
        PublicUser usuario = getUsuarioByJWT(request);
        if (usuario == null) {
            // Unlike the other handlers, a missing token user here yields 400 and not 401.
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Usuário não encontrado.");
        }
        logger.debug("({}) - Iniciando findEntidadesEmpresa({})", usuario.getLogin(), empresa);
        try {
            Boolean permissao = this.segurancaService.hasPermissaoByModulo(usuario.getId(), "ENTIDADES");
            if (!permissao) {
                logger.error("Erro permissão ({} {})", usuario.getLogin(), "ENTIDADES");
                throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário não possui permissão para esta ação.");
            }
            Empresa empresaDB = this.coreService.getEmpresaBySigla(empresa);
            if (empresaDB == null) {
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Empresa não encontrada.");
            }
            // Only idEntidade selects the rows, so two different valid siglas return the same list
            // for the same entity.
            List<EntidadeEmpresa> rows = this.cadastroService.findEntidadesEmpresa(idEntidade);
            return ResponseEntity.ok().body(rows);
        } catch (BusinessException bizExc) {
            logger.error("BizExc.findTiposDocumentos", bizExc);
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
        }
    }

    /**
     * Returns one entity-company link identified by both ids. As in getEntidadeById, a null result
     * is still sent with 200.
     */
    @GetMapping(path = {"/{empresa}/entidadesEmpresa/{idEntidade}/{idEmpresa}"})
    public ResponseEntity<EntidadeEmpresa> getEmpresaEntidadeById(@PathVariable("empresa") String empresa, @PathVariable(name = "idEntidade") Integer idEntidade, @PathVariable(name = "idEmpresa") Integer idEmpresa, HttpServletRequest request) {
        PublicUser usuario = getUsuarioByJWT(request);
        if (usuario == null) {
            throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
        }
        try {
            logger.debug("{} - getEntidadeById({}, {})", usuario.getLogin(), idEntidade, idEmpresa);
            Boolean permissao = this.segurancaService.hasPermissaoByModulo(usuario.getId(), "ENTIDADES");
            if (!permissao) {
                logger.error("Erro permissão ({} {})", usuario.getLogin(), "ENTIDADES");
                throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário não possui permissão para esta ação.");
            }
            return new ResponseEntity(this.cadastroService.getEmpresaEntidadeById(idEntidade, idEmpresa), HttpStatus.OK);
        } catch (BusinessException bizExc) {
            logger.error("BizExc.getEntidadeById", bizExc);
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
        }
    }

    /**
     * With no leading slash, Spring joins this path to the class mapping, giving
     * /api/entidades/{empresa}/entidadesEmpresa. The sigla is bound but not used, and the link is
     * saved with the caller's login.
     */
    @PostMapping("{empresa}/entidadesEmpresa")
    public ResponseEntity<EntidadeEmpresa> saveEntidadeEmpresa(@PathVariable String empresa, @RequestBody EntidadeEmpresa entidadeEmpresa, HttpServletRequest request) throws BusinessException {
        PublicUser usuario = getUsuarioByJWT(request);
        if (usuario == null) {
            throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
        }
        try {
            logger.debug("{} - saveEntidadeEmpresa", usuario.getLogin());
            Boolean permissao = this.segurancaService.hasPermissaoByModulo(usuario.getId(), "ENTIDADES");
            if (!permissao) {
                logger.error("Erro permissão ({} {})", usuario.getLogin(), "ENTIDADES");
                throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário não possui permissão para esta ação.");
            }
            return new ResponseEntity(this.cadastroService.saveEntidadeEmpresa(entidadeEmpresa, usuario.getLogin()), HttpStatus.CREATED);
        } catch (BusinessException bizExc) {
            logger.error("BizExc.saveLocalEmpresa", bizExc);
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
        }
    }

    /**
     * Removes the link between an entity and a company and answers 204 NO_CONTENT with no body.
     * Whatever deleteEntidadeEmpresa returns is not passed to the client.
     */
    @DeleteMapping(path = {"/{empresa}/entidadesEmpresa/{idEntidade}/{idEmpresa}"})
    public ResponseEntity<Void> deleteEntidadeEmpresa(@PathVariable("empresa") String empresa, @PathVariable(name = "idEntidade") Integer idEntidade, @PathVariable(name = "idEmpresa") Integer idEmpresa, HttpServletRequest request) throws BusinessException {
        PublicUser usuario = getUsuarioByJWT(request);
        if (usuario == null) {
            throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
        }
        try {
            logger.debug("{} - deleteEntidadeEmpresa({}, {})", usuario.getLogin(), idEntidade, idEmpresa);
            Boolean permissao = this.segurancaService.hasPermissaoByModulo(usuario.getId(), "ENTIDADES");
            if (!permissao) {
                logger.error("Erro permissão ({} {})", usuario.getLogin(), "ENTIDADES");
                throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário não possui permissão para esta ação.");
            }

            this.cadastroService.deleteEntidadeEmpresa(idEntidade, idEmpresa);
            return new ResponseEntity(HttpStatus.NO_CONTENT);
        } catch (BusinessException bizExc) {
            logger.error("BizExc.deleteEntidadeEmpresa", bizExc);
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
        }
    }


}
