/*
 * Builds an .xlsx spreadsheet from a list of Correspondencia records and returns it as a byte
 * array. executeXLS is the entry point: it has internalExecuteXLS build the whole workbook in
 * memory, then writes the workbook into a byte buffer and closes it. internalExecuteXLS registers
 * fonts, cell styles and number formats on the workbook, writes an eight-column header row at row
 * 0, and adds one row per record beneath it. A null or empty list gives a sheet with the header
 * row only.
 */
package br.com.galmetec.gesconsys.actions.correspondencia;

import br.com.galmetec.gesconsys.beans.correspondencia.Correspondencia;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RelatorioTerceirosExcel {

	/**
	 * The logger is created per instance rather than shared statically, and is used only by
	 * executeXLS for the start message and I/O errors.
	 */
	private Logger logger = LoggerFactory.getLogger(RelatorioTerceirosExcel.class);

	/**
	 * Returns the complete .xlsx file content, ready to be sent or saved. The build step and the
	 * write step are separate, so the workbook is finished before any bytes are produced. With a
	 * null list the result is still a valid file holding only the header row.
	 */
	public byte[] executeXLS(List<Correspondencia> correspondencias) {
		logger.debug("Iniciando exportação Excel de relatório de terceiros");

		// The workbook returned here is not yet written or closed, so this method owns it from
		// this point and must close it.
		Workbook wb = internalExecuteXLS(correspondencias);

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// On IOException the error is only logged, the workbook is still closed and whatever bytes
		// reached baos are returned. That may be an empty or partial file, and callers receive no
		// exception.
		try {
			wb.write(baos);
			baos.flush();
		} catch (IOException ioExc) {
			logger.error("IOExc", ioExc);
		} finally {
			try {
				// Closing sits in finally so the workbook's resources are released whether the
				// write succeeded or failed. A failure while closing is logged and does not hide
				// an earlier write error.
				wb.close();
			} catch (IOException closeExc) {
				logger.error("IOExc", closeExc);
			}
		}

		// Called after the finally block, so it returns whatever was written before any failure.
		return baos.toByteArray();
	}

	private Workbook internalExecuteXLS(List<Correspondencia> correspondencias) {
		// The argument 100 is the SXSSF row window: at most 100 rows stay in memory, and older
		// rows are flushed out as new ones are created. Rows that have left the window can no
		// longer be read or changed, so each row here is written fully before moving on.
		Workbook wb = new SXSSFWorkbook(100);

		// This colour map is passed to every XSSFColor built below, so custom RGB fills resolve
		// against the default indexed palette.
		IndexedColorMap idxColor = new DefaultIndexedColorMap();

		// Each font is registered on the workbook and can only be used by styles of this same
		// workbook. Heights are in points: 11 for body text, 8 for the header row, up to 18 for
		// the large fonts.
		Font fontBase = wb.createFont();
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

		// Thin black borders on all four sides. The styles that follow mostly use the same thin
		// borders in 50% grey instead.
		CellStyle styleBorder = wb.createCellStyle();
		styleBorder.setBorderBottom(BorderStyle.THIN);
		styleBorder.setBottomBorderColor(IndexedColors.BLACK.getIndex());
		styleBorder.setBorderLeft(BorderStyle.THIN);
		styleBorder.setLeftBorderColor(IndexedColors.BLACK.getIndex());
		styleBorder.setBorderRight(BorderStyle.THIN);
		styleBorder.setRightBorderColor(IndexedColors.BLACK.getIndex());
		styleBorder.setBorderTop(BorderStyle.THIN);
		styleBorder.setTopBorderColor(IndexedColors.BLACK.getIndex());

		CellStyle styleBorderCinza = wb.createCellStyle();
		styleBorderCinza.setBorderBottom(BorderStyle.THIN);
		styleBorderCinza.setBottomBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
		styleBorderCinza.setBorderLeft(BorderStyle.THIN);
		styleBorderCinza.setLeftBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
		styleBorderCinza.setBorderRight(BorderStyle.THIN);
		styleBorderCinza.setRightBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
		styleBorderCinza.setBorderTop(BorderStyle.THIN);
		styleBorderCinza.setTopBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());

		// Used for the text cells of every data row. It is centred both ways and wraps long text,
		// so long values in Assunto or Observação make the row taller rather than spilling into
		// the next column.
		CellStyle styleBase = wb.createCellStyle();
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

		// Format
		DataFormat formatter = wb.createDataFormat();

		// Right-aligned with two fixed decimals and a thousands group, so 1234.5 shows as
		// 1,234.50. The separator characters actually displayed follow the spreadsheet program's
		// locale.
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
		styleNumerico.setDataFormat(formatter.getFormat("##,##0.00"));

		// cloneStyleFrom copies the grey four-side border from styleBorderCinza, and the lines
		// after it add the bold 8-point font, centring and wrapping.
		CellStyle styleHead = wb.createCellStyle();
		styleHead.cloneStyleFrom(styleBorderCinza);
		styleHead.setFont(fontHeader);
		styleHead.setAlignment(HorizontalAlignment.CENTER);
		styleHead.setVerticalAlignment(VerticalAlignment.CENTER);
		styleHead.setWrapText(true);
		((XSSFCellStyle) styleHead).setFillForegroundColor(new XSSFColor(new java.awt.Color(198, 198, 198), idxColor));
		// The foreground colour only shows because the fill pattern is set to solid.
		styleHead.setFillPattern(FillPatternType.SOLID_FOREGROUND);

		// Grey borders on all sides, with the 18-point grey font and centred, wrapped text.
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

		// Borders only on the top, left and right. No bottom border is set.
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

		CellStyle styleSubCabecalho = wb.createCellStyle();
		styleSubCabecalho.setFont(fontSub);
		styleSubCabecalho.setAlignment(HorizontalAlignment.CENTER);
		styleSubCabecalho.setVerticalAlignment(VerticalAlignment.CENTER);
		styleSubCabecalho.setWrapText(true);

		// Only left and right borders are set.
		CellStyle styleRevisao = wb.createCellStyle();
		styleRevisao.setFont(fontRevisao);
		styleRevisao.setAlignment(HorizontalAlignment.CENTER);
		styleRevisao.setVerticalAlignment(VerticalAlignment.CENTER);
		styleRevisao.setWrapText(true);
		styleRevisao.setBorderLeft(BorderStyle.THIN);
		styleRevisao.setLeftBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
		styleRevisao.setBorderRight(BorderStyle.THIN);
		styleRevisao.setRightBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());

		// Left, right and bottom borders are set, but no top border.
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

		// Footer styles with the same light-grey fill as the header row. The right-aligned variant
		// also carries the two-decimal number format.
		CellStyle styleFooterCentral = wb.createCellStyle();
		styleFooterCentral.setFont(fontBase);
		styleFooterCentral.setAlignment(HorizontalAlignment.CENTER);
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

		CellStyle styleFooterDireita = wb.createCellStyle();
		styleFooterDireita.setFont(fontBase);
		styleFooterDireita.setAlignment(HorizontalAlignment.RIGHT);
		styleFooterDireita.setDataFormat(formatter.getFormat("##,##0.00"));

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

		Font smallFont = wb.createFont();
		smallFont.setFontHeightInPoints((short) 8);
		smallFont.setItalic(true);

		Font small2Font = wb.createFont();
		small2Font.setFontHeightInPoints((short) 9);

		// Filled with RGB 190,190,190 and black borders on every side except the right. Its
		// partner styleFooterRight below has every side except the left.
		CellStyle styleFooterLeft = wb.createCellStyle();
		styleFooterLeft.setFont(smallFont);
		styleFooterLeft.setAlignment(HorizontalAlignment.LEFT);
		((XSSFCellStyle) styleFooterLeft).setFillForegroundColor(new XSSFColor(new java.awt.Color(190, 190, 190), idxColor));
		styleFooterLeft.setFillPattern(FillPatternType.SOLID_FOREGROUND);
		styleFooterLeft.setBorderBottom(BorderStyle.THIN);
		styleFooterLeft.setBottomBorderColor(IndexedColors.BLACK.getIndex());
		styleFooterLeft.setBorderLeft(BorderStyle.THIN);
		styleFooterLeft.setLeftBorderColor(IndexedColors.BLACK.getIndex());
		styleFooterLeft.setBorderTop(BorderStyle.THIN);
		styleFooterLeft.setTopBorderColor(IndexedColors.BLACK.getIndex());

		CellStyle styleFooterRight = wb.createCellStyle();
		styleFooterRight.setFont(small2Font);
		styleFooterRight.setAlignment(HorizontalAlignment.LEFT);
		((XSSFCellStyle) styleFooterRight).setFillForegroundColor(new XSSFColor(new java.awt.Color(190, 190, 190), idxColor));
		styleFooterRight.setFillPattern(FillPatternType.SOLID_FOREGROUND);
		styleFooterRight.setBorderBottom(BorderStyle.THIN);
		styleFooterRight.setBottomBorderColor(IndexedColors.BLACK.getIndex());
		styleFooterRight.setBorderRight(BorderStyle.THIN);
		styleFooterRight.setRightBorderColor(IndexedColors.BLACK.getIndex());
		styleFooterRight.setBorderTop(BorderStyle.THIN);
		styleFooterRight.setTopBorderColor(IndexedColors.BLACK.getIndex());

		// Black borders on all sides with the two-decimal number format in the 11-point font.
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

		// Cloning from styleBase keeps the body font, grey borders and wrapping, so date cells
		// match the text cells next to them.
		CellStyle styleData = wb.createCellStyle();
		styleData.cloneStyleFrom(styleBase);
		// Dates show as day/month/year only, so any time of day held in the value is not
		// displayed. The Data/Hora column uses styleDataHora instead.
		styleData.setDataFormat(formatter.getFormat("dd/MM/yyyy"));
		styleData.setAlignment(HorizontalAlignment.CENTER);

		// Differs from styleData only in its format, which adds 24-hour hours and minutes, for
		// example 05/03/2024 14:07.
		CellStyle styleDataHora = wb.createCellStyle();
		styleDataHora.cloneStyleFrom(styleData);
		styleDataHora.setDataFormat(formatter.getFormat("dd/MM/yyyy HH:mm"));

		Sheet sheet = wb.createSheet("Correspondencias");
		// Gridlines are turned off on screen and in print, so the visible grid comes only from the
		// cell borders set in the styles.
		sheet.setDisplayGridlines(false);
		sheet.setPrintGridlines(false);

		// Counts the last row written. The header is row 0, so the first record lands on row 1.
		Integer idx = 0;
		// The header row fixes the column order 0 to 7. The data loop below must write its values
		// into the same column indices.
		Row row = sheet.createRow(0);
		Cell cell = row.createCell(0);
		cell.setCellStyle(styleHead);
		cell.setCellValue("ID");

		cell = row.createCell(1);
		cell.setCellStyle(styleHead);
		cell.setCellValue("Assunto");

		cell = row.createCell(2);
		cell.setCellStyle(styleHead);
		cell.setCellValue("Nº Documento");

		cell = row.createCell(3);
		cell.setCellStyle(styleHead);
		cell.setCellValue("Entidade");

		cell = row.createCell(4);
		cell.setCellStyle(styleHead);
		cell.setCellValue("Nº Minuta");

		cell = row.createCell(5);
		cell.setCellStyle(styleHead);
		cell.setCellValue("Data Entrada");

		cell = row.createCell(6);
		cell.setCellStyle(styleHead);
		cell.setCellValue("Data/Hora Encerramento");

		cell = row.createCell(7);
		cell.setCellStyle(styleHead);
		cell.setCellValue("Observação Resposta");

		// With a null list the loop is skipped and only the header row is produced. An empty list
		// gives the same result.
		if (correspondencias != null) {
			for (Correspondencia corresp : correspondencias) {

				// idx is increased before use, so with three records the rows created are 1, 2 and
				// 3.
				row = sheet.createRow(idx = idx + 1);
				cell = row.createCell(0);
				cell.setCellStyle(styleBase);
				// Written as text that joins the company sigla and the numeric id with a space,
				// for example "ABC 42" for sigla ABC and id 42. getEmpresa() and getId() are
				// dereferenced with no check, so each record must have both set, otherwise a
				// NullPointerException ends the export.
				cell.setCellValue(corresp.getEmpresa().getSigla() + " " + corresp.getId().getIdCorrespondencia());

				cell = row.createCell(1);
				cell.setCellStyle(styleBase);
				cell.setCellValue(corresp.getAssunto());

				cell = row.createCell(2);
				cell.setCellStyle(styleBase);
				cell.setCellValue(corresp.getNroDocumento());

				cell = row.createCell(3);
				cell.setCellStyle(styleBase);
				// A record with no entidade keeps an empty cell that still has the bordered style,
				// so the grid stays continuous.
				if (corresp.getEntidade() != null) {
					cell.setCellValue(corresp.getEntidade().getNome());
				}

				cell = row.createCell(4);
				cell.setCellStyle(styleBase);
				cell.setCellValue(corresp.getNroMinuta());

				cell = row.createCell(5);
				// Data Entrada uses the date-only style. The value comes from getDatRecebimento.
				cell.setCellStyle(styleData);
				cell.setCellValue(corresp.getDatRecebimento());

				cell = row.createCell(6);
				// The only column shown with a time of day.
				cell.setCellStyle(styleDataHora);
				cell.setCellValue(corresp.getDatHorEncerramento());

				cell = row.createCell(7);
				cell.setCellStyle(styleBase);
				cell.setCellValue(corresp.getObservacaoResposta());
			}
		}

		// Widths are in 1/256ths of a character width, so 5000 is about 19.5 characters and 15000
		// about 58. Widths set after the rows are filled apply to the whole column all the same.
		sheet.setColumnWidth(0, 5000);
		sheet.setColumnWidth(1, 15000);
		sheet.setColumnWidth(2, 10000);
		sheet.setColumnWidth(3, 10000);
		sheet.setColumnWidth(4, 7000);
		sheet.setColumnWidth(5, 7000);
		sheet.setColumnWidth(6, 7000);
		sheet.setColumnWidth(7, 15000);

		// The workbook is returned unwritten and still open. executeXLS writes it and closes it.
		return wb;
	}

}
