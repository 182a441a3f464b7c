/*
 * Drives a full SAML login and logout against the running SSO application, using one HTTP client
 * that keeps cookies. The property hook starts an IdP on a free port before the context loads and
 * points SSO's metadata and certificate at it. The test follows the redirect chain by hand: it
 * reads each Location header, copies the hidden fields of each auto-submitting form with fields,
 * and posts them on with post. It then checks the signed hand-off to WEB and that logout clears
 * the session.
 */
package br.com.galmetec.gesconsys.sso;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.CookieManager;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import br.com.galmetec.gesconsys.stubs.idp.IdpStub;

/** A user signed in at the IdP (stand-in) reaches SSO's ACS and is handed to WEB's /sso/register with a signed query; logout ends the session. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class Saml2LoginTest {

	static String idp;

	@LocalServerPort
	int port;

	@Value("${gescon.sso.secret}")
	String ssoSecret;

	/**
	 * The cookie manager keeps the SSO session between requests; the client doesn't follow
	 * redirects by default, so each Location header can be asserted.
	 */
	final HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

	@DynamicPropertySource
	static void idpStandIn(DynamicPropertyRegistry registry) throws Exception {
		Path dir = Files.createTempDirectory("idp");
		// Opening a socket on port 0 and closing it yields a free port number for the IdP to bind
		// to.
		try (ServerSocket socket = new ServerSocket(0)) {
			System.setProperty("idp.port", String.valueOf(socket.getLocalPort()));
		}
		System.setProperty("idp.dir", dir.toString());
		IdpStub.main(new String[0]);
		idp = "http://localhost:" + System.getProperty("idp.port");
		registry.add("spring.security.saml2.relyingparty.registration.gesconsys.assertingparty.metadata-uri", () -> idp + "/metadata");
		registry.add("gescon.saml.certificate", () -> dir.resolve("idp.cer").toString());
		// WEB's host only needs to appear in redirect targets; the client never follows them, so
		// the host is never contacted.
		registry.add("gescon.server.url", () -> "http://web.test");
	}

	@Test
	void signedInUserIsHandedToWebWithNameAndGroups() throws Exception {
		String sso = "http://localhost:" + port;
		// An unauthenticated request is redirected to the start of the SAML flow; that target is
		// kept for comparison after logout.
		HttpResponse<String> res = http.send(HttpRequest.newBuilder(URI.create(sso + "/")).build(), HttpResponse.BodyHandlers.ofString());
		String start = res.headers().firstValue("Location").orElseThrow();
		Map<String, String> authn = fields(get(start));

		authn.put("user", "ana@gescon.local");
		authn.put("displayName", "Ana Souza");
		// The groups go to the IdP as one newline-separated field and come back as repeated groups
		// parameters.
		authn.put("groups", "Administradores\nEngenharia");
		Map<String, String> answer = fields(post(idp + "/sso/login", authn).body());

		res = post(sso + "/saml/SSO", answer);
		assertEquals(302, res.statusCode());
		// the query comes signed with the secret WEB shares
		String query = "principalName=ana%40gescon.local&displayName=Ana+Souza&groups=Administradores&groups=Engenharia";
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(ssoSecret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
		assertEquals("http://web.test/sso/register?" + query + "&signature=" + HexFormat.of().formatHex(mac.doFinal(query.getBytes(StandardCharsets.UTF_8))),
				res.headers().firstValue("Location").orElseThrow());

		// WEB's "Sair" sends the user here: the session ends and the browser goes back to WEB's login page
		res = http.send(HttpRequest.newBuilder(URI.create(sso + "/saml/logout")).build(), HttpResponse.BodyHandlers.ofString());
		assertEquals("http://web.test/pages/login.xhtml", res.headers().firstValue("Location").orElseThrow());
		// After logout, the same root request starts a new login, which shows the session is gone.
		res = http.send(HttpRequest.newBuilder(URI.create(sso + "/")).build(), HttpResponse.BodyHandlers.ofString());
		assertEquals(start, res.headers().firstValue("Location").orElseThrow());
	}

	String get(String url) throws Exception {
		return http.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString()).body();
	}

	HttpResponse<String> post(String url, Map<String, String> form) throws Exception {
		// Only values are URL-encoded; keys are sent as they were read from the form.
		String body = form.entrySet().stream()
				.map(e -> e.getKey() + "=" + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8))
				.collect(Collectors.joining("&"));
		return http.send(HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
	}

	/** The hidden fields of an auto-submitting form. */
	static Map<String, String> fields(String html) {
		Map<String, String> map = new LinkedHashMap<>();
		// Matches name before value inside one tag, since [^>]* can't cross a '>'; values are
		// taken raw, without decoding HTML entities, and a later duplicate name replaces an
		// earlier one.
		Matcher m = Pattern.compile("name=\"(\\w+)\"[^>]*value=\"([^\"]*)\"").matcher(html);
		while (m.find()) map.put(m.group(1), m.group(2));
		return map;
	}

}
