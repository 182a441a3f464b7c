package br.com.galmetec.gesconsys.scratch;

import br.com.galmetec.gesconsys.beans.documentos.AssinaturaDigitalItem;
import br.com.galmetec.gesconsys.beans.documentos.AssinaturaDigitalItemPK;
import br.com.galmetec.gesconsys.beans.documentos.AssinaturaEnvelope;
import br.com.galmetec.gesconsys.beans.federacao.*;
import br.com.galmetec.gesconsys.beans.kartado.*;
import br.com.galmetec.gesconsys.business.dao.documento.AssinaturaEnvelopeDAO;
import br.com.galmetec.gesconsys.business.helper.federacao.FederacaoApiClient;
import br.com.galmetec.gesconsys.business.services.DocusignService;
import br.com.galmetec.gesconsys.business.services.KartadoService;
import br.com.galmetec.gesconsys.dao.seguranca.UsuarioDAO;
import br.com.galmetec.gesconsys.helpers.DocumentoExtratorService;
import br.com.galmetec.gesconsys.helpers.ProvedorIAService;
import com.docusign.esign.client.ApiClient;
import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import org.apache.pdfbox.pdmodel.*;
import org.apache.pdfbox.pdmodel.font.*;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest(properties = {"docusign.rest.base-path=https://localhost:8443/docusign/restapi",
        "gemini.api.url=http://localhost:8090/gemini/v1beta/models/gemini-2.5-flash:generateContent?key=",
        "gemini.api.key=gescon-gemini-key", "gemini.api.enabled=true"})
class ScratchHostsRunTest {
    @Autowired DocusignService docusign;
    @Autowired AssinaturaEnvelopeDAO envelopeDAO;
    @Autowired UsuarioDAO usuarioDAO;
    @Autowired DocumentoExtratorService extrator;
    @Autowired ProvedorIAService ia;
    @Autowired FederacaoApiClient fed;
    @Autowired KartadoService kartado;

