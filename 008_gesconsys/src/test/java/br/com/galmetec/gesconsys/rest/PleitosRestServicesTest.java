/*
 * Drives the claims endpoints over HTTP against a running application, with JdbcTemplate writing
 * the VPL columns that no request here sets. Before each test the shared fields get a fresh
 * claim-type name, imbalance name, characteristic type id and status id. The helper pleito then
 * chains two POSTs, first the claim and then its revision-0 characteristic, and the file and
 * report tests read these back. Ids are pulled out of the JSON responses with regular expressions
 * instead of being parsed.
 */
package br.com.galmetec.gesconsys.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Claims over REST: the registers, a claim with its revision, characteristic and file, and the analysis
 * and general summary computed from the claims.
 */
class PleitosRestServicesTest extends ApiTest {

    /**
     * Used to write the current VPL columns straight into the pleito table, since the test sets
     * them without a request.
     */
    @Autowired
    JdbcTemplate jdbc;

    /**
     * Refilled by cadastros before each test, so every test works with its own status and
     * characteristic type.
     */
    private String tipo, status, desequilibrio, tipoCaracteristica;

    @BeforeEach
    void cadastros() throws Exception {
        tipo = unico("Tipo de pleito");
        desequilibrio = unico("Desequilíbrio");
        // The characteristic type has to exist before pleito runs, because each characteristic
        // names it through idTipoCaracteristica.
        tipoCaracteristica = id(ok(201, "POST", "/api/pleitos/GES/tiposCaracteristica", "{\"idEmpresa\":1,\"descricao\":\"Investimento\",\"tipo\":\"INV\"}"));
        status = id(ok(201, "POST", "/api/pleitos/GES/status", "{\"idEmpresa\":1,\"descricao\":\"" + unico("Em análise") + "\",\"status\":\"1\"}"));
    }

    private static String id(String json) {
        // Keeps the digits after the first "id": key, since the lazy .*? stops at the first match
        // and (?s) lets it cross line breaks. So {"idEmpresa":1,"id":42} gives 42, and idEmpresa
        // does not match because a quote must follow id. With no match, replaceFirst leaves the
        // whole body unchanged.
        return json.replaceFirst("(?s).*?\"id\":(\\d+).*", "$1");
    }

    /**
     * Creates a claim with both revisions at 0, then its characteristic for revision 0, which
     * carries the budget orcado and the approved value aprovado that the reports add up; it
     * returns the claim id.
     */
    private String pleito(String descricao, String idTipo, String idDesequilibrio, int orcado, int aprovado) throws Exception {
        // The claim POST answers 200, and the new id is read from the idPleito key, not from id.
        String id = ok(200, "POST", "/api/pleitos/GES", "{\"id\":{},\"descricao\":\"" + descricao + "\",\"idTipoPleito\":" + idTipo + ",\"idStatusPleito\":"
                + status + ",\"idTipoDesequilibrio\":" + idDesequilibrio + ",\"revisaoOrcada\":0,\"revisaoAprovada\":0}")
                .replaceFirst("(?s).*?\"idPleito\":(\\d+).*", "$1");
        // Must follow the claim POST, because the characteristic's key needs the claim id just
        // read.
        ok(201, "POST", "/api/pleitos/GES/caracteristicas", "{\"id\":{\"idEmpresa\":1,\"idPleito\":" + id + ",\"revisao\":0},\"orcamento\":" + orcado
                + ",\"aprovado\":" + aprovado + ",\"status\":\"E\",\"dataCaracteristica\":\"2026-12-01\",\"base\":{\"descricao\":\"Obra de "
                + descricao + "\",\"tipo\":\"O\",\"idTipoCaracteristica\":" + tipoCaracteristica + "}}");
        return id;
    }

    @Test
    void registersAreSavedFoundAndDeleted() throws Exception {
        String idTipo = id(ok(201, "POST", "/api/pleitos/GES/tipos", "{\"descricao\":\"" + tipo + "\",\"ordem\":1,\"indResumo\":1}"));
        assertTrue(ok(200, "GET", "/api/pleitos/GES/tipos", null).contains(tipo));
        // The status is read back by its id, and its description has to hold the text it was built
        // from.
        assertTrue(ok(200, "GET", "/api/pleitos/GES/" + status + "/status", null).contains("Em análise"));
        String idDesequilibrio = id(ok(201, "POST", "/api/pleitos/GES/tiposDesequilibrio", "{\"idEmpresa\":1,\"descricao\":\"" + desequilibrio + "\"}"));
        assertTrue(ok(200, "GET", "/api/pleitos/GES/" + idDesequilibrio + "/tipoDesequilibrio", null).contains(desequilibrio));

        // cash-flow types are searched ignoring case
        String fluxo = unico("Fluxo de Caixa");
        String idFluxo = id(ok(201, "POST", "/api/cadastrosPleitos/fluxosCaixa", "{\"descricao\":\"" + fluxo + "\"}"));
        assertTrue(ok(200, "GET", "/api/cadastrosPleitos/fluxosCaixa?search=" + URLEncoder.encode(fluxo.toLowerCase(), StandardCharsets.UTF_8), null)
                .contains("\"id\":" + idFluxo));
        // A successful delete answers with the bare body true.
        assertEquals("true", ok(200, "DELETE", "/api/cadastrosPleitos/fluxosCaixa/" + idFluxo, null));

        assertEquals("true", ok(200, "DELETE", "/api/pleitos/GES/" + idTipo + "/tipos", null));
        // Once deleted, the type's name is gone from the list.
        assertFalse(ok(200, "GET", "/api/pleitos/GES/tipos", null).contains(tipo));
    }

