/*
 * Backs a view-scoped JSF page for maintaining document types: searching them, creating or editing
 * one (including a child under a parent), deleting, and showing a chosen top-level type as a
 * PrimeFaces tree of its descendants. init() loads the company's notification groups and levels,
 * the areas of every company the user belongs to, and the top-level types into itensPrincipais.
 * The edit flows load a TipoDocumento into the shared tipoDocumento field, and the page edits it
 * together with the module flags, the level selection, the entity lookup and the letter-number
 * parameters. save() encodes those into string fields before persisting through CadastroService
 * and NotificacaoService, and getExemplo() previews a letter-number format by tokenizing it with
 * processaFormato().
 */
package br.com.galmetec.gesconsys.actions.correspondencia;

import br.com.galmetec.gesconsys.actions.core.BaseMBean;
import br.com.galmetec.gesconsys.actions.core.CoreMBean;
import br.com.galmetec.gesconsys.beans.core.KeyValue;
import br.com.galmetec.gesconsys.beans.geral.EmpresaArea;
import br.com.galmetec.gesconsys.beans.geral.Entidade;
import br.com.galmetec.gesconsys.beans.notificacoes.NotificacaoGrupo;
import br.com.galmetec.gesconsys.beans.notificacoes.NotificacaoNivel;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioEmpresa;
import br.com.galmetec.gesconsys.beans.shared.TipoDoctoClasseNotificacao;
import br.com.galmetec.gesconsys.beans.shared.TipoDocumento;
import br.com.galmetec.gesconsys.business.services.CadastroService;
import br.com.galmetec.gesconsys.business.services.NotificacaoService;
import br.com.galmetec.gesconsys.dto.geral.EntidadeDTO;
import br.com.galmetec.gesconsys.exceptions.BusinessException;
import br.com.galmetec.gesconsys.faces.models.TipoDocumentoTreeNode;

import jakarta.annotation.PostConstruct;
import jakarta.faces.context.FacesContext;
import jakarta.faces.view.ViewScoped;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.primefaces.model.TreeNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("tipoDocumentoMBean")
@ViewScoped
public class TipoDocumentoMBean extends BaseMBean implements Serializable {

	private static final long serialVersionUID = 7113923838297526325L;
	private Logger logger = LoggerFactory.getLogger(TipoDocumentoMBean.class);

	@Autowired
	private NotificacaoService notificacaoService;
	@Autowired
	private CadastroService cadastroService;
	@Autowired
	private CoreMBean coreMBean;

	private String desPesquisa;
	private String classeDocumento;
	private TipoDocumento tipoDocumento;
	/**
	 * Shared by search(), which fills it with the filtered list, and refreshTreeView(), which
	 * replaces it with the list used to build the tree; whichever ran last wins.
	 */
	private List<TipoDocumento> tiposDocumento;
	private List<String> camposDisponiveis;
	private List<EntidadeDTO> entidades;
	private String anexoNome;
	private String resourcePath;
	private String filtroTipoDocumento;
	/**
	 * Top-level types (no parent) that match filtroTipoDocumento; filled by handleSearchTipos().
	 */
	private List<TipoDocumento> tiposPrincipais;
	private TipoDocumento tipoDocumentoPrincipal;
	/**
	 * Tree shown on the page; rebuilt from scratch by refreshTreeView() on every refresh.
	 */
	private TreeNode root;
	private Integer idEmpresa;
	/**
	 * Id of the top-level type whose subtree is shown; also read by initEdit() as the type to
	 * edit.
	 */
	private Integer idTipoDocumento;
	private Integer idTipoDocumentoPai;
	/**
	 * Top-level types only, loaded once in init() and appended to by save(); refreshTreeView()
	 * looks up the selected principal here.
	 */
	private List<TipoDocumento> itensPrincipais;
	/**
	 * Module flags edited on the page; save() unboxes them, so they must be non-null by then
	 * (initEdit() sets all three to false first).
	 */
	private Boolean moduloDemanda;
	private Boolean moduloCorrespondencia;
	private Boolean moduloPleito;
	/**
	 * Key/value pair bound to the entity autocomplete; when it is null, save() removes the entity
	 * from the type.
	 */
	private KeyValue lovEntidade;
	private EntidadeDTO entidade;
	// Nivel de Notificacao
	private List<NotificacaoGrupo> gruposNotificacao;
	private List<NotificacaoNivel> niveisNotificacao;
	/**
	 * Ids of the notification levels chosen for the type, stored on the type as a comma-separated
	 * string.
	 */
	private List<Integer> niveisSelecao;
	/**
	 * One row per selected level, built by refreshClassificacao() and passed to
	 * saveClassificacaoNivelNotificacao() on save; null when nothing is selected.
	 */
	private List<TipoDoctoClasseNotificacao> classesNotificacao;
	//Parametro Carta
	private Integer tipoParametro; //1: Formato, 2: Sequencia
	private List<EmpresaArea> areas;
	/**
	 * Tokens offered for building the letter number, filled by fillParametrosCarta().
	 */
	private List<KeyValue> parametrosCarta;
	/**
	 * Token picked on the page; addParametro() appends its value to the format or the sequence.
	 */
	private KeyValue selecaoParametro;
	//O tipo de docto esta ativo ?
	private Boolean tipoDoctoAtivo;
	private String focus;
	
