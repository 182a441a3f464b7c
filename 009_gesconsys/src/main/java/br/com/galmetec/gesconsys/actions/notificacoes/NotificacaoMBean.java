/*
 * Backs the notification create and edit page. It holds the notification being worked on and every
 * list that the page's combos, tables and dialogs read, and it turns user events into calls to the
 * notification, registry, correspondence, security and document services. initNew or initEdit
 * checks the company and the permissions, then refreshView loads the stored notification by
 * company and id and calls fill methods for areas, status, sectors, plans, attachments and
 * history. Selection handlers call each other in chains (type, entity, sector, category,
 * responsible), reading and overwriting shared fields instead of returning values. save computes
 * the penalty value and persists it; for a new record it also stores a pending upload and sends an
 * alert mail, then redirects back to the edit page.
 */
package br.com.galmetec.gesconsys.actions.notificacoes;

import br.com.galmetec.gesconsys.actions.core.BaseMBean;
import br.com.galmetec.gesconsys.actions.core.CoreMBean;
import br.com.galmetec.gesconsys.actions.correspondencia.CadastraEntidadeMBean;
import br.com.galmetec.gesconsys.beans.core.BloqueioModulo;
import br.com.galmetec.gesconsys.beans.core.DicionarioPropertyVO;
import br.com.galmetec.gesconsys.beans.core.IndiceReajuste;
import br.com.galmetec.gesconsys.beans.core.KeyValue;
import br.com.galmetec.gesconsys.beans.core.TipoModulo;
import br.com.galmetec.gesconsys.beans.correspondencia.Correspondencia;
import br.com.galmetec.gesconsys.beans.ged.Anexo;
import br.com.galmetec.gesconsys.beans.geral.Empresa;
import br.com.galmetec.gesconsys.beans.geral.EmpresaArea;
import br.com.galmetec.gesconsys.beans.geral.Entidade;
import br.com.galmetec.gesconsys.beans.geral.EstruturaPer;
import br.com.galmetec.gesconsys.beans.geral.Rodovia;
import br.com.galmetec.gesconsys.beans.geral.SetorEntidade;
import br.com.galmetec.gesconsys.beans.geral.SetorEntidadeResponsavel;
import br.com.galmetec.gesconsys.beans.geral.Trecho;
import br.com.galmetec.gesconsys.beans.geral.TrechoEquipe;
import br.com.galmetec.gesconsys.beans.notificacao.NotificacaoCorrespondencia;
import br.com.galmetec.gesconsys.beans.notificacao.NotificacaoHistorico;
import br.com.galmetec.gesconsys.beans.notificacao.NotificacaoPlanoAcao;
import br.com.galmetec.gesconsys.beans.notificacao.TipoAnexoNotificacao;
import br.com.galmetec.gesconsys.beans.notificacao.TipoStatusNotificacao;
import br.com.galmetec.gesconsys.beans.notificacoes.Notificacao;
import br.com.galmetec.gesconsys.beans.notificacoes.NotificacaoClasse;
import br.com.galmetec.gesconsys.beans.notificacoes.NotificacaoGrupo;
import br.com.galmetec.gesconsys.beans.notificacoes.NotificacaoNivel;
import br.com.galmetec.gesconsys.beans.notificacoes.NotificacaoPK;
import br.com.galmetec.gesconsys.beans.notificacoes.NotificacaoStatus;
import br.com.galmetec.gesconsys.beans.notificacoes.NotificacaoStatusProcesso;
import br.com.galmetec.gesconsys.beans.notificacoes.NotificacaoSubClasse;
import br.com.galmetec.gesconsys.beans.seguranca.Usuario;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioArea;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioEmpresa;
import br.com.galmetec.gesconsys.beans.shared.NotificacaoAnexo;
import br.com.galmetec.gesconsys.beans.shared.NotificacaoRodovia;
import br.com.galmetec.gesconsys.beans.shared.PrioridadePlanoAcao;
import br.com.galmetec.gesconsys.beans.shared.StatusPlanoAcao;
import br.com.galmetec.gesconsys.beans.shared.TipoDocumento;
import br.com.galmetec.gesconsys.beans.shared.TipoPlanoAcao;
import br.com.galmetec.gesconsys.business.CoreService;
import br.com.galmetec.gesconsys.business.services.CadastroService;
import br.com.galmetec.gesconsys.business.services.CorrespondenciaService;
import br.com.galmetec.gesconsys.business.services.NotificacaoService;
import br.com.galmetec.gesconsys.business.services.SegurancaService;
import br.com.galmetec.gesconsys.dto.geral.EntidadeDTO;
import br.com.galmetec.gesconsys.exceptions.BusinessException;
import br.com.galmetec.gesconsys.faces.models.ExclusaoLote;
import br.com.galmetec.gesconsys.ged.business.GedService;
import br.com.galmetec.gesconsys.reports.notificacoes.TermoRegistroOcorrenciaExcel;
import br.com.galmetec.gesconsys.utils.io.SelecaoAnexos;
import br.com.galmetec.gesconsys.utils.io.UploadedFileInfo;

import jakarta.annotation.PostConstruct;
import jakarta.faces.context.ExternalContext;
import jakarta.faces.view.ViewScoped;
import jakarta.servlet.http.HttpServletRequest;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.primefaces.event.FileUploadEvent;
import org.primefaces.model.DefaultStreamedContent;
import org.primefaces.model.StreamedContent;
import org.primefaces.model.file.UploadedFile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Message, redirect, permission-check, faces-context and client-IP helpers used throughout
 * (addErrorMessage, redirect, hasAuthorization, getIPExterno, getFacesCtx) are inherited rather
 * than defined in this class.
 */
@Component("notificacaoMBean")
@ViewScoped
public class NotificacaoMBean extends BaseMBean implements Serializable {

	private static final long serialVersionUID = -1722194061991435239L;
	
	private Logger logger = LoggerFactory.getLogger(NotificacaoMBean.class);
	
	@Autowired
	private CoreService coreService;
	
	@Autowired
	private CadastroService cadastroService;
	
	@Autowired
	private CorrespondenciaService correspondenciaService;
	
	@Autowired
	private NotificacaoService notificacaoService;
	
	@Autowired
	private GedService gedService;
	
	/**
	 * coreMBean supplies the logged user, that user's companies, permission map, areas, session id
	 * and main page; almost every handler reads at least one of these.
	 */
	@Autowired
	private CoreMBean coreMBean;
	
	/**
	 * cadastroEntidadeMB drives the new-entity dialog; saveEntidade delegates the actual save to
	 * it and then selects the result here.
	 */
	@Autowired
	private CadastraEntidadeMBean cadastroEntidadeMB;
	
	@Autowired
	private SegurancaService segurancaService;
	
	/* Todos os atributos para o objeto Notificacao */
	private Notificacao notificacao;
	
	/* JSF properties para CRUD */
	private List<NotificacaoCorrespondencia> correspondencias;
	/**
	 * Correspondence link picked in the table; deleteCorrespondencia reads its correspondence id
	 * and company from here.
	 */
	private NotificacaoCorrespondencia notificacaoCorrespondencia;
	/**
	 * Holds documents only: fillAnexos drops before and after photos, which are kept per road row
	 * in anexosInfo instead.
	 */
	private List<NotificacaoAnexo> anexos;
	/**
	 * Two independent selections, one for the documents table and one for the photo gallery, so
	 * marking rows in one never marks them in the other; the photo selection is cleared whenever
	 * the gallery is reloaded.
	 */
	private final SelecaoAnexos selecaoAnexos = new SelecaoAnexos();
	private final SelecaoAnexos selecaoFotos  = new SelecaoAnexos();
	private NotificacaoAnexo anexo;
	private List<NotificacaoPlanoAcao> planosAcao;
	private NotificacaoPlanoAcao planoAcao;
	/**
	 * Rebuilt by fillHistoricos after each change the service records, such as an area or sector
	 * change, a correspondence removal or a road row deletion.
	 */
	private List<NotificacaoHistorico> historicoAtividades;
	/**
	 * Company id from the request. When it is absent, the init methods fall back to the logged
	 * user's company, and refreshView copies it from a loaded notification.
	 */
	private Integer idEmpresa;
	private Integer idNotificacao;
	private Boolean locked;
	
	private List<Empresa> empresas;		
	
	/**
	 * Company entity matching idEmpresa, reloaded whenever handleSelectEmpresa switches company.
	 */
	private Empresa empresaNotificacao;

	private List<EmpresaArea> areas;
	/**
	 * Distinct sector categories of the selected entity, rebuilt by fillSetores or appended to by
	 * initSetoresEntidade; initNew and initEdit create it before refreshView so that
	 * initSetoresEntidade can add to it.
	 */
	private List<String> categorias;
	/**
	 * Selected category; handleSelectCategoria filters setoresCache by it into setores.
	 */
	private String categoria;
	private List<IndiceReajuste> indicesReajuste;
	private List<EntidadeDTO> entidades;
	private List<SetorEntidade> setores;
	/**
	 * All sectors of the selected entity; the setores combo is always a filtered view of this
	 * list.
	 */
	private List<SetorEntidade> setoresCache;
	private List<SetorEntidadeResponsavel> responsaveisSetor;
	
	/**
	 * Autocomplete value whose key is the contract item's structure id; save copies that key into
	 * the notification.
	 */
	private KeyValue lovItemContrato;
	private List<EstruturaPer> itensContrato;
	private EstruturaPer itemContrato;
	private String filtroContrato;
	/**
	 * Client id of the component the page should focus next, set after several selections.
	 */
	private String actualFocus;
	/**
	 * When set, cancel returns to the main page instead of the notification list.
	 */
	private String origin;	
	private List<Usuario> responsaveisArea;
	private List<Usuario> responsaveisAreaPlano;
	private String filtroEntidades;	
	/**
	 * Last filter text actually sent to the entity search; handleSearchEntidades skips the query
	 * while the filter text is unchanged.
	 */
	private String debounceFilter;
	
	private EntidadeDTO entidade;
	/**
	 * Entity autocomplete value keyed by entity id; save copies its key into idEntidade.
	 */
	private KeyValue lovEntidade;
	private List<NotificacaoGrupo> grupos;
	private List<NotificacaoNivel> niveis;
	private List<NotificacaoStatus> statusNotificacao;
	private List<NotificacaoClasse> classes;
	private List<NotificacaoSubClasse> subClasses;
	private List<NotificacaoStatusProcesso> statusProcesso;
	/**
	 * Status chosen in the correspondence dialog and passed unchanged to the association call.
	 */
	private Integer idStatusNotificacao;	
	/**
	 * Describes the pending upload: save reads its name, content type and length, while the bytes
	 * come from the temp file named on uploadTemp.
	 */
	private StreamedContent streamedContent;
	
	private List<TipoDocumento> tiposNotificacoes;
	/**
	 * Every document type of the company, loaded by refreshView; the class, parent and child type
	 * lists are all filtered from it, so refreshView must run before those handlers.
	 */
	private List<TipoDocumento> tiposNotificacoesCache;
	/**
	 * Children and grandchildren of the selected parent type, rebuilt by handleSelectTipoNotif.
	 */
	private List<TipoDocumento> tiposNotificacoesFilho;
	private String classe;
	/**
	 * Descriptions shown for a stored notification's type: for a type with a parent, the parent's
	 * description goes here and the type's own into tipoNotificacaoFilho.
	 */
	private String tipoNotificacaoPai;
	private String tipoNotificacaoFilho;
	private Integer idTipoNotificacaoPai;
	private Integer idTipoNotificacaoFilho;
	private List<StatusPlanoAcao> statusPlano;
	private List<PrioridadePlanoAcao> prioridadesPlano;
	private List<TipoPlanoAcao> tiposPlano;
	/**
	 * File held for a notification that has no id yet; save stores it once the new id exists.
	 */
	private NotificacaoAnexo uploadTemp;
	private List<DicionarioPropertyVO> preferencias;
	/**
	 * Same entries as preferencias, held as an array.
	 */
	private DicionarioPropertyVO[] selPrefs;
	private List<Correspondencia> selecaoCorresp;
	private String filtroCorresp;
	private Correspondencia correspondencia;
	/**
	 * Road and segment rows of the notification; rodoviaNotificacao is the selected row that the
	 * photo uploads and the gallery work against.
	 */
	private List<NotificacaoRodovia> rodoviasNotificacao;
	private NotificacaoRodovia rodoviaNotificacao;
	private List<Rodovia> rodoviasSearch;
	private String filtroRodovia;
	private List<Trecho> trechos;
	private Rodovia rodovia;
	private Trecho trecho;
	private Integer idRodovia;
	private List<TrechoEquipe> equipes;
	/**
	 * Photos of the selected road row for the current tipoAnexo, rebuilt by prepareFotosAntesInfo
	 * or prepareFotosDepoisInfo.
	 */
	private List<NotificacaoAnexo> anexosInfo;
	/**
	 * Photo type code currently shown (before or after); the upload handlers stamp it on each new
	 * photo.
	 */
	private String tipoAnexo;
	/**
	 * Excel download built by exportXLS; stays at its previous value when the export produced no
	 * bytes.
	 */
	private StreamedContent downloadFile;
	/**
	 * Autocomplete value keyed by user id; save copies its key into idResponsavelAtendimento.
	 */
	private KeyValue lovResponsavelAtendimento;
	private String filtroUsuarios;
	private Usuario usuario;
	private List<Usuario> usuarios;
	/**
	 * Area id to responsible users, loaded once by prepareResponsavel and filtered in memory by
	 * handleSearchUsuarios without further service calls.
	 */
	private Map<Integer, List<Usuario>> responsaveisAreaCache;
	/**
	 * Area ids ticked in the responsible dialog; handleSearchUsuarios gathers users from exactly
	 * these areas.
	 */
	private List<Integer> areasSelecionadas;
	private List<EmpresaArea> areasResponsaveis;
	
	public NotificacaoMBean() {}
	
	public Notificacao getNotificacao() {
		return notificacao;
	}
	
	public void setNotificacao(Notificacao notificacao) {
		this.notificacao = notificacao;
	}

	public List<NotificacaoCorrespondencia> getCorrespondencias() {
		return correspondencias;
	}
	
	public NotificacaoCorrespondencia getNotificacaoCorrespondencia() {
		return notificacaoCorrespondencia;
	}
	
	public void setNotificacaoCorrespondencia(NotificacaoCorrespondencia notificacaoCorrespondencia) {
		this.notificacaoCorrespondencia = notificacaoCorrespondencia;
	}
	
	public List<NotificacaoAnexo> getAnexos() {
		return anexos;
	}

	public SelecaoAnexos getSelecaoAnexos() {
		return selecaoAnexos;
	}

	public SelecaoAnexos getSelecaoFotos() {
		return selecaoFotos;
	}

	/**
	 * Lista de anexos baixáveis para os controles de download em lote.
	 */
	public List<Anexo> getAnexosDownload() {
		// Computed from anexos on every call, so it reflects rows added or deleted without keeping
		// separate state.
		return SelecaoAnexos.baixaveis(anexos, NotificacaoAnexo::getAnexo);
	}

