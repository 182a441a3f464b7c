/*
 * Reads Excel workbooks, either legacy OLE2 .xls or OOXML .xlsx, for data import, and turns cell
 * contents into typed values. It accepts text, numeric and formula cells and returns null for
 * anything it cannot read. The `colunas` dictionary feeds parseColDefs, which builds a header-name
 * to column-index map. `colDefs` must hold such a map before findColIdx resolves column indices,
 * and the getCell* readers then convert each row. preProcess and fillPlanilhas scan a whole
 * workbook up front to report its visible sheets, row counts, header rows and column names in a
 * result map.
 */
package br.com.galmetec.gesconsys.business.helper;

import br.com.galmetec.gesconsys.beans.core.DicionarioPropertyVO;
import br.com.galmetec.gesconsys.beans.core.KeyValue;
import br.com.galmetec.gesconsys.beans.shared.ProcessoImportacao;

import com.github.pjfanning.xlsx.StreamingReader;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import lombok.Data;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.poifs.filesystem.FileMagic;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lombok generates accessors, equals, hashCode and toString for the instance fields; the
 * hand-written protected getProcesso is kept instead of a generated public one.
 */
@Data
public class BaseImportHelper {
		
	private static Logger logger = LoggerFactory.getLogger(BaseImportHelper.class);
	private static Locale ptBR = new Locale.Builder().setLanguage("pt").setRegion("BR").build();
	
	/**
	 * Brazilian number format used by stringToKm, where the comma is the decimal mark: "12,5"
	 * parses to 12.5.
	 */
	private static final NumberFormat fmtPtBr = DecimalFormat.getNumberInstance( ptBR );
	
	/**
	 * Used to parse text dates in getCellDate and to print date-formatted numeric cells in
	 * getCellString.
	 */
	protected static DateTimeFormatter dtmFmt4y = DateTimeFormatter.ofPattern("dd/MM/yyyy", ptBR);
	protected static DateTimeFormatter dtmFmt2y = DateTimeFormatter.ofPattern("dd/MM/yy", ptBR);
	/**
	 * Parses text date-times in getCellDateTime, e.g. "05/03/2021 14:30"; a date without a time
	 * does not match.
	 */
	protected static DateTimeFormatter dtHrFmt4y = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm", ptBR);
	
	/**
	 * Keyed by property name; each entry gives the header text and sheet column index that
	 * parseColDefs turns into a name-to-index map.
	 */
	private Map<String, DicionarioPropertyVO> colunas;	
	/**
	 * Header name to column index; findColIdx treats a null or -1 value as an absent column, and a
	 * null map makes it throw NullPointerException.
	 */
	protected Map<String, Integer> colDefs;
	private ProcessoImportacao processo = new ProcessoImportacao();
	
	/**
	 * Parses comma-decimal text in getCellNumber; its separators are fixed in the constructor.
	 */
	private DecimalFormat decFmt = new DecimalFormat();

	protected ProcessoImportacao getProcesso() {
		return processo;
	}

	public BaseImportHelper() {
		
		// Starts from default-locale symbols, then forces ',' as decimal and '.' as grouping so
		// parsing does not depend on the JVM locale: "1234,5" gives 1234.5.
		DecimalFormatSymbols symbols = new DecimalFormatSymbols();
		symbols.setDecimalSeparator(',');
		symbols.setGroupingSeparator('.');
		decFmt.setDecimalFormatSymbols(symbols);
		
	}
	
	protected static Workbook createStreamingWorkbook(InputStream is) throws IOException, InvalidFormatException {
		
		if( ! is.markSupported()) {
			
	        is = new PushbackInputStream(is, 8);
	        
	    }
		
		// Streaming reader for XLSX only: rows are read forward from the stream with at most 500
		// cached, rather than loading the whole sheet.
		return StreamingReader.builder()
				.rowCacheSize(500)    // number of rows to keep in memory
			    .bufferSize(4096)     // buffer size to use when reading the InputStream
			    .open(is);            // InputStream for the XLSX file
	}
	
