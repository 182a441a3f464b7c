/*
 * Builds summaries of pending correspondence as Apache POI streaming workbooks (.xlsx) and as an
 * iText PDF. executeXLS and executePDF both call internalExecuteXLS, which writes up to three
 * sheets: the user's own list, and the area and sector lists. The area and sector sheets go
 * through internalExportCorrespVO, which executeItemXLS also uses to build a single-category
 * sheet. prepareSheet must run on each new workbook before any row is written, because it fills
 * the instance style fields that the row writers read. executePDF copies the finished sheets cell
 * by cell into iText tables, and closeWorkbook disposes of each workbook once its bytes have been
 * produced.
 */
package br.com.galmetec.gesconsys.actions.geral;

import br.com.galmetec.gesconsys.beans.core.TipoRefCode;
import br.com.galmetec.gesconsys.beans.correspondencia.Correspondencia;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaMobileVO;
import br.com.galmetec.gesconsys.beans.correspondencia.ResumoGeralCorrespondenciaVO;
import br.com.galmetec.gesconsys.business.CoreService;
import br.com.galmetec.gesconsys.business.services.CorrespondenciaService;
import br.com.galmetec.gesconsys.exceptions.BusinessException;
import br.com.galmetec.gesconsys.ged.business.GedService;
import br.com.galmetec.gesconsys.helper.EncodeDecodeURL;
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
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.poi.common.usermodel.HyperlinkType;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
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
 * Spring's default singleton scope means one instance, and so one set of style fields, serves
 * every caller. That is why the two workbook builders are synchronized on this instance.
 */
@Component
public class ResumoCorrespondenciasExport {

	@Autowired
	private CoreService coreService;

	@Autowired
	private GedService gedService;
	
	@Autowired
	private CorrespondenciaService correspondenciaService;

	
	/**
	 * Spring uses this single constructor to supply the correspondence service. The other two
	 * services are injected into their fields after construction, so they cannot be used inside
	 * the constructor.
	 */
	public ResumoCorrespondenciasExport(CorrespondenciaService service) {
		super();
		
		this.correspondenciaService = service;
	}

	private Logger logger = LoggerFactory.getLogger(ResumoCorrespondenciasExport.class);
	
	/**
	 * A cell style belongs to the workbook that created it. prepareSheet replaces all of these for
	 * each new workbook, so they are only valid for the workbook currently being built.
	 */
	private CellStyle styleBorder;
	private CellStyle styleHead;
	private CellStyle styleBase;
	private CellStyle styleData;
	private CellStyle styleLink;
	/**
	 * Each array is indexed by statusPrazoOrdinal (0 to 7). The same position in the three arrays
	 * holds the plain, date-formatted and hyperlink variants of one row fill.
	 */
	private CellStyle[] stylesRow;
	private CellStyle[] stylesRowDate;
	private CellStyle[] stylesRowLink;
	
	/**
	 * Returns the .xlsx bytes of the full summary. webAppCtx is the base URL used for the links in
	 * the ID cells; null or empty means no links. If writing throws an IOException, the error is
	 * logged and whatever bytes reached the buffer are returned.
	 */
	public byte[] executeXLS(ResumoGeralCorrespondenciaVO resumo, String webAppCtx) {
		
		logger.debug("Iniciando executeXLS...");
		
		Workbook wb = internalExecuteXLS(resumo, webAppCtx);
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		try {
			
			wb.write(baos);
			baos.flush();
			
			
		} catch(IOException ioExc) {
			logger.error("IOExc", ioExc);
		} finally {
			// Because this runs in finally, the workbook's temporary files are removed even when
			// writing fails.
			closeWorkbook(wb);
		}
		
		return baos.toByteArray();
	}
	
	// dispose() comes first: it writes out the rows still in memory and deletes the temporary
	// files while their writers are open, so close() finds nothing left to flush.
	private void closeWorkbook(Workbook wb) {
		((SXSSFWorkbook) wb).dispose();
		try {
			wb.close();
		} catch (IOException ioExc) {
			logger.error("IOExc", ioExc);
		}
	}
	
