package br.com.galmetec.gesconsys.helpers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.galmetec.gesconsys.dao.core.RefCodeDAO;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.transaction.annotation.Transactional;

/** The summary and the 768-value embedding of a correspondence come from the company's AI provider (Gemini shape). */
@SpringBootTest
@Transactional
public class ProvedorIAServiceTest {

    @Autowired
    ProvedorIAService provedorIAService;
    @Autowired
    RefCodeDAO refCodeDAO;

    @Test
    void resumoEEmbeddingDoProvedor() throws Exception {
        HttpServer provedor = provedor("k1", texto -> " Resumo: " + texto.contains("prorrogação") + " \n");
        String base = "http://localhost:" + provedor.getAddress().getPort() + "/v1beta/models/";
        refCodeDAO.save(999, "INTEGRACAO_IA.API_KEY", "k1");
        refCodeDAO.save(999, "INTEGRACAO_IA.RESUMO_URL", base + "m-resumo:generateContent");
        refCodeDAO.save(999, "INTEGRACAO_IA.EMBEDDING_URL", base + "m-emb:embedContent");
        try {
            assertEquals("Resumo: true", provedorIAService.resumir(999, "Pedido de prorrogação do prazo das obras."));
            float[] vetor = provedorIAService.embed(999, "Resumo: true");
            assertEquals(768, vetor.length);
            assertEquals(0.5f, vetor[767]);
            assertEquals("m-emb", provedorIAService.getModeloEmbedding(999));
            assertTrue(provedorIAService.configurado(999));
        } finally {
            provedor.stop(0);
        }
    }

    /**
     * A local AI provider of the Gemini shape, already started: the summary is {@code resumo} of the text sent,
     * the embedding has the dimension asked for; a call without {@code key=chave} is refused.
     */
    public static HttpServer provedor(String chave, Function<String, String> resumo) throws Exception {
        ObjectMapper json = new ObjectMapper();
        HttpServer provedor = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        provedor.createContext("/", ex -> {
            JsonNode req = json.readTree(ex.getRequestBody());
            Object resposta = ex.getRequestURI().getPath().endsWith(":embedContent")
                    ? Map.of("embedding", Map.of("values", Collections.nCopies(req.path("outputDimensionality").asInt(), 0.5)))
                    : Map.of("candidates", List.of(Map.of("content", Map.of("parts", List.of(Map.of("text",
                            resumo.apply(req.at("/contents/0/parts/0/text").asText())))))));
            byte[] out = ex.getRequestURI().getQuery().equals("key=" + chave) ? json.writeValueAsBytes(resposta) : new byte[0];
            ex.sendResponseHeaders(out.length == 0 ? 400 : 200, out.length == 0 ? -1 : out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        provedor.start();
        return provedor;
    }
}
