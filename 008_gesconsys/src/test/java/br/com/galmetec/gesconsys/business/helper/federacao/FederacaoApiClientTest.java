/*
 * Starts an in-process HttpServer on a free port as the partner API, points the federation
 * settings of company 999 at it through RefCodeDAO, and calls FederacaoApiClient's abrir, detalhe,
 * editar and consultar. The handler issues a token from the posted user and password, answers 401
 * to any later call without that token and the acting-user header, stores a created record under
 * handle H1, reads it back, and records the decoded query of a list request. Any other request
 * gets 409 with REGISTRO_ALTERADO, which the client must raise as
 * FederacaoRegistroAlteradoException. The server is stopped in finally.
 */
package br.com.galmetec.gesconsys.business.helper.federacao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.galmetec.gesconsys.beans.federacao.FaixaDominioEscritaDTO;
import br.com.galmetec.gesconsys.beans.federacao.FiltroFaixaDominioFederadaDTO;
import br.com.galmetec.gesconsys.dao.core.RefCodeDAO;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.transaction.annotation.Transactional;

/** A right-of-way request opened at the partner is read back, and a stale edit is refused as changed at origin. */
@SpringBootTest
@Transactional
class FederacaoApiClientTest {

    @Autowired
    FederacaoApiClient federacaoApiClient;
    @Autowired
    RefCodeDAO refCodeDAO;

    @Test
    void abreLeERecusaEdicaoDesatualizada() throws Exception {
        ObjectMapper json = new ObjectMapper();
        Map<String, JsonNode> faixas = new HashMap<>();
        Map<String, String> consultas = new HashMap<>();
        // Port 0 lets the system pick a free port, read back when the URL setting is saved.
        HttpServer parceiro = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        parceiro.createContext("/api/federacao/v1/", ex -> {
            String path = ex.getRequestURI().getPath();
            byte[] in = ex.getRequestBody().readAllBytes();
            // An empty body, as on GET requests, is parsed as "{}" so reading the tree does not
            // fail.
            JsonNode body = json.readTree(in.length == 0 ? "{}".getBytes() : in);
            int status = 200;
            Object resposta;
            if (path.endsWith("/v1/auth")) {
                // With the user "gescon" and password "s" saved below, the token becomes
                // "t-gescon-s", the value every later request must send.
                resposta = Map.of("token", "t-" + body.path("usuario").asText() + "-" + body.path("senha").asText(), "siglas", new String[] {"PAR"});
            } else if (!"Bearer t-gescon-s".equals(ex.getRequestHeaders().getFirst("Authorization"))
                    || !"ana".equals(ex.getRequestHeaders().getFirst("X-Gescon-Acting-User"))) {
                status = 401;
                resposta = Map.of("codigo", "TOKEN_INVALIDO", "mensagem", "sem token");
            } else if (path.equals("/api/federacao/v1/PAR/faixas") && "POST".equals(ex.getRequestMethod())) {
                faixas.put("H1", body);
                resposta = Map.of("handle", "H1");
            } else if (path.equals("/api/federacao/v1/PAR/faixas/H1") && "GET".equals(ex.getRequestMethod())) {
                resposta = Map.of("handle", "H1", "versao", 1, "titulo", faixas.get("H1").path("titulo").asText());
            } else if (path.equals("/api/federacao/v1/PAR/faixas")) {
                consultas.put("faixas", URLDecoder.decode(ex.getRequestURI().getRawQuery(), StandardCharsets.UTF_8));
                resposta = Map.of("conteudo", List.of(), "pagina", 0, "tamanho", 15, "total", 0);
            } else {
                status = 409;
                resposta = Map.of("codigo", "REGISTRO_ALTERADO", "mensagem", "alterado na origem");
            }
            byte[] out = json.writeValueAsBytes(resposta);
            ex.getResponseHeaders().set("Content-Type", "application/json");
            // The exact body length is sent before writing, and close ends the exchange.
            ex.sendResponseHeaders(status, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        parceiro.start();
        refCodeDAO.save(999, "FEDERACAO.HABILITADO", "true");
        refCodeDAO.save(999, "FEDERACAO.URL_API", "http://localhost:" + parceiro.getAddress().getPort() + "/");
        refCodeDAO.save(999, "FEDERACAO.USUARIO_API", "gescon");
        refCodeDAO.save(999, "FEDERACAO.SENHA_API", "s");
        refCodeDAO.save(999, "FEDERACAO.SIGLA_EMPRESA_REMOTA", "PAR");
        try {
            FaixaDominioEscritaDTO dados = new FaixaDominioEscritaDTO(1, null, "Acesso km 47", 1, 10, 1, null, null, null, null, null,
                    null, null, null, "ana", null, null, null, null, null, null, null, null, null, null, null, null, null, null,
                    null, null, null, null, null, null, null, null, null, null, null);

            String handle = federacaoApiClient.abrir(999, "ana", dados);

            assertEquals("H1", handle);
            assertEquals("Acesso km 47", federacaoApiClient.detalhe(999, "ana", handle).titulo());
            // Editing H1 reaches the 409 branch, which must surface as the stale-record exception.
            assertThrows(FederacaoRegistroAlteradoException.class, () -> federacaoApiClient.editar(999, "ana", handle, dados));

            federacaoApiClient.consultar(999, "ana", new FiltroFaixaDominioFederadaDTO("km 47+500", null, null, null, null, null, null,
                    null, null, null, null, null, null, null, null, null));
            // URLDecoder turns a raw '+' into a space, so finding "km 47+500" after decoding shows
            // that the client sent the plus percent-encoded; the "&" shows further parameters
            // follow.
            assertTrue(consultas.get("faixas").contains("pesquisa=km 47+500&"), consultas.get("faixas"));
        } finally {
            // stop(0) closes the server at once, even when an assertion failed.
            parceiro.stop(0);
        }
    }
}
