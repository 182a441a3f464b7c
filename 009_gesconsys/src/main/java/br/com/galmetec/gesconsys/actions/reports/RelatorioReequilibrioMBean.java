/*
 * Builds the contractual rebalancing report for a view-scoped JSF page that Spring manages.
 * initView checks access and loads the user's company, the header and footer reference values and
 * the company list. search then fetches records grouped by company name and derives from them the
 * year labels, the per-company inclusion, exclusion and total rows, the totals by type and two
 * grand-total arrays, all held in fields. The page reads these fields through the filtering
 * getters, and exportXLS passes the same state to the Excel builder. initView must run before
 * search, because search unboxes indicador and divisor and reads idEmpresa and empresas.
 */
package br.com.galmetec.gesconsys.actions.reports;

import br.com.galmetec.gesconsys.actions.core.BaseMBean;
import br.com.galmetec.gesconsys.actions.core.CoreMBean;
import br.com.galmetec.gesconsys.beans.core.IndiceReajuste;
import br.com.galmetec.gesconsys.beans.core.KeyValue;
import br.com.galmetec.gesconsys.beans.core.TipoRefCode;
import br.com.galmetec.gesconsys.beans.geral.Empresa;
import br.com.galmetec.gesconsys.beans.pleito.TipoCaracteristicaPleito;
import br.com.galmetec.gesconsys.business.CoreService;
import br.com.galmetec.gesconsys.business.services.CadastroService;
import br.com.galmetec.gesconsys.business.services.PleitoService;
import br.com.galmetec.gesconsys.exceptions.BusinessException;
import br.com.galmetec.gesconsys.reports.pleitos.ReequilibrioContratualExcel;
import br.com.galmetec.gesconsys.vo.relatorio.ReequilibrioContratualVO;
import br.com.galmetec.gesconsys.vo.relatorio.TotalReequilibrioVO;

import jakarta.annotation.PostConstruct;
import jakarta.faces.context.ExternalContext;
import jakarta.faces.view.ViewScoped;
import jakarta.servlet.http.HttpServletRequest;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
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
 * Relatorios de reequilibrio financeiro.
 */
@Component("relatorioReequilibrioMBean")
@ViewScoped
public class RelatorioReequilibrioMBean extends BaseMBean implements Serializable {

	/**
	 * Instance logger used for debug tracing of each action and for logging caught exceptions.
	 */
	private Logger logger = LoggerFactory.getLogger(RelatorioReequilibrioMBean.class);
	
	private static final long serialVersionUID = 8986383008174269378L;
	
	@Autowired
	private PleitoService pleitoService;
	
	@Autowired
	private CoreService coreService;
	
	@Autowired
	private CadastroService cadastroService;
	
	/**
	 * Supplies the logged-in user's permissions, main page and company, all of which initView
	 * reads.
	 */
	@Autowired
	private CoreMBean coreMBean;
	
	/**
	 * Company of the logged-in user, set in initView. search uses it as the fallback company
	 * filter and as the key for reference values.
	 */
	private Integer idEmpresa;

	/**
	 * Companies loaded in initView. search and getReequilibrioData match record group names
	 * against their nomeFantasia to find company ids.
	 */
	private List<Empresa> empresas;	
	/**
	 * Company ids chosen on the page. When this is null or empty, search queries only idEmpresa.
	 */
	private List<Integer> empresasSelecao;	
	/**
	 * Group names in the iteration order of the service's map, rebuilt by each search that reaches
	 * the query and passed to the Excel export.
	 */
	private List<String> empresasRelatorio;
	/**
	 * Distinct indices seen in the results, keyed "databaseAtual:databaseContrato" so that each
	 * pair appears once, in first-seen order.
	 */
	private Map<String,IndiceReajuste> dataBaseEmpresas;
	/**
	 * One entry per approval year found, in ascending order; the key is the year and the value is
	 * its display label.
	 */
	private List<KeyValue> anosAprovacao;
	/**
	 * Raw records keyed by company name, as returned by findReequilibrioContratual.
	 */
	private Map<String,List<ReequilibrioContratualVO>> reequilibrio;
	/**
	 * Maps company name to year to exactly three rows, at index 0 inclusions, 1 exclusions and 2
	 * the total.
	 */
	private Map<String,Map<Integer, List<ReequilibrioContratualVO>>> resumo;
	
	private String tipoRelatorio;
	private String  nomeInfoDataHeader;	
	
	/** Periodo de ano de inclusao para calculo/aprovacao */
	private Integer anoAprovadoIni;
	/**
	 * End of the approval-year range. When either bound is null, search sets both bounds from the
	 * base year.
	 */
	private Integer anoAprovadoFim;	
	
	/**
	 * Eight sums over every record of every company, in this slot order: VPL base, VPL atual,
	 * pleito base, aprovado base, diferença base, pleito atual, aprovado atual, diferença atual.
	 */
	private BigDecimal[] totalGeralResumo;
	/**
	 * Per company name, an eight-slot array. search fills only slots 0 to 5 (pleito, aprovado and
	 * diferença, for base and then atual), so slots 6 and 7 stay zero.
	 */
	private Map<String, BigDecimal[]> totalGeralConcessao;
	
	/**
	 * Set by exportXLS only when the builder returns bytes; otherwise it keeps whatever an earlier
	 * export left.
	 */
	private StreamedContent downloadFile;
	
	/**
	 * Totals summed across companies per year, type and characteristic. Their empresa is null, so
	 * sorting them starts at the year.
	 */
	private List<TotalReequilibrioVO> totaisResumo;
	/**
	 * Per-company totals, one per company, year and type, plus one per characteristic, sorted by
	 * company, year, type and characteristic.
	 */
	private List<TotalReequilibrioVO> totaisDetalhado;
	
	
	/** Indicador:  [1] IRT  [2] PLP  (default=1)*/
	private Integer indicador;
	/** Lista de informacoes de base do PLP-dv */
	private List<IndiceReajuste> infoDataBasePlps;
	/** Ano de referencia execucao do PLP */
	private Integer anoPlp;
	
	/** Aplicar divisor (Mil) nos valores */
	private Boolean divisor;
	
	/** Database de calculo/referencia do PLP. Neste caso o indice nao eh obrigatorio */
	private IndiceReajuste infoDataBasePlp;
	
	/** Database de calculo/referencia do IRT */
	private IndiceReajuste infoDataBaseIrt;
	
