/*
 * Exercises the register endpoints over HTTP, each test creating uniquely named records and
 * reading them back through list, search or export calls. Road coordinates, city stretches and a
 * company map are saved straight through CadastroService and then read through the map endpoints.
 * Ids are taken from response bodies by a regular expression. Multipart uploads are assembled by
 * hand and sent with HttpClient.
 */
package br.com.galmetec.gesconsys.rest.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.galmetec.gesconsys.beans.geo.MapaKmlData;
import br.com.galmetec.gesconsys.beans.geral.RodoviaCoordenada;
import br.com.galmetec.gesconsys.beans.geral.TrechoCidade;
import br.com.galmetec.gesconsys.business.services.CadastroService;
import br.com.galmetec.gesconsys.rest.ApiTest;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The registers behind /api/cidades, /api/mapas, /api/obras, /api/equipes, /api/cadastros, /api/tema, /api/indicesReajuste,
 * /api/pleitos/{e}/revisoesTarifarias and /api/cadastrosPleitos.
 */
class CadastrosRestServicesTest extends ApiTest {

    /**
     * Saves road points, city stretches and KML maps directly, before the map endpoints read them.
     */
    @Autowired
    CadastroService cadastroService;

    private static String id(String json) {
        // Digits after the first "id": key, so {"id":7,"uf":"SP"} gives 7; with no such key the
        // body comes back unchanged.
        return json.replaceFirst("(?s).*?\"id\":(\\d+).*", "$1");
    }

    @Test
    void cityIsSavedFoundAndDeleted() throws Exception {
        String nome = unico("Cidade");
        String id = id(ok(201, "POST", "/api/cidades", "{\"descricao\":\"" + nome + "\",\"uf\":\"SP\"}"));
        // Spaces become '+' so the name fits in the query string.
        assertTrue(ok(200, "GET", "/api/cidades?search=" + nome.replace(' ', '+'), null).contains(nome));
        ok(200, "DELETE", "/api/cidades/" + id, null);
    }

