/*
 * Exercises the demand and right-of-way endpoints end to end over HTTP against a running server,
 * with each test first creating the objectives, types and registers it needs through the API. Form
 * uploads go through multipart, which builds a multipart/form-data body by hand and sends it with
 * the inherited port and bearer token; JSON calls use the inherited ok and call helpers. Ids are
 * pulled out of response bodies with regular expressions and put into later paths, so each test is
 * a chain in which a failed early step breaks every later call. Searches filter by names made with
 * unico, and the import test matches objectives and types by those names.
 */
package br.com.galmetec.gesconsys.rest;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

/**
 * Demands and right-of-way over REST, on the seeded highway SP-065 (stretch 900, city 900) and
 * registers each test creates.
 */
class DemandasRestServicesTest extends ApiTest {

    /**
     * A minimal PDF body, used wherever an endpoint must accept a file as PDF; being plain text it
     * needs no fixture file.
     */
    private static final byte[] PDF = "%PDF-1.4\n1 0 obj<</Type/Catalog>>endobj\ntrailer<</Root 1 0 R>>\n%%EOF\n".getBytes(UTF_8);

    /** POST multipart: pairs of field name and value, then an optional file. */
    private HttpResponse<String> multipart(String path, String campoArquivo, String arquivo, byte[] conteudo, String... campos) throws Exception {
        // The boundary carries System.nanoTime so it changes between calls; it must not occur
        // inside any value or file, or the server would split the body there.
        String limite = "----gescon" + System.nanoTime();
        ByteArrayOutputStream corpo = new ByteArrayOutputStream();
        // campos is read as name, value pairs, so an odd count throws
        // ArrayIndexOutOfBoundsException on the last name.
        for (int i = 0; i < campos.length; i += 2)
            corpo.write(("--" + limite + "\r\nContent-Disposition: form-data; name=\"" + campos[i] + "\"\r\n\r\n" + campos[i + 1] + "\r\n").getBytes(UTF_8));
        // With arquivo null no file part is written and conteudo is never read, so callers pass
        // null for both.
        if (arquivo != null) {
            corpo.write(("--" + limite + "\r\nContent-Disposition: form-data; name=\"" + campoArquivo + "\"; filename=\"" + arquivo
                    + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(UTF_8));
            // The file bytes are written raw, not through a String, so PDF or image content
            // reaches the server unchanged.
            corpo.write(conteudo);
            corpo.write("\r\n".getBytes(UTF_8));
        }
        corpo.write(("--" + limite + "--\r\n").getBytes(UTF_8));
        // The status is not checked here; callers assert it themselves or through idDemanda.
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + path))
                .header("Authorization", "Bearer " + token).header("Content-Type", "multipart/form-data; boundary=" + limite)
                .POST(HttpRequest.BodyPublishers.ofByteArray(corpo.toByteArray())).build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Takes the digits after the first "id": in the body, e.g. {"id":42,"descricao":"x"} gives 42;
     * with no match replaceFirst returns the whole body unchanged.
     */
    private static String id(String json) {
        return json.replaceFirst("(?s).*?\"id\":(\\d+).*", "$1");
    }

    /**
     * Asserting 200 first makes a rejected creation fail here, with the body as message, instead
     * of later with a bad id.
     */
    private static String idDemanda(HttpResponse<String> resp) {
        assertEquals(200, resp.statusCode(), resp.body());
        // Demand ids are nested objects: {"id":{"idDemanda":7,...}} gives 7.
        return resp.body().replaceFirst("(?s).*?\"id\":\\{\"idDemanda\":(\\d+).*", "$1");
    }

    private String registro(String caminho, String json) throws Exception {
        return id(ok(201, "POST", caminho, json));
    }

