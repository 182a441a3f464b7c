/*
 * Backs a view-scoped page for PrioridadePleito records of the logged-in user's company,
 * delegating persistence to PleitoService. The list, the current record and the search text
 * persist between requests in fields bound through the accessors. prepareAdd creates a record with
 * the company id, and edit reloads the set record by id. save sets the company id again and stores
 * the record. delete removes the set record, and a successful save or delete reruns search.
 */
package br.com.galmetec.gesconsys.actions.pleito;

import br.com.galmetec.gesconsys.actions.core.BaseMBean;
import br.com.galmetec.gesconsys.actions.core.CoreMBean;
import br.com.galmetec.gesconsys.beans.pleito.PrioridadePleito;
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

@Component("prioridadesPleitoMBean")
@ViewScoped
public class PrioridadesPleitoMBean extends BaseMBean implements Serializable {
	private static final long serialVersionUID = -639949752891667019L;

	private Logger logger = LoggerFactory.getLogger(PrioridadesPleitoMBean.class);

	@Autowired
	private PleitoService pleitoService;

	@Autowired
	private CoreMBean coreMBean;

	//businessProperties
	private List<PrioridadePleito> prioridadeList;
	private PrioridadePleito prioridadePleito;
	private String desPesquisa;

	public List<PrioridadePleito> getPrioridadeList() {
		return prioridadeList;
	}
	
	public void setPrioridadeList(List<PrioridadePleito> prioridadeList) {
		this.prioridadeList = prioridadeList;
	}
	
	public PrioridadePleito getPrioridadePleito() {
		return prioridadePleito;
	}
	
	public void setPrioridadePleito(PrioridadePleito prioridadePleito) {
		this.prioridadePleito = prioridadePleito;
	}
	
	public String getDesPesquisa() {
		return desPesquisa;
	}
	
	public void setDesPesquisa(String desPesquisa) {
		this.desPesquisa = desPesquisa;
	}
	
	@PostConstruct
	public void init() {
		logger.debug("Inicializando prioridadesPleitoMBean...");
	}

	public void search() {
		logger.debug("Search de prioridade");
		// Company id read from the user's composite id, the same source prepareAdd uses.
		Integer idEmpresa = coreMBean.getEmpresaUser().getId().getIdEmpresa();
		prioridadeList = pleitoService.findPrioridadesPleitos(idEmpresa, desPesquisa);
		logger.debug("prioridadeList.size=" + prioridadeList.size());
	}

	public void save() {
		logger.debug("Save tipos");
		try {
			// The company id is set again on every save, including records loaded by edit; here it
			// is read through getEmpresa().getId(), while search and prepareAdd read
			// getId().getIdEmpresa().
			prioridadePleito.setIdEmpresa(coreMBean.getEmpresaUser().getEmpresa().getId());
			// The current user's id goes to the service with the record; on BusinessException the
			// message and refresh are skipped.
			pleitoService.savePrioridadePleito(prioridadePleito, coreMBean.getUsuario().getId());
			addFlashMessage("growl", "Salvando", "Prioridade salva com sucesso.");
			this.search();
		} catch (BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			addErrorMessage(null, "Erro salvando",bizExc);
		} 
	}

	public void delete() {
		logger.debug("Delete prioridade...");
		// With no record set, an error is shown and the service is never called.
		if (prioridadePleito == null) {
			addErrorMessage(null, "Prioridade", "Selecione uma prioridade para excluir.");
			return;
		}
		try {
			pleitoService.deletePrioridadePleito(prioridadePleito.getId());
			addFlashMessage("growl", "Exclusão", "Prioridade removida com sucesso.");
			this.search();
		} catch (BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			addErrorMessage(null, "Exclusão",bizExc);
		}
	}

	public void prepareAdd() {
		logger.debug("prepareAdd Tipo Desequilíbrio");
		this.prioridadePleito = new PrioridadePleito();
		// The new record starts with the user's company id, which save will set again.
		this.prioridadePleito.setIdEmpresa(coreMBean.getEmpresaUser().getId().getIdEmpresa());
	}

	public void edit() {
		if (prioridadePleito == null) {
			addErrorMessage(null, "Status", "Selecione um status do pleito para editar.");
			return;
		}
		try {
			// Replaces the set instance with the copy loaded by id; on BusinessException the old
			// instance stays and the error is logged and shown.
			prioridadePleito = pleitoService.getPrioridadePleitoById(prioridadePleito.getId());
		} catch (BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			addErrorMessage(null, "Erro",bizExc);
		}
	}
}