    @Test
    void claimFileHoldsItsRevisionCharacteristicAndFile() throws Exception {
        String idTipo = id(ok(201, "POST", "/api/pleitos/GES/tipos", "{\"descricao\":\"" + tipo + "\",\"ordem\":1,\"indResumo\":1}"));
        String idDesequilibrio = id(ok(201, "POST", "/api/pleitos/GES/tiposDesequilibrio", "{\"idEmpresa\":1,\"descricao\":\"" + desequilibrio + "\"}"));
        String descricao = unico("Pleito de reequilíbrio");
        String id = pleito(descricao, idTipo, idDesequilibrio, 5000, 1500);

        // A boundary varied by nanoTime; the multipart body is written out by hand with CRLF line
        // ends.
        String limite = "----gescon" + System.nanoTime();
        // The anexos part is a JSON array of two entries for the same claim, followed by two files
        // parts, calculo.txt and planilha.txt.
        String corpo = "--" + limite + "\r\nContent-Disposition: form-data; name=\"anexos\"\r\n\r\n[{\"id\":{\"idPleito\":" + id + "}},{\"id\":{\"idPleito\":" + id + "}}]\r\n--" + limite
                + "\r\nContent-Disposition: form-data; name=\"files\"; filename=\"calculo.txt\"\r\nContent-Type: text/plain\r\n\r\nmemória de cálculo\r\n--"
                + limite + "\r\nContent-Disposition: form-data; name=\"files\"; filename=\"planilha.txt\"\r\nContent-Type: text/plain\r\n\r\nplanilha\r\n--"
                + limite + "--\r\n";
        // Sent with its own HttpClient so that the multipart content type with this boundary and
        // the bearer token are set here.
        HttpResponse<String> anexo = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/api/pleitos/GES/anexosPleito"))
                .header("Authorization", "Bearer " + token).header("Content-Type", "multipart/form-data; boundary=" + limite)
                .POST(HttpRequest.BodyPublishers.ofString(corpo)).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(201, anexo.statusCode(), anexo.body());

        // The claim's file has to show the initial revision, the characteristic's description
        // "Obra de ..." and the attached file names.
        String ficha = ok(200, "GET", "/api/pleitos/GES/" + id, null);
        assertTrue(ficha.contains("Revisão inicial") && ficha.contains("Obra de " + descricao) && ficha.contains("calculo.txt"), ficha);
        // two entries without a file name take one file each
        assertTrue(ficha.contains("planilha.txt"), ficha);
        assertTrue(ficha.contains("\"tipoDesequilibrio\":\"" + desequilibrio + "\""), ficha);
        // the claim's approved current VPL, not its claimed one
        jdbc.update("UPDATE pleito SET val_vpl_pleito_atual = 7, val_vpl_aprova_atual = 3 WHERE oid_empresa = 1 AND oid_pleito = ?", Integer.valueOf(id));
        ficha = ok(200, "GET", "/api/pleitos/GES/" + id, null);
        // The regex accepts 3, 3.0 or 3.00 followed by a comma or closing brace, so a value such
        // as 30 or the claimed 7 fails.
        assertTrue(ficha.matches("(?s).*\"valVplAprovadoAtual\":3(\\.0+)?[,}].*"), ficha);
        // A search by the claim's description finds it.
        assertTrue(ok(200, "GET", "/api/pleitos/GES?search=" + URLEncoder.encode(descricao, StandardCharsets.UTF_8), null).contains("\"idPleito\":" + id));

        // A claim POST without a description or an imbalance type is rejected with 400.
        assertEquals(400, call("POST", "/api/pleitos/GES", "{\"id\":{},\"idTipoPleito\":" + idTipo + ",\"idStatusPleito\":" + status + "}").statusCode());
    }

    @Test
    void reportsCountAndSumTheClaims() throws Exception {
        // the summary adds up claim types in their order: an order of its own keeps earlier runs' types out of this one's sums
        String idTipo = id(ok(201, "POST", "/api/pleitos/GES/tipos", "{\"descricao\":\"" + tipo + "\",\"ordem\":" + (System.nanoTime() % 1_000_000_000) + ",\"indResumo\":1}"));
        String idDesequilibrio = id(ok(201, "POST", "/api/pleitos/GES/tiposDesequilibrio", "{\"idEmpresa\":1,\"descricao\":\"" + desequilibrio + "\"}"));
        pleito(unico("Pleito A"), idTipo, idDesequilibrio, 1000, 400);
        pleito(unico("Pleito B"), idTipo, idDesequilibrio, 2000, 800);

        // Two claims share the new imbalance type, so analysis 3 must list it with the value 2.
        assertTrue(ok(200, "GET", "/api/relatorios/analise/GES/3", null).contains("{\"key\":\"" + desequilibrio + "\",\"value\":2}"));
        String valores = ok(200, "GET", "/api/relatorios/analise/GES/4", null);
        // Analysis 4 must give 3000.00, the sum of the budgets 1000 + 2000, and "? accepts the
        // value either quoted or bare.
        assertTrue(valores.matches("(?s).*\\{\"key\":\"" + desequilibrio + "\",\"value\":\"?3000\\.00\"?}.*"), valores);

        // thousands: approved 1200, pending 3000 - 1200
        String resumo = ok(200, "GET", "/api/relatorios/pleitos/GES", null);
        // Approved 400 + 800 = 1200 shows as 1.20 and claimed 1000 + 2000 = 3000 as 3.00. Pending
        // is 3000 − 1200 = 1800, so 1.80. Original per is 0.
        assertTrue(resumo.contains("\"tipoResumo\":\"" + tipo + "\",\"valPerAtual\":1.20,\"valPerOriginal\":0,\"valPleitoAprovado\":1.20,"
                + "\"valPleitoAtualPendente\":3.00,\"valPleitoPendente\":1.80"), resumo);
    }
}
