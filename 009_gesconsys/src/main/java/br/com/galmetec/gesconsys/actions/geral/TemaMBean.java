/*
 * Backs a view-scoped theme screen. On construction it loads the logged-in company's themes and
 * arranges them into a PrimeFaces tree under a synthetic root. Its actions add, edit, save and
 * delete themes. The selected tree node (temaNode) drives editing, deleting and preparing a
 * sub-theme, while tema is the form bean that prepareAddTema, prepareAddSubtema and editTema fill
 * and saveTema persists. After each successful save or delete, init runs again so temas and root
 * are rebuilt from the service.
 */
package br.com.galmetec.gesconsys.actions.geral;

import br.com.galmetec.gesconsys.actions.core.BaseMBean;
import br.com.galmetec.gesconsys.actions.core.CoreMBean;
import br.com.galmetec.gesconsys.beans.shared.Tema;
import br.com.galmetec.gesconsys.business.services.CadastroService;
import br.com.galmetec.gesconsys.exceptions.BusinessException;
import br.com.galmetec.gesconsys.faces.models.TemaTreeNode;

import jakarta.annotation.PostConstruct;
import jakarta.faces.view.ViewScoped;

import java.io.Serializable;
import java.util.List;

import org.primefaces.model.TreeNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * @description Managed Bean para manipulação de Tema
 *
 */
@Component("temaMBean")
@ViewScoped
public class TemaMBean extends BaseMBean implements Serializable {

	private static final long serialVersionUID = 9174354377242193923L;

	/*
	 * Logger
	 */
	private Logger logger = LoggerFactory.getLogger(TemaMBean.class);

	@Autowired
	private CoreMBean coreMBean;

	@Autowired
	private CadastroService cadastroService;

	// Classes e objetos uteis
	private List<Tema> temas;

	private Tema tema;

	/**
	 * Node chosen in the tree. deleteTema, editTema and prepareAddSubtema all read its tema, so a
	 * node must be selected before any of those actions runs.
	 */
	private TemaTreeNode temaNode;

	private TreeNode root;

	// Persistencia
	private Integer idTema;

	private Integer idSubTema;

	private Integer idEmpresa;

	/**
	 * Description of the selected parent node, kept for display while a sub-theme is being added.
	 */
	private String temaPai;

	public List<Tema> getTemas() {
		return temas;
	}

	public void setTemas(List<Tema> temas) {
		this.temas = temas;
	}

	public Tema getTema() {
		return tema;
	}

	public void setTema(Tema tema) {
		this.tema = tema;
	}

	public TemaTreeNode getTemaNode() {
		return temaNode;
	}

	public void setTemaNode(TemaTreeNode temaNode) {
		this.temaNode = temaNode;
	}

	public TreeNode getRoot() {
		return root;
	}

	public void setRoot(TreeNode root) {
		this.root = root;
	}

	public Integer getIdTema() {
		return idTema;
	}

	public void setIdTema(Integer idTema) {
		this.idTema = idTema;
	}

	public Integer getIdSubTema() {
		return idSubTema;
	}

	public void setIdSubTema(Integer idSubTema) {
		this.idSubTema = idSubTema;
	}

	public Integer getIdEmpresa() {
		return idEmpresa;
	}

	public void setIdEmpresa(Integer idEmpresa) {
		this.idEmpresa = idEmpresa;
	}

	public String getTemaPai() {
		return temaPai;
	}

	public void setTemaPai(String temaPai) {
		this.temaPai = temaPai;
	}