    static byte[] pdf(String... linhas) throws Exception {
        try (PDDocument doc = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            PDPage p = new PDPage(); doc.addPage(p);
            try (PDPageContentStream cs = new PDPageContentStream(doc, p)) {
                cs.beginText(); cs.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 11); cs.newLineAtOffset(50, 740); cs.setLeading(15);
                for (String l : linhas) { cs.showText(l); cs.newLine(); }
                cs.endText();
            }
            doc.save(out); return out.toByteArray();
        }
    }

    @Test
    void run() throws Exception {
        if (true) { try { j31(); } catch (Throwable t) { System.out.println("J31 FAIL " + t); t.printStackTrace(System.out); } return; }
        try { j27(); } catch (Throwable t) { System.out.println("J27 FAIL " + t); t.printStackTrace(System.out); }
        try { j34(); } catch (Throwable t) { System.out.println("J34 FAIL " + t); t.printStackTrace(System.out); }
        try { j42(); } catch (Throwable t) { System.out.println("J42 FAIL " + t); t.printStackTrace(System.out); }
        try { j35(); } catch (Throwable t) { System.out.println("J35 FAIL " + t); t.printStackTrace(System.out); }
    }

    void j31() throws Exception {
        ApiClient c = docusign.createClient(1);
        String tok = docusign.generateToken(c, 1);
        c.setAccessToken(tok, 180000L);
        c.addDefaultHeader("Authorization", "Bearer " + tok);
        System.out.println("J31 templates " + docusign.getTemplates(c).size());
        List<String> env = docusign.sendDocumentForSignature(c, 1, "77", "e1e1e1e1-0000-4000-8000-0000000000t1", "carta.pdf", "pdf", pdf("Carta resposta", "\\sig1\\"));
        System.out.println("J31 envelope " + env);
        AssinaturaEnvelope ae = new AssinaturaEnvelope();
        ae.setIdEmpresa(1); ae.setUuidEnvelope(env.get(0)); ae.setDatHorCriacao(LocalDateTime.now()); ae.setStatus("P"); ae.setDocumento(Integer.valueOf(env.get(1)));
        envelopeDAO.save(ae);
        AssinaturaDigitalItem item = new AssinaturaDigitalItem();
        item.setId(new AssinaturaDigitalItemPK());
        item.setIdResponsavel(1);
        int n = docusign.addSignersToEnvelope(c, 1, 77, env.get(0), List.of(item));
        var u = usuarioDAO.getById(1);
        String url = docusign.generateRecipientView(c, 1, env.get(0), 1, u.getNome(), u.getEmail(), "http://localhost:8084/retorno");
        System.out.println("J31 signers " + n + " view " + url);
        javax.net.ssl.SSLContext ssl = javax.net.ssl.SSLContext.getInstance("TLS");
        ssl.init(null, new javax.net.ssl.TrustManager[] {new javax.net.ssl.X509TrustManager() {
            public void checkClientTrusted(java.security.cert.X509Certificate[] c, String a) {}
            public void checkServerTrusted(java.security.cert.X509Certificate[] c, String a) {}
            public java.security.cert.X509Certificate[] getAcceptedIssuers() { return new java.security.cert.X509Certificate[0]; }}}, null);
        HttpResponse<String> r = HttpClient.newBuilder().sslContext(ssl).build().send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString());
        System.out.println("J31 signing " + r.statusCode() + " -> " + r.headers().firstValue("Location"));
        System.out.println("J31 status " + docusign.atualizaStatusEnvelope(c, 1, env.get(0)));
        System.out.println("J31 scheduler status " + docusign.checkEnvelopeStatus(docusign.createClient(1), 1));
        byte[] signed = docusign.getDocument(1, c, env.get(0), env.get(1));
        System.out.println("J31 signed doc bytes " + signed.length);
        System.out.println("J31 scheduler docs " + docusign.checkDocumentAssigned(1, docusign.createClient(1)));
    }

    void j27() throws Exception {
        var dto = extrator.extrair(pdf("AGENCIA NACIONAL DE TRANSPORTES TERRESTRES", "Oficio no 381/2025", "De: Agencia Nacional de Transportes Terrestres",
                "Solicita a antecipacao das obras de contencao", "Processo 50505.057102/2025-51", "Recebido em 03/10/2025"));
        System.out.println("J27 " + dto.getAssunto() + " | " + dto.getDataElaboracao() + " | " + dto.getNroDocumento() + " | " + dto.getNroProcesso() + " | " + dto.getEntidadeNome());
    }

    void j34() throws Exception {
        String a = "A concessionaria solicita prorrogacao do prazo das obras de contencao de encostas na BR-381. As chuvas atrasaram as obras.";
        System.out.println("J34 resumo " + ia.resumir(1, a));
        float[] v1 = ia.embed(1, a), v2 = ia.embed(1, "Pedido de prorrogacao do prazo das obras de contencao na BR-381"), v3 = ia.embed(1, "Convite para reuniao sobre tarifas de pedagio");
        System.out.println("J34 dim " + v1.length + " cos(similar)=" + cos(v1, v2) + " cos(other)=" + cos(v1, v3) + " modelo " + ia.getModeloEmbedding(1));
    }
    static double cos(float[] a, float[] b) { double d = 0; for (int i = 0; i < a.length; i++) d += a[i] * b[i]; return d; }

    void j42() throws Exception {
        System.out.println("J42 combos tipos " + fed.combos(1, "admin").tipos().size());
        FaixaDominioEscritaDTO d = new FaixaDominioEscritaDTO(null, null, "Acesso ao posto km 47", 1, 10, 1, 3550308, 1, 1, new BigDecimal("47.1"), new BigDecimal("47.3"), "D", 'N', null, "admin", null, "PJ", "Posto Exemplo Ltda", null, "12345678000199", 30, 1, 30, "obs", 1, 1, 1, null, null, null, null, null, null, 1, 2, 3, 4, new BigDecimal("1500.00"), null, 0);
        String h = fed.abrir(1, "admin", d);
        System.out.println("J42 handle " + h);
        var pag = fed.consultar(1, "admin", new FiltroFaixaDominioFederadaDTO("posto", null, null, null, null, null, null, null, null, null, null, 0, 10, null, null, null));
        System.out.println("J42 consulta total " + pag.total() + " " + pag.conteudo().get(0).titulo() + " status " + pag.conteudo().get(0).status().descricao());
        Integer seq = fed.incluirHistorico(1, "admin", h, new HistoricoEscritaDTO(null, 1, "Documentacao recebida", null, 'P', null));
        System.out.println("J42 historico " + seq + " -> " + fed.historicos(1, "admin", h).size());
        String uuid = fed.enviarAnexo(1, "admin", h, "PRJ", "projeto.pdf", "application/pdf", pdf("Projeto"));
        System.out.println("J42 anexo " + uuid + " bytes " + fed.baixarAnexo(1, "admin", uuid).length);
        fed.alterarSituacao(1, "admin", h, new SituacaoEscritaDTO(1, 3, "Aprovado", false));
        System.out.println("J42 detalhe " + fed.detalhe(1, "admin", h).status().descricao() + " encerrada " + fed.detalhe(1, "admin", h).encerrada());
        System.out.println("J42 dashboard " + fed.resumoDashboard(1, "admin").dadosGrafico());
        System.out.println("J42 logs " + fed.logs(1, "admin", h).size() + " versoes " + fed.versoes(1, "admin", h).size());
        try { fed.editar(1, "admin", h, d); } catch (Exception e) { System.out.println("J42 editar sem versaoBase: " + e.getClass().getSimpleName() + " " + e.getMessage()); }
    }

    void j35() throws Exception {
        System.out.println("J35 rodovias " + kartado.listarRodoviasDisponiveis(1));
        var inv = kartado.listarInventarios(1, null, null, null, null);
        System.out.println("J35 inventarios " + inv.getItens().size() + " first " + inv.getItens().get(0).getRoadName() + " km " + inv.getItens().get(0).getKm());
        var vo = new KartadoApontamentoCreateVO();
        vo.setTipoOrigem("DEMANDA_FXD"); vo.setIdOrigem(1); vo.setUuidInventario(inv.getItens().get(0).getId());
        vo.setUuidClasse("c1a55e00-0000-4000-8000-0000000000b1"); vo.setRoadName("BR-116"); vo.setKm(new BigDecimal("47.3")); vo.setFormData(Map.of("descricao", "Placa danificada"));
        var ap = kartado.criarApontamento(1, vo, 1);
        System.out.println("J35 apontamento " + ap.getUuidApontamento() + " numero " + ap.getNumeroApontamento() + " vinculo " + ap.getVinculoInventarioOk());
        kartado.processarPendencias();
        System.out.println("J35 fotos inv " + kartado.listarFotosInventario(1, inv.getItens().get(0).getId()).size());
    }
}
