/*
 * Drives a view-scoped page that shows the logged-in company's FOLHA_ROSTO documents as a
 * PrimeFaces tree and lets the user preview or download one attachment. initView loads the holding
 * company, the hierarchy entries and the attachments through the services, then refreshTreeView
 * builds the tree from those lists. In the tree, hierarchy nodes sit under their parent entries
 * and attachment nodes sit under their hierarchy entry. Hierarchy branches that end without any
 * attachment are then pruned. Selecting a node that carries an attachment stores it in the anexo
 * field, which the dialog getters, the preview flags and downloadStream all read, so
 * handleSelectNode must run before them.
 */
package br.com.galmetec.gesconsys.actions.geral;

import br.com.galmetec.gesconsys.actions.core.BaseMBean;
import br.com.galmetec.gesconsys.actions.core.CoreMBean;
import br.com.galmetec.gesconsys.beans.core.TipoModulo;
import br.com.galmetec.gesconsys.beans.core.TipoRefCode;
import br.com.galmetec.gesconsys.beans.ged.Anexo;
import br.com.galmetec.gesconsys.beans.geral.Empresa;
import br.com.galmetec.gesconsys.beans.geral.TipoEstrutura;
import br.com.galmetec.gesconsys.business.CoreService;
import br.com.galmetec.gesconsys.business.services.CadastroService;
import br.com.galmetec.gesconsys.exceptions.BusinessException;
import br.com.galmetec.gesconsys.faces.models.TreeNodeAnexoData;
import br.com.galmetec.gesconsys.ged.beans.AnexoHierarquia;
import br.com.galmetec.gesconsys.ged.business.GedService;

import jakarta.annotation.PostConstruct;
import jakarta.faces.view.ViewScoped;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Iterator;
import java.util.List;

import org.primefaces.model.DefaultStreamedContent;
import org.primefaces.model.DefaultTreeNode;
import org.primefaces.model.StreamedContent;
import org.primefaces.model.TreeNode;
import org.primefaces.util.Callbacks;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("folhaRostoMBean")
@ViewScoped
public class FolhaRostoMBean extends BaseMBean implements Serializable {

	private static final long serialVersionUID = -2559329936515533682L;
	/**
	 * Static, so one logger is shared by every instance and is not part of the serialized view
	 * state.
	 */
	private static Logger logger = LoggerFactory.getLogger(FolhaRostoMBean.class);
	
	@Autowired
	private CoreService coreService;
	
	@Autowired
	private CadastroService cadastroService;
	
	@Autowired
	private GedService gedService;
	
	@Autowired
	private CoreMBean coreMBean;
	
	/**
	 * Hierarchy entries loaded by initView; their parent ids decide how refreshTreeView nests the
	 * nodes.
	 */
	private List<AnexoHierarquia> estruturas;
	/**
	 * Attachments loaded by initView; each one is placed under the tree node whose hierarchy id
	 * matches its own.
	 */
	private List<Anexo> anexos;
	/**
	 * Attachment of the last selected node; null until handleSelectNode finds a node that carries
	 * one.
	 */
	private Anexo anexo;
	
	/**
	 * Invisible root handed to the tree component; its only child is arvore.
	 */
	private TreeNode<TreeNodeAnexoData> root;
	/**
	 * Top visible node, labelled with the company abbreviation; every hierarchy and attachment
	 * node hangs below it.
	 */
	private TreeNode<TreeNodeAnexoData> arvore;
	private TreeNode<TreeNodeAnexoData> selectedNode;
	
	/**
	 * Company found through the user's company holding id; null when that id is null or the lookup
	 * failed.
	 */
	private Empresa holding;
	
	private StreamedContent downloadFile;
	
	public List<AnexoHierarquia> getEstruturas() {
		return estruturas;
	}

	public List<Anexo> getAnexos() {
		return anexos;
	}

	public Anexo getAnexo() {
		return anexo;
	}

	public TreeNode<TreeNodeAnexoData> getRoot() {
		return root;
	}

	public TreeNode<TreeNodeAnexoData> getSelectedNode() {
		return selectedNode;
	}

	public void setSelectedNode(TreeNode<TreeNodeAnexoData> selectedNode) {
		this.selectedNode = selectedNode;
	}

	public Empresa getHolding() {
		return holding;
	}
	
	public void setHolding(Empresa holding) {
		this.holding = holding;
	}

	public StreamedContent getDownloadFile() {
		return downloadFile;
	}
	
	@PostConstruct
	public void init() {
		logger.debug("Inicializando FolhaRostoMBean...");
	}

