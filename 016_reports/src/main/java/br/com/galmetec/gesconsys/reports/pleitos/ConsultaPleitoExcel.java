/*
 * Builds the pleito list report as an in-memory .xlsx workbook and returns its bytes. One method
 * creates a streaming workbook with a single sheet and defines its fonts and cell styles up front.
 * It then writes a merged title block and a three-row header, one row per pleito starting at
 * 0-based row 7, and a totals row beneath the data. Optional trailing columns from index 20 onward
 * appear only for property names found in the user preference list. The header pass and the
 * per-row pass walk the same keys in the same order, so each label lines up with its values. The
 * finished workbook is serialized into a byte array and closed before the method returns.
 */
package br.com.galmetec.gesconsys.reports.pleitos;

import br.com.galmetec.gesconsys.beans.core.DicionarioPropertyVO;
import br.com.galmetec.gesconsys.beans.core.IndiceReajuste;
import br.com.galmetec.gesconsys.beans.pleito.PleitoResumoVO;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.DefaultIndexedColorMap;
import org.apache.poi.xssf.usermodel.IndexedColorMap;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no state apart from its logger; each call to executeXLS builds and discards its own
 * workbook, so one instance can serve repeated exports.
 */
public class ConsultaPleitoExcel {

	/**
	 * Instance-level logger, used for the start-of-export debug message and for failures while
	 * writing or closing the workbook.
	 */
	private Logger logger = LoggerFactory.getLogger(ConsultaPleitoExcel.class);
	
	/**
	 * Expects a non-null indice, whose two base dates go into header labels, and a non-null
	 * pleitos list whose entries each have a non-null finalidade code. totaisPleito needs at least
	 * six entries; a shorter list makes get throw IndexOutOfBoundsException after the data rows
	 * are written. preferencias may be null or empty, in which case no optional columns are added.
	 * Returns the complete .xlsx bytes, or throws UncheckedIOException when writing fails.
	 */
	public byte[] executeXLS(IndiceReajuste indice, List<PleitoResumoVO> pleitos, 
			List<BigDecimal> totaisPleito, List<DicionarioPropertyVO> preferencias ,
				List<DicionarioPropertyVO> preferenciasEmpresa, List<DicionarioPropertyVO> columnsEmpresa) {
		
		logger.debug("Iniciando exportação Excel lista de pleitos");
		
		// The streaming workbook keeps only the 100 most recently created rows in memory and
		// flushes older ones out; a flushed row can no longer be fetched or changed, which is why
		// both header rows are completed before any pleito row is created.
		Workbook wb = new SXSSFWorkbook(100);

		// Every row, style assignment and merge below targets this one sheet.
		Sheet sheet = wb.createSheet("Ficha Pleito");

		// The default indexed palette is required by the XSSFColor constructor used for the custom
		// RGB fills further down.
		IndexedColorMap idxColor = new DefaultIndexedColorMap();

		// Gridlines are hidden both on screen and in print, so only the explicit cell borders set
		// by the styles are visible.
		sheet.setDisplayGridlines(false);
		sheet.setPrintGridlines(false);

		// Reassigned to 6 just before the data loop and advanced once per pleito, so after the
		// loop it holds the index of the last data row.
		Integer idx = 0;
		
		// Clears the sheet's automatic page break flag.
		sheet.setAutobreaks(false);

		// Definir tema de fonte do excel.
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
		// The big header font is drawn in 50 percent grey instead of the default black.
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

		// Styles are created once and shared by every cell that uses them; creating one per cell
		// would grow the workbook's style table with each row, and that table has a fixed upper
		// limit in the file format.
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

		// Main body style for text cells: 11-point Calibri, centred horizontally and vertically,
		// wrapping long text, with thin grey borders on all four sides.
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

		// One DataFormat from the workbook turns each format string into the format index that the
		// styles below store.
		DataFormat formatter = wb.createDataFormat();

		CellStyle styleData = wb.createCellStyle();
		// Starts as a copy of styleBase (font, centring, wrapping, grey borders) and adds a
		// dd/MM/yyyy format, so date values, which are stored as numeric serials, display as
		// day/month/year.
		styleData.cloneStyleFrom(styleBase);
		styleData.setDataFormat(formatter.getFormat("dd/MM/yyyy"));
		styleData.setBorderBottom(BorderStyle.THIN);
		styleData.setBottomBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
		styleData.setBorderLeft(BorderStyle.THIN);
		styleData.setLeftBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
		styleData.setBorderRight(BorderStyle.THIN);
		styleData.setRightBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
		styleData.setBorderTop(BorderStyle.THIN);
		styleData.setTopBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
		styleData.setAlignment(HorizontalAlignment.CENTER);

		// Right-aligned numeric style used by the optional valTir and valorEnvolvido columns; the
		// format groups thousands and fixes two decimals, so 1234567.891 displays as 1,234,567.89.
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

		// Column-header style: grey borders copied from styleBorderCinza, bold 8-point text,
		// centred and wrapped, over a solid light-grey fill.
		CellStyle styleHead = wb.createCellStyle();
		styleHead.cloneStyleFrom(styleBorderCinza);
		styleHead.setFont(fontHeader);
		styleHead.setAlignment(HorizontalAlignment.CENTER);
		styleHead.setVerticalAlignment(VerticalAlignment.CENTER);
		styleHead.setWrapText(true);
		((XSSFCellStyle) styleHead).setFillForegroundColor(new XSSFColor(new Color(198, 198, 198), idxColor));
		// The RGB fill set just above needs the XSSF-specific style API, so the cast relies on the
		// streaming workbook handing out XSSF styles; the solid pattern is what makes the fill
		// colour visible at all.
		styleHead.setFillPattern(FillPatternType.SOLID_FOREGROUND);

		// Large grey-text style with a full grey frame, centred and wrapped.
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

		// Title style for the merged LISTA DE PLEITOS block: 18-point, centred, wrapped, with grey
		// borders on the left, right and top only.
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

		// Bold 11-point centred style with no borders.
		CellStyle styleSubCabecalho = wb.createCellStyle();
		styleSubCabecalho.setFont(fontSub);
		styleSubCabecalho.setAlignment(HorizontalAlignment.CENTER);
		styleSubCabecalho.setVerticalAlignment(VerticalAlignment.CENTER);
		styleSubCabecalho.setWrapText(true);

		// 13-point centred style with only left and right grey borders.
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

		// Footer styles share a light-grey fill and grey borders; the centred variant keeps
		// general formatting, while the right-aligned one that follows adds the two-decimal
		// thousands format.
		CellStyle styleFooterCentral = wb.createCellStyle();
		styleFooterCentral.setFont(fontBase);
		styleFooterCentral.setAlignment(HorizontalAlignment.CENTER);
		((XSSFCellStyle) styleFooterCentral).setFillForegroundColor(new XSSFColor(new Color(198, 198, 198), idxColor));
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
		((XSSFCellStyle) styleFooterDireita).setFillForegroundColor(new XSSFColor(new Color(198, 198, 198), idxColor));
		styleFooterDireita.setFillPattern(FillPatternType.SOLID_FOREGROUND);
		styleFooterDireita.setBorderBottom(BorderStyle.THIN);
		styleFooterDireita.setBottomBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
		styleFooterDireita.setBorderLeft(BorderStyle.THIN);
		styleFooterDireita.setLeftBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
		styleFooterDireita.setBorderRight(BorderStyle.THIN);
		styleFooterDireita.setRightBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
		styleFooterDireita.setBorderTop(BorderStyle.THIN);
		styleFooterDireita.setTopBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());

