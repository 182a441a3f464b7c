/*
 * Pulls a subject, an elaboration date, a process number, a document number and an entity name out
 * of a PDF supplied as bytes. extrair first reads the text of every page with iText, then runs a
 * set of regex-based extractors over that one string; each extractor tries its patterns in list
 * order and keeps the first acceptable hit. When the subject or the date is still null, the
 * injected geminiExtratorService is asked with the text, and its values fill only the fields that
 * are still null. When no text is found at all, the PDF bytes go to that service whole. The
 * patterns are static and immutable and are shared by all calls; the only instance state is the
 * injected service.
 */
package br.com.galmetec.gesconsys.helpers;

import br.com.galmetec.gesconsys.vos.DocumentoExtratorDTO;

import com.itextpdf.kernel.pdf.PdfDocument;
import com.itextpdf.kernel.pdf.PdfPage;
import com.itextpdf.kernel.pdf.PdfReader;
import com.itextpdf.kernel.pdf.canvas.parser.PdfTextExtractor;
import com.itextpdf.kernel.pdf.canvas.parser.listener.LocationTextExtractionStrategy;

import java.io.ByteArrayInputStream;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Serviço de extração de metadados de documentos PDF.
 * Camada 1: Java puro com iText 7.
 * Camada 2: Gemini, para campos não encontrados ou PDFs sem texto.
 */
@Service
public class DocumentoExtratorService {

	private static final Logger logger = LoggerFactory.getLogger(DocumentoExtratorService.class);

	private final GeminiExtratorService geminiExtratorService;

	/**
	 * Constructor injection: the service is stored in a final field and never reassigned.
	 */
	public DocumentoExtratorService(GeminiExtratorService geminiExtratorService) {
		this.geminiExtratorService = geminiExtratorService;
	}

	// -------------------------------------------------------------------------
	// Padrões de extração de metadados
	// -------------------------------------------------------------------------

	private static final List<Pattern> ASSUNTO_ROTULADO = List.of(
			Pattern.compile("(?im)^\\s*assunto\\s*[:\\-]\\s*(.+?)(?=\\n\\s*\\n|\\n(?-i:[A-ZÁÉÍÓÚÂÊÎÔÛÃÕÇ])|\\z)", Pattern.DOTALL),
			Pattern.compile("(?im)^\\s*ementa\\s*[:\\-]\\s*(.+?)(?=\\n\\s*\\n|\\n(?-i:[A-ZÁÉÍÓÚÂÊÎÔÛÃÕÇ])|\\z)", Pattern.DOTALL),
			Pattern.compile("(?im)^\\s*objeto\\s*[:\\-]\\s*(.+?)(?=\\n\\s*\\n|\\n(?-i:[A-ZÁÉÍÓÚÂÊÎÔÛÃÕÇ])|\\z)", Pattern.DOTALL),
			Pattern.compile("(?im)^\\s*ref(?:er[eê]ncia)?[.:]?\\s*[:\\-]\\s*(.+?)(?=\\n\\s*\\n|\\n(?-i:[A-ZÁÉÍÓÚÂÊÎÔÛÃÕÇ])|\\z)", Pattern.DOTALL)
	);

	/**
	 * Only the date part is captured, not the leading word run before the comma, so "Brasília, 11
	 * de janeiro de 2018" yields group 1 = "11 de janeiro de 2018".
	 */
	private static final Pattern DATA_CIDADE_EXTENSO = Pattern.compile(
			"(?i)[A-ZÀ-Ú][a-zà-ú]+(?:\\s+[A-ZÀ-Ú][a-zà-ú]+)*,\\s*" +
			"(\\d{1,2}\\s+de\\s+[a-záéíóúâêîôûãõç]+\\s+de\\s+\\d{4})"
	);

	/**
	 * Accepts "/", "-" or "." as separators and years of 2 to 4 digits; parseNumerico turns every
	 * separator into "/" before parsing.
	 */
	private static final Pattern DATA_CIDADE_NUMERICA = Pattern.compile(
			"(?i)[A-ZÀ-Ú][a-zà-ú]+(?:\\s+[A-ZÀ-Ú][a-zà-ú]+)*,\\s*" +
			"(\\d{1,2}[/\\-.]\\d{1,2}[/\\-.]\\d{2,4})"
	);