	/**
	 * These four values come from company reference codes in initView and are passed unchanged to
	 * the Excel export.
	 */
	private String responsavel;
	private String setor;
	private String dataRevisaoTarifa;
	private Integer nroRevisaoTarifa;
	
	public Map<String, Map<Integer, List<ReequilibrioContratualVO>>> getResumo() {
		return resumo;
	}

	public String getResponsavel() {
		return responsavel;
	}

	public String getSetor() {
		return setor;
	}

	public String getDataRevisaoTarifa() {
		return dataRevisaoTarifa;
	}

	public Integer getNroRevisaoTarifa() {
		return nroRevisaoTarifa;
	}

	/** valor constante - usado na divisao para valores (Em milhar) */
	final static BigDecimal HUM_MIL = new BigDecimal("1000.00");
	
	
	
	
	public Integer getIdEmpresa() { return idEmpresa; }

	public List<Empresa> getEmpresas() { return empresas; }
	
	public void setEmpresas(List<Empresa> empresas) { this.empresas = empresas; }

	public List<Integer> getEmpresasSelecao() { return empresasSelecao; }

	public void setEmpresasSelecao(List<Integer> empresasSelecao) {
		this.empresasSelecao = empresasSelecao;
	}

	public List<String> getEmpresasRelatorio() { return empresasRelatorio; }
	
	public void setEmpresasRelatorio(List<String> empresasRelatorio) {
		this.empresasRelatorio = empresasRelatorio;
	}

	public List<KeyValue> getAnosAprovacao() { return anosAprovacao; }
	
	public Map<String, List<ReequilibrioContratualVO>> getReequilibrio() { return reequilibrio; }

	public String getTipoRelatorio() { return tipoRelatorio; }
	
	public void setTipoRelatorio(String tipoRelatorio) { this.tipoRelatorio = tipoRelatorio; }

	public String getNomeInfoDataHeader() { return nomeInfoDataHeader; }

	public void setNomeInfoDataHeader(String nomeInfoDataHeader) {
		this.nomeInfoDataHeader = nomeInfoDataHeader;
	}	
	
	public Integer getAnoAprovadoIni() { return anoAprovadoIni; }
	
	public void setAnoAprovadoIni(Integer anoAprovadoIni) { this.anoAprovadoIni = anoAprovadoIni; }
	
	public Integer getAnoAprovadoFim() { return anoAprovadoFim; }
	
	public void setAnoAprovadoFim(Integer anoAprovadoFim) { this.anoAprovadoFim = anoAprovadoFim; }		

	public StreamedContent getDownloadFile() { return downloadFile; }
	
	public IndiceReajuste getInfoDataBaseIrt() { return infoDataBaseIrt; }
	
	/**
	 * Filters totaisResumo down to one year. Returns null for a null year and an empty list when
	 * nothing matches. search must have run first, since this iterates the list that search
	 * builds.
	 */
	public List<TotalReequilibrioVO> getTotaisResumo(Integer anoAprovacao) {
		if (anoAprovacao==null) return null;
					
		List<TotalReequilibrioVO> total = new ArrayList<TotalReequilibrioVO>();
		
		for(TotalReequilibrioVO totalLoop: totaisResumo) {
			if (totalLoop.getAnoAprovacao().equals(anoAprovacao)) {
				total.add(totalLoop);
			}
		}
		
		return total;
	}
	
	/**
	 * Groups totaisResumo by year written as a decimal string; for example, year 2023 becomes key
	 * "2023". The LinkedHashMap keeps the sorted order, so keys come out ascending and each list
	 * stays in type order.
	 */
	public Map<String, List<TotalReequilibrioVO>> getTotaisResumoMap() {
		
		Map<String, List<TotalReequilibrioVO>> totaisMap = new LinkedHashMap<String, List<TotalReequilibrioVO>>();
		
		for(TotalReequilibrioVO totalLoop: totaisResumo) {
			String keyMap = String.format("%d", totalLoop.getAnoAprovacao());
			
			List<TotalReequilibrioVO> totais = totaisMap.get(keyMap);
			if (totais==null) {
				totais = new ArrayList<TotalReequilibrioVO>();
				totaisMap.put(keyMap, totais);
			}
			
			totais.add(totalLoop);
		}
		
		return totaisMap;
	}
	
	/**
	 * Returns the detail totals for one company name and year. Returns null when either argument
	 * is null or the name is empty.
	 */
	public List<TotalReequilibrioVO> getTotaisDetalhado(Integer anoAprovacao, String empresa) {
		if (anoAprovacao==null || empresa==null || empresa.equals("")) return null;
					
		List<TotalReequilibrioVO> total = new ArrayList<TotalReequilibrioVO>();
		
		for(TotalReequilibrioVO totalLoop: totaisDetalhado) {
			if (totalLoop.getAnoAprovacao().equals(anoAprovacao)
			 && totalLoop.getEmpresa().equals(empresa)) {
				total.add(totalLoop);
			}
		}
		
		return total;
	}
		
	/**
	 * Joins the data base of each distinct index found by search with " - ". Tipo 0 takes the
	 * contract data base and tipo 1 the current one; any other tipo yields an empty string. For
	 * example, two entries with current bases B1 and B2 give "B1 - B2".
	 */
	public String getHeaderInfoDataBase(Integer tipo) {
		final StringBuilder output = new StringBuilder();
		
		for(IndiceReajuste dataBase: dataBaseEmpresas.values()) {
			if (tipo == 0) { /* Case DB contrato */
				if (output.length()>0) output.append(" - ");
				
				output.append( dataBase.getDatabaseContrato() );
			} else if (tipo == 1) { /* Case DB atual */
				if (output.length()>0) output.append(" - ");
				
				output.append( dataBase.getDatabaseAtual() );
			}
		}
		
		return output.toString();
	}
	
	/**
	 * Groups like getTotaisResumoMap but keys on "empresa:ano", for example "X:2023", so each
	 * company and year pair becomes one list in sorted order.
	 */
	public Map<String, List<TotalReequilibrioVO>> getTotaisDetalhadoMap() {
		
		Map<String, List<TotalReequilibrioVO>> totaisMap = new LinkedHashMap<String, List<TotalReequilibrioVO>>();
		
		for(TotalReequilibrioVO totalLoop: totaisDetalhado) {
			String keyMap = String.format("%s:%d", totalLoop.getEmpresa(), totalLoop.getAnoAprovacao());
			
			List<TotalReequilibrioVO> totais = totaisMap.get(keyMap);
			if (totais==null) {
				totais = new ArrayList<TotalReequilibrioVO>();
				totaisMap.put(keyMap, totais);
			}
			
			totais.add(totalLoop);
		}
		
		return totaisMap;
	}
	
