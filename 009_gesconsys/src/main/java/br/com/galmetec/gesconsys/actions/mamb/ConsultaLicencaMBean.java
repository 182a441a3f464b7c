/*
 * Backs a view-scoped license search page. initView loads the company list, the entities and
 * license document types of the user's company, and a fixed set of eleven columns, then restores
 * the user's saved column choice. search and exportXLS each build a company id list from
 * selectedEmp, falling back to the user's own company, and pass the same filter fields to
 * LicencaService. search fills licencas for the table; exportXLS fetches condicionantes, sorts
 * them and turns them into a spreadsheet download. The column picker filtroSelecao is shared
 * state: its target drives hasColumn, hasColumns, getColspan and the export, so initView must run
 * before the other methods.
 */
package br.com.galmetec.gesconsys.actions.mamb;

import br.com.galmetec.gesconsys.actions.core.BaseMBean;
import br.com.galmetec.gesconsys.actions.core.CoreMBean;
import br.com.galmetec.gesconsys.beans.core.UsuarioPreferencia;
import br.com.galmetec.gesconsys.beans.geral.Empresa;
import br.com.galmetec.gesconsys.beans.shared.Condicionante;
import br.com.galmetec.gesconsys.beans.shared.Licenca;
import br.com.galmetec.gesconsys.beans.shared.TipoDocumento;
import br.com.galmetec.gesconsys.business.CoreService;
import br.com.galmetec.gesconsys.business.services.CadastroService;
import br.com.galmetec.gesconsys.business.services.LicencaService;
import br.com.galmetec.gesconsys.dto.geral.EntidadeDTO;
import br.com.galmetec.gesconsys.exceptions.BusinessException;
import br.com.galmetec.gesconsys.reports.licencas.ConsultaLicencaExcel;
import br.com.galmetec.gesconsys.utils.ColumnInfo;

import jakarta.faces.view.ViewScoped;

import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.primefaces.model.DefaultStreamedContent;
import org.primefaces.model.DualListModel;
import org.primefaces.model.StreamedContent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("consultaLicencaMBean")
@ViewScoped
public class ConsultaLicencaMBean extends BaseMBean implements Serializable{

	private static final long serialVersionUID = -8341758005286001762L;
	private Logger logger = LoggerFactory.getLogger(ConsultaLicencaMBean.class);
	
	@Autowired
	private LicencaService licencaService;
	@Autowired
	private CadastroService cadastroService;
	@Autowired
	private CoreService coreService;
	
	/**
	 * Result of the last search; replaced on each search, including the one that runs after delete
	 * or savePreferencias.
	 */
	private List<Licenca> licencas;
	/**
	 * Row chosen in the view; delete uses its id, and editLicenca falls back to it when no request
	 * parameter is given.
	 */
	private Licenca licenca;
	private String descricao;
	private Integer idTipo;
	private Integer idTipoLicenca;
	/**
	 * datInicial and datFinal are passed with tipoIntervalo to both service queries; how the
	 * interval is applied is left to LicencaService.
	 */
	private LocalDate datInicial;
	private LocalDate datFinal;
	private String processo;
	private List<EntidadeDTO> entidades;
	private List<TipoDocumento> tiposLicenca;
	private Integer tipoIntervalo;
	private Integer idLicenca;
	/**
	 * Company ids picked in the filter; null or empty means only the user's own company is
	 * queried.
	 */
	private List<Integer> selectedEmp;
	/**
	 * Every company returned by findEmpresas(null, null); exportXLS reads it to turn the selected
	 * ids into siglas for the file name.
	 */
	private List<Empresa> empresas;
			
	/**
	 * Source holds every available column; target holds the chosen ones in display order, rebuilt
	 * by loadPreferencias.
	 */
	private DualListModel<ColumnInfo> filtroSelecao;
	/**
	 * Set only by exportXLS; keeps its previous value when an export yields no bytes or fails.
	 */
	private StreamedContent downloadFile;
	
	@Autowired
	private CoreMBean coreMBean;
	
