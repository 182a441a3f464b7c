/*
 * Checks the /api/core configuration endpoints over HTTP. JdbcTemplate seeds a screen
 * configuration, and the repository path tells the test where to place a background image. Several
 * tests change company reference codes through the same POST. One test replaces the shared token
 * with that of a new non-administrator user before its requests. The lock test takes one key
 * through take, refusal, update and release, in that order.
 */
package br.com.galmetec.gesconsys.rest.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.galmetec.gesconsys.rest.ApiTest;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * System configuration, dictionaries and record locks through /api/core.
 */
class CoreRestServicesTest extends ApiTest {

    /**
     * Root of the file repository; the background image is written under its ges/img folder.
     */
    @Value("${infra.repo.path}")
    String repositorio;

    @Autowired
    JdbcTemplate jdbc;

    @Test
    void companyRefCodeIsSavedAndTheDefaultLogoServed() throws Exception {
        String rotulo = unico("Gescon");
        ok(201, "POST", "/api/core/refCodes/GES", "{\"refName\":\"EMAIL.USERLABEL_CRP\",\"value\":\"" + rotulo + "\"}");
        assertTrue(ok(200, "GET", "/api/core/refCodes/GES", null).contains(rotulo));

        // The token is cleared so that the logo list is requested without the administrator's
        // token.
        token = null;
        // The answer must be a JSON array whose first entry is company GES with a non-empty image.
        assertTrue(ok(200, "GET", "/api/downloads/logomarcas", null).matches("(?s)\\[\\{\"empresa\":\"GES\",\"imagem\":\".+"));
    }

