/*
 * Serves map data under /api/mapas: it turns a company's works, demands and road notifications
 * into lists of map points, builds KML text and zipped KMZ downloads from them, stores and returns
 * uploaded KML, and resolves coordinates to road locations and back through the demand DAO. Every
 * point-list path goes through fillCoordenadas, which turns company siglas into ids and then hands
 * off by module sigla to a per-module builder. The KML builders reuse those lists, or trecho
 * segments, and write the XML by hand into a StringBuilder. The controller keeps no per-request
 * fields, so its only shared state is the injected services and the logger.
 */
package br.com.galmetec.gesconsys.rest.shared;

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
import java.math.BigDecimal;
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
 * Extends BaseRestService, which supplies getUsuarioByJWT, used by the KML upload to name the user
 * who saves each record.
 */
@RestController
@Tag(description = "REST Services para Mapas", name = "shared")
@RequestMapping(value = {("/api/mapas")})
public class MapasRestServices extends BaseRestService {

    private static Logger logger = LoggerFactory.getLogger(MapasRestServices.class);

    @Autowired
    private CoreService coreService;

    @Autowired
    private CadastroService cadastroService;

    @Autowired
    private DemandaService demandaService;

    @Autowired
    private NotificacaoService notificacaoService;

    // Used directly for the two coordinate lookups, which return Object[] rows whose values are
    // read by position, so the column order of those DAO queries is part of this class's contract.
    @Autowired
    private DemandaDAO demandaDAO;

