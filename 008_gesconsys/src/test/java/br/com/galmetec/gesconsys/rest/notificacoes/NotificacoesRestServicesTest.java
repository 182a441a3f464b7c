/*
 * Drives the notifications API over HTTP as an authenticated caller, using the inherited `port`
 * and bearer `token`. `registrar` hand-builds a multipart body holding the notification JSON and,
 * when asked, a generated PNG. `dados` supplies that JSON with a splice point in its key, so the
 * same call creates a record (no `idNotificacao`) or edits one (with it). `id` pulls numeric ids
 * out of responses by regex, and later steps reuse them, so each test's steps must run in order:
 * create, read and search, edit, export, then delete. Road-stretch rows go straight in through
 * `JdbcTemplate`, and the TRO report calls then read them back.
 */
package br.com.galmetec.gesconsys.rest.notificacoes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.galmetec.gesconsys.rest.ApiTest;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Notifications through /api/notificacoes: register with a photo, edit, search, Excel, TRO reports and delete;
 * their registers through /api/notificacoes/cadastros. The seed holds TRO type 910 and entity 900.
 */
class NotificacoesRestServicesTest extends ApiTest {

    /**
     * Writes the road-stretch rows into the database directly, beside the HTTP calls.
     */
    @Autowired
    JdbcTemplate jdbc;

    /**
     * Returns the digits of the first `"nome":digits` pair in the raw JSON. For example,
     * `{"idNotificacao":57,...}` with `idNotificacao` gives "57". A missing field or a quoted
     * value fails the assertion, with the whole body as the message. `nome` goes into the pattern
     * unescaped, so callers pass plain field names.
     */
    private static String id(String json, String nome) {
        Matcher m = Pattern.compile("\"" + nome + "\":(\\d+)").matcher(json);
        assertTrue(m.find(), json);
        return m.group(1);
    }

