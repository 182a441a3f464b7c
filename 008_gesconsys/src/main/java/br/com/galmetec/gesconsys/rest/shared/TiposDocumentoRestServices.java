/*
 * Serves HTTP endpoints under /api/tiposDocumento that list, save and delete document types for a
 * company named by its sigla in the URL path. Each endpoint that takes a company first resolves it
 * through CoreService and answers 400 when no company matches, then hands the company id to
 * CadastroService. The save and delete endpoints first read the user from the request's JWT
 * through the inherited getUsuarioByJWT and answer 401 when there is none. A BusinessException
 * from the services is logged and returned as 400 with its message.
 */
package br.com.galmetec.gesconsys.rest.shared;

import br.com.galmetec.gesconsys.beans.geral.Empresa;
import br.com.galmetec.gesconsys.beans.geral.Entidade;
import br.com.galmetec.gesconsys.beans.seguranca.PublicUser;
import br.com.galmetec.gesconsys.beans.shared.TipoDocumento;
import br.com.galmetec.gesconsys.business.CoreService;
import br.com.galmetec.gesconsys.business.services.CadastroService;
import br.com.galmetec.gesconsys.dto.TipoDocumentoResponseDTO;
import br.com.galmetec.gesconsys.exceptions.BusinessException;
import br.com.galmetec.gesconsys.rest.BaseRestService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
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

@RestController
@Tag(name="tiposDocumento", description = "REST Services para tipos de documento. Irá abranger Correspondências, Obrigações, Licenças e Notificações")
@RequestMapping("/api/tiposDocumento")
public class TiposDocumentoRestServices extends BaseRestService {
	private static Logger logger = LoggerFactory.getLogger(TiposDocumentoRestServices.class);
	
	@Autowired
	private CoreService coreService;
	
	@Autowired
	private CadastroService cadastroService;

