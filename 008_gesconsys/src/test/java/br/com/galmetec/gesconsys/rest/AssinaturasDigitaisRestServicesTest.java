/*
 * Drives the digital-signature flow against the running server over HTTP. A correspondence is
 * registered with a text attachment, and that attachment is marked in the database as its minuta.
 * The minuta is then downloaded with no token. A PDF is uploaded as the signed copy by the token's
 * user, and the upload is refused when another login is named. Finally, the public verification
 * endpoint is checked with a captcha. The shared token field is cleared for the anonymous download
 * and put back before the uploads, because those need an authenticated user.
 */
package br.com.galmetec.gesconsys.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.galmetec.gesconsys.beans.documentos.AssinaturaDigital;
import br.com.galmetec.gesconsys.beans.documentos.AssinaturaDigitalItem;
import br.com.galmetec.gesconsys.business.services.DocumentoService;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

/** A minuta is downloaded for signing, its signed copy uploaded, and the signature checked in public with a captcha. */
class AssinaturasDigitaisRestServicesTest extends ApiTest {

    /**
     * A tiny text shaped like a PDF, sent as the signed copy's content. The later verification
     * checks only the stored file name assinada.pdf.
     */
    private static final String PDF = "%PDF-1.4\n1 0 obj<</Type/Catalog>>endobj\ntrailer<</Root 1 0 R>>\n%%EOF\n";

    @Autowired
    JdbcTemplate jdbc;

    @Autowired
    DocumentoService documentoService;

