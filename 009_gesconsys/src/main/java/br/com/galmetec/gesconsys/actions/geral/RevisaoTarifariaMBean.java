/*
 * Manages the list and edit form for RevisaoTarifaria records in a view-scoped JSF page, with
 * cadastroService doing the persistence. Records are keyed by an idEmpresa and idRevisao pair:
 * initEdit and delete read both from request parameters. search always filters by the current
 * user's empresa together with desPesquisa. A successful save or delete reloads the list through
 * search.
 */
package br.com.galmetec.gesconsys.actions.geral;

import br.com.galmetec.gesconsys.actions.core.BaseMBean;
import br.com.galmetec.gesconsys.actions.core.CoreMBean;
import br.com.galmetec.gesconsys.beans.geral.RevisaoTarifaria;
import br.com.galmetec.gesconsys.business.services.CadastroService;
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

@Component("revisaoTarifariaMBean")
@ViewScoped
public class RevisaoTarifariaMBean extends BaseMBean implements Serializable {

	private static final long serialVersionUID = 3706594834921915900L;

	private Logger logger = LoggerFactory.getLogger(RevisaoTarifariaMBean.class);

	@Autowired
	private CadastroService cadastroService;

	@Autowired
	private CoreMBean coreMBean;

	private List<RevisaoTarifaria> revisoes;
	private Integer idRevisao;
	private String desPesquisa;
	private RevisaoTarifaria revisao;

	public List<RevisaoTarifaria> getRevisoes() {
		return revisoes;
	}

	public void setRevisoes(List<RevisaoTarifaria> revisoes) {
		this.revisoes = revisoes;
	}

	public Integer getIdRevisao() {
		return idRevisao;
	}

	public void setIdRevisao(Integer idRevisao) {
		this.idRevisao = idRevisao;
	}

	public String getDesPesquisa() {
		return desPesquisa;
	}

	public void setDesPesquisa(String desPesquisa) {
		this.desPesquisa = desPesquisa;
	}

	public RevisaoTarifaria getRevisao() {
		return revisao;
	}

	public void setRevisao(RevisaoTarifaria revisao) {
		this.revisao = revisao;
	}

	/**
	 * Saves with the user's id. Returning null on BusinessException keeps the user on the same
	 * view with the entered data instead of redirecting to the list.
	 */
	public String save() {
		try {
			cadastroService.saveRevisaoTarifaria(revisao, coreMBean.getUsuario().getId());
			addFlashMessage("growl", "Salvando revisão", "Revisão tarifária salva com sucesso.");
		} catch (BusinessException ejbExc) {
			logger.error("EJBExc", ejbExc);
			addErrorMessage(null, "Erro salvando", ejbExc);
			return null;
		}
		search();
		return "/pages/cadastros/revisoesTarifarias.xhtml?faces-redirect=true";
	}

	public String cancel() {
		return "/pages/cadastros/revisoesTarifarias.xhtml?faces-redirect=true";
	}

	public void delete() {
		Map<String, String> params = getFacesCtx().getExternalContext().getRequestParameterMap();
		Integer idEmpresa = Integer.valueOf(params.get("idEmpresa"));
		Integer idRevisao = Integer.valueOf(params.get("idRevisao"));
		if (idEmpresa == null || idRevisao == null)
			return;
		// The message and list refresh happen only when deleteRevisaoTarifaria returns true. A
		// false result leaves the page unchanged and shows no message.
		if (cadastroService.deleteRevisaoTarifaria(idEmpresa, idRevisao)) {
			addFlashMessage("growl", "Excluindo revisão", "Revisão tarifária removida com sucesso.");
			search();
		}
	}

	public void search() {
		try {
			// The empresa comes from the composite id of the user's EmpresaUser, so results are
			// limited to that empresa, and the third argument is always passed as false.
			this.revisoes = cadastroService.findRevisoesTarifarias(coreMBean.getEmpresaUser().getId().getIdEmpresa(),
					desPesquisa, false);
			logger.debug("revisoes.size=" + revisoes.size());
		} catch (BusinessException bizExc) {
			logger.error("EJBExc", bizExc);
			addErrorMessage(null, "Erro buscando", bizExc);
		}
	}

	@PostConstruct
	public void init() {
		logger.debug("Inicializando RevisaoTarifariaMBean...");
	}

	public void initEdit() {
		logger.debug("Iniciando initEdit...");
		Map<String, String> params = getFacesCtx().getExternalContext().getRequestParameterMap();
		Integer idEmpresa = null;
		Integer idRevisao = null;
		// Both parameters are optional. Only idRevisao decides between loading and creating, so
		// idEmpresa is passed on as sent, possibly null.
		if (params.containsKey("idEmpresa"))
			idEmpresa = Integer.valueOf(params.get("idEmpresa"));
		if (params.containsKey("idRevisao"))
			idRevisao = Integer.valueOf(params.get("idRevisao"));
		// This fresh instance stays in place as the fallback when loading throws
		// BusinessException.
		revisao = new RevisaoTarifaria();
		try {
			if (idRevisao != null)
				revisao = cadastroService.getRevisaoTarifariaById(idEmpresa, idRevisao);
			else
				revisao.getId().setIdEmpresa(coreMBean.getEmpresaUser().getId().getIdEmpresa());
		} catch (BusinessException bizExc) {
			logger.error("EJBExc", bizExc);
			addErrorMessage(null, "Erro editando", bizExc);
		}
	}

}
