/*
 * A view-scoped backing bean that edits a hierarchy of PER structures for the logged-in user's
 * company and shows it as a PrimeFaces tree. initView loads the top-level items and resets the
 * selection. Choosing a top-level item rebuilds the tree by hanging each structure from the
 * service under the node of its parent. Save, delete and open-item actions call CadastroService
 * and then reload the list or the tree. The prepare methods read idEmpresa and idEstrutura request
 * parameters to set up estruturaPer before a dialog submits, while the contract filters and obra
 * lookup fill itensPrincipais and lovObra.
 */
package br.com.galmetec.gesconsys.actions.per;

import br.com.galmetec.gesconsys.actions.core.BaseMBean;
import br.com.galmetec.gesconsys.actions.core.CoreMBean;
import br.com.galmetec.gesconsys.beans.core.KeyValue;
import br.com.galmetec.gesconsys.beans.geral.EstruturaPer;
import br.com.galmetec.gesconsys.beans.geral.TipoEstruturaPer;
import br.com.galmetec.gesconsys.beans.shared.Obra;
import br.com.galmetec.gesconsys.business.services.CadastroService;
import br.com.galmetec.gesconsys.exceptions.BusinessException;
import br.com.galmetec.gesconsys.faces.models.EstruturaPerTreeNode;

import jakarta.annotation.PostConstruct;
import jakarta.faces.view.ViewScoped;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.primefaces.model.TreeNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Data
@Component("estruturaPerMBean")
@ViewScoped
@NoArgsConstructor
public class EstruturaPerMBean extends BaseMBean implements Serializable {
	private static final long serialVersionUID = 1515150754941762913L;

	private Logger logger = LoggerFactory.getLogger(EstruturaPerMBean.class);

	@Autowired
	private CadastroService cadastroService;
	@Autowired
	private CoreMBean coreMBean;
	
	/**
	 * Every structure fetched in the last tree rebuild, whatever top-level item it belongs to.
	 */
	private List<EstruturaPer> estruturasPer;
	private EstruturaPer estruturaPer;
	/**
	 * Top-level items offered for selection; replaced by initView and the contract filters, and
	 * searched by refreshTreeView to find the chosen one.
	 */
	private List<EstruturaPer> itensPrincipais;
	/**
	 * Id of the chosen top-level item; while null the rebuilt tree has only its root.
	 */
	private Integer idEstrutura;
	private Integer idEmpresa;
	private TreeNode arvore;
	/**
	 * Rebuilt on every refresh; the chosen top-level item and its descendants hang below it.
	 */
	private TreeNode root;
	/**
	 * Passed unchanged to deleteEstruturaPer together with the key set by prepareDelete.
	 */
	private String itemPerExcluido;
	/**
	 * Id and description of the chosen obra; reset by prepareAdd and filled by internalSelectObra.
	 */
	private KeyValue lovObra;
	private List<Obra> obras;
	private Obra obra;
	/**
	 * Compared with ITEM_PER, CONTRATO and NAO_SELECIONADO to decide how itensPrincipais is
	 * reloaded.
	 */
	private String tipoContrato;
	/**
	 * Filter used only while tipoContrato is ITEM_PER; any other type clears it.
	 */
	private Integer volumeContrato;
	private TipoEstruturaPer tipoEstruturaPer;
    
    public TipoEstruturaPer[] getTipoEstruturaPer() {
    	return TipoEstruturaPer.values();
    }
	
	@PostConstruct
	public void init() {
		logger.debug("Instanciando EstruturaPerMBean...");
	}	
	
	/**
	 * Sets idEmpresa, which the contract filters also use, and clears idEstrutura, so the tree
	 * stays empty until a top-level item is chosen.
	 */
	public void initView() {
		logger.debug("InitView EstruturaPer...");
		
		try {
			idEmpresa = coreMBean.getEmpresaUser().getId().getIdEmpresa();
			
			itensPrincipais = cadastroService.findItensPrincipaisPer(idEmpresa, null, true);
			
			idEstrutura = null;
			
			refreshTreeView();
		}
		catch (BusinessException bizExc) {
			logger.error("EJBExc", bizExc);
			addErrorMessage(null, "Erro buscando estruturas", bizExc);
		}
	}	
	
	/**
	 * A null selection leaves the current tree untouched rather than clearing it.
	 */
	public void handleSelectItemPrincipal() {
		logger.debug("Selecionando item principal=" + idEstrutura);
		
		if (idEstrutura == null) {
			return;
		}
		
		refreshTreeView();
	}
	