    /**
     * Objective (group 1 demand, 2 right-of-way) and a type under it, as {ids, names}; a right-of-way type asks for
     * one PDF.
     */
    private String[] objetivoETipo(int grupo) throws Exception {
        // Both names are returned as well as the ids because the spreadsheet import refers to
        // objective and type by name.
        String nomeObjetivo = unico("Objetivo"), nomeTipo = unico("Tipo");
        String objetivo = registro("/api/demandas/objetivos", "{\"descricao\":\"" + nomeObjetivo + "\",\"idEmpresa\":1,\"grupo\":" + grupo + "}");
        // Only a right-of-way type gets a file rule: one required entry with tipoArquivo 1, which
        // the right-of-way requests meet by sending tiposArquivos 1 with a PDF.
        String arquivos = grupo == 2 ? ",\"arquivos\":[{\"id\":{},\"nomeArquivo\":\"Projeto\",\"tipoArquivo\":1,\"obrigatorio\":1}]" : "";
        String tipo = registro("/api/demandas/tipos", "{\"descricao\":\"" + nomeTipo + "\",\"idEmpresa\":1,\"idObjetivo\":" + objetivo
                + ",\"classificacao\":\"L\"" + arquivos + "}");
        // Callers index this array: [0] objective id, [1] type id, [2] objective name, [3] type
        // name.
        return new String[] {objetivo, tipo, nomeObjetivo, nomeTipo};
    }

    /** A demand (or right-of-way request) at km 60-61 of the seeded stretch, with one attached file. */
    private HttpResponse<String> demanda(String caminho, String titulo, String[] cadastro, String arquivo, byte[] conteudo, String... extras)
            throws Exception {
        // Fixed pairs point at the seeded city and stretch 900 and km 60 to 61; only titulo,
        // objective, type and the extras vary.
        String[] campos = {"titulo", titulo, "objetivo", cadastro[0], "tipo", cadastro[1], "cidade", "900", "trecho", "900", "kmInicial", "60",
                "kmFinal", "61", "datHorSolicitacao", "2026-12-16 10:00:00", "grupo", "1", "tiposAnexo", "FT"};
        // copyOf pads the array with nulls and arraycopy fills that tail with extras, so extra
        // pairs follow the fixed ones.
        String[] todos = java.util.Arrays.copyOf(campos, campos.length + extras.length);
        System.arraycopy(extras, 0, todos, campos.length, extras.length);
        return multipart(caminho, "files", arquivo, conteudo, todos);
    }

    /**
     * A text file named foto.jpg, enough for group 1 types, which carry no file rule.
     */
    private HttpResponse<String> demanda(String caminho, String titulo, String[] cadastro) throws Exception {
        return demanda(caminho, titulo, cadastro, "foto.jpg", "foto".getBytes(UTF_8));
    }

    /**
     * Two demands share one title prefix, so a single title search must return both before the
     * filters and deletion are checked.
     */
    @Test
    void demandsAreFoundByTitleFilterAndDashboardUntilDeleted() throws Exception {
        String[] cadastro = objetivoETipo(1);
        String prefixo = unico("Busca");
        String a = idDemanda(demanda("/api/demandas/GES", prefixo + " A", cadastro));
        String b = idDemanda(demanda("/api/demandas/GES", prefixo + " B", cadastro));
        // Spaces become + so the prefix is a valid query value.
        String busca = "?titulo=" + prefixo.replace(' ', '+');

        String todas = ok(200, "GET", "/api/demandas/GES" + busca, null);
        // The trailing comma keeps id 12 from matching inside id 123.
        assertTrue(todas.contains("\"idDemanda\":" + a + ",") && todas.contains("\"idDemanda\":" + b + ","), todas);
        assertTrue(ok(200, "GET", "/api/v1/demandas/GES" + busca + "&objetivo=" + cadastro[0], null).contains(prefixo + " B"));
        // A type created just now has no demands, so filtering by it must hide both titles.
        assertFalse(ok(200, "GET", "/api/demandas/GES" + busca + "&tipo=" + objetivoETipo(1)[1], null).contains(prefixo));
        assertTrue(ok(200, "GET", "/api/v1/demandas/1/dadosGerenciaisAll", null).contains("\"idDemanda\":" + a + ","));

        // Deletion answers the text true; a second deletion of the same id gets 400.
        assertEquals("true", ok(200, "DELETE", "/api/demandas/GES/demandas/" + b, null));
        assertFalse(ok(200, "GET", "/api/demandas/GES" + busca, null).contains(prefixo + " B"));
        assertEquals(400, call("DELETE", "/api/demandas/GES/demandas/" + b, null).statusCode()); // already gone
    }

