/*
 * Builds an Excel workbook that lists notifications, and can also turn the same sheet into a PDF
 * table. internalExecuteXLS creates a streaming workbook with one sheet: a header row of 18 column
 * titles, then one row per notification in the same column order. executeXLS writes that workbook
 * to bytes as an .xlsx file. executePDF writes the workbook out and loads it back as a full
 * workbook, then copies each cell's text into an iText table, using Tahoma fonts fetched per
 * company through gedService. Both public methods log an IOException and return null; executePDF
 * first releases the open PDF and workbook through fecharPdfEPlanilha.
 */
package br.com.galmetec.gesconsys.reports.notificacoes;

import br.com.galmetec.gesconsys.beans.notificacoes.Notificacao;
import br.com.galmetec.gesconsys.ged.business.GedService;

import com.itextpdf.kernel.font.PdfFont;
import com.itextpdf.kernel.font.PdfFontFactory;
import com.itextpdf.kernel.geom.PageSize;
import com.itextpdf.kernel.pdf.PdfDocument;
import com.itextpdf.kernel.pdf.PdfWriter;
import com.itextpdf.layout.Document;
import com.itextpdf.layout.element.Paragraph;
import com.itextpdf.layout.element.Table;
import com.itextpdf.layout.properties.UnitValue;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.DefaultIndexedColorMap;
import org.apache.poi.xssf.usermodel.IndexedColorMap;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring registers this class as a component so that gedService can be injected. Its only fields
 * are the logger and the service, so nothing from one export is kept for the next call.
 */
@Component
public class ConsultaNotificacoesExcel {
    /**
     * Logs the start of the Excel export, any IOException during either export, and close failures
     * during cleanup.
     */
    private Logger logger = LoggerFactory.getLogger(ConsultaNotificacoesExcel.class);

    /**
     * Injected repository service; executePDF uses it only to fetch the two Tahoma font files for
     * the given company id.
     */
    @Autowired
    private GedService gedService;

    /**
     * Builds the workbook, writes it to an in-memory stream and returns the bytes of the .xlsx
     * file. A null or empty list still yields a file that holds only the header row. An
     * IOException while writing is logged and turns into a null result.
     */
    public byte[] executeXLS(List<Notificacao> notificacoes) {
        logger.debug("Iniciando exportação Excel notificações");

        Workbook wb = internalExecuteXLS(notificacoes);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // try-with-resources closes the streaming workbook after the write, on the failure path as
        // well as the success path.
        try (wb) {
            wb.write(baos);
            baos.flush();
        } catch (IOException ioExc) {
            logger.error("IOExc", ioExc);
            // Callers check for null, as with executePDF, so no partial bytes are returned.
            return null;
        }

        // Returns a copy of the buffer, so the caller gets its own array.
        return baos.toByteArray();
    }

