/*
 * Runs a view-scoped screen that lists, adds, edits and deletes PleitoTipoDesequilibrio records of
 * the logged-in user's company via PleitoService. search loads tiposList filtered by CoreMBean's
 * company id and desPesquisa. tipoDesequilibrio is set by prepareAdd or edit and then used by save
 * or delete. Each successful write shows a growl flash message and searches again, and every
 * service call here catches BusinessException and turns it into an error message.
 */
package br.com.galmetec.gesconsys.actions.pleito;

import br.com.galmetec.gesconsys.actions.core.BaseMBean;
import br.com.galmetec.gesconsys.actions.core.CoreMBean;
import br.com.galmetec.gesconsys.beans.pleito.PleitoTipoDesequilibrio;
import br.com.galmetec.gesconsys.business.services.PleitoService;
import br.com.galmetec.gesconsys.exceptions.BusinessException;

import jakarta.annotation.PostConstruct;
import jakarta.faces.view.ViewScoped;

import java.io.Serializable;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("tipoDesequilibrioMBean")
@ViewScoped
public class TipoDesequilibrioMBean extends BaseMBean implements Serializable {
	private static final long serialVersionUID = 7638013976151930276L;

	private Logger logger = LoggerFactory.getLogger(TipoDesequilibrioMBean.class);
	
	@Autowired
	private PleitoService pleitoService;

	@Autowired
	private CoreMBean coreMBean;
	
	/**
	 * Results of the last search, null until search runs; replaced only when the service call
	 * succeeds.
	 */
	private List<PleitoTipoDesequilibrio> tiposList;
	/**
	 * Current record: a blank one from prepareAdd or the stored copy from edit, consumed by save
	 * and delete.
	 */
	private PleitoTipoDesequilibrio tipoDesequilibrio;
	private String desPesquisa;

	public List<PleitoTipoDesequilibrio> getTiposList() {
		return tiposList;
	}

	public void setTiposList(List<PleitoTipoDesequilibrio> tiposList) {
		this.tiposList = tiposList;
	}

	public PleitoTipoDesequilibrio getTipoDesequilibrio() {
		return tipoDesequilibrio;
	}

	public void setTipoDesequilibrio(PleitoTipoDesequilibrio tipoDesequilibrio) {
		this.tipoDesequilibrio = tipoDesequilibrio;
	}

	public String getDesPesquisa() {
		return desPesquisa;
	}

	public void setDesPesquisa(String desPesquisa) {
		this.desPesquisa = desPesquisa;
	}

	@PostConstruct
	public void init() {
		logger.debug("Inicializando statusPleitoMBean...");
	}

	public void search() {
		logger.debug("Search Tipo Desequilíbrio");
		try{
			// The company id from CoreMBean's company-user link narrows the search; a null
			// desPesquisa is passed on unchanged.
			Integer idEmpresa = coreMBean.getEmpresaUser().getId().getIdEmpresa();

			tiposList = pleitoService.findTiposDesequilibrio(idEmpresa, desPesquisa);
			logger.debug("tiposDesequilibrio.size=" + tiposList.size());
		} catch (BusinessException bizExc) {
			logger.error("BizExc",bizExc);
			// A failed search keeps the previous tiposList and reports the exception with this
			// title.
			addErrorMessage(null, "Erro salvando", bizExc);
		}
	}

	public void save() {
		logger.debug("Save tipos");
		try {
			// The record is saved as given, with the current user's id from CoreMBean; its company
			// id must already be set, as prepareAdd does.
			pleitoService.saveTipoDesequilibrio(tipoDesequilibrio, coreMBean.getUsuario().getId());
			addFlashMessage("growl", "Salvando", "Tipo de desequilíbrio salvo com sucesso.");
			// Refresh follows a successful save only; the catch below leaves list and form
			// untouched.
			search();
		} catch (BusinessException bizExc) {
			logger.error("BizExc",bizExc);
			addErrorMessage(null, "Erro salvando", bizExc);
		}
	}

	public void delete() {
		logger.debug("Delete status agência");
		if (tipoDesequilibrio == null) {
			addErrorMessage(null, "Tipo Desequilíbrio", "Selecione um tipo para excluir.");
			return;
		}
		try {
			// Deletes by id alone, then reloads the list if the service does not throw.
			pleitoService.deleteTipoDesequilibrio(tipoDesequilibrio.getId());
			addFlashMessage("growl", "Exclusão", "Tipo removido com sucesso.");
			search();
		} catch (BusinessException bizExc) {
			logger.error("BizExc",bizExc);
			addErrorMessage(null, "Exclusão", bizExc);
		}
	}
	
	public void prepareAdd() {
		logger.debug("prepareAdd Tipo Desequilíbrio");
		tipoDesequilibrio = new PleitoTipoDesequilibrio();
		// Stamps the new record with the current company id because save does not add it.
		tipoDesequilibrio.setIdEmpresa(coreMBean.getEmpresaUser().getId().getIdEmpresa());
	}

	public void edit() {
		if (tipoDesequilibrio == null){
			addErrorMessage(null, "Status", "Selecione um status do pleito para editar.");
			return;
		}
		try {
			// Fetches the stored record by id so the form edits saved values; on failure the
			// selected row is kept.
			tipoDesequilibrio = pleitoService.getTipoDesequilibrioById(tipoDesequilibrio.getId());
		} catch (BusinessException bizExc) {
			logger.error("BizExc",bizExc);
			addErrorMessage(null, "Erro", bizExc);
		}
	}

}
