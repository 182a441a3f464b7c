/*
 * Backs the city-maintenance screens: it lists cities by a search text, edits one city, deletes
 * one and bulk-imports the cities of a chosen state. Each action delegates to CadastroService, and
 * the delete check also uses DemandaService. Outcomes are reported through BaseMBean's flash and
 * error message helpers, and every successful change refreshes the cidades list through search().
 * save() persists whatever the cidade field holds, so initEdit() must have run first. The acting
 * user's id comes from the injected CoreMBean.
 */
package br.com.galmetec.gesconsys.actions.geral;

import br.com.galmetec.gesconsys.actions.core.BaseMBean;
import br.com.galmetec.gesconsys.actions.core.CoreMBean;
import br.com.galmetec.gesconsys.beans.geral.Cidade;
import br.com.galmetec.gesconsys.beans.shared.Demanda;
import br.com.galmetec.gesconsys.business.services.CadastroService;
import br.com.galmetec.gesconsys.business.services.DemandaService;
import br.com.galmetec.gesconsys.exceptions.BusinessException;

import jakarta.annotation.PostConstruct;
import jakarta.faces.view.ViewScoped;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("cidadeMBean")
@ViewScoped
public class CidadeMBean extends BaseMBean implements Serializable {

	private static final long serialVersionUID = -1668585961555071936L;

	private Logger logger = LoggerFactory.getLogger(CidadeMBean.class);

	@Autowired
	private CadastroService cadastroService;

	@Autowired
	private DemandaService demandaService;

	@Autowired
	private CoreMBean coreMBean;

	/**
	 * Filled only by search(), so it stays null until the first search of the view.
	 */
	private List<Cidade> cidades;

	private Integer idCidade;

	/**
	 * Free-text filter handed to findCidades; the second filter argument is always null in this
	 * bean.
	 */
	private String desPesquisa;

	private Cidade cidade;

	/**
	 * initEdit() sets this to "nome" each time an edit starts.
	 */
	private String focus;
	
	// Atributos para import de cidades por estado
	private String estadoSelecionado;

	public String getEstadoSelecionado() {
		return estadoSelecionado;
	}

	public void setEstadoSelecionado(String estadoSelecionado) {
		this.estadoSelecionado = estadoSelecionado;
	}

	public List<Cidade> getCidades() {
		return cidades;
	}

	public void setCidades(List<Cidade> cidades) {
		this.cidades = cidades;
	}

	public Integer getIdCidade() {
		return idCidade;
	}

	public void setIdCidade(Integer idCidade) {
		this.idCidade = idCidade;
	}

	public String getDesPesquisa() {
		return desPesquisa;
	}

	public void setDesPesquisa(String desPesquisa) {
		this.desPesquisa = desPesquisa;
	}

	public Cidade getCidade() {
		return cidade;
	}

	public void setCidade(Cidade cidade) {
		this.cidade = cidade;
	}

	public String getFocus() {
		return focus;
	}

	public void setFocus(String focus) {
		this.focus = focus;
	}

	/**
	 * Persists the current cidade with the logged-in user's id. On a BusinessException it returns
	 * null, so JSF stays on the same view and the typed values are kept; on success it navigates
	 * to the list.
	 */
	public String save() {
		try {
			this.cadastroService.saveCidade(this.cidade, this.coreMBean.getUsuario().getId());
			this.addFlashMessage("growl", "Salvando cidade", "Cidade salvo com sucesso.");
		} catch (BusinessException bizExc) {
			logger.error("EJBExc", bizExc);
			this.addErrorMessage(null, "Erro salvando", bizExc);
			return null;
		}
		// Runs only after the success path. The redirect then makes the
		// browser issue a fresh GET of the list page.
		this.search();
		return "/pages/cadastros/cidades.xhtml?faces-redirect=true";
	}

	public String cancel() {
		return "/pages/cadastros/cidades.xhtml?faces-redirect=true";
	}