	private void prepareSheet(Workbook wb) {
		
		// One colour map serves every XSSFColor created below. Colours are given as RGB values
		// rather than palette indexes, which is why the casts to XSSFCellStyle are needed.
		IndexedColorMap idxColor = new DefaultIndexedColorMap();
		
		Font fontBase = wb.createFont();
		fontBase.setFontHeightInPoints((short)11);
		fontBase.setFontName("Calibri");
		
		// The header font differs from the base font only in being bold and white, so it stands
		// out on the header fill.
		Font fontHeader = wb.createFont();
		fontHeader.setFontHeightInPoints((short)11);
		fontHeader.setFontName("Calibri");
		fontHeader.setBold(true);
		fontHeader.setColor(IndexedColors.WHITE.getIndex());
		
		Font fontLink = wb.createFont();
		fontLink.setFontHeightInPoints((short)11);
		fontLink.setFontName("Calibri");
		// An underline value of 1 is POI's single underline, which together with the blue colour
		// marks hyperlink cells.
		fontLink.setUnderline((byte)1);
		fontLink.setColor(IndexedColors.BLUE.getIndex());
		
		// styleBorder is only a template: styleHead clones its four thin black borders and then
		// adds font, alignment, wrapping and a solid fill.
		styleBorder = wb.createCellStyle();
		styleBorder.setBorderBottom(BorderStyle.THIN);
		styleBorder.setBottomBorderColor(IndexedColors.BLACK.getIndex());
		styleBorder.setBorderLeft(BorderStyle.THIN);
		styleBorder.setLeftBorderColor(IndexedColors.BLACK.getIndex());
		styleBorder.setBorderRight(BorderStyle.THIN);
		styleBorder.setRightBorderColor(IndexedColors.BLACK.getIndex());
		styleBorder.setBorderTop(BorderStyle.THIN);
		styleBorder.setTopBorderColor(IndexedColors.BLACK.getIndex());
	
		styleHead = wb.createCellStyle();
		styleHead.cloneStyleFrom(styleBorder);
		styleHead.setFont(fontHeader);
		styleHead.setAlignment(HorizontalAlignment.CENTER);
		styleHead.setVerticalAlignment(VerticalAlignment.CENTER);
		styleHead.setWrapText(true);
		((XSSFCellStyle)styleHead).setFillForegroundColor(new XSSFColor(new Color(68, 114, 196), idxColor));
		styleHead.setFillPattern(FillPatternType.SOLID_FOREGROUND);
		
	
		// The date format is registered once per workbook. Date cells store a numeric serial
		// value, and this format shows it as day/month/four-digit year.
		DataFormat formatter = wb.createDataFormat();
		
		// Every data style is cloned from styleBase. Cloning copies values at the time of the
		// call, so any change to styleBase must come before the clones below to reach the row
		// styles.
		styleBase = wb.createCellStyle();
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
		
		styleData = wb.createCellStyle();
		styleData.cloneStyleFrom(styleBase);
		styleData.setDataFormat(formatter.getFormat("dd/MM/yyyy"));
		styleData.setAlignment(HorizontalAlignment.CENTER);
		
		styleLink = wb.createCellStyle();
		styleLink.cloneStyleFrom(styleBase);
		styleLink.setFont(fontLink);
		
		// One row fill per statusPrazoOrdinal index; index 0, white, is used for a null or
		// unrecognised status. Entries 2 and 5 are identical, so ANDAMENTO_PRAZO rows and
		// PROTOCOLADO/PROTOCOLADO_PRAZO rows look the same. The loop reads 8 entries, so the table
		// must never have fewer.
		int[][] spColors = {
				{255, 255, 255},
				{189,215,238},
				{198,239,206},
				{255,255,153},
				{255,199,206},
				{198,239,206},
				{255,220,150},		
				{169,208,142},				
				
		};
		
		// The size 8 is the highest statusPrazoOrdinal result (7) plus one. A new status needs a
		// new colour entry, a larger size here and a higher loop bound.
		stylesRow = new CellStyle[8];
		stylesRowDate = new CellStyle[8];
		stylesRowLink = new CellStyle[8];
		
		// Each pass creates three styles with the same fill: plain, date and link. That makes 24
		// row styles per workbook in addition to the five base styles.
		for (int si = 0; si < 8; si++) {
			
			Color c = new Color(spColors[si][0], spColors[si][1], spColors[si][2]);
			
			stylesRow[si] = wb.createCellStyle();
			stylesRow[si].cloneStyleFrom(styleBase);
			((XSSFCellStyle)stylesRow[si]).setFillForegroundColor(
					new XSSFColor(c, idxColor));
			stylesRow[si].setFillPattern(FillPatternType.SOLID_FOREGROUND);

			stylesRowDate[si] = wb.createCellStyle();
			stylesRowDate[si].cloneStyleFrom(styleData);
			((XSSFCellStyle)stylesRowDate[si]).setFillForegroundColor(
					new XSSFColor(c, idxColor));
			stylesRowDate[si].setFillPattern(FillPatternType.SOLID_FOREGROUND);

			stylesRowLink[si] = wb.createCellStyle();
			stylesRowLink[si].cloneStyleFrom(styleLink);
			((XSSFCellStyle)stylesRowLink[si]).setFillForegroundColor(
					new XSSFColor(c, idxColor));
			stylesRowLink[si].setFillPattern(FillPatternType.SOLID_FOREGROUND);

		}
	}
	
