/*
 * Checks the obligation endpoints against a running server: obligations created as JSON, from a
 * mobile form or from an uploaded spreadsheet, the entries they produce, and the mobile views.
 * Responses are read as text: conta counts a marker and regular expressions lift the first
 * idObrigacao, so counts of entries and rows stand for what the server generated. importa writes
 * rows into an in-memory xlsx and posts it as multipart. JdbcTemplate sets statuses and action
 * plans directly, and the tests read the result back through the API.
 */
package br.com.galmetec.gesconsys.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Obligations over REST: an obligation saved through POST /api/obrigacoes/{e} gets its entries, dated on the calendar the
 * seed holds for GES, which are found, rescheduled and deleted; a spreadsheet posted to /api/importacoes/{e}/OBR becomes obligations with entries.
 */
class ObrigacoesRestServicesTest extends ApiTest {

    @Autowired
    JdbcTemplate jdbc;

    /**
     * Names with spaces and accents must be URL-encoded in query strings.
     */
    private static String enc(String txt) {
        return URLEncoder.encode(txt, StandardCharsets.UTF_8);
    }

    /**
     * trecho is a regular expression; limit -1 keeps trailing empty pieces, so "xax" split on "x"
     * gives three pieces and a count of 2, where the default limit would give 1.
     */
    private static int conta(String json, String trecho) {
        return json.split(trecho, -1).length - 1;
    }

