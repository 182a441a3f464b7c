/*
 * Backs a view-scoped page that lists correspondences awaiting protocol so the logged-in user can
 * sign them. initView checks the access permission, loads the company and area lists, sets a
 * default three-month date window and then builds a lazy data model whose load method queries the
 * correspondence service. The bean and the anonymous model share one filter object, so values the
 * page binds through getFiltroMBean reach the query. search only clears the filter's cleared flag,
 * which lets the next load run the query. Until initView succeeds, the model stays null.
 */
package br.com.galmetec.gesconsys.actions.correspondencia;

import br.com.galmetec.gesconsys.actions.core.BaseMBean;
import br.com.galmetec.gesconsys.actions.core.CoreMBean;
import br.com.galmetec.gesconsys.beans.core.KeyValue;
import br.com.galmetec.gesconsys.beans.correspondencia.Correspondencia;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaAssinador;
import br.com.galmetec.gesconsys.beans.correspondencia.FiltroCorrespondenciaVO;
import br.com.galmetec.gesconsys.beans.correspondencia.TipoAprovacaoCorrespondencia;
import br.com.galmetec.gesconsys.beans.correspondencia.TipoStatusCorrespondencia;
import br.com.galmetec.gesconsys.beans.geral.Empresa;
import br.com.galmetec.gesconsys.beans.geral.EmpresaArea;
import br.com.galmetec.gesconsys.beans.geral.Entidade;
import br.com.galmetec.gesconsys.business.CoreService;
import br.com.galmetec.gesconsys.business.services.CadastroService;
import br.com.galmetec.gesconsys.business.services.CorrespondenciaService;
import br.com.galmetec.gesconsys.exceptions.BusinessException;
import br.com.galmetec.gesconsys.vos.CorrespondenciaProjection;

import jakarta.faces.context.ExternalContext;
import jakarta.faces.view.ViewScoped;
import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.io.Serializable;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.primefaces.PrimeFaces;
import org.primefaces.model.FilterMeta;
import org.primefaces.model.SortMeta;
import org.primefaces.model.SortOrder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.stereotype.Component;

@Component("assinarCorrespondenciasMBean")
@ViewScoped
public class AssinarCorrespondenciasMBean extends BaseMBean implements Serializable {

	private static final long serialVersionUID = 1078937547636054603L;
	private Logger logger = LoggerFactory.getLogger(AssinarCorrespondenciasMBean.class);
	
	@Autowired private CoreService coreService;
	@Autowired private CadastroService cadastroService;
	@Autowired private CorrespondenciaService correspondenciaService;
	@Autowired private CoreMBean coreMBean;
	/**
	 * The same instance is handed to the lazy model in initView, so edits made through the page
	 * are seen by every later load.
	 */
	private FiltroCorrespondenciaVO filtroMBean;
	/**
	 * Taken from the logged-in user's company and used as the company filter when no company is
	 * selected.
	 */
	private Integer idEmpresa;
	/**
	 * Passed unchanged to the service query, like classe and tipoUsuario below.
	 */
	private Integer tipoData;
	private String classe;
	private Integer tipoUsuario;
	private List<Empresa> empresas;
	private List<EmpresaArea> areas;
	private LazyDataModelCorresp correspondencias;
	private Correspondencia correspondencia;
	
	public FiltroCorrespondenciaVO getFiltroMBean() {
		return filtroMBean;
	}
	
	public void setFiltroMBean(FiltroCorrespondenciaVO filtroMBean) {
		this.filtroMBean = filtroMBean;
	}
	
	public Integer getIdEmpresa() {
		return idEmpresa;
	}
	
	public Integer getTipoData() {
		return tipoData;
	}
	
	public void setTipoData(Integer tipoData) {
		this.tipoData = tipoData;
	}
	
	public String getClasse() {
		return classe;
	}
	
	public void setClasse(String classe) {
		this.classe = classe;
	}
	
	public Integer getTipoUsuario() {
		return tipoUsuario;
	}
	
	public void setTipoUsuario(Integer tipoUsuario) {
		this.tipoUsuario = tipoUsuario;
	}
	
	public List<Empresa> getEmpresas() {
		return empresas;
	}
	
