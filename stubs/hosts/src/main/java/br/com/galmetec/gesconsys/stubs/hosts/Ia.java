/*
 * Stand-in (not the real services) for the AI providers WEB calls: Google Gemini's generateContent and
 * embedContent (POST /gemini/v1beta/models/{model}:{action}?key=K) and the OpenAI-compatible
 * chat/completions and embeddings (POST /openai/v1/..., Authorization: Bearer K). Keys are checked
 * against resources/hosts/ia-keys.csv. No model runs here; every answer is computed from the text sent:
 *  - embedding: a hashed bag of words of the requested dimension, L2-normalised, so texts that share
 *    words get close vectors;
 *  - summary: the sentences of the document that carry its most frequent words, in document order;
 *  - extraction (a prompt that asks for a JSON object): the fields read with regular expressions from
 *    the document text, or from the text of the PDF sent as inline_data (read with PDFBox).
 */
package br.com.galmetec.gesconsys.stubs.hosts;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpExchange;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;

/**
 * Both providers share one key table built from the key and provider columns, so a key only works
 * for the provider its row names, and a key listed twice keeps its last row. Each handler checks
 * the key and parses the JSON body. It then either returns a hashed vector from embedding, or
 * passes the gathered prompt text to gerar; for Gemini it also passes the text of the last PDF
 * part. gerar splits the prompt at the "Texto do documento:" marker and picks extrair or resumir.
 */
class Ia {

    private static final int DIMENSAO_PADRAO = 768;
    private static final String MARCA_TEXTO = "Texto do documento:";
    private static final String[] MESES = {"janeiro", "fevereiro", "março", "abril", "maio", "junho", "julho",
        "agosto", "setembro", "outubro", "novembro", "dezembro"};

