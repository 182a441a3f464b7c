/*
 * Backs a view-scoped search screen for demands of the FAIXA_DOMINIO group. init loads
 * company-scoped lookup lists for the filters, builds the column catalogue and then loads the
 * user's saved column preference. search sends the filter fields to DemandaService.findDemandas
 * and keeps the result in faixasDominios, which the XLS and PDF exports read. The selected row in
 * faixaDominio drives edit, remove and delete-revision, and the last two rerun search afterwards.
 * Column visibility is shared through prefsLista, which hasColumn and the exporters read and
 * savePreferencia rewrites.
 */
package br.com.galmetec.gesconsys.actions.demanda;

import br.com.galmetec.gesconsys.actions.core.BaseMBean;
import br.com.galmetec.gesconsys.actions.core.CoreMBean;
import br.com.galmetec.gesconsys.beans.core.UsuarioPreferencia;
import br.com.galmetec.gesconsys.beans.demanda.TipoDemanda;
import br.com.galmetec.gesconsys.beans.geral.Cidade;
import br.com.galmetec.gesconsys.beans.geral.Empresa;
import br.com.galmetec.gesconsys.beans.geral.Rodovia;
import br.com.galmetec.gesconsys.beans.geral.TrechoCidade;
import br.com.galmetec.gesconsys.beans.shared.Demanda;
import br.com.galmetec.gesconsys.beans.shared.DemandaArea;
import br.com.galmetec.gesconsys.beans.shared.DemandaObjetivo;
import br.com.galmetec.gesconsys.beans.shared.DemandaStatus;
import br.com.galmetec.gesconsys.beans.shared.DemandaTipo;
import br.com.galmetec.gesconsys.business.CoreService;
import br.com.galmetec.gesconsys.business.services.CadastroService;
import br.com.galmetec.gesconsys.business.services.DemandaService;
import br.com.galmetec.gesconsys.exceptions.BusinessException;
import br.com.galmetec.gesconsys.reports.demandas.ConsultaDemandaExcel;
import br.com.galmetec.gesconsys.utils.ColumnInfo;

import jakarta.annotation.PostConstruct;
import jakarta.faces.view.ViewScoped;

import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.primefaces.model.DefaultStreamedContent;
import org.primefaces.model.StreamedContent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Registered as a Spring component with view scope, so filter values and results survive postbacks
 * of the same page. It is Serializable because JSF may serialize view-scoped state with the view.
 */
@Component("consultaFaixaDominioMBean")
@ViewScoped
public class ConsultaFaixaDominioMBean extends BaseMBean implements Serializable {

	private static final long serialVersionUID = -4902048473993704190L;

	private Logger logger = LoggerFactory.getLogger(ConsultaFaixaDominioMBean.class);

	@Autowired
	private CoreService coreService;
	@Autowired
	private CadastroService cadastroService;
	@Autowired
	private DemandaService demandaService;

	/**
	 * Free-text term passed to findDemandas as the description filter.
	 */
	private String desPesquisa;
	/**
	 * Result of the last search. It is null until search runs and again after clearFilters, and
	 * both exports read it.
	 */
	private List<Demanda> faixasDominios;

	/**
	 * Row selected in the view, used as the target of the edit, remove and delete-revision
	 * actions.
	 */
	private Demanda faixaDominio;

	private Date datInicial;
	private Date datFinal;