    @Test
    void demandGetsHistoryAttachmentsResponsiblesEditsAndGutScore() throws Exception {
        String titulo = unico("Buraco");
        String id = idDemanda(demanda("/api/demandas/GES", titulo, objetivoETipo(1)));
        assertTrue(ok(200, "GET", "/api/demandas/GES/" + id, null).contains(titulo));

        // Publishing posts a comment with an attachment of type OU, and the response carries that
        // comment.
        HttpResponse<String> historico = multipart("/api/demandas/GES/" + id + "/publicar", "file", "oficio.pdf", PDF,
                "comentario", "Resposta da concessionária", "tipoAnexo", "OU");
        assertTrue(historico.statusCode() == 200 && historico.body().contains("Resposta da concessionária"), historico.body());
        assertEquals(200, multipart("/api/demandas/GES/" + id + "/anexos/comprovantes", "file", "c.pdf", PDF).statusCode());
        // The same receipt upload repeated for this demand is refused with 400.
        assertEquals(400, multipart("/api/demandas/GES/" + id + "/anexos/comprovantes", "file", "c.pdf", PDF).statusCode());
        assertTrue(ok(200, "GET", "/api/demandas/GES/" + id + "/anexos", null).contains("\"tipoAnexo\":\"CMP\""));

        // The responsible row is keyed by company, demand and version 0; the DELETE path then
        // names the demand, 1, 1 and versao=0.
        ok(201, "POST", "/api/demandas/responsaveis", "{\"id\":{\"idEmpresa\":1,\"idDemanda\":" + id + ",\"versao\":0},\"idResponsavel\":1,\"idArea\":900,\"ordem\":1}");
        assertTrue(ok(200, "GET", "/api/demandas/GES/responsaveis/" + id, null).contains("\"idResponsavel\":1"));
        ok(200, "DELETE", "/api/demandas/GES/responsaveis/" + id + "/1/1?versao=0", null);
        assertEquals("[]", ok(200, "GET", "/api/demandas/GES/responsaveis/" + id, null));

        ok(200, "PATCH", "/api/v1/demandas/1/" + id, "{\"titulo\":\"" + titulo + " editada\"}");
        assertTrue(ok(200, "GET", "/api/demandas/GES/" + id, null).contains(titulo + " editada"));
        // The expected 60 equals 4 * 3 * 5, the three values sent.
        String gut = ok(200, "PUT", "/api/v1/demandas/1/" + id + "/dadosGerenciais", "{\"gravidade\":4,\"urgencia\":3,\"tendencia\":5}");
        assertTrue(gut.contains("\"scoreGut\":60"), gut);

        assertEquals(400, demanda("/api/demandas/GES", "", objetivoETipo(1)).statusCode()); // no title
        String[] cadastro = objetivoETipo(1);
        // Built by hand instead of through demanda so kmInicial can carry 60km; every other field
        // is valid.
        assertEquals(400, multipart("/api/demandas/GES", "files", "foto.jpg", "foto".getBytes(UTF_8), "titulo", titulo, "objetivo", cadastro[0], "tipo",
                cadastro[1], "cidade", "900", "trecho", "900", "kmInicial", "60km", "kmFinal", "61",
                "datHorSolicitacao", "2026-12-16 10:00:00", "grupo", "1",
                "tiposAnexo", "FT").statusCode()); // km with trailing text
        // removed with its history and payment receipt
        assertEquals("true", ok(200, "DELETE", "/api/demandas/GES/demandas/" + id, null));
    }

