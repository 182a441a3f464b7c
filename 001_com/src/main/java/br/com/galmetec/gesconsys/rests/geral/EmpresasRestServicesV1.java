/*
 * Exposes Spring REST endpoints under /api/v1/empresas for companies and for their areas,
 * locations, user links, user-area links and user e-mail records, and delegates every lookup and
 * write to SegurancaService, CoreService and CadastroService. Many handlers follow the same path:
 * they resolve the caller from the request's JWT, resolve the company from the sigla in the path,
 * check the caller's permission on the EMPRESAS module, then call a service and wrap its result in
 * a ResponseEntity. Service BusinessExceptions are logged and rethrown as ResponseStatusException
 * with status 400 and the service message. A failed permission check is reported as 401, and a
 * missing caller is reported as 401 in most handlers and as 400 in some. The order of these checks
 * differs between handlers, so a request that fails several of them gets the status of whichever
 * check runs first. Several list endpoints copy or blank fields on the returned objects, so only a
 * subset reaches the JSON body.
 */
package br.com.galmetec.gesconsys.rests.geral;

import br.com.galmetec.gesconsys.beans.core.EmpresaLocal;
import br.com.galmetec.gesconsys.beans.core.mail.UsuarioEmailEmpresa;
import br.com.galmetec.gesconsys.beans.geral.Empresa;
import br.com.galmetec.gesconsys.beans.geral.EmpresaArea;
import br.com.galmetec.gesconsys.beans.geral.EmpresaMobileVO;
import br.com.galmetec.gesconsys.beans.seguranca.PublicUser;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioArea;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioEmpresa;
import br.com.galmetec.gesconsys.business.CoreService;
import br.com.galmetec.gesconsys.business.services.CadastroService;
import br.com.galmetec.gesconsys.business.services.SegurancaService;
import br.com.galmetec.gesconsys.rest.BaseRestService;
import br.com.galmetec.gesconsys.dto.EmpresaAreaResponsavelResponseDTO;
import br.com.galmetec.gesconsys.dto.UsuarioAreaResponseDTO;
import br.com.galmetec.gesconsys.dto.geral.EmpresaAreaDTO;
import br.com.galmetec.gesconsys.exceptions.BusinessException;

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
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

/**
 * The controller keeps no per-request state: its fields are the three injected services and the
 * static logger. getUsuarioByJWT, used by most handlers to identify the caller, is inherited from
 * BaseRestService.
 */
@RestController
@Tag(name = "empresas", description = "REST Services para empresas")
@RequestMapping("/api/v1/empresas")
public class EmpresasRestServicesV1 extends BaseRestService {

	/**
	 * Static logger shared by all handlers. Entry points log at debug level, and catch blocks log
	 * the exception with its stack trace at error level before converting it into an HTTP error.
	 */
	private static Logger logger = LoggerFactory.getLogger(EmpresasRestServices.class);

	/**
	 * Used here for login lookups, user-company and user-area link queries and saves, and the
	 * hasPermissaoByModulo permission check.
	 */
	@Autowired
	private SegurancaService segurancaService;

	/**
	 * Used here to look up companies by sigla or id, list companies and holdings, save or delete
	 * companies, and save or delete user-area links.
	 */
	@Autowired
	private CoreService coreService;

	/**
	 * Used here for areas, locations, area responsibles and user e-mail records of a company.
	 */
	@Autowired
	private CadastroService cadastroService;

