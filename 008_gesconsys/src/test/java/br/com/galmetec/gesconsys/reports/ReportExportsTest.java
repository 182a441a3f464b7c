package br.com.galmetec.gesconsys.reports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import br.com.galmetec.gesconsys.beans.notificacoes.Notificacao;
import br.com.galmetec.gesconsys.beans.obrigacao.ObrigacaoLancamento;
import br.com.galmetec.gesconsys.beans.obrigacao.TipoStatusObrigacao;
import br.com.galmetec.gesconsys.beans.relacoes.RegistroInformacao;
import br.com.galmetec.gesconsys.beans.seguranca.Usuario;
import br.com.galmetec.gesconsys.actions.geral.ResumoCorrespondenciasExport;
import br.com.galmetec.gesconsys.beans.core.DicionarioPropertyVO;
import br.com.galmetec.gesconsys.beans.correspondencia.Correspondencia;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaMobileVO;
import br.com.galmetec.gesconsys.beans.correspondencia.TipoStatusCorrespondencia;
import br.com.galmetec.gesconsys.beans.geral.Empresa;
import br.com.galmetec.gesconsys.beans.correspondencia.ResumoGeralCorrespondenciaVO;
import br.com.galmetec.gesconsys.beans.shared.Demanda;
import br.com.galmetec.gesconsys.beans.shared.Obra;
import br.com.galmetec.gesconsys.beans.shared.ObrigacaoContratual;
import br.com.galmetec.gesconsys.beans.shared.TipoDocumento;
import br.com.galmetec.gesconsys.business.CoreService;
import br.com.galmetec.gesconsys.business.services.CadastroService;
import br.com.galmetec.gesconsys.business.services.CorrespondenciaService;
import br.com.galmetec.gesconsys.ged.business.GedService;
import br.com.galmetec.gesconsys.reports.corresp.ConsultaCorrespondenciaExcel;
import br.com.galmetec.gesconsys.reports.demandas.ConsultaDemandaExcel;
import br.com.galmetec.gesconsys.reports.demandas.RelatorioComunicacaoPdf;
import br.com.galmetec.gesconsys.reports.notificacoes.TermoRegistroOcorrenciaExcel;
import br.com.galmetec.gesconsys.reports.obrigacoes.ListagemObrigacaoExcel;
import br.com.galmetec.gesconsys.reports.relacoes.ConsultaInformacaoExcel;
import br.com.galmetec.gesconsys.reports.shared.ObraExcel;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.test.util.ReflectionTestUtils;

/** The report exports return files that read back: PDF text through PDFBox, Excel through POI. */
class ReportExportsTest {

    private static final File FONT = new File("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf");

    private static Demanda demanda() {
        Demanda demanda = new Demanda();
        demanda.getId().setIdEmpresa(1);
        demanda.setNroProtocolo("FD-0042/2026");
        demanda.setTitulo("Acesso à propriedade no km 12");
        demanda.setKmInicial(new BigDecimal("12.5"));
        demanda.setDatHorSolicitacao(LocalDateTime.of(2026, 3, 9, 10, 0));
        return demanda;
    }

    @Test
    void comunicacaoPdfShowsDemandaWithHeaderAndPageFooter() throws Exception {
        assumeTrue(FONT.exists(), "needs a TrueType font in place of the repository's Tahoma");
        GedService ged = mock(GedService.class);
        when(ged.getFileFromRepo(eq(1), eq("/reports/fonts"), anyString())).thenReturn(FONT);
        CoreService core = mock(CoreService.class);
        when(core.getRepoPath(any(Integer.class))).thenReturn(null);

        byte[] pdf = new RelatorioComunicacaoPdf(core, ged).executePDF(demanda(), List.of(), List.of(), null);

        try (PDDocument doc = Loader.loadPDF(pdf)) {
            String text = new PDFTextStripper().getText(doc);
            assertEquals(1, doc.getNumberOfPages());
            assertTrue(text.contains("HISTÓRICO DE COMUNICAÇÃO"), text);
            assertTrue(text.contains("FD-0042/2026"), text);
            assertTrue(text.contains("Acesso à propriedade no km 12"), text);
            assertTrue(text.contains("Página: 01/01"), text);
        }
    }

