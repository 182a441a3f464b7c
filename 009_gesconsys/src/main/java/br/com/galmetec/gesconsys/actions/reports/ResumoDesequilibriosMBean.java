/*
 * Builds a summary report of the user's company's pleitos in three groups, contractual, marginal
 * and judicial, each with concessionaire, agency and total amounts. initView sets the two column
 * labels from the user's company and then calls search. search rebuilds all lists and totals,
 * loads the company's pleitos, and reads each pleito's amounts from the first row that the
 * characteristics query returns. Contractual and marginal amounts go into fixed status rows, which
 * getLancamento finds. Each judicialised pleito gets its own row. Every amount is also added to
 * its group's TOTAL object.
 */
package br.com.galmetec.gesconsys.actions.reports;

import br.com.galmetec.gesconsys.actions.core.BaseMBean;
import br.com.galmetec.gesconsys.actions.core.CoreMBean;
import br.com.galmetec.gesconsys.beans.core.TipoRefCode;
import br.com.galmetec.gesconsys.beans.geral.Empresa;
import br.com.galmetec.gesconsys.beans.pleito.Pleito;
import br.com.galmetec.gesconsys.beans.pleito.PleitoTipoDesequilibrio;
import br.com.galmetec.gesconsys.beans.pleito.StatusAgencia;
import br.com.galmetec.gesconsys.business.CoreService;
import br.com.galmetec.gesconsys.business.services.PleitoService;
import br.com.galmetec.gesconsys.exceptions.BusinessException;
import br.com.galmetec.gesconsys.vo.relatorio.ResumoDesequilibrioVO;

import jakarta.faces.view.ViewScoped;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("resumoDesequilibriosMBean")
@ViewScoped
public class ResumoDesequilibriosMBean extends BaseMBean implements Serializable {
	private static final long serialVersionUID = -4847951164797211321L;

	private Logger logger = LoggerFactory.getLogger(ResumoDesequilibriosMBean.class);

	@Autowired
	private CoreMBean coreMBean;
	@Autowired
	private CoreService coreService;
	@Autowired
	private PleitoService pleitoService;

	/**
	 * Column header labels; initView gives them defaults and then replaces them from the user's
	 * company.
	 */
	private String concessionaria;
	private String agencia;

	/**
	 * Fixed status rows for each group, plus one row per judicialised pleito in resumoJudicial;
	 * search replaces all three lists on every call.
	 */
	private List<ResumoDesequilibrioVO> resumoFcxContratual;
	private List<ResumoDesequilibrioVO> resumoFcxMarginal;
	private List<ResumoDesequilibrioVO> resumoJudicial;

	/**
	 * Per-group TOTAL rows that search starts at zero and then adds to.
	 */
	private ResumoDesequilibrioVO totalContratual;
	private ResumoDesequilibrioVO totalMarginal;
	private ResumoDesequilibrioVO totalJudicial;

	public String getConcessionaria() {
		return concessionaria;
	}

	public String getAgencia() {
		return agencia;
	}

	public List<ResumoDesequilibrioVO> getResumoFcxContratual() {
		return resumoFcxContratual;
	}

	public List<ResumoDesequilibrioVO> getResumoFcxMarginal() {
		return resumoFcxMarginal;
	}

	public List<ResumoDesequilibrioVO> getResumoJudicial() {
		return resumoJudicial;
	}

	public ResumoDesequilibrioVO getTotalContratual() {
		return totalContratual;
	}

	public ResumoDesequilibrioVO getTotalMarginal() {
		return totalMarginal;
	}

	public ResumoDesequilibrioVO getTotalJudicial() {
		return totalJudicial;
	}

	public void initView() {
		logger.debug("initView...");
		agencia = "Agência";
		concessionaria = "Concessionária";
		// concessionaria always takes the company's nomeFantasia, while agencia keeps its default
		// unless a poder concedente is set.
		Empresa empresa = coreMBean.getEmpresaUser().getEmpresa();
		concessionaria = empresa.getNomeFantasia();
		if (empresa.getPoderConcedente() != null) {
			agencia = empresa.getPoderConcedente().getNome();
		}
		search();
	}

