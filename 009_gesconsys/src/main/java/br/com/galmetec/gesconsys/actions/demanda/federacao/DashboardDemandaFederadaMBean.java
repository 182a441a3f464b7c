/*
 * Backs the Demandas dashboard page. init fetches one summary from the federation client per view,
 * and every getter afterwards reads that stored summary, so no further remote call is made while
 * the view lives. The chart getter turns the summary's key/total map into a JSON array. The two
 * list getters pass through a status filter driven by statusSelecionado, whose choices come from
 * getSituacoes. If loading fails, resumo keeps its vazio() default and indisponivel tells the
 * page.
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
 * Backing bean do dashboard da origem Demandas da federação. Lê o resumo da
 * API federada; se a origem estiver indisponível ou a leitura falhar, marca
 * {@code indisponivel}. O filtro por {@code status} escopa as listas de resumo
 * exibidas.
 */
@Component("dashboardDemandaFederadaMBean")
@ViewScoped
public class DashboardDemandaFederadaMBean extends BaseMBean implements Serializable {

	private static final long serialVersionUID = -8471119287549204955L;
	private static final Logger logger = LoggerFactory.getLogger(DashboardDemandaFederadaMBean.class);

	/**
	 * Marked transient so it is left out of the serialized state of this view-scoped, Serializable
	 * bean.
	 */
	@Autowired
	private transient FederacaoApiClient federacaoApiClient;

	@Autowired
	private CoreMBean coreMBean;

	private Integer idEmpresa;
	private boolean indisponivel;
	/**
	 * Starts from vazio() so the getters still have a value when the remote call in init throws
	 * and the assignment never runs.
	 */
	private ResumoFaixaDominioFederadoDTO resumo = ResumoFaixaDominioFederadoDTO.vazio();
	private String statusSelecionado;

	@PostConstruct
	public void init() {
		this.idEmpresa = coreMBean.getEmpresaUser().getId().getIdEmpresa();
		try {
			this.resumo = federacaoApiClient.resumoDashboardDemandas(this.idEmpresa, loginUsuario());
			this.indisponivel = false;
		} catch (FederacaoIndisponivelException indispExc) {
			this.indisponivel = true;
			logger.warn("Dashboard federado de Demandas: origem indisponível (empresa={}).", this.idEmpresa);
		} catch (BusinessException bizExc) {
			this.indisponivel = true;
			addErrorMessage(null, "Demandas", bizExc);
		}
	}

	public record KeyValueGrafico(String key, Integer value) {}

	/**
	 * Dados dos gráficos numa única lista de pares chave/valor, serializada em
	 * JSON para a página.
	 */
	public String getDadosGraficoJson() {
		ArrayList<KeyValueGrafico> itens = new ArrayList<>();
		// One pair per map entry, in the map's iteration order, so a map holding A→3 and B→5
		// yields two pairs.
		resumo.dadosGrafico().forEach((chave, total) -> itens.add(new KeyValueGrafico(chave, total)));
		try {
			return new ObjectMapper().writeValueAsString(itens);
		} catch (Exception exc) {
			logger.warn("Dashboard federado de Demandas: falha ao serializar dados dos gráficos.", exc);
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
		// A null or blank selection means no filter, and the source list itself is returned.
		if (statusSelecionado == null || statusSelecionado.isBlank()) {
			return itens;
		}
		// Uses an exact, case-sensitive match, and null statuses never match; for example,
		// 'ABERTA' over ABERTA, FECHADA, null keeps only the first item. The toList() result is
		// unmodifiable.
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

	public String getStatusSelecionado() {
		return statusSelecionado;
	}

	public void setStatusSelecionado(String statusSelecionado) {
		this.statusSelecionado = statusSelecionado;
	}
}
