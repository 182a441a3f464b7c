/*
 * Backs a JSF view that manages a company's dynamic forms and the fields inside them. search()
 * loads the company's forms through GedService, and save(), delete(), prepareAdd() and edit() work
 * on the shared formulario field. The item methods work on formularioItem inside the form held in
 * formulario, so edit() (or another way of setting formulario) must run before any item method,
 * since each of them reads formulario.getIdForm(). Service failures arrive as BusinessException
 * and become Faces error messages instead of propagating.
 */
package br.com.galmetec.gesconsys.actions.documentos;

import br.com.galmetec.gesconsys.actions.core.BaseMBean;
import br.com.galmetec.gesconsys.actions.core.CoreMBean;
import br.com.galmetec.gesconsys.business.services.CadastroService;
import br.com.galmetec.gesconsys.exceptions.BusinessException;
import br.com.galmetec.gesconsys.ged.beans.FormDinamico;
import br.com.galmetec.gesconsys.ged.beans.FormDinamicoItem;
import br.com.galmetec.gesconsys.ged.beans.FormDinamicoItemPK;
import br.com.galmetec.gesconsys.ged.business.GedService;

import jakarta.annotation.PostConstruct;
import jakarta.faces.view.ViewScoped;

import java.io.Serializable;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("formularioMBean")
@ViewScoped
public class FormularioMBean extends BaseMBean implements Serializable {

	private static final long serialVersionUID = -8643368168973585394L;

	private Logger logger = LoggerFactory.getLogger(FormularioMBean.class);
	
	@Autowired
	private CoreMBean coreMBean;

	@Autowired
	private CadastroService cadastroService;
	
	@Autowired
	private GedService gedService;
	
	/**
	 * Forms of the user's company shown in the view; replaced by search(), which save() and
	 * delete() also call after they succeed.
	 */
	private List<FormDinamico> formularios;
	/**
	 * Form selected or being edited: prepareAdd() replaces it with an empty one, and edit()
	 * replaces it with the stored copy.
	 */
	private FormDinamico formulario;
	/**
	 * Fields of the form in formulario; edit(), saveItem() and deleteItem() reload them from the
	 * service.
	 */
	private List<FormDinamicoItem> formularioItens;
	private FormDinamicoItem formularioItem;
	private String desPesquisa;
	private String focus;
	private Integer modalWidth;
	private Integer modalHeigth;
	/**
	 * Checkbox value for the item's Integer flag: editItem() turns 1 into true, and saveItem()
	 * turns true into 1 and false into 0. saveItem() unboxes it, so prepareAddItem() or editItem()
	 * must set it first.
	 */
	private Boolean obrigatorio;
	
	public CoreMBean getCoreMBean() {
		return coreMBean;
	}

	public void setCoreMBean(CoreMBean coreMBean) {
		this.coreMBean = coreMBean;
	}

	public List<FormDinamico> getFormularios() {
		return formularios;
	}

	public void setFormularios(List<FormDinamico> formularios) {
		this.formularios = formularios;
	}

	public FormDinamico getFormulario() {
		return formulario;
	}

	public void setFormulario(FormDinamico formulario) {
		this.formulario = formulario;
	}
	
	public List<FormDinamicoItem> getFormularioItens() {
		return formularioItens;
	}

	public void setFormularioItens(List<FormDinamicoItem> formularioItens) {
		this.formularioItens = formularioItens;
	}
	
	public FormDinamicoItem getFormularioItem() {
		return formularioItem;
	}

