/*
 * Maintains the process statuses used by notifications, scoped to the logged user's company.
 * search loads them, filtered by desPesquisa. prepareAdd creates, and edit reloads, the
 * statusProcessoNotificacao bound to the form. save stamps the company and the user's login before
 * persisting. save and delete finish by calling search so the grid is refreshed. save expects
 * statusProcessoNotificacao to have been set by prepareAdd or edit beforehand.
 */
package br.com.galmetec.gesconsys.actions.notificacoes;

import br.com.galmetec.gesconsys.actions.core.BaseMBean;
import br.com.galmetec.gesconsys.actions.core.CoreMBean;
import br.com.galmetec.gesconsys.beans.notificacoes.NotificacaoStatusProcesso;
import br.com.galmetec.gesconsys.business.services.NotificacaoService;
import br.com.galmetec.gesconsys.exceptions.BusinessException;

import jakarta.annotation.PostConstruct;
import jakarta.faces.view.ViewScoped;

import java.io.Serializable;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("notificacaoStatusProcessoMBean")
@ViewScoped
public class NotificacaoStatusProcessoMBean extends BaseMBean implements Serializable {

	private static final long serialVersionUID = -2229088456927890562L;
	private Logger logger = LoggerFactory.getLogger(NotificacaoStatusProcessoMBean.class);
	
	@Autowired
	private CoreMBean coreMBean;
	@Autowired
	private NotificacaoService notificacaoService;

	/**
	 * Result of the last search; null until search runs.
	 */
	private List<NotificacaoStatusProcesso> statusProcessoNotificacoes;
	/**
	 * Form object bound to the screen, set by the grid selection, prepareAdd or edit.
	 */
	private NotificacaoStatusProcesso statusProcessoNotificacao;
	private String desPesquisa;
	private String focus;

	public CoreMBean getCoreMBean() {
		return coreMBean;
	}

	public void setCoreMBean(CoreMBean coreMBean) {
		this.coreMBean = coreMBean;
	}

	public List<NotificacaoStatusProcesso> getStatusProcessoNotificacoes() {
		return statusProcessoNotificacoes;
	}

	public void setStatusProcessoNotificacoes(List<NotificacaoStatusProcesso> statusProcessoNotificacoes) {
		this.statusProcessoNotificacoes = statusProcessoNotificacoes;
	}

	public NotificacaoStatusProcesso getStatusProcessoNotificacao() {
		return statusProcessoNotificacao;
	}

	public void setStatusProcessoNotificacao(NotificacaoStatusProcesso statusProcessoNotificacao) {
		this.statusProcessoNotificacao = statusProcessoNotificacao;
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
		logger.debug("Inicializando statusProcessoNotificacaoMBean...");
	}

	/**
	 * Always limited to the user's company id; desPesquisa goes to the service unchanged,
	 * including null.
	 */
	public void search() {
		logger.debug("Search de status processo notificação");
		this.statusProcessoNotificacoes = this.notificacaoService
				.findNotificacoesStatusProcesso(this.coreMBean.getEmpresaUser().getId().getIdEmpresa(), desPesquisa);
		logger.debug("statusProcessoNotificacoes.size=" + statusProcessoNotificacoes.size());
	}

	/**
	 * Setting the company id here ties the record to the user's company whatever the form held. On
	 * BusinessException the form keeps its values and the error is shown.
	 */
	public void save() {
		logger.debug("Save status processo notificação");
		try {
			this.statusProcessoNotificacao.setIdEmpresa(this.coreMBean.getEmpresaUser().getId().getIdEmpresa());
			this.notificacaoService.saveNotificacaoStatusProcesso(this.statusProcessoNotificacao, this.coreMBean.getUsuario().getLogin());
			this.addFlashMessage("growl", "Salvando status processo", "Unidade de Medida salva com sucesso.");
			this.search();
		} catch (BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			this.addErrorMessage(null, "Erro salvando", bizExc);
		}
	}

	/**
	 * Removes by id only. Success refreshes the list; failure logs the error, shows it and leaves
	 * the list untouched.
	 */
	public void delete() {
		logger.debug("Delete status processo notificação");
		if (this.statusProcessoNotificacao == null) {
			this.addErrorMessage(null, "Unidade", "Selecione uma unidade para deletar.");
			return;
		}
		try {
			this.notificacaoService.deleteNotificacaoStatusProcesso(this.statusProcessoNotificacao.getId());
			this.addFlashMessage("growl", "Excluindo unidade", "Unidade de medida removida com sucesso.");
			this.search();
		} catch (BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			this.addErrorMessage(null, "Erro", bizExc);
		}
	}

	/**
	 * Starts a blank record for the add form; the id is left for save and the service.
	 */
	public void prepareAdd() {
		logger.debug("PrepareAdd status processo notificação");
		this.statusProcessoNotificacao = new NotificacaoStatusProcesso();
	}

	/**
	 * Swaps the selected row for the service's instance with the same id, so the form starts from
	 * stored values. On BusinessException the current selection is kept.
	 */
	public void edit() {
		logger.debug("edit status processo notificação");
		if (this.statusProcessoNotificacao == null) {
			this.addErrorMessage(null, "Unidade", "Selecione uma unidade para editar.");
			return;
		}
		try {
			this.statusProcessoNotificacao = this.notificacaoService.getNotificacaoStatusProcessoById(this.statusProcessoNotificacao.getId());
		} catch (BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			this.addErrorMessage(null, "Erro", bizExc);
		}
	}
}