	/**
	 * The numeric form is listed first, so "Data: 11/01/2018" is tried before the written-out form
	 * with the same labels.
	 */
	private static final List<Pattern> DATA_ROTULADA = List.of(
			Pattern.compile("(?i)(?:data|elaborad[ao]|emitid[ao]|emiss[aã]o)\\s*[:\\-]\\s*(\\d{1,2}[/\\-.]\\d{1,2}[/\\-.]\\d{2,4})"),
			Pattern.compile("(?i)(?:data|elaborad[ao]|emitid[ao]|emiss[aã]o)\\s*[:\\-]\\s*(\\d{1,2}\\s+de\\s+[a-záéíóúâêîôûãõç]+\\s+de\\s+\\d{4})")
	);

	/**
	 * This is the last resort: the first slash-separated date with a four-digit year anywhere in
	 * the text, with no label or city needed.
	 */
	private static final Pattern DATA_FALLBACK = Pattern.compile("(\\d{1,2}/\\d{1,2}/\\d{4})");

	/**
	 * These are tried from labelled forms down to a bare number shaped as five digits, dot, six
	 * digits, slash, four digits, dash, two digits.
	 */
	private static final List<Pattern> PADROES_NRO_PROCESSO = List.of(
			Pattern.compile("(?im)n[uú]mero\\s+do\\s+processo\\s*[:\\-]\\s*([\\d.]+/\\d{4}-\\d{2})"),
			Pattern.compile("(?im)processo\\s+n[o\u00ba\u00b0\\.]+\\s*[:\\-]?\\s*([\\d.]+/\\d{4}-\\d{2})"),
			Pattern.compile("(?i)SEI\\s+([\\d.]+/\\d{4}-\\d{2})"),
			Pattern.compile("(\\d{5}\\.\\d{6}/\\d{4}-\\d{2})")
	);

	/**
	 * The second pattern is case-sensitive and needs the token alone on its line, e.g. a line
	 * reading "ABC-DEF/2020". The third takes the single word after "requerimento".
	 */
	private static final List<Pattern> PADROES_NRO_DOCUMENTO = List.of(
			Pattern.compile("(?im)of[íi]cio\\s+(?:sei\\s+)?n[o\u00ba\u00b0\\.]+\\s*[:\\-]?\\s*([\\w\\-./]+/\\d{4})"),
			Pattern.compile("(?m)^\\s*([A-Z][A-Z0-9_\\-]{2,}/\\d{4})\\s*$"),
			Pattern.compile("(?i)requerimento\\s+([\\w\\-]+)")
	);

	// Padrão de "Interessados" — só aceito se NÃO for empresa privada
	private static final Pattern ENTIDADE_INTERESSADOS = Pattern.compile(
			"(?im)interessados?\\s*[:\\-]\\s*\\n?\\s*(.+?)(?=\\n|$)"
	);

	// Indicadores de empresa privada (usados para filtrar Interessados)
	private static final Set<String> EMPRESA_PRIVADA_INDICADORES = Set.of(
			"S.A.", "S/A", "LTDA", "EIRELI", "CONCESSION"
	);

	/**
	 * This is a regex alternation fragment, not a pattern. It is concatenated into the first two
	 * PADROES_ENTIDADE patterns so that both recognise the same institution types.
	 */
	private static final String TIPOS_INSTITUCIONAIS =
			"Ag[eê]ncia|Minist[eé]rio|Secretaria|Departamento|Superintend[eê]ncia|" +
			"Instituto|Autarquia|Funda[çc][aã]o|Tribunal|Conselho|Comiss[aã]o|Diretoria";

