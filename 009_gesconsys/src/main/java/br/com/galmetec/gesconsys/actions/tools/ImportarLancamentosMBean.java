/*
 * Backs a JSF view that imports spreadsheet rows as correspondences, licenses or license
 * conditions, and attaches uploaded files to licenses. Once a module is chosen, the entity's field
 * dictionary is loaded and matched to the sheet's header names. Each matched field with a join
 * table gets its lookup rows cached in joinsTables, and the user table is narrowed to the
 * operator's companies. On save, a pre-scan resolves every user reference (optionally creating
 * missing users), then a per-module fill method turns each row into an entity, resolving lookups,
 * parsing dates and numbers and possibly auto-creating related records. A failing required check
 * or any pending user stops the run before the service persists anything. Attachments are first
 * stored in document storage, then linked to licenses in a second step.
 */
package br.com.galmetec.gesconsys.actions.tools;

import br.com.galmetec.gesconsys.actions.core.BaseMBean;
import br.com.galmetec.gesconsys.actions.core.CoreMBean;
import br.com.galmetec.gesconsys.beans.core.DicionarioJoinTableVO;
import br.com.galmetec.gesconsys.beans.core.DicionarioPropertyVO;
import br.com.galmetec.gesconsys.beans.core.KeyValue;
import br.com.galmetec.gesconsys.beans.core.TipoModulo;
import br.com.galmetec.gesconsys.beans.core.TipoRefCode;
import br.com.galmetec.gesconsys.beans.core.UsuarioPreferencia;
import br.com.galmetec.gesconsys.beans.correspondencia.Correspondencia;
import br.com.galmetec.gesconsys.beans.correspondencia.TipoStatusCorrespondencia;
import br.com.galmetec.gesconsys.beans.ged.Anexo;
import br.com.galmetec.gesconsys.beans.geral.EmpresaArea;
import br.com.galmetec.gesconsys.beans.geral.Entidade;
import br.com.galmetec.gesconsys.beans.geral.SetorEntidade;
import br.com.galmetec.gesconsys.beans.licencas.LicencaAnexoImportacaoVO;
import br.com.galmetec.gesconsys.beans.licencas.LicencaDocumento;
import br.com.galmetec.gesconsys.beans.seguranca.Usuario;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioEmpresa;
import br.com.galmetec.gesconsys.beans.shared.CaraterCondicionante;
import br.com.galmetec.gesconsys.beans.shared.Condicionante;
import br.com.galmetec.gesconsys.beans.shared.Licenca;
import br.com.galmetec.gesconsys.beans.shared.StatusCondicionante;
import br.com.galmetec.gesconsys.beans.shared.StatusLicenca;
import br.com.galmetec.gesconsys.beans.shared.TipoDocumento;
import br.com.galmetec.gesconsys.business.CoreService;
import br.com.galmetec.gesconsys.business.services.CadastroService;
import br.com.galmetec.gesconsys.business.services.LicencaService;
import br.com.galmetec.gesconsys.business.services.SegurancaService;
import br.com.galmetec.gesconsys.exceptions.BusinessException;
import br.com.galmetec.gesconsys.ged.business.GedService;
import br.com.galmetec.gesconsys.utils.io.UploadedFileInfo;

import jakarta.annotation.PostConstruct;
import jakarta.faces.view.ViewScoped;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.text.Normalizer;
import java.text.ParseException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.primefaces.event.FileUploadEvent;
import org.primefaces.model.file.UploadedFile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * View-scoped, so the dictionary, the read rows, the cached join tables and the error lists
 * survive across the upload, column-mapping and save requests of one page. The fields below are
 * that shared state, and most methods read or rewrite them rather than passing values along.
 */
@Component("importarLancamentosMBean")
@ViewScoped
public class ImportarLancamentosMBean extends BaseMBean implements Serializable {
	private static final long serialVersionUID = -3195553282254972271L;
	// Nome da tabela de join que representa usuarios
	private static final String TABELA_USUARIO = "usuario";

	private Logger logger = LoggerFactory.getLogger(ImportarLancamentosMBean.class);

	@Autowired
	private CoreService coreService;

	@Autowired
	private CadastroService cadastroService;

	@Autowired
	private GedService gedService;

	/**
	 * Reads the uploaded sheet and exposes its header names through getColunasArquivo, which both
	 * column-matching passes compare against. It also receives the built entities of each module
	 * for registration.
	 */
	@Autowired
	private ImportacaoService importacao;

	@Autowired
	private LicencaService licencaService;

	@Autowired
	private SegurancaService segurancaService;

	@Autowired
	private CoreMBean coreMBean;

	/**
	 * Per-row messages shown to the operator, including notes about records created automatically.
	 * The methods of this class only append to it; nothing here empties it after init.
	 */
	private List<String> importErrors;
	// Operador (usuario) mencionado na planilha sem cadastro no sistema
	private Set<String> usuariosPendentes;
	// Logins gerados quando um usuario nao existia e a importacao gera um automaticamente
	private List<String> usuariosCriados;
	// Config da empresa: auto-cadastrar usuario mencionado na planilha (senha default). Lido 1x na importacao.
	private Boolean criaUsuarioImportacao;
	/**
	 * Shared resolver behind every join lookup. It matches cell values against cached rows,
	 * filters user rows by allowed ids and builds logins for auto-created users. Being final, the
	 * same instance serves every request of the view.
	 */
	private final ImportacaoUsuarioResolver usuarioResolver = new ImportacaoUsuarioResolver();
	private List<String> outputMsg;
	private String nomeColuna;
	/**
	 * Field dictionary of the selected entity, keyed by field. Each entry carries the sheet column
	 * index and header name that mapeiaColunasDaPlanilha sets and saveLancamentos reads.
	 */
	private Map<String, DicionarioPropertyVO> colunas;
	private List<DicionarioPropertyVO> colunasFilter;
	private Boolean primeiraLinha;
	private List<String> preferencias;
	/**
	 * Lookup rows per join table name. fillJoinTable fills it, and findValueByJoinTable,
	 * getJoinValues and preScanUsuarios read it. Rows for the usuario table are already narrowed
	 * to the operator's company scope.
	 */
	private Map<String, List<Object[]>> joinsTables;
	/**
	 * Rows read from the last uploaded sheet, one Object array per line, indexed by the column
	 * positions stored in the dictionary. It is null until an upload returns rows.
	 */
	private List<Object[]> lancamentos;
	private String modulo;

	private List<Licenca> licencas;
	private String moduloAnexo;
	private List<LicencaDocumento> anexosLicenca;
	private LicencaDocumento anexoLicenca;
	private Licenca licenca;
	/**
	 * Attachments uploaded but not yet linked to a license. saveAnexosLicenca removes each one it
	 * links, so whatever remains is still pending.
	 */
	private List<LicencaAnexoImportacaoVO> anexosListLicencas;

	// Tipos de documento da empresa - usado na importação (correspondência)
	private List<TipoDocumento> tiposDocumento;
	/**
	 * Class of document type read from the last non-null tipoCorrespondencia.classe cell. It lives
	 * on the bean, not per row, so it filters the next descricao lookup and carries over to later
	 * rows until another classe cell replaces it.
	 */
	private String classeDocto;

	public List<Object[]> getLancamentos() {
		return lancamentos;
	}

	public Boolean getPrimeiraLinha() {
		return primeiraLinha;
	}

	public void setPrimeiraLinha(Boolean primeiraLinha) {
		this.primeiraLinha = primeiraLinha;
	}

	public ImportacaoService getImportacao() {
		return importacao;
	}

	public List<String> getImportErrors() {
		return importErrors;
	}

	public List<String> getOutputMsg() {
		return outputMsg;
	}

	public void setOutputMsg(List<String> outputMsg) {
		this.outputMsg = outputMsg;
	}

	public String getNomeColuna() {
		return nomeColuna;
	}

	public void setNomeColuna(String nomeColuna) {
		this.nomeColuna = nomeColuna;
	}

	public Map<String, DicionarioPropertyVO> getColunas() {
		return colunas;
	}

	public List<DicionarioPropertyVO> getColunasFilter() {
		return colunasFilter;
	}

	public void setColunasFilter(List<DicionarioPropertyVO> colunasFilter) {
		this.colunasFilter = colunasFilter;
	}

	public Map<String, List<Object[]>> getJoinsTables() {
		return joinsTables;
	}

	public String getModulo() {
		return modulo;
	}

	public void setModulo(String modulo) {
		this.modulo = modulo;
	}

	public List<Licenca> getLicencas() {
		return licencas;
	}

	public void setLicencas(List<Licenca> licencas) {
		this.licencas = licencas;
	}

	public String getModuloAnexo() {
		return moduloAnexo;
	}

	public void setModuloAnexo(String moduloAnexo) {
		this.moduloAnexo = moduloAnexo;
	}

	public List<LicencaDocumento> getAnexosLicenca() {
		return anexosLicenca;
	}

	public void setAnexosLicenca(List<LicencaDocumento> anexosLicenca) {
		this.anexosLicenca = anexosLicenca;
	}

	public LicencaDocumento getAnexoLicenca() {
		return anexoLicenca;
	}

	public void setAnexoLicenca(LicencaDocumento anexoLicenca) {
		this.anexoLicenca = anexoLicenca;
	}

	public Licenca getLicenca() {
		return licenca;
	}

	public void setLicenca(Licenca licenca) {
		this.licenca = licenca;
	}

	public List<LicencaAnexoImportacaoVO> getAnexosListLicencas() {
		return anexosListLicencas;
	}

	public void setAnexosListLicencas(List<LicencaAnexoImportacaoVO> anexosListLicencas) {
		this.anexosListLicencas = anexosListLicencas;
	}

	public List<TipoDocumento> getTiposDocumento() {
		return tiposDocumento;
	}

	public String getClasseDocto() {
		return this.classeDocto;
	}

	// ---------------------------------------------------------------------------------------------
	@PostConstruct
	public void init() {
		// Runs once per view after injection. primeiraLinha starts true and is handed to
		// executeImport on upload, the user bookkeeping starts empty, and the company's document
		// types are loaded for correspondence lookups.
		logger.debug("Init...");
		this.primeiraLinha = true;
		this.importErrors = new ArrayList<String>();
		this.usuariosPendentes = new LinkedHashSet<String>();
		this.usuariosCriados = new ArrayList<String>();
		// joinsTables is created once and afterwards only cleared or overwritten, so getJoinValues
		// can read it before any sheet is mapped.
		this.joinsTables = new HashMap<String, List<Object[]>>();
		this.anexosListLicencas = new ArrayList<LicencaAnexoImportacaoVO>();

		loadTiposDocumento(this.coreMBean.getEmpresaUser().getId().getIdEmpresa());
	}

	public void initLancamentos() {
		try {
			logger.debug("Init lançamentos...");
		} catch (BusinessException bizExc) {
			addErrorMessage(null, "Erro initLcto", bizExc);
			logger.error("bizExc", bizExc);
		}
	}

	/**
	 * Called when the module selection changes. Preferences are reloaded, the module code picks
	 * which entity dictionary to load, and if a sheet has already been read its columns are
	 * matched right away.
	 */
	public void handleSelectModulo() {
		logger.debug("Iniciando handleSelectModulo...");

		loadPreferencias();
		// With no module informed, the dictionary is dropped and no mapping is attempted.
		if (!ImportacaoPreCondicoes.moduloInformado(modulo)) {
			this.colunas = null;
			return;
		}

		// Mapear os metadados de colunas da entidade principal
		if (modulo.equals("COR"))
			this.colunas = this.coreService.loadEntidadeDicionario(TipoModulo.CORRESPONDENCIAS, "correspondencia");
		// Codes are tested with separate ifs, so a code outside these four leaves colunas as it
		// was. Each code pairs a module with the entity name passed to loadEntidadeDicionario.
		if (modulo.equals("LIC"))
			this.colunas = this.coreService.loadEntidadeDicionario(TipoModulo.MEIO_AMBIENTE, "licenca");
		if (modulo.equals("CON"))
			this.colunas = this.coreService.loadEntidadeDicionario(TipoModulo.MEIO_AMBIENTE, "condicionante");
		if (modulo.equals("OBR"))
			this.colunas = this.coreService.loadEntidadeDicionario(TipoModulo.OBRIGACOES, "obrigacao");

		mapeiaColunasDaPlanilha();
	}

	public void handleSelectModuloAnexos() {
		logger.debug("Iniciando handleSelectModuloAnexo...");
		loadPreferencias();
		// Only the LIC attachment module loads data here: every license of the user's current
		// company, with every other filter of findLicencas left null.
		if ("LIC".equals(this.moduloAnexo)) {
			List<Integer> listEmp = new ArrayList<Integer>();
			listEmp.add(coreMBean.getEmpresaUser().getEmpresa().getId());
			this.licencas = this.licencaService.findLicencas(listEmp, null, null, null, null, null, null, null, null,
					null);
		}
	}

