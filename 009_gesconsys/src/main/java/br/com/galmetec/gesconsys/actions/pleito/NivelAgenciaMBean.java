/*
 * Spring-managed, view-scoped JSF bean for listing, editing and deleting NivelAgencia records of
 * the logged-in user's company. The company id is read from CoreMBean on every service call, so
 * each query and write is scoped to that company. search fills niveisAgencias from the desPesquisa
 * filter. initEdit builds or loads the record that save later persists before redirecting to the
 * list page, and delete removes a record named by a request parameter and then refreshes the list.
 */
package br.com.galmetec.gesconsys.actions.pleito;

import br.com.galmetec.gesconsys.actions.core.BaseMBean;
import br.com.galmetec.gesconsys.actions.core.CoreMBean;
import br.com.galmetec.gesconsys.beans.pleito.NivelAgencia;
import br.com.galmetec.gesconsys.business.services.PleitoService;
import br.com.galmetec.gesconsys.exceptions.BusinessException;

import jakarta.annotation.PostConstruct;
import jakarta.faces.context.FacesContext;
import jakarta.faces.view.ViewScoped;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("nivelAgenciaMBean")
@ViewScoped
public class NivelAgenciaMBean extends BaseMBean implements Serializable {
	private static final long serialVersionUID = -3627552359617548647L;

	private Logger logger = LoggerFactory.getLogger(NivelAgenciaMBean.class);

	@Autowired
	private PleitoService pleitoService;

	@Autowired
	private CoreMBean coreMBean;

	// Propriedades
	private String desPesquisa;
	/**
	 * Only the getter and setter use this field; initEdit and delete read the id from the request
	 * into a local variable instead.
	 */
	private Integer idNivelAgencia;

	// Classes
	private NivelAgencia nivelAgencia;
	private List<NivelAgencia> niveisAgencias;

	/**
	 * initEdit sets this to "descricao" so the page can tell which input gets focus.
	 */
	private String focus;

	public String getDesPesquisa() {
		return desPesquisa;
	}

	public void setDesPesquisa(String desPesquisa) {
		this.desPesquisa = desPesquisa;
	}

	/**
	 * Replaces niveisAgencias with the service result for the current company and the desPesquisa
	 * text.
	 */
	public void search() {
		Integer idEmpresa = coreMBean.getEmpresaUser().getId()
				.getIdEmpresa();
		this.niveisAgencias = pleitoService.findNiveisAgencia(idEmpresa,
				this.desPesquisa);
	}

	public String getFocus() {
		return focus;
	}

	public void setFocus(String focus) {
		this.focus = focus;
	}

	public Integer getIdNivelAgencia() {
		return idNivelAgencia;
	}

	public void setIdNivelAgencia(Integer idNivelAgencia) {
		this.idNivelAgencia = idNivelAgencia;
	}

	public NivelAgencia getNivelAgencia() {
		return nivelAgencia;
	}

	public void setNivelAgencia(NivelAgencia nivelAgencia) {
		this.nivelAgencia = nivelAgencia;
	}

	public List<NivelAgencia> getNiveisAgencias() {
		return niveisAgencias;
	}

	public void setNiveisAgencias(List<NivelAgencia> niveisAgencias) {
		this.niveisAgencias = niveisAgencias;
	}

	@PostConstruct
	public void init() {
		logger.debug("Iniciando niveisAgenciaMBean...");
	}

	public void initEdit() {
		try {
			logger.debug("iniciando nivelAgencia...");

			Map<String, String> params = getFacesCtx()
					.getExternalContext().getRequestParameterMap();

			this.setFocus("descricao");

			Integer idNivelAgencia = null;
			// With no idNivelAgencia parameter the id stays null and the form opens on a new
			// record; with idNivelAgencia=7, record 7 of the user's company is loaded. A
			// non-numeric value throws NumberFormatException, which the BusinessException catch
			// does not handle.
			if (params.containsKey("idNivelAgencia"))
				idNivelAgencia = Integer
						.valueOf(params.get("idNivelAgencia"));

			Integer idEmpresa = coreMBean.getEmpresaUser().getId()
					.getIdEmpresa();

			// The empty instance is assigned first, so it remains in place when no id is given or
			// when the lookup throws.
			this.nivelAgencia = new NivelAgencia();
			if (idNivelAgencia != null)
				this.nivelAgencia = pleitoService.getNivelAgenciaById(
						idNivelAgencia, idEmpresa);
		} catch (BusinessException bizExc) {
			logger.error("EJBExc", bizExc);
			this.addErrorMessage(null, "Erro buscando", bizExc);
		}
	}

	public String save() {
		try {
			// Overwrites the company id with the session user's company before saving, which needs
			// nivelAgencia and its id to be set, as initEdit does in this view.
			this.nivelAgencia.getId()
					.setIdEmpresa(
							coreMBean.getEmpresaUser().getId()
									.getIdEmpresa());

			pleitoService.saveNivelAgencia(nivelAgencia, coreMBean
					.getUsuario().getId());
			addFlashMessage("growl", "Salvando Nivel Agência",
					"Niveis da Agência salvo com sucesso.");
		} catch (BusinessException bizExc) {
			logger.error("EJBExc", bizExc);
			this.addErrorMessage(null, "Erro salvando", bizExc);
			// Null keeps the user on the same view so the error message shows.
			return null;
		}
		// Runs after a successful save. The list page is then reached by redirect.
		search();
		return "/pages/cadastros/niveisAgencia.xhtml?faces-redirect=true";
	}

	public String cancel() {
		// Leaves without saving, by plain navigation rather than redirect.
		return "/pages/cadastros/niveisAgencia.faces";
	}

	public void delete() {
		Map<String, String> params = FacesContext
				.getCurrentInstance().getExternalContext()
				.getRequestParameterMap();

		Integer idNivelAgencia = Integer.valueOf(params
				.get("idNivelAgencia"));
		Integer idEmpresa = coreMBean.getEmpresaUser().getId()
				.getIdEmpresa();

		if (idNivelAgencia != null) {
			pleitoService.deleteNivelAgencia(idNivelAgencia,
					idEmpresa);
			addFlashMessage("growl", "Excluindo Niveis de Agência",
					"Niveis de Agência removido com sucesso.");
			// Reloads the list so the removed row no longer appears.
			this.search();
		}
	}
}
