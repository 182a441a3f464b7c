/*
 * Turns a list of demandas into a spreadsheet or a landscape PDF table with the same columns.
 * COLUNAS fixes the order, header and value extractor of each column. Each execute method first
 * stores its preference list in prefCampos, then colunas() keeps the entries hasColumn accepts, so
 * hasColumn answers for the last call's list. The spreadsheet writes one header row, then one row
 * per demanda, with numbers as numeric cells and everything else as text; the PDF writes every
 * value as text. Both return the bytes, or null after a logged IOException.
 */
package br.com.galmetec.gesconsys.reports.demandas;

import br.com.galmetec.gesconsys.beans.shared.Demanda;

import com.itextpdf.kernel.geom.PageSize;
import com.itextpdf.kernel.pdf.PdfDocument;
import com.itextpdf.kernel.pdf.PdfWriter;
import com.itextpdf.layout.Document;
import com.itextpdf.layout.element.Paragraph;
import com.itextpdf.layout.element.Table;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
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
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Listagem de demandas (Excel e PDF). The columns follow the field names of the consultation
 * screen; only those in the preference list are shown, or all when the list is null or empty.
 */
public class ConsultaDemandaExcel {

	private Logger logger = LoggerFactory.getLogger(ConsultaDemandaExcel.class);

	/**
	 * Dates become dd/MM/yyyy text, so the spreadsheet cell is a string, not an Excel date.
	 */
	private static DateTimeFormatter dataFmt = DateTimeFormatter.ofPattern("dd/MM/yyyy");

	/**
	 * Set by executeXLS and executePDF before colunas() runs; hasColumn reads it.
	 */
	private List<String> prefCampos;

	/**
	 * campo is matched against the preferences, titulo is the header text, and valor reads the
	 * cell value, which may be null for a missing field.
	 */
	private record Coluna(String campo, String titulo, Function<Demanda, Object> valor) {
	}

	/**
	 * The order here is the column order in both outputs. Extractors that follow a reference
	 * return null when it is absent, which becomes an empty cell.
	 */
	private static final List<Coluna> COLUNAS = List.of(
			new Coluna("data", "Data", d -> d.getDatHorSolicitacao() != null ? dataFmt.format(d.getDatHorSolicitacao()) : null),
			new Coluna("usuario", "Usuário", d -> d.getUsuario() != null ? d.getUsuario().getNome() : null),
			new Coluna("titulo", "Título", Demanda::getTitulo),
			new Coluna("tipo", "Tipo", d -> d.getTipo() != null ? d.getTipo().getDescricao() : null),
			new Coluna("area", "Área", d -> d.getArea() != null ? d.getArea().getDescricao() : null),
			new Coluna("cidade", "Cidade", d -> d.getCidade() != null ? d.getCidade().getDescricao() : null),
			new Coluna("kmInicial", "KM Inicial", Demanda::getKmInicial),
			new Coluna("kmFinal", "KM Final", Demanda::getKmFinal),
			new Coluna("objetivo", "Objetivo", d -> d.getObjetivo() != null ? d.getObjetivo().getDescricao() : null),
			new Coluna("status", "Status", d -> d.getStatusInfo() != null ? d.getStatusInfo().getDescricao() : null),
			new Coluna("publica", "Tipo Demanda", d -> d.getDemandaPublica() == null ? null : d.getDemandaPublica() == 1 ? "Pública" : "Privada"),
			new Coluna("trecho", "Trecho", d -> d.getTrecho() != null ? d.getTrecho().getDescricao() : null),
			new Coluna("cronograma", "Cronograma", Demanda::getPrazoDemanda),
			new Coluna("valor", "Valor", Demanda::getValorDemanda),
			new Coluna("indicePriorizacaoGlobal", "Índice priorização", Demanda::getIndicePriorizacaoGlobal),
			new Coluna("justificativa", "Justificativa", Demanda::getJustificativa),
			new Coluna("areaEmpresa", "Área Resp.", d -> d.getAreaEmpresa() != null ? d.getAreaEmpresa().getDescricao() : null),
			new Coluna("responsavelArea", "Responsável Resp.", d -> d.getResponsavelArea() != null ? d.getResponsavelArea().getNome() : null),
			new Coluna("observacoes", "Observação", Demanda::getObservacoes),
			new Coluna("latitudeInicial", "Latitude inicial", Demanda::getLatitudeInicial),
			new Coluna("latitudeFinal", "Latitude final", Demanda::getLatitudeFinal),
			new Coluna("longitudeInicial", "Longitude inicial", Demanda::getLongitudeInicial),
			new Coluna("longitudeFinal", "Longitude final", Demanda::getLongitudeFinal));

	/**
	 * An IOException is logged, not thrown, and null is returned, as executePDF does.
	 */
	public byte[] executeXLS(List<Demanda> demandas, List<String> preferencias) {
		logger.debug("Gerando XLS de demandas");
		// The workbook is fully built before writing; try-with-resources closes it after the
		// write, also on failure.
		Workbook wb = internalExecuteXLS(demandas, preferencias);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try (wb) {
			wb.write(baos);
			baos.flush();
		} catch (IOException ioExc) {
			logger.error("IOExc", ioExc);
			return null;
		}
		return baos.toByteArray();
	}

