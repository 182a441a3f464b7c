/*
 * Backs a JSF list screen for pleitos. initView loads the user's company, view type and lookup
 * lists. search queries summaries through PleitoService using the criteria held in the injected
 * FiltroPleitoMBean, then sums ten money totals, and the navigation methods build redirect
 * outcomes to the detail pages. Visible grid columns come from two layers kept in shared fields:
 * company field configuration (columnsInfoEmpresa, preferenciasEmpresa) and the user's saved
 * column choice (columnsInfo, preferencias, selPrefs), rebuilt in that order because each step
 * reads the list the previous one filled. The page asks hasColumn, hasColumns, getColspan and
 * getFieldLabel about those lists, and exportXLS hands the same lists and totals to
 * ConsultaPleitoExcel.
 */
package br.com.galmetec.gesconsys.actions.pleito;

import br.com.galmetec.gesconsys.actions.core.BaseMBean;
import br.com.galmetec.gesconsys.actions.core.CoreMBean;
import br.com.galmetec.gesconsys.beans.core.DicionarioPropertyVO;
import br.com.galmetec.gesconsys.beans.core.IndiceReajuste;
import br.com.galmetec.gesconsys.beans.core.TipoModulo;
import br.com.galmetec.gesconsys.beans.core.TipoRefCode;
import br.com.galmetec.gesconsys.beans.core.UsuarioPreferencia;
import br.com.galmetec.gesconsys.beans.geral.Empresa;
import br.com.galmetec.gesconsys.beans.geral.EmpresaArea;
import br.com.galmetec.gesconsys.beans.pleito.HistoricoPleito;
import br.com.galmetec.gesconsys.beans.pleito.NivelAgencia;
import br.com.galmetec.gesconsys.beans.pleito.PleitoResumoVO;
import br.com.galmetec.gesconsys.beans.pleito.PrioridadePleito;
import br.com.galmetec.gesconsys.beans.pleito.TipoPleito;
import br.com.galmetec.gesconsys.business.CoreService;
import br.com.galmetec.gesconsys.business.services.CadastroService;
import br.com.galmetec.gesconsys.business.services.PleitoService;
import br.com.galmetec.gesconsys.exceptions.BusinessException;
import br.com.galmetec.gesconsys.reports.pleitos.ConsultaPleitoExcel;

import jakarta.faces.view.ViewScoped;

import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.primefaces.model.DefaultStreamedContent;
import org.primefaces.model.StreamedContent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Authorization checks, error and flash messages, the FacesContext and the external IP come from
 * the BaseMBean superclass; the session user and company come from the injected CoreMBean.
 */
@Component("pleitoGeralMBean")
@ViewScoped
public class PleitoGeralMBean extends BaseMBean implements Serializable {
	private Logger logger = LoggerFactory.getLogger(PleitoGeralMBean.class);
	private static final long serialVersionUID = -7302221314008713094L;

	@Autowired
	private PleitoService pleitoService;
	
	@Autowired
	private CadastroService cadastroService;
	
	@Autowired
	private CoreService coreService;
	
	@Autowired
	private CoreMBean coreMBean;

	/**
	 * Company of the logged-in user, set by initView; it is the fallback company for search and
	 * column configuration, and the company whose reference value picks the basic or full detail
	 * page.
	 */
	private Integer idEmpresa;
	private List<Object> planoAcao;
	private List<PleitoResumoVO> pleitos;
	
	private PleitoResumoVO pleito;
	private HistoricoPleito historico;

	private List<Empresa> empresas;
	private List<NivelAgencia> niveisAgencia;
	private List<TipoPleito> tiposPleitos;

	/**
	 * Sums over the last search result, recomputed from zero on each successful search; a row
	 * whose value is null adds nothing to its sum.
	 */
	private BigDecimal totalAprovadoAnterior;
	private BigDecimal totalAprovadoAtual;
	private BigDecimal totalOrcamentoAnterior;
	private BigDecimal totalOrcamentoAtual;
	private BigDecimal totalDiferencaAnterior;
	private BigDecimal totalDiferencaAtual;
	/**
	 * Ten slots filled by search and read by getTotaisPleito and the Excel export: 0 to 2 hold
	 * pleito, approved and difference on the previous base; 3 to 5 hold the same on the current
	 * base; 6 to 9 hold VPL pleito contract, VPL pleito current, VPL approved contract and VPL
	 * approved current.
	 */
	private List<BigDecimal> totaisPleito;

	private StreamedContent downloadFile;
	/**
	 * TRUE only for external users, decided in initView; it forces the filter to all pleitos in
	 * search and routes both navigation methods to the external detail page.
	 */
	private Boolean acessoExterno;
	
	/**
	 * User-level column catalogue built by createColumnsInfo; preferencias is the subset the user
	 * saved, and selPrefs holds the names of that subset for the column selection control.
	 */
	private List<DicionarioPropertyVO> columnsInfo;
	private List<DicionarioPropertyVO> preferencias;
	/**
	 * Merged field configuration of the searched companies, filled by loadPreferenciasEmpresa; a
	 * column configured here and also chosen by the user is shown.
	 */
	private List<DicionarioPropertyVO> preferenciasEmpresa;
	private String[] selPrefs;
	private String[] selPrefsEmpresa;
	/**
	 * Configurable company fields picked in a fixed order by createColumnsEmpresa; a column in
	 * this list is shown only if the company configuration also contains it.
	 */
	private List<DicionarioPropertyVO> columnsInfoEmpresa;
	
	/**
	 * Company ids actually searched; null until the first search, which makes
	 * loadPreferenciasEmpresa fall back to the user's own company.
	 */
	private List<Integer> listEmp;
	private List<PrioridadePleito> prioridades;
	
	private IndiceReajuste indiceReajuste;
	
	@Autowired
	private FiltroPleitoMBean filtroPleito;
	
	/**
	 * TRUE when the company's PLEITO_TIPO_VISAO reference value is exactly "B"; null until
	 * initView or newPleito resolves it.
	 */
	private Boolean visaoBasica;

	public Integer getIdEmpresa() {
		return idEmpresa;
	}

	public void setIdEmpresa(Integer idEmpresa) {
		this.idEmpresa = idEmpresa;
	}

	public List<PleitoResumoVO> getPleitos() {
		return pleitos;
	}

	public void setPleitos(List<PleitoResumoVO> pleitos) {
		this.pleitos = pleitos;
	}

	public List<Object> getPlanoAcao() {
		return planoAcao;
	}

	public void setPlanoAcao(List<Object> planoAcao) {
		this.planoAcao = planoAcao;
	}

	public PleitoResumoVO getPleito() {
		return pleito;
	}

