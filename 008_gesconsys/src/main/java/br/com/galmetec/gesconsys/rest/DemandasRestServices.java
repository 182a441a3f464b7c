/*
 * Spring REST controller for demands under /api/demandas. Every endpoint first resolves the caller
 * with getUsuarioByJWT and answers 401 when no user comes back. Most then look up the company by
 * its sigla through coreService and answer 400 when it is absent, before delegating to
 * DemandaService, CadastroService or GedService. A BusinessException is turned into a 400 whose
 * body is its message, while a ResponseStatusException thrown inside a try passes through
 * untouched. Read endpoints null out audit fields before returning entities, multipart endpoints
 * parse form fields by hand, and loadHistoricosDemanda filters histories by user type for
 * getDemanda and adicionarHistorico.
 */
package br.com.galmetec.gesconsys.rest;

import br.com.galmetec.gesconsys.beans.demanda.DemandaAnexo;
import br.com.galmetec.gesconsys.beans.demanda.DemandaHistorico;
import br.com.galmetec.gesconsys.beans.demanda.DemandaResponsavel;
import br.com.galmetec.gesconsys.beans.demanda.FaleConosco;
import br.com.galmetec.gesconsys.beans.demanda.IndicePriorizacao;
import br.com.galmetec.gesconsys.beans.demanda.PerguntaFrequente;
import br.com.galmetec.gesconsys.beans.demanda.PesoPriorizacao;
import br.com.galmetec.gesconsys.beans.demanda.TipoAcessoHistorico;
import br.com.galmetec.gesconsys.beans.demanda.TipoAnexoDemanda;
import br.com.galmetec.gesconsys.beans.demanda.TipoDemanda;
import br.com.galmetec.gesconsys.beans.ged.Anexo;
import br.com.galmetec.gesconsys.beans.geral.Cidade;
import br.com.galmetec.gesconsys.beans.geral.Empresa;
import br.com.galmetec.gesconsys.beans.geral.EmpresaArea;
import br.com.galmetec.gesconsys.beans.geral.Rodovia;
import br.com.galmetec.gesconsys.beans.geral.RodoviaCoordenada;
import br.com.galmetec.gesconsys.beans.geral.Trecho;
import br.com.galmetec.gesconsys.beans.geral.TrechoCidade;
import br.com.galmetec.gesconsys.beans.geral.TrechoSegmento;
import br.com.galmetec.gesconsys.beans.seguranca.PublicUser;
import br.com.galmetec.gesconsys.beans.seguranca.TipoUsuario;
import br.com.galmetec.gesconsys.beans.seguranca.Usuario;
import br.com.galmetec.gesconsys.beans.shared.Demanda;
import br.com.galmetec.gesconsys.beans.shared.DemandaArea;
import br.com.galmetec.gesconsys.beans.shared.DemandaObjetivo;
import br.com.galmetec.gesconsys.beans.shared.DemandaStatus;
import br.com.galmetec.gesconsys.beans.shared.DemandaTipo;
import br.com.galmetec.gesconsys.beans.shared.TipoFaixa;
import br.com.galmetec.gesconsys.beans.shared.TipoStatusDemanda;
import br.com.galmetec.gesconsys.business.CoreService;
import br.com.galmetec.gesconsys.business.services.CadastroService;
import br.com.galmetec.gesconsys.business.services.DemandaService;
import br.com.galmetec.gesconsys.business.services.SegurancaService;
import br.com.galmetec.gesconsys.exceptions.BusinessException;
import br.com.galmetec.gesconsys.ged.business.GedService;
import br.com.galmetec.gesconsys.utils.io.UploadedFileInfo;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.ParsePosition;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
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
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.server.ResponseStatusException;

/**
 * The controller keeps no per-request state: its fields are the injected services and two static
 * constants, so concurrent requests share only those.
 */
@RestController
@Tag(description = "REST Services para demandas (API Padrão)", name = "demandas")
@RequestMapping(value = "/api/demandas")
public class DemandasRestServices extends BaseRestService {
	private static final Logger logger = LoggerFactory.getLogger(DemandasRestServices.class);
	/**
	 * Accepts a date, a space, then time to the second, with an optional dot and fraction of one
	 * to nine digits and an optional offset. The widths are tried from nine digits down to one, so
	 * ".5", ".123" and ".123456789" all parse, and a bare dot is also accepted.
	 * LocalDateTime.parse keeps only the local fields, so a trailing "Z" or "+03" is read but not
	 * applied. An ISO value with 'T' between date and time fails and reaches the
	 * DateTimeParseException handler in createDemanda.
	 */
	private static final DateTimeFormatter dataHoraFmt = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss[.[SSSSSSSSS][SSSSSSSS][SSSSSSS][SSSSSS][SSSSS][SSSS][SSS][SS][S]][X]");
	
	/**
	 * Used here only to resolve the company from the sigla in the path.
	 */
	@Autowired
	private CoreService								coreService;
	
	/**
	 * Supplies highways, their coordinates, sections, section cities, segments and cities for the
	 * read endpoints.
	 */
	@Autowired
	private CadastroService							cadastroService;
	
	/**
	 * Backs almost every endpoint: demand queries and creation, histories, attachments, and the
	 * save and delete operations for the configuration entities.
	 */
	@Autowired
	private DemandaService							demandaService;
	
	/**
	 * Used only by loadHistoricosDemanda, to fill in the attachment of a history entry.
	 */
	@Autowired
	private GedService								gedService;
	
	/**
	 * Maps the login carried by the token to the stored user, either as a Usuario (type and id) or
	 * as a PublicUser (id used as author).
	 */
	@Autowired
	private SegurancaService						segurancaService;
	
	/**
	 * Lists demands of the company, where each numeric filter uses 0 to mean "no filter" and
	 * publica uses -1 for the same. The result is a map holding the demands plus the distinct
	 * statuses, highways and highway coordinates they refer to, so the client gets everything
	 * needed to draw them in one call.
	 */
	@GetMapping(value = "/{empresa}")
	@Operation(summary = "Consulta as demandas de acordo com o filtro")
	@ResponseBody
	public ResponseEntity<Map<String, Object>> findDemandas(HttpServletRequest request, @PathVariable(name="empresa") String empresa
			,@RequestParam(name = "titulo",  defaultValue = "") String titulo
			,@RequestParam(name = "tipo",    defaultValue = "0") Integer tipo
			,@RequestParam(name = "area",    defaultValue = "0") Integer area
			,@RequestParam(name = "objetivo", defaultValue = "0") Integer objetivo
			,@RequestParam(name = "cidade",  defaultValue = "0") Integer cidade
			,@RequestParam(name = "trecho",  defaultValue = "0") Integer trecho
			,@RequestParam(name = "status",  defaultValue = "0") Integer status
			,@RequestParam(name = "publica", defaultValue = "-1") Integer publica) {
		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null) {
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
		}
		