	/**
	 * Loads the operator's saved import preference for the module, a semicolon-separated string,
	 * into preferencias. COR, LIC and CON each have their own preference type, and any other code
	 * ends with an empty list. A null module leaves the previous list untouched.
	 */
	private void loadPreferencias() {
		String prefData = null;
		UsuarioPreferencia usrPref = null;

		if (this.modulo != null) {
			if (this.modulo.equals("COR"))
				usrPref = this.coreService.getPreferenciaByTipo(this.coreMBean.getUsuario().getId(),
						"IMPORTAR_CORRESPONDENCIAS", null);
			if (this.modulo.equals("LIC"))
				usrPref = this.coreService.getPreferenciaByTipo(this.coreMBean.getUsuario().getId(),
						"IMPORTAR_LICENCAS", null);
			if (this.modulo.equals("CON"))
				usrPref = this.coreService.getPreferenciaByTipo(this.coreMBean.getUsuario().getId(),
						"IMPORTAR_CONDICIONANTES", null);

			if (usrPref != null && (usrPref.getPreferencia() != null && !usrPref.getPreferencia().isEmpty()))
				prefData = usrPref.getPreferencia();

			this.preferencias = new ArrayList<String>();
			if (prefData != null) {
				// The whole string is trimmed once before splitting, so each part keeps its own
				// spaces. For example "a; b" yields "a" and " b".
				String[] pref = prefData.trim().split(";");
				for (String config : pref)
					this.preferencias.add(config);
			}
		}
	}

	/**
	 * Handles the sheet upload. The module precondition is checked first; then the import service
	 * reads the file and, if rows come back, they are matched to the dictionary. Exceptions become
	 * error messages, and when one occurs lancamentos keeps its previous value.
	 */
	public void fileUploadAction(FileUploadEvent event) {
		// Pré-condições: carregar o dicionário de colunas da entidade primeiro
		String preCondicao = ImportacaoPreCondicoes.validaUpload(this.modulo);
		if (preCondicao != null) {
			addWarningMessage(null, "Importação", preCondicao);
			return;
		}

		try {
			logger.debug("arquivo.final={}", event.getFile().getFileName());

			// The header list that mapeiaColunasDaPlanilha consumes is read from the same service
			// after this call.
			this.lancamentos = this.importacao.executeImport(event.getFile().getInputStream(), this.primeiraLinha);
			if (this.lancamentos != null) {
				mapeiaColunasDaPlanilha();
				addFlashMessage("growl", "Importação", "Leitura dos dados realizada com sucesso.");
			}
		} catch (BusinessException bizExc) {
			addErrorMessage(null, "Erro arquivo", bizExc.getMessage());
			logger.error("BizException:", bizExc);
		} catch (Exception exc) {
			addErrorMessage(null, "Erro", exc.toString());
			logger.error("Exception:", exc);
		}
	}

	/**
	 * Matches each sheet header to a dictionary field, first by field name and then by label, both
	 * passed through normalizeColumn. A matched field records the column index and the original
	 * header, and its join rows are loaded. Both the dictionary and the rows must be present,
	 * otherwise nothing changes.
	 */
	private void mapeiaColunasDaPlanilha() {
		// Monta um mapeamento das colunas da planilha
		if (this.colunas != null && this.lancamentos != null) {
			// The cache is rebuilt from scratch so that join rows from a previous module or sheet
			// are not reused.
			this.joinsTables.clear();

			// Without a header list the cache stays empty after the clear, and no field gets a
			// column.
			if (this.importacao.getColunasArquivo() == null)
				return;
			for (int idxCol = 0; idxCol < this.importacao.getColunasArquivo().size(); idxCol++) {
				String colArq = this.importacao.getColunasArquivo().get(idxCol);
				// Normalizar acentos e caixa para casar cabeçalho com o nome do campo
				// (ex.: descrição x descricao)
				String colArqFmt = normalizeColumn(colArq);

				// The first field matching this header wins and the inner loop stops. For example,
				// the header "Data Emissão" normalizes to "dataemissao" and matches a field named
				// dataEmissao.
				for (String fieldName : this.colunas.keySet()) {
					DicionarioPropertyVO dictField = this.colunas.get(fieldName);
					String name = normalizeColumn(dictField.getName());
					if (name != null && name.equals(colArqFmt)) {
						dictField.setColumnSheetIdx(idxCol);
						dictField.setColumnSheetName(colArq);
						fillJoinTable(dictField);
						break;
					} else {
						// Qdo o rótulo do campo está na planilha
						name = normalizeColumn(dictField.getLabel());
						if (name != null && name.equals(colArqFmt)) {
							dictField.setColumnSheetIdx(idxCol);
							dictField.setColumnSheetName(colArq);
							fillJoinTable(dictField);
							break;
						}
						// Fields that do not match this header still get their join rows loaded,
						// so lookups exist even for fields whose column is missing from the sheet.
						fillJoinTable(dictField);
					}
				}
			}
		}
	}

	/**
	 * Queries the lookup rows of the field's join table using its key, search and order columns,
	 * and stores them under the table name, replacing earlier rows. Fields without a join table
	 * are ignored. The fill methods call it again after auto-creating a record, so later rows can
	 * find the new entry.
	 */
	private void fillJoinTable(DicionarioPropertyVO dictField) {
		if (dictField.getJoinTable() == null)
			return;

		DicionarioJoinTableVO joinTable = dictField.getJoinTable();
		List<KeyValue> keyValues = new ArrayList<KeyValue>();
		String tblName = joinTable.getTableName();
		// These four tables are filtered by the user's company through the oid_empresa column.
		// Every other table is queried without a key filter.
		if (tblName.equals("tipo_documento") || tblName.equals("empresa_area") || tblName.equals("licenca")
				|| tblName.equals("estrutura_per"))
			keyValues.add(new KeyValue("oid_empresa", this.coreMBean.getEmpresaUser().getId().getIdEmpresa()));

		this.joinsTables.put(joinTable.getTableName(), this.coreService.findByTableAndColumns(joinTable.getTableName(),
				joinTable.getKeyColumn(), joinTable.getSearchColumns(), keyValues, joinTable.getOrderColumn()));

		// User rows go through a second filter that restricts them to the operator's company
		// scope, replacing the stored list.
		if (tblName.equals(TABELA_USUARIO))
			filtraUsuariosPorEmpresasDoOperador(joinTable.getTableName());
	}

	/**
	 * Restricts the cached user rows to users tied to the current company or to any company the
	 * operator is linked to, so the sheet can only reference users inside that scope.
	 */
	private void filtraUsuariosPorEmpresasDoOperador(String tableName) {
		List<Object[]> rows = this.joinsTables.get(tableName);
		if (rows == null || rows.isEmpty())
			return;

		// O usuário importado deve pertencer ao escopo das empresas do operador.
		// Escopo = empresa do dashboard + empresas vinculadas ao operador.
		Integer idUsuario = this.coreMBean.getUsuario().getId();
		// The company list starts with the dashboard company and adds each linked company once, so
		// the service receives no duplicates.
		ArrayList<Integer> empresas = new ArrayList<Integer>();
		empresas.add(this.coreMBean.getEmpresaUser().getId().getIdEmpresa());
		List<UsuarioEmpresa> vinculos = this.segurancaService.findEmpresasByUsuario(idUsuario);
		if (vinculos != null) {
			for (UsuarioEmpresa vinculo : vinculos) {
				Integer idEmp = vinculo.getId().getIdEmpresa();
				if (!empresas.contains(idEmp))
					empresas.add(idEmp);
			}
		}

		// Collects the ids of every user tied to those companies, with all other filters null. The
		// set is used only for membership tests.
		HashSet<Integer> permitidos = new HashSet<Integer>();
		List<UsuarioEmpresa> usuariosEmpresa = this.segurancaService.findUsuariosByEmpresasAndGrupos(empresas, null,
				null, null, null, null, null);
		if (usuariosEmpresa != null) {
			for (UsuarioEmpresa usuarioEmpresa : usuariosEmpresa)
				permitidos.add(usuarioEmpresa.getId().getIdUsuario());
		}

		// Escopo vazio: nenhum usuário pode ser referenciado pela planilha.
		if (permitidos.isEmpty()) {
			logger.warn("Escopo de empresa para usuários veio vazio; nenhum usuário disponível para a importação.");
			this.joinsTables.put(tableName, new ArrayList<Object[]>());
			return;
		}

		// The resolver does the row filtering, given the cached rows and the allowed ids.
		this.joinsTables.put(tableName, this.usuarioResolver.filtraPorIdsPermitidos(rows, permitidos));
	}