	/**
	 * The same columns as the Excel, on landscape A4 in the standard font, so no font is read from
	 * the company's repository; idEmpresa is kept for the callers. Returns null after an
	 * IOException, which is logged.
	 */
	public byte[] executePDF(Integer idEmpresa, List<Demanda> demandas, List<String> preferencias) {
		try {
			prefCampos = preferencias;
			List<Coluna> colunas = colunas();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			PdfDocument pdfDocto = new PdfDocument(new PdfWriter(baos));
			pdfDocto.setDefaultPageSize(PageSize.A4.rotate());
			Document doc = new Document(pdfDocto);
			// Keeps the column count at least one when no column is selected, so the table can
			// still be built; it then gets no cells.
			Table table = new Table(Math.max(1, colunas.size()));
			table.setFontSize(7);
			for (Coluna col : colunas) {
				// Headers are 8 points over the table's 7-point body.
				table.addCell(new com.itextpdf.layout.element.Cell(1, 1).add(new Paragraph(col.titulo()).setFontSize(8)));
			}
			if (demandas != null) {
				for (Demanda demanda : demandas) {
					for (Coluna col : colunas) {
						// Cells are added row by row, so each demanda fills exactly colunas.size()
						// cells and the table wraps to the next row by itself.
						Object valor = col.valor().apply(demanda);
						table.addCell(new com.itextpdf.layout.element.Cell(1, 1).add(new Paragraph(valor != null ? valor.toString() : "")));
					}
				}
			}
			doc.add(table);
			// Closing the document finishes the PDF into baos; the bytes are complete only after
			// this.
			doc.close();
			baos.flush();
			return baos.toByteArray();
		} catch (IOException ioExc) {
			logger.error("IOExc", ioExc);
		}
		return null;
	}

	/**
	 * Filters COLUNAS through hasColumn, keeping COLUNAS order: preferences ["valor", "data"] give
	 * Data then Valor, not the listed order.
	 */
	private List<Coluna> colunas() {
		List<Coluna> colunas = new ArrayList<>();
		for (Coluna col : COLUNAS) {
			if (hasColumn(col.campo())) {
				colunas.add(col);
			}
		}
		return colunas;
	}

	private Workbook internalExecuteXLS(List<Demanda> demandas, List<String> preferencias) {
		// keeps 100 rows in memory
		Workbook wb = new SXSSFWorkbook(100);
		// prefCampos must be set before colunas() reads it.
		prefCampos = preferencias;
		List<Coluna> colunas = colunas();

		// One regular and one bold font of the same face and size; the base style centres and
		// wraps text, with thin grey borders on all four sides.
		Font fontBase = wb.createFont();
		fontBase.setFontHeightInPoints((short) 11);
		fontBase.setFontName("Calibri");
		Font fontHeader = wb.createFont();
		fontHeader.setFontHeightInPoints((short) 11);
		fontHeader.setFontName("Calibri");
		fontHeader.setBold(true);

		CellStyle styleBase = wb.createCellStyle();
		styleBase.setFont(fontBase);
		styleBase.setAlignment(HorizontalAlignment.CENTER);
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

		// Style para o header
		CellStyle styleHead = wb.createCellStyle();
		// The header copies every base setting, then swaps in the bold font and a solid light grey
		// fill; the cast holds because a streaming workbook hands out XSSF styles.
		styleHead.cloneStyleFrom(styleBase);
		styleHead.setFont(fontHeader);
		((XSSFCellStyle) styleHead).setFillForegroundColor(new XSSFColor(new Color(198, 198, 198), new DefaultIndexedColorMap()));
		styleHead.setFillPattern(FillPatternType.SOLID_FOREGROUND);

		Sheet sheet = wb.createSheet("Demandas");
		sheet.setDisplayGridlines(false);
		sheet.setPrintGridlines(false);

		// Row 0 holds the headers, one data row per demanda follows.
		Row row = sheet.createRow(0);
		int idxCell = 0;
		for (Coluna col : colunas) {
			Cell cell = row.createCell(idxCell++);
			cell.setCellStyle(styleHead);
			cell.setCellValue(col.titulo());
		}
		// Pre-incremented, so the first demanda lands in row 1, under the headers.
		int idxRow = 0;
		if (demandas != null) {
			for (Demanda demanda : demandas) {
				row = sheet.createRow(++idxRow);
				idxCell = 0;
				for (Coluna col : colunas) {
					// Created and styled even when the value is null, so empty cells keep borders.
					Cell cell = row.createCell(idxCell++);
					cell.setCellStyle(styleBase);
					Object valor = col.valor().apply(demanda);
					// Numbers are stored as doubles, so the spreadsheet can sum and sort them: a
					// KM of 12 becomes the numeric cell 12.0. Strings such as the formatted date
					// stay text, and a null value leaves the styled cell empty.
					if (valor instanceof Number) {
						cell.setCellValue(((Number) valor).doubleValue());
					} else if (valor != null) {
						cell.setCellValue(valor.toString());
					}
				}
			}
		}
		for (int i = 0; i < colunas.size(); i++) {
			// Widths are in 1/256ths of a character, so 6000 is about 23 characters for every
			// column.
			sheet.setColumnWidth(i, 6000);
		}
		return wb;
	}

	/**
	 * A null or empty column name is never shown. A null or empty preference list shows every
	 * column. Otherwise only the listed names are shown.
	 */
	public Boolean hasColumn(String coluna) {
		if (coluna == null || coluna.isEmpty())
			return false;
		if (prefCampos == null || prefCampos.isEmpty())
			return true;
		// An exact, case-sensitive match against the campo names of COLUNAS, such as "kmInicial",
		// not against the header text.
		return prefCampos.contains(coluna);
	}
}