	/***************************************************************************
	 * GETTERS
	 ***************************************************************************/
	public List<Licenca> getLicencas() {
		return licencas;
	}

	public void setLicencas(List<Licenca> licencas) {
		this.licencas = licencas;
	}

	public Licenca getLicenca() {
		return licenca;
	}

	public void setLicenca(Licenca licenca) {
		this.licenca = licenca;
	}
	
	public String getDescricao() {
		return descricao;
	}

	public void setDescricao(String descricao) {
		this.descricao = descricao;
	}

	public Integer getIdTipo() {
		return idTipo;
	}

	public void setIdTipo(Integer idTipo) {
		this.idTipo = idTipo;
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

	public String getProcesso() {
		return processo;
	}

	public void setProcesso(String processo) {
		this.processo = processo;
	}

	public Integer getIdTipoLicenca() {
		return idTipoLicenca;
	}

	public void setIdTipoLicenca(Integer idTipoLicenca) {
		this.idTipoLicenca = idTipoLicenca;
	}

	public List<EntidadeDTO> getEntidades() {
		return entidades;
	}

	public void setEntidades(List<EntidadeDTO> entidades) {
		this.entidades = entidades;
	}

	public List<TipoDocumento> getTiposLicenca() {
		return tiposLicenca;
	}

	public void setTiposLicenca(List<TipoDocumento> tiposLicenca) {
		this.tiposLicenca = tiposLicenca;
	}

	public Integer getTipoIntervalo() {
		return tipoIntervalo;
	}

	public void setTipoIntervalo(Integer tipoIntervalo) {
		this.tipoIntervalo = tipoIntervalo;
	}

	public Integer getIdLicenca() {
		return idLicenca;
	}

	public void setIdLicenca(Integer idLicenca) {
		this.idLicenca = idLicenca;
	}

	public List<Integer> getSelectedEmp() {
		return selectedEmp;
	}

	public void setSelectedEmp(List<Integer> selectedEmp) {
		this.selectedEmp = selectedEmp;
	}

	public List<Empresa> getEmpresas() {
		return empresas;
	}

	public void setEmpresas(List<Empresa> empresas) {
		this.empresas = empresas;
	}

	public DualListModel<ColumnInfo> getFiltroSelecao() {
		return filtroSelecao;
	}

	public void setFiltroSelecao(DualListModel<ColumnInfo> filtroSelecao) {
		this.filtroSelecao = filtroSelecao;
	}
	
	public StreamedContent getDownloadFile() {
		return downloadFile;
	}
	
	
	/***************************************************************************
	 * Métodos específicos
	 ***************************************************************************/
	public void initView() {
		logger.debug("Iniciando consulta de licenças...");
		try {
			tiposLicenca = new ArrayList<>();
			processo = null;
			descricao = null;
			
			// Loaded once per view; exportXLS loops over this list, so it must be filled before
			// any export.
			empresas = coreService.findEmpresas(null, null);
			
			// The user's company scopes both lookups; document types are restricted to class
			// "LIC".
			Integer idEmpresa = coreMBean.getEmpresaUser().getId().getIdEmpresa();
			entidades = cadastroService.findEntidadesByEmpresa(idEmpresa, null);
			tiposLicenca = cadastroService.findTiposDocumentosByClasse(idEmpresa, "LIC");
			
			// carregando preferências ...
			createColumnsInfo();
			// Must follow createColumnsInfo, which rebuilds filtroSelecao with an empty target;
			// loading then refills that target from the stored string.
			loadPreferencias();
			
		} catch (BusinessException ejbExc) {
			// The message shown is that of the exception's cause, or its own when it has no cause.
			addErrorMessage(null, "Erro initView licença", ejbExc);
		}
	}
	
	public void search() {
		logger.debug("Iniciando search da consulta licença...");
		
		// Copies selectedEmp into a new list; if nothing is selected the list becomes just the
		// user's company id, e.g. selectedEmp [] gives [user's idEmpresa].
		List<Integer> listEmp = new ArrayList<>();
		if (selectedEmp!=null && !selectedEmp.isEmpty()) {
			for (Integer itemEmp : selectedEmp) {
				listEmp.add(itemEmp);
			}
		}
		if (listEmp.isEmpty()) {
			listEmp.add(coreMBean.getEmpresaUser().getId().getIdEmpresa());
		}
		try {
			// On a BusinessException licencas keeps the previous result and only an error message
			// is added.
			licencas = licencaService.findLicencas(listEmp, descricao, idTipo, processo, idTipoLicenca, datInicial, datFinal, tipoIntervalo, null, null);
		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Erro buscando licença", bizExc);
		}
	}
	
	/**
	 * The request parameter idLicenca takes precedence over the selected licenca; the local
	 * variable hides the field of the same name, which stays unchanged. Integer.valueOf throws
	 * NumberFormatException on a non-numeric parameter.
	 */
	public String editLicenca() {
		Integer idLicenca = null;
		Map<String, String> params = getFacesCtx().getExternalContext()
				.getRequestParameterMap();
		if (params.get("idLicenca") != null) {
			idLicenca = Integer.valueOf(params.get("idLicenca"));
		} else {
			idLicenca = licenca.getId();
		}
		// faces-redirect=true makes JSF answer with a redirect, e.g. parameter "42" leads to
		// licencaEdit.faces?...&idLicenca=42.
		return String.format("/pages/meioAmbiente/licencaEdit.faces?faces-redirect=true&idLicenca=%d", idLicenca);
	}
	
	/**
	 * Sends the client IP from getIPExterno with the delete; only on success is the flash message
	 * added and search rerun so the removed row leaves licencas.
	 */
	public void delete() {
    	try {
    		licencaService.deleteLicenca(licenca.getId(), getIPExterno());
    		addFlashMessage("growl", "Excluindo licença", "Licença removida com sucesso.");
    		search();
    	} catch (BusinessException bizExc) {
    		logger.error("bizExc", bizExc);
    		addErrorMessage(null, "Erro excluindo", bizExc);
		}
    }
	
// *****************************************************************************
// Métodos para controlar preferências do usuário
// *****************************************************************************
	// método auxiliar para verificar se coluna deve ser mostrada...
	public Boolean hasColumn(String coluna) {
		if (coluna==null || coluna.isEmpty())
			return false;
		if (filtroSelecao==null || filtroSelecao.getTarget()==null || filtroSelecao.getTarget().isEmpty())
			return true;
		
		for (ColumnInfo pref : filtroSelecao.getTarget()) {
			if (pref.getFieldName().equals(coluna))
				return true;
		}
		return false;
	}
	
	// método auxiliar para contar quantas colunas do grupo devem ser mostradas (para colspan dos headers)...
	public Integer hasColumns(String coluna) {
		if (coluna==null || coluna.isEmpty())
			return 0;
		if (filtroSelecao==null || filtroSelecao.getTarget()==null || filtroSelecao.getTarget().isEmpty())
			return 0;

		int colspan = 0;
		for (String col : coluna.split(";")) {
			for (ColumnInfo pref : filtroSelecao.getTarget()) {
				if (pref.getFieldName().contains(col)) {
					colspan++;
					break;
				}
			}
		}
		return colspan;
	}
		
	/**
	 * Counts target columns whose category equals the argument ignoring case and whose group is
	 * null; expects getTarget to be non-null.
	 */
	public Integer getColspan(String category) {
	    if (category == null) {
	    	return 0;
		}
	     if (filtroSelecao==null) {
	       	return 0;
		}
	     
	     int count = 0;
	     for (ColumnInfo colInfo : filtroSelecao.getTarget()) {
	       if (colInfo.getCategory()!=null) {
	    	   if (colInfo.getCategory().equalsIgnoreCase(category) && colInfo.getGroup()==null)
	        	count ++;
	       }
	     }
	     return count;
	}
	
	/**
	 * Joins target field names in their current order, e.g. [nroLicenca, status] gives
	 * "nroLicenca;status", and stores it for the user's company and user under the name "Padrão".
	 */
	public void savePreferencias() {
		logger.debug("Salvando savePreferencias()...");
		// recarregando o filtro com as colunas selecionadas em ordem...
		StringBuilder preferencia = new StringBuilder();
		for (ColumnInfo pref : filtroSelecao.getTarget()) {
			if (preferencia.length()>0)
				preferencia.append(";");
			preferencia.append(pref.getFieldName());
		}
		coreService.savePreferencia(coreMBean.getEmpresaUser().getId().getIdEmpresa(), 
    			coreMBean.getUsuario().getId(), "CONSULTA_LICENCA_PREFERENCIAS", "Padrão", preferencia.toString());
		// carregando as preferências salvas para o usuário...
		loadPreferencias();
		search();
	}
	
	private void loadPreferencias() {
		// Default string of every source field name, used when the user has no stored preference,
		// so all columns start selected.
		StringBuilder noPrefsCols = new StringBuilder();
		// carregando todas as colunas em preferências...
		if (filtroSelecao.getSource() != null) {
			for (ColumnInfo colInfo : filtroSelecao.getSource()) {
				if (noPrefsCols.length()>0)
					noPrefsCols.append(";");
				noPrefsCols.append(colInfo.getFieldName());			
			}
		} 

		String prefData = null;
		List<UsuarioPreferencia> usrPref = coreService.findPreferenciasByTipo(coreMBean.getUsuario().getId(), 
				"CONSULTA_LICENCA_PREFERENCIAS", null);
		// Only the first stored preference row is read.
		if (usrPref!=null && !usrPref.isEmpty() && usrPref.get(0).getPreferencia()!=null && !usrPref.get(0).getPreferencia().isEmpty()) {
			prefData = usrPref.get(0).getPreferencia();
		} else {
			prefData = noPrefsCols.toString();
		}
		
		// The old target is discarded; the saved order decides the new order, and names that match
		// no source column are skipped.
		filtroSelecao.setTarget(new ArrayList<ColumnInfo>());
		String[] prefs = prefData.trim().split(";");	// reconstituindo o fieldName de cada coluna na lista de preferências...
		for (String config : prefs) {
			for (ColumnInfo source : filtroSelecao.getSource()) {
				if (source.getFieldName().equals(config)) {
					// Adds the result of ColumnInfo.clone for the match; the source list is not
					// changed, so it still lists every column.
					filtroSelecao.getTarget().add(ColumnInfo.clone(source));
					break;	// para o source for...
				}
			}
		}		
	}
	
	
	/**
	 * The field names here are the tokens stored in preferences; renaming one makes
	 * loadPreferencias skip it in strings saved before.
	 */
	private void createColumnsInfo() {
		ArrayList<ColumnInfo> columnsInfo = new ArrayList<ColumnInfo>();
		columnsInfo.add(new ColumnInfo("Nº Licença", "nroLicenca", "Dados", null));
		columnsInfo.add(new ColumnInfo("Empresa", "empresa", "Dados", null));
		columnsInfo.add(new ColumnInfo("Empreendimento", "empreendimento", "Dados", null));
		columnsInfo.add(new ColumnInfo("Tipo Licença", "tipoLicenca", "Dados", null));
		columnsInfo.add(new ColumnInfo("Órgão Ambiental", "orgaoAmbiental", "Dados", null));
		columnsInfo.add(new ColumnInfo("Data da Emissão", "dataEmissao", "Dados", null));
		columnsInfo.add(new ColumnInfo("Validade", "validade", "Dados", null));
		columnsInfo.add(new ColumnInfo("Status", "status", "Dados", null));
		columnsInfo.add(new ColumnInfo("Nº Processo", "nroProcesso", "Dados", null));
		columnsInfo.add(new ColumnInfo("Código Órgão", "codigoOrgao", "Dados", null));
		columnsInfo.add(new ColumnInfo("Observação", "observacao", "Dados", null));
		
		ArrayList<ColumnInfo> destino = new ArrayList<ColumnInfo>();
		filtroSelecao = new DualListModel<ColumnInfo>(columnsInfo, destino);
	}
	
	/**
	 * Queries condicionantes rather than licenses with the same filters; returns null so JSF stays
	 * on the current view.
	 */
	public String exportXLS() {
		
		logger.debug("Gerando exportação das licenças");
		 
		List<Integer> listEmp = new ArrayList<>();
		if (selectedEmp!=null && !selectedEmp.isEmpty()) {
			for (Integer itemEmp : selectedEmp) {
				listEmp.add(itemEmp);
			}
		} else {
			// Same fallback as search: no selection means only the user's company.
			listEmp.add(coreMBean.getEmpresaUser().getId().getIdEmpresa());
		}
		
		try {
			List<Condicionante> condicionantes = this.licencaService.findCondicionantes(listEmp, descricao, idTipo, processo, idTipoLicenca, datInicial, datFinal, tipoIntervalo);
		    
			// Sort arraylist using Comparator interface
		    condicionantes.sort(new Comparator<Condicionante>() {

				@Override
				public int compare(Condicionante cpObj, Condicionante cpOther) {
					// Orders by license number, then license description, or the condicionante
					// numero when either description is missing, then by id, or idLicenca when
					// either id is null. A missing number leaves iCmp at 0 and moves on to the
					// next key.
					int iCmp = 0;
					// licenca...
					if (cpObj.getLicenca()!=null && cpOther.getLicenca()!=null) {
						// compara número licença...
						if (cpObj.getLicenca().getNroLicenca()!=null && cpOther.getLicenca().getNroLicenca()!=null) {
							iCmp = cpObj.getLicenca().getNroLicenca().compareTo(cpOther.getLicenca().getNroLicenca());
						}
						if (iCmp==0) {
							// compara descricao...
							if (cpObj.getLicenca().getDescricao()!=null && cpOther.getLicenca().getDescricao()!=null) {
								iCmp = cpObj.getLicenca().getDescricao().compareTo(cpOther.getLicenca().getDescricao());
							} else if (cpObj.getNumero()!=null && cpOther.getNumero()!=null) {
								iCmp = cpObj.getNumero().compareTo(cpOther.getNumero());
							}
						}
					} else {
						// When either side lacks a licenca, the condicionantes' own descricao
						// decides.
						iCmp = cpObj.getDescricao().compareTo(cpOther.getDescricao());
					}		
					// compara condicionante...
					if (iCmp==0) {
						if (cpObj.getId()!=null && cpOther.getId()!=null) {
							iCmp = cpObj.getId().compareTo(cpOther.getId());
						} else {
							iCmp = cpObj.getIdLicenca().compareTo(cpOther.getIdLicenca());
						}
					}
					return iCmp;
				}
		    });
		    
			// Builds the workbook from the sorted rows and the chosen columns in target order.
			byte[] bytes = new ConsultaLicencaExcel().executeXLS(condicionantes, filtroSelecao.getTarget());
			
			// Null or empty output leaves downloadFile untouched and no file is offered.
			if (bytes!=null && bytes.length>0) {
				logger.debug("Escrevendo response stream");
				
				// Joins siglas in the order of the empresas list, not of selection, e.g. selected
				// companies with siglas A and B give "Listagem Licenças - A_B.xlsx".
				StringBuilder empresasName = new StringBuilder();
				for (Empresa itemEmpresa : empresas) {
					for (Integer idEmpresa : listEmp) {
						if (itemEmpresa.getId().equals(idEmpresa)) {
							if (empresasName.length()>0)
								empresasName.append("_");
							empresasName.append(itemEmpresa.getSigla());
							break;
						}
					}
				}
				
				// The stream supplier opens a new ByteArrayInputStream over the same bytes each
				// time it is called.
				downloadFile = DefaultStreamedContent.builder()
					      .contentType("application/excel")
					      .contentLength((long) bytes.length)
					      .name(String.format("Listagem Licenças - %s.xlsx",empresasName.toString()))
					      .stream(() -> new ByteArrayInputStream(bytes))
					      .build();
							    			
			}
		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Erro buscando licença", bizExc);
		}
		return null;
	}
	
}
