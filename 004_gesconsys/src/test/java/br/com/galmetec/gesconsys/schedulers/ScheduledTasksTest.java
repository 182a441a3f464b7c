/*
 * Starts a local HTTP server in the class's static initializer, before the Spring context exists,
 * and points the WEB API, IBGE, login and Graph URLs at it under separate path prefixes. Every
 * request it receives is recorded in one shared list and answered by path, and every WEB API path
 * except login demands the token that login returns. Each test calls one or more task fields
 * directly and then checks the recorded requests to see what was sent where. The list is never
 * cleared, so tests read the first matching request or search the whole history rather than assume
 * a fresh start.
 */
package br.com.galmetec.gesconsys.schedulers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.galmetec.gesconsys.business.SchedulerClientService;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.temporal.TemporalAdjusters;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * The scheduler as it starts: it logs in to a local HTTP server that plays WEB and the outside
 * hosts, and each task is run as its trigger would run it.
 */
@SpringBootTest
class ScheduledTasksTest {

    /**
     * The uri keeps the query string, so prefix filters can match on query parameters; origin
     * holds the X-FROM-MICROSERVICE header, null when the header is absent.
     */
    record Req(String method, String uri, String auth, String origin, String body) {}

    /**
     * The server's handler thread writes this list while the test thread reads it, hence a
     * copy-on-write list; entries pile up across all tests of the class.
     */
    static final List<Req> REQS = new CopyOnWriteArrayList<>();
    static final HttpServer SERVER;
    static final String BASE;
    // last month's integration stored a year ago: the month matches, the year does not
    static final LocalDate ANO_PASSADO = LocalDate.now().minusMonths(13).with(TemporalAdjusters.firstDayOfMonth());

    static {
        try {
            // Port 0 lets the system pick a free port, and a backlog of 0 takes the system
            // default.
            SERVER = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        } catch (IOException e) {
            // A static initializer cannot throw the checked IOException, so it is wrapped and
            // class loading fails.
            throw new IllegalStateException(e);
        }
        // Built from the port actually bound, which is known only after create.
        BASE = "http://localhost:" + SERVER.getAddress().getPort();
        // The root context receives every path, and all routing happens inside answer.
        SERVER.createContext("/", ScheduledTasksTest::answer);
        SERVER.start();
    }

    /**
     * Spring reads these suppliers when it builds the context, so the server must already be
     * listening from the static block. The password set here is the one the first test expects in
     * the login body.
     */
    @DynamicPropertySource
    static void hosts(DynamicPropertyRegistry reg) {
        reg.add("gescon.server.api-url", () -> BASE + "/api");
        reg.add("gescon.scheduler.password", () -> "senha-sch");
        reg.add("gescon.ibge.url", () -> BASE + "/ibge");
        reg.add("gescon.azure.login.url", () -> BASE + "/login");
        reg.add("gescon.azure.graph.url", () -> BASE + "/graph");
    }

