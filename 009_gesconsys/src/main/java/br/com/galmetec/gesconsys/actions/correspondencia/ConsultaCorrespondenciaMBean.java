/*
 * Backs the correspondence search screen. initView creates one FiltroCorrespondenciaVO and four
 * PrimeFaces lazy models for the in-progress, closed, list/deadline and attachment views, and
 * binds all four to that same filter object. Each load reads the filter and writes status lists,
 * default companies and deadline counters back into it, so one model's load changes what the
 * others see. Each load runs a CorrespondenciaService query, pushes the row total to a client-side
 * counter function and refreshes that tab's minuta caches for the returned page only. The bean
 * also handles per-tab column preferences, user pickers for filtering, Excel export, removal after
 * a cross-link check, and attachment view history; initView must run before any of these, because
 * they dereference the filter and the models.
 */
package br.com.galmetec.gesconsys.actions.correspondencia;

import br.com.galmetec.gesconsys.actions.core.BaseMBean;
import br.com.galmetec.gesconsys.actions.core.CoreMBean;
import br.com.galmetec.gesconsys.beans.core.ConfiguracaoInterfaceVO;
import br.com.galmetec.gesconsys.beans.core.DicionarioPropertyVO;
import br.com.galmetec.gesconsys.beans.core.KeyValue;
import br.com.galmetec.gesconsys.beans.core.TipoModulo;
import br.com.galmetec.gesconsys.beans.core.TipoRefCode;
import br.com.galmetec.gesconsys.beans.core.UsuarioPreferencia;
import br.com.galmetec.gesconsys.beans.correspondencia.Correspondencia;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaAnexo;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaAnexoPK;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaPK;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaReferencia;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaRelacao;
import br.com.galmetec.gesconsys.beans.correspondencia.FiltroCorrespondenciaVO;
import br.com.galmetec.gesconsys.beans.correspondencia.TipoAnexoCorrespondencia;
import br.com.galmetec.gesconsys.beans.correspondencia.TipoAprovacaoCorrespondencia;
import br.com.galmetec.gesconsys.beans.correspondencia.TipoStatusCorrespondencia;
import br.com.galmetec.gesconsys.beans.ged.Anexo;
import br.com.galmetec.gesconsys.beans.geral.Empresa;
import br.com.galmetec.gesconsys.beans.geral.EmpresaArea;
import br.com.galmetec.gesconsys.beans.geral.Entidade;
import br.com.galmetec.gesconsys.beans.geral.EstruturaPer;
import br.com.galmetec.gesconsys.beans.seguranca.Usuario;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioArea;
import br.com.galmetec.gesconsys.beans.shared.Licenca;
import br.com.galmetec.gesconsys.beans.shared.Tema;
import br.com.galmetec.gesconsys.business.CoreService;
import br.com.galmetec.gesconsys.business.services.CadastroService;
import br.com.galmetec.gesconsys.business.services.CorrespondenciaService;
import br.com.galmetec.gesconsys.business.services.LicencaService;
import br.com.galmetec.gesconsys.business.services.SegurancaService;
import br.com.galmetec.gesconsys.dto.geral.EntidadeDTO;
import br.com.galmetec.gesconsys.exceptions.BusinessException;
import br.com.galmetec.gesconsys.reports.corresp.ConsultaCorrespondenciaExcel;
import br.com.galmetec.gesconsys.utils.io.SelecaoAnexos;
import br.com.galmetec.gesconsys.vos.CorrespondenciaProjection;
import br.com.galmetec.gesconsys.vos.VinculoExclusaoVO;

import jakarta.faces.view.ViewScoped;
import jakarta.servlet.http.HttpSession;

import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.primefaces.PrimeFaces;
import org.primefaces.model.DefaultStreamedContent;
import org.primefaces.model.FilterMeta;
import org.primefaces.model.SortMeta;
import org.primefaces.model.SortOrder;
import org.primefaces.model.StreamedContent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.stereotype.Component;

/**
 * Spring registers the bean under the name used from EL; every field below keeps screen state
 * between the page's ajax requests, and initView fills most of them.
 */
@Component(value = "consultaCorrespondenciaMBean")
@ViewScoped
public class ConsultaCorrespondenciaMBean extends BaseMBean implements Serializable {

	private static final long serialVersionUID = -3364168795360385498L;

	private Logger logger = LoggerFactory.getLogger(ConsultaCorrespondenciaMBean.class);
	
	/**
	 * Supplies areas, themes, document types and entity lookups to initView, limpaFiltro, the
	 * autocomplete methods and reidratarEntidades.
	 */
	@SuppressWarnings("unused")
	@Autowired
	private CadastroService cadastroService;

	@Autowired
	private CoreService coreService;
	
	@Autowired
	private CorrespondenciaService correspondenciaService;

	@Autowired
	private LicencaService licencaService;

	@Autowired
	private SegurancaService segurancaService;

	/**
	 * Source of the logged company, the current user and the external-user flag that picks which
	 * edit page the navigation methods open.
	 */
	@Autowired
	private CoreMBean coreMBean;
	
	/**
	 * The one filter instance shared by reference with all four lazy models through setFiltro;
	 * their load methods change it in place, so a change made by one tab's load is seen by the
	 * others.
	 */
	private FiltroCorrespondenciaVO filtroMBean;

	/**
	 * Id of the logged company, set at the start of initView; the loads and the export add it to
	 * the company selection when that selection is empty.
	 */
	private Integer idEmpresa;
	/**
	 * Companies found by coreService.findEmpresas in initView; exportXLS looks up the logged
	 * company here to get the name used in the file name.
	 */
	private List<Empresa> empresas;

	@SuppressWarnings("unused")
	private CorrespondenciaProjection correspLista;

	@SuppressWarnings("unused")
	private CorrespondenciaProjection correspAndamento;
	
	@SuppressWarnings("unused")
	private CorrespondenciaProjection correspEncerrada;

	@SuppressWarnings("unused")
	private CorrespondenciaAnexo correspAnexo;

	@SuppressWarnings("unused")
	private LazyDataModelCorresp correspondencias;

	/**
	 * In-progress model; loads only while the filter is in visao 1.
	 */
	private LazyDataModelCorresp correspondenciasAndamento;

	/**
	 * Closed model; also loads only in visao 1, and it takes its status criteria from what the
	 * in-progress load left in the filter.
	 */
	private LazyDataModelCorresp correspondenciasEncerradas;

	/**
	 * Attachment model, used in visao 2.
	 */
	private LazyDataModelCorrespAnexo correspondenciasAnexos;

	/**
	 * Download selection for the attachment view: search() empties it, and each attachment load
	 * recomputes its "all marked" flag for the new page.
	 */
	private final SelecaoAnexos selecaoDocumentos = new SelecaoAnexos();

	/**
	 * Minuta insertion dates keyed by CorrespondenciaPK.getKeyTxt, one map per tab; each load of
	 * that tab replaces its map, so it only covers the rows of the page loaded last.
	 */
	private Map<String, LocalDateTime> mapDataInsercaoMinutaAndamento = new HashMap<String, LocalDateTime>();
	private Map<String, LocalDateTime> mapDataInsercaoMinutaEncerrado = new HashMap<String, LocalDateTime>();
	private Map<String, LocalDateTime> mapDataInsercaoMinutaLista = new HashMap<String, LocalDateTime>();

	/**
	 * Keys whose minuta is still active, one set per tab; a key that has a date in the matching
	 * map but is missing here is shown as "Minuta indisponível".
	 */
	private Set<String> chavesComMinutaAtivaAndamento = new HashSet<String>();
	private Set<String> chavesComMinutaAtivaEncerrado = new HashSet<String>();
	private Set<String> chavesComMinutaAtivaLista = new HashSet<String>();

	private StreamedContent downloadFile;

	private String[] status;

	/**
	 * Full column catalogue built by createColumnsInfo; an entry's group, "A", "E" or null, limits
	 * it to the in-progress tab, the closed tab or neither.
	 */
	private List<DicionarioPropertyVO> columnsInfo;

	/**
	 * Columns each tab shows, resolved by loadPreferencias from the user's saved preference
	 * strings; when nothing usable is saved they hold the whole catalogue.
	 */
	private List<DicionarioPropertyVO> prefsAndamento;
	private List<DicionarioPropertyVO> prefsEncerrado;
	private List<DicionarioPropertyVO> prefsLista;

	/**
	 * Column names of the matching prefs list, kept as arrays for checkbox binding; the savePref
	 * methods persist them joined with ";".
	 */
	private String[] selPrefsAndamento;
	private String[] selPrefsEncerrado;
	private String[] selPrefsLista;

	/**
	 * Tab code "A", "E" or "L" that makes getSelPrefsBase, setSelPrefsBase and getColumnsInfo work
	 * on the in-progress, closed or list tab.
	 */
	private String tipoPreferencia;

	private List<DicionarioPropertyVO> preferencias;

	/**
	 * Company field configuration loaded by loadPreferenciasEmpresa; getFieldLabel reads labels
	 * from it and createColumnsInfo takes its optional columns from it.
	 */
	private List<DicionarioPropertyVO> preferenciasEmpresa;

	private String[] selPrefs;
	private String[] selPrefsEmpresa;

	private List<DicionarioPropertyVO> columnsInfoEmpresa;

	/**
	 * When non-null, loadPreferenciasEmpresa merges the field configuration of each listed
	 * company; otherwise it uses only the logged company.
	 */
	private List<Integer> listEmp;

	private List<EntidadeDTO> entidades;
	private List<EstruturaPer> obras;
	private List<Licenca> licencas;
	private Integer tipoUsuario;
	@SuppressWarnings("unused")
	private Boolean isReferencia;
	/**
	 * Links found by carregaVinculosExclusao for the row chosen for removal; when non-empty the
	 * row is not removed and these entries are shown instead.
	 */
	private List<VinculoExclusaoVO> vinculosExclusao;
	private List<EmpresaArea> areas;
	private List<EmpresaArea> areasResposta;
	private List<Integer> listArea;

	private List<Tema> temas;
	
	/**
	 * Screen configuration keyed by class; this bean only reads the "ALL" entry, for ignored,
	 * renamed and masked fields.
	 */
	private Map<String, ConfiguracaoInterfaceVO> configTelaMap;

	/**
	 * Registration-user picker: the search text, every company user loaded by prepare, the base
	 * narrowed by the text, and a working selection that reaches the filter only through
	 * confirmarUsuariosCadastro.
	 */
	private String filtroUsuariosCadastro;
	private List<Usuario> usuariosCadastroBase;
	private List<Usuario> usuariosCadastroDisponiveis;
	private List<KeyValue> usuariosCadastroSelecionados;

	/**
	 * Protocol-user picker with the same four roles as the registration picker above, committed
	 * through confirmarUsuariosProtocolo.
	 */
	private String filtroUsuariosProtocolo;
	private List<Usuario> usuariosProtocoloBase;
	private List<Usuario> usuariosProtocoloDisponiveis;
	private List<KeyValue> usuariosProtocoloSelecionados;

	/**
	 * Rebuilds the picker from the filter: copies the filter's current selection, so edits made
	 * without confirming leave the filter alone, reloads the company users, and lists them all
	 * because the search text is cleared.
	 */
	public void prepareUsuariosCadastro() {
		filtroUsuariosCadastro = null;
		usuariosCadastroSelecionados = new ArrayList<KeyValue>();
		if (filtroMBean.getUsuariosCadastro() != null) {
			usuariosCadastroSelecionados.addAll(filtroMBean.getUsuariosCadastro());
		}
		usuariosCadastroBase = carregarUsuariosDaEmpresa();
		handleSearchUsuariosCadastro();
	}

	/**
	 * A user can belong to several areas, so the id set keeps only the first occurrence: rows
	 * (area 1, user 7), (area 2, user 7), (area 2, user 9) give users 7 and 9; rows with no user
	 * or no id are skipped.
	 */
	private List<Usuario> carregarUsuariosDaEmpresa() {
		ArrayList<Usuario> usuarios = new ArrayList<Usuario>();
		try {
			List<UsuarioArea> usuariosArea = segurancaService.findUsuariosAreaByEmpresa(idEmpresa, null, null, false);
			HashSet<Integer> idsAdicionados = new HashSet<Integer>();
			if (usuariosArea != null) {
				for (UsuarioArea usuarioArea : usuariosArea) {
					Usuario usuario = usuarioArea.getUsuario();
					if (usuario != null && usuario.getId() != null && idsAdicionados.add(usuario.getId())) {
						usuarios.add(usuario);
					}
				}
			}
		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Buscar usuários", bizExc);
		}
		return usuarios;
	}

	/**
	 * Always builds a new list: null or blank text lists every base user; otherwise it is a
	 * case-insensitive substring match on name or login, so "ana" matches the name "Mariana" and
	 * the login "ANALISTA".
	 */
	public void handleSearchUsuariosCadastro() {
		usuariosCadastroDisponiveis = new ArrayList<Usuario>();
		if (usuariosCadastroBase == null) {
			return;
		}
		if (filtroUsuariosCadastro == null || filtroUsuariosCadastro.trim().isEmpty()) {
			usuariosCadastroDisponiveis.addAll(usuariosCadastroBase);
			return;
		}
		String busca = filtroUsuariosCadastro.trim().toUpperCase();
		for (Usuario usuario : usuariosCadastroBase) {
			if ((usuario.getNome() != null && usuario.getNome().toUpperCase().contains(busca))
					|| (usuario.getLogin() != null && usuario.getLogin().toUpperCase().contains(busca))) {
				usuariosCadastroDisponiveis.add(usuario);
			}
		}
	}

	/**
	 * Adds the user as an id/name KeyValue; a user without an id is silently ignored, and one
	 * already in the list, by KeyValue equality, only triggers a warning.
	 */
	public void addUsuarioCadastro(Usuario usr) {
		if (usr != null && usr.getId() != null) {
			if (usuariosCadastroSelecionados == null) {
				usuariosCadastroSelecionados = new ArrayList<KeyValue>();
			}
			KeyValue usuarioKv = new KeyValue(usr.getId(), usr.getNome());
			if (usuariosCadastroSelecionados.contains(usuarioKv)) {
				addWarningMessage(null, "Usuário já selecionado", usr.getNome() + " já está na lista de selecionados.");
				return;
			}
			usuariosCadastroSelecionados.add(usuarioKv);
		}
	}

	public void removeUsuarioCadastro(KeyValue usr) {
		usuariosCadastroSelecionados.remove(usr);
	}

	/**
	 * Stores a copy, so later picker edits do not reach the filter until the next confirm; an
	 * empty selection is stored as null.
	 */
	public void confirmarUsuariosCadastro() {
		filtroMBean.setUsuariosCadastro(usuariosCadastroSelecionados.isEmpty() ? null : new ArrayList<KeyValue>(usuariosCadastroSelecionados));
	}

	public String getFiltroUsuariosCadastro() {
		return filtroUsuariosCadastro;
	}

	public void setFiltroUsuariosCadastro(String filtroUsuariosCadastro) {
		this.filtroUsuariosCadastro = filtroUsuariosCadastro;
	}

	public List<Usuario> getUsuariosCadastroDisponiveis() {
		return usuariosCadastroDisponiveis;
	}

	public List<KeyValue> getUsuariosCadastroSelecionados() {
		return usuariosCadastroSelecionados;
	}

	/**
	 * Same flow as prepareUsuariosCadastro but for the protocol-user filter; both pickers load
	 * users through carregarUsuariosDaEmpresa.
	 */
	public void prepareUsuariosProtocolo() {
		filtroUsuariosProtocolo = null;
		usuariosProtocoloSelecionados = new ArrayList<KeyValue>();
		if (filtroMBean.getUsuariosProtocolo() != null) {
			usuariosProtocoloSelecionados.addAll(filtroMBean.getUsuariosProtocolo());
		}
		usuariosProtocoloBase = carregarUsuariosDaEmpresa();
		handleSearchUsuariosProtocolo();
	}

	/**
	 * Same matching rules as handleSearchUsuariosCadastro, applied to the protocol-user base list.
	 */
	public void handleSearchUsuariosProtocolo() {
		usuariosProtocoloDisponiveis = new ArrayList<Usuario>();
		if (usuariosProtocoloBase == null) {
			return;
		}
		if (filtroUsuariosProtocolo == null || filtroUsuariosProtocolo.trim().isEmpty()) {
			usuariosProtocoloDisponiveis.addAll(usuariosProtocoloBase);
			return;
		}
		String busca = filtroUsuariosProtocolo.trim().toUpperCase();
		for (Usuario usuario : usuariosProtocoloBase) {
			if ((usuario.getNome() != null && usuario.getNome().toUpperCase().contains(busca))
					|| (usuario.getLogin() != null && usuario.getLogin().toUpperCase().contains(busca))) {
				usuariosProtocoloDisponiveis.add(usuario);
			}
		}
	}

