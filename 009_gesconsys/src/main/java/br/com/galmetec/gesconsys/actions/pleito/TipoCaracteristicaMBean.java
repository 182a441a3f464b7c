/*
 * Supports a view-scoped screen for TipoCaracteristica records of the logged-in user's company,
 * calling PleitoService for all data access. search loads tiposCaracteristica from desPesquisa and
 * CoreMBean's company id. prepareAdd or edit set tipoCaracteristica and the focus field, and save
 * and delete work on that record and then search again. Unlike the neighbouring status screens,
 * save fills in the company id itself and the service is also given the company id on load and
 * delete.
 */
package br.com.galmetec.gesconsys.actions.pleito;

import br.com.galmetec.gesconsys.actions.core.BaseMBean;
import br.com.galmetec.gesconsys.actions.core.CoreMBean;
import br.com.galmetec.gesconsys.beans.pleito.TipoCaracteristica;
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

@Component("tipoCaracteristicaMBean")
@ViewScoped
public class TipoCaracteristicaMBean extends BaseMBean implements Serializable {
	private static final long serialVersionUID = 17621858897835521L;

	private Logger logger = LoggerFactory.getLogger(TipoCaracteristicaMBean.class);

	@Autowired
	private PleitoService pleitoService;

	/**
	 * Record being created or edited; save writes the company id into it before persisting.
	 */
	private TipoCaracteristica tipoCaracteristica;
	private List<TipoCaracteristica> tiposCaracteristica;
	private String desPesquisa;
	/**
	 * Name of the form field to focus; prepareAdd and edit set it to "descricao".
	 */
	private String focus;
	
	@Autowired
	private CoreMBean coreMBean;

	public Logger getLogger() {
		return logger;
	}

	public void setLogger(Logger logger) {
		this.logger = logger;
	}

	public String getDesPesquisa() {
		return desPesquisa;
	}

	public void setDesPesquisa(String desPesquisa) {
		this.desPesquisa = desPesquisa;
	}

	public String getFocus() {
		return focus;
	}

	public void setFocus(String focus) {
		this.focus = focus;
	}

	/**
	 * Exposes the injected CoreMBean to the page; there is no setter.
	 */
	public CoreMBean getCoreMBean() {
		return coreMBean;
	}

	public TipoCaracteristica getTipoCaracteristica() {
		return tipoCaracteristica;
	}

	public void setTipoCaracteristica(TipoCaracteristica tipoCaracteristica) {
		this.tipoCaracteristica = tipoCaracteristica;
	}

	public List<TipoCaracteristica> getTiposCaracteristica() {
		return tiposCaracteristica;
	}

	public void setTiposCaracteristica(List<TipoCaracteristica> tiposCaracteristica) {
		this.tiposCaracteristica = tiposCaracteristica;
	}

	@PostConstruct
	public void init() {
		logger.debug("Inicializando tipoCaracteristicaMBean...");
	}

	public void search() {
		try {
			// Search text comes first here and the company id second, the reverse of the status
			// screens' order.
			tiposCaracteristica = pleitoService.findTiposCaracteristica(desPesquisa, coreMBean.getEmpresaUser().getId().getIdEmpresa());
			logger.debug("listTipoCaracteristica.size="+ tiposCaracteristica.size());
		} catch (BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			// A BusinessException leaves tiposCaracteristica at its previous value.
			addErrorMessage(null, "Erro filtrando", bizExc);
		}
	}

	public void save() {
		logger.debug("Iniciando saveTipoCaracteristica...");
		try {
			// The company id is read through getEmpresa().getId() on the company-user link and
			// overwrites any value already in the record, so the saved record always belongs to
			// the current company.
			tipoCaracteristica.setIdEmpresa(coreMBean.getEmpresaUser().getEmpresa().getId());
			pleitoService.saveTipoCaracteristica(tipoCaracteristica, coreMBean.getUsuario().getId());
			addFlashMessage("growl", "Salvando tipo caracteristica","Tipo característica salvo com sucesso.");
			// The refresh follows only a successful save; on failure the form keeps the entered
			// data.
			search();
		} catch (BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			addErrorMessage(null, "Erro salvando", bizExc);
		}
	}

	public void delete() {
		logger.debug("Removendo tipo característica...");
		if (this.tipoCaracteristica == null) {
			addErrorMessage(null, "Erro", "Selecione um tipo de característica para remover.");
			return;
		}
		// Both the id and the record's own company id go to the service; no BusinessException is
		// caught here, so the message and refresh run only if the call returns normally.
		pleitoService.deleteTipoCaracteristica(this.tipoCaracteristica.getId(), this.tipoCaracteristica.getIdEmpresa());
		addFlashMessage("growl","Excluindo tipo de característica.", "Tipo de característica removido com sucesso.");
		search();
	}

	public void prepareAdd() {
		logger.debug("Iniciando prepareAddTipoCaracteristica");
		// The new record has no company id yet; save supplies it.
		this.tipoCaracteristica = new TipoCaracteristica();
		setFocus("descricao");
	}

	public void edit() {
		logger.debug("Editando tipo de característica...");
		if (this.tipoCaracteristica == null) {
			addErrorMessage(null, "Erro", "Selecione um tipo de característica para alterar.");
			return;
		}
		// Focus is set before the load, so it applies even when the load below fails.
		setFocus("descricao");
		try {
			// Looks the record up by its id and company id and replaces the list row with the
			// stored copy; on failure the previous selection stays.
			this.tipoCaracteristica = pleitoService.getTipoCaracteristicaById(this.tipoCaracteristica.getId(), this.tipoCaracteristica.getIdEmpresa());
		} catch (BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			addErrorMessage(null, "Erro", bizExc);
		}
	}
}
