/*
 * Drives the list and edit pages for TipoEventoPer records, with PleitoService doing all reads and
 * writes. search fills tiposEvento from the desPesquisa text. initEdit loads the record named by
 * an optional idEvento request parameter, or starts a new one. save stores tipoEvento with the
 * current user's id and redirects to the list, and delete removes the record named by idEvento and
 * reloads the list. Because the bean is view scoped, the edited record lasts across postbacks of
 * the same view.
 */
package br.com.galmetec.gesconsys.actions.per;

import br.com.galmetec.gesconsys.actions.core.BaseMBean;
import br.com.galmetec.gesconsys.actions.core.CoreMBean;
import br.com.galmetec.gesconsys.beans.per.TipoEventoPer;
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

@Component("tipoEventoPerMBean")
@ViewScoped
public class TipoEventoPerMBean extends BaseMBean implements Serializable {
	
	private static final long serialVersionUID = 5909010751966472975L;
	private Logger logger = LoggerFactory.getLogger(TipoEventoPerMBean.class);

	@Autowired
	private PleitoService pleitoService;
	
	@Autowired
	private CoreMBean coreMBean;
	
	private String desPesquisa;
	private TipoEventoPer tipoEvento;
	private List<TipoEventoPer> tiposEvento;
	private Integer idEvento;
	
	public String getDesPesquisa() {
		return desPesquisa;
	}
	
	public void setDesPesquisa(String desPesquisa) {
		this.desPesquisa = desPesquisa;
	}
	
	public TipoEventoPer getTipoEvento() {
		return tipoEvento;
	}
	
	public void setTipoEvento(TipoEventoPer tipoEvento) {
		this.tipoEvento = tipoEvento;
	}
	
	public List<TipoEventoPer> getTiposEvento() {
		return tiposEvento;
	}
	
	public void setTiposEvento(List<TipoEventoPer> tiposEvento) {
		this.tiposEvento = tiposEvento;
	}
	
	public Integer getIdEvento() {
		return idEvento;
	}
	
	public void setIdEvento(Integer idEvento) {
		this.idEvento = idEvento;
	}

	public void search() {
		tiposEvento = pleitoService.findTiposEventosPer(desPesquisa);
	}
	
	@PostConstruct
	public void init() {
		logger.debug("Iniciando EventoPerMBean...");
	}
	
	public void initEdit() {
		logger.debug("Iniciando initedit EventoPerMBean...");
		Map<String, String> params = getFacesCtx().getExternalContext().getRequestParameterMap();
		Integer idEvento = null;
		if (params.containsKey("idEvento")) {
			// A non-numeric value throws NumberFormatException here, which the BusinessException
			// catch below does not intercept.
			idEvento = Integer.valueOf(params.get("idEvento"));
		}
		try {
			if (idEvento != null) {
				tipoEvento = pleitoService.getTipoEventoPerById(idEvento);
			} else {
				setTipoEvento(new TipoEventoPer());
			}
		} catch (BusinessException bizExc) {
			addErrorMessage(null, "Erro buscando", bizExc);
		}
		
		
	}
	
	public String save() {
		
		try {
			pleitoService.saveTipoEventoPer(tipoEvento, coreMBean.getUsuario().getId());
			// A flash message survives the redirect returned below, so the growl can still show
			// after the browser reloads.
			addFlashMessage("growl", "Salvando evento", "Evento salvo com sucesso.");
			search();

			// faces-redirect makes the browser send a new GET, which leaves this view and its
			// view-scoped state.
			return "/pages/per/tiposEventosPer.faces?faces-redirect=true";
		} catch (BusinessException bizExc) {
			addErrorMessage(null, "Erro salvando", bizExc);
		}

		// Returning null keeps the user on the same view, with the edited record and the error
		// message still in place.
		return null;
	}
	
	public String cancel() {
		return "/pages/per/tiposEventosPer.xhtml?faces-redirect=true";
	}
	
	public void delete() {		
		Map<String, String> params = FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap();
		// Here the parameter is required: if it is missing or not a number, Integer.valueOf throws
		// NumberFormatException before anything is deleted.
		Integer idEvento = Integer.valueOf(params.get("idEvento"));
		if (idEvento != null) {
			this.pleitoService.deleteTipoEventoPer(idEvento);
			addFlashMessage("growl", "Excluindo evento", "evento removido com sucesso.");
			// Reloads with the current desPesquisa so the list drops the removed row.
			search();
		}
	}

}
