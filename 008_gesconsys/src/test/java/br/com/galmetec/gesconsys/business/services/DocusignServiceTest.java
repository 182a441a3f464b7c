package br.com.galmetec.gesconsys.business.services;

import static org.junit.jupiter.api.Assertions.assertEquals;

import br.com.galmetec.gesconsys.dao.core.RefCodeDAO;

import com.docusign.esign.client.ApiClient;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.util.AopTestUtils;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.transaction.annotation.Transactional;

/** The company's JWT grant gets a token, and the correspondence's document goes to DocuSign as a draft envelope. */
@SpringBootTest
@Transactional
class DocusignServiceTest {

    @Autowired
    DocusignService docusignService;
    @Autowired
    RefCodeDAO refCodeDAO;

    @Test
    void tokenJwtEEnvelopeRascunho(@TempDir Path dir) throws Exception {
        ObjectMapper json = new ObjectMapper();
        List<JsonNode> envelopes = new ArrayList<>();
        HttpsServer docusign = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
        docusign.setHttpsConfigurator(new HttpsConfigurator(tlsLocalhost()));
        docusign.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            String body = new String(ex.getRequestBody().readAllBytes());
            Object resposta;
            if (path.equals("/oauth/token")) {
                String jwt = body.replaceAll(".*assertion=([^&]*).*", "$1");
                JsonNode claims = json.readTree(Base64.getUrlDecoder().decode(jwt.split("\\.")[1]));
                resposta = Map.of("access_token", "tk-" + claims.path("iss").asText() + "-" + claims.path("sub").asText(), "expires_in", 3600);
            } else if (path.equals("/oauth/userinfo")) {
                resposta = Map.of("sub", "u1", "accounts", List.of(Map.of("account_id", "acc-" + ex.getRequestHeaders().getFirst("Authorization"))));
            } else {
                envelopes.add(((ObjectNode) json.readTree(body)).put("path", path));
                resposta = Map.of("envelopeId", "env-" + envelopes.size(), "status", "created");
            }
            byte[] out = json.writeValueAsBytes(resposta);
            ex.getResponseHeaders().set("Content-Type", "application/json");
            ex.sendResponseHeaders(200, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        docusign.start();
        KeyPair chave = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        Files.writeString(dir.resolve("k.key"), "-----BEGIN PRIVATE KEY-----\n"
                + Base64.getMimeEncoder().encodeToString(chave.getPrivate().getEncoded()) + "\n-----END PRIVATE KEY-----\n");
        String local = "localhost:" + docusign.getAddress().getPort();
        refCodeDAO.save(999, "ASSINATURA_DOCUSIGN.AUTH_SERVER", local);
        refCodeDAO.save(999, "ASSINATURA_DOCUSIGN.CLIENT_ID", "cli");
        refCodeDAO.save(999, "ASSINATURA_DOCUSIGN.USER_ID", "usr");
        refCodeDAO.save(999, "ASSINATURA_DOCUSIGN.KEY_PATH", "k.key");
        refCodeDAO.save(999, "INFRA.PATH_GERAL", dir.toString());
        Object impl = AopTestUtils.getTargetObject(docusignService);
        Object basePath = ReflectionTestUtils.getField(impl, "basePath");
        ReflectionTestUtils.setField(impl, "basePath", "https://" + local + "/restapi");
        try {
            ApiClient client = docusignService.createClient(999);
            String token = docusignService.generateToken(client, 999);
            client.setAccessToken(token, 3600L);

            List<String> envelope = docusignService.sendDocumentForSignature(client, 999, "77", null, "carta.pdf", "pdf", "PDF".getBytes());

            assertEquals("tk-cli-usr", token);
            assertEquals(List.of("env-1", "99977"), envelope);
            JsonNode enviado = envelopes.get(0);
            assertEquals("/restapi/v2.1/accounts/acc-Bearer tk-cli-usr/envelopes", enviado.path("path").asText());
            assertEquals("created", enviado.path("status").asText());
            assertEquals("UERG", enviado.at("/documents/0/documentBase64").asText());
        } finally {
            ReflectionTestUtils.setField(impl, "basePath", basePath);
            docusign.stop(0);
        }
    }

    /** A TLS context with a self-signed certificate for localhost, since the SDK only calls its hosts over https. */
    private static SSLContext tlsLocalhost() throws Exception {
        KeyPair par = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        X500Name nome = new X500Name("CN=localhost");
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(nome, BigInteger.ONE, new Date(),
                new Date(System.currentTimeMillis() + 3_600_000), nome, par.getPublic());
        builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName(GeneralName.dNSName, "localhost")));
        X509Certificate cert = new JcaX509CertificateConverter()
                .getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(par.getPrivate())));
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        ks.setKeyEntry("localhost", par.getPrivate(), new char[0], new X509Certificate[] {cert});
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, new char[0]);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }
}