    @Test
    void resumoCorrespondenciasPdfTitlesEachSheetByNameAndShowsDates() throws Exception {
        assumeTrue(FONT.exists(), "needs a TrueType font in place of the repository's Tahoma");
        GedService ged = mock(GedService.class);
        when(ged.getFileFromRepo(eq(1), eq("/reports/fonts"), anyString())).thenReturn(FONT);
        ResumoCorrespondenciasExport export = new ResumoCorrespondenciasExport(mock(CorrespondenciaService.class));
        ReflectionTestUtils.setField(export, "gedService", ged);
        ReflectionTestUtils.setField(export, "coreService", mock(CoreService.class));
        CorrespondenciaMobileVO corresp = new CorrespondenciaMobileVO();
        corresp.setSiglaEmpresa("GES");
        corresp.setIdCorrespondencia(42);
        corresp.setStatus("Em andamento");
        corresp.setDataRecebimento(LocalDate.of(2026, 3, 9));
        // the user has nothing pending, the area has
        ResumoGeralCorrespondenciaVO resumo = new ResumoGeralCorrespondenciaVO();
        resumo.setAreas(List.of(corresp));

        try (PDDocument doc = Loader.loadPDF(export.executePDF(1, resumo))) {
            String text = new PDFTextStripper().getText(doc);
            assertTrue(text.contains("Pendências por Área") && !text.contains("Minhas Pendências"), text);
            assertTrue(text.replaceAll("\\s", "").contains("09/03/2026"), text);
        }
    }

    @Test
    void consultaDemandaExcelKeepsOnlyPreferredColumns() throws Exception {
        byte[] xlsx = new ConsultaDemandaExcel().executeXLS(List.of(demanda()), List.of("kmInicial", "titulo"));

        try (XSSFWorkbook wb = new XSSFWorkbook(new ByteArrayInputStream(xlsx))) {
            Sheet sheet = wb.getSheetAt(0);
            // columns keep the screen's order, not the preference order
            assertEquals("Título", sheet.getRow(0).getCell(0).getStringCellValue());
            assertEquals("KM Inicial", sheet.getRow(0).getCell(1).getStringCellValue());
            assertEquals(2, sheet.getRow(0).getLastCellNum());
            assertEquals("Acesso à propriedade no km 12", sheet.getRow(1).getCell(0).getStringCellValue());
            assertEquals(12.5, sheet.getRow(1).getCell(1).getNumericCellValue());
        }
    }

    @Test
    void consultaDemandaPdfListsTheDemandas() throws Exception {
        byte[] pdf = new ConsultaDemandaExcel().executePDF(1, List.of(demanda()), List.of("titulo", "kmInicial"));

        try (PDDocument doc = Loader.loadPDF(pdf)) {
            String text = new PDFTextStripper().getText(doc);
            assertTrue(text.contains("Título KM Inicial"), text);
            assertTrue(text.contains("Acesso à propriedade no km 12 12.5"), text);
        }
    }

    private static Correspondencia correspondencia(int idCorrespondencia, TipoStatusCorrespondencia status) {
        Empresa empresa = new Empresa();
        empresa.setSigla("GES");
        Correspondencia corresp = new Correspondencia();
        corresp.getId().setIdEmpresa(1);
        corresp.getId().setIdCorrespondencia(idCorrespondencia);
        corresp.setEmpresa(empresa);
        corresp.setStatus(status.getCode());
        corresp.setAnoReferencia(2026);
        corresp.setMesReferencia(3);
        TipoDocumento tipo = new TipoDocumento();
        tipo.setClasse("R");
        tipo.setDescricao("Ofício");
        corresp.setTipoCorrespondencia(tipo);
        corresp.setAssunto("Assunto " + idCorrespondencia);
        return corresp;
    }

    @Test
    void consultaCorrespondenciaExcelBuiltByTheContainerExportsTheList() throws Exception {
        try (AnnotationConfigApplicationContext ctx = new AnnotationConfigApplicationContext()) {
            ctx.registerBean(CorrespondenciaService.class, () -> mock(CorrespondenciaService.class));
            ctx.registerBean(GedService.class, () -> mock(GedService.class));
            ctx.register(ConsultaCorrespondenciaExcel.class);
            ctx.refresh();
            DicionarioPropertyVO assunto = new DicionarioPropertyVO("Assunto", "assunto", null);

            byte[] xlsx = ctx.getBean(ConsultaCorrespondenciaExcel.class).executeXLS(
                    List.of(correspondencia(42, TipoStatusCorrespondencia.ANDAMENTO)), List.of(assunto), null, null);

            try (XSSFWorkbook wb = new XSSFWorkbook(new ByteArrayInputStream(xlsx))) {
                assertEquals("GES 42", wb.getSheet("Em Andamento").getRow(1).getCell(0).getStringCellValue());
            }
        }
    }

