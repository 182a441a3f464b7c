package br.com.galmetec.gesconsys.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * A correspondence registered through POST /api/correspondencias/{e}/registrar (multipart) is found, shown with
 * its attachment, approved and closed (J26, J27, J29, J30); past its deadline it turns critical (J60).
 */
class CorrespondenciasRestServicesTest extends ApiTest {

    @Value("${infra.repo.path}")
    String repositorio;

    @Autowired
    JdbcTemplate jdbc;

    private HttpResponse<String> registrar(String json) throws Exception {
        String limite = "----gescon" + System.nanoTime();
        String corpo = "--" + limite + "\r\nContent-Disposition: form-data; name=\"correspondencia\"\r\nContent-Type: application/json\r\n\r\n" + json
                + "\r\n--" + limite + "\r\nContent-Disposition: form-data; name=\"files\"; filename=\"oficio.txt\"\r\nContent-Type: text/plain\r\n\r\n"
                + "conteúdo do ofício\r\n--" + limite + "--\r\n";
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/api/correspondencias/GES/registrar"))
                .header("Authorization", "Bearer " + token).header("Content-Type", "multipart/form-data; boundary=" + limite)
                .POST(HttpRequest.BodyPublishers.ofString(corpo)).build(), HttpResponse.BodyHandlers.ofString());
    }

    private String tipoOficio() throws Exception {
        // the company's e-mail templates folder, which the installation provides (README)
        Files.createDirectories(Path.of(repositorio, "ges", "tpl"));
        return ok(201, "POST", "/api/tiposDocumento", "{\"descricao\":\"" + unico("Ofício") + "\",\"classe\":\"COR\",\"id\":{\"idEmpresa\":1}}")
                .replaceFirst("(?s).*\"idTipoDocumento\":(\\d+).*", "$1");
    }

    private String dados(String tipo, String assunto) {
        return "{\"anoReferencia\":2026,\"mesReferencia\":11,\"idTipoCorrespondenciaPai\":" + tipo + ",\"assunto\":\"" + assunto
                + "\",\"idEntidade\":900,\"idArea\":900,\"idResponsavelArea\":1}";
    }

    private String id(HttpResponse<String> novo) {
        assertEquals(200, novo.statusCode(), novo.body());
        return novo.body().replaceFirst(".*\"idCorrespondencia\":(\\d+).*", "$1");
    }

    @Test
    void registeredCorrespondenceIsFoundWithItsAttachmentAndClosed() throws Exception {
        String tipo = tipoOficio(), assunto = unico("Ofício de teste");
        String id = id(registrar(dados(tipo, assunto)));

        assertTrue(ok(200, "GET", "/api/correspondencias/GES/" + id, null).contains(assunto));
        assertTrue(ok(200, "GET", "/api/correspondencias/GES/" + id + "/anexos", null).contains("oficio.txt"));
        assertTrue(ok(200, "GET", "/api/correspondencias/GES?localizar=" + assunto.replace(' ', '+'), null).contains(id));

        ok(201, "POST", "/api/correspondencias/GES/" + id + "/executeEncerrar", "{\"id\":{\"idEmpresa\":1,\"idCorrespondencia\":" + id + "},"
                + "\"idTipoCorrespondencia\":" + tipo + ",\"tipoCorrespondencia\":{\"id\":{\"idEmpresa\":1,\"idTipoDocumento\":" + tipo + "},\"classe\":\"COR\"},"
                + "\"assunto\":\"" + assunto + "\",\"idUsuarioIns\":1,\"idArea\":900}");
        assertTrue(ok(200, "GET", "/api/correspondencias/GES/" + id + "/historicoAtividades", null).contains("Correspondência Encerrada"));

        assertTrue(registrar(dados(tipo, assunto).replace("\"idEntidade\":900,", "")).statusCode() >= 400);
    }

    @Test
    void approverApprovesOnceAndNothingIsLeftPending() throws Exception {
        String id = id(registrar(dados(tipoOficio(), unico("Ofício a aprovar"))));
        String aprovacao = "/api/correspondencias/GES/" + id + "/responsaveisAprovacao";
        ok(201, "POST", aprovacao, "{\"id\":{\"idEmpresa\":1,\"idCorrespondencia\":" + id + "},\"idResponsavel\":1,\"ordem\":1,\"status\":0,"
                + "\"responsavel\":{\"id\":1,\"nome\":\"Administrador\"}}");
        assertTrue(ok(200, "GET", aprovacao, null).contains("\"idResponsavel\":1"));

        assertEquals("Correspondência aprovada com sucesso.", ok(200, "POST", "/api/correspondencias/GES/" + id + "/aprovar", null));
        assertEquals(400, call("POST", "/api/correspondencias/GES/" + id + "/aprovar", null).statusCode());
    }

    @Test
    void correspondencePastItsDeadlineBecomesCritical() throws Exception {
        Integer id = Integer.valueOf(id(registrar(dados(tipoOficio(), unico("Ofício vencido")))));
        // the deadline passed yesterday; the job skips rows changed in the last 3 hours
        jdbc.update("UPDATE correspondencia SET dat_final_protocolo = current_date - 1, dat_hor_alteracao = now() - interval '4 hours'"
                + " WHERE oid_empresa = 1 AND oid_correspondencia = ?", id);

        ok(200, "POST", "/api/schedulers/correspondencias/prazos", null);

        assertEquals(Map.of("nro_prazo", -1, "ind_prioridade", 0), jdbc.queryForMap(
                "SELECT nro_prazo, ind_prioridade FROM correspondencia WHERE oid_empresa = 1 AND oid_correspondencia = ?", id));
    }
}
