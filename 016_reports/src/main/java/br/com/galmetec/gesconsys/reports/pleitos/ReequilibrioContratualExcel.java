/*
 * Builds an .xlsx report of contract rebalancing claims and returns it as a byte array, using only
 * data passed whole to the constructor. execute first writes a "Resumo" sheet with one block per
 * approval year. Each block holds per-company summary rows from resumo and subtotal rows from
 * totaisResumo, and the sheet ends with a grand total from totalGeralResumo and a signature
 * footer. It then adds one sheet per requested company, listing each claim of each year from
 * reequilibrio with that company's totals from totaisDetalhado and totalGeralConcessao. The
 * private helpers only filter the supplied maps and lists by company name and year; no amount is
 * computed here, only placed and styled.
 */
package br.com.galmetec.gesconsys.reports.pleitos;

import br.com.galmetec.gesconsys.beans.core.IndiceReajuste;
import br.com.galmetec.gesconsys.beans.core.KeyValue;
import br.com.galmetec.gesconsys.beans.geral.Empresa;
import br.com.galmetec.gesconsys.vo.relatorio.ReequilibrioContratualVO;
import br.com.galmetec.gesconsys.vo.relatorio.TotalReequilibrioVO;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.util.ArrayList;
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
import org.apache.poi.ss.util.WorkbookUtil;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.DefaultIndexedColorMap;
import org.apache.poi.xssf.usermodel.IndexedColorMap;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every input is fixed at construction and only read by execute. Calling execute again builds a
 * fresh workbook from the same fields, except that getReequilibrioData writes company name and id
 * into the shared records each time it runs.
 */
public class ReequilibrioContratualExcel {

	/**
	 * Used only to log write and close failures at the end of execute.
	 */
	private Logger logger = LoggerFactory.getLogger(ReequilibrioContratualExcel.class);
	/**
	 * Searched by getNomeFantasia in getReequilibrioData to copy each company's id into its
	 * records.
	 */
	private List<Empresa> empresas;
	/**
	 * Printed verbatim in the "Responsável" footer cell of every sheet; setor below goes into the
	 * "Área" footer cell the same way.
	 */
	private String responsavel;
	private String setor;
	/**
	 * Used both inside the text of the revision caption and as a numeric footer cell; the footer
	 * cell stays empty when this is null.
	 */
	private Integer nroRevisaoTarifaria;
	/**
	 * Printed as plain text in the revision caption and the footer "Data" cell; it is never
	 * parsed.
	 */
	private String dataRevisaoTarifaria;
	/**
	 * Must be non-null: execute tests it in plain if statements, which unboxes it. When true, a
	 * "R$ x1.000" caption is added to the headers; the amounts themselves are written unchanged.
	 */
	private Boolean divisor;
	/**
	 * A value of 1 prints the IRT index from infoDatabaseIrt in the Resumo header, and 2 the PLP
	 * index from infoDatabasePlp. Any other value, or null, leaves that header cell blank.
	 */
	private Integer indicador;
	/**
	 * Filled from the constructor parameter named infoDatabase.
	 */
	private IndiceReajuste infoDatabaseIrt;
	private IndiceReajuste infoDatabasePlp;
	/**
	 * Maps a company name to all of that company's records across every year; getReequilibrioData
	 * picks one year out of the list by getAnoAprovado. Must be non-null whenever a company sheet
	 * is built, because the claim loop iterates the returned list directly.
	 */
	private Map<String, List<ReequilibrioContratualVO>> reequilibrio;
	/**
	 * Only its values are read, joined in iteration order into the two base-date captions of the
	 * Resumo sheet; must be non-null.
	 */
	private Map<String, IndiceReajuste> dataBaseEmpresas;
	/**
	 * Maps company name, then approval year, to the summary rows of the Resumo sheet. In each list
	 * the first row carries the company name and the third is set in bold. Must be non-null, since
	 * getResumoEmpresaData returns null for it and execute loops over that result.
	 */
	private Map<String, Map<Integer, List<ReequilibrioContratualVO>>> resumo;
	/**
	 * Subtotal rows for the Resumo sheet, each tagged with its year; must be non-null because
	 * getTotaisResumo iterates it.
	 */
	private List<TotalReequilibrioVO> totaisResumo;
	/**
	 * Subtotal rows for the company sheets, each tagged with a year and a company name; must be
	 * non-null for the same reason.
	 */
	private List<TotalReequilibrioVO> totaisDetalhado;
	private BigDecimal[] totalGeralResumo;
	/**
	 * Maps a company name to that company's grand totals; the first six entries follow column
	 * order G to L. A company with no entry keeps a dash in every total cell.
	 */
	private Map<String, BigDecimal[]> totalGeralConcessao;

	/**
	 * Keeps every argument by reference and checks none of them. Later changes the caller makes to
	 * these lists and maps show up in the next execute, and a null only surfaces when execute
	 * reaches that field.
	 */
	public ReequilibrioContratualExcel(List<Empresa> empresas, String responsavel, String setor, Integer nroRevisaoTarifaria, String dataRevisaoTarifaria,
			Boolean divisor, Integer indicador, IndiceReajuste infoDatabase, IndiceReajuste infoDatabasePlp, Map<String, List<ReequilibrioContratualVO>> reequilibrio,
			Map<String, IndiceReajuste> dataBaseEmpresas, Map<String, Map<Integer, List<ReequilibrioContratualVO>>> resumo, List<TotalReequilibrioVO> totaisResumo,
			List<TotalReequilibrioVO> totaisDetalhado, BigDecimal[] totalGeralResumo, Map<String, BigDecimal[]> totalGeralConcessao) {
		this.empresas = empresas;
		this.responsavel = responsavel;
		this.setor = setor;
		this.nroRevisaoTarifaria = nroRevisaoTarifaria;
		this.dataRevisaoTarifaria = dataRevisaoTarifaria;
		this.divisor = divisor;
		this.indicador = indicador;
		this.infoDatabaseIrt = infoDatabase;
		this.infoDatabasePlp = infoDatabasePlp;
		this.reequilibrio = reequilibrio;
		this.dataBaseEmpresas = dataBaseEmpresas;
		this.resumo = resumo;
		this.totaisDetalhado = totaisDetalhado;
		this.totaisResumo = totaisResumo;
		this.totalGeralResumo = totalGeralResumo;
		this.totalGeralConcessao = totalGeralConcessao;
	}

