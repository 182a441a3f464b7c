package br.com.galmetec.gesconsys.helpers;

import br.com.galmetec.gesconsys.beans.core.TipoRefCode;
import br.com.galmetec.gesconsys.business.CoreService;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.restclient.RestTemplateBuilder;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.HttpServerErrorException;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestTemplate;

/**
 * Cliente genérico de IA para resumo e embeddings.
 *
 * Aceita dois provedores:
 * - GEMINI: consome a API REST do Google Gemini.
 * - OPENAI: consome a API compatível com OpenAI (chat/completions e
 *   embeddings).
 *
 * As integrações são configuradas por empresa através dos códigos
 * INTEGRACAO_IA_API_KEY, URLS (resumo/embedding), MODELOS e PROVEDOR:
 *
 * - INTEGRACAO_IA_PROVEDOR: "GEMINI" ou "OPENAI" (padrão: GEMINI).
 * - INTEGRACAO_IA_API_KEY: chave de acesso do provedor.
 * - INTEGRACAO_IA_RESUMO_URL / INTEGRACAO_IA_EMBEDDING_URL: endpoints completos
 *   usados nas chamadas.
 * - INTEGRACAO_IA_RESUMO_MODELO / INTEGRACAO_IA_EMBEDDING_MODELO: identificadores
 *   de modelo; em Gemini só são usados quando o modelo não consta da URL.
 *
 * Acesso HTTP via RestTemplate.
 */
@Service
public class ProvedorIAService {

	private static final Logger logger = LoggerFactory.getLogger(ProvedorIAService.class);

	private static final String GEMINI = "GEMINI";
	private static final String OPENAI = "OPENAI";
	
	/** Dimensão do embedding pedida ao provedor. */
	private static final int DIMENSAO = 768;

	/** Extrai o nome do modelo da URL padrão do Gemini (".../models/{modelo}:acao"). */
	private static final Pattern MODELO_NA_URL = Pattern.compile("/models/([^/:?]+)");
	
	private static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(10);
	private static final Duration READ_TIMEOUT = Duration.ofSeconds(60);

	@Autowired
	private CoreService coreService;

	/**
	 * One RestTemplate per service instance, shared by all companies; calls wait at most 10 s to
	 * connect and 60 s for a read before failing with ResourceAccessException.
	 */
	private final RestTemplate restTemplate = new RestTemplateBuilder().connectTimeout(CONNECT_TIMEOUT)
			.readTimeout(READ_TIMEOUT).build();

	private final ObjectMapper objectMapper = new ObjectMapper();

	/**
	 * Provedor de IA indisponível (rate limit/quota, erro do lado do provedor ou
	 * falha de rede). O chamador decide se aborta o processo ou apenas ignora a
	 * mídia corrente.
	 */
	public static class ProvedorIAIndisponivelException extends RuntimeException {
		private static final long serialVersionUID = 1L;

		public ProvedorIAIndisponivelException(String message, Throwable cause) {
			super(message, cause);
		}
	}

	/** Configuração efetiva do provedor de IA resolvida para a empresa. */
	private record ConfigIA(String provedor, String apiKey, String resumoUrl, String embeddingUrl, String resumoModelo,
			String embeddingModelo) {

		boolean isOpenAI() {
			return OPENAI.equals(provedor);
		}

		boolean semChave() {
			return apiKey == null || apiKey.isBlank();
		}
	}

	private ConfigIA resolveConfig(Integer idEmpresa) {
		String provedor = str(idEmpresa, TipoRefCode.INTEGRACAO_IA_PROVEDOR);
		// A missing or blank provider means GEMINI. The value is trimmed and upper-cased, so "
		// openai " counts as OPENAI; any other value, such as "XYZ", follows the Gemini path.
		provedor = (provedor == null || provedor.isBlank()) ? GEMINI : provedor.trim().toUpperCase();
		return new ConfigIA(provedor, str(idEmpresa, TipoRefCode.INTEGRACAO_IA_API_KEY),
				str(idEmpresa, TipoRefCode.INTEGRACAO_IA_RESUMO_URL),
				str(idEmpresa, TipoRefCode.INTEGRACAO_IA_EMBEDDING_URL),
				str(idEmpresa, TipoRefCode.INTEGRACAO_IA_RESUMO_MODELO),
				str(idEmpresa, TipoRefCode.INTEGRACAO_IA_EMBEDDING_MODELO));
	}

	private String str(Integer idEmpresa, TipoRefCode chave) {
		// Settings are read again on every call, and resolveConfig makes six of these lookups.
		Object valor = coreService.getRefValueByName(idEmpresa, chave);
		return valor == null ? null : valor.toString();
	}
	
