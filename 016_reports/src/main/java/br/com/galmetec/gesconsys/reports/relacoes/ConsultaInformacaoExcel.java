/*
 * Builds an .xlsx spreadsheet of RegistroInformacao records in memory and returns it as bytes.
 * executeXLS delegates to internalExecuteXLS, which stores the requested column names in
 * prefCampos, fills cellStyles through createStyles, then writes a header row, one row per record
 * and finally the column widths. Every pass tests the same twelve column names in the same fixed
 * order with hasColumn, and idxCell advances only for included columns, so headers, values and
 * widths stay aligned only while the three passes agree. prefCampos and cellStyles are instance
 * fields rewritten on every call, so overlapping calls on one instance would share them.
 */
package br.com.galmetec.gesconsys.reports.relacoes;

import br.com.galmetec.gesconsys.beans.relacoes.RegistroInformacao;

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

public class ConsultaInformacaoExcel {

	private Logger logger = LoggerFactory.getLogger(ConsultaInformacaoExcel.class);

	/**
	 * Column names chosen by the caller; replaced on each internalExecuteXLS call, and null or
	 * empty means every column is written.
	 */
	private List<String> prefCampos;

	/**
	 * Styles by name ("styleBorderCinza", "styleHead", "styleBase", "styleData"), refilled by
	 * createStyles for each new workbook; a style is only valid in the workbook that created it.
	 */
	private Map<String, CellStyle> cellStyles = new HashMap<>();

	/**
	 * An IOException is logged and rethrown unchecked, so the caller never gets a partial file.
	 */
	public byte[] executeXLS(List<RegistroInformacao> informacoes, List<String> preferencias) {
		logger.debug("Gerando XLS de reuniões");

		Workbook wb = internalExecuteXLS(informacoes, preferencias);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		try {
			// Serializes the whole workbook into the in-memory buffer; the streaming workbook
			// writes out the rows it had already flushed as well as those still in memory.
			wb.write(baos);

			baos.flush();
		} catch (IOException ioExc) {
			logger.error("IOExc", ioExc);
			// The finally block still runs first, so the workbook is closed before the unchecked
			// exception leaves the method.
			throw new UncheckedIOException(ioExc);
		} finally {
			try {
				// A failure here is only logged: if write already succeeded, the bytes in baos are
				// complete and are still returned.
				wb.close();
			} catch (IOException ioExc) {
				logger.error("IOExc", ioExc);
			}
		}

		return baos.toByteArray();
	}

