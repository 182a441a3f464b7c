package br.com.galmetec.gesconsys.business.helper;

import br.com.galmetec.gesconsys.beans.core.DicionarioPropertyVO;
import br.com.galmetec.gesconsys.beans.core.TipoModulo;
import br.com.galmetec.gesconsys.beans.geral.EmpresaArea;
import br.com.galmetec.gesconsys.beans.geral.EstruturaPer;
import br.com.galmetec.gesconsys.beans.geral.SetorEntidade;
import br.com.galmetec.gesconsys.beans.geral.TipoEstruturaPer;
import br.com.galmetec.gesconsys.beans.obrigacao.ObrigacaoItem;
import br.com.galmetec.gesconsys.beans.obrigacao.TipoPeriodicidade;
import br.com.galmetec.gesconsys.beans.obrigacao.TipoResponsavelObrigacao;
import br.com.galmetec.gesconsys.beans.seguranca.Usuario;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioArea;
import br.com.galmetec.gesconsys.beans.shared.ObrigacaoContratual;
import br.com.galmetec.gesconsys.beans.shared.ObrigacaoResponsavel;
import br.com.galmetec.gesconsys.beans.shared.ProcessoImportacao;
import br.com.galmetec.gesconsys.beans.shared.TipoDocumento;
import br.com.galmetec.gesconsys.business.CoreService;
import br.com.galmetec.gesconsys.business.services.CadastroService;
import br.com.galmetec.gesconsys.business.services.ObrigacaoService;
import br.com.galmetec.gesconsys.business.services.SegurancaService;
import br.com.galmetec.gesconsys.dto.geral.EntidadeDTO;

import java.io.IOException;
import java.io.InputStream;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Imports obligations from the first sheet of a workbook. Row 0 is a header whose cells are
 * matched to the data dictionary, and every later row becomes one ObrigacaoContratual. Each call
 * reloads all lookup lists into these instance fields, so lookups see the data as it was at the
 * start of that call, plus items created by the call itself.
 */
@Component
public class ImportacaoObrigacaoHelper extends BaseImportHelper {

	/**
	 * Logger
	 */
	private static Logger logger = LoggerFactory
			.getLogger(ImportacaoObrigacaoHelper.class);
	/**
	 * Instancia/Injeta referencia ao servico de negocios para validacoes
	 * necessarias para a importacao
	 */
	@Autowired
	private CoreService coreService;

	/**
	 * Instancia/Injeta referencia ao servico de cadastros do sistema, para
	 * utilizar durante a importacao
	 */
	@Autowired
	private CadastroService cadastroService;

	/**
	 * Instancia/Injeta referencia ao servico de Obrigacoes
	 */
	@Autowired
	private ObrigacaoService obrigacaoService;

	/**
	 * Instancia/Injeta referencia ao servico de seguranca
	 */
	@Autowired
	private SegurancaService segurancaService;
	/**
	 * Referencia a lista de colunas/campos da tabela
	 */
	private Map<String, DicionarioPropertyVO> colunas;
	/**
	 * Referencia a lista de tipos de documentos
	 */
	private List<TipoDocumento> tiposDocumento;
	/**
	 * Referencia a lista de areas
	 */
	private List<EmpresaArea> areas;
	/**
	 * Referencia a lista de entidades
	 */
	private List<EntidadeDTO> entidades;
	/**
	 * Referencia a lista de setores de entidades
	 */
	private List<SetorEntidade> setoresEntidades;
	/**
	 * Referencia a lista de usuarios
	 */
	private List<Usuario> usuarios;
	/**
	 * Referencia a lista de usuarios por area
	 */
	private List<UsuarioArea> usuariosAreas;
	/**
	 * Referencia a lista de ItensContratuais
	 */
	private List<EstruturaPer> itensContratuais;

