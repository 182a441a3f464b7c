/*
 * Backs a page that lists information records and exports them to a spreadsheet. initView loads
 * the company, area and entity option lists, builds the fixed column catalog and then the user's
 * column preferences. search and exportXLS turn the selected company and entity ids into filter
 * lists and query RelacaoInstitucionalService with the text, area, date and user filters.
 * informacao holds the chosen row that editInformacao and removeInformacao act on. preferencias
 * and selPrefs hold the visible column field names: savePreferencias stores them, and hasColumn,
 * hasColumns and getColspan answer layout questions from them.
 */
package br.com.galmetec.gesconsys.actions.reuniao;

import br.com.galmetec.gesconsys.actions.core.BaseMBean;
import br.com.galmetec.gesconsys.actions.core.CoreMBean;
import br.com.galmetec.gesconsys.beans.core.UsuarioPreferencia;
import br.com.galmetec.gesconsys.beans.geral.Empresa;
import br.com.galmetec.gesconsys.beans.geral.EmpresaArea;
import br.com.galmetec.gesconsys.beans.relacoes.RegistroInformacao;
import br.com.galmetec.gesconsys.business.CoreService;
import br.com.galmetec.gesconsys.business.services.CadastroService;
import br.com.galmetec.gesconsys.business.services.RelacaoInstitucionalService;
import br.com.galmetec.gesconsys.dto.geral.EntidadeDTO;
import br.com.galmetec.gesconsys.exceptions.BusinessException;
import br.com.galmetec.gesconsys.reports.relacoes.ConsultaInformacaoExcel;
import br.com.galmetec.gesconsys.utils.ColumnInfo;

import jakarta.faces.view.ViewScoped;

import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.primefaces.model.DefaultStreamedContent;
import org.primefaces.model.StreamedContent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("consultaInformacaoMBean")
@ViewScoped
public class ConsultaInformacaoMBean extends BaseMBean implements Serializable {

	private static final long serialVersionUID = 5645983724654520645L;

    private Logger logger = LoggerFactory.getLogger(ConsultaInformacaoMBean.class);

    /*** Services ***/
	@Autowired private CadastroService cadastroService;
	/**
	 * Supplies the logged-in user and that user's company, used as the default company filter, the
	 * entity scope in initView and the owner of saved preferences.
	 */
	@Autowired private CoreMBean coreMBean;
	@Autowired private CoreService coreService;
	@Autowired private RelacaoInstitucionalService relacaoInstitucionalService;
	
	/*** Listagem filtros Empresa, Area e Responsavel ***/
	private RegistroInformacao informacao;
	private List<RegistroInformacao> informacoes;
    private Integer idEmpresa;
    private List<Empresa> empresas;
    /**
     * Company ids chosen in the filter; when null or empty, search and exportXLS fall back to the
     * user's own company.
     */
    private List<Integer> selectedEmp;
    private List<EmpresaArea> areas;
	private Integer idArea;
	private Integer idUsuario;
    private List<EntidadeDTO> entidades;
    private List<Integer> selectedEnt;
	private String searchTxt;
	
	/*** download file ***/
	private StreamedContent downloadFile;

	/**
	 * Fixed column catalog from createColumnsInfo; its field names are the default visible
	 * columns.
	 */
	private List<ColumnInfo> columnsInfo;
	/**
	 * Field names of the visible columns in stored order, rebuilt by loadPreferencias; selPrefs
	 * holds the same values as an array, and savePreferencias reads from that array.
	 */
	private List<String> preferencias;
	private String[] selPrefs;
	
	private LocalDate datInicial;
	private LocalDate datFinal;

	/**
	 * @return the informacoes
	 */
	public List<RegistroInformacao> getInformacoes() {
		return informacoes;
	}

	/**
	 * @param informacoes the informacoes to set
	 */
	public void setInformacoes(List<RegistroInformacao> informacoes) {
		this.informacoes = informacoes;
	}

	/**
	 * @return the informacao
	 */
	public RegistroInformacao getInformacao() {
		return informacao;
	}

	/**
	 * @param informacao the informacao to set
	 */
	public void setInformacao(RegistroInformacao informacao) {
		this.informacao = informacao;
	}

	/**
	 * @return the idEmpresa
	 */
	public Integer getIdEmpresa() {
		return idEmpresa;
	}

