/*
 * Backs a set of dashboard screens for four modules: pleitos, correspondências, notificações and
 * obrigações contratuais. Each public init method picks up the current company from coreMBean when
 * its own filter is still unset, loads that company's areas and then calls a find method. The find
 * method queries the services and stores the results in fields that the page reads. For pleitos,
 * findResumoGeral builds a JSON analysis and then initBarPPF builds the chart JSON. For
 * correspondências, findResumoCorrespondencias loads the periods and the summary, and
 * handleSelectArea and handleSelectSetor then narrow the summary. The filter fields
 * (empresaCorresp, anoCorresp, mesCorresp, areaEmpresa, status, classeDocto, selectedTipos) are
 * shared by the summary, the detail list and the XLS and PDF exports.
 */
package br.com.galmetec.gesconsys.actions.core;

import br.com.galmetec.gesconsys.actions.geral.ResumoCorrespondenciasExport;
import br.com.galmetec.gesconsys.beans.core.ConfiguracaoInterfaceVO;
import br.com.galmetec.gesconsys.beans.core.DicionarioPropertyVO;
import br.com.galmetec.gesconsys.beans.core.KeyValue;
import br.com.galmetec.gesconsys.beans.core.TipoModulo;
import br.com.galmetec.gesconsys.beans.core.TipoRefCode;
import br.com.galmetec.gesconsys.beans.correspondencia.Correspondencia;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaMobileVO;
import br.com.galmetec.gesconsys.beans.correspondencia.ResumoGeralCorrespondenciaVO;
import br.com.galmetec.gesconsys.beans.correspondencia.TipoAprovacaoCorrespondencia;
import br.com.galmetec.gesconsys.beans.correspondencia.TipoStatusMinuta;
import br.com.galmetec.gesconsys.beans.demanda.ResumoDemandaVO;
import br.com.galmetec.gesconsys.beans.geral.Empresa;
import br.com.galmetec.gesconsys.beans.geral.EmpresaArea;
import br.com.galmetec.gesconsys.beans.obrigacao.ObrigacaoLancamento;
import br.com.galmetec.gesconsys.beans.pleito.FaixaValor;
import br.com.galmetec.gesconsys.beans.pleito.NivelAgencia;
import br.com.galmetec.gesconsys.beans.pleito.Pleito;
import br.com.galmetec.gesconsys.beans.pleito.ResumoGeralPleitoVO;
import br.com.galmetec.gesconsys.beans.pleito.ResumoGeralVO;
import br.com.galmetec.gesconsys.beans.pleito.TipoPleito;
import br.com.galmetec.gesconsys.beans.pleito.TipoStatusExecucao;
import br.com.galmetec.gesconsys.beans.seguranca.Usuario;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioArea;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioEmpresa;
import br.com.galmetec.gesconsys.beans.shared.TipoDocumento;
import br.com.galmetec.gesconsys.business.CoreService;
import br.com.galmetec.gesconsys.business.services.CadastroService;
import br.com.galmetec.gesconsys.business.services.CorrespondenciaService;
import br.com.galmetec.gesconsys.business.services.ObrigacaoService;
import br.com.galmetec.gesconsys.business.services.PleitoService;
import br.com.galmetec.gesconsys.business.services.SegurancaService;
import br.com.galmetec.gesconsys.exceptions.BusinessException;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.annotation.PostConstruct;
import jakarta.faces.application.FacesMessage;
import jakarta.faces.context.FacesContext;
import jakarta.faces.view.ViewScoped;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.primefaces.event.ItemSelectEvent;
import org.primefaces.event.ToggleSelectEvent;
import org.primefaces.model.DefaultStreamedContent;
import org.primefaces.model.StreamedContent;
import org.primefaces.util.Callbacks;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component(value = "mainMBean")
@ViewScoped
@Data
@EqualsAndHashCode(callSuper = true)
public class MainMBean extends BaseMBean implements Serializable {
	private static final long		serialVersionUID		= 7550171698437712777L;
	private static Logger			logger					= LoggerFactory.getLogger(MainMBean.class);

	/**
	 * These services are injected and used directly; every data load in the bean goes through one
	 * of them or through coreMBean.
	 */
	@Autowired
	private CoreService				coreService;
	@Autowired
	private PleitoService			pleitoService;
	@Autowired
	private CadastroService			cadastroService;
	@Autowired
	private CorrespondenciaService	correspondenciaService;
	@Autowired
	private ObrigacaoService		obrigacaoService;
	@Autowired
	private SegurancaService		segurancaService;

	/**
	 * coreMBean supplies the logged-in user, the user's current company, the user's companies,
	 * permission checks and the external-user flag; most init methods read their defaults from it.
	 */
	@Autowired
	private CoreMBean				coreMBean;

	private Usuario					usuario;

	/*
	 * PLEITOS
	 */
	private Integer					idEmpresaResumo;
	/**
	 * Set by findResumoGeral for idEmpresaResumo; initBarPPF and getResumoPleito(String) read its
	 * totals and status items.
	 */
	private ResumoGeralPleitoVO		resumoPleito;

	/**
	 * JSON object with the keys totais, favorabilidade, tiposPleito and andamento, each mapping to
	 * a list of KeyValue; it is set to null when serialization fails.
	 */
	private String					analisePleitos;

	/**
	 * Used for the PDF export and the detail XLS export; the full XLS export builds its own
	 * ResumoCorrespondenciasExport from correspondenciaService instead.
	 */
	@Autowired
	private ResumoCorrespondenciasExport resumoCorrespExport;

	/**
	 * JSON array of six series lists built by initBarPPF: three A/B/C summaries followed by three
	 * bar series; chartTitle holds the six matching titles in the same order.
	 */
	private String					chartData;
	private String					chartTitle;

	/**
	 * Company id used by the email-error count, the notificações and obrigações area loads and the
	 * niveisAgencia lookup; getFluxoAprovacao overwrites it with the user's current company.
	 */
	private Integer					idEmpresa;
	
	/**
	 * Eight slots per list, filled by initBarPPF: 0 holds the original value, 1 to 3 the approved
	 * values for concluída, em execução and não iniciada, 4 to 6 the pending values for the same
	 * three statuses, and 7 the current pending pleito value.
	 */
	private List<BigDecimal>		ppfInvestimento;
	private List<BigDecimal>		ppfCustosOperacionais;
	private List<BigDecimal>		ppfTotalGeral;
	private List<UsuarioEmpresa>	empresasUsuario;
	private String					razaoSocialResumo;
	/**
	 * When false, getValorByScala divides chart values by 1000; the flag is also passed to
	 * findResumoGeralPleito, and initPleitos resets it to false.
	 */
	private Boolean					scalaDivisor			= Boolean.FALSE;

	static final BigDecimal			HUM_MIL					= new BigDecimal("1000.00");
	//
	// CORRESPONDÊNCIAS
	//
	private CorrespondenciaMobileVO	aprovador;

	/**
	 * Sigla of the company whose correspondências are summarized; it is resolved to the entity
	 * through getEmpresaBySigla wherever an id is needed.
	 */
	private String					empresaCorresp;
	private Integer					anoCorresp;
	private Integer					mesCorresp;
	/**
	 * Periods as "year-month" strings; getAnosCorrespDisponiveis and getMesesCorrespDisponiveis
	 * split them on the dash.
	 */
	private List<String>			anosMesesCorresp;
	private List<Integer>			anosSelecao;
	private String					classeDocto;
	/**
	 * Approval status codes chosen on the page; they are converted to Integer before each service
	 * call.
	 */
	private List<Long>				status;
	private List<EmpresaArea>		areasEmpresa;
	/**
	 * A single selected area id; when null, every id in areasEmpresa is sent instead, and when
	 * set, the summary query turns todasAreas off for that call only.
	 */
	private Integer					areaEmpresa;
	
	/**
	 * Last correspondence summary; it becomes null when internalFindResumoCorresp catches a
	 * service error, and every count and list getter below then returns zero or empty.
	 */
	private ResumoGeralCorrespondenciaVO resumoCorrespVO;

	/**
	 * Descriptions of the area and sector whose rows are listed; when blank, handleSelectArea and
	 * handleSelectSetor default them to the first entry of the summary.
	 */
	private String					areaResumo;
	private String					setorResumo;
	/**
	 * Passed to the summary query and checked by the detail filter; handleSelectSetor forces it to
	 * true for external users.
	 */
	private Boolean					todasAreas				= Boolean.FALSE;
	private Boolean					todosSetores			= Boolean.FALSE;

	/**
	 * Set by the export methods and read by the download component; when an export produces no
	 * bytes, the previous content is left in place.
	 */
	private StreamedContent			downloadFile;

	/**
	 * Client screen size posted by the page and forwarded to coreMBean in postView.
	 */
	private Integer					screenHeight;
	private Integer					screenWidth;

	private List<String>			demandasStatus;
	private List<ResumoDemandaVO>	demandasTipo;
	private List<ResumoDemandaVO>	demandasRodovia;
	private List<CorrespondenciaMobileVO> resumoCorrespArea;
	private List<CorrespondenciaMobileVO> resumoCorrespSetor;

