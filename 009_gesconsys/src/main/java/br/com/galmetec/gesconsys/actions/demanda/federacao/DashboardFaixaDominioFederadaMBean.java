/*
 * Backs the Faixa de Domínio dashboard page with the same flow as the Demandas one, but reads
 * resumoDashboard. init loads the summary once, and the chart, list, situation and revenue getters
 * all read that stored value. Only the two summary lists depend on statusSelecionado, so changing
 * the selection refilters them without another remote call. On failure the vazio() default remains
 * and indisponivel is raised for the page.
 */
package br.com.galmetec.gesconsys.actions.demanda.federacao;

import br.com.galmetec.gesconsys.actions.core.BaseMBean;
import br.com.galmetec.gesconsys.actions.core.CoreMBean;
import br.com.galmetec.gesconsys.beans.federacao.ResumoFaixaDominioFederadoDTO;
import br.com.galmetec.gesconsys.beans.federacao.ResumoItemFederadoDTO;
import br.com.galmetec.gesconsys.beans.seguranca.Usuario;
import br.com.galmetec.gesconsys.business.helper.federacao.FederacaoApiClient;
import br.com.galmetec.gesconsys.business.helper.federacao.FederacaoIndisponivelException;
import br.com.galmetec.gesconsys.exceptions.BusinessException;

import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.annotation.PostConstruct;
import jakarta.faces.view.ViewScoped;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Backing bean do dashboard da origem Faixa de Domínio da federação. Lê o
 * resumo da API federada; se a origem estiver indisponível ou a leitura
 * falhar, marca {@code indisponivel}. O filtro por {@code status} escopa as
 * listas de resumo exibidas.
 */
@Component("dashboardFaixaDominioFederadaMBean")
@ViewScoped
public class DashboardFaixaDominioFederadaMBean extends BaseMBean implements Serializable {

	private static final long serialVersionUID = -3477119287549204171L;
	private static final Logger logger = LoggerFactory.getLogger(DashboardFaixaDominioFederadaMBean.class);

	@Autowired
	private transient FederacaoApiClient federacaoApiClient;

	@Autowired
	private CoreMBean coreMBean;

	private Integer idEmpresa;
	private boolean indisponivel;
	/**
	 * Default used by every getter when init fails before assigning the remote result.
	 */
	private ResumoFaixaDominioFederadoDTO resumo = ResumoFaixaDominioFederadoDTO.vazio();
	private String statusSelecionado;

	@PostConstruct
	public void init() {
		this.idEmpresa = coreMBean.getEmpresaUser().getId().getIdEmpresa();
		try {
			this.resumo = federacaoApiClient.resumoDashboard(this.idEmpresa, loginUsuario());
			// Reset explicitly so the flag reflects only the outcome of this load.
			this.indisponivel = false;
		} catch (FederacaoIndisponivelException indispExc) {
			this.indisponivel = true;
			// Unavailability is logged without a page message; a business error is shown to the
			// user instead, and neither replaces the default summary.
			logger.warn("Dashboard federado: origem indisponível (empresa={}).", this.idEmpresa);
		} catch (BusinessException bizExc) {
			this.indisponivel = true;
			addErrorMessage(null, "Faixa de Domínio", bizExc);
		}
	}

	public record KeyValueGrafico(String key, Integer value) {}

	/**
	 * A single mapper is shared by all instances and calls, since it holds no per-call state here.
	 */
	private static final ObjectMapper JSON_MAPPER =
			new ObjectMapper();

	/**
	 * Dados dos gráficos como lista de pares chave/valor, serializados em JSON
	 * para a página.
	 */
	public String getDadosGraficoJson() {
		ArrayList<KeyValueGrafico> itens = new ArrayList<>();
		// Each entry of the chart map becomes one pair, in the map's iteration order; for example,
		// A→3, B→5 becomes two pairs.
		resumo.dadosGrafico().forEach((chave, total) -> itens.add(new KeyValueGrafico(chave, total)));
		try {
			return JSON_MAPPER.writeValueAsString(itens);
		} catch (Exception exc) {
			logger.warn("Dashboard federado: falha ao serializar dados dos gráficos.", exc);
			// An empty JSON array keeps the page script supplied with parseable input even when
			// serialization fails.
			return "[]";
		}
	}

	public List<ResumoItemFederadoDTO> getResumoPorTipo() {
		return filtrar(resumo.resumoPorTipo());
	}

	public List<ResumoItemFederadoDTO> getResumoPorRodovia() {
		return filtrar(resumo.resumoPorRodovia());
	}

	private List<ResumoItemFederadoDTO> filtrar(List<ResumoItemFederadoDTO> itens) {
		// Null or blank selection returns the incoming list untouched.
		if (statusSelecionado == null || statusSelecionado.isBlank()) {
			return itens;
		}
		// Keeps items whose status equals the selection exactly; a null item status is always
		// dropped, and the returned list is unmodifiable.
		return itens.stream().filter(item -> statusSelecionado.equals(item.status())).toList();
	}

	private String loginUsuario() {
		Usuario usuario = coreMBean.getUsuario();
		return usuario != null ? usuario.getLogin() : null;
	}

	public boolean isIndisponivel() {
		return indisponivel;
	}

	/** Dropdown do filtro de situação. */
	public List<String> getSituacoes() {
		return resumo.situacoes();
	}

	/**
	 * Revenue figures are returned as stored in the summary, including null, and are not affected
	 * by the status filter.
	 */
	public Double getReceitaTotal() {
		return resumo.receitaTotal();
	}

	public Double getReceitaPaga() {
		return resumo.receitaPaga();
	}

	public Double getReceitaPendente() {
		return resumo.receitaPendente();
	}

	public String getStatusSelecionado() {
		return statusSelecionado;
	}

	public void setStatusSelecionado(String statusSelecionado) {
		this.statusSelecionado = statusSelecionado;
	}
}
