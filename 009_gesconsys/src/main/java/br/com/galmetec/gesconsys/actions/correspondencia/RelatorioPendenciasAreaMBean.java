/*
 * Backs a view-scoped report page that counts in-progress correspondence by area and approval
 * status, lists the correspondence behind one cell, and exports the same filters to Excel.
 * initView fills the company picker from the user's companies. search queries the service with the
 * company, text, document class and area filters, builds flat counts keyed "area::status", adds
 * per-area and grand totals, and pivots them into one row per status holding an area-to-count map.
 * The page reads cells through getStatusArea, and prepareDetalhamento takes status and area from
 * request parameters to load the detail list. exportXLS does not use the search results; it asks
 * the injected Excel report for a workbook.
 */
package br.com.galmetec.gesconsys.actions.correspondencia;

import br.com.galmetec.gesconsys.actions.core.BaseMBean;
import br.com.galmetec.gesconsys.actions.core.CoreMBean;
import br.com.galmetec.gesconsys.beans.core.KeyValue;
import br.com.galmetec.gesconsys.beans.correspondencia.Correspondencia;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaPK;
import br.com.galmetec.gesconsys.beans.correspondencia.TipoAprovacaoCorrespondencia;
import br.com.galmetec.gesconsys.beans.correspondencia.TipoStatusCorrespondencia;
import br.com.galmetec.gesconsys.beans.geral.Empresa;
import br.com.galmetec.gesconsys.beans.geral.EmpresaArea;
import br.com.galmetec.gesconsys.beans.seguranca.Usuario;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioEmpresa;
import br.com.galmetec.gesconsys.business.CoreService;
import br.com.galmetec.gesconsys.business.services.CadastroService;
import br.com.galmetec.gesconsys.business.services.CorrespondenciaService;
import br.com.galmetec.gesconsys.business.services.SegurancaService;
import br.com.galmetec.gesconsys.exceptions.BusinessException;
import br.com.galmetec.gesconsys.reports.corresp.RelatorioPendenciasAreaExcel;

import jakarta.faces.context.FacesContext;
import jakarta.faces.view.ViewScoped;
import jakarta.servlet.http.HttpSession;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.primefaces.model.DefaultStreamedContent;
import org.primefaces.model.StreamedContent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring bean held in JSF view scope, so the filters and computed tables last as long as the page
 * view; result fields are rebuilt by initView and search, not by the constructor.
 */
@Component("relatorioPendenciasAreaMBean")
@ViewScoped
public class RelatorioPendenciasAreaMBean extends BaseMBean implements Serializable {
	private static final long serialVersionUID = 6553164649661011641L;

	private Logger LOG = LoggerFactory.getLogger(RelatorioPendenciasAreaMBean.class);
	
	@Autowired
	private CoreService coreService;
	@Autowired
	private CadastroService cadastroService;
	@Autowired
	private CorrespondenciaService correspondenciaService;
	@Autowired
	private SegurancaService segurancaService;
	
	@Autowired
	private CoreMBean coreMBean;

	/**
	 * Flat counts keyed "areaSigla::statusDesc", plus "TOT_AREA::statusDesc" for the all-area
	 * column, with the "areaSigla::Total" and "TOT_AREA::Total" entries merged in at the end of
	 * search; insertion-ordered.
	 */
	private Map<String, Integer> countCorresp;
	/**
	 * Only initView assigns this field; search keeps its totals in a local map of the same name,
	 * so the field stays as initView left it.
	 */
	private Map<String, Integer> totalCorresp;
	/**
	 * Distinct area siglas in the order they are first met among the search results.
	 */
	private List<String> areasColumns;
	private List<Correspondencia> correspondencias;
	
	/**
	 * Selected company; search fills it with the user's current company when null, and
	 * prepareDetalhamento reuses whatever value it holds.
	 */
	private Integer idEmpresa;
	private List<Empresa> empresas;
	private String searchTxt;
	private String classeDocumento;
	private Integer idArea;
	private List<EmpresaArea> areas;
	private List<Correspondencia> correspDetalhamento;
	
	/**
	 * Pivoted table: one KeyValue per status description (or "Total"), whose raw value maps an
	 * area sigla or TOT_AREA to a count; kept sorted by StatusComparator.
	 */
	private List<KeyValue> countCorrespArea; 
	
