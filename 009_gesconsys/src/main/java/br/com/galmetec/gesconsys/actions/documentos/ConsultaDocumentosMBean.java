/*
 * Backs a document search screen. search() loads the company's attachments through the GED service
 * and keeps only current versions that some permission row grants to the user's areas or to the
 * user. It then builds a navigation tree whose shape depends on tipoTree. Picking a node refills
 * the visible list documentos from documentosCache or documentosShared, and viewDocumento loads
 * the details, permissions, versions and a folder picker for the chosen documento. Uploads, new
 * versions, permission edits and deletions act on that state and usually end by calling search()
 * again. initView must run before search and viewDocumento, because filtering and tree building
 * read the areas, user areas and folders it loads.
 */
package br.com.galmetec.gesconsys.actions.documentos;

import br.com.galmetec.gesconsys.actions.core.BaseMBean;
import br.com.galmetec.gesconsys.actions.core.CoreMBean;
import br.com.galmetec.gesconsys.beans.core.KeyValue;
import br.com.galmetec.gesconsys.beans.core.TipoModulo;
import br.com.galmetec.gesconsys.beans.core.TipoRefCode;
import br.com.galmetec.gesconsys.beans.ged.Anexo;
import br.com.galmetec.gesconsys.beans.ged.AnexoConteudo;
import br.com.galmetec.gesconsys.beans.ged.AnexoPK;
import br.com.galmetec.gesconsys.beans.ged.AnexoPermissao;
import br.com.galmetec.gesconsys.beans.geral.EmpresaArea;
import br.com.galmetec.gesconsys.beans.seguranca.Usuario;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioArea;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioAreaPK;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioEmpresa;
import br.com.galmetec.gesconsys.beans.shared.Tema;
import br.com.galmetec.gesconsys.business.CoreService;
import br.com.galmetec.gesconsys.business.services.CadastroService;
import br.com.galmetec.gesconsys.business.services.SegurancaService;
import br.com.galmetec.gesconsys.exceptions.BusinessException;
import br.com.galmetec.gesconsys.faces.models.ExclusaoLote;
import br.com.galmetec.gesconsys.ged.beans.AnexoHierarquia;
import br.com.galmetec.gesconsys.ged.beans.AnexoHistorico;
import br.com.galmetec.gesconsys.ged.beans.AnexoTema;
import br.com.galmetec.gesconsys.ged.business.GedService;
import br.com.galmetec.gesconsys.utils.io.SelecaoAnexos;
import br.com.galmetec.gesconsys.utils.io.UploadedFileInfo;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import jakarta.annotation.PostConstruct;
import jakarta.faces.view.ViewScoped;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.io.FilenameUtils;
import org.hibernate.cfg.Environment;
import org.primefaces.event.FileUploadEvent;
import org.primefaces.model.DefaultStreamedContent;
import org.primefaces.model.DefaultTreeNode;
import org.primefaces.model.StreamedContent;
import org.primefaces.model.TreeNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring component with view scope, so one instance serves a single JSF view and its fields carry
 * state between that view's actions.
 */
@Component("consultaDocumentosMBean")
@ViewScoped
public class ConsultaDocumentosMBean extends BaseMBean implements Serializable {
	private static final long serialVersionUID = 8999313599444332320L;
	
	private Logger logger = LoggerFactory.getLogger(ConsultaDocumentosMBean.class);
	
	@Autowired
	private CadastroService cadastroService;
	
	@Autowired
	private CoreService coreService;
	
	@Autowired
	private GedService gedService;
	
	@Autowired
	private SegurancaService segurancaService;
	
	@Autowired
	private CoreMBean coreMBean;
	
	/**
	 * Company id read from the logged-in user's company link in init; saveVersaoAnexo and tree
	 * type 8 use it.
	 */
	private Integer idEmpresa;
	private String descricao;
	private Date dataInicial;
	private Date dataFinal;
	
	private List<String> tiposArquivos;
	/**
	 * Selects the tree initTree builds and the filter handleSelectTree applies: 1 folders, 2
	 * themes, 3 upload age, 4 user areas, 5 module, 6 size, 7 FOLHA_ROSTO hierarchy strings, 8
	 * shared with the user; any other value leaves the tree empty.
	 */
	private Integer tipoTree;
	/**
	 * Root of the navigation tree; the key type in its KeyValue nodes depends on tipoTree: Integer
	 * folder ids, String codes, UsuarioAreaPK for areas, or StringBuilder paths for type 7.
	 */
	private TreeNode<KeyValue> arvore;
	private TreeNode<KeyValue> selectedNode;
	/**
	 * Results of the last search that passed the permission check and are current versions;
	 * handleSelectTree refills documentos from it, and the delete checks require membership in it
	 * or in documentosShared.
	 */
	private List<Anexo> documentosCache;
	/**
	 * Attachments from permission rows shared directly with the user; shown only under tree type
	 * 8, and also accepted by the delete checks.
	 */
	private List<Anexo> documentosShared;
	// lista de tela, é filtrada e pode ser enxugada / filtrada
	private List<Anexo> documentos;
	// marcação das caixas da tabela principal
	private final SelecaoAnexos selecaoDocumentos = new SelecaoAnexos();
	/**
	 * Every folder of the company, loaded in initView; getHierarquia searches it by id.
	 */
	private List<AnexoHierarquia> hierarquias;
	private Anexo documento;
	/**
	 * Content record of the viewed document; init and viewDocumento replace it with an empty
	 * instance when nothing is stored, so the screen always has an object to bind.
	 */
	private AnexoConteudo doctoConteudo;
	/**
	 * Extra metadata parsed from the content's JSON text by viewDocumento.
	 */
	private Map<String,Object> doctoMetadata;
	private List<AnexoTema> doctoTemas;
	private List<EmpresaArea> areas;
	/**
	 * Rebuilt on every search from idArea and passed to fullSearch as the area filter.
	 */
	private List<Integer> selectedAreas;
	/**
	 * Pending upload with its name, extension and temp file path; saveVersaoAnexo turns it into a
	 * new version and removeAnexo discards it.
	 */
	private Anexo uploadTemp;
	private String basePath;
	private String pathDocumento;
	/**
	 * Holds the name, content type and length of the last upload; saveVersaoAnexo reads those
	 * three values from it.
	 */
	private StreamedContent streamedContent;
	/**
	 * Version kind passed to createAnexo; saveVersaoAnexo refuses to run while it is null.
	 */
	private Integer tipoVersao;
	
	// permissões
	private List<EmpresaArea> permissoesAreas;
	/**
	 * Permission rows of the viewed document that name a user.
	 */
	private List<AnexoPermissao> permissoesUsuarios;
	
	// localização
	private List<String> diretorios;
	
	// seleção de usuários
	private String filtroUsuarios;
	private List<Usuario> usuarios;
	private List<Usuario> usuariosEmpresa;
	private Usuario usuarioSelecionado;
	/**
	 * Map from area id to its responsible users, filled by prepareUsuario and read by
	 * handleSearchUsuarios.
	 */
	private Map<Integer, List<Usuario>> usuariosAreaCache;
	private List<Integer> areasSelecionadas;
	private List<EmpresaArea> areasResponsaveis;
	// versões
	private List<AnexoHistorico> historicos;
	private List<Anexo> versoes;
	private Anexo versao;
	/**
	 * Optional area filter; when set, search sends it to fullSearch and also drops results whose
	 * area is set and differs.
	 */
	private Integer idArea;
	
	// inclusão de usuários com permissão de acesso
	private AnexoPermissao anexoPermissao;
	private List<UsuarioArea> areasUsuario;
	/**
	 * Company reference flag; only an explicit false makes search drop CORRESPONDENCIAS documents,
	 * while null keeps them.
	 */
	private Boolean incluiCorrespondenciaDoc;
	
	// arvore de pastas
	private TreeNode<AnexoHierarquia> root;
	private TreeNode<AnexoHierarquia> selectedNodeHierarquia;
	/**
	 * Folder picked in the folder picker; saveResumo copies its id into documento.
	 */
	private AnexoHierarquia hierarquia;
	private List<AnexoHierarquia> diretoriosAnexo;
	private TreeNode<AnexoHierarquia> arvoreAnexo;
	/**
	 * Folder of the document opened by viewDocumento.
	 */
	public AnexoHierarquia hierarquiaView;
	
	public Integer getIdEmpresa() {
		return idEmpresa;
	}

	public void setIdEmpresa(Integer idEmpresa) {
		this.idEmpresa = idEmpresa;
	}
	
	public String getDescricao() {
		return descricao;
	}

	public void setDescricao(String descricao) {
		this.descricao = descricao;
	}

	public Date getDataInicial() {
		return dataInicial;
	}

	public void setDataInicial(Date dataInicial) {
		this.dataInicial = dataInicial;
	}

	public Date getDataFinal() {
		return dataFinal;
	}

	public void setDataFinal(Date dataFinal) {
		this.dataFinal = dataFinal;
	}

	public List<String> getTiposArquivos() {
		return tiposArquivos;
	}
	
	public void setTiposArquivos(List<String> tiposArquivos) {
		this.tiposArquivos = tiposArquivos;
	}
	
	public Integer getTipoTree() {
		return tipoTree;
	}

	public void setTipoTree(Integer tipoTree) {
		this.tipoTree = tipoTree;
	}

	public TreeNode<KeyValue> getArvore() {
		return arvore;
	}
	
	public TreeNode<KeyValue> getSelectedNode() {
		return selectedNode;
	}
	
