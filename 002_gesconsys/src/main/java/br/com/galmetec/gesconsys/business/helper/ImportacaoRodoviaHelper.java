/*
 * Turns an uploaded spreadsheet, KML or KMZ into road segments, sections with their cities, or
 * coordinates. The spreadsheet imports share one flow: abrirAba opens the first sheet and rebuilds
 * the inherited colDefs header map, then the rows after the header are read through the inherited
 * cell and column helpers. Each rejected row adds a message with its 1-based row number to erros,
 * and fechar closes the workbook at the end. Segments are saved in one call after the loop,
 * sections and city links are saved row by row, and coordinates are only returned to the caller.
 * importarKmz unpacks an archive and hands its KML entry to importarKml.
 */
package br.com.galmetec.gesconsys.business.helper;

import br.com.galmetec.gesconsys.beans.geral.Cidade;
import br.com.galmetec.gesconsys.beans.geral.Rodovia;
import br.com.galmetec.gesconsys.beans.geral.RodoviaCoordenada;
import br.com.galmetec.gesconsys.beans.geral.Trecho;
import br.com.galmetec.gesconsys.beans.geral.TrechoCidade;
import br.com.galmetec.gesconsys.beans.geral.TrechoSegmento;
import br.com.galmetec.gesconsys.business.services.CadastroService;
import br.com.galmetec.gesconsys.exceptions.BusinessException;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Importações do cadastro de rodovias: segmentos, trechos com suas cidades e coordenadas (planilha, KML ou KMZ).
 * A primeira linha da primeira aba é o cabeçalho; as colunas são achadas pelo nome. Linhas recusadas ficam em
 * {@link #getErros()}, que vale para a última importação desta instância (uma por tela).
 */
@Component
@Scope("prototype")
public class ImportacaoRodoviaHelper extends BaseImportHelper {

	/**
	 * Source of the road, section and city lookups, and target of every save made here.
	 */
	@Autowired
	private CadastroService cadastroService;

	/**
	 * Each import assigns a new list instead of clearing this one, so a list obtained earlier from
	 * getErros keeps the messages of the earlier run.
	 */
	private List<String> erros = new ArrayList<>();

	public List<String> getErros() {
		return erros;
	}

	/** Segmentos por rodovia/trecho (colunas Rodovia, Trecho, Km Inicial, Km Final e as características). */
	public void importarSegmentos(Integer idEmpresa, Integer idUsuario, InputStream istream) {
		erros = new ArrayList<>();
		// All of the company's roads and their sections are loaded once, before the rows are read.
		// naoNulo turns a null result into an empty list, so the lookups below just find nothing
		// and each row becomes an error.
		List<Rodovia> rodovias = naoNulo(cadastroService.findRodovias(null, idEmpresa, null));
		List<Trecho> trechos = naoNulo(cadastroService.findTrechosByRodovias(rodovias));
		List<TrechoSegmento> segmentos = new ArrayList<>();
		Sheet sheet = abrirAba(istream);
		// The loop starts right after the header and getLastRowNum is inclusive. POI returns null
		// for rows that were never written, so those are skipped.
		for (int idx = sheet.getFirstRowNum() + 1; idx <= sheet.getLastRowNum(); idx++) {
			Row row = sheet.getRow(idx);
			if (row == null) {
				continue;
			}
			String nomeRodovia = getCellString(row, findColIdx("Rodovia"));
			String nomeTrecho = getCellString(row, findColIdx("Trecho"));
			BigDecimal kmInicial = km(row, findColIdx("Km Inicial", "KmInicial", "Km Ini"));
			BigDecimal kmFinal = km(row, findColIdx("Km Final", "KmFinal", "Km Fim"));
			// A row with no road, no section and no start km counts as blank and is skipped
			// without an error. Any other row must resolve fully or be reported.
			if (nomeRodovia == null && nomeTrecho == null && kmInicial == null) {
				continue;
			}
			// The first road whose description matches, ignoring case and surrounding spaces,
			// wins.
			Rodovia rodovia = rodovias.stream().filter(r -> igual(r.getDescricao(), nomeRodovia)).findFirst().orElse(null);
			if (rodovia == null) {
				erros.add(String.format("Linha %d: rodovia '%s' não encontrada.", idx + 1, nomeRodovia));
				continue;
			}
			// The search is limited to the sections of the matched road. A named section is
			// matched by name; otherwise the section whose km range contains kmInicial is used.
			// For example, a section from 10 to 20 matches kmInicial 20 but not 20.1.
			Trecho trecho = trechos.stream()
					.filter(t -> rodovia.getId().equals(t.getIdRodovia()))
					.filter(t -> nomeTrecho != null ? igual(t.getDescricao(), nomeTrecho) : contem(t, kmInicial))
					.findFirst().orElse(null);
			// kmFinal is only required here, so a row missing it is still reported against the
			// road it named.
			if (trecho == null || kmInicial == null || kmFinal == null) {
				erros.add(String.format("Linha %d: trecho ou Km inicial/final não encontrado.", idx + 1));
				continue;
			}
			TrechoSegmento segmento = new TrechoSegmento();
			segmento.setIdRodovia(rodovia.getId());
			segmento.setIdTrecho(trecho.getId());
			segmento.setKmInicial(kmInicial);
			segmento.setKmFinal(kmFinal);
			// The remaining columns are optional characteristics. The extra names given to
			// findColIdx are the accepted header spellings for the same column.
			segmento.setPista(getCellChar(row, findColIdx("Pista")));
			segmento.setRelevo(getCellChar(row, findColIdx("Relevo")));
			segmento.setClasseRodovia(getCellString(row, findColIdx("Classe")));
			segmento.setNroAcessos(getCellInt(row, findColIdx("Acessos")));
			segmento.setFaixa(getCellInt(row, findColIdx("Faixas", "Faixa")));
			segmento.setLarguraFaixa(getCellBigDecimal(row, findColIdx("Largura Faixa", "LarguraFaixa")));
			segmento.setLarguraAcostamento(getCellBigDecimal(row, findColIdx("Largura Acostamento", "Acostamento")));
			segmento.setBarreira(getCellInt(row, findColIdx("Barreira")));
			segmento.setDefensa(getCellInt(row, findColIdx("Defensa")));
			segmento.setCanteiro(getCellInt(row, findColIdx("Canteiro")));
			segmento.setPassarela(getCellInt(row, findColIdx("Passarela")));
			segmento.setNroLatitude(getCellBigDecimal(row, findColIdx("Latitude")));
			segmento.setNroLongitude(getCellBigDecimal(row, findColIdx("Longitude")));
			segmento.setPedestres(getCellInt(row, findColIdx("Pedestres")));
			segmento.setTrafegoNivel(getCellChar(row, findColIdx("Tráfego", "Trafego")));
			segmentos.add(segmento);
		}
		fechar(sheet);
		// The import fails only when no row was valid, using the first row error or a generic
		// message. When some rows are valid, they are saved and the rejected ones remain only in
		// erros.
		if (segmentos.isEmpty()) {
			throw new BusinessException(erros.isEmpty() ? "Nenhum segmento encontrado no arquivo." : erros.get(0));
		}
		cadastroService.saveSegmentos(segmentos, idUsuario);
	}

	/**
	 * Trechos da rodovia e suas cidades (colunas Trecho, Km Inicial, Km Final, Cidade e, opcionais, Km Inicial
	 * Cidade e Km Final Cidade). Trecho ainda inexistente na rodovia é criado.
	 *
	 * @return quantidade de trechos criados
	 */
	public int importarTrechosECidades(Integer idEmpresa, Integer idUsuario, Integer idRodovia, InputStream istream) {
		erros = new ArrayList<>();
		// The result is copied into an ArrayList because naoNulo may return the immutable
		// List.of(), and sections created below are appended to this list.
		List<Trecho> trechos = new ArrayList<>(naoNulo(cadastroService.findTrechos(idRodovia, idEmpresa)));
		int criados = 0;
		Sheet sheet = abrirAba(istream);
		for (int idx = sheet.getFirstRowNum() + 1; idx <= sheet.getLastRowNum(); idx++) {
			Row row = sheet.getRow(idx);
			// A missing row or a row without a section name is skipped silently.
			String nomeTrecho = row != null ? getCellString(row, findColIdx("Trecho")) : null;
			if (nomeTrecho == null || nomeTrecho.isBlank()) {
				continue;
			}
			BigDecimal kmInicial = km(row, findColIdx("Km Inicial", "KmInicial"));
			BigDecimal kmFinal = km(row, findColIdx("Km Final", "KmFinal"));
			// The match also covers sections created by earlier rows of the same file.
			Trecho trecho = trechos.stream().filter(t -> igual(t.getDescricao(), nomeTrecho)).findFirst().orElse(null);
			// A BusinessException from any save in this row becomes that row's error, and the loop
			// goes on with the next row.
			try {
				if (trecho == null) {
					trecho = new Trecho();
					trecho.setDescricao(nomeTrecho.trim());
					trecho.setIdRodovia(idRodovia);
					// A new section takes its km range from the row that first names it. Later
					// rows with the same name reuse it and do not change its range.
					trecho.setKmInicial(kmInicial);
					trecho.setKmFinal(kmFinal);
					trecho = cadastroService.saveTrecho(trecho, idUsuario);
					// Appending the created section lets later rows with the same name find it
					// instead of creating a duplicate.
					trechos.add(trecho);
					criados++;
				}
				String nomeCidade = getCellString(row, findColIdx("Cidade", "Município", "Municipio"));
				// A section row without a city is valid. The section has already been created and
				// counted at this point.
				if (nomeCidade == null || nomeCidade.isBlank()) {
					continue;
				}
				// The lookup by name may return several cities, so only one whose description
				// equals the cell, ignoring case and spaces, is accepted.
				Cidade cidade = naoNulo(cadastroService.findCidades(nomeCidade.trim(), null)).stream()
						.filter(c -> igual(c.getDescricao(), nomeCidade)).findFirst().orElse(null);
				if (cidade == null) {
					erros.add(String.format("Linha %d: cidade '%s' não encontrada.", idx + 1, nomeCidade));
					continue;
				}
				BigDecimal kmIniCidade = km(row, findColIdx("Km Inicial Cidade"));
				BigDecimal kmFimCidade = km(row, findColIdx("Km Final Cidade"));
				TrechoCidade trechoCidade = new TrechoCidade();
				trechoCidade.setIdTrecho(trecho.getId());
				trechoCidade.setIdCidade(cidade.getId());
				trechoCidade.setIdRodovia(idRodovia);
				// The city's own km columns are optional and fall back to the row's section km.
				// Example: a row with Km Inicial 10 and Km Final 25 and no city columns gives a
				// city link from 10 to 25.
				trechoCidade.setKmInicial(kmIniCidade != null ? kmIniCidade : kmInicial);
				trechoCidade.setKmFinal(kmFimCidade != null ? kmFimCidade : kmFinal);
				cadastroService.saveTrechoCidade(trechoCidade, idUsuario);
			} catch (BusinessException bizExc) {
				erros.add(String.format("Linha %d: %s", idx + 1, bizExc.getMessage()));
			}
		}
		fechar(sheet);
		// The count is returned even when rows failed, and an import with nothing created does not
		// throw.
		return criados;
	}

	/** Coordenadas da rodovia a partir de planilha (colunas Km, Latitude, Longitude e, opcionais, Faixa e Sentido). */
	public List<RodoviaCoordenada> importarCoordenadas(Integer idEmpresa, Integer idUsuario, InputStream istream, Integer idRodovia) {
		erros = new ArrayList<>();
		List<RodoviaCoordenada> coords = new ArrayList<>();
		Sheet sheet = abrirAba(istream);
		for (int idx = sheet.getFirstRowNum() + 1; idx <= sheet.getLastRowNum(); idx++) {
			Row row = sheet.getRow(idx);
			if (row == null) {
				continue;
			}
			// "Km" is the primary header, and Quilometro or Quilômetro are also accepted.
			BigDecimal kilometro = km(row, findColIdx("Km", "Quilometro", "Quilômetro"));
			BigDecimal latitude = getCellBigDecimal(row, findColIdx("Latitude", "Lat"));
			BigDecimal longitude = getCellBigDecimal(row, findColIdx("Longitude", "Lng", "Lon"));
			// A row with none of the three values is blank and skipped. A row with only some of
			// them is reported.
			if (kilometro == null && latitude == null && longitude == null) {
				continue;
			}
			if (kilometro == null || latitude == null || longitude == null) {
				erros.add(String.format("Linha %d: Km, latitude e longitude são obrigatórios.", idx + 1));
				continue;
			}
			RodoviaCoordenada coord = coordenada(idRodovia, kilometro, latitude, longitude);
			coord.setFaixa(getCellString(row, findColIdx("Faixa")));
			coord.setSentido(getCellString(row, findColIdx("Sentido")));
			coords.add(coord);
		}
		fechar(sheet);
		// Nothing is saved here; the caller receives the coordinates.
		return coords;
	}

	/** Coordenadas dos Placemarks com ponto de um KML; o Km vem do nome do Placemark (ex.: "12+300" ou "12,3"). */
	public List<RodoviaCoordenada> importarKml(Integer idEmpresa, Integer idUsuario, InputStream istream, Integer idRodovia) {
		erros = new ArrayList<>();
		List<RodoviaCoordenada> coords = new ArrayList<>();
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Namespace awareness combined with the "*" namespace finds Placemark, Point, name and
			// coordinates with or without a KML namespace prefix.
			factory.setNamespaceAware(true);
			// With this feature the parser rejects any document that declares a DOCTYPE. The
			// resulting exception ends in the "Arquivo KML inválido" error below.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			NodeList placemarks = factory.newDocumentBuilder().parse(istream).getElementsByTagNameNS("*", "Placemark");
			for (int i = 0; i < placemarks.getLength(); i++) {
				Element placemark = (Element) placemarks.item(i);
				String nome = texto(placemark, "name");
				NodeList pontos = placemark.getElementsByTagNameNS("*", "Point");
				// Placemarks without a Point are skipped without an error message.
				if (pontos.getLength() == 0) {
					continue;
				}
				// Only the first Point of a Placemark is read.
				String coordenadas = texto((Element) pontos.item(0), "coordinates");
				// "km" is removed ignoring case before parsing, so a name such as "Km 12+300"
				// reaches stringToKm as "12+300".
				Double[] km = nome != null ? stringToKm(nome.replaceAll("(?i)km", "").trim()) : null;
				// In KML coordinates the order is longitude, latitude and optionally altitude, so
				// index 1 goes to latitude and index 0 to longitude.
				String[] lonLat = coordenadas != null ? coordenadas.trim().split(",") : new String[0];
				if (km == null || lonLat.length < 2) {
					erros.add(String.format("Placemark '%s': Km ou coordenadas inválidos.", nome));
					continue;
				}
				// Two parts 12 and 300 give 12 + 300/1000 = 12.3, and a single part 8 gives 8.0.
				double kilometro = km[0] + (km.length > 1 ? km[1] / 1000 : 0);
				// Non-numeric coordinate text makes new BigDecimal throw. The catch below then
				// aborts the whole import instead of skipping this placemark.
				coords.add(coordenada(idRodovia, BigDecimal.valueOf(kilometro), new BigDecimal(lonLat[1].trim()),
						new BigDecimal(lonLat[0].trim())));
			}
		} catch (Exception exc) {
			// Any failure, from parsing or from one placemark's numbers, is rethrown as a single
			// BusinessException.
			throw new BusinessException("Arquivo KML inválido: " + exc.getMessage());
		}
		return coords;
	}

	/** KMZ: usa o primeiro arquivo .kml do pacote. */
	public List<RodoviaCoordenada> importarKmz(Integer idEmpresa, Integer idUsuario, InputStream istream, Integer idRodovia) {
		try {
			// After getNextEntry, a ZipInputStream reads only the current entry's bytes, so
			// importarKml parses just that entry. The extension check ignores case, so "doc.KML"
			// also matches, and only the first matching entry is used.
			ZipInputStream zip = new ZipInputStream(istream);
			ZipEntry entrada;
			while ((entrada = zip.getNextEntry()) != null) {
				if (entrada.getName().toLowerCase().endsWith(".kml")) {
					return importarKml(idEmpresa, idUsuario, zip, idRodovia);
				}
			}
		} catch (java.io.IOException ioExc) {
			// Only I/O errors from reading the archive are wrapped here. A BusinessException from
			// importarKml passes through unchanged.
			throw new BusinessException("Arquivo KMZ inválido: " + ioExc.getMessage());
		}
		throw new BusinessException("O arquivo KMZ não contém um KML.");
	}

	/**
	 * Builds a coordinate by writing the road id into the object returned by getId() and setting
	 * the km and position values.
	 */
	private static RodoviaCoordenada coordenada(Integer idRodovia, BigDecimal kilometro, BigDecimal latitude, BigDecimal longitude) {
		RodoviaCoordenada coord = new RodoviaCoordenada();
		coord.getId().setIdRodovia(idRodovia);
		coord.setKilometro(kilometro);
		coord.setLatitude(latitude);
		coord.setLongitude(longitude);
		return coord;
	}

	/** Abre a planilha e mapeia o cabeçalho (primeira linha da primeira aba) em {@code colDefs}. */
	private Sheet abrirAba(InputStream istream) {
		try {
			Workbook wb = createWorkbook(new BufferedInputStream(istream));
			Sheet sheet = wb.getSheetAt(0);
			// The header map is rebuilt for each file, so columns from a previously imported file
			// are not reused.
			colDefs = new HashMap<>();
			Row header = sheet.getRow(sheet.getFirstRowNum());
			if (header != null) {
				for (Cell cell : header) {
					String nome = getCellString(header, cell.getColumnIndex());
					if (nome != null && !nome.isBlank()) {
						// Header names are trimmed, and when a name repeats, putIfAbsent keeps the
						// leftmost column.
						colDefs.putIfAbsent(nome.trim(), cell.getColumnIndex());
					}
				}
			}
			return sheet;
		} catch (Exception exc) {
			// Any failure while opening the workbook or reading the header becomes one
			// BusinessException.
			throw new BusinessException("Arquivo enviado não é uma planilha válida: " + exc.getMessage());
		}
	}

	private static void fechar(Sheet sheet) {
		try {
			// A failure to close is ignored, because every row has already been read by the time
			// this runs.
			sheet.getWorkbook().close();
		} catch (java.io.IOException ioExc) {
			// nada a fazer
		}
	}

	/** Km da célula; "12+300" vira 12,3. */
	private BigDecimal km(Row row, Integer idx) {
		// A null array, an empty array or a null first part yields null. Otherwise the second part
		// counts as metres; for example 45 and 50 give 45.05.
		Double[] km = getCellKilometer(row, idx);
		if (km == null || km.length == 0 || km[0] == null) {
			return null;
		}
		return BigDecimal.valueOf(km[0] + (km.length > 1 && km[1] != null ? km[1] / 1000 : 0));
	}

	/**
	 * Both ends of the range are inclusive. A null km or a section without both bounds never
	 * matches.
	 */
	private static boolean contem(Trecho trecho, BigDecimal km) {
		return km != null && trecho.getKmInicial() != null && trecho.getKmFinal() != null
				&& km.compareTo(trecho.getKmInicial()) >= 0 && km.compareTo(trecho.getKmFinal()) <= 0;
	}

	private static boolean igual(String valor, String outro) {
		// Two nulls do not count as equal.
		return valor != null && outro != null && valor.trim().equalsIgnoreCase(outro.trim());
	}

	private static String texto(Element elemento, String tag) {
		NodeList nos = elemento.getElementsByTagNameNS("*", tag);
		return nos.getLength() > 0 ? nos.item(0).getTextContent() : null;
	}

	private static <T> List<T> naoNulo(List<T> lista) {
		// The empty list returned here is immutable.
		return lista == null ? List.of() : lista;
	}
}
