/*
 * Turns a list of licence conditions into an .xlsx spreadsheet held in memory. executeXLS asks
 * internalExecuteXLS for a streaming workbook, writes it to a byte buffer and returns the bytes,
 * or null when writing fails. internalExecuteXLS first runs createStyles, which fills the shared
 * cellStyles map that every cell then reads by key. It then writes one header row and one row per
 * condition whose licence is set. Eleven columns appear only when hasColumn accepts their key,
 * while twelve further columns are always written, so header and data rows must add cells in the
 * same order.
 */
package br.com.galmetec.gesconsys.reports.licencas;

import br.com.galmetec.gesconsys.beans.shared.Condicionante;
import br.com.galmetec.gesconsys.beans.shared.Licenca;
import br.com.galmetec.gesconsys.utils.ColumnInfo;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Comparator;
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

public class ConsultaLicencaExcel {
	private Logger logger = LoggerFactory.getLogger(ConsultaLicencaExcel.class);
	/**
	 * Column keys read by hasColumn; when this is null or empty every optional column is written.
	 */
	private List<String> prefCampos;
	/**
	 * Styles by key (styleBorderCinza, styleHead, styleBase, styleData). A style belongs to the
	 * workbook that made it, so createStyles refills this map, replacing each entry, for every new
	 * workbook, and all calls on one instance share it.
	 */
	private Map<String, CellStyle> cellStyles = new HashMap<String, CellStyle>();

	/**
	 * Builds the sheet and serialises it into memory. On an IOException the error is logged and
	 * null is returned.
	 */
	public byte[] executeXLS(List<Condicionante> condicionantes, List<ColumnInfo> prefCampos) {
		logger.debug("Gerando XLS licenças");

		// The workbook is built in full before any bytes are written; an exception while building
		// is not caught here and reaches the caller.
		Workbook wb = internalExecuteXLS(condicionantes, prefCampos);

		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		// The try-with-resources closes the workbook whether write succeeds or throws; the byte
		// buffer lives only in memory and needs no closing.
		try (wb) {
			wb.write(baos);
			baos.flush();
		} catch (IOException ioExc) {
			logger.error("IOExc", ioExc);
			return null;
		}

		// Reached only after a write without IOException, so the array holds the complete file.
		return baos.toByteArray();
	}

