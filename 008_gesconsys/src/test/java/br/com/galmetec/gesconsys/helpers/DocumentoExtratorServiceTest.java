package br.com.galmetec.gesconsys.helpers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.galmetec.gesconsys.vos.DocumentoExtratorDTO;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.util.ReflectionTestUtils;

/** A PDF whose text lacks subject and date goes to Gemini, and the fields it answers fill the minuta. */
@SpringBootTest
public class DocumentoExtratorServiceTest {

    @Autowired
    DocumentoExtratorService documentoExtratorService;
    @Autowired
    GeminiExtratorService geminiExtratorService;

    @Test
    void camposAusentesVemDoGemini() throws Exception {
        ObjectMapper json = new ObjectMapper();
        StringBuilder recebido = new StringBuilder();
        HttpServer gemini = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        gemini.createContext("/", ex -> {
            String prompt = json.readTree(ex.getRequestBody()).at("/contents/0/parts/0/text").asText();
            recebido.append(ex.getRequestURI()).append('\n').append(prompt);
            String campos = json.writeValueAsString(Map.of("assunto", prompt.contains("Prazo das obras") ? "Prazo das obras" : "?",
                    "dataElaboracao", "26/09/2025"));
            byte[] out = json.writeValueAsBytes(Map.of("candidates", List.of(Map.of("content",
                    Map.of("parts", List.of(Map.of("text", "```json\n" + campos + "\n```")))))));
            ex.sendResponseHeaders(200, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        gemini.start();
        String url = "http://localhost:" + gemini.getAddress().getPort() + "/v1beta/models/gemini-2.5-flash:generateContent?key=";
        ReflectionTestUtils.setField(geminiExtratorService, "geminiUrl", url);
        ReflectionTestUtils.setField(geminiExtratorService, "apiKey", "k1");
        ReflectionTestUtils.setField(geminiExtratorService, "enabled", true);
        try {
            DocumentoExtratorDTO dto = documentoExtratorService.extrair(pdf("Oficio 12/2025", "Prazo das obras"));

            assertEquals("Prazo das obras", dto.getAssunto());
            assertEquals(LocalDate.of(2025, 9, 26), dto.getDataElaboracao());
            assertTrue(recebido.toString().startsWith("/v1beta/models/gemini-2.5-flash:generateContent?key=k1\n"), recebido.toString());
        } finally {
            ReflectionTestUtils.setField(geminiExtratorService, "enabled", false);
            gemini.stop(0);
        }
    }

    @Test
    void assuntoEmDuasLinhasEAgenciaDeTelecomunicacoes() throws Exception {
        DocumentoExtratorDTO dto = documentoExtratorService.extrair(pdf("Agencia Nacional de Telecomunicacoes",
                "Assunto: Pedido de revisao do", "contrato de concessao", "Senhor Diretor,"));

        assertEquals("Pedido de revisao do contrato de concessao", dto.getAssunto());
        assertEquals("Agencia Nacional de Telecomunicacoes", dto.getEntidadeNome());
    }

    /** A PDF with one line of text for each given line. */
    public static byte[] pdf(String... linhas) throws Exception {
        try (PDDocument doc = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            PDPage page = new PDPage();
            doc.addPage(page);
            try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                cs.beginText();
                cs.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 12);
                cs.newLineAtOffset(50, 700);
                cs.setLeading(16);
                for (String linha : linhas) {
                    cs.showText(linha);
                    cs.newLine();
                }
                cs.endText();
            }
            doc.save(out);
            return out.toByteArray();
        }
    }
}
