/*
 * Builds a report of obligation entries as an Excel workbook, and reuses that same workbook to
 * render the table as a PDF. Both public exports call internalExecuteXLS, which stores the
 * requested column keys in the shared preferencias field. It then writes a header row, one row per
 * entry and the column widths, each in one fixed column order, asking hasColumn whether each
 * column is included. executeXLS serializes the workbook to bytes. executePDF reads every cell
 * back from the sheet into an iText table, using Tahoma fonts fetched from the document repository
 * through gedService. Both exports dispose the streaming workbook in a finally block.
 */
package br.com.galmetec.gesconsys.reports.obrigacoes;

import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaBase;
import br.com.galmetec.gesconsys.beans.obrigacao.ObrigacaoItem;
import br.com.galmetec.gesconsys.beans.obrigacao.ObrigacaoLancamento;
import br.com.galmetec.gesconsys.beans.obrigacao.TipoPeriodicidade;
import br.com.galmetec.gesconsys.beans.obrigacao.TipoStatusLancamentoObrigacao;
import br.com.galmetec.gesconsys.beans.obrigacao.TipoStatusObrigacao;
import br.com.galmetec.gesconsys.beans.shared.ObrigacaoContratual;
import br.com.galmetec.gesconsys.ged.business.GedService;
import br.com.galmetec.gesconsys.helper.EncodeDecodeURL;

import com.itextpdf.kernel.font.PdfFont;
import com.itextpdf.kernel.font.PdfFontFactory;
import com.itextpdf.kernel.geom.PageSize;
import com.itextpdf.kernel.pdf.PdfDocument;
import com.itextpdf.kernel.pdf.PdfWriter;
import com.itextpdf.layout.Document;
import com.itextpdf.layout.element.IBlockElement;
import com.itextpdf.layout.element.Paragraph;
import com.itextpdf.layout.element.Table;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.poi.common.usermodel.HyperlinkType;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Hyperlink;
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
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Classe principal do relatório de obrigações
 */
@Component
public class ListagemObrigacaoExcel {
	
	/**
	 * Used by both exports to record the start of an Excel export and any IOException raised while
	 * writing output.
	 */
	private Logger logger = LoggerFactory.getLogger(ListagemObrigacaoExcel.class);
	
	/**
	 * Serviço de acesso aos documentos do repositório.
	 */
	@Autowired
	private GedService gedService;
		
	/**
	 * Column keys for the build in progress, assigned at the start of internalExecuteXLS and read
	 * by hasColumn and hasColumns. Because this component instance is shared, the field keeps
	 * whatever the most recent build assigned until the next build replaces it.
	 */
	private List<String> preferencias;
	