	//Atributos para relatorio Excel
	private StreamedContent downloadFile;
	/**
	 * Area filter shared by search and exportXLS.
	 */
	private String siglaArea;

	public RelatorioPendenciasAreaMBean() {
		super();
	}

	public CoreService getCoreService() {
		return coreService;
	}

	public CadastroService getCadastroService() {
		return cadastroService;
	}

	public CoreMBean getCoreMBean() {
		return coreMBean;
	}

	public List<String> getAreasColumns() {
		return areasColumns;
	}

	public void setAreasColumns(List<String> areasColumns) {
		this.areasColumns = areasColumns;
	}

	public List<Correspondencia> getCorrespondencias() {
		return correspondencias;
	}

	public void setCorrespondencias(List<Correspondencia> correspondencias) {
		this.correspondencias = correspondencias;
	}

	public Map<String, Integer> getCountCorresp() {
		return countCorresp;
	}

	public void setCountCorresp(Map<String, Integer> countCorresp) {
		this.countCorresp = countCorresp;
	}

	public Map<String, Integer> getTotalCorresp() {
		return totalCorresp;
	}

	public void setTotalCorresp(Map<String, Integer> totalCorresp) {
		this.totalCorresp = totalCorresp;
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

	public String getSearchTxt() {
		return searchTxt;
	}

	public void setSearchTxt(String searchTxt) {
		this.searchTxt = searchTxt;
	}

	public String getClasseDocumento() {
		return classeDocumento;
	}

	public void setClasseDocumento(String classeDocumento) {
		this.classeDocumento = classeDocumento;
	}

	public Integer getIdArea() {
		return idArea;
	}

	public void setIdArea(Integer idArea) {
		this.idArea = idArea;
	}

	public List<EmpresaArea> getAreas() {
		return areas;
	}

	public void setAreas(List<EmpresaArea> areas) {
		this.areas = areas;
	}

	public List<KeyValue> getCountCorrespArea() {
		return countCorrespArea;
	}

	public void setCountCorrespArea(List<KeyValue> countCorrespArea) {
		this.countCorrespArea = countCorrespArea;
	}

	public StreamedContent getDownloadFile() {
		return downloadFile;
	}

	public void setDownloadFile(StreamedContent downloadFile) {
		this.downloadFile = downloadFile;
	}

	public List<Correspondencia> getCorrespDetalhamento() {
		return correspDetalhamento;
	}

	public void setCorrespDetalhamento(List<Correspondencia> correspDetalhamento) {
		this.correspDetalhamento = correspDetalhamento;
	}

	public String getSiglaArea() {
		return siglaArea;
	}

	public void setSiglaArea(String siglaArea) {
		this.siglaArea = siglaArea;
	}

	//*********************** LOGICA DO MBEAN
	public void initView() {
		LOG.debug("InitView...");		
		totalCorresp = new LinkedHashMap<String, Integer>();
		
		empresas = new ArrayList<Empresa>();
		// The picker lists only companies linked to the logged-in user.
		for (UsuarioEmpresa empUsr : coreMBean.getEmpresasUser()) {
			empresas.add(empUsr.getEmpresa());
		}
	
	}
	
	public void search() {
		LOG.debug("iniciando Search...");
		if (idEmpresa == null) {
			idEmpresa = coreMBean.getEmpresaUser().getEmpresa().getId();
		}
		List<Integer> emps = new ArrayList<Integer>();
		emps.add(idEmpresa);

		List<CorrespondenciaPK> correspKey = new ArrayList<>();
		countCorresp = new LinkedHashMap<String, Integer>();
		countCorrespArea = new ArrayList<>();
		// Local map, distinct from the field, collecting "areaSigla::Total" counts before they are
		// merged into countCorresp.
		Map<String, Integer> totalCorresp = new LinkedHashMap<String, Integer>();
		
		//buscar Correspondencias
		try {
			List<Integer> status = new ArrayList<>();
			status.add(TipoStatusCorrespondencia.ANDAMENTO.getCode());
			// Only ANDAMENTO correspondences are counted; each result's approval-status
			// description later becomes a row label.
			correspondencias = correspondenciaService.findCorrespondencias
					(emps, searchTxt, null, classeDocumento, null, null, status, null, null, null, null, null, null, null,
					null, siglaArea, null, false, coreMBean.getUsuario().getIdPoderConcedente(), null, null, null, null);
		} catch (BusinessException ejbExc) {
			LOG.error("BizExc", ejbExc);
			addErrorMessage (null, "Erro buscando", ejbExc);
			// On failure the tables below are built from an empty list, so the page shows no rows
			// instead of those of an earlier search.
			correspondencias = new ArrayList<Correspondencia>();
		}
		
		areasColumns = new ArrayList<String>();
		for (Correspondencia correspArea : correspondencias) {
			correspKey.add(correspArea.getId());
			// Correspondences without an area or area sigla are skipped entirely and appear in no
			// count or total.
			if (correspArea.getArea() != null && correspArea.getArea().getSigla() != null) {
				if (!areasColumns.contains(correspArea.getArea().getSigla())) {
					areasColumns.add(correspArea.getArea().getSigla());
				}
				
				//Contagem por area e status
				StringBuilder keyStatArea = new StringBuilder();
				// Example: two "ENG" results and one "JUR" result, all "Aguardando Minuta", give
				// ENG::Aguardando Minuta=2 and JUR::Aguardando Minuta=1.
				keyStatArea.append(correspArea.getArea().getSigla()).append("::");
				keyStatArea.append(correspArea.getStatusAprovacaoDesc());

				Integer count = countCorresp.get(keyStatArea.toString());
				if (count == null ) {
					count = 0;
				}
				count++;
				countCorresp.put(keyStatArea.toString(), count);
				
				//Contagem soh para totalizar
				keyStatArea = new StringBuilder();
				// The same results also give TOT_AREA::Aguardando Minuta=3, the all-area column
				// for that status.
				keyStatArea.append("TOT_AREA").append("::");
				keyStatArea.append(correspArea.getStatusAprovacaoDesc());

				count = countCorresp.get(keyStatArea.toString());
				if (count == null ) {
					count = 0;
				}
				count++;
				countCorresp.put(keyStatArea.toString(), count);
				
				keyStatArea = new StringBuilder();
				// Per-area row total regardless of status; in the example ENG::Total=2 and
				// JUR::Total=1.
				keyStatArea.append(correspArea.getArea().getSigla()).append("::");
				keyStatArea.append("Total");

				count = totalCorresp.get(keyStatArea.toString());
				if (count == null ) {
					count = 0;
				}
				count++;
				totalCorresp.put(keyStatArea.toString(), count);
			}
		}
		
		LOG.debug("Total.Corresp={}", totalCorresp);
		if (totalCorresp != null) {
			Integer countTotal = 0;
			for(String keyTotal : totalCorresp.keySet()) {
				if (totalCorresp.get(keyTotal) != null) {
					countTotal += totalCorresp.get(keyTotal);
				}
			}
			// Grand total is the sum of the per-area totals, here 2+1=3.
			totalCorresp.put("TOT_AREA::Total", countTotal);
		}
		// Merging makes "Total" an ordinary status label, so the pivot below gives it its own row.
		countCorresp.putAll(totalCorresp);
		
		for (String keyMap : countCorresp.keySet()) {
			String[] keys = keyMap.split("::");
	
			// A status description that itself contains "::" splits into more than two parts and
			// is left out of the pivot.
			if (keys != null && keys.length == 2) {
				Integer countMap = countCorresp.get(keyMap);
				
				String siglaArea = keys[0];
				String statusDesc = keys[1];
				
				Boolean found = false;
				// Linear scan for the row already holding this status; keys of countCorresp are
				// unique, so each status and area pair is written once.
				for (KeyValue statusAreas : countCorrespArea) {
					if (statusAreas.getKey().equals(statusDesc)) {
						@SuppressWarnings("unchecked")
						Map<String, Integer> areasRow = (Map<String, Integer>) statusAreas.getRawValue();
						
						Integer countArea = areasRow.get(siglaArea);
						if (countArea != null) {
							countArea++;
						} else {
							areasRow.put(siglaArea, countMap);
						}
						found = true;
					}
				}
				// First time a status is seen a new row is created; in the example the "Aguardando
				// Minuta" row ends as {ENG=2, TOT_AREA=3, JUR=1}.
				if (!found) {
					KeyValue keyVal = new KeyValue();
					keyVal.setKey(statusDesc);
					Map<String, Integer> areasRow = new HashMap<String, Integer> ();
					areasRow.put(siglaArea, countMap);
					keyVal.setValue(areasRow);
					
					countCorrespArea.add(keyVal);
				}
			}
		}
		
		// Sorting puts the rows in workflow order rather than the order statuses were first met.
		Collections.sort(countCorrespArea, new StatusComparator());
	}
	
	/**
	 * Orders rows by mapping known statuses to labels prefixed "0 - " to "5 - " and comparing the
	 * resulting strings.
	 */
	private class StatusComparator implements Comparator<KeyValue> {
		public int compare(KeyValue kv1, KeyValue kv2) {
			String stat1 = kv1.getKey().toString();
			String stat2 = kv2.getKey().toString();
			
			if (stat1 == null || stat2 == null) return -1;
			if (stat1.isEmpty() ||stat2.isEmpty()) return -1;
			
			// Only the part after "::" is ranked when a key is in the flat "area::status" form.
			if (stat1.contains("::")) {
				stat1 = stat1.split("::")[1];
			}
			
			if (stat2.contains("::")) {
				stat2 = stat2.split("::")[1];
			}
			
			if (stat1.equalsIgnoreCase("Não Iniciada")) {
				stat1 = "0 - Não Iniciada";
			} else if (stat1.equalsIgnoreCase("Aguardando Minuta")) {
				stat1 = "1 - Aguardando Minuta";
			} else if (stat1.contains("Minuta incluída")) {
				stat1 = "2 - Minuta incluída, aguardando aprovadores";
			} else if (stat1.toLowerCase().startsWith("aguardando aprovação")) {
				stat1 = "3 - " + stat1;
			} else if (stat1.equalsIgnoreCase("Aguardando Protocolo")) {
				stat1 = "4 - Aguardando Protocolo";
			} else if (kv1.getKey().toString().toUpperCase().startsWith("TOT_AREA")) {
				stat1 = "5 - " + kv1;
			}

			if (stat2.equalsIgnoreCase("Não Iniciada")) {
				stat2 = "0 - Não Iniciada";
			} else if (stat2.equalsIgnoreCase("Aguardando Minuta")) {
				stat2 = "1 - Aguardando Minuta";
			} else if (stat2.contains("Minuta incluída")) {
				stat2 = "2 - Minuta incluída, aguardando aprovadores";
			} else if (stat2.toLowerCase().startsWith("aguardando aprovação")) {
				stat2 = "3 - " + stat2;
			} else if (stat2.equalsIgnoreCase("Aguardando Protocolo")) {
				stat2 = "4 - Aguardando Protocolo";
			} else if (kv2.getKey().toString().toUpperCase().startsWith("TOT_AREA")) {
				stat2 = "5 - " + kv2;
			}
			
			// Digits sort before letters, so ranked statuses precede unranked labels such as
			// "Total", which compare in plain string order.
			return stat1.compareTo (stat2);
		}
	}
	
	public Boolean hasMediaPDF() {
		// getSession(false) looks up the existing session without creating one; the result is
		// whether it holds a "reportBytes" attribute.
		return (((HttpSession) FacesContext.getCurrentInstance().getExternalContext().getSession(false)).getAttribute("reportBytes") != null);
	}
	
	public String exportXLS() {
		LOG.debug("Gerando exportação da lista de correspondências");
    	try {
			//busca empresa do usuario
			Empresa empresa = coreMBean.getEmpresaUser().getEmpresa();
			
    		// The workbook always uses the user's current company rather than the company picked
    		// for search.
    		byte[] bytes = relatorioExcel.executeXLS(empresa.getId(), searchTxt, classeDocumento, siglaArea);
    		// The lambda opens a new stream over the same bytes each time the content is read.
    		downloadFile = DefaultStreamedContent.builder()
    			.contentType("application/excel")
    			.name(String.format("Pendências por área - %s.xlsx", empresa.getSigla()))
    			.contentLength((long) bytes.length)
    			.stream(() -> new ByteArrayInputStream (bytes))
    			.build();
    					
		} catch (BusinessException | IOException bizExc) {
			LOG.error("BizExc", bizExc);
			addErrorMessage (null, "Relatório", bizExc.getMessage());
		}
    	// Returning null keeps JSF on the current view so the download can be taken from
    	// downloadFile; on failure downloadFile keeps its previous value.
    	return null;
	}
	
	@Autowired
	private RelatorioPendenciasAreaExcel relatorioExcel;

	/**
	 * Returns the text for one table cell by finding the row whose key equals statusDesc and
	 * reading the count for area; in the example ("Aguardando Minuta", "ENG") gives "2".
	 */
	public String getStatusArea(String statusDesc, String area) {
		if (countCorrespArea == null || countCorrespArea.isEmpty()) return null;
		if (area == null || area.trim().isEmpty()) return null;
		
		LOG.debug("statusDesc=>{}, area={}", statusDesc, area);
		// If no row matches the status, this initial 0 survives and the result is "0"; a matching
		// row without the area yields null.
		Integer count = 0;
		
		Map<String, Integer> mapValues = null;
		for (KeyValue keyVal : countCorrespArea) {
			// The scan does not stop at a match, so the last row with that key decides the result.
			if (!keyVal.getKey().equals(statusDesc)) continue;
			
			mapValues = (Map<String, Integer>) keyVal.getRawValue();
			count = mapValues.get(area);
		}
		
		if (count != null) {
			return count.toString();
		}
		
		return null;
	}
	
	public void prepareDetalhamento() {
		// Cleared first so that missing parameters or a failed query leave no detail list from an
		// earlier click.
		correspDetalhamento = null;
		
		Map<String, String> params = FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap();
		
		Integer statusAprovacao = null;
		String statusDesc = null;
		String area = null;
		
		if (params.containsKey("status")) {
			// Lowercased so the checks below are case-insensitive; the approver name extracted
			// later is lowercase too.
			statusDesc = params.get("status").toLowerCase();
		}
		if (params.containsKey("area")) {
			area = params.get("area");
		}
		
		if (statusDesc != null && area != null) {
			Integer statusInt = null; statusAprovacao = null;
			String userName = null;
			
			// Every branch selects ANDAMENTO; only the approval code differs, and "não iniciada"
			// leaves it null. Unmatched text leaves both codes null.
			if (statusDesc.contains("aguardando minuta")) {
				statusInt = TipoStatusCorrespondencia.ANDAMENTO.getCode();
				statusAprovacao = TipoAprovacaoCorrespondencia.AGUARDANDO_MINUTA.getCode();
			}else if (statusDesc.contains("minuta incluída")) {
				statusInt = TipoStatusCorrespondencia.ANDAMENTO.getCode(); 
				statusAprovacao = TipoAprovacaoCorrespondencia.MINUTA_INCLUIDA.getCode();
			} else if (statusDesc.contains("aguardando aprovação")) {
				statusInt = TipoStatusCorrespondencia.ANDAMENTO.getCode(); 
				// o nome do aprovador vem apos o "-" no status
				String[] raw = statusDesc.trim().split("-");
				// The approver name is the trimmed text between the first and the second hyphen of
				// the status label.
				if (raw != null && raw.length > 1 && raw[1] != null) {
					userName = raw[1].trim(); 
				}
				statusAprovacao = TipoAprovacaoCorrespondencia.AGUARDANDO_APROVACAO.getCode();
			} else if (statusDesc.contains("aguardando protocolo")) {
				statusInt = TipoStatusCorrespondencia.ANDAMENTO.getCode(); 
				statusAprovacao = TipoAprovacaoCorrespondencia.AGUARDANDO_PROTOCOLO.getCode();
			} else if (statusDesc.contains("não iniciada")) {
				statusInt = TipoStatusCorrespondencia.ANDAMENTO.getCode(); 
				statusAprovacao= null;
			}
			try {
				//buscar o id
				Integer idResponsavel = null;
				if (userName != null) {
					// Only the first user returned for the name is used; none found leaves the
					// responsible id null.
					List<Usuario> users = segurancaService.findUsuarios(userName, true);
					if (users != null && !users.isEmpty()) {
						idResponsavel = users.get(0).getId();
					}
				}
				
				LOG.debug("query.detalhe.corresp = ({}, {}, {}, {}, {})", statusInt, statusAprovacao, area, idEmpresa, idResponsavel);				
				// idEmpresa is the value set by the last search or picker selection and is null if
				// neither has happened.
				correspDetalhamento = correspondenciaService.findDetalhamentoCorrespondencia(statusInt, statusAprovacao, area, idEmpresa, idResponsavel);
				LOG.debug("correspDetalhe.size(): {}", correspDetalhamento.size());
			} catch (BusinessException ejbExc) {
				LOG.error("BizExc", ejbExc);
				addErrorMessage (null, "Erro buscando detalhamento.", ejbExc);
			}
		} else {
			LOG.debug("StatusDesc: {}, area: {}", statusDesc, area);
		}
		
	}
}