	public void setSelectedNode(TreeNode<KeyValue> selectedNode) {
		this.selectedNode = selectedNode;
	}
	

	public List<Anexo> getDocumentos() {
		return documentos;
	}

	/** Seleção da tabela principal. */
	public SelecaoAnexos getSelecaoDocumentos() {
		return selecaoDocumentos;
	}

	/**
	 * Documentos da listagem que podem ser baixados.
	 */
	public List<Anexo> getDocumentosDownload() {
		// The lambda a -> a is the identity mapping, because documentos already holds Anexo items.
		return SelecaoAnexos.baixaveis(documentos, a -> a);
	}	
	
	public Anexo getDocumento() {
		return documento;
	}

	public void setDocumento(Anexo documento) {
		this.documento = documento;
	}

	public AnexoConteudo getDoctoConteudo() {
		return doctoConteudo;
	}

	public void setDoctoConteudo(AnexoConteudo doctoConteudo) {
		this.doctoConteudo = doctoConteudo;
	}
	
	public Map<String,Object> getDoctoMetadata() {
		return this.doctoMetadata;
	}
	
	public List<AnexoTema> getDoctoTemas() {
		return this.doctoTemas;
	}

	public List<EmpresaArea> getAreas() {
		return areas;
	}

	public void setAreas(List<EmpresaArea> areas) {
		this.areas = areas;
	}

	public List<Integer> getSelectedAreas() {
		return selectedAreas;
	}

	public void setSelectedAreas(List<Integer> selectedAreas) {
		this.selectedAreas = selectedAreas;
	}

	public Anexo getUploadTemp() {
		return uploadTemp;
	}
	
	public String getBasePath() {
		return basePath;
	}

	public void setBasePath(String basePath) {
		this.basePath = basePath;
	}
	
	public String getPathDocumento() {
		return pathDocumento;
	}

	public void setPathDocumento(String pathDocumento) {
		this.pathDocumento = pathDocumento;
	}
	
	public Integer getTipoVersao() {
		return tipoVersao;
	}

	public void setTipoVersao(Integer tipoVersao) {
		this.tipoVersao = tipoVersao;
	}

	public List<EmpresaArea> getPermissoesAreas() {
		return permissoesAreas;
	}

	public void setPermissoesAreas(List<EmpresaArea> permissoesAreas) {
		this.permissoesAreas = permissoesAreas;
	}
	
	public List<AnexoPermissao> getPermissoesUsuarios() {
		return permissoesUsuarios;
	}

	public void setPermissoesUsuarios(List<AnexoPermissao> permissoesUsuarios) {
		this.permissoesUsuarios = permissoesUsuarios;
	}

	public List<String> getDiretorios() {
		return diretorios;
	}

	public void setDiretorios(List<String> diretorios) {
		this.diretorios = diretorios;
	}

	public List<Usuario> getUsuariosEmpresa() {
		return usuariosEmpresa;
	}

	public void setUsuariosEmpresa(List<Usuario> usuariosEmpresa) {
		this.usuariosEmpresa = usuariosEmpresa;
	}

	public Usuario getUsuarioSelecionado() {
		return usuarioSelecionado;
	}

	public void setUsuarioSelecionado(Usuario usuarioSelecionado) {
		this.usuarioSelecionado = usuarioSelecionado;
	}

	public String getFiltroUsuarios() {
		return filtroUsuarios;
	}

	public void setFiltroUsuarios(String filtroUsuarios) {
		this.filtroUsuarios = filtroUsuarios;
	}

	public List<Usuario> getUsuarios() {
		return this.usuarios;
	}
	
	
	public List<Integer> getAreasSelecionadas() {
		return areasSelecionadas;
	}
	
	public void setAreasSelecionadas(List<Integer> areasSelecionadas) {
		this.areasSelecionadas = areasSelecionadas;
	}

	public List<EmpresaArea> getAreasResponsaveis() {
		return areasResponsaveis;
	}

	public void setAreasResponsaveis(List<EmpresaArea> areasResponsaveis) {
		this.areasResponsaveis = areasResponsaveis;
	}

	
	public List<Anexo> getVersoes() {
		return versoes;
	}

	public void setVersoes(List<Anexo> versoes) {
		this.versoes = versoes;
	}
	
	public List<AnexoHistorico> getHistoricos() {
		return historicos;
	}

	public Anexo getVersao() {
		return versao;
	}

	public void setVersao(Anexo versao) {
		this.versao = versao;
	}

	public Integer getIdArea() {
		return idArea;
	}
	
	public void setIdArea(Integer idArea) {
		this.idArea = idArea;
	}
	
	public AnexoPermissao getAnexoPermissao() {
		return anexoPermissao;
	}

	public void setAnexoPermissao(AnexoPermissao anexoPermissao) {
		this.anexoPermissao = anexoPermissao;
	}

	public List<UsuarioArea> getAreasUsuario() {
		return areasUsuario;
	}

	public void setAreasUsuario(List<UsuarioArea> areasUsuario) {
		this.areasUsuario = areasUsuario;
	}

	public Boolean getIncluiCorrespondenciaDoc() {
		return incluiCorrespondenciaDoc;
	}

	public void setIncluiCorrespondenciaDoc(Boolean incluiCorrespondenciaDoc) {
		this.incluiCorrespondenciaDoc = incluiCorrespondenciaDoc;
	}

	public void setArvore(TreeNode<KeyValue> arvore) {
		this.arvore = arvore;
	}

	public TreeNode<AnexoHierarquia> getRoot() {
		return root;
	}

	public void setRoot(TreeNode<AnexoHierarquia> root) {
		this.root = root;
	}

	public AnexoHierarquia getHierarquia() {
		return hierarquia;
	}

	public void setHierarquia(AnexoHierarquia hierarquia) {
		this.hierarquia = hierarquia;
	}

	public TreeNode<AnexoHierarquia> getArvoreAnexo() {
		return arvoreAnexo;
	}

	public void setArvoreAnexo(TreeNode<AnexoHierarquia> arvoreAnexo) {
		this.arvoreAnexo = arvoreAnexo;
	}

	public List<AnexoHierarquia> getDiretoriosAnexo() {
		return diretoriosAnexo;
	}

	public void setDiretoriosAnexo(List<AnexoHierarquia> diretoriosAnexo) {
		this.diretoriosAnexo = diretoriosAnexo;
	}
	
	public AnexoHierarquia getHierarquiaView() {
		return hierarquiaView;
	}

	public void setHierarquiaView(AnexoHierarquia hierarquiaView) {
		this.hierarquiaView = hierarquiaView;
	}

	public TreeNode<AnexoHierarquia> getSelectedNodeHierarquia() {
		return selectedNodeHierarquia;
	}

	public void setSelectedNodeHierarquia(TreeNode<AnexoHierarquia> selectedNodeHierarquia) {
		this.selectedNodeHierarquia = selectedNodeHierarquia;
	}

	/**
	 * Runs once after injection and sets the default search period, from the first day of the
	 * previous month up to now.
	 */
	@PostConstruct
	public void init() {
		logger.debug("Iniciando ConsultaDocumentosMBean...");
		this.idEmpresa = coreMBean.getEmpresaUser().getId().getIdEmpresa();
		this.diretorios = new ArrayList<String>();
		
		this.dataInicial = new Date(System.currentTimeMillis());
		// The Calendar starts at the current time. Stepping back one month and then to the month's
		// lowest day gives, for example, 1 February when run on 20 March or 31 March, with the
		// time of day unchanged.
		Calendar c = Calendar.getInstance();
		this.dataInicial.getTime();
		c.add(Calendar.MONTH, -1);
		c.set(Calendar.DAY_OF_MONTH, c.getActualMinimum(Calendar.DAY_OF_MONTH));
		this.dataInicial = c.getTime();
		this.dataFinal = new Date(System.currentTimeMillis());
		
		this.doctoConteudo = new AnexoConteudo();
	}
	
	/**
	 * Loads the lookup data other actions read: company areas (area labels, permission views), the
	 * user's areas (tree type 4, permaoRevisao), folders, company users and the correspondence
	 * flag. It also resets the tree type to areas.
	 */
	public void initView() {
		logger.debug("Executando initView...");
		
		this.tipoTree = 4;
		// This local idEmpresa comes from getEmpresa().getId() and shadows the field, which init
		// fills from the link's composite id.
		Integer idEmpresa = coreMBean.getEmpresaUser().getEmpresa().getId();
		Integer idUsuario = coreMBean.getEmpresaUser().getUsuario().getId();
		this.areas = cadastroService.findAreasByEmpresa(idEmpresa, false);
		this.areasUsuario = cadastroService.findAreasByUsuario(idUsuario, idEmpresa);
		this.hierarquias = gedService.findHierarquiaByModulo(idEmpresa, null, null);
		
		// usuarios + heranças
		this.usuariosEmpresa = new ArrayList<Usuario>();
		List<UsuarioEmpresa> usersEmp = segurancaService.findUsuariosByEmpresa(idEmpresa, null, null, null, false);
		if (usersEmp != null) {
			for (UsuarioEmpresa userEmp : usersEmp) {
				this.usuariosEmpresa.add(userEmp.getUsuario());
			}
		}
		
		// The reference value is cast to Boolean; a null result keeps correspondence documents in
		// search.
		this.incluiCorrespondenciaDoc = (Boolean) coreService.getRefValueByName(idEmpresa, TipoRefCode.CORRESPONDENCIA_INCLUIR_DOCUMENTOS);
	}
	