	/**
	 * Writes the whole workbook and returns its bytes. Each anosAprovacao entry must have an
	 * Integer key, the year that filters all data, and a value printed as the block title. Each
	 * name in empresasRelatorio gets its own sheet; null gives only the Resumo sheet. Row
	 * placement relies on two counters: idx on the Resumo sheet, advanced after each createRow,
	 * and idxRow on the company sheets, advanced before. Write errors surface as
	 * UncheckedIOException.
	 */
	public byte[] execute(List<KeyValue> anosAprovacao, List<String> empresasRelatorio) {
		Sheet sheet;
		Row row;
		Cell cell;
		// SXSSF keeps only the last 100 rows in memory and flushes older ones to temporary
		// storage. Any later access through getRow or getCell must stay inside that window. The
		// only re-reads here are getCell calls on the row just created, in the two total rows.
		Workbook wb = new SXSSFWorkbook(100);
		// Needed to build XSSFColor objects from arbitrary RGB values for the solid fills below.
		IndexedColorMap idxColor = new DefaultIndexedColorMap();
		// Cria uma nova planilha
		sheet = wb.createSheet("Resumo");
		// Gridlines are turned off on screen and in print, so only the explicit cell borders show.
		sheet.setDisplayGridlines(false);
		sheet.setPrintGridlines(false);
		sheet.setAutobreaks(false);
		// fonts
		Font cellContentFont = wb.createFont();
		// Fonts belong to the workbook, so each one here is created once and shared by every sheet
		// through the styles built on it.
		cellContentFont.setFontHeightInPoints((short) 8);
		cellContentFont.setItalic(true);
		// One DataFormat serves every style. "##,##0.00" shows thousands separators and two
		// decimals, so 1234567.891 is displayed as 1,234,567.89, with separators following the
		// viewer's locale.
		DataFormat formatter = wb.createDataFormat();
		Font cellFont = wb.createFont();
		cellFont.setFontHeightInPoints((short) 9);
		Font cellFontBold = wb.createFont();
		cellFontBold.setFontHeightInPoints((short) 11);
		cellFontBold.setFontName("Calibri");
		cellFontBold.setBold(true);
		Font cellGrey = wb.createFont();
		cellGrey.setFontHeightInPoints((short) 11);
		cellGrey.setFontName("Calibri");
		cellGrey.setColor(IndexedColors.GREY_80_PERCENT.getIndex());
		Font cellRed = wb.createFont();
		cellRed.setFontHeightInPoints((short) 11);
		cellRed.setFontName("Calibri");
		cellRed.setColor(IndexedColors.RED.getIndex());
		Font cellFont10 = wb.createFont();
		cellFont10.setFontHeightInPoints((short) 10);
		cellFont10.setFontName("Calibri");
		Font cellqtde = wb.createFont();
		cellqtde.setFontHeightInPoints((short) 11);
		cellqtde.setFontName("Calibri");
		Font cellBigValues = wb.createFont();
		cellBigValues.setFontHeightInPoints((short) 24);
		cellBigValues.setFontName("Calibri");
		Font cellValues = wb.createFont();
		cellValues.setFontHeightInPoints((short) 11);
		cellValues.setFontName("Calibri");
		Font cellDesc = wb.createFont();
		cellDesc.setFontHeightInPoints((short) 14);
		cellDesc.setFontName("Calibri");
		Font cellConce = wb.createFont();
		cellConce.setFontHeightInPoints((short) 13);
		cellConce.setFontName("Calibri");
		Font cellVlAprovados = wb.createFont();
		cellVlAprovados.setFontHeightInPoints((short) 16);
		cellVlAprovados.setFontName("Calibri");
		cellVlAprovados.setColor((short) -26113);
		cellVlAprovados.setBold(true);
		Font cellControle = wb.createFont();
		cellControle.setFontHeightInPoints((short) 18);
		cellControle.setFontName("Calibri");
		cellControle.setColor((short) -26113);
		cellControle.setBold(true);
		Font cellNegative = wb.createFont();
		cellNegative.setFontHeightInPoints((short) 11);
		cellNegative.setFontName("Calibri");
		cellNegative.setColor((short) 0x000000);
		// styles
		CellStyle cellStyleBorders = wb.createCellStyle();
		// Base border style; the styles below that call cloneStyleFrom on it take its four thin
		// black borders.
		cellStyleBorders.setBorderBottom(BorderStyle.THIN);
		cellStyleBorders.setBottomBorderColor(IndexedColors.BLACK.getIndex());
		cellStyleBorders.setBorderLeft(BorderStyle.THIN);
		cellStyleBorders.setLeftBorderColor(IndexedColors.BLACK.getIndex());
		cellStyleBorders.setBorderRight(BorderStyle.THIN);
		cellStyleBorders.setRightBorderColor(IndexedColors.BLACK.getIndex());
		cellStyleBorders.setBorderTop(BorderStyle.THIN);
		cellStyleBorders.setTopBorderColor(IndexedColors.BLACK.getIndex());

		// Centred, wrapped and black-bordered; used for the short text columns of each claim row
		// on the company sheets.
		CellStyle cellStyleDescricao = wb.createCellStyle();
		cellStyleDescricao.setFont(cellFont10);
		cellStyleDescricao.setAlignment(HorizontalAlignment.CENTER);
		cellStyleDescricao.setWrapText(true);
		cellStyleDescricao.setVerticalAlignment(VerticalAlignment.CENTER);
		cellStyleDescricao.setBorderBottom(BorderStyle.THIN);
		cellStyleDescricao.setBottomBorderColor(IndexedColors.BLACK.getIndex());
		cellStyleDescricao.setBorderLeft(BorderStyle.THIN);
		cellStyleDescricao.setLeftBorderColor(IndexedColors.BLACK.getIndex());
		cellStyleDescricao.setBorderRight(BorderStyle.THIN);
		cellStyleDescricao.setRightBorderColor(IndexedColors.BLACK.getIndex());
		cellStyleDescricao.setBorderTop(BorderStyle.THIN);
		cellStyleDescricao.setTopBorderColor(IndexedColors.BLACK.getIndex());

		// Used for the company-name column of the Resumo rows; wrapping lets long names fit the
		// fixed column width.
		CellStyle cellStyleConcessionaria = wb.createCellStyle();
		cellStyleConcessionaria.setAlignment(HorizontalAlignment.CENTER);
		cellStyleConcessionaria.setFont(cellConce);
		cellStyleConcessionaria.setWrapText(true);
		cellStyleConcessionaria.setVerticalAlignment(VerticalAlignment.CENTER);
		cellStyleConcessionaria.setBorderBottom(BorderStyle.THIN);
		cellStyleConcessionaria.setBottomBorderColor(IndexedColors.BLACK.getIndex());
		cellStyleConcessionaria.setBorderLeft(BorderStyle.THIN);
		cellStyleConcessionaria.setLeftBorderColor(IndexedColors.BLACK.getIndex());
		cellStyleConcessionaria.setBorderRight(BorderStyle.THIN);
		cellStyleConcessionaria.setRightBorderColor(IndexedColors.BLACK.getIndex());
		cellStyleConcessionaria.setBorderTop(BorderStyle.THIN);
		cellStyleConcessionaria.setTopBorderColor(IndexedColors.BLACK.getIndex());

		// Right-aligned bold text, applied to a summary row whose description is exactly "Total".
		CellStyle cellStyleBoldValues = wb.createCellStyle();
		cellStyleBoldValues.setFont(cellFontBold);
		cellStyleBoldValues.setAlignment(HorizontalAlignment.RIGHT);
		cellStyleBoldValues.setBorderBottom(BorderStyle.THIN);
		cellStyleBoldValues.setBottomBorderColor(IndexedColors.BLACK.getIndex());
		cellStyleBoldValues.setBorderLeft(BorderStyle.THIN);
		cellStyleBoldValues.setLeftBorderColor(IndexedColors.BLACK.getIndex());
		cellStyleBoldValues.setBorderRight(BorderStyle.THIN);
		cellStyleBoldValues.setRightBorderColor(IndexedColors.BLACK.getIndex());
		cellStyleBoldValues.setBorderTop(BorderStyle.THIN);
		cellStyleBoldValues.setTopBorderColor(IndexedColors.BLACK.getIndex());

		// Bold with the two-decimal format. It replaces the style of every value cell in the third
		// summary row of each company.
		CellStyle cellStyleNegritoNumeric = wb.createCellStyle();
		cellStyleNegritoNumeric.setFont(cellFontBold);
		cellStyleNegritoNumeric.setBorderBottom(BorderStyle.THIN);
		cellStyleNegritoNumeric.setBottomBorderColor(IndexedColors.BLACK.getIndex());
		cellStyleNegritoNumeric.setBorderLeft(BorderStyle.THIN);
		cellStyleNegritoNumeric.setLeftBorderColor(IndexedColors.BLACK.getIndex());
		cellStyleNegritoNumeric.setBorderRight(BorderStyle.THIN);
		cellStyleNegritoNumeric.setRightBorderColor(IndexedColors.BLACK.getIndex());
		cellStyleNegritoNumeric.setBorderTop(BorderStyle.THIN);
		cellStyleNegritoNumeric.setTopBorderColor(IndexedColors.BLACK.getIndex());
		cellStyleNegritoNumeric.setAlignment(HorizontalAlignment.RIGHT);
		cellStyleNegritoNumeric.setDataFormat(formatter.getFormat("##,##0.00"));

		// Red font for negative amounts; it is chosen per cell before the value is written.
		CellStyle cellStyleNegativo = wb.createCellStyle();
		cellStyleNegativo.setFont(cellRed);
		cellStyleNegativo.setBorderBottom(BorderStyle.THIN);
		cellStyleNegativo.setBottomBorderColor(IndexedColors.BLACK.getIndex());
		cellStyleNegativo.setBorderLeft(BorderStyle.THIN);
		cellStyleNegativo.setLeftBorderColor(IndexedColors.BLACK.getIndex());
		cellStyleNegativo.setBorderRight(BorderStyle.THIN);
		cellStyleNegativo.setRightBorderColor(IndexedColors.BLACK.getIndex());
		cellStyleNegativo.setBorderTop(BorderStyle.THIN);
		cellStyleNegativo.setTopBorderColor(IndexedColors.BLACK.getIndex());
		cellStyleNegativo.setAlignment(HorizontalAlignment.RIGHT);
		cellStyleNegativo.setDataFormat(formatter.getFormat("##,##0.00"));

		// 24-point style for the merged "REEQUILÍBRIOS CONTRATUAIS" title on every sheet.
		CellStyle cellStyleHeader = wb.createCellStyle();
		cellStyleHeader.setFont(cellBigValues);
		cellStyleHeader.setAlignment(HorizontalAlignment.CENTER);
		cellStyleHeader.setVerticalAlignment(VerticalAlignment.CENTER);
		cellStyleHeader.setWrapText(true);

		// Style for the "Controle" box at the top right of each sheet; its grey borders match the
		// revision caption below it.
		CellStyle cellStyleControle = wb.createCellStyle();
		cellStyleControle.setFont(cellControle);
		cellStyleControle.setAlignment(HorizontalAlignment.LEFT);
		cellStyleControle.setWrapText(true);
		cellStyleControle.setBorderBottom(BorderStyle.THIN);
		cellStyleControle.setBottomBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
		cellStyleControle.setBorderLeft(BorderStyle.THIN);
		cellStyleControle.setLeftBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
		cellStyleControle.setBorderRight(BorderStyle.THIN);
		cellStyleControle.setRightBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
		cellStyleControle.setBorderTop(BorderStyle.THIN);
		cellStyleControle.setTopBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());

		CellStyle cellStyleCabecalho = wb.createCellStyle();
		cellStyleCabecalho.setFont(cellGrey);
		cellStyleCabecalho.setAlignment(HorizontalAlignment.LEFT);