	public String getDesPesquisa() {
		return desPesquisa;
	}

	public void setDesPesquisa(String desPesquisa) {
		this.desPesquisa = desPesquisa;
	}

	public String getClasseDocumento() {
		return classeDocumento;
	}

	public void setClasseDocumento(String classeDocumento) {
		this.classeDocumento = classeDocumento;
	}

	public TipoDocumento getTipoDocumento() {
		return tipoDocumento;
	}

	public void setTipoDocumento(TipoDocumento tipoDocumento) {
		this.tipoDocumento = tipoDocumento;
	}

	public List<TipoDocumento> getTiposDocumento() {
		return tiposDocumento;
	}

	/**
	 * Writes the same tiposDocumento field as setTiposDocumento().
	 */
	public void setTiposCorrespondencia(List<TipoDocumento> tiposDocumento) {
		this.tiposDocumento = tiposDocumento;
	}

	/**
	 * Loads the types of the user's current company whose description matches desPesquisa; on a
	 * BusinessException the previous list is kept and an error message is shown.
	 */
	public void search() {
		try {
			Integer idEmpresa = coreMBean.getEmpresaUser().getId().getIdEmpresa();
			tiposDocumento = cadastroService.findTiposDocumentos(idEmpresa, desPesquisa);
		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Buscando", bizExc);
		}
	}

	public List<String> getCamposDisponiveis() {
		return camposDisponiveis;
	}

	public void setCamposDisponiveis(List<String> camposDisponiveis) {
		this.camposDisponiveis = camposDisponiveis;
	}

	public List<EntidadeDTO> getEntidades() {
		return entidades;
	}

	public void setEntidades(List<EntidadeDTO> entidades) {
		this.entidades = entidades;
	}

	public String getAnexoNome() {
		return anexoNome;
	}

	public void setAnexoNome(String anexoNome) {
		this.anexoNome = anexoNome;
	}

	public String getResourcePath() {
		return resourcePath;
	}

	public void setResourcePath(String resourcePath) {
		this.resourcePath = resourcePath;
	}

	public String getFiltroTipoDocumento() {
		return filtroTipoDocumento;
	}

	public void setFiltroTipoDocumento(String filtroTipoDocumento) {
		this.filtroTipoDocumento = filtroTipoDocumento;
	}

	public List<TipoDocumento> getTiposPrincipais() {
		return tiposPrincipais;
	}

	public void setTiposPrincipais(List<TipoDocumento> tiposPrincipais) {
		this.tiposPrincipais = tiposPrincipais;
	}

	public TipoDocumento getTipoDocumentoPrincipal() {
		return tipoDocumentoPrincipal;
	}

	public void setTipoDocumentoPrincipal(TipoDocumento tipoDocumentoPrincipal) {
		this.tipoDocumentoPrincipal = tipoDocumentoPrincipal;
	}

	public static long getSerialversionuid() {
		return serialVersionUID;
	}

	public void setTiposDocumento(List<TipoDocumento> tiposDocumento) {
		this.tiposDocumento = tiposDocumento;
	}

	public TreeNode getRoot() {
		return root;
	}

	public void setRoot(TreeNode root) {
		this.root = root;
	}

	public Integer getIdEmpresa() {
		return idEmpresa;
	}

	public void setIdEmpresa(Integer idEmpresa) {
		this.idEmpresa = idEmpresa;
	}

	public Integer getIdTipoDocumento() {
		return idTipoDocumento;
	}

	public void setIdTipoDocumento(Integer idTipoDocumento) {
		this.idTipoDocumento = idTipoDocumento;
	}

	public Integer getIdTipoDocumentoPai() {
		return idTipoDocumentoPai;
	}

	public void setIdTipoDocumentoPai(Integer idTipoDocumentoPai) {
		this.idTipoDocumentoPai = idTipoDocumentoPai;
	}

	/**
	 * Returns a new list on every call, filtered by classeDocumento: a null or empty class returns
	 * every principal item, otherwise only those whose classe equals it exactly. Returns an empty
	 * list while itensPrincipais is null.
	 */
	public List<TipoDocumento> getItensPrincipais() {
		String classe = this.classeDocumento;
		ArrayList<TipoDocumento> docsLst = new ArrayList<TipoDocumento>();
		
		if( this.itensPrincipais != null ) {
			for( TipoDocumento tipo : this.itensPrincipais ) {
				if( classe == null || classe.isEmpty() || tipo.getClasse().equals(classe) ) {
					docsLst.add(tipo);	
				}
			}	
		}
		
		return docsLst;
	}

	public Boolean getModuloDemanda() {
		return moduloDemanda;
	}

	public void setModuloDemanda(Boolean moduloDemanda) {
		this.moduloDemanda = moduloDemanda;
	}

	public Boolean getModuloCorrespondencia() {
		return moduloCorrespondencia;
	}

	public void setModuloCorrespondencia(Boolean moduloCorrespondencia) {
		this.moduloCorrespondencia = moduloCorrespondencia;
	}

	public Boolean getModuloPleito() {
		return moduloPleito;
	}

	public void setModuloPleito(Boolean moduloPleito) {
		this.moduloPleito = moduloPleito;
	}