    private HttpResponse<String> importa(String[]... linhas) throws Exception {
        ByteArrayOutputStream planilha = new ByteArrayOutputStream();
        try (XSSFWorkbook wb = new XSSFWorkbook()) {
            Sheet folha = wb.createSheet();
            for (int r = 0; r < linhas.length; r++) {
                Row row = folha.createRow(r);
                for (int c = 0; c < linhas[r].length; c++)
                    row.createCell(c).setCellValue(linhas[r][c]);
            }
            wb.write(planilha);
        }
        String limite = "----gescon" + System.nanoTime();
        ByteArrayOutputStream corpo = new ByteArrayOutputStream();
        corpo.write(("--" + limite + "\r\nContent-Disposition: form-data; name=\"files\"; filename=\"obrigacoes.xlsx\"\r\n"
                + "Content-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        planilha.writeTo(corpo);
        // CRLF ends the file part before the closing delimiter.
        corpo.write(("\r\n--" + limite + "--\r\n").getBytes(StandardCharsets.UTF_8));
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/api/importacoes/GES/OBR"))
                .header("Authorization", "Bearer " + token).header("Content-Type", "multipart/form-data; boundary=" + limite)
                .POST(HttpRequest.BodyPublishers.ofByteArray(corpo.toByteArray())).build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void obligationEntriesAreFoundRescheduledAndDeleted() throws Exception {
        String nome = unico("Relatório anual"), dados = "\"idArea\":900,\"idEntidade\":900,\"periodicidade\":\"A\",\"frequencia\":1,"
                + "\"diaFixo\":10,\"diasAviso\":\"7;15\",\"datInicioObrigacao\":\"2026-12-01\",\"datFinalObrigacao\":\"2028-12-31\",\"idTipoDocumento\":912}";
        ok(200, "POST", "/api/obrigacoes/GES", "{\"id\":{},\"nome\":\"" + nome + "\"," + dados);

        // one entry a year, from the start to the end of the obligation
        String busca = ok(200, "GET", "/api/obrigacoes?idEmpresa=1&search=" + enc(nome), null);
        // Annual with frequency 1 over a start and end three calendar years apart gives three
        // entries.
        assertEquals(3, conta(busca, "\"sequencia\""), busca);
        // Lazy .*? takes the first idObrigacao; the search by name narrows the result to this
        // obligation.
        String id = busca.replaceFirst("(?s).*?\"idObrigacao\":(\\d+).*", "$1");

        // Entry 1 is fetched whole and posted back with only its date replaced, which reschedules
        // it.
        String lancamento = ok(200, "GET", "/api/obrigacoes/GES/" + id + "/lancamentos/1", null);
        ok(200, "POST", "/api/obrigacoes/GES/" + id + "/lancamentos",
                lancamento.replaceFirst("\"datObrigacao\":\"[-0-9]+\"", "\"datObrigacao\":\"2026-12-22\""));
        assertTrue(ok(200, "GET", "/api/obrigacoes/mobile/GES/" + id + "/1", null).contains("\"datObrigacao\":\"2026-12-22\""));

        // Deleting entry 3 leaves two, counted on the mobile list by seqLancamento.
        ok(200, "DELETE", "/api/obrigacoes/GES/" + id + "/lancamentos/3", null);
        assertEquals(2, conta(ok(200, "GET", "/api/obrigacoes/mobile/GES?search=" + enc(nome), null), "\"seqLancamento\""));
        // an entry cancelled is listed as such
        jdbc.update("UPDATE obrigacao_lancamento SET ind_status = 4 WHERE oid_empresa = 1 AND oid_obrigacao = ? AND seq_lancamento = 2", Integer.valueOf(id));
        assertTrue(ok(200, "GET", "/api/obrigacoes?idEmpresa=1&status=4&search=" + enc(nome), null).contains("\"statusDesc\":\"Cancelado\""));

        // The same data without a name is refused.
        assertEquals(400, call("POST", "/api/obrigacoes/GES", "{\"id\":{}," + dados).statusCode());
    }

    @Test
    void anEntryPostedToAnObligationIsSavedUnderThatObligation() throws Exception {
        String nome = unico("Entrega anual"), dados = "\"idArea\":900,\"periodicidade\":\"A\",\"frequencia\":1,\"diaFixo\":10,"
                + "\"datInicioObrigacao\":\"2026-12-01\",\"datFinalObrigacao\":\"2027-12-31\"}";
        String[] ids = new String[2];
        for (int i = 0; i < 2; i++)
            ids[i] = ok(200, "POST", "/api/obrigacoes/GES", "{\"id\":{},\"nome\":\"" + nome + i + "\"," + dados)
                    .replaceFirst("(?s).*?\"idObrigacao\":(\\d+).*", "$1");

        // the first obligation's entry, posted to the second: the path says whose entry it is
        String lancamento = ok(200, "GET", "/api/obrigacoes/GES/" + ids[0] + "/lancamentos/1", null);
        // The body still names the first obligation, yet the entry is saved under the second, the
        // one in the path.
        ok(200, "POST", "/api/obrigacoes/GES/" + ids[1] + "/lancamentos",
                lancamento.replaceFirst("\"datObrigacao\":\"[-0-9]+\"", "\"datObrigacao\":\"2026-12-22\""));
        assertTrue(ok(200, "GET", "/api/obrigacoes/mobile/GES/" + ids[1] + "/1", null).contains("\"datObrigacao\":\"2026-12-22\""));
        assertFalse(ok(200, "GET", "/api/obrigacoes/mobile/GES/" + ids[0] + "/1", null).contains("\"datObrigacao\":\"2026-12-22\""));
    }

    @Test
    void mobileShowsFormatStatusPlansOfEachEntryAndKeepsTheFormFiles() throws Exception {
        String nome = unico("Carta anual");
        ok(200, "POST", "/api/obrigacoes/GES", "{\"id\":{},\"nome\":\"" + nome + "\",\"formato\":\"C\",\"idArea\":900,\"idEntidade\":900,"
                + "\"periodicidade\":\"A\",\"frequencia\":1,\"diaFixo\":10,\"datInicioObrigacao\":\"2026-12-01\",\"datFinalObrigacao\":\"2027-12-31\"}");
        String lista = ok(200, "GET", "/api/obrigacoes/mobile/GES?search=" + enc(nome), null);
        // Format code C shows as Carta on the mobile list.
        assertTrue(lista.contains("\"formato\":\"Carta\""), lista);
        int id = Integer.parseInt(lista.replaceFirst("(?s).*?\"idObrigacao\":(\\d+).*", "$1"));

        // each entry shows its own action plans
        for (int seq = 1; seq <= 2; seq++)
            jdbc.update("INSERT INTO obrigacao_plano_acao (oid_empresa, oid_obrigacao, seq_lancamento, seq_plano, dat_hor_cadastro, dat_plano, des_plano, oid_usuario_ins)"
                    + " VALUES (1, ?, ?, 1, now(), current_date, ?, 1)", id, seq, "Plano do lançamento " + seq);
        // Entry 2's detail holds its own plan and not entry 1's.
        String detalhe = ok(200, "GET", "/api/obrigacoes/mobile/GES/" + id + "/2", null);
        assertTrue(detalhe.contains("Plano do lançamento 2") && !detalhe.contains("Plano do lançamento 1"), detalhe);

        // Status 4 on the obligation itself shows as Encerrada.
        jdbc.update("UPDATE obrigacao_contratual SET ind_status = 4 WHERE oid_empresa = 1 AND oid_obrigacao = ?", id);
        assertTrue(ok(200, "GET", "/api/obrigacoes/mobile/GES?search=" + enc(nome), null).contains("\"statusObrigacao\":\"Encerrada\""));

        // the mobile form with a file: the new obligation keeps it
        String limite = "----gescon" + System.nanoTime();
        StringBuilder corpo = new StringBuilder();
        String[][] campos = { { "nome", unico("Obrigação móvel") }, { "area", "900" }, { "periodicidade", "U" }, { "frequencia", "1" },
                { "diaFixo", "10" }, { "datInicioObrigacao", "1796083200000" } };
        for (String[] campo : campos)
            corpo.append("--").append(limite).append("\r\nContent-Disposition: form-data; name=\"").append(campo[0]).append("\"\r\n\r\n").append(campo[1]).append("\r\n");
        corpo.append("--").append(limite).append("\r\nContent-Disposition: form-data; name=\"files\"; filename=\"ata.txt\"\r\n")
                .append("Content-Type: text/plain\r\n\r\nAta da reunião\r\n--").append(limite).append("--\r\n");
        // The body is a String since the attached file is plain text.
        HttpResponse<String> criada = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/api/obrigacoes/mobile/GES"))
                .header("Authorization", "Bearer " + token).header("Content-Type", "multipart/form-data; boundary=" + limite)
                .POST(HttpRequest.BodyPublishers.ofString(corpo.toString())).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, criada.statusCode(), criada.body());
        int idMovel = Integer.parseInt(criada.body().replaceFirst("(?s).*?\"idObrigacao\":(\\d+).*", "$1"));
        // One obligation_anexo row means ata.txt was kept with the new obligation.
        assertEquals(1, jdbc.queryForObject("SELECT COUNT(*) FROM obrigacao_anexo WHERE oid_empresa = 1 AND oid_obrigacao = ?", Integer.class, idMovel));
    }

    @Test
    void spreadsheetRowsBecomeObligationsWithTheirEntries() throws Exception {
        String nome = unico("Obrigação importada");
        String[] cabecalho = { "Nome", "Periodicidade", "Início", "Área", "Tipo de demanda", "Item contratual" };
        // Four data rows: annual, single, empty item, and a null type cell.
        HttpResponse<String> importacao = importa(cabecalho, new String[] { nome + " anual", "Anual", "01.12.2026", "JUR", "CTR", "9.1" },
                new String[] { nome + " única", "Única", "01.12.2026", "JUR", "CTR", "9.2" },
                new String[] { nome + " sem item", "Única", "01.12.2026", "JUR", "CTR", "" },
                new String[] { nome + " sem tipo", "Única", "01.12.2026", "JUR", null, "9.3" });
        assertEquals(201, importacao.statusCode(), importacao.body());
        assertTrue(importacao.body().contains("\"linhasProcessadas\":4,\"linhasImportadas\":3")
                && importacao.body().contains("Linha 4: item contratual não informado.") && conta(importacao.body(), "\"idObrigacao\"") == 3, importacao.body());

        String achadas = ok(200, "GET", "/api/obrigacoes/mobile/GES?search=" + enc(nome), null);
        assertEquals(1, conta(achadas, nome + " única"));
        // The single obligation appears once; the annual one more than 20 times.
        assertTrue(conta(achadas, nome + " anual") > 20, achadas);

        // An empty name fails the whole import with 400 instead of being reported for its row.
        assertEquals(400, importa(cabecalho, new String[] { "", "Anual", "01.12.2026", "JUR", "CTR", "9.1" }).statusCode());
    }

    @Test
    void aDueDayTextIsReadTrimmedAndAWrongOneIsReportedForItsRow() throws Exception {
        String nome = unico("Obrigação com dia fixo");
        HttpResponse<String> importacao = importa(new String[] { "Nome", "Periodicidade", "Início", "Item contratual", "Dia fixo" },
                new String[] { nome + " aparado", "Única", "01.12.2026", "9.1", " 15 " },
                new String[] { nome + " errado", "Única", "01.12.2026", "9.2", "dia 15" });
        assertEquals(201, importacao.statusCode(), importacao.body());
        assertTrue(importacao.body().contains("\"linhasImportadas\":2") && importacao.body().contains("Linha 3: dia fixo 'dia 15' inválido.")
                && importacao.body().contains("\"diaFixo\":15"), importacao.body());
    }
}
