package br.com.galmetec.gesconsys.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;

/**
 * Handlers that could not be served as first written: the scheduler's e-mail list and monthly
 * obligations mail, the bulk GED download body and the removal of a demand's responsible.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class RestHandlersTest {

    @Value("${local.server.port}")
    int port;

    private final HttpClient http = HttpClient.newHttpClient();

    private String token;

    private HttpResponse<String> call(String method, String path, String json) throws Exception {
        HttpRequest.Builder req = HttpRequest.newBuilder(URI.create("http://localhost:" + port + path))
                .header("Content-Type", "application/json")
                .method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json));
        if (token != null)
            req.header("Authorization", "Bearer " + token);
        return http.send(req.build(), HttpResponse.BodyHandlers.ofString());
    }

    private String sigla() throws Exception {
        return call("GET", "/api/empresas/all", null).body().replaceFirst("(?s).*?\"sigla\":\"([^\"]+)\".*", "$1");
    }

    @BeforeEach
    void login() throws Exception {
        HttpResponse<String> login = call("POST", "/api/auth", "{\"userName\":\"admin\",\"password\":\"admin\"}");
        assertEquals(200, login.statusCode(), login.body());
        token = login.body().replaceAll(".*\"token\":\"([^\"]+)\".*", "$1");
    }

    @Test
    void schedulerListsPendingEmails() throws Exception {
        HttpResponse<String> resp = call("GET", "/api/schedulers/emails", null);
        assertEquals(200, resp.statusCode(), resp.body());
        assertTrue(resp.body().startsWith("["), resp.body());
    }

    @Test
    void schedulerGeneratesMonthlyObligationsMail() throws Exception {
        HttpResponse<String> resp = call("POST", "/api/schedulers/mails/monthly/obrigacoes", null);
        assertEquals(200, resp.statusCode(), resp.body());
        assertEquals("true", resp.body());
    }

    @Test
    void bulkDownloadReadsTheUuidListFromTheBody() throws Exception {
        // an empty list reaches the handler's own check
        HttpResponse<String> resp = call("POST", "/api/ged/download/" + sigla() + "/anexos", "[]");
        assertEquals(401, resp.statusCode(), resp.body());
    }

    @Test
    void removingAnAbsentResponsibleOfADemandChangesNothing() throws Exception {
        HttpResponse<String> resp = call("DELETE", "/api/demandas/" + sigla() + "/responsaveis/1/999999/1", null);
        assertEquals(200, resp.statusCode(), resp.body());
        assertEquals("true", resp.body());
    }
}