	protected static Workbook createWorkbook(InputStream is) throws IOException, InvalidFormatException {
		
		if( ! is.markSupported()) {
			
	        is = new PushbackInputStream(is, 8);
	        
	    }
		
	    // FileMagic classifies the stream from its leading bytes; callers here pass a
	    // BufferedInputStream, whose mark/reset lets the workbook constructor read those bytes
	    // again.
	    FileMagic fileMagic = FileMagic.valueOf(is);
	    if (fileMagic == FileMagic.OLE2) {
	        return new HSSFWorkbook(is);
	    }
	    if (fileMagic == FileMagic.OOXML) {
	        return new XSSFWorkbook(OPCPackage.open(is));
	    }
	    // Thrown for any other content, such as CSV text; preProcess and fillPlanilhas do not
	    // catch it, so it reaches their callers.
	    throw new IllegalArgumentException("Your InputStream was neither an OLE2 stream, nor an OOXML stream");
		
	}
	
	/**
	 * Patterns are tried in order, and each is fully resolved before the next is tried. So a fuzzy
	 * match for an earlier pattern beats an exact match for a later one, and null means no pattern
	 * matched.
	 */
	protected Integer findColIdx(String... namePatterns) {		
		
		for(String namePattern : namePatterns) {
			
			Integer idx = this.colDefs.get(namePattern);
			String npUpp = namePattern.toUpperCase();
			
			// Exact key first, then lower-case and upper-case variants of the pattern.
			if(idx == null || idx == -1)
				idx = this.colDefs.get(namePattern.toLowerCase());
			
			if(idx == null || idx == -1)
				idx = this.colDefs.get(npUpp);
			
			if(idx != null && idx != -1)
				return idx;
			
			// Fuzzy fallback: the pattern "km" finds a header "Km Inicial" because "KM INICIAL"
			// contains "KM"; with several matching headers, the map's iteration order decides
			// which wins.
			for(String colName : this.colDefs.keySet()) {
				
				String colUpper = colName.toUpperCase();
				                                   
				// The upper-cased pattern is also tried as a regular expression over the whole
				// header.
				if(colUpper.contains(npUpp) || colUpper.matches(npUpp)) {

					idx = this.colDefs.get(colName);
					
					if(idx != null && idx != -1)
						return idx;

				}
				
			}
		
		}
		
		return null;
		
	}
	
	/**
	 * Returns null for a missing index, an absent cell, an unparseable text, or a formula whose
	 * cached result is not numeric.
	 */
	protected LocalDate getCellDate(Row row, Integer cellIdx) {
		
		if(cellIdx == null || cellIdx == -1)
			return null;
		
		Cell cell = row.getCell( cellIdx );
		
		if(cell == null)
			return null;
		
		if(cell.getCellType().equals(CellType.STRING)) {
			
			try {
				
				String cellValue = cell.getStringCellValue();
				// Dots become slashes so "05.03.2021" and "05/03/2021" both give 2021-03-05; a
				// two-digit year such as "05/03/21" fails and yields null.
				return LocalDate.parse( cellValue.replaceAll("\\.", "/"), dtmFmt4y );
				
			} catch (DateTimeParseException nmfExc) {
				
				return null;
				
			} catch (NumberFormatException nmfExc) {
				
				return null;
				
			}			
			
		} else if( cell.getCellType().equals(CellType.NUMERIC) ) {
			
			// Any numeric cell is read as an Excel date serial, even without date formatting, so a
			// plain 10 becomes 1900-01-10 in the JVM default zone.
			Date dateVal = cell.getDateCellValue();
			if(dateVal != null)
				return dateVal.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
			else
				return null;
			
		} else if( cell.getCellType().equals(CellType.FORMULA) ) {
			
			// The value is read as an Excel date serial and converted in the JVM default time
			// zone.
			if( !cell.getCachedFormulaResultType().equals(CellType.NUMERIC) )
				return null;
			Double nbrValue = cell.getNumericCellValue();
			Date dateVal = DateUtil.getJavaDate(nbrValue);
			return dateVal != null ? dateVal.toInstant().atZone(ZoneId.systemDefault()).toLocalDate() : null;
			
		} else {
			
			return null;
			
		}
		
	}
	