	public boolean configurado(Integer idEmpresa) {
		ConfigIA cfg = resolveConfig(idEmpresa);
		// Only the key and the embedding URL are checked, so a true result does not mean resumir
		// has a summary URL.
		return !cfg.semChave() && cfg.embeddingUrl() != null && !cfg.embeddingUrl().isBlank();
	}

	/** Modelo de resumo efetivo (OpenAI: modelo guardado; Gemini: extraído da URL). */
	public String getModeloResumo(Integer idEmpresa) {
		return modeloResumoEfetivo(resolveConfig(idEmpresa));
	}

	/** Modelo de embedding efetivo (OpenAI: modelo guardado; Gemini: extraído da URL). */
	public String getModeloEmbedding(Integer idEmpresa) {
		return modeloEmbeddingEfetivo(resolveConfig(idEmpresa));
	}

	private String modeloResumoEfetivo(ConfigIA cfg) {
		if (cfg.isOpenAI()) return cfg.resumoModelo();
		// Gemini prefers the model named in the URL and falls back to the stored one. For example,
		// ".../models/m-1:generateContent" gives "m-1".
		String daUrl = extrairModeloDaUrl(cfg.resumoUrl());
		return daUrl != null ? daUrl : cfg.resumoModelo();
	}

	private String modeloEmbeddingEfetivo(ConfigIA cfg) {
		if (cfg.isOpenAI()) return cfg.embeddingModelo();
		String daUrl = extrairModeloDaUrl(cfg.embeddingUrl());
		return daUrl != null ? daUrl : cfg.embeddingModelo();
	}

	private String extrairModeloDaUrl(String url) {
		if (url == null || url.isBlank()) return null;
		Matcher matcher = MODELO_NA_URL.matcher(url);
		// Only the first "/models/" segment counts, and the name ends at '/', ':' or '?'.
		return matcher.find() ? matcher.group(1) : null;
	}

	/**
	 * Gera o resumo (texto) de um documento a partir do seu texto extraído.
	 *
	 * @param texto conteúdo textual do documento (será truncado em 12000 chars)
	 * @return resumo em português ou null se não foi possível gerá-lo
	 */
	public String resumir(Integer idEmpresa, String texto) {
		ConfigIA cfg = resolveConfig(idEmpresa);
		if (cfg.semChave() || cfg.resumoUrl() == null || cfg.resumoUrl().isBlank()) {
			logger.warn("ProvedorIAService.resumir: sem API key ou URL de resumo configurada.");
			return null;
		}
		if (texto == null || texto.isBlank()) {
			return null;
		}

		// Unlike embed, every failure here is logged and turned into null, including
		// ProvedorIAIndisponivelException from post.
		try {
			// Keeps only the first 12000 characters of the text; the prompt header is added on top
			// of that.
			String textoLimitado = texto.length() > 12000 ? texto.substring(0, 12000) : texto;
			String prompt = montarPromptResumo() + "\n\nTexto do documento:\n" + textoLimitado;

			String body;
			if (cfg.isOpenAI()) {
				body = objectMapper.writeValueAsString(Map.of("model", cfg.resumoModelo(),
						"messages", List.of(Map.of("role", "user", "content", prompt)),
						"max_tokens", 2048));
			} else {
				// Gemini takes the model from the URL, so this body names none.
				body = objectMapper.writeValueAsString(Map.of("contents",
						List.of(Map.of("parts", List.of(Map.of("text", prompt)))),
						"generationConfig", Map.of("temperature", 0.2,
								"maxOutputTokens", 2048,
								// Desabilita o "thinking" do modelo.
								"thinkingConfig", Map.of("thinkingBudget", 0))));
			}

			String resposta = post(cfg, cfg.resumoUrl(), body);
			if (resposta == null) return null;
			JsonNode root = objectMapper.readTree(resposta);

			// Only the first choice or candidate is read. An empty array makes get(0) return null,
			// the next call throws, and the catch turns that into null.
			String out = cfg.isOpenAI()
					? root.path("choices").get(0).path("message").path("content").asText()
					: root.path("candidates").get(0).path("content").path("parts").get(0).path("text").asText();
			// asText never yields null, so a reply without text comes back as an empty string.
			return (out == null) ? null : out.trim();
		} catch (Exception e) {
			logger.error("ProvedorIAService.resumir: erro", e);
			return null;
		}
	}