	public Integer getIndicador() { return indicador; }
	
	public void setIndicador(Integer indicador) { this.indicador = indicador; }
	
	public List<IndiceReajuste> getInfoDataBasePlps() { return infoDataBasePlps; }
	
	public void setInfoDataBasePlps(List<IndiceReajuste> infoDataBasePlps) {
		this.infoDataBasePlps = infoDataBasePlps;
	}
	
	public Integer getAnoPlp() { return anoPlp; }
	
	public void setAnoPlp(Integer anoPlp) { this.anoPlp = anoPlp; }
	
	public Boolean getDivisor() { return divisor; }
	
	public void setDivisor(Boolean divisor) { this.divisor = divisor; }

	/**
	 * Database de calculo/referencia do PLP.
	 */
	public IndiceReajuste getInfoDataBasePlp() { 
		return infoDataBasePlp; 
	}	

	/**
	 * Only logs. The report state is loaded by initView instead.
	 */
	@PostConstruct
	public void init() { 
		logger.debug("Instanciando RelatorioReequilibrioMBean...");		
	}

	/**
	 * Sends users without the "Reequilíbrio" permission to the main page, then loads the defaults,
	 * the header and footer values and the company list.
	 */
	public void initView() { 
		logger.debug("InitView RelatorioReequilibrioMBean...");
		
		// Execution continues after the redirect call, so the fields below are still loaded during
		// the same request.
		if ( !coreMBean.getPermissoesAcesso().containsKey("Reequilíbrio") ) {
			try {
				ExternalContext ectx = getFacesCtx().getExternalContext();
				HttpServletRequest req = (HttpServletRequest) ectx.getRequest();				
				
				ectx.redirect(req.getContextPath() + coreMBean.getMainPage());
			} catch (IOException ioExc) {
				logger.error("IOExc", ioExc);
				
				addErrorMessage(null, "Erro acessando", ioExc.getMessage());
			}
		}
		
		// Both idEmpresa and the IRT header index come from the user's company.
		idEmpresa = coreMBean.getEmpresaUser().getEmpresa().getId();		
		
		/* Informacoes de Base para cabecalho de pagina */
		infoDataBaseIrt = coreMBean.getEmpresaUser().getEmpresa().getIndiceReajuste();
		
		// Defaults are the IRT indicator and undivided values. search unboxes both fields, so they
		// must be set before it runs.
		indicador = 1;			
		divisor = false;
		
		/* Carregando parametro dados cabecalho/footer*/
		setor = (String) coreService.getRefValueByName(idEmpresa, TipoRefCode.RELATORIOS_SETOR );
		responsavel = (String) coreService.getRefValueByName(idEmpresa, TipoRefCode.RELATORIOS_NOME_DIRETOR );
		dataRevisaoTarifa = (String) coreService.getRefValueByName(idEmpresa, TipoRefCode.RELATORIOS_DATA_REVISAO );
		nroRevisaoTarifa = (Integer) coreService.getRefValueByName(idEmpresa, TipoRefCode.RELATORIOS_NRO_REVISAO );
		
		// A missing revision number becomes 0 so that a non-null value reaches the export.
		if (nroRevisaoTarifa==null) nroRevisaoTarifa = 0;
		
		try {
			empresas = coreService.findEmpresas(null, null);
			
		} catch (BusinessException bizExc) {
			// The error is shown on the page and logged, and the method ends normally.
			addErrorMessage(null, "Erro buscando", bizExc);
			logger.error("EJBExc, initView", bizExc);
		}
	}	
	
