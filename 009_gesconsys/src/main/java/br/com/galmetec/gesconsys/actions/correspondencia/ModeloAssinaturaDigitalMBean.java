/*
 * A view-scoped bean that manages digital-signature templates for the logged user's company.
 * initEdit loads the list, and prepareAdd or prepareEdit sets the template being worked on.
 * handleAddItem and handleRemoveItem change that template's item list in memory only; save then
 * sends the whole template to the service. After a successful save or delete the list is reloaded,
 * and a BusinessException is shown as an error message.
 */
package br.com.galmetec.gesconsys.actions.correspondencia;

import br.com.galmetec.gesconsys.actions.core.BaseMBean;
import br.com.galmetec.gesconsys.actions.core.CoreMBean;
import br.com.galmetec.gesconsys.beans.correspondencia.ModeloAssinatura;
import br.com.galmetec.gesconsys.beans.correspondencia.ModeloAssinaturaItem;
import br.com.galmetec.gesconsys.business.services.CorrespondenciaService;
import br.com.galmetec.gesconsys.exceptions.BusinessException;

import jakarta.annotation.PostConstruct;
import jakarta.faces.view.ViewScoped;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("modeloAssinaturaMBean")
@ViewScoped
public class ModeloAssinaturaDigitalMBean extends BaseMBean implements Serializable {

	private static final long serialVersionUID = -7571377435137036326L;
	private Logger logger = LoggerFactory.getLogger(ModeloAssinaturaDigitalMBean.class);
	
	@Autowired
	private CoreMBean coreMBean;
	
	@Autowired
	private CorrespondenciaService correspondenciaService;
	

	private List<ModeloAssinatura> modelos;

	/**
	 * Template being created or edited; set from the view through the setter or by prepareAdd and
	 * prepareEdit.
	 */
	private ModeloAssinatura modeloAssinatura;
	/**
	 * Item selected in the view, or created by prepareAddItem, for the next add or remove.
	 */
	private ModeloAssinaturaItem itemModeloAssinatura;
	/**
	 * After handleAddItem this points to the very same list object held by modeloAssinatura.
	 */
	private List<ModeloAssinaturaItem> itens;

	public List<ModeloAssinatura> getModelos() {
		return modelos;
	}

	public void setModelos(List<ModeloAssinatura> modelos) {
		this.modelos = modelos;
	}

	public ModeloAssinatura getModeloAssinatura() {
		return modeloAssinatura;
	}

	public void setModeloAssinatura(ModeloAssinatura modeloAssinatura) {
		this.modeloAssinatura = modeloAssinatura;
	}

	public ModeloAssinaturaItem getItemModeloAssinatura() {
		return itemModeloAssinatura;
	}

	public void setItemModeloAssinatura(ModeloAssinaturaItem itemModeloAssinatura) {
		this.itemModeloAssinatura = itemModeloAssinatura;
	}

	public List<ModeloAssinaturaItem> getItens() {
		return itens;
	}

	public void setItens(List<ModeloAssinaturaItem> itens) {
		this.itens = itens;
	}

	/**
	 * Only logs; the data is loaded later by initEdit.
	 */
	@PostConstruct
	public void init() {
		logger.debug("Inicializando modeloAssinaturaMBean...");
	}

	public void initEdit() {
		logger.debug("Iniciando modeloAssinaturaMBean (edit)...");
		modelos = correspondenciaService.findModelosAssinatura(coreMBean.getEmpresaUser().getId().getIdEmpresa());
	}

	/**
	 * Passes the logged user's id to the service; on success the template list is reloaded so the
	 * table shows the change.
	 */
	public void save() {
		logger.debug("Save modeloAssinaturaDigital");
		try {
			correspondenciaService.saveModeloAssinatura(modeloAssinatura, coreMBean.getUsuario().getId());
			this.addFlashMessage("growl", "Salvando", "Modelo de Assinatura digital salva com sucesso.");
			this.initEdit();
		} catch (BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			this.addErrorMessage(null, "Erro salvando", bizExc);
		}
	}

	/**
	 * Needs a selected template, and deletes it by its id.
	 */
	public void delete() {
		logger.debug("Delete assinatura digital");
		if (modeloAssinatura == null) {
			this.addErrorMessage(null, "Erro", "Selecione um modelo de assinatura para excluir.");
			return;
		}
		try {
			correspondenciaService.deleteModeloAssinatura(modeloAssinatura.getId());
			this.addFlashMessage("growl", "Exclusão", "Modelo de Assinatura digital excluída.");
			this.initEdit();
		} catch (BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			this.addErrorMessage(null, "Erro", bizExc);
		}
	}