	/**
	 * Returns getProcesso() on success. Returns null when the company has no areas, when
	 * saveObrigacoes returns null, or on an IOException or InvalidFormatException. The lookups
	 * load before the try, so failures there reach the caller.
	 */
	public synchronized ProcessoImportacao importarObrigacoes(Integer idEmpresa,
			InputStream istream, Integer idUsuario) {
		// the helper is shared: each import starts its own counts and messages
		getProcesso().init();
		// carrega dicionario de dados
		this.colunas = this.coreService.loadEntidadeDicionario(
				TipoModulo.OBRIGACOES, "obrigacao");
		// carrega tipos de documento
		this.tiposDocumento = this.cadastroService.findTiposDocumentos(
				idEmpresa, null);
		// carrega areas
		this.areas = this.cadastroService.findAreasByEmpresa(idEmpresa, false);
		// carrega entidades
		this.entidades = this.cadastroService.findEntidades(null);
		// carrega setores de entidades
		this.setoresEntidades = this.cadastroService
				.findSetoresEntidades(null);
		// carrega usuarios
		this.usuarios = this.segurancaService.findUsuarios(null, false);
		// carrega usuarios/areas
		this.usuariosAreas = this.segurancaService.findUsuariosAreaByEmpresa(
				idEmpresa, null, null, false);
		// carrega itens contratuais
		this.itensContratuais = this.cadastroService.findEstruturasPer(
				idEmpresa, null, null);
		// instacia workbook
		Workbook wb = null;
		try {
			// sem areas cadastradas nao ha como importar
			if (areas == null || areas.isEmpty()) {
				logger.debug("Erro de \u00e1rea vazia.");
				return null;
			}
			// cria workbook do arquivo recebido via InputStream
			wb = createStreamingWorkbook(istream);
			// obtem uma folha (pagina)
			Sheet sheet = wb.getSheetAt(0);
			// define a lista de obrigacoes
			ArrayList<ObrigacaoContratual> itens = new ArrayList<ObrigacaoContratual>();
			ArrayList<ObrigacaoResponsavel> responsaveis = new ArrayList<ObrigacaoResponsavel>();
			int rowNum = 0;
			// inicializa mapa de colunas (campos)
			HashMap<String, Integer> mapFields = new HashMap<String, Integer>();
			// processa linhas da planilha
			Iterator<Row> rit = sheet.rowIterator();
			while (rit.hasNext()) {
				Row row = rit.next();
				// rowNum follows the sheet's physical row index, not the loop count. Only physical
				// row 0 is read as the header, even when leading rows are undefined and skipped by
				// the iterator.
				if (row.getRowNum() != rowNum) {
					rowNum = row.getRowNum();
				}
				if (rowNum == 0) {
					Iterator<Cell> cit = row.cellIterator();
					// interpreta a linha de cabecalho, mapeando os campos do
					// modelo
					while (cit.hasNext()) {
						Cell cell = cit.next();
						String cellTxt = null;
						// Numeric header cells are truncated to integer text, so 12.0 becomes
						// "12". Formula, boolean and blank header cells are ignored.
						if (cell.getCellType() == CellType.STRING) {
							cellTxt = cell.getStringCellValue();
						} else if (cell.getCellType() == CellType.NUMERIC) {
							Double cellVal = cell.getNumericCellValue();
							Integer cellInt = cellVal.intValue();
							cellTxt = cellInt.toString();
						}
						if (cellTxt == null) {
							continue;
						}
						// processa campos
						cellTxt = cellTxt.trim();
						// A header cell matches a dictionary entry by property name or label,
						// ignoring case. If two columns match the same name, the later column wins
						// because put overwrites.
						for (String colName : this.colunas.keySet()) {
							DicionarioPropertyVO coluna = this.colunas
									.get(colName);
							if (cellTxt.equalsIgnoreCase(colName)
									|| cellTxt.equalsIgnoreCase(coluna
											.getLabel())) {
								mapFields.put(colName, cell.getColumnIndex());
							}
						}
					}
				} else {
					// interpreta os dados da linha, conforme mapeamento
					// a partir da linha de cabecalho do arquivo
					// inicializa o objeto/entidade
					logger.debug("Interpretando linha {} da planilha", rowNum);
					getProcesso().setLinhasProcessadas(getProcesso().getLinhasProcessadas() + 1);
					// Every non-header row the iterator returns produces one item, even when no
					// mapped cell holds a value.
					ObrigacaoContratual item = new ObrigacaoContratual();
					// seta empresa
					item.getId().setIdEmpresa(idEmpresa);
					if (mapFields.containsKey("des_nome")) {
						Cell cell = row.getCell(mapFields.get("des_nome")
								.intValue());
						if (cell != null
								&& cell.getCellType()
										.equals(CellType.STRING)) {
							item.setNome(cell.getStringCellValue());
						}
					}
					// descricao da obrigacao
					if (mapFields.containsKey("des_obrigacao")) {
						Cell cell = row.getCell(mapFields.get("des_obrigacao")
								.intValue());
						if (cell != null
								&& cell.getCellType()
										.equals(CellType.STRING)) {
							item.setDescricao(cell.getStringCellValue());
						}
					}
					// frequencia
					if (mapFields.containsKey("nro_frequencia")) {
						Cell cell = row.getCell(mapFields.get("nro_frequencia")
								.intValue());
						if (cell != null) {
							if (cell.getCellType().equals(CellType.STRING)) {
								// Text that is not an integer falls back to frequency 1. Numeric
								// cells are truncated, so 2.7 becomes 2.
								try {
									item.setFrequencia(Integer.valueOf(cell
											.getStringCellValue()));
								} catch (NumberFormatException nmfExc) {
									item.setFrequencia(1);
								}
							} else if (cell.getCellType().equals(
									CellType.NUMERIC)) {
								Double cellVal = cell.getNumericCellValue();
								Integer cellInt = cellVal.intValue();
								item.setFrequencia(cellInt.intValue());
							}
						}
					}
					// periodicidade
					if (mapFields.containsKey("periodicidade")) {
						Cell cell = row.getCell(mapFields.get("periodicidade")
								.intValue());
						if (cell != null && (cell.getCellType().equals(CellType.STRING)
								|| cell.getCellType().equals(CellType.FORMULA)
								&& cell.getCachedFormulaResultType().equals(CellType.STRING))) {
							// Multi-year names become ANUAL with a frequency, and Trimestral and
							// Quadrimestral become MENSAL with 3 or 4. Because this block runs
							// after the nro_frequencia block, those frequencies replace the column
							// value. Matching trims and ignores case, but accents must match
							// exactly. Unknown text leaves periodicidade unset.
							String cellTxt = cell.getStringCellValue();
							if (cellTxt.trim().equalsIgnoreCase("Anual")) {
								item.setPeriodicidade(TipoPeriodicidade.ANUAL
										.getCode());
							} else if (cellTxt.trim().equalsIgnoreCase("Bienal")
									|| cellTxt.trim().equalsIgnoreCase(
											"Bianual")) {
								item.setPeriodicidade(TipoPeriodicidade.ANUAL
										.getCode());
								item.setFrequencia(Integer.valueOf(2));
							} else if (cellTxt.trim().equalsIgnoreCase(
									"Trienal")
									|| cellTxt.trim().equalsIgnoreCase(
											"Trianual")) {
								item.setPeriodicidade(TipoPeriodicidade.ANUAL
										.getCode());
								item.setFrequencia(Integer.valueOf(3));
							} else if (cellTxt.trim().equalsIgnoreCase(
									"Quadrienal")) {
								item.setPeriodicidade(TipoPeriodicidade.ANUAL
										.getCode());
								item.setFrequencia(Integer.valueOf(4));
							} else if (cellTxt.trim().equalsIgnoreCase(
									"Quinquenal")) {
								item.setPeriodicidade(TipoPeriodicidade.ANUAL
										.getCode());
								item.setFrequencia(Integer.valueOf(5));
							} else if (cellTxt.trim().equalsIgnoreCase(
									"Semestral")) {
								item.setPeriodicidade(TipoPeriodicidade.SEMESTRAL
										.getCode());
							} else if (cellTxt.trim().equalsIgnoreCase("Mensal")) {
								item.setPeriodicidade(TipoPeriodicidade.MENSAL
										.getCode());
							} else if (cellTxt.trim().equalsIgnoreCase(
									"Trimestral")) {
								item.setPeriodicidade(TipoPeriodicidade.MENSAL
										.getCode());
								item.setFrequencia(Integer.valueOf(3));
							} else if (cellTxt.trim().equalsIgnoreCase(
									"Quadrimestral")) {
								item.setPeriodicidade(TipoPeriodicidade.MENSAL
										.getCode());
								item.setFrequencia(Integer.valueOf(4));
							} else if (cellTxt.trim().equalsIgnoreCase(
									"Semanal")) {
								item.setPeriodicidade(TipoPeriodicidade.SEMANAL
										.getCode());
							} else if (cellTxt.trim().equalsIgnoreCase(
									"Diário")) {
								item.setPeriodicidade(TipoPeriodicidade.DIARIO
										.getCode());
							} else if (cellTxt.trim().equalsIgnoreCase(
									"Única")) {
								item.setPeriodicidade(TipoPeriodicidade.UNICA
										.getCode());
							} else if (cellTxt.trim().equalsIgnoreCase(
									"Eventual")) {
								item.setPeriodicidade(TipoPeriodicidade.EVENTUAL
										.getCode());
							}
						}
					}
					// dia de execucao
					if (mapFields.containsKey("nro_dia_util")) {
						Cell cell = row.getCell(mapFields.get("nro_dia_util")
								.intValue());
						if (cell != null) {
							if (cell.getCellType().equals(CellType.STRING)) {
								item.setDiaUtil(cell.getStringCellValue());
							} else if (cell.getCellType().equals(
									CellType.NUMERIC)) {
								Double cellVal = cell.getNumericCellValue();
								Integer cellInt = cellVal.intValue();
								item.setDiaUtil(cellInt.toString());
							}
						}
					}
					// dia do vencimento
					if (mapFields.containsKey("nro_dia_fixo")) {
						Cell cell = row.getCell(mapFields.get("nro_dia_fixo")
								.intValue());
						if (cell != null) {
							if (cell.getCellType().equals(CellType.STRING)) {
								String cellTxt = cell.getStringCellValue().trim();
								// Blank text leaves the day unset; other text that is not an
								// integer is reported for the row and leaves it unset too.
								if (!cellTxt.isEmpty()) {
									try {
										item.setDiaFixo(Integer.valueOf(cellTxt));
									} catch (NumberFormatException nmfExc) {
										getProcesso().addErrorMsg(String.format("Linha %d: dia fixo '%s' inválido.", rowNum + 1, cellTxt));
									}
								}
							} else if (cell.getCellType().equals(
									CellType.NUMERIC)) {
								Double cellVal = cell.getNumericCellValue();
								Integer cellInt = cellVal.intValue();
								item.setDiaFixo(cellInt.intValue());
							}
						}
					}
					// data de inicio
					if (mapFields.containsKey("dat_inicio_obrigacao")) {
						Cell cell = row.getCell(mapFields.get(
								"dat_inicio_obrigacao").intValue());
						if (cell != null) {
							if (cell.getCellType().equals(CellType.STRING)) {
								String dataTxt = cell.getStringCellValue();
								// Dots are replaced by slashes before parsing. "01.02.23" (8
								// chars) uses dtmFmt2y and "01.02.2023" (10 chars) uses dtmFmt4y.
								// Text of any other length leaves the date unset.
								if (dataTxt.length() == 8) { // dd.MM.YY ?
									item.setDatInicioObrigacao(LocalDate
											.parse(dataTxt.replaceAll("\\.",
													"/"), dtmFmt2y));
								} else if (dataTxt.length() == 10) { // dd.MM.YYYY
																		// ?
									item.setDatInicioObrigacao(LocalDate
											.parse(dataTxt.replaceAll("\\.",
													"/"), dtmFmt4y));
								}
							} else if (!cell.getCellType().equals(
									CellType.BLANK)
									&& DateUtil.isCellDateFormatted(cell)
									&& cell != null) {
								// Date-formatted numeric cells are converted with the JVM default
								// zone. A numeric cell without a date format is ignored.
								item.setDatInicioObrigacao(cell
										.getDateCellValue().toInstant()
										.atZone(ZoneId.systemDefault())
										.toLocalDate());
							}

						}
					}
					// data final (opcional)
					if (mapFields.containsKey("dat_final_obrigacao")) {
						Cell cell = row.getCell(mapFields.get(
								"dat_final_obrigacao").intValue());
						if (cell != null) {
							if (cell.getCellType().equals(CellType.STRING)) {
								String dataTxt = cell.getStringCellValue();
								if (dataTxt.length() == 8) { // dd.MM.YY ?
									item.setDatFinalObrigacao(LocalDate.parse(
											dataTxt.replaceAll("\\.", "/"),
											dtmFmt2y));
								} else if (dataTxt.length() == 10) { // dd.MM.YYYY
									// ?
									item.setDatFinalObrigacao(LocalDate.parse(
											dataTxt.replaceAll("\\.", "/"),
											dtmFmt4y));
								}
							} else if (!cell.getCellType().equals(
									CellType.BLANK)
									&& DateUtil.isCellDateFormatted(cell)
									&& cell != null) {
								item.setDatFinalObrigacao(cell
										.getDateCellValue().toInstant()
										.atZone(ZoneId.systemDefault())
										.toLocalDate());
							}

						}
					}
					// area
					String area = "";
					String[] areasLst = null;
					if (mapFields.containsKey("area")) {
						Cell cell = row.getCell(mapFields.get("area")
								.intValue());
						if (cell != null) {
							// A non-text cell leaves areaTxt null, which no sigla or description
							// matches, so the item falls back to the first area at the end of the
							// row.
							String areaTxt = null;
							if (cell.getCellType().equals(CellType.STRING)) {
								areaTxt = cell.getStringCellValue();
							}
							if (areaTxt != null && !areaTxt.isEmpty()) {
								// With "/" the first entry becomes the item's area. The remaining
								// entries stay in areasLst and are paired by position with the
								// extra responsaveisArea entries further down.
								if (areaTxt.contains("/")) {
									// obrigacao possui mais de uma area
									// responsavel
									areasLst = areaTxt.split("/"); // obtem a
																	// lista
																	// delimitada
																	// por "/"
									areaTxt = areasLst[0].trim();
								} else {
									areaTxt = areaTxt.trim();
								}
							}
							// obtem id da area
							item.setIdArea(getArea(areaTxt));
							area = areaTxt != null ? areaTxt : "";
							if (item.getIdArea() == null) {
								logger.debug("Área não encontrada: {}", areaTxt);
							}
						}
					}
					// entidade
					String entidade = "";
					if (mapFields.containsKey("entidade.descricao")) {
						Cell cell = row.getCell(mapFields.get(
								"entidade.descricao").intValue());
						if (cell != null) {
							if (cell.getCellType().equals(CellType.STRING)) {
								entidade = cell.getStringCellValue();
								// obtem id da entidade
								item.setIdEntidade(getEntidade(entidade));
							}
							if (item.getIdEntidade() == null) {
								logger.debug("Entidade não encontrada: {}",
										entidade);
							}
						}
					}
					// setor da entidade
					String setorEntidade = "";
					if (mapFields.containsKey("setorEntidade.descricao")) {
						Cell cell = row.getCell(mapFields.get(
								"setorEntidade.descricao").intValue());
						if (cell != null) {
							if (cell.getCellType().equals(CellType.STRING)) {
								// The setor lookup uses the entity id resolved in the block above.
								// The entidade column must therefore be processed first, and a
								// setor is never found without a matched entity.
								setorEntidade = cell.getStringCellValue();
								// obtem id do setor da entidade
								item.setIdSetorEntidade(getSetorEntidade(
										item.getIdEntidade(), setorEntidade));
							}
							if (item.getIdSetorEntidade() == null) {
								logger.debug("Setor da entidade ('{}') não encontrada: {}", entidade,
										cell.getStringCellValue());
							}
						}
					}
					// tipo obrigacao
					if (mapFields.containsKey("tipo_obrigacao")) {
						Cell cell = row.getCell(mapFields.get("tipo_obrigacao")
								.intValue());
						if (cell != null
								&& cell.getCellType().equals(CellType.STRING)) {
							String tipoDocto = cell.getStringCellValue();
							// consulta o id do tipo de doc
							item.setIdTipoDocumento(getTipoDocumento(tipoDocto));
						}
					}
					// responsavel_area
					String[] responsaveisArea = null;
					if (mapFields.containsKey("responsavel_area")) {
						Cell cell = row.getCell(mapFields
								.get("responsavel_area").intValue());
						if (cell != null) {
							String respAreaTxt = null;
							if (cell.getCellType().equals(CellType.STRING)) {
								respAreaTxt = cell.getStringCellValue();
							}
							if (respAreaTxt != null && !respAreaTxt.isEmpty()) {
								if (respAreaTxt.contains("/")) {
									// areas via compartilhamento!
									// responsavel pela area
									responsaveisArea = respAreaTxt.split("/");
									respAreaTxt = responsaveisArea[0].trim();
								}
								item.setIdResponsavelArea(getUsuario(respAreaTxt));
							}
						}
					}
					// responsavel_resposta
					String[] responsaveisResp = null;
					if (mapFields.containsKey("responsavel_resposta")) {
						Cell cell = row.getCell(mapFields.get(
								"responsavel_resposta").intValue());
						if (cell != null) {
							String respoTxt = null;
							if (cell.getCellType().equals(CellType.STRING)) {
								respoTxt = cell.getStringCellValue();
							}
							if (respoTxt != null && !respoTxt.isEmpty()) {
								if (respoTxt.contains("/")) {
									// obrigacao possui mais de um
									// responsavel por resposta!
									// responsavel pela area
									responsaveisResp = respoTxt.split("/");
									respoTxt = responsaveisResp[0].trim();
								}
								item.setIdResponsavelEntrega(getUsuario(respoTxt));
							}
						}
					}
					// recupera os Responsaveis da Obrigacao a partir da planilha?
					boolean respInfo = false;
					if (mapFields.containsKey("responsaveis")) {
						Cell cell = row.getCell(mapFields.get("responsaveis")
								.intValue());
						if (cell != null
								&& cell.getCellType()
										.equals(CellType.STRING)) {
							// Names are separated by ";". A user-area link supplies both user and
							// area. Otherwise the user is paired with the item's area, which must
							// already be resolved. Names matching neither are reported in the
							// process messages and skipped.
							String[] usuarios = cell.getStringCellValue()
									.trim().split(";");
							// processa a lista de Usuarios/Areas
							for (String user : usuarios) {
								UsuarioArea userArea = getUsuarioArea(user
										.trim());
								int idArea = 0;
								int userId = 0;
								if (userArea == null) {
									Integer usuarioInt = getUsuario(user
											.trim());
									if (usuarioInt == null
											|| item.getIdArea() == null) {
										getProcesso().addErrorMsg(
												String.format(
														"Usuário: %s não foi encontrado. Área: %s",
														user.trim(), area));
										logger.error(
												"Usuário: {} não foi encontrado no sistema. Área: {}",
												user.trim(), area);
										continue;
									} else {
										idArea = item.getIdArea();
										userId = usuarioInt;
									}
								} else {
									idArea = userArea.getId().getIdArea();
									userId = userArea.getId().getIdUsuario();
								}
								ObrigacaoResponsavel resp = new ObrigacaoResponsavel();
								resp.setIdArea(idArea);
								resp.setIdResponsavel(userId);
								resp.setObrigacao(item);
								responsaveis.add(resp);
								// Once any responsible is added from this column, the shared lists
								// from the area and response columns below are ignored for the
								// row.
								if (!respInfo)
									respInfo = true;
							}
						}
					}
					// identifica o(s) Responsavel(is) decorrentes do
					// compartilhamento
					if (!respInfo) {
						// Pairing starts at index 1 and stops at the shorter list. For example,
						// areas "A/B/C" with responsaveis "u1/u2" puts A and u1 on the item, adds
						// B with u2 as type 'R', and drops C.
						if (areasLst != null && responsaveisArea != null) {
							if (areasLst.length > 1
									&& responsaveisArea.length > 1) {
								// inicia da segunda posicao da lista
								// (a primeira ja foi atribuida a obrigacao)
								for (int i = 1; i < areasLst.length; i++) {
									if (responsaveisArea.length > i) {
										// obtem newArea
										Integer idArea = getArea(areasLst[i]
												.trim());
										// obtem Responsavel pela area
										Integer idResp = getUsuario(responsaveisArea[i]
												.trim());
										// registra responsavel pela area da
										// obrigacao
										ObrigacaoResponsavel resp = new ObrigacaoResponsavel();
										resp.setTipo(TipoResponsavelObrigacao.RESPONSAVEL.getCode());
										resp.setIdArea(idArea);
										resp.setIdResponsavel(idResp);
										resp.setObrigacao(item);
										responsaveis.add(resp);
									}
								}
							}
						}
						// identifica responsaveis por resposta
						if (responsaveisResp != null
								&& responsaveisResp.length > 1) {
							// Extra response responsibles get type 'A'. Their area comes from the
							// user's first area link, or stays unset when the user has no link.
							for (int i = 1; i < responsaveisResp.length; i++) {
								String userName = responsaveisResp[i].trim();
								Integer idResp = getUsuario(userName);
								ObrigacaoResponsavel resp = new ObrigacaoResponsavel();
								resp.setTipo(TipoResponsavelObrigacao.APROVADOR.getCode());
								// identifica a area do responsavel pela
								// resposta
								UsuarioArea usuarioArea = getUsuarioArea(userName);
								if (usuarioArea != null)
									resp.setIdArea(usuarioArea.getId()
											.getIdArea());
								resp.setIdResponsavel(idResp);
								resp.setObrigacao(item);
								responsaveis.add(resp);
							}
						}
					}
					// TIPO DEMANDA
					String tipoDemanda = null;
					String itemCtr = null;
					String itemDescricao = null;
					String itemObservacao = null;
					String subItemNvl1 = null;
					String subItemNvl2 = null;
					String subItemNvl3 = null;
					if (mapFields.containsKey("tipoDemanda")) {
						Cell cell = row.getCell(mapFields.get("tipoDemanda")
								.intValue());
						if (cell != null) {
							if (cell.getCellType().equals(CellType.STRING)) {
								tipoDemanda = cell.getStringCellValue();
							} else if (cell.getCellType().equals(
									CellType.NUMERIC)) {
								Double cellVal = cell.getNumericCellValue();
								Integer cellInt = cellVal.intValue();
								tipoDemanda = cellInt.toString();
							}
						}
					}
					// ITEM CONTRATUAL
					if (mapFields.containsKey("item_contratual")) {
						Cell cell = row.getCell(mapFields.get(
								"item_contratual").intValue());
						if (cell != null) {
							if (cell.getCellType().equals(CellType.STRING)) {
								itemCtr = cell.getStringCellValue();
							} else if (cell.getCellType().equals(
									CellType.NUMERIC)) {
								Double cellVal = cell.getNumericCellValue();
								Integer cellInt = cellVal.intValue();
								itemCtr = cellInt.toString();
							}
						}
					}
					// DESCRICAO DO ITEM CONTRATUAL
					if (mapFields.containsKey("itemContratual.descricao")) {
						Cell cell = row.getCell(mapFields.get(
								"itemContratual.descricao").intValue());
						if (cell != null) {
							if (cell.getCellType().equals(CellType.STRING)) {
								itemDescricao = cell.getStringCellValue();
							} else if (cell.getCellType().equals(
									CellType.NUMERIC)) {
								Double cellVal = cell.getNumericCellValue();
								Integer cellInt = cellVal.intValue();
								itemDescricao = cellInt.toString();
							}
						}
					}
					// OBSERVACAO DO ITEM CONTRATUAL
					if (mapFields.containsKey("itemContratual.observacao")) {
						Cell cell = row.getCell(mapFields.get(
								"itemContratual.observacao").intValue());
						if (cell != null) {
							if (cell.getCellType().equals(CellType.STRING)) {
								itemObservacao = cell.getStringCellValue();
							} else if (cell.getCellType().equals(
									CellType.NUMERIC)) {
								Double cellVal = cell.getNumericCellValue();
								Integer cellInt = cellVal.intValue();
								itemObservacao = cellInt.toString();
							}
						}
					}
					// SUB-ITEM CONTRATUAL NIVEL 1
					if (mapFields.containsKey("sub_item_nvl1")) {
						Cell cell = row.getCell(mapFields.get("sub_item_nvl1")
								.intValue());
						if (cell != null) {
							if (cell.getCellType().equals(CellType.STRING)) {
								subItemNvl1 = cell.getStringCellValue();
							} else if (cell.getCellType().equals(
									CellType.NUMERIC)) {
								Double cellVal = cell.getNumericCellValue();
								Integer cellInt = cellVal.intValue();
								subItemNvl1 = cellInt.toString();
							}
						}
					}
					// SUB-ITEM CONTRATUAL NIVEL 2
					if (mapFields.containsKey("sub_item_nvl2")) {
						Cell cell = row.getCell(mapFields.get("sub_item_nvl2")
								.intValue());
						if (cell != null) {
							if (cell.getCellType().equals(CellType.STRING)) {
								subItemNvl2 = cell.getStringCellValue();
							} else if (cell.getCellType().equals(
									CellType.NUMERIC)) {
								Double cellVal = cell.getNumericCellValue();
								Integer cellInt = cellVal.intValue();
								subItemNvl2 = cellInt.toString();
							}
						}
					}
					// SUB-ITEM CONTRATUAL NIVEL 3
					if (mapFields.containsKey("sub_item_nvl3")) {
						Cell cell = row.getCell(mapFields.get("sub_item_nvl3")
								.intValue());
						if (cell != null) {
							if (cell.getCellType().equals(CellType.STRING)) {
								subItemNvl3 = cell.getStringCellValue();
							} else if (cell.getCellType().equals(
									CellType.NUMERIC)) {
								Double cellVal = cell.getNumericCellValue();
								Integer cellInt = cellVal.intValue();
								subItemNvl3 = cellInt.toString();
							}
						}
					}
					// DIAS DE AVISO
					if (mapFields.containsKey("dias_aviso")) {
						Cell cell = row.getCell(mapFields.get("dias_aviso")
								.intValue());
						if (cell != null) {
							if (cell.getCellType().equals(CellType.STRING)) {
								item.setDiasAviso(cell.getStringCellValue());
							} else if (cell.getCellType().equals(
									CellType.NUMERIC)) {
								Double cellVal = cell.getNumericCellValue();
								Integer cellInt = cellVal.intValue();
								item.setDiasAviso(cellInt.toString());
							}
						}
					}
					// PRAZO DE ENTREGA
					if (mapFields.containsKey("des_prazo_entrega")) {
						Cell cell = row.getCell(mapFields.get("des_prazo_entrega")
								.intValue());
						if (cell != null) {
							if (cell.getCellType().equals(CellType.STRING)) {
								item.setPrazoEntrega(cell.getStringCellValue());
							} else if (cell.getCellType().equals(
									CellType.NUMERIC)) {
								Double cellVal = cell.getNumericCellValue();
								// Numeric cells keep Double.toString here, so 15 becomes "15.0",
								// unlike the integer fields above that truncate.
								item.setPrazoEntrega(cellVal.toString());
							}
						}
					}
					// TXT_OBSERVACAO
					if (mapFields.containsKey("txt_observacao")) {
						Cell cell = row.getCell(mapFields.get("txt_observacao")
								.intValue());
						if (cell != null) {
							if (cell.getCellType().equals(CellType.STRING)) {
								item.setObservacao(cell.getStringCellValue());
							} else if (cell.getCellType().equals(
									CellType.NUMERIC)) {
								Double cellVal = cell.getNumericCellValue();
								item.setObservacao(cellVal.toString());
							}
						}
					}
					/** INICIO DA IMPORTACAO DO ITEM CONTRATUAL **/
					if (itemCtr == null || itemCtr.trim().isEmpty()) {
						// a row without its contractual item is refused, with its responsaveis
						getProcesso().addErrorMsg(String.format("Linha %d: item contratual não informado.", rowNum + 1));
						responsaveis.removeIf(resp -> resp.getObrigacao() == item);
						continue;
					}
					ObrigacaoItem itemCtrObj = new ObrigacaoItem();
					StringBuilder itemCtrFull = new StringBuilder();
					// The full code joins the item and its sub-levels with dots. For example, item
					// "5" with sub-levels "2" and "1" gives "5.2.1", and empty sub-levels are left
					// out.
					itemCtrFull.append(itemCtr);

					// compoe o codigo completo com os subitens (nivel 1, 2 e 3)
					if (subItemNvl1 != null && !subItemNvl1.isEmpty()) {
						itemCtrFull.append(".").append(subItemNvl1);
					}

					if (subItemNvl2 != null && !subItemNvl2.isEmpty()) {
						itemCtrFull.append(".").append(subItemNvl2);
					}

					if (subItemNvl3 != null && !subItemNvl3.isEmpty()) {
						itemCtrFull.append(".").append(subItemNvl3);
					}

					// Known codes map to one letter: CTR→C, PER→I, OFC→O, EML→E, PRT→P, RSL→R. Any
					// other value keeps only its first character, so "XYZ" is stored as "X".
					if (tipoDemanda != null && !tipoDemanda.trim().isEmpty()) {
						// se foi informado o tipo de demanda, interpreta e
						// registra na base
						if (tipoDemanda.equalsIgnoreCase("CTR")) {
							tipoDemanda = "C";
						} else if (tipoDemanda.equalsIgnoreCase("PER")) {
							tipoDemanda = "I";
						} else if (tipoDemanda.equalsIgnoreCase("OFC")) {
							tipoDemanda = "O";
						} else if (tipoDemanda.equalsIgnoreCase("EML")) {
							tipoDemanda = "E";
						} else if (tipoDemanda.equalsIgnoreCase("PRT")) {
							tipoDemanda = "P";
						} else if (tipoDemanda.equalsIgnoreCase("RSL")) {
							tipoDemanda = "R";
						}
						itemCtrObj.setTipoDemanda(tipoDemanda.substring(0, 1));
					} else {
						// a blank type finds or creates the item under the structure's default, PER
						tipoDemanda = "I";
					}

					if (itemCtrFull.length() > 0) {
						// primeiro, tenta localizar o Item Contratual
						// pre-existente
						EstruturaPer itemContratual = getItemContratual(itemCtrFull.toString(), tipoDemanda);
						// An existing item is reused when its code or description and its type
						// match. Only when none match is a new one created for the company.
						if (itemContratual == null) {
							// nao encontrou o item contratual agora,
							// cria
							itemContratual = addItemContratual(idEmpresa,
									itemCtrFull.toString(), itemDescricao, itemObservacao, idUsuario, tipoDemanda);
						}

						// The item is linked by both id and reference. The des_volume block below
						// writes into this referenced EstruturaPer, so it must stay after this
						// block.
						itemCtrObj.setIdItemContrato(itemContratual.getId()
								.getIdEstrutura());
						itemCtrObj.setItemContrato(itemContratual);
					}

					// VOLUME - CAMPO DA ENTIDADE EstruturaPer
					if (mapFields.containsKey("des_volume")) {
						Cell cell = row.getCell(mapFields.get("des_volume")
								.intValue());
						if (cell != null) {
							if (cell.getCellType().equals(CellType.STRING)) {
								itemCtrObj.getItemContrato().setVolume(
										Integer.parseInt(cell
												.getStringCellValue()));
							} else if (cell.getCellType().equals(
									CellType.NUMERIC)) {
								Double cellVal = cell.getNumericCellValue();
								Integer cellInt = cellVal.intValue();
								itemCtrObj.getItemContrato().setVolume(cellInt);
							}
						}
					}
					// PAGINA
					if (mapFields.containsKey("nro_pagina_contrato")) {
						Cell cell = row.getCell(mapFields.get(
								"nro_pagina_contrato").intValue());
						if (cell != null) {
							if (cell.getCellType().equals(CellType.STRING)) {
								String cellTxt = cell.getStringCellValue()
										.trim();
								if (!cellTxt.isEmpty()) {
									try {
										itemCtrObj.setPagina(Integer
												.valueOf(cellTxt));
									} catch (NumberFormatException nmfExc) {
										// A non-numeric page becomes 0, and blank text leaves the
										// page unset.
										itemCtrObj.setPagina(0);
									}
								}
							} else if (cell.getCellType().equals(
									CellType.NUMERIC)) {
								Double cellVal = cell.getNumericCellValue();
								Integer cellInt = cellVal.intValue();
								itemCtrObj.setPagina(cellInt.intValue());
							}
						}
					}
					// TIPO DE DEMANDA
					if (mapFields.containsKey("ind_tipo_demanda")) {
						// This runs after the item contract was looked up and created, so it
						// replaces only the stored first letter. It does not change which
						// EstruturaPer was found or created for the row.
						Cell cell = row.getCell(mapFields.get(
								"ind_tipo_demanda").intValue());
						if (cell != null
								&& cell.getCellType()
										.equals(CellType.STRING)) {
							itemCtrObj
									.setTipoDemanda(cell.getStringCellValue()
											.substring(0, 1));
						}
					}
					// PARAGRAFO
					if (mapFields.containsKey("nro_paragrafo_contrato")) {
						Cell cell = row.getCell(mapFields.get(
								"nro_paragrafo_contrato").intValue());
						if (cell != null) {
							if (cell.getCellType().equals(CellType.STRING)) {
								itemCtrObj.setParagrafo(Integer.valueOf(cell
										.getStringCellValue()));
							} else if (cell.getCellType().equals(
									CellType.NUMERIC)) {
								Double cellVal = cell.getNumericCellValue();
								Integer cellInt = cellVal.intValue();
								itemCtrObj.setParagrafo(cellInt.intValue());
							}
						}
					}
					// ARTIGO
					if (mapFields.containsKey("nro_artigo_contrato")) {
						Cell cell = row.getCell(mapFields.get(
								"nro_artigo_contrato").intValue());
						if (cell != null) {
							if (cell.getCellType().equals(CellType.STRING)) {
								itemCtrObj.setArtigo(cell.getStringCellValue());
							} else if (cell.getCellType().equals(
									CellType.NUMERIC)) {
								Double cellVal = cell.getNumericCellValue();
								Integer cellInt = cellVal.intValue();
								itemCtrObj.setArtigo(cellInt.toString());
							}
						}
					}
					// ALINEA
					if (mapFields.containsKey("nro_alinea_contrato")) {
						Cell cell = row.getCell(mapFields.get(
								"nro_alinea_contrato").intValue());
						if (cell != null) {
							if (cell.getCellType().equals(CellType.STRING)) {
								itemCtrObj.setAlinea(cell.getStringCellValue());
							} else if (cell.getCellType().equals(
									CellType.NUMERIC)) {
								Double cellVal = cell.getNumericCellValue();
								Integer cellInt = cellVal.intValue();
								itemCtrObj.setAlinea(cellInt.toString());
							}
						}
					}
					// INCISO
					if (mapFields.containsKey("nro_inciso_contrato")) {
						Cell cell = row.getCell(mapFields.get(
								"nro_inciso_contrato").intValue());
						if (cell != null) {
							if (cell.getCellType().equals(CellType.STRING)) {
								itemCtrObj.setInciso(cell.getStringCellValue());
							} else if (cell.getCellType().equals(
									CellType.NUMERIC)) {
								Double cellVal = cell.getNumericCellValue();
								Integer cellInt = cellVal.intValue();
								itemCtrObj.setInciso(cellInt.toString());
							}
						}
					}
					// DESC. REGULACAO
					if (mapFields.containsKey("des_regulacao")) {
						Cell cell = row.getCell(mapFields.get("des_regulacao")
								.intValue());
						if (cell != null) {
							if (cell.getCellType().equals(CellType.STRING)) {
								itemCtrObj.setDescricaoRegulacao(cell
										.getStringCellValue());
							} else if (cell.getCellType().equals(
									CellType.NUMERIC)) {
								Double cellVal = cell.getNumericCellValue();
								itemCtrObj.setDescricaoRegulacao(cellVal
										.toString());
							}
						}
					}
					// NRO. OFICIO
					if (mapFields.containsKey("nro_oficio")) {
						Cell cell = row.getCell(mapFields.get("nro_oficio")
								.intValue());
						if (cell != null) {
							if (cell.getCellType().equals(CellType.STRING)) {
								itemCtrObj.setNumeroOficio(cell
										.getStringCellValue());
							} else if (cell.getCellType().equals(
									CellType.NUMERIC)) {
								Double cellVal = cell.getNumericCellValue();
								itemCtrObj.setNumeroOficio(cellVal.toString());
							}
						}
					}
					/** FIM DA IMPORTACAO DO ITEM CONTRATUAL **/
					if (itemCtrObj.toString().length() > 0) {
						// o item contratual tem validade!
						itemCtrObj.getId().setIdEmpresa(idEmpresa);
						// Each row gets a new set holding only its own item contract.
						item.setItensContratuais(new HashSet<ObrigacaoItem>());
						item.getItensContratuais().add(itemCtrObj);
					}
					// se ainda nao foi informada a area, atribui a primeira da
					// lista!
					if (item.getIdArea() == null) {
						// The fallback is the first area in the order findAreasByEmpresa returned.
						// This is why the method stops early when the company has no areas.
						item.setIdArea(areas.get(0).getId());
					}
					itens.add(item);
				}
			}
			logger.debug("Itens processados (à importar): {}", itens.size());
			// All rows are saved in one call. Each responsible points to its item as an object
			// reference, not by key.
			List<ObrigacaoContratual> itensDB = obrigacaoService
					.saveObrigacoes(idEmpresa, itens, responsaveis, idUsuario);
			if (itensDB == null)
				return null;
			getProcesso().setLinhasImportadas(itensDB.size());
			getProcesso().setItens(itensDB);
			// retorna resposta em caso de sucesso
			return getProcesso();
		} catch (IOException ioExc) {
			// Only I/O and format errors become null. Runtime errors while reading cells reach the
			// caller.
			logger.error("IOExc:", ioExc);
			return null;
		} catch (InvalidFormatException ifmtExc) {
			logger.error("InvFmt:", ifmtExc);
			return null;
		} finally {
			if (wb != null) {
				try {
					wb.close();
				} catch (IOException closeExc) {
					logger.error("IOExc:", closeExc);
				}
			}
		}
	}

