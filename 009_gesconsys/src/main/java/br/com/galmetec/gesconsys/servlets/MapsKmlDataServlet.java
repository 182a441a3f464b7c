/*
 * Returns KML map data for the company whose abbreviation arrives in the "empresa" parameter. When
 * "idDemanda" is also given, the demand is loaded for that company and its band text is turned
 * into a band number. The segments of the demand's stretch between its start and end km are then
 * fetched and turned into a KML line plus one point per segment. Without "idDemanda", the
 * company's first stored KML record is sent as it is. A missing company, demand, segment list or
 * KML ends the request with a 400 and a message, as does a BusinessException from the services.
 * The three services are injected in init.
 */
package br.com.galmetec.gesconsys.servlets;

import br.com.galmetec.gesconsys.beans.geo.MapaKmlData;
import br.com.galmetec.gesconsys.beans.geral.Empresa;
import br.com.galmetec.gesconsys.beans.geral.TrechoSegmento;
import br.com.galmetec.gesconsys.beans.shared.Demanda;
import br.com.galmetec.gesconsys.business.CoreService;
import br.com.galmetec.gesconsys.business.services.CadastroService;
import br.com.galmetec.gesconsys.business.services.DemandaService;
import br.com.galmetec.gesconsys.exceptions.BusinessException;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.context.support.SpringBeanAutowiringSupport;

/**
 * 
 * Este servlet deve receber como parâmetros:
 * 
 * empresa : sigla da empresa. idDemanda: identificador da demanda (não obrigatório).
 *
 */
@WebServlet("/mapsKmlData")
public class MapsKmlDataServlet extends HttpServlet {

	private static final long serialVersionUID = -4341107674050454439L;

	private static Logger logger = LoggerFactory.getLogger(MapsKmlDataServlet.class);

	/**
	 * Set by the Spring injection in init; null until init has run.
	 */
	@Autowired
	private CoreService coreService;

	@Autowired
	private CadastroService cadastroService;

	@Autowired
	private DemandaService demandaService;

	@Override
	public void init(final ServletConfig config) throws ServletException {
		super.init(config);
		// The container creates this servlet, not Spring, so without this call the @Autowired
		// fields stay null and doGet fails on its first service call.
		SpringBeanAutowiringSupport.processInjectionBasedOnServletContext(this, config.getServletContext());
	}

