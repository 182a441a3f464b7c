/*
 * Serves the REST endpoints for demands of the FAIXA_DOMINIO group: listing and filtering them,
 * loading one with its segment and city, creating one from a multipart form, publishing history
 * entries and attachments, exporting PDF reports, and maintaining the group's objectives. Each
 * public endpoint first reads the caller with the inherited getUsuarioByJWT and answers 401 when
 * that yields null. It then resolves the company through resolveEmpresa, which prefers the
 * request's host over the path sigla, and delegates to DemandaService, CadastroService or
 * SegurancaService. Most endpoints turn a BusinessException into a 400 carrying its message.
 * loadHistoricosDemanda applies the per-user-type visibility rules, and getDemanda,
 * adicionarHistorico and exportaComunicacoes all go through it, so a history list or report only
 * ever shows entries the caller may see.
 */
package br.com.galmetec.gesconsys.rest;

import br.com.galmetec.gesconsys.beans.demanda.DemandaAnexo;
import br.com.galmetec.gesconsys.beans.demanda.DemandaHistorico;
import br.com.galmetec.gesconsys.beans.demanda.TipoAcessoHistorico;
import br.com.galmetec.gesconsys.beans.demanda.TipoDemanda;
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
import br.com.galmetec.gesconsys.reports.demandas.RelatorioComunicacaoPdf;
import br.com.galmetec.gesconsys.reports.demandas.RelatorioReciboProtocoloPdf;
import br.com.galmetec.gesconsys.utils.io.UploadedFileInfo;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.NumberFormat;
import java.text.ParseException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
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
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.server.ResponseStatusException;

/**
 * Spring REST controller whose routes all sit under /api/faixasDominio; getUsuarioByJWT is not
 * declared here and comes from BaseRestService.
 */
@RestController
@Tag(name="faixasDominio", description="REST Services para faixas de domínio")
@RequestMapping("/api/faixasDominio")
public class FaixasDominioRestServices extends BaseRestService {
	
	private final static Logger logger = LoggerFactory.getLogger(FaixasDominioRestServices.class);
	/**
	 * Accepts a date, a space, then a time to the second, optionally followed by a dot with a
	 * fraction of one to nine digits and an optional zone offset; the parsed offset does not shift
	 * the resulting LocalDateTime. Used only for the datHorSolicitacao form field in
	 * createDemanda.
	 */
	private final static DateTimeFormatter dataHoraFmt = 
			DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss[.[SSSSSSSSS][SSSSSSSS][SSSSSSS][SSSSSS][SSSSS][SSSS][SSS][SS][S]][X]");
	
	/**
	 * Field-injected services; coreService and gedService are also handed to the PDF report
	 * classes in the export endpoints.
	 */
	@Autowired
	private CoreService coreService;
	@Autowired
	private CadastroService cadastroService;
	@Autowired
	private DemandaService demandaService;
	@Autowired 
	private GedService gedService;
	
	@Autowired
	private SegurancaService segurancaService;
	
	/**
	 * Lists the company's FAIXA_DOMINIO demands using optional single-value filters, and returns a
	 * map with the demands, the distinct statuses found among them, the distinct highways those
	 * demands reference and the coordinates of those highways. Every numeric filter defaults to 0,
	 * meaning no filter, and publica defaults to -1, also meaning no filter.
	 */
	@GetMapping(value = {"/{empresa}"})
	@Operation(summary = "Carrega as informações das Faixas de Domínio de acordo com o filtro.")
	@ResponseBody
	public ResponseEntity<Map<String,Object>> findDemandas(HttpServletRequest request,			
			@PathVariable(name = "empresa") String empresa,
			@RequestParam(name = "titulo", defaultValue = "") String titulo,
			@RequestParam(name = "tipo", defaultValue = "0") Integer tipo,
			@RequestParam(name = "area", defaultValue = "0") Integer area,
			@RequestParam(name = "objetivo", defaultValue = "0") Integer objetivo,
			@RequestParam(name = "cidade", defaultValue = "0") Integer cidade,
			@RequestParam(name = "trecho", defaultValue = "0") Integer trecho,
			@RequestParam(name = "status", defaultValue = "0") Integer status,
			@RequestParam(name = "publica", defaultValue = "-1") Integer publica) {
		
		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null)
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
		