	/**
	 * Same null rules as getCellDate, but formula cells always yield null here.
	 */
	protected LocalDateTime getCellDateTime(Row row, Integer cellIdx) {
		
		if(cellIdx == null || cellIdx == -1)
			return null;
		
		Cell cell = row.getCell( cellIdx );
		
		if(cell == null)
			return null;
		
		if(cell.getCellType().equals(CellType.STRING)) {
			
			try {
				
				String cellValue = cell.getStringCellValue();
				return LocalDateTime.parse( cellValue.replaceAll("\\.", "/"), dtHrFmt4y );
				
			} catch (DateTimeParseException nmfExc) {
				
				return null;
				
			} catch (NumberFormatException nmfExc) {
				
				return null;
				
			}			
			
		} else if( cell.getCellType().equals(CellType.NUMERIC) ) {
			
			// POI converts the numeric date serial, fraction of a day included, into a
			// LocalDateTime.
			return cell.getLocalDateTimeCellValue();
			
		} else {
			
			return null;
			
		}
		
	}
	
	/**
	 * Returns null for a missing index or cell, text that cannot be parsed, and cell types other
	 * than text, numeric or formula.
	 */
	protected Double getCellNumber(Row row, Integer cellIdx) {
		
		if(cellIdx == null || cellIdx == -1)
			return null;
		
		Cell cell = row.getCell( cellIdx );
		
		if(cell == null)
			return null;
		
		if(cell.getCellType().equals(CellType.STRING)) {
			
			try {
				
				String cellValue = cell.getStringCellValue();
				// A dot means a plain Java decimal, so "12.5" gives 12.5, while "1.234,56" fails
				// and yields null. Only a comma goes through decFmt, so "12,5" gives 12.5.
				if (cellValue.indexOf(".") != -1) {
					
					return Double.valueOf(cellValue);
					
				} else if (cellValue.indexOf(",") != -1) {
					
					// DecimalFormat.parse stops at the first character it cannot use, so "12,5kg"
					// still yields 12.5.
					return decFmt.parse(cellValue).doubleValue();
					
				} else 
					return Double.valueOf(cellValue);
				
			} catch (NumberFormatException nmfExc) {
				
				return null;
				
			} catch (ParseException psExc) {
				
				return null;
				
			}			
			
		} else if( cell.getCellType().equals(CellType.NUMERIC) ) {
			
			Double nbrValue = cell.getNumericCellValue();
			return new BigDecimal( nbrValue.toString() ).doubleValue();
			
		} else if( cell.getCellType().equals(CellType.FORMULA) ) {
			
			Double cellValue = null;
			// A cached numeric result is returned as is. Any other result is read as a string with
			// dot-decimal parsing, so "12,5" yields null. Boolean or error results raise
			// IllegalStateException, which also gives null.
			if( cell.getCachedFormulaResultType().equals(CellType.NUMERIC) ) {
				
				cellValue = cell.getNumericCellValue();
				
			} else {
				
				try {
					cellValue = Double.valueOf( cell.getStringCellValue());
				} catch (NumberFormatException | IllegalStateException nmfExc) {
					return null;
				}
				
				
			}
			
			return cellValue;
			
		} else {
			
			return null;
			
		}
		
	}
	
	protected BigDecimal getCellBigDecimal(Row row, Integer cellIdx) {
		
		// Building the BigDecimal from the Double's string keeps the short decimal form: 0.1
		// becomes 0.1, not the long binary expansion.
		Double doubleVal = getCellNumber(row, cellIdx);
		if(doubleVal != null)
			return new BigDecimal(doubleVal.toString());
			
		return null;
		
	}
	