	/**
	 * Retorna o id de tipo de documento com base na descricao
	 * @param tipoDocto descricao do tipo do documento
	 * @return valor inteiro correspondente a chave no BD
	 */
	private Integer getTipoDocumento(String tipoDocto) {
		if (tiposDocumento == null)
			return null;
		for (TipoDocumento tipo : tiposDocumento) {
			// The description must match exactly, including case and spaces. The first match wins.
			if (tipo.getDescricao().equals(tipoDocto)) {
				return tipo.getId().getIdTipoDocumento();
			}
		}
		return null;
	}
	
	/**
	 * Obtem IdArea via sigla/descricao da area
	 * 
	 * @param areaSiglaDesc
	 *            String contendo a sigla (ou descricao) da area
	 * @return id da area solicitada
	 */
	private Integer getArea(String areaSiglaDesc) {
		if (areas == null)
			return null;
		for (EmpresaArea area : areas) {
			String sigla = area.getSigla();
			String desc = area.getDescricao();
			// An area is found by sigla, by description, or by "SIGLA - Descrição", ignoring case.
			// For example, sigla "FIN" with description "Financeiro" accepts "fin", "financeiro"
			// and "FIN - Financeiro". The first area in list order wins.
			if (sigla.equalsIgnoreCase(areaSiglaDesc)
					|| desc.equalsIgnoreCase(areaSiglaDesc)
					|| (sigla + " - " + desc).equalsIgnoreCase(areaSiglaDesc)) {
				return area.getId();
			}
		}
		// area nao encontrada
		return null;
	}
	