	public KeyValue getLovEntidade() {
		return lovEntidade;
	}

	public void setLovEntidade(KeyValue lovEntidade) {
		this.lovEntidade = lovEntidade;
	}

	public List<NotificacaoGrupo> getGruposNotificacao() {
		return gruposNotificacao;
	}

	public List<NotificacaoNivel> getNiveisNotificacao() {
		return niveisNotificacao;
	}

	public List<Integer> getNiveisSelecao() {
		return niveisSelecao;
	}

	public void setNiveisSelecao(List<Integer> niveisSelecao) {
		this.niveisSelecao = niveisSelecao;
	}

	public List<TipoDoctoClasseNotificacao> getClassesNotificacao() {
		return classesNotificacao;
	}

	public void setClassesNotificacao(List<TipoDoctoClasseNotificacao> classesNotificacao) {
		this.classesNotificacao = classesNotificacao;
	}

	public Integer getTipoParametro() {
		return tipoParametro;
	}

	public void setTipoParametro(Integer tipoParametro) {
		this.tipoParametro = tipoParametro;
	}

	public List<EmpresaArea> getAreas() {
		return areas;
	}

	public void setAreas(List<EmpresaArea> areas) {
		this.areas = areas;
	}
	
	public List<KeyValue> getParametrosCarta() {
		return parametrosCarta;
	}

	public void setParametrosCarta(List<KeyValue> parametrosCarta) {
		this.parametrosCarta = parametrosCarta;
	}

	public KeyValue getSelecaoParametro() {
		return selecaoParametro;
	}

	public void setSelecaoParametro(KeyValue selecaoParametro) {
		this.selecaoParametro = selecaoParametro;
	}

	public Boolean getTipoDoctoAtivo() {
		return tipoDoctoAtivo;
	}

	public void setTipoDoctoAtivo(Boolean tipoDoctoAtivo) {
		this.tipoDoctoAtivo = tipoDoctoAtivo;
	}

	public String getFocus() {
		return focus;
	}

	public void setFocus(String focus) {
		this.focus = focus;
	}
	
	@PostConstruct
	public void init() {
		// Runs once when the view-scoped bean is created, and again from delete() to reset the
		// page after a removal.
		logger.debug("Iniciando TipoCorrespondenciaMBean...");
		try {
			Integer idEmpresa = coreMBean.getEmpresaUser().getId().getIdEmpresa();
			this.gruposNotificacao = this.notificacaoService.findGrupos(idEmpresa, null);
			this.niveisNotificacao = this.notificacaoService.findNiveis(idEmpresa, null);
			//Areas
			List<Integer> idsEmpresa = new ArrayList<Integer>();
			List<EmpresaArea> areasCache = new ArrayList<EmpresaArea>();
			this.areas = new ArrayList<EmpresaArea>();
			// Areas from all of the user's companies are merged into one list; getExemplo() uses
			// the first one as its sample area.
			for( UsuarioEmpresa emp : this.coreMBean.getEmpresasUser() ) {
				idsEmpresa.add(emp.getId().getIdEmpresa());
			}
			for( Integer idEmpresaArea : idsEmpresa ) {
				areasCache = this.cadastroService.findAreasByEmpresa(idEmpresaArea, false);
				this.areas.addAll(areasCache);
			}
			this.classeDocumento = null;
			// Starts the form with an empty type whose resposta defaults to 1.
			this.tipoDocumento = new TipoDocumento();
			this.tipoDocumento.setResposta(1);
			// Cleared rather than replaced when it already exists, so a repeated call from
			// delete() leaves no stale principals behind.
			if (itensPrincipais == null ) {
				itensPrincipais = new ArrayList<TipoDocumento>();
			} else {
				itensPrincipais.clear();
			}
			List<TipoDocumento> tiposCache = cadastroService.findTiposDocumentos(idEmpresa, null);
			for (TipoDocumento tpd : tiposCache) {
				// Only types without a parent are principals; children are reached through the
				// tree.
				if (tpd.getIdTipoDocumentoPai() == null) {
					itensPrincipais.add(tpd);
				}
			}

			// With no principal selected, refreshTreeView() leaves only an empty root.
			idTipoDocumento = null;
			refreshTreeView();
			this.fillParametrosCarta();
		} catch (BusinessException bizExc) {
			logger.error("EJBExc", bizExc);
			addErrorMessage(null, "Erro buscando estruturas", bizExc);
		}
	}