	protected Integer getCellInt(Row row, Integer cellIdx) {
		
		Double doubleVal = getCellNumber(row, cellIdx);
		// Truncates toward zero, so 3.9 gives 3 and -2.7 gives -2; values outside the int range
		// saturate at Integer.MAX_VALUE or MIN_VALUE.
		if(doubleVal != null)
			return doubleVal.intValue();
	
		return null;
		
	}
	
	/**
	 * Returns the first character of the cell's text form. An empty text cell falls through to the
	 * final null.
	 */
	protected Character getCellChar(Row row, Integer cellIdx) {
		
		if(cellIdx == null || cellIdx == -1)
			return null;
		
		Cell cell = row.getCell( cellIdx );
		
		if(cell == null)
			return null;
		
		if(cell.getCellType().equals(CellType.STRING)) {
			
			String cellValue = cell.getStringCellValue();
			if(cellValue != null && ! cellValue.isEmpty()) {
				
				return cellValue.charAt(0);
				
			}
			
		} else if( cell.getCellType().equals(CellType.NUMERIC) ) {
			
			Double nbrValue = cell.getNumericCellValue();
			// Numbers are rendered by Double.toString first, so 7 gives '7' (from "7.0") and -3
			// gives '-'.
			return nbrValue.toString().charAt(0);
			
		} else if( cell.getCellType().equals(CellType.FORMULA) ) {
			
			if( cell.getCachedFormulaResultType().equals(CellType.STRING) ) {
				String cellValue = cell.getStringCellValue();
				return cellValue.isEmpty() ? null : cellValue.charAt(0);
			}
			if( !cell.getCachedFormulaResultType().equals(CellType.NUMERIC) )
				return null;
			Double nbrValue = cell.getNumericCellValue();
			return nbrValue.toString().charAt(0);
			
		} else {
			
			return null;
			
		}
		
		return null;
		
	}
	
	/**
	 * Returns a single-element {km} array, or a {km, metres} pair from "km+m" text via stringToKm,
	 * or null when the cell cannot be read.
	 */
	protected Double[] getCellKilometer(Row row, Integer cellIdx) {
		
		if(cellIdx == null || cellIdx == -1)
			return null;
		
		Cell cell = row.getCell( cellIdx );
		
		if(cell == null)
			return null;
		
		if(cell.getCellType().equals(CellType.STRING)) {
			
			String cellValue = cell.getStringCellValue();
			return stringToKm( cellValue );			
			
		} else if( cell.getCellType().equals(CellType.NUMERIC) ) {
			
			Double nbrValue = cell.getNumericCellValue();
			// Plain numbers above 1000 are taken as metres: 12345 becomes 12.345; exactly 1000 is
			// left unchanged.
			if(nbrValue != null && nbrValue > 1000)
				nbrValue = nbrValue / 1000;
			// Rounded to three decimals with HALF_EVEN, i.e. to whole metres.
			return new Double[] {new BigDecimal( nbrValue.toString() ).setScale(3, RoundingMode.HALF_EVEN).doubleValue()};
			
		} else if( cell.getCellType().equals(CellType.FORMULA) ) {
			
			if( cell.getCachedFormulaResultType().equals(CellType.NUMERIC) ) {
				
				Double nbrValue = cell.getNumericCellValue();
				// Numeric formula results are only rounded here; they are not divided by 1000.
				return new Double[] {new BigDecimal( nbrValue.toString() ).setScale(3, RoundingMode.HALF_EVEN).doubleValue()};
				
			} else {
				
				if( !cell.getCachedFormulaResultType().equals(CellType.STRING) )
					return null;
				String cellValue = cell.getStringCellValue();
				return stringToKm( cellValue );		
				
			}			
			
		} else {
			
			return null;
			
		}
		
	}
	
