/*
 * Serves map data over REST under /api/v1/mapas: point lists for demands, notifications and works,
 * KML and KMZ exports, upload and retrieval of stored KML, and coordinate lookups by position,
 * section and km. Most endpoints first turn a company acronym into its id through CoreService,
 * then query CadastroService, DemandaService, NotificacaoService or DemandaDAO. fillMapa and the
 * KMZ download share one path: the company list is resolved, fillCoordenadas picks a builder by
 * module and item, and the resulting CoordenadaMapaVO list is returned as JSON or written as KML
 * and zipped. No per-request state is kept in fields; inputs come from path, query or form
 * parameters.
 */
package br.com.galmetec.gesconsys.rest.shared.v1;

import br.com.galmetec.gesconsys.beans.core.TipoModulo;
import br.com.galmetec.gesconsys.beans.geo.MapaKmlData;
import br.com.galmetec.gesconsys.beans.geral.Empresa;
import br.com.galmetec.gesconsys.beans.geral.Rodovia;
import br.com.galmetec.gesconsys.beans.geral.RodoviaCoordenada;
import br.com.galmetec.gesconsys.beans.geral.Trecho;
import br.com.galmetec.gesconsys.beans.geral.TrechoSegmento;
import br.com.galmetec.gesconsys.beans.notificacoes.Notificacao;
import br.com.galmetec.gesconsys.beans.seguranca.PublicUser;
import br.com.galmetec.gesconsys.beans.shared.CoordenadaMapaVO;
import br.com.galmetec.gesconsys.beans.shared.Demanda;
import br.com.galmetec.gesconsys.beans.shared.NotificacaoRodovia;
import br.com.galmetec.gesconsys.beans.shared.Obra;
import br.com.galmetec.gesconsys.business.CoreService;
import br.com.galmetec.gesconsys.business.dao.demanda.DemandaDAO;
import br.com.galmetec.gesconsys.business.services.CadastroService;
import br.com.galmetec.gesconsys.business.services.DemandaService;
import br.com.galmetec.gesconsys.business.services.NotificacaoService;
import br.com.galmetec.gesconsys.exceptions.BusinessException;
import br.com.galmetec.gesconsys.rest.BaseRestService;
import br.com.galmetec.gesconsys.rest.shared.MapasRestServices;
import br.com.galmetec.gesconsys.utils.Coordenada;
import br.com.galmetec.gesconsys.utils.GeoUtils;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.support.StandardMultipartHttpServletRequest;
import org.springframework.web.server.ResponseStatusException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Controller bean whose failures surface in two ways: the map and KML endpoints throw
 * ResponseStatusException, while the coordinate lookups return a ResponseEntity with a plain-text
 * message body.
 */
@RestController
@Tag(name = "shared", description = "REST Services para Mapas")
@RequestMapping(value = "/api/v1/mapas")
public class MapasRestServicesV1 extends BaseRestService {

	/**
	 * Logger shared by every endpoint and helper here; its category is taken from
	 * MapasRestServices, so output appears under that class name.
	 */
	private static Logger logger = LoggerFactory.getLogger(MapasRestServices.class);

	//---------------------------------------------------------------------------------------------
	// Repositories
	//---------------------------------------------------------------------------------------------
	
	@Autowired
	private CoreService coreService;
	
	@Autowired
	private CadastroService cadastroService;
	
	@Autowired
	private DemandaService demandaService;
	
	@Autowired
	private NotificacaoService notificacaoService;
	
	/**
	 * Used directly by the coordinate lookups, whose queries return raw Object[] rows that are
	 * mapped by position to JSON keys.
	 */
	@Autowired
	private DemandaDAO demandaDAO;
	
	//---------------------------------------------------------------------------------------------
	// Endpoints
	//---------------------------------------------------------------------------------------------

