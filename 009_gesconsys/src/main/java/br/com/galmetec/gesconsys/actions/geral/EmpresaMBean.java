/*
 * Backs the company registration screens: listing companies, editing and saving one, and managing
 * its e-mail recipients, areas, area responsible users, area members, locations and per-module
 * field configuration. initEdit reads the idEmpresa request parameter and loads every list the
 * page binds to into fields. Later actions change those fields, call CadastroService, CoreService
 * or SegurancaService, and then reload the list they touched. Module subscriptions are held as
 * Boolean flags, joined into a semicolon-separated string on save and parsed back when a row is
 * edited. A change of an area's responsible user that has associated records takes two steps:
 * addArea stores the pending change and asks the client to confirm, and
 * confirmarPropagacaoResponsavelArea or cancelarPropagacaoResponsavelArea then uses it or clears
 * it.
 */
package br.com.galmetec.gesconsys.actions.geral;

import br.com.galmetec.gesconsys.actions.core.BaseMBean;
import br.com.galmetec.gesconsys.actions.core.CoreMBean;
import br.com.galmetec.gesconsys.beans.core.DicionarioPropertyVO;
import br.com.galmetec.gesconsys.beans.core.EmpresaLocal;
import br.com.galmetec.gesconsys.beans.core.IndiceReajuste;
import br.com.galmetec.gesconsys.beans.core.KeyValue;
import br.com.galmetec.gesconsys.beans.core.TipoModulo;
import br.com.galmetec.gesconsys.beans.core.mail.UsuarioEmailEmpresa;
import br.com.galmetec.gesconsys.beans.geral.Cidade;
import br.com.galmetec.gesconsys.beans.geral.Empresa;
import br.com.galmetec.gesconsys.beans.geral.EmpresaArea;
import br.com.galmetec.gesconsys.beans.geral.EmpresaAreaResponsavel;
import br.com.galmetec.gesconsys.beans.geral.PoderConcedente;
import br.com.galmetec.gesconsys.beans.geral.Rodovia;
import br.com.galmetec.gesconsys.beans.geral.TipoEmpresa;
import br.com.galmetec.gesconsys.beans.seguranca.TipoEventoAuditoria;
import br.com.galmetec.gesconsys.beans.seguranca.Usuario;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioArea;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioEmpresa;
import br.com.galmetec.gesconsys.beans.shared.PropagacaoResponsavelAreaResumoVO;
import br.com.galmetec.gesconsys.business.CoreService;
import br.com.galmetec.gesconsys.business.services.CadastroService;
import br.com.galmetec.gesconsys.business.services.PropagacaoResponsavelAreaService;
import br.com.galmetec.gesconsys.business.services.SegurancaService;
import br.com.galmetec.gesconsys.exceptions.BusinessException;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.annotation.PostConstruct;
import jakarta.faces.context.FacesContext;
import jakarta.faces.view.ViewScoped;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.primefaces.PrimeFaces;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Registered as the Spring component "empresaMBean" with JSF view scope, so its fields keep their
 * values across ajax requests on the same view; the page works by reading and writing these fields
 * between actions.
 */
@Component("empresaMBean")
@ViewScoped
public class EmpresaMBean extends BaseMBean implements Serializable {

	private static final long serialVersionUID = -1438167717752214244L;

	private Logger logger = LoggerFactory.getLogger(EmpresaMBean.class);

	@Autowired
	private CoreService coreService;

	@Autowired
	private CadastroService cadastroService;

	@Autowired
	private SegurancaService segurancaService; 

	@Autowired
	private PropagacaoResponsavelAreaService propagacaoResponsavelAreaService;

	/**
	 * Supplies the logged-in user, whose login or id is passed as the author to every save and
	 * delete call, and the list of companies that user is linked to, which search uses.
	 */
	@Autowired
	private CoreMBean coreMBean;

	private String desPesquisa;

	/**
	 * Company being edited: set by initEdit and replaced by the entity that saveEmpresa returns.
	 * Many area and location actions read its id, so they need initEdit to have run first.
	 */
	private Empresa empresa;
	private List<Empresa> empresas;
	private List<Cidade> cidades;
	private List<UsuarioEmpresa> usuariosEmpresa;

	private Integer idItem;
	/**
	 * Ids of the companies checked for bulk deletion; delete() removes each one in turn.
	 */
	private Integer[] removeList;
	private Integer currentTab;

	/**
	 * City picked in the autocomplete; save converts its key to an Integer id. A null value leaves
	 * the company's stored city id unchanged.
	 */
	private KeyValue lovCidade;
	/**
	 * initEdit declares a local variable with the same name, so this field is set only through its
	 * setter; addResponsavel and removeResponsavel read it as the company id.
	 */
	private Integer idEmpresa;
	/**
	 * User being added or edited in the e-mail recipient dialog. saveUsuario matches it against
	 * usuariosEmail to decide whether to update an entry or add one.
	 */
	private Integer idUsuario;
	/**
	 * Target area id for addUsuarioArea, matched against the ids in areas.
	 */
	private Integer idAreaDestino;

	/**
	 * The company's e-mail recipients, each with its module string. Adding, editing and removing
	 * change only this list; it is written to the database when save() attaches it to empresa.
	 */
	private List<UsuarioEmailEmpresa> usuariosEmail;
	
	/**
	 * Shared by several dialogs: candidate recipients in adicionarUsuario, all users in
	 * prepareArea, company users in editArea and name search results in handleSearchResponsaveis.
	 * Each of these replaces or clears it.
	 */
	private List<Usuario> usuarios;
	private List<PoderConcedente> poderesConcedentes;
	/**
	 * Companies whose type code is 2, rebuilt on each initEdit.
	 */
	private List<Empresa> holdings;
	private String resourcePath;
	private EmpresaArea area;
	/**
	 * Checkbox form of the area's restrita column; persistirArea stores true as 1 and false or
	 * null as 0.
	 */
	private Boolean areaRestrita;

	/** Confirmação de alteração do responsável de área com registros associados. */
	private Integer propagacaoResponsavelAnterior;
	/**
	 * Non-null only while a responsible-user change is waiting for confirmation;
	 * confirmarPropagacaoResponsavelArea refuses to run when it is null.
	 */
	private Integer propagacaoResponsavelNovo;
	/**
	 * Preview returned by the propagation service, kept for the confirmation dialog.
	 */
	private PropagacaoResponsavelAreaResumoVO propagacaoResumo;

	/**
	 * Entry edited by the single-responsible actions addResponsavel and removeResponsavel, which
	 * write it straight to the database.
	 */
	private EmpresaAreaResponsavel responsavelArea;

	private List<EmpresaArea> areas;
	private List<EmpresaAreaResponsavel> responsaveisArea;
	/**
	 * Extra responsible users of the area being edited. Entries with status "A" are active; other
	 * entries stay in the list but addArea's conflict check skips them. It starts empty rather
	 * than null because addArea and incluirResponsavelAdicional loop over it.
	 */
	private List<EmpresaAreaResponsavel> responsaveisAdicionais = new ArrayList<>();
	private KeyValue lovResponsavelAdicional;
	/**
	 * Autocomplete filters. Each is matched case-insensitively as a substring of a user's name or
	 * login by the matching get...ByFiltro method.
	 */
	private String filtroUsuariosAdicional;
	
	private String filtroUsuarios;
	private String filtroUsuariosSubstituto;
	private String filtroUsuariosGerente;
	/**
	 * User picked in the responsible dialog; addResponsavel requires it to be non-null.
	 */
	private Usuario usuario;

	private List<Usuario> usuariosCache;

	/**
	 * User-to-area memberships of the company. They are reloaded after every change, and
	 * addUsuarioArea checks it for duplicates before saving.
	 */
	private List<UsuarioArea> usuariosArea;

	/**
	 * Recipient row selected in the table; modificarUsuario reads its id and module string.
	 */
	private UsuarioEmailEmpresa usuarioEmail;
	private List<UsuarioEmpresa> usuariosSelecionados;
	private UsuarioEmpresa usuarioSelecionado;
	private UsuarioArea usuarioAreaSelecao;

	/**
	 * Responsible, substitute and manager selections for the area dialog. persistirArea turns
	 * their keys into Integer ids; only the responsible is required.
	 */
	private KeyValue lovResponsavel;
	private KeyValue lovSubstituto;
	private KeyValue lovGerente;

	/**
	 * Column names read by hasColumn; a null or empty list means every column is shown.
	 */
	private List<String> preferencias;
	private String[] selPrefs;
	/**
	 * Sigla of the module whose field configuration is being edited. It chooses the dictionary in
	 * handleSelectConfigColumn and the config name in saveConfiguracaoCampos.
	 */
	private String moduloConfig;
	/**
	 * Checkbox flags for module subscriptions, shared by the e-mail recipient dialog and the
	 * area-member dialog. The save methods unbox them, so they must be set before a save.
	 */
	private Boolean moduloCorrespondencia;
	private Boolean moduloDemanda;
	private Boolean moduloNotificacao;
	private Boolean moduloObrigacao;
	private Boolean moduloPleito;
	private Boolean moduloDiarioCorresp;
	private Boolean moduloDiarioObrigacao;

	/**
	 * Every field of the module entity, with labels replaced by the company's saved labels where
	 * one exists.
	 */
	private List<DicionarioPropertyVO> dicionario;
	/**
	 * Fields selected for display; saveConfiguracaoCampos writes out only these, with labels taken
	 * from dicionario.
	 */
	private List<DicionarioPropertyVO> selecaoDicionario;
	private List<EmpresaLocal> locais;
	private EmpresaLocal local;
	private List<Rodovia> rodovias;
	private List<IndiceReajuste> indicesReajuste;

	// ------------------------------------------------------
	// Properties
	// ------------------------------------------------------
	public String getDesPesquisa() {
		return desPesquisa;
	}

	public void setDesPesquisa(String desPesquisa) {
		this.desPesquisa = desPesquisa;
	}

	public Empresa getEmpresa() {
		return empresa;
	}

	public void setEmpresa(Empresa empresa) {
		this.empresa = empresa;
	}

	public List<Empresa> getEmpresas() {
		return empresas;
	}

	public void setEmpresas(List<Empresa> empresas) {
		this.empresas = empresas;
	}

	public List<Cidade> getCidades() {
		return cidades;
	}

	public void setCidades(List<Cidade> cidades) {
		this.cidades = cidades;
	}