	//
	// OBRIGAÇÕES CONTRATUAIS
	//
	private Integer					totalObrigacoes;
	/**
	 * Company for the obrigações count; it defaults to the user's current company in
	 * initObrigacoes.
	 */
	private Integer					idEmpresaObrigacao;
	/**
	 * Area ids used to filter obrigações in memory; null or empty means no area filter.
	 */
	private List<Integer>			selectedAreas;
	private List<UsuarioArea>		areasUsuario;
	/**
	 * Period selector for findResumoObrigacoes: null or 1 selects the current year, 2 the current
	 * semester and 3 the current month; any other value keeps the previous dates.
	 */
	private Integer					tipoObrigacao;
	private Date					dataInicialObrigacao;
	private Date					dataFinalObrigacao;
	private List<String>			areasSiglasObrigacao;
	/**
	 * Document type id passed straight to findLancamentosByFiltro.
	 */
	private Integer					idTipoObrigacao;
	private List<TipoDocumento>		tiposObrigacao;
	private List<Integer>			selectedTipos;
	private List<TipoDocumento>		tiposCorrespondencia;
	
	/**
	 * Category taken from the "categoria" request parameter; getResumoDetalheItem keeps the items
	 * whose status prazo equals it or starts with it.
	 */
	private String					resumoDetalhe;

	/**
	 * Stays null unless the user has the INF_EXIBIR_ERRO_EMAILS permission.
	 */
	private Long					emailsErro;
	
	/**
	 * Screen configuration by class for the correspondence dashboard; hasField and getFieldLabel
	 * read only the "ALL" entry.
	 */
	private Map<String, ConfiguracaoInterfaceVO> configTelaMap;
	/**
	 * Field dictionary entries for correspondências, searched by name in getFieldLabel.
	 */
	private List<DicionarioPropertyVO> preferencias;
	/**
	 * Default legend for the chart; initCorrespondencias replaces it when CHART_ENCERRADOS has a
	 * configured label.
	 */
	private String					labelEncerrados = "2. Encerrados sem protocolo";

	/**
	 * Runs once after injection and only logs; all data loading is left to the public init
	 * methods.
	 */
	@PostConstruct
	public void init() {
		logger.debug("Iniciando MainMBean...");
	}

	/**
	 * Both company ids are filled only while null, so a company chosen earlier in the same view is
	 * kept. The email-error count is loaded only with the permission; otherwise it stays null.
	 * Requires coreMBean to have a current company.
	 */
	public void initView() {
		logger.debug("InitView Main...");
		if (idEmpresa == null) {
			idEmpresa = this.coreMBean.getEmpresaUser().getEmpresa().getId();
		}
		if (idEmpresaResumo == null) {
			idEmpresaResumo = this.coreMBean.getEmpresaUser().getEmpresa().getId();
		}
		this.classeDocto = null;
		this.emailsErro = null;
		if (this.coreMBean.hasPermissaoAcesso("INF_EXIBIR_ERRO_EMAILS")) {
			this.emailsErro	= this.coreService.getCountEmailsErro(idEmpresa);
		}
	}

	/**
	 * Order matters. The method first checks that the user has a company and defaults the sigla.
	 * It then resolves the company and loads the interface config and field preferences, which
	 * getFieldLabel needs at the end. Next it keeps the first area and sector from the previous
	 * summary, reloads the areas and runs the summary. Last, it applies the configured chart
	 * label.
	 */
	public void initCorrespondencias() {
		logger.debug("Init módulo correspondências...");
		this.empresasUsuario = this.coreMBean.getEmpresasUser();
		if (this.coreMBean.getEmpresaUser() == null) {
			// Returns before loading anything, so the page shows only the error message.
			this.addErrorMessage(null, "Empresas", "Usuário não está associado à nenhuma empresa.");
			return;
		}
		if (empresaCorresp == null) {
			empresaCorresp = this.coreMBean.getEmpresaUser().getEmpresa().getSigla();
			this.areasEmpresa = new ArrayList<>();
		}
		// The result is dereferenced straight away, so empresaCorresp must match an existing
		// company sigla.
		Empresa empDB = this.coreService.getEmpresaBySigla(empresaCorresp);
		this.createConfigInterface(empDB.getId());
		this.createConfigCorresp(empDB.getId());
		// On the first call resumoCorrespVO is still null, so areaResumo and setorResumo keep
		// their values and handleSelectArea later picks the first area of the new summary.
		if (this.resumoCorrespVO != null) {
			if (this.resumoCorrespVO.getAreas() != null && !this.resumoCorrespVO.getAreas().isEmpty()) {
				areaResumo = this.resumoCorrespVO.getAreas().get(0).getArea().getDescricao();
			}
			if (this.resumoCorrespVO.getSetores() != null && !this.resumoCorrespVO.getSetores().isEmpty()) {
				setorResumo = this.resumoCorrespVO.getSetores().get(0).getSetorEntidade().getDescricao();
			}
		}
		// Areas must be loaded before findResumoCorrespondencias, because
		// internalFindResumoCorresp builds its area id list from areasEmpresa when no single area
		// is selected.
		this.areasEmpresa = this.cadastroService.findAreasByEmpresa(empDB.getId(), false);
		this.findResumoCorrespondencias();
		
		// getFieldLabel returns the key itself when nothing is configured and returns null when
		// there are no preferences, so only a real configured label passes this check.
		String chartEncerrados = this.getFieldLabel("CHART_ENCERRADOS");
		if (chartEncerrados != null && !chartEncerrados.equals("CHART_ENCERRADOS")) {
			this.labelEncerrados = chartEncerrados;
		}
		
	}

	/**
	 * Uses the same company guard and sigla default as initCorrespondencias. It defaults the year
	 * to the current one and loads only the periods through findResumoNotificacoes.
	 */
	public void initNotificacoes() {
		logger.debug("Init módulo notificações...");
		this.empresasUsuario = this.coreMBean.getEmpresasUser();
		if (this.coreMBean.getEmpresaUser() == null) {
			this.addErrorMessage(null, "Empresas", "Usuário não está associado à nenhuma empresa.");
			return;
		}
		if (empresaCorresp == null) {
			empresaCorresp = this.coreMBean.getEmpresaUser().getEmpresa().getSigla();
			this.areasEmpresa = new ArrayList<>();
		}
		// Areas come from idEmpresa rather than from empresaCorresp, so they follow the company
		// set by initView or initObrigacoes.
		this.areasEmpresa = this.cadastroService.findAreasByEmpresa(idEmpresa, false);
		if (anoCorresp == null) {
			anoCorresp = LocalDate.now().getYear();
		}
		this.findResumoNotificacoes();
	}

	/**
	 * Loads the areas of idEmpresa, defaults the obrigações company, runs the pleito summary and
	 * loads the user's areas. It then calls refreshEmpresaObrigacao, which replaces areasEmpresa
	 * with the areas of idEmpresaObrigacao and computes the obrigações count.
	 */
	public void initObrigacoes() {
		logger.debug("Init módulo obrigações...");
		this.empresasUsuario = this.coreMBean.getEmpresasUser();
		if (this.coreMBean.getEmpresaUser() == null) {
			this.addErrorMessage(null, "Empresas", "Usuário não está associado à nenhuma empresa.");
			return;
		}
		if (idEmpresa == null) {
			idEmpresa = this.coreMBean.getEmpresaUser().getEmpresa().getId();
			// The empty list is replaced by the service result on the next statement.
			this.areasEmpresa = new ArrayList<>();
		}
		this.areasEmpresa = this.cadastroService.findAreasByEmpresa(idEmpresa, false);
		if (this.idEmpresaObrigacao == null) {
			this.idEmpresaObrigacao = this.coreMBean.getEmpresaUser().getEmpresa().getId();
		}
		this.classeDocto = null;
		// Also refreshes resumoPleito, analisePleitos and the chart JSON, as on the pleitos
		// screen.
		this.findResumoGeral();
		this.areasUsuario = this.segurancaService.findAreasByUsuario(this.coreMBean.getUsuario().getId(), this.idEmpresa);
		this.refreshEmpresaObrigacao();
	}

	/**
	 * Resets the scale to thousands on each entry, so the chart always starts divided by 1000.
	 */
	public void initPleitos() {
		logger.debug("Init módulo Pleitos...");
		this.scalaDivisor = false;
		if (idEmpresa == null) {
			idEmpresa = this.coreMBean.getEmpresaUser().getEmpresa().getId();
		}
		if (idEmpresaResumo == null) {
			idEmpresaResumo = this.coreMBean.getEmpresaUser().getEmpresa().getId();
		}
		// Must be set before findResumoGeral, because the chart step scans empresasUsuario to find
		// the company's adjustment index.
		this.empresasUsuario = this.coreMBean.getEmpresasUser();
		this.findResumoGeral();
	}