	public void setPleito(PleitoResumoVO pleito) {
		this.pleito = pleito;
	}

	public HistoricoPleito getHistorico() {
		return historico;
	}

	public void setHistorico(HistoricoPleito historico) {
		this.historico = historico;
	}

	public List<NivelAgencia> getNiveisAgencia() {
		return niveisAgencia;
	}

	public void setNiveisAgencia(List<NivelAgencia> niveisAgencia) {
		this.niveisAgencia = niveisAgencia;
	}

	public List<TipoPleito> getTiposPleitos() {
		return tiposPleitos;
	}

	public void setTiposPleitos(List<TipoPleito> tiposPleitos) {
		this.tiposPleitos = tiposPleitos;
	}

	public List<Empresa> getEmpresas() {
		return empresas;
	}

	public BigDecimal getTotalAprovadoAtual() {
		return totalAprovadoAtual;
	}

	public void setTotalAprovadoAtual(BigDecimal totalAprovadoAtual) {
		this.totalAprovadoAtual = totalAprovadoAtual;
	}

	public BigDecimal getTotalOrcamentoAtual() {
		return totalOrcamentoAtual;
	}

	public void setTotalOrcamentoAtual(BigDecimal totalOrcamentoAtual) {
		this.totalOrcamentoAtual = totalOrcamentoAtual;
	}

	public BigDecimal getTotalAprovadoAnterior() {
		return totalAprovadoAnterior;
	}

	public void setTotalAprovadoAnterior(BigDecimal totalAprovadoAnterior) {
		this.totalAprovadoAnterior = totalAprovadoAnterior;
	}

	public BigDecimal getTotalOrcamentoAnterior() {
		return totalOrcamentoAnterior;
	}

	public void setTotalOrcamentoAnterior(BigDecimal totalOrcamentoAnterior) {
		this.totalOrcamentoAnterior = totalOrcamentoAnterior;
	}

	public BigDecimal getTotalDiferencaAnterior() {
		return totalDiferencaAnterior;
	}

	public void setTotalDiferencaAnterior(BigDecimal totalDiferencaAnterior) {
		this.totalDiferencaAnterior = totalDiferencaAnterior;
	}

	public BigDecimal getTotalDiferencaAtual() {
		return totalDiferencaAtual;
	}

	public void setTotalDiferencaAtual(BigDecimal totalDiferencaAtual) {
		this.totalDiferencaAtual = totalDiferencaAtual;
	}

	/**
	 * Returns one slot of totaisPleito formatted with two decimals and digit grouping in the
	 * default locale's symbols (1234.5 gives 1,234.50 under English symbols), or null when search
	 * has not filled the list or the index is past its end.
	 */
	public String getTotaisPleito(Integer idxTotal) {
		if (totaisPleito!=null && !totaisPleito.isEmpty() && totaisPleito.size()>idxTotal) {
			NumberFormat nmf = new DecimalFormat("###,##0.00");
			return nmf.format(totaisPleito.get(idxTotal));
		}
		return null;
	}

	public StreamedContent getDownloadFile() {
		return downloadFile;
	}

	public void setDownloadFile(StreamedContent downloadFile) {
		this.downloadFile = downloadFile;
	}

	public Boolean getAcessoExterno() {
		return acessoExterno;
	}

	public void setAcessoExterno(Boolean acessoExterno) {
		this.acessoExterno = acessoExterno;
	}

	public FiltroPleitoMBean getFiltroPleito() {
		return filtroPleito;
	}

	public void setFiltroPleito(FiltroPleitoMBean filtroPleito) {
		this.filtroPleito = filtroPleito;
	}

	public List<DicionarioPropertyVO> getColumnsInfo() {
		return columnsInfo;
	}

	public List<DicionarioPropertyVO> getPreferencias() {
		return preferencias;
	}

	public String[] getSelPrefs() {
		return selPrefs;
	}

	public void setSelPrefs(String[] selPrefs) {
		this.selPrefs = selPrefs;
	}

	public List<DicionarioPropertyVO> getPreferenciasEmpresa() {
		return preferenciasEmpresa;
	}

	public String[] getSelPrefsEmpresa() {
		return selPrefsEmpresa;
	}

	public void setSelPrefsEmpresa(String[] selPrefsEmpresa) {
		this.selPrefsEmpresa = selPrefsEmpresa;
	}

	public List<DicionarioPropertyVO> getColumnsInfoEmpresa() {
		return columnsInfoEmpresa;
	}

	public List<Integer> getListEmp() {
		return listEmp;
	}

	public void setListEmp(List<Integer> listEmp) {
		this.listEmp = listEmp;
	}

	public List<PrioridadePleito> getPrioridades() {
		return prioridades;
	}

	public void setPrioridades(List<PrioridadePleito> prioridades) {
		this.prioridades = prioridades;
	}

	public IndiceReajuste getIndiceReajuste() {
		return indiceReajuste;
	}

	public Boolean getVisaoBasica() {
		return visaoBasica;
	}

	public void setVisaoBasica(Boolean visaoBasica) {
		this.visaoBasica = visaoBasica;
	}

	/**
	 * Prepares the view once per page load; search and the navigation methods depend on the
	 * idEmpresa, acessoExterno and visaoBasica it sets.
	 */
	public void initView() {
		logger.debug("InitView PleitoGeral...");
		
		idEmpresa = coreMBean.getEmpresaUser().getEmpresa().getId();
		indiceReajuste = coreMBean.getEmpresaUser().getEmpresa().getIndiceReajuste();
		// Set before the try block so search and the navigation methods always find a non-null
		// value to unbox, even if the lookups below fail.
		acessoExterno = Boolean.FALSE;
		
		// Identifica o tipo de visão do cliente
		String visaoTxt = (String)coreService.getRefValueByName(idEmpresa, TipoRefCode.PLEITO_TIPO_VISAO);
		visaoBasica = visaoTxt!=null && visaoTxt.equals("B");
		
		// Order matters: createColumnsInfo iterates preferenciasEmpresa, and loadPreferencias
		// matches names against columnsInfo, so each call needs the list filled by the one before
		// it.
		createColumnsEmpresa();
		loadPreferenciasEmpresa();
		
		createColumnsInfo();
		loadPreferencias();
		
		try {
			if(coreMBean.getUsuario().isExterno()) {
				acessoExterno = Boolean.TRUE;
			}
			// Lookup lists for the filter selectors; a BusinessException from any of them shows an
			// error and ends initialization early.
			niveisAgencia = pleitoService.findNiveisAgencia(idEmpresa, null);
			empresas      = coreService.findEmpresas(null, null);
			tiposPleitos  = pleitoService.findTiposPleitos(null, null);
			prioridades   = pleitoService.findPrioridadesPleitos(idEmpresa, null);
		} catch (BusinessException bizExc) {
			addErrorMessage(null, "Buscando", bizExc);
			logger.error("EJBExc", bizExc);
			return;
		}
		// Reached only when all four lookups succeed, so the filter's user id stays unset after a
		// lookup error.
		filtroPleito.setIdUsuario(coreMBean.getUsuario().getId());
	}
	
