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

/** J15: the companies of the logged user, and a location added, listed and removed through /api/v1/empresas. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class EmpresasRestServicesTest {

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
    void locationOfTheUsersCompanyIsSavedListedAndDeleted() throws Exception {
        HttpResponse<String> login = send(request("/api/auth", null).header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString("{\"userName\":\"admin\",\"password\":\"admin\"}")));
        assertEquals(200, login.statusCode(), login.body());
        String token = login.body().replaceAll(".*\"token\":\"([^\"]+)\".*", "$1");

        assertEquals(401, send(request("/api/empresas", null)).statusCode());
        HttpResponse<String> empresas = send(request("/api/empresas", token));
        assertEquals(200, empresas.statusCode(), empresas.body());
        String sigla = empresas.body().replaceAll("(?s).*?\"sigla\":\"([^\"]+)\".*", "$1");
        String idEmpresa = empresas.body().replaceAll("(?s).*?\"id\":(\\d+).*", "$1");

        String descricao = "Praça de teste " + System.nanoTime();
        HttpResponse<String> saved = send(request("/api/v1/empresas/" + sigla + "/locais", token)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString("{\"idEmpresa\":" + idEmpresa + ",\"sigla\":\"PTS\",\"descricao\":\""
                        + descricao + "\",\"tipo\":\"PRACA\"}")));
        assertEquals(201, saved.statusCode(), saved.body());
        String idLocal = saved.body().replaceAll("(?s).*?\"id\":(\\d+).*", "$1");

        HttpResponse<String> locais = send(request("/api/v1/empresas/" + sigla + "/locais", token));
        assertEquals(200, locais.statusCode(), locais.body());
        assertTrue(locais.body().contains(descricao), locais.body());

        HttpResponse<String> semTipo = send(request("/api/v1/empresas/" + sigla + "/locais", token)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString("{\"idEmpresa\":" + idEmpresa + ",\"sigla\":\"X\",\"descricao\":\"X\"}")));
        assertEquals(400, semTipo.statusCode(), semTipo.body());

        HttpResponse<String> deleted = send(request("/api/v1/empresas/" + sigla + "/local/" + idLocal, token).DELETE());
        assertEquals(200, deleted.statusCode(), deleted.body());
        assertTrue(!send(request("/api/v1/empresas/" + sigla + "/locais", token)).body().contains(descricao));
    }
}