    private static final Pattern ACAO_GEMINI = Pattern.compile(".*/models/([^/:]+):(generateContent|embedContent)");
    private static final Pattern PALAVRA = Pattern.compile("[\\p{L}\\p{N}]{3,}");
    private static final Pattern DATA_EXTENSO = Pattern.compile(
            "(\\d{1,2})\\s+de\\s+(janeiro|fevereiro|mar[cç]o|abril|maio|junho|julho|agosto|setembro|outubro|novembro|dezembro)\\s+de\\s+(\\d{4})",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern DATA_NUMERICA = Pattern.compile("\\b(\\d{1,2})/(\\d{1,2})/(\\d{4})\\b");
    private static final Pattern RECEBIMENTO = Pattern.compile("recebid[oa]\\s+em:?\\s*(\\d{1,2}/\\d{1,2}/\\d{4})",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern ASSUNTO = Pattern.compile("(?im)^\\s*(?:assunto|ref\\.?|referência)\\s*:\\s*(.+)$");
    private static final Pattern PROCESSO = Pattern.compile("\\b\\d{5}\\.\\d{6}/\\d{4}-\\d{2}\\b");
    private static final Pattern DOCUMENTO = Pattern.compile(
            "(?i)(?:of[ií]cio|carta|memorando|notifica[cç][aã]o)\\s*(?:n[º°o.]*\\s*)([\\w./-]*\\d[\\w./-]*)|\\b([A-Z0-9]{2,}-[A-Z]{2,}-\\d+/\\d{4})\\b");
    private static final Pattern ENTIDADE_ROTULO = Pattern.compile("(?im)^\\s*(?:de|remetente|origem)\\s*:\\s*(.+)$");
    private static final Pattern ENTIDADE = Pattern.compile(
            "(?m)^.*\\b(?:Ltda\\.?|S\\.A\\.?|Ag[eê]ncia|Minist[eé]rio|Departamento|Secretaria|Prefeitura|Instituto|Funda[cç][aã]o|Companhia|Concession[aá]ria)\\b.*$");

    private final Map<String, String> chaves = new HashMap<>();

    Ia(List<Map<String, String>> keys) {
        for (Map<String, String> row : keys) {
            chaves.put(row.get("key"), row.get("provider"));
        }
    }

    /** POST /gemini/v1beta/models/{model}:generateContent|embedContent?key=K */
    void gemini(HttpExchange ex) throws Exception {
        if (!"GEMINI".equals(chaves.get(HostsStub.query(ex).get("key")))) {
            HostsStub.send(ex, 400, Map.of("error", Map.of("code", 400, "status", "INVALID_ARGUMENT",
                    "message", "API key not valid. Please pass a valid API key.")));
            return;
        }
        Matcher m = ACAO_GEMINI.matcher(ex.getRequestURI().getPath());
        if (!"POST".equals(ex.getRequestMethod()) || !m.matches()) {
            HostsStub.send(ex, 404, Map.of("error", Map.of("code", 404, "status", "NOT_FOUND")));
            return;
        }
        JsonNode req = HostsStub.JSON.readTree(HostsStub.body(ex));
        if ("embedContent".equals(m.group(2))) {
            String texto = textos(req.path("content").path("parts"));
            int dim = req.path("outputDimensionality").asInt(DIMENSAO_PADRAO);
            HostsStub.send(ex, 200, Map.of("embedding", Map.of("values", embedding(texto, dim))));
            return;
        }
        StringBuilder prompt = new StringBuilder();
        String pdf = null;
        for (JsonNode content : req.path("contents")) {
            for (JsonNode part : content.path("parts")) {
                if (part.has("text")) {
                    prompt.append(part.path("text").asText()).append('\n');
                }
                JsonNode inline = part.has("inline_data") ? part.path("inline_data") : part.path("inlineData");
                if (!inline.isMissingNode() && "application/pdf".equals(inline.path("mime_type").asText(inline.path("mimeType").asText()))) {
                    pdf = textoPdf(Base64.getDecoder().decode(inline.path("data").asText()));
                }
            }
        }
        String resposta = gerar(prompt.toString(), pdf);
        Map<String, Object> candidato = new LinkedHashMap<>();
        candidato.put("content", Map.of("role", "model", "parts", List.of(Map.of("text", resposta))));
        candidato.put("finishReason", "STOP");
        candidato.put("index", 0);
        HostsStub.send(ex, 200, Map.of("candidates", List.of(candidato), "modelVersion", m.group(1)));
    }

    /** POST /openai/v1/chat/completions and /openai/v1/embeddings with Authorization: Bearer K */
    void openai(HttpExchange ex) throws Exception {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Bearer ") || !"OPENAI".equals(chaves.get(auth.substring(7)))) {
            HostsStub.send(ex, 401, Map.of("error", Map.of("message", "Incorrect API key provided.",
                    "type", "invalid_request_error", "code", "invalid_api_key")));
            return;
        }
        JsonNode req = HostsStub.JSON.readTree(HostsStub.body(ex));
        String path = ex.getRequestURI().getPath();
        if (path.endsWith("/embeddings")) {
            // An array input is joined into one text and answered with a single embedding at index
            // 0, unlike OpenAI, which returns one embedding per array element.
            String texto = req.path("input").isArray() ? textos(req.path("input")) : req.path("input").asText();
            // Without a dimensions field the vector has 768 values, unlike OpenAI's embedding
            // models, whose default length is fixed by the model (1536 or 3072).
            int dim = req.path("dimensions").asInt(DIMENSAO_PADRAO);
            Map<String, Object> item = Map.of("object", "embedding", "index", 0, "embedding", embedding(texto, dim));
            HostsStub.send(ex, 200, Map.of("object", "list", "data", List.of(item), "model", req.path("model").asText()));
        } else if (path.endsWith("/chat/completions")) {
            StringBuilder prompt = new StringBuilder();
            for (JsonNode msg : req.path("messages")) {
                // Message content sent as an array of parts reads as empty text here, since asText
                // of a JSON array gives "", so even text parts given that way are dropped. OpenAI
                // accepts content either as a string or as an array of parts.
                prompt.append(msg.path("content").asText()).append('\n');
            }
            Map<String, Object> choice = new LinkedHashMap<>();
            choice.put("index", 0);
            choice.put("message", Map.of("role", "assistant", "content", gerar(prompt.toString(), null)));
            choice.put("finish_reason", "stop");
            // The answer has no id, created or usage fields, which OpenAI's chat completion
            // objects carry.
            HostsStub.send(ex, 200, Map.of("object", "chat.completion", "model", req.path("model").asText(),
                    "choices", List.of(choice)));
        } else {
            HostsStub.send(ex, 404, Map.of("error", Map.of("message", "Unknown endpoint " + path)));
        }
    }

    /** A prompt that asks for a JSON object gets the extracted fields; any other gets a summary. */
    private String gerar(String prompt, String textoPdf) throws Exception {
        int marca = prompt.indexOf(MARCA_TEXTO);
        String documento = textoPdf != null ? textoPdf
                : marca >= 0 ? prompt.substring(marca + MARCA_TEXTO.length()) : prompt;
        String instrucao = marca >= 0 ? prompt.substring(0, marca) : prompt;
        if (instrucao.contains("JSON")) {
            return HostsStub.JSON.writeValueAsString(extrair(documento));
        }
        return resumir(documento);
    }

    static float[] embedding(String texto, int dim) {
        Map<String, Integer> freq = frequencias(texto);
        float[] v = new float[dim];
        for (Map.Entry<String, Integer> e : freq.entrySet()) {
            int h = e.getKey().hashCode();
            float peso = (float) (1 + Math.log(e.getValue()));
            v[Math.floorMod(h, dim)] += ((h >>> 31) == 0 ? 1 : -1) * peso;
        }
        double norma = 0;
        for (float x : v) {
            norma += x * x;
        }
        if (norma > 0) {
            for (int i = 0; i < dim; i++) {
                v[i] = (float) (v[i] / Math.sqrt(norma));
            }
        }
        return v;
    }

    /** Up to three sentences with the highest share of the document's frequent words, in their order. */
    static String resumir(String texto) {
        Map<String, Integer> freq = frequencias(texto);
        String[] frases = texto.trim().split("(?<=[.!?;])\\s+|\\n\\s*\\n");
        List<double[]> notas = new ArrayList<>();
        for (int i = 0; i < frases.length; i++) {
            Map<String, Integer> daFrase = frequencias(frases[i]);
            double soma = 0;
            for (String w : daFrase.keySet()) {
                soma += freq.get(w);
            }
            notas.add(new double[] {i, daFrase.isEmpty() ? 0 : soma / Math.sqrt(daFrase.size())});
        }
        notas.sort((a, b) -> Double.compare(b[1], a[1]));
        boolean[] escolhida = new boolean[frases.length];
        for (int i = 0; i < Math.min(3, notas.size()); i++) {
            escolhida[(int) notas.get(i)[0]] = true;
        }
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < frases.length; i++) {
            if (escolhida[i] && !frases[i].isBlank()) {
                out.append(frases[i].replaceAll("\\s+", " ").trim()).append('\n');
            }
        }
        return out.toString().trim();
    }

