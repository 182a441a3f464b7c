/*
 * Backs a view-scoped page that uploads a document into the GED store, places it in a folder
 * picked from a tree, and saves its metadata. initEdit reads the module from the request, loads
 * the user's areas and permitted folders, then calls refreshTreeView to filter those folders and
 * build a PrimeFaces tree. handleSelectNode records the clicked folder in hierarquia.
 * handleUploadAnexo copies the uploaded bytes to a temp file, creates the attachment through
 * GedService and keeps it in uploadTemp. saveUploadAnexo then writes the dates, area, folder,
 * observation and area permission onto that attachment, so it and viewUploadedDocument rely on an
 * earlier upload having set uploadTemp.
 */
package br.com.galmetec.gesconsys.actions.documentos;

import br.com.galmetec.gesconsys.actions.core.BaseMBean;
import br.com.galmetec.gesconsys.actions.core.CoreMBean;
import br.com.galmetec.gesconsys.beans.core.TipoModulo;
import br.com.galmetec.gesconsys.beans.ged.Anexo;
import br.com.galmetec.gesconsys.beans.ged.AnexoConteudo;
import br.com.galmetec.gesconsys.beans.ged.AnexoConteudoPK;
import br.com.galmetec.gesconsys.beans.ged.AnexoPermissao;
import br.com.galmetec.gesconsys.beans.geral.TipoEstrutura;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioArea;
import br.com.galmetec.gesconsys.business.services.CadastroService;
import br.com.galmetec.gesconsys.exceptions.BusinessException;
import br.com.galmetec.gesconsys.faces.models.TreeNodeAnexoData;
import br.com.galmetec.gesconsys.ged.beans.AnexoHierarquia;
import br.com.galmetec.gesconsys.ged.business.GedService;
import br.com.galmetec.gesconsys.utils.io.UploadedFileInfo;

import jakarta.faces.view.ViewScoped;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.io.FilenameUtils;
import org.hibernate.cfg.Environment;
import org.primefaces.event.FileUploadEvent;
import org.primefaces.model.DefaultStreamedContent;
import org.primefaces.model.DefaultTreeNode;
import org.primefaces.model.StreamedContent;
import org.primefaces.model.TreeNode;
import org.primefaces.util.Callbacks;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 
 * @Descricao Classe implementa o Managed Bean Documentos
 *
 */
@Component(value = "documentoMBean")
@ViewScoped
public class DocumentoMBean extends BaseMBean implements Serializable {
	
	private static final long serialVersionUID = 2886958693151492016L;
	
	private Logger logger = LoggerFactory.getLogger(DocumentoMBean.class);
	
	@Autowired
	private CadastroService cadastroService;
	@Autowired
	private GedService gedService;
	@Autowired
	private CoreMBean coreMBean;
	
	//Dados upload
	private Anexo uploadTemp;
	private Integer idHierarquia;
	private String pathDocumento;
	/**
	 * Replaced by each upload and by viewUploadedDocument. Its supplier reopens the temp file or
	 * the service stream on every read, so the content can be read more than once.
	 */
	private StreamedContent streamedContent;
	/**
	 * Passed as-is to createAnexo as the version type.
	 */
	private Integer tipoVersao;

	/**
	 * Folders shown in the tree. initEdit fills this list and refreshTreeView then replaces it, so
	 * the page sees the area- and module-filtered list.
	 */
	private List<AnexoHierarquia> diretorios;
	private LocalDate datEmissao, datRevisao, datExpiracao;
	/**
	 * Selected area. initEdit defaults it to the user's first area; it filters the tree and is
	 * written onto the attachment at save.
	 */
	private Integer idArea;
	/**
	 * Module sigla taken from the request. It drives the folder lookup, the prefix filter in
	 * refreshTreeView and createAnexo.
	 */
	private String modulo;
	private String observacao;
	