	/**
	 * Runs the filtered query, rebuilds the column lists for the companies searched, and
	 * recomputes the totals; without authorization it returns with every field untouched.
	 */
	public void search() {
		if(!hasAuthorization(coreMBean, "Lista Pleitos - Consulta", Boolean.TRUE)) return;
		
		listEmp = new ArrayList<Integer>();
		List<Character> lstStatusExec = new ArrayList<Character>();
		
		// Companies chosen in the filter; when none are chosen the search covers only the user's
		// own company.
		listEmp.addAll(filtroPleito.getEmpresasInt());
		
		if (listEmp.isEmpty()) {
			listEmp.add(idEmpresa);			
		}
		// Only the first character of each selected execution status is sent, so "A" and
		// "Aprovado" both become 'A'.
		if(filtroPleito.getStatusExecucaoCarac()!=null && !filtroPleito.getStatusExecucaoCarac().isEmpty()) {
			for (String itemStatus:filtroPleito.getStatusExecucaoCarac()) {
				lstStatusExec.add(itemStatus.charAt(0));					
			}
		}
		// The flag is written into the filter bean itself, so it stays set for later searches in
		// the same filter.
		if(acessoExterno) {
			filtroPleito.setTodosPleitos(Boolean.TRUE);
		}
				
		try {
			pleitos = pleitoService.findResumoPleitos(listEmp, filtroPleito.getDesPesquisa(), filtroPleito.getDatInicial(),
					                                  filtroPleito.getDatFinal(), filtroPleito.getStatusPleito(), filtroPleito.getSelectedTiposPleitos(),
											          filtroPleito.getSelectedNiveisAg(), filtroPleito.getPrioridadePleito(), filtroPleito.getTipoCaracteristica(),
											          lstStatusExec, filtroPleito.getIndPleitoAprovado(), filtroPleito.getTodosPleitos(),
											          filtroPleito.getNroPleitos(), filtroPleito.getIdUsuario(), visaoBasica, acessoExterno);
			// Columns are rebuilt after the query because listEmp has just changed, and
			// loadPreferenciasEmpresa merges the configuration of exactly those companies.
			createColumnsEmpresa();
			loadPreferenciasEmpresa();
			
			createColumnsInfo();
			loadPreferencias();
			
			logger.debug("pleitos.size="+pleitos.size());
		} catch (BusinessException bizExc) {
			addErrorMessage(null, "Erro buscando pleitos", bizExc);
			logger.error("EJBExc", bizExc);
			// On failure the method returns before the totals block, so the totals from the
			// previous search remain.
			return;
		}
		// Calcular totais
		totalAprovadoAnterior  = BigDecimal.ZERO;
		totalAprovadoAtual     = BigDecimal.ZERO;
		totalOrcamentoAnterior = BigDecimal.ZERO;
		totalOrcamentoAtual    = BigDecimal.ZERO;
		totalDiferencaAnterior = BigDecimal.ZERO;
		totalDiferencaAtual    = BigDecimal.ZERO;
		
		BigDecimal totalVplPleCtr   = BigDecimal.ZERO;
		BigDecimal totalVplPleAtual = BigDecimal.ZERO;
		BigDecimal totalVplAproCtr  = BigDecimal.ZERO;
		BigDecimal totalVplAproAtual = BigDecimal.ZERO;
		
		// The list is cleared and refilled with ten nulls so every index 0 to 9 exists before set
		// is called; set on a shorter list would throw.
		if(totaisPleito==null) {
			totaisPleito = new ArrayList<BigDecimal>(10);
		}
		totaisPleito.clear();
		for(int i=0; i<10; i++) totaisPleito.add(null);
		
		// Each money field is summed separately; with two rows whose current approved values are
		// 100.00 and null, totalAprovadoAtual ends as 100.00.
		for (PleitoResumoVO itemPle:pleitos) {
			if(itemPle.getValAprovadoBaseAnterior()!=null) {
				totalAprovadoAnterior=totalAprovadoAnterior.add(itemPle.getValAprovadoBaseAnterior());		
			}		
			if(itemPle.getValAprovadoBaseAtual()!=null) {
				totalAprovadoAtual=totalAprovadoAtual.add(itemPle.getValAprovadoBaseAtual());		
			}		
			if(itemPle.getValPleitoBaseAnterior()!=null) {
				totalOrcamentoAnterior=totalOrcamentoAnterior.add(itemPle.getValPleitoBaseAnterior());		
			}		
			if(itemPle.getValPleitoBaseAtual()!=null) {
				totalOrcamentoAtual=totalOrcamentoAtual.add(itemPle.getValPleitoBaseAtual());		
			}		
			if(itemPle.getValDiferencaAnterior()!=null) {
				totalDiferencaAnterior=totalDiferencaAnterior.add(itemPle.getValDiferencaAnterior());		
			}		
			if(itemPle.getValDiferencaAtual()!=null) {
				totalDiferencaAtual=totalDiferencaAtual.add(itemPle.getValDiferencaAtual());		
			}		
			if(itemPle.getValVplPleitoContrato()!=null) {
				totalVplPleCtr = totalVplPleCtr.add(itemPle.getValVplPleitoContrato());
			}
			if(itemPle.getValVplPleitoAtual()!=null) {
				totalVplPleAtual = totalVplPleAtual.add(itemPle.getValVplPleitoAtual());
			}
			if(itemPle.getValVplAprovadoContrato()!=null) {
				totalVplAproCtr = totalVplAproCtr.add(itemPle.getValVplAprovadoContrato());
			}
			if(itemPle.getValVplAprovadoAtual()!=null) {
				totalVplAproAtual = totalVplAproAtual.add(itemPle.getValVplAprovadoAtual());
			}
		}
		// Copies the ten sums into their fixed slots; the slot order is what getTotaisPleito
		// callers and the Excel export rely on.
		if (totalOrcamentoAnterior != null) {
			totaisPleito.set(0, totalOrcamentoAnterior);		
		}
		if (totalAprovadoAnterior != null) {
			totaisPleito.set(1, totalAprovadoAnterior);		
		}
		if (totalDiferencaAnterior != null) {
			totaisPleito.set(2, totalDiferencaAnterior);		
		}
		if (totalOrcamentoAtual != null) {
			totaisPleito.set(3, totalOrcamentoAtual);		
		}
		if (totalAprovadoAtual != null) {
			totaisPleito.set(4, totalAprovadoAtual);		
		}
		if (totalDiferencaAtual != null) {
			totaisPleito.set(5, totalDiferencaAtual);		
		}
		if (totalVplPleCtr != null) {
			totaisPleito.set(6, totalVplPleCtr);
		}
		if (totalVplPleAtual != null) {
			totaisPleito.set(7, totalVplPleAtual);
		}
		if (totalVplAproCtr != null) {
			totaisPleito.set(8, totalVplAproCtr);
		}
		if (totalVplAproAtual != null) {
			totaisPleito.set(9, totalVplAproAtual);
		}
	}
	
