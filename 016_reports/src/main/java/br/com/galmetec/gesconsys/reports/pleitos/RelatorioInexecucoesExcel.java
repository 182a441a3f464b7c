/*
 * Builds a fixed-layout Excel sheet for an inexecution report and returns the finished workbook as
 * bytes. The one method first creates all fonts and cell styles. It then sets column widths and
 * fills rows top to bottom: a merged title box with a control panel to its right, a row of
 * revision labels, a header row with one year column per list element, a column of event labels,
 * and two rows of summary text. Only the size of the given list is read, never its elements. The
 * workbook is written to an in-memory stream, closed, and the stream's contents are returned.
 */
package br.com.galmetec.gesconsys.reports.pleitos;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The only state is the logger, so one instance can serve repeated calls, and each call to execute
 * builds and closes its own workbook.
 */
public class RelatorioInexecucoesExcel {

    /**
     * Used only to record a failed workbook write.
     */
    private Logger logger;

    public RelatorioInexecucoesExcel() {
        logger = LoggerFactory.getLogger(RelatorioInexecucoesExcel.class);
    }

    /**
     * The list must be non-null, since its size is read right away. An empty list yields a sheet
     * with only the "DESCRIÇÃO EVENTOS" header and no year columns. A list of n items yields
     * headers "Ano 1" to "Ano n".
     */
    public byte[] execute(List<String> anosCronograma) {
        // The streaming workbook keeps a window of 100 rows in memory and flushes older rows,
        // which can no longer be reached or created again. Rows here are created in rising order
        // and stop at index 22, so none are flushed before the write.
        Workbook wb = new SXSSFWorkbook(100);
        Sheet sheet = wb.createSheet("Relatório 08 - Apuração Inexecuções");
        // With gridlines hidden on screen and in print, the only lines a reader sees are the
        // borders set by the styles below.
        sheet.setDisplayGridlines(false);
        sheet.setPrintGridlines(false);
        sheet.setAutobreaks(false);

        // Fonts
        Font fontBase = wb.createFont();
        fontBase.setFontHeightInPoints((short) 11);
        fontBase.setFontName("Calibri");

        // The 26-point font is shared by the title cell style and the style of the border row
        // under the title.
        Font fontBigHeader = wb.createFont();
        fontBigHeader.setFontHeightInPoints((short) 26);
        fontBigHeader.setFontName("Arial");

        Font fontHeader = wb.createFont();
        fontHeader.setFontHeightInPoints((short) 10);
        fontHeader.setFontName("Arial");

        Font fontNegrito = wb.createFont();
        fontNegrito.setFontHeightInPoints((short) 10);
        fontNegrito.setFontName("Arial");
        fontNegrito.setBold(true);

        Font fontBig = wb.createFont();
        fontBig.setFontHeightInPoints((short) 11);
        fontBig.setFontName("Arial");

        Font fontRevisao = wb.createFont();
        fontRevisao.setFontHeightInPoints((short) 10);
        fontRevisao.setFontName("Arial");

        Font smallFont = wb.createFont();
        smallFont.setFontHeightInPoints((short) 8);
        smallFont.setItalic(true);

        Font small2Font = wb.createFont();
        small2Font.setFontHeightInPoints((short) 9);

        // CellStyles

        // Controle
        CellStyle styleControle = wb.createCellStyle();
        // The styles are created once per call and shared by many cells rather than made per cell,
        // which keeps the workbook's style table small. This one has thin black borders on left,
        // right and top, with no bottom edge.
        styleControle.setFont(fontBig);
        styleControle.setAlignment(HorizontalAlignment.CENTER);
        styleControle.setVerticalAlignment(VerticalAlignment.CENTER);
        styleControle.setWrapText(true);

        styleControle.setBorderLeft(BorderStyle.THIN);
        styleControle.setLeftBorderColor(IndexedColors.BLACK.getIndex());
        styleControle.setBorderRight(BorderStyle.THIN);
        styleControle.setRightBorderColor(IndexedColors.BLACK.getIndex());
        styleControle.setBorderTop(BorderStyle.THIN);
        styleControle.setTopBorderColor(IndexedColors.BLACK.getIndex());

        // Base para as bordas pintadas de cinza
        CellStyle styleBorderCinza = wb.createCellStyle();
        styleBorderCinza.setBorderBottom(BorderStyle.THIN);
        styleBorderCinza.setBottomBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
        styleBorderCinza.setBorderLeft(BorderStyle.THIN);
        styleBorderCinza.setLeftBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
        styleBorderCinza.setBorderRight(BorderStyle.THIN);
        styleBorderCinza.setRightBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
        styleBorderCinza.setBorderTop(BorderStyle.THIN);
        styleBorderCinza.setTopBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());