    /**
     * Creates the fonts and cell styles inside this workbook, then fills the sheet "Notificações"
     * with a header row and one row per notification. The workbook is returned still open, so the
     * caller must write it and close it.
     */
    private Workbook internalExecuteXLS(List<Notificacao> notificacoes) {
        // keeps 100 rows in memory
        Workbook wb = new SXSSFWorkbook(100);
        // Default indexed color map, passed to each XSSFColor that is built from an RGB
        // java.awt.Color below.
        IndexedColorMap idxColor = new DefaultIndexedColorMap();

        /**
         * FONTES
         */
        Font fontBase = wb.createFont();
        // This 11-point Calibri font is used by styleBase, and through cloning by styleData, so it
        // covers the data cells.
        fontBase.setFontHeightInPoints((short) 11);
        fontBase.setFontName("Calibri");
        Font fontRevisao = wb.createFont();
        fontRevisao.setFontHeightInPoints((short) 13);
        fontRevisao.setFontName("Calibri");
        Font fontRelatorio = wb.createFont();
        fontRelatorio.setFontHeightInPoints((short) 16);
        fontRelatorio.setFontName("Calibri");
        fontRelatorio.setBold(true);
        Font fontHeader = wb.createFont();
        fontHeader.setFontHeightInPoints((short) 8);
        fontHeader.setFontName("Calibri");
        // Bold 8-point font for styleHead, the style of the header row.
        fontHeader.setBold(true);
        Font fontTitle = wb.createFont();
        fontTitle.setFontHeightInPoints((short) 18);
        fontTitle.setFontName("Calibri");
        Font fontBigHeader = wb.createFont();
        fontBigHeader.setFontHeightInPoints((short) 18);
        fontBigHeader.setColor(IndexedColors.GREY_50_PERCENT.getIndex());
        fontBigHeader.setFontName("Calibri");
        Font fontBig = wb.createFont();
        fontBig.setFontHeightInPoints((short) 18);
        fontBig.setFontName("Calibri");
        Font fontSub = wb.createFont();
        fontSub.setFontHeightInPoints((short) 11);
        fontSub.setFontName("Calibri");
        fontSub.setBold(true);
        Font fontQtde = wb.createFont();
        fontQtde.setFontHeightInPoints((short) 11);
        fontQtde.setFontName("Calibri");

        /**
         * BORDER BLACK
         */
        CellStyle styleBorder = wb.createCellStyle();
        styleBorder.setBorderBottom(BorderStyle.THIN);
        styleBorder.setBottomBorderColor(IndexedColors.BLACK.getIndex());
        styleBorder.setBorderLeft(BorderStyle.THIN);
        styleBorder.setLeftBorderColor(IndexedColors.BLACK.getIndex());
        styleBorder.setBorderRight(BorderStyle.THIN);
        styleBorder.setRightBorderColor(IndexedColors.BLACK.getIndex());
        styleBorder.setBorderTop(BorderStyle.THIN);
        styleBorder.setTopBorderColor(IndexedColors.BLACK.getIndex());


        /**
         * BORDER CINZA
         */
        CellStyle styleBorderCinza = wb.createCellStyle();
        styleBorderCinza.setBorderBottom(BorderStyle.THIN);
        styleBorderCinza.setBottomBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
        styleBorderCinza.setBorderLeft(BorderStyle.THIN);
        styleBorderCinza.setLeftBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
        styleBorderCinza.setBorderRight(BorderStyle.THIN);
        styleBorderCinza.setRightBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
        styleBorderCinza.setBorderTop(BorderStyle.THIN);
        styleBorderCinza.setTopBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());

