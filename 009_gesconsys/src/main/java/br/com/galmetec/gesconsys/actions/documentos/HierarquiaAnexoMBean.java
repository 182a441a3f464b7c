/*
 * Backs a JSF view that shows a company's attachment folders as a PrimeFaces tree and lets users
 * add, edit and remove them. initView() looks up the holding company, the repository path and the
 * module code, which comes from the modulo request parameter and defaults to the documents module.
 * It then calls refreshTreeView(), which rebuilds estruturas and arvore from the folders the user
 * may see. The add, edit and remove actions change the shared estrutura and estruturas, call
 * GedService, and then rebuild the tree. modulo must be set, normally by initView(), before
 * refreshTreeView() or any save, since both hand it to TipoModulo.fromSigla or GedService.
 */
package br.com.galmetec.gesconsys.actions.documentos;

import br.com.galmetec.gesconsys.actions.core.BaseMBean;
import br.com.galmetec.gesconsys.actions.core.CoreMBean;
import br.com.galmetec.gesconsys.beans.core.TipoModulo;
import br.com.galmetec.gesconsys.beans.core.TipoRefCode;
import br.com.galmetec.gesconsys.beans.geral.Empresa;
import br.com.galmetec.gesconsys.beans.geral.TipoEmpresa;
import br.com.galmetec.gesconsys.beans.geral.TipoEstrutura;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioArea;
import br.com.galmetec.gesconsys.business.CoreService;
import br.com.galmetec.gesconsys.business.services.CadastroService;
import br.com.galmetec.gesconsys.exceptions.BusinessException;
import br.com.galmetec.gesconsys.faces.models.TreeNodeAnexoData;
import br.com.galmetec.gesconsys.ged.beans.AnexoHierarquia;
import br.com.galmetec.gesconsys.ged.business.GedService;

import jakarta.annotation.PostConstruct;
import jakarta.faces.context.FacesContext;
import jakarta.faces.view.ViewScoped;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.primefaces.model.DefaultTreeNode;
import org.primefaces.model.StreamedContent;
import org.primefaces.model.TreeNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("hierarquiaAnexoMBean")
@ViewScoped
public class HierarquiaAnexoMBean extends BaseMBean implements Serializable {

	private static final long serialVersionUID = 5926669247233277087L;
	private static Logger logger = LoggerFactory.getLogger(HierarquiaAnexoMBean.class);

	@Autowired
	private CoreService coreService;
	@Autowired
	private CadastroService cadastroService;
	@Autowired
	private GedService gedService;

	@Autowired
	private CoreMBean coreMBean;

	/**
	 * Flat list of folders behind the tree. refreshTreeView() replaces it, and the save and remove
	 * actions patch it before the rebuild.
	 */
	private List<AnexoHierarquia> estruturas;
	/**
	 * Folder being added or edited; the dialog binds to it.
	 */
	private AnexoHierarquia estrutura;
	/**
	 * Tree whose root is labelled Documentos; its children are built in estruturas order.
	 */
	private TreeNode<TreeNodeAnexoData> arvore;
	private String descricaoAnexo;

	private TreeNode<TreeNodeAnexoData> selectedNode;

	private Empresa holding;
	private String resourcePath;
	
	/**
	 * Module code handed to TipoModulo.fromSigla and stored on each saved folder.
	 */
	private String modulo;
	
	private StreamedContent downloadFile;
	
