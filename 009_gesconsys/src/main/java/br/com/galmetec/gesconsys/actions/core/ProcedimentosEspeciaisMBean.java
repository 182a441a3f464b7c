/*
 * Runs administrative maintenance jobs for one company from a view. init resolves the company (the
 * one already in idEmpresa, otherwise the logged-in user's) and loads its Empresa. executar then
 * reads the selected tipo and dispatches to one private job: calendar generation for a year range,
 * rebuilding the full-text indexes of GED, correspondences or registrations, or recalculating the
 * company's contractual obligations. The calendar and obligation jobs report BusinessException
 * failures as JSF messages, while the index jobs only write to the log.
 */
package br.com.galmetec.gesconsys.actions.core;

import br.com.galmetec.gesconsys.beans.geral.Empresa;
import br.com.galmetec.gesconsys.beans.pleito.HistoricoPleito;
import br.com.galmetec.gesconsys.beans.pleito.PleitoArquivo;
import br.com.galmetec.gesconsys.beans.shared.ObrigacaoContratual;
import br.com.galmetec.gesconsys.business.CoreService;
import br.com.galmetec.gesconsys.business.services.CadastroService;
import br.com.galmetec.gesconsys.business.services.CorrespondenciaService;
import br.com.galmetec.gesconsys.business.services.ObrigacaoService;
import br.com.galmetec.gesconsys.exceptions.BusinessException;
import br.com.galmetec.gesconsys.ged.business.GedService;

import jakarta.annotation.PostConstruct;
import jakarta.faces.view.ViewScoped;

import java.io.Serializable;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * MBean relacionado aos procedimentos especiais da empresa.
 */
@Component("procedimentosEspeciaisMBean")
@ViewScoped
public class ProcedimentosEspeciaisMBean extends BaseMBean implements Serializable {
	private static final long serialVersionUID = -496160894675584334L;
	private Logger logger = LoggerFactory.getLogger(ProcedimentosEspeciaisMBean.class);
	@Autowired
	private CoreMBean coreMBean;
	@Autowired
	private CoreService coreService;
	@Autowired
	private CadastroService cadastroService;
	@Autowired
	private CorrespondenciaService correspondenciaService;
	@Autowired
	private ObrigacaoService obrigacaoService;
	@Autowired
	private GedService gedService;
	private List<HistoricoPleito> historicosEmpresa;
	private List<PleitoArquivo> arquivosEmpresa;
	private Empresa empresaProced;
	/**
	 * Company the jobs act on; init fills it from the logged-in user only when it is still null at
	 * construction.
	 */
	private Integer idEmpresa;
	/**
	 * Job key chosen in the view, which executar compares against fixed strings.
	 */
	private String tipo;
	/**
	 * Reset to an empty list on each executar call; none of the jobs here add lines to it.
	 */
	private List<String> outputTxt;
	/**
	 * Year range for GERAR_CALENDARIO; a missing end defaults to the current year.
	 */
	private Integer anoIni;
	private Integer anoFim;

	public List<HistoricoPleito> getHistoricosEmpresa() {
		return historicosEmpresa;
	}

	public void setHistoricosEmpresa(List<HistoricoPleito> historicosEmpresa) {
		this.historicosEmpresa = historicosEmpresa;
	}

	public List<PleitoArquivo> getArquivosEmpresa() {
		return arquivosEmpresa;
	}

	public void setArquivosEmpresa(List<PleitoArquivo> arquivosEmpresa) {
		this.arquivosEmpresa = arquivosEmpresa;
	}

	public Empresa getEmpresaProced() {
		return empresaProced;
	}

	public void setEmpresaProced(Empresa empresaProced) {
		this.empresaProced = empresaProced;
	}

	public Integer getIdEmpresa() {
		return idEmpresa;
	}

	public void setIdEmpresa(Integer idEmpresa) {
		this.idEmpresa = idEmpresa;
	}

	public String getTipo() {
		return tipo;
	}

	public void setTipo(String tipo) {
		this.tipo = tipo;
	}

	public List<String> getOutputTxt() {
		return outputTxt;
	}

	public void setOutputTxt(List<String> outputTxt) {
		this.outputTxt = outputTxt;
	}