	/**
	 * Rebuilds arvore from scratch from the cached lists. search calls it at its end and
	 * handleSelectTipoTree calls it on a type change; a null tipoTree falls back to areas.
	 */
	private void initTree() {
		org.primefaces.model.DefaultTreeNode<KeyValue> root = new DefaultTreeNode<KeyValue>();
		
		if (this.tipoTree == null) {
			this.tipoTree = 4; // areas
		}
		
		// Gathers each folder used by a cached document together with all its ancestors, so the
		// tree shows the full path to every used folder.
		if (this.tipoTree == 1) {
			// hierarquia
			List<Anexo> anexos = this.documentosCache;
			HashMap<String, Integer> termos = new HashMap<String, Integer>();
			HashMap<Integer, AnexoHierarquia> hierarquia = new HashMap<Integer, AnexoHierarquia>();
			
			if (anexos != null) {
				for (Anexo item : anexos) {
					String doctoTxt = "-";
					
					if (item.getIdHierarquia() != null) {
						AnexoHierarquia hier = this.getHierarquia(item.getIdHierarquia());
						doctoTxt = hier.getDescricao();
						hierarquia.put(hier.getId(), hier);
						
						// Climbs the parents until getHierarquia returns null. A top-level folder
						// has a null parent id, and a lookup with null matches no folder, which
						// ends the loop.
						AnexoHierarquia hierPai = this.getHierarquia(hier.getIdHierarquiaPai());
						while(hierPai != null) {
							hierarquia.put(hierPai.getId(), hierPai);
							hierPai = this.getHierarquia(hierPai.getIdHierarquiaPai());
						}
					} else {
						doctoTxt = "Indefinida";
					}
					
					// These counts only feed the check for "Indefinida" below; this tree type
					// shows no counts.
					Integer termo = termos.get(doctoTxt);
					
					if (termo == null) {
						termos.put(doctoTxt, 1);
					} else {
						termos.put(doctoTxt, termos.get(doctoTxt) + 1);
					}
				}
			} 
			
			// Documents without a folder are grouped under a synthetic folder with id 0, the key
			// handleSelectTree tests for them.
			if (termos.containsKey("Indefinida")) {
				AnexoHierarquia anxInd = new AnexoHierarquia();
				anxInd.setId(0);
				anxInd.setDescricao("Indefinida");
				hierarquia.put(0, anxInd);
			}
			
			// First pass: adds top-level folders directly under root. getTreeNodePai prevents a
			// second node for an id already in the tree.
			for (Integer itemId : hierarquia.keySet()) {
				AnexoHierarquia hier = hierarquia.get(itemId);
				if (hier.getIdHierarquiaPai() != null) {
					continue;
				}
				
				TreeNode<KeyValue> nodePai = getTreeNodePai(hier.getId().toString(), root);
				if (nodePai == null) {
					nodePai = root;
				
					DefaultTreeNode<KeyValue> node = new DefaultTreeNode<KeyValue>
						(new KeyValue(hier.getId(), String.format("%s", hier.getDescricao())), nodePai);
					node.setExpanded(true);
				}
			}

			// monta a arvore
			for (Integer item : hierarquia.keySet()) {
				AnexoHierarquia hier = hierarquia.get(item);
				if (hier.getIdHierarquiaPai() == null) {
					continue;
				}
				
				// Second pass places child folders. A folder already created as some other
				// folder's ancestor is skipped; otherwise montaNoPai finds or creates its parent
				// chain first, so HashMap iteration order does not matter. Example: child 7 with
				// parent 3 under top-level 1, visited before 3, makes montaNoPai create node 3
				// under node 1; node 7 goes under 3, and 3 is skipped when its turn comes.
				if (getTreeNodePai(item.toString(), root) != null) {
					continue;
				}
				TreeNode<KeyValue> nodePai = montaNoPai(hier.getIdHierarquiaPai(), hierarquia, root);
				
				DefaultTreeNode<KeyValue> node = new DefaultTreeNode<KeyValue>
					(new KeyValue(item, String.format("%s", hier.getDescricao())), nodePai);
				node.setExpanded(true);
			}
		} else if (this.tipoTree == 2) {
			// temas
			Integer idEmpresa = coreMBean.getEmpresaUser().getEmpresa().getId();
			List<Tema> temas = cadastroService.findTemas(null, idEmpresa);
			for (Tema tema : temas) {
				if (tema.getIdTemaPai() != null) {
					continue;
				}
								
				new DefaultTreeNode<KeyValue>
					(new KeyValue(tema.getDescricao(), String.format("%s", tema.getDescricao())), root);
			}
		} else if (this.tipoTree == 3) {
			// datas
			DefaultTreeNode<KeyValue> item = new DefaultTreeNode<KeyValue>(new KeyValue("RECENTES", "Recentes"), root);
			new DefaultTreeNode<KeyValue>(new KeyValue("7_DIAS", "Últimos 7 dias"), item);
			new DefaultTreeNode<KeyValue>(new KeyValue("15_DIAS", "Últimos 15 dias"), item);
			new DefaultTreeNode<KeyValue>(new KeyValue("30_DIAS", "Este mês"), item);
			new DefaultTreeNode<KeyValue>(new KeyValue("ANO_ATUAL", "Anteriores neste ano"), root);
			new DefaultTreeNode<KeyValue>(new KeyValue("ANO_ANTERIOR", "Ano anterior"), root);
			new DefaultTreeNode<KeyValue>(new KeyValue("ANOS_ANTERIORES", "Antigos"), root);
			item.setExpanded(true);
		}  else if (this.tipoTree == 4) {
			// areas
			HashMap<Integer, Integer> mapArea = new HashMap<Integer, Integer>();
			if (this.documentosCache != null) {
				for (Anexo item : this.documentosCache) {
					if (item.getIdArea() == null || mapArea.containsKey(item.getIdArea())) {
						continue;
					}
					
					mapArea.put(item.getIdArea(), item.getIdArea());
				}
			}
			
			for (Integer idArea : mapArea.keySet()) {
				for (UsuarioArea area : this.areasUsuario) {
					if (area.getId().getIdArea().equals(idArea)) {
						String descMenor = area.getArea().getDescricao();
						// Labels are the sigla plus the description cut to 25 characters; a
						// 30-character description keeps its first 25.
						if (descMenor != null && descMenor.length() > 25) {
							descMenor = descMenor.substring(0,25);
						}
						new DefaultTreeNode<KeyValue>
							(new KeyValue(area.getId(), 
										  area.getArea().getSigla() + " - " + 
										  		descMenor), root);
					}
				}
			}
		}  else if (this.tipoTree == 5) {
			// módulo 
			Map<String, Integer> termos = new HashMap<String, Integer>();
			if (this.documentosCache != null) {
				for (Anexo item : this.documentosCache) {
					Integer termo = termos.get(item.getModulo());
					if (termo == null) {
						termos.put(item.getModulo(), 1);
					} else {
						termos.put(item.getModulo(), termos.get(item.getModulo()) + 1);
					}
				}
			}
			
			for(String itemKey : termos.keySet()) {
				TipoModulo key = TipoModulo.fromSigla(itemKey);
				// fromSigla maps each counted code to its TipoModulo, and a node is added only
				// when that constant's sigla is itself a counted key.
				if (termos.containsKey(key.getSigla())) {
					new DefaultTreeNode<KeyValue>(new KeyValue(key.getSigla(), 
							String.format("%s (%d)", key.toDesc(), 
													 			 termos.get(key.getSigla()))), root);
				}
			}
		} else if (this.tipoTree == 6) {
			// tamanhos
			DefaultTreeNode<KeyValue> item = new DefaultTreeNode<KeyValue>(new KeyValue("EXTENSOS", "Extensos"), root);
			new DefaultTreeNode<KeyValue>(new KeyValue("100MB", "Acima de 100MB"), item);
			new DefaultTreeNode<KeyValue>(new KeyValue("10MB", "Acima de 10MB"), item);
			item = new DefaultTreeNode<KeyValue>(new KeyValue("INTERMEDIARIOS", "Intermediários"), root);
			new DefaultTreeNode<KeyValue>(new KeyValue("5:10MB", "Entre 5MB e 10MB"), item);
			new DefaultTreeNode<KeyValue>(new KeyValue("1:5MB", "Entre 1MB e 5MB"), item);
			new DefaultTreeNode<KeyValue>(new KeyValue("1MB", "Abaixo de 1MB"), root);
			item.setExpanded(true);
		} else if (this.tipoTree == 7) {
			// módulo FLH
			List<Anexo> hierarquia = this.documentosCache;
			Map<String, Integer> termos = new HashMap<String, Integer>();
			for (Anexo item : hierarquia) {
				if (item.getModulo().equals(TipoModulo.FOLHA_ROSTO.getSigla())) {
					Integer termo = termos.get(item.getHierarquia());
					if (termo == null) {
						termos.put(item.getHierarquia(), 1);
					} else {
						termos.put(item.getHierarquia(), termos.get(item.getHierarquia()) + 1);
					}
				}
			}
			
			for(String itemKey : termos.keySet()) {
				if (itemKey == null) {
					continue;
				}
				// The regex "\\\\" matches one literal backslash, so "A\B\C" splits into three
				// segments.
				String[] estrutura = itemKey.split("\\\\");
				
				// The first segment becomes a top-level node keyed by its own text, shared by
				// every path that starts with it.
				TreeNode<KeyValue> node = this.getTreeNodePai(estrutura[0], root);
				if (node == null) {
					node = new DefaultTreeNode<KeyValue>(new KeyValue(estrutura[0], 
							String.format("%s", estrutura[0])), root);
				}
				node.setExpanded(true);
				
				// loop na estrutura
				if (estrutura.length <= 1) {
					continue;
				}
				
				// Each later segment gets a node keyed by the joined path up to it, for example
				// "A\B" for the second segment of "A\B\C". Its parent is looked up by the previous
				// segment's text alone, with root as the fallback. Only the last segment's label
				// carries the count, for example "C (4)".
				for(int idx = 1; idx < estrutura.length; idx ++) {
					TreeNode<KeyValue> nodePai = this.getTreeNodePai(estrutura[idx-1], root);
					if (nodePai == null) {
						nodePai = root;
					}
					
					StringBuilder textoKey = new StringBuilder();
					for(int jIdx = 0; jIdx <= idx; jIdx ++) {
						if (jIdx > 0) {
							textoKey.append("\\");
						}
						textoKey.append(estrutura[jIdx]);
					}

					StringBuilder textoAux = new StringBuilder();
					if (idx == (estrutura.length-1)) {
						textoAux.append(" (").append(termos.get(itemKey)).append(")");
					}
					
					new DefaultTreeNode<KeyValue>(new KeyValue(textoKey, 
							String.format("%s%s", estrutura[idx], textoAux)), nodePai);
				}
			}
		} else if (this.tipoTree == 8) {
			// compartilhado comigo
			// areas resp. compartilhamento
			HashMap<Integer, Integer> mapArea = new HashMap<Integer, Integer>();
			
			for (Anexo item : this.documentosShared) {
				if (item.getIdArea() == null || mapArea.containsKey(item.getIdArea())) {
					continue;
				}
				
				mapArea.put(item.getIdArea(), item.getIdArea());
			}
			
			List<EmpresaArea> areas = cadastroService.findAreasByEmpresa(this.idEmpresa, false);
			
			for (Integer idArea : mapArea.keySet()) {
				for(EmpresaArea area : areas) {
					if (!area.getId().equals(idArea)) {
						continue;
					}
					
					String descMenor = area.getDescricao();
					if (descMenor != null && descMenor.length() > 25) {
						descMenor = descMenor.substring(0,25);
					}
					
					new DefaultTreeNode<KeyValue>(new KeyValue(area.getId(), 
							area.getSigla() + " - " + descMenor), root);
				}
			}
		}
		
		root.setExpanded(true);
		this.arvore = root;
	}
	