	public Integer getIdItem() {
		return idItem;
	}

	public void setIdItem(Integer idItem) {
		this.idItem = idItem;
	}

	public Integer[] getRemoveList() {
		return removeList;
	}

	public void setRemoveList(Integer[] removeList) {
		this.removeList = removeList;
	}

	public Integer getCurrentTab() {
		return currentTab;
	}

	public void setCurrentTab(Integer currentTab) {
		this.currentTab = currentTab;
	}

	public KeyValue getLovCidade() {
		return lovCidade;
	}

	public void setLovCidade(KeyValue lovCidade) {
		this.lovCidade = lovCidade;
	}

	public Integer getIdEmpresa() {
		return idEmpresa;
	}

	public void setIdEmpresa(Integer idEmpresa) {
		this.idEmpresa = idEmpresa;
	}

	public Integer getIdUsuario() {
		return idUsuario;
	}

	public void setIdUsuario(Integer idUsuario) {
		this.idUsuario = idUsuario;
	}

	public Integer getIdAreaDestino() {
		return idAreaDestino;
	}

	public void setIdAreaDestino(Integer idAreaDestino) {
		this.idAreaDestino = idAreaDestino;
	}

	public List<UsuarioEmailEmpresa> getUsuariosEmail() {
		return usuariosEmail;
	}

	public void setUsuariosEmail(List<UsuarioEmailEmpresa> usuariosEmail) {
		this.usuariosEmail = usuariosEmail;
	}
	
	public List<Usuario> getUsuarios() {
		return usuarios;
	}

	public void setUsuarios(List<Usuario> usuarios) {
		this.usuarios = usuarios;
	}

	public String getResourcePath() {
		return resourcePath;
	}

	public void setResourcePath(String resourcePath) {
		this.resourcePath = resourcePath;
	}

	public List<PoderConcedente> getPoderesConcedentes() {
		return poderesConcedentes;
	}

	public void setPoderesConcedentes(List<PoderConcedente> poderesConcedentes) {
		this.poderesConcedentes = poderesConcedentes;
	}

	public List<Empresa> getHoldings() {
		return holdings;
	}

	public void setHoldings(List<Empresa> holdings) {
		this.holdings = holdings;
	}

	public EmpresaAreaResponsavel getResponsavelArea() {
		return responsavelArea;
	}

	public void setResponsavelArea(EmpresaAreaResponsavel responsavelArea) {
		this.responsavelArea = responsavelArea;
	}

	public List<EmpresaAreaResponsavel> getResponsaveisArea() {
		return responsaveisArea;
	}

	public void setResponsaveisArea(
			List<EmpresaAreaResponsavel> responsaveisArea) {
		this.responsaveisArea = responsaveisArea;
	}

	public List<EmpresaAreaResponsavel> getResponsaveisAdicionais() {
		return responsaveisAdicionais;
	}

	public void setResponsaveisAdicionais(
			List<EmpresaAreaResponsavel> responsaveisAdicionais) {
		this.responsaveisAdicionais = responsaveisAdicionais;
	}

	public KeyValue getLovResponsavelAdicional() {
		return lovResponsavelAdicional;
	}

	public void setLovResponsavelAdicional(KeyValue lovResponsavelAdicional) {
		this.lovResponsavelAdicional = lovResponsavelAdicional;
	}

	public EmpresaArea getArea() {
		return area;
	}

	public void setArea(EmpresaArea area) {
		this.area = area;
	}
	
	public Boolean getAreaRestrita() {
		return areaRestrita;
	}

	public void setAreaRestrita(Boolean areaRestrita) {
		this.areaRestrita = areaRestrita;
	}
	
	public PropagacaoResponsavelAreaResumoVO getPropagacaoResumo() {
		return propagacaoResumo;
	}

	public void setPropagacaoResumo(PropagacaoResponsavelAreaResumoVO propagacaoResumo) {
		this.propagacaoResumo = propagacaoResumo;
	}
	
	public List<EmpresaArea> getAreas() {
		return areas;
	}

	public void setAreas(List<EmpresaArea> areas) {
		this.areas = areas;
	}
	
	public String getFiltroUsuarios() {
		return filtroUsuarios;
	}

	public void setFiltroUsuarios(String filtroUsuarios) {
		this.filtroUsuarios = filtroUsuarios;
	}
	
	public String getFiltroUsuariosAdicional() {
		return filtroUsuariosAdicional;
	}

	public void setFiltroUsuariosAdicional(String filtroUsuariosAdicional) {
		this.filtroUsuariosAdicional = filtroUsuariosAdicional;
	}

	public String getFiltroUsuariosSubstituto() {
		return filtroUsuariosSubstituto;
	}

	public void setFiltroUsuariosSubstituto(String filtroUsuariosSubstituto) {
		this.filtroUsuariosSubstituto = filtroUsuariosSubstituto;
	}

	public String getFiltroUsuariosGerente() {
		return filtroUsuariosGerente;
	}

	public void setFiltroUsuariosGerente(String filtroUsuariosGerente) {
		this.filtroUsuariosGerente = filtroUsuariosGerente;
	}

	public Usuario getUsuario() {
		return usuario;
	}

	public void setUsuario(Usuario usuario) {
		this.usuario = usuario;
	}
	
	public List<Usuario> getUsuariosCache() {
		return usuariosCache;
	}

	public void setUsuariosCache(List<Usuario> usuariosCache) {
		this.usuariosCache = usuariosCache;
	}

	public UsuarioEmailEmpresa getUsuarioEmail() {
		return usuarioEmail;
	}

	public void setUsuarioEmail(UsuarioEmailEmpresa usuarioEmail) {
		this.usuarioEmail = usuarioEmail;
	}

	public List<UsuarioEmpresa> getUsuariosEmpresa() {
		return usuariosEmpresa;
	}

	public void setUsuariosEmpresa(List<UsuarioEmpresa> usuariosEmpresa) {
		this.usuariosEmpresa = usuariosEmpresa;
	}

	public List<UsuarioArea> getUsuariosArea() {
		return usuariosArea;
	}

	public void setUsuariosArea(List<UsuarioArea> usuariosArea) {
		this.usuariosArea = usuariosArea;
	}

	public List<UsuarioEmpresa> getUsuariosSelecionados() {
		return usuariosSelecionados;
	}

	public void setUsuariosSelecionados(List<UsuarioEmpresa> usuariosSelecionados) {
		this.usuariosSelecionados = usuariosSelecionados;
	}

	public UsuarioEmpresa getUsuarioSelecionado() {
		return usuarioSelecionado;
	}

	public void setUsuarioSelecionado(UsuarioEmpresa usuarioSelecionado) {
		this.usuarioSelecionado = usuarioSelecionado;
	}

	public UsuarioArea getUsuarioAreaSelecao() {
		return usuarioAreaSelecao;
	}

	public void setUsuarioAreaSelecao(UsuarioArea usuarioAreaSelecao) {
		this.usuarioAreaSelecao = usuarioAreaSelecao;
	}

	public KeyValue getLovResponsavel() {
		return lovResponsavel;
	}

	public void setLovResponsavel(KeyValue lovResponsavel) {
		this.lovResponsavel = lovResponsavel;
	}

	public KeyValue getLovSubstituto() {
		return lovSubstituto;
	}

	public void setLovSubstituto(KeyValue lovSubstituto) {
		this.lovSubstituto = lovSubstituto;
	}

	public KeyValue getLovGerente() {
		return lovGerente;
	}

	public void setLovGerente(KeyValue lovGerente) {
		this.lovGerente = lovGerente;
	}

	public List<String> getPreferencias() {
		return preferencias;
	}

	public void setPreferencias(List<String> preferencias) {
		this.preferencias = preferencias;
	}

	public String[] getSelPrefs() {
		return selPrefs;
	}

	public void setSelPrefs(String[] selPrefs) {
		this.selPrefs = selPrefs;
	}

	public String getModuloConfig() {
		return moduloConfig;
	}