	/**
	 * Same duplicate and missing-id handling as addUsuarioCadastro, for the protocol selection.
	 */
	public void addUsuarioProtocolo(Usuario usr) {
		if (usr != null && usr.getId() != null) {
			if (usuariosProtocoloSelecionados == null) {
				usuariosProtocoloSelecionados = new ArrayList<KeyValue>();
			}
			KeyValue usuarioKv = new KeyValue(usr.getId(), usr.getNome());
			if (usuariosProtocoloSelecionados.contains(usuarioKv)) {
				addWarningMessage(null, "Usuário já selecionado", usr.getNome() + " já está na lista de selecionados.");
				return;
			}
			usuariosProtocoloSelecionados.add(usuarioKv);
		}
	}

	public void removeUsuarioProtocolo(KeyValue usr) {
		usuariosProtocoloSelecionados.remove(usr);
	}

	/**
	 * Copies the selection into the filter, or null when it is empty, like
	 * confirmarUsuariosCadastro.
	 */
	public void confirmarUsuariosProtocolo() {
		filtroMBean.setUsuariosProtocolo(usuariosProtocoloSelecionados.isEmpty() ? null : new ArrayList<KeyValue>(usuariosProtocoloSelecionados));
	}

	public String getFiltroUsuariosProtocolo() {
		return filtroUsuariosProtocolo;
	}

	public void setFiltroUsuariosProtocolo(String filtroUsuariosProtocolo) {
		this.filtroUsuariosProtocolo = filtroUsuariosProtocolo;
	}

	public List<Usuario> getUsuariosProtocoloDisponiveis() {
		return usuariosProtocoloDisponiveis;
	}

	public List<KeyValue> getUsuariosProtocoloSelecionados() {
		return usuariosProtocoloSelecionados;
	}

	public LazyDataModelCorresp getCorrespondenciasAndamento() {
		return correspondenciasAndamento;
	}

	public LazyDataModelCorresp getCorrespondenciasEncerradas() {
		return correspondenciasEncerradas;
	}

	public SelecaoAnexos getSelecaoDocumentos() {
		return selecaoDocumentos;
	}

	/**
	 * Downloadable attachments of the page now loaded in the attachment model, found by
	 * SelecaoAnexos.baixaveis from each row's Anexo; before initView has built the model it
	 * returns an empty list.
	 */
	public List<Anexo> getDocumentosDownloadPagina() {
		if (correspondenciasAnexos == null) {
			return new ArrayList<Anexo>();
		}
		return SelecaoAnexos.baixaveis(correspondenciasAnexos.getWrappedData(), CorrespondenciaAnexo::getAnexo);
	}

	public LazyDataModelCorrespAnexo getCorrespondenciasAnexos() {
		return correspondenciasAnexos;
	}

	public Integer getIdEmpresa() {
		return idEmpresa;
	}

	public void setIdEmpresa(Integer idEmpresa) {
		this.idEmpresa = idEmpresa;
	}

	public List<Empresa> getEmpresas() {
		return empresas;
	}

	/**
	 * Replaces the company selection with a one-element list holding the logged company; before a
	 * filter exists it does nothing.
	 */
	private void selecionarEmpresaLogada() {
		if (filtroMBean == null) {
			return;
		}
		ArrayList<Integer> selecionadas = new ArrayList<Integer>();
		selecionadas.add(coreMBean.getEmpresaUser().getEmpresa().getId());
		filtroMBean.setSelectedEmp(selecionadas);
	}

	public LazyDataModelCorresp getCorrespondencias() {
		return correspondencias;
	}

	public StreamedContent getDownloadFile() {
		return downloadFile;
	}

	public CorrespondenciaProjection getCorrespLista() {
		return correspLista;
	}

	public void setCorrespLista(CorrespondenciaProjection correspLista) {
		this.correspLista = correspLista;
	}

	/**
	 * Alias of getCorrespAndamento; both names read and write the same in-progress selection.
	 */
	public CorrespondenciaProjection getCorrespPadrao() {
		return correspAndamento;
	}

	public void setCorrespPadrao(CorrespondenciaProjection correspPadrao) {
		this.correspAndamento = correspPadrao;
	}

	public CorrespondenciaProjection getCorrespAndamento() {
		return correspAndamento;
	}

	public void setCorrespAndamento(CorrespondenciaProjection correspAndamento) {
		this.correspAndamento = correspAndamento;
	}

	public CorrespondenciaProjection getCorrespEncerrada() {
		return correspEncerrada;
	}

	public void setCorrespEncerrada(CorrespondenciaProjection correspEncerrada) {
		this.correspEncerrada = correspEncerrada;
	}

	public CorrespondenciaAnexo getCorrespAnexo() {
		return correspAnexo;
	}

	public void setCorrespAnexo(CorrespondenciaAnexo correspAnexo) {
		this.correspAnexo = correspAnexo;
	}

	public FiltroCorrespondenciaVO getFiltroMBean() {
		return filtroMBean;
	}

	public String[] getStatus() {
		return status;
	}

	public void setStatus(String[] status) {
		this.status = status;
	}

	/**
	 * Returns the selection array of the tab named by tipoPreferencia; a null or unknown code
	 * gives null.
	 */
	public String[] getSelPrefsBase() {
		if (tipoPreferencia == null) {
			return null;
		}
		if (tipoPreferencia.equals("A")) {
			return selPrefsAndamento;
		}
		if (tipoPreferencia.equals("E")) {
			return selPrefsEncerrado;
		}
		if (tipoPreferencia.equals("L")) {
			return selPrefsLista;
		}
		return null;
	}

	/**
	 * Writes into the array of the tab named by tipoPreferencia; for any other code the value is
	 * discarded.
	 */
	public void setSelPrefsBase(String[] selPrefsBase) {
		if (tipoPreferencia.equals("A")) {
			selPrefsAndamento = selPrefsBase;
		} else if (tipoPreferencia.equals("E")) {
			selPrefsEncerrado = selPrefsBase;
		} else if (tipoPreferencia.equals("L")) {
			selPrefsLista = selPrefsBase;
		}
	}

	public String[] getSelPrefsEncerrado() {
		return selPrefsEncerrado;
	}

	public void setSelPrefsEncerrado(String[] selPrefsEncerrado) {
		this.selPrefsEncerrado = selPrefsEncerrado;
	}

	public String getTipoPreferencia() {
		return tipoPreferencia;
	}

	public void setTipoPreferencia(String tipoPreferencia) {
		this.tipoPreferencia = tipoPreferencia;
	}

	public List<DicionarioPropertyVO> getPreferencias() {
		return preferencias;
	}

	public void setPreferencias(List<DicionarioPropertyVO> preferencias) {
		this.preferencias = preferencias;
	}

	public List<DicionarioPropertyVO> getPreferenciasEmpresa() {
		return preferenciasEmpresa;
	}

	public void setPreferenciasEmpresa(List<DicionarioPropertyVO> preferenciasEmpresa) {
		this.preferenciasEmpresa = preferenciasEmpresa;
	}

	public String[] getSelPrefs() {
		return selPrefs;
	}

	public void setSelPrefs(String[] selPrefs) {
		this.selPrefs = selPrefs;
	}

	public String[] getSelPrefsEmpresa() {
		return selPrefsEmpresa;
	}

	public void setSelPrefsEmpresa(String[] selPrefsEmpresa) {
		this.selPrefsEmpresa = selPrefsEmpresa;
	}

	public List<DicionarioPropertyVO> getColumnsInfoEmpresa() {
		return columnsInfoEmpresa;
	}

	public void setColumnsInfoEmpresa(List<DicionarioPropertyVO> columnsInfoEmpresa) {
		this.columnsInfoEmpresa = columnsInfoEmpresa;
	}

	public List<Integer> getListEmp() {
		return listEmp;
	}

	public void setListEmp(List<Integer> listEmp) {
		this.listEmp = listEmp;
	}

	/**
	 * Builds a new list on each call: for "A" or "E" it keeps ungrouped columns plus those of that
	 * group, for "L" or null it keeps all; with "E", statusAprovacaoDesc (group "A") is dropped
	 * and datResposta (group "E") kept.
	 */
	public List<DicionarioPropertyVO> getColumnsInfo() {
		ArrayList<DicionarioPropertyVO> colsInfo = new ArrayList<>();
		for (DicionarioPropertyVO colInfo : columnsInfo) {
			if (colInfo.getGroup() != null &&
					(tipoPreferencia != null && !tipoPreferencia.equals("L"))) {
				if (colInfo.getGroup().equals(tipoPreferencia)) {
					colsInfo.add(colInfo);
				}
			} else {
				colsInfo.add(colInfo);
			}
		}
		return colsInfo;
	}

	public void setColumnsInfo(List<DicionarioPropertyVO> columnsInfo) {
		this.columnsInfo = columnsInfo;
	}

	public List<DicionarioPropertyVO> getPrefsAndamento() {
		return prefsAndamento;
	}

	public List<DicionarioPropertyVO> getPrefsEncerrado() {
		return prefsEncerrado;
	}

	public List<DicionarioPropertyVO> getPrefsLista() {
		return prefsLista;
	}

	public void setPrefsLista(List<DicionarioPropertyVO> prefsLista) {
		this.prefsLista = prefsLista;
	}

	public String[] getSelPrefsLista() {
		return selPrefsLista;
	}

	public void setSelPrefsLista(String[] selPrefsLista) {
		this.selPrefsLista = selPrefsLista;
	}

	public List<EntidadeDTO> getEntidades() {
		return entidades;
	}

	public void setEntidades(List<EntidadeDTO> entidades) {
		this.entidades = entidades;
	}

	public List<EstruturaPer> getObras() {
		return obras;
	}

	public void setObras(List<EstruturaPer> obras) {
		this.obras = obras;
	}

	public List<Licenca> getLicencas() {
		return licencas;
	}

	public void setLicencas(List<Licenca> licencas) {
		this.licencas = licencas;
	}

	public Integer getTipoUsuario() {
		return tipoUsuario;
	}

	public void setTipoUsuario(Integer tipoUsuario) {
		this.tipoUsuario = tipoUsuario;
	}

	public Boolean getIsReferencia() {
		return isReferencia;
	}

	public void setIsReferencia(Boolean isReferencia) {
		this.isReferencia = isReferencia;
	}

	public List<VinculoExclusaoVO> getVinculosExclusao() {
		return vinculosExclusao;
	}

	public List<EmpresaArea> getAreas() {
		return areas;
	}

	public void setAreas(List<EmpresaArea> areas) {
		this.areas = areas;
	}

	public List<EmpresaArea> getAreasResposta() {
		return areasResposta;
	}

	/**
	 * Linear search of the response areas, formatted as "sigla - descrição"; null when either
	 * input is null or no area has that id.
	 */
	public String getAreaResposta(Integer idArea) {
		if (areasResposta == null || idArea == null) {
			return null;
		}
		for (EmpresaArea area : areasResposta) {
			if (area.getId().equals(idArea)) {
				return String.format("%s - %s", area.getSigla(), area.getDescricao());
			}
		}
		return null;
	}

	/**
	 * Day/month/two-digit-year then hour:minute, the format of the insertion-date column.
	 */
	private static final DateTimeFormatter FORMATTER_DATA_INSERCAO_MINUTA = DateTimeFormatter.ofPattern("dd/MM/yy HH:mm");

	/**
	 * Three outcomes: null when the id is missing or the page has no date for the key, "Minuta
	 * indisponível" when a date exists but the key is not among the active minutas, otherwise the
	 * formatted date.
	 */
	private String formatDataInsercaoMinuta(CorrespondenciaPK idCorrespondencia, Map<String, LocalDateTime> mapDataInsercao, Set<String> chavesComMinutaAtiva) {
		if (idCorrespondencia == null || idCorrespondencia.getIdCorrespondencia() == null) {
			return null;
		}
		String chaveCorrespondencia = idCorrespondencia.getKeyTxt();
		LocalDateTime dataInsercao = mapDataInsercao.get(chaveCorrespondencia);
		if (dataInsercao == null) {
			return null;
		}
		if (!chavesComMinutaAtiva.contains(chaveCorrespondencia)) {
			return "Minuta indisponível";
		}
		return dataInsercao.format(FORMATTER_DATA_INSERCAO_MINUTA);
	}

	/**
	 * Each tab's wrapper reads the maps filled by that tab's most recent load, so it only answers
	 * for rows of the current page.
	 */
	public String getDataInsercaoMinutaAndamento(CorrespondenciaPK idCorrespondencia) {
		return formatDataInsercaoMinuta(idCorrespondencia, mapDataInsercaoMinutaAndamento, chavesComMinutaAtivaAndamento);
	}

	public String getDataInsercaoMinutaEncerrado(CorrespondenciaPK idCorrespondencia) {
		return formatDataInsercaoMinuta(idCorrespondencia, mapDataInsercaoMinutaEncerrado, chavesComMinutaAtivaEncerrado);
	}

	public String getDataInsercaoMinutaLista(CorrespondenciaPK idCorrespondencia) {
		return formatDataInsercaoMinuta(idCorrespondencia, mapDataInsercaoMinutaLista, chavesComMinutaAtivaLista);
	}

	public List<Integer> getListArea() {
		return listArea;
	}

	public void setListArea(List<Integer> listArea) {
		this.listArea = listArea;
	}

	public List<Tema> getTemas() {
		return temas;
	}

	public void setTemas(List<Tema> temas) {
		this.temas = temas;
	}

