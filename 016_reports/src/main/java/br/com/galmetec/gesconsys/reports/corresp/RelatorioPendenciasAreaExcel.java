/*
 * Builds an Excel report that counts in-progress correspondences of one company by approval-status
 * description and by area acronym, and returns the workbook as bytes. executeXLS queries the
 * service and tallies counts under string keys: "area::status" for one area and status,
 * "TOT_AREA::status" for a status across areas, and "area::Total" for an area across statuses. It
 * then regroups those keys into one KeyValue row per status, each holding an area-to-count map,
 * and sorts the rows with StatusComparator. internalExecuteXLS then calls createStyles to fill the
 * shared cellStyles map for the new workbook and writes the grid. Every style lookup depends on
 * createStyles having run on that same workbook first.
 */
package br.com.galmetec.gesconsys.reports.corresp;

import br.com.galmetec.gesconsys.beans.core.KeyValue;
import br.com.galmetec.gesconsys.beans.correspondencia.Correspondencia;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaPK;
import br.com.galmetec.gesconsys.beans.correspondencia.TipoStatusCorrespondencia;
import br.com.galmetec.gesconsys.business.services.CorrespondenciaService;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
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
import org.apache.poi.ss.util.WorkbookUtil;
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
 * With no scope given this is a singleton Spring bean, so one instance and its cellStyles map
 * serve every caller of executeXLS.
 */
@Component
public class RelatorioPendenciasAreaExcel {

	private Logger logger = LoggerFactory.getLogger(RelatorioPendenciasAreaExcel.class);
	
	/**
	 * Estilos de célula reutilizáveis em vários momentos.
	 */
	private Map<String, CellStyle> cellStyles = new HashMap<>();
		
	/**
	 * Injected by Spring; executeXLS uses it for the single query that feeds the whole report.
	 */
	@Autowired
	private CorrespondenciaService correspondenciaService;
	
