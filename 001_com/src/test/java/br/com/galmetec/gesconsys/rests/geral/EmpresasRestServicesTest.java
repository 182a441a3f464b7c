/*
 * Two HTTP tests over the company endpoints that both work by changing the token field inherited
 * from ApiTest. The first test clears the token to get a 401 and then restores it. It reads the
 * first company's sigla and id from the listing and runs a create, list, reject and delete cycle
 * on that company's locations. The second test creates a fresh user, logs in as that user, and
 * expects both user-listing routes to refuse it.
 */
package br.com.galmetec.gesconsys.rests.geral;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

import br.com.galmetec.gesconsys.rest.ApiTest;

/** The companies of the logged user, and a location added, listed and removed through /api/v1/empresas. */
class EmpresasRestServicesTest extends ApiTest {

    @Test
    void locationOfTheUsersCompanyIsSavedListedAndDeleted() throws Exception {
        // The session token is kept so that it can be put back after the anonymous request below
        // gets its 401.
        String sessao = token;
        token = null;
        assertEquals(401, call("GET", "/api/empresas", null).statusCode());
        token = sessao;
        HttpResponse<String> empresas = call("GET", "/api/empresas", null);
        assertEquals(200, empresas.statusCode(), empresas.body());
        // The non-greedy regex keeps the first "sigla" value in the body. If nothing matches,
        // replaceAll returns the whole body unchanged, and the URLs below are built from it.
        String sigla = empresas.body().replaceAll("(?s).*?\"sigla\":\"([^\"]+)\".*", "$1");
        // The first numeric "id" field in the listing is taken as the company id for the location
        // payload.
        String idEmpresa = empresas.body().replaceAll("(?s).*?\"id\":(\\d+).*", "$1");

        // The nanoTime suffix makes the description unique, so the contains checks only match the
        // row created by this run.
        String descricao = "Praça de teste " + System.nanoTime();
        HttpResponse<String> saved = call("POST", "/api/v1/empresas/" + sigla + "/locais",
                "{\"idEmpresa\":" + idEmpresa + ",\"sigla\":\"PTS\",\"descricao\":\"" + descricao + "\",\"tipo\":\"PRACA\"}");
        assertEquals(201, saved.statusCode(), saved.body());
        String idLocal = saved.body().replaceAll("(?s).*?\"id\":(\\d+).*", "$1");

        HttpResponse<String> locais = call("GET", "/api/v1/empresas/" + sigla + "/locais", null);
        assertEquals(200, locais.statusCode(), locais.body());
        assertTrue(locais.body().contains(descricao), locais.body());

        // The same POST without "tipo" must be refused with 400.
        HttpResponse<String> semTipo = call("POST", "/api/v1/empresas/" + sigla + "/locais",
                "{\"idEmpresa\":" + idEmpresa + ",\"sigla\":\"X\",\"descricao\":\"X\"}");
        assertEquals(400, semTipo.statusCode(), semTipo.body());

        // Deletion uses the singular "local" route with the id captured from the 201 response.
        HttpResponse<String> deleted = call("DELETE", "/api/v1/empresas/" + sigla + "/local/" + idLocal, null);
        assertEquals(200, deleted.statusCode(), deleted.body());
        // After the delete, the listing must no longer contain this run's description.
        assertTrue(!call("GET", "/api/v1/empresas/" + sigla + "/locais", null).body().contains(descricao));
    }

    @Test
    void companyUsersAreListedOnlyWithTheCompaniesPermission() throws Exception {
        // With the default token, user 1 must appear in the GES company's user list.
        assertTrue(ok(200, "GET", "/api/empresas/GES/usuarios", null).contains("\"idUsuario\":1}"));
        String login = "usr" + System.nanoTime();
        // The new user is tied to company 1 and group 91, and the test expects this user to lack
        // the companies permission.
        ok(200, "POST", "/api/usuarios/usuario", "{\"login\":\"" + login + "\",\"usuario\":{\"login\":\"" + login + "\",\"nome\":\"Usuário Teste\","
                + "\"email\":\"" + login + "@example.com\",\"tipo\":\"N\"},\"perfil\":{\"senha\":\"Senha#1\",\"bloqueado\":0,\"administrador\":0},"
                + "\"grupos\":[{\"id\":{\"idGrupoUsuario\":91}}],\"empresas\":[{\"id\":{\"idEmpresa\":1}}]}");
        // From here on, every call in this test carries the new user's token, taken from the auth
        // response by regex.
        token = ok(200, "POST", "/api/auth", "{\"userName\":\"" + login + "\",\"password\":\"Senha#1\"}").replaceAll(".*\"token\":\"([^\"]+)\".*", "$1");
        // The legacy route and the v1 route must both answer 401 for this user.
        assertEquals(401, call("GET", "/api/empresas/GES/usuarios", null).statusCode());
        assertEquals(401, call("GET", "/api/v1/empresas/GES/usuarios", null).statusCode());
    }
}
