/*
 * Exports a list of Obra records either as an .xlsx workbook or as a semicolon-separated CSV, each
 * returned as a byte array. The XLSX path builds styles, an unstyled title cell, a ten-column
 * header row and one row per record, then writes the workbook into a byte buffer. The CSV path
 * writes the same ten headers and fields into a StringBuilder, passing the free-text columns
 * through csvField for quoting. Each call builds its output from scratch, and the two methods
 * share only the logger.
 */
package br.com.galmetec.gesconsys.reports.shared;

import br.com.galmetec.gesconsys.beans.shared.Obra;

import java.awt.Color;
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

public class ObraExcel {

	private Logger logger = LoggerFactory.getLogger(ObraExcel.class);
	
	/**
	 * Método para exportação de Obras
	 * <li>Exporta em formato xlsx</li>
	 */
	public byte[] executeXLS(List<Obra> obras) {
		logger.debug("Iniciando exportação das Obras");
		// Streaming workbook that keeps a window of 100 rows in memory; rows are written strictly
		// in order, so flushed rows are never needed again.
		Workbook wb = new SXSSFWorkbook(100);
		Sheet sheet = wb.createSheet("Obras");
		IndexedColorMap idxColor = new DefaultIndexedColorMap();

		// Oculta gridlines da página
		sheet.setDisplayGridlines(false);
		sheet.setPrintGridlines(false);
		
		// Linha inicial
		int idxRow = 0;
		
		// Coluna inicial
		int idxCol = 0;

		Row row;
		Cell cell;
		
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

		// Style for the headers and for all non-date data cells: 11pt Calibri, centered, wrapped,
		// with thin grey borders.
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
		CellStyle styleData = wb.createCellStyle();
		// Copying from styleBase first and then setting the format keeps the borders and font
		// while adding dd/MM/yyyy. Reversing the two calls would lose the date format.
		styleData.cloneStyleFrom(styleBase);
		styleData.setDataFormat(formatter.getFormat("dd/MM/yyyy"));
		styleData.setAlignment(HorizontalAlignment.CENTER);

		CellStyle styleHead = wb.createCellStyle();
		styleHead.cloneStyleFrom(styleBorderCinza);
		styleHead.setFont(fontHeader);
		styleHead.setAlignment(HorizontalAlignment.CENTER);
		styleHead.setVerticalAlignment(VerticalAlignment.CENTER);
		styleHead.setWrapText(true);
		((XSSFCellStyle) styleHead).setFillForegroundColor(new XSSFColor(new Color(198, 198, 198), idxColor));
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

		// Primeira linha
		// Título da Planilha
		row = sheet.createRow(0);
		// The title goes in column 1 of row 0 with no style and no merge, so it appears in the
		// default font next to an empty first cell.
		cell = row.createCell(1);
		cell.setCellValue("Obras");

		// Segunda linha
		// Cabeçalhos
		idxCol = 0;
		// nova linha
		idxRow++;
		// Header row is row 1 with ten columns, 0 to 9. Columns 7 and 8 repeat the Coord. X and
		// Coord. Y labels for the end point, so the labels alone do not tell the two coordinate
		// pairs apart.
		row = sheet.createRow(idxRow);
		
		cell = row.createCell(idxCol++);
		cell.setCellStyle(styleBase);
		cell.setCellValue("Descrição");

		cell = row.createCell(idxCol++);
		cell.setCellStyle(styleBase);
		cell.setCellValue("Data inicial");

		cell = row.createCell(idxCol++);
		cell.setCellStyle(styleBase);
		cell.setCellValue("Data final");

		cell = row.createCell(idxCol++);
		cell.setCellStyle(styleBase);
		cell.setCellValue("Zona");
		
		cell = row.createCell(idxCol++);
		cell.setCellStyle(styleBase);
		cell.setCellValue("Coord. X");
		
		cell = row.createCell(idxCol++);
		cell.setCellStyle(styleBase);
		cell.setCellValue("Coord. Y");

		cell = row.createCell(idxCol++);
		cell.setCellStyle(styleBase);
		cell.setCellValue("Zona final");
		
		cell = row.createCell(idxCol++);
		cell.setCellStyle(styleBase);
		cell.setCellValue("Coord. X");
		
		cell = row.createCell(idxCol++);
		cell.setCellStyle(styleBase);
		cell.setCellValue("Coord. Y");
		
		cell = row.createCell(idxCol++);
		cell.setCellStyle(styleBase);
		cell.setCellValue("Status");
		
		// Valores
		for(Obra obra : obras) {
			// Nova linha
			idxRow++;
			// Record n (zero-based) lands on row n+2, below the title and header; with an empty
			// list only those two rows exist.
			row = sheet.createRow(idxRow);

			idxCol = 0;

			// Descrição
			cell = row.createCell(idxCol++);
			cell.setCellStyle(styleBase);
			cell.setCellValue(obra.getDescricao());
			
			// Data inicial
			cell = row.createCell(idxCol++);
			cell.setCellStyle(styleData);
			// Start and end dates use styleData, so they display as dd/MM/yyyy.
			cell.setCellValue(obra.getDatInicial());
			
			// Data final
			cell = row.createCell(idxCol++);
			cell.setCellStyle(styleData);
			cell.setCellValue(obra.getDatFinal());
			
			// Zona
			cell = row.createCell(idxCol++);
			cell.setCellStyle(styleBase);
			cell.setCellValue(obra.getZonaGeografica());
			
			// Coord. X
			cell = row.createCell(idxCol++);
			cell.setCellStyle(styleBase);
			// The Coord. X column holds the north coordinate and Coord. Y the east one; the
			// end-point pair in columns 7 and 8 follows the same order.
			cell.setCellValue(obra.getCoordenadaNorte());
			
			// Coord. Y
			cell = row.createCell(idxCol++);
			cell.setCellStyle(styleBase);
			cell.setCellValue(obra.getCoordenadaLeste());

			// Zona final
			cell = row.createCell(idxCol++);
			cell.setCellStyle(styleBase);
			cell.setCellValue(obra.getZonaGeograficaFinal());
			
			// Coord. Norte do final
			cell = row.createCell(idxCol++);
			cell.setCellStyle(styleBase);
			cell.setCellValue(obra.getCoordenadaNorteFinal());
			
			// Coord. Leste do final
			cell = row.createCell(idxCol++);
			cell.setCellStyle(styleBase);
			cell.setCellValue(obra.getCoordenadaLesteFinal());

			// Status
			cell = row.createCell(idxCol++);
			cell.setCellStyle(styleBase);
			// getStatus() must return a non-null Character because charValue unboxes it.
			// String.valueOf then turns the single char into a one-letter cell text.
			cell.setCellValue(String.valueOf(obra.getStatus().charValue()));

		}

		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		// On IOException the error is logged and rethrown unchecked, so no partial file is returned.
		try {
			wb.write(baos);
			baos.flush();
		} catch (IOException ioExc) {
			logger.error("IOExc", ioExc);
			throw new UncheckedIOException(ioExc);
		} finally {
			try {
				// close runs on both paths; a close failure is only logged, so a workbook that was
				// written successfully is still returned.
				wb.close();
			} catch (IOException ioExc) {
				logger.error("IOExc", ioExc);
			}
		}

		return baos.toByteArray();
	}
	
