/*
 * Turns a Brazilian regulatory document into a DocumentoExtratorDTO by asking the Gemini
 * generateContent endpoint to return its fields as JSON. The document can arrive as extracted text
 * or as raw PDF bytes. Both public entry points check configuration and input, then build a body
 * around the shared prompt, send it through chamarGemini and hand the returned text to
 * parsearResposta. Failures are logged and become an empty DTO instead of an exception, so callers
 * must treat all-null fields as "nothing extracted". Only the PDF path sets erroExtracao, and only
 * when an exception escapes to it.
 */
package br.com.galmetec.gesconsys.helpers;

import br.com.galmetec.gesconsys.vos.DocumentoExtratorDTO;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

@Service
public class GeminiExtratorService {

	private static final Logger logger = LoggerFactory.getLogger(GeminiExtratorService.class);

	// =========================================================================
	// CONFIGURAÇÃO
	// =========================================================================

	// Modelo usado para extração estruturada
	public static final String MODELO_RESUMO = "gemini-2.5-flash";

	/**
	 * chamarGemini appends the key right after "key=", so any override of gemini.api.url must also
	 * end with that open query parameter.
	 */
	private static final String GEMINI_URL = "https://generativelanguage.googleapis.com/v1beta/models/"
			+ MODELO_RESUMO + ":generateContent?key=";

	// The endpoint is a setting, so it can point at another host.
	@Value("${gemini.api.url:" + GEMINI_URL + "}")
	private String geminiUrl;

	/**
	 * Empty by default. A blank key makes both public methods return an empty DTO without any HTTP
	 * call.
	 */
	@Value("${gemini.api.key:}")
	private String apiKey;

	/**
	 * Off unless the property is set to true, so the service stays inert by default.
	 */
	@Value("${gemini.api.enabled:false}")
	private boolean enabled;

	/**
	 * Created here rather than injected, so a RestTemplate bean configured elsewhere is not used.
	 * This one instance serves every call of the singleton service.
	 */
	private final RestTemplate restTemplate = new RestTemplate();
	private final ObjectMapper objectMapper = new ObjectMapper();

	// =========================================================================
	// EXTRAÇÃO PRINCIPAL — A PARTIR DE TEXTO
	// =========================================================================

	public DocumentoExtratorDTO extrair(String textoPdf) {
		// Configuration is checked before input, so a disabled service logs only the
		// "desabilitado" warning, even for empty text.
		if (!enabled || apiKey == null || apiKey.isBlank()) {
			logger.warn("GeminiExtratorService: desabilitado ou sem chave.");
			return new DocumentoExtratorDTO();
		}
		if (textoPdf == null || textoPdf.isBlank()) {
			logger.warn("GeminiExtratorService: texto vazio.");
			return new DocumentoExtratorDTO();
		}

		try {
			// Only the first 8000 characters are sent. A 12000-character text loses its last 4000,
			// so fields printed late in the document may come back null.
			String textoLimitado = textoPdf.length() > 8000 ? textoPdf.substring(0, 8000) : textoPdf;
			String body = montarBodyTexto(textoLimitado);
			String resposta = chamarGemini(body);
			return parsearResposta(resposta);
		} catch (Exception e) {
			logger.error("GeminiExtratorService.extrair: erro", e);
			return new DocumentoExtratorDTO();
		}
	}

	// =========================================================================
	// EXTRAÇÃO A PARTIR DE PDF EM BYTES
	// O PDF é enviado ao Gemini em base64 — sem precisar de texto
	// =========================================================================

	/**
	 * Envia o PDF como base64 inline para o Gemini.
	 */
	public DocumentoExtratorDTO extrairDePdf(byte[] pdfBytes) {
		if (!enabled || apiKey == null || apiKey.isBlank()) {
			logger.warn("GeminiExtratorService: desabilitado ou sem chave.");
			return new DocumentoExtratorDTO();
		}
		if (pdfBytes == null || pdfBytes.length == 0) {
			logger.warn("GeminiExtratorService: bytes do PDF vazios.");
			return new DocumentoExtratorDTO();
		}

		try {
			logger.info("GeminiExtratorService: enviando PDF ({} bytes) como base64", pdfBytes.length);

			// The PDF is sent whole, with no size cap like the 8000-character limit on text.
			String body = montarBodyPdf(pdfBytes);
			String resposta = chamarGemini(body);
			return parsearResposta(resposta);

		} catch (Exception e) {
			// Reached by serialization or HTTP failures. A reply that cannot be parsed is caught
			// inside parsearResposta and comes back as an empty DTO without the flag.
			logger.error("GeminiExtratorService.extrairDePdf: erro", e);
			// Marca explicitamente que houve erro na chamada
			DocumentoExtratorDTO dtoErro = new DocumentoExtratorDTO();
			dtoErro.setErroExtracao(true); // ← sinaliza o erro ao chamador
			return dtoErro;
		}
	}

