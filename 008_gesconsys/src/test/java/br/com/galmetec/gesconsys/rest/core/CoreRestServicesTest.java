package br.com.galmetec.gesconsys.rest.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.galmetec.gesconsys.rest.ApiTest;

import org.junit.jupiter.api.Test;

/**
 * System configuration, dictionaries and record locks through /api/core (J10-J12).
 */
class CoreRestServicesTest extends ApiTest {

    @Test
    void companyRefCodeIsSavedAndTheDefaultLogoServed() throws Exception {
        String rotulo = unico("Gescon");
        ok(201, "POST", "/api/core/refCodes/GES", "{\"refName\":\"EMAIL.USERLABEL_CRP\",\"value\":\"" + rotulo + "\"}");
        assertTrue(ok(200, "GET", "/api/core/refCodes/GES", null).contains(rotulo));

        token = null;
        assertTrue(ok(200, "GET", "/api/downloads/logomarcas", null).matches("(?s)\\[\\{\"empresa\":\"GES\",\"imagem\":\".+"));
    }

    @Test
    void dictionaryOfAModuleDescribesItsEntities() throws Exception {
        assertTrue(ok(200, "GET", "/api/core/dicionarios/CRP/correspondencia", null).contains("\"name\":\"assunto\""));
        assertEquals("CAD;SEG;GED;CRP;PLT;MAM;DEM;DFD;OBR;RLI;CSV;NTF", ok(200, "GET", "/api/core/GES/modulos", null));
    }

    @Test
    void recordLockIsHeldByOneSessionUntilReleased() throws Exception {
        int chave = (int) (System.nanoTime() % 1_000_000);
        String bloqueio = "/api/core/bloqueios/GES/CRP/" + chave;
        assertTrue(ok(200, "POST", bloqueio, null).contains("\"usuario\":{\"id\":1"));
        assertTrue(call("POST", bloqueio, null).statusCode() >= 400);
        ok(200, "PUT", bloqueio, null);
        ok(200, "DELETE", bloqueio, null);
        ok(200, "POST", bloqueio, null);
        ok(200, "DELETE", bloqueio, null);
    }
}