	@PostConstruct
	public void init() {
		logger.debug("Inicializando temasMBean...");
		try {
			// The company id comes from the session user, so the service is queried only for that
			// company's themes.
			Integer idEmpresa = coreMBean.getEmpresaUser().getId().getIdEmpresa();
			temas = cadastroService.findTemas(null, idEmpresa);
			// Must run after temas is assigned because refreshTreeView iterates it; on
			// BusinessException neither temas nor root is touched, and both keep their previous
			// values.
			refreshTreeView();

			logger.debug("Temas.size=" + temas.size());
		} catch (BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			addErrorMessage(null, "Erro buscar temas", bizExc);
		}
	}

	
	// Utilities methods
	private TreeNode getTreeNodePai(Integer idEstrutura, TreeNode<TemaTreeNode> nodes) {
		// Depth-first search that returns the first node whose theme id equals idEstrutura, or
		// null when the id is null or nothing matches. The synthetic root has no theme, so it
		// never matches itself. Every child is cast to TemaTreeNode, so any other node type raises
		// ClassCastException.
		TemaTreeNode nodeEstr = (TemaTreeNode) (Object) nodes;

		if ((idEstrutura == null) || nodeEstr == null) {
			return null;
		} else if (nodeEstr.getTema() != null && nodeEstr.getTema().getId().equals(idEstrutura)) {
			return nodeEstr;
		} else {
			for (TreeNode node : nodes.getChildren()) {
				nodeEstr = (TemaTreeNode) node;
				if (nodeEstr.getTema() != null && nodeEstr.getTema().getId().equals(idEstrutura)) {
					return nodeEstr;
				}
				// Recurses into the subtree and returns at the first hit, so a match found under
				// an earlier child wins over later siblings.
				if (node.getChildCount() > 0) {
					// Verificando os nodeEstrs filhos
					TreeNode nodePai = getTreeNodePai(idEstrutura, node);
					if (nodePai != null) {
						return nodePai;
					}
				}
			}

		}

		// Fallback
		return null;
	}

	private void refreshTreeView() {
		// Carregamento da tree view de temas
		root = new TemaTreeNode("root", null, null);
		TreeNode nodePai = null;
		// First pass places only the themes without a parent, directly under root.
		for (Tema tema : temas) {
			if (tema.getIdTemaPai() == null) {
				// Add tema raiz
				TemaTreeNode node = new TemaTreeNode(null, tema, root);
				node.setTema(tema);
				node.setExpanded(true);
			} else {
				continue;
			}
		}

		// Second pass attaches each theme under a parent that is already in the tree; themes with
		// a null parent id get null back and are skipped. Order matters: with temas [C(parent B),
		// B(parent A), A], A is placed in the first pass, C finds no B yet and is left out, then B
		// is attached under A.
		for (Tema temaItem : temas) {
			nodePai = getTreeNodePai(temaItem.getIdTemaPai(), root);
			if (nodePai != null) {
				TemaTreeNode node = new TemaTreeNode(null, temaItem, nodePai);
				node.setTema(temaItem);
				nodePai.getChildren().add(node);
				nodePai.setExpanded(true);
			}
		}
	}

	// Métodos referentes às ações do ManagedBean
	public void saveTema() {
		logger.debug("Save tema");
		try {
			// The company id is set from the session user rather than taken from the form.
			this.tema.setIdEmpresa(coreMBean.getEmpresaUser().getId().getIdEmpresa());
			cadastroService.saveTema(tema, coreMBean.getUsuario().getLogin());
			addFlashMessage("growl", "Salvando Tema", "Tema salvo com sucesso.");
			init();
		} catch (BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			addErrorMessage(null, "Erro salvando", bizExc);
		}
	}

	public void deleteTema() {
		logger.debug("Delete tema");
		try {
			// Deletes by the id of the theme on the selected node, not by the tema form bean.
			cadastroService.deleteTema(temaNode.getTema().getId());
			addFlashMessage("growl", "Excluindo tema", "Tema removido com sucesso.");
			init();
		} catch (BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			addErrorMessage(null, "Erro", bizExc);
		}
	}

	public void prepareAddTema() {
		logger.debug("Preparing AddTema...");
		tema = new Tema();
	}

	public void editTema() {
		logger.debug("edit tema");
		// Cleared first so that a failed lookup leaves the form empty instead of showing the
		// previously edited theme.
		tema = null;
		try {
			tema = cadastroService.getTemaById(temaNode.getTema().getId());
		} catch (BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			addErrorMessage(null, "Erro", bizExc);
		}
	}

	public void prepareAddSubtema() {
		logger.debug("Preparing AddSubtema...");
		temaPai = temaNode.getDescricao();
		tema = new Tema();
		// The new theme is parented to the selected node, so saving it adds a child of that node
		// in the rebuilt tree.
		tema.setIdTemaPai(temaNode.getTema().getId());
	}
	// Fim Métodos referentes às ações do ManagedBean
}
