/*
 * Drives a report page that lists correspondence for the chosen companies, free text, date range,
 * areas and excluded entities. All of these filters are sent to
 * `CorrespondenciaService.findRelatorioTerceiros`. `initView` fills the company choices,
 * preselects the user's current company and sets the date range. `handleSelectEmpresas` reloads
 * the areas whenever the company selection changes. `search` stores the result in
 * `correspondencias`, which `exportXLS` later turns into a downloadable XLSX, so a search must run
 * before an export has rows. `searchEntidades` runs the same query only to collect the distinct
 * entities it touches, sorted by name.
 */
package br.com.galmetec.gesconsys.actions.correspondencia;

import br.com.galmetec.gesconsys.actions.core.BaseMBean;
import br.com.galmetec.gesconsys.actions.core.CoreMBean;
import br.com.galmetec.gesconsys.beans.correspondencia.Correspondencia;
import br.com.galmetec.gesconsys.beans.geral.Empresa;
import br.com.galmetec.gesconsys.beans.geral.EmpresaArea;
import br.com.galmetec.gesconsys.beans.geral.Entidade;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioEmpresa;
import br.com.galmetec.gesconsys.business.CoreService;
import br.com.galmetec.gesconsys.business.services.CadastroService;
import br.com.galmetec.gesconsys.business.services.CorrespondenciaService;
import br.com.galmetec.gesconsys.exceptions.BusinessException;

import jakarta.faces.view.ViewScoped;

import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.primefaces.model.DefaultStreamedContent;
import org.primefaces.model.StreamedContent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("relatorioTerceirosMBean")
@ViewScoped
public class RelatorioTerceirosMBean extends BaseMBean implements Serializable {
	private static final long serialVersionUID = 1430638586515853427L;

	private Logger logger = LoggerFactory.getLogger(RelatorioTerceirosMBean.class);

	@Autowired
	private CoreService coreService;
	@Autowired
	private CadastroService cadastroService;
	@Autowired
	private CorrespondenciaService correspondenciaService;
	@Autowired
	private CoreMBean coreMBean;

	private String searchTxt;
	private LocalDate datInicial;
	private LocalDate datFinal;
	/**
	 * Company ids used as the main filter by `search`, `searchEntidades` and
	 * `handleSelectEmpresas`; `initView` seeds it with exactly one id, the current company.
	 */
	private List<Integer> selectedEmp;
	/**
	 * Entities excluded from the report. `search` loops over this list without a null check, so it
	 * relies on `initView` having created it first.
	 */
	private List<Entidade> ignoredEntidades;
	private String filtroEntidade;
	private List<Entidade> entidades;
	private Entidade entidade;
	private List<Entidade> entidadesCache;
	private List<Empresa> empresas;
	private List<Correspondencia> correspondencias;
	private List<EmpresaArea> areas;
	private List<Integer> selectedAreas;
	private StreamedContent downloadFile;

	public Logger getLogger() { return logger; }
	public void setLogger(Logger logger) { this.logger = logger; }
	public CoreService getCoreService() { return coreService; }
	public void setCoreService(CoreService coreService) { this.coreService = coreService; }
	public CadastroService getCadastroService() { return cadastroService; }
	public void setCadastroService(CadastroService cadastroService) { this.cadastroService = cadastroService; }
	public CorrespondenciaService getCorrespondenciaService() { return correspondenciaService; }
	public void setCorrespondenciaService(CorrespondenciaService correspondenciaService) {
		this.correspondenciaService = correspondenciaService;
	}

	public String getSearchTxt() { return searchTxt; }
	public void setSearchTxt(String searchTxt) { this.searchTxt = searchTxt; }
	public LocalDate getDatInicial() { return datInicial; }
	public void setDatInicial(LocalDate datInicial) { this.datInicial = datInicial; }
	public LocalDate getDatFinal() { return datFinal; }
	public void setDatFinal(LocalDate datFinal) { this.datFinal = datFinal; }
	public List<Integer> getSelectedEmp() { return selectedEmp; }
	public void setSelectedEmp(List<Integer> selectedEmp) { this.selectedEmp = selectedEmp; }
	public List<Entidade> getIgnoredEntidades() { return ignoredEntidades; }
	public void setIgnoredEntidades(List<Entidade> ignoredEntidades) { this.ignoredEntidades = ignoredEntidades; }
	public String getFiltroEntidade() { return filtroEntidade; }
	public void setFiltroEntidade(String filtroEntidade) { this.filtroEntidade = filtroEntidade; }
	public List<Entidade> getEntidades() { return entidades; }
	public void setEntidades(List<Entidade> entidades) { this.entidades = entidades; }
	public Entidade getEntidade() { return entidade; }
	public void setEntidade(Entidade entidade) { this.entidade = entidade; }
	public List<Entidade> getEntidadesCache() { return entidadesCache; }
	public void setEntidadesCache(List<Entidade> entidadesCache) { this.entidadesCache = entidadesCache; }
	public List<Empresa> getEmpresas() { return empresas; }
	public void setEmpresas(List<Empresa> empresas) { this.empresas = empresas; }
	public List<Correspondencia> getCorrespondencias() { return correspondencias; }
	public void setCorrespondencias(List<Correspondencia> correspondencias) {
		this.correspondencias = correspondencias;
	}
	public List<EmpresaArea> getAreas() { return areas; }
	public void setAreas(List<EmpresaArea> areas) { this.areas = areas; }
	public List<Integer> getSelectedAreas() { return selectedAreas; }
	public void setSelectedAreas(List<Integer> selectedAreas) { this.selectedAreas = selectedAreas; }

	public StreamedContent getDownloadFile() { return downloadFile; }
	public void setDownloadFile(StreamedContent downloadFile) { this.downloadFile = downloadFile; }

