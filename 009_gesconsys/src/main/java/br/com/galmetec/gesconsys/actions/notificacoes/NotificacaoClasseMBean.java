/*
 * Maintains the notification classes of the logged user's company. search lists them, filtered by
 * desPesquisa. prepareAdd or edit put a NotificacaoClasse into classeNotificacao for the form.
 * save and delete persist through NotificacaoService and then call search, so the grid reflects
 * the change. save therefore depends on prepareAdd or edit having set classeNotificacao first.
 */
package br.com.galmetec.gesconsys.actions.notificacoes;

import br.com.galmetec.gesconsys.actions.core.BaseMBean;
import br.com.galmetec.gesconsys.actions.core.CoreMBean;
import br.com.galmetec.gesconsys.beans.notificacoes.NotificacaoClasse;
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

@Component("notificacaoClasseMBean")
@ViewScoped
public class NotificacaoClasseMBean extends BaseMBean implements Serializable {

	private static final long serialVersionUID = -225356036935947906L;

	private Logger logger = LoggerFactory.getLogger(NotificacaoClasseMBean.class);
	
	@Autowired
	private CoreMBean coreMBean;
	@Autowired
	private NotificacaoService notificacaoService;

	/**
	 * Result of the last search; null until search runs.
	 */
	private List<NotificacaoClasse> classeNotificacoes;
	/**
	 * Form object: a fresh instance from prepareAdd, or the service's copy loaded by edit.
	 */
	private NotificacaoClasse classeNotificacao;
	private String desPesquisa;
	private String focus;

	public CoreMBean getCoreMBean() {
		return coreMBean;
	}

	public void setCoreMBean(CoreMBean coreMBean) {
		this.coreMBean = coreMBean;
	}

	public List<NotificacaoClasse> getClasseNotificacoes() {
		return classeNotificacoes;
	}

	public void setClasseNotificacoes(List<NotificacaoClasse> classeNotificacoes) {
		this.classeNotificacoes = classeNotificacoes;
	}

	public NotificacaoClasse getClasseNotificacao() {
		return classeNotificacao;
	}

	public void setClasseNotificacao(NotificacaoClasse classeNotificacao) {
		this.classeNotificacao = classeNotificacao;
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
		logger.debug("Inicializando classeNotificacaoMBean...");
	}

	/**
	 * Always scoped to the user's company id; desPesquisa is passed as typed and may be null.
	 */
	public void search() {
		logger.debug("Search de classe Notificacao");
		this.classeNotificacoes = this.notificacaoService
				.findNotificacoesClasse(this.coreMBean.getEmpresaUser().getId().getIdEmpresa(), desPesquisa);
		logger.debug("classeNotificacoes.size=" + classeNotificacoes.size());
	}

	/**
	 * Stamps the user's company id before saving, so the class is stored under that company
	 * whatever the form held. The user's login is passed along too. On BusinessException the form
	 * keeps its values and the error is shown.
	 */
	public void save() {
		logger.debug("Save classe notificação");
		try {
			this.classeNotificacao.setIdEmpresa(this.coreMBean.getEmpresaUser().getId().getIdEmpresa());
			this.notificacaoService.saveNotificacaoClasse(this.classeNotificacao, this.coreMBean.getUsuario().getLogin());
			this.addFlashMessage("growl", "Salvando classe", "Classe Notificação salva com sucesso.");
			this.search();
		} catch (BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			this.addErrorMessage(null, "Erro salvando", bizExc);
		}
	}

	/**
	 * Deletes by the class id alone, then refreshes the grid; a failed delete leaves the list as
	 * it was.
	 */
	public void delete() {
		logger.debug("Delete classe notificacao");
		if (this.classeNotificacao == null) {
			this.addErrorMessage(null, "Classe", "Selecione uma classe para deletar.");
			return;
		}
		try {
			this.notificacaoService.deleteNotificacaoClasse(this.classeNotificacao.getId());
			this.addFlashMessage("growl", "Excluindo classe", "Classe notificação removida com sucesso.");
			this.search();
		} catch (BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			this.addErrorMessage(null, "Erro", bizExc);
		}
	}

	/**
	 * A new empty instance; its id and company are left for save and the service to fill.
	 */
	public void prepareAdd() {
		logger.debug("PrepareAdd classe notificação");
		this.classeNotificacao = new NotificacaoClasse();
	}

	/**
	 * Replaces the selected row with the instance the service returns for its id, so the form
	 * shows the stored values. On BusinessException the selection stays as it was.
	 */
	public void edit() {
		logger.debug("edit classe notificação");
		if (this.classeNotificacao == null) {
			this.addErrorMessage(null, "Classe", "Selecione uma classe para editar.");
			return;
		}
		try {
			this.classeNotificacao = this.notificacaoService.getNotificacaoClasseById(this.classeNotificacao.getId());
		} catch (BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			this.addErrorMessage(null, "Erro", bizExc);
		}
	}
}