        // Headers
        CellStyle styleHead = wb.createCellStyle();
        // Used for the "DESCRIÇÃO EVENTOS" cell and every "Ano n" header cell in row 8: thin black
        // borders, centred, wrapping text.
        styleHead.setBorderBottom(BorderStyle.THIN);
        styleHead.setBottomBorderColor(IndexedColors.BLACK.getIndex());
        styleHead.setBorderLeft(BorderStyle.THIN);
        styleHead.setLeftBorderColor(IndexedColors.BLACK.getIndex());
        styleHead.setBorderRight(BorderStyle.THIN);
        styleHead.setRightBorderColor(IndexedColors.BLACK.getIndex());
        styleHead.setBorderTop(BorderStyle.THIN);
        styleHead.setTopBorderColor(IndexedColors.BLACK.getIndex());
        styleHead.setFont(fontHeader);
        styleHead.setAlignment(HorizontalAlignment.CENTER);
        styleHead.setVerticalAlignment(VerticalAlignment.CENTER);
        styleHead.setWrapText(true);

        // Header
        CellStyle styleCabecalho = wb.createCellStyle();
        // Medium black borders on all four sides around the title, which is merged over B2:Q5
        // further down.
        styleCabecalho.setBorderBottom(BorderStyle.MEDIUM);
        styleCabecalho.setBottomBorderColor(IndexedColors.BLACK.getIndex());
        styleCabecalho.setBorderLeft(BorderStyle.MEDIUM);
        styleCabecalho.setLeftBorderColor(IndexedColors.BLACK.getIndex());
        styleCabecalho.setBorderRight(BorderStyle.MEDIUM);
        styleCabecalho.setRightBorderColor(IndexedColors.BLACK.getIndex());
        styleCabecalho.setBorderTop(BorderStyle.MEDIUM);
        styleCabecalho.setTopBorderColor(IndexedColors.BLACK.getIndex());
        styleCabecalho.setFont(fontBigHeader);
        styleCabecalho.setAlignment(HorizontalAlignment.CENTER);
        styleCabecalho.setVerticalAlignment(VerticalAlignment.CENTER);
        styleCabecalho.setWrapText(true);

        // Header Border
        CellStyle styleBordaCabecalho = wb.createCellStyle();
        // Only a medium top edge, applied in row 6 directly under the title box.
        styleBordaCabecalho.setBorderTop(BorderStyle.MEDIUM);
        styleBordaCabecalho.setTopBorderColor(IndexedColors.BLACK.getIndex());
        styleBordaCabecalho.setFont(fontBigHeader);

        // Border top
        CellStyle styleBorda = wb.createCellStyle();
        styleBorda.setBorderTop(BorderStyle.THIN);
        styleBorda.setTopBorderColor(IndexedColors.BLACK.getIndex());

        // Border left
        CellStyle styleBordaEsq = wb.createCellStyle();
        // Used to draw a thin left edge: on the cell closing the control block at column V, and on
        // the row 9 cells in columns B and C.
        styleBordaEsq.setBorderLeft(BorderStyle.THIN);
        styleBordaEsq.setTopBorderColor(IndexedColors.BLACK.getIndex());

        // Negrito
        CellStyle styleNegrito = wb.createCellStyle();
        styleNegrito.setFont(fontNegrito);
        styleNegrito.setAlignment(HorizontalAlignment.CENTER);

        // Numeros
        DataFormat formatter = wb.createDataFormat();
        CellStyle styleNumerico = wb.createCellStyle();
        styleNumerico.setFont(fontBase);
        styleNumerico.setBorderBottom(BorderStyle.THIN);
        styleNumerico.setBottomBorderColor(IndexedColors.BLACK.getIndex());
        styleNumerico.setBorderLeft(BorderStyle.THIN);
        styleNumerico.setLeftBorderColor(IndexedColors.BLACK.getIndex());
        styleNumerico.setBorderRight(BorderStyle.THIN);
        styleNumerico.setRightBorderColor(IndexedColors.BLACK.getIndex());
        styleNumerico.setBorderTop(BorderStyle.THIN);
        styleNumerico.setTopBorderColor(IndexedColors.BLACK.getIndex());
        styleNumerico.setAlignment(HorizontalAlignment.RIGHT);
        // The pattern groups thousands and keeps two decimals, so 1234.5 would display as
        // 1,234.50, with separators following the viewer's locale.
        styleNumerico.setDataFormat(formatter.getFormat("##,##0.00"));