	/**
	 * Order matters: the filter exists before selecionarEmpresaLogada, and loadPreferenciasEmpresa
	 * runs before createColumnsInfo because the catalogue reads company labels; configTelaMap is
	 * still null while the catalogue is built, so renames from it are not applied there.
	 */
	public void initView() {
		logger.debug("InitView ConsultaCorrespondenciaMBean...");
		idEmpresa = coreMBean.getEmpresaUser().getEmpresa().getId();
		this.filtroMBean = new FiltroCorrespondenciaVO();
		selecionarEmpresaLogada();
		loadPreferenciasEmpresa();
		createColumnsInfo();
		createConfigInterface();
		loadPreferencias();
		
		// If any lookup fails the method returns here, before the lazy models are created, leaving
		// all four null.
		try {
			empresas = coreService.findEmpresas(null, null);
			areas = cadastroService.findAreasByEmpresa(idEmpresa, false);
			temas = cadastroService.findTemas(null, idEmpresa);
			areasResposta = cadastroService.findAreasByEmpresa(idEmpresa, false);
			this.filtroMBean.setTipo(cadastroService.findTiposDocumentosByClasse(idEmpresa, "COR"));

			// A positive month count sets a default date range ending today; with 6 it starts six
			// months before today, and null or zero leaves both dates empty.
			Integer mesesPeriodo = (Integer) coreService.getRefValueByName(idEmpresa,
					TipoRefCode.CORRESPONDENCIA_CONSULTA_PERIODO_MESES);
			if (mesesPeriodo != null && mesesPeriodo > 0) {
				filtroMBean.setDatFinal(LocalDate.now());
				filtroMBean.setDatInicial(LocalDate.now().minusMonths(mesesPeriodo));
			}

			// Starts in visao 1, the only view in which the in-progress and closed models load.
			filtroMBean.setVisao(1);
		} catch (BusinessException bizExc) {
			addErrorMessage(null, "Buscando", bizExc);
			logger.error("BizExc", bizExc);
			return;
		}
		// In-progress tab model; its rows are CorrespondenciaProjection records keyed by the text
		// form of their primary key.
		correspondenciasAndamento = new LazyDataModelCorresp() {

			private static final long serialVersionUID = 4458277745075427650L;

			// Shadows the bean's filter field; setFiltro at the end of initView points it at the
			// same object, so load must not run before that call.
			private FiltroCorrespondenciaVO filtroMBean;

			public void setFiltro(FiltroCorrespondenciaVO filtroMBean) {
				this.filtroMBean = filtroMBean;
			}

			@Override
			public void setAgrupador(String agrupador) {
				// Agrupador ignorado para andamento
			}

			// Reports the row count stored by the last load; before any data is wrapped it answers
			// 0.
			@Override
			public int count(Map<String, FilterMeta> filterBy) {
				if (getWrappedData() == null) {
					return 0;
				}
				return getRowCount();
			}

			// Linear scan of the current page by key text, so a row that is not on the page is not
			// found.
			@Override
			public CorrespondenciaProjection getRowData(String rowKey) {
				if (getWrappedData() == null || rowKey == null) {
					return null;
				}
				for (CorrespondenciaProjection corresp : getWrappedData()) {
					if (corresp.id().getKeyTxt().equals(rowKey)) {
						return corresp;
					}
				}
				return null;
			}

			@Override
			public String getRowKey(CorrespondenciaProjection corresp) {
				return corresp.id().getKeyTxt();
			}

			// Turns the shared filter into query arguments, runs the paged query, publishes the
			// total, and refreshes the minuta caches for the returned rows.
			@Override
			public List<CorrespondenciaProjection> load(int offset, int pageSize, Map<String, SortMeta> sortBy,
					Map<String, FilterMeta> filterBy) {
				logger.debug("loading.corresp.andamento => first:{}, pageSize:{}, sortBy:{}, visao:{}",
						offset, pageSize, sortBy, filtroMBean.getVisao());
				// A cleared filter or another view gives an empty table: counts go to 0 and the
				// client counter is told 0.
				if (filtroMBean.isCleared() || (filtroMBean.getVisao() == null
						|| !filtroMBean.getVisao().equals(1))) {
					setPageSize(0);
					setRowCount(0);
					PrimeFaces.current().executeScript("updateCountAndamento(" + 0 + ");");
					return null;
				}
				// The first real load marks the filter as filtered.
				if (!filtroMBean.isFiltered()) {
					filtroMBean.setFiltered(true);
				}
				setPageSize(pageSize);

				// With no company selected, the logged company is added to the shared filter
				// itself, so every other tab and the export see it too.
				if (filtroMBean.getSelectedEmp() == null) {
					filtroMBean.setSelectedEmp(new ArrayList<Integer>());
				}
				if (filtroMBean.getSelectedEmp().isEmpty()) {
					filtroMBean.getSelectedEmp().add(idEmpresa);
				}
				// Selected areas are copied into a new list, which is what the query receives as
				// its area argument.
				List<Integer> listArea = new ArrayList<Integer>();
				if (filtroMBean.getSelectedArea() != null && !filtroMBean.getSelectedArea().isEmpty()) {
					for (Integer itemArea : filtroMBean.getSelectedArea()) {
						listArea.add(itemArea);
					}
				}
				List<Long> listPri = new ArrayList<Long>();
				if (filtroMBean.getSelectedPrioridade() != null && !filtroMBean.getSelectedPrioridade().isEmpty()) {
					for (Long itemPri : filtroMBean.getSelectedPrioridade()) {
						listPri.add(itemPri);
					}
				}
				List<Integer> listTipos = new ArrayList<Integer>();
				if (filtroMBean.getSelectedTipos() != null && !filtroMBean.getSelectedTipos().isEmpty()) {
					for (Integer itemTipo : filtroMBean.getSelectedTipos()) {
						listTipos.add(itemTipo);
					}
				}
				List<String> listStatus = new ArrayList<String>();
				if (filtroMBean.getSelectedStatus() != null && !filtroMBean.getSelectedStatus().isEmpty()) {
					for (String itemStat : filtroMBean.getSelectedStatus()) {
						listStatus.add(itemStat);
					}
				}
				try {
					// Each selected status is "C:code" for a correspondence status or "A:code" for
					// an approval status; ["C:3", "A:2"] gives statusCorresp [3, ANDAMENTO] and
					// statusAprova [null, 2], and an entry without exactly one colon counts as
					// ANDAMENTO with no approval.
					List<Integer> statusCorresp = new ArrayList<Integer>();
					List<Integer> statusAprova = new ArrayList<Integer>();
					if (filtroMBean.getSelectedStatus() != null) {
						for (String itemStatus : filtroMBean.getSelectedStatus()) {
							String[] statAux = itemStatus.trim().split(":");
							Integer iteStatCorresp = TipoStatusCorrespondencia.ANDAMENTO.getCode();
							Integer iteStatAprova = null;
							if (statAux.length == 2) {
								if (statAux[0].equals("C")) {
									iteStatCorresp = Integer.valueOf(statAux[1]);
								} else if (statAux[0].equals("A")) {
									iteStatCorresp = TipoStatusCorrespondencia.ANDAMENTO.getCode();
									iteStatAprova = Integer.valueOf(statAux[1]);
								}
							}
							if (!statusCorresp.contains(iteStatCorresp)) {
								statusCorresp.add(iteStatCorresp);
							}
							if (!statusAprova.contains(iteStatAprova)) {
								statusAprova.add(iteStatAprova);
							}
							// Selecting the approval AGUARDANDO_PROTOCOLO also adds
							// ENVIO_PROTOCOLO to the correspondence statuses, once.
							if (iteStatAprova != null && iteStatAprova.equals(TipoAprovacaoCorrespondencia.AGUARDANDO_PROTOCOLO.getCode()) && !statusCorresp.contains(TipoStatusCorrespondencia.ENVIO_PROTOCOLO.getCode())) {
								statusCorresp.add(TipoStatusCorrespondencia.ENVIO_PROTOCOLO.getCode());
							}
						}
						// The parsed lists are written back into the shared filter; the closed
						// model reads both of them from there.
						filtroMBean.setStatus(statusCorresp);
						filtroMBean.setStatusAprovacao(statusAprova);
					}
					// With nothing selected the filter's status becomes an empty list and this
					// query uses ANDAMENTO plus ENVIO_PROTOCOLO; that empty list is what makes the
					// closed model choose its default closed statuses.
					if (statusCorresp == null || statusCorresp.isEmpty()) {
						filtroMBean.setStatus(new ArrayList<Integer>());
						statusCorresp = Arrays.asList(TipoStatusCorrespondencia.ANDAMENTO.getCode(),
								TipoStatusCorrespondencia.ENVIO_PROTOCOLO.getCode());
					}
					String itemContrato = filtroMBean.getItemContrato();
					Integer idObra = null;
					// Sort criteria become "field" or "field=DESC" joined by ";", in sortBy
					// iteration order: assunto ascending then data descending gives
					// "assunto;data=DESC".
					StringBuilder sortTxt = new StringBuilder();
					if (sortBy != null) {
						for (String key : sortBy.keySet()) {
							SortMeta meta = sortBy.get(key);
							if (sortTxt.length() > 0) {
								sortTxt.append(";");
							}
							sortTxt.append(meta.getField());
							if (meta.getOrder().equals(SortOrder.DESCENDING)) {
								sortTxt.append("=DESC");
							}
						}
					}
					// Trailing punctuation and whitespace are removed from the description in the
					// shared filter itself, so "contrato 12. " becomes "contrato 12" for every
					// later query.
					if (filtroMBean.getDescricao() != null) {
						filtroMBean.setDescricao(filtroMBean.getDescricao().replaceAll("[\\p{Punct}\\s]+$", ""));
					}
					// The offset and pageSize passed by the table drive paging on the service
					// side; criteria this view does not use are passed as null.
					Page<CorrespondenciaProjection> correspPages = correspondenciaService.findCorrespondenciasFullTextSpec(
							filtroMBean.getSelectedEmp(), filtroMBean.getDescricao(), filtroMBean.getSelectedTipos(),
							filtroMBean.getClasseDocto(), listArea,
							filtroMBean.getProcesso(), filtroMBean.getIdPleito(), statusCorresp, statusAprova,
							filtroMBean.getDatInicial(), filtroMBean.getDatFinal(), null,
							filtroMBean.getTipoData(),
							filtroMBean.getNroCartaIdCorresp(),
							filtroMBean.getNomeUsuario(), null, null,
							null, filtroMBean.getIdsEntidade(), true,
							idObra, filtroMBean.getLicenca(), tipoUsuario, itemContrato,
							filtroMBean.getNroDocumento(), filtroMBean.getProtocolo(),
							filtroMBean.getProtocoloInterno(), filtroMBean.getIdTema(),
							filtroMBean.getIdFornecedor(), filtroMBean.getIdsUsuariosCadastro(),
							filtroMBean.getIdsUsuariosProtocolo(), offset, pageSize, sortTxt.toString());
					// The total sets the table's row count and is pushed to the client function
					// updateCountAndamento.
					Long total = correspPages.getTotalElements();
					setRowCount(total.intValue());
					PrimeFaces.current().executeScript("updateCountAndamento(" + total.toString() + ");");
					// Restores names of selected entities that came back holding only ids, before
					// the page is shown again.
					reidratarEntidades();
					List<CorrespondenciaProjection> contentAndamento = correspPages.getContent();
					// Keys of this page only are collected and the tab's date map and active set
					// are replaced, so they never hold rows from earlier pages.
					List<CorrespondenciaPK> chavesAndamento = new ArrayList<>();
					for (CorrespondenciaProjection itemCorresp : contentAndamento) {
						chavesAndamento.add(itemCorresp.id());
					}
					mapDataInsercaoMinutaAndamento = correspondenciaService.findDatasInsercaoMinuta(chavesAndamento);
					chavesComMinutaAtivaAndamento = correspondenciaService.findChavesComMinutaAtiva(chavesAndamento);
					return contentAndamento;
				} catch (BusinessException bizExc) {
					addErrorMessage(null, "Erro consultando", bizExc);
					logger.error("BizExc", bizExc);
					return null;
				}
			}
		};

		// Closed tab model; same row keying and counting as the in-progress model.
		correspondenciasEncerradas = new LazyDataModelCorresp() {

			private static final long serialVersionUID = 5495041644047619382L;

			private FiltroCorrespondenciaVO filtroMBean;

			public void setFiltro(FiltroCorrespondenciaVO filtroMBean) {
				this.filtroMBean = filtroMBean;
			}

			@Override
			public void setAgrupador(String agrupador) {
				// Agrupador ignorado para encerrado
			}

			@Override
			public int count(Map<String, FilterMeta> filterBy) {
				if (getWrappedData() == null) {
					return 0;
				}
				return getRowCount();
			}

			@Override
			public CorrespondenciaProjection getRowData(String rowKey) {
				if (getWrappedData() == null || rowKey == null) {
					return null;
				}
				for (CorrespondenciaProjection corresp : getWrappedData()) {
					if (corresp.id().getKeyTxt().equals(rowKey)) {
						return corresp;
					}
				}
				return null;
			}

			@Override
			public String getRowKey(CorrespondenciaProjection corresp) {
				return corresp.id().getKeyTxt();
			}

			@Override
			public List<CorrespondenciaProjection> load(int offset, int pageSize, Map<String, SortMeta> sortBy,
					Map<String, FilterMeta> filterBy) {
				logger.debug("loading.corresp.encerradas => first:{}, pageSize:{}, sortBy:{}",
						offset, pageSize, sortBy);
				// Same gate as the in-progress model: the closed tab only loads in visao 1 with an
				// uncleared filter.
				if (filtroMBean.isCleared() || (filtroMBean.getVisao() == null
						|| !filtroMBean.getVisao().equals(1))) {
					setPageSize(0);
					setRowCount(0);
					PrimeFaces.current().executeScript("updateCountEncerradas(" + 0 + ");");
					return null;
				}
				if (filtroMBean.getVisao() == null || !filtroMBean.getVisao().equals(1)) {
					return null;
				}
				if (!filtroMBean.isFiltered()) {
					filtroMBean.setFiltered(true);
				}
				setPageSize(pageSize);

				if (filtroMBean.getSelectedEmp() == null) {
					filtroMBean.setSelectedEmp(new ArrayList<Integer>());
				}
				if (filtroMBean.getSelectedEmp().isEmpty()) {
					filtroMBean.getSelectedEmp().add(idEmpresa);
				}
				List<Integer> listArea = new ArrayList<Integer>();
				if (filtroMBean.getSelectedArea() != null && !filtroMBean.getSelectedArea().isEmpty()) {
					for (Integer itemArea : filtroMBean.getSelectedArea()) {
						listArea.add(itemArea);
					}
				}
				List<Long> listPri = new ArrayList<Long>();
				if (filtroMBean.getSelectedPrioridade() != null && !filtroMBean.getSelectedPrioridade().isEmpty()) {
					for (Long itemPri : filtroMBean.getSelectedPrioridade()) {
						listPri.add(itemPri);
					}
				}
				List<Integer> listTipos = new ArrayList<Integer>();
				if (filtroMBean.getSelectedTipos() != null && !filtroMBean.getSelectedTipos().isEmpty()) {
					for (Integer itemTipo : filtroMBean.getSelectedTipos()) {
						listTipos.add(itemTipo);
					}
				}
				List<String> listStatus = new ArrayList<String>();
				if (filtroMBean.getSelectedStatus() != null && !filtroMBean.getSelectedStatus().isEmpty()) {
					for (String itemStat : filtroMBean.getSelectedStatus()) {
						listStatus.add(itemStat);
					}
				}
				try {
					// The user's status choice reaches this tab only through the filter: when the
					// in-progress load left its status empty the query uses ENCERRADO,
					// NAO_PROTOCOLADO and PROTOCOLADO, otherwise it passes the single code -1.
					List<Integer> statusEncerradas = new ArrayList<Integer>();
					if (filtroMBean.getStatus() == null || filtroMBean.getStatus().isEmpty()) {
						statusEncerradas = Arrays.asList(TipoStatusCorrespondencia.ENCERRADO.getCode(),
								TipoStatusCorrespondencia.NAO_PROTOCOLADO.getCode(),
								TipoStatusCorrespondencia.PROTOCOLADO.getCode());
					} else {
						statusEncerradas.add(Integer.valueOf(-1));
					}
					String itemContrato = filtroMBean.getItemContrato();
					Integer idObra = null;
					StringBuilder sortTxt = new StringBuilder();
					if (sortBy != null) {
						for (String key : sortBy.keySet()) {
							SortMeta meta = sortBy.get(key);
							if (sortTxt.length() > 0) {
								sortTxt.append(";");
							}
							sortTxt.append(meta.getField());
							if (meta.getOrder().equals(SortOrder.DESCENDING)) {
								sortTxt.append("=DESC");
							}
						}
					}
					// The approval list comes from the shared filter as last written by another
					// tab's load, not from parsing done here.
					Page<CorrespondenciaProjection> correspPages = correspondenciaService.findCorrespondenciasFullTextSpec(
							filtroMBean.getSelectedEmp(), filtroMBean.getDescricao(), filtroMBean.getSelectedTipos(),
							filtroMBean.getClasseDocto(), listArea,
							filtroMBean.getProcesso(), filtroMBean.getIdPleito(), statusEncerradas,
							filtroMBean.getStatusAprovacao(), filtroMBean.getDatInicial(),
							filtroMBean.getDatFinal(), null,
							filtroMBean.getTipoData(),
							filtroMBean.getNroCartaIdCorresp(),
							filtroMBean.getNomeUsuario(), null, null,
							null, filtroMBean.getIdsEntidade(), true,
							idObra, filtroMBean.getLicenca(), tipoUsuario, itemContrato,
							filtroMBean.getNroDocumento(), filtroMBean.getProtocolo(),
							filtroMBean.getProtocoloInterno(), filtroMBean.getIdTema(),
							filtroMBean.getIdFornecedor(), filtroMBean.getIdsUsuariosCadastro(),
							filtroMBean.getIdsUsuariosProtocolo(), offset, pageSize, sortTxt.toString());
					// The total feeds the row count and the client function updateCountEncerradas.
					Long total = correspPages.getTotalElements();
					setRowCount(total.intValue());
					setPageSize(12);
					PrimeFaces.current().executeScript("updateCountEncerradas(" + total.toString() + ");");
					reidratarEntidades();
					List<CorrespondenciaProjection> contentEncerrado = correspPages.getContent();
					List<CorrespondenciaPK> chavesEncerrado = new ArrayList<>();
					for (CorrespondenciaProjection itemCorresp : contentEncerrado) {
						chavesEncerrado.add(itemCorresp.id());
					}
					// Refreshes the closed tab's minuta caches with the keys of this page.
					mapDataInsercaoMinutaEncerrado = correspondenciaService.findDatasInsercaoMinuta(chavesEncerrado);
					chavesComMinutaAtivaEncerrado = correspondenciaService.findChavesComMinutaAtiva(chavesEncerrado);
					return contentEncerrado;
				} catch (BusinessException bizExc) {
					addErrorMessage(null, "Erro consultando", bizExc);
					logger.error("BizExc", bizExc);
					return null;
				}
			}
		};

		// Attachment model (visao 2); its rows are CorrespondenciaAnexo entities keyed by their
		// own primary-key text.
		correspondenciasAnexos = new LazyDataModelCorrespAnexo() {

			private static final long serialVersionUID = 1959712684063568314L;

			private FiltroCorrespondenciaVO filtroMBean;

			public void setFiltro(FiltroCorrespondenciaVO filtroMBean) {
				this.filtroMBean = filtroMBean;
			}

			@Override
			public int count(Map<String, FilterMeta> filterBy) {
				if (getWrappedData() == null) {
					return 0;
				}
				return getRowCount();
			}

			@Override
			public CorrespondenciaAnexo getRowData(String rowKey) {
				if (getWrappedData() == null || rowKey == null) {
					return null;
				}
				for (CorrespondenciaAnexo corresp : getWrappedData()) {
					if (corresp.getId().getKeyTxt().equals(rowKey)) {
						return corresp;
					}
				}
				return null;
			}

			@Override
			public String getRowKey(CorrespondenciaAnexo corresp) {
				return corresp.getId().getKeyTxt();
			}

			@Override
			public List<CorrespondenciaAnexo> load(int offset, int pageSize, Map<String, SortMeta> sortBy,
					Map<String, FilterMeta> filterBy) {
				// Outside visao 2 it returns null at once, without resetting counts or notifying
				// the client.
				if (filtroMBean.getVisao() == null
						|| !filtroMBean.getVisao().equals(2)) {
					return null;
				}
				logger.debug("loading.corresp.anexos => first:{}, pageSize:{}, sortBy:{}",
						offset, pageSize, sortBy);
				// A cleared filter resets the counts and tells the shared list counter 0.
				if (filtroMBean.isCleared()) {
					setPageSize(0);
					setRowCount(0);
					PrimeFaces.current().executeScript("updateCountLista(" + 0 + ");");
					return null;
				}
				if (!filtroMBean.isFiltered()) {
					filtroMBean.setFiltered(true);
				}
				// The table's reported page size is fixed at 1000; the query still uses the
				// pageSize argument.
				setPageSize(1000);

				if (filtroMBean.getSelectedEmp() == null) {
					filtroMBean.setSelectedEmp(new ArrayList<Integer>());
				}
				if (filtroMBean.getSelectedEmp().isEmpty()) {
					filtroMBean.getSelectedEmp().add(idEmpresa);
				}
				// Areas picked in the deadline panel take precedence over the areas selected in
				// the main filter.
				ArrayList<Integer> listArea = new ArrayList<Integer>();
				if (filtroMBean.getAreasPrazo() != null && !filtroMBean.getAreasPrazo().isEmpty()) {
					for (Integer itemArea : filtroMBean.getAreasPrazo()) {
						listArea.add(itemArea);
					}
				} else if (filtroMBean.getSelectedArea() != null && !filtroMBean.getSelectedArea().isEmpty()) {
					for (Integer itemArea : filtroMBean.getSelectedArea()) {
						listArea.add(itemArea);
					}
				}
				ArrayList<Long> listPri = new ArrayList<Long>();
				if (filtroMBean.getSelectedPrioridade() != null && !filtroMBean.getSelectedPrioridade().isEmpty()) {
					for (Long itemPri : filtroMBean.getSelectedPrioridade()) {
						listPri.add(itemPri);
					}
				}
				ArrayList<Integer> listTipos = new ArrayList<Integer>();
				if (filtroMBean.getSelectedTipos() != null && !filtroMBean.getSelectedTipos().isEmpty()) {
					for (Integer itemTipo : filtroMBean.getSelectedTipos()) {
						listTipos.add(itemTipo);
					}
				}
				ArrayList<String> listStatus = new ArrayList<String>();
				if (filtroMBean.getSelectedStatus() != null && !filtroMBean.getSelectedStatus().isEmpty()) {
					for (String itemStat : filtroMBean.getSelectedStatus()) {
						listStatus.add(itemStat);
					}
				}
				// Status parsing follows the in-progress rules; with nothing selected the filter's
				// status list is set to seven statuses, and since the query below receives the
				// whole filter, it reads them from there.
				try {
					List<Integer> statusCorresp = new ArrayList<Integer>();
					List<Integer> statusAprova = new ArrayList<Integer>();
					if (filtroMBean.getSelectedStatus() != null) {
						for (String itemStatus : filtroMBean.getSelectedStatus()) {
							String[] statAux = itemStatus.trim().split(":");
							Integer iteStatCorresp = TipoStatusCorrespondencia.ANDAMENTO.getCode();
							Integer iteStatAprova = null;
							if (statAux.length == 2) {
								if (statAux[0].equals("C")) {
									iteStatCorresp = Integer.valueOf(statAux[1]);
								} else if (statAux[0].equals("A")) {
									iteStatCorresp = TipoStatusCorrespondencia.ANDAMENTO.getCode();
									iteStatAprova = Integer.valueOf(statAux[1]);
								}
							}
							if (!statusCorresp.contains(iteStatCorresp)) {
								statusCorresp.add(iteStatCorresp);
							}
							if (!statusAprova.contains(iteStatAprova)) {
								statusAprova.add(iteStatAprova);
							}
							if (iteStatAprova != null && iteStatAprova.equals(TipoAprovacaoCorrespondencia.AGUARDANDO_PROTOCOLO.getCode()) && !statusCorresp.contains(TipoStatusCorrespondencia.ENVIO_PROTOCOLO.getCode())) {
								statusCorresp.add(TipoStatusCorrespondencia.ENVIO_PROTOCOLO.getCode());
							}
						}
						filtroMBean.setStatus(statusCorresp);
						filtroMBean.setStatusAprovacao(statusAprova);
					}
					if (statusCorresp == null || statusCorresp.isEmpty()) {
						filtroMBean.setStatus(new ArrayList<Integer>());
						filtroMBean.getStatus().add(TipoStatusCorrespondencia.ANDAMENTO.getCode());
						filtroMBean.getStatus().add(TipoStatusCorrespondencia.ENCERRADO.getCode());
						filtroMBean.getStatus().add(TipoStatusCorrespondencia.NAO_PROTOCOLADO.getCode());
						filtroMBean.getStatus().add(TipoStatusCorrespondencia.PROTOCOLADO.getCode());
						filtroMBean.getStatus().add(TipoStatusCorrespondencia.REPROVADO.getCode());
						filtroMBean.getStatus().add(TipoStatusCorrespondencia.REVISAO_RESPOSTA.getCode());
						filtroMBean.getStatus().add(TipoStatusCorrespondencia.ENVIO_PROTOCOLO.getCode());
					}
					StringBuilder sortTxt = new StringBuilder();
					if (sortBy != null) {
						for (String key : sortBy.keySet()) {
							SortMeta meta = sortBy.get(key);
							if (sortTxt.length() > 0) {
								sortTxt.append(";");
							}
							sortTxt.append(meta.getField());
							if (meta.getOrder().equals(SortOrder.DESCENDING)) {
								sortTxt.append("=DESC");
							}
						}
					}
					// The service reads every criterion from the filter object, including the
					// status lists just written.
					Page<CorrespondenciaAnexo> anexos = correspondenciaService.findCorrespondenciasAnexosFullText(filtroMBean, offset, pageSize, sortTxt.toString());
					logger.debug("Anexos.count = {}", anexos != null ? anexos.getTotalElements() : 0L);
					Long total = anexos.getTotalElements();
					setRowCount(total.intValue());
					// The total is pushed to updateCountLista, the counter the list model also
					// uses.
					PrimeFaces.current().executeScript("updateCountLista(" + total.toString() + ");");
					// The "all marked" flag is recomputed against the downloadable attachments of
					// the new page only.
					selecaoDocumentos.setTodos(selecaoDocumentos
							.isTodosMarcados(SelecaoAnexos.baixaveis(anexos.getContent(), CorrespondenciaAnexo::getAnexo)));
					reidratarEntidades();
					// The deadline panels reuse the filter's existing lists, creating them when
					// absent, and are cleared, so their counts describe this page alone.
					List<KeyValue> areasPrazo = filtroMBean.getAreasPrazoDisp();
					if (areasPrazo == null) {
						areasPrazo = new ArrayList<>();
						filtroMBean.setAreasPrazoDisp(areasPrazo);
					}
					List<KeyValue> diasPrazo = filtroMBean.getDiasPrazoDisp();
					if (diasPrazo == null) {
						diasPrazo = new ArrayList<>();
						filtroMBean.setDiasPrazoDisp(diasPrazo);
					}
					areasPrazo.clear();
					diasPrazo.clear();
					int atrasados = 0;
					int encerrados = 0;
					// For each row: its area is counted; a null prazo counts as 0; a negative one
					// counts as overdue; any status other than ANDAMENTO and ENVIO_PROTOCOLO
					// counts as closed; an open row with prazo >= 0 goes to the bucket of its raw
					// prazo.
					for (CorrespondenciaAnexo item : anexos.getContent()) {
						Correspondencia corresp = item.getCorrespondencia();
						contarArea(areasPrazo, (corresp.getArea() != null ? corresp.getArea().getId() : null));
						Integer dias = corresp.getPrazo();
						if (dias == null) {
							dias = 0;
						}
						if (dias < 0) {
							atrasados++;
						}
						if (!(corresp.getStatus().equals(TipoStatusCorrespondencia.ANDAMENTO.getCode())
								|| (corresp.getStatus().equals(TipoStatusCorrespondencia.ENVIO_PROTOCOLO.getCode())))) {
							encerrados++;
						}
						// With rows (prazo -2, ANDAMENTO), (5, ANDAMENTO), (5, ENVIO_PROTOCOLO)
						// and (null, ENCERRADO), the result is one overdue, one closed and the
						// bucket 5 holding 2.
						if (dias >= 0 && (corresp.getStatus().equals(TipoStatusCorrespondencia.ANDAMENTO.getCode())
								|| (corresp.getStatus().equals(TipoStatusCorrespondencia.ENVIO_PROTOCOLO.getCode())))) {
							contarDia(diasPrazo, corresp.getPrazo());
						}
					}
					// Keys are compared as text, so numeric buckets come out in lexical order: 10,
					// 2, 5 sort as "10", "2", "5".
					Comparator<KeyValue> keyValCmp = new Comparator<KeyValue>() {
						@Override
						public int compare(KeyValue o1, KeyValue o2) {
							return o1.getKey().toString().compareTo(o2.getKey().toString());
						}
					};
					Collections.sort(areasPrazo, keyValCmp);
					Collections.sort(diasPrazo, keyValCmp);
					// The overdue and closed totals are appended after sorting, so they always sit
					// at the end of the day panel; a total of zero adds no entry.
					if (atrasados > 0) {
						diasPrazo.add(new KeyValue("Vencidas", Integer.valueOf(atrasados)));
					}
					if (encerrados > 0) {
						diasPrazo.add(new KeyValue("Encerradas", Integer.valueOf(encerrados)));
					}
					return anexos.getContent();
				} catch (BusinessException bizExc) {
					addErrorMessage(null, "Erro consultando", bizExc);
					logger.error("BizExc", bizExc);
					return null;
				}
			}
		};

		// List/deadline model; besides the rows it fills the area and day panels and the list
		// tab's minuta caches.
		correspondencias = new LazyDataModelCorresp() {

			private static final long serialVersionUID = -433434063063905982L;

			private FiltroCorrespondenciaVO filtroMBean;

			public void setFiltro(FiltroCorrespondenciaVO filtroMBean) {
				this.filtroMBean = filtroMBean;
			}

			@Override
			public void setAgrupador(String agrupador) {
				// Agrupador ignorado para consulta padrão
			}

			@Override
			public int count(Map<String, FilterMeta> filterBy) {
				if (getWrappedData() == null) {
					return 0;
				}
				return getRowCount();
			}

			@Override
			public CorrespondenciaProjection getRowData(String rowKey) {
				if (getWrappedData() == null || rowKey == null) {
					return null;
				}
				for (CorrespondenciaProjection corresp : getWrappedData()) {
					if (corresp.id().getKeyTxt().equals(rowKey)) {
						return corresp;
					}
				}
				return null;
			}

			@Override
			public String getRowKey(CorrespondenciaProjection corresp) {
				return corresp.id().getKeyTxt();
			}

			@Override
			public List<CorrespondenciaProjection> load(int offset, int pageSize, Map<String, SortMeta> sortBy,
					Map<String, FilterMeta> filterBy) {
				if (filtroMBean.getVisao() == null
						&& !filtroMBean.getVisao().equals(3)) {
					return null;
				}
				logger.debug("loading.corresp.lista/prazos => first:{}, pageSize:{}, sortBy:{}",
						offset, pageSize, sortBy);
				// A cleared filter resets the counts and tells the shared list counter 0.
				if (filtroMBean.isCleared()) {
					setPageSize(0);
					setRowCount(0);
					PrimeFaces.current().executeScript("updateCountLista(" + 0 + ");");
					return null;
				}
				if (!filtroMBean.isFiltered()) {
					filtroMBean.setFiltered(true);
				}
				// The table's reported page size is fixed at 1000, as in the attachment model; the
				// query uses the pageSize argument.
				setPageSize(1000);

				if (filtroMBean.getSelectedEmp() == null) {
					filtroMBean.setSelectedEmp(new ArrayList<Integer>());
				}
				if (filtroMBean.getSelectedEmp().isEmpty()) {
					filtroMBean.getSelectedEmp().add(idEmpresa);
				}
				// Deadline-panel areas take precedence over the main area selection, as in the
				// attachment model.
				ArrayList<Integer> listArea = new ArrayList<Integer>();
				if (filtroMBean.getAreasPrazo() != null && !filtroMBean.getAreasPrazo().isEmpty()) {
					for (Integer itemArea : filtroMBean.getAreasPrazo()) {
						listArea.add(itemArea);
					}
				} else if (filtroMBean.getSelectedArea() != null && !filtroMBean.getSelectedArea().isEmpty()) {
					for (Integer itemArea : filtroMBean.getSelectedArea()) {
						listArea.add(itemArea);
					}
				}
				ArrayList<Long> listPri = new ArrayList<Long>();
				if (filtroMBean.getSelectedPrioridade() != null && !filtroMBean.getSelectedPrioridade().isEmpty()) {
					for (Long itemPri : filtroMBean.getSelectedPrioridade()) {
						listPri.add(itemPri);
					}
				}
				ArrayList<Integer> listTipos = new ArrayList<Integer>();
				if (filtroMBean.getSelectedTipos() != null && !filtroMBean.getSelectedTipos().isEmpty()) {
					for (Integer itemTipo : filtroMBean.getSelectedTipos()) {
						listTipos.add(itemTipo);
					}
				}
				ArrayList<String> listStatus = new ArrayList<String>();
				if (filtroMBean.getSelectedStatus() != null && !filtroMBean.getSelectedStatus().isEmpty()) {
					for (String itemStat : filtroMBean.getSelectedStatus()) {
						listStatus.add(itemStat);
					}
				}
				try {
					List<Integer> statusCorresp = new ArrayList<Integer>();
					List<Integer> statusAprova = new ArrayList<Integer>();
					if (filtroMBean.getSelectedStatus() != null) {
						for (String itemStatus : filtroMBean.getSelectedStatus()) {
							String[] statAux = itemStatus.trim().split(":");
							Integer iteStatCorresp = TipoStatusCorrespondencia.ANDAMENTO.getCode();
							Integer iteStatAprova = null;
							if (statAux.length == 2) {
								if (statAux[0].equals("C")) {
									iteStatCorresp = Integer.valueOf(statAux[1]);
								} else if (statAux[0].equals("A")) {
									iteStatCorresp = TipoStatusCorrespondencia.ANDAMENTO.getCode();
									iteStatAprova = Integer.valueOf(statAux[1]);
								}
							}
							if (!statusCorresp.contains(iteStatCorresp)) {
								statusCorresp.add(iteStatCorresp);
							}
							if (!statusAprova.contains(iteStatAprova)) {
								statusAprova.add(iteStatAprova);
							}
							if (iteStatAprova != null && iteStatAprova.equals(TipoAprovacaoCorrespondencia.AGUARDANDO_PROTOCOLO.getCode()) && !statusCorresp.contains(TipoStatusCorrespondencia.ENVIO_PROTOCOLO.getCode())) {
								statusCorresp.add(TipoStatusCorrespondencia.ENVIO_PROTOCOLO.getCode());
							}
						}
						filtroMBean.setStatus(statusCorresp);
						filtroMBean.setStatusAprovacao(statusAprova);
					}
					if (statusCorresp == null || statusCorresp.isEmpty()) {
						filtroMBean.setStatus(new ArrayList<Integer>());
						filtroMBean.getStatus().add(TipoStatusCorrespondencia.ANDAMENTO.getCode());
						filtroMBean.getStatus().add(TipoStatusCorrespondencia.ENCERRADO.getCode());
						filtroMBean.getStatus().add(TipoStatusCorrespondencia.NAO_PROTOCOLADO.getCode());
						filtroMBean.getStatus().add(TipoStatusCorrespondencia.PROTOCOLADO.getCode());
						filtroMBean.getStatus().add(TipoStatusCorrespondencia.REPROVADO.getCode());
						filtroMBean.getStatus().add(TipoStatusCorrespondencia.REVISAO_RESPOSTA.getCode());
						filtroMBean.getStatus().add(TipoStatusCorrespondencia.ENVIO_PROTOCOLO.getCode());
					}
					Integer idObra = null;
					StringBuilder sortTxt = new StringBuilder();
					if (sortBy != null) {
						for (String key : sortBy.keySet()) {
							SortMeta meta = sortBy.get(key);
							if (sortTxt.length() > 0) {
								sortTxt.append(";");
							}
							sortTxt.append(meta.getField());
							if (meta.getOrder().equals(SortOrder.DESCENDING)) {
								sortTxt.append("=DESC");
							}
						}
					}
					// Unlike the in-progress and closed queries, this one passes the filter's day
					// criterion from the deadline panel.
					Page<CorrespondenciaProjection> correspPages = correspondenciaService.findCorrespondenciasFullTextSpec(
							filtroMBean.getSelectedEmp(), filtroMBean.getDescricao(), filtroMBean.getSelectedTipos(),
							filtroMBean.getClasseDocto(), listArea,
							filtroMBean.getProcesso(), filtroMBean.getIdPleito(), statusCorresp, statusAprova,
							filtroMBean.getDatInicial(), filtroMBean.getDatFinal(), filtroMBean.getDiasPrazo(),
							filtroMBean.getTipoData(),
							filtroMBean.getNroCartaIdCorresp(),
							filtroMBean.getNomeUsuario(), null, null,
							null, filtroMBean.getIdsEntidade(), true,
							idObra, filtroMBean.getLicenca(),
							tipoUsuario, filtroMBean.getItemContrato(),
							filtroMBean.getNroDocumento(),
							filtroMBean.getProtocolo(),
							filtroMBean.getProtocoloInterno(),
							filtroMBean.getIdTema(),
							filtroMBean.getIdFornecedor(),
							filtroMBean.getIdsUsuariosCadastro(),
							filtroMBean.getIdsUsuariosProtocolo(),
							offset, pageSize, sortTxt.toString());
					Long total = correspPages.getTotalElements();
					setRowCount(total.intValue());
					// Total pushed to updateCountLista, the same counter the attachment view
					// updates.
					PrimeFaces.current().executeScript("updateCountLista(" + total.toString() + ");");
					reidratarEntidades();
					List<KeyValue> areasPrazo = filtroMBean.getAreasPrazoDisp();
					if (areasPrazo == null) {
						areasPrazo = new ArrayList<>();
						filtroMBean.setAreasPrazoDisp(areasPrazo);
					}
					List<KeyValue> diasPrazo = filtroMBean.getDiasPrazoDisp();
					if (diasPrazo == null) {
						diasPrazo = new ArrayList<>();
						filtroMBean.setDiasPrazoDisp(diasPrazo);
					}
					// Panels are rebuilt from this page; the lists are the filter's own, so the
					// panel components see the new counts.
					areasPrazo.clear();
					diasPrazo.clear();
					int atrasados = 0;
					int encerrados = 0;
					// Here any status other than ANDAMENTO counts as closed, so a row in
					// ENVIO_PROTOCOLO with prazo 3 is counted as closed and goes to no day bucket,
					// unlike in the attachment model.
					for (CorrespondenciaProjection item : correspPages.getContent()) {
						contarArea(areasPrazo, (item.area() != null ? item.area().id() : null));
						Integer dias = item.prazo();
						if (dias == null) {
							dias = 0;
						}
						if (dias < 0) {
							atrasados++;
						}
						if (!item.status().equals(TipoStatusCorrespondencia.ANDAMENTO.getCode())) {
							encerrados++;
						}
						if (dias >= 0 && item.status().equals(TipoStatusCorrespondencia.ANDAMENTO.getCode())) {
							contarDia(diasPrazo, item.prazo());
						}
					}
					// Same text-order comparator as the attachment model: bucket keys 10 and 9
					// sort as "10" before "9".
					Comparator<KeyValue> keyValCmp = new Comparator<KeyValue>() {
						@Override
						public int compare(KeyValue o1, KeyValue o2) {
							return o1.getKey().toString().compareTo(o2.getKey().toString());
						}
					};
					Collections.sort(areasPrazo, keyValCmp);
					Collections.sort(diasPrazo, keyValCmp);
					if (atrasados > 0) {
						diasPrazo.add(new KeyValue("Vencidas", Integer.valueOf(atrasados)));
					}
					if (encerrados > 0) {
						diasPrazo.add(new KeyValue("Encerradas", Integer.valueOf(encerrados)));
					}
					// Refreshes the list tab's minuta caches with the keys of this page.
					List<CorrespondenciaProjection> contentLista = correspPages.getContent();
					List<CorrespondenciaPK> chavesLista = new ArrayList<>();
					for (CorrespondenciaProjection itemCorresp : contentLista) {
						chavesLista.add(itemCorresp.id());
					}
					mapDataInsercaoMinutaLista = correspondenciaService.findDatasInsercaoMinuta(chavesLista);
					chavesComMinutaAtivaLista = correspondenciaService.findChavesComMinutaAtiva(chavesLista);
					return contentLista;
				} catch (BusinessException bizExc) {
					addErrorMessage(null, "Erro consultando", bizExc);
					logger.error("BizExc", bizExc);
					return null;
				}
			}
		};

		// Binds the same filter instance to all four models; any load that ran before these calls
		// would find its own filter field still null.
		correspondencias.setFiltro(filtroMBean);
		correspondenciasAndamento.setFiltro(filtroMBean);
		correspondenciasEncerradas.setFiltro(filtroMBean);
		correspondenciasAnexos.setFiltro(filtroMBean);
	}

