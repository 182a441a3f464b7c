/*
 * Builds an .xlsx report of user-company links in memory and returns the finished file as a byte
 * array. The method first creates a streaming workbook and sets the column widths, fonts and cell
 * styles. It then writes a merged title row and a header row of seven labels. Next it adds one row
 * per list entry, and finally it writes the workbook into a byte buffer. No state carries over
 * between calls apart from the static logger, because each call builds its own workbook and
 * styles.
 */
package br.com.galmetec.gesconsys.reports.seguranca;

import br.com.galmetec.gesconsys.beans.seguranca.UsuarioEmpresa;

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
public class RelatorioUsuariosExcel {

	private static Logger logger = LoggerFactory.getLogger(RelatorioUsuariosExcel.class);

	/**
	 * Método para exportação dos usuários por empresa
	 * <li>Exporta em formato xlsx</li>
	 */
	public byte[] executeXLS(List<UsuarioEmpresa> usuarios) {
		logger.debug("Iniciando exportação dos Usuários");
		// SXSSF keeps only the last 100 rows in memory and flushes older rows to temporary
		// storage, so large lists do not keep every row on the heap. Flushed rows can no longer be
		// edited. That causes no trouble here, because rows are written strictly top to bottom and
		// never revisited.
		Workbook wb = new SXSSFWorkbook(100);
		Sheet sheet = wb.createSheet("Usuários");
		// Colour map required by the XSSFColor constructor used for the grey fill below.
		IndexedColorMap idxColor = new DefaultIndexedColorMap();

		// Oculta gridlines da página
		sheet.setDisplayGridlines(false);
		sheet.setPrintGridlines(false);

		// Define largura das colunas
		sheet.setColumnWidth(0, 5000);
		// Widths are in 1/256 of a character: 12000 gives about 46 characters for Nome, 15000
		// about 58 for E-mail, 5000 about 19 for Empresa, Login and Último Acesso, and 4000 about
		// 15 for Tipo and Status.
		sheet.setColumnWidth(1, 12000);
		sheet.setColumnWidth(2, 5000);
		sheet.setColumnWidth(3, 15000);
		sheet.setColumnWidth(4, 4000);
		sheet.setColumnWidth(5, 4000);
		sheet.setColumnWidth(6, 5000);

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

		// Style used for the title, every header and every data cell except the date column: 11pt
		// Calibri, centered both ways, wrapped, with thin grey borders. Wrapping lets a long name
		// or e-mail grow the row height instead of spilling past the fixed column width.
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
		// cloneStyleFrom copies font, borders, alignment and number format from styleBase. It must
		// come before setDataFormat, or the date format would be overwritten by the base format.
		styleData.cloneStyleFrom(styleBase);
		styleData.setDataFormat(formatter.getFormat("dd/MM/yyyy"));
		styleData.setAlignment(HorizontalAlignment.CENTER);

		CellStyle styleHead = wb.createCellStyle();
		styleHead.cloneStyleFrom(styleBorderCinza);
		styleHead.setFont(fontBase);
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
		cell = row.createCell(0);
		cell.setCellStyle(styleBase);
		// Merges columns 0 to 6 of row 0 so the title spans all seven data columns; only the
		// top-left cell holds the value and style.
		sheet.addMergedRegion(new CellRangeAddress(0, 0, 0, 6));
		cell.setCellValue("Relatório de Usuários");

		// Segunda linha
		// Cabeçalhos
		idxCol = 0;
		// nova linha
		idxRow++;
		// Header row is row 1. Each createCell(idxCol++) takes the next column from 0 to 6, so the
		// order of these blocks must match the order of the data cells in the loop below.
		row = sheet.createRow(idxRow);

		cell = row.createCell(idxCol++);
		cell.setCellStyle(styleBase);
		cell.setCellValue("Empresa");

		cell = row.createCell(idxCol++);
		cell.setCellStyle(styleBase);
		cell.setCellValue("Nome");

		cell = row.createCell(idxCol++);
		cell.setCellStyle(styleBase);
		cell.setCellValue("Login");

		cell = row.createCell(idxCol++);
		cell.setCellStyle(styleBase);
		cell.setCellValue("E-mail");

		cell = row.createCell(idxCol++);
		cell.setCellStyle(styleBase);
		cell.setCellValue("Tipo");

		cell = row.createCell(idxCol++);
		cell.setCellStyle(styleBase);
		cell.setCellValue("Status");

		cell = row.createCell(idxCol++);
		cell.setCellStyle(styleBase);
		cell.setCellValue("Último Acesso");

		// Valores
		for(UsuarioEmpresa usr : usuarios) {
			// Nova linha
			idxRow++;
			// Each entry takes the next row, so entry n (zero-based) lands on row n+2; for
			// example, the third user goes on sheet row 4, shown as row 5 in Excel. An empty list
			// leaves only the title and header rows.
			row = sheet.createRow(idxRow);

			idxCol = 0;

			// Empresa
			cell = row.createCell(idxCol++);
			cell.setCellStyle(styleBase);
			// Reads through getEmpresa(), getUsuario() and getPerfil(), so each list entry needs
			// all three objects present.
			cell.setCellValue(usr.getEmpresa().getSigla());
			
			// Nome
			cell = row.createCell(idxCol++);
			cell.setCellStyle(styleBase);
			cell.setCellValue(usr.getUsuario().getNome());

			// Login
			cell = row.createCell(idxCol++);
			cell.setCellStyle(styleBase);
			cell.setCellValue(usr.getUsuario().getLogin());

			// E-mail
			cell = row.createCell(idxCol++);
			cell.setCellStyle(styleBase);
			cell.setCellValue(usr.getUsuario().getEmail());

			// Tipo
			cell = row.createCell(idxCol++);
			cell.setCellStyle(styleBase);
			cell.setCellValue(usr.getUsuario().getTipo());

			// Status
			String ativo = null;
			
			// Three-way mapping of the inactive flag: null gives an empty cell, false gives Ativo,
			// true gives Inativo.
			if(usr.getPerfil().getInativoBoolean() == null) {
				ativo = "";
			} else {
				if(usr.getPerfil().getInativoBoolean().equals(false)) {
					ativo = "Ativo";
				} else if(usr.getPerfil().getInativoBoolean().equals(true)) {
					ativo = "Inativo";
				}
			}
			
			cell = row.createCell(idxCol++);
			cell.setCellStyle(styleBase);
			cell.setCellValue(ativo);
			
			// Último acesso
			cell = row.createCell(idxCol++);
			// styleData shows this value as dd/MM/yyyy, so any time-of-day part is not displayed.
			cell.setCellStyle(styleData);
			cell.setCellValue(usr.getUsuario().getDatHorUltimoLogin());

		}

		// The whole file is buffered in memory, and the returned array is the complete workbook.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		// On IOException the error is logged and rethrown unchecked, so no partial file is returned.
		try {
			wb.write(baos);
			baos.flush();
		} catch (IOException ioExc) {
			logger.error("IOExc", ioExc);
			throw new UncheckedIOException(ioExc);
		} finally {
			// close runs on both the success and the failure path. A failure to close is only
			// logged, so a workbook that was written successfully is still returned.
			try {
				wb.close();
			} catch (IOException ioExc) {
				logger.error("IOExc", ioExc);
			}
		}

		return baos.toByteArray();
	}
}