	public void setEmpresas(List<Empresa> empresas) {
		this.empresas = empresas;
	}
	
	public List<EmpresaArea> getAreas() {
		return areas;
	}
	
	public void setAreas(List<EmpresaArea> areas) {
		this.areas = areas;
	}
	
	public LazyDataModelCorresp getCorrespondencias() {
		return correspondencias;
	}
		
	public Correspondencia getCorrespondencia() {
		return correspondencia;
	}

	public void setCorrespondencia(Correspondencia correspondencia) {
		this.correspondencia = correspondencia;
	}

	public void initView() {
		logger.debug("InitView assinarCorrespondenciasMBean...");
		idEmpresa = coreMBean.getEmpresaUser().getEmpresa().getId();
		filtroMBean = new FiltroCorrespondenciaVO();
		// Without the ASSINAR_CORRESPONDENCIAS key, a flash message is queued so it survives the
		// redirect to the main page. The early return leaves correspondencias null.
		if ( !coreMBean.getPermissoesAcesso().containsKey("ASSINAR_CORRESPONDENCIAS") ) {
			this.addFlashErrorMessage(null, "Permissão", String.format("Não há permissão para acessar este módulo."));
			try {
				ExternalContext ectx = getFacesCtx().getExternalContext();
				HttpServletRequest req = (HttpServletRequest)ectx.getRequest();
				// If the redirect fails, the error is logged and shown on the current page
				// instead.
				ectx.redirect(req.getContextPath() + coreMBean.getMainPage());
			} catch (IOException ioExc) {
				logger.error("IOExc", ioExc);
				this.addErrorMessage(null, "Erro acessando", ioExc.getMessage());
			}
			return;
		}
		try {
			// These lists feed the page's filter choices. The end date is today and the start date
			// is three months earlier; LocalDate.minusMonths moves a day that does not exist in
			// the target month back to that month's last day.
			empresas = coreService.findEmpresas(null, null);
			areas = cadastroService.findAreasByEmpresa(idEmpresa, false);
			filtroMBean.setDatFinal(LocalDate.now());
			filtroMBean.setDatInicial(LocalDate.now().minusMonths(3));
		} catch (BusinessException bizExc) {
			this.addErrorMessage(null, "Buscando", bizExc);
			logger.error("BizExc", bizExc);
			return;
		}
		// The anonymous model keeps its own filter field, which shadows the bean's field and is
		// set once at the end of initView.
		correspondencias = new LazyDataModelCorresp() {
			private static final long serialVersionUID = 6343328696792128862L;
			private FiltroCorrespondenciaVO filtroMBean;
			public void setFiltro(FiltroCorrespondenciaVO filtroMBean) {
				this.filtroMBean = filtroMBean;
			}
			// Grouping requests are ignored by this model.
			public void setAgrupador(String agrupador) { }
			@Override
			public int count(Map<String, FilterMeta> filterBy) {
				if ( this.getWrappedData() == null )
					return 0;
				return this.getRowCount();
			}
			@Override
			public CorrespondenciaProjection getRowData(String rowKey) {							
				if ( this.getWrappedData() == null || rowKey == null )
					return null;
				
				for ( CorrespondenciaProjection corresp : this.getWrappedData())
					if ( corresp.id().getKeyTxt().equals(rowKey) )
						return corresp;
				
				return null;
			}
			@Override
			public String getRowKey(CorrespondenciaProjection corresp) {
				// Must produce the same text that getRowData compares, or row selection will not
				// find the row.
				return corresp.id().getKeyTxt();
			}
			@Override
			public List<CorrespondenciaProjection> load(int first, int pageSize, Map<String, SortMeta> sortBy, Map<String, FilterMeta> filterBy) {
				logger.debug("loading.correspondencias => first:{}, pageSize:{}, sortBy:{}", first, pageSize, sortBy);
				List<Integer> entidades = null;
				
				// A cleared filter yields an empty table with page size and row count 0, and sets
				// the client-side counter to 0. Otherwise the filter is marked as filtered before
				// querying.
				if ( filtroMBean.isCleared() ) {
					setPageSize(0);
					setRowCount(0);
					PrimeFaces.current().executeScript("updateCountAndamento(0);");
					return null;
				} else if ( !filtroMBean.isFiltered() )
					filtroMBean.setFiltered(true);
					
				setPageSize(pageSize);
				
				// When no company is selected, the query falls back to the user's own company, so
				// this list always has at least one entry.
				List<Integer> listEmp = new ArrayList<Integer>();
				if ( filtroMBean.getSelectedEmp() != null && !filtroMBean.getSelectedEmp().isEmpty() ) {
					for ( Integer itemEmp : filtroMBean.getSelectedEmp() ) { 
						listEmp.add(itemEmp);
					}
				} else
					listEmp.add(idEmpresa);
				
				// Stays empty when no area is selected.
				List<Integer> listArea = new ArrayList<Integer>();
				if ( filtroMBean.getSelectedArea() != null && !filtroMBean.getSelectedArea().isEmpty() ) {
					for ( Integer itemArea : filtroMBean.getSelectedArea() ) { 
						listArea.add(itemArea);
					}
				}
				
				List<Long> listPri = new ArrayList<Long>();
				if ( filtroMBean.getSelectedPrioridade() != null && !filtroMBean.getSelectedPrioridade().isEmpty() ) {
					for ( Long itemPri : filtroMBean.getSelectedPrioridade() ) { 
						listPri.add(itemPri);
					}
				}
				
				List<Integer> listTipos = new ArrayList<Integer>();
				if ( filtroMBean.getSelectedTipos() != null && !filtroMBean.getSelectedTipos().isEmpty() ) {
					for ( Integer itemTipo : filtroMBean.getSelectedTipos() )
						listTipos.add(itemTipo);
				}

				List<String> listStatus = new ArrayList<String>();
				if ( filtroMBean.getSelectedStatus() != null && !filtroMBean.getSelectedStatus().isEmpty() ) {
					for ( String itemStat : filtroMBean.getSelectedStatus() )
						listStatus.add(itemStat);
				}
				
				// The lookup key is converted to text and parsed. For example, key 42 becomes the
				// one-element list [42].
				if ( (filtroMBean.getLovEntidade() != null) && (filtroMBean.getLovEntidade().getKey() != null) )
					entidades = List.of(Integer.valueOf(filtroMBean.getLovEntidade().getKey().toString()));
				
				try {
					
					// Sempre filtra com status de aprovação AGUARDANDO PROTOCOLO
					List<Integer> statusCorresp = new ArrayList<>();
					// Whatever the page selected, approval status is forced to
					// AGUARDANDO_PROTOCOLO and correspondence status to ANDAMENTO. The filter's
					// own status selection is reset to empty.
					List<Integer> statusAprova = new ArrayList<>();
					statusAprova.add(TipoAprovacaoCorrespondencia.AGUARDANDO_PROTOCOLO.getCode());
					filtroMBean.setStatusAprovacao(statusAprova);
					if ( (statusCorresp == null) || (statusCorresp.isEmpty()) ) {
						filtroMBean.setStatus(new ArrayList<>());
						statusCorresp = Arrays.asList( TipoStatusCorrespondencia.ANDAMENTO.getCode() );
					}

					Integer idObra = null;
					StringBuilder sortTxt = new StringBuilder();
					// Builds the sort string from the sort map in its iteration order, joining
					// fields with ';' and adding '=DESC' to descending ones. For example,
					// ascending data and descending numero give "data;numero=DESC".
					if ( sortBy != null ) {
						for ( String key : sortBy.keySet() ) {
							SortMeta meta = sortBy.get(key);
							if ( sortTxt.length() > 0 )
								sortTxt.append(";");
							sortTxt.append(meta.getField());
							if ( meta.getOrder().equals(SortOrder.DESCENDING) )
								sortTxt.append("=DESC");	
						}
					}
					
					// Vendo apenas os seus, a página é cortada depois do filtro por assinador: a busca traz todos
					Boolean verTodas = (filtroMBean.getTodasAssinaturas() != null) && (filtroMBean.getTodasAssinaturas() == true);
					Page<CorrespondenciaProjection> correspPages = correspondenciaService.findCorrespondenciasFullTextSpec(listEmp, filtroMBean.getDescricao(), 
							filtroMBean.getSelectedTipos(), classe, listArea, filtroMBean.getProcesso(), 
							filtroMBean.getIdPleito(), statusCorresp, statusAprova, 
							filtroMBean.getDatInicial(), filtroMBean.getDatFinal(), 
							null, tipoData, filtroMBean.getNroCartaIdCorresp(), 
							filtroMBean.getNomeUsuario(), 
							null, null, null, entidades, true,  idObra, 
							filtroMBean.getLicenca(), tipoUsuario, 
							filtroMBean.getItemContrato(), filtroMBean.getNroDocumento(), 
							filtroMBean.getProtocolo(), filtroMBean.getProtocoloInterno(), filtroMBean.getIdTema(), 
							null, verTodas ? first : 0, verTodas ? pageSize : Integer.MAX_VALUE, sortTxt.toString());
					
					// Compared with each signer's id to keep only the user's correspondences.
					Integer idUsuario = coreMBean.getUsuario().getId();
					
					Long total = 0L;
					ArrayList<CorrespondenciaProjection> documentos = new ArrayList<>();
					if ( verTodas ) {
						// Vê todos
						documentos.addAll(correspPages.getContent());
						total = correspPages.getTotalElements();
					} else {
						// Vê apenas seus
						HashMap<Integer, List<Integer>> idsPorEmpresa = new HashMap<>();
						for ( CorrespondenciaProjection docto : correspPages.getContent() ) 
							idsPorEmpresa.computeIfAbsent(docto.id().getIdEmpresa(), emp -> new ArrayList<Integer>()).add(docto.id().getIdCorrespondencia());
						HashSet<String> correspDoUsuario = new HashSet<>();
						for ( Map.Entry<Integer, List<Integer>> itemEmpresa : idsPorEmpresa.entrySet() ) {
							List<CorrespondenciaAssinador> assinadores = correspondenciaService.findAssinadoresByCorrespondencias(itemEmpresa.getKey(), itemEmpresa.getValue());
							for ( CorrespondenciaAssinador assinador : assinadores ) {
								if ( assinador.getIdAssinador().equals(idUsuario) ) {
									// The key joins company and correspondence ids, for example
									// "3:150", so equal correspondence ids in different companies
									// stay distinct.
									correspDoUsuario.add(assinador.getId().getIdEmpresa() + ":" + assinador.getId().getIdCorrespondencia());
								}
							}
						}
						// Walks the results in query order. total counts every match, but only
						// matches at positions first to first+pageSize-1 are kept. With first=20
						// and pageSize=10, matches 0 to 19 are skipped, 20 to 29 are returned, and
						// the count continues to the end.
						for ( CorrespondenciaProjection docto : correspPages.getContent() ) {
							String chave = docto.id().getIdEmpresa() + ":" + docto.id().getIdCorrespondencia();
							if ( correspDoUsuario.contains(chave) ) {
								if ( total >= first && total < first + pageSize )
									documentos.add(docto);
								total++;
							}	
						}
					}
					
					// The row count drives the paginator, and the same total is pushed to the
					// page's counter script.
					setRowCount(total.intValue());
					PrimeFaces.current().executeScript("updateCountAndamento(" + total.toString() + ");");
					
					// Reloads the selected entity so its lookup shows the id with the current
					// name.
					if ( entidades != null && !entidades.isEmpty() ) {
						Entidade ent = cadastroService.getEntidadeById(entidades.get(0));
						filtroMBean.setLovEntidade(new KeyValue(ent.getId(), ent.getNome()));
					}
					
					return documentos;
					
				} catch (BusinessException bizExc) {
					addErrorMessage(null, "Erro consultando", bizExc);
					logger.error("BizExc", bizExc);
					return null;
				}
			}
		};
		// Links the model to the bean's filter; without this call, load would fail on a null
		// filter.
		correspondencias.setFiltro(filtroMBean);
	}
	
	/**
	 * Makes sure a filter exists and clears its cleared flag, so the next load runs the query
	 * instead of returning an empty page.
	 */
	public void search() {
		logger.debug("Executando search()...");
		if ( filtroMBean == null )
			filtroMBean = new FiltroCorrespondenciaVO();
		filtroMBean.setCleared(false);
	}
	
}
