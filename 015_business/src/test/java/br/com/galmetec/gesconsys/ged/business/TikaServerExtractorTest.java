/*
 * Starts the application against a small in-process HTTP server that answers as WEB's API, then
 * uploads a text, a PDF and a DOCX to the GED and waits for the scheduled extraction to store
 * their text. The server records each call as method, path and Authorization header in chamadas,
 * and each login body in logins. Both lists are static because the server is built in the property
 * hook, before the Spring context exists. They are copy-on-write because the server thread writes
 * while the test thread reads. The test polls the stored content, then checks the reindex calls
 * and the word counts kept as themes.
 */
package br.com.galmetec.gesconsys.ged.business;

import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.galmetec.gesconsys.GesconExtApplication;
import br.com.galmetec.gesconsys.beans.core.TipoRefCode;
import br.com.galmetec.gesconsys.beans.ged.Anexo;
import br.com.galmetec.gesconsys.beans.ged.AnexoConteudo;
import br.com.galmetec.gesconsys.beans.geral.Empresa;
import br.com.galmetec.gesconsys.business.CoreService;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * EXT on WEB's database (its tables, and a company with its INFRA.PATH_GERAL from WEB's seed):
 * it logs in at its start, and its scheduled run reads a PDF and a DOCX uploaded to the GED with
 * Tika, stores their text and asks WEB to reindex each one. WEB's API is a small HTTP server here.
 */
@SpringBootTest(classes = GesconExtApplication.class)
class TikaServerExtractorTest {

    /**
     * Each entry reads like "POST /api/auth null" when no Authorization header was sent, since
     * getFirst returns null and string concatenation prints it.
     */
    static final List<String> chamadas = new CopyOnWriteArrayList<>();
    static final List<String> logins = new CopyOnWriteArrayList<>();

    /**
     * Runs before the context is built, so the application reads the server's real port: binding
     * to port 0 lets the system pick a free one, which getAddress then reports.
     */
    @DynamicPropertySource
    static void apiWeb(DynamicPropertyRegistry registry) throws IOException {
        HttpServer api = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        api.createContext("/api", troca -> {
            chamadas.add(troca.getRequestMethod() + " " + troca.getRequestURI().getPath() + " "
                    + troca.getRequestHeaders().getFirst("Authorization"));
            // Only login bodies are kept, so the test can check which password the application
            // sent.
            if (troca.getRequestURI().getPath().equals("/api/auth"))
                logins.add(new String(troca.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // Every path gets the same 200 JSON answer carrying a token, so login and reindex
            // calls both succeed and later calls can be matched by their Bearer header.
            byte[] resposta = "{\"token\":\"jwt-ext\"}".getBytes(StandardCharsets.UTF_8);
            troca.getResponseHeaders().add("Content-Type", "application/json");
            troca.sendResponseHeaders(200, resposta.length);
            troca.getResponseBody().write(resposta);
            troca.close();
        });
        api.start();
        registry.add("gescon.server.api-url", () -> "http://localhost:" + api.getAddress().getPort() + "/api");
        registry.add("gescon.scheduler.password", () -> "senha-ext");
    }

    @Autowired
    GedService gedService;
    @Autowired
    CoreService coreService;

    @Test
    void extraiTextoDePdfEDocxEPedeReindexacao() throws Exception {
        // The login happens at startup, before any token exists, hence the null Authorization.
        assertTrue(chamadas.contains("POST /api/auth null"), chamadas.toString());
        assertTrue(logins.get(0).contains("\"password\":\"senha-ext\""), logins.toString());
        // Picks the first company whose INFRA_PATH_GERAL value isn't the empty string; orElseThrow
        // fails the test when no company qualifies.
        Empresa empresa = coreService.findEmpresas(null, null).stream()
                .filter(emp -> !"".equals(coreService.getRefValueByName(emp.getId(), TipoRefCode.INFRA_PATH_GERAL)))
                .findFirst().orElseThrow();

        // Three lines of the same two words give each word a count of 3 in the themes checked at
        // the end.
        Anexo txt = upload(empresa, "contrato.txt", "text/plain",
                "Contrato de concessao\nContrato de concessao\nContrato de concessao".getBytes(StandardCharsets.UTF_8));
        Anexo pdf = upload(empresa, "edital.pdf", "application/pdf", pdf("Pedagio da rodovia federal"));
        Anexo docx = upload(empresa, "parecer.docx",
                "application/vnd.openxmlformats-officedocument.wordprocessingml.document", docx("Duplicacao aprovada pela agencia"));

        // Checks up to 90 times, one second apart, and stops early once both texts hold a word of
        // their document; the full phrases are asserted afterwards, so a timeout shows up as a
        // failed assertion that prints the text found.
        for (int espera = 0; espera < 90 && !(texto(pdf).contains("Pedagio") && texto(docx).contains("Duplicacao")); espera++) {
            Thread.sleep(1000);
        }
        assertTrue(texto(pdf).contains("Pedagio da rodovia federal"), texto(pdf));
        assertTrue(texto(docx).contains("Duplicacao aprovada pela agencia"), texto(docx));
        for (Anexo anexo : List.of(pdf, docx)) {
            // The Bearer value is the token the server returned at login, which shows the reindex
            // request reused it.
            String reindexa = "POST /api/ged/" + empresa.getSigla() + "/" + anexo.getId().getIdAnexo() + " Bearer jwt-ext";
            assertTrue(chamadas.contains(reindexa), chamadas.toString());
        }
        // themes count the words of every line, the txt being read before the pdf
        String temas = gedService.getAnexoConteudoById(txt.getId().getIdEmpresa(), txt.getId().getIdAnexo()).getTemas();
        assertTrue(temas.contains("\"Contrato\":3") && temas.contains("\"concessao\":3"), temas);
    }

    private Anexo upload(Empresa empresa, String nome, String tipo, byte[] bytes) {
        return gedService.createAnexo(empresa.getId(), "GED", "extrator", nome, null, null, nome, tipo,
                (long) bytes.length, new ByteArrayInputStream(bytes), null, LocalDateTime.now());
    }

    /**
     * Returns the empty string while no content row or text exists yet, so the polling loop can
     * call contains before extraction has run.
     */
    private String texto(Anexo anexo) {
        AnexoConteudo conteudo = gedService.getAnexoConteudoById(anexo.getId().getIdEmpresa(), anexo.getId().getIdAnexo());
        return conteudo == null || conteudo.getConteudo() == null ? "" : conteudo.getConteudo();
    }

    /**
     * Builds a one-page PDF with the text on a single line in 12-point Helvetica, one of the
     * standard fonts, so nothing is embedded; the offset places it 72 points from the left and 700
     * from the bottom.
     */
    private static byte[] pdf(String texto) throws IOException {
        try (PDDocument doc = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            PDPage pagina = new PDPage();
            doc.addPage(pagina);
            try (PDPageContentStream conteudo = new PDPageContentStream(doc, pagina)) {
                conteudo.beginText();
                conteudo.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 12);
                conteudo.newLineAtOffset(72, 700);
                conteudo.showText(texto);
                conteudo.endText();
            }
            doc.save(out);
            return out.toByteArray();
        }
    }

    /**
     * Builds a DOCX with one paragraph holding the text in a single run.
     */
    private static byte[] docx(String texto) throws IOException {
        try (XWPFDocument doc = new XWPFDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            doc.createParagraph().createRun().setText(texto);
            doc.write(out);
            return out.toByteArray();
        }
    }
}