	/**
	 * Order decides precedence: lines naming an institution type win over "Interessados" and "De:"
	 * lines. extrairEntidade spots ENTIDADE_INTERESSADOS by reference, so the list must hold that
	 * very constant.
	 */
	private static final List<Pattern> PADROES_ENTIDADE = List.of(
			// Linha iniciada por "A " seguida do tipo institucional
			Pattern.compile(
					"(?im)^A\\s+((?:" + TIPOS_INSTITUCIONAIS + ")[^\\n]{5,120})\\s*$"),
			// Tipo começa a linha
			Pattern.compile(
					"(?im)^((?:" + TIPOS_INSTITUCIONAIS + ")[^\\n]{5,120})\\s*$"),
			// "Interessados:" — validado para rejeitar empresas privadas
			ENTIDADE_INTERESSADOS,
			// Linha "De: ..."
			Pattern.compile("(?im)^de\\s*[:\\-]\\s*(.+?)(?=\\n|$)")
	);

	// -------------------------------------------------------------------------
	// Mapa de meses em português
	// -------------------------------------------------------------------------

	private static final Map<String, String> MESES = Map.ofEntries(
			Map.entry("janeiro", "01"), Map.entry("fevereiro", "02"), Map.entry("março", "03"),
			Map.entry("abril", "04"), Map.entry("maio", "05"), Map.entry("junho", "06"),
			Map.entry("julho", "07"), Map.entry("agosto", "08"), Map.entry("setembro", "09"),
			Map.entry("outubro", "10"), Map.entry("novembro", "11"), Map.entry("dezembro", "12")
	);

	// -------------------------------------------------------------------------
	// API PÚBLICA
	// -------------------------------------------------------------------------

	/**
	 * Extrai metadados do PDF recebido em bytes.
	 * Camada 1: iText 7 + regex local.
	 * Camada 2: Gemini:
	 *   - Se texto encontrado mas assunto ou data faltando → envia texto ao Gemini
	 *   - Se texto não encontrado (PDF físico) → envia PDF ao Gemini
	 * Não lança exceção — em caso de erro retorna DTO com erro de extração marcado.
	 */
	public DocumentoExtratorDTO extrair(byte[] pdfBytes) {
		// Null or empty input returns a plain DTO without the error flag, which keeps "nothing to
		// read" apart from a failure.
		if (pdfBytes == null || pdfBytes.length == 0) {
			logger.warn("extrair: bytes do PDF nulos ou vazios.");
			return new DocumentoExtratorDTO();
		}

		// Any exception from reading the PDF, from the local extractors or from either
		// geminiExtratorService call lands in the catch below, so callers always get a DTO back.
		try {
			String texto = extrairTextoComItext(pdfBytes);

			if (texto != null && !texto.isBlank()) {
				logger.debug("extrair: texto extraído ({} chars)", texto.length());

				// Camada 1: extração local
				String assunto    = extrairAssunto(texto);
				LocalDate dataElab = extrairData(texto);
				String nroProcesso = extrairNroProcesso(texto);
				String nroDocumento = extrairNroDocumento(texto);
				String entidade   = extrairEntidade(texto);

				logger.info("extrair camada 1: assunto='{}', data='{}', nroProcesso='{}', nroDoc='{}', entidade='{}'",
						assunto, dataElab, nroProcesso, nroDocumento, entidade);

				// Camada 2: Gemini para campos ainda faltantes
				boolean faltaCampo = assunto == null || dataElab == null;
				// Only a missing subject or date triggers the second layer. Missing numbers or
				// entity alone do not trigger it, but once it runs, those fields are filled from
				// its result too.
				if (faltaCampo) {
					logger.info("extrair: campo faltante, acionando Gemini com texto...");
					DocumentoExtratorDTO dtoGemini = geminiExtratorService.extrair(texto);
					// Local values take precedence: a value from dtoGemini replaces a field only
					// when the local one is null and dtoGemini's is non-null.
					if (assunto == null && dtoGemini.getAssunto() != null)
						assunto = dtoGemini.getAssunto();
					if (dataElab == null && dtoGemini.getDataElaboracao() != null)
						dataElab = dtoGemini.getDataElaboracao();
					if (nroProcesso == null && dtoGemini.getNroProcesso() != null)
						nroProcesso = dtoGemini.getNroProcesso();
					if (nroDocumento == null && dtoGemini.getNroDocumento() != null)
						nroDocumento = dtoGemini.getNroDocumento();
					if (entidade == null && dtoGemini.getEntidadeNome() != null)
						entidade = dtoGemini.getEntidadeNome();
				}

				DocumentoExtratorDTO dto = new DocumentoExtratorDTO(assunto, dataElab);
				dto.setNroProcesso(nroProcesso);
				dto.setNroDocumento(nroDocumento);
				dto.setEntidadeNome(entidade);
				return dto;

			} else {
				// PDF sem texto (ex: digitalizado via scanner) → Gemini direto no PDF
				logger.warn("extrair: iText7 retornou texto vazio, enviando PDF direto ao Gemini...");
				// The service's DTO is returned as is; no local pattern runs on this path.
				return geminiExtratorService.extrairDePdf(pdfBytes);
			}

		} catch (Exception e) {
			logger.error("extrair: erro ao processar PDF", e);
			// An empty DTO with setErroExtracao(true) marks a failure, unlike the unflagged DTO
			// returned for empty input.
			DocumentoExtratorDTO dtoErro = new DocumentoExtratorDTO();
			dtoErro.setErroExtracao(true);
			return dtoErro;
		}
	}

