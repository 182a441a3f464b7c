/*
 * Exposes GET endpoints under /api/resumos that build summary data for correspondences, claims,
 * demands and obligations, plus two endpoints that return correspondence summaries as XLSX
 * spreadsheets. Every handler first resolves the caller from the request's JWT via the inherited
 * getUsuarioByJWT and answers 401 when none is found; several also reload the user by login
 * through SegurancaService to get its database id. Query-string filters are read straight from the
 * HttpServletRequest and passed positionally to the injected services. Two private helpers share
 * the correspondence filter parsing. Failures are mostly turned into 400 responses carrying the
 * exception message.
 */
package br.com.galmetec.gesconsys.rest;

import br.com.galmetec.gesconsys.beans.ResumoObrigacaoVO;
import br.com.galmetec.gesconsys.beans.core.KeyValue;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaMobileVO;
import br.com.galmetec.gesconsys.beans.correspondencia.ResumoGeralCorrespondenciaVO;
import br.com.galmetec.gesconsys.beans.geral.Empresa;
import br.com.galmetec.gesconsys.beans.geral.EmpresaArea;
import br.com.galmetec.gesconsys.beans.geral.ResumoGeralMainVO;
import br.com.galmetec.gesconsys.beans.obrigacao.ObrigacaoLancamento;
import br.com.galmetec.gesconsys.beans.obrigacao.TipoStatusLancamentoObrigacao;
import br.com.galmetec.gesconsys.beans.pleito.ResumoGeralPleitoVO;
import br.com.galmetec.gesconsys.beans.seguranca.PublicUser;
import br.com.galmetec.gesconsys.business.CoreService;
import br.com.galmetec.gesconsys.business.services.CorrespondenciaService;
import br.com.galmetec.gesconsys.business.services.DemandaService;
import br.com.galmetec.gesconsys.business.services.ObrigacaoService;
import br.com.galmetec.gesconsys.business.services.PleitoService;
import br.com.galmetec.gesconsys.business.services.SegurancaService;
import br.com.galmetec.gesconsys.exceptions.BusinessException;
import br.com.galmetec.gesconsys.actions.geral.ResumoCorrespondenciasExport;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

/**
 * Holds no per-request state: its fields are only the injected services and the static logger, so
 * one instance can serve concurrent requests.
 */
@RestController
@Tag(name = "resumos", description = "REST Services para resumos")
@RequestMapping(value = "/api/resumos")
public class ResumosRestServices extends BaseRestService {

	private static Logger logger = LoggerFactory.getLogger(ResumosRestServices.class);
	/**
	 * Used only to resolve an Empresa from its sigla, in getResumo and findResumoObrigacoes.
	 */
	@Autowired
	private CoreService coreService;
	/**
	 * Used only by findResumoObrigacoes.
	 */
	@Autowired
	private ObrigacaoService obrigacaoService;
	/**
	 * Used only by getResumo for the claim summary.
	 */
	@Autowired
	private PleitoService pleitoService;
	/**
	 * Used by getResumo and both filter helpers, and also handed to each
	 * ResumoCorrespondenciasExport built for the XLSX endpoints.
	 */
	@Autowired
	private CorrespondenciaService correspondenciaService;
	/**
	 * Used only by findResumoDemandas.
	 */
	@Autowired 
	private DemandaService demandaService;
	/**
	 * Maps a login to the stored PublicUser, whose id the correspondence service needs.
	 */
	@Autowired
	private SegurancaService segurancaService;
	