    @Test
    void kmzUploadIsServedAsKml() throws Exception {
        // Builds a KMZ in memory: a zip holding one doc.kml entry whose line string repeats two
        // points ten times, giving 20 coordinates.
        ByteArrayOutputStream kmz = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(kmz)) {
            zip.putNextEntry(new ZipEntry("doc.kml"));
            zip.write(("<kml><Placemark><name>SP-065</name><LineString><coordinates>" + "-47.06,-22.90,0 -47.00,-22.95,0 ".repeat(10)
                    + "</coordinates></LineString></Placemark></kml>").getBytes(StandardCharsets.UTF_8));
        }
        String limite = "----gescon" + System.nanoTime();
        // The body is assembled as bytes because the zip content is binary and could not pass
        // through a String.
        ByteArrayOutputStream corpo = new ByteArrayOutputStream();
        corpo.write(("--" + limite + "\r\nContent-Disposition: form-data; name=\"nome\"\r\n\r\nTrecho\r\n--" + limite
                + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"mapa.kmz\"\r\nContent-Type: application/zip\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        corpo.write(kmz.toByteArray());
        corpo.write(("\r\n--" + limite + "--\r\n").getBytes(StandardCharsets.UTF_8));
        // Sent as a byte array, with the boundary in the content type and the bearer token.
        HttpResponse<String> envio = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/api/mapas/GES/kmlData"))
                .header("Authorization", "Bearer " + token).header("Content-Type", "multipart/form-data; boundary=" + limite)
                .POST(HttpRequest.BodyPublishers.ofByteArray(corpo.toByteArray())).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(201, envio.statusCode(), envio.body());
        // Reading the maps back gives KML text with a coordinates element, not the zip.
        assertTrue(ok(201, "GET", "/api/mapas/GES/kmlData", null).contains("<coordinates>"));
    }

    @Test
    void worksOfATypeAreExported() throws Exception {
        String tipo = id(ok(201, "POST", "/api/tiposObras", "{\"descricao\":\"" + unico("Pavimentação") + "\"}"));
        String obra = unico("Recapeamento");
        ok(201, "POST", "/api/obras", "{\"descricao\":\"" + obra + "\",\"idEmpresa\":1,\"idTipoObra\":" + tipo + ",\"kmInicial\":\"10\",\"kmFinal\":\"12\",\"status\":\"A\"}");
        String csv = ok(200, "GET", "/api/obras/GES/export/CSV", null);
        // The new work's row is the line that begins with its description and a semicolon;
        // orElseThrow fails the test when no such line exists.
        String linha = csv.lines().filter(l -> l.startsWith(obra + ";")).findFirst().orElseThrow();
        // split with limit -1 keeps trailing empty fields, so "a;b;" counts 3 fields; the row must
        // have as many columns as the header line.
        assertEquals(csv.lines().findFirst().get().split(";", -1).length, linha.split(";", -1).length, csv);
        // A work with only a company id is rejected with 400.
        assertEquals(400, call("POST", "/api/obras", "{\"idEmpresa\":1}").statusCode());
    }

    @Test
    void teamKeepsEveryResponsibleOfTheList() throws Exception {
        String equipe = id(ok(201, "POST", "/api/equipes", "{\"idEmpresa\":1,\"descricao\":\"" + unico("Equipe") + "\",\"sigla\":\"EQT\",\"status\":\"A\",\"tipo\":\"I\"}"));
        // Two responsibles for the team: one given by user id, the other by e-mail only.
        ok(201, "POST", "/api/equipes/GES/" + equipe + "/responsaveis", "[{\"id\":{\"idEquipe\":" + equipe + "},\"idResponsavel\":1},"
                + "{\"id\":{\"idEquipe\":" + equipe + "},\"email\":\"resp@example.com\"}]");
        String responsaveis = ok(200, "GET", "/api/equipes/GES/" + equipe + "/responsaveis", null);
        // Both are kept, numbered 1 and 2 in sequence.
        assertTrue(responsaveis.contains("\"sequencia\":1") && responsaveis.contains("\"sequencia\":2"), responsaveis);
    }

    @Test
    void grantorAndUnitOfMeasureAreListed() throws Exception {
        String poder = unico("Agência");
        ok(201, "POST", "/api/cadastros/poderesConcedentes", "{\"nome\":\"" + poder + "\",\"apelido\":\"AG\"}");
        assertTrue(ok(200, "GET", "/api/cadastros/poderesConcedentes", null).contains(poder));
        String unidade = unico("Quilômetro");
        ok(201, "POST", "/api/cadastros/GES/unidadesMedida", "{\"sigla\":\"KM\",\"descricao\":\"" + unidade + "\"}");
        assertTrue(ok(200, "GET", "/api/cadastros/GES/unidadesMedida", null).contains(unidade));
    }

    @Test
    void themeAndDocumentTypeAreOfferedToTheCompany() throws Exception {
        String tema = unico("Ambiental");
        ok(201, "POST", "/api/cadastros/GES/temas", "{\"descricao\":\"" + tema + "\",\"idEmpresa\":1}");
        assertTrue(ok(200, "GET", "/api/tema/1/false", null).contains(tema));
        String tipo = unico("Ofício");
        ok(201, "POST", "/api/tiposDocumento", "{\"descricao\":\"" + tipo + "\",\"classe\":\"COE\",\"id\":{\"idEmpresa\":1}}");
        assertTrue(ok(200, "GET", "/api/tiposDocumento/GES/COE", null).contains(tipo));
        // A document type without a classe is rejected with 400.
        assertEquals(400, call("POST", "/api/tiposDocumento", "{\"descricao\":\"Sem classe\",\"id\":{\"idEmpresa\":1}}").statusCode());
    }

    @Test
    void holidayIsInTheCalendarAndTheIndexRatioIsComputed() throws Exception {
        // A holiday on 2031-03-19 with its previous and next working days; the interval query for
        // that single day must return it.
        ok(201, "POST", "/api/cadastros/GES/calendarios", "{\"id\":{\"idEmpresa\":1,\"data\":\"2031-03-19\"},\"descricaoFeriado\":\"Dia de São José\","
                + "\"feriado\":1,\"diaUtil\":0,\"diaUtilAnterior\":\"2031-03-18\",\"proximoDiaUtil\":\"2031-03-20\"}");
        assertTrue(ok(200, "GET", "/api/cadastros/GES/calendarios/intervalo?dataIni=2031-03-19&dataFim=2031-03-19", null).contains("Dia de São José"));

        // Reference months 01 and 02 of a year varied by nanoTime, so this index history does not
        // collide with that of other runs.
        String ano = String.valueOf(2100 + System.nanoTime() % 800), base = "01/" + ano, atual = "02/" + ano;
        ok(201, "POST", "/api/indicesReajuste/GES/historicosIndice", "{\"referencia\":\"" + base + "\",\"indice\":100,\"tipoIndice\":1}");
        ok(201, "POST", "/api/indicesReajuste/GES/historicosIndice", "{\"referencia\":\"" + atual + "\",\"indice\":125,\"tipoIndice\":1}");
        String indice = ok(201, "POST", "/api/indicesReajuste/GES/indicadores", "{\"descricao\":\"IGP-M\",\"databaseContrato\":\"" + base
                + "\",\"databaseAtual\":\"" + atual + "\",\"idEmpresa\":1,\"tipoIndice\":1,\"tipoUso\":\"REE\"}");
        // Index 125 at the current reference over 100 at the contract base gives the ratio 125 /
        // 100 = 1.25000.
        assertTrue(indice.contains("\"indiceIrt\":1.25000"), indice);
    }

    @Test
    void tariffRevisionAndCashFlowTypeAreKept() throws Exception {
        String revisao = unico("Revisão");
        ok(201, "POST", "/api/pleitos/GES/revisoesTarifarias", "{\"id\":{\"idEmpresa\":1},\"descricao\":\"" + revisao + "\"}");
        assertTrue(ok(200, "GET", "/api/pleitos/GES/revisoesTarifarias", null).contains(revisao));
        String fluxo = id(ok(201, "POST", "/api/cadastrosPleitos/fluxosCaixa", "{\"descricao\":\"" + unico("Investimentos") + "\"}"));
        // Renames the cash-flow type through PUT before it is deleted.
        ok(200, "PUT", "/api/cadastrosPleitos/fluxosCaixa", "{\"id\":" + fluxo + ",\"descricao\":\"Custos operacionais\"}");
        ok(200, "DELETE", "/api/cadastrosPleitos/fluxosCaixa/" + fluxo, null);
    }

    @Test
    void roadPointIsFoundByKmAndTheCompanyMapIsServedAsKml() throws Exception {
        RodoviaCoordenada ponto = new RodoviaCoordenada();
        ponto.getId().setIdRodovia(900);
        ponto.setKilometro(new BigDecimal("87.321"));
        ponto.setLatitude(new BigDecimal("-22.951234"));
        ponto.setLongitude(new BigDecimal("-47.012345"));
        // Stores a point for road 900 at km 87.321.
        cadastroService.saveCoordenadasRodovias(1, List.of(ponto), 1, false);
        // Asking for km 87.32 on stretch 900 must return the point stored at 87.321.
        String porKm = ok(200, "GET", "/api/v1/mapas/coordenadasPorKm?idTrecho=900&km=87.32", null);
        assertTrue(porKm.contains("\"latitude\":-22.951234") && porKm.contains("\"kmCoordenada\":87.321"), porKm);
        assertTrue(ok(200, "GET", "/api/v1/mapas/GES/trechos/coordenadas", null).contains("\"lat\":-22.951234"));
        // A latitude without a longitude is rejected with 400.
        assertEquals(400, call("GET", "/api/v1/mapas/localizacaoCoordenadas?latitude=-22.9", null).statusCode());
        TrechoCidade trechoCidade = new TrechoCidade();
        // A new city with coordinates, linked below to road and stretch 900 between km 10 and 20.
        trechoCidade.setIdCidade(Integer.valueOf(id(ok(201, "POST", "/api/cidades", "{\"descricao\":\"" + unico("Cidade")
                + "\",\"uf\":\"SP\",\"latitude\":-33.4321,\"longitude\":-70.6543}"))));
        trechoCidade.setIdTrecho(900);
        trechoCidade.setIdRodovia(900);
        trechoCidade.setKmInicial(new BigDecimal("10"));
        trechoCidade.setKmFinal(new BigDecimal("20"));
        cadastroService.saveTrechoCidade(trechoCidade, 1);
        String local = ok(200, "GET", "/api/v1/mapas/localizacaoCoordenadas?latitude=-33.4321&longitude=-70.6543", null);
        // Looking up the city's coordinates must give road 900 at km 15.000, halfway between km 10
        // and 20.
        assertTrue(local.contains("\"idRodovia\":900") && local.contains("\"km\":15.000"), local);

        MapaKmlData mapa = new MapaKmlData();
        mapa.setIdEmpresa(1);
        mapa.setDescricao("Malha");
        mapa.setKmlData("<kml><Placemark><name>SP-065</name><Point><coordinates>-47.01,-22.95,0</coordinates></Point></Placemark></kml>");
        cadastroService.saveKmlData(mapa, "admin");
        // The company map is served as raw KML, starting with the kml element, from a path outside
        // /api.
        assertTrue(ok(200, "GET", "/mapsKmlData?empresa=GES", null).matches("(?s)<kml>.*<coordinates>.*"));
        // Asking with demand 999999 answers 400, and so does asking for company TST.
        assertEquals(400, call("GET", "/mapsKmlData?empresa=GES&idDemanda=999999", null).statusCode());
        assertEquals(400, call("GET", "/mapsKmlData?empresa=TST", null).statusCode());
    }
}