	/**
	 * Prepares the edit form from fields set beforehand: idEmpresa (defaulting to the user's
	 * current company), idTipoDocumento and idTipoDocumentoPai. With both ids it loads the
	 * existing type, otherwise it starts a new type under idTipoDocumentoPai.
	 */
	public void initEdit() {
		logger.debug("initEdit...");
		moduloCorrespondencia = false;
		moduloDemanda = false;
		moduloPleito = false;
		Integer idEmpresaCore = coreMBean.getEmpresaUser().getId().getIdEmpresa();
		if (idEmpresa == null) {
			idEmpresa = idEmpresaCore; 
		}
		this.entidades = this.cadastroService.findEntidadesByEmpresa(this.idEmpresa, null);
		if (idEmpresa != null && idTipoDocumento != null) {
			tipoDocumento = cadastroService.getTipoDocumentoById(idEmpresa, idTipoDocumento);
			// Modules are stored as letters in one string; each flag is set by a contains test, so
			// "C;P" turns on Correspondência and Pleito and leaves Demanda off.
			String modulos = tipoDocumento.getModulos();
			if (modulos != null && !modulos.isEmpty()) {
				moduloCorrespondencia = modulos.contains("C");
				moduloDemanda = modulos.contains("D");
				moduloPleito = modulos.contains("P");
			}
			//Monta o LOV da Entidade
			if (tipoDocumento.getIdEntidade() != null) {
				Entidade ent = this.cadastroService.getEntidadeById(tipoDocumento.getIdEntidade());
				this.lovEntidade = new KeyValue(ent.getId(), ent.getNome());
			}
		} else {
			tipoDocumento = new TipoDocumento();
			tipoDocumento.getId().setIdEmpresa(idEmpresa);
			tipoDocumento.setIdTipoDocumentoPai(idTipoDocumentoPai);
			tipoDocumento.setResposta(1);
		}
		// Loads the parent so the page can show it, for both new and existing types.
		if (idEmpresa != null && idTipoDocumentoPai != null) {
			tipoDocumentoPrincipal = cadastroService.getTipoDocumentoById(idEmpresa, idTipoDocumentoPai);
		}
	}

	/**
	 * Loads the type named by the request parameters "idTipo" and "idEmpresa" for editing.
	 * Integer.valueOf throws NumberFormatException if a parameter is not numeric.
	 */
	public void prepareEdit() {
		logger.debug("InitEdit TipoCorrespondenciaMBean...");

		Map<String, String> params = getFacesCtx().getExternalContext().getRequestParameterMap();
		Integer idEmpresa = null;
		Integer idTipo = null;
		if (params.containsKey("idTipo")) {
			idTipo = Integer.valueOf(params.get("idTipo"));
		}
		if (params.containsKey("idEmpresa")) {
			idEmpresa = Integer.valueOf(params.get("idEmpresa"));
		}

		try {
			//Se não tiver o tipo de docto, não faz nada
			if (idTipo == null) {
				return;
			}
			tipoDocumento = cadastroService.getTipoDocumentoById(idEmpresa, idTipo);
			
			this.entidades = this.cadastroService.findEntidadesByEmpresa(idEmpresa, null);
			
			// Status "A" means active; any other value shows the type as inactive, and save()
			// writes it back as "A" or "I".
			this.tipoDoctoAtivo = tipoDocumento.getStatus().equals("A");
			// Monta o LOV da Entidade
			if (tipoDocumento.getIdEntidade() != null) {
				Entidade ent = this.cadastroService.getEntidadeById(tipoDocumento.getIdEntidade());
				this.lovEntidade = new KeyValue(ent.getId(), ent.getNome());
			}

			if (tipoDocumento.getModulos() != null) {
				if (tipoDocumento.getModulos().contains("C")) {
					moduloCorrespondencia = true;
				}
				if (tipoDocumento.getModulos().contains("D")) {
					moduloDemanda = true;
				}
				if (tipoDocumento.getModulos().contains("P")) {
					moduloPleito = true;
				}
			}
			//Niveis da Notificacao
			if( this.tipoDocumento.getNotificacaoNiveis() != null ) {
				this.niveisSelecao = new ArrayList<Integer>();
				// Reverses the encoding used by save(): "2,5" becomes the selection [2, 5].
				String[] niveisArray = tipoDocumento.getNotificacaoNiveis().split(",");
				for( String nivel : niveisArray ) {
					this.niveisSelecao.add(Integer.valueOf(nivel));
				}
			}
		} catch (BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			addErrorMessage(null, "Erro buscando", bizExc);
		}
	}