	/**
	 * Returns a complete .xlsx file as a byte array, or rethrows the IOException after logging it.
	 * idEmpresa becomes a one-element company list, while searchTxt, classeDocto and area go to
	 * the service unchanged, so how null values for them are treated is up to the service.
	 */
	public byte[] executeXLS(Integer idEmpresa, 
			String searchTxt, 
			String classeDocto, 
			String area) throws IOException {
		
		logger.debug("Iniciando exportação Relatório Pendências por Área...");		
		
		// Only the ANDAMENTO status code is requested, so every counted correspondence is an
		// in-progress one; the grouping below uses the approval-status description, which is a
		// separate attribute.
		List<Integer> status = new ArrayList<>();
		status.add(TipoStatusCorrespondencia.ANDAMENTO.getCode());
		
		List<Integer> emps = new ArrayList<>();
		emps.add(idEmpresa);
		
		// Every other filter position is passed as null or false, leaving the selection to the one
		// company, search text, document class, status list and area.
		List<Correspondencia> correspondencias = correspondenciaService.findCorrespondencias(
				emps, searchTxt, 
				null, classeDocto, 
				null, null, status, 
				null, null, null, null, null, 
				null, null, null, area, null, false, null, null, null, null, null);
		
		// Stat_area (chave) -> quantidade
		Map<String, Integer> countCorresp = new HashMap<>();
		// Sigla_area::Total (chave) -> quantidade
		Map<String, Integer> totalCorresp = new HashMap<>();
		// Chave: status (não ordenado)
		// Valor: Map -> Sigla_area -> quantidade
		List<KeyValue> countCorrespArea = new ArrayList<>();
		List<CorrespondenciaPK> correspKey = new ArrayList<>();
		// Area acronyms in first-seen order; this list fixes the column order of the sheet, so
		// columns follow the service's result order rather than alphabetical order.
		ArrayList<String> areasColumns = new ArrayList<>();
		
		// Each correspondence with an area acronym bumps three counters; for example one in area
		// JUR with status "Aguardando Minuta" adds 1 to "JUR::Aguardando Minuta" and
		// "TOT_AREA::Aguardando Minuta" in countCorresp, and to "JUR::Total" in totalCorresp.
		for (Correspondencia correspArea : correspondencias) {			
			
			correspKey.add(correspArea.getId());			
			// Correspondences with no area or no acronym are left out of every count, including
			// the grand total.
			if (correspArea.getArea() != null && correspArea.getArea().getSigla() != null) {
				if (!areasColumns.contains(correspArea.getArea().getSigla())) {
					areasColumns.add(correspArea.getArea().getSigla());
				}
				
				// The "::" separator is what the regrouping loop later splits on; an acronym or
				// description containing "::" would yield more than two parts, and that count
				// would be dropped there.
				StringBuilder keyStatArea = new StringBuilder();
				keyStatArea.append(correspArea.getArea().getSigla()).append("::");
				keyStatArea.append(correspArea.getStatusAprovacaoDesc());
				Integer count = countCorresp.get(keyStatArea.toString());
				if (count == null) {
					count = 0;
				}
				count++;				
				countCorresp.put(keyStatArea.toString(), count);			
				
				// Incrementar todas no status total
				keyStatArea = new StringBuilder();
				// "TOT_AREA" acts as a pseudo-area holding the count of a status across all areas;
				// it never enters areasColumns, so it reaches the sheet only through the
				// last-column lookup in internalExecuteXLS.
				keyStatArea.append("TOT_AREA").append("::");
				keyStatArea.append(correspArea.getStatusAprovacaoDesc());
				count = countCorresp.get(keyStatArea.toString());
				if (count == null) {
					count = 0;
				}
				count++;				
				countCorresp.put(keyStatArea.toString(), count);				
				
				// Incrementar o total
				keyStatArea = new StringBuilder();
				// Kept in a separate map so the grand total below can be summed from the per-area
				// totals alone, without the per-status counts.
				keyStatArea.append(correspArea.getArea().getSigla()).append("::");
				keyStatArea.append("Total");
				count = totalCorresp.get(keyStatArea.toString());
				if (count == null) {
					count = 0;
				}
				count++;				
				totalCorresp.put(keyStatArea.toString(), count);
			}
			
		} // for correspondencias

		logger.debug("Total.Corresp={}", totalCorresp);
		if (totalCorresp != null) {
			// Each counted correspondence adds 1 to exactly one "area::Total" entry, so this sum
			// equals the number of counted correspondences, and 0 when none was counted.
			Integer countTotal = 0;
			for (String keyTotal : totalCorresp.keySet()) {
				if (totalCorresp.get(keyTotal) != null) {
					countTotal += totalCorresp.get(keyTotal);
				}
			}
			// Stored under "TOT_AREA::Total" so that after the merge the regrouping builds a
			// "Total" row whose TOT_AREA entry is the grand total. This key exists even when
			// nothing was counted, so the sheet always has a Total row.
			totalCorresp.put("TOT_AREA::Total", countTotal);
		}
		
		// Adicionar total ao countCorresp.
		// assim ele é processado juntamente abaixo
		countCorresp.putAll(totalCorresp);
		
		// Processar apenas os status, mas distribuido pelas áreas
		for (String keyMap : countCorresp.keySet()) {
			// Regrouping: each "area::status" key becomes an entry in the area map of the row for
			// that status. Continuing the example, "JUR::Aguardando Minuta"=2 and
			// "TOT_AREA::Aguardando Minuta"=2 both land in the row keyed "Aguardando Minuta" as
			// {JUR=2, TOT_AREA=2}, and every "area::Total" key lands in the row keyed "Total".
			String [] keys = keyMap.split("::");
			if (keys != null && keys.length == 2) {
				Integer countMap = countCorresp.get(keyMap);
				String siglaArea = keys[0];
				String statusDesc = keys[1];
				
				Boolean found = false;
				// Linear search of the rows by status description. Keys of countCorresp are
				// unique, so each area and status pair reaches this loop once and its count is
				// stored as it stands.
				for (KeyValue statusAreas : countCorrespArea) {
					if (statusAreas.getKey().equals(statusDesc)) {
						// The unchecked cast relies on every row in countCorrespArea having been
						// built by the branch below with a String-to-Integer map.
						Map<String, Integer> areasRow = (Map<String, Integer>) statusAreas.getRawValue();
						Integer countArea = areasRow.get(siglaArea);
						if (countArea != null) {
							countArea++;
						} else {
							areasRow.put(siglaArea, countMap);
						}
						found = true;
					}
				} // for countCorrespArea
				
				// The first key seen for a status creates its row; HashMap iteration order decides
				// which key that is, so row order before sorting is arbitrary.
				if (!found) {
					KeyValue keyVal = new KeyValue();
					keyVal.setKey(statusDesc);
					Map<String, Integer> areasRow = new HashMap<>();
					areasRow.put(siglaArea, countMap);
					keyVal.setValue(areasRow);
					countCorrespArea.add(keyVal);
				}
			}
		}
		
		// Sorting gives the rows their display order, since they were created in hash order.
		Collections.sort(countCorrespArea, new StatusComparator());
		
		// Streaming workbook: only the last 100 rows stay in memory and older rows are flushed to
		// temporary files, which close removes.
		Workbook wb = new SXSSFWorkbook(100);
		
		// Holds the finished file in memory; only workbook rows beyond the streaming window go to
		// temporary files.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		// If writing fails, the error is logged and passed on to the caller, so no partial bytes
		// are returned.
		try {			
			// Must run before write: styles are created in this workbook and the grid is streamed
			// into it, and write then serialises what is there.
			internalExecuteXLS(wb, countCorrespArea, areasColumns, countCorresp);
			wb.write(baos);
			baos.flush();
		} catch (IOException ioExc) {
			logger.error("IOExc", ioExc);
			throw ioExc;
		} finally {
			wb.close();
		}
		
		// Reached only after write succeeded and the workbook was closed, so the array holds a
		// complete file.
		return baos.toByteArray();		
	}
	