	/**
	 * Returns null when the dictionary is null or empty; otherwise each entry contributes its
	 * trimmed header name without CR/LF, mapped to its sheet column index. A name repeated across
	 * entries keeps the value from the last entry visited.
	 */
	protected Map<String, Integer> parseColDefs() {
		
		if(colunas == null || colunas.isEmpty())
			return null;
		
		// This local map shadows the field, so `this.colunas` below still refers to the
		// dictionary.
		HashMap<String, Integer> colunas = new HashMap<String, Integer>();
	
		for(String propName : this.colunas.keySet()) {
			
			DicionarioPropertyVO colDef = this.colunas.get(propName);
			
			String colName = colDef.getName().trim();
			// Reuses an already-stored lower-case key when the exact name is not present but its
			// lower-case form is.
			if( ! colunas.containsKey(colName) && colunas.containsKey( colName.toLowerCase() ) )
				colName = colName.toLowerCase();
			colName = colName.replaceAll("\r", "").replaceAll("\n", "");
			
			colunas.put(colName, colDef.getColumnSheetIdx());
			
		}
		
		return colunas;
		
	}
	
	/**
	 * Returns null for a negative or null index, an absent cell, empty text, a formula error, and
	 * cell types such as BOOLEAN or BLANK outside formulas.
	 */
	protected String getCellString(Row row, Integer cellIdx) {
		
		if(cellIdx == null || cellIdx < 0)
			return null;
		
		Cell cell = row.getCell( cellIdx );
		
		if(cell == null)
			return null;
		
		if(cell.getCellType().equals(CellType.STRING)) {
			
			String cellValue = cell.getStringCellValue();
			if(cellValue != null && ! cellValue.isEmpty()) {
				
				return cellValue;
				
			}
			
		} else if( cell.getCellType().equals(CellType.NUMERIC) ) {
			
			if( DateUtil.isCellDateFormatted(cell) ) {
				
				// Date-formatted numbers are printed as dd/MM/yyyy in the JVM default zone.
				return dtmFmt4y.format( cell.getDateCellValue().toInstant().atZone(ZoneId.systemDefault()).toLocalDate() );
				
			} else {
				Double nbrValue = cell.getNumericCellValue();
				// Plain numbers keep Java's double form: 42 becomes "42.0".
				return nbrValue.toString();
			}
			
		} else if( cell.getCellType().equals(CellType.FORMULA) ) {
			
			String cellValue = null;
			if( cell.getCachedFormulaResultType().equals(CellType.NUMERIC) ) {
				
				// Numeric formula results are not checked for date formatting, so a date formula
				// yields its serial, e.g. "44260.0".
				cellValue = Double.valueOf( cell.getNumericCellValue() ).toString();
				
			} else {
				
				if( cell.getCachedFormulaResultType().equals(CellType.ERROR))
					return null;
				if( cell.getCachedFormulaResultType().equals(CellType.BOOLEAN))
					return String.valueOf( cell.getBooleanCellValue() );
				
				cellValue = cell.getStringCellValue();
				
			}
			
			if(cellValue != null && ! cellValue.isEmpty())
				return cellValue;
			
		}
	
		return null;
		
	}
	