	@GetMapping("/{empresa}/{modulo}/{item}")
	@Operation(summary = "Retorna o mapa conforme Modulo e item")
	public @ResponseBody ResponseEntity<List<CoordenadaMapaVO>> fillMapa(@PathVariable(name = "empresa") final String empresa, @PathVariable(name = "modulo") final String modulo, @PathVariable(name = "item") final String item, final HttpServletRequest request) {
		// Returns the map points for one module and item as JSON; the selection happens in
		// fillCoordenadas, and a module or item it does not recognise yields an empty list with
		// status 200.
		logger.debug("FillMapa(emp={}, mld={}, ite={})...", empresa, modulo, item);
		// The path company is required even when an empresas parameter list is sent, although that
		// list then replaces it.
		if (empresa == null || empresa.isEmpty())
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Empresa não informada.");

		try { 
			// Repeated empresas query values, e.g. ?empresas=A&empresas=B, take precedence over
			// the path company; the path value is used only when none are sent.
			ArrayList<String> empresas = new ArrayList<String>();
			String[] empresasArray = request.getParameterValues("empresas");
			if (empresasArray != null && empresasArray.length > 0) {
				for (final String emp: empresasArray)
					empresas.add(emp);
			} else
				empresas.add(empresa);
			final List<CoordenadaMapaVO> mapa = fillCoordenadas(empresas, modulo, item, request);
			return ResponseEntity.ok().body(mapa);
		} catch (final BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}
	
	/**
	 * Dispatcher shared by fillMapa and makeKmlAtivos: it maps company acronyms to ids, then reads
	 * module-specific filters straight from the request and hands them to the demand, notification
	 * or work builder.
	 */
	private List<CoordenadaMapaVO> fillCoordenadas(final List<String> empresas, final String modulo, final String item, final HttpServletRequest request) {
		ArrayList<CoordenadaMapaVO> coordenadas = new ArrayList<CoordenadaMapaVO>();
		
		// Loads every company and keeps the ids whose acronym matches a requested one; unknown
		// acronyms are dropped silently, and the id list follows the database order, not the
		// request order.
		List<Empresa> empresasDB = coreService.findEmpresas(null, null);
		ArrayList<Integer> empresasInt = new ArrayList<Integer>();
		for (final Empresa empDB: empresasDB) {
			for (final String emp: empresas) {
				if (emp.equals(empDB.getSigla())) {
					empresasInt.add(empDB.getId());
					// Stops at the first match, so an acronym sent twice still adds its company id
					// only once.
					break;
				}
			}
		}
		// Modules are compared case-sensitively with the TipoModulo acronyms, while items are
		// compared ignoring case.
		if (modulo.equals(TipoModulo.DEMANDAS.getSigla())) {
			final String titulo = request.getParameter("titulo");
			final String tipoStr = request.getParameter("tipo");
			final String areaStr = request.getParameter("area");
			final String objetivoStr = request.getParameter("objetivo");
			final String cidadeStr = request.getParameter("cidade");
			final String trechoStr = request.getParameter("trecho");
			final String statusStr = request.getParameter("status");
			final String publicaStr = request.getParameter("publica");
			final String dataInicialStr = request.getParameter("dataInicial");
			final String dataFinalStr = request.getParameter("dataFinal");
			// For these filters a missing value or 0 means no filter; publica uses -1 instead, so
			// 0 is a real value there. Any other non-numeric value, e.g. tipo=abc, makes
			// Integer.valueOf throw NumberFormatException.
			Integer tipo = tipoStr != null && !tipoStr.equals("0") ? Integer.valueOf(tipoStr) : null;
			Integer area = areaStr != null && !areaStr.equals("0") ? Integer.valueOf(areaStr) : null;
			Integer objetivo = objetivoStr != null && !objetivoStr.equals("0") ? Integer.valueOf(objetivoStr) : null;
			Integer cidade = cidadeStr != null && !cidadeStr.equals("0") ? Integer.valueOf(cidadeStr) : null;
			Integer trecho = trechoStr != null && !trechoStr.equals("0") ? Integer.valueOf(trechoStr) : null;
			Integer status = statusStr != null && !statusStr.equals("0") ? Integer.valueOf(statusStr) : null;
			Integer publica = publicaStr != null && !publicaStr.equals("-1") ? Integer.valueOf(publicaStr) : null;
			
			// verificar se específica demanda solicitada
			String param = request.getParameter("idDemanda");
			// When idDemanda is present, fillCoordenadasDemandas ignores the other filters and
			// returns only that demand.
			Integer idDemanda = null;
			if (param != null)
				idDemanda = Integer.valueOf(param);
			
			param = request.getParameter("versao");
			Integer versao = null;
			if (param != null)
				versao = Integer.valueOf(param);
			
			// Item DEM selects group 1 and FXD group 2; any other item leaves grupo null and so
			// does not restrict by group.
			Integer grupo = null;
			if (item.equalsIgnoreCase("DEM"))
				grupo = Integer.valueOf(1);
			else if (item.equalsIgnoreCase("FXD"))
				grupo = Integer.valueOf(2);
			
			return fillCoordenadasDemandas(empresasInt, idDemanda, versao, titulo, tipo, area, objetivo, cidade, trecho, status, publica, dataInicialStr, dataFinalStr, grupo);
		} else if (modulo.equals(TipoModulo.NOTIFICACOES.getSigla())) {
			// Notifications read their own date parameters from the request, in a different date
			// format from the demand filters.
			return fillCoordenadasNotificacoes(empresasInt, request);
		} else if (modulo.equals(TipoModulo.CADASTROS.getSigla()) && item.equalsIgnoreCase("OBRA")) {
			// Works (item OBRA) are read for the first matched company only, filtered by the
			// optional tipoObra, obra and status parameters.
			Integer tipoObra = null;
			Integer obra = null;
			List<String> statusObra = null;
			String parm = request.getParameter("tipoObra");
			if (parm != null)
				tipoObra = Integer.valueOf(parm);
			parm = request.getParameter("obra");
			if (parm != null)
				obra = Integer.valueOf(parm);
			parm = request.getParameter("status");
			if (parm != null) {
				statusObra = new ArrayList<String>();
				statusObra.add(parm);
			}
			// Never assigned, so utmToLatLng always receives null as its last argument.
			Boolean northern = null;
			// The demand branch has its own empty-company check inside fillCoordenadasDemandas;
			// this one covers works only.
			if (empresasInt.isEmpty())
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Empresa não foi encontrada.");
			List<Obra> obras = cadastroService.findObras(empresasInt.get(0), null, null, null, tipoObra, statusObra, null);
			for (final Obra obr: obras) {
				// The obra parameter is applied in memory: all works of the company are loaded and
				// every id but the requested one is skipped.
				if (obra != null && !obra.equals(obr.getId()))
					continue;
				// Works without both UTM coordinates never reach the map.
				if (obr.getCoordenadaNorte() == null || obr.getCoordenadaLeste() == null)
					continue;
				Coordenada latLng = null;
				Coordenada latLngFim = null;
				// Zone strings mix digits and letters: for 23K, stripping letters gives zone 23
				// and stripping digits gives band K. Letters are also stripped from the
				// coordinates, so 7395000N becomes 7395000.0. A work with no zone keeps latLng
				// null and is skipped below.
				if (obr.getZonaGeografica() != null && !obr.getZonaGeografica().isEmpty()) {
					try {
						final Integer zonaNbr = Integer.valueOf(obr.getZonaGeografica().replaceAll("[A-Za-z]", ""));
						final String zonaCode = obr.getZonaGeografica().replaceAll("[0-9]", "").toUpperCase();
						final Double coordX = Double.valueOf(obr.getCoordenadaLeste().replaceAll("[A-Za-z]", ""));
						final Double coordY = Double.valueOf(obr.getCoordenadaNorte().replaceAll("[A-Za-z]", ""));
						latLng = GeoUtils.utmToLatLng(coordX, coordY, zonaNbr, zonaCode, northern);
						// A null conversion result skips the work at once, without trying the end
						// point.
						if (latLng == null) {
							continue;
						}
					} catch (NumberFormatException nmfExc) {
						latLng = null;
					} catch (RuntimeException runExc) {
						latLng = null;
					}
				}
				if (latLng == null)
					continue;
				// The end point is optional and needs its own zone plus both coordinates; if any
				// is missing or fails to convert, the entry is drawn as a single point.
				if (obr.getZonaGeograficaFinal() != null && !obr.getZonaGeograficaFinal().isEmpty() && obr.getCoordenadaNorteFinal() != null && obr.getCoordenadaLesteFinal() != null) {
					try {
						final Integer zonaNbr = Integer.valueOf(obr.getZonaGeograficaFinal().replaceAll("[A-Za-z]", ""));
						final String zonaCode = obr.getZonaGeograficaFinal().replaceAll("[0-9]", "").toUpperCase();
						final Double coordX = Double.valueOf(obr.getCoordenadaLesteFinal().replaceAll("[A-Za-z]", ""));
						final Double coordY = Double.valueOf(obr.getCoordenadaNorteFinal().replaceAll("[A-Za-z]", ""));
						latLngFim = GeoUtils.utmToLatLng(coordX, coordY, zonaNbr, zonaCode, northern);
					} catch (NumberFormatException nmfExc) {
						latLngFim = null;
					} catch (RuntimeException runExc) {
						latLngFim = null;
					}
				}
				// Start coordinates are always present here; end coordinates are passed as null
				// when the end point could not be computed.
				final CoordenadaMapaVO itemMapa = new CoordenadaMapaVO(obr.getDescricao(), item, latLng.getLatitude(), latLng.getLongitude(), latLngFim != null ? latLngFim.getLatitude() : null, latLngFim != null ? latLngFim.getLongitude() : null);
				// Extra fields go into the VO's information map; tipo is added only when the work
				// has a type.
				Map<String, Object> infoMap = itemMapa.getInformacao();
				infoMap.put("idObra", obr.getId());
				if (obr.getTipoObra() != null)
					infoMap.put("tipo", obr.getTipoObra().getDescricao());
				infoMap.put("datInicial", obr.getDatInicial());
				infoMap.put("datFinal", obr.getDatFinal());
				infoMap.put("status", obr.getStatus());
				coordenadas.add(itemMapa);
			}
		}
		return coordenadas;
	}
	
	/**
	 * Builds a KML document with one Point placemark per map entry, reusing fillCoordenadas with
	 * the same empresas override as fillMapa; only the start coordinate of each entry is drawn.
	 * Unlike fillMapa, an empty path company is not rejected here.
	 */
	private String makeKmlAtivos(final String empresa, final String modulo, final String item, final HttpServletRequest request) {
		StringBuilder outKml = new StringBuilder();
		outKml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		outKml.append("<kml xmlns=\"http://earth.google.com/kml/2.1\">");
		outKml.append("  <Document>\r\n");
		logger.debug("makeKmlAtivos(emp={}, mld={}, ite={})...", empresa, modulo, item);
		ArrayList<String> empresas = new ArrayList<String>();
		String[] empresasArray = request.getParameterValues("empresas");
		if (empresasArray != null && empresasArray.length > 0) {
			for (final String emp: empresasArray)
				empresas.add(emp);
		} else
			empresas.add(empresa);
		
		List<CoordenadaMapaVO> coordenadas = fillCoordenadas(empresas, modulo, item, request);
		for (final CoordenadaMapaVO coordenada: coordenadas) {
			// Entries without a start point are skipped, which matters for notifications, whose
			// entries can lack coordinates.
			if (coordenada.getLatitude() != null && coordenada.getLongitude() != null) {
				outKml.append("    <Placemark>\r\n");
				// Descriptions are escaped because they become element text; a null description is
				// appended by StringBuilder as the text null.
				outKml.append("      <name>").append(escapeXml(coordenada.getDescricao())).append("</name>\r\n");
				outKml.append("      <Point>\r\n");
				outKml.append("        <coordinates>");
				// KML orders coordinates as longitude,latitude,altitude, so the pair is swapped
				// relative to the VO and altitude is fixed at 0.
				outKml.append(coordenada.getLongitude()).append(",").append(coordenada.getLatitude()).append(",0");
				outKml.append("</coordinates>\r\n");
				outKml.append("      </Point>\r\n");
				outKml.append("    </Placemark>\r\n");
			}
		}
		outKml.append("  </Document>\r\n");
		outKml.append("</kml>\r\n");
		return outKml.toString();
	}
	
	/**
	 * Escapes the five XML special characters; & is replaced first so the & inside entities added
	 * by later replacements is not escaped again. Example: A&B<C becomes A&amp;B&lt;C. Null stays
	 * null.
	 */
	private static String escapeXml(final String text) {
		if (text == null)
			return null;
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}
	
	/**
	 * Builds a KML for one demand: a styled LineString through the demand's section segments
	 * between its start and end km, plus one labelled Point per segment. idDemanda and the stored
	 * demand are both required, and a demand without segments yields 400.
	 */
	private String makeKmlDemandas(final Integer idEmpresa, final HttpServletRequest request) {
		String param = request.getParameter("idDemanda");
		Integer idDemanda = null;
		if (param != null)
			idDemanda = Integer.valueOf(param);
		if (idDemanda == null)
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Demanda não informada.");
		
		param = request.getParameter("versao");
		Integer versao = null;
		if (param != null)
			versao = Integer.valueOf(param);
		
		Demanda demanda = demandaService.getDemandaById(idDemanda, idEmpresa, versao);
		if (demanda == null)
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Demanda não foi encontrada.");
		
		// converter faixa (string)
		Integer faixa = Integer.valueOf(1);
		if (demanda.getFaixa() == null || demanda.getFaixa().equals("")) {
			
			faixa = 1;
		} else {
			if (demanda.getFaixa().equals("FAIXA_1"))
				faixa = 1;
			else if (demanda.getFaixa().equals("FAIXA_2"))
				faixa = 2;
			else if (demanda.getFaixa().equals("FAIXA_3"))
				faixa = 3;
			else if (demanda.getFaixa().equals("FAIXA_4"))
				faixa = 4;
			
			if (demanda.getFaixa().equals("FAIXA_5"))
				faixa = 5;
			else if (demanda.getFaixa().equals("FAIXA_6"))
				faixa = 6;
		}
		// Segments are requested by section, band and km range; their list order is the order in
		// which the line is drawn.
		List<TrechoSegmento> segmentos = cadastroService.findSegmentosByTrecho(demanda.getIdTrecho(), faixa, demanda.getKmInicial(), demanda.getKmFinal());
		if (segmentos == null || segmentos.isEmpty())
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Não há dados de Georreferenciamento para esta demanda.");
		
		StringBuilder outKml = new StringBuilder();
		outKml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		outKml.append("<kml xmlns=\"http://earth.google.com/kml/2.1\">");
		outKml.append("  <Document>\r\n");	
	
		outKml.append("    <Style id=\"blueLine\">\r\n");
		outKml.append("      <LineStyle>\r\n");
		outKml.append("        <color>ffff0000</color>\r\n");
		outKml.append("        <width>4</width>\r\n");
		outKml.append("      </LineStyle>\r\n");
		outKml.append("    </Style>\r\n");
		outKml.append("    <Placemark>\r\n");
		outKml.append("      <name>Extensao</name>\r\n");
		outKml.append("      <styleUrl>#blueLine</styleUrl>\r\n");
		outKml.append("      <LineString>\r\n");
		outKml.append("        <altitudeMode>relative</altitudeMode>\r\n");
		outKml.append("        <coordinates>");
		// Each point goes on its own line inside one coordinates element; segments lacking
		// latitude or longitude are left out of the line.
		for (final TrechoSegmento segmento: segmentos) {
			if (segmento.getNroLatitude() != null && segmento.getNroLongitude() != null) {
				outKml.append("\r\n");
				outKml.append(segmento.getNroLongitude()).append(",").append(segmento.getNroLatitude()).append(",0");
			}
		}
		outKml.append("\r\n");
		outKml.append("        </coordinates>\r\n");
		outKml.append("      </LineString>\r\n");
		outKml.append("    </Placemark>\r\n");
		// Second pass over the same segments adds a point marker per segment, named by its start
		// km.
		for (final TrechoSegmento segmento: segmentos) {
			if (segmento.getNroLatitude() != null && segmento.getNroLongitude() != null) {
				outKml.append("    <Placemark>\r\n");
				outKml.append("      <name>").append(segmento.getKmInicial().toString()).append("</name>\r\n");
				outKml.append("      <Point>\r\n");
				outKml.append("        <coordinates>");
				outKml.append(segmento.getNroLongitude()).append(",").append(segmento.getNroLatitude()).append(",0");
				outKml.append("</coordinates>\r\n");
				outKml.append("      </Point>\r\n");
				outKml.append("    </Placemark>\r\n");
			}
		}
		outKml.append("  </Document>\r\n");
		outKml.append("</kml>\r\n");
		return outKml.toString();
	}
	
	@GetMapping(path = "/{empresa}/kmlData")
	@Operation(summary = "Retorna o KML armazenado, da tabela de Mapas")
	public ResponseEntity<String> fillKmlMap(@PathVariable(name = "empresa") final String empresa, HttpServletRequest request) throws BusinessException {
		// Returns the first stored KML text of the company as a plain string body with status 201;
		// a missing company or an empty KML list gives 400.
		try {
			Empresa emp = null;
			if (empresa != null)
				emp = coreService.getEmpresaBySigla(empresa);
			if (emp == null)
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Empresa não foi encontrada.");
			
			// The second argument is passed as null; only the first element of the returned list
			// is served.
			List<MapaKmlData> kmlData = cadastroService.findKmlData(emp.getId(), null); 
			if (kmlData == null || kmlData.size() <= 0)
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Não há dados de KML.");
				
			return new ResponseEntity<String>(kmlData.get(0).getKmlData(), HttpStatus.CREATED);
		} catch (final BusinessException bizExc) {
			logger.error("BizExc.createAnexo", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}
	
	@PostMapping(path = "/{empresa}/kmlData", consumes = "multipart/form-data")
	@Operation(summary = "Insere o KML na tabela de Mapa")
	public ResponseEntity<String> createKmlMap(@PathVariable(name = "empresa") final String empresa, HttpServletRequest request) throws BusinessException {
		// Stores KML from uploaded KMZ (ZIP) files: each entry whose name contains kml in any case
		// is read and saved as a MapaKmlData record of the company under the caller's login. It
		// answers ok with status 201 even when nothing was saved, such as an upload with no ZIP
		// entries.
		try {
			logger.debug("createKmlMap({},{})", empresa);
			// The caller must be identified by the JWT; otherwise the request fails with 400
			// before any file is read.
			PublicUser usuario = getUsuarioByJWT(request);
			if (usuario == null)
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Usuário não foi encontrado.");
			
			Map<String, String[]> formData = request.getParameterMap();
			String nome = null;
			// Only the first nome value is used; when it is absent or empty the uploaded file's
			// original name is used later.
			if (formData.containsKey("nome")) {
				nome = formData.get("nome")[0];
			}
			Empresa emp = null;
			if (empresa != null)
				emp = coreService.getEmpresaBySigla(empresa);
			if (emp == null)
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Empresa não foi encontrada.");
			
			// The cast relies on the multipart consumes restriction above; getFiles is called per
			// field name so several files sent under one field are all processed.
			StandardMultipartHttpServletRequest multipartReq = (StandardMultipartHttpServletRequest) request;
			Map<String, MultipartFile> filesMap = multipartReq.getFileMap();
			// One 1024-byte buffer is reused for every entry of every file.
			byte[] buffer = new byte[1024];
			for (String uploadFile : filesMap.keySet()) {
				List<MultipartFile> filesReq = multipartReq.getFiles(uploadFile);
				for(MultipartFile fileReq: filesReq) {
					String fileName = fileReq.getOriginalFilename();
					logger.debug("Upload original.fileName={}", fileName);
					ZipInputStream zis = new ZipInputStream(fileReq.getInputStream());
					try {
					ZipEntry zipEntry = zis.getNextEntry();
					while (zipEntry != null) {
						// Each entry is copied to its own temp file and read back; the finally
						// below deletes it whether or not it was a KML entry or saving failed.
						File destFile = File.createTempFile("kmz", null);
						try {
						FileOutputStream fos = new FileOutputStream(destFile);
						try {
							int len;
							// read returns -1 at the end of the current entry, which ends the
							// copy; the next getNextEntry moves on to the following entry.
							while ((len = zis.read(buffer)) > 0)
								fos.write(buffer, 0, len);
						} finally {
							fos.close();
						}
						if (zipEntry.getName().toLowerCase().contains("kml")) {
							// Lines are trimmed and joined without separators, so indentation and
							// line breaks disappear: a line ending in Main followed by a line
							// starting with Road becomes MainRoad. readAllLines decodes the file
							// as UTF-8.
							List<String> kmlLines = Files.readAllLines(destFile.toPath());
							StringBuilder kmlContent = new StringBuilder();
							for(String line: kmlLines) {
								kmlContent.append(line.trim());
							}
							// Once nome is filled from the first KML file's name it stays set, so
							// later entries and files without a nome field reuse that same name.
							if (nome == null || nome.isEmpty())
								nome = fileName;
							MapaKmlData mapaKml = new MapaKmlData();
							mapaKml.setIdEmpresa(emp.getId());
							mapaKml.setDescricao(nome);
							mapaKml.setKmlData(kmlContent.toString());
							cadastroService.saveKmlData(mapaKml, usuario.getLogin());
						}
						} finally {
							Files.deleteIfExists(destFile.toPath());
						}
						zipEntry = zis.getNextEntry();
					}
					} finally {
						zis.close();
					}
				}
			}
			String response = "ok";
			return new ResponseEntity<String>(response, HttpStatus.CREATED);
		} catch (final IOException ioExc) {
			// I/O problems and business errors both surface as 400 carrying the exception message.
			logger.error("IOExc.createAnexo", ioExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, ioExc.getMessage());
		} catch (final BusinessException bizExc) {
			logger.error("BizExc.createAnexo", bizExc);
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
		}
	}
	
	/**
	 * Parses a KML stream into a DOM and returns its root Element typed as Object. With DOCTYPE
	 * declarations disallowed, a document containing one fails with SAXException; a parser
	 * configuration error is rethrown as BusinessException.
	 */
	public Object extractKmlInfo(final InputStream kmlStream) throws IOException, SAXException {
		try {
			// available is only an estimate of the readable bytes and is used here just for the
			// log line.
			logger.debug("bytes to read={}", kmlStream.available());
			final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// bloqueia DOCTYPE para evitar entidades externas
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			factory.setExpandEntityReferences(false);
			final DocumentBuilder builder = factory.newDocumentBuilder();
			final Document document = builder.parse(kmlStream);
			// normalize merges adjacent text nodes, so later reads of the tree see one text node
			// per run of text.
			document.getDocumentElement().normalize();
			final Element root = document.getDocumentElement();
			logger.debug("root.nodeName={}, root.child={}", root.getNodeName(), root.getChildNodes());

			return root;
		} catch (final ParserConfigurationException pcfExc) {
			logger.error("extractKmlInfo", pcfExc);
			throw new BusinessException(pcfExc.getMessage());
		}
	}
	
	@GetMapping(path = "/{empresa}/kmzData/{modulo}/{item}")
	@Operation(summary = "Baixa o KMZ do Mapa")
	public ResponseEntity<byte[]> retrieveKmlInOldFormat(@PathVariable(name = "empresa") final String empresa, @PathVariable(name = "modulo") final String modulo, @PathVariable(name = "item") final String item, HttpServletRequest request) {
		// Builds the same point list as fillMapa, as KML, and sends it zipped as a download named
		// mapaKmz.kmz with the KMZ media type.
		final String kmlFileContent = makeKmlAtivos(empresa, modulo, item, request);

		final HttpHeaders headers = new HttpHeaders();
		headers.add("Content-Disposition", "attachment; filename=\"mapaKmz.kmz\"");
		headers.add("Content-Type", "application/vnd.google-earth.kmz");
		// The KML inside the archive is stored as the single entry mapa.kml.
		final byte[] bytes = renderAsKmz(kmlFileContent, "mapa.kml");
		return new ResponseEntity<byte[]>(bytes, headers, HttpStatus.OK);
	}
	
	/**
	 * Wraps the KML text as one ZIP entry in memory. I/O errors are logged, not thrown, so the
	 * caller still receives whatever bytes were written.
	 */
	private byte[] renderAsKmz(final String kmlFileContent, final String zipEntryName) {
		final ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		final ZipOutputStream zipStream = new ZipOutputStream(outStream);
		try {
			final ZipEntry zipEntry = new ZipEntry(zipEntryName);
			zipStream.putNextEntry(zipEntry);
			// Encoded as UTF-8 to match the encoding declared in the KML header.
			zipStream.write(kmlFileContent.getBytes(StandardCharsets.UTF_8));
		} catch (final IOException e) {
			logger.error("Error while zipping kml file content : " + e.getMessage());
		} finally {
			try {
				// close writes the ZIP central directory, so toByteArray must run after it;
				// reading the buffer earlier would give an incomplete archive.
				zipStream.closeEntry();
				zipStream.close();
			} catch (final IOException e) {
				logger.error("Error while closing zipped stream : " + e.getMessage());
			}
		}
		return outStream.toByteArray();
	}
	
	/**
	 * Busca demandas por coordenada geográfica.
	 * 
	 * @param empresa Sigla da empresa
	 * @param latitude Latitude (opcional)
	 * @param longitude Longitude (opcional)
	 * @return Lista de demandas com informações relevantes
	 */
	@GetMapping("/{empresa}/demandas/coordenada")
	@Operation(summary = "Busca demandas por coordenada (próximas) ou todas as demandas com coordenadas (marcadores)")
	@ResponseBody
	public ResponseEntity<?> getDemandasByCoordenada(
			@PathVariable(name = "empresa") final String empresa,
			@RequestParam(name = "latitude", required = false) final java.math.BigDecimal latitude,
			@RequestParam(name = "longitude", required = false) final java.math.BigDecimal longitude) {
		// Returns demands near a point when both coordinates are sent, or marker data for all
		// demands of the company otherwise; errors come back as plain-text bodies rather than
		// exceptions.
		try {
			final Empresa emp = coreService.getEmpresaBySigla(empresa);
			// An unknown acronym gives 400 with a text body rather than a ResponseStatusException.
			if (emp == null) {
				return ResponseEntity.status(HttpStatus.BAD_REQUEST)
						.body("Empresa não encontrada.");
			}
			
			logger.debug("getDemandasByCoordenada(emp={}, lat={}, lng={})...", empresa, latitude, longitude);
			
			// The DAO receives the coordinates as sent, including nulls; the row layout differs
			// between the two modes and is read by position below.
			List<Object[]> demandas = demandaDAO.findDemandasByCoordenada(latitude, longitude, emp.getId());
			
			// Se coordenadas foram informadas, retornar demandas próximas
			if (latitude != null && longitude != null) {
				// Proximity rows carry nine columns in this order: id, company, title, protocol,
				// city, highway, start km, end km, request date.
				List<Map<String, Object>> demandasInfo = new ArrayList<>();
				for (final Object[] demanda : demandas) {
					Map<String, Object> demandaMap = new HashMap<>();
					demandaMap.put("idDemanda", demanda[0]);
					demandaMap.put("idEmpresa", demanda[1]);
					demandaMap.put("titulo", demanda[2]);
					demandaMap.put("protocolo", demanda[3]);
					demandaMap.put("cidade", demanda[4]);
					demandaMap.put("rodovia", demanda[5]);
					demandaMap.put("kmInicial", demanda[6]);
					demandaMap.put("kmFinal", demanda[7]);
					demandaMap.put("dataSolicitacao", demanda[8]);
					demandasInfo.add(demandaMap);
				}
				return ResponseEntity.ok(demandasInfo);
			} else {
				// Se coordenadas não foram informadas, retornar todas as demandas para marcadores no mapa
				List<Map<String, Object>> marcadores = new ArrayList<>();
				// Marker rows carry five columns: id, title, protocol, latitude, longitude. This
				// branch is also taken when only one of the two coordinates is sent.
				for (final Object[] demanda : demandas) {
					Map<String, Object> marcador = new HashMap<>();
					marcador.put("idDemanda", demanda[0]);
					marcador.put("titulo", demanda[1]);
					marcador.put("protocolo", demanda[2]);
					marcador.put("latitude", demanda[3]);
					marcador.put("longitude", demanda[4]);
					marcadores.add(marcador);
				}
				return ResponseEntity.ok(marcadores);
			}
		} catch (final Exception e) {
			// Any exception, DAO failures included, becomes 500 with the message in the body.
			logger.error("Erro ao buscar demandas", e);
			return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
					.body("Erro ao buscar demandas: " + e.getMessage());
		}
	}
	
	/**
	 * Método auxiliar para preencher coordenadas de demandas.
	 * Se idDemanda for informado, retorna apenas essa demanda; caso contrário,
	 * retorna as demandas que atendem aos filtros informados.
	 * 
	 * @param idDemanda ID da demanda específica (se informado, ignora outros filtros)
	 * @param versao Versão da demanda
	 */
	private List<CoordenadaMapaVO> fillCoordenadasDemandas(final List<Integer> empresas,
			final Integer idDemanda, final Integer versao, final String titulo, final Integer tipo, final Integer area, 
			final Integer objetivo, final Integer cidade, final Integer trecho, final Integer status, 
			final Integer publica, final String dataInicialStr, final String dataFinalStr, final Integer grupo) {
		
		// Every entry built here has item type DEM, even when the group filter came from item FXD,
		// except the per-segment fallback entries, which use SEG.
		ArrayList<CoordenadaMapaVO> coordenadas = new ArrayList<CoordenadaMapaVO>();
		
		// PRIORIDADE: Se idDemanda foi informado, retorna APENAS essa demanda específica
		if (idDemanda == null) {
			// Montar listas de filtros
			List<Integer> statusList = status != null ? java.util.Collections.singletonList(status) : null;
			// Each single filter is wrapped as a one-element list because the service takes lists;
			// null means no filter.
			List<Integer> areasList = area != null ? java.util.Collections.singletonList(area) : null;
			List<Integer> tiposList = tipo != null ? java.util.Collections.singletonList(tipo) : null;
			List<Integer> objetivosList = objetivo != null ? java.util.Collections.singletonList(objetivo) : null;
			List<Integer> cidadesList = cidade != null ? java.util.Collections.singletonList(cidade) : null;
			
			// Converter datas string para LocalDateTime
			java.time.LocalDateTime dataInicial = null;
			java.time.LocalDateTime dataFinal = null;
			// Dates are read as dd/MM/yyyy; the start gets 00:00:00 and the end 23:59:59 so the
			// final day is included in full. An unparseable value is logged and leaves that bound
			// null.
			if (dataInicialStr != null && !dataInicialStr.isEmpty()) {
				try {
					dataInicial = java.time.LocalDateTime.parse(dataInicialStr + " 00:00:00", 
							java.time.format.DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss"));
				} catch (java.time.format.DateTimeParseException e) {
					logger.warn("Erro ao converter data inicial: {}", dataInicialStr);
				}
			}
			if (dataFinalStr != null && !dataFinalStr.isEmpty()) {
				try {
					dataFinal = java.time.LocalDateTime.parse(dataFinalStr + " 23:59:59", 
							java.time.format.DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss"));
				} catch (java.time.format.DateTimeParseException e) {
					logger.warn("Erro ao converter data final: {}", dataFinalStr);
				}
			}
			
			// Buscar todas as demandas com filtros aplicados
			List<Demanda> demandas = demandaService.findDemandasWithDate(
				empresas, titulo, null, dataInicial, dataFinal,
				null, null, areasList, objetivosList, statusList,
				tiposList, cidadesList, null, trecho, null, grupo, publica, true);
			// A demand without its own start point borrows its highway's start and end
			// coordinates, fetching the highway once per such demand; the borrowed values are
			// written onto the Demanda object itself, and demands still lacking a start point are
			// left out.
			for (final Demanda demanda : demandas) {
				// Priorizar latitude/longitude da própria demanda
				if (demanda.getLatitudeInicial() == null || demanda.getLongitudeInicial() == null) {
					if (demanda.getIdRodovia() != null) {
						Rodovia rodovia = cadastroService.getRodoviaById(demanda.getIdRodovia());
						if (rodovia != null && rodovia.getLatitudeInicial() != null 
								&& rodovia.getLongitudeInicial() != null) {
							demanda.setLatitudeInicial(rodovia.getLatitudeInicial());
							demanda.setLongitudeInicial(rodovia.getLongitudeInicial());
							// The end coordinates are replaced too, and become null when the
							// highway has none.
							demanda.setLatitudeFinal(rodovia.getLatitudeFinal());
							demanda.setLongitudeFinal(rodovia.getLongitudeFinal());
						}
					}
					// Se ainda não tem coordenadas, pular
					if (demanda.getLatitudeInicial() == null || demanda.getLongitudeInicial() == null) {
						continue;
					}
				}
				
				final CoordenadaMapaVO map = new CoordenadaMapaVO(demanda.getTitulo(), "DEM",
						demanda.getLatitudeInicial(), demanda.getLongitudeInicial(), 
						demanda.getLatitudeFinal(), demanda.getLongitudeFinal());
				// The demand id is composite; both the demand id and the company id go into the
				// information map.
				map.getInformacao().put("idDemanda", demanda.getId().getIdDemanda());
				map.getInformacao().put("idEmpresa", demanda.getId().getIdEmpresa());
				if (demanda.getRodovia() != null)
					map.setRodovia(demanda.getRodovia().getDescricao());
				if (demanda.getKmInicial() != null)
					map.setKmInicial(demanda.getKmInicial().doubleValue());
				if (demanda.getKmFinal() != null)
					map.setKmFinal(demanda.getKmFinal().doubleValue());
				map.setObservacao(demanda.getObservacoes());
				
				// Adicionar informações adicionais
				if (demanda.getCidade() != null) {
					map.getInformacao().put("cidade", demanda.getCidade().getDescricao());
				}
				coordenadas.add(map);
			}
		} else {
			// Buscar demanda específica por ID
			if (empresas.isEmpty())
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Empresa não foi encontrada.");
			// Single-demand mode looks in the first matched company only, at the requested
			// version, or null when versao was not sent.
			Demanda demanda = demandaService.getDemandaById(idDemanda, empresas.get(0), versao);
			if (demanda == null)
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Demanda não foi encontrada.");
			
			// Priorizar latitude/longitude da própria demanda
			if ((demanda.getLatitudeInicial() == null || demanda.getLongitudeInicial() == null) 
					&& demanda.getIdTrecho() != null && demanda.getKmInicial() != null && demanda.getKmFinal() != null) {
				// Buscar coordenadas do trecho nos kms específicos
				Integer faixa = 1;
				// Band parsing here tries a plain number first, so 3 gives 3, then FAIXA_1 to
				// FAIXA_6 as a fallback; anything else, or no band, stays 1.
				if (demanda.getFaixa() != null && !demanda.getFaixa().equals("")) {
					try {
						faixa = Integer.parseInt(demanda.getFaixa());
					} catch (NumberFormatException e) {
						// Se não for número, tentar converter de string
						if (demanda.getFaixa().equals("FAIXA_1")) faixa = 1;
						else if (demanda.getFaixa().equals("FAIXA_2")) faixa = 2;
						else if (demanda.getFaixa().equals("FAIXA_3")) faixa = 3;
						else if (demanda.getFaixa().equals("FAIXA_4")) faixa = 4;
						else if (demanda.getFaixa().equals("FAIXA_5")) faixa = 5;
						else if (demanda.getFaixa().equals("FAIXA_6")) faixa = 6;
					}
				}
				
				List<TrechoSegmento> segmentos = cadastroService.findSegmentosByTrecho(
					demanda.getIdTrecho(), faixa, demanda.getKmInicial(), demanda.getKmFinal());
				
				// The first and last segments in the returned order become the start and end
				// points; each is applied only if it has both coordinates.
				if (segmentos != null && !segmentos.isEmpty()) {
					// Usar primeiro e último segmento como coordenadas inicial e final
					TrechoSegmento primeiroSegmento = segmentos.get(0);
					TrechoSegmento ultimoSegmento = segmentos.get(segmentos.size() - 1);
					
					if (primeiroSegmento.getNroLatitude() != null && primeiroSegmento.getNroLongitude() != null) {
						demanda.setLatitudeInicial(primeiroSegmento.getNroLatitude());
						demanda.setLongitudeInicial(primeiroSegmento.getNroLongitude());
					}
					if (ultimoSegmento.getNroLatitude() != null && ultimoSegmento.getNroLongitude() != null) {
						demanda.setLatitudeFinal(ultimoSegmento.getNroLatitude());
						demanda.setLongitudeFinal(ultimoSegmento.getNroLongitude());
					}
				}
			}
			
			// Se tiver coordenadas da demanda, usar elas (prioridade)
			if (demanda.getLatitudeInicial() != null && demanda.getLongitudeInicial() != null) {
				// With a start point from the demand or from the segments above, one DEM entry is
				// returned carrying the same fields as in list mode.
				final CoordenadaMapaVO map = new CoordenadaMapaVO(demanda.getTitulo(), "DEM",
						demanda.getLatitudeInicial(), demanda.getLongitudeInicial(), 
						demanda.getLatitudeFinal(), demanda.getLongitudeFinal());
				map.getInformacao().put("idDemanda", demanda.getId().getIdDemanda());
				map.getInformacao().put("idEmpresa", demanda.getId().getIdEmpresa());
				if (demanda.getRodovia() != null)
					map.setRodovia(demanda.getRodovia().getDescricao());
				if (demanda.getKmInicial() != null)
					map.setKmInicial(demanda.getKmInicial().doubleValue());
				if (demanda.getKmFinal() != null)
					map.setKmFinal(demanda.getKmFinal().doubleValue());
				map.setObservacao(demanda.getObservacoes());
				
				// Adicionar informações adicionais
				if (demanda.getCidade() != null) {
					map.getInformacao().put("cidade", demanda.getCidade().getDescricao());
				}
				coordenadas.add(map);
			} else {
				// Se não tiver coordenadas diretas, buscar do trecho segmento
				Integer faixa = 1;
				// Reached when no start point could be found; segments are queried again even if
				// section or km values are null, and an empty result fails with 400.
				if (demanda.getFaixa() != null && !demanda.getFaixa().equals("")) {
					try {
						faixa = Integer.parseInt(demanda.getFaixa());
					} catch (NumberFormatException e) {
						// Se não for número, tentar converter de string
						if (demanda.getFaixa().equals("FAIXA_1")) faixa = 1;
						else if (demanda.getFaixa().equals("FAIXA_2")) faixa = 2;
						else if (demanda.getFaixa().equals("FAIXA_3")) faixa = 3;
						else if (demanda.getFaixa().equals("FAIXA_4")) faixa = 4;
						else if (demanda.getFaixa().equals("FAIXA_5")) faixa = 5;
						else if (demanda.getFaixa().equals("FAIXA_6")) faixa = 6;
					}
				}
				List<TrechoSegmento> segmentos = cadastroService.findSegmentosByTrecho(demanda.getIdTrecho(),
						faixa, demanda.getKmInicial(), demanda.getKmFinal());
				if (segmentos == null || segmentos.isEmpty())
					throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Não há dados de Georreferenciamento para esta demanda.");
				
				// Fallback output is one SEG point per segment with coordinates, titled by the
				// segment's section description and tagged with the demand id.
				for (final TrechoSegmento segmento : segmentos) {
					if (segmento.getNroLatitude() == null || segmento.getNroLongitude() == null)
						continue;
					
					final CoordenadaMapaVO map = new CoordenadaMapaVO(segmento.getTrecho().getDescricao(), "SEG",
							segmento.getNroLatitude(), segmento.getNroLongitude(), null, null);
					if (segmento.getKmInicial() != null)
						map.setKmInicial(segmento.getKmInicial().doubleValue());
					if (segmento.getKmFinal() != null)
						map.setKmFinal(segmento.getKmFinal().doubleValue());
					map.getInformacao().put("idDemanda", demanda.getId().getIdDemanda());
					coordenadas.add(map);
				}
			}
		}
		return coordenadas;
	}

	/**
	 * Builds one entry per notification-highway link for the given companies, with an optional
	 * range read from dataInicial and dataFinal in ISO format (yyyy-MM-dd), unlike the dd/MM/yyyy
	 * used for demands. A bad date is treated as if it were not sent.
	 */
	private List<CoordenadaMapaVO> fillCoordenadasNotificacoes(final List<Integer> empresas, final HttpServletRequest request) {
		LocalDate datIniLdt = null;
		LocalDate datFimLdt = null;
		final String datInicial = request.getParameter("dataInicial");
		final String datFinal = request.getParameter("dataFinal");
		final DateTimeFormatter dateFmt = DateTimeFormatter.ISO_LOCAL_DATE;
		if (datInicial != null && !datInicial.isEmpty()) {
			try {
				datIniLdt = LocalDate.parse(datInicial, dateFmt);
			} catch (DateTimeParseException dteExc) {
				datIniLdt = null;
			}
		}
		if (datFinal != null && !datFinal.isEmpty()) {
			try {
				datFimLdt = LocalDate.parse(datFinal, dateFmt);
			} catch (DateTimeParseException dteExc) {
				datFimLdt = null;
			}
		}
		List<NotificacaoRodovia> notificacoes = notificacaoService.findNotificacoesRodovias(empresas, datIniLdt, datFimLdt);
		ArrayList<CoordenadaMapaVO> coordenadas = new ArrayList<CoordenadaMapaVO>();
		// Entries are added even when latitude or longitude is missing; the KML export skips
		// those, while fillMapa returns them as built.
		for (final NotificacaoRodovia ntfRdv: notificacoes) {
			Notificacao notif = ntfRdv.getNotificacao();
			CoordenadaMapaVO coord = new CoordenadaMapaVO();
			// The title is the notification's document number and the date its receipt date;
			// coordinates and km come from the link, not from the notification.
			coord.setData(notif.getDatRecebimento());
			coord.setTitulo(notif.getNroDocumento());
			coord.setDescricao(notif.getDescricao());
			Rodovia rodovia = ntfRdv.getRodovia();
			if (rodovia != null)
				coord.setRodovia(rodovia.getDescricao());
			if (ntfRdv.getLatitudeInicial() != null)
				coord.setLatitude(ntfRdv.getLatitudeInicial().doubleValue());
			if (ntfRdv.getLongitudeInicial() != null)
				coord.setLongitude(ntfRdv.getLongitudeInicial().doubleValue());
			if (ntfRdv.getKmInicial() != null)
				coord.setKmInicial(ntfRdv.getKmInicial().doubleValue());
			if (ntfRdv.getKmFinal() != null)
				coord.setKmFinal(ntfRdv.getKmFinal().doubleValue());
			coord.setObservacao(notif.getObservacao());
			Map<String, Object> info = coord.getInformacao();
			// Optional classification fields are added to the information map only when present.
			if (notif.getNroProcesso() != null)
				info.put("nroProcesso", notif.getNroProcesso());
			if (notif.getStatusNotificacao() != null)
				info.put("fase", notif.getStatusNotificacao().getDescricao());
			if (notif.getClasse() != null)
				info.put("classe", notif.getClasse().getDescricao());
			if (notif.getSubClasse() != null)
				info.put("subClasse", notif.getSubClasse().getDescricao());
			coordenadas.add(coord);
		}
		return coordenadas;
	}

	/**
	 * Retorna dados de localização (rodovia, trecho, km) dadas as coordenadas.
	 * 
	 * @param latitude Latitude da coordenada
	 * @param longitude Longitude da coordenada
	 * @return Map com idRodovia, idTrecho, idCidade, km, sentido
	 */
	@GetMapping("/localizacaoCoordenadas")
	@Operation(summary = "Usuário informa latitude/longitude, retorna cidade, rodovia, trecho, kmInicial, kmFinal, sentido")
	@ResponseBody
	public ResponseEntity<?> getLocalizacaoCoordenadas(
			@RequestParam(name = "latitude", required = false) final java.math.BigDecimal latitude,
			@RequestParam(name = "longitude", required = false) final java.math.BigDecimal longitude) {
		try {
			// Both parameters are optional at binding level; a missing one is answered here with a
			// 400 text body.
			if (latitude == null || longitude == null) {
				return ResponseEntity.status(HttpStatus.BAD_REQUEST)
						.body("Latitude e longitude devem ser informadas para a consulta.");
			}
			
			// The DAO returns one nine-column row: highway, section, city, latitude, longitude,
			// km, start km, end km, direction; null means no section matched and yields 400. The
			// lookup is not scoped to any company.
			Object[] result = demandaDAO.getMapWithCoord(latitude, longitude);
			if (result == null) {
				return ResponseEntity.status(HttpStatus.BAD_REQUEST)
						.body("Coordenada não encontrada ou não corresponde a nenhum trecho válido no sistema.");
			}
			
			Map<String, Object> map = new HashMap<>();
			map.put("idRodovia", result[0]);
			map.put("idTrecho", result[1]);
			map.put("idCidade", result[2]);
			map.put("latitude", result[3]);
			map.put("longitude", result[4]);
			map.put("km", result[5]);
			map.put("kmInicial", result[6]);
			map.put("kmFinal", result[7]);
			map.put("sentido", result[8]);
			
			return ResponseEntity.ok(map);
		} catch (final Exception e) {
			logger.error("Erro ao buscar localização por coordenadas", e);
			return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
					.body("Erro ao buscar localização: " + e.getMessage());
		}
	}

	/**
	 * Retorna todos os trechos com suas coordenadas para exibição no mapa.
	 * Cada trecho retorna um array de coordenadas (pontos do georreferenciamento).
	 * 
	 * @param empresa Sigla da empresa
	 * @return Lista de trechos com coordenadas
	 */
	@GetMapping("/{empresa}/trechos/coordenadas")
	@Operation(summary = "Retorna todos os trechos com suas coordenadas para exibição no mapa")
	@ResponseBody
	public ResponseEntity<?> getTrechosComCoordenadas(
			@PathVariable(name = "empresa") final String empresa) {
		// Lists every section of the company that has stored coordinates, each with its point
		// array; coordinates are queried section by section.
		try {
			logger.debug("getTrechosComCoordenadas(emp={})...", empresa);
			
			Empresa emp = coreService.getEmpresaBySigla(empresa);
			if (emp == null)
				return ResponseEntity.status(HttpStatus.BAD_REQUEST).body("Empresa não foi encontrada.");
			List<Trecho> trechos = cadastroService.findTrechos(null, emp.getId());
			
			if (trechos == null || trechos.isEmpty()) {
				// A company with no sections gives 200 with an empty array, not an error.
				return ResponseEntity.ok().body(new ArrayList<>());
			}
			
			// Convert to map format for JS compatibility
			List<Map<String, Object>> trechosComCoordenadas = new ArrayList<>();
			
			for (final Trecho trecho : trechos) {
				// Buscar coordenadas do trecho
				List<RodoviaCoordenada> coordenadas = cadastroService.findCoordenadasByTrecho(trecho.getId());
				
				// Sections without any coordinate rows are left out entirely, while a section
				// whose rows all lack latitude or longitude is kept with an empty coordinates
				// array.
				if (coordenadas != null && !coordenadas.isEmpty()) {
					Map<String, Object> trechoData = new HashMap<>();
					trechoData.put("idTrecho", trecho.getId());
					trechoData.put("descricao", trecho.getDescricao());
					trechoData.put("kmInicial", trecho.getKmInicial());
					trechoData.put("kmFinal", trecho.getKmFinal());
					
					if (trecho.getRodovia() != null) {
						trechoData.put("rodovia", trecho.getRodovia().getDescricao());
						trechoData.put("idRodovia", trecho.getRodovia().getId());
					}
					
					// Convert coordenadas to array format
					List<Map<String, Object>> coordenadasArray = new ArrayList<>();
					for (RodoviaCoordenada coord : coordenadas) {
						if (coord.getLatitude() != null && coord.getLongitude() != null) {
							Map<String, Object> coordMap = new HashMap<>();
							// Coordinates are sent as doubles under lat and lng; sentido and km
							// are added only when present, so clients must treat them as optional.
							coordMap.put("lat", coord.getLatitude().doubleValue()); // JS espera 'lat'
							coordMap.put("lng", coord.getLongitude().doubleValue()); // JS espera 'lng'
							
							// Incluir sentido se disponível
							if (coord.getSentido() != null && !coord.getSentido().isEmpty()) {
								coordMap.put("sentido", coord.getSentido());
							}
							
							// Incluir kilômetro se disponível
							if (coord.getKilometro() != null) {
								coordMap.put("km", coord.getKilometro().doubleValue());
							}
							
							coordenadasArray.add(coordMap);
						}
					}
					
					trechoData.put("coordenadas", coordenadasArray);
					trechosComCoordenadas.add(trechoData);
				}
			}
			
			return ResponseEntity.ok().body(trechosComCoordenadas);
		} catch (final Exception e) {
			logger.error("Erro ao buscar trechos com coordenadas", e);
			return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
					.body("Erro ao buscar trechos: " + e.getMessage());
		}
	}

	/**
	 * Retorna latitude/longitude dado trecho e quilômetro.
	 * 
	 * @param idTrecho ID do trecho
	 * @param km Quilômetro
	 * @return Latitude e longitude para exibição no mapa
	 */
	@GetMapping("/coordenadasPorKm")
	@Operation(summary = "Retorna latitude/longitude dado trecho e quilômetro")
	@ResponseBody
	public ResponseEntity<?> getCoordenadasPorKm(
			@RequestParam(name = "idTrecho", required = true) final Integer idTrecho,
			@RequestParam(name = "km", required = true) final java.math.BigDecimal km) {
		try {
			// Both parameters are declared required, so Spring rejects a request missing either
			// one before this method runs.
			logger.debug("getCoordenadasPorKm(idTrecho={}, km={})...", idTrecho, km);
			
			if (idTrecho == null || km == null) {
				return ResponseEntity.status(HttpStatus.BAD_REQUEST)
						.body("Trecho e km devem ser informados para a consulta.");
			}
			
			// The DAO row holds the highway id, the km of the matched stored point, then latitude
			// and longitude; the response puts the requested km next to kmCoordenada, so a client
			// can see when the point found lies at another km.
			Object[] result = demandaDAO.getCoordenadasByTrechoKm(idTrecho, km);
			// No matching point gives 404 here, whereas the other lookups in this class answer 400
			// when nothing is found.
			if (result == null) {
				return ResponseEntity.status(HttpStatus.NOT_FOUND)
						.body("Não há dados de georreferenciamento para este trecho e km.");
			}
			
			Map<String, Object> response = new HashMap<>();
			response.put("latitude", result[2]);
			response.put("longitude", result[3]);
			response.put("km", km);
			response.put("kmCoordenada", result[1]);
			response.put("idRodovia", result[0]);
			response.put("idTrecho", idTrecho);
			
			return ResponseEntity.ok(response);
		} catch (final Exception e) {
			logger.error("Erro ao buscar coordenadas por km", e);
			return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
					.body("Erro ao buscar coordenadas: " + e.getMessage());
		}
	}

}
