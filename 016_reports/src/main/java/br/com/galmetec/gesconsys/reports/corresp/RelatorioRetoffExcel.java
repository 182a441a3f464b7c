/*
 * Builds a one-sheet Excel (.xlsx) report of correspondence for a date interval and returns it as
 * a byte array. It uses a streaming workbook and defines fonts and cell styles up front. It writes
 * a merged title block, then splits the input list into received items (type class "COR") and sent
 * items (any other class with a non-empty minuta number). Each group gets its own merged section
 * title, a five-column header row and one row per item. Rows are numbered by a single running
 * counter, so the sent section always starts directly below the last received row.
 */
package br.com.galmetec.gesconsys.reports.corresp;

import br.com.galmetec.gesconsys.beans.correspondencia.Correspondencia;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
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
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.DefaultIndexedColorMap;
import org.apache.poi.xssf.usermodel.IndexedColorMap;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class RelatorioRetoffExcel {
	private static Logger logger = LoggerFactory.getLogger(RelatorioRetoffExcel.class);
	
	/**
	 * DateTimeFormatter is immutable, so one instance can serve concurrent calls on this
	 * Spring-managed bean; it only formats the interval text in the second title row.
	 */
	DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("dd/MM/yyyy");

	@SuppressWarnings("resource")
	public byte[] executeXLS(List<Correspondencia> corresp, LocalDate dataInicial, LocalDate dataFinal) {
		logger.debug("Iniciando exportação das Correspondências");
		
		// The streaming workbook keeps at most 100 rows in memory and flushes older rows to
		// temporary files, which is why dispose() runs in the finally block below.
		Workbook wb = new SXSSFWorkbook(100);

		Sheet sheet = wb.createSheet("Retoff");
		
		// Color map needed to build the XSSFColor that gives the header style its grey
		// (198,198,198) fill.
		IndexedColorMap idxColor = new DefaultIndexedColorMap();

		sheet.setDisplayGridlines(false);
		sheet.setPrintGridlines(false);
		
		// Widths are in 1/256 of a character, so 7000 is about 27 characters and the subject
		// column at 20000 is about 78; columns 0–4 match the five data columns and the merged
		// title span.
		sheet.setColumnWidth(0, 7000);
		sheet.setColumnWidth(1, 20000);
		sheet.setColumnWidth(2,  7000);
		sheet.setColumnWidth(3,  7000);
		sheet.setColumnWidth(4,  7000);
		

		// idxRow always holds the index of the last row created; each block increments it before
		// createRow, so rows are never overwritten.
		int idxRow=0;
		int idxCol=0;


		sheet.setAutobreaks(false);

		Font fontBase = wb.createFont();
		fontBase.setFontHeightInPoints((short) 11);
		fontBase.setFontName("Calibri");
		
		Font fontHeader = wb.createFont();
		fontHeader.setFontHeightInPoints((short) 8);
		fontHeader.setFontName("Calibri");
		fontHeader.setBold(true);

		Font fontTitle = wb.createFont();
		fontTitle.setFontHeightInPoints((short) 18);
		fontTitle.setFontName("Calibri");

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
		
		DataFormat formatter = wb.createDataFormat();

		
		// Copies font, centring, wrapping and grey borders from styleBase and adds only the
		// dd/MM/yyyy number format, so date cells look like the text cells around them.
		CellStyle styleData = wb.createCellStyle();
	    styleData.cloneStyleFrom(styleBase);
		styleData.setDataFormat(formatter.getFormat("dd/MM/yyyy"));
		styleData.setAlignment(HorizontalAlignment.CENTER);

		// The cast to XSSFCellStyle below works because the streaming workbook creates XSSF
		// styles; the solid foreground pattern is what makes the grey fill visible.
		CellStyle styleHead = wb.createCellStyle();
		styleHead.cloneStyleFrom(styleBorderCinza);
		styleHead.setFont(fontBase);
		styleHead.setAlignment(HorizontalAlignment.CENTER);
		styleHead.setVerticalAlignment(VerticalAlignment.CENTER);
		styleHead.setWrapText(true);
		((XSSFCellStyle) styleHead).setFillForegroundColor(new XSSFColor(new Color(198, 198, 198),idxColor));
		styleHead.setFillPattern(FillPatternType.SOLID_FOREGROUND);

		CellStyle styleCabecalho = wb.createCellStyle();
		styleCabecalho.setFont(fontHeader);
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

		// Rows 0–2 are title rows merged across columns A–E; only the first cell of each merge
		// gets a value and style.
		Row row = sheet.createRow(0);
		Cell cell = row.createCell(0);
		cell.setCellStyle(styleHead);
		sheet.addMergedRegion(new CellRangeAddress(0, 0, 0, 4));
		cell.setCellValue("Relatório de Correspondências RETOFF");
		
		idxRow++;
		row = sheet.createRow(idxRow);
		cell = row.createCell(0);
		cell.setCellStyle(styleHead);
		// Both dates must be non-null or format throws NullPointerException; for 01/03/2024 to
		// 31/03/2024 the cell reads "Intervalo: 01/03/2024 à 31/03/2024".
		cell.setCellValue("Intervalo: "+dataInicial.format(dateFormatter)+" à "+dataFinal.format(dateFormatter));
		sheet.addMergedRegion(new CellRangeAddress(1, 1, 0, 4));

		idxRow++;
		row = sheet.createRow(idxRow);
		cell = row.createCell(0);
		cell.setCellStyle(styleHead);
		cell.setCellValue("Correspondências Recebidas");
		sheet.addMergedRegion(new CellRangeAddress(2, 2, 0, 4));
		
		
		// idxCol is reset so the five header cells land in columns 0–4; the post-increment leaves
		// it at 5 afterwards.
		idxCol=0;
		idxRow++;
		row = sheet.createRow(idxRow);
		
		cell = row.createCell(idxCol++);
		cell.setCellStyle(styleHead);
		cell.setCellValue("Número do Documento");

		cell = row.createCell(idxCol++);
		cell.setCellStyle(styleHead);
		cell.setCellValue("Assunto");

		cell = row.createCell(idxCol++);
		cell.setCellStyle(styleHead);
		cell.setCellValue("Data do Documento");

		cell = row.createCell(idxCol++);
		cell.setCellStyle(styleHead);
		cell.setCellValue("Data do Protocolo");
		
		cell = row.createCell(idxCol++);
		cell.setCellStyle(styleHead);
		cell.setCellValue("Número do Protocolo ECO101");
		
		
		// These lists are created on every call, so entries from an earlier export never carry
		// over into the next sheet.
		List<Correspondencia> recebidas = new ArrayList<Correspondencia>();
		List<Correspondencia> enviadas = new ArrayList<Correspondencia>();
		
		// A null type or a null class throws NullPointerException here. Items that are not "COR"
		// are dropped unless they have a minuta number that is neither null nor empty.
		for (Correspondencia cor : corresp) {
			if (cor.getTipoCorrespondencia().getClasse().equals("COR")) {
				recebidas.add(cor);
			} else {
				if (cor.getNroMinuta() != null) {
					if (!cor.getNroMinuta().isEmpty()) {
						enviadas.add(cor);
					}
				}
			}
		}

		// Received rows start at row 4, right after the header in row 3; with two received items
		// they occupy rows 4 and 5.
		for (Correspondencia cor : recebidas) {
			idxRow++;
			row = sheet.createRow(idxRow);
			idxCol = 0;

			cell = row.createCell(idxCol++);
			cell.setCellStyle(styleBase);
			cell.setCellValue(cor.getNroDocumento());

			cell = row.createCell(idxCol++);
			cell.setCellStyle(styleBase);
			// When a value is null the cell is still created with its style, so the bordered grid
			// has no gaps.
			if (cor.getAssunto() != null) {
				cell.setCellValue(cor.getAssunto());
			}

			// The third column is filled from the receipt date even though its header says
			// document date.
			cell = row.createCell(idxCol++);
			cell.setCellStyle(styleData);
			if (cor.getDatRecebimento() != null) {
				cell.setCellValue(cor.getDatRecebimento());
			}

			cell = row.createCell(idxCol++);
			cell.setCellStyle(styleData);
			if (cor.getDatHorProtocolo() != null) {
				cell.setCellValue(cor.getDatHorProtocolo());
			}
			
			cell = row.createCell(idxCol++);
			cell.setCellStyle(styleBase);
			if (cor.getNroProtocoloInterno() != null) {
				cell.setCellValue(cor.getNroProtocoloInterno());
			}
		}

		// The sent section title follows the last received row; with two received items it is row
		// 6, its header row 7 and the first sent item row 8. With no received items it lands on
		// row 4.
		idxRow++;
		row = sheet.createRow(idxRow);
		cell = row.createCell(0);
		cell.setCellStyle(styleHead);
		sheet.addMergedRegion(new CellRangeAddress(idxRow, idxRow, 0, 4));
		cell.setCellValue("Correspondências Enviadas");

		idxRow++;
		row = sheet.createRow(idxRow);
		idxCol = 0;

		cell = row.createCell(idxCol++);
		cell.setCellStyle(styleHead);
		cell.setCellValue("Número do Documento");

		cell = row.createCell(idxCol++);
		cell.setCellStyle(styleHead);
		cell.setCellValue("Assunto");

		cell = row.createCell(idxCol++);
		cell.setCellStyle(styleHead);
		cell.setCellValue("Data do Documento");

		cell = row.createCell(idxCol++);
		cell.setCellStyle(styleHead);
		cell.setCellValue("Data do Protocolo");
		
		cell = row.createCell(idxCol++);
		cell.setCellStyle(styleHead);
		cell.setCellValue("Número do Protocolo ECO101");
		
		// Uses the same five-column layout and null handling as the received loop, so both
		// sections line up under identical headers.
		for (Correspondencia cor : enviadas) {
			idxRow++;
			row = sheet.createRow(idxRow);
			idxCol = 0;

			cell = row.createCell(idxCol++);
			cell.setCellStyle(styleBase);
			cell.setCellValue(cor.getNroDocumento());

			cell = row.createCell(idxCol++);
			cell.setCellStyle(styleBase);
			if (cor.getAssunto() != null) {
				cell.setCellValue(cor.getAssunto());
			}

			cell = row.createCell(idxCol++);
			cell.setCellStyle(styleData);
			if (cor.getDatRecebimento() != null) {
				cell.setCellValue(cor.getDatRecebimento());
			}

			cell = row.createCell(idxCol++);
			cell.setCellStyle(styleData);
			if (cor.getDatHorProtocolo() != null) {
				cell.setCellValue(cor.getDatHorProtocolo());
			}
			
			cell = row.createCell(idxCol++);
			cell.setCellStyle(styleBase);
			if (cor.getNroProtocoloInterno() != null) {
				cell.setCellValue(cor.getNroProtocoloInterno());
			}
		}		

		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		// On IOException the error is only logged and the method returns whatever bytes were
		// written, possibly an empty array. dispose() in finally removes the temporary row files
		// in either case.
		try {
			wb.write(baos);
			baos.flush();
			wb.close();
		} catch (IOException ioExc) {
			logger.error("IOExc", ioExc);
		} finally {
			((SXSSFWorkbook) wb).dispose();
		}

		// ByteArrayOutputStream needs no closing, so the array can be taken after the workbook is
		// closed.
		return baos.toByteArray();
	}
}