	/**
	 * @param idEmpresa the idEmpresa to set
	 */
	public void setIdEmpresa(Integer idEmpresa) {
		this.idEmpresa = idEmpresa;
	}

	/**
	 * @return the empresas
	 */
	public List<Empresa> getEmpresas() {
		return empresas;
	}

	/**
	 * @param empresas the empresas to set
	 */
	public void setEmpresas(List<Empresa> empresas) {
		this.empresas = empresas;
	}

	/**
	 * @return the selectedEmp
	 */
	public List<Integer> getSelectedEmp() {
		return selectedEmp;
	}

	/**
	 * @param selectedEmp the selectedEmp to set
	 */
	public void setSelectedEmp(List<Integer> selectedEmp) {
		this.selectedEmp = selectedEmp;
	}

	/**
	 * @return the areas
	 */
	public List<EmpresaArea> getAreas() {
		return areas;
	}

	/**
	 * @param areas the areas to set
	 */
	public void setAreas(List<EmpresaArea> areas) {
		this.areas = areas;
	}

	/**
	 * @return the idArea
	 */
	public Integer getIdArea() {
		return idArea;
	}

	/**
	 * @param idArea the idArea to set
	 */
	public void setIdArea(Integer idArea) {
		this.idArea = idArea;
	}

	/**
	 * @return the idUsuario
	 */
	public Integer getIdUsuario() {
		return idUsuario;
	}

	/**
	 * @param idUsuario the idUsuario to set
	 */
	public void setIdUsuario(Integer idUsuario) {
		this.idUsuario = idUsuario;
	}

	/**
	 * @return the entidades
	 */
	public List<EntidadeDTO> getEntidades() {
		return entidades;
	}

	/**
	 * @param entidades the entidades to set
	 */
	public void setEntidades(List<EntidadeDTO> entidades) {
		this.entidades = entidades;
	}

	/**
	 * @return the selectedEnt
	 */
	public List<Integer> getSelectedEnt() {
		return selectedEnt;
	}

	/**
	 * @param selectedEnt the selectedEnt to set
	 */
	public void setSelectedEnt(List<Integer> selectedEnt) {
		this.selectedEnt = selectedEnt;
	}
	
	/**
	 * @return the searchTxt
	 */
	public String getSearchTxt() {
		return searchTxt;
	}

	/**
	 * @param searchTxt the searchTxt to set
	 */
	public void setSearchTxt(String searchTxt) {
		this.searchTxt = searchTxt;
	}

	/**
	 * @return the downloadFile
	 */
	public StreamedContent getDownloadFile() {
		return downloadFile;
	}

	/**
	 * @param downloadFile the downloadFile to set
	 */
	public void setDownloadFile(StreamedContent downloadFile) {
		this.downloadFile = downloadFile;
	}

	/**
	 * @return the columnsInfo
	 */
	public List<ColumnInfo> getColumnsInfo() {
		return columnsInfo;
	}

	/**
	 * @param columnsInfo the columnsInfo to set
	 */
	public void setColumnsInfo(List<ColumnInfo> columnsInfo) {
		this.columnsInfo = columnsInfo;
	}

	/**
	 * @return the preferencias
	 */
	public List<String> getPreferencias() {
		return preferencias;
	}

	/**
	 * @param preferencias the preferencias to set
	 */
	public void setPreferencias(List<String> preferencias) {
		this.preferencias = preferencias;
	}

	/**
	 * @return the selPrefs
	 */
	public String[] getSelPrefs() {
		return selPrefs;
	}

	/**
	 * @param selPrefs the selPrefs to set
	 */
	public void setSelPrefs(String[] selPrefs) {
		this.selPrefs = selPrefs;
	}

	/**
	 * @return the datInicial
	 */
	public LocalDate getDatInicial() {
		return datInicial;
	}

	/**
	 * @param datInicial the datInicial to set
	 */
	public void setDatInicial(LocalDate datInicial) {
		this.datInicial = datInicial;
	}

	/**
	 * @return the datFinal
	 */
	public LocalDate getDatFinal() {
		return datFinal;
	}

	/**
	 * @param datFinal the datFinal to set
	 */
	public void setDatFinal(LocalDate datFinal) {
		this.datFinal = datFinal;
	}