	/**
	 * Returning null keeps JSF on the same view; after a successful save initView reloads the
	 * top-level items and clears the selection, so the tree comes back empty.
	 */
	public String save() {
		try {
			cadastroService.saveEstruturaPer(estruturaPer, coreMBean.getUsuario().getId());
			
			addFlashMessage("growl", "Salvando estrutura", "Estrutura salva com sucesso.");
			
			initView();
		}
		catch (BusinessException bizExc) {
			logger.error("EJBExc", bizExc);
			addErrorMessage(null, "Erro salvando", bizExc);
		}
		
		return null;
	}
	
	/**
	 * The tree is rebuilt after a successful delete, after a failed one, and when nothing was
	 * prepared.
	 */
	public void delete() {
		if (estruturaPer != null) {
			try {
				cadastroService.deleteEstruturaPer(estruturaPer.getId().getIdEmpresa(), 
						estruturaPer.getId().getIdEstrutura(), itemPerExcluido, 
						coreMBean.getUsuario().getId());
				
				addFlashMessage("growl", "Excluindo estrutura", "Estrutura removida com sucesso.");
			}
			catch (BusinessException ejbExc) {
				logger.error("EJBExc", ejbExc);
				addErrorMessage(null, "Erro excluindo", ejbExc);
			}
		}
		
		refreshTreeView();
	}
	
	/**
	 * Only the company part of the new key is filled here.
	 */
	public void prepareAdd() {
		logger.debug("Adicionando estrutura do PER...");
		
		estruturaPer = new EstruturaPer();
		
		lovObra = null;
		
		estruturaPer.getId().setIdEmpresa(coreMBean.getEmpresaUser().getId().getIdEmpresa());
	}
	
	/**
	 * Both request parameters must be present, otherwise estruturaPer keeps its previous value;
	 * trimming turns a padded type such as 'X  ' into 'X'.
	 */
	public void prepareEdit() {	
		Map<String, String> params = getFacesCtx().getExternalContext().getRequestParameterMap();
		
		Integer idEmpresa = null;
		Integer idEstrutura = null;
		
		if (params.containsKey("idEmpresa")) {
			idEmpresa = Integer.valueOf(params.get("idEmpresa"));
		}
		
		if (params.containsKey("idEstrutura")) {
			idEstrutura = Integer.valueOf(params.get("idEstrutura"));
		}
		
		if ((idEmpresa != null) && (idEstrutura != null)) {
			try {
				estruturaPer = cadastroService.getEstruturaPerById(idEmpresa, idEstrutura);
				estruturaPer.setTipoEstrutura(estruturaPer.getTipoEstrutura().trim());
			}
			catch (BusinessException bizExc) {
				logger.error("EJBExc", bizExc);
				addErrorMessage(null, "Erro buscando estrutura", bizExc);
			}
		}
	}

	/**
	 * Unlike save, only the tree is rebuilt, so the chosen top-level item stays open.
	 */
	public String saveItemAberto() {
		try {
			cadastroService.saveEstruturaPer(estruturaPer, coreMBean.getUsuario().getId());
			
			addFlashMessage("growl", "Salvando item aberto", "Item aberto salvo com sucesso.");
			
			refreshTreeView();
		}
		catch (BusinessException bizExc) {
			logger.error("EJBExc", bizExc);
			addErrorMessage(null, "Erro salvando", bizExc);
		}
		
		return null;
	}
	
	/**
	 * The new child copies the parent's company, type and item and stores the parent id, which
	 * refreshTreeView uses to place it under that parent.
	 */
	public void prepareAddItemAberto() {
		logger.debug("Adicionando item aberto...");
		
		Map<String, String> params = getFacesCtx().getExternalContext().getRequestParameterMap();
		
		Integer idEmpresa = null;
		Integer idEstrutura = null;
		
		if (params.containsKey("idEmpresa")) {
			idEmpresa = Integer.valueOf(params.get("idEmpresa"));
		}
		
		if (params.containsKey("idEstrutura")) {
			idEstrutura = Integer.valueOf(params.get("idEstrutura"));
		}
		
		EstruturaPer estruturaPai = cadastroService.getEstruturaPerById(idEmpresa, idEstrutura);
		
		if ((idEmpresa == null) || (idEstrutura == null) || (estruturaPai == null)) {
			addErrorMessage(null, "Erro estrutura", "Item pai não foi encontrado.");
			return;
		}
		
		estruturaPer = null;
		
		estruturaPer = new EstruturaPer();
		estruturaPer.getId().setIdEmpresa(idEmpresa);
		estruturaPer.setIdEstruturaPerPai(idEstrutura);
		estruturaPer.setTipoEstrutura(estruturaPai.getTipoEstrutura());
		estruturaPer.setItemPrincipal(estruturaPai);
	}
	
