/*
 * Registers one correspondence with reference 10/2026 and has the summary job recount. It then
 * checks the in-progress count, the home summary and three Excel exports, all filtered by the same
 * company, year and month. planilha turns an export's bytes into plain text so the test can search
 * it for the subject.
 */
package br.com.galmetec.gesconsys.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.apache.poi.xssf.extractor.XSSFExcelExtractor;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

/** The home summaries of /api/resumos and their Excel export. */
class ResumosRestServicesTest extends ApiTest {

    /** The text of an Excel export of the company's correspondence summary. */
    private String planilha(String exportacao) throws Exception {
        // Fetched as bytes with the bearer token set here, because the answer is a workbook, not
        // text.
        HttpResponse<byte[]> excel = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:" + port
                + "/api/resumos/GES/correspondencias/" + exportacao)).header("Authorization", "Bearer " + token).build(), HttpResponse.BodyHandlers.ofByteArray());
        // try-with-resources closes the workbook once the extractor has returned the text of its
        // cells.
        try (XSSFWorkbook planilha = new XSSFWorkbook(new ByteArrayInputStream(excel.body()))) {
            return new XSSFExcelExtractor(planilha).getText();
        }
    }

    @Test
    void summaryCountsAndExportsTheCorrespondenceInProgress() throws Exception {
        // The greedy .* here keeps the last idTipoDocumento in the body.
        String tipo = ok(201, "POST", "/api/tiposDocumento", "{\"descricao\":\"" + unico("Ofício") + "\",\"classe\":\"COR\",\"id\":{\"idEmpresa\":1}}")
                .replaceFirst("(?s).*\"idTipoDocumento\":(\\d+).*", "$1");
        String assunto = unico("Resumo"), limite = "----gescon" + System.nanoTime();
        // A single JSON part; year 2026 and month 10 match the filter used below, and
        // idTipoCorrespondenciaPai ties it to the new document type.
        String corpo = "--" + limite + "\r\nContent-Disposition: form-data; name=\"correspondencia\"\r\nContent-Type: application/json\r\n\r\n"
                + "{\"anoReferencia\":2026,\"mesReferencia\":10,\"idTipoCorrespondenciaPai\":" + tipo + ",\"assunto\":\"" + assunto
                + "\",\"idEntidade\":900,\"idArea\":900,\"idResponsavelArea\":1}\r\n--" + limite + "--\r\n";
        HttpResponse<String> nova = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/api/correspondencias/GES/registrar"))
                .header("Authorization", "Bearer " + token).header("Content-Type", "multipart/form-data; boundary=" + limite)
                .POST(HttpRequest.BodyPublishers.ofString(corpo)).build(), HttpResponse.BodyHandlers.ofString());
        // Registering answers 200, not 201.
        assertEquals(200, nova.statusCode(), nova.body());

        ok(200, "POST", "/api/correspondencias/resumos", null); // the scheduler fills the counts
        String filtro = "?empCorresp=GES&anoCorresp=2026&mesCorresp=10";
        // [1-9] requires the ANDAMENTO count to begin with a non-zero digit, so at least the new
        // correspondence is counted.
        assertTrue(ok(200, "GET", "/api/resumos/correspondencias" + filtro, null).matches(".*\"key\":\"ANDAMENTO\",\"value\":[1-9].*"));
        assertTrue(ok(200, "GET", "/api/resumos?empresaCorresp=GES", null).contains("\"resumoPleito\":{"));
        // Without a company parameter the home summary answers 400.
        assertEquals(400, call("GET", "/api/resumos", null).statusCode());

        // The summary export and the ANDAMENTO items export both have to name the new subject.
        assertTrue(planilha("exportResumo" + filtro).contains(assunto));
        assertTrue(planilha("exportResumoItens/ANDAMENTO" + filtro).contains(assunto));
        // The new correspondence is in progress, so the PROTOCOLADO items export must not list its
        // subject.
        assertFalse(planilha("exportResumoItens/PROTOCOLADO" + filtro).contains(assunto));
    }
}