	/**
	 * Orders status rows by mapping known descriptions to labels prefixed with a digit and
	 * comparing the labels with String.compareTo. Digits precede letters, so "Não Iniciada" (0),
	 * "Aguardando Minuta" (1), text containing "Minuta incluída" (2), text starting with
	 * "aguardando aprovação" in any case (3) and "Aguardando Protocolo" (4) come first in that
	 * order. Every other description, the "Total" row among them, follows in plain compareTo
	 * order.
	 */
	private class StatusComparator implements Comparator<KeyValue> {
		
		@Override
		public int compare(KeyValue kv1, KeyValue kv2) {
			
			// Keys here are the status descriptions produced by the split in executeXLS, so they
			// carry no "::" and the split steps below leave them unchanged.
			String stat1 = kv1.getKey().toString();
			String stat2 = kv2.getKey().toString();
			
			if (stat1 != null && stat2 != null) {
				if (!stat1.isEmpty() && !stat2.isEmpty()) {					
				
					if (stat1.contains("::")) {
						stat1 = stat1.split("::")[1];
					} 
					
					if (stat2.contains("::")) {
						stat2 = stat2.split("::")[1];
					}
				
					// Example: "Aguardando Protocolo" becomes "4 - Aguardando Protocolo", which
					// sorts before "Total" because '4' precedes 'T'. "Aguardando Aprovação
					// Jurídico" becomes "3 - Aguardando Aprovação Jurídico" and keeps its own text
					// after the prefix, so several approval statuses sort alphabetically among
					// themselves.
					if (stat1.equalsIgnoreCase("Não Iniciada")) {
						stat1 = "0 - Não Iniciada";
					} else if (stat1.equalsIgnoreCase("Aguardando Minuta")) {
						stat1 = "1 - Aguardando Minuta";
					} else if (stat1.contains("Minuta incluída")) {
						stat1 = "2 - Minuta incluída, aguardando aprovadores";
					} else if (stat1.toLowerCase().startsWith("aguardando aprovação")) {					
						stat1 =  "3 - " + stat1;
					} else if (stat1.equalsIgnoreCase("Aguardando Protocolo")) {
						stat1 = "4 - Aguardando Protocolo";
					} else if (kv1.getKey().toString().toUpperCase().startsWith("TOT_AREA")) {
						stat1 =  "5 - " + kv1;
					}
				
					// Same mapping for the second key; both chains must stay identical, or a
					// status would rank differently depending on its side of the comparison.
					if (stat2.equalsIgnoreCase("Não Iniciada")) {
						stat2 = "0 - Não Iniciada";
					} else if (stat2.equalsIgnoreCase("Aguardando Minuta")) {
						stat2 = "1 - Aguardando Minuta";
					} else if (stat2.contains("Minuta incluída")) {
						stat2 = "2 - Minuta incluída, aguardando aprovadores";
					} else if (stat2.toLowerCase().startsWith("aguardando aprovação")) {					
						stat2 =  "3 - " + stat2;
					} else if (stat2.equalsIgnoreCase("Aguardando Protocolo")) {
						stat2 = "4 - Aguardando Protocolo";
					} else if (kv2.getKey().toString().toUpperCase().startsWith("TOT_AREA")) {
						stat2 =  "5 - " + kv2;
					}
				
					// Case-sensitive comparison of the mapped labels: an unmapped description
					// starting with a lowercase letter sorts after "Total", because uppercase
					// letters precede lowercase ones.
					return stat1.compareTo(stat2);
				} else {
					return -1;
				}	
			} else {
				return -1;
			}
			
		}
	}
	
