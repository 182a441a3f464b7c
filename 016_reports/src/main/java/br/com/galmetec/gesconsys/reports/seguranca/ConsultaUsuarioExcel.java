/*
 * Exports a list of users to an in-memory .xlsx spreadsheet using Apache POI's streaming workbook.
 * The single method first prepares fonts and cell styles, then writes an eight-column header in
 * row 0 and one row per user below it. Finally it serializes the workbook into a byte array and
 * returns it. No state is kept between calls apart from the logger, since each call creates and
 * closes its own workbook.
 */
package br.com.galmetec.gesconsys.reports.seguranca;

import br.com.galmetec.gesconsys.beans.seguranca.Usuario;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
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

/**
 * Holds no per-call data in fields, so one instance can serve repeated exports; everything built
 * in executeXLS is local to that call.
 */
public class ConsultaUsuarioExcel {

	private Logger logger = LoggerFactory.getLogger(ConsultaUsuarioExcel.class);

	/**
	 * Returns the complete .xlsx file contents as bytes. A null or empty list yields a file with
	 * only the header row, and any null element in the list throws NullPointerException when its
	 * name is read; an IOException during writing surfaces as UncheckedIOException.
	 */
	public byte[] executeXLS(List<Usuario> usuarios, Boolean inativos) { 

		logger.debug("Iniciando exportação Excel lista de usuários");
		// The streaming workbook keeps at most 100 rows in memory and flushes older ones to a
		// temporary file, so memory stays bounded even for a long user list.
		Workbook wb = new SXSSFWorkbook(100);

		// Every cell below goes on this one sheet, with row 0 for the header and user rows
		// starting at row 1.
		Sheet sheet = wb.createSheet("Usuários");
		// Shared by the XSSFColor fills below, which need a color map to resolve indexed colors
		// alongside the explicit RGB values.
		IndexedColorMap idxColor = new DefaultIndexedColorMap();

		// With gridlines hidden on screen and in print, the thin borders in the cell styles are
		// the only lines that separate cells.
		sheet.setDisplayGridlines(false);
		sheet.setPrintGridlines(false);
		Integer mudancas = 0;
		sheet.setAutobreaks(false);

		// fonte normal
		Font fontBase =  wb.createFont();
		// The short cast is required because POI takes font heights as a short number of points.
		fontBase.setFontHeightInPoints((short)11);
		fontBase.setFontName("Calibri");


		// fonte de revisao
		Font fontRevisao =  wb.createFont();
		fontRevisao.setFontHeightInPoints((short)13);
		fontRevisao.setFontName("Calibri");

		// fonte de relatorio
		Font fontRelatorio =  wb.createFont();
		fontRelatorio.setFontHeightInPoints((short)16);
		fontRelatorio.setFontName("Calibri");
		fontRelatorio.setBold(true);

		// fonte cabeçalho
		Font fontHeader =  wb.createFont();
		fontHeader.setFontHeightInPoints((short)8);
		fontHeader.setFontName("Calibri");
		fontHeader.setBold(true);

		//fonte de título
		Font fontTitle =  wb.createFont();
		fontTitle.setFontHeightInPoints((short)18);
		fontTitle.setFontName("Calibri");

		//fonte de título
		Font fontBigHeader =  wb.createFont();
		fontBigHeader.setFontHeightInPoints((short)18);
		fontBigHeader.setColor(IndexedColors.GREY_50_PERCENT.getIndex());
		fontBigHeader.setFontName("Calibri");

		// fonte de título
		Font fontBig =  wb.createFont();
		fontBig.setFontHeightInPoints((short)18);
		fontBig.setFontName("Calibri");

		// fonte de sub cabecalho
		Font fontSub =  wb.createFont();
		fontSub.setFontHeightInPoints((short)11);
		fontSub.setFontName("Calibri");
		fontSub.setBold(true);

		// fonte de quantidade
		Font fontQtde =  wb.createFont();
		fontQtde.setFontHeightInPoints((short)11);
		fontQtde.setFontName("Calibri");

		// Styles are created once per workbook and shared by every cell that uses them; creating a
		// style per cell would grow the workbook's style table with each row.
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

		// Data cells use this style: centered both ways, wrapped, with a thin 50% grey border on
		// all four sides.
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

		// One DataFormat instance registers custom format strings in the workbook and returns
		// their index for setDataFormat.
		DataFormat formatter= wb.createDataFormat();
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
		// With this pattern, 1234.5 is displayed as 1,234.50 and 0.4 as 0.40, because the trailing
		// 0.00 forces two decimals and the 0 before the point keeps a leading zero.
		styleNumerico.setDataFormat(formatter.getFormat("##,##0.00"));


		CellStyle styleHead = wb.createCellStyle();
		// The grey borders are cloned first; the font, alignment, wrap and fill set afterwards
		// would be overwritten if cloneStyleFrom ran after them.
		styleHead.cloneStyleFrom(styleBorderCinza);
		styleHead.setFont(fontHeader);
		styleHead.setAlignment(HorizontalAlignment.CENTER);
		styleHead.setVerticalAlignment(VerticalAlignment.CENTER);
		// The cast on the next line works because the streaming workbook hands out XSSF cell
		// styles, and only that class accepts an RGB XSSFColor, here a light grey of 198,198,198.
		styleHead.setWrapText(true);
		((XSSFCellStyle) styleHead).setFillForegroundColor(new XSSFColor(new java.awt.Color(198, 198, 198),idxColor));
		// The foreground fill color set above is only drawn when the fill pattern is
		// SOLID_FOREGROUND.
		styleHead.setFillPattern(FillPatternType.SOLID_FOREGROUND);

		// Uses the grey 18-point font, bordered on all sides and centered with wrapping.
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

		// Borders only left, right and top, leaving the bottom open so a cell placed directly
		// underneath can supply the closing edge.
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

		// Borders only left and right, so vertically stacked cells with this style form one
		// continuous column without horizontal lines between them.
		CellStyle styleRevisao = wb.createCellStyle();
		styleRevisao.setFont(fontRevisao);
		styleRevisao.setAlignment(HorizontalAlignment.CENTER);
		styleRevisao.setVerticalAlignment(VerticalAlignment.CENTER);	
		styleRevisao.setWrapText(true);
		styleRevisao.setBorderLeft(BorderStyle.THIN);
		styleRevisao.setLeftBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
		styleRevisao.setBorderRight(BorderStyle.THIN);
		styleRevisao.setRightBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());