	// Index into the per-status row style arrays
	private int statusPrazoOrdinal(String sp) {
		
		if (sp == null)
			return 0;
		
		// Examples: "ANDAMENTO_FORA" gives 4, "PROTOCOLADO_PRAZO" shares 5 with "PROTOCOLADO", and
		// any value not listed gives 0, the white fill.
		switch(sp) {
		
		case "ANDAMENTO":
			return 1;
		case "ANDAMENTO_PRAZO":
			return 2;
		case "ANDAMENTO_ATENCAO":
			return 3;
		case "ANDAMENTO_FORA":
			return 4;
		case "PROTOCOLADO":
		case "PROTOCOLADO_PRAZO":
			return 5;
		case "PROTOCOLADO_FORA":
			return 6;
			
		case "SEM_PROTOCOLO":
			return 7;	
			
		default:
			return 0;
		}
		
	}
		
	
	private synchronized Workbook internalExecuteXLS(ResumoGeralCorrespondenciaVO resumo, String webAppCtx) {
		
		// SXSSF keeps only the latest 100 rows in memory and flushes older ones to a temporary
		// file. Without a context (the PDF and the REST exports) all rows stay in memory, so the
		// PDF can read them back.
		Workbook wb = new SXSSFWorkbook(webAppCtx == null ? -1 : 100);
		Sheet sheet = null;
		
		prepareSheet(wb);
		
		CreationHelper helper = wb.getCreationHelper();
		
		// The encoder turns the edit-page path into the fwId query value used in each link.
		EncodeDecodeURL encoder = new EncodeDecodeURL();
		
		// The header takes row 0, and ++idx makes the first record row 1.
		Integer idx = 0;
		
		// Each of the three sheets is created only when its list is non-null and non-empty, so a
		// workbook can have fewer than three sheets. executePDF renders whatever sheets exist.
		if (resumo.getUsuarios() != null && !resumo.getUsuarios().isEmpty()) {
			
			sheet = wb.createSheet("Minhas pendências");
			sheet.setDisplayGridlines(false);
			sheet.setPrintGridlines(false);
			sheet.setAutobreaks(false);
			
			// The header has 17 columns, 0 to 16. The record loop below writes the same positions,
			// so both must change together.
			Row row = sheet.createRow(0);
			Cell cell = row.createCell(0);
			cell.setCellStyle(styleHead);
			cell.setCellValue("ID");
			
			cell = row.createCell(1);
			cell.setCellStyle(styleHead);
			cell.setCellValue("Entidade");
			
			cell = row.createCell(2);
			cell.setCellStyle(styleHead);
			cell.setCellValue("Nº Carta Enviada");
			
			cell = row.createCell(3);
			cell.setCellStyle(styleHead);
			cell.setCellValue("Assunto");
			
			cell = row.createCell(4);
			cell.setCellStyle(styleHead);
			cell.setCellValue("Recebimento");
			
			cell = row.createCell(5);
			cell.setCellStyle(styleHead);
			cell.setCellValue("Final Protocolo");
			
			cell = row.createCell(6);
			cell.setCellStyle(styleHead);
			cell.setCellValue("Data Protocolo");
			
			cell = row.createCell(7);
			cell.setCellStyle(styleHead);
			cell.setCellValue("Prazo(dias)");
	
			cell = row.createCell(8);
			cell.setCellStyle(styleHead);
			cell.setCellValue("Prazo(enc)");
			
			cell = row.createCell(9);
			cell.setCellStyle(styleHead);
			cell.setCellValue("Status");
			
			cell = row.createCell(10);
			cell.setCellStyle(styleHead);
			cell.setCellValue("Responsável");
	
			cell = row.createCell(11);
			cell.setCellStyle(styleHead);
			cell.setCellValue("Nº Carta");
			
			cell = row.createCell(12);
			cell.setCellStyle(styleHead);
			cell.setCellValue("Situação");
			
			cell = row.createCell(13);
			cell.setCellStyle(styleHead);
			cell.setCellValue("Dias postergação");
			
			cell = row.createCell(14);
			cell.setCellStyle(styleHead);
			cell.setCellValue("Tipo Protocolo");
			
			cell = row.createCell(15);
			cell.setCellStyle(styleHead);
			cell.setCellValue("Postado");
			
			cell = row.createCell(16);
			cell.setCellStyle(styleHead);
			cell.setCellValue("Protocolo Interno");
			
			// Every column is created and styled even when its value is null. This keeps the
			// status fill and borders continuous across the row, and the PDF relies on this to
			// keep the cell count equal to the header width.
			for (CorrespondenciaMobileVO corresp: resumo.getUsuarios()) {
				
				row = sheet.createRow(++idx);
				
				int si = statusPrazoOrdinal(corresp.getStatusPrazo());
				
				CellStyle rowStyle = stylesRow[si];
				CellStyle rowDateStyle = stylesRowDate[si];
				CellStyle rowLinkStyle = stylesRowLink[si];
				
				cell = row.createCell(0);
				
				// The label is the sigla value, a space and the numeric id, for example "<sigla>
				// 42". A null sigla is concatenated as the text "null".
				String idLabel = corresp.getSiglaEmpresa() + " " + corresp.getIdCorrespondencia();
				
				cell.setCellValue(idLabel);
				
				// For idEmpresa 3 and id 42, the path ends in "?idEmpresa=3&idCorrespondencia=42";
				// it is encoded and appended to webAppCtx + "/forwardUrl?fwId=". If encoding
				// returns null, the cell gets the plain fill and no link.
				if (webAppCtx != null && !webAppCtx.isEmpty()) {
					
					String fwPath = String.format("/pages/correspondencias/correspondenciaEdit.faces?idEmpresa=%d&idCorrespondencia=%d",
											corresp.getIdEmpresa(), corresp.getIdCorrespondencia());
					
					String encoded = encoder.encode(fwPath);
					
					if (encoded != null) {
						
						Hyperlink link = helper.createHyperlink(HyperlinkType.URL);
						link.setAddress(webAppCtx + "/forwardUrl?fwId=" + encoded);
						cell.setHyperlink(link);
						cell.setCellStyle(rowLinkStyle);
					} else {
						cell.setCellStyle(rowStyle);
					}
					
				} else {
					cell.setCellStyle(rowStyle);
				}
				
				cell = row.createCell(1);
				cell.setCellStyle(rowStyle);
				
				if (corresp.getEntidade() != null)
					cell.setCellValue(corresp.getEntidade());
				
				cell = row.createCell(2);
				cell.setCellStyle(rowStyle);
				
				if (corresp.getNumeroCarta() != null)
					cell.setCellValue(corresp.getNumeroCarta());
				
				cell = row.createCell(3);
				cell.setCellStyle(rowStyle);
				if (corresp.getAssunto() != null)
					cell.setCellValue(corresp.getAssunto());
				
				// Columns 4 to 6 use the date variant of the row fill, so the stored serial
				// numbers display as dates; a null date leaves a blank, filled cell.
				cell = row.createCell(4);
				cell.setCellStyle(rowDateStyle);
				
				if (corresp.getDataRecebimento() != null)
					cell.setCellValue(corresp.getDataRecebimento());
				
				cell = row.createCell(5);
				cell.setCellStyle(rowDateStyle);
				
				if (corresp.getDataFinalProtocolo() != null)
					cell.setCellValue(corresp.getDataFinalProtocolo());
				
				cell = row.createCell(6);
				cell.setCellStyle(rowDateStyle);
				
				if (corresp.getDataResposta() != null)
					cell.setCellValue(corresp.getDataResposta());
				
				// Prazo(dias) is filled only when the status is exactly "Em andamento"
				// (case-sensitive). getStatus is dereferenced here, so every record must have a
				// non-null status.
				cell = row.createCell(7);
				cell.setCellStyle(rowStyle);
	
				if ( corresp.getPrazoAtual() != null && corresp.getStatus().equals("Em andamento"))
					cell.setCellValue(corresp.getPrazoAtual().intValue());
				
				// Prazo(enc) shows getPrazoEncerramento only for "Protocolado" or "Encerrado", and
				// the value is computed twice. A negative value means the record was concluded
				// after the deadline: concluding 3 calendar days late gives -3.
				cell = row.createCell(8);
				cell.setCellStyle(rowStyle);
				
				if (getPrazoEncerramento(corresp) !=null && (corresp.getStatus().equals("Protocolado") || corresp.getStatus().equals("Encerrado")))
					cell.setCellValue(getPrazoEncerramento(corresp).intValue());
				
				cell = row.createCell(9);
				cell.setCellStyle(rowStyle);
				
				if (corresp.getStatusAprovacao() != null)
					cell.setCellValue(corresp.getStatusAprovacao());
				
				cell = row.createCell(10);
				cell.setCellStyle(rowStyle);
	
				if (corresp.getResponsavelResposta() != null)
					cell.setCellValue(corresp.getResponsavelResposta());
				
				cell = row.createCell(11);
				cell.setCellStyle(rowStyle);
				
				if (corresp.getNumeroMinuta() != null)
					cell.setCellValue(corresp.getNumeroMinuta());
				
				cell = row.createCell(12);
				cell.setCellStyle(rowStyle);
				
				if (corresp.getPrioridade() != null)
					cell.setCellValue(corresp.getPrioridade());
				
				cell = row.createCell(13);
				cell.setCellStyle(rowStyle);
				
				if (corresp.getDiasProrrogar() != null)
					cell.setCellValue(corresp.getDiasProrrogar().intValue());
				
				cell = row.createCell(14);
				cell.setCellStyle(rowStyle);
				
				if (corresp.getTipoProtocolo()!= null)
					cell.setCellValue(corresp.getTipoProtocolo());
				
				cell = row.createCell(15);
				cell.setCellStyle(rowStyle);
				
				if (corresp.getEnvioProtocolo() != null)
					cell.setCellValue(corresp.getEnvioProtocolo());
				
				cell = row.createCell(16);
				cell.setCellStyle(rowStyle);
	
				if (corresp.getNumeroProtocoloInterno() != null)
					cell.setCellValue(corresp.getNumeroProtocoloInterno());				
			}
			
			// Widths are in 1/256 of a character width, so 4000 is about 15.6 characters. Only
			// columns 0 to 9 are sized; 10 to 16 keep the sheet default.
			sheet.setColumnWidth(0, 4000);
			sheet.setColumnWidth(1, 5000);
			sheet.setColumnWidth(2, 3500);
			sheet.setColumnWidth(3, 7500);
			sheet.setColumnWidth(4, 5100);
			sheet.setColumnWidth(5, 2700);
			sheet.setColumnWidth(6, 2700);
			sheet.setColumnWidth(7, 3500);
			sheet.setColumnWidth(8, 5000);
			sheet.setColumnWidth(9, 4600);
		}
				
		// The area and sector sheets use the 18-column layout of internalExportCorrespVO, not the
		// 17-column layout above.
		if (resumo.getAreas() != null && !resumo.getAreas().isEmpty()) {
			
			sheet = wb.createSheet("Pendências por Área");
			internalExportCorrespVO(resumo.getAreas(), sheet, webAppCtx, wb);
		}
	
		if (resumo.getSetores() != null && !resumo.getSetores().isEmpty()) {
			
			sheet = wb.createSheet("Pendências por Setor");
			internalExportCorrespVO(resumo.getSetores(), sheet, webAppCtx, wb);
		}
		
		return wb;
	}
	
