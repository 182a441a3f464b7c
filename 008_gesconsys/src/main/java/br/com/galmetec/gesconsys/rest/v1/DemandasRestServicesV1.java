/*
 * Spring REST controller for the demand module under /api/v1/demandas. It lists and loads demands,
 * creates them from multipart forms, posts history entries and proof files, serves the lookup
 * lists that forms need, saves and deletes lookup records, and exposes the GUT management data.
 * Nearly every endpoint follows the same order: read the user with the inherited getUsuarioByJWT
 * (401 if null), resolve the company from its sigla or numeric id (400 if unknown), call a
 * service, and turn a BusinessException into a 400 that carries the service message. Endpoints
 * under /public skip the token check and also serve anonymous callers. The class holds no state
 * besides the injected services and one static date-time formatter, and loadHistoricosDemanda and
 * processarDemandas are helpers shared by the endpoints.
 */
package br.com.galmetec.gesconsys.rest.v1;

import br.com.galmetec.gesconsys.beans.demanda.DemandaAnexo;
import br.com.galmetec.gesconsys.beans.demanda.DemandaHistorico;
import br.com.galmetec.gesconsys.beans.demanda.DemandaMatrizGutDTO;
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
import br.com.galmetec.gesconsys.beans.geral.SetorEntidade;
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
import br.com.galmetec.gesconsys.beans.shared.TipoSentido;
import br.com.galmetec.gesconsys.beans.shared.TipoStatusDemanda;
import br.com.galmetec.gesconsys.beans.shared.TipoViabilidade;
import br.com.galmetec.gesconsys.business.CoreService;
import br.com.galmetec.gesconsys.business.services.CadastroService;
import br.com.galmetec.gesconsys.business.services.DemandaService;
import br.com.galmetec.gesconsys.business.services.SegurancaService;
import br.com.galmetec.gesconsys.exceptions.BusinessException;
import br.com.galmetec.gesconsys.ged.business.GedService;
import br.com.galmetec.gesconsys.rest.BaseRestService;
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
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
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
 * DemandasRestServicesV1 - REST para módulo de demandas.
 */
@RestController
@Tag(description = "REST Services para demandas (Versão 1)", name = "demandas (v1)")
@RequestMapping(path = "/api/v1/demandas")
public class DemandasRestServicesV1 extends BaseRestService {

	private static final Logger logger = LoggerFactory.getLogger(DemandasRestServicesV1.class);
	/**
	 * Accepts a date, a space, and a time with seconds. An optional part may follow: a dot with
	 * one to nine fraction digits, then an optional zone offset. The offset is read when present,
	 * but LocalDateTime.parse keeps only the local date and time. Only the datHorSolicitacao form
	 * field in createDemanda uses this formatter.
	 */
	private static final DateTimeFormatter dataHoraFmt = DateTimeFormatter.ofPattern(
			"yyyy-MM-dd HH:mm:ss[.[SSSSSSSSS][SSSSSSSS][SSSSSSS][SSSSSS][SSSSS][SSSS][SSS][SS][S]][X]");

	/**
	 * Resolves companies by sigla in most endpoints and by id in getDemandaPublic. It also lists
	 * every company for the public search.
	 */
	@Autowired
	private CoreService coreService;

	/**
	 * Supplies road data to the endpoints: roads, their coordinates, the stretches and cities on
	 * those roads, segments of a stretch, single cities and sector entities.
	 */
	@Autowired
	private CadastroService cadastroService;

	/**
	 * Backs nearly every endpoint: demand queries and saves, lookup tables, histories,
	 * attachments, priority indexes and weights, and the GUT calculations.
	 */
	@Autowired
	private DemandaService demandaService;

	/**
	 * Maps the login carried by the token to a stored user. getUsuarioByLoginOrMail is used where
	 * the user's tipo decides what is visible; getUsuarioByLogin is used where only the acting
	 * user's id is needed.
	 */
	@Autowired
	private SegurancaService segurancaService;

	/**
	 * Loads attachment metadata by company id and attachment id so that history entries can carry
	 * their files.
	 */
	@Autowired
	private GedService gedService;