	public void setModuloConfig(String moduloConfig) {
		this.moduloConfig = moduloConfig;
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
	
	public Boolean getModuloNotificacao() {
		return moduloNotificacao;
	}

	public void setModuloNotificacao(Boolean moduloNotificacao) {
		this.moduloNotificacao = moduloNotificacao;
	}

	public Boolean getModuloObrigacao() {
		return moduloObrigacao;
	}

	public void setModuloObrigacao(Boolean moduloObrigacao) {
		this.moduloObrigacao = moduloObrigacao;
	}

	public Boolean getModuloPleito() {
		return moduloPleito;
	}

	public void setModuloPleito(Boolean moduloPleito) {
		this.moduloPleito = moduloPleito;
	}

	public Boolean getModuloDiarioCorresp() {
		return moduloDiarioCorresp;
	}

	public void setModuloDiarioCorresp(Boolean moduloDiarioCorresp) {
		this.moduloDiarioCorresp = moduloDiarioCorresp;
	}

	public Boolean getModuloDiarioObrigacao() {
		return moduloDiarioObrigacao;
	}

	public void setModuloDiarioObrigacao(Boolean moduloDiarioObrigacao) {
		this.moduloDiarioObrigacao = moduloDiarioObrigacao;
	}

	public List<DicionarioPropertyVO> getDicionario() {
		return dicionario;
	}

	public void setDicionario(List<DicionarioPropertyVO> dicionario) {
		this.dicionario = dicionario;
	}

	public List<DicionarioPropertyVO> getSelecaoDicionario() {
		return selecaoDicionario;
	}

	public void setSelecaoDicionario(List<DicionarioPropertyVO> selecaoDicionario) {
		this.selecaoDicionario = selecaoDicionario;
	}

	public List<EmpresaLocal> getLocais() {
		return locais;
	}

	public void setLocais(List<EmpresaLocal> locais) {
		this.locais = locais;
	}

	public EmpresaLocal getLocal() {
		return local;
	}

	public void setLocal(EmpresaLocal local) {
		this.local = local;
	}

	public List<Rodovia> getRodovias() {
		return rodovias;
	}

	public List<IndiceReajuste> getIndicesReajuste() {
		return indicesReajuste;
	}

	// ------------------------------------------------------
	// Ciclo de vida da classe
	// ------------------------------------------------------
	@PostConstruct
	public void init() {
		// Only logs; the page data is loaded later by initEdit, because it needs the idEmpresa
		// request parameter.
		logger.debug("Inicializando empresaMBean...");
	}

	/**
	 * With an idEmpresa request parameter, loads that company and all its related lists. Without
	 * one, starts a new company of type CONCESSIONARIA with no recipients. A BusinessException
	 * stops loading where it happened and is shown as a message, so fields after that point keep
	 * their earlier values.
	 */
	public void initEdit() {
		logger.debug("Inicializando initEdit empresaMBean...");

		Map<String, String> params = FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap();
		Integer idEmpresa = null;

		if (params.containsKey("idEmpresa")) {
			// A non-numeric parameter makes Integer.valueOf throw NumberFormatException, which the
			// catch below, limited to BusinessException, does not handle.
			idEmpresa = Integer.valueOf(params.get("idEmpresa"));
		}

		// Reset for each load, so the page opens on the first tab with no module configuration
		// selected.
		currentTab = 0;
		moduloConfig = null;

		try {
			// Cities and granting authorities are loaded in both branches, before the branch on
			// whether a company exists.
			cidades = cadastroService.findCidades(null, null);
			poderesConcedentes = cadastroService.findPoderConcedente(null);
			// Starts empty so that a new company also gets an empty list; the existing-company
			// branch fills it.
			indicesReajuste = new ArrayList<IndiceReajuste>();

			if (idEmpresa != null) {
				resourcePath = coreService.getRepoPath(idEmpresa);
				empresa = coreService.getEmpresaById(idEmpresa);
				usuariosEmail = cadastroService.findUsuariosEmailByEmpresa(idEmpresa, null);
				areas = cadastroService.findAreasByEmpresa(idEmpresa, Boolean.FALSE);
				responsaveisArea = cadastroService.findResponsaveisByArea(idEmpresa, null);
				usuariosEmpresa = segurancaService.findUsuariosByEmpresa(idEmpresa, null, null, null, false);
				usuariosArea = segurancaService.findUsuariosAreaByEmpresa(idEmpresa, null, null, Boolean.FALSE);
				holdings = new ArrayList<Empresa>();

				// Keeps only companies whose type code equals 2. The new-company branch repeats
				// this same filter.
				List<Empresa> empresas = coreService.findEmpresas(null, null);
				for (Empresa emp : empresas) {
					if (emp.getTipoEmpresa() == 2) {
						holdings.add(emp);
					}
				}

				List<IndiceReajuste> listIndices = coreService.findIndicesReajuste(null, idEmpresa);

				for (IndiceReajuste indice : listIndices) {
					// Keeps an index only if its tipoUso text contains "REE"; any value that has
					// "REE" inside it passes.
					if (indice.getTipoUso().toString().contains("REE")) {
						indicesReajuste.add(indice);
					}
				}
								
				locais = cadastroService.findLocaisByEmpresa(empresa.getId());

				// Without a city id, lovCidade keeps whatever value it already held in this view.
				if (empresa.getIdCidade() != null) {
					Cidade cidade = cadastroService.getCidadeById(empresa.getIdCidade());
					lovCidade = new KeyValue(cidade.getId(), cidade.getDescricao());
				}
			} else {
				setEmpresa(new Empresa());
				usuariosEmail = new ArrayList<UsuarioEmailEmpresa>();
				// A new company defaults to the CONCESSIONARIA type code before the form is shown.
				empresa.setTipoEmpresa(TipoEmpresa.CONCESSIONARIA.getCode());
				holdings = new ArrayList<Empresa>();

				List<Empresa> empresas = coreService.findEmpresas(null, null);
				for (Empresa emp : empresas) {
					if (emp.getTipoEmpresa() == 2) {
						holdings.add(emp);
					}
				}
			}
		} catch (BusinessException bizExc) {
			logger.error("EJBExc", bizExc);
			addErrorMessage(null, "Erro salvando", bizExc);
		}
	}

	// ------------------------------------------------------
	// Ações Empresa
	// ------------------------------------------------------
	public String save() throws JsonProcessingException {
		logger.debug("Save Empresa...");
		try {
			if (lovCidade != null) {
				empresa.setIdCidade(Integer.valueOf(lovCidade.getKey().toString()));
			}

			empresa.setUsuariosEmail(usuariosEmail);
			empresa = coreService.saveEmpresa(empresa, coreMBean.getUsuario().getLogin());
			addFlashMessage("growl", "Salvando Empresa", "Empresa salva com sucesso.");

			// faces-redirect=true makes JSF send a redirect; for example, a saved id of 42 gives
			// ...&idEmpresa=42.
			return String.format("/pages/cadastros/empresaEdit.faces?faces-redirect=true&idEmpresa=%d", empresa.getId());
		} catch (BusinessException bizExc) {
			logger.error("EJBExc", bizExc);
			addErrorMessage(null, "Erro salvando", bizExc);
		}

		return null;
	}

	/**
	 * Deletes every id in removeList, then also the single id from the idEmpresa request parameter
	 * if there is one, and then rebuilds the list with search(). The first failing delete stops
	 * the rest and skips the refresh. Only the single-id path adds a success message.
	 */
	public void delete() {
		try {
			if (removeList != null && removeList.length > 0) {
				for (Integer idEmpresa : removeList) {
					coreService.deleteEmpresa(idEmpresa);
				}
			}

			Map<String, String> params = FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap();
			String EmpresaParm = params.get("idEmpresa");

			if (EmpresaParm != null) {
				coreService.deleteEmpresa(Integer.valueOf(EmpresaParm));
				addFlashMessage("growl", "Excluindo Empresa", "Empresa removida com sucesso.");
			}

			this.search();
			return;
		} catch (BusinessException bizExc) {
			logger.error("EJBExc", bizExc);
			addErrorMessage(null, "Erro excluindo", bizExc);
		}
	}

	/**
	 * Builds the list from the companies linked to the logged-in user through coreMBean, not from
	 * a query on the database.
	 */
	public void search() {
		try {
			empresas = new ArrayList<Empresa>();
			for (UsuarioEmpresa emp : coreMBean.getEmpresasUser()) {
				empresas.add(emp.getEmpresa());
			}
			return;
		} catch (BusinessException bizExc) {
			logger.error("EJBExc", bizExc);
			addErrorMessage(null, "Erro Buscando empresa", bizExc);
		}
	}

	public String cancel() {
		return "/pages/cadastros/empresas.xhtml?faces-redirect=true";
	}

	/**
	 * Opens the add-recipient dialog. It clears idUsuario and all module flags, loads all users,
	 * then drops those already in usuariosEmail. For example, users [5, 7, 9] with recipient 7
	 * give [5, 9].
	 */
	public void adicionarUsuario() {
		this.idUsuario = null;
		this.moduloCorrespondencia = false;
		this.moduloDemanda = false;
		this.moduloPleito = false;
		this.moduloObrigacao = false;
		this.moduloNotificacao = false;
		this.moduloDiarioCorresp = false;
		this.moduloDiarioObrigacao = false;

		try {
			usuarios = segurancaService.findUsuarios(null, false);
		} catch (BusinessException bizExc) {
			logger.error("EJBExc", bizExc);
			addErrorMessage(null, "Erro Empresas", bizExc);
			return;
		}

		for (UsuarioEmailEmpresa usrEml : usuariosEmail) {
			// Walks backwards so that remove(idx) only shifts elements that have already been
			// checked.
			for (int idxUsr = usuarios.size() - 1; idxUsr >= 0; idxUsr--) {
				if (usuarios.get(idxUsr).getId().equals(usrEml.getId().getIdUsuario())) {
					usuarios.remove(idxUsr);
				}
			}
		}

		// An empty candidate list is reported as an error, so the dialog has no one to offer.
		if (usuarios == null || usuarios.isEmpty()) {
			addErrorMessage(null, "Usuarios vazio", "Não há usuarios à adicionar para esta empresa.");
			return;
		}

		logger.debug("Usuarios.size=" + usuarios.size());
	}

	/**
	 * Fills the dialog from the selected recipient by splitting its module string on ";" and
	 * testing for exact tokens. For example, "C;O;RESUMO_DIARIO_CRP" sets correspondence,
	 * obligation and daily correspondence e-mail and clears the others. When the string is null,
	 * the flags keep their previous values.
	 */
	public void modificarUsuario() {
		if (this.usuarioEmail == null) {
			addErrorMessage(null, "Usuário", "Usuário não selecionado.");
			return;
		}

		this.idUsuario = this.usuarioEmail.getId().getIdUsuario();
		if (this.usuarioEmail != null && this.usuarioEmail.getModulos() != null) {
			String modulos = this.usuarioEmail.getModulos();

			List<String> tokens = (modulos != null) ? Arrays.asList(modulos.split(";")) : Collections.emptyList();

			this.moduloCorrespondencia = tokens.contains("C");
			this.moduloDemanda = tokens.contains("D");
			this.moduloObrigacao = tokens.contains("O");
			this.moduloNotificacao = tokens.contains("N");
			this.moduloPleito = tokens.contains("P");
			this.moduloDiarioCorresp = tokens.contains( "RESUMO_DIARIO_CRP" );
			this.moduloDiarioObrigacao = tokens.contains( "RESUMO_DIARIO_OBR" );
		}
	}

	/**
	 * Joins the checked modules in the fixed order C, D, O, N, P, RESUMO_DIARIO_CRP,
	 * RESUMO_DIARIO_OBR, adding ";" only after something has been appended. Demanda plus Pleito
	 * gives "D;P"; nothing checked gives "". The entry is created or updated only in
	 * usuariosEmail; the database changes when save() runs.
	 */
	public void saveUsuario() {
		logger.debug("Iniciando saveUsuario...");

		try {
			StringBuilder modulos = new StringBuilder();
			if (this.moduloCorrespondencia) {
				modulos.append("C");
			}
			if (this.moduloDemanda) {
				if (modulos.length() > 0) {
					modulos.append(";");
				}
				modulos.append("D");
			}
			if (this.moduloObrigacao) {
				if (modulos.length() > 0) {
					modulos.append(";");
				}
				modulos.append("O");
			}
			if (this.moduloNotificacao) {
				if (modulos.length() > 0) {
					modulos.append(";");
				}
				modulos.append("N");
			}
			if (this.moduloPleito) {
				if (modulos.length() > 0) {
					modulos.append(";");
				}
				modulos.append("P");
			}
			if ( this.moduloDiarioCorresp )
			{
				if ( modulos.length() > 0 )
				{
					modulos.append( ";" );
				}
				modulos.append( "RESUMO_DIARIO_CRP" );
			}
			if ( this.moduloDiarioObrigacao )
			{
				if ( modulos.length() > 0 )
				{
					modulos.append( ";" );
				}
				modulos.append( "RESUMO_DIARIO_OBR" );
			}

			// Procura o usuário já presente na lista de e-mails
			UsuarioEmailEmpresa emlUsr = null;

			if (usuariosEmail != null ) {
				for ( UsuarioEmailEmpresa usrItem : usuariosEmail ) {
					if ( usrItem.getId().getIdUsuario().equals( idUsuario ) ) {
						emlUsr = usrItem;
						break;
					}
				}
			}

			// An unknown idUsuario gets a new entry with the user loaded from the service; an
			// existing id only has its module string replaced.
			if (emlUsr == null) {
				emlUsr = new UsuarioEmailEmpresa();
				emlUsr.getId().setIdUsuario(this.idUsuario);
				emlUsr.setUsuario( segurancaService.getUsuarioById(this.idUsuario) );
				emlUsr.setModulos(modulos.toString());
				usuariosEmail.add(emlUsr);
			} else {
				emlUsr.setModulos(modulos.toString());
				// The selected row is updated as well, so the table shows the new modules without
				// a reload.
				this.usuarioEmail.setModulos(modulos.toString());
			}

		} catch (BusinessException bizExc) {
			logger.error("EJBExc", bizExc);
			addErrorMessage(null, "Erro salvando usuário", bizExc);
		}
	}

	/**
	 * Removes the first entry found, scanning from the end, whose user id matches the idUsuario
	 * request parameter. A missing parameter or no match changes nothing, and the change is in
	 * memory until save().
	 */
	public void removeUsuario() {
		Map<String, String> params = FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap();

		Integer idUsuario = null;

		if (params.containsKey("idUsuario")) {
			idUsuario = Integer.valueOf(params.get("idUsuario"));
		}

		logger.debug("Removendo usuário={}", idUsuario);

		if (idUsuario != null) {
			for (int i = usuariosEmail.size() - 1; i >= 0; i--) {
				if (usuariosEmail.get(i).getId().getIdUsuario().equals(idUsuario)) {
					usuariosEmail.remove(i);
					return;
				}
			}
		}
	}

	// ------------------------------------------------------
	// Ações Áreas
	// ------------------------------------------------------
	public void addArea() {
		logger.debug("Adicionando/Modificando area={}", area);

		// With no area in the dialog it returns without any message.
		if (area == null) {
			return;
		}

		if (area == null) {
			addErrorMessage("areaForm", "Erro área", "Área não definida.");
			return;
		}

		if (area.getDescricao() == null || area.getDescricao().isEmpty()) {
			addErrorMessage("areaForm", "Erro área", "Informe a descrição da área.");
			return;
		}

		if (area.getSigla() == null || area.getSigla().isEmpty()) {
			addErrorMessage("areaForm", "Erro área", "Informe a sigla da área.");
			return;
		}

		// Only the responsible is required; the substitute and manager can be empty.
		if (lovResponsavel == null) {
			addErrorMessage("areaForm", "Erro área", "Informe o responsável da área.");
			return;
		}

		// O responsável/substituto 'principal' também não pode estar na lista de
		// adicionais; remova-o de Outros responsáveis antes.
		final String idResponsavelTela = lovResponsavel.getKey().toString();
		final String idSubstitutoTela = (lovSubstituto != null) ? lovSubstituto.getKey().toString() : null;
		// Ids are compared as strings because the lov keys are plain objects. For example, a
		// responsible key of 12 and an active extra entry with idResponsavel 12 give the error,
		// naming the user when one is loaded.
		for (EmpresaAreaResponsavel item : responsaveisAdicionais) {
			if (!"A".equals(item.getStatus())) {
				continue;
			}
			final String idItem = String.valueOf(item.getIdResponsavel());
			if (idItem.equals(idResponsavelTela) || idItem.equals(idSubstitutoTela)) {
				addErrorMessage("areaForm", "Outros responsáveis",
						String.format("'%s' já é o responsável ou o substituto da área; remova-o de "
								+ "Outros responsáveis.",
								(item.getResponsavel() != null) ? item.getResponsavel().getNome() : idItem));
				return;
			}
		}

		try {
			// Responsável anterior lido do banco (não do escopo UI, que é sobrescrito ao selecionar
			// outro usuário) — necessário para apurar a mudança de responsável na confirmação.
			Integer idResponsavelAnterior = null;
			// New areas have no id, so they never reach the propagation check below.
			if (area.getId() != null) {
				EmpresaArea areaBanco = cadastroService.getAreaById(area.getId());
				// If the area is not found in the database, the id held in memory is used as the
				// previous responsible.
				idResponsavelAnterior = (areaBanco != null) ? areaBanco.getIdResponsavel() : area.getIdResponsavel();
			}

			final Integer idResponsavelNovo = (lovResponsavel != null)
					? Integer.valueOf(lovResponsavel.getKey().toString()) : null;
			// Previous 10 and new 15 gives true; previous null and new 15 gives true, because
			// equals(null) is false; previous 15 and new 15 gives false.
			final boolean trocouResponsavel = (area.getId() != null) && (idResponsavelNovo != null)
					&& !idResponsavelNovo.equals(idResponsavelAnterior);

			if (trocouResponsavel) {
				final PropagacaoResponsavelAreaResumoVO prevPropagacao =
						propagacaoResponsavelAreaService.previa(empresa.getId(), area.getId(), idResponsavelAnterior);
				// An empty preview means there is nothing to migrate, so the flow falls through
				// and saves the area directly.
				if (!prevPropagacao.isVazio()) {
					// Há registros associados a mudar: confirma antes de gravar a área (cancelar = no-op).
					propagacaoResponsavelAnterior = idResponsavelAnterior;
					propagacaoResponsavelNovo = idResponsavelNovo;
					propagacaoResumo = prevPropagacao;
					// The callback parameter lets the client's oncomplete handler open the
					// confirmation dialog; the area is not saved until the user confirms.
					PrimeFaces.current().ajax().addCallbackParam("propagacaoResponsavelArea", true);
					PrimeFaces.current().ajax().update(":areaForm:confirmPropagacaoAreaMsg");
					return;
				}
			}

			persistirArea();
		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Erro", bizExc);
		}
	}

	/** Grava a área (com os responsáveis adicionais) e atualiza as grids. */
	private void persistirArea() {
		// Null or false becomes 0 and true becomes 1.
		area.setRestrita(((areaRestrita != null) && areaRestrita) ? 1 : 0);

		// Responsável
		area.setIdResponsavel(null);
		if (lovResponsavel != null) {
			area.setIdResponsavel(Integer.valueOf(lovResponsavel.getKey().toString()));
			area.setResponsavel(segurancaService.getUsuarioById(area.getIdResponsavel()));
		} else {
			area.setResponsavel(null);
		}

		// Substituto
		area.setIdSubstituto(null);
		if (lovSubstituto != null) {
			area.setIdSubstituto(Integer.valueOf(lovSubstituto.getKey().toString()));
			area.setSubstituto(segurancaService.getUsuarioById(area.getIdSubstituto()));
		} else {
			area.setSubstituto(null);
		}
		
		// Gerente
		area.setIdGerente(null);
		area.setGerente(null);
		if (lovGerente != null) {
			area.setIdGerente(Integer.valueOf(lovGerente.getKey().toString()));
			area.setGerente(segurancaService.getUsuarioById(area.getIdGerente()));
		}

		// Área + responsáveis adicionais gravados juntos
		area = cadastroService.saveAreaComResponsaveisAdicionais(area, responsaveisAdicionais,
				coreMBean.getUsuario().getId());

		if (area != null) {
			areas = cadastroService.findAreasByEmpresa(empresa.getId(), Boolean.FALSE);
		}

		// Memberships are reloaded whether or not the save returned an area, because the member
		// grid is refreshed next.
		usuariosArea = segurancaService.findUsuariosAreaByEmpresa(empresa.getId(), null, null, Boolean.FALSE);

		// Atualiza as grids
		PrimeFaces.current().ajax().update(":empresaForm:tabDados:dataArea");
		PrimeFaces.current().ajax().update(":empresaForm:tabDados:dataUsuarioArea");
	}

	/** Confirma propagar a mudança de responsável com os registros associados e grava a área. */
	public void confirmarPropagacaoResponsavelArea() {
		// Because the finally block below clears propagacaoResponsavelNovo after every attempt, a
		// second confirm for the same change is refused here.
		if (area == null || area.getId() == null || propagacaoResponsavelNovo == null) {
			addErrorMessage(null, "Erro", "Não há alteração de responsável área pendente para confirmar.");
			return;
		}

		try {
			// Capturados antes de persistirArea, que reatribui 'area'.
			final Integer idArea = area.getId();
			final Integer idResponsavelNovo = propagacaoResponsavelNovo;
			final Integer idResponsavelAnterior = propagacaoResponsavelAnterior;
			// Moves the associated records from the previous responsible to the new one before the
			// area itself is saved, and returns the counts used in the messages.
			final PropagacaoResponsavelAreaResumoVO resultado = propagacaoResponsavelAreaService.propagar(
					empresa.getId(), idArea, idResponsavelAnterior, idResponsavelNovo,
					coreMBean.getUsuario().getId());

			/* Grava a área depois da propagação. Se a gravação falhar, os registros já foram
			 * atualizados para o novo responsável: a falha é registrada em log e na auditoria
			 * (EVENTO_REGRA_NEGOCIO), a grid de áreas é recarregada e o operador é avisado
			 * para salvar a área novamente. */
			try {
				persistirArea();
			} catch (RuntimeException persistExc) {
				final String evento = String.format(
						"Propagação de responsável área (área %d) concluída, mas a gravação da área falhou: "
								+ "usuário %s -> %d. Correspondências: %d; Obrigações: %d. Causa: %s",
						idArea, (idResponsavelAnterior != null) ? idResponsavelAnterior.toString() : "(sem responsável)",
						idResponsavelNovo, resultado.getQtdCorrespondencias(),
						resultado.getQtdObrigacoes(), persistExc.getMessage());
				logger.error(evento, persistExc);
				// Audit and reload failures are only logged, so they cannot hide the original save
				// error from the operator.
				try {
					segurancaService.registraAuditoria(empresa.getId(), evento, coreMBean.getUsuario().getId(),
							TipoEventoAuditoria.EVENTO_REGRA_NEGOCIO.getCode(), null);
				} catch (RuntimeException auditExc) {
					logger.error("Falha ao auditar a gravação da área", auditExc);
				}
				try { // recarrega a grid para o operador ver o estado real
					areas = cadastroService.findAreasByEmpresa(empresa.getId(), Boolean.FALSE);
					PrimeFaces.current().ajax().update(":empresaForm:tabDados:dataArea");
				} catch (RuntimeException reloadExc) {
					logger.error("Falha ao recarregar as áreas", reloadExc);
				}
				addFlashErrorMessage("growl", "Área não gravada",
						String.format("Os registros foram atualizados (correspondências: %d, obrigações: %d), "
								+ "mas a área não foi gravada: %s Salve a área novamente para concluir "
								+ "— refaça também as alterações em \"Outros responsáveis\", que não foram "
								+ "gravadas.", resultado.getQtdCorrespondencias(), resultado.getQtdObrigacoes(),
								persistExc.getMessage()));
				return;
			}

			addFlashMessage("growl", "Responsável área atualizado",
					String.format("Registros atualizados — correspondências: %d, obrigações: %d.",
							resultado.getQtdCorrespondencias(), resultado.getQtdObrigacoes()));
		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			addFlashErrorMessage("growl", "Erro", bizExc.getMessage());
		} finally {
			propagacaoResponsavelAnterior = null;
			propagacaoResponsavelNovo = null;
			propagacaoResumo = null;
		}
	}

	/** Cancela a migração: descarta a gravação pendente (a área não é gravada). */
	public void cancelarPropagacaoResponsavelArea() {
		// Only the pending change is discarded; the area and the dialog selections stay as the
		// user left them.
		propagacaoResponsavelAnterior = null;
		propagacaoResponsavelNovo = null;
		propagacaoResumo = null;
	}

	/** Limpa o estado do diálogo de edição de área ao fechá-lo. */
	public void onModifyAreaDialogClose() {
		this.area = null;
		this.lovSubstituto = null;
		this.lovGerente = null;
		this.lovResponsavel = null;
		// A new empty list rather than null, because the conflict check in addArea loops over it.
		this.responsaveisAdicionais = new java.util.ArrayList<>();
		this.lovResponsavelAdicional = null;
	}

	/**
	 * Turns the selected key into an Integer id and hands it to incluirResponsavelAdicional, which
	 * clears the selection once it has handled the id.
	 */
	public void addResponsavelAdicional() {
		if (lovResponsavelAdicional == null) {
			addErrorMessage("areaForm", "Outros responsáveis", "Selecione o usuário.");
			return;
		}
		incluirResponsavelAdicional(Integer.valueOf(lovResponsavelAdicional.getKey().toString()));
	}

	/** Reseta o estado do fluxo de adicionar usuário 'Outros responsáveis' (autocomplete). */
	public void prepareAddUsuarioAdicional() {
		logger.debug("prepareAddUsuarioAdicional...");

		this.filtroUsuariosAdicional = null;
		this.usuario = null;
		this.usuarioSelecionado = null;
	}

	/** Adiciona o usuário selecionado no autocomplete à lista de responsáveis adicionais. */
	public void handleSelectUsuarioAdicional() {
		logger.debug("handleSelectUsuarioAdicional...");

		if (usuarioSelecionado == null) {
			addErrorMessage("areaForm", "Outros responsáveis", "Selecione o usuário.");
			return;
		}

		// The id comes from the Usuario linked to the selected company-user row.
		incluirResponsavelAdicional(usuarioSelecionado.getUsuario().getId());

		// limpa o autocomplete para o próximo usuário
		this.filtroUsuariosAdicional = null;
		this.usuarioSelecionado = null;
	}
	
	/**
	 * Rebuilt on every call. A null or empty filter returns every company user; otherwise it keeps
	 * users whose upper-cased name or login contains the upper-cased filter, so "ana" matches the
	 * name "Mariana" or the login "ANA.S". A null usuariosEmpresa gives an empty list.
	 */
	public List<UsuarioEmpresa> getUsuariosAdicionaisEmpresaByFiltro() {
		List<UsuarioEmpresa> users = new ArrayList<UsuarioEmpresa>();

		if (usuariosEmpresa != null && !usuariosEmpresa.isEmpty()) {
			for (UsuarioEmpresa usrEmp : usuariosEmpresa) {
				if (filtroUsuariosAdicional != null && !filtroUsuariosAdicional.isEmpty()) {
					if (usrEmp.getUsuario().getNome().toUpperCase().contains(filtroUsuariosAdicional.toUpperCase())
							|| usrEmp.getUsuario().getLogin().toUpperCase().contains(filtroUsuariosAdicional.toUpperCase())) {
						users.add(usrEmp);
					}
				} else {
					users.add(usrEmp);
				}
			}
		}

		return users;
	}

	/** Inclui o usuário como responsável adicional (ou reativa se já estava desativado). */
	private void incluirResponsavelAdicional(Integer idUsr) {
		// Rejects the user chosen as responsible or substitute, comparing ids as strings. On this
		// path the selection is kept so the user can change it.
		if ((lovResponsavel != null && idUsr.toString().equals(lovResponsavel.getKey().toString())) || (lovSubstituto != null && idUsr.toString().equals(lovSubstituto.getKey().toString()))) {
			addErrorMessage("areaForm", "Outros responsáveis", "Usuário já é o responsável ou o substituto da área.");
			return;
		}

		// Ids are matched whatever the status. An active match is reported as a duplicate; an
		// inactive one is set back to "A" in place, so no second row is added.
		for (EmpresaAreaResponsavel item : responsaveisAdicionais) {
			if (idUsr.equals(item.getIdResponsavel())) {
				if ("A".equals(item.getStatus())) {
					addErrorMessage("areaForm", "Outros responsáveis", "Usuário já está na lista.");
				} else {
					item.setStatus("A");
				}
				lovResponsavelAdicional = null;
				return;
			}
		}

		// New entries carry only the user and status "A"; they reach the database when
		// persistirArea saves the area with this list.
		EmpresaAreaResponsavel novo = new EmpresaAreaResponsavel();
		novo.setIdResponsavel(idUsr);
		novo.setResponsavel(segurancaService.getUsuarioById(idUsr));
		novo.setStatus("A");
		responsaveisAdicionais.add(novo);
		lovResponsavelAdicional = null;
	}

	/**
	 * {@code true} se o responsável adicional não consta na lista de usuários da empresa
	 * carregada na entrada da tela.
	 */
	public boolean isSemVinculoEmpresa(EmpresaAreaResponsavel adicional) {
		// Missing data counts as linked, so no warning is shown.
		if (adicional == null || adicional.getIdResponsavel() == null || usuariosEmpresa == null) {
			return false;
		}
		// True only when no company user has this id; for example, extra user 30 against company
		// users [12, 18] gives true.
		return usuariosEmpresa.stream().noneMatch(
				ue -> adicional.getIdResponsavel().equals(ue.getId().getIdUsuario()));
	}

	/**
	 * Indexes out of range are ignored. Only the status changes, and it is saved with the area.
	 */
	public void reativarResponsavelAdicional(int idx) {
		if (idx >= 0 && idx < responsaveisAdicionais.size()) {
			responsaveisAdicionais.get(idx).setStatus("A");
		}
	}

	/**
	 * Drops the row from the list completely, so it is not sent when the area is saved; indexes
	 * out of range are ignored.
	 */
	public void removerResponsavelAdicional(int idx) {
		if (idx >= 0 && idx < responsaveisAdicionais.size()) {
			responsaveisAdicionais.remove(idx);
		}
	}

	/**
	 * Saves one responsible entry straight through the service, unlike the extra-responsible list,
	 * which is saved with the area. It needs an area id on the entry and a picked usuario.
	 * Afterwards it reloads every responsible entry of the company by passing a null area.
	 */
	public void addResponsavel() {
		logger.debug("Adicionando responsável={}", responsavelArea);

		if (responsavelArea == null) {
			return;
		}

		if (responsavelArea == null) {
			addErrorMessage("msgArea", "Erro", "Responsável para alterar não definido.");
			return;
		}

		if (responsavelArea.getId().getIdArea() == null) {
			addErrorMessage("msgArea", "Erro", "Área do responsável não selecionada.");
			return;
		}

		if (usuario == null) {
			addErrorMessage("msgArea", "Erro", "Responsável não selecionado.");
			return;
		}

		// The company id comes from the idEmpresa field, not from empresa.
		responsavelArea.setIdEmpresa(idEmpresa);
		responsavelArea.setIdResponsavel(usuario.getId());

		try {
			responsavelArea = cadastroService.saveResponsavelArea(responsavelArea, coreMBean.getUsuario().getId());

			if (responsavelArea != null) {
				responsaveisArea = cadastroService.findResponsaveisByArea(idEmpresa, null);
			}
		} catch (BusinessException bizExc) {
			addErrorMessage(null, "Erro initEdit", bizExc);
			logger.error("bizExc", bizExc);
		}
	}

	/**
	 * Starts a new area bound to the current company, clears every dialog selection and the extra
	 * list, and loads all users. It needs initEdit to have loaded empresa.
	 */
	public void prepareArea() {
		try {
			area = new EmpresaArea();
			area.setIdEmpresa(empresa.getId());
			areaRestrita = Boolean.FALSE;
			lovResponsavel = null;
			lovSubstituto = null;
			lovGerente = null;
			responsaveisAdicionais = new ArrayList<EmpresaAreaResponsavel>();
			lovResponsavelAdicional = null;
			usuarios = segurancaService.findUsuarios(null, false);
		} catch (BusinessException bizExc) {
			addErrorMessage(null, "Erro prepareArea", bizExc);
			logger.error("bizExc", bizExc);
		}
	}

	/**
	 * Clears the responsible entry and list, loads all users into usuariosCache and sets usuario
	 * to a new blank Usuario. A failed lookup only adds a message, and the resets after it still
	 * run.
	 */
	public void prepareResponsavel() {
		logger.debug("iniciando prepare responsáveis...");

		responsavelArea = new EmpresaAreaResponsavel();
		responsaveisArea = new ArrayList<EmpresaAreaResponsavel>();

		usuarios = new ArrayList<Usuario>();
		
		try {
			usuariosCache = segurancaService.findUsuarios(null, Boolean.FALSE);
		} catch (BusinessException bizExc) {
			addErrorMessage(null, "Erro prepareResponsavel", bizExc);
			logger.error("bizExc", bizExc);
		}
		
		usuario = new Usuario();
		filtroUsuarios = null;
	}

	/**
	 * Only checks that an entry is selected; the dialog edits responsavelArea directly.
	 */
	public void editResponsavel() {
		logger.debug("Modificando responsável...");

		if (responsavelArea == null) {
			addErrorMessage(null, "Erro", "Responsável para alterar não selecionado.");
			return;
		}
	}

	/**
	 * Fills the dialog from the selected area: restrita equal to 1 becomes true, and each lov is
	 * built from the loaded user object whenever its id is set. Selections whose id is null are
	 * left as they were; prepareArea and onModifyAreaDialogClose clear them. The extra users are
	 * read again from the database, and usuarios becomes the company's users.
	 */
	public void editArea() {
		logger.debug("Modificando Área");

		if (this.area == null) {
			addErrorMessage(null, "Erro", "Área para alterar não selecionado.");
			return;
		}

		try {
			areaRestrita = (this.area.getRestrita() != null) && this.area.getRestrita().equals(1);

			if (this.area.getIdResponsavel() != null) {
				lovResponsavel = new KeyValue(this.area.getResponsavel().getId(), this.area.getResponsavel().getNome());
			}
			
			if (this.area.getIdSubstituto() != null) {
				lovSubstituto = new KeyValue(this.area.getSubstituto().getId(), this.area.getSubstituto().getNome());
			}
			
			if (this.area.getIdGerente() != null) {
				lovGerente = new KeyValue(this.area.getGerente().getId(), this.area.getGerente().getNome());
			}
			
			lovResponsavelAdicional = null;
			// Wrapped in a new ArrayList, so adding and removing rows in the dialog changes only
			// this list and not the one the service returned.
			responsaveisAdicionais = new ArrayList<EmpresaAreaResponsavel>(cadastroService.findResponsaveisAdicionaisByArea(this.area.getId()));
			usuarios = new ArrayList<Usuario>();
			List<UsuarioEmpresa> usuarioEmpresas = segurancaService.findUsuariosByEmpresa(empresa.getId(), null, null, null, false);
			
			for (UsuarioEmpresa usr : usuarioEmpresas) {
				usuarios.add(usr.getUsuario());
			}
		} catch (BusinessException bizExc) {
			addErrorMessage(null, "Erro editando área", bizExc);
			logger.error("BizExc", bizExc);
		}
	}

	/**
	 * Clears all flags and then sets those whose TipoModulo sigla or daily-e-mail token appears in
	 * the member's module string. Unlike modificarUsuario, it searches the raw string for
	 * substrings instead of splitting it into tokens.
	 */
	public void prepareEditUsuario() {
		logger.debug("Modificando Usuário");

		if (this.usuarioAreaSelecao == null) {
			addErrorMessage(null, "Erro", "Usuário para alterar não foi selecionado.");
			return;
		}

		this.moduloCorrespondencia = false;
		this.moduloDemanda = false;
		this.moduloNotificacao = false;
		this.moduloObrigacao = false;
		this.moduloPleito = false;
		this.moduloDiarioCorresp = false;
		this.moduloDiarioObrigacao = false;

		String modulos = this.usuarioAreaSelecao.getModulos();

		if (modulos != null && !modulos.isEmpty()) {
			this.moduloCorrespondencia = modulos.contains(TipoModulo.CORRESPONDENCIAS.getSigla());
			this.moduloDemanda = modulos.contains(TipoModulo.DEMANDAS.getSigla());
			this.moduloNotificacao = modulos.contains(TipoModulo.NOTIFICACOES.getSigla());
			this.moduloObrigacao = modulos.contains(TipoModulo.OBRIGACOES.getSigla());
			this.moduloPleito = modulos.contains(TipoModulo.PLEITOS.getSigla());
			this.moduloDiarioCorresp = modulos.contains("RESUMO_DIARIO_CRP");
			this.moduloDiarioObrigacao = modulos.contains("RESUMO_DIARIO_OBR");
		}
	}

	/**
	 * The area is removed from the on-screen list only when the service reports the delete
	 * succeeded; a false result changes nothing and shows no message.
	 */
	public void removeArea() {
		logger.debug("Removendo area...");

		if (this.area == null) {
			addErrorMessage(null, "Erro", "Área para excluir não selecionado.");
			return;
		}

		try {
			if (cadastroService.deleteArea(this.area.getId())) {
				areas.remove(area);
				addInfoMessage(null, "Exclusão", "Área excluída com sucesso.");
			}
		} catch (BusinessException bizExc) {
			addErrorMessage("growl", "Erro removendo", bizExc);
			logger.error("BizExc", bizExc);
		}
	}

	/**
	 * Deletes by area id and sequence. The reload is limited to that area, so afterwards
	 * responsaveisArea holds only that area's entries, while addResponsavel reloads every entry of
	 * the company.
	 */
	public void removeResponsavel() {
		logger.debug("Removendo responsável...");

		if (responsavelArea == null) {
			addErrorMessage(null, "Erro", "Responsável para excluir não selecionado.");
			return;
		}

		try {
			if (cadastroService.deleteResponsavelArea(responsavelArea.getId().getIdArea(), responsavelArea.getId().getSequencia())) {
				addInfoMessage(null, "Exclusão", "Responsável excluído com sucesso.");
				responsaveisArea = cadastroService.findResponsaveisByArea(idEmpresa, responsavelArea.getId().getIdArea());
			}
		} catch (BusinessException bizExc) {
			addErrorMessage(null, "Erro removendo", bizExc);
			logger.error("BizExc", bizExc);
		}
	}

	/**
	 * Refills usuarios with the users of every area membership in the company whose name contains
	 * the filter, ignoring case. Nothing removes repeats, so a user in two areas is added twice.
	 */
	public void handleSearchResponsaveis() {
		logger.debug("Buscando usuários...");

		usuarios.clear();

		List<UsuarioArea> usuariosAreas = segurancaService.findUsuariosAreaByEmpresa(empresa.getId(), null, null, null);
		for (UsuarioArea usuarioArea : usuariosAreas) {
			Usuario usr = usuarioArea.getUsuario();
			if (usr.getNome().toUpperCase().indexOf(filtroUsuarios.toUpperCase()) != -1) {
				usuarios.add(usr);
			}
		}
	}

	/**
	 * Searches cities by the typed token and also replaces the cidades field with the result. It
	 * returns null after a BusinessException and an empty list when no city matches.
	 */
	public List<KeyValue> completeCidade(String searchToken) {
		try {
			List<KeyValue> keys = new ArrayList<KeyValue>();

			cidades = cadastroService.findCidades(searchToken, null);

			if (cidades != null) {
				for (Cidade cdd : cidades) {
					keys.add(new KeyValue(cdd.getId(), cdd.getDescricao()));
				}
			}

			return keys;
		} catch (BusinessException bizExc) {
			addErrorMessage(null, "Erro buscando pleito", bizExc);
			logger.error("bizExc", bizExc);
		}

		return null;
	}

	/**
	 * Turns a module string into display labels in a fixed order, whatever the order of the input.
	 * For example, "P;C;RESUMO_DIARIO_OBR" gives "CRP / PLE / E-mail diário obrig.". Unknown
	 * tokens are skipped, and an empty string gives "".
	 */
	public String getModulos(UsuarioEmailEmpresa emp) {
		if (emp == null || emp.getModulos() == null) {
			return null;
		}

		List<String> tokens = Arrays.asList(emp.getModulos().split(";"));

		StringBuilder output = new StringBuilder();

		if (tokens.contains("C")) {
			output.append("CRP");
		}

		if (tokens.contains("D")) {
			if (output.length() > 0) {
				output.append(" / ");
			}
			output.append("DEM");
		}

		if (tokens.contains("O")) {
			if (output.length() > 0) {
				output.append(" / ");
			}
			output.append("OBR");
		}

		if (tokens.contains("N")) {
			if (output.length() > 0) {
				output.append(" / ");
			}
			output.append("NOT");
		}

		if (tokens.contains("P")) {
			if (output.length() > 0) {
				output.append(" / ");
			}
			output.append("PLE");
		}

		if ( tokens.contains( "RESUMO_DIARIO_CRP" ) ) 
		{
			if ( output.length() > 0 ) 
			{
				output.append( " / " );
			}

			output.append( "E-mail diário corresp." );			
		}

		if ( tokens.contains( "RESUMO_DIARIO_OBR" ) ) 
		{
			if ( output.length() > 0 ) 
			{
				output.append( " / " );
			}

			output.append( "E-mail diário obrig." );
		}

		return output.toString();
	}

	/**
	 * Only clears the filter, so the next getUsuariosEmpresaByFiltro call returns every company
	 * user.
	 */
	public void handleFiltroUsuarios() {
		this.filtroUsuarios = null;
		logger.debug("Efetuando atualiação de usuários...");
	}

	/**
	 * Same matching as getUsuariosAdicionaisEmpresaByFiltro, using filtroUsuarios.
	 */
	public List<UsuarioEmpresa> getUsuariosEmpresaByFiltro() {
		List<UsuarioEmpresa> users = new ArrayList<UsuarioEmpresa>();

		if (usuariosEmpresa != null && !usuariosEmpresa.isEmpty()) {
			for (UsuarioEmpresa usrEmp : usuariosEmpresa) {
				if (filtroUsuarios != null && !filtroUsuarios.isEmpty()) {
					if (usrEmp.getUsuario().getNome().toUpperCase().contains(filtroUsuarios.toUpperCase()) || usrEmp.getUsuario().getLogin().toUpperCase().contains(filtroUsuarios.toUpperCase())) {
						users.add(usrEmp);
					}
				} else {
					users.add(usrEmp);
				}
			}
		}

		return users;
	}
	
	/**
	 * Same matching, using filtroUsuariosSubstituto.
	 */
	public List<UsuarioEmpresa> getUsuariosSubstitutosEmpresaByFiltro() {
		List<UsuarioEmpresa> users = new ArrayList<UsuarioEmpresa>();

		if (usuariosEmpresa != null && !usuariosEmpresa.isEmpty()) {
			for (UsuarioEmpresa usrEmp : usuariosEmpresa) {
				if (filtroUsuariosSubstituto != null && !filtroUsuariosSubstituto.isEmpty()) {
					if (usrEmp.getUsuario().getNome().toUpperCase().contains(filtroUsuariosSubstituto.toUpperCase()) || usrEmp.getUsuario().getLogin().toUpperCase().contains(filtroUsuariosSubstituto.toUpperCase())) {
						users.add(usrEmp);
					}
				} else {
					users.add(usrEmp);
				}
			}
		}

		return users;
	}
	
	/**
	 * Same matching, using filtroUsuariosGerente; an empty usuariosEmpresa simply gives an empty
	 * list.
	 */
	public List<UsuarioEmpresa> getUsuariosGerentesEmpresaByFiltro() {
		ArrayList<UsuarioEmpresa> users = new ArrayList<UsuarioEmpresa>();
		
		if (usuariosEmpresa != null) {
			for (UsuarioEmpresa usrEmp : usuariosEmpresa) {
				if (filtroUsuariosGerente != null && !filtroUsuariosGerente.isEmpty()) {
					if (usrEmp.getUsuario().getNome().toUpperCase().contains(filtroUsuariosGerente.toUpperCase()) || usrEmp.getUsuario().getLogin().toUpperCase().contains(filtroUsuariosGerente.toUpperCase())) {
						users.add(usrEmp);
					}
				} else {
					users.add(usrEmp);				
				}
			}
		}
		
		return users;
	}
	
	/**
	 * Clears the add-member dialog: selection, target area, filter and chosen users.
	 */
	public void prepareAddUsuario() {
		logger.debug("prepareAddusuario...");
		
		usuarioAreaSelecao = null;
		idAreaDestino = null;
		filtroUsuarios = null;
		usuariosSelecionados = null;		
	}

	/**
	 * Links each chosen company user to the target area, saving each new link at once. Users
	 * already linked get a message and are skipped, while the others are still saved. A
	 * BusinessException stops the loop; links saved before it stay in place, and the membership
	 * list is not reloaded.
	 */
	public void addUsuarioArea() {
		logger.debug("Adicionando usuário(s)...");

		// An empty selection passes this check, and the loop below then does nothing.
		if (usuariosSelecionados == null) {
			addErrorMessage("msgAddUsrArea", "Adicionando", "Usuário não selecionado.");
			return;
		}

		if (idAreaDestino == null) {
			addErrorMessage("msgAddUsrArea", "Adicionado", "Área não selecionada.");
			return;
		}

		EmpresaArea areaSelecao = null;
		// If the id is not in areas, areaSelecao stays null and the new links are built without an
		// area object.
		for (EmpresaArea area : areas) {
			if (area.getId().equals(idAreaDestino)) {
				areaSelecao = area;
				break;
			}
		}

		try {
			for (UsuarioEmpresa userEmp : usuariosSelecionados) {

				Boolean found = false;
				// Checks against usuariosArea as it was loaded, so a user listed twice in one
				// selection is not caught by it.
				for (UsuarioArea usrDB : usuariosArea) {
					if (usrDB.getId().getIdArea().equals(idAreaDestino)
							&& usrDB.getId().getIdUsuario().equals(userEmp.getId().getIdUsuario())) {
						found = true;
					}
				}

				if (!found) {
					UsuarioArea usrArea = new UsuarioArea();
					usrArea.setIdEmpresa(empresa.getId());
					usrArea.getId().setIdArea(idAreaDestino);
					usrArea.getId().setIdUsuario(userEmp.getId().getIdUsuario());
					usrArea.setArea(areaSelecao);
					usrArea.setUsuario(userEmp.getUsuario());

					segurancaService.saveArea(usrArea, coreMBean.getUsuario().getId());
				} else {
					addErrorMessage("msgAddUsrArea", "Adicionar", "Usuário já está associado a esta área.");
				}
			}

			usuariosArea = segurancaService.findUsuariosAreaByEmpresa(empresa.getId(), null, null, Boolean.FALSE);
			this.filtroUsuarios = null;
			this.usuarioAreaSelecao = null;
		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Erro salvando Área x Usuário ", bizExc);
		}
	}

	/**
	 * Joins the checked modules using TipoModulo siglas in the order correspondence, demand,
	 * notification, obligation, pleito, followed by the two daily e-mail tokens, separated by ";".
	 * This order differs from saveUsuario's. Unlike recipients, the member is saved to the
	 * database at once.
	 */
	public void saveUsuarioArea() {
		logger.debug("Iniciando saveUsuarioArea...");

		if (this.usuarioAreaSelecao == null) {
			addErrorMessage(null, "Erro", "Usuário para alterar não foi selecionado.");
			return;
		}

		try {
			StringBuilder modulos = new StringBuilder();
			if (this.moduloCorrespondencia) {
				modulos.append(TipoModulo.CORRESPONDENCIAS.getSigla());
			}
			if (this.moduloDemanda) {
				if (modulos.length() > 0) {
					modulos.append(";");
				}
				modulos.append(TipoModulo.DEMANDAS.getSigla());
			}
			if (this.moduloNotificacao) {
				if (modulos.length() > 0) {
					modulos.append(";");
				}
				modulos.append(TipoModulo.NOTIFICACOES.getSigla());
			}
			if (this.moduloObrigacao) {
				if (modulos.length() > 0) {
					modulos.append(";");
				}
				modulos.append(TipoModulo.OBRIGACOES.getSigla());
			}
			if (this.moduloPleito) {
				if (modulos.length() > 0) {
					modulos.append(";");
				}
				modulos.append(TipoModulo.PLEITOS.getSigla());
			}
			if (this.moduloDiarioCorresp) {
				if (modulos.length() > 0) {
					modulos.append(";");
				}
				modulos.append("RESUMO_DIARIO_CRP");
			}
			if (this.moduloDiarioObrigacao) {
				if (modulos.length() > 0) {
					modulos.append(";");
				}
				modulos.append("RESUMO_DIARIO_OBR");
			}

			usuarioAreaSelecao.setModulos(modulos.toString());
			segurancaService.saveArea(usuarioAreaSelecao, coreMBean.getUsuario().getId());
			addFlashMessage("growl", "Usuário da área", "Usuário salvo com sucesso.");
		} catch (BusinessException bizExc) {
			logger.error("EJBExc", bizExc);
			addErrorMessage(null, "Erro salvando usuário", bizExc);
		}
	}

	/**
	 * Deletes the link by area id and user id, reloads the memberships and clears the selection;
	 * on failure the selection is kept.
	 */
	public void removeUsuarioArea() {
		logger.debug("Removendo usuário da empresa...");

		if (this.usuarioAreaSelecao == null) {
			addErrorMessage(null, "Erro", "Usuário para excluir não foi selecionado.");
			return;
		}

		try {
			segurancaService.deleteAreaUsuario(this.usuarioAreaSelecao.getId().getIdArea(),
					this.usuarioAreaSelecao.getId().getIdUsuario());
			this.usuariosArea = segurancaService.findUsuariosAreaByEmpresa(empresa.getId(), null, null, Boolean.FALSE);
			this.usuarioAreaSelecao = null;
		} catch (BusinessException bizExc) {
			addErrorMessage(null, "Erro removendo", bizExc);
			logger.error("BizExc", bizExc);
		}
	}

	/**
	 * Offers the company's area members whose name contains the token, ignoring case. Repeats are
	 * checked with List.contains, which depends on how KeyValue defines equality. A
	 * BusinessException returns null and is logged only at debug level. The substitute and manager
	 * versions below work the same way.
	 */
	public List<KeyValue> completeUsuarioResponsavel(String searchToken) {
		try {
			List<KeyValue> result = new ArrayList<KeyValue>();

			List<UsuarioArea> usuariosAreas = segurancaService.findUsuariosAreaByEmpresa(empresa.getId(), null, null, null);
			for (UsuarioArea usuarioArea : usuariosAreas) {
				Usuario user = usuarioArea.getUsuario();
				KeyValue userCache = new KeyValue(user.getId(), user.getNome());

				if (user.getNome().toUpperCase().indexOf(searchToken.toUpperCase()) != -1) {
					if (!result.contains(userCache)) {
						result.add(new KeyValue(user.getId(), user.getNome()));
					}
				}
			}

			return result;
		} catch (BusinessException bizExc) {
			logger.debug("bizExc", bizExc);
			addErrorMessage(null, "Erro buscando usuario.", bizExc);
		}

		return null;
	}

	public List<KeyValue> completeUsuarioSubstituto(String searchToken) {
		try {
			List<KeyValue> result = new ArrayList<KeyValue>();

			List<UsuarioArea> usuariosAreas = segurancaService.findUsuariosAreaByEmpresa(empresa.getId(), null, null, null);
			for (UsuarioArea usuarioArea : usuariosAreas) {
				Usuario user = usuarioArea.getUsuario();
				KeyValue userCache = new KeyValue(user.getId(), user.getNome());

				if (user.getNome().toUpperCase().indexOf(searchToken.toUpperCase()) != -1) {
					if (!result.contains(userCache)) {
						result.add(new KeyValue(user.getId(), user.getNome()));
					}
				}
			}

			return result;
		} catch (BusinessException bizExc) {
			logger.debug("bizExc", bizExc);
			addErrorMessage(null, "Erro buscando usuario.", bizExc);
		}

		return null;
	}

	public List<KeyValue> completeUsuarioGerente(String searchToken) {
		try {
			List<KeyValue> result = new ArrayList<KeyValue>();

			List<UsuarioArea> usuariosAreas = segurancaService.findUsuariosAreaByEmpresa(empresa.getId(), null, null, null);
			for (UsuarioArea usuarioArea : usuariosAreas) {
				Usuario user = usuarioArea.getUsuario();
				KeyValue userCache = new KeyValue(user.getId(), user.getNome());

				if (user.getNome().toUpperCase().indexOf(searchToken.toUpperCase()) != -1) {
					if (!result.contains(userCache)) {
						result.add(new KeyValue(user.getId(), user.getNome()));
					}
				}
			}

			return result;
		} catch (BusinessException bizExc) {
			logger.debug("bizExc", bizExc);
			addErrorMessage(null, "Erro buscando usuario.", bizExc);
		}

		return null;
	}
	
	/**
	 * Clears the responsible autocomplete state before the picker opens; the substitute and
	 * manager versions clear their own filter.
	 */
	public void prepareAddUsuarioResponsavel() {
		logger.debug("prepareAddUsuarioResponsavel...");
		
		filtroUsuarios = null;
		usuario = null;
		usuarioSelecionado = null;
	}
	
	public void prepareAddUsuarioSubstituto() {
		logger.debug("prepareAddUsuarioSubstituto...");

		filtroUsuariosSubstituto = null;
		usuario = null;
		usuarioSelecionado = null;
	}
	
	public void prepareAddUsuarioGerente() {
		logger.debug("prepareAddUsuarioGerente...");
		
		filtroUsuariosGerente = null;
		usuario = null;
		usuarioSelecionado = null;
	}
	
	/**
	 * Stores only the user object on the area; persistirArea later reads the id from
	 * lovResponsavel, which the helper builds from that object.
	 */
	public void handleSelectUsuarioResponsavel() {
		logger.debug("handleSelectUsuarioResponsavel...");

		if (usuarioSelecionado == null) {
			return;
		}

		area.setResponsavel(usuarioSelecionado.getUsuario());
		internalSelectAddUsuarioResponsavel();
		filtroUsuarios = null;
	}

	/**
	 * Builds the responsible selection from area.getResponsavel(), so a responsible user must
	 * already be set on the area.
	 */
	public void internalSelectAddUsuarioResponsavel() {
		if (area == null) {
			return;
		}

		lovResponsavel = new KeyValue(area.getResponsavel().getId(), area.getResponsavel().getNome());
		filtroUsuarios = null;
	}

	/**
	 * Same pattern as the responsible picker, for the substitute.
	 */
	public void handleSelectUsuarioSubstituto() {
		logger.debug("handleSelectUsuarioSubstituto...");

		if (usuarioSelecionado == null) {
			return;
		}

		area.setSubstituto(usuarioSelecionado.getUsuario());
		internalSelectAddUsuarioSubstituto();
		filtroUsuariosSubstituto = null;
	}

	public void internalSelectAddUsuarioSubstituto() {
		if (area == null) {
			return;
		}

		lovSubstituto = new KeyValue(area.getSubstituto().getId(), area.getSubstituto().getNome());
		filtroUsuariosSubstituto = null;
	}
	
	/**
	 * Same pattern as the responsible picker, for the manager.
	 */
	public void handleSelectUsuarioGerente() {
		logger.debug("handleSelectUsuarioGerente...");

		if (usuarioSelecionado == null) {
			return;
		}

		area.setGerente(usuarioSelecionado.getUsuario());
		internalSelectAddUsuarioGerente();
		filtroUsuariosGerente = null;
	}
	
	public void internalSelectAddUsuarioGerente() {
		if (area == null) {
			return;
		}

		lovGerente = new KeyValue(area.getGerente().getId(), area.getGerente().getNome());
		filtroUsuariosGerente = null;
	}

	/**
	 * Loads the pleito field dictionary and the company's saved selection. Saved labels replace
	 * dictionary labels with the same name, and with no saved selection every field is selected.
	 * For example, dictionary {numero "Número", data "Data"} with saved [numero "Nº"] gives labels
	 * Nº and Data, with only numero selected. Errors are logged and not shown to the user.
	 */
	private void createColumnsConfigPleito() {
		logger.debug("Iniciando loadDicionarioPleito...");

		try {
			Map<String, DicionarioPropertyVO> dicionarioMap = coreService.loadEntidadeDicionario(TipoModulo.PLEITOS, "pleito");

			dicionario = new ArrayList<DicionarioPropertyVO>();
			dicionario.addAll(dicionarioMap.values());
			
			selecaoDicionario = new ArrayList<DicionarioPropertyVO>();

			Map<String, DicionarioPropertyVO> usrPref = coreService.findConfiguracaoCampos(empresa.getId(), TipoModulo.PLEITOS);

			if (usrPref != null) {
				for (DicionarioPropertyVO rowPref : usrPref.values()) {
					selecaoDicionario.add(rowPref);

					for (DicionarioPropertyVO itemDict : dicionario) {
						if (itemDict.getName().equals(rowPref.getName()) && !itemDict.getLabel().equals(rowPref.getLabel())) {
							itemDict.setLabel(rowPref.getLabel());
						}
					}
				}
			}

			if (selecaoDicionario.isEmpty()) {
				selecaoDicionario.addAll(dicionario);
			}
		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
		}
	}

	/**
	 * Same procedure as the pleito version, for the correspondence entity and module.
	 */
	private void createColumnsConfigCorrespondencia() {
		logger.debug("Iniciando loadDicionarioCorrespondencia...");

		try {
			Map<String, DicionarioPropertyVO> dicionarioMap = coreService.loadEntidadeDicionario(TipoModulo.CORRESPONDENCIAS, "correspondencia");

			dicionario = new ArrayList<DicionarioPropertyVO>();
			dicionario.addAll(dicionarioMap.values());

			selecaoDicionario = new ArrayList<DicionarioPropertyVO>();

			Map<String, DicionarioPropertyVO> usrPref = coreService.findConfiguracaoCampos(empresa.getId(), TipoModulo.CORRESPONDENCIAS);

			if (usrPref != null) {
				for (DicionarioPropertyVO prefIte : usrPref.values()) {
					selecaoDicionario.add(prefIte);

					for (DicionarioPropertyVO itemDict : dicionario) {
						if (itemDict.getName().equals(prefIte.getName()) && !itemDict.getLabel().equals(prefIte.getLabel())) {
							itemDict.setLabel(prefIte.getLabel());
						}
					}
				}
			}

			if (selecaoDicionario.isEmpty()) {
				selecaoDicionario.addAll(dicionario);
			}
		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
		}
	}

	/**
	 * Writes the selected fields, in dicionario order and with dicionario labels, as a JSON array
	 * of name and label objects. Null properties are left out, and the array is stored as a
	 * company preference named after the module. It needs moduloConfig to be set, because equals
	 * is called on it.
	 */
	public void saveConfiguracaoCampos() {
		if (selecaoDicionario == null) {
			return;
		}

		ArrayList<DicionarioPropertyVO> outputJson = new ArrayList<DicionarioPropertyVO>();

		// A field is written only when its name is in the selection. The label comes from
		// dicionario, so edits made to labels in the dictionary grid are what get saved.
		for (DicionarioPropertyVO itemDic : dicionario) {
			for (DicionarioPropertyVO itemSel : selecaoDicionario) {
				if (itemDic.getName().equals(itemSel.getName())) {
					DicionarioPropertyVO campoVO = new DicionarioPropertyVO();
					campoVO.setLabel(itemDic.getLabel());
					campoVO.setName(itemDic.getName());

					outputJson.add(campoVO);
				}
			}
		}

		ObjectMapper mapper = new ObjectMapper();
		mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);

		String preferencia = null;

		try {
			preferencia = mapper.writeValueAsString(outputJson);

			if (preferencia == null) {
				return;
			}
		} catch (JsonProcessingException jspExc) {
			logger.error("jspExc", jspExc);
			addErrorMessage(null, "Salvando", jspExc.getMessage());
			return;
		}

		// Any module other than pleito is stored under the correspondence config name.
		String configName = "CONFIGURACAO_CAMPOS_CORRESPONDENCIA";

		if (moduloConfig.equals(TipoModulo.PLEITOS.getSigla())) {
			configName = "CONFIGURACAO_CAMPOS_PLEITO";
		}

		try {
			coreService.saveEmpresaPreferencia(empresa.getId(), moduloConfig, coreMBean.getUsuario().getId(), configName, null, preferencia);
			addFlashMessage("growl", "Preferências", "Configuração dos campos salva com sucesso.");
		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Salvando", bizExc);
		}
	}