	/**
	 * Método principal de execução do relatório
	 */
	public byte[] executeXLS(List<ObrigacaoLancamento> obrigacoes, List<String> preferencias, String webAppCtx) {
		// The workbook is written to memory and then closed. An IOException is logged and rethrown
		// as UncheckedIOException, so a caller never receives partial bytes. The cast in the
		// finally block holds because internalExecuteXLS always builds an SXSSFWorkbook, and
		// dispose runs on success and failure alike to delete the streaming workbook's temporary
		// files.
		logger.debug("Iniciando exportação Excel obrigações");
		Workbook wb = internalExecuteXLS(obrigacoes, preferencias, webAppCtx);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			wb.write(baos);
			baos.flush();
			wb.close();
		} catch (IOException ioExc) {
			logger.error("IOExc", ioExc);
			throw new UncheckedIOException(ioExc);
		} finally {
			((SXSSFWorkbook) wb).dispose();
		}
		// The bytes are copied out of the in-memory stream, which holds no external resource.
		return baos.toByteArray();
	}
	
	/**
	 * Synchronized because it assigns this.preferencias and every hasColumn call below reads it;
	 * without the lock, two builds on the same instance could switch each other's column set
	 * midway and misalign headers and values. A non-empty webAppCtx turns name and correspondence
	 * cells into hyperlinks, and a null one selects the fully in-memory workbook that executePDF
	 * needs.
	 */
	private synchronized Workbook internalExecuteXLS(List<ObrigacaoLancamento> obrigacoes, List<String> preferencias, String webAppCtx) {
		
		// Stored day code that the Dia Útil column replaces with the text "Último dia"; any other
		// stored value is written unchanged.
		final String ULTIMO_DIA_UTIL = "UDM";
		
		// Cria a referência da planilha
		// Without a web context (the PDF export) every row is kept in memory, because the PDF
		// export reads all rows back from the sheet.
		Workbook wb = new SXSSFWorkbook(webAppCtx == null ? -1 : 100);
		// The helper creates the hyperlink objects. The encoder turns an internal page path into
		// the fwId parameter, and a null result from it means the cell gets no link.
		CreationHelper helper = wb.getCreationHelper();
		EncodeDecodeURL encoder = new EncodeDecodeURL();
		// Must be assigned before the first hasColumn call below, since every column decision
		// reads this field.
		this.preferencias = preferencias;
		
		// XSSFColor needs a colour map to build RGB fills, and every custom fill below shares this
		// one.
		IndexedColorMap idxColor = new DefaultIndexedColorMap();
		
		// Cria a fonte de texto do relatório
		Font fontBase = wb.createFont();
		fontBase.setFontHeightInPoints((short) 11);
		fontBase.setFontName("Calibri");
	 
		// Cria a fonte de texto da revisão.
		Font fontRevisao = wb.createFont();
		fontRevisao.setFontHeightInPoints((short) 13);
		fontRevisao.setFontName("Calibri");

		// Cria a fonte de texto do nome do relatório.
		Font fontRelatorio = wb.createFont();
		fontRelatorio.setFontHeightInPoints((short) 16);
		fontRelatorio.setFontName("Calibri");
		fontRelatorio.setBold(true);

		// Cria a fonte de texto do cabeçalho
		Font fontHeader = wb.createFont();
		fontHeader.setFontHeightInPoints((short) 11);
		fontHeader.setFontName("Calibri");
		fontHeader.setBold(true);
		fontHeader.setColor(IndexedColors.WHITE.getIndex());
		
		// Cria a fonte de texto do título
		Font fontTitle = wb.createFont();
		fontTitle.setFontHeightInPoints((short) 18); 
		fontTitle.setFontName("Calibri");

		// Cria a fonte de texto do título grande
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
		
		// Cria o estilo base de célula.
		CellStyle styleBase = wb.createCellStyle();
		// Base style for data cells: centred, wrapped text and thin grey borders. The link, date
		// and status styles are cloned from it, so they all share these borders and this
		// alignment.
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
		
		Font fontLink = wb.createFont();
		fontLink.setFontHeightInPoints((short) 11);
		fontLink.setFontName("Calibri");
		fontLink.setUnderline(Font.U_SINGLE);
		fontLink.setColor(IndexedColors.BLUE.getIndex());
		
		CellStyle styleLink = wb.createCellStyle();
		// The clone copies every attribute, font included, so the link font has to be set after
		// cloning or it would be replaced by the base font.
		styleLink.cloneStyleFrom(styleBase);
		styleLink.setFont(fontLink);
		
		// Registers format strings in the workbook and returns the index a style stores, so each
		// distinct pattern is added only once.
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
		// Two decimals with grouping, so a value of 1234.5 is displayed as 1,234.50 and the stored
		// number itself stays unchanged.
		styleNumerico.setDataFormat(formatter.getFormat("##,##0.00"));		
		
		// Cria o estilo de cabeçalho de coluna
		CellStyle styleHead = wb.createCellStyle();
		styleHead.cloneStyleFrom(styleBorderCinza);
		styleHead.setFont(fontHeader);
		styleHead.setAlignment(HorizontalAlignment.CENTER);
		styleHead.setVerticalAlignment(VerticalAlignment.CENTER);
		styleHead.setWrapText(true);
		((XSSFCellStyle)styleHead).setFillForegroundColor(new XSSFColor(new java.awt.Color(68,114,196), idxColor));
		// Without the solid pattern, the foreground colour set just above would not be painted in
		// the header cells.
		styleHead.setFillPattern(FillPatternType.SOLID_FOREGROUND);
		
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
		
		CellStyle styleFooterCentral = wb.createCellStyle();
		styleFooterCentral.setFont(fontBase);
		styleFooterCentral.setAlignment(HorizontalAlignment.CENTER);
		((XSSFCellStyle)styleFooterCentral).setFillForegroundColor(new XSSFColor(new java.awt.Color(198,198,198), idxColor));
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
		((XSSFCellStyle)styleFooterDireita).setFillForegroundColor(new XSSFColor(new java.awt.Color(198,198,198), idxColor));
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

		CellStyle styleFooterLeft = wb.createCellStyle();
		styleFooterLeft.setFont(smallFont);
		styleFooterLeft.setAlignment(HorizontalAlignment.LEFT);
		((XSSFCellStyle)styleFooterLeft).setFillForegroundColor(new XSSFColor(new java.awt.Color(190,190,190), idxColor));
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
		((XSSFCellStyle)styleFooterRight).setFillForegroundColor(new XSSFColor(new java.awt.Color(190,190,190), idxColor));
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
		
		CellStyle styleData = wb.createCellStyle();
		styleData.cloneStyleFrom(styleBase);
		// Dates are stored as numbers, and this format shows them as day/month/year; executePDF
		// later reads this same format back through DataFormatter.
		styleData.setDataFormat(formatter.getFormat("dd/MM/yyyy"));
		styleData.setAlignment(HorizontalAlignment.CENTER);
		
		// Cria os estilos customizados de células (um por status do lançamento)
		int statusColorsOb[][] = { {255,255,153},{189,215,238},{198,239,206},{169,208,142},{255,199,206} };
		// One entry per lançamento status value 0 to 4, so row i of the colour table paints the
		// rows whose status is i. Each iteration creates a plain, a date and a link style with the
		// same fill, which keeps every cell of a row the same colour whatever kind of value it
		// holds.
		CellStyle[] stylesRow = new CellStyle[5];
		CellStyle[] stylesRowDate = new CellStyle[5];
		CellStyle[] stylesRowLink = new CellStyle[5];
		for (int si=0;si<5;si++) {
			java.awt.Color c = new java.awt.Color(statusColorsOb[si][0],statusColorsOb[si][1],statusColorsOb[si][2]);
			stylesRow[si] = wb.createCellStyle();
			stylesRow[si].cloneStyleFrom(styleBase);
			((XSSFCellStyle)stylesRow[si]).setFillForegroundColor(new XSSFColor(c, idxColor));
			stylesRow[si].setFillPattern(FillPatternType.SOLID_FOREGROUND);
			
			stylesRowDate[si] = wb.createCellStyle();
			stylesRowDate[si].cloneStyleFrom(styleData);
			((XSSFCellStyle)stylesRowDate[si]).setFillForegroundColor(new XSSFColor(c, idxColor));
			stylesRowDate[si].setFillPattern(FillPatternType.SOLID_FOREGROUND);
			
			stylesRowLink[si] = wb.createCellStyle();
			stylesRowLink[si].cloneStyleFrom(styleLink);
			((XSSFCellStyle)stylesRowLink[si]).setFillForegroundColor(new XSSFColor(c, idxColor));
			stylesRowLink[si].setFillPattern(FillPatternType.SOLID_FOREGROUND);
		}
		
		// Cria a planilha de dados.
		Sheet sheet = wb.createSheet("Lançamentos");
		// Gridlines are hidden both on screen and in print, so the only lines visible are the
		// borders the cell styles draw.
		sheet.setDisplayGridlines(false);
		sheet.setPrintGridlines(false);
		
		// Inicaliza os indices
		Integer idx = 0;
		// idx holds the last written row number: the header is row 0 and data rows start at 1.
		// idxCell is the next free column and moves only when a column is included, so a column's
		// position depends on how many selected columns come before it.
		Integer idxCell = 0;
		
		// * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
		// INÍCIO - CABEÇALHO DE COLUNAS
		// * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
		
		// Linha de cabeçalho
		Row row = sheet.createRow(0);
		
		// Coluna - nome
		if (hasColumn("nome")) {
			// The header, data and width blocks must list the columns in the same order and
			// advance idxCell in the same way. A new column has to be added at the same place in
			// all three blocks, or headers, values and widths drift apart.
			Cell cell = row.createCell(idxCell);
			cell.setCellStyle(styleHead);
			cell.setCellValue("Nome");
			idxCell++;
		}
		
		// Coluna - area
		if (hasColumn("area")) {
			Cell cell = row.createCell(idxCell);
			cell.setCellStyle(styleHead);
			cell.setCellValue("Área");
			idxCell++;
		}
		
		// Coluna - responsavel
		if (hasColumn("responsavel")) {
			Cell cell = row.createCell(idxCell);
			cell.setCellStyle(styleHead);
			cell.setCellValue("Responsável"); 
			idxCell++;
		}
		
		// Coluna - entidade
		if (hasColumn("entidade")) {
			Cell cell = row.createCell(idxCell);
			cell.setCellStyle(styleHead);
			cell.setCellValue("Entidade"); 
			idxCell++;
		}
		
		// Coluna - prazo
		if (hasColumn("prazo")) {
			Cell cell = row.createCell(idxCell);
			cell.setCellStyle(styleHead);
			cell.setCellValue("Prazo"); 
			idxCell++;
		}
		
		// Coluna - entrega
		if (hasColumn("entrega")) {
			Cell cell = row.createCell(idxCell);
			cell.setCellStyle(styleHead);
			cell.setCellValue("Entrega"); 
			idxCell++;
		}

		// Coluna - itemContrato
		if (hasColumn("itemContrato")) {
			Cell cell = row.createCell(idxCell);
			cell.setCellStyle(styleHead);
			cell.setCellValue("Item Contrato"); 
			idxCell++;
		}
		
		// Coluna - volume
		if (hasColumn("volume")) {
			Cell cell = row.createCell(idxCell);
			cell.setCellStyle(styleHead);
			cell.setCellValue("Volume"); 
			idxCell++;
		}
		
		// Coluna - regulacao
		if (hasColumn("regulacao")) {
			Cell cell = row.createCell(idxCell);
			cell.setCellStyle(styleHead);
			cell.setCellValue("Regulação"); 
			idxCell++;
		}
		
		// Coluna - correspondencia
		if (hasColumn("correspondencia")) {
			Cell cell = row.createCell(idxCell);
			cell.setCellStyle(styleHead);
			cell.setCellValue("Corresp. - ID"); 
			// Correspondence takes two columns: ++idxCell moves to the second one before it is
			// created, and idxCell++ then steps past it. With only nome and correspondencia
			// selected, Nome is column 0, the ID is column 1 and the Carta is column 2.
			cell = row.createCell(++idxCell);
			cell.setCellStyle(styleHead);
			cell.setCellValue("Corresp. - Carta"); 
			idxCell++;
		}
		
		// Coluna - descricao
		if (hasColumn("descricao")) {
			Cell cell = row.createCell(idxCell);
			cell.setCellStyle(styleHead);
			cell.setCellValue("Descrição"); 
			idxCell++;
		}
		
		// Coluna - idTipoDocumento
		if (hasColumn("idTipoDocumento")) {
			Cell cell = row.createCell(idxCell);
			cell.setCellStyle(styleHead);
			cell.setCellValue("Classificação"); 
			idxCell++;
		}
		
		// Coluna - formato
		if (hasColumn("formato")) {
			Cell cell = row.createCell(idxCell);
			cell.setCellStyle(styleHead);
			cell.setCellValue("Formato"); 
			idxCell++;
		}
		
		// Coluna - statusObrigacao
		if (hasColumn("statusObrigacao")) {
			Cell cell = row.createCell(idxCell);
			cell.setCellStyle(styleHead);
			cell.setCellValue("Obrigação");
			idxCell++;
		}
		
		// Coluna - periodicidade
		if (hasColumn("periodicidade")) {
			Cell cell = row.createCell(idxCell);
			cell.setCellStyle(styleHead);
			cell.setCellValue("Periodicidade");
			idxCell++;
		}
		
		// Coluna - diaUtil
		if (hasColumn("diaUtil")) {
			Cell cell = row.createCell(idxCell);
			cell.setCellStyle(styleHead);
			cell.setCellValue("Dia Útil");
			idxCell++;
		}
		
		// Coluna - diaFixo
		if (hasColumn("diaFixo")) {
			Cell cell = row.createCell(idxCell);
			cell.setCellStyle(styleHead);
			cell.setCellValue("Dia Fixo");
			idxCell++;
		}
		
		// Coluna - aviso
		if (hasColumn("aviso")) {
			Cell cell = row.createCell(idxCell);
			cell.setCellStyle(styleHead);
			cell.setCellValue("Aviso (Dias)");
			idxCell++;
		}
		
		// Coluna - inicioObrigacao
		if (hasColumn("inicioObrigacao")) {
			Cell cell = row.createCell(idxCell);
			cell.setCellStyle(styleHead);
			cell.setCellValue("Início Obrigação");
			idxCell++;
		}
		
		// Coluna - finalObrigacao
		if (hasColumn("finalObrigacao")) {
			Cell cell = row.createCell(idxCell);
			cell.setCellStyle(styleHead);
			cell.setCellValue("Final Obrigação");
			idxCell++;
		}
		
		// Coluna - statusPrazoDesc
		if (hasColumn("statusPrazoDesc")) {
			Cell cell = row.createCell(idxCell);
			cell.setCellStyle(styleHead);
			cell.setCellValue("Status - Prazo");
			idxCell++;
		}
		
		// Coluna - statusLancamento
		if (hasColumn("statusLancamento")) {
			Cell cell = row.createCell(idxCell);
			cell.setCellStyle(styleHead);
			cell.setCellValue("Status - Lcto.");
			idxCell++;
		}		
		
		// Coluna - datEncerramento
		if (hasColumn("datEncerramento")) {
			Cell cell = row.createCell(idxCell);
			cell.setCellStyle(styleHead);
			cell.setCellValue("Data Encerramento");
			idxCell++;
		}
		
		// Coluna - observacaoEncerramento
		if (hasColumn("observacaoEncerramento")) {
			Cell cell = row.createCell(idxCell);
			cell.setCellStyle(styleHead);
			cell.setCellValue("Obs. Encerramento");
			idxCell++;
		}
		
		// * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
		// FIM - CABEÇALHO DE COLUNAS
		// * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
		
		// Linha de dados
		if (obrigacoes != null) {
		for(ObrigacaoLancamento lcto : obrigacoes) {
			// Pre-increment places the first entry in row 1, directly under the header.
			row = sheet.createRow(++idx);
			// Every data row starts again at column 0 and then follows the same inclusion tests as
			// the header.
			idxCell = 0;
			// A null status is treated as 0, so such rows get the colour of status 0.
			int s = lcto.getStatus() != null ? lcto.getStatus().intValue() : 0;
			
			// A status outside 0 to 4 falls back to the uncoloured base styles; for example,
			// status 7 uses styleBase, styleData and styleLink.
			CellStyle rowStyle = s>=0 && s<5 ? stylesRow[s]: styleBase;
			CellStyle rowDateStyle = s>=0 && s<5 ? stylesRowDate[s]: styleData;
			CellStyle rowLinkStyle = s>=0 && s<5 ? stylesRowLink[s]: styleLink;
			
			// * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
			// INÍCIO - LINHAS DE DADOS
			// * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
			
			ObrigacaoContratual obriga = lcto.getObrigacao();
			
			// Coluna - nome
			if (hasColumn("nome")) {
				Cell cell = row.createCell(idxCell);
				cell.setCellValue(obriga.getNome());
				// A link is built only when a non-empty web context is given. The path to the
				// obligation edit page carries the company and obligation ids, is encoded, and is
				// appended as fwId to the context's forwardUrl address.
				if (webAppCtx != null && !webAppCtx.isEmpty()) {
					String fwPath = String.format("/pages/obrigacao/obrigacaoContratualEdit.faces?idEmpresa=%d&idObrigacao=%d",
							obriga.getId().getIdEmpresa(), obriga.getId().getIdObrigacao());
					String encoded = encoder.encode(fwPath);
					if (encoded != null) {
						Hyperlink link = helper.createHyperlink(HyperlinkType.URL);
						link.setAddress(webAppCtx + "/forwardUrl?fwId=" + encoded);
						cell.setHyperlink(link);
						// The link style keeps the row's status fill and adds the blue underlined
						// font.
						cell.setCellStyle(rowLinkStyle);
					} else {
						// Se não conseguiu gerar o link da obrigação, faz assim o estilo base.
						cell.setCellStyle(rowStyle);
					}
				} else {
					cell.setCellStyle(rowStyle);
				}
				idxCell++;
			}

			// Coluna - area
			if (hasColumn("area")) {
				Cell cell = row.createCell(idxCell);
				cell.setCellStyle(rowStyle);
				// A null area leaves the cell blank, but the cell is still created and styled, so
				// the row keeps its borders and later columns keep their positions.
				if (obriga.getArea() != null)
					cell.setCellValue(obriga.getArea().getDescricao());
				idxCell++;
			}
			
			// Coluna - responsavel
			if (hasColumn("responsavel")) {
				Cell cell = row.createCell(idxCell);
				cell.setCellStyle(rowStyle);
				if (obriga.getResponsavelArea() != null)
					cell.setCellValue(obriga.getResponsavelArea().getNome());
				idxCell++;
			}
			
			// Coluna - entidade
			if (hasColumn("entidade")) {
				Cell cell = row.createCell(idxCell);
				cell.setCellStyle(rowStyle);
				if (obriga.getEntidade() != null)
					cell.setCellValue(obriga.getEntidade().getNome());
				idxCell++;
			}
			
			// Coluna - prazo
			if (hasColumn("prazo")) {
				Cell cell = row.createCell(idxCell);
				cell.setCellStyle(rowDateStyle);
				// The date is written as a date value and displayed through the row's date style.
				if (lcto.getDatObrigacao() != null)
					cell.setCellValue(lcto.getDatObrigacao());
				idxCell++;
			}
			
			// Coluna - entrega
			if (hasColumn("entrega")) {
				Cell cell = row.createCell(idxCell);
				cell.setCellStyle(rowDateStyle);
				if (lcto.getDatExecucao() != null)
					cell.setCellValue(lcto.getDatExecucao());
				idxCell++;
			}
			
			// Coluna - itemContrato
			if (hasColumn("itemContrato")) {
				Cell cell = row.createCell(idxCell);
				cell.setCellStyle(rowStyle);
				Set<ObrigacaoItem> itensCtr = obriga.getItensContratuais();
				// Each item that links to a contract item with a non-empty itemPer contributes
				// that item's numbered description; any other item contributes
				// getTipoDemandaConcat for it. Parts are joined with ", " in the set's iteration
				// order, and an empty or null set leaves the cell blank.
				if (itensCtr != null && itensCtr.size() > 0) {
					StringBuilder itensPer = new StringBuilder();
					for(ObrigacaoItem itemPer : itensCtr) {
						if (itemPer.getIdItemContrato() != null &&
						    itemPer.getItemContrato() != null &&
						    itemPer.getItemContrato().getItemPer() != null &&
						    !itemPer.getItemContrato().getItemPer().isEmpty()) {
							if (itensPer.length() > 0) itensPer.append(", ");							
							itensPer.append(itemPer.getItemContrato().getNumeroItemDescricao());
						} else {
							if (itensPer.length() > 0) itensPer.append(", ");
							itensPer.append(obriga.getTipoDemandaConcat(itemPer));
						}
					}
					String itensTxt = itensPer.toString();
					// Truncated to 32000 characters to stay below the 32767-character limit POI
					// enforces on a cell's text, which it rejects otherwise.
					if (itensTxt.length() > 32000) itensTxt = itensTxt.substring(0, 32000);
					cell.setCellValue(itensTxt);
				}
				idxCell++;
			}
			
			// Coluna - volume
			if (hasColumn("volume")) {
				Cell cell = row.createCell(idxCell);
				cell.setCellStyle(rowStyle);
				Set<ObrigacaoItem> itensCtr = obriga.getItensContratuais();
				if (itensCtr != null && itensCtr.size() > 0) {
					StringBuilder itensPer = new StringBuilder();
					for(ObrigacaoItem itemPer : itensCtr) {
						// Follows the same rule as the item column but also needs a non-null
						// volume; otherwise the part is "N/A", so the parts line up with the
						// items. For example, three items with volumes 10, none and 5 give "10,
						// N/A, 5".
						if (itemPer.getIdItemContrato() != null &&
						    itemPer.getItemContrato() != null &&
						    itemPer.getItemContrato().getItemPer() != null &&
						    !itemPer.getItemContrato().getItemPer().isEmpty() &&
						    itemPer.getItemContrato().getVolume() != null) {
							if (itensPer.length() > 0) itensPer.append(", ");
							itensPer.append(itemPer.getItemContrato().getVolume());
						} else {
							if (itensPer.length() > 0) itensPer.append(", ");
							itensPer.append("N/A");
						}
					}
					String itensTxt = itensPer.toString();
					if (itensTxt.length() > 32000) itensTxt = itensTxt.substring(0, 32000);
					cell.setCellValue(itensTxt);
				}
				idxCell++;
			}
			
			// Coluna - regulacao
			if (hasColumn("regulacao")) {
				Cell cell = row.createCell(idxCell);
				cell.setCellStyle(rowStyle);
				Set<ObrigacaoItem> itensCtr = obriga.getItensContratuais();
				if (itensCtr != null && itensCtr.size() > 0) {
					StringBuilder regulacaoTxt = new StringBuilder();
					for(ObrigacaoItem itemPer : itensCtr) {
						// Items with a null or empty regulation description are skipped rather
						// than marked, so three items with one blank description give only two
						// parts.
						if (itemPer.getDescricaoRegulacao() != null && !itemPer.getDescricaoRegulacao().isEmpty()) {
							if (regulacaoTxt.length() > 0) regulacaoTxt.append(", ");
							regulacaoTxt.append(itemPer.getDescricaoRegulacao());
						}
					}
					// setLength cuts the builder to 32000 characters, the same cap the item and
					// volume columns use.
					if (regulacaoTxt.length() > 32000) regulacaoTxt.setLength(32000);
					cell.setCellValue(regulacaoTxt.toString());
				}
				idxCell++;
			}
			
			// Coluna - correspondencia (ID e Carta)
			if (hasColumn("correspondencia")) {
				Cell cell = row.createCell(idxCell);
				if (lcto.getCorrespondencia() != null) {
					// The correspondence id is written as a number. With no correspondence the ID
					// cell is left blank but still styled.
					cell.setCellValue(lcto.getCorrespondencia().getId().getIdCorrespondencia());
					if (webAppCtx != null && !webAppCtx.isEmpty()) {
						String fwPath = String.format("/pages/correspondencias/correspondenciaEdit.faces?idEmpresa=%d&idCorrespondencia=%d",
								lcto.getCorrespondencia().getId().getIdEmpresa(), 
								lcto.getCorrespondencia().getId().getIdCorrespondencia());
						String encoded = encoder.encode(fwPath);
						if (encoded != null) {
							Hyperlink link = helper.createHyperlink(HyperlinkType.URL);
							link.setAddress(webAppCtx + "/forwardUrl?fwId=" + encoded);
							cell.setHyperlink(link);
							cell.setCellStyle(rowLinkStyle);
						} else {
							// Se não conseguiu gerar o link da correspondência, faz assim o estilo base.
							cell.setCellStyle(rowStyle);
						}
					} else {
						cell.setCellStyle(rowStyle);
					}
				} else {
					// Se não houver correspondência, faz assim o estilo base.
					cell.setCellStyle(rowStyle);
				}
				// The Carta cell is always created, even without a correspondence, so every row
				// has as many cells as the header.
				cell = row.createCell(++idxCell);
				cell.setCellStyle(rowStyle);
				if (lcto.getCorrespondencia()!=null) {
					CorrespondenciaBase corresp = lcto.getCorrespondencia();
					// The minute number is formatted with %s, so it is stored as text whatever its
					// type.
					if (corresp != null && corresp.getNroMinuta() != null) 
						cell.setCellValue(String.format("%s", corresp.getNroMinuta()));
				}
				idxCell++;
			}
			
			// Coluna - descricao
			if (hasColumn("descricao")) {
				Cell cell = row.createCell(idxCell);
				cell.setCellStyle(rowStyle);
				String desc = obriga.getDescricao();
				// A longer description is cut to 32700 characters to fit within POI's cell text
				// limit.
				if (desc != null && desc.length() > 32700) desc = desc.substring(0, 32700); 
				cell.setCellValue(desc);
				idxCell++;
			}
			
			// Coluna - classificacao
			if (hasColumn("idTipoDocumento")) {
				Cell cell = row.createCell(idxCell);
				cell.setCellStyle(rowStyle);
				if (obriga.getClassificacao() != null)
					cell.setCellValue(obriga.getClassificacao().getDescricao());
				idxCell++;
			}
			
			// Coluna - formato
			if (hasColumn("formato")) {
				Cell cell = row.createCell(idxCell);
				cell.setCellStyle(rowStyle);
				// Only the codes E, C and D get a label; any other value leaves the cell blank.
				if (obriga.getFormato().equals('E')) { //Email
					cell.setCellValue("Email");
				}
				if (obriga.getFormato().equals('C')) { //Carta
					cell.setCellValue("Carta");
				}
				if (obriga.getFormato().equals('D')) { //Digital
					cell.setCellValue("Digital");
				}
				idxCell++;
			}
			
			// Coluna - statusObrigacao
			if (hasColumn("statusObrigacao")) {
				Cell cell = row.createCell(idxCell);
				cell.setCellStyle(rowStyle);
				
				// A code that is no obligation status leaves the cell empty.
				TipoStatusObrigacao status = TipoStatusObrigacao.fromInteger(obriga.getStatus());
				if (status != null) {
					cell.setCellValue(status.getDesc());
				}
				
				idxCell++;
			}
			
			// Coluna - periodicidade
			if (hasColumn("periodicidade")) {
				Cell cell = row.createCell(idxCell);
				cell.setCellStyle(rowStyle);
				// The periodicity is compared with each TipoPeriodicidade code in turn, and a
				// value that matches none of them leaves the cell blank.
				if (obriga.getPeriodicidade().equals(TipoPeriodicidade.MENSAL.getCode())) { //Mensal
					cell.setCellValue("Mensal");
				} else if (obriga.getPeriodicidade().equals(TipoPeriodicidade.ANUAL.getCode())) { //Anual
					cell.setCellValue("Anual");
				} else if (obriga.getPeriodicidade().equals(TipoPeriodicidade.SEMESTRAL.getCode())) { //Semestral
					cell.setCellValue("Semestral");
				} else if (obriga.getPeriodicidade().equals(TipoPeriodicidade.SEMANAL.getCode())) { //Semanal
					cell.setCellValue("Semanal");
				} else if (obriga.getPeriodicidade().equals(TipoPeriodicidade.DIARIO.getCode())) { //Diário
					cell.setCellValue("Diário");
				} else if (obriga.getPeriodicidade().equals(TipoPeriodicidade.UNICA.getCode())) { //Única
					cell.setCellValue("Única");
				}
				idxCell++;
			}
			
			// Coluna - diaUtil
			if (hasColumn("diaUtil")) {
				Cell cell = row.createCell(idxCell);
				cell.setCellStyle(rowStyle);
				if (obriga.getDiaUtil() != null)	{
					String diaUtil = obriga.getDiaUtil();
					// The "UDM" code becomes "Último dia"; any other value, such as a day number,
					// is written as stored.
					if (diaUtil.equals(ULTIMO_DIA_UTIL) ) diaUtil = "Último dia";
					cell.setCellValue( diaUtil );
				}
				idxCell++;
			}
			
			// Coluna - diaFixo
			if (hasColumn("diaFixo")) {
				Cell cell = row.createCell(idxCell);
				cell.setCellStyle(rowStyle);
				if (obriga.getDiaFixo() != null)
					cell.setCellValue(obriga.getDiaFixo());
				idxCell++;
			}
			
			// Coluna - aviso
			if (hasColumn("aviso")) {
				Cell cell = row.createCell(idxCell);
				cell.setCellStyle(rowStyle);
				if (obriga.getDiasAviso()!=null) cell.setCellValue(obriga.getDiasAviso());
				idxCell++;
			}
			
			// Coluna - inicioObrigacao
			if (hasColumn("inicioObrigacao")) {
				Cell cell = row.createCell(idxCell);
				cell.setCellStyle(rowDateStyle);
				if (obriga.getDatInicioObrigacao()!=null) cell.setCellValue(obriga.getDatInicioObrigacao());
				idxCell++;
			}
			
			// Coluna - finalObrigacao
			if (hasColumn("finalObrigacao")) {
				Cell cell = row.createCell(idxCell);
				cell.setCellStyle(rowDateStyle);
				if (obriga.getDatFinalObrigacao()!=null) cell.setCellValue(obriga.getDatFinalObrigacao());
				idxCell++;
			}
			
			// Coluna - statusPrazoDesc
			if (hasColumn("statusPrazoDesc")) {
				Cell cell = row.createCell(idxCell);
				cell.setCellStyle(rowStyle);
				// The prazo status text is written exactly as the entry supplies it.
				cell.setCellValue(lcto.getStatusPrazoDesc());
				idxCell++;
			}
			 
			// Coluna - statusLancamento
			if (hasColumn("statusLancamento")) {
				Cell cell = row.createCell(idxCell);
				cell.setCellStyle(rowStyle);
				// Each lançamento status code is tested in its own if statement, and a match
				// writes its label. ENCERRADO shows "Correspondência: Encerrada" when the entry
				// has a correspondence id and "Encerrado" when it has none. A code that matches
				// none of them leaves the cell blank.
				if (lcto.getStatus()!=null) {
					if (lcto.getStatus().equals(TipoStatusLancamentoObrigacao.PENDENTE.getCode())) { //Pendente
						cell.setCellValue("Pendente");
					} if (lcto.getStatus().equals(TipoStatusLancamentoObrigacao.INTEGRADO.getCode())) { //Em Andamento
						cell.setCellValue("Correspondência: Andamento");
					} if (lcto.getStatus().equals(TipoStatusLancamentoObrigacao.PROTOCOLADO.getCode())) { //Protocolada
						cell.setCellValue("Correspondência: Protocolada");
					} if (lcto.getStatus().equals(TipoStatusLancamentoObrigacao.ENCERRADO.getCode())) { //Encerrada
						if (lcto.getIdCorrespondencia() != null)
							cell.setCellValue("Correspondência: Encerrada");
						else
							cell.setCellValue("Encerrado");
					} if (lcto.getStatus().equals(TipoStatusLancamentoObrigacao.CANCELADO.getCode())) { //Cancelado
						cell.setCellValue("Cancelado");
					}
				}
				idxCell++;
			}
			
			// Coluna - datEncerramento
			if (hasColumn("datEncerramento")) {
				Cell cell = row.createCell(idxCell);
				cell.setCellStyle(rowDateStyle);
				// Uses the row's date style, so a closing date is shown as day/month/year with the
				// status fill.
				cell.setCellValue(lcto.getDatEncerramento());
				idxCell++;
			}
			
			// Coluna - observacaoEncerramento
			if (hasColumn("observacaoEncerramento")) {
				Cell cell = row.createCell(idxCell);
				cell.setCellStyle(rowStyle);
				cell.setCellValue(lcto.getObservacaoEncerramento());
				idxCell++;
			}
		}
		}
		// * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
		// FIM - LINHAS DE DADOS
		// * * * * * * * * * * * * * * * * * * * * * * * * * * * * *		

		// Inicializa o índice
		idxCell = 0;
		
		// * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
		// INÍCIO - TAMANHOS DE COLUNAS
		// * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
				
		// Coluna - nome
		if (hasColumn("nome")) sheet.setColumnWidth(idxCell++, (int) (13.50 * 1000));
		
		// Coluna - area
		if (hasColumn("area")) sheet.setColumnWidth(idxCell++, (int) (6.5 * 1000));
		
		// Coluna - responsavel
		if (hasColumn("responsavel")) sheet.setColumnWidth(idxCell++, (int) (6.5 * 1000));
		
		// Coluna - entidade
		if (hasColumn("entidade")) sheet.setColumnWidth(idxCell++, (int) (6.5 * 1000));

		// Coluna - prazo
		if (hasColumn("prazo")) sheet.setColumnWidth(idxCell++, 3 * 1000);
		
		// Coluna - entrega
		if (hasColumn("entrega")) sheet.setColumnWidth(idxCell++, 3 * 1000);

		// Coluna - itemContrato
		if (hasColumn("itemContrato")) sheet.setColumnWidth(idxCell++, (int) (2.2 * 1000));
		
		// Coluna - volume
		if (hasColumn("volume")) idxCell++;
		
		// Coluna - regulacao
		if (hasColumn("regulacao")) sheet.setColumnWidth(idxCell++, (int) (4.2 * 1000));
		
		// Coluna - correspondencia (ID, Carta)
		if (hasColumn("correspondencia")) {
			// Widths are in 1/256 of a character, so 3.5 * 1000 = 3500 is about 13.7 characters.
			// These follow the header order. The volume column above only advances idxCell, which
			// keeps its default width while keeping the later columns in place.
			sheet.setColumnWidth(idxCell++, (int) (3.5 * 1000));
			sheet.setColumnWidth(idxCell++, 6 * 1000);
		}
		
		// Coluna - descricao
		if (hasColumn("descricao")) sheet.setColumnWidth(idxCell++, 20 * 1000);
		
		// Coluna - classificacao
		if (hasColumn("idTipoDocumento")) sheet.setColumnWidth(idxCell++, (int) (6.5 * 1000));
		
		// Coluna - formato
		if (hasColumn("formato")) sheet.setColumnWidth(idxCell++, (int) (1.8 * 1000));
		
		// Coluna - statusObrigacao
		if (hasColumn("statusObrigacao")) sheet.setColumnWidth(idxCell++, 3 * 1000);
		
		// Coluna - periodicidade
		if (hasColumn("periodicidade")) sheet.setColumnWidth(idxCell++, (int) (3.5 * 1000));

		// Coluna - diaUtil
		if (hasColumn("diaUtil")) sheet.setColumnWidth(idxCell++, 2 * 1000);
		
		// Coluna - diaFixo
		if (hasColumn("diaFixo")) sheet.setColumnWidth(idxCell++, 2 * 1000);
		
		// Coluna - aviso
		if (hasColumn("aviso")) sheet.setColumnWidth(idxCell++, (int) (1.5 * 1000));
		
		// Coluna - inicioObrigacao
		if (hasColumn("inicioObrigacao")) sheet.setColumnWidth(idxCell++, 3 * 1000);
		
		// Coluna - finalObrigacao
		if (hasColumn("finalObrigacao")) sheet.setColumnWidth(idxCell++, 3 * 1000);
				
		// Coluna - statusPrazoDesc
		if (hasColumn("statusPrazoDesc")) sheet.setColumnWidth(idxCell++, 9 * 1000);
		
		// Coluna - statusLancamento
		if (hasColumn("statusLancamento")) sheet.setColumnWidth(idxCell++, 7 * 1000);
		
		// Coluna - datEncerramento
		if (hasColumn("datEncerramento")) sheet.setColumnWidth(idxCell++, 5 * 1000);		

		// Coluna - observacaoEncerramento
		if (hasColumn("observacaoEncerramento")) sheet.setColumnWidth(idxCell++, 15 * 1000);		
		
		
		// * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
		// FIM - TAMANHOS DE COLUNAS
		// * * * * * * * * * * * * * * * * * * * * * * * * * * * * *

		return wb;
	}
	
	/**
	 * Returns false for a null or empty key. When preferences are null or empty it returns true,
	 * so every column is shown; otherwise it returns true only if the list contains the key. With
	 * preferences [nome, prazo], "nome" is true and "area" is false; with an empty list, "area" is
	 * true.
	 */
	public Boolean hasColumn(String coluna) {
		if (coluna != null && !coluna.isEmpty()) {
			List<String> prefs = this.preferencias;
			if (prefs != null && !prefs.isEmpty()) {
				if (prefs.contains(coluna))
					return true;
				else 
					return false;
			} else
				return true;
		}
		return false;
	}
	
	/**
	 * Splits the argument on ";" and counts how many parts appear in the preferences, so a
	 * repeated part counts each time. Null or empty preferences give 0 here, unlike hasColumn,
	 * which treats them as all columns. For "nome;area;prazo" with preferences [nome, prazo], the
	 * result is 2.
	 */
	public Integer hasColumns(String coluna) {
		if ( coluna != null && !coluna.isEmpty() ) {
			List<String> prefs = this.preferencias;
			if( prefs != null && !prefs.isEmpty() ) {
				int colspan = 0;
				for( String col: coluna.split(";") ) {
					if ( prefs.contains(col) )
						colspan++;
				}
				return colspan;
			} else
				return 0;
		}
		return 0;
	}
	
	/**
	 * Builds the same workbook with no web context, so no hyperlinks are made and every row stays
	 * in memory. Each sheet cell is then copied into a PDF table. Returns the PDF bytes, or null
	 * if an IOException occurs.
	 */
	public byte[] executePDF(Integer idEmpresa, List<ObrigacaoLancamento> obrigacoes, List<String> preferencias) {
		Workbook wb = internalExecuteXLS(obrigacoes, preferencias, null);
		try {
			// Sheet 0 is the only sheet internalExecuteXLS creates, the one named Lançamentos.
			Sheet my_worksheet = wb.getSheetAt(0);
		    // Without a web context the workbook keeps every row in memory, so this iterator
		    // yields all rows, the header included.
		    Iterator<Row> rowIterator = my_worksheet.iterator();

			// The font files are fetched per company from the repository's /reports/fonts folder
			// before any PDF object exists.
			File tahomaFile = gedService.getFileFromRepo(idEmpresa, "/reports/fonts", "tahoma.ttf");
			File tahomaBdFile = gedService.getFileFromRepo(idEmpresa, "/reports/fonts", "tahomabd.ttf");
			// The files are registered under the aliases tahoma and tahomabd, and the two fonts
			// below are then created by alias with the Cp1252 encoding, embedding them when
			// possible so the PDF does not depend on installed fonts.
			PdfFontFactory.register(tahomaFile.getPath(), "tahoma");
			PdfFontFactory.register(tahomaBdFile.getPath(), "tahomabd");
			PdfFont cellFont = PdfFontFactory.createRegisteredFont("tahoma", "Cp1252", PdfFontFactory.EmbeddingStrategy.PREFER_EMBEDDED);
			PdfFont cellFontBd = PdfFontFactory.createRegisteredFont("tahomabd", "Cp1252", PdfFontFactory.EmbeddingStrategy.PREFER_EMBEDDED);
			
			// The document is opened only after the fonts are loaded, so a font error leaves no
			// document open.
		    ByteArrayOutputStream baos = new ByteArrayOutputStream();
			PdfWriter writer = new PdfWriter(baos);
			
			PdfDocument pdfDocto = new PdfDocument(writer);
			// Every page added to the document defaults to A4.
			pdfDocto.setDefaultPageSize(PageSize.A4);
			Document doc = new Document(pdfDocto);
			
			// iText fills this table left to right and wraps after this many cells, with no
			// explicit row breaks. Every sheet row has as many cells as the header row, so the
			// width is taken from it.
			Table my_table = new Table(Math.max(1, my_worksheet.getRow(0).getLastCellNum()));
			// DataFormatter renders numeric cells through their own data format. The table's
			// column count above is the header's getLastCellNum, which is one past its last index,
			// so 5 header cells give 5 columns; a header with no cells returns -1, which Math.max
			// raises to 1.
			DataFormatter cellFormatter = new DataFormatter();

			while (rowIterator.hasNext()) {
		        Row row = rowIterator.next();
		        Iterator<Cell> cellIterator = row.cellIterator();
		        while (cellIterator.hasNext()) {
		        	Cell cell = cellIterator.next();
		        	if (cell == null) continue;
		        	// Cell types other than string, blank and numeric are shown as "????".
		        	String content = "????";
		        	if (cell.getCellType().equals(CellType.STRING)) {
		        		content = cell.getStringCellValue();
		        	} else if (cell.getCellType().equals(CellType.BLANK)) {
		        		content = "";
		        	} else if(cell.getCellType().equals(CellType.NUMERIC)) {
		        		// The cell's own format is applied, so an id of 42 shows as "42" and date
		        		// cells show as dd/MM/yyyy.
		        		content = cellFormatter.formatCellValue(cell);
		        	}
		        	com.itextpdf.layout.element.Cell table_cell = new com.itextpdf.layout.element.Cell(1, 1)
		        			.add( (IBlockElement) new Paragraph(content).setFont(row.getRowNum()>0 ? cellFont : cellFontBd) );
		            my_table.addCell(table_cell);
		        }
		    }
			
			// The table is added once, after every cell has been appended. Closing the document
			// finishes the PDF and closes the underlying PdfDocument and writer, which completes
			// the bytes in baos before they are read.
			doc.add(my_table);
			doc.close();
			wb.close();
			baos.flush();
			return baos.toByteArray();
		} catch (IOException ioExc) {
			logger.error("IOExc", ioExc);
			// Returns null instead of throwing, unlike executeXLS, so callers must check the
			// result for null.
			return null;
		} finally {
			((SXSSFWorkbook) wb).dispose();
		}
		
	}
}
