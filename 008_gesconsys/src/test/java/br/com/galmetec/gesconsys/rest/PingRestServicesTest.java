/*
 * Starts the application on a random port and checks, with no Authorization header, that GET
 * /api/ping answers 200 with a single serverTime field.
 */
package br.com.galmetec.gesconsys.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;

/** WEB starts against PostgreSQL and GET /api/ping answers with the server time, without a login. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class PingRestServicesTest {

    /**
     * The random port the embedded server bound to.
     */
    @Value("${local.server.port}")
    int port;

    @Test
    void pingAnswersServerTime() throws Exception {
        HttpResponse<String> resp = HttpClient.newHttpClient().send(
                HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/api/ping")).build(),
                HttpResponse.BodyHandlers.ofString());
        assertEquals(200, resp.statusCode());
        // The time must be UTC in ISO-8601 form with exactly three fractional digits and a Z
        // suffix, and no other field may appear.
        assertTrue(resp.body().matches("\\{\"serverTime\":\"\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.\\d{3}Z\"\\}"), resp.body());
    }
}