    @Test
    void restrictedRefCodesAreLeftOutForAUserWhoIsNotAdministrator() throws Exception {
        String login = "usr" + System.nanoTime();
        // A normal user, neither administrator nor blocked, in group 91 and company 1.
        ok(200, "POST", "/api/usuarios/usuario", "{\"login\":\"" + login + "\",\"usuario\":{\"login\":\"" + login + "\",\"nome\":\"Usuário Teste\","
                + "\"email\":\"" + login + "@example.com\",\"tipo\":\"N\"},\"perfil\":{\"senha\":\"Senha#1\",\"bloqueado\":0,\"administrador\":0},"
                + "\"grupos\":[{\"id\":{\"idGrupoUsuario\":91}}],\"empresas\":[{\"id\":{\"idEmpresa\":1}}]}");
        // Logs in as that user and keeps the token value from the auth response.
        token = ok(200, "POST", "/api/auth", "{\"userName\":\"" + login + "\",\"password\":\"Senha#1\"}").replaceAll(".*\"token\":\"([^\"]+)\".*", "$1");
        for (String caminho : new String[] {"/api/core/refCodes/GES", "/api/core/refCodes/globals"}) {
            // Sent directly so that the X-FROM-MICROSERVICE header goes along with the new user's
            // token.
            String codigos = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + caminho))
                    .header("Authorization", "Bearer " + token).header("X-FROM-MICROSERVICE", "SCHEDULER").build(),
                    HttpResponse.BodyHandlers.ofString()).body();
            // Both the company list and the global list must hold IBGE.ANO_PIB and must leave out
            // INFRA.MAXIMO_TENTATIVAS_LOGIN.
            assertTrue(codigos.contains("\"refName\":\"IBGE.ANO_PIB\"") && !codigos.contains("\"refName\":\"INFRA.MAXIMO_TENTATIVAS_LOGIN\""), codigos);
        }
    }

    @Test
    void dictionaryOfAModuleDescribesItsEntities() throws Exception {
        assertTrue(ok(200, "GET", "/api/core/dicionarios/CRP/correspondencia", null).contains("\"name\":\"assunto\""));
        // The exact semicolon-separated module list of company GES.
        assertEquals("CAD;SEG;GED;CRP;PLT;MAM;DEM;DFD;OBR;RLI;CSV;NTF", ok(200, "GET", "/api/core/GES/modulos", null));
    }

    @Test
    void integrationsOfAModuleAndTheDefaultCompanysBackgroundAreServed() throws Exception {
        // The integration list is a JSON array carried as the string value of a reference code, so
        // its quotes reach the server escaped.
        String integracoes = "[{\\\"id\\\":1,\\\"modulo\\\":\\\"CRP\\\",\\\"chave\\\":\\\"kartado\\\",\\\"nomeCampo\\\":\\\"inventario\\\"},"
                + "{\\\"id\\\":2,\\\"modulo\\\":\\\"DEM\\\",\\\"chave\\\":\\\"sei\\\",\\\"nomeCampo\\\":\\\"processo\\\"}]";
        ok(201, "POST", "/api/core/refCodes/GES", "{\"refName\":\"API.INTEGRACAO_EXTERNA\",\"value\":\"" + integracoes + "\"}");
        String crp = ok(200, "GET", "/api/core/integracoes/GES/CRP/kartado", null);
        // Filtering by module CRP and key kartado keeps only the first entry.
        assertTrue(crp.contains("\"nomeCampo\":\"inventario\"") && !crp.contains("processo"), crp);

        byte[] imagem = ("background " + System.nanoTime()).getBytes();
        // Creates ges/img under the repository and writes content that varies per run as
        // background.png.
        Files.write(Files.createDirectories(Path.of(repositorio, "ges", "img")).resolve("background.png"), imagem);
        ok(201, "POST", "/api/core/refCodes/GES", "{\"refName\":\"INFRA.BACKGROUND_EMPRESA\",\"value\":\"background.png\"}");
        ok(201, "POST", "/api/core/refCodes/GES", "{\"refName\":\"INFRA.EMPRESA_PADRAO\",\"value\":\"1\"}");
        // Requested with no bearer token.
        HttpResponse<byte[]> fundo = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/api/downloads/backgrounds"))
                .build(), HttpResponse.BodyHandlers.ofByteArray());
        // The default company code is set back to null before the assertion, so a failing
        // comparison does not leave it set for other tests.
        ok(201, "POST", "/api/core/refCodes/GES", "{\"refName\":\"INFRA.EMPRESA_PADRAO\",\"value\":null}");
        assertEquals(new String(imagem), new String(fundo.body()));
    }

    @Test
    void screenConfigurationJoinsTheRulesOfEachField() throws Exception {
        String pagina = "demandaEdit" + System.nanoTime();
        // jsonb casts carry the three rules: cpf is ignored, cep gets a mask, and cep gets a new
        // label.
        jdbc.update("INSERT INTO configuracao_interface (oid_empresa, ref_page, ref_tipo_fluxo, txt_ignore_fields, txt_mask_fields, txt_rename_fields,"
                + " dat_hor_cadastro, oid_usuario_ins) VALUES (1, ?, 'DEM', '[\"cpf\"]'::jsonb, ?::jsonb, ?::jsonb, now(), 1)", pagina,
                "[{\"key\":\"cep\",\"value\":\"99999-999\"}]", "[{\"key\":\"cep\",\"value\":\"CEP\"}]");
        String tela = ok(200, "GET", "/api/core/configuracaoTela/GES/DEM/" + pagina, null);
        // The rules for one field are joined into one object: cep carries both its mask and its
        // label, and cpf has ignoreField true.
        assertTrue(tela.contains("\"cep\":{\"disableField\":null,\"ignoreField\":null,\"mask\":\"99999-999\",\"renameLabel\":\"CEP\"}")
                && tela.contains("\"cpf\":{\"disableField\":null,\"ignoreField\":true"), tela);
        // the seed holds a row for each page the screens name, for both seeded companies
        assertTrue(ok(200, "GET", "/api/core/configuracaoTela/GES/COR/correspondenciaEdit", null).contains("\"fields\":{}"));
        assertTrue(ok(200, "GET", "/api/core/configuracaoTela/TST/COR/correspondenciaEdit", null).contains("\"fields\":{}"));
    }

    @Test
    void recordLockIsHeldByOneSessionUntilReleased() throws Exception {
        // A key varied by nanoTime, so a lock left by another run does not collide with this one.
        int chave = (int) (System.nanoTime() % 1_000_000);
        String bloqueio = "/api/core/bloqueios/GES/CRP/" + chave;
        // The first take answers 200 with the lock held by user 1.
        assertTrue(ok(200, "POST", bloqueio, null).contains("\"usuario\":{\"id\":1"));
        // Taking the held lock a second time fails with a 4xx or 5xx status.
        assertTrue(call("POST", bloqueio, null).statusCode() >= 400);
        ok(200, "PUT", bloqueio, null);
        // Released, then taken and released again, which shows the release frees the key and the
        // record is not left locked.
        ok(200, "DELETE", bloqueio, null);
        ok(200, "POST", bloqueio, null);
        ok(200, "DELETE", bloqueio, null);
    }
}