	/**
	 * Encodes the form state into the type before persisting: modules as letters joined with ';'
	 * (all three give "C;D;P"), notification levels joined with ',' (selection [2, 5] gives "2,5",
	 * and an empty selection stores null), and status as "A" or "I", defaulting to active when not
	 * set. Returns the redirect back to the type list on success, or null to stay on the page
	 * after a BusinessException.
	 */
	public String save() {
		try {
			StringBuilder modulos = new StringBuilder();
			if (this.moduloCorrespondencia) {
				modulos.append('C');
			}
			if (this.moduloDemanda) {
				if (modulos.length() > 0) {
					modulos.append(";");
				}
				modulos.append('D');
			}
			if (this.moduloPleito) {
				if (modulos.length() > 0) {
					modulos.append(";");
				}
				modulos.append('P');
			}
			tipoDocumento.setModulos(modulos.toString());
			
			StringBuilder niveis = new StringBuilder();
			if( this.niveisSelecao != null && this.niveisSelecao.size() > 0 ) {
				for(Integer selecao : this.niveisSelecao ) {
					if (niveis.length() > 0) {
						niveis.append(",");
					}
					niveis.append(selecao.toString());
				}
			}
			this.tipoDocumento.setNotificacaoNiveis(niveis.length() > 0 ? niveis.toString() : null );		

			if( this.tipoDoctoAtivo == null ) {
				this.tipoDoctoAtivo = true;
			}
			this.tipoDocumento.setStatus(this.tipoDoctoAtivo ? "A" : "I");
			//Atualiza a entidade (servirá apenas para o caso tenha sido excluída no decorrer da edicao)
			if( this.lovEntidade == null ) {
				this.tipoDocumento.setEntidade(null);
				this.tipoDocumento.setIdEntidade(null);
			}
			// Replaces tipoDocumento with the saved instance, so the ids read below are the ones
			// the service assigned, including the id of a newly created type.
			tipoDocumento = cadastroService.saveTipoDocumento(tipoDocumento, coreMBean.getUsuario().getLogin());
			//Atualiza o Objeto Entidade, caso a mesma tenha sido incluida na edicao corrente
			if( tipoDocumento.getIdEntidade() != null ) {
				Entidade ent = this.cadastroService.getEntidadeById(tipoDocumento.getIdEntidade());
				tipoDocumento.setEntidade(ent);
			}

			// The classification rows may have been built before the type had an id, so they are
			// stamped with the saved ids before they are persisted.
			if( this.classesNotificacao != null ) {
				for( TipoDoctoClasseNotificacao classe : this.classesNotificacao ) {
					classe.getId().setIdEmpresa(tipoDocumento.getId().getIdEmpresa());
					classe.getId().setIdTipoDocumento(tipoDocumento.getId().getIdTipoDocumento());
				}
			}
			notificacaoService.saveClassificacaoNivelNotificacao(this.classesNotificacao);

			// Makes the saved type visible to refreshTreeView() without reloading from the
			// service.
			itensPrincipais.add(tipoDocumento);

			addFlashMessage("growl", "Salvando Tipo", "Tipo salvo com sucesso.");
			// Refresh Tree
			refreshTreeView();
			return "/pages/correspondencias/tiposDocumento.faces?faces-redirect=true";
		} catch (BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			addErrorMessage(null, "Erro salvando", bizExc);
			return null;
		}
	}

	public String cancel() {
		return "/pages/correspondencias/tiposDocumento.faces?faces-redirect=true";
	}

	/**
	 * Loads the type named by "idTipoDocumento" and "idEmpresa" (a different parameter name from
	 * the edit flows) into tipoDocumento, which delete() then removes.
	 */
	public void prepareDelete() {
		logger.debug("Init prepareDelete...");
		Map<String, String> params = getFacesCtx().getExternalContext().getRequestParameterMap();
		Integer idEmpresa = null;
		Integer idTipo = null;
		if (params.containsKey("idTipoDocumento")) {
			idTipo = Integer.valueOf(params.get("idTipoDocumento"));
		}
		if (params.containsKey("idEmpresa")) {
			idEmpresa = Integer.valueOf(params.get("idEmpresa"));
		}

		tipoDocumento = cadastroService.getTipoDocumentoById(idEmpresa, idTipo);
		// Refresh Tree
		refreshTreeView();
	}

	/**
	 * Deletes the type held in tipoDocumento, normally loaded by prepareDelete(); does nothing
	 * when it is null. On success init() reloads the lists and clears the form and the tree.
	 */
	public void delete() {
		logger.debug("Iniciando delete...");
		if (tipoDocumento != null) {
			try {
				cadastroService.deleteTipoDocumento(tipoDocumento.getId().getIdEmpresa(),
						tipoDocumento.getId().getIdTipoDocumento());
				addFlashMessage("growl", "Excluindo", "Tipo de Correspondência removida com sucesso.");
				init();
			} catch (BusinessException bizExc) {
				logger.error("BizExc", bizExc);
				addErrorMessage(null, "Erro deletando", bizExc);
				return;
			}
		}
	}

	/**
	 * Refreshes tiposPrincipais with the top-level types matching filtroTipoDocumento; a null
	 * filter leaves the previous list in place. The entity list is always cleared.
	 */
	public void handleSearchTipos() {
		logger.debug("Iterando tipos, via cache...");

		entidades = new ArrayList<EntidadeDTO>();
		Integer idEmpresa = coreMBean.getEmpresaUser().getId().getIdEmpresa();
		if (filtroTipoDocumento != null) {
			List<TipoDocumento> tiposDocumentoDB = cadastroService.findTiposDocumentos(idEmpresa, filtroTipoDocumento);
			tiposPrincipais = new ArrayList<TipoDocumento>();
			for (TipoDocumento doc : tiposDocumentoDB) {
				if (doc.getIdTipoDocumentoPai() == null) {
					tiposPrincipais.add(doc);
				}
			}
		}
	}

	public void handleSelectClasse() {
		logger.debug("Selecionando classe docto="+this.classeDocumento);
	}
	
	/**
	 * Rebuilds the tree for the principal just chosen; a cleared selection leaves the current tree
	 * as it is.
	 */
	public void handleSelectItemPrincipal() {
		logger.debug("Selecionando item principal=" + idTipoDocumento);
		if (idTipoDocumento == null) {
			return;
		}
		// Refresh Tree
		refreshTreeView();
	}

