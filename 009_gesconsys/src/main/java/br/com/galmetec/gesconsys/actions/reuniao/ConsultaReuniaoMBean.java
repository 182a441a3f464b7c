/*
 * Backs a view-scoped screen for querying meeting records. Its filters (companies, area, entities,
 * free text, date range and user) go through search or exportXLS into findRegistrosReunioes.
 * Search fills the result table, while exportXLS turns the same results into a spreadsheet
 * download. The visible columns come from a per-user preference string of ";"-joined field names,
 * which is loaded, saved and then read by the column helpers. The selected registro drives
 * editing, removal and the PDF or XLS minutes exports. initView fills empresas and columnsInfo,
 * and later actions rely on both.
 */
package br.com.galmetec.gesconsys.actions.reuniao;

import br.com.galmetec.gesconsys.actions.core.BaseMBean;
import br.com.galmetec.gesconsys.actions.core.CoreMBean;
import br.com.galmetec.gesconsys.beans.core.UsuarioPreferencia;
import br.com.galmetec.gesconsys.beans.geral.Empresa;
import br.com.galmetec.gesconsys.beans.geral.EmpresaArea;
import br.com.galmetec.gesconsys.beans.relacoes.RegistroReuniao;
import br.com.galmetec.gesconsys.beans.relacoes.RegistroReuniaoAnexo;
import br.com.galmetec.gesconsys.beans.relacoes.RegistroReuniaoParticipante;
import br.com.galmetec.gesconsys.business.CoreService;
import br.com.galmetec.gesconsys.business.services.CadastroService;
import br.com.galmetec.gesconsys.business.services.RelacaoInstitucionalService;
import br.com.galmetec.gesconsys.dto.geral.EntidadeDTO;
import br.com.galmetec.gesconsys.exceptions.BusinessException;
import br.com.galmetec.gesconsys.reports.relacoes.ConsultaReuniaoExcel;
import br.com.galmetec.gesconsys.utils.ColumnInfo;

import jakarta.faces.view.ViewScoped;

import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.primefaces.model.DefaultStreamedContent;
import org.primefaces.model.StreamedContent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("consultaReuniaoMBean")
@ViewScoped
public class ConsultaReuniaoMBean extends BaseMBean implements Serializable
{
	private static final long serialVersionUID = -6967431702539302832L;
	
	private Logger logger = LoggerFactory.getLogger(ConsultaReuniaoMBean.class);

	@Autowired
	private CadastroService cadastroService;
	
	@Autowired
	private CoreService coreService;
	
	@Autowired
	private RelacaoInstitucionalService relacaoInstitucionalService;
	
	@Autowired
	private CoreMBean coreMBean;
	
	@Autowired
	private AtaReuniaoExport ataReuniaoExport;
	
	/**
	 * Row currently selected in the table. editRegistro, removeRegistroReuniao and both minutes
	 * exports read it.
	 */
	private RegistroReuniao registro;
	private List<RegistroReuniao> registros;
	
	private Integer idEmpresa;

	private List<Empresa> empresas;
	private List<Integer> selectedEmp;
	
	private List<EmpresaArea> areas;
	private Integer idArea;
	private Integer idUsuario;
	
	private List<EntidadeDTO> entidades;
	private List<Integer> selectedEnt;
	
	private String searchTxt;
	
	/**
	 * Set only by the three export methods. If an export produces no bytes, the previous file
	 * stays in place.
	 */
	private StreamedContent downloadFile;
	
	private List<ColumnInfo> columnsInfo;
	/**
	 * Column field names currently in effect. hasColumn, hasColumns and exportXLS read this list.
	 */
	private List<String> preferencias;
	/**
	 * Array form of the same names, which loadPreferencias fills. savePreferencias persists it and
	 * getColspan counts against it.
	 */
	private String[] selPrefs;
	
	private LocalDate datInicial;
	private LocalDate datFinal;
	
	public RegistroReuniao getRegistro() {
		return registro;
	}

	public void setRegistro(RegistroReuniao registro) {
		this.registro = registro;
	}
	