	/**
	 * Lists the companies linked to the calling user. The JWT user is read again by login so that
	 * the link query uses the stored user id. A null from either lookup ends the request with 401
	 * before the try block.
	 */
	@GetMapping
	@Operation(summary="Lista as empresas do usuário/token")
	public ResponseEntity<List<Empresa>> findEmpresasUsuario(HttpServletRequest request) {
		PublicUser usuario = this.getUsuarioByJWT(request);
		if (usuario == null) {
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
		}
		logger.debug("[{}] - findEmpresasUsuario()...", usuario.getLogin());
		PublicUser usr = this.segurancaService.getUsuarioByLogin(usuario.getLogin());
		if (usr == null) throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário não encontrado para o Login informado.");
		try {
			// A null result is treated as no links and produces an empty list with 200.
			List<UsuarioEmpresa> empresasUsr = this.segurancaService.findEmpresasByUsuario(usr.getId());
			List<Empresa> empresas = new ArrayList<>();
			if (empresasUsr != null) {
				// Each link is copied into a fresh Empresa that holds only the id (from the link's
				// composite id), type, sigla, holding id, idPoderConcedente, both names and the
				// address. Other fields of the linked company never reach the response.
				for (UsuarioEmpresa usrEmp : empresasUsr) {
					Empresa emp = new Empresa();
					emp.setId(usrEmp.getId().getIdEmpresa());
					emp.setTipoEmpresa(usrEmp.getEmpresa().getTipoEmpresa());
					emp.setSigla(usrEmp.getEmpresa().getSigla());
					emp.setIdHolding(usrEmp.getEmpresa().getIdHolding());
					emp.setIdPoderConcedente(usrEmp.getEmpresa().getIdPoderConcedente());
					emp.setNomeFantasia(usrEmp.getEmpresa().getNomeFantasia());
					emp.setRazaoSocial(usrEmp.getEmpresa().getRazaoSocial());
					emp.setEndereco(usrEmp.getEmpresa().getEndereco());
					emp.setNumeroEndereco(usrEmp.getEmpresa().getNumeroEndereco());
					empresas.add(emp);
				}
			}
			return new ResponseEntity<>(empresas, HttpStatus.OK);
		} catch (BusinessException bizExc) {
			logger.error("BizExc.findEmpresasUsuario", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}
	
	/**
	 * Lists every company in the environment, optionally filtered by the search query parameter,
	 * which is passed to findEmpresas as given. No caller or permission check is made.
	 */
	@GetMapping(path = "/all")
	@Operation(summary="Lista as empresas do ambiente")
	public ResponseEntity<List<Empresa>> findTodasEmpresas(HttpServletRequest request) {
		logger.debug("Executando findTodasEmpresas...");
		String search = null;
		// The guard is equivalent to a direct assignment: an absent parameter leaves search null,
		// and null is what findEmpresas receives.
		if (request.getParameter("search") != null) search = request.getParameter("search");
		try {
			List<Empresa> empresasLst = this.coreService.findEmpresas(search, null);
			ArrayList<Empresa> empresas = new ArrayList<>();
			// This copy differs from the per-user list: it adds the contract start and end dates
			// and leaves out idPoderConcedente.
			for (Empresa emp : empresasLst) {
				Empresa empObj = new Empresa();
				empObj.setId(emp.getId());
				empObj.setTipoEmpresa(emp.getTipoEmpresa());
				empObj.setSigla(emp.getSigla());
				empObj.setIdHolding(emp.getIdHolding());
				empObj.setNomeFantasia(emp.getNomeFantasia());
				empObj.setRazaoSocial(emp.getRazaoSocial());
				empObj.setEndereco(emp.getEndereco());
				empObj.setNumeroEndereco(emp.getNumeroEndereco());
				empObj.setDatInicioContrato(emp.getDatInicioContrato());
				empObj.setDatTerminoContrato(emp.getDatTerminoContrato());
				empresas.add(empObj);
			}
			return new ResponseEntity<>(empresas, HttpStatus.OK);
		} catch (BusinessException bizExc) {
			logger.error("BizExc.findTodasEmpresas", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		} catch (Exception exc) {
			logger.error("Exception.findTodasEmpresas", exc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, exc.getMessage());
		}
	}


	/**
	 * Returns the mobile view of a company found by sigla, with no caller check.
	 */
	@GetMapping(path = "/{empresa}/info")
	@Operation(summary="Informações da empresa")
	public ResponseEntity<EmpresaMobileVO> getEmpresaInfo(HttpServletRequest request, @PathVariable(name = "empresa") String empresa) {
		logger.debug("API getEmpresaInfo, emp={}...", empresa);
		try {
			Empresa emp = this.coreService.getEmpresaBySigla(empresa);
			// This ResponseStatusException is thrown inside the try, so the generic catch below
			// wraps it in a new 400 whose message is the original exception's message.
			if (emp == null) {
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Empresa não encontrada.");
			}
			EmpresaMobileVO empresaVO =  EmpresaMobileVO.fromEmpresa(emp);

			// estruturas is always sent as an empty list, replacing whatever fromEmpresa set.
			empresaVO.setEstruturas(new ArrayList<>());
			
			return new ResponseEntity<>(empresaVO, HttpStatus.OK);
		} catch (BusinessException bizExc) {
			logger.error("BizExc.getEmpresaInfo", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		} catch (Exception exc) {
			logger.error("Exception.getEmpresaInfo", exc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, exc.getMessage());
		}
	}

	/**
	 * Returns the Empresa entity exactly as the service gives it, without the field copying done
	 * by the list endpoints. No caller check is made, and not-found goes through the generic catch
	 * as 400.
	 */
	@GetMapping("/{empresa}")
	@Operation(summary="Informações detalhadas da empresa")
	public ResponseEntity<Empresa> getEmpresa(HttpServletRequest request, @PathVariable(name = "empresa") String empresa) {
		logger.debug("API getEmpresa, emp={}...", empresa);
		try {
			Empresa emp = this.coreService.getEmpresaBySigla(empresa);
			if (emp == null) throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Empresa não encontrada.");
			return new ResponseEntity<>(emp, HttpStatus.OK);
		} catch (BusinessException bizExc) {
			logger.error("BizExc.getEmpresa", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		} catch (Exception exc) {
			logger.error("Exception.getEmpresa", exc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, exc.getMessage());
		}
	}

	/**
	 * Same lookup as the sigla endpoint but keyed by the numeric id. A path value that is not an
	 * integer fails Spring's argument conversion before this method runs.
	 */
	@GetMapping("/infos/{idEmpresa}")
	@Operation(summary="Informações detalhadas da empresa")
	public ResponseEntity<Empresa> findEmpresaById(HttpServletRequest request, @PathVariable(name = "idEmpresa") Integer idEmpresa) {
		logger.debug("API findEmpresaById, emp={}...", idEmpresa);
		try {
			Empresa emp = this.coreService.getEmpresaById(idEmpresa);
			if (emp == null) throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Empresa não encontrada.");
			return new ResponseEntity<>(emp, HttpStatus.OK);
		} catch (BusinessException bizExc) {
			logger.error("BizExc.findEmpresaById", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		} catch (Exception exc) {
			logger.error("Exception.findEmpresaById", exc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, exc.getMessage());
		}
	}

	/**
	 * Lists a company's areas as DTOs. The checks run in this order: token (401), EMPRESAS
	 * permission (401), company (400); the area query then runs with false as its second argument.
	 */
	@GetMapping("/{empresa}/areas")
	@Operation(summary="Lista as Áreas da empresa informada")
	public ResponseEntity<List<EmpresaAreaDTO>> findAreasEmpresa(HttpServletRequest request, @PathVariable(name = "empresa") String empresa) {
		PublicUser usuario = this.getUsuarioByJWT(request);
		if (usuario == null) {
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
		}
		try {
			logger.debug("{} - findAreasEmpresa ({})", usuario.getLogin(), empresa);
			Boolean permissao = this.segurancaService.hasPermissaoByModulo(usuario.getId(), "EMPRESAS");
			// permissao is a Boolean, so comparing it with false unboxes it. A null result would
			// throw NullPointerException, which the generic catch turns into 400.
			if (permissao == false) {
				logger.error("Erro permissão ({}, {})", usuario.getLogin(), "EMPRESAS");
				throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário não possui permissão para esta ação.");
			}
			Empresa emp = this.coreService.getEmpresaBySigla(empresa);
			if (emp == null) throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Empresa não encontrada.");
			// Each area entity is mapped through EmpresaAreaDTO.from. Stream.toList yields an
			// unmodifiable list.
			List<EmpresaAreaDTO> areas = this.cadastroService.findAreasByEmpresa(emp.getId(), false)
					.stream()
					.map(EmpresaAreaDTO::from)
					.toList();
			return ResponseEntity.ok(areas);
		} catch (BusinessException bizExc) {
			logger.error("BizExc.findAreasEmpresa", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		} catch (Exception exc) {
			// Rethrowing ResponseStatusException unchanged keeps the 401 and 400 raised above.
			// Without this line the next lines would rewrap them all as 400.
			if (exc instanceof ResponseStatusException) throw (ResponseStatusException) exc;
			logger.error("Exception.findAreasEmpresa", exc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, exc.getMessage());
		}
	}

	/**
	 * Lists a company's user links. Token and permission are checked before the try, so their 401s
	 * reach the client as thrown. The company not-found 400 inside the try passes through the
	 * generic catch and is rewrapped as 400.
	 */
	@GetMapping("/{empresa}/usuarios")
	@Operation(summary="Lista os Usuários da empresa informada")
	public ResponseEntity<List<UsuarioEmpresa>> findUsuariosEmpresa(HttpServletRequest request, @PathVariable(name = "empresa") String empresa) {
		PublicUser usr = this.getUsuarioByJWT(request);
		if (usr == null) {
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
		}
		Boolean permissao = this.segurancaService.hasPermissaoByModulo(usr.getId(), "EMPRESAS");
		if (permissao == false) {
			logger.error("Erro permissão ({} {})", usr.getLogin(), "EMPRESAS");
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário não possui permissão para esta ação.");
		}
		try {
			logger.debug("findUsuariosEmpresa ({})", empresa);
			Empresa emp = this.coreService.getEmpresaBySigla(empresa);
			if (emp == null) {
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Empresa não encontrada.");
			}
			List<UsuarioEmpresa> usuarios = this.segurancaService.findUsuariosByEmpresa(emp.getId(), null, null, null, false);
			if (usuarios != null) {
				// Each link is trimmed in place before serialization. The company is removed, the
				// nested user is replaced by its toPublico() form, and the inserting user id and
				// registration timestamp are cleared.
				for(UsuarioEmpresa usuario : usuarios) {
					usuario.setEmpresa(null);
					usuario.setUsuario(usuario.getUsuario().toPublico());
					usuario.setIdUsuarioIns(null);
					usuario.setDatHorCadastro(null);
				}
			}
			// A null list from the service is returned as 200 with no body.
			return new ResponseEntity<>(usuarios, HttpStatus.OK);
		} catch (BusinessException bizExc) {
			logger.error("BizExc.findUsuariosEmpresa", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		} catch (Exception exc) {
			logger.error("Exception.findUsuariosEmpresa", exc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, exc.getMessage());
		}
	}
	
	/**
	 * Lists a company's user-area links, optionally narrowed by the area query parameter. There is
	 * no try block, and BusinessException is unchecked (it is thrown here without a throws
	 * clause). The missing-token and missing-company cases therefore leave as BusinessException,
	 * and their HTTP status depends on handling outside this class.
	 */
	@GetMapping(path = "/{empresa}/usuariosAreas")
	@Operation(summary = "Lista os Usuários da empresa informada. Pode ser filtrado por área (sigla)")
	public ResponseEntity<List<UsuarioAreaResponseDTO>> findUsuariosAreasEmpresa(HttpServletRequest request, @PathVariable(name = "empresa") String empresa) {
		PublicUser usr = this.getUsuarioByJWT(request);
		if (usr == null) {
			throw new BusinessException("Usuário/Token não encontrado.");
		}
		logger.debug("{} - findAreasEmpresa({})", usr.getLogin(), empresa);
		Boolean permissao = null;
		permissao = this.segurancaService.hasPermissaoByModulo(usr.getId(), "EMPRESAS");
		// Unlike the two BusinessExceptions in this method, the permission failure is raised
		// directly as 401.
		if (permissao == false) {
			logger.error("Erro permissão ({} {})", usr.getLogin(), "EMPRESAS");
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário não possui permissão para esta ação.");
		}
		 Empresa emp = this.coreService.getEmpresaBySigla(empresa);
		 if (emp == null) {
			 throw new BusinessException("Empresa não encontrada.");
		 }
		 // A single area value becomes a one-element list; for example ?area=ADM gives ["ADM"].
		 // When the parameter is absent, areasParam stays null rather than becoming an empty list.
		 String area = request.getParameter("area");
			List<String> areasParam = null;
			if (area != null) {
				areasParam = new ArrayList<>();
				areasParam.add(area);
			}
			// The service result is streamed without a null check and each element is mapped
			// through UsuarioAreaResponseDTO.from.
			List<UsuarioAreaResponseDTO> usuarios = this.segurancaService.findUsuariosAreaByEmpresa(emp.getId(), null, areasParam, false)
					.stream()
					.map(UsuarioAreaResponseDTO::from)
					.toList();
			return new ResponseEntity<>(usuarios, HttpStatus.OK);
	}

	/**
	 * Saves a list of user-area links from the body and returns the service result with 201. The
	 * caller and company are looked up before the try. The company is only checked for existence
	 * and is not passed to saveUsuariosArea, which receives the payload and the caller's id. A
	 * missing caller is reported as 400, and no permission check is made.
	 */
	@PostMapping(path = "/{empresa}/usuariosAreas")
	@Operation(summary="Salva um usuário à Área da empresa, a partir de seu payload")
	public ResponseEntity<List<UsuarioArea>> saveUsuariosArea(@PathVariable String empresa, @RequestBody List<UsuarioArea> usuariosArea, HttpServletRequest request) throws BusinessException {
		PublicUser usuario = this.getUsuarioByJWT(request);
		Empresa emp = this.coreService.getEmpresaBySigla(empresa);
		try {
			if (usuario == null) throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Usuário não encontrado.");
			if (emp == null) throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Empresa não encontrado.");
			logger.debug("usuário={}, saveUsuariosEmpresa({})", usuario.getLogin(), empresa);
			return new ResponseEntity<>(this.coreService.saveUsuariosArea(usuariosArea, usuario.getId()), HttpStatus.CREATED);
		} catch (BusinessException bizExc) {
			logger.error("BizExc.saveUsuariosEmpresa", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}

	/**
	 * Removes the link between a user and an area. The checks run in this order: caller (400),
	 * company (400), EMPRESAS permission (401). The Boolean returned by deleteUsuarioArea becomes
	 * the body with 200; the company is not passed to it.
	 */
	@DeleteMapping(path = "/{empresa}/usuariosAreas/{idUsuario}/{idArea}")
	@Operation(summary="Excluir um usuário da Área da empresa, a partir de seu ID")
	public ResponseEntity<Boolean> deleteUsuarioArea(@PathVariable String empresa, @PathVariable Integer idUsuario, @PathVariable Integer idArea, HttpServletRequest request) throws BusinessException {
		PublicUser usuario = this.getUsuarioByJWT(request);

		try {
			if (usuario == null) throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Usuário não encontrado.");
			Empresa emp = this.coreService.getEmpresaBySigla(empresa);
			if (emp == null) throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Empresa não encontrado.");
			logger.debug("{} - deleteUsuarioArea({}, {}, {})", usuario.getLogin(), empresa, idUsuario, idArea);
			Boolean permissao = this.segurancaService.hasPermissaoByModulo(usuario.getId(), "EMPRESAS");
			if (permissao == false) {
				logger.error("Erro permissão ({} {})", usuario.getLogin(), "EMPRESAS");
				throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário não possui permissão para esta ação.");
			}
			return new ResponseEntity<>(this.coreService.deleteUsuarioArea(idUsuario, idArea), HttpStatus.OK);
		} catch (BusinessException bizExc) {
			logger.error("BizExc.deleteUsuarioArea", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}

	/**
	 * Saves a company location from the body and returns the saved object with 201. The company is
	 * resolved first, so an unknown sigla gives 400 even without a token. The company is only
	 * checked for existence, and saveEmpresaLocal receives the body and the caller's id.
	 */
	@PostMapping("{empresa}/locais")
	@Operation(summary="Salva o local da empresa a partir de seu payload")
	public ResponseEntity<EmpresaLocal> saveLocalEmpresa(@PathVariable(name = "empresa") String empresa, @RequestBody EmpresaLocal empresaLocal, HttpServletRequest request) throws BusinessException {

		Empresa empresaGet = this.coreService.getEmpresaBySigla(empresa);
		if (empresaGet == null) throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Empresa não encontrada.");

		PublicUser usuario = this.getUsuarioByJWT(request);
		if (usuario == null) {
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
		}
		try {
			// The debug line reads the sigla from the posted location, not from the path.
			logger.debug("{} - saveLocalEmpresa({})", usuario.getLogin(), empresaLocal.getSigla());
			Boolean permissao = this.segurancaService.hasPermissaoByModulo(usuario.getId(), "EMPRESAS");
			if (permissao == false) {
				logger.error("Erro permissão ({} {})", usuario.getLogin(), "EMPRESAS");
				throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário não possui permissão para esta ação.");
			}
			return new ResponseEntity<>(this.cadastroService.saveEmpresaLocal(empresaLocal, usuario.getId()), HttpStatus.CREATED);
		} catch (BusinessException bizExc) {
			logger.error("BizExc.saveLocalEmpresa", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}

	/**
	 * Returns one location by id. Token (401), company (400) and location existence (400) are all
	 * checked before the try, then the EMPRESAS permission.
	 */
	@GetMapping("{empresa}/locais/{idLocal}")
	@Operation(summary="Busca o local da empresa conforme seu ID.")
	public ResponseEntity<EmpresaLocal> getEmpresaLocalById(@PathVariable(name = "empresa") String empresa, @PathVariable(name = "idLocal") Integer idLocal, HttpServletRequest request) {
		PublicUser usuario = this.getUsuarioByJWT(request);
		if (usuario == null) {
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
		}
		Empresa empresaGet = this.coreService.getEmpresaBySigla(empresa);
		if (empresaGet == null) throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Empresa não encontrada.");
		EmpresaLocal localget = this.cadastroService.getEmpresaLocalById(idLocal);
		if (localget == null) throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Local não encontrado.");
		try {
			logger.debug("{} getEmpresaLocalById({},{})", usuario.getLogin(), empresa, idLocal);
			Boolean permissao = this.segurancaService.hasPermissaoByModulo(usuario.getId(), "EMPRESAS");
			if (permissao == false) {
				logger.error("Erro permissão ({} {})", usuario.getLogin(), "EMPRESAS");
				throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário não possui permissão para esta ação.");
			}
			// The body comes from a second getEmpresaLocalById call rather than from localget, so
			// the location is read twice per request.
			return ResponseEntity.ok().body(this.cadastroService.getEmpresaLocalById(idLocal));
		} catch (BusinessException bizExc) {
			logger.error("BizExc.getEmpresaLocalById", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}

	/**
	 * Lists a company's locations. Token and company are checked outside the try. The permission
	 * 401 is thrown inside it, so the generic catch reports that case as 400.
	 */
	@GetMapping("/{empresa}/locais")
	@Operation(summary="Lista os locais da empresa informada")
	public ResponseEntity<List<EmpresaLocal>> findLocaisEmpresa(HttpServletRequest request, @PathVariable(name = "empresa") String empresa) {
		PublicUser usuario = this.getUsuarioByJWT(request);
		if (usuario == null) {
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
		}

		Empresa emp = this.coreService.getEmpresaBySigla(empresa);
		if (emp == null) throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Empresa não encontrada.");

		try {
			logger.debug("{} - findLocaisEmpresa({})", usuario.getLogin(), empresa);
			Boolean permissao = this.segurancaService.hasPermissaoByModulo(usuario.getId(), "EMPRESAS");
			if (permissao == false) {
				logger.error("Erro permissão ({} {})", usuario.getLogin(), "EMPRESAS");
				throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário não possui permissão para esta ação.");
			}
			List<EmpresaLocal> locais = this.cadastroService.findLocaisByEmpresa(emp.getId());
			if (locais != null) {
				// Audit fields are blanked in place before serialization: the inserting and
				// updating user ids and the creation and change timestamps.
				for(EmpresaLocal local : locais) {
					local.setIdUsuarioIns(null);
					local.setIdUsuarioUpd(null);
					local.setDatHorCadastro(null);
					local.setDatHorAlteracao(null);
				}
			}
			return new ResponseEntity<>(locais, HttpStatus.OK);
		} catch (BusinessException bizExc) {
			logger.error("BizExc.findLocaisEmpresa", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		} catch (Exception exc) {
			logger.error("Exception.findLocaisEmpresa", exc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, exc.getMessage());
		}
	}

	/**
	 * Deletes a location by id after checking token (401), company and location existence (400)
	 * and permission (401), and returns the service's Boolean with 200. The path uses /local/
	 * while the other location endpoints use /locais.
	 */
	@DeleteMapping(path = "/{empresa}/local/{idLocal}")
	@Operation(summary="Exclui o local da empresa através de seu Identificador")
	public ResponseEntity<Boolean> deleteEmpresaLocal(@PathVariable String empresa, @PathVariable Integer idLocal, HttpServletRequest request) throws BusinessException {
		PublicUser usuario = this.getUsuarioByJWT(request);
		if (usuario == null) {
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
		}
		Empresa empresaGet = this.coreService.getEmpresaBySigla(empresa);
		if (empresaGet == null) throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Empresa não encontrada.");
		EmpresaLocal localget = this.cadastroService.getEmpresaLocalById(idLocal);
		if (localget == null) throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Local não encontrado.");
		try {
			logger.debug("{} - deleteEmpresaLocal({},{})", usuario.getLogin(), idLocal, empresa);
			Boolean permissao = this.segurancaService.hasPermissaoByModulo(usuario.getId(), "EMPRESAS");
			if (permissao == false) {
				logger.error("Erro permissão ({} {})", usuario.getLogin(), "EMPRESAS");
				throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário não possui permissão para esta ação.");
			}
			return new ResponseEntity<>(this.cadastroService.deleteEmpresaLocal(idLocal), HttpStatus.OK);
		} catch (BusinessException bizExc) {
			logger.error("BizExc.deleteEmpresaLocal", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}

	/**
	 * Saves the company from the body with 201. It passes the caller's login, not the id that the
	 * other save endpoints pass. A missing caller is reported as 400, and no permission check is
	 * made.
	 */
	@PostMapping
	@Operation(summary="Salva a empresa a partir de seu payload")
	public ResponseEntity<Empresa> saveEmpresa(@RequestBody Empresa empresa, HttpServletRequest request) throws BusinessException {
		try {
			logger.debug("saveEmpresa({})", empresa);
			PublicUser usuario = this.getUsuarioByJWT(request);
			if (usuario == null) throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Usuário não encontrado.");
			return new ResponseEntity<>(this.coreService.saveEmpresa(empresa, usuario.getLogin()), HttpStatus.CREATED);
		} catch (BusinessException bizExc) {
			logger.error("BizExc.saveEmpresa", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}
	
	/**
	 * Saves an area from the body with 201. The checks run in this order: company (400), token
	 * (401), EMPRESAS permission (401). The company is only checked for existence and is not
	 * attached to the area here.
	 */
	@PostMapping("{empresa}/areas")
	@Operation(summary = "Salva a área da empresa a partir de seu payload")
	public ResponseEntity<EmpresaArea> saveAreaEmpresa(@PathVariable(name = "empresa") String empresa, @RequestBody EmpresaArea empresaArea, HttpServletRequest request) throws BusinessException {
		Empresa emp = this.coreService.getEmpresaBySigla(empresa);
		if (emp == null) {
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Empresa não encontrado.");
		}
		PublicUser usuario = this.getUsuarioByJWT(request);
		if (usuario == null) {
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
		}
		try {
			logger.debug("{} - saveAreaEmpresa({})", usuario.getLogin(), empresaArea);
			Boolean permissao = this.segurancaService.hasPermissaoByModulo(usuario.getId(), "EMPRESAS");
			if (permissao == false) {
				logger.error("Erro permissão ({} {})", usuario.getLogin(), "EMPRESAS");
				throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário não possui permissão para esta ação.");
			}
			// The user is read again by login to get the stored id for saveArea. A null from this
			// lookup would make usr.getId() throw a NullPointerException, which this method does
			// not catch.
			PublicUser usr = this.segurancaService.getUsuarioByLogin(usuario.getLogin());
			return new ResponseEntity<>(this.cadastroService.saveArea(empresaArea, usr.getId()),HttpStatus.CREATED);
		} catch (BusinessException bizExc) {
			logger.error("BizExc.saveAreaEmpresa", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST,bizExc.getMessage());
		}
	}

	/**
	 * Saves one user-company link from the body with 201. There is no company path segment, and
	 * only the body is passed to saveUsuarioEmpresa. A caller is required (400 if absent), and so
	 * is the EMPRESAS permission (401).
	 */
	@PostMapping("/usuarios")
	@Operation(summary = "Salva o usuário da empresa a partir de seu payload")
	public ResponseEntity<UsuarioEmpresa> saveUsuarioEmpresa(@RequestBody UsuarioEmpresa usuarioEmpresa, HttpServletRequest request) throws BusinessException {
		try {
			logger.debug("saveAreaEmpresa({})", usuarioEmpresa);
			PublicUser usuario = this.getUsuarioByJWT(request);
			if (usuario == null) throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Usuário não encontrado.");
			Boolean permissao = this.segurancaService.hasPermissaoByModulo(usuario.getId(), "EMPRESAS");
			if (permissao == false) {
				logger.error("Erro permissão ({} {})", usuario.getLogin(), "EMPRESAS");
				throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário não possui permissão para esta ação.");
			}
			return new ResponseEntity<>(this.segurancaService.saveUsuarioEmpresa(usuarioEmpresa), HttpStatus.CREATED);
		} catch (BusinessException bizExc) {
			logger.error("BizExc.saveUsuarioEmpresa", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}

	/**
	 * Saves a list of user-company links with the caller's id and returns the service result with
	 * 201. The path company is only checked for existence and is not passed on, and no permission
	 * check is made.
	 */
	@PostMapping("/{empresa}/usuarios")
	@Operation(summary = "Salva uma lista de usuários à empresa a partir de seu payload")
	public ResponseEntity<List<UsuarioEmpresa>> saveUsuariosEmpresa(@PathVariable(name = "empresa") String empresa, @RequestBody List<UsuarioEmpresa> usuarioEmpresa, HttpServletRequest request) throws BusinessException {
		PublicUser usuario = this.getUsuarioByJWT(request);
		Empresa emp = this.coreService.getEmpresaBySigla(empresa);
		try {
			if (usuario == null) throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Usuário não encontrado.");
			if (emp == null) throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Empresa não encontrado.");
			logger.debug("usuário={}, saveUsuariosEmpresa({})", usuario.getLogin(), empresa);
			return new ResponseEntity<>(this.segurancaService.saveUsuariosEmpresa(usuarioEmpresa, usuario.getId()), HttpStatus.CREATED);
		} catch (BusinessException bizExc) {
			logger.error("BizExc.saveUsuariosEmpresa", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}

	/**
	 * Deletes a company found by sigla. Permission is checked before the company lookup, so a
	 * caller without permission gets 401 even for an unknown sigla. The service receives the
	 * numeric id, and its Boolean is returned with 200.
	 */
	@DeleteMapping("/{empresa}")
	@Operation(summary="Exclui a empresa a partir de sua sigla")
	public ResponseEntity<Boolean> deleteEmpresa(@PathVariable(name = "empresa") String empresa, HttpServletRequest request) throws BusinessException {
		PublicUser usuario = this.getUsuarioByJWT(request);
		if (usuario == null) {
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
		}

		try {
			logger.debug("deleteEmpresa({})", empresa);
			Boolean permissao = this.segurancaService.hasPermissaoByModulo(usuario.getId(), "EMPRESAS");
			if (permissao == false) {
				logger.error("Erro permissão ({} {})", usuario.getLogin(), "EMPRESAS");
				throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário não possui permissão para esta ação.");
			}
			Empresa emp = this.coreService.getEmpresaBySigla(empresa);
			if (emp == null) throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Empresa não encontrada.");
			return new ResponseEntity<>(this.coreService.deleteEmpresa(emp.getId()), HttpStatus.OK);
		} catch (BusinessException bizExc) {
			logger.error("BizExc.deleteEmpresa", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}

	/**
	 * Deletes an area by id. The company is checked first (400), then token and permission (401);
	 * deleteArea receives only idArea.
	 */
	@DeleteMapping("{empresa}/areas/{idArea}")
	@Operation(summary = "Exclui a area a partir de seu identificador")
	public ResponseEntity<Boolean> deleteAreaEmpresa(@PathVariable(name = "empresa") String empresa, @PathVariable(name = "idArea") Integer idArea, HttpServletRequest request) throws BusinessException {
		Empresa emp = this.coreService.getEmpresaBySigla(empresa);
		if (emp == null) {
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Empresa não encontrado.");
		}
		PublicUser usuario = this.getUsuarioByJWT(request);
		if (usuario == null) {
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
		}
		try {
			logger.debug("{} - deleteAreaEmpresa({})", usuario.getLogin(), idArea);
			Boolean permissao = this.segurancaService.hasPermissaoByModulo(usuario.getId(), "EMPRESAS");
			if (permissao == false) {
				logger.error("Erro permissão ({} {})", usuario.getLogin(), "EMPRESAS");
				throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário não possui permissão para esta ação.");
			}
			return new ResponseEntity<>(this.cadastroService.deleteArea(idArea), HttpStatus.OK);
		} catch (BusinessException bizExc) {
			logger.error("BizExc.deleteAreaEmpresa", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}

	/**
	 * Removes a user's link to this company. The checks run in this order: company (400), token
	 * (401), EMPRESAS permission (401).
	 */
	@DeleteMapping("{empresa}/usuarios/{idUsuario}")
	@Operation(summary = "Exclui o usuario empresa a partir de seu identificador")
	public ResponseEntity<Boolean> deleteUsuarioEmpresa(HttpServletRequest request, @PathVariable String empresa, @PathVariable Integer idUsuario) throws BusinessException {
		Empresa emp = this.coreService.getEmpresaBySigla(empresa);
		if (emp == null) {
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Empresa não encontrado.");
		}
		PublicUser usuario = this.getUsuarioByJWT(request);

		if (usuario == null) {
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
		}

		try {

			logger.debug("{} - deleteUsuarioEmpresa({}, {})", usuario.getLogin(), empresa, idUsuario);
			Boolean permissao = this.segurancaService.hasPermissaoByModulo(usuario.getId(), "EMPRESAS");
			if (permissao == false) {
				logger.error("Erro permissão ({} {})", usuario.getLogin(), "EMPRESAS");
				throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário não possui permissão para esta ação.");
			}

			// deleteEmpresasUsuario takes the user id first and the company id second; swapping
			// them would target a different link.
			return new ResponseEntity<>(this.segurancaService.deleteEmpresasUsuario(idUsuario, emp.getId()), HttpStatus.OK);
		} catch (BusinessException bizExc) {
			logger.error("BizExc.deleteUsuarioEmpresa", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}

	/**
	 * Lists the responsibles of one area of a company as DTOs, mapped through
	 * EmpresaAreaResponsavelResponseDTO.from. There is no try block: token and permission failures
	 * are raised as 401, while an unknown company raises a BusinessException that leaves
	 * unconverted.
	 */
	@GetMapping("/{empresa}/responsaveisArea/{idArea}")
	@Operation(summary="Consulta os responsáveis da área para seleção em correspondência")
	public ResponseEntity<List<EmpresaAreaResponsavelResponseDTO>> findResponsaveisArea(HttpServletRequest request, @PathVariable(name = "empresa") String empresa, @PathVariable(name = "idArea") Integer idArea) {
		PublicUser usuario = this.getUsuarioByJWT(request);
		if (usuario == null) {
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
		}
		logger.debug("{} - findResponsaveisArea ({},{})", usuario.getLogin(), empresa, idArea);

		Boolean permissao = null;
		permissao = this.segurancaService.hasPermissaoByModulo(usuario.getId(), "EMPRESAS");
		if (permissao == false) {
			logger.error("Erro permissão ({} {})", usuario.getLogin(), "EMPRESAS");
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário não possui permissão para esta ação.");
		}

		Empresa emp = this.coreService.getEmpresaBySigla(empresa);
		if (emp == null) {
			// The message embeds the sigla from the path; sigla X gives "Empresa X não
			// encontrada.".
			throw new BusinessException(String.format("Empresa %s não encontrada.", empresa));
		}

		List<EmpresaAreaResponsavelResponseDTO> responsaveis = this.cadastroService.findResponsaveisByArea(emp.getId(), idArea)
				.stream()
				.map(EmpresaAreaResponsavelResponseDTO::from)
				.toList();

		return ResponseEntity.ok(responsaveis);
	}

	/**
	 * Lists the companies under holding idHolding, optionally including the holding itself. The
	 * path company is only checked for existence and does not restrict the query. The caller is
	 * checked by token and again by login, both as 401, and then for permission.
	 */
	@GetMapping("{empresa}/filiais/{idHolding}")
	@Operation(summary="Lista as empresas filiais da Holding")
	public ResponseEntity<List<Empresa>> findFiliais(HttpServletRequest request, @PathVariable(name = "empresa") String empresa, @PathVariable(name="idHolding") Integer idHolding) {

		Empresa emp = this.coreService.getEmpresaBySigla(empresa);
		if (emp == null) {
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, String.format("Empresa %s não encontrada.", empresa));
		}

		PublicUser usuario = this.getUsuarioByJWT(request);
		if (usuario == null) {
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
		}
		PublicUser usr = this.segurancaService.getUsuarioByLogin(usuario.getLogin());
		if (usr == null) throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário não encontrado para o Login informado.");
		try {
			logger.debug("{} - findFiliais...", usuario.getLogin());
			Boolean permissao = this.segurancaService.hasPermissaoByModulo(usuario.getId(), "EMPRESAS");
			if (permissao == false) {
				logger.error("Erro permissão ({} {})", usuario.getLogin(), "EMPRESAS");
				throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário não possui permissão para esta ação.");
			}
			
			
			List<Empresa> filiais = this.coreService.findEmpresasByHolding(idHolding);
			String incluirHolding = request.getParameter("incluirHolding");
			// Boolean.valueOf is true only for "true" in any letter case and returns the cached
			// Boolean.TRUE, so the reference comparison holds. incluirHolding=TRUE includes the
			// holding; incluirHolding=1 or yes does not.
			if (incluirHolding != null && Boolean.valueOf(incluirHolding) == Boolean.TRUE) {
				Empresa holding = this.coreService.getEmpresaById(idHolding);
				// A null list is replaced before adding, so the holding can still be returned when
				// it has no filiais. The holding is appended after the filiais.
				if (filiais == null) filiais = new ArrayList<>();
				filiais.add(holding);
			}
			
			List<Empresa> empresas = new ArrayList<>();
			if (filiais != null) {
				// Each company is copied with only id, type, sigla and both names, so address,
				// holding and contract fields are left out of the response.
				for (Empresa usrEmp : filiais) {
					Empresa newEmp = new Empresa();
					newEmp.setId(usrEmp.getId());
					newEmp.setTipoEmpresa(usrEmp.getTipoEmpresa());
					newEmp.setSigla(usrEmp.getSigla());
					newEmp.setNomeFantasia(usrEmp.getNomeFantasia());
					newEmp.setRazaoSocial(usrEmp.getRazaoSocial());
					empresas.add(newEmp);
				}
			}
			
			
			return new ResponseEntity<>(empresas, HttpStatus.OK);
		} catch (BusinessException bizExc) {
			logger.error("BizExc.findFiliais", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}
	
	/**
	 * Returns one area by id after token (401), company (400) and permission (401) checks.
	 * getAreaById receives only idArea, and a null result is returned as 200 with no body.
	 */
	@GetMapping("{empresa}/areas/{idArea}")
	@Operation(summary="Busca área da empresa através de seu ID")
	public ResponseEntity<EmpresaArea> getEmpresaAreaById(@PathVariable(name = "empresa") String empresa, @PathVariable(name = "idArea") Integer idArea, HttpServletRequest request) {
		PublicUser usuario = this.getUsuarioByJWT(request);
		if (usuario == null) {
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
		}
		Empresa emp = this.coreService.getEmpresaBySigla(empresa);
		if (emp == null) {
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, String.format("Empresa %s não encontrada.", empresa));
		}
		
		try {
			Boolean permissao = this.segurancaService.hasPermissaoByModulo(usuario.getId(), "EMPRESAS");
			if (permissao == false) {
				logger.error("Erro permissão ({} {})", usuario.getLogin(), "EMPRESAS");
				throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário não possui permissão para esta ação.");
			}

			EmpresaArea empresaArea = this.cadastroService.getAreaById(idArea);
			return ResponseEntity.ok().body(empresaArea);
		}catch (BusinessException bizExc) {
			logger.error("bizExc.getEmpresaAreaById", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
		
	}

	/* ---- USUARIOS EMAIL ----*/
	@PostMapping(path = "{empresa}/emails")
	@Operation(summary="Grava e-mails de usuario da empresa")
	public ResponseEntity<UsuarioEmailEmpresa> saveUsuarioEmpresaEmail(@PathVariable(name = "empresa") String empresa, @RequestBody UsuarioEmailEmpresa usuarioEmail, HttpServletRequest request) throws BusinessException{
		// Saves a user e-mail record from the body with 201. Caller and company are resolved
		// before the try, and the company is only checked for existence. saveUsuarioEmpresaEmail
		// receives the payload alone, and no permission check is made.
		PublicUser usuario = this.getUsuarioByJWT(request);
		Empresa empresaGet = this.coreService.getEmpresaBySigla(empresa);

		try{
			if (empresaGet == null) throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Empresa não encontrado.");
			if (usuario == null) {
				throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
			}
			logger.debug("usuario={}, saveUsuarioEmpresaEmail = (empresa={}, usuarioEmail={}))",usuario.getLogin(), empresa, usuarioEmail.getUsuario());
			return new ResponseEntity<>(this.cadastroService.saveUsuarioEmpresaEmail(usuarioEmail), HttpStatus.CREATED);

		} catch (BusinessException bizExc) {
			logger.error("BizExc.saveUsuarioEmpresaEmail", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}

	}

	/**
	 * Returns a user's e-mail record for a company. The company check (400) and the record lookup
	 * run before the try. The 401s for a missing caller or record are thrown inside it, and the
	 * generic catch rewraps them as 400.
	 */
	@GetMapping("/{empresa}/emails/{idUsuario}")
	@Operation(summary="Lista o e-mail do usuario da empresa de acordo com os identificadores")
	public ResponseEntity<UsuarioEmailEmpresa> getUsuarioEmailEmpresaById(HttpServletRequest request, @PathVariable(name = "empresa") String empresa,  @PathVariable(name = "idUsuario") Integer idUsuario) {
		PublicUser usuario = this.getUsuarioByJWT(request);
		Empresa emp = this.coreService.getEmpresaBySigla(empresa);
		if (emp == null) {
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Empresa não encontrada.");
		}
		// The record is looked up by company id and user id, before the caller is verified.
		UsuarioEmailEmpresa email = this.cadastroService.getUsuarioEmpresaEmailById(emp.getId(), idUsuario);
		try {

			if (usuario == null) {
				throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
			}
			if (email == null) {
				throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Empresa/E-mail não encontrado.");
			}
			logger.debug("usuario={}, API getUsuarioEmailEmpresaById (idEmpresa={}, idUsuario={})...", usuario.getLogin(), emp.getId(), idUsuario);
			return new ResponseEntity<>(email, HttpStatus.OK);
		}catch (BusinessException bizExc) {
			logger.error("BizExc.getUsuarioEmailEmpresaById", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		} catch (Exception exc) {
			logger.error("Exception.getUsuarioEmailEmpresaById", exc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, exc.getMessage());
		}

	}

	/**
	 * Lists a company's user e-mail records, passing null as the service's second argument. Both
	 * not-found checks run inside the try, so each reaches the client as 400 through the generic
	 * catch, including the missing-token case raised as 401.
	 */
	@GetMapping(path = "/{empresa}/emails")
	@Operation(summary="Lista os e-mails de usuários através do identificador da empresa")
	public ResponseEntity<List<UsuarioEmailEmpresa>> findUsuariosEmailByEmpresa(HttpServletRequest request, @PathVariable(name = "empresa") String empresa) {
		PublicUser usuario = this.getUsuarioByJWT(request);
		Empresa emp = this.coreService.getEmpresaBySigla(empresa);
		try {
			if (emp == null) {
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "E-mail não encontrado na Empresa.");
			}

			if (usuario == null) {
				throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
			}
			logger.debug("usuario={}, API findUsuariosEmailByEmpresa (idEmpresa={})...", usuario.getLogin(), empresa);
			List<UsuarioEmailEmpresa> emails = this.cadastroService.findUsuariosEmailByEmpresa(emp.getId(), null);
			return new ResponseEntity<>(emails, HttpStatus.OK);
		} catch (BusinessException bizExc) {
			logger.error("BizExc.findUsuariosEmailByEmpresa", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		} catch (Exception exc) {
			logger.error("Exception.findUsuariosEmailByEmpresa", exc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, exc.getMessage());
		}
	}

	/**
	 * Deletes a user's e-mail record for the company after checking company (400), caller (401)
	 * and that the record exists (400).
	 */
	@DeleteMapping(path = "/{empresa}/emails/{idUsuario}")
	@Operation(summary = "Deleta o e-mail do usuário da empresa de acordo com seus identificadores.")
	public ResponseEntity<Boolean> deleteEmailUsuario(@PathVariable(name = "empresa") String empresa, @PathVariable(name = "idUsuario") Integer idUsuario, HttpServletRequest request) throws BusinessException {
		Empresa emp = this.coreService.getEmpresaBySigla(empresa);
		if (emp == null) throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Empresa não encontrado.");
		PublicUser usuario = this.getUsuarioByJWT(request);
		UsuarioEmailEmpresa emailGet = this.cadastroService.getUsuarioEmpresaEmailById(emp.getId(), idUsuario);
		try {
			if (usuario == null) {
				throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
			}
			if (emailGet == null) {
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Empresa/Usuário não encontrado.");
			}
			logger.debug("usuario={}, deleteEmailUsuario(idEmpresa={}, idUsuario={})",usuario.getLogin(), emp,idUsuario);
			// The delete result is not read. The body is always true once deleteEmailUsuario
			// returns, and a BusinessException from it becomes 400.
			this.cadastroService.deleteEmailUsuario(emp.getId(), idUsuario);
			return new ResponseEntity<>(true, HttpStatus.OK);
		} catch (BusinessException bizExc) {
			logger.error("BizExc.deleteEmailUsuario", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}

	}
	
	
	/**
	 * Returns one user-company link by company and user id, with no permission check. An unknown
	 * company gives 400, and a null link from the service is returned as 200 with no body.
	 */
	@GetMapping("{empresa}/usuarios/{idUsuario}")
	@Operation(summary = "Busca usuário da empresa através de seu ID")
	public ResponseEntity<UsuarioEmpresa> getUsuarioEmpresaById(@PathVariable(name = "empresa") String empresa, @PathVariable(name = "idUsuario") Integer idUsuario, HttpServletRequest request) {
		PublicUser usuario = this.getUsuarioByJWT(request);
		if (usuario == null) {
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
		}
		logger.debug("{} - Executando getUnidadeById({}, {})", usuario.getLogin(), empresa, idUsuario);
		try {
			Empresa emp = this.coreService.getEmpresaBySigla(empresa);
			if (emp == null) {
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, String.format("Empresa %s não encontrada.", empresa));
			}

			UsuarioEmpresa usuarioEmpresa = this.segurancaService.getUsuarioEmpresaById(emp.getId(), idUsuario);
			return ResponseEntity.ok().body(usuarioEmpresa);
		} catch (BusinessException bizExc) {
			logger.error("bizExc.getUsuarioEmpresaById", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}


}
