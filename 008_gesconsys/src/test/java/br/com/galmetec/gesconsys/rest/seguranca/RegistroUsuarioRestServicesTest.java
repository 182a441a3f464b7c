package br.com.galmetec.gesconsys.rest.seguranca;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;

/** Self-registration is served to anonymous callers, and its own checks answer. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class RegistroUsuarioRestServicesTest {

    @Value("${local.server.port}")
    int port;

    @Test
    void anonymousRegistrationListsCompaniesAndRefusesAMismatchedPassword() throws Exception {
        HttpClient http = HttpClient.newHttpClient();
        HttpResponse<String> empresas = http.send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/api/register/empresas")).build(),
                HttpResponse.BodyHandlers.ofString());
        assertEquals(200, empresas.statusCode(), empresas.body());

        HttpResponse<String> register = http.send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/api/register"))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString("{\"idEmpresa\":1,\"login\":\"novo.registro\",\"nome\":\"Novo\","
                        + "\"email\":\"novo.registro@example.com\",\"password\":\"Senha#123\",\"confirmPassword\":\"Outra#123\"}"))
                .build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(400, register.statusCode(), register.body());
    }
}