	private List<UsuarioArea> areas;
	/**
	 * Invisible tree root. The visible "Documentos" node hangs under it.
	 */
	private TreeNode<TreeNodeAnexoData> root;
	/**
	 * Visible "Documentos" node; every folder node descends from it.
	 */
	private TreeNode<TreeNodeAnexoData> arvore;
	private TreeNode<TreeNodeAnexoData> selectedNode;	
	/**
	 * Folder chosen in the tree. At save its id becomes the attachment's folder.
	 */
	private AnexoHierarquia hierarquia;

	/**
	 * Blank after initEdit and replaced by the created attachment after upload. Its area id is
	 * read when the attachment is created.
	 */
	private Anexo anexo;
	
	public List<AnexoHierarquia> getDiretorios() {
		return diretorios;
	}

	public StreamedContent getStreamedContent() {
		return streamedContent;
	}

	public String getPathDocumento() {
		return pathDocumento;
	}

	public void setPathDocumento(String pathDocumento) {
		this.pathDocumento = pathDocumento;
	}
	
	public Integer getIdHierarquia() {
		return idHierarquia;
	}

	public void setIdHierarquia(Integer idHierarquia) {
		this.idHierarquia = idHierarquia;
	}

	public LocalDate getDatEmissao() {
		return datEmissao;
	}

	public void setDatEmissao(LocalDate datEmissao) {
		this.datEmissao = datEmissao;
	}

	public LocalDate getDatRevisao() {
		return datRevisao;
	}

	public void setDatRevisao(LocalDate datRevisao) {
		this.datRevisao = datRevisao;
	}

	public LocalDate getDatExpiracao() {
		return datExpiracao;
	}

	public void setDatExpiracao(LocalDate datExpiracao) {
		this.datExpiracao = datExpiracao;
	}

	public Integer getIdArea() {
		return idArea;
	}

	public void setIdArea(Integer idArea) {
		this.idArea = idArea;
	}

	public String getModulo() {
		return modulo;
	}

	public void setModulo(String modulo) {
		this.modulo = modulo;
	}

	public List<UsuarioArea> getAreas() {
		return areas;
	}

	public void setAreas(List<UsuarioArea> areas) {
		this.areas = areas;
	}

	public String getObservacao() {
		return observacao;
	}

	public void setObservacao(String observacao) {
		this.observacao = observacao;
	}

	public Anexo getUploadTemp() {
		return uploadTemp;
	}

	public void setUploadTemp(Anexo uploadTemp) {
		this.uploadTemp = uploadTemp;
	}

	public Anexo getAnexo() {
		return anexo;
	}

	public void setAnexo(Anexo anexo) {
		this.anexo = anexo;
	}

	public TreeNode<TreeNodeAnexoData> getRoot() {
		return root;
	}

	public void setRoot(TreeNode<TreeNodeAnexoData> root) {
		this.root = root;
	}

	public TreeNode<TreeNodeAnexoData> getArvore() {
		return arvore;
	}

	public void setArvore(TreeNode<TreeNodeAnexoData> arvore) {
		this.arvore = arvore;
	}

	public TreeNode<TreeNodeAnexoData> getSelectedNode() {
		return selectedNode;
	}

	public void setSelectedNode(TreeNode<TreeNodeAnexoData> selectedNode) {
		this.selectedNode = selectedNode;
	}

	public AnexoHierarquia getHierarquia() {
		return hierarquia;
	}

	public void setHierarquia(AnexoHierarquia hierarquia) {
		this.hierarquia = hierarquia;
	}