    /**
     * Only the demand opened through the v1 route shows on the public portal, and its internal
     * history entry stays hidden.
     */
    @Test
    void publicPortalShowsAPublicDemandWithoutLoginAndTakesAContact() throws Exception {
        String[] cadastro = objetivoETipo(1);
        String titulo = unico("Pública");
        String id = idDemanda(demanda("/api/v1/demandas/GES", titulo, cadastro));
        String interna = unico("Interna"); // opened by the staff: not public
        idDemanda(demanda("/api/demandas/GES", interna, cadastro));
        String nota = unico("Nota da equipe"); // an internal history entry
        // A comment with no file: only the comentario part is sent.
        assertEquals(200, multipart("/api/demandas/GES/" + id + "/publicar", "file", null, null, "comentario", nota).statusCode());
        // token is inherited state read by every request helper; null makes the calls anonymous,
        // and finally puts it back even when an assertion fails.
        String sessao = token;
        token = null;
        try {
            String detalhe = ok(200, "GET", "/api/v1/demandas/public/1/" + id, null);
            assertTrue(detalhe.contains(titulo) && !detalhe.contains(nota), detalhe);
            String lista = ok(200, "GET", "/api/v1/demandas/public?tipo=" + cadastro[1], null);
            assertTrue(lista.contains(titulo) && !lista.contains(interna), lista);
            assertTrue(ok(200, "GET", "/api/v1/demandas/public/GES/tipos", null).contains("\"id\":" + cadastro[1] + ","));
            // Anonymous, the contact endpoint answers 401; with the token back the filled form
            // gets 201.
            assertEquals(401, call("POST", "/api/demandas/faleConosco", "{}").statusCode());
        } finally {
            token = sessao;
        }
        String contato = ok(201, "POST", "/api/demandas/faleConosco", "{\"idEmpresa\":1,\"motivoContato\":\"D\",\"assunto\":\"Dúvida\","
                + "\"nome\":\"Fulano\",\"email\":\"fulano@example.com\",\"idCidade\":900,\"mensagem\":\"Quando?\"}");
        assertTrue(contato.matches("(?s).*\"id\":\\d+.*"), contato);
    }

    @Test
    void registersAreSavedListedAndDeleted() throws Exception {
        String area = registro("/api/demandas/areas", "{\"descricao\":\"" + unico("Área") + "\",\"idEmpresa\":1}");
        String status = registro("/api/demandas/status", "{\"descricao\":\"" + unico("Status") + "\",\"idEmpresa\":1,\"status\":\"A\"}");
        String indice = registro("/api/demandas/indices", "{\"descricao\":\"" + unico("Índice") + "\",\"idEmpresa\":1,\"tipo\":\"G\","
                + "\"faixaInicial\":0,\"faixaFinal\":10,\"peso\":2}");
        String peso = registro("/api/demandas/pesosPriorizacao", "{\"idEmpresa\":1,\"tipo\":\"G\",\"percentual\":30}");
        String[] cadastro = objetivoETipo(1);

        assertTrue(ok(200, "GET", "/api/demandas/GES/tipos/" + cadastro[1], null).contains("\"idObjetivo\":" + cadastro[0]));
        // Each row is a list path segment and the id expected in it, checked with a trailing
        // comma.
        String[][] listas = {{"areas", area}, {"status", status}, {"indices", indice}, {"pesosPriorizacao", peso}, {"objetivos", cadastro[0]}};
        for (String[] lista : listas)
            assertTrue(ok(200, "GET", "/api/demandas/GES/" + lista[0], null).contains("\"id\":" + lista[1] + ","), lista[0]);
        ok(200, "GET", "/api/demandas/GES/perguntasFrequentes", null);

        // The type is deleted before the objective it was created under; indices are deleted under
        // the company path, the others without it.
        for (String caminho : new String[] {"/api/demandas/tipos/" + cadastro[1], "/api/demandas/objetivos/" + cadastro[0], "/api/demandas/areas/" + area,
                "/api/demandas/status/" + status, "/api/demandas/GES/indices/" + indice, "/api/demandas/pesosPriorizacao/" + peso})
            assertEquals("true", ok(200, "DELETE", caminho, null));
        assertFalse(ok(200, "GET", "/api/demandas/GES/areas", null).contains("\"id\":" + area + ","));
    }

    /**
     * An objective saved for GES gets 400 when deleted through the TST path and stays, so the GES
     * delete still succeeds.
     */
    @Test
    void rightOfWayObjectiveIsDeletedOnlyUnderItsOwnCompany() throws Exception {
        String objetivo = registro("/api/faixasDominio/GES/objetivos", "{\"descricao\":\"" + unico("Objetivo") + "\",\"idEmpresa\":1}");
        assertEquals(400, call("DELETE", "/api/faixasDominio/TST/objetivos/" + objetivo, null).statusCode());
        assertEquals("true", ok(200, "DELETE", "/api/faixasDominio/GES/objetivos/" + objetivo, null));
    }

