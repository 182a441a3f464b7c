/*
 * Backs the cash-flow type register, which has a list page filtered by desPesquisa and an edit
 * page that loads one record from the idFluxoCaixa request parameter. initEdit prepares
 * fluxoCaixa, save persists it with the current user's id and redirects back to the list, and
 * delete removes a record and refreshes fluxosCaixa through search. Nothing is loaded at
 * construction, so fluxosCaixa stays null until search runs.
 */
package br.com.galmetec.gesconsys.actions.geral;

import br.com.galmetec.gesconsys.actions.core.BaseMBean;
import br.com.galmetec.gesconsys.actions.core.CoreMBean;
import br.com.galmetec.gesconsys.beans.geral.TipoFluxoCaixa;
import br.com.galmetec.gesconsys.business.services.PleitoService;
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

/**
 * @description Managed Bean para manipulação dos fluxos de caixa
 *
 *              Projeto GesConSys
 *
 */
@Component("tipoFluxoCaixaMBean")
@ViewScoped
public class TipoFluxoCaixaMBean extends BaseMBean implements Serializable {

	private static final long serialVersionUID = -1668585961555071936L;

	/*
	 * Logger
	 */
	private Logger logger = LoggerFactory.getLogger(TipoFluxoCaixaMBean.class);

	@Autowired
	private PleitoService pleitoService;

	@Autowired
	private CoreMBean coreMBean;

	// Classes e tipo de dados uteis
	private List<TipoFluxoCaixa> fluxosCaixa;

	// Filtros de pesquisa
	private String desPesquisa;

	// Beans de manipulação dos dados
	private TipoFluxoCaixa fluxoCaixa;

	// Componentes de tela
	private String focus;

	// Parâmetros
	private Integer idFluxoCaixa;

	public String getDesPesquisa() {
		return desPesquisa;
	}

	public void setDesPesquisa(String desPesquisa) {
		this.desPesquisa = desPesquisa;
	}

	public List<TipoFluxoCaixa> getFluxosCaixa() {
		return fluxosCaixa;
	}

	public void setFluxosCaixa(List<TipoFluxoCaixa> fluxosCaixa) {
		this.fluxosCaixa = fluxosCaixa;
	}

	public TipoFluxoCaixa getFluxoCaixa() {
		return fluxoCaixa;
	}

	public void setFluxoCaixa(TipoFluxoCaixa fluxoCaixa) {
		this.fluxoCaixa = fluxoCaixa;
	}

	public String getFocus() {
		return focus;
	}

	public void setFocus(String focus) {
		this.focus = focus;
	}

	public Integer getIdFluxoCaixa() {
		return idFluxoCaixa;
	}

	public void setIdFluxoCaixa(Integer idFluxoCaixa) {
		this.idFluxoCaixa = idFluxoCaixa;
	}

	/**
	 * Reloads the list after a successful save. It then returns a redirect outcome, which is why
	 * the confirmation is a flash message.
	 */
	public String save() {
		try {
			// The record is saved together with the current user's numeric id.
			pleitoService.saveTipoFluxoCaixa(fluxoCaixa, coreMBean.getUsuario().getId());
			addFlashMessage("growl", "Salvando fluxo caixa", "Fluxo caixa salvo com sucesso.");
		} catch (BusinessException bizExc) {
			logger.error("EJBExc", bizExc);
			addErrorMessage(null, "Erro salvando", bizExc);
			// Returning null keeps the same view, so the error message and the entered data stay
			// visible.
			return null;
		}
		search();
		return "/pages/cadastros/tiposFluxoCaixa.faces?faces-redirect=true";
	}

	public String cancel() {
		return "/pages/cadastros/tiposFluxoCaixa.faces?faces-redirect=true";
	}

	public void delete() {
		// The id is read straight from the request parameters rather than from the idFluxoCaixa
		// field. A non-numeric value makes Integer.valueOf throw NumberFormatException, and a
		// missing one makes the method do nothing.
		Map<String, String> params = getFacesCtx().getExternalContext().getRequestParameterMap();
		String paramIdFluxoCaixa = params.get("idFluxoCaixa");
		Integer idFluxoCaixa = paramIdFluxoCaixa != null ? Integer.valueOf(paramIdFluxoCaixa) : null;
		if (idFluxoCaixa != null) {
			pleitoService.deleteTipoFluxoCaixa(idFluxoCaixa);
			addFlashMessage("growl", "Excluindo fluxo caixa", "Fluxo caixa removido com sucesso.");
			search();
		}
	}

	public void search() {
		// desPesquisa is passed unchanged, even when it is null or empty, and the service applies
		// the filter.
		fluxosCaixa = pleitoService.findTiposFluxosCaixa(desPesquisa);
		logger.debug("fluxosCaixa.size=" + fluxosCaixa.size());
	}

	@PostConstruct
	public void init() {
		logger.debug("Inicializando FluxoCaixaMBean...");
	}

	public void initEdit() {
		Map<String, String> params = getFacesCtx().getExternalContext().getRequestParameterMap();
		// Names the form component that should receive focus when the edit page opens.
		focus = "descricao";

		Integer idFluxoCaixa = null;
		if (params.containsKey("idFluxoCaixa")) {
			idFluxoCaixa = Integer.valueOf(params.get("idFluxoCaixa"));
		}

		// Starts from an empty bean, so an absent parameter means a new record. If the lookup
		// throws, the assignment never happens and the form stays empty.
		fluxoCaixa = new TipoFluxoCaixa();
		try {
			if (idFluxoCaixa != null)
				fluxoCaixa = pleitoService.getTipoFluxoCaixaById(idFluxoCaixa);
		} catch (BusinessException bizExc) {
			logger.error("EJBExc", bizExc);
			addErrorMessage(null, "Erro editando", bizExc);
		}
	}

}