	/**
	 * Lists one company's demands for the map/list view, with optional filters. The result is a
	 * map with the demands, a status legend, the distinct roads involved and all coordinates of
	 * those roads. Which statuses the caller sees depends on the stored user's tipo. The sigla
	 * must name an existing company.
	 */
	@GetMapping("/{empresa}")
	@Operation(summary = "Consulta as demandas de acordo com o filtro")
	@ResponseBody
	public ResponseEntity<Map<String, Object>> findDemandas(HttpServletRequest request,
			@PathVariable(name = "empresa", required = true) String empresa,
			@RequestParam(name = "titulo", required = false, defaultValue = "") String titulo,
			@RequestParam(name = "tipo", required = false, defaultValue = "0") Integer tipo,
			@RequestParam(name = "area", required = false, defaultValue = "0") Integer area,
			@RequestParam(name = "objetivo", required = false, defaultValue = "0") Integer objetivo,
			@RequestParam(name = "cidade", required = false, defaultValue = "0") Integer cidade,
			@RequestParam(name = "trecho", required = false, defaultValue = "0") Integer trecho,
			@RequestParam(name = "status", required = false, defaultValue = "0") Integer status,
			@RequestParam(name = "publica", required = false, defaultValue = "-1") Integer publica) {
		// Every authenticated endpoint starts with this check. A null token user ends the request
		// with 401 before any database access.
		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null) {
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
		}
		logger.debug("Executando findDemandas(emp={})...", empresa);
		try {
			List<Demanda> demandas = null;
			Empresa empresaDB = coreService.getEmpresaBySigla(empresa);
			if (empresaDB == null) {
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Empresa não encontrada.");
			}

			// Ajusta os parâmetros nulos/vazios
			area = (area == 0 ? null : area);
			// Zero is the default of every numeric filter and means "no filter", so it becomes
			// null. For example, tipo=0 leaves tiposList null, while tipo=7 yields the one-element
			// list [7].
			tipo = (tipo == 0 ? null : tipo);
			objetivo = (objetivo == 0 ? null : objetivo);
			cidade = (cidade == 0 ? null : cidade);
			trecho = (trecho == 0 ? null : trecho);
			status = (status == 0 ? null : status);
			// publica uses -1 as its "no filter" value, so 0 stays a real value that is passed on.
			// Only -1 is turned into null for the service.
			Integer publicaParm = null;
			if (publica != -1) {
				publicaParm = publica;
			}

			// The service accepts a list of company ids; this endpoint always searches exactly one
			// company.
			List<Integer> empIds = new ArrayList<Integer>();
			empIds.add(empresaDB.getId());
			List<Integer> statusList = null;
			// Each single filter value is wrapped in a list. A null list tells findDemandas not to
			// filter on that field at all.
			if (status != null) {
				statusList = new ArrayList<Integer>();
				statusList.add(status);
			}
			List<Integer> areasList = null;
			if (area != null) {
				areasList = new ArrayList<Integer>();
				areasList.add(area);
			}
			List<Integer> tiposList = null;
			if (tipo != null) {
				tiposList = new ArrayList<Integer>();
				tiposList.add(tipo);
			}
			List<Integer> objetivosList = null;
			if (objetivo != null) {
				objetivosList = new ArrayList<Integer>();
				objetivosList.add(objetivo);
			}
			List<Integer> cidadesList = null;
			if (cidade != null) {
				cidadesList = new ArrayList<Integer>();
				cidadesList.add(cidade);
			}

			// Only demands of the DEMANDA group are listed.
			Integer grupo = TipoDemanda.DEMANDA.getCode();
			// The stored user is loaded because its tipo chooses between the one-query and
			// two-query paths below. An unknown login gives 401 even with a valid token.
			Usuario userData = this.segurancaService.getUsuarioByLoginOrMail(usuario.getLogin());
			if (userData == null) {
				throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário não encontrado para o Login informado.");
			}
			if (!(userData.getTipo().equals(TipoUsuario.ACESSO_NORMAL.getCode()))) {
				// Caso não tenha perfil 'Acesso Normal', traz as demandas com status Aprovada e Andamento
				// e depois traz as Demandas cadastradas pelo usuário que ainda estão pendentes.
				List<Character> statusCodes = new ArrayList<Character>();
				statusCodes.add(TipoStatusDemanda.ANDAMENTO.getCode());
				statusCodes.add(TipoStatusDemanda.APROVADA.getCode());
				// First query: demands of any author whose status code is ANDAMENTO or APROVADA,
				// ordered by status, type and area descriptions and then title, with true as the
				// last flag.
				demandas = this.demandaService.findDemandas(empIds, titulo, null, null, null, statusCodes,
						"stat.descricao, tipo.descricao, area.descricao, dem.titulo ", areasList, objetivosList,
						statusList, tiposList, cidadesList, null, trecho, null, grupo, publicaParm, true);

				// The second query is limited to demands registered by this user id.
				Integer idUserDemanda = userData.getId();

				// The same statusCodes list is reused. Clearing it and adding PENDENTE turns it
				// into the filter for the second query, which also passes false as its last flag.
				statusCodes.clear();
				statusCodes.add(TipoStatusDemanda.PENDENTE.getCode());

				List<Demanda> demandasUsr = this.demandaService.findDemandas(empIds, titulo, idUserDemanda, null, null,
						statusCodes, "stat.descricao, tipo.descricao, area.descricao, dem.titulo ", areasList,
						objetivosList, statusList, tiposList, cidadesList, null, trecho, null, grupo, publicaParm,
						false);
				// The user's own pending demands are inserted at index 0, so they come first. For
				// example, 2 pending demands and 5 approved or in-progress ones give a list of 7
				// that starts with the 2 pending ones.
				if (demandasUsr != null && !demandasUsr.isEmpty()) {
					demandas.addAll(0, demandasUsr);
				}
			} else {
				// 'Acesso Normal' users get a single query with no status-code restriction, so the
				// other filters alone decide what is returned.
				demandas = this.demandaService.findDemandas(empIds, titulo, null, null, null, null,
						"stat.descricao, tipo.descricao, area.descricao, dem.titulo ", areasList, objetivosList,
						statusList, tiposList, cidadesList, null, trecho, null, grupo, publicaParm, true);
			}

			Map<String, Object> mapData = new HashMap<String, Object>();
			Map<Integer, Rodovia> mapRodovias = new HashMap<Integer, Rodovia>();
			List<DemandaStatus> statusInfo = new ArrayList<DemandaStatus>();
			// One pass over the demands does three things: it builds the distinct status legend,
			// trims nested objects from each demand and records each demand's road under its id.
			for (Demanda demanda : demandas) {
				// contains compares with DemandaStatus.equals. A status already in the list is not
				// added again, so the legend keeps first-seen order.
				if (!statusInfo.contains(demanda.getStatusInfo())) {
					statusInfo.add(demanda.getStatusInfo());
				}
				// The road nested inside the stretch is cleared because roads are sent once each
				// under the separate 'rodovias' key.
				demanda.getTrecho().setRodovia(null);

				// Registros podem não possuir a empresa/área
				EmpresaArea areaDem = demanda.getAreaEmpresa();
				if (areaDem != null) {
					// The area's responsible object is removed from each demand before
					// serialisation. Demands without an area are skipped.
					areaDem.setResponsavel(null);
				}

				if (demanda.getIdRodovia() != null) {
					// Keyed by road id, so any number of demands on one road produce a single
					// entry. A later demand's road replaces an earlier one with the same id.
					mapRodovias.put(demanda.getIdRodovia(), demanda.getRodovia());
				}
			}
			// With no demands, the legend still gets one synthetic entry: id 0, described as 'Em
			// Avaliação'. The client therefore never receives an empty status list.
			if (statusInfo.isEmpty()) {
				DemandaStatus statusItem = new DemandaStatus();
				statusItem.setId(0);
				statusItem.setDescricao("Em Avaliação");
				statusInfo.add(statusItem);
			}

			ArrayList<RodoviaCoordenada> coordenadas = new ArrayList<RodoviaCoordenada>();
			// Coordinates are fetched once per distinct road, not once per demand. For example, 10
			// demands spread over 2 roads cost 2 findCoordenadas calls, and all returned points
			// are joined into one list.
			for (Integer idRodovia : mapRodovias.keySet()) {
				List<RodoviaCoordenada> coordRodov = this.cadastroService.findCoordenadas(idRodovia, null, null);
				coordenadas.addAll(coordRodov);
			}

			// Response keys: status (the legend), demandas, rodovias (one per distinct id, in
			// HashMap order) and coordenadas.
			mapData.put("status", statusInfo);
			mapData.put("demandas", demandas);
			List<Rodovia> rodovias = mapRodovias.values().stream().collect(Collectors.toList());
			mapData.put("rodovias", rodovias);
			mapData.put("coordenadas", coordenadas);

			return new ResponseEntity<>(mapData, HttpStatus.OK);
		} catch (BusinessException bizExc) {
			// Only BusinessException is caught. A ResponseStatusException raised inside the try,
			// such as the 400 for an unknown company, passes through unchanged.
			logger.error("BizExc.findDemandas", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}

	/**
	 * Lists the company's demand areas. The optional 'search' query parameter is read straight
	 * from the request rather than bound, and passed to the service unchanged, including as an
	 * empty string.
	 */
	@GetMapping("/{empresa}/areas")
	@Operation(summary = "Consulta as áreas da demanda conforme Empresa (Sigla)")
	@ResponseBody
	public ResponseEntity<List<DemandaArea>> findAreasDemandas(HttpServletRequest request,
			@PathVariable(name = "empresa", required = true) String empresa) {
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

			Empresa empresaDB = coreService.getEmpresaBySigla(empresa);
			if (empresaDB == null) {
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Empresa não encontrada.");
			}

			List<DemandaArea> areas = this.demandaService.findAreas(empresaDB.getId(), search);

			return new ResponseEntity<>(areas, HttpStatus.OK);
		} catch (BusinessException bizExc) {
			logger.error("BizExc.findAreas", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}

	/**
	 * Lists the responsibles of one demand. The company resolved from the sigla and idDemanda
	 * together identify the demand for the service.
	 */
	@GetMapping("/{empresa}/responsaveis/{idDemanda}")
	@Operation(summary = "Consulta os responsáveis da demanda conforme Empresa (Sigla) e id da demanda")
	@ResponseBody
	public ResponseEntity<List<DemandaResponsavel>> findResponsaveisDemanda(HttpServletRequest request,
			@PathVariable(name = "empresa", required = true) String empresa,
			@PathVariable(name = "idDemanda", required = true) Integer idDemanda) {
		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null) {
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
		}
		logger.debug("Executando findResponsaveis...");
		try {
			Empresa empresaDB = coreService.getEmpresaBySigla(empresa);
			if (empresaDB == null) {
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Empresa não encontrada.");
			}

			List<DemandaResponsavel> responsaveis = this.demandaService.findByDemanda(empresaDB.getId(), idDemanda);

			return new ResponseEntity<>(responsaveis, HttpStatus.OK);
		} catch (BusinessException bizExc) {
			logger.error("BizExc.findResponsaveis", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}

	/**
	 * Returns every road of the company; findRodovias receives only the company id, with its first
	 * and third arguments null.
	 */
	@GetMapping("/{empresa}/rodovias")
	@Operation(summary = "Consulta as rodovias de acordo com a empresa (Sigla)")
	@ResponseBody
	public ResponseEntity<List<Rodovia>> findRodoviasDemandas(HttpServletRequest request,
			@PathVariable(name = "empresa", required = true) String empresa) {
		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null) {
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
		}
		logger.debug("Executando findRodovias(emp={})...", empresa);
		try {
			Empresa empresaDB = coreService.getEmpresaBySigla(empresa);
			if (empresaDB == null) {
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Empresa não encontrada.");
			}

			List<Rodovia> rodovias = this.cadastroService.findRodovias(null, empresaDB.getId(), null);

			return new ResponseEntity<>(rodovias, HttpStatus.OK);
		} catch (BusinessException bizExc) {
			logger.error("BizExc.findRodovias", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}

	/**
	 * Lists the demand statuses configured for the company, optionally narrowed by the raw
	 * 'search' request parameter.
	 */
	@GetMapping("/{empresa}/status")
	@Operation(summary = "Consulta os status da demanda de acordo com a empresa (sigla) ")
	@ResponseBody
	public ResponseEntity<List<DemandaStatus>> findStatusDemandas(HttpServletRequest request,
			@PathVariable(name = "empresa", required = true) String empresa) {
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

			Empresa empresaDB = coreService.getEmpresaBySigla(empresa);
			if (empresaDB == null) {
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Empresa não encontrada.");
			}

			List<DemandaStatus> status = this.demandaService.findStatus(empresaDB.getId(), search);

			return new ResponseEntity<>(status, HttpStatus.OK);
		} catch (BusinessException bizExc) {
			logger.error("BizExc.findStatus", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}

	/**
	 * Lists the company's demand types. findTipos gets null as its second argument and the
	 * optional 'search' text as its third.
	 */
	@GetMapping("/{empresa}/tipos")
	@Operation(summary = "Consulta os tipos da demanda de acordo com a empresa (sigla) ")
	@ResponseBody
	public ResponseEntity<List<DemandaTipo>> findTiposDemandas(HttpServletRequest request,
			@PathVariable(name = "empresa", required = true) String empresa) {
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

			Empresa empresaDB = coreService.getEmpresaBySigla(empresa);
			if (empresaDB == null) {
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Empresa não encontrada.");
			}

			List<DemandaTipo> tipos = this.demandaService.findTipos(empresaDB.getId(), null, search);

			return new ResponseEntity<>(tipos, HttpStatus.OK);
		} catch (BusinessException bizExc) {
			logger.error("BizExc.findAreas", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}

	/**
	 * Loads one demand type by id. The sigla must still name an existing company or the request
	 * fails with 400, but the type itself is fetched by idTipo alone.
	 */
	@GetMapping("/{empresa}/tipos/{idTipo}")
	@Operation(summary = "Carrega as informações do Tipo da demanda e demais dados, como Arquivos.")
	@ResponseBody
	public ResponseEntity<DemandaTipo> getTipoDemanda(HttpServletRequest request,
			@PathVariable(name = "empresa", required = true) String empresa,
			@PathVariable(name = "idTipo", required = true) Integer idTipo) {

		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null) {
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
		}
		logger.debug("{} - Executando getTipoDemanda(emp={}, id={})...", usuario.getLogin(), empresa, idTipo);
		try {
			Empresa empresaDB = coreService.getEmpresaBySigla(empresa);
			if (empresaDB == null) {
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Empresa não encontrada.");
			}

			DemandaTipo tipo = this.demandaService.getTipoById(idTipo);

			return new ResponseEntity<>(tipo, HttpStatus.OK);
		} catch (BusinessException bizExc) {
			logger.error("BizExc.getTipoDemanda", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}

	/**
	 * Bundles every lookup list the demand form needs for one company into one map, and blanks
	 * audit fields on each item first. Stretches and cities come from the company's roads, so the
	 * roads are fetched before both of those lookups.
	 */
	@GetMapping("/{empresa}/dados")
	@Operation(summary = "Consulta dados gerais da demanda de acordo com a empresa (sigla) ")
	@ResponseBody
	public ResponseEntity<Map<String, Object>> findDadosGeraisDemanda(HttpServletRequest request,
			@PathVariable(name = "empresa", required = true) String empresa) {

		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null) {
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
		}
		logger.debug("Executando findDados(emp={})...", empresa);
		try {
			Empresa empresaDB = coreService.getEmpresaBySigla(empresa);
			if (empresaDB == null) {
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Empresa não encontrada.");
			}

			// Áreas
			List<DemandaArea> areas = this.demandaService.findAreas(empresaDB.getId(), null);
			// Creation and change timestamps and the ids of the users who made them are set to
			// null in place, keeping them out of the response. The same blanking repeats for every
			// list below.
			if (areas != null) {
				for (DemandaArea area : areas) {
					area.setDatHorCadastro(null);
					area.setIdUsuarioIns(null);
					area.setDatHorAlteracao(null);
					area.setIdUsuarioUpd(null);
				}
			}

			// Rodovias
			List<Rodovia> rodovias = this.cadastroService.findRodovias(null, empresaDB.getId(), null);

			// Trechos
			List<Trecho> trechosRodovias = this.cadastroService.findTrechosByRodovias(rodovias);
			// The stretches go into a fresh list, so the response carries an empty list rather
			// than null when the lookup returns null.
			List<Trecho> trechos = new ArrayList<>();
			if (trechosRodovias != null) {
				for (Trecho trecho : trechosRodovias) {
					trecho.setDatHorCadastro(null);
					trecho.setIdUsuarioIns(null);
					trecho.setDatHorAlteracao(null);
					trecho.setIdUsuarioUpd(null);
					trechos.add(trecho);
				}
			}

			// Cidades
			List<TrechoCidade> cidadesDemanda = this.cadastroService.findCidadesTrechoByEmpresa(rodovias);
			// Cities get the same treatment: a null lookup result still yields an empty 'cidades'
			// list.
			List<TrechoCidade> cidades = new ArrayList<>();
			if (cidadesDemanda != null) {
				for (TrechoCidade cidDem : cidadesDemanda) {
					cidDem.setDatHorCadastro(null);
					cidDem.setIdUsuarioIns(null);
					cidDem.setDatHorAlteracao(null);
					cidDem.setIdUsuarioUpd(null);
					cidades.add(cidDem);
				}
			}

			// Objetivos
			List<DemandaObjetivo> objetivos = this.demandaService.findObjetivos(empresaDB.getId(), null, null);
			// Unlike stretches and cities, objectives are not copied, so a null result from the
			// service is sent as null under 'objetivos'.
			if (objetivos != null) {
				for (DemandaObjetivo obj : objetivos) {
					obj.setDatHorCadastro(null);
					obj.setIdUsuarioIns(null);
					obj.setDatHorAlteracao(null);
					obj.setIdUsuarioUpd(null);
				}

				// Sorted by grupo and then by descricao, both with natural ordering, so each group
				// appears together with its entries in alphabetical order. For example, (G2,'A'),
				// (G1,'B'), (G1,'A') becomes (G1,'A'), (G1,'B'), (G2,'A').
				Collections.sort(objetivos, new Comparator<DemandaObjetivo>() {
					@Override
					public int compare(DemandaObjetivo o1, DemandaObjetivo o2) {
						int iCmp = o1.getGrupo().compareTo(o2.getGrupo());
						if (iCmp == 0) {
							iCmp = o1.getDescricao().compareTo(o2.getDescricao());
						}
						return iCmp;
					}
				});
			}

			// Tipos
			List<DemandaTipo> tipos = this.demandaService.findTipos(empresaDB.getId(), null, null);
			if (tipos != null) {
				for (DemandaTipo tipo : tipos) {
					tipo.setDatHorCadastro(null);
					tipo.setIdUsuarioIns(null);
					tipo.setDatHorAlteracao(null);
					tipo.setIdUsuarioUpd(null);
					// A type's nested objective is blanked too, because it is serialised together
					// with the type.
					if (tipo.getObjetivo() != null) {
						DemandaObjetivo obj = tipo.getObjetivo();
						obj.setDatHorCadastro(null);
						obj.setIdUsuarioIns(null);
						obj.setDatHorAlteracao(null);
						obj.setIdUsuarioUpd(null);
					}
				}
			}

			// Status
			List<DemandaStatus> status = this.demandaService.findStatus(empresaDB.getId(), null);
			if (status != null) {
				for (DemandaStatus statusItem : status) {
					statusItem.setDatHorCadastro(null);
					statusItem.setIdUsuarioIns(null);
					statusItem.setDatHorAlteracao(null);
					statusItem.setIdUsuarioUpd(null);
				}
			}

			// Directions come from the TipoSentido enum, not from the database. Each becomes a map
			// with code and descricao, in the enum's declaration order.
			List<Map<String, Object>> sentidos = new ArrayList<Map<String, Object>>();
			for (TipoSentido sentido : TipoSentido.values()) {
				Map<String, Object> sentidoMap = new HashMap<String, Object>();
				sentidoMap.put("code", sentido.getCode());
				sentidoMap.put("descricao", sentido.getDescricao());
				sentidos.add(sentidoMap);
			}

			// Response keys: areas, cidades, rodovias, trechos, tipos, status, objetivos and
			// sentidos.
			Map<String, Object> values = new HashMap<String, Object>();
			values.put("areas", areas);
			values.put("cidades", cidades);
			values.put("rodovias", rodovias);
			values.put("trechos", trechos);
			values.put("tipos", tipos);
			values.put("status", status);
			values.put("objetivos", objetivos);
			values.put("sentidos", sentidos);

			return new ResponseEntity<>(values, HttpStatus.OK);
		} catch (BusinessException bizExc) {
			logger.error("BizExc.findAreas", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}

	/**
	 * Lists the company's demand objectives. The raw 'search' parameter is the second argument,
	 * and the third argument is null.
	 */
	@GetMapping("/{empresa}/objetivos")
	@Operation(summary = "Consulta os tipos da objetivos de acordo com a empresa (sigla) ")
	@ResponseBody
	public ResponseEntity<List<DemandaObjetivo>> findObjetivosDemanda(HttpServletRequest request,
			@PathVariable(name = "empresa", required = true) String empresa) {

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

			Empresa empresaDB = coreService.getEmpresaBySigla(empresa);
			if (empresaDB == null) {
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Empresa não encontrada.");
			}

			List<DemandaObjetivo> objetivos = this.demandaService.findObjetivos(empresaDB.getId(), search, null);

			return new ResponseEntity<>(objetivos, HttpStatus.OK);
		} catch (BusinessException bizExc) {
			logger.error("BizExc.findObjetivosDemanda", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}

	/**
	 * Creates a demand from multipart form fields and passes it, with the uploaded files and their
	 * attachment types, to createDemandaPublic under the token's login. Each text field is read by
	 * hand from the parameter map, and only its first value is used, except for tiposAnexo. All
	 * parsing happens before the company lookup.
	 */
	@PostMapping(consumes = MediaType.MULTIPART_FORM_DATA_VALUE, value = "/{empresa}")
	@Operation(summary = "Cria uma nova demanda de acordo com os dados base e upload dos anexos")
	@ResponseBody
	public ResponseEntity<Demanda> createDemanda(
			@PathVariable(name = "empresa", required = true) String empresa,
			@RequestParam(name = "files", required = false) MultipartFile[] files, HttpServletRequest request) {
		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null) {
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
		}
		try {
			List<String> tiposAnexo = new ArrayList<String>();
			Demanda demanda = new Demanda();
			// Each multipart text field arrives as a String array. A missing field yields null and
			// leaves the matching property unset.
			Map<String, String[]> formData = request.getParameterMap();
			String[] rawParam = formData.get("titulo");
			if (rawParam != null) {
				demanda.setTitulo(rawParam[0]);
			}
			rawParam = formData.get("tipo");
			if (rawParam != null) {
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
			if ((rawParam != null) && (rawParam[0] != null) && !rawParam[0].isEmpty()) {
				// Only the first character of sentido is stored. An empty value is skipped so that
				// charAt(0) is never called on it.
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
				// The value must match dataHoraFmt: a space between date and time, with the
				// fraction and offset parts optional.
				demanda.setDatHorSolicitacao(LocalDateTime.parse(rawParam[0], dataHoraFmt));
			}

			// An empty pattern with English symbols reads '.' as the decimal separator.
			// setParseBigDecimal makes parse return BigDecimal for finite numbers, so the casts
			// below hold. One formatter serves both km fields.
			DecimalFormat nmfKm = new DecimalFormat("", new DecimalFormatSymbols(Locale.ENGLISH));
			nmfKm.setParseBigDecimal(true);

			rawParam = formData.get("kmInicial");
			// DecimalFormat.parse reads from the start of the text. Input that does not begin with
			// a number throws ParseException, which the outer catch answers with 400. For example,
			// '12.5' gives 12.5. Empty values are skipped before parsing.
			if ((rawParam != null) && (rawParam.length > 0) && (rawParam[0] != null) && !rawParam[0].isEmpty()) {
				try {
					demanda.setKmInicial((BigDecimal) nmfKm.parse(rawParam[0]));
				} catch (NumberFormatException nmfExc) {
					throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "KM Inicial com formato inválido.");
				}
			}
			rawParam = formData.get("kmFinal");
			if ((rawParam != null) && (rawParam.length > 0) && (rawParam[0] != null) && !rawParam[0].isEmpty()) {
				try {
					demanda.setKmFinal((BigDecimal) nmfKm.parse(rawParam[0]));
				} catch (NumberFormatException nmfExc) {
					throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "KM Final com formato inválido.");
				}
			}

			rawParam = formData.get("observacoes");
			// Observations are set only when non-empty, so an empty string stays unset instead of
			// being stored.
			if ((rawParam != null) && (rawParam.length > 0) && (rawParam[0] != null) && !rawParam[0].isEmpty()) {
				demanda.setObservacoes(rawParam[0]);
			}

			// ABRIR EM NOME DE OUTRA PARTE:
			rawParam = formData.get("abrirEmNomeOutraParte");
			// Requester data is read only when abrirEmNomeOutraParte equals 'true', ignoring case.
			// Any other value leaves every requester field unset, even if one is sent.
			if ((rawParam != null) && (rawParam.length > 0) && ("true".equalsIgnoreCase(rawParam[0]))) {
				// TIPO DE REQUERENTE (PF ou PJ):
				rawParam = formData.get("tipoRequerente");
				if ((rawParam != null) && (rawParam.length > 0) && (rawParam[0] != null)
						&& !rawParam[0].isEmpty()) {
					// tipoRequerente is stored exactly as sent. Only 'PF' and 'PJ', in that exact
					// case, go on to read a name and a document; any other value stores the type
					// alone.
					demanda.setTipoRequerente(rawParam[0]);

					if ("PF".equals(rawParam[0])) {
						// PESSOA FÍSICA:
						rawParam = formData.get("nomeRequerente");
						if ((rawParam != null) && (rawParam.length > 0) && (rawParam[0] != null)
								&& !rawParam[0].isEmpty()) {
							// The natural person's name and, in the PJ branch, the company name
							// both go to the same requerente property.
							demanda.setRequerente(rawParam[0]);
						}

						rawParam = formData.get("cpfRequerente");
						if ((rawParam != null) && (rawParam.length > 0) && (rawParam[0] != null)
								&& !rawParam[0].isEmpty()) {
							// Every non-digit character is removed before storing, so '1.2-3'
							// becomes '123'. The CNPJ below is treated the same way.
							demanda.setCpfRequerente(rawParam[0].replaceAll("[^0-9]", ""));
						}
					} else if ("PJ".equals(rawParam[0])) {
						// PESSOA JURÍDICA:
						rawParam = formData.get("razaoSocialRequerente");
						if ((rawParam != null) && (rawParam.length > 0) && (rawParam[0] != null)
								&& !rawParam[0].isEmpty()) {
							demanda.setRequerente(rawParam[0]);
						}

						rawParam = formData.get("cnpjRequerente");
						if ((rawParam != null) && (rawParam.length > 0) && (rawParam[0] != null)
								&& !rawParam[0].isEmpty()) {
							demanda.setCnpjRequerente(rawParam[0].replaceAll("[^0-9]", ""));
						}
					}
				}
			}

			// ACEITE DE PAGAMENTO:
			rawParam = formData.get("aceitePagamento");
			if ((rawParam != null) && (rawParam.length > 0)) {
				// 'true' in any case, or '1', stores 1, and any other value sent stores 0. If the
				// field is absent, aceitePagamento is not set at all.
				boolean aceite = "true".equalsIgnoreCase(rawParam[0]) || "1".equals(rawParam[0]);
				demanda.setAceitePagamento(aceite ? 1 : 0);
			}

			rawParam = formData.get("tiposAnexo");
			if ((rawParam != null) && (rawParam.length > 0)) {
				// Every tiposAnexo value is kept in the order sent and passed to the service with
				// the files array.
				for (String rawItem : rawParam) {
					tiposAnexo.add(rawItem);
				}
			}

			rawParam = formData.get("grupo");
			if (rawParam != null) {
				demanda.setGrupo(Integer.valueOf(rawParam[0]));
			}

			rawParam = formData.get("isAnonimo");
			if ((rawParam != null) && (rawParam.length > 0)) {
				// Only the exact string '1' marks the demand as anonymous. Anything else,
				// including 'true', stores '0'.
				boolean isAnonimo = "1".equals(rawParam[0]);
				demanda.setIndAnonimo(isAnonimo ? '1' : '0');
			}

			rawParam = formData.get("latitude");
			if ((rawParam != null) && (rawParam.length > 0) && (rawParam[0] != null) && !rawParam[0].isEmpty()) {
				try {
					// Latitude and longitude use the BigDecimal constructor rather than nmfKm, so
					// they must be in plain decimal notation. A bad value gives 400 with a message
					// naming the field.
					demanda.setLatitudeInicial(new BigDecimal(rawParam[0]));
				} catch (NumberFormatException nmfExc) {
					throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Latitude com formato inválido.");
				}
			}
			rawParam = formData.get("longitude");
			if ((rawParam != null) && (rawParam.length > 0) && (rawParam[0] != null) && !rawParam[0].isEmpty()) {
				try {
					demanda.setLongitudeInicial(new BigDecimal(rawParam[0]));
				} catch (NumberFormatException nmfExc) {
					throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Longitude com formato inválido.");
				}
			}

			// The company is resolved only after every field has been parsed, so malformed input
			// fails before this lookup.
			Empresa empresaDB = coreService.getEmpresaBySigla(empresa);
			if (empresaDB == null) {
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Empresa não encontrada.");
			}
			// The company id goes into the object returned by getId(), which has to exist on a
			// freshly built Demanda for this call to succeed.
			demanda.getId().setIdEmpresa(empresaDB.getId());

			// files may be null because the parameter is optional. The service receives it
			// together with the tiposAnexo list and the token login as the author.
			Demanda saved = this.demandaService.createDemandaPublic(demanda, usuario.getLogin(), files, tiposAnexo);

			return new ResponseEntity<>(saved, HttpStatus.OK);
		} catch (BusinessException bizExc) {
			logger.error("BizExc.createDemanda", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		} catch (ParseException parExc) {
			logger.error("ParExc.createDemanda", parExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Erro formatando Data/KM:" + parExc.getMessage());
		}
	}

	/**
	 * Loads one demand of the company together with its visible history, its GUT data, the road
	 * segment it lies on and its city. The stored user is required because history visibility
	 * depends on its tipo and id.
	 */
	@GetMapping("/{empresa}/{idDemanda}")
	@Operation(summary = "Carrega a demanda de acordo com os identificadores da empresa e demanda")
	@ResponseBody
	public ResponseEntity<Map<String, Object>> getDemanda(HttpServletRequest request,
			@PathVariable(name = "empresa", required = true) String empresa,
			@PathVariable(name = "idDemanda", required = true) Integer idDemanda) {
		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null) {
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
		}
		// getUsuarioByLoginOrMail provides the tipo and id that loadHistoricosDemanda needs to
		// filter the entries.
		Usuario usr = this.segurancaService.getUsuarioByLoginOrMail(usuario.getLogin());
		if (usr == null) {
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário não encontrado para o Login informado.");
		}

		logger.debug("Executando getDemanda(emp={},idDemanda={})...", empresa, idDemanda);
		try {
			Empresa empresaDB = coreService.getEmpresaBySigla(empresa);
			if (empresaDB == null) {
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Empresa não encontrada.");
			}

			// The optional versao query parameter selects a version of the demand. When absent,
			// null is passed to both getDemandaById and calcularMatrizGut.
			String param = request.getParameter("versao");
			Integer versao = null;
			if (param != null) {
				versao = Integer.valueOf(param);
			}

			Map<String, Object> data = new HashMap<String, Object>();
			Demanda demanda = this.demandaService.getDemandaById(idDemanda, empresaDB.getId(), versao);
			data.put("demanda", demanda);
			// History is loaded even if the demand is null, so 'historicos' is always present in
			// the response.
			data.put("historicos", loadHistoricosDemanda(empresaDB.getId(), idDemanda, usr));

			// Calcula matriz GUT automaticamente
			if (demanda != null) {
				// Any failure in the GUT calculation is logged as a warning and only leaves
				// 'matrizGut' out of the response; the rest is still returned.
				try {
					DemandaMatrizGutDTO gutData = this.demandaService.calcularMatrizGut(empresaDB.getId(),
							idDemanda, versao);
					data.put("matrizGut", gutData);
				} catch (Exception e) {
					logger.warn("Erro ao calcular matriz GUT para demanda {}: {}", idDemanda, e.getMessage());
					// Não falha a requisição por causa disso
				}
			}

			// Recupera o segmento do trecho onde está registrada a demanda
			if (demanda != null) {
				// Lane resolution: a numeric faixa is used directly, so '2' gives 2. Otherwise
				// TipoFaixa.fromText maps the text and its code is converted to an int. An
				// unmatched text, or a code that is not numeric, falls back to 1.
				int faixaInt = 1;
				try {
					faixaInt = Integer.valueOf(demanda.getFaixa());
				} catch (NumberFormatException nmfExc1) {
					TipoFaixa faixaCode = TipoFaixa.fromText(demanda.getFaixa());
					if (faixaCode != null) {
						try {
							faixaInt = Integer.valueOf(faixaCode.getCode());
						} catch (NumberFormatException nmfExc2) {
							faixaInt = 1;
						}
					} else {
						faixaInt = 1;
					}
				}

				// Segments are searched by the demand's stretch, the resolved lane number and the
				// km range. Only the first match is blanked and returned as 'segmento'; none
				// leaves the key out.
				List<TrechoSegmento> segtos = this.cadastroService.findSegmentosByTrecho(demanda.getIdTrecho(),
						faixaInt, demanda.getKmInicial(), demanda.getKmFinal());
				if ((segtos != null) && !segtos.isEmpty()) {
					TrechoSegmento segto = segtos.get(0);
					segto.setDatHorCadastro(null);
					segto.setIdUsuarioIns(null);
					segto.setDatHorAlteracao(null);
					segto.setIdUsuarioUpd(null);
					data.put("segmento", segtos.get(0));
				}

				// Recupera a Cidade caso tenha sido informada
				if (demanda.getIdCidade() != null) {
					// The city is added only when the demand has a city id, with its audit fields
					// blanked like the other lookups.
					Cidade cidade = this.cadastroService.getCidadeById(demanda.getIdCidade());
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
	 * Adds a history entry to a demand: a comment, an optional single file and an anonymity flag.
	 * It answers with the full history list as the caller is allowed to see it after the insert.
	 */
	@PostMapping(consumes = MediaType.MULTIPART_FORM_DATA_VALUE, value = "/{empresa}/{idDemanda}/publicar")
	@Operation(summary = "Inclui o histórico e/ou anexos enviados na Demanda informada")
	@ResponseBody
	public ResponseEntity<List<DemandaHistorico>> adicionarHistorico(HttpServletRequest request,
			@PathVariable(name = "empresa", required = true) String empresa,
			@PathVariable(name = "idDemanda", required = true) Integer idDemanda,
			@RequestParam(name = "file", required = false) MultipartFile file,
			@RequestParam(name = "fileFoto", required = false) MultipartFile fileFoto,
			@RequestParam(name = "fileDocumento", required = false) MultipartFile fileDocumento) {

		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null) {
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
		}
		logger.debug("Executando adicionarHistorico(emp={},idDemanda={})...", empresa, idDemanda);
		try {
			Empresa empresaDB = coreService.getEmpresaBySigla(empresa);
			if (empresaDB == null) {
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Empresa não encontrada.");
			}

			String comentario = null;
			Map<String, String[]> formData = request.getParameterMap();
			String[] rawParam = formData.get("comentario");
			if (rawParam != null) {
				comentario = rawParam[0];
			}

			// This endpoint reads the flag from 'isAnon', not 'isAnonimo'. Only '1' means
			// anonymous.
			boolean isAnonimo = false;
			rawParam = formData.get("isAnon");
			if ((rawParam != null) && (rawParam.length > 0)) {
				isAnonimo = "1".equals(rawParam[0]);
			}

			// Determina qual arquivo usar (prioridade: fileFoto, fileDocumento, file)
			MultipartFile arquivoParaProcessar = null;
			String tipoAnexo = null;

			// At most one file is processed, picked in this order: fileFoto, then fileDocumento,
			// then file. An empty upload counts as absent, so the next candidate is tried.
			if (fileFoto != null && !fileFoto.isEmpty()) {
				arquivoParaProcessar = fileFoto;
				rawParam = formData.get("tipoAnexoFoto");
				if ((rawParam != null) && (rawParam.length > 0)) {
					tipoAnexo = rawParam[0];
				} else {
					// A photo without an explicit tipoAnexoFoto falls back to the FOTO attachment
					// type.
					tipoAnexo = TipoAnexoDemanda.FOTO.getCode(); // Padrão para foto
				}
			} else if (fileDocumento != null && !fileDocumento.isEmpty()) {
				arquivoParaProcessar = fileDocumento;
				rawParam = formData.get("tipoAnexoDocumento");
				if ((rawParam != null) && (rawParam.length > 0)) {
					tipoAnexo = rawParam[0];
				} else {
					// A document must always name its attachment type; otherwise the request fails
					// with 400 before anything is saved.
					throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Tipo de anexo do documento não informado.");
				}
			} else if (file != null && !file.isEmpty()) {
				// For the generic file, the type stays null when tipoAnexo is not sent.
				arquivoParaProcessar = file;
				rawParam = formData.get("tipoAnexo");
				if ((rawParam != null) && (rawParam.length > 0)) {
					tipoAnexo = rawParam[0];
				}
			}

			// With no usable file, arquivoParaProcessar and tipoAnexo are both null, so the
			// service records a comment-only entry.
			DemandaHistorico historico = this.demandaService.createHistoricoAnonymousUser(empresaDB.getId(),
					idDemanda, comentario, usuario.getLogin(), arquivoParaProcessar, tipoAnexo, isAnonimo);

			// A null result from the service is reported as 400 rather than returning a stale
			// list.
			if (historico == null) {
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Histórico não pôde ser publicado.");
			}

			// The list returned is filtered for the caller's own profile, exactly as in
			// getDemanda.
			Usuario user = this.segurancaService.getUsuarioByLoginOrMail(usuario.getLogin());
			return new ResponseEntity<>(loadHistoricosDemanda(empresaDB.getId(), idDemanda, user), HttpStatus.OK);
		} catch (BusinessException bizExc) {
			logger.error("bizExc.adicionarHistorico", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}

	/**
	 * Fetches a demand's history (the service is called with the INTERNO access level) and keeps
	 * only the entries this user may see. 'Acesso Normal' sees everything. 'Acesso Externo' sees
	 * EXTERNO and PUBLICO entries plus INTERNO ones it wrote. The two 'Acesso Demanda' profiles
	 * see PUBLICO entries plus INTERNO ones they wrote. Any other tipo sees nothing.
	 */
	private List<DemandaHistorico> loadHistoricosDemanda(Integer idEmpresa, Integer idDemanda, Usuario user) {
		List<DemandaHistorico> historicos = this.demandaService.findHistoricos(idDemanda,
				idEmpresa, TipoAcessoHistorico.INTERNO);
		List<DemandaHistorico> histData = new ArrayList<DemandaHistorico>();
		if ((historicos != null) && !historicos.isEmpty()) {
			for (DemandaHistorico hist : historicos) {
				boolean flag = false;
				Character tipoAcessoHist = hist.getTipoAcesso();
				// Dropped entries are skipped, not anonymised. flag starts false, so unmatched
				// profile and access combinations are excluded.
				if (user.getTipo().equals(TipoUsuario.ACESSO_NORMAL.getCode())) {
					// Perfil 'Acesso Normal'
					flag = true;
				} else if (user.getTipo().equals(TipoUsuario.ACESSO_EXTERNO.getCode())) {
					// Perfil 'Acesso Externo'
					if (tipoAcessoHist.equals(TipoAcessoHistorico.INTERNO.getCode())) {
						// An INTERNO entry is visible only when its author id equals this user's
						// id; an entry without an author id is hidden.
						flag = ((hist.getIdUsuarioHistorico() != null)
								&& hist.getIdUsuarioHistorico().equals(user.getId()));
					} else if (tipoAcessoHist.equals(TipoAcessoHistorico.EXTERNO.getCode())
							|| tipoAcessoHist.equals(TipoAcessoHistorico.PUBLICO.getCode())) {
						// For 'Acesso Externo', EXTERNO and PUBLICO entries are shown regardless
						// of who wrote them.
						flag = true;
					}
				} else if (user.getTipo().equals(TipoUsuario.ACESSO_DEMANDA_PRIVADA.getCode())
						|| user.getTipo().equals(TipoUsuario.ACESSO_DEMANDA_PUBLICA.getCode())) {
					// Perfil 'Acesso Demanda Privada' e 'Acesso Demanda Pública'
					if (tipoAcessoHist.equals(TipoAcessoHistorico.INTERNO.getCode())) {
						// Same own-entry rule for the 'Acesso Demanda' profiles. Their else-if
						// accepts only PUBLICO, so EXTERNO entries stay hidden from them.
						flag = ((hist.getIdUsuarioHistorico() != null)
								&& hist.getIdUsuarioHistorico().equals(user.getId()));
					} else if (tipoAcessoHist.equals(TipoAcessoHistorico.PUBLICO.getCode())) {
						flag = true;
					}
				}
				if (flag) {
					// Anonymous entries, marked '1', lose their user object and author id, but
					// only after the visibility check, which therefore still uses the real author
					// id.
					if ((hist.getIndAnonimo() != null) && hist.getIndAnonimo().equals('1')) {
						hist.setUsuario(null);
						hist.setIdUsuarioHistorico(null);
					}
					
					// Carrega os dados do anexo do GED se houver
					if (hist.getIdAnexo() != null && hist.getAnexo() == null) {
						// The attachment is loaded only when an id is present and the entry does
						// not already hold it. Any failure just logs a warning and keeps the entry
						// without its attachment.
						try {
							Anexo anexo = this.gedService.getAnexoById(idEmpresa, hist.getIdAnexo());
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
	 * Lists the company's priority indexes, narrowed by the optional 'search' request parameter.
	 */
	@GetMapping("/{empresa}/indices")
	@Operation(summary = "Consulta os índices de priorização de acordo com a empresa (sigla) ")
	@ResponseBody
	public ResponseEntity<List<IndicePriorizacao>> findIndicesPriorizacao(HttpServletRequest request,
			@PathVariable(name = "empresa", required = true) String empresa) {
		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null) {
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
		}
		logger.debug("Executando findStatus(emp={})...", empresa);
		try {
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
	 * Lists the company's priority weights. The raw 'tipo' request parameter narrows them and is
	 * null when absent.
	 */
	@GetMapping("/{empresa}/pesosPriorizacao")
	@Operation(summary = "Consulta os pesos de priorização de acordo com a empresa (sigla) ")
	@ResponseBody
	public ResponseEntity<List<PesoPriorizacao>> findPesosPriorizacao(HttpServletRequest request,
			@PathVariable(name = "empresa", required = true) String empresa) {
		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null) {
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
		}
		logger.debug("Executando findStatus(emp={})...", empresa);
		try {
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
	 * Creates or updates a demand area from the JSON body and records the stored user's id as its
	 * author. It answers 201 with the saved object.
	 */
	@PostMapping("/areas")
	@Operation(summary = "Salva a área da demanda a partir de seu payload")
	public ResponseEntity<DemandaArea> saveDemandaArea(@RequestBody DemandaArea demanda, HttpServletRequest request)
			throws BusinessException {
		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null) {
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
		}
		// Confirms that the token login still maps to a stored user and provides the id recorded
		// with the change. An unknown login gives 401.
		PublicUser usr = this.segurancaService.getUsuarioByLogin(usuario.getLogin());
		if (usr == null) {
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário não encontrado para o Login informado.");
		}
		try {
			logger.debug("saveDemandaArea({})", demanda);
			DemandaArea saved = demandaService.saveArea(demanda, usr.getId());
			return new ResponseEntity<>(saved, HttpStatus.CREATED);
		} catch (BusinessException bizExc) {
			logger.error("BizExc.saveDemandaArea", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}

	/**
	 * Saves a demand responsible from the JSON body under the stored user's id and answers 201.
	 */
	@PostMapping("/responsaveis")
	@Operation(summary = "Salva o responsável da demanda a partir de seu payload")
	public ResponseEntity<DemandaResponsavel> saveDemandaResponsavel(@RequestBody DemandaResponsavel demanda,
			HttpServletRequest request)
			throws BusinessException {
		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null) {
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
		}
		PublicUser usr = this.segurancaService.getUsuarioByLogin(usuario.getLogin());
		if (usr == null) {
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário não encontrado para o Login informado.");
		}
		try {
			logger.debug("saveDemandaArea({})", demanda);
			DemandaResponsavel saved = demandaService.saveDemandaResponsavel(demanda, usr.getId());
			return new ResponseEntity<>(saved, HttpStatus.CREATED);
		} catch (BusinessException bizExc) {
			logger.error("BizExc.saveDemandaResponsavel", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}

	/**
	 * Saves a demand objective from the JSON body under the stored user's id and answers 201.
	 */
	@PostMapping("/objetivos")
	@Operation(summary = "Salva o objetivo da demanda a partir de seu payload")
	public ResponseEntity<DemandaObjetivo> saveDemandaObjetivo(@RequestBody DemandaObjetivo demanda,
			HttpServletRequest request)
			throws BusinessException {
		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null) {
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
		}
		PublicUser usr = this.segurancaService.getUsuarioByLogin(usuario.getLogin());
		if (usr == null) {
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário não encontrado para o Login informado.");
		}
		try {
			logger.debug("saveDemandaObjetivo({})", demanda);
			DemandaObjetivo saved = demandaService.saveObjetivo(demanda, usr.getId());
			return new ResponseEntity<>(saved, HttpStatus.CREATED);
		} catch (BusinessException bizExc) {
			logger.error("BizExc.saveDemandaObjetivo", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}

	/**
	 * Saves a demand type from the JSON body under the stored user's id and answers 201.
	 */
	@PostMapping("/tipos")
	@Operation(summary = "Salva o tipo da demanda a partir de seu payload")
	public ResponseEntity<DemandaTipo> saveDemandaTipo(@RequestBody DemandaTipo demanda, HttpServletRequest request)
			throws BusinessException {
		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null) {
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
		}
		PublicUser usr = this.segurancaService.getUsuarioByLogin(usuario.getLogin());
		if (usr == null) {
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário não encontrado para o Login informado.");
		}
		try {
			logger.debug("saveDemandaTipo({})", demanda);
			DemandaTipo saved = demandaService.saveTipo(demanda, usr.getId());
			return new ResponseEntity<>(saved, HttpStatus.CREATED);
		} catch (BusinessException bizExc) {
			logger.error("BizExc.saveDemandaTipo", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}

	/**
	 * Saves a demand status from the JSON body under the stored user's id and answers 201.
	 */
	@PostMapping("/status")
	@Operation(summary = "Salva o status da demanda a partir de seu payload")
	public ResponseEntity<DemandaStatus> saveStatusDemanda(@RequestBody DemandaStatus demanda,
			HttpServletRequest request)
			throws BusinessException {
		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null) {
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
		}
		PublicUser usr = this.segurancaService.getUsuarioByLogin(usuario.getLogin());
		if (usr == null) {
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário não encontrado para o Login informado.");
		}
		try {
			logger.debug("saveDemandaTipo({})", demanda);
			DemandaStatus saved = demandaService.saveStatus(demanda, usr.getId());
			return new ResponseEntity<>(saved, HttpStatus.CREATED);
		} catch (BusinessException bizExc) {
			logger.error("BizExc.saveStatusDemanda", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}

	/**
	 * Saves a priority index from the JSON body under the stored user's id and answers 201.
	 */
	@PostMapping("/indices")
	@Operation(summary = "Salva o indice da demanda a partir de seu payload")
	public ResponseEntity<IndicePriorizacao> saveIndicePriorizacaoDemanda(@RequestBody IndicePriorizacao demanda,
			HttpServletRequest request)
			throws BusinessException {
		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null) {
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
		}
		PublicUser usr = this.segurancaService.getUsuarioByLogin(usuario.getLogin());
		if (usr == null) {
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário não encontrado para o Login informado.");
		}
		try {
			logger.debug("saveDemandaTipo({})", demanda);
			IndicePriorizacao saved = demandaService.saveIndice(demanda, usr.getId());
			return new ResponseEntity<>(saved, HttpStatus.CREATED);
		} catch (BusinessException bizExc) {
			logger.error("BizExc.saveIndicePriorizacaoDemanda", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}

	/**
	 * Saves a priority weight from the JSON body under the stored user's id and answers 201.
	 */
	@PostMapping("/pesosPriorizacao")
	@Operation(summary = "Salva o peso de priorização da demanda a partir de seu payload")
	public ResponseEntity<PesoPriorizacao> savePesosPriorizacao(@RequestBody PesoPriorizacao demanda,
			HttpServletRequest request)
			throws BusinessException {
		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null) {
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
		}
		PublicUser usr = this.segurancaService.getUsuarioByLogin(usuario.getLogin());
		if (usr == null) {
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário não encontrado para o Login informado.");
		}
		try {
			logger.debug("savePesosPriorizacao({})", demanda);
			PesoPriorizacao saved = demandaService.savePeso(demanda, usr.getId());
			return new ResponseEntity<>(saved, HttpStatus.CREATED);
		} catch (BusinessException bizExc) {
			logger.error("BizExc.savePesosPriorizacao", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}

	/**
	 * Deletes a demand area by id. Only the presence of a token user is checked, with no
	 * stored-user lookup. Success returns true with 200, and a BusinessException gives 400.
	 */
	@DeleteMapping("/areas/{idArea}")
	@Operation(summary = "Deleta a área da demanda de acordo com seu ID.")
	public ResponseEntity<Boolean> deleteAreaDemanda(@PathVariable(name = "idArea", required = true) Integer idArea,
			HttpServletRequest request)
			throws BusinessException {
		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null) {
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
		}
		try {
			logger.debug("deleteAreaDemanda({})", idArea);
			demandaService.deleteArea(idArea);
			return new ResponseEntity<>(true, HttpStatus.OK);
		} catch (BusinessException bizExc) {
			logger.error("BizExc.deleteAreaDemanda", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}

	/**
	 * Deletes a demand objective by id, with the same token-only check and the same true/200
	 * answer.
	 */
	@DeleteMapping("/objetivos/{idObjetivo}")
	@Operation(summary = "Deleta o objetivo da demanda de acordo com seu ID.")
	public ResponseEntity<Boolean> deleteObjetivoDemanda(
			@PathVariable(name = "idObjetivo", required = true) Integer idObjetivo,
			HttpServletRequest request)
			throws BusinessException {
		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null) {
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
		}
		try {
			logger.debug("deleteObjetivoDemanda({})", idObjetivo);
			demandaService.deleteObjetivo(idObjetivo);
			return new ResponseEntity<>(true, HttpStatus.OK);
		} catch (BusinessException bizExc) {
			logger.error("BizExc.deleteObjetivoDemanda", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}

	/**
	 * Deletes a demand status by id, with the same token-only check.
	 */
	@DeleteMapping("/status/{idStatus}")
	@Operation(summary = "Deleta o status da demanda de acordo com seu ID.")
	public ResponseEntity<Boolean> deleteStatusDemanda(
			@PathVariable(name = "idStatus", required = true) Integer idStatus,
			HttpServletRequest request)
			throws BusinessException {
		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null) {
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
		}
		try {
			logger.debug("deleteStatusDemanda({})", idStatus);
			demandaService.deleteStatus(idStatus);
			return new ResponseEntity<>(true, HttpStatus.OK);
		} catch (BusinessException bizExc) {
			logger.error("BizExc.deleteStatusDemanda", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}

	/**
	 * Deletes one responsible row of a demand. The company from the sigla, idDemanda, sequencia
	 * and idResponsavel identify the row, and the trailing 0 is passed to the service unchanged.
	 */
	@DeleteMapping("{empresa}/responsaveis/{idDemanda}/{sequencia}/{idResponsavel}")
	@Operation(summary = "Deleta o responsável da demanda de acordo com seu ID.")

	public ResponseEntity<Boolean> deleteResponsavelDemanda(
			@PathVariable(name = "empresa", required = true) String empresa,
			@PathVariable(name = "idDemanda", required = true) Integer idDemanda,
			@PathVariable(name = "sequencia", required = true) Integer sequencia,
			@PathVariable(name = "idResponsavel", required = true) Integer idResponsavel,
			HttpServletRequest request) throws BusinessException {
		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null) {
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
		}
		try {
			logger.debug("deleteResponsavelDemanda({})", idResponsavel);

			Empresa empresaDB = coreService.getEmpresaBySigla(empresa);
			if (empresaDB == null) {
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Empresa não encontrada.");
			}

			this.demandaService.deleteDemandaResponsavel(empresaDB.getId(), idDemanda, sequencia, idResponsavel, 0);
			return new ResponseEntity<>(true, HttpStatus.OK);
		} catch (BusinessException bizExc) {
			logger.error("BizExc.deleteResponsavelDemanda", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}

	/**
	 * Deletes a demand type by id, with the same token-only check.
	 */
	@DeleteMapping("/tipos/{idTipo}")
	@Operation(summary = "Deleta o tipo da demanda de acordo com seu ID.")
	public ResponseEntity<Boolean> deleteTipoDemanda(
			@PathVariable(name = "idTipo", required = true) Integer idTipo, HttpServletRequest request)
			throws BusinessException {
		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null) {
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
		}
		try {
			logger.debug("deleteTipoDemanda({})", idTipo);
			demandaService.deleteTipo(idTipo);
			return new ResponseEntity<>(true, HttpStatus.OK);
		} catch (BusinessException bizExc) {
			logger.error("BizExc.deleteTipoDemanda", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}

	/**
	 * Deletes a priority weight by id, with the same token-only check.
	 */
	@DeleteMapping("/pesosPriorizacao/{idPeso}")
	@Operation(summary = "Deleta o peso priorização da demanda de acordo com seu ID.")
	public ResponseEntity<Boolean> deletePesoPriorizacao(
			@PathVariable(name = "idPeso", required = true) Integer idPeso, HttpServletRequest request)
			throws BusinessException {
		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null) {
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
		}
		try {
			logger.debug("deletePesoPriorizacao({})", idPeso);
			demandaService.deletePeso(idPeso);
			return new ResponseEntity<>(true, HttpStatus.OK);
		} catch (BusinessException bizExc) {
			logger.error("BizExc.deletePesoPriorizacao", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}

	/**
	 * Deletes a priority index. Unlike the other lookup deletes, it passes the company id resolved
	 * from the sigla along with the index id.
	 */
	@DeleteMapping("{empresa}/indices/{idIndice}")
	@Operation(summary = "Deleta o índice priorização da demanda de acordo com seu ID.")
	public ResponseEntity<Boolean> deleteIndicePriorizacao(
			@PathVariable(name = "empresa", required = true) String empresa,
			@PathVariable(name = "idIndice", required = true) Integer idIndice,
			HttpServletRequest request) throws BusinessException {
		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null) {
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
		}
		try {
			logger.debug("deleteIndicePriorizacao({})", idIndice);

			Empresa empresaDB = coreService.getEmpresaBySigla(empresa);
			if (empresaDB == null) {
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Empresa não encontrada.");
			}

			demandaService.deleteIndice(idIndice, empresaDB.getId());
			return new ResponseEntity<>(true, HttpStatus.OK);
		} catch (BusinessException bizExc) {
			logger.error("BizExc.deleteIndicePriorizacao", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}

	/**
	 * Deletes a demand of the company. The service also receives the stored user's id and the
	 * client address from getRemoteAddr with the ids.
	 */
	@DeleteMapping("{empresa}/demandas/{idDemanda}")
	@Operation(summary = "Deleta a demanda de acordo com seu ID.")
	public ResponseEntity<Boolean> deleteDemanda(
			@PathVariable(name = "empresa", required = true) String empresa,
			@PathVariable(name = "idDemanda", required = true) Integer idDemanda,
			HttpServletRequest request) throws BusinessException {
		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null) {
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
		}
		PublicUser usr = this.segurancaService.getUsuarioByLogin(usuario.getLogin());
		if (usr == null) {
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário não encontrado para o Login informado.");
		}
		try {
			logger.debug("deleteDemanda({})", idDemanda);

			Empresa empresaDB = coreService.getEmpresaBySigla(empresa);
			if (empresaDB == null) {
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Empresa não encontrada.");
			}

			demandaService.deleteDemanda(idDemanda, empresaDB.getId(), usr.getId(), request.getRemoteAddr());
			return new ResponseEntity<>(true, HttpStatus.OK);
		} catch (BusinessException bizExc) {
			logger.error("BizExc.deleteDemanda", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}

	/**
	 * Lists the company's frequently asked questions, narrowed by the optional raw 'search'
	 * parameter.
	 */
	@GetMapping("/{empresa}/perguntasFrequentes")
	@Operation(summary = "Consulta as perguntas frequentes de acordo com a empresa")
	@ResponseBody
	public ResponseEntity<List<PerguntaFrequente>> findPerguntasFrequentes(HttpServletRequest request,
			@PathVariable(name = "empresa", required = true) String empresa) {
		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null) {
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
		}
		logger.debug("Executando findStatus(emp={})...", empresa);
		try {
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
	 * Saves a 'Fale Conosco' contact form from the JSON body under the stored user's id and
	 * answers 201.
	 */
	@PostMapping("/faleConosco")
	@Operation(summary = "Salva o formulário de Fale Conosco de acordo com seu payload")
	public ResponseEntity<FaleConosco> saveFaleConosco(@RequestBody FaleConosco faleConosco,
			HttpServletRequest request) throws BusinessException {
		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null) {
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
		}
		PublicUser usr = this.segurancaService.getUsuarioByLogin(usuario.getLogin());
		if (usr == null) {
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário não encontrado para o Login informado.");
		}
		try {
			logger.debug("saveFaleConosco({})", faleConosco);
			FaleConosco saved = this.demandaService.saveFaleConosco(faleConosco, usr.getId());
			return new ResponseEntity<>(saved, HttpStatus.CREATED);
		} catch (BusinessException bizExc) {
			logger.error("BizExc.saveFaleConosco", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}

	/**
	 * Lists the attachments of one demand of the company; the path variables are bound by their
	 * parameter names.
	 */
	@GetMapping("/{empresa}/{idDemanda}/anexos")
	@Operation(summary = "Lista os anexos da Demanda")
	@ResponseBody
	public ResponseEntity<List<DemandaAnexo>> findAnexos(HttpServletRequest request,
			@PathVariable String empresa, @PathVariable Integer idDemanda) {

		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null) {
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
		}
		logger.debug("Executando findAnexos(emp={},idDemanda={})...", empresa, idDemanda);
		try {
			Empresa empresaDB = coreService.getEmpresaBySigla(empresa);
			if (empresaDB == null) {
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Empresa não encontrada.");
			}

			List<DemandaAnexo> anexos = this.demandaService.findAnexos(empresaDB.getId(), idDemanda);
			return new ResponseEntity<>(anexos, HttpStatus.OK);
		} catch (BusinessException bizExc) {
			logger.error("bizExc.findAnexos", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}

	/**
	 * Stores one proof file for a demand and answers with the identifier string returned by
	 * saveAnexo.
	 */
	@PostMapping(consumes = MediaType.MULTIPART_FORM_DATA_VALUE, value = "/{empresa}/{idDemanda}/anexos/comprovantes")
	@Operation(summary = "Inclui o comprovante na Demanda informada")
	@ResponseBody
	public ResponseEntity<String> adicionarComprovante(HttpServletRequest request,
			@PathVariable String empresa,
			@PathVariable Integer idDemanda,
			@RequestParam(required = false) MultipartFile file) {

		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null) {
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
		}
		logger.debug("Executando adicionarComprovante(emp={},idDemanda={})...", empresa, idDemanda);
		// A missing file is rejected before any stream is opened or any company lookup is made.
		if (file == null) {
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Arquivo não informado.");
		}
		try {
			// try-with-resources closes the upload stream after saveAnexo returns or fails. The
			// company check runs inside it, so an unknown sigla also closes the stream.
			try (InputStream istream = file.getInputStream()) {
				Empresa empresaDB = coreService.getEmpresaBySigla(empresa);
				if (empresaDB == null) {
					throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Empresa não encontrada.");
				}
				UploadedFileInfo fileInfo = new UploadedFileInfo(file.getOriginalFilename(), file.getContentType(),
						file.getSize(),
						istream);
				// The attachment type code passed for every proof is always "CMP". The token login
				// is recorded as the uploader.
				String guid = demandaService.saveAnexo(empresaDB.getId(), idDemanda, "CMP", usuario.getLogin(),
						fileInfo);
				// A null or empty identifier from the service is treated as a failed insert and
				// answered with 400.
				if ((guid == null) || guid.isEmpty()) {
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

	/* APIs PÚBLICAS (SEM AUTENTICAÇÃO) */
	@GetMapping("/public")
	@Operation(summary = "Consulta pública de todas as demandas (sem autenticação)")
	@ResponseBody
	public ResponseEntity<Map<String, Object>> findDemandasPublicas(
			@RequestParam(name = "titulo", required = false, defaultValue = "") String titulo,
			@RequestParam(name = "tipo", required = false, defaultValue = "0") Integer tipo,
			@RequestParam(name = "area", required = false, defaultValue = "0") Integer area,
			@RequestParam(name = "objetivo", required = false, defaultValue = "0") Integer objetivo,
			@RequestParam(name = "cidade", required = false, defaultValue = "0") Integer cidade,
			@RequestParam(name = "trecho", required = false, defaultValue = "0") Integer trecho,
			@RequestParam(name = "status", required = false, defaultValue = "0") Integer status,
			@RequestParam(name = "dataInicial", required = false) String dataInicialStr,
			@RequestParam(name = "dataFinal", required = false) String dataFinalStr) {
		
		// Public search across all companies, with no token read. Filters work as in findDemandas,
		// plus an optional day range in dd/MM/yyyy. Only demands of the DEMANDA group with publica
		// 1 are requested, and there is no status-code restriction.
		logger.debug("Executando findDemandasPublicas para todas as empresas...");
		
		try {
			// Recupera todas as empresas
			List<Empresa> empresas = this.coreService.findEmpresas(null, null);
			// With no companies at all, the search fails with 400 instead of returning an empty
			// result.
			if (empresas == null || empresas.isEmpty()) {
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Nenhuma empresa encontrada.");
			}
			
			// Every company's id goes into the filter, so a single query covers them all.
			List<Integer> empIds = empresas.stream()
					.map(Empresa::getId)
					.collect(Collectors.toList());
			
			// Ajusta os parâmetros nulos/vazios
			area = (area == 0 ? null : area);
			// The same zero sentinel as in findDemandas: 0 means no filter and becomes null.
			tipo = (tipo == 0 ? null : tipo);
			objetivo = (objetivo == 0 ? null : objetivo);
			cidade = (cidade == 0 ? null : cidade);
			trecho = (trecho == 0 ? null : trecho);
			status = (status == 0 ? null : status);
			
			// singletonList gives a fixed one-element list, or null when the filter is absent.
			List<Integer> statusList = (status != null) ? Collections.singletonList(status) : null;
			List<Integer> areasList = (area != null) ? Collections.singletonList(area) : null;
			List<Integer> tiposList = (tipo != null) ? Collections.singletonList(tipo) : null;
			List<Integer> objetivosList = (objetivo != null) ? Collections.singletonList(objetivo) : null;
			List<Integer> cidadesList = (cidade != null) ? Collections.singletonList(cidade) : null;
			// statusCodes stays null, so the public search does not restrict demands by status
			// code.
			List<Character> statusCodes = null;
			
			// Processa as datas se fornecidas
			LocalDateTime dataInicial = null;
			// The start date covers the whole day: ' 00:00:00' is appended before parsing.
			// Anything that is not dd/MM/yyyy gives 400.
			if (dataInicialStr != null && !dataInicialStr.isEmpty()) {
				try {
					dataInicial = LocalDateTime.parse(dataInicialStr + " 00:00:00", 
						DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss"));
				} catch (DateTimeParseException e) {
					throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Formato de Data Inicial inválido. Use dd/MM/yyyy.");
				}
			}
			
			LocalDateTime dataFinal = null;
			if (dataFinalStr != null && !dataFinalStr.isEmpty()) {
				try {
					// The end date gets ' 23:59:59' appended, so demands from anywhere on that
					// last day are included.
					dataFinal = LocalDateTime.parse(dataFinalStr + " 23:59:59", 
						DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss"));
				} catch (DateTimeParseException e) {
					throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Formato de Data Final inválido. Use dd/MM/yyyy.");
				}
			}
			
			// publica is fixed to 1 here, unlike the authenticated search where it is optional.
			List<Demanda> demandas = this.demandaService.findDemandasWithDate(empIds, titulo, null, dataInicial, dataFinal,
					statusCodes, "stat.descricao, tipo.descricao, area.descricao, dem.titulo", areasList, objetivosList,
					statusList, tiposList, cidadesList, null, trecho, null, TipoDemanda.DEMANDA.getCode(), 1, true);
			logger.debug("demandas.size={}", demandas.size());
			// The shared processarDemandas builds the same four response keys as the authenticated
			// list.
			Map<String, Object> mapData = processarDemandas(demandas);
			return new ResponseEntity<>(mapData, HttpStatus.OK);
		} catch (BusinessException bizExc) {
			logger.error("BizExc.findDemandasPublicas", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}
	
	/**
	 * Builds the map that the public search returns: a status legend, the demands, the distinct
	 * roads and all their coordinates. Nested roads and area responsibles are removed from each
	 * demand, and a 'Em Avaliação' entry stands in when there are no demands.
	 */
	private Map<String, Object> processarDemandas(List<Demanda> demandas) {
		Map<String, Object> mapData = new HashMap<>();
		Map<Integer, Rodovia> mapRodovias = new HashMap<>();
		
		// A HashSet removes duplicates through equals and hashCode, so the legend order is not the
		// order in which statuses first appear.
		Set<DemandaStatus> statusInfo = new HashSet<>();
		
		for (Demanda demanda : demandas) {
			statusInfo.add(demanda.getStatusInfo());
			// The stretch and the area are null-checked before they are trimmed, so demands
			// without them are still accepted.
			if (demanda.getTrecho() != null) {
				demanda.getTrecho().setRodovia(null);
			}
			if (demanda.getAreaEmpresa() != null) {
				demanda.getAreaEmpresa().setResponsavel(null);
			}
			if (demanda.getIdRodovia() != null) {
				// Roads are keyed by id, so each road is fetched and sent once however many
				// demands lie on it.
				mapRodovias.put(demanda.getIdRodovia(), demanda.getRodovia());
			}
		}
		// With no demands, the legend gets the synthetic id 0 'Em Avaliação' entry, as in
		// findDemandas.
		if (statusInfo.isEmpty()) {
			DemandaStatus statusItem = new DemandaStatus();
			statusItem.setId(0);
			statusItem.setDescricao("Em Avaliação");
			statusInfo.add(statusItem);
		}
		
		List<RodoviaCoordenada> coordenadas = new ArrayList<>();
		for (Integer idRodovia : mapRodovias.keySet()) {
			coordenadas.addAll(this.cadastroService.findCoordenadas(idRodovia, null, null));
		}
		
		// The set and the map values are copied into lists for serialisation.
		mapData.put("status", new ArrayList<>(statusInfo));
		mapData.put("demandas", demandas);
		mapData.put("rodovias", new ArrayList<>(mapRodovias.values()));
		mapData.put("coordenadas", coordenadas);
		
		return mapData;
	}

	/**
	 * Public version of the company road list. No token is read, and only an unknown sigla gives
	 * 400.
	 */
	@GetMapping("/public/{empresa}/rodovias")
	@Operation(summary = "Consulta as rodovias de acordo com a empresa (Sigla) - Público")
	@ResponseBody
	public ResponseEntity<List<Rodovia>> findRodoviasDemandasPublic(
			@PathVariable(name = "empresa", required = true) String empresa) {
		
		logger.debug("Executando findRodovias(emp={})...", empresa);
		try {
			Empresa empresaDB = coreService.getEmpresaBySigla(empresa);
			if (empresaDB == null) {
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Empresa não encontrada.");
			}

			List<Rodovia> rodovias = this.cadastroService.findRodovias(null, empresaDB.getId(), null);

			return new ResponseEntity<>(rodovias, HttpStatus.OK);
		} catch (BusinessException bizExc) {
			logger.error("BizExc.findRodovias", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}

	/**
	 * Public status list. Here 'search' is bound as an optional request parameter rather than read
	 * from the raw request.
	 */
	@GetMapping("/public/{empresa}/status")
	@Operation(summary = "Consulta os status da demanda de acordo com a empresa (sigla) - Público")
	@ResponseBody
	public ResponseEntity<List<DemandaStatus>> findStatusDemandasPublic(
			@PathVariable(name = "empresa", required = true) String empresa,
			@RequestParam(name = "search", required = false) String search) {
		
		logger.debug("Executando findStatus(emp={})...", empresa);
		try {
			Empresa empresaDB = coreService.getEmpresaBySigla(empresa);
			if (empresaDB == null) {
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Empresa não encontrada.");
			}

			List<DemandaStatus> status = this.demandaService.findStatus(empresaDB.getId(), search);

			return new ResponseEntity<>(status, HttpStatus.OK);
		} catch (BusinessException bizExc) {
			logger.error("BizExc.findStatus", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}

	/**
	 * Public type list, with the same findTipos arguments as the authenticated version.
	 */
	@GetMapping("/public/{empresa}/tipos")
	@Operation(summary = "Consulta os tipos da demanda de acordo com a empresa (sigla) - Público")
	@ResponseBody
	public ResponseEntity<List<DemandaTipo>> findTiposDemandasPublic(
			@PathVariable(name = "empresa", required = true) String empresa,
			@RequestParam(name = "search", required = false) String search) {
		
		logger.debug("Executando findTipos(emp={})...", empresa);
		try {
			Empresa empresaDB = coreService.getEmpresaBySigla(empresa);
			if (empresaDB == null) {
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Empresa não encontrada.");
			}

			List<DemandaTipo> tipos = this.demandaService.findTipos(empresaDB.getId(), null, search);

			return new ResponseEntity<>(tipos, HttpStatus.OK);
		} catch (BusinessException bizExc) {
			logger.error("BizExc.findAreas", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}

	/**
	 * Public area list, filtered by the optional bound 'search' parameter.
	 */
	@GetMapping("/public/{empresa}/areas")
	@Operation(summary = "Consulta as áreas da demanda conforme Empresa (Sigla) - Público")
	@ResponseBody
	public ResponseEntity<List<DemandaArea>> findAreasDemandasPublic(
			@PathVariable(name = "empresa", required = true) String empresa,
			@RequestParam(name = "search", required = false) String search) {
		
		logger.debug("Executando findAreas...");
		try {
			Empresa empresaDB = coreService.getEmpresaBySigla(empresa);
			if (empresaDB == null) {
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Empresa não encontrada.");
			}

			List<DemandaArea> areas = this.demandaService.findAreas(empresaDB.getId(), search);

			return new ResponseEntity<>(areas, HttpStatus.OK);
		} catch (BusinessException bizExc) {
			logger.error("BizExc.findAreas", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}

	/**
	 * Public objective list, with the same service call as the authenticated version.
	 */
	@GetMapping("/public/{empresa}/objetivos")
	@Operation(summary = "Consulta os objetivos de acordo com a empresa (sigla) - Público")
	@ResponseBody
	public ResponseEntity<List<DemandaObjetivo>> findObjetivosDemandaPublic(
			@PathVariable(name = "empresa", required = true) String empresa,
			@RequestParam(name = "search", required = false) String search) {
		
		logger.debug("Executando findObjetivosDemanda(emp={})...", empresa);
		try {
			Empresa empresaDB = coreService.getEmpresaBySigla(empresa);
			if (empresaDB == null) {
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Empresa não encontrada.");
			}

			List<DemandaObjetivo> objetivos = this.demandaService.findObjetivos(empresaDB.getId(), search, null);

			return new ResponseEntity<>(objetivos, HttpStatus.OK);
		} catch (BusinessException bizExc) {
			logger.error("BizExc.findObjetivosDemanda", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}

	/**
	 * Public counterpart of findDadosGeraisDemanda that builds the same blanked lookup lists. It
	 * differs in two ways: objectives are requested with the DEMANDA group code, and the company's
	 * numeric id is added to the response.
	 */
	@GetMapping("/public/{empresa}/dados")
	@Operation(summary = "Consulta dados gerais da demanda de acordo com a empresa (sigla) - Público")
	@ResponseBody
	public ResponseEntity<Map<String, Object>> findDadosGeraisDemandaPublic(
			@PathVariable(name = "empresa", required = true) String empresa) {
		
		logger.debug("Executando findDados(emp={})...", empresa);
		try {
			Empresa empresaDB = coreService.getEmpresaBySigla(empresa);
			if (empresaDB == null) {
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Empresa não encontrada.");
			}

			// Áreas
			List<DemandaArea> areas = this.demandaService.findAreas(empresaDB.getId(), null);
			if (areas != null) {
				for (DemandaArea area : areas) {
					area.setDatHorCadastro(null);
					area.setIdUsuarioIns(null);
					area.setDatHorAlteracao(null);
					area.setIdUsuarioUpd(null);
				}
			}

			// Rodovias
			List<Rodovia> rodovias = this.cadastroService.findRodovias(null, empresaDB.getId(), null);

			// Trechos
			List<Trecho> trechosRodovias = this.cadastroService.findTrechosByRodovias(rodovias);
			List<Trecho> trechos = new ArrayList<>();
			if (trechosRodovias != null) {
				for (Trecho trecho : trechosRodovias) {
					trecho.setDatHorCadastro(null);
					trecho.setIdUsuarioIns(null);
					trecho.setDatHorAlteracao(null);
					trecho.setIdUsuarioUpd(null);
					trechos.add(trecho);
				}
			}

			// Cidades
			List<TrechoCidade> cidadesDemanda = this.cadastroService.findCidadesTrechoByEmpresa(rodovias);
			List<TrechoCidade> cidades = new ArrayList<>();
			if (cidadesDemanda != null) {
				for (TrechoCidade cidDem : cidadesDemanda) {
					cidDem.setDatHorCadastro(null);
					cidDem.setIdUsuarioIns(null);
					cidDem.setDatHorAlteracao(null);
					cidDem.setIdUsuarioUpd(null);
					cidades.add(cidDem);
				}
			}

			// Objetivos
			List<DemandaObjetivo> objetivos = this.demandaService.findObjetivos(empresaDB.getId(), null, TipoDemanda.DEMANDA.getCode());
			// Objectives are blanked in place and sorted by grupo and then descricao, as in the
			// authenticated version.
			if (objetivos != null) {
				for (DemandaObjetivo obj : objetivos) {
					obj.setDatHorCadastro(null);
					obj.setIdUsuarioIns(null);
					obj.setDatHorAlteracao(null);
					obj.setIdUsuarioUpd(null);
				}

				Collections.sort(objetivos, new Comparator<DemandaObjetivo>() {
					@Override
					public int compare(DemandaObjetivo o1, DemandaObjetivo o2) {
						int iCmp = o1.getGrupo().compareTo(o2.getGrupo());
						if (iCmp == 0) {
							iCmp = o1.getDescricao().compareTo(o2.getDescricao());
						}
						return iCmp;
					}
				});
			}

			// Tipos
			List<DemandaTipo> tipos = this.demandaService.findTipos(empresaDB.getId(), null, null);
			// The nested objective of each type is blanked as well.
			if (tipos != null) {
				for (DemandaTipo tipo : tipos) {
					tipo.setDatHorCadastro(null);
					tipo.setIdUsuarioIns(null);
					tipo.setDatHorAlteracao(null);
					tipo.setIdUsuarioUpd(null);
					if (tipo.getObjetivo() != null) {
						DemandaObjetivo obj = tipo.getObjetivo();
						obj.setDatHorCadastro(null);
						obj.setIdUsuarioIns(null);
						obj.setDatHorAlteracao(null);
						obj.setIdUsuarioUpd(null);
					}
				}
			}

			// Status
			List<DemandaStatus> status = this.demandaService.findStatus(empresaDB.getId(), null);
			if (status != null) {
				for (DemandaStatus statusItem : status) {
					statusItem.setDatHorCadastro(null);
					statusItem.setIdUsuarioIns(null);
					statusItem.setDatHorAlteracao(null);
					statusItem.setIdUsuarioUpd(null);
				}
			}

			List<Map<String, Object>> sentidos = new ArrayList<Map<String, Object>>();
			for (TipoSentido sentido : TipoSentido.values()) {
				Map<String, Object> sentidoMap = new HashMap<String, Object>();
				sentidoMap.put("code", sentido.getCode());
				sentidoMap.put("descricao", sentido.getDescricao());
				sentidos.add(sentidoMap);
			}

			Map<String, Object> values = new HashMap<String, Object>();
			// The numeric company id is returned so that the client can call getDemandaPublic,
			// which takes the id instead of the sigla.
			values.put("idEmpresa", empresaDB.getId());
			values.put("areas", areas);
			values.put("cidades", cidades);
			values.put("rodovias", rodovias);
			values.put("trechos", trechos);
			values.put("tipos", tipos);
			values.put("status", status);
			values.put("objetivos", objetivos);
			values.put("sentidos", sentidos);

			return new ResponseEntity<>(values, HttpStatus.OK);
		} catch (BusinessException bizExc) {
			logger.error("BizExc.findAreas", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}

	/**
	 * Public view of one demand, addressed by the numeric company id. It returns only PUBLICO
	 * history entries, hides the author of anything flagged anonymous, and adds the GUT data, the
	 * company name and sigla, the road segment and the city.
	 */
	@GetMapping("/public/{idEmpresa}/{idDemanda}")
	@Operation(summary = "Carrega a demanda de acordo com o identificador da demanda - Público")
	@ResponseBody
	public ResponseEntity<Map<String, Object>> getDemandaPublic(HttpServletRequest request,
			@PathVariable(name = "idEmpresa", required = true) Integer idEmpresa,
			@PathVariable(name = "idDemanda", required = true) Integer idDemanda) {
		logger.debug("Executando getDemandaPublic(idDemanda={}, idEmpresa={})...", idDemanda, idEmpresa);
		try {
			// The optional versao parameter is passed to both the demand lookup and the GUT
			// calculation; a non-numeric value is not caught here.
			String param = request.getParameter("versao");
			Integer versao = null;
			if (param != null) {
				versao = Integer.valueOf(param);
			}
			Map<String, Object> data = new HashMap<String, Object>();
			Demanda demanda = this.demandaService.getDemandaPublicaById(idEmpresa, idDemanda, versao);
			// getDemandaPublicaById returning null becomes 400 'Demanda não encontrada'.
			if (demanda == null) {
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Demanda não encontrada.");
			}
			data.put("demanda", demanda);
			
			// Calcula matriz GUT automaticamente
			try {
				// GUT data goes under 'dadosGerenciais' here, not 'matrizGut' as in getDemanda.
				// Its failures only log a warning.
				DemandaMatrizGutDTO gutData = this.demandaService.calcularMatrizGut(idEmpresa, idDemanda, versao);
				data.put("dadosGerenciais", gutData);
			} catch (Exception e) {
				logger.warn("Erro ao calcular matriz GUT para demanda pública {}: {}", idDemanda, e.getMessage());
				// Não falha a requisição por causa disso
			}
			
			// Adiciona o nome da empresa
			Empresa empresa = this.coreService.getEmpresaById(idEmpresa);
			// The company name falls back to an empty string when the company or its nome fantasia
			// is missing.
			if (empresa != null && empresa.getNomeFantasia() != null) {
				data.put("empresaNome", empresa.getNomeFantasia());
			} else {
				data.put("empresaNome", "");
			}
			data.put("empresaSigla", empresa.getSigla());
			
			// Para demandas públicas anônimas, não mostra o usuário
			if (demanda.getIndAnonimo() != null && demanda.getIndAnonimo().equals('1')) {
				// A demand flagged '1' as anonymous loses its user object and user id before it is
				// serialised.
				demanda.setUsuario(null);
				demanda.setIdUsuarioDemanda(null);
			}
			
			// Only PUBLICO history entries are requested, using the company id stored in the
			// demand's own id.
			List<DemandaHistorico> historicosPublicos = this.demandaService.findHistoricos(idDemanda,
					demanda.getId().getIdEmpresa(), TipoAcessoHistorico.PUBLICO);
			
			// Também anonimiza os históricos
			if (historicosPublicos != null && !historicosPublicos.isEmpty()) {
				for (DemandaHistorico hist : historicosPublicos) {
					if (hist.getIndAnonimo() != null && hist.getIndAnonimo().equals('1')) {
						hist.setUsuario(null);
						hist.setIdUsuarioHistorico(null);
					}
					
					// Carrega os dados do anexo do GED se houver
					if (hist.getIdAnexo() != null && hist.getIdAnexo() > 0) {
						// An attachment is loaded only for ids above zero. A null result leaves
						// the entry without one; this call has no local exception handling.
						Anexo anexoGed = 
								this.gedService.getAnexoById(demanda.getId().getIdEmpresa(), hist.getIdAnexo());
						if (anexoGed != null) {
							hist.setAnexo(anexoGed);
						}
					}
				}
			}
			
			// The history list is logged at debug level before it is added under 'historicos'.
			logger.debug("DEBUG REST: historicos={}", historicosPublicos);
			data.put("historicos", historicosPublicos);
			if (demanda != null) {
				// Lane resolution is the same as in getDemanda: a number, then the TipoFaixa code,
				// then 1.
				int faixaInt = 1;
				try {
					faixaInt = Integer.valueOf(demanda.getFaixa());
				} catch (NumberFormatException nmfExc1) {
					TipoFaixa faixaCode = TipoFaixa.fromText(demanda.getFaixa());
					if (faixaCode != null) {
						try {
							faixaInt = Integer.valueOf(faixaCode.getCode());
						} catch (NumberFormatException nmfExc2) {
							faixaInt = 1;
						}
					} else {
						faixaInt = 1;
					}
				}
				// Only the first matching segment is blanked and returned as 'segmento'; the city
				// is then added when the demand has one.
				List<TrechoSegmento> segtos = cadastroService.findSegmentosByTrecho(demanda.getIdTrecho(),
						faixaInt, demanda.getKmInicial(), demanda.getKmFinal());
				if (segtos != null && !segtos.isEmpty()) {
					TrechoSegmento segto = segtos.get(0);
					segto.setDatHorCadastro(null);
					segto.setIdUsuarioIns(null);
					segto.setDatHorAlteracao(null);
					segto.setIdUsuarioUpd(null);
					data.put("segmento", segto);
				}
					// Recupera a Cidade caso tenha sido informada
					if (demanda.getIdCidade() != null) {
						Cidade cidade = this.cadastroService.getCidadeById(demanda.getIdCidade());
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
	 * Returns the option lists for the 'Informações Gerais' form of one company, addressed by
	 * numeric id. viabilidade comes from the enum, tipoPleito from the objectives,
	 * diretoriaResponsavel from the sector entities, parteInteressada from the users, and status
	 * from the company's statuses. prazo is always null.
	 */
	@GetMapping("/{idEmpresa}/informacoesGerais")
	@Operation(summary = "Retorna as opções para os campos do formulário de Informações Gerais")
	@ResponseBody
	public ResponseEntity<Map<String, Object>> getInformacoesGerais(HttpServletRequest request,
			@PathVariable Integer idEmpresa) {
		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null) {
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
		}

		logger.debug("Executando getInformacoesGerais(idEmpresa={})...", idEmpresa);

		try {
			Map<String, Object> opcoes = new HashMap<>();

			// Viabilidade
			List<Map<String, Object>> opcoesViabilidade = new ArrayList<>();
			// Viability options come from TipoViabilidade, as code and descricao maps, in enum
			// order.
			for (TipoViabilidade tipo : TipoViabilidade.values()) {
				Map<String, Object> opcao = new HashMap<>();
				opcao.put("code", tipo.getCode());
				opcao.put("descricao", tipo.getDescricao());
				opcoesViabilidade.add(opcao);
			}
			opcoes.put("viabilidade", opcoesViabilidade);

			// Status e objetivos
			List<DemandaStatus> status = demandaService.findStatus(idEmpresa, null);
			// Statuses and objectives are fetched up front. A BusinessException from either fails
			// the whole request with 400.
			List<DemandaObjetivo> objetivos = demandaService.findObjetivos(idEmpresa, null, null);
			
			// Usando objetivos como TIPO DE PLEITO
			List<Map<String, Object>> opcoesTipoPleito = new ArrayList<>();
			if (objetivos != null) {
				// Each objective becomes an option with id and descricao, and serves as a 'tipo de
				// pleito'.
				for (DemandaObjetivo obj : objetivos) {
					Map<String, Object> opcao = new HashMap<>();
					opcao.put("id", obj.getId());
					opcao.put("descricao", obj.getDescricao());
					opcoesTipoPleito.add(opcao);
				}
			}
			opcoes.put("tipoPleito", opcoesTipoPleito);

			// Usando Setores e Entidades como DIRETORIA RESPONSÁVEL
			List<Map<String, Object>> opcoesDiretoria = new ArrayList<>();
			// Any failure loading sector entities is only logged and leaves diretoriaResponsavel
			// empty.
			try {
				List<SetorEntidade> setoresEntidades = 
					cadastroService.findSetoresEntidades(null);
				if (setoresEntidades != null) {
					for (SetorEntidade setorEntidade : setoresEntidades) {
						Map<String, Object> opcao = new HashMap<>();
						opcao.put("id", setorEntidade.getId());
						// The option shows only the sigla, and 'tipo' marks the option as coming
						// from setorEntidade.
						opcao.put("descricao", setorEntidade.getSigla()); // Apenas a sigla
						opcao.put("tipo", "setorEntidade");
						opcoesDiretoria.add(opcao);
					}
				}
			} catch (Exception e) {
				logger.warn("Erro ao buscar setores entidades: {}", e.getMessage());
			}
			opcoes.put("diretoriaResponsavel", opcoesDiretoria);

			// Usando Usuários como PARTE INTERESSADA
			List<Map<String, Object>> opcoesParteInteressada = new ArrayList<>();
			try {
				// Users are listed with findUsuarios(null, false). A failure is only logged, and
				// parteInteressada then stays empty.
				List<Usuario> usuarios = 
					segurancaService.findUsuarios(null, false);
				if (usuarios != null) {
					for (Usuario user : usuarios) {
						Map<String, Object> opcao = new HashMap<>();
						opcao.put("id", user.getId());
						opcao.put("descricao", user.getNome());
						opcao.put("email", user.getEmail());
						opcoesParteInteressada.add(opcao);
					}
				}
			} catch (Exception e) {
				logger.warn("Erro ao buscar usuários: {}", e.getMessage());
			}
			opcoes.put("parteInteressada", opcoesParteInteressada);

			// Status
			List<Map<String, Object>> opcoesStatus = new ArrayList<>();
			// Each status becomes an option with id and descricao; a null list from the service
			// yields an empty list.
			if (status != null) {
				for (DemandaStatus st : status) {
					Map<String, Object> opcao = new HashMap<>();
					opcao.put("id", st.getId());
					opcao.put("descricao", st.getDescricao());
					opcoesStatus.add(opcao);
				}
			}
			opcoes.put("status", opcoesStatus);

			// Prazo retorna nulo
			opcoes.put("prazo", null);

			return new ResponseEntity<>(opcoes, HttpStatus.OK);
		} catch (BusinessException bizExc) {
			logger.error("BizExc.getInformacoesGerais", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}

	/**
	 * Returns the GUT management data for every demand of the company given by numeric id, with
	 * blank text fields replaced by 'Não definido'.
	 */
	@GetMapping("/{idEmpresa}/dadosGerenciaisAll")
	@Operation(summary = "Exibe dados Gerenciais para todas as demandas da empresa")
	@ResponseBody
	public ResponseEntity<List<DemandaMatrizGutDTO>> calcularMatrizGutEmpresa(HttpServletRequest request,
			@PathVariable Integer idEmpresa) {
		
		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null) {
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
		}

		logger.debug("Executando calcularMatrizGutEmpresa(idEmpresa={})...", idEmpresa);

		try {
			List<DemandaMatrizGutDTO> resultados = demandaService.calcularMatrizGutEmpresa(idEmpresa);
			
			// Garante que campos nulos ou vazios tenham valor padrão
			for (DemandaMatrizGutDTO resultado : resultados) {
				// Whitespace-only values count as blank because of trim. For example, '  ' becomes
				// 'Não definido', while 'Obra' is kept.
				if (resultado.getTipoPleito() == null || resultado.getTipoPleito().trim().isEmpty()) {
					resultado.setTipoPleito("Não definido");
				}
				if (resultado.getSubTipoPleito() == null || resultado.getSubTipoPleito().trim().isEmpty()) {
					resultado.setSubTipoPleito("Não definido");
				}
				if (resultado.getParteInteressadaResponsavel() == null || resultado.getParteInteressadaResponsavel().trim().isEmpty()) {
					resultado.setParteInteressadaResponsavel("Não definido");
				}
				if (resultado.getStatusDescricao() == null || resultado.getStatusDescricao().trim().isEmpty()) {
					resultado.setStatusDescricao("Não definido");
				}
			}
			
			return new ResponseEntity<>(resultados, HttpStatus.OK);
		} catch (BusinessException bizExc) {
			logger.error("BizExc.calcularMatrizGutEmpresa", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}

	@GetMapping("/{idEmpresa}/{idDemanda}/dadosGerenciais")
	@Operation(summary = "Calcula a matriz GUT para uma demanda específica")
	@ResponseBody
	public ResponseEntity<DemandaMatrizGutDTO> calcularMatrizGut(HttpServletRequest request,
			@PathVariable Integer idEmpresa,
			@PathVariable Integer idDemanda) {
		
		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null) {
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
		}

		logger.debug("Executando calcularMatrizGut(idEmpresa={}, idDemanda={})...", idEmpresa, idDemanda);

		try {
			// Buscar a versão atual da demanda primeiro
			Integer versao = demandaService.getLastVersao(idEmpresa, idDemanda);
			// The current version is looked up first. A null version means the demand does not
			// exist, which is answered with 400.
			if (versao == null) {
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Demanda não encontrada.");
			}
			
			// The GUT calculation always uses the latest version; no versao parameter is read
			// here.
			DemandaMatrizGutDTO resultado = demandaService.calcularMatrizGut(idEmpresa, idDemanda, versao);
			return new ResponseEntity<>(resultado, HttpStatus.OK);
		} catch (BusinessException bizExc) {
			logger.error("BizExc.calcularMatrizGut", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}

	/**
	 * Updates the GUT management data of a demand's latest version from the JSON body. The change
	 * is recorded under the stored user's id.
	 */
	@PutMapping("/{idEmpresa}/{idDemanda}/dadosGerenciais")
	@Operation(summary = "Atualiza os dados gerenciais de uma demanda específica")
	@ResponseBody
	public ResponseEntity<DemandaMatrizGutDTO> atualizarDadosGut(HttpServletRequest request,
			@PathVariable Integer idEmpresa,
			@PathVariable Integer idDemanda,
			@RequestBody DemandaMatrizGutDTO gutData) {
		
		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null) {
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
		}
		
		// The stored user confirms the login and supplies the author id passed to
		// atualizarDadosGut.
		PublicUser usr = this.segurancaService.getUsuarioByLogin(usuario.getLogin());
		if (usr == null) {
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário não encontrado para o Login informado.");
		}

		logger.debug("Executando atualizarDadosGut(idEmpresa={}, idDemanda={})...", idEmpresa, idDemanda);

		try {
			// Buscar a versão atual da demanda
			Integer versao = demandaService.getLastVersao(idEmpresa, idDemanda);
			// A missing latest version means the demand is unknown, which is answered with 400
			// before any update.
			if (versao == null) {
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Demanda não encontrada.");
			}
			
			DemandaMatrizGutDTO resultado = demandaService.atualizarDadosGut(idEmpresa, idDemanda, versao, gutData, usr.getId());
			return new ResponseEntity<>(resultado, HttpStatus.OK);
		} catch (BusinessException bizExc) {
			logger.error("BizExc.atualizarDadosGut", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}

	/**
	 * Partial update of a demand. The JSON body's field map goes to updateDemandaParcial
	 * unchanged, with the stored user's id as author, and the service's result string is returned
	 * with 200.
	 */
	@PatchMapping("/{idEmpresa}/{idDemanda}")
	@Operation(summary = "Atualiza os dados da demanda")
	public ResponseEntity<String> editDemanda(HttpServletRequest request, @PathVariable Integer idEmpresa,
			@PathVariable Integer idDemanda, @RequestBody Map<String, Object> campos) throws BusinessException {
		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null) {
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
		}
		PublicUser usr = this.segurancaService.getUsuarioByLogin(usuario.getLogin());
		if (usr == null) {
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário não encontrado para o Login informado.");
		}

		logger.debug("Executando atualizarDemanda(idEmpresa={}, idDemanda={})...", idEmpresa, idDemanda);

		try {
			// The service decides which keys of the map are applied; a BusinessException gives 400
			// with its message.
			String resultado = this.demandaService.updateDemandaParcial(campos, idDemanda, idEmpresa, usr.getId());
			return new ResponseEntity<>(resultado, HttpStatus.OK);
		} catch (BusinessException bizExc) {
			logger.error("BizExc.atualizarDemanda", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}

	/**
	 * Builds the fixed list of junction (alça) names; no token is read. Each loop yields 9 entries
	 * (100 to 900 in steps of 100), 18 in total, so i=300 gives 'RAMO_300' mapped to 'Ramo 300'.
	 */
	@GetMapping("/getNomenclaturaAlca")
	@Operation(summary = "Recupera a lista de nomenclaturaAlca")
	public HashMap<String, String> getNomenclaturaAlca() {
		HashMap<String, String> output = new HashMap<>();
		// Key order in the returned HashMap is unspecified, so clients should not depend on it.
		for (int i = 100; i <= 900; i+=100)
			output.put("RAMO_"+i, "Ramo "+i);
		for (int i = 100; i <= 900; i+=100)
			output.put("ROTATORIA_"+i, "Rotatória "+i);
		return output;
	}
}
