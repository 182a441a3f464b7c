/*
 * Backs the unit-of-measure register screen, where unidadeMedida serves both as the row the user
 * selected and as the record the form edits. search fills unidadesMedidas from CadastroService by
 * the description filter, and save and delete call it again only after the service succeeds. edit
 * replaces the selected instance with a copy loaded by its id, and prepareAdd replaces it with a
 * blank one. init loads nothing, so the list stays null until search runs.
 */
package br.com.galmetec.gesconsys.actions.geral;

import br.com.galmetec.gesconsys.actions.core.BaseMBean;
import br.com.galmetec.gesconsys.actions.core.CoreMBean;
import br.com.galmetec.gesconsys.beans.geral.UnidadeMedida;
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

/**
 * @description Managed Bean para manipulação da entidade Unidades de Medidas
 *
 *              Projeto GesConSys
 *
 */
@Component("unidadeMedidaMBean")
@ViewScoped
public class UnidadeMedidaMBean extends BaseMBean implements Serializable {

	private static final long serialVersionUID = 7086502764517181277L;

	/*
	 * Logger
	 */
	private Logger logger = LoggerFactory.getLogger(UnidadeMedidaMBean.class);

	@Autowired
	private CoreMBean coreMBean;

	@Autowired
	private CadastroService cadastroService;

	// Classes e tipo de dados uteis
	private List<UnidadeMedida> unidadesMedidas;

	// Objetos de persistência de dados
	private UnidadeMedida unidadeMedida;

	// Parâmetros de pesquisa
	private String desPesquisa;

	// Auxiliares para as notificações e estilos
	private String focus;

	/**
	 * Exposes the injected CoreMBean, which save uses for the current user's id.
	 */
	public CoreMBean getCoreMBean() {
		return coreMBean;
	}

	public void setCoreMBean(CoreMBean coreMBean) {
		this.coreMBean = coreMBean;
	}

	public List<UnidadeMedida> getUnidadesMedidas() {
		return unidadesMedidas;
	}

	public void setUnidadesMedidas(List<UnidadeMedida> unidadesMedidas) {
		this.unidadesMedidas = unidadesMedidas;
	}

	public UnidadeMedida getUnidadeMedida() {
		return unidadeMedida;
	}

	public void setUnidadeMedida(UnidadeMedida unidadeMedida) {
		this.unidadeMedida = unidadeMedida;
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

	@PostConstruct
	public void init() {
		logger.debug("Inicializando unidadeMedidaMBean...");
	}

	// Métodos com as ações respectivas da tela
	public void search() {
		logger.debug("Search de unidade de medida");
		// desPesquisa is passed unchanged, null included.
		unidadesMedidas = cadastroService.findUnidades(desPesquisa);

		logger.debug("unidadesMedidas.size=" + unidadesMedidas.size());
	}

	public void save() {
		logger.debug("Save unidade de Medida");
		try {
			// Saved with the logged-in user's id; unidadeMedida must already be set by prepareAdd,
			// edit or the view.
			cadastroService.saveUnidade(unidadeMedida, coreMBean.getUsuario().getId());
			addFlashMessage("growl", "Salvando unidade", "Unidade de Medida salva com sucesso.");
			// Inside the try, so the list is refreshed only when saving succeeded.
			search();
		} catch (BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			addErrorMessage(null, "Erro salvando", bizExc);
		}
	}

	public void delete() {
		logger.debug("Delete unidade de medida");
		// With nothing selected, an error message is shown and the service is never called.
		if (unidadeMedida == null) {
			addErrorMessage(null, "Unidade", "Selecione uma unidade para deletar.");
			return;
		}
		try {
			// Deletes by id only; the held instance is not cleared, so unidadeMedida still refers
			// to the removed unit after search.
			cadastroService.deleteUnidade(unidadeMedida.getId());
			addFlashMessage("growl", "Excluindo unidade", "Unidade de medida removida com sucesso.");
			search();
		} catch (BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			addErrorMessage(null, "Erro", bizExc);
		}
	}

	public void prepareAdd() {
		logger.debug("PrepareAdd unidade de medida");
		unidadeMedida = new UnidadeMedida();
	}

	public void edit() {
		logger.debug("edit unidade de medida");
		if (unidadeMedida == null) {
			addErrorMessage(null, "Unidade", "Selecione uma unidade para editar.");
			return;
		}
		try {
			// Reloads the selected unit by its id; if the service fails, the selected instance
			// stays in place and the error is shown.
			unidadeMedida = cadastroService.getUnidadeById(unidadeMedida.getId());
		} catch (BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			addErrorMessage(null, "Erro", bizExc);
		}
	}

}