	/**
	 * Prepares a new child type from the request parameters: "idTipo" names the parent, and
	 * "idEmpresa" overrides the user's current company when present. The child inherits the
	 * parent's class, entity and modules.
	 */
	public void prepareAddItemFilho() {
		logger.debug("Adicionando tipoDocumento...");

		Integer idEmpresa = coreMBean.getEmpresaUser().getId().getIdEmpresa();
		Integer idTipo = null;
		Map<String, String> params = FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap();
		if (params.containsKey("idTipo")) {
			idTipo = Integer.valueOf(params.get("idTipo"));
		}
		if (params.containsKey("idEmpresa")) {
			idEmpresa = Integer.valueOf(params.get("idEmpresa"));
		}

		if (idTipo != null && idEmpresa != null) {
			try {
				TipoDocumento tipoDocumentoPai = cadastroService.getTipoDocumentoById(idEmpresa, idTipo);
				tipoDocumento = new TipoDocumento();
				tipoDocumento.getId().setIdEmpresa(idEmpresa);
				tipoDocumento.setIdTipoDocumentoPai(idTipo);
				tipoDocumento.setClasse(tipoDocumentoPai.getClasse());
				tipoDocumento.setIdEntidade(tipoDocumentoPai.getIdEntidade());

				if (tipoDocumentoPai.getModulos() != null) {
					if (tipoDocumentoPai.getModulos().contains("C")) {
						moduloCorrespondencia = true;
					}
					if (tipoDocumentoPai.getModulos().contains("D")) {
						moduloDemanda = true;
					}
					if (tipoDocumentoPai.getModulos().contains("P")) {
						moduloPleito = true;
					}
				}
				
				this.entidades = this.cadastroService.findEntidadesByEmpresa(idEmpresa, null);
			} catch (BusinessException bizExc) {
				logger.error("BizExc", bizExc);
				addErrorMessage(null, "Erro deletando", bizExc);
			}
		}
	}

	/**
	 * Depth-first search from the given node for the node whose type id equals idTipoDocumento: it
	 * checks the node itself, then each child, recursing into any child that has children, and
	 * returns the first match or null. Every node in the tree must be a TipoDocumentoTreeNode,
	 * since each one is cast; the root carries no type and is skipped by the null check.
	 */
	private TreeNode getTreeNodePai(Integer idTipoDocumento, TreeNode<?> nodes) {
		TipoDocumentoTreeNode nodeEstr = (TipoDocumentoTreeNode) nodes;

		if (idTipoDocumento == null || nodeEstr == null) {
			return null;
		}
		if (nodeEstr.getTipoDocumento() != null
				&& nodeEstr.getTipoDocumento().getId().getIdTipoDocumento().equals(idTipoDocumento)) {
			return nodeEstr;
		}
		for (TreeNode node : nodes.getChildren()) {
			nodeEstr = (TipoDocumentoTreeNode) node;
			if (nodeEstr.getTipoDocumento() != null
					&& nodeEstr.getTipoDocumento().getId().getIdTipoDocumento().equals(idTipoDocumento)) {
				return nodeEstr;
			}

			if (node.getChildCount() > 0) {
				TreeNode nodePai = getTreeNodePai(idTipoDocumento, node);
				if (nodePai != null) {
					return nodePai;
				}
			}
		}
		return null;
	}

	/**
	 * Builds the tree of the principal chosen in idTipoDocumento. The root is replaced first, so a
	 * null id or an id not found in itensPrincipais leaves an empty tree.
	 */
	private void refreshTreeView() {
		root = new TipoDocumentoTreeNode("root", null, null);
		if (idTipoDocumento == null) {
			return;
		}
		// Pega o item principal selecionado no combo
		TipoDocumento itemPrincipal = null;
		for (TipoDocumento itemLoop : itensPrincipais) {
			if (itemLoop.getId().getIdTipoDocumento().equals(idTipoDocumento)) {
				itemPrincipal = itemLoop;
				break;
			}
		}
		if (itemPrincipal == null) {
			return;
		}
		TreeNode node = new TipoDocumentoTreeNode("default", itemPrincipal, root);
		((TipoDocumentoTreeNode) node).setTipoDocumento(itemPrincipal);
		node.setExpanded(true);

		Integer idEmpresa = coreMBean.getEmpresaUser().getId().getIdEmpresa();
		// Types are attached in a single pass: a type is added only if its parent node is already
		// in the tree when it is reached, so the order of this list decides which descendants
		// appear, and types from other principals are skipped because their parents are never
		// found.
		tiposDocumento = cadastroService.findTiposDocumentosPai(idEmpresa);

		TreeNode nodePai = node;
		for (TipoDocumento estrutura : tiposDocumento) {
			if (estrutura.getIdTipoDocumentoPai() == null) {
				continue;
			}
			nodePai = getTreeNodePai(estrutura.getIdTipoDocumentoPai(), root);
			if (nodePai == null) {
				continue;
			}
			node = new TipoDocumentoTreeNode("default", estrutura, nodePai);
			((TipoDocumentoTreeNode) node).setTipoDocumento(estrutura);
			nodePai.getChildren().add(node);
			nodePai.setExpanded(true);
		}
	}
	
