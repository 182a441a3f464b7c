/*
 * Exercises the correspondence REST API against the running server with real HTTP calls. Direct
 * JDBC updates and queries set up or check rows the API does not expose. Most tests share one
 * setup: tipoOficio creates a document type, dados builds the registration JSON, registrar posts
 * it as multipart with one text file, and id checks for 200 and extracts the new id. corpo builds
 * the body the lifecycle actions receive. The AI test points two ref_code rows at a local HTTP
 * server and puts the saved values back in a finally block, so the shared database returns to its
 * earlier state even when an assertion fails.
 */
package br.com.galmetec.gesconsys.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.jdbc.core.JdbcTemplate;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import br.com.galmetec.gesconsys.business.services.CorrespondenciaIAService;
import br.com.galmetec.gesconsys.helpers.ProvedorIAServiceTest;

/**
 * A correspondence registered through POST /api/correspondencias/{e}/registrar (multipart) is found, shown with
 * its attachment, approved and closed; past its deadline it turns critical. The other
 * approval steps and the deadline extension, protocol, reopening and postage, the registers, the
 * reports and the AI summaries with their suggestions.
 */
class CorrespondenciasRestServicesTest extends ApiTest {

    /**
     * The repository root; tipoOficio creates the ges/tpl folder under it.
     */
    @Value("${infra.repo.path}")
    String repositorio;

    @Autowired
    JdbcTemplate jdbc;

    @Autowired
    CorrespondenciaIAService ia;

    /**
     * Sends exactly two parts: the given JSON and a fixed oficio.txt. BodyPublishers.ofString
     * encodes in UTF-8, so the accented content reaches the server intact. Each call builds a new
     * boundary.
     */
    private HttpResponse<String> registrar(String json) throws Exception {
        String limite = "----gescon" + System.nanoTime();
        String corpo = "--" + limite + "\r\nContent-Disposition: form-data; name=\"correspondencia\"\r\nContent-Type: application/json\r\n\r\n" + json
                + "\r\n--" + limite + "\r\nContent-Disposition: form-data; name=\"files\"; filename=\"oficio.txt\"\r\nContent-Type: text/plain\r\n\r\n"
                + "conteúdo do ofício\r\n--" + limite + "--\r\n";
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/api/correspondencias/GES/registrar"))
                .header("Authorization", "Bearer " + token).header("Content-Type", "multipart/form-data; boundary=" + limite)
                .POST(HttpRequest.BodyPublishers.ofString(corpo)).build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * createDirectories does nothing when the folder already exists, so repeated calls across
     * tests are harmless.
     */
    private String tipoOficio() throws Exception {
        // the company's e-mail templates folder, which the installation provides (README)
        Files.createDirectories(Path.of(repositorio, "ges", "tpl"));
        return ok(201, "POST", "/api/tiposDocumento", "{\"descricao\":\"" + unico("Ofício") + "\",\"classe\":\"COR\",\"id\":{\"idEmpresa\":1}}")
                .replaceFirst("(?s).*\"idTipoDocumento\":(\\d+).*", "$1");
    }

    /**
     * Callers adjust the result by plain string replacement. Dropping "idEntidade":900, makes it
     * invalid, and replacing "}" extends it. The only brace is the closing one, so exactly one
     * spot changes.
     */
    private String dados(String tipo, String assunto) {
        return "{\"anoReferencia\":2026,\"mesReferencia\":11,\"idTipoCorrespondenciaPai\":" + tipo + ",\"assunto\":\"" + assunto
                + "\",\"idEntidade\":900,\"idArea\":900,\"idResponsavelArea\":1}";
    }

    /** The correspondence as the lifecycle actions take it. */
    private String corpo(String id, String tipo, String classe, String assunto, String extra) {
        // extra is spliced just before the closing brace, so it must start with a comma, as in
        // ,"datResposta":"…". An empty string adds nothing.
        return "{\"id\":{\"idEmpresa\":1,\"idCorrespondencia\":" + id + "},\"idTipoCorrespondencia\":" + tipo + ",\"tipoCorrespondencia\":{\"id\":"
                + "{\"idEmpresa\":1,\"idTipoDocumento\":" + tipo + "},\"classe\":\"" + classe + "\"},\"assunto\":\"" + assunto + "\",\"idUsuarioIns\":1,\"idArea\":900" + extra + "}";
    }

    /**
     * The body is passed as the assertion message so a failure shows the server's error. The regex
     * has no (?s), so the body must be a single line.
     */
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
        // Spaces become + so the subject travels as one query-string value.
        assertTrue(ok(200, "GET", "/api/correspondencias/GES?localizar=" + assunto.replace(' ', '+'), null).contains(id));

        ok(201, "POST", "/api/correspondencias/GES/" + id + "/executeEncerrar", "{\"id\":{\"idEmpresa\":1,\"idCorrespondencia\":" + id + "},"
                + "\"idTipoCorrespondencia\":" + tipo + ",\"tipoCorrespondencia\":{\"id\":{\"idEmpresa\":1,\"idTipoDocumento\":" + tipo + "},\"classe\":\"COR\"},"
                + "\"assunto\":\"" + assunto + "\",\"idUsuarioIns\":1,\"idArea\":900}");
        assertTrue(ok(200, "GET", "/api/correspondencias/GES/" + id + "/historicoAtividades", null).contains("Correspondência Encerrada"));

        // The same subject with no entity must be refused; any 4xx or 5xx is accepted.
        assertTrue(registrar(dados(tipo, assunto).replace("\"idEntidade\":900,", "")).statusCode() >= 400);
    }