		// Small fonts for the darker footer styles, one 8-point italic and one 9-point, both
		// keeping the workbook's default font name.
		Font smallFont = wb.createFont();
		smallFont.setFontHeightInPoints((short) 8);
		smallFont.setItalic(true);

		Font small2Font = wb.createFont();
		small2Font.setFontHeightInPoints((short) 9);

		// These two footer variants use a slightly darker grey and black borders, and each leaves
		// its inner edge open (no right border on the left style, no left border on the right
		// style), so a side-by-side pair reads as one box.
		CellStyle styleFooterLeft = wb.createCellStyle();
		styleFooterLeft.setFont(smallFont);
		styleFooterLeft.setAlignment(HorizontalAlignment.LEFT);
		((XSSFCellStyle) styleFooterLeft).setFillForegroundColor(new XSSFColor(new Color(190, 190, 190), idxColor));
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
		((XSSFCellStyle) styleFooterRight).setFillForegroundColor(new XSSFColor(new Color(190, 190, 190), idxColor));
		styleFooterRight.setFillPattern(FillPatternType.SOLID_FOREGROUND);
		styleFooterRight.setBorderBottom(BorderStyle.THIN);
		styleFooterRight.setBottomBorderColor(IndexedColors.BLACK.getIndex());
		styleFooterRight.setBorderRight(BorderStyle.THIN);
		styleFooterRight.setRightBorderColor(IndexedColors.BLACK.getIndex());
		styleFooterRight.setBorderTop(BorderStyle.THIN);
		styleFooterRight.setTopBorderColor(IndexedColors.BLACK.getIndex());

		// Border-only styles that draw just a left edge, in black or in grey.
		CellStyle stylePrenchBlack = wb.createCellStyle();
		stylePrenchBlack.setBorderLeft(BorderStyle.THIN);
		stylePrenchBlack.setLeftBorderColor(IndexedColors.BLACK.getIndex());