	/**
	 * An empty or null name is never shown. With no preferences every column is shown; otherwise
	 * only listed names are shown.
	 */
	public Boolean hasColumn(String coluna) 
	{
		if (coluna == null || coluna.isEmpty()) 
		{
			return false;
		}

		if (preferencias == null || preferencias.isEmpty()) 
		{
			return true;
		}

		if (preferencias.contains(coluna)) 
		{
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Only the pleito and correspondence siglas load a dictionary; any other value leaves the
	 * current dictionary and selection as they are.
	 */
	public void handleSelectConfigColumn() {
		logger.debug("Selecionando configuração das colunas...");

		if (moduloConfig.equals(TipoModulo.PLEITOS.getSigla())) {
			createColumnsConfigPleito();	
		} else if (moduloConfig.equals(TipoModulo.CORRESPONDENCIAS.getSigla())) {
			createColumnsConfigCorrespondencia();
		}
	}

	/**
	 * Starts a new location and loads the company's roads for the road picker.
	 */
	public void prepareAddLocal() {
		logger.debug("prepareAddLocal...");
		
		try {
			this.local = null;
			this.local = new EmpresaLocal();
			
			this.rodovias = cadastroService.findRodovias(null, this.empresa.getId(), null);			
		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Erro", bizExc);			
		}
	}
	
	/**
	 * Needs a selected location, then loads the company's roads so the dialog can show its road.
	 */
	public void editLocal() {
		logger.debug("editLocal...");

		if (this.local == null) {
			addErrorMessage(null, "Erro", "Local não selecionado.");
			return;
		}
		
		try {
			this.rodovias = cadastroService.findRodovias(null, this.empresa.getId(), null);
		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Erro", bizExc);
		}
	}
	
	/**
	 * Ties the location to the current company, saves it, reloads the list and clears the
	 * selection. On a BusinessException the location stays selected so the dialog can be sent
	 * again.
	 */
	public void saveLocal() {
		logger.debug("saveLocal...");
		
		try {
			this.local.setIdEmpresa(this.empresa.getId());
			this.cadastroService.saveEmpresaLocal(this.local, this.coreMBean.getUsuario().getId());
			
			addFlashMessage("growl", "Salvando Local", "Local salvo com sucesso.");
			
			this.locais = cadastroService.findLocaisByEmpresa(this.empresa.getId());
			
			this.local = null;
		}  catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Erro", bizExc);
		}
	}
	
	/**
	 * Deletes the selected location by id, reloads the list and clears the selection; a failed
	 * delete keeps the selection.
	 */
	public void removeLocal() {
		logger.debug("removeLocal...");

		if (this.local == null) {
			addErrorMessage(null, "Erro", "Local não selecionado.");
			return;
		}
		
		try {
			this.cadastroService.deleteEmpresaLocal(this.local.getId());
			
			addFlashMessage("growl", "Delete Local", "Local deletado com sucesso.");
			
			this.locais = cadastroService.findLocaisByEmpresa(this.empresa.getId());
			
			this.local = null;
		}  catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Erro", bizExc);
		}
		
	}

}
