/*
 * Backs a view-scoped JSF screen that lists, edits, saves and deletes TipoPleito records,
 * delegating all persistence to PleitoService. search fills the list from the description filter,
 * and initEdit loads the record named by the idTipoPleito request parameter or starts a blank one.
 * save and delete write through the service, post a growl flash message and rerun search. The
 * filter, current record and list live across requests of the same view, and save stamps the
 * change with the logged-in user's id taken from CoreMBean.
 */
package br.com.galmetec.gesconsys.actions.pleito;

import br.com.galmetec.gesconsys.actions.core.BaseMBean;
import br.com.galmetec.gesconsys.actions.core.CoreMBean;
import br.com.galmetec.gesconsys.beans.pleito.TipoPleito;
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

@Component("tipoPleitoMBean")
@ViewScoped
public class TipoPleitoMBean extends BaseMBean implements Serializable {
	private Logger logger = LoggerFactory.getLogger(TipoPleitoMBean.class);
	
	private static final long serialVersionUID = -2755154292973804396L;

	@Autowired
	private PleitoService pleitoService;
	
	@Autowired
	private CoreMBean coreMBean;
	
	/**
	 * Filter text that search passes to the service.
	 */
	private String desPesquisa;
	
	private Integer idTipoPleito;
	private TipoPleito tipoPleito;
	
	private List<TipoPleito> tipoPleitos;
	
	private String focus;
	
	public String getDesPesquisa() {
		return desPesquisa;
	}

	public void setDesPesquisa(String desPesquisa) {
		this.desPesquisa = desPesquisa;
	}

	/**
	 * Replaces the whole list on each call, with null as the service's second argument, so
	 * getTipoPleitos reflects the latest query.
	 */
	public void search(){
		tipoPleitos = pleitoService.findTiposPleitos(desPesquisa, null);
		logger.debug("tipoPleitos.size=" + tipoPleitos.size());
	}

	public String getFocus() {
		return focus;
	}

	public void setFocus(String focus) {
		this.focus = focus;
	}

	public Integer getIdTipoPleito() {
		return idTipoPleito;
	}

	public void setIdTipoPleito(Integer idTipoPleito) {
		this.idTipoPleito = idTipoPleito;
	}

	public TipoPleito getTipoPleito() {
		return tipoPleito;
	}

	public void setTipoPleito(TipoPleito tipoPleito) {
		this.tipoPleito = tipoPleito;
	}

	public List<TipoPleito> getTipoPleitos() {
		return tipoPleitos;
	}

	public void setTipoPleitos(List<TipoPleito> tipoPleitos) {
		this.tipoPleitos = tipoPleitos;
	}

	@PostConstruct
	public void init(){
		logger.debug("Iniciando TipoPleitoMBean...");
	}
	
	/**
	 * Sets focus to the description field for the edit form.
	 */
	public void initEdit() {
		try {
			logger.debug("iniciando tipoPleito...");
			Map<String, String> params = getFacesCtx().getExternalContext().getRequestParameterMap();
			setFocus("descricao");
			Integer idTipoPleito = null;
			if(params.containsKey("idTipoPleito"))
				idTipoPleito = Integer.valueOf(params.get("idTipoPleito")); 
			// Assigned before the lookup so the form always has an object, even with no id
			// parameter or when the lookup throws BusinessException.
			tipoPleito = new TipoPleito();
			// With idTipoPleito=7 in the request, record 7 replaces the blank object; without the
			// parameter the blank one is kept for a new record.
			if(idTipoPleito != null){
				tipoPleito = pleitoService.getTipoPleitoById(idTipoPleito);
			}
		} catch (BusinessException bizExc) {
			addErrorMessage(null, "Erro buscando", bizExc);
			logger.error("EJBExc",bizExc);
		}
	}
	
	/**
	 * On BusinessException returns null, so JSF stays on the same view with the error shown; on
	 * success it refreshes the list and redirects to the listing page.
	 */
	public String save() {
		try {
			// A missing order is stored as 0.
			if(tipoPleito.getOrdem() == null) tipoPleito.setOrdem(0);
			pleitoService.saveTipoPleito(tipoPleito, coreMBean.getUsuario().getId());
			addFlashMessage("growl", "Salvando tipo do pleito", "Tipo do Pleito salvo com sucesso.");
		} catch (BusinessException bizExc) {
			logger.error("EJBExc",bizExc);
			addErrorMessage(null, "Erro salvando", bizExc);
			return null;
		}
		search();
		return "/pages/cadastros/tiposPleitos.xhtml?faces-redirect=true";
	}
	
	public String cancel() {
		return "/pages/cadastros/tiposPleitos.faces?faces-redirect=true";
	}

	/**
	 * Takes the id from the request parameter, deletes through the service, then reruns search so
	 * the removed row disappears from the list.
	 */
	public void delete(){
		Map<String, String> params = FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap();
		Integer idTipoPleito = Integer.valueOf(params.get("idTipoPleito")); 
		if(idTipoPleito != null){
			pleitoService.deleteTipoPleito(idTipoPleito);
			addFlashMessage("growl", "Excluindo Tipo de Pleito", "Tipo de trecho removido com sucesso.");
			search();
		}
	}	
}