	/**
	 * Runs the query and rebuilds every derived structure. It chooses the company ids, defaults
	 * the year range, queries, collects years and data bases, labels the years, builds the summary
	 * rows, sums the totals, then rolls the totals up across companies and sorts them.
	 */
	public void search() { 
		logger.debug("Executando busca...");
		
		List<Integer> empresasId = new ArrayList<Integer>();
		
		// Selected companies take precedence. With none selected, only the user's company is
		// searched.
		if (empresasSelecao != null && !empresasSelecao.isEmpty()) {
			for(Integer itemEmp: empresasSelecao) {
				empresasId.add(itemEmp);
			}
		} else {
			empresasId.add(idEmpresa.intValue());
		}
		
		try {
			// These three are reset before the query. On an early return they are left empty,
			// while reequilibrio, resumo and the totals keep their previous values.
			anosAprovacao = new ArrayList<KeyValue>();
			empresasRelatorio = new ArrayList<String>();
			dataBaseEmpresas = new LinkedHashMap<String,IndiceReajuste>();
			
			Integer anoBaseAprovacao = (Integer) coreService
					.getRefValueByName(this.idEmpresa, TipoRefCode.PLEITO_ANO_APROVACAO_ATUAL);
			
			// A missing or zero reference falls back to the current calendar year.
			if (anoBaseAprovacao == null || anoBaseAprovacao.equals(0)) {
				Calendar calData = Calendar.getInstance();
				
				anoBaseAprovacao = calData.get(Calendar.YEAR);
			}		
			
			/* Configurando ano de aprovacao entre o atual */
			if (anoAprovadoIni == null || anoAprovadoFim == null) {
				// For example, base year 2024 gives the range 2023 to 2024. A range in which the
				// user filled in both bounds is kept.
				anoAprovadoIni = anoBaseAprovacao -1;
				anoAprovadoFim = anoBaseAprovacao;
			}
			
			Boolean indicadorPLP = false;
			// Indicator 2 selects PLP. Any other value, including the default 1, queries IRT.
			if (indicador == 2) indicadorPLP = true;
			
			if (indicadorPLP) {
				// PLP needs a reference year. Without one, the message is shown and nothing is
				// queried.
				if (anoPlp==null || anoPlp==0) {
					addErrorMessage(null, "Erro PLP", "No indicador PLP, é obrigatório informar o ano de referência .");
					return;
				}
				
				infoDataBasePlp = null;
			}
		
			// The service groups records by company name, and these keys drive every later loop.
			reequilibrio = pleitoService.findReequilibrioContratual(empresasId, anoAprovadoIni, anoAprovadoFim, indicadorPLP, anoPlp);
			
			empresasRelatorio = new ArrayList<String>();
			
		} catch (BusinessException bizExc) {
			logger.error("Erro relatório", bizExc);
			addErrorMessage(null, "Erro relatório", bizExc.getMessage());
			return;
		}

		resumo = new LinkedHashMap<String,Map<Integer, List<ReequilibrioContratualVO>>>();
		Integer idxAno = 0;
		List<Integer> anosTmp = new ArrayList<Integer>();
		
		/* Identificando anos */
		for(String empresa: reequilibrio.keySet()) {
			// Company names are collected in the map's iteration order, which is the order the
			// export receives.
			empresasRelatorio.add(empresa);
			
			for (ReequilibrioContratualVO reeq: reequilibrio.get(empresa)) {
				// The contains check removes duplicate years; for example, records from 2023, 2024
				// and 2023 give [2023, 2024].
				if (!anosTmp.contains(reeq.getAnoAprovado())) {
					anosTmp.add( reeq.getAnoAprovado());
				}
				
				// For example, current base B and contract base C give key "B:C". Records sharing
				// both bases keep only the first index.
				String keyDataBase = String.format("%s:%s", reeq.getIndiceReajuste().getDatabaseAtual(), reeq.getIndiceReajuste().getDatabaseContrato() );
				
				if (!dataBaseEmpresas.containsKey(keyDataBase) ) {
					dataBaseEmpresas.put(keyDataBase, reeq.getIndiceReajuste());
				}
			}
		}		
		
		// Sorting is needed so that the first and last labels go to the earliest and latest years.
		Collections.sort(anosTmp); /* List dos anos em ordem ascendente */
		idxAno = 0;
		for(Integer ano: anosTmp) {
			// idxAno is incremented in this test, so the next test compares a 1-based position
			// with the size. Years [2022, 2023, 2024] with anoAprovadoIni 2022 give "Aprovados de
			// 2022 até 2022", "Aprovados em 2023" and "Em andamento". A single year takes only the
			// first label, and two years get the first label and "Em andamento".
			if (idxAno++ == 0) {
				anosAprovacao.add(new KeyValue(ano, 
							String.format("Aprovados de %02d até %02d", 
										anoAprovadoIni, ano) ));
			} else if (idxAno == anosTmp.size()) {
				anosAprovacao.add(new KeyValue(ano, "Em andamento"));
			}  else {
				anosAprovacao.add(new KeyValue(ano  , 
							String.format("Aprovados em %02d", ano) ));
			}
		}
		
		/* Calculando totais por ano/empresa */
		for(String empresa: reequilibrio.keySet()) {
			if (!resumo.containsKey(empresa)) {
				// Finds the id by matching the group name to nomeFantasia. This local idEmpresa
				// shadows the field.
				Integer idEmpresa = 0;
				
				for(Empresa empresaDB: empresas) {
					if (empresaDB.getNomeFantasia().equals(empresa)) {
						idEmpresa = empresaDB.getId();
						break;
					}
				}
				
				// A name with no match in empresas gets no summary rows, and continue also skips
				// summing its records here.
				if (idEmpresa == 0) continue; /* Ignorando empresa fora de contexto */
				
				// Each company gets rows for every year in anosAprovacao, including years without
				// records, so the lookup by record year below always finds a list.
				Map<Integer, List<ReequilibrioContratualVO>> resumosAno = new HashMap<Integer, List<ReequilibrioContratualVO>>();
				
				for(KeyValue anoAprovacao: anosAprovacao) {
					List<ReequilibrioContratualVO> resumos = new ArrayList<ReequilibrioContratualVO>();
					
						// Rows start at zero and are read back by position: 0 for inclusions, 1
						// for exclusions, 2 for the total.
						resumos.add( new ReequilibrioContratualVO(idEmpresa, empresa, (Integer) anoAprovacao.getKey(), 
									"Inclusões no Contrato",  BigDecimal.ZERO, BigDecimal.ZERO) );
						resumos.add( new ReequilibrioContratualVO(idEmpresa, empresa, (Integer) anoAprovacao.getKey(), 
									"Exclusões no Contrato",  BigDecimal.ZERO, BigDecimal.ZERO) );
						resumos.add( new ReequilibrioContratualVO(idEmpresa, empresa, (Integer) anoAprovacao.getKey(),
									"Total",                  BigDecimal.ZERO, BigDecimal.ZERO) );
						
						resumosAno.put( (Integer) anoAprovacao.getKey(),resumos);
				}
				
				resumo.put(empresa, resumosAno);
			}
			
			Map<Integer, List<ReequilibrioContratualVO>> resumosAno = resumo.get(empresa);
			
			for(ReequilibrioContratualVO reeq: reequilibrio.get(empresa)) {
				List<ReequilibrioContratualVO> resumos = resumosAno.get( reeq.getAnoAprovado() );
				
				// divide1000 changes this record in place. The totals loops below, and the raw
				// data the page shows, therefore also see the values in thousands.
				if (divisor) {
					reeq = divide1000(reeq);
				}
				
				ReequilibrioContratualVO reeqInc = resumos.get(0); /* Inclusoes */
				ReequilibrioContratualVO reeqExc = resumos.get(1); /* Exclusoes */				
				ReequilibrioContratualVO reeqTot = resumos.get(2); /* Total do ano */
				
				// A record counts as an inclusion when its approved base value is zero or more,
				// and as an exclusion when it is negative. For example, aprovado base -50 goes to
				// exclusions even if pleito base is positive.
				if ( reeq.getValAprovadoBase() != null ) {
					if (reeq.getValAprovadoBase().compareTo(BigDecimal.ZERO) >= 0) {
						reeqInc.setValPleitoBase( reeqInc.getValPleitoBase().add(reeq.getValPleitoBase()) );
						reeqInc.setValAprovadoBase(reeqInc.getValAprovadoBase().add(reeq.getValAprovadoBase()));
						
						reeqInc.setValPleitoAtual(reeqInc.getValPleitoAtual().add(reeq.getValPleitoAtual()));
						reeqInc.setValAprovadoAtual( reeqInc.getValAprovadoAtual().add(reeq.getValAprovadoAtual()) );
						
						// VPL values are optional and are added only when present.
						if (reeq.getValVplAprovadoBase()!= null) reeqInc.setValVplAprovadoBase( reeqInc.getValVplAprovadoBase().add(reeq.getValVplAprovadoBase()) );
						if (reeq.getValVplAprovadoAtual()!= null) reeqInc.setValVplAprovadoAtual( reeqInc.getValVplAprovadoAtual().add(reeq.getValVplAprovadoAtual()) );
						
					} else {
						reeqExc.setValPleitoBase(reeqExc.getValPleitoBase().add(reeq.getValPleitoBase()));
						reeqExc.setValAprovadoBase(reeqExc.getValAprovadoBase().add(reeq.getValAprovadoBase()));
						
						reeqExc.setValPleitoAtual( reeqExc.getValPleitoAtual().add(reeq.getValPleitoAtual()) );
						reeqExc.setValAprovadoAtual(reeqExc.getValAprovadoAtual().add(reeq.getValAprovadoAtual()));
						
						if (reeq.getValVplAprovadoBase()!= null) reeqExc.setValVplAprovadoBase( reeqExc.getValVplAprovadoBase().add(reeq.getValVplAprovadoBase()) );
						if (reeq.getValVplAprovadoAtual()!= null) reeqExc.setValVplAprovadoAtual( reeqExc.getValVplAprovadoAtual().add(reeq.getValVplAprovadoAtual()) );						
					}					
				} else {

					// Without an approved value, the requested base value decides the row, and
					// only the requested and VPL amounts are added.
					if (reeq.getValPleitoBase().compareTo(BigDecimal.ZERO) >= 0) {
						reeqInc.setValPleitoBase( reeqInc.getValPleitoBase().add(reeq.getValPleitoBase()) );
						
						reeqInc.setValPleitoAtual(reeqInc.getValPleitoAtual().add(reeq.getValPleitoAtual()));
						
						if (reeq.getValVplAprovadoBase()!= null) reeqInc.setValVplAprovadoBase( reeqInc.getValVplAprovadoBase().add(reeq.getValVplAprovadoBase()) );
						if (reeq.getValVplAprovadoAtual()!= null) reeqInc.setValVplAprovadoAtual( reeqInc.getValVplAprovadoAtual().add(reeq.getValVplAprovadoAtual()) );

					} else {
						reeqExc.setValPleitoBase( reeqExc.getValPleitoBase().add(reeq.getValPleitoBase()) );
						
						reeqExc.setValPleitoAtual( reeqExc.getValPleitoAtual().add(reeq.getValPleitoAtual()) );
						
						if (reeq.getValVplAprovadoBase()!= null) reeqExc.setValVplAprovadoBase( reeqExc.getValVplAprovadoBase().add(reeq.getValVplAprovadoBase()) );
						if (reeq.getValVplAprovadoAtual()!= null) reeqExc.setValVplAprovadoAtual( reeqExc.getValVplAprovadoAtual().add(reeq.getValVplAprovadoAtual()) );
						
					}
				}
				
				// Whenever this loop runs the map is non-empty, so the total row is recomputed
				// after each record as inclusions plus exclusions. For example, 100 and -30 give
				// 70.
				if (reequilibrio.size() > 0) {
					reeqTot.setValPleitoBase(  reeqInc.getValPleitoBase().add(reeqExc.getValPleitoBase()) );
					reeqTot.setValAprovadoBase(reeqInc.getValAprovadoBase().add(reeqExc.getValAprovadoBase()));
					
					reeqTot.setValPleitoAtual(  reeqInc.getValPleitoAtual().add(reeqExc.getValPleitoAtual()) );
					reeqTot.setValAprovadoAtual(reeqInc.getValAprovadoAtual().add(reeqExc.getValAprovadoAtual()));
					
					reeqTot.setValVplAprovadoBase(reeqInc.getValVplAprovadoBase().add(reeqExc.getValVplAprovadoBase()));
					reeqTot.setValVplAprovadoAtual(reeqInc.getValVplAprovadoAtual().add(reeqExc.getValVplAprovadoAtual()));
				}
			}
		}		
		
		/* Totais Gerais */
		totalGeralResumo = new BigDecimal[]{
					BigDecimal.ZERO,BigDecimal.ZERO,BigDecimal.ZERO,BigDecimal.ZERO,
					BigDecimal.ZERO,BigDecimal.ZERO,BigDecimal.ZERO,BigDecimal.ZERO
			};
		
		totalGeralConcessao = new HashMap<String, BigDecimal[]>();
		
		// Accumulator whose keys are later split on ':' to build the cross-company totals.
		Map<String, TotalReequilibrioVO> totalReeqTipo = new HashMap<String, TotalReequilibrioVO>();
		
		for(String nomeEmpresa: reequilibrio.keySet()) {	
			for(ReequilibrioContratualVO reeqData: reequilibrio.get(nomeEmpresa)) {
				// Totals are keyed, and later read, by the name the results are grouped under.
				reeqData.setNomeEmpresa(nomeEmpresa);
				Integer tipoTotal;
				
				// Uses the same inclusion and exclusion rule as the summary rows above.
				if (reeqData.getValAprovadoBase() != null) {
					if (reeqData.getValAprovadoBase().compareTo(BigDecimal.ZERO) >= 0) {
						tipoTotal = TotalReequilibrioVO.TOTAL_INCLUSAO;
					} else {
						tipoTotal = TotalReequilibrioVO.TOTAL_EXCLUSAO;
					}
				} else {
					if (reeqData.getValPleitoBase().compareTo(BigDecimal.ZERO) >= 0) {
						tipoTotal = TotalReequilibrioVO.TOTAL_INCLUSAO;
					} else {
						tipoTotal = TotalReequilibrioVO.TOTAL_EXCLUSAO;
					}
				}
				
				String keyTotal = null;
				
				// Each record feeds three totals: idx 0 by company, year, type and characteristic;
				// idx 1 the company and year grand total; idx 2 by company, year and type. For
				// example, company X in 2023 feeds "X:2023:<type>:<characteristic>",
				// "X:2023:<TOTAL_GERAL>" and "X:2023:<type>".
				for(int idx=0; idx < 3; idx++) {
					if (idx == 0) {
						keyTotal = String.format("%s:%d:%d:%s", reeqData.getNomeEmpresa(), reeqData.getAnoAprovado(), tipoTotal, 
																reeqData.getTipoCaracteristica() );
					} else if (idx == 1) {
						keyTotal = String.format("%s:%d:%d", reeqData.getNomeEmpresa(), reeqData.getAnoAprovado(), 
								TotalReequilibrioVO.TOTAL_GERAL );
					} else if (idx == 2) {
						keyTotal = String.format("%s:%d:%d", reeqData.getNomeEmpresa(), reeqData.getAnoAprovado(), 
													tipoTotal );
					}
					
					TotalReequilibrioVO total = totalReeqTipo.get(keyTotal);
					if (total == null) { /* Novo totalVO */
						total = new TotalReequilibrioVO();
						total.setIdEmpresa(reeqData.getIdEmpresa() );
						total.setEmpresa(reeqData.getNomeEmpresa() );
						total.setAnoAprovacao(reeqData.getAnoAprovado() );
						
						if (idx == 0 || idx == 2) {
							total.setTipo(tipoTotal );
							
							if (idx == 0) {
								// Only the first character of the characteristic string is used to
								// resolve the enum.
								total.setTipoCaracteristica(TipoCaracteristicaPleito.getFromCode( reeqData.getTipoCaracteristica().charAt(0)) );
							}
						} else {
							total.setTipo(TotalReequilibrioVO.TOTAL_GERAL );
						}
						
						totalReeqTipo.put(keyTotal, total);
					}				
			
					total.setValPleitoBase( total.getValPleitoBase().add(reeqData.getValPleitoBase()) );
					
					total.setValPleitoAtual( total.getValPleitoAtual().add(reeqData.getValPleitoAtual()) );
					
					// Approved and VPL sums start out null on a new total and become zero only
					// when a record carrying that value arrives. A total with no such records
					// therefore keeps null.
					if ( reeqData.getValVplAprovadoBase() != null ) {
						if (total.getValVplAprovadoBase()==null) total.setValVplAprovadoBase(BigDecimal.ZERO);
									
						total.setValVplAprovadoBase( total.getValVplAprovadoBase().add(
											 		 reeqData.getValVplAprovadoBase()) );
					}
					
					if ( reeqData.getValVplAprovadoAtual() != null) {
						if (total.getValVplAprovadoAtual()==null) total.setValVplAprovadoAtual(BigDecimal.ZERO);
									
							total.setValVplAprovadoAtual( total.getValVplAprovadoAtual().add(
									reeqData.getValVplAprovadoAtual()) );
						}				
					
					if ( reeqData.getValAprovadoBase() != null) {
						if (total.getValAprovadoBase()==null) total.setValAprovadoBase(BigDecimal.ZERO);
									
							total.setValAprovadoBase( total.getValAprovadoBase().add(
									reeqData.getValAprovadoBase()) );
						}
					
					if ( reeqData.getValAprovadoAtual() != null) {
						if (total.getValAprovadoAtual()==null) total.setValAprovadoAtual(BigDecimal.ZERO);
									
							total.setValAprovadoAtual( total.getValAprovadoAtual().add(
									reeqData.getValAprovadoAtual()) );
					}
				}
				
				/* Totais resumo, Totais por empresa/ano [total-tipo] */
				BigDecimal[] totAnoConcessao = totalGeralConcessao.get( reeqData.getNomeEmpresa() );				
				// Each company's array is created at its first record.
				if (totAnoConcessao == null) {
					totAnoConcessao = new BigDecimal[]{ BigDecimal.ZERO, BigDecimal.ZERO,
														BigDecimal.ZERO, BigDecimal.ZERO,
														BigDecimal.ZERO, BigDecimal.ZERO, 
														BigDecimal.ZERO, BigDecimal.ZERO};
					
					totalGeralConcessao.put( reeqData.getNomeEmpresa(), totAnoConcessao );
				}
				
				// Slot mapping for the grand total: 0 and 1 hold VPL, 2 to 4 hold the base pleito,
				// aprovado and diferença, and 5 to 7 hold the atual ones.
				if (reeqData.getValVplAprovadoBase() != null) totalGeralResumo[0] = totalGeralResumo[0].add(reeqData.getValVplAprovadoBase());
				if (reeqData.getValVplAprovadoAtual() != null) totalGeralResumo[1] = totalGeralResumo[1].add(reeqData.getValVplAprovadoAtual());
						
				totAnoConcessao[0] = totAnoConcessao[0].add( reeqData.getValPleitoBase() );
				totalGeralResumo[2] = totalGeralResumo[2].add( reeqData.getValPleitoBase() );
				
				if (reeqData.getValAprovadoBase() != null) {
					totAnoConcessao[1] = totAnoConcessao[1].add( reeqData.getValAprovadoBase() );
					totalGeralResumo[3] = totalGeralResumo[3].add( reeqData.getValAprovadoBase() );
				}
				
				// Difference and requested values are summed for every record; approved values are
				// summed only when present.
				totAnoConcessao[2] = totAnoConcessao[2].add( reeqData.getValDiferencaBase() );
				totalGeralResumo[4] = totalGeralResumo[4].add( reeqData.getValDiferencaBase() );
				
				totAnoConcessao[3] = totAnoConcessao[3].add( reeqData.getValPleitoAtual() );
				
				totalGeralResumo[5] = totalGeralResumo[5].add( reeqData.getValPleitoAtual() );
				
				
				if (reeqData.getValAprovadoAtual() != null) {
					totAnoConcessao[4] = totAnoConcessao[4].add( reeqData.getValAprovadoAtual() );
					
					totalGeralResumo[6] = totalGeralResumo[6].add( reeqData.getValAprovadoAtual() );
				}
				
				totAnoConcessao[5] = totAnoConcessao[5].add( reeqData.getValDiferencaAtual() );
				totalGeralResumo[7] = totalGeralResumo[7].add( reeqData.getValDiferencaAtual() );				
			}
		}
		
		// Second pass. Every per-company total goes into totaisDetalhado and is also added to a
		// cross-company total.
		totaisDetalhado = new ArrayList<TotalReequilibrioVO>();
		StringBuilder keyResumo = new StringBuilder();
		Map<String, TotalReequilibrioVO> totalReeqAno = new HashMap<String,TotalReequilibrioVO>();
		
		for(String keyTotal: totalReeqTipo.keySet()) {
			TotalReequilibrioVO totalCalc = totalReeqTipo.get(keyTotal);
			totaisDetalhado.add(totalCalc);	
			
			// Dropping part 0 removes the company, so the same year, type and characteristic share
			// one entry across companies. For example, "X:2023:<t>:A" and "Y:2023:<t>:A" both map
			// to "2023<t>A", because the parts are joined without a separator.
			String[] rawData = keyTotal.split(":");
			keyResumo = new StringBuilder();
			for(int idx=1; idx < rawData.length; idx++) {
				keyResumo.append(rawData[idx]);
			}
			
			TotalReequilibrioVO total = totalReeqAno.get(keyResumo.toString() );
			if (total ==null) {
				total = new TotalReequilibrioVO();
				// Parts 1 and 2 are the year and the type. Part 3 exists only for characteristic
				// totals.
				total.setAnoAprovacao( Integer.valueOf(rawData[1]));
				
				total.setTipo( Integer.valueOf(rawData[2]) );
				
				if (rawData.length > 3) {
					total.setTipoCaracteristica( 
						TipoCaracteristicaPleito.getFromCode(rawData[3].charAt(0)) );
				}
				
				totalReeqAno.put(keyResumo.toString(), total);
			}
			
			total.setValPleitoBase( total.getValPleitoBase().add(totalCalc.getValPleitoBase()) );
			total.setValPleitoAtual( total.getValPleitoAtual().add(totalCalc.getValPleitoAtual()) );
			
			if (totalCalc.getValAprovadoBase() != null) {
				if (total.getValAprovadoBase()==null) total.setValAprovadoBase(BigDecimal.ZERO);
							
					total.setValAprovadoBase( total.getValAprovadoBase().add(
							totalCalc.getValAprovadoBase()) );
			}
			
			if (totalCalc.getValAprovadoAtual() != null) {
				if (total.getValAprovadoAtual()==null) total.setValAprovadoAtual(BigDecimal.ZERO);
							
					total.setValAprovadoAtual( total.getValAprovadoAtual().add(
							totalCalc.getValAprovadoAtual()) );
			}

			if (totalCalc.getValVplAprovadoBase() != null) {
				if (total.getValVplAprovadoBase()==null) total.setValVplAprovadoBase(BigDecimal.ZERO);
							
					total.setValVplAprovadoBase( total.getValVplAprovadoBase().add(
							totalCalc.getValVplAprovadoBase()) );
			}			
			
			if (totalCalc.getValVplAprovadoAtual() != null) {
				if (total.getValVplAprovadoAtual()==null) total.setValVplAprovadoAtual(BigDecimal.ZERO);
							
					total.setValVplAprovadoAtual( total.getValVplAprovadoAtual().add(
							totalCalc.getValVplAprovadoAtual()) );
			}			
		}
		
		// Orders by company, then year, then type, each compared only when both sides are
		// non-null. It then orders by characteristic code in descending order. A total without a
		// characteristic is compared with a coded one as if its code were "A", and that comparison
		// is not reversed.
		Comparator<TotalReequilibrioVO> cmpTotal = new Comparator<TotalReequilibrioVO>() {
			@Override
			public int compare(TotalReequilibrioVO o1, TotalReequilibrioVO o2) {
				// If either argument is null, the two are treated as equal.
				if (o1!=null && o2 !=null) {
					int iCmp = 0;
					
					if (o1.getEmpresa()!=null && o2.getEmpresa()!=null) {
						iCmp = o1.getEmpresa().compareTo( o2.getEmpresa());
					}
					
					if (iCmp ==0 && o1.getAnoAprovacao()!=null && o2.getAnoAprovacao()!=null) {
						iCmp = o1.getAnoAprovacao().compareTo( o2.getAnoAprovacao() );
					}
					
					if (iCmp ==0 && o1.getTipo()!=null && o2.getTipo() !=null) {
						iCmp = o1.getTipo().compareTo( o2.getTipo() );
					}
					
					if (iCmp==0) { /* Case Tipo Caracteristica */
						if (o1.getTipoCaracteristica()!=null && o2.getTipoCaracteristica() !=null) {						
							iCmp = o1.getTipoCaracteristica().getCode().compareTo(
									o2.getTipoCaracteristica().getCode());
							
							// Negating the result reverses the natural order of the codes.
							if (iCmp != 0) iCmp *= -1;
							
						} else if (o1.getTipoCaracteristica()==null && o2.getTipoCaracteristica() !=null) {
							iCmp = "A".compareTo( o2.getTipoCaracteristica().getCode().toString() );
						} else if (o1.getTipoCaracteristica()!=null && o2.getTipoCaracteristica() ==null) {
							iCmp = o1.getTipoCaracteristica().getCode().toString().compareTo( "A" );
						}
					}
					
					return iCmp;	
				}
				
				return 0;
			}
		};
		
		/* Ordenando lista detalhado por empresa, ano e tipo */
		totaisDetalhado.sort(cmpTotal);
				
		// Cross-company totals are sorted with the same comparator. Their null empresa skips the
		// first comparison.
		totaisResumo = new ArrayList<TotalReequilibrioVO>();
		totaisResumo.addAll(totalReeqAno.values());
		totaisResumo.sort(cmpTotal);
	}
	