    private HttpResponse<String> registrar(String json, boolean foto) throws Exception {
        // The boundary includes `nanoTime`, so it differs per call and cannot clash with the JSON
        // or the image bytes.
        String limite = "----gescon" + System.nanoTime();
        ByteArrayOutputStream corpo = new ByteArrayOutputStream();
        // Each part opens with "--" plus the boundary and CRLF. The JSON part carries no
        // Content-Type header of its own.
        corpo.write(("--" + limite + "\r\nContent-Disposition: form-data; name=\"notificacao\"\r\n\r\n" + json + "\r\n").getBytes(StandardCharsets.UTF_8));
        if (foto) {
            corpo.write(("--" + limite + "\r\nContent-Disposition: form-data; name=\"foto\"; filename=\"foto.png\"\r\nContent-Type: image/png\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            // A blank 320x240 image is encoded straight into the body stream. The CRLF after it
            // separates the binary data from the next boundary line.
            ImageIO.write(new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB), "png", corpo);
            corpo.write("\r\n".getBytes(StandardCharsets.UTF_8));
        }
        // The closing boundary ends with "--", which marks the last part of the multipart body.
        corpo.write(("--" + limite + "--\r\n").getBytes(StandardCharsets.UTF_8));
        // The response is returned whatever its status; each caller checks the status code or the
        // id itself.
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/api/notificacoes/GES/registrar"))
                .header("Authorization", "Bearer " + token).header("Content-Type", "multipart/form-data; boundary=" + limite)
                .POST(HttpRequest.BodyPublishers.ofByteArray(corpo.toByteArray())).build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * `chave` is spliced inside the `id` object right after `idEmpresa`. "" gives
     * `{"idEmpresa":1}`, a new record; `,"idNotificacao":57` gives
     * `{"idEmpresa":1,"idNotificacao":57}`, an edit. `descricao` is inserted without JSON
     * escaping, so it must hold no quotes or backslashes. Year 2026 and type 910 are the values
     * the TRO queries below filter on.
     */
    private String dados(String chave, String descricao) {
        return "{\"id\":{\"idEmpresa\":1" + chave + "},\"descricao\":\"" + descricao + "\",\"idTipoNotificacao\":910,\"idEntidade\":900,"
                + "\"anoReferencia\":2026,\"mesReferencia\":12,\"datRecebimento\":\"2026-12-10\",\"nroDocumento\":\"AI-1\",\"valor\":1200.5}";
    }

    @Test
    void notificationIsRegisteredWithPhotoEditedReportedAndDeleted() throws Exception {
        String descricao = unico("Buraco na pista");
        // Only this first notification carries the photo part; the second is registered without
        // one.
        HttpResponse<String> nova = registrar(dados("", descricao), true);
        assertEquals(200, nova.statusCode(), nova.body());
        // `id` is kept for the read, edit and reports; `outra` exists only to be deleted at the
        // end.
        String id = id(nova.body(), "idNotificacao");
        String outra = id(registrar(dados("", unico("Placa danificada")), false).body(), "idNotificacao");
        // An empty description is refused with 400.
        assertEquals(400, registrar(dados("", ""), false).statusCode());

        String vista = ok(200, "GET", "/api/notificacoes/GES/" + id, null);
        // The read lists the attachment under its uploaded file name, which shows the photo part
        // was stored.
        assertTrue(vista.contains(descricao) && vista.contains("\"nome\":\"foto.png\""), vista);
        // Spaces become '+' in the query string, the form encoding of a space. The search must
        // find the record by its unique description.
        assertTrue(ok(200, "GET", "/api/notificacoes/GES?search=" + descricao.replace(' ', '+'), null).contains("\"idNotificacao\":" + id));

        // An edit goes through the same register endpoint. The answer must carry the same id, not
        // a new one.
        HttpResponse<String> edicao = registrar(dados(",\"idNotificacao\":" + id, descricao + " reparado"), false);
        assertEquals(id, id(edicao.body(), "idNotificacao"));
        assertTrue(ok(200, "GET", "/api/notificacoes/GES/" + id, null).contains(descricao + " reparado"));

        // the TRO heads with the company logo that a fresh install seeds (db/data.sql, scripts/data.sh)
        assertTrue(ok(200, "GET", "/api/notificacoes/GES/exportacao?search=" + descricao.replace(' ', '+'), null).startsWith("PK"));
        // Without `formato` the RTRO report comes back as a zip-based spreadsheet, recognised by
        // its "PK" signature. With `formato=pdf` it comes back as PDF, recognised by "%PDF".
        assertTrue(ok(200, "GET", "/api/notificacoes/GES/" + id + "/RTRO", null).startsWith("PK"));
        assertTrue(ok(200, "GET", "/api/notificacoes/GES/" + id + "/RTRO?formato=pdf", null).startsWith("%PDF"));

        // the stretch of road it was found on, as the notification screen records it
        jdbc.update("INSERT INTO trecho_grupo (oid_grupo_trecho, dat_hor_cadastro, des_grupo_trecho, oid_empresa, oid_usuario_ins)"
                + " VALUES (9901, now(), 'Grupo Norte', 1, 1) ON CONFLICT DO NOTHING");
        // The stretch points at group 9901 and road 900. `ON CONFLICT DO NOTHING` keeps a second
        // run on the same database from failing on the fixed key 9901.
        jdbc.update("INSERT INTO trecho (oid_trecho, dat_hor_cadastro, des_trecho, oid_grupo_trecho, oid_rodovia, oid_usuario_ins, nro_km_inicial, nro_km_final)"
                + " VALUES (9901, now(), 'Trecho Norte', 9901, 900, 1, 200, 210) ON CONFLICT DO NOTHING");
        // Links the new notification to road 900 and stretch 9901 at km 12 to 13. The notification
        // id is new each run, so no conflict clause is needed here.
        jdbc.update("INSERT INTO notificacao.notificacao_rodovia (oid_empresa, oid_notificacao, seq_item, dat_hor_cadastro, oid_rodovia,"
                + " oid_trecho, oid_usuario_ins, nro_km_inicial, nro_km_final) VALUES (1, ?, 1, now(), 900, 9901, 1, 12, 13)", Integer.valueOf(id));
        // The group name must be reached from the notification through its stretch row.
        assertTrue(ok(200, "GET", "/api/notificacoes/GES/TROS/recebidos?anoTro=2026", null).contains("\"grupoTrecho\":\"Grupo Norte\""));
        // The expected 12 matches this notification row's `nro_km_inicial`, not the stretch's 200.
        assertTrue(ok(200, "GET", "/api/notificacoes/GES/TROS/totalizadorKm?categorias=910", null).contains("\"km\":12"));

        // The delete path ends in `/notificacoes` and answers the literal body true. A later read
        // of the same id answers 400.
        assertEquals("true", ok(200, "DELETE", "/api/notificacoes/GES/" + outra + "/notificacoes", null));
        assertEquals(400, call("GET", "/api/notificacoes/GES/" + outra, null).statusCode());
    }

    @Test
    void notificationRegistersAreCreatedFoundEditedAndDeleted() throws Exception {
        // Each row holds three values. The first is the path segment for create, search and read.
        // The second is the singular segment for delete and the seed of the unique name. The third
        // is the JSON template.
        String base = "/api/notificacoes/cadastros/GES/";
        String[][] cadastros = { { "grupos", "grupo", "{\"grupo\":\"%s\",\"multa\":150.5,\"idEmpresa\":1}" },
                { "niveis", "nivel", "{\"nivel\":\"%s\",\"penalidade\":10.5,\"idEmpresa\":1}" },
                { "status", "status", "{\"descricao\":\"%s\",\"classe\":\"NTF\",\"status\":\"A\",\"idEmpresa\":1}" },
                { "statusDoProcesso", "statusDoProcesso", "{\"descricao\":\"%s\",\"idEmpresa\":1}" },
                { "classes", "classe", "{\"descricao\":\"%s\",\"idEmpresa\":1}" },
                { "subClasses", "subClasse", "{\"descricao\":\"%s\",\"idClasse\":%s,\"idEmpresa\":1}" } };
        // Ids are kept by row index so that creation can reuse an earlier id and deletion can walk
        // back in reverse.
        String[] ids = new String[cadastros.length];
        for (int i = 0; i < cadastros.length; i++) {
            String nome = unico(cadastros[i][1]);
            // `String.format` ignores surplus arguments, so the previous id only reaches the one
            // template with a second %s. At i = 5 that is `ids[4]`, the class just created, so the
            // sub-class is tied to it. At i = 0 the null is never used.
            ids[i] = id(ok(201, "POST", base + cadastros[i][0], String.format(cadastros[i][2], nome, i > 0 ? ids[i - 1] : null)), "id");
            // A search by the unique name must return the freshly created id.
            assertTrue(ok(200, "GET", base + cadastros[i][0] + "?search=" + nome.replace(' ', '+'), null).contains("\"id\":" + ids[i]), nome);
        }
        String grupo = unico("Grupo revisto");
        // Posting with an existing id updates the group, changing its name and multa, and still
        // answers 201.
        ok(201, "POST", base + "grupos", "{\"id\":" + ids[0] + ",\"grupo\":\"" + grupo + "\",\"multa\":200,\"idEmpresa\":1}");
        assertTrue(ok(200, "GET", base + "grupos/" + ids[0], null).contains(grupo));

        // Deleting in reverse removes the sub-class before the class it points at.
        for (int i = cadastros.length - 1; i >= 0; i--)
            assertEquals("true", ok(200, "DELETE", base + cadastros[i][1] + "/" + ids[i], null));
        // Deleting the same group a second time answers 400.
        assertEquals(400, call("DELETE", base + "grupo/" + ids[0], null).statusCode());
    }
}