		CellStyle stylePrenchEsqGrey = wb.createCellStyle();
		stylePrenchEsqGrey.setBorderLeft(BorderStyle.THIN);
		stylePrenchEsqGrey.setLeftBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());

		// Style for the six value columns of each data row: 11-point text, thin black borders on
		// every side and the two-decimal thousands format.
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

		//Mapas para PESQUISA DE CHAVE
		final Map<String, DicionarioPropertyVO> mapDict = new HashMap<String, DicionarioPropertyVO>();
		// A null list is accepted and simply leaves this map empty.
		if(columnsEmpresa != null) {
			for(DicionarioPropertyVO col : columnsEmpresa) {
				// Keyed by property name; when two entries share a name, the later one replaces
				// the earlier.
				mapDict.put(col.getName(), col);
			}
		}
        // This map drives the optional columns: only keys present here produce a header cell and a
        // cell in every data row, and the header text comes from the mapped entry's label.
        final Map<String, DicionarioPropertyVO> mapPrefUsr = new HashMap<String, DicionarioPropertyVO>();
        if(preferencias != null) {
        	for(DicionarioPropertyVO col : preferencias) {
        		// As above, a repeated name keeps only its last entry, so no optional column is
        		// ever emitted twice.
        		mapPrefUsr.put(col.getName(), col);
        	}
        }
        
        // Widths are in 1/256ths of a character: 800 gives about three characters for spacer
        // column A, and 15000 about 58 for description column G. Columns not set here, including
        // every optional column from index 20, keep the sheet default.
        sheet.setColumnWidth(0, 800);
        sheet.setColumnWidth(6, 15000);
        // Columns H to M, the six value columns, get 4000 each, about 15 characters.
        sheet.setColumnWidth(7, 4000);
        sheet.setColumnWidth(8, 4000);
        sheet.setColumnWidth(9, 4000);
        sheet.setColumnWidth(10, 4000);
        sheet.setColumnWidth(11, 4000);
        sheet.setColumnWidth(12, 4000);
        // P and Q hold the ficha code and the first half of the date merge; S holds the
        // responsible names and T the protocol number.
        sheet.setColumnWidth(15, 2500);
        sheet.setColumnWidth(16, 2500);
        sheet.setColumnWidth(18, 7000);
        sheet.setColumnWidth(19, 5000);
        
        // The title goes in B1 and is merged over B1:G3, which is 0-based rows 0 to 2 across the
        // descriptive columns; row 3 stays empty as a spacer before the header.
        Row row = sheet.createRow(0);
        Cell cell = row.createCell(1);
        cell.setCellValue("LISTA DE PLEITOS");
        cell.setCellStyle(styleControle);
        // The format fills in 1 and 3, producing the A1-style range B1:G3.
        sheet.addMergedRegion(CellRangeAddress.valueOf(String.format("B%d:G%d", 1, 3)));
               
        // Creates 0-based rows 4 and 5 so the header code below can fetch them with getRow; the
        // header block itself spans rows 4 to 6 through merges.
        for(int i=4;i<6;i++) {
        	sheet.createRow(i);
        }

        row = sheet.getRow(4);
		
        // Each descriptive header is written in row 4 and merged down three rows (B5:B7 is 0-based
        // rows 4 to 6 of column 1), so it matches the height of the two-level value headers beside
        // it.
        cell = row.createCell(1);
        cell.setCellValue("PRIOR.");
		cell.setCellStyle(styleHead);
		sheet.addMergedRegion(CellRangeAddress.valueOf("B5:B7"));
		
		cell = row.createCell(2);
        cell.setCellValue("INV/COP");
		cell.setCellStyle(styleHead);
		sheet.addMergedRegion(CellRangeAddress.valueOf("C5:C7"));
		
		cell = row.createCell(3);
        cell.setCellValue("NÍVEL.");
		cell.setCellStyle(styleHead);
		sheet.addMergedRegion(CellRangeAddress.valueOf("D5:D7"));
		
		cell = row.createCell(4);
        cell.setCellValue("PLEITO");
		cell.setCellStyle(styleHead);
		sheet.addMergedRegion(CellRangeAddress.valueOf("E5:E7"));
		
		cell = row.createCell(5);
        cell.setCellValue("ITEM");
		cell.setCellStyle(styleHead);
		sheet.addMergedRegion(CellRangeAddress.valueOf("F5:F7"));
		
		cell = row.createCell(6);
        cell.setCellValue("DESCRIÇÃO");
		cell.setCellStyle(styleHead);
		sheet.addMergedRegion(CellRangeAddress.valueOf("G5:G7"));
		
		cell = row.createCell(7);
        // Group header for the contract-base amounts, merged across columns 7 to 9 on row 4 only,
        // with its three sub-headers placed in row 5; the label embeds the index's contract base
        // date as its getter returns it.
        cell.setCellValue("VALORES (BASE:"+indice.getDatabaseContrato());
        sheet.addMergedRegion(new CellRangeAddress(4, 4, 7, 9));
		cell.setCellStyle(styleHead);
		
		cell = row.createCell(10);
        // Same pattern for the current-base amounts, spanning columns 10 to 12 above their own
        // three sub-headers.
        cell.setCellValue("VALORES (BASE:"+indice.getDatabaseAtual());
        sheet.addMergedRegion(new CellRangeAddress(4, 4, 10, 12));
		cell.setCellStyle(styleHead);
		
		cell = row.createCell(13);
        cell.setCellValue("STATUS");
        // STATUS spans N and O; the following group spans P to R, with R taken by the second half
        // of the merged DATA sub-header.
        sheet.addMergedRegion(new CellRangeAddress(4, 4, 13, 14));
		cell.setCellStyle(styleHead);
		
		cell = row.createCell(15);
        cell.setCellValue("RELAÇÃO DE PLEITOS GERAIS");
        sheet.addMergedRegion(new CellRangeAddress(4, 4, 15, 17));
		cell.setCellStyle(styleHead);
		
		cell = row.createCell(18);
        cell.setCellValue("RESPONSÁVEL");
        // Responsável and protocol each occupy a single column but run the full header height,
        // rows 4 to 6.
        sheet.addMergedRegion(new CellRangeAddress(4, 6, 18, 18));
		cell.setCellStyle(styleHead);
		
		cell = row.createCell(19);
        cell.setCellValue("NRO. PROTOCOLO");
        sheet.addMergedRegion(new CellRangeAddress(4, 6, 19, 19));
		cell.setCellStyle(styleHead);
		
		// Second header level: each sub-header sits in row 5 and merges down into row 6,
		// completing the three-row header.
		row = sheet.getRow(5);
		
		cell = row.createCell(7);
        cell.setCellValue("R$ PLEITO");
        sheet.addMergedRegion(new CellRangeAddress(5, 6, 7, 7));
		cell.setCellStyle(styleHead);
		
		cell = row.createCell(8);
        cell.setCellValue("R$ APROVADO");
        sheet.addMergedRegion(new CellRangeAddress(5, 6, 8, 8));
		cell.setCellStyle(styleHead);
		
		cell = row.createCell(9);
        cell.setCellValue("R$ DIFERENÇA");
        sheet.addMergedRegion(new CellRangeAddress(5, 6, 9, 9));
		cell.setCellStyle(styleHead);
		
		cell = row.createCell(10);
        cell.setCellValue("R$ PLEITO");
        sheet.addMergedRegion(new CellRangeAddress(5, 6, 10, 10));
		cell.setCellStyle(styleHead);
		
		cell = row.createCell(11);
        cell.setCellValue("R$ APROVADO");
        sheet.addMergedRegion(new CellRangeAddress(5, 6, 11, 11));
		cell.setCellStyle(styleHead);
		
		cell = row.createCell(12);
        cell.setCellValue("R$ DIFERENÇA");
        sheet.addMergedRegion(new CellRangeAddress(5, 6, 12, 12));
		cell.setCellStyle(styleHead);
		
		cell = row.createCell(13);
        cell.setCellValue("PLEITO");
        sheet.addMergedRegion(new CellRangeAddress(5, 6, 13, 13));
		cell.setCellStyle(styleHead);
		
		cell = row.createCell(14);
        cell.setCellValue("EXECUÇÃO");
        sheet.addMergedRegion(new CellRangeAddress(5, 6, 14, 14));
		cell.setCellStyle(styleHead);
		
		cell = row.createCell(15);
        cell.setCellValue("FICHA");
        sheet.addMergedRegion(new CellRangeAddress(5, 6, 15, 15));
		cell.setCellStyle(styleHead);
		
		cell = row.createCell(16);
        cell.setCellValue("DATA");
        // DATA is merged across Q and R, matching the Q:R merge made on every data row.
        sheet.addMergedRegion(new CellRangeAddress(5, 6, 16, 17));
		cell.setCellStyle(styleHead);
		
		// Returns to the first header row for the optional columns, which works only because the
		// streaming window still holds row 4. idxCell starts at the protocol column and is
		// incremented before each use, so the first optional column found lands at index 20,
		// column U.
		row = sheet.getRow(4);
        int idxCell = 19;

        // These blocks must keep the same order and keys as their counterparts in the data loop.
        // With only valTir and passivoAtivo in the preferences, valTir takes index 20 and
        // passivoAtivo 21 in both passes; reordering either side would put values under the wrong
        // label.
        if(mapPrefUsr.containsKey("documentoFatoGerador")) {
        	idxCell += 1;
	        cell = row.createCell(idxCell);
	        // The header text is the preference entry's label rather than fixed text, so it
	        // follows whatever label the caller supplies.
	        cell.setCellValue(mapPrefUsr.get("documentoFatoGerador").getLabel());
        	sheet.addMergedRegion(new CellRangeAddress(4, 6, idxCell, idxCell));
	        cell.setCellStyle(styleHead);
        }
        if(mapPrefUsr.containsKey("dataFatoGerador")) {
        	idxCell += 1;
	        cell = row.createCell(idxCell);
	        cell.setCellValue(mapPrefUsr.get("dataFatoGerador").getLabel());
        	sheet.addMergedRegion(new CellRangeAddress(4, 6, idxCell, idxCell));
	        cell.setCellStyle(styleHead);
        }
        if(mapPrefUsr.containsKey("formalizacaoDesequilibrio")) {
        	idxCell += 1;
	        cell = row.createCell(idxCell);
	        cell.setCellValue(mapPrefUsr.get("formalizacaoDesequilibrio").getLabel());
        	sheet.addMergedRegion(new CellRangeAddress(4, 6, idxCell, idxCell));
	        cell.setCellStyle(styleHead);
        }
        if(mapPrefUsr.containsKey("datFormalizacaoDesequilibrio")) {
        	idxCell += 1;
	        cell = row.createCell(idxCell);
	        cell.setCellValue(mapPrefUsr.get("datFormalizacaoDesequilibrio").getLabel());
        	sheet.addMergedRegion(new CellRangeAddress(4, 6, idxCell, idxCell));
	        cell.setCellStyle(styleHead);
        }
        if(mapPrefUsr.containsKey("processoAdministrativo")) {
        	idxCell += 1;
	        cell = row.createCell(idxCell);
	        cell.setCellValue(mapPrefUsr.get("processoAdministrativo").getLabel());
        	sheet.addMergedRegion(new CellRangeAddress(4, 6, idxCell, idxCell));
	        cell.setCellStyle(styleHead);
        }
        if(mapPrefUsr.containsKey("deliberacaoDiretoria")) {
        	idxCell += 1;
	        cell = row.createCell(idxCell);
	        cell.setCellValue(mapPrefUsr.get("deliberacaoDiretoria").getLabel());
        	sheet.addMergedRegion(new CellRangeAddress(4, 6, idxCell, idxCell));
	        cell.setCellStyle(styleHead);
        }
        if(mapPrefUsr.containsKey("dataDeliberacaoDiretoria")) {
        	idxCell += 1;
	        cell = row.createCell(idxCell);
	        cell.setCellValue(mapPrefUsr.get("dataDeliberacaoDiretoria").getLabel());
        	sheet.addMergedRegion(new CellRangeAddress(4, 6, idxCell, idxCell));
	        cell.setCellStyle(styleHead);
        }
        if(mapPrefUsr.containsKey("documentoPedidoRecurso")) {
        	idxCell += 1;
	        cell = row.createCell(idxCell);
	        cell.setCellValue(mapPrefUsr.get("documentoPedidoRecurso").getLabel());
        	sheet.addMergedRegion(new CellRangeAddress(4, 6, idxCell, idxCell));
	        cell.setCellStyle(styleHead);
        }
        if(mapPrefUsr.containsKey("dataPedidoRecurso")) {
        	idxCell += 1;
	        cell = row.createCell(idxCell);
	        cell.setCellValue(mapPrefUsr.get("dataPedidoRecurso").getLabel());
        	sheet.addMergedRegion(new CellRangeAddress(4, 6, idxCell, idxCell));
	        cell.setCellStyle(styleHead);
        }
        if(mapPrefUsr.containsKey("dataDeliberacaoFinalDiretoria")) {
        	idxCell += 1;
	        cell = row.createCell(idxCell);
	        cell.setCellValue(mapPrefUsr.get("dataDeliberacaoFinalDiretoria").getLabel());
        	sheet.addMergedRegion(new CellRangeAddress(4, 6, idxCell, idxCell));
	        cell.setCellStyle(styleHead);
        }
        if(mapPrefUsr.containsKey("processoJudicialArbitragem")) {
        	idxCell += 1;
	        cell = row.createCell(idxCell);
	        cell.setCellValue(mapPrefUsr.get("processoJudicialArbitragem").getLabel());
        	sheet.addMergedRegion(new CellRangeAddress(4, 6, idxCell, idxCell));
	        cell.setCellStyle(styleHead);
        }
        // Numeric optional column: its data cells use the right-aligned styleNumerico instead of
        // the centred text style.
        if(mapPrefUsr.containsKey("valTir")) {
        	idxCell += 1;
	        cell = row.createCell(idxCell);
	        cell.setCellValue(mapPrefUsr.get("valTir").getLabel());
        	sheet.addMergedRegion(new CellRangeAddress(4, 6, idxCell, idxCell));
	        cell.setCellStyle(styleHead);
        }
        if(mapPrefUsr.containsKey("dataBaseContrato")) {
        	idxCell += 1;
	        cell = row.createCell(idxCell);
	        cell.setCellValue(mapPrefUsr.get("dataBaseContrato").getLabel());
        	sheet.addMergedRegion(new CellRangeAddress(4, 6, idxCell, idxCell));
	        cell.setCellStyle(styleHead);
        }
        if(mapPrefUsr.containsKey("valorEnvolvido")) {
        	idxCell += 1;
	        cell = row.createCell(idxCell);
	        cell.setCellValue(mapPrefUsr.get("valorEnvolvido").getLabel());
        	sheet.addMergedRegion(new CellRangeAddress(4, 6, idxCell, idxCell));
	        cell.setCellStyle(styleHead);
        }
        if(mapPrefUsr.containsKey("passivoAtivo")) {
        	idxCell += 1;
	        cell = row.createCell(idxCell);
	        cell.setCellValue(mapPrefUsr.get("passivoAtivo").getLabel());
        	sheet.addMergedRegion(new CellRangeAddress(4, 6, idxCell, idxCell));
	        cell.setCellStyle(styleHead);
        }
        if(mapPrefUsr.containsKey("expectativaConclusao")) {
        	idxCell += 1;
	        cell = row.createCell(idxCell);
	        cell.setCellValue(mapPrefUsr.get("expectativaConclusao").getLabel());
        	sheet.addMergedRegion(new CellRangeAddress(4, 6, idxCell, idxCell));
	        cell.setCellStyle(styleHead);
        }
        
        // Data rows start right after the three header rows: idx is set to 6 and incremented
        // before use, so the first pleito lands on 0-based row 7 and each later one on the next
        // row.
        idx = 6;
        for (PleitoResumoVO listaPleito : pleitos) {
            // The assignment inside the argument increments idx before createRow runs, so idx
            // equals the current row's index when the date merge further down uses it.
            row = sheet.createRow(idx += 1);
            cell = row.createCell(1);
    		cell.setCellStyle(styleBase);
            cell.setCellValue(listaPleito.getPrioridade());
            cell = row.createCell(2);
    		cell.setCellStyle(styleBase);
            // Finalidade codes I, C and O become INV, COP and OUT, and any other code leaves the
            // styled cell empty; the code must be non-null because equals is called on it.
            if(listaPleito.getTipoFinalidadeDesc().equals("I")) {
            	cell.setCellValue("INV");
            }
            else if(listaPleito.getTipoFinalidadeDesc().equals("C")){
            	cell.setCellValue("COP");
            }
            else if(listaPleito.getTipoFinalidadeDesc().equals("O")) {
            	cell.setCellValue("OUT");
            }
            cell = row.createCell(3);
    		cell.setCellStyle(styleBase);
    		if(listaPleito.getNivelAgencia() != null) {
    			// The agency level is written as a number through intValue, so any fractional part
    			// is dropped; a null level leaves the bordered cell blank.
    			cell.setCellValue(listaPleito.getNivelAgencia().intValue());
    		}
    		cell = row.createCell(4);
    		cell.setCellStyle(styleBase);
    		cell.setCellValue(listaPleito.getTipoPleito());
    		cell = row.createCell(5);
    		cell.setCellStyle(styleBase);
    		cell.setCellValue(listaPleito.getItemPER());
    		cell = row.createCell(6);
    		cell.setCellStyle(styleBase);
    		cell.setCellValue(listaPleito.getDescricao());
    		cell = row.createCell(7);
    		// Columns 7 to 12 hold the three contract-base amounts followed by the three
    		// current-base amounts, in the order of their sub-headers; each is converted to
    		// double, and a null amount leaves the cell blank but bordered.
    		cell.setCellStyle(styleQtd);
    		if(listaPleito.getValPleitoBaseAnterior() != null) {
    			cell.setCellValue(listaPleito.getValPleitoBaseAnterior().doubleValue());
    		}
    		cell = row.createCell(8);
    		cell.setCellStyle(styleQtd);
    		if(listaPleito.getValAprovadoBaseAnterior() != null) {
    			cell.setCellValue(listaPleito.getValAprovadoBaseAnterior().doubleValue());
    		}
    		cell = row.createCell(9);
    		cell.setCellStyle(styleQtd);
    		if(listaPleito.getValDiferencaAnterior() != null) {
    			cell.setCellValue(listaPleito.getValDiferencaAnterior().doubleValue());
    		}
    		cell = row.createCell(10);
    		cell.setCellStyle(styleQtd);
    		if(listaPleito.getValPleitoBaseAtual() != null) {
    			cell.setCellValue(listaPleito.getValPleitoBaseAtual().doubleValue());
    		}
    		cell = row.createCell(11);
    		cell.setCellStyle(styleQtd);
    		if(listaPleito.getValAprovadoBaseAtual() != null) {
    			cell.setCellValue(listaPleito.getValAprovadoBaseAtual().doubleValue());
    		}
    		cell = row.createCell(12);
    		cell.setCellStyle(styleQtd);
    		if(listaPleito.getValDiferencaAtual() != null) {
    			cell.setCellValue(listaPleito.getValDiferencaAtual().doubleValue());
    		}
    		cell = row.createCell(13);
    		// The style is applied only when a status exists, so a null status leaves this cell
    		// without borders.
    		if(listaPleito.getStatusPleito() != null) {
	    		cell.setCellStyle(styleBase);
	    		cell.setCellValue(listaPleito.getStatusPleito());
    		}
    		cell = row.createCell(14);
    		if(listaPleito.getStatusExecucao() != null) {
    			cell.setCellStyle(styleBase);
    			// N, E and C map to not started, in execution and completed; any other non-null
    			// code writes an empty string.
    			String statusExecucao = "";
    			if(listaPleito.getStatusExecucao().equals("N")) {
    				statusExecucao = "Não iniciada";
    			}
    			else if(listaPleito.getStatusExecucao().equals("E")) {
    				statusExecucao = "Em execução";
    			}
    			else if(listaPleito.getStatusExecucao().equals("C")) {
    				statusExecucao = "Concluída";    				
    			}
	    		cell.setCellValue(statusExecucao);
    		}
    		cell = row.createCell(15);
    		cell.setCellStyle(styleBase);
    		// The ficha code joins sigla and id with a hyphen, so sigla ABC and id 42 give ABC-42;
    		// string concatenation writes a null part as the text null.
    		cell.setCellValue(listaPleito.getSigla()+"-"+listaPleito.getIdPleito());
    		cell = row.createCell(16);
    		// A present date is stored as an Excel date serial and shown through styleData; a null
    		// date receives styleBase instead, so the cell always ends up with exactly one of the
    		// two styles.
    		if(listaPleito.getDataUltimoHistorico() != null) {
    			cell.setCellStyle(styleData);
    			cell.setCellValue(listaPleito.getDataUltimoHistorico());
    		}
            // Merges Q and R on this row to match the DATA header.
            sheet.addMergedRegion(new CellRangeAddress(idx, idx, 16, 17));
    		if(listaPleito.getDataUltimoHistorico() == null) {
    			cell.setCellStyle(styleBase);
    		}
    		cell = row.createCell(18);
    		cell.setCellStyle(styleBase);
    		// Holding and concessão responsible names are joined with a slash.
    		cell.setCellValue(listaPleito.getResponsavelHolding()+"/"+listaPleito.getResponsavelConcessao());
    		cell = row.createCell(19);
    		cell.setCellStyle(styleBase);
    		cell.setCellValue(listaPleito.getProtocolo());
            // Reset for every row so the optional cells are placed from index 20 again, mirroring
            // the header pass.
            idxCell = 19;
            
            if(mapPrefUsr.containsKey("documentoFatoGerador")) {
            	idxCell += 1;
                cell = row.createCell(idxCell);
        		cell.setCellValue(listaPleito.getDocumentoFatoGerador());
        		cell.setCellStyle(styleBase);
            }
            if(mapPrefUsr.containsKey("dataFatoGerador")) {
            	idxCell += 1;
                cell = row.createCell(idxCell);
        		// Date columns receive styleData before the null check, so an empty date still
        		// carries the grey border.
        		cell.setCellStyle(styleData);
        		if(listaPleito.getDataFatoGerador() != null) {
        			cell.setCellValue(listaPleito.getDataFatoGerador());
        		}
            }
            if(mapPrefUsr.containsKey("formalizacaoDesequilibrio")) {
            	idxCell += 1;
                cell = row.createCell(idxCell);
        		if(listaPleito.getFormalizacaoDesequilibrio() != null) {
        			// Text-like optional values are written through toString; a null leaves the
        			// cell empty, and the border is applied afterwards in either case.
        			cell.setCellValue(listaPleito.getFormalizacaoDesequilibrio().toString());
        		}
        		cell.setCellStyle(styleBase);
            }
            if(mapPrefUsr.containsKey("datFormalizacaoDesequilibrio")) {
            	idxCell += 1;
                cell = row.createCell(idxCell);
        		cell.setCellStyle(styleData);
        		if(listaPleito.getDatFormalizacaoDesequilibrio() != null) {
        			cell.setCellValue(listaPleito.getDatFormalizacaoDesequilibrio());
        		}
            }
            if(mapPrefUsr.containsKey("processoAdministrativo")) {
            	idxCell += 1;
                cell = row.createCell(idxCell);
        		if(listaPleito.getProcessoAdministrativo() != null) {
        			cell.setCellValue(listaPleito.getProcessoAdministrativo().toString());
        		}
        		cell.setCellStyle(styleBase);
            }
            if(mapPrefUsr.containsKey("deliberacaoDiretoria")) {
            	idxCell += 1;
                cell = row.createCell(idxCell);
        		if(listaPleito.getDeliberacaoDiretoria() != null) {
        			cell.setCellValue(listaPleito.getDeliberacaoDiretoria().toString());
        		}
        		cell.setCellStyle(styleBase);
            }
            if(mapPrefUsr.containsKey("dataDeliberacaoDiretoria")) {
            	idxCell += 1;
                cell = row.createCell(idxCell);
        		cell.setCellStyle(styleData);
        		if(listaPleito.getDataDeliberacaoDiretoria() != null) {
        			cell.setCellValue(listaPleito.getDataDeliberacaoDiretoria());
        		}
            }
            if(mapPrefUsr.containsKey("documentoPedidoRecurso")) {
            	idxCell += 1;
                cell = row.createCell(idxCell);
        		if(listaPleito.getDocumentoPedidoRecurso() != null) {
        			cell.setCellValue(listaPleito.getDocumentoPedidoRecurso().toString());
        		}
        		cell.setCellStyle(styleBase);
            }
            if(mapPrefUsr.containsKey("dataPedidoRecurso")) {
            	idxCell += 1;
                cell = row.createCell(idxCell);
        		cell.setCellStyle(styleData);
        		if(listaPleito.getDataPedidoRecurso() != null) {
        			cell.setCellValue(listaPleito.getDataPedidoRecurso());
        		}
            }
            if(mapPrefUsr.containsKey("dataDeliberacaoFinalDiretoria")) {
            	idxCell += 1;
                cell = row.createCell(idxCell);
        		cell.setCellStyle(styleData);
        		if(listaPleito.getDataDeliberacaoFinalDiretoria() != null) {
        			cell.setCellValue(listaPleito.getDataDeliberacaoFinalDiretoria());
        		}
            }
            if(mapPrefUsr.containsKey("processoJudicialArbitragem")) {
            	idxCell += 1;
                cell = row.createCell(idxCell);
        		if(listaPleito.getProcessoJudicialArbitragem() != null) {
        			cell.setCellValue(listaPleito.getProcessoJudicialArbitragem().toString());
        		}
        		cell.setCellStyle(styleBase);
            }
            if(mapPrefUsr.containsKey("valTir")) {
            	idxCell += 1;
                cell = row.createCell(idxCell);
        		if(listaPleito.getValTir() != null) {
        			// Numeric optional values are written as doubles under the right-aligned
        			// two-decimal style.
        			cell.setCellValue(listaPleito.getValTir().doubleValue());
        		}
        		cell.setCellStyle(styleNumerico);
            }
            if(mapPrefUsr.containsKey("dataBaseContrato")) {
            	idxCell += 1;
                cell = row.createCell(idxCell);
        		cell.setCellStyle(styleData);
        		if(listaPleito.getDataBaseContrato() != null) {
        			cell.setCellValue(listaPleito.getDataBaseContrato());
        		}
            }
            if(mapPrefUsr.containsKey("valorEnvolvido")) {
            	idxCell += 1;
                cell = row.createCell(idxCell);
        		if(listaPleito.getValorEnvolvido() != null) {
        			cell.setCellValue(listaPleito.getValorEnvolvido().doubleValue());
        		}
        		cell.setCellStyle(styleNumerico);
            }
            if(mapPrefUsr.containsKey("passivoAtivo")) {
            	idxCell += 1;
                cell = row.createCell(idxCell);
        		if(listaPleito.getPassivoAtivo() != null) {
        			cell.setCellValue(listaPleito.getPassivoAtivo().toString());
        		}
        		cell.setCellStyle(styleBase);
            }
            if(mapPrefUsr.containsKey("expectativaConclusao")) {
            	idxCell += 1;
                cell = row.createCell(idxCell);
        		if(listaPleito.getExpectativaConclusao() != null) {
        			cell.setCellValue(listaPleito.getExpectativaConclusao().toString());
        		}
        		cell.setCellStyle(styleBase);
            }
        }

        // Totals sit directly below the last data row, or below the header merges that end at
        // row 6 when there is no pleito.
        int iRow = Math.max(sheet.getLastRowNum(), idx);
        // Moves one row past the last occupied row. With three pleitos, rows 7 to 9 hold data, idx
        // is 9 and the totals go on row 10; with none, idx stays 6 and the totals go on row 7.
        iRow += 1;

        row = sheet.createRow(iRow);
		cell = row.createCell(1);
		cell.setCellValue("Totais:");
		cell.setCellStyle(styleBorderCinza);
		// The label is merged across B to G, the six descriptive columns.
		sheet.addMergedRegion(new CellRangeAddress(iRow, iRow, 1, 6));

		// Entry i of totaisPleito goes to column 7 + i, so entries 0 to 5 fill H to M under the
		// six value columns in header order, and a null total leaves its cell blank. This style
		// sets no number format, so totals show in general format rather than with two fixed
		// decimals.
		for(int i=0;i<6;i++) {
			BigDecimal total = totaisPleito.get(i);
			
			cell = row.createCell(i+7);
			cell.setCellStyle(styleBorderCinza);
			if(total != null) {
				cell.setCellValue(total.doubleValue());
			}
		}

		// The whole file is assembled in memory, so the returned array holds the complete
		// workbook.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		try {

			// Close runs whether or not write succeeds. If write throws, the error is logged and
			// rethrown, so the caller never gets a partial file.
			wb.write(baos);
			baos.flush();

		} catch (IOException ioExc) {
			// The checked exception is wrapped in UncheckedIOException, so callers do not have to
			// declare IOException.
			logger.error("IOExc", ioExc);
			throw new UncheckedIOException(ioExc);
		} finally {
			try {
				// A failure while closing is only logged; bytes already written to the buffer are
				// still returned.
				wb.close();
			} catch (IOException closeExc) {
				logger.error("IOExc", closeExc);
			}
		}
		// Copies the buffer into a new array after the workbook has been closed.
		return baos.toByteArray();
	}
}