	/**
	 * Requires resumoPleito to be set, because its totals are read before any null check. The
	 * method fills the three eight-slot lists from the totals and the status items and derives the
	 * total list as a sum. It then serializes the titles and the six chart series to JSON for the
	 * page.
	 */
	public void initBarPPF() {

		// All slots start at zero, so a status with no matching item charts as zero rather than
		// failing.
		this.ppfInvestimento = new ArrayList<>(8);
		this.ppfCustosOperacionais = new ArrayList<>(8);
		this.ppfTotalGeral = new ArrayList<>(8);

		for (int i = 0; i < 8; i++) {
			this.ppfInvestimento.add(BigDecimal.ZERO);
			this.ppfCustosOperacionais.add(BigDecimal.ZERO);
			this.ppfTotalGeral.add(BigDecimal.ZERO);
		}

		ResumoGeralVO resumoTotal = new ResumoGeralVO(), resumoCustoOp = new ResumoGeralVO(), resumoInvest = new ResumoGeralVO();

		// Total types are matched case-insensitively; each matching VO is also kept for the three
		// A/B/C summary series, and an unmatched type leaves an empty ResumoGeralVO.
		for (ResumoGeralVO itemLoop : this.resumoPleito.getTotais()) {
			if (itemLoop.getTipoResumo().equalsIgnoreCase("investimento")) {
				resumoInvest = itemLoop;
				this.ppfInvestimento.set(0, itemLoop.getValPerOriginal());
				this.ppfInvestimento.set(7, itemLoop.getValPleitoAtualPendente());
			} else if (itemLoop.getTipoResumo().equalsIgnoreCase("custoOperacional")) {
				resumoCustoOp = itemLoop;
				this.ppfCustosOperacionais.set(0, itemLoop.getValPerOriginal());
				this.ppfCustosOperacionais.set(7, itemLoop.getValPleitoAtualPendente());
			} else if (itemLoop.getTipoResumo().equalsIgnoreCase("total")) {
				resumoTotal = itemLoop;
				this.ppfTotalGeral.set(0, itemLoop.getValPerOriginal());
				this.ppfTotalGeral.set(7, itemLoop.getValPleitoAtualPendente());
			}
		}
		// Three passes, one per execution status, compare each item's group with the full
		// description of that status. Types are matched case-sensitively here. For example, a
		// CONCLUIDA "Investimento" item with 500 approved and 200 pending sets ppfInvestimento
		// slot 1 to 500 and slot 4 to 200.
		if (this.resumoPleito.getItensStatus() != null) {

			for (ResumoGeralVO itensVO : this.resumoPleito.getItensStatus()) {
				if (itensVO.getGrupo() != null && itensVO.getGrupo().equalsIgnoreCase(TipoStatusExecucao.getFullDescription(TipoStatusExecucao.CONCLUIDA.getCode()))) {
					if (itensVO.getTipoResumo().equals("Investimento")) {
						this.ppfInvestimento.set(1, itensVO.getValPleitoAprovado());
						this.ppfInvestimento.set(4, itensVO.getValPleitoPendente());
						// An item has only one type, so the CustoOperacional check is skipped once
						// the Investimento branch matches.
						continue;
					}
					if (itensVO.getTipoResumo().equals("CustoOperacional")) {
						this.ppfCustosOperacionais.set(1, itensVO.getValPleitoAprovado());
						this.ppfCustosOperacionais.set(4, itensVO.getValPleitoPendente());
					}
				}
			}
			for (ResumoGeralVO itensVO : this.resumoPleito.getItensStatus()) {
				if (itensVO.getGrupo() != null && itensVO.getGrupo().equalsIgnoreCase(TipoStatusExecucao.getFullDescription(TipoStatusExecucao.EM_EXECUCAO.getCode()))) {
					if (itensVO.getTipoResumo().equals("Investimento")) {
						this.ppfInvestimento.set(2, itensVO.getValPleitoAprovado());
						this.ppfInvestimento.set(5, itensVO.getValPleitoPendente());
						continue;
					}
					if (itensVO.getTipoResumo().equals("CustoOperacional")) {
						this.ppfCustosOperacionais.set(2, itensVO.getValPleitoAprovado());
						this.ppfCustosOperacionais.set(5, itensVO.getValPleitoPendente());
					}
				}
			}
			for (ResumoGeralVO itensVO : this.resumoPleito.getItensStatus()) {
				if (itensVO.getGrupo() != null && itensVO.getGrupo().equalsIgnoreCase(TipoStatusExecucao.getFullDescription(TipoStatusExecucao.NAO_INICIADA.getCode()))) {
					if (itensVO.getTipoResumo().equals("Investimento")) {
						this.ppfInvestimento.set(3, itensVO.getValPleitoAprovado());
						this.ppfInvestimento.set(6, itensVO.getValPleitoPendente());
						continue;
					}
					if (itensVO.getTipoResumo().equals("CustoOperacional")) {
						this.ppfCustosOperacionais.set(3, itensVO.getValPleitoAprovado());
						this.ppfCustosOperacionais.set(6, itensVO.getValPleitoPendente());
					}
				}
			}
		}
		// Every slot of the total list is recomputed as investment plus operating cost, which
		// replaces the values copied from the "total" row. For example, 1000 and 300 in slot 0
		// give 1300. A null in either list leaves that slot as it was.
		for (int i = 0; i < 8; i++) {
			if (this.ppfInvestimento.get(i) != null && this.ppfCustosOperacionais.get(i) != null) {
				this.ppfTotalGeral.set(i, this.ppfCustosOperacionais.get(i).add(this.ppfInvestimento.get(i)));
			}
		}
		// Looks up idEmpresaResumo among the user's companies. Without a match or an adjustment
		// index, the method returns early and chartTitle and chartData keep their previous values.
		Empresa parEmp = null;
		for (UsuarioEmpresa emp : this.empresasUsuario) {
			if (emp.getEmpresa().getId().equals(this.idEmpresaResumo)) {
				parEmp = emp.getEmpresa();
				break;
			}
		}
		if (parEmp == null || parEmp.getIndiceReajuste() == null) {
			return;
		}
		
		// Six titles, one per series in the same order as seriesMap, each showing the contract
		// base of the adjustment index.
		List<String> titleChart = new ArrayList<>();
		titleChart.add(String.format("Investimentos %s - (R$x1.000) ", parEmp.getIndiceReajuste().getDatabaseContrato()));
		titleChart.add(String.format("Custos Operacionais %s - (R$ x 1.000) ", parEmp.getIndiceReajuste().getDatabaseContrato()));
		titleChart.add(String.format("Total Geral %s - (R$ x 1.000) ", parEmp.getIndiceReajuste().getDatabaseContrato()));
		titleChart.add(String.format("Investimentos %s - (R$ x 1.000) ", parEmp.getIndiceReajuste().getDatabaseContrato()));
		titleChart.add(String.format("Custos Operacionais %s - (R$ x 1.000) ", parEmp.getIndiceReajuste().getDatabaseContrato()));
		titleChart.add(String.format("Total Geral %s - (R$ x 1.000) ", parEmp.getIndiceReajuste().getDatabaseContrato()));

		ObjectMapper mapper = new ObjectMapper();
		try {
			this.chartTitle = mapper.writeValueAsString(titleChart);
		}
		catch (JsonProcessingException jsonExc) {
			logger.error("jsonExc", jsonExc);
			this.addErrorMessage(null, "JsonExc - TitleChart", jsonExc.toString());
		}
		// With no pleito types, the series are not rebuilt and chartData keeps its previous value.
		if (this.resumoPleito == null || this.resumoPleito.getTipos().isEmpty()) {
			return;
		}
		// The first three lists are A, B and C (original, approved and pending) for investment,
		// operating cost and total. The eight-slot lists are appended after them.
		List<List<KeyValue>> seriesMap = new ArrayList<>();

		List<KeyValue> seriesData = new ArrayList<>();
		seriesMap.add(seriesData);
		seriesData.add(new KeyValue("A", this.getValorByScala(resumoInvest.getValPerOriginal())));
		seriesData.add(new KeyValue("B", this.getValorByScala(resumoInvest.getValPleitoAprovado())));
		seriesData.add(new KeyValue("C", this.getValorByScala(resumoInvest.getValPleitoPendente())));
		seriesData = new ArrayList<>();
		seriesMap.add(seriesData);
		seriesData.add(new KeyValue("A", this.getValorByScala(resumoCustoOp.getValPerOriginal())));
		seriesData.add(new KeyValue("B", this.getValorByScala(resumoCustoOp.getValPleitoAprovado())));
		seriesData.add(new KeyValue("C", this.getValorByScala(resumoCustoOp.getValPleitoPendente())));
		seriesData = new ArrayList<>();
		seriesMap.add(seriesData);
		seriesData.add(new KeyValue("A", this.getValorByScala(resumoTotal.getValPerOriginal())));
		seriesData.add(new KeyValue("B", this.getValorByScala(resumoTotal.getValPleitoAprovado())));
		seriesData.add(new KeyValue("C", this.getValorByScala(resumoTotal.getValPleitoPendente())));

		// Only seven bar names are listed, so the loop below charts slots 0 to 6 and slot 7 does
		// not appear in chartData.
		ArrayList<String> nomesBarras = new ArrayList<>();
		nomesBarras.add("A");
		nomesBarras.add("B");
		nomesBarras.add("C");
		nomesBarras.add("D");
		nomesBarras.add("E");
		nomesBarras.add("F");
		nomesBarras.add("G");

		List<KeyValue> seriesInv = new ArrayList<>();
		List<KeyValue> seriesCop = new ArrayList<>();
		List<KeyValue> seriesTot = new ArrayList<>();

		for (int i = 0; i < nomesBarras.size(); i++) {
			seriesInv.add(new KeyValue(nomesBarras.get(i), this.getValorByScala(this.ppfInvestimento.get(i))));
			seriesCop.add(new KeyValue(nomesBarras.get(i), this.getValorByScala(this.ppfCustosOperacionais.get(i))));
			seriesTot.add(new KeyValue(nomesBarras.get(i), this.getValorByScala(this.ppfTotalGeral.get(i))));
		}
		seriesMap.add(seriesInv);
		seriesMap.add(seriesCop);
		seriesMap.add(seriesTot);

		// A serialization failure leaves chartData unchanged and adds a page error.
		try {
			chartData = mapper.writeValueAsString(seriesMap);
		}
		catch (JsonProcessingException jsonExc) {
			logger.error("jsonExc", jsonExc);
			this.addErrorMessage(null, "JsonExc - ChartData", jsonExc.toString());
		}
	}