	private List<UsuarioArea> areas;
	/**
	 * Area picked for a new folder; saveEstrutura() copies it onto estrutura.
	 */
	private Integer idArea;
	
	
	public List<AnexoHierarquia> getEstruturas() {
		return estruturas;
	}
	public AnexoHierarquia getEstrutura() {
		return estrutura;
	}
	public void setEstrutura(AnexoHierarquia estrutura) {
		this.estrutura = estrutura;
	}
	public TreeNode<TreeNodeAnexoData> getArvore() {
		return arvore;
	}
	public String getDescricaoAnexo() {
		return descricaoAnexo;
	}
	public void setDescricaoAnexo(String descricaoAnexo) {
		this.descricaoAnexo = descricaoAnexo;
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
	public String getResourcePath() {
		return resourcePath;
	}
	public void setResourcePath(String resourcePath) {
		this.resourcePath = resourcePath;
	}
	public String getModulo() {
		return modulo;
	}
	public void setModulo(String modulo) {
		this.modulo = modulo;
	}
	public StreamedContent getDownloadFile() {
		return downloadFile;
	}
	
	public List<UsuarioArea> getAreas() {
		return areas;
	}
	public void setAreas(List<UsuarioArea> areas) {
		this.areas = areas;
	}
	
	public Integer getIdArea() {
		return idArea;
	}
	public void setIdArea(Integer idArea) {
		this.idArea = idArea;
	}
	@PostConstruct
	public void init() {
		logger.debug("Inicializando HierarquiaAnexoMBean...");
	}

	public void initView() {
		try {
			// holding is cleared first so a failed or empty lookup does not leave the previous
			// value. If any lookup throws, the method returns before the tree is built, and arvore
			// stays as it was.
			holding = null;
			// Buscando holding
			List<Empresa> empresas = coreService.findEmpresas(null, TipoEmpresa.HOLDING);
			resourcePath = coreService.getRepoPath(coreMBean.getEmpresaUser().getId().getIdEmpresa());
			if (empresas != null && !empresas.isEmpty()) {
				// Takes the first holding returned; if there is none, holding stays null.
				holding = empresas.get(0);
			}
			// "FLH" (the cover sheet, folhaRosto) when the page is opened with ?modulo=FLH.
			modulo = getFacesCtx().getExternalContext().getRequestParameterMap().getOrDefault("modulo", TipoModulo.DOCUMENTOS.getSigla());
			
		} catch (BusinessException bizExc) {
			logger.debug("Erro buscando dados. {}", bizExc);
			logger.error("EJBExc", bizExc);
			addErrorMessage(null, "Erro buscando empresas", bizExc);
			return;
		}

		refreshTreeView();

	}
	
	/**
	 * Depth-first search for the node whose folder id equals idEstrutura. It checks nodes itself,
	 * then each child in turn, going into a child's subtree before moving on to the next child. It
	 * returns null when the id, nodes or its data is null, or when no node matches. The root has
	 * data but no hierarquia, so the search goes on to its children.
	 */
	private TreeNode<TreeNodeAnexoData> getTreeNodePai(Integer idEstrutura,TreeNode<TreeNodeAnexoData> nodes) {
		if (idEstrutura != null && nodes!=null && nodes.getData()!=null) {
			if ((nodes.getData().getHierarquia()!=null) && (nodes.getData().getHierarquia().getId().equals(idEstrutura))) {				
				return nodes;
			}
			for (TreeNode<TreeNodeAnexoData> node:nodes.getChildren()) {
				if ((node.getData()!=null) && (node.getData().getHierarquia()!=null) && (node.getData().getHierarquia().getId().equals(idEstrutura))) {
					return node;
				}
				if (node.getChildCount()>0) {
					TreeNode<TreeNodeAnexoData> nodePai = getTreeNodePai(idEstrutura, node);
					if (nodePai!=null) {
						return nodePai;
					}
				}				
			}		
		} 
		return null;
	}

	public void refreshTreeView() {

		logger.debug("Atualizando treeview...");
		Integer idEmpresa = coreMBean.getEmpresaUser().getEmpresa().getId();
		// Busca área do usuário
		List<Integer> areasUsuario = new ArrayList<Integer>();
		// Ids of the areas linked to the user in this company; the first query limits folders to
		// these areas.
		List<UsuarioArea> areasCache = cadastroService.findAreasByUsuario(coreMBean.getEmpresaUser().getUsuario().getId(), idEmpresa);
		for (UsuarioArea usr : areasCache) {
			areasUsuario.add(usr.getId().getIdArea());
		}
		// buscando estruturas	
		estruturas = gedService.findHierarquiaByModulo(idEmpresa, TipoModulo.fromSigla(modulo), areasUsuario);
		//Insere estrutura sem área
		List<AnexoHierarquia> estruturasSemArea = gedService.findHierarquiaByModulo(idEmpresa, TipoModulo.fromSigla(modulo), null);
		// A second query with no area filter. Only its folders with no idArea are appended, so
		// folders open to everyone appear beside the user's area folders.
		if (estruturasSemArea!=null && !estruturasSemArea.isEmpty()) {
			for (AnexoHierarquia estrArea : estruturasSemArea) {
				if (estrArea.getIdArea()==null) {					
					estruturas.add(estrArea);
				}
			}
		}
		
		// preenchendo treeview
		arvore = new DefaultTreeNode(new TreeNodeAnexoData(TipoEstrutura.TEXTO.toString(), "Documentos", null, null),
				null);

		// With no folders, the tree is just the root.
		if (estruturas == null || estruturas.isEmpty()) {
			return;
		} else {
			for (AnexoHierarquia estrutura : estruturas) {
				
				TreeNode<TreeNodeAnexoData> nodePai;				
				// A folder is placed under its parent only if that parent's node already exists,
				// which means the parent came earlier in estruturas. Otherwise it falls back to
				// the root. Example: folder 7 with parent 3, listed before folder 3, ends up
				// directly under Documentos.
				if (estrutura.getIdHierarquiaPai()==null) {
					nodePai = arvore;
				} else {
					nodePai = getTreeNodePai(estrutura.getIdHierarquiaPai(), arvore);
					if (nodePai==null) {
						nodePai = arvore;
					}
				}

				// criando novo node
				TreeNodeAnexoData nodeData = new TreeNodeAnexoData();
				nodeData.setNome(estrutura.getDescricao());
				nodeData.setTipoEstrutura(TipoEstrutura.ESTRUTURA.toString());
				nodeData.setHierarquia(estrutura);

				TreeNode<TreeNodeAnexoData> node = new DefaultTreeNode(nodeData, nodePai);
				nodePai.getChildren().add(node);
				// Each node that receives a child is expanded, so the tree opens down to every
				// folder.
				nodePai.setExpanded(true);
			}

		}
	}

	public void handleSelectNode() {
	
		logger.debug("Selecionando node...");
		if (selectedNode == null || selectedNode.getData() == null) {
			return;
		}
		
		TreeNodeAnexoData nodedata = selectedNode.getData();
		if (nodedata.getAnexo() == null) {
			return;
		}
	}

	/**
	 * Builds repo, img and the INFRA_LOGOMARCA reference value into one path joined by the
	 * platform separator, and returns it only if that file exists. It returns null when the
	 * repository path is null or empty or the file is missing. Example: repo /data/e1 and logo.png
	 * give /data/e1/img/logo.png on Unix. It queries the service and the disk on every call.
	 */
	public String getLogomarca() {
		Integer idEmpresa = coreMBean.getEmpresaUser().getEmpresa().getId();
		String defPath = coreService.getRepoPath(idEmpresa);
		String logomarca = (String) coreService.getRefValueByName(idEmpresa, TipoRefCode.INFRA_LOGOMARCA);
		if (defPath != null && !defPath.isEmpty()) {
			StringBuilder logoFile = new StringBuilder();
			logoFile.append(defPath);
			logoFile.append(File.separator);
			logoFile.append("img");
			logoFile.append(File.separator);
			logoFile.append(logomarca);

			File fileLogo = new File(logoFile.toString());
			if (!fileLogo.exists()) {
				return null;
			} else {
				return logoFile.toString();
			}
		}
		return null;
	}

	/**
	 * Starts a new folder for the user's company and loads the user's areas for the picker. If the
	 * request has idHierarquiaPai, the parent is searched for in estruturas, which must already be
	 * loaded. An id that is not found leaves the folder at the top level, and a non-numeric value
	 * makes Integer.valueOf throw NumberFormatException.
	 */
	public void prepareAddEstrutura() {
		logger.debug("Preparando para add estrutura...");
		if (estruturas == null) {
			estruturas = new ArrayList<AnexoHierarquia>();
		}
		Integer idEmpresa = coreMBean.getEmpresaUser().getId().getIdEmpresa();

		estrutura = new AnexoHierarquia();
		estrutura.setIdEmpresa(idEmpresa);	
		
		// Buscando areas do usuário
		areas = cadastroService.findAreasByUsuario(coreMBean.getEmpresaUser().getUsuario().getId(), idEmpresa);

		Map<String, String> params = FacesContext.getCurrentInstance().getExternalContext()
				.getRequestParameterMap();
		if (params.containsKey("idHierarquiaPai")) {
			Integer idEstruturaPai = Integer.valueOf(params.get("idHierarquiaPai"));

			AnexoHierarquia estrPai = null;
			for (AnexoHierarquia itemEstr : estruturas) {
				if (itemEstr.getId().equals(idEstruturaPai)) {
					estrPai = itemEstr;
					break;
				}
			}
			if (estrPai != null) {
				estrutura.setHierarquiaPai(estrPai);
				estrutura.setIdHierarquiaPai(estrPai.getId());
			}

		}
	}

	public void saveEstrutura() {
		logger.debug("Salvando estrutura...");

		// A null or blank description stops the save before anything changes.
		if (estrutura.getDescricao() == null || estrutura.getDescricao().isBlank()) {
			addErrorMessage(null, "Erro salvando estrutura", "Informe o nome da pasta.");
			return;
		}
		if (estruturas == null) {
			estruturas = new ArrayList<AnexoHierarquia>();
		}
		
		estrutura.setIdArea(idArea);

		// The folder is added before the service call, and the catch removes it again, so a failed
		// save leaves the list as it was.
		estruturas.add(estrutura);

		try {
			estrutura.setModulo(modulo);
			gedService.saveHierarquia(estrutura, coreMBean.getUsuario().getId());
			// The rebuild reloads estruturas from the service and replaces the list that was just
			// patched.
			refreshTreeView();
		} catch (BusinessException bizExc) {
			estruturas.remove(estrutura);
			logger.error("EJBExc", bizExc);
			addErrorMessage(null, "Erro salvando estrutura", bizExc);
		}
	}

	public void saveItemEstrutura() {
		logger.debug("save itemEstrutura ...");
		if (estruturas == null) {
			estruturas = new ArrayList<AnexoHierarquia>();
		}

		// The new-folder flag is taken before saving, because the copy returned by saveHierarquia
		// replaces estrutura and carries an id.
		Boolean novoItem = (estrutura.getId() == null);

		try {
			
			// A new child takes its parent's area when the parent has one. This needs
			// hierarchiaPai, which prepareAddEstrutura() sets only when the parent id was sent and found.
			if (novoItem) {
				//Se novo, quando seleciona o nó pai,
				//Seta a área igual ao do pai
				if (estrutura.getHierarquiaPai()!=null && estrutura.getHierarquiaPai().getIdArea()!=null) {						
					estrutura.setIdArea(estrutura.getHierarquiaPai().getIdArea());
				}
			}						
			
			estrutura.setModulo(modulo);			
			estrutura = gedService.saveHierarquia(estrutura, coreMBean.getUsuario().getId());
		} catch (BusinessException bizExc) {
			logger.error("EJBExc", bizExc);
			addErrorMessage(null, "Erro salvando estrutura", bizExc);
			// On failure the method returns before touching estruturas or the tree.
			return;
		}
		if (!novoItem) {
			// An edited folder replaces the entry with the same id; if none matches, the list
			// stays unchanged until the rebuild.
			for (int idx = 0; idx < estruturas.size(); idx++) {
				if (estruturas.get(idx).getId().equals(estrutura.getId())) {
					estruturas.set(idx, estrutura);
					break;
				}
			}
		} else {
			estruturas.add(estrutura);
		}

		refreshTreeView();

	}

	/**
	 * Loads the folder named by the idEstrutura request parameter into estrutura. Without the
	 * parameter, getHierarquiaById receives a null id.
	 */
	public void prepareEditItemEstrutura() {
		logger.debug("Prepare editItemEstrutura...");

		Map<String, String> params = getFacesCtx().getExternalContext().getRequestParameterMap();

		try {
			Integer idEmpresa = coreMBean.getEmpresaUser().getId().getIdEmpresa();
			Integer idEstrutura = null;
			if (params.containsKey("idEstrutura")) {
				idEstrutura = Integer.valueOf(params.get("idEstrutura"));
			}

			estrutura = gedService.getHierarquiaById(idEmpresa, idEstrutura);

		} catch (BusinessException bizExc) {
			addErrorMessage(null, "Erro editando item...", bizExc);
		}

	}

	public void prepareInfoAnexo() {
		logger.debug("visualizando detalhes do arquivo ...");
	}

	public void removeEstrutura() {
		logger.debug("preparando removeEstrutura...");

		if (estrutura == null) {
			return;
		}

		try {
			// The folder is removed from estruturas, matched by equals, and success is reported
			// only when GedService returns true. The tree is rebuilt either way, reloading the
			// folders from the service.
			if (gedService.deleteHierarquia(estrutura.getIdEmpresa(), estrutura.getId())) {
				for (int idx = 0; idx < estruturas.size(); idx++) {
					if (estruturas.get(idx).equals(estrutura)) {
						estruturas.remove(idx);
						break;
					}
				}
				addInfoMessage(null, "Estrutura excluída com sucesso.", null);
			}
			refreshTreeView();

		} catch (BusinessException bizExc) {
			addErrorMessage(null, "Erro removendo estrutura...", bizExc);
			logger.error("ejbExc:", bizExc);
		}

	}

	/**
	 * Returns the code E for an AnexoHierarquia and null for anything else, including null.
	 */
	public String getTipoEstruturaCode(Object data) {
		if (data instanceof AnexoHierarquia) {
			return "E";
		} else {
			return null;
		}
	}

}