	/**
	 * Field names chosen in the preference dialog. loadPreferencias keeps it equal to prefsLista,
	 * and savePreferencia joins it with ";".
	 */
	private String[] selPrefsBase;
	private List<ColumnInfo> columnsInfo;
	/**
	 * Field names of visible columns. When it is null or empty, hasColumn reports every column as
	 * visible.
	 */
	private List<String> prefsLista;
	private List<DemandaArea> areas;
	private List<DemandaObjetivo> objetivos;
	/**
	 * Ids chosen in the multi-select filters. They are passed to findDemandas as they are and stay
	 * null until clearFilters sets empty lists.
	 */
	private List<Integer> selectedStatus;
	private List<DemandaStatus> status;
	private List<DemandaTipo> tipos;
	private List<Integer> selectedAreas;
	private List<Integer> selectedObjetivos;
	private List<Integer> selectedTipos;
	private List<Integer> selectedCidades;
	private List<Integer> selectedRodovias;
	private String usuario;
	private List<Rodovia> rodovias;
	private List<Cidade> cidades;
	private StreamedContent downloadFile;

	/**
	 * Company of the logged-in user, taken in init. It scopes the lookup lists and is the fallback
	 * company filter when none is selected.
	 */
	private Integer idEmpresa;

	private List<Empresa> empresas;
	/**
	 * Companies chosen in the filter. When this is empty, search queries only idEmpresa.
	 */
	private List<Integer> selectedEmp;
	/**
	 * Three-valued flag in which null and false lead search down the same path.
	 */
	private Boolean todasDemandas;

	@Autowired
	private CoreMBean coreMBean;

	public ConsultaFaixaDominioMBean() {
		super();
	}

	public String getDesPesquisa() {
		return desPesquisa;
	}

	public void setDesPesquisa(String desPesquisa) {
		this.desPesquisa = desPesquisa;
	}

	public List<Demanda> getFaixasDominios() {
		return faixasDominios;
	}

	public void setFaixasDominios(List<Demanda> faixasDominios) {
		this.faixasDominios = faixasDominios;
	}

	public Demanda getFaixaDominio() {
		return faixaDominio;
	}

	public void setFaixaDominio(Demanda faixaDominio) {
		this.faixaDominio = faixaDominio;
	}

	public Date getDatInicial() {
		return datInicial;
	}

	public void setDatInicial(Date datInicial) {
		this.datInicial = datInicial;
	}

	public Date getDatFinal() {
		return datFinal;
	}

	public void setDatFinal(Date datFinal) {
		this.datFinal = datFinal;
	}

	public List<Integer> getSelectedAreas() {
		return selectedAreas;
	}

	public void setSelectedAreas(List<Integer> selectedAreas) {
		this.selectedAreas = selectedAreas;
	}

	public List<Integer> getSelectedObjetivos() {
		return selectedObjetivos;
	}

	public void setSelectedObjetivos(List<Integer> selectedObjetivos) {
		this.selectedObjetivos = selectedObjetivos;
	}

	public List<DemandaArea> getAreas() {
		return areas;
	}

	public void setAreas(List<DemandaArea> areas) {
		this.areas = areas;
	}

	public String[] getSelPrefsBase() {
		return selPrefsBase;
	}

	public void setSelPrefsBase(String[] selPrefsBase) {
		this.selPrefsBase = selPrefsBase;
	}

	public List<ColumnInfo> getColumnsInfo() {
		return columnsInfo;
	}

	public void setColumnsInfo(List<ColumnInfo> columnsInfo) {
		this.columnsInfo = columnsInfo;
	}

	public List<String> getPrefsLista() {
		return prefsLista;
	}

	public void setPrefsLista(List<String> prefsLista) {
		this.prefsLista = prefsLista;
	}

	public List<DemandaObjetivo> getObjetivos() {
		return objetivos;
	}

	public void setObjetivos(List<DemandaObjetivo> objetivos) {
		this.objetivos = objetivos;
	}

	public List<Integer> getSelectedStatus() {
		return selectedStatus;
	}

	public void setSelectedStatus(List<Integer> selectedStatus) {
		this.selectedStatus = selectedStatus;
	}

	public List<DemandaStatus> getStatus() {
		return status;
	}

	public void setStatus(List<DemandaStatus> status) {
		this.status = status;
	}

	public List<DemandaTipo> getTipos() {
		return tipos;
	}