	// -------------------------------------------------------------------------
	// MÉTODOS PRIVADOS DE EXTRAÇÃO
	// -------------------------------------------------------------------------

	private String extrairTextoComItext(byte[] pdfBytes) throws Exception {
		// Pages are joined in order, each followed by "\n", so page breaks look like line breaks
		// to the multiline patterns and to the line split in extrairAssunto. A page that is blank
		// under both strategies adds nothing; if every page is blank the result is "" and extrair
		// takes its no-text branch. A PDF that cannot be opened throws to extrair.
		StringBuilder sb = new StringBuilder();

		try (PdfDocument pdfDoc = new PdfDocument(new PdfReader(new ByteArrayInputStream(pdfBytes)))) {
			int totalPaginas = pdfDoc.getNumberOfPages();
			logger.info("extrairTexto: total de páginas = {}", totalPaginas);

			// iText numbers pages from 1, hence the loop runs from 1 to totalPaginas inclusive.
			for (int i = 1; i <= totalPaginas; i++) {
				PdfPage pagina = pdfDoc.getPage(i);
				// 1ª tentativa: estratégia padrão do extrator
				String textoPagina = PdfTextExtractor.getTextFromPage(pagina);
				logger.info("extrairTexto: página {} = {} chars", i,
						textoPagina != null ? textoPagina.length() : "null");

				if (textoPagina != null && !textoPagina.isBlank()) {
					sb.append(textoPagina).append("\n");
				} else {
					// 2ª tentativa: LocationTextExtractionStrategy explícita
					logger.warn("extrairTexto: página {} vazia, tentando estratégia alternativa", i);
					// The location-based strategy is used only after the default call gave null or
					// blank text for this page.
					textoPagina = PdfTextExtractor.getTextFromPage(pagina, new LocationTextExtractionStrategy());
					logger.info("extrairTexto: página {} alternativa = {} chars", i,
							textoPagina != null ? textoPagina.length() : "null");
					if (textoPagina != null && !textoPagina.isBlank()) {
						sb.append(textoPagina).append("\n");
					}
				}
			}
		}

		String resultado = sb.toString();
		// The preview is capped at 200 characters to keep the log line short.
		logger.info("extrairTexto: total extraído = {} chars, preview = '{}'",
				resultado.length(), resultado.length() > 200 ? resultado.substring(0, 200) : resultado);
		return resultado;
	}