	/**
	 * Inserts a copy of the source row at the destination. An occupied destination is first
	 * shifted down one row with everything below it, and a fresh row is created there. Style,
	 * comment, hyperlink and value are copied cell by cell.
	 */
	public static void copyRow(Sheet worksheet, int sourceRowNum, int destinationRowNum) {
		
	    // Get the source / new row
	    Row newRow = worksheet.getRow(destinationRowNum);
	    Row sourceRow = worksheet.getRow(sourceRowNum);
	 
	    // If the row exist in destination, push down all rows by 1 else create a new row
	    if (newRow != null) {
	        worksheet.shiftRows(destinationRowNum, worksheet.getLastRowNum(), 1);
	        newRow = worksheet.createRow(destinationRowNum);
	    } else {
	        newRow = worksheet.createRow(destinationRowNum);
	    }
	 
	    // Loop through source columns to add to new row
	    for (int i = 0; i < sourceRow.getLastCellNum(); i++) {
	        // Grab a copy of the old/new cell
	        Cell oldCell = sourceRow.getCell(i);
	        Cell newCell = newRow.createCell(i);
	 
	        // If the old cell is null jump to next cell
	        if (oldCell == null) {
	            // Only the local reference is cleared; the blank cell created above stays in the
	            // new row with default style.
	            newCell = null;
	            continue;
	        }
	 
	        // Copy style from old cell and apply to new cell
	        newCell.setCellStyle(oldCell.getCellStyle());
	        
	        if (oldCell.getCellComment() != null) {
	            newCell.setCellComment(oldCell.getCellComment());
	        }
	 
	        // If there is a cell hyperlink, copy
	        if (oldCell.getHyperlink() != null) {
	            newCell.setHyperlink(oldCell.getHyperlink());
	        }
	 
	        // Set the cell data value
	        switch (oldCell.getCellType()) {
	        
	        	case BOOLEAN:
	                newCell.setCellValue(oldCell.getBooleanCellValue());
	                break;
	            case ERROR:
	                newCell.setCellErrorValue(oldCell.getErrorCellValue());
	                break;
	            case FORMULA:
	                // The formula text is copied verbatim; its cell references are not adjusted to
	                // the new row.
	                newCell.setCellFormula(oldCell.getCellFormula());
	                break;
	            case NUMERIC:
	                newCell.setCellValue(oldCell.getNumericCellValue());
	                break;
	            case STRING:
	                newCell.setCellValue(oldCell.getRichStringCellValue());
	                break;	            
	            default:
	                break;
	        }
	    }
	}
	
