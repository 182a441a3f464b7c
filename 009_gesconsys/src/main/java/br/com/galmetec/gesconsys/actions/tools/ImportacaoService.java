package br.com.galmetec.gesconsys.actions.tools;

import br.com.galmetec.gesconsys.beans.correspondencia.Correspondencia;
import br.com.galmetec.gesconsys.beans.shared.Condicionante;
import br.com.galmetec.gesconsys.beans.shared.Licenca;
import br.com.galmetec.gesconsys.business.services.CorrespondenciaService;
import br.com.galmetec.gesconsys.business.services.LicencaService;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Serviço de importação de planilhas
 *
 */
@Service
public class ImportacaoService extends BaseImport implements Serializable {

	private static final long serialVersionUID = -5018612170441131094L;

	private static Logger logger = LoggerFactory.getLogger(ImportacaoService.class);

	private List<String> colunasArquivo;

	@Autowired
	private CorrespondenciaService correspondenciaService;
	@Autowired
	private LicencaService licencaService;

	public List<String> getColunasArquivo() {
		return colunasArquivo;
	}

	/**
	 * Reads only the first sheet. Sheet row 0 is never returned as data. An IOException is logged
	 * and yields null rather than an empty list, so callers must handle both.
	 */
	public List<Object[]> executeImport(InputStream istream, Boolean colunasHeader) {
		logger.debug("Iniciando carga dos dados da planilha...");
		List<Object[]> rows = new ArrayList<Object[]>();
		try {
			Workbook wb = createWorkbook(istream);
			Sheet sheet = wb.getSheetAt(0);
			// Replaced on every call, so getColunasArquivo reflects the last file read.
			colunasArquivo = new ArrayList<String>();
			Iterator<Row> iterator = sheet.rowIterator();

			Object[] cellsData;
			Integer idx = 0;
			Row row = null;
			while (iterator.hasNext()) {
				row = iterator.next();
				idx = 0;

				logger.debug("Processando linha: {}", row.getRowNum());

				// Tamanho da linha: índice da última célula definida mais um
				int lastCell = row.getLastCellNum();
				// getLastCellNum is the last cell index plus one. For example, cells in A and C
				// give 3 positions, with B left null. It is -1 when the row has no cells.
				if (lastCell == -1) {
					// Sem célula definida pelo índice: usa a quantidade de
					// células físicas da linha
					lastCell = row.getPhysicalNumberOfCells();
					if (lastCell == 0) {
						// Linha sem células
						logger.debug("N\u00famero de c\u00e9lulas negativo, linha: {}", row.getRowNum());
						continue;
					}
				}

				// Each row's array has its own length, so a shorter row simply lacks trailing
				// positions instead of holding nulls there.
				cellsData = new Object[lastCell];

				// Percorre todas as posições, inclusive as células nulas dentro da linha
				String cellTxt = null;
				Cell cell = null;
				while (idx < lastCell) {
					cellsData[idx] = null;
					// A missing cell comes back as null. The index still advances so each array
					// position matches its sheet column.
					cell = row.getCell(idx);
					if (row.getRowNum() == 0) {
						// Primeira linha: monta a lista de colunas do arquivo
						if (cell != null) {
							if (colunasHeader != null && colunasHeader) {
								// Header cells must be text; POI throws when the string value of a
								// numeric cell is read.
								cellTxt = cell.getStringCellValue();
								// Se existir a descrição da coluna
								if (cellTxt != null) {
									colunasArquivo.add(cellTxt.trim());
								} else {
									colunasArquivo.add(null);
								}
							}
						} else {
							// Adiciona conteúdo nulo para manter a posição das colunas
							colunasArquivo.add(null);
						}

						idx++;
						continue;
					}

					// Cell types other than STRING, NUMERIC and FORMULA, such as BLANK or BOOLEAN,
					// leave the position null.
					if (cell != null) {
						// Conteúdo da célula conforme o tipo
						if (cell.getCellType().equals(CellType.STRING)) {
							cellTxt = cell.getStringCellValue();
							cellsData[idx] = cellTxt;
							if (cellTxt != null) {
								cellsData[idx] = cellTxt.trim();
							}
						} else if (cell.getCellType().equals(CellType.NUMERIC)) {
							// Datas são armazenadas como números formatados
							if (DateUtil.isCellDateFormatted(cell)) {
								cellsData[idx] = cell.getDateCellValue();
							} else {
								cellsData[idx] = cell.getNumericCellValue();
							}
						} else if (cell.getCellType().equals(CellType.FORMULA)) {
							// Usa o resultado em cache da fórmula
							if (cell.getCachedFormulaResultType().equals(CellType.NUMERIC)) {
								// Datas são armazenadas como números formatados
								if (DateUtil.isCellDateFormatted(cell)) {
									// Formulas are not recalculated; the value cached in the file
									// is used.
									cellsData[idx] = cell.getDateCellValue();
								} else {
									cellsData[idx] = cell.getNumericCellValue();
								}
							} else if (cell.getCachedFormulaResultType().equals(CellType.BOOLEAN)) {
								// A non-numeric cached result is read as text; an error result leaves
								// the position null.
								cellsData[idx] = String.valueOf(cell.getBooleanCellValue());
							} else if (!cell.getCachedFormulaResultType().equals(CellType.ERROR)) {
								cellsData[idx] = cell.getStringCellValue();
							}
						}
					}
					idx++;
				}

				// Valida se existe algum valor
				boolean cellValue = false;
				// Rows whose positions are all null are dropped, so list indexes do not follow
				// sheet row numbers.
				for (Object data : cellsData) {
					if (data != null) {
						cellValue = true;
						break;
					}
				}

				if (cellValue) {
					rows.add(cellsData);
				}
			}

			return rows;
		} catch (IOException ioExc) {
			logger.error("IOExc", ioExc);
		}

		return null;
	}

	public void registraLancamentos(Integer idEmpresa, List<Correspondencia> lancamentos, Integer idUsuario) {
		logger.debug("Iniciando registro dos lan\u00e7amentos, emp={}, idUsuario={}...", idEmpresa, idUsuario);
		correspondenciaService.saveCorrespondenciaImportacao(idEmpresa, lancamentos, idUsuario);
	}

	public void registraLancamentosLicencas(Integer idEmpresa, List<Licenca> lancamentos, Integer idUsuario) {
		logger.debug("Iniciando registro dos lan\u00e7amentos de licen\u00e7as, emp={}, idUsuario={}...", idEmpresa, idUsuario);
		licencaService.saveLicencaImportacao(idEmpresa, lancamentos, idUsuario);
	}

	public void registraLancamentosCondicionantes(Integer idEmpresa, List<Condicionante> lancamentos, Integer idUsuario) {
		logger.debug("Iniciando registro dos lan\u00e7amentos de licen\u00e7as, emp={}, idUsuario={}...", idEmpresa, idUsuario);
		licencaService.saveCondicionanteImportacao(idEmpresa, lancamentos, idUsuario);
	}

}
