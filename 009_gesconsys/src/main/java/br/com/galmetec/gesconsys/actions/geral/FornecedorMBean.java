/*
 * Drives a view-scoped supplier maintenance page. search fills the list from the description
 * filter, and prepareAdd or edit set the supplier being worked on. save and delete call the
 * service and then rerun search so the list shows the change. popupHeight is 400 for a new
 * supplier and 420 after an edit or save error; the view reads it to size its popup.
 */
package br.com.galmetec.gesconsys.actions.geral;

import br.com.galmetec.gesconsys.actions.core.BaseMBean;
import br.com.galmetec.gesconsys.actions.core.CoreMBean;
import br.com.galmetec.gesconsys.beans.geral.Cidade;
import br.com.galmetec.gesconsys.beans.shared.Fornecedor;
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

@Component("fornecedorMBean")
@ViewScoped
public class FornecedorMBean extends BaseMBean implements Serializable {
	private static final long serialVersionUID = 3068003758461220569L;

	private Logger logger = LoggerFactory.getLogger(FornecedorMBean.class);
	
	@Autowired
	private CadastroService cadastroService;
	
	@Autowired
	private CoreMBean coreMBean;
	
	/**
	 * Result of the last search; null until search first runs.
	 */
	private List<Fornecedor> fornecedores;
	private String desPesquisa;
	private Fornecedor	fornecedor;
	private List<Cidade> cidades;
		
	private Integer popupHeight;
	
	public void setCoreMBean(CoreMBean coreMBean) {
		this.coreMBean = coreMBean;
	}

	public List<Fornecedor> getFornecedores() {
		return fornecedores;
	}

	public void setFornecedores(List<Fornecedor> fornecedores) {
		this.fornecedores = fornecedores;
	}

	public String getDesPesquisa() {
		return desPesquisa;
	}

	public void setDesPesquisa(String desPesquisa) {
		this.desPesquisa = desPesquisa;
	}

	public Fornecedor getFornecedor() {
		return fornecedor;
	}

	public void setFornecedor(Fornecedor fornecedor) {
		this.fornecedor = fornecedor;
	}

	public List<Cidade> getCidades() {
		return cidades;
	}

	public void setCidades(List<Cidade> cidades) {
		this.cidades = cidades;
	}
	
	public Integer getPopupHeight() {
		return popupHeight;
	}

	public void setPopupHeight(Integer popupHeight) {
		this.popupHeight = popupHeight;
	}

	@PostConstruct
	public void init() {
		logger.debug("Inicializando fornecedorMBean...");
		// Cities are loaded once per view instance, with both filters null.
		this.cidades = cadastroService.findCidades(null, null);
	}
	
	public void prepareAdd() {
		logger.debug("PrepareAdd fornecedor...");
		this.fornecedor = new Fornecedor();
		this.popupHeight = 400;
	}
	
	/**
	 * Requires a supplier chosen in the view. It is reloaded by id so the form edits the stored
	 * record instead of the list row; on failure the selection stays as it was.
	 */
	public void edit() {
		logger.debug("edit fornecedor");
		
		if (this.fornecedor == null) {
			addErrorMessage(null, "Fornecedor", "Selecione um fornecedor para editar.");
			return;
		} 
		
		try {
			this.fornecedor = cadastroService.getFornecedorById(this.fornecedor.getId());			
		} catch (BusinessException bizExc) {
			popupHeight = 420;
			addErrorMessage(null, "Erro", bizExc);
			return;
		}
				
	}
	
	public void save() {
		logger.debug("save fornecedor...");
		
		try {
			// Saved under the current user's id. On success a flash message is queued and the list
			// is refreshed. On failure the message targets "addFornecedorMsg" so it can show
			// inside the popup.
			this.cadastroService.saveFornecedor(this.fornecedor, coreMBean.getUsuario().getId());
			addFlashMessage("growl", "Salvando fornecedor", "Fornecedor salvo com sucesso.");
			search();		
		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			popupHeight = 420;
			addErrorMessage("addFornecedorMsg", "Erro salvando", bizExc);
		}
		
	}
	
	public void delete() {
		logger.debug("Delete fornecedor");
	
		if (this.fornecedor == null) {
			addErrorMessage(null, "Fornecedor", "Selecione um fornecedor para deletar.");
			return;
		} 
		
		this.cadastroService.deleteFornecedor(this.fornecedor.getId());
		addFlashMessage("growl", "Excluindo fornecedor", "Fornecedor removido com sucesso.");
		search();
	}
	
	public void search() {
		logger.debug("search fornecedores...");
		
		try {
			// A null or empty desPesquisa is passed on as is; the service decides what that filter
			// means.
			this.fornecedores = this.cadastroService.findFornecedores(this.desPesquisa, null);
			logger.debug("fornecedores.size=" + fornecedores.size());			
		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Erro salvando", bizExc);
		}
		
	}

	
	/**
	 * faces-redirect=true makes the browser load a new request, which starts a new view and so a
	 * new instance of this view-scoped bean.
	 */
	public String cancel() {
	   return "/pages/cadastros/fornecedores.xhtml?faces-redirect=true";
	}
	
}
