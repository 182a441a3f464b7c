/*
 * After a SAML2 login succeeds, turns the asserted principal into a signed redirect to the
 * application's /sso/register endpoint. The name, the first display name and each group are
 * URL-encoded into one query string, and an HMAC-SHA256 of that string, keyed from configuration,
 * is appended as the signature. The init step runs once after injection and builds a WebClient for
 * the API URL over TLS, while the success path reads only the Environment.
 */
package br.com.galmetec.gesconsys.sso;

import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;

import jakarta.annotation.PostConstruct;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.HexFormat;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.http.client.reactive.ReactorClientHttpConnector;
import org.springframework.security.core.Authentication;
import org.springframework.security.saml2.provider.service.authentication.Saml2AuthenticatedPrincipal;
import org.springframework.security.web.authentication.SimpleUrlAuthenticationSuccessHandler;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.netty.http.client.HttpClient;

@Component
public class Saml2AuthenticationSuccessHandlerImpl extends SimpleUrlAuthenticationSuccessHandler {

    private static Logger LOG = LoggerFactory.getLogger(Saml2AuthenticationSuccessHandlerImpl.class);

    /**
     * Stays null until init runs, and is based on gescon.server.api-url.
     */
    WebClient webClient;

    @Autowired
    private Environment env;

    @PostConstruct
    public void init() throws SSLException {

        // This is the superclass's inherited logger field, not the class's own LOG.
        logger.debug("Inicializando Saml2AuthenticationSuccessHandlerImpl...");

        // No trust manager is set, so Netty's default certificate validation applies.
        SslContext sslContext = SslContextBuilder.forClient()
                .build();

        HttpClient httpClient = HttpClient.create().secure(t -> t.sslContext(sslContext));

        this.webClient = WebClient.builder().baseUrl(env.getProperty("gescon.server.api-url"))
                .clientConnector(new ReactorClientHttpConnector(httpClient)).build();
    }

    @Override
    public void onAuthenticationSuccess(HttpServletRequest request, HttpServletResponse response,
            Authentication authentication) throws IOException, ServletException {


        LOG.debug("SAML2 Auth.Success={}", authentication);
        // The cast assumes a SAML2 login, and any other principal type throws ClassCastException.
        Saml2AuthenticatedPrincipal principal = (Saml2AuthenticatedPrincipal) authentication.getPrincipal();
        String userID = principal.getName();
        
        StringBuilder queryString = new StringBuilder();
        // String.valueOf turns a null name into the text "null", and encoding keeps '&' or '='
        // inside values from splitting parameters.
        queryString.append("?principalName=").append(URLEncoder.encode(String.valueOf(userID), StandardCharsets.UTF_8));

        List<Object> displayName = principal.getAttribute("http://schemas.microsoft.com/identity/claims/displayname");
        // Only the first display-name value is sent, and an absent or empty list adds nothing.
        if (displayName != null && displayName.size()>0) {
            queryString.append("&displayName=")
                    .append(URLEncoder.encode(String.valueOf(displayName.get(0)), StandardCharsets.UTF_8));
        }

        List<Object> groups = principal.getAttribute("http://schemas.microsoft.com/ws/2008/06/identity/claims/groups");
        if (groups != null) {
            // Adds one repeated groups parameter per value, in assertion order.
            for (Object group : groups) {
                queryString.append("&groups=").append(URLEncoder.encode(group.toString(), StandardCharsets.UTF_8));
            }
        }

        //Printa atributos
        if (principal.getAttributes() != null) {
            for (String attr : principal.getAttributes().keySet()) {
                LOG.trace("Attr: {} => {}", attr, principal.getAttribute(attr));
            }
        }


        // WEB's /sso/register takes the claims only with the HMAC-SHA256 of the query, keyed with the secret both share
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            // The secret property must be set, since getProperty returns null for a missing key.
            mac.init(new SecretKeySpec(env.getProperty("gescon.sso.secret").getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            // substring(1) drops the leading '?', so "?principalName=a%40b&groups=g1" is signed as
            // "principalName=a%40b&groups=g1". The MAC is written as 64 lowercase hex characters,
            // and the signature parameter itself is not signed.
            String signature = HexFormat.of().formatHex(mac.doFinal(queryString.substring(1).getBytes(StandardCharsets.UTF_8)));
            queryString.append("&signature=").append(signature);
        } catch (GeneralSecurityException secExc) {
            // Wrapping the error fails the login instead of redirecting without a signature.
            throw new ServletException(secExc);
        }

        String gesconUrl = env.getProperty("gescon.server.url");
        // queryString already starts with '?', giving base +
        // "/sso/register?principalName=...&signature=...".
        response.sendRedirect(gesconUrl + "/sso/register" + queryString);
        

    }

}