	/**
	 * Builds and persists entities from the read rows in a fixed order: precondition, per-import
	 * reset, column re-sync, user pre-scan, row conversion for the chosen module, abort if any
	 * user is pending, then the service call. A row failing a required check returns from the
	 * method, so nothing from the sheet is saved. Messages raised inside the fill methods do not
	 * stop the row.
	 */
	public void saveLancamentos() throws ParseException {
		logger.debug("Iniciando importação ({})...", this.modulo);

		String preCondicao = ImportacaoPreCondicoes.validaImportacao(this.modulo, this.lancamentos);
		if (preCondicao != null) {
			addWarningMessage(null, "Importação", preCondicao);
			return;
		}

		// Inicializar controles de operadores pendentes (por importação)
		this.usuariosPendentes.clear();
		this.usuariosCriados.clear();
		// Set to null so that isCriaUsuarioImportacao reads the company setting again in this run.
		this.criaUsuarioImportacao = null;

		List<Correspondencia> lctosCorresp = new ArrayList<Correspondencia>();
		List<Licenca> lctosLic = new ArrayList<Licenca>();
		List<Condicionante> lctosCond = new ArrayList<Condicionante>();
		Integer idEmp = this.coreMBean.getEmpresaUser().getId().getIdEmpresa();
		// Se a coluna do dicionário não for encontrada a coluna retornará -1
		// e o valor default será usado
		// Percorrer as colunas da planilha para corrigir posição caso foi alterada no UI
		for (String colProcess : this.colunas.keySet()) {
			DicionarioPropertyVO colDict = this.colunas.get(colProcess);
			String colName = colDict.getColumnSheetName();
			if (colName == null || colName.isEmpty())
				continue;
			// Achar coluna pelo nome
			for (int idxCol = 0; idxCol < this.importacao.getColunasArquivo().size(); idxCol++) {
				String colArq = this.importacao.getColunasArquivo().get(idxCol);
				// Only fields already mapped by header name are revisited, and if that header now
				// sits at another position the stored index follows it. Example: a field mapped to
				// header Assunto at index 3, with Assunto now at index 5, gets index 5.
				if (colName.equals(colArq) && idxCol != colDict.getColumnSheetIdx().intValue()) {
					colDict.setColumnSheetIdx(idxCol);
					break;
				}
			}
		}

		// Varrer a planilha procurando todos os usuarios; os inexistentes ja entram em
		// usuariosPendentes (importacao abortada sem importar nada). Se a config
		// "criar usuario na importacao" estiver ligada, faz auto-cadastro antes do mapeamento.
		List<DicionarioPropertyVO> dicionario = new ArrayList<DicionarioPropertyVO>(this.colunas.values());
		// Must run before the rows are converted. It fills usuariosPendentes and, when
		// auto-creation is on, reloads the user join rows so the fill methods find the new users.
		preScanUsuarios(dicionario);

		Integer idUsuario = this.coreMBean.getUsuario().getId();
		// sysDate is shared by every correspondence row, so all rows of one run carry the same
		// import and registration time. Licenses and conditions take a fresh now() for the import
		// time and localDate for registration.
		LocalDateTime sysDate = LocalDateTime.now();
		LocalDateTime localDate = LocalDateTime.now();
		// rowIdx is the 1-based position reported in error messages. It grows after each row that
		// passes the required checks.
		int rowIdx = 1;

		if (this.modulo.equals("COR")) {
			for (Object[] lcto : this.lancamentos) {
				Correspondencia corresp = new Correspondencia();
				corresp.setDatHorImportacao(sysDate);
				corresp.getId().setIdEmpresa(idEmp);
				corresp.setDatHorCadastro(sysDate);
				corresp.setIdUsuarioIns(idUsuario);
				corresp.setIdUsuarioImportacao(idUsuario);

				// Every dictionary field is applied to the row. A mapped index within the row's
				// length goes through fillCorrespData, and a mapped index past the end of a short
				// row is skipped. An unmapped datRecebimento whose default expression is date()
				// gets today's date.
				int idxCell = -1;
				for (DicionarioPropertyVO dictFld : dicionario) {
					idxCell = dictFld.getColumnSheetIdx();

					if (idxCell != -1 && idxCell < lcto.length) {
						Object lctoData = lcto[idxCell];
						fillCorrespData(rowIdx, lctoData, corresp, dictFld);
					} else if (idxCell == -1) {
						if (dictFld.getName().equals("datRecebimento")
								&& dictFld.getDefaultExpression().equals("date()"))
							corresp.setDatRecebimento(LocalDate.now());
					}
				}

				// With no receipt date, the registration date is used instead: sysDate, unless a
				// datHorCadastro cell replaced it.
				if (corresp.getDatRecebimento() == null)
					corresp.setDatRecebimento(corresp.getDatHorCadastro().toLocalDate());

				if (corresp.getDatRecebimento() == null) {
					this.importErrors.add("Linha: " + rowIdx + ", Data recebimento/entrada não foi informada.");
					return;
				}

				// Defaults for optional fields: deadline type U, deadline 0, reference year and
				// month taken from the receipt date, and subject N/A. Example: a receipt date in
				// March gives mesReferencia 3 and anoReferencia that date's year.
				if (corresp.getTipoPrazo() == null)
					corresp.setTipoPrazo("U");
				if (corresp.getPrazo() == null)
					corresp.setPrazo(0);

				LocalDate datRec = corresp.getDatRecebimento();
				if (corresp.getAnoReferencia() == null)
					corresp.setAnoReferencia(datRec.getYear());
				if (corresp.getMesReferencia() == null)
					corresp.setMesReferencia(datRec.getMonthValue());
				if (corresp.getAssunto() == null || corresp.getAssunto().isEmpty())
					corresp.setAssunto("N/A");

				// Document type and entity are required. Missing either one ends the whole run
				// with this row's message.
				if (corresp.getIdTipoCorrespondencia() == null) {
					this.importErrors.add("Linha: " + rowIdx + ", Tipo de documento não informado.");
					return;
				}

				if (corresp.getIdEntidade() == null) {
					this.importErrors.add("Linha: " + rowIdx + ", Entidade não encontrada.");
					return;
				}

				// A closing date marks the correspondence closed, or protocoled if a protocol date
				// is also set. A datProtocolo cell sets both dates, so such rows end as
				// PROTOCOLADO.
				if (corresp.getDatHorEncerramento() != null) {
					if (corresp.getDatHorProtocolo() != null)
						corresp.setStatus(TipoStatusCorrespondencia.PROTOCOLADO.getCode());
					else
						corresp.setStatus(TipoStatusCorrespondencia.ENCERRADO.getCode());
				}

				lctosCorresp.add(corresp);
				rowIdx++;
			}
		} else if (this.modulo.equals("LIC")) {
			// Follows the correspondence pattern: mapped fields go through fillLicencaData, and an
			// unmapped dataEmissao with default date() gets today. Emission date and license class
			// are required.
			for (Object[] lcto : this.lancamentos) {
				Licenca lic = new Licenca();
				lic.setDatHorImportacao(LocalDateTime.now());
				lic.setIdEmpresa(idEmp);
				lic.setDatHorCadastro(localDate);
				lic.setIdUsuarioIns(idUsuario);
				lic.setIdUsuarioImportacao(idUsuario);

				int idxCell = -1;
				for (DicionarioPropertyVO dictFld : dicionario) {
					idxCell = dictFld.getColumnSheetIdx();

					if (idxCell != -1) {
						Object lctoData = lcto[idxCell];
						fillLicencaData(rowIdx, lctoData, lic, dictFld);
					} else if (idxCell == -1) {
						if (dictFld.getName().equals("dataEmissao") && dictFld.getDefaultExpression().equals("date()"))
							lic.setDataEmissao(LocalDate.now());
					}
				}

				if (lic.getDataEmissao() == null) {
					this.importErrors.add("Linha: " + rowIdx + ", Data de emissão não foi informada.");
					return;
				}

				if (lic.getIdClasseLicenca() == null) {
					this.importErrors
							.add("Linha: " + rowIdx + ", Tipo de documento (classe da licença) não informado.");
					return;
				}

				lctosLic.add(lic);
				rowIdx++;
			}
		} else if (this.modulo.equals("CON")) {

			// Existing conditions of the company are keyed as company:number:license number, so
			// sheet rows that repeat one can be spotted. Example: company 7, condition 1.2 of
			// license LO-10 gives 7:1.2:LO-10.
			ArrayList<String> condicionantesCache = new ArrayList<String>();
			List<Condicionante> condicionantes = this.licencaService.findCondicionantesAndLicencas(idEmp, null);
			for (Condicionante condicionante : condicionantes) {
				condicionantesCache.add(String.format("%d:%s:%s", idEmp, condicionante.getNumero(),
						condicionante.getLicenca().getNroLicenca()));
			}

			logger.debug("Lançamentos processar: {}", this.lancamentos.size());

			for (Object[] lcto : this.lancamentos) {
				Condicionante con = new Condicionante();
				con.setDatHorImportacao(LocalDateTime.now());
				con.setIdEmpresa(idEmp);
				con.setDatHorCadastro(localDate);
				con.setIdUsuarioIns(idUsuario);
				con.setIdUsuarioImportacao(idUsuario);

				int idxCell = -1;
				for (DicionarioPropertyVO dictFld : dicionario) {
					idxCell = dictFld.getColumnSheetIdx();

					// A mapped index beyond the row's length is skipped, and an unmapped
					// dataInicial with default date() gets today.
					if (idxCell != -1) {
						if (lcto.length > idxCell)
							fillCondicionanteData(rowIdx, lcto[idxCell], con, dictFld);
					} else if (idxCell == -1) {
						if (dictFld.getName().equals("dataInicial") && dictFld.getDefaultExpression().equals("date()"))
							con.setDataInicial(LocalDate.now());
					}
				}

				if (con.getDataInicial() == null) {
					this.importErrors.add("Linha: " + rowIdx + ", Data inicial não foi informada.");
					return;
				}

				// License and number are required. The license object set by fillCondicionanteData
				// also supplies the license number in the duplicate key below.
				if (con.getIdLicenca() == null) {
					this.importErrors.add("Linha: " + rowIdx + ", Licença não informada.");
					return;
				}
				if (con.getNumero() == null) {
					this.importErrors.add("Linha: " + rowIdx + ", Número da condicionante não informado.");
					return;
				}
				// A duplicate only records a message and leaves the row out. Unlike the required
				// checks it does not stop the run, and rowIdx still advances.
				if (condicionantesCache
						.contains(String.format("%d:%s:%s", idEmp, con.getNumero(), con.getLicenca().getNroLicenca()))) {
					this.importErrors.add(String.format("Linha: %d, condicionante '%s' já existe para a licença '%s'",
							rowIdx, con.getNumero(), con.getLicenca().getNroLicenca()));
				} else
					lctosCond.add(con);

				rowIdx++;
			}
		}

		if (!this.usuariosPendentes.isEmpty()) {
			// Regra: NADA é importado enquanto houver operadores não cadastrados na
			// planilha. O usuário deve cadastrar os usuários faltantes e reimportar.
			this.importErrors.add(String.format(
					"Importação não realizada: %d usuário(s) da planilha não existem na base. Cadastre-os e importe novamente.",
					this.usuariosPendentes.size()));
			// The detailed list of names is already in importErrors; this message only points the
			// operator to it.
			addErrorMessage(null, "Importação",
					"Existem usuários da planilha que não estão cadastrados. Veja a lista de erros.");
			return;
		}

		// The rows built above are handed to the module's registration call as one list. Only
		// BusinessException is caught here.
		try {
			if (this.modulo.equals("COR")) {
				this.importacao.registraLancamentos(idEmp, lctosCorresp, this.coreMBean.getUsuario().getId());
				addFlashMessage("growl", "Importação",
						String.format("Processo realizado com sucesso. Importados: %d registros.",
								lctosCorresp.size()));

				// Only the correspondence branch reports auto-created users, and it does so as an
				// error-level message. The logins themselves are listed in importErrors.
				if (!this.usuariosCriados.isEmpty()) {
					// Avisa o operador (sem quebrar o fluxo) quais logins foram gerados
					addErrorMessage(null, "Importação",
							String.format(
									"%d usuário(s) criado(s) com senha default. Veja a lista de erros para os logins.",
									this.usuariosCriados.size()));
				}
			} else if (this.modulo.equals("LIC")) {
				this.importacao.registraLancamentosLicencas(idEmp, lctosLic, this.coreMBean.getUsuario().getId());
				addFlashMessage("growl", "Importação",
						String.format("Processo realizado com sucesso. Importados: %d registros.", lctosLic.size()));
			} else if (this.modulo.equals("CON")) {
				this.importacao.registraLancamentosCondicionantes(idEmp, lctosCond,
						this.coreMBean.getUsuario().getId());
				addFlashMessage("growl", "Importação",
						String.format("Processo realizado com sucesso. Importados: %d registros.", lctosCond.size()));
			}
		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Importação", bizExc);
		}
	}

	/**
	 * Returns the cached lookup rows for a field's join table. It returns null when the field has
	 * no join, the table name is empty or the table has not been loaded.
	 */
	public List<Object[]> getJoinValues(DicionarioPropertyVO colunaVO) {
		if (colunaVO == null || colunaVO.getJoinTable() == null)
			return null;

		List<Object[]> result = null;
		DicionarioJoinTableVO joinTable = colunaVO.getJoinTable();
		if (joinTable.getTableName() == null || joinTable.getTableName().isEmpty())
			return null;

		if (this.joinsTables != null && this.joinsTables.containsKey(joinTable.getTableName()))
			result = this.joinsTables.get(joinTable.getTableName());

		return result;
	}

