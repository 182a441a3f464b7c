/*
 * One HTTP test that creates an external entity with its sector and responsible person for the
 * first company in the listing. It then checks that the entity shows up in the company's entity
 * list. A second identical POST must be refused.
 */
package br.com.galmetec.gesconsys.rests.geral;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

import br.com.galmetec.gesconsys.rest.ApiTest;

/** An external entity created with its sector and responsible is listed for the company, and a repeated name is refused. */
class EntidadesRestServicesTest extends ApiTest {

    @Test
    void entityWithSectorAndResponsibleIsListedForTheCompany() throws Exception {
        // The first "sigla" in the company listing becomes the path segment for the entity routes.
        String sigla = call("GET", "/api/empresas", null).body().replaceAll("(?s).*?\"sigla\":\"([^\"]+)\".*", "$1");

        // The nanoTime suffix keeps the entity name unique per run, so the duplicate check only
        // collides with this run's own row.
        String nome = "Entidade Teste " + System.nanoTime();
        String payload = "{\"nomeEntidade\":\"" + nome + "\",\"siglaSetor\":\"JUR\",\"descricaoSetor\":\"Jurídico\","
                + "\"nomeResponsavel\":\"Maria Teste\",\"emailResponsavel\":\"maria.teste@example.com\"}";
        HttpResponse<String> saved = call("POST", "/api/entidades/" + sigla + "/entidadeSetorResponsavel", payload);
        assertEquals(200, saved.statusCode(), saved.body());

        HttpResponse<String> lista = call("GET", "/api/entidades/" + sigla, null);
        assertEquals(200, lista.statusCode(), lista.body());
        assertTrue(lista.body().contains(nome), lista.body());

        // Posting the same payload again must fail with any 4xx or 5xx status.
        HttpResponse<String> repetida = call("POST", "/api/entidades/" + sigla + "/entidadeSetorResponsavel", payload);
        assertTrue(repetida.statusCode() >= 400, repetida.statusCode() + " " + repetida.body());
    }
}