	public void search() {
		logger.debug("Init search...");

		// New lists on each call keep repeated searches from adding rows twice.
		resumoFcxContratual = new ArrayList<ResumoDesequilibrioVO>();
		resumoFcxMarginal = new ArrayList<ResumoDesequilibrioVO>();
		resumoJudicial = new ArrayList<ResumoDesequilibrioVO>();
		try {
			Integer idEmpresa = coreMBean.getEmpresaUser().getId().getIdEmpresa();

			String visaoTxt = (String) coreService.getRefValueByName(idEmpresa, TipoRefCode.PLEITO_TIPO_VISAO);
			// Only an exact "B" turns on the basic view; a null or any other value leaves it
			// false.
			boolean visaoBasica = visaoTxt != null && visaoTxt.equals("B");

			List<Pleito> pleitos = pleitoService.findPleitos(idEmpresa, null);
			// These labels are the only statuses that can receive amounts, because getLancamento
			// compares them in lower case to the agency status description exactly.
			resumoFcxContratual.add(new ResumoDesequilibrioVO("contratual", "Publicados"));
			resumoFcxContratual.add(new ResumoDesequilibrioVO("contratual", "Reconhecidos não publicados"));
			resumoFcxContratual.add(new ResumoDesequilibrioVO("contratual", "Em análise"));

			resumoFcxMarginal.add(new ResumoDesequilibrioVO("marginal", "Publicados"));
			resumoFcxMarginal.add(new ResumoDesequilibrioVO("marginal", "Reconhecidos não publicados"));
			resumoFcxMarginal.add(new ResumoDesequilibrioVO("marginal", "Em análise"));

			// Totals start at zero so the add calls below never hit a null.
			totalContratual = new ResumoDesequilibrioVO("contratual", "TOTAL");
			totalContratual.setValorAtualConcessionaria(BigDecimal.ZERO);
			totalContratual.setValorAtualAgencia(BigDecimal.ZERO);
			totalContratual.setValorTotal(BigDecimal.ZERO);
			totalMarginal = new ResumoDesequilibrioVO("marginal", "TOTAL");
			totalMarginal.setValorAtualConcessionaria(BigDecimal.ZERO);
			totalMarginal.setValorAtualAgencia(BigDecimal.ZERO);
			totalMarginal.setValorTotal(BigDecimal.ZERO);
			totalJudicial = new ResumoDesequilibrioVO("judicial", "TOTAL");
			totalJudicial.setValorAtualConcessionaria(BigDecimal.ZERO);
			totalJudicial.setValorAtualAgencia(BigDecimal.ZERO);
			totalJudicial.setValorTotal(BigDecimal.ZERO);

			for (Pleito pleito : pleitos) {
				// Showing only items with both agency status and desequilibrium type filled.
				StatusAgencia statusAgencia = pleito.getStatusAgencia();
				PleitoTipoDesequilibrio tipoDeseq = pleito.getTipoDesequilibrio();
				Integer idPleito = pleito.getId().getIdPleito();

				if (statusAgencia != null && tipoDeseq != null) {
					// Only the first returned row is used; a pleito with no rows adds nothing to
					// any group, judicial included.
					List<Object[]> visoes = pleitoService.findCaracteristicasInicioAtual(idPleito, idEmpresa, 0, visaoBasica);
					if (visoes != null && !visoes.isEmpty()) {
						Object[] visao = visoes.get(0);
						// Lowercased once here, so the lookups and the "judicializado" test below
						// ignore case.
						String statusDesc = statusAgencia.getDescricao().toLowerCase();

						// "contratual" is tested first, so a type description containing both
						// words counts only as contractual. A type matching neither word skips
						// both groups but still reaches the judicial check.
						if (tipoDeseq.getDescricao().toLowerCase().contains("contratual")) {
							// Find corresponding resume status item to fill
							ResumoDesequilibrioVO item = getLancamento("contratual", statusDesc, resumoFcxContratual);
							// item is null when the status is not exactly one of the three row
							// labels; the pleito's amounts then go into neither a row nor the
							// group total.
							if (visao != null && item != null) {
								if (item.getValorAtualConcessionaria() == null) {
									item.setValorAtualConcessionaria(BigDecimal.ZERO);
								}
								if (item.getValorAtualAgencia() == null) {
									item.setValorAtualAgencia(BigDecimal.ZERO);
								}
								// Column 15 is read as the concessionaire amount and column 16 as
								// the agency amount; a null cell counts as zero.
								BigDecimal valorConcessionaria = visao[15] != null ? (BigDecimal) visao[15] : BigDecimal.ZERO;
								BigDecimal valorAgencia = visao[16] != null ? (BigDecimal) visao[16] : BigDecimal.ZERO;
								item.setValorAtualConcessionaria(item.getValorAtualConcessionaria().add(valorConcessionaria));
								item.setValorAtualAgencia(item.getValorAtualAgencia().add(valorAgencia));
								// Row total is concessionaire plus agency, e.g. 100 + 50 = 150.
								// This pleito's amounts are also added into the group TOTAL.
								item.setValorTotal(item.getValorAtualConcessionaria().add(item.getValorAtualAgencia()));
								totalContratual.setValorAtualConcessionaria(
										totalContratual.getValorAtualConcessionaria().add(valorConcessionaria));
								totalContratual.setValorAtualAgencia(totalContratual.getValorAtualAgencia().add(valorAgencia));
								totalContratual.setValorTotal(totalContratual.getValorTotal().add(valorConcessionaria.add(valorAgencia)));
							}
						} else if (tipoDeseq.getDescricao().toLowerCase().contains("marginal")) {
							// Find corresponding resume status item to fill
							ResumoDesequilibrioVO item = getLancamento("marginal", statusDesc, resumoFcxMarginal);
							if (visao != null && item != null) {
								if (item.getValorAtualConcessionaria() == null) {
									item.setValorAtualConcessionaria(BigDecimal.ZERO);
								}
								if (item.getValorAtualAgencia() == null) {
									item.setValorAtualAgencia(BigDecimal.ZERO);
								}
								BigDecimal valorConcessionaria = visao[15] != null ? (BigDecimal) visao[15] : BigDecimal.ZERO;
								BigDecimal valorAgencia = visao[16] != null ? (BigDecimal) visao[16] : BigDecimal.ZERO;
								item.setValorAtualConcessionaria(item.getValorAtualConcessionaria().add(valorConcessionaria));
								item.setValorAtualAgencia(item.getValorAtualAgencia().add(valorAgencia));
								item.setValorTotal(item.getValorAtualConcessionaria().add(item.getValorAtualAgencia()));
								totalMarginal
										.setValorAtualConcessionaria(totalMarginal.getValorAtualConcessionaria().add(valorConcessionaria));
								totalMarginal.setValorAtualAgencia(totalMarginal.getValorAtualAgencia().add(valorAgencia));
								totalMarginal.setValorTotal(totalMarginal.getValorTotal().add(valorConcessionaria.add(valorAgencia)));
							}
						}

						// A status containing "judicializado" can never equal one of the three row
						// labels, so a judicialised pleito only appears here. It gets its own row,
						// whatever its imbalance type.
						if (statusDesc.contains("judicializado")) {
							// The row's group is "judicializado", while totalJudicial uses
							// "judicial"; the label is the pleito's own description.
							ResumoDesequilibrioVO item = new ResumoDesequilibrioVO("judicializado", pleito.getDescricao());
							resumoJudicial.add(item);
							if (visao != null) {
								item.setValorAtualConcessionaria(BigDecimal.ZERO);
								item.setValorAtualAgencia(BigDecimal.ZERO);

								// A null cell leaves that amount at zero, so the row total stays a
								// valid sum, e.g. 80 and null give 80.
								if (visao[15] != null) {
									item.setValorAtualConcessionaria((BigDecimal) visao[15]);
								}
								if (visao[16] != null) {
									item.setValorAtualAgencia((BigDecimal) visao[16]);
								}
								item.setValorTotal(item.getValorAtualConcessionaria().add(item.getValorAtualAgencia()));
								totalJudicial
										.setValorAtualConcessionaria(totalJudicial.getValorAtualConcessionaria().add(item.getValorAtualConcessionaria()));
								totalJudicial.setValorAtualAgencia(totalJudicial.getValorAtualAgencia().add(item.getValorAtualAgencia()));
								totalJudicial.setValorTotal(totalJudicial.getValorTotal().add(item.getValorTotal()));
							}
						}
					}
				}
			}
		} catch (BusinessException bizExc) {
			// Errors are logged and shown as a page message. Lists already filled stay as they
			// were when the exception hit.
			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Erro buscando", bizExc);
		}
	}

	/**
	 * Returns the first row whose group equals grupo and whose lowercased description equals
	 * descricao, or null for a null list or no match. descricao must already be in lower case, as
	 * search passes it.
	 */
	public ResumoDesequilibrioVO getLancamento(String grupo, String descricao, List<ResumoDesequilibrioVO> items) {
		if (items == null) {
			return null;
		}
		for (ResumoDesequilibrioVO item : items) {
			if (item.getGrupo().equals(grupo) && item.getDescricao().toLowerCase().equals(descricao)) {
				return item;
			}
		}
		return null;
	}
}
