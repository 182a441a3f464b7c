/*
 * JSF view-scoped backing bean behind the demand search screen. On construction, init loads the
 * logged user's company id and the lookup lists for the filters. It derives a deduplicated, sorted
 * city list from that company's highways, builds the column definitions and then loads the user's
 * saved column preference. search sends the filter fields to DemandaService.findDemandas and keeps
 * the result in demandas, which the two export methods turn into downloadFile and which
 * removeDemanda refreshes. prefsLista is the shared column selection read by hasColumn and by both
 * exports.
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
import java.util.Set;

import org.primefaces.model.DefaultStreamedContent;
import org.primefaces.model.StreamedContent;
import org.primefaces.util.Callbacks;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("consultaDemandaMBean")
@ViewScoped
public class ConsultaDemandaMBean extends BaseMBean implements Serializable {
	private static final long serialVersionUID = 932148202941075250L;
	private Logger logger = LoggerFactory.getLogger(ConsultaDemandaMBean.class);
	@Autowired
	private CoreService coreService;
	@Autowired
	private CadastroService cadastroService;
	@Autowired
	private DemandaService demandaService;
	private String desPesquisa;
	/**
	 * Result of the last search; null until search runs and reset to null by clearFilters.
	 */
	private List<Demanda> demandas;
	private Demanda demanda;
	private Date datInicial;
	private Date datFinal;
	// Preferências
	private String[] selPrefsBase;
	/**
	 * Column definitions built once in init; loadPreferencias joins their field names into the
	 * default preference.
	 */
	private List<ColumnInfo> columnsInfo;
	/**
	 * Field names of the columns to show, in saved order; hasColumn and the exports read it.
	 */
	private List<String> prefsLista;
	// Área
	private List<DemandaArea> areas;
	// Objetivo
	private List<DemandaObjetivo> objetivos;
	// STATUS
	private List<Integer> selectedStatus;
	private List<DemandaStatus> status;
	// Tipo Demanda
	private List<DemandaTipo> tipos;
	/**
	 * Ids picked in the multi-select filters, passed as they are to findDemandas; clearFilters
	 * sets them to empty lists, not null.
	 */
	private List<Integer> selectedAreas, selectedObjetivos, selectedTipos, selectedCidades, selectedRodovias;
	private String usuario;
	private List<Rodovia> rodovias;
	private List<Cidade> cidades;
	private Integer demandaPublica;
	private StreamedContent downloadFile;
	/**
	 * Company of the logged user, set in init; search uses it when no company is selected, and it
	 * is passed to the lookup queries.
	 */
	private Integer idEmpresa;
	private List<Empresa> empresas;
	private List<Long> selectedGrupos;
	/**
	 * Companies to search; an empty or null list makes search fall back to idEmpresa alone.
	 */
	private List<Integer> selectedEmp;
	/**
	 * Filter flag; when true, search sends the current user's id and passes false as the last
	 * findDemandas argument.
	 */
	private Boolean todasDemandas;
	@Autowired
	private CoreMBean coreMBean;

	public String getDesPesquisa() {
		return desPesquisa;
	}

	public void setDesPesquisa(String desPesquisa) {
		this.desPesquisa = desPesquisa;
	}

	public List<Demanda> getDemandas() {
		return demandas;
	}

	public void setDemandas(List<Demanda> demandas) {
		this.demandas = demandas;
	}

	public Demanda getDemanda() {
		return demanda;
	}

	public void setDemanda(Demanda demanda) {
		this.demanda = demanda;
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

	public Integer getDemandaPublica() {
		return demandaPublica;
	}

	public void setDemandaPublica(Integer demandaPublica) {
		this.demandaPublica = demandaPublica;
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

	public List<Long> getSelectedGrupos() {
		return selectedGrupos;
	}

	public void setSelectedGrupos(List<Long> selectedGrupos) {
		this.selectedGrupos = selectedGrupos;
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

	@PostConstruct
	public void init() {
		logger.debug("Iniciando DemandaMBean...");
		try {
			// Must run first, because every lookup below is scoped by this company id.
			idEmpresa = coreMBean.getEmpresaUser().getId().getIdEmpresa();

			// CARREGANDO DADOS AUXILIARES
			empresas = coreService.findEmpresas(null, null);
			areas = demandaService.findAreas(idEmpresa, null);
			// Only objectives of the DEMANDA group are offered, matching the group that search
			// sends.
			objetivos = demandaService.findObjetivos(idEmpresa, null, TipoDemanda.DEMANDA.getCode());
			tipos = demandaService.findTipos(idEmpresa, null, null);
			status = demandaService.findStatus(idEmpresa, null);
			rodovias = cadastroService.findRodovias(null, idEmpresa, null);

			// Cidades A partir de Rodovias da empresa atual
			List<TrechoCidade> cidadesTrecho = cadastroService.findCidadesTrechoByEmpresa(rodovias);
			cidades = new ArrayList<>();
			// The key is the id plus the upper-cased description, so 10|"Campinas" and
			// 10|"CAMPINAS" collapse into one entry, while two different descriptions under the
			// same id are both kept.
			Set<String> cidadesVistas = new HashSet<>(); // Controle para evitar duplicatas (ID|DESCRICAO)

			for (TrechoCidade cidTrecho : cidadesTrecho) {
				Cidade cidade = cidTrecho.getCidade();
				// Stretches without a city, or whose city has no id, are skipped.
				if (cidade != null && cidade.getId() != null) {
					// Cria chave única combinando ID e descrição para evitar duplicatas
					String key = cidade.getId() + "|" + (cidade.getDescricao() == null ? "" : cidade.getDescricao().toUpperCase());
					if (!cidadesVistas.contains(key)) {
						cidades.add(cidade);
						cidadesVistas.add(key);
					}
				}
			}
			// Ordena por descrição para exibição consistente
			cidades.sort(Comparator.comparing(Cidade::getDescricao, Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER)));

			// Order matters: loadPreferencias reads columnsInfo to build its default, so the
			// columns must exist first.
			createColumnsInfo();
			loadPreferencias();
		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Erro buscando", bizExc);
		}
	}

	public void search() {
		logger.debug("Iniciando search...");
		try {
			Integer idUsuario = null;
			// The flag is a Boolean, so null counts as false here.
			if (this.todasDemandas != null && this.todasDemandas) {
				idUsuario = coreMBean.getUsuario().getId();
			}
			List<Integer> listEmp = new ArrayList<>();
			if(this.getSelectedEmp() != null && !this.getSelectedEmp().isEmpty()) {
				for(Integer itemEmp : this.getSelectedEmp()) {
					listEmp.add(itemEmp);
				}
			}
			else {
				// With no company chosen, the search is limited to the user's own company, so
				// listEmp is never empty.
				listEmp.add(this.idEmpresa);
			}
			Integer grupo = TipoDemanda.DEMANDA.getCode();
			// The value passed is the inverse of the field: a null or false field sends true with
			// a null user id, and a true field sends false with the current user's id.
			Boolean todasDemandas = this.todasDemandas == null || !this.todasDemandas;

			demandas = demandaService.findDemandas(listEmp, desPesquisa, idUsuario, datInicial, datFinal, null, null, selectedAreas,
					selectedObjetivos, selectedStatus, selectedTipos, selectedCidades,
					selectedRodovias, null, usuario, grupo, demandaPublica, todasDemandas);
		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Erro buscando", bizExc);
		}
	}

	/**
	 * Resets every filter and the result list, but leaves the loaded lookup lists, the columns and
	 * the preferences in place.
	 */
	public void clearFilters() {
		logger.debug("Limpando filtros de consulta de demandas...");
		desPesquisa = null;
		datInicial = null;
		datFinal = null;
		usuario = null;
		demandaPublica = null;
		selectedStatus = new ArrayList<>();
		selectedAreas = new ArrayList<>();
		selectedObjetivos = new ArrayList<>();
		selectedTipos = new ArrayList<>();
		selectedCidades = new ArrayList<>();
		selectedRodovias = new ArrayList<>();
		selectedEmp = new ArrayList<>();
		todasDemandas = null;

		// The type options are emptied in place so the list instance bound to the page is kept;
		// they stay empty until handleTipoByObjetivo refills them.
		if (tipos != null) {
			tipos.clear();
		} else {
			tipos = new ArrayList<>();
		}

		demandas = null;
	}

	/**
	 * The field names given here are the keys that hasColumn, loadPreferencias and the exports
	 * match against prefsLista.
	 */
	private void createColumnsInfo() {
		columnsInfo = new ArrayList<>();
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
		// External users never get the responsible-area columns, so these columns are also left
		// out of their default preference.
		if (!coreMBean.isUsuarioExterno()) {
			columnsInfo.add(new ColumnInfo("Área Resp.", "areaEmpresa", null, null));
			columnsInfo.add(new ColumnInfo("Responsável Resp.", "responsavelArea", null, null));
		}
		columnsInfo.add(new ColumnInfo("Observação", "observacoes", null, null));
		columnsInfo.add(new ColumnInfo("Latitude inicial", "latitudeInicial", null, null));
		columnsInfo.add(new ColumnInfo("Latitude final", "latitudeFinal", null, null));
		columnsInfo.add(new ColumnInfo("Longitude inicial", "longitudeInicial", null, null));
		columnsInfo.add(new ColumnInfo("Longitude final", "longitudeFinal", null, null));
	}

	/**
	 * A null or empty name gives false, and when no preference is loaded every column shows. For
	 * example, with prefsLista ["data","titulo"], "titulo" gives true and "cidade" gives false.
	 */
	public Boolean hasColumn(String coluna) {
		if (coluna != null && !coluna.isEmpty()) {
			List<String> prefs = this.prefsLista;
			if (prefs != null && !prefs.isEmpty()) {
				if (prefs.contains(coluna)) {
					return true;
				} else {
					return false;
				}
			} else {
				return true;
			}
		}
		return false;
	}

	/**
	 * The chosen columns are joined with ";", so {"data","titulo"} is saved as "data;titulo". An
	 * empty selection saves an empty string, which loadPreferencias treats as no preference and
	 * replaces with all columns.
	 */
	public void savePreferencia() {
		StringBuilder preferencia = new StringBuilder();
		for (String pref : this.selPrefsBase) {
			if (preferencia.length() > 0) {
				preferencia.append(";");
			}
			preferencia.append(pref);
		}

		try {
			coreService.savePreferencia(coreMBean.getEmpresaUser().getId().getIdEmpresa(), coreMBean.getUsuario().getId(), "CONSULTA_DEMANDA_PREFERENCIA", "Padrão",
					preferencia.toString());
		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Erro buscando", bizExc);
			// On failure the current preference and results are left untouched.
			return;
		}
		// Reloading makes prefsLista and selPrefsBase match what was just stored, and the search
		// then re-renders the table with the new columns.
		loadPreferencias();
		search();
	}

	private void loadPreferencias() {
		// The default preference is every defined field name joined with ";", for example
		// "data;usuario;titulo;…".
		StringBuilder noPrefsCols = new StringBuilder();
		for (ColumnInfo colInfo : this.columnsInfo) {
			if (noPrefsCols.length() > 0) {
				noPrefsCols.append(";");
			}
			noPrefsCols.append(colInfo.getFieldName());
		}

		String prefData = null;
		List<UsuarioPreferencia> usrPref = coreService.findPreferenciasByTipo(coreMBean.getUsuario().getId(),
				"CONSULTA_DEMANDA_PREFERENCIA", null);
		// Only the first record of this preference type is used, and a null or empty value falls
		// back to all columns.
		if (usrPref != null && !usrPref.isEmpty() && usrPref.get(0).getPreferencia() != null
				&& !usrPref.get(0).getPreferencia().isEmpty()) {
			prefData = usrPref.get(0).getPreferencia();
		} else {
			prefData = noPrefsCols.toString();
		}
		this.prefsLista = new ArrayList<>();
		// The whole string is trimmed before it is split, not each piece, so spaces around a ";"
		// stay part of the names.
		String[] pref = prefData.trim().split(";");
		for (String config : pref) {
			this.prefsLista.add(config);
		}

		// The same names are copied into the array that backs the column-selection widget, so the
		// widget opens with the current choice already marked.
		this.selPrefsBase = this.prefsLista.toArray(new String[0]);
	}

	/**
	 * Returns a redirect outcome to the edit page, which takes idEmpresa and idDemanda as query
	 * parameters. demanda must already be selected, and a missing id returns null, so the view
	 * stays where it is.
	 */
	public String editDemanda() {
		Integer idDemanda = null;
		Integer idEmpresa = null;
		idDemanda = this.demanda.getId().getIdDemanda();
		idEmpresa = this.demanda.getId().getIdEmpresa();

		// Internal and external users are sent to different edit pages.
		if (idEmpresa != null && idDemanda != null && !coreMBean.getUsuario().isExterno()) {
				return String.format("/pages/demandas/demanda/demandaEdit.faces?faces-redirect=true&idEmpresa=%d&idDemanda=%d",
					idEmpresa, idDemanda);
		}
		else if(idEmpresa != null && idDemanda != null && coreMBean.getUsuario().isExterno()){
			return String.format("/pages/demandas/demandaExternoEdit.faces?faces-redirect=true&idEmpresa=%d&idDemanda=%d",
			idEmpresa, idDemanda);
		}
		return null;
	}

	public void removeDemanda() {
		logger.debug("Removendo demanda...");
		// Authorization case
		if (!hasAuthorization(coreMBean, "Demandas - Remover demanda", false)) {
			return;
		}
		if (demanda == null) {
			addErrorMessage(null, "Demandas", "É necessário selecionar uma demanda.");
			return;
		}

		try {
			logger.debug("Removendo Demanda={}", this.demanda.getId());
			// Only a true result shows the success message and repeats the search with the current
			// filters to refresh the list; a false result changes nothing and shows no message.
			if (this.demandaService.deleteDemanda(this.demanda.getId().getIdDemanda(),
					this.demanda.getId().getIdEmpresa(), coreMBean.getUsuario().getId(), this.getIPExterno())) {
				addFlashMessage("growl", "Exclusão", "Demanda excluída com sucesso.");
				search();
			}
		} catch (BusinessException ejbExc) {
			addErrorMessage(null, "Erro Excluindo", ejbExc);
			logger.error("EJBExc", ejbExc);
		}
	}

	/**
	 * Builds the spreadsheet from the current results, limited to the columns in prefsLista, and
	 * stores it in downloadFile. It returns null so JSF stays on the same view.
	 */
	public String exportXLS() {
		logger.debug("Gerando exportação da lista de demandas");
		byte[] bytes = new ConsultaDemandaExcel().executeXLS(demandas, prefsLista);
		// A null or empty byte array leaves downloadFile as it was before the call.
		if (bytes != null && bytes.length > 0) {
			logger.debug("Escrevendo response stream");
			String empresa = null;
			// The file name uses the company name of idEmpresa, looked up in the list loaded in
			// init.
			for (Empresa itemEmpresa : empresas) {
				if (itemEmpresa.getId() == idEmpresa) {
					empresa = itemEmpresa.getRazaoSocial();
					break;
				}
			}
			downloadFile = DefaultStreamedContent.builder().contentType("application/excel")
					.name(String.format("Listagem de Demandas - %s.xlsx", empresa)).contentLength(Long.valueOf(bytes.length))
					.stream((Callbacks.SerializableSupplier & Serializable) () -> new ByteArrayInputStream(bytes))
					.build();
		}

		return null;
	}

	/**
	 * Same flow as exportXLS, but it renders a PDF and takes the company id again from the logged
	 * user instead of from the field.
	 */
	public String exportResumoPDF() {
		logger.debug("Exportando lista resumo correspondências (PDF)");

		Integer idEmpresa = coreMBean.getEmpresaUser().getId().getIdEmpresa();
		byte[] bytes = new ConsultaDemandaExcel().executePDF(idEmpresa, demandas, prefsLista);
		if (bytes != null && bytes.length > 0) {
			logger.debug("Escrevendo response stream");
			String empresa = null;
			for (br.com.galmetec.gesconsys.beans.geral.Empresa itemEmpresa : empresas) {
				if (itemEmpresa.getId() == idEmpresa) {
					empresa = itemEmpresa.getRazaoSocial();
					break;
				}
			}
			downloadFile = DefaultStreamedContent.builder().contentType("application/pdf")
					.name(String.format("Listagem de Demandas - %s.pdf", empresa)).contentLength(Long.valueOf(bytes.length))
					.stream((Callbacks.SerializableSupplier & Serializable) () -> new ByteArrayInputStream(bytes)).build();
		}

		return null;
	}

	/**
	 * Reloads every type of the company and keeps those whose objective is among the selected
	 * ones, grouped in the order of the selected objectives; an empty selection leaves the type
	 * options empty.
	 */
	public void handleTipoByObjetivo() {
		logger.debug("handleTipoByObjetivo()");
		// The full list is fetched on every call because tipos may already have been narrowed by
		// an earlier selection or emptied by clearFilters.
		List<DemandaTipo> tiposCache = demandaService.findTipos(idEmpresa, null, null);
		if (selectedObjetivos.size() > 0) {
			tipos.clear();
			for (Integer idObjetivo : selectedObjetivos) {
				for (DemandaTipo tipo : tiposCache) {
					if (tipo.getIdObjetivo() == idObjetivo) {
						tipos.add(tipo);
					}
				}
			}
		} else {
			tipos.clear();
		}
	}
}