	/**
	 * Request parameters win when both are present; otherwise the selected list row gives the ids.
	 * Company 4 and item 120 for an internal user give
	 * "/pages/correspondencias/correspondenciaEdit.faces?faces-redirect=true&idEmpresa=4&idCorrespondencia=120".
	 */
	public String editCorrespondenciaLista() {
		Integer idCorrespondencia = null;
		Integer idEmpresa = null;
		Map<String, String> params = getFacesCtx().getExternalContext().getRequestParameterMap();
		if (params.get("idCorrespondencia") == null || params.get("idEmpresa") == null) {
			idCorrespondencia = correspLista.id().getIdCorrespondencia();
			idEmpresa = correspLista.id().getIdEmpresa();
		} else {
			idCorrespondencia = Integer.valueOf(params.get("idCorrespondencia"));
			idEmpresa = Integer.valueOf(params.get("idEmpresa"));
		}
		if (idEmpresa == null || idCorrespondencia == null) {
			return null;
		}
		StringBuilder fwdPage = new StringBuilder();
		fwdPage.append("/pages/correspondencias");
		// External users go to the page under /externo instead; the query string is the same.
		if (!coreMBean.isUsuarioExterno()) {
			fwdPage.append("/correspondenciaEdit.faces");
		} else {
			fwdPage.append("/externo/correspondenciaExternoEdit.faces");
		}
		fwdPage.append("?faces-redirect=true");
		fwdPage.append("&idEmpresa=").append(idEmpresa);
		fwdPage.append("&idCorrespondencia=").append(idCorrespondencia);
		return fwdPage.toString();
	}