		logger.debug("Executando findDemandas(emp={})...", empresa);
		try {
			// Valida a existência da empresa pela sigla
			Empresa empresaDB = coreService.getEmpresaBySigla(empresa);
			if (empresaDB == null) {
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Empresa não encontrada.");
			}
	
			// Each zero filter becomes null so the list-building steps below can tell it apart
			// from a real id; trecho is nulled here but passed on as a single Integer rather than
			// a list.
			if (area == 0) {
				area = null;
			}
			
			if (tipo == 0) {
				tipo = null;
			}
			if (objetivo == 0) {
				objetivo = null;
			}
			if (cidade == 0) {
				cidade = null;
			}
			if (trecho == 0) {
				trecho = null;
			}
			if (status == 0) {
				status = null;
			}

			// Any value other than -1, including 0, is passed through as a filter; only -1 turns
			// it off.
			Integer publicaParm = null;
			if (publica != -1) {				
				publicaParm = publica;
			}
			
			// The service accepts a list of companies, but this endpoint always queries exactly
			// one.
			List<Integer> empIds = new ArrayList<>();
			empIds.add(empresaDB.getId());
			
			List<Demanda> demandas = null;
			// Each filter is either null or a one-element list; for example status=4 becomes [4],
			// while status=0 became null above and stays null here.
			List<Integer> statusList = null;
			if (status != null) {
				statusList = new ArrayList<>();
				statusList.add(status);
			}
			
			List<Integer> areasList = null;
			if (area != null) {
				areasList = new ArrayList<>();
				areasList.add(area);
			}
			
			List<Integer> tiposList = null;
			if (tipo != null) {
				tiposList = new ArrayList<>();
				tiposList.add(tipo);
			}
			
			List<Integer> objetivosList = null;
			if (objetivo != null) {
				objetivosList = new ArrayList<>();
				objetivosList.add(objetivo);
			}
			
			List<Integer> cidadesList = null;
			if (cidade != null) {
				cidadesList = new ArrayList<>();
				cidadesList.add(cidade);
			}
			
			// Only demands of the DEMANDA group are listed; other groups handled by the service
			// never reach this endpoint.
			Integer grupo = TipoDemanda.DEMANDA.getCode();
			
			// The stored user is needed for its type and id; the value is used without a null
			// check, so a token whose login has no stored user fails here.
			Usuario userData = segurancaService.getUsuarioByLoginOrMail(usuario.getLogin());
			// Users of any type other than ACESSO_NORMAL get two queries: demands in ANDAMENTO or
			// APROVADA from everyone, plus their own PENDENTE demands. ACESSO_NORMAL users take
			// the else branch with no status-code restriction.
			if (!userData.getTipo().equals(TipoUsuario.ACESSO_NORMAL.getCode())) {
				List<Character> statusCodes = new ArrayList<>();
				statusCodes.add(TipoStatusDemanda.ANDAMENTO.getCode());
				statusCodes.add(TipoStatusDemanda.APROVADA.getCode());
				demandas = demandaService.findDemandas(empIds, titulo, null, 
						null, null, statusCodes,
						"stat.descricao, tipo.descricao, area.descricao, dem.titulo "
						, areasList, objetivosList, statusList, tiposList, cidadesList, null, trecho, null, grupo, publicaParm, true);
				
				// The user id narrows the second query to the demands this user created, so one
				// user's pending items never show to another.
				Integer idUserDemanda = userData.getId();
				// The same list is reused for the second query: cleared, it now holds only
				// PENDENTE.
				statusCodes.clear();
				statusCodes.add(TipoStatusDemanda.PENDENTE.getCode());
				List<Demanda> demandasUsr = demandaService.findDemandas(empIds, titulo, idUserDemanda, 
						null, null,
						statusCodes,
						"stat.descricao, tipo.descricao, area.descricao, dem.titulo ", areasList, objetivosList, statusList, tiposList, cidadesList, null, trecho, null, grupo, publicaParm, false);
				// The user's own pending demands are inserted at index 0, ahead of the shared
				// ones, so they show first; the first query's list must be non-null for addAll to
				// work.
				if ( demandasUsr != null &&
					!demandasUsr.isEmpty()) {
					demandas.addAll(0, demandasUsr);
				}
			} else {
				// ACESSO_NORMAL users pass null status codes, so every demand matching the filters
				// is returned whatever its status code.
				demandas = demandaService.findDemandas(empIds, titulo, null, 
						null, null, null,
						"stat.descricao, tipo.descricao, area.descricao, dem.titulo ",
						areasList, objetivosList, statusList, tiposList, cidadesList, null, trecho, null, grupo, publicaParm, true);
			}
			
			// Construindo o retorno com demandas + dados gerais anexados.
			Map<String, Object> mapData = new HashMap<>();
			// Keyed by highway id, so repeated highways collapse: three demands on highway 7 and
			// one on highway 9 give two entries, and only two coordinate lookups below.
			Map<Integer, Rodovia> mapRodovias = new HashMap<>();
			List<DemandaStatus> statusInfo = new ArrayList<>();
			for (Demanda demanda : demandas) {
				// Builds the distinct statuses in the order they first appear; contains relies on
				// DemandaStatus equality, so statuses that are not equal as objects would repeat.
				if (!statusInfo.contains(demanda.getStatusInfo())) {
					statusInfo.add(demanda.getStatusInfo());
				}
				// Limpa a rodovia do trecho.
				demanda.getTrecho().setRodovia(null);
				
				// Evitar retorno desnecessário de informação
				EmpresaArea areaDem = demanda.getAreaEmpresa();
				if (areaDem != null) {
					// The area's responsible person is dropped from every demand to keep the
					// payload small.
					areaDem.setResponsavel(null);
				}
				
				// A demand without a highway id adds nothing to the map, so its highway and
				// coordinates are left out.
				if (demanda.getIdRodovia() != null) {
					mapRodovias.put(demanda.getIdRodovia(), demanda.getRodovia());
				}
			}
			// With no demands at all, the client still receives one status, id 0 "Em Avaliação",
			// so the status list is never empty.
			if (statusInfo.isEmpty()) {
				DemandaStatus statusItem = new DemandaStatus();
				statusItem.setId(0);
				statusItem.setDescricao("Em Avaliação");
				statusInfo.add(statusItem);
			}
			
			ArrayList<RodoviaCoordenada> coordenadas = new ArrayList<>();
			// One findCoordenadas call per distinct highway; all results go into a single flat
			// list, so the client tells highways apart by the fields of each coordinate.
			Iterator<Integer> iter = mapRodovias.keySet().iterator();
			while(iter.hasNext()) {
				Integer idRodovia = iter.next();
				List<RodoviaCoordenada> coordRodov = cadastroService.findCoordenadas(idRodovia, null, null);
				coordenadas.addAll(coordRodov);
			}
			
			// Response keys are status, demandas, rodovias and coordenadas; rodovias comes from
			// the map's values, so its order follows the HashMap and not the demands.
			mapData.put("status", statusInfo);
			mapData.put("demandas", demandas);
			List<Rodovia> rodovias = mapRodovias.values().stream().collect(Collectors.toList());
			mapData.put("rodovias", rodovias);
			mapData.put("coordenadas", coordenadas);
			return new ResponseEntity<>(mapData, HttpStatus.OK);
		} catch (BusinessException bizExc) {
			logger.error("BizExc.findDemandas", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}

	/**
	 * Lists the demand areas of the company, filtered by the optional "search" query parameter,
	 * which is passed as null when absent.
	 */
	@GetMapping(value = "/{empresa}/areas")
	@Operation(summary = "Consulta as áreas da demanda conforme Empresa (Sigla)")
	@ResponseBody
	public ResponseEntity<List<DemandaArea>> findAreasDemandas(HttpServletRequest request, @PathVariable(name="empresa") String empresa) {
		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null) {
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
		}
		
		logger.debug("Executando findAreas...");
		try {
			String search = null;
			if (request.getParameter("search") != null) {
				search = request.getParameter("search");
			}
			
			// Valida a existência da empresa pela sigla
			Empresa empresaDB = coreService.getEmpresaBySigla(empresa);
			if (empresaDB == null) {
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Empresa não encontrada.");
			}
			
			List<DemandaArea> areas = demandaService.findAreas(empresaDB.getId(), search);

			return new ResponseEntity<>(areas, HttpStatus.OK);
		} catch (BusinessException bizExc) {
			logger.error("BizExc.findAreas", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}

	/**
	 * Returns the people responsible for one demand, scoped by the company id and the demand id in
	 * the path.
	 */
	@GetMapping(value = "/{empresa}/responsaveis/{idDemanda}")
	@Operation(summary = "Consulta os responsáveis da demanda conforme Empresa (Sigla) e id da demanda")
	@ResponseBody
	public ResponseEntity<List<DemandaResponsavel>> findResponsaveisDemanda(HttpServletRequest request, 
			@PathVariable(name="empresa") String empresa
			,@PathVariable(name="idDemanda") Integer idDemanda) {
		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null) {
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
		}
		
		logger.debug("Executando findResponsaveis...");
		try {
			// Valida a existência da empresa pela sigla
			Empresa empresaDB = coreService.getEmpresaBySigla(empresa);
			if (empresaDB == null) {
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Empresa não encontrada.");
			}
			
			List<DemandaResponsavel> responsaveis = demandaService.findByDemanda(empresaDB.getId(), idDemanda);

			return new ResponseEntity<>(responsaveis, HttpStatus.OK);
		} catch (BusinessException bizExc) {
			logger.error("BizExc.findResponsaveis", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}

	/**
	 * Returns the company's highways; the two null arguments leave the service's other filters
	 * unset.
	 */
	@GetMapping(value = "/{empresa}/rodovias")
	@Operation(summary = "Consulta as rodovias de acordo com a empresa (Sigla)")
	@ResponseBody
	public ResponseEntity<List<Rodovia>> findRodoviasDemandas(HttpServletRequest request,
			@PathVariable(name="empresa") String empresa) {
		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null) {
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
		}
		
		logger.debug("Executando findRodovias(emp={})...", empresa);
		try {
			// Valida a existência da empresa pela sigla
			Empresa empresaDB = coreService.getEmpresaBySigla(empresa);
			if (empresaDB == null) {
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Empresa não encontrada.");
			}
			
			List<Rodovia> rodovias = cadastroService.findRodovias(null, empresaDB.getId(), null);
			return new ResponseEntity<>(rodovias, HttpStatus.OK);
		} catch (BusinessException bizExc) {
			logger.error("BizExc.findRodovias", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}
	
	/**
	 * Lists the demand statuses of the company, narrowed by the optional "search" parameter.
	 */
	@GetMapping(value = "/{empresa}/status")
	@Operation(summary = "Consulta os status da demanda de acordo com a empresa (sigla) ")
	@ResponseBody
	public ResponseEntity<List<DemandaStatus>> findStatusDemandas(HttpServletRequest request,
			@PathVariable(name="empresa") String empresa) {
		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null) {
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
		}
		
		logger.debug("Executando findStatus(emp={})...", empresa);
		try {
			String search = null;
			if (request.getParameter("search") != null) {
				search = request.getParameter("search");
			}
			
			// Valida a existência da empresa pela sigla
			Empresa empresaDB = coreService.getEmpresaBySigla(empresa);
			if (empresaDB == null) {
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Empresa não encontrada.");
			}
			
			List<DemandaStatus> status = demandaService.findStatus(empresaDB.getId(), search);
			return new ResponseEntity<>(status, HttpStatus.OK);
		} catch (BusinessException bizExc) {
			logger.error("BizExc.findStatus", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}
	
	/**
	 * Lists the demand types of the company; the middle argument of findTipos is left null and
	 * "search" narrows by text.
	 */
	@GetMapping(value = "/{empresa}/tipos")
	@Operation(summary = "Consulta os tipos da demanda de acordo com a empresa (sigla) ")
	@ResponseBody
	public ResponseEntity<List<DemandaTipo>> findTiposDemandas(HttpServletRequest request,
			@PathVariable(name="empresa") String empresa) {
		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null) {
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
		}
		
		logger.debug("Executando findTipos(emp={})...", empresa);
		try {
			String search = null;
			if (request.getParameter("search") != null) {
				search = request.getParameter("search");
			}
			
			// Valida a existência da empresa pela sigla
			Empresa empresaDB = coreService.getEmpresaBySigla(empresa);
			if (empresaDB == null) {
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Empresa não encontrada.");
			}
			
			List<DemandaTipo> tipos = demandaService.findTipos(empresaDB.getId(), null, search);
			return new ResponseEntity<>(tipos, HttpStatus.OK);
		} catch (BusinessException bizExc) {
			logger.error("BizExc.findAreas", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}

	/**
	 * The company in the path is only checked for existence; the type itself is loaded by idTipo
	 * alone.
	 */
	@GetMapping(value = "/{empresa}/tipos/{idTipo}")
	@Operation(summary = "Carrega as informações do Tipo da demanda e demais dados, como Arquivos.")
	@ResponseBody
	public ResponseEntity<DemandaTipo> getTipoDemanda(HttpServletRequest request, @PathVariable(name="empresa") String empresa, @PathVariable(name="idTipo") Integer idTipo) {
		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null) {
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
		}
		
		logger.debug("{} - Executando getTipoDemanda(emp={}, id={})...", usuario.getLogin(), empresa, idTipo);
		try {
			// Valida a existência da empresa pela sigla
			Empresa empresaDB = coreService.getEmpresaBySigla(empresa);
			if (empresaDB == null) {
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Empresa não encontrada.");
			}
			
			DemandaTipo tipo = demandaService.getTipoById(idTipo);

			return new ResponseEntity<>(tipo, HttpStatus.OK);
		} catch (BusinessException bizExc) {
			logger.error("BizExc.getTipoDemanda", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}
	
	/**
	 * Gathers all configuration a demand form needs in one response: areas, cities, highways,
	 * sections, types, statuses and objectives. Audit fields (creation and update timestamps and
	 * user ids) are set to null on each entity before serialization, so they come back null to the
	 * client.
	 */
	@GetMapping(value = "/{empresa}/dados")
	@Operation(summary = "Consulta dados gerais da demanda de acordo com a empresa (sigla) ")
	@ResponseBody
	public ResponseEntity<Map<String, Object>> findDadosGeraisDemanda(HttpServletRequest request,
			@PathVariable(name="empresa") String empresa) {
		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null) {
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
		}
		
		logger.debug("Executando findDados(emp={})...", empresa);
		try {
			// Valida a existência da empresa pela sigla
			Empresa empresaDB = coreService.getEmpresaBySigla(empresa);
			if (empresaDB == null) {
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Empresa não encontrada.");
			}

			// Carrega os dados de configuração da Demanda
			List<DemandaArea> areas = demandaService.findAreas(empresaDB.getId(), null);
			// Areas are scrubbed in place; if the service returns null, "areas" is sent as null.
			if (areas != null) {
				for(DemandaArea area : areas) {
					area.setDatHorCadastro(null);
					area.setIdUsuarioIns(null);
					area.setDatHorAlteracao(null);
					area.setIdUsuarioUpd(null);
				}
			}
			
			// The highway list drives the two following lookups, so sections and cities are
			// limited to the company's own highways.
			List<Rodovia> rodovias = cadastroService.findRodovias(null, empresaDB.getId(), null);
			
			List<Trecho> trechosRodovias = cadastroService.findTrechosByRodovias(rodovias);
			// Unlike areas, sections and cities are copied into fresh lists, so a null from the
			// service is sent as an empty list, not null.
			List<Trecho> trechos = new ArrayList<>();
			if (trechosRodovias != null) {
				for(Trecho trecho : trechosRodovias) {
					trecho.setDatHorCadastro(null);
					trecho.setIdUsuarioIns(null);
					trecho.setDatHorAlteracao(null);
					trecho.setIdUsuarioUpd(null);
					trechos.add(trecho);
				}
			}
			
			List<TrechoCidade> cidadesDemanda = cadastroService.findCidadesTrechoByEmpresa(rodovias);
			List<TrechoCidade> cidades = new ArrayList<>();
			if (cidadesDemanda != null) {
				for(TrechoCidade cidDem : cidadesDemanda) {
					cidDem.setDatHorCadastro(null);
					cidDem.setIdUsuarioIns(null);
					cidDem.setDatHorAlteracao(null);
					cidDem.setIdUsuarioUpd(null);
					cidades.add(cidDem);
				}
			}
			
			// Only objectives of the DEMANDA group are loaded here, while findObjetivosDemanda
			// passes no group.
			List<DemandaObjetivo> objetivos = demandaService.findObjetivos(empresaDB.getId(), null, TipoDemanda.DEMANDA.getCode());
			if (objetivos != null) {
				for(DemandaObjetivo obj : objetivos) {
					obj.setDatHorCadastro(null);
					obj.setIdUsuarioIns(null);
					obj.setDatHorAlteracao(null);
					obj.setIdUsuarioUpd(null);
				}
				// Orders by grupo, then by descricao within the same grupo: objectives with grupo
				// 1 "B", 1 "A" and 0 "Z" come out as 0 "Z", 1 "A", 1 "B". Both fields must be
				// non-null, or compareTo throws NullPointerException.
				Collections.sort(objetivos, new Comparator<DemandaObjetivo>() {
					public int compare(DemandaObjetivo o1, DemandaObjetivo o2) {
						int iCmp = o1.getGrupo().compareTo(o2.getGrupo());
						if (iCmp == 0) {
							iCmp = o1.getDescricao().compareTo(o2.getDescricao());
						}
						return iCmp;
					}
				});
			}
			
			List<DemandaTipo> tipos = demandaService.findTipos(empresaDB.getId(), null, null);
			if (tipos != null) {
				for(DemandaTipo tipo : tipos) {
					tipo.setDatHorCadastro(null);
					tipo.setIdUsuarioIns(null);
					tipo.setDatHorAlteracao(null);
					tipo.setIdUsuarioUpd(null);
					// A type may carry its objective as a nested object, which is scrubbed the
					// same way as the type itself.
					if (tipo.getObjetivo() != null) {
						DemandaObjetivo obj = tipo.getObjetivo();
						obj.setDatHorCadastro(null);
						obj.setIdUsuarioIns(null);
						obj.setDatHorAlteracao(null);
						obj.setIdUsuarioUpd(null);
					}
				}
			}
			
			List<DemandaStatus> status = demandaService.findStatus(empresaDB.getId(), null);
			if (status != null) {
				for(DemandaStatus statusItem : status) {
					statusItem.setDatHorCadastro(null);
					statusItem.setIdUsuarioIns(null);
					statusItem.setDatHorAlteracao(null);
					statusItem.setIdUsuarioUpd(null);
				}
			}
			
			// Response keys are areas, cidades, rodovias, trechos, tipos, status and objetivos.
			Map<String, Object> values = new HashMap<>();
			values.put("areas", areas);
			values.put("cidades", cidades);
			values.put("rodovias", rodovias);
			values.put("trechos", trechos);
			values.put("tipos", tipos);
			values.put("status", status);
			values.put("objetivos",objetivos);

			return new ResponseEntity<>(values, HttpStatus.OK);
		} catch (BusinessException bizExc) {
			logger.error("BizExc.findAreas", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}
	
	/**
	 * Unlike findDadosGeraisDemanda, no group is passed, so objectives of all groups match,
	 * narrowed only by "search".
	 */
	@GetMapping(value = "/{empresa}/objetivos")
	@Operation(summary = "Consulta os tipos da objetivos de acordo com a empresa (sigla) ")
	@ResponseBody
	public ResponseEntity<List<DemandaObjetivo>> findObjetivosDemanda(HttpServletRequest request,
			@PathVariable(name="empresa") String empresa) {
		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null) {
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
		}
		
		logger.debug("Executando findObjetivosDemanda(emp={})...", empresa);
		try {
			String search = null;
			if (request.getParameter("search") != null) {
				search = request.getParameter("search");
			}
			
			// Valida a existência da empresa pela sigla
			Empresa empresaDB = coreService.getEmpresaBySigla(empresa);
			if (empresaDB == null) {
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Empresa não encontrada.");
			}
			
			List<DemandaObjetivo> objetivos = demandaService.findObjetivos(empresaDB.getId(), search, null);
			return new ResponseEntity<>(objetivos, HttpStatus.OK);
		} catch (BusinessException bizExc) {
			logger.error("BizExc.findObjetivosDemanda", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}
	
	/**
	 * Creates a demand from a multipart form: the fields are read straight from the parameter map
	 * and the uploaded files go to the service together with the list of attachment types. A
	 * number that does not parse becomes a 400 "Identificador com formato inválido", a bad date
	 * becomes a 400 "Erro formatando Data/KM", and a bad KM becomes its own 400 message.
	 */
	@PostMapping(value="/{empresa}", consumes = MediaType.MULTIPART_FORM_DATA_VALUE)
	@Operation(summary = "Cria uma nova demanda de acordo com os dados base e upload dos anexos")
	@ResponseBody
	public ResponseEntity<Demanda> createDemanda(@PathVariable(name="empresa") String empresa,
			@RequestParam(name="files", required = false) MultipartFile[] files, HttpServletRequest request) {
		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null) {
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
		}
		
		try {
			List<String> tiposAnexo = new ArrayList<>(); 
			Demanda demanda = new Demanda();
			
			// Only the first value of each field is used; a repeated "titulo" keeps the first
			// occurrence.
			Map<String, String[]> formData = request.getParameterMap();
			String[] rawParam = formData.get("titulo");
			if (rawParam != null) {
				demanda.setTitulo(rawParam[0]);
			}
			rawParam = formData.get("tipo");
			if (rawParam != null) {
				// Integer.valueOf rejects an empty or non-numeric value with
				// NumberFormatException, answered by the handler at the end as 400.
				demanda.setIdTipo(Integer.valueOf(rawParam[0]));
			}
			rawParam = formData.get("area");
			if (rawParam != null) {
				demanda.setIdAreaDemanda(Integer.valueOf(rawParam[0]));
			}
			rawParam = formData.get("objetivo");
			if (rawParam != null) {
				demanda.setIdObjetivo(Integer.valueOf(rawParam[0]));
			}
			rawParam = formData.get("cidade");
			if (rawParam != null) {
				demanda.setIdCidade(Integer.valueOf(rawParam[0]));
			}
			rawParam = formData.get("trecho");
			if (rawParam != null) {
				demanda.setIdTrecho(Integer.valueOf(rawParam[0]));
			}
			rawParam = formData.get("sentido");
			// Only the first character is kept, so "Norte" is stored as 'N'; an empty value leaves
			// sentido unset.
			if (rawParam != null &&
				rawParam[0] != null &&
				!rawParam[0].isEmpty()) {
				demanda.setSentido(rawParam[0].charAt(0));
			}
			rawParam = formData.get("local");
			if (rawParam != null) {
				demanda.setLocal(rawParam[0]);
			}
			rawParam = formData.get("alca");
			if (rawParam != null) {
				demanda.setNomenclaturaAlca(rawParam[0]);
			}
			rawParam = formData.get("faixa");
			if (rawParam != null) {
				demanda.setFaixa(rawParam[0]);
			}
			rawParam = formData.get("datHorSolicitacao");
			if (rawParam != null) {
				// Uses dataHoraFmt, so the value needs a space between date and time; failures
				// reach the DateTimeParseException handler.
				demanda.setDatHorSolicitacao(LocalDateTime.parse(rawParam[0], dataHoraFmt));
			}
			// English symbols fix the decimal separator as '.', and setParseBigDecimal makes parse
			// return BigDecimal, which keeps the digits as typed ("12.50" stays 12.50) and is what
			// parseKm casts to.
			DecimalFormat nmfKm = new DecimalFormat("", new DecimalFormatSymbols(Locale.ENGLISH));
			nmfKm.setParseBigDecimal(true);
			// Blank KM values are skipped, leaving the field unset instead of failing; KM parse
			// errors map to a message that names the field.
			rawParam = formData.get("kmInicial");
			if (rawParam != null &&
				(rawParam.length > 0) &&
				rawParam[0] != null && 
				!rawParam[0].isEmpty()) {
				try {
					demanda.setKmInicial(parseKm(nmfKm, rawParam[0]));
				} catch(ParseException parExc) {
					throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "KM Inicial com formato inválido.");
				}
			}
			rawParam = formData.get("kmFinal");
			if (rawParam != null &&
				(rawParam.length > 0) &&
				rawParam[0] != null && 
				!rawParam[0].isEmpty()) {
				try {
					demanda.setKmFinal(parseKm(nmfKm, rawParam[0]));
				} catch(ParseException parExc) {
					throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "KM Final com formato inválido.");
				}
			}
			rawParam = formData.get("observacoes");
			if (rawParam != null &&
				(rawParam.length > 0) &&
				rawParam[0] != null && 
				!rawParam[0].isEmpty()) {
				demanda.setObservacoes(rawParam[0]);
			}
			// Unlike other fields, every value of "tiposAnexo" is kept in order and passed along
			// with the files.
			rawParam = formData.get("tiposAnexo");
			if (rawParam != null &&
				(rawParam.length > 0)) {
				for (String rawItem : rawParam) {
					tiposAnexo.add(rawItem);
				}
			}
			// A missing "grupo" leaves the value the new Demanda starts with.
			rawParam = formData.get("grupo");
			if (rawParam != null) {
				demanda.setGrupo(Integer.valueOf(rawParam[0]));
			}
			
			// Valida a existência da empresa pela sigla
			Empresa empresaDB = coreService.getEmpresaBySigla(empresa);
			if (empresaDB == null) {
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Empresa não encontrada.");
			}
			// The demand's id is an object holding the company id, and a new Demanda must already
			// have it, since setIdEmpresa is called on it directly.
			demanda.getId().setIdEmpresa(empresaDB.getId());
				
			// Cria a Demanda preenchendo os dados comuns
			demanda = demandaService.createDemanda(demanda, usuario.getLogin(), files, tiposAnexo);
			return new ResponseEntity<>(demanda, HttpStatus.OK);
		} catch (BusinessException bizExc) {
			logger.error("BizExc.createDemanda", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		} catch (DateTimeParseException parExc) {
			logger.error("ParExc.createDemanda", parExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Erro formatando Data/KM:" + parExc.getMessage());
		} catch (NumberFormatException nmfExc) {
			logger.error("NmfExc.createDemanda", nmfExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Identificador com formato inválido:" + nmfExc.getMessage());
		} 
	}
	
	/**
	 * Parses the whole text as a number or throws ParseException, unlike plain
	 * DecimalFormat.parse, which stops silently at the first bad character. For "12.5km" parsing
	 * stops at index 4, which is not the length 6, so it fails with offset max(-1, 4) = 4. For
	 * "abc" parse returns null with error index 0, giving offset 0. The cast to BigDecimal relies
	 * on the caller having enabled setParseBigDecimal.
	 */
	private static BigDecimal parseKm(DecimalFormat fmt, String text) throws ParseException {
		ParsePosition pos = new ParsePosition(0);
		Number num = fmt.parse(text, pos);
		if (num == null || pos.getIndex() != text.length()) {
			throw new ParseException(text, Math.max(pos.getErrorIndex(), pos.getIndex()));
		}
		return (BigDecimal) num;
	}
	
	/**
	 * Loads one demand (optionally a given version) together with the histories the caller may see
	 * and, when the demand exists, its first matching road segment and its city.
	 */
	@GetMapping(value = "/{empresa}/{idDemanda}")
	@Operation(summary = "Carrega a demanda de acordo com os identificadores da empresa e demanda")
	@ResponseBody
	public ResponseEntity<Map<String, Object>> getDemanda(HttpServletRequest request, @PathVariable(name = "empresa") String empresa, 
			@PathVariable(name="idDemanda") Integer idDemanda) {
		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null) {
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
		}
		
		// The stored user is needed for its type, which drives the history filter in
		// loadHistoricosDemanda.
		Usuario usr = segurancaService.getUsuarioByLoginOrMail(usuario.getLogin());
		if (usr == null) {
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário não encontrado para o Login informado.");
		}
		
		logger.debug("Executando getDemanda(emp={},idDemanda={})...", empresa, idDemanda);
		try {
			// Valida a existência da empresa pela sigla
			Empresa empresaDB = coreService.getEmpresaBySigla(empresa);
			if (empresaDB == null) {
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Empresa não encontrada.");
			}

			// "versao" is optional; absent it stays null and the service decides which version to
			// return. A non-numeric value raises NumberFormatException, which none of this
			// method's catch clauses handles.
			String param = request.getParameter("versao");
			Integer versao = null;
			if (param != null) {
				versao = Integer.valueOf(param);
			}
			
			Map<String, Object> data = new HashMap<>();
			
			Demanda demanda = demandaService.getDemandaById(idDemanda, empresaDB.getId(), versao);
			data.put("demanda", demanda);
			
			// Histories are loaded even when the demand lookup returns null, so "historicos" is
			// always in the response.
			List<DemandaHistorico> histData = loadHistoricosDemanda(empresaDB.getId(), idDemanda, usr);
			data.put("historicos", histData);
				
			if (demanda != null) {
				// Turns the lane text into a number for the segment lookup, falling back to 1. "2"
				// gives 2; text that TipoFaixa.fromText recognizes gives the value of that entry's
				// code; unrecognized text, or a code that does not parse, leaves 1.
				int faixaInt = 1;
				try {
					faixaInt = Integer.valueOf(demanda.getFaixa());
				} catch(NumberFormatException nmfExc1) {
					TipoFaixa faixaCode = TipoFaixa.fromText(demanda.getFaixa());
					if (faixaCode != null ) {
						try {
							faixaInt = Integer.valueOf(faixaCode.getCode());
						} catch(NumberFormatException nmfExc2) {
							faixaInt = 1;
						}
					}						
				}
				
				// Segments are chosen by section, lane number and the demand's KM range.
				List<TrechoSegmento> segtos = cadastroService.findSegmentosByTrecho(demanda.getIdTrecho(), faixaInt, 
																					demanda.getKmInicial(),
																					demanda.getKmFinal());
				// Only the first segment is returned, with its audit fields cleared; when none
				// match, the "segmento" key is left out.
				if (segtos != null &&
					!segtos.isEmpty()) {
					TrechoSegmento segto = segtos.get(0);
					segto.setDatHorCadastro(null);
					segto.setIdUsuarioIns(null);
					segto.setDatHorAlteracao(null);
					segto.setIdUsuarioUpd(null);
					data.put("segmento", segtos.get(0));
				}
				
				if (demanda.getIdCidade() != null) {
					// The city is looked up by id and is expected to exist, since its setters are
					// called without a null check; "cidade" is present only when the demand has a
					// city id.
					Cidade cidade = cadastroService.getCidadeById(demanda.getIdCidade());
					cidade.setDatHorCadastro(null);
					cidade.setIdUsuarioIns(null);
					cidade.setDatHorAlteracao(null);
					cidade.setIdUsuarioUpd(null);
					data.put("cidade", cidade);
				}
			}
			return new ResponseEntity<>(data, HttpStatus.OK);
		} catch (BusinessException bizExc) {
			logger.error("BizExc.getDemanda", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}
	
	/**
	 * Adds one history entry to a demand, with an optional comment and at most one attachment, and
	 * returns the refreshed history list visible to the caller.
	 */
	@PostMapping(value="/{empresa}/{idDemanda}/publicar", consumes = MediaType.MULTIPART_FORM_DATA_VALUE)
	@Operation(summary = "Inclui o histórico e/ou anexos enviados na Demanda informada")
	@ResponseBody
	public ResponseEntity<List<DemandaHistorico>> adicionarHistorico(HttpServletRequest request, @PathVariable(name = "empresa") String empresa, 
			@PathVariable(name="idDemanda") Integer idDemanda
			,@RequestParam(name = "file", required = false) MultipartFile file
			,@RequestParam(name = "fileFoto", required = false) MultipartFile fileFoto
			,@RequestParam(name = "fileDocumento", required = false) MultipartFile fileDocumento) {
		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null) {
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
		}
		
		logger.debug("Executando adicionarHistorico(emp={},idDemanda={})...", empresa, idDemanda);
		try {
			// Valida a existência da empresa pela sigla
			Empresa empresaDB = coreService.getEmpresaBySigla(empresa);
			if (empresaDB == null) {
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Empresa não encontrada.");
			}
			
			Map<String, String[]> formData = request.getParameterMap();
			String[] rawParam = null;
			String comentario = null;
			// The comment is optional; when absent, a history may still be created from an
			// attachment alone.
			rawParam = formData.get("comentario");
			if (rawParam != null) {
				comentario = rawParam[0];
			}
			DemandaHistorico historico = null;
			
			// Determinar qual o arquivo a ser processado (prioridade: fileFoto -> fileDocumento -> file)
			MultipartFile arquivoParaProcessar = null;
			String tipoAnexo = null;
			
			// 1. Prioridade: Foto (fileFoto + tipoAnexoFoto)
			if (fileFoto != null && !fileFoto.isEmpty()) {
				arquivoParaProcessar = fileFoto;
				rawParam = formData.get("tipoAnexoFoto");
				if (rawParam != null && rawParam.length > 0) {
					tipoAnexo = rawParam[0];
				} else {
					tipoAnexo = TipoAnexoDemanda.FOTO.getCode(); // Default para foto
				}
			}
			// 2. Segunda prioridade: Documento (fileDocumento + tipoAnexoDocumento)
			else if (fileDocumento != null && !fileDocumento.isEmpty()) {
				arquivoParaProcessar = fileDocumento;
				rawParam = formData.get("tipoAnexoDocumento");
				if (rawParam != null && rawParam.length > 0) {
					tipoAnexo = rawParam[0];
				} else {
					throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Tipo de anexo do documento não informado.");
				}
			}
			// 3. Fallback: Arquivo (file + tipoAnexo)
			else if (file != null && !file.isEmpty()) {
				arquivoParaProcessar = file;
				rawParam = formData.get("tipoAnexo");
				if (rawParam != null && rawParam.length > 0) {
					tipoAnexo = rawParam[0];
				}
			}
			
			// When no part holds a file, both the file and the type are null and only the comment
			// is passed.
			historico = demandaService.createHistorico(empresaDB.getId(), idDemanda, comentario, usuario.getLogin(), 
					arquivoParaProcessar, tipoAnexo);
			if (historico == null) {
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Histórico não pôde ser publicado.");
			}
			
			// The user is loaded again here because only the login came from the token, and the
			// history filter needs the stored type and id.
			Usuario user = segurancaService.getUsuarioByLoginOrMail(usuario.getLogin());
			
			List<DemandaHistorico> histData = loadHistoricosDemanda(empresaDB.getId(), idDemanda, user);
			
			return new ResponseEntity<>(histData, HttpStatus.OK);
		} catch (BusinessException bizExc) {
			logger.error("bizExc.adicionarHistorico", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		} 
	}
	
	/**
	 * Returns the histories of a demand that the given user may see. Visibility by user type:
	 * ACESSO_NORMAL sees all; ACESSO_EXTERNO sees EXTERNO and PUBLICO entries plus INTERNO entries
	 * they wrote; ACESSO_DEMANDA_PRIVADA and ACESSO_DEMANDA_PUBLICA see PUBLICO entries plus
	 * INTERNO entries they wrote; any other type sees none. The user must be non-null, and for
	 * non-normal users each entry must have a non-null access type.
	 */
	private List<DemandaHistorico> loadHistoricosDemanda(Integer idEmpresa, Integer idDemanda, Usuario user) {
		// The INTERNO argument is passed to the service; the filtering by user type below decides
		// what the caller actually gets.
		List<DemandaHistorico> historicos = demandaService.findHistoricos(idDemanda, idEmpresa, TipoAcessoHistorico.INTERNO);
		List<DemandaHistorico> histData = new ArrayList<>();
		if ( historicos != null && 
			!historicos.isEmpty()) {
			for (DemandaHistorico hist : historicos) {
				boolean flag = false;
				Character tipoAcessoHist = hist.getTipoAcesso();
				// Example: an ACESSO_EXTERNO user with id 5 sees an INTERNO entry by user 5, drops
				// one by user 8, and sees every EXTERNO or PUBLICO entry.
				if (user.getTipo().equals(TipoUsuario.ACESSO_NORMAL.getCode())) {
					flag = true;
				} else if (user.getTipo().equals(TipoUsuario.ACESSO_EXTERNO.getCode())) {
					if (tipoAcessoHist.equals(TipoAcessoHistorico.INTERNO.getCode())) {
						// Só é possível observar próprios históricos.
						flag = hist.getIdUsuarioHistorico().equals(user.getId());							
					} else if ( tipoAcessoHist.equals(TipoAcessoHistorico.EXTERNO.getCode()) ||
								tipoAcessoHist.equals(TipoAcessoHistorico.PUBLICO.getCode())) {
						flag = true;
					}						
				} else if (user.getTipo().equals(TipoUsuario.ACESSO_DEMANDA_PRIVADA.getCode()) ||
						user.getTipo().equals(TipoUsuario.ACESSO_DEMANDA_PUBLICA.getCode())) {
					
					if (tipoAcessoHist.equals(TipoAcessoHistorico.INTERNO.getCode())) {
						// Só é possível observar próprios históricos.
						flag = hist.getIdUsuarioHistorico().equals(user.getId());							
					} else if (tipoAcessoHist.equals(TipoAcessoHistorico.PUBLICO.getCode())) {
						flag = true;
					}
				}
				if (flag) {
					// Attachments are loaded only for kept entries that have an attachment id but
					// no attachment object yet.
					if (hist.getIdAnexo() != null && hist.getAnexo() == null) {
						try {
							Anexo anexo = gedService.getAnexoById(idEmpresa, hist.getIdAnexo());
							hist.setAnexo(anexo);
						} catch (Exception e) {
							logger.warn("Erro ao carregar anexo do histórico: {}", e.getMessage());
						}
					}
					histData.add(hist);
				}
			}
		}
		return histData;
	}
	
	
	/**
	 * Lists the priority indices of the company, narrowed by the optional "search" parameter.
	 */
	@GetMapping(value = "/{empresa}/indices")
	@Operation(summary = "Consulta os índices de priorização de acordo com a empresa (sigla) ")
	@ResponseBody
	public ResponseEntity<List<IndicePriorizacao>> findIndicesPriorizacao(HttpServletRequest request,
			@PathVariable(name="empresa") String empresa) {
		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null) {
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
		}
		
		logger.debug("Executando findStatus(emp={})...", empresa);
		try {
			// Valida a existência da empresa pela sigla
			Empresa empresaDB = coreService.getEmpresaBySigla(empresa);
			if (empresaDB == null) {
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Empresa não encontrada.");
			}

			String search = null;
			if (request.getParameter("search") != null) {
				search = request.getParameter("search");
			}
			
			List<IndicePriorizacao> indices = demandaService.findIndices(empresaDB.getId(), search);
			return new ResponseEntity<>(indices, HttpStatus.OK);
		} catch (BusinessException bizExc) {
			logger.error("BizExc.findStatus", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}
	
	/**
	 * Lists the priority weights of the company; the optional "tipo" parameter is passed as a text
	 * filter, null when absent.
	 */
	@GetMapping(value = "/{empresa}/pesosPriorizacao")
	@Operation(summary = "Consulta os pesos de priorização de acordo com a empresa (sigla) ")
	@ResponseBody
	public ResponseEntity<List<PesoPriorizacao>> findPesosPriorizacao(HttpServletRequest request,
			@PathVariable(name="empresa") String empresa) {
		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null) {
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
		}
		
		logger.debug("Executando findStatus(emp={})...", empresa);
		try {
			// Valida a existência da empresa pela sigla
			Empresa empresaDB = coreService.getEmpresaBySigla(empresa);
			if (empresaDB == null) {
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Empresa não encontrada.");
			}

			String tipo = null;
			if (request.getParameter("tipo") != null) {
				tipo = request.getParameter("tipo");
			}
			List<PesoPriorizacao> pesos = demandaService.findPesos(empresaDB.getId(), tipo);
			return new ResponseEntity<>(pesos, HttpStatus.OK);
		} catch (BusinessException bizExc) {
			logger.error("BizExc.findPesosPriorizacao", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}

	/**
	 * Saves an area from the JSON body and answers 201 with what the service returns. The company
	 * comes from the body, not from the path.
	 */
	@PostMapping(value = "/areas")
	@Operation(summary = "Salva a área da demanda a partir de seu payload")
	public ResponseEntity<DemandaArea> saveDemandaArea(@RequestBody DemandaArea demanda, HttpServletRequest request) throws BusinessException {
		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null) {
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
		}

		// The token gives only the login; the stored user is looked up to obtain the id recorded
		// as author of the change, answering 401 when it does not exist.
		PublicUser usr = segurancaService.getUsuarioByLogin(usuario.getLogin());
		if (usr == null) {
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário não encontrado para o Login informado.");
		}
		
		try {
			logger.debug("saveDemandaArea({})", demanda);
			
			demanda = demandaService.saveArea(demanda, usr.getId());
			return new ResponseEntity<>(demanda, HttpStatus.CREATED);
		} catch (BusinessException bizExc) {
			logger.error("BizExc.saveDemandaArea", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}
	
	/**
	 * Saves a demand's responsible person from the JSON body, recording the stored user id as
	 * author, and answers 201.
	 */
	@PostMapping(value = "/responsaveis")
	@Operation(summary = "Salva o responsável da demanda a partir de seu payload")
	public ResponseEntity<DemandaResponsavel> saveDemandaResponsavel(@RequestBody DemandaResponsavel demanda, HttpServletRequest request) throws BusinessException {
		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null) {
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
		}

		PublicUser usr = segurancaService.getUsuarioByLogin(usuario.getLogin());
		if (usr == null) {
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário não encontrado para o Login informado.");
		}
		
		try {
			logger.debug("saveDemandaArea({})", demanda);
			
			demanda = demandaService.saveDemandaResponsavel(demanda, usr.getId());
			return new ResponseEntity<>(demanda, HttpStatus.CREATED);
		} catch (BusinessException bizExc) {
			logger.error("BizExc.saveDemandaResponsavel", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}
	
	/**
	 * Saves an objective from the JSON body with the same author lookup, answering 201.
	 */
	@PostMapping(value = "/objetivos")
	@Operation(summary = "Salva o objetivo da demanda a partir de seu payload")
	public ResponseEntity<DemandaObjetivo> saveDemandaObjetivo(@RequestBody DemandaObjetivo demanda, HttpServletRequest request) throws BusinessException {
		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null) {
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
		}

		PublicUser usr = segurancaService.getUsuarioByLogin(usuario.getLogin());
		if (usr == null) {
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário não encontrado para o Login informado.");
		}
		
		try {
			logger.debug("saveDemandaObjetivo({})", demanda);
			
			demanda = demandaService.saveObjetivo(demanda, usr.getId());
			return new ResponseEntity<>(demanda, HttpStatus.CREATED);
		} catch (BusinessException bizExc) {
			logger.error("BizExc.saveDemandaObjetivo", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}
	
	/**
	 * Saves a demand type from the JSON body with the same author lookup, answering 201.
	 */
	@PostMapping(value = "/tipos")
	@Operation(summary = "Salva o tipo da demanda a partir de seu payload")
	public ResponseEntity<DemandaTipo> saveDemandaTipo(@RequestBody DemandaTipo demanda, HttpServletRequest request) throws BusinessException {
		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null) {
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
		}

		PublicUser usr = segurancaService.getUsuarioByLogin(usuario.getLogin());
		if (usr == null) {
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário não encontrado para o Login informado.");
		}
		
		try {
			logger.debug("saveDemandaTipo({})", demanda);
			
			demanda = demandaService.saveTipo(demanda, usr.getId());
			return new ResponseEntity<>(demanda, HttpStatus.CREATED);
		} catch (BusinessException bizExc) {
			logger.error("BizExc.saveDemandaTipo", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}
	
	/**
	 * Saves a status from the JSON body with the same author lookup, answering 201.
	 */
	@PostMapping(value = "/status")
	@Operation(summary = "Salva o status da demanda a partir de seu payload")
	public ResponseEntity<DemandaStatus> saveStatusDemanda(@RequestBody DemandaStatus demanda, HttpServletRequest request) throws BusinessException {
		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null) {
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
		}

		PublicUser usr = segurancaService.getUsuarioByLogin(usuario.getLogin());
		if (usr == null) {
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário não encontrado para o Login informado.");
		}
		
		try {
			logger.debug("saveDemandaTipo({})", demanda);
			
			demanda = demandaService.saveStatus(demanda, usr.getId());
			return new ResponseEntity<>(demanda, HttpStatus.CREATED);
		} catch (BusinessException bizExc) {
			logger.error("BizExc.saveStatusDemanda", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}
	
	/**
	 * Saves a priority index from the JSON body with the same author lookup, answering 201.
	 */
	@PostMapping(value = "/indices")
	@Operation(summary = "Salva o indice da demanda a partir de seu payload")
	public ResponseEntity<IndicePriorizacao> saveIndicePriorizacaoDemanda(@RequestBody IndicePriorizacao demanda, HttpServletRequest request) throws BusinessException {
		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null) {
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
		}

		PublicUser usr = segurancaService.getUsuarioByLogin(usuario.getLogin());
		if (usr == null) {
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário não encontrado para o Login informado.");
		}
		
		try {
			logger.debug("saveDemandaTipo({})", demanda);
			
			demanda = demandaService.saveIndice(demanda, usr.getId());
			return new ResponseEntity<>(demanda, HttpStatus.CREATED);
		} catch (BusinessException bizExc) {
			logger.error("BizExc.saveIndicePriorizacaoDemanda", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}
	
	/**
	 * Saves a priority weight from the JSON body with the same author lookup, answering 201.
	 */
	@PostMapping(value = "/pesosPriorizacao")
	@Operation(summary = "Salva o peso de priorização da demanda a partir de seu payload")
	public ResponseEntity<PesoPriorizacao> savePesosPriorizacao(@RequestBody PesoPriorizacao demanda, HttpServletRequest request) throws BusinessException {
		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null) {
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
		}

		PublicUser usr = segurancaService.getUsuarioByLogin(usuario.getLogin());
		if (usr == null) {
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário não encontrado para o Login informado.");
		}
		
		try {
			logger.debug("savePesosPriorizacao({})", demanda);
			
			demanda = demandaService.savePeso(demanda, usr.getId());
			return new ResponseEntity<>(demanda, HttpStatus.CREATED);
		} catch (BusinessException bizExc) {
			logger.error("BizExc.savePesosPriorizacao", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}
	
	/**
	 * Deletes an area by its id alone; no company or stored user is looked up. A successful call
	 * returns true with 200, and a failure surfaces as BusinessException, answered as 400.
	 */
	@DeleteMapping(value="/areas/{idArea}")
	@Operation(summary = "Deleta a área da demanda de acordo com seu ID.")
	public ResponseEntity<Boolean> deleteAreaDemanda(@PathVariable(name="idArea") Integer idArea, HttpServletRequest request) throws BusinessException {
		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null) {
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
		}
		
		try {
			logger.debug("deleteAreaDemanda({})", idArea);
			demandaService.deleteArea(idArea);
			return new ResponseEntity<>(Boolean.valueOf(true), HttpStatus.OK);
		} catch (BusinessException bizExc) {
			logger.error("BizExc.deleteAreaDemanda", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}
	
	/**
	 * Deletes an objective by id; same pattern as deleteAreaDemanda.
	 */
	@DeleteMapping(value="/objetivos/{idObjetivo}")
	@Operation(summary = "Deleta o objetivo da demanda de acordo com seu ID.")
	public ResponseEntity<Boolean> deleteObjetivoDemanda(@PathVariable(name="idObjetivo") Integer idObjetivo, HttpServletRequest request) throws BusinessException {
		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null) {
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
		}
		
		try {
			logger.debug("deleteObjetivoDemanda({})", idObjetivo);
			demandaService.deleteObjetivo(idObjetivo);
			return new ResponseEntity<>(Boolean.valueOf(true), HttpStatus.OK);
		} catch (BusinessException bizExc) {
			logger.error("BizExc.deleteObjetivoDemanda", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}
	
	/**
	 * Deletes a status by id; same pattern as deleteAreaDemanda.
	 */
	@DeleteMapping(value="/status/{idStatus}")
	@Operation(summary = "Deleta o status da demanda de acordo com seu ID.")
	public ResponseEntity<Boolean> deleteStatusDemanda(@PathVariable(name="idStatus") Integer idStatus, HttpServletRequest request) throws BusinessException {
		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null) {
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
		}
		
		try {
			logger.debug("deleteStatusDemanda({})", idStatus);
			demandaService.deleteStatus(idStatus);
			return new ResponseEntity<>(Boolean.valueOf(true), HttpStatus.OK);
		} catch (BusinessException bizExc) {
			logger.error("BizExc.deleteStatusDemanda", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}
	
	/**
	 * The responsible person is identified by company, demand, sequence and person id; "versao" is
	 * an optional query parameter passed as null when absent.
	 */
	@DeleteMapping(value="{empresa}/responsaveis/{idDemanda}/{sequencia}/{idResponsavel}")
	@Operation(summary = "Deleta o responsável da demanda de acordo com seu ID.")
	public ResponseEntity<Boolean> deleteResponsavelDemanda(@PathVariable(name="empresa") String empresa,
			@PathVariable(name="idDemanda") Integer idDemanda, 
			@PathVariable(name="sequencia") Integer sequencia, 
			@PathVariable(name="idResponsavel") Integer idResponsavel, 
			@RequestParam(name="versao", required=false) Integer versao, HttpServletRequest request) throws BusinessException {
		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null) {
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
		}
		
		try {
			logger.debug("deleteResponsavelDemanda({})", idResponsavel);
			
			// Valida a existência da empresa pela sigla
			Empresa empresaDB = coreService.getEmpresaBySigla(empresa);
			if (empresaDB == null) {
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Empresa não encontrada.");
			}

			demandaService.deleteDemandaResponsavel(empresaDB.getId(), idDemanda, sequencia, idResponsavel, versao);
			return new ResponseEntity<>(Boolean.valueOf(true), HttpStatus.OK);
		} catch (BusinessException bizExc) {
			logger.error("BizExc.deleteResponsavelDemanda", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}
	
	/**
	 * Deletes a demand type by id; same pattern as deleteAreaDemanda.
	 */
	@DeleteMapping(value="/tipos/{idTipo}")
	@Operation(summary = "Deleta o tipo da demanda de acordo com seu ID.")
	public ResponseEntity<Boolean> deleteTipoDemanda(@PathVariable(name="idTipo") Integer idTipo, HttpServletRequest request) throws BusinessException {
		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null) {
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
		}
		
		try {
			logger.debug("deleteTipoDemanda({})", idTipo);
			demandaService.deleteTipo(idTipo);
			return new ResponseEntity<>(Boolean.valueOf(true), HttpStatus.OK);
		} catch (BusinessException bizExc) {
			logger.error("BizExc.deleteTipoDemanda", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}
	
	/**
	 * Deletes a priority weight by id; same pattern as deleteAreaDemanda.
	 */
	@DeleteMapping(value="/pesosPriorizacao/{idPeso}")
	@Operation(summary = "Deleta o peso priorização da demanda de acordo com seu ID.")
	public ResponseEntity<Boolean> deletePesoPriorizacao(@PathVariable(name="idPeso") Integer idPeso, HttpServletRequest request) throws BusinessException {
		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null) {
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
		}
		
		try {
			logger.debug("deletePesoPriorizacao({})", idPeso);
			demandaService.deletePeso(idPeso);
			return new ResponseEntity<>(Boolean.valueOf(true), HttpStatus.OK);
		} catch (BusinessException bizExc) {
			logger.error("BizExc.deletePesoPriorizacao", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}
	
	/**
	 * Unlike the other configuration deletes, the index is deleted in the scope of the company
	 * resolved from the path.
	 */
	@DeleteMapping(value="{empresa}/indices/{idIndice}")
	@Operation(summary = "Deleta o índice priorização da demanda de acordo com seu ID.")
	public ResponseEntity<Boolean> deleteIndicePriorizacao(@PathVariable(name="empresa") String empresa, @PathVariable(name="idIndice") Integer idIndice, HttpServletRequest request) throws BusinessException {
		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null) {
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
		}
		
		try {
			logger.debug("deleteIndicePriorizacao({})", idIndice);

			// Valida a existência da empresa pela sigla
			Empresa empresaDB = coreService.getEmpresaBySigla(empresa);
			if (empresaDB == null) {
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Empresa não encontrada.");
			}
			demandaService.deleteIndice(idIndice, empresaDB.getId());
			return new ResponseEntity<>(Boolean.valueOf(true), HttpStatus.OK);
		} catch (BusinessException bizExc) {
			logger.error("BizExc.deleteIndicePriorizacao", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}
	
	/**
	 * Deletes a demand of the company, passing the stored user's id and the client address as
	 * reported by the servlet container, so the service receives who asked for the deletion and
	 * from where.
	 */
	@DeleteMapping(value="{empresa}/demandas/{idDemanda}")
	@Operation(summary = "Deleta a demanda de acordo com seu ID.")
	public ResponseEntity<Boolean> deleteDemanda(@PathVariable(name="empresa") String empresa, @PathVariable(name="idDemanda") Integer idDemanda, HttpServletRequest httpRequest) throws BusinessException {
		PublicUser usuario = getUsuarioByJWT(httpRequest);
		if (usuario == null) {
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
		}
		
		PublicUser usr = segurancaService.getUsuarioByLogin(usuario.getLogin());
		if (usr == null) {
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário não encontrado para o Login informado.");
		}
		
		try {
			logger.debug("deleteDemanda({})", idDemanda);

			// Valida a existência da empresa pela sigla
			Empresa empresaDB = coreService.getEmpresaBySigla(empresa);
			if (empresaDB == null) {
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Empresa não encontrada.");
			}
			demandaService.deleteDemanda(idDemanda, empresaDB.getId(), usr.getId(), httpRequest.getRemoteAddr());
			return new ResponseEntity<>(Boolean.valueOf(true), HttpStatus.OK);
		} catch (BusinessException bizExc) {
			logger.error("BizExc.deleteDemanda", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}
	
	/**
	 * Lists the frequently asked questions of the company, narrowed by the optional "search"
	 * parameter.
	 */
	@GetMapping(value = "/{empresa}/perguntasFrequentes")
	@Operation(summary = "Consulta as perguntas frequentes de acordo com a empresa")
	@ResponseBody
	public ResponseEntity<List<PerguntaFrequente>> findPerguntasFrequentes(HttpServletRequest request,
			@PathVariable(name="empresa") String empresa) {
		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null) {
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
		}
		
		logger.debug("Executando findStatus(emp={})...", empresa);
		try {
			// Valida a existência da empresa pela sigla
			Empresa empresaDB = coreService.getEmpresaBySigla(empresa);
			if (empresaDB == null) {
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Empresa não encontrada.");
			}

			String search = null;
			if (request.getParameter("search") != null) {
				search = request.getParameter("search");
			}
			
			List<PerguntaFrequente> pergunta = demandaService.findPerguntasFrequentes(empresaDB.getId(), search);
			return new ResponseEntity<>(pergunta, HttpStatus.OK);
		} catch (BusinessException bizExc) {
			logger.error("BizExc.findStatus", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}
	
	/**
	 * Saves a contact form from the JSON body, recording the stored user id, and answers 201.
	 */
	@PostMapping(value = "/faleConosco")
	@Operation(summary = "Salva o formulário de Fale Conosco de acordo com seu payload")
	public ResponseEntity<FaleConosco> saveFaleConosco(@RequestBody FaleConosco faleConosco, HttpServletRequest request) throws BusinessException {
		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null) {
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
		}

		PublicUser usr = segurancaService.getUsuarioByLogin(usuario.getLogin());
		if (usr == null) {
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário não encontrado para o Login informado.");
		}
		
		try {
			logger.debug("saveFaleConosco({})", faleConosco);
			
			faleConosco = demandaService.saveFaleConosco(faleConosco, usr.getId());
			return new ResponseEntity<>(faleConosco, HttpStatus.CREATED);
		} catch (BusinessException bizExc) {
			logger.error("BizExc.saveFaleConosco", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}
	
	/**
	 * Lists the attachments of one demand within the company given by the sigla.
	 */
	@GetMapping(value="/{empresa}/{idDemanda}/anexos")
	@Operation(summary = "Lista os anexos da Demanda")
	@ResponseBody
	public ResponseEntity<List<DemandaAnexo>> findAnexos(HttpServletRequest request, @PathVariable String empresa, @PathVariable Integer idDemanda) {
		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null) {
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
		}
		
		logger.debug("Executando findAnexos(emp={},idDemanda={})...", empresa, idDemanda);
		try {
			// Valida a existência da empresa pela sigla
			Empresa empresaDB = coreService.getEmpresaBySigla(empresa);
			if (empresaDB == null) {
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Empresa não encontrada.");
			}
			
			List<DemandaAnexo> anexos = demandaService.findAnexos(empresaDB.getId(), idDemanda);
			return new ResponseEntity<>(anexos, HttpStatus.OK);
		} catch (BusinessException bizExc) {
			logger.error("bizExc.findAnexos", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		} 
	}
	
	/**
	 * Stores one receipt file as an attachment of the demand with the fixed type "CMP" and returns
	 * the identifier the service produces.
	 */
	@PostMapping(value="/{empresa}/{idDemanda}/anexos/comprovantes", consumes = MediaType.MULTIPART_FORM_DATA_VALUE)
	@Operation(summary = "Inclui o comprovante na Demanda informada")
	@ResponseBody
	public ResponseEntity<String> adicionarComprovante(HttpServletRequest request, @PathVariable String empresa, @PathVariable Integer idDemanda
			,@RequestParam(required = false) MultipartFile file) {
		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null) {
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
		}
		
		logger.debug("Executando adicionarComprovante(emp={},idDemanda={})...", empresa, idDemanda);
		// The part is optional for Spring, so its absence is checked here, answering 400 before
		// any stream is opened.
		if (file == null) {
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Arquivo do comprovante não informado.");
		}
		try {
			// try-with-resources closes the stream when the block ends, so saveAnexo must read all
			// it needs before returning; the stream is also closed when the company lookup throws.
			try (InputStream istream = file.getInputStream()) {
				// Valida a existência da empresa pela sigla
				Empresa empresaDB = coreService.getEmpresaBySigla(empresa);
				if (empresaDB == null) {
					throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Empresa não encontrada.");
				}
				// Converte o Arquivo/Upload em UploadedFileInfo
				UploadedFileInfo fileInfo = new UploadedFileInfo(
						file.getOriginalFilename(), 
						file.getContentType(), 
						file.getSize(), 
						istream);
				String guid = demandaService.saveAnexo(empresaDB.getId(), idDemanda, "CMP", usuario.getLogin(), fileInfo);
				// A null or empty identifier is taken to mean the receipt was not stored and is
				// answered with 400.
				if ( guid == null || 
					 guid.isEmpty()) {
					throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Comprovante não pôde ser inserido.");
				}
				
				return new ResponseEntity<>(guid, HttpStatus.OK);
			}
		} catch (BusinessException bizExc) {
			logger.error("bizExc.adicionarComprovante", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		} catch (IOException ioExc) {
			logger.error("bizExc.adicionarComprovante", ioExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, ioExc.getMessage());
		} 
	}	
}