        // Base
        CellStyle styleBase = wb.createCellStyle();
        styleBase.setFont(fontRevisao);
        styleBase.setAlignment(HorizontalAlignment.RIGHT);
        styleBase.setWrapText(true);

        // Revisões
        CellStyle styleRevisao = wb.createCellStyle();
        styleRevisao.setFont(fontRevisao);
        styleRevisao.setAlignment(HorizontalAlignment.CENTER);
        styleRevisao.setVerticalAlignment(VerticalAlignment.CENTER);
        styleRevisao.setWrapText(true);
        styleRevisao.setBorderLeft(BorderStyle.THIN);
        styleRevisao.setLeftBorderColor(IndexedColors.BLACK.getIndex());
        styleRevisao.setBorderRight(BorderStyle.THIN);
        styleRevisao.setRightBorderColor(IndexedColors.BLACK.getIndex());

        // Linhas nomeadas
        CellStyle styleRelatorio = wb.createCellStyle();
        styleRelatorio.setFont(fontRevisao);
        styleRelatorio.setVerticalAlignment(VerticalAlignment.CENTER);
        styleRelatorio.setWrapText(true);
        styleRelatorio.setBorderLeft(BorderStyle.THIN);
        styleRelatorio.setLeftBorderColor(IndexedColors.BLACK.getIndex());
        styleRelatorio.setBorderRight(BorderStyle.THIN);
        styleRelatorio.setRightBorderColor(IndexedColors.BLACK.getIndex());

        // -------------
        // Insere celulas
        // -------------

        // largura das colunas
        sheet.setColumnWidth(0, 600);
        // Widths are in 1/256 of a character width. Column A, set just above, is a 600-unit spacer
        // of about 2 characters. Column B is 9000 (about 35 characters) for the event labels. C to
        // Q are 7000 (about 27) each. Columns from R onward keep the default width.
        sheet.setColumnWidth(1, 9000);
        sheet.setColumnWidth(2, 7000);
        sheet.setColumnWidth(3, 7000);
        sheet.setColumnWidth(4, 7000);
        sheet.setColumnWidth(5, 7000);
        sheet.setColumnWidth(6, 7000);
        sheet.setColumnWidth(7, 7000);
        sheet.setColumnWidth(8, 7000);
        sheet.setColumnWidth(9, 7000);
        sheet.setColumnWidth(10, 7000);
        sheet.setColumnWidth(11, 7000);
        sheet.setColumnWidth(12, 7000);
        sheet.setColumnWidth(13, 7000);
        sheet.setColumnWidth(14, 7000);
        sheet.setColumnWidth(15, 7000);
        sheet.setColumnWidth(16, 7000);
        // Primeira linha
        Row row = sheet.createRow(1);
        // POI row and column indexes start at zero, while A1 references start at one. So this
        // cell, row 1 and column 1, is B2, the top-left cell of the title box.
        Cell cell = row.createCell(1);
        cell.setCellValue("Relatório 08 - Apuração Inexecuções(Projeto)");
        cell.setCellStyle(styleCabecalho);
        // The format produces "B2:Q5", merging rows 1 to 4 and columns 1 to 16. The title text and
        // style are shown from B2 only.
        sheet.addMergedRegion(CellRangeAddress.valueOf(String.format("B%d:Q%d", 2, 5)));

        // Index 17 is column R. Rows 1 to 4 of columns R to U form the control panel beside the
        // title, and each of its rows is merged separately.
        cell = row.createCell(17);
        cell.setCellValue("Controle");
        cell.setCellStyle(styleControle);
        sheet.addMergedRegion(CellRangeAddress.valueOf(String.format("R%d:U%d", 2, 2)));

        // Index 21 is column V, merged down rows 2 to 5. Its left border draws the right edge of
        // the control panel.
        cell = row.createCell(21);
        cell.setCellStyle(styleBordaEsq);
        sheet.addMergedRegion(CellRangeAddress.valueOf(String.format("V%d:V%d", 2, 5)));


        // Segunda Linha
        row = sheet.createRow(2);
        // In this row and the next two, only columns 17 and 19 get cells. The merges stretch them
        // over R–U or R–S and T–U.
        cell = row.createCell(17);
        cell.setCellValue("8ª Revisão Tarifária - de 01/08/16");
        cell.setCellStyle(styleControle);
        sheet.addMergedRegion(CellRangeAddress.valueOf(String.format("R%d:U%d", 3, 3)));