	/**
	 * Exports one category's list as a single sheet named after categoria, always with a 100-row
	 * memory window. Unlike executeXLS, it returns null when writing throws an IOException.
	 */
	public synchronized byte[] executeItemXLS(String categoria, List<CorrespondenciaMobileVO> itemData, String webAppCtx) {
		
		logger.debug("Inciando executeItemXLS...");
		
		Workbook wb = new SXSSFWorkbook(100);
		
		// This must come before internalExportCorrespVO, which reads the style fields that
		// prepareSheet sets for this workbook.
		prepareSheet(wb);
		
		Sheet sheet = wb.createSheet(categoria);
		
		internalExportCorrespVO(itemData, sheet, webAppCtx, wb);
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();		
		
		try {
			
			wb.write(baos);
			baos.flush();
			
			return baos.toByteArray();
			
		} catch(IOException ioExc) {
			logger.error("IOExc", ioExc);
			
			return null;
		} finally {
			// finally runs after the return value has been taken from the buffer, so the returned
			// bytes are complete before the workbook is disposed.
			closeWorkbook(wb);
		}
	}
	
	/**
	 * Writes a header row and one row per record, in 18 columns (0 to 17), into the given sheet.
	 * It uses the style fields that prepareSheet created for wb, and makes one
	 * correspondence-service lookup per record to fill column 17.
	 */
	private void internalExportCorrespVO(List<CorrespondenciaMobileVO> data, Sheet sheet, String webAppCtx, Workbook wb) {

		
		CreationHelper helper = wb.getCreationHelper();
		
		EncodeDecodeURL encoder = new EncodeDecodeURL();
	
		
		sheet.setDisplayGridlines(false);
		sheet.setPrintGridlines(false);
		sheet.setAutobreaks(false);
		
		Row row = sheet.createRow(0);
		Cell cell = row.createCell(0);
		cell.setCellStyle(styleHead);
		cell.setCellValue("ID");
		
		cell = row.createCell(1);
		cell.setCellStyle(styleHead);
		cell.setCellValue("Área");
		
		cell = row.createCell(2);
		cell.setCellStyle(styleHead);
		cell.setCellValue("Entidade");
		
		cell = row.createCell(3);
		cell.setCellStyle(styleHead);
		cell.setCellValue("Documento");
		
		cell = row.createCell(4);
		cell.setCellStyle(styleHead);
		cell.setCellValue("Assunto");
		
		cell = row.createCell(5);
		cell.setCellStyle(styleHead);
		cell.setCellValue("Recebimento");
		
		cell = row.createCell(6);
		cell.setCellStyle(styleHead);
		cell.setCellValue("Final Protocolo");
		
		cell = row.createCell(7);
		cell.setCellStyle(styleHead);
		cell.setCellValue("Data Protocolo");
		
		cell = row.createCell(8);
		cell.setCellStyle(styleHead);
		cell.setCellValue("Prazo (dias)");

		cell = row.createCell(9);
		cell.setCellStyle(styleHead);
		cell.setCellValue("Prazo (enc)");
				
		cell = row.createCell(10);
		cell.setCellStyle(styleHead);
		cell.setCellValue("Status");
		
		cell = row.createCell(11);
		cell.setCellStyle(styleHead);
		cell.setCellValue("Responsável");

		cell = row.createCell(12);
		cell.setCellStyle(styleHead);
		cell.setCellValue("Nº Carta");
		
		cell = row.createCell(13);
		cell.setCellStyle(styleHead);
		cell.setCellValue("Situação");

		cell = row.createCell(14);
		cell.setCellStyle(styleHead);
		cell.setCellValue("Dias prorrogar");
		
		cell = row.createCell(15);
		cell.setCellStyle(styleHead);
		cell.setCellValue("Tipo Protocolo");
		
		cell = row.createCell(16);
		cell.setCellStyle(styleHead);
		cell.setCellValue("Data Encerramento");
	
		cell = row.createCell(17);
		cell.setCellStyle(styleHead);
		cell.setCellValue("Status Encerramento");
		
		// Same numbering as the user sheet: header at row 0, first record at row 1.
		int idx = 0;
		
		for (CorrespondenciaMobileVO corresp: data) {
			
			row = sheet.createRow(++idx);
			
			int si = statusPrazoOrdinal(corresp.getStatusPrazo());
			
			CellStyle rowStyle = stylesRow[si];
			CellStyle rowDateStyle = stylesRowDate[si];
			CellStyle rowLinkStyle = stylesRowLink[si];
			
			cell = row.createCell(0);
			
			String idLabel = corresp.getSiglaEmpresa() + " " + corresp.getIdCorrespondencia();
			
			cell.setCellValue(idLabel);
			
			if (webAppCtx != null && !webAppCtx.isEmpty()) {
				
				String fwPath = String.format("/pages/correspondencias/correspondenciaEdit.faces?idEmpresa=%d&idCorrespondencia=%d",
										corresp.getIdEmpresa(), corresp.getIdCorrespondencia());
				
				String encoded = encoder.encode(fwPath);
				
				if (encoded != null) {
					
					Hyperlink link = helper.createHyperlink(HyperlinkType.URL);
					link.setAddress(webAppCtx + "/forwardUrl?fwId=" + encoded);
					cell.setHyperlink(link);
					cell.setCellStyle(rowLinkStyle);
				} else {
					cell.setCellStyle(rowStyle);
				}
				
			} else {
				cell.setCellStyle(rowStyle);
			}
			
			// The Área column shows the area's description only when an area is set; otherwise it
			// stays blank but filled.
			cell = row.createCell(1);
			cell.setCellStyle(rowStyle);
			if (corresp.getArea() != null)
				cell.setCellValue(corresp.getArea().getDescricao());
					
			cell = row.createCell(2);
			cell.setCellStyle(rowStyle);
			if (corresp.getEntidade() != null)
				cell.setCellValue(corresp.getEntidade());
			
			cell = row.createCell(3);
			cell.setCellStyle(rowStyle);
			cell.setCellValue(corresp.getNumeroDocumento());
			
			cell = row.createCell(4);
			cell.setCellStyle(rowStyle);
			cell.setCellValue(corresp.getAssunto());
			
			cell = row.createCell(5);
			cell.setCellStyle(rowDateStyle);
			cell.setCellValue(corresp.getDataRecebimento());
			
			cell = row.createCell(6);
			cell.setCellStyle(rowDateStyle);
			if (corresp.getDataFinalProtocolo() != null)
				cell.setCellValue(corresp.getDataFinalProtocolo());
			
			cell = row.createCell(7);
			cell.setCellStyle(rowDateStyle);
			if (corresp.getDataResposta() != null)
				cell.setCellValue(corresp.getDataResposta());
				
			cell = row.createCell(8);
			cell.setCellStyle(rowStyle);
			if ( corresp.getPrazoAtual() != null && corresp.getStatus().equals("Em andamento") )
				cell.setCellValue(corresp.getPrazoAtual().intValue());
			
			cell = row.createCell(9);
			cell.setCellStyle(rowStyle);
			if (getPrazoEncerramento(corresp) != null && (corresp.getStatus().equals("Protocolado") || corresp.getStatus().equals("Encerrado")) )
				cell.setCellValue(getPrazoEncerramento(corresp).intValue());
			
			// For "Em andamento", the column shows the approval status. Any other status gets a
			// label derived from statusPrazo; for example "PROTOCOLADO_FORA" becomes "Protocolado
			// Fora do Prazo". A null or unmatched value leaves the cell blank.
			cell = row.createCell(10);
			cell.setCellStyle(rowStyle);
			if ( corresp.getStatus().equals("Em andamento") ) {
				if (corresp.getStatusAprovacao() != null)
					cell.setCellValue(corresp.getStatusAprovacao());
			} else {
				if (corresp.getStatusPrazo() != null) {
					
					String status = null;
					
					switch(corresp.getStatusPrazo()) {
					
					case "PROTOCOLADO":
						status = "Protocolados";
						break;
					case "PROTOCOLADO_PRAZO":
						status = "Protocolados Dentro do Prazo";
						break;
					case "PROTOCOLADO_FORA":
						status = "Protocolado Fora do Prazo";
						break;
					case "SEM_PROTOCOLO":
						status = "Encerrados Sem Protocolo";
						break;
					case "ANDAMENTO":
						status = "Em Andamento";
						break;
					case "ANDAMENTO_PRAZO":
						status = "Em Andamento No Prazo";
						break;
					case "ANDAMENTO_ATENCAO":
						status = "Em Andamento em Atenção";
						break;
					case "ANDAMENTO_FORA":
						status = "Em Andamento Fora do Prazo";
						break;
					}
					
					if (status != null) {
						cell.setCellValue(status);
					}
				}
			}
			
			cell = row.createCell(11);
			cell.setCellStyle(rowStyle);
			if (corresp.getResponsavelResposta() != null)
				cell.setCellValue(corresp.getResponsavelResposta());
			
			cell = row.createCell(12);
			cell.setCellStyle(rowStyle);
			if (corresp.getNumeroMinuta() != null)
				cell.setCellValue(corresp.getNumeroMinuta());
			
			cell = row.createCell(13);
			cell.setCellStyle(rowStyle);
			if (corresp.getPrioridade() != null)
				cell.setCellValue(corresp.getPrioridade());
			
			cell = row.createCell(14);
			cell.setCellStyle(rowStyle);
			if (corresp.getDiasProrrogar() != null)
				cell.setCellValue(corresp.getDiasProrrogar().intValue());
			
			cell = row.createCell(15);
			cell.setCellStyle(rowStyle);
			if (corresp.getTipoProtocolo()!= null)
				cell.setCellValue(corresp.getTipoProtocolo());
		
			// The closing date is shown only for SEM_PROTOCOLO rows that have a closing timestamp.
			// The date style shows only the day, month and year of that timestamp.
			cell = row.createCell(16);
			cell.setCellStyle(rowDateStyle);
			if(corresp.getDatHorEncerramento() != null && "SEM_PROTOCOLO".equals(corresp.getStatusPrazo())) 
				cell.setCellValue(corresp.getDatHorEncerramento());
				
			
			// dias comes from the service, computed on the stored entity. Records with neither a
			// closing timestamp nor a response date are measured from today; otherwise from the
			// conclusion date (response first, then closing). dias stays null when the lookup
			// finds nothing, and it is computed for every row although only SEM_PROTOCOLO rows use
			// it.
			Integer dias = null;
			Correspondencia correspDB = correspondenciaService.getCorrespondenciaById(corresp.getIdCorrespondencia(), corresp.getIdEmpresa());
			if(correspDB != null) {
				if(corresp.getDatHorEncerramento() == null && corresp.getDataResposta() == null) {
					dias = correspondenciaService.calculateDaysPrazo(correspDB, LocalDate.now(), corresp.getDataFinalProtocolo());
				} else {
					dias = correspondenciaService.calculateDaysPrazo(correspDB, obterDataConclusao(corresp), corresp.getDataFinalProtocolo());
				}
			}
			
			cell = row.createCell(17);
			cell.setCellStyle(rowStyle);
			// Only negative counts are late: dias -2 gives "Fora do Prazo", while 0 or 5 gives
			// "Dentro do Prazo".
			if ("SEM_PROTOCOLO".equals(corresp.getStatusPrazo()) && dias != null) {
				if (dias < 0) {
					cell.setCellValue("Fora do Prazo");
				} else {
					cell.setCellValue("Dentro do Prazo");
				}
			}
		}
		
		// Columns 11 to 15 and 17 keep the default width.
		sheet.setColumnWidth(0, 4000);
		sheet.setColumnWidth(1, 5000);
		sheet.setColumnWidth(2, 3500);
		sheet.setColumnWidth(3, 5500);
		sheet.setColumnWidth(4, 8100);
		sheet.setColumnWidth(5, 3700);
		sheet.setColumnWidth(6, 3700);
		sheet.setColumnWidth(7, 3500);
		sheet.setColumnWidth(8, 5000);
		sheet.setColumnWidth(9, 4600);
		sheet.setColumnWidth(10, 4100);
		sheet.setColumnWidth(16, 4100);

	}
	