	/**
	 * The opposite precedence to editCorrespondenciaLista: the selected row wins, and request
	 * parameters are read only when no row is selected; the target pages are the same.
	 */
	public String visualizarCorrespondenciaLista() {
		Integer idCorrespondencia = null;
		Integer idEmpresa = null;
		if (correspLista != null) {
			idCorrespondencia = correspLista.id().getIdCorrespondencia();
			idEmpresa = correspLista.id().getIdEmpresa();
		} else {
			Map<String, String> params = getFacesCtx().getExternalContext().getRequestParameterMap();
			idCorrespondencia = Integer.valueOf(params.get("idCorrespondencia"));
			idEmpresa = Integer.valueOf(params.get("idEmpresa"));
		}
		if (idEmpresa == null || idCorrespondencia == null) {
			return null;
		}
		StringBuilder fwdPage = new StringBuilder();
		fwdPage.append("/pages/correspondencias");
		if (!coreMBean.isUsuarioExterno()) {
			fwdPage.append("/correspondenciaEdit.faces");
		} else {
			fwdPage.append("/externo/correspondenciaExternoEdit.faces");
		}
		fwdPage.append("?faces-redirect=true");
		fwdPage.append("&idEmpresa=").append(idEmpresa);
		fwdPage.append("&idCorrespondencia=").append(idCorrespondencia);
		return fwdPage.toString();
	}

	/**
	 * Checks general removal rights first, then reloads the record and checks rights again for the
	 * class of its type; a record that no longer exists ends the call silently.
	 */
	public void removeCorrespondenciaLista() {
		logger.debug("removendo correspondência...");
		if (!hasAuthorization(coreMBean, "Remover correspondência", false)) {
			return;
		}
		if (correspLista == null) {
			addErrorMessage(null, "Correspondências", "É necessário selecionar uma correspondência.");
			return;
		}
		try {
			logger.debug("Removendo Correspondência={}", correspLista.id());
			// The company's repository path is passed to the service together with the company
			// sigla, the user id and the external IP.
			String resourcePath = coreService.getRepoPath(correspLista.id().getIdEmpresa());
			Correspondencia correspDB = correspondenciaService.getCorrespondenciaById(
					correspLista.id().getIdCorrespondencia(),
					correspLista.id().getIdEmpresa());
			if (correspDB == null) {
				return;
			}
			String classeCorresp = (correspDB.getTipoCorrespondencia() != null
					? correspDB.getTipoCorrespondencia().getClasse()
					: null);
			if (!hasAuthorization(coreMBean, "Remover correspondência", classeCorresp, false)) {
				return;
			}
			Empresa empresa = coreService.getEmpresaById(correspDB.getId().getIdEmpresa());
			// The success message is a flash message, so it survives the redirect, and it is shown
			// only when the service returns true.
			if (correspondenciaService.removeCorrespondenciaComVinculos(correspDB.getId().getIdCorrespondencia(),
					correspDB.getId().getIdEmpresa(), resourcePath, empresa.getSigla(),
					coreMBean.getUsuario().getId(),
					getIPExterno())) {
				addFlashMessage("growl", "Exclusão", "Correspondência excluída com sucesso.");
			}
		} catch (BusinessException ejbExc) {
			addErrorMessage(null, "Erro Excluindo", ejbExc);
			logger.error("EJBExc", ejbExc);
		}
	}

	/**
	 * Same parameter-first rule and target pages as editCorrespondenciaLista, falling back to the
	 * in-progress selection.
	 */
	public String editCorrespondenciaAndamento() {
		Integer idCorrespondencia = null;
		Integer idEmpresa = null;
		Map<String, String> params = getFacesCtx().getExternalContext().getRequestParameterMap();
		if (params.get("idCorrespondencia") == null || params.get("idEmpresa") == null) {
			idCorrespondencia = correspAndamento.id().getIdCorrespondencia();
			idEmpresa = correspAndamento.id().getIdEmpresa();
		} else {
			idCorrespondencia = Integer.valueOf(params.get("idCorrespondencia"));
			idEmpresa = Integer.valueOf(params.get("idEmpresa"));
		}
		if (idEmpresa == null || idCorrespondencia == null) {
			return null;
		}
		StringBuilder fwdPage = new StringBuilder();
		fwdPage.append("/pages/correspondencias");
		if (!coreMBean.isUsuarioExterno()) {
			fwdPage.append("/correspondenciaEdit.faces");
		} else {
			fwdPage.append("/externo/correspondenciaExternoEdit.faces");
		}
		fwdPage.append("?faces-redirect=true");
		fwdPage.append("&idEmpresa=").append(idEmpresa);
		fwdPage.append("&idCorrespondencia=").append(idCorrespondencia);
		return fwdPage.toString();
	}

	/**
	 * Same selected-row-first rule as visualizarCorrespondenciaLista, using the in-progress
	 * selection.
	 */
	public String visualizarCorrespondenciaAndamento() {
		Integer idCorrespondencia = null;
		Integer idEmpresa = null;
		if (correspAndamento != null) {
			idCorrespondencia = correspAndamento.id().getIdCorrespondencia();
			idEmpresa = correspAndamento.id().getIdEmpresa();
		} else {
			Map<String, String> params = getFacesCtx().getExternalContext().getRequestParameterMap();
			idCorrespondencia = Integer.valueOf(params.get("idCorrespondencia"));
			idEmpresa = Integer.valueOf(params.get("idEmpresa"));
		}
		if (idEmpresa == null || idCorrespondencia == null) {
			return null;
		}
		StringBuilder fwdPage = new StringBuilder();
		fwdPage.append("/pages/correspondencias");
		if (!coreMBean.isUsuarioExterno()) {
			fwdPage.append("/correspondenciaEdit.faces");
		} else {
			fwdPage.append("/externo/correspondenciaExternoEdit.faces");
		}
		fwdPage.append("?faces-redirect=true");
		fwdPage.append("&idEmpresa=").append(idEmpresa);
		fwdPage.append("&idCorrespondencia=").append(idCorrespondencia);
		return fwdPage.toString();
	}

	/**
	 * Same authorization, reload and removal steps as removeCorrespondenciaLista, for the
	 * in-progress selection.
	 */
	public void removeCorrespondenciaAndamento() {
		logger.debug("removendo correspondência...");
		if (!hasAuthorization(coreMBean, "Remover correspondência", false)) {
			return;
		}
		if (correspAndamento == null) {
			addErrorMessage(null, "Correspondências", "É necessário selecionar uma correspondência.");
			return;
		}
		try {
			logger.debug("Removendo Correspondência={}", correspAndamento.id());
			String resourcePath = coreService.getRepoPath(correspAndamento.id().getIdEmpresa());
			Correspondencia correspDB = correspondenciaService.getCorrespondenciaById(
					correspAndamento.id().getIdCorrespondencia(),
					correspAndamento.id().getIdEmpresa());
			if (correspDB == null) {
				return;
			}
			String classeCorresp = (correspDB.getTipoCorrespondencia() != null
					? correspDB.getTipoCorrespondencia().getClasse()
					: null);
			if (!hasAuthorization(coreMBean, "Remover correspondência", classeCorresp, false)) {
				return;
			}
			Empresa empresa = coreService.getEmpresaById(correspDB.getId().getIdEmpresa());
			if (correspondenciaService.removeCorrespondenciaComVinculos(correspDB.getId().getIdCorrespondencia(),
					correspDB.getId().getIdEmpresa(), resourcePath, empresa.getSigla(),
					coreMBean.getUsuario().getId(),
					getIPExterno())) {
				addFlashMessage("growl", "Exclusão", "Correspondência excluída com sucesso.");
			}
		} catch (BusinessException ejbExc) {
			addErrorMessage(null, "Erro Excluindo", ejbExc);
			logger.error("EJBExc", ejbExc);
		}
	}

	/**
	 * Same parameter-first rule as the other edit methods, falling back to the closed-tab
	 * selection.
	 */
	public String editCorrespondenciaProtocolado() {
		Integer idCorrespondencia = null;
		Integer idEmpresa = null;
		Map<String, String> params = getFacesCtx().getExternalContext().getRequestParameterMap();
		if (params.get("idCorrespondencia") == null || params.get("idEmpresa") == null) {
			idCorrespondencia = correspEncerrada.id().getIdCorrespondencia();
			idEmpresa = correspEncerrada.id().getIdEmpresa();
		} else {
			idCorrespondencia = Integer.valueOf(params.get("idCorrespondencia"));
			idEmpresa = Integer.valueOf(params.get("idEmpresa"));
		}
		if (idEmpresa == null || idCorrespondencia == null) {
			return null;
		}
		StringBuilder fwdPage = new StringBuilder();
		fwdPage.append("/pages/correspondencias");
		if (!coreMBean.isUsuarioExterno()) {
			fwdPage.append("/correspondenciaEdit.faces");
		} else {
			fwdPage.append("/externo/correspondenciaExternoEdit.faces");
		}
		fwdPage.append("?faces-redirect=true");
		fwdPage.append("&idEmpresa=").append(idEmpresa);
		fwdPage.append("&idCorrespondencia=").append(idCorrespondencia);
		return fwdPage.toString();
	}

	/**
	 * Reads only the closed-tab selection; request parameters are not consulted here.
	 */
	public String visualizarCorrespondenciaProtocolado() {
		Integer idCorrespondencia = null;
		Integer idEmpresa = null;
		idCorrespondencia = correspEncerrada.id().getIdCorrespondencia();
		idEmpresa = correspEncerrada.id().getIdEmpresa();
		if (idEmpresa == null || idCorrespondencia == null) {
			return null;
		}
		StringBuilder fwdPage = new StringBuilder();
		fwdPage.append("/pages/correspondencias");
		if (!coreMBean.isUsuarioExterno()) {
			fwdPage.append("/correspondenciaEdit.faces");
		} else {
			fwdPage.append("/externo/correspondenciaExternoEdit.faces");
		}
		fwdPage.append("?faces-redirect=true");
		fwdPage.append("&idEmpresa=").append(idEmpresa);
		fwdPage.append("&idCorrespondencia=").append(idCorrespondencia);
		return fwdPage.toString();
	}

	/**
	 * Same authorization, reload and removal steps as removeCorrespondenciaLista, for the
	 * closed-tab selection.
	 */
	public void removeCorrespondenciaProtocolado() {
		if (!hasAuthorization(coreMBean, "Remover correspondência", false)) {
			return;
		}
		if (correspEncerrada == null) {
			addErrorMessage(null, "Correspondências", "É necessário selecionar uma correspondência.");
			return;
		}
		try {
			logger.debug("Removendo Correspondência={}", correspEncerrada.id());
			String resourcePath = coreService.getRepoPath(correspEncerrada.id().getIdEmpresa());
			Correspondencia correspDB = correspondenciaService.getCorrespondenciaById(
					correspEncerrada.id().getIdCorrespondencia(),
					correspEncerrada.id().getIdEmpresa());
			if (correspDB == null) {
				return;
			}
			String classeCorresp = (correspDB.getTipoCorrespondencia() != null
					? correspDB.getTipoCorrespondencia().getClasse()
					: null);
			if (!hasAuthorization(coreMBean, "Remover correspondência", classeCorresp, false)) {
				return;
			}
			Empresa empresa = coreService.getEmpresaById(correspDB.getId().getIdEmpresa());
			if (correspondenciaService.removeCorrespondenciaComVinculos(correspDB.getId().getIdCorrespondencia(),
					correspDB.getId().getIdEmpresa(), resourcePath, empresa.getSigla(),
					coreMBean.getUsuario().getId(),
					getIPExterno())) {
				addFlashMessage("growl", "Exclusão", "Correspondência excluída com sucesso.");
			}
		} catch (BusinessException ejbExc) {
			addErrorMessage(null, "Erro Excluindo", ejbExc);
			logger.error("EJBExc", ejbExc);
		}
	}