		logger.debug("Executando findFaixasDominio(emp={})...", empresa);		
		try {
			// The company may come from the request host rather than from the path, so the sigla
			// in the URL is only a fallback.
			Empresa empresaDB = resolveEmpresa(request, empresa);
			if (empresaDB == null)
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Empresa não encontrada.");
			empresa = empresaDB.getSigla();
			
			// Zero is turned into null so that the list builders below leave that filter out; as a
			// result an id of 0 can never be filtered on. For example, tipo=0 and area=7 produce
			// tiposList null and areasList [7].
			if (area == 0) 
				area = null;
			if (tipo == 0)
				tipo = null;
			if (objetivo == 0)
				objetivo = null;
			if (cidade == 0) 
				cidade = null;
			if (trecho == 0)
				trecho = null;				
			if (status == 0)
				status = null;
			Integer grupo = TipoDemanda.FAIXA_DOMINIO.getCode();
			
			// -1 means no visibility filter; any other value, 0 included, goes to the service
			// unchanged.
			Integer publicaParm = null;
			if (publica != -1) 
				publicaParm = publica;
			
			List<Integer> empIds = new ArrayList<>();
			empIds.add(empresaDB.getId());
			
			List<Demanda> demandas = null;
			List<Integer> statusList = null;
			// Each filter the service receives is either null or a one-element list; trecho is the
			// exception and is passed as a plain Integer.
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
			
			// The caller's stored user type picks the query. Any type other than ACESSO_NORMAL is
			// limited to demands tied to its own user id and to the five status codes below, and
			// the last argument is false. ACESSO_NORMAL users see every demand of the company,
			// with the last argument true.
			Usuario userData = segurancaService.getUsuarioByLoginOrMail(usuario.getLogin());
			if (!userData.getTipo().equals(TipoUsuario.ACESSO_NORMAL.getCode())) {
				/* Seleciona somente status: PENDENTE, ANDAMENTO, APROVADA, ENCERRADA e EXECUTADA */
				ArrayList<Character> statusCodes = new ArrayList<>();
				statusCodes.add(TipoStatusDemanda.PENDENTE.getCode());
				statusCodes.add(TipoStatusDemanda.ANDAMENTO.getCode());
				statusCodes.add(TipoStatusDemanda.APROVADA.getCode());
				statusCodes.add(TipoStatusDemanda.ENCERRADA.getCode());
				statusCodes.add(TipoStatusDemanda.EXECUTADA.getCode());
			
				Integer idUserDemanda = userData.getId();
				// The ordering clause sorts by status, type and area descriptions, then title. The
				// service receives it as a string of query aliases, so it has to match the aliases
				// the service's query uses.
				demandas = demandaService.findDemandas(empIds, titulo, idUserDemanda, null, 
						null, statusCodes, "stat.descricao, tipo.descricao, area.descricao, dem.titulo ", 
						areasList, objetivosList, statusList, tiposList, cidadesList, 
						null, trecho, null, grupo, publicaParm, false);
				
			} else {
				demandas = demandaService.findDemandas(empIds, titulo, null, null, 
						null, null, "stat.descricao, tipo.descricao, area.descricao, dem.titulo ", 
						areasList, objetivosList, statusList, tiposList, cidadesList, 
						null, trecho, null, grupo, publicaParm, true);
			}

			Map<String,Object> mapData = new HashMap<>();
			Map<Integer,Rodovia> mapRodovias = new HashMap<>();
			List<DemandaStatus> statusInfo = new ArrayList<>();
			// Statuses are de-duplicated with List.contains, that is, by equals. Nested objects
			// (the trecho's rodovia and the area's responsavel) are set to null so they are not
			// serialized with every demand. Highways are collected once per id in mapRodovias; for
			// a repeated id the last demand's object wins.
			for (Demanda demanda : demandas) {
				if (!statusInfo.contains(demanda.getStatusInfo()))
					statusInfo.add(demanda.getStatusInfo());
				demanda.getTrecho().setRodovia(null);
				EmpresaArea areaDem = demanda.getAreaEmpresa();
				if (areaDem != null) 
					areaDem.setResponsavel(null);
				if (demanda.getIdRodovia() != null) 
					mapRodovias.put(demanda.getIdRodovia(), demanda.getRodovia());
			}
			// When no demand matched, the response still carries one placeholder status with id 0,
			// so the "status" entry is never an empty list.
			if (statusInfo.isEmpty()) {
				DemandaStatus statusItem = new DemandaStatus();
				statusItem.setId(0);
				statusItem.setDescricao("Em Avaliação");
				statusInfo.add(statusItem);
			}
			// One findCoordenadas call per distinct highway. The combined list follows HashMap key
			// order, which is unspecified, so clients must not rely on coordinate order across
			// highways.
			ArrayList<RodoviaCoordenada> coordenadas = new ArrayList<>();
			for (Integer idRodovia : mapRodovias.keySet()) {
				List<RodoviaCoordenada> coordRodov = 
						cadastroService.findCoordenadas(idRodovia, null, null);
				coordenadas.addAll(coordRodov);
			}
			mapData.put("status", statusInfo);
			mapData.put("demandas", demandas);
			// Copies the highway values into a list because a map values view is not what the
			// client expects under "rodovias".
			List<Rodovia> rodovias = mapRodovias.values().stream().collect(Collectors.toList());
			mapData.put("rodovias", rodovias);
			mapData.put("coordenadas", coordenadas);					
			
			return new ResponseEntity<>(mapData,HttpStatus.OK);
			
		} catch (BusinessException bizExc) {
			logger.error("BizExc.findFaxiasDominio", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}
	
	/**
	 * Returns a map with the demand (latest version, since versao is null), the history entries
	 * visible to the caller and, when the demand exists, its first matching road segment and its
	 * city. Missing demands still produce 200, with "demanda" null and the histories the service
	 * returns for that id.
	 */
	@GetMapping("/{empresa}/{idFaixa}")
	@Operation(summary = "Carrega as informações da Faixa de Domínio de acordo com os identificadores de Empresa e Demanda.")
	@ResponseBody
	public ResponseEntity<Map<String,Object>> getDemanda(HttpServletRequest request, @PathVariable("empresa") String empresa, 
			@PathVariable("idFaixa") Integer idFaixa) {
		
		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null)
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
		
		Usuario usr = segurancaService.getUsuarioByLoginOrMail(usuario.getLogin());
		if (usr == null) 
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, 
					"Usuário não encontrado para o Login informado.");
				