	/**
	 * Loads areas with a null company and entities for the user's company. createColumnsInfo must
	 * run before loadPreferencias, because the default preference string is built from
	 * columnsInfo. With columnsInfo still null the default would be "", which splits to [""], and
	 * hasColumn would then return false for every column.
	 */
	public void initView() {
        logger.debug("InitView ConsultaInformacaoMBean...");

        empresas = coreService.findEmpresas(null, null);
		areas = cadastroService.findAreasByEmpresa(null, false);
		entidades = cadastroService.findEntidadesByEmpresa(coreMBean.getEmpresaUser().getEmpresa().getId(), null);
		
		createColumnsInfo();
		loadPreferencias();

	}

	/**
	 * Returns a redirect outcome. For a record with id 7 in company 3 the result is
	 * "/pages/relacoes/registroInformacaoEdit.faces?faces-redirect=true&idEmpresa=3&idInformacao=7".
	 * Returning null keeps the current page.
	 */
	public String editInformacao() {
		if(informacao == null) {
			addErrorMessage(null, "Relações Institucionais", "É necessário selecionar um registro.");
			return null;
		}

		StringBuilder fwdPage = new StringBuilder();
		fwdPage.append("/pages/relacoes");
		fwdPage.append("/registroInformacaoEdit.faces");

		fwdPage.append("?faces-redirect=true");

		fwdPage.append("&idEmpresa=").append(informacao.getIdEmpresa());
		fwdPage.append("&idInformacao=").append(informacao.getId());

		return fwdPage.toString();
	}

	public void removeInformacao() {
        logger.debug("Removendo registro de informacao...");

		if(informacao == null) {
			addErrorMessage(null, "Relações Institucionais", "É necessário selecionar um registro.");
			return ;
		}

		try {
			// The list is queried again only after the delete succeeds. When
			// deleteRegistroInformacao throws, the catch skips both the refresh and the success
			// message.
			relacaoInstitucionalService.deleteRegistroInformacao(informacao.getId());

			//reconsulta a lista
			search();

			addFlashMessage("growl", "Exclusão", "Registro removido com sucesso.");
		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			
			addErrorMessage(null, "Erro excluindo", bizExc);
		}
	}