	private Workbook internalExecuteXLS(List<RegistroInformacao> informacoes, List<String> preferencias) {
		// Streaming workbook keeping a window of 100 rows in memory; older rows are flushed and
		// can no longer be read back, which works here because rows are only ever appended in
		// ascending order and widths are set per column, not per row.
		Workbook wb = new SXSSFWorkbook(100);
		// Must be assigned before the first hasColumn call, since every column decision below
		// reads it.
		prefCampos = preferencias;

		// Styles must exist before any cell is built; a missing key in cellStyles would return
		// null and leave that cell with the default style.
		createStyles(wb);

		Sheet sheet = wb.createSheet("Reuniões");
		sheet.setDisplayGridlines(false);
		sheet.setPrintGridlines(false);

		// Row 0 is the header; the pre-increment below gives the first record row 1, the second
		// row 2, and so on.
		Integer idxRow = 0;
		Integer idxCell = 0;

		Row row = sheet.createRow(0);

		// Header Concessionaria
		if (hasColumn("concessionaria")) {
			// Position depends on earlier columns: with preferences ["assunto", "data"], "Assunto"
			// lands in column 0 and "Data" in column 1.
			Cell cell = row.createCell(idxCell);
			cell.setCellStyle(cellStyles.get("styleHead"));
			cell.setCellValue("Concessionária");

			idxCell++;
		}

		// Header Assunto
		if (hasColumn("assunto")) {
			Cell cell = row.createCell(idxCell);
			cell.setCellStyle(cellStyles.get("styleHead"));
			cell.setCellValue("Assunto");

			idxCell++;
		}

		// Header Responsavel
		if (hasColumn("responsavel")) {
			Cell cell = row.createCell(idxCell);
			cell.setCellStyle(cellStyles.get("styleHead"));
			cell.setCellValue("Responsável");

			idxCell++;
		}

		// Header e-mail
		if (hasColumn("email")) {
			Cell cell = row.createCell(idxCell);
			cell.setCellStyle(cellStyles.get("styleHead"));
			cell.setCellValue("E-mail");

			idxCell++;
		}

		// Header área
		if (hasColumn("area")) {
			Cell cell = row.createCell(idxCell);
			cell.setCellStyle(cellStyles.get("styleHead"));
			cell.setCellValue("Área");

			idxCell++;
		}
		
		// Header item contrato
		if (hasColumn("itemContrato")) {
			Cell cell = row.createCell(idxCell);
			cell.setCellStyle(cellStyles.get("styleHead"));
			cell.setCellValue("Item Contrato");

			idxCell++;
		}

		// Header data
		if (hasColumn("data")) {
			Cell cell = row.createCell(idxCell);
			cell.setCellStyle(cellStyles.get("styleHead"));
			cell.setCellValue("Data");

			idxCell++;
		}

		// Header Entidade
		if (hasColumn("entidade")) {
			Cell cell = row.createCell(idxCell);
			cell.setCellStyle(cellStyles.get("styleHead"));
			cell.setCellValue("Entidade");
			
			idxCell++;
		}

		// Header nome stakeholders
		if (hasColumn("nomeStakeholders")) {
			Cell cell = row.createCell(idxCell);
			cell.setCellStyle(cellStyles.get("styleHead"));
			cell.setCellValue("Nome Stakeholders");

			idxCell++;
		}

		// Header email stakeholders
		if (hasColumn("emailStakeholders")) {
			Cell cell = row.createCell(idxCell);
			cell.setCellStyle(cellStyles.get("styleHead"));
			cell.setCellValue("E-mail Stakeholders");
			
			idxCell++;
		}

		// Header Setor
		if (hasColumn("setor")) {
			Cell cell = row.createCell(idxCell);
			cell.setCellStyle(cellStyles.get("styleHead"));
			cell.setCellValue("Setor");
			
			idxCell++;
		}

		// Header observacoes
		if (hasColumn("observacoes")) {
			Cell cell = row.createCell(idxCell);
			cell.setCellStyle(cellStyles.get("styleHead"));
			cell.setCellValue("Observações");
			
			idxCell++;
		}

		// A null list yields a sheet holding only the header row.
		if (informacoes != null) {
			for (RegistroInformacao reuniao : informacoes) {
				row = sheet.createRow(++idxRow);
				// Each record row restarts at column 0 so its cells line up under the header built
				// above.
				idxCell = 0;

				// Concessionaria
				if (hasColumn("concessionaria")) {
					Cell cell = row.createCell(idxCell);
					cell.setCellStyle(cellStyles.get("styleBase"));

					// Null checks leave the cell created and styled but empty, so borders stay
					// continuous even when a field is missing.
					if (reuniao.getEmpresa() != null) {
						cell.setCellValue(reuniao.getEmpresa().getNomeFantasia());
					}

					idxCell++;
				}

				// Assunto
				if (hasColumn("assunto")) {
					Cell cell = row.createCell(idxCell);
					cell.setCellStyle(cellStyles.get("styleBase"));

					if (reuniao.getAssunto() != null) {
						cell.setCellValue(reuniao.getAssunto());
					}

					idxCell++;
				}

				// Responsavel
				if (hasColumn("responsavel")) {
					Cell cell = row.createCell(idxCell);
					cell.setCellStyle(cellStyles.get("styleBase"));

					if (reuniao.getUsuario() != null) {
						cell.setCellValue(reuniao.getUsuario().getNome());
					}

					idxCell++;
				}

				// E-mail
				if (hasColumn("email")) {
					Cell cell = row.createCell(idxCell);
					cell.setCellStyle(cellStyles.get("styleData"));

					if (reuniao.getUsuario() != null) {
						cell.setCellValue(reuniao.getUsuario().getEmail());
					}

					idxCell++;
				}

				// área
				if (hasColumn("area")) {
					Cell cell = row.createCell(idxCell);
					cell.setCellStyle(cellStyles.get("styleData"));

					if (reuniao.getArea() != null) {
						cell.setCellValue(reuniao.getArea().getDescricao());
					}

					idxCell++;
				}
				
				// Item Contrato
				if (hasColumn("itemContrato")) {
					Cell cell = row.createCell(idxCell);
					cell.setCellStyle(cellStyles.get("styleData"));

					if (reuniao.getItemContrato() != null) {
						cell.setCellValue(reuniao.getItemContrato().getDescricao());
					}

					idxCell++;
				}

				// Data
				if (hasColumn("data")) {
					Cell cell = row.createCell(idxCell);
					cell.setCellStyle(cellStyles.get("styleData"));

					if (reuniao.getDataInformacao() != null) {
						// Written as a date value rather than text, so the dd/MM/yyyy format in
						// styleData controls how it is shown.
						cell.setCellValue(reuniao.getDataInformacao());
					}

					idxCell++;
				}

				// Entidade
				if (hasColumn("entidade")) {
					Cell cell = row.createCell(idxCell);
					cell.setCellStyle(cellStyles.get("styleBase"));

					if (reuniao.getEntidade() != null) {
						cell.setCellValue(reuniao.getEntidade().getNome());
					}

					idxCell++;
				}

				// Nome Stakeholders
				if (hasColumn("nomeStakeholders")) {
					Cell cell = row.createCell(idxCell);
					cell.setCellStyle(cellStyles.get("styleBase"));

					if (reuniao.getNomeStakeholder() != null) {
						cell.setCellValue(reuniao.getNomeStakeholder());
					}

					idxCell++;
				}

				// E-mail Stakeholders
				if (hasColumn("emailStakeholders")) {
					Cell cell = row.createCell(idxCell);
					cell.setCellStyle(cellStyles.get("styleBase"));

					if (reuniao.getEmailStakeholder() != null) {
						cell.setCellValue(reuniao.getEmailStakeholder());
					}

					idxCell++;
				}

				// Setor
				if (hasColumn("setor")) {
					Cell cell = row.createCell(idxCell);
					cell.setCellStyle(cellStyles.get("styleBase"));

					if (reuniao.getSetorEntidade() != null) {
						cell.setCellValue(reuniao.getSetorEntidade());
					}

					idxCell++;
				}

				// Observacoes
				if (hasColumn("observacoes")) {
					Cell cell = row.createCell(idxCell);
					cell.setCellStyle(cellStyles.get("styleBase"));

					if (reuniao.getObservacao() != null) {
						cell.setCellValue(reuniao.getObservacao());
					}

					idxCell++;
				}
				
			}
		}
		
		// Widths are in 1/256 of a character width: 12000 is about 46.9 characters and 4000 about
		// 15.6, applied in the same column order as the header and data passes.
		idxCell = 0;
		
		// Concessionaria
		if (hasColumn("concessionaria")) {
			sheet.setColumnWidth(idxCell, 12000);
			idxCell++;
		}
		
		//Assunto
		if (hasColumn("assunto")) {
			sheet.setColumnWidth(idxCell, 12000);
			idxCell++;
		}
		
		// Responsavel
		if (hasColumn("responsavel")) {
			sheet.setColumnWidth(idxCell, 4000);
			idxCell++;
		}

		// E-mail
		if (hasColumn("email")) {
			sheet.setColumnWidth(idxCell, 7500);
			idxCell++;
		}

		// área
		if (hasColumn("area")) {
			sheet.setColumnWidth(idxCell, 6000);
			idxCell++;
		}
		
		// Item Contrato
		if (hasColumn("itemContrato")) {
			sheet.setColumnWidth(idxCell, 6000);
			idxCell++;
		}

		// Data
		if (hasColumn("data")) {
			sheet.setColumnWidth(idxCell, 12000);
			idxCell++;
		}

		// Entidade
		if (hasColumn("entidade")) {
			sheet.setColumnWidth(idxCell, 12000);
			idxCell++;
		}

		// Nome stakeholders
		if (hasColumn("nomeStakeholders")) {
			sheet.setColumnWidth(idxCell, 12000);
			idxCell++;
		}

		// E-mail Stakeholders
		if (hasColumn("emailStakeholders")) {
			sheet.setColumnWidth(idxCell, 12000);
			idxCell++;
		}

		// Setor
		if (hasColumn("setor")) {
			sheet.setColumnWidth(idxCell, 12000);
			idxCell++;
		}

		// Observacoes
		if (hasColumn("observacoes")) {
			sheet.setColumnWidth(idxCell, 12000);
			idxCell++;
		}
		
		return wb;
	}