	private Workbook internalExecuteXLS(List<Condicionante> condicionantes, List<ColumnInfo> prefCampos) {
		// SXSSF keeps at most 100 rows in memory and writes older ones out as the sheet grows, so
		// a row cannot be revisited once more than 100 newer rows exist.
		Workbook wb = new SXSSFWorkbook(100);

		// Must run before any cell is written, since every setCellStyle below looks up its style
		// in cellStyles by key.
		this.createStyles(wb);

		Sheet sheet = wb.createSheet("Licenças");
		// Grid lines are hidden on screen and in print; the thin grey borders of the cell styles
		// draw the table instead.
		sheet.setDisplayGridlines(false);
		sheet.setPrintGridlines(false);

		Integer idxRow = 0;
		// Starts at -1 because each cell is created with ++idxCell, so the first column gets index
		// 0; it is reset to -1 for each data row.
		Integer idxCell = -1;

		Row row = sheet.createRow(idxRow);

		Cell cell;

		// Each optional header is guarded by the same hasColumn key, in the same order, as its
		// data cell further down; adding, removing or reordering one side without the other puts
		// every later column under the wrong header.
		if (this.hasColumn("nroLicenca")) {
			cell = row.createCell(++idxCell);
			cell.setCellStyle(this.cellStyles.get("styleHead"));
			cell.setCellValue("Nº Licença");
		}
		if (this.hasColumn("empresa")) {
			cell = row.createCell(++idxCell);
			cell.setCellStyle(this.cellStyles.get("styleHead"));
			cell.setCellValue("Empresa");
		}
		if (this.hasColumn("empreendimento")) {
			cell = row.createCell(++idxCell);
			cell.setCellStyle(this.cellStyles.get("styleHead"));
			cell.setCellValue("Empreendimento");
		}
		if (this.hasColumn("tipoLicenca")) {
			cell = row.createCell(++idxCell);
			cell.setCellStyle(this.cellStyles.get("styleHead"));
			cell.setCellValue("Tipo de Licença");
		}
		if (this.hasColumn("orgaoAmbiental")) {
			cell = row.createCell(++idxCell);
			cell.setCellStyle(this.cellStyles.get("styleHead"));
			cell.setCellValue("Órgão Ambiental");
		}
		if (this.hasColumn("dataEmissao")) {
			cell = row.createCell(++idxCell);
			cell.setCellStyle(this.cellStyles.get("styleHead"));
			cell.setCellValue("Data Emissão");
		}
		if (this.hasColumn("validade")) {
			cell = row.createCell(++idxCell);
			cell.setCellStyle(this.cellStyles.get("styleHead"));
			cell.setCellValue("Validade");
		}
		if (this.hasColumn("status")) {
			cell = row.createCell(++idxCell);
			cell.setCellStyle(this.cellStyles.get("styleHead"));
			cell.setCellValue("Status de licença");
		}
		if (this.hasColumn("nroProcesso")) {
			cell = row.createCell(++idxCell);
			cell.setCellStyle(this.cellStyles.get("styleHead"));
			cell.setCellValue("Nº Processo");
		}
		if (this.hasColumn("codigoOrgao")) {
			cell = row.createCell(++idxCell);
			cell.setCellStyle(this.cellStyles.get("styleHead"));
			cell.setCellValue("Código Órgão");
		}
		if (this.hasColumn("observacao")) {
			cell = row.createCell(++idxCell);
			cell.setCellStyle(this.cellStyles.get("styleHead"));
			cell.setCellValue("Observação");
		}

		// From here on the twelve headers are unconditional, so they always follow the last
		// optional column; with every optional column on they take indexes 11 to 22.
		cell = row.createCell(++idxCell);
		cell.setCellStyle(this.cellStyles.get("styleHead"));
		cell.setCellValue("Órgão expedidor");

		cell = row.createCell(++idxCell);
		cell.setCellStyle(this.cellStyles.get("styleHead"));
		cell.setCellValue("Área");

		cell = row.createCell(++idxCell);
		cell.setCellStyle(this.cellStyles.get("styleHead"));
		cell.setCellValue("Responsável");

		cell = row.createCell(++idxCell);
		cell.setCellStyle(this.cellStyles.get("styleHead"));
		cell.setCellValue("Nº Condicionante");

		cell = row.createCell(++idxCell);
		cell.setCellStyle(this.cellStyles.get("styleHead"));
		cell.setCellValue("Descrição Cond.");

		cell = row.createCell(++idxCell);
		cell.setCellStyle(this.cellStyles.get("styleHead"));
		cell.setCellValue("Tipo Cond.");

		cell = row.createCell(++idxCell);
		cell.setCellStyle(this.cellStyles.get("styleHead"));
		cell.setCellValue("Especificações Cond.");

		cell = row.createCell(++idxCell);
		cell.setCellStyle(this.cellStyles.get("styleHead"));
		cell.setCellValue("Status Cond.");

		cell = row.createCell(++idxCell);
		cell.setCellStyle(this.cellStyles.get("styleHead"));
		cell.setCellValue("Data Limite Cond.");

		cell = row.createCell(++idxCell);
		cell.setCellStyle(this.cellStyles.get("styleHead"));
		cell.setCellValue("Data Conclusão Cond.");

		cell = row.createCell(++idxCell);
		cell.setCellStyle(this.cellStyles.get("styleHead"));
		cell.setCellValue("Notas Cond.");

		cell = row.createCell(++idxCell);
		cell.setCellStyle(this.cellStyles.get("styleHead"));
		cell.setCellValue("Observações Cond.");

		// A null or empty list yields a sheet with only the header row.
		if (condicionantes != null) {
			Comparator<Condicionante> sortComparator = new Comparator<Condicionante>() {
				@Override
				public int compare(Condicionante o1, Condicionante o2) {
					if (o1 == null || o2 == null || o1.getLicenca() == null || o2.getLicenca() == null) {
						return 0;
					} else {
						return o1.getLicenca().getNroLicenca().compareTo(o2.getLicenca().getNroLicenca());
					}
				}
			};

			for (Condicionante condicionante : condicionantes) {
				// Entries that are null or have no licence are skipped without taking a row, so
				// row numbers stay contiguous; the first data row is 1, just under the header.
				if (condicionante != null && condicionante.getLicenca() != null) {
					Licenca licenca = condicionante.getLicenca();

					row = sheet.createRow(++idxRow);

					idxCell = -1;

					if (this.hasColumn("nroLicenca")) {
						cell = row.createCell(++idxCell);
						cell.setCellStyle(this.cellStyles.get("styleBase"));
						cell.setCellValue(licenca.getNroLicenca());
					}
					if (this.hasColumn("empresa")) {
						cell = row.createCell(++idxCell);
						cell.setCellStyle(this.cellStyles.get("styleBase"));
						if (licenca.getEmpresa() != null) {
							cell.setCellValue(licenca.getEmpresa().getNomeFantasia());
						}
					}
					if (this.hasColumn("empreendimento")) {
						cell = row.createCell(++idxCell);
						cell.setCellStyle(this.cellStyles.get("styleBase"));
						if (licenca.getObra() != null) {
							cell.setCellValue(licenca.getObra().getDescricao());
						}
					}
					if (this.hasColumn("tipoLicenca")) {
						cell = row.createCell(++idxCell);
						cell.setCellStyle(this.cellStyles.get("styleBase"));
						if (licenca.getTipoCorrespondencia() != null) {
							cell.setCellValue(licenca.getTipoCorrespondencia().getDescricao());
						}
					}
					if (this.hasColumn("orgaoAmbiental")) {
						cell = row.createCell(++idxCell);
						cell.setCellStyle(this.cellStyles.get("styleBase"));
						if (licenca.getEntidade() != null) {
							cell.setCellValue(licenca.getEntidade().getNome());
						}
					}
					// Date cells use styleData, so the stored value shows as dd/MM/yyyy.
					if (this.hasColumn("dataEmissao")) {
						cell = row.createCell(++idxCell);
						cell.setCellStyle(this.cellStyles.get("styleData"));
						cell.setCellValue(licenca.getDataEmissao());
					}
					if (this.hasColumn("validade")) {
						cell = row.createCell(++idxCell);
						cell.setCellStyle(this.cellStyles.get("styleBase"));
						String periodo = "";
						// Period ids 0 to 3 map to day, month, week and year, as the licence's
						// due date counts them, and any other id adds no unit. Validity 5 with
						// id 1 shows "5 mes(es)", and with id 7 shows just "5".
						if (licenca.getIdTipoPeriodo() != null) {

							if (licenca.getIdTipoPeriodo() == 0) {
								periodo = " dia(s)";
							}
							if (licenca.getIdTipoPeriodo() == 1) {
								periodo = " mes(es)";
							}
							if (licenca.getIdTipoPeriodo() == 2) {
								periodo = " semana(s)";
							}
							if (licenca.getIdTipoPeriodo() == 3) {
								periodo = " ano(s)";
							}

						}
						// The cell always holds text, not a number; with validity 12 and id 3 it
						// reads "12 ano(s)".
						cell.setCellValue(licenca.getValidade() + periodo);
					}
					if (this.hasColumn("status")) {
						cell = row.createCell(++idxCell);
						cell.setCellStyle(this.cellStyles.get("styleBase"));
						if (licenca.getStatus() != null) {
							cell.setCellValue(licenca.getStatus().getDescricao());
						}
					}
					if (this.hasColumn("nroProcesso")) {
						cell = row.createCell(++idxCell);
						cell.setCellStyle(this.cellStyles.get("styleBase"));
						cell.setCellValue(licenca.getNroProcesso());
					}
					if (this.hasColumn("codigoOrgao")) {
						cell = row.createCell(++idxCell);
						cell.setCellStyle(this.cellStyles.get("styleBase"));
						cell.setCellValue(licenca.getNroOrgao());
					}
					if (this.hasColumn("observacao")) {
						cell = row.createCell(++idxCell);
						cell.setCellStyle(this.cellStyles.get("styleBase"));
						cell.setCellValue(licenca.getObservacao());
					}

					cell = row.createCell(++idxCell);
					cell.setCellStyle(this.cellStyles.get("styleBase"));
					if (licenca.getStatus() != null) {
						cell.setCellValue(licenca.getStatus().getDescricao());
					}

					cell = row.createCell(++idxCell);
					cell.setCellStyle(this.cellStyles.get("styleBase"));
					if (licenca.getArea() != null) {
						cell.setCellValue(licenca.getArea().getDescricao());
					}

					cell = row.createCell(++idxCell);
					cell.setCellStyle(this.cellStyles.get("styleBase"));
					if (licenca.getResponsavelArea() != null) {
						cell.setCellValue(licenca.getResponsavelArea().getNome());
					}

					cell = row.createCell(++idxCell);
					cell.setCellStyle(this.cellStyles.get("styleBase"));
					cell.setCellValue(condicionante.getNumero());

					cell = row.createCell(++idxCell);
					cell.setCellStyle(this.cellStyles.get("styleBase"));
					cell.setCellValue(condicionante.getDescricao());

					cell = row.createCell(++idxCell);
					cell.setCellStyle(this.cellStyles.get("styleBase"));
					// Only type codes 1 and 2 have labels; any other code, or a null type, leaves
					// tipo null and the cell gets no text.
					String tipo = null;
					if (condicionante.getTipo() != null) {
						if (condicionante.getTipo() == 1) {
							tipo = "Informação Complementar";
						}
						if (condicionante.getTipo() == 2) {
							tipo = "Condicionante";
						}
					}
					cell.setCellValue(tipo);

					cell = row.createCell(++idxCell);
					cell.setCellStyle(this.cellStyles.get("styleBase"));
					cell.setCellValue(condicionante.getEspecificacao());

					cell = row.createCell(++idxCell);
					cell.setCellStyle(this.cellStyles.get("styleBase"));
					if (condicionante.getStatusCondicionante() != null) {
						cell.setCellValue(condicionante.getStatusCondicionante().getDescricao());
					}

					// Both condition dates, like the issue date, use styleData for dd/MM/yyyy
					// display.
					cell = row.createCell(++idxCell);
					cell.setCellStyle(this.cellStyles.get("styleData"));
					cell.setCellValue(condicionante.getDataLimite());

					cell = row.createCell(++idxCell);
					cell.setCellStyle(this.cellStyles.get("styleData"));
					cell.setCellValue(condicionante.getDataConclusao());

					cell = row.createCell(++idxCell);
					cell.setCellStyle(this.cellStyles.get("styleBase"));
					cell.setCellValue(condicionante.getNotaCondicionante());

					cell = row.createCell(++idxCell);
					cell.setCellStyle(this.cellStyles.get("styleBase"));
					cell.setCellValue(condicionante.getObservacao());
				}

			}
		}

		// Widths are in 1/256 of a character, so 5000 is about 19 characters. They are set by
		// column position only, so when optional columns are left out each width applies to
		// whichever column has moved into that position, and indexes 21 and 22 keep the default
		// width.
		sheet.setColumnWidth(0, 5000);
		sheet.setColumnWidth(1, 6000);
		sheet.setColumnWidth(2, 4000);
		sheet.setColumnWidth(3, 7500);
		sheet.setColumnWidth(4, 12000);
		sheet.setColumnWidth(5, 4000);
		sheet.setColumnWidth(6, 4000);
		sheet.setColumnWidth(7, 4000);
		sheet.setColumnWidth(8, 5500);
		sheet.setColumnWidth(9, 11000);
		sheet.setColumnWidth(10, 8000);
		sheet.setColumnWidth(11, 4000);
		sheet.setColumnWidth(12, 4000);
		sheet.setColumnWidth(13, 6000);
		sheet.setColumnWidth(14, 11000);
		sheet.setColumnWidth(15, 11000);
		sheet.setColumnWidth(16, 4000);
		sheet.setColumnWidth(17, 4000);
		sheet.setColumnWidth(18, 4000);
		sheet.setColumnWidth(19, 8000);
		sheet.setColumnWidth(20, 6000);

		return wb;
	}