	/**
	 * Synchronized because createStyles overwrites the shared cellStyles map, and each style
	 * belongs to the workbook it was created in. Without the lock, two concurrent reports could
	 * style cells with the other workbook's styles. The aggregation in executeXLS uses only locals
	 * and runs outside the lock.
	 */
	private synchronized void internalExecuteXLS(Workbook wb,
			List<KeyValue> countCorrespArea, 
			List<String> areasColumns,
			Map<String, Integer> countCorresp) throws IOException {
		
		// Has to come first: every cell below reads its style from cellStyles by name, and those
		// entries must have been created in wb.
		createStyles(wb);
		
		// createSafeSheetName replaces characters Excel forbids in sheet names and truncates to 31
		// characters; this name needs neither but goes through the same rule.
		String sheetName = WorkbookUtil.createSafeSheetName("Pendências Áreas");
		Sheet sheet = wb.createSheet(sheetName);
		sheet.setDisplayGridlines(false);
		sheet.setPrintGridlines(false);
		
		int cellIdx = 0;
		
		// Header row 0 holds "Status", then one column per area in areasColumns order, then
		// "Total"; e.g. areas [ENG, JUR] give Status | ENG | JUR | Total in columns 0 to 3.
		Row row = sheet.createRow(0);
		Cell cell = row.createCell(0);
		cell.setCellStyle(cellStyles.get("styleHead"));
		cell.setCellValue("Status");
		
		for (String area : areasColumns) {
			cellIdx++;
			cell = row.createCell(cellIdx);
			cell.setCellStyle(cellStyles.get("styleHead"));
			cell.setCellValue(area);
		}
		
		cellIdx++;
		cell = row.createCell(cellIdx);
		cell.setCellStyle(cellStyles.get("styleHead"));
		cell.setCellValue("Total");
		
		// Sorted status rows go to rows 1 onward; their columns line up with the header because
		// the same areasColumns list is walked in the same order.
		int rowIdx = 1;
		for (KeyValue rowStatus : countCorrespArea) {
			row = sheet.createRow(rowIdx++);
			
			String statusDesc = rowStatus.getKey().toString();
			cellIdx = 0;
			
			cell = row.createCell(cellIdx++);
			// The "Total" row, its label and its area cells, reuse the bold header style so the
			// per-area totals stand out; the match ignores case.
			if (statusDesc.equalsIgnoreCase("Total")) {
				cell.setCellStyle(cellStyles.get("styleHead"));
			} else {
				cell.setCellStyle(cellStyles.get("styleBase"));
			}
			cell.setCellValue(statusDesc);
			
			for (String area : areasColumns) {
				// An area missing from the row map gives null and leaves the cell blank but
				// styled, keeping the bordered grid unbroken; e.g. for {JUR=2, TOT_AREA=2} the ENG
				// cell stays empty.
				Map<String, Integer> mapValues = (Map<String, Integer>) rowStatus.getRawValue();  
				Integer count = mapValues.get(area);
				cell = row.createCell(cellIdx++);
				if (statusDesc.equalsIgnoreCase("Total")) {
					cell.setCellStyle(cellStyles.get("styleHead"));
				} else {
					cell.setCellStyle(cellStyles.get("styleBaseCenter"));
				}
				if (count != null) {
					cell.setCellValue(count);
				}
			}
			
			// Buscar a contagem de todas
			Integer countStatus = countCorresp.get("TOT_AREA::" + statusDesc);
			// Last column is the all-area count for this status from "TOT_AREA::" plus the
			// description; for the "Total" row that key is "TOT_AREA::Total", the grand total. It
			// is always styled as a header cell.
			cell = row.createCell(cellIdx++);
			cell.setCellStyle(cellStyles.get("styleHead"));
			if (countStatus != null) {				
				cell.setCellValue(countStatus);
			} 
		}
		
		// Widths are in 1/256 of a character, so the status column is about 46 characters wide and
		// each other column about 8. After the row loop cellIdx is one past the last written
		// column, so this loop covers every area column and the Total column.
		sheet.setColumnWidth(0, 12000);
		for (int auxCol = 1; auxCol <= cellIdx; auxCol++) {
			sheet.setColumnWidth(auxCol, 2050);
		}	
	}