    /**
     * Reads the whole body and records the request before choosing a reply, so rejected calls
     * (401, 404) also appear in REQS. Branch order matters: the token check comes after the login
     * path and before every other /api/ path.
     */
    static void answer(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        REQS.add(new Req(ex.getRequestMethod(), ex.getRequestURI().toString(), auth,
                ex.getRequestHeaders().getFirst("X-FROM-MICROSERVICE"), body));
        String out;
        if (path.equals("/api/auth")) {
            out = "{\"token\":\"tok-1\"}";
        } else if (path.startsWith("/api/") && !"Bearer tok-1".equals(auth)) {
            reply(ex, 401, "{}");
            return;
        } else if (path.equals("/api/cidades/pib")) {
            // The IBGE test expects Campinas to end up with code 3509502, which only the
            // municipality list below supplies; here it has no code and its name carries a
            // trailing space.
            out = "[{\"id\":1,\"descricao\":\"Campinas \",\"uf\":\"SP\"},"
                    + "{\"id\":2,\"descricao\":\"Niterói\",\"uf\":\"RJ\",\"codigoIbge\":3303302}]";
        } else if (path.equals("/api/core/refCodes/globals")) {
            // The last setting holds the stored period of the last integration, with start and end
            // joined by a colon.
            out = "[" + ref("IBGE.ANO_PIB", "2021") + "," + ref("IBGE.ANO_POPULACAO", "2020") + ","
                    + ref("IBGE.API_PIB", BASE + "/ibge/agregados/5938") + "," + ref("IBGE.API_POPULACAO", BASE + "/ibge/agregados/6579") + ","
                    + ref("INFRA.SSO_CLIENT_ID", "app-1") + "," + ref("INFRA.SSO_CLIENT_SECRET", "s3cret") + ","
                    + ref("INFRA.SSO_TENANT_ID", "t1") + "," + ref("SISDEMANDA.URL_API_OPERACAO", BASE + "/sisdemanda") + ","
                    + ref("SISDEMANDA.ULT_INTEGRACAO_API_OPERACAO", ANO_PASSADO + ":" + ANO_PASSADO.with(TemporalAdjusters.lastDayOfMonth())) + "]";
        } else if (path.equals("/ibge/api/v1/localidades/estados/35/municipios")) {
            out = "[{\"id\":3550308,\"nome\":\"São Paulo\"},{\"id\":3509502,\"nome\":\"Campinas\"}]";
        } else if (path.startsWith("/ibge/agregados/")) {
            // Paths containing "/37" are answered as the PIB series (year 2021, 72345122) and all
            // others as the population series (2020, 1213792), the figures the IBGE test expects
            // for Campinas. The second locality's value gets a "0" appended, ten times as much:
            // 1213792 becomes 12137920.
            String ano = path.contains("/37") ? "2021" : "2020";
            String valor = path.contains("/37") ? "72345122" : "1213792";
            out = "[{\"id\":\"x\",\"resultados\":[{\"series\":[{\"localidade\":{\"id\":\"3509502\"},\"serie\":{\"" + ano + "\":\"" + valor
                    + "\"}},{\"localidade\":{\"id\":\"3303302\"},\"serie\":{\"" + ano + "\":\"" + valor + "0\"}}]}]}]";
        } else if (path.equals("/login/t1/oauth2/v2.0/token")) {
            out = "{\"access_token\":\"ms-1\",\"expires_in\":3599}";
        } else if (path.equals("/graph/v1.0/users") && "Bearer ms-1".equals(auth)) {
            out = "{\"value\":[{\"id\":\"u1\",\"displayName\":\"Ana\",\"userPrincipalName\":\"ana@x\",\"mail\":\"ana@x\",\"accountEnabled\":false}]}";
        } else if (path.equals("/sisdemanda/Acidente/Consultar")) {
            // Plain text rather than JSON, with one road and one count per line.
            reply(ex, 200, "text/plain", "BR-116,2\nSP-330,1\n");
            return;
        } else if (path.equals("/api/schedulers/correspondencias/ia")) {
            // A bare number instead of the "true" the other scheduler endpoints get.
            out = "3";
        } else if (path.startsWith("/api/")) {
            out = "true";
        } else {
            reply(ex, 404, "{}");
            return;
        }
        reply(ex, 200, out);
    }

    /**
     * Values go in unescaped, so they must not contain quotes or backslashes.
     */
    static String ref(String name, String value) {
        return "{\"refName\":\"" + name + "\",\"value\":\"" + value + "\"}";
    }

    static void reply(HttpExchange ex, int status, String json) throws IOException {
        reply(ex, status, "application/json", json);
    }