    @Test
    void letterNumberLongerThanAnIdIsSearchedAsMinuta() throws Exception {
        // 123456789012 exceeds the int maximum of 2,147,483,647, so it cannot be parsed as an id.
        // The search must still answer 200, with an empty page.
        assertTrue(ok(200, "GET", "/api/correspondencias/GES?nroCarta=123456789012", null).contains("\"content\":[]"));
    }

    @Test
    void approverApprovesOnceAndNothingIsLeftPending() throws Exception {
        String id = id(registrar(dados(tipoOficio(), unico("Ofício a aprovar"))));
        String aprovacao = "/api/correspondencias/GES/" + id + "/responsaveisAprovacao";
        // One approver with order 1 and status 0. After the single approval, nothing is left
        // pending, so the second aprovar returns 400.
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

        // A deadline of current_date - 1 must yield nro_prazo -1. Map equality also compares value
        // types, so both columns must come back as Integer.
        assertEquals(Map.of("nro_prazo", -1, "ind_prioridade", 0), jdbc.queryForMap(
                "SELECT nro_prazo, ind_prioridade FROM correspondencia WHERE oid_empresa = 1 AND oid_correspondencia = ?", id));
    }

    @Test
    void approvalFlowVariantsAndDeadlineExtension() throws Exception {
        String id = id(registrar(dados(tipoOficio(), unico("Ofício do fluxo"))));
        String base = "/api/correspondencias/GES/" + id, pk = "{\"idEmpresa\":1,\"idCorrespondencia\":" + id;
        // Two approvers are added and the second removed. This leaves one
        // correspondencia_responsavel row, which the queryForMap below requires: it fails on more
        // than one row.
        ok(201, "POST", base + "/responsaveisAprovacao", "{\"id\":" + pk + "},\"idResponsavel\":1,\"ordem\":1,\"status\":0,\"responsavel\":{\"id\":1}}");
        ok(201, "POST", base + "/responsaveisAprovacao", "{\"id\":" + pk + "},\"idResponsavel\":2,\"ordem\":2,\"status\":0,\"responsavel\":{\"id\":2}}");
        assertEquals("true", ok(200, "DELETE", base + "/responsaveisAprovacao/2", null));
        assertEquals("true", ok(201, "POST", base + "/modificarFluxoAprovacao", null));
        assertEquals("true", ok(201, "POST", base + "/revisarCorrespondencia", null));
        assertEquals("true", ok(201, "POST", base + "/reprovarCorrespondencia?motivo=Falta+o+anexo", null));
        // Reopening refers to sequence 1, the approver kept after the deletion.
        assertEquals("true", ok(201, "POST", base + "/0/reabrirAprovacao", "{\"id\":" + pk + ",\"sequencia\":1}}"));
        ok(200, "POST", base + "/aprovar", null);
        // the flow changes only while nobody has approved
        assertEquals(400, call("POST", base + "/modificarFluxoAprovacao", null).statusCode());
        // After cancelling, that approver is back at status 0 and the flow at P, even though the
        // body sent status 1.
        ok(201, "POST", base + "/cancelarAprovacao", "{\"id\":" + pk + ",\"sequencia\":1},\"idResponsavel\":1,\"ordem\":1,\"status\":1,\"prazo\":2,"
                + "\"idUsuarioIns\":1,\"datHorCadastro\":\"2026-01-01T00:00:00\"}");
        assertEquals(Map.of("ind_status", 0, "ind_fluxo_aprovacao", "P"), jdbc.queryForMap("SELECT r.ind_status, c.ind_fluxo_aprovacao FROM correspondencia c"
                + " JOIN correspondencia_responsavel r USING (oid_empresa, oid_correspondencia) WHERE c.oid_empresa = 1 AND c.oid_correspondencia = ?", Integer.valueOf(id)));

        // A ten-day (type D) extension is requested and then approved with true. The prorrogacoes
        // list must then show status A.
        ok(201, "POST", base + "/prorrogarPrazo/1", "{\"tipo\":\"D\",\"dias\":10,\"motivo\":\"Aguardando dados\"}");
        assertEquals("true", ok(201, "POST", base + "/aprovarProrrogacaoPrazo/true?motivoAprovarReprovar=De+acordo", null));
        assertTrue(ok(200, "GET", base + "/prorrogacoes", null).contains("\"status\":\"A\""));
        String historico = ok(200, "GET", base + "/historicoAtividades", null);
        assertTrue(historico.contains("Correspondência revisada") && historico.contains("Correspondência reprovada") && historico.contains("Prorrogação prazo aprovada"), historico);
    }