	/**
	 * Only rows 0 and 1 of each visible sheet are inspected. Row 0 supplies the column names, and
	 * row 1 may add to or replace them. The result holds the last row index, the first data row
	 * and the column names per sheet, plus the count of all sheets, hidden ones included.
	 */
	public Map<String, Object> preProcess(InputStream stream) {
		
		try {
			
			Workbook wb = createWorkbook( new BufferedInputStream(stream) );
			
			ArrayList<KeyValue> planilhas = new ArrayList<KeyValue>();
			ArrayList<KeyValue> planilhasHeader = new ArrayList<KeyValue>();
			ArrayList<String> colunas = new ArrayList<String>();
			ArrayList<KeyValue> colunasPlanilhas = new ArrayList<>();
			
			int sheetNbr = wb.getNumberOfSheets();
			for(int idx = 0; idx < sheetNbr; idx++) {
				
				if(!wb.isSheetHidden(idx) && !wb.isSheetVeryHidden(idx)) {
					
					Sheet sheet = wb.getSheetAt(idx);
					
					Iterator<Row> iterator = sheet.rowIterator(); 
				    
					// The same list is reused for every sheet; toArray at the end copies it, so
					// each sheet keeps its own names.
					colunas.clear();
					
					List<String> linha1 = new ArrayList<>();
					List<String> linha2 = new ArrayList<>();
					
					int linha1Data = 0;
					int linha2Data = 0;
					
					int inicioDados = 1;
					
			        while(iterator.hasNext()) {
			            
			        	Row row = iterator.next();
			        			        	
			            // Branches go by the row's sheet index, not by iteration order: if row 0
			            // is absent its branch never runs, and any later row ends the scan.
			            if(row.getRowNum() == 0) {
			            	
			            	for(int idxCell = 0; idxCell < row.getLastCellNum(); idxCell++) {
			            		
			            		Cell cell = row.getCell(idxCell);
			            		
			            		if(cell != null) {		            		
				            		
				            		String cellTxt;
				            		if( cell.getCellType() == CellType.NUMERIC ) {
				            			// A numeric header such as 2021 becomes "2021.0".
				            			cellTxt = Double.valueOf(cell.getNumericCellValue()).toString();
				            		} else if( cell.getCellType() == CellType.STRING ) {
				            			cellTxt = cell.getStringCellValue();
				            		} else
				            			cellTxt = getCellString(row, idxCell);
				            		
				            		// Empty headers keep their position as null so list positions
				            		// still match column indices.
				            		if(cellTxt == null || cellTxt.isEmpty()) {
				            			
					            		colunas.add( null );				            		
				            		
				            		} else {
				            			
				            			// Line breaks inside a header become spaces: "Km\nInicial"
				            			// becomes "Km Inicial".
				            			String header = cellTxt.replaceAll("(\r\n)|(\n)", " ").trim(); 
				            			colunas.add( header );
				            			if( ! header.isEmpty() )
				            				linha1Data++;
				            		
				            		}
				            		
				            		linha1.add(cellTxt);
			            		
			            		} else {
			            			
			            			colunas.add(null);
			            			linha1.add(null);
			            			
			            		}
			            		
			            	}
			            	
			            } else if(row.getRowNum() == 1) {
			            	
			            	Iterator<Cell> cit = row.cellIterator();
			            	while( cit.hasNext()) {
			            		
			            		Cell cell = cit.next();
			            		
			            		if(cell != null) {
			            			
			            			String cellTxt = getCellString(row, cell.getColumnIndex());
			            			linha2.add( cellTxt );
			            			if(cellTxt != null && ! cellTxt.isEmpty())
			            				linha2Data++;
			            			
			            		}
			            		
			            	}
			            	
			            	//Propoe que a linha 1 não é cabecalho
			            	if(linha2Data != linha1Data) { 
			            		
			            		//Mas a linha 1 tem celulas vazias mergeadas
			            		int mergedCells = getNumberMergedRegions(sheet, row.getRowNum());
			            		// A merged region covering row 1 marks both rows as header, so
			            		// data starts at row 2 instead of 1.
			            		if( mergedCells > 0) { 
			            			
			            			inicioDados = row.getRowNum() + 1;
			            			
			            		} else { 					//Se celulas vazias não são mergeadas
			            			
			            			// Without merged cells the differing counts are treated as
			            			// equal, so row 1 then overrides names only when it holds a
			            			// road column.
			            			linha2Data = linha1Data;
			            			
			            		}
			            		
			            	}
			            		
			            } else
			            	break; //Verifica apenas informações das linhas 0 e 1
			            
			        }
			                       
			        boolean colunasRodovia = false;
			        
			        for(String coluna : linha2) {
			        	
			        	if(coluna == null) 
			        		continue;
			        	
			        	// A row 1 holding any of these road-related names is treated as a header
			        	// row regardless of the counts.
			        	if( coluna.equalsIgnoreCase("km")
			        		||
			        		coluna.equalsIgnoreCase("kmInicial")
			        		||
			        		coluna.equalsIgnoreCase("rodovia")
			        		||
			        		coluna.equalsIgnoreCase("sentido") ) {
			        		
			        		colunasRodovia = true;
			        		break;
			        	}
			        	
			        }
			        
			        if(linha2Data != linha1Data || colunasRodovia ) {
			        	
			        	for(int idxCell = 0; idxCell<linha2.size(); idxCell++) {
			        		
			        		String cellData = linha2.get(idxCell);
			        		
			        		if(cellData == null || cellData.isEmpty()) {
			        			
			        			continue;				            		
			            		
			            	} else {
			            		
			            		String header = cellData.replaceAll("(\r\n)|(\n)", " ").trim(); 
			            		
			            		if( ! header.isEmpty() ) {
			            		
			            			// Row-1 names replace row-0 names at the same position, or are
			            			// appended when row 0 was shorter.
			            			if(colunas.size() < idxCell+1)
			            				colunas.add( header );
			            			else
			            				colunas.set(idxCell, header);
			            			
			            		}
			            		
			            	}
			        		
			        	}
			        	
			        }
			        
			        // Header row value is 1, or 2 when merged cells were found in row 1.
			        planilhasHeader.add( new KeyValue(sheet.getSheetName(), inicioDados) );
					// Stores the 0-based last row index, not a row count.
					planilhas.add( new KeyValue(sheet.getSheetName(), sheet.getLastRowNum()) );
					colunasPlanilhas.add( new KeyValue(sheet.getSheetName(), colunas.toArray()) );
			        
				}
				
			}
			
			HashMap<String, Object> result = new HashMap<>();
			result.put("planilhas", planilhas);
			result.put("planilhasHeader", planilhasHeader);
			result.put("colunasPlanilhas", colunasPlanilhas);
			result.put("totalPlanilhas", sheetNbr);
			
			wb.close();
			
			return result;
			
		} catch (IOException | InvalidFormatException ifeExc) {
			logger.error("Exc", ifeExc);
			return null;
		}
		
	}
	