	public byte[] executeCSV(List<Obra> obras) {
		logger.debug("Iniciando exportação das Obras");
		// Rows are separated by '\n' and fields by ';'. The header labels are written as-is, since
		// none of them contains a separator or a quote.
		StringBuilder csvOutput = new StringBuilder();
		csvOutput.append("Descrição;");
		csvOutput.append("Data inicial;");
		csvOutput.append("Data final;");
		csvOutput.append("Zona;");
		csvOutput.append("Coord. X;");
		csvOutput.append("Coord. Y;");
		csvOutput.append("Zona final;");
		csvOutput.append("Coord. X;");
		csvOutput.append("Coord. Y;");
		csvOutput.append("Status");
		csvOutput.append("\n");
		
		for(Obra obra : obras) {
			// Only the three text columns go through csvField. Dates, coordinates and status are
			// appended through their toString form, with null printed as the word null, so the
			// dates are not reformatted as dd/MM/yyyy.
			csvOutput.append(csvField(obra.getDescricao())).append(";");
			csvOutput.append(obra.getDatInicial()).append(";");
			csvOutput.append(obra.getDatFinal()).append(";");
			csvOutput.append(csvField(obra.getZonaGeografica())).append(";");
			csvOutput.append(obra.getCoordenadaNorte()).append(";");
			csvOutput.append(obra.getCoordenadaLeste()).append(";");
			csvOutput.append(csvField(obra.getZonaGeograficaFinal())).append(";");
			csvOutput.append(obra.getCoordenadaNorteFinal()).append(";");
			csvOutput.append(obra.getCoordenadaLesteFinal()).append(";");
			csvOutput.append(obra.getStatus()).append("\n");
		}

		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// getBytes() with no charset encodes using the JVM default charset, so accented text
			// such as Descrição is encoded in whatever charset the platform uses.
			baos.write(csvOutput.toString().getBytes());
			return baos.toByteArray();
		} catch (IOException ioExc) {
			logger.error("IOExc", ioExc);
		}
		// Reached only when the write throws, in which case the caller receives null instead of
		// bytes.
		return null;
	}

	/**
	 * Wraps a field in double quotes only when it contains ';', '"', '\n' or '\r', and doubles any
	 * inner quotes; for example, a;b"c becomes "a;b""c". A null value becomes the text null and is
	 * returned unquoted.
	 */
	private String csvField(Object value) {
		String text = String.valueOf(value);
		if (text.indexOf(';') >= 0 || text.indexOf('"') >= 0 || text.indexOf('\n') >= 0 || text.indexOf('\r') >= 0) {
			return "\"" + text.replace("\"", "\"\"") + "\"";
		}
		return text;
	}

}
