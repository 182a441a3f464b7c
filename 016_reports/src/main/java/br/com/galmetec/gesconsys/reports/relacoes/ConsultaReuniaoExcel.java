/*
 * Builds an Excel workbook that lists meeting records and returns it as a byte array. executeXLS
 * calls internalExecuteXLS, which stores the column preferences in a field and fills the style map
 * through createStyles. It then writes a header row, one row per record and the column widths.
 * Each of the three passes runs the same hasColumn checks in the same order, so headers, values
 * and widths land on the same column indexes. Both fields are instance state, rewritten on each
 * call and shared by all calls on one instance.
 */
package br.com.galmetec.gesconsys.reports.relacoes;

import br.com.galmetec.gesconsys.beans.relacoes.RegistroReuniao;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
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
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.DefaultIndexedColorMap;
import org.apache.poi.xssf.usermodel.IndexedColorMap;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConsultaReuniaoExcel {

	private Logger logger = LoggerFactory.getLogger(ConsultaReuniaoExcel.class);

	/**
	 * Column keys chosen for the current export. Null or empty means every optional column is
	 * included; read only through hasColumn.
	 */
	private List<String> prefCampos;
	/**
	 * Styles keyed by name, filled by createStyles for the workbook being built. A style belongs
	 * to one workbook, so each export overwrites these entries.
	 */
	private Map<String, CellStyle> cellStyles = new HashMap<>();

	/**
	 * Serializes the built workbook into memory. The finally block closes the workbook whether or
	 * not the write succeeded, and a failure on close is only logged.
	 */
	public byte[] executeXLS(List<RegistroReuniao> reunioes, List<String> preferencias) {
		logger.debug("Gerando XLS de reuniões");

		Workbook wb = internalExecuteXLS(reunioes, preferencias);

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// If writing fails, the error is logged and rethrown, so no partial file is returned.
		try {
			wb.write(baos);
			baos.flush();
		} catch (IOException ioExc) {
			logger.error("IOExc", ioExc);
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

	private Workbook internalExecuteXLS(List<RegistroReuniao> reunioes, List<String> preferencias) {

		// The streaming workbook keeps at most 100 rows in memory and flushes older rows out as
		// new ones are created. Widths are sheet-level settings, so setting them after the rows
		// still works.
		Workbook wb = new SXSSFWorkbook(100);

		// Must be assigned before the first hasColumn call, since every column decision reads this
		// field.
		prefCampos = preferencias;

		// Styles must exist before any cell is written, because each cell looks its style up by
		// name and a missing key yields a null style.
		createStyles(wb);
		Sheet sheet = wb.createSheet("Reuniões");

		sheet.setDisplayGridlines(false);
		sheet.setPrintGridlines(false);

		Integer idxRow = 0;
		Integer idxCell = 0;
		Row row = sheet.createRow(idxRow);
		Cell cell = null;
		// An optional column is added only when hasColumn allows it, and idxCell advances only
		// then, so chosen columns pack to the left. For example, preferences ["assunto",
		// "horario"] give Assunto at 0, Horário at 1 and Complemento at 2.
		if (hasColumn("concessionaria")) {
			cell = row.createCell(idxCell);
			cell.setCellStyle(cellStyles.get("styleHead"));
			cell.setCellValue("Concessionária");
			idxCell++;
		}
		if (hasColumn("assunto")) {
			cell = row.createCell(idxCell);
			cell.setCellStyle(cellStyles.get("styleHead"));
			cell.setCellValue("Assunto");
			idxCell++;
		}
		if (hasColumn("entidade")) {
			cell = row.createCell(idxCell);
			cell.setCellStyle(cellStyles.get("styleHead"));
			cell.setCellValue("Entidade");
			idxCell++;
		}
		if (hasColumn("dataInteracao")) {
			cell = row.createCell(idxCell);
			cell.setCellStyle(cellStyles.get("styleHead"));
			cell.setCellValue("Data Interação");
			idxCell++;
		}
		if (hasColumn("horario")) {
			cell = row.createCell(idxCell);
			cell.setCellStyle(cellStyles.get("styleHead"));
			cell.setCellValue("Horário");
			idxCell++;
		}
		if (hasColumn("colaborador")) {
			cell = row.createCell(idxCell);
			cell.setCellStyle(cellStyles.get("styleHead"));
			cell.setCellValue("Colaborador");
			idxCell++;
		}
		if (hasColumn("cargo")) {
			cell = row.createCell(idxCell);
			cell.setCellStyle(cellStyles.get("styleHead"));
			cell.setCellValue("Cargo");
			idxCell++;
		}
		if (hasColumn("area")) {
			cell = row.createCell(idxCell);
			cell.setCellStyle(cellStyles.get("styleHead"));
			cell.setCellValue("Área");
			idxCell++;
		}
		if (hasColumn("observacoes")) {
			cell = row.createCell(idxCell);
			cell.setCellStyle(cellStyles.get("styleHead"));
			cell.setCellValue("Observação");
			idxCell++;
		}

		// Complemento is added whatever the preferences say, so it is always the last column. POI
		// widths are in 1/256 of a character, so 24000 is about 93 characters.
		cell = row.createCell(idxCell);
		cell.setCellStyle(cellStyles.get("styleHead"));
		cell.setCellValue("Complemento");
		sheet.setColumnWidth(idxCell, 24000);
		idxCell++;

		// A null list yields a sheet with only the header row.
		if (reunioes != null) {
			for (RegistroReuniao reuniao : reunioes) {
				// Pre-increment puts the first record on row 1, below the header at row 0.
				row = sheet.createRow(++idxRow);
				idxCell = 0;
				if (hasColumn("concessionaria")) {
					cell = row.createCell(idxCell);
					cell.setCellStyle(cellStyles.get("styleBase"));
					cell.setCellValue(reuniao.getEmpresa().getNomeFantasia());
					idxCell++;
				}
				if (hasColumn("assunto")) {
					cell = row.createCell(idxCell);
					cell.setCellStyle(cellStyles.get("styleBase"));
					cell.setCellValue(reuniao.getAssunto());
					idxCell++;
				}
				if (hasColumn("entidade")) {
					cell = row.createCell(idxCell);
					cell.setCellStyle(cellStyles.get("styleBase"));
					// The entity name is written only when an entity id is set; otherwise the cell
					// keeps its border but stays blank.
					if (reuniao.getIdEntidade() != null) {
						cell.setCellValue(reuniao.getEntidade().getNome());
					}
					idxCell++;
				}
				if (hasColumn("dataInteracao")) {
					cell = row.createCell(idxCell);
					cell.setCellStyle(cellStyles.get("styleData"));
					// The styleData format makes this value display as dd/MM/yyyy.
					cell.setCellValue(reuniao.getDataInteracao());
					idxCell++;
				}
				if (hasColumn("horario")) {
					cell = row.createCell(idxCell);
					cell.setCellStyle(cellStyles.get("styleBase"));
					// Written as "start até end" using each value's string form. For example,
					// 09:00 and 10:30 give "09:00 até 10:30". If either end is null, the cell is
					// left blank.
					if (reuniao.getInicio() != null && reuniao.getTermino() != null) {
						StringBuilder horario = new StringBuilder();
						horario.append(reuniao.getInicio());
						horario.append(" até ");
						horario.append(reuniao.getTermino());
						cell.setCellValue(horario.toString());
					}
					idxCell++;
				}
				if (hasColumn("colaborador")) {
					cell = row.createCell(idxCell);
					cell.setCellStyle(cellStyles.get("styleBase"));
					// A null user leaves this cell and the Cargo cell below blank.
					if (reuniao.getUsuario() != null) {
						cell.setCellValue(reuniao.getUsuario().getNome());
					}
					idxCell++;
				}
				if (hasColumn("cargo")) {
					cell = row.createCell(idxCell);
					cell.setCellStyle(cellStyles.get("styleBase"));
					if (reuniao.getUsuario() != null) {
						cell.setCellValue(reuniao.getUsuario().getCargo());
					}
					idxCell++;
				}
				if (hasColumn("area")) {
					cell = row.createCell(idxCell);
					cell.setCellStyle(cellStyles.get("styleBase"));
					if (reuniao.getArea() != null) {
						cell.setCellValue(reuniao.getArea().getDescricao());
					}
					idxCell++;
				}
				if (hasColumn("observacoes")) {
					cell = row.createCell(idxCell);
					cell.setCellStyle(cellStyles.get("styleBase"));
					cell.setCellValue(reuniao.getObservacao());
					idxCell++;
				}
				
				cell = row.createCell(idxCell);
				cell.setCellStyle(cellStyles.get("styleBase"));
				cell.setCellValue(reuniao.getComplementoTxt());
				// This sets the same width already set for the header column, once per record.
				sheet.setColumnWidth(idxCell, 24000);
				idxCell++;

			}
		}

		// Walks the optional columns again in the header's order so each width matches its column.
		// Complemento's width was set earlier, so it is not repeated here.
		idxCell = 0;
		if (hasColumn("concessionaria")) {
			sheet.setColumnWidth(idxCell, 12000);
			idxCell++;
		}
		if (hasColumn("assunto")) {
			sheet.setColumnWidth(idxCell, 12000);
			idxCell++;
		}
		if (hasColumn("entidade")) {
			sheet.setColumnWidth(idxCell, 4000);
			idxCell++;
		}
		if (hasColumn("dataInteracao")) {
			sheet.setColumnWidth(idxCell, 7500);
			idxCell++;
		}
		if (hasColumn("horario")) {
			sheet.setColumnWidth(idxCell, 6000);
			idxCell++;
		}
		if (hasColumn("colaborador")) {
			sheet.setColumnWidth(idxCell, 6000);
			idxCell++;
		}
		if (hasColumn("cargo")) {
			sheet.setColumnWidth(idxCell, 6000);
			idxCell++;
		}
		if (hasColumn("area")) {
			sheet.setColumnWidth(idxCell, 12000);
			idxCell++;
		}
		if (hasColumn("observacoes")) {
			sheet.setColumnWidth(idxCell, 12000);
			idxCell++;
		}

		return wb;
	}

	private void createStyles(Workbook wb) {
		// Needed to build the XSSFColor used for the header's RGB fill.
		IndexedColorMap idxColor = new DefaultIndexedColorMap();

		//@formatter:off
		Font fontBase = wb.createFont();
		fontBase.setFontHeightInPoints((short) 11);
		fontBase.setFontName("Calibri");

		Font fontHeader = wb.createFont();
		fontHeader.setFontHeightInPoints((short) 11);
		fontHeader.setFontName("Calibri");
		fontHeader.setBold(true);

		// Thin grey borders on all four sides; the header style clones this.
		CellStyle styleBorderCinza = wb.createCellStyle();
		styleBorderCinza.setBorderBottom(BorderStyle.THIN);
		styleBorderCinza.setBottomBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
		styleBorderCinza.setBorderLeft(BorderStyle.THIN);
		styleBorderCinza.setLeftBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
		styleBorderCinza.setBorderRight(BorderStyle.THIN);
		styleBorderCinza.setRightBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
		styleBorderCinza.setBorderTop(BorderStyle.THIN);
		styleBorderCinza.setTopBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
		
		cellStyles.put("styleBorderCinza", styleBorderCinza);

		CellStyle styleHead = wb.createCellStyle();
		// The clone copies the borders, and the lines below add bold font, centring, wrap and
		// fill.
		styleHead.cloneStyleFrom(styleBorderCinza);
		styleHead.setFont(fontHeader);
		styleHead.setAlignment(HorizontalAlignment.CENTER);
		styleHead.setVerticalAlignment(VerticalAlignment.CENTER);
		styleHead.setWrapText(true);
		((XSSFCellStyle) styleHead).setFillForegroundColor(new XSSFColor(new Color(198, 198, 198), idxColor));
		styleHead.setFillPattern(FillPatternType.SOLID_FOREGROUND);
		cellStyles.put("styleHead", styleHead);

		// Sets the same grey borders directly rather than cloning styleBorderCinza, and adds the
		// regular font.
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
		cellStyles.put("styleBase", styleBase);

		// Clones styleBase, so date cells keep its borders and font, and adds only the date
		// display format.
		DataFormat formatter = wb.createDataFormat();
		CellStyle styleData = wb.createCellStyle();
		styleData.cloneStyleFrom(styleBase);
		styleData.setDataFormat(formatter.getFormat("dd/MM/yyyy"));
		styleData.setAlignment(HorizontalAlignment.CENTER);
		cellStyles.put("styleData", styleData);
		//@formatter:on
	}

	/**
	 * A null or empty name is false. When no preferences are set, any non-empty name is true;
	 * otherwise the result is membership in the list. For example, with preferences ["cargo"],
	 * "cargo" is true and "area" is false. The result reflects the preferences of the most recent
	 * export on this instance.
	 */
	public Boolean hasColumn(String coluna) {
		if (coluna != null && !coluna.isEmpty()) {
			if (prefCampos != null && !prefCampos.isEmpty()) {
				if (prefCampos.contains(coluna)) {
					return true;
				} else {
					return false;
				}
			} else {
				return true;
			}
		} else {
			return false;
		}
	}

}