	/**
	 * Opens the selected pleito for editing; request parameters win over the selected row, and
	 * both ids must be present or the method returns null, which keeps the current view.
	 */
	public String editPleito() {
		Integer idPleito = null;
		Integer idEmpresa = null;
		
		Map<String, String> params = getFacesCtx().getExternalContext().getRequestParameterMap();
		// Both parameters are needed to use the request; with only one present the selected row is
		// used, and pleito must then be set.
		if(params.get("idPleito")!=null && params.get("idEmpresa")!=null) {
			idPleito  = Integer.valueOf(params.get("idPleito"));
			idEmpresa = Integer.valueOf(params.get("idEmpresa"));
		} else {
			idPleito  = pleito.getIdPleito();
			idEmpresa = pleito.getIdEmpresa();
		}
		if (idEmpresa != null && idPleito != null) {
			StringBuilder page = new StringBuilder();
			page.append("/pages/pleitos/");
			if (!acessoExterno) {
				// Identifica o tipo de visão do cliente
				String visaoTxt = (String)coreService.getRefValueByName(this.idEmpresa, TipoRefCode.PLEITO_TIPO_VISAO);
				boolean visaoBasica = visaoTxt!=null && visaoTxt.equals("B");
				
				if(!visaoBasica) {
					page.append("fichaPleitoEdit.faces");					
				} else {
					page.append("fichaPleitoBasica.faces");					
				}
			} else {
				page.append("fichaExterno.faces");
			}
			// For company 2 and pleito 15 in full view the outcome is
			// /pages/pleitos/fichaPleitoEdit.faces?idEmpresa=2&idPleito=15&faces-redirect=true.
			page.append("?idEmpresa=").append(idEmpresa);
			page.append("&idPleito=").append(idPleito);
			page.append("&faces-redirect=true");
			return page.toString();
		}
		return null;
	}
	
	/**
	 * Same routing as editPleito, but the selected row wins over the request parameters, and the
	 * parameters are read only when no row is selected.
	 */
	public String visualizarPleito() {
		Integer idPleito = null;
		Integer idEmpresa = null;
		if(pleito!=null) {
			idPleito  = pleito.getIdPleito();
			idEmpresa = pleito.getIdEmpresa();
		} else {
			// Vindo pela URL
			Map<String, String> params = getFacesCtx().getExternalContext().getRequestParameterMap();
			idPleito  = Integer.valueOf(params.get("idPleito"));
			idEmpresa = Integer.valueOf(params.get("idEmpresa"));
		}
		// Internal users get the full or basic page by the company view type even when the ids are
		// null, since the null check below applies only to external users.
		if (!acessoExterno) {
			// Identifica o tipo de visão do cliente
			String visaoTxt = (String)coreService.getRefValueByName(this.idEmpresa, TipoRefCode.PLEITO_TIPO_VISAO);
			boolean visaoBasica = visaoTxt!=null && visaoTxt.equals("B");
			if(!visaoBasica) {
				return String.format("/pages/pleitos/fichaPleitoEdit.faces?faces-redirect=true&idEmpresa=%d&idPleito=%d",
						idEmpresa, idPleito);				
			} else {
				return String.format("/pages/pleitos/fichaPleitoBasica.faces?faces-redirect=true&idEmpresa=%d&idPleito=%d",
						idEmpresa, idPleito);				
			}
		} else {
			if (idEmpresa != null && idPleito != null && acessoExterno) {
				return String.format("/pages/pleitos/fichaExterno.faces?faces-redirect=true&idEmpresa=%d&idPleito=%d",
						idEmpresa, idPleito);
			}			
		}
		return null;
	}
	
	/**
	 * Deletes the selected pleito after an authorization check and a selection check, then
	 * refreshes the list.
	 */
	public void removePleito() {
		if (!hasAuthorization(coreMBean, "Lista Pleitos - Remover pleito", Boolean.FALSE)) return;
		
		if (pleito == null) {
			addErrorMessage(null, "Pleitos", "É necessário selecionar um pleito para esta operação.");
			return;
		}
		try {
			logger.debug("Removendo Pleito {}", pleito.getSequencia());
			// The company's repository path, the pleito's sigla, the user id and the external IP
			// are passed on to the service along with the two ids.
			String resourcePath = coreService.getRepoPath(pleito.getIdEmpresa());
			if(pleitoService.removePleito(pleito.getIdPleito(), pleito.getIdEmpresa(), resourcePath, pleito.getSigla(), 
					                       coreMBean.getUsuario().getId(), getIPExterno())) {
				addFlashMessage("growl", "Excluindo Ficha", "Ficha excluida com sucesso.");
				// search runs only when the service reports success, so the grid and totals show
				// the state after removal; a false result shows no message.
				search();
			}
		} catch (BusinessException bizExc) {
			addErrorMessage(null, "Erro Excluindo", bizExc);
			logger.error("EJBExc", bizExc);
			return;
		}
	}
	
	/**
	 * Loads the latest history entry of the pleito named by the idPleito and idEmpresa request
	 * parameters, for display in a dialog.
	 */
	public void prepareObservacao() {
		historico = new HistoricoPleito();
		
		Integer idPleito  = null;
		Integer idEmpresa = null;
		Map<String, String> params = getFacesCtx().getExternalContext().getRequestParameterMap();
		idPleito  = Integer.valueOf(params.get("idPleito"));
		idEmpresa = Integer.valueOf(params.get("idEmpresa"));
		historico.getId().setIdEmpresa(idEmpresa);
		historico.getId().setIdPleito(idPleito);
		// If the lookup throws, historico keeps the blank record built above, carrying the two
		// ids.
		try {
			historico = this.pleitoService.getUltimoHistoricoByPleito(idPleito, idEmpresa);
		} catch (BusinessException bizExc) {
			addErrorMessage(null, "Erro Buscando", bizExc);
			logger.error("EJBExc", bizExc);
			return;
		}
	}