	/**
	 * Applies one cell to one correspondence, chosen by dictionary field name. Each branch
	 * converts the cell type it expects, resolves lookups through the join cache and may create
	 * missing entities, sectors or areas. A problem is appended to importErrors and the branch
	 * returns, leaving that field unset while the row continues. Unknown user names go to
	 * usuariosPendentes instead.
	 */
	private void fillCorrespData(Integer rowIdx, Object data, Correspondencia corresp,
			DicionarioPropertyVO dicionario) throws ParseException {

		String cellTxt = null;
		Double cellNum = null;
		// Cell text is derived once for all branches. A literal NULL in any case skips the cell,
		// text longer than the field's maxLength is cut, and text fields lose CRLF pairs and outer
		// spaces. Example: maxLength 5 turns Relatorio into Relat.
		if (data != null) {
			cellTxt = data.toString();
			if (cellTxt.equalsIgnoreCase("NULL"))
				return;
			if (dicionario.getMaxLength() != null && cellTxt.length() > dicionario.getMaxLength().intValue())
				cellTxt = data.toString().substring(0, dicionario.getMaxLength().intValue());
			if (dicionario.getType().equals("text"))
				// Limpar possíveis quebras de linha dentro do texto
				cellTxt = cellTxt.replaceAll("\r\n", "").trim();
		}

		// Text dates are tried first as day/month/two-digit year and, for some fields, then as
		// month/day/year. Date cells are converted in the server's default time zone.
		DateTimeFormatter sdfData = DateTimeFormatter.ofPattern("dd/MM/yy");
		DateTimeFormatter sdfDataHora = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm");
		DateTimeFormatter sdfDataHoraUS = DateTimeFormatter.ofPattern("yyy-MM-dd'T'HH:mm:ss'Z'");
		DateTimeFormatter sdfDataUS = DateTimeFormatter.ofPattern("MM/dd/yyyy");

		// The year comes from a Date cell via Calendar, or from a numeric cell truncated to int.
		// Any other cell type leaves the year unset, so saveLancamentos takes it from the receipt
		// date.
		if (dicionario.getName().equals("anoReferencia")) {
			// Trabalhar com números inteiros sempre sem conversão
			if (data != null) {
				if (data instanceof Date) {
					Calendar calYear = Calendar.getInstance();
					calYear.setTime((Date) data);
					cellNum = (double) calYear.get(Calendar.YEAR);
					corresp.setAnoReferencia(cellNum.intValue());
				} else if (data instanceof Double) {
					cellNum = (double) data;
					corresp.setAnoReferencia(cellNum.intValue());
				}
			}
		} else if (dicionario.getName().equals("mesReferencia")) {
			// Trabalhar com números inteiros sempre sem conversão
			if (data != null) {
				if (data instanceof Date) {
					Calendar calMonth = Calendar.getInstance();
					calMonth.setTime((Date) data);
					// Calendar months count from zero, hence the +1: a date in March gives 2 + 1 =
					// 3. Text cells are parsed with Integer.valueOf, which throws on non-numeric
					// text.
					cellNum = (double) calMonth.get(Calendar.MONTH) + 1;
					corresp.setMesReferencia(cellNum.intValue());
				} else if (data instanceof Double) {
					cellNum = (double) data;
					corresp.setMesReferencia(cellNum.intValue());
				} else if (data instanceof String)
					corresp.setMesReferencia(Integer.valueOf(cellTxt));
			}
		} else if (dicionario.getName().equals("datRecebimento")) {
			// An empty cell falls back to today when the field's default is date(). Text is tried
			// day-first and then month-first, and the first error is reported only when both fail.
			if (data == null) {
				if (dicionario.getDefaultExpression().equals("date()"))
					corresp.setDatRecebimento(LocalDate.now());
				return;
			} else if (data instanceof LocalDate)
				corresp.setDatRecebimento((LocalDate) data);
			else if (data instanceof Date) {
				Instant dataUtil = ((Date) data).toInstant();
				ZoneId zoneId = ZoneId.systemDefault();
				corresp.setDatRecebimento(LocalDate.ofInstant(dataUtil, zoneId));
			} else {
				try {
					corresp.setDatRecebimento(LocalDate.parse(cellTxt, sdfData));
				} catch (DateTimeParseException pseExc) {
					try {
						corresp.setDatRecebimento(LocalDate.parse(cellTxt, sdfDataUS));
					} catch (DateTimeParseException pseExc2) {
						this.importErrors.add("Linha: " + rowIdx + ", Erro data: " + pseExc.getMessage());
						return;
					}
				}
			}
		} else if (dicionario.getName().equals("datProtocolo")) {
			LocalDate dataProtocolo = null;
			if (data instanceof LocalDate)
				dataProtocolo = (LocalDate) data;
			else if (data instanceof Date) {
				Instant dataUtil = ((Date) data).toInstant();
				ZoneId zoneId = ZoneId.systemDefault();
				dataProtocolo = LocalDate.ofInstant(dataUtil, zoneId);
			} else {
				try {
					dataProtocolo = LocalDate.parse(cellTxt, sdfData);
				} catch (DateTimeParseException pseExc) {
					this.importErrors.add("Linha: " + rowIdx + ", Erro data: " + pseExc.getMessage());
					return;
				}
			}
			// A protocol date also fills the response date and sets the protocol and closing times
			// to the start of that day, which makes the row PROTOCOLADO in saveLancamentos.
			if (dataProtocolo != null) {
				corresp.setDatResposta(dataProtocolo);
				corresp.setDatHorProtocolo(dataProtocolo.atStartOfDay());
				corresp.setDatHorEncerramento(dataProtocolo.atStartOfDay());
			}
		} else if (dicionario.getName().equals("datResposta")) {
			// A response date from a Date or text cell also closes the correspondence at the start
			// of that day. A LocalDate cell sets only the response date.
			if (data != null) {
				if (data instanceof LocalDate)
					corresp.setDatResposta((LocalDate) data);
				else if (data instanceof Date) {
					Instant dataUtil = ((Date) data).toInstant();
					ZoneId zoneId = ZoneId.systemDefault();
					LocalDate dataResp = LocalDate.ofInstant(dataUtil, zoneId);
					corresp.setDatResposta(dataResp);
					corresp.setDatHorEncerramento(dataResp.atStartOfDay());
				} else {
					try {
						LocalDate dataResp = LocalDate.parse(cellTxt, sdfData);
						corresp.setDatResposta(dataResp);
						corresp.setDatHorEncerramento(dataResp.atStartOfDay());
					} catch (DateTimeParseException pseExc) {
						this.importErrors.add("Linha: " + rowIdx + ", Erro data resposta: " + pseExc.getMessage());
						return;
					}
				}
			}
		} else if (dicionario.getName().equals("datElaboracao")) {
			if (data == null) {
				if (dicionario.getDefaultExpression().equals("date()"))
					corresp.setDatElaboracao(LocalDate.now());
				return;
			} else if (data instanceof LocalDate)
				corresp.setDatElaboracao((LocalDate) data);
			else if (data instanceof Date) {
				Instant dataUtil = ((Date) data).toInstant();
				ZoneId zoneId = ZoneId.systemDefault();
				corresp.setDatElaboracao(LocalDate.ofInstant(dataUtil, zoneId));
			} else {
				try {
					corresp.setDatElaboracao(LocalDate.parse(cellTxt, sdfData));
				} catch (DateTimeParseException pseExc) {
					try {
						corresp.setDatElaboracao(LocalDate.parse(cellTxt, sdfDataUS));
					} catch (DateTimeParseException pseExc2) {
						this.importErrors.add("Linha: " + rowIdx + ", Erro data elaboração: " + pseExc.getMessage());
						return;
					}
				}
			}
		} else if (dicionario.getName().equals("datFinalProtocolo")) {
			if (data != null) {
				if (data instanceof Date) {
					Instant dataUtil = ((Date) data).toInstant();
					ZoneId zoneId = ZoneId.systemDefault();
					corresp.setDatFinalProtocolo(LocalDate.ofInstant(dataUtil, zoneId));
				} else {
					try {
						corresp.setDatFinalProtocolo(LocalDate.parse(cellTxt, sdfData));
					} catch (DateTimeParseException pseExc) {
						try {
							corresp.setDatFinalProtocolo(LocalDate.parse(cellTxt, sdfDataUS));
						} catch (DateTimeParseException pseExc2) {
							this.importErrors
									.add("Linha: " + rowIdx + ", Erro data final protocolo: " + pseExc.getMessage());
							return;
						}
					}
				}
			}
		} else if (dicionario.getName().equals("prazo") || dicionario.getName().equals("prazoOficio")) {
			// Trabalhar com números inteiros sempre sem conversão
			if (data != null) {
				// Both prazo and prazoOficio fill the office deadline. Numeric cells are
				// truncated, text is trimmed and parsed, and bad text is reported without stopping
				// the row. Example: 15.0 becomes 15.
				if (data instanceof Double) {
					cellNum = (double) data;
					corresp.setPrazoOficio(cellNum.intValue());
				} else if (cellTxt != null && !cellTxt.trim().isEmpty()) {
					try {
						corresp.setPrazoOficio(Integer.valueOf(cellTxt.trim()));
					} catch (NumberFormatException nfe) {
						this.importErrors.add(String.format("Linha: %d, Prazo (dias) '%s' inválido.", rowIdx, cellTxt));
						return;
					}
				}
			}
		} else if (dicionario.getName().equals("prazoInterno")) {
			// Trabalhar com números inteiros sempre sem conversão
			if (data != null) {
				if (data instanceof Double) {
					cellNum = (double) data;
					corresp.setPrazoInterno(cellNum.intValue());
				} else if (cellTxt != null && !cellTxt.trim().isEmpty()) {
					try {
						corresp.setPrazoInterno(Integer.valueOf(cellTxt.trim()));
					} catch (NumberFormatException nfe) {
						this.importErrors.add(String.format("Linha: %d, Prazo interno '%s' inválido.", rowIdx, cellTxt));
						return;
					}
				}
			}
		} else if (dicionario.getName().equals("tipoPrazo")) {
			// Prefix rules pick the code: text starting with u gives U, text starting with c gives
			// C, text holding both letters elsewhere gives D, and anything else is kept as
			// written. Example: Corridos gives C, dias c/u gives D.
			if (cellTxt != null && !cellTxt.trim().isEmpty()) {
				String tipo = cellTxt.toLowerCase().trim();
				if (tipo.startsWith("u"))
					corresp.setTipoPrazo("U");
				else if (tipo.startsWith("c"))
					corresp.setTipoPrazo("C");
				else if (tipo.contains("c") && tipo.contains("u"))
					corresp.setTipoPrazo("D");
				else
					corresp.setTipoPrazo(cellTxt);
			}
		} else if (dicionario.getName().equals("assunto")) {
			corresp.setAssunto(cellTxt);
		} else if (dicionario.getName().equals("tipoCorrespondencia.classe")) {
			// Only stores the class for the descricao lookup that follows; it sets nothing on the
			// correspondence itself.
			if (data != null && dicionario.getType().equals("string"))
				this.classeDocto = data.toString().trim();
		} else if (dicionario.getName().equals("tipoCorrespondencia.descricao")) {
			if (data != null && dicionario.getType().equals("string")) {
				// The type is searched among the company document types loaded at init, filtered
				// by the stored class. A miss is reported and leaves the type null, which later
				// stops the run in saveLancamentos.
				TipoDocumento tipoDocto = getTipoDocumento(this.classeDocto, data.toString());
				if (tipoDocto != null)
					corresp.setIdTipoCorrespondencia(tipoDocto.getId().getIdTipoDocumento());
				else {
					this.importErrors.add(String.format("Linha: %d, tipo docto. '%s' não encontrado.", rowIdx, cellTxt));
					return;
				}
			}
		} else if (dicionario.getName().equals("entidade.descricao")) {
			// An empty entity cell is reported and the branch returns. The row is then stopped by
			// the entity check in saveLancamentos.
			if (cellTxt == null || cellTxt.isEmpty()) {
				this.importErrors.add(String.format("Linha: %d, entidade '%s' não informada.", rowIdx, cellTxt));
				return;
			}

			if (dicionario.getType().equals("string")) {
				String joinValue = findValueByJoinTable(data, dicionario.getJoinTable(), true);
				Integer idEntidade = null;
				if (joinValue == null) {
					// An unknown entity is created through the registration service with the
					// company acronym and the operator login. The join rows are then reloaded so
					// later rows reuse it, and a note is added to importErrors.
					Entidade entidade = this.cadastroService.saveEntidadeSetorResponsavel(cellTxt, null, null, null,
							null, this.coreMBean.getEmpresaUser().getEmpresa().getSigla(),
							this.coreMBean.getUsuario().getLogin());
					idEntidade = entidade.getId();
					fillJoinTable(dicionario);
					this.importErrors.add(String.format("Linha: %d, entidade '%s' não foi encontrada, "
							+ "cadastrando automaticamente.", rowIdx, cellTxt));
				} else {
					idEntidade = Integer.valueOf(joinValue);
				}
				corresp.setIdEntidade(idEntidade);
			}
		} else if (dicionario.getName().equals("entidade2.descricao")) {
			// The second entity is optional: an empty cell sets nothing, otherwise it follows the
			// same find-or-create rule as the main entity.
			if (cellTxt != null && !cellTxt.isEmpty() && dicionario.getType().equals("string")) {
				String joinValue = findValueByJoinTable(data, dicionario.getJoinTable(), true);
				Integer idEntidade = null;
				if (joinValue == null) {
					Entidade entidade = this.cadastroService.saveEntidadeSetorResponsavel(cellTxt, null, null, null,
							null, this.coreMBean.getEmpresaUser().getEmpresa().getSigla(),
							this.coreMBean.getUsuario().getLogin());
					idEntidade = entidade.getId();
					fillJoinTable(dicionario);
					this.importErrors.add(String.format("Linha: %d, entidade '%s' não foi encontrada, "
							+ "cadastrando automaticamente.", rowIdx, cellTxt));
				} else {
					idEntidade = Integer.valueOf(joinValue);
				}
				corresp.setIdEntidade2(idEntidade);
			}
		} else if (dicionario.getName().equals("setorEntidade.descricao")) {
			// Creating a sector needs the entity id already on the correspondence, so it depends
			// on entidade.descricao coming earlier in the dictionary order.
			if (cellTxt != null && !cellTxt.isEmpty() && dicionario.getType().equals("string")) {
				String joinValue = findValueByJoinTable(data, dicionario.getJoinTable(), true);
				Integer idSetor = null;
				if (joinValue == null) {
					SetorEntidade setor = new SetorEntidade();
					// The text is cut to fit each column: acronym up to 10 characters, description
					// up to 100 and category up to 60.
					setor.setSigla((cellTxt.length() <= 10 ? cellTxt : cellTxt.substring(0, 10)));
					setor.setDescricao((cellTxt.length() < 100 ? cellTxt : cellTxt.substring(0, 100)));
					setor.setCategoria((cellTxt.length() < 60 ? cellTxt : cellTxt.substring(0, 60)));
					setor.setIdEntidade(corresp.getIdEntidade());

					setor = this.cadastroService.saveSetor(setor, this.coreMBean.getUsuario().getId());

					idSetor = setor.getId();
					fillJoinTable(dicionario);
					this.importErrors.add(String.format("Linha: %d, setor da entidade '%s' não encontrado, "
							+ "cadastrando automaticamente.", rowIdx, cellTxt));
				} else {
					idSetor = Integer.valueOf(joinValue);
				}
				corresp.setIdSetor(idSetor);
			}
		} else if (dicionario.getName().equals("area")) {
			// Area and area-manager lookups create nothing. A miss is reported and leaves the id
			// unset.
			if (dicionario.getType().equals("string")) {
				String joinValue = findValueByJoinTable(data, dicionario.getJoinTable(), true);
				if (joinValue != null)
					corresp.setIdArea(Integer.valueOf(joinValue));
				else {
					this.importErrors.add(String.format("Linha: %d, área '%s' não encontrada.", rowIdx, cellTxt));
					return;
				}
			}
		} else if (dicionario.getName().equals("responsavelArea")) {
			if (dicionario.getType().equals("string")) {
				String joinValue = findValueByJoinTable(data, dicionario.getJoinTable(), true);
				if (joinValue != null)
					corresp.setIdResponsavelArea(Integer.valueOf(joinValue));
				else {
					this.importErrors.add(String.format("Linha: %d, responsável área '%s' não encontrado.", rowIdx, cellTxt));
					return;
				}
			}
		} else if (dicionario.getName().equals("responsavelResposta")) {
			if (cellTxt != null && !cellTxt.isEmpty() && dicionario.getType().equals("string")) {
				// The trimmed text is matched by prefix. A miss only records the name as pending,
				// which aborts the run after all rows are read.
				String joinValue = findValueByJoinTable(cellTxt.trim(), dicionario.getJoinTable(), true);
				if (joinValue != null) {
					corresp.setIdUsuarioResposta(Integer.valueOf(joinValue));
				} else {
					// Operador nao cadastrado na planilha: a importacao sera abortada ao final.
					this.usuariosPendentes.add(cellTxt.trim());
					return;
				}
			}
		} else if (dicionario.getName().equals("areaResposta")) {
			if (cellTxt != null && !cellTxt.trim().isEmpty() && dicionario.getType().equals("string")) {
				String areaTxt = cellTxt.trim();
				String joinValue = findValueByJoinTable(areaTxt, dicionario.getJoinTable(), true);
				if (joinValue != null) {
					corresp.setIdAreaResposta(Integer.valueOf(joinValue));
				} else {
					// A area deve ser previamente cadastrada pelo operador, salvo quando a
					// criacao automatica estiver configurada na empresa.
					// Lancamentos com area inexistente ficam com FK nula.
					Integer idEmpArea = this.coreMBean.getEmpresaUser().getId().getIdEmpresa();
					// Missing response areas are created only when the company setting
					// IMPORTACAO_CRIA_AREA_AUTOMATICA is true. Otherwise the row keeps a null area
					// and an error is recorded.
					if (!Boolean.TRUE.equals(this.coreService.getRefValueByName(idEmpArea,
							TipoRefCode.IMPORTACAO_CRIA_AREA_AUTOMATICA))) {
						this.importErrors.add(String.format(
								"Linha: %d, área de resposta '%s' não encontrada. Cadastre a área antes de importar.",
								rowIdx, areaTxt));
						return;
					}
					// The new area takes up to 60 characters as its description and the first
					// three letters, upper-cased, as its acronym, with the operator as
					// responsible. Example: Financeiro gives acronym FIN.
					EmpresaArea area = new EmpresaArea();
					area.setDescricao((areaTxt.length() <= 60 ? areaTxt : areaTxt.substring(0, 60)));
					area.setSigla(
							(areaTxt.length() <= 3 ? areaTxt.toUpperCase() : areaTxt.substring(0, 3).toUpperCase()));
					area.setIdEmpresa(this.coreMBean.getEmpresaUser().getId().getIdEmpresa());
					area.setIdResponsavel(this.coreMBean.getUsuario().getId());

					area = this.cadastroService.saveArea(area, this.coreMBean.getUsuario().getId());
					corresp.setIdAreaResposta(area.getId());
					fillJoinTable(dicionario);
					this.importErrors.add(String.format("Linha: %d, área responsável resposta '%s' não encontrada, "
							+ "cadastrando automaticamente.", rowIdx, areaTxt));
				}
			}
		} else if (dicionario.getName().equals("nroSeqInterna")) {
			// Trabalhar com números inteiros sempre sem conversão
			if (data != null) {
				if (data instanceof Double) {
					cellNum = (double) data;
					corresp.setNroSeqInterna(cellNum.intValue());
				} else if (!cellTxt.trim().isEmpty())
					corresp.setNroSeqInterna(Integer.valueOf(cellTxt.trim()));
			}
		} else if (dicionario.getName().equals("nroSeqAnterior")) {
			// Trabalhar com números inteiros sempre sem conversão
			if (data != null) {
				if (data instanceof Double) {
					cellNum = (double) data;
					corresp.setNroSeqAnterior(cellNum.intValue());
				} else if (!cellTxt.trim().isEmpty())
					corresp.setNroSeqAnterior(Integer.valueOf(cellTxt.trim()));
			}
		} else if (dicionario.getName().equals("nroProtocolo")) {
			// Trabalhar com números inteiros sempre sem conversão
			if (data != null) {
				// Numeric cells are turned into integer text, so a value read as 1234.0 is stored
				// as 1234; other cells keep their text. The other number-as-text fields below
				// follow the same rule.
				if (data instanceof Double) {
					cellNum = (double) data;
					Integer cellInt = cellNum.intValue();
					corresp.setNroProtocolo(cellInt.toString());
				} else
					corresp.setNroProtocolo(cellTxt);
			}
		} else if (dicionario.getName().equals("nroDocumento")) {
			// Trabalhar com números inteiros sempre sem conversão
			if (data != null) {
				if (data instanceof Double) {
					cellNum = (double) data;
					Integer cellInt = cellNum.intValue();
					corresp.setNroDocumento(cellInt.toString());
				} else
					corresp.setNroDocumento(cellTxt);
			}
		} else if (dicionario.getName().equals("nroDocumentoReferencia")) {
			// Trabalhar com números inteiros sempre sem conversão
			if (data != null) {
				if (data instanceof Double) {
					cellNum = (double) data;
					Integer cellInt = cellNum.intValue();
					corresp.setNroDocumentoReferencia(cellInt.toString());
				} else
					corresp.setNroDocumentoReferencia(cellTxt);
			}
		} else if (dicionario.getName().equals("nroProtocoloInterno")) {
			// Trabalhar com números inteiros sempre sem conversão
			if (data != null) {
				if (data instanceof Double) {
					cellNum = (double) data;
					Integer cellInt = cellNum.intValue();
					corresp.setNroProtocoloInterno(cellInt.toString());
				} else
					corresp.setNroProtocoloInterno(cellTxt);
			}
		} else if (dicionario.getName().equals("nroProtocoloReferencia")) {
			// Trabalhar com números inteiros sempre sem conversão
			if (data != null) {
				if (data instanceof Double) {
					cellNum = (double) data;
					Integer cellInt = cellNum.intValue();
					corresp.setNroProtocoloReferencia(cellInt.toString());
				} else
					corresp.setNroProtocoloReferencia(cellTxt);
			}
		} else if (dicionario.getName().equals("remetente")) {
			corresp.setRemetente(cellTxt);
		} else if (dicionario.getName().equals("destinatario")) {
			corresp.setDestinatario(cellTxt);
		} else if (dicionario.getName().equals("datHorCadastro")) {
			if (data instanceof LocalDateTime)
				corresp.setDatHorCadastro((LocalDateTime) data);
			else if (cellTxt != null && !cellTxt.isEmpty()) {
				try {
					LocalDateTime dataHora = LocalDateTime.parse(cellTxt, sdfData);
					corresp.setDatHorCadastro(dataHora);
				} catch (DateTimeParseException pseExc) {
					this.importErrors
							.add(String.format("Linha: %d, data/hora cadastro '%s' inválida.", rowIdx, cellTxt));
					return;
				}
			}
		} else if (dicionario.getName().equals("datHorAlteracao")) {
			if (data instanceof LocalDateTime)
				corresp.setDatHorAlteracao((LocalDateTime) data);
			else if (cellTxt != null && !cellTxt.isEmpty()) {
				try {
					LocalDateTime dataHora = LocalDateTime.parse(cellTxt, sdfData);
					corresp.setDatHorAlteracao(dataHora);
				} catch (DateTimeParseException pseExc) {
					this.importErrors
							.add(String.format("Linha: %d, data/hora alteração '%s' inválida.", rowIdx, cellTxt));
					return;
				}
			}
		} else if (dicionario.getName().equals("nroMinuta")) {
			// Trabalhar com números inteiros sempre sem conversão
			if (data != null) {
				if (data instanceof Double) {
					cellNum = (double) data;
					Integer cellInt = cellNum.intValue();
					corresp.setNroMinuta(cellInt.toString());
				} else
					corresp.setNroMinuta(cellTxt);
			}
		} else if (dicionario.getName().equals("datHorMinuta")) {
			if (data != null) {
				if (data instanceof LocalDateTime)
					corresp.setDatHorMinuta((LocalDateTime) data);
				else if (cellTxt != null && !cellTxt.isEmpty()) {
					try {
						LocalDateTime dataHora = LocalDateTime.parse(cellTxt, sdfData);
						corresp.setDatHorMinuta(dataHora);
					} catch (DateTimeParseException pseExc) {
						this.importErrors.add(
								String.format("Linha: %d, data/hora minuta '%s' inválida.", rowIdx, cellTxt));
						return;
					}
				}
			}
		} else if (dicionario.getName().equals("nroCarta")) {
			// Trabalhar com números inteiros sempre sem conversão
			if (data != null) {
				if (data instanceof Double) {
					cellNum = (double) data;
					Integer cellInt = cellNum.intValue();
					corresp.setNroCarta(cellInt.toString());
				} else
					corresp.setNroCarta(cellTxt);
			}
		} else if (dicionario.getName().equals("assuntoProtocolo")) {
			corresp.setAssuntoProtocolo(cellTxt);
		} else if (dicionario.getName().equals("nroProcesso")) {
			corresp.setNroProcesso(cellTxt);
		} else if (dicionario.getName().equals("observacao")) {
			corresp.setObservacao(cellTxt);
		} else if (dicionario.getName().equals("observacaoEncerramento")) {
			corresp.setObservacaoEncerramento(cellTxt);
		} else if (dicionario.getName().equals("datHorEncerramento")) {
			// A LocalDateTime cell is used as is. Text is tried first as day/month/four-digit year
			// with hours and minutes, then with the second formatter, and is reported only if both
			// fail.
			if (data != null) {
				if (data instanceof LocalDateTime)
					corresp.setDatHorEncerramento((LocalDateTime) data);
				else if (data instanceof LocalDateTime) {
					LocalDateTime dataLdt = (LocalDateTime) data;
					corresp.setDatHorEncerramento(dataLdt);
				} else if (cellTxt != null && !cellTxt.isEmpty()) {
					try {
						LocalDateTime dataHora = LocalDateTime.parse(cellTxt, sdfDataHora);
						corresp.setDatHorEncerramento(dataHora);
					} catch (DateTimeParseException pseExc) {
						try {
							LocalDateTime dataHora = LocalDateTime.parse(cellTxt, sdfDataHoraUS);
							corresp.setDatHorEncerramento(dataHora);
						} catch (DateTimeParseException pseExc2) {
							this.importErrors
									.add(String.format("Linha: %d, data/hora encerramento '%s' inválida.", rowIdx, cellTxt));
							return;
						}
					}
				}
			}
		} else if (dicionario.getName().equals("observacaoResposta")) {
			corresp.setObservacaoResposta(cellTxt);
		} else if (dicionario.getName().equals("usuarioIns") || dicionario.getName().equals("usuarioUpd")) {
			// Blank user cells are ignored, and unknown names become pending users, which blocks
			// all saving. A found id for usuarioIns replaces the operator id set in
			// saveLancamentos.
			if (cellTxt == null || cellTxt.isEmpty())
				return;
			if (dicionario.getType().equals("string")) {
				String joinValue = findValueByJoinTable(data, dicionario.getJoinTable(), true);
				Integer idUsuario = null;
				if (joinValue == null) {
					// Operador mencionado na planilha nao cadastrado: importacao abortada
					this.usuariosPendentes.add(cellTxt);
					return;
				}
				idUsuario = Integer.valueOf(joinValue);
				if (dicionario.getName().equals("usuarioIns"))
					corresp.setIdUsuarioIns(idUsuario);
				else if (dicionario.getName().equals("usuarioUpd"))
					corresp.setIdUsuarioUpd(idUsuario);
			}
		} else if (dicionario.getName().equals("licenca")) {
			if (dicionario.getType().equals("string")) {
				if (data != null) {
					// License, condition and work lookups pass compareByStart false, unlike the
					// prefix lookups above. A miss is reported and leaves the id unset.
					String joinValue = findValueByJoinTable(data, dicionario.getJoinTable(), false);
					if (joinValue != null)
						corresp.setIdLicenca(Integer.valueOf(joinValue));
					else {
						this.importErrors.add(String.format("Linha: %d, Licença '%s' não encontrada.", rowIdx, cellTxt));
						return;
					}
				}
			}
		} else if (dicionario.getName().equals("condicionante")) {
			if (dicionario.getType().equals("string")) {
				if (data != null) {
					String joinValue = findValueByJoinTable(data, dicionario.getJoinTable(), false);
					if (joinValue != null)
						corresp.setIdCondicionante(Integer.valueOf(joinValue));
					else {
						this.importErrors
								.add(String.format("Linha: %d, Condicionante '%s' não encontrada.", rowIdx, cellTxt));
						return;
					}
				}
			}
		} else if (dicionario.getName().equals("idObra")) {
			if (dicionario.getType().equals("int")) {
				if (data != null) {
					String joinValue = findValueByJoinTable(data, dicionario.getJoinTable(), false);
					if (joinValue != null)
						corresp.setIdObra(Integer.valueOf(joinValue));
					else {
						this.importErrors.add(String.format("Linha: %d, Contrato/Obra '%s' não encontrada.", rowIdx, cellTxt));
						return;
					}
				}
			}
		}
	}