	/**
	 * Each of the three loading steps logs a BusinessException, adds an error message and returns
	 * at once, so the later steps and the tree rebuild are skipped and their fields keep earlier
	 * values.
	 */
	public void initView() {

		try {
			holding = null;
			Empresa empUser = coreMBean.getEmpresaUser().getEmpresa();
			if (empUser.getIdHolding() != null) {
				holding = coreService.getEmpresaById(empUser.getIdHolding());		
			} 
		} catch (BusinessException bizExc) {
			logger.debug("Erro buscando empresas. {}", bizExc);
			logger.error("EJBExc", bizExc);
			addErrorMessage(null, "Erro buscando empresas", bizExc);
			return;
		}
		
		try {
			estruturas = gedService.findHierarquiaByModulo(coreMBean.getEmpresaUser().getEmpresa().getId(), TipoModulo.FOLHA_ROSTO, null);
		} catch (BusinessException bizExc) {
			logger.debug("Erro buscando estruturas. {}", bizExc);
			logger.error("EJBExc", bizExc);
			addErrorMessage(null, "Erro buscando estruturas", bizExc);
			return;
		}
		
		try {
			anexos = gedService.findAnexosByModulo(coreMBean.getEmpresaUser().getEmpresa().getId(), TipoModulo.FOLHA_ROSTO, null, null, null);
			refreshTreeView();
		} catch (BusinessException bizExc) {
			logger.debug("Erro buscando anexos, {}", bizExc);
			logger.error("EJBExc", bizExc);
			addErrorMessage(null, "Erro buscando estruturas", bizExc);
			return;
		}
		
		// Every call rebuilds root from scratch, so the tree always reflects the lists just
		// loaded.
		refreshTreeView();
		
	}
	
	/**
	 * Depth-first search starting at node: it checks node itself, then each child, then descends
	 * into that child's subtree. Returns null for a null id or when nothing matches. Example:
	 * looking for id 7 under arvore → A(3) → B(7) finds no hierarchy on arvore, A's id 3 fails,
	 * recursion into A then returns B.
	 */
	private TreeNode<TreeNodeAnexoData> getTreeNodePai(Integer idEstrutura, TreeNode<TreeNodeAnexoData> node) {

		if (idEstrutura == null) {
			return null;
		}

		if (node.getData() != null && node.getData().getHierarquia() != null && node.getData().getHierarquia().getId().equals(idEstrutura)) {
			return node;
		}

		for (TreeNode<TreeNodeAnexoData> anexoData : node.getChildren()) {
			if (anexoData.getData() != null && anexoData.getData().getHierarquia() != null && anexoData.getData().getHierarquia().getId().equals(idEstrutura)) {
				return anexoData;
			} 

			if (anexoData.getChildCount() > 0) {
				TreeNode<TreeNodeAnexoData> nodePai = getTreeNodePai(idEstrutura, anexoData);
				if (nodePai != null) {
					return nodePai;
				}
			}
		}

		return null;

	}

	private void refreshTreeView() {
		
		// Type "root", no data and no parent, so this node is never rendered as an item.
		root = new DefaultTreeNode("root", null, null);
		
		TreeNodeAnexoData nodeData = new TreeNodeAnexoData();
		nodeData.setNome(coreMBean.getEmpresaUser().getEmpresa().getSigla());
		nodeData.setTipoEstrutura(TipoEstrutura.TEXTO.toString());
		
		arvore = new DefaultTreeNode(nodeData, root);
		arvore.setExpanded(true);
		
		TreeNode nodePai;
		
		// A parent entry must come before its children in the list; otherwise getTreeNodePai
		// cannot find it yet, and the child falls back under arvore.
		for (AnexoHierarquia estrutura : estruturas) {
			
			if (estrutura.getIdHierarquiaPai() == null) {
				nodePai = arvore;
			} else {
				nodePai = getTreeNodePai(estrutura.getIdHierarquiaPai(), arvore); 
				if (nodePai == null) {
					nodePai = arvore;
				}
			}

			nodeData = new TreeNodeAnexoData();
			nodeData.setNome(estrutura.getDescricao());
			nodeData.setTipoEstrutura(TipoEstrutura.TEXTO.toString());
			nodeData.setHierarquia(estrutura);
			new DefaultTreeNode(nodeData, nodePai);
			
		}
		
		// String.matches needs the whole extension to match, so "jpeg" gives type "type-img" while
		// "JPEG" or "pdf" keep their own text, e.g. "type-pdf".
		String REGEXP_IMAGE = "png|jpg|jpeg|gif|bmp";
		
		for (Anexo anexo : anexos) {

			// Attachments with no id or no hierarchy id get no node at all.
			if (anexo.getId() == null || anexo.getIdHierarquia() == null) {
				continue;
			}

			nodePai = getTreeNodePai(anexo.getIdHierarquia(), arvore);
			if (nodePai == null) {
				nodePai = arvore;
			}

			String extensao = anexo.getExtensao();
			
			if (extensao.matches(REGEXP_IMAGE)) {
				extensao = "img";
			}			
			
			String nodeType = String.format("type-%s", extensao);

			nodeData = new TreeNodeAnexoData();
			nodeData.setTipoEstrutura(nodeType);
			nodeData.setNome(anexo.getDescricao() != null ? anexo.getDescricao() : anexo.getNome());
			nodeData.setAnexo(anexo);

			// The three-argument constructor sets the node type, which the tree component uses to
			// pick a per-type rendering.
			new DefaultTreeNode(nodeType, nodeData, nodePai);

		}

		// Prune first, so the expansion loop below only sees branches that still hold attachments.
		handleRemoveNodes(arvore);

		for (TreeNode<TreeNodeAnexoData> itemNode : arvore.getChildren()) {
			
			if (iterateChildNodes(itemNode)) {
				itemNode.setExpanded(true);
			}
			
		}		
		
	}
	