	/**
	 * Returns the raw records of one company for one year. Returns null before any search or for a
	 * null year. nomeEmpresa must be a key of reequilibrio, since its list is iterated directly.
	 */
	public List<ReequilibrioContratualVO> getReequilibrioData(String nomeEmpresa, Integer anoAprovacao) {
		if (reequilibrio==null || anoAprovacao==null ) return null;
		
		List<ReequilibrioContratualVO> outData = new ArrayList<ReequilibrioContratualVO>();
		
		List<ReequilibrioContratualVO> tempData = reequilibrio.get(nomeEmpresa);
		
		for(ReequilibrioContratualVO data: tempData) {
			if (data.getAnoAprovado().equals(anoAprovacao) ) {
				
				// Stamps each returned record with the name and with the id of the company whose
				// nomeFantasia matches. These changes are made on the stored records themselves.
				for(Empresa emp: empresas) {
					if (emp.getNomeFantasia().equals(nomeEmpresa)) {
						data.setNomeEmpresa( nomeEmpresa);
						data.setIdEmpresa( emp.getId() );
					}
				}
				
				outData.add(data);
			}			
		}
		
		return outData;
	}
	
	/**
	 * Lists the companies that have summary rows for the year. Because each summarized company
	 * gets every year of anosAprovacao, this is every summarized company when the year is among
	 * them.
	 */
	public List<String> getResumoEmpresaData(Integer anoAprovacao) {
		if (resumo==null || anoAprovacao==null ) return null;
		
		List<String> outData = new ArrayList<String>();
		
		for(String empresa: resumo.keySet()) {
			Map<Integer, List<ReequilibrioContratualVO>> tempData = resumo.get(empresa);
			
			if (tempData.containsKey(anoAprovacao)) {			
				outData.add(empresa);
			}
		}
		
		return outData;
	}
	/**
	 * Copies the three rows (inclusions, exclusions, total) into a new list. Returns an empty list
	 * for an unknown company or year, and null for missing arguments or before any search.
	 */
	public List<ReequilibrioContratualVO> getResumoData(String nomeEmpresa, Integer anoAprovacao) {
		if (resumo==null || nomeEmpresa==null || nomeEmpresa.isEmpty() || anoAprovacao==null ) return null;
		
		List<ReequilibrioContratualVO> outData = new ArrayList<ReequilibrioContratualVO>();
		
		if ( resumo.containsKey(nomeEmpresa)) {
			Map<Integer, List<ReequilibrioContratualVO>> tempData = resumo.get(nomeEmpresa);
			
			if ( tempData.containsKey(anoAprovacao)) {
				for(ReequilibrioContratualVO reeq: tempData.get(anoAprovacao)) {
					outData.add(reeq);
				}
			}			
		}
		
		return outData;
	}	
	