		CellStyle cellStyleRevisão = wb.createCellStyle();
		cellStyleRevisão.setFont(cellDesc);
		cellStyleRevisão.setAlignment(HorizontalAlignment.CENTER);
		cellStyleRevisão.setWrapText(true);
		cellStyleRevisão.setBorderBottom(BorderStyle.THIN);
		cellStyleRevisão.setBottomBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
		cellStyleRevisão.setBorderLeft(BorderStyle.THIN);
		cellStyleRevisão.setLeftBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
		cellStyleRevisão.setBorderRight(BorderStyle.THIN);
		cellStyleRevisão.setRightBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
		cellStyleRevisão.setBorderTop(BorderStyle.THIN);
		cellStyleRevisão.setTopBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());

		CellStyle cellStyleAprovados = wb.createCellStyle();
		cellStyleAprovados.setFont(cellVlAprovados);
		cellStyleAprovados.setWrapText(true);

		CellStyle cellStyleHead = wb.createCellStyle();
		// cloneStyleFrom replaces every attribute of this style. It therefore comes first, so the
		// font, alignment, wrap and fill set afterwards are kept.
		cellStyleHead.cloneStyleFrom(cellStyleBorders);
		cellStyleHead.setFont(cellFontBold);
		cellStyleHead.setAlignment(HorizontalAlignment.CENTER);
		cellStyleHead.setVerticalAlignment(VerticalAlignment.CENTER);
		cellStyleHead.setWrapText(true);
		((XSSFCellStyle) cellStyleHead).setFillForegroundColor(new XSSFColor(new Color(190, 190, 190), idxColor));
		cellStyleHead.setFillPattern(FillPatternType.SOLID_FOREGROUND);

		// Left-aligned and wrapped, for the long claim description column on the company sheets.
		CellStyle cellStyleHeadDescricao = wb.createCellStyle();
		cellStyleHeadDescricao.setFont(cellFont10);
		cellStyleHeadDescricao.setAlignment(HorizontalAlignment.LEFT);
		cellStyleHeadDescricao.setWrapText(true);
		cellStyleHeadDescricao.setVerticalAlignment(VerticalAlignment.CENTER);
		cellStyleHeadDescricao.setBorderBottom(BorderStyle.THIN);
		cellStyleHeadDescricao.setBottomBorderColor(IndexedColors.BLACK.getIndex());
		cellStyleHeadDescricao.setBorderLeft(BorderStyle.THIN);
		cellStyleHeadDescricao.setLeftBorderColor(IndexedColors.BLACK.getIndex());
		cellStyleHeadDescricao.setBorderRight(BorderStyle.THIN);
		cellStyleHeadDescricao.setRightBorderColor(IndexedColors.BLACK.getIndex());
		cellStyleHeadDescricao.setBorderTop(BorderStyle.THIN);
		cellStyleHeadDescricao.setTopBorderColor(IndexedColors.BLACK.getIndex());

		// Grey-filled, bold and numeric. Used for total rows and pre-filled with "-" in the
		// grand-total cells.
		CellStyle cellStyleFooter = wb.createCellStyle();
		cellStyleFooter.setFont(cellFontBold);
		cellStyleFooter.setAlignment(HorizontalAlignment.RIGHT);
		((XSSFCellStyle) cellStyleFooter).setFillForegroundColor(new XSSFColor(new Color(190, 190, 190), idxColor));
		cellStyleFooter.setFillPattern(FillPatternType.SOLID_FOREGROUND);
		cellStyleFooter.setDataFormat(formatter.getFormat("##,##0.00"));
		cellStyleFooter.setBorderBottom(BorderStyle.THIN);
		cellStyleFooter.setBottomBorderColor(IndexedColors.BLACK.getIndex());
		cellStyleFooter.setBorderLeft(BorderStyle.THIN);
		cellStyleFooter.setLeftBorderColor(IndexedColors.BLACK.getIndex());
		cellStyleFooter.setBorderRight(BorderStyle.THIN);
		cellStyleFooter.setRightBorderColor(IndexedColors.BLACK.getIndex());
		cellStyleFooter.setBorderTop(BorderStyle.THIN);
		cellStyleFooter.setTopBorderColor(IndexedColors.BLACK.getIndex());

		CellStyle cellStyleFooterInvCop = wb.createCellStyle();
		cellStyleFooterInvCop.setFont(cellFontBold);
		cellStyleFooterInvCop.setAlignment(HorizontalAlignment.RIGHT);
		((XSSFCellStyle) cellStyleFooterInvCop).setFillForegroundColor(new XSSFColor(new Color(251, 251, 239), idxColor));
		cellStyleFooterInvCop.setFillPattern(FillPatternType.SOLID_FOREGROUND);
		cellStyleFooterInvCop.setDataFormat(formatter.getFormat("##,##0.00"));
		cellStyleFooterInvCop.setBorderBottom(BorderStyle.THIN);
		cellStyleFooterInvCop.setBottomBorderColor(IndexedColors.BLACK.getIndex());
		cellStyleFooterInvCop.setBorderLeft(BorderStyle.THIN);
		cellStyleFooterInvCop.setLeftBorderColor(IndexedColors.BLACK.getIndex());
		cellStyleFooterInvCop.setBorderRight(BorderStyle.THIN);
		cellStyleFooterInvCop.setRightBorderColor(IndexedColors.BLACK.getIndex());
		cellStyleFooterInvCop.setBorderTop(BorderStyle.THIN);
		cellStyleFooterInvCop.setTopBorderColor(IndexedColors.BLACK.getIndex());

		// Footer label cell. It has no right border and the value style below has no left border,
		// so each label and value pair reads as a single box.
		CellStyle cellStyleFooterLeft = wb.createCellStyle();
		cellStyleFooterLeft.setFont(cellContentFont);
		cellStyleFooterLeft.setAlignment(HorizontalAlignment.LEFT);
		((XSSFCellStyle) cellStyleFooterLeft).setFillForegroundColor(new XSSFColor(new Color(190, 190, 190), idxColor));
		cellStyleFooterLeft.setFillPattern(FillPatternType.SOLID_FOREGROUND);
		cellStyleFooterLeft.setBorderBottom(BorderStyle.THIN);
		cellStyleFooterLeft.setBottomBorderColor(IndexedColors.BLACK.getIndex());
		cellStyleFooterLeft.setBorderLeft(BorderStyle.THIN);
		cellStyleFooterLeft.setLeftBorderColor(IndexedColors.BLACK.getIndex());
		cellStyleFooterLeft.setBorderTop(BorderStyle.THIN);
		cellStyleFooterLeft.setTopBorderColor(IndexedColors.BLACK.getIndex());

		CellStyle cellStyleFooterRight = wb.createCellStyle();
		cellStyleFooterRight.setFont(cellFont);
		cellStyleFooterRight.setAlignment(HorizontalAlignment.LEFT);
		((XSSFCellStyle) cellStyleFooterRight).setFillForegroundColor(new XSSFColor(new Color(190, 190, 190), idxColor));
		cellStyleFooterRight.setFillPattern(FillPatternType.SOLID_FOREGROUND);
		cellStyleFooterRight.setBorderBottom(BorderStyle.THIN);
		cellStyleFooterRight.setBottomBorderColor(IndexedColors.BLACK.getIndex());
		cellStyleFooterRight.setBorderRight(BorderStyle.THIN);
		cellStyleFooterRight.setRightBorderColor(IndexedColors.BLACK.getIndex());
		cellStyleFooterRight.setBorderTop(BorderStyle.THIN);
		cellStyleFooterRight.setTopBorderColor(IndexedColors.BLACK.getIndex());

		// Centred bold label cell of the grand-total rows.
		CellStyle cellStyleFooterCentral = wb.createCellStyle();
		cellStyleFooterCentral.setFont(cellFontBold);
		cellStyleFooterCentral.setAlignment(HorizontalAlignment.CENTER);
		((XSSFCellStyle) cellStyleFooterCentral).setFillForegroundColor(new XSSFColor(new Color(190, 190, 190), idxColor));
		cellStyleFooterCentral.setFillPattern(FillPatternType.SOLID_FOREGROUND);
		cellStyleFooterCentral.setBorderBottom(BorderStyle.THIN);
		cellStyleFooterCentral.setBottomBorderColor(IndexedColors.BLACK.getIndex());
		cellStyleFooterCentral.setBorderLeft(BorderStyle.THIN);
		cellStyleFooterCentral.setLeftBorderColor(IndexedColors.BLACK.getIndex());
		cellStyleFooterCentral.setBorderRight(BorderStyle.THIN);
		cellStyleFooterCentral.setRightBorderColor(IndexedColors.BLACK.getIndex());
		cellStyleFooterCentral.setBorderTop(BorderStyle.THIN);
		cellStyleFooterCentral.setTopBorderColor(IndexedColors.BLACK.getIndex());

		CellStyle cellStyleEmptyNegative = wb.createCellStyle();
		cellStyleEmptyNegative.setAlignment(HorizontalAlignment.CENTER);
		cellStyleEmptyNegative.setFont(cellNegative);
		cellStyleEmptyNegative.cloneStyleFrom(cellStyleBorders);

		CellStyle cellStyleNumbersRight = wb.createCellStyle();
		cellStyleNumbersRight.setWrapText(true);
		cellStyleNumbersRight.setAlignment(HorizontalAlignment.RIGHT);
		cellStyleNumbersRight.setVerticalAlignment(VerticalAlignment.CENTER);
		cellStyleNumbersRight.setFont(cellFont10);
		cellStyleNumbersRight.cloneStyleFrom(cellStyleBorders);

		// Right-aligned 14-point text. Besides its own description column, it is reused for the
		// "-" written where a difference is exactly zero.
		CellStyle cellStyleDescricaoRight = wb.createCellStyle();
		cellStyleDescricaoRight.setWrapText(true);
		cellStyleDescricaoRight.setAlignment(HorizontalAlignment.RIGHT);
		cellStyleDescricaoRight.setVerticalAlignment(VerticalAlignment.CENTER);
		cellStyleDescricaoRight.setFont(cellDesc);
		cellStyleDescricaoRight.setBorderBottom(BorderStyle.THIN);
		cellStyleDescricaoRight.setBottomBorderColor(IndexedColors.BLACK.getIndex());
		cellStyleDescricaoRight.setBorderLeft(BorderStyle.THIN);
		cellStyleDescricaoRight.setLeftBorderColor(IndexedColors.BLACK.getIndex());
		cellStyleDescricaoRight.setBorderRight(BorderStyle.THIN);
		cellStyleDescricaoRight.setRightBorderColor(IndexedColors.BLACK.getIndex());
		cellStyleDescricaoRight.setBorderTop(BorderStyle.THIN);
		cellStyleDescricaoRight.setTopBorderColor(IndexedColors.BLACK.getIndex());

		CellStyle cellStyleDescriAlignCenter = wb.createCellStyle();
		cellStyleDescriAlignCenter.setWrapText(true);
		cellStyleDescriAlignCenter.cloneStyleFrom(cellStyleBoldValues);
		cellStyleDescriAlignCenter.setAlignment(HorizontalAlignment.CENTER);

		CellStyle cellStyleQtd = wb.createCellStyle();
		cellStyleQtd.setFont(cellqtde);
		cellStyleQtd.setBorderBottom(BorderStyle.THIN);
		cellStyleQtd.setBottomBorderColor(IndexedColors.BLACK.getIndex());
		cellStyleQtd.setBorderLeft(BorderStyle.THIN);
		cellStyleQtd.setLeftBorderColor(IndexedColors.BLACK.getIndex());
		cellStyleQtd.setBorderRight(BorderStyle.THIN);
		cellStyleQtd.setRightBorderColor(IndexedColors.BLACK.getIndex());
		cellStyleQtd.setBorderTop(BorderStyle.THIN);
		cellStyleQtd.setTopBorderColor(IndexedColors.BLACK.getIndex());

		// Has only a left border. It is set on the column after the last one a block uses (J on
		// Resumo, Q on company sheets) to draw that block's right edge.
		CellStyle cellStyleBorderBlack = wb.createCellStyle();
		cellStyleBorderBlack.setBorderLeft(BorderStyle.THIN);
		cellStyleBorderBlack.setLeftBorderColor(IndexedColors.BLACK.getIndex());

		// Same as the style above but grey, for the rows of the grey Controle box.
		CellStyle cellStyleGrey = wb.createCellStyle();
		cellStyleGrey.setBorderLeft(BorderStyle.THIN);
		cellStyleGrey.setLeftBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());

		cellStyleQtd.setDataFormat(formatter.getFormat("##,##0.00"));

		// Normal-weight number style for non-negative summary values on the Resumo sheet.
		CellStyle cellStyleResumoQtd = wb.createCellStyle();
		cellStyleResumoQtd.setFont(cellValues);
		cellStyleResumoQtd.setDataFormat(formatter.getFormat("##,##0.00"));
		cellStyleResumoQtd.setBorderBottom(BorderStyle.THIN);
		cellStyleResumoQtd.setBottomBorderColor(IndexedColors.BLACK.getIndex());
		cellStyleResumoQtd.setBorderLeft(BorderStyle.THIN);
		cellStyleResumoQtd.setLeftBorderColor(IndexedColors.BLACK.getIndex());
		cellStyleResumoQtd.setBorderRight(BorderStyle.THIN);
		cellStyleResumoQtd.setRightBorderColor(IndexedColors.BLACK.getIndex());
		cellStyleResumoQtd.setBorderTop(BorderStyle.THIN);
		cellStyleResumoQtd.setTopBorderColor(IndexedColors.BLACK.getIndex());

		// Two decimals without a thousands separator, for the percentage column.
		CellStyle cellStylePercentual = wb.createCellStyle();
		cellStylePercentual.setFont(cellFont10);
		cellStylePercentual.cloneStyleFrom(cellStyleNumbersRight);
		cellStylePercentual.setAlignment(HorizontalAlignment.CENTER);
		cellStylePercentual.setDataFormat(formatter.getFormat("#0.00"));

		// Define o tamanho das colunas
		sheet.setColumnWidth((short) 0, (short) (20 * 20));
		// Widths are in 1/256 of a character, so 20 * 20 = 400 is about 1.6 characters: columns A
		// and J act as narrow margins around the table. Column B gets 9500, about 37 characters.
		sheet.setColumnWidth((short) 9, (short) (20 * 20));
		sheet.setColumnWidth((short) 1, (short) (20 * 475));
		sheet.setColumnWidth((short) 2, (short) (20 * 355));
		// Columns D to I, the six amount columns, get 5800 units each, about 22.7 characters.
		for (int idx = 3; idx < 9; idx++) {
			sheet.setColumnWidth((short) idx, (short) (20 * 290));
		}
		// Row and column indexes are zero-based, but the String.format ranges use Excel's 1-based
		// labels. Row index 1 is Excel row 2, so "C2:G3" covers row indexes 1–2 and column indexes
		// 2–6, starting at this cell.
		row = sheet.createRow(1);
		row.setHeightInPoints(24);
		cell = row.createCell(2);
		cell.setCellValue("REEQUILÍBRIOS CONTRATUAIS");
		cell.setCellStyle(cellStyleHeader);
		sheet.addMergedRegion(CellRangeAddress.valueOf(String.format("C%d:G%d", 2, 3)));

		// The Controle caption sits in H2:I2, on the same row as the title.
		cell = row.createCell(7);
		cell.setCellValue("Controle ");
		cell.setCellStyle(cellStyleControle);
		sheet.addMergedRegion(CellRangeAddress.valueOf(String.format("H%d:I%d", 2, 2)));

		// Column J gets only a left border, which closes the Controle box on the right.
		cell = row.createCell(9);
		cell.setCellStyle(cellStyleGrey);

		row = sheet.createRow(2);
		row.setHeightInPoints(19f);

		cell = row.createCell(7);
		// Built by string concatenation: 4 and "X" give "4ª Revisão Tarifária - X".
		cell.setCellValue(nroRevisaoTarifaria + "ª Revisão Tarifária - " + dataRevisaoTarifaria);
		cell.setCellStyle(cellStyleRevisão);
		sheet.addMergedRegion(CellRangeAddress.valueOf(String.format("H%d:I%d", 3, 3)));

		cell = row.createCell(9);
		cell.setCellStyle(cellStyleGrey);

		row = sheet.createRow(3);
		if (divisor) {
			cell = row.createCell(7);
			cell.setCellValue("R$ x1.000 ");
			cell.setCellStyle(cellStyleCabecalho);
		}

		// Created and styled even when no index text is written, so the cell keeps the grey style.
		cell = row.createCell(8);
		if (indicador != null && indicador.equals(2)) {
			if (infoDatabasePlp != null) {
				// Both branches read getIndiceIrt; only the object it is read from differs.
				cell.setCellValue("índice PLP: " + infoDatabasePlp.getIndiceIrt().doubleValue());
			}
		} else if (indicador != null && indicador.equals(1)) {
			if (infoDatabaseIrt != null) {
				cell.setCellValue("índice IRT: " + infoDatabaseIrt.getIndiceIrt().doubleValue());
			}
		}
		cell.setCellStyle(cellStyleCabecalho);

		// Next free row index on the Resumo sheet, shared by every year block; index 4 is Excel
		// row 5.
		int idx = 4;
		List<ReequilibrioContratualVO> reequilibrios = null;
		for (KeyValue anoAprovacao : anosAprovacao) {
			if (empresasRelatorio != null) {
				if (empresasRelatorio.size() == 1) {
					for (Empresa emp : empresas) {
						if (empresasRelatorio.get(0).equals(emp.getNomeFantasia())) {
							reequilibrios = getReequilibrioData(emp.getNomeFantasia(), (Integer) anoAprovacao.getKey());
							break;
						}
					}
				}
			}

			// Post-increment: after this line idx is one past the row just created, which equals
			// that row's 1-based Excel number. The merges below rely on this.
			row = sheet.createRow(idx++);
			row.setHeightInPoints(30f);
			cell = row.createCell(1);
			cell.setCellValue(anoAprovacao.getValue());
			cell.setCellStyle(cellStyleAprovados);

			// True only for the first year block. That block's first row is created from idx = 4,
			// so idx reads 5 afterwards, and every later block starts further down.
			if (idx == 5) {
				cell = row.createCell(7);
				cell.setCellValue("Relatório 002 – Resumo por Período");
				cell.setCellStyle(cellStyleAprovados);
				sheet.addMergedRegion(CellRangeAddress.valueOf(String.format("H%d:I%d", 5, 5)));
			}
			// After this increment idx equals this header row's 1-based number, which as a
			// zero-based index is the next row. So CellRangeAddress(idx - 1, idx, ...) joins this
			// row with the sub-header below: a header at index 5 leaves idx at 6 and merges
			// indexes 5 and 6.
			row = sheet.createRow(idx++);
			row.setHeightInPoints(25f);

			cell = row.createCell(1);
			cell.setCellStyle(cellStyleHead);
			cell.setCellValue("Concessionária");
			sheet.addMergedRegion(new CellRangeAddress(idx - 1, idx, 1, 1));

			cell = row.createCell(2);
			cell.setCellStyle(cellStyleHead);
			cell.setCellValue("Descrição");
			sheet.addMergedRegion(new CellRangeAddress(idx - 1, idx, 2, 2));

			cell = row.createCell(3);
			cell.setCellStyle(cellStyleHead);
			// Lists the contract base dates of all companies, joined with " - ", merged across
			// columns D to F in this row only; the next caption does the same with current dates
			// over G to I.
			cell.setCellValue("Valores Aprovados(Base " + getHeaderInfoDataBase(0) + ")");
			sheet.addMergedRegion(new CellRangeAddress(idx - 1, idx - 1, 3, 5));

			cell = row.createCell(6);
			cell.setCellStyle(cellStyleHead);
			cell.setCellValue("Valores Aprovados(Base " + getHeaderInfoDataBase(1) + ")");
			sheet.addMergedRegion(new CellRangeAddress(idx - 1, idx - 1, 6, 8));

			cell = row.createCell(9);
			cell.setCellStyle(cellStyleBorderBlack);

			// Sub-header row. Columns B and C get no cells here because the vertical merges above
			// already cover them.
			row = sheet.createRow(idx++);
			row.setHeightInPoints(25f);

			cell = row.createCell(3);
			cell.setCellStyle(cellStyleHead);
			cell.setCellValue("R$ Pleito");

			cell = row.createCell(4);
			cell.setCellStyle(cellStyleHead);
			cell.setCellValue("R$ Aprovado");

			cell = row.createCell(5);
			cell.setCellStyle(cellStyleHead);
			cell.setCellValue("R$ Diferença");

			cell = row.createCell(6);
			cell.setCellStyle(cellStyleHead);
			cell.setCellValue("R$ Pleito");

			cell = row.createCell(7);
			cell.setCellStyle(cellStyleHead);
			cell.setCellValue("R$ Aprovado");

			cell = row.createCell(8);
			cell.setCellStyle(cellStyleHead);
			cell.setCellValue("R$ Diferença");

			// Companies come in the key order of resumo, limited to those with rows for this year.
			for (String nomeEmpresa : getResumoEmpresaData((Integer) anoAprovacao.getKey())) {
				// Counts rows within one company: the name is written only in the first row, and
				// the third row gets the bold number style.
				int idxResumo = 0;
				for (ReequilibrioContratualVO relReequilibrio : getResumoData(nomeEmpresa, (Integer) anoAprovacao.getKey())) {
					idxResumo++;
					row = sheet.createRow(idx++);
					row.setHeightInPoints(25f);
					cell = row.createCell(1);
					cell.setCellStyle(cellStyleConcessionaria);
					if (idxResumo == 1) {
						cell.setCellValue(relReequilibrio.getNomeEmpresa());
					}

					cell = row.createCell(2);
					cell.setCellStyle(cellStyleDescricaoRight);
					cell.setCellValue(relReequilibrio.getDescricaoPleito());
					// getDescricaoPleito must be non-null here; a description of exactly "Total"
					// switches the cell to bold.
					if (relReequilibrio.getDescricaoPleito().equals("Total")) {
						cell.setCellStyle(cellStyleBoldValues);
					}
					cell = row.createCell(3);
					// The style is chosen before the value: negative numbers get the red style,
					// and a null value leaves an empty cell with the normal style.
					if (relReequilibrio.getValPleitoBase() != null && relReequilibrio.getValPleitoBase().doubleValue() < 0) {
						cell.setCellStyle(cellStyleNegativo);
					} else {
						cell.setCellStyle(cellStyleResumoQtd);
					}
					if (relReequilibrio.getValPleitoBase() != null) {
						cell.setCellValue(relReequilibrio.getValPleitoBase().doubleValue());
					}
					// Runs last, so on the third row it also replaces the red style, and a
					// negative value there is shown bold without red.
					if (idxResumo == 3) {
						cell.setCellStyle(cellStyleNegritoNumeric);
					}

					cell = row.createCell(4);
					if (relReequilibrio.getValAprovadoBase() != null && relReequilibrio.getValAprovadoBase().doubleValue() < 0) {
						cell.setCellStyle(cellStyleNegativo);
					} else {
						cell.setCellStyle(cellStyleResumoQtd);
					}
					if (relReequilibrio.getValAprovadoBase() != null) {
						cell.setCellValue(relReequilibrio.getValAprovadoBase().doubleValue());
					}
					if (idxResumo == 3) {
						cell.setCellStyle(cellStyleNegritoNumeric);
					}

					cell = row.createCell(5);
					if (relReequilibrio.getValDiferencaBase() != null && relReequilibrio.getValDiferencaBase().doubleValue() < 0) {
						cell.setCellStyle(cellStyleNegativo);
					} else {
						cell.setCellStyle(cellStyleResumoQtd);
					}

					// A difference that is exactly zero is written as the text "-" instead of a
					// number. Because doubleValue is compared, a BigDecimal zero of any scale,
					// such as 0.00, counts.
					if (relReequilibrio.getValDiferencaBase() != null && relReequilibrio.getValDiferencaBase().doubleValue() == 0) {
						cell.setCellStyle(cellStyleDescricaoRight);
						cell.setCellValue("-");
					} else if (relReequilibrio.getValDiferencaBase() != null) {
						cell.setCellValue(relReequilibrio.getValDiferencaBase().doubleValue());
					}

					if (idxResumo == 3) {
						cell.setCellStyle(cellStyleNegritoNumeric);
					}

					cell = row.createCell(6);
					if (relReequilibrio.getValPleitoAtual() != null && relReequilibrio.getValPleitoAtual().doubleValue() < 0) {
						cell.setCellStyle(cellStyleNegativo);
					} else {
						cell.setCellStyle(cellStyleResumoQtd);
					}
					if (relReequilibrio.getValPleitoAtual() != null) {
						cell.setCellValue(relReequilibrio.getValPleitoAtual().doubleValue());
					}
					if (idxResumo == 3) {
						cell.setCellStyle(cellStyleNegritoNumeric);
					}

					cell = row.createCell(7);
					if (relReequilibrio.getValAprovadoAtual() != null && relReequilibrio.getValAprovadoAtual().doubleValue() < 0) {
						cell.setCellStyle(cellStyleNegativo);
					} else {
						cell.setCellStyle(cellStyleResumoQtd);
					}
					if (relReequilibrio.getValAprovadoAtual() != null) {
						cell.setCellValue(relReequilibrio.getValAprovadoAtual().doubleValue());
					}
					if (idxResumo == 3) {
						cell.setCellStyle(cellStyleNegritoNumeric);
					}

					cell = row.createCell(8);
					if (relReequilibrio.getValDiferencaAtual() != null && relReequilibrio.getValDiferencaAtual().doubleValue() < 0) {
						cell.setCellStyle(cellStyleNegativo);
					} else {
						cell.setCellStyle(cellStyleResumoQtd);
					}

					if (relReequilibrio.getValDiferencaAtual() != null && relReequilibrio.getValDiferencaAtual().doubleValue() == 0) {
						cell.setCellStyle(cellStyleDescricaoRight);
						cell.setCellValue("-");
					} else if (relReequilibrio.getValDiferencaAtual() != null) {
						cell.setCellValue(relReequilibrio.getValDiferencaAtual().doubleValue());
					}

					if (idxResumo == 3) {
						cell.setCellStyle(cellStyleNegritoNumeric);
					}
				}
			}
			// Set per total row; true selects the lighter INV/COP fill for all seven cells of that
			// row.
			Boolean invCopBackground;
			// The rows of this year, in the order totaisResumo holds them; this local shadows the
			// field of the same name.
			List<TotalReequilibrioVO> totaisResumo = getTotaisResumo((Integer) anoAprovacao.getKey());
			for (TotalReequilibrioVO totResumo : totaisResumo) {
				row = sheet.createRow(idx++);
				cell = row.createCell(1);
				invCopBackground = false;
				// The four subtotal descriptions are shortened to "INV" or "COP", and any other
				// description is printed as is. getDescricao must be non-null.
				if (totResumo.getDescricao().equals("Subtotal (Inclusões) - INV") || totResumo.getDescricao().equals("Subtotal (Exclusões) - INV")) {
					cell.setCellValue("INV");
					cell.setCellStyle(cellStyleFooterInvCop);
					invCopBackground = true;
				} else if (totResumo.getDescricao().equals("Subtotal (Inclusões) - COP") || totResumo.getDescricao().equals("Subtotal (Exclusões) - COP")) {
					cell.setCellValue("COP");
					cell.setCellStyle(cellStyleFooterInvCop);
					invCopBackground = true;
				} else {
					cell.setCellValue(totResumo.getDescricao());
					cell.setCellStyle(cellStyleFooter);
				}
				// idx is already past this row, so it equals the row's 1-based number: a row at
				// index 20 leaves idx at 21 and merges B21:C21, which is that same row.
				sheet.addMergedRegion(CellRangeAddress.valueOf(String.format("B%d:C%d", idx, idx)));
				// Both branches write the same six values to columns D to I; only the fill
				// differs.
				if (!invCopBackground) {
					cell = row.createCell(3);
					cell.setCellStyle(cellStyleFooter);
					if (totResumo.getValPleitoBase() != null) {
						cell.setCellValue(totResumo.getValPleitoBase().doubleValue());
					}

					cell = row.createCell(4);
					cell.setCellStyle(cellStyleFooter);
					if (totResumo.getValAprovadoBase() != null) {
						cell.setCellValue(totResumo.getValAprovadoBase().doubleValue());
					}

					cell = row.createCell(5);
					cell.setCellStyle(cellStyleFooter);
					if (totResumo.getValDiferencaBase() != null) {
						cell.setCellValue(totResumo.getValDiferencaBase().doubleValue());
					}

					cell = row.createCell(6);
					cell.setCellStyle(cellStyleFooter);
					if (totResumo.getValPleitoAtual() != null) {
						cell.setCellValue(totResumo.getValPleitoAtual().doubleValue());
					}

					cell = row.createCell(7);
					cell.setCellStyle(cellStyleFooter);
					if (totResumo.getValAprovadoAtual() != null) {
						cell.setCellValue(totResumo.getValAprovadoAtual().doubleValue());
					}

					cell = row.createCell(8);
					cell.setCellStyle(cellStyleFooter);
					if (totResumo.getValDiferencaAtual() != null) {
						cell.setCellValue(totResumo.getValDiferencaAtual().doubleValue());
					}
				} else {
					cell = row.createCell(3);
					cell.setCellStyle(cellStyleFooterInvCop);
					if (totResumo.getValPleitoBase() != null) {
						cell.setCellValue(totResumo.getValPleitoBase().doubleValue());
					}

					cell = row.createCell(4);
					cell.setCellStyle(cellStyleFooterInvCop);
					if (totResumo.getValAprovadoBase() != null) {
						cell.setCellValue(totResumo.getValAprovadoBase().doubleValue());
					}

					cell = row.createCell(5);
					cell.setCellStyle(cellStyleFooterInvCop);
					if (totResumo.getValDiferencaBase() != null) {
						cell.setCellValue(totResumo.getValDiferencaBase().doubleValue());
					}

					cell = row.createCell(6);
					cell.setCellStyle(cellStyleFooterInvCop);
					if (totResumo.getValPleitoAtual() != null) {
						cell.setCellValue(totResumo.getValPleitoAtual().doubleValue());
					}

					cell = row.createCell(7);
					cell.setCellStyle(cellStyleFooterInvCop);
					if (totResumo.getValAprovadoAtual() != null) {
						cell.setCellValue(totResumo.getValAprovadoAtual().doubleValue());
					}

					cell = row.createCell(8);
					cell.setCellStyle(cellStyleFooterInvCop);
					if (totResumo.getValDiferencaAtual() != null) {
						cell.setCellValue(totResumo.getValDiferencaAtual().doubleValue());
					}
				}
			}
		}
		// The first of these two rows is left empty as a spacer before the grand total.
		row = sheet.createRow(idx++);
		row = sheet.createRow(idx++);
		row.setHeightInPoints(20f);
		cell = row.createCell(1);
		cell.setCellStyle(cellStyleFooterCentral);
		cell.setCellValue("Total Geral");
		sheet.addMergedRegion(CellRangeAddress.valueOf(String.format("B%d:C%d", idx, idx)));
		// Pre-filled with "-" so that a null entry in the totals array leaves a dash rather than
		// an empty cell.
		for (int idxFot = 3; idxFot < 9; idxFot++) {
			cell = row.createCell(idxFot);
			cell.setCellStyle(cellStyleFooter);
			cell.setCellValue("-");
		}

		// totalGeralResumo holds the two VPL totals first, then, ordered as the columns: pleito,
		// aprovado and diferença at the contract base date, then the same three at the current
		// base date.
		BigDecimal[] totalGeral = totalGeralResumo;
		// Array entry 2 + n goes to column 3 + n, so index 2 lands in column D and index 7 in
		// column I.
		for (int idxTot = 0; idxTot < 6; idxTot++) {
			if (totalGeral[2 + idxTot] != null) {
				cell = row.getCell(3 + idxTot);
				cell.setCellValue(totalGeral[2 + idxTot].doubleValue());
			}
		}

		row = sheet.createRow(idx++);
		row = sheet.createRow(idx++);
		cell = row.createCell(5);
		cell.setCellStyle(cellStyleFooterLeft);
		cell.setCellValue("Área");
		cell = row.createCell(6);
		cell.setCellStyle(cellStyleFooterRight);
		cell.setCellValue(setor);
		sheet.addMergedRegion(CellRangeAddress.valueOf(String.format("G%d:I%d", idx, idx)));
		cell = row.createCell(9);
		cell.setCellStyle(cellStyleBorderBlack);

		row = sheet.createRow(idx++);
		cell = row.createCell(5);
		cell.setCellStyle(cellStyleFooterLeft);
		cell.setCellValue("Data");
		cell = row.createCell(6);
		cell.setCellStyle(cellStyleFooterRight);
		cell.setCellValue(dataRevisaoTarifaria);
		cell = row.createCell(7);
		cell.setCellStyle(cellStyleFooterLeft);
		cell.setCellValue("Revisão");
		cell = row.createCell(8);
		cell.setCellStyle(cellStyleFooterRight);
		// Written as a number when present; a null leaves the styled cell empty.
		if (nroRevisaoTarifaria != null) {
			cell.setCellValue(nroRevisaoTarifaria);
		}
		cell = row.createCell(9);
		cell.setCellStyle(cellStyleBorderBlack);

		row = sheet.createRow(idx++);
		cell = row.createCell(5);
		cell.setCellStyle(cellStyleFooterLeft);
		cell.setCellValue("Responsável");
		cell = row.createCell(6);
		cell.setCellStyle(cellStyleFooterRight);
		cell.setCellValue(responsavel);
		sheet.addMergedRegion(CellRangeAddress.valueOf(String.format("G%d:I%d", idx, idx)));
		cell = row.createCell(9);
		cell.setCellStyle(cellStyleBorderBlack);

		// A trailing blank row ends the Resumo content. idx now points one past it and is passed
		// to setRowBreak to end the printed page there.
		row = sheet.createRow(idx++);
		sheet.setRowBreak(idx);

		// Row counter for the company sheets, reset to 4 at the start of each sheet.
		int idxRow = 0;
		// A null list is replaced by an empty one, so then only the Resumo sheet is produced.
		for (String nomeEmpresa : empresasRelatorio != null ? empresasRelatorio : new ArrayList<String>()) {
			// createSafeSheetName replaces characters Excel forbids in sheet names and cuts the
			// name to 31 characters. Two company names that end up identical make createSheet
			// throw, because a workbook cannot hold two sheets with the same name.
			sheet = wb.createSheet(WorkbookUtil.createSafeSheetName(nomeEmpresa));
			// A streamed sheet sizes only the columns it tracks (autoSizeColumn below).
			((SXSSFSheet) sheet).trackAllColumnsForAutoSizing();

			// Define o tamanho das colunas
			sheet.setColumnWidth((short) 0, (short) (20 * 20));
			// idx is reused here as a column counter, since the Resumo sheet is finished. Column D
			// gets 3500 units, about 13.7 characters, and description column F gets 21000, about
			// 82 characters.
			sheet.setColumnWidth((short) 16, (short) (20 * 20));
			sheet.setColumnWidth((short) 3, (short) (20 * 175));
			sheet.setColumnWidth((short) 4, (short) (20 * 200));
			sheet.setColumnWidth((short) 5, (short) (20 * 1050));
			for (idx = 6; idx < 12; idx++) {
				sheet.setColumnWidth((short) idx, (short) (20 * 200));
			}

			sheet.setColumnWidth((short) 12, (short) (20 * 175));
			sheet.setColumnWidth((short) 13, (short) (20 * 175));
			sheet.setColumnWidth((short) 14, (short) (20 * 150));
			sheet.setColumnWidth((short) 15, (short) (20 * 225));

			for (idx = 1; idx < 14; idx++) {
				sheet.autoSizeColumn((short) idx);
			}

			// This is declared outside the year loop. If a year has no records, the header keeps
			// the base dates from the previous year, or falls back to the fixed labels "Base JUL/2007"
			// and "Base DEZ/2007" when no year has supplied one yet.
			IndiceReajuste infoDataBase = null;

			// The title is merged over F2:K4, three rows tall, starting from this cell at row
			// index 1, column 5.
			row = sheet.createRow(1);
			row.setHeightInPoints(32);
			cell = row.createCell(5);
			cell.setCellValue("REEQUILÍBRIOS CONTRATUAIS");
			cell.setCellStyle(cellStyleHeader);
			sheet.addMergedRegion(CellRangeAddress.valueOf(String.format("F%d:K%d", 2, 4)));

			cell = row.createCell(11);
			cell.setCellValue("Controle ");
			cell.setCellStyle(cellStyleControle);
			sheet.addMergedRegion(CellRangeAddress.valueOf(String.format("L%d:P%d", 2, 2)));

			cell = row.createCell(16);
			cell.setCellStyle(cellStyleGrey);

			row = sheet.createRow(2);
			row.setHeightInPoints(32f);
			cell = row.createCell(11);
			cell.setCellValue(nroRevisaoTarifaria + "ª Revisão Tarifária - " + dataRevisaoTarifaria);
			cell.setCellStyle(cellStyleRevisão);
			sheet.addMergedRegion(CellRangeAddress.valueOf(String.format("L%d:P%d", 3, 3)));

			cell = row.createCell(16);
			cell.setCellStyle(cellStyleGrey);
			// Row index 3 is created only when divisor is set; otherwise nothing is written there.
			if (divisor) {
				row = sheet.createRow(3);
				cell = row.createCell(11);
				cell.setCellValue("Valores R$ x1.000 ");
				cell.setCellStyle(cellStyleCabecalho);
				sheet.addMergedRegion(CellRangeAddress.valueOf(String.format("L%d:M%d", 4, 4)));
			}

			// Unlike idx, idxRow holds the zero-based index of the row about to be created and is
			// advanced before each later row, so the Excel labels below use idxRow + 1.
			idxRow = 4;

			for (KeyValue anoAprovacao : anosAprovacao) {
				// An unknown company yields an empty list, while a null reequilibrio field yields
				// null, which the claim loop further down cannot iterate.
				reequilibrios = getReequilibrioData(nomeEmpresa, (Integer) anoAprovacao.getKey());

				// The first record of the year supplies the base dates for this year's header
				// captions.
				if (reequilibrios != null && reequilibrios.size() > 0) {
					infoDataBase = reequilibrios.get(0).getIndiceReajuste();
				}

				row = sheet.createRow(idxRow);
				row.setHeightInPoints(30f);
				cell = row.createCell(1);
				cell.setCellValue(anoAprovacao.getValue());
				cell.setCellStyle(cellStyleAprovados);
				// idxRow is zero-based, so adding 1 gives the Excel row: index 4 becomes "B5:E5".
				sheet.addMergedRegion(CellRangeAddress.valueOf(String.format("B%d:E%d", idxRow + 1, idxRow + 1)));

				// Holds only on the first year block of each company sheet, because idxRow is
				// reset to 4 at the start of each company sheet and advances afterwards.
				if (idxRow == 4) {
					cell = row.createCell(11);
					cell.setCellValue("Relatório 004 – Aprovado por revisão tarifária (aberto por pleito)");
					cell.setCellStyle(cellStyleAprovados);
					sheet.addMergedRegion(CellRangeAddress.valueOf(String.format("L%d:P%d", idxRow + 1, idxRow + 1)));
				}

				idxRow++;
				row = sheet.createRow(idxRow);
				row.setHeightInPoints(30f);
				cell = row.createCell(1);
				cell.setCellStyle(cellStyleHead);
				cell.setCellValue("Pleito");
				// Two-row header: columns B to F, O and P are merged down into the sub-header row,
				// while the amount and condition groups are merged across within this row.
				sheet.addMergedRegion(new CellRangeAddress(idxRow, idxRow + 1, 1, 1));

				cell = row.createCell(2);
				cell.setCellStyle(cellStyleHead);
				cell.setCellValue("Inv / Cop");
				sheet.addMergedRegion(new CellRangeAddress(idxRow, idxRow + 1, 2, 2));

				cell = row.createCell(3);
				cell.setCellStyle(cellStyleHead);
				cell.setCellValue("Pleito");
				sheet.addMergedRegion(new CellRangeAddress(idxRow, idxRow + 1, 3, 3));

				cell = row.createCell(4);
				cell.setCellStyle(cellStyleHead);
				cell.setCellValue("Item");
				sheet.addMergedRegion(new CellRangeAddress(idxRow, idxRow + 1, 4, 4));

				cell = row.createCell(5);
				cell.setCellStyle(cellStyleHead);
				cell.setCellValue("Descrição");
				sheet.addMergedRegion(new CellRangeAddress(idxRow, idxRow + 1, 5, 5));

				cell = row.createCell(6);
				cell.setCellStyle(cellStyleHead);
				if (infoDataBase != null) {
					// The base date is upper-cased before printing; the fixed labels apply only
					// while no year has supplied an index.
					cell.setCellValue("Valores Aprovados (Base " + infoDataBase.getDatabaseContrato().toUpperCase() + ")");
				} else {
					cell.setCellValue("Valores Aprovados (Base JUL/2007)");
				}
				sheet.addMergedRegion(new CellRangeAddress(idxRow, idxRow, 6, 8));

				cell = row.createCell(9);
				cell.setCellStyle(cellStyleHead);
				if (infoDataBase != null) {
					cell.setCellValue("Valores Aprovados (Base " + infoDataBase.getDatabaseAtual().toUpperCase() + ")");
				} else {
					cell.setCellValue("Valores Aprovados (Base DEZ/2007)");
				}
				sheet.addMergedRegion(new CellRangeAddress(idxRow, idxRow, 9, 11));

				cell = row.createCell(12);
				cell.setCellStyle(cellStyleHead);
				cell.setCellValue("Condições de Aprovação ");
				sheet.addMergedRegion(new CellRangeAddress(idxRow, idxRow, 12, 13));

				cell = row.createCell(14);
				cell.setCellStyle(cellStyleHead);
				// The key is compared as text, so an Integer 9999 matches. That key switches this
				// caption to "% Pendente" and makes the claim rows show getPerPendente in the
				// percentage column.
				if (anoAprovacao.getKey().toString().equals("9999")) {
					cell.setCellValue("% Pendente");
				} else {
					cell.setCellValue("% Aprovado");
				}
				sheet.addMergedRegion(new CellRangeAddress(idxRow, idxRow + 1, 14, 14));

				cell = row.createCell(15);
				cell.setCellStyle(cellStyleHead);
				cell.setCellValue("Status Pleito");
				sheet.addMergedRegion(new CellRangeAddress(idxRow, idxRow + 1, 15, 15));

				// Sub-header row with the per-column captions under the merged groups.
				idxRow++;
				row = sheet.createRow(idxRow);
				row.setHeightInPoints(30f);

				cell = row.createCell(6);
				cell.setCellStyle(cellStyleHead);
				cell.setCellValue("R$ Pleito");

				cell = row.createCell(7);
				cell.setCellStyle(cellStyleHead);
				cell.setCellValue("R$ Aprovado");

				cell = row.createCell(8);
				cell.setCellStyle(cellStyleHead);
				cell.setCellValue("R$ Diferença");

				cell = row.createCell(9);
				cell.setCellStyle(cellStyleHead);
				cell.setCellValue("R$ Pleito");

				cell = row.createCell(10);
				cell.setCellStyle(cellStyleHead);
				cell.setCellValue("R$ Aprovado");

				cell = row.createCell(11);
				cell.setCellStyle(cellStyleHead);
				cell.setCellValue("R$ Diferença");

				cell = row.createCell(12);
				cell.setCellStyle(cellStyleHead);
				cell.setCellValue("Fluxo Caixa");

				cell = row.createCell(13);
				cell.setCellStyle(cellStyleHead);
				cell.setCellValue("TIR");

				// This local shadows the field and holds the totals for this company and year
				// only.
				List<TotalReequilibrioVO> totaisDetalhado = getTotaisDetalhado((Integer) anoAprovacao.getKey(), nomeEmpresa);
				IndiceReajuste infoData = null;
				// Each claim takes one row, advanced before creation, so idxRow ends on the last
				// claim row.
				for (ReequilibrioContratualVO reeqData : reequilibrios) {
					idxRow++;
					row = sheet.createRow(idxRow);
					row.setHeightInPoints(20f);

					if (infoData == null) {
						infoData = reeqData.getIndiceReajuste();
					}

					cell = row.createCell(1);
					cell.setCellStyle(cellStyleDescricao);
					cell.setCellValue(reeqData.getNroPleito());

					cell = row.createCell(2);
					cell.setCellStyle(cellStyleDescricao);
					// getTipoCaracteristica must be non-null. "I" prints INV, "C" prints COP, and
					// any other value leaves the cell blank.
					if (reeqData.getTipoCaracteristica().equals("I")) {
						cell.setCellValue("INV");
					} else if (reeqData.getTipoCaracteristica().equals("C")) {
						cell.setCellValue("COP");
					}

					cell = row.createCell(3);
					cell.setCellStyle(cellStyleDescricao);
					cell.setCellValue(reeqData.getTipoPleito());

					cell = row.createCell(4);
					cell.setCellStyle(cellStyleDescricao);
					cell.setCellValue(reeqData.getNroItemPer());

					cell = row.createCell(5);
					cell.setCellStyle(cellStyleHeadDescricao);
					cell.setCellValue(reeqData.getDescricaoPleito());

					// Same amount rules as on the Resumo sheet: red for negatives, nothing written
					// for null, and "-" for a zero difference.
					cell = row.createCell(6);
					if (reeqData.getValPleitoBase() != null && reeqData.getValPleitoBase().doubleValue() < 0) {
						cell.setCellStyle(cellStyleNegativo);
					} else {
						cell.setCellStyle(cellStyleQtd);
					}
					if (reeqData.getValPleitoBase() != null) {
						cell.setCellValue(reeqData.getValPleitoBase().doubleValue());
					}

					cell = row.createCell(7);
					if (reeqData.getValAprovadoBase() != null && reeqData.getValAprovadoBase().doubleValue() < 0) {
						cell.setCellStyle(cellStyleNegativo);
					} else {
						cell.setCellStyle(cellStyleQtd);
					}
					if (reeqData.getValAprovadoBase() != null) {
						cell.setCellValue(reeqData.getValAprovadoBase().doubleValue());
					}

					cell = row.createCell(8);
					if (reeqData.getValDiferencaBase() != null && reeqData.getValDiferencaBase().doubleValue() < 0) {
						cell.setCellStyle(cellStyleNegativo);
					} else {
						cell.setCellStyle(cellStyleQtd);
					}

					if (reeqData.getValDiferencaBase() != null) {
						if (reeqData.getValDiferencaBase().doubleValue() == 0) {
							cell.setCellStyle(cellStyleDescricaoRight);
							cell.setCellValue("-");
						} else {
							cell.setCellValue(reeqData.getValDiferencaBase().doubleValue());
						}
					}

					cell = row.createCell(9);
					if (reeqData.getValPleitoAtual() != null && reeqData.getValPleitoAtual().doubleValue() < 0) {
						cell.setCellStyle(cellStyleNegativo);
					} else {
						cell.setCellStyle(cellStyleQtd);
					}
					if (reeqData.getValPleitoAtual() != null) {
						cell.setCellValue(reeqData.getValPleitoAtual().doubleValue());
					}

					cell = row.createCell(10);
					if (reeqData.getValAprovadoAtual() != null && reeqData.getValAprovadoAtual().doubleValue() < 0) {
						cell.setCellStyle(cellStyleNegativo);
					} else {
						cell.setCellStyle(cellStyleQtd);
					}
					if (reeqData.getValAprovadoAtual() != null) {
						cell.setCellValue(reeqData.getValAprovadoAtual().doubleValue());
					}

					cell = row.createCell(11);
					if (reeqData.getValDiferencaAtual() != null && reeqData.getValDiferencaAtual().doubleValue() < 0) {
						cell.setCellStyle(cellStyleNegativo);
					} else {
						cell.setCellStyle(cellStyleQtd);
					}

					if (reeqData.getValDiferencaAtual() != null) {
						if (reeqData.getValDiferencaAtual().doubleValue() == 0) {
							cell.setCellStyle(cellStyleDescricaoRight);
							cell.setCellValue("-");
						} else {
							cell.setCellValue(reeqData.getValDiferencaAtual().doubleValue());
						}
					}
					cell = row.createCell(12);
					cell.setCellStyle(cellStyleDescricao);
					if (reeqData.getFluxoCaixa() != null) {
						cell.setCellValue(reeqData.getFluxoCaixa());
					}

					cell = row.createCell(13);
					cell.setCellStyle(cellStyleDescricao);
					if (reeqData.getValTir() != null) {
						// TIR is written as text, not as a number: a value of 12.5 becomes
						// "12.5%".
						cell.setCellValue(reeqData.getValTir().doubleValue() + "%");
					}

					cell = row.createCell(14);
					cell.setCellStyle(cellStylePercentual);
					// The same "9999" test as in the header selects which percentage is shown.
					if (anoAprovacao.getKey().toString().equals("9999")) {
						if (reeqData.getPerPendente() != null) {
							cell.setCellValue(reeqData.getPerPendente().doubleValue());
						}
					} else {
						if (reeqData.getPerAprovado() != null) {
							cell.setCellValue(reeqData.getPerAprovado().doubleValue());
						}
					}

					cell = row.createCell(15);
					cell.setCellStyle(cellStyleDescricao);
					if (reeqData.getStatusPleito() != null) {
						cell.setCellValue(reeqData.getStatusPleito());
					}
				}

				// Subtotal rows follow the claim rows, one row each, with the same INV/COP
				// shortening as on the Resumo sheet.
				for (TotalReequilibrioVO totDetalhado : totaisDetalhado) {
					Boolean invCopBackground = false;
					idxRow++;
					row = sheet.createRow(idxRow);
					cell = row.createCell(1);
					// The grey style is set first; the INV and COP branches replace it with the
					// lighter fill.
					cell.setCellStyle(cellStyleFooter);
					if (totDetalhado.getDescricao().equals("Subtotal (Inclusões) - INV") || totDetalhado.getDescricao().equals("Subtotal (Exclusões) - INV")) {
						invCopBackground = true;
						cell.setCellStyle(cellStyleFooterInvCop);
						cell.setCellValue("INV");
					} else if (totDetalhado.getDescricao().equals("Subtotal (Inclusões) - COP") || totDetalhado.getDescricao().equals("Subtotal (Exclusões) - COP")) {
						cell.setCellStyle(cellStyleFooterInvCop);
						cell.setCellValue("COP");
						invCopBackground = true;
					} else {
						cell.setCellValue(totDetalhado.getDescricao());
					}

					// Merges columns B to F of the same row: a row at index 30 gives "B31:F31".
					sheet.addMergedRegion(CellRangeAddress.valueOf(String.format("B%d:F%d", idxRow + 1, idxRow + 1)));
					if (!invCopBackground) {
						cell = row.createCell(6);
						cell.setCellStyle(cellStyleFooter);
						if (totDetalhado.getValPleitoBase() != null) {
							cell.setCellValue(totDetalhado.getValPleitoBase().doubleValue());
						}

						cell = row.createCell(7);
						cell.setCellStyle(cellStyleFooter);
						if (totDetalhado.getValAprovadoBase() != null) {
							cell.setCellValue(totDetalhado.getValAprovadoBase().doubleValue());
						}

						cell = row.createCell(8);
						cell.setCellStyle(cellStyleFooter);
						if (totDetalhado.getValDiferencaBase() != null) {
							cell.setCellValue(totDetalhado.getValDiferencaBase().doubleValue());
						}

						cell = row.createCell(9);
						cell.setCellStyle(cellStyleFooter);
						if (totDetalhado.getValPleitoAtual() != null) {
							cell.setCellValue(totDetalhado.getValPleitoAtual().doubleValue());
						}

						cell = row.createCell(10);
						cell.setCellStyle(cellStyleFooter);
						if (totDetalhado.getValAprovadoAtual() != null) {
							cell.setCellValue(totDetalhado.getValAprovadoAtual().doubleValue());
						}

						cell = row.createCell(11);
						cell.setCellStyle(cellStyleFooter);
						if (totDetalhado.getValDiferencaAtual() != null) {
							cell.setCellValue(totDetalhado.getValDiferencaAtual().doubleValue());
						}
					} else {
						cell = row.createCell(6);
						cell.setCellStyle(cellStyleFooterInvCop);
						if (totDetalhado.getValPleitoBase() != null) {
							cell.setCellValue(totDetalhado.getValPleitoBase().doubleValue());
						}

						cell = row.createCell(7);
						cell.setCellStyle(cellStyleFooterInvCop);
						if (totDetalhado.getValAprovadoBase() != null) {
							cell.setCellValue(totDetalhado.getValAprovadoBase().doubleValue());
						}

						cell = row.createCell(8);
						cell.setCellStyle(cellStyleFooterInvCop);
						if (totDetalhado.getValDiferencaBase() != null) {
							cell.setCellValue(totDetalhado.getValDiferencaBase().doubleValue());
						}

						cell = row.createCell(9);
						cell.setCellStyle(cellStyleFooterInvCop);
						if (totDetalhado.getValPleitoAtual() != null) {
							cell.setCellValue(totDetalhado.getValPleitoAtual().doubleValue());
						}

						cell = row.createCell(10);
						cell.setCellStyle(cellStyleFooterInvCop);
						if (totDetalhado.getValAprovadoAtual() != null) {
							cell.setCellValue(totDetalhado.getValAprovadoAtual().doubleValue());
						}

						cell = row.createCell(11);
						cell.setCellStyle(cellStyleFooterInvCop);
						if (totDetalhado.getValDiferencaAtual() != null) {
							cell.setCellValue(totDetalhado.getValDiferencaAtual().doubleValue());
						}
					}
				}
				// A blank row after each year block, before the next year's title.
				idxRow++;
				row = sheet.createRow(idxRow);
			}

			// From here on, idxRow is advanced after each createRow. After the call it equals the
			// new row's 1-based Excel number, which the String.format ranges below use directly.
			row = sheet.createRow(idxRow++);
			row = sheet.createRow(idxRow++);
			cell = row.createCell(1);
			cell.setCellStyle(cellStyleFooterCentral);
			cell.setCellValue("TOTAL GERAL");
			sheet.addMergedRegion(CellRangeAddress.valueOf(String.format("B%d:F%d", idxRow, idxRow)));
			for (int idxFot = 6; idxFot < 12; idxFot++) {
				cell = row.createCell(idxFot);
				cell.setCellStyle(cellStyleFooter);
				cell.setCellValue("-");
			}

			// Null for a company with no entry in totalGeralConcessao, which leaves all six cells
			// as "-".
			BigDecimal[] totalGeralDetalhado = getTotalGeralEmpresa(nomeEmpresa);
			for (int idxDetalheTot = 0; idxDetalheTot < 6; idxDetalheTot++) {
				if (totalGeralDetalhado != null && totalGeralDetalhado[idxDetalheTot] != null) {
					// Entry n goes to column 6 + n, so entry 0 lands in G and entry 5 in L.
					cell = row.getCell(6 + idxDetalheTot);
					cell.setCellValue(totalGeralDetalhado[idxDetalheTot].doubleValue());
				}
			}

			// Footer laid out like the one on Resumo but shifted right: labels in column L, values
			// merged from M.
			row = sheet.createRow(idxRow++);
			row = sheet.createRow(idxRow++);
			cell = row.createCell(11);
			cell.setCellStyle(cellStyleFooterLeft);
			cell.setCellValue("Área");
			cell = row.createCell(12);
			cell.setCellStyle(cellStyleFooterRight);
			cell.setCellValue(setor);
			sheet.addMergedRegion(CellRangeAddress.valueOf(String.format("M%d:P%d", idxRow, idxRow)));
			cell = row.createCell(16);
			cell.setCellStyle(cellStyleBorderBlack);

			row = sheet.createRow(idxRow++);
			cell = row.createCell(11);
			cell.setCellStyle(cellStyleFooterLeft);
			cell.setCellValue("Data");
			cell = row.createCell(12);
			cell.setCellStyle(cellStyleFooterRight);
			cell.setCellValue(dataRevisaoTarifaria);
			// Here the date spans only M:N, which leaves O and P for the revision label and
			// number.
			sheet.addMergedRegion(CellRangeAddress.valueOf(String.format("M%d:N%d", idxRow, idxRow)));
			cell = row.createCell(14);
			cell.setCellStyle(cellStyleFooterLeft);
			cell.setCellValue("Revisão");
			cell = row.createCell(15);
			cell.setCellStyle(cellStyleFooterRight);
			if (nroRevisaoTarifaria != null) {
				cell.setCellValue(nroRevisaoTarifaria);
			}
			cell = row.createCell(16);
			cell.setCellStyle(cellStyleBorderBlack);

			row = sheet.createRow(idxRow++);
			cell = row.createCell(11);
			cell.setCellStyle(cellStyleFooterLeft);
			cell.setCellValue("Responsável");
			cell = row.createCell(12);
			cell.setCellStyle(cellStyleFooterRight);
			cell.setCellValue(responsavel);
			sheet.addMergedRegion(CellRangeAddress.valueOf(String.format("M%d:P%d", idxRow, idxRow)));
			cell = row.createCell(16);
			cell.setCellStyle(cellStyleBorderBlack);
		}

		// The whole file is written to memory and returned as one array.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// An IOException is logged and rethrown, so no partial file is returned; close runs
		// either way.
		try {
			wb.write(baos);
			baos.flush();
		} catch (IOException ioExc) {
			logger.error("IOExc", ioExc);
			// After logging, the failure is rethrown unchecked, so the caller never receives a
			// partial file.
			throw new UncheckedIOException(ioExc);
		} finally {
			try {
				// A failure in close is only logged; the bytes already written are still returned.
				wb.close();
			} catch (IOException ioExc) {
				logger.error("IOExc", ioExc);
			}
		}

		// ByteArrayOutputStream keeps its buffer after the workbook is closed, so this returns the
		// complete file.
		return baos.toByteArray();
	}

	/**
	 * Returns null when the map or year is null, an empty list when the company has no entry, and
	 * otherwise that company's records for the year, in list order. Each match is changed in
	 * place: the company name and the id of the Empresa with that getNomeFantasia are written into
	 * it, so the caller's records are modified. If two Empresa entries share the name, the last
	 * one's id stays.
	 */
	private List<ReequilibrioContratualVO> getReequilibrioData(String nomeEmpresa, Integer anoAprovacao) {
		if (this.reequilibrio == null || anoAprovacao == null) {
			return null;
		}

		List<ReequilibrioContratualVO> outData = new ArrayList<ReequilibrioContratualVO>();
		List<ReequilibrioContratualVO> tempData = reequilibrio.get(nomeEmpresa);
		if (tempData == null) {
			return outData;
		}
		for (ReequilibrioContratualVO data : tempData) {
			// getAnoAprovado must be non-null. Integer.equals compares values, so equal years
			// match even when they are separate Integer objects.
			if (data.getAnoAprovado().equals(anoAprovacao)) {
				for (Empresa emp : empresas) {
					if (emp.getNomeFantasia().equals(nomeEmpresa)) {
						data.setNomeEmpresa(nomeEmpresa);
						data.setIdEmpresa(emp.getId());
					}
				}

				outData.add(data);
			}
		}

		return outData;
	}

	/**
	 * tipo 0 joins the contract base dates, 1 the current ones, and any other value gives "".
	 * Entries are separated by " - " in values() order: companies with bases "A" and "B" give "A -
	 * B", and a single company gives just "A". Duplicate dates are repeated, not merged.
	 */
	private String getHeaderInfoDataBase(Integer tipo) {
		StringBuilder output = new StringBuilder();

		for (IndiceReajuste dataBase : dataBaseEmpresas.values()) {
			// tipo is unboxed for this comparison, so it must not be null; execute passes only 0
			// or 1.
			if (tipo == 0) {
				if (output.length() > 0) {
					output.append(" - ");
				}
				output.append(dataBase.getDatabaseContrato());
			} else if (tipo == 1) {
				if (output.length() > 0) {
					output.append(" - ");
				}
				output.append(dataBase.getDatabaseAtual());
			}
		}

		return output.toString();
	}

	/**
	 * Names of the companies in resumo that have an entry for the year, in keySet order; null when
	 * resumo or the year is null.
	 */
	private List<String> getResumoEmpresaData(Integer anoAprovacao) {
		if (this.resumo == null || anoAprovacao == null) {
			return null;
		}

		Map<Integer, List<ReequilibrioContratualVO>> tempData;

		List<String> outData = new ArrayList<String>();
		for (String empresa : this.resumo.keySet()) {
			tempData = resumo.get(empresa);
			if (tempData.containsKey(anoAprovacao)) {
				outData.add(empresa);
			}
		}

		return outData;
	}

	/**
	 * Copies the rows for one company and year into a new list, so adding to or removing from the
	 * result leaves resumo unchanged. Returns null for a missing map, a null year or a blank name,
	 * and an empty list when either key is absent.
	 */
	private List<ReequilibrioContratualVO> getResumoData(String nomeEmpresa, Integer anoAprovacao) {
		if (this.resumo == null || (nomeEmpresa == null || nomeEmpresa.isEmpty()) || anoAprovacao == null) {
			return null;
		}

		Map<Integer, List<ReequilibrioContratualVO>> tempData;
		List<ReequilibrioContratualVO> outData = new ArrayList<ReequilibrioContratualVO>();
		if (resumo.containsKey(nomeEmpresa)) {
			tempData = resumo.get(nomeEmpresa);
			if (tempData.containsKey(anoAprovacao)) {
				for (ReequilibrioContratualVO reeq : tempData.get(anoAprovacao)) {
					outData.add(reeq);
				}
			}
		}

		return outData;
	}

	/**
	 * Null only for a null year; otherwise the entries of totaisResumo whose getAnoAprovacao
	 * equals it, in their original order, possibly none.
	 */
	private List<TotalReequilibrioVO> getTotaisResumo(Integer anoAprovacao) {
		if (anoAprovacao == null) {
			return null;
		}

		List<TotalReequilibrioVO> total = new ArrayList<TotalReequilibrioVO>();

		for (TotalReequilibrioVO totalLoop : this.totaisResumo) {
			if (totalLoop.getAnoAprovacao().equals(anoAprovacao)) {
				total.add(totalLoop);
			}
		}

		return total;
	}

	/**
	 * Same filter applied to totaisDetalhado, also matching the company name; null for a null year
	 * or a null or empty name.
	 */
	private List<TotalReequilibrioVO> getTotaisDetalhado(Integer anoAprovacao, String empresa) {
		if (anoAprovacao == null || empresa == null || empresa.equals("")) {
			return null;
		}

		List<TotalReequilibrioVO> total = new ArrayList<TotalReequilibrioVO>();
		for (TotalReequilibrioVO totalLoop : this.totaisDetalhado) {
			if (totalLoop.getAnoAprovacao().equals(anoAprovacao) && totalLoop.getEmpresa().equals(empresa)) {
				total.add(totalLoop);
			}
		}

		return total;
	}

	/**
	 * A plain map lookup: null when the company has no entry, which execute treats as having no
	 * totals.
	 */
	private BigDecimal[] getTotalGeralEmpresa(String empresa) {
		return totalGeralConcessao.get(empresa);
	}
}
