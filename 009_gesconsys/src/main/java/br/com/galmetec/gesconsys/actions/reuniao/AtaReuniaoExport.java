/*
 * Builds a meeting-minutes spreadsheet with Apache POI and returns it either as XLSX bytes or
 * converted into a landscape A4 PDF through iText. Both public exports first call
 * internalExecuteXLS, which fills one sheet from the meeting record, its participant list and its
 * attachment list, using styles that createStyles puts into the shared cellStyles map. executeXls
 * writes that workbook straight to a byte array. executePdf instead walks the same workbook cell
 * by cell into an iText table, with Tahoma fonts from the company repository and a page header
 * that carries the company logo. createLogomarca builds that logo, and closeAfterError releases
 * the workbook and the PDF document when the conversion throws an IOException.
 */
package br.com.galmetec.gesconsys.actions.reuniao;

import br.com.galmetec.gesconsys.beans.core.TipoRefCode;
import br.com.galmetec.gesconsys.beans.relacoes.RegistroReuniao;
import br.com.galmetec.gesconsys.beans.relacoes.RegistroReuniaoAnexo;
import br.com.galmetec.gesconsys.beans.relacoes.RegistroReuniaoParticipante;
import br.com.galmetec.gesconsys.business.CoreService;
import br.com.galmetec.gesconsys.ged.business.GedService;
import br.com.galmetec.gesconsys.reports.HeaderPageEvent;

import com.itextpdf.io.image.ImageDataFactory;
import com.itextpdf.kernel.font.PdfFont;
import com.itextpdf.kernel.font.PdfFontFactory;
import com.itextpdf.kernel.geom.PageSize;
import com.itextpdf.kernel.pdf.PdfDocument;
import com.itextpdf.kernel.pdf.PdfWriter;
import com.itextpdf.layout.Document;
import com.itextpdf.layout.element.AreaBreak;
import com.itextpdf.layout.element.Image;
import com.itextpdf.layout.element.Paragraph;
import com.itextpdf.layout.element.Table;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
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
import org.apache.poi.ss.util.RegionUtil;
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
 * Spring bean shared by all callers; both exports go through the synchronized internalExecuteXLS,
 * so one workbook at a time rebuilds and uses the instance-level style map.
 */
@Component
public class AtaReuniaoExport {

	/**
	 * Used only by createLogomarca, to get the company repository path and the logo file name
	 * stored as a reference value.
	 */
	@Autowired
	private CoreService coreService;

	/**
	 * Supplies the Tahoma regular and bold font files from the company repository for the PDF
	 * export.
	 */
	@Autowired
	private GedService gedService;
	
	private Logger logger = LoggerFactory.getLogger(AtaReuniaoExport.class);

	/**
	 * Column filter read only by hasColumn; a null or empty list makes hasColumn accept every
	 * non-empty column name.
	 */
	private List<String> prefCampos;

	/**
	 * Style name to CellStyle for the workbook being built; createStyles refills it for every
	 * workbook, because a POI style belongs to the workbook that created it.
	 */
	private Map<String, CellStyle> cellStyles = new HashMap<String, CellStyle>();

	/**
	 * Private, so other classes cannot build an instance with new.
	 */
	private AtaReuniaoExport() {

	}