	// =========================================================================
	// MONTAGEM DOS REQUESTS
	// =========================================================================

	private String montarBodyTexto(String texto) throws Exception {
		// The instructions come first and the document text follows a label, all in a single text
		// part.
		String prompt = montarPrompt() + "\n\nTexto do documento:\n" + texto;
		// Produces contents[0].parts[0].text plus generationConfig. The low temperature of 0.1
		// keeps answers close to deterministic, and 4096 caps the output tokens.
		return objectMapper.writeValueAsString(Map.of("contents", new Object[] {
				Map.of("parts", new Object[] { Map.of("text", prompt) }) }, "generationConfig",
				Map.of("temperature", 0.1, "maxOutputTokens", 4096)));
	}

	private String montarBodyPdf(byte[] pdfBytes) throws Exception {
		// Base64 grows the payload by a third: a 3,000,000-byte PDF becomes a 4,000,000-character
		// string inside the JSON body.
		String pdfBase64 = Base64.getEncoder().encodeToString(pdfBytes);

		// The PDF part precedes the instruction text within the single content entry.
		return objectMapper.writeValueAsString(Map.of("contents", new Object[] { Map.of("parts", new Object[] {
				// Bloco 1: o PDF em si
				Map.of("inline_data", Map.of("mime_type", "application/pdf", "data", pdfBase64)),
				// Bloco 2: as instruções de extração
				Map.of("text", montarPrompt()) }) }, "generationConfig",
				Map.of("temperature", 0.1, "maxOutputTokens", 4096)));
	}

	// =========================================================================
	// PROMPT COMPARTILHADO
	// =========================================================================

	private String montarPrompt() {
		// The keys listed here must match those read in parsearResposta, and the dd/MM/yyyy format
		// must match parseData. Changing one without the other silently leaves fields null.
		return """
				Você é um assistente especializado em análise de documentos regulatórios brasileiros.

				Analise o documento e retorne SOMENTE um objeto JSON válido com os campos abaixo.
				Não adicione explicações, markdown, blocos de código ou qualquer texto fora do JSON.

				Campos a extrair:
				- assunto: o assunto principal do documento (string, máximo 400 caracteres)
				- dataElaboracao: data de elaboração/emissão (formato: dd/MM/yyyy)
				- datRecebimento: data de recebimento, se diferente da elaboração (formato: dd/MM/yyyy)
				- nroDocumento: número do ofício/carta/documento (ex: "N381-PRJ-81/2025")
				- nroProcesso: número do processo administrativo/SEI (ex: "50505.057102/2025-51")
				- entidadeNome: nome da entidade remetente ou destinatária principal
				- classeDocumento: classe do documento. Use SOMENTE um dos valores:
				    COR = Correspondência/Carta/Ofício recebido de entidade externa
				    COE = Correspondência de saída/enviada pela empresa
				    NTF = Notificação
				    OBR = Obrigação contratual
				    LIC = Licença/documento licencial
				    NFO = Informação interna
				  Se não conseguir determinar, use COR como padrão.
				- anoReferencia: ano do documento (número inteiro, ex: 2025)
				- mesReferencia: mês do documento (número inteiro 1-12, ex: 9)

				Regras:
				- Se não encontrar um campo, use null
				- Para assunto, prefira o campo rotulado "Assunto:" se existir
				- Para data, prefira o padrão "Cidade, DD de mês de AAAA"
				- Para nroDocumento, busque padrões como "N381-PRJ-81/2025", "Ofício nº 123/2025"
				- Para nroProcesso, busque padrões SEI como "50505.057102/2025-51"
				- Para entidadeNome, identifique o remetente principal do documento
				- Retorne APENAS o JSON, sem mais nada

				Exemplo de resposta esperada:
				{
				  "assunto": "Antecipação de obras de estabilização de terraplenos BR-381",
				  "dataElaboracao": "26/09/2025",
				  "datRecebimento": null,
				  "nroDocumento": "N381-PRJ-81/2025",
				  "nroProcesso": "50505.057102/2025-51",
				  "entidadeNome": "Empresa Exemplo Infraestrutura Ltda.",
				  "classeDocumento": "COR",
				  "anoReferencia": 2025,
				  "mesReferencia": 9
				}
				""";
	}

