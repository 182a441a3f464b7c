/*
 * Stand-in (not the real service): the SAML identity provider (Azure AD) that SSO (017_sso) signs in at.
 * One local program on the JDK's HTTP server, no sign-in of its own: whoever is named in its form is signed in.
 *   GET  /metadata   IdP metadata: entity id, signing certificate, SingleSignOnService (HTTP-POST) at /sso
 *   POST /sso        takes the SP's AuthnRequest (SAMLRequest, RelayState) and shows a form: user, display name, groups
 *   POST /sso/login  builds a Response for that user (NameID, attributes displayname and groups), signs its
 *                    Assertion with the JDK's XML-DSig and posts it to the request's ACS with an auto-submitting form
 * The RSA key and self-signed certificate are made with keytool at first start in -Didp.dir (/var/tmp/gescon-idp):
 * idp.p12 (key) and idp.cer (the certificate that SSO's gescon.saml.certificate points at).
 * Settings: -Didp.port (8086), -Didp.url (http://localhost:PORT, also the entity id).
 */
package br.com.galmetec.gesconsys.stubs.idp;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.XMLConstants;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class IdpStub {

    static final String SAMLP = "urn:oasis:names:tc:SAML:2.0:protocol";
    static final String SAML = "urn:oasis:names:tc:SAML:2.0:assertion";
    static final String ATTR_DISPLAYNAME = "http://schemas.microsoft.com/identity/claims/displayname";
    static final String ATTR_GROUPS = "http://schemas.microsoft.com/ws/2008/06/identity/claims/groups";
    static final String PASSWORD = "gescon-idp";

    final String entityId;
    final PrivateKey key;
    final X509Certificate cert;

    IdpStub(String entityId, PrivateKey key, X509Certificate cert) {
        this.entityId = entityId;
        this.key = key;
        this.cert = cert;
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.getInteger("idp.port", 8086);
        String url = System.getProperty("idp.url", "http://localhost:" + port);
        File dir = new File(System.getProperty("idp.dir", "/var/tmp/gescon-idp"));
        KeyStore ks = keys(dir);
        IdpStub idp = new IdpStub(url, (PrivateKey) ks.getKey("idp", PASSWORD.toCharArray()),
                (X509Certificate) ks.getCertificate("idp"));

        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/metadata", guard(ex -> send(ex, 200, "application/samlmetadata+xml", idp.metadata())));
        server.createContext("/sso", guard(ex -> {
            Map<String, String> form = form(ex);
            String html = ex.getRequestURI().getPath().equals("/sso/login") ? idp.respond(form) : idp.loginForm(form);
            send(ex, 200, "text/html; charset=UTF-8", html);
        }));
        server.start();
        System.out.println("IdP stand-in on " + url + " (metadata " + url + "/metadata, certificate "
                + new File(dir, "idp.cer") + ")");
    }

    /** The key pair and certificate: made with keytool in dir at first start; idp.cer is written in PEM. */
    static KeyStore keys(File dir) throws Exception {
        File p12 = new File(dir, "idp.p12");
        if (!p12.exists()) {
            dir.mkdirs();
            String keytool = System.getProperty("java.home") + "/bin/keytool";
            Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "idp", "-keyalg", "RSA", "-keysize", "2048",
                    "-validity", "3650", "-dname", "CN=gescon-idp", "-storetype", "PKCS12", "-keystore", p12.getPath(),
                    "-storepass", PASSWORD, "-keypass", PASSWORD).inheritIO().start();
            if (p.waitFor() != 0) throw new IllegalStateException("keytool failed");
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(p12)) {
            ks.load(in, PASSWORD.toCharArray());
        }
        String pem = "-----BEGIN CERTIFICATE-----\n"
                + Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(ks.getCertificate("idp").getEncoded())
                + "\n-----END CERTIFICATE-----\n";
        Files.writeString(new File(dir, "idp.cer").toPath(), pem);
        return ks;
    }

    /**
     * The metadata is sent unsigned and lists only an HTTP-POST SingleSignOnService, whereas Azure
     * AD's federation metadata is itself signed and also advertises an HTTP-Redirect endpoint and
     * a SingleLogoutService.
     */
    String metadata() throws Exception {
        return "<md:EntityDescriptor xmlns:md=\"urn:oasis:names:tc:SAML:2.0:metadata\" xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\""
                + " entityID=\"" + esc(entityId) + "\">"
                + "<md:IDPSSODescriptor protocolSupportEnumeration=\"" + SAMLP + "\">"
                + "<md:KeyDescriptor use=\"signing\"><ds:KeyInfo><ds:X509Data><ds:X509Certificate>"
                + Base64.getEncoder().encodeToString(cert.getEncoded())
                + "</ds:X509Certificate></ds:X509Data></ds:KeyInfo></md:KeyDescriptor>"
                + "<md:NameIDFormat>urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress</md:NameIDFormat>"
                + "<md:SingleSignOnService Binding=\"urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST\" Location=\""
                + esc(entityId) + "/sso\"/>"
                + "</md:IDPSSODescriptor></md:EntityDescriptor>";
    }

    /** The page where the user to sign in is named; the AuthnRequest and RelayState are carried on. */
    String loginForm(Map<String, String> in) throws Exception {
        authnRequest(in.get("SAMLRequest"));
        return "<!DOCTYPE html><html><head><title>IdP stand-in</title></head><body>"
                + "<h1>IdP stand-in: sign in</h1><form method=\"post\" action=\"/sso/login\">"
                + "<p><label>User (NameID) <input id=\"user\" name=\"user\" value=\"usuario.sso@gescon.local\"></label></p>"
                + "<p><label>Display name <input id=\"displayName\" name=\"displayName\" value=\"Usuario SSO\"></label></p>"
                + "<p><label>Groups (one a line) <textarea id=\"groups\" name=\"groups\">Administradores</textarea></label></p>"
                + hidden("SAMLRequest", in.get("SAMLRequest")) + hidden("RelayState", in.get("RelayState"))
                + "<button id=\"signin\" type=\"submit\">Sign in</button></form></body></html>";
    }

    /** The signed Response for the named user, posted to the ACS of the request it answers. */
    String respond(Map<String, String> in) throws Exception {
        Element request = authnRequest(in.get("SAMLRequest"));
        // The ACS is taken from the request as sent and is not checked against any configured
        // reply URL, unlike Azure AD, which only posts responses to reply URLs registered for the
        // application.
        String acs = request.getAttribute("AssertionConsumerServiceURL");
        if (acs.isEmpty()) throw new IllegalArgumentException("AuthnRequest without AssertionConsumerServiceURL");
        // The audience is whatever Issuer the AuthnRequest names, and no list of known service
        // providers is consulted, whereas Azure AD rejects a request whose Issuer does not match
        // an application identifier it has registered.
        String audience = request.getElementsByTagNameNS(SAML, "Issuer").item(0).getTextContent().trim();
        List<String> groups = new ArrayList<>();
        // The groups are the free text typed into the form, split on line breaks and commas, while
        // Azure AD by default sends the directory's group object IDs in this claim.
        for (String g : in.getOrDefault("groups", "").split("[\\r\\n,]+")) {
            if (!g.isBlank()) groups.add(g.trim());
        }
        String xml = response(request.getAttribute("ID"), acs, audience, in.get("user"), in.get("displayName"), groups);
        String saml = Base64.getEncoder().encodeToString(xml.getBytes(StandardCharsets.UTF_8));
        return "<!DOCTYPE html><html><body onload=\"document.forms[0].submit()\">"
                + "<form method=\"post\" action=\"" + esc(acs) + "\">" + hidden("SAMLResponse", saml)
                + hidden("RelayState", in.get("RelayState"))
                + "<noscript><button type=\"submit\">Continue</button></noscript></form></body></html>";
    }

    String response(String inResponseTo, String acs, String audience, String user, String displayName,
            List<String> groups) throws Exception {
        if (user == null || user.isBlank()) throw new IllegalArgumentException("user is required");
        Instant now = Instant.now().truncatedTo(ChronoUnit.SECONDS);
        String assertionId = "_" + UUID.randomUUID();
        StringBuilder attrs = new StringBuilder();
        if (displayName != null && !displayName.isBlank()) {
            attrs.append("<saml:Attribute Name=\"").append(ATTR_DISPLAYNAME).append("\"><saml:AttributeValue>")
                    .append(esc(displayName)).append("</saml:AttributeValue></saml:Attribute>");
        }
        if (!groups.isEmpty()) {
            attrs.append("<saml:Attribute Name=\"").append(ATTR_GROUPS).append("\">");
            for (String g : groups) attrs.append("<saml:AttributeValue>").append(esc(g)).append("</saml:AttributeValue>");
            attrs.append("</saml:Attribute>");
        }
        String xml = "<samlp:Response xmlns:samlp=\"" + SAMLP + "\" xmlns:saml=\"" + SAML + "\" ID=\"_" + UUID.randomUUID()
                + "\" Version=\"2.0\" IssueInstant=\"" + now + "\" Destination=\"" + esc(acs) + "\" InResponseTo=\""
                + esc(inResponseTo) + "\">"
                + "<saml:Issuer>" + esc(entityId) + "</saml:Issuer>"
                + "<samlp:Status><samlp:StatusCode Value=\"urn:oasis:names:tc:SAML:2.0:status:Success\"/></samlp:Status>"
                + "<saml:Assertion ID=\"" + assertionId + "\" Version=\"2.0\" IssueInstant=\"" + now + "\">"
                + "<saml:Issuer>" + esc(entityId) + "</saml:Issuer>"
                + "<saml:Subject><saml:NameID Format=\"urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress\">"
                + esc(user.trim()) + "</saml:NameID>"
                + "<saml:SubjectConfirmation Method=\"urn:oasis:names:tc:SAML:2.0:cm:bearer\">"
                + "<saml:SubjectConfirmationData InResponseTo=\"" + esc(inResponseTo) + "\" NotOnOrAfter=\""
                + now.plus(5, ChronoUnit.MINUTES) + "\" Recipient=\"" + esc(acs) + "\"/>"
                + "</saml:SubjectConfirmation></saml:Subject>"
                + "<saml:Conditions NotBefore=\"" + now.minus(1, ChronoUnit.MINUTES) + "\" NotOnOrAfter=\""
                + now.plus(1, ChronoUnit.HOURS) + "\"><saml:AudienceRestriction><saml:Audience>" + esc(audience)
                + "</saml:Audience></saml:AudienceRestriction></saml:Conditions>"
                + "<saml:AuthnStatement AuthnInstant=\"" + now + "\" SessionIndex=\"" + assertionId + "\">"
                + "<saml:AuthnContext><saml:AuthnContextClassRef>urn:oasis:names:tc:SAML:2.0:ac:classes:Password"
                + "</saml:AuthnContextClassRef></saml:AuthnContext></saml:AuthnStatement>"
                + "<saml:AttributeStatement>" + attrs + "</saml:AttributeStatement>"
                + "</saml:Assertion></samlp:Response>";
        Document doc = parse(xml);
        Element assertion = (Element) doc.getElementsByTagNameNS(SAML, "Assertion").item(0);
        sign(assertion, (Element) assertion.getElementsByTagNameNS(SAML, "Subject").item(0));
        StringWriter out = new StringWriter();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
        return out.toString();
    }

    /** Enveloped RSA-SHA256 signature of the element, placed before next (after the Issuer, as SAML's schema wants). */
    void sign(Element element, Element next) throws Exception {
        element.setIdAttribute("ID", true);
        XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
        Reference ref = fac.newReference("#" + element.getAttribute("ID"), fac.newDigestMethod(DigestMethod.SHA256, null),
                List.of(fac.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null),
                        fac.newTransform(CanonicalizationMethod.EXCLUSIVE, (TransformParameterSpec) null)),
                null, null);
        SignedInfo signedInfo = fac.newSignedInfo(
                fac.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null),
                fac.newSignatureMethod(SignatureMethod.RSA_SHA256, null), List.of(ref));
        KeyInfoFactory kif = fac.getKeyInfoFactory();
        KeyInfo keyInfo = kif.newKeyInfo(List.of(kif.newX509Data(List.of(cert))));
        DOMSignContext ctx = new DOMSignContext(key, element, next);
        ctx.setDefaultNamespacePrefix("ds");
        fac.newXMLSignature(signedInfo, keyInfo).sign(ctx);
    }

    /** The AuthnRequest of the HTTP-POST binding (base64, not deflated). */
    static Element authnRequest(String samlRequest) throws Exception {
        // Only the HTTP-POST encoding is decoded here, whereas Azure AD also accepts the
        // HTTP-Redirect binding's deflated SAMLRequest. A deflated request decodes from base64 but
        // then fails to parse, so guard answers it with 500 rather than 400.
        if (samlRequest == null) throw new IllegalArgumentException("SAMLRequest is required");
        Element root = parse(new String(Base64.getMimeDecoder().decode(samlRequest), StandardCharsets.UTF_8))
                .getDocumentElement();
        if (!"AuthnRequest".equals(root.getLocalName())) throw new IllegalArgumentException("not an AuthnRequest");
        return root;
    }

    static Document parse(String xml) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        dbf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        return dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    static String hidden(String name, String value) {
        return value == null ? "" : "<input type=\"hidden\" name=\"" + name + "\" value=\"" + esc(value) + "\">";
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** The form fields of a POST body (application/x-www-form-urlencoded) and of the query string. */
    static Map<String, String> form(HttpExchange ex) throws IOException {
        Map<String, String> map = new LinkedHashMap<>();
        String query = ex.getRequestURI().getRawQuery();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String part : ((query == null ? "" : query) + "&" + body).split("&")) {
            if (part.isEmpty()) continue;
            int eq = part.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? part : part.substring(0, eq), StandardCharsets.UTF_8);
            map.put(k, eq < 0 ? "" : URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    interface Handler {
        void handle(HttpExchange ex) throws Exception;
    }

    static HttpHandler guard(Handler h) {
        return ex -> {
            try {
                h.handle(ex);
            } catch (IllegalArgumentException e) {
                send(ex, 400, "text/plain; charset=UTF-8", e.getMessage());
            } catch (Exception e) {
                e.printStackTrace();
                send(ex, 500, "text/plain; charset=UTF-8", String.valueOf(e));
            } finally {
                ex.close();
            }
        };
    }

    static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