	/**
	 * Reloads all state: it clears the lists and row marks, queries fullSearch, filters by
	 * permission, version and area, attaches area objects, copies the result to documentos, loads
	 * shared documents and rebuilds the tree. On BusinessException it shows a message, and the
	 * lists stay cleared or partly filled.
	 */
	public void search() {
		logger.debug("Executando search...");
		String modulo = null;
		// Under tree type 5 the selected node's key becomes the module filter, so selectedNode
		// must be set in that case.
		if (this.tipoTree != null && this.tipoTree.equals(5)) {
			modulo = this.selectedNode.getData().getKey().toString();
		}
		
		try {
			LocalDate localDataInicial = null;
			LocalDate localDataFinal = null;
			this.documentosCache = new ArrayList<Anexo>();
			this.documentosShared = new ArrayList<Anexo>();
			this.documentos = new ArrayList<Anexo>();
			this.selecaoDocumentos.limpar();

			this.selectedAreas = new ArrayList<Integer>();
			if (this.idArea != null) {
				this.selectedAreas.add(this.idArea);
			}
			
			// Dates are converted in the system default zone to LocalDate, dropping the time of
			// day; a null date leaves that bound open.
			if (this.dataInicial != null) {
				localDataInicial = this.dataInicial.toInstant()
					    .atZone(ZoneId.systemDefault())
					    .toLocalDate();
			}
			
			if (this.dataFinal != null) {
				localDataFinal = this.dataFinal.toInstant()
					    .atZone(ZoneId.systemDefault())
					    .toLocalDate();
			}
			
			Integer idEmpresa = coreMBean.getEmpresaUser().getId().getIdEmpresa();
			List<Anexo> anexos = gedService.fullSearch(idEmpresa, this.descricao, localDataInicial, localDataFinal, modulo, 15000, this.selectedAreas);
			// filtrar somente aquelas que o usuário pode ver segundo permissões
			List<UsuarioArea> areasCache = cadastroService.findAreasByUsuario(coreMBean.getEmpresaUser().getUsuario().getId(), idEmpresa);
			ArrayList<Integer> areasUsuario = new ArrayList<Integer>(); 
			for (UsuarioArea usr : areasCache) {
				areasUsuario.add(usr.getId().getIdArea());
			}
			
			if (anexos != null) {
				for (Anexo anexo : anexos) {
					Boolean flagPermissao = false;
					
					if (this.idArea != null && anexo.getIdArea() != null) {
						if (!anexo.getIdArea().equals(this.idArea)) {
							continue;
						}
					}
					
					// One permission query is made per search result.
					List<AnexoPermissao> permissoes = gedService.findPermissoesAnexo(idEmpresa, anexo.getId().getIdAnexo());
					for (AnexoPermissao anx : permissoes) {
						// ignora permissão de outra área que não seja do próprio usuário
						if ((anx.getIdArea() != null && !areasUsuario.contains(anx.getIdArea())
								|| anx.getIdArea() == null && anx.getIdUsuario() != null)
								&& (anx.getIdUsuario() == null
										|| !anx.getIdUsuario().equals(coreMBean.getEmpresaUser().getUsuario().getId()))) {
							continue;
						}
						flagPermissao = true;
					}
					
					// The correspondence exclusion applies before and independently of the
					// permission result.
					if (anexo.getModulo().equals(TipoModulo.CORRESPONDENCIAS.getSigla())) {
						if (this.incluiCorrespondenciaDoc != null && this.incluiCorrespondenciaDoc.equals(false)) {
							continue;
						}						
					}
										
					if (flagPermissao) {
						// Only current versions are kept: either there is no version link, or the
						// attachment is itself the current version. Example: attachment 12 whose
						// idVersaoAtual is 15 is dropped, while attachment 15 is kept.
						if (anexo.getIdVersaoAtual() == null || anexo.getId().getIdAnexo().equals(anexo.getIdVersaoAtual())) {
							documentosCache.add(anexo);
						}
					}
					
					// The area object from initView's areas is attached even to results not kept.
					if (anexo.getIdArea() != null) {
						for (EmpresaArea area : areas) {
							if (area.getId().equals(anexo.getIdArea())) {
								anexo.setArea(area);
								break;
							}
						}
					}
				}
			}
			
			// documentos is a separate list from documentosCache, so node filtering can clear it
			// without losing the cache.
			for(Anexo docto : documentosCache) {
				this.documentos.add(docto);
			}
			
			// compartilhados
			Integer idUsuario = coreMBean.getUsuario().getId();
			List<AnexoPermissao> sharedLst = gedService.findAnexosCompartilhadosByUsuario(idEmpresa, idUsuario);
			for(AnexoPermissao item : sharedLst) {
				this.documentosShared.add(item.getAnexo());
			}
			
			// montar a arvore
			this.initTree();
		} catch (BusinessException bizExc) {
			this.addErrorMessage(null, "Erro buscando anexos", bizExc);
			logger.error("EJBExc", bizExc);
		} 
	}
	
	/**
	 * Rebuilds only the tree for the new type, without querying again; documentos keeps its
	 * current contents.
	 */
	public void handleSelectTipoTree() {
		logger.debug("Selecionando tipo({})...", this.tipoTree);
		// renderiza TREE...
		this.initTree();
	}
	
