/*
 * Base class for REST tests. It boots the whole application on a random port and, before each
 * test, logs in as admin through POST /api/auth and keeps the token. call sends a JSON request and
 * adds the Bearer header only while token is set. ok wraps call with a status check and returns
 * the body, and unico appends a changing number to a name. Subclasses can set token to null to
 * make anonymous calls and then restore it.
 */
package br.com.galmetec.gesconsys.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;

/**
 * REST calls against WEB on a random port, as the seeded administrator (POST /api/auth, Bearer token).
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public abstract class ApiTest {

    /**
     * This is the actual port that RANDOM_PORT picked for the running server.
     */
    @Value("${local.server.port}")
    protected int port;

    private final HttpClient http = HttpClient.newHttpClient();

    protected String token;

    @BeforeEach
    void login() throws Exception {
        HttpResponse<String> login = call("POST", "/api/auth", "{\"userName\":\"admin\",\"password\":\"admin\"}");
        assertEquals(200, login.statusCode(), login.body());
        // A regex pulls the token value out of the JSON answer. If the pattern does not match,
        // replaceAll leaves the whole body in token.
        token = login.body().replaceAll(".*\"token\":\"([^\"]+)\".*", "$1");
    }

    protected HttpResponse<String> call(String method, String path, String json) throws Exception {
        // A null json sends no body, and any other value is sent as a string with the JSON content
        // type.
        HttpRequest.Builder req = HttpRequest.newBuilder(URI.create("http://localhost:" + port + path))
                .header("Content-Type", "application/json")
                .method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json));
        if (token != null)
            req.header("Authorization", "Bearer " + token);
        return http.send(req.build(), HttpResponse.BodyHandlers.ofString());
    }

    /** Calls and checks the status, answering the body. */
    protected String ok(int status, String method, String path, String json) throws Exception {
        HttpResponse<String> resp = call(method, path, json);
        assertEquals(status, resp.statusCode(), method + " " + path + ": " + resp.body());
        return resp.body();
    }

    /** A name no earlier run has used. */
    protected static String unico(String prefixo) {
        // nanoTime appends a number that changes on every call, for example "Ofício 123456789".
        return prefixo + " " + System.nanoTime();
    }
}