	/**
	 * Obtem id da entidade com base na respectiva descricao
	 * @param entidadeDesc descricao da entidade
	 * @return valor inteiro correspondente a chave no BD
	 */
	private Integer getEntidade(String entidadeDesc) {
		if (entidades == null)
			return null;
		for (EntidadeDTO entidade : entidades) {
			String desc = entidade.getNome();
			// Only the input is trimmed. The entity name must match it ignoring case.
			if (desc.equalsIgnoreCase(entidadeDesc.trim())) {
				return entidade.getId();
			}
		}
		// entidade nao encontrada
		return null;
	}	

	/**
	 * Obtem o id de setor (da entidade) com base na descricao
	 * @param idEntidade id da respectiva entidade
	 * @param setorEntidadeDesc sigla, descricao ou categoria do setor
	 * @return valor inteiro correspondente a chave no BD
	 */
	private Integer getSetorEntidade(Integer idEntidade, String setorEntidadeDesc) {
		if (setoresEntidades == null)
			return null;
		if (idEntidade == null)
			return null;
		for (SetorEntidade setor : setoresEntidades) {
			// A setor counts only when it belongs to the given entity. Within that entity it
			// matches by sigla, description, category or "SIGLA - Descrição", ignoring case.
			if (!setor.getIdEntidade().equals(idEntidade))
				continue;
			String sigla = setor.getSigla();
			String desc = setor.getDescricao();
			String categ = setor.getCategoria();
			if (sigla.equalsIgnoreCase(setorEntidadeDesc)
					|| desc.equalsIgnoreCase(setorEntidadeDesc)
					|| categ.equalsIgnoreCase(setorEntidadeDesc)
					|| (sigla + " - " + desc).equalsIgnoreCase(setorEntidadeDesc)) {
				return setor.getId();
			}
		}
		// setor de entidade nao encontrada
		return null;
	}	