    /** POST multipart of parts given as header and content. */
    private HttpResponse<String> multipart(String path, String... partes) throws Exception {
        // A boundary taken from nanoTime is unlikely to occur inside the content, so the server
        // splits the parts where the builder intended.
        String limite = "----gescon" + System.nanoTime();
        StringBuilder corpo = new StringBuilder();
        for (int i = 0; i < partes.length; i += 2)
            corpo.append("--").append(limite).append("\r\nContent-Disposition: form-data; ").append(partes[i]).append("\r\n\r\n").append(partes[i + 1]).append("\r\n");
        corpo.append("--").append(limite).append("--\r\n");
        // The shared token is read when the request is built, so the caller must set it before
        // calling.
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + path))
                .header("Authorization", "Bearer " + token).header("Content-Type", "multipart/form-data; boundary=" + limite)
                .POST(HttpRequest.BodyPublishers.ofString(corpo.toString())).build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Covers one minuta from its anonymous download, through a single stored signed copy, to a
     * captcha-guarded verification that succeeds only once.
     */
    @Test
    void minutaIsSignedOnceAndItsSignatureVerifiedWithTheCaptcha() throws Exception {
        // (?s) lets .* span newlines, so the new type id is found even in a multi-line body. That
        // id is the parent type of the registration below.
        String tipo = ok(201, "POST", "/api/tiposDocumento", "{\"descricao\":\"" + unico("Ofício") + "\",\"classe\":\"COR\",\"id\":{\"idEmpresa\":1}}")
                .replaceFirst("(?s).*\"idTipoDocumento\":(\\d+).*", "$1");
        String nova = multipart("/api/correspondencias/GES/registrar", "name=\"correspondencia\"\r\nContent-Type: application/json", "{\"anoReferencia\":2026,"
                + "\"mesReferencia\":11,\"idTipoCorrespondenciaPai\":" + tipo + ",\"assunto\":\"" + unico("Resposta") + "\",\"idEntidade\":900,\"idArea\":900,"
                + "\"idResponsavelArea\":1,\"tiposAnexo\":[\"RSP\"]}", "name=\"files\"; filename=\"minuta.txt\"\r\nContent-Type: text/plain", "minuta para assinar").body();
        // Without (?s), a body with a line break does not match. replaceFirst then returns the
        // whole body and Integer.valueOf throws.
        Integer id = Integer.valueOf(nova.replaceFirst(".*\"idCorrespondencia\":(\\d+).*", "$1"));
        // the answer attached is the minuta, as the answer editor marks it
        jdbc.update("UPDATE correspondencia SET seq_anexo_minuta = 1 WHERE oid_empresa = 1 AND oid_correspondencia = ?", id);
        // The reluctant .*? stops at the first uuid in the attachment list, which is the single
        // attachment registered above.
        String uuid = ok(200, "GET", "/api/correspondencias/GES/" + id + "/anexos", null).replaceFirst("(?s).*?\"uuid\":\"([^\"]+)\".*", "$1");
        // The token is saved and cleared so the minuta download goes out anonymously. It is
        // restored just after, because the uploads need the signer's identity.
        String jwt = token;
        token = null;
        assertEquals("minuta para assinar", ok(200, "GET", "/api/assinaturas/GES/" + uuid, null));
        token = jwt;

        // Both uploads return 200, yet the count below expects exactly one AS1 row. So a repeated
        // upload by the same user does not add a second signed copy.
        for (int i = 0; i < 2; i++)
            assertEquals(200, multipart("/api/assinaturas/GES/" + id + "?usuario=admin", "name=\"file\"; filename=\"assinada.pdf\"\r\nContent-Type: application/pdf",
                    PDF).statusCode());
        // the signer is the token's user, not another login named
        assertEquals(401, multipart("/api/assinaturas/GES/" + id + "?usuario=scheduler", "name=\"file\"; filename=\"assinada.pdf\"\r\nContent-Type: application/pdf",
                PDF).statusCode());
        // A reusable FROM/WHERE fragment: the count reads from it, and the update below turns it
        // into an UPDATE by inserting a SET clause before WHERE.
        String assinadas = "correspondencia_anexo WHERE oid_empresa = 1 AND oid_correspondencia = ? AND ind_tipo_anexo = 'AS1'";
        assertEquals(1, jdbc.queryForObject("SELECT count(*) FROM " + assinadas, Integer.class, id));

        // the signature of the signed copy, as the signing screen records it
        AssinaturaDigital assinatura = new AssinaturaDigital();
        assinatura.setIdEmpresa(1);
        assinatura.setIdCorrespondencia(id);
        // The signature must be saved first: its generated id keys the item and later serves as
        // the codigoVerificador of the verification.
        assinatura = documentoService.saveAssinatura(assinatura);
        AssinaturaDigitalItem item = new AssinaturaDigitalItem();
        item.getId().setIdAssinatura(assinatura.getId());
        // The verification URL sends this same value as codigoCrc, so the two must match for the
        // lookup to find the signature.
        item.setCodigoCrc("CRC" + id);
        item.setIdResponsavel(1);
        item.setStatus("A");
        item.setDatHorEnvio(LocalDateTime.now());
        item.setDatHorAssinatura(LocalDateTime.now());
        documentoService.saveItemAssinatura(item);
        // Becomes UPDATE correspondencia_anexo SET ind_tipo_anexo = 'ASN' WHERE … AND
        // ind_tipo_anexo = 'AS1', reclassifying the uploaded copy as signed.
        jdbc.update("UPDATE " + assinadas.replace("WHERE", "SET ind_tipo_anexo = 'ASN' WHERE"), id);

        String captchaId = ok(200, "GET", "/api/assinaturas/captcha", null).replaceFirst(".*\"id\":\"([^\"]+)\".*", "$1");
        // The URL ends with captchaText= so each attempt only appends its answer.
        String verificar = "/api/assinaturas/verificar?captchaId=" + captchaId + "&codigoVerificador="
                + assinatura.getId() + "&codigoCrc=CRC" + id + "&captchaText=";
        // From here to the end, requests go without a token; the token is not restored.
        token = null;
        // The wrong answer is rejected, yet the correct one still succeeds below. So a failed
        // attempt does not consume the captcha.
        assertEquals(400, call("GET", verificar + "errado", null).statusCode());
        // the answer is not sent to the client: the text of the image the visitor reads, from the file the server keeps it in
        String texto = Files.readString(Path.of(System.getProperty("java.io.tmpdir"), captchaId + ".txt"));
        String verificada = ok(200, "GET", verificar + texto, null);
        assertTrue(verificada.contains("\"nomeArquivo\":\"assinada.pdf\""), verificada);
        // a solved captcha is used up
        assertEquals(400, call("GET", verificar + texto, null).statusCode());
    }
}