	/**
	 * Builds the summary workbook with no link context, then renders each sheet as a titled table
	 * on landscape A4 pages. Failures while loading the fonts or the logo propagate to the caller,
	 * and finally still disposes of the workbook.
	 */
	public byte[] executePDF(Integer idEmpresa, ResumoGeralCorrespondenciaVO resumo) 
		throws BusinessException, IOException {
		
		Workbook wb = internalExecuteXLS(resumo, null);
		try {
		
		// Both font files are taken from the company's repository on every call. They are
		// registered under the aliases "tahoma" and "tahomabd", which the createRegisteredFont
		// calls below look up; Cp1252 covers the accented characters in the titles and headers.
		File tahomaFile = gedService.getFileFromRepo(idEmpresa,
				"/reports/fonts", "tahoma.ttf");
		File tahomaBdFile = gedService.getFileFromRepo(idEmpresa,
				"/reports/fonts", "tahomabd.ttf");

		PdfFontFactory.register(tahomaFile.getPath(), "tahoma");
		PdfFontFactory.register(tahomaBdFile.getPath(), "tahomabd");

		PdfFont cellFont = PdfFontFactory.createRegisteredFont("tahoma",
				"Cp1252", PdfFontFactory.EmbeddingStrategy.PREFER_EMBEDDED);
	
		PdfFont cellFontBd = PdfFontFactory.createRegisteredFont("tahomabd",
				"Cp1252", PdfFontFactory.EmbeddingStrategy.PREFER_EMBEDDED);
		
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		PdfWriter writer = new PdfWriter(baos);
		PdfDocument pdfDocto = new PdfDocument(writer);	
		
		// rotate() swaps the A4 width and height, giving landscape pages for the 17- and 18-column
		// tables.
		pdfDocto.setDefaultPageSize(PageSize.A4.rotate());
		
		Document doc = new Document(pdfDocto);
		
		// The handler is registered for page-end events, so it runs once per finished page. The
		// logo comes from createLogomarca, which can return null.
		HeaderPageEvent headerHandler = new HeaderPageEvent(
				doc, createLogomarca(idEmpresa), "Resumo Correspondências", null);
		
		pdfDocto.addEventHandler("EndPdfPage", headerHandler);
		
		int idxSheet = 0;
		
		Iterator<Sheet> sheetIterator = wb.sheetIterator();
		
		while (sheetIterator.hasNext()) {
			
			Sheet sheet = sheetIterator.next();
			
			// Every sheet after the first starts on a new page.
			if (idxSheet > 0)
				doc.add(new AreaBreak());
			
			Paragraph p = null;
			
			// Titles are chosen by sheet name, since sheet positions vary.
			if ("Minhas pendências".equals(sheet.getSheetName())) {
				
				p = new Paragraph("Minhas Pendências").setFont(cellFontBd);
				
			} else if ("Pendências por Área".equals(sheet.getSheetName())) {
				
				p = new Paragraph("Pendências por Área").setFont(cellFontBd);
				
			} else if ("Pendências por Setor".equals(sheet.getSheetName())) {
				
				p = new Paragraph("Pendências por Setor - Empresas").setFont(cellFontBd);
			}
			
			doc.add(p);
			
			idxSheet++;
			
			// Cells are added in sequence and the table starts a new row after as many cells as
			// the header row has, so table rows match sheet rows.
			Table table = new Table(sheet.getRow(0).getLastCellNum());
			
			Iterator<Row> rowIterator = sheet.iterator();
			
			while (rowIterator.hasNext()) {
				
				Row row = rowIterator.next();
				
				// cellIterator yields only the cells that were created. Each row writer creates
				// every header column, so each sheet row fills exactly one table row.
				Iterator<Cell> cellIterator = row.cellIterator();
				
				while(cellIterator.hasNext()) {
					
					Cell cell = cellIterator.next();
					
					if (cell == null)
						continue;
					
					// "????" stays for cell types not handled here, such as boolean or formula
					// cells; none of the writers in this class create them.
					String content = "????";
					
					if (cell.getCellType().equals(CellType.STRING)) {
						content = cell.getStringCellValue();
					} else if (cell.getCellType().equals(CellType.BLANK)) {
						content = "";
					} else if (cell.getCellType().equals(CellType.NUMERIC)) {
						// Numeric cells print via Double.toString, so a prazo of 5 appears as
						// "5.0". Date cells are numeric too and print in their own date format.
						Double numVal = cell.getNumericCellValue();
						
						content = DateUtil.isCellDateFormatted(cell) ? new DataFormatter().formatCellValue(cell) : numVal.toString();
					}
					
					// The header row (row 0) uses the bold font and data rows the regular one.
					// Only the text is carried into the PDF: fills, borders and links are dropped.
					com.itextpdf.layout.element.Cell table_cell = 
							new com.itextpdf.layout.element.Cell(1, 1)
							.add(new Paragraph(content).setFont(row.getRowNum() > 0 ? cellFont : cellFontBd));
					
					table.addCell(table_cell);
				}
			}
			
			
			p = new Paragraph();
			p.add(table);
			
			doc.add(p);
		}
		
		
		// Closing the document closes the PdfDocument and its writer, which completes the PDF in
		// baos. Reading the bytes before this would give an unfinished file.
		doc.close();
		
		baos.flush();
		
		return baos.toByteArray();
		} finally {
			closeWorkbook(wb);
		}
	}
	