        /**
         * ESTILO BASE
         */
        CellStyle styleBase = wb.createCellStyle();
        // Centered style with wrapped text and thin grey borders on all four sides. It is applied
        // to every data cell except the dates, and styleData is cloned from it.
        styleBase.setFont(fontBase);
        styleBase.setAlignment(HorizontalAlignment.CENTER);
        styleBase.setWrapText(true);
        styleBase.setVerticalAlignment(VerticalAlignment.CENTER);
        styleBase.setBorderBottom(BorderStyle.THIN);
        styleBase.setBottomBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
        styleBase.setBorderLeft(BorderStyle.THIN);
        styleBase.setLeftBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
        styleBase.setBorderRight(BorderStyle.THIN);
        styleBase.setRightBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
        styleBase.setBorderTop(BorderStyle.THIN);
        styleBase.setTopBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());

        /*
         * ESTILO NUMERICO
         */
        DataFormat formatter = wb.createDataFormat();

        CellStyle styleNumerico = wb.createCellStyle();
        styleNumerico.setFont(fontBase);
        styleNumerico.setBorderBottom(BorderStyle.THIN);
        styleNumerico.setBottomBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
        styleNumerico.setBorderLeft(BorderStyle.THIN);
        styleNumerico.setLeftBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
        styleNumerico.setBorderRight(BorderStyle.THIN);
        styleNumerico.setRightBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
        styleNumerico.setBorderTop(BorderStyle.THIN);
        styleNumerico.setTopBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
        styleNumerico.setAlignment(HorizontalAlignment.RIGHT);
        // "##,##0.00" shows a thousands separator and two decimals, so 1234.5 displays as
        // 1,234.50; the separator symbols follow the viewer's locale.
        styleNumerico.setDataFormat(formatter.getFormat("##,##0.00"));

        /**
         * CABECALHO (HEADER)
         */
        CellStyle styleHead = wb.createCellStyle();
        // The grey borders are copied from styleBorderCinza first, so the font, alignment and fill
        // set afterwards replace whatever was cloned.
        styleHead.cloneStyleFrom(styleBorderCinza);
        styleHead.setFont(fontHeader);
        styleHead.setAlignment(HorizontalAlignment.CENTER);
        styleHead.setVerticalAlignment(VerticalAlignment.CENTER);
        styleHead.setWrapText(true);

        //CINZA CLARO #c6c6c6
        ((XSSFCellStyle) styleHead).setFillForegroundColor(new XSSFColor(new java.awt.Color(198, 198, 198), idxColor));

        // SOLID_FOREGROUND is what makes the 198,198,198 foreground color set above appear;
        // without a fill pattern the color is stored but not painted. The cast to XSSFCellStyle
        // works because an SXSSFWorkbook creates XSSF cell styles.
        styleHead.setFillPattern(FillPatternType.SOLID_FOREGROUND);

        /**
         * CABECALHO GIGANTE
         */
        CellStyle styleCabecalho = wb.createCellStyle();
        styleCabecalho.setFont(fontBigHeader);
        styleCabecalho.setBorderBottom(BorderStyle.THIN);
        styleCabecalho.setBottomBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
        styleCabecalho.setBorderLeft(BorderStyle.THIN);
        styleCabecalho.setLeftBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
        styleCabecalho.setBorderRight(BorderStyle.THIN);
        styleCabecalho.setRightBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
        styleCabecalho.setBorderTop(BorderStyle.THIN);
        styleCabecalho.setTopBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
        styleCabecalho.setAlignment(HorizontalAlignment.CENTER);
        styleCabecalho.setVerticalAlignment(VerticalAlignment.CENTER);
        styleCabecalho.setWrapText(true);


        /**
         * ESTILO CONTROLE GIGANTE
         */
        CellStyle styleControle = wb.createCellStyle();
        styleControle.setFont(fontBig);
        styleControle.setAlignment(HorizontalAlignment.CENTER);
        styleControle.setVerticalAlignment(VerticalAlignment.CENTER);
        styleControle.setWrapText(true);
        styleControle.setBorderLeft(BorderStyle.THIN);
        styleControle.setLeftBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
        styleControle.setBorderRight(BorderStyle.THIN);
        styleControle.setRightBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
        styleControle.setBorderTop(BorderStyle.THIN);
        styleControle.setTopBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());

        /**
         * ESTILO SUB TITULO
         */
        CellStyle styleSubCabecalho = wb.createCellStyle();
        styleSubCabecalho.setFont(fontSub);
        styleSubCabecalho.setAlignment(HorizontalAlignment.CENTER);
        styleSubCabecalho.setVerticalAlignment(VerticalAlignment.CENTER);
        styleSubCabecalho.setWrapText(true);


        /**
         * ESTILO REVISAO
         */
        CellStyle styleRevisao = wb.createCellStyle();
        styleRevisao.setFont(fontRevisao);
        styleRevisao.setAlignment(HorizontalAlignment.CENTER);
        styleRevisao.setVerticalAlignment(VerticalAlignment.CENTER);
        styleRevisao.setWrapText(true);
        styleRevisao.setBorderLeft(BorderStyle.THIN);
        styleRevisao.setLeftBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
        styleRevisao.setBorderRight(BorderStyle.THIN);
        styleRevisao.setRightBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());

        /**
         * ESTILO NOME RELATORIO
         */
        CellStyle styleRelatorio = wb.createCellStyle();
        styleRelatorio.setFont(fontRevisao);
        styleRelatorio.setAlignment(HorizontalAlignment.CENTER);
        styleRelatorio.setVerticalAlignment(VerticalAlignment.CENTER);
        styleRelatorio.setWrapText(true);
        styleRelatorio.setBorderLeft(BorderStyle.THIN);
        styleRelatorio.setLeftBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
        styleRelatorio.setBorderRight(BorderStyle.THIN);
        styleRelatorio.setRightBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
        styleRelatorio.setBorderBottom(BorderStyle.THIN);
        styleRelatorio.setBottomBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());


        /**
         * ESTILO FOOTER CENTAL
         */
        CellStyle styleFooterCentral = wb.createCellStyle();
        styleFooterCentral.setFont(fontBase);
        styleFooterCentral.setAlignment(HorizontalAlignment.CENTER);

        //CINZA CLARO #c6c6c6
        ((XSSFCellStyle) styleFooterCentral).setFillForegroundColor(new XSSFColor(new java.awt.Color(198, 198, 198), idxColor));

        styleFooterCentral.setFillPattern(FillPatternType.SOLID_FOREGROUND);

        styleFooterCentral.setBorderBottom(BorderStyle.THIN);
        styleFooterCentral.setBottomBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
        styleFooterCentral.setBorderLeft(BorderStyle.THIN);
        styleFooterCentral.setLeftBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
        styleFooterCentral.setBorderRight(BorderStyle.THIN);
        styleFooterCentral.setRightBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
        styleFooterCentral.setBorderTop(BorderStyle.THIN);
        styleFooterCentral.setTopBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());


        /**
         * ESTILO FOOTER DIRETITA
         */
        CellStyle styleFooterDireita = wb.createCellStyle();
        styleFooterDireita.setFont(fontBase);
        styleFooterDireita.setAlignment(HorizontalAlignment.RIGHT);
        // Right-aligned style that uses the same two-decimal format as styleNumerico, on the same
        // light grey fill as styleFooterCentral.
        styleFooterDireita.setDataFormat(formatter.getFormat("##,##0.00"));
        //CINZA CLARO #c6c6c6
        ((XSSFCellStyle) styleFooterDireita).setFillForegroundColor(new XSSFColor(new java.awt.Color(198, 198, 198), idxColor));
        styleFooterDireita.setFillPattern(FillPatternType.SOLID_FOREGROUND);

        styleFooterDireita.setBorderBottom(BorderStyle.THIN);
        styleFooterDireita.setBottomBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
        styleFooterDireita.setBorderLeft(BorderStyle.THIN);
        styleFooterDireita.setLeftBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
        styleFooterDireita.setBorderRight(BorderStyle.THIN);
        styleFooterDireita.setRightBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
        styleFooterDireita.setBorderTop(BorderStyle.THIN);
        styleFooterDireita.setTopBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());

        /*
         * TEXTO PEQUENINO
         */
        Font smallFont = wb.createFont();
        smallFont.setFontHeightInPoints((short) 8);
        smallFont.setItalic(true);

        /**
         * TEXTO PEQUENINO 2
         */
        Font small2Font = wb.createFont();
        small2Font.setFontHeightInPoints((short) 9);

        /**
         * STYLE FOOTER ESQUERDA
         */
        CellStyle styleFooterLeft = wb.createCellStyle();
        styleFooterLeft.setFont(smallFont);
        styleFooterLeft.setAlignment(HorizontalAlignment.LEFT);

        //CINZA MAIS ESCURO #bebebe
        ((XSSFCellStyle) styleFooterLeft).setFillForegroundColor(new XSSFColor(new java.awt.Color(190, 190, 190), idxColor));
        // Fills with the darker grey 190,190,190 and uses black borders on the top, bottom and
        // left only.
        styleFooterLeft.setFillPattern(FillPatternType.SOLID_FOREGROUND);

        styleFooterLeft.setBorderBottom(BorderStyle.THIN);
        styleFooterLeft.setBottomBorderColor(IndexedColors.BLACK.getIndex());
        styleFooterLeft.setBorderLeft(BorderStyle.THIN);
        styleFooterLeft.setLeftBorderColor(IndexedColors.BLACK.getIndex());
        styleFooterLeft.setBorderTop(BorderStyle.THIN);
        styleFooterLeft.setTopBorderColor(IndexedColors.BLACK.getIndex());

        /**
         * STYLE FOOTER DIREITA
         */
        CellStyle styleFooterRight = wb.createCellStyle();
        styleFooterRight.setFont(small2Font);
        styleFooterRight.setAlignment(HorizontalAlignment.LEFT);

        //CINZA MAIS ESCURO #bebebe
        ((XSSFCellStyle) styleFooterRight).setFillForegroundColor(new XSSFColor(new java.awt.Color(190, 190, 190), idxColor));
        styleFooterRight.setFillPattern(FillPatternType.SOLID_FOREGROUND);

        styleFooterRight.setBorderBottom(BorderStyle.THIN);
        styleFooterRight.setBottomBorderColor(IndexedColors.BLACK.getIndex());
        styleFooterRight.setBorderRight(BorderStyle.THIN);
        styleFooterRight.setRightBorderColor(IndexedColors.BLACK.getIndex());
        styleFooterRight.setBorderTop(BorderStyle.THIN);
        styleFooterRight.setTopBorderColor(IndexedColors.BLACK.getIndex());

        CellStyle styleQtd = wb.createCellStyle();
        styleQtd.setFont(fontQtde);

        styleQtd.setBorderBottom(BorderStyle.THIN);
        styleQtd.setBottomBorderColor(IndexedColors.BLACK.getIndex());
        styleQtd.setBorderLeft(BorderStyle.THIN);
        styleQtd.setLeftBorderColor(IndexedColors.BLACK.getIndex());
        styleQtd.setBorderRight(BorderStyle.THIN);
        styleQtd.setRightBorderColor(IndexedColors.BLACK.getIndex());
        styleQtd.setBorderTop(BorderStyle.THIN);
        styleQtd.setTopBorderColor(IndexedColors.BLACK.getIndex());

        styleQtd.setDataFormat(formatter.getFormat("##,##0.00"));

        /**
         * STYLE DATA FORMATADA
         */
        CellStyle styleData = wb.createCellStyle();
        // cloneStyleFrom copies the font, borders, wrapping and alignment of styleBase, so date
        // cells look like the other cells and differ only in their data format.
        styleData.cloneStyleFrom(styleBase);
        // Excel shows a date cell with this format as day/month/four-digit year, while the cell
        // itself still holds a numeric date value.
        styleData.setDataFormat(formatter.getFormat("dd/MM/yyyy"));
        styleData.setAlignment(HorizontalAlignment.CENTER);

        // This is the workbook's only sheet, and executePDF reads it back as sheet index 0.
        Sheet sheet = wb.createSheet("Notificações");
        // Gridlines are hidden on screen and in print, so only the borders set by the styles are
        // visible.
        sheet.setDisplayGridlines(false);
        sheet.setPrintGridlines(false);
        // idx is the row index: the header sits on row 0, so the first notification lands on row
        // 1. "idxCell += 1" increments before the value is used, which gives columns 1, 2 and so
        // on after the explicit column 0.
        Integer idx = 0;
        Integer idxCell = 0;

        Row row;
        Cell cell;

        row = sheet.createRow(0);

        cell = row.createCell(0);
        cell.setCellStyle(styleHead);
        // The header titles fill columns 0 to 17. The data loop must create its cells in exactly
        // this order so that each value sits under its title.
        cell.setCellValue("ID");

        cell = row.createCell(idxCell += 1);
        cell.setCellStyle(styleHead);
        cell.setCellValue("Nº Documento");

        cell = row.createCell(idxCell += 1);
        cell.setCellStyle(styleHead);
        cell.setCellValue("Ano");

        cell = row.createCell(idxCell += 1);
        cell.setCellStyle(styleHead);
        cell.setCellValue("Mês");

        cell = row.createCell(idxCell += 1);
        cell.setCellStyle(styleHead);
        cell.setCellValue("Concess.");

        cell = row.createCell(idxCell += 1);
        cell.setCellStyle(styleHead);
        cell.setCellValue("Responsável Atendimento");

        cell = row.createCell(idxCell += 1);
        cell.setCellStyle(styleHead);
        cell.setCellValue("Responsável");

        cell = row.createCell(idxCell += 1);
        cell.setCellStyle(styleHead);
        cell.setCellValue("Tipo");

        cell = row.createCell(idxCell += 1);
        cell.setCellStyle(styleHead);
        cell.setCellValue("Subtipo");

        cell = row.createCell(idxCell += 1);
        cell.setCellStyle(styleHead);
        cell.setCellValue("Setor");

        cell = row.createCell(idxCell += 1);
        cell.setCellStyle(styleHead);
        cell.setCellValue("Data");

        cell = row.createCell(idxCell += 1);
        cell.setCellStyle(styleHead);
        cell.setCellValue("Data Final Protocolo");

        cell = row.createCell(idxCell += 1);
        cell.setCellStyle(styleHead);
        cell.setCellValue("Assunto");

        cell = row.createCell(idxCell += 1);
        cell.setCellStyle(styleHead);
        cell.setCellValue("Nº Processo");

        cell = row.createCell(idxCell += 1);
        cell.setCellStyle(styleHead);
        cell.setCellValue("Área");

        cell = row.createCell(idxCell += 1);
        cell.setCellStyle(styleHead);
        cell.setCellValue("Data Vencimento");

        cell = row.createCell(idxCell += 1);
        cell.setCellStyle(styleHead);
        cell.setCellValue("Prazo (dias)");

        cell = row.createCell(idxCell += 1);
        cell.setCellStyle(styleHead);
        cell.setCellValue("Status");

        // A null list adds no data rows, which leaves only the header.
        if (notificacoes != null) {
            for (Notificacao ntf : notificacoes) {
                row = sheet.createRow(idx += 1);
                // The column index is reset for each row; column 0 is created explicitly, and the
                // += 1 calls then give columns 1 through 17.
                idxCell = 0;

                cell = row.createCell(0);
                cell.setCellStyle(styleBase);
                // The ID column joins the type's class and the notification id with a space, so
                // class "X" with id 12 gives "X 12". getTipoNotificacao() and getId() must not be
                // null here.
                cell.setCellValue(ntf.getTipoNotificacao().getClasse() + " " + ntf.getId().getIdNotificacao());


                cell = row.createCell(idxCell += 1);
                cell.setCellStyle(styleBase);
                cell.setCellValue(ntf.getNroDocumento());


                cell = row.createCell(idxCell += 1);
                cell.setCellStyle(styleBase);
                // Year and month are stored as numeric cells through intValue(), so both values
                // must not be null.
                cell.setCellValue(ntf.getAnoReferencia().intValue());

                cell = row.createCell(idxCell += 1);
                cell.setCellStyle(styleBase);
                cell.setCellValue(ntf.getMesReferencia().intValue());

                cell = row.createCell(idxCell += 1);
                cell.setCellStyle(styleBase);
                // Company abbreviation; getEmpresa() must not be null.
                cell.setCellValue(ntf.getEmpresa().getSigla());

                cell = row.createCell(idxCell += 1);
                cell.setCellStyle(styleBase);
                // When an optional field is absent, here and for the area responsible, sector and
                // area, the styled cell is left blank, so every row keeps all 18 cells.
                if (ntf.getResponsavelAtendimento() != null) {
                    cell.setCellValue(ntf.getResponsavelAtendimento().getNome());
                }

                cell = row.createCell(idxCell += 1);
                cell.setCellStyle(styleBase);
                if (ntf.getResponsavelArea() != null) {
                    cell.setCellValue(ntf.getResponsavelArea().getNome());
                }

                cell = row.createCell(idxCell += 1);
                cell.setCellStyle(styleBase);
                // The Tipo column repeats the class used in the ID; the Subtipo column shows the
                // type's description.
                cell.setCellValue(ntf.getTipoNotificacao().getClasse());

                cell = row.createCell(idxCell += 1);
                cell.setCellStyle(styleBase);
                cell.setCellValue(ntf.getTipoNotificacao().getDescricao());

                cell = row.createCell(idxCell += 1);
                cell.setCellStyle(styleBase);
                if (ntf.getSetor() != null) {
                    cell.setCellValue(ntf.getSetor().getDescricao());
                }

                cell = row.createCell(idxCell += 1);
                cell.setCellStyle(styleData);
                // Dates use styleData, so Excel displays them as dd/MM/yyyy.
                cell.setCellValue(ntf.getDatRegistro());

                cell = row.createCell(idxCell += 1);
                cell.setCellStyle(styleData);
                cell.setCellValue(ntf.getDatRecebimento());

                cell = row.createCell(idxCell += 1);
                cell.setCellStyle(styleBase);
                cell.setCellValue(ntf.getDescricao());

                cell = row.createCell(idxCell += 1);
                cell.setCellStyle(styleBase);
                cell.setCellValue(ntf.getNroProcesso());

                cell = row.createCell(idxCell += 1);
                cell.setCellStyle(styleBase);
                if (ntf.getArea() != null) {
                    cell.setCellValue(ntf.getArea().getDescricao());
                }

                cell = row.createCell(idxCell += 1);
                cell.setCellStyle(styleData);
                cell.setCellValue(ntf.getDatHorVencimento());

                cell = row.createCell(idxCell += 1);
                cell.setCellStyle(styleBase);
                // The deadline text combines days and hours, each only when present. Days 3 with
                // hours 4 give "3d 4h ", days 3 alone give "3d ", and when both are null the cell
                // stays blank. Each part keeps its trailing space.
                if (ntf.getDiasVencimento() != null || ntf.getHorasVencimento() != null) {
                    StringBuilder prazoTxt = new StringBuilder();
                    if (ntf.getDiasVencimento() != null) {
                        prazoTxt.append(ntf.getDiasVencimento() + "d ");
                    }
                    if (ntf.getHorasVencimento() != null) {
                        prazoTxt.append(ntf.getHorasVencimento() + "h ");
                    }
                    cell.setCellValue(prazoTxt.toString());
                }

                cell = row.createCell(idxCell += 1);
                cell.setCellStyle(styleBase);
                // Status 0 maps to "Andamento", 5 to "Encerrado" and any other value to "Não
                // definido"; a null status leaves the cell blank.
                if(ntf.getStatus() != null) {
                    if(ntf.getStatus() == 0) {
                        cell.setCellValue("Andamento");
                    } else
                    if(ntf.getStatus() == 5) {
                        cell.setCellValue("Encerrado");
                    } else {
                        cell.setCellValue("Não definido");
                    }
                }

            }
        }

        // POI measures column widths in 1/256 of a character width, so 6000 is about 23
        // characters.
        idxCell = 0;

        sheet.setColumnWidth(idxCell += 1, 6000);
        sheet.setColumnWidth(idxCell += 1, 2000);
        sheet.setColumnWidth(idxCell += 1, 3000);
        sheet.setColumnWidth(idxCell += 1, 5000);
        sheet.setColumnWidth(idxCell += 1, 7000);
        sheet.setColumnWidth(idxCell += 1, 5000);
        sheet.setColumnWidth(idxCell += 1, 4000);
        sheet.setColumnWidth(idxCell += 1, 15000);
        sheet.setColumnWidth(idxCell += 1, 6000);
        sheet.setColumnWidth(idxCell += 1, 6500);
        sheet.setColumnWidth(idxCell += 1, 5000);
        // The twelfth width call sets column 12, Assunto, to the widest value, 25000, which is
        // about 97 characters.
        sheet.setColumnWidth(idxCell += 1, 25000);
        sheet.setColumnWidth(idxCell += 1, 5000);
        sheet.setColumnWidth(idxCell += 1, 6000);
        sheet.setColumnWidth(idxCell += 1, 5000);
        sheet.setColumnWidth(idxCell += 1, 6000);
        sheet.setColumnWidth(idxCell += 1, 8000);
        sheet.setColumnWidth(idxCell += 1, 8000);

        sheet.setDisplayGridlines(false);
        sheet.setPrintGridlines(false);

        // Returned open: executeXLS closes it through try-with-resources, and executePDF closes it
        // after copying its bytes.
        return wb;
    }

    /**
     * Renders the same rows as a PDF table. It builds the workbook, loads it back as a full
     * XSSFWorkbook, then walks every row and cell and adds each cell's text as one table cell. An
     * IOException is logged and gives null; other exceptions are not caught here. idEmpresa only
     * selects where the font files are fetched from.
     */
    public byte[] executePDF(Integer idEmpresa, List<Notificacao> notificacoes) {
        // Both are declared outside the try so that the catch block can pass whatever is open to
        // fecharPdfEPlanilha.
        Workbook wb = null;
        PdfDocument pdfDocto = null;
        try {
            wb = internalExecuteXLS(notificacoes);
            // The streaming workbook keeps only its last rows in memory, so it is written out and
            // read back whole before its rows are iterated.
            ByteArrayOutputStream xlsBaos = new ByteArrayOutputStream();
            wb.write(xlsBaos);
            // Closes the streaming workbook before the reassignment; from here on wb refers to the
            // loaded workbook, which is the one that cleanup closes.
            wb.close();
            wb = new XSSFWorkbook(new ByteArrayInputStream(xlsBaos.toByteArray()));

            Sheet my_worksheet = wb.getSheetAt(0);
            // Rows come in sheet order, so the header row 0 is read first, then the data rows.
            Iterator<Row> rowIterator = my_worksheet.iterator();

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            PdfWriter writer = new PdfWriter(baos);
            pdfDocto = new PdfDocument(writer);
            // A4 becomes the default size of every page that the Document adds.
            pdfDocto.setDefaultPageSize(PageSize.A4);
            Document doc = new Document(pdfDocto);

            // Fetches the regular and bold Tahoma TrueType files for the company from the
            // repository folder "/reports/fonts". Both results must be non-null, because getPath()
            // is called on them.
            File tahomaFile = gedService.getFileFromRepo(idEmpresa, "/reports/fonts", "tahoma.ttf");
            File tahomaBdFile = gedService.getFileFromRepo(idEmpresa, "/reports/fonts", "tahomabd.ttf");

            // Registering the files under the aliases "tahoma" and "tahomabd" lets
            // createRegisteredFont find them by those names below.
            PdfFontFactory.register(tahomaFile.getPath(), "tahoma");
            PdfFontFactory.register(tahomaBdFile.getPath(), "tahomabd");

            // The Cp1252 encoding covers the accented Portuguese letters in the titles and values,
            // and PREFER_EMBEDDED embeds the font in the PDF when it can.
            PdfFont cellFont = PdfFontFactory.createRegisteredFont("tahoma", "Cp1252", PdfFontFactory.EmbeddingStrategy.PREFER_EMBEDDED);
            PdfFont cellFontBd = PdfFontFactory.createRegisteredFont("tahomabd", "Cp1252", PdfFontFactory.EmbeddingStrategy.PREFER_EMBEDDED);

            // Nine equal relative widths make each column one ninth of a table that spans 99% of
            // the page width. iText places the added cells left to right and starts a new table
            // row after every nine, so one 18-cell sheet row fills two table rows.
            Table my_table = new Table(com.itextpdf.layout.properties.UnitValue.createPercentArray(new float[]
                    {1.5F, 1.5F, 1.5F, 1.5F, 1.5F, 1.5F, 1.5F, 1.5F, 1.5F}));
            my_table.setWidth(com.itextpdf.layout.properties.UnitValue.createPercentValue(99.0F));
            my_table.setFont(cellFont);
            // The regular Tahoma font and 9-point size are table defaults; each paragraph below
            // still sets its own font.
            my_table.setFontSize(9.0F);

            while (rowIterator.hasNext()) {
                Row row = rowIterator.next();

                Iterator<org.apache.poi.ss.usermodel.Cell> cellIterator = row.cellIterator();
                while (cellIterator.hasNext()) {
                    org.apache.poi.ss.usermodel.Cell cell = cellIterator.next();
                    if (cell == null) {
                        continue;
                    }

                    // Cells of any type other than string, blank or numeric, such as boolean or
                    // formula, keep the placeholder "????".
                    String content = "????";
                    if (cell.getCellType().equals(CellType.STRING)) {
                        content = cell.getStringCellValue();
                    } else if (cell.getCellType().equals(CellType.BLANK)) {
                        content = "";
                    } else if (cell.getCellType().equals(CellType.NUMERIC)) {
                        // Numeric cells pass through Double.toString, so month 7 prints as "7.0".
                        Double numVal = cell.getNumericCellValue();
                        content = numVal.toString();
                    }

                    com.itextpdf.layout.element.Cell table_cell = (new com.itextpdf.layout.element.Cell(1, 1))
                            .add(new Paragraph(content).setFont((row.getRowNum() > 0) ? cellFont : cellFontBd));
                    my_table.addCell(table_cell);
                }
            }
            doc.add(my_table);
            // Closing the Document also closes the PdfDocument and its writer, which completes the
            // PDF bytes in baos, so toByteArray must come after this call.
            doc.close();

            // Releases the loaded workbook on the success path; the catch path relies on
            // fecharPdfEPlanilha instead.
            wb.close();

            baos.flush();
            return baos.toByteArray();

        } catch (java.io.IOException ioExc) {
            logger.error("IOExc", ioExc);
            // Releases whatever is still open, so a failure partway through does not leave the PDF
            // document or the workbook open.
            fecharPdfEPlanilha(pdfDocto, wb);
        }
        return null;
    }

    /**
     * Cleanup for the error path of executePDF, where either argument may be null. The PDF is
     * closed only if it exists and is still open, since the failure may have come after
     * doc.close(); the workbook is closed next. A failure in either close is logged as a warning
     * and does not stop the other close or reach the caller.
     */
    private void fecharPdfEPlanilha(PdfDocument pdfDocto, Workbook wb) {
        if (pdfDocto != null && !pdfDocto.isClosed()) {
            try {
                pdfDocto.close();
            } catch (RuntimeException exc) {
                logger.warn("Erro ao fechar PDF", exc);
            }
        }
        if (wb != null) {
            try {
                wb.close();
            } catch (IOException | RuntimeException exc) {
                logger.warn("Erro ao fechar planilha", exc);
            }
        }
    }
}
