/*
 * Backs the notification-group screens for the logged-in user's company. init captures the company
 * id once, and both new groups and search use it. initEdit either loads the group named by the
 * request parameter idGrupo or creates an empty one for the company. save and cancel return a
 * redirect outcome to the group list, delete removes the group named by idGrupo and refreshes the
 * list, and search filters groups by description.
 */
package br.com.galmetec.gesconsys.actions.correspondencia;

import br.com.galmetec.gesconsys.actions.core.BaseMBean;
import br.com.galmetec.gesconsys.actions.core.CoreMBean;
import br.com.galmetec.gesconsys.beans.notificacoes.NotificacaoGrupo;
import br.com.galmetec.gesconsys.business.services.NotificacaoService;
import br.com.galmetec.gesconsys.exceptions.BusinessException;

import jakarta.annotation.PostConstruct;
import jakarta.faces.view.ViewScoped;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("notificacaoGrupoMBean")
@ViewScoped
public class NotificacaoGrupoMBean extends BaseMBean implements Serializable {
	private static final long serialVersionUID = 1692328269232530932L;

	private Logger logger = LoggerFactory.getLogger(NotificacaoGrupoMBean.class);

	@Autowired
	private NotificacaoService notificacaoService;

	@Autowired
	private CoreMBean coreMBean;

	private NotificacaoGrupo grupo;
	private List<NotificacaoGrupo> grupos;

	private String desPesquisa;
	/**
	 * Fixed at init for the life of the view.
	 */
	private Integer idEmpresa;

	public NotificacaoGrupo getGrupo() {
		return grupo;
	}

	public void setGrupo(NotificacaoGrupo grupo) {
		this.grupo = grupo;
	}

	public List<NotificacaoGrupo> getGrupos() {
		return grupos;
	}

	public void setGrupos(List<NotificacaoGrupo> grupos) {
		this.grupos = grupos;
	}

	public String getDesPesquisa() {
		return desPesquisa;
	}

	public void setDesPesquisa(String desPesquisa) {
		this.desPesquisa = desPesquisa;
	}

	@PostConstruct
	public void init() {
		logger.debug("Iniciando notificacaoGrupoMBean...");
		idEmpresa = coreMBean.getEmpresaUser().getId().getIdEmpresa();
	}

	/**
	 * A present idGrupo means editing, so the group is fetched. Its absence means creating.
	 */
	public void initEdit() {
		logger.debug("Iniciando notificacaoGrupoMBean(edit)...");

		Map<String, String> params = getFacesCtx().getExternalContext().getRequestParameterMap();
		Integer idGrupo = null;

		if (params.containsKey("idGrupo")) {
			idGrupo = Integer.valueOf(params.get("idGrupo"));
			grupo = notificacaoService.getGrupoById(idGrupo);

		} else {
			grupo = new NotificacaoGrupo();
			grupo.setIdEmpresa(idEmpresa);
		}
	}

	/**
	 * Returns a redirect outcome to the list page on success. Returns null after a
	 * BusinessException, which keeps the user on the form with the error.
	 */
	public String save() {
		logger.debug("Iniciando salvar grupo...");

		try {
			notificacaoService.saveGrupo(grupo, coreMBean.getUsuario().getLogin());
			return "/pages/cadastros/notificacoesGrupo.faces?faces-redirect=true";

		} catch (BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			addErrorMessage(null, "Erro salvando", bizExc);
		}

		return null;
	}

	public String cancel() {
		return "/pages/cadastros/notificacoesGrupo.faces?faces-redirect=true";
	}

	/**
	 * Does nothing when idGrupo is absent from the request. After a successful delete the list is
	 * refreshed so the removed group disappears.
	 */
	public void delete() {
		Map<String, String> params = getFacesCtx().getExternalContext().getRequestParameterMap();
		Integer idGrupo = null;

		if (params.containsKey("idGrupo")) {
			idGrupo = Integer.valueOf(params.get("idGrupo"));
		}

		if (idGrupo != null) {
			try {
				notificacaoService.deleteGrupo(idGrupo);
				addFlashMessage("growl", "Excluindo grupo", "Grupo removido com sucesso.");
				search();

			} catch (BusinessException bizExc) {
				logger.error("BizExc", bizExc);
				addErrorMessage(null, "Exclusão", bizExc);
			}
		}
	}

	/**
	 * On BusinessException the previous list is kept and an error message is shown.
	 */
	public void search() {
		try {
			grupos = notificacaoService.findGrupos(idEmpresa, desPesquisa);

			logger.debug("grupos.size=" + grupos.size());

		} catch (BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			addErrorMessage(null, "Erro", bizExc);
		}
	}

}