	/**
	 * Lista de fotos baixáveis para os controles de download em lote.
	 */
	public List<Anexo> getFotosDownload() {
		// Same as getAnexosDownload but for the photos of the selected road row in anexosInfo.
		return SelecaoAnexos.baixaveis(anexosInfo, NotificacaoAnexo::getAnexo);
	}

	public NotificacaoAnexo getAnexo() {
		return anexo;
	}
	
	public void setAnexo(NotificacaoAnexo anexo) {
		this.anexo = anexo;
	}

	public List<NotificacaoHistorico> getHistoricoAtividades() {
		return historicoAtividades;
	}

	public NotificacaoPlanoAcao getPlanoAcao() {
		return planoAcao;
	}

	public void setPlanoAcao(NotificacaoPlanoAcao planoAcao) {
		this.planoAcao = planoAcao;
	}

	public List<NotificacaoPlanoAcao> getPlanosAcao() {
		return planosAcao;
	}

	public Integer getIdEmpresa() {
		return idEmpresa;
	}

	public void setIdEmpresa(Integer idEmpresa) {
		this.idEmpresa = idEmpresa;
	}

	public Integer getIdNotificacao() {
		return idNotificacao;
	}

	public void setIdNotificacao(Integer idNotificacao) {
		this.idNotificacao = idNotificacao;
	}

	public Boolean getLocked() {
		return locked;
	}

	public List<Empresa> getEmpresas() {
		return empresas;
	}

	public Empresa getEmpresaNotificacao() {
		return empresaNotificacao;
	}

	public void setEmpresaNotificacao(Empresa empresaNotificacao) {
		this.empresaNotificacao = empresaNotificacao;
	}

	public KeyValue getLovItemContrato() {
		return lovItemContrato;
	}

	public void setLovItemContrato(KeyValue lovItemContrato) {
		this.lovItemContrato = lovItemContrato;
	}

	public EstruturaPer getItemContrato() {
		return itemContrato;
	}

	public void setItemContrato(EstruturaPer itemContrato) {
		this.itemContrato = itemContrato;
	}

	public String getFiltroContrato() {
		return filtroContrato;
	}

	public void setFiltroContrato(String filtroContrato) {
		this.filtroContrato = filtroContrato;
	}

	public String getActualFocus() {
		return actualFocus;
	}

	public void setActualFocus(String actualFocus) {
		this.actualFocus = actualFocus;
	}

	public List<EmpresaArea> getAreas() {
		return areas;
	}

	public List<String> getCategorias() {
		return categorias;
	}

	public String getCategoria() {
		return categoria;
	}

	public void setCategoria(String categoria) {
		this.categoria = categoria;
	}

	public List<IndiceReajuste> getIndicesReajuste() {
		return indicesReajuste;
	}
	
	public List<EntidadeDTO> getEntidades() {
		return entidades;
	}

	public List<SetorEntidade> getSetores() {
		return setores;
	}

	public List<SetorEntidade> getSetoresCache() {
		return setoresCache;
	}

	public List<SetorEntidadeResponsavel> getResponsaveisSetor() {
		return responsaveisSetor;
	}
	
	public List<EstruturaPer> getItensContrato() {
		return itensContrato;
	}

	public List<Usuario> getResponsaveisArea() {
		return responsaveisArea;
	}

	public List<Usuario> getResponsaveisAreaPlano() {
		return responsaveisAreaPlano;
	}
	
	public String getFiltroEntidades() {
		return filtroEntidades;
	}

	public void setFiltroEntidades(String filtroEntidades) {
		this.filtroEntidades = filtroEntidades;
	}

	public String getDebounceFilter() {
		return debounceFilter;
	}

	public void setDebounceFilter(String debounceFilter) {
		this.debounceFilter = debounceFilter;
	}

	public EntidadeDTO getEntidade() {
		return entidade;
	}

	public void setEntidade(EntidadeDTO entidade) {
		this.entidade = entidade;
	}

	public KeyValue getLovEntidade() {
		return lovEntidade;
	}

	public void setLovEntidade(KeyValue lovEntidade) {
		this.lovEntidade = lovEntidade;
	}

	public List<NotificacaoGrupo> getGrupos() {
		return grupos;
	}

	public List<NotificacaoNivel> getNiveis() {
		return niveis;
	}

	public List<NotificacaoStatus> getStatusNotificacao() {
		return statusNotificacao;
	}

	public Integer getIdStatusNotificacao() {
		return idStatusNotificacao;
	}

	public void setIdStatusNotificacao(Integer idStatusNotificacao) {
		this.idStatusNotificacao = idStatusNotificacao;
	}

	public List<NotificacaoClasse> getClasses() {
		return classes;
	}

	public List<NotificacaoSubClasse> getSubClasses() {
		return subClasses;
	}

	public List<NotificacaoStatusProcesso> getStatusProcesso() {
		return statusProcesso;
	}	

	public StreamedContent getStreamedContent() {
		return streamedContent;
	}

	public void setStreamedContent(StreamedContent streamedContent) {
		this.streamedContent = streamedContent;
	}

	public List<StatusPlanoAcao> getStatusPlano() {
		return statusPlano;
	}

	public List<PrioridadePlanoAcao> getPrioridadesPlano() {
		return prioridadesPlano;
	}

	public List<TipoPlanoAcao> getTiposPlano() {
		return tiposPlano;
	}	
	
	public NotificacaoAnexo getUploadTemp() {
		return uploadTemp;
	}

	public void setUploadTemp(NotificacaoAnexo uploadTemp) {
		this.uploadTemp = uploadTemp;
	}

	public List<TipoDocumento> getTiposNotificacoes() {
		return tiposNotificacoes;
	}

	public List<TipoDocumento> getTiposNotificacoesCache() {
		return tiposNotificacoesCache;
	}

	public List<TipoDocumento> getTiposNotificacoesFilho() {
		return tiposNotificacoesFilho;
	}

	public String getTipoNotificacaoFilho() {
		return tipoNotificacaoFilho;
	}	
	
	public String getTipoNotificacaoPai() {
		return tipoNotificacaoPai;
	}

	public Integer getIdTipoNotificacaoPai() {
		return idTipoNotificacaoPai;
	}
	

	public void setIdTipoNotificacaoPai(Integer idTipoNotificacaoPai) {
		this.idTipoNotificacaoPai = idTipoNotificacaoPai;
	}

	public Integer getIdTipoNotificacaoFilho() {
		return idTipoNotificacaoFilho;
	}

	public void setIdTipoNotificacaoFilho(Integer idTipoNotificacaoFilho) {
		this.idTipoNotificacaoFilho = idTipoNotificacaoFilho;
	}

	public CadastraEntidadeMBean getCadastroEntidadeMB() {
		return cadastroEntidadeMB;
	}
	
	public String getClasse() {
		return classe;
	}

	public void setClasse(String classe) {
		this.classe = classe;
	}

	public List<Correspondencia> getSelecaoCorresp() {
		return selecaoCorresp;
	}

	public String getFiltroCorresp() {
		return filtroCorresp;
	}

	public void setFiltroCorresp(String filtroCorresp) {
		this.filtroCorresp = filtroCorresp;
	}

	public Correspondencia getCorrespondencia() {
		return correspondencia;
	}

	public void setCorrespondencia(Correspondencia correspondencia) {
		this.correspondencia = correspondencia;
	}
	
	public List<NotificacaoRodovia> getRodoviasNotificacao() {
		return rodoviasNotificacao;
	}

	public void setRodoviasNotificacao(List<NotificacaoRodovia> rodoviasNotificacao) {
		this.rodoviasNotificacao = rodoviasNotificacao;
	}

	public NotificacaoRodovia getRodoviaNotificacao() {
		return rodoviaNotificacao;
	}

	public void setRodoviaNotificacao(NotificacaoRodovia rodoviaNotificacao) {
		this.rodoviaNotificacao = rodoviaNotificacao;
	}

	public List<Rodovia> getRodoviasSearch() {
		return rodoviasSearch;
	}

	public void setRodoviasSearch(List<Rodovia> rodoviasSearch) {
		this.rodoviasSearch = rodoviasSearch;
	}

	public String getFiltroRodovia() {
		return filtroRodovia;
	}

	public void setFiltroRodovia(String filtroRodovia) {
		this.filtroRodovia = filtroRodovia;
	}

	public List<Trecho> getTrechos() {
		return trechos;
	}

	public void setTrechos(List<Trecho> trechos) {
		this.trechos = trechos;
	}

	public Rodovia getRodovia() {
		return rodovia;
	}

	public void setRodovia(Rodovia rodovia) {
		this.rodovia = rodovia;
	}

	public Trecho getTrecho() {
		return trecho;
	}

	public void setTrecho(Trecho trecho) {
		this.trecho = trecho;
	}

	public Integer getIdRodovia() {
		return idRodovia;
	}

	public void setIdRodovia(Integer idRodovia) {
		this.idRodovia = idRodovia;
	}

	public List<TrechoEquipe> getEquipes() {
		return equipes;
	}

	public void setEquipes(List<TrechoEquipe> equipes) {
		this.equipes = equipes;
	}

	public List<NotificacaoAnexo> getAnexosInfo() {
		return anexosInfo;
	}

	public void setAnexosInfo(List<NotificacaoAnexo> anexosInfo) {
		this.anexosInfo = anexosInfo;
	}

	public String getTipoAnexo() {
		return tipoAnexo;
	}
	

	public StreamedContent getDownloadFile() {
		return downloadFile;
	}	
	
	public void setDownloadFile(StreamedContent downloadFile) {
		this.downloadFile = downloadFile;
	}

	public KeyValue getLovResponsavelAtendimento() {
		return lovResponsavelAtendimento;
	}

	public void setLovResponsavelAtendimento(KeyValue lovResponsavelAtendimento) {
		this.lovResponsavelAtendimento = lovResponsavelAtendimento;
	}

	public String getFiltroUsuarios() {
		return filtroUsuarios;
	}

	public void setFiltroUsuarios(String filtroUsuarios) {
		this.filtroUsuarios = filtroUsuarios;
	}

	public Usuario getUsuario() {
		return usuario;
	}

	public void setUsuario(Usuario usuario) {
		this.usuario = usuario;
	}

	public List<Usuario> getUsuarios() {
		return usuarios;
	}

