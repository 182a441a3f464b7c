/*
 * Boots the whole application on a random port without the shared base class. It calls the
 * registration, confirmation and password-reset endpoints with no Authorization header, under both
 * the /api and /api/v1 prefixes. `register` creates a user through v1 and looks its id up by login
 * in SQL. `mailedLink` reads the newest queued e-mail of a given subject for that user and
 * extracts the token after "confirm/", which the tests feed back to confirm or reset. The tests
 * also check that a token works once across both prefixes and that an encoded user id cannot stand
 * in for it.
 */
package br.com.galmetec.gesconsys.rest.seguranca;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.galmetec.gesconsys.helper.EncodeDecodeURL;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

/** Self-registration is served to anonymous callers, and its own checks answer. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class RegistroUsuarioRestServicesTest {

    /**
     * Filled in by Spring with the port the server actually took.
     */
    @Value("${local.server.port}")
    int port;

    @Autowired
    JdbcTemplate jdbc;

    /**
     * Posts JSON with no credentials and returns the response whatever its status.
     */
    private HttpResponse<String> post(String path, String json) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + path))
                .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(json)).build(), HttpResponse.BodyHandlers.ofString());
    }

    /** Registers a user through v1 and answers its id. */
    private Integer register(String login) throws Exception {
        // Password and confirmation match, so v1 answers the literal body true. The e-mail address
        // is derived from the login.
        assertEquals("true", post("/api/v1/register", "{\"idEmpresa\":1,\"login\":\"" + login + "\",\"nome\":\"Registro\",\"email\":\""
                + login + "@example.com\",\"password\":\"Senha#123\",\"confirmPassword\":\"Senha#123\"}").body());
        // `queryForObject` throws unless exactly one row matches, so every login must be unique;
        // callers build it from `nanoTime`.
        return jdbc.queryForObject("SELECT oid_usuario FROM usuario WHERE des_login = ?", Integer.class, login);
    }

    /** The last part of the link in the latest e-mail of that subject queued for the user. */
    private String mailedLink(Integer id, String assunto) {
        // Matches the subject exactly. Ordering by `oid_email` descending picks the newest e-mail
        // when several were sent.
        String corpo = jdbc.queryForObject("SELECT c.des_conteudo FROM email e JOIN email_conteudo c ON c.oid_email = e.oid_email"
                + " JOIN email_destinatario d ON d.oid_email = e.oid_email WHERE d.oid_usuario_destino = ? AND e.des_assunto = ?"
                + " ORDER BY e.oid_email DESC LIMIT 1", String.class, id, assunto);
        // The token is the run of word characters and hyphens after "confirm/" or "Confirm/". For
        // example, `.../register/confirm/ab-12"` gives "ab-12", stopping at the quote.
        Matcher link = Pattern.compile("[cC]onfirm/([\\w-]+)").matcher(corpo);
        assertTrue(link.find(), corpo);
        return link.group(1);
    }

    @Test
    void anonymousRegistrationListsCompaniesAndRefusesAMismatchedPassword() throws Exception {
        HttpClient http = HttpClient.newHttpClient();
        // The companies list is requested with no headers at all and must answer 200.
        HttpResponse<String> empresas = http.send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/api/register/empresas")).build(),
                HttpResponse.BodyHandlers.ofString());
        assertEquals(200, empresas.statusCode(), empresas.body());

        HttpResponse<String> register = http.send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/api/register"))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString("{\"idEmpresa\":1,\"login\":\"novo.registro\",\"nome\":\"Novo\","
                        + "\"email\":\"novo.registro@example.com\",\"password\":\"Senha#123\",\"confirmPassword\":\"Outra#123\"}"))
                .build(), HttpResponse.BodyHandlers.ofString());
        // A confirmation differing from the password is refused with 400.
        assertEquals(400, register.statusCode(), register.body());
        // Unlike the other registration calls, linking a company without a token answers 401.
        assertEquals(401, post("/api/v1/register/vincular-empresa", "{\"email\":\"admin@gescon.local\",\"idEmpresa\":2}").statusCode());
    }

    @Test
    void resetOfAnUnknownLoginAnswersNotFound() throws Exception {
        // The `nanoTime` suffix makes the login one that no user has.
        String login = "{\"login\":\"ninguem" + System.nanoTime() + "\"}";
        assertEquals(404, post("/api/reset/demandas/DEM", login).statusCode());
        assertEquals(404, post("/api/v1/reset/demandas/DEM", login).statusCode());
    }

    @Test
    void registeredUserIsConfirmedAndResetsThePasswordFromTheMailedLink() throws Exception {
        String login = "registro" + System.nanoTime();
        Integer id = register(login);
        // The mailed token is sent in the `login` field of the confirm body.
        String registro = mailedLink(id, "Confirmação de Registro");
        assertEquals("true", post("/api/v1/register/confirm", "{\"login\":\"" + registro + "\"}").body());
        // The same token sent again through the other prefix answers 400, so one use spends it on
        // both prefixes.
        assertEquals(400, post("/api/register/confirm", "{\"login\":\"" + registro + "\"}").statusCode());

        // The reset accepts the e-mail address in place of the login; module XYZ is refused with
        // 400.
        assertEquals(200, post("/api/reset/demandas/DEM", "{\"login\":\"" + login + "@example.com\"}").statusCode());
        assertEquals(400, post("/api/v1/reset/demandas/XYZ", "{\"login\":\"" + login + "\"}").statusCode());
        String link = mailedLink(id, "Recuperação de Senha - SisDemanda");
        // The mailed reset token sets a new password once. A second use answers 400, and the new
        // password then logs in.
        assertEquals(200, post("/api/v1/reset/confirm/" + link, "{\"password\":\"Nova#4567\",\"confirmPassword\":\"Nova#4567\"}").statusCode());
        assertEquals(400, post("/api/reset/confirm/" + link, "{\"password\":\"Outra#890\",\"confirmPassword\":\"Outra#890\"}").statusCode());
        assertEquals(200, post("/api/auth", "{\"userName\":\"" + login + "\",\"password\":\"Nova#4567\"}").statusCode());
    }

    @Test
    void theUserIdAloneNeitherConfirmsNorResetsTheAccount() throws Exception {
        String login = "registro" + System.nanoTime();
        Integer id = register(login);
        // The user id, passed through the project's URL encoder, is tried where a mailed token
        // belongs.
        String porId = new EncodeDecodeURL().encode(id.toString());
        String senha = "{\"login\":\"" + porId + "\",\"password\":\"Outra#890\",\"confirmPassword\":\"Outra#890\"}";
        // The encoded id is refused on both prefixes, even while the account is still unconfirmed.
        assertEquals(400, post("/api/register/confirm", senha).statusCode());
        assertEquals(400, post("/api/v1/register/confirm", senha).statusCode());

        // The real mailed token still confirms afterwards, so the refused attempts did not spend
        // it.
        assertEquals("true", post("/api/register/confirm", "{\"login\":\"" + mailedLink(id, "Confirmação de Registro") + "\"}").body());
        assertEquals(400, post("/api/reset/confirm/" + porId, senha).statusCode());
        assertEquals(400, post("/api/v1/reset/confirm/" + porId, senha).statusCode());
        // The original password still logs in, so the reset attempts by id changed nothing.
        assertEquals(200, post("/api/auth", "{\"userName\":\"" + login + "\",\"password\":\"Senha#123\"}").statusCode());
    }
}