	/**
	 * Obtem o id do Usuario com base no nome ou login
	 * @param usuario
	 *            String contendo o nome ou login do usuario
	 * @return id do respectivo usuario, se encontrado, ou null, caso contrario
	 */
	private Integer getUsuario(String usuario) {
		if (usuarios == null)
			return null;
		String nomeUser = usuario.trim().toLowerCase();
		for (Usuario user : usuarios) {
			// The input is matched as a substring of login or name, ignoring case and surrounding
			// spaces, and the first user in list order wins. For example, "ana" matches the login
			// "mariana".
			if (!user.getLogin().trim().toLowerCase().contains(nomeUser)
					&& !user.getNome().trim().toLowerCase().contains(nomeUser))
				continue;
			return user.getId();
		}
		// usuario nao encontrado
		return null;
	}

	/**
	 * Obtem a informacao do usuario em relacao a area relacionada
	 * 
	 * @param usuario
	 *            String contendo o nome ou login do usuario
	 * @return instancia de um objeto UsuarioArea que descreve o relacionamento
	 *         do usuario com a respectiva area
	 * @see UsuarioArea
	 */
	private UsuarioArea getUsuarioArea(String usuario) {
		if (usuariosAreas == null)
			return null;
		String nomeUser = usuario.trim().toLowerCase();
		for (UsuarioArea row : usuariosAreas) {
			Usuario user = row.getUsuario();
			// This requires an exact login or name, ignoring case. A user linked to several areas
			// resolves to the first link in the list, which fixes the area used.
			if (user.getLogin().equalsIgnoreCase(nomeUser)
			// facilita as coisas se o nome do user for a chave de busca!
					|| user.getNome().trim().equalsIgnoreCase(nomeUser)) {
				return row;
			}
		}
		// usuario nao encontrado
		return null;
	}