	/**
	 * Returns true only when a direct child of node carries a hierarchy entry. The results of the
	 * recursive calls are not used, so deeper levels do not change the answer, and a node with no
	 * children yields false.
	 */
	private Boolean iterateChildNodes(TreeNode<TreeNodeAnexoData> node) {

		if (node.getChildCount() > 0) {
			
			for (TreeNode<TreeNodeAnexoData> itemNode : node.getChildren()) {
				
				if (itemNode.getData() instanceof TreeNodeAnexoData) {
					TreeNodeAnexoData data = itemNode.getData();
					if (data.getHierarquia() != null) {
						return true;
					}
				}
				
				iterateChildNodes(itemNode);
			}
			
		}
		
		return false;

	}
	
	/**
	 * A false result from internalRemoveNodes means one node was just removed. That changes a
	 * child list, so the walk restarts from arvore instead of going on with this iterator. Passes
	 * repeat until one removes nothing. Example: with hierarchy A holding only an empty hierarchy
	 * B, the first pass removes B. The next pass finds A now childless and removes it. A third
	 * pass removes nothing.
	 */
	private Boolean handleRemoveNodes(TreeNode<TreeNodeAnexoData> node) {
		
		Iterator<TreeNode<TreeNodeAnexoData>> iterator = node.getChildren().iterator(); 
		
		while (iterator.hasNext()) {
			TreeNode<TreeNodeAnexoData> itemNode = iterator.next();
			if (!internalRemoveNodes(itemNode)) {
				handleRemoveNodes(arvore);
				break;
			}			
		}
		
		return true;
		
	}
	
	/**
	 * Returns true when the subtree is kept, and false right after removing one childless node
	 * that has no attachment. At most one node is removed per call. Nodes whose data is not
	 * TreeNodeAnexoData, including null data, are always kept.
	 */
	private Boolean internalRemoveNodes(TreeNode<TreeNodeAnexoData> node) {

		if (!(node.getData() instanceof TreeNodeAnexoData)) {
			return true;
		}
		
		if (node.getData() != null && node.getData().getAnexo() != null) {
			return true;
		}
	
		if (node.getChildCount() == 0) {
			
			TreeNode<TreeNodeAnexoData> parentNode = node.getParent();			
			
			if (parentNode != null) {
				
				// Removal goes through the parent's own child iterator, matching the node with
				// equals.
				Iterator<TreeNode<TreeNodeAnexoData>> iterator = parentNode.getChildren().iterator();
				
				while (iterator.hasNext()) {
					TreeNode<TreeNodeAnexoData> childNode = iterator.next();
					if (childNode.equals(node)) {
						iterator.remove();
						return false;
					}
				}
				
			}
			
		} else {
			
			Iterator<TreeNode<TreeNodeAnexoData>> iterator = node.getChildren().iterator();
			
			while (iterator.hasNext()) {				
				TreeNode<TreeNodeAnexoData> childNode = iterator.next();				
				if (!internalRemoveNodes(childNode)) {
					return false;
				}				
			}
			
		}		
		
		return true;
		
	}
		