	/**
	 * Creates two fonts and four styles once per workbook and stores them in cellStyles; sharing
	 * these objects across cells, instead of making one per cell, adds the same four styles to the
	 * workbook whatever the row count.
	 */
	private void createStyles(Workbook wb) {
		// The default colour map is needed to build the XSSFColor used for the header fill.
		IndexedColorMap idxColor = new DefaultIndexedColorMap();

		// Fonts
		Font fontBase = wb.createFont();
		fontBase.setFontHeightInPoints((short) 11);
		fontBase.setFontName("Calibri");
		Font fontHeader = wb.createFont();
		fontHeader.setFontHeightInPoints((short) 11);
		fontHeader.setFontName("Calibri");
		fontHeader.setBold(true);

		// Style Border
		CellStyle styleBorderCinza = wb.createCellStyle();
		styleBorderCinza.setBorderBottom(BorderStyle.THIN);
		styleBorderCinza.setBottomBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
		styleBorderCinza.setBorderLeft(BorderStyle.THIN);
		styleBorderCinza.setLeftBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
		styleBorderCinza.setBorderRight(BorderStyle.THIN);
		styleBorderCinza.setRightBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
		styleBorderCinza.setBorderTop(BorderStyle.THIN);
		styleBorderCinza.setTopBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
		this.cellStyles.put("styleBorderCinza", styleBorderCinza);

		// Style header
		CellStyle styleHead = wb.createCellStyle();
		// cloneStyleFrom copies the thin grey borders, so the header only adds its bold font,
		// centring, wrap and fill.
		styleHead.cloneStyleFrom(styleBorderCinza);
		styleHead.setFont(fontHeader);
		styleHead.setAlignment(HorizontalAlignment.CENTER);
		styleHead.setVerticalAlignment(VerticalAlignment.CENTER);
		styleHead.setWrapText(true);
		((XSSFCellStyle) styleHead).setFillForegroundColor(new XSSFColor(new Color(198, 198, 198), idxColor));
		// Without a solid fill pattern the foreground colour would not be shown.
		styleHead.setFillPattern(FillPatternType.SOLID_FOREGROUND);
		this.cellStyles.put("styleHead", styleHead);

		// styleBase sets its borders itself instead of cloning styleBorderCinza, so a border
		// change must be made in both places.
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
		this.cellStyles.put("styleBase", styleBase);

		DataFormat formatter = wb.createDataFormat();
		CellStyle styleData = wb.createCellStyle();
		// styleData inherits font, borders, wrap and centring from styleBase and only adds the
		// date format.
		styleData.cloneStyleFrom(styleBase);
		styleData.setDataFormat(formatter.getFormat("dd/MM/yyyy"));
		styleData.setAlignment(HorizontalAlignment.CENTER);
		this.cellStyles.put("styleData", styleData);
	}

	/**
	 * Decides whether an optional column is written. A null or empty key is always rejected; when
	 * prefCampos is null or empty every other key is accepted, otherwise only listed keys are.
	 * With prefCampos ["empresa"], hasColumn("empresa") is true and hasColumn("status") is false.
	 */
	public Boolean hasColumn(String coluna) {
		if (coluna == null || coluna.isEmpty()) {
			return false;
		}

		if (this.prefCampos == null || this.prefCampos.isEmpty()) {
			return true;
		}

		if (this.prefCampos.contains(coluna)) {
			return true;
		} else {
			return false;
		}
	}
}
