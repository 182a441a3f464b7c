/*
 * Drives the document store through its REST routes against a running server, checking stored
 * files on disk and anexo rows along the way. enviar builds a multipart upload by hand and asserts
 * the expected status, baixar fetches raw bytes, and campo lifts single values out of JSON, so the
 * uuid, idAnexo and repoPath of an upload feed the later download, delete and path checks. Files
 * are found on disk from the INFRA.PATH_GERAL reference value plus repoPath. JdbcTemplate writes
 * rows directly to set up sharing, old-style ids and removal marks.
 */
package br.com.galmetec.gesconsys.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * GED through /api/ged, /api/downloads and /api/v1/downloads: browse and search, upload, version, download,
 * thumbnail, ZIP, sharing and removal, upkeep of UUIDs, metadata and removed files.
 */
class GedRestServicesTest extends ApiTest {

    @Autowired
    JdbcTemplate jdbc;

    /** Multipart upload of one file (none when arquivo is null) with the given form fields, name/value pairs. */
    private String enviar(int status, String method, String path, String arquivo, byte[] bytes, String... campos) throws Exception {
        // Boundary changes per call through nanoTime; campos must hold name, value pairs.
        String limite = "----gescon" + System.nanoTime();
        ByteArrayOutputStream corpo = new ByteArrayOutputStream();
        for (int i = 0; i < campos.length; i += 2)
            corpo.write(("--" + limite + "\r\nContent-Disposition: form-data; name=\"" + campos[i] + "\"\r\n\r\n" + campos[i + 1] + "\r\n").getBytes(StandardCharsets.UTF_8));
        if (arquivo != null) {
            // The part is always named file; its content type is image/png for .png names and
            // text/plain for all others.
            corpo.write(("--" + limite + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + arquivo + "\"\r\nContent-Type: "
                    + (arquivo.endsWith(".png") ? "image/png" : "text/plain") + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            corpo.write(bytes);
            corpo.write("\r\n".getBytes(StandardCharsets.UTF_8));
        }
        corpo.write(("--" + limite + "--\r\n").getBytes(StandardCharsets.UTF_8));
        // method() lets the same builder send POST uploads and the PUT version upload.
        HttpResponse<String> resp = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + path))
                .header("Authorization", "Bearer " + token).header("Content-Type", "multipart/form-data; boundary=" + limite)
                .method(method, HttpRequest.BodyPublishers.ofByteArray(corpo.toByteArray())).build(), HttpResponse.BodyHandlers.ofString());
        // The message carries method, path and body so a wrong status shows the server's reason.
        assertEquals(status, resp.statusCode(), method + " " + path + ": " + resp.body());
        return resp.body();
    }

    private byte[] baixar(String method, String path, String json) throws Exception {
        // Bytes, not a String, so images and ZIPs arrive intact; a null json sends no body.
        HttpResponse<byte[]> resp = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + path))
                .header("Authorization", "Bearer " + token).header("Content-Type", "application/json")
                .method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json)).build(),
                HttpResponse.BodyHandlers.ofByteArray());
        assertEquals(200, resp.statusCode(), path);
        return resp.body();
    }

    private static String campo(String json, String nome) {
        // The leading .* is greedy, so the last occurrence of the field wins; the optional quote
        // covers strings and numbers, e.g. "versao":"3.0" gives 3.0 and "idAnexo":12, gives 12.
        // With no match the whole JSON is returned.
        return json.replaceFirst("(?s).*\"" + nome + "\":\"?([^\",}]+).*", "$1");
    }

    private String laudo(String item, String texto) throws Exception {
        return enviar(201, "POST", "/api/ged/GES/GED/" + item, "laudo.txt", texto.getBytes(StandardCharsets.UTF_8), "descricao", "Laudo da ponte");
    }

    @Test
    void documentIsFoundInItsFolderAndByItsIndexedText() throws Exception {
        // nanoTime makes the folder and the search word fresh, so only this document can match.
        String item = "busca" + System.nanoTime(), palavra = "viaduto" + System.nanoTime();
        String id = campo(laudo(item, "Laudo"), "idAnexo");
        assertTrue(ok(200, "GET", "/api/ged/GES/GED/" + item, null).contains("\"idAnexo\":" + id));

        // what EXT stores once it has read the file, then its reindex call
        assertEquals("Atualização do metadados realizada com sucesso.", ok(200, "POST", "/api/ged/metadata?reindex=true",
                "{\"id\":{\"idEmpresa\":1,\"idAnexo\":" + id + "},\"metadata\":\"autor: inspetor\",\"conteudo\":\"Laudo do " + palavra + "\"}"));
        // The reindex of this one document follows its metadata update; only after both is the
        // word looked up.
        ok(200, "POST", "/api/ged/GES/" + id, null);
        assertTrue(ok(200, "GET", "/api/ged/GES/" + id + "/conteudo", null).contains(palavra));
        assertTrue(ok(200, "GET", "/api/ged/GES?search=" + palavra, null).contains("\"descricao\":\"Laudo da ponte\""));
        // Listing without a search term is refused with 400.
        assertEquals(400, call("GET", "/api/ged/GES", null).statusCode());
    }

    @Test
    void documentsAreVersionedDownloadedZippedSharedAndRemoved() throws Exception {
        String item = "pontes" + System.nanoTime();
        String laudo = laudo(item, "Laudo da ponte sobre o rio");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank 400 by 300 PNG, so the upload is an image and gets the thumbnail checked further
        // down.
        ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "png", png);
        String foto = enviar(201, "POST", "/api/ged/GES/GED/" + item, "foto.png", png.toByteArray());
        enviar(400, "POST", "/api/ged/GES/GED/" + item, null, null, "descricao", "sem arquivo");

        String uuidLaudo = campo(laudo, "uuid"), uuidFoto = campo(foto, "uuid");
        assertEquals("Laudo da ponte sobre o rio", new String(baixar("GET", "/api/downloads/GES/anexos/GED/" + uuidLaudo, null), StandardCharsets.UTF_8));
        // ImageIO.read returns null for bytes it cannot decode, so a non-null result shows a real
        // image came back.
        assertNotNull(ImageIO.read(new ByteArrayInputStream(baixar("GET", "/api/v1/downloads/GES/thumbs/GED/" + uuidFoto, null))));
        // without a token, a module that needs none names only its own files
        String jwt = token;
        token = null;
        // Module MAM asked for a GED file's uuid gives 400 on each of the three routes.
        assertEquals(400, call("GET", "/api/v1/downloads/GES/thumbs/MAM/" + uuidFoto, null).statusCode());
        assertEquals(400, call("GET", "/api/downloads/GES/thumbs/MAM/" + uuidFoto, null).statusCode());
        assertEquals(400, call("GET", "/api/downloads/GES/anexos/MAM/" + uuidLaudo, null).statusCode());
        token = jwt;
        // The uuids go as a JSON array; entries come back in that order, named uuid_originalname.
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(baixar("POST", "/api/ged/download/GES/anexos",
                "[\"" + uuidLaudo + "\",\"" + uuidFoto + "\"]")))) {
            assertEquals(uuidLaudo + "_laudo.txt", zip.getNextEntry().getName());
            assertEquals(uuidFoto + "_foto.png", zip.getNextEntry().getName());
        }

        // shared with the administrator, as the document screen does
        String idFoto = campo(foto, "idAnexo");
        // Area 900 and a permission row for user 1 are the state the shared-files list reads.
        jdbc.update("UPDATE anexo SET oid_area = 900 WHERE oid_empresa = 1 AND oid_anexo = ?", Integer.valueOf(idFoto));
        jdbc.update("INSERT INTO anexo_permissao (oid_anexo, oid_empresa, seq_permissao, dat_hor_cadastro, oid_usuario, oid_usuario_ins) VALUES (?, 1, 99, now(), 1, 1)", Integer.valueOf(idFoto));
        assertTrue(ok(200, "GET", "/api/ged/GES/arquivosCompartilhados", null).contains(uuidFoto));

        // A version upload with no file answers 202 and reports 3.0 for tipoVersao 2.
        assertEquals("3.0", campo(enviar(202, "PUT", "/api/ged/GES/" + uuidLaudo, null, null, "descricao", "Laudo revisto", "tipoVersao", "2"), "versao"));
        String idLaudo = campo(laudo, "idAnexo");
        assertEquals("true", ok(200, "DELETE", "/api/ged/remover/GES/" + idLaudo, null));
        assertEquals(400, call("DELETE", "/api/ged/remover/GES/" + idLaudo, null).statusCode());
        // an image goes with its thumbnail
        Path miniatura = Path.of(jdbc.queryForObject("SELECT ref_val FROM ref_code WHERE ref_name = 'INFRA.PATH_GERAL' AND oid_empresa = 1", String.class),
                campo(foto, "repoPath"), uuidFoto + "-thumb.png");
        assertTrue(Files.exists(miniatura), miniatura.toString());
        assertEquals("true", ok(200, "DELETE", "/api/ged/remover/GES/" + idFoto, null));
        assertTrue(Files.notExists(miniatura));
    }

    @Test
    void upkeepGivesOldFilesTheirUuidAndDeletesThoseMarkedForRemoval() throws Exception {
        String anexo = laudo("upkeep" + System.nanoTime(), "Laudo antigo");
        Integer id = Integer.valueOf(campo(anexo, "idAnexo"));
        // a file stored by its numeric id, as older versions did
        Path pasta = Path.of(jdbc.queryForObject("SELECT ref_val FROM ref_code WHERE ref_name = 'INFRA.PATH_GERAL' AND oid_empresa = 1", String.class),
                campo(anexo, "repoPath"));
        // Renaming the file to its numeric id and writing that id into nro_uuid sets up the old
        // layout.
        Files.move(pasta.resolve(campo(anexo, "uuid") + ".txt"), pasta.resolve(id + ".txt"));
        jdbc.update("UPDATE anexo SET nro_uuid = ? WHERE oid_empresa = 1 AND oid_anexo = ?", id.toString(), id);

        // The upkeep gives the row a new uuid and renames the file to match, as the next two lines
        // check.
        assertEquals("true", ok(200, "POST", "/api/ged/uuid", null));
        String uuid = jdbc.queryForObject("SELECT nro_uuid FROM anexo WHERE oid_empresa = 1 AND oid_anexo = ?", String.class, id);
        assertTrue(Files.exists(pasta.resolve(uuid + ".txt")), uuid);

        // Status 5 is the removal mark; cleanup answers 1 and removes both row and file.
        jdbc.update("UPDATE anexo SET ind_status_ged = 5 WHERE oid_empresa = 1 AND oid_anexo = ?", id);
        assertEquals("1", ok(200, "DELETE", "/api/ged/deleteCachedAnexos", null));
        assertEquals(0, jdbc.queryForObject("SELECT count(*) FROM anexo WHERE oid_empresa = 1 AND oid_anexo = ?", Integer.class, id));
        assertTrue(Files.notExists(pasta.resolve(uuid + ".txt")));

        // an image marked for removal goes with its thumbnail
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "png", png);
        String foto = enviar(201, "POST", "/api/ged/GES/GED/upkeep" + System.nanoTime(), "foto.png", png.toByteArray());
        Path miniatura = Path.of(jdbc.queryForObject("SELECT ref_val FROM ref_code WHERE ref_name = 'INFRA.PATH_GERAL' AND oid_empresa = 1", String.class),
                campo(foto, "repoPath"), campo(foto, "uuid") + "-thumb.png");
        assertTrue(Files.exists(miniatura), miniatura.toString());
        jdbc.update("UPDATE anexo SET ind_status_ged = 5 WHERE oid_empresa = 1 AND oid_anexo = ?", Integer.valueOf(campo(foto, "idAnexo")));
        assertEquals("1", ok(200, "DELETE", "/api/ged/deleteCachedAnexos", null));
        // The thumbnail went with the marked image.
        assertTrue(Files.notExists(miniatura));
    }
}