	/**
	 * Builds the Excel file from the current result, totals and column lists, and stores it in
	 * downloadFile; returning null keeps the user on the page.
	 */
	public String exportXLS() {
		logger.debug("Gerando exportação da lista de pleitos");
		
		// The export receives its own ArrayList copy of the company columns.
		ArrayList<DicionarioPropertyVO> columnsEmpresa = new ArrayList<>();
		
		for(DicionarioPropertyVO infos : columnsInfoEmpresa ) {
			columnsEmpresa.add(infos);
		}
		
		Empresa parEmpresa = null;
		
		// The adjustment index is taken from the entry in the loaded company list whose id equals
		// the user's company, compared with Objects.equals so Integer identity does not matter.
		for(Empresa itemEmpresa: empresas) {
			if(Objects.equals(itemEmpresa.getId(), this.idEmpresa)) {
				parEmpresa = itemEmpresa;
				break;
			}
		}
		
		// The same lists that drive the on-screen grid are passed in, so the file shows the
		// columns the user sees.
		byte[] bytes = new ConsultaPleitoExcel().executeXLS(parEmpresa.getIndiceReajuste(), pleitos, totaisPleito, preferencias, preferenciasEmpresa, columnsEmpresa);
		
		// With no bytes, downloadFile keeps its previous content.
		if (bytes != null && bytes.length > 0) {
			logger.debug("Escrevendo response stream");
				
			String empresa = null;
			for(Empresa itemEmpresa: empresas) {
				if(Objects.equals(itemEmpresa.getId(), this.idEmpresa)) { 
					empresa = itemEmpresa.getRazaoSocial();
					break;
				}
			}
			
			// The stream supplier opens a new ByteArrayInputStream over the same bytes on each
			// call, so the content can be read more than once; the file name carries the company's
			// razão social.
			this.downloadFile = DefaultStreamedContent.builder()
														.contentType("application/excel")
		                                                .name(String.format("Listagem de Pleitos - %s.xlsx", empresa))
		                                                .contentLength((long) bytes.length)
		                                                .stream(()->new ByteArrayInputStream(bytes))
		                                                .build();
			return null;
		}
		return null;
	}
	
	/**
	 * Empties the grid and resets the filter bean; the totals and column lists keep their last
	 * values until the next search.
	 */
	public void limpaFiltro() {
		pleitos = new ArrayList<PleitoResumoVO>();
		filtroPleito.clean();
	}
	
	/**
	 * Rebuilds columnsInfoEmpresa from the field configuration of the filtered companies, keeping
	 * only the configured keys in the fixed order below.
	 */
	private void createColumnsEmpresa() {
		columnsInfoEmpresa = new ArrayList<>();
		
		List<Integer>filtroEmpresas = filtroPleito.getEmpresasInt();

		// The list returned by the filter gets the user's company added when empty, so the
		// configuration lookup always has at least one company.
		if(filtroEmpresas.isEmpty()) {
			filtroEmpresas.add(this.idEmpresa);
		}
		
		// The configuration is a map keyed by field name; keys missing from it are skipped, so a
		// company that configures nothing yields an empty list.
		Map<String, DicionarioPropertyVO> camposBase = coreService.findConfiguracaoCampos(filtroEmpresas, TipoModulo.PLEITOS);

		if(camposBase.containsKey("prioridade")) {
			columnsInfoEmpresa.add(camposBase.get("prioridade"));
		}
		
		if(camposBase.containsKey("itemContrato")) {
			columnsInfoEmpresa.add(camposBase.get("itemContrato"));
		}

		if(camposBase.containsKey("descricao")) {
			columnsInfoEmpresa.add(camposBase.get("descricao"));
		}
		
		if(camposBase.containsKey("statusPleito")) {
			columnsInfoEmpresa.add(camposBase.get("statusPleito"));
		}
		
		if(camposBase.containsKey("nroProtocolo")) {
			columnsInfoEmpresa.add(camposBase.get("nroProtocolo"));
		}
		
		if(camposBase.containsKey("areaInteressada")) {
			columnsInfoEmpresa.add(camposBase.get("areaInteressada"));
		}
		
		if(camposBase.containsKey("areaResponsavel")) {
			columnsInfoEmpresa.add(camposBase.get("areaResponsavel"));
		}
		
		if(camposBase.containsKey("dataInicial")) {
			columnsInfoEmpresa.add(camposBase.get("dataInicial"));
		}
		
		if(camposBase.containsKey("statusAgencia")) {
			columnsInfoEmpresa.add(camposBase.get("statusAgencia"));
		}
		
		if(camposBase.containsKey("possibilidadeAdministrativa")) {
			columnsInfoEmpresa.add(camposBase.get("possibilidadeAdministrativa"));
		}
		
		if(camposBase.containsKey("possibilidadeJuridica")) {
			columnsInfoEmpresa.add(camposBase.get("possibilidadeJuridica"));
		}
		
		if(camposBase.containsKey("valVplPleitoContrato")) {
			columnsInfoEmpresa.add(camposBase.get("valVplPleitoContrato"));
		}
		
		if(camposBase.containsKey("valVplAprovadoContrato")) {
			columnsInfoEmpresa.add(camposBase.get("valVplAprovadoContrato"));
		}
				
		if(camposBase.containsKey("valVplPleitoAtual")) {
			columnsInfoEmpresa.add(camposBase.get("valVplPleitoAtual"));
		}
		
		if(camposBase.containsKey("valVplAprovadoAtual")) {
			columnsInfoEmpresa.add(camposBase.get("valVplAprovadoAtual"));
		}
		
		if(camposBase.containsKey("anoBaseTarifa")) {
			columnsInfoEmpresa.add(camposBase.get("anoBaseTarifa"));
		}
		
		if(camposBase.containsKey("diasConcessao")) {
			columnsInfoEmpresa.add(camposBase.get("diasConcessao"));
		}
		
		if(camposBase.containsKey("tipoDesequilibrio")) {
			columnsInfoEmpresa.add(camposBase.get("tipoDesequilibrio"));		
		}

	}
	