	/**
	 * Combines a correspondence summary, truncated per list, with the claim summary of the company
	 * whose sigla arrives in empresaCorresp. The optional parameters anoCorresp, mesCorresp and
	 * empresaCorresp are ignored when absent or empty. A non-numeric year or month makes
	 * Integer.valueOf throw NumberFormatException, which the generic catch turns into 400.
	 */
	@GetMapping
	@Operation(summary = "Retorna o resumo dos Pleitos & Correspondências")
	public @ResponseBody ResponseEntity<ResumoGeralMainVO> getResumo(final HttpServletRequest request) {
		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null) {
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
		}else{
			// The JWT user is re-read by login so its database id is available; a login that no
			// longer exists is rejected with 401 before any summary work.
			PublicUser usr = segurancaService.getUsuarioByLogin(usuario.getLogin());
			if(usr == null ){
				throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário não encontrado para o Login informado.");
			}
			logger.debug("API getResumo...");
			ResumoGeralMainVO resumoGeral = new ResumoGeralMainVO();
			try {
				Integer anoCorresp = null,mesCorresp=null;
				String empresaCorresp=null;
				String param = request.getParameter("anoCorresp");
				if(param != null && !param.isEmpty()) anoCorresp = Integer.valueOf(param);

				param = request.getParameter("mesCorresp");
				if(param != null && !param.isEmpty())  mesCorresp = Integer.valueOf(param);

				param = request.getParameter("empresaCorresp");
				if(param != null && !param.isEmpty())  empresaCorresp = (param);

				// Passes null for areas, class, types and status, false for both "all" flags and
				// true for the final flag, whereas internalFilterCorrespondencia always passes
				// false there.
				ResumoGeralCorrespondenciaVO resumoCorresp = correspondenciaService.findResumoCorrespondencias(usr.getId(), anoCorresp, mesCorresp, empresaCorresp, null,null, null, Boolean.FALSE, Boolean.FALSE, null, true);

				// cada lista do resumo recebe no máximo 51 itens
				Integer count = 0;
				for (CorrespondenciaMobileVO users : resumoCorresp.getUsuarios()) {
					// The check runs before the add, so counts 0 through 50 are added: with 60
					// users the loop breaks when count reaches 51. The areas and setores loops
					// below apply the same cap.
					if( count > 50)
						break;

					// Relies on the freshly built ResumoGeralMainVO returning lists it can add to,
					// since nothing here creates them.
					resumoGeral.getResumoCorrespondencia().getUsuarios().add(users);

					count++;
				}

				count = 0;
				for (CorrespondenciaMobileVO ars : resumoCorresp.getAreas()) {
					if( count > 50)
						break;

					resumoGeral.getResumoCorrespondencia().getAreas().add(ars);

					count++;
				}

				count = 0;
				for (CorrespondenciaMobileVO str : resumoCorresp.getSetores()) {
					if( count > 50)
						break;

					resumoGeral.getResumoCorrespondencia().getSetores().add(str);

					count++;
				}
				
				// The claim summary is scoped by company, looked up with the same empresaCorresp
				// value used for the correspondence filter.
				Empresa empDB = coreService.getEmpresaBySigla(empresaCorresp);

				ResumoGeralPleitoVO resumoPleito = pleitoService.findResumoGeralPleito(empDB.getId(), true);
				resumoGeral.setResumoPleito(resumoPleito);

				return new ResponseEntity<ResumoGeralMainVO>(resumoGeral, HttpStatus.OK);
			} catch (BusinessException bizExc) {
				logger.error("BizExc.getResumo", bizExc);
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
			} catch (Exception exc) {
				logger.error("Exception.getResumo", exc);
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, exc.getMessage());
			}			
		}
	}

	/**
	 * Returns status totals as KeyValue pairs for the caller's login, filtered by the query
	 * parameters parsed in internalFilterStatusCorrespondencia.
	 */
	@GetMapping("/correspondencias")
	@Operation(summary = "Retorna o resumo das Correspondências, contendo os totais de acordo com os filtros informados")
	public @ResponseBody ResponseEntity<KeyValue[]> findResumoCorrespondencias(final HttpServletRequest request) {
		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null) {
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
		}else{
			logger.debug("{} - findResumoCorrespondencias()" , usuario.getLogin());
			try {
				// Passes the login, not the id; unlike getResumo, this path does not reload the
				// user through SegurancaService.
				KeyValue[] resumoCorresp = internalFilterStatusCorrespondencia(request, usuario.getLogin());
				return new ResponseEntity<KeyValue[]>(resumoCorresp, HttpStatus.OK);
			} catch (BusinessException bizExc) {
				logger.error("BizExc.findResumoCorrespondencias", bizExc);
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
			} catch (Exception exc) {
				logger.error("Exception.findResumoCorrespondencias", exc);
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, exc.getMessage());
			}
		}
	}
	
	/**
	 * Parses the correspondence filters from the query string into the positional arguments of
	 * findResumoStatusCorrespondencias. A filter stays null when its parameter is absent, so mere
	 * presence enables it. A present but empty or non-numeric numeric parameter makes
	 * Integer.valueOf throw NumberFormatException, which is unchecked and reaches the caller. The
	 * company parameter here is empCorresp, not empresaCorresp as in getResumo.
	 */
	private KeyValue[] internalFilterStatusCorrespondencia(HttpServletRequest request, String usuario) throws BusinessException {
		Integer anoCorresp = null, mesCorresp = null;
		String empCorresp = null;
		List<Integer> areasEmpInt = null;
		String classeDocto = null;
		List<Integer> tiposDocto = null;
		List<Integer> statusAprov = null;
		
		final Map<String, String[]> params = request.getParameterMap();
		if( params.containsKey("empCorresp")){	
			// getParameter returns only the first value when the key repeats.
			empCorresp = request.getParameter("empCorresp");
		}
		
		if( params.containsKey("anoCorresp")){
			anoCorresp = Integer.valueOf(request.getParameter("anoCorresp"));
		}
		if( params.containsKey("mesCorresp")){
			mesCorresp = Integer.valueOf(request.getParameter("mesCorresp"));
		}
		if( params.containsKey("classeCorresp")){
			classeDocto = request.getParameter("classeCorresp");
		}
		if( params.containsKey("tipoCorresp")){
			// tipoCorresp may repeat: ?tipoCorresp=1&tipoCorresp=4 yields [1, 4], and every value
			// must parse as an integer.
			String[] tiposTxt = request.getParameterValues("tipoCorresp");
			tiposDocto = new ArrayList<Integer>();
			for (String itemTipo : tiposTxt) {
				tiposDocto.add(Integer.valueOf(itemTipo));
			}							
		}
		
		if( params.containsKey("areaCorresp")){
			// Only the first areaCorresp value is used, wrapped in a one-element list to fit the
			// service's list argument.
			Integer areaCorresp = Integer.valueOf(request.getParameter("areaCorresp"));
			areasEmpInt = new ArrayList<Integer>();
			areasEmpInt.add(areaCorresp);
		}

		if( params.containsKey("statusCorresp")){
			// statusCorresp is multi-valued and is parsed the same way as tipoCorresp.
			String[] statusTxt = request.getParameterValues("statusCorresp");
			statusAprov =  new ArrayList<Integer>();
			for (String itemStat : statusTxt) {
				statusAprov.add(Integer.valueOf(itemStat));
			}							
		}
		
		return correspondenciaService.findResumoStatusCorrespondencias(usuario, anoCorresp, mesCorresp, empCorresp, areasEmpInt, classeDocto, tiposDocto, statusAprov);
	}

	/**
	 * Does the same parsing as internalFilterStatusCorrespondencia, but returns the detailed
	 * ResumoGeralCorrespondenciaVO and needs the user id. The login is therefore resolved here,
	 * and an unknown login becomes a BusinessException rather than a 401.
	 */
	private ResumoGeralCorrespondenciaVO internalFilterCorrespondencia(HttpServletRequest request, String usuario) throws BusinessException {
		
		Integer anoCorresp = null, mesCorresp = null;
		String empCorresp = null;
		List<Integer> areasEmpInt = null;
		String classeDocto = null;
		List<Integer> tiposDocto = null;
		// The two "all" flags and pendenciasUsuario are never set from the request, so they always
		// reach the service as false.
		Boolean todasAreas = false,todosSetores=false;
		List<Integer> statusAprov = null;
		Boolean pendenciasUsuario=false;
		
		final Map<String, String[]> params = request.getParameterMap();
		if( params.containsKey("empCorresp")){	
			empCorresp = request.getParameter("empCorresp");
		}
		if( params.containsKey("anoCorresp")){
			anoCorresp = Integer.valueOf(request.getParameter("anoCorresp"));
		}
		if( params.containsKey("mesCorresp")){
			mesCorresp = Integer.valueOf(request.getParameter("mesCorresp"));
		}
		if( params.containsKey("classeCorresp")){
			classeDocto = request.getParameter("classeCorresp");
		}
		if( params.containsKey("tipoCorresp")){
			String[] tiposTxt = request.getParameterValues("tipoCorresp");
			tiposDocto = new ArrayList<Integer>();
			for (String itemTipo : tiposTxt) {
				tiposDocto.add(Integer.valueOf(itemTipo));
			}							
		}
		
		if( params.containsKey("statusCorresp")){
			String[] statusTxt = request.getParameterValues("statusCorresp");
			statusAprov =  new ArrayList<Integer>();
			for (String itemStat : statusTxt) {
				statusAprov.add(Integer.valueOf(itemStat));
			}							
		}
		if( params.containsKey("areaCorresp")){
			Integer areaCorresp = Integer.valueOf(request.getParameter("areaCorresp"));
			areasEmpInt = new ArrayList<Integer>();
			areasEmpInt.add(areaCorresp);
		}
		
		PublicUser usr = segurancaService.getUsuarioByLogin(usuario);
		if(usr != null ){
			return correspondenciaService.findResumoCorrespondencias(usr.getId(),anoCorresp,mesCorresp, empCorresp,areasEmpInt,classeDocto,tiposDocto, todasAreas, todosSetores, statusAprov, pendenciasUsuario);
		}else{
			throw new BusinessException("Usuário não encontrado para o Login informado.");
		}
	}

	
	/**
	 * Builds an XLSX workbook from the filtered correspondence summary and returns it as the
	 * response body with no-cache headers. Only BusinessException is caught here, so a
	 * NumberFormatException from the filters is not turned into 400 by this method.
	 */
	@GetMapping("{empresa}/correspondencias/exportResumo")
	@Operation(summary = "Retorna o resumo das Correspondências, contendo os totais de acordo com os filtros informados")
	public @ResponseBody ResponseEntity<Object> exportResumoCorrespondencias(@PathVariable(name = "empresa") final String empresa, final HttpServletRequest request) {
		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null) {
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
		}else{
			try {
				logger.debug("Gerando relatório XLS resumo");
				
				// A new export object is built per request around the shared
				// correspondenciaService; the filter call runs first, and its result is the data
				// for the workbook.
				byte[] bytes = new ResumoCorrespondenciasExport(correspondenciaService).executeXLS(internalFilterCorrespondencia(request, usuario.getLogin()), null);
				
				logger.debug("Escrevendo response stream, bytes.length={}", bytes.length);
				HttpHeaders headers = new HttpHeaders();
				headers.add("Cache-Control", "no-cache, no-store, must-revalidate");
				headers.add("Content-Type", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
				headers.add("Pragma", "no-cache");
				headers.add("Expires", "0");
				
				// contentLength is taken from the byte array, so the client knows the file size
				// before reading the body.
				return ResponseEntity.ok().headers(headers).contentLength(bytes.length).body(new ByteArrayResource(bytes));
			} catch (BusinessException bizExc) {
				logger.error("bizExc", bizExc);
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
			}
		}
	}
	

	/**
	 * Exports only the detail rows whose statusPrazo matches the categoria path segment. Unlike
	 * the full export, this method checks the user before the try, so an unknown login answers
	 * 401; internalFilterCorrespondencia then repeats the same lookup.
	 */
	@GetMapping("{empresa}/correspondencias/exportResumoItens/{categoria}")
	@Operation(summary = "Retorna o resumo das Correspondências, contendo os totais de acordo com os filtros informados")
	public @ResponseBody ResponseEntity<Object> exportResumoItensCorrespondencias(@PathVariable(name = "empresa") final String empresa,  @PathVariable(name = "categoria") final String categoria, final HttpServletRequest request) {
		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null) {
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
		}else{
			PublicUser usr = segurancaService.getUsuarioByLogin(usuario.getLogin());
			if(usr == null ){
				throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário não encontrado para o Login informado.");
			}
			try {
				logger.debug("Gerando relatório XLS resumo itens");
				
				ResumoGeralCorrespondenciaVO resumoCorresp = internalFilterCorrespondencia(request, usuario.getLogin());
				List<CorrespondenciaMobileVO> rawData = resumoCorresp.getDados();
				ArrayList<CorrespondenciaMobileVO> items = new ArrayList<>();
				for(CorrespondenciaMobileVO dataVO:rawData) {
					String itemStatus = dataVO.getStatusPrazo();
					// startsWith also covers equality, so categoria acts as a prefix: with
					// categoria "A", rows with status "A" and "AB" are kept and "BA" is not. Rows
					// with a null status are always dropped.
					if( itemStatus != null && (itemStatus.equals(categoria) || itemStatus.startsWith(categoria))) {
						items.add(dataVO);
					}
				}
				// The category is passed along with the already filtered rows, so the export
				// receives only matching items.
				byte[] bytes = new ResumoCorrespondenciasExport(correspondenciaService).executeItemXLS(categoria, items, null);
				
				logger.debug("Escrevendo response stream, bytes.length={}", bytes.length);
				HttpHeaders headers = new HttpHeaders();
				headers.add("Cache-Control", "no-cache, no-store, must-revalidate");
				headers.add("Content-Type", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
				headers.add("Pragma", "no-cache");
				headers.add("Expires", "0");
				
				return ResponseEntity.ok().headers(headers).contentLength(bytes.length).body(new ByteArrayResource(bytes));
			} catch (BusinessException bizExc) {
				logger.error("bizExc", bizExc);
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
			}
		}
	}

	/**
	 * Returns demand counts per status as KeyValue pairs. The optional empresa parameter is a
	 * numeric company id, not the sigla used elsewhere; when it is absent, null is passed to the
	 * service, and a non-numeric value ends as 400.
	 */
	@GetMapping("/demandas")
	@Operation(summary = "Retorna o resumo das Demandas, agrupando por totais e tipos")
	public @ResponseBody ResponseEntity<List<KeyValue>> findResumoDemandas(final HttpServletRequest request) {
		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null) {
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
		}else{
			try {
				Integer idEmpresa = null;
				final Map<String, String[]> params = request.getParameterMap();
				if( params.containsKey("empresa")){
					String empresa = request.getParameter("empresa");
					idEmpresa = Integer.valueOf(empresa);
				}
				ArrayList<KeyValue> itens = new ArrayList<>();
				Map<String,Integer> demandas = demandaService.findResumoDemandasByStatus(idEmpresa);
				// Adds one KeyValue per map entry in the map's own iteration order, fetching each
				// count again by its key.
				for (String demanda : demandas.keySet()) {
					itens.add(new KeyValue(demanda, demandas.get(demanda)));
				}

				return new ResponseEntity<List<KeyValue>>(itens, HttpStatus.OK);
			} catch (BusinessException bizExc) {
				logger.error("BizExc.findResumoDemandas", bizExc);
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
			} catch (Exception exc) {
				logger.error("Exception.findResumoDemandas", exc);
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, exc.getMessage());
			}			
		}
	}

	/**
	 * Counts the company's obligation entries by status, overall and per area, within optional
	 * date, area and classification filters. The result map holds resumoPendentes, resumoAndamento
	 * and resumoEncerradas as ints, and areas as a list of ResumoObrigacaoVO.
	 */
	@GetMapping("{empresa}/obrigacoes")
	@Operation(summary = "Retorna o resumo das obrigações, agrupando por totais e tipos")
	public @ResponseBody ResponseEntity<Map<String, Object>> findResumoObrigacoes( @PathVariable(name = "empresa") final String empresa, final HttpServletRequest request) {
		PublicUser usuario = getUsuarioByJWT(request);
		if (usuario == null) {
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Usuário/Token não encontrado.");
		}else{
			try {
				final Map<String, String[]> params = request.getParameterMap();

				ArrayList<Integer> listEmp = new ArrayList<Integer>();
				// The path segment is a company sigla, and the service receives a one-element list
				// holding that company's id.
				Empresa empDB = coreService.getEmpresaBySigla(empresa);
				listEmp.add(empDB.getId());

				ArrayList<Integer> areasId = new ArrayList<>();
				Integer tipoObrigacao = null;
				Integer statusObriga = null;
				HashMap<String, Object> itens = new HashMap<>();
				LocalDate dataInicial = null;
				LocalDate dataFinal = null;
				DateTimeFormatter dateFmt = DateTimeFormatter.ISO_LOCAL_DATE; 

				if( params.containsKey("dataInicial")){
					// Only the first value is read. Dates use ISO yyyy-MM-dd, and an unparsable
					// date is treated as absent, which widens the query instead of failing.
					String dataTxt = params.get("dataInicial")[0];
					if( dataTxt != null && !dataTxt.isEmpty()) {
						try {
							dataInicial = LocalDate.parse(dataTxt, dateFmt);
						} catch (DateTimeParseException dteExc) {
							dataInicial = null;
						}
					}
				}
				if( params.containsKey("dataFinal")){
					String dataTxt = params.get("dataFinal")[0];
					if( dataTxt != null && !dataTxt.isEmpty()) {
						try {
							dataFinal = LocalDate.parse(dataTxt, dateFmt);
						} catch (DateTimeParseException dteExc) {
							dataFinal = null;
						}
					}
				}
				if( params.containsKey("areaObrigacao")){
					String areaTxt = params.get("areaObrigacao")[0];
					if( areaTxt != null && !areaTxt.isEmpty()) {
						// areaObrigacao is a single comma-separated value: "3, 7" gives [3, 7]
						// after trimming, while an empty item as in "3,,7" throws
						// NumberFormatException and ends as 400.
						String[] valores = areaTxt.split(",");
						for (String valor : valores) {
							areasId.add(Integer.valueOf(valor.trim()));
						}
					}
				}
				if( params.containsKey("classifi")){
					String areaTxt = params.get("classifi")[0];
					if( areaTxt != null && !areaTxt.isEmpty()) {
						tipoObrigacao = Integer.valueOf(areaTxt); 
					}
				}

				// An empty areasId list is passed when no area was given; statusObriga is null
				// here, and the loop below sorts the returned entries into buckets by status.
				List<ObrigacaoLancamento> obrigacoes = obrigacaoService.findLancamentosByFiltro(listEmp,  null, areasId, tipoObrigacao, statusObriga, null, null, dataInicial, dataFinal, null,null, null, false,false);
				int countPendentes = 0;
				int countAndamento = 0;
				int countEncerrados = 0;

				HashMap<String, ResumoObrigacaoVO> mapAreas = new HashMap<>();

				// Each entry lands in at most one bucket: PENDENTE in pendentes, INTEGRADO in
				// andamento, and PROTOCOLADO or ENCERRADO in encerrados; any other status is
				// counted nowhere. Entries without an area count toward the totals but get no area
				// row. Example: two PENDENTE entries and one ENCERRADO entry of area X give totals
				// 2/0/1 and one X row with pendente 2 and encerrado 1, with andamento never set.
				for (ObrigacaoLancamento lcto : obrigacoes) {
					EmpresaArea area = lcto.getObrigacao().getArea();
					if( lcto.getStatus().equals(TipoStatusLancamentoObrigacao.PENDENTE.getCode()) ){
						countPendentes++;
						if(area != null){
							// Area rows are keyed by sigla, so distinct areas that share a sigla
							// merge into one row.
							ResumoObrigacaoVO resumo = mapAreas.get(area.getSigla());
							if( resumo == null ) {
								resumo = new ResumoObrigacaoVO();
								resumo.setArea(area.getSigla());
								mapAreas.put(area.getSigla(), resumo);
							}
							Integer countArea = resumo.getCountPendente();
							// A counter may still be null on a new row, so null is treated as zero
							// before the pre-increment stores the new value.
							if(countArea==null) countArea = 0;
							resumo.setCountPendente(++countArea);
						}
					}else if( lcto.getStatus().equals(TipoStatusLancamentoObrigacao.INTEGRADO.getCode()) ){
						countAndamento++;
						if(area != null){
							ResumoObrigacaoVO resumo = mapAreas.get(area.getSigla());
							if( resumo == null ) {
								resumo = new ResumoObrigacaoVO();
								resumo.setArea(area.getSigla());
								mapAreas.put(area.getSigla(), resumo);
							}
							Integer countArea = resumo.getCountAndamento();
							if(countArea==null) countArea = 0;
							resumo.setCountAndamento(++countArea);
						}
					}else if( lcto.getStatus().equals(TipoStatusLancamentoObrigacao.PROTOCOLADO.getCode()) ||
							  lcto.getStatus().equals(TipoStatusLancamentoObrigacao.ENCERRADO.getCode()) ){
						countEncerrados++;
						if(area != null){
							ResumoObrigacaoVO resumo = mapAreas.get(area.getSigla());
							if( resumo == null ) {
								resumo = new ResumoObrigacaoVO();
								resumo.setArea(area.getSigla());
								mapAreas.put(area.getSigla(), resumo);
							}
							Integer countArea = resumo.getCountEncerrado();
							if(countArea==null) countArea = 0;
							resumo.setCountEncerrado(++countArea);
						}
					}
				}
				itens.put("resumoPendentes",  countPendentes);
				itens.put("resumoAndamento",  countAndamento);
				itens.put("resumoEncerradas",  countEncerrados);

				ArrayList<ResumoObrigacaoVO> list = new ArrayList<>();
				for (String key : mapAreas.keySet()) {
					list.add(mapAreas.get(key));
				}
				// Rows are sorted in ascending order of getCountTotal, so the area with the
				// smallest total comes first; the HashMap order before sorting carries no meaning.
				list.sort((r1,r2)-> r1.getCountTotal().compareTo(r2.getCountTotal()));

				itens.put("areas",  list);

				return new ResponseEntity<Map<String, Object>>(itens, HttpStatus.OK);
			} catch (BusinessException bizExc) {
				logger.error("BizExc.findResumoDemandas", bizExc);
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
			} catch (Exception exc) {
				logger.error("Exception.findResumoDemandas", exc);
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, exc.getMessage());
			}			
		}
	}



}