	/**
	 * Applies one cell to one license, mirroring fillCorrespData for license fields. These cover
	 * dates, plain texts, numeric codes, lookups that may create entities or statuses, and user
	 * references that become pending when unknown.
	 */
	private void fillLicencaData(Integer rowIdx, Object data, Licenca lic, DicionarioPropertyVO dicionario)
			throws ParseException {
		// Date cells come from the sheet as java.util.Date; the date fields below read LocalDate.
		if (data instanceof Date)
			data = LocalDate.ofInstant(((Date) data).toInstant(), ZoneId.systemDefault());

		String cellTxt = null;
		Double cellNum = null;
		// Uses the same text preparation as for correspondences. A LocalDate cell becomes its ISO
		// text here, which only the branches that read cellTxt use.
		if (data != null) {
			cellTxt = data.toString();
			if (cellTxt.equalsIgnoreCase("NULL"))
				return;
			if (dicionario.getMaxLength() != null && cellTxt.length() > dicionario.getMaxLength().intValue())
				cellTxt = data.toString().substring(0, dicionario.getMaxLength().intValue());
			if (dicionario.getType().equals("text"))
				// Limpar possíveis quebras de linha dentro do texto
				cellTxt = cellTxt.replaceAll("\r\n", "").trim();
		}

		List<Integer> emps = new ArrayList<>();
		emps.add(lic.getIdEmpresa());

		// The company's license numbers are fetched on every call, for every cell. Only the
		// nroLicenca branch uses them, to reject numbers that already exist.
		List<String> licencasCache = new ArrayList<>();
		List<Licenca> licencas = this.licencaService.findLicencas(emps, null, null, null, null, null, null, null, null,
				null);
		for (Licenca licenca : licencas) {
			licencasCache.add(licenca.getNroLicenca());
		}

		DateTimeFormatter dateFmt = DateTimeFormatter.ofPattern("dd/MM/yy");

		// An empty cell sets today only when the default is date(). Text must match
		// day/month/two-digit year, otherwise it is reported.
		if (dicionario.getName().equals("dataEmissao")) {
			if (data == null) {
				if (dicionario.getDefaultExpression().equals("date()"))
					lic.setDataEmissao(LocalDate.now());
				return;
			} else if (data instanceof LocalDate)
				lic.setDataEmissao((LocalDate) data);
			else {
				try {
					lic.setDataEmissao(LocalDate.parse(cellTxt, dateFmt));
				} catch (DateTimeParseException pseExc) {
					this.importErrors.add("Linha: " + rowIdx + ", Erro data: " + pseExc.getMessage());
					return;
				}
			}
		} else if (dicionario.getName().equals("dataVencimento")) {
			if (data == null) {
				if (dicionario.getDefaultExpression().equals("date()"))
					lic.setDataVencimento(LocalDate.now());
				return;
			} else if (data instanceof LocalDate)
				lic.setDataVencimento((LocalDate) data);
			else {
				try {
					lic.setDataVencimento(LocalDate.parse(cellTxt, dateFmt));
				} catch (DateTimeParseException pseExc) {
					this.importErrors.add("Linha: " + rowIdx + ", Erro data elaboração: " + pseExc.getMessage());
					return;
				}
			}
		} else if (dicionario.getName().equals("dataProtocoloRenovacao")) {
			// Optional renewal and request dates stay null when the cell is empty.
			if (data != null) {
				if (data instanceof LocalDate)
					lic.setDataProtocoloRenovacao((LocalDate) data);
				else {
					try {
						lic.setDataProtocoloRenovacao(LocalDate.parse(cellTxt, dateFmt));
					} catch (DateTimeParseException pseExc) {
						this.importErrors
								.add("Linha: " + rowIdx + ", Erro data final protocolo: " + pseExc.getMessage());
						return;
					}
				}
			}
		} else if (dicionario.getName().equals("dataLimiteRenovacao")) {
			if (data != null) {
				if (data instanceof LocalDate)
					lic.setDataLimiteRenovacao((LocalDate) data);
				else {
					try {
						lic.setDataLimiteRenovacao(LocalDate.parse(cellTxt, dateFmt));
					} catch (DateTimeParseException pseExc) {
						this.importErrors
								.add("Linha: " + rowIdx + ", Erro data: " + pseExc.getMessage());
						return;
					}
				}
			}
		} else if (dicionario.getName().equals("dataSolicitacao")) {
			if (data != null) {
				if (data instanceof LocalDate)
					lic.setDataSolicitacao((LocalDate) data);
				else {
					try {
						lic.setDataSolicitacao(LocalDate.parse(cellTxt, dateFmt));
					} catch (DateTimeParseException pseExc) {
						this.importErrors
								.add("Linha: " + rowIdx + ", Erro data: " + pseExc.getMessage());
						return;
					}
				}
			}
		} else if (dicionario.getName().equals("localizacao")) {
			lic.setLocalizacao(cellTxt);
		} else if (dicionario.getName().equals("situacao")) {
			lic.setSituacao(cellTxt);
		} else if (dicionario.getName().equals("observacao")) {
			lic.setObservacao(cellTxt);
		} else if (dicionario.getName().equals("nroProcesso")) {
			lic.setNroProcesso(cellTxt);
		} else if (dicionario.getName().equals("nroOrgao")) {
			lic.setNroOrgao(cellTxt);
		} else if (dicionario.getName().equals("jazida")) {
			lic.setJazida(cellTxt);
		} else if (dicionario.getName().equals("cartaOficio")) {
			lic.setCartaOficio(cellTxt);
		} else if (dicionario.getName().equals("nroLicenca")) {
			// An existing number is reported and the number stays null. This alone does not stop
			// the row, since saveLancamentos checks only emission date and class for licenses.
			if (licencasCache.contains(cellTxt)) {
				this.importErrors.add(String.format("Linha: %d, licença de número '%s' já existe.", rowIdx, cellTxt));
				return;
			} else {
				lic.setNroLicenca(cellTxt);
			}
		} else if (dicionario.getName().equals("detalhamentoObra")) {
			lic.setDetalhamentoObra(cellTxt);
		} else if (dicionario.getName().equals("desLicenca")) {
			lic.setDescricao(cellTxt);
		} else if (dicionario.getName().equals("origem")) {
			lic.setOrigem(cellTxt);
		} else if (dicionario.getName().equals("tipoCorrespondencia.descricao")) {
			if (dicionario.getType().equals("string")) {
				String joinValue = findValueByJoinTable(data, dicionario.getJoinTable(), false);
				if (joinValue != null)
					lic.setIdClasseLicenca(Integer.valueOf(joinValue));
				else {
					this.importErrors.add(String.format("Linha: %d, tipo docto. '%s' não encontrado.", rowIdx, cellTxt));
					return;
				}
			}
		} else if (dicionario.getName().equals("entidade.descricao")) {
			if (cellTxt == null || cellTxt.isEmpty()) {
				this.importErrors.add(String.format("Linha: %d, entidade '%s' não informada.", rowIdx, cellTxt));
				return;
			}

			if (dicionario.getType().equals("string")) {
				String joinValue = findValueByJoinTable(data, dicionario.getJoinTable(), true);
				Integer idEntidade = null;
				if (joinValue == null) {
					Entidade entidade = this.cadastroService.saveEntidadeSetorResponsavel(cellTxt, null, null, null,
							null, this.coreMBean.getEmpresaUser().getEmpresa().getSigla(), this.coreMBean.getUsuario().getLogin());
					idEntidade = entidade.getId();
					fillJoinTable(dicionario);
					this.importErrors.add(String.format("Linha: %d, entidade '%s' não foi encontrada, "
							+ "cadastrando automaticamente.", rowIdx, cellTxt));
				} else {
					idEntidade = Integer.valueOf(joinValue);
				}
				lic.setIdOrgaoEmissor(idEntidade);
			}
		} else if (dicionario.getName().equals("statusLicenca.descricao")) {
			if (cellTxt == null || cellTxt.isEmpty()) {
				this.importErrors.add(String.format("Linha: %d, status licença '%s' não informado.", rowIdx, cellTxt));
				return;
			}

			if (dicionario.getType().equals("string")) {
				String joinValue = findValueByJoinTable(data, dicionario.getJoinTable(), true);
				Integer idStatusLicenca = null;
				// Unknown statuses are created with the cell text, the operator and the current
				// time. The join rows are then reloaded so later rows find them.
				if (joinValue == null) {
					StatusLicenca status = new StatusLicenca();
					status.setDescricao(cellTxt);
					status.setIdUsuarioIns(this.coreMBean.getUsuario().getId());
					status.setDatHorCadastro(LocalDateTime.now());
					StatusLicenca statusLicenca = this.licencaService.saveStatus(status, this.coreMBean.getUsuario().getId());
					idStatusLicenca = statusLicenca.getId();
					fillJoinTable(dicionario);
					this.importErrors.add(String.format("Linha: %d, status da licença '%s' não foi encontrado, "
							+ "cadastrando automaticamente.", rowIdx, cellTxt));
				} else {
					idStatusLicenca = Integer.valueOf(joinValue);
				}
				lic.setIdStatusLicenca(idStatusLicenca);
			}
		} else if (dicionario.getName().equals("area")) {
			if (dicionario.getType().equals("string")) {
				String joinValue = findValueByJoinTable(data, dicionario.getJoinTable(), true);
				if (joinValue != null)
					lic.setIdArea(Integer.valueOf(joinValue));
				else {
					this.importErrors.add(String.format("Linha: %d, área '%s' não encontrada.", rowIdx, cellTxt));
					return;
				}
			}
		} else if (dicionario.getName().equals("responsavelArea")) {
			if (dicionario.getType().equals("string")) {
				String joinValue = findValueByJoinTable(data, dicionario.getJoinTable(), true);
				if (joinValue != null)
					lic.setIdResponsavelArea(Integer.valueOf(joinValue));
				else {
					this.importErrors.add(String.format("Linha: %d, responsável área '%s' não encontrado.", rowIdx, cellTxt));
					return;
				}
			}
		} else if (dicionario.getName().equals("tipoPeriodo")) {
			// Trabalhar com números inteiros sempre sem conversão
			if (data != null) {
				// For numeric fields, number cells are truncated to int, and non-blank text is
				// trimmed and parsed with Integer.valueOf, which throws on non-numeric text.
				if (data instanceof Double) {
					cellNum = (double) data;
					lic.setIdTipoPeriodo(cellNum.intValue());
				} else if (!cellTxt.trim().isEmpty())
					lic.setIdTipoPeriodo(Integer.valueOf(cellTxt.trim()));
			}
		} else if (dicionario.getName().equals("validade")) {
			if (data != null) {
				if (data instanceof Double) {
					cellNum = (double) data;
					lic.setValidade(cellNum.intValue());
				} else if (!cellTxt.trim().isEmpty())
					lic.setValidade(Integer.valueOf(cellTxt.trim()));
			}
		} else if (dicionario.getName().equals("prazoRenovacao")) {
			if (data != null) {
				if (data instanceof Double) {
					cellNum = (double) data;
					lic.setPrazoRenovacao(cellNum.intValue());
				} else if (!cellTxt.trim().isEmpty())
					lic.setPrazoRenovacao(Integer.valueOf(cellTxt.trim()));
			}
		} else if (dicionario.getName().equals("diasFaltantes")) {
			if (data != null) {
				if (data instanceof Double) {
					cellNum = (double) data;
					lic.setDiasFaltantes(cellNum.intValue());
				} else if (!cellTxt.trim().isEmpty())
					lic.setDiasFaltantes(Integer.valueOf(cellTxt.trim()));
			}
		} else if (dicionario.getName().equals("nroPrazoRenovacao")) {
			if (data != null) {
				if (data instanceof Double) {
					cellNum = (double) data;
					lic.setNroPrazoRenovacao(cellNum.intValue());
				} else if (!cellTxt.trim().isEmpty())
					lic.setNroPrazoRenovacao(Integer.valueOf(cellTxt.trim()));
			}
		} else if (dicionario.getName().equals("indSubstituta")) {
			if (data != null) {
				if (data instanceof Double) {
					cellNum = (double) data;
					lic.setLicencaSubstituta(cellNum.intValue());
				} else if (!cellTxt.trim().isEmpty())
					lic.setLicencaSubstituta(Integer.valueOf(cellTxt.trim()));
			}
		} else if (dicionario.getName().equals("usuarioIns") || dicionario.getName().equals("usuarioUpd")) {
			if (cellTxt == null || cellTxt.isEmpty())
				return;
			if (dicionario.getType().equals("string")) {
				String joinValue = findValueByJoinTable(data, dicionario.getJoinTable(), true);
				Integer idUsuario = null;
				if (joinValue == null) {
					// Operador mencionado na planilha nao cadastrado: importacao abortada
					this.usuariosPendentes.add(cellTxt);
					return;
				}
				idUsuario = Integer.valueOf(joinValue);
				if (dicionario.getName().equals("usuarioIns"))
					lic.setIdUsuarioIns(idUsuario);
				else if (dicionario.getName().equals("usuarioUpd"))
					lic.setIdUsuarioUpd(idUsuario);
			}
		} else if (dicionario.getName().equals("substituta")) {
			if (dicionario.getType().equals("string")) {
				if (data != null) {
					String joinValue = findValueByJoinTable(data, dicionario.getJoinTable(), false);
					if (joinValue != null)
						lic.setIdLicencaSubstituta(Integer.valueOf(joinValue));
					else {
						this.importErrors
								.add(String.format("Linha: %d, Licença Substituta '%s' não encontrada.", rowIdx, cellTxt));
						return;
					}
				}
			}
		} else if (dicionario.getName().equals("idObra")) {
			if (dicionario.getType().equals("string")) {
				if (data != null) {
					String joinValue = findValueByJoinTable(data, dicionario.getJoinTable(), false);
					if (joinValue != null)
						lic.setIdObra(Integer.valueOf(joinValue));
					else {
						this.importErrors.add(String.format("Linha: %d, Contrato/Obra '%s' não encontrada.", rowIdx, cellTxt));
						return;
					}
				}
			}
		} else if (dicionario.getName().equals("licencaPai")) {
			if (dicionario.getType().equals("int")) {
				if (data != null) {
					String joinValue = findValueByJoinTable(data, dicionario.getJoinTable(), false);
					if (joinValue != null)
						lic.setIdLicencaPai(Integer.valueOf(joinValue));
					else {
						this.importErrors.add(String.format("Linha: %d, Licença pai '%s' não encontrada.", rowIdx, cellTxt));
						return;
					}
				}
			}
		}
	}