	@Override
	protected void doGet(final HttpServletRequest request, final HttpServletResponse response)
			throws ServletException, IOException {
		logger.debug("Generating KML data...");

		String empresa = request.getParameter("empresa");
		String param = request.getParameter("idDemanda");

		Integer idDemanda = null;
		if (param != null) {
			// Integer.valueOf throws NumberFormatException for non-numeric text, and it propagates
			// out of doGet because only BusinessException is caught below.
			idDemanda = Integer.valueOf(param);
		}
		logger.debug("Downloading MapsData(emp={},idDemanda={})...", empresa, idDemanda);

		if (empresa == null || empresa.isEmpty()) {
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Empresa não informada.");
			return;
		}

		try {
			Empresa emp = coreService.getEmpresaBySigla(empresa);
			if (emp == null) {
				response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Empresa não encontrada.");
				return;
			}
			String kmlData = null;
			if (idDemanda != null) {
				// versao is always null here, so the lookup is made with no version given.
				Integer versao = null;
				Demanda demanda = demandaService.getDemandaById(idDemanda, emp.getId(), versao);
				if (demanda == null) {
					response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Demanda não foi encontrada.");
					return;
				}

				// Definição da faixa Padrão
				Integer faixa = 1;
				// Código para captura do id da faixa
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

				// The segments are selected by stretch, band number and the demand's km range;
				// their order is the order in which makeKmlData draws the line.
				List<TrechoSegmento> segmentos = cadastroService.findSegmentosByTrecho(demanda.getIdTrecho(), faixa,
						demanda.getKmInicial(), demanda.getKmFinal());
				if (segmentos == null || segmentos.isEmpty()) {
					response.sendError(HttpServletResponse.SC_BAD_REQUEST,
							"Não há dados de Georreferenciamento para esta demanda.");
					return;
				}
				kmlData = makeKmlData(segmentos);

			} else {
				// The second argument is passed as null, and only the first record of the list is
				// used; any others are ignored.
				List<MapaKmlData> kmlObj = cadastroService.findKmlData(emp.getId(), null);
				if (kmlObj != null && kmlObj.size() > 0) {
					kmlData = kmlObj.get(0).getKmlData();
				}
			}

			if (kmlData == null) {
				response.sendError(HttpServletResponse.SC_BAD_REQUEST,
						"Não há dados de Georreferenciamento para esta empresa.");
				return;
			}

			// The content length must be the number of bytes written, not of characters
			byte[] kmlBytes = kmlData.getBytes(StandardCharsets.UTF_8);
			response.setContentLength(kmlBytes.length);
			response.setContentType("application/vnd.google-earth.kml+xml");
			response.setHeader("Cache-Control", "no-cache, no-store, must-revalidate");
			response.setHeader("Pragma", "no-cache");
			response.setHeader("Expires", "0");

			ServletOutputStream responseStream = response.getOutputStream();
			responseStream.write(kmlBytes);
			responseStream.close();
			responseStream.flush();

		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, bizExc.getMessage());
		}
	}

	/**
	 * Builds a KML string with two parts. The first is one Placemark with a blue LineString
	 * through every segment that has both latitude and longitude. The second is one Point
	 * Placemark per such segment, named by its start km. Segments missing either coordinate are
	 * skipped in both passes, so if none have coordinates the line's coordinate list is empty and
	 * no points follow. Example: a segment with longitude -46.6, latitude -23.5 and start km 12
	 * yields "-46.6,-23.5,0" in the line and a point named "12".
	 */
	private String makeKmlData(List<TrechoSegmento> segmentos) {
		StringBuilder output = new StringBuilder();
		output.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		output.append("<kml xmlns=\"http://earth.google.com/kml/2.1\">");

		output.append("  <Document>\r\n");
		output.append("    <Style id=\"blueLine\">\r\n");
		output.append("      <LineStyle>\r\n");
		// KML colors are in aabbggrr order, so ffff0000 is fully opaque blue.
		output.append("        <color>ffff0000</color>\r\n");
		output.append("        <width>4</width>\r\n");
		output.append("      </LineStyle>\r\n");
		output.append("    </Style>\r\n");
		output.append("    <Placemark>\r\n");
		output.append("      <name>Extensao</name>\r\n");
		output.append("      <styleUrl>#blueLine</styleUrl>\r\n");
		output.append("      <LineString>\r\n");
		output.append("        <altitudeMode>relative</altitudeMode>\r\n");
		output.append("        <coordinates>");

		for (TrechoSegmento segmento : segmentos) {
			if (segmento.getNroLatitude() != null && segmento.getNroLongitude() != null) {
				output.append("\r\n");
				// KML expects longitude before latitude, and the trailing 0 is the altitude.
				output.append(segmento.getNroLongitude()).append(",").append(segmento.getNroLatitude()).append(",0");
			}
		}

		output.append("\r\n");
		output.append("        </coordinates>\r\n");
		output.append("      </LineString>\r\n");
		output.append("    </Placemark>\r\n");

		for (TrechoSegmento segmento : segmentos) {
			if (segmento.getNroLatitude() != null && segmento.getNroLongitude() != null) {
				output.append("    <Placemark>\r\n");
				// getKmInicial must be non-null for every segment that has coordinates, because
				// toString is called on it directly.
				output.append("      <name>").append(segmento.getKmInicial().toString()).append("</name>\r\n");
				output.append("      <Point>\r\n");
				output.append("        <coordinates>");
				output.append(segmento.getNroLongitude()).append(",").append(segmento.getNroLatitude()).append(",0");
				output.append("</coordinates>\r\n");
				output.append("      </Point>\r\n");
				output.append("    </Placemark>\r\n");
			}
		}
		output.append("  </Document>\r\n");
		output.append("</kml>\r\n");

		return output.toString();
	}
}