    @Test
    void rightOfWayRequestIsCreatedAnsweredAndReported() throws Exception {
        String[] cadastro = objetivoETipo(2);
        String titulo = unico("Travessia");
        // Applicant fields for a request opened on behalf of a legal entity; tiposArquivos 1 names
        // the file rule set on the type.
        String[] requerente = {"abrirEmNomeOutraParte", "true", "tipoRequerente", "PJ", "razaoSocialRequerente", "Telecom SA",
                "cnpjRequerente", "12.345.678/0001-90", "aceitePagamento", "true", "tiposArquivos", "1"};
        // the type asks for a PDF: a picture is refused
        assertEquals(400, demanda("/api/faixasDominio/GES", titulo, cadastro, "foto.jpg", PDF, requerente).statusCode());
        // The refused call above sent the same PDF bytes with the same content type; only the name
        // foto.jpg differed.
        String id = idDemanda(demanda("/api/faixasDominio/GES", titulo, cadastro, "projeto.pdf", PDF, requerente));

        String faixa = ok(200, "GET", "/api/faixasDominio/GES/" + id, null);
        // The CNPJ comes back without punctuation, 12.345.678/0001-90 as 12345678000190, and the
        // true acceptance as 1.
        assertTrue(faixa.contains("\"cnpjRequerente\":\"12345678000190\"") && faixa.contains("\"aceitePagamento\":1"), faixa);
        assertTrue(ok(200, "GET", "/api/faixasDominio/GES?titulo=" + titulo.replace(' ', '+'), null).contains(titulo));
        HttpResponse<String> parecer = multipart("/api/faixasDominio/GES/" + id + "/publicar", "files", "parecer.pdf", PDF,
                "comentario", "Parecer técnico", "tiposArquivos", "1");
        assertTrue(parecer.statusCode() == 200 && parecer.body().contains("Parecer técnico"), parecer.body());

        for (String relatorio : new String[] {"recibo-protocolo", "comunicacoes"}) {
            // Each report must start with %PDF and be served as application/pdf.
            HttpResponse<String> pdf = call("GET", "/api/faixasDominio/relatorios/GES/" + id + "/" + relatorio, null);
            assertTrue(pdf.body().startsWith("%PDF") && pdf.headers().firstValue("Content-Type").orElse("").equals("application/pdf"), relatorio);
        }
    }

    @Test
    void spreadsheetImportsRightOfWayRequestsAndReportsTheBadLine() throws Exception {
        String[] cadastro = objetivoETipo(2);
        // The process number comes from nanoTime and ends every title, so it works as the title
        // search below.
        String processo = "IMP" + System.nanoTime() % 1000000000;
        String objetivo = cadastro[2], tipo = cadastro[3];
        String[][] linhas = {{"Processo", "REV", "Título", "Data Entrada", "Rodovia", "Município", "KM inicial", "KM Final", "Objetivo", "Tipo"},
                {processo + "-1", "0", "Cerca " + processo, "15/12/2026", "SP-065", "Campinas", "60", "61", objetivo, tipo},
                {processo + "-2", "0", "Acesso " + processo, "16/12/2026", "SP-065", "Campinas", "62", "63", objetivo, tipo},
                {processo + "-3", "0", "Sem data " + processo, "", "SP-065", "Campinas", "64", "65", objetivo, tipo}};
        ByteArrayOutputStream planilha = new ByteArrayOutputStream();
        try (XSSFWorkbook wb = new XSSFWorkbook()) {
            for (int i = 0; i < linhas.length; i++) {
                // The sheet is created for the header row and fetched for the rest, so all rows
                // land on one sheet named Cadastro.
                Row row = (i == 0 ? wb.createSheet("Cadastro") : wb.getSheetAt(0)).createRow(i);
                for (int c = 0; c < linhas[i].length; c++)
                    row.createCell(c).setCellValue(linhas[i][c]);
            }
            wb.write(planilha);
        }

        HttpResponse<String> carga = multipart("/api/importacoes/GES/FXD", "file", "cadastro.xlsx", planilha.toByteArray());
        assertEquals(201, carga.statusCode(), carga.body());
        assertTrue(carga.body().contains("\"linhasImportadas\":2") && carga.body().contains("Linha 4: Data/Hora"), carga.body());
        String busca = ok(200, "GET", "/api/faixasDominio/GES?titulo=" + processo, null);
        // The imported request sits on stretch 900 though the sheet gives only highway, city and
        // km.
        assertTrue(busca.contains("Cerca " + processo) && busca.contains("\"idTrecho\":900"), busca);
    }
}