	/**
	 * The new template is bound to the user's company up front. The selected item is cleared so a
	 * previous item does not carry over.
	 */
	public void prepareAdd() {
		logger.debug("PrepareAdd assinatura digital");
		modeloAssinatura = new ModeloAssinatura();
		modeloAssinatura.setIdEmpresa(this.coreMBean.getEmpresaUser().getId().getIdEmpresa());
		this.itemModeloAssinatura = null;
	}

	/**
	 * Replaces the selection with the template fetched by its id. If nothing is found,
	 * modeloAssinatura becomes null and an error message is shown.
	 */
	public void prepareEdit() {
		logger.debug("PrepareEdit assinatura digital");
		if (modeloAssinatura == null) {
			this.addErrorMessage(null, "Assinatura Digital", "Selecione um modelo de assinatura.");
			return;
		}
		try {
			this.modeloAssinatura = correspondenciaService.getModeloAssinaturaById(modeloAssinatura.getId());
			if (modeloAssinatura == null) {
				this.addErrorMessage(null, "Modelo assinatura", "Modelo de assinatura não foi encontrado.");
			}
		} catch (BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			this.addErrorMessage(null, "Erro", bizExc);
		}
	}

	public void prepareAddItem() {
		logger.debug("prepareAddItem...");
		this.itemModeloAssinatura = new ModeloAssinaturaItem();
	}

	/**
	 * Only checks that an item is selected; the item itself is edited in place.
	 */
	public void prepareEditItem() {
		logger.debug("prepareEditItem...");
		if (itemModeloAssinatura == null) {
			this.addErrorMessage(null, "Assinatura Digital", "Selecione um item de modelo da assinatura.");
			return;
		}
	}

	/**
	 * Expects modeloAssinatura to have been set by prepareAdd or prepareEdit. A missing item list
	 * is created and attached to the template so later reads see the same list.
	 */
	public void handleAddItem() {
		logger.debug("handleAddItem...");
		if (itemModeloAssinatura == null) {
			this.addErrorMessage(null, "Assinatura Digital", "Selecione um item de modelo da assinatura.");
			return;
		}
		try {

			this.itens = this.modeloAssinatura.getItens();
			if (itens == null) {
				itens = new ArrayList<ModeloAssinaturaItem>();
				modeloAssinatura.setItens(itens);
			}
			ModeloAssinaturaItem item = itemModeloAssinatura;
			// An order is computed only when the order or the sequence is missing. Existing items
			// with a null order are skipped; orders 1 and 3 give the new item 4, and an empty list
			// gives 1. An order that is already set is kept as it is.
			if (item.getOrdem() == null || item.getId().getSequencia() == null) {
				int maxOrdem = 0;
				if (modeloAssinatura.getItens() != null) {
					for (ModeloAssinaturaItem ite : modeloAssinatura.getItens()) {
						if (ite.getOrdem() != null) {
							if (maxOrdem < ite.getOrdem()) {
								maxOrdem = ite.getOrdem();
							}
						}
					}
				}
				// sem ordem definida: assume a próxima após a maior existente
				if (item.getOrdem() == null) {
					maxOrdem++;
					item.setOrdem(maxOrdem);
				}
			}

			// Adds the selected object itself, so prepareAddItem must create a fresh item before
			// the next add.
			itens.add(item);

			logger.debug("itens" + itens.size());
		} catch (BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			this.addErrorMessage(null, "Erro", bizExc);
		}
	}
	
	/**
	 * Finds the first item whose order equals the selected item's order, so with duplicate orders
	 * only the first one is removed. Removal happens after the loop, which avoids changing the
	 * list while it is being iterated.
	 */
	public void handleRemoveItem() {
		logger.debug("handleAddItem...");
		if (this.modeloAssinatura == null || itemModeloAssinatura == null) {
			this.addErrorMessage(null, "Assinatura Digital", "Selecione um item de modelo da assinatura.");
			return;
		}
		// -1 means no match, which leaves the list unchanged.
		int idxLoop = -1;
		int idxIte = 0;
		for (ModeloAssinaturaItem ite : this.modeloAssinatura.getItens()) {
			if (ite.getOrdem().equals(itemModeloAssinatura.getOrdem())) {
				idxLoop = idxIte;
				break;
			}
			idxIte++;
		}
		if (idxLoop >= 0) {
			this.modeloAssinatura.getItens().remove(idxLoop);
		}
	}

}