	/**
	 * Formats with the default locale's grouping and at most two decimals. For example, 1234.567
	 * becomes "1,234.57" under a US locale.
	 */
	public String getFMTFooter(BigDecimal value) {
		if (value == null) return null;
		
		NumberFormat nmf = NumberFormat.getNumberInstance();
		nmf.setMaximumFractionDigits(2);
		
		return nmf.format(value);
	}
		
	/**
	 * Builds the workbook from the state left by the last search. Returning null keeps JSF on the
	 * current view.
	 */
	public String exportXLS() {		
				
		logger.debug("gerando exportação de reequilibrio");
		
		ReequilibrioContratualExcel outputExcel = new ReequilibrioContratualExcel(empresas,
					responsavel,	setor,	nroRevisaoTarifa, dataRevisaoTarifa, 
					divisor, indicador, infoDataBaseIrt, infoDataBasePlp, 
					reequilibrio, dataBaseEmpresas,	resumo,  
					totaisResumo,  totaisDetalhado,	totalGeralResumo,  totalGeralConcessao	);
		
		// The year labels and the company order tell the builder which sheets and sections to
		// write and in what sequence.
		final byte[] bytes = outputExcel.execute(anosAprovacao, empresasRelatorio);
		
		if (bytes != null && bytes.length>0) {
			
			logger.debug("Escrevendo response stream");
			
			// The supplier opens a new stream over the same bytes on each call, so the content can
			// be read more than once.
			downloadFile = DefaultStreamedContent.builder() 
					.contentType("application/excel") 
					.name("relatorio-reequilibrio.xlsx")
					.contentLength(Long.valueOf(bytes.length)) 
					.stream(() -> {
							return new ByteArrayInputStream(bytes); 
						}) 
					.build(); 
			}
			
		return null; 
	}