	/**
	 * Depth-first search for the node holding this company and structure id: the given node is
	 * checked first, then each child in order, descending only into children that have children;
	 * returns the first match or null.
	 */
	private TreeNode getTreeNodePai(Integer idEmpresa, Integer idEstrutura,
			TreeNode<EstruturaPerTreeNode> nodes) {
		EstruturaPerTreeNode nodeEstr = (EstruturaPerTreeNode)(Object)nodes;
		if ((idEmpresa == null) || (idEstrutura == null) || (nodeEstr == null)) {
			return null;
		}
		else {
			if ((nodeEstr.getEstrutura() != null) && 
					nodeEstr.getEstrutura().getId().getIdEmpresa().equals(idEmpresa) && 
					nodeEstr.getEstrutura().getId().getIdEstrutura().equals(idEstrutura)) {
				return nodeEstr;
			}
			else {
				for (TreeNode node : nodes.getChildren()) {
					nodeEstr = (EstruturaPerTreeNode)node;
					
					if ((nodeEstr.getEstrutura() != null) && 
							nodeEstr.getEstrutura().getId().getIdEmpresa().equals(idEmpresa) && 
							nodeEstr.getEstrutura().getId().getIdEstrutura().equals(idEstrutura)) {
						return nodeEstr;
					}
					else {
						/*
						 * Recursividade
						 */
						if (node.getChildCount() > 0) {
							TreeNode nodePai = getTreeNodePai(idEmpresa, idEstrutura, 
									(TreeNode<EstruturaPerTreeNode>) node);
							
							if (nodePai != null) {
								return nodePai;
							}
						}
					}
				}
			}
		}
		
		return null;
	}

	/**
	 * A new root is created on each call, so nodes from an earlier rebuild are never reused.
	 */
	private void refreshTreeView() {
		root = new EstruturaPerTreeNode("root", null, null);
		
		if (idEstrutura == null) {
			return;
		}
		
		EstruturaPer itemPrincipal = null;
		
		// The chosen id must still be in itensPrincipais; if a filter dropped it, the tree keeps
		// only its root.
		for (EstruturaPer itemLoop : itensPrincipais) {
			if (itemLoop.getId().getIdEstrutura().equals(idEstrutura)) {
				itemPrincipal = itemLoop;
				break;
			}
		}
		
		if (itemPrincipal == null) {
			return;
		}
		
		/*
		 * Item principal
		 */
		TreeNode node = new EstruturaPerTreeNode(null, itemPrincipal, root);
		((EstruturaPerTreeNode)node).setEstrutura(itemPrincipal);
		node.setExpanded(true);
		
		// The list is not limited to the chosen item; structures whose parent is not in this tree
		// find no node and are dropped.
		estruturasPer = cadastroService.findEstruturasPerPai();
		
		TreeNode nodePai = node;
		
		// Each structure is placed only if its parent is already in the tree: with top item 10,
		// child 11 of 10 and grandchild 12 of 11, 12 is placed only when 11 comes before it in the
		// list.
		for (EstruturaPer estrutura : estruturasPer) {
			if (estrutura.getIdEstruturaPerPai() == null) {
				continue;
			}
			
			// Each search starts at root, so parents added earlier in this loop are found.
			nodePai = getTreeNodePai(estrutura.getId().getIdEmpresa(), 
					estrutura.getIdEstruturaPerPai(), root);
			
			if (nodePai == null) {
				continue;
			}
			
			node = new EstruturaPerTreeNode(null, estrutura, nodePai);
			((EstruturaPerTreeNode)node).setEstrutura(estrutura);
			
			// Expanding each parent as a child is added leaves every branch that has children
			// open.
			nodePai.getChildren().add(node);
			nodePai.setExpanded(true);
		}
	}
	