	/**
	 * Applies one cell to one license condition in the same way, using condition fields: dates,
	 * texts, the issuing body, status and character lookups that can create missing entries, the
	 * license found by its number, and integer codes.
	 */
	private void fillCondicionanteData(Integer rowIdx, Object data, Condicionante con, DicionarioPropertyVO dicionario)
			throws ParseException {
		// Date cells come from the sheet as java.util.Date; the date fields below read LocalDate.
		if (data instanceof Date)
			data = LocalDate.ofInstant(((Date) data).toInstant(), ZoneId.systemDefault());

		String cellTxt = null;
		Double cellNum = null;
		if (data != null) {
			cellTxt = data.toString();
			if (cellTxt.equalsIgnoreCase("NULL"))
				return;
			if (dicionario.getMaxLength() != null && cellTxt.length() > dicionario.getMaxLength().intValue())
				cellTxt = data.toString().substring(0, dicionario.getMaxLength().intValue());
			if (dicionario.getType().equals("text"))
				// Limpar possíveis quebras de linha dentro do texto
				cellTxt = cellTxt.replaceAll("\r\n", "").trim();
		}

		DateTimeFormatter dateFmt = DateTimeFormatter.ofPattern("dd/MM/yy");
		if (dicionario.getName().equals("dataEmissao")) {
			if (data == null) {
				if (dicionario.getDefaultExpression().equals("date()"))
					con.setDataEmissao(LocalDate.now());
				return;
			} else if (data instanceof LocalDate)
				con.setDataEmissao((LocalDate) data);
			else {
				try {
					con.setDataEmissao(LocalDate.parse(cellTxt, dateFmt));
				} catch (DateTimeParseException pseExc) {
					this.importErrors.add("Linha: " + rowIdx + ", Erro data emissão: " + pseExc.getMessage());
					return;
				}
			}

		} else if (dicionario.getName().equals("dataInicial")) {
			if (data == null) {
				if (dicionario.getDefaultExpression().equals("date()"))
					con.setDataInicial(LocalDate.now());
				return;
			} else if (data instanceof LocalDate)
				con.setDataInicial((LocalDate) data);
			else {
				try {
					con.setDataInicial(LocalDate.parse(cellTxt, dateFmt));
				} catch (DateTimeParseException pseExc) {
					this.importErrors.add("Linha: " + rowIdx + ", Erro data inicial: " + pseExc.getMessage());
					return;
				}
			}
		} else if (dicionario.getName().equals("dataConclusao")) {
			if (data != null) {
				if (data instanceof LocalDate)
					con.setDataConclusao((LocalDate) data);
				else {
					try {
						con.setDataConclusao(LocalDate.parse(cellTxt, dateFmt));
					} catch (DateTimeParseException pseExc) {
						this.importErrors.add("Linha: " + rowIdx + ", Erro data conclusão: " + pseExc.getMessage());
						return;
					}
				}
			}
		} else if (dicionario.getName().equals("dataLimite")) {
			if (data != null) {
				if (data instanceof LocalDate)
					con.setDataLimite((LocalDate) data);
				else {
					try {
						con.setDataLimite(LocalDate.parse(cellTxt, dateFmt));
					} catch (DateTimeParseException pseExc) {
						this.importErrors.add("Linha: " + rowIdx + ", Erro data limite: " + pseExc.getMessage());
						return;
					}
				}
			}
		} else if (dicionario.getName().equals("dataValidade")) {
			if (data != null) {
				if (data instanceof LocalDate)
					con.setDataValidade((LocalDate) data);
				else {
					try {
						con.setDataValidade(LocalDate.parse(cellTxt, dateFmt));
					} catch (DateTimeParseException pseExc) {
						this.importErrors.add("Linha: " + rowIdx + ", Erro data validade: " + pseExc.getMessage());
						return;
					}
				}
			}
		} else if (dicionario.getName().equals("nroCondicionante")) {
			// Stored as the prepared cell text. Together with the license number it forms the
			// duplicate key built in saveLancamentos.
			con.setNumero(cellTxt);
		} else if (dicionario.getName().equals("desCondicionante")) {
			con.setDescricao(cellTxt);
		} else if (dicionario.getName().equals("especificacao")) {
			con.setEspecificacao(cellTxt);
		} else if (dicionario.getName().equals("desComplementar")) {
			con.setDescricaoComplementar(cellTxt);
		} else if (dicionario.getName().equals("notaCondicionante")) {
			con.setNotaCondicionante(cellTxt);
		} else if (dicionario.getName().equals("observacoes")) {
			con.setObservacao(cellTxt);
		} else if (dicionario.getName().equals("nroGap")) {
			con.setGap(cellTxt);
		} else if (dicionario.getName().equals("entidade.descricao")) {
			if (cellTxt == null || cellTxt.isEmpty()) {
				this.importErrors.add(String.format("Linha: %d, entidade '%s' não informada.", rowIdx, cellTxt));
				return;
			}

			if (dicionario.getType().equals("string")) {
				String joinValue = findValueByJoinTable(data, dicionario.getJoinTable(), true);
				Integer idEntidade = null;
				if (joinValue == null) {
					Entidade entidade = this.cadastroService.saveEntidadeSetorResponsavel(cellTxt, null, null, null,
							null, this.coreMBean.getEmpresaUser().getEmpresa().getSigla(), this.coreMBean.getUsuario().getLogin());
					idEntidade = entidade.getId();
					fillJoinTable(dicionario);
					this.importErrors.add(String.format("Linha: %d, entidade '%s' não foi encontrada, "
							+ "cadastrando automaticamente.", rowIdx, cellTxt));
				} else {
					idEntidade = Integer.valueOf(joinValue);
				}
				con.setIdOrgao(idEntidade);
			}
		} else if (dicionario.getName().equals("statusCondicionante.descricao")) {
			if (cellTxt == null || cellTxt.isEmpty()) {
				this.importErrors.add(String.format("Linha: %d, status condicionante '%s' não informado.", rowIdx, cellTxt));
				return;
			}

			if (dicionario.getType().equals("string")) {
				String joinValue = findValueByJoinTable(data, dicionario.getJoinTable(), true);
				Integer idStatusCondicionante = null;
				if (joinValue == null) {
					StatusCondicionante status = new StatusCondicionante();
					status.setDescricao(cellTxt);
					status.setIdUsuarioIns(this.coreMBean.getUsuario().getId());
					status.setDatHorCadastro(LocalDateTime.now());
					StatusCondicionante statusCondicionante = this.licencaService.saveStatusCondicionante(status, this.coreMBean.getUsuario().getId());
					idStatusCondicionante = statusCondicionante.getId();
					fillJoinTable(dicionario);
					this.importErrors.add(String.format("Linha: %d, status da condicionante '%s' não foi encontrado, "
							+ "cadastrando automaticamente.", rowIdx, cellTxt));
				} else {
					idStatusCondicionante = Integer.valueOf(joinValue);
				}
				con.setStatus(idStatusCondicionante);
			}
		} else if (dicionario.getName().equals("caraterCondicionante.descricao")) {
			if (cellTxt == null || cellTxt.isEmpty()) {
				this.importErrors.add(String.format("Linha: %d, caráter condicionante '%s' não informado.", rowIdx, cellTxt));
				return;
			}

			if (dicionario.getType().equals("string")) {
				String joinValue = findValueByJoinTable(data, dicionario.getJoinTable(), true);
				Integer idCarater = null;
				if (joinValue == null) {
					CaraterCondicionante carater = new CaraterCondicionante();
					carater.setDescricao(cellTxt);
					carater.setIdUsuarioIns(this.coreMBean.getUsuario().getId());
					carater.setDatHorCadastro(LocalDateTime.now());
					CaraterCondicionante caraterCondicionante = this.licencaService.saveCarater(carater, this.coreMBean.getUsuario().getId());
					idCarater = caraterCondicionante.getId();
					fillJoinTable(dicionario);
					this.importErrors.add(String.format("Linha: %d, carater condicionante '%s' não foi encontrada, "
							+ "cadastrando automaticamente.", rowIdx, cellTxt));
				} else {
					idCarater = Integer.valueOf(joinValue);
				}
				con.setIdCarater(idCarater);
			}
		} else if (dicionario.getName().equals("licenca")) {
			if (dicionario.getType().equals("string")) {
				Integer idEmpresa = this.coreMBean.getEmpresaUser().getId().getIdEmpresa();
				// The license is fetched directly by company and trimmed number rather than from
				// the join cache. Both its id and the object are kept, because saveLancamentos
				// builds the duplicate key from the object.
				Licenca licenca = this.licencaService.getLicencaByNro(idEmpresa, cellTxt.trim());
				if (licenca != null) {
					con.setIdLicenca(licenca.getId());
					con.setLicenca(licenca);
				} else {
					this.importErrors.add(String.format("Linha: %d, licença '%s' não encontrada.", rowIdx, cellTxt));
					return;
				}
			}
		} else if (dicionario.getName().equals("nroDiasPrazo")) {
			if (data != null) {
				if (data instanceof Double) {
					cellNum = (double) data;
					con.setPrazoPrevisto(cellNum.intValue());
				} else if (!cellTxt.trim().isEmpty())
					con.setPrazoPrevisto(Integer.valueOf(cellTxt.trim()));
			}
		} else if (dicionario.getName().equals("tipoPrazo")) {
			if (data != null) {
				if (data instanceof Double) {
					cellNum = (double) data;
					con.setTipoPrazo(cellNum.intValue());
				} else if (!cellTxt.trim().isEmpty())
					con.setTipoPrazo(Integer.valueOf(cellTxt.trim()));
			}
		} else if (dicionario.getName().equals("indTipo")) {
			// Text labels map to codes, ignoring case: Condicionante gives 2 and Informação
			// Complementar gives 1. Any other text must be an integer code, and numeric cells are
			// truncated.
			if (data != null) {
				if (data instanceof Double) {
					cellNum = (double) data;
					con.setTipo(cellNum.intValue());
				} else if (!cellTxt.trim().isEmpty()) {
					if (cellTxt.equalsIgnoreCase("Condicionante")) {
						con.setTipo(2); // condicionante
					} else if (cellTxt.equalsIgnoreCase("Informação Complementar")) {
						con.setTipo(1); // info complemento
					} else {
						con.setTipo(Integer.valueOf(cellTxt.trim()));
					}
				}
			}
		} else if (dicionario.getName().equals("periodoCumprimento")) {
			if (data != null) {
				if (data instanceof Double) {
					cellNum = (double) data;
					con.setPeriodoCumprimento(cellNum.intValue());
				} else if (!cellTxt.trim().isEmpty())
					con.setPeriodoCumprimento(Integer.valueOf(cellTxt.trim()));
			}
		}
	}