    /**
     * The content length is the UTF-8 byte count, which differs from the character count for names
     * such as Niterói. Closing the exchange ends the response.
     */
    static void reply(HttpExchange ex, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    /**
     * Matches the method exactly and the recorded URI by prefix, in arrival order.
     */
    static List<Req> to(String method, String uriStart) {
        return REQS.stream().filter(r -> r.method().equals(method) && r.uri().startsWith(uriStart)).collect(Collectors.toList());
    }

    @Autowired
    ScheduledTasks tasks;

    @Autowired
    SchedulerClientService client;

    @Test
    void logsInAtStartAndTasksReachTheirEndpointsWithTheToken() {
        // This test calls no login itself, so it checks the first recorded one for its origin
        // header and its credentials.
        Req login = to("POST", "/api/auth").get(0);
        assertEquals("SCHEDULER", login.origin());
        assertTrue(login.body().contains("\"userName\":\"scheduler\"") && login.body().contains("\"password\":\"senha-sch\""), login.body());

        // Each task field is called directly instead of waiting for its trigger.
        tasks.executeDailyLicencasTask.run();
        tasks.enriquecerCorrespIATask.run();
        tasks.checkKartadoPendenciasTask.run();
        tasks.checkDocusignStatusTask.run();
        for (String uri : List.of("/api/schedulers/mails/daily/licencas", "/api/schedulers/correspondencias/ia",
                "/api/schedulers/kartado/pendencias", "/api/schedulers/docusign/status")) {
            // get(0) takes the first call to each endpoint and throws if none was made.
            assertEquals("Bearer tok-1", to("POST", uri).get(0).auth(), uri);
        }
    }

    @Test
    void ibgeUpdateSavesEachCityWithItsCodeAndFigures() {
        tasks.updateDadosIbgeTask.run();

        List<Req> saves = to("POST", "/api/cidades");
        assertTrue(saves.stream().allMatch(r -> "Bearer tok-1".equals(r.auth())));
        // Assumes the two city saves are the last two POSTs under this prefix, in either order.
        String campinas = saves.get(saves.size() - 1).body().contains("Campinas") ? saves.get(saves.size() - 1).body()
                : saves.get(saves.size() - 2).body();
        assertTrue(campinas.contains("\"codigoIbge\":3509502"), campinas);
        assertTrue(campinas.contains("\"pib\":72345122"), campinas);
        assertTrue(campinas.contains("\"habitantes\":1213792"), campinas);
        // Ten times Campinas's population, taken from the entry with Niterói's code.
        assertTrue(saves.stream().anyMatch(r -> r.body().contains("\"habitantes\":12137920")));
    }

    @Test
    void roadIndicatorsLoadTheSettingsThenAskSisDemandaForLastMonth() {
        // Clears the client's refCodes field so this run has to read the globals again instead of
        // reusing what an earlier test loaded.
        ReflectionTestUtils.setField(client, "refCodes", null);
        tasks.updateIndicadoresRodoviasTask.run();

        LocalDate inicio = LocalDate.now().minusMonths(1).with(TemporalAdjusters.firstDayOfMonth());
        LocalDate fim = inicio.with(TemporalAdjusters.lastDayOfMonth());
        // The query carries last month's first and last day, and exactly one such request is
        // expected.
        assertEquals(1, to("GET", "/sisdemanda/Acidente/Consultar?dt_inicio=" + inicio + "&dt_fim=" + fim).size());
    }

    @Test
    void azureSyncSendsTheGraphUsersToWeb() {
        tasks.updateUsuariosInativosSSOTask.run();

        // The client-credentials form sent to the tenant t1 token path, built from the SSO
        // settings in the globals.
        String form = to("POST", "/login/t1/oauth2/v2.0/token").get(0).body();
        assertTrue(form.contains("client_id=app-1") && form.contains("client_secret=s3cret")
                && form.contains("grant_type=client_credentials"), form);
        // The Graph users, including accountEnabled false, must reach WEB with WEB's token, not
        // the Graph token.
        Req put = to("PUT", "/api/usuarios/informacoesSSO").get(0);
        assertEquals("Bearer tok-1", put.auth());
        assertTrue(put.body().contains("\"mail\":\"ana@x\"") && put.body().contains("\"accountEnabled\":false"), put.body());
    }
}