    @Test
    void protocolledCorrespondenceIsReopenedAndPostedOnce() throws Exception {
        String tipo = tipoOficio(), assunto = unico("Ofício a protocolar");
        String id = id(registrar(dados(tipo, assunto))), base = "/api/correspondencias/GES/" + id;
        // Protocol without datResposta is refused; the same body with today's date succeeds.
        assertEquals(400, call("POST", base + "/executeProtocolar", corpo(id, tipo, "COR", assunto, "")).statusCode());
        ok(201, "POST", base + "/executeProtocolar", corpo(id, tipo, "COR", assunto, ",\"datResposta\":\"" + java.time.LocalDate.now() + "\""));
        ok(201, "POST", base + "/2/reabrirCorrespondencia", corpo(id, tipo, "COR", assunto, ""));
        // Postage succeeds once; the repeated call returns 400.
        assertEquals("true", ok(201, "POST", base + "/executePostagem", null));
        assertEquals(400, call("POST", base + "/executePostagem", null).statusCode());
        // The history must list posting, then reopening, then protocol, so the newest entry comes
        // first. (?s) lets .* span the lines between them.
        assertTrue(ok(200, "GET", base + "/historicoAtividades", null).matches("(?s).*Postagem feita.*Correspondência reaberta.*Correspondência protocolada.*"));
    }

    @Test
    void registersOfTemplatesSignaturesAndNumbering() throws Exception {
        String cadastros = "/api/cadastros/crp/GES/";
        // The leading .* is greedy, so the regex keeps the last "id": number in the body, not the
        // first.
        String descricao = unico("Minuta"), minuta = ok(201, "POST", cadastros + "modelosMinuta", "{\"idEmpresa\":1,\"descricao\":\"" + descricao
                + "\",\"nome\":\"oficio.docx\",\"idArea\":900}").replaceFirst(".*\"id\":(\\d+).*", "$1");
        // A template with only the company is refused.
        assertEquals(400, call("POST", cadastros + "modelosMinuta", "{\"idEmpresa\":1}").statusCode());
        assertTrue(ok(200, "GET", cadastros + "modelosMinuta?idArea=900", null).contains(descricao));
        assertEquals("true", ok(200, "DELETE", cadastros + minuta + "/modelosMinuta", null));

        String assinatura = ok(201, "POST", cadastros + "modelosAssinatura", "{\"idEmpresa\":1,\"descricao\":\"Diretoria\",\"itens\":[{\"tipo\":\"ASN\",\"nome\":\"Diretor\"},"
                + "{\"tipo\":\"ASN\",\"nome\":\"Gerente\"},{\"tipo\":\"TXT\",\"nome\":\"Local\"}]}");
        // Two of the three items are ASN, and qtdAssinaturas must count only those, giving 2. The
        // TXT item is left out.
        assertTrue(assinatura.contains("\"qtdAssinaturas\":2"), assinatura);
        // Anchoring on ,"idEmpresa" picks the template's own id rather than an item id.
        String idAssinatura = assinatura.replaceFirst(".*\"id\":(\\d+),\"idEmpresa\".*", "$1");
        assertTrue(ok(200, "GET", cadastros + idAssinatura + "/modelosAssinatura", null).contains("\"nome\":\"Gerente\""));
        assertEquals("true", ok(200, "DELETE", cadastros + idAssinatura + "/modelosAssinatura", null));

        String numeracao = numeracao();
        String id = id(registrar(dados(tipoOficio(), unico("Ofício numerado"))));
        // The minuta number must begin with the first two pieces of the format set in numeracao,
        // which render here as GES-JUR-.
        assertTrue(ok(201, "POST", "/api/correspondencias/GES/" + id + "/" + numeracao + "/numerosProtocoloInterno", null).contains("\"nroMinuta\":\"GES-JUR-"));
    }