	public void delete() {

		Map<String, String> params = this.getFacesCtx().getExternalContext().getRequestParameterMap();
		// Integer.valueOf on a missing or non-numeric parameter throws NumberFormatException,
		// which is not caught in this method.
		Integer idCidade = Integer.valueOf(params.get("idCidade"));

		if (idCidade != null) {
			try {

				List<Demanda> demandas = demandaService.findAllDemandasByCidade(idCidade);

				// A city is removed only when no demanda references it; a null result and an empty
				// list both count as "none".
				if (demandas == null || demandas.isEmpty()) {
					this.cadastroService.deleteCidade(idCidade);
					this.addFlashMessage("growl", "Excluindo cidade", "Cidade removida com sucesso.");
					this.search();
					return;
				} else {
					this.addErrorMessage("growl", "Cidade",
							"Essa cidade está associada a uma demanda. Não é possível remover.");
					return;
				}
			} catch (BusinessException bizExc) {
				logger.error("BizExc", bizExc);
				// Failures from either the demanda lookup or the delete land here, and the list is
				// not refreshed.
				this.addErrorMessage(null, "Removendo trecho cidade", bizExc);
			}
		} else {
			return;
		}

	}

	/**
	 * Replaces the whole list with a fresh query; it runs after each successful save, delete and
	 * import.
	 */
	public void search() {
		this.cidades = this.cadastroService.findCidades(this.desPesquisa, null);
		logger.debug("cidades.size=" + this.cidades.size());
	}

	@PostConstruct
	public void init() {
		logger.debug("Inicializando CidadeMBean...");

	}

	/**
	 * Without an idCidade parameter this starts a blank Cidade for a new record; with one it loads
	 * that record.
	 */
	public void initEdit() {
		Map<String, String> params = this.getFacesCtx().getExternalContext().getRequestParameterMap();
		this.focus = "nome";

		Integer idCidade = null;
		if (params.containsKey("idCidade")) {
			idCidade = Integer.valueOf(params.get("idCidade"));
		}

		// Assigned before the lookup, so cidade is a blank instance rather than null when
		// getCidadeById throws.
		this.cidade = new Cidade();
		try {
			if (idCidade != null) {
				this.cidade = this.cadastroService.getCidadeById(idCidade);
			}
		} catch (BusinessException bizExc) {
			logger.error("EJBExc", bizExc);
			this.addErrorMessage(null, "Erro editando", bizExc);
		}
	}

	/**
	 * Importa cidades de um estado
	 */
	public void importarCidadesPorEstado() {
		// A null state or a whitespace-only one such as "  " is rejected before any service call.
		if (this.estadoSelecionado == null || this.estadoSelecionado.trim().isEmpty()) {
			this.addErrorMessage("growlImportar", "Erro", "Selecione um estado para importar as cidades.");
			return;
		}

		try {
			logger.info("Iniciando importação de cidades para o estado: {}", this.estadoSelecionado);

			int cidadesImportadas = this.cadastroService.importarCidadesPorEstado(
					this.estadoSelecionado,
					this.coreMBean.getUsuario().getId());

			// A count of zero is shown as an "Aviso" error rather than a success, and the list is
			// left as it was.
			if (cidadesImportadas > 0) {
				this.addFlashMessage("growlImportar", "Sucesso",
						String.format("Importadas %d cidades do estado %s com sucesso.",
								cidadesImportadas, this.estadoSelecionado));
				this.search(); // Atualiza a lista de cidades
			} else {
				this.addErrorMessage("growlImportar", "Aviso",
						"Nenhuma cidade foi importada. Verifique se o estado possui cidades disponíveis na API.");
			}

		} catch (BusinessException bizExc) {
			// SLF4J fills the {} with the state and logs the trailing exception with its stack
			// trace.
			logger.error("Erro ao importar cidades do estado {}", this.estadoSelecionado, bizExc);
			this.addErrorMessage("growlImportar", "Erro na importação", bizExc.getMessage());
		} catch (Exception e) {
			logger.error("Erro inesperado ao importar cidades do estado {}", this.estadoSelecionado, e);
			this.addErrorMessage("growlImportar", "Erro inesperado",
					"Ocorreu um erro durante a importação. Tente novamente.");
		}
	}

}
