/*
 * Backs the list and edit pages for FinalidadePleito records, with PleitoService doing all
 * persistence. search fills finalidadesPleitos from the desPesquisa text. initEdit sets the focus
 * hint and loads the record named by an optional idFinalidade request parameter, or starts a blank
 * one. save stores the record with the current user's id and redirects to the list, and delete
 * removes a record named by a required idFinalidade parameter and reloads the list. View scope
 * keeps the edited record across postbacks.
 */
package br.com.galmetec.gesconsys.actions.pleito;

import br.com.galmetec.gesconsys.actions.core.BaseMBean;
import br.com.galmetec.gesconsys.actions.core.CoreMBean;
import br.com.galmetec.gesconsys.beans.pleito.FinalidadePleito;
import br.com.galmetec.gesconsys.business.services.PleitoService;
import br.com.galmetec.gesconsys.exceptions.BusinessException;

import jakarta.annotation.PostConstruct;
import jakarta.faces.context.FacesContext;
import jakarta.faces.view.ViewScoped;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("finalidadePleitoMBean")
@ViewScoped
public class FinalidadePleitoMBean extends BaseMBean implements Serializable {

	private static final long serialVersionUID = 3105534169841008743L;

	private Logger logger = LoggerFactory.getLogger(FinalidadePleitoMBean.class);
	
	@Autowired
	private PleitoService pleitoService;
	
	@Autowired
	private CoreMBean coreMBean;
	
	private String desPesquisa;

	private Integer idFinalidade;

	private FinalidadePleito finalidadePleito;

	private List<FinalidadePleito> finalidadesPleitos;
	
	/**
	 * initEdit sets this to descricao on every call.
	 */
	private String focus;
	
	public String getDesPesquisa() {
		return desPesquisa;
	}

	public void setDesPesquisa(String desPesquisa) {
		this.desPesquisa = desPesquisa;
	}

	public void search() {

		setFinalidadesPleitos(pleitoService.findFinalidadesPleitos(desPesquisa));
	}

	public String getFocus() {
		return focus;
	}

	public void setFocus(String focus) {
		this.focus = focus;
	}

	public Integer getIdFinalidade() {
		return idFinalidade;
	}

	public void setIdFinalidade(Integer idFinalidade) {
		this.idFinalidade = idFinalidade;
	}

	public FinalidadePleito getFinalidadePleito() {
		return finalidadePleito;
	}

	public void setFinalidadePleito(FinalidadePleito finalidadePleito) {
		this.finalidadePleito = finalidadePleito;
	}

	public List<FinalidadePleito> getFinalidadesPleitos() {
		return finalidadesPleitos;
	}

	public void setFinalidadesPleitos(List<FinalidadePleito> finalidadesPleitos) {
		this.finalidadesPleitos = finalidadesPleitos;
	}

	@PostConstruct
	public void init() {
		logger.debug("Iniciando FinalidadePleitoMBean...");
	}
	
	public void initEdit() {
		try {
			logger.debug("iniciando finalidadePleito...");
			
			Map<String, String> params = getFacesCtx().getExternalContext().getRequestParameterMap();
			this.setFocus("descricao");
			
			Integer idFinalidade = null;
			if (params.containsKey("idFinalidade")) {
				// A non-numeric parameter throws NumberFormatException, which leaves initEdit
				// because only BusinessException is caught.
				idFinalidade = Integer.valueOf(params.get("idFinalidade"));
			}
			
			// Assigned before the lookup, so if the service throws, the form gets an empty record
			// rather than one left over from before.
			finalidadePleito = new FinalidadePleito();
			
			if (idFinalidade != null) {
				finalidadePleito = pleitoService.getFinalidadePleitoById(idFinalidade);
			}
						
			
		} catch (BusinessException bizExc) {
			logger.error("EJBExc", bizExc);
			addErrorMessage(null, "Erro buscando", bizExc);
		}
		
		
	}
	
	public String save() {
		
		try {
			// The current user's id goes to the service together with the record.
			pleitoService.saveFinalidadePleito(finalidadePleito, coreMBean.getUsuario().getId());
			// Kept as a flash message so it outlives the redirect below.
			addFlashMessage("growl", "Salvando finalidade do pleito", "Finalidade do Pleito salvo com sucesso.");
			
			this.search();

			return "/pages/cadastros/finalidadesPleito.xhtml?faces-redirect=true";
		} catch (BusinessException bizExc) {
			logger.error("EJBExc", bizExc);
			addErrorMessage(null, "Erro salvando", bizExc);
		}

		// Returning null keeps the form open with the user's input and the error message.
		return null;
	}
	
	public String cancel() {
		return "/pages/cadastros/finalidadesPleito.faces?faces-redirect=true";
	}

	public void delete() {
		
		Map<String, String> params = FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap();
		// The parameter is required: if it is missing or not a number, NumberFormatException is
		// thrown before any delete.
		Integer idFinalidade = Integer.valueOf(params.get("idFinalidade"));
		if (idFinalidade != null) {
			pleitoService.deleteFinalidadePleito(idFinalidade);
			addFlashMessage("growl", "Excluindo Finalidade de Pleito", "Finalidade de trecho removido com sucesso.");
			// Reloads with the current desPesquisa so the list no longer shows the removed row.
			this.search();
		}
	}
}