	/**
	 * The chart is always rebuilt from the fields that findResumoGeral has just filled.
	 */
	private void createChart() {
		this.initBarPPF();
	}
	
	/**
	 * Loads the per-company screen configuration for the dashCorrespondencias page; the map it
	 * returns backs hasField and getFieldLabel.
	 */
	private void createConfigInterface(Integer idEmpresa) {
		String pageName = "dashCorrespondencias";
		this.configTelaMap = this.coreService.findConfiguracaoInterfaceByFluxo(TipoModulo.CORRESPONDENCIAS, idEmpresa, pageName);
	}

	/**
	 * Passes the dimensions posted by the client to coreMBean.
	 */
	public void postView() {
		logger.debug("Posting view, sc.width={}, sc.height={}...", this.screenWidth, this.screenHeight);
		this.coreMBean.setScreenDimension(this.screenWidth, this.screenHeight);
	}

	/**
	 * When no company is selected, the id is taken from the user's company key and
	 * razaoSocialResumo is not refreshed. The method then counts the pleitos three ways
	 * (favorabilidade, tipo and nível de agência) into KeyValue lists, searched linearly with
	 * Integer counts. It also sums the current VPL, serializes everything to JSON and builds the
	 * chart.
	 */
	public void findResumoGeral() {
		logger.debug("Executando resumo geral...");

		try {
			if (this.idEmpresaResumo != null) {
				Empresa emp = this.coreService.getEmpresaById(this.idEmpresaResumo);
				this.razaoSocialResumo = emp.getRazaoSocial();
			}
			else {
				this.idEmpresaResumo = this.coreMBean.getEmpresaUser().getId().getIdEmpresa();
			}
			// The scale flag is passed so that the service's values use the same scale the chart
			// applies later.
			this.resumoPleito = this.pleitoService.findResumoGeralPleito(this.idEmpresaResumo, this.scalaDivisor);
			// All pleitos of the company, with the second filter left null.
			List<Pleito> pleitos = this.pleitoService.findPleitos(this.idEmpresaResumo, null);
			List<KeyValue> totais = new ArrayList<>();
			List<KeyValue> favoraveisMap = new ArrayList<>();
			List<KeyValue> tiposPleitoMap = new ArrayList<>();
			List<KeyValue> andamentoMap = new ArrayList<>();
			totais.add(new KeyValue("pleitos", Integer.valueOf(pleitos.size())));
			KeyValue grupo;
			List<FaixaValor> faixasValores = this.pleitoService.findFaixasValores(null);
			List<TipoPleito> tiposPleito = this.pleitoService.findTiposPleitos(null, null);
			// Níveis are loaded for idEmpresa, not idEmpresaResumo.
			List<NivelAgencia> niveisAgencia = this.pleitoService.findNiveisAgencia(this.idEmpresa, null);
			grupo = null;
			BigDecimal vplAtual = BigDecimal.ZERO;
			// Only non-null current VPL values are added to the sum reported as vplAtual.
			for (Pleito pleito : pleitos) {
				if (pleito.getValVplPleitoAtual() != null) {
					vplAtual = vplAtual.add(pleito.getValVplPleitoAtual());
				}
				// INI #1 - Favorabilidade
				if (pleito.getIdFaixa() == null) {
					// Pleitos without a faixa are counted under "Não definido"; the others
					// increment the bucket named by the matching faixa description. For example,
					// faixas 1, 1 and none give two in faixa 1's bucket and one in "Não definido".
					grupo = null;
					for (KeyValue keyVal : favoraveisMap) {
						if (keyVal.getKey().equals("Não definido")) {
							grupo = keyVal;
							break;
						}
					}
					if (grupo == null) {
						favoraveisMap.add(new KeyValue("Não definido", Integer.valueOf(1)));
					}
					else {
						grupo.setValue(((Integer) grupo.getRawValue()).intValue() + 1);
					}
				}
				else {
					for (FaixaValor faixa : faixasValores) {
						if (faixa.getId().equals(pleito.getIdFaixa())) {
							grupo = null;
							for (KeyValue item : favoraveisMap) {
								if (item.getKey().equals(faixa.getDescricao())) {
									grupo = item;
									break;
								}
							}
							if (grupo == null) {
								favoraveisMap.add(new KeyValue(faixa.getDescricao(), Integer.valueOf(1)));
								// After creating a bucket with count 1, the continue moves to the
								// next faixa so the increment below is not applied twice.
								continue;
							}
							grupo.setValue(((Integer) grupo.getRawValue()).intValue() + 1);
						}
					}
				}
				// FIM #1 ---------------------------------------------------------------------INI #2-
				// Tipo de pleito
				if (pleito.getIdTipoPleito() != null) {
					// Pleitos without a tipo are not counted in tiposPleito at all, unlike the
					// other two groupings.
					for (TipoPleito tipo : tiposPleito) {
						if (tipo.getId().equals(pleito.getIdTipoPleito())) {
							grupo = null;
							for (KeyValue item : tiposPleitoMap) {
								if (item.getKey().equals(tipo.getDescricao())) {
									grupo = item;
									break;
								}
							}
							if (grupo == null) {
								tiposPleitoMap.add(new KeyValue(tipo.getDescricao(), Integer.valueOf(1)));
								continue;
							}
							grupo.setValue(((Integer) grupo.getRawValue()).intValue() + 1);
						}
					}
				}
				// FIM #2 -------------------------------------------------------------------------INI #3- Nível
				// Agência
				if (pleito.getIdNivelAgencia() != null) {
					// Níveis are matched on the idNivel part of their composite id; a pleito whose
					// nível matches none is not counted.
					for (NivelAgencia nivel : niveisAgencia) {
						if (nivel.getId().getIdNivel().equals(pleito.getIdNivelAgencia())) {
							grupo = null;
							for (KeyValue item : andamentoMap) {
								if (item.getKey().equals(nivel.getDescricao())) {
									grupo = item;
									break;
								}
							}
							if (grupo == null) {
								andamentoMap.add(new KeyValue(nivel.getDescricao(), Integer.valueOf(1)));
								continue;
							}
							grupo.setValue(((Integer) grupo.getRawValue()).intValue() + 1);
						}
					}
					// Skips the "Não definido" block below, which is reached only by pleitos with
					// no nível.
					continue;
				}
				grupo = null;
				for (KeyValue keyVal : andamentoMap) {
					if (keyVal.getKey().equals("Não definido")) {
						grupo = keyVal;
						break;
					}
				}
				if (grupo == null) {
					andamentoMap.add(new KeyValue("Não definido", Integer.valueOf(1)));
					continue;
				}
				grupo.setValue(((Integer) grupo.getRawValue()).intValue() + 1);
			}
			// FIM #3
			int total = 0;
			// Appends the sum of all andamento buckets as a "Total" entry; for example, three
			// pleitos with known níveis and one without give 4.
			for (KeyValue item : andamentoMap) {
				total += ((Integer) item.getRawValue()).intValue();
			}
			andamentoMap.add(new KeyValue("Total", Integer.valueOf(total)));

			// VPL
			totais.add(new KeyValue("vplAtual", vplAtual));

			// Each key becomes a JSON property holding a list of key/value objects for the page
			// script.
			HashMap<String, List<KeyValue>> analiseRaw = new HashMap<>();
			analiseRaw.put("totais", totais);
			analiseRaw.put("favorabilidade", favoraveisMap);
			analiseRaw.put("tiposPleito", tiposPleitoMap);
			analiseRaw.put("andamento", andamentoMap);

			ObjectMapper mapper = new ObjectMapper();
			// A serialization failure is caught below, which sets analisePleitos to null and skips
			// the chart.
			this.analisePleitos = mapper.writeValueAsString(analiseRaw);
			// Reached only after the JSON is written; a BusinessException leaves the chart from
			// the previous run.
			this.createChart();
		}
		catch (BusinessException bizExc) {
			logger.error("EJBExc resumo", bizExc);
			// Shows the cause's message when there is one, otherwise the exception's own message.
			FacesContext.getCurrentInstance()
					.addMessage(null, new FacesMessage(FacesMessage.SEVERITY_ERROR, "Erro resumo", bizExc.getCause() != null ? bizExc.getCause().getMessage() : bizExc.getMessage()));
		}
		catch (JsonProcessingException jspExc) {
			this.analisePleitos = null;
			logger.error("jsonProcess Exc", jspExc);
			FacesContext.getCurrentInstance()
					.addMessage(null, new FacesMessage(FacesMessage.SEVERITY_ERROR, "Erro resumo", jspExc.getCause() != null ? jspExc.getCause().getMessage() : jspExc.getMessage()));
		}
	}