	/**
	 * Returns at most 400 characters, or null. When no label yields more than five characters, it
	 * takes the first trimmed line over 30 characters that has no postal-code or dd/MM/yyyy
	 * pattern, no contact keyword and no street word anywhere in the line.
	 */
	private String extrairAssunto(String texto) {
		// Estratégia 1: padrões rotulados
		for (Pattern p : ASSUNTO_ROTULADO) {
			Matcher m = p.matcher(texto);
			// Only the first match of each label is tested, with labels tried in list order.
			// The capture ends at a blank line or at the next line that starts with a capital
			// letter.
			if (m.find()) {
				// limpar collapses newlines and runs of spaces, so a subject spanning several
				// lines becomes one line before its length is checked.
				String candidato = limpar(m.group(1));
				if (candidato.length() > 5) {
					logger.debug("extrairAssunto: encontrado por rótulo '{}'", candidato);
					return truncar(candidato, 400);
				}
			}
		}

		// Estratégia 2: primeira linha substancial do corpo
		// Pula linhas com endereço, telefone, código postal, etc.
		String resultado = Arrays.stream(texto.split("\\n"))
				.map(String::trim)
				.filter(l -> l.length() > 30)
				.filter(l -> !l.matches(".*\\d{5}-\\d{3}.*"))      // CEP
				.filter(l -> !l.matches(".*\\d{2}/\\d{2}/\\d{4}.*")) // data numérica
				.filter(l -> !l.matches("(?i).*(?:cnpj|cpf|cep|tel|fax|e-mail|@).*"))
				.filter(l -> !l.matches(".*(?:Rua|Av\\.|Avenida|Rodovia|BR-|km\\s).*"))
				.findFirst()
				.orElse(null);

		if (resultado != null) {
			logger.debug("extrairAssunto: encontrado por heurística '{}'", resultado);
		}
		return resultado != null ? truncar(resultado, 400) : null;
	}

	/**
	 * Four tiers run in a fixed order, each looking only at the first match of its pattern. A
	 * match that fails to parse drops to the next tier rather than to a later match of the same
	 * pattern. Returns null when no tier parses.
	 */
	private LocalDate extrairData(String texto) {
		// Tentativa 1: "Brasília, 11 de janeiro de 2018"
		Matcher m1 = DATA_CIDADE_EXTENSO.matcher(texto);
		if (m1.find()) {
			LocalDate d = parsePorExtenso(m1.group(1));
			if (d != null) {
				logger.debug("extrairData: encontrada por cidade+extenso '{}'", m1.group(1));
				return d;
			}
		}

		// Tentativa 2: "Brasília, 11/01/2018"
		Matcher m2 = DATA_CIDADE_NUMERICA.matcher(texto);
		if (m2.find()) {
			LocalDate d = parseNumerico(m2.group(1));
			if (d != null) {
				logger.debug("extrairData: encontrada por cidade+numérica '{}'", m2.group(1));
				return d;
			}
		}

		// Tentativa 3: "Data: 11/01/2018" ou "Elaborado: ..."
		for (Pattern p : DATA_ROTULADA) {
			Matcher m = p.matcher(texto);
			if (m.find()) {
				String dataStr = m.group(1).trim();
				// "11 de janeiro de 2018" contains " de " and goes to parsePorExtenso, while
				// "11/01/2018" goes to parseNumerico.
				LocalDate d = dataStr.contains(" de ") ? parsePorExtenso(dataStr) : parseNumerico(dataStr);
				if (d != null) {
					logger.debug("extrairData: encontrada por rótulo '{}'", dataStr);
					return d;
				}
			}
		}

		// Tentativa 4: padrão dd/MM/yyyy como fallback
		Matcher mFall = DATA_FALLBACK.matcher(texto);
		if (mFall.find()) {
			LocalDate d = parseNumerico(mFall.group(1));
			if (d != null) {
				logger.debug("extrairData: encontrada por fallback '{}'", mFall.group(1));
				return d;
			}
		}

		logger.warn("extrairData: nenhuma data encontrada no documento.");
		return null;
	}

	// -------------------------------------------------------------------------
	// Número do processo, número do documento e entidade
	// -------------------------------------------------------------------------

	private String extrairNroProcesso(String texto) {
		// Returns the first candidate longer than five characters, trying patterns in list order,
		// or null.
		for (Pattern p : PADROES_NRO_PROCESSO) {
			Matcher m = p.matcher(texto);
			if (m.find()) {
				String candidato = m.group(1).trim();
				if (candidato.length() > 5) {
					logger.debug("extrairNroProcesso: encontrado '{}'", candidato);
					return candidato;
				}
			}
		}
		logger.debug("extrairNroProcesso: não encontrado.");
		return null;
	}