	/**
	 * 
	 * @descricao inicializar dados para edição
	 *
	 */
	public void initEdit() {
		logger.debug("InitEdit...");
		
		// Company id of the logged-in user, used for every lookup below.
		Integer idEmpresa = coreMBean.getEmpresaUser().getId().getIdEmpresa();
		
		try {
			 // modulo must be set before refreshTreeView, which resolves it with
			 // TipoModulo.fromSigla.
			 // "FLH" (the cover sheet, folhaRosto) when the page is opened with ?modulo=FLH.
			 modulo = getFacesCtx().getExternalContext().getRequestParameterMap().getOrDefault("modulo", TipoModulo.DOCUMENTOS.getSigla());
			 
			 // Carregar lista de áreas para combobox e carregar diretórios permitidos
			
			 List<Integer> areasUsuario = new ArrayList<Integer>();
			 // Area ids of the user, so the folder lookup only returns folders of areas the user
			 // belongs to.
			 List<UsuarioArea> areasCache = cadastroService.findAreasByUsuario(coreMBean.getEmpresaUser().getUsuario().getId(), idEmpresa);
			 for(UsuarioArea usr: areasCache) {
				 areasUsuario.add(usr.getId().getIdArea());
			 }
			 List<AnexoHierarquia> pastas =  gedService.findHierarquiaByModulo(idEmpresa,  TipoModulo.fromSigla(modulo), areasUsuario);
			 // Copied into a fresh list; refreshTreeView at the end of this method replaces it
			 // again.
			 this.diretorios = new ArrayList<AnexoHierarquia>();
			 for(AnexoHierarquia pasta: pastas) {
				 this.diretorios.add(pasta);
			 }
			 // The same areas are fetched again for the combo. The first one becomes the default
			 // idArea; on an empty list idArea keeps its previous value, which is null on a first
			 // load.
			 areas = cadastroService.findAreasByUsuario(coreMBean.getEmpresaUser().getUsuario().getId(), idEmpresa);
			 if(areas != null && areas.size() > 0) {
				 idArea = areas.get(0).getId().getIdArea(); 
			 }
			 
			 anexo = new Anexo();
			 datEmissao = LocalDate.now();
			
			// Runs after idArea is set, so the tree is limited to that default area.
			refreshTreeView();
			
		}catch(BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Erro carregando dados", bizExc);
		}
		
	}
	