	public Integer getAnoIni() {
		return anoIni;
	}

	public void setAnoIni(Integer anoIni) {
		this.anoIni = anoIni;
	}

	public Integer getAnoFim() {
		return anoFim;
	}

	public void setAnoFim(Integer anoFim) {
		this.anoFim = anoFim;
	}

	@PostConstruct
	public void init() {
		logger.debug("Inicializando Procedimentos especiais...");
		if (idEmpresa == null) {
			idEmpresa = coreMBean.getEmpresaUser().getEmpresa().getId();
		}
		// Runs on construction, so empresaProced matches idEmpresa when the view starts; later
		// changes made through setIdEmpresa do not reload it.
		empresaProced = coreService.getEmpresaById(idEmpresa);
	}

	public void initEdit() {

	}

	/**
	 * Executa o procedimento selecionado.
	 */
	public void executar() {
		logger.debug("Executando procedimentos, tipo={}", tipo);
		outputTxt = new ArrayList<>();
		// A null or empty tipo, or a key matching none of the branches, ends without running any
		// job.
		if (tipo == null || tipo.isEmpty()) {
			return;
		} else if (tipo.equals("GERAR_CALENDARIO")) {
			gerarCalendario();
		} else if (tipo.equals("RECRIAR_FULLTXT_IDX_GED")) {
			rebuildFullTextIdxGed();
		} else if (tipo.equals("RECRIAR_FULLTXT_IDX_CRP")) {
			rebuildFullTextIdxCorresp();
		} else if (tipo.equals("RECRIAR_FULLTXT_IDX_CAD")) {
			rebuildFullTextIdxCadastros();
		} else if (tipo.equals("RECALCULAR_OBRIGACOES")) {
			recalcularObrigacoes();
		}
	}

	/**
	 * Gera o calendário dos anos informados, por padrão o ano corrente.
	 */
	private void gerarCalendario() {
		try {
			// Defaults are written back to the fields: with both ends blank in year Y, the call
			// covers Y to Y and the form then shows Y in both.
			if (anoIni == null) {
				anoIni = LocalDate.now().getYear();
			}
			if (anoFim == null) {
				anoFim = LocalDate.now().getYear();
			}
			coreService.gerarCalendario(idEmpresa, anoIni, anoFim);
			addFlashMessage(null, "Calendário", "Calendário do ano gerado com sucesso.");
		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Erro gerando", bizExc);
		}
	}

	/**
	 * Reconstrói o índice de Full text Search do GED.
	 */
	private void rebuildFullTextIdxGed() {
		logger.debug("Recriando índices Ged...");
		// The index rebuilds catch no exception here, so a runtime failure in the service
		// propagates out of executar.
		this.gedService.rebuildIndexes();
		logger.debug("Finalizando reconstrução índices...");
	}

	/**
	 * Reconstrói o índice de correspondências.
	 */
	private void rebuildFullTextIdxCorresp() {
		logger.debug("Recriando índices Corresp...");
		this.correspondenciaService.rebuildIndexes();
		logger.debug("Finalizando reconstrução índices...");
	}

	/**
	 * Reconstrói os índices de cadastros.
	 */
	private void rebuildFullTextIdxCadastros() {
		logger.debug("Recriando índices entidades...");
		this.cadastroService.rebuildIndexes();
		logger.debug("Finalizando reconstrução índices...");
	}

	/**
	 * Recalcula as obrigações contratuais da empresa.
	 */
	private void recalcularObrigacoes() {
		try {
			// The current user's id is passed along with each recalculation.
			Integer idUsuario = coreMBean.getUsuario().getId();
			// Fetches the company's obligations with null given as the type argument, then
			// recalculates them one by one.
			List<ObrigacaoContratual> obrigacoes = obrigacaoService.findObrigacoesByTipo(idEmpresa, null);
			for (ObrigacaoContratual obr : obrigacoes) {
				logger.error("Recalculando obrigacao=> {}:{}", obr.getId().getIdObrigacao(), obr.getDescricao());
				this.obrigacaoService.executeRecalcular(obr, idUsuario);
			}
		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Erro gerando", bizExc);
		}
	}
}