	public void initView() {
		logger.debug("InitView...");
		ignoredEntidades = new ArrayList<>();
		try {
			empresas = new ArrayList<>();
			// The selectable companies are all those linked to the logged-in user, not only the
			// current one.
			for (UsuarioEmpresa usem : coreMBean.getEmpresasUser()) {
				empresas.add(usem.getEmpresa());
			}
			selectedEmp = new ArrayList<>();
			
			Integer idEmpresa = coreMBean.getEmpresaUser().getEmpresa().getId();
			selectedEmp.add(idEmpresa);
			
			// Sets the start to the first day of the current month. For example, a call on the
			// 17th gives a range from the 1st to the 17th. The `atStartOfDay`/`toLocalDate` round
			// trip returns the same date.
			datInicial = LocalDate.now().with(TemporalAdjusters.firstDayOfMonth()).atStartOfDay(ZoneId.systemDefault()).toLocalDate();
			datFinal = LocalDate.now();
		}
		catch(BusinessException bizExc) {
			addErrorMessage(null, "Buscando", bizExc);
			logger.error("BizExc", bizExc);
		}
	}
	
	public void search() {
		logger.debug("search");
		
		try {
			// The service filters by id, so the selected entities are reduced to their ids here.
			ArrayList<Integer> ignoreEntitiesLst = new ArrayList<>();
			for(Entidade ignored: ignoredEntidades) {
				ignoreEntitiesLst.add(ignored.getId());
			}
			
			// This replaces the previous result, and `exportXLS` reads this field.
			correspondencias = correspondenciaService.findRelatorioTerceiros(selectedEmp, searchTxt, datInicial, datFinal, selectedAreas, ignoreEntitiesLst);
		}
		catch(BusinessException bizExc) {
			addErrorMessage(null, "Buscando", bizExc);
			logger.error("BizExc", bizExc);
		}
	}

	/**
	 * Builds the list of entities that appear in the report results for the current filters,
	 * without duplicates and ordered by name.
	 */
	public void searchEntidades() {
		logger.debug("searchEntidades");
		entidades = new ArrayList<>();
		// The exclusions are cleared before their ids are gathered. The query therefore runs with
		// an empty ignore list, and any earlier exclusions are dropped.
		ignoredEntidades = new ArrayList<>();
		try {
			ArrayList<Integer> ignoreEntitiesLst = new ArrayList<>();
			for(Entidade ignored: ignoredEntidades) {
				ignoreEntitiesLst.add(ignored.getId());
			}

			List<Correspondencia> correspondenciasCache = correspondenciaService.findRelatorioTerceiros(selectedEmp, searchTxt, datInicial, datFinal, selectedAreas, ignoreEntitiesLst);

			ArrayList<Entidade> entidadesCache = new ArrayList<>();
			if(correspondenciasCache != null) {
				for(Correspondencia corresp : correspondenciasCache) {
					// Correspondence with no `idEntidade` adds nothing. Duplicates are detected
					// with `contains`, which depends on how `Entidade` defines `equals`.
					if(corresp.getIdEntidade() != null) {
						if(!entidadesCache.contains(corresp.getEntidade())) entidadesCache.add(corresp.getEntidade());
					}
				}
			}

			if(entidadesCache != null) {
				for(Entidade ent : entidadesCache) {
					entidades.add(ent);
				}
			}
			// Sorts by `nome`. If either element is null the pair compares as equal; a null `nome`
			// on a non-null element makes `compareTo` throw.
			Collections.sort(entidades, new Comparator<Entidade>() {
				@Override
				public int compare(Entidade o1, Entidade o2) {
					if((o1 != null) && (o2 != null)) {
						return o1.getNome().compareTo(o2.getNome());
					}
					return 0;
				}
			});
		}
		catch(BusinessException bizExc) {
			addErrorMessage(null, "Buscando", bizExc);
			logger.error("BizExc", bizExc);
		}
		
	}

	/**
	 * Rebuilds `areas` from every selected company. A null or empty selection leaves an empty
	 * list. If a lookup fails, `areas` stays empty, because the copy into it happens only after
	 * all lookups succeed.
	 */
	public void handleSelectEmpresas() {
		logger.debug("handleSelectEmpresas");
		areas = new ArrayList<>();
		List<EmpresaArea> areasCache = new ArrayList<>();
		try {
			if((selectedEmp != null) && (selectedEmp.size() > 0)) {
				for(Integer emp : selectedEmp) {
					areasCache.addAll(cadastroService.findAreasByEmpresa(emp, false));
				}
				for(EmpresaArea area: areasCache) {
					// An area returned for several companies is kept once, as decided by
					// `EmpresaArea.equals`.
					if(!areas.contains(area)) areas.add(area);
				}
			}
		}
		catch(BusinessException bizExc) {
			addErrorMessage(null, "Buscando", bizExc);
			logger.error("BizExc", bizExc);
		}
		
	}
	
	/**
	 * Turns the last search result into an XLSX download. If the generated bytes are null or
	 * empty, `downloadFile` keeps whatever it held before.
	 */
	public String exportXLS() {
		logger.debug("Gerando exportação da lista de correspondências");
		byte[] bytes = new RelatorioTerceirosExcel().executeXLS(correspondencias);

		if(bytes != null && bytes.length > 0) {
			logger.debug("Escrevendo response stream");
			downloadFile = DefaultStreamedContent.builder()
					.contentType("application/excel")
					.name("Relatório de Terceiros.xlsx")
					.contentLength((long) bytes.length)
					.stream(() -> new ByteArrayInputStream(bytes))
					.build();
		}

		// A null JSF outcome keeps the user on the current view.
		return null;
	}
}