	public void setTipos(List<DemandaTipo> tipos) {
		this.tipos = tipos;
	}

	public List<Integer> getSelectedTipos() {
		return selectedTipos;
	}

	public void setSelectedTipos(List<Integer> selectedTipos) {
		this.selectedTipos = selectedTipos;
	}

	public List<Integer> getSelectedRodovias() {
		return selectedRodovias;
	}

	public void setSelectedRodovias(List<Integer> selectedRodovias) {
		this.selectedRodovias = selectedRodovias;
	}

	public String getUsuario() {
		return usuario;
	}

	public void setUsuario(String usuario) {
		this.usuario = usuario;
	}

	public List<Rodovia> getRodovias() {
		return rodovias;
	}

	public void setRodovias(List<Rodovia> rodovias) {
		this.rodovias = rodovias;
	}

	public List<Integer> getSelectedCidades() {
		return selectedCidades;
	}

	public void setSelectedCidades(List<Integer> selectedCidades) {
		this.selectedCidades = selectedCidades;
	}

	public List<Cidade> getCidades() {
		return cidades;
	}

	public void setCidades(List<Cidade> cidades) {
		this.cidades = cidades;
	}

	public StreamedContent getDownloadFile() {
		return downloadFile;
	}

	public void setDownloadFile(StreamedContent downloadFile) {
		this.downloadFile = downloadFile;
	}

	public Integer getIdEmpresa() {
		return idEmpresa;
	}

	public void setIdEmpresa(Integer idEmpresa) {
		this.idEmpresa = idEmpresa;
	}

	public List<Empresa> getEmpresas() {
		return empresas;
	}

	public void setEmpresas(List<Empresa> empresas) {
		this.empresas = empresas;
	}

	public List<Integer> getSelectedEmp() {
		return selectedEmp;
	}

	public void setSelectedEmp(List<Integer> selectedEmp) {
		this.selectedEmp = selectedEmp;
	}

	public Boolean getTodasDemandas() {
		return todasDemandas;
	}

	public void setTodasDemandas(Boolean todasDemandas) {
		this.todasDemandas = todasDemandas;
	}