	private String extrairNroDocumento(String texto) {
		for (Pattern p : PADROES_NRO_DOCUMENTO) {
			Matcher m = p.matcher(texto);
			if (m.find()) {
				String candidato = m.group(1).trim();
				// Accepted candidates are over five characters and are not a bare four-digit year;
				// otherwise the next pattern is tried.
				if (candidato.length() > 5 && !candidato.matches("\\d{4}")) {
					logger.debug("extrairNroDocumento: encontrado '{}'", candidato);
					return candidato;
				}
			}
		}
		logger.debug("extrairNroDocumento: não encontrado.");
		return null;
	}

	private String extrairEntidade(String texto) {
		for (Pattern p : PADROES_ENTIDADE) {
			Matcher m = p.matcher(texto);
			if (m.find()) {
				String candidato = limpar(m.group(1));
				// Candidates of five characters or fewer, or ones mentioning contact data, are
				// skipped with continue. This moves to the next pattern, not to a later match of
				// this one.
				if (candidato.length() <= 5 || candidato.matches("(?i).*(?:\\b(?:cnpj|cpf|cep|tel|telefone|fax)\\b|e-mail|@).*"))
					continue;
				// "Interessados:" só aceita se o campo não for uma empresa privada
				if (p == ENTIDADE_INTERESSADOS) {
					// Upper-casing lets the indicators match in any case, so "Empresa Ltda"
					// contains "LTDA", and "CONCESSION" also matches longer words that start with
					// it.
					String upper = candidato.toUpperCase();
					if (EMPRESA_PRIVADA_INDICADORES.stream().anyMatch(upper::contains)) {
						logger.debug("extrairEntidade: Interessados ignorado (empresa privada): '{}'", candidato);
						continue;
					}
				}
				logger.debug("extrairEntidade: encontrado '{}'", candidato);
				return truncar(candidato, 200);
			}
		}
		logger.debug("extrairEntidade: não encontrado.");
		return null;
	}

	// -------------------------------------------------------------------------
	// HELPERS
	// -------------------------------------------------------------------------

	private LocalDate parsePorExtenso(String dataStr) {
		// Month names become numbers before the separators are rewritten. For example, "11 de
		// janeiro de 2018" becomes "11 de 01 de 2018", then "11/01/2018", which parses to
		// 2018-01-11. An unrecognised month name is left in place, the parse fails, and the method
		// returns null.
		try {
			String n = dataStr.toLowerCase().trim();
			for (Map.Entry<String, String> e : MESES.entrySet()) {
				n = n.replace(e.getKey(), e.getValue());
			}
			n = n.replaceAll("\\s+de\\s+", "/").replaceAll("\\s+", "").trim();
			return LocalDate.parse(n, DateTimeFormatter.ofPattern("d/MM/yyyy"));
		} catch (Exception e) {
			logger.debug("parsePorExtenso: falha ao parsear '{}'", dataStr);
			return null;
		}
	}

	/**
	 * Formats are tried in order and the first success wins. "11/1/2018" fails d/MM/yyyy, because
	 * MM needs two digits, and parses with d/M/yyyy. "11/01/18" reaches d/MM/yy, where yy maps to
	 * 2000–2099, giving 2018-01-11. Null is returned when no format fits, e.g. a three-digit year.
	 */
	private LocalDate parseNumerico(String dataStr) {
		String n = dataStr.trim().replaceAll("[\\-.]", "/");
		for (String fmt : new String[]{"d/MM/yyyy", "d/M/yyyy", "d/MM/yy"}) {
			try {
				return LocalDate.parse(n, DateTimeFormatter.ofPattern(fmt));
			} catch (Exception ignored) {}
		}
		return null;
	}

	/**
	 * Null becomes "" so callers can check length() without a null test.
	 */
	private String limpar(String texto) {
		if (texto == null) return "";
		return texto.replaceAll("\\s+", " ").trim();
	}

	/**
	 * Null passes through unchanged; longer text is cut by char count, keeping the first max
	 * characters.
	 */
	private String truncar(String texto, int max) {
		if (texto == null) return null;
		return texto.length() > max ? texto.substring(0, max) : texto;
	}
}
