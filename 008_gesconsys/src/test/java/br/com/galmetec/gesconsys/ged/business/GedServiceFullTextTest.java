package br.com.galmetec.gesconsys.ged.business;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.galmetec.gesconsys.beans.ged.Anexo;
import br.com.galmetec.gesconsys.beans.ged.AnexoConteudo;
import br.com.galmetec.gesconsys.beans.geral.Empresa;
import br.com.galmetec.gesconsys.business.CoreService;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/**
 * A document uploaded to WEB's GED, once its text is stored and reindexed as EXT asks, is found by
 * a full-text search for a word of it; nothing outside the GED links to it yet.
 */
@SpringBootTest
class GedServiceFullTextTest {

    @Autowired
    GedService gedService;
    @Autowired
    CoreService coreService;

    @Test
    void documentoEnviadoEAchadoPelaBuscaTextual() {
        Empresa empresa = coreService.findEmpresas(null, null).get(0);
        byte[] bytes = "Laudo de conservacao da pavimentacao".getBytes(StandardCharsets.UTF_8);
        Anexo anexo = gedService.createAnexo(empresa.getId(), "GED", "busca", "laudo.txt", null, null, "laudo.txt",
                "text/plain", (long) bytes.length, new ByteArrayInputStream(bytes), null, LocalDateTime.now());
        // its own content and permission rows are no links that would keep it from being removed
        assertEquals(0, gedService.contarVinculosAnexo(empresa.getId(), anexo.getId().getIdAnexo()));

        AnexoConteudo conteudo = new AnexoConteudo();
        conteudo.getId().setIdEmpresa(empresa.getId());
        conteudo.getId().setIdAnexo(anexo.getId().getIdAnexo());
        conteudo.setConteudo("Laudo de conservacao da pavimentacao");
        gedService.updateMetadata(conteudo, Boolean.TRUE);

        List<Anexo> achados = gedService.fullSearch(empresa.getId(), "pavimentacao", null, null, null, 50, null);
        assertTrue(achados.stream().anyMatch(achado -> achado.getId().equals(anexo.getId())), achados.toString());
    }

    @Test
    void arvoreDeHierarquiasMostraSoAsPastasDaEmpresa() {
        List<Empresa> empresas = coreService.findEmpresas(null, null);
        Integer idEmpresa = empresas.get(0).getId();
        Integer idOutra = empresas.get(1).getId();
        byte[] bytes = "Planta do trecho".getBytes(StandardCharsets.UTF_8);
        gedService.createAnexo(idEmpresa, "GED", "arvore", "planta.txt", "Projetos da empresa", null, "planta.txt",
                "text/plain", (long) bytes.length, new ByteArrayInputStream(bytes), null, LocalDateTime.now());
        gedService.createAnexo(idOutra, "GED", "arvore", "planta.txt", "Projetos da outra empresa", null, "planta.txt",
                "text/plain", (long) bytes.length, new ByteArrayInputStream(bytes), null, LocalDateTime.now());

        Map<String, Long> arvore = gedService.findByHierarquia(idEmpresa);
        assertTrue(arvore.containsKey("Projetos da empresa"), arvore.toString());
        assertFalse(arvore.containsKey("Projetos da outra empresa"), arvore.toString());
    }
}