	/**
	 * Resolves "<repo>/img/<logo>" for the given company. Returns null when the repository path is
	 * blank or the file does not exist.
	 */
	public File loadLogomarca(Integer idEmpresa) {
		String defPath = coreService.getRepoPath(idEmpresa );
		
		String logomarca = (String) coreService.getRefValueByName(idEmpresa, TipoRefCode.INFRA_LOGOMARCA );
		
		if (defPath != null && !defPath.trim().equals("")) {
			File logoFile = new File(defPath + File.separator + "img" + File.separator + logomarca);

			logger.debug("Carregando logormarca, path=" + logoFile.getAbsolutePath());			
			
			if (logoFile.exists()) {
				return logoFile;
			}
		}
		
		return null;
	}

	public BigDecimal[] getTotalGeralResumo() { return totalGeralResumo; }	
	
	/**
	 * Returns null for a company that has no records in the last search.
	 */
	public BigDecimal[] getTotalGeralEmpresa(String empresa) { return totalGeralConcessao.get(empresa); } 
	
	public Map<String, BigDecimal[]> getTotalGeralEmpresaDataMap() { return totalGeralConcessao; }	

	/**
	 * The first record's index stands for the whole company and year. Returns null when there are
	 * no records.
	 */
	public IndiceReajuste getDataBaseEmpresaAno(String empresa, Integer anoAprovacao) { 		
		List<ReequilibrioContratualVO> reeqData = getReequilibrioData(empresa, anoAprovacao);
		
		if (reeqData != null && reeqData.size()>0 ) {
			return reeqData.get(0).getIndiceReajuste();
		}
				
		return null;
	}
	