	public void setFormularioItem(FormDinamicoItem formularioItem) {
		this.formularioItem = formularioItem;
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

	public Integer getModalWidth() {
		return modalWidth;
	}

	public void setModalWidth(Integer modalWidth) {
		this.modalWidth = modalWidth;
	}

	public Integer getModalHeigth() {
		return modalHeigth;
	}

	public void setModalHeigth(Integer modalHeigth) {
		this.modalHeigth = modalHeigth;
	}

	public Boolean getObrigatorio() {
		return obrigatorio;
	}

	public void setObrigatorio(Boolean obrigatorio) {
		this.obrigatorio = obrigatorio;
	}



	@PostConstruct
	public void init() {
		logger.debug("Inicializando FormularioMBean...");
	}

	
	public void search() {
		logger.debug("Search de formulários");
		// Filters forms by the id of the company the logged-in user is bound to.
		formularios = gedService.findFormsDinamicos(coreMBean.getEmpresaUser().getId().getIdEmpresa());
		logger.debug("formularios.size="+formularios.size());
	}
	
	public void save() {
		logger.debug("Save formulário");
		try {
			// A null idEmpresa marks a form built by prepareAdd(), which gets the user's company
			// before saving; an existing form keeps the company it already has.
			if (formulario.getIdEmpresa()==null) {
				//salvando novo
				formulario.setIdEmpresa(coreMBean.getEmpresaUser().getId().getIdEmpresa());
			} 
			// On success the list is reloaded through search(); on BusinessException the message
			// is attached to client id msgAddForm and the list is left as it was.
			gedService.saveFormDinamico(formulario,coreMBean.getUsuario().getId());
			addFlashMessage("growl","Salvando formulário","Formulário salvo com sucesso.");
			search();
		} catch (BusinessException bizExc) {
			logger.error("BizExc",bizExc);
			addErrorMessage("msgAddForm", "Erro salvando",bizExc);
		}
	}
	
	public void delete() {
		logger.debug("Delete unidade de medida");
		// delete works by idForm alone, so a missing selection is stopped before the service call.
		if (formulario==null) {
			addErrorMessage(null, "Formulário", "Selecione um formulário para deletar.");
			return;
		}
		try {
			gedService.deleteFormDinamico(formulario.getIdForm());
			addFlashMessage("growl","Excluindo formulário","formulário removido com sucesso.");
			search();
		} catch (BusinessException bizExc) {
			logger.error("BizExc",bizExc);
			addErrorMessage(null, "Erro", bizExc);
		}
	}
	
	public void prepareAdd() {
		logger.debug("PrepareAdd formulário");
		formulario = new FormDinamico();
		// prepareAdd uses a small 450 by 125 size, while edit() and editItem() use 650 by 450; the
		// view reads these through the getters.
		modalWidth = 450;
		modalHeigth = 125;
	}
	
	public void edit() {
		logger.debug("edit formulário");
		// Expects formulario to hold the row picked in the view. No row, or a form without idForm,
		// counts as no selection, and the dialog stays closed.
		if (formulario==null || formulario.getIdForm()==null) {
			addErrorMessage(null, "Formulário", "Selecione um formulário para editar.");
			getFacesCtx().validationFailed();
			return;
		}
		try {
			modalWidth = 650;
			modalHeigth = 450;
			// Swaps the selected row for the copy stored under its id, then loads that form's
			// fields. The sizes are set before this, so they stay set even if loading throws.
			formulario = gedService.getFormDinamicoById(formulario.getIdForm());
			formularioItens = gedService.findCamposFormDinamico(formulario.getIdForm());
		} catch (BusinessException bizExc) {
			logger.error("BizExc",bizExc);
			addErrorMessage(null, "Erro", bizExc);
		}
	}
	
	public void prepareAddItem() {
		logger.debug("PrepareAdd formulário item");
		formularioItem = new FormDinamicoItem();
		// The key carries the form being edited; the DAO numbers the sequence on save.
		formularioItem.setId(new FormDinamicoItemPK());
		formularioItem.getId().setIdForm(formulario.getIdForm());
		// New fields start as optional, so the stored flag 0 and the checkbox value false agree.
		formularioItem.setObrigatorio(0);
		obrigatorio = false;
	}
	
	public void editItem() {
		logger.debug("edit formulário item");
		if (formulario==null) {
			addErrorMessage(null, "Formulário Item", "Selecione um formulário item para editar.");
			return;
		}
		try {
			modalWidth = 650;
			modalHeigth = 450;
			// Rereads the item by formulario's id plus the sequence of the row already set in
			// formularioItem, so formularioItem must hold the picked row's key before this runs.
			formularioItem = gedService.getFormDinamicoItemById(formulario.getIdForm(), formularioItem.getId().getSequencia());
			// Only the value 1 maps to checked; 0 or any other number shows as unchecked.
			obrigatorio = (formularioItem.getObrigatorio()==1);
		} catch (BusinessException bizExc) {
			logger.error("BizExc",bizExc);
			addErrorMessage(null, "Erro", bizExc);
		}
	}
	
	public void saveItem() {
		logger.debug("Save formulário item");
		try {
			
			// A checked box writes 1. An unchecked box writes 0.
			if (obrigatorio) {
				formularioItem.setObrigatorio(1);
			} else {
				formularioItem.setObrigatorio(0);
			}
			gedService.saveFormDinamicoItem(formularioItem,coreMBean.getUsuario().getId());
			addFlashMessage("growl","Salvando formulário","Formulário salvo com sucesso.");
			// The field list is reloaded from the service instead of being patched in memory.
			formularioItens = gedService.findCamposFormDinamico(formulario.getIdForm());		
		} catch (BusinessException bizExc) {
			logger.error("BizExc",bizExc);
			addErrorMessage(null, "Erro salvando",bizExc);
		}
	}
	
	public void deleteItem() {
		logger.debug("Delete formulário item");
		if (formularioItem==null) {
			addErrorMessage(null, "Formulário Item", "Selecione um formulário item para deletar.");
			return;
		}
		try {
			// Deletes by formulario's id and the item's sequence, so formulario must still hold
			// the parent form.
			gedService.deleteFormDinamicoItem(formulario.getIdForm(),formularioItem.getId().getSequencia());
			addFlashMessage("growl","Excluindo formulário item","formulário item removido com sucesso.");
			formularioItens = gedService.findCamposFormDinamico(formulario.getIdForm());
		} catch (BusinessException bizExc) {
			logger.error("BizExc",bizExc);
			addErrorMessage(null, "Erro", bizExc);
		}
	}
	
}