	//Conta as regiões mescladas que abrangem a linha informada
	public int getNumberMergedRegions(Sheet sheet, int row) {
	    int count = 0;

	    for (int i = 0; i < sheet.getNumMergedRegions(); i++) {
	        CellRangeAddress range = sheet.getMergedRegion(i);
	        // Only rows are compared, so a region spanning rows 0–1 counts for row 1 whatever
	        // columns it covers.
	        if (range.getFirstRow() <= row && range.getLastRow() >= row) {
	            count++;
	        }
	    }

	    return count;
	}
	
	/**
	 * The first matching separator decides the format: "." for a plain decimal, "," for Brazilian
	 * format, "+" for a km+metres pair. Unparseable text gives null, while a null argument throws
	 * NullPointerException.
	 */
	public static Double[] stringToKm(String cellValue) {
		
		try {
			
			if (cellValue.indexOf(".") != -1) {
				
				return new Double[] {Double.valueOf(cellValue)};
				
			} else if (cellValue.indexOf(",") != -1) {
				
				return new Double[] {fmtPtBr.parse(cellValue).doubleValue()};
				
			} else if (cellValue.indexOf("+") != -1) {	
				
				String[] kmMetros = cellValue.split("\\+", -1);
				// "123+450" gives {123.0, 450.0}; parts beyond the second are ignored, and "12+"
				// fails on the empty metres part and yields null.
				return new Double[] {Double.valueOf(kmMetros[0]), Double.valueOf(kmMetros[1])};
				
			} else 
				return new Double[] {Double.valueOf(cellValue)};
			
		} catch (NumberFormatException nmfExc) {
			
			return null;
			
		} catch (ParseException psExc) {
			
			return null;
			
		}
		
	}
	
	/**
	 * Lists visible sheets whose name contains the pattern, ignoring case; a null or empty pattern
	 * lists every visible sheet. Each is paired with its 0-based last row index, and
	 * totalPlanilhas counts all sheets, hidden ones included.
	 */
	public Map<String, Object> fillPlanilhas(InputStream stream, String pattern) {
		
		try {
			
			Workbook wb = createWorkbook( new BufferedInputStream(stream) );
			
			ArrayList<KeyValue> planilhas = new ArrayList<KeyValue>();
			int sheetNbr = wb.getNumberOfSheets();
			for(int idx = 0; idx < sheetNbr; idx++) {
				
				if(!wb.isSheetHidden(idx) && !wb.isSheetVeryHidden(idx)) {
					
					Sheet sheet = wb.getSheetAt(idx);
					if(pattern == null
					   ||
					   pattern.isEmpty()
					   ||
					   sheet.getSheetName().toLowerCase().contains(pattern.toLowerCase()))
						planilhas.add( new KeyValue(sheet.getSheetName(), sheet.getLastRowNum()) );
					
				}
				
			}
			
			HashMap<String, Object> result = new HashMap<>();
			result.put("planilhas", planilhas);
			result.put("totalPlanilhas", sheetNbr);
			
			wb.close();
			
			return result;
			
		} catch (IOException | InvalidFormatException ifeExc) {
			logger.error("Exc", ifeExc);
			return null;
		}
		
	}

}