	/**
	 * Turns the stored module letters into the labels shown in lists, e.g. "C;D" gives "CRP /
	 * DEM"; returns null when the type or its modules are null.
	 */
	public String getModulos(TipoDocumento tpd) {
		if( tpd == null || tpd.getModulos() == null ) {
			return null;
		}
		StringBuilder output = new StringBuilder();
		// Modulos hardcoded
		if (tpd.getModulos().contains("C")) {
			output.append("CRP");
		}
		if (tpd.getModulos().contains("D")) {
			if (output.length() > 0) {
				output.append(" / ");
			}
			output.append("DEM");
		}
		if (tpd.getModulos().contains("P")) {
			if (output.length() > 0) {
				output.append(" / ");
			}
			output.append("PLE");
		}
		
		return output.toString();
	}
	
	/**
	 * Autocomplete source for the entity field: searches the entities of the company of the type
	 * being edited and maps each to a key/value pair of id and name. Returns null after a
	 * BusinessException.
	 */
	public List<KeyValue> completeEntidade(String searchToken) {
		try {
			Integer idEmpresa = this.tipoDocumento.getId().getIdEmpresa();
			List<KeyValue> result = new ArrayList<KeyValue>();
			List<EntidadeDTO> entidades = this.cadastroService.findEntidadesByEmpresa(idEmpresa, searchToken);
			for( EntidadeDTO entidade : entidades ) {
				result.add( new KeyValue(entidade.getId(), entidade.getNome()) );
			}		
			return result;
		} catch (BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			addErrorMessage(null, "Erro buscando entidades.", bizExc);
			return null;			
		}
	}

	/**
	 * Handles a pick in the autocomplete: the key is parsed as an Integer from its string form,
	 * and handleSelectEntidade() then loads the full entity.
	 */
	public void handleSelectEntidadeComplete() {
		if (this.lovEntidade == null) {
			return;
		}
		this.entidade = new EntidadeDTO(Integer.valueOf(this.lovEntidade.getKey().toString()), null);
		this.handleSelectEntidade();
	}

	/**
	 * Sets the entity id and object on the type, then rebuilds entidade with the loaded name so
	 * internalSelectEntidade() can refresh the autocomplete value with both id and name.
	 */
	public void handleSelectEntidade() {
		if (this.entidade == null) {
			return;
		}
		// Popula Foreign Key !!
		logger.debug("Selecionando Entidade");
		this.tipoDocumento.setIdEntidade(this.entidade.getId());
		this.tipoDocumento.setEntidade(this.cadastroService.getEntidadeById(this.entidade.getId()));
		// Nome
		this.entidade = new EntidadeDTO(this.entidade.getId(), this.tipoDocumento.getEntidade().getNome());
		// Preenchendo LOV
		this.internalSelectEntidade();
	}

	public void internalSelectEntidade() {
		if (this.entidade == null) {
			return;
		}
		// Popula LOV da Entidade
		this.lovEntidade = new KeyValue(this.entidade.getId(), this.entidade.getNome());
	}
	
	/**
	 * Rebuilds one classification row per selected notification level, using the company and type
	 * ids of the type being edited; with no selection the list becomes null, and save() passes it
	 * on as is.
	 */
	public void refreshClassificacao() {
		if( this.classesNotificacao == null ) {
			this.classesNotificacao = new ArrayList<TipoDoctoClasseNotificacao>();
		}
		if( this.niveisSelecao != null && !this.niveisSelecao.isEmpty() ) {
			this.classesNotificacao.clear();
			for( Integer nivel : this.niveisSelecao ) {
				TipoDoctoClasseNotificacao classe = new TipoDoctoClasseNotificacao();
				classe.getId().setIdEmpresa(this.tipoDocumento.getId().getIdEmpresa());
				classe.getId().setIdTipoDocumento(this.tipoDocumento.getId().getIdTipoDocumento());
				classe.getId().setIdNivelNotificacao(nivel);
				this.classesNotificacao.add(classe);
			}
			//se ao final nao tiver adicionado ninguem, pega nulo mesmo
			if( this.classesNotificacao.isEmpty() ) {
				this.classesNotificacao = null;
			}
		} else {
			this.classesNotificacao = null;
		}		
	}
	
	public void prepareParametroFormato() {
		this.tipoParametro = 1; //Formato
	}

	public void prepareParametroSequencia() {
		this.tipoParametro = 2; //Sequencia
	}

	/**
	 * Previews a letter number by replacing each token of the format with a sample value. With
	 * "{SIGLA_EMPRESA}/{ANO_2}-{SEQUENCIA_4}" the result is the company abbreviation, "/", the
	 * last two digits of the current year zero-padded (a year ending in 5 gives "05"), "-" and
	 * "0001". {MES} and {DIA} are not padded, so March gives "3". Returns null for a null or empty
	 * format.
	 */
	public String getExemplo(String formato) {
		
		if( formato == null || formato.isEmpty() ) {
			return null;
		}
		
		// Fixed sample area used when no areas were loaded.
		String areaTeste = "GAC";
		if( this.areas != null && !this.areas.isEmpty() ) {
			areaTeste = this.areas.get(0).getSigla();
		}
		String siglaEmpresa = this.coreMBean.getEmpresaUser().getEmpresa().getSigla();
		//Instancia a data
		Calendar calData = Calendar.getInstance();
		
		StringBuilder sample = new StringBuilder();
		//Itera o formato e gera o exemplo sem precisar reverter o formato
		for( String var : this.processaFormato(formato) ) {
			if( var.equals("{SIGLA_EMPRESA}") ) {
				sample.append(siglaEmpresa);
			} else if( var.equals("{SIGLA_AREA}") ) {
				sample.append(areaTeste);
			} else if( var.equals("{ANO_2}") ) {
				sample.append(String.format("%02d", calData.get(Calendar.YEAR) % 100));
			} else if( var.equals("{ANO}") || var.equals("{ANO_4}")) {
				sample.append(calData.get(Calendar.YEAR));
			} else if( var.equals("{MES}") ) {
				sample.append(calData.get(Calendar.MONTH) + 1);
			} else if( var.equals("{DIA}") ) {
				sample.append(calData.get(Calendar.DAY_OF_MONTH));
			} else if( var.equals("{SEQUENCIA_2}") ) { //Sequencia 2D
				sample.append("01");
			} else if( var.equals("{SEQUENCIA_4}") ) { //Sequencia 4D
				sample.append("0001");
			} else if( var.contains("{VAR_SIGLA_1:") || var.contains("{VAR_SIGLA_2:")) { //VAR_SIGLA_1 e VAR_SIGLA_2 TEXTO
				sample.append(var.substring(1, var.length() - 1).split(":")[1]);
			} else {
				sample.append(var);								
			}
		}		
		
		return sample.toString();
	}
	