	/**
	 * Validation failures return "" with a flash error and clear downloadFile; every other path
	 * returns null, and the file is exposed through downloadFile only when the spreadsheet has
	 * bytes.
	 */
	public String exportXLS() {
		logger.debug("Gerando exportação da lista de correspondências");
		reidratarEntidades();
		// Uses the row counts cached by the last loads of the two visao-1 tabs, so a search must
		// have run first.
		if (correspondenciasAndamento.count(null) == 0 &&
				correspondenciasEncerradas.count(null) == 0) {
			addFlashErrorMessage("growl",
					"Erro de exportação", "Não existem correspondências para exportar, efetue uma busca e tente novamente.");
			downloadFile = null;
			return "";
		}
		// Without a full date range, the first and last rows of each model that has rows are loaded
		// to find the span. Each load re-runs its query, pushes the client counter and replaces that
		// tab's minuta maps.
		if (filtroMBean.getDatInicial() == null || filtroMBean.getDatFinal() == null) {
			LocalDateTime minDate = null;
			LocalDateTime maxDate = null;
			// The first row's registration time is taken as the start of the span and the last
			// row's as its end; a span from hour 0 of day 1 to any time on day 400 exceeds 365
			// days and is rejected.
			for (LazyDataModelCorresp model : Arrays.asList(correspondenciasEncerradas, correspondenciasAndamento)) {
				int count = model.count(null);
				if (count == 0) {
					continue;
				}
				LocalDateTime first = model.load(0, 1, null, null).get(0).datHorCadastro();
				LocalDateTime last = model.load(count - 1, 1, null, null).get(0).datHorCadastro();
				minDate = minDate == null || first.isBefore(minDate) ? first : minDate;
				maxDate = maxDate == null || last.isAfter(maxDate) ? last : maxDate;
			}
			// Duration.toDays counts whole 24-hour periods, so 365 days and 23 hours gives 365 and
			// is accepted.
			long diffDays = Duration.between(minDate, maxDate).toDays();
			if (diffDays > 365) {
				addFlashErrorMessage("growl",
						"Erro de exportação",
						"Nenhum intervalo de datas foi selecionado e os resultados da consulta ultrapassam o limite de 1 ano. Ajuste o período e tente novamente.");
				downloadFile = null;
				return "";
			}
		}

		if (filtroMBean.getDatInicial() != null && filtroMBean.getDatFinal() != null) {
			// ChronoUnit.DAYS between two dates leaves out the end day, so a range exactly 365
			// days long passes and one of 366 days is rejected.
			long diffDays = ChronoUnit.DAYS.between(filtroMBean.getDatInicial(), filtroMBean.getDatFinal());
			if (diffDays > 365) {
				addFlashErrorMessage("growl",
						"Erro de exportação",
						"O intervalo selecionado ultrapassa o limite de exportação, máximo permitido de 1 ano. Ajuste as datas e tente novamente.");
				downloadFile = null;
				return "";
			}
		}

		byte[] bytes = null;
		// Same default company rule as the loads, applied to the shared filter.
		if (filtroMBean.getSelectedEmp() == null) {
			filtroMBean.setSelectedEmp(new ArrayList<Integer>());
		}
		if (filtroMBean.getSelectedEmp().isEmpty()) {
			filtroMBean.getSelectedEmp().add(idEmpresa);
		}
		List<Integer> listArea = new ArrayList<Integer>();
		if (filtroMBean.getSelectedArea() != null && !filtroMBean.getSelectedArea().isEmpty()) {
			for (Integer itemArea : filtroMBean.getSelectedArea()) {
				listArea.add(itemArea);
			}
		}
		// Parses "C:"/"A:" status entries like the loads, without the extra ENVIO_PROTOCOLO rule.
		List<Integer> statusCorresp = new ArrayList<Integer>();
		List<Integer> statusAprova = new ArrayList<Integer>();
		if (filtroMBean.getSelectedStatus() != null) {
			for (String itemStatus : filtroMBean.getSelectedStatus()) {
				String[] statAux = itemStatus.trim().split(":");
				Integer iteStatCorresp = TipoStatusCorrespondencia.ANDAMENTO.getCode();
				Integer iteStatAprova = null;
				if (statAux.length == 2) {
					if (statAux[0].equals("C")) {
						iteStatCorresp = Integer.valueOf(statAux[1]);
					} else if (statAux[0].equals("A")) {
						iteStatCorresp = TipoStatusCorrespondencia.ANDAMENTO.getCode();
						iteStatAprova = Integer.valueOf(statAux[1]);
					}
				}
				if (!statusCorresp.contains(iteStatCorresp)) {
					statusCorresp.add(iteStatCorresp);
				}
				if (!statusAprova.contains(iteStatAprova)) {
					statusAprova.add(iteStatAprova);
				}
			}
		}
		// The default is wrapped in a LinkedList because the list returned by Arrays.asList cannot
		// grow, and the four statuses below are always appended; with "C:x" selected, x can appear
		// twice.
		if (statusCorresp == null || statusCorresp.isEmpty()) {
			statusCorresp = new LinkedList<Integer>(Arrays.asList(
					TipoStatusCorrespondencia.ANDAMENTO.getCode()));
		}
		statusCorresp.add(TipoStatusCorrespondencia.ENCERRADO.getCode());
		statusCorresp.add(TipoStatusCorrespondencia.NAO_PROTOCOLADO.getCode());
		statusCorresp.add(TipoStatusCorrespondencia.PROTOCOLADO.getCode());
		statusCorresp.add(TipoStatusCorrespondencia.ENVIO_PROTOCOLO.getCode());
		Integer idObra = null;
		String webAppCtx = null;
		try {
			// A missing or failing URL setting leaves the context null; every exception is
			// swallowed here.
			webAppCtx = (String) coreService.getRefValueByName(null, TipoRefCode.URL_WEBAPP_CONTEXT);
		} catch (Exception ignored) {
		}
		// In visao 1 the sheet uses the in-progress and closed column preferences; every other
		// view uses the list preferences. Both fetch up to 100000 rows in one page with no sort.
		if (filtroMBean.getVisao().equals(1)) {
			Page<Correspondencia> correspPages = correspondenciaService.findCorrespondenciasFullText(
					filtroMBean.getSelectedEmp(), filtroMBean.getDescricao(), filtroMBean.getSelectedTipos(),
					filtroMBean.getClasseDocto(),
					listArea, filtroMBean.getProcesso(), filtroMBean.getIdPleito(),
					statusCorresp, statusAprova,
					filtroMBean.getDatInicial(), filtroMBean.getDatFinal(), null,
					filtroMBean.getTipoData(),
					filtroMBean.getNroCartaIdCorresp(), filtroMBean.getNomeUsuario(),
					null, null, null,
					filtroMBean.getIdsEntidade(), true, idObra, filtroMBean.getLicenca(),
					tipoUsuario, filtroMBean.getItemContrato(), filtroMBean.getNroDocumento(),
					filtroMBean.getProtocolo(), filtroMBean.getProtocoloInterno(),
					filtroMBean.getIdTema(), filtroMBean.getIdFornecedor(),
					filtroMBean.getIdsUsuariosCadastro(), filtroMBean.getIdsUsuariosProtocolo(), 0, 100000,
					null);
			ConsultaCorrespondenciaExcel excel = new ConsultaCorrespondenciaExcel(correspondenciaService);
			excel.setPrazoFatalVisivel(coreMBean.isPrazoFatalVisivel());
			bytes = excel.executeXLS(correspPages.getContent(), prefsAndamento, prefsEncerrado, configTelaMap, webAppCtx);
		} else {
			Page<Correspondencia> correspPages = correspondenciaService.findCorrespondenciasFullText(
					filtroMBean.getSelectedEmp(), filtroMBean.getDescricao(), filtroMBean.getSelectedTipos(),
					filtroMBean.getClasseDocto(),
					listArea, filtroMBean.getProcesso(), filtroMBean.getIdPleito(),
					statusCorresp, statusAprova,
					filtroMBean.getDatInicial(), filtroMBean.getDatFinal(), null,
					filtroMBean.getTipoData(),
					filtroMBean.getNroCartaIdCorresp(), filtroMBean.getNomeUsuario(),
					null, null, null,
					filtroMBean.getIdsEntidade(), true, idObra, filtroMBean.getLicenca(),
					tipoUsuario, filtroMBean.getItemContrato(),
					filtroMBean.getNroDocumento(),
					filtroMBean.getProtocolo(), filtroMBean.getProtocoloInterno(),
					filtroMBean.getIdTema(), filtroMBean.getIdFornecedor(),
					filtroMBean.getIdsUsuariosCadastro(), filtroMBean.getIdsUsuariosProtocolo(),
					0, 100000, null);
			ConsultaCorrespondenciaExcel excel = new ConsultaCorrespondenciaExcel(correspondenciaService);
			excel.setPrazoFatalVisivel(coreMBean.isPrazoFatalVisivel());
			bytes = excel.executeXLS(correspPages.getContent(), prefsLista, configTelaMap, webAppCtx);
		}
		// The file name uses the razão social of the logged company from empresas, giving
		// "Listagem de Correspondências - <razão social>.xlsx"; the lambda captures the byte
		// array, so each opened stream starts at the first byte.
		if (bytes != null && bytes.length > 0) {
			logger.debug("Escrevendo response stream");
			String empresa = null;
			for (Empresa itemEmpresa : empresas) {
				if (Objects.equals(itemEmpresa.getId(), idEmpresa)) {
					empresa = itemEmpresa.getRazaoSocial();
					break;
				}
			}
			byte[] dataBytes = bytes;
			downloadFile = DefaultStreamedContent.builder()
					.contentType("application/excel")
					.name(String.format("Listagem de Correspondências - %s.xlsx", empresa))
					.contentLength((long) dataBytes.length)
					.stream(() -> new ByteArrayInputStream(dataBytes))
					.build();
			return null;
		}
		return null;
	}

	/**
	 * Resets the filter, selects the logged company again, zeroes the two visao-1 row counts and
	 * reloads the "COR" document types, the same class initView loads.
	 */
	public void limpaFiltro() {
		this.filtroMBean.clean();
		selecionarEmpresaLogada();
		this.correspondenciasEncerradas.setRowCount(0);
		this.correspondenciasAndamento.setRowCount(0);
		this.filtroMBean.setTipo(cadastroService.findTiposDocumentosByClasse(idEmpresa, "COR"));
	}

	/**
	 * Clears the chosen types and reloads the type list for the class now selected in the filter.
	 */
	public void handleSelectTipo() {
		logger.debug("Inciando handleSelectEmpresa...");
		this.filtroMBean.setSelectedTipos(null);
		this.filtroMBean.setTiposCorrespondencia(cadastroService.findTiposDocumentosByClasse(idEmpresa,
				this.filtroMBean.getClasseDocto()));
	}

	public void handleSelectTipoExterno() {
		logger.debug("Inciando handleSelectTipoExterno...");
	}

	/**
	 * For each tab, the first saved record for the user holds names like "tipo;assunto;foo",
	 * mapped in that order to catalogue columns; "foo" matches nothing and is dropped, and an
	 * empty result means the whole catalogue.
	 */
	private void loadPreferencias() {
		List<UsuarioPreferencia> usrPref = coreService
				.findPreferenciasByTipo(coreMBean.getUsuario().getId(),
						"CONSULTA_CORRESPONDENCIA_PADRAO_ANDAMENTO",
						null);
		prefsAndamento = new ArrayList<>();
		if (usrPref != null && !usrPref.isEmpty() && usrPref.get(0).getPreferencia() != null
				&& !usrPref.get(0).getPreferencia().isEmpty()) {
			String[] prefRows = usrPref.get(0).getPreferencia().split(";");
			for (String prefItem : prefRows) {
				// Requires the catalogue to exist whenever a saved preference is present, so
				// createColumnsInfo must have run before this.
				for (DicionarioPropertyVO colInfo : columnsInfo) {
					if (colInfo.getName().equals(prefItem)) {
						prefsAndamento.add(colInfo);
					}
				}
			}
		}
		if (columnsInfo != null && prefsAndamento.isEmpty()) {
			for (DicionarioPropertyVO colInfo : columnsInfo) {
				prefsAndamento.add(colInfo);
			}
		}
		// The name array mirrors the resolved list in the same order, so the checkboxes show the
		// columns actually in use.
		int idxSel = 0;
		selPrefsAndamento = new String[prefsAndamento.size()];
		for (DicionarioPropertyVO selPref : prefsAndamento) {
			selPrefsAndamento[idxSel++] = selPref.getName();
		}
		usrPref = coreService
				.findPreferenciasByTipo(coreMBean.getUsuario().getId(),
						"CONSULTA_CORRESPONDENCIA_PADRAO_ENCERRADA",
						null);
		prefsEncerrado = new ArrayList<>();
		if (usrPref != null && !usrPref.isEmpty() && usrPref.get(0).getPreferencia() != null
				&& !usrPref.get(0).getPreferencia().isEmpty()) {
			String[] prefRows = usrPref.get(0).getPreferencia().split(";");
			for (String prefItem : prefRows) {
				for (DicionarioPropertyVO colInfo : columnsInfo) {
					if (colInfo.getName().equals(prefItem)) {
						prefsEncerrado.add(colInfo);
					}
				}
			}
		}
		if (columnsInfo != null && prefsEncerrado.isEmpty()) {
			for (DicionarioPropertyVO colInfo : columnsInfo) {
				prefsEncerrado.add(colInfo);
			}
		}
		selPrefsEncerrado = new String[prefsEncerrado.size()];
		idxSel = 0;
		for (DicionarioPropertyVO selPref : prefsEncerrado) {
			selPrefsEncerrado[idxSel++] = selPref.getName();
		}
		usrPref = coreService
				.findPreferenciasByTipo(coreMBean.getUsuario().getId(),
						"CONSULTA_CORRESPONDENCIA_PADRAO_LISTA",
						null);
		prefsLista = new ArrayList<>();
		if (usrPref != null && !usrPref.isEmpty() && usrPref.get(0).getPreferencia() != null
				&& !usrPref.get(0).getPreferencia().isEmpty()) {
			String[] prefRows = usrPref.get(0).getPreferencia().split(";");
			for (String prefItem : prefRows) {
				for (DicionarioPropertyVO colInfo : columnsInfo) {
					if (colInfo.getName().equals(prefItem)) {
						prefsLista.add(colInfo);
					}
				}
			}
		}
		if (columnsInfo != null && prefsLista.isEmpty()) {
			for (DicionarioPropertyVO colInfo : columnsInfo) {
				prefsLista.add(colInfo);
			}
		}
		selPrefsLista = new String[prefsLista.size()];
		idxSel = 0;
		for (DicionarioPropertyVO selPref : prefsLista) {
			selPrefsLista[idxSel++] = selPref.getName();
		}
	}

	public void handleSelectConfig() {
		logger.debug("Inciando handleSelectConfig...");
	}

	/**
	 * Joins the selection with ";" (["tipo","prazo"] gives "tipo;prazo"), saves it under the
	 * in-progress key for the logged company and user, then reloads all three tabs; an empty
	 * selection saves "", which loads back as every column.
	 */
	public void savePrefAndamento() {
		StringBuilder preferencia = new StringBuilder();
		for (String pref : selPrefsAndamento) {
			if (preferencia.length() > 0) {
				preferencia.append(";");
			}
			preferencia.append(pref);
		}
		coreService.savePreferencia(coreMBean.getEmpresaUser().getId().getIdEmpresa(),
				coreMBean.getUsuario().getId(),
				"CONSULTA_CORRESPONDENCIA_PADRAO_ANDAMENTO",
				"Padrão",
				preferencia.toString());
		loadPreferencias();
	}

	/**
	 * Same join-save-reload flow as savePrefAndamento, under the closed-tab key.
	 */
	public void savePrefEncerrado() {
		StringBuilder preferencia = new StringBuilder();
		for (String pref : selPrefsEncerrado) {
			if (preferencia.length() > 0) {
				preferencia.append(";");
			}
			preferencia.append(pref);
		}
		coreService.savePreferencia(coreMBean.getEmpresaUser().getId().getIdEmpresa(),
				coreMBean.getUsuario().getId(),
				"CONSULTA_CORRESPONDENCIA_PADRAO_ENCERRADA",
				"Padrão",
				preferencia.toString());
		loadPreferencias();
	}