		CellStyle styleRelatorio = wb.createCellStyle();
		// Reuses fontRevisao (13 points, not bold) rather than fontRelatorio, and adds a bottom
		// border on top of the left and right ones.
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

		CellStyle styleFooterCentral = wb.createCellStyle();
		styleFooterCentral.setFont(fontBase);
		styleFooterCentral.setAlignment(HorizontalAlignment.CENTER);	 
		((XSSFCellStyle) styleFooterCentral).setFillForegroundColor(new XSSFColor(new java.awt.Color(198, 198, 198),idxColor));
		// Same solid grey fill as the header cells, combined with base font and centered text.
		styleFooterCentral.setFillPattern(FillPatternType.SOLID_FOREGROUND); 
		styleFooterCentral.setBorderBottom(BorderStyle.THIN);
		styleFooterCentral.setBottomBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
		styleFooterCentral.setBorderLeft(BorderStyle.THIN);
		styleFooterCentral.setLeftBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
		styleFooterCentral.setBorderRight(BorderStyle.THIN);
		styleFooterCentral.setRightBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
		styleFooterCentral.setBorderTop(BorderStyle.THIN);
		styleFooterCentral.setTopBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());


		// estilo de contador cinza
		CellStyle styleFooterDireita = wb.createCellStyle();
		styleFooterDireita.setFont(fontBase);
		styleFooterDireita.setAlignment(HorizontalAlignment.RIGHT);	 
		// Shares the two-decimal number format with styleNumerico, right-aligned on a grey fill.
		styleFooterDireita.setDataFormat(formatter.getFormat("##,##0.00"));		
		((XSSFCellStyle) styleFooterDireita).setFillForegroundColor(new XSSFColor(new java.awt.Color(198, 198, 198),idxColor));
		styleFooterDireita.setFillPattern(FillPatternType.SOLID_FOREGROUND); 
		styleFooterDireita.setBorderBottom(BorderStyle.THIN);
		styleFooterDireita.setBottomBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
		styleFooterDireita.setBorderLeft(BorderStyle.THIN);
		styleFooterDireita.setLeftBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
		styleFooterDireita.setBorderRight(BorderStyle.THIN);
		styleFooterDireita.setRightBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
		styleFooterDireita.setBorderTop(BorderStyle.THIN);
		styleFooterDireita.setTopBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());


		// These two fonts set only size and italics; name and other attributes stay at POI
		// defaults.
		Font smallFont = wb.createFont();
		smallFont.setFontHeightInPoints((short)8);
		smallFont.setItalic(true);
		Font small2Font = wb.createFont();
		small2Font.setFontHeightInPoints((short)9);        
		// Has black borders on the left, top and bottom but none on the right, with a slightly
		// darker grey fill of 190,190,190.
		CellStyle styleFooterLeft = wb.createCellStyle();
		styleFooterLeft.setFont(smallFont);
		styleFooterLeft.setAlignment(HorizontalAlignment.LEFT);	        
		((XSSFCellStyle) styleFooterLeft).setFillForegroundColor(new XSSFColor(new java.awt.Color(190, 190, 190),idxColor));
		styleFooterLeft.setFillPattern(FillPatternType.SOLID_FOREGROUND); 
		styleFooterLeft.setBorderBottom(BorderStyle.THIN);
		styleFooterLeft.setBottomBorderColor(IndexedColors.BLACK.getIndex());
		styleFooterLeft.setBorderLeft(BorderStyle.THIN);
		styleFooterLeft.setLeftBorderColor(IndexedColors.BLACK.getIndex());
		styleFooterLeft.setBorderTop(BorderStyle.THIN);
		styleFooterLeft.setTopBorderColor(IndexedColors.BLACK.getIndex());

		CellStyle styleFooterRight = wb.createCellStyle();
		// Aligns left despite its name and borders right, top and bottom but not left, so beside a
		// styleFooterLeft cell the pair forms one black-framed box.
		styleFooterRight.setFont(small2Font);
		styleFooterRight.setAlignment(HorizontalAlignment.LEFT);	        
		((XSSFCellStyle) styleFooterRight).setFillForegroundColor(new XSSFColor(new java.awt.Color(190, 190, 190),idxColor));
		styleFooterRight.setFillPattern(FillPatternType.SOLID_FOREGROUND);
		styleFooterRight.setBorderBottom(BorderStyle.THIN);
		styleFooterRight.setBottomBorderColor(IndexedColors.BLACK.getIndex());
		styleFooterRight.setBorderRight(BorderStyle.THIN);
		styleFooterRight.setRightBorderColor(IndexedColors.BLACK.getIndex());
		styleFooterRight.setBorderTop(BorderStyle.THIN);
		styleFooterRight.setTopBorderColor(IndexedColors.BLACK.getIndex());

		// Carries only a black left border, with no font, fill or alignment.
		CellStyle stylePrenchBlack = wb.createCellStyle();
		stylePrenchBlack.setBorderLeft(BorderStyle.THIN);
		stylePrenchBlack.setLeftBorderColor(IndexedColors.BLACK.getIndex());

		CellStyle stylePrenchEsqGrey = wb.createCellStyle();
		stylePrenchEsqGrey.setBorderLeft(BorderStyle.THIN);
		stylePrenchEsqGrey.setLeftBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());

		// estilo de quantidades
		CellStyle styleQtd = wb.createCellStyle();	
		// Black borders on all four sides with the plain 11-point font.
		styleQtd.setFont(fontQtde);
		styleQtd.setBorderBottom(BorderStyle.THIN);
		styleQtd.setBottomBorderColor(IndexedColors.BLACK.getIndex());
		styleQtd.setBorderLeft(BorderStyle.THIN);
		styleQtd.setLeftBorderColor(IndexedColors.BLACK.getIndex());
		styleQtd.setBorderRight(BorderStyle.THIN);
		styleQtd.setRightBorderColor(IndexedColors.BLACK.getIndex());
		styleQtd.setBorderTop(BorderStyle.THIN);
		styleQtd.setTopBorderColor(IndexedColors.BLACK.getIndex());


		// Header row at index 0; the column order set here must match the cell indexes 0 to 7 used
		// in the data loop below.
		Row row = sheet.createRow(0);
		Cell cell = row.createCell(0);
		cell.setCellStyle(styleHead);
		cell.setCellValue("Nome");
		cell = row.createCell(1);
		cell.setCellStyle(styleHead);
		cell.setCellValue("Login");
		cell = row.createCell(2);
		cell.setCellStyle(styleHead);
		cell.setCellValue("E-mail");
		cell = row.createCell(3);
		cell.setCellStyle(styleHead);
		cell.setCellValue("Tipo");
		cell = row.createCell(4);
		cell.setCellStyle(styleHead);
		cell.setCellValue("Cargo");
		cell = row.createCell(5);
		cell.setCellStyle(styleHead);
		cell.setCellValue("Áreas");
		cell = row.createCell(6);
		cell.setCellStyle(styleHead);
		cell.setCellValue("Status");
		cell = row.createCell(7);
		cell.setCellStyle(styleHead);
		cell.setCellValue("Último Login");

		// When the list is null the loop is skipped and the file still contains the header row.
		if (usuarios != null) {
			// linhas de dados começam logo abaixo do cabeçalho
			int linha = 1;
			for(Usuario usr : usuarios) {		

				// Rows must be created in ascending order in a streaming workbook, which this
				// counter guarantees.
				row = sheet.createRow(linha++);

				cell = row.createCell(0);
				cell.setCellStyle(styleBase);
				cell.setCellValue(usr.getNome());

				cell = row.createCell(1);
				cell.setCellStyle(styleBase);
				cell.setCellValue(usr.getLogin());

				cell = row.createCell(2);
				cell.setCellStyle(styleBase);
				cell.setCellValue(usr.getEmail());

				cell = row.createCell(3);
				cell.setCellStyle(styleBase);
				cell.setCellValue(usr.getTipo());

				cell = row.createCell(4);
				cell.setCellStyle(styleBase);
				cell.setCellValue(usr.getCargo());

				cell = row.createCell(5);
				cell.setCellStyle(styleBase);
				// Areas and Status are written as empty strings, so the cells still exist and show
				// the grey border.
				cell.setCellValue("");

				cell = row.createCell(6);
				cell.setCellStyle(styleBase);
				cell.setCellValue("");
				
				cell = row.createCell(7);
				cell.setCellStyle(styleBase);
				// Which setCellValue overload is used depends on the declared type returned by
				// getDatHorUltimoLogin; the cell keeps the base style and has no explicit date
				// format.
				cell.setCellValue(usr.getDatHorUltimoLogin());
				
			}

		}

		// The whole file is assembled in memory, so the returned array's size equals the size of
		// the generated .xlsx.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			// Writing merges the rows flushed to the temporary file with those still in memory
			// into one zipped .xlsx package.
			wb.write(baos);
			baos.flush();
		}
		catch(IOException ioExc) {
			// On an IOException the error is logged and rethrown, so no partial file is returned.
			logger.error("IOExc", ioExc);
			throw new UncheckedIOException(ioExc);
		}
		finally {
			// close runs after write, whether or not it succeeded, and removes the streamed rows'
			// temporary files.
			try {
				wb.close();
			}
			catch(IOException ioExc) {
				// A failure while closing is only logged and not rethrown, because the bytes were
				// already written successfully.
				logger.error("IOExc", ioExc);
			}
		}

        // Reached only when write succeeded; by this point the workbook is closed but the stream
        // still holds every byte written.
        return baos.toByteArray();
		 
	}



}
