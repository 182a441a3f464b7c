/*
 * Spring REST controller under /api/core that serves the system's base structures: data
 * dictionaries, screen configuration, reference codes, the company logo file, module locks,
 * external integrations and a mobile configuration list. Most handlers first resolve the caller
 * with the inherited getUsuarioByJWT and answer 401 when it yields null. They then turn a company
 * sigla into an Empresa through CoreService before delegating to it. The two reference-code list
 * endpoints pass each code through TipoRefCode, dropping unknown names, restricted ones for
 * non-administrators and any name mentioning a password. A BusinessException raised inside a
 * handler's try block becomes a 400 response carrying its message.
 */
package br.com.galmetec.gesconsys.rest.core;

import br.com.galmetec.gesconsys.beans.core.BloqueioModulo;
import br.com.galmetec.gesconsys.beans.core.ConfiguracaoInterfaceVO;
import br.com.galmetec.gesconsys.beans.core.DicionarioJoinTableVO;
import br.com.galmetec.gesconsys.beans.core.DicionarioPropertyVO;
import br.com.galmetec.gesconsys.beans.core.DicionarioVO;
import br.com.galmetec.gesconsys.beans.core.EmpresaConfigVO;
import br.com.galmetec.gesconsys.beans.core.KeyValue;
import br.com.galmetec.gesconsys.beans.core.RefCode;
import br.com.galmetec.gesconsys.beans.core.TipoModulo;
import br.com.galmetec.gesconsys.beans.core.TipoRefCode;
import br.com.galmetec.gesconsys.beans.geral.Empresa;
import br.com.galmetec.gesconsys.beans.geral.IntegracaoExterna;
import br.com.galmetec.gesconsys.beans.seguranca.ModuloAcesso;
import br.com.galmetec.gesconsys.beans.seguranca.PublicUser;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioPerfil;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioSessao;
import br.com.galmetec.gesconsys.business.CoreService;
import br.com.galmetec.gesconsys.business.dao.seguranca.ModuloAcessoRepository;
import br.com.galmetec.gesconsys.business.services.CadastroService;
import br.com.galmetec.gesconsys.business.services.SegurancaService;
import br.com.galmetec.gesconsys.dto.geral.BloqueioModuloResponseDTO;
import br.com.galmetec.gesconsys.exceptions.BusinessException;
import br.com.galmetec.gesconsys.rest.BaseRestService;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.server.ResponseStatusException;

/**
 * Holds no per-request state; each handler takes what it needs from path variables, the body or
 * the HttpServletRequest, and the injected services below are shared by all of them.
 */
@RestController
@Tag(description = "REST Services Gerais, relacionados as estruturas base do sistema", name = "core")
@RequestMapping(value = "/api/core")
public class CoreRestServices extends BaseRestService {

    /**
     * Shared static logger: most handlers log their entry at debug level and log business failures
     * at error level before rethrowing them as a ResponseStatusException.
     */
    private static Logger logger = LoggerFactory.getLogger(CoreRestServices.class);

    /**
     * Main collaborator for these handlers: company lookup by sigla, dictionaries, reference
     * codes, locks, user sessions and the file repository path all come from here.
     */
    @Autowired
    private CoreService coreService;
    /**
     * Used only by the four lock endpoints, to find a top-level module (one whose parent is null)
     * by its name.
     */
    @Autowired
    private ModuloAcessoRepository moduloAcessoRepository;
    @Autowired
    private CadastroService cadastroService;
    /**
     * Resolves a user by login and that user's profile extension, whose administrator flag gates
     * restricted reference codes and both save endpoints.
     */
    @Autowired
    private SegurancaService segurancaService;

    /**
     * Converts the module sigla to a TipoModulo and returns the whole dictionary list that
     * CoreService loads for that module.
     */
    @GetMapping(path = "/dicionarios/{modulo}")
    @Operation(summary = "Retorna o dicionário do módulo informado")
    public ResponseEntity<List<DicionarioVO>> findDicionarios(@PathVariable(name = "modulo", required = true) String modulo, HttpServletRequest request) {

        // Pega o usuário pelo token JWT
        PublicUser usuario = this.getUsuarioByJWT(request);
        // The null check must come before any other use of usuario, because the debug log below
        // dereferences it with getLogin().
        if (usuario == null) {
            // Token NÃO foi encontrado
            throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
        }

        try {

            logger.debug("findDicionarios({},{})", usuario.getLogin(), modulo);
            TipoModulo tipoModulo = TipoModulo.fromSigla(modulo);
            List<DicionarioVO> dicionario = this.coreService.loadDicionario(tipoModulo);
            return ResponseEntity.ok().body(dicionario);

        } catch (BusinessException bizExc) {

            logger.error("BizExc.findDicionarios", bizExc);
            // The business message is handed to the client unchanged as the reason of the 400
            // response.
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
        }
    }