	private void createStyles(Workbook wb) {
		// Needed to build the custom RGB XSSFColor used for the header fill.
		IndexedColorMap idxColor = new DefaultIndexedColorMap();

		Font fontBase = wb.createFont();
		fontBase.setFontHeightInPoints((short) 11);
		fontBase.setFontName("Calibri");

		Font fontHeader = wb.createFont();
		fontHeader.setFontHeightInPoints((short) 11);
		fontHeader.setFontName("Calibri");
		fontHeader.setBold(true);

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

		// Style para o hearder
		CellStyle styleHead = wb.createCellStyle();

		// Copies the thin grey borders so the header matches the data cells.
		styleHead.cloneStyleFrom(styleBorderCinza);

		styleHead.setFont(fontHeader);
		styleHead.setAlignment(HorizontalAlignment.CENTER);
		styleHead.setVerticalAlignment(VerticalAlignment.CENTER);
		styleHead.setWrapText(true);

		((XSSFCellStyle) styleHead).setFillForegroundColor(new XSSFColor(new Color(198, 198, 198), idxColor));
		// Without a solid fill pattern the foreground colour is not displayed.
		styleHead.setFillPattern(FillPatternType.SOLID_FOREGROUND);

		cellStyles.put("styleHead", styleHead);

		// Estilo base para as celulas de uma maneira geral
		CellStyle styleBase = wb.createCellStyle();

		styleBase.setFont(fontBase);
		styleBase.setAlignment(HorizontalAlignment.CENTER);
		styleBase.setWrapText(true);
		styleBase.setVerticalAlignment(VerticalAlignment.CENTER);

		// styleBase sets the same four thin grey borders directly instead of cloning
		// styleBorderCinza.
		styleBase.setBorderBottom(BorderStyle.THIN);
		styleBase.setBottomBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
		styleBase.setBorderLeft(BorderStyle.THIN);
		styleBase.setLeftBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
		styleBase.setBorderRight(BorderStyle.THIN);
		styleBase.setRightBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
		styleBase.setBorderTop(BorderStyle.THIN);
		styleBase.setTopBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());

		cellStyles.put("styleBase", styleBase);

		DataFormat formatter = wb.createDataFormat();

		CellStyle styleData = wb.createCellStyle();

		// Cloning first keeps font, wrapping and borders of styleBase, so styleData differs only
		// in its number format.
		styleData.cloneStyleFrom(styleBase);

		// getFormat returns the index of the format string, registering it in the workbook if it
		// is not there yet.
		styleData.setDataFormat(formatter.getFormat("dd/MM/yyyy"));
		styleData.setAlignment(HorizontalAlignment.CENTER);

		cellStyles.put("styleData", styleData);
	}
	
	/**
	 * Returns false for a null or empty name, true for every name when no preferences are set, and
	 * otherwise true only for an exact, case-sensitive match; with prefCampos ["setor"], "setor"
	 * is true and "area" false.
	 */
	public Boolean hasColumn(String coluna) {
		if (coluna == null || coluna.isEmpty())
			return false;
		
		// No preferences means the full report, so all twelve columns are written.
		if (prefCampos == null || prefCampos.isEmpty())
			return true;
		
		if (prefCampos.contains(coluna))
			return true;
		
		return false;
	}

}