	/**
	 * Same join-save-reload flow, under the list-tab key.
	 */
	public void savePrefLista() {
		StringBuilder preferencia = new StringBuilder();
		for (String pref : selPrefsLista) {
			if (preferencia.length() > 0) {
				preferencia.append(";");
			}
			preferencia.append(pref);
		}
		coreService.savePreferencia(coreMBean.getEmpresaUser().getId().getIdEmpresa(),
				coreMBean.getUsuario().getId(),
				"CONSULTA_CORRESPONDENCIA_PADRAO_LISTA",
				"Padrão",
				preferencia.toString());
		loadPreferencias();
	}

	/**
	 * Company-configured optional columns come first, in the fixed order of the checks below, and
	 * only when configured; the fixed catalogue follows, with labels resolved through
	 * getFieldLabel where they can be renamed.
	 */
	private void createColumnsInfo() {
		columnsInfo = new ArrayList<>();
		HashMap<String, DicionarioPropertyVO> mapPrefsEmp = new HashMap<String, DicionarioPropertyVO>();
		for (DicionarioPropertyVO prefEmp : preferenciasEmpresa) {
			mapPrefsEmp.put(prefEmp.getName(), prefEmp);
		}
		if (mapPrefsEmp.containsKey("anoReferencia")) {
			columnsInfo.add(mapPrefsEmp.get("anoReferencia"));
		}
		if (mapPrefsEmp.containsKey("mesReferencia")) {
			columnsInfo.add(mapPrefsEmp.get("mesReferencia"));
		}
		if (mapPrefsEmp.containsKey("responsavel")) {
			columnsInfo.add(mapPrefsEmp.get("responsavel"));
		}
		if (mapPrefsEmp.containsKey("datPrazoExterno")) {
			columnsInfo.add(mapPrefsEmp.get("datPrazoExterno"));
		}
		if (mapPrefsEmp.containsKey("datElaboracao")) {
			columnsInfo.add(mapPrefsEmp.get("datElaboracao"));
		}
		// The second argument is the name that preferences and hasColumn match, the third is the
		// header category that getColspan groups by, and the fourth is the tab group, "A", "E" or
		// null.
		columnsInfo.add(new DicionarioPropertyVO("Concessionária", "concessionaria", "Dados", null));
		columnsInfo.add(new DicionarioPropertyVO(getFieldLabel("area"), "area", "Dados", null));
		columnsInfo.add(new DicionarioPropertyVO(getFieldLabel("responsavelArea"), "responsavelArea", "Dados", null));
		columnsInfo.add(new DicionarioPropertyVO("Tipo", "tipo", "Dados", null));
		columnsInfo.add(new DicionarioPropertyVO("Subtipo", "subtipo", "Dados", null));
		columnsInfo.add(new DicionarioPropertyVO("Entidade", "entidade", "Dados", null));
		columnsInfo.add(new DicionarioPropertyVO("Entidade C/C", "entidade2", "Dados", null));
		columnsInfo.add(new DicionarioPropertyVO("Setor", "setor", "Dados", null));
		columnsInfo.add(new DicionarioPropertyVO(getFieldLabel("nroDocumento"), "nroDocumento", "Dados", null));
		columnsInfo.add(new DicionarioPropertyVO(getFieldLabel("nroProtocoloInterno"), "nroProtocoloInterno", "Dados", null));
		columnsInfo.add(new DicionarioPropertyVO("Pleito", "pleito", "Dados", null));
		columnsInfo.add(new DicionarioPropertyVO("Assunto", "assunto", "Dados", null));
		columnsInfo.add(new DicionarioPropertyVO("Data", "data", "Dados", null));
		columnsInfo.add(new DicionarioPropertyVO(getFieldLabel("nroProcesso"), "nroProcesso", "Dados", null));
		columnsInfo.add(new DicionarioPropertyVO(getFieldLabel("prazoOficio"), "prazoOficio", "Dados", null));
		columnsInfo.add(new DicionarioPropertyVO("Data Final Protocolo", "datFinalProtocolo", "Dados", null));
		columnsInfo.add(new DicionarioPropertyVO("Item Contrato", "obra", "Dados", null));
		columnsInfo.add(new DicionarioPropertyVO("Licença", "licenca", "Dados", null));
		columnsInfo.add(new DicionarioPropertyVO("Condicionante", "condicionante", "Dados", null));
		columnsInfo.add(new DicionarioPropertyVO("Postagem", "envioProtocolo", "Dados", null));
		columnsInfo.add(new DicionarioPropertyVO("Status Corresp.", "statusDesc", "Dados", null));
		columnsInfo.add(new DicionarioPropertyVO("Status Aprovação", "statusAprovacaoDesc", "Dados", "A"));
		columnsInfo.add(new DicionarioPropertyVO(getFieldLabel("responsavelResposta"), "responsavelResposta", "Dados",
				null));
		// The two-argument getFieldLabel falls back to the given text when no configured label
		// exists, so this column reads "Nº carta resposta" unless the company renamed it.
		columnsInfo.add(new DicionarioPropertyVO(getFieldLabel("nroMinuta", "Nº carta resposta"), "nroMinuta", "Dados",
				null));
		columnsInfo.add(new DicionarioPropertyVO("Prazo", "prazo", "Dados", null));
		columnsInfo.add(new DicionarioPropertyVO("Prioridade", "prioridade", "Dados", "A"));
		columnsInfo.add(new DicionarioPropertyVO("Data Resposta", "datResposta", "Resposta", "E"));
		columnsInfo.add(new DicionarioPropertyVO("Data Inserção Minuta", "dataInsercaoMinuta", "Resposta", null));
		columnsInfo.add(new DicionarioPropertyVO("Nº Protocolo", "nroProtocolo", "Resposta", "E"));
		columnsInfo.add(
				new DicionarioPropertyVO(getFieldLabel("nroCarta", "Nº carta protocolo"), "nroCarta", "Resposta", null));
		columnsInfo.add(new DicionarioPropertyVO("Data Encerramento", "datHorEncerramento", "Resposta", "E"));
		columnsInfo.add(new DicionarioPropertyVO("Data Envio Concessionária", "datEnvioConcessionaria", "Envio", "E"));
		columnsInfo.add(new DicionarioPropertyVO("Via", "nroVia", "Envio", "E"));
		columnsInfo.add(
				new DicionarioPropertyVO(getFieldLabel("descricaoHistorico"), "descricaoHistorico", "OBS", null));
		columnsInfo.add(new DicionarioPropertyVO("Observação", "observacao", "OBS", null));
		columnsInfo.add(new DicionarioPropertyVO("Observação resposta", "observacaoResposta", "OBS", null));
	}

	/**
	 * Loads the interface configuration of this page for the correspondence module; only its "ALL"
	 * entry is used by this bean.
	 */
	private void createConfigInterface() {
		String pageName = "consultaCorrespondencias";
		configTelaMap = coreService.findConfiguracaoInterfaceByFluxo(
				TipoModulo.CORRESPONDENCIAS, idEmpresa, pageName);
	}

	/**
	 * With no preferences for the tab every column counts as shown; otherwise the column must be
	 * among the tab's preferences and absent from the "ALL" ignore list, both compared
	 * case-insensitively. Codes other than "E" and "L" use the in-progress list.
	 */
	public Boolean hasColumn(String coluna, String tipo) {
		if (coluna == null || coluna.isEmpty() || tipo == null || tipo.isEmpty()) {
			return false;
		}
		List<DicionarioPropertyVO> prefs = prefsAndamento;
		if (tipo.equals("E")) {
			prefs = prefsEncerrado;
		}
		if (tipo.equals("L")) {
			prefs = prefsLista;
		}
		if (prefs != null && !prefs.isEmpty()) {
			boolean colFound = false;
			if (prefs != null) {
				for (DicionarioPropertyVO itemDic : prefs) {
					if (itemDic.getName().equalsIgnoreCase(coluna)) {
						colFound = true;
						break;
					}
				}
			}
			if (colFound && configTelaMap != null) {
				String classe = "ALL";
				ConfiguracaoInterfaceVO configTela = configTelaMap.get(classe);
				if (configTela != null && configTela.getIgnoreFields() != null) {
					for (String fieldName : configTela.getIgnoreFields()) {
						if (fieldName.equalsIgnoreCase(coluna)) {
							colFound = false;
							break;
						}
					}
				}
			}
			return colFound;
		}
		return true;
	}

	/**
	 * Counts, for each ";"-separated part, the tab's preferences whose name contains it:
	 * "dat;prazo" against datResposta, datHorEncerramento, prazo and prazoOficio gives 2 + 2 = 4.
	 */
	public Integer hasColumns(String coluna, String tipo) {
		if (coluna == null || coluna.isEmpty()) {
			return 0;
		}
		List<DicionarioPropertyVO> prefs = prefsAndamento;
		if (tipo.equals("E")) {
			prefs = prefsEncerrado;
		}
		if (tipo.equals("L")) {
			prefs = prefsLista;
		}
		if (prefs != null && !prefs.isEmpty()) {
			int colspan = 0;
			for (String col : coluna.split(";")) {
				for (DicionarioPropertyVO pref : prefs) {
					if (pref.getName().contains(col)) {
						colspan++;
					}
				}
			}
			return colspan;
		}
		return 0;
	}

	/**
	 * Counts catalogue columns of a category that the tab can show, once for each matching
	 * selected name, or all eligible ones when nothing is selected; for "Resposta" on tab "A" only
	 * dataInsercaoMinuta and nroCarta qualify, and a selection holding just nroCarta gives 1.
	 */
	public Integer getColspan(String category, String tipo) {
		if (category == null) {
			return 0;
		}
		if (columnsInfo == null) {
			return 0;
		}
		String[] selPrefs = null;
		if (tipo.equals("A")) {
			selPrefs = selPrefsAndamento;
		} else if (tipo.equals("E")) {
			selPrefs = selPrefsEncerrado;
		} else if (tipo.equals("L")) {
			selPrefs = selPrefsLista;
		}
		int count = 0;
		for (DicionarioPropertyVO colInfo : columnsInfo) {
			if (colInfo.getCategory() != null && colInfo.getCategory().equalsIgnoreCase(category)) {
				// The list tab ignores groups; the other tabs take ungrouped columns and those of
				// their own group.
				if (tipo.equals("L") || colInfo.getGroup() == null || colInfo.getGroup().equals(tipo)) {
					if (selPrefs != null && selPrefs.length > 0) {
						for (String selCol : selPrefs) {
							if (selCol.equals(colInfo.getName())) {
								count++;
							}
						}
					} else {
						count++;
					}
				}
			}
		}
		return count;
	}

	/**
	 * Searches the distinct non-null selected companies, or the logged company when none, keeps
	 * the results in entidades, and returns id/name pairs; on failure it shows an error and
	 * returns null.
	 */
	public List<KeyValue> completeEntidade(String searchToken) {
		try {
			List<KeyValue> keys = new ArrayList<KeyValue>();
			List<Integer> empresasFiltro = this.filtroMBean != null ? this.filtroMBean.getSelectedEmp() : null;
			ArrayList<Integer> empresas = new ArrayList<Integer>();
			if (empresasFiltro != null) {
				for (Integer idEmp : empresasFiltro) {
					if (idEmp != null && !empresas.contains(idEmp)) {
						empresas.add(idEmp);
					}
				}
			}
			if (empresas.isEmpty()) {
				empresas.add(coreMBean.getEmpresaUser().getEmpresa().getId());
			}
			entidades = cadastroService.findEntidadesByEmpresas(empresas, searchToken);
			for (EntidadeDTO ent : entidades) {
				keys.add(new KeyValue(ent.getId(), ent.getNome()));
			}
			return keys;
		} catch (BusinessException bizExc) {
			addErrorMessage(null, "Erro buscando empresa", bizExc);
			logger.error("bizExc", bizExc);
		}
		return null;
	}

	/**
	 * Selected entities can come back holding only ids; if any lacks a name, the whole list is
	 * rebuilt from the database by id, unknown ids are kept as they were, and null entries or keys
	 * are dropped.
	 */
	private void reidratarEntidades() {
		List<KeyValue> selecionadas = this.filtroMBean.getLovEntidades();
		if (selecionadas == null || selecionadas.isEmpty()) {
			return;
		}
		boolean faltaNome = false;
		for (KeyValue kv : selecionadas) {
			if (kv != null && kv.getValue() == null) {
				faltaNome = true;
				break;
			}
		}
		if (!faltaNome) {
			return;
		}
		ArrayList<KeyValue> reidratadas = new ArrayList<KeyValue>();
		for (KeyValue kv : selecionadas) {
			if (kv == null || kv.getKey() == null) {
				continue;
			}
			Entidade ent = cadastroService.getEntidadeById(Integer.valueOf(kv.getKey().toString()));
			if (ent != null) {
				reidratadas.add(new KeyValue(ent.getId(), ent.getNome()));
			} else {
				reidratadas.add(kv);
			}
		}
		this.filtroMBean.setLovEntidades(reidratadas);
	}

	/**
	 * Only structures with a PEP number are offered, labeled "number - description" or "number -
	 * N/A" when the description is missing; returns null after showing an error on failure.
	 */
	public List<KeyValue> completeObra(String searchToken) {
		try {
			List<KeyValue> keys = new ArrayList<KeyValue>();
			Integer idEmpresa = null;
			idEmpresa = coreMBean.getEmpresaUser().getId().getIdEmpresa();
			obras = cadastroService.findEstruturasPer(idEmpresa, null, searchToken);
			if (obras != null) {
				for (EstruturaPer estr : obras) {
					if (estr.getNroElementoPep() != null) {
						if (estr.getDescricaoElementoPep() != null) {
							keys.add(new KeyValue(estr.getId().getIdEstrutura(),
									String.format("%s - %s", estr.getNroElementoPep(),
											estr.getDescricaoElementoPep())));
						} else {
							keys.add(new KeyValue(estr.getId().getIdEstrutura(),
									String.format("%s - N/A", estr.getNroElementoPep())));
						}
					}
				}
			}
			return keys;
		} catch (BusinessException bizExc) {
			addErrorMessage(null, "Erro buscando obra", bizExc);
			logger.error("bizExc", bizExc);
		}
		return null;
	}

	/**
	 * Returns the license numbers found by findLicencas for the logged company; on failure it
	 * shows an error and returns null.
	 */
	public List<String> completeLicenca(String searchToken) {
		try {
			List<String> keys = new ArrayList<String>();
			List<Integer> idEmpresa = new ArrayList<Integer>();
			idEmpresa.add(coreMBean.getEmpresaUser().getId().getIdEmpresa());
			licencas = licencaService.findLicencas(idEmpresa, null, null, null, null, null, null, null, null, null);
			if (licencas != null) {
				for (Licenca lic : licencas) {
					keys.add(lic.getNroLicenca());
				}
			}
			return keys;
		} catch (BusinessException bizExc) {
			addErrorMessage(null, "Erro buscando licença", bizExc);
			logger.error("bizExc", bizExc);
		}
		return null;
	}

	/**
	 * Each active advanced criterion raises the counter by one, so priority and user name set give
	 * 2; with none active the count is left as it was.
	 */
	public void saveFiltros() {
		reidratarEntidades();
		int idx = 1;
		if (filtroMBean.getSelectedPrioridade() != null && !filtroMBean.getSelectedPrioridade().isEmpty()) {
			filtroMBean.setCountFiltro(idx++);
		}
		if (filtroMBean.getIdPleito() != null) {
			filtroMBean.setCountFiltro(idx++);
		}
		if (filtroMBean.getLicenca() != null) {
			filtroMBean.setCountFiltro(idx++);
		}
		if (filtroMBean.getItemContrato() != null) {
			filtroMBean.setCountFiltro(idx++);
		}
		if (filtroMBean.getPrazoInicial() != null || filtroMBean.getPrazoFinal() != null) {
			filtroMBean.setCountFiltro(idx++);
		}
		if (filtroMBean.getNomeUsuario() != null) {
			filtroMBean.setCountFiltro(idx++);
		}
	}

	/**
	 * Removes the row only when no links are found; otherwise vinculosExclusao holds them for the
	 * screen to show.
	 */
	public void removeReferenciaLista() {
		if (!carregaVinculosExclusao(correspLista.id().getIdEmpresa(), correspLista.id().getIdCorrespondencia())) {
			removeCorrespondenciaLista();
		}
	}

	/**
	 * Same link check before removal, for the in-progress selection.
	 */
	public void removeReferenciaAndamento() {
		if (!carregaVinculosExclusao(correspAndamento.id().getIdEmpresa(), correspAndamento.id().getIdCorrespondencia())) {
			removeCorrespondenciaAndamento();
		}
	}