    /**
     * Returns only the property descriptors of one entity: CoreService yields a map keyed by
     * String, and only its values are sent, so the keys never reach the client.
     */
    @GetMapping(path = "/dicionarios/{modulo}/{entidade}")
    @Operation(summary = "Retorna o dicionário do módulo informado")
    public ResponseEntity<Collection<DicionarioPropertyVO>> findEntidadeDicionario(@PathVariable(name = "modulo", required = true) String modulo,
            @PathVariable(name = "entidade", required = true) String entidade, HttpServletRequest request) {

        // Pega o usuário pelo token JWT
        PublicUser usuario = this.getUsuarioByJWT(request);
        if (usuario == null) {
            // Token NÃO foi encontrado
            throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
        }

        try {

            logger.debug("findEntidadeDicionario({},{}, {})", usuario.getLogin(), modulo, entidade);
            if (entidade == null) {
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Entidade não foi informada.");
            }
            TipoModulo tipoModulo = TipoModulo.fromSigla(modulo);
            Map<String, DicionarioPropertyVO> dicionario = this.coreService.loadEntidadeDicionario(tipoModulo, entidade);
            // A null or empty map is reported as 400 naming both inputs, e.g. module 'x' and
            // entity 'y' give "Não há dicionário para o módulo 'x' e entidade 'y'".
            if (dicionario == null || dicionario.isEmpty()) {
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST, String.format("Não há dicionário para o módulo '%s' e entidade '%s'", modulo, entidade));
            }
            return ResponseEntity.ok().body(dicionario.values());

        } catch (BusinessException bizExc) {

            logger.error("BizExc.findDicionarios", bizExc);
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
        }
    }

    /**
     * Helper without a request mapping, so it is not an HTTP endpoint; it unpacks a join-table
     * descriptor into table name, key column, search columns and order column and passes them with
     * the key/value pairs to CoreService, which returns rows as Object arrays.
     */
    public List<Object[]> findByTableName(DicionarioJoinTableVO joinTable, List<KeyValue> keyValues) {

        return this.coreService.findByTableAndColumns(joinTable.getTableName(), joinTable.getKeyColumn(),
                joinTable.getSearchColumns(), keyValues, joinTable.getOrderColumn());
    }

    /**
     * Looks up the interface configuration for a flow type and page name within one company; the
     * company sigla is resolved first so the service receives the company's id instead of its
     * sigla.
     */
    @GetMapping(path = "/configuracaoTela/{empresa}/{tipoFluxo}/{pageName}")
    @Operation(summary = "Retorna a configuração da tela do módulo informado")
    public ResponseEntity<ConfiguracaoInterfaceVO> findConfiguracaoTela(@PathVariable(name = "tipoFluxo", required = true) String tipoFluxo,
            @PathVariable(name = "empresa", required = true) String empresa, @PathVariable(name = "pageName", required = true) String pageName, HttpServletRequest request) {

        // Pega o usuário pelo token JWT
        PublicUser usuario = this.getUsuarioByJWT(request);
        if (usuario == null) {
            // Token NÃO foi encontrado
            throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
        }

        // Pega a empresa
        Empresa emp = this.coreService.getEmpresaBySigla(empresa);
        // An unknown sigla stops here with 404 before the configuration is queried.
        if (emp == null) {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "Empresa não encontrada.");
        }

        logger.debug("findConfiguracaoTela({},{})", usuario.getLogin(), tipoFluxo);
        // The result is returned as is, so a null from the service becomes a 200 response with no
        // body.
        ConfiguracaoInterfaceVO dicionario = this.coreService.findConfiguracaoInterfaceByFluxo(tipoFluxo, emp.getId(), pageName);
        return ResponseEntity.ok(dicionario);
    }

    /**
     * Lists a company's reference codes, optionally narrowed by the 'search' query parameter, and
     * removes those the caller may not see.
     */
    @GetMapping(path = "/refCodes/{empresa}")
    public ResponseEntity<List<RefCode>> findRefCodes(@PathVariable(name = "empresa", required = true) String empresa,
            HttpServletRequest request) {

        // Pega o usuário pelo token JWT
        PublicUser usuario = this.getUsuarioByJWT(request);
        if (usuario == null) {
            // Token NÃO foi encontrado
            throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
        }
        logger.debug("findRefCodes({})", empresa);

        try {

            // searchTxt stays null when the 'search' parameter is absent, and that null is passed
            // to CoreService unchanged.
            String searchTxt = null;
            if (request.getParameter("search") != null) {
                searchTxt = request.getParameter("search");
            }

            // The company sigla goes to CoreService as is; it is not resolved to an Empresa here,
            // so no 404 is raised for an unknown company.
            List<RefCode> refCodesAll = this.coreService.findRefCodes(empresa, searchTxt);
            // The user is reloaded by login and its id is used to fetch the profile extension,
            // whose administrator flag drives the filter below.
            PublicUser user = segurancaService.getUsuarioByLogin(usuario.getLogin());
            UsuarioPerfil perfil = segurancaService.getExtensaoPerfilByUsuario(user.getId());
            ArrayList<RefCode> refCodes = new ArrayList<>();
            // Filtra os códigos de referência à acordo com o perfil do usaurio
            for (RefCode refBase : refCodesAll) {
                // An IllegalArgumentException from TipoRefCode.fromString drops the code, so only
                // names known to TipoRefCode can reach the response.
                try {
                    
                    TipoRefCode tipoRef =  TipoRefCode.fromString(refBase.getRefName());
                    // Restricted codes are kept only for administrators: a restricted code with
                    // isAdministradorFlag false is skipped, while the same code with the flag true
                    // falls through to the password check.
                    if (tipoRef.getRestrito()) {
                        if (!perfil.isAdministradorFlag()) {
                            // INFORMAÇÕES RESTRITAS, NÃO ADICIONA
                            continue;
                        }
                    } else {
                        logger.debug("Usuario Admin, LIBERANDO informações Restritas...");
                    }                                       
                    
                } catch (IllegalArgumentException iaeExc) {
                    // IGNORA O CODIGO
                    continue;
                }
                // Como medida de boa prática (BOAS PRÁTICAS DE SEGURANÇA), não se deve expor senhas
                if (refBase.getRefName().toLowerCase().contains("password") || refBase.getRefName().toLowerCase().contains("senha")) {
                    // INFORMAÇÕES RESTRITAS, NÃO ADICIONA
                    continue;
                }
                // Adiciona o código
                refCodes.add(refBase);
            }
            // The list holds only codes that passed all three checks; a name such as 'SMTP_SENHA'
            // lowercases to 'smtp_senha', contains 'senha' and is dropped even for an
            // administrator.
            return new ResponseEntity<>(refCodes, HttpStatus.OK);

        } catch (BusinessException bizExc) {

            logger.error("BizExc.findRefCodes", bizExc);
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
        }
    }

    /**
     * Spring prefers this literal path over the /refCodes/{empresa} template, so 'globals' is
     * never taken as a company sigla; it applies the same filtering as findRefCodes but over
     * global codes, with one extra way to count as administrator.
     */
    @GetMapping(path = "/refCodes/globals")    
    public ResponseEntity<List<RefCode>> findAllRefCodes(HttpServletRequest request) {
        
        // Pega o usuário pelo token JWT
        PublicUser usuario = this.getUsuarioByJWT(request);
        if (usuario == null) {
            // Token NÃO foi encontrado
            throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
        }
        logger.debug("findAllRefCodes()");

        try {

            String searchTxt = null;
            if (request.getParameter("search") != null) {
                searchTxt = request.getParameter("search");
            }
            PublicUser user = segurancaService.getUsuarioByLogin(usuario.getLogin());
            // The profile is loaded before the codes; the admin flag taken from it can still be
            // raised by the scheduler check below.
            UsuarioPerfil perfil = segurancaService.getExtensaoPerfilByUsuario(user.getId());
            List<RefCode> refCodesAll = this.coreService.findGlobalRefCodes(searchTxt);
            // Boxed copy of the profile flag, so this request can be treated as administrator
            // without changing the profile.
            Boolean admin  = perfil.isAdministradorFlag();
            // Only non-administrators scan the list for the scheduler user; an administrator skips
            // the loop entirely.
            if (!admin) {
                // Verifica se é o usuário do SCHEDULER
                for (RefCode ref : refCodesAll) {
                    // Example: if the SCHEDULER_USUARIO_API code holds 'Sched' and the caller's
                    // login is 'sched', equalsIgnoreCase matches and the caller counts as
                    // administrator for this request only; a null value never matches.
                    if (ref.getRefName().equals(TipoRefCode.SCHEDULER_USUARIO_API.getRefName())) {
                        if ((ref.getRefValue() != null) && (ref.getRefValue().equalsIgnoreCase(user.getLogin()))) {
                            // Administrador para efeitos de consulta de RefCode
                            admin = true;
                            // One match is enough, so the scan stops at the first one.
                            break;
                        }
                    }
                }
            }
            ArrayList<RefCode> refCodes = new ArrayList<>();
            // Filtra os códigos de referência à acordo com o perfil do usaurio
            for (RefCode refBase : refCodesAll) {
                try {
                    
                    // From here the filter mirrors findRefCodes, but tests the possibly raised
                    // admin flag instead of the profile's own flag.
                    TipoRefCode tipoRef =  TipoRefCode.fromString(refBase.getRefName());
                    if (tipoRef.getRestrito()) {
                        if (!admin) {
                            // INFORMAÇÕES RESTRITAS, NÃO ADICIONA
                            continue;
                        }
                    } else {
                        logger.debug("Usuario Admin, LIBERANDO informações Restritas...");
                    }                                       
                    
                } catch (IllegalArgumentException iaeExc) {
                    // IGNORA O CODIGO
                    continue;
                }
                // Como medida de boa prática (BOAS PRÁTICAS DE SEGURANÇA), não se deve expor senhas
                if (refBase.getRefName().toLowerCase().contains("password") || refBase.getRefName().toLowerCase().contains("senha")) {
                    // INFORMAÇÕES RESTRITAS, NÃO ADICIONA
                    continue;
                }
                // Adiciona o código
                refCodes.add(refBase);
            }
            return new ResponseEntity<>(refCodes, HttpStatus.OK);

        } catch (BusinessException bizExc) {

            logger.error("BizExc.findAllRefCodes", bizExc);
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
        }        
        
    }
    /**
     * Persists one reference code for an administrator and answers 201 with whatever CoreService
     * returns; only the body's company id, name and value are passed on.
     */
    @PostMapping(path = "/refCodes/{empresa}")
    @Operation(summary = "Persiste os dados da RefCode enviado")
    public ResponseEntity<RefCode> saveRefCode(@PathVariable(name = "empresa") String empresa, @RequestBody RefCode refCode, HttpServletRequest request) throws BusinessException {

        PublicUser usuario = this.getUsuarioByJWT(request);
        if (usuario == null) {
            // Token NÃO foi encontrado
            throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
        }
        try {

            // The profile is fetched with the id of the user resolved from the token, without
            // reloading by login as the other handlers do; a caller without the administrator flag
            // gets 403.
            if (!segurancaService.getExtensaoPerfilByUsuario(usuario.getId()).isAdministradorFlag()) {
                throw new ResponseStatusException(HttpStatus.FORBIDDEN, "Usuário sem permissão.");
            }
            // A company id already present in the body takes precedence over the path sigla; the
            // sigla is resolved, and can fail with 404, only when the body carries none.
            if (refCode.getIdEmpresa() == null) {
                // Adiciona ID da empresa, apenas se não foi informado
                Empresa emp = this.coreService.getEmpresaBySigla(empresa);
                if (emp == null) {
                    throw new ResponseStatusException(HttpStatus.NOT_FOUND, "Empresa não encontrada.");
                }
                refCode.setIdEmpresa(emp.getId());
            }

            return new ResponseEntity<>(this.coreService.saveRefCode(refCode.getIdEmpresa(), refCode.getRefName(), refCode.getValue()), HttpStatus.CREATED);

        } catch (BusinessException bizExc) {

            logger.error("BizExc.saveRefCode", bizExc);
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
        }
    }

    /**
     * Bulk variant: the company id passed to the service always comes from the path sigla, and the
     * service's returned list is sent back with 201.
     */
    @PostMapping(path = "/refCodes/{empresa}/all")
    @Operation(summary = "Persiste os dados da RefCode enviado")
    public ResponseEntity<List<RefCode>> saveRefCodes(@PathVariable(name = "empresa") String empresa, @RequestBody List<RefCode> refCodes, HttpServletRequest request) throws BusinessException {

        PublicUser usuario = this.getUsuarioByJWT(request);
        if (usuario == null) {
            // Token NÃO foi encontrado
            throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
        }
        try {

            logger.error("{} - saveRefCodes()", usuario.getLogin());
            PublicUser user = segurancaService.getUsuarioByLogin(usuario.getLogin());
            UsuarioPerfil perfil = segurancaService.getExtensaoPerfilByUsuario(user.getId());
            // Non-administrators get 403 before the company is looked up, so an invalid sigla is
            // not reported to them.
            if (!perfil.isAdministradorFlag()) {
                throw new ResponseStatusException(HttpStatus.FORBIDDEN, "Usuário sem permissão.");
            }
            Empresa emp = this.coreService.getEmpresaBySigla(empresa);
            if (emp == null) {
                throw new ResponseStatusException(HttpStatus.NOT_FOUND, "Empresa não encontrada.");
            }
            // The request parameter is reassigned to the service's result, so the response body is
            // the list CoreService returned, not the list that was sent.
            refCodes = this.coreService.saveRefCodes(emp.getId(), refCodes);
            return new ResponseEntity<>(refCodes, HttpStatus.CREATED);

        } catch (BusinessException bizExc) {

            logger.error("BizExc.saveRefCodes", bizExc);
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
        }
    }

    /**
     * Stores an uploaded file as <repo>/<empresa>/logomarca/logomarca.<ext>, replacing any earlier
     * file with the same extension; the company sigla comes from the form field 'empresa', not
     * from the path.
     */
    @PostMapping(value = "/logomarcas/upload", consumes = {MediaType.MULTIPART_FORM_DATA_VALUE})
    public @ResponseBody
    ResponseEntity<String> uploadLogomarca(@RequestParam(value = "file") MultipartFile file, HttpServletRequest request) {
        logger.debug("Iniciando Upload...");

        // Pega o usuário pelo token JWT
        PublicUser usuario = this.getUsuarioByJWT(request);
        if (usuario == null) {
            // Token NÃO foi encontrado
            throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
        }

        // Pega a empresa do FormData
        String empresa = null;
        // Only the first value of the 'empresa' field is used; empresa stays null when the field
        // is absent.
        Map<String, String[]> formData = request.getParameterMap();
        if (formData.containsKey("empresa")) {
            empresa = formData.get("empresa")[0];
        }

        // The repository root is looked up with the company sigla; a null or empty root ends with
        // 400 before any path is built.
        String defPath = this.coreService.getRepoPath(empresa);
        if ((defPath == null) || (defPath.isEmpty())) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Repositório não foi informado.");
        }

        // The logo directory must normalize to a path inside the absolute, normalized root.
        // Example: root /repo and empresa 'ACME' give /repo/ACME/logomarca, which is accepted;
        // empresa '../x' normalizes to /x/logomarca, which lies outside /repo and is rejected with
        // 400.
        Path basePath = Paths.get(defPath).toAbsolutePath().normalize();
        Path logoPath = Paths.get(defPath, empresa, "logomarca");
        if (!logoPath.toAbsolutePath().normalize().startsWith(basePath)) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Empresa inválida.");
        }
        // Missing directories are created on demand, including the company folder; a failed mkdirs
        // gives 500.
        File logoPathDir = new File(logoPath.toString());
        if (!logoPathDir.exists()) {
            if (!logoPathDir.mkdirs()) {
                throw new ResponseStatusException(HttpStatus.INTERNAL_SERVER_ERROR, "Não foi possível criar o diretório.");
            }
        }

        // FilenameUtils.getExtension takes the text after the last dot, e.g. 'logo.final.png'
        // gives 'png', so the stored name becomes logomarca.png.
        String extension = FilenameUtils.getExtension(file.getOriginalFilename());

        try {

            byte[] bytes;
            // The whole upload is read into memory before anything is written, and
            // try-with-resources closes the input stream.
            try (InputStream in = file.getInputStream()) {
                bytes = IOUtils.toByteArray(in);
            }
            // The final file path is rebuilt from the same parts plus the file name and must also
            // normalize inside the logo directory, otherwise 400 is returned.
            Path logoFile = Paths.get(defPath, empresa, "logomarca", "logomarca." + extension);
            if (!logoFile.toAbsolutePath().normalize().startsWith(logoPath.toAbsolutePath().normalize())) {
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Arquivo inválido.");
            }
            // An IOException while reading the upload or writing the file becomes 500; the
            // ResponseStatusException thrown above is not an IOException, so it passes through
            // unchanged.
            writeFile(bytes, logoFile.toString());

        } catch (IOException ioExc) {

            logger.error("IOExc", ioExc);
            throw new ResponseStatusException(HttpStatus.INTERNAL_SERVER_ERROR, "Erro ao gravar o arquivo.");
        }
        // On success the body is always the plain text 'OK' with status 201.
        return new ResponseEntity<>("OK", HttpStatus.CREATED);
    }

    /**
     * Writes the whole byte array to the named file; FileOutputStream opens it truncated, so old
     * content is replaced, and a second close of an already closed FileOutputStream has no effect.
     */
    private void writeFile(byte[] content, String filename) throws IOException {
        File file = new File(filename);
        // createNewFile needs the parent directory to exist already; uploadLogomarca creates it
        // before calling this method.
        if (!file.exists()) {
            file.createNewFile();
        }
        try (FileOutputStream fop = new FileOutputStream(file)) {
            fop.write(content);
            fop.flush();
            fop.close();
        }
    }

    /**
     * Reads the INFRA_EMPRESA_AUTENTICACAO code without any JWT check and returns the service's
     * value as is.
     */
    @GetMapping(path = "/refCodes/empresaAutenticacao")
    public ResponseEntity<Object> getEmpresaAutenticacao(HttpServletRequest request) {

        logger.debug("getEmpresaAutenticacao");
        try {

            // Busca o Refcode do tipo INFRA_EMPRESA_AUTENTICACAO
            Empresa emp = null; 
            
            // emp is never assigned, so the company id passed to the service is always null, and
            // the service decides which value a null company yields.
            return new ResponseEntity<>(
                    this.coreService.getRefValueByName(emp != null ? emp.getId() : null, 
                            TipoRefCode.INFRA_EMPRESA_AUTENTICACAO), HttpStatus.OK);

        } catch (BusinessException bizExc) {

            logger.error("BizExc.getEmpresaAutenticacao", bizExc);
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
        }
    }

    /**
     * Turns the GERAL_PERFIL_PADRAO_USUARIO code into key/value pairs; like
     * getEmpresaAutenticacao, it performs no JWT check.
     */
    @GetMapping(path = "/refCodes/gruposRegistro")
    @Operation(summary = "Retorna os grupos do usuário, em formato de Lista Par chave=valor")
    public ResponseEntity<List<KeyValue>> getGrupoRegistro(HttpServletRequest request) {
        logger.debug("getGrupoRegistro");
        try {
            ArrayList<KeyValue> gruposLst = new ArrayList<>();
            // Busca o Refcode do tipo GERAL_PERFIL_PADRAO_USUARIO
            String gruposTxt = (String) this.coreService.getRefValueByName(null, TipoRefCode.GERAL_PERFIL_PADRAO_USUARIO);
            // A missing code gives an empty list, not an error.
            if (gruposTxt != null) {
                // Faz o split pelo ponto-e-virgula, para formar chave=valores para a aplicação
                String[] gruposRaw = gruposTxt.split(";");
                for (String grupo : gruposRaw) {
                    String[] keyVal = grupo.split("=");
                    // Example: 'ADM=Administrador;USR=Usuario;X' yields ADM=Administrador and
                    // USR=Usuario; 'X' splits into one part and 'a=b=c' into three, so both kinds
                    // of entry are skipped.
                    if ((keyVal != null) && (keyVal.length == 2)) {
                        gruposLst.add(new KeyValue(keyVal[0], keyVal[1]));
                    }
                }
            }
            return new ResponseEntity<>(gruposLst, HttpStatus.OK);

        } catch (BusinessException bizExc) {

            logger.error("BizExc.getGrupoRegistro", bizExc);
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
        }
    }

    /**
     * Reads the lock of one record (by id) in a top-level module of a company; path variables bind
     * by name, so their order in the parameter list does not matter.
     */
    @GetMapping(path = "/bloqueios/{empresa}/{modulo}/{id}")
    @Operation(summary = "Retorna os bloqueios do módulo informado")
    public ResponseEntity<BloqueioModuloResponseDTO> getBloqueio(@PathVariable(name = "empresa", required = true) String empresa,
            @PathVariable(name = "id", required = true) Integer id,
            @PathVariable(name = "modulo", required = true) String modulo, HttpServletRequest request) {

        // Pega o usuário pelo token JWT
        PublicUser usuario = this.getUsuarioByJWT(request);
        if (usuario == null) {
            // Token NÃO foi encontrado
            throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
        }
        logger.debug("getBloqueio({},{})", usuario.getLogin(), id);
        // Pega a empresa
        Empresa emp = this.coreService.getEmpresaBySigla(empresa);
        if (emp == null) {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "Empresa não encontrada.");
        }
        // Only modules whose parent is null are matched, so a submodule name is not found; that
        // case throws BusinessException, which this method does not catch.
        ModuloAcesso idModulo = this.moduloAcessoRepository.findByModuloAndIdModuloPaiIsNull(modulo).orElse(null);
        if (idModulo == null) {
            throw new BusinessException("Modulo não encontrado");
        }
        BloqueioModulo bloqueio = this.coreService.getBloqueioById(emp.getId(), id, idModulo.getId());

        // Reads pass no message to the DTO; the write endpoints pass a fixed success text instead.
        return ResponseEntity.ok().body(BloqueioModuloResponseDTO.from(bloqueio, modulo, null));
    }

    /**
     * Creates a lock on the record: the caller's session is found from the bearer token and handed
     * to CoreService together with the company and the module id.
     */
    @PostMapping(path = "/bloqueios/{empresa}/{modulo}/{id}")
    public ResponseEntity<BloqueioModuloResponseDTO> registerBloqueio(@PathVariable(name = "empresa", required = true) String empresa,
            @PathVariable(name = "id", required = true) Integer id,
            @PathVariable(name = "modulo", required = true) String modulo,
            HttpServletRequest request) throws BusinessException {

        PublicUser usuario = this.getUsuarioByJWT(request);

        if (usuario == null) {
            // Token NÃO foi encontrado
            throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
        }

        // Pega a sessão do usuário pelo token Bearer
        String token = request.getHeader(HttpHeaders.AUTHORIZATION).replaceFirst("^Bearer\\s+", "");
        // The token is the Authorization header with a leading 'Bearer' and the whitespace after
        // it removed, e.g. 'Bearer abc.def' becomes 'abc.def'; a header without that prefix is
        // used unchanged.
        UsuarioSessao usuarioSessao = this.coreService.getUsuarioSessaoByToken(token);

        // Pega a empresa
        Empresa emp = this.coreService.getEmpresaBySigla(empresa);
        // Here the company is checked before the module, whereas update and delete check the
        // module first, so with both inputs wrong the endpoints report different errors.
        if (emp == null) {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "Empresa não encontrada.");
        }
        ModuloAcesso idModulo = this.moduloAcessoRepository.findByModuloAndIdModuloPaiIsNull(modulo).orElse(null);

        if (idModulo == null) {
            throw new BusinessException("Modulo não encontrado");
        }

        // The DTO wraps the saved lock with the module name and a fixed success message.
        return ResponseEntity.ok(BloqueioModuloResponseDTO.from(this.coreService.saveBloqueio(emp, id, idModulo.getId(), usuarioSessao), modulo, "Bloqueio adicionado com sucesso!"));
    }

    /**
     * Same resolution steps as registerBloqueio, then asks CoreService to update the lock on
     * behalf of this session.
     */
    @PutMapping(path = "/bloqueios/{empresa}/{modulo}/{id}")
    public ResponseEntity<BloqueioModuloResponseDTO> updateBloqueio(@PathVariable(name = "empresa", required = true) String empresa,
            @PathVariable(name = "modulo", required = true) String modulo,
            @PathVariable(name = "id", required = true) Integer id, HttpServletRequest request) throws BusinessException {

        PublicUser usuario = this.getUsuarioByJWT(request);

        if (usuario == null) {
            // Token NÃO foi encontrado
            throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
        }

        // Pega a sessão do usuário pelo token Bearer
        String token = request.getHeader(HttpHeaders.AUTHORIZATION).replaceFirst("^Bearer\\s+", "");
        UsuarioSessao usuarioSessao = this.coreService.getUsuarioSessaoByToken(token);

        // Module before company: an unknown module raises BusinessException even when the sigla is
        // also unknown.
        ModuloAcesso idModulo = this.moduloAcessoRepository.findByModuloAndIdModuloPaiIsNull(modulo).orElse(null);

        if (idModulo == null) {
            throw new BusinessException("Modulo não encontrado");
        }

        // Pega a empresa
        Empresa emp = this.coreService.getEmpresaBySigla(empresa);
        if (emp == null) {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "Empresa não encontrada.");
        }

        return ResponseEntity.ok(BloqueioModuloResponseDTO.from(this.coreService.updateBloqueio(emp, id, idModulo.getId(), usuarioSessao), modulo, "Bloqueio alterado com sucesso!"));
    }

    /**
     * Same resolution steps as updateBloqueio, then asks CoreService to delete the lock on behalf
     * of this session.
     */
    @DeleteMapping(path = "/bloqueios/{empresa}/{modulo}/{id}")
    public ResponseEntity<BloqueioModuloResponseDTO> deleteBloqueio(@PathVariable(name = "empresa", required = true) String empresa,
            @PathVariable(name = "modulo", required = true) String modulo,
            @PathVariable(name = "id", required = true) Integer id, HttpServletRequest request) throws BusinessException {

        // Pega o usuário pelo token JWT
        PublicUser usuario = this.getUsuarioByJWT(request);

        if (usuario == null) {
            // Token NÃO foi encontrado
            throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
        }

        // Pega a sessão do usuário pelo token Bearer
        String token = request.getHeader(HttpHeaders.AUTHORIZATION).replaceFirst("^Bearer\\s+", "");
        UsuarioSessao usuarioSessao = this.coreService.getUsuarioSessaoByToken(token);

        ModuloAcesso idModulo = this.moduloAcessoRepository.findByModuloAndIdModuloPaiIsNull(modulo).orElse(null);

        if (idModulo == null) {
            throw new BusinessException("Modulo não encontrado");
        }

        // Pega a empresa
        Empresa emp = this.coreService.getEmpresaBySigla(empresa);
        if (emp == null) {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "Empresa não encontrada.");
        }

        // The DTO wraps whatever deleteBloqueio returns, with the module name and a fixed success
        // message.
        return ResponseEntity.ok(BloqueioModuloResponseDTO.from(this.coreService.deleteBloqueio(emp, id, idModulo.getId(), usuarioSessao), modulo, "Bloqueio excluido com sucesso!"));
    }

    /**
     * Lists a company's external integrations for one module, always reading them through the
     * API_INTEGRACAO_EXTERNA code; the {apiIntegracao} segment must be present for the route to
     * match but is not read.
     */
    @GetMapping(path = "/integracoes/{empresa}/{modulo}/{apiIntegracao}")
    @Operation(summary = "Retorna os bloqueios do módulo informado")
    public ResponseEntity<List<IntegracaoExterna>> findIntegracoesExternasApi(
            @PathVariable(name = "empresa", required = true) String empresa,
            @PathVariable(name = "modulo", required = true) String modulo,
            HttpServletRequest request) {

        // Pega o usuário pelo token JWT
        PublicUser usuario = this.getUsuarioByJWT(request);
        if (usuario == null) {
            // Token NÃO foi encontrado
            throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
        }

        try {

            logger.debug("findIntegracoesExternasApi({},{})", usuario.getLogin(), modulo);
            Empresa emp = this.coreService.getEmpresaBySigla(empresa);
            // The sigla is turned into the company id, and the module sigla into a TipoModulo,
            // before both go to the service.
            List<IntegracaoExterna> integracoes = this.coreService.findIntegracoesExternas(emp.getId(), TipoModulo.fromSigla(modulo), TipoRefCode.API_INTEGRACAO_EXTERNA);
            return ResponseEntity.ok().body(integracoes);

        } catch (BusinessException bizExc) {

            logger.error("BizExc.findIntegracoesExternasApi", bizExc);
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
        }
    }

    /**
     * Returns the raw value of a reference code found by searching the company's codes with the
     * INFRA_MODULOS_ATIVOS name as search text; no restricted or password filtering applies here.
     */
    @GetMapping("/{empresa}/modulos")
    @Operation(summary = "Retorna os módulos ativos do sistema")
    public ResponseEntity<String> getModulosAtivos(@PathVariable String empresa, HttpServletRequest request) {

        // Pega o usuário pelo token JWT
        PublicUser usuario = this.getUsuarioByJWT(request);
        if (usuario == null) {
            // Token NÃO foi encontrado
            throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
        }

        try {
            logger.debug("getModulosAtivos({},{})", usuario.getLogin());
            List<RefCode> refCodes = this.coreService.findRefCodes(empresa, TipoRefCode.INFRA_MODULOS_ATIVOS.getRefName());
            // An empty or null result is reported as 400 rather than 404.
            if ((refCodes == null) || (refCodes.isEmpty())) {
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Refcode não encontrada.");
            }
            // Only the first element is used; any further codes in the list are ignored.
            return ResponseEntity.ok().body(refCodes.get(0).getRefValue());

        } catch (BusinessException bizExc) {

            logger.error("BizExc.getModulosAtivos", bizExc);
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
        }
    }

    /**
     * Endpoint with no JWT check: it builds one EmpresaConfigVO per company from its SSO mobile
     * codes, plus an API URL and a sigla taken from the integration JSON, with fallbacks for both.
     */
    @GetMapping("/mobileconfig")
    @Operation(summary = "Retorna lista de configurações de empresas para o mobile app (endpoint público)")
    public ResponseEntity<List<EmpresaConfigVO>> getMobileConfig() {

        logger.debug("Executando getMobileConfig()...");

        try {
            // Busca todas as empresas
            List<Empresa> empresasLst = this.coreService.findEmpresas(null, null);
            ArrayList<EmpresaConfigVO> configs = new ArrayList<>();

            // Para cada empresa, busca as configurações necessárias
            for (Empresa emp : empresasLst) {
                // Busca SSO_MOBILE_TENANT_ID
                String mobileTenant = (String) this.coreService.getRefValueByName(emp.getId(),
                        TipoRefCode.INFRA_SSO_MOBILE_TENANT_ID);

                // Busca SSO_MOBILE_CLIENT_ID
                String mobileClientId = (String) this.coreService.getRefValueByName(emp.getId(),
                        TipoRefCode.INFRA_SSO_MOBILE_CLIENT_ID);

                // Busca SSO_MOBILE_REDIRECT_URI
                String mobileRedirectUri = (String) this.coreService.getRefValueByName(emp.getId(),
                        TipoRefCode.INFRA_SSO_MOBILE_REDIRECT_URI);

                // Busca API_INTEGRACAO_EXTERNA e extrai URL da API e sigla da empresa
                String apiUrl = null;
                String siglaEmpresa = null;

                // This code holds a JSON array of IntegracaoExterna objects; unparseable JSON only
                // logs a warning and leaves both values to the fallbacks.
                String jsonIntegracoes = (String) this.coreService.getRefValueByName(emp.getId(),
                        TipoRefCode.API_INTEGRACAO_EXTERNA);

                if (jsonIntegracoes != null && !jsonIntegracoes.isEmpty()) {
                    ObjectMapper mapper = new ObjectMapper();
                    try {
                        List<IntegracaoExterna> integracoes = mapper.readValue(jsonIntegracoes,
                                new TypeReference<List<IntegracaoExterna>>() {});

                        if (integracoes != null && !integracoes.isEmpty()) {
                            // Entries are matched on a lowercased nomeCampo and the value is taken
                            // from rotuloCampo; the loop never breaks, so the last match wins,
                            // e.g. entries 'URL' then 'api' with rotuloCampo 'u1' and 'u2' leave
                            // apiUrl as 'u2'.
                            for (IntegracaoExterna integracao : integracoes) {
                                if (integracao.getNomeCampo() != null) {
                                    String nomeCampo = integracao.getNomeCampo().toLowerCase();

                                    // Busca sigla da empresa
                                    if (nomeCampo.equals("siglaempresa") || nomeCampo.equals("sigla_empresa")) {
                                        siglaEmpresa = integracao.getRotuloCampo();
                                    }
                                    // Busca URL da API
                                    else if (nomeCampo.equals("api") || nomeCampo.equals("url") || nomeCampo.equals("endpoint")) {
                                        apiUrl = integracao.getRotuloCampo();
                                    }

                                }
                            }
                        }
                    } catch (JsonProcessingException e) {
                        logger.warn("Erro ao processar integrações para empresa {}: {}", emp.getId(), e.getMessage());
                    }
                }

                // Se não encontrou sigla nas integrações, usa a sigla da entidade Empresa
                if (siglaEmpresa == null || siglaEmpresa.isEmpty()) {
                    // Empty strings count as not found, so a blank rotuloCampo also falls back to
                    // the entity's own sigla.
                    siglaEmpresa = emp.getSigla();
                }

                // Se não encontrou URL nas integrações, tenta buscar do URL_API_CONTEXT
                if (apiUrl == null || apiUrl.isEmpty()) {
                    // URL_API_CONTEXT is read only when the integrations gave no URL; if it is
                    // empty too, apiUrl stays null in the VO.
                    String urlContext = (String) this.coreService.getRefValueByName(emp.getId(),
                            TipoRefCode.URL_API_CONTEXT);
                    if (urlContext != null && !urlContext.isEmpty()) {
                        apiUrl = urlContext;
                    }
                }

                // Cria o VO com todas as configurações
                EmpresaConfigVO config = new EmpresaConfigVO(
                        siglaEmpresa,
                        emp.getRazaoSocial(),
                        apiUrl,
                        mobileTenant,
                        mobileClientId,
                        mobileRedirectUri
                );

                // One config is added per company, in the order findEmpresas returned them, even
                // when every SSO value is null.
                configs.add(config);
            }

            return ResponseEntity.ok().body(configs);

        } catch (BusinessException bizExc) {

            // BusinessException maps to 400; any other exception, such as a ClassCastException
            // when a reference value is not a String, maps to 500 with its message.
            logger.error("BizExc.getMobileConfig", bizExc);
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
        } catch (Exception exc) {

            logger.error("Exception.getMobileConfig", exc);
            throw new ResponseStatusException(HttpStatus.INTERNAL_SERVER_ERROR, exc.getMessage());
        }
    }
}