	/**
	 * Lists the types of one document class as DTOs. For example, GET /api/tiposDocumento/ABC/OBR
	 * resolves company ABC and asks the service for its types of class OBR.
	 */
	@GetMapping("/{empresa}/{classe}")
    @ResponseBody
    @Operation(summary = "Retorna os tipos de documento por classe de documento(COR, COE, OBR, NTF, TRO, LIC), da empresa informada")
	public ResponseEntity<List<TipoDocumentoResponseDTO>> findTiposDocumento(HttpServletRequest request
            , @PathVariable("empresa") String empresa, @PathVariable("classe") String classe) {
		try {
			logger.debug("Iniciando find de tipos documento...");
			Empresa emp = new Empresa();
			if(empresa != null) {
				emp = coreService.getEmpresaBySigla(empresa);
			}
			// A null lookup result means the sigla matched no company, so the request stops with
			// 400 before any type query runs.
			if(emp == null) {
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Empresa não foi encontrada.");
			}
			List<TipoDocumento> tipos = cadastroService.findTiposDocumentosByClasse(emp.getId(), classe);

			// A null service result becomes an empty list, so the client gets [] instead of an
			// empty body.
			List<TipoDocumentoResponseDTO> response = tipos == null
					? List.of()
					: tipos.stream().map(TipoDocumentoResponseDTO::from).toList();

			return ResponseEntity.ok(response);
        } catch (BusinessException bizExc) {
        	logger.error("BizExc.findTiposDocumento", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
        }
	}

	/**
	 * Returns TipoDocumento entities rather than DTOs, so the loop below clears fields on each one
	 * before it is serialized.
	 */
	@GetMapping("/{empresa}")
    @ResponseBody
    @Operation(summary = "Retorna os tipos de documento da empresa informada")
	public ResponseEntity<List<TipoDocumento>> findTiposDocumentoEmpresa(HttpServletRequest request, @PathVariable("empresa") String empresa) {
		try {
			logger.debug("Iniciando find de tipos documento...");
			Empresa emp = new Empresa();
			if(empresa != null) {
				emp = coreService.getEmpresaBySigla(empresa);
			}
			if(emp == null) {
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Empresa não foi encontrada.");
			}
			ArrayList<TipoDocumento> tiposDocumento = new ArrayList<>();
			List<TipoDocumento> tiposDocumentoEmp = cadastroService.findTiposDocumentos(emp.getId(), null);
			// If the service returns null, the list below stays empty and the response is [] with
			// 200.
			if(tiposDocumentoEmp != null) {
				// Clears audit and nested data before returning
				for(TipoDocumento tipoDocto : tiposDocumentoEmp) {
					// On the linked Entidade, clears audit timestamps, inserting and updating user
					// ids and its setores, so none of them are sent.
					Entidade ett = tipoDocto.getEntidade();
					if(ett != null) {
						ett.setDatHorAlteracao(null);
						ett.setDatHorCadastro(null);
						ett.setIdUsuarioIns(null);
						ett.setIdUsuarioUpd(null);
						ett.setSetores(null);
					}
					tipoDocto.setEntidade(ett);
					// The type's own audit user ids and its numeroCartaFormato are also cleared
					// from the response.
					tipoDocto.setIdUsuarioUpd(null);
					tipoDocto.setIdUsuarioIns(null);
					tipoDocto.setNumeroCartaFormato(null);
					// On the nested TipoDocumento, the Entidade is dropped entirely, together with
					// its audit user ids and numeroCartaFormato.
					TipoDocumento tipo = tipoDocto.getTipoDocumento();
					if(tipo != null) {
						tipo.setEntidade(null);
						tipo.setIdUsuarioUpd(null);
						tipo.setIdUsuarioIns(null);
						tipo.setNumeroCartaFormato(null);
					}
					tiposDocumento.add(tipoDocto);
				}
			}
			return new ResponseEntity<>(tiposDocumento, HttpStatus.OK);
        } catch (BusinessException bizExc) {
        	logger.error("BizExc.findTiposDocumento", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
        }
	}
	
	/**
	 * Saves the posted type through CadastroService, passing the caller's login, and answers 201
	 * with the object the service returns.
	 */
	@PostMapping
    @Operation(summary = "Atualiza os dados do Tipos de Documento")
    @ResponseBody
    public ResponseEntity<TipoDocumento> saveTipoDocumento(@RequestBody TipoDocumento tipoDocto
    		, HttpServletRequest request) throws BusinessException {
		// The user check comes before the try block, so a missing token yields 401 and no service
		// call is made.
		PublicUser usuario = getUsuarioByJWT(request);
		if(usuario == null) {
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
		}
		try {
			logger.debug("saveTipoDocumento ({}))", tipoDocto);
			return new ResponseEntity<>(cadastroService.saveTipoDocumento(tipoDocto, usuario.getLogin()), HttpStatus.CREATED);
        } catch (BusinessException bizExc) {
        	logger.error("BizExc.saveTipoDocumento", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
        }
	}

	/**
	 * Deletes one type of the named company and returns the service's Boolean result with 200; a
	 * BusinessException from the service becomes 400.
	 */
	@DeleteMapping("/{empresa}/{idTipoDocumento}")
    @Operation(summary = "Exclui a equipe, retornando erro se houver ligação com outras entidades do sistema")
	public ResponseEntity<Boolean> deleteTipoDocumento(@PathVariable(name = "empresa") String empresa
			, @PathVariable(name="idTipoDocumento") Integer idTipoDocumento, HttpServletRequest request) throws BusinessException {
		// As in the save endpoint, a request without a user from the JWT ends here with 401,
		// before the company is looked up.
		PublicUser usuario = getUsuarioByJWT(request);
		if(usuario == null) {
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
		}

		logger.debug("deleteTipoDocumento({}, {})", empresa, idTipoDocumento);
		try {
			Empresa emp = new Empresa();
			if(empresa != null) {
				emp = coreService.getEmpresaBySigla(empresa);
			}
			if(emp == null) {
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Empresa não foi encontrada.");
			}
			// The company id and the type id from the path are passed to the service together.
			return new ResponseEntity<>(cadastroService.deleteTipoDocumento(emp.getId(), idTipoDocumento), HttpStatus.OK);
		} catch (BusinessException bizExc) {
			logger.error("BizExc.deleteTipoDocumento", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}
	
}