	/**
	 * Creates fonts and named cell styles inside wb and puts them in cellStyles, replacing the
	 * entries left by any earlier call. Styles can only be applied to cells of the workbook that
	 * created them, which is why this runs for each new workbook. internalExecuteXLS reads
	 * styleHead, styleBase and styleBaseCenter.
	 */
	private void createStyles(Workbook wb) {

		// Default color map passed to the XSSFColor that fills styleCabecalho below.
		IndexedColorMap idxColor = new DefaultIndexedColorMap();
		
		// Padrão Fonte
		Font fontBase = wb.createFont();
		fontBase.setFontHeightInPoints((short) 11);
		fontBase.setFontName("Calibri");
		
		Font fontHeader = wb.createFont();
		fontHeader.setFontHeightInPoints((short) 10);
		fontHeader.setFontName("Calibri");
		fontHeader.setBold(true);

		Font fontTitle = wb.createFont();
		fontTitle.setFontHeightInPoints((short) 16);
		fontTitle.setFontName("Calibri");

		Font fontBigHeader = wb.createFont();
		fontBigHeader.setFontHeightInPoints((short) 12);
		fontBigHeader.setColor(IndexedColors.BLACK.getIndex());
		fontBigHeader.setFontName("Calibri");

		Font fontConcessao = wb.createFont();
		fontConcessao.setFontHeightInPoints((short) 14);
		fontConcessao.setColor(IndexedColors.BLACK.getIndex());
		fontConcessao.setFontName("Calibri");
		fontConcessao.setBold(true);

		Font fontBig = wb.createFont();
		fontBig.setFontHeightInPoints((short) 12);
		fontBig.setFontName("Calibri");

		Font fontSub = wb.createFont();
		fontSub.setFontHeightInPoints((short) 11);
		fontSub.setFontName("Calibri");
		fontSub.setBold(true);
		
		Font fontQtde = wb.createFont();
		fontQtde.setFontHeightInPoints((short) 11);
		fontQtde.setFontName("Calibri");
		
		// Thin black border on all four sides, with no font or alignment.
		CellStyle styleBorder = wb.createCellStyle();
		styleBorder.setBorderBottom(BorderStyle.THIN);
		styleBorder.setBottomBorderColor(IndexedColors.BLACK.getIndex());
		styleBorder.setBorderLeft(BorderStyle.THIN);
		styleBorder.setLeftBorderColor(IndexedColors.BLACK.getIndex());
		styleBorder.setBorderRight(BorderStyle.THIN);
		styleBorder.setRightBorderColor(IndexedColors.BLACK.getIndex());
		styleBorder.setBorderTop(BorderStyle.THIN);
		styleBorder.setTopBorderColor(IndexedColors.BLACK.getIndex());		
		
		cellStyles.put("styleBorder", styleBorder);
		
		// Cinza central , bot
		CellStyle styleBot = wb.createCellStyle();
		// Thin 50% grey borders on bottom, right and top only, with no left border.
		styleBot.setFont(fontBase);
		styleBot.setAlignment(HorizontalAlignment.CENTER);
		styleBot.setWrapText(true);
		styleBot.setVerticalAlignment(VerticalAlignment.CENTER);
		styleBot.setBorderBottom(BorderStyle.THIN);
		styleBot.setBottomBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
		styleBot.setBorderRight(BorderStyle.THIN);
		styleBot.setRightBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
		styleBot.setBorderTop(BorderStyle.THIN);
		styleBot.setTopBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
		cellStyles.put("styleBot", styleBot);
		
		// Cinza normal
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
		
		// Base
		CellStyle styleBase = wb.createCellStyle();
		styleBase.setFont(fontBase);
		styleBase.setAlignment(HorizontalAlignment.LEFT);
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
		
		// Base Central
		CellStyle styleBaseCenter = wb.createCellStyle();
		// cloneStyleFrom copies styleBase's settings, so only the horizontal alignment differs;
		// this is the style of the count cells.
		styleBaseCenter.cloneStyleFrom(styleBase);
		styleBaseCenter.setAlignment(HorizontalAlignment.CENTER);
		cellStyles.put("styleBaseCenter", styleBaseCenter);
		
		// Sign Base
		CellStyle styleSign = wb.createCellStyle();
		styleSign.setFont(fontBase);
		styleSign.setAlignment(HorizontalAlignment.LEFT);
		styleSign.setWrapText(true);
		styleSign.setVerticalAlignment(VerticalAlignment.CENTER);
		cellStyles.put("styleSign", styleSign);
		
		// Sign Base center
		CellStyle styleSign2 = wb.createCellStyle();
		styleSign2.setFont(fontBase);
		styleSign2.setAlignment(HorizontalAlignment.CENTER);
		styleSign2.setWrapText(true);
		styleSign2.setVerticalAlignment(VerticalAlignment.BOTTOM);
		cellStyles.put("styleSign", styleSign);

		// getFormat returns the index of a format string in this workbook, adding the format if it
		// is new.
		DataFormat formatter = wb.createDataFormat();
		CellStyle styleNumerico = wb.createCellStyle();
		styleNumerico.setFont(fontBase);
		styleNumerico.setBorderBottom(BorderStyle.THIN);
		styleNumerico.setBottomBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
		styleNumerico.setBorderLeft(BorderStyle.THIN);
		styleNumerico.setLeftBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
		styleNumerico.setBorderRight(BorderStyle.THIN);
		styleNumerico.setRightBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
		styleNumerico.setBorderTop(BorderStyle.THIN);
		styleNumerico.setTopBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
		styleNumerico.setAlignment(HorizontalAlignment.RIGHT);
		// "##,##0.00" groups thousands and shows two decimals.
		styleNumerico.setDataFormat(formatter.getFormat("##,##0.00"));
		cellStyles.put("styleNumerico", styleNumerico);

		CellStyle styleHead = wb.createCellStyle();
		// Header style: the four grey borders of styleBorderCinza plus the bold 10-point font,
		// centered both ways and wrapped; it is used for the header row, the Total row and the
		// last column.
		styleHead.cloneStyleFrom(styleBorderCinza);
		styleHead.setFont(fontHeader);
		styleHead.setAlignment(HorizontalAlignment.CENTER);
		styleHead.setVerticalAlignment(VerticalAlignment.CENTER);
		styleHead.setWrapText(true);
		cellStyles.put("styleHead", styleHead);
		
		CellStyle styleWrapp = wb.createCellStyle();
		styleWrapp.setFont(fontBase);
		styleWrapp.setAlignment(HorizontalAlignment.LEFT);
		styleWrapp.setVerticalAlignment(VerticalAlignment.CENTER);
		styleWrapp.setWrapText(true);
		cellStyles.put("styleWrapped", styleWrapp);

		CellStyle styleCabecalho = wb.createCellStyle();
		styleCabecalho.setFont(fontBigHeader);
		styleCabecalho.setBorderBottom(BorderStyle.THIN);
		styleCabecalho.setBottomBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
		styleCabecalho.setBorderLeft(BorderStyle.THIN);
		styleCabecalho.setLeftBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
		styleCabecalho.setBorderRight(BorderStyle.THIN);
		styleCabecalho.setRightBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
		styleCabecalho.setBorderTop(BorderStyle.THIN);
		styleCabecalho.setTopBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
		styleCabecalho.setAlignment(HorizontalAlignment.LEFT);
		styleCabecalho.setVerticalAlignment(VerticalAlignment.CENTER);
		styleCabecalho.setWrapText(true);
		((XSSFCellStyle) styleCabecalho).setFillForegroundColor(new XSSFColor(new Color(169, 169, 169), idxColor));
		// The RGB fill set through the XSSFCellStyle cast above is drawn only with a solid
		// pattern; the cast works because wb is the SXSSF workbook, whose cell styles are XSSF
		// styles.
		styleCabecalho.setFillPattern(FillPatternType.SOLID_FOREGROUND);
		cellStyles.put("styleCabecalho", styleCabecalho);

		CellStyle styleConcessao = wb.createCellStyle();
		styleConcessao.setFont(fontConcessao);
		styleConcessao.setBorderBottom(BorderStyle.THIN);
		styleConcessao.setBottomBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
		styleConcessao.setBorderLeft(BorderStyle.THIN);
		styleConcessao.setLeftBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
		styleConcessao.setBorderRight(BorderStyle.THIN);
		styleConcessao.setRightBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
		styleConcessao.setBorderTop(BorderStyle.THIN);
		styleConcessao.setTopBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
		styleConcessao.setAlignment(HorizontalAlignment.CENTER);
		styleConcessao.setVerticalAlignment(VerticalAlignment.CENTER);
		styleConcessao.setWrapText(true);
		cellStyles.put("styleConcessionaria", styleConcessao);

		CellStyle styleQtd = wb.createCellStyle();
		styleQtd.setFont(fontQtde);
		styleQtd.setBorderBottom(BorderStyle.THIN);
		styleQtd.setBottomBorderColor(IndexedColors.BLACK.getIndex());
		styleQtd.setBorderLeft(BorderStyle.THIN);
		styleQtd.setLeftBorderColor(IndexedColors.BLACK.getIndex());
		styleQtd.setBorderRight(BorderStyle.THIN);
		styleQtd.setRightBorderColor(IndexedColors.BLACK.getIndex());
		styleQtd.setBorderTop(BorderStyle.THIN);
		styleQtd.setTopBorderColor(IndexedColors.BLACK.getIndex());
		styleQtd.setDataFormat(formatter.getFormat("##,##0.00"));
		cellStyles.put("styleQtd", styleQtd);
		
		CellStyle styleData = wb.createCellStyle();
		styleData.cloneStyleFrom(styleBase);
		// Day/month/year date format on a copy of styleBase, whose four borders are then switched
		// off.
		styleData.setDataFormat(formatter.getFormat("dd/MM/yyyy"));
		styleData.setAlignment(HorizontalAlignment.LEFT);
		styleData.setWrapText(true);
		styleData.setBorderBottom(BorderStyle.NONE);
		styleData.setBottomBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
		styleData.setBorderLeft(BorderStyle.NONE);
		styleData.setLeftBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
		styleData.setBorderRight(BorderStyle.NONE);
		styleData.setRightBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
		styleData.setBorderTop(BorderStyle.NONE);
		styleData.setTopBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
		cellStyles.put("styleData", styleData);
		
		CellStyle styleHora = wb.createCellStyle();
		styleHora.cloneStyleFrom(styleBase);
		styleHora.setDataFormat(formatter.getFormat("HH:mm"));
		styleHora.setAlignment(HorizontalAlignment.LEFT);
		styleHora.setWrapText(true);
		styleHora.setBorderBottom(BorderStyle.NONE);
		styleHora.setBottomBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
		styleHora.setBorderLeft(BorderStyle.NONE);
		styleHora.setLeftBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
		styleHora.setBorderRight(BorderStyle.NONE);
		styleHora.setRightBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
		styleHora.setBorderTop(BorderStyle.NONE);
		styleHora.setTopBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
		cellStyles.put("styleHora", styleHora);
		
		CellStyle styleBaseNegrito = wb.createCellStyle();
		styleBaseNegrito.setFont(fontSub);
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
		
		CellStyle styleBoldWrapp = wb.createCellStyle();
		styleBoldWrapp.setFont(fontSub);
		styleBoldWrapp.setAlignment(HorizontalAlignment.LEFT);
		styleBoldWrapp.setVerticalAlignment(VerticalAlignment.CENTER);
		styleBoldWrapp.setWrapText(true);
		cellStyles.put("styleBoldWrapped", styleWrapp);
	}
	
}