	/**
	 * Loads every IndiceReajuste, passing null for both filters, into infoDataBasePlps.
	 */
	public void handleSearchPlp() {
		logger.debug("Carregando anos PLP do sistema - REEQUILIBRIO");
						
		infoDataBasePlps = coreService.findIndicesReajuste(null, null);
	}
	
	/**
	 * Divides each present amount by 1000 on the passed object itself and returns that same
	 * object; null fields stay null. BigDecimal keeps the exact quotient, so 1234567.89 becomes
	 * 1234.56789, and division by 1000 always terminates, so no rounding mode is needed.
	 */
	private ReequilibrioContratualVO divide1000(ReequilibrioContratualVO reequilibrioBase) { 
		
		ReequilibrioContratualVO result = reequilibrioBase;
		
		if (result.getValPleitoBase() !=null) {
			result.setValPleitoBase( result.getValPleitoBase().divide(HUM_MIL) );
		}
		
		if (result.getValAprovadoBase() !=null) {
			result.setValAprovadoBase( result.getValAprovadoBase().divide(HUM_MIL) );
		}
		
		if (result.getValPleitoAtual() !=null) {
			result.setValPleitoAtual( result.getValPleitoAtual().divide(HUM_MIL) );
		}
		
		if (result.getValAprovadoAtual() !=null) {
			result.setValAprovadoAtual( result.getValAprovadoAtual().divide(HUM_MIL) );
		}
		
		if (result.getValVplAprovadoBase() !=null) {
			result.setValVplAprovadoBase( result.getValVplAprovadoBase().divide(HUM_MIL) );
		}
		
		if (result.getValVplAprovadoAtual() !=null) {
			result.setValVplAprovadoAtual( result.getValVplAprovadoAtual().divide(HUM_MIL) );
		}		
		
		return result;
	}
}