	/**
	 * Builds a key-only structure for delete; without both parameters the previous estruturaPer is
	 * kept.
	 */
	public void prepareDelete() {		
		Map<String, String> params = getFacesCtx().getExternalContext().getRequestParameterMap();
		
		Integer idEmpresa = null;
		Integer idEstrutura = null;
		
		if (params.containsKey("idEmpresa")) {
			idEmpresa = Integer.valueOf(params.get("idEmpresa"));
		}
		
		if (params.containsKey("idEstrutura")) {
			idEstrutura = Integer.valueOf(params.get("idEstrutura"));
		}
		
		if ((idEmpresa != null) && (idEstrutura != null)) {
			estruturaPer = new EstruturaPer();
			estruturaPer.getId().setIdEmpresa(idEmpresa);
			estruturaPer.getId().setIdEstrutura(idEstrutura);
		}
	}
	
	/**
	 * Loads every obra of the user's company on each call and keeps those whose description
	 * contains the token, ignoring case; e.g. 'ponte' matches 'Ponte Norte'. Duplicates are
	 * dropped through KeyValue.equals, and on error null is returned instead of a list.
	 */
	public List<KeyValue> completeObra(String searchToken) {
		logger.debug("completeObra...");
		
		try {
			List<KeyValue> result = new ArrayList<>();
			
			List<Obra> obras = cadastroService.findObras(coreMBean.getEmpresaUser().getId().getIdEmpresa(), 
					null, null, null, null, null, null);
			
			for (Obra obra : obras) {
				Obra obraAux = obra;
				
				KeyValue obraCache = new KeyValue(obraAux.getId(), obraAux.getDescricao());
					
				if ((obraAux.getDescricao().toUpperCase().indexOf(searchToken.toUpperCase()) != -1) && 
						(!result.contains(obraCache))) {
					result.add(new KeyValue(obraAux.getId(),
							obraAux.getDescricao()));
				}
			}
			
			return result;
		}
		catch (BusinessException bizExc) {
			logger.debug("bizExc", bizExc);
			addErrorMessage(null, "Erro buscando obra.", bizExc);
		}
		
		return null;
	}	

	/**
	 * Clears the current choice before loading the obras listed for selection; if the lookup
	 * fails, obras stays null.
	 */
	public void prepareAddObra() {
		logger.debug("prepareAddObra...");
		
		obra = null;
		obras = null;
		
		try {
			obras = cadastroService.findObras(coreMBean.getEmpresaUser().getId().getIdEmpresa(), 
					null, null, null, null, null, null);
		}
		catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			addErrorMessage("msgUsuarioSelecionado", "Erro", bizExc);
		}
	}
	
	public void handleSelectObra() {
		logger.debug("handleSelectObra...");
		
		if (obra == null) {
			addErrorMessage(null, "Erro", "Selecione uma obra.");
			return;
		}
		
		internalSelectObra();
	}
	
	/**
	 * With no obra chosen it does nothing; otherwise lovObra is replaced with the obra's id and
	 * description.
	 */
	public void internalSelectObra() {
		logger.debug("internalSelectObra...");
		
		if (obra == null) {
			return;
		}
		
		lovObra = new KeyValue(obra.getId(), 
				obra.getDescricao());
	}
	
	/**
	 * NAO_SELECIONADO reloads the full top-level list, which updateItensPrincipais then leaves
	 * alone; the selection is cleared because it may no longer be in the list.
	 */
	public void handleTipoContratoChange() {
		if (!"ITEM_PER".equals(tipoContrato)){
			volumeContrato = null;
		}
	
		if (tipoContrato.equals("NAO_SELECIONADO")) {
			itensPrincipais = cadastroService.findItensPrincipaisPer(idEmpresa, null, true);
		}
		
		updateItensPrincipais();
		
		idEstrutura = null;
	}
	
	public void handleVolumeContratoChange() {
		updateItensPrincipais();
		
		idEstrutura = null;
	}
	
	/**
	 * With ITEM_PER and a volume of 500, only items whose volume equals 500 remain, while a null
	 * volume keeps every ITEM_PER item; types other than ITEM_PER and CONTRATO leave the list
	 * unchanged.
	 */
	private void updateItensPrincipais() {
		if (tipoContrato.equals("ITEM_PER")) {
			itensPrincipais = cadastroService.findEstrtuturaPerItemPer(idEmpresa, null);
			
			if (volumeContrato != null) {
				itensPrincipais = itensPrincipais.stream()
						.filter(item -> volumeContrato.equals(item.getVolume()))
						.toList();
			}
		}
		
		if (tipoContrato.equals("CONTRATO")) {
			itensPrincipais = cadastroService.findEstrtuturaPerContrato(idEmpresa, null);
		}
	}
}