	// =========================================================================
	// CHAMADA HTTP
	// =========================================================================

	private String chamarGemini(String body) throws Exception {
		// Plain concatenation, so the key becomes the last part of the URL.
		String url = geminiUrl + apiKey;

		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_JSON);

		HttpEntity<String> request = new HttpEntity<>(body, headers);
		ResponseEntity<String> response;
		try {
			// With the default error handler, exchange throws on 4xx and 5xx replies. The status
			// check below therefore mostly covers other non-2xx codes or an empty body.
			response = restTemplate.exchange(url, HttpMethod.POST, request, String.class);
		} catch (RestClientException e) {
			// The original message may carry the request URL, so only the exception type is kept.
			throw new RuntimeException("Falha na chamada ao Gemini: " + e.getClass().getSimpleName());
		}

		if (response.getStatusCode().is2xxSuccessful() && response.getBody() != null) {
			JsonNode root = objectMapper.readTree(response.getBody());
			// Reads only the first candidate's first part. If "candidates" is absent, path gives a
			// missing node and get(0) returns null, so the chain throws and the public method's
			// catch handles it.
			String texto = root.path("candidates").get(0).path("content").path("parts").get(0).path("text").asText();
			logger.debug("GeminiExtratorService: resposta bruta = {}", texto);
			return texto;
		}

		throw new RuntimeException("Gemini retornou status: " + response.getStatusCode());
	}

	// =========================================================================
	// PARSE DA RESPOSTA JSON
	// =========================================================================

	private DocumentoExtratorDTO parsearResposta(String respostaJson) {
		try {
			// Strips markdown code fences the model may add despite the prompt. For example, a
			// fenced reply "```json {...} ```" becomes "{...}" before parsing.
			String json = respostaJson.replaceAll("(?s)```json\\s*", "").replaceAll("```", "").trim();

			JsonNode node = objectMapper.readTree(json);
			DocumentoExtratorDTO dto = new DocumentoExtratorDTO();

			// hasNonNull skips both absent keys and JSON null, which the prompt requests for
			// missing fields, so those DTO fields keep their defaults.
			if (node.hasNonNull("assunto"))
				dto.setAssunto(node.get("assunto").asText().trim());

			if (node.hasNonNull("dataElaboracao"))
				dto.setDataElaboracao(parseData(node.get("dataElaboracao").asText()));

			if (node.hasNonNull("datRecebimento"))
				dto.setDatRecebimento(parseData(node.get("datRecebimento").asText()));

			if (node.hasNonNull("nroDocumento"))
				dto.setNroDocumento(node.get("nroDocumento").asText().trim());

			if (node.hasNonNull("nroProcesso"))
				dto.setNroProcesso(node.get("nroProcesso").asText().trim());

			if (node.hasNonNull("entidadeNome"))
				dto.setEntidadeNome(node.get("entidadeNome").asText().trim());

			if (node.hasNonNull("classeDocumento"))
				dto.setClasseDocumento(node.get("classeDocumento").asText().trim());

			// asInt returns 0 for text that is not a number, such as "nove", but parses a quoted
			// "2025" to 2025.
			if (node.hasNonNull("anoReferencia"))
				dto.setAnoReferencia(node.get("anoReferencia").asInt());

			if (node.hasNonNull("mesReferencia"))
				dto.setMesReferencia(node.get("mesReferencia").asInt());

			logger.info("GeminiExtratorService: assunto='{}', data='{}', nroDoc='{}', entidade='{}'",
					dto.getAssunto(), dto.getDataElaboracao(), dto.getNroDocumento(), dto.getEntidadeNome());

			return dto;

		} catch (Exception e) {
			// Logs at most the first 500 characters of the reply to keep log lines bounded.
			logger.error("GeminiExtratorService: erro ao parsear '{}'",
					respostaJson.substring(0, Math.min(500, respostaJson.length())), e);
			return new DocumentoExtratorDTO();
		}
	}

	/**
	 * Returns null for blank input or any text not in dd/MM/yyyy. For example, "26/09/2025"
	 * parses, but "2025-09-26" and "26 de setembro de 2025" do not.
	 */
	private LocalDate parseData(String dataStr) {
		if (dataStr == null || dataStr.isBlank())
			return null;
		try {
			// Trimming first lets " 26/09/2025 " parse. The formatter is built on every call.
			return LocalDate.parse(dataStr.trim(), DateTimeFormatter.ofPattern("dd/MM/yyyy"));
		} catch (Exception e) {
			logger.warn("GeminiExtratorService: falha ao parsear data '{}'", dataStr);
			return null;
		}
	}
}