	private Image createLogomarca(Integer idEmpresa)
			throws IOException {
		
		// The logo path is the repository path + "img" + the INFRA_LOGOMARCA reference value,
		// joined with the platform separator. Null is returned when the repository path is empty
		// or the file does not exist.
		String defPath = coreService.getRepoPath(idEmpresa);

		String logomarca = (String) coreService.getRefValueByName(idEmpresa, TipoRefCode.INFRA_LOGOMARCA);

		if (defPath == null || defPath.isEmpty()) {

			return null;

		}

		StringBuilder logoFile = new StringBuilder();

		logoFile.append(defPath);
		logoFile.append(File.separator);
		logoFile.append("img");
		logoFile.append(File.separator);
		logoFile.append(logomarca);

		if (logoFile.length() == 0) {

			return null;

		}
		
		Path path = Paths.get(logoFile.toString());
		File fileLogo = path.toFile();
		
		if (!fileLogo.exists()) {
			return null;
		}
		
		BufferedImage img = ImageIO.read(fileLogo);
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
	
		// The image is re-encoded as jpg if the full path contains "jpg" anywhere, otherwise as
		// png, and the bytes are wrapped as an iText Image.
		ImageIO.write(img, logoFile.toString().contains("jpg") ? "jpg" : "png", baos);		
		
		return new Image(
				ImageDataFactory.create(baos.toByteArray()));
	}
	