	/**
	 * Formats with the default locale's grouping and no decimals, using NumberFormat's default
	 * half-even rounding, so 1234.5 becomes 1234 with the locale's separator; null gives null.
	 */
	public String getFMTFooter(BigDecimal value) {
		if (value == null) {
			return null;
		}
		NumberFormat nmf = NumberFormat.getNumberInstance();
		nmf.setMaximumFractionDigits(0);
		return nmf.format(value);
	}

	/**
	 * In thousands mode the value is divided by 1000 and then rounded half-up, so 1234567.89
	 * becomes 1235.0. Dividing by 1000 always terminates, so the divide call without a rounding
	 * mode cannot throw for a non-terminating result.
	 */
	private Double getValorByScala(BigDecimal valor) {
		if (!this.scalaDivisor) {
			return valor.divide(HUM_MIL).setScale(0, RoundingMode.HALF_UP).doubleValue();
		}
		return valor.setScale(0, RoundingMode.HALF_UP).doubleValue();
	}

	/**
	 * Loads the periods, then the dashboard summary, then rebuilds the area and sector lists from
	 * that new summary; the order matters because the two handlers read resumoCorrespVO.
	 */
	public void findResumoCorrespondencias() {
		logger.debug("Iniciando findResumoCorrespondencias...");

		try {
			anosMesesCorresp = this.correspondenciaService.findResumoPeriodos(empresaCorresp, null);
			// Errors are caught inside the call, which returns null; the two handlers then return
			// with empty lists.
			this.resumoCorrespVO = this.internalFindResumoCorresp();
			this.handleSelectArea();
			this.handleSelectSetor();
		}
		catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			this.addErrorMessage(null, "Erro buscando resumo de correspondência.", bizExc);
		}
	}

	/**
	 * The dashboard variant, used for the screen.
	 */
	private ResumoGeralCorrespondenciaVO internalFindResumoCorresp() {
		return this.internalFindResumoCorresp(false);
	}
	/**
	 * The complete variant, used by the XLS and PDF exports.
	 */
	private ResumoGeralCorrespondenciaVO internalFindResumoCorrespCompleto() {
		return this.internalFindResumoCorresp(true);
	}

	/**
	 * Turns the page filters into service arguments: status codes become Integers, and the area
	 * list is either every id in areasEmpresa or only areaEmpresa. areasEmpresa must not be null
	 * while no single area is selected.
	 */
	private ResumoGeralCorrespondenciaVO internalFindResumoCorresp(boolean cargaCompleta) {
		try {
			ArrayList<Integer> statusAprov = new ArrayList<>();
			if (status != null && !status.isEmpty()) {
				for (Long stat : status) {
					statusAprov.add(Integer.valueOf(stat.intValue()));
				}
			}
			Boolean todasAreasPriv = this.todasAreas;
			List<Integer> areasEmpInt = new ArrayList<>();
			if (this.areaEmpresa == null) {
				for (EmpresaArea areaEmp : this.areasEmpresa) {
					areasEmpInt.add(areaEmp.getId());
				}
			}
			else {
				areasEmpInt.add(this.areaEmpresa);
				// Only the local copy is changed, so todasAreas on the bean keeps its value for
				// later calls.
				todasAreasPriv = false;
			}
			if (cargaCompleta) {
				return this.correspondenciaService.findResumoCorrespondencias(this.coreMBean.getUsuario().getId(), anoCorresp, mesCorresp, empresaCorresp, areasEmpInt, classeDocto, selectedTipos,
						todasAreasPriv, todosSetores, statusAprov, true);
			}
			else {
				return this.correspondenciaService.findResumoCorrespondenciasDashboard(this.coreMBean.getUsuario().getId(), anoCorresp, mesCorresp, empresaCorresp, areasEmpInt, classeDocto, selectedTipos,
						todasAreasPriv, todosSetores, statusAprov, true);
			}
		}
		catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			this.addErrorMessage(null, "Erro buscando resumo de correspondência.", bizExc);
		}
		// Returns null after adding the error message to the page.
		return null;
	}

	/**
	 * Builds the redirect only when idCorrespondencia, idEmpresa and origem are all present;
	 * otherwise it returns null and the view stays. Values are parsed with Integer.valueOf, so
	 * non-numeric input throws. For example, an internal user with ids 3 and 42 and origem 1 is
	 * sent to
	 * correspondenciaEdit.faces?faces-redirect=true&idEmpresa=3&idCorrespondencia=42&origem=1.
	 */
	public String editCorrespondenciaAndamento() {
		logger.debug("Iniciando editCorrespondencia...");

		Integer idCorrespondencia = null;
		Integer idEmpresa = null;
		Integer origem = null;
		Map<String, String> params = this.getFacesCtx().getExternalContext().getRequestParameterMap();
		if (params.get("idCorrespondencia") != null && params.get("idEmpresa") != null) {
			idCorrespondencia = Integer.valueOf(params.get("idCorrespondencia"));
			idEmpresa = Integer.valueOf(params.get("idEmpresa"));
			origem = params.get("origem") != null ? Integer.valueOf(params.get("origem")) : null;
		}
		if (idEmpresa == null || idCorrespondencia == null || origem == null) {
			return null;
		}
		StringBuilder fwdPage = new StringBuilder();
		fwdPage.append("/pages/correspondencias");
		if (!this.coreMBean.isUsuarioExterno()) {
			fwdPage.append("/correspondenciaEdit.faces");
		}
		else {
			fwdPage.append("/externo/correspondenciaExternoEdit.faces");
		}
		fwdPage.append("?faces-redirect=true");
		fwdPage.append("&idEmpresa=").append(idEmpresa);
		fwdPage.append("&idCorrespondencia=").append(idCorrespondencia);
		fwdPage.append("&origem=").append(origem);
		return fwdPage.toString();
	}

	/**
	 * Works like editCorrespondenciaAndamento but needs only the two ids and adds no origem
	 * parameter; external users are sent to the external edit page.
	 */
	public String visualizarCorrespondenciaAndamento() {
		logger.debug("Iniciando visualizarCorrespondencia...");

		Integer idCorrespondencia = null;
		Integer idEmpresa = null;
		Map<String, String> params = this.getFacesCtx().getExternalContext().getRequestParameterMap();
		idCorrespondencia = params.get("idCorrespondencia") != null ? Integer.valueOf(params.get("idCorrespondencia")) : null;
		idEmpresa = params.get("idEmpresa") != null ? Integer.valueOf(params.get("idEmpresa")) : null;

		if (idEmpresa == null || idCorrespondencia == null) {
			return null;
		}
		StringBuilder fwdPage = new StringBuilder();
		fwdPage.append("/pages/correspondencias");
		if (!this.coreMBean.isUsuarioExterno()) {
			fwdPage.append("/correspondenciaEdit.faces");
		}
		else {
			fwdPage.append("/externo/correspondenciaExternoEdit.faces");
		}
		fwdPage.append("?faces-redirect=true");
		fwdPage.append("&idEmpresa=").append(idEmpresa);
		fwdPage.append("&idCorrespondencia=").append(idCorrespondencia);
		return fwdPage.toString();
	}

	/**
	 * Counts the summary's area rows whose area description equals the argument exactly; a missing
	 * summary or a blank argument gives 0.
	 */
	public Integer getCountResumoCorrespArea(String area) {

		if (this.resumoCorrespVO == null || this.resumoCorrespVO.getAreas() == null || this.resumoCorrespVO.getAreas().isEmpty()) {
			return 0;
		}
		if (area == null || area.isEmpty()) {
			return 0;
		}
		Integer count = 0;
		for (CorrespondenciaMobileVO corresp : this.resumoCorrespVO.getAreas()) {
			if (corresp.getArea() != null && area.equals(corresp.getArea().getDescricao())) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Counts the summary's sector rows in the same way as the area count, matching on the sector
	 * description.
	 */
	public Integer getCountResumoCorrespSetor(String setor) {
		if (this.resumoCorrespVO == null || this.resumoCorrespVO.getSetores() == null || this.resumoCorrespVO.getSetores().isEmpty()) {
			return 0;
		}
		if (setor == null || setor.isEmpty()) {
			return 0;
		}
		Integer count = 0;
		for (CorrespondenciaMobileVO corresp : this.resumoCorrespVO.getSetores()) {
			if (corresp.getSetorEntidade() != null && setor.equals(corresp.getSetorEntidade().getDescricao())) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Approves the selected row on behalf of the current user and the request's external IP,
	 * passing null for two optional arguments. On success it reloads the correspondence summary
	 * and queues a growl flash message.
	 */
	public void aprovarCorrespondencia() {
		logger.debug("Iniciando aprovação de correspondência");
		if (this.aprovador == null) {
			this.addErrorMessage(null, "Aprovação", "Aprovador não informado.");
			return;
		}
		try {
			this.correspondenciaService.aprovarCorrespondencia(this.aprovador.getIdEmpresa(), this.aprovador.getIdCorrespondencia(), this.coreMBean.getUsuario().getId(), null, null, this.getIPExterno());
			this.findResumoCorrespondencias();
			this.addFlashMessage("growl", "Aprovação", "Correspondência aprovada com sucesso.");
		}
		catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			this.addErrorMessage(null, "Aprovação", bizExc);
		}
	}

	/**
	 * Compares by user name, not by id, so users who share a name match each other.
	 */
	public Boolean isAprovador(String aprovador) {
		if (aprovador == null || aprovador.isEmpty()) {
			return false;
		}
		return aprovador.equals(this.coreMBean.getUsuario().getNome());
	}

	/**
	 * Refreshes the pleito summary and the correspondence summary, and shows the success message,
	 * only when the service returns true; false produces no message.
	 */
	public void revisarCorrespondencia() {
		logger.debug("Iniciando revisão de correspondência");
		if (this.aprovador == null) {
			this.addErrorMessage(null, "Revisão", "Revisor não foi informado.");
			return;
		}
		try {
			if (this.correspondenciaService.revisarCorrespondencia(this.aprovador.getIdEmpresa(), this.aprovador.getIdCorrespondencia(), this.coreMBean.getUsuario().getId(), this.getIPExterno())) {
				this.findResumoGeral();
				this.findResumoCorrespondencias();
				this.addFlashMessage("growl", "Revisão", "Correspondência revisada com sucesso.");
			}
		}
		catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			this.addErrorMessage(null, "Revisão", bizExc);
		}
	}

	/**
	 * True only for unread items whose area manager name equals the current user's name.
	 */
	public Boolean hasRevisao(CorrespondenciaMobileVO corresp) {
		if (corresp == null || corresp.getResponsavelArea() == null) {
			return false;
		}
		Boolean flagRevisao = false;
		if (corresp.getDataHoraLeitura() == null) {
			flagRevisao = corresp.getResponsavelArea().equals(this.coreMBean.getUsuario().getNome());
		}
		return flagRevisao;
	}

	/**
	 * Returns the first total whose type matches the trimmed argument case-insensitively, or null
	 * when none matches or no summary is loaded.
	 */
	public ResumoGeralVO getResumoPleito(String tipoResumo) {
		if (this.resumoPleito == null || this.resumoPleito.getTotais() == null) {
			return null;
		}
		for (ResumoGeralVO resumo : this.resumoPleito.getTotais()) {
			if (resumo.getTipoResumo().equalsIgnoreCase(tipoResumo.trim())) {
				return resumo;
			}
		}
		return null;
	}

	/**
	 * Failing to read the web-app context is ignored and leaves it null. The full summary is
	 * exported to an xlsx download, and returning null keeps the current view.
	 */
	public String exportResumoXLS() {
		logger.debug("Exportando lista resumo correspondências (XLS)");
		
		byte[] bytes = null;
		String webAppCtx = null;
		
		try {
			webAppCtx = (String) this.coreService.getRefValueByName(null, TipoRefCode.URL_WEBAPP_CONTEXT);
		} catch (Exception e) {}
		
		ResumoGeralCorrespondenciaVO resumoExport = this.internalFindResumoCorrespCompleto();
		bytes = new ResumoCorrespondenciasExport(this.correspondenciaService).executeXLS(resumoExport, webAppCtx);
		if (bytes != null && bytes.length > 0) {
			logger.debug("Escrevendo response stream");
			final byte[] dataBytes = bytes;
			// The supplier is cast to a serializable type so the content can be stored with the
			// bean; each call opens a fresh stream over the same byte array.
			this.downloadFile = DefaultStreamedContent.builder().contentType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet").name("Pendencias.xlsx").contentLength((long) dataBytes.length)
					.stream((Serializable & Callbacks.SerializableSupplier<InputStream>) () -> new ByteArrayInputStream(dataBytes)).build();
		}

		return null;
	}

	/**
	 * The PDF uses the user's current company id, not empresaCorresp. Service and I/O errors
	 * become flash messages and leave downloadFile unchanged.
	 */
	public String exportResumoPDF() {
		logger.debug("Exportando lista resumo correspondências (PDF)");
		try {
			ResumoGeralCorrespondenciaVO resumoExport = this.internalFindResumoCorrespCompleto();
			byte[] bytes = this.resumoCorrespExport.executePDF(this.coreMBean.getEmpresaUser().getId().getIdEmpresa(), resumoExport);
			if (bytes != null && bytes.length > 0) {
				logger.debug("Escrevendo response stream");
				this.downloadFile = DefaultStreamedContent.builder().contentType("application/pdf").name("Pendencias.pdf").stream((Serializable & Callbacks.SerializableSupplier<InputStream>) () -> new ByteArrayInputStream(bytes))
						.build();
			}
		}
		catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			this.addFlashErrorMessage(null, "Erro PDF", bizExc.getMessage());
		}
		catch (IOException ioExc) {
			logger.error("IOExc", ioExc);
			this.addFlashErrorMessage(null, "Erro PDF", ioExc.getMessage());
		}

		return null;
	}

	/**
	 * Collects the distinct years from the periods, newest first; for example, 2023-11, 2024-02
	 * and 2023-05 give 2024 and 2023. A null period list gives an empty list, and an empty one
	 * falls back to the current year, since field 1 of Calendar is YEAR.
	 */
	public List<Integer> getAnosCorrespDisponiveis() {
		List<Integer> data = new ArrayList<>();
		if (this.anosMesesCorresp == null) {
			return data;
		}
		for (String anosMeses : this.anosMesesCorresp) {
			String[] rawData = anosMeses.split("-");
			Integer ano = Integer.valueOf(rawData[0].trim());
			if (!data.contains(ano)) {
				data.add(ano);
			}
		}
		if (data.isEmpty()) {
			Calendar calData = Calendar.getInstance();
			data.add(Integer.valueOf(calData.get(1)));
		}
		Collections.sort(data, Collections.reverseOrder());
		return data;
	}

	/**
	 * Collects the distinct months of anoCorresp, newest first; for 2023 with the periods above
	 * this gives 11 and 5. It needs anoCorresp to be set and non-zero, and anosMesesCorresp to be
	 * loaded.
	 */
	public List<Integer> getMesesCorrespDisponiveis() {
		List<Integer> data = new ArrayList<>();
		if (anoCorresp == null || anoCorresp.equals(0)) {
			return data;
		}
		for (String anosMeses : this.anosMesesCorresp) {
			String[] rawData = anosMeses.split("-");
			Integer ano = Integer.valueOf(rawData[0].trim());
			Integer mes = Integer.valueOf(rawData[1].trim());
			if (!ano.equals(anoCorresp) || data.contains(mes)) {
				continue;
			}
			data.add(mes);
		}
		Collections.sort(data, Collections.reverseOrder());
		return data;
	}

	/**
	 * Rebuilds resumoCorrespArea from the summary rows whose area description equals areaResumo;
	 * it first defaults areaResumo to the first entry of getAreasResumo when it is blank.
	 */
	public void handleSelectArea() {
		logger.debug("Selecionando área...");
		this.resumoCorrespArea = new ArrayList<>();
		if (this.getResumoCorrespVO() == null || this.getResumoCorrespVO().getAreas() == null) {
			return;
		}
		if (this.areaResumo == null || this.areaResumo.isEmpty()) {
			List<String> resArea = this.resumoCorrespVO.getAreasResumo();
			if (resArea != null && !resArea.isEmpty()) {
				this.areaResumo = resArea.get(0);
			}
		}
		for (CorrespondenciaMobileVO corresp : this.getResumoCorrespVO().getAreas()) {
			if (corresp.getArea().getDescricao().equals(this.areaResumo)) {
				this.resumoCorrespArea.add(corresp);
			}
		}
	}

	/**
	 * Forcing todasAreas for external users also affects later summary queries and the detail
	 * filter. The sector list is rebuilt like the area list, defaulting setorResumo to the first
	 * entry of getSetoresResumo.
	 */
	public void handleSelectSetor() {
		logger.debug("Selecionando setor...");
		if (this.coreMBean.isUsuarioExterno()) {
			this.todasAreas = true;
		}
		logger.debug("Setor=>{}", this.setorResumo);
		this.resumoCorrespSetor = new ArrayList<>();
		if (this.getResumoCorrespVO() == null || this.getResumoCorrespVO().getAreas() == null) {
			return;
		}
		if (this.setorResumo == null || this.setorResumo.isEmpty()) {
			List<String> resSet = this.resumoCorrespVO.getSetoresResumo();
			if (resSet != null && !resSet.isEmpty()) {
				this.setorResumo = resSet.get(0);
			}
		}
		for (CorrespondenciaMobileVO correspVO : this.resumoCorrespVO.getSetores()) {
			if (correspVO.getSetorEntidade().getDescricao().equals(this.setorResumo)) {
				this.resumoCorrespSetor.add(correspVO);
			}
		}
	}

	/**
	 * Loads only the periods for empresaCorresp, which feed the year and month selectors.
	 */
	public void findResumoNotificacoes() {
		logger.debug("Iniciando findResumoNotificacoes...");

		try {
			List<Integer> areasEmpInt = new ArrayList<>();
			if (this.areaEmpresa == null) {
				for (EmpresaArea areaEmp : this.areasEmpresa) {
					areasEmpInt.add(areaEmp.getId());
				}
			}
			else {
				areasEmpInt.add(this.areaEmpresa);
			}
			this.anosMesesCorresp = this.correspondenciaService.findResumoPeriodos(empresaCorresp, null);
		}
		catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			this.addErrorMessage(null, "Erro buscando resumo de notificações.", bizExc);
		}
	}

	/**
	 * Selecting every area clears the selection to null, which findResumoObrigacoes treats as no
	 * area filter, and the count is then recomputed.
	 */
	public void onAreaToggleSelect(ToggleSelectEvent event) {
		if (this.selectedAreas != null && this.selectedAreas.size() == this.areasEmpresa.size()) {
			this.selectedAreas = null;
		}
		this.findResumoObrigacoes();
	}

	/**
	 * Computes the date window from today, queries the company's entries with no area or status
	 * filter and then applies selectedAreas in memory; only the resulting count is kept. Setting
	 * the day to 1 before changing the month stops a date like the 31st from rolling into the next
	 * month.
	 */
	public void findResumoObrigacoes() {
		logger.debug("Iniciando findResumoObrigacoes...");

		try {
			List<Integer> listEmp = new ArrayList<>();
			listEmp.add(idEmpresaObrigacao);
			List<Integer> areasId = null;
			Calendar calData = Calendar.getInstance();
			Integer statusObriga = null;
			if (this.tipoObrigacao == null || this.tipoObrigacao.equals(1)) {
				// Ano inteiro
				calData.set(Calendar.DATE, 1);
				// Year window: January 1 to December 31 of the current year.
				calData.set(Calendar.MONTH, Calendar.JANUARY);
				this.dataInicialObrigacao = calData.getTime();
				calData.set(Calendar.MONTH, Calendar.DECEMBER);
				calData.set(Calendar.DATE, calData.getActualMaximum(Calendar.DATE));
				this.dataFinalObrigacao = calData.getTime();
			}
			else if (this.tipoObrigacao.equals(2)) {
				// Semestre
				calData.set(Calendar.DATE, 1);
				// Semester window: from July onward it runs from July 1 to December 31, otherwise
				// from January 1 to June 30; for a date in March the end is June 30.
				if (calData.get(Calendar.MONTH) >= Calendar.JULY) {
					calData.set(Calendar.MONTH, Calendar.JULY);
					this.dataInicialObrigacao = calData.getTime();
					calData.set(Calendar.MONTH, Calendar.DECEMBER);
					calData.set(Calendar.DATE, calData.getActualMaximum(Calendar.DATE));
					this.dataFinalObrigacao = calData.getTime();
				}
				else {
					calData.set(Calendar.MONTH, Calendar.JANUARY);
					this.dataInicialObrigacao = calData.getTime();
					calData.set(Calendar.MONTH, Calendar.JUNE);
					calData.set(Calendar.DATE, calData.getActualMaximum(Calendar.DATE));
					this.dataFinalObrigacao = calData.getTime();
				}
			}
			else if (this.tipoObrigacao.equals(3)) {
				// Mês atual
				calData.set(Calendar.DATE, 1);
				// Month window: the 1st to the last day of the current month, so February of a
				// leap year ends on the 29th.
				this.dataInicialObrigacao = calData.getTime();
				calData.set(Calendar.DATE, calData.getActualMaximum(Calendar.DATE));
				this.dataFinalObrigacao = calData.getTime();
			}

			List<ObrigacaoLancamento> obrigacoes = new ArrayList<>();
			// Converts both dates with the system time zone; only the date part reaches the
			// service.
			LocalDate datIniObrLdt = this.dataInicialObrigacao.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
			LocalDate datFimObrLdt = this.dataFinalObrigacao.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
			List<ObrigacaoLancamento> obrigacoesCache = this.obrigacaoService.findLancamentosByFiltro(listEmp, null, areasId, this.idTipoObrigacao, statusObriga, null, null, datIniObrLdt, datFimObrLdt, null, null, null, false, false);
			for (ObrigacaoLancamento obr : obrigacoesCache) {
				// Entries are kept when no area is selected or when their obrigação's area id is
				// among the selected ones.
				if (this.getSelectedAreas() == null || this.getSelectedAreas().isEmpty() || this.getSelectedAreas().contains(obr.getObrigacao().getIdArea())) {
					obrigacoes.add(obr);
				}
			}
			this.totalObrigacoes = obrigacoes.size();
		}
		catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			this.addErrorMessage(null, "Erro buscando obrigação contratual", bizExc);
		}
	}

	/**
	 * Reloads the areas for the sigla's company and reruns the summary; unlike
	 * initCorrespondencias, it does not reload the interface config or the field preferences.
	 */
	public void refreshEmpresaCorresp() {

		Empresa empDB = null;
		if (this.empresaCorresp == null) {
			this.empresaCorresp = this.coreMBean.getEmpresaUser().getEmpresa().getSigla();
			this.areasEmpresa = new ArrayList<>();
		}
		empDB = this.coreService.getEmpresaBySigla(this.empresaCorresp);
		this.areasEmpresa = this.cadastroService.findAreasByEmpresa(empDB.getId(), false);

		this.findResumoCorrespondencias();
	}

	/**
	 * Reloads the areas only when a company is set, then loads the "OBR" document types and
	 * recounts.
	 */
	public void refreshEmpresaObrigacao() {

		Integer idEmpresa = this.idEmpresaObrigacao;
		if (idEmpresa != null) {
			this.areasEmpresa = new ArrayList<>();
			this.areasEmpresa = this.cadastroService.findAreasByEmpresa(idEmpresa, false);
		}

		// The siglas are built only while the list is null, so switching company later keeps the
		// first list.
		if (this.areasSiglasObrigacao == null) {
			this.areasSiglasObrigacao = new ArrayList<>();
			for (EmpresaArea areaEmp : this.areasEmpresa) {
				if (!this.areasSiglasObrigacao.contains(areaEmp.getSigla())) {
					this.areasSiglasObrigacao.add(areaEmp.getSigla());
				}
			}
		}

		this.tiposObrigacao = this.cadastroService.findTiposDocumentosByClasse(idEmpresa, "OBR");

		this.findResumoObrigacoes();
	}

	/**
	 * Only shows an info message with the chart's item index and dataset index.
	 */
	public void selectItemObrigacao(ItemSelectEvent event) {
		FacesMessage msg = new FacesMessage(FacesMessage.SEVERITY_INFO, "Item selected", "Item Index: " + event.getItemIndex() + ", DataSet Index:" + event.getDataSetIndex());

		FacesContext.getCurrentInstance().addMessage(null, msg);
	}

	/**
	 * Same message as selectItemObrigacao, for the area chart.
	 */
	public void selectAreaObrigacao(ItemSelectEvent event) {
		FacesMessage msg = new FacesMessage(FacesMessage.SEVERITY_INFO, "Item selected", "Item Index: " + event.getItemIndex() + ", DataSet Index:" + event.getDataSetIndex());

		FacesContext.getCurrentInstance().addMessage(null, msg);
	}

	/**
	 * Clears the selected types, because they belong to the previous class, and loads the types of
	 * classeDocto for the user's current company.
	 */
	public void handleSelectTipo() {
		logger.debug("Inciando handleSelectEmpresa...");
		this.setSelectedTipos(null);
		this.setTiposCorrespondencia(this.cadastroService.findTiposDocumentosByClasse(this.coreMBean.getEmpresaUser().getId().getIdEmpresa(), this.classeDocto));
	}

	/**
	 * Stores the clicked category, which getResumoDetalheItem then filters on.
	 */
	public void refreshResumoInfo() {
		logger.debug("refreshResumoInfo...");
		this.resumoDetalhe = FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap().get("categoria");
	}

	/**
	 * A getter that runs its queries each time it is evaluated. It builds the same filters as the
	 * summary and throws BusinessException when the user is not found. Without empresaCorresp it
	 * searches every company of the user. It returns an empty list until a category is chosen.
	 */
	public List<CorrespondenciaMobileVO> getResumoDetalheItem() {

		ArrayList<Integer> statusAprov = new ArrayList<>();
		if (status != null && !status.isEmpty()) {
			for (Long stat : status) {
				statusAprov.add(Integer.valueOf(stat.intValue()));
			}
		}
		List<Integer> areasEmpInt = new ArrayList<>();
		if (this.areaEmpresa == null) {
			for (EmpresaArea areaEmp : this.areasEmpresa) {
				areasEmpInt.add(areaEmp.getId());
			}
		}
		else {
			areasEmpInt.add(this.areaEmpresa);
		}

		Usuario usr = this.segurancaService.getUsuarioById(this.coreMBean.getUsuario().getId());
		if (usr == null) {
			throw new BusinessException("Usuário não encontrado.");
		}
		List<Integer> empresasId = new ArrayList<>();
		if (empresaCorresp == null) {
			List<UsuarioEmpresa> usrEmp = this.segurancaService.findEmpresasByUsuario(this.coreMBean.getUsuario().getId());
			for (UsuarioEmpresa emp : usrEmp) {
				empresasId.add(emp.getId().getIdEmpresa());
			}
		}
		else {
			Empresa empDB = this.coreService.getEmpresaBySigla(empresaCorresp);
			empresasId.add(empDB.getId());
		}
		if (this.resumoDetalhe != null) {
			// Only anoCorresp and mesCorresp, the status, the types and the class narrow this
			// query; the area filter is applied below.
			List<Correspondencia> dataCorresp = this.correspondenciaService.findCorrespondencias(empresasId, null, selectedTipos, classeDocto, null, null, null, statusAprov, null, null, null, null, null,
					anoCorresp, mesCorresp, null, null, false, null, null, null, null, null);

			ArrayList<CorrespondenciaMobileVO> items = new ArrayList<>();
			for (Correspondencia dataVO : dataCorresp) {
				// Internal users without todasAreas skip items outside the area list; items with
				// no area are always kept.
				if (!usr.isExterno() && areasEmpInt != null && (this.todasAreas == null || this.todasAreas == Boolean.FALSE)
						&& dataVO.getIdArea() != null && !areasEmpInt.contains(dataVO.getIdArea())) {
					continue;
				}
				// The status prazo is classified before conversion so that the VO carries it for
				// the match below.
				dataVO.classificarStatusPrazo();
				CorrespondenciaMobileVO itemVO = CorrespondenciaMobileVO.fromCorrespondencia(dataVO);
				String itemStatus = itemVO.getStatusPrazo();
				// Prefix matching lets a category such as "2. Encerrados" match the status "2.
				// Encerrados sem protocolo".
				if (itemStatus != null && (itemStatus.equals(this.resumoDetalhe) || itemStatus.startsWith(this.resumoDetalhe))) {
					items.add(itemVO);
				}
			}
			return items;
		}
		return new ArrayList<>();
	}

	/**
	 * Exports the same detail list shown on screen; the download keeps the previous content when
	 * no bytes come back.
	 */
	public String exportResumoDetalheXLS() {
		logger.debug("Exportando resumo detalhe corresp. (XLS)");

		List<CorrespondenciaMobileVO> dataVO = this.getResumoDetalheItem();
		String webAppCtxItem = null;
		
		try {
			webAppCtxItem = (String) this.coreService.getRefValueByName(null, TipoRefCode.URL_WEBAPP_CONTEXT);
		} catch (Exception e) {}

		byte[] bytes = this.resumoCorrespExport.executeItemXLS(this.resumoDetalhe, dataVO, webAppCtxItem);
		if (bytes != null && bytes.length > 0) {
			logger.debug("Escrevendo response stream");
			this.downloadFile = DefaultStreamedContent.builder().contentType("application/excel").name("ResumoDetalhe.xlsx").stream((Serializable & Callbacks.SerializableSupplier<InputStream>) () -> new ByteArrayInputStream(bytes))
					.build();
		}

		return null;
	}

	/**
	 * Returns the Portuguese month name for 1 to 12, "???" for null and null for any other number.
	 */
	public String getMesFmt(Integer mes) {
		if (mes == null) {
			return "???";
		}
		switch (mes.intValue()) {
		case 1: {
			return "Janeiro";
		}
		case 2: {
			return "Fevereiro";
		}
		case 3: {
			return "Março";
		}
		case 4: {
			return "Abril";
		}
		case 5: {
			return "Maio";
		}
		case 6: {
			return "Junho";
		}
		case 7: {
			return "Julho";
		}
		case 8: {
			return "Agosto";
		}
		case 9: {
			return "Setembro";
		}
		case 10: {
			return "Outubro";
		}
		case 11: {
			return "Novembro";
		}
		case 12: {
			return "Dezembro";
		}
		}
		return null;
	}
	
	/**
	 * Flattens the field dictionary map into the preferencias list; a null map leaves an empty
	 * list, which makes getFieldLabel return null.
	 */
	private void createConfigCorresp(Integer idEmpresa) {
		logger.debug("Criando colunas de configuração...");
		Map<String, DicionarioPropertyVO> usrPref = this.coreService.findConfiguracaoCampos(idEmpresa, TipoModulo.CORRESPONDENCIAS);
		this.preferencias = new ArrayList<>();
		if (usrPref != null) {
			for (DicionarioPropertyVO prefIte : usrPref.values()) {
				this.preferencias.add(prefIte);
			}
		}
	}

	/**
	 * Fields are shown by default and hidden only when the "ALL" configuration lists them in
	 * ignoreFields, compared case-insensitively.
	 */
	public Boolean hasField(String coluna) {
		
		if (coluna == null || coluna.isEmpty()) {
			return false;
		}
		boolean colFound = true;

		String classe = "ALL";
		if (this.configTelaMap != null) {
			ConfiguracaoInterfaceVO configTela = this.configTelaMap.get(classe);
			if (configTela != null) {
				if (configTela.getIgnoreFields() == null) {
					return colFound;
				}
				for (String fieldName : configTela.getIgnoreFields()) {
					if (fieldName.equalsIgnoreCase(coluna)) {
						colFound = false;
						break;
					}
				}
			}
		}
		return colFound;
	}

	/**
	 * Takes the dictionary label first, then lets a rename entry override it; in both loops the
	 * last case-insensitive match wins. Without any label the name itself is returned, but empty
	 * preferences give null even when a rename exists.
	 */
	public String getFieldLabel(String fieldName) {
		if (fieldName == null || fieldName.isEmpty()) {
			return null;
		}
		if (this.preferencias == null || this.preferencias.isEmpty()) {
			return null;
		}

		String label = null;
		String classe = "ALL";
		for (DicionarioPropertyVO itemDic : this.preferencias) {
			if (itemDic.getName().equalsIgnoreCase(fieldName)) {
				label = itemDic.getLabel();
			}
		}
		if (this.configTelaMap != null) {
			ConfiguracaoInterfaceVO configTela = this.configTelaMap.get(classe);
			if (configTela != null) {
				if (configTela.getRenameFields() != null) {
					for (KeyValue item : configTela.getRenameFields()) {
						if (item.getKey().toString().equalsIgnoreCase(fieldName)) {
							label = item.getValue();
						}
					}
				}
			}
		}
		if (label == null) {
			return fieldName;
		}
		return label;
	}

	/**
	 * Also overwrites idEmpresa with the user's current company before reading the reference value
	 * as text.
	 */
	public String getFluxoAprovacao() {
		this.idEmpresa = this.coreMBean.getEmpresaUser().getEmpresa().getId();
		return this.coreService.getRefValueByName(this.idEmpresa, TipoRefCode.CORRESPONDENCIA_FLUXO_APROVACAO).toString();
	}

	/**
	 * Counts every entry in the summary's user list.
	 */
	public int getTotalPendenciasUsuario() {
		if (this.resumoCorrespVO != null && this.resumoCorrespVO.getUsuarios() != null) {
			return this.resumoCorrespVO.getUsuarios().size();
		}
		return 0;
	}

	/**
	 * A deadline from 0 to 5 inclusive counts here; 6 does not, and negative values count in
	 * getTotalAtrasadas instead.
	 */
	public int getTotalVencendoEmBreve() {
		if (this.resumoCorrespVO != null && this.resumoCorrespVO.getUsuarios() != null) {
			return (int) this.resumoCorrespVO.getUsuarios().stream()
					.filter(v -> v.getPrazoAtual() != null && v.getPrazoAtual() >= 0 && v.getPrazoAtual() <= 5)
					.count();
		}
		return 0;
	}

	/**
	 * Counts entries with a negative deadline.
	 */
	public int getTotalAtrasadas() {
		if (this.resumoCorrespVO != null && this.resumoCorrespVO.getUsuarios() != null) {
			return (int) this.resumoCorrespVO.getUsuarios().stream()
					.filter(v -> v.getPrazoAtual() != null && v.getPrazoAtual() < 0)
					.count();
		}
		return 0;
	}

	/**
	 * Participations awaiting protocol; Stream.toList returns an unmodifiable list.
	 */
	public List<CorrespondenciaMobileVO> getListaAguardandoProtocolo() {
		if (this.resumoCorrespVO != null && this.resumoCorrespVO.getParticipacoes() != null) {
			return this.resumoCorrespVO.getParticipacoes().stream()
					.filter(v -> v.getStatusAprovacaoCod() != null && v.getStatusAprovacaoCod().equals(TipoAprovacaoCorrespondencia.AGUARDANDO_PROTOCOLO.getCode()))
					.toList();
		}
		return new ArrayList<>();
	}

	/**
	 * Re-filters the participations on each call.
	 */
	public int getTotalAguardandoProtocolo() {
		return this.getListaAguardandoProtocolo().size();
	}

	/**
	 * Participations whose minuta status is reprovada; the result is unmodifiable.
	 */
	public List<CorrespondenciaMobileVO> getListaReprovadas() {
		if (this.resumoCorrespVO != null && this.resumoCorrespVO.getParticipacoes() != null) {
			return this.resumoCorrespVO.getParticipacoes().stream()
					.filter(v -> v.getStatusMinutaCod() != null && v.getStatusMinutaCod().equals(TipoStatusMinuta.MINUTA_REPROVADA.getCode()))
					.toList();
		}
		return new ArrayList<>();
	}

	/**
	 * Re-filters the participations on each call.
	 */
	public int getTotalReprovadas() {
		return this.getListaReprovadas().size();
	}
}