	public List<RegistroReuniao> getRegistros() {
		return registros;
	}

	public void setRegistros(List<RegistroReuniao> registros) {
		this.registros = registros;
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
	
	public List<Integer> getSelectedEmp() {
		return selectedEmp;
	}

	public void setSelectedEmp(List<Integer> selectedEmp) {
		this.selectedEmp = selectedEmp;
	}

	public List<EmpresaArea> getAreas() {
		return areas;
	}

	public void setAreas(List<EmpresaArea> areas) {
		this.areas = areas;
	}

	public Integer getIdArea() {
		return idArea;
	}

	public void setIdArea(Integer idArea) {
		this.idArea = idArea;
	}

	public Integer getIdUsuario() {
		return idUsuario;
	}

	public void setIdUsuario(Integer idUsuario) {
		this.idUsuario = idUsuario;
	}

	public List<EntidadeDTO> getEntidades() {
		return entidades;
	}

	public void setEntidades(List<EntidadeDTO> entidades) {
		this.entidades = entidades;
	}

	public List<Integer> getSelectedEnt() {
		return selectedEnt;
	}

	public void setSelectedEnt(List<Integer> selectedEnt) {
		this.selectedEnt = selectedEnt;
	}

	public String getSearchTxt() {
		return searchTxt;
	}

	public void setSearchTxt(String searchTxt) {
		this.searchTxt = searchTxt;
	}

	public StreamedContent getDownloadFile() {
		return downloadFile;
	}

	public void setDownloadFile(StreamedContent downloadFile) {
		this.downloadFile = downloadFile;
	}

	public List<ColumnInfo> getColumnsInfo() {
		return columnsInfo;
	}

	public void setColumnsInfo(List<ColumnInfo> columnsInfo) {
		this.columnsInfo = columnsInfo;
	}

	public List<String> getPreferencias() {
		return preferencias;
	}

	public void setPreferencias(List<String> preferencias) {
		this.preferencias = preferencias;
	}

	public String[] getSelPrefs() {
		return selPrefs;
	}

	public void setSelPrefs(String[] selPrefs) {
		this.selPrefs = selPrefs;
	}	
	
	public LocalDate getDatInicial() {
		return datInicial;
	}

	public void setDatInicial(LocalDate datInicial) {
		this.datInicial = datInicial;
	}

	public LocalDate getDatFinal() {
		return datFinal;
	}

	public void setDatFinal(LocalDate datFinal) {
		this.datFinal = datFinal;
	}

	public void initView() {
		logger.debug("InitView consultaRegistroReuniaoMBean...");
		
		// Companies are loaded with no filter. exportXLS later looks up their abbreviations here
		// to build the file name.
		this.empresas = this.coreService.findEmpresas(null, null);
		this.areas = this.cadastroService.findAreasByEmpresa(null, false);

		// Entities start limited to the logged-in user's company. handleSelectEmpresa widens them
		// once companies are chosen.
		Integer idEmpresa = this.coreMBean.getEmpresaUser().getId().getIdEmpresa();
		this.entidades = this.cadastroService.findEntidadesByEmpresa(idEmpresa, null);
		
		// The columns must exist before loadPreferencias, because the default preference is built
		// from their field names.
		this.createColumnsInfo();
		this.loadPreferencias();
	}
	
	public String editRegistro() {
		Integer idRegistro = null;
		Integer idEmpresa = null;		
		Map<String, String> params = this.getFacesCtx().getExternalContext().getRequestParameterMap();
		
		// Request parameters win over the selected row, and both ids must be present to be used.
		// For example, idEmpresa=3 and idRegistro=15 produce
		// "/pages/relacoes/registroReuniaoEdit.faces?faces-redirect=true&idEmpresa=3&idRegistro=15".
		if ((params.get("idRegistro") != null) && (params.get("idEmpresa") != null)) {
			idEmpresa = Integer.valueOf(params.get("idEmpresa"));
			idRegistro = Integer.valueOf(params.get("idRegistro"));
		} else if (registro != null) {
			idEmpresa = registro.getId().getIdEmpresa();
			idRegistro = registro.getId().getIdRegistro();
		}
		
		// A null outcome keeps the user on the current view.
		if ((idEmpresa == null) || (idRegistro == null))
			return null;
		
		StringBuilder fwdPage = new StringBuilder();
		fwdPage.append("/pages/relacoes");
		fwdPage.append("/registroReuniaoEdit.faces");
		// faces-redirect makes the browser issue a new request, so the edit page receives both ids
		// as URL parameters.
		fwdPage.append("?faces-redirect=true");
		fwdPage.append("&idEmpresa=" + idEmpresa);
		fwdPage.append("&idRegistro=" + idRegistro);
		
		return fwdPage.toString();
	}

	public void removeRegistroReuniao() {
		this.logger.debug("Removendo registro de reunião...");
		
		if (this.registro == null) {
			this.addErrorMessage(null, "Relações Institucionais", "É necessário selecionar um registro.");
			return;
		}
		
		try {
			// The delete uses the composite key of company id and record id taken from the
			// selected row.
			this.relacaoInstitucionalService.deleteRegistroReuniao(this.registro.getId().getIdEmpresa(), this.registro.getId().getIdRegistro());
			
			// The query is re-run so the table no longer lists the deleted row. It uses the
			// filters already on screen.
			this.search();
			
			// The success message is added as a flash message only when the delete and the
			// re-query raise no BusinessException.
			this.addFlashMessage("growl", "Exclusão", "Registro removido com sucesso.");
		} catch (BusinessException bizExc) {
			this.logger.error("bizExc", bizExc);
			this.addErrorMessage(null, "Erro excluindo", bizExc);
		}
	}
	
	public void search() {
		this.logger.debug("Iniciando search registros...");
		
		try { 
			List<Integer> listEmp = new ArrayList<Integer>();
			// Explicitly chosen companies are copied. With none chosen, the query falls back to
			// the company of the logged-in user.
			if ((this.getSelectedEmp() != null) && (!this.getSelectedEmp().isEmpty())) {
				for(Integer itemEmp : this.getSelectedEmp()) {
					listEmp.add(itemEmp);
				}
			} else {
				listEmp.add(this.coreMBean.getEmpresaUser().getEmpresa().getId());
			}				
				
			// An empty entity list is passed when nothing is selected.
			List<Integer> listEnt = new ArrayList<Integer>();
			if ((this.getSelectedEnt() != null) && (!this.getSelectedEnt().isEmpty())) {
				for(Integer itemEnt : this.getSelectedEnt()) {
					listEnt.add(itemEnt);
				}
			}				

			// If this throws, registros keeps its previous contents and only an error message is
			// added.
			this.registros = this.relacaoInstitucionalService.findRegistrosReunioes(this.searchTxt, listEmp, this.idArea, listEnt, null, this.datInicial, this.datFinal, this.idUsuario);
			this.logger.debug("Registros {} ", this.registros.size());
		} catch (BusinessException bizExc) {
			this.logger.error("bizExc", bizExc);
			this.addErrorMessage(null, "Erro ao buscar a obrigação contratual", bizExc);
		}
	}
	
	public void handleSelectEmpresa() {
		try {
			// With no selection the current entities and areas are left untouched. An empty
			// selection clears areas and reloads entities for the empty list.
			if (this.selectedEmp != null) {
				List<EmpresaArea> listEmp = new ArrayList<EmpresaArea>();

				this.entidades = this.cadastroService.findEntidadesByEmpresas(this.selectedEmp, null);
				for(Integer itemEmp : this.selectedEmp) {
					// Areas are gathered company by company in selection order, and a null result
					// for a company is skipped.
					List<EmpresaArea> areasEmp = this.cadastroService.findAreasByEmpresa(itemEmp, false);
					if (areasEmp != null) {
						listEmp.addAll(areasEmp);
					}
				}
				
				// A new list replaces the old one, so areas from companies that are no longer
				// selected disappear.
				this.areas = new ArrayList<EmpresaArea>();
				if (listEmp != null) {
					for(EmpresaArea area : listEmp) {
						this.areas.add(area);
					}
				}
			}			
		} catch (BusinessException bizExc) {
			this.logger.error("bizExc", bizExc);
			this.addErrorMessage(null, "Seleção empresa", bizExc);
		}
	}
	
	/**
	 * Like search, this query passes the date range. The file name joins the abbreviations of the
	 * selected companies with "_" in the order of the empresas list, for example "AB" and "CD"
	 * give "Listagem Reuniões - AB_CD.xlsx". The break adds each company only once. Returning null
	 * keeps the current view.
	 */
	public String exportXLS() {
		this.logger.debug("Gerando exportação das reuniões");
		
		// These filters are built the same way as in search, so the export matches the on-screen
		// query. The fallback company here comes from the user's company id.
		List<Integer> listEmp = new ArrayList<Integer>();
		if ((this.selectedEmp != null) && (!this.selectedEmp.isEmpty())) {
			for(Integer itemEmp : this.selectedEmp) {
				listEmp.add(itemEmp);
			}
		} else {
			listEmp.add(this.coreMBean.getEmpresaUser().getId().getIdEmpresa());
		}		
	
		List<Integer> listEnt = new ArrayList<Integer>();
		if ((this.getSelectedEnt() != null) && (!this.getSelectedEnt().isEmpty())) {
			for(Integer itemEnt : this.getSelectedEnt()) {
				listEnt.add(itemEnt);
			}
		}

		try {
			List<RegistroReuniao> reunioes = this.relacaoInstitucionalService.findRegistrosReunioes(this.searchTxt, listEmp, this.idArea, listEnt, null, this.datInicial, this.datFinal, this.idUsuario);

			// The current column preferences decide which columns the spreadsheet contains.
			byte[] bytes = (new ConsultaReuniaoExcel()).executeXLS(reunioes, this.preferencias);
			
			// With no bytes, no download is created and the method still returns null.
			if ((bytes != null) && (bytes.length > 0)) {
				this.logger.debug("Escrevendo response stream");
				
				StringBuilder empresasName = new StringBuilder();
				for (Empresa itemEmpresa : this.empresas) {
					for (Integer idEmpresa : listEmp) {
						if (itemEmpresa.getId().equals(idEmpresa)) {
				    		if (empresasName.length() > 0) {
				    			empresasName.append("_");
				    		}
				    		
				    		empresasName.append(itemEmpresa.getSigla());
				    		
				    		break;
						}
					}
				}
			    
			    this.downloadFile = DefaultStreamedContent
			            .builder()
			            .contentType("application/excel")
			            .contentLength((long)bytes.length)
			            .name(String.format("Listagem Reuniões - %s.xlsx", empresasName.toString()))
			            .stream(() -> new ByteArrayInputStream(bytes))
			            .build();
			} 
		} catch (BusinessException bizExc) {
			this.logger.error("bizExc", bizExc);
			this.addErrorMessage(null, "Erro buscando reunião", bizExc);
		}
		
		return null;
	}

	public void savePreferencias() {
		this.logger.debug("Salvando savePreferencias()...");
		
		// The selected field names are joined with ";". For example, {"assunto", "area"} becomes
		// "assunto;area".
		StringBuilder preferencia = new StringBuilder();
		for (String pref : this.selPrefs) {
			if (preferencia.length() > 0)
				preferencia.append(";");
			
			preferencia.append(pref);
		}
		
		// The string is stored for the current company and user under the preference type that
		// loadPreferencias reads, with the name "Padrão".
		this.coreService.savePreferencia(
			this.coreMBean.getEmpresaUser().getId().getIdEmpresa(), 
			this.coreMBean.getUsuario().getId(), 
			"CONSULTA_REUNIAO_PREFERENCIAS", 
			"Padrão", 
			preferencia.toString());
		
		// Reloading puts preferencias and selPrefs back in step with what was stored. Search then
		// runs with the new column set.
		this.loadPreferencias();
		
		this.search();
	}
	
	private void loadPreferencias() {
		// The default is every column's field name joined by ";", from "concessionaria" through
		// "observacoes".
		StringBuilder noPrefsCols = new StringBuilder();
		if (this.columnsInfo != null) {
			for(ColumnInfo colInfo : this.columnsInfo) {
				if (noPrefsCols.length() > 0)
					noPrefsCols.append(";");
				
				noPrefsCols.append(colInfo.getFieldName());
			}
		}
		
		String prefData = null;
		// Only the first preference returned is used. If it is missing or has an empty text, all
		// columns are shown.
		List<UsuarioPreferencia> usrPref = this.coreService.findPreferenciasByTipo(this.coreMBean.getUsuario().getId(), "CONSULTA_REUNIAO_PREFERENCIAS", null);
		
		if ((usrPref != null) && (!usrPref.isEmpty()) && (usrPref.get(0).getPreferencia() != null) && (!usrPref.get(0).getPreferencia().isEmpty())) {
			prefData = usrPref.get(0).getPreferencia();
		} else {
			prefData = noPrefsCols.toString();
		}

		this.preferencias = new ArrayList<String>();
		// The stored text is trimmed and split on ";" into one entry per column, so "assunto;area"
		// gives two entries.
		String[] pref = prefData.trim().split(";");
		for (String config : pref) {
			this.preferencias.add(config);
		}

		// The bound array is rebuilt from the same list, so both hold identical names after a
		// load.
		this.selPrefs = this.preferencias.toArray(new String[0]);
	}	
	
	/**
	 * Nine fixed columns in display order. Their field names are the keys stored in preferences
	 * and checked by the column helpers.
	 */
	private void createColumnsInfo() {
		this.columnsInfo = new ArrayList<ColumnInfo>();
		this.columnsInfo.add(new ColumnInfo("Concessionária", "concessionaria", "Dados", null));
		this.columnsInfo.add(new ColumnInfo("Assunto", "assunto", "Dados", null));
		this.columnsInfo.add(new ColumnInfo("Entidade", "entidade", "Dados", null));
		this.columnsInfo.add(new ColumnInfo("Data Interação", "dataInteracao", "Dados", null));
		this.columnsInfo.add(new ColumnInfo("Horário", "horario", "Dados", null));
		this.columnsInfo.add(new ColumnInfo("Colaborador", "colaborador", "Dados", null));
		this.columnsInfo.add(new ColumnInfo("Cargo", "cargo", "Dados", null));
		this.columnsInfo.add(new ColumnInfo("Área", "area", "Dados", null));
		this.columnsInfo.add(new ColumnInfo("Observações", "observacoes", "Dados", null));
	}
	
	/**
	 * Returns true when no preferences are loaded or the name is among them. With preferencias
	 * ["assunto"], "area" gives false and "assunto" gives true.
	 */
	public Boolean hasColumn(String coluna) {
		if ((coluna == null) || (coluna.isEmpty())) {
			return false;
		}
		
		if ((this.preferencias != null) && (!this.preferencias.isEmpty()) && (!this.preferencias.contains(coluna))) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * Counts how many of the ";"-separated names are in preferencias. With ["assunto","area"],
	 * "assunto;entidade;area" gives 2. Unlike hasColumn, it returns 0 when there are no
	 * preferences.
	 */
	public Integer hasColumns(String coluna) {
		if ((coluna == null) || (coluna.isEmpty())) {
			return 0;
		}
		
		if ((this.preferencias != null) && (!this.preferencias.isEmpty())) {
			int colspan = 0;
			for(String col : coluna.split(";")) {
				if (this.preferencias.contains(col))
					colspan++;
			}
			
			return colspan;
		}
		
		return 0;
	}
	
	/**
	 * Counts columns whose category matches ignoring case, whose group is null, and whose field
	 * name is in selPrefs, also ignoring case. With an empty or null selPrefs, every such column
	 * counts.
	 */
	public Integer getColspan(String category) {
		if (category == null) 
			return 0;
		
		if (columnsInfo == null)
			return 0;
		
		int count = 0;
		for (ColumnInfo colInfo : this.columnsInfo) {
			if ((colInfo.getCategory() != null) 
					&& colInfo.getCategory().equalsIgnoreCase(category)
					&& (colInfo.getGroup() == null)) {
				if ((this.selPrefs != null) && (this.selPrefs.length > 0)) {
					for (String selCol : this.selPrefs) {
						if (selCol.equalsIgnoreCase(colInfo.getFieldName())) {
							count++;
						}
					}
				} else {
					count++;
				}
			}
		}
		
		return count;
	}
	
	public String exportAtaXls() {
		this.logger.debug("Gerando exportação 'Ata reunião' - XLS");

		try {
			// Without a selected row, no file is produced and no message is shown.
			if (this.registro == null) 
				return null;
				
			List<RegistroReuniaoParticipante> participantes = new ArrayList<>();
			List<RegistroReuniaoAnexo> anexos = new ArrayList<>();
			
			// Participants and attachments are fetched by the row's composite key and handed to
			// the exporter together with the row.
			participantes =  this.relacaoInstitucionalService.findParticipantesReuniao(this.registro.getId().getIdEmpresa(), this.registro.getId().getIdRegistro());
			anexos = this.relacaoInstitucionalService.findAnexosReuniao(this.registro.getId().getIdEmpresa(), this.registro.getId().getIdRegistro());
					
			byte[] bytes = this.ataReuniaoExport.executeXls(this.registro, participantes, anexos);
			
			if ((bytes != null) && (bytes.length > 0)) {
				this.logger.debug("Escrevendo response stream");
			    
			    this.downloadFile = DefaultStreamedContent
			            .builder()
			            .contentType("application/excel")
			            .contentLength((long)bytes.length)
			            .name(String.format("Ata de Reunião - %d.xlsx", this.registro.getId().getIdRegistro()))
			            .stream(() -> new ByteArrayInputStream(bytes))
			            .build();
			} 
		} catch (BusinessException bizExc) {
			this.logger.error("bizExc", bizExc);
			this.addErrorMessage(null, "Erro buscando reunião", bizExc);
		}
		
		return null;
	}

	/**
	 * Mirrors exportAtaXls step for step, differing only in the exporter call, the content type
	 * and the ".pdf" file name.
	 */
	public String exportAtaPdf() {
		this.logger.debug("Gerando exportação 'Ata Reunião' - PDF");

		try {
			// Without a selected row, no file is produced and no message is shown.
			if (this.registro == null) 
				return null;
				
			List<RegistroReuniaoParticipante> participantes = new ArrayList<>();
			List<RegistroReuniaoAnexo> anexos = new ArrayList<>();
			
			participantes =  this.relacaoInstitucionalService.findParticipantesReuniao(this.registro.getId().getIdEmpresa(), this.registro.getId().getIdRegistro());
			anexos = this.relacaoInstitucionalService.findAnexosReuniao(this.registro.getId().getIdEmpresa(), this.registro.getId().getIdRegistro());
					
			byte[] bytes = this.ataReuniaoExport.executePdf(this.registro, participantes, anexos);
			
			if ((bytes != null) && (bytes.length > 0)) {
				this.logger.debug("Escrevendo response stream");
			    
			    // As in the XLS case, the download is built only when the exporter returns bytes.
			    // Otherwise downloadFile keeps its earlier value.
			    this.downloadFile = DefaultStreamedContent
			            .builder()
			            .contentType("application/pdf")
			            .contentLength((long)bytes.length)
			            .name(String.format("Ata de Reunião - %d.pdf", this.registro.getId().getIdRegistro()))
			            .stream(() -> new ByteArrayInputStream(bytes))
			            .build();
			} 
		} catch (BusinessException bizExc) {
			this.logger.error("bizExc", bizExc);
			this.addErrorMessage(null, "Erro buscando reunião", bizExc);
		}
		
		return null;
	}	
}
