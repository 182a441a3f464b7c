/*
 * Exercises user administration as the caller behind the inherited `token`, which some tests
 * replace to act as another user. Users are created by posting a nested request of `usuario`,
 * `perfil`, `grupos` and `empresas` to one endpoint, and their ids are cut from the answer by
 * regex. Further tests cover a group's module permissions, the company audit trail for a date
 * range, and an avatar upload whose returned URL must serve the uploaded bytes back.
 */
package br.com.galmetec.gesconsys.rest.seguranca;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.galmetec.gesconsys.rest.ApiTest;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.LocalDate;

import org.junit.jupiter.api.Test;

/**
 * Users, group permissions, the audit trail and the profile's avatar through /api/usuarios.
 */
class UsuariosRestServicesTest extends ApiTest {

    @Test
    void userCreatedByTheAdministratorLogsInWithItsPassword() throws Exception {
        String login = "usr" + System.nanoTime();
        // The `(?s)` replace keeps only the digits after the first `"idUsuario":`. For example,
        // `{"usuario":{"idUsuario":42,...}}` gives "42". If the field were missing, the whole body
        // would come back unchanged.
        String id = ok(200, "POST", "/api/usuarios/usuario", "{\"login\":\"" + login + "\",\"usuario\":{\"login\":\"" + login + "\",\"nome\":\"Usuário Teste\","
                + "\"email\":\"" + login + "@example.com\",\"tipo\":\"N\"},\"perfil\":{\"senha\":\"Senha#1\",\"bloqueado\":0,\"administrador\":0},"
                + "\"grupos\":[{\"id\":{\"idGrupoUsuario\":91}}],\"empresas\":[{\"id\":{\"idEmpresa\":1}}]}").replaceFirst("(?s).*?\"idUsuario\":(\\d+).*", "$1");
        // the record loaded and saved back as it is keeps its groups
        String salvo = ok(200, "GET", "/api/usuarios/" + id + "/usuario/saved", null).replaceFirst("\"login\":null", "\"login\":\"admin\"");
        // Both the save answer and a fresh read must still list group 91.
        assertTrue(ok(200, "POST", "/api/usuarios/usuario", salvo).contains("\"idGrupoUsuario\":91"));
        assertTrue(ok(200, "GET", "/api/usuarios/" + id + "/usuario/saved", null).contains("\"idGrupoUsuario\":91"));
        token = null;
        // With the token cleared, the new user's own password must log in, and a wrong one must
        // answer 401.
        ok(200, "POST", "/api/auth", "{\"userName\":\"" + login + "\",\"password\":\"Senha#1\"}");
        assertEquals(401, call("POST", "/api/auth", "{\"userName\":\"" + login + "\",\"password\":\"outra\"}").statusCode());
    }

    @Test
    void anOrdinaryUserSavesNoOtherUser() throws Exception {
        // Uses positional specifiers. %1$s is the request login. %2$s is the module as raw JSON,
        // so either a quoted string or null. %3$s is `usuario.id`, %4$s is the user's login and
        // e-mail prefix, and %5$s is `perfil.idUsuario`. A null argument prints as null, which is
        // valid JSON.
        String pedido = "{\"login\":\"%1$s\",\"modulo\":%2$s,\"usuario\":{\"id\":%3$s,\"login\":\"%4$s\",\"nome\":\"Usuário Teste\",\"email\":\"%4$s@example.com\",\"tipo\":\"N\"},"
                + "\"perfil\":{\"idUsuario\":%5$s,\"senha\":\"Senha#1\",\"bloqueado\":0,\"administrador\":0},\"grupos\":[{\"id\":{\"idGrupoUsuario\":91}}],\"empresas\":[{\"id\":{\"idEmpresa\":1}}]}";
        // Three `nanoTime` calls in a row give three different logins.
        String comum = "usr" + System.nanoTime(), outro = "usr" + System.nanoTime(), novo = "usr" + System.nanoTime();
        String idComum = ok(200, "POST", "/api/usuarios/usuario", String.format(pedido, comum, null, null, comum, null)).replaceFirst("(?s).*?\"idUsuario\":(\\d+).*", "$1");
        String idOutro = ok(200, "POST", "/api/usuarios/usuario", String.format(pedido, outro, null, null, outro, null)).replaceFirst("(?s).*?\"idUsuario\":(\\d+).*", "$1");
        // From here the test acts as the ordinary user, whose token is cut from the login answer.
        token = ok(200, "POST", "/api/auth", "{\"userName\":\"" + comum + "\",\"password\":\"Senha#1\"}").replaceAll(".*\"token\":\"([^\"]+)\".*", "$1");

        // whatever module or login the request names
        assertEquals(400, call("POST", "/api/usuarios/usuario", String.format(pedido, novo, "\"MAM\"", null, novo, null)).statusCode());
        // Saving another user's record with that user's login and ids is refused with 400.
        assertEquals(400, call("POST", "/api/usuarios/usuario", String.format(pedido, comum, "\"COR\"", idOutro, outro, idOutro)).statusCode());
        // Changing its own password while the profile names another user's id is refused with 400.
        assertEquals(400, call("PUT", "/api/usuarios/" + comum + "/alterarSenha", String.format(pedido, comum, null, idComum, comum, idOutro)).statusCode());
        // its own record it saves
        ok(200, "POST", "/api/usuarios/usuario", String.format(pedido, comum, "\"COR\"", idComum, comum, idComum));
    }

