/*
 * Backs a JSF page, as a view-scoped Spring component, for maintaining notification sub-classes of
 * the logged-in user's company, where every query and save uses the company id read from
 * CoreMBean. The subClasseNotificacao field is shared by prepareAdd, edit, save and delete:
 * prepareAdd or edit fill it, the page binds the form to it, and save or delete act on it. Save
 * and delete both re-run search so the table shows the new state. A BusinessException from the
 * service is logged and turned into an error message instead of propagating.
 */
package br.com.galmetec.gesconsys.actions.notificacoes;

import br.com.galmetec.gesconsys.actions.core.BaseMBean;
import br.com.galmetec.gesconsys.actions.core.CoreMBean;
import br.com.galmetec.gesconsys.beans.notificacoes.NotificacaoClasse;
import br.com.galmetec.gesconsys.beans.notificacoes.NotificacaoSubClasse;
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

@Component("notificacaoSubClasseMBean")
@ViewScoped
public class NotificacaoSubClasseMBean extends BaseMBean implements Serializable {

	private static final long serialVersionUID = -6221508156374095039L;
	private Logger logger = LoggerFactory.getLogger(NotificacaoSubClasseMBean.class);
	@Autowired
	private CoreMBean coreMBean;
	@Autowired
	private NotificacaoService notificacaoService;
	/**
	 * Result of the last search; each search replaces it rather than merging into it.
	 */
	private List<NotificacaoSubClasse> subClasseNotificacoes;
	/**
	 * Selected or edited sub-class: a blank instance after prepareAdd, the stored copy after edit,
	 * otherwise whatever the page set through the setter.
	 */
	private NotificacaoSubClasse subClasseNotificacao;
	/**
	 * Classes offered for choice in the form, loaded by prepareAdd and edit with a null filter.
	 */
	private List<NotificacaoClasse> classeNotificacao;
	/**
	 * Free-text filter passed unchanged to findNotificacoesSubclasse, together with the company
	 * id.
	 */
	private String desPesquisa;
	private String focus;
	
	public CoreMBean getCoreMBean() {
		return coreMBean;
	}


	public void setCoreMBean(CoreMBean coreMBean) {
		this.coreMBean = coreMBean;
	}


	public List<NotificacaoSubClasse> getSubClasseNotificacoes() {
		return subClasseNotificacoes;
	}


	public void setSubClasseNotificacoes(List<NotificacaoSubClasse> subClasseNotificacoes) {
		this.subClasseNotificacoes = subClasseNotificacoes;
	}


	public NotificacaoSubClasse getSubClasseNotificacao() {
		return subClasseNotificacao;
	}


	public void setSubClasseNotificacao(NotificacaoSubClasse subClasseNotificacao) {
		this.subClasseNotificacao = subClasseNotificacao;
	}


	public List<NotificacaoClasse> getClasseNotificacao() {
		return classeNotificacao;
	}


	public void setClasseNotificacao(List<NotificacaoClasse> classeNotificacao) {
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
		logger.debug("Inicializando subClasseNotificacaoMBean...");
	}
	
	public void search() {
		logger.debug("Search de sub classe notificaão");
		subClasseNotificacoes = notificacaoService.findNotificacoesSubclasse(coreMBean.getEmpresaUser().getId().getIdEmpresa(), desPesquisa);
		logger.debug("subClasseNotificacoes.size=" + subClasseNotificacoes.size());
	}
	
	public void save() {
		logger.debug("Save sub classe notificação");
		
		try {
			// The company id is overwritten on every save, so the record is tied to the current
			// user's company whatever the form held.
			this.subClasseNotificacao.setIdEmpresa(coreMBean.getEmpresaUser().getId().getIdEmpresa());
			// The user's login is passed to the service along with the entity.
			this.notificacaoService.saveNotificacaoSubclasse(this.subClasseNotificacao, this.coreMBean.getUsuario().getLogin());
			this.addFlashMessage("growl", "Salvando unidade", "Unidade de Medida salva com sucesso.");	
			// Runs only when the save did not throw, so the list is refreshed only after a
			// successful write.
			this.search();
		} catch (BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			this.addErrorMessage(null, "Erro salvando", bizExc);
		}
	}
	
	public void delete() {
		logger.debug("Delete sub classe notificação");

		if (this.subClasseNotificacao == null) {
			this.addErrorMessage(null, "Sub Classe", "Selecione uma sub classe para deletar.");
			return;
		}
		
		try {
			// Only the id of the selected item is sent; the service removes the record by that
			// key.
			this.notificacaoService.deleteNotificacaoSubclasse(this.subClasseNotificacao.getId());
			this.addFlashMessage("growl", "Excluindo sub classe", "sub classe notificação removida com sucesso.");	
			this.search();
		} catch (BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			this.addErrorMessage(null, "Erro", bizExc);
		}
	}

	public void prepareAdd() {
		logger.debug("PrepareAdd sub classe notificação");
		// A fresh instance drops any previous selection, so the form opens empty.
		this.subClasseNotificacao = new NotificacaoSubClasse();
		classeNotificacao = notificacaoService.findNotificacoesClasse(coreMBean.getEmpresaUser().getId().getIdEmpresa(), null);
	}
		
	
	public void edit() {
		logger.debug("edit sub classe notificação");
		if (this.subClasseNotificacao == null) {
			this.addErrorMessage(null, "Sub Classe", "Selecione uma sub classe para editar.");
			return;
		}
		
		try {
			// The class list is loaded before the sub-class so the form has its options when it
			// opens.
			this.classeNotificacao = this.notificacaoService.findNotificacoesClasse(coreMBean.getEmpresaUser().getId().getIdEmpresa(), null);
			// Replaces the row object chosen on the page with the service's copy fetched by id, so
			// editing starts from the stored values.
			this.subClasseNotificacao = this.notificacaoService.getNotificacaoSubclasseById(this.subClasseNotificacao.getId());
		} catch (BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			this.addErrorMessage(null, "Erro", bizExc);
		}
	}	

}
