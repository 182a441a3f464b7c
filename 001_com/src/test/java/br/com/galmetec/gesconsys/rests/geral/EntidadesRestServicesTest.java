package br.com.galmetec.gesconsys.rests.geral;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;

/** J16: an external entity created with its sector and responsible is listed for the company, and a repeated name is refused. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class EntidadesRestServicesTest {

    @Value("${local.server.port}")
    int port;

    private final HttpClient http = HttpClient.newHttpClient();

    private HttpResponse<String> send(HttpRequest.Builder req) throws Exception {
        return http.send(req.build(), HttpResponse.BodyHandlers.ofString());
    }

    private HttpRequest.Builder request(String path, String token) {
        HttpRequest.Builder req = HttpRequest.newBuilder(URI.create("http://localhost:" + port + path));
        return token == null ? req : req.header("Authorization", "Bearer " + token);
    }

    @Test
    void entityWithSectorAndResponsibleIsListedForTheCompany() throws Exception {
        HttpResponse<String> login = send(request("/api/auth", null).header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString("{\"userName\":\"admin\",\"password\":\"admin\"}")));
        assertEquals(200, login.statusCode(), login.body());
        String token = login.body().replaceAll(".*\"token\":\"([^\"]+)\".*", "$1");
        String sigla = send(request("/api/empresas", token)).body().replaceAll("(?s).*?\"sigla\":\"([^\"]+)\".*", "$1");

        String nome = "Entidade Teste " + System.nanoTime();
        String payload = "{\"nomeEntidade\":\"" + nome + "\",\"siglaSetor\":\"JUR\",\"descricaoSetor\":\"Jurídico\","
                + "\"nomeResponsavel\":\"Maria Teste\",\"emailResponsavel\":\"maria.teste@example.com\"}";
        HttpResponse<String> saved = send(request("/api/entidades/" + sigla + "/entidadeSetorResponsavel", token)
                .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(payload)));
        assertEquals(200, saved.statusCode(), saved.body());

        HttpResponse<String> lista = send(request("/api/entidades/" + sigla, token));
        assertEquals(200, lista.statusCode(), lista.body());
        assertTrue(lista.body().contains(nome), lista.body());

        HttpResponse<String> repetida = send(request("/api/entidades/" + sigla + "/entidadeSetorResponsavel", token)
                .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(payload)));
        assertTrue(repetida.statusCode() >= 400, repetida.statusCode() + " " + repetida.body());
    }
}