    @Test
    void groupPermissionsOfAModuleAreSavedAndListed() throws Exception {
        String modulos = ok(200, "GET", "/api/usuarios/permissoes/all", null);
        // Finds the id of the module named CIDADES. The pattern needs `id` directly before `nome`
        // in the JSON.
        String idModulo = modulos.replaceFirst("(?s).*?\\{\"id\":(\\d+),\"nome\":\"CIDADES\".*", "$1");
        // Grants group 91 that module under CAD. The group's permission list must then include it,
        // and an empty list is refused with 400.
        ok(200, "POST", "/api/usuarios/permissoesAcesso/91/CAD", "[{\"id\":{\"idGrupoUsuario\":91,\"idModulo\":" + idModulo + "},"
                + "\"modulo\":{\"id\":" + idModulo + ",\"modulo\":\"CAD\"}}]");
        assertTrue(ok(200, "GET", "/api/usuarios/91/permissoes", null).contains("\"idModulo\":" + idModulo));
        assertEquals(400, call("POST", "/api/usuarios/permissoesAcesso/91/CAD", "[]").statusCode());
    }

    @Test
    void loginsAndRecordedEventsAreInTheCompanyAudit() throws Exception {
        String evento = unico("Evento de auditoria");
        // Records a custom event for user 1, with a unique description to search for.
        ok(200, "POST", "/api/usuarios/auditoria", "{\"idEmpresa\":1,\"descricao\":\"" + evento + "\",\"idUsuario\":1,\"tipo\":1,\"ipAcesso\":\"127.0.0.1\"}");
        // `LocalDate` prints as yyyy-MM-dd, so both ends of the range are today.
        String hoje = "/api/usuarios/GES/auditorias?dataInicial=" + LocalDate.now() + "&dataFinal=" + LocalDate.now();
        String auditoria = ok(200, "GET", hoje, null);
        assertTrue(auditoria.contains(evento), auditoria);
        // A successful login of admin must also be listed in today's trail.
        assertTrue(auditoria.contains("Login com sucesso, usuário 'admin'"));
        // `replace` swaps both dates to yesterday, and that range must not contain the event
        // recorded today.
        assertFalse(ok(200, "GET", hoje.replace("=" + LocalDate.now(), "=" + LocalDate.now().minusDays(1)), null).contains(evento));
        // a refusal answers with its reason
        assertTrue(call("GET", "/api/usuarios/XYZ/auditorias", null).body().contains("Empresa não encontrada."));
    }

    @Test
    void anUploadedAvatarIsServedAtItsUrl() throws Exception {
        String limite = "----gescon" + System.nanoTime();
        // The part named avatar declares image/png but carries plain text, so the bytes served
        // back can be compared as a string.
        String corpo = "--" + limite + "\r\nContent-Disposition: form-data; name=\"avatar\"; filename=\"foto.png\"\r\nContent-Type: image/png\r\n\r\n"
                + "imagem de teste\r\n--" + limite + "--\r\n";
        // The profile update answer is used without a status check; only its `avatarUrl` is read.
        String perfil = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/api/usuarios/info"))
                .header("Authorization", "Bearer " + token).header("Content-Type", "multipart/form-data; boundary=" + limite)
                .PUT(HttpRequest.BodyPublishers.ofString(corpo)).build(), HttpResponse.BodyHandlers.ofString()).body();
        // Without `(?s)` the pattern assumes a single-line body. The URL is then requested as a
        // path on the same server and must return the uploaded text.
        String url = perfil.replaceFirst(".*\"avatarUrl\":\"([^\"]+)\".*", "$1");
        assertEquals("imagem de teste", ok(200, "GET", url, null));
    }
}
