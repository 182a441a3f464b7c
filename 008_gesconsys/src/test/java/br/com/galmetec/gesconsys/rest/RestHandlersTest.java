package br.com.galmetec.gesconsys.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

/**
 * Handlers that could not be served as first written: the scheduler's e-mail list and monthly
 * obligations mail, the bulk GED download body and the removal of a demand's responsible.
 */
class RestHandlersTest extends ApiTest {

    private String sigla() throws Exception {
        return call("GET", "/api/empresas/all", null).body().replaceFirst("(?s).*?\"sigla\":\"([^\"]+)\".*", "$1");
    }

    @Test
    void schedulerListsPendingEmails() throws Exception {
        HttpResponse<String> resp = call("GET", "/api/schedulers/emails", null);
        assertEquals(200, resp.statusCode(), resp.body());
        assertTrue(resp.body().startsWith("["), resp.body());
    }

    @Test
    void schedulerGeneratesMonthlyObligationsMail() throws Exception {
        HttpResponse<String> resp = call("POST", "/api/schedulers/mails/monthly/obrigacoes", null);
        assertEquals(200, resp.statusCode(), resp.body());
        assertEquals("true", resp.body());
    }

    @Test
    void bulkDownloadReadsTheUuidListFromTheBody() throws Exception {
        // an empty list reaches the handler's own check
        HttpResponse<String> resp = call("POST", "/api/ged/download/" + sigla() + "/anexos", "[]");
        assertEquals(400, resp.statusCode(), resp.body());
    }

    @Test
    void removingAnAbsentResponsibleOfADemandChangesNothing() throws Exception {
        HttpResponse<String> resp = call("DELETE", "/api/demandas/" + sigla() + "/responsaveis/1/999999/1", null);
        assertEquals(200, resp.statusCode(), resp.body());
        assertEquals("true", resp.body());
    }
}