	/**
	 * Runs once after injection and fills every lookup list the filters bind to. Any
	 * BusinessException becomes a faces message, and the lists already loaded before the failure
	 * stay in place.
	 */
	@PostConstruct
	public void init() {

		logger.debug("Iniciando FaixaDominioMBean...");

		try {

			idEmpresa = coreMBean.getEmpresaUser().getId().getIdEmpresa();
			// Both arguments are null, so all companies are fetched. The list feeds the company
			// selector and the export file names.
			empresas = coreService.findEmpresas(null, null);

			areas = demandaService.findAreas(idEmpresa, null);
			status = demandaService.findStatus(idEmpresa, null);
			// Only objectives are restricted to the FAIXA_DOMINIO group code. Areas, status and
			// types are filtered by company alone.
			objetivos = demandaService.findObjetivos(idEmpresa, null, TipoDemanda.FAIXA_DOMINIO.getCode());
			tipos = demandaService.findTipos(idEmpresa, null, null);

			rodovias = cadastroService.findRodovias(null, idEmpresa, null);

			// Cities come from the segments of the company's highways, so only cities crossed by
			// those highways are offered.
			List<TrechoCidade> cidadesTrecho = cadastroService.findCidadesTrechoByEmpresa(rodovias);
			
			cidades = new ArrayList<Cidade>();
			Set<String> cidadesVistas = new HashSet<>();
			for (TrechoCidade cidTrecho : cidadesTrecho) {
				Cidade cidade = cidTrecho.getCidade();
				if (cidade != null && cidade.getId() != null) {
					
		            // The dedupe key joins the id with the upper-cased description. For example,
		            // id 7 "Campinas" and id 7 "CAMPINAS" both give "7|CAMPINAS", so only the
		            // first is kept. A null description gives "7|".
		            String key = String.valueOf(cidade.getId()) + "|" + 
				            	(cidade.getDescricao() == null ? "" : cidade.getDescricao().toUpperCase());
		            
		            if (!cidadesVistas.contains(key)) {
						cidades.add(cidade);
						cidadesVistas.add(key);
					}
				}
			}
			// Sorts by description ignoring case, with null descriptions placed last.
			cidades.sort(Comparator.comparing(Cidade::getDescricao, Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER)));

			// This must run before loadPreferencias, because the default preference is built from
			// the field names in columnsInfo.
			createColumnsInfo();

			loadPreferencias();

		}
		catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Erro buscando", bizExc);
		}
	}

	public void search() {

		logger.debug("Iniciando search...");

		try {

			Integer idUsuario = null;
			// The current user's id is sent only when the flag is exactly true. Otherwise the user
			// filter stays null.
			if (todasDemandas != null && todasDemandas == true) {
				idUsuario = coreMBean.getUsuario().getId();
			}

			// Copies the selected companies into a new list. With no selection, only the user's
			// own company is searched.
			List<Integer> listEmp = new ArrayList<>();
			if (getSelectedEmp() != null && !getSelectedEmp().isEmpty()) {
				for (Integer itemEmp : getSelectedEmp()) {
					listEmp.add(itemEmp);
				}
			}
			else {
				listEmp.add(idEmpresa.intValue());
			}

			// The public flag 0 and the FAIXA_DOMINIO group are fixed. todasDemandasForService is
			// the inverse of the check above: a true flag gives idUsuario set and false, while a
			// null flag gives idUsuario null and true.
			int demandaPublica = 0;
			Integer grupo = TipoDemanda.FAIXA_DOMINIO.getCode();
			Boolean todasDemandasForService = todasDemandas == null || todasDemandas == false;
			// The arguments are positional and the nulls fill unused filters, so their order must
			// match the findDemandas signature.
			faixasDominios = demandaService.findDemandas(listEmp, desPesquisa, idUsuario, datInicial, datFinal, null, null,
					selectedAreas, selectedObjetivos, selectedStatus, selectedTipos, selectedCidades, selectedRodovias, null, usuario,
					grupo, demandaPublica, todasDemandasForService);
		}
		catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Erro buscando", bizExc);
		}
	}

	/**
	 * Resets the selections to empty lists rather than null, so the multi-selects bind to empty
	 * choices, and setting faixasDominios to null empties the table. tipos is cleared in place, so
	 * the type options stay empty until handleTipoByObjetivo refills them.
	 */
	public void clearFilters() {

		logger.debug("Limpando filtros de consulta de faixa de domínio...");

		desPesquisa = null;
		datInicial = null;
		datFinal = null;
		usuario = null;

		selectedStatus = new ArrayList<Integer>();
		selectedAreas = new ArrayList<Integer>();
		selectedObjetivos = new ArrayList<Integer>();
		selectedTipos = new ArrayList<Integer>();
		selectedCidades = new ArrayList<Integer>();
		selectedRodovias = new ArrayList<Integer>();

		selectedEmp = new ArrayList<>();

		todasDemandas = null;

		if (tipos != null)
			tipos.clear();
		else
			tipos = new ArrayList<DemandaTipo>();

		faixasDominios = null;
	}

	/**
	 * Each entry pairs a display label with a field name. The field names are the tokens stored in
	 * preferences and tested by hasColumn, and the order here is the default column order.
	 */
	private void createColumnsInfo() {

		columnsInfo = new ArrayList<ColumnInfo>();

		columnsInfo.add(new ColumnInfo("Data", "data", null, null));
		columnsInfo.add(new ColumnInfo("Usuário", "usuario", null, null));
		columnsInfo.add(new ColumnInfo("Título", "titulo", null, null));
		columnsInfo.add(new ColumnInfo("Tipo", "tipo", null, null));
		columnsInfo.add(new ColumnInfo("Área", "area", null, null));
		columnsInfo.add(new ColumnInfo("Cidade", "cidade", null, null));
		columnsInfo.add(new ColumnInfo("KM Inicial", "kmInicial", null, null));
		columnsInfo.add(new ColumnInfo("KM Final", "kmFinal", null, null));
		columnsInfo.add(new ColumnInfo("Objetivo", "objetivo", null, null));
		columnsInfo.add(new ColumnInfo("Status", "status", null, null));
		columnsInfo.add(new ColumnInfo("Tipo Demanda", "publica", null, null));
		columnsInfo.add(new ColumnInfo("Trecho", "trecho", null, null));
		columnsInfo.add(new ColumnInfo("Cronograma", "cronograma", null, null));
		columnsInfo.add(new ColumnInfo("Valor", "valor", null, null));
		columnsInfo.add(new ColumnInfo("Índice priorização", "indicePriorizacaoGlobal", null, null));
		columnsInfo.add(new ColumnInfo("Justificativa", "justificativa", null, null));
		
		// The two responsibility columns exist only for internal users, so external users can
		// neither see nor choose them.
		if (!coreMBean.isUsuarioExterno()) {
			columnsInfo.add(new ColumnInfo("Área Resp.", "areaEmpresa", null, null));
			columnsInfo.add(new ColumnInfo("Responsável Resp.", "responsavelArea", null, null));
		}

		columnsInfo.add(new ColumnInfo("Observação", "observacoes", null, null));
	}

	/**
	 * Examples: with prefsLista ["data","titulo"], "titulo" gives true and "valor" gives false.
	 * With no preferences, any non-empty name gives true. A null or empty name always gives false.
	 */
	public Boolean hasColumn(String coluna) {
		
		if (coluna == null || coluna.isEmpty()) return false;
		
		List<String> prefs = this.prefsLista;

		if (prefs == null || prefs.isEmpty())
			return true;

		if (prefs.contains(coluna))
			return true;

		return false;
	}

	/**
	 * Joins the chosen field names, for example {"data","titulo"} becomes "data;titulo". The
	 * string is stored under type CONSULTA_DEMANDA_PREFERENCIA with name "Padrão" for the current
	 * company and user. If the save fails, the method returns before reloading. On success it
	 * reloads the preference and reruns search so the table matches.
	 */
	public void savePreferencia() {

		StringBuilder preferencia = new StringBuilder();
		for (String pref : selPrefsBase) {
			if (preferencia.length() > 0)
				preferencia.append(";");
			preferencia.append(pref);
		}

		// Persistir na base...
		try {
			coreService.savePreferencia(coreMBean.getEmpresaUser().getId().getIdEmpresa(), coreMBean.getUsuario().getId(),
					"CONSULTA_DEMANDA_PREFERENCIA", "Padrão", preferencia.toString());
		}
		catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Erro buscando", bizExc);
			return;
		}

		// Recarregar preferências...
		loadPreferencias();

		// Realizar a busca novamente...
		search();
	}

	/**
	 * By default every catalogue field is joined with ";". When the first stored record for the
	 * user has a non-empty value, that value is used instead. This uses the same type key that
	 * savePreferencia writes.
	 */
	private void loadPreferencias() {

		StringBuilder noPrefsCols = new StringBuilder();
		for (ColumnInfo colInfo : columnsInfo) {
			if (noPrefsCols.length() > 0)
				noPrefsCols.append(";");
			noPrefsCols.append(colInfo.getFieldName());
		}

		String prefData = null;
		List<UsuarioPreferencia> usrPref = coreService.findPreferenciasByTipo(coreMBean.getUsuario().getId(),
				"CONSULTA_DEMANDA_PREFERENCIA", null);
		if (usrPref == null || usrPref.isEmpty() || usrPref.get(0).getPreferencia() == null
				|| usrPref.get(0).getPreferencia().isEmpty())
			prefData = noPrefsCols.toString();
		else
			prefData = usrPref.get(0).getPreferencia();

		prefsLista = new ArrayList<String>();
		// trim removes only outer whitespace before splitting, for example " data;titulo " becomes
		// ["data","titulo"]. The tokens themselves are left untouched.
		String[] pref = prefData.trim().split(";");
		for (String config : pref) {
			prefsLista.add(config);
		}

		// Keeps the dialog selection in step with the visible columns just loaded.
		selPrefsBase = prefsLista.toArray(new String[0]);
	}

	/**
	 * Builds a redirect outcome that carries the composite key as query parameters. External users
	 * are sent to a separate edit page, and a null return keeps the current view when either id is
	 * null.
	 */
	public String editFaixaDominio() {
		
		Integer idDemanda = null;
		// This local shadows the idEmpresa field, so the redirect uses the selected row's company
		// and not the user's company.
		Integer idEmpresa = null; 
		
		idDemanda = faixaDominio.getId().getIdDemanda();
		idEmpresa = faixaDominio.getId().getIdEmpresa(); 
		
		if (idEmpresa != null && idDemanda != null && !coreMBean.getUsuario().isExterno()) {
			return String.format("/pages/demandas/faixaDominio/faixaDominioEdit.faces?faces-redirect=true&idEmpresa=%d&idDemanda=%d", idEmpresa, idDemanda);
		}
		else if (idEmpresa != null && idDemanda != null && coreMBean.getUsuario().isExterno()) {
			return String.format("/pages/demandas/demandaExternoEdit.faces?faces-redirect=true&idEmpresa=%d&idDemanda=%d", idEmpresa, idDemanda);
		}
		else 
			return null;
	}

	/**
	 * Checks the named permission first, then that a row is selected. deleteDemanda receives the
	 * user id and external IP, and the flash message and re-search happen only when it returns
	 * true.
	 */
	public void removeDemanda() {

		logger.debug("Removendo faixa de domínio...");

		if (!this.hasAuthorization(coreMBean, "Demandas - Remover demanda", false))
			return;

		if (faixaDominio == null) {
			addErrorMessage(null, "Faixa de domínio", "É necessário selecionar uma faixa de domínio.");
			return;
		}

		try {
			logger.debug("Removendo faixa de domínio={}", faixaDominio.getId());

			// Tentar excluir a demanda...
			if (demandaService.deleteDemanda(faixaDominio.getId().getIdDemanda(), faixaDominio.getId().getIdEmpresa(), 
					coreMBean.getUsuario().getId(), getIPExterno())) {

				// Recarregar a lista...
				this.addFlashMessage("growl", "Exclusão", "Faixa de domínio excluído com sucesso.");
				this.search();
			}
		}
		catch (BusinessException ejbExc) {
			this.addErrorMessage(null, "Erro Excluindo", ejbExc);
			logger.error("EJBExc", ejbExc);
		}
	}

	/**
	 * Looks up the latest version number of the selected demand. Null or 0 is treated as no
	 * revision to delete. Otherwise that version is deleted for the current user and the list is
	 * searched again.
	 */
	public void deleteUltimaRevisao() {
		
		if(faixaDominio == null) {
			addErrorMessage(null, "Nenhuma demanda selecionada", "Selecione uma demanda antes de excluir.");
			return;
		}
		
		try {
			// Obter a última versão da demanda
			Integer ultimaVersao = demandaService.getLastVersao(faixaDominio.getId().getIdEmpresa(), faixaDominio.getId().getIdDemanda());
			
			if (ultimaVersao == null || ultimaVersao == 0) {
				addErrorMessage(null, "Exclusão de revisão", "Não foi possível encontrar a última revisão.");
				return;
			}
		
			// Executar exclusão da última versão
			demandaService.deleteDemandaVersao(
				faixaDominio.getId().getIdEmpresa(),
				faixaDominio.getId().getIdDemanda(),
				ultimaVersao,
				coreMBean.getUsuario().getId()
			);
			
			// Atualizar a lista após a exclusão
			search();
			
	        addInfoMessage(null, "Sucesso", "Última revisão excluída com sucesso.");
		}
		catch (BusinessException e) {
			// The message shows only the exception text, without logging it.
			addErrorMessage(null, "Erro ao excluir revisão", e.getMessage());
		}		
	}

	/**
	 * Builds a workbook from the current results, limited to the visible columns. The file name
	 * uses the razaoSocial of the company whose id equals idEmpresa. It returns null so JSF stays
	 * on the same view while the download component reads downloadFile.
	 */
	public String exportXLS() {

		logger.debug("Gerando exportação da lista de faixas de domínios");
		
		byte[] bytes = new ConsultaDemandaExcel().executeXLS(faixasDominios, this.prefsLista);

		// When no bytes are produced, downloadFile keeps whatever value it had before.
		if (bytes != null && bytes.length > 0) {
			logger.debug("Escrevendo response stream");

			String empresa = null;
			for (Empresa itemEmpresa : this.empresas) {
				if (Objects.equals(itemEmpresa.getId(), this.idEmpresa)) {
					empresa = itemEmpresa.getRazaoSocial();
					break;
				}
			}

			// The supplier opens a new ByteArrayInputStream on each call, so the same content can
			// be streamed more than once.
			downloadFile = DefaultStreamedContent.builder()
					.contentType("application/excel")
					.name(String.format("Listagem de Faixa de Dominio - %s.xlsx", empresa))
					.contentLength((long) bytes.length).stream(() -> new ByteArrayInputStream(bytes)).build();
		}

		return null;
	}
	
	/**
	 * Works like exportXLS but produces a PDF. It re-reads the company id from coreMBean and
	 * passes it to executePDF as well.
	 */
	public String exportResumoPDF() {

		logger.debug("Exportando lista resumo faixa de domínio (PDF)");
		
		Integer idEmpresa = coreMBean.getEmpresaUser().getId().getIdEmpresa(); 
		
		byte[] bytes = new ConsultaDemandaExcel().executePDF(idEmpresa, faixasDominios, this.prefsLista);
		
		if (bytes != null && bytes.length > 0) {

			logger.debug("Escrevendo response stream");

			String empresa = null;
			for (Empresa itemEmpresa : this.empresas) {
				if (Objects.equals(itemEmpresa.getId(), idEmpresa)) {
					empresa = itemEmpresa.getRazaoSocial();
					break;
				}
			}

			downloadFile = DefaultStreamedContent.builder()
					.contentType("application/pdf")
					.name(String.format("Listagem de Faixa de Domínio - %s.pdf", empresa))
					.contentLength((long) bytes.length).stream(() -> new ByteArrayInputStream(bytes)).build();
		}

		return null;
	}	

	
	/**
	 * Reloads all of the company's types on each call and keeps those whose idObjetivo matches a
	 * selected objective, grouped in selection order. For example, selecting [3,1] lists the types
	 * of objective 3 before those of 1. An empty selection leaves tipos empty, and the list is
	 * mutated in place.
	 */
	public void handleTipoByObjetivo() {

		logger.debug("handleTipoByObjetivo()");

		List<DemandaTipo> tiposCache = demandaService.findTipos(this.idEmpresa, null, null);

		if (this.selectedObjetivos.size() > 0) {
			tipos.clear();
			for (Integer idObjetivo : this.selectedObjetivos) {
				for (DemandaTipo tipo : tiposCache) {
					if (Objects.equals(tipo.getIdObjetivo(), idObjetivo))
						tipos.add(tipo);
				}
			}
		}
		else {
			tipos.clear();
		}
	}
	
}