	/**
	 * Returns the spreadsheet as XLSX bytes; the sheet layout is described on internalExecuteXLS.
	 */
	public byte[] executeXls(RegistroReuniao reuniao, List<RegistroReuniaoParticipante> participantes,
			List<RegistroReuniaoAnexo> anexos) {
		logger.debug("Gerando XLS da ata de reuniões");
		Workbook wb = internalExecuteXLS(reuniao, participantes, anexos);

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			// The write has to finish before close(), because the streaming workbook copies its
			// buffered and flushed rows into the stream during write.
			wb.write(baos);
			baos.flush();
			wb.close();
		} catch (IOException ioExc) {
			logger.error("IOExc", ioExc);
		}
		// When an IOException is thrown, the error is only logged and whatever bytes reached the
		// buffer are returned, possibly an empty array; executePdf returns null in the same
		// situation.
		return baos.toByteArray();
	}

	/**
	 * Lays out the sheet top to bottom: title block, subject, general data box, participants
	 * table, attachments table, then observation and complement boxes. POI row indexes are 0-based
	 * but the A1 strings used for merges are 1-based, so row index n appears as row n+1 in every
	 * format string below. Synchronized because each call overwrites the shared cellStyles map.
	 */
	private synchronized Workbook internalExecuteXLS(RegistroReuniao reuniao, List<RegistroReuniaoParticipante> participantes,
			List<RegistroReuniaoAnexo> anexos) {
		// Streaming workbook that keeps only the latest 100 rows in memory; older rows go to a
		// temporary file and are then out of reach of getRow and of the row iterator.
		Workbook wb = new SXSSFWorkbook(100);
		// Must run before any cellStyles.get below, or the lookups return null or styles from an
		// earlier workbook.
		createStyles(wb);
		Sheet sheet = wb.createSheet("Ata de Reuniões");

		// Remove as linhas de grade
		sheet.setDisplayGridlines(false);
		sheet.setPrintGridlines(false);

		// Rows 0 to 2 are created up front so that getRow can fill the title block, the logo area
		// and the date/time column across those three rows.
		sheet.createRow(0);
		sheet.createRow(1);
		sheet.createRow(2);
		Row row = sheet.getRow(0);
		// Cell B1 is created here but styled later, after B2 and B3, once row points back to row
		// 0.
		Cell cell = row.createCell(1);

		cell = sheet.getRow(1).createCell(1);
		cell.setCellStyle(cellStyles.get("styleBase"));

		cell = sheet.getRow(2).createCell(1);
		cell.setCellStyle(cellStyles.get("styleBase"));

		// Célula B1
		cell = row.getCell(1);
		cell.setCellStyle(cellStyles.get("styleBase"));
		// B1:C3 covers row indexes 0 to 2 and columns 1 to 2. fillBorderRangeAddr draws the frame
		// on the edge cells, because a style on B1 alone would only border B1.
		CellRangeAddress rangeAddr = CellRangeAddress.valueOf(String.format("B%d:C%d", 1, 3));
		sheet.addMergedRegion(rangeAddr);
		fillBorderRangeAddr(rangeAddr, sheet);

		// Célula D1
		cell = row.createCell(3);
		cell.setCellStyle(cellStyles.get("styleHeadCenter"));
		cell.setCellValue("Ata de Reunião");
		// The title spans D1:G3 in the 26-point bold dark-blue style, centred both ways across the
		// merged block.
		rangeAddr = CellRangeAddress.valueOf(String.format("D%d:G%d", 1, 3));
		sheet.addMergedRegion(rangeAddr);
		fillBorderRangeAddr(rangeAddr, sheet);

		// Célula H1
		cell = row.createCell(7);
		cell.setCellStyle(cellStyles.get("styleBaseLeft"));
		cell.setCellValue("Data:");

		cell = row.createCell(8);
		cell.setCellStyle(cellStyles.get("styleDataBord"));
		cell.setCellValue(reuniao.getDataInteracao());

		// Célula H2
		row = sheet.getRow(1);
		cell = row.createCell(7);
		cell.setCellStyle(cellStyles.get("styleBaseLeft"));
		cell.setCellValue("Hora início:");

		cell = row.createCell(8);
		cell.setCellStyle(cellStyles.get("styleBorderRight"));
		// I2 and I3 take the start and end times with plain border styles, so they get no date
		// format.
		cell.setCellValue(reuniao.getInicio());

		// Célula H3
		row = sheet.getRow(2);
		cell = row.createCell(7);
		cell.setCellStyle(cellStyles.get("styleBorderBottom"));
		cell.setCellValue("Hora fim:");

		cell = row.createCell(8);
		cell.setCellStyle(cellStyles.get("styleBorderBottomRight"));
		cell.setCellValue(reuniao.getTermino());

		// B5 Assunto
		row = sheet.createRow(4);
		// The subject goes into row index 4 and is merged as B5:I6. That merge also covers row
		// index 5, which is never created.
		cell = row.createCell(1);
		cell.setCellStyle(cellStyles.get("styleAssunto"));
		cell.setCellValue(String.format("Assunto: %s", reuniao.getAssunto()));
		rangeAddr = CellRangeAddress.valueOf(String.format("B%d:I%d", 5, 6));
		sheet.addMergedRegion(rangeAddr);
		fillBorderRangeAddr(rangeAddr, sheet);

		// Informacoes Gerais
		row = sheet.createRow(7);
		// Row height is in twentieths of a point, so 400 gives 20 points; 500 and 750 below give
		// 25 and 37.5 points.
		row.setHeight((short) 400);

		cell = row.createCell(1);
		cell.setCellStyle(cellStyles.get("styleHead1"));
		cell.setCellValue("Geral");
		// The header text sits in B8 and the merge stretches its navy fill across columns B to I.
		sheet.addMergedRegion(CellRangeAddress.valueOf(String.format("B%d:I%d", 8, 8)));

		// Célula ---------------------------------------------------------- row-8
		row = sheet.createRow(8);
		cell = row.createCell(1);
		cell.setCellStyle(cellStyles.get("styleBorderLeft"));
		cell.setCellValue("");
		cell = row.createCell(2);
		cell.setCellStyle(cellStyles.get("styleBaseNegrito"));
		cell.setCellValue("Empresa (concessionária):");
		cell = row.createCell(3);
		cell.setCellStyle(cellStyles.get("styleBaseLeft"));
		// getEmpresa() has to be non-null here; unlike user, entity and area below, it is
		// dereferenced without a check.
		cell.setCellValue(reuniao.getEmpresa().getRazaoSocial());

		cell = row.createCell(5);
		cell.setCellStyle(cellStyles.get("styleBaseNegrito"));
		cell.setCellValue("Local da reunião:");

		cell = row.createCell(6);
		cell.setCellStyle(cellStyles.get("styleBaseLeft"));
		cell.setCellValue(reuniao.getLocal());

		cell = row.createCell(8);
		cell.setCellStyle(cellStyles.get("styleBorderRight"));

		row = sheet.createRow(9);
		cell = row.createCell(1);
		cell.setCellStyle(cellStyles.get("styleBorderLeft"));
		cell.setCellValue("");
		cell = row.createCell(2);
		cell.setCellStyle(cellStyles.get("styleBaseNegrito"));
		cell.setCellValue("Cargo:");
		cell = row.createCell(3);
		cell.setCellStyle(cellStyles.get("styleBaseLeft"));
		// With no user, the Cargo cell stays blank but keeps its style, so the box still lines up.
		if (reuniao.getUsuario() != null) {
			cell.setCellValue(reuniao.getUsuario().getCargo());
		}

		cell = row.createCell(5);
		cell.setCellStyle(cellStyles.get("styleBaseNegrito"));
		cell.setCellValue("Órgão / Entidade:");

		cell = row.createCell(6);
		cell.setCellStyle(cellStyles.get("styleBaseLeft"));
		if (reuniao.getEntidade() != null) {
			cell.setCellValue(reuniao.getEntidade().getNome());
		}

		cell = row.createCell(8);
		cell.setCellStyle(cellStyles.get("styleBorderRight"));

		row = sheet.createRow(10);
		cell = row.createCell(1);
		cell.setCellStyle(cellStyles.get("styleBorderLeft"));
		cell.setCellValue("");
		cell = row.createCell(2);
		cell.setCellStyle(cellStyles.get("styleBaseNegrito"));
		cell.setCellValue("Área / Departamento:");
		cell = row.createCell(3);
		cell.setCellStyle(cellStyles.get("styleBaseLeft"));
		if (reuniao.getArea() != null) {
			cell.setCellValue(reuniao.getArea().getDescricao());
		}
		cell = row.createCell(8);
		cell.setCellStyle(cellStyles.get("styleBorderRight"));

		// The last row of the box closes it: bottom-left corner in B, bottom border across E to H,
		// bottom-right corner in I.
		row = sheet.createRow(11);
		cell = row.createCell(1);
		cell.setCellStyle(cellStyles.get("styleBorderBottomLeft"));
		cell = row.createCell(2);
		cell.setCellStyle(cellStyles.get("styleBaseNegrito"));
		cell.setCellValue("Email:");
		cell = row.createCell(3);
		cell.setCellStyle(cellStyles.get("styleBaseLeft"));
		if (reuniao.getUsuario() != null) {
			cell.setCellValue(reuniao.getUsuario().getEmail());
		}

		cell = row.createCell(4);
		cell.setCellStyle(cellStyles.get("styleBorderBottom"));

		cell = row.createCell(5);
		cell.setCellStyle(cellStyles.get("styleBorderBottom"));

		cell = row.createCell(6);
		cell.setCellStyle(cellStyles.get("styleBorderBottom"));

		cell = row.createCell(7);
		cell.setCellStyle(cellStyles.get("styleBorderBottom"));

		cell = row.createCell(8);
		cell.setCellStyle(cellStyles.get("styleBorderBottomRight"));

		// Row index 12 gets top borders under columns C and D only.
		row = sheet.createRow(12);
		cell = row.createCell(2);
		cell.setCellStyle(cellStyles.get("styleBorderTop"));

		cell = row.createCell(3);
		cell.setCellStyle(cellStyles.get("styleBorderTop"));

		// Participantes
		row = sheet.createRow(14);
		row.setHeight((short) 400);

		cell = row.createCell(1);
		cell.setCellStyle(cellStyles.get("styleHead1"));
		cell.setCellValue("Participantes");
		sheet.addMergedRegion(CellRangeAddress.valueOf(String.format("B%d:I%d", 15, 15)));

		// Column header row, index 15. The cells hidden by the C:D and G:H merges are still
		// created with styleHead2, so the navy fill covers the whole merged width.
		row = sheet.createRow(15);
		cell = row.createCell(1);
		cell.setCellStyle(cellStyles.get("styleHead2"));
		cell.setCellValue(" ");
		cell = row.createCell(2);
		cell.setCellStyle(cellStyles.get("styleHead2"));
		cell.setCellValue("Nome");
		sheet.addMergedRegion(CellRangeAddress.valueOf(String.format("C%d:D%d", 16, 16)));
		cell = row.createCell(3);
		cell.setCellStyle(cellStyles.get("styleHead2"));
		cell.setCellValue("");
		cell = row.createCell(4);
		cell.setCellStyle(cellStyles.get("styleHead2"));
		cell.setCellValue("Tipo/Empresa");
		cell = row.createCell(5);
		cell.setCellStyle(cellStyles.get("styleHead2"));
		cell.setCellValue("Área / Departamento");
		cell = row.createCell(6);
		cell.setCellStyle(cellStyles.get("styleHead2"));
		cell.setCellValue("Cargo");
		sheet.addMergedRegion(CellRangeAddress.valueOf(String.format("G%d:H%d", 16, 16)));
		cell = row.createCell(7);
		cell.setCellStyle(cellStyles.get("styleHead2"));
		cell.setCellValue("");
		cell = row.createCell(8);
		cell.setCellStyle(cellStyles.get("styleHead2"));
		cell.setCellValue("E-mail");

		// idxRow starts at the header row index 15, so the first participant lands on index 16.
		// count numbers the participants from 1 in column B.
		int idxRow = 15, idxCell = 2, idxMerge = 0, count = 0;
		for (RegistroReuniaoParticipante part : participantes) {
			idxRow++;
			row = sheet.createRow(idxRow);
			// idxMerge turns the 0-based row into its A1 number: for idxRow 16 the merges read
			// C17:D17 and G17:H17.
			idxMerge = idxRow;
			idxMerge++;
			idxCell = 2;
			count++;

			cell = row.createCell(1);
			cell.setCellStyle(cellStyles.get("styleBase"));
			cell.setCellValue(count);
			cell = row.createCell(idxCell++);
			cell.setCellStyle(cellStyles.get("styleBase"));
			cell.setCellValue(part.getNome());
			sheet.addMergedRegion(CellRangeAddress.valueOf(String.format("C%d:D%d", idxMerge, idxMerge)));

			cell = row.createCell(idxCell++);
			cell.setCellStyle(cellStyles.get("styleBase"));
			cell.setCellValue("");
			cell = row.createCell(idxCell++);
			cell.setCellStyle(cellStyles.get("styleBase"));
			// Type 'C' maps to Colaborador, 'E' to Entidade and 'T' to the company name. Any other
			// value leaves the cell blank, and getTipo() has to be non-null.
			if (part.getTipo().equals('C')) {
				cell.setCellValue("Colaborador");
			}
			if (part.getTipo().equals('E')) {
				cell.setCellValue("Entidade");
			}
			// For a 'T' participant with a null or empty company name, the cell shows Terceiros.
			if (part.getTipo().equals('T')) {
				String nomeEmpresa = part.getNomeEmpresa();
				if (nomeEmpresa == null || nomeEmpresa.isEmpty())
					nomeEmpresa = "Terceiros";
				cell.setCellValue(nomeEmpresa);
			}

			cell = row.createCell(idxCell++);
			cell.setCellStyle(cellStyles.get("styleBase"));
			cell.setCellValue(part.getDescricaoArea());

			cell = row.createCell(idxCell++);
			cell.setCellStyle(cellStyles.get("styleBase"));
			cell.setCellValue(part.getCargo());
			sheet.addMergedRegion(CellRangeAddress.valueOf(String.format("G%d:H%d", idxMerge, idxMerge)));

			cell = row.createCell(idxCell++);
			cell.setCellStyle(cellStyles.get("styleBase"));
			cell.setCellValue("");

			cell = row.createCell(idxCell++);
			cell.setCellStyle(cellStyles.get("styleBase"));
			cell.setCellValue(part.getEmail());
		}

		// Anexos
		// Controle de colunas para a tabela => resetar o idxCell toda vez que a tabela
		// reinicia
		// Junto da posicao do cabecalho de colunas => caso tenha merge de Celula o
		// idxCell deve ser incrementado
		// caso n, se mantem. Ajuste especifico para novas colunas
		idxRow = 16 + participantes.size();
		// The last participant sits at index 15 + size, so this line leaves one blank row. With
		// two participants they use indexes 16 and 17, row 18 stays empty, and the Anexos header
		// lands at 19, merged as B20:I20. With no participants the header lands at 17.
		idxRow++;
		idxMerge = idxRow;
		row = sheet.createRow(idxRow);
		row.setHeight((short) 400);
		idxMerge++;

		cell = row.createCell(1);
		cell.setCellStyle(cellStyles.get("styleHead1"));
		cell.setCellValue("Anexos");
		sheet.addMergedRegion(CellRangeAddress.valueOf(String.format("B%d:I%d", idxMerge, idxMerge)));

		// Moves past the Anexos header row, so the column headers follow it with no gap.
		idxRow++;

		// From here on, createRow(idxRow++) leaves idxRow equal to the A1 number of the row just
		// created, which is why the merges use idxRow without adding 1.
		row = sheet.createRow(idxRow++);
		idxMerge = idxRow;
		cell = row.createCell(1);
		cell.setCellStyle(cellStyles.get("styleHead2"));
		cell.setCellValue("Arquivo");
		idxMerge++;
		sheet.addMergedRegion(CellRangeAddress.valueOf(String.format("B%d:D%d", idxRow, idxRow)));

		cell = row.createCell(2);
		cell.setCellStyle(cellStyles.get("styleHead2"));
		cell.setCellValue("");
		cell = row.createCell(3);
		cell.setCellStyle(cellStyles.get("styleHead2"));
		cell.setCellValue("");

		cell = row.createCell(4);
		cell.setCellStyle(cellStyles.get("styleHead2"));
		cell.setCellValue("Descrição");
		sheet.addMergedRegion(CellRangeAddress.valueOf(String.format("E%d:F%d", idxRow, idxRow)));

		cell = row.createCell(5);
		cell.setCellStyle(cellStyles.get("styleHead2"));
		cell.setCellValue("");
		cell = row.createCell(6);
		cell.setCellStyle(cellStyles.get("styleHead2"));
		cell.setCellValue("Data/Hora Upload");

		cell = row.createCell(7);
		cell.setCellStyle(cellStyles.get("styleHead2"));
		rangeAddr = CellRangeAddress.valueOf(String.format("G%d:H%d", idxRow, idxRow));
		sheet.addMergedRegion(rangeAddr);
		fillBorderRangeAddr(rangeAddr, sheet);

		cell = row.createCell(8);
		cell.setCellStyle(cellStyles.get("styleHead2"));
		cell.setCellValue("Anexo");

		for (RegistroReuniaoAnexo anx : anexos) {
			// One row per attachment. getAnexo() has to be non-null. Name, description and upload
			// date are merged over B:D, E:F and G:H, and the extension goes in I.
			row = sheet.createRow(idxRow++);

			idxCell = 1;
			cell = row.createCell(idxCell++);
			cell.setCellStyle(cellStyles.get("styleBase"));
			cell.setCellValue(anx.getAnexo().getNome());
			sheet.addMergedRegion(CellRangeAddress.valueOf(String.format("B%d:D%d", idxRow, idxRow)));

			cell = row.createCell(idxCell++);
			cell.setCellStyle(cellStyles.get("styleBase"));
			cell.setCellValue("");
			cell = row.createCell(idxCell++);
			cell.setCellStyle(cellStyles.get("styleBase"));
			cell.setCellValue("");

			cell = row.createCell(idxCell++);
			cell.setCellStyle(cellStyles.get("styleBase"));
			cell.setCellValue(anx.getAnexo().getDescricao());
			sheet.addMergedRegion(CellRangeAddress.valueOf(String.format("E%d:F%d", idxRow, idxRow)));

			cell = row.createCell(idxCell++);
			cell.setCellStyle(cellStyles.get("styleBase"));
			cell.setCellValue("");

			cell = row.createCell(idxCell++);
			// styleData shows the upload time as dd/MM/yyyy when it is stored as a date value.
			cell.setCellStyle(cellStyles.get("styleData"));
			cell.setCellValue(anx.getAnexo().getDatHorUpload());
			sheet.addMergedRegion(CellRangeAddress.valueOf(String.format("G%d:H%d", idxRow, idxRow)));

			cell = row.createCell(idxCell++);
			cell.setCellStyle(cellStyles.get("styleBase"));
			cell.setCellValue("");

			cell = row.createCell(idxCell++);
			cell.setCellStyle(cellStyles.get("styleBase"));
			cell.setCellValue(anx.getAnexo().getExtensao());
		}

		// Leaves one blank row after the attachments. Example: the last attachment at index 21
		// leaves idxRow at 22, this makes it 23, and the Observações label row becomes index 23,
		// merged as B24:I24.
		idxRow++;
		row = sheet.createRow(idxRow++);
		row.setHeight((short) 500);
		cell = row.createCell(1);
		rangeAddr = CellRangeAddress.valueOf(String.format("B%d:I%d", idxRow, idxRow));
		sheet.addMergedRegion(rangeAddr);
		fillBorderRangeAddr(rangeAddr, sheet);
		cell.setCellStyle(cellStyles.get("styleObs"));
		cell.setCellValue("Observações:");

		row = sheet.createRow(idxRow++);
		row.setHeight((short) 750);
		cell = row.createCell(1);
		cell.setCellStyle(cellStyles.get("styleObs"));
		cell.setCellValue((reuniao.getObservacao()));
		// Java evaluates format arguments left to right, so both read the old idxRow, giving a
		// one-row merge such as B25:I25, and idxRow is incremented afterwards.
		rangeAddr = CellRangeAddress.valueOf(String.format("B%d:I%d", idxRow, idxRow++));
		sheet.addMergedRegion(rangeAddr);
		fillBorderRangeAddr(rangeAddr, sheet);

		// Together with the increment inside the format call above, this leaves two blank rows
		// before the Complemento Ata label.
		idxRow++;
		row = sheet.createRow(idxRow++);
		row.setHeight((short) 500);
		cell = row.createCell(1);
		rangeAddr = CellRangeAddress.valueOf(String.format("B%d:I%d", idxRow, idxRow));
		sheet.addMergedRegion(rangeAddr);
		fillBorderRangeAddr(rangeAddr, sheet);
		cell.setCellStyle(cellStyles.get("styleObs"));
		cell.setCellValue("Complemento Ata:");

		row = sheet.createRow(idxRow++);
		row.setHeight((short) 750);
		cell = row.createCell(1);
		cell.setCellStyle(cellStyles.get("styleObs"));
		cell.setCellValue((reuniao.getComplementoTxt()));
		rangeAddr = CellRangeAddress.valueOf(String.format("B%d:I%d", idxRow, idxRow++));
		sheet.addMergedRegion(rangeAddr);
		fillBorderRangeAddr(rangeAddr, sheet);

		// Ajustar Largura das colunas
		sheet.setColumnWidth(0, 300);
		// Of the two calls for column A, the later width of 800 applies. Widths are in 1/256ths of
		// a character, so this is about three characters.
		sheet.setColumnWidth(0, 800);

		// Columns B and D keep the default width. D is widened in practice by the C:D merges.
		sheet.setColumnWidth(2, 6000);
		sheet.setColumnWidth(4, 6000);
		sheet.setColumnWidth(5, 7000);
		sheet.setColumnWidth(6, 6000);
		sheet.setColumnWidth(7, 7000);
		sheet.setColumnWidth(8, 6000);

		return wb;
	}

	/**
	 * Builds every named style for wb and stores it in cellStyles, replacing the entries of any
	 * earlier workbook. All borders use thin grey-50% lines.
	 */
	private void createStyles(Workbook wb) {
		// Needed only by the XSSFColor that gives the section headers their navy fill.
		IndexedColorMap idxColor = new DefaultIndexedColorMap();

		// Fontes
		Font fontBase = wb.createFont();
		// Six fonts: 11-point base, bold 11-point labels, 26-point bold dark-blue title, white
		// 11-point and 12-point for navy headers, and 14-point for the subject and observation
		// text.
		fontBase.setFontHeightInPoints((short) 11);
		fontBase.setFontName("Calibri");

		Font fontHeader = wb.createFont();
		fontHeader.setFontHeightInPoints((short) 11);
		fontHeader.setFontName("Calibri");
		fontHeader.setBold(true);

		Font fontAta = wb.createFont();
		fontAta.setFontHeightInPoints((short) 26);
		fontAta.setFontName("Calibri");
		fontAta.setBold(true);
		fontAta.setColor(IndexedColors.DARK_BLUE.index);

		Font fontBaseHeader = wb.createFont();
		fontBaseHeader.setFontHeightInPoints((short) 11);
		fontBaseHeader.setFontName("Calibri");
		fontBaseHeader.setColor(IndexedColors.WHITE.index);

		Font fontHead1 = wb.createFont();
		fontHead1.setFontHeightInPoints((short) 12);
		fontHead1.setFontName("Calibri");
		fontHead1.setColor(IndexedColors.WHITE.index);

		Font fontAssunto = wb.createFont();
		fontAssunto.setFontHeightInPoints((short) 14);
		fontAssunto.setFontName("Calibri");

		// Bordas
		CellStyle styleBorderCinza = wb.createCellStyle();
		// A four-sided thin grey frame, used here only as the starting point that styleHead1
		// clones.
		styleBorderCinza.setBorderBottom(BorderStyle.THIN);
		styleBorderCinza.setBottomBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
		styleBorderCinza.setBorderLeft(BorderStyle.THIN);
		styleBorderCinza.setLeftBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
		styleBorderCinza.setBorderRight(BorderStyle.THIN);
		styleBorderCinza.setRightBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
		styleBorderCinza.setBorderTop(BorderStyle.THIN);
		styleBorderCinza.setTopBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
		cellStyles.put("styleBorderCinza", styleBorderCinza);

		// Estilos
		CellStyle styleHead1 = wb.createCellStyle();
		// cloneStyleFrom copies the frame; the font, alignment and fill set next override the
		// copy.
		styleHead1.cloneStyleFrom(styleBorderCinza);
		styleHead1.setFont(fontHead1);
		styleHead1.setAlignment(HorizontalAlignment.LEFT);
		styleHead1.setVerticalAlignment(VerticalAlignment.CENTER);
		styleHead1.setWrapText(true);
		((XSSFCellStyle) styleHead1).setFillForegroundColor(new XSSFColor(new Color(0, 0, 128), idxColor));
		// The navy foreground colour set above shows only with SOLID_FOREGROUND. The cast above
		// works because SXSSFWorkbook hands out XSSF cell styles.
		styleHead1.setFillPattern(FillPatternType.SOLID_FOREGROUND);
		cellStyles.put("styleHead1", styleHead1);

		CellStyle styleHead2 = wb.createCellStyle();
		// Same navy fill and frame as styleHead1, but centred and in 11 points, for the column
		// header rows.
		styleHead2.cloneStyleFrom(styleHead1);
		styleHead2.setFont(fontBaseHeader);
		styleHead2.setAlignment(HorizontalAlignment.CENTER);
		cellStyles.put("styleHead2", styleHead2);

		// Centred, wrapped and framed on all sides; the default for table body cells and for the
		// B1:C3 block.
		CellStyle styleBase = wb.createCellStyle();
		styleBase.setFont(fontBase);
		styleBase.setAlignment(HorizontalAlignment.CENTER);
		styleBase.setWrapText(true);
		styleBase.setVerticalAlignment(VerticalAlignment.CENTER);
		styleBase.setBorderBottom(BorderStyle.THIN);
		styleBase.setBorderLeft(BorderStyle.THIN);
		styleBase.setBorderRight(BorderStyle.THIN);
		styleBase.setBorderTop(BorderStyle.THIN);
		styleBase.setBottomBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
		styleBase.setLeftBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
		styleBase.setRightBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
		styleBase.setTopBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
		cellStyles.put("styleBase", styleBase);

		CellStyle styleBaseLeft = wb.createCellStyle();
		styleBaseLeft.setFont(fontBase);
		styleBaseLeft.setWrapText(true);
		styleBaseLeft.setBorderBottom(BorderStyle.THIN);
		styleBaseLeft.setBorderLeft(BorderStyle.THIN);
		styleBaseLeft.setBorderRight(BorderStyle.THIN);
		styleBaseLeft.setBorderTop(BorderStyle.THIN);
		styleBaseLeft.setBottomBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
		styleBaseLeft.setLeftBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
		styleBaseLeft.setRightBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
		styleBaseLeft.setTopBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
		cellStyles.put("styleBaseLeft", styleBaseLeft);

		CellStyle styleAssunto = wb.createCellStyle();
		styleAssunto.setFont(fontAssunto);
		styleAssunto.setAlignment(HorizontalAlignment.LEFT);
		styleAssunto.setWrapText(true);
		styleAssunto.setVerticalAlignment(VerticalAlignment.CENTER);
		styleAssunto.setBorderBottom(BorderStyle.THIN);
		styleAssunto.setBorderLeft(BorderStyle.THIN);
		styleAssunto.setBorderRight(BorderStyle.THIN);
		styleAssunto.setBorderTop(BorderStyle.THIN);
		styleAssunto.setBottomBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
		styleAssunto.setLeftBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
		styleAssunto.setRightBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
		styleAssunto.setTopBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
		cellStyles.put("styleAssunto", styleAssunto);

		CellStyle styleBaseTop = wb.createCellStyle();
		styleBaseTop.setFont(fontBase);
		styleBaseTop.setWrapText(true);
		styleBaseTop.setBorderBottom(BorderStyle.NONE);
		styleBaseTop.setBorderLeft(BorderStyle.THIN);
		styleBaseTop.setBorderRight(BorderStyle.THIN);
		styleBaseTop.setBorderTop(BorderStyle.THIN);
		styleBaseTop.setBottomBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
		styleBaseTop.setLeftBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
		styleBaseTop.setRightBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
		styleBaseTop.setTopBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
		cellStyles.put("styleBaseTop", styleBaseTop);

		CellStyle styleBaseBot = wb.createCellStyle();
		styleBaseBot.setFont(fontBase);
		styleBaseBot.setWrapText(true);
		styleBaseBot.setBorderBottom(BorderStyle.THIN);
		styleBaseBot.setBottomBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
		styleBaseBot.setBorderLeft(BorderStyle.THIN);
		styleBaseBot.setLeftBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
		styleBaseBot.setBorderRight(BorderStyle.THIN);
		styleBaseBot.setRightBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
		styleBaseBot.setBorderTop(BorderStyle.NONE);
		styleBaseBot.setBottomBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
		cellStyles.put("styleBaseBot", styleBaseBot);

		CellStyle styleTopBot = wb.createCellStyle();
		styleTopBot.setFont(fontBase);
		styleTopBot.setWrapText(true);
		styleTopBot.setBorderBottom(BorderStyle.THIN);
		styleTopBot.setBorderLeft(BorderStyle.NONE);
		styleTopBot.setBorderRight(BorderStyle.NONE);
		styleTopBot.setBorderTop(BorderStyle.THIN);
		styleTopBot.setBottomBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
		styleTopBot.setLeftBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
		styleTopBot.setRightBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
		styleTopBot.setBottomBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
		cellStyles.put("styleBaseBot", styleTopBot);

		CellStyle styleTopBotRight = wb.createCellStyle();
		styleTopBotRight.setFont(fontBase);
		styleTopBotRight.setWrapText(true);
		styleTopBotRight.setBorderBottom(BorderStyle.THIN);
		styleTopBotRight.setBorderLeft(BorderStyle.NONE);
		styleTopBotRight.setBorderRight(BorderStyle.THIN);
		styleTopBotRight.setBorderTop(BorderStyle.THIN);
		styleTopBotRight.setBottomBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
		styleTopBotRight.setLeftBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
		styleTopBotRight.setRightBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
		styleTopBotRight.setBottomBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
		cellStyles.put("styleTopBotRight", styleTopBotRight);

		CellStyle styleBorderLeft = wb.createCellStyle();
		styleBorderLeft.setFont(fontBase);
		styleBorderLeft.setWrapText(true);
		styleBorderLeft.setBorderLeft(BorderStyle.THIN);
		styleBorderLeft.setLeftBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
		cellStyles.put("styleBorderLeft", styleBorderLeft);

		CellStyle styleBorderRight = wb.createCellStyle();
		styleBorderRight.setFont(fontBase);
		styleBorderRight.setWrapText(true);
		styleBorderRight.setBorderRight(BorderStyle.THIN);
		styleBorderRight.setRightBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
		cellStyles.put("styleBorderRight", styleBorderRight);

		CellStyle styleBorderBottom = wb.createCellStyle();
		styleBorderBottom.setFont(fontBase);
		styleBorderBottom.setWrapText(true);
		styleBorderBottom.setBorderBottom(BorderStyle.THIN);
		styleBorderBottom.setBottomBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
		cellStyles.put("styleBorderBottom", styleBorderBottom);

		CellStyle styleBorderBottomLeft = wb.createCellStyle();
		styleBorderBottomLeft.setFont(fontBase);
		styleBorderBottomLeft.setWrapText(true);
		styleBorderBottomLeft.setBorderBottom(BorderStyle.THIN);
		styleBorderBottomLeft.setBorderLeft(BorderStyle.THIN);
		styleBorderBottomLeft.setBottomBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
		styleBorderBottomLeft.setLeftBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
		cellStyles.put("styleBorderBottomLeft", styleBorderBottomLeft);

		CellStyle styleBorderBottomRight = wb.createCellStyle();
		styleBorderBottomRight.setFont(fontBase);
		styleBorderBottomRight.setWrapText(true);
		styleBorderBottomRight.setBorderBottom(BorderStyle.THIN);
		styleBorderBottomRight.setBorderRight(BorderStyle.THIN);
		styleBorderBottomRight.setBottomBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
		styleBorderBottomRight.setRightBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
		cellStyles.put("styleBorderBottomRight", styleBorderBottomRight);

		CellStyle styleBorderTop = wb.createCellStyle();
		styleBorderTop.setFont(fontBase);
		styleBorderTop.setWrapText(true);
		styleBorderTop.setBorderTop(BorderStyle.THIN);
		styleBorderTop.setTopBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
		cellStyles.put("styleBorderTop", styleBorderTop);

		CellStyle styleHeadCenter = wb.createCellStyle();
		styleHeadCenter.setAlignment(HorizontalAlignment.CENTER);
		styleHeadCenter.setVerticalAlignment(VerticalAlignment.CENTER);
		// Title style: the 26-point bold dark-blue font centred in the merged D1:G3 block.
		styleHeadCenter.setFont(fontAta);
		styleHeadCenter.setWrapText(true);
		styleHeadCenter.setBorderBottom(BorderStyle.THIN);
		styleHeadCenter.setBorderLeft(BorderStyle.THIN);
		styleHeadCenter.setBorderRight(BorderStyle.THIN);
		styleHeadCenter.setBorderTop(BorderStyle.THIN);
		styleHeadCenter.setBottomBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
		styleHeadCenter.setLeftBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
		styleHeadCenter.setRightBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
		styleHeadCenter.setBottomBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
		cellStyles.put("styleHeadCenter", styleHeadCenter);

		CellStyle styleAtaLeft = wb.createCellStyle();
		styleAtaLeft.setAlignment(HorizontalAlignment.LEFT);
		styleAtaLeft.setFont(fontAta);
		styleAtaLeft.setWrapText(true);
		styleAtaLeft.setVerticalAlignment(VerticalAlignment.CENTER);
		styleAtaLeft.setBorderBottom(BorderStyle.THIN);
		styleAtaLeft.setBottomBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
		styleAtaLeft.setBorderLeft(BorderStyle.NONE);
		styleAtaLeft.setLeftBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
		styleAtaLeft.setBorderRight(BorderStyle.NONE);
		styleAtaLeft.setRightBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
		styleAtaLeft.setBorderTop(BorderStyle.NONE);
		styleAtaLeft.setTopBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
		cellStyles.put("styleAtaLeft", styleAtaLeft);

		CellStyle styleBaseNegrito = wb.createCellStyle();
		styleBaseNegrito.setFont(fontHeader);
		styleBaseNegrito.setWrapText(true);
		styleBaseNegrito.setBorderBottom(BorderStyle.NONE);
		styleBaseNegrito.setBottomBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
		styleBaseNegrito.setBorderLeft(BorderStyle.NONE);
		styleBaseNegrito.setLeftBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
		styleBaseNegrito.setBorderRight(BorderStyle.NONE);
		styleBaseNegrito.setRightBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
		styleBaseNegrito.setBorderTop(BorderStyle.NONE);
		styleBaseNegrito.setTopBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
		cellStyles.put("styleBaseNegrito", styleBaseNegrito);

		// One DataFormat serves both date styles, and getFormat returns the same index for the
		// same pattern each time.
		DataFormat formatter = wb.createDataFormat();
		CellStyle styleData = wb.createCellStyle();
		styleData.cloneStyleFrom(styleBase);
		styleData.setDataFormat(formatter.getFormat("dd/MM/yyyy"));
		styleData.setAlignment(HorizontalAlignment.CENTER);
		cellStyles.put("styleData", styleData);

		// Used for the meeting date in I1. It keeps only a right border so the cell closes the
		// right edge of the header block.
		CellStyle styleDataBord = wb.createCellStyle();
		styleDataBord.cloneStyleFrom(styleBase);
		styleDataBord.setDataFormat(formatter.getFormat("dd/MM/yyyy"));
		styleDataBord.setAlignment(HorizontalAlignment.LEFT);
		styleDataBord.setBorderBottom(BorderStyle.NONE);
		styleDataBord.setBorderLeft(BorderStyle.NONE);
		styleDataBord.setBorderRight(BorderStyle.THIN);
		styleDataBord.setBorderTop(BorderStyle.NONE);
		styleDataBord.setBottomBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
		styleDataBord.setLeftBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
		styleDataBord.setRightBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
		styleDataBord.setTopBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
		cellStyles.put("styleDataBord", styleDataBord);

		CellStyle styleObs = wb.createCellStyle();
		styleObs.setFont(fontAssunto);
		styleObs.setAlignment(HorizontalAlignment.LEFT);
		styleObs.setWrapText(true);
		// Left-aligned, wrapped 14-point text, justified vertically, for the observation and
		// complement boxes.
		styleObs.setVerticalAlignment(VerticalAlignment.JUSTIFY);
		styleObs.setBorderBottom(BorderStyle.THIN);
		styleObs.setBorderLeft(BorderStyle.THIN);
		styleObs.setBorderRight(BorderStyle.THIN);
		styleObs.setBorderTop(BorderStyle.THIN);
		styleObs.setBottomBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
		styleObs.setLeftBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
		styleObs.setRightBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
		styleObs.setTopBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
		cellStyles.put("styleObs", styleObs);

	}

	/**
	 * Draws a thin border on every edge cell of a merged range. Without it, only the top-left
	 * cell's own style would show a border.
	 */
	private void fillBorderRangeAddr(CellRangeAddress rangeAddress, Sheet sheet) {
		RegionUtil.setBorderTop(BorderStyle.THIN, rangeAddress, sheet);
		RegionUtil.setBorderLeft(BorderStyle.THIN, rangeAddress, sheet);
		RegionUtil.setBorderRight(BorderStyle.THIN, rangeAddress, sheet);
		RegionUtil.setBorderBottom(BorderStyle.THIN, rangeAddress, sheet);
	}

	/**
	 * Returns false for a null or empty name. Otherwise it returns true when prefCampos is null or
	 * empty, or when prefCampos contains the name.
	 */
	public Boolean hasColumn(String coluna) {
		if (coluna != null && !coluna.isEmpty()) {
			if (prefCampos != null && !prefCampos.isEmpty()) {
				if (prefCampos.contains(coluna))
					return true;
				return false;
			} else
				return true;
		} else
			return false;
	}

	/**
	 * Renders the same sheet as a landscape PDF with a logo header. Returns the PDF bytes, or null
	 * if an IOException occurs.
	 */
	public byte[] executePdf(RegistroReuniao reuniao, List<RegistroReuniaoParticipante> participantes,
			List<RegistroReuniaoAnexo> anexos) {
		logger.debug("Gerando PDF da ata de reuniões");
		// Built before the try block so that closeAfterError can release the workbook when the PDF
		// steps fail.
		Workbook wb = internalExecuteXLS(reuniao, participantes, anexos);
		Document doc = null;
		try {
			Integer idEmpresa = reuniao.getId().getIdEmpresa();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();			
			PdfWriter writer = new PdfWriter(baos);
			PdfDocument pdfDocto = new PdfDocument(writer);
			// A4 rotated into landscape, applied to every page the Document adds.
			pdfDocto.setDefaultPageSize(PageSize.A4.rotate());
			doc = new Document(pdfDocto);

			// Fontes para celulas
			File tahomaFile = gedService.getFileFromRepo(idEmpresa, "/reports/fonts", "tahoma.ttf");
			// Both font files come from the company's repository folder /reports/fonts. They are
			// registered under the aliases tahoma and tahomabd, which createRegisteredFont below
			// relies on.
			File tahomaBdFile = gedService.getFileFromRepo(idEmpresa, "/reports/fonts", "tahomabd.ttf");
			PdfFontFactory.register(tahomaFile.getPath(), "tahoma");
			PdfFontFactory.register(tahomaBdFile.getPath(), "tahomabd");

			// The header uses the tahomabd font registered above.
			HeaderPageEvent headerHandler = new HeaderPageEvent(doc, createLogomarca(idEmpresa), "ATA DE REUNIÃO",
					null);
			// Registered under the end-page event name, so the handler runs as each page is
			// finished and draws the title and the logo. createLogomarca may pass null when no
			// logo file is found.
			pdfDocto.addEventHandler("EndPdfPage", headerHandler);

			// Both fonts use the Cp1252 encoding and are embedded when possible. Characters
			// outside that code page cannot be shown with them.
			PdfFont cellFont = PdfFontFactory.createRegisteredFont("tahoma", "Cp1252",
					PdfFontFactory.EmbeddingStrategy.PREFER_EMBEDDED);
			PdfFont cellFontBd = PdfFontFactory.createRegisteredFont("tahomabd", "Cp1252",
					PdfFontFactory.EmbeddingStrategy.PREFER_EMBEDDED);

			// The workbook here has one sheet; an AreaBreak starts a new page only before the
			// second and later sheets.
			int idxSheet = 0;
			Iterator<Sheet> sheetIterator = wb.sheetIterator();
			while (sheetIterator.hasNext()) {
				Sheet sheet = sheetIterator.next();
				if (idxSheet > 0)
					doc.add(new AreaBreak());

				// The table has 13 columns and fills them in the order cells are added.
				// Spreadsheet rows and merges are not kept: each existing cell takes the next free
				// slot, and a new table row starts after every 13 cells.
				Table table = new Table(13);
				Iterator<Row> rowIterator = sheet.iterator();
				while (rowIterator.hasNext()) {
					Row row = rowIterator.next();
					Iterator<Cell> cellIterator = row.cellIterator();
					while (cellIterator.hasNext()) {
						Cell cell = cellIterator.next();
						if (cell == null)
							continue;

						// The placeholder stays for any cell type other than string, blank or
						// numeric, such as boolean or formula.
						String content = "????";
						if (cell.getCellType().equals(CellType.STRING))
							content = cell.getStringCellValue();
						else if (cell.getCellType().equals(CellType.BLANK))
							content = "";
						else if (cell.getCellType().equals(CellType.NUMERIC)) {
							// Numbers are printed with Double.toString, so participant number 1
							// shows as 1.0. A value stored as a date is numeric in the workbook
							// and shows as its serial day number.
							Double numVal = cell.getNumericCellValue();
							content = numVal.toString();
						}

						// Cells from spreadsheet row 0 get the bold font and all other rows the
						// regular one.
						com.itextpdf.layout.element.Cell tableCell = new com.itextpdf.layout.element.Cell(1, 1)
								.add(new Paragraph(content)
										.setFont(row.getRowNum() > 0 ? cellFont : cellFontBd));
						table.addCell(tableCell);
					}
				}

				// The table is wrapped in a paragraph and added once per sheet.
				Paragraph p = new Paragraph();
				p.add(table);
				doc.add(p);
			}

			// doc.close() finishes and writes the PDF into baos; reading the bytes before it would
			// give an incomplete file.
			doc.close();
			wb.close();
			baos.flush();

			return baos.toByteArray();
		} catch (IOException ioExc) {
			logger.error("IOExc", ioExc);
			// Only IOException is caught here; runtime exceptions from iText or POI propagate
			// without this cleanup.
			closeAfterError(doc, wb);
		}
		return null;
	}

	/**
	 * Closes the workbook and then the document, logging each failure so that a failed first close
	 * does not skip the second. It returns at once when the PDF document is already closed.
	 */
	private void closeAfterError(Document doc, Workbook wb) {
		if (doc != null && doc.getPdfDocument().isClosed())
			return;
		try {
			wb.close();
		} catch (IOException ioExc) {
			logger.error("IOExc", ioExc);
		}
		try {
			if (doc != null)
				doc.close();
		} catch (RuntimeException rtExc) {
			logger.error("RuntimeExc", rtExc);
		}
	}

	/**
	 * Loads the company logo as an iText image from <repo>/img/<logo name>. It returns null when
	 * the repository path is null or empty or the file does not exist.
	 */
	private Image createLogomarca(Integer idEmpresa) throws IOException {
		String defPath = coreService.getRepoPath(idEmpresa);
		// The logo file name is stored as a company reference value and is cast to String.
		String logomarca = (String) coreService.getRefValueByName(idEmpresa, TipoRefCode.INFRA_LOGOMARCA);

		if (defPath == null || defPath.isEmpty())
			return null;

		// With repo path /data/1 and reference value logo.png, the path becomes
		// /data/1/img/logo.png on a system whose separator is /.
		StringBuilder logoFile = new StringBuilder();
		logoFile.append(defPath);
		logoFile.append(File.separator);
		logoFile.append("img");
		logoFile.append(File.separator);
		logoFile.append(logomarca);
		if (logoFile.length() == 0)
			return null;

		Path path = Paths.get(logoFile.toString());
		File fileLogo = path.toFile();
		// A missing file yields null rather than an exception, so the header gets no image.
		if (!fileLogo.exists())
			return null;

		BufferedImage img = ImageIO.read(fileLogo);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// The image is re-encoded as JPEG when the full path contains jpg anywhere and as PNG
		// otherwise. The test is case-sensitive, so logo.JPG is written as PNG.
		ImageIO.write(img, logoFile.toString().contains("jpg") ? "jpg" : "png", baos);
		return new Image(ImageDataFactory.create(baos.toByteArray()));
	}

}
