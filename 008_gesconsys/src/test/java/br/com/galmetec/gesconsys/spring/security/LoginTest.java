/*
 * Boots the application on a random port and signs in four ways: API login, Bearer token, JSF form
 * login, and SSO hand-off with logout. Each test instance has one HTTP client with a
 * `CookieManager`, so a session cookie from a form or SSO login carries on to later pages. The
 * client also leaves redirects unfollowed, which keeps each 302 and its Location header visible to
 * the assertions. `apiLogin` posts the scheduler's credentials with the X-FROM-MICROSERVICE
 * header. `formLogin` posts the login form. `signed` appends an HMAC-SHA256 signature made with
 * the shared SSO secret, which `/sso/register` requires.
 */
package br.com.galmetec.gesconsys.spring.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;

/**
 * The logins of WEB against the seeded PostgreSQL: the API login of the scheduler (POST /api/auth),
 * the Bearer token, the JSF form login of the administrator and the SSO hand-off and logout.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class LoginTest {

    @Value("${local.server.port}")
    int port;

    /**
     * Falls back to "scheduler" when the property is not set.
     */
    @Value("${gescon.scheduler.user-name:scheduler}")
    String schedulerUser;

    @Value("${gescon.ssoSaml2.url}")
    String ssoUrl;

    /**
     * This key both signs the test's SSO queries and is what the server checks them against.
     */
    @Value("${gescon.sso.secret}")
    String ssoSecret;

    /**
     * Being an instance field, the cookie store starts empty for every JUnit test instance.
     */
    private final HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

    private HttpResponse<String> send(HttpRequest.Builder req) throws Exception {
        return http.send(req.build(), HttpResponse.BodyHandlers.ofString());
    }

    private HttpRequest.Builder request(String path) {
        return HttpRequest.newBuilder(URI.create("http://localhost:" + port + path));
    }

    private HttpResponse<String> apiLogin(String password) throws Exception {
        return send(request("/api/auth").header("Content-Type", "application/json").header("X-FROM-MICROSERVICE", "SCHEDULER")
                .POST(HttpRequest.BodyPublishers.ofString("{\"userName\":\"" + schedulerUser + "\",\"password\":\"" + password + "\"}")));
    }

    private HttpResponse<String> formLogin(String user, String password) throws Exception {
        // Both values are URL-encoded, so characters such as '@' or '#' survive the form body.
        String form = "username=" + URLEncoder.encode(user, StandardCharsets.UTF_8) + "&password=" + URLEncoder.encode(password, StandardCharsets.UTF_8);
        return send(request("/login").header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form)));
    }

    /** The query as the SSO program hands it over: signed with the secret both share. */
    private String signed(String query) throws Exception {
        // The signature covers the exact bytes of the query as given. Changing any parameter after
        // signing invalidates it, as the last test checks.
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(ssoSecret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        // The 32-byte MAC is appended as 64 lowercase hex characters, in a last `signature`
        // parameter.
        return query + "&signature=" + HexFormat.of().formatHex(mac.doFinal(query.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    void apiLoginAnswersTokenThatOpensTheApiAndLogout() throws Exception {
        HttpResponse<String> login = apiLogin("scheduler.passwd#[NOOP]");
        assertEquals(200, login.statusCode(), login.body());
        // The token is cut from the one-line JSON answer by regex.
        String token = login.body().replaceAll(".*\"token\":\"([^\"]+)\".*", "$1");

        // Logout without a token answers 401; with the token it answers 200 and the body true.
        assertEquals(401, send(request("/api/auth/logout").POST(HttpRequest.BodyPublishers.noBody())).statusCode());
        HttpResponse<String> logout = send(request("/api/auth/logout").header("Authorization", "Bearer " + token)
                .POST(HttpRequest.BodyPublishers.noBody()));
        assertEquals(200, logout.statusCode(), logout.body());
        assertEquals("true", logout.body());
    }

    @Test
    void apiLoginWithWrongPasswordIsRefused() throws Exception {
        assertEquals(401, apiLogin("wrong-password").statusCode());
        // A malformed bearer token is refused with 401 just like a bad password.
        assertEquals(401, send(request("/api/usuarios/info").header("Authorization", "Bearer not.a.token")).statusCode());
    }

    @Test
    void refreshTokenDoesNotOpenTheApi() throws Exception {
        String body = apiLogin("scheduler.passwd#[NOOP]").body();
        String token = body.replaceAll(".*\"token\":\"([^\"]+)\".*", "$1");
        // The refresh token comes from the same login answer as the access token.
        String refresh = body.replaceAll(".*\"refresh_token\":\"([^\"]+)\".*", "$1");
        assertEquals(200, send(request("/api/usuarios/info").header("Authorization", "Bearer " + token)).statusCode());
        // The access token opens the API, but the refresh token used as a bearer token answers
        // 401.
        assertEquals(401, send(request("/api/usuarios/info").header("Authorization", "Bearer " + refresh)).statusCode());
    }

    @Test
    void formLoginLandsOnTheMainPageAndWrongPasswordBackOnLogin() throws Exception {
        HttpResponse<String> wrong = formLogin("admin", "wrong-password");
        // A failed form login redirects to the login page with `error=true`, and a successful one
        // redirects to the main page.
        assertEquals(302, wrong.statusCode());
        assertTrue(wrong.headers().firstValue("Location").orElse("").endsWith("/pages/login.xhtml?error=true"));

        HttpResponse<String> ok = formLogin("admin", "admin");
        assertEquals(302, ok.statusCode());
        assertTrue(ok.headers().firstValue("Location").orElse("").contains("/pages/main.faces"), ok.headers().map().toString());
    }

    @Test
    void ssoHandOffLogsInWithoutPassword() throws Exception {
        String principal = "sso.login.test@example.com";
        // The signed query registers the SSO principal, and the answer is a redirect.
        HttpResponse<String> register = send(request("/sso/register?" + signed("principalName=" + principal + "&displayName=SSO+Test&groups=SSO")));
        assertEquals(302, register.statusCode());
        // the page it hands the browser to leads to the login page without saving itself as the page to return to
        assertEquals(200, send(request(register.headers().firstValue("Location").orElse(""))).statusCode());

        // After the hand-off, the principal logs in with an empty password and lands on the main
        // page.
        HttpResponse<String> login = formLogin(principal, "");
        assertEquals(302, login.statusCode());
        assertTrue(login.headers().firstValue("Location").orElse("").contains("/pages/main"), login.headers().map().toString());
        // the hand-off serves one login: the login page passed again opens no second session
        assertTrue(formLogin(principal, "").headers().firstValue("Location").orElse("").endsWith("?error=true"));

        // "Sair" ends the session and sends the SSO user on to the SSO program's logout
        String main = send(request("/pages/main.xhtml")).body();
        // `(?s)` lets the pattern cross lines. It extracts the hidden ViewState value that the JSF
        // form post must send back.
        String viewState = main.replaceAll("(?s).*jakarta\\.faces\\.ViewState[^>]*value=\"([^\"]+)\".*", "$1");
        // Posts the menu form as if its logout command had been clicked.
        HttpResponse<String> sair = send(request("/pages/main.xhtml").header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("menuForm=menuForm&menuForm%3Alogout=menuForm%3Alogout&jakarta.faces.ViewState="
                        + URLEncoder.encode(viewState, StandardCharsets.UTF_8))));
        assertEquals(302, sair.statusCode(), sair.body());
        // A trailing slash is dropped from the configured URL, so exactly one slash comes before
        // `saml/logout`.
        assertEquals(ssoUrl.replaceAll("/$", "") + "/saml/logout", sair.headers().firstValue("Location").orElse(""));
        // After logout the main page no longer answers 200.
        assertTrue(send(request("/pages/main.xhtml")).statusCode() != 200);
    }

    @Test
    void ssoRegisterWithoutTheSignatureOfItsQueryIsRefused() throws Exception {
        String principal = "sso.unsigned.test@example.com";
        String query = signed("principalName=" + principal + "&displayName=SSO+Test&groups=SSO");
        // An unsigned query answers 403.
        assertEquals(403, send(request("/sso/register?principalName=" + principal + "&displayName=SSO+Test&groups=SSO")).statusCode());
        // A query whose groups were changed after signing also answers 403.
        assertEquals(403, send(request("/sso/register?" + query.replace("groups=SSO", "groups=Administradores"))).statusCode());
        // Since neither request registered the principal, a login with an empty password falls
        // back to the error page.
        assertTrue(formLogin(principal, "").headers().firstValue("Location").orElse("").endsWith("?error=true"));
    }
}