	/**
	 * Refills documentos from the cache for the selected node and clears the row marks. Each
	 * branch assumes the key type that initTree put in the nodes for the same tipoTree.
	 */
	public void handleSelectTree() {
		logger.debug("Selecionando tree...");
		// filtrar a listagem dos documentos
		if (this.tipoTree == null) {
			return;
		}
		
		// tree x documentos
		if (this.selectedNode == null || this.selectedNode.getData() == null) {
			return;
		}
		
		this.documentos.clear();
		this.selecaoDocumentos.limpar();
		TreeNode<KeyValue> node = this.selectedNode;
		KeyValue keyVal = node.getData();
		
		// A document is shown when its folder is the node's folder; otherwise iterateNodeItem
		// checks whether its folder lies under the node. Picking a parent folder therefore shows
		// the documents of its subfolders too. Key 0 is the "Indefinida" node.
		if (this.tipoTree.equals(1)) {
			// hierarquia
			for (Anexo docto : this.documentosCache) {
				if (docto.getIdHierarquia() != null) {
					AnexoHierarquia hier = this.getHierarquia(docto.getIdHierarquia());
					Integer nodeId = (Integer) keyVal.getKey();
					
					if (hier.getId().equals(nodeId)) {
						this.documentos.add(docto);
					} else {
						// vasculha os filhos
						this.iterateNodeItem(node, docto);
					}
				} else {
					if (keyVal.getKey().equals(0)) {
						this.documentos.add(docto);
					}
				}
			}
		} else if (this.tipoTree.equals(2)) {
			// tema
			for (Anexo docto : this.documentosCache) {
				// Makes one theme query per cached document. A document is added once for each of
				// its themes whose description matches.
				List<AnexoTema> temas = gedService.findTemasAnexo(docto.getId().getIdEmpresa(), docto.getId().getIdAnexo());
				if (temas != null) {
					// está associado aquele tema?
					for (AnexoTema tema : temas) {
						if (tema.getTema().getDescricao().equalsIgnoreCase(keyVal.getKey().toString())) {
							this.documentos.add(docto);
						}
					}					
				}
			}
		} else if (this.tipoTree.equals(3)) {
			// data
			LocalDate sysDate = LocalDate.now();
			String keyTxt = keyVal.getKey().toString();
			for (Anexo docto : this.documentosCache) {
				long totalDays = Math.abs(ChronoUnit.DAYS.between(sysDate, docto.getDatHorUpload().toLocalDate()));
				if (keyTxt.equals("RECENTES")) {
					if (totalDays <= 7) {
						this.documentos.add(docto);
					}
				} else if (keyTxt.equals("7_DIAS")) {
					if (totalDays <= 7) {
						this.documentos.add(docto);
					}
				} else if (keyTxt.equals("15_DIAS")) {
					if (totalDays <= 15) {
						this.documentos.add(docto);
					}
				} else if (keyTxt.equals("30_DIAS")) {
					if (totalDays <= 30) {
						this.documentos.add(docto);
					}
				} else if (keyTxt.equals("ANO_ATUAL")) {
					if (totalDays <= 365) {
						this.documentos.add(docto);
					}
				} else if (keyTxt.equals("ANO_ANTERIOR")) {
					if (totalDays > 365 && totalDays <= 720) {
						this.documentos.add(docto);
					}
				} else if (keyTxt.equals("ANOS_ANTERIORES")) {
					if (totalDays > 720) {
						this.documentos.add(docto);
					}
				}
			}
		} else if (this.tipoTree.equals(4)) {
			// area
			for (Anexo docto : this.documentosCache) {
				// The key must be the UsuarioAreaPK that tree type 4 creates; any other key type
				// fails this cast.
				UsuarioAreaPK usrArea = (UsuarioAreaPK) keyVal.getKey();
				if (docto.getIdArea() != null && docto.getIdArea().equals(usrArea.getIdArea())) {
					this.documentos.add(docto);
				}
			}
		} else if (this.tipoTree.equals(5)) {
			// módulo
			for (Anexo docto : this.documentosCache) {
				if (docto.getModulo().equals(keyVal.getKey().toString())) {
					this.documentos.add(docto);
				}
			}
		} else if (this.tipoTree.equals(6)) {
			// tamanho
			String keyTxt = keyVal.getKey().toString();
			for (Anexo docto : this.documentosCache) {
				// Divides tamanho by 1024 twice and compares the result with MB thresholds. For
				// example, 15,728,640 gives 15, which matches only "10MB". EXTENSOS uses the same
				// test as 100MB, and INTERMEDIARIOS the same as 5:10MB.
				double size = docto.getTamanho() / 1024 / 1024; 
				if (keyTxt.equals("EXTENSOS") || keyTxt.equals("100MB")) {
					if (size >= 100) {
						this.documentos.add(docto);
					}
				}
				else if (keyTxt.equals("10MB")) {
					if (size >= 10) {
						this.documentos.add(docto);
					}
				} else if (keyTxt.equals("INTERMEDIARIOS") || keyTxt.equals("5:10MB")) {
					if (size >= 5 && size < 10) {
						this.documentos.add(docto);
					}
				} else if (keyTxt.equals("1:5MB")) {
					if (size >= 1 && size < 5) {
						this.documentos.add(docto);
					} 
				} else if (keyTxt.equals("1MB")) {
					if (size < 1) {
						this.documentos.add(docto);
					}
				}
			}
		} else if (this.tipoTree.equals(7)) {
			// módulo FLH
			for (Anexo docto : this.documentosCache) {
				// Every node of this tree shows all FOLHA_ROSTO documents, whichever path was
				// picked.
				if (docto.getModulo().equals(TipoModulo.FOLHA_ROSTO.getSigla())) {
					this.documentos.add(docto);
				}
			}
		} else if (this.tipoTree.equals(8)) {
			// compartilhados
			this.documentos.addAll(this.documentosShared);
		}
	}
	
	/**
	 * Depth-first walk over the node's descendants that adds docto at the first descendant whose
	 * Integer key equals the document's folder id. Node keys must be Integers, as in tree type 1.
	 */
	private void iterateNodeItem(TreeNode<KeyValue> node, Anexo docto) {
		if (docto == null || docto.getIdHierarquia() == null) {
			return;
		}
		
		// vasculha o node
		if ( node.getChildCount() == 0) {
			return;
		}
		
		// vasculha os filhos
		for (TreeNode<KeyValue> nodeItem : node.getChildren()) {
			Integer nodeId = (Integer) nodeItem.getData().getKey();
			if (docto.getIdHierarquia().equals(nodeId)) {
				this.documentos.add(docto);
				return;
			}
			// vasculha os filhos
			this.iterateNodeItem(nodeItem, docto);
		}		
	}
	