	// Retorna o id correspondente ao valor da célula na tabela de join (null se não encontrado)
	private String findValueByJoinTable(Object cellData, DicionarioJoinTableVO joinTable, Boolean compareByStart) {
		// A missing cache, join, cell or row list gives null, which callers treat as not found.
		if (this.joinsTables == null)
			return null;
		if (joinTable == null || cellData == null)
			return null;

		// Rows are looked up by the join's table name, the same key fillJoinTable stores them
		// under.
		List<Object[]> rows = this.joinsTables.get(joinTable.getTableName());
		if (rows == null)
			return null;

		// Regra de usuario aplicada apenas quando o join e a tabela de usuarios
		boolean regraUsuario = TABELA_USUARIO.equals(joinTable.getTableName());

		// The resolver's user-specific rules are switched on only for the usuario table. The
		// prefix flag is passed as a strict boolean, so null counts as false.
		ImportacaoUsuarioResolver.Resultado res = this.usuarioResolver.resolve(rows, cellData,
				Boolean.TRUE.equals(compareByStart), regraUsuario);
		// Only the ENCONTRADO outcome yields an id; every other outcome returns null. The result's
		// id accessor is used for every table, not just users.
		if (res.getSituacao() != ImportacaoUsuarioResolver.Situacao.ENCONTRADO)
			return null;
		return String.valueOf(res.getIdUsuario());
	}

