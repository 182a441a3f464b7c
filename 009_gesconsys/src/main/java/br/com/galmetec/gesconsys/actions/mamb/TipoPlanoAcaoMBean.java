/*
 * Maintains action-plan types (TipoPlanoAcao) scoped to the logged-in user's company, through
 * CadastroService. The company id always comes from CoreMBean's getEmpresaUser, and a type is
 * keyed by that company id plus idTipo inside tipo.getId(). The page picks the working tipo
 * through prepareAdd or edit, then calls save or delete. Each successful save or delete reloads
 * tipos through search. None of these actions navigate, so the user stays on the current view.
 */
package br.com.galmetec.gesconsys.actions.mamb;

import br.com.galmetec.gesconsys.actions.core.BaseMBean;
import br.com.galmetec.gesconsys.actions.core.CoreMBean;
import br.com.galmetec.gesconsys.beans.shared.TipoPlanoAcao;
import br.com.galmetec.gesconsys.business.services.CadastroService;
import br.com.galmetec.gesconsys.exceptions.BusinessException;

import jakarta.faces.view.ViewScoped;

import java.io.Serializable;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Classe controladora de cadastro de tipos
 */

@Component("tipoPlanoAcaoMBean")
@ViewScoped
public class TipoPlanoAcaoMBean extends BaseMBean implements Serializable {

	private static final long serialVersionUID = 327027206500517391L;

	private Logger logger = LoggerFactory.getLogger(TipoPlanoAcaoMBean.class);

	@Autowired
	private CadastroService cadastroService;

	private TipoPlanoAcao tipo;

	private List<TipoPlanoAcao> tipos;

	private List<TipoPlanoAcao> tiposSearch;

	private String desPesquisa;

	private String focus;
	
	/**
	 * Supplies the company id for every call and the user id recorded by save.
	 */
	@Autowired
	private CoreMBean coreMBean;

	public Logger getLogger() {
		return logger;
	}

	public void setLogger(Logger logger) {
		this.logger = logger;
	}

	public TipoPlanoAcao getTipo() {
		return tipo;
	}

	public void setTipo(TipoPlanoAcao tipo) {
		this.tipo = tipo;
	}

	public List<TipoPlanoAcao> getTipos() {
		return tipos;
	}

	public void setTipos(List<TipoPlanoAcao> tipos) {
		this.tipos = tipos;
	}

	public List<TipoPlanoAcao> getTiposSearch() {
		return tiposSearch;
	}

	public void setTiposSearch(List<TipoPlanoAcao> tiposSearch) {
		this.tiposSearch = tiposSearch;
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

	public CoreMBean getCoreMBean() {
		return coreMBean;
	}

	/**
	 * Only writes a debug line. tipos remains null until search runs.
	 */
	public void init() {
		logger.debug("Inicializando TiposPlanoAcaoMBean...");
	}

	/**
	 * Filters within the current company. For example, company 2 with desPesquisa "obra" calls
	 * findTiposPlano(2, "obra").
	 */
	public void search() {
		Integer idEmpresa = coreMBean.getEmpresaUser().getId().getIdEmpresa();
		tipos = cadastroService.findTiposPlano(idEmpresa, desPesquisa);
		logger.debug("tipos.size=" + tipos.size());
	}

	/**
	 * Stamps the current company id into the type's key first, so tipo and its id object must be
	 * non-null. A BusinessException is logged and shown, and the list is then not reloaded.
	 */
	public void save() {
		logger.debug("Iniciando saveTipoPlanoAcao...");
		try {
			Integer idEmpresa = coreMBean.getEmpresaUser().getId().getIdEmpresa();
			this.tipo.getId().setIdEmpresa(idEmpresa);
			cadastroService.saveTipoPlano(tipo, coreMBean.getUsuario().getId());
			addFlashMessage("growl", "Salvando tipo", "Tipo de plano de ação salvo com sucesso.");
			search();
		} catch (BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			addErrorMessage(null, "Erro salvando", bizExc);
		}
	}

	/**
	 * Without a selected type, only an error message is produced.
	 */
	public void delete() {
		if (tipo == null) {
			addErrorMessage(null, "Tipo", "Selecione uma tipo para deletar.");
			return;
		}
		Integer idTipo = tipo.getId().getIdTipo();
		Integer idEmpresa = coreMBean.getEmpresaUser().getId().getIdEmpresa();
		// A null key part makes this a silent no-op: no delete and no message.
		if (idTipo != null && idEmpresa != null) {
			cadastroService.deleteTipoPlano(idEmpresa, idTipo);
			addFlashMessage("growl", "Excluindo tipo", "Tipo removido com sucesso.");
			search();
		}
	}

	/**
	 * Fresh type for the add form. Its company id is set later by save.
	 */
	public void prepareAdd() {
		logger.debug("Preparando prepareAddTipoPlanoAcao");
		tipo = new TipoPlanoAcao();
	}

	/**
	 * Reloads the selected type from the service by company and idTipo, so the form edits stored
	 * values. On a BusinessException the previous selection is kept.
	 */
	public void edit() {
		if (tipo == null) {
			addErrorMessage(null, "Tipo", "Selecione uma tipo para editar.");
			return;
		}
		try {
			Integer idEmpresa = coreMBean.getEmpresaUser().getId().getIdEmpresa();
			tipo = cadastroService.getTipoPlanoById(idEmpresa, tipo.getId().getIdTipo());
		} catch (BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			addErrorMessage(null, "Erro", bizExc);
		}
	}

}