	/**
	 * Loads the detail panel for documento: user permission rows, content and metadata, area
	 * permissions from JSON, the area object, themes, versions, history, owner, folder and the
	 * folder picker tree. JSON errors become screen messages; BusinessException and other
	 * IOException are only logged.
	 */
	public void viewDocumento() {
		logger.debug("Visualizando documento...");
		try {
			this.permissoesUsuarios = new ArrayList<AnexoPermissao>();
			List<AnexoPermissao> permissaoDB = gedService.findPermissoesAnexo(this.documento.getId().getIdEmpresa(), this.documento.getId().getIdAnexo());
			for (AnexoPermissao anx : permissaoDB) {
				// Only rows that name a user are kept here; area permissions are read from the
				// document's permissao JSON instead.
				if (anx.getIdUsuario() != null) {
					this.permissoesUsuarios.add(anx);
				}
			}
			
			this.doctoMetadata = new HashMap<String, Object>();
			this.doctoTemas = new ArrayList<AnexoTema>();
			
			if (this.documento != null) {
				
				// montando a view
				ObjectMapper mapper = new ObjectMapper();
				mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
				mapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
				
				this.doctoConteudo = gedService.getAnexoConteudoById(this.documento.getId().getIdEmpresa(), 
															   		 this.documento.getId().getIdAnexo());
				if (this.doctoConteudo == null) {
					this.doctoConteudo = new AnexoConteudo();
				} 
				
				// metadados adicionais
				if (this.doctoConteudo.getMetadata() != null && !this.doctoConteudo.getMetadata().isEmpty()) {
					// The metadata JSON is parsed into a raw Map and merged, so each top-level
					// JSON key becomes a map entry.
					Map<String,Object> mapJson = mapper.readValue(this.doctoConteudo.getMetadata(), Map.class);
					this.doctoMetadata.putAll(mapJson);
				}
				
				// permissões
				this.permissoesAreas = new ArrayList<EmpresaArea>();
				if (this.documento.getPermissao() != null && !this.documento.getPermissao().isEmpty()) {
					// Expects a JSON object whose "areas" key holds integer ids, the shape
					// updatePermissoes writes. Ids are matched against the areas from initView, so
					// an id missing from that list is dropped.
					Map<String,Object> mapJson = mapper.readValue(this.documento.getPermissao(), Map.class);
					this.permissoesAreas = new ArrayList<EmpresaArea>();
					
					if (mapJson.containsKey("areas")) {
						@SuppressWarnings("unchecked")
						List<Integer> areasId = (List<Integer>) mapJson.get("areas");
						if (areasId != null && !areasId.isEmpty()) {
							// The outer loop runs over areas, so permissoesAreas follows that
							// list's order and holds each area at most once.
							for(EmpresaArea area : this.areas) {
								for (Integer areaId : areasId) {
									if (areaId.equals(area.getId())) {
										this.permissoesAreas.add(area);
										break;
									}
								}
							}
						}
					}
				}
				
				if (this.documento.getIdArea() != null) {
					for (EmpresaArea area : this.areas) {
						if (area.getId().equals(this.documento.getIdArea())) {
							this.documento.setArea(area);
							break;
						}
					}
				}

				// Associando os temas
				Integer idEmpresa = this.documento.getId().getIdEmpresa();
				Integer idAnexo = this.documento.getId().getIdAnexo();
				this.doctoTemas = gedService.findTemasAnexo(idEmpresa, idAnexo);
				
				// Versões do documento
				this.versoes = gedService.findVersoesAnexo(idEmpresa, idAnexo);
				
				// histórico das alterações colaborativas do anexo
				this.historicos = gedService.findHistoricosAnexo(idEmpresa, idAnexo);
				
				if (this.documento.getIdProprietario() != null) {
					Usuario usuario = segurancaService.getUsuarioById(this.documento.getIdProprietario());
					this.documento.setUsuario(usuario);
				}
				
				// localizar hierarquia do documento
				if (this.documento.getIdHierarquia() != null) {
					this.hierarquiaView = this.getHierarquia(this.documento.getIdHierarquia()); 
				}
				
				
				// Needs documento's module, so it runs only after the document is known.
				this.refreshTreeView();
			}
		}  catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
		} catch (JsonParseException jsonExc) {
			logger.error("jsonExc", jsonExc);
			this.addErrorMessage(null, "Documento", jsonExc.getMessage());
		} catch (JsonMappingException jsonExc) {
			logger.error("jsonExc", jsonExc);
			this.addErrorMessage(null, "Documento", jsonExc.getMessage());
		} catch (IOException ioExc) {
			logger.error("ioExc", ioExc);
		} 
	}

	public void viewUploadedFileAnexo() {
		logger.debug("Visualizando anexo upload");
		if (this.documento == null) {
			this.addErrorMessage(null, "Anexo", "Impossível encontrar anexo do arquivo");
			return;
		}
	}

	public void viewUploadedFileAnexoVersao() {
		logger.debug("Visualizando anexo upload");
		if (this.versao == null) {
			this.addErrorMessage(null, "Anexo", "Impossível encontrar anexo do arquivo");
			return;
		}
	}	
	
	
	public void viewUploadedFileNovaVersao() {
		logger.debug("Visualizando anexo upload, params={}");
		if (this.uploadTemp == null) {
			this.addErrorMessage(null, "Anexo", "Impossível encontrar anexo do arquivo");
			return;
		}
	}
	
	/**
	 * Turns the pending upload into a new version of documento. It opens the temp file, describes
	 * it with the name, type and length from streamedContent, and calls createAnexo with
	 * documento's id as the parent. It then asks for indexing and searches again. A missing temp
	 * file surfaces as the "Arquivo não encontrado" message.
	 */
	public void saveVersaoAnexo() {
		if (this.uploadTemp == null) {
			this.addErrorMessage(null, "Anexo", "Não há anexo disponível para seguir.");
			return;
		}
		
		if (this.tipoVersao == null) {
			this.addErrorMessage(null, "Anexo", "Tipo de versão (maior / menor), não foi informada.");
			return;
		}
		
		File tempPath = new File(this.uploadTemp.getTempFileName());
		// try-with-resources keeps the stream open through createAnexo and the refresh, and closes
		// it afterwards.
		try (FileInputStream fistream = new FileInputStream(tempPath)) {
			// The content length goes through toString and Long.valueOf to become the long that
			// UploadedFileInfo takes.
			UploadedFileInfo fileInfo = new UploadedFileInfo(this.streamedContent.getName(), 
					 										 this.streamedContent.getContentType(), 
					 										 Long.valueOf(this.streamedContent.getContentLength().toString()),
					 										 fistream);
			
			StringBuilder doctoPath = new StringBuilder();
			if (this.basePath != null && !this.basePath.isEmpty()) {
				doctoPath.append(this.basePath).append("\\");
			} else {
				doctoPath.append("Documentos\\");
			}
			doctoPath.append(this.pathDocumento);
			
			// The parent id links the new attachment to the document being versioned.
			Integer idAnexoPai = this.documento.getId().getIdAnexo();
			Anexo anexo = gedService.createAnexo(this.idEmpresa, TipoModulo.DOCUMENTOS.getSigla(), "Anexos", 
												 null,
												 this.documento.getHierarquia(),
												 null, this.documento.getIdArea(),
												 fileInfo, coreMBean.getUsuario().getId(), 
												 LocalDateTime.now(), idAnexoPai, this.tipoVersao);
			// Indexing is requested only when the service returned an attachment with an id.
			if (anexo != null && anexo.getId() != null) {
				// enviando o anexo para indexação
				gedService.manualIndex(anexo.getId().getIdEmpresa(), anexo.getId().getIdAnexo());	
			}
			
			// refresh da lista de documentos
			this.search();
		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			this.addErrorMessage(null, "Erro upload", bizExc);
		} catch (IOException fnfExc) {
			logger.error("fnfExc", fnfExc);
			this.addErrorMessage(null, "Arquivo não encontrado", fnfExc.getMessage());
		}
	}
	
	/**
	 * Depth-first search below nodes (the node itself is not tested) for the first node whose
	 * key's toString equals nodeKey, or null if there is none. Because keys are compared as
	 * strings, Integer 3 and String "3" match the same node.
	 */
	private TreeNode<KeyValue> getTreeNodePai(String nodeKey, TreeNode<KeyValue> nodes) {
		if (nodes == null) {
			return null;
		}
		
		 for (TreeNode<KeyValue> node : nodes.getChildren()) {
			 TreeNode<KeyValue> nodeItem = node;
			 KeyValue keyValue = nodeItem.getData();
			 if (nodeItem.getData() == null) {
				 continue;
			 }
			 
			 if (keyValue.getKey().toString().equals(nodeKey)) {
				 return nodeItem;
			 }
			 
			 if (nodeItem.getChildCount() > 0) {
				 TreeNode<KeyValue> nodePai = this.getTreeNodePai(nodeKey, nodeItem);
				 if (nodePai != null) {
					 return nodePai;
				 }
			 }
		 }
		 
		 return null;
	}
	
	/**
	 * Returns the node for folder idPai, creating it and any missing ancestors by recursion from
	 * the hierarquia map. A folder absent from the map falls back to root.
	 */
	private TreeNode<KeyValue> montaNoPai(Integer idPai, Map<Integer, AnexoHierarquia> hierarquia, TreeNode<KeyValue> root) {
		TreeNode<KeyValue> nodePai = getTreeNodePai(idPai.toString(), root);
		AnexoHierarquia hierPai = hierarquia.get(idPai);
		if (nodePai != null || hierPai == null) {
			return nodePai != null ? nodePai : root;
		}
		TreeNode<KeyValue> nodeAvo = hierPai.getIdHierarquiaPai() == null ? root
				: montaNoPai(hierPai.getIdHierarquiaPai(), hierarquia, root);
		DefaultTreeNode<KeyValue> node = new DefaultTreeNode<KeyValue>
			(new KeyValue(idPai, String.format("%s", hierPai.getDescricao())), nodeAvo);
		node.setExpanded(true);
		return node;
	}
	
	/**
	 * Deletes documento. Its module must be DOCUMENTOS or FOLHA_ROSTO, its item module must differ
	 * from DOCUMENTOS, and it must appear in the cached or shared lists of the last search. On
	 * success it shows a flash message and searches again.
	 */
	public void deleteAnexo() {
		if (this.documento == null) {
			this.addErrorMessage(null, "Anexo", "Documento não selecionado.");
			return;
		}
		
		try {
			if (!isExclusaoPermitida(this.documento)) {
				this.addErrorMessage(null, "Anexo", "Tipo de documento para exclusão inválido.");
				return;
			}
			
			if (this.documento.getItemModulo().equals(TipoModulo.DOCUMENTOS.getSigla())) {
				this.addErrorMessage(null, "Anexo", "Tipo de documento para exclusão inválido.");
				return;
			}
			
			// Membership is tested by id through contemAnexo, so a stale object with the same id
			// still counts.
			if (!contemAnexo(documentosCache, this.documento) && !contemAnexo(documentosShared, this.documento)) {
				this.addErrorMessage(null, "Anexo", "Documento fora da sua permissão de acesso.");
				return;
			}
			
			gedService.removeAnexo(this.documento.getId().getIdEmpresa(), this.documento.getId().getIdAnexo());
			this.addFlashMessage("growl", "Exclusão", "Documento removido com sucesso.");
			
			this.search();
		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			this.addErrorMessage(null, "Erro upload", bizExc);
		}
	}

	/**
	 * Somente anexos dos módulos GED e FLH podem ser excluídos.
	 */
	public boolean isExclusaoPermitida(Anexo doc) {
		return doc != null && (TipoModulo.DOCUMENTOS.getSigla().equals(doc.getModulo()) || TipoModulo.FOLHA_ROSTO.getSigla().equals(doc.getModulo()));
	}

	/**
	 * Sends a single row through the batch path, so its messages and refresh match those of a
	 * multi-row delete.
	 */
	public void excluirDocumentoLinha(Anexo linha) {
		exibirResultadoExclusao(ExclusaoLote.excluir(List.of(linha), Anexo::getNome, this::excluirDocumento));
	}

	public void excluirDocumentosSelecionados() {
		// Marked rows are taken from documentos, the list currently shown.
		List<Anexo> alvo = selecaoDocumentos.linhasMarcadas(documentos, a -> a);
		exibirResultadoExclusao(ExclusaoLote.excluir(alvo, Anexo::getNome, this::excluirDocumento));
	}

	/** Valida e remove um documento; falhas são lançadas como BusinessException. */
	private void excluirDocumento(Anexo doc) {
		if (!isExclusaoPermitida(doc)) {
			throw new BusinessException("Tipo de documento para exclusão inválido.");
		}
		if (TipoModulo.DOCUMENTOS.getSigla().equals(doc.getItemModulo())) {
			throw new BusinessException("Tipo de documento para exclusão inválido.");
		}
		if (!contemAnexo(documentosCache, doc) && !contemAnexo(documentosShared, doc)) {
			throw new BusinessException("Documento fora da sua permissão de acesso.");
		}
		gedService.removeAnexo(doc.getId().getIdEmpresa(), doc.getId().getIdAnexo());
	}

	/**
	 * Compares ids with equals. A null list or an id-less document gives false, and null entries
	 * are skipped.
	 */
	private static boolean contemAnexo(List<Anexo> lista, Anexo doc) {
		if (lista == null || doc.getId() == null) {
			return false;
		}
		for (Anexo a : lista) {
			if (a != null && doc.getId().equals(a.getId())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Does nothing for an empty result. Otherwise it unmarks the deleted rows, clears documento
	 * because it may be gone, searches again, and shows a success or warning flash depending on
	 * whether every deletion worked.
	 */
	private void exibirResultadoExclusao(ExclusaoLote.Resultado<Anexo> r) {
		if (r.isVazio()) {
			return;
		}
		selecaoDocumentos.desmarcar(r.excluidos());
		documento = null;
		search();
		if (r.isTudoCerto()) {
			addFlashMessage("growl", "Exclusão", r.getMensagem());
		} else {
			addFlashWarningMessage("growl", "Exclusão", r.getMensagem());
		}
	}
	
	public void prepareVersao() {
		logger.debug("Iniciando alteração/criação de versão...");
		
	}
	
	/**
	 * True when documento's area object equals the area object of one of the user's area links,
	 * which relies on EmpresaArea.equals; documento's area is set by search or viewDocumento.
	 */
	public Boolean permissaoRevisao() {
		logger.debug("Verifica se usuário tem permissão para anexar revisão...");
		
		if (this.documento == null) {
			return false;
		}
		
		// tem a mesma área?
		List<EmpresaArea> areasCache = new ArrayList<EmpresaArea>();
		for(UsuarioArea usr : this.areasUsuario) {
			areasCache.add(usr.getArea());
		}
		if (areasCache.contains(this.documento.getArea())) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Resets the user picker, then loads the distinct areas that have responsible users, sorted by
	 * sigla, and caches the map from area to users for handleSearchUsuarios.
	 */
	public void prepareUsuario() {
		logger.debug("Prepare addResponsavel...");
		this.areasSelecionadas = null;
		this.usuarioSelecionado = null;
		this.filtroUsuarios = null;
		this.usuarios = new ArrayList<Usuario>();
		
		try {
			List<UsuarioArea> areasResponsaveisCache = new ArrayList<UsuarioArea>();
			this.areasResponsaveis = new ArrayList<EmpresaArea>();
			
			// 1º listar areas / responsáveis
			Integer idEmpresa = coreMBean.getEmpresaUser().getId().getIdEmpresa();
			areasResponsaveisCache = 
					segurancaService.findUsuariosAreaByEmpresa(idEmpresa, null, null, false);
			
			for (UsuarioArea area : areasResponsaveisCache) {
				if (!this.areasResponsaveis.contains(area.getArea())) {
					this.areasResponsaveis.add(area.getArea());
				}
			}
			
			// Null areas or null siglas compare as equal, so they keep their relative places.
			this.areasResponsaveis.sort(new Comparator<EmpresaArea>() {
					@Override
					public int compare(EmpresaArea o1, EmpresaArea o2) {
						if (o1 == null || o2 == null) {
							return 0;
						}
						if (o1.getSigla() == null || o2.getSigla() == null) {
							return 0;
						}
						return o1.getSigla().compareTo(o2.getSigla()); 
					}
				});
			
			// 2º obter usuarios / herança da área / empresa
			this.usuariosAreaCache = cadastroService.findResponsaveisArea(idEmpresa);
		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			this.addErrorMessage(null, "Carregando responsáveis", bizExc);
		}
	}
	
	/**
	 * Rebuilds usuarios from the cache for each selected area without duplicates (contains uses
	 * Usuario.equals). A non-null filter keeps only names containing it, ignoring case, so "ana"
	 * matches "Mariana". The result is sorted by name.
	 */
	public void handleSearchUsuarios() {
		logger.debug("Buscando usuários...");
		
		if (this.usuarios == null) {
			this.usuarios = new ArrayList<Usuario>();
		}
		this.usuarios.clear();
		if (usuariosAreaCache == null) {
			return;
		}
		
		if (this.areasSelecionadas != null) {
			for (Integer itemArea : this.areasSelecionadas) {
				List<Usuario> responsaveisLst = this.usuariosAreaCache.get(itemArea);
				if (responsaveisLst != null) {
					for (Usuario usr : responsaveisLst) {
						if (!this.usuarios.contains(usr) && this.filtroUsuarios == null) {
								this.usuarios.add(usr);
						} else if (!usuarios.contains(usr) && usr.getNome().toUpperCase().indexOf(this.filtroUsuarios.toUpperCase()) != -1) {
								this.usuarios.add(usr);
						}
					}
				}
			}
		}
		
		// A null name on either side returns 0, which leaves that pair's order unchanged.
		Collections.sort(this.usuarios, new Comparator<Usuario>() {
			@Override
			public int compare(Usuario usr1, Usuario usr2) {
				int cmp = 0;
				if (usr1.getNome() != null && usr2.getNome() != null) {
					cmp = usr1.getNome().compareTo(usr2.getNome());
				}
				return cmp;
			}
		});
	}

	public void handleSelectAreaResp() {
		if (this.areasSelecionadas == null) {
			return;
		}
		
		this.handleSearchUsuarios();
	}
	
	/**
	 * Persists a new user permission for documento at once and appends it to the shown list.
	 * documento must be set. The user is reloaded by id so the row carries a full Usuario for
	 * display.
	 */
	public void addUsuario() {
		if (this.usuarioSelecionado == null) {
			return;
		}
		
		logger.debug("Adicionando usuário...");
		if (this.permissoesUsuarios == null) {
			this.permissoesUsuarios = new ArrayList<AnexoPermissao>();
		}
		
		Usuario usr = segurancaService.getUsuarioById(this.usuarioSelecionado.getId());
		
		// persiste usuário / anexo
		this.anexoPermissao = new AnexoPermissao();
		this.anexoPermissao.getId().setIdEmpresa(this.documento.getId().getIdEmpresa());
		this.anexoPermissao.getId().setIdAnexo(this.documento.getId().getIdAnexo());
		this.anexoPermissao.setIdUsuario(this.usuarioSelecionado.getId());
		this.anexoPermissao.setIdUsuarioIns(coreMBean.getEmpresaUser().getUsuario().getId());
		this.anexoPermissao.setUsuario(usr);
		this.gedService.saveAnexoPermissao(this.anexoPermissao);			
		this.permissoesUsuarios.add(this.anexoPermissao);
	}

	/**
	 * Reloads the user rows from the service, then writes a JSON summary through updatePermissao.
	 * Example: areas 2 and 5 with no user rows give {"areas":[2,5]}; with no areas and no rows it
	 * writes {}.
	 */
	public void updatePermissoes() {
		logger.debug("Atualizando permissões...");
		if (this.permissoesUsuarios == null) {
			this.permissoesUsuarios = new ArrayList<AnexoPermissao>();
		}
		
		if (this.permissoesAreas == null) {
			this.permissoesAreas = new ArrayList<EmpresaArea>();
		}
		
		this.permissoesUsuarios = gedService
									  .findPermissoesAnexo(this.documento.getId().getIdEmpresa(), 
												 		   this.documento.getId().getIdAnexo());
		
		try {
			HashMap<String, Object> mapPermissoes = new HashMap<String, Object>();
			if (this.permissoesAreas.size() > 0) {
				ArrayList<Integer>  areasId = new ArrayList<Integer>();
				for (EmpresaArea area : this.permissoesAreas) {
					areasId.add(area.getId());
				}
				mapPermissoes.put("areas", areasId);
			}
			
			if (this.permissoesUsuarios.size() > 0) {
				// remove as entidades associadas antes de serializar
				for(AnexoPermissao anx : this.permissoesUsuarios) {
					anx.setArea(null);
					anx.setUsuario(null);
				}
				mapPermissoes.put("usuarios", this.permissoesUsuarios);
			}
			
			ObjectMapper mapper = new ObjectMapper();
			mapper.disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);
			String permissoesTxt = mapper.writeValueAsString(mapPermissoes);
			this.gedService.updatePermissao(this.documento.getId().getIdEmpresa(), 
										    this.documento.getId().getIdAnexo(), 
										    permissoesTxt.toString(), 
										    coreMBean.getUsuario().getId());			
		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			this.addErrorMessage(null, "Permissões", bizExc);
		} catch (JsonProcessingException jsonExc) {
			logger.error("jsonExc", jsonExc);
			this.addErrorMessage(null, "Permissões", jsonExc.getMessage());
		}
	}
	
	/**
	 * Copies the upload to a temp file named by a random UUID plus the lowercased extension, then
	 * records it in uploadTemp and stores the stream metadata. Example: "Relatorio.PDF" gives name
	 * "relatorio.pdf", extension "pdf" and a path of the form <tmpdir>/<uuid>.pdf. The temp
	 * directory is read from Hibernate's Environment properties.
	 */
	public void handleUploadAnexo(FileUploadEvent event) {
		logger.debug("Efetuando upload Anexo, arquivo=" + event.getFile().getFileName());
		try {
			InputStream istream = event.getFile().getInputStream();
			
			// Pegar o nome do arquivo de forma segura usando FilenameUtils
			String nome = FilenameUtils.getName(event.getFile().getFileName()).toLowerCase();
			String extensao = FilenameUtils.getExtension(event.getFile().getFileName()).toLowerCase();
			
			// O UUID é gerado para garantir uniqueness do nome
			UUID uuid = UUID.randomUUID();
			StringBuilder tempFile = new StringBuilder();
			tempFile.append(Environment.getProperties().getProperty("java.io.tmpdir"));
			tempFile.append(File.separator);
			tempFile.append(uuid.toString());
			tempFile.append(".").append(extensao);
			
			this.uploadTemp = new Anexo();
			this.uploadTemp.getId().setIdEmpresa(coreMBean.getEmpresaUser().getId().getIdEmpresa());
			this.uploadTemp.setNome(nome);
			this.uploadTemp.setExtensao(extensao);
			this.uploadTemp.setTempFileName(tempFile.toString());
			
			File outFile = new File(this.uploadTemp.getTempFileName());
			// REPLACE_EXISTING overwrites any file already at that path.
			Files.copy(istream, outFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
			
			this.streamedContent = DefaultStreamedContent
									 .builder()
									 .contentType(event.getFile().getContentType())
									 .name(event.getFile().getFileName())
						             .contentLength(event.getFile().getSize())
						             .stream(()->istream)
						             .build();
			
			istream.close();
			
			this.addInfoMessage("growl", "Upload", "Upload realizado com sucesso.");
		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			this.addErrorMessage(null, "Erro upload", bizExc);
		} catch (Exception exc) {
			logger.error("Exc", exc);
			this.addErrorMessage(null, "Erro de sistema inesperado:", exc.getMessage());
		} 
	}
	
	/**
	 * Deletes by company, attachment and sequence of the selected row, then removes it from the
	 * list (equals-based) and clears the selection.
	 */
	public void deletePermissao() {
		if (this.anexoPermissao == null) {
			this.addErrorMessage(null, "Permissão", "Usuário não selecionado.");
			return;
		}
		
		try {
			this.gedService.deleteAnexoPermissao(this.anexoPermissao.getId().getIdEmpresa(), 
												 this.anexoPermissao.getId().getIdAnexo(), 
												 this.anexoPermissao.getId().getSequencia());
			this.permissoesUsuarios.remove(this.anexoPermissao);
			this.anexoPermissao = null;
			this.addFlashMessage("growl", "Exclusão", "Permissão removido com sucesso.");
		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			this.addErrorMessage(null, "Erro upload", bizExc);
		}
	}
	
	/**
	 * Copies the picked folder's id into documento in memory only. Only the revision and
	 * expiration dates reach the service, and only when at least one of them is set; the success
	 * message is shown either way.
	 */
	public void saveResumo() {
		if (this.documento == null) {
			this.addErrorMessage(null, "Documento", "Anexo não selecionado.");
			return;
		}
		
		// garantindo que está alimentado
		if (this.hierarquia != null) {
			this.documento.setIdHierarquia(this.hierarquia.getId());
		}
		
		if (this.documento.getDatRevisao() != null || this.documento.getDatExpiracao() != null) {
			this.gedService.updateResumo(this.documento.getId().getIdEmpresa(), 
										 this.documento.getId().getIdAnexo(), 
										 this.documento.getDatRevisao(),
										 this.documento.getDatExpiracao());
		}
		
		this.addFlashMessage("growl", "Resumo", "Anexo atualizado com sucesso.");
	}
	
	/**
	 * Sends doctoConteudo's observation text for documento's key.
	 */
	public void saveObservacao() {
		if (this.documento == null) {
			this.addErrorMessage(null, "Documento", "Anexo não selecionado.");
			return;
		}
		
		if (this.doctoConteudo == null) {
			this.addErrorMessage(null, "Conteúdo", "Conteúdo inexistente.");
			return;
		}
		
		AnexoPK doctoPk = this.documento.getId();
		this.gedService.updateObservacao(doctoPk.getIdEmpresa(), 
										 doctoPk.getIdAnexo(), 
										 this.doctoConteudo.getObservacao());

		this.addFlashMessage("growl", "Observações", "Anexo atualizado com sucesso.");
	}	
	
	/**
	 * Drops the pending upload, so saveVersaoAnexo refuses to continue until another upload.
	 */
	public void removeAnexo() {
		logger.debug("removeAnexo()");
		try {
			this.uploadTemp = null;
		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			this.addErrorMessage(null, "Erro excluir upload", bizExc);
		}
	}

	/**
	 * Copies the picked folder into hierarquia, ignoring a null selection or a node without data.
	 */
	public void handleSelectNode() {
		logger.debug("Selecionando node...");
		
		if (this.selectedNodeHierarquia == null || this.selectedNodeHierarquia.getData() == null) {
			return;
		}
		
		if (this.selectedNodeHierarquia.getData() == null) {
			return;
		}
		
		this.hierarquia = this.selectedNodeHierarquia.getData();
	}
	
	/**
	 * Builds the folder picker from the folders the user's areas can reach, keeping those whose
	 * module starts with documento's module. Only DOCUMENTOS and FOLHA_ROSTO documents get
	 * folders; any other module leaves only the empty top node.
	 */
	public void refreshTreeView() {
		logger.debug("refreshTreeView...");
		List<Integer> areasUsuario = new ArrayList<Integer>();
		
		Integer idEmpresa = coreMBean.getEmpresaUser().getEmpresa().getId();
		List<UsuarioArea> areasCache = cadastroService.findAreasByUsuario(coreMBean.getEmpresaUser().getUsuario().getId(), idEmpresa);
		for (UsuarioArea usr : areasCache) {
			areasUsuario.add(usr.getId().getIdArea());
		}
		List<AnexoHierarquia> pastas = gedService.findHierarquiaByModulo(coreMBean.getEmpresaUser().getEmpresa().getId(), 
																		 TipoModulo.fromSigla(this.documento.getModulo()),
																		 areasUsuario);
		
		this.diretoriosAnexo = new ArrayList<AnexoHierarquia>();
		for (AnexoHierarquia pasta : pastas) {
			if (this.documento.getModulo().equals(TipoModulo.DOCUMENTOS.getSigla())) {
				// pastas do GED
				if (pasta.getModulo().startsWith(TipoModulo.DOCUMENTOS.getSigla())) {
					this.diretoriosAnexo.add(pasta);
				}
			} else if (this.documento.getModulo().equals(TipoModulo.FOLHA_ROSTO.getSigla())) {
				if (pasta.getModulo().startsWith(TipoModulo.FOLHA_ROSTO.getSigla())) {
					this.diretoriosAnexo.add(pasta);
				}
			}
		}
		
		// root first gets an empty top node. arvoreAnexo is then reassigned to each folder node
		// created, so after the loop it points to the last one, and the expansion loop walks that
		// node's children.
		this.root = new DefaultTreeNode("root", null, null);
		AnexoHierarquia nodeData = new AnexoHierarquia();
		this.arvoreAnexo = new DefaultTreeNode(nodeData, this.root);
		this.arvoreAnexo.setExpanded(true);
		
		for (AnexoHierarquia estrutura : this.diretoriosAnexo) {
			TreeNode nodePai;
			if (estrutura.getIdHierarquiaPai() == null) {
				this.arvoreAnexo = new DefaultTreeNode<AnexoHierarquia>(estrutura, root);
				nodePai = this.arvoreAnexo;
			} else {
				// A parent is found only if it was added earlier in pastas' order; otherwise the
				// folder goes under root.
				nodePai = this.getTreeNodePaiAnexo(estrutura.getIdHierarquiaPai(), root);
				if (nodePai == null) {
					nodePai = root;
				}
				this.arvoreAnexo = new DefaultTreeNode<AnexoHierarquia>(estrutura, nodePai);
			}
			
			// After each folder, an empty AnexoHierarquia node is added under nodePai: under the
			// folder itself when it is top-level, under its parent otherwise.
			nodeData = new AnexoHierarquia();
			new DefaultTreeNode<AnexoHierarquia>(nodeData, nodePai);
		}

		// iterar nodes e abrir aqueles que contenham somente o node filho como flag
		for(TreeNode<AnexoHierarquia> itemNode : this.arvoreAnexo.getChildren()) {
			if (this.iterateChildNodes(itemNode)) {
				itemNode.setExpanded(true);
			}
		}
	}
	
	/**
	 * Returns true when any direct child holds AnexoHierarquia data; the instanceof test already
	 * excludes null. The results of the deeper recursive calls are not used.
	 */
	private Boolean iterateChildNodes(TreeNode<AnexoHierarquia> node) {
		if (node.getChildCount() > 0) {
			for (TreeNode<AnexoHierarquia> itemNode : node.getChildren()) {
				if (itemNode.getData() instanceof AnexoHierarquia && itemNode.getData() != null) {
					return true;
				} else {
					this.iterateChildNodes(itemNode);
				}
			} 
		}
		return false;
	}	

	/**
	 * Finds the node for a folder id. The node itself matches only as a top-level folder (null
	 * parent id), while its children match only when they have a parent id.
	 */
	private TreeNode<AnexoHierarquia> getTreeNodePaiAnexo(Integer idEstrutura, TreeNode<AnexoHierarquia> node) {
		if (idEstrutura == null) {
			return null;
		}

		if (node.getData() instanceof AnexoHierarquia && 
				node.getData().getIdHierarquiaPai() == null && 
				node.getData().getId().equals(idEstrutura)) {
			return node;
		}

		for (TreeNode<AnexoHierarquia> anexoData : node.getChildren()) {
			if (anexoData.getData() != null && 
					anexoData.getData().getIdHierarquiaPai() != null && 
					anexoData.getData().getId().equals(idEstrutura)) {
				return anexoData;
			}

			if (anexoData.getChildCount() > 0) {
				TreeNode<AnexoHierarquia> nodePai = this.getTreeNodePaiAnexo(idEstrutura, anexoData);
				if (nodePai != null) {
					return nodePai;
				}
			}
		}

		return null;
	}

	/**
	 * Linear lookup in hierarquias; returns null when the list is not loaded or the id is absent,
	 * and a null id matches nothing.
	 */
	private AnexoHierarquia getHierarquia(Integer idHierarquia) {
		if (this.hierarquias == null || this.hierarquias.isEmpty()) {
			return null;
		}
		
		for (AnexoHierarquia hier : this.hierarquias) {
			if (hier.getId().equals(idHierarquia)) {
				return hier;
			}
		}
		
		return null;
	}
	
	/**
	 * Compares the current user's id with documento's owner id; a null owner gives false.
	 */
	public Boolean isProprietario() {
		if (this.documento == null) {
			return false;
		}
		
		Integer idUsuario = coreMBean.getEmpresaUser().getUsuario().getId();
		return idUsuario.equals(this.documento.getIdProprietario());
	}
}