	/**
	 * Gera o embedding vetorial de um texto, pedindo ao provedor a dimensão
	 * {@link #DIMENSAO}.
	 *
	 * Em OpenAI a dimensão é pedida ao próprio modelo ("dimensions"); em Gemini é
	 * pedida via "outputDimensionality". O vetor é retornado como o provedor o
	 * entregou.
	 *
	 * @param texto texto a ser convertido em vetor (será truncado em 8000 chars)
	 * @return vetor de floats ou null se não foi possível gerá-lo
	 */
	public float[] embed(Integer idEmpresa, String texto) {
		ConfigIA cfg = resolveConfig(idEmpresa);
		if (cfg.semChave() || cfg.embeddingUrl() == null || cfg.embeddingUrl().isBlank()) {
			logger.warn("ProvedorIAService.embed: sem API key ou URL de embedding configurada.");
			return null;
		}
		if (texto == null || texto.isBlank()) {
			return null;
		}

		try {
			String textoLimitado = texto.length() > 8000 ? texto.substring(0, 8000) : texto;

			String body;
			if (cfg.isOpenAI()) {
				body = objectMapper.writeValueAsString(Map.of("model", cfg.embeddingModelo(),
						"input", textoLimitado,
						"dimensions", DIMENSAO));
			} else {
				body = objectMapper.writeValueAsString(Map.of("model", "models/" + modeloEmbeddingEfetivo(cfg),
						"content", Map.of("parts", List.of(Map.of("text", textoLimitado))),
						"taskType", "SEMANTIC_SIMILARITY",
						"outputDimensionality", DIMENSAO));
			}

			String resposta = post(cfg, cfg.embeddingUrl(), body);
			if (resposta == null) return null;
			// A missing path gives a non-array node, which fails the check below. An empty OpenAI
			// "data" array fails at get(0) and ends as null.
			JsonNode values = cfg.isOpenAI()
					? objectMapper.readTree(resposta).path("data").get(0).path("embedding")
					: objectMapper.readTree(resposta).path("embedding").path("values");
			if (values == null || !values.isArray() || values.isEmpty()) {
				throw new RuntimeException("Provedor IA (embedding) sem valores na resposta.");
			}
			float[] vetor = new float[values.size()];
			for (int i = 0; i < values.size(); i++) {
				// The length is not checked against DIMENSAO. The vector keeps whatever size the
				// provider returned, narrowed from double to float.
				vetor[i] = (float) values.get(i).asDouble();
			}
			return vetor;
		} catch (ProvedorIAIndisponivelException e) {
			// Unavailability is rethrown so the caller can abort or skip the item; any other error
			// ends as null.
			throw e;
		} catch (Exception e) {
			logger.error("ProvedorIAService.embed: erro", e);
			return null;
		}
	}

	private String montarPromptResumo() {
		return """
				Você é um assistente especializado em análise de documentos regulatórios brasileiros (ofícios, cartas e correspondências).

				Resuma o documento abaixo em português, de forma objetiva, em até 6 linhas, destacando:
				- o assunto principal;
				- remetente e destinatário (se identificáveis);
				- o que está sendo solicitado ou comunicado;
				- prazos, números de processo/documento e referências relevantes.

				Responda APENAS com o texto do resumo, sem markdown, títulos ou comentários.
				""";
	}

	/**
	 * Executa o POST via RestTemplate (Spring HTTP). Mapeia os erros conhecidos
	 * (quota, rate limit, rede, 5xx) para {@link ProvedorIAIndisponivelException}.
	 *
	 * OpenAI autentica por cabeçalho (Authorization: Bearer); o Gemini pelo
	 * parâmetro "key" na query-string.
	 */
	private String post(ConfigIA cfg, String url, String body) {
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_JSON);
		String finalUrl = url;
		if (cfg.isOpenAI()) {
			headers.setBearerAuth(cfg.apiKey());
		} else {
			// The key goes in the query string and is joined with '&' when the URL already has
			// '?'. For example, ".../x:embedContent?alt=json" becomes "...?alt=json&key=K".
			finalUrl = url + (url.contains("?") ? "&" : "?") + "key=" + cfg.apiKey();
		}

		HttpEntity<String> request = new HttpEntity<>(body, headers);
		try {
			ResponseEntity<String> response = restTemplate.exchange(finalUrl, HttpMethod.POST, request, String.class);
			// The default error handler already throws for 4xx and 5xx, so this catches other
			// non-2xx codes or an empty body. A 4xx other than 429 propagates as
			// HttpClientErrorException, not as unavailability.
			if (!response.getStatusCode().is2xxSuccessful() || response.getBody() == null) {
				throw new RuntimeException("Provedor IA retornou status: " + response.getStatusCode());
			}
			return response.getBody();
		} catch (HttpClientErrorException.TooManyRequests | HttpServerErrorException | ResourceAccessException e) {
			// Rate limit/quota esgotada (429), falha do lado do provedor (5xx) ou erro de rede.
			// The original message may carry the request URL with the key, so only the exception
			// type is kept.
			throw new ProvedorIAIndisponivelException("Provedor IA indisponível: " + e.getClass().getSimpleName(), null);
		}
	}
}