	/**
	 * Rebuilds the full column catalogue: fixed columns are always added, and each
	 * company-configurable column is inserted at its fixed position only when preferenciasEmpresa
	 * has an entry with that name.
	 */
	private void createColumnsInfo() {
		columnsInfo = new ArrayList<>();
		
		/* Ficha */
		columnsInfo.add(new DicionarioPropertyVO("Ficha", "ficha", "Dados"));

		HashMap<String, DicionarioPropertyVO> mapPrefsEmp = new HashMap<>();
		
		// Indexes the company configuration by name; preferenciasEmpresa must already be loaded,
		// and a duplicate name keeps the last entry.
		for(DicionarioPropertyVO prefEmp: preferenciasEmpresa) {
			mapPrefsEmp.put(prefEmp.getName(), prefEmp);		
		}
		
		/* Prioridade */
		if(mapPrefsEmp.containsKey("prioridade")) {
			columnsInfo.add(mapPrefsEmp.get("prioridade"));
		}

		// The third argument is the header category used by getColspan, such as Dados, Valores,
		// Status or Relação.
		columnsInfo.add(new DicionarioPropertyVO("Inv/Cop","invCop", "Dados"));
		columnsInfo.add(new DicionarioPropertyVO("Nível", "nivel", "Dados"));
		columnsInfo.add(new DicionarioPropertyVO("Pleito", "pleito", "Dados"));
		
		// Names such as itemPer here are looked up as written; an entry is added only if the
		// configuration uses that exact key.
		if(mapPrefsEmp.containsKey("itemPer")) {
			columnsInfo.add(mapPrefsEmp.get("itemPer"));
		}
		
		if(mapPrefsEmp.containsKey("descricao")) {
			columnsInfo.add(mapPrefsEmp.get("descricao"));
		}
	
		/* Execucao */
		if(mapPrefsEmp.containsKey("execucao")) {
			columnsInfo.add(mapPrefsEmp.get("execucao"));
		}
		
		columnsInfo.add(new DicionarioPropertyVO("R$ Pleito", "valPleito", "Valores"));
		columnsInfo.add(new DicionarioPropertyVO("R$ Aprovado", "valAprovado", "Valores"));
		columnsInfo.add(new DicionarioPropertyVO("R$ Diferença", "valDiferenca", "Valores"));
		columnsInfo.add(new DicionarioPropertyVO("Status Pleito", "statusPleito", "Status"));
		// A configured execucao entry and this fixed one can both be present, so a saved
		// preference named execucao matches two columns.
		columnsInfo.add(new DicionarioPropertyVO("Execução", "execucao", "Status"));
		columnsInfo.add(new DicionarioPropertyVO("Data Relação Pleitos", "datRelPleitos", "Relação"));
		columnsInfo.add(new DicionarioPropertyVO("Plano Ação", "planoAcao", "Relação"));
		columnsInfo.add(new DicionarioPropertyVO("Responsável", "responsavel", "Dados"));
		
		
		if(mapPrefsEmp.containsKey("nroProtocolo")) {
			columnsInfo.add(mapPrefsEmp.get("nroProtocolo"));
		}

		if(mapPrefsEmp.containsKey("areaInteressada")) {
			columnsInfo.add(mapPrefsEmp.get("areaInteressada"));
		}
		
		columnsInfo.add(new DicionarioPropertyVO("Nº Protocolo Agência", "nroProtocoloAgencia", "Dados"));
		columnsInfo.add(new DicionarioPropertyVO("Nº Protocolo", "nroProtocolo", "Dados"));
				
		if(mapPrefsEmp.containsKey("areaResponsavel")) {
			columnsInfo.add(mapPrefsEmp.get("areaResponsavel"));
		}
		
		if(mapPrefsEmp.containsKey("dataInicial")) {
			columnsInfo.add(mapPrefsEmp.get("dataInicial"));
		}

		if(mapPrefsEmp.containsKey("statusAgencia")) {
			columnsInfo.add(mapPrefsEmp.get("statusAgencia"));
		}
		
		if(mapPrefsEmp.containsKey("possibilidadeAdministrativa")) {
			columnsInfo.add(mapPrefsEmp.get("possibilidadeAdministrativa"));
		}

		if(mapPrefsEmp.containsKey("possibilidadeJuridica")) {
			columnsInfo.add(mapPrefsEmp.get("possibilidadeJuridica"));
		}
		
		if(mapPrefsEmp.containsKey("valVplPleitoContrato")) {
			columnsInfo.add(mapPrefsEmp.get("valVplPleitoContrato"));
		}
		
		if(mapPrefsEmp.containsKey("valVplPleitoAtual")) {
			columnsInfo.add(mapPrefsEmp.get("valVplPleitoAtual"));
		}
		
		if(mapPrefsEmp.containsKey("valVplAprovadoContrato")) {
			columnsInfo.add(mapPrefsEmp.get("valVplAprovadoContrato"));
		}

		if(mapPrefsEmp.containsKey("valVplAprovadoAtual")) {
			columnsInfo.add(mapPrefsEmp.get("valVplAprovadoAtual"));
		}
		
		columnsInfo.add(new DicionarioPropertyVO("Percentual Impacto Tarifa", "perImpactoTarifa", "Dados"));
		columnsInfo.add(new DicionarioPropertyVO("Valor Impacto Tarifa", "valImpactoTarifa", "Dados"));
	
		
		if(mapPrefsEmp.containsKey("anoBaseTarifa")) {
			columnsInfo.add(mapPrefsEmp.get("anoBaseTarifa"));
		}
		
		if(mapPrefsEmp.containsKey("diasConcessao")) {
			columnsInfo.add(mapPrefsEmp.get("diasConcessao"));
		}
		
		if(mapPrefsEmp.containsKey("tipoDesequilibrio")) {
			columnsInfo.add(mapPrefsEmp.get("tipoDesequilibrio"));
		}
		
		if(mapPrefsEmp.containsKey("documentoFatoGerador")) {
			columnsInfo.add(mapPrefsEmp.get("documentoFatoGerador"));
		}

		if(mapPrefsEmp.containsKey("dataFatoGerador")) {
			columnsInfo.add(mapPrefsEmp.get("dataFatoGerador"));
		}
		
		if(mapPrefsEmp.containsKey("formalizacaoDesequilibrio")) {
			columnsInfo.add(mapPrefsEmp.get("formalizacaoDesequilibrio"));
		}

		if(mapPrefsEmp.containsKey("datFormalizacaoDesequilibrio")) {
			columnsInfo.add(mapPrefsEmp.get("datFormalizacaoDesequilibrio"));
		}

		if(mapPrefsEmp.containsKey("processoAdministrativo")) {
			columnsInfo.add(mapPrefsEmp.get("processoAdministrativo"));
		}

		if(mapPrefsEmp.containsKey("deliberacaoDiretoria")) {
			columnsInfo.add(mapPrefsEmp.get("deliberacaoDiretoria"));
		}

		if(mapPrefsEmp.containsKey("dataDeliberacaoDiretoria")) {
			columnsInfo.add(mapPrefsEmp.get("dataDeliberacaoDiretoria"));
		}

		if(mapPrefsEmp.containsKey("documentoPedidoRecurso")) {
			columnsInfo.add(mapPrefsEmp.get("documentoPedidoRecurso"));
		}
		
		if(mapPrefsEmp.containsKey("dataPedidoRecurso")) {
			columnsInfo.add(mapPrefsEmp.get("dataPedidoRecurso"));
		}
		
		if(mapPrefsEmp.containsKey("dataDeliberacaoFinalDiretoria")) {
			columnsInfo.add(mapPrefsEmp.get("dataDeliberacaoFinalDiretoria"));
		}
		
		if(mapPrefsEmp.containsKey("processoJudicialArbitragem")) {
			columnsInfo.add(mapPrefsEmp.get("processoJudicialArbitragem"));
		}
		
		if(mapPrefsEmp.containsKey("valTir")) {
			columnsInfo.add(mapPrefsEmp.get("valTir"));
		}
		
		if(mapPrefsEmp.containsKey("dataBaseContrto")) {
			columnsInfo.add(mapPrefsEmp.get("dataBaseContrto"));
		}
		
		if(mapPrefsEmp.containsKey("valorEnvolvido")) {
			columnsInfo.add(mapPrefsEmp.get("valorEnvolvido"));
		}
		
		if(mapPrefsEmp.containsKey("passivoAtivo")) {
			columnsInfo.add(mapPrefsEmp.get("passivoAtivo"));
		}
		
		if(mapPrefsEmp.containsKey("expectativaConclusao")) {
			columnsInfo.add(mapPrefsEmp.get("expectativaConclusao"));
		}
		
	}

