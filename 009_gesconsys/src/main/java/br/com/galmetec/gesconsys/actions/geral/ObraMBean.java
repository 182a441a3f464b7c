/*
 * Backs a view-scoped screen that lists, creates, edits and deletes Obra records for the logged-in
 * user's company through CadastroService. The obra field is the shared selection: edit and delete
 * read it, prepareAdd replaces it with a blank record, and save writes it. search rebuilds the
 * obras list from the current desPesquisa text, and it is re-run after each successful save or
 * delete. A BusinessException from the service becomes an error message and leaves the list as it
 * was.
 */
package br.com.galmetec.gesconsys.actions.geral;

import br.com.galmetec.gesconsys.actions.core.BaseMBean;
import br.com.galmetec.gesconsys.actions.core.CoreMBean;
import br.com.galmetec.gesconsys.beans.shared.Obra;
import br.com.galmetec.gesconsys.beans.shared.TipoObra;
import br.com.galmetec.gesconsys.business.services.CadastroService;
import br.com.galmetec.gesconsys.exceptions.BusinessException;

import jakarta.annotation.PostConstruct;
import jakarta.faces.view.ViewScoped;

import java.io.Serializable;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("obraMBean")
@ViewScoped
public class ObraMBean extends BaseMBean implements Serializable {
	private static final long serialVersionUID = -3357893775138989352L;

	private Logger logger = LoggerFactory.getLogger(ObraMBean.class);
	
	//// CONTROLLERS /////////////////////////////////////////////////////////
	
	@Autowired
	private CoreMBean coreMBean;
	
	@Autowired
	private CadastroService cadastroService;
	
	//// FIELDS //////////////////////////////////////////////////////////////
	
	private List<Obra> obras;
	/**
	 * Holds both the row chosen in the list and the record being edited; edit and delete stop with
	 * a message when it is null.
	 */
	private Obra obra;
	
	// filter
	private String desPesquisa;
	private String focus;
	
	private List<TipoObra> tiposObras;
	
	/**
	 * Is false after prepareAdd; edit sets it to true when the loaded record already has any final
	 * coordinate field.
	 */
	private Boolean showCoordFinal;
	
	//// PROPERTIES //////////////////////////////////////////////////////////
	
	public CoreMBean getCoreMBean() {
		return coreMBean;
	}

	public void setCoreMBean(CoreMBean coreMBean) {
		this.coreMBean = coreMBean;
	}

	public CadastroService getCadastroService() {
		return cadastroService;
	}

	public void setCadastroService(CadastroService cadastroService) {
		this.cadastroService = cadastroService;
	}

	public List<Obra> getObras() {
		return obras;
	}

	public void setObras(List<Obra> obras) {
		this.obras = obras;
	}

	public Obra getObra() {
		return obra;
	}

	public void setObra(Obra obra) {
		this.obra = obra;
	}

	public String getDesPesquisa() {
		return desPesquisa;
	}

	public void setDesPesquisa(String desPesquisa) {
		this.desPesquisa = desPesquisa;
	}
	
	public List<TipoObra> getTiposObras() {
		return tiposObras;
	}

	public void setTiposObras(List<TipoObra> tiposObras) {
		this.tiposObras = tiposObras;
	}
	
	public Boolean getShowCoordFinal() {
		return showCoordFinal;
	}

	public void setShowCoordFinal(Boolean showCoordFinal) {
		this.showCoordFinal = showCoordFinal;
	}
	
	//// METHODS /////////////////////////////////////////////////////////////

	@PostConstruct
	public void init() {
		logger.debug("Inicializando obraMBean...");
	}

	public void search() {
		logger.debug("Search de obras");

		// Filters by the company of the logged-in user and by desPesquisa, passing null for all
		// five remaining criteria.
		obras = cadastroService.findObras(coreMBean.getEmpresaUser().getId().getIdEmpresa(), desPesquisa, null, null, null, null, null);
		logger.debug("obras.size=" + obras.size());
	}

	public void save() {
		logger.debug("Save obra");
		try {
			// The company id always comes from the session, never from the form, so a record is
			// stored under the user's own company.
			obra.setIdEmpresa(coreMBean.getEmpresaUser().getId().getIdEmpresa());
			cadastroService.saveObra(obra, coreMBean.getUsuario().getLogin());

			addFlashMessage("growl", "Salvando obra", "Obra salva com sucesso.");
			
			// Refreshing here keeps the list in step with the saved data; a thrown exception skips
			// it.
			search();
		} catch (BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			addErrorMessage(null, "Erro salvando", bizExc);
		}
	}
	
	public void delete() {
		logger.debug("Delete obra");

		if (obra == null) {
			addErrorMessage(null, "Obra", "Selecione uma obra para deletar.");
			return;
		}

		try {

			cadastroService.deleteObra(obra.getId());
			
			addFlashMessage("growl", "Excluindo obra", "Obra removida com sucesso.");			
			search();
			
		} catch (BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			addErrorMessage(null, "Erro", bizExc);
		}
	}

	public void prepareAdd() {
		logger.debug("PrepareAdd obra");
		// Starts from a fresh instance so that values from an earlier selection do not carry into
		// the new record.
		obra = new Obra();
		showCoordFinal = false;
		
		tiposObras = cadastroService.findTiposObras(null);
	}

	public void edit() {
		logger.debug("edit obra");
		
		if (obra == null) {
			addErrorMessage(null, "Obra", "Selecione uma obra para editar.");
			return;
		}

		try {
			
			// Reloads the record by id so that the form works on the stored copy, not on the list
			// row.
			obra = cadastroService.getObraById(obra.getId());
			tiposObras = cadastroService.findTiposObras(null);
			
			// For example, a record with only CoordenadaLesteFinal set still opens with the final
			// coordinates shown.
			showCoordFinal = obra.getZonaGeograficaFinal() != null ||
				   obra.getCoordenadaNorteFinal() != null ||
				   obra.getCoordenadaLesteFinal() != null;
		} catch (BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			addErrorMessage(null, "Erro", bizExc);
		}
	}
	
}