    static Map<String, Object> extrair(String texto) {
        Map<String, Object> out = new LinkedHashMap<>();
        Matcher m = ASSUNTO.matcher(texto);
        String assunto = m.find() ? m.group(1).trim() : primeiraLinha(texto);
        out.put("assunto", assunto == null ? null : assunto.substring(0, Math.min(400, assunto.length())));
        String data = null;
        m = DATA_EXTENSO.matcher(texto);
        if (m.find()) {
            int mes = 1 + List.of(MESES).indexOf(m.group(2).toLowerCase().replace("marco", "março"));
            data = String.format("%02d/%02d/%s", Integer.parseInt(m.group(1)), mes, m.group(3));
        } else if ((m = DATA_NUMERICA.matcher(texto)).find()) {
            data = String.format("%02d/%02d/%s", Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), m.group(3));
        }
        out.put("dataElaboracao", data);
        m = RECEBIMENTO.matcher(texto);
        out.put("datRecebimento", m.find() ? m.group(1) : null);
        m = DOCUMENTO.matcher(texto);
        out.put("nroDocumento", m.find() ? (m.group(1) != null ? m.group(1) : m.group(2)) : null);
        m = PROCESSO.matcher(texto);
        out.put("nroProcesso", m.find() ? m.group() : null);
        m = ENTIDADE_ROTULO.matcher(texto);
        Matcher ent = ENTIDADE.matcher(texto);
        out.put("entidadeNome", m.find() ? m.group(1).trim() : ent.find() ? ent.group().trim() : null);
        String plano = plain(texto);
        out.put("classeDocumento", plano.contains("notificacao") ? "NTF" : plano.contains("licenca") ? "LIC" : "COR");
        out.put("anoReferencia", data == null ? null : Integer.valueOf(data.substring(6)));
        out.put("mesReferencia", data == null ? null : Integer.valueOf(data.substring(3, 5)));
        return out;
    }

    private static String primeiraLinha(String texto) {
        for (String linha : texto.split("\\R")) {
            if (!linha.isBlank()) {
                return linha.trim();
            }
        }
        return null;
    }

    private static Map<String, Integer> frequencias(String texto) {
        Map<String, Integer> freq = new HashMap<>();
        Matcher m = PALAVRA.matcher(plain(texto));
        while (m.find()) {
            freq.merge(m.group(), 1, Integer::sum);
        }
        return freq;
    }

    private static String textos(JsonNode parts) {
        StringBuilder out = new StringBuilder();
        for (JsonNode part : parts) {
            out.append(part.isTextual() ? part.asText() : part.path("text").asText()).append('\n');
        }
        return out.toString();
    }

    private static String textoPdf(byte[] bytes) throws Exception {
        try (PDDocument doc = Loader.loadPDF(bytes)) {
            return new PDFTextStripper().getText(doc);
        }
    }

    private static String plain(String text) {
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase();
    }
}