        // Terceira Linha
        row = sheet.createRow(3);
        cell = row.createCell(17);
        cell.setCellValue("Relatório 008");
        cell.setCellStyle(styleControle);
        sheet.addMergedRegion(CellRangeAddress.valueOf(String.format("R%d:S%d", 4, 4)));
        cell = row.createCell(19);
        cell.setCellValue("PER");
        cell.setCellStyle(styleControle);
        sheet.addMergedRegion(CellRangeAddress.valueOf(String.format("T%d:U%d", 4, 4)));

        // Quarta Linha
        row = sheet.createRow(4);
        cell = row.createCell(17);
        cell.setCellValue("Data base:");
        cell.setCellStyle(styleControle);
        sheet.addMergedRegion(CellRangeAddress.valueOf(String.format("R%d:S%d", 5, 5)));
        cell = row.createCell(19);
        cell.setCellValue("jul/07");
        cell.setCellStyle(styleControle);
        sheet.addMergedRegion(CellRangeAddress.valueOf(String.format("T%d:U%d", 5, 5)));

        // Quinta Linha
        row = sheet.createRow(5);
        // Row index 5 is Excel row 6. The top-bordered merges B6:Q6 and R6:U6 draw the bottom edge
        // under the title and the control panel.
        cell = row.createCell(1);
        cell.setCellStyle(styleBordaCabecalho);
        sheet.addMergedRegion(CellRangeAddress.valueOf(String.format("B%d:Q%d", 6, 6)));

        cell = row.createCell(17);
        cell.setCellStyle(styleBorda);
        sheet.addMergedRegion(CellRangeAddress.valueOf(String.format("R%d:U%d", 6, 6)));

        // Sexta Linha
        row = sheet.createRow(6);
        // The revision labels sit in row 7 at columns C, D, F, H, J, L, N and P, in bold centred
        // Arial.
        cell = row.createCell(2);
        cell.setCellValue("2ª Revisão Ordinária");
        cell.setCellStyle(styleNegrito);

        cell = row.createCell(3);
        cell.setCellValue("3ª Revisão Ordinária");
        cell.setCellStyle(styleNegrito);

        cell = row.createCell(5);
        cell.setCellValue("4ª Revisão Ordinária");
        cell.setCellStyle(styleNegrito);

        cell = row.createCell(7);
        cell.setCellValue("5ª Revisão Ordinária");
        cell.setCellStyle(styleNegrito);

        cell = row.createCell(9);
        cell.setCellValue("6ª Revisão Ordinária");
        cell.setCellStyle(styleNegrito);

        cell = row.createCell(11);
        cell.setCellValue("7ª Revisão Ordinária");
        cell.setCellStyle(styleNegrito);

        cell = row.createCell(13);
        cell.setCellValue("8ª Revisão Ordinária");
        cell.setCellStyle(styleNegrito);

        cell = row.createCell(15);
        cell.setCellValue("9ª Revisão Ordinária");
        cell.setCellStyle(styleNegrito);

        // Linha 8
        row = sheet.createRow(8);
        cell = row.createCell(1);
        cell.setCellValue("DESCRIÇÃO EVENTOS");
        cell.setCellStyle(styleHead);

        // criação dos Headers anuais
        int anos = 1;
        // Columns start at 2 (C) and the counter at 1. With three list items, idx runs 2, 3, 4 and
        // writes "Ano 1", "Ano 2", "Ano 3" into C9, D9, E9. More than 15 items reach past column
        // Q, into columns that have no width set here.
        for (int idx = 2; idx < anosCronograma.size() + 2; idx++) {
            cell = row.createCell(idx);
            cell.setCellStyle(styleHead);
            cell.setCellValue("Ano " + anos);
            anos++;
        }

        // linha 9
        row = sheet.createRow(9);
        // Thin left edges at B10 and C10 separate the header row from the labelled rows below.
        cell = row.createCell(1);
        cell.setCellStyle(styleBordaEsq);
        cell = row.createCell(2);
        cell.setCellStyle(styleBordaEsq);

        // linha 10
        row = sheet.createRow(10);
        // Rows 10 to 18 hold the event labels only in column B. No cells are created under the
        // year headers, so those columns stay blank.
        cell = row.createCell(1);
        cell.setCellValue("PER ORIGINAL (INVESTIMENTOS)");
        cell.setCellStyle(styleRelatorio);