	/**
	 * Obtem uma referencia ao item contratual informado, se existir
	 * 
	 * @param itemContratual
	 *            String contendo o item contratual (codigo) informado
	 * @param tipoDemanda
	 *            String contendo o tipo de demanda
	 * @return referencia ao item contratual, se encontrado, ou null caso
	 *         contrario
	 */
	private EstruturaPer getItemContratual(String itemContratual, String tipoDemanda) {
		// inicialmente, se necessario, converte o tipo de demanda para o padrao
		// do sistema
		if (tipoDemanda.equals("C") || tipoDemanda.equals("CTR")) {
			tipoDemanda = TipoEstruturaPer.CTR.name();
		} else {
			tipoDemanda = TipoEstruturaPer.PER.name();
		}
		// procura a estrutura contratual na lista de elementos existente (na
		// sessao)
		if (itemContratual == null || itemContratual.isEmpty()) {
			return null;
		} else {
			if (itensContratuais == null)
				return null;
			for (EstruturaPer itemCtr : itensContratuais) {
				// The code or description is compared trimmed and ignoring case, while the type
				// must match exactly.
				if ((itemCtr.getItemPer().trim()
						.equalsIgnoreCase(itemContratual.trim()) || itemCtr
						.getDescricao().trim()
						.equalsIgnoreCase(itemContratual.trim()))
						&& itemCtr.getTipoEstrutura().trim()
								.equals(tipoDemanda)) {
					return itemCtr;
				}
			}
			return null;
		}
	}