	public void search() {
		logger.debug("Iniciando search informação...");

		try {

			// Copies the selection into a new list so the service gets its own list. The default
			// id comes through getEmpresa().getId().intValue(), while exportXLS reads the default
			// through getId().getIdEmpresa().
			List<Integer> listEmp = new ArrayList<>();
			if(getSelectedEmp() != null && !getSelectedEmp().isEmpty()) {
				for(Integer itemEmp : getSelectedEmp()) {
					listEmp.add(itemEmp);
				}
			} else {
				listEmp.add(coreMBean.getEmpresaUser().getEmpresa().getId().intValue());
			}
			
			// An empty selection is passed as an empty list, not as null.
			List<Integer> listEnt = new ArrayList<>();
			if(getSelectedEnt() != null && !getSelectedEnt().isEmpty()) {
				for(Integer itemEnt : getSelectedEnt()) {
					listEnt.add(itemEnt);
				}
			}
			
        	// The result replaces informacoes, the list the view shows.
        	informacoes = relacaoInstitucionalService.findRegistrosInformacoes(searchTxt, listEmp, idArea, listEnt, null, 
        			datInicial, datFinal, idUsuario);
            
			logger.debug("Informações {} ", informacoes.size());
		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);

			addErrorMessage(null, "Erro ao buscar a registros de informacao", bizExc);
		}
	}
	
	/**
	 * Runs only when selectedEmp is non-null. An empty selection still queries entities with the
	 * empty list and leaves areas empty. Areas are gathered company by company in selection order,
	 * duplicates are kept, and a null result for a company is skipped.
	 */
	public void handleSelectEmpresa() {
		try {
			if(selectedEmp != null) {
				List<EmpresaArea> listEmp = new ArrayList<>();
				
				entidades = cadastroService.findEntidadesByEmpresas(selectedEmp, null);
				
				//pegar as areas de todas as empresas selecionadas
				for(Integer itemEmp : selectedEmp) {
					List<EmpresaArea> areasEmp = cadastroService.findAreasByEmpresa(itemEmp, false);
					if(areasEmp != null) listEmp.addAll(areasEmp);
				}
				
				areas = new ArrayList<>();
				if(listEmp != null) {
					for(EmpresaArea area : listEmp) {
						areas.add(area);
					}
				}
			}
		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);

			addErrorMessage(null, "Seleção empresa", bizExc);
		}
	}
	
	/**
	 * Joins selPrefs with ";", so {"assunto","data"} is stored as "assunto;data" under the user's
	 * company, the user id, the preference type and the name "Padrão". An empty selection stores
	 * "", which loadPreferencias treats as no preference and replaces with every column. Reloading
	 * puts the stored order into preferencias before search refreshes the list.
	 */
	public void savePreferencias() {
        logger.debug("Salvando savePreferencias()...");
        
		StringBuilder preferencia = new StringBuilder();
		for(String pref : selPrefs) {
			if(preferencia.length() > 0) preferencia.append(";");
			
			preferencia.append(pref);
		}
		coreService.savePreferencia(coreMBean.getEmpresaUser().getId().getIdEmpresa(), coreMBean.getUsuario().getId(), 
				"CONSULTA_INFORMACAO_PREFERENCIAS", "Padrão", preferencia.toString());
		
		loadPreferencias();
		
		search();
	}
	
	/**
	 * Uses the first stored preference of this type when its text is non-empty; otherwise every
	 * catalog field name joined with ";". The text is trimmed and split on ";". For example
	 * "tema;data" gives preferencias [tema, data] and selPrefs {"tema","data"}.
	 */
	private void loadPreferencias() {
		StringBuilder noPrefsCols = new StringBuilder();
		if(columnsInfo != null) {
			for(ColumnInfo colInfo : columnsInfo) {
				if(noPrefsCols.length() > 0) noPrefsCols.append(";");

				noPrefsCols.append(colInfo.getFieldName());
			}
		}
		
		String prefData = null;
		//ordem do filtro da tabela de acordo com as preferencias do usuario
		List<UsuarioPreferencia> usrPref = coreService.findPreferenciasByTipo(coreMBean.getUsuario().getId(),
				"CONSULTA_INFORMACAO_PREFERENCIAS", null);
		if(usrPref != null && !usrPref.isEmpty() && usrPref.get(0).getPreferencia() != null && !usrPref.get(0).getPreferencia().isEmpty()) {
			prefData = usrPref.get(0).getPreferencia();
		} else {
			prefData = noPrefsCols.toString();
		}				
		
		preferencias = new ArrayList<>();
		String[] pref = prefData.trim().split(";");
		for(String config : pref) {
			preferencias.add(config);
		}
		selPrefs = preferencias.toArray(new String[0]);
	}
	

	/**
	 * All 14 columns share category "Dados" and have no group, so getColspan("Dados") can count
	 * each one. The second argument is the field name that preferences and hasColumn match
	 * against.
	 */
	private void createColumnsInfo() {
		columnsInfo = new ArrayList<>();
		columnsInfo.add(new ColumnInfo("Concessionária", "concessionaria", "Dados", null));
		columnsInfo.add(new ColumnInfo("Assunto", "assunto", "Dados", null));
		columnsInfo.add(new ColumnInfo("Responável", "responsavel", "Dados", null));
		columnsInfo.add(new ColumnInfo("E-mail", "email", "Dados", null));
		columnsInfo.add(new ColumnInfo("Área", "area", "Dados", null));
		columnsInfo.add(new ColumnInfo("Item Contato", "itemContrato", "Dados", null));
		columnsInfo.add(new ColumnInfo("Tema", "tema", "Dados", null));
		columnsInfo.add(new ColumnInfo("Sub Tema", "subTema", "Dados", null));
		columnsInfo.add(new ColumnInfo("Data", "data", "Dados", null));
		columnsInfo.add(new ColumnInfo("Entidade", "entidade", "Dados", null));
		columnsInfo.add(new ColumnInfo("Nome Stakeholders", "nomeStakeholders", "Dados", null));
		columnsInfo.add(new ColumnInfo("E-mail Stakeholders", "emailStakeholders", "Dados", null));
		columnsInfo.add(new ColumnInfo("Setor", "setor", "Dados", null));
		columnsInfo.add(new ColumnInfo("Observações", "observacoes", "Dados", null));
	}

	/**
	 * Null or empty input gives false. With no preferences loaded, every column counts as visible.
	 * Otherwise the match is exact and case-sensitive.
	 */
	public Boolean hasColumn(String coluna) {
		if(coluna == null || coluna.isEmpty()) return false;

		if(preferencias != null && !preferencias.isEmpty()) {
			if(preferencias.contains(coluna)) return true;
			return false;
		}
		return true;
	}

	/**
	 * Counts how many of the ";"-separated names are visible. For "tema;subTema;data" with
	 * preferencias [tema, data] the result is 2. Unlike hasColumn, it returns 0 when no
	 * preferences are loaded.
	 */
	public Integer hasColumns(String coluna) {
		if(coluna == null || coluna.isEmpty()) return 0;

		if(preferencias != null && !preferencias.isEmpty()) {

			int colspan = 0;
			String[] cols = coluna.split(";");
			for(String col : cols) {
				if(preferencias.contains(col)) colspan++;
			}
			return colspan;
		}
		return 0;
	}

	/**
	 * Counts catalog columns whose category matches case-insensitively and whose group is null.
	 * When selPrefs has entries, only columns named there count, compared case-insensitively, and
	 * a name listed twice counts twice. So {"assunto","data"} gives 2, and an empty or null
	 * selPrefs gives all 14.
	 */
	public Integer getColspan(String category) {
		if(category == null) return 0;

		if(columnsInfo == null) return 0;
		
		int count = 0;
		for(ColumnInfo colInfo : columnsInfo) {
			if(colInfo.getCategory() != null && colInfo.getCategory().equalsIgnoreCase(category) && colInfo.getGroup() == null) {
				
				if(selPrefs != null && selPrefs.length > 0) {
					for(String selCol : selPrefs) {
						if(selCol.equalsIgnoreCase(colInfo.getFieldName())) count++;
					}
				} else count++;
			}
		}

		return count;
	}	

	/**
	 * Applies the same filters as search, but the rows are not stored in informacoes. The
	 * spreadsheet columns follow preferencias. Returning null keeps the current page.
	 */
	public String exportXLS() {
        logger.debug("Gerando exportação das reuniões");

		List<Integer> listEmp = new ArrayList<>();
		if(selectedEmp != null && !selectedEmp.isEmpty()) {
			for(Integer itemEmp : selectedEmp) {
				listEmp.add(itemEmp);
			}
		} else {
			listEmp.add(coreMBean.getEmpresaUser().getId().getIdEmpresa().intValue());
		}

		List<Integer> listEnt = new ArrayList<>();
		if(getSelectedEnt() != null && !getSelectedEnt().isEmpty()) {
			for(Integer itemEnt : getSelectedEnt()) {
				listEnt.add(itemEnt);
			}
		}
		
		try {
	        List<RegistroInformacao> reunioes = relacaoInstitucionalService.findRegistrosInformacoes(searchTxt, listEmp, idArea, 
	        		listEnt, null, datInicial, datFinal, idUsuario);
	            
			byte[] bytes = new ConsultaInformacaoExcel().executeXLS(reunioes, preferencias);
			// When the generator returns null or no bytes, downloadFile keeps its previous value.
			if(bytes != null && bytes.length > 0) {
				logger.debug("Escrevendo response stream");
				
				// Company initials appear in the order of the empresas list and are joined with
				// "_", giving for example "Listagem Informações - AB_CD.xlsx". With no companies
				// selected the name is "Listagem Informações - .xlsx".
				StringBuilder empresasName = new StringBuilder();
				if(selectedEmp != null) {
					for(Empresa itemEmpresa : empresas) {
						for(Integer idEmpresa : selectedEmp) {
							if(itemEmpresa.getId().equals(idEmpresa)) {
								if(empresasName.length() > 0) empresasName.append("_");
								empresasName.append(itemEmpresa.getSigla());
								break;
							}
						}
					}
				}
				
				// The stream supplier opens a new ByteArrayInputStream over the same bytes on each
				// call, so the content can be read more than once.
				setDownloadFile(DefaultStreamedContent.builder()
						.contentType("application/excel")
						.contentLength((long) bytes.length)
						.name(String.format("Listagem Informações - %s.xlsx", empresasName.toString()))  // .xlsx
						.stream(() -> { return new ByteArrayInputStream(bytes); })
						.build());
			}
			
		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);

			addErrorMessage(null, "Erro buscando informação", bizExc);
		}
		
		return null;
	}
}