		logger.debug("Executando getFaixa(emp={},idFaixa={})...", empresa, idFaixa);
		try {
			Empresa empresaDB = resolveEmpresa(request, empresa);
			if (empresaDB == null)
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Empresa não encontrada.");			
			empresa = empresaDB.getSigla();
			
			Integer versao = null;
			Map<String,Object> data = new HashMap<>();
			
			// versao stays null, so the service picks the default version of the demand.
			Demanda demanda = demandaService.getDemandaById(idFaixa, empresaDB.getId(), versao);
			data.put("demanda", demanda);
			// Histories are filtered for the caller's user type by loadHistoricosDemanda, the same
			// rules used by adicionarHistorico and the communications report.
			data.put("historicos", 
					loadHistoricosDemanda(empresaDB.getId(), idFaixa, usr));
			
			if (demanda != null) {
				// Resolves the lane number for the segment lookup. A numeric faixa is used
				// directly, for example "2" gives 2. Otherwise the text is mapped through
				// TipoFaixa.fromText and that constant's code is parsed. Any failure, or no
				// matching constant, falls back to 1.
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
				
				// The segment search narrows the demand's trecho by lane and by the km range. Only
				// the first result is exposed, after its audit fields are cleared; segto is the
				// same object as segtos.get(0), so the cleared fields show in the response.
				List<TrechoSegmento> segtos = cadastroService.findSegmentosByTrecho(demanda.getIdTrecho(), faixaInt, demanda.getKmInicial(), demanda.getKmFinal());
				if (segtos != null && !segtos.isEmpty()) {
					TrechoSegmento segto = segtos.get(0);
					segto.setDatHorCadastro(null);
					segto.setIdUsuarioIns(null);
					segto.setDatHorAlteracao(null);
					segto.setIdUsuarioUpd(null);
					data.put("segmento", segtos.get(0));
				}
				// The city is looked up only when the demand names one, and its audit fields are
				// cleared before it is returned.
				if (demanda.getIdCidade() != null) {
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
			logger.error("BizExc.getFaixa", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}	
	
	/**
	 * Builds a new FAIXA_DOMINIO demand by reading the multipart form fields one by one instead of
	 * binding a body. It then passes the demand, the uploaded files and their declared types to
	 * createFaixaDominio and returns what the service saved. Absent fields leave the demand's
	 * defaults untouched.
	 */
	@PostMapping(consumes = {"multipart/form-data"}, value={"/{empresa}"})
	@Operation(summary = "Cria uma nova Faixa de Domínio de acordo com os dados e anexos inseridos.")
	@ResponseBody
	public ResponseEntity<Demanda> createDemanda(@PathVariable(name = "empresa") String empresa, 
			@RequestParam(name = "files", required = false) MultipartFile[] files,
			HttpServletRequest request) {
		
		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null)
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
		
		try {
			Demanda demanda = new Demanda();			
			
			// For a multipart request the parameter map also holds the text parts of the form.
			// Only the first value of each field is read.
			Map<String,String[]> formData = request.getParameterMap();
			String[] rawParam = formData.get("titulo");
			if (rawParam != null)
				demanda.setTitulo(rawParam[0]);
			
			rawParam = formData.get("tipo");
			if (rawParam != null)
				demanda.setIdTipo(Integer.valueOf(rawParam[0]));
			
			rawParam = formData.get("area");
			if (rawParam != null)
				demanda.setIdAreaDemanda(Integer.valueOf(rawParam[0]));
			
			rawParam = formData.get("objetivo");
			if (rawParam != null)
				demanda.setIdObjetivo(Integer.valueOf(rawParam[0]));
			
			rawParam = formData.get("cidade");
			if (rawParam != null)
				demanda.setIdCidade(Integer.valueOf(rawParam[0]));
			
			rawParam = formData.get("trecho");
			if (rawParam != null)
				demanda.setIdTrecho(Integer.valueOf(rawParam[0]));
			
			// Only the first character of sentido is kept, and an empty value leaves sentido
			// unset.
			rawParam = formData.get("sentido");
			if (rawParam != null) {
				if (rawParam[0] != null && !rawParam[0].isEmpty())
					demanda.setSentido(rawParam[0].charAt(0));
			}
			
			rawParam = formData.get("local");
			if (rawParam != null)
				demanda.setLocal(rawParam[0]);
			
			rawParam = formData.get("alca");
			if (rawParam != null)
				demanda.setNomenclaturaAlca(rawParam[0]);
			
			rawParam = formData.get("faixa");
			if (rawParam != null)
				demanda.setFaixa(rawParam[0]);
			
			// Parsed with dataHoraFmt; a malformed value raises DateTimeParseException, which the
			// second catch block turns into a 400.
			rawParam = formData.get("datHorSolicitacao");
			if (rawParam != null) 
				demanda.setDatHorSolicitacao(LocalDateTime.parse(rawParam[0], dataHoraFmt));
		
			// NumberFormat uses the JVM's default locale, so the decimal separator depends on
			// where the server runs. Under a pt-BR locale "12,5" becomes 12.5, while under en-US
			// the comma is read as grouping and the result is 125. Parsing stops at the first
			// character it cannot use, so "12.5abc" still yields 12.5 in en-US.
			NumberFormat nmfKm = NumberFormat.getNumberInstance();
			rawParam = formData.get("kmInicial");
			if (rawParam != null && rawParam.length > 0 && 
					rawParam[0] != null && !rawParam[0].isEmpty()) {
				try {
					// The value passes through double; BigDecimal.valueOf uses the double's
					// shortest decimal text, so 12.5 stays 12.5 rather than gaining binary noise.
					demanda.setKmInicial(BigDecimal.valueOf(
						nmfKm.parse(rawParam[0]).doubleValue()));
				} catch (NumberFormatException | ParseException nmfExc) {
					throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "KM Inicial com formato inválido.");
				}
			}
			rawParam = formData.get("kmFinal");
			if (rawParam != null && rawParam.length > 0 && 
					rawParam[0] != null && !rawParam[0].isEmpty()) {
				try {
					demanda.setKmFinal(BigDecimal.valueOf(
							nmfKm.parse(rawParam[0]).doubleValue()));
				} catch (NumberFormatException | ParseException nmfExc) {
					throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "KM Final com formato inválido.");
				}
			}

			rawParam = formData.get("observacoes");
			if (rawParam != null && rawParam.length > 0 && 
					rawParam[0] != null && !rawParam[0].isEmpty()) {
				demanda.setObservacoes(rawParam[0]);
			}

			// Sets the other-party flag and, when it is on, the requester's name and document for
			// the PF or PJ type.
			processarDadosRequerente(formData, demanda);			
			
			processarAceitePagamento(formData, demanda);		 
			
			// Each tiposArquivos value is parsed as an integer and passed along with files in the
			// order it was received.
			rawParam = formData.get("tiposArquivos");
			ArrayList<Integer> tiposArquivos = new ArrayList<>();
			if (rawParam != null && rawParam.length > 0) {
				for (String rawItem : rawParam) 
					tiposArquivos.add(Integer.valueOf(rawItem));
			}
			
			// The group is fixed on the server, whatever the client sent.
			demanda.setGrupo(TipoDemanda.FAIXA_DOMINIO.getCode());

			// The company is resolved after the form is parsed, so a malformed field fails before
			// any company lookup. The company id is then written into the demand's id object.
			Empresa empresaDB = resolveEmpresa(request, empresa);
			if (empresaDB == null)
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Empresa não encontrada.");
			demanda.getId().setIdEmpresa(empresaDB.getId());

			Demanda saved = 
				demandaService.createFaixaDominio(demanda, usuario.getLogin(), files, tiposArquivos);
			
			return new ResponseEntity<>(saved, HttpStatus.OK);
					
		} catch (BusinessException bizExc) {
			logger.error("BizExc.createFaixa", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		} catch (DateTimeParseException parExc) {
			logger.error("ParExc.createFaixa", parExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Erro formatando Data/KM:"+parExc.getMessage());
		}
	}
	
	/**
	 * The mapping has no leading slash and repeats faixasDominio, so the full route is
	 * /api/faixasDominio/{empresa}/faixasDominio/{idFaixa}. The user id and the client's remote
	 * address are passed to the service with the ids.
	 */
	@DeleteMapping("{empresa}/faixasDominio/{idFaixa}")
	@Operation(summary = "Exclui a Faixa de acordo com seu identificador.")
	public ResponseEntity<Boolean> deleteDemanda(@PathVariable(name = "empresa") String empresa, 
			@PathVariable(name = "idFaixa") Integer idFaixa, HttpServletRequest request) throws BusinessException {
			
		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null)
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
		
		// Here the user is looked up by login only, through getUsuarioByLogin, whose PublicUser
		// supplies the id given to deleteDemanda.
		PublicUser usr = segurancaService.getUsuarioByLogin(usuario.getLogin());
		if (usr == null) {
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário não encontrado para o Login informado.");
		}		
		
		try {	
			logger.debug("deleteFaixa({})", idFaixa);		
			
			Empresa empresaDB = resolveEmpresa(request, empresa);
			if (empresaDB == null)
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Empresa não encontrada.");
			
			demandaService.deleteDemanda(idFaixa, empresaDB.getId(), usr.getId(), request.getRemoteAddr());
			return new ResponseEntity<>(true, HttpStatus.OK);
			
		} catch (BusinessException bizExc) {
			logger.error("BizExc.deleteFaixa", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}
	
	/**
	 * Gathers the lookup data a form needs for this company: areas, highways, their stretches and
	 * cities, FAIXA_DOMINIO objectives and types, and statuses. Audit fields are cleared on most
	 * items before serialization. A list the service returns as null goes into the map as null,
	 * except for trechos and cidades, which are always new lists.
	 */
	@GetMapping("/{empresa}/dados")
	@Operation(summary = "Consulta dados gerais da Faixa de acordo com a Empresa.")
	public ResponseEntity<Map<String,Object>> findDadosGeraisDemanda(HttpServletRequest request, 
			@PathVariable(name = "empresa") String empresa) {
		
		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null)
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
		
		logger.debug("({}) - Iniciando findDadosGeraisFaixa({})", usuario.getLogin(), empresa);
		try {
			Empresa empresaDB = resolveEmpresa(request, empresa);
			if (empresaDB == null)
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Empresa não encontrada.");
		
			List<DemandaArea> areas = demandaService.findAreas(empresaDB.getId(), null);
			if (areas != null) {
				for (DemandaArea area : areas) {
					area.setDatHorCadastro(null);
					area.setIdUsuarioIns(null);
					area.setDatHorAlteracao(null);
					area.setIdUsuarioUpd(null);					
				}
			}
			
			// Stretches and cities are both derived from this highway list. The highways
			// themselves are returned without their audit fields being cleared.
			List<Rodovia> rodovias = cadastroService.findRodovias(null, empresaDB.getId(), null);
			List<Trecho> trechosRodovias = cadastroService.findTrechosByRodovias(rodovias);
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
			
			
			List<TrechoCidade> cidadesDemanda = cadastroService.findCidadesTrechoByEmpresa(rodovias);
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
			
			List<DemandaObjetivo> objetivos = demandaService.findObjetivos(empresaDB.getId(), null, null);
			if (objetivos != null) {				
				// Objectives of other groups are dropped here in memory, unlike
				// findObjetivosDemanda, which passes the group to the service.
				objetivos.removeIf(obj -> obj.getGrupo().intValue() != TipoDemanda.FAIXA_DOMINIO.getCode());
				for (DemandaObjetivo obj : objetivos) {
					obj.setDatHorCadastro(null);
					obj.setIdUsuarioIns(null);
					obj.setDatHorAlteracao(null);
					obj.setIdUsuarioUpd(null);
				}
				// Ordered by grupo and then descricao. After the filter above every grupo is
				// equal, so the order is effectively alphabetical by description.
				Collections.sort(objetivos, new Comparator<>() {
					@Override
					public int compare(DemandaObjetivo o1, DemandaObjetivo o2) {
						int iCmp = o1.getGrupo().compareTo(o2.getGrupo());
						if (iCmp == 0) 
							iCmp = o1.getDescricao().compareTo(o2.getDescricao());						
						return iCmp;
					}					
				});
			}
			
			List<DemandaTipo> tipos = demandaService.findTipos(empresaDB.getId(), null, null);
			if (tipos != null) {
				// A type is kept only if it has an objective in the FAIXA_DOMINIO group; types
				// without an objective are removed, which is why the loop below can still guard
				// for null on an already non-null value.
				tipos.removeIf(tipo -> tipo.getObjetivo() == null || 
						tipo.getObjetivo().getGrupo().intValue() != TipoDemanda.FAIXA_DOMINIO.getCode());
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
			
			List<DemandaStatus> status = demandaService.findStatus(empresaDB.getId(), null);
			if (status != null) {
				for (DemandaStatus statusItem : status) {
					statusItem.setDatHorCadastro(null);
					statusItem.setIdUsuarioIns(null);
					statusItem.setDatHorAlteracao(null);
					statusItem.setIdUsuarioUpd(null);
				}
			}
			
			Map<String,Object> values = new HashMap<>();
			values.put("areas", areas);
			values.put("cidades", cidades);
			values.put("rodovias", rodovias);
			values.put("trechos", trechos);
			values.put("tipos", tipos);
			values.put("status", status);
			values.put("objetivos", objetivos);
						
			return new ResponseEntity<>(values,HttpStatus.OK);
							
		} catch (BusinessException bizExc) {
			logger.error("BizExc.findAreas", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}		
	}
	
	/**
	 * Returns the FAIXA_DOMINIO objectives of the company, optionally narrowed by the search query
	 * parameter, which is passed as null when absent.
	 */
	@GetMapping("/{empresa}/objetivos")
	@Operation(summary = "Consulta os Objetivos de Faixa de acordo com a Empresa.")
	public ResponseEntity<List<DemandaObjetivo>> findObjetivosDemanda(HttpServletRequest request,
			@PathVariable(name = "empresa") String empresa) {
		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null)
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
		
		logger.debug("({}) - Iniciando findObjetivosFaixa({})", usuario.getLogin(), empresa);
		try {
			String search = null;
			if (request.getParameter("search") != null)
				search = request.getParameter("search");
			Empresa empresaDB = resolveEmpresa(request, empresa);
			if (empresaDB == null)
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Empresa não encontrada.");
			Integer grupo = TipoDemanda.FAIXA_DOMINIO.getCode();
			List<DemandaObjetivo> objetivos =
				demandaService.findObjetivos(empresaDB.getId(), search, grupo);
			return new ResponseEntity<>(objetivos,HttpStatus.OK);
			
		} catch (BusinessException bizExc) {
			logger.error("BizExc.findObjetivosDemanda", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}	
	
	/**
	 * The company is resolved only to reject an unknown one. The objective itself is fetched by id
	 * alone and may be null, which is returned as a 200 with an empty body.
	 */
	@GetMapping("/{empresa}/objetivos/{idObjetivo}")
	@Operation(summary = "Carrega as informações do Objetivo da Faixa.")
	public ResponseEntity<DemandaObjetivo> getObjetivoById(HttpServletRequest request,
			@PathVariable(name = "empresa") String empresa, @PathVariable(name = "idObjetivo") Integer idObjetivo) {
	
		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null)
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
		
		logger.debug("{} - Executando getFaixaObjetivo({}, {})", usuario.getLogin(), empresa, idObjetivo);
		try {
			Empresa empresaDB = resolveEmpresa(request, empresa);
			if (empresaDB == null)
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Empresa não encontrada.");
			DemandaObjetivo obj = demandaService.getObjetivoById(idObjetivo);
			return new ResponseEntity<>(obj,HttpStatus.OK);
			
		} catch (BusinessException bizExc) {
			logger.error("BizExc.getFaixaDemanda", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}		
	}	
	
	/**
	 * The group is forced to FAIXA_DOMINIO before saving, and the response is always 201 with
	 * whatever saveObjetivo returns, keyed to the caller's user id.
	 */
	@PostMapping("/{empresa}/objetivos")
	@Operation(summary = "Salva o Objetivo de Faixa de acordo com os dados inseridos.")
	public ResponseEntity<DemandaObjetivo> saveDemandaObjetivo(@PathVariable(name = "empresa") String empresa, 
			@RequestBody DemandaObjetivo faixa, HttpServletRequest request) throws BusinessException {	
		
		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null)
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
		
		PublicUser usr = segurancaService.getUsuarioByLogin(usuario.getLogin());
		if (usr == null) {
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário não encontrado para o Login informado.");
		}
		
		try {	
			Empresa empresaDB = resolveEmpresa(request, empresa);
			if (empresaDB == null)
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Empresa não encontrada.");
			logger.debug("({}) - saveFaixaObjetivo({})", usuario.getLogin(), empresa);
			faixa.setGrupo(TipoDemanda.FAIXA_DOMINIO.getCode());
			return new ResponseEntity<>(demandaService.saveObjetivo(faixa, usr.getId()), HttpStatus.CREATED);
			
		} catch (BusinessException bizExc) {
			logger.error("BizExc.saveFaixaObjetivo", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}		
	}

	/**
	 * An objective that is missing or belongs to another company gets the same 400 "not found"
	 * message, so a caller cannot delete another company's objective through this route.
	 */
	@DeleteMapping("/{empresa}/objetivos/{idObjetivo}")
	@Operation(summary = "Deleta o objetivo da Faixa de acordo com seu ID.")
	public ResponseEntity<Boolean> deleteObjetivoDemanda(@PathVariable(name = "empresa") String empresa, 
			@PathVariable(name = "idObjetivo") Integer idObjetivo, HttpServletRequest request) throws BusinessException {
			
		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null)
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
		
		try {
			Empresa empresaDB = resolveEmpresa(request, empresa);
			if (empresaDB == null)
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Empresa não encontrada.");
			logger.debug("{} - deleteObjetivoFaixa({})", usuario.getLogin(), idObjetivo);
			DemandaObjetivo objetivo = demandaService.getObjetivoById(idObjetivo);
			if (objetivo == null || !empresaDB.getId().equals(objetivo.getIdEmpresa()))
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, 
					String.format("Objetivo '%d' não foi encontrado.", idObjetivo));
			demandaService.deleteObjetivo(idObjetivo);
			return new ResponseEntity<>(true,HttpStatus.OK);
			
		} catch (BusinessException bizExc) {
			logger.error("BizExc.deleteObjetivoFaixa", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}		
	}
	
	/**
	 * Publishes a comment and/or files as a new history entry on the demand, then returns the
	 * refreshed list of entries the caller is allowed to see. A null result from createHistorico
	 * is treated as failure and answered with 400.
	 */
	@PostMapping(consumes = {"multipart/form-data"}, value={"/{empresa}/{idFaixa}/publicar"})
	@Operation(summary = "Inclui o histórico e/ou anexos enviados no ID da Faixa domínio informada")
	@ResponseBody
	public ResponseEntity<List<DemandaHistorico>> adicionarHistorico(HttpServletRequest request,
			@PathVariable String empresa, @PathVariable Integer idFaixa, 
			@RequestParam(name = "files", required = false) MultipartFile[] files) {
	
		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null)
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");		
		
		logger.debug("Executando adicionarHistorico(emp={},idFaixa={})...", empresa, idFaixa);
		try {
			
			Empresa empresaDB = resolveEmpresa(request, empresa);
			if (empresaDB == null)
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Empresa não encontrada.");			
			
			Map<String,String[]> formData = request.getParameterMap();
			
			String comentario = null;
			String[] rawParam = formData.get("comentario");
			if (rawParam != null)
				comentario = rawParam[0];
			
			// File types are parsed the same way as in createDemanda, one integer per value, in
			// the order received.
			rawParam = formData.get("tiposArquivos");
			ArrayList<Integer> tiposArquivos = new ArrayList<>();
			if (rawParam != null && rawParam.length > 0) {
				for (String rawItem : rawParam) 
					tiposArquivos.add(Integer.valueOf(rawItem));
			}
			
			if (demandaService.createHistorico(empresaDB.getId(), idFaixa, comentario, usuario.getLogin(), files, tiposArquivos) == null)
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Histórico não pôde ser publicado.");

			// Loaded again by login or e-mail because loadHistoricosDemanda needs the stored user
			// type and id, which PublicUser does not carry here.
			Usuario user = segurancaService.getUsuarioByLoginOrMail(usuario.getLogin());
			
			return new ResponseEntity<>(
					loadHistoricosDemanda(empresaDB.getId(), idFaixa, user), HttpStatus.OK);

		} catch (BusinessException bizExc) {
			logger.error("bizExc.adicionarHistorico", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}

	/**
	 * Filters a demand's history by the viewer's user type. ACESSO_NORMAL sees every entry.
	 * ACESSO_EXTERNO sees EXTERNO and PUBLICO entries plus INTERNO entries it wrote itself.
	 * ACESSO_DEMANDA_PRIVADA and ACESSO_DEMANDA_PUBLICA see PUBLICO entries plus their own INTERNO
	 * ones. Any other user type sees nothing. The result keeps the service's order and is empty,
	 * never null, when there are no entries.
	 */
	private List<DemandaHistorico> loadHistoricosDemanda(Integer idEmpresa, Integer idFaixa, Usuario user) {
		List<DemandaHistorico> historicos = 
				demandaService.findHistoricos(idFaixa, idEmpresa, TipoAcessoHistorico.INTERNO);
		List<DemandaHistorico> histData = new ArrayList<>();
		if (historicos != null && !historicos.isEmpty()) {
			
			for (DemandaHistorico hist : historicos) {
				boolean flag = false;
				Character tipoAcessoHist = hist.getTipoAcesso();
									
				if (user.getTipo().equals(TipoUsuario.ACESSO_NORMAL.getCode())) {
						flag = true;
				} else if (user.getTipo().equals(TipoUsuario.ACESSO_EXTERNO.getCode())) { 
					if (tipoAcessoHist.equals(TipoAcessoHistorico.INTERNO.getCode())) {
						// For an INTERNO entry, visibility depends on whether the entry's author
						// id equals the viewer's id; for example, an entry written by user 15 is
						// shown to user 15 and hidden from user 16.
						flag = hist.getIdUsuarioHistorico().equals(user.getId());							
					} else if (tipoAcessoHist.equals(TipoAcessoHistorico.EXTERNO.getCode()) || 
							tipoAcessoHist.equals(TipoAcessoHistorico.PUBLICO.getCode())) {
							flag = true;
							}
				} else if (user.getTipo().equals(TipoUsuario.ACESSO_DEMANDA_PRIVADA.getCode()) || 
						user.getTipo().equals(TipoUsuario.ACESSO_DEMANDA_PUBLICA.getCode())) {
					
					if (tipoAcessoHist.equals(TipoAcessoHistorico.INTERNO.getCode())) {
						flag = hist.getIdUsuarioHistorico().equals(user.getId());
					} else if (tipoAcessoHist.equals(TipoAcessoHistorico.PUBLICO.getCode())) {
						flag = true;
					}
				}
				if (flag)
					histData.add(hist);
			}
			
		}
		return histData;
	}

	/**
	 * Lists the attachments of a demand within the resolved company.
	 */
	@GetMapping({"/{empresa}/{idDemanda}/anexos"})
	@Operation(summary = "Lista os anexos da Demanda")
	@ResponseBody
	public ResponseEntity<List<DemandaAnexo>> findAnexos(HttpServletRequest request,
			@PathVariable String empresa, @PathVariable Integer idDemanda) {
		
		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null)
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");		
		
		logger.debug("Executando findAnexos(emp={},idDemanda={})...", empresa, idDemanda);		
		try {
			Empresa empresaDB = resolveEmpresa(request, empresa);
			if (empresaDB == null)
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Empresa não encontrada.");			
			
			List<DemandaAnexo> anexos = demandaService.findAnexos(empresaDB.getId(), idDemanda);			
			return new ResponseEntity<>(anexos, HttpStatus.OK);
			
		} catch (BusinessException bizExc) {
			logger.error("bizExc.findAnexos", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}		
	}	
	
	/**
	 * Stores one uploaded proof file as an attachment of the demand and returns the identifier
	 * string the service assigns. A missing file, or a null or empty identifier, is answered with
	 * 400.
	 */
	@PostMapping(consumes = {"multipart/form-data"}, value={"/{empresa}/{idDemanda}/anexos/comprovantes"})
	@Operation(summary = "Inclui o comprovante na Demanda informada")
	@ResponseBody
	public ResponseEntity<String> adicionarComprovante(HttpServletRequest request,
			@PathVariable String empresa, @PathVariable Integer idDemanda, 
			@RequestParam(required = false) MultipartFile file) {
	
		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null)
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");		
		
		if (file == null)
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Arquivo não informado.");
		logger.debug("Executando adicionarComprovante(emp={},idDemanda={})...", empresa, idDemanda);
		// The upload stream is opened in try-with-resources, so it is closed on every exit,
		// including the 400s thrown inside the block, and only after saveAnexo has consumed it.
		try (InputStream istream = file.getInputStream()) {
			
			Empresa empresaDB = resolveEmpresa(request, empresa);
			if (empresaDB == null)
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Empresa não encontrada.");			
			
			UploadedFileInfo fileInfo = 
					new UploadedFileInfo(file.getOriginalFilename(), 
							file.getContentType(), file.getSize(), istream);

			// When no tipo parameter is sent, or it is empty, the attachment is saved with the
			// type "CP1".
			String tipo = request.getParameter("tipo");
			if (tipo == null || tipo.isEmpty())
				tipo = "CP1";
			
			String guid = demandaService.saveAnexo(empresaDB.getId(), idDemanda, tipo, usuario.getLogin(), fileInfo);
			if (guid == null || guid.isEmpty())
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Comprovante não pôde ser inserido.");
			return new ResponseEntity<>(guid, HttpStatus.OK);

		} catch (BusinessException bizExc) {
			logger.error("bizExc.adicionarComprovante", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		} catch (IOException ioExc) {
			logger.error("bizExc.adicionarComprovante", ioExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, ioExc.getMessage());
		}
	}	
	
	/**
	 * Generates the protocol receipt PDF for one demand and returns it as a download named after
	 * its protocol number. resolveEmpresa runs outside the try, but it already converts its own
	 * BusinessException into a 400.
	 */
	@GetMapping(value="/relatorios/{empresa}/{idDemanda}/recibo-protocolo")
	@Operation(summary = "Efetua o download do recibo de protocolo, em PDF")
	public ResponseEntity<byte[]> exportaReciboProtocolo(HttpServletRequest request, 
			@PathVariable(name = "empresa") String empresa,
			@PathVariable(name = "idDemanda") Integer idDemanda) throws IOException {
		
		logger.debug("Exportando recibo de protocolo (emp={}, idDemanda={})...", empresa, idDemanda);
		if (empresa == null || empresa.isEmpty()) 
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Empresa não informada.");
		
		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null)
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");		
		
		Empresa emp = resolveEmpresa(request, empresa);
		if (emp == null)
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Empresa não encontrada.");			
		
		try {
			Integer idEmpresa = emp.getId();
			Demanda demanda = demandaService.getDemandaById(idDemanda, idEmpresa, null);
			if (demanda == null)
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, 
					String.format("Demanda '%d' não foi encontrada.", idDemanda));
			
			byte[] bytes = null;
			// The report class is built for each request with the injected core and document
			// services.
			bytes = new RelatorioReciboProtocoloPdf(coreService, gedService).executePDF(demanda);
			
			if (bytes == null)
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Recibo não foi gerado corretamente.");
			// Logs the size in whole KiB using integer division; for example, 5000 bytes logs 4.
			logger.debug("Bytes.length gerados==> {}", (bytes.length > 0 ? (bytes.length/1024) : 0 ));
			
			HttpHeaders headers = new HttpHeaders();
			// These three headers ask browsers and proxies not to cache the report.
			headers.add(HttpHeaders.CACHE_CONTROL, "no-cache, no-store, must-revalidate");
		    headers.add(HttpHeaders.PRAGMA, "no-cache");
		    headers.add(HttpHeaders.EXPIRES, "0");
		    headers.add(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"recibo-protocolo-" + demanda.getNroProtocolo() + ".pdf\"");
			headers.add(HttpHeaders.CONTENT_TYPE, "application/pdf");
			return new ResponseEntity<>(bytes, headers, HttpStatus.OK);

		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}
		
	/**
	 * Builds the communications report for one demand from the demand, the history entries the
	 * caller may see and its attachments. The formato query parameter, default "PDF", only chooses
	 * the file name and content type headers.
	 */
	@GetMapping(value="/relatorios/{empresa}/{idDemanda}/comunicacoes")
	@Operation(summary = "Efetua o download do relatório de histórico de comunicações, em PDF")
	public ResponseEntity<byte[]> exportaComunicacoes(HttpServletRequest request, 
			@PathVariable(name = "empresa") String empresa,
			@PathVariable(name = "idDemanda") Integer idDemanda) throws IOException {
		
		logger.debug("Exportando excel, comunicacoes (emp={}, idDemanda={})...", empresa, idDemanda);
		if (empresa == null || empresa.isEmpty()) 
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Empresa não informada.");
		
		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null)
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");		
		
		Empresa emp = resolveEmpresa(request, empresa);
		if (emp == null)
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Empresa não encontrada.");
		
		try {
			String formato = "PDF";
			if (request.getParameter("formato") != null)
				formato = request.getParameter("formato");
			Integer idEmpresa = emp.getId();
			Demanda demanda = demandaService.getDemandaById(idDemanda, idEmpresa, null);
			if (demanda == null)
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, 
					String.format("Demanda '%d' não foi encontrada.", idDemanda));
			
			// The stored user is needed because the report's histories go through the same
			// visibility rules as getDemanda.
			Usuario usr = segurancaService.getUsuarioByLoginOrMail(usuario.getLogin());
			if (usr == null)
				throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, 
						"Usuário não encontrado para o Login informado.");
			List<DemandaHistorico> historicos = loadHistoricosDemanda(idEmpresa, idDemanda, usr);
			List<DemandaAnexo> arquivos = demandaService.findAnexos(idEmpresa, idDemanda);
			byte[] bytes = null;
			
			bytes = new RelatorioComunicacaoPdf(coreService, gedService).executePDF(demanda, historicos, arquivos, null);
			
			if (bytes == null)
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Relatório não foi gerado corretamente.");
			logger.debug("Bytes.length gerados==> {}", (bytes.length > 0 ? (bytes.length/1024) : 0 ));
			
			HttpHeaders headers = new HttpHeaders();
			headers.add(HttpHeaders.CACHE_CONTROL, "no-cache, no-store, must-revalidate");
		    headers.add(HttpHeaders.PRAGMA, "no-cache");
		    headers.add(HttpHeaders.EXPIRES, "0");
		    // "xls" in any letter case selects the spreadsheet name and content type; every other
		    // value selects the PDF ones.
		    if (formato.equalsIgnoreCase("xls")) {
			    headers.add(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"rTro.xlsx\"");
				headers.add(HttpHeaders.CONTENT_TYPE, "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
		    } else {
			    headers.add(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"rTro.pdf\"");
				headers.add(HttpHeaders.CONTENT_TYPE, "application/pdf");
		    }
			return new ResponseEntity<>(bytes, headers, HttpStatus.OK);

		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}	
		
	private ResponseEntity<Map<String,Object>> downloadFile(MultipartFile file) {
		HttpHeaders headers = new HttpHeaders();
		headers.set(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=" + file.getOriginalFilename());
	
		return ResponseEntity.ok()
				.headers(headers)
				.body(Map.of("data", file));
		}
	
	  /**
	   * Always sets the other-party flag: '1' only when abrirEmNomeOutraParte is "true" in any
	   * case, otherwise '0'. Requester fields are read only when the flag is on and tipoRequerente
	   * is present. "PF" and "PJ" read their own fields; any other type is stored with no further
	   * data.
	   */
	  private void processarDadosRequerente(Map<String,String[]> formData, Demanda demanda) {
	    	
	    	String[] rawParam = formData.get("abrirEmNomeOutraParte");
	    	boolean abrirEmNomeOutraParte =
	    			rawParam != null && rawParam.length > 0 && "true".equalsIgnoreCase(rawParam[0]);
	    	
	    	demanda.setIndAberturaOutraParte(abrirEmNomeOutraParte ? '1' : '0');
	    	
	    	if (!abrirEmNomeOutraParte) 
	    		return;	
	    	
	    	rawParam = formData.get("tipoRequerente");
	    	if (rawParam == null || rawParam.length == 0 || rawParam[0] == null || rawParam[0].isEmpty()) {
	    		return;
	    	}
	    	String tipoRequerente = rawParam[0];
	    	demanda.setTipoRequerente(tipoRequerente);
	    	
	    	if ("PF".equals(tipoRequerente)) {
	    		processarDadosPessoaFisica(formData, demanda);
	    	} else if ("PJ".equals(tipoRequerente)) {
	    		processarDadosPessoaJuridica(formData, demanda);
	    	}
	    }

	    /**
	     * Copies the requester's name and CPF when they are present and non-empty. The CPF keeps
	     * digits only, so "111.222.333-44" is stored as "11122233344".
	     */
	    private void processarDadosPessoaFisica(Map<String, String[]> formData, Demanda demanda) {

	    	String[] rawParam = formData.get("nomeRequerente");
	    	if (rawParam != null && rawParam.length > 0 && rawParam[0] != null && !rawParam[0].isEmpty()) {
	    		demanda.setRequerente(rawParam[0]);
	    	}
	    	
	    	rawParam = formData.get("cpfRequerente");
	    	if (rawParam != null && rawParam.length > 0 && rawParam[0] != null && !rawParam[0].isEmpty()) {
	    		String cpfLimpo = rawParam[0].replaceAll("[^0-9]", "");
	    		demanda.setCpfRequerente(cpfLimpo);
	    	}
	    }

	    /**
	     * Copies the company name and CNPJ when they are present and non-empty. The CNPJ keeps
	     * digits only, so "11.222.333/0001-44" becomes "11222333000144".
	     */
	    private void processarDadosPessoaJuridica(Map<String, String[]> formData, Demanda demanda) {

	    	String[] rawParam = formData.get("razaoSocialRequerente");
	    	if (rawParam != null && rawParam.length > 0 && rawParam[0] != null && !rawParam[0].isEmpty()) {
	    		demanda.setRequerente(rawParam[0]);
	    	}
	    	
	    	rawParam = formData.get("cnpjRequerente");
	    	if (rawParam != null && rawParam.length > 0 && rawParam[0] != null && !rawParam[0].isEmpty()) {
	    		String cnpjLimpo = rawParam[0].replaceAll("[^0-9]", "");
	    		demanda.setCnpjRequerente(cnpjLimpo);
	    	}
	    }

	    /**
	     * When the field is absent the demand's value is left untouched. Otherwise "true" in any
	     * case, or exactly "1", gives 1, and every other value gives 0.
	     */
	    private void processarAceitePagamento(Map<String, String[]> formData, Demanda demanda) {
	    	String[] rawParam = formData.get("aceitePagamento");
	    	if (rawParam == null || rawParam.length == 0) return;
	    	boolean aceite = "true".equalsIgnoreCase(rawParam[0]) || "1".equals(rawParam[0]);
	    	demanda.setAceitePagamento(aceite ? 1 : 0);
	    }

		/**
		 * Picks the company from the request's host before looking at the path. The host comes
		 * from the X-Domain-Host header, then Origin, then the server name. A company found by
		 * that host wins over the sigla in the URL; only when none matches is the path sigla used.
		 * The result may be null, and every caller checks for it.
		 */
		private Empresa resolveEmpresa(HttpServletRequest request, String siglaPath) {
			String host = request.getHeader("X-Domain-Host");
			if (host == null || host.isEmpty()) {
				host = request.getHeader("Origin");
			}
			if (host == null || host.isEmpty()) {
				host = request.getServerName();
			}
			if (host != null && !host.isEmpty()) {
				String parsedHost = host;
				try {
					// Origin usually carries a scheme, so values with "://" are parsed as a URI to
					// keep just the host name, dropping the scheme and port. If parsing fails the
					// raw value is used for the lookup as it is.
					if (parsedHost.contains("://")) {
						parsedHost = new URI(parsedHost).getHost();
					}
				} catch (URISyntaxException ex) {
					logger.debug("Não foi possível interpretar o host '{}': {}", host, ex.getMessage());
				}
				// URI.getHost can return null for an authority it cannot read, in which case the
				// domain lookup is skipped and the sigla fallback applies.
				if (parsedHost != null && !parsedHost.isEmpty()) {
					Empresa dominio = coreService.getEmpresaByDomain(parsedHost);
					if (dominio != null) {
						return dominio;
					}
				}
			}
			try {
				// A BusinessException from the sigla lookup becomes a 400, which is why
				// exportaReciboProtocolo and exportaComunicacoes can call this method outside
				// their try blocks.
				return coreService.getEmpresaBySigla(siglaPath);
			} catch (BusinessException bizExc) {
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
			}
		}
}