    @Test
    void consultaCorrespondenciaExcelKeepsItsColumnsWhileAnotherExportRuns() throws Exception {
        try (AnnotationConfigApplicationContext ctx = new AnnotationConfigApplicationContext()) {
            CorrespondenciaService service = mock(CorrespondenciaService.class);
            // a second user's export, with other columns, runs while the first one loads its rows
            when(service.findDatasInsercaoMinuta(any())).thenAnswer(inv -> {
                ctx.getBean(ConsultaCorrespondenciaExcel.class).executeXLS(List.of(),
                        List.of(new DicionarioPropertyVO("Processo", "nroProcesso", null)), null, null);
                return java.util.Map.of();
            });
            ctx.registerBean(CorrespondenciaService.class, () -> service);
            ctx.registerBean(GedService.class, () -> mock(GedService.class));
            ctx.register(ConsultaCorrespondenciaExcel.class);
            ctx.refresh();

            byte[] xlsx = ctx.getBean(ConsultaCorrespondenciaExcel.class).executeXLS(List.of(correspondencia(7, TipoStatusCorrespondencia.ANDAMENTO)),
                    List.of(new DicionarioPropertyVO("Assunto", "assunto", null)), null, null);

            try (XSSFWorkbook wb = new XSSFWorkbook(new ByteArrayInputStream(xlsx))) {
                assertEquals("Assunto 7", wb.getSheet("Em Andamento").getRow(1).getCell(1).getStringCellValue());
            }
        }
    }

    @Test
    void consultaCorrespondenciaListExcelPutsClosedItemsOnTheClosedSheet() throws Exception {
        DicionarioPropertyVO assunto = new DicionarioPropertyVO("Assunto", "assunto", null);

        byte[] xlsx = new ConsultaCorrespondenciaExcel(mock(CorrespondenciaService.class)).executeXLS(
                List.of(correspondencia(1, TipoStatusCorrespondencia.ANDAMENTO),
                        correspondencia(2, TipoStatusCorrespondencia.ENCERRADO)), List.of(assunto), null, null);

        try (XSSFWorkbook wb = new XSSFWorkbook(new ByteArrayInputStream(xlsx))) {
            Sheet andamento = wb.getSheet("Em Andamento");
            assertEquals(1, andamento.getLastRowNum());
            assertEquals("Assunto 1", andamento.getRow(1).getCell(1).getStringCellValue());
            Sheet encerradas = wb.getSheet("Encerradas");
            assertEquals("GES 2", encerradas.getRow(1).getCell(0).getStringCellValue());
        }
    }

    @Test
    void termoRegistroExcelSignsForAResponsibleWithAnEmptyJobTitle() throws Exception {
        Notificacao notificacao = new Notificacao();
        notificacao.getId().setIdEmpresa(1);
        notificacao.getId().setIdNotificacao(7);
        Usuario responsavel = new Usuario();
        responsavel.setNome("Ana Souza");
        responsavel.setCargo("");
        notificacao.setResponsavelArea(responsavel);

        byte[] xlsx = new TermoRegistroOcorrenciaExcel(mock(CoreService.class), mock(CadastroService.class), mock(GedService.class))
                .executeXLS(null, notificacao, null, null);

        try (XSSFWorkbook wb = new XSSFWorkbook(new ByteArrayInputStream(xlsx))) {
            assertEquals("Ana Souza", wb.getSheet("RTRO 7").getRow(27).getCell(1).getStringCellValue());
        }
    }

    @Test
    void obraCsvQuotesADescriptionHoldingTheSeparator() {
        Obra obra = new Obra();
        obra.setDescricao("Recapeamento; faixa 2");
        obra.setStatus('A');

        String csv = new String(new ObraExcel().executeCSV(List.of(obra)));

        assertTrue(csv.lines().skip(1).findFirst().get().startsWith("\"Recapeamento; faixa 2\";"), csv);
    }

    @Test
    void consultaInformacaoExcelShowsTheDateAsADate() throws Exception {
        RegistroInformacao informacao = new RegistroInformacao();
        informacao.setDataInformacao(LocalDate.of(2026, 3, 9));

        byte[] xlsx = new ConsultaInformacaoExcel().executeXLS(List.of(informacao), List.of("data"));

        try (XSSFWorkbook wb = new XSSFWorkbook(new ByteArrayInputStream(xlsx))) {
            assertEquals("09/03/2026", new DataFormatter().formatCellValue(wb.getSheetAt(0).getRow(1).getCell(0)));
        }
    }

    @Test
    void listagemObrigacaoExcelNamesTheStatusOfAClosedObligation() throws Exception {
        ObrigacaoContratual obrigacao = new ObrigacaoContratual();
        obrigacao.setStatus(TipoStatusObrigacao.ENCERRADA.getCode());
        ObrigacaoLancamento lancamento = new ObrigacaoLancamento();
        lancamento.setObrigacao(obrigacao);

        byte[] xlsx = new ListagemObrigacaoExcel().executeXLS(List.of(lancamento), List.of("statusObrigacao"), null);

        try (XSSFWorkbook wb = new XSSFWorkbook(new ByteArrayInputStream(xlsx))) {
            assertEquals("Encerrada", wb.getSheetAt(0).getRow(1).getCell(0).getStringCellValue());
        }
    }
}