    // The company list comes from the repeated "empresas" query parameter when present, e.g.
    // ?empresas=A&empresas=B gives ["A","B"], and the path company is then used only for the
    // emptiness check. Otherwise the path company is the only entry. BusinessException becomes a
    // 400, while ResponseStatusException from deeper calls passes through unchanged.
    @GetMapping(path = {"/{empresa}/{modulo}/{item}"})
    @Operation(summary = "Retorna o mapa conforme Modulo e item")
    @ResponseBody
    public ResponseEntity<List<CoordenadaMapaVO>> fillMapa(
            @PathVariable(name = "empresa") String empresa,
            @PathVariable(name = "modulo") String modulo,
            @PathVariable(name = "item") String item,
            HttpServletRequest request) {
        logger.debug("FillMapa(emp={}, mld={}, ite={})...", empresa, modulo, item);
        // This check covers only the path variable, even when the "empresas" parameters replace it
        // in the lookup.
        if (empresa == null || empresa.isEmpty()) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Empresa não informada.");
        }
        try {
            ArrayList<String> empresas = new ArrayList();
            String[] empresasArray = request.getParameterValues("empresas");
            if (empresasArray != null && empresasArray.length > 0) {
                for (String emp : empresasArray) {
                    empresas.add(emp);
                }
            } else {
                empresas.add(empresa);
            }
            // An unknown module or item yields an empty list and a 200, not an error.
            List<CoordenadaMapaVO> mapa = fillCoordenadas(empresas, modulo, item, request);

            return ResponseEntity.ok().body(mapa);
        } catch (BusinessException bizExc) {
            logger.error("bizExc", bizExc);
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
        }
    }

    // Resolves siglas to ids by scanning every company returned by findEmpresas(null, null) and
    // keeping those whose sigla equals a requested one exactly (case-sensitive). Unknown siglas
    // are silently dropped, and the id list follows the database order, not the request order. It
    // then hands off by module: demands and notifications go to their own builders, and CADASTROS
    // with item OBRA is handled inline. Any other combination returns the empty list built here.
    private List<CoordenadaMapaVO> fillCoordenadas(List<String> empresas, String modulo, String item, HttpServletRequest request) {
        ArrayList<CoordenadaMapaVO> coordenadas = new ArrayList();
        List<Empresa> empresasDB = coreService.findEmpresas(null, null);
        ArrayList<Integer> empresasInt = new ArrayList();
        for (Empresa empDB : empresasDB) {
            for (String emp : empresas) {
                // The break stops after the first match, so a sigla repeated in the request still
                // adds each company id only once.
                if (emp.equals(empDB.getSigla())) {
                    empresasInt.add(empDB.getId());
                    break;
                }
            }
        }
        if (modulo.equals(TipoModulo.DEMANDAS.getSigla())) {
            String param = request.getParameter("idDemanda");
            Integer idDemanda = null;
            if (param != null) {
                // A non-numeric idDemanda or versao throws NumberFormatException, which neither
                // this method nor fillMapa catches.
                idDemanda = Integer.valueOf(param);
            }
            param = request.getParameter("versao");
            Integer versao = null;
            if (param != null) {
                versao = Integer.valueOf(param);
            }
            return fillCoordenadasDemandas(empresasInt, idDemanda, versao);
        }
        if (modulo.equals(TipoModulo.NOTIFICACOES.getSigla())) {
            return fillCoordenadasNotificacoes(empresasInt, request);
        }
        // The item comparison ignores case, so "obra" and "OBRA" both match. The item text is
        // still copied as given into each point's type.
        if (modulo.equals(TipoModulo.CADASTROS.getSigla()) && item.equalsIgnoreCase("OBRA")) {
            Integer tipoObra = null;
            Integer obra = null;
            List<String> statusObra = null;
            String parm = request.getParameter("tipoObra");
            if (parm != null) {
                tipoObra = Integer.valueOf(parm);
            }
            parm = request.getParameter("obra");
            if (parm != null) {
                obra = Integer.valueOf(parm);
            }
            parm = request.getParameter("status");
            if (parm != null) {
                statusObra = new ArrayList();
                statusObra.add(parm);
            }
            // Never assigned, so null is always passed to GeoUtils.utmToLatLng. The zone letter in
            // zonaCode is the only hemisphere data supplied.
            Boolean northern = null;
            // Only the first resolved company id (in database order) is queried, even when several
            // siglas matched.
            if (empresasInt.isEmpty()) {
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Empresa não foi encontrada.");
            }
            // The obra filter is not passed to the service; all matching works are fetched and
            // filtered in the loop below.
            List<Obra> obras = cadastroService.findObras(empresasInt.get(0), null, null, null, tipoObra, statusObra, null);
            for (Obra obr : obras) {
                if (obra != null && !obra.equals(obr.getId())) {
                    continue; // loop obras
                }
                // A work missing either start coordinate can never be placed, so it is skipped
                // before any parsing.
                if (obr.getCoordenadaNorte() == null || obr.getCoordenadaLeste() == null) {
                    continue; // loop obras
                }
                Coordenada latLng = null, latLngFim = null;
                if (obr.getZonaGeografica() != null && !obr.getZonaGeografica().isEmpty()) {
                    try {
                        // The zone is split into digits and letters: "23k" gives zonaNbr 23 and
                        // zonaCode "K". The coordinates only lose ASCII letters, so "7395000N"
                        // parses as 7395000.0. A decimal comma or inner space still fails with
                        // NumberFormatException, which leaves latLng null and skips the work.
                        Integer zonaNbr = Integer.valueOf(obr.getZonaGeografica().replaceAll("[A-Za-z]", ""));
                        String zonaCode = obr.getZonaGeografica().replaceAll("[0-9]", "").toUpperCase();
                        Double coordX = Double.valueOf(obr.getCoordenadaLeste().replaceAll("[A-Za-z]", ""));
                        Double coordY = Double.valueOf(obr.getCoordenadaNorte().replaceAll("[A-Za-z]", ""));
                        latLng = GeoUtils.utmToLatLng(coordX, //Coordenadas UTM
                                coordY, zonaNbr, //Fuso UTM
                                zonaCode, northern);

                        // A continue inside the try skips the rest of this work's processing.
                        if (latLng == null) {
                            continue; // loop obras
                        }
                    } catch (NumberFormatException nmfExc) {
                        latLng = null;
                    } catch (RuntimeException runExc) {
                        // Qualquer erro ou problema, ignora
                        latLng = null;
                    }
                }
                // This also catches works with an empty or null zone, where no conversion was
                // tried, so such works never show on the map.
                if (latLng == null) { // só é possível valiar se há coord. inicial
                    continue; // loop obras
                }
                // The end point is optional. It is converted only when its zone and both
                // coordinates are present, and a failed conversion leaves it null without dropping
                // the work.
                if (obr.getZonaGeograficaFinal() != null && !obr.getZonaGeograficaFinal().isEmpty()
                        && obr.getCoordenadaNorteFinal() != null && obr.getCoordenadaLesteFinal() != null) {
                    // Converte coordenada final
                    try {
                        Integer zonaNbr = Integer.valueOf(obr.getZonaGeograficaFinal().replaceAll("[A-Za-z]", ""));
                        String zonaCode = obr.getZonaGeograficaFinal().replaceAll("[0-9]", "").toUpperCase();
                        // Coordenadas
                        Double coordX = Double.valueOf(obr.getCoordenadaLesteFinal().replaceAll("[A-Za-z]", ""));
                        Double coordY = Double.valueOf(obr.getCoordenadaNorteFinal().replaceAll("[A-Za-z]", ""));
                        latLngFim = GeoUtils.utmToLatLng(coordX, //Coordenadas UTM
                                coordY, zonaNbr, //Fuso UTM
                                zonaCode, northern);
                    } catch (NumberFormatException nmfExc) {
                        latLngFim = null;
                    } catch (RuntimeException runExc) {
                        // Qualquer erro ou problema, ignora
                        latLngFim = null;
                    }
                }
                // The start point is always set here, because of the check above. The end latitude
                // and longitude are null unless the final conversion succeeded.
                CoordenadaMapaVO itemMapa = new CoordenadaMapaVO(obr.getDescricao(), item, latLng.getLatitude(), latLng.getLongitude(),
                        latLngFim != null ? latLngFim.getLatitude() : null, latLngFim != null ? latLngFim.getLongitude() : null);
                Map<String, Object> infoMap = itemMapa.getInformacao();
                // Extra fields shown with the point: the work id, the type description (only when
                // a type is set), both dates and the status.
                infoMap.put("idObra", obr.getId());
                if (obr.getTipoObra() != null) {
                    infoMap.put("tipo", obr.getTipoObra().getDescricao());
                }
                infoMap.put("datInicial", obr.getDatInicial());
                infoMap.put("datFinal", obr.getDatFinal());
                infoMap.put("status", obr.getStatus());
                // item processado
                coordenadas.add(itemMapa);
            }
        }
        return coordenadas;
    }

    // Reuses fillCoordenadas, then writes one Point Placemark per item with a start position. End
    // positions and the info map are not written. KML lists longitude first, so a point at
    // latitude -23.55 and longitude -46.63 becomes "-46.63,-23.55,0" with altitude zero.
    private String makeKmlAtivos(String empresa, String modulo, String item, HttpServletRequest request) {
        StringBuilder outKml = new StringBuilder();
        outKml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        outKml.append("<kml xmlns=\"http://earth.google.com/kml/2.1\">");
        outKml.append("  <Document>\r\n");
        logger.debug("makeKmlAtivos(emp={}, mld={}, ite={})...", empresa, modulo, item);
        // Same company list rule as fillMapa, but here the path company is not checked for null or
        // empty first.
        ArrayList<String> empresas = new ArrayList();
        String[] empresasArray = request.getParameterValues("empresas");
        if (empresasArray != null && empresasArray.length > 0) {
            for (String emp : empresasArray) {
                empresas.add(emp);
            }
        } else {
            empresas.add(empresa);
        }
        List<CoordenadaMapaVO> coordenadas = fillCoordenadas(empresas, modulo, item, request);
        // Inicio dos placemarks
        for (CoordenadaMapaVO coordenada : coordenadas) {
            // Notification points can lack coordinates, since they are set only when present, so
            // this guard matters mostly for that module.
            if (coordenada.getLatitude() == null || coordenada.getLongitude() == null) {
                continue; // Só transforma se as cordenadas estão definidas
            }
            outKml.append("    <Placemark>\r\n");
            // A null description is passed through escapeXml as null, and StringBuilder.append
            // then writes the text "null".
            outKml.append("      <name>").append(escapeXml(coordenada.getDescricao())).append("</name>\r\n");
            outKml.append("      <Point>\r\n");
            outKml.append("        <coordinates>");
            outKml.append(coordenada.getLongitude()).append(",").append(coordenada.getLatitude()).append(",0");
            outKml.append("</coordinates>\r\n");
            outKml.append("      </Point>\r\n");
            outKml.append("    </Placemark>\r\n");
        }
        // Final
        outKml.append("  </Document>\r\n");
        outKml.append("</kml>\r\n");
        return outKml.toString();
    }

    // Escapa os caracteres especiais de XML em textos inseridos no KML
    private static String escapeXml(String text) {
        if (text == null) {
            return null;
        }
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // Requires the idDemanda parameter (400 without it) and reads an optional versao. It loads the
    // demand for one company id and fetches that demand's trecho segments for its faixa and km
    // range. It then writes those segments as KML: one line through all of them, followed by one
    // point per segment. It fails with 400 when the demand or its segments are missing.
    private String makeKmlDemandas(Integer idEmpresa, HttpServletRequest request) {
        String param = request.getParameter("idDemanda");
        Integer idDemanda = null;
        if (param != null) {
            idDemanda = Integer.valueOf(param);
        }
        if (idDemanda == null) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Demanda não informada.");
        }
        param = request.getParameter("versao");
        Integer versao = null;
        if (param != null) {
            versao = Integer.valueOf(param);
        }
        Demanda demanda = demandaService.getDemandaById(idDemanda, idEmpresa, versao);
        if (demanda == null) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Demanda não foi encontrada.");
        }
        // Verifica se há importação de dados de Georreferenciamento...
        Integer faixa = 1;
        if (demanda.getFaixa() != null && !demanda.getFaixa().equals("")) {
            if (demanda.getFaixa().equals("FAIXA_1")) {
                faixa = 1;
            } else if (demanda.getFaixa().equals("FAIXA_2")) {
                faixa = 2;
            } else if (demanda.getFaixa().equals("FAIXA_3")) {
                faixa = 3;
            } else if (demanda.getFaixa().equals("FAIXA_4")) {
                faixa = 4;
            }
            if (demanda.getFaixa().equals("FAIXA_5")) {
                faixa = 5;
            } else if (demanda.getFaixa().equals("FAIXA_6")) {
                faixa = 6;
            }
        } else {
            faixa = 1;
        }
        // The km range comes from the demand itself, so only segments inside the demand's stretch
        // are drawn.
        List<TrechoSegmento> segmentos = cadastroService.findSegmentosByTrecho(demanda.getIdTrecho(), faixa, demanda.getKmInicial(),
                demanda.getKmFinal());
        if (segmentos == null || segmentos.isEmpty()) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Não há dados de Georreferenciamento para esta demanda.");
        }
        // Desenha as coordenadas no KML
        StringBuilder outKml = new StringBuilder();
        outKml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        outKml.append("<kml xmlns=\"http://earth.google.com/kml/2.1\">");
        outKml.append("  <Document>\r\n");
        outKml.append("    <Style id=\"blueLine\">");
        outKml.append("\r\n");
        outKml.append("      <LineStyle>");
        outKml.append("\r\n");
        outKml.append("        <color>ffff0000</color>");
        outKml.append("\r\n");
        outKml.append("        <width>4</width>");
        outKml.append("\r\n");
        outKml.append("      </LineStyle>");
        outKml.append("\r\n");
        outKml.append("    </Style>");
        outKml.append("\r\n");

        // The line placemark uses the "blueLine" style declared above through styleUrl
        // "#blueLine". The style id and this reference must stay in step, or the line falls back
        // to the viewer's default style.
        outKml.append("    <Placemark>\r\n");
        outKml.append("      <name>Extensao</name>\r\n");
        outKml.append("      <styleUrl>#blueLine</styleUrl>\r\n");
        outKml.append("      <LineString>\r\n");
        outKml.append("        <altitudeMode>relative</altitudeMode>\r\n");
        outKml.append("        <coordinates>");
        // Segments are joined in the order the service returns them, so that order decides the
        // path of the drawn line. Segments without coordinates are left out of the line rather
        // than breaking it.
        for (TrechoSegmento segmento : segmentos) {
            if (segmento.getNroLatitude() == null || segmento.getNroLongitude() == null) {
                continue; // Só transforma se as cordenadas estão definidas
            }
            outKml.append("\r\n");
            outKml.append(segmento.getNroLongitude()).append(",").append(segmento.getNroLatitude()).append(",0");
        }
        outKml.append("\r\n");
        outKml.append("        </coordinates>\r\n");
        outKml.append("      </LineString>\r\n");
        outKml.append("    </Placemark>\r\n");

        // Inicio dos placemarks
        for (TrechoSegmento segmento : segmentos) {
            if (segmento.getNroLatitude() == null || segmento.getNroLongitude() == null) {
                continue; // Só transforma se as cordenadas estão definidas
            }
            outKml.append("    <Placemark>\r\n");
            // kmInicial must be non-null for any segment with coordinates, since calling toString
            // on null here throws NullPointerException.
            outKml.append("      <name>").append(segmento.getKmInicial().toString()).append("</name>\r\n");
            outKml.append("      <Point>\r\n");
            outKml.append("        <coordinates>");
            outKml.append(segmento.getNroLongitude()).append(",").append(segmento.getNroLatitude()).append(",0");
            outKml.append("</coordinates>\r\n");
            outKml.append("      </Point>\r\n");
            outKml.append("    </Placemark>\r\n");
        }
        // Final
        outKml.append("  </Document>\r\n");
        outKml.append("</kml>\r\n");
        return outKml.toString();
    }

    // Looks up the company by sigla and returns the KML text of the first stored record as a plain
    // string with status 201. It responds with 400 when the company is unknown or it has no KML
    // records.
    @GetMapping(path = "/{empresa}/kmlData")
    @Operation(summary = "Retorna o KML armazenado, da tabela de Mapas")
    public ResponseEntity<String> fillKmlMap(@PathVariable(name = "empresa") String empresa, HttpServletRequest request) throws BusinessException {
        try {
            Empresa emp = null;
            if (empresa != null) {
                emp = coreService.getEmpresaBySigla(empresa);
            }
            if (emp == null) {
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Empresa não foi encontrada.");
            }
            List<MapaKmlData> kmlData = cadastroService.findKmlData(emp.getId(), null);
            if (kmlData == null || kmlData.size() <= 0) {
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Não há dados de KML.");
            }
            // Only the first record is returned; which one comes first is decided by findKmlData.
            return new ResponseEntity<>(kmlData.get(0).getKmlData(), HttpStatus.CREATED);

        } catch (BusinessException bizExc) {
            logger.error("BizExc.createAnexo", bizExc);
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
        }
    }

    // Each uploaded file is read as a zip archive (a KMZ). Every entry is copied to its own
    // temporary file. Entries whose name contains "kml", in any letter case, are read back, their
    // lines are trimmed and joined, and the result is saved as one MapaKmlData record per entry
    // under the company and the caller's login. On success it replies "ok" with 201, and IO and
    // business errors become 400.
    @PostMapping(path = "/{empresa}/kmlData", consumes = org.springframework.http.MediaType.MULTIPART_FORM_DATA_VALUE)
    @Operation(summary = "Insere o KML na tabela de Mapa")
    public ResponseEntity<String> createKmlMap(@PathVariable(name = "empresa") String empresa, HttpServletRequest request) throws BusinessException {
        try {
            logger.debug("createKmlMap({},{})", empresa);
            // Valida usuário
            PublicUser usuario = getUsuarioByJWT(request);
            if (usuario == null) {
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Usuário não foi encontrado.");
            }
            // Lê formData
            Map<String, String[]> formData = request.getParameterMap();
            String nome = null;
            // Only the first "nome" value is used. When it is missing or empty, the first KML
            // entry takes its upload's original file name, and because nome is then kept, later
            // entries and files reuse that same name.
            if (formData.containsKey("nome")) {
                String[] valueNome = formData.get("nome");
                nome = valueNome[0];
            }
            Empresa emp = null;
            if (empresa != null) {
                emp = coreService.getEmpresaBySigla(empresa);
            }
            if (emp == null) {
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Empresa não foi encontrada.");
            }
            // Lê o arquivo Zip
            StandardMultipartHttpServletRequest multipartReq = (StandardMultipartHttpServletRequest) request;
            Map<String, MultipartFile> filesMap = multipartReq.getFileMap();
            String tmpDir = System.getProperty("java.io.tmpdir");
            // The trailing separator keeps the prefix test below from matching a sibling directory
            // whose name merely starts with the same text.
            String tmpDirPath = new File(tmpDir).getCanonicalPath() + File.separator;
            // One 1 KB buffer is reused for every entry of every file, because each copy finishes
            // before the next starts.
            byte[] buffer = new byte[1024];
            for (String uploadFile : filesMap.keySet()) {
                // getFiles returns every file sent under the same field name, so several uploads
                // in one field are each processed.
                List<MultipartFile> filesReq = multipartReq.getFiles(uploadFile);
                for (MultipartFile fileReq : filesReq) {
                    String fileName = fileReq.getOriginalFilename();
                    logger.debug("Upload original.fileName={}", fileName);
                    // Faz a leitura do zip e armazena em arquivo temporário
                    try (ZipInputStream zis = new ZipInputStream(fileReq.getInputStream())) {
                        ZipEntry zipEntry = zis.getNextEntry();
                        while (zipEntry != null) {
                            // The temporary file name comes from createTempFile, not from the
                            // entry name. With a null suffix Java uses ".tmp", and each entry gets
                            // a new file.
                            File destFile = File.createTempFile("kmz", null);
                            try {
                                // Ignora entradas cujo caminho sai do diretório temporário
                                if (!destFile.getCanonicalPath().startsWith(tmpDirPath)) {
                                    zipEntry = zis.getNextEntry();
                                    continue;
                                }
                                try (FileOutputStream fos = new FileOutputStream(destFile)) {
                                    int len;
                                    // ZipInputStream.read stops at the end of the current entry,
                                    // so each temporary file holds exactly one entry's bytes.
                                    while ((len = zis.read(buffer)) > 0) {
                                        fos.write(buffer, 0, len);
                                    }
                                }
                                // Se for KML...
                                if (zipEntry.getName().toLowerCase().contains("kml")) {
                                    // Files.readAllLines decodes as UTF-8, and malformed input
                                    // throws an IOException that becomes a 400. Lines are trimmed
                                    // and joined with no separator, so "<a>" and "  <b/>" become
                                    // "<a><b/>", and any text that spans lines loses its line
                                    // break.
                                    List<String> kmlLines = Files.readAllLines(destFile.toPath());
                                    StringBuilder kmlContent = new StringBuilder();
                                    for (String line : kmlLines) {
                                        kmlContent.append(line.trim());
                                    }
                                    if (nome == null || nome.isEmpty()) {
                                        nome = fileName;
                                    }
                                    MapaKmlData mapaKml = new MapaKmlData();
                                    mapaKml.setIdEmpresa(emp.getId());
                                    mapaKml.setDescricao(nome);
                                    mapaKml.setKmlData(kmlContent.toString());
                                    // Each matching entry is saved as soon as it is read, so a
                                    // failure on a later entry leaves the earlier records saved.
                                    cadastroService.saveKmlData(mapaKml, usuario.getLogin());
                                }
                            } finally {
                                // Runs whether the save succeeds or throws, so no temporary copy
                                // outlives its entry.
                                Files.deleteIfExists(destFile.toPath());
                            }
                            zipEntry = zis.getNextEntry();
                        }
                    }
                }
            }

            String response = "ok";
            return new ResponseEntity<>(response, HttpStatus.CREATED);
        } catch (IOException ioExc) {
            logger.error("IOExc.createAnexo", ioExc);
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, ioExc.getMessage());
        } catch (BusinessException bizExc) {
            logger.error("BizExc.createAnexo", bizExc);
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, bizExc.getMessage());
        }
    }

    // Parses a KML stream into a DOM and returns its root Element, typed as Object. available() is
    // only an estimate of buffered bytes and is used just for the log. SAXException and
    // IOException reach the caller, while a parser configuration failure becomes
    // BusinessException.
    public Object extractKmlInfo(InputStream kmlStream) throws IOException, SAXException {
        try {
            logger.debug("bytes to read={}", kmlStream.available());
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Bloqueia DOCTYPE para evitar entidades externas
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document document = builder.parse(kmlStream);
            // normalize merges adjacent text nodes, so later reads of element text see a single
            // node.
            document.getDocumentElement().normalize();

            // Obtém o elemento raiz e registra seu nome
            Element root = document.getDocumentElement();
            logger.debug("root.nodeName={}, root.child={}", root.getNodeName(), root.getChildNodes());

            return root;
        } catch (ParserConfigurationException pcfExc) {
            logger.error("extractKmlInfo", pcfExc);
            throw new BusinessException(pcfExc.getMessage());
        }
    }

    // Takes the same path and query parameters as fillMapa, builds the KML of those points with
    // makeKmlAtivos, and sends it as a KMZ attachment named mapaKmz.kmz, whose single entry is
    // mapa.kml.
    @GetMapping(path = "/{empresa}/kmzData/{modulo}/{item}")
    @Operation(summary = "Baixa o KMZ do Mapa")
    public ResponseEntity<byte[]> retrieveKmlInOldFormat(@PathVariable(name = "empresa") String empresa,
            @PathVariable(name = "modulo") String modulo,
            @PathVariable(name = "item") String item,
            HttpServletRequest request) {
        String kmlFileContent = makeKmlAtivos(empresa, modulo, item, request);
        HttpHeaders headers = new HttpHeaders();
        headers.add("Content-Disposition", "attachment; filename=\"mapaKmz.kmz\"");
        headers.add("Content-Type", "application/vnd.google-earth.kmz");
        byte[] bytes = renderAsKmz(kmlFileContent, "mapa.kml");
        return new ResponseEntity<>(bytes, headers, HttpStatus.OK);
    }

    // Zips the KML text as UTF-8 into a single named entry, entirely in memory. A write error is
    // only logged, so the caller may get an archive with a partial or empty entry rather than an
    // exception.
    private byte[] renderAsKmz(String kmlFileContent, String zipEntryName) {
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        ZipOutputStream zipStream = new ZipOutputStream(outStream);
        try {
            ZipEntry zipEntry = new ZipEntry(zipEntryName);
            zipStream.putNextEntry(zipEntry);
            zipStream.write(kmlFileContent.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            logger.error("Error while zipping kml file content : " + e.getMessage());
        } finally {
            try {
                // The entry and the stream must be closed before reading the bytes, because
                // ZipOutputStream writes the archive's closing directory on close. Without it the
                // bytes would not form a readable zip.
                zipStream.closeEntry();
                zipStream.close();
            } catch (IOException e) {
                logger.error("Error while closing zipped stream : " + e.getMessage());
            }
        }
        return outStream.toByteArray();
    }

    // Works in two modes. Without idDemanda it lists every demand of the given companies as one
    // point with start and end, typed "DEM", and skips demands with no start position. With
    // idDemanda it loads that demand, for the first company id and the given version, and returns
    // one untyped point per georeferenced segment of its trecho, using the trecho description.
    private List<CoordenadaMapaVO> fillCoordenadasDemandas(List<Integer> empresas, Integer idDemanda, Integer versao) {
        ArrayList<CoordenadaMapaVO> coordenadas = new ArrayList();
        if (idDemanda == null) {
            // Only the company list is used as a filter; every other criterion is passed as null.
            List<Demanda> demandas = demandaService.findDemandas(empresas, null, null, null, null, null, null, null, null, null, null,
                    null, null, null, null, null, null, null);
            for (Demanda demanda : demandas) {
                if (demanda.getLatitudeInicial() == null || demanda.getLongitudeInicial() == null) {
                    continue; // lista de demandas
                }
                CoordenadaMapaVO map = new CoordenadaMapaVO(demanda.getTitulo(), "DEM", demanda.getLatitudeInicial(), demanda.getLongitudeInicial(),
                        demanda.getLatitudeFinal(), demanda.getLongitudeFinal());
                if (demanda.getRodovia() != null) {
                    // Road, km range and notes fill the point's own fields, while the city goes
                    // into the info map, and only when present.
                    map.setRodovia(demanda.getRodovia().getDescricao());
                }
                if (demanda.getKmInicial() != null) {
                    map.setKmInicial(demanda.getKmInicial().doubleValue());
                }
                if (demanda.getKmFinal() != null) {
                    map.setKmFinal(demanda.getKmFinal().doubleValue());
                }
                map.setObservacao(demanda.getObservacoes());
                // A cidade pode ser nula
                if (demanda.getCidade() != null) {
                    map.getInformacao().put("cidade", demanda.getCidade().getDescricao());
                }
                coordenadas.add(map);
            }
        } else {
            // The company check is needed only in this branch, because get(0) below would
            // otherwise throw on an empty list.
            if (empresas.isEmpty()) {
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Empresa não foi encontrada.");
            }
            Demanda demanda = demandaService.getDemandaById(idDemanda, empresas.get(0), versao);
            if (demanda == null) {
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Demanda não foi encontrada.");
            }
            // Verifica se há importação de dados de Georreferenciamento...
            Integer faixa = 1;
            if (demanda.getFaixa() != null && !demanda.getFaixa().equals("")) {
                if (demanda.getFaixa().equals("FAIXA_1")) {
                    faixa = 1;
                } else if (demanda.getFaixa().equals("FAIXA_2")) {
                    faixa = 2;
                } else if (demanda.getFaixa().equals("FAIXA_3")) {
                    faixa = 3;
                } else if (demanda.getFaixa().equals("FAIXA_4")) {
                    faixa = 4;
                }
                if (demanda.getFaixa().equals("FAIXA_5")) {
                    faixa = 5;
                } else if (demanda.getFaixa().equals("FAIXA_6")) {
                    faixa = 6;
                }
            } else {
                faixa = 1;
            }
            List<TrechoSegmento> segmentos = cadastroService.findSegmentosByTrecho(demanda.getIdTrecho(), faixa, demanda.getKmInicial(),
                    demanda.getKmFinal());
            if (segmentos == null || segmentos.isEmpty()) {
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Não há dados de Georreferenciamento para esta demanda.");
            }
            // Processa as coordenadas dos segmentos
            for (TrechoSegmento segmento : segmentos) {
                if (segmento.getNroLatitude() == null || segmento.getNroLongitude() == null) {
                    continue; // Só transforma se as cordenadas estão definidas
                }
                // getTrecho() must return a loaded trecho for every segment with coordinates,
                // because its description names each point.
                CoordenadaMapaVO map = new CoordenadaMapaVO(segmento.getTrecho().getDescricao(), null, segmento.getNroLatitude(),
                        segmento.getNroLongitude(), null, null);
                if (segmento.getKmInicial() != null) {
                    map.setKmInicial(segmento.getKmInicial().doubleValue());
                }
                if (segmento.getKmFinal() != null) {
                    map.setKmFinal(segmento.getKmFinal().doubleValue());
                }
                coordenadas.add(map);
            }
        }
        return coordenadas;
    }

    // Reads optional dataInicial and dataFinal in ISO year-month-day form. An empty or unparseable
    // value, such as one written with slashes, is treated as no bound instead of an error. It then
    // maps each road notification to a point.
    private List<CoordenadaMapaVO> fillCoordenadasNotificacoes(List<Integer> empresas, HttpServletRequest request) {
        LocalDate datIniLdt = null;
        LocalDate datFimLdt = null;
        String datInicial = request.getParameter("dataInicial");
        String datFinal = request.getParameter("dataFinal");
        DateTimeFormatter dateFmt = DateTimeFormatter.ISO_LOCAL_DATE;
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

        ArrayList<CoordenadaMapaVO> coordenadas = new ArrayList();
        for (NotificacaoRodovia ntfRdv : notificacoes) {
            Notificacao notif = ntfRdv.getNotificacao();
            // Unlike works and demands, every notification yields a point, even with no
            // coordinates. The type is never set, and the title is the document number.
            CoordenadaMapaVO coord = new CoordenadaMapaVO();
            coord.setData(notif.getDatRecebimento());
            coord.setTitulo(notif.getNroDocumento());
            coord.setDescricao(notif.getDescricao());

            Rodovia rodovia = ntfRdv.getRodovia();
            if (rodovia != null) {
                coord.setRodovia(rodovia.getDescricao());
            }
            if (ntfRdv.getLatitudeInicial() != null) {
                // BigDecimal values are turned into double here, so digits beyond double precision
                // are lost.
                coord.setLatitude(ntfRdv.getLatitudeInicial().doubleValue());
            }
            if (ntfRdv.getLongitudeInicial() != null) {
                coord.setLongitude(ntfRdv.getLongitudeInicial().doubleValue());
            }
            if (ntfRdv.getKmInicial() != null) {
                coord.setKmInicial(ntfRdv.getKmInicial().doubleValue());
            }
            if (ntfRdv.getKmFinal() != null) {
                coord.setKmFinal(ntfRdv.getKmFinal().doubleValue());
            }
            coord.setObservacao(notif.getObservacao());
            // Process number, phase, class and subclass are added only when set, so clients must
            // treat each key as optional.
            Map<String, Object> info = coord.getInformacao();
            if (notif.getNroProcesso() != null) {
                info.put("nroProcesso", notif.getNroProcesso());
            }
            if (notif.getStatusNotificacao() != null) {
                info.put("fase", notif.getStatusNotificacao().getDescricao());
            }
            if (notif.getClasse() != null) {
                info.put("classe", notif.getClasse().getDescricao());
            }
            if (notif.getSubClasse() != null) {
                info.put("subClasse", notif.getSubClasse().getDescricao());
            }
            coordenadas.add(coord);
        }
        return coordenadas;
    }

    /**
     * Endpoint para conversão de coordenadas (latitude/longitude) em localização
     * detalhada (cidade, rodovia, trecho, km, sentido).
     * 
     * Exemplo de chamada:
     * GET
     * /api/mapas/localizacaoCoordenadas?latitude=-23.5505&longitude=-46.6333
     * 
     * @param latitude  Latitude em graus decimais (ex: -23.5505)
     * @param longitude Longitude em graus decimais (ex: -46.6333)
     * @return Map com dados de localização: { idRodovia, idTrecho, idCidade,
     *         latitude, longitude, km, kmInicial, kmFinal, sentido }
     */
    @GetMapping(value = "/localizacaoCoordenadas")
    @Operation(summary = "Usuário informa latitude/longitude, retorna cidade, rodovia, trecho, kmInicial, kmFinal, sentido")
    @ResponseBody
    public ResponseEntity<?> getLocalizacaoCoordenadas(
            @RequestParam(name = "latitude", required = false) BigDecimal latitude,
            @RequestParam(name = "longitude", required = false) BigDecimal longitude) {
        // Any exception, including one from the DAO, becomes a 500 whose body holds the exception
        // message.
        try {
            // Validar parâmetros obrigatórios
            if (latitude == null || longitude == null) {
                // Errors here are returned as plain-text bodies rather than thrown, so the
                // response type stays ResponseEntity<?>.
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body("Latitude e longitude devem ser informadas para a consulta.");
            }

            // Chamar DAO para buscar localização
            Object[] result = demandaDAO.getMapWithCoord(latitude, longitude);

            if (result == null) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body("Coordenada não encontrada " +
                                "ou não corresponde a nenhum trecho válido no sistema.");
            }

            // Retornar resultado como Map
            Map<String, Object> map = new HashMap<>();
            // Reads the DAO row by position: 0 road, 1 trecho, 2 city, 3 and 4 coordinates, 5 km,
            // 6 and 7 km range, 8 direction. A row shorter than nine values throws
            // ArrayIndexOutOfBoundsException, which the catch turns into a 500.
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

        } catch (Exception e) {
            logger.error("Erro ao buscar localização por coordenadas", e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body("Erro ao buscar localização: " + e.getMessage());
        }
    }

    /**
     * Endpoint para buscar trechos com suas coordenadas completas.
     * Retorna lista de trechos com arrays de coordenadas para exibição
     * no mapa.
     * @param empresa Sigla da empresa
     * @return Lista de trechos com coordenadas
     */
    @GetMapping(path = { "/{empresa}/trechos/coordenadas" })
    @Operation(summary = "Retorna todos os trechos com suas coordenadas para exibição no mapa")
    @ResponseBody
    public ResponseEntity<?> getTrechosComCoordenadas(
            @PathVariable(name = "empresa") String empresa) {
        try {
            logger.debug("getTrechosComCoordenadas(emp={})...", empresa);
            
            // An unknown sigla gives a 400 with a text body rather than an exception.
            Empresa emp = coreService.getEmpresaBySigla(empresa);
            if (emp == null) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST).body("Empresa não foi encontrada.");
            }
            
            // Buscar todos os trechos da empresa
            List<Trecho> trechos = cadastroService.findTrechos(null, emp.getId());
            
            if (trechos == null || trechos.isEmpty()) {
                // A company with no trechos gets an empty JSON array with status 200.
                return ResponseEntity.ok().body(new ArrayList<>());
            }
            
            // Transformar em lista com coordenadas
            List<Map<String, Object>> trechosComCoordenadas = new ArrayList<>();
            
            // Runs one coordinate query per trecho. Trechos with no coordinates are left out of
            // the result entirely, not returned with an empty array.
            for (Trecho trecho : trechos) {
                // Buscar coordenadas deste trecho
                List<RodoviaCoordenada> coordenadas = cadastroService.findCoordenadasByTrecho(trecho.getId());
                
                if (coordenadas != null && !coordenadas.isEmpty()) {
                    Map<String, Object> trechoData = new HashMap<>();
                    trechoData.put("idTrecho", trecho.getId());
                    trechoData.put("descricao", trecho.getDescricao());
                    trechoData.put("kmInicial", trecho.getKmInicial());
                    trechoData.put("kmFinal", trecho.getKmFinal());
                    
                    // The road keys appear only when the trecho has a road, so clients must not
                    // assume them.
                    if (trecho.getRodovia() != null) {
                        trechoData.put("rodovia", trecho.getRodovia().getDescricao());
                        trechoData.put("idRodovia", trecho.getRodovia().getId());
                    }
                    
                    // Converter coordenadas para array simples
                    List<Map<String, Object>> coordenadasArray = new ArrayList<>();
                    for (RodoviaCoordenada coord : coordenadas) {
                        // Points missing either coordinate are dropped. Direction is added only
                        // when non-empty and km only when present, so a point may carry just lat
                        // and lng.
                        if (coord.getLatitude() != null && coord.getLongitude() != null) {
                            Map<String, Object> coordMap = new HashMap<>();
                            coordMap.put("lat", coord.getLatitude().doubleValue());
                            coordMap.put("lng", coord.getLongitude().doubleValue());
                            if (coord.getSentido() != null && !coord.getSentido().isEmpty()) {
                                coordMap.put("sentido", coord.getSentido());
                            }
                            if (coord.getKilometro() != null) {
                                coordMap.put("km", coord.getKilometro().doubleValue());
                            }
                            coordenadasArray.add(coordMap);
                        }
                    }
                    
                    // The coordinate order follows findCoordenadasByTrecho, and a map client draws
                    // the trecho in that order.
                    trechoData.put("coordenadas", coordenadasArray);
                    trechosComCoordenadas.add(trechoData);
                }
            }
            
            return ResponseEntity.ok().body(trechosComCoordenadas);
            
        } catch (Exception e) {
            // Any failure, including one while loading a single trecho's coordinates, drops the
            // whole response and returns a 500 with the message.
            logger.error("Erro ao buscar trechos com coordenadas", e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body("Erro ao buscar trechos: " + e.getMessage());
        }
    }

    /**
     * Endpoint para retornar latitude/longitude de um trecho dado km específico.
     * 
     * Exemplo de chamada:
     * GET /api/mapas/coordenadasPorKm?idTrecho=1&km=100.5
     * 
     * @param idTrecho ID do trecho
     * @param km Quilômetro específico
     * @return Map com latitude, longitude e km da coordenada encontrada
     */
    @GetMapping(value = "/coordenadasPorKm")
    @Operation(summary = "Retorna latitude/longitude dado trecho e quilômetro")
    @ResponseBody
    public ResponseEntity<?> getCoordenadasPorKm(
            @RequestParam(name = "idTrecho", required = true) Integer idTrecho,
            @RequestParam(name = "km", required = true) BigDecimal km) {
        try {
            // Both parameters are marked required, so Spring normally rejects absent values before
            // this runs. The null check below only keeps nulls out of the DAO call.
            logger.debug("getCoordenadasPorKm(idTrecho={}, km={})...", idTrecho, km);
            
            // Validar parâmetros
            if (idTrecho == null || km == null) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body("Trecho e km devem ser informados para a consulta.");
            }

            // Buscar coordenadas por trecho e km
            Object[] result = demandaDAO.getCoordenadasByTrechoKm(idTrecho, km);

            if (result == null) {
                // A missing match is a 404 here, while the other lookups in this class answer 400.
                return ResponseEntity.status(HttpStatus.NOT_FOUND)
                        .body("Não há dados de georreferenciamento para este trecho e km.");
            }

            // Montar response
            Map<String, Object> response = new HashMap<>();
            // Reads the DAO row by position: 0 road id, 1 matched km, 2 latitude, 3 longitude. The
            // requested km is echoed separately, because the matched km may differ from it.
            response.put("latitude", result[2]);
            response.put("longitude", result[3]);
            response.put("km", km); // km solicitado
            response.put("kmCoordenada", result[1]); // km encontrado
            response.put("idRodovia", result[0]); // idRodovia
            response.put("idTrecho", idTrecho);

            return ResponseEntity.ok(response);

        } catch (Exception e) {
            // As in the other lookups, any exception becomes a 500 with a text body instead of
            // being thrown.
            logger.error("Erro ao buscar coordenadas por km", e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body("Erro ao buscar coordenadas: " + e.getMessage());
        }
    }

}