	/**
	 * Adiciona um novo item contratual em uma estrutura PER da Empresa
	 * informada
	 * 
	 * @param idEmpresa
	 *            chave da tabela Empresa
	 * @param itemContratual
	 *            String contendo o codigo do item contratual
	 * @param descricaoItem
	 *            String com a descricao do item
	 * @param observacaoItem
	 *            String com a observacao relacionada a respectiva estrutura
	 *            contratual
	 * @param idUsuario
	 *            chave da tabela Usuario
	 * @param tipoDemanda
	 *            String contendo o tipo de demanda a ser processado
	 * @return instancia de um novo objeto EstruturaPer
	 */
	private EstruturaPer addItemContratual(Integer idEmpresa,
			String itemContratual, String descricaoItem, String observacaoItem,
			Integer idUsuario, String tipoDemanda) {
		if (itemContratual == null || itemContratual.isEmpty()) {
			return null;
		} else {
			EstruturaPer itemCtr = new EstruturaPer();
			itemCtr.getId().setIdEmpresa(idEmpresa);
			// The stored code is kept to its first 20 characters. For example, a 25-character code
			// keeps characters 1 to 20.
			if (itemContratual.length() > 20) {
				itemContratual = itemContratual.substring(0, 20);
			}
			itemCtr.setItemPer(itemContratual);
			if (descricaoItem == null || descricaoItem.isEmpty()) {
				// A missing description defaults to the code followed by "- [IMPORTAÇÃO]".
				descricaoItem = itemContratual + "- [IMPORTAÇÃO]";
			}
			itemCtr.setDescricao(descricaoItem);
			if (observacaoItem != null && !observacaoItem.isEmpty()) { // definicao
																		// para
																		// observacao
																		// do
																		// item
																		// (importacao)
				itemCtr.setObservacao(observacaoItem);
			}

			// Verifica se já existe uma entrada com esses dados, antes de inserir o registro
			boolean found = false;
			for (EstruturaPer item : itensContratuais) {
				String tipoItem = item.getTipoEstrutura();
				if (tipoItem.equals(TipoEstruturaPer.PER.name())) {
					tipoItem = "I";
				} else if (tipoItem.equals(TipoEstruturaPer.CTR.name())) {
					tipoItem = "C";
				}
				if (item.getItemPer().equalsIgnoreCase(itemContratual.trim())
						&& item.getDescricao().equalsIgnoreCase(descricaoItem.trim())
						&& tipoItem.equals(tipoDemanda)) {
					itemCtr = item;
					found = true;
					break;
				}
			}

			if (!found) {
				// salva item contratual na base de dados
				if (tipoDemanda.equals("PER") || tipoDemanda.equals("I")) {
					itemCtr.setTipoEstrutura(TipoEstruturaPer.PER.name());
				} else if (tipoDemanda.equals("CTR") || tipoDemanda.equals("C")) {
					itemCtr.setTipoEstrutura(TipoEstruturaPer.CTR.name());
				}
				// se ainda estiver vazio, preenche o tipo de demanda com o valor default!
				if (itemCtr.getTipoEstrutura() == null) {
					itemCtr.setTipoEstrutura(TipoEstruturaPer.PER.name());
				}

				cadastroService.saveEstruturaPer(itemCtr, idUsuario);

				// The list is reloaded after each save so that later rows of the same file find
				// this item through getItemContratual instead of creating it again.
				itensContratuais = this.cadastroService
						.findEstruturasPer(idEmpresa, null, null);
			}
			return itemCtr;
		}
	}
}