	/**
	 * Splits a format into tokens: each {...} group becomes one token and every other character
	 * becomes its own token, so "{ANO}-X" gives ["{ANO}", "-", "X"]. An unclosed group such as
	 * "{AB" at the end of the string is kept as a single token "{AB". Returns null for a null or
	 * empty format.
	 */
	private List<String> processaFormato(String formato) {
		if( formato == null || formato.isEmpty() ) {
			return null;
		}
		List<String> vars = new ArrayList<String>();
		for( int i=0; i < formato.length(); i++ ) {
			char item = formato.charAt(i);
			if( item == '{' ) {
				StringBuilder variavel = new StringBuilder();
				variavel.append(item);
				do {
					//Fim da String
					i++;
					if( i >= formato.length() ) {
						vars.add(variavel.toString());
						break;
					}
					item = formato.charAt(i);
					variavel.append(item);
				} while( item != '}' );
				// After the end-of-string break the last character read is not '}', so this check
				// keeps the unclosed token from being added twice.
				if( item == '}' ) {
					vars.add(variavel.toString());
				}
			} else {
				vars.add(String.valueOf(item));
			}
		}
		return vars;
	}

	/**
	 * Appends the selected token to the letter-number format (tipoParametro 1) or to the sequence
	 * (2); e.g. a format of "{SIGLA_EMPRESA}/" with {ANO_4} selected becomes
	 * "{SIGLA_EMPRESA}/{ANO_4}". tipoParametro is unboxed, so one of the prepareParametro methods
	 * must run first.
	 */
	public void addParametro() {
		StringBuilder parametro = new StringBuilder();
		if( this.tipoParametro == 1 ) {
			//Recupera o formato anterior
			if( this.tipoDocumento.getNumeroCartaFormato() != null ) {
				parametro.append(this.tipoDocumento.getNumeroCartaFormato());
			}
			//Concatena a selecao atual
			if( this.selecaoParametro != null ) {
				parametro.append(this.selecaoParametro.getValue()); //Value tem o valor da selecao
			}
			this.tipoDocumento.setNumeroCartaFormato(parametro.toString());
		}
		if( this.tipoParametro == 2 ) {
			//Recupera o formato anterior
			if( this.tipoDocumento.getNumeroCartaSequencia() != null ) {
				parametro.append(this.tipoDocumento.getNumeroCartaSequencia());
			}
			//Concatena a selecao atual
			if( this.selecaoParametro != null ) {
				parametro.append(this.selecaoParametro.getValue()); //Value tem o valor da selecao
			}
			this.tipoDocumento.setNumeroCartaSequencia(parametro.toString());			
		}
	}
	
	/**
	 * Each entry pairs a label with the token that addParametro() appends and getExemplo()
	 * recognizes; the token strings must match the ones tested there.
	 */
	public void fillParametrosCarta() {
		this.parametrosCarta = new ArrayList<KeyValue>();
		this.parametrosCarta.add(new KeyValue("SIGLA_EMPRESA", "{SIGLA_EMPRESA}"));
		this.parametrosCarta.add(new KeyValue("SIGLA_AREA", "{SIGLA_AREA}"));
		this.parametrosCarta.add(new KeyValue("ANO_2D", "{ANO_2}"));
		this.parametrosCarta.add(new KeyValue("ANO_4D", "{ANO_4}"));
		this.parametrosCarta.add(new KeyValue("MES", "{MES}"));
		this.parametrosCarta.add(new KeyValue("DIA", "{DIA}"));
		this.parametrosCarta.add(new KeyValue("SEQUENCIA_2", "{SEQUENCIA_2}"));
		this.parametrosCarta.add(new KeyValue("SEQUENCIA_4", "{SEQUENCIA_4}"));
		//As vezes é necessario uma linha ou variavel fixa, nao importa
		this.parametrosCarta.add(new KeyValue("VAR_SIGLA_1", "{VAR_SIGLA_1}"));
		this.parametrosCarta.add(new KeyValue("VAR_SIGLA_2", "{VAR_SIGLA_2}"));
	}
}