	/**
	 * Returns the day count from the conclusion date to the final protocol date, using the
	 * record's prazo type. It returns 0 for a null record or a missing conclusion date, so 0 can
	 * mean either "no date" or "concluded on the deadline".
	 */
	public Integer getPrazoEncerramento (CorrespondenciaMobileVO correspondencia) {
		
		if (correspondencia == null) {
			return 0;
		}
		
		LocalDate dataConclusao = obterDataConclusao(correspondencia);
		
		if(dataConclusao == null) {
			return 0;
		}
		
		return calculateDaysPrazo(correspondencia, dataConclusao, correspondencia.getDataFinalProtocolo());
	}	
	
	/**
	 * The response date takes precedence over the closing timestamp, and the timestamp is reduced
	 * to its date.
	 */
	private LocalDate obterDataConclusao(CorrespondenciaMobileVO crp) {
		if(crp.getDataResposta() != null) {
			return crp.getDataResposta();
		} else if(crp.getDatHorEncerramento() != null) {
			return crp.getDatHorEncerramento().toLocalDate();
		}
		return null;
	}
	
	/**
	 * getPrazoEncerramento passes the conclusion date as dataRecebimento. An empty or null type
	 * falls back to "C", calendar days: concluding 10 days before the deadline gives 10. "U"
	 * subtracts 1 from the count coreService returns. "D" counts calendar days up to the date
	 * coreService returns for dataFinal. An unknown type, a BusinessException or a
	 * NullPointerException (for example from a null date) all give 0.
	 */
	public Integer calculateDaysPrazo(CorrespondenciaMobileVO corresp, LocalDate dataRecebimento,  LocalDate dataFinal) {
		String tipoPrazo = corresp.getTipoPrazo();
		Integer idEmpresa = corresp.getIdEmpresa();
		if(tipoPrazo ==  null || tipoPrazo.isEmpty()) {
			tipoPrazo = "C";
		}
		try {
			switch (tipoPrazo) {
			case "C":
				return (int) ChronoUnit.DAYS.between(dataRecebimento, dataFinal);
			case "U":
				return coreService.calcularDiasUteis(idEmpresa, dataRecebimento, dataFinal).intValue() - 1;
			case "D":
				return (int) ChronoUnit.DAYS.between(dataRecebimento, coreService.calcularDiarUtil(idEmpresa, dataFinal, 0, null));
			default:
				return 0;
			}
		} catch (BusinessException | NullPointerException businessException) { 
			return 0;
		}
	}
	
	/**
	 * Same precedence as the VO overload, reading the entity's response date before its closing
	 * timestamp.
	 */
	private LocalDate obterDataConclusao(Correspondencia crp) {
		if(crp.getDatResposta() != null) {
			return crp.getDatResposta();
		} else if(crp.getDatHorEncerramento() != null) {
			return crp.getDatHorEncerramento().toLocalDate();
		}
		return null;
	}
	
	
}