	/**
	 * Same link check before removal, for the closed-tab selection.
	 */
	public void removeReferenciaProtocolado() {
		if (!carregaVinculosExclusao(correspEncerrada.id().getIdEmpresa(), correspEncerrada.id().getIdCorrespondencia())) {
			removeCorrespondenciaProtocolado();
		}
	}

	/**
	 * Cross references count in both directions: when this correspondence owns the row, the other
	 * side is the referenced one, otherwise the owner; the result is true when any link of either
	 * kind was found.
	 */
	private boolean carregaVinculosExclusao(Integer idEmpresa, Integer idCorrespondencia) {
		isReferencia = false;
		vinculosExclusao = new ArrayList<>();
		List<CorrespondenciaReferencia> referencias = correspondenciaService.findReferenciasCruzadas(idEmpresa,
				idCorrespondencia);
		if (referencias != null) {
			for (CorrespondenciaReferencia referencia : referencias) {
				boolean propria = referencia.getId().getIdCorrespondencia().equals(idCorrespondencia);
				Integer idOutra = propria ? referencia.getIdCorrespReferencia()
						: referencia.getId().getIdCorrespondencia();
				Correspondencia outra = propria ? referencia.getReferencia()
						: referencia.getCorrespondencia();
				vinculosExclusao.add(new VinculoExclusaoVO(
						"Referência cruzada",
						"Correspondência " + identificaCorrespondencia(outra, idOutra),
						linkCorrespondencia(idEmpresa, idOutra)));
			}
		}
		List<CorrespondenciaRelacao> vinculos = correspondenciaService.findVinculosCruzados(idEmpresa,
				idCorrespondencia);
		// Relations owned by this correspondence describe its own link; relations owned by another
		// one are listed as that one pointing here.
		if (vinculos != null) {
			for (CorrespondenciaRelacao vinculo : vinculos) {
				if (vinculo.getId().getIdCorrespondencia().equals(idCorrespondencia)) {
					vinculosExclusao.add(new VinculoExclusaoVO(
							vinculo.getTipoDesc(),
							descreveVinculo(vinculo),
							vinculo.getHRefLink()));
				} else {
					Integer idOutra = vinculo.getId().getIdCorrespondencia();
					vinculosExclusao.add(new VinculoExclusaoVO(
							"Vínculo de outra correspondência",
							"Correspondência " + identificaCorrespondencia(vinculo.getCorrespondencia(), idOutra)
									+ " aponta para esta",
							linkCorrespondencia(idEmpresa, idOutra)));
				}
			}
		}
		isReferencia = !vinculosExclusao.isEmpty();
		return isReferencia;
	}

	/**
	 * Shows the minuta number when it is non-blank, otherwise the id.
	 */
	private String identificaCorrespondencia(Correspondencia corresp, Integer idCorrespondencia) {
		if (corresp == null || corresp.getNroMinuta() == null || corresp.getNroMinuta().isBlank()) {
			return String.valueOf(idCorrespondencia);
		}
		return corresp.getNroMinuta();
	}

	/**
	 * Joins the non-blank document number and description with " - ", so "123" and "Aditivo" give
	 * "123 - Aditivo"; with neither present it falls back to the type description.
	 */
	private String descreveVinculo(CorrespondenciaRelacao vinculo) {
		ArrayList<String> partes = new ArrayList<>();
		if (vinculo.getNroDocumento() != null && !vinculo.getNroDocumento().isBlank()) {
			partes.add(vinculo.getNroDocumento());
		}
		if (vinculo.getDescricao() != null && !vinculo.getDescricao().isBlank()) {
			partes.add(vinculo.getDescricao());
		}
		return partes.isEmpty() ? vinculo.getTipoDesc() : String.join(" - ", partes);
	}

	/**
	 * Always builds the internal edit page path, whatever kind of user is logged in.
	 */
	private String linkCorrespondencia(Integer idEmpresa, Integer idCorrespondencia) {
		if (idCorrespondencia == null) {
			return null;
		}
		return "/pages/correspondencias/correspondenciaEdit.faces?faces-redirect=true&idEmpresa=%d&idCorrespondencia=%d"
				.formatted(idEmpresa, idCorrespondencia);
	}

	/**
	 * With listEmp set, the companies' configurations are merged by field name and later companies
	 * overwrite earlier ones; the resulting order follows the map's values, and columnsInfoEmpresa
	 * is the fallback when nothing is configured.
	 */
	private void loadPreferenciasEmpresa() {
		logger.debug("Load Preferências Empresa...");
		Map<String, DicionarioPropertyVO> usrPref = new HashMap<String, DicionarioPropertyVO>();
		if (listEmp != null) {
			for (Integer emp : listEmp) {
				Map<String, DicionarioPropertyVO> configData = coreService.findConfiguracaoCampos(emp,
						TipoModulo.CORRESPONDENCIAS);
				if (configData != null) {
					usrPref.putAll(configData);
				}
			}
		} else {
			usrPref = coreService.findConfiguracaoCampos(coreMBean.getEmpresaUser().getEmpresa().getId(),
					TipoModulo.CORRESPONDENCIAS);
		}
		preferenciasEmpresa = new ArrayList<DicionarioPropertyVO>();
		if (usrPref != null && !usrPref.isEmpty()) {
			for (DicionarioPropertyVO prefInfo : usrPref.values()) {
				preferenciasEmpresa.add(prefInfo);
			}
		} else if (columnsInfoEmpresa != null) {
			for (DicionarioPropertyVO colInfo : columnsInfoEmpresa) {
				preferenciasEmpresa.add(colInfo);
			}
		}
		int idxSel = 0;
		selPrefsEmpresa = new String[preferenciasEmpresa.size()];
		for (DicionarioPropertyVO selPref : preferenciasEmpresa) {
			selPrefsEmpresa[idxSel++] = selPref.getName();
		}
	}

	/**
	 * The last company entry with a matching name gives the label, then an "ALL" rename overrides
	 * it, and the field name itself is the fallback; with no company preferences it returns null
	 * without checking renames.
	 */
	public String getFieldLabel(String fieldName) {
		if (fieldName == null || fieldName.isEmpty()) {
			return null;
		}
		if (preferenciasEmpresa == null || preferenciasEmpresa.isEmpty()) {
			return null;
		}
		String label = null;
		for (DicionarioPropertyVO itemDic : preferenciasEmpresa) {
			if (itemDic.getName().equalsIgnoreCase(fieldName)) {
				label = itemDic.getLabel();
			}
		}
		if (configTelaMap != null) {
			String classe = "ALL";
			ConfiguracaoInterfaceVO configTela = configTelaMap.get(classe);
			if (configTela != null && configTela.getRenameFields() != null) {
				for (KeyValue item : configTela.getRenameFields()) {
					if (item.getKey().toString().equalsIgnoreCase(fieldName)) {
						label = item.getValue();
					}
				}
			}
		}
		if (label != null) {
			return label;
		}
		return fieldName;
	}

	/**
	 * A label equal to the field name is treated as missing: with no configuration for "nroMinuta"
	 * the one-argument call returns "nroMinuta", so the given default is used.
	 */
	public String getFieldLabel(String fieldName, String labelPadrao) {
		String label = getFieldLabel(fieldName);
		if (label != null && !label.equals(fieldName)) {
			return label;
		}
		return labelPadrao;
	}

	/**
	 * Clears the cleared flag so the models load again, empties the download selection, restores
	 * entity names, and stores the filter in the HTTP session under "filtroCorresp"; the tables
	 * reload when the page updates them.
	 */
	public void search() {
		logger.debug("Executando search()...");
		if (filtroMBean == null) {
			filtroMBean = new FiltroCorrespondenciaVO();
		}
		filtroMBean.setCleared(false);
		selecaoDocumentos.limpar();
		reidratarEntidades();
		HttpSession session = (HttpSession) getFacesCtx().getExternalContext().getSession(false);
		session.setAttribute("filtroCorresp", filtroMBean);
	}

	/**
	 * True when the "ALL" configuration lists a mask for the field, matched case-insensitively.
	 */
	public Boolean isMasked(String fieldName) {
		if (configTelaMap == null) {
			return false;
		}
		String classe = "ALL";
		ConfiguracaoInterfaceVO configTela = configTelaMap.get(classe);
		if (configTela != null && configTela.getMaskFields() != null) {
			for (KeyValue item : configTela.getMaskFields()) {
				if (item.getKey().toString().equalsIgnoreCase(fieldName)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returns the mask format of the first matching "ALL" entry, or null when there is none.
	 */
	public String getMaskFmt(String fieldName) {
		if (configTelaMap == null) {
			return null;
		}
		String classe = "ALL";
		ConfiguracaoInterfaceVO configTela = configTelaMap.get(classe);
		if (configTela != null && configTela.getMaskFields() != null) {
			for (KeyValue item : configTela.getMaskFields()) {
				if (item.getKey().toString().equalsIgnoreCase(fieldName)) {
					return item.getValue();
				}
			}
		}
		return null;
	}

	/**
	 * Matches all three key parts against each row's id; any null argument gives null.
	 */
	static CorrespondenciaAnexo localizarAnexo(Iterable<CorrespondenciaAnexo> pagina,
			Integer idEmpresa, Integer idCorrespondencia, Integer sequencia) {
		if (pagina == null || idEmpresa == null || idCorrespondencia == null || sequencia == null) {
			return null;
		}
		for (CorrespondenciaAnexo item : pagina) {
			CorrespondenciaAnexoPK id = item.getId();
			if (idEmpresa.equals(id.getIdEmpresa()) &&
					idCorrespondencia.equals(id.getIdCorrespondencia()) &&
					sequencia.equals(id.getSequencia())) {
				return item;
			}
		}
		return null;
	}

	/**
	 * Searches only the rows of the page the model loaded last.
	 */
	static CorrespondenciaAnexo localizarNaPagina(LazyDataModelCorrespAnexo model,
			Integer idEmpresa, Integer idCorrespondencia, Integer sequencia) {
		if (model == null) {
			return null;
		}
		return localizarAnexo(model.getWrappedData(), idEmpresa, idCorrespondencia, sequencia);
	}

	/**
	 * Trims before parsing, so " 12 " gives 12, while "12a" or null gives null.
	 */
	static Integer parseIntOuNulo(String valor) {
		if (valor == null) {
			return null;
		}
		try {
			return Integer.valueOf(valor.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * Returns the lookup result to the client as the ajax callback parameter "encontrado".
	 */
	public void viewUploadedFileAnexo() {
		boolean encontrado = localizarAnexoClicado();
		PrimeFaces.current().ajax().addCallbackParam("encontrado", encontrado);
	}

	/*
	 * Localiza, na página carregada, o anexo indicado pelos parâmetros da
	 * requisição e registra o histórico de visualização.
	 */
	private boolean localizarAnexoClicado() {
		// The selection is cleared first, so a failed lookup does not leave the previous
		// attachment in place; without a sequence or a type it returns false with no message.
		Map<String, String> params = getFacesCtx().getExternalContext().getRequestParameterMap();
		Integer seqArquivo = parseIntOuNulo(params.get("seqArquivo"));
		String tipoAnexo = null;
		if (params.containsKey("tipoAnexo")) {
			tipoAnexo = params.get("tipoAnexo");
		}
		Integer idEmpresaArq = parseIntOuNulo(params.get("idEmpresaArq"));
		Integer idCorrespArq = parseIntOuNulo(params.get("idCorrespArq"));
		logger.debug("Visualizando anexo upload, params={}", params);
		correspAnexo = null;
		if (seqArquivo == null || tipoAnexo == null) {
			return false;
		}
		// Only a loaded, non-empty attachment page is searched; anywhere else the lookup ends in
		// the error below.
		if (correspondenciasAnexos != null && correspondenciasAnexos.getRowCount() != 0) {
			correspAnexo = localizarNaPagina(correspondenciasAnexos, idEmpresaArq, idCorrespArq, seqArquivo);
		}
		if (correspAnexo != null) {
			// The row takes the type sent with the request, which also decides the history text.
			if (tipoAnexo != null && !correspAnexo.getTipoAnexo().equals(tipoAnexo)) {
				correspAnexo.setTipoAnexo(tipoAnexo);
			}
			addHistoricoView(tipoAnexo != null ? tipoAnexo : correspAnexo.getTipoAnexo(),
					correspAnexo.getCorrespondencia());
			return true;
		}
		addErrorMessage(null, "Anexo", "Impossível encontrar anexo do arquivo");
		return false;
	}

	/**
	 * Types outside the six listed ones leave the description null, and the history entry is still
	 * created.
	 */
	private void addHistoricoView(String tipoAnexo, Correspondencia correspondencia) {
		if (tipoAnexo == null || tipoAnexo.isEmpty()) {
			return;
		}
		String descricaoHistorico = null;
		if (tipoAnexo.equals(TipoAnexoCorrespondencia.TIPO_CARTA_RESPOSTA.getCode())) {
			descricaoHistorico = "Anexo da minuta visualizado";
		} else if (tipoAnexo.equals(TipoAnexoCorrespondencia.TIPO_ANEXO.getCode())) {
			descricaoHistorico = "Anexo visualizado";
		} else if (tipoAnexo.equals(TipoAnexoCorrespondencia.TIPO_CARTA_RESPOSTA_RESPONSAVEL.getCode())) {
			descricaoHistorico = "Anexo da minuta visualizado";
		} else if (tipoAnexo.equals(TipoAnexoCorrespondencia.TIPO_OFICIO.getCode())) {
			descricaoHistorico = "Anexo do ofício visualizado";
		} else if (tipoAnexo.equals(TipoAnexoCorrespondencia.TIPO_DOCUMENTO.getCode())) {
			descricaoHistorico = "Anexo documento visualizado";
		} else if (tipoAnexo.equals(TipoAnexoCorrespondencia.TIPO_CARTA_PROTOCOLO.getCode())) {
			descricaoHistorico = "Carta protocolo visualizada";
		}
		correspondenciaService
				.criarHistorico(correspondencia.getId().getIdEmpresa(),
						correspondencia.getId().getIdCorrespondencia(),
						descricaoHistorico, null, coreMBean.getUsuario().getId());
	}

	/**
	 * Display label for each attachment type code; an unknown code gives null.
	 */
	public String getTipoAnexo(String tipoAnexo) {
		if (tipoAnexo.equals(TipoAnexoCorrespondencia.TIPO_OFICIO.getCode())) {
			return "Ofício";
		}
		if (tipoAnexo.equals(TipoAnexoCorrespondencia.TIPO_DOCUMENTO.getCode())) {
			return "Documento";
		}
		if (tipoAnexo.equals(TipoAnexoCorrespondencia.TIPO_CARTA_RESPOSTA.getCode())) {
			return "Minuta resposta";
		}
		if (tipoAnexo.equals(TipoAnexoCorrespondencia.TIPO_CARTA_RESPOSTA_RESPONSAVEL.getCode())) {
			return "Minuta responsável";
		}
		if (tipoAnexo.equals(TipoAnexoCorrespondencia.TIPO_ASSINATURA_DIGITAL.getCode())) {
			return "Assinatura digital";
		}
		if (tipoAnexo.equals(TipoAnexoCorrespondencia.TIPO_CARTA_ASSINADA.getCode())) {
			return "Minuta assinada";
		}
		if (tipoAnexo.equals(TipoAnexoCorrespondencia.TIPO_CARTA_PROTOCOLO.getCode())) {
			return "Carta protocolo";
		}
		if (tipoAnexo.equals(TipoAnexoCorrespondencia.TIPO_ANEXO.getCode())) {
			return "Anexos";
		}
		if (tipoAnexo.equals(TipoAnexoCorrespondencia.TIPO_ASSINATURA_SG1.getCode())) {
			return "Assinatura Digital";
		}
		if (tipoAnexo.equals(TipoAnexoCorrespondencia.TIPO_ASSINATURA_SG2.getCode())) {
			return "Assinatura Digital - 2";
		}
		return null;
	}

	/**
	 * Rows without an area are not counted.
	 */
	static void contarArea(List<KeyValue> areasPrazo, Integer idArea) {
		if (idArea != null) {
			contar(areasPrazo, idArea);
		}
	}

	/**
	 * A null prazo is not counted, even though load treats it as 0 for the overdue check.
	 */
	static void contarDia(List<KeyValue> diasPrazo, Integer prazo) {
		if (prazo != null) {
			contar(diasPrazo, prazo);
		}
	}

	/**
	 * Increments the entry whose key equals the given key, or appends (key, 1); the panels'
	 * text-keyed total entries are appended only after counting, so every key seen here is an
	 * Integer.
	 */
	private static void contar(List<KeyValue> lista, Integer chave) {
		KeyValue existente = null;
		for (KeyValue itemKey : lista) {
			if (chave.equals((Integer) itemKey.getKey())) {
				existente = itemKey;
			}
		}
		if (existente == null) {
			lista.add(new KeyValue(chave, Integer.valueOf(1)));
		} else {
			existente.setValue(((Integer) existente.getRawValue()) + 1);
		}
	}

}