	/**
	 * Decides whether a column is shown: user preferences missing means show everything; otherwise
	 * the column must be in the user's preferences and either in the company configuration or not
	 * a company-configurable column. Names are compared ignoring case.
	 */
	public Boolean hasColumn(String colName) {
		if (colName==null || colName.isEmpty()) return false;
		
		// With no user preferences every named column counts as visible.
		if(preferencias==null || preferencias.isEmpty()) return true;
		
		boolean foundPrefEmp = false;
		boolean foundPref = false;
		boolean foundColInfo = false;
		
		for(DicionarioPropertyVO itePref: preferenciasEmpresa) {
			if(itePref.getName().equalsIgnoreCase(colName)) {
				foundPrefEmp = true;
			}
		}

		for(DicionarioPropertyVO itePref: preferencias) {
			if(itePref.getName().equalsIgnoreCase(colName)) {
				foundPref = true;
			}
		}
		
		for(DicionarioPropertyVO itePref: columnsInfoEmpresa) {
			if(itePref.getName().equalsIgnoreCase(colName)) {
				foundColInfo = true;
			}
		}
		

		// For example, invCop is not in columnsInfoEmpresa, so it is shown whenever the user chose
		// it, while prioridade also needs a company configuration entry.
		if(foundPrefEmp && foundPref) {
			return true;
		} else {
			if(!foundColInfo && foundPref) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Counts how many of the semicolon-separated names pass the same rule as hasColumn, for a
	 * header colspan; "valPleito;valAprovado;invCop" with all three chosen and none
	 * company-configurable gives 3.
	 */
	public Integer hasColumns(String coluna) {
		if(coluna==null || coluna.isEmpty()) return 0;
		
		// Unlike hasColumn, missing user preferences give 0 here, not a full count.
		if(preferencias==null || preferencias.isEmpty()) return 0;
		
		int colspan = 0;
		
		for(String colName: coluna.split(";")) {
		
			boolean foundPrefEmp = false;
			boolean foundPref = false;
			boolean foundColInfo = false;
			
			for(DicionarioPropertyVO itePref: preferenciasEmpresa) {
				if(itePref.getName().equalsIgnoreCase(colName)) {
					foundPrefEmp = true;
				}
			}
	
			for(DicionarioPropertyVO itePref: preferencias) {
				if(itePref.getName().equalsIgnoreCase(colName)) {
					foundPref = true;
				}
			}
			
			for(DicionarioPropertyVO itePref: columnsInfoEmpresa) {
				if(itePref.getName().equalsIgnoreCase(colName)) {
					foundColInfo = true;
				}
			}		
	
			if(foundPrefEmp && foundPref) {
				colspan++;
			} else {
				if(!foundColInfo && foundPref) {
					colspan++;
				}
			}
			
		}
		return colspan;
	}
	
	/**
	 * Counts the columns of one header category that have no group, pass the visibility rule, and
	 * appear in selPrefs; list membership uses contains, and the selPrefs match is exact and
	 * case-sensitive.
	 */
	public Integer getColspan(String category) {
		if(category==null) return 0;

		if(columnsInfo==null) return 0;
		
		int count = 0;
		
		for(DicionarioPropertyVO colInfo: columnsInfo) {
			if(colInfo.getCategory()!=null && colInfo.getCategory().equalsIgnoreCase(category) && colInfo.getGroup()==null) {
				if(preferenciasEmpresa.contains(colInfo) && preferencias.contains(colInfo)) {
					if(this.selPrefs!=null && this.selPrefs.length>0) {
						// Every equal entry in selPrefs adds one, so a name listed twice counts
						// twice.
						for(String selCol : this.selPrefs) {
							if(selCol.equals(colInfo.getName())) {
								count++;
							}
						}
					}
				} else {
					if(!columnsInfoEmpresa.contains(colInfo) && preferencias.contains(colInfo)) {
						if(this.selPrefs!=null && this.selPrefs.length>0) {
							for(String selCol : this.selPrefs) {
								if(selCol.equals(colInfo.getName())) {
									count++;
								}
							}
						}
					}
				}
			}
		}
		return count;
	}
	
	/**
	 * Saves the selected column names as one semicolon-joined string, such as "ficha;valPleito"
	 * from {"ficha", "valPleito"}, under the CONSULTA_PLEITO_PREFERENCIAS type with the name
	 * Padrão.
	 */
	public void savePreferencias() {
		StringBuilder preferencia = new StringBuilder();
		
		for (String pref:selPrefs) {
			if(preferencia.length()>0) preferencia.append(";");
			preferencia.append(pref);			
		}
		try {
			coreService.savePreferencia(this.coreMBean.getEmpresaUser().getId().getIdEmpresa(),
										this.coreMBean.getUsuario().getId(),
										"CONSULTA_PLEITO_PREFERENCIAS", "Padrão", preferencia.toString());
			// Reloads the preferences and reruns search so the grid, spans and totals reflect the
			// new choice at once.
			loadPreferencias();
			search();
		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Salvando", bizExc);
		}
	}

	/*
	 * Load preferências do usuário logado
	 */
	private void loadPreferencias() {
		logger.debug("Load preferências...");
		// Only the first stored preference of the type is used.
		List<UsuarioPreferencia> usrPref = coreService.findPreferenciasByTipo(this.coreMBean.getUsuario().getId(), 
				                                                              "CONSULTA_PLEITO_PREFERENCIAS", null);
		preferencias = new ArrayList<>();
		
		// Result order follows the stored string, not columnsInfo; names not in columnsInfo are
		// dropped, and a name that matches two catalogue entries adds both.
		if(usrPref!=null && !usrPref.isEmpty() && usrPref.get(0).getPreferencia()!=null && !usrPref.get(0).getPreferencia().isEmpty()) {
			String[] prefRows = usrPref.get(0).getPreferencia().split(";");
			
			for(String prefItem : prefRows) {
				for (DicionarioPropertyVO colInfo: columnsInfo) {
					if(colInfo.getName().equals(prefItem)) {
						preferencias.add(colInfo);
					}
				}
			}
		}
		
		// When nothing was stored or nothing matched, every catalogue column becomes selected.
		if(columnsInfo!=null && preferencias.isEmpty()) {
			 for (DicionarioPropertyVO colInfo: columnsInfo) {
				 preferencias.add(colInfo);
			 }
		}
		
		// selPrefs is rebuilt to mirror preferencias name by name, so the selection control and
		// hasColumn agree.
		int idxSel = 0;
		selPrefs = new String[preferencias.size()];
		for (DicionarioPropertyVO selPref: preferencias) {
			selPrefs[idxSel++] = selPref.getName();
		}
	}

	/*
	 * Empresa
	 */
	private void loadPreferenciasEmpresa() {
		// Builds the company configuration list; before any search it uses the user's company,
		// afterwards each company in listEmp, and a key set by a later company replaces the same
		// key from an earlier one.
		logger.debug("Load Preferências Empresa...");
		Map<String, DicionarioPropertyVO> usrPref = new HashMap<>();
		
		if(listEmp!=null) {
			for (Integer emp : listEmp) {
				Map<String, DicionarioPropertyVO> configData = coreService.findConfiguracaoCampos(emp, TipoModulo.PLEITOS);
				if(configData!=null) {
					usrPref.putAll(configData);
				}
			}
		} else {
			// Without listEmp the service's map is used as returned, and it may be null, which the
			// check below handles.
			usrPref = coreService.findConfiguracaoCampos(this.coreMBean.getEmpresaUser().getEmpresa().getId(), TipoModulo.PLEITOS);
		}
		// When the configuration is empty or null, the fallback to columnsInfoEmpresa means
		// createColumnsEmpresa has to run before this method.
		preferenciasEmpresa = new ArrayList<>();
		
		if(usrPref!=null && !usrPref.isEmpty()) {
			// Entries come in the map's iteration order, which a HashMap does not fix.
			for(DicionarioPropertyVO prefInfo: usrPref.values()) {
				preferenciasEmpresa.add(prefInfo);
			}
		} else { // Usa default columnsInfoEmpresa (preferencias base do código)
			if(columnsInfoEmpresa!=null) {
				for(DicionarioPropertyVO colInfo: columnsInfoEmpresa) {
					preferenciasEmpresa.add(colInfo);
				}				
			}
		}
		int idxSel = 0;
		selPrefsEmpresa = new String[preferenciasEmpresa.size()];
		for (DicionarioPropertyVO selPref: preferenciasEmpresa) {
			selPrefsEmpresa[idxSel++] = selPref.getName();
		}
	}
	
	/**
	 * Turns the pleito's semicolon-separated area ids into display text: with one id the area
	 * description, with several the siglas joined by " / "; "3;7" with both areas found gives "S3
	 * / S7" when their siglas are S3 and S7.
	 */
	public String getAreasResponsaveis(PleitoResumoVO plt) {
		if(plt!=null && plt.getNroAreaResponsavel() !=null) {
			StringBuilder output = new StringBuilder();
			String[] campos = null;
			List<String> listCampos = new ArrayList<String>();
			List<Integer> idsArea = new ArrayList<Integer>();

			listCampos.add(plt.getNroAreaResponsavel());
			
			// The list holds only this one string, so campos ends as its split.
			for(String cmp: listCampos) { 
				campos = cmp.toString().split(";");
			}
			
			// Empty pieces such as the tail of "5;" are skipped, leaving one id and the
			// description form; a non-numeric piece makes Integer.valueOf throw
			// NumberFormatException.
			for(String item : campos) {
				if(item == null || item.isEmpty()) continue;
				idsArea.add(Integer.valueOf(item));
			}

			int idx = 0;
			for (Integer id: idsArea) {
				 EmpresaArea area = cadastroService.getAreaById(id);
				 // An area that is not found adds no sigla; idx counts only found areas and
				 // decides whether a separator follows.
				 if(idsArea.size()>1) {
					 if(area!=null) { 
						 output.append(area.getSigla());
						 idx++;
					 }
					 if(output.length()>0 && idx<idsArea.size()) output.append(" / ");
				 }
				 if (idsArea.size()==1 && area!=null) {
					 output.append(area.getDescricao());
				 }
			}
			return output.toString();
		} else return null;
	}
	
	/**
	 * Returns the label of the user-preference column whose name matches ignoring case; null for
	 * an empty name or no preferences, and the name itself when no column matches.
	 */
	public String getFieldLabel(String fieldName) {
		if (fieldName==null || fieldName.isEmpty()) return null;
		
		if(preferencias==null || preferencias.isEmpty()) return null;
		
		for(DicionarioPropertyVO itemDic: preferencias) {
			if(itemDic.getName().equalsIgnoreCase(fieldName)) {
				return itemDic.getLabel();
			}
		}
		return fieldName; // Default
	}
	
	/**
	 * Opens the detail page for a new pleito, with no ids in the outcome; it resolves the company
	 * and view type itself when initView has not set them.
	 */
	public String newPleito() {
		StringBuilder page = new StringBuilder();
		page.append("/pages/pleitos/");
		
		if(this.idEmpresa==null) {
			this.idEmpresa = coreMBean.getEmpresaUser().getEmpresa().getId();
		}
		
		// A value already set by initView is reused, so no reference lookup happens in that case.
		if (visaoBasica==null) {
			// Identifica o tipo de visão do cliente
			String visaoTxt = (String) coreService.getRefValueByName(this.idEmpresa, TipoRefCode.PLEITO_TIPO_VISAO);
			this.visaoBasica = visaoTxt != null && visaoTxt.equals("B");
		}
		
		if(!visaoBasica) {
			page.append("fichaPleitoEdit.faces");					
		} else {
			page.append("fichaPleitoBasica.faces");					
		}
		
		// With the full view this gives /pages/pleitos/fichaPleitoEdit.faces?faces-redirect=true.
		page.append("?faces-redirect=true");
		
		return page.toString();
	}
	
}
