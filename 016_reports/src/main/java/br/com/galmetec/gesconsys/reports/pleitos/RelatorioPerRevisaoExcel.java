/*
 * Writes the PER cronograma to a one-sheet spreadsheet: a header row and one row per cronograma
 * line. When mandatory items exist, it adds a blank row, a title row, a second header and one row
 * per item. Each row starts with five text columns, then one value per year, then the total. The
 * private helpers each write from a given column and return the next free one, so executeXLS
 * chains them to place cells. The year headers come from the first line of the first non-empty
 * list.
 */
package br.com.galmetec.gesconsys.reports.pleitos;

import br.com.galmetec.gesconsys.beans.per.CronogramaPerAnoVO;
import br.com.galmetec.gesconsys.beans.per.CronogramaPerEventoVO;
import br.com.galmetec.gesconsys.beans.per.CronogramaPerRevisaoVO;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.util.List;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Relatório Cronograma PER - Revisão tarifária: one row per line of the cronograma with its
 * values per year, then the mandatory PER items.
 */
public class RelatorioPerRevisaoExcel {

	private Logger logger = LoggerFactory.getLogger(RelatorioPerRevisaoExcel.class);

	/**
	 * tipoRelatorio is the type picked on the screen, whose lists arrive already built for it;
	 * it names the sheet. An IOException is logged and the bytes written so far are returned.
	 */
	public byte[] executeXLS(Integer tipoRelatorio, List<CronogramaPerRevisaoVO> cronogramas, List<CronogramaPerEventoVO> itensObrigatorios) {
		logger.debug("Gerando XLS do cronograma PER");
		// keeps 100 rows in memory
		Workbook wb = new SXSSFWorkbook(100);
		// The sheet name carries the type in two digits: 3 gives "Relatório 03 - Cronograma PER",
		// and null is written as 1.
		Sheet sheet = wb.createSheet(String.format("Relatório %02d - Cronograma PER", tipoRelatorio != null ? tipoRelatorio : 1));
		sheet.setDisplayGridlines(false);
		sheet.setPrintGridlines(false);

		Font fontBase = wb.createFont();
		fontBase.setFontHeightInPoints((short) 10);
		fontBase.setFontName("Arial");
		Font fontHeader = wb.createFont();
		fontHeader.setFontHeightInPoints((short) 10);
		fontHeader.setFontName("Arial");
		fontHeader.setBold(true);

		CellStyle styleBase = wb.createCellStyle();
		styleBase.setFont(fontBase);
		styleBase.setVerticalAlignment(VerticalAlignment.CENTER);
		styleBase.setWrapText(true);
		styleBase.setBorderBottom(BorderStyle.THIN);
		styleBase.setBottomBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
		styleBase.setBorderLeft(BorderStyle.THIN);
		styleBase.setLeftBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
		styleBase.setBorderRight(BorderStyle.THIN);
		styleBase.setRightBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
		styleBase.setBorderTop(BorderStyle.THIN);
		styleBase.setTopBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
		CellStyle styleHead = wb.createCellStyle();
		styleHead.cloneStyleFrom(styleBase);
		styleHead.setFont(fontHeader);
		styleHead.setAlignment(HorizontalAlignment.CENTER);
		// Values keep the base borders and add a thousands-separated, two-decimal format:
		// 1234567.5 shows as 1,234,567.50.
		CellStyle styleValor = wb.createCellStyle();
		styleValor.cloneStyleFrom(styleBase);
		styleValor.setDataFormat(wb.createDataFormat().getFormat("#,##0.00"));

		// The year columns are those of the first line; every line of a cronograma has the same years.
		List<CronogramaPerAnoVO> anos = null;
		// When both lists are null or empty, anos stays null and the headers go straight from
		// Fluxo de Caixa to Total.
		if (cronogramas != null && !cronogramas.isEmpty()) {
			anos = cronogramas.get(0).getValoresAno();
		} else if (itensObrigatorios != null && !itensObrigatorios.isEmpty()) {
			anos = itensObrigatorios.get(0).getValoresAno();
		}

		int idxRow = 0;
		Row row = sheet.createRow(idxRow++);
		// The five fixed headers fill columns 0 to 4, so texto returns 5; with three years, anos
		// fills columns 5 to 7 and Total lands at 8.
		int idxCell = texto(row, 0, styleHead, "Item PER", "Descrição", "Origem", "Eventos", "Fluxo de Caixa");
		idxCell = anos(row, idxCell, styleHead, anos);
		texto(row, idxCell, styleHead, "Total");
		if (cronogramas != null) {
			for (CronogramaPerRevisaoVO item : cronogramas) {
				row = sheet.createRow(idxRow++);
				// Values are placed by position: a line's values fill the year columns in list
				// order, with no matching by year.
				idxCell = texto(row, 0, styleBase, item.getItemPrincipal(), item.getDescricao(), item.getOrigem(), item.getEventos(), item.getFluxoCaixa());
				idxCell = valores(row, idxCell, styleValor, item.getValoresAno());
				valor(row, idxCell, styleValor, item.getTotalValoresAnos());
			}
		}

		if (itensObrigatorios != null && !itensObrigatorios.isEmpty()) {
			// Skipping an index leaves an empty row between the two sections.
			idxRow++;
			row = sheet.createRow(idxRow++);
			texto(row, 0, styleHead, "Itens obrigatórios");
			row = sheet.createRow(idxRow++);
			// The two empty headers keep the item values under the same year columns as the lines
			// above.
			idxCell = texto(row, 0, styleHead, "Item PER", "Descrição", "Revisão", "", "");
			idxCell = anos(row, idxCell, styleHead, anos);
			texto(row, idxCell, styleHead, "Total");
			for (CronogramaPerEventoVO item : itensObrigatorios) {
				row = sheet.createRow(idxRow++);
				idxCell = texto(row, 0, styleBase, item.getItemPer(), item.getDescricao(), item.getRevisao(), "", "");
				idxCell = valores(row, idxCell, styleValor, item.getValoresAno());
				valor(row, idxCell, styleValor, item.getTotalValoresAnos());
			}
		}

		sheet.setColumnWidth(0, 4000);
		sheet.setColumnWidth(1, 15000);
		// idxCell ends as the Total column of the last section written, because the return of the
		// final texto or valor call is dropped; with three years it is 8, so columns 2 through 8
		// get width 4500.
		for (int i = 2; i < idxCell + 1; i++) {
			sheet.setColumnWidth(i, 4500);
		}

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			wb.write(baos);
			baos.flush();
		} catch (IOException ioExc) {
			logger.error("IOExc", ioExc);
			// A write failure is logged and rethrown unchecked, so no bytes are returned; the
			// finally block still closes the workbook and only logs a failure to close.
			throw new UncheckedIOException(ioExc);
		} finally {
			try {
				wb.close();
			} catch (IOException ioExc) {
				logger.error("IOExc", ioExc);
			}
		}
		return baos.toByteArray();
	}

	/** Writes the texts from column idxCell on and returns the next free column. */
	private int texto(Row row, int idxCell, CellStyle style, String... textos) {
		for (String texto : textos) {
			Cell cell = row.createCell(idxCell++);
			cell.setCellStyle(style);
			// A null text still leaves a styled empty cell, so the borders stay continuous.
			if (texto != null) {
				cell.setCellValue(texto);
			}
		}
		return idxCell;
	}

	private int anos(Row row, int idxCell, CellStyle style, List<CronogramaPerAnoVO> anos) {
		if (anos != null) {
			for (CronogramaPerAnoVO ano : anos) {
				// Years are written as text headers; a null year gives an empty header cell.
				idxCell = texto(row, idxCell, style, ano.getAno() != null ? ano.getAno().toString() : "");
			}
		}
		return idxCell;
	}

	private int valores(Row row, int idxCell, CellStyle style, List<CronogramaPerAnoVO> valores) {
		if (valores != null) {
			for (CronogramaPerAnoVO ano : valores) {
				idxCell = valor(row, idxCell, style, ano.getValor());
			}
		}
		return idxCell;
	}

	/**
	 * Always takes one column, filled or not, so a row with missing values keeps its later cells
	 * aligned.
	 */
	private int valor(Row row, int idxCell, CellStyle style, BigDecimal valor) {
		Cell cell = row.createCell(idxCell);
		cell.setCellStyle(style);
		if (valor != null) {
			cell.setCellValue(valor.doubleValue());
		}
		return idxCell + 1;
	}
}