	/**
	 * 
	 * @descricao executar upload do anexo
	 *
	 * @param event
	 */
	public void handleUploadAnexo(FileUploadEvent event) {
		logger.debug("Efetuando upload Anexo, arquivo=" + event.getFile().getFileName());
		
		try {
			//criar anexo temporário
			InputStream istream = event.getFile().getInputStream();
			// Lowercased so the temp name keeps the file type: "Report.PDF" gives "pdf". A name
			// without a dot gives an empty extension and a temp name ending in a bare dot.
			String extensao = FilenameUtils.getExtension(event.getFile().getFileName()).toLowerCase();
			// Temp path is tmpdir + separator + random UUID + "." + extension, for example
			// <tmpdir>/<uuid>.pdf. The random UUID keeps concurrent uploads from sharing a file.
			UUID uuid = UUID.randomUUID();
			StringBuilder tempFile = new StringBuilder();
			// The directory is the java.io.tmpdir property as read from Hibernate's Environment
			// properties.
			tempFile.append(Environment.getProperties().getProperty("java.io.tmpdir"));
			tempFile.append(File.separator);
			tempFile.append(uuid.toString());
			tempFile.append(".").append(extensao);
			
			uploadTemp = new Anexo();
			uploadTemp.getId().setIdEmpresa(coreMBean.getEmpresaUser().getId().getIdEmpresa());
			uploadTemp.setTempFileName(tempFile.toString());
			
			//gravar dados do anexo
			File outFile = new File(uploadTemp.getTempFileName());
			// REPLACE_EXISTING lets the copy overwrite a file at that path instead of failing.
			Files.copy(istream, outFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
			// Effectively-final copy so the lambda below captures only the file name.
			final String tempFileName = uploadTemp.getTempFileName();
			
			// The supplier is cast to a serializable intersection type so the content can be
			// serialized with the view-scoped bean. Each call opens the temp file anew through
			// abrirArquivoTemp.
			this.streamedContent = DefaultStreamedContent.builder()
			                    .contentType(event.getFile().getContentType())
			                    .name(event.getFile().getFileName())
			                    .contentLength(event.getFile().getSize())
			                    .stream((Callbacks.SerializableSupplier<InputStream> & Serializable) () -> abrirArquivoTemp(tempFileName)) 
			                    .build();
			
			// Fechar InputStream
			istream.close();
			
			Integer idEmpresa = coreMBean.getEmpresaUser().getId().getIdEmpresa();
			File tempPath = new File(uploadTemp.getTempFileName());
			try (FileInputStream fistream = new FileInputStream(tempPath)) {
				// File info is rebuilt from the streamed content's name, type and length; the
				// length is turned into a Long through its string form.
				UploadedFileInfo fileInfo = new UploadedFileInfo(streamedContent.getName(), streamedContent.getContentType(), Long.valueOf(streamedContent.getContentLength().toString()), fistream);
				// Creates the stored attachment with fixed folder strings, the area of the current
				// anexo (null straight after initEdit unless the page set it), the current user
				// and the current time. The result replaces anexo.
				anexo = gedService.createAnexo(idEmpresa, modulo, "Anexos", null, "Documentos\\Anexos", null, 
						anexo.getIdArea(), fileInfo, coreMBean.getUsuario().getId(), LocalDateTime.now(), null, tipoVersao);
			}

			// uploadTemp now holds the persisted attachment, which is what saveUploadAnexo
			// updates.
			uploadTemp = anexo;
			
			addInfoMessage("growl", "Upload", "Upload realizado com sucesso.");
			
		}catch(BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Erro upload", bizExc);
		}catch(Exception exc) {
			// Any other failure is logged and its message shown, so the page stays usable.
			logger.error("Exc", exc);
			addErrorMessage(null, "Erro de sistema inesperado:", exc.getMessage());
		}
	}
	
	/**
	 * 
	 * Salvar dados do anexo no banco de dados.
	 * @return
	 */
	public String saveUploadAnexo() {
		
		// Nothing has been uploaded yet. Returning null keeps the user on the page.
		if(uploadTemp == null) {
			addErrorMessage(null, "Anexo", "Não há anexo disponível para seguir.");
			return null;
		}
		
		try {
			
			// Ids are read before updateAnexo replaces uploadTemp, so the content, index and
			// permission steps use the uploaded attachment's ids.
			Integer idEmpresa = uploadTemp.getId().getIdEmpresa();
			Integer idAnexo = uploadTemp.getId().getIdAnexo();
			
			if(uploadTemp != null && uploadTemp.getId() != null) {
				
				// The folder is only set when a folder node was selected; otherwise the attachment
				// keeps the folder it had.
				if(hierarquia != null && hierarquia.getId() != null) {
					uploadTemp.setIdHierarquia(hierarquia.getId());
				}
				
				// Form values overwrite the attachment's dates and area, including null dates.
				uploadTemp.setDatEmissao(datEmissao);
				uploadTemp.setDatRevisao(datRevisao);
				uploadTemp.setDatExpiracao(datExpiracao);
				uploadTemp.setIdArea(idArea);
				uploadTemp = gedService.updateAnexo(uploadTemp);
		
				//salvar conteúdo
				AnexoConteudo anxCnt = gedService.getAnexoConteudoById(idEmpresa, idAnexo);
				// Reuses an existing content row, otherwise creates one keyed by (company,
				// attachment). The observation is overwritten either way.
				if(anxCnt == null) {
					anxCnt = new AnexoConteudo();
					anxCnt.setId(new AnexoConteudoPK(idEmpresa, idAnexo));
				}
				anxCnt.setObservacao(observacao);
				
				gedService.saveConteudo(anxCnt);
				
				//indexar documento
				gedService.manualIndex(idEmpresa, idAnexo);

				//salvar permissão anexo-área
				AnexoPermissao permissao = new AnexoPermissao();
				// The permission grants the attachment's own area, taken after the update.
				permissao.getId().setIdAnexo(uploadTemp.getId().getIdAnexo());
				permissao.getId().setIdEmpresa(uploadTemp.getId().getIdEmpresa());
				permissao.setIdArea(uploadTemp.getIdArea());
				permissao.setIdUsuarioIns(coreMBean.getUsuario().getId());
				
				gedService.saveAnexoPermissao(permissao);
				
			}
			
			
		}catch(BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Erro upload", bizExc);
			// On a business error the user stays on the page; other exceptions are not caught
			// here.
			return null;
		}
		
		// Redirects after a successful save so a browser refresh does not resubmit the form.
		return "/pages/documentos/consultaDocumentos.xhtml?faces-redirect=true";
	}
	
	public void viewUploadedFileAnexo() {
		logger.debug("Visualizando anexo upload, params={}");
		
		// Only reports that no upload is held.
		if(uploadTemp == null) {
			addErrorMessage(null, "Anexo", "Impossível encontrar anexo do arquivo");
			return;
		}
		
	}

	/**
	 * 
	 * @descricao abrir visualização de documento existente
	 *
	 */
	public StreamedContent viewUploadedDocument(String uuid) {
		logger.debug("Visualizando documento upload");
		
		// Looks up the file by uuid within the company of uploadTemp, so an upload must have
		// happened first. The last argument is passed as true.
		final UploadedFileInfo fileInfo  = gedService.getFileInfoByUuid(uploadTemp.getId().getIdEmpresa(), uuid, true);
		
		if(fileInfo != null) {
			// The result goes to streamedContent; the method returns null, so the page reads it
			// through getStreamedContent. The supplier returns the stream held by fileInfo.
			this.streamedContent = DefaultStreamedContent.builder()
		                    .contentType(fileInfo.getContentType())
		                    .name(fileInfo.getFileName())
		                    .stream((Callbacks.SerializableSupplier<InputStream> & Serializable) () -> fileInfo.getInputStream()) 
		                    .build();
		}else {
			addErrorMessage(null, "Anexo", String.format("Arquivo '%s' não foi encontrado.", uuid));
		}
		
		return null;
	}
	
	public void removeAnexo() {
		logger.debug("removeAnexo()");
		
		try {
			
			// Clears uploadTemp, so saveUploadAnexo then reports that no attachment exists. The
			// temp file and the created attachment are left as they are.
			uploadTemp = null;
			
		}catch(BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Erro excluir upload", bizExc);
		}
	}

	/**
	 * 
	 * @descricao atualizar lista de anexos utilizada na árvore 
	 *
	 */
	public void refreshTreeView() {
		logger.debug("refreshTreeView...");
		
		// Company id read through getEmpresa().getId(), while the other methods use
		// getId().getIdEmpresa().
		Integer idEmpresa = coreMBean.getEmpresaUser().getEmpresa().getId();
		// This local list hides the field of the same name. It holds only the selected area, or is
		// empty when none is selected.
		ArrayList<Integer> areas = new ArrayList<Integer>();
		if(idArea != null)
			areas.add(idArea);
		
		List<AnexoHierarquia> pastas =  gedService.findHierarquiaByModulo(idEmpresa,  TipoModulo.fromSigla(modulo), areas);
		
		this.diretorios = new ArrayList<AnexoHierarquia>();
		for(AnexoHierarquia pasta: pastas) {
			
			//testar áreas
			if(pasta.getIdArea() != null && idArea != null && !idArea.equals(pasta.getIdArea())){
				continue;
			}
			
			// Only the DOCUMENTOS and FOLHA_ROSTO siglas keep folders, matched by prefix on the
			// folder's module. Any other modulo leaves the tree with only the "Documentos" node.
			if(modulo.equals(TipoModulo.DOCUMENTOS.getSigla())) {
				if(pasta.getModulo().startsWith(TipoModulo.DOCUMENTOS.getSigla())){
					this.diretorios.add(pasta);
				}
			}else if(modulo.equals(TipoModulo.FOLHA_ROSTO.getSigla())) {
				if(pasta.getModulo().startsWith(TipoModulo.FOLHA_ROSTO.getSigla())){
					this.diretorios.add(pasta);
				}
			}
		}
		
		//utilizando TreeNode/file tree
		this.root =  new DefaultTreeNode("root", null, null);
		
		this.arvore = new DefaultTreeNode(new TreeNodeAnexoData(TipoEstrutura.TEXTO.toString(), "Documentos", null , null), this.root);
		arvore.setExpanded(true);
		
		for (AnexoHierarquia estrutura : this.diretorios) {
			TreeNode<TreeNodeAnexoData> nodePai = null;
			if(estrutura.getIdHierarquiaPai() == null) {
				nodePai = this.arvore;
				
			}else {
				//utilizar função recursiva para assinalar o node pai quando não for nível root 0
				nodePai = getTreeNodePai(estrutura.getIdHierarquiaPai(),this.arvore);
				if (nodePai == null) {
					nodePai = this.arvore;
				}
			}
			
			TreeNodeAnexoData nodeData = new TreeNodeAnexoData();
			nodeData.setNome(estrutura.getDescricao());
			nodeData.setTipoEstrutura(TipoEstrutura.ESTRUTURA.toString());
			nodeData.setHierarquia(estrutura);
			
			DefaultTreeNode<TreeNodeAnexoData> node = new DefaultTreeNode(nodeData, nodePai);
			nodePai.getChildren().add(node);
			
			//disparar expanded para pai
			nodePai.setExpanded(true);
		}
		
		
		// Verificar se o nó raiz é nó titular e possui nó filho, caso seja verdadeiro definir o expanded como verdadeiro
		for (final TreeNode<TreeNodeAnexoData> itemNode : arvore.getChildren()) {
			// A top-level folder is expanded when any of its direct children carries data. Every
			// folder node does, so a folder with a subfolder opens.
			Boolean temArquivos = iterateChildNodes(itemNode);
			
			if (temArquivos) {
				itemNode.setExpanded(true);
			}
		}
		
	}
	
	/**
	 * 
	 * @descricao executar função OnSelect da árvore
	 *
	 */
	public void handleSelectNode() {
		logger.debug("Selecionando node...");
		// A null selection or a node without data keeps the previous hierarquia. The "Documentos"
		// node has data with no folder, so selecting it sets hierarquia to null.
		if(selectedNode == null || selectedNode.getData() == null){
			return;
		}
		
		if(selectedNode.getData() == null) {
			return;
		}
		
		hierarquia = selectedNode.getData().getHierarquia();
	}
	
	/**
	 * Static, so the serializable lambda captures only the file name and not the bean. The
	 * IOException is rethrown unchecked because the supplier cannot throw checked exceptions.
	 */
	private static InputStream abrirArquivoTemp(String fileName) {
		try {
			return new FileInputStream(fileName);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
	
	//Função recursiva que percorre os nós para assinalar o nó pai do node informado
	private TreeNode<TreeNodeAnexoData> getTreeNodePai(Integer idEstrutura, TreeNode<TreeNodeAnexoData> nodes) {
		
		// Depth-first search for the first node whose folder id equals idEstrutura. The
		// "Documentos" node has no folder, so it never matches itself, but its descendants are
		// searched. A null id, null node or node without data gives null.
		if(idEstrutura == null || nodes == null || nodes.getData() == null){
			return null;
		}
		
		if(nodes.getData().getHierarquia() != null && nodes.getData().getHierarquia().getId().equals(idEstrutura)) {
			return nodes;
		}
		else {
			for(TreeNode<TreeNodeAnexoData> node: nodes.getChildren()) {
				if(node.getData() != null && node.getData().getHierarquia() != null) {
					if(node.getData().getHierarquia().getId().equals(idEstrutura)) {
						return node;
					}
				}				
				
				// Direct children are compared first; the search recurses only into children that
				// have their own children.
				if(node.getChildCount() > 0) {
					TreeNode<TreeNodeAnexoData> nodePai = null;
					nodePai = getTreeNodePai(idEstrutura, node);
					if(nodePai != null) {
						return nodePai;
					}
				}
			}
		}
		
		return null;
	}
	
	/**
	 * 
	 * @descricao percorrer todos os nós para verificar a exitência de dados
	 *
	 * @param node
	 * @return
	 */
	private Boolean iterateChildNodes(final TreeNode<TreeNodeAnexoData> node) {
		// The answer comes from the direct children: it is true as soon as one carries
		// TreeNodeAnexoData, otherwise false. A node without children gives false.
		if (node.getChildCount() > 0) {
			for (final TreeNode<TreeNodeAnexoData> itemNode : node.getChildren()) {
				if (!(itemNode.getData() instanceof TreeNodeAnexoData) || itemNode.getData() == null) {
					iterateChildNodes(itemNode);
				} else {
					return true;
				}
			}
		}
		return false;
	}
}