    @Test
    void draftNumbersAskedAtOnceAreAllKept() throws Exception {
        // Six correspondences are registered one after another. Then one minuta number is
        // requested for each all at once, each from its own HttpClient, and get() waits for every
        // answer.
        String tipo = tipoOficio(), numeracao = numeracao();
        List<String> ids = new java.util.ArrayList<>();
        for (int i = 0; i < 6; i++) {
            ids.add(id(registrar(dados(tipo, unico("Ofício simultâneo")))));
        }
        // The row count is taken before the burst so the check below measures only the six new
        // rows.
        int antes = jdbc.queryForObject("SELECT count(*) FROM correspondencia_numero WHERE oid_empresa = 1", Integer.class);
        List<java.util.concurrent.CompletableFuture<HttpResponse<String>>> pedidos = ids.stream().map(id -> HttpClient.newHttpClient().sendAsync(
                HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/api/correspondencias/GES/" + id + "/numerosMinuta?idArea=900&idModeloNumeracao=" + numeracao))
                        .header("Authorization", "Bearer " + token).POST(HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString())).toList();
        java.util.Set<String> numeros = new java.util.HashSet<>();
        for (java.util.concurrent.CompletableFuture<HttpResponse<String>> pedido : pedidos) {
            assertEquals(201, pedido.get().statusCode(), pedido.get().body());
            numeros.add(pedido.get().body());
        }
        // A Set drops duplicates, so six entries prove the six concurrent answers were all
        // different.
        assertEquals(6, numeros.size(), numeros.toString());
        assertEquals(antes + 6, jdbc.queryForObject("SELECT count(*) FROM correspondencia_numero WHERE oid_empresa = 1", Integer.class));
    }

    /**
     * Creates a numbering template with a per-year sequence key. The regex keeps the id that
     * precedes "idArea".
     */
    private String numeracao() throws Exception {
        return ok(201, "POST", "/api/cadastros/crp/GES/modelosNumeracao", "{\"idEmpresa\":1,\"tipo\":1,\"descricao\":\"" + unico("Numeração") + "\",\"idArea\":900,"
                + "\"numeroCartaFormato\":\"{SIGLA_EMPRESA}-{SIGLA_AREA}-{ANO_4}/{SEQUENCIA_4}\",\"numeroCartaSequencia\":\"{SIGLA_EMPRESA}-{SIGLA_AREA}-{ANO_4}\"}")
                .replaceFirst(".*\"id\":(\\d+),\"idArea\".*", "$1");
    }

    @Test
    void reportsOfPendingAndThirdPartiesWithExcel() throws Exception {
        String tipo = tipoOficio(), assunto = unico("Ofício de terceiro");
        String id = id(registrar(dados(tipo, assunto))), base = "/api/correspondencias/GES/" + id;
        // Pending items must be grouped under the key JUR.
        assertTrue(ok(200, "GET", "/api/relatorios/pendencias/GES", null).contains("\"value\":[{\"key\":\"JUR\",\"value\":"));
        // The minuta number is reserved before protocol so that the third-party report can show
        // nroMinuta.
        ok(201, "POST", base + "/numerosMinuta?idArea=900&idModeloNumeracao=" + numeracao(), null);
        ok(201, "POST", base + "/executeProtocolar", corpo(id, tipo, "COR", assunto, ",\"datResposta\":\"" + java.time.LocalDate.now() + "\""));

        String periodo = "\"dataInicial\":\"2000-01-01\",\"dataFinal\":\"2100-01-01\"";
        // Without a period, the report is refused.
        assertEquals(400, call("GET", "/api/relatorios/GES/terceiros", null).statusCode());
        assertTrue(ok(200, "GET", "/api/relatorios/GES/terceiros?dataInicial=2000-01-01&dataFinal=2100-01-01&search=" + assunto.replace(' ', '+'), null)
                .contains("\"nroMinuta\":\"GES-JUR-"));
        // The workbook is binary, so the body is read as bytes; the period and search go in the
        // JSON body.
        HttpResponse<byte[]> xls = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/api/relatorios/GES/exportacaoExcelTerceiros"))
                .header("Authorization", "Bearer " + token).header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString("{" + periodo + ",\"search\":\"" + assunto + "\"}")).build(), HttpResponse.BodyHandlers.ofByteArray());
        try (XSSFWorkbook planilha = new XSSFWorkbook(new ByteArrayInputStream(xls.body()))) {
            // Row index 1, column index 1 must hold the subject of the single matching
            // correspondence.
            assertEquals(assunto, planilha.getSheetAt(0).getRow(1).getCell(1).getStringCellValue());
        }
    }

    @Test
    void yearSummaryIsWholeWithTheUsersPendingCorrespondence() throws Exception {
        String assunto = unico("Ofício do resumo");
        id(registrar(dados(tipoOficio(), assunto)));
        // whole JSON: the pending rows stay attached while the answer is written
        String usuarios = new ObjectMapper().readTree(ok(200, "GET", "/api/relatorios/resumo/GES/2026", null)).get("usuarios").toString();
        assertTrue(usuarios.contains(assunto), usuarios);
    }

    @Test
    void officeTextIsSummarisedEmbeddedAndSuggestsTheSimilarOne() throws Exception {
        // an office of several sentences, so that its summary is longer than a short text column
        String tipo = tipoOficio(), texto = ("Pedido de cronograma das obras de duplicação da rodovia, trecho " + System.nanoTime() + ", com desvio de tráfego. ").repeat(4);
        String[] ids = new String[2];
        for (int i = 0; i < 2; i++) {
            // Each one is registered with attachment type OFC; the replace adds it before the
            // closing brace.
            ids[i] = id(registrar(dados(tipo, unico("Ofício de obras")).replace("}", ",\"tiposAnexo\":[\"OFC\"]}")));
            // (?s) with a greedy .* keeps the last idAnexo in the list.
            String anexo = ok(200, "GET", "/api/correspondencias/GES/" + ids[i] + "/anexos", null).replaceFirst("(?s).*\"idAnexo\":(\\d+).*", "$1");
            // the text the extractor (EXT) hands back for the office
            ok(200, "POST", "/api/ged/metadata", "{\"id\":{\"idEmpresa\":1,\"idAnexo\":" + anexo + "},\"conteudo\":\"" + texto + "\"}");
        }
        // the company's AI provider (seeded at the hosts stand-in) answers here, the summary repeating the text
        HttpServer provedor = ProvedorIAServiceTest.provedor("gescon-gemini-key", pedido -> pedido);
        String base = "http://localhost:" + provedor.getAddress().getPort() + "/v1beta/models/";
        // Both rows are read before they change, so the finally block can write the original
        // ref_val and ref_val_obs back.
        List<Map<String, Object>> seed = jdbc.queryForList("SELECT oid_ref_code, ref_val, ref_val_obs FROM ref_code WHERE oid_ref_code IN (933, 934)");
        jdbc.update("UPDATE ref_code SET ref_val = ?, ref_val_obs = NULL WHERE oid_ref_code = 933", base + "gemini-2.0-flash:generateContent");
        jdbc.update("UPDATE ref_code SET ref_val = ?, ref_val_obs = NULL WHERE oid_ref_code = 934", base + "text-embedding-004:embedContent");
        try {
            // The AI job must report at least the two correspondences registered above.
            assertTrue(Integer.parseInt(ok(200, "POST", "/api/schedulers/correspondencias/ia", null)) >= 2);
            // The stored embedding for the first one must have 768 dimensions.
            assertEquals(768, ia.getResumo(1, Integer.valueOf(ids[0])).getDimensao());
            // The two texts are identical, so a link suggestion with similarity above 0.99 is
            // expected.
            assertTrue(ia.findSugestoesVinculo(1, Integer.valueOf(ids[0])).stream()
                    .anyMatch(s -> s.getSimilaridade() != null && s.getSimilaridade() > 0.99), "semantic suggestion");
        } finally {
            // stop(0) closes the local server at once, without waiting for exchanges in progress.
            provedor.stop(0);
            for (Map<String, Object> row : seed) {
                jdbc.update("UPDATE ref_code SET ref_val = ?, ref_val_obs = ? WHERE oid_ref_code = ?", row.get("ref_val"), row.get("ref_val_obs"), row.get("oid_ref_code"));
            }
        }

        // The summary job must process something, and the per-status totals must then add up to at
        // least the two correspondences of this test.
        assertTrue(Integer.parseInt(ok(200, "POST", "/api/correspondencias/resumos", null)) > 0);
        assertTrue(jdbc.queryForObject("SELECT sum(nro_quantidade) FROM corresp.resumo_status_corresp WHERE oid_empresa = 1", Integer.class) >= 2);
    }
}