	/**
	 * Case-sensitive mapping from extension to dialog widget variable: "pdf", then four image
	 * extensions, then every other extension including null-free unknown ones goes to the document
	 * dialog.
	 */
	public String getAnexoDialogVar() {
		
		if (anexo == null) {
			return null;
		}

		if (anexo.getExtensao().equals("pdf")) {
			return "dialogAnexoPdf";
		} else if (anexo.getExtensao().equals("jpg") ||
				anexo.getExtensao().equals("jpeg") ||
				anexo.getExtensao().equals("png") ||
				anexo.getExtensao().equals("gif")) {
			return "dialogAnexoImg";
		}		
		
		return "dialogAnexoDoc";
		
	}

	public String getAnexoDialogId() {
		
		if (anexo == null) {
			return null;
		}

		if (anexo.getExtensao().equals("pdf")) {
			return "dlgAnexoPdf";
		} else if (anexo.getExtensao().equals("jpg") ||
				anexo.getExtensao().equals("jpeg") ||
				anexo.getExtensao().equals("png") ||
				anexo.getExtensao().equals("gif")) {
			return "dlgAnexoImg";
		}		
		
		return "dialogAnexoDoc";
		
	}
	
	/**
	 * Only spreadsheet and presentation extensions get a download dialog id; any other attachment
	 * returns null.
	 */
	public String getDownloadDialogId() {
		
		if (anexo == null) {
			return null;
		}

		if (anexo.getExtensao().equals("xls") ||
				anexo.getExtensao().equals("xlsx") ||
				anexo.getExtensao().equals("pptx") ||
				anexo.getExtensao().equals("ppt")) {
			return "dlgAnexoDownload";
		}
			
		return null;
		
	}
	
	public Boolean isUploadDocument() {
		if (anexo == null) {
			return false;
		}
		
		return anexo.isUploadDocument();
	}
	
	/**
	 * True only when an attachment is selected and it is not an upload document.
	 */
	public Boolean isPreviewDocto() {
		return anexo != null && !isUploadDocument();
	}
	
	/**
	 * Hierarchy and company nodes carry no attachment, so selecting them leaves the previously
	 * selected attachment in place.
	 */
	public void handleSelectNode() {
		
		logger.debug("Selecionando node...");
		
		if (selectedNode == null || selectedNode.getData() == null) {
			return;
		}
		
		if (selectedNode.getData().getAnexo() == null) {
			return;
		}
		
		this.anexo = selectedNode.getData().getAnexo();
		
	}
	
	/**
	 * Builds repoPath/img/logoName using the platform separator and returns it only when that file
	 * exists. Example: "/data/repo" and "logo.png" give "/data/repo/img/logo.png" on a Unix-like
	 * system. An empty or null repository path yields null.
	 */
	public String getLogomarca() {
		Integer idEmpresa = coreMBean.getEmpresaUser().getEmpresa().getId();
		String defPath = coreService.getRepoPath(idEmpresa);
		String logomarca = (String)coreService.getRefValueByName(idEmpresa, TipoRefCode.INFRA_LOGOMARCA);
		if (defPath == null || defPath.isEmpty()) {
			return null;
		}
		StringBuilder logoFile = new StringBuilder();
		logoFile.append(defPath)
				.append(File.separator)
				.append("img")
				.append(File.separator)
				.append(logomarca);
		File fileLogo = new File(logoFile.toString());
		if (fileLogo.exists()) {
			return logoFile.toString();
		}
		return null;		
	}
	
	public void downloadStream() {
		logger.debug("Executando downloadStream");
		if (anexo == null) {
			addErrorMessage(null, "Anexo", "Anexo não foi selecionado.");
			return;
		}
		
		try {
			// Bytes are fetched by the attachment's company id and UUID, then served with the
			// attachment's stored MIME type and file name.
			byte[] bytes = gedService.getFileBytesByUUID(anexo.getId().getIdEmpresa(), anexo.getUuid(), null);
			downloadFile = DefaultStreamedContent.builder()
					.contentType(anexo.getTipo())
					.name(anexo.getNome())
					.contentLength((long)bytes.length)
					.stream((Callbacks.SerializableSupplier<InputStream> & Serializable) () -> new ByteArrayInputStream(bytes))
					.build();			
		} catch (Exception e) {
			// Any failure keeps the previous downloadFile and shows the exception message to the
			// user.
			logger.error("Erro download anexo: {}", e);
			addErrorMessage(null, "Erro download", e.getMessage());
		}

	}
	
}