	public void setUsuarios(List<Usuario> usuarios) {
		this.usuarios = usuarios;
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
	
	public Map<Integer, List<Usuario>> getResponsaveisAreaCache() {
		return responsaveisAreaCache;
	}
	
	public void setResponsaveisAreaCache(Map<Integer, List<Usuario>> responsaveisAreaCache) {
		this.responsaveisAreaCache = responsaveisAreaCache;
	}

	public void setResponsaveisArea(List<Usuario> responsaveisArea) {
		this.responsaveisArea = responsaveisArea;
	}
	
	@PostConstruct
	public void init() {
		// Only logs; loading is done by initNew or initEdit, which rely on request values such as
		// idEmpresa and idNotificacao already being set on the bean.
		logger.debug("Iniciando NotificacaoMBean...");		
	}	
	
	/**
	 * Metodo initNew(): Responsavel por preparar o ambiente para inclusao de uma nova notificação
	 * 		Seta todos os atributos iniciais e do combo
	 */
	public void initNew() {
		logger.debug("initNew...");
		try {
			// Without an idEmpresa request value, the logged user's current company is used.
			if (this.idEmpresa == null) {
				this.idEmpresa = coreMBean.getEmpresaUser().getEmpresa().getId();
			}
			
			// The company must be one of the user's companies; otherwise the user is sent to the
			// main page, with a flash message so that it survives the redirect.
			Boolean validaEmpresa = false;
			for(UsuarioEmpresa userEmp : coreMBean.getEmpresasUser()) {				
				if (userEmp.getEmpresa().getId().equals(this.idEmpresa)) {
					validaEmpresa = true;
					break;
				}
			}			
			
			if (!validaEmpresa) {
				redirect(coreMBean.getMainPage());
				addFlashErrorMessage(null, "Empresa", "Erro de informações na empresa.");
				return;
			}			
			
			// Loaded before the permission check, so these fields are filled even when the check
			// below refuses access.
			empresas = coreService.findEmpresas(null, null);
			empresaNotificacao = coreService.getEmpresaById(idEmpresa);
			categorias = new ArrayList<String>();
			
			// On refusal nothing else is prepared and no Notificacao is created; hasAuthorization
			// handles the user-facing response.
			if (!hasAuthorization(coreMBean, "INCLUIR_NOTIFICACAO", true)) {
				return;
			}
			
			// Reference year and month of a new notification come from the server's current date.
			LocalDate calData = LocalDate.now();
			notificacao = new Notificacao();
			notificacao.setAnoReferencia(calData.getYear());
			notificacao.setMesReferencia(calData.getMonthValue());
			
			// refreshView runs with no idNotificacao here, so it only loads the adjustment indices
			// and tiposNotificacoesCache before returning; fillStatus then builds the status list.
			fillAreas();
			refreshView();	
			fillStatus();
			
			grupos = notificacaoService.findGrupos(idEmpresa, null);
			niveis = notificacaoService.findNiveis(idEmpresa, null);
			classes = notificacaoService.findNotificacoesClasse(idEmpresa, null);
			statusProcesso = notificacaoService.findNotificacoesStatusProcesso(idEmpresa, null);
			// classe is still null for a new notification, so this leaves tiposNotificacoes empty
			// and does not preselect a type.
			handleSelectClasse();
		} catch (BusinessException ejbExc) {
			logger.error("BizExc", ejbExc);
			addErrorMessage(null, "Erro buscando", ejbExc);
		}
	}

	public void initEdit() {
		logger.debug("initEdit...");
		try {
			if (this.idEmpresa == null) {
				this.idEmpresa = coreMBean.getEmpresaUser().getEmpresa().getId();
			}
			
			// Editing needs the notification id; without it the user is sent back to the main
			// page.
			if (this.idNotificacao == null) {
				redirect(coreMBean.getMainPage());
				addFlashErrorMessage(null, "Parâmetros", "ID da notificação não informado.");
				return;
			}
			
			// Same company membership check as initNew.
			Boolean validaEmpresa = false;
			for(UsuarioEmpresa userEmp : coreMBean.getEmpresasUser()) {				
				if (userEmp.getEmpresa().getId().equals(this.idEmpresa)) {
					validaEmpresa = true;
					break;
				}
			}			
			
			if (!validaEmpresa) {
				redirect(coreMBean.getMainPage());
				addFlashErrorMessage(null, "Empresa", "Erro de informações na empresa.");
				return;
			}
			
			empresas = coreService.findEmpresas(null, null);
			empresaNotificacao = coreService.getEmpresaById(idEmpresa);
			categorias = new ArrayList<String>();			
						
			// Either ALTERAR_NOTIFICACAO or VISUALIZAR_NOTIFICACAO grants entry. The redirect is
			// built from the request context path plus the main page rather than through the
			// inherited redirect helper.
			if (!coreMBean.getPermissoesAcesso().containsKey("ALTERAR_NOTIFICACAO") && !coreMBean.getPermissoesAcesso().containsKey("VISUALIZAR_NOTIFICACAO")) {
				addFlashErrorMessage(null, "Permissão", String.format("Não há permissão para acessar o módulo ('Notificações')."));
				try {
					ExternalContext ectx = getFacesCtx().getExternalContext();
					HttpServletRequest req = (HttpServletRequest) ectx.getRequest();
					ectx.redirect(req.getContextPath() + coreMBean.getMainPage());
				} catch (IOException ioExc) {
					logger.error("IOExc", ioExc);
					addErrorMessage(null, "Erro acessando", ioExc.getMessage());
				}
				return;
			}
			
			// refreshView loads the notification and all of its lists; when the service finds
			// nothing, notificacao becomes null and the check below stops the setup.
			refreshView();
			
			if (notificacao == null) {
				return;
			}
			actualFocus = ":notificaEditForm:tabCarta:nroDocumento";
			// The alteration timestamp is set when the page loads, so a later save carries this
			// value unless it is changed in the meantime.
			notificacao.setDatHorAlteracao(LocalDateTime.now());
			createColumnsConfig();
		} catch (BusinessException ejbExc) {
			logger.error("BizExc", ejbExc);
			addErrorMessage(null, "Erro buscando", ejbExc);
		}
	}
	
	private void createColumnsConfig() {
		logger.debug("Criando colunas de configuração...");
		
		// Uses the notification's company when its key has one, otherwise the bean's company, and
		// exposes the same entries both as a list and as an array. A null map from the service
		// yields an empty list and a zero-length array.
		Map<String, DicionarioPropertyVO> usrPref;
		
		if (this.notificacao != null && this.notificacao.getId().getIdEmpresa() != null) {
			usrPref = coreService.findConfiguracaoCampos(this.notificacao.getId().getIdEmpresa(),
					TipoModulo.NOTIFICACOES);
		} else {
			usrPref = coreService.findConfiguracaoCampos(this.idEmpresa,
					TipoModulo.NOTIFICACOES);
		}
		
		preferencias = new ArrayList<>();
		
		if (usrPref != null) {
			for (DicionarioPropertyVO prefIte : usrPref.values()) {
				preferencias.add(prefIte);
			}
		}
		
		selPrefs = new DicionarioPropertyVO[preferencias.size()];
		preferencias.toArray(selPrefs);
	}
	
	/**
	 * Método privado fillAnexos(): Responsavel por carregar a lista de anexos vinculados à notificação.
	 */
	private void fillAnexos() {
		if (notificacao == null) {
			return;
		}
		try {
			// anexos is replaced before the service call, so on an error the table shows an empty
			// list rather than stale rows. Rows whose type is the before or after photo code are
			// skipped; every other type is kept.
			List<NotificacaoAnexo> anexosCache = new ArrayList<NotificacaoAnexo>();
			this.anexos = new ArrayList<>();
			anexosCache = notificacaoService.findAnexos(notificacao.getId().getIdEmpresa(),
					notificacao.getId().getIdNotificacao());
			for (NotificacaoAnexo anx : anexosCache) {
				if (!anx.getTipoAnexo().equals(TipoAnexoNotificacao.TIPO_FOTO_ANTES.getCode()) 
						&& !anx.getTipoAnexo().equals(TipoAnexoNotificacao.TIPO_FOTO_DEPOIS.getCode())) {
					this.anexos.add(anx);
				}
			}
			
		} catch (BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			addErrorMessage(null, "Anexos", bizExc.getMessage());
		}
	}
	
	
	private void fillHistoricos() {
		if (notificacao == null) {
			return;
		}
		try {
			// Reloads both the correspondence links and the activity history, which is why
			// handlers call it right after each change the service records.
			Integer idEmpresa = notificacao.getId().getIdEmpresa();
			this.correspondencias = notificacaoService.findCorrespondenciasByNotificacao(idEmpresa,
					notificacao.getId().getIdNotificacao());
			this.historicoAtividades = notificacaoService.findHistoricos(idEmpresa,
					notificacao.getId().getIdNotificacao());
		} catch (BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			addErrorMessage(null, "Históricos", bizExc.getMessage());
		}
	}
	
	/**
	 * Método privado fillPlanosAcao(): Responsavel por carregar a lista de plano de ação vinculados à notificação.
	 */
	private void fillPlanosAcao() {
		if (notificacao == null) {
			return;
		}
		try {
			// Replaces planosAcao on success and leaves the previous list in place on an error.
			this.planosAcao = this.notificacaoService.findPlanosAcao(notificacao.getId().getIdEmpresa(),
					notificacao.getId().getIdNotificacao());
		} catch (BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			addErrorMessage(null, "Planos de Ação", bizExc.getMessage());
		}
	}
	
	/**
	 * Método publico handleSearchCorrespondencias(): Responsavel por pesquisar correspondencias para a associação 
	 */
	public void handleSearchCorrespondencias() {
		logger.debug("handleSearchCorrespondencias...");
		// Cleared first so that a failed search leaves no stale results. The search is limited to
		// the notification's company and passes only the free-text filter, with the other criteria
		// left null.
		this.selecaoCorresp = null;		
		try {
			List<Integer> empresas = new ArrayList<>();
			empresas.add(this.notificacao.getId().getIdEmpresa());
			this.selecaoCorresp = correspondenciaService.findCorrespondencias(empresas, filtroCorresp, null,
					null, null, null, null, null, null, null,
					null, null, null, null, null, null, null,
					false, null, null, null, null, null);
		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Erro buscando correspondências", bizExc);
		}
	}
	
	/**
	 * Método publico handleSearchEntidades(): Responsavel por pesquisar entidades para a associação 
	 */
	public void handleSearchEntidades() {
		// Queries only when the filter differs from the last query. For example, the first call
		// with "ab" queries because debounceFilter is null, a repeat with "ab" does nothing, and
		// "abc" queries again. A null filter after a query with text still differs and triggers a
		// new query.
		if (this.debounceFilter == null || !this.debounceFilter.equals(this.filtroEntidades)) {
			logger.debug("Iterando entidades, via cache...");
			this.debounceFilter = this.filtroEntidades;
			this.entidades = cadastroService.findEntidadesByEmpresa(this.idEmpresa, this.filtroEntidades);
			logger.debug("Found entidades.size={}", this.entidades.size());
		}
	}

	/**
	 * Método privado handleAddEntidade(): Responsavel por carregar o setor padrão da entidade da notificação
	 */
	private void handleAddEntidade() {
		logger.debug("handleAddEntidade...");
		if (notificacao.getEntidade() == null) {
			return;
		}
		
		// Works from the entity object held on the notification. When that entity has a default
		// sector, the sector is selected, its sigla becomes the category, the sector combo and its
		// responsibles are reloaded, and the sector's default responsible is preselected.
		// categoria and idSetor must be set before the two handler calls, because both read them.
		Entidade entidade = notificacao.getEntidade();
		
		if (entidade.getIdSetorPadrao() != null) {
			this.notificacao.setIdSetor(entidade.getIdSetorPadrao());
			
			try {
				SetorEntidade setor = cadastroService.getSetorEntidade(entidade.getIdSetorPadrao());
				if (setor != null) {
					this.categoria = setor.getSigla();
					handleSelectCategoria();
					handleSelectSetor();
					
					if (setor.getIdResponsavelPadrao() != null) {
						this.notificacao.setIdResponsavelSetor(setor.getIdResponsavelPadrao());
					}
				}
			} catch (BusinessException bizExc) {
				logger.error("BizExc", bizExc);
				addErrorMessage(null, "Erro buscando SetorEntidade", bizExc);
			}
		}
	}
	
	/**
	 * Método publico handleSelectArea(): Responsavel por setar a área padrão para o alerta
	 */	
	public void handleSelectArea() {
		logger.debug("handleSelectArea...");
		// Candidate responsibles are rebuilt first, so the combo matches the new area even for a
		// notification not yet saved.
		internalHandleSelectArea();
		try {
			// Only a stored notification is persisted at once. The area's default responsible is
			// copied in and saved through internalHandleSelectResponsavelArea, and the history is
			// then reloaded to show both changes.
			if (notificacao.getId().getIdNotificacao() != null) {
				notificacaoService.saveArea(notificacao,
						coreMBean.getUsuario().getId());
				
				EmpresaArea area = null;
				for (EmpresaArea areaItem : this.areas) {
					if (areaItem.getId().equals(notificacao.getIdArea())) {
						area = areaItem;
						break;
					}
				}
				
				if (area != null) {
					if (area.getIdResponsavel() != null) {
						this.notificacao.setIdResponsavelArea(area.getIdResponsavel());
					}
					internalHandleSelectResponsavelArea();
				}
				fillHistoricos();
			}
			
			// For a new notification nothing is saved here; focus moves to the responsible combo
			// instead.
			if (this.notificacao.getId().getIdNotificacao() == null) {
				this.actualFocus = ":notificaEditForm:idRespArea";
			}
		} catch (BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			addErrorMessage(null, "Área", bizExc.getMessage());
		}
	}
	
	/**
	 * Método publico internalHandleSelectArea(): Responsavel por carregar os candidatos a responsável da área selecionada
	 */
	public void internalHandleSelectArea() {
		// With no area, the previous candidate list is left as it was. Otherwise the area is
		// looked up in the loaded areas list, and an id missing from that list yields an empty
		// candidate list.
		if (this.notificacao.getIdArea() == null) {
			addErrorMessage(null, "Erro", "Área não informada/selecionada.");
			return;
		}
		try {
			EmpresaArea area = null;
			for (EmpresaArea areaItem : this.areas) {
				if (areaItem.getId().equals(notificacao.getIdArea())) {
					area = areaItem;
					break;
				}
			}
			this.responsaveisArea = new ArrayList<>();
			if (area != null) {
				this.responsaveisArea.addAll(cadastroService.findCandidatosResponsavelArea(area));
			}
		} catch (BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			addErrorMessage(null, "Responsáveis Área", bizExc.getMessage());
		}
	}
	
	/**
	 * Método publico handleSelectAreaPlano(): Responsavel por setar a área padrão para o alerta
	 */
	public void handleSelectAreaPlano() {
		logger.debug("handleSelectAreaPlano...");
		// After the internal step, the list is rebuilt from the plan's own area. That area's
		// responsible becomes the plan's default and is added with the substitute, so an area with
		// neither leaves the combo empty.
		internalHandleSelectAreaPlano();
		try {
			EmpresaArea area = null;
			for (EmpresaArea areaItem : this.areas) {
				if (areaItem.getId().equals(planoAcao.getIdArea())) {
					area = areaItem;
					break;
				}
			}
			this.responsaveisAreaPlano = new ArrayList<>();
			if (area != null) {
				if (area.getIdResponsavel() != null) {
					planoAcao.setIdResponsavelArea(area.getIdResponsavel());
					this.responsaveisAreaPlano.add(area.getResponsavel());
				}
				if (area.getIdSubstituto() != null) {
					this.responsaveisAreaPlano.add(area.getSubstituto());
				}
			}
		} catch (BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			addErrorMessage(null, "Área plano ação", bizExc.getMessage());
		}
	}
	
	/**
	 * Método publico internalHandleSelectAreaPlano(): Responsavel por carregar os responsáveis da área para o plano de ação
	 */
	public void internalHandleSelectAreaPlano() {
		// A plan without an area stops here with a message. Otherwise the candidate list holds at
		// most two users, a responsible and a substitute, each added only when its id is set.
		if (planoAcao.getIdArea() == null) {
			addErrorMessage(null, "Erro", "Área não informada/selecionada.");
			return;
		}
		try {
			EmpresaArea area = null;
			for (EmpresaArea areaItem : this.areas) {
				if (areaItem.getId().equals(notificacao.getIdArea())) {
					area = areaItem;
					break;
				}
			}
			this.responsaveisAreaPlano = new ArrayList<>();
			if (area != null) {
				if (area.getIdResponsavel() != null) {
					this.responsaveisAreaPlano.add(area.getResponsavel());
				}
				if (area.getIdSubstituto() != null) {
					this.responsaveisAreaPlano.add(area.getSubstituto());
				}
			}
		} catch (BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			addErrorMessage(null, "Responsáveis Área", bizExc.getMessage());
		}
	}

	/**
	 * Método publico handleSelectNotificacaoClasse(): Responsavel por setar a classe padrão para o alerta
	 */	
	public void handleSelectNotificacaoClasse() {
		logger.debug("handleSelectNotificacaoClasse...");
		internalHandleSelectNotificacaoClasse();
	}
	
	/**
	 * Método publico internalHandleSelectNotificacaoClasse(): Responsavel por carregar as subclasses da classe da notificação
	 */
	public void internalHandleSelectNotificacaoClasse() {
		try {
			// Loads every subclass of the company and keeps those whose class id equals the
			// notification's class, so the subclass combo follows the chosen class.
			List<NotificacaoSubClasse> subClasses = notificacaoService.findNotificacoesSubclasse(this.idEmpresa, null);
			this.subClasses = new ArrayList<NotificacaoSubClasse>();
			for (NotificacaoSubClasse sub : subClasses) {
				if (sub.getIdClasse().equals(notificacao.getIdClasse())) {
					this.subClasses.add(sub);
				}
			}
		} catch (BusinessException bizExc) {
			logger.error("BizExc.internalHandleSelectNotifClasse", bizExc);
			addErrorMessage(null, "Classe notificação", bizExc);
		}
	}
	
	public void handleSelectResponsavelArea() {
		// refreshView reloads the notification from the service, so unsaved edits in other fields
		// of a stored notification are replaced; for a new one it returns early and keeps them.
		this.internalHandleSelectResponsavelArea();
		refreshView();
	}
	
	/** 
	 * Método publico internalHandleSelectResponsavelArea(): Responsavel por salvar o responsável da área de uma notificação existente
	 */
	public void internalHandleSelectResponsavelArea() {
		// A new notification keeps the responsible only in memory until save persists it.
		if (this.notificacao.getId().getIdNotificacao() == null) {
			return;
		}
		try {
			notificacaoService.saveResponsavelArea(notificacao, coreMBean.getUsuario().getId());
		} catch (BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			addErrorMessage(null, "Responsáveis Área", bizExc.getMessage());
		}
	}	
	
	/**
	 * Método publico handleSelectCategoria(): Responsavel por carregar a lista de setores da categoria selecionada
	 */
	public void handleSelectCategoria() {
		// setores is always reset, and a null category leaves it empty. The match ignores case,
		// and sectors without a category appear under every category; for example "adm" matches
		// sectors categorised "ADM" plus any uncategorised ones.
		this.setores = new ArrayList<>();		
		if (this.categoria == null) {
			return;
		}		
		logger.debug("Iniciando handleSelectCategoria({})...", this.categoria);
		
		if (this.setoresCache != null && !this.setoresCache.isEmpty()) {
			for (SetorEntidade setor : this.setoresCache) {
				if (setor.getCategoria() == null || setor.getCategoria().toUpperCase().equals(this.categoria.toUpperCase())) {
					this.setores.add(setor);
				}
			}
		}
	}
	
	/**
	 * Método publico handleSelectClasse(): Responsavel por carregar os tipos de notificação da classe selecionada
	 */
	public void handleSelectClasse() {
		logger.debug("Iniciando handleSelectClasse...");
		internalHandleSelectClasse();
		// The parent-type handler runs only when the class has at least one root type, and it then
		// looks up the type id already held in idTipoNotificacaoPai.
		if (!tiposNotificacoes.isEmpty()) {
			handleSelectTipoNotif();
		}
	}
		
	/**
	 * Método publico internalHandleSelectClasse(): Responsavel por carregar a lista de tipos de notificação (sem pai) da classe
	 */
	public void internalHandleSelectClasse() {
		// Keeps only root types (no parent) whose class equals the selected class ignoring case;
		// with no class the list stays empty.
		this.tiposNotificacoes = new ArrayList<>();
		if (this.classe == null) {
			return;
		}
		for (TipoDocumento tip : tiposNotificacoesCache) {
			if (tip.getClasse().toUpperCase().equals(this.classe.toUpperCase()) && tip.getIdTipoDocumentoPai() == null) {
				this.tiposNotificacoes.add(tip);
			}
		}
	}
	
	/**
	 * Método publico handleSelectEmpresa(): Responsavel por setar a empresa padrão para o alerta
	 */
	public void handleSelectEmpresa() {
		if (this.notificacao == null) {
			return;
		}
		try {
			// Switches the notification to the chosen company, writing the id into its key and
			// reloading the areas of that company.
			this.empresaNotificacao = coreService.getEmpresaById(this.idEmpresa);
			fillAreas();
			this.notificacao.getId().setIdEmpresa(this.idEmpresa);
			if (this.empresaNotificacao == null) {
				addErrorMessage(null, "Erro", "Empresa selecionada não foi encontrada.");
				return;
			}
		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Seleção empresa", bizExc);
			return;
		}
		fillAreas();
	}
	
	/**
	 * Método publico handleSelectEntidade(): Responsavel por setar a entidade padrão para o alerta
	 */
	public void handleSelectEntidade() {
		logger.debug("Selecionando Entidade");
		// The DTO from the picker is replaced by one built from the stored entity, so the
		// displayed name is the stored one. idEntidade is written first because fillSetores reads
		// it from the notification.
		if (this.entidade == null) {
			addErrorMessage("msgEntidade", null, "Selecione uma entidade.");
			return;
		}
		
		this.notificacao.setIdEntidade(this.entidade.getId());
		
		Entidade entidadeDb = cadastroService.getEntidadeById(this.entidade.getId());
		this.entidade = new EntidadeDTO(entidadeDb.getId(), entidadeDb.getNome());
		
		this.internalSelectEntidade();
		this.handleAddEntidade();
		this.actualFocus = ":notificaEditForm:idCategoriaSetor";
	}
	
	/**
	 * Método publico handleSelectEntidadeComplete(): Responsavel por setar a entidade padrão para o alerta
	 */
	public void handleSelectEntidadeComplete() {
		if (this.lovEntidade == null) {
			return;
		}		
		// The autocomplete key may be any object, so it is parsed through its string form; a key
		// of 15 becomes "15" and then 15.
		this.entidade = new EntidadeDTO(Integer.valueOf(this.lovEntidade.getKey().toString()), this.lovEntidade.getValue());
		this.handleSelectEntidade();
	}
	
	/**
	 * Método publico internalSelectEntidade(): Responsavel por setar o setor padrão para a entidade do alerta
	 */
	public void internalSelectEntidade() {
		if (this.entidade == null) {
			return;
		}
		// Keeps the autocomplete in step with the chosen entity, rebuilds its categories and
		// sector cache, and when a sector is already chosen, resets the responsible to that
		// sector's default.
		this.lovEntidade = new KeyValue(this.entidade.getId(), this.entidade.getNome());		
		fillSetores(this.notificacao.getIdEntidade());
		if (this.notificacao.getIdSetor() != null) {
			fillResponsavelSetor(this.notificacao.getIdSetor());
		}
	}

	/**
	 * Método publico handleSelectSetor(): Responsavel por carregar os responsáveis do setor selecionado
	 */	
	public void handleSelectSetor() {
		// Loads the responsibles for the entity and sector pair. A stored notification also gets a
		// "Setor alterado" history entry and a history reload; a new notification gets no entry.
		if (this.notificacao.getIdSetor() == null) {
			addErrorMessage(null, "Erro", "Setor não selecionado.");
			return;
		}
		try {
			Integer idEntidade = this.notificacao.getIdEntidade();
			Integer idSetor = this.notificacao.getIdSetor();
			this.responsaveisSetor = cadastroService.findResponsaveisBySetor(idEntidade, idSetor);
			
			if (notificacao.getId().getIdNotificacao() != null) {
				notificacaoService.criarHistorico(notificacao.getId().getIdEmpresa(),
						notificacao.getId().getIdNotificacao(), "Setor alterado", null,
						coreMBean.getUsuario().getId());
				fillHistoricos();
			}
			
			logger.debug(String.format("responsaveisSetor: %s", this.responsaveisSetor.toString()));
		} catch (BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			addErrorMessage(null, "Erro buscando responsáveis", bizExc.getMessage());
		}
	}
	
	/**
	 * Método publico handleSelectTipoNotif(): Responsavel por setar o tipo de notificação padrão para o alerta
	 */
	public void handleSelectTipoNotif() {
		logger.debug("Iniciando handleSelectTipoNotif...");
		if (this.notificacao == null) {
			addErrorMessage(null, "Erro", "Tipo de notificação não informado.");
			return;
		}
		
		// Looks up the parent type chosen in the combo in the full cache; no match leaves the
		// notification untouched.
		TipoDocumento tipoNotif = null;
		for (TipoDocumento tipo : this.tiposNotificacoesCache) {
			if (tipo.getId().getIdTipoDocumento().equals(this.idTipoNotificacaoPai)) {
				tipoNotif = tipo;
				break;
			}
		}
		
		// Only a new notification takes the parent type's id; a stored one keeps its own type id
		// while still receiving the type object.
		Boolean newCorresp = notificacao.getId().getIdNotificacao() == null;
		
		if (tipoNotif != null) {
			this.notificacao.setTipoNotificacao(tipoNotif);
			if (newCorresp) {
				notificacao.setIdTipoNotificacao(tipoNotif.getId().getIdTipoDocumento());
			}
			// Two passes build the child list: first the direct children of the chosen type, then
			// children of those children. For example, type 10 with child 11 and grandchild 12
			// yields [11, 12], while a type under 12 is not included.
			this.tiposNotificacoesFilho = new ArrayList<>();
			List<Integer> idsTipoDocumento = new ArrayList<Integer>();
			for (TipoDocumento tipo : this.tiposNotificacoesCache) {
				if (tipo.getIdTipoDocumentoPai() != null && tipo.getIdTipoDocumentoPai().equals(tipoNotif.getId().getIdTipoDocumento())) {
					tiposNotificacoesFilho.add(tipo);
					idsTipoDocumento.add(tipo.getId().getIdTipoDocumento());
				}
			}			
			
			for (TipoDocumento doc : this.tiposNotificacoesCache) {
				if (idsTipoDocumento.contains(doc.getIdTipoDocumentoPai()) && !this.tiposNotificacoesFilho.contains(doc)) {
					this.tiposNotificacoesFilho.add(doc);
				}
			}
			
			// A type bound to an entity selects that entity and its default sector, then runs the
			// full entity selection flow.
			if (tipoNotif.getIdEntidade() != null) {
				Entidade entidadeDB = cadastroService.getEntidadeById(tipoNotif.getIdEntidade());
				this.entidade = new EntidadeDTO(entidadeDB.getId(), entidadeDB.getNome());
				if (entidadeDB.getIdSetorPadrao() != null) {
					this.notificacao.setIdSetor(entidadeDB.getIdSetorPadrao());
				}
				this.handleSelectEntidade();
			}
		}
	}

	/**
	 * Método publico handleSelectTipoNotifFilho(): Responsavel por setar o tipo de notificação filho (herança) padrão para o alerta
	 */
	public void handleSelectTipoNotifFilho() {
		logger.debug("Iniciando handleSelectTipoCorrespFilho...");
		if (this.notificacao == null || this.idTipoNotificacaoFilho == null) {
			return;
		}
		TipoDocumento tipoNotif = null;
		// The chosen child type's id is written into idTipoNotificacao for new and stored
		// notifications alike, unlike the parent handler.
		for (TipoDocumento tipo : this.tiposNotificacoesCache) {
			if (tipo.getId().getIdTipoDocumento().equals(this.idTipoNotificacaoFilho)) {
				tipoNotif = tipo;
				this.notificacao.setIdTipoNotificacao(tipoNotif.getId().getIdTipoDocumento());
				break;
			}
		}
		
		// Same entity default as for parent types: the bound entity and its default sector are
		// selected through handleSelectEntidade.
		if (tipoNotif.getIdEntidade() != null) {
			Entidade entidadeDB = cadastroService.getEntidadeById(tipoNotif.getIdEntidade());
			this.entidade = new EntidadeDTO(entidadeDB.getId(), entidadeDB.getNome());
			if (entidadeDB.getIdSetorPadrao() != null) {
				this.notificacao.setIdSetor(entidadeDB.getIdSetorPadrao());
			}
			this.handleSelectEntidade();
		}
		
		if (this.idTipoNotificacaoFilho != null) {
			this.actualFocus = ":notificaEditForm:tipoCorrespFilho";
		}
	}	
	
	/**
	 * Método privado fillAreas(): Responsavel por carregar as áreas da empresa
	 */
	private void fillAreas() {
		try {
			// The fallback company id is read from the user-company key here. areas is always
			// reloaded, even when the company has not changed.
			if (this.idEmpresa == null) {
				this.idEmpresa = coreMBean.getEmpresaUser().getId().getIdEmpresa();
			}
			areas = cadastroService.findAreasByEmpresa(this.idEmpresa, false);
		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Áreas", bizExc);
		}
	}

	/**
	 * Método privado fillResponsavelSetor(): Responsavel por incluir o responsavel padrão ao combo do setor
	 * @param idSetor
	 */
	private void fillResponsavelSetor(Integer idSetor) {
		// Overwrites the chosen responsible with the sector's default, which may itself be null;
		// an unknown sector changes nothing.
		SetorEntidade setorEntidade = cadastroService.getSetorEntidade(idSetor);
		if (setorEntidade == null) {
			return;
		}
		this.notificacao.setIdResponsavelSetor(setorEntidade.getIdResponsavelPadrao());
	}
	
	/**
	 * Método privado fillSetores(): Responsavel por incluir todos os setores ao combo do setor
	 * @param idEntidade
	 */
	private void fillSetores(Integer idEntidade) {
		// Both lists are reset. setores stays empty until handleSelectCategoria filters
		// setoresCache, and categories are collected once each in first-seen order, skipping null
		// and empty values.
		this.categorias = new ArrayList<>();
		this.setores = new ArrayList<>();
		if (idEntidade == null) {
			addErrorMessage(null, "Erro", "Entidade não informada.");
			return;
		}
		try {
			Entidade entidade = cadastroService.getEntidadeById(idEntidade);
			this.setoresCache = entidade.getSetores();
			
			for (SetorEntidade setr : this.setoresCache) {
				if (setr.getCategoria() != null && !setr.getCategoria().isEmpty()) {
					if (!categorias.contains(setr.getCategoria())) {
						this.categorias.add(setr.getCategoria());
					}
				}
			}
		} catch (BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			addErrorMessage(null, "Erro setores", bizExc.getMessage());
		}
	}
	
	private void fillStatus() {
		// Orders statuses roots first, then each remaining status whose parent is already in the
		// list when it is visited. For example, A(root), B(child of A), C(child of B), D(root)
		// gives A, D, B, C. If C came before B in the service list, C would be left out, because
		// its parent would not yet be listed.
		this.statusNotificacao = new ArrayList<NotificacaoStatus>();
		List<NotificacaoStatus> statusDB = notificacaoService.findStatus(this.idEmpresa, null);
		
		for (NotificacaoStatus status : new ArrayList<NotificacaoStatus>(statusDB)) {
			if (status.getIdStatusPai() == null) {
				this.statusNotificacao.add(status);
				statusDB.remove(status);
			}
		}
		
		for (NotificacaoStatus status : new ArrayList<NotificacaoStatus>(statusDB)) {
			for (NotificacaoStatus statIte : new ArrayList<NotificacaoStatus>(this.statusNotificacao)) {
				if (statIte.getId().equals(status.getIdStatusPai())) {
					this.statusNotificacao.add(status);
					statusDB.remove(status);
				}
			}
		}
	}
	
	/**
	 * Método publico completeEntidade(): Responsavel por preencher o combo de entidades
	 * @param searchToken
	 * @return
	 */
	public List<KeyValue> completeEntidade(String searchToken) {
		try {
			Integer idEmpresa = null;
			// Prefers the notification's company and falls back to the bean's; with both null the
			// service receives null. Returns null, not an empty list, after a service error.
			if (this.notificacao.getId().getIdEmpresa() != null) {
				idEmpresa = this.notificacao.getId().getIdEmpresa();
			} else {
				if (this.idEmpresa != null) {
					idEmpresa = this.idEmpresa;
				}
			}
			
			List<KeyValue> result = new ArrayList<>();
			List<EntidadeDTO> entidades = cadastroService.findEntidadesByEmpresa(idEmpresa, searchToken);
			
			for (EntidadeDTO entidade : entidades) {
				result.add(new KeyValue(entidade.getId(), entidade.getNome()));
			}
			
			return result;
		} catch (BusinessException bizExc) {
			addErrorMessage(null, "Erro buscando entidades.", bizExc);
			return null;
		}
	}	
	
	public List<KeyValue> completeItemContrato(String searchToken) {
		try {
			// Also empties itensContrato as a side effect. Only items with a PEP element number
			// are offered; the label is "number - description", or "number - N/A" when there is no
			// description.
			List<KeyValue> keys = new ArrayList<>();
			this.itensContrato = new ArrayList<>();
			
			Integer idEmpresa = null;
			if (this.notificacao.getId().getIdEmpresa() != null) {
				idEmpresa = this.notificacao.getId().getIdEmpresa();
			} else {
				if (this.idEmpresa != null) {
					idEmpresa = this.idEmpresa;
				}
			}
			
			List<EstruturaPer> obrasDB = cadastroService.findEstruturasPer(idEmpresa, null, searchToken);
			for (EstruturaPer estr : obrasDB) {
				if (estr.getNroElementoPep() != null) {
					if (estr.getDescricaoElementoPep() != null) {
						keys.add(new KeyValue(estr.getId().getIdEstrutura(),
								String.format("%s - %s", estr.getNroElementoPep(), estr.getDescricaoElementoPep())));
					} else {
						keys.add(new KeyValue(estr.getId().getIdEstrutura(),
								String.format("%s - N/A", estr.getNroElementoPep())));
					}
				}
				
			}
			
			return keys;
			
		} catch (BusinessException bizExc) {
			addErrorMessage(null, "Erro buscando itens de contrato.", bizExc);
			logger.error("bizExc", bizExc);
			return null;
		}
	}
	
	public void handleSelectItemContrato() {
		logger.debug("handleSelectObra...");
		if (this.lovItemContrato != null) {
			// The key is parsed from its string form into the contract item id.
			this.notificacao.setIdItemContrato(Integer.valueOf(this.lovItemContrato.getKey().toString()));
		}
	}
	
	public void prepareAddItemContrato() {
		logger.debug("Preparando prepareAddItemContrato");
		// Clears the dialog's filter and results so that it opens empty.
		this.filtroContrato = null;
		this.itensContrato  = null;
	}

	/**
	 * Método publico handleSearchItemContrato(): Responsavel por buscar os itens de contrato pelo filtro informado
	 */
	public void handleSearchItemContrato() {
		logger.debug("Iterando itens de contrato, via cache...");
		// A null filter leaves an empty list. The company comes from the bean first, then from the
		// notification, then from the logged user.
		this.itensContrato = new ArrayList<EstruturaPer>();
		if (this.filtroContrato != null) {
			if (this.idEmpresa != null) {
				for (EstruturaPer obr : cadastroService.findEstruturasPer(this.idEmpresa, null, this.filtroContrato)) {
					this.itensContrato.add(obr);
				}
			} else if (this.notificacao.getId().getIdEmpresa() != null) {
				for (EstruturaPer obr : cadastroService.findEstruturasPer(this.notificacao.getId().getIdEmpresa(),
						null, this.filtroContrato)) {
					this.itensContrato.add(obr);
				}
			} else {
				for (EstruturaPer obr : cadastroService.findEstruturasPer(coreMBean.getEmpresaUser().getId().getIdEmpresa(),
						null, this.filtroContrato)) {
					this.itensContrato.add(obr);
				}				
			}
		}
	}
	
	public void handleAddItemContrato() {
		logger.debug("ItemContrato...");
		if (itemContrato == null) {
			addErrorMessage("msgObraDialog", "Item Contrato", "O item contrato não foi selecionada.");
			return;
		}
		
		// The label uses the same "number - description" format as the autocomplete, so the field
		// displays the picked item consistently.
		this.notificacao.setIdItemContrato(itemContrato.getId().getIdEstrutura());
		this.lovItemContrato = new KeyValue(itemContrato.getId().getIdEstrutura(),
				String.format("%s - %s", itemContrato.getNroElementoPep(), itemContrato.getDescricaoElementoPep()));
	}
	
	public void prepareAddEntidade() {
		logger.debug("Preparando addEntidade");
		// Clears the entity dialog; debounceFilter is kept, so reopening and typing the same text
		// as before does not query again.
		this.filtroEntidades = null;
		this.entidades = null;
	}	
	
	private void refreshView() {
		logger.debug("Executando refreshView");
		try {
			// For a stored notification, missing request ids are filled from its key, so later
			// reloads through this method keep working.
			if (this.notificacao != null && this.notificacao.getId() != null && this.notificacao.getId().getIdNotificacao() != null) {
				if (this.idEmpresa == null) {
					this.idEmpresa = this.notificacao.getId().getIdEmpresa();
				}
				if (this.idNotificacao == null) {
					this.idNotificacao = this.notificacao.getId().getIdNotificacao();
				}
			}
			
			this.indicesReajuste = coreService.findIndicesReajuste(null, this.idEmpresa);
	
			// Loaded even for a new notification, because internalHandleSelectClasse and
			// handleSelectTipoNotif filter this cache.
			tiposNotificacoesCache = cadastroService.findTiposDocumentos(idEmpresa, null);
			tiposNotificacoesFilho = new ArrayList<>();
			
			// Without a notification id only the lookups above are prepared; everything below
			// needs a stored notification.
			if (this.idNotificacao == null) {
				return;
			}
			
			// Always reloads from the service, replacing the in-memory notification and any
			// unsaved edits on it.
			this.notificacao = notificacaoService.getNotificacaoById(
					this.idEmpresa, this.idNotificacao, coreMBean.getUsuario().getLogin());
			if (this.notificacao == null) {
				addFlashErrorMessage(null, "Erro", "Notificação não encontrada.");
				redirect(coreMBean.getMainPage());
				return;
			}
			
			fillAreas();

			// The class comes from the notification's type, so the handleSelectClasse call at the
			// end can rebuild the type lists for it.
			if (this.notificacao.getIdTipoNotificacao() != null) {
				this.classe = this.notificacao.getTipoNotificacao().getClasse();
			}
			
			this.classes = notificacaoService.findNotificacoesClasse(this.notificacao.getId().getIdEmpresa(), null);
			if (this.notificacao.getIdClasse() != null) {
				internalHandleSelectNotificacaoClasse();
			}
			
			this.statusProcesso = notificacaoService.findNotificacoesStatusProcesso(this.notificacao.getId().getIdEmpresa(), null);
			this.rodoviasNotificacao = notificacaoService.findNotificacoesRodovia(
				this.notificacao.getId().getIdEmpresa(), this.notificacao.getId().getIdNotificacao());
			
			if (this.notificacao.getIdEntidade() != null) {
				Entidade ent = cadastroService.getEntidadeById(this.notificacao.getIdEntidade());
				this.lovEntidade = new KeyValue(ent.getId(), ent.getNome());
			}
			
			if (this.notificacao.getIdResponsavelAtendimento() != null) {
				Usuario usr = segurancaService.getUsuarioById(this.notificacao.getIdResponsavelAtendimento());
				this.lovResponsavelAtendimento = new KeyValue(usr.getId(), usr.getNome());
			}
			
			EmpresaArea area = this.notificacao.getArea();
			
			// Restricted areas (restrita equal to 1) are only visible to users whose area list
			// contains the notification's area; anyone else is redirected and nothing below is
			// loaded.
			if (area != null && area.getRestrita() != null && area.getRestrita().intValue() == 1) {
				if (!coreMBean.getAreas().contains(this.notificacao.getIdArea())) {
					addFlashErrorMessage(null, "Notificação restrita.", String.format("Você não tem permissão para acessar essa notificação."));
					try {
						ExternalContext ectx = getFacesCtx().getExternalContext();
						HttpServletRequest req = (HttpServletRequest) ectx.getRequest();
						ectx.redirect(req.getContextPath() + coreMBean.getMainPage());
					} catch (IOException ioExc) {
						logger.error("IOExc", ioExc);
						addErrorMessage(null, "Erro acessando", ioExc.getMessage());
					}
					return;
				}
			}
			
			if (notificacao != null) {
						
				// Rebuilds the contract item label with the same format as completeItemContrato,
				// so the autocomplete shows the stored item.
				if (this.notificacao.getIdItemContrato() != null) {
					EstruturaPer estr = cadastroService.getEstruturaPerById(this.notificacao.getId().getIdEmpresa(),
							this.notificacao.getIdItemContrato());
					if (estr.getNroElementoPep() != null) {
						if (estr.getDescricaoElementoPep() != null) {
							this.lovItemContrato = new KeyValue(estr.getId().getIdEstrutura(),
									String.format("%s - %s", estr.getNroElementoPep(), estr.getDescricaoElementoPep()));
						} else {
							this.lovItemContrato = new KeyValue(estr.getId().getIdEstrutura(),
									String.format("%s - N/A", estr.getNroElementoPep()));
						}
					}
				}
				
				Integer idTipoNotif = notificacao.getIdTipoNotificacao();
				
				// When the stored type has a parent, the parent's description is shown as the main
				// type and the type's own as the child; a root type fills only tipoNotificacaoPai.
				TipoDocumento tipoDocto = cadastroService.getTipoDocumentoById(this.idEmpresa, idTipoNotif);
				this.fillStatus();
				if (tipoDocto != null) {
					if (tipoDocto.getIdTipoDocumentoPai() != null) {
						TipoDocumento tipoDoctoPai = cadastroService.getTipoDocumentoById(this.idEmpresa,
								tipoDocto.getIdTipoDocumentoPai());
						if (tipoDoctoPai != null) {
							this.tipoNotificacaoPai = tipoDoctoPai.getDescricao();
							this.tipoNotificacaoFilho = tipoDocto.getDescricao();
						}						
					} else {
						this.tipoNotificacaoPai = tipoDocto.getDescricao();
					}
				}				
				
				// Sectors and categories come first, then plans, attachments and history. The area
				// candidate list is rebuilt only when an area is set.
				initSetoresEntidade();
				
				fillPlanosAcao();
				fillAnexos();
				fillHistoricos();
				
				if (notificacao.getIdArea() != null) {
					internalHandleSelectArea();
				}
				
				// Must come after internalHandleSelectArea, which replaces responsaveisArea, so
				// the service receives the list for the current area together with the stored
				// responsible id.
				cadastroService.incluirUsuarioGravado(responsaveisArea,
						notificacao.getIdResponsavelArea());
				
				grupos = notificacaoService.findGrupos(this.idEmpresa, null);
				niveis = notificacaoService.findNiveis(this.idEmpresa, null);
				classes = notificacaoService.findNotificacoesClasse(this.idEmpresa, null);
				statusProcesso = notificacaoService.findNotificacoesStatusProcesso(this.idEmpresa, null);
				// Rebuilds the root types of the class set above and then runs the parent-type
				// handler.
				handleSelectClasse();
			} else {
				addFlashErrorMessage(null, "Erro", "Notificação não encontrada.");
				redirect(coreMBean.getMainPage());
			}
		} catch (BusinessException ejbExc) {
			logger.error("BizExc", ejbExc);
			addErrorMessage(null, "Erro buscando", ejbExc);
		}
	}
	
	private void initSetoresEntidade() {
		if (this.notificacao == null) {
			return;
		}
		
		try {
			// Finds the category of the selected sector, falling back to a scan of the cache.
			// Categories are appended to the existing categorias list without duplicates, then the
			// sector combo is filtered by the category. An entity without sectors leaves all of
			// these unchanged.
			if (this.notificacao.getIdEntidade() != null) {
				Integer idEntidade = this.notificacao.getIdEntidade();
				this.setoresCache = cadastroService.findSetoresByEntidade(idEntidade);
				if (this.setoresCache != null && !this.setoresCache.isEmpty()) {
					if (this.notificacao.getIdSetor() != null) {
						this.setores = cadastroService.findSetoresByEntidade(idEntidade);						
						if (this.setores != null) {
							for (SetorEntidade setor : this.setores) {
								if (setor.getId().equals(this.notificacao.getIdSetor())) {
									if (setor.getCategoria() != null) {
										this.categoria = setor.getCategoria();
										break;
									}
								}
							}
						}
					}
					
					Integer idSetor = this.notificacao.getIdSetor();
					if (idSetor != null) {
						this.responsaveisSetor = cadastroService.findResponsaveisBySetor(idEntidade, idSetor);				
					}
					
					if (this.categoria == null) {
						for (SetorEntidade str : this.setoresCache) {
							if (str.getId().equals(idSetor)) {
								if (str.getCategoria() != null) {
									this.categoria = str.getCategoria();
								}
							}
						}
					}
					
					for (SetorEntidade str : this.setoresCache) {
						if (str.getCategoria() != null) {
							if (!categorias.contains(str.getCategoria())) {
								this.categorias.add(str.getCategoria());
							}
						}
					}
					
					if (this.categoria != null) {
						handleSelectCategoria();
					}
				}
			}
		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Setores", "Erro carregando setores.");
		}
	}
	
	/**
	 * Método publico save(): Responsavel por salvar as informações da notificação
	 */
	public String save() {	
		try {
			// A notification without a company takes the bean's company, or the logged user's
			// company when the bean has none.
			if (this.notificacao.getId().getIdEmpresa() == null) {
				if (this.idEmpresa != null) {
					this.notificacao.getId().setIdEmpresa(this.idEmpresa);
				} else {
					this.notificacao.getId().setIdEmpresa(coreMBean.getEmpresaUser().getEmpresa().getId());
				}
			}
			
			// Captured before the service call; the new id is copied into the notification below
			// only when this is true.
			Boolean newNotif = (notificacao.getId().getIdNotificacao() == null);
			
			// Autocomplete choices are copied into the id fields so that the saved record matches
			// what the page shows.
			if (this.lovEntidade != null) {
				this.notificacao.setIdEntidade(Integer.valueOf(this.lovEntidade.getKey().toString()));
			}
			
			if (this.lovItemContrato != null) {
				this.notificacao.setIdItemContrato(Integer.valueOf(this.lovItemContrato.getKey().toString()));
			}

			if (this.lovResponsavelAtendimento != null) {
				this.notificacao.setIdResponsavelAtendimento(Integer.valueOf(this.lovResponsavelAtendimento.getKey().toString()));
			}
			
			// The value is recalculated on every save from the group, level, days and modifiers
			// currently set.
			calculaValorNotificacao();
			
			logger.debug(String.format("Salvando responsaveis setor: %d, %s, id setor: %d",
				notificacao.getIdResponsavelSetor(), notificacao.getResponsavelSetor(), notificacao.getIdSetor()));
					
			NotificacaoPK notificaPK = notificacaoService.saveNotificacao(
					notificacao, coreMBean.getUsuario().getId(), getIPExterno(), coreMBean.getSessao().getSessionId());
			addFlashMessage("growl", "Notificação", "Notificação salva com sucesso.");			
			
			if (newNotif) {
				notificacao.getId().setIdNotificacao(notificaPK.getIdNotificacao());
				
				// A pending file is stored only for a new notification. Its bytes are read from
				// the temp file named on the attachment, while name, type and length come from
				// streamedContent, so both must describe the same upload; try-with-resources
				// closes the stream.
				if (this.uploadTemp != null) {
					Integer idUsuario = coreMBean.getUsuario().getId();
					NotificacaoAnexo anexo = this.uploadTemp;
					anexo.getId().setIdEmpresa(notificaPK.getIdEmpresa());
					anexo.getId().setIdNotificacao(notificaPK.getIdNotificacao());
					anexo.setIdUsuarioIns(idUsuario);					
									
					File tempPath = new File(anexo.getTempFileName());				
					FileInputStream fistream = new FileInputStream(tempPath);					
					
					try (fistream) {
						UploadedFileInfo fileInfo = new UploadedFileInfo(
								streamedContent.getName(), streamedContent.getContentType(),
								Long.valueOf(streamedContent.getContentLength().toString()), fistream);
					
						// The file is registered first and then the attachment record is saved
						// against the now-complete notification key.
						notificacaoService.registraUploadAnexo(anexo, fileInfo, notificacao.getIdArea(), idUsuario);
						notificacaoService.saveAnexo(anexo, notificacao, idUsuario);
					}
				}
								
				//Enviando mensagens de alerta
				Integer idUsrMail = coreMBean.getUsuario().getId();				
				// Builds the alert text, for example "Nova Notificação - 42 - entity name - area
				// sigla". The entity and area are loaded onto the notification for it. Only the
				// area responsible is added as a recipient, so without one the recipient list is
				// empty.
				StringBuilder eventoTxt = new StringBuilder();
				eventoTxt.append("Nova Notificação").append(" - ");
				eventoTxt.append(notificacao.getId().getIdNotificacao());
				
				if (notificacao.getIdEntidade() != null) {
					notificacao.setEntidade(cadastroService.getEntidadeById(notificacao.getIdEntidade()));
					eventoTxt.append(" - ").append(notificacao.getEntidade().getNome());
				}
				
				ArrayList<Integer> usuariosEnvio = new ArrayList<>();				
				if (notificacao.getIdArea() != null) {
					notificacao.setArea(cadastroService.getAreaById(notificacao.getIdArea()));
					eventoTxt.append(" - ").append(notificacao.getArea().getSigla());
				}				
				if (notificacao.getIdResponsavelArea() != null) {
					usuariosEnvio.add(notificacao.getIdResponsavelArea());
				}
				
				notificacaoService.generateMail(notificacao, usuariosEnvio, idUsrMail, eventoTxt.toString(), null);				
			}
			
			// Redirects to the edit page with both keys, for example
			// "/pages/notificacoes/notificacaoEdit.faces?faces-redirect=true&idEmpresa=3&idNotificacao=42",
			// so that initEdit reloads the saved record.
			StringBuilder fwdPage = new StringBuilder();
			fwdPage.append("/pages/notificacoes");
			fwdPage.append("/notificacaoEdit.faces");
			
			fwdPage.append("?faces-redirect=true");
			fwdPage.append("&idEmpresa=").append(notificacao.getId().getIdEmpresa());
			fwdPage.append("&idNotificacao=").append(notificacao.getId().getIdNotificacao());
			
			return fwdPage.toString();
		} catch (BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			addErrorMessage(null, "Erro salvando", bizExc);
		} catch (IOException ioExc) {
			logger.error("ioExc", ioExc);
			addErrorMessage(null, "I/O Exc", ioExc.getMessage());
		}
		// Null keeps the user on the current page with the error messages added above.
		return null;
	}
	
	/**
	 * Método publico cancel(): Responsavel por cancelar.
	 */
	public String cancel() {
		// The record lock is released before leaving; origin decides between the main page and the
		// notification list.
		removeBloqueio();
		if (this.origin != null) {
			return coreMBean.getMainPage();
		}
		return "/pages/notificacoes/consultaNotificacoes.faces?faces-redirect=true";
	}
	
	/**
	 * Método publico removeBloqueio(): Responsavel por remover o bloqueio de sistema ao sair do registro
	 */
	public void removeBloqueio() {
		// The lock is looked up by company and notification id and is deleted only when it belongs
		// to the current session, so a lock held by another session stays.
		if (notificacao != null && notificacao.getId() != null && notificacao.getId().getIdNotificacao() != null) {
			BloqueioModulo bloqueio = coreService.getBloqueioById(
					notificacao.getId().getIdEmpresa(), notificacao.getId().getIdNotificacao());
			if (bloqueio != null) {
				if (bloqueio.getSessao().equals(coreMBean.getSessao().getSessionId())) {
					coreService.deleteBloqueio(bloqueio.getId().getIdEmpresa(), bloqueio.getId().getIdChave());
				}
			}
		}
	}

	public void calculaValorNotificacao() {
		if (this.notificacao == null) {
			return;
		}
		
		// valor is cleared first and stays null unless the group and level are both found in the
		// loaded lists and the group has a fine; grupos and niveis must therefore be loaded before
		// this runs.
		this.notificacao.setValor(null);
		
		Integer idGrupo = this.notificacao.getIdGrupo(); 
		Integer idNivel = this.notificacao.getIdNivel();
		
		NotificacaoGrupo grupoNotif = null;
		NotificacaoNivel nivelNotif = null;
		
		if (this.grupos != null) {
			for (NotificacaoGrupo grpNtf : this.grupos) {
				if (grpNtf.getId().equals(idGrupo)) {
					grupoNotif = grpNtf; 
					break;
				}
			}
		}
		if (this.niveis != null) {
			for (NotificacaoNivel nvlNtf : this.niveis) {
				if (nvlNtf.getId().equals(idNivel)) {
					nivelNotif = nvlNtf;
					break;
				}
			}
		}
		
		if (grupoNotif != null && nivelNotif != null) {
			NotificacaoNivel nivel = nivelNotif;
			
			this.notificacao.setGrupo(grupoNotif);
			this.notificacao.setNivel(nivelNotif);
			
			logger.debug("Calculando valor da notificação...");
			
			Double baseCalculo = null;
			BigDecimal valPenalidade = nivel.getPenalidade();
			if (valPenalidade == null) {
				valPenalidade = BigDecimal.ZERO;
			}			
			// The level's penalty is a percentage: 10 becomes 0.10, and a missing penalty counts
			// as zero.
			double valPorcentagem = (valPenalidade.doubleValue() / 100);
			
			if (grupoNotif.getMulta() != null) {
				baseCalculo = grupoNotif.getMulta().doubleValue() * valPorcentagem;
			}
			
			// Days and multiplier both default to 1, so a missing value leaves the base unchanged.
			Integer dias = this.notificacao.getDiasNotificacao();
			if (dias == null) {
				dias = 1;
			}
			
			Integer multiplicador = this.notificacao.getMultiplicador();
			if (multiplicador == null) {
				multiplicador = 1;
			}
			
			Double agravante  = 0d;
			Double atenuante  = 0d;
			
			// Aggravating and mitigating values are percentages as well: 20 becomes 0.20.
			if (this.notificacao.getValorAgravante() != null) {
				agravante = (this.notificacao.getValorAgravante().doubleValue() / 100);
			}
			
			if (this.notificacao.getValorAtenuante() != null) {
				atenuante = (this.notificacao.getValorAtenuante().doubleValue() / 100 );
			}
			
			if (baseCalculo == null) {
				return;
			}
			
			// For example, a fine of 1000 and a penalty of 10 give a base of 100. With multiplier
			// 2, 3 days, aggravating 20 and mitigating 10, the result is 100 × 2 × 3 × 1.2 × 0.9 =
			// 648, computed in double arithmetic.
			Double resultado = baseCalculo * (
					multiplicador.intValue() * dias.intValue()
					* (1d + agravante)
					* (1d - atenuante));
			
			// The BigDecimal is built from the double's string form, so valor carries the digits
			// Double.toString produces.
			this.notificacao.setValor(new BigDecimal(resultado.toString()));		
			
			// valorAtual is cleared and then, when an adjustment index is chosen, set to valor
			// times the index's IRT factor; for example, 648 × 1.05 gives about 680.4.
			this.notificacao.setValorAtual(null);
			
			if (this.notificacao.getIdIndiceReajuste() != null) {
				IndiceReajuste indice = coreService.getIndiceReajusteById(this.notificacao.getIdIndiceReajuste());
				this.notificacao.setIndiceReajuste(indice);
				this.notificacao.setValorAtual(this.notificacao.getValor().multiply(indice.getIndiceIrt()));
			}
			
			logger.debug("Nivel={}, Penalidade={}, Valor da notificação = {}",
					new Object[] {nivel.getNivel(), valPenalidade, resultado});
		}
	}
	
	public void saveCorrespondencia() {
		logger.debug("saveCorrespondencia...");
		// Needs a selected correspondence. The association is stored with the status chosen in the
		// dialog, and the link list is then reloaded from the service.
		if (this.correspondencia == null) {
			addErrorMessage("msgsCorresp", null, "Selecione uma correspondência para adicionar.");			
			return;
		}
		
		try {
			Integer idEmpresa = this.notificacao.getId().getIdEmpresa();
			Integer idNotificacao = this.notificacao.getId().getIdNotificacao();
			Integer idCorresp = this.correspondencia.getId().getIdCorrespondencia();
			Integer idStatus = this.idStatusNotificacao;
			Integer idUsuario = coreMBean.getUsuario().getId();
			
			notificacaoService.associarCorrespondencia(idEmpresa, idNotificacao, idStatus, idCorresp, idUsuario);
			
			this.correspondencias = notificacaoService.findCorrespondenciasByNotificacao(idEmpresa, idNotificacao);
		} catch (BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			addErrorMessage("msgsCorresp", "Erro", bizExc);
		}
	}
	
	public void saveEntidade() {
		try {
			// The dialog bean performs the save; a null result means nothing was saved and the
			// current entity stays selected.
			Entidade entidadeDB = this.cadastroEntidadeMB.saveEntidade();
			if (entidadeDB != null) {
				this.entidade = new EntidadeDTO(entidadeDB.getId(), entidadeDB.getNome());
				this.handleSelectEntidade();
			}
		} catch (BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			addErrorMessage("msgAddEntidade", "Erro", bizExc);
		}
	}
	
	public void prepareAddPlanoAcao() {
		// Starts a new plan keyed to the notification; its sequence is not set here. Priorities
		// are looked up by the company's sigla, the other combos by company id.
		if (notificacao == null)
			return;
		Integer idEmpresa = this.notificacao.getId().getIdEmpresa();		
		Empresa emp = coreService.getEmpresaById(idEmpresa);
		this.planoAcao = new NotificacaoPlanoAcao();
		this.planoAcao.getId().setIdEmpresa(idEmpresa);
		this.planoAcao.getId().setIdNotificacao(this.notificacao.getId().getIdNotificacao());
		this.statusPlano = cadastroService.findStatusPlano(idEmpresa, null);
		this.prioridadesPlano = cadastroService.findPrioridadesPlano(emp.getSigla(), null);		
		this.tiposPlano = cadastroService.findTiposPlano(idEmpresa, null);
		fillAreas();
	}
	
	public void prepareCorresp() {
		this.filtroCorresp = new String();
		this.selecaoCorresp = null;
	}
	
	/**
	 * Método publico prepareEditPlanoAcao(): Responsavel por carregar os combos para edição do plano de ação
	 */
	public void prepareEditPlanoAcao() {
		// Loads the same combos as prepareAddPlanoAcao but keeps the selected plan.
		if (this.planoAcao == null)
			return;
		Integer idEmpresa = this.notificacao.getId().getIdEmpresa();
		Empresa emp = coreService.getEmpresaById(idEmpresa);
		this.statusPlano = cadastroService.findStatusPlano(idEmpresa, null);
		this.prioridadesPlano = cadastroService.findPrioridadesPlano(emp.getSigla(), null);
		this.tiposPlano = cadastroService.findTiposPlano(idEmpresa, null);
		fillAreas();
	}
	
	public void addPlanoAcao() {
		try {
			// Saves new and edited plans alike, then reloads the list. On failure the plan is
			// dropped, so the dialog loses its contents.
			this.notificacaoService.savePlanoAcao(this.planoAcao, coreMBean.getUsuario().getId());
			this.planosAcao = this.notificacaoService.findPlanosAcao(this.planoAcao.getId().getIdEmpresa(),
					this.planoAcao.getId().getIdNotificacao());
			addFlashMessage("growl", "Salvando", "Plano de ação salvo com sucesso.");
		} catch (BusinessException bizExc) {
			this.planoAcao = null;
			addErrorMessage("planoAcaoForm", "Plano de ação.", bizExc);
			logger.error("bizExc", bizExc);
		}
	}
	
	/**
	 * Método publico deletePlanoAcao(): Responsavel por remover o plano de ação selecionado.
	 */
	public void deletePlanoAcao() {
		logger.debug("Executando removePlanoAcao()...");
		if (this.planoAcao == null) {
			addErrorMessage(null, null, "Selecione um plano de ação para remover.");
			return;
		}
		
		try {
			// The list is reloaded with the plan's keys before the plan is cleared, since those
			// keys identify the notification.
			if (this.notificacaoService.deletePlanoAcao(this.planoAcao.getId().getIdEmpresa(),
					this.planoAcao.getId().getIdNotificacao(), this.planoAcao.getId().getSequencia(),
						coreMBean.getUsuario().getId())) {
				this.planosAcao = this.notificacaoService.findPlanosAcao(this.planoAcao.getId().getIdEmpresa(),
						this.planoAcao.getId().getIdNotificacao());
				this.planoAcao = null;
				addFlashMessage("growl", "Exclusão", "Plano de Ação foi excluído com sucesso");
			} else {
				addErrorMessage(null, "Erro", "Não foi possivel excluir o plano de ação selecionado");
			}
		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Erro removendo plano de ação", bizExc);
		}
	}
	
	/**
	 * Método publico handleUploadAnexo(): Responsavel por realizar o upload do arquivo
	 * @param event
	 */
	public void handleUploadAnexo(FileUploadEvent event) {
		// The attachment is keyed to the current notification and registered with the
		// notification's area; the stream is closed when registration ends.
		logger.debug("Efetuando upload Anexo, arquivo = " + event.getFile().getFileName());
		
		Integer idEmpresa = this.notificacao.getId().getIdEmpresa();
		Integer idNotificacao = this.notificacao.getId().getIdNotificacao();
		Integer idUsuario = coreMBean.getUsuario().getId();
		
		this.anexo = new NotificacaoAnexo();
		this.anexo.getId().setIdEmpresa(idEmpresa);
		this.anexo.getId().setIdNotificacao(idNotificacao);
		
		Integer idArea = null;
		
		if (this.notificacao != null) {
			idArea = this.notificacao.getIdArea();
		}
		
		UploadedFile file = event.getFile();
		
		try (InputStream istream = file.getInputStream()) {
			UploadedFileInfo fileInfo = new UploadedFileInfo(file.getFileName(), file.getContentType(),
					file.getSize(), istream);
			
			notificacaoService.registraUploadAnexo(this.anexo, fileInfo, idArea, idUsuario);
		
			// Atualiza a lista de anexos com os anexos normais recém-incluídos
			List<NotificacaoAnexo> anxCache = notificacaoService.findAnexos(idEmpresa, idNotificacao);
			// Only normal attachments not already shown are appended, which relies on
			// NotificacaoAnexo equality; anexos must already exist, as fillAnexos ensures.
			if (anxCache != null) {
				for (NotificacaoAnexo anx : anxCache) {
					if (anx.getTipoAnexo().equals(TipoAnexoNotificacao.TIPO_ANEXO_NORMAL.getCode()) &&
							!anexos.contains(anx)) {
						anexos.add(anx);
					}
				}
			}
		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Erro upload", bizExc);
		} catch (IOException ioExc) {
			logger.error("ioExc", ioExc);
			addErrorMessage(null, "Erro upload", ioExc.getMessage());
		}
	}
	
	/**
	 * Método publico deleteAnexo(): Responsavel por remover o anexo selecionado
	 */
	public void deleteAnexo() {
		logger.debug("Executando deleteAnexo()...");
		
		if (this.anexo == null) {
			addErrorMessage(null, null, "Selecione um anexo para excluir.");
			return;
		}
		
		try {
			// After a successful delete, a photo's gallery is reloaded for its own type before the
			// documents list is refreshed and the selection cleared.
			if (notificacaoService.deleteAnexo(this.anexo.getId().getIdEmpresa(),
					this.anexo.getId().getIdNotificacao(), this.anexo.getId().getSequencia(),
						coreMBean.getUsuario().getId(), getIPExterno())) {				
				if (this.anexo.getTipoAnexo().equals(TipoAnexoNotificacao.TIPO_FOTO_ANTES.getCode())) {
					prepareFotosAntesInfo();
				} else if (this.anexo.getTipoAnexo().equals(TipoAnexoNotificacao.TIPO_FOTO_DEPOIS.getCode())) {
					prepareFotosDepoisInfo();
				}
					
				fillAnexos();
				this.anexo = null;
				addFlashMessage("growl", "Exclusão", "Anexo excluído com sucesso");
			} else {
				addErrorMessage(null, "Erro", "Não foi possivel excluir o anexo selecionado");
			}
		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Erro removendo documento", bizExc);
		}		
	}

	/**
	 * <p>Exclui de uma vez o anexo clicado na própria linha (coluna "excluir").
	 * Ignora a seleção - clicar na lixeira de uma linha sempre apaga só essa linha.</p>
	 */
	public void excluirAnexoLinha(NotificacaoAnexo linha) {
		// Deletes just the clicked row, whatever is marked; the row itself is passed as the
		// reference so that the result is shown.
		exibirResultadoExclusao(ExclusaoLote.excluir(List.of(linha),
				l -> l.getAnexo().getNome(), this::excluirAnexo), linha);
	}

	/**
	 * <p>Exclui todos os anexos marcados em {@link #selecaoAnexos} (botão
	 * "Excluir" da barra da tabela de Documentos).</p>
	 */
	public void excluirAnexosSelecionados() {
		// Only rows that are both in anexos and marked in the documents selection are deleted.
		List<NotificacaoAnexo> alvo = this.selecaoAnexos.linhasMarcadas(this.anexos, NotificacaoAnexo::getAnexo);
		ExclusaoLote.Resultado<NotificacaoAnexo> r = ExclusaoLote.excluir(
				alvo, l -> l.getAnexo().getNome(), this::excluirAnexo);
		exibirResultadoExclusao(r, alvo.isEmpty() ? null : alvo.get(0));
	}

	/**
	 * <p>Exclui todas as fotos marcadas em {@link #selecaoFotos} (botão
	 * "Excluir" da barra de fotografias).</p>
	 */
	public void excluirFotosSelecionadas() {
		List<NotificacaoAnexo> alvo = this.selecaoFotos.linhasMarcadas(this.anexosInfo, NotificacaoAnexo::getAnexo);
		ExclusaoLote.Resultado<NotificacaoAnexo> r = ExclusaoLote.excluir(
				alvo, l -> l.getAnexo().getNome(), this::excluirAnexo);
		exibirResultadoExclusao(r, alvo.isEmpty() ? null : alvo.get(0));
	}

	/**
	 * <p>Exclui UM anexo de notificação, com a mesma regra de
	 * {@link #deleteAnexo()}; sinaliza falha ao lote quando nada foi excluído.</p>
	 */
	private void excluirAnexo(NotificacaoAnexo linha) {
		// The batch is told that this row failed when the service reports that nothing was
		// deleted.
		ExclusaoLote.falharSe(!notificacaoService.deleteAnexo(linha.getId().getIdEmpresa(),
				linha.getId().getIdNotificacao(), linha.getId().getSequencia(),
				coreMBean.getUsuario().getId(), getIPExterno()),
				"Não foi possível excluir o anexo.");
	}

	/**
	 * <p>Atualiza as tabelas após a exclusão em lote: tira as linhas excluídas
	 * da lista de fotos, recarrega a lista de anexos do banco, desmarca os
	 * anexos excluídos nas duas seleções e exibe a mensagem de resumo.</p>
	 */
	private void exibirResultadoExclusao(ExclusaoLote.Resultado<NotificacaoAnexo> r, NotificacaoAnexo ref) {
		// Nothing is refreshed or shown when no row was processed.
		if (r.isVazio() || ref == null) {
			return;
		}
		// Photos are removed from the local gallery list without a reload, while documents are
		// reloaded from the service.
		if (this.anexosInfo != null) {
			this.anexosInfo.removeAll(r.excluidos());
		}
		fillAnexos();
		this.anexo = null;

		// Deleted files are unmarked in both selections so that none stays marked after it is
		// gone.
		List<Anexo> excluidos = r.excluidos().stream().map(NotificacaoAnexo::getAnexo).toList();
		this.selecaoAnexos.desmarcar(excluidos);
		this.selecaoFotos.desmarcar(excluidos);

		// A fully successful batch shows an info message; a partial one shows a warning with the
		// same summary.
		if (r.isTudoCerto()) {
			addFlashMessage("growl", "Exclusão", r.getMensagem());
		} else {
			addFlashWarningMessage("growl", "Exclusão", r.getMensagem());
		}
	}
	
	/**
	 * Método publico deleteCorrespondencia(): Responsavel por remover a correspondencia do documento selecionado
	 */
	public void deleteCorrespondencia() {
		logger.debug("deleteCorrespondencia...");
		NotificacaoCorrespondencia notifCorresp = this.notificacaoCorrespondencia; 
		
		// Needs a selected link with both a correspondence id and a company. The correspondence
		// must still exist before the association is removed; on success the links and history are
		// reloaded.
		if (notifCorresp == null || notifCorresp.getIdCorrespondencia() == null
				|| notifCorresp.getId().getIdEmpresa() == null) {
			addErrorMessage(null, "Erro", "Correspondência não selecionada ou com valores inválidos.");
			return;
		}
		
		Correspondencia corresp = correspondenciaService.getCorrespondenciaById(
				notifCorresp.getIdCorrespondencia(), notifCorresp.getId().getIdEmpresa());
		
		if (corresp == null) {
			addErrorMessage(null, "Erro", "Correspondência não foi encontrada.");
			return;	
		}
		
		try {
			Integer idEmpresa = this.notificacao.getId().getIdEmpresa();
			Integer idNotificacao = this.notificacao.getId().getIdNotificacao();
			Integer idCorresp = notifCorresp.getIdCorrespondencia();
			Integer idUsuario = coreMBean.getUsuario().getId();
			
			
			if (notificacaoService.removeAssociacaoCorrespondencia(idEmpresa, idNotificacao, idCorresp, idUsuario)) {
				this.correspondencias = notificacaoService.findCorrespondenciasByNotificacao(idEmpresa, idNotificacao);
				fillHistoricos();
			}
		} catch (BusinessException bizExc) {
			addErrorMessage(null, "Erro", bizExc);
		}
	}
	
	/**
	 * Método publico viewUploadedFileAnexo(): Responsavel por selecionar o anexo para visualização
	 */
	public void viewUploadedFileAnexo(NotificacaoAnexo notificacaoAnexo) {
		logger.debug("viewUploadedFileAnexo");		
		// A null argument keeps the current attachment. uploadTemp then refers to the same object,
		// which save treats as a pending file for a new notification.
		if (notificacaoAnexo != null) {
			this.anexo = notificacaoAnexo;
		}
		
		this.uploadTemp = this.anexo;
	}
	
	public void prepareAddRodovia() {
		logger.debug("Executando prepareAddRodovia");
		// Starts a fresh row and loads every road of the notification's company with no filter.
		this.rodoviaNotificacao = new NotificacaoRodovia();
		this.rodoviasSearch = cadastroService.findRodovias(null, notificacao.getId().getIdEmpresa(), null);
	}
	
	public void prepareEditRodovia() {
		logger.debug("Executando prepareEditRodovia");
		if (this.rodoviaNotificacao == null) {
			addErrorMessage(null, null, "Selecione uma rodovia/trecho para alterar.");
			return;
		}
		
		// Loads segments for the row's road, the road list and, when the row has a segment, that
		// segment's teams, so the dialog opens with the row's values selectable.
		this.idRodovia = this.rodoviaNotificacao.getIdRodovia();
		handleSelectRodovia();
		this.rodoviasSearch = cadastroService.findRodovias(null, notificacao.getId().getIdEmpresa(), null);
		
		if (this.rodoviaNotificacao.getIdTrecho() != null) {
			handleSelectTrecho();
		}
	}
	
	/**
	 * Método publico handleSearchRodovias(): Responsavel por buscar itens de rodovias (Trechos) para adição.
	 */
	public void handleSearchRodovias() {
		logger.debug("Iterando itens de rodovia, via cache...");
		this.rodoviasSearch = new ArrayList<Rodovia>();
		// A null filter leaves the result list empty; the branch is chosen by whether the bean has
		// a company id.
		if (this.filtroRodovia != null) {
			if (this.idEmpresa != null) {
				for (Rodovia rdv : cadastroService.findRodovias(this.filtroRodovia, notificacao.getId().getIdEmpresa(), null)) {
					this.rodoviasSearch.add(rdv);
				}
			} else {
				for (Rodovia rdv : cadastroService.findRodovias(this.filtroRodovia,
						coreMBean.getEmpresaUser().getId().getIdEmpresa(), null)) {
					this.rodoviasSearch.add(rdv);
				}				
			}
		}
	}
	
	/**
	 * Método publico handleAddRodovia(): Responsavel por adicionar rodovia vinculada a notificação aberta 
	 */
	public void handleAddRodovia() {
		logger.debug("handleAddRodovia...");
		try {
			// Serves both dialogs: prepareAddRodovia supplies a fresh row and prepareEditRodovia
			// keeps the selected one. The row is keyed to the notification and saved with the user
			// id from the user-company key. The returned row gets its road, segment and team
			// objects attached for display, and the table is then reloaded.
			Integer idEmpresa = this.notificacao.getId().getIdEmpresa();
			Integer idNotificacao = this.notificacao.getId().getIdNotificacao();
			this.rodoviaNotificacao.getId().setIdEmpresa(idEmpresa);
			this.rodoviaNotificacao.getId().setIdNotificacao(idNotificacao);
			this.rodoviaNotificacao.setIdRodovia(this.idRodovia);
			this.rodoviaNotificacao = notificacaoService.saveNotificacaoRodovia(
					this.rodoviaNotificacao, coreMBean.getEmpresaUser().getId().getIdUsuario());
			
			if (this.idRodovia != null) {
				Rodovia rdv = cadastroService.getRodoviaById(this.idRodovia);
				this.rodoviaNotificacao.setRodovia(rdv);
			}
			
			if (this.rodoviaNotificacao.getIdTrecho() != null) {
				Trecho trc = cadastroService.getTrechoById(this.rodoviaNotificacao.getIdTrecho());
				this.rodoviaNotificacao.setTrecho(trc);
			}
			
			if (this.rodoviaNotificacao.getIdTrechoEquipe() != null) {
				TrechoEquipe eqp = cadastroService.getTrechoEquipeById(this.rodoviaNotificacao.getIdTrechoEquipe());
				this.rodoviaNotificacao.setTrechoEquipe(eqp);
			}
			
			this.rodoviasNotificacao = notificacaoService.findNotificacoesRodovia(
					idEmpresa, idNotificacao);			
		} catch (BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			addErrorMessage("msgsRodovia", "Erro", bizExc);
		}
	}

	/**
	 * Método publico handleSelectRodovia(): Responsavel por carregar os trechos vinculados à rodovia para notificação.
	 */
	public void handleSelectRodovia() {
		logger.debug("Iniciando handleSelectRodovia...");
		try {
			// Segments are loaded for the chosen road within the logged user's current company.
			this.trechos = cadastroService.findTrechos(this.idRodovia, coreMBean.getEmpresaUser().getEmpresa().getId());
		} catch (BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			addErrorMessage(null, "Seleção rodovia", bizExc);
		}
	}
	
	/**
	 * Método publico handleSelectTrecho(): Responsavel por carregar as equipes vinculadas ao trecho para notificação.
	 */
	public void handleSelectTrecho() {
		logger.debug("Iniciando handleSelectTrecho...");
		try {
			// Teams are loaded for the segment set on the selected row.
			this.equipes = cadastroService.findTrechosEquipe(this.rodoviaNotificacao.getIdTrecho());
		} catch (BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			addErrorMessage(null, "Seleção trecho", bizExc);
		}
	}
	
	/**
	 * Método publico handleUploadFotoAntes(): Responsavel por realizar o upload das imagens relacionadas à situação ANTES
	 * @param event
	 */
	public void handleUploadFotoAntes(FileUploadEvent event) {
		logger.debug("Efetuando upload da foto, tipo={} , arquivo={}", this.tipoAnexo, event.getFile().getFileName());
		
		// A photo needs a selected road row with a segment, since it is tied to both.
		if (rodoviaNotificacao == null) {
			addErrorMessage(null, null, "Selecione uma rodovia para incluir o anexo.");
			return;
		}
		
		if (rodoviaNotificacao.getIdTrecho() == null) {
			addErrorMessage(null, null, "Adicione um trecho à rodovia para incluir o anexo.");
			return;
		}
		
		try {
			// The photo carries the current type, the row's segment and the row's sequence, which
			// prepareFotosAntesInfo matches on; it is registered with no area.
			NotificacaoAnexo uploadImg = new NotificacaoAnexo();
			uploadImg.setTipoAnexo(this.tipoAnexo);
			uploadImg.setIdTrecho(this.rodoviaNotificacao.getIdTrecho());
			uploadImg.setSeqItemRodovia(this.rodoviaNotificacao.getId().getSequencia());
			uploadImg.getId().setIdEmpresa(this.notificacao.getId().getIdEmpresa());
			uploadImg.getId().setIdNotificacao(this.notificacao.getId().getIdNotificacao());
			
			UploadedFile file = event.getFile();
			
			try (InputStream istream = file.getInputStream()) {
				UploadedFileInfo fileInfo = new UploadedFileInfo(file.getFileName(), file.getContentType(),
						file.getSize(), istream);
				
				notificacaoService.registraUploadAnexo(uploadImg, fileInfo, null,
						coreMBean.getEmpresaUser().getUsuario().getId());
			}

			// Reloads the before gallery so that the new photo appears.
			prepareFotosAntesInfo();
			
		} catch (IOException ioExc) {
			logger.error("IOExc", ioExc);
			addErrorMessage(null, "Erro I/O", ioExc.getMessage());
		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Erro upload", bizExc);
		} catch (Exception exc) {
			logger.error("Exc", exc);
			addErrorMessage(null, "Erro de sistema inesperado:", exc.getMessage());
		}		
	}

	/**
	 * Método publico handleUploadFotoDepois(): Responsavel por realizar o upload das imagens relacionadas à situação DEPOIS
	 * @param event
	 */
	public void handleUploadFotoDepois(FileUploadEvent event) {
		logger.debug("Efetuando upload da foto, tipo={} , arquivo={}", this.tipoAnexo, event.getFile().getFileName());
		
		// Same rules as the before upload; only the gallery reloaded at the end differs.
		if (rodoviaNotificacao == null) {
			addErrorMessage(null, null, "Selecione uma rodovia para incluir o anexo.");
			return;
		}
		
		if (rodoviaNotificacao.getIdTrecho() == null) {
			addErrorMessage(null, null, "Adicione um trecho à rodovia para incluir o anexo.");
			return;
		}
		
		try {
			NotificacaoAnexo uploadImg = new NotificacaoAnexo();
			uploadImg.setTipoAnexo(this.tipoAnexo);
			uploadImg.setIdTrecho(this.rodoviaNotificacao.getIdTrecho());
			uploadImg.setSeqItemRodovia(this.rodoviaNotificacao.getId().getSequencia());
			uploadImg.getId().setIdEmpresa(this.notificacao.getId().getIdEmpresa());
			uploadImg.getId().setIdNotificacao(this.notificacao.getId().getIdNotificacao());
			
			UploadedFile file = event.getFile();
			
			try (InputStream istream = file.getInputStream()) {
				UploadedFileInfo fileInfo = new UploadedFileInfo(file.getFileName(), file.getContentType(),
						file.getSize(), istream);
				
				notificacaoService.registraUploadAnexo(uploadImg, fileInfo, null,
						coreMBean.getEmpresaUser().getUsuario().getId());
			}

			prepareFotosDepoisInfo();
			
		} catch (IOException ioExc) {
			logger.error("IOExc", ioExc);
			addErrorMessage(null, "Erro I/O", ioExc.getMessage());
		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Erro upload", bizExc);
		} catch (Exception exc) {
			logger.error("Exc", exc);
			addErrorMessage(null, "Erro de sistema inesperado:", exc.getMessage());
		}		
	}	
	
	/**
	 * Método publico prepareFotosDepoisInfo(): Responsavel por carregar as fotos DEPOIS da rodovia selecionada
	 */
	public void prepareFotosDepoisInfo() {
		logger.debug("prepareFotosDepoisInfo...");
		// Clears the photo selection and switches the gallery to the after type. The
		// notification's attachments are then filtered by type and by the selected row's sequence,
		// so photos of other rows or without a sequence are left out; rodoviaNotificacao must be
		// set.
		this.anexosInfo = new ArrayList<NotificacaoAnexo>();
		this.selecaoFotos.limpar();
		this.tipoAnexo = TipoAnexoNotificacao.TIPO_FOTO_DEPOIS.getCode();
		List<NotificacaoAnexo> anexosCache = notificacaoService.findAnexos(
				notificacao.getId().getIdEmpresa(), notificacao.getId().getIdNotificacao());
		for (NotificacaoAnexo anx : anexosCache) {
			if (anx.getTipoAnexo().equals(this.tipoAnexo)
					&& anx.getSeqItemRodovia() != null
					&& anx.getSeqItemRodovia().equals(rodoviaNotificacao.getId().getSequencia())) {
				anexosInfo.add(anx);
			}
		}
	}
	
	/**
	 * Método publico prepareFotosAntesInfo(): Responsavel por carregar as fotos ANTES da rodovia selecionada
	 */
	public void prepareFotosAntesInfo() {
		logger.debug("prepareFotosAntesInfo...");
		// Same as prepareFotosDepoisInfo for the before type; switching type also changes the type
		// that later uploads receive.
		this.anexosInfo = new ArrayList<NotificacaoAnexo>();
		this.selecaoFotos.limpar();
		this.tipoAnexo = TipoAnexoNotificacao.TIPO_FOTO_ANTES.getCode();
		List<NotificacaoAnexo> anexosCache = notificacaoService.findAnexos(
				notificacao.getId().getIdEmpresa(), notificacao.getId().getIdNotificacao());
		for (NotificacaoAnexo anx : anexosCache) {
			if (anx.getTipoAnexo().equals(this.tipoAnexo)
					&& anx.getSeqItemRodovia() != null
					&& anx.getSeqItemRodovia().equals(rodoviaNotificacao.getId().getSequencia())) {
				anexosInfo.add(anx);
			}
		}
	}	

	/**
	 * Método publico exportXLS(): Responsavel por exportar notificacao em excel.
	 * @return Nulo
	 * @throws IOException
	 */
	public String exportXLS() throws IOException {
		logger.debug("Gerando exportação da notificação");
		// Every attachment of the notification, photos included, goes into the workbook along with
		// the road rows and plans.
		List<NotificacaoAnexo> imagens = this.notificacaoService.findAnexos(
				this.notificacao.getId().getIdEmpresa(), this.notificacao.getId().getIdNotificacao());
		
		byte[] bytes = new TermoRegistroOcorrenciaExcel(this.coreService, this.cadastroService,
				this.gedService).executeXLS(this.rodoviasNotificacao, this.notificacao, this.planosAcao, imagens);

		// When the report produces no bytes, downloadFile keeps its previous value.
		if (bytes != null && bytes.length > 0) {
			logger.debug("Escrevendo response stream");
			
			// The stream supplier builds a new ByteArrayInputStream on each call, so the content
			// can be read more than once. The file name uses the notification id, for example
			// "Termo Registro de Ocorrência - 42.xlsx".
			this.downloadFile = DefaultStreamedContent
					.builder()
					.contentType("application/excel")
					.name(String.format("Termo Registro de Ocorrência - %s.xlsx", notificacao.getId().getIdNotificacao()))
					.contentLength((long) bytes.length)
					.stream(() -> new ByteArrayInputStream(bytes)).build();			
		}
		return null;
	}
	
	public void deleteRodovia() {
		logger.debug("deleteRodovia...");
		// Needs a selected row with a sequence and a company, and the row must still exist. On
		// success the table and history are reloaded and the selection is cleared.
		if (this.rodoviaNotificacao == null || this.rodoviaNotificacao.getId().getSequencia() == null
				|| this.rodoviaNotificacao.getId().getIdEmpresa() == null) {
			addErrorMessage(null, "Erro", "Notificação não selecionada ou com valores inválidos.");
			return;
		}
		
		NotificacaoRodovia not = notificacaoService.getNotificacaoRodoviaById(rodoviaNotificacao.getId().getIdEmpresa(),
				rodoviaNotificacao.getId().getIdNotificacao(), rodoviaNotificacao.getId().getSequencia());
		
		if (not == null) {
			addErrorMessage(null, "Erro", "Notificação não foi encontrada.");
			return;	
		}
		
		try {
			Integer idEmpresa = this.notificacao.getId().getIdEmpresa();
			Integer idNotificacao = this.notificacao.getId().getIdNotificacao();
			Integer sequencia = rodoviaNotificacao.getId().getSequencia();
			
			if (notificacaoService.deleteNotificacaoRodovia(idEmpresa, idNotificacao, sequencia,
					coreMBean.getUsuario().getId(), getIPExterno())) {
				this.rodoviasNotificacao = notificacaoService.findNotificacoesRodovia(
						this.notificacao.getId().getIdEmpresa(), this.notificacao.getId().getIdNotificacao());
				fillHistoricos();
				this.rodoviaNotificacao = null;
			}
		} catch (BusinessException bizExc) {
			addErrorMessage(null, "Erro", bizExc);
		}
	}
	
	public void hideModalImages() {
		// Closing the image dialog drops the gallery list and the selected attachment.
		logger.debug("hideModalImages...");
		this.anexosInfo = null;
		this.anexo = null;
	}
	
	/**
	 * Método publico completeResponsavelAtendimento(): Responsavel por listar o responsavel pela resposta do alerta 
	 * @param searchToken
	 * @return List
	 */
	public List<KeyValue> completeResponsavelAtendimento(String searchToken) {		
		try {
			// Scans every user of the logged user's company and keeps names containing the token
			// in any case, so "sil" matches "Silva". Duplicates are skipped through KeyValue
			// equality, and null is returned after a service error.
			List<KeyValue> result = new ArrayList<>();
			List<UsuarioEmpresa> usuariosEmpresa = segurancaService.findUsuariosByEmpresa(
					coreMBean.getEmpresaUser().getId().getIdEmpresa(), null, null, null, false);
			
			for (UsuarioEmpresa usuarioEpresa : usuariosEmpresa) {
				Usuario user = usuarioEpresa.getUsuario();
				KeyValue userCache = new KeyValue(user.getId(), user.getNome());
				if (user.getNome().toUpperCase().indexOf(searchToken.toUpperCase()) != -1) {
					if (!result.contains(userCache)) {
						result.add(new KeyValue(user.getId(), user.getNome()));
					}
				}	
			}			
			return result;
		} catch (BusinessException bizExc) {
			addErrorMessage(null, "Erro buscando responsável atendimento", bizExc);
			logger.error("bizExc", bizExc);
			return null;
		}
	}
	
	public void prepareResponsavel() {
		logger.debug("Prepare addResponsavel...");
		// Resets the dialog, including the ticked areas, before the lists are rebuilt.
		this.filtroUsuarios = null;
		this.usuario = null;
		if (this.areasSelecionadas != null) {
			this.areasSelecionadas.clear();
		}
		this.usuarios = new ArrayList<Usuario>();
		this.areasResponsaveis = new ArrayList<>();
		
		try {
			List<UsuarioArea> areasResponsaveisCache = new ArrayList<UsuarioArea>(); 
			areasResponsaveisCache = segurancaService.findUsuariosAreaByEmpresa(
					this.notificacao.getId().getIdEmpresa(), null, null, false);
			
			for (UsuarioArea area : areasResponsaveisCache) {
				// Collects each area once from the user-area links.
				if (!areasResponsaveis.contains(area.getArea())) {
					areasResponsaveis.add(area.getArea());
				}
			}
				
			// Sorted by sigla; a pair where either sigla is null compares as equal.
			areasResponsaveis.sort(new Comparator<EmpresaArea>() {				
				@Override
				public int compare(EmpresaArea o1, EmpresaArea o2) {
					if (o1 != null && o2 != null) {
						if (o1.getSigla() != null && o2.getSigla() != null) {
							return o1.getSigla().compareTo(o2.getSigla());
						}
					}
					return 0;
				}
			});
			
			// The responsible map is loaded once here, so later searches in the dialog use it
			// without further service calls.
			this.responsaveisAreaCache = cadastroService.findResponsaveisArea(this.notificacao.getId().getIdEmpresa());
		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Carregando responsáveis", bizExc);
		}
	}
	
	public void handleSearchUsuarios() {
		logger.debug("Buscando usuários...");
		// Rebuilds the list from the ticked areas, adding each user once. With no filter every
		// responsible is added; with one, only names containing it in any case. The result is
		// sorted by name, and nothing is listed while the map is unloaded.
		if (this.usuarios == null) {
			this.usuarios = new ArrayList<>();
		}
		this.usuarios.clear();
				
		if (this.responsaveisAreaCache != null) {
			if (this.areasSelecionadas != null) {				
				for (Integer itemArea : this.areasSelecionadas) {
					List<Usuario> responsaveisLst = this.responsaveisAreaCache.get(itemArea);
					if (responsaveisLst != null) {
						for (Usuario usr : responsaveisLst) {
							if (!this.usuarios.contains(usr) && this.filtroUsuarios == null) {
								this.usuarios.add(usr);
							} else {
								if (!this.usuarios.contains(usr)) {
									if (usr.getNome().toUpperCase().indexOf(this.filtroUsuarios.toUpperCase()) != -1) {
										this.usuarios.add(usr);
									}
								}
							}
						}
					}
				}
			}
			Collections.sort(usuarios, new Comparator<Usuario>() {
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
	}
	
	public void handleSelectAreaResp() {		
		// Nothing happens until at least one area list exists.
		if (this.areasSelecionadas == null) {
			return;
		}
		handleSearchUsuarios();
	}
	
	/**
	 * Método publico saveResponsavelAtendimento(): Responsavel por salvar o responsável pelo atendimento da notificação
	 */
	public void saveResponsavelAtendimento() {		
		// Needs a chosen user. The local fields and autocomplete change only when the service
		// confirms the save, and refreshView then reloads the whole notification.
		if (this.usuario == null) {
			addErrorMessage("msgResponsavel", "Responsável", "Responsável pela resposta não informado.");			
			return;
		}
		logger.debug("Salvando Responsável da Resposta...");
		try {
			if (this.notificacaoService.saveResponsavelAtendimento(
					this.notificacao.getId().getIdEmpresa(), this.notificacao.getId().getIdNotificacao(),
						this.usuario.getId(), coreMBean.getUsuario().getId())) {
				this.notificacao.setIdResponsavelAtendimento(this.usuario.getId());
				this.lovResponsavelAtendimento = new KeyValue(this.usuario.getId(), this.usuario.getNome());
				this.notificacao.setIdResponsavelAtendimento(this.usuario.getId());
				refreshView();
			}
		} catch (BusinessException ejbExc) {
			logger.error("BizExc", ejbExc);
			addErrorMessage("msgResponsavel", "Responsável atendimento", ejbExc);
		}
	}
	
	public void prepareEncerrar() {
		logger.debug("prepareEncerrar()...");
	}
	
	public void executeEncerrar() {
		logger.debug("executeEncerrar()...");
		try {
			Integer idUsrMail = coreMBean.getUsuario().getId();			
			// The service closes the notification using the user id and client IP, then
			// refreshView reloads it to show the new status.
			notificacaoService.executeEncerrar(this.notificacao, idUsrMail, getIPExterno());
			addFlashMessage("growl", "Notificação", "Notificação encerrada com sucesso.");
			refreshView();
		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Erro executando encerrar", bizExc);
		}
	}

	public void executeReabertura() {
		logger.debug("Efetuando ação de reabertura");
		try {
			// The status is set to in-progress locally before the service call, so the service
			// receives the reopened state, and refreshView then reloads it.
			this.notificacao.setStatus(TipoStatusNotificacao.ANDAMENTO.getCode());			
			notificacaoService.executeReabertura(this.notificacao, coreMBean.getUsuario().getId(),
					getIPExterno());
			
			addFlashMessage("growl", "Notificação", "Notificação reaberta com sucesso.");
			refreshView();
		} catch (BusinessException bizExc) {
			logger.error("bizExc",bizExc);
			addErrorMessage(null, "Reabrir correspondência", bizExc);
		}
	}
	
	public Boolean isEncerrada() {
		// True only when the status code equals the closed code.
		if (getNotificacao().getStatus().equals(TipoStatusNotificacao.ENCERRADO.getCode())) {
			return true;
		}
		return false;
	}
	
}