	/**
	 * Stores one uploaded file in the document store under the environment module and a license
	 * attachments folder, then queues it for linking. The try-with-resources closes the stream
	 * whether or not storage succeeds.
	 */
	public void fileUploadActionAnexos(FileUploadEvent event) {
		logger.debug("Efetuando upload AnexoLicenca, arquivo = " + event.getFile().getFileName());

		String preCondicao = ImportacaoPreCondicoes.validaUploadAnexo(this.moduloAnexo);
		if (preCondicao != null) {
			addWarningMessage(null, "Importação", preCondicao);
			return;
		}

		UploadedFile file = event.getFile();
		try (InputStream istream = file.getInputStream()) {
			UploadedFileInfo fileInfo = new UploadedFileInfo(file.getFileName(), file.getContentType(), file.getSize(),
					istream);
			Anexo anexo = this.gedService.createAnexo(this.coreMBean.getEmpresaUser().getEmpresa().getId(),
					TipoModulo.MEIO_AMBIENTE.getSigla(), "Licenças ambientais", null, "Licenças\\Anexos", null, null,
					fileInfo, this.coreMBean.getUsuario().getId(), LocalDateTime.now(), null, null);

			// The queued entry holds only the attachment here; saveAnexosLicenca later reads the
			// license id from it.
			LicencaAnexoImportacaoVO anexoVO = new LicencaAnexoImportacaoVO();
			anexoVO.setAnexo(anexo);
			this.anexosListLicencas.add(anexoVO);
		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Erro upload", bizExc);
		} catch (IOException ioExc) {
			logger.error("ioExc", ioExc);
			addErrorMessage(null, "Erro upload", ioExc.getMessage());
		}
	}

	public void saveAnexosLicenca() {
		// Vincula os anexos pendentes a licenca. Anexos ja gravados saem da lista,
		// entao um retry nao duplica o vinculo.
		logger.debug("Efetuando save AnexoLicenca");

		String preCondicao = ImportacaoPreCondicoes.validaImportacaoAnexos(this.moduloAnexo,
				this.anexosListLicencas);
		if (preCondicao != null) {
			addWarningMessage(null, "Importação", preCondicao);
			return;
		}

		// Counts the links made in this call, so a partial run still reports how many succeeded.
		int gravados = 0;
		Iterator<LicencaAnexoImportacaoVO> it = this.anexosListLicencas.iterator();
		try {
			// Se algum vinculo falhar, a excecao interrompe o laco: os anexos ja gravados
			// saem da lista via it.remove() (evitando reuso); os pendentes permanecem.
			while (it.hasNext()) {
				LicencaAnexoImportacaoVO anx = it.next();

				// anexoLicenca is rebuilt for each attachment, and after the loop it holds the
				// last one processed.
				this.anexoLicenca = new LicencaDocumento();
				this.anexoLicenca.getId().setIdLicenca(anx.getIdLicenca());
				this.anexoLicenca.setIdAnexo(anx.getAnexo().getId().getIdAnexo());
				this.anexoLicenca.setAnexo(anx.getAnexo());
				this.anexoLicenca.setIdEmpresa(this.coreMBean.getEmpresaUser().getEmpresa().getId());
				this.licencaService.registraUploadAnexoLicenca(this.anexoLicenca,
						this.coreMBean.getUsuario().getId());
				it.remove();
				gravados++;
			}
		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Erro upload", bizExc);
		} catch (RuntimeException rtExc) {
			logger.error("Erro ao vincular anexo à licença", rtExc);
			addErrorMessage(null, "Importação", "Não foi possível vincular os anexos restantes à licença.");
		}

		if (gravados > 0)
			addFlashMessage("growl", "Importação", gravados + " anexo(s) vinculado(s) à licença.");
	}

	// Varredura previa: percorre todas as linhas e todas as colunas de referencia a usuario,
	// reunindo (a) usuarios mencionados que nao existem na base e (b) valores que casam
	// multiplos usuarios. Os ambiguos ficam pendentes (importacao abortada). Os inexistentes
	// ficam pendentes, ou sao cadastrados automaticamente se a config estiver ligada.
	private void preScanUsuarios(List<DicionarioPropertyVO> dicionario) {
		if (this.lancamentos == null || this.lancamentos.isEmpty())
			return;

		// Colunas que representam usuario (via join) e estao mapeadas na planilha
		ArrayList<DicionarioPropertyVO> colunasUsuario = new ArrayList<DicionarioPropertyVO>();
		// Only fields joined to the usuario table and mapped to a sheet column take part. With
		// none, the scan ends at once.
		for (DicionarioPropertyVO dictFld : dicionario) {
			if (dictFld.getJoinTable() != null && dictFld.getColumnSheetIdx() != -1
					&& TABELA_USUARIO.equals(dictFld.getJoinTable().getTableName()))
				colunasUsuario.add(dictFld);
		}
		if (colunasUsuario.isEmpty())
			return;

		// Por celula: registra INEXISTENTE ou AMBIGUO (nao grava)
		LinkedHashMap<String, Integer> naoEncontrados = new LinkedHashMap<String, Integer>();
		int rowIdx = 1;
		for (Object[] lcto : this.lancamentos) {
			for (DicionarioPropertyVO dictFld : colunasUsuario) {
				Integer idxCell = dictFld.getColumnSheetIdx();
				// Short rows, empty cells and a literal NULL in any case are skipped.
				if (idxCell.intValue() >= lcto.length)
					continue;
				Object data = lcto[idxCell.intValue()];
				if (data == null)
					continue;
				String texto = data.toString().trim();
				if (texto.isEmpty() || texto.equalsIgnoreCase("NULL"))
					continue;

				List<Object[]> rows = this.joinsTables.get(dictFld.getJoinTable().getTableName());
				// Uses prefix matching with the user rules, the same flags findValueByJoinTable
				// gets for user fields, so the scan's verdict agrees with the later fill.
				ImportacaoUsuarioResolver.Resultado res = this.usuarioResolver.resolve(rows, data, true, true);
				if (res.getSituacao() == ImportacaoUsuarioResolver.Situacao.AMBIGUO) {
					// Ambiguo: usuariosPendentes aborta a importacao; o operador deve
					// informar o login exato.
					this.usuariosPendentes.add(texto);
					this.importErrors.add(String.format(
							"Linha: %d, '%s' corresponde a %d usuários da base. Informe o login exato.", rowIdx,
							texto, res.getCandidatos().size()));
					continue;
				}
				if (res.getSituacao() != ImportacaoUsuarioResolver.Situacao.NAO_ENCONTRADO)
					continue;

				// Each missing name is kept once, with the first row it appeared on. Example:
				// operador1 on rows 3 and 8 gives a single entry pointing to row 3.
				naoEncontrados.putIfAbsent(texto, rowIdx);
			}
			rowIdx++;
		}
		if (naoEncontrados.isEmpty())
			return;

		// The company setting decides between aborting and creating the users, and it is read at
		// most once per run.
		if (!isCriaUsuarioImportacao()) {
			// Comportamento padrao: acumula no registro de erros e aborta (nao cadastra)
			for (Map.Entry<String, Integer> entry : naoEncontrados.entrySet()) {
				this.usuariosPendentes.add(entry.getKey());
				this.importErrors.add(String.format(
						"Linha: %d, usuário '%s' não foi encontrado. Cadastre o usuário antes de importar.",
						entry.getValue(), entry.getKey()));
			}
			return;
		}

		// Auto-cadastro dos usuarios inexistentes (senha default)
		Integer idEmpresa = this.coreMBean.getEmpresaUser().getId().getIdEmpresa();
		for (String nome : naoEncontrados.keySet()) {
			// A name with a space gets a login generated by the resolver, while a single word is
			// used as the login itself. desambiguaLogin then checks existing logins through
			// existeLogin.
			String loginBase = nome.contains(" ") ? this.usuarioResolver.geraLogin(nome) : nome;
			String login = this.usuarioResolver.desambiguaLogin(loginBase, this::existeLogin);
			logger.debug("Criando usuario: {}", nome);
			// The user is created in the current company by the operator. The messages read the
			// stored login back from the returned user.
			Usuario usuario = this.segurancaService.createUsuario(login, nome, login + "@email.com.br", idEmpresa,
					this.coreMBean.getUsuario().getId());
			// Each created user adds one line to both lists. usuariosCriados feeds the count shown
			// after a correspondence import, and importErrors carries the login for the operator.
			this.usuariosCriados.add(String.format("'%s' -> login '%s'", nome, usuario.getLogin()));
			this.importErrors.add(String.format(
					"Usuário '%s' não foi encontrado, cadastrado automaticamente com login '%s' e senha default.",
					nome, usuario.getLogin()));
		}

		// Recarrega os joins para os proximos lookups
		for (DicionarioPropertyVO dictFld : colunasUsuario)
			fillJoinTable(dictFld);
	}

	/**
	 * True when a user with this login already exists, used to steer login disambiguation away
	 * from taken logins.
	 */
	private boolean existeLogin(String login) {
		return this.segurancaService.getUsuarioEntidadeByLogin(login) != null;
	}

	// Le a config "cria usuario na importacao" UMA vez por importacao (cacheada)
	private boolean isCriaUsuarioImportacao() {
		// Null means not read yet. saveLancamentos resets it at the start of each run, so a change
		// to the setting takes effect on the next import.
		if (this.criaUsuarioImportacao == null) {
			Integer idEmp = this.coreMBean.getEmpresaUser().getId().getIdEmpresa();
			this.criaUsuarioImportacao = Boolean.TRUE.equals(this.coreService.getRefValueByName(idEmp,
					TipoRefCode.IMPORTACAO_CRIA_USUARIO_SENHA_DEFAULT));
		}
		return this.criaUsuarioImportacao;
	}

	// Carregar os tipos de documento da empresa
	private void loadTiposDocumento(Integer idEmpresa) {
		// A failure is shown and logged, and tiposDocumento keeps its previous value.
		try {
			this.tiposDocumento = this.cadastroService.findTiposDocumentos(idEmpresa, null);
		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Erro buscando tipos de documento", bizExc);
		}
	}

	/**
	 * Returns the first document type that fits both filters, or null. A null or empty class or
	 * description matches any value. The class must match exactly, while the description is
	 * compared to the trimmed stored description, ignoring case. Example: class null and
	 * description Ofício match the first type whose description reads ofício in any case.
	 */
	private TipoDocumento getTipoDocumento(String classe, String descricao) {
		for (TipoDocumento tipo : this.tiposDocumento) {
			if ((classe != null && !classe.isEmpty() && !tipo.getClasse().equals(classe))
					|| (descricao != null && !descricao.isEmpty()
							&& !tipo.getDescricao().trim().equalsIgnoreCase(descricao)))
				continue;

			return tipo;
		}

		return null;
	}

	// Normaliza nome de coluna: remove acentos, caixa e caracteres não alfanuméricos
	private String normalizeColumn(String value) {
		if (value == null)
			return null;

		// NFD splits accented letters into a base letter plus a combining mark, and the marks are
		// removed. Case is then lowered and every character outside a-z and 0-9 is dropped.
		// Example: Data Emissão becomes dataemissao, which equals the normalized field name
		// dataEmissao.
		String normalized = Normalizer.normalize(value, Normalizer.Form.NFD);
		normalized = normalized.replaceAll("\\p{M}", "");
		return normalized.toLowerCase().trim().replaceAll("[^a-z0-9]", "");
	}

}