        // linha 11
        row = sheet.createRow(11);
        cell = row.createCell(1);
        cell.setCellValue("Inclusão");
        cell.setCellStyle(styleRelatorio);

        // linha 12
        row = sheet.createRow(12);
        cell = row.createCell(1);
        cell.setCellValue("Exclusão");
        cell.setCellStyle(styleRelatorio);

        // linha 13
        row = sheet.createRow(13);
        cell = row.createCell(1);
        cell.setCellValue("Reprogramação");
        cell.setCellStyle(styleRelatorio);

        // linha 14
        row = sheet.createRow(14);
        cell = row.createCell(1);
        cell.setCellValue("Reprogramações Retroativas");
        cell.setCellStyle(styleRelatorio);

        // linha 15
        row = sheet.createRow(15);
        cell = row.createCell(1);
        cell.setCellValue("Erro material");
        cell.setCellStyle(styleRelatorio);

        // linha 16
        row = sheet.createRow(16);
        cell = row.createCell(1);
        cell.setCellValue("Inexecução");
        cell.setCellStyle(styleRelatorio);

        // linha 17
        row = sheet.createRow(17);
        cell = row.createCell(1);
        cell.setCellValue("TAC");
        cell.setCellStyle(styleRelatorio);

        // linha 18
        row = sheet.createRow(18);
        cell = row.createCell(1);
        cell.setCellValue("PER (ATUALIZADO)");
        cell.setCellStyle(styleRelatorio);

        // linha 19
        row = sheet.createRow(19);
        cell = row.createCell(1);
        // A thin top border at B20 closes the column of event labels.
        cell.setCellStyle(styleBorda);

        // linha 20
        row = sheet.createRow(20);
        // Rows 20 and 22 place right-aligned text at columns 4 to 16 in steps of two (E, G, … Q).
        // Row 21 is never created and stays an empty spacer. The percentage is part of the text,
        // not a numeric cell.
        cell = row.createCell(4);
        cell.setCellValue("Apuração modelo ANTT  0,00%");
        cell.setCellStyle(styleBase);
        cell = row.createCell(6);
        cell.setCellValue("Apuração modelo ANTT  0,00%");
        cell.setCellStyle(styleBase);
        cell = row.createCell(8);
        cell.setCellValue("Apuração modelo ANTT  0,00%");
        cell.setCellStyle(styleBase);
        cell = row.createCell(10);
        cell.setCellValue("Apuração modelo ANTT  0,00%");
        cell.setCellStyle(styleBase);
        cell = row.createCell(12);
        cell.setCellValue("Apuração modelo ANTT  0,00%");
        cell.setCellStyle(styleBase);
        cell = row.createCell(14);
        cell.setCellValue("Apuração modelo ANTT  0,00%");
        cell.setCellStyle(styleBase);
        cell = row.createCell(16);
        cell.setCellValue("Apuração modelo ANTT  0,00%");
        cell.setCellStyle(styleBase);

        // linha 22
        row = sheet.createRow(22);
        cell = row.createCell(4);
        cell.setCellValue("Diferença  0,00%");
        cell.setCellStyle(styleBase);
        cell = row.createCell(6);
        cell.setCellValue("Diferença  0,00%");
        cell.setCellStyle(styleBase);
        cell = row.createCell(8);
        cell.setCellValue("Diferença  0,00%");
        cell.setCellStyle(styleBase);
        cell = row.createCell(10);
        cell.setCellValue("Diferença  0,00%");
        cell.setCellStyle(styleBase);
        cell = row.createCell(12);
        cell.setCellValue("Diferença  0,00%");
        cell.setCellStyle(styleBase);
        cell = row.createCell(14);
        cell.setCellValue("Diferença  0,00%");
        cell.setCellStyle(styleBase);
        cell = row.createCell(16);
        cell.setCellValue("Diferença  0,00%");
        cell.setCellStyle(styleBase);

        // Outputs
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // An IOException is logged and not rethrown. The caller then gets null instead of an
        // exception.
        try (wb) {
            // Writing puts every row into the in-memory stream. The try-with-resources block then
            // closes the workbook before the bytes are taken below.
            wb.write(baos);
            baos.flush();
        } catch (IOException e) {
            logger.error("IOExc", e);
            return null;
        }

        // Reached only after a successful write, and it returns a new copy of the bytes collected
        // in the stream.
        return baos.toByteArray();
    }
}
