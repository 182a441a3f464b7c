/*
 * Backs the JSF page that creates a new correspondence record, as a view-scoped Spring component
 * whose handlers all work on the shared correspondencia field. initNew checks that the chosen
 * company is one of the user's companies, loads company reference flags, field and interface
 * configuration, areas and the document type cache, and builds the empty record. It has to run
 * before the other handlers, most of which assume correspondencia is set. Selection handlers
 * cascade: the class narrows the types, a type may preset the entity, the entity fills categories
 * and sectors, and a sector or area fills the responsible users. Several handlers persist at once
 * when the record already has an id and otherwise keep the change in memory; attachments,
 * obligations and copy recipients gathered before the first save go to createCorrespondencia, and
 * save then redirects to the edit page.
 */
package br.com.galmetec.gesconsys.actions.correspondencia;

import br.com.galmetec.gesconsys.actions.core.BaseMBean;
import br.com.galmetec.gesconsys.actions.core.CoreMBean;
import br.com.galmetec.gesconsys.beans.core.BloqueioModulo;
import br.com.galmetec.gesconsys.beans.core.ConfiguracaoInterfaceVO;
import br.com.galmetec.gesconsys.beans.core.DicionarioPropertyVO;
import br.com.galmetec.gesconsys.beans.core.KeyValue;
import br.com.galmetec.gesconsys.beans.core.TipoModulo;
import br.com.galmetec.gesconsys.beans.core.TipoRefCode;
import br.com.galmetec.gesconsys.beans.correspondencia.Correspondencia;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaAnexo;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaDestinatario;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaHistorico;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaObrigacao;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaPK;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaReferencia;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaRelacao;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaResponsavel;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaRevisao;
import br.com.galmetec.gesconsys.beans.correspondencia.FluxoAprovacao;
import br.com.galmetec.gesconsys.beans.correspondencia.ModeloNumeracao;
import br.com.galmetec.gesconsys.beans.correspondencia.ObrigacaoLctoVO;
import br.com.galmetec.gesconsys.beans.correspondencia.ProcessoInterno;
import br.com.galmetec.gesconsys.beans.correspondencia.TipoAnexoCorrespondencia;
import br.com.galmetec.gesconsys.beans.correspondencia.TipoNumeracao;
import br.com.galmetec.gesconsys.beans.correspondencia.TipoPrioridadeCorrespondencia;
import br.com.galmetec.gesconsys.beans.correspondencia.TipoRelacaoCorrespondencia;
import br.com.galmetec.gesconsys.beans.correspondencia.TipoStatusCorrespondencia;
import br.com.galmetec.gesconsys.beans.correspondencia.TipoStatusResponsavel;
import br.com.galmetec.gesconsys.beans.ged.Anexo;
import br.com.galmetec.gesconsys.beans.geral.Calendario;
import br.com.galmetec.gesconsys.beans.geral.Empresa;
import br.com.galmetec.gesconsys.beans.geral.EmpresaArea;
import br.com.galmetec.gesconsys.beans.geral.Entidade;
import br.com.galmetec.gesconsys.beans.geral.EstruturaPer;
import br.com.galmetec.gesconsys.beans.geral.SetorEntidade;
import br.com.galmetec.gesconsys.beans.geral.SetorEntidadeResponsavel;
import br.com.galmetec.gesconsys.beans.geral.TipoEntidade;
import br.com.galmetec.gesconsys.beans.geral.Trecho;
import br.com.galmetec.gesconsys.beans.notificacoes.NotificacaoGrupo;
import br.com.galmetec.gesconsys.beans.notificacoes.NotificacaoNivel;
import br.com.galmetec.gesconsys.beans.notificacoes.NotificacaoStatus;
import br.com.galmetec.gesconsys.beans.obrigacao.ObrigacaoLancamento;
import br.com.galmetec.gesconsys.beans.seguranca.Usuario;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioArea;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioEmpresa;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioPerfil;
import br.com.galmetec.gesconsys.beans.shared.Tema;
import br.com.galmetec.gesconsys.beans.shared.TipoDocumento;
import br.com.galmetec.gesconsys.business.CoreService;
import br.com.galmetec.gesconsys.business.services.CadastroService;
import br.com.galmetec.gesconsys.business.services.CorrespondenciaService;
import br.com.galmetec.gesconsys.business.services.ObrigacaoService;
import br.com.galmetec.gesconsys.business.services.SegurancaService;
import br.com.galmetec.gesconsys.dto.geral.EntidadeDTO;
import br.com.galmetec.gesconsys.exceptions.BusinessException;

import jakarta.annotation.PostConstruct;
import jakarta.faces.context.ExternalContext;
import jakarta.faces.context.FacesContext;
import jakarta.faces.view.ViewScoped;
import jakarta.servlet.http.HttpServletRequest;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.io.FilenameUtils;
import org.hibernate.cfg.Environment;
import org.primefaces.PrimeFaces;
import org.primefaces.event.FileUploadEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("correspondenciaNewMBean")
@ViewScoped
public class CorrespondenciaNewMBean extends BaseMBean implements Serializable {

	private static final long serialVersionUID = -3898564583630016095L;
	private static final Logger LOG = LoggerFactory.getLogger(CorrespondenciaNewMBean.class);
	@Autowired
	private CoreService coreService;
	@Autowired
	private CadastroService cadastroService;
	@Autowired
	private CorrespondenciaService correspondenciaService;
	@Autowired
	private ObrigacaoService obrigacaoService;
	@Autowired
	private SegurancaService segurancaService;
	@Autowired
	private CoreMBean coreMBean;
	@Autowired
	private CadastraEntidadeMBean cadastroEntidadeMB;
	@Autowired
	private AssociaCorrespondenciaMBean associaCorrespMB;
	/**
	 * The record being built. initNew creates it, and almost every handler reads or changes it
	 * without a null check, so initNew must have completed first.
	 */
	private Correspondencia correspondencia;
	/**
	 * Attachments held in memory for the save call; each entry points to a temporary file written
	 * by handleUploadOficioNew, and refreshData may replace the list with the stored attachments.
	 */
	private List<CorrespondenciaAnexo> anexos;
	private CorrespondenciaAnexo anexoOficio;
	private List<CorrespondenciaResponsavel> responsaveis;
	private CorrespondenciaResponsavel responsavel;
	private Integer idCorrespondencia;
	private Integer idEmpresa;
	private List<Empresa> empresas;
	private Empresa empresaCarta;
	private List<EntidadeDTO> entidades;
	/**
	 * Number of entity slots (1 to 4) the page shows; prepareAddEntidadeAdicional and
	 * handleRemoveEntidadeAdicional clamp it to that range and removeEntidade recounts it from the
	 * filled slots.
	 */
	private Integer entidadesAdicionais;
	/**
	 * All sectors of the currently selected entity, filled by fillSetores; handleSelectCategoria
	 * filters it by category into setores.
	 */
	private List<SetorEntidade> setoresCache;
	private List<SetorEntidadeResponsavel> responsaveisSetor;
	/**
	 * Every document type of the company, loaded by refreshView; tiposCorrespondencia holds the
	 * top-level types of the chosen class and tiposCorrespondenciaFilho the sub-types of the
	 * chosen type.
	 */
	private List<TipoDocumento> tiposCorrespondenciaCache;
	private List<TipoDocumento> tiposCorrespondencia;
	private List<Usuario> usuarios;
	private List<Usuario> usuariosCache;
	/**
	 * Users per area id, loaded by the prepare methods and read by handleSearchUsuarios to list
	 * the users of the selected areas.
	 */
	private Map<Integer, List<Usuario>> responsaveisAreaCache;
	private Usuario usuario;
	private Boolean usuarioExterno;
	private Integer totalPrazoResposta;
	private String filtroPleitos;
	private String filtroUsuarios;
	private String filtroLicencas;
	private String filtroCondicionantes;
	private String filtroRelacoes;
	private List<CorrespondenciaObrigacao> obrigacoes;
	private CorrespondenciaObrigacao obrigacao;
	
	private Boolean perfilAdministrador = false;
	
	private List<Usuario> usuariosResposta;
	private List<EmpresaArea> areas;
	private List<Usuario> responsaveisArea;
	private List<String> categorias;
	private String categoria;
	private List<SetorEntidade> setores;
	private CorrespondenciaDestinatario destinatario;
	private List<CorrespondenciaDestinatario> destinatarios;
	private CorrespondenciaReferencia referencia;
	private List<CorrespondenciaReferencia> referencias;
	private String filtroEntidades;
	/**
	 * Entity slot (1 to 4) that the entity dialog targets; handleSelectEntidade treats null as
	 * slot 1 and removeEntidade ignores slot 1.
	 */
	private Integer selecaoEntidade;
	private EntidadeDTO entidade;
	private EntidadeDTO entidade2;
	private EntidadeDTO entidade3;
	private EntidadeDTO entidade4;
	private List<CorrespondenciaHistorico> historicos;
	/**
	 * Selected entity for slot 1 as a key/value pair; save parses the key's text form into the
	 * record's entity id, and lovEntidade2 to lovEntidade4 do the same for the other slots.
	 */
	private KeyValue lovEntidade;
	private KeyValue lovEntidade2;
	private KeyValue lovEntidade3;
	private KeyValue lovEntidade4;
	/**
	 * Client id of the component the page should focus after a handler runs; set only for records
	 * that have no id yet, apart from the entity and sub-type handlers.
	 */
	private String actualFocus;
	private List<Usuario> responsaveisSelecionados;
	private List<Integer> areasSelecionadas;
	private List<EmpresaArea> areasResponsaveis;
	/**
	 * True when refreshData finds the record held by another session; isAllowAnexar refuses
	 * uploads while it is set and getAutoRefreshCtrls switches its update target.
	 */
	private Boolean locked;
	private String origin;
	// Destinatários - usuários em cópia.
	private List<CorrespondenciaDestinatario> destinatariosNew;
	private List<CorrespondenciaDestinatario> destinatariosNewSelecionados;
	private List<Usuario> usuariosNew;
	private Usuario destinatarioNew;
	private String filtroDestinatarios;
	private Date datFinalProtocolo;
	private KeyValue lovObra;
	private List<EstruturaPer> obras;
	private Boolean multiplo;
	private String filtroObras;
	/**
	 * Last filter text used by handleSearchEntidades; a search with the same text is skipped so
	 * repeated keystroke events do not repeat the query.
	 */
	private String debouceFilter;
	private EstruturaPer obra;
	private String tipoAnexo;
	private List<Trecho> trechos;
	private List<NotificacaoGrupo> gruposNotificacao;
	private List<NotificacaoNivel> niveisNotificacao;
	private List<NotificacaoStatus> statusNotificacao;
	private List<TipoDocumento> tiposCorrespondenciaFilho;
	/**
	 * Chosen parent type id; for class "NTF" idTipoCorrespondenciaFilho may also hold a sub-type
	 * id, which saveTipoCorresp then uses instead of the parent.
	 */
	private Integer idTipoCorrespondenciaPai;
	private Integer idTipoCorrespondenciaFilho;
	private String tipoCorrespondenciaPai;
	private String tipoCorrespondenciaFilho;
	private String tipoClasseCorresp;
	private String fluxoAprovacao;
	private String aprovacao;
	private List<CorrespondenciaDestinatario> responsaveisInfo;
	private Integer prazoInternoArea;
	private List<CorrespondenciaRelacao> relacoes;
	private List<CorrespondenciaRelacao> relacoesCalc;
	private List<CorrespondenciaRelacao> relacoesData;
	private CorrespondenciaRelacao relacao;
	private List<DicionarioPropertyVO> preferencias;
	private DicionarioPropertyVO[] selPrefs;
	private CorrespondenciaRevisao revisao;
	private List<CorrespondenciaRevisao> revisoes;
	private Boolean prazoDias;
	private Boolean usuariosCopia;
	private Boolean prazoExterno;
	private Boolean finalSemana;
	private Boolean feriadoDataFinal;
	private String descricaoFeriadoDataFinal;
	private Boolean restritoPadrao;
	private Boolean retiraPrazos;
	private Boolean calculaDataFinal;
	private Boolean fluxoFaixaDominio;
	private List<ModeloNumeracao> protocolosInternos;
	private Usuario usuarioProrrogacao;
	private Integer tipoProrrogacao;
	private LocalDate dataFinalProrrogacao;
	private Integer diasProrrogacao;
	private List<KeyValue> tiposProtocolo;
	
	private List<UsuarioArea> usuariosAreaResposta;
	/**
	 * Interface configuration keyed by class code, loaded by createConfigInterface; it supplies
	 * renamed, ignored, masked, disabled and shown fields.
	 */
	private Map<String, ConfiguracaoInterfaceVO> configTelaMap;
	private String filtroProcessos;
	private ProcessoInterno processoInterno;
	private List<Tema> temas;
	private List<ProcessoInterno> processosInternos;
	private List<ModeloNumeracao> modelosNumeracao;
	/**
	 * Permission flags for generating a draft number, first from global access in initNew and then
	 * per class in handleSelectClasse; hasGerarNumeroMinuta picks one by the entity's
	 * classification.
	 */
	private Boolean permiteGerarNroMinuta;
	private Boolean permiteGerarNroMinutaPoderConcedente;


	public CadastraEntidadeMBean getCadastroEntidadeMB() {
		return cadastroEntidadeMB;
	}

	public AssociaCorrespondenciaMBean getAssociaCorrespMB() {
		return associaCorrespMB;
	}

	public Correspondencia getCorrespondencia() {
		return correspondencia;
	}

	public void setCorrespondencia(Correspondencia correspondencia) {
		this.correspondencia = correspondencia;
	}

	public List<CorrespondenciaAnexo> getAnexos() {
		return anexos;
	}

	public void setAnexos(List<CorrespondenciaAnexo> anexos) {
		this.anexos = anexos;
	}

	public CorrespondenciaAnexo getAnexoOficio() {
		return anexoOficio;
	}

	public List<CorrespondenciaResponsavel> getResponsaveis() {
		return responsaveis;
	}

	public void setResponsaveis(List<CorrespondenciaResponsavel> responsaveis) {
		this.responsaveis = responsaveis;
	}

	public CorrespondenciaResponsavel getResponsavel() {
		return responsavel;
	}

	public void setResponsavel(CorrespondenciaResponsavel responsavel) {
		this.responsavel = responsavel;
	}

	public Integer getIdCorrespondencia() {
		return idCorrespondencia;
	}

	public void setIdCorrespondencia(Integer idCorrespondencia) {
		this.idCorrespondencia = idCorrespondencia;
	}

	/**
	 * Falls back to the logged-in user's company id without storing it, so the field itself stays
	 * null until something sets it.
	 */
	public Integer getIdEmpresa() {
		if( this.idEmpresa == null )
			return this.coreMBean.getEmpresaUser().getId().getIdEmpresa();
		return this.idEmpresa;
	}

	public void setIdEmpresa(Integer idEmpresa) {
		this.idEmpresa = idEmpresa;
	}

	public String getFiltroUsuarios() {
		return filtroUsuarios;
	}

	public void setFiltroUsuarios(String filtroUsuarios) {
		this.filtroUsuarios = filtroUsuarios;
	}

	public List<Empresa> getEmpresas() {
		return empresas;
	}

	public void setEmpresas(List<Empresa> empresas) {
		this.empresas = empresas;
	}

	public Empresa getEmpresaCarta() {
		return empresaCarta;
	}

	public void setEmpresaCarta(Empresa empresaCarta) {
		this.empresaCarta = empresaCarta;
	}

	public List<EntidadeDTO> getEntidades() {
		return entidades;
	}

	public void setEntidades(List<EntidadeDTO> entidades) {
		this.entidades = entidades;
	}

	public Integer getEntidadesAdicionais() {
		return entidadesAdicionais;
	}

	public void setEntidadesAdicionais(Integer entidadesAdicionais) {
		this.entidadesAdicionais = entidadesAdicionais;
	}

	public List<SetorEntidade> getSetores() {
		return setores;
	}
	public List<SetorEntidadeResponsavel> getResponsaveisSetor() {
		return responsaveisSetor;
	}

	public List<TipoDocumento> getTiposCorrespondenciaCache() {
		return tiposCorrespondenciaCache;
	}

	public List<TipoDocumento> getTiposCorrespondencia() {
		return tiposCorrespondencia;
	}

	public void setTiposCorrespondencia(List<TipoDocumento> tiposCorrespondencia) {
		this.tiposCorrespondencia = tiposCorrespondencia;
	}

	public void setTiposCorrespondenciaCache(List<TipoDocumento> tiposCorrespondenciaCache) {
		this.tiposCorrespondenciaCache = tiposCorrespondenciaCache;
	}

	public List<Usuario> getUsuarios() {
		return usuarios;
	}

	public Usuario getUsuario() {
		return usuario;
	}

	public void setUsuario(Usuario usuario) {
		this.usuario = usuario;
	}

	public Boolean getUsuarioExterno() {
		return usuarioExterno;
	}

	public void setUsuarioExterno(Boolean usuarioExterno) {
		this.usuarioExterno = usuarioExterno;
	}

	public Integer getTotalPrazoResposta() {
		return totalPrazoResposta;
	}
	
	public String getFiltroPleitos() {
		return filtroPleitos;
	}

	public void setFiltroPleitos(String filtroPleitos) {
		this.filtroPleitos = filtroPleitos;
	}
	
	public String getFiltroLicencas() {
		return filtroLicencas;
	}

	public void setFiltroLicencas(String filtroLicencas) {
		this.filtroLicencas = filtroLicencas;
	}

	public String getFiltroRelacoes() {
		return filtroRelacoes;
	}

	public void setFiltroRelacoes(String filtroRelacoes) {
		this.filtroRelacoes = filtroRelacoes;
	}

	public Boolean getPerfilAdministrador() {
		return perfilAdministrador;
	}

	public List<Usuario> getUsuariosResposta() {
		return usuariosResposta;
	}

	public void setUsuariosResposta(List<Usuario> usuariosResposta) {
		this.usuariosResposta = usuariosResposta;
	}

	public List<Usuario> getUsuariosCache() {
		return usuariosCache;
	}

	public void setUsuariosCache(List<Usuario> usuariosCache) {
		this.usuariosCache = usuariosCache;
	}

	public List<EmpresaArea> getAreas() {
		return areas;
	}

	public List<Usuario> getResponsaveisArea() {
		return responsaveisArea;
	}

	public List<String> getCategorias() {
		return categorias;
	}

	public void setCategorias(List<String> categorias) {
		this.categorias = categorias;
	}

	public String getCategoria() {
		return categoria;
	}

	public void setCategoria(String categoria) {
		this.categoria = categoria;
	}

	public void setSetores(List<SetorEntidade> setores) {
		this.setores = setores;
	}

	public List<SetorEntidade> getSetoresCache() {
		return setoresCache;
	}

	public void setSetoresCache(List<SetorEntidade> setoresCache) {
		this.setoresCache = setoresCache;
	}

	public CorrespondenciaDestinatario getDestinatario() {
		return destinatario;
	}
	
	public void setDestinatario(CorrespondenciaDestinatario destinatario) {
		this.destinatario = destinatario;
	}

	public List<CorrespondenciaDestinatario> getDestinatarios() {
		return destinatarios;
	}

	public void setDestinatarios(List<CorrespondenciaDestinatario> destinatarios) {
		this.destinatarios = destinatarios;
	}

	public List<CorrespondenciaDestinatario> getDestinatariosNewSelecionados() {
		return destinatariosNewSelecionados;
	}

	public void setDestinatariosNewSelecionados(
			List<CorrespondenciaDestinatario> destinatariosNewSelecionados) {
		this.destinatariosNewSelecionados = destinatariosNewSelecionados;
	}

	public CorrespondenciaReferencia getReferencia() {
		return referencia;
	}

	public void setReferencia(CorrespondenciaReferencia referencia) {
		this.referencia = referencia;
	}

	public List<CorrespondenciaReferencia> getReferencias() {
		return referencias;
	}

	public void setReferencias(List<CorrespondenciaReferencia> referencias) {
		this.referencias = referencias;
	}

	public String getFiltroEntidades() {
		return filtroEntidades;
	}

	public void setFiltroEntidades(String filtroEntidades) {
		this.filtroEntidades = filtroEntidades;
	}

	public Integer getSelecaoEntidade() {
		return selecaoEntidade;
	}

	public void setSelecaoEntidade(Integer selecaoEntidade) {
		this.selecaoEntidade = selecaoEntidade;
	}

	public EntidadeDTO getEntidade() {
		return entidade;
	}

	public void setEntidade(EntidadeDTO entidade) {
		this.entidade = entidade;
	}

	public EntidadeDTO getEntidade2() {
		return entidade2;
	}

	public EntidadeDTO getEntidade3() {
		return entidade3;
	}

	public EntidadeDTO getEntidade4() {
		return entidade4;
	}

	public List<CorrespondenciaHistorico> getHistoricos() {
		return historicos;
	}

	public void setHistoricos(List<CorrespondenciaHistorico> historicos) {
		this.historicos = historicos;
	}

	public List<CorrespondenciaObrigacao> getObrigacoes() {
		return obrigacoes;
	}

	public CorrespondenciaObrigacao getObrigacao() {
		return obrigacao;
	}

	public void setObrigacao(CorrespondenciaObrigacao obrigacao) {
		this.obrigacao = obrigacao;
	}

	public KeyValue getLovEntidade() {
		return lovEntidade;
	}

	public void setLovEntidade(KeyValue lovEntidade) {
		this.lovEntidade = lovEntidade;
	}

	public KeyValue getLovEntidade2() {
		return lovEntidade2;
	}

	public void setLovEntidade2(KeyValue lovEntidade2) {
		this.lovEntidade2 = lovEntidade2;
	}

	public KeyValue getLovEntidade3() {
		return lovEntidade3;
	}

	public void setLovEntidade3(KeyValue lovEntidade3) {
		this.lovEntidade3 = lovEntidade3;
	}

	public KeyValue getLovEntidade4() {
		return lovEntidade4;
	}

	public void setLovEntidade4(KeyValue lovEntidade4) {
		this.lovEntidade4 = lovEntidade4;
	}

	public String getActualFocus() {
		return actualFocus;
	}

	public void setActualFocus(String actualFocus) {
		this.actualFocus = actualFocus;
	}

	public List<Usuario> getResponsaveisSelecionados() {
		return responsaveisSelecionados;
	}

	public void setResponsaveisSelecionados(List<Usuario> responsaveisSelecionados) {
		this.responsaveisSelecionados = responsaveisSelecionados;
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

	public Boolean getLocked() {
		return locked;
	}

	public void setLocked(Boolean locked) {
		this.locked = locked;
	}

	public String getOrigin() {
		return origin;
	}

	public void setOrigin(String origin) {
		this.origin = origin;
	}

	public List<CorrespondenciaDestinatario> getDestinatariosNew() {
		return destinatariosNew;
	}

	public void setDestinatariosNew(List<CorrespondenciaDestinatario> destinatariosNew) {
		this.destinatariosNew = destinatariosNew;
	}

	public List<Usuario> getUsuariosNew() {
		return usuariosNew;
	}

	public void setUsuariosNew(List<Usuario> usuariosNew) {
		this.usuariosNew = usuariosNew;
	}

	public Usuario getDestinatarioNew() {
		return destinatarioNew;
	}

	public void setDestinatarioNew(Usuario destinatarioNew) {
		this.destinatarioNew = destinatarioNew;
	}

	public String getFiltroDestinatarios() {
		return filtroDestinatarios;
	}

	public void setFiltroDestinatarios(String filtroDestinatarios) {
		this.filtroDestinatarios = filtroDestinatarios;
	}

	public Date getDatFinalProtocolo() {
		return datFinalProtocolo;
	}

	public void setDatFinalProtocolo(Date datFinalProtocolo) {
		this.datFinalProtocolo = datFinalProtocolo;
	}

	public KeyValue getLovObra() {
		return lovObra;
	}

	public void setLovObra(KeyValue lovObra) {
		this.lovObra = lovObra;
	}

	public List<EstruturaPer> getObras() {
		return obras;
	}

	public void setObras(List<EstruturaPer> obras) {
		this.obras = obras;
	}

	public Boolean getMultiplo() {
		return multiplo;
	}

	public void setMultiplo(Boolean multiplo) {
		this.multiplo = multiplo;
	}

	public EstruturaPer getObra() {
		return obra;
	}

	public void setObra(EstruturaPer obra) {
		this.obra = obra;
	}

	public String getFiltroObras() {
		return filtroObras;
	}

	public void setFiltroObras(String filtroObras) {
		this.filtroObras = filtroObras;
	}
	public String getDebouceFilter() {
		return debouceFilter;
	}

	public void setDebouceFilter(String debouceFilter) {
		this.debouceFilter = debouceFilter;
	}

	public String getTipoAnexo() {
		return tipoAnexo;
	}

	public void setTipoAnexo(String tipoAnexo) {
		this.tipoAnexo = tipoAnexo;
	}

	public List<Trecho> getTrechos() {
		return trechos;
	}

	public void setTrechos(List<Trecho> trechos) {
		this.trechos = trechos;
	}

	public List<NotificacaoGrupo> getGruposNotificacao() {
		return gruposNotificacao;
	}

	public void setGruposNotificacao(List<NotificacaoGrupo> gruposNotificacao) {
		this.gruposNotificacao = gruposNotificacao;
	}

	public List<NotificacaoNivel> getNiveisNotificacao() {
		return niveisNotificacao;
	}

	public void setNiveisNotificacao(List<NotificacaoNivel> niveisNotificacao) {
		this.niveisNotificacao = niveisNotificacao;
	}

	public List<NotificacaoStatus> getStatusNotificacao() {
		return statusNotificacao;
	}

	public void setStatusNotificacao(List<NotificacaoStatus> statusNotificacao) {
		this.statusNotificacao = statusNotificacao;
	}

	public List<TipoDocumento> getTiposCorrespondenciaFilho() {
		return tiposCorrespondenciaFilho;
	}

	public Integer getIdTipoCorrespondenciaPai() {
		return idTipoCorrespondenciaPai;
	}

	public void setIdTipoCorrespondenciaPai(Integer idTipoCorrespondenciaPai) {
		this.idTipoCorrespondenciaPai = idTipoCorrespondenciaPai;
	}

	public Integer getIdTipoCorrespondenciaFilho() {
		return idTipoCorrespondenciaFilho;
	}

	public void setIdTipoCorrespondenciaFilho(Integer idTipoCorrespondenciaFilho) {
		this.idTipoCorrespondenciaFilho = idTipoCorrespondenciaFilho;
	}

	public String getTipoCorrespondenciaPai() {
		return tipoCorrespondenciaPai;
	}

	public void setTipoCorrespondenciaPai(String tipoCorrespondenciaPai) {
		this.tipoCorrespondenciaPai = tipoCorrespondenciaPai;
	}

	public String getTipoCorrespondenciaFilho() {
		return tipoCorrespondenciaFilho;
	}

	public void setTipoCorrespondenciaFilho(String tipoCorrespondenciaFilho) {
		this.tipoCorrespondenciaFilho = tipoCorrespondenciaFilho;
	}

	public String getTipoClasseCorresp() {
		return tipoClasseCorresp;
	}

	public void setTipoClasseCorresp(String tipoClasseCorresp) {
		this.tipoClasseCorresp = tipoClasseCorresp;
	}

	/**
	 * Checks the permission against the class currently selected on the page, so the answer
	 * changes when tipoClasseCorresp changes.
	 */
	public Boolean hasPermissaoCorresp(String permissao) {
		return coreMBean.hasPermissaoAcessoClasse(permissao, this.tipoClasseCorresp);
	}

	public String getFluxoAprovacao() {
		return fluxoAprovacao;
	}

	public void setFluxoAprovacao(String fluxoAprovacao) {
		this.fluxoAprovacao = fluxoAprovacao;
	}

	public String getAprovacao() {
		return aprovacao;
	}

	public void setAprovacao(String aprovacao) {
		this.aprovacao = aprovacao;
	}

	public List<CorrespondenciaDestinatario> getResponsaveisInfo() {
		return responsaveisInfo;
	}

	public void setResponsaveisInfo(List<CorrespondenciaDestinatario> responsaveisInfo) {
		this.responsaveisInfo = responsaveisInfo;
	}

	public Integer getPrazoInternoArea() {
		return prazoInternoArea;
	}

	public void setPrazoInternoArea(Integer prazoInternoArea) {
		this.prazoInternoArea = prazoInternoArea;
	}

	/**
	 * Not stored: computed on every call by the service from the receipt date, the internal
	 * deadline count and the deadline type, so it follows any change to those three fields.
	 */
	public LocalDate getDataFinalInterna() {
		if (correspondencia == null) {
			return null;
		}
		return correspondenciaService.calcularDataPrazoInterno(getIdEmpresa(),
				correspondencia.getDatRecebimento(),
				correspondencia.getPrazoInterno(),
				correspondencia.getTipoPrazo());
	}

	/**
	 * Signed day count from today to the internal final date; a date five days ahead gives 5, and
	 * a date already past gives a negative number.
	 */
	public Integer getPrazoInternoDias() {
		LocalDate data = getDataFinalInterna();
		if (data == null) {
			return null;
		}
		return (int) ChronoUnit.DAYS.between(LocalDate.now(), data);
	}

	/**
	 * Needs a positive internal deadline and a date the service can compute; a count of zero or a
	 * null date both report it as not filled.
	 */
	public boolean isPrazoInternoPreenchido() {
		return correspondencia != null && correspondencia.getPrazoInterno() != null
				&& correspondencia.getPrazoInterno() > 0 && getDataFinalInterna() != null;
	}

	/**
	 * Inverse of getDataFinalInterna: the chosen date is turned back into a day count by the
	 * service. Null clears the count, and a date equal to the one already derived returns early so
	 * the stored count is left as it is.
	 */
	public void setDataFinalInterna(LocalDate dataFinalInterna) {
		if (correspondencia == null) {
			return;
		}
		if (dataFinalInterna == null) {
			correspondencia.setPrazoInterno(null);
			return;
		}
		if (dataFinalInterna.equals(getDataFinalInterna())) {
			return;
		}
		correspondencia.setPrazoInterno(
				correspondenciaService.calcularPrazoPorDataFinal(getIdEmpresa(),
						correspondencia.getDatRecebimento(),
						dataFinalInterna,
						correspondencia.getTipoPrazo()));
	}

	/**
	 * Only warns and changes nothing; an internal deadline of 10 against an official deadline of 5
	 * produces the message, while equal values or a missing value do not.
	 */
	public void handlePrazoInternoChange() {
		if (correspondencia == null) {
			return;
		}
		Integer interno = correspondencia.getPrazoInterno();
		Integer oficio = correspondencia.getPrazoOficio();
		if (interno != null && oficio != null && interno > oficio) {
			addWarningMessage(null, "Prazo interno", "O prazo interno (" + interno + ") é maior que o prazo do ofício (" + oficio + ").");
		}
	}

	/**
	 * Forward direction of the deadline pair: day count to final date. The date is set first so
	 * that the weekend and holiday check and the internal deadline warning that follow read the
	 * new value.
	 */
	public void handlePrazoOficioChange() {
		if (correspondencia == null || correspondencia.getDatRecebimento() == null
				|| correspondencia.getPrazoOficio() == null) {
			return;
		}
		correspondencia.setDatFinalProtocolo(
				correspondenciaService.calcularDataFinalPorPrazo(getIdEmpresa(),
						correspondencia.getDatRecebimento(),
						correspondencia.getPrazoOficio(),
						correspondencia.getTipoPrazo()));
		handleSelectDataFinalProtocolo();
		handlePrazoInternoChange();
	}

	/**
	 * Reverse direction: final date to day count. A receipt date after the final date only warns
	 * and leaves the count unchanged; otherwise the recomputed count is followed by the same
	 * weekend, holiday and internal deadline checks as handlePrazoOficioChange.
	 */
	public void handleDatFinalProtocoloChange() {
		if (correspondencia == null || correspondencia.getDatRecebimento() == null
				|| correspondencia.getDatFinalProtocolo() == null) {
			return;
		}
		if (correspondencia.getDatRecebimento().isAfter(correspondencia.getDatFinalProtocolo())) {
			addWarningMessage(null, "Data final", "A data final do protocolo não pode ser anterior à data de recebimento.");
			return;
		}
		correspondencia.setPrazoOficio(
				correspondenciaService.calcularPrazoPorDataFinal(getIdEmpresa(),
						correspondencia.getDatRecebimento(),
						correspondencia.getDatFinalProtocolo(),
						correspondencia.getTipoPrazo()));
		handleSelectDataFinalProtocolo();
		handlePrazoInternoChange();
	}

	public String getFiltroCondicionantes() {
		return filtroCondicionantes;
	}

	public void setFiltroCondicionantes(String filtroCondicionantes) {
		this.filtroCondicionantes = filtroCondicionantes;
	}

	public List<CorrespondenciaRelacao> getRelacoes() {
		return relacoes;
	}

	public List<CorrespondenciaRelacao> getRelacoesCalc() {
		return relacoesCalc;
	}
	public List<CorrespondenciaRelacao> getRelacoesData() {
		return relacoesData;
	}

	public CorrespondenciaRelacao getRelacao() {
		return relacao;
	}

	public void setRelacao(CorrespondenciaRelacao relacao) {
		this.relacao = relacao;
	}
	
	public List<DicionarioPropertyVO> getPreferencias() {
		return preferencias;
	}

	public void setPreferencias(List<DicionarioPropertyVO> preferencias) {
		this.preferencias = preferencias;
	}

	public DicionarioPropertyVO[] getSelPrefs() {
		return selPrefs;
	}

	public void setSelPrefs(DicionarioPropertyVO[] selPrefs) {
		this.selPrefs = selPrefs;
	}

	public CorrespondenciaRevisao getRevisao() {
		return revisao;
	}

	public void setRevisao(CorrespondenciaRevisao revisao) {
		this.revisao = revisao;
	}

	public List<CorrespondenciaRevisao> getRevisoes() {
		return revisoes;
	}

	public void setRevisoes(List<CorrespondenciaRevisao> revisoes) {
		this.revisoes = revisoes;
	}

	public Boolean getPrazoDias() {
		return prazoDias;
	}

	public void setPrazoDias(Boolean prazoDias) {
		this.prazoDias = prazoDias;
	}

	public Boolean getUsuariosCopia() {
		return usuariosCopia;
	}

	public void setUsuariosCopia(Boolean usuariosCopia) {
		this.usuariosCopia = usuariosCopia;
	}

	public Boolean getPrazoExterno() {
		return prazoExterno;
	}

	public void setPrazoExterno(Boolean prazoExterno) {
		this.prazoExterno = prazoExterno;
	}

	public Boolean getFinalSemana() {
		return finalSemana;
	}

	public void setFinalSemana(Boolean finalSemana) {
		this.finalSemana = finalSemana;
	}

	public List<ModeloNumeracao> getProtocolosInternos() {
		return protocolosInternos;
	}

	public void setProtocolosInternos(List<ModeloNumeracao> protocolosInternos) {
		this.protocolosInternos = protocolosInternos;
	}

	public Usuario getUsuarioProrrogacao() {
		return usuarioProrrogacao;
	}

	public void setUsuarioProrrogacao(Usuario usuarioProrrogacao) {
		this.usuarioProrrogacao = usuarioProrrogacao;
	}

	public Integer getTipoProrrogacao() {
		return tipoProrrogacao;
	}

	public void setTipoProrrogacao(Integer tipoProrrogacao) {
		this.tipoProrrogacao = tipoProrrogacao;
	}

	public LocalDate getDataFinalProrrogacao() {
		return dataFinalProrrogacao;
	}

	public void setDataFinalProrrogacao(LocalDate dataFinalProrrogacao) {
		this.dataFinalProrrogacao = dataFinalProrrogacao;
	}
	public Integer getDiasProrrogacao() {
		return diasProrrogacao;
	}

	public void setDiasProrrogacao(Integer diasProrrogacao) {
		this.diasProrrogacao = diasProrrogacao;
	}

	public Boolean getRestritoPadrao() {
		return restritoPadrao;
	}

	public void setRestritoPadrao(Boolean restritoPadrao) {
		this.restritoPadrao = restritoPadrao;
	}

	public Boolean getRetiraPrazos() {
		return retiraPrazos;
	}

	public void setRetiraPrazos(Boolean retiraPrazos) {
		this.retiraPrazos = retiraPrazos;
	}

	public Boolean getCalculaDataFinal() {
		return calculaDataFinal;
	}

	public void setCalculaDataFinal(Boolean calculaDataFinal) {
		this.calculaDataFinal = calculaDataFinal;
	}
	
	public Boolean getFluxoFaixaDominio() {
		return fluxoFaixaDominio;
	}

	public List<KeyValue> getTiposProtocolo() {
		return tiposProtocolo;
	}

	public String getFiltroProcessos() {
		return filtroProcessos;
	}

	public void setFiltroProcessos(String filtroProcessos) {
		this.filtroProcessos = filtroProcessos;
	}

	public ProcessoInterno getProcessoInterno() {
		return processoInterno;
	}

	public void setProcessoInterno(ProcessoInterno processoInterno) {
		this.processoInterno = processoInterno;
	}

	public List<Tema> getTemas() {
		return temas;
	}

	public List<ProcessoInterno> getProcessosInternos() {
		return processosInternos;
	}

	public List<ModeloNumeracao> getModelosNumeracao() {
		return modelosNumeracao;
	}

	public void setModelosNumeracao(List<ModeloNumeracao> modelosNumeracao) {
		this.modelosNumeracao = modelosNumeracao;
	}

	public Boolean getPermiteGerarNroMinuta() {
		return permiteGerarNroMinuta;
	}

	public Boolean getPermiteGerarNroMinutaPoderConcedente() {
		return permiteGerarNroMinutaPoderConcedente;
	}

	/**
	 * Only logs; the page state is built by initNew, which has to run before any other handler
	 * because it creates correspondencia.
	 */
	@PostConstruct
	public void init() {
		LOG.debug("Iniciando CorrespondenciaNewMBean...");
	}
	public void initNew() {
		LOG.debug("initNew...");
		try {
			// Defaults to the user's current company when the page did not pass one.
			if( this.idEmpresa == null )
				this.idEmpresa = this.coreMBean.getEmpresaUser().getEmpresa().getId();
			// The company must be one of the user's companies; otherwise the user is sent to the
			// main page with a flash error and nothing else is loaded.
			Boolean validaEmpresa = false;
			for( UsuarioEmpresa userEmp : this.coreMBean.getEmpresasUser() ) {
				if( userEmp.getEmpresa().getId().equals(this.idEmpresa) ) {
					validaEmpresa = true;
					break;
				}
			}
			if (validaEmpresa == false) {
				redirect(this.coreMBean.getMainPage());
				addFlashErrorMessage(null, "Empresa", "Erro de informações na empresa.");
				return;
			}
			this.empresas = this.coreService.findEmpresas(null, null);
			this.empresaCarta = this.coreService.getEmpresaById(this.idEmpresa);
			// Company reference values are cast straight to Boolean; a missing value stays null
			// rather than false.
			this.usuariosCopia = (Boolean) this.coreService.getRefValueByName(this.idEmpresa, TipoRefCode.CORRESPONDENCIA_USUARIOS_COPIA);
			this.prazoExterno = (Boolean) this.coreService.getRefValueByName(
					this.idEmpresa, TipoRefCode.CORRESPONDENCIA_PRAZO_EXTERNO);
			this.calculaDataFinal = 
					(Boolean) this.coreService.getRefValueByName(this.idEmpresa, TipoRefCode.CORRESPONDENCIA_CALCULAR_DATA_FINAL);
			this.fluxoFaixaDominio =
					(Boolean) this.coreService.getRefValueByName(this.idEmpresa, TipoRefCode.CORRESPONDENCIA_FLUXO_FAIXA_DOMINIO);
			UsuarioPerfil perfil = this.segurancaService
					.getExtensaoPerfilByUsuario(this.coreMBean.getUsuario().getId());
			// Administrator flag and the two draft-number permissions are read here;
			// handleSelectClasse later replaces the permissions with class-specific ones.
			this.perfilAdministrador = perfil.getAdministradorBoolean();
			this.permiteGerarNroMinuta = this.coreMBean.hasPermissaoAcesso("GERAR_NUMERO_MINUTA");
			this.permiteGerarNroMinutaPoderConcedente = this.coreMBean.hasPermissaoAcesso("GERAR_NUMERO_MINUTA_PODER_CONC");

			// The category list is created before the authorization check, so a user without the
			// right still gets an empty list while correspondencia stays null.
			categorias = new ArrayList<String>();
			if( !this.hasAuthorization(coreMBean, "Adicionar correspondência", true) )
				return;
			// Reference year and month come from today; Calendar.MONTH counts from zero, so the
			// third month reads 2 and is stored as 3.
			Date sysDate = new Date(System.currentTimeMillis());
			Calendar calDate = Calendar.getInstance();
			calDate.setTime(sysDate);
			this.correspondencia = new Correspondencia();
			this.correspondencia.setAnoReferencia(calDate.get(Calendar.YEAR));
			this.correspondencia.setMesReferencia(calDate.get(Calendar.MONTH) + 1);
			this.correspondencia.setTipoPrazo("C");
			// When the fatal-deadline field is hidden, the official deadline is preset from the
			// company default instead of being typed in.
			if (!coreMBean.isPrazoFatalVisivel()) {
				this.correspondencia.setPrazoOficio(
						(Integer) this.coreService.getRefValueByName(this.idEmpresa, TipoRefCode.CORRESPONDENCIA_PRAZO_PADRAO));
			}
			destinatariosNew = new ArrayList<CorrespondenciaDestinatario>();
			// Field and interface configuration are loaded before areas and types so the first
			// render of the page can already resolve labels and visibility.
			this.createColumnsConfigCorresp();
			this.createConfigInterface();
			this.fillAreas();
			this.refreshView();
			this.entidadesAdicionais = 1;
			this.processoInterno = new ProcessoInterno();
		} catch (BusinessException ejbExc) {
			LOG.error("BizExc", ejbExc);
			addErrorMessage(null, "Erro buscando", ejbExc);
		}
	}
	/**
	 * Reloads the recipients from the database, so it needs a record that already has an id.
	 */
	private void initDestinatarios() {
		LOG.debug("Init destinatários...");
		try {
			this.destinatarios = this.correspondenciaService.findDestinatarios(this.correspondencia.getId().getIdEmpresa(), 
					this.correspondencia.getId().getIdCorrespondencia());
		} catch (BusinessException bizExc) {
			LOG.error("bizExc", bizExc);
			addErrorMessage(null, "Destinatários", "Erro carregando destinatários.");
		}
	}
	/**
	 * Loads recipients of type 3 into responsaveisInfo, the approvers into responsaveis and all
	 * users for the answer field. totalPrazoResposta sums the approvers' deadlines, skipping
	 * nulls: deadlines 3, null and 5 give 8.
	 */
	private void initResponsaveis() {
		try {
			this.responsaveisInfo = 
					this.correspondenciaService.findDestinatariosByTipo(this.correspondencia.getId().getIdEmpresa(), 
							this.correspondencia.getId().getIdCorrespondencia(), 3);
			this.responsaveis = this.correspondenciaService.findResponsaveis(this.correspondencia.getId().getIdCorrespondencia(),
					this.correspondencia.getId().getIdEmpresa());
			this.usuariosResposta = this.segurancaService.findUsuarios(null, false);
			if( this.responsavel == null )
				this.responsavel = new CorrespondenciaResponsavel();
			this.totalPrazoResposta = 0;
			for( CorrespondenciaResponsavel resp : this.responsaveis ) {
				if( resp.getPrazo() != null )
					this.totalPrazoResposta += resp.getPrazo();
			}
		} catch (BusinessException bizExc) {
			LOG.error("bizExc", bizExc);
			addErrorMessage(null, "Responsáveis", "Erro carregando responsáveis.");
		}
	}
	public String save() {
		CorrespondenciaPK correspPK = null;
		try {
			// Checks the add right for the selected class; without it the method returns null and
			// the page stays where it is.
			if( !this.hasAuthorization(coreMBean,"Adicionar correspondência", tipoClasseCorresp, false) )
				return null;
			// Fills the company part of the key when missing, preferring the page's company and
			// otherwise the user's.
			if (correspondencia.getId().getIdEmpresa() == null) {
				if( this.idEmpresa != null )
					correspondencia.getId().setIdEmpresa(idEmpresa);
				else
					correspondencia.getId().setIdEmpresa(coreMBean.getEmpresaUser().getEmpresa().getId());
			}
			// A receipt date later than today is turned into a BusinessException, which the catch
			// below shows as a save error.
			if (correspondencia.getDatRecebimento().isAfter(LocalDate.now())) {
				throw new BusinessException("Data de recebimento não pode ser posterior ao dia atual.");
			}
			// Only records without an id are created here; a second submit after the id was set
			// logs and returns null.
			Boolean newCorresp = this.correspondencia.getId().getIdCorrespondencia() == null;
			if( !newCorresp ) {
				LOG.error("Correspondência já salva.");
				return null;
			}
			// Autocomplete selections hold only key and label, so their keys are copied into the
			// record's id fields just before saving.
			if( lovEntidade != null ) {
				correspondencia.setIdEntidade(Integer.valueOf(lovEntidade.getKey().toString()));
			}
			if( lovEntidade2 != null ) {
				correspondencia.setIdEntidade2(Integer.valueOf(lovEntidade2.getKey().toString()));
			}
			if( lovEntidade3 != null ) {
				correspondencia.setIdEntidade3(Integer.valueOf(lovEntidade3.getKey().toString()));
			}
			if( lovEntidade4 != null ) {
				correspondencia.setIdEntidade4(Integer.valueOf(lovEntidade4.getKey().toString()));
			}
			if( lovObra != null ) {
				correspondencia.setIdObra(Integer.valueOf(lovObra.getKey().toString()));
			}
			// For class "COE" the elaboration date is taken from the receipt date.
			if (this.correspondencia.getTipoCorrespondencia().getClasse().equals("COE")) {
				this.correspondencia.setDatElaboracao(this.correspondencia.getDatRecebimento());
			}
			// The internal deadline is dropped when the fatal-deadline field is not visible for
			// the user, so a value typed earlier is not saved.
			if (!isPrazoInternoHabilitado()) {
				this.correspondencia.setPrazoInterno(null);
			}
			LOG.debug(String.format("Salvando responsaveis setor: %d, %s, id setor: %d", correspondencia.getIdResponsavelSetor(),
					correspondencia.getResponsavelSetor(),
					correspondencia.getIdSetor()));
			// One service call creates the record together with the in-memory obligations,
			// attachments and copy recipients, and returns the new key.
			correspPK = 
					correspondenciaService.createCorrespondencia(correspondencia, obrigacoes, anexos, destinatariosNew, 
							coreMBean.getUsuario().getLogin(), getIPExterno(), this.coreMBean.getSessao().getSessionId());
			addFlashMessage("growl", "Correspondência", "Correspondência salva com sucesso.");
			// Refreshing the pending list runs in its own try so that a failure there is only
			// logged and does not turn a completed save into an error.
			try {
				this.coreMBean.fillCorrespondencias();
			} catch (RuntimeException exc) {
				LOG.error("Falha ao recarregar pendências após criar correspondência: idCorresp={}, idEmpresa={}, idUsuario={}",
						correspPK.getIdCorrespondencia(),
						correspPK.getIdEmpresa(),
						this.coreMBean.getUsuario().getId(),
						exc);
			}
			correspondencia.getId().setIdCorrespondencia(correspPK.getIdCorrespondencia());
			
			// Builds a redirect to the edit page of the new record; external users get the
			// external edit page. Example: company 3, record 15 gives
			// ...correspondenciaEdit.faces?faces-redirect=true&idEmpresa=3&idCorrespondencia=15.
			StringBuilder fwdPage = new StringBuilder();
			fwdPage.append("/pages/correspondencias");
			if( coreMBean.isUsuarioExterno() == false )
				fwdPage.append("/correspondenciaEdit.faces");
			else
				fwdPage.append("/externo/correspondenciaExternoEdit.faces");
			fwdPage.append("?faces-redirect=true");
			fwdPage.append("&idEmpresa=").append(correspondencia.getId().getIdEmpresa());
			fwdPage.append("&idCorrespondencia=").append(correspondencia.getId().getIdCorrespondencia());
			return fwdPage.toString();
		} catch (BusinessException bizExc) {
			LOG.error("BizExc", bizExc);
			addErrorMessage(null, "Erro salvando", bizExc);
		} catch (RuntimeException exc) {
			LOG.error("Falha no salvamento da correspondência: idEmpresa={}, idUsuario={}, gravada={}",
					correspondencia != null && correspondencia.getId() != null ? correspondencia.getId().getIdEmpresa() : null,
					coreMBean.getUsuario() != null ? coreMBean.getUsuario().getId() : null,
					correspPK != null,
					exc);
			if (correspPK != null) {
				addErrorMessage(null, "Correspondência salva",
						"A correspondência foi salva, mas a tela não pôde ser aberta. Localize-a na consulta de correspondências.");
			} else {
				addErrorMessage(null, "Erro salvando",
						"Não foi possível salvar a correspondência. Tente novamente ou acione o suporte.");
			}
		}
		return null;
	}
	/**
	 * Pages opened with an origin return to the main page; otherwise to the correspondence search.
	 */
	public String cancel() {
		if( this.origin != null )
			return coreMBean.getMainPage();
		return "/pages/correspondencias/consultaCorrespondencias.faces?faces-redirect=true";
	}
	/**
	 * After loading the area's candidates it stores the area at once for saved records, adopts the
	 * area's default responsible when there is one and reloads the history; new records only get
	 * the focus moved to the responsible field.
	 */
	public void handleSelectArea() {
		LOG.debug("handleSelectArea...");
		this.internalHandleSelectArea();
		try {
			if( this.correspondencia.getId().getIdCorrespondencia() != null )
				this.correspondenciaService.saveArea(this.correspondencia, coreMBean.getUsuario().getId());
			EmpresaArea area = null;
			for( EmpresaArea areaItem : areas ) {
				if( areaItem.getId().equals(this.correspondencia.getIdArea()) ) {
					area = areaItem;
					break;
				}
			}
			if( area != null && area.getIdResponsavel() != null ) {
				this.correspondencia.setIdResponsavelArea(area.getIdResponsavel());
				this.internalHandleSelectResponsavelArea();
			}
			if( this.correspondencia.getId().getIdCorrespondencia() != null )
				this.fillHistoricos();

			if( this.correspondencia.getId().getIdCorrespondencia() == null )
				actualFocus = ":correspEditForm:idRespArea";
		} catch (BusinessException bizExc) {
			LOG.error("BizExc", bizExc);
			addErrorMessage(null, "Responsáveis Área", bizExc.getMessage());
		}
	}
	/**
	 * Finds the area by id in the loaded list; an id not in the list gives an empty candidate list
	 * and leaves prazoInternoArea unchanged.
	 */
	public void internalHandleSelectArea() {
		if( this.correspondencia.getIdArea() == null ) {
			addErrorMessage(null, "Erro", "Área não informada/selecionada.");
			return;
		}
		try {
			EmpresaArea area = null;
			for( EmpresaArea areaItem : areas ) {
				if( areaItem.getId().equals(this.correspondencia.getIdArea()) ) {
					area = areaItem;
					break;
				}
			}
			this.responsaveisArea = new ArrayList<Usuario>();
			if( area != null ) {
				this.responsaveisArea.addAll(this.cadastroService.findCandidatosResponsavelArea(area));
				this.prazoInternoArea = area.getPrazoInterno();
			}
		} catch (BusinessException bizExc) {
			LOG.error("BizExc", bizExc);
			addErrorMessage(null, "Responsáveis Área", bizExc.getMessage());
		}
	}
	/**
	 * New records keep the choice in memory for save; saved records store it at once and load the
	 * members of the answering area, which isResponsavelResposta and saveDestinatario read.
	 */
	public void internalHandleSelectResponsavelArea() {
		if( this.correspondencia.getId().getIdCorrespondencia() == null )
			return;
		try {
			this.correspondenciaService.saveResponsavelArea(correspondencia, this.coreMBean.getUsuario().getId());
			if( correspondencia.getIdAreaResposta() != null ) {
				this.usuariosAreaResposta = 
						this.segurancaService.findUsuariosByArea(correspondencia.getIdAreaResposta());
			}
		} catch (BusinessException bizExc) {
			LOG.error("BizExc", bizExc);
			addErrorMessage(null, "Responsáveis Área", bizExc.getMessage());
		}
	}
	/**
	 * Reloads the company and its areas and moves the record's key to the new company; a company
	 * that is not found is reported after the key has already been changed.
	 */
	public void handleSelectEmpresa() {
		if( correspondencia == null )
			return;
		try {
			this.empresaCarta = this.coreService.getEmpresaById(idEmpresa);
			fillAreas();
			this.correspondencia.getId().setIdEmpresa(idEmpresa);
			if (empresaCarta == null) {
				addErrorMessage(null, "Erro", "Empresa selecionada não encontrada.");
				return;
			}
		} catch (BusinessException bizExc) {
			LOG.error("bizExc", bizExc);
			addErrorMessage(null, "Seleção empresa", bizExc);
			return;
		} 
		fillAreas();
	}
	/**
	 * Loads the entity's name from the database and stores it in the slot chosen by
	 * selecaoEntidade. Slot 1 also fills categories and sectors, applies the default sector and
	 * moves the focus; slots 2 to 4 only set the id and label.
	 */
	public void handleSelectEntidade() {
		if( this.entidade == null )
			return;
		Integer idx = this.selecaoEntidade;
		if( idx == null )
			idx = 1;
		LOG.debug("Selecionando Entidade {}", idx);
		Entidade entidadeDB = this.cadastroService.getEntidadeById(this.entidade.getId());
		this.entidade = new EntidadeDTO(this.entidade.getId(), entidadeDB.getNome());
		if( idx == 1  ) {
			this.correspondencia.setIdEntidade(this.entidade.getId());
			this.correspondencia.setEntidade(entidadeDB);
			this.internalSelectEntidade();
			handleAddEntidade();
			hasGerarNumeroMinuta();
			this.lovEntidade = new KeyValue(this.entidade.getId(), this.entidade.getNome());
			this.actualFocus = ":correspEditForm:idCategoriaSetor";
		} else if( idx == 2 ) {
			this.correspondencia.setIdEntidade2(this.entidade.getId());
			this.lovEntidade2 = new KeyValue(this.entidade.getId(), this.entidade.getNome());
		} else if( idx == 3 ) {
			this.correspondencia.setIdEntidade3(this.entidade.getId());
			this.lovEntidade3 = new KeyValue(this.entidade.getId(), this.entidade.getNome());
		} else if (idx == 4 ) {
			this.correspondencia.setIdEntidade4(this.entidade.getId());
			this.lovEntidade4 = new KeyValue(this.entidade.getId(), this.entidade.getNome());
		}		
	}
	public void handleCadastrarEntidade() {
		LOG.debug("Iniciando handleCadastrarEntidade()...");
	}
	/**
	 * Rebuilds categories and sectors for the record's entity and, when a sector is already set,
	 * presets its default responsible.
	 */
	public void internalSelectEntidade() {
		if( this.entidade == null )
			return;
		this.lovEntidade = new KeyValue(this.entidade.getId(), this.entidade.getNome());
		fillSetores(this.correspondencia.getIdEntidade());
		if( this.correspondencia.getIdSetor() != null ) {
			fillResponsavelSetor(this.correspondencia.getIdSetor());
		}
	}
	/**
	 * Autocomplete handler: builds a DTO from the key alone and lets handleSelectEntidade fetch
	 * the name, using whatever slot selecaoEntidade currently holds.
	 */
	public void handleSelectEntidadeComplete() {
		if( lovEntidade == null )
			return;
		this.entidade = new EntidadeDTO(Integer.valueOf(this.lovEntidade.getKey().toString()), null);
		this.handleSelectEntidade();
	}
	/**
	 * Slots 2 to 4 only keep the DTO here; their ids reach the record in save or
	 * handleSelectEntidade.
	 */
	public void handleSelectEntidade2Complete() {
		if( this.lovEntidade2 == null )
			return;
		this.entidade2 = new EntidadeDTO(Integer.valueOf(this.lovEntidade2.getKey().toString()), null);
	}
	public void handleSelectEntidade3Complete() {
		if( this.lovEntidade3 == null )
			return;
		this.entidade3 = new EntidadeDTO(Integer.valueOf(this.lovEntidade3.getKey().toString()), null);
	}
	public void handleSelectEntidade4Complete() {
		if( this.lovEntidade4 == null )
			return;
		this.entidade4 = new EntidadeDTO(Integer.valueOf(this.lovEntidade4.getKey().toString()), null);
	}
	/**
	 * Same company fallback as getIdEmpresa, but stored; areas are loaded with false as the second
	 * filter argument.
	 */
	private void fillAreas() {
		try {
			if( this.idEmpresa == null )
				this.idEmpresa = this.coreMBean.getEmpresaUser().getId().getIdEmpresa();
			this.areas = this.cadastroService.findAreasByEmpresa(
				this.idEmpresa, false);
		} catch (BusinessException bizExc) {
			LOG.error("bizExc", bizExc);
			addErrorMessage(null, "Áreas da empresa", bizExc);
		} 
	}
	private void fillHistoricos() {
		if( this.correspondencia == null )
			return;
		try {
			this.historicos = this.correspondenciaService.findHistoricos(this.correspondencia.getId().getIdCorrespondencia(), 
				this.correspondencia.getId().getIdEmpresa());
		} catch (BusinessException bizExc) {
			LOG.error("BizExc", bizExc);
			addErrorMessage(null, "Históricos", bizExc.getMessage());
		}
	}
	/**
	 * Collects the entity's distinct non-empty categories in first-seen order: sectors with
	 * categories "A", empty, "A" and "B" give ["A", "B"]. Categories and sectors are cleared
	 * first, so a missing entity leaves both empty.
	 */
	private void fillSetores(Integer idEntidade) {
		this.categorias = new ArrayList<String>();
		this.setores = new ArrayList<SetorEntidade>();
		if( idEntidade == null ) {
			addErrorMessage(null, "Erro", "Entidade não informada.");
			return;
		}
		try {
			Entidade entidade = this.cadastroService.getEntidadeById(idEntidade);
			this.setoresCache = entidade.getSetores();
			for( SetorEntidade setr : this.setoresCache ) {
				if( setr.getCategoria() != null && 
					(!setr.getCategoria().isEmpty() && !this.categorias.contains(setr.getCategoria()) ) )
					this.categorias.add(setr.getCategoria());
			}
		} catch (BusinessException bizExc) {
			LOG.error("BizExc", bizExc);
			addErrorMessage(null, "Erro setores", bizExc.getMessage());
		} 
	}
	/**
	 * Loads the sector's responsible users. For saved records the stored sector is read back and a
	 * history entry is written only when the chosen sector differs from it.
	 */
	public void handleSelectSetor() {
		if( this.correspondencia.getIdSetor() == null ) {
			addErrorMessage(null, "Erro", "Setor não selecionado.");
			return;
		}
		try {
			Integer idEntidade = this.correspondencia.getIdEntidade();
			Integer idSetor = this.correspondencia.getIdSetor();
			this.responsaveisSetor =
					this.cadastroService.findResponsaveisBySetor(idEntidade, idSetor);
			if( this.correspondencia.getId().getIdCorrespondencia() != null ) {
				Correspondencia correspDB = 
						this.correspondenciaService.getCorrespondenciaById(this.correspondencia.getId().getIdCorrespondencia(),
								this.getCorrespondencia().getId().getIdEmpresa());
				if( !this.correspondencia.getIdSetor().equals(correspDB.getIdSetor()) ) {
					this.correspondenciaService.criarHistorico(this.correspondencia.getId().getIdEmpresa(), 
							this.correspondencia.getId().getIdCorrespondencia(), "Setor alterado", null, this.coreMBean.getUsuario().getId());
					this.fillHistoricos();
				}
			}
			LOG.debug(String.format("responsaveisSetor: %s", responsaveisSetor.toString()));
		} catch (BusinessException bizExc) {
			LOG.error("BizExc", bizExc);
			addErrorMessage(null, "Erro buscando responsáveis", bizExc.getMessage());
		}
	}
	/**
	 * Finds the chosen parent type in the cache and builds the sub-type list in two passes: direct
	 * children, then their children. With parent 10, child 11 under 10 and 12 under 11, the list
	 * is [11, 12]; a type under 12 is not added.
	 */
	public void handleSelectTipoCorresp() {
		LOG.debug("Iniciando handleSelectTipoCorresp...");
		if( this.correspondencia == null ) {
			addErrorMessage(null, "Erro", "Tipo de correspondência não informado.");
			return;
		}
		TipoDocumento tipoCorresp = null;
		for( TipoDocumento tipo : this.tiposCorrespondenciaCache ) {
			if( tipo.getId().getIdTipoDocumento().equals(this.idTipoCorrespondenciaPai) ) {
				tipoCorresp = tipo;
				break;
			}
		}
		Boolean newCorresp = 
				this.correspondencia.getId().getIdCorrespondencia() == null;
		if( tipoCorresp != null ) {
			this.correspondencia.setTipoCorrespondencia(tipoCorresp);
			// Only new records take the type id here; saved records change type through
			// saveTipoCorresp.
			if( newCorresp )
				this.correspondencia.setIdTipoCorrespondencia(tipoCorresp.getId().getIdTipoDocumento());
			this.tiposCorrespondenciaFilho = new ArrayList<TipoDocumento>();
			List<Integer> idsTipoDocumento = new ArrayList<Integer>();
			for( TipoDocumento tipo : this.tiposCorrespondenciaCache ) {
				if( tipo.getIdTipoDocumentoPai() == null )
					continue;
				if( tipo.getIdTipoDocumentoPai().equals(tipoCorresp.getId().getIdTipoDocumento()) ) {
					this.tiposCorrespondenciaFilho.add(tipo);
					idsTipoDocumento.add(tipo.getId().getIdTipoDocumento());
				}
			}
			for( TipoDocumento doc: tiposCorrespondenciaCache ) {
				if( idsTipoDocumento.contains(doc.getIdTipoDocumentoPai()) &&
					!this.tiposCorrespondenciaFilho.contains(doc) )
					this.tiposCorrespondenciaFilho.add(doc);
			}
			// A type bound to an entity preselects that entity and its default sector, then runs
			// the full entity selection.
			if( tipoCorresp.getIdEntidade() != null ) {
				Entidade entidadeDB = this.cadastroService.getEntidadeById(tipoCorresp.getIdEntidade());
				this.entidade = new EntidadeDTO(entidadeDB.getId(), entidadeDB.getNome());
				if( entidadeDB.getIdSetorPadrao() != null ) 
					this.correspondencia.setIdSetor(entidadeDB.getIdSetorPadrao());
				this.handleSelectEntidade();
			}
			if( this.correspondencia.getId().getIdCorrespondencia() == null )
				actualFocus = ":correspEditForm:tipoCorresp";
		}
	}
	/**
	 * The sub-type replaces the record's type id; as with the parent, a sub-type bound to an
	 * entity preselects it and its default sector.
	 */
	public void handleSelectTipoCorrespFilho() {
		LOG.debug("Iniciando handleSelectTipoCorrespFilho...");
		if( this.correspondencia == null || this.idTipoCorrespondenciaFilho == null )
			return;
		TipoDocumento tipoCorresp = null;
		for( TipoDocumento tipo : this.tiposCorrespondenciaCache ) {
			if( tipo.getId().getIdTipoDocumento().equals(this.idTipoCorrespondenciaFilho) ) {
				tipoCorresp = tipo;
				this.correspondencia.setIdTipoCorrespondencia(tipoCorresp.getId().getIdTipoDocumento());
				break;
			}
		}
		if( tipoCorresp.getIdEntidade() != null ) {
			Entidade entidadeDB = this.cadastroService.getEntidadeById(tipoCorresp.getIdEntidade());
			this.entidade = new EntidadeDTO(entidadeDB.getId(), entidadeDB.getNome());
			if( entidadeDB.getIdSetorPadrao() != null ) 
				this.correspondencia.setIdSetor(entidadeDB.getIdSetorPadrao());
			this.handleSelectEntidade();
		}

		if( this.idTipoCorrespondenciaFilho != null )
			this.actualFocus = ":correspEditForm:tipoCorrespFilho";
	}

	/**
	 * Sends the protocol type to the service with the record's current key and the user id.
	 */
	public void handleSelectTipoProtocolo() {
		if( this.correspondencia == null || this.correspondencia.getTipoProtocolo() == null ) {
			addErrorMessage(null, "Erro", "Tipo de protocolo não informado.");
			return;
		}
		try {
			correspondenciaService.saveTipoProtocolo(this.correspondencia.getId().getIdEmpresa(), 
					this.correspondencia.getId().getIdCorrespondencia(), this.correspondencia.getTipoProtocolo(), 
					this.coreMBean.getUsuario().getId());
		} catch (BusinessException bizExc) {
			LOG.error("BizExc", bizExc);
			addErrorMessage(null, "Tipo protocolo", bizExc.getMessage());
		}
	}
	/**
	 * Reads the attachment kind from the request; multiple files are allowed only when the kind is
	 * the generic attachment code.
	 */
	public void prepareAnexo()  {
		if( !this.hasAuthorization(coreMBean, "Incluir Anexo correspondência", this.tipoClasseCorresp, true) )
			return;
		Map<String, String> params = this.getFacesCtx().getExternalContext().getRequestParameterMap();
		this.tipoAnexo = null;
		this.multiplo = false;
		if( params.containsKey("tipoAnexo") ) {
			this.tipoAnexo = params.get("tipoAnexo");
			if( this.tipoAnexo.equals(TipoAnexoCorrespondencia.TIPO_ANEXO.getCode()) )
				this.multiplo = true;
		}
	}
	/**
	 * For class "COR" the first uploaded file becomes the official letter and later ones are plain
	 * attachments; other classes always get attachments. The file goes to a temporary path, and
	 * the entry is kept in anexos for save.
	 */
	public void handleUploadOficioNew(FileUploadEvent event) {
		LOG.debug("Executando Upload do Documento/Oficio... ({})", event.getFile().getFileName());
		if( this.idEmpresa == null )
			this.idEmpresa = this.coreMBean.getEmpresaUser().getId().getIdEmpresa();
		CorrespondenciaAnexo uploadTmp = new CorrespondenciaAnexo();
		uploadTmp.getId().setIdEmpresa(this.idEmpresa);
		if( this.correspondencia.getId().getIdCorrespondencia() != null )
			uploadTmp.getId().setIdCorrespondencia(this.correspondencia.getId().getIdCorrespondencia());
		if( this.anexos == null )
			this.anexos = new ArrayList<CorrespondenciaAnexo>();
		if( this.anexos.size() == 0 && this.tipoClasseCorresp.equals("COR")) {
			uploadTmp.setTipoAnexo(TipoAnexoCorrespondencia.TIPO_OFICIO.getCode());
		} else {
			uploadTmp.setTipoAnexo(TipoAnexoCorrespondencia.TIPO_ANEXO.getCode());
		}
		String fileName = event.getFile().getFileName();
		String nomeAnexo = fileName;
		// Reduz o nome do arquivo para os últimos 150 caracteres.
		if( nomeAnexo.length() > 150 ) {
			nomeAnexo = nomeAnexo.substring(nomeAnexo.length() - 150, nomeAnexo.length());
		}
		Long fileSize = event.getFile().getSize();
		uploadTmp.setAnexo(new Anexo());
		uploadTmp.getAnexo().setNome(nomeAnexo);
		uploadTmp.getAnexo().setTipo(event.getFile().getContentType());
		uploadTmp.getAnexo().setTamanho(fileSize.intValue());
		this.anexos.add(uploadTmp);
		try {
			InputStream istream = event.getFile().getInputStream();
			String extensao = FilenameUtils.getExtension(event.getFile().getFileName()).toLowerCase();
			uploadTmp.getAnexo().setExtensao(extensao);
			UUID uuid = UUID.randomUUID();
			StringBuilder tempFile = new StringBuilder();
			// Temporary name is the java.io.tmpdir value read from the Hibernate Environment
			// properties, a random UUID and the lower-cased extension, so two uploads with the
			// same name do not overwrite each other.
			tempFile.append(Environment.getProperties().getProperty("java.io.tmpdir"));
			tempFile.append(File.separator);
			tempFile.append(uuid.toString());
			tempFile.append(".").append(extensao);
			uploadTmp.setTempFileName(tempFile.toString());
			uploadTmp.setDatHorCadastro(LocalDateTime.now());
			uploadTmp.setIdUsuarioIns(this.coreMBean.getUsuario().getId());
			File outFile = new File(uploadTmp.getTempFileName());
			try {
				// The stream is closed in finally whether or not the copy succeeds.
				Files.copy(istream, outFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
			} finally {
				istream.close();
			}
			LOG.debug("Upload '{}' em '{}'", nomeAnexo, tempFile);
			addInfoMessage("growl", "Upload", "Upload realizado com sucesso.");
		} catch (IOException ioExc) {
			addErrorMessage(null, "I/O Exc", ioExc.getMessage());
			LOG.error("ioExc", ioExc);
		}				
	}
	/**
	 * Starts an empty approver for the current record, clears the user search and builds the list
	 * of areas that have users, without repeats, sorted by sigla and then description. Pairs with
	 * a null area or a null sigla compare as less than.
	 */
	public void prepareResponsavel() {
		LOG.debug("Prepare addResponsavel...");
		this.responsavel = new CorrespondenciaResponsavel();
		this.responsavel.getId().setIdEmpresa(this.correspondencia.getId().getIdEmpresa());
		this.responsavel.getId().setIdCorrespondencia(this.correspondencia.getId().getIdCorrespondencia());
		this.filtroUsuarios = null;
		this.usuario = null;
		if( this.areasSelecionadas != null )
			this.areasSelecionadas.clear();
		this.usuarios = new ArrayList<Usuario>();
		this.areasResponsaveis = new ArrayList<EmpresaArea>();
		try {
			List<UsuarioArea> areasResponsaveisCache = new ArrayList<UsuarioArea>();
			areasResponsaveisCache = 
				this.segurancaService.findUsuariosAreaByEmpresa(this.correspondencia.getId().getIdEmpresa(), null, null, false);
			for( UsuarioArea area : areasResponsaveisCache ) {
				if( !this.areasResponsaveis.contains(area.getArea()) )
					this.areasResponsaveis.add(area.getArea());
			}
			this.areasResponsaveis.sort(new Comparator<EmpresaArea>() {
				@Override
				public int compare(EmpresaArea o1, EmpresaArea o2) {
					if( o1 != null && o2 != null ) {
						if( o1.getSigla() != null && o2.getSigla() != null) {
							int idx = o1.getSigla().compareTo(o2.getSigla());
							if( idx == 0 )
								return o1.getDescricao().compareTo(o2.getDescricao());
							return idx;
						} else
							return -200;
					} else
						return -100;
				}
			});
			this.responsaveisAreaCache = this.cadastroService.findResponsaveisArea(this.correspondencia.getId().getIdEmpresa());
		} catch (BusinessException bizExc) {
			LOG.error("bizExc", bizExc);
			addErrorMessage(null, "Carregando responsáveis", bizExc);
		}
	}
	/**
	 * Swaps the ordem of the chosen approver with its neighbour and re-sorts. With orders 1, 2, 3,
	 * moving the one at 2 up gives it 1 and its neighbour 2. A null neighbour order counts as 1
	 * when moving up and as size minus one when moving down; the first and last entries cannot
	 * move past the ends.
	 */
	public void reorderResponsaveis() {
		LOG.debug("Executando reorder responsáveis...");
		Map<String, String> params = FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap();
		Boolean orderUp = Boolean.valueOf(params.get("up"));
		Integer idResponsavel = Integer.valueOf(params.get("idResponsavel"));
		if( idResponsavel != null ) {
			for( int idx = 0; idx < this.responsaveis.size(); idx++ ) {
				CorrespondenciaResponsavel ordemResp = this.responsaveis.get(idx);
				if( !ordemResp.getIdResponsavel().equals(idResponsavel) )
					continue;
				if( orderUp ) {
					if( idx > 0 ) {
						Integer idxOrd = this.responsaveis.get(idx - 1).getOrdem();
						if( idxOrd == null )
							idxOrd = 1;
						this.responsaveis.get(idx - 1).setOrdem(ordemResp.getOrdem());
						ordemResp.setOrdem(idxOrd);
					}
				} else {
					if( idx < (this.responsaveis.size() - 1) ) {
						Integer idxOrd = this.responsaveis.get(idx + 1).getOrdem();
						if( idxOrd == null )
							idxOrd = (this.responsaveis.size() - 1);
						this.responsaveis.get(idx + 1).setOrdem(ordemResp.getOrdem());
						ordemResp.setOrdem(idxOrd);
					}
				}
				break;
			}
			Collections.sort(this.responsaveis, new OrdemParametroComparator());
		}
	}
	/**
	 * Orders approvers by ordem; when either side or its ordem is null the pair compares as equal,
	 * so entries without an order keep their place relative to the others.
	 */
	private final class OrdemParametroComparator implements Comparator<CorrespondenciaResponsavel>{

		@Override
		public int compare(CorrespondenciaResponsavel obj,
				CorrespondenciaResponsavel other) {
			if( obj == null || obj.getOrdem() == null )
				return 0;
			if( other == null || other.getOrdem() == null)
				return 0;
			return obj.getOrdem().compareTo(other.getOrdem());
		}
		
	}
	/**
	 * True only when all of these hold: record, attachments and an answering user or area exist;
	 * some answer letter has a responsible; the given approver is the current user and still not
	 * approved; nobody has rejected; and, in sequential flow, the approver holds the first pending
	 * sequence.
	 */
	public Boolean isResponsavelAprovacao(CorrespondenciaResponsavel responsavel) {
		if( this.correspondencia == null ) {
			LOG.debug("Correspondência não informada ou inválida.");
			return false;
		}
		if( this.anexos == null ) {
			LOG.debug("Anexos não informados ou inválidos.");
			return false;
		}
		if( this.correspondencia.getIdUsuarioResposta() == null && 
			this.correspondencia.getIdAreaResposta() == null ) {
			LOG.debug("Responsável pela resposta não informado ou inválido.");
			return false;
		}
		Boolean aprovar = false;
		for( CorrespondenciaAnexo anx : this.anexos ) {
			if( anx.getTipoAnexo().equals(TipoAnexoCorrespondencia.TIPO_CARTA_RESPOSTA.getCode())  && anx.getIdResponsavel() != null ) {
				aprovar = true;
				break;
			}
		}
		if( !aprovar )
			LOG.debug("Anexo relacionados à aprovação não encontrado.");
		Integer userId = this.coreMBean.getUsuario().getId();
		if( aprovar )
			aprovar = responsavel.getIdResponsavel().equals(userId);
		if( aprovar ) {
			Integer seqAprovar = null;
			// Sequential flow: only the first pending sequence in list order may approve, so the
			// list must be in approval order.
			if( this.correspondencia.getFluxoAprovacao().equals(FluxoAprovacao.SEQUENCIAL.getCode()) ) {
				for( int idx = 0; idx < this.responsaveis.size(); idx++ ) {
					if( this.responsaveis.get(idx).getStatus().equals(
							TipoStatusResponsavel.PENDENTE.getCode()) ) {
						seqAprovar = this.responsaveis.get(idx).getId().getSequencia();
						break;
					}
				}
				aprovar = responsavel.getId().getSequencia() != null &&
						responsavel.getId().getSequencia().equals(seqAprovar);
			} else if( this.correspondencia.getFluxoAprovacao().equals(FluxoAprovacao.PARALELA.getCode()) ) {
				for( int idx = 0; idx < this.responsaveis.size(); idx++ ) {
					if( this.responsaveis.get(idx).getStatus().equals(
							TipoStatusResponsavel.PENDENTE.getCode()) &&
						this.responsaveis.get(idx).getIdResponsavel().equals(userId) ) {
						seqAprovar = this.responsaveis.get(idx).getId().getSequencia();
						break;
					}
				}
			}
		} else
			LOG.debug("Usuário responsável pela aprovação ({}) não é o usuário atual({}).", 
					responsavel.getIdResponsavel(), userId);
		// Verifica se já foi reprovado.
		if( aprovar ) {
			Boolean reprovado = false;
			for( int idx = 0; idx < this.responsaveis.size(); idx++ ) {
				if( this.responsaveis.get(idx).getStatus().equals(
						TipoStatusResponsavel.REPROVADO.getCode()) ) {
					reprovado = true;
					break;
				}
			}
			if( reprovado )
				return false;
		} else
			LOG.debug("Usuário atual({}) não é o próximo da lista de aprovações.",
					userId);
		
		if( responsavel.getStatus().equals(TipoStatusResponsavel.APROVADO.getCode()) ) {
			aprovar = false;
			LOG.debug("Responsável({}) já realizou a aprovação..", userId);
		}
		return aprovar;
	}

	/**
	 * Merges the users of every selected area without repeats, keeping only names that contain the
	 * filter, ignoring case, so "ana" matches "MARIANA". With no filter every user of those areas
	 * is kept; the result is sorted by name.
	 */
	public void handleSearchUsuarios() {
		LOG.debug("Buscando usuários...");
		if( this.usuarios == null )
			this.usuarios = new ArrayList<Usuario>();
		this.usuarios.clear();
		if( this.responsaveisAreaCache != null ) {
			if( this.areasSelecionadas != null ) {
				for( Integer itemArea : this.areasSelecionadas ) {
					List<Usuario> responsaveisLst = this.responsaveisAreaCache.get(itemArea);
					if( responsaveisLst != null ) {
						for( Usuario usr : responsaveisLst ) {
							if( !this.usuarios.contains(usr) && this.filtroUsuarios == null )
								this.usuarios.add(usr);
							else if( !this.usuarios.contains((usr)) && 
									usr.getNome().toUpperCase().indexOf(this.filtroUsuarios.toUpperCase()) != -1 )
								this.usuarios.add(usr);
						}
					} 
				}
			}
			Collections.sort(this.usuarios, new Comparator<Usuario>(){
				@Override
				public int compare(Usuario usr1, Usuario usr2) {
					int cmp = 0;
					if( usr1.getNome() != null && usr2.getNome() != null )
						cmp = usr1.getNome().compareTo(usr2.getNome());
					return cmp;
				}
			});
		}
	}

	/**
	 * A specific answering user takes precedence; only when none is set is membership in the
	 * answering area checked, using usuariosAreaResposta.
	 */
	public Boolean isResponsavelResposta() {
		Boolean aprovar = false;
		Integer idUsuario = this.coreMBean.getUsuario().getId();
		if( correspondencia.getIdUsuarioResposta() != null ) {
			if( correspondencia.getIdUsuarioResposta().equals(idUsuario) )
				aprovar = true;
		} else if( correspondencia.getIdAreaResposta() != null ) {
			for( UsuarioArea usrArea : this.usuariosAreaResposta ) {
				if( usrArea.getId().getIdUsuario().equals(idUsuario) ) {
					aprovar = true;
					break;
				}
			}
		}
		return aprovar;
	}
	/**
	 * Receipt date plus the given days; null days count as 0, so the receipt date itself comes
	 * back.
	 */
	public LocalDate getPrevisaoResponsavel(Integer diasPrevisao) {
		if( this.correspondencia == null )
			return null;
		if( diasPrevisao == null )
			diasPrevisao = 0;
		if( this.correspondencia.getDatRecebimento() == null )
			return null;
		LocalDate datRecebimento = 
				LocalDate.of(this.correspondencia.getDatRecebimento().getYear(),
						this.correspondencia.getDatRecebimento().getMonth(),
						this.correspondencia.getDatRecebimento().getDayOfMonth());
		return datRecebimento.plusDays(diasPrevisao);
	}
	/**
	 * A record without a priority shows the description of the low priority code.
	 */
	public String getPrioridadeDesc() {
		if( this.correspondencia == null )
			return null;
		Integer priorid = this.correspondencia.getPrioridade();
		if( priorid == null )
			return TipoPrioridadeCorrespondencia.getDescription(TipoPrioridadeCorrespondencia.BAIXA.getCode());
		return TipoPrioridadeCorrespondencia.getDescription(priorid);
	}
	/**
	 * True as soon as any one approver has approved, not only when all have.
	 */
	public Boolean isAprovado() {
		Boolean aprovacao = false;
		if( this.responsaveis != null ) {
			for( CorrespondenciaResponsavel resp : this.responsaveis ) {
				if( !resp.getStatus().equals(TipoStatusResponsavel.APROVADO.getCode()) ) {
					continue;
				}
				aprovacao = true;
				break;
			}
		}
		return aprovacao;
	}
	/**
	 * True as soon as any one approver has rejected.
	 */
	public Boolean isReprovado() {
		Boolean reprovado = false;
		if( this.responsaveis != null ) {
			for( CorrespondenciaResponsavel resp : this.responsaveis ) {
				if( !resp.getStatus().equals(TipoStatusResponsavel.REPROVADO.getCode()) ) {
					continue;
				}
				reprovado = true;
				break;
			}
		}
		return reprovado;
	}
	/**
	 * Records that are closed or marked as not registered count as finished.
	 */
	public Boolean isEncerrada() {
		return this.correspondencia != null && 
				(this.getCorrespondencia().getStatus().equals(TipoStatusCorrespondencia.NAO_PROTOCOLADO.getCode()) || 
				 this.getCorrespondencia().getStatus().equals(TipoStatusCorrespondencia.ENCERRADO.getCode()));
	}
	/**
	 * Keeps sectors whose category matches ignoring case, and also sectors with no category. The
	 * first kept sector is selected and its responsible users loaded; with none kept the sector is
	 * left as it was.
	 */
	public void handleSelectCategoria() {
		this.setores = new ArrayList<SetorEntidade>();
		if( categoria == null )
			return;
		LOG.debug("Iniciando handleSelectCategoria({})...", this.categoria);
		if( this.setoresCache != null && !this.setoresCache.isEmpty() ) {
			for( SetorEntidade setor : this.setoresCache ) {
				if( setor.getCategoria() != null && !setor.getCategoria().toUpperCase().equals(categoria.toUpperCase()) ) {
					continue;
				}
				this.setores.add(setor);
			}
		}
		if( this.setores.size() > 0 ) {
			this.correspondencia.setIdSetor(this.setores.get(0).getId());
			this.handleSelectSetor();
		}
	}
	/**
	 * Rebuilds the types for the class, re-reads both draft-number permissions for that class and,
	 * when types exist, reruns type selection for the current parent id.
	 */
	public void handleSelectClasse() {
		LOG.debug("Iniciando handleSelectClasse...");
		this.internalHandleSelectClasse();
		this.permiteGerarNroMinuta = 
				this.coreMBean.hasPermissaoAcessoClasse("GERAR_NUMERO_MINUTA", this.tipoClasseCorresp);
		this.permiteGerarNroMinutaPoderConcedente = 
				this.coreMBean.hasPermissaoAcessoClasse("GERAR_NUMERO_MINUTA_PODER_CONC", this.tipoClasseCorresp);
		if( !this.tiposCorrespondencia.isEmpty() )
			this.handleSelectTipoCorresp();
	}
	/**
	 * Keeps top-level types whose class matches ignoring case; with no class the list stays empty.
	 */
	public void internalHandleSelectClasse() {
		this.tiposCorrespondencia = new ArrayList<TipoDocumento>();
		if( tipoClasseCorresp == null )
			return;
		for( TipoDocumento tip : this.tiposCorrespondenciaCache ) {
			if( tip.getClasse().toUpperCase().equals(this.tipoClasseCorresp.toUpperCase()) &&
				tip.getIdTipoDocumentoPai() == null )
				this.tiposCorrespondencia.add(tip);
		}
	}
	/**
	 * Resets the recipient dialog for the current record and loads areas, users per area and all
	 * users; the area sort matches prepareResponsavel.
	 */
	public void prepareDestinatario() {
		this.destinatario = new CorrespondenciaDestinatario();
		this.destinatario.getId().setIdEmpresa(this.correspondencia.getId().getIdEmpresa());
		this.destinatario.getId().setIdCorrespondencia(this.correspondencia.getId().getIdCorrespondencia());
		this.filtroUsuarios = null;
		if( this.areasSelecionadas != null )
			this.areasSelecionadas.clear();
		if( this.responsaveisSelecionados != null )
			this.responsaveisSelecionados.clear();
		this.usuarios = new ArrayList<Usuario>();
		try {
			List<UsuarioArea> areasResponsaveisCache = new ArrayList<UsuarioArea>();
			this.areasResponsaveis = new ArrayList<EmpresaArea>();
			areasResponsaveisCache = 
				this.segurancaService.findUsuariosAreaByEmpresa(this.correspondencia.getId().getIdEmpresa(), null, null, false);
			for( UsuarioArea area : areasResponsaveisCache ) {
				if( !this.areasResponsaveis.contains(area.getArea()) )
					this.areasResponsaveis.add(area.getArea());
			}
			this.responsaveisAreaCache = this.cadastroService.findResponsaveisArea(this.correspondencia.getId().getIdEmpresa());
			this.usuariosCache = this.segurancaService.findUsuarios(null, false);
			this.areasResponsaveis.sort(new Comparator<EmpresaArea>() {
				@Override
				public int compare(EmpresaArea o1, EmpresaArea o2) {
					if( o1 != null && o2 != null ) {
						if( o1.getSigla() != null && o2.getSigla() != null) {
							int idx = o1.getSigla().compareTo(o2.getSigla());
							if( idx == 0 )
								return o1.getDescricao().compareTo(o2.getDescricao());
							return idx;
						} else
							return -200;
					} else
						return -100;
				}
			});
		} catch (BusinessException bizExc) {
			LOG.error("bizExc", bizExc);
			addErrorMessage(null, "Usuários", bizExc);
		}
	}
	/**
	 * Stores each selected user as a recipient of type 2, then mails the area responsible and
	 * either the answering user or every member of the answering area. The recipient list is
	 * reloaded even when storing failed.
	 */
	public void saveDestinatario() {
		if( this.responsaveisSelecionados.isEmpty() == true ) {
			addErrorMessage("msgDestinatario", "Usuário", "Selecione um usuário.");
			return;
		}
		LOG.debug("Salvando destinatário...");
		try {
			for( Usuario usu : this.responsaveisSelecionados ) {
				this.destinatario = new CorrespondenciaDestinatario();
				this.destinatario.setTipo(2);
				this.destinatario.setIdUsuario(usu.getId());
				this.destinatario.getId().setIdEmpresa(this.correspondencia.getId().getIdEmpresa());
				this.destinatario.getId().setIdCorrespondencia(this.correspondencia.getId().getIdCorrespondencia());
				this.destinatario.setUsuario(usu);
				this.correspondenciaService.saveDestinatario(this.destinatario, 
						this.coreMBean.getUsuario().getId());
			}
			// The mail text is the record id, the entity name when there is one, and a fixed event
			// text, joined by " - ".
			StringBuilder eventoTxt = new StringBuilder();
			eventoTxt.append(this.correspondencia.getId().getIdCorrespondencia());
			if( this.correspondencia.getIdEntidade() != null ) {
				this.correspondencia.setEntidade(this.cadastroService.getEntidadeById(this.correspondencia.getIdEntidade()));
				eventoTxt.append(" - ").append(this.correspondencia.getEntidade().getNome());
			}
			eventoTxt.append(" - ").append("Inclusão de destinatário(s)");
			ArrayList<Integer> toIds = new ArrayList<Integer>();
			if( this.correspondencia.getIdResponsavelArea() != null ) {
				toIds.add(this.correspondencia.getIdResponsavelArea());
			}
			if( this.correspondencia.getIdUsuarioResposta() != null ) {
				toIds.add(this.correspondencia.getIdUsuarioResposta());
			} else if( this.correspondencia.getIdAreaResposta() != null ) {
				for( UsuarioArea usrArea : this.usuariosAreaResposta ) {
					toIds.add(usrArea.getId().getIdUsuario());
				}
			}
			Integer idUsrMail = this.coreMBean.getUsuario().getId();
			this.correspondenciaService.generateMail(this.correspondencia, 
					toIds, 
					idUsrMail, 
					eventoTxt.toString(),
					null,
					true,
					"SAVE_DESTINATARIO");
		} catch (BusinessException bizExc) {
			LOG.error("bizExc", bizExc);
			addErrorMessage(null, "Destinatários", bizExc);
		}
		this.initDestinatarios();
	}
	/**
	 * Removes only from the in-memory copy list; nothing is written to the database here.
	 */
	public void removeDestinatario() {
		if( this.destinatariosNewSelecionados.size() == 0 ) {
			addErrorMessage("growl", "Erro removendo", "Nenhum destinatário selecionado.");
			return;
		}
		try {
			for( CorrespondenciaDestinatario usrDest : destinatariosNewSelecionados ) {
				destinatariosNew.remove(usrDest);
			}
			destinatariosNewSelecionados.clear();
			addFlashMessage("growl", "Sucesso!", "Usuário(s) em cópia(s) removidos com sucesso");
		} catch (BusinessException bizExc) {
			LOG.error("bizExc", bizExc);
			addErrorMessage(null, "Destinatários", bizExc);
		}
	}
	/**
	 * Clears slot 2, 3 or 4 and recounts the visible slots as 1 plus each filled extra slot: with
	 * slots 2 and 4 filled, removing 2 gives 2. Slot 1 is not cleared here.
	 */
	public void removeEntidade() {
		if( this.selecaoEntidade == null )
			return;
		if( this.selecaoEntidade == 2 ) {
			this.lovEntidade2 = null;
			this.entidade2 = null;
			this.correspondencia.setIdEntidade2(null);
		} else if( this.selecaoEntidade == 3 ) {
			this.lovEntidade3 = null;
			this.entidade3 = null;
			this.correspondencia.setIdEntidade3(null);
		} else if( this.selecaoEntidade == 4 ) {
			this.lovEntidade4 = null;
			this.entidade4 = null;
			this.correspondencia.setIdEntidade4(null);
		}
		this.entidadesAdicionais = 1;
		if( this.correspondencia.getIdEntidade2() != null )
			this.entidadesAdicionais++;
		if( this.correspondencia.getIdEntidade3() != null )
			this.entidadesAdicionais++;
		if( this.correspondencia.getIdEntidade4() != null )
			this.entidadesAdicionais++;
	}
	/**
	 * A null index means slot 1; the previous search text and results are cleared for the dialog.
	 */
	public void prepareAddEntidade(Integer entidadeIdx) {
		if( entidadeIdx == null )
			entidadeIdx = 1;
		LOG.debug("Preparando addEntidade {}", entidadeIdx);
		this.filtroEntidades = null;
		this.entidades = null;
		this.selecaoEntidade = entidadeIdx;
	}
	/**
	 * Queries only when the filter text changed since the last search, using the record's company
	 * and otherwise the page's.
	 */
	public void handleSearchEntidades() {
		if( this.debouceFilter == null || 
			( !this.debouceFilter.equals(this.filtroEntidades) ) ) {
			LOG.debug("Iterando entidades, via cache...");
			this.debouceFilter = this.filtroEntidades;
			Integer idEmpresa = null;
			if( this.correspondencia.getId().getIdEmpresa() != null )
				idEmpresa = this.correspondencia.getId().getIdEmpresa();
			else
				idEmpresa = this.idEmpresa;
			this.entidades = 
				this.cadastroService.findEntidadesByEmpresa(idEmpresa,
						this.filtroEntidades);
		}
	}
	/**
	 * When the entity has a default sector, selects it, its category and the sector's default
	 * responsible; category selection may also pick the first sector of that category before the
	 * default sector is loaded again.
	 */
	private void handleAddEntidade() {
		LOG.debug("handleAddEntidade...");
		if( this.correspondencia.getEntidade() == null )
			return;
		Entidade entidade = this.correspondencia.getEntidade();
		if( entidade.getIdSetorPadrao() != null ) {
			this.correspondencia.setIdSetor(entidade.getIdSetorPadrao());
			try {
				SetorEntidade setor = this.cadastroService.getSetorEntidade(entidade.getIdSetorPadrao());
				if( setor != null ) {
					this.categoria = setor.getCategoria();
					this.handleSelectCategoria();
					this.handleSelectSetor();
					if( setor.getIdResponsavelPadrao() != null )
						this.correspondencia.setIdResponsavelSetor(setor.getIdResponsavelPadrao());
				}
			} catch (BusinessException bizExc) {
				LOG.error("BizExc", bizExc);
				addErrorMessage(null, "Erro buscando SetorEntidade", bizExc);
				return;
			}
		}
	}
	/**
	 * Caps the visible entity slots at 4.
	 */
	public void prepareAddEntidadeAdicional() {
		LOG.debug("prepareAddEntidadeAdicional...");
		this.entidadesAdicionais++;
		if( this.entidadesAdicionais > 4 )
			this.entidadesAdicionais = 4;
	}
	/**
	 * Keeps at least the first entity slot visible.
	 */
	public void handleRemoveEntidadeAdicional() {
		LOG.debug("handleRemoveEntidadeAdicional...");
		this.entidadesAdicionais--;
		if( this.entidadesAdicionais < 1 )
			this.entidadesAdicionais = 1;
	}

	/**
	 * Splits a numbering format into tokens: each character alone, and each brace group as one
	 * token. "AB{ANO}-{X" gives "A", "B", "{ANO}", "-", "{X"; an unclosed group is kept as it is.
	 * Null or empty input gives null.
	 */
	private List<String> processaFormato(String formato) {
		if( formato == null || formato.isEmpty() )
			return null;
		List<String> vars = new ArrayList<String>();
		for( int i = 0; i < formato.length(); i++ ) {
			char item = formato.charAt(i);
			if( item == '{' ) {
				StringBuilder variavel = new StringBuilder();
				variavel.append(item);
				while( item != '}' ) {
					i++;
					if( i >= formato.length() ) {
						vars.add(variavel.toString());
						break;
					}
					item = formato.charAt(i);
					variavel.append(item);
				}
				if( item == '}' )
					vars.add(variavel.toString());
			} else {
				vars.add(String.valueOf(item));
			}
		}
		return vars;
	}
	/**
	 * Renders a sample number from a format: known tokens become today's values, sequences become
	 * "01" or "0001", and unknown tokens are copied. With no areas loaded,
	 * "{SIGLA_AREA}-{SEQUENCIA_4}" gives "GAC-0001".
	 */
	public String getExemplo(String formato) {
		if( formato == null || formato.isEmpty() )
			return null;
		String areaTeste = "GAC";
		if( this.areas != null && !this.areas.isEmpty() )
			areaTeste = this.areas.get(0).getSigla();
		Calendar calData = Calendar.getInstance();
		StringBuilder sample = new StringBuilder();
		for( String var : processaFormato(formato) ) {
			if( var.equals("{SIGLA_EMPRESA}") )
				sample.append(this.coreMBean.getEmpresaUser().getEmpresa().getSigla());
			else if( var.equals("{SIGLA_AREA}") )
				sample.append(areaTeste);
			else if( var.equals("{ANO_2}") )
				sample.append(String.format("%02d", calData.get(Calendar.YEAR) % 100));
			else if( var.equals("{ANO}") || 
				 	 var.equals("{ANO_4}") )
				sample.append(calData.get(Calendar.YEAR));
			else if( var.equals("{MES}") )
				sample.append(calData.get(Calendar.MONTH) + 1);
			else if( var.equals("{DIA}") )
				sample.append(calData.get(Calendar.DAY_OF_MONTH));
			else if( var.equals("{SEQUENCIA_2}"))
				sample.append("01");
			else if( var.equals("{SEQUENCIA_4}"))
				sample.append("0001");
			else if( var.contains("{VAR_SIGLA_1:") || var.contains("{VAR_SIGLA_2:") ) {
				// Takes the text after the colon: "{VAR_SIGLA_1:XYZ}" loses its braces, splits
				// into "VAR_SIGLA_1" and "XYZ", and "XYZ" is appended.
				String[] variableTmp = var.substring(1, var.length() - 1).split(":");
				sample.append(variableTmp[1]);
			} else
				sample.append(var);
		}
		return sample.toString();
	}

	/**
	 * After the service registers the sending, the local flag is set to 1 and the history reloaded
	 * so the page shows the new state without a full refresh.
	 */
	public void postarCorrespondencia() {
		LOG.debug("Postar correspondência...");
		try {
			this.correspondenciaService.executePostagem(this.correspondencia.getId().getIdCorrespondencia(), 
					this.correspondencia.getId().getIdEmpresa(), this.coreMBean.getUsuario().getId());
			this.correspondencia.setEnvioProtocolo(1);
			this.fillHistoricos();
		} catch (BusinessException bizExc) {
			LOG.error("BizExc", bizExc);
			addErrorMessage(null, "Erro enviando protocolo", bizExc);
		}
	}
	
	/**
	 * Uploads are refused while another session holds the record; otherwise only the answering
	 * user or area member may attach, and only until some approver has approved.
	 */
	public Boolean isAllowAnexar() {
		if( this.locked )
			return false;
		Boolean allow = this.isResponsavelResposta();
		if( allow )
			allow = !this.isAprovado();
		return allow;
	}
	
	/**
	 * Needs both the responsible id and its loaded user, and the id must be the current user's.
	 */
	public Boolean isResponsavelArea() {
		Boolean isResponsavel = false;
		if( this.correspondencia != null && this.correspondencia.getIdResponsavelArea() != null &&
			this.correspondencia.getResponsavelArea() != null &&
			this.correspondencia.getIdResponsavelArea().equals(this.coreMBean.getUsuario().getId()) )
			isResponsavel = true;
		return isResponsavel;
	}

	public void handleSelectAreaResp() {
		if( this.areasSelecionadas == null )
			return;
		this.handleSearchUsuarios();
	}
	/**
	 * Reloads the type cache and the prazo-removal flag and resets the sub-types and the entity
	 * slot count, without touching the record.
	 */
	public void refreshView() {
		LOG.debug("Executando refreshView");
		try {
			this.retiraPrazos = (Boolean) this.coreService.getRefValueByName(this.idEmpresa, TipoRefCode.CORRESPONDENCIA_RETIRAR_PRAZOS);
			tiposCorrespondenciaCache = this.cadastroService.findTiposDocumentos(this.idEmpresa, null);
			tiposCorrespondenciaFilho = new ArrayList<TipoDocumento>();
			this.entidadesAdicionais = 1;
		} catch (BusinessException bizExc) {
			LOG.error("BizExc", bizExc);
			addErrorMessage(null, "Erro refreshView", bizExc);
		}
	}
	/**
	 * Renews the record lock for this session. Another session's lock marks the page locked with a
	 * warning; no lock sends the user to the edit page. Otherwise changes made elsewhere are
	 * pulled in: draft number and answering user, and, when history changed, the history and
	 * attachments. Approvers are reloaded each time.
	 */
	public void refreshData() throws IOException {
		try {
			this.locked = false;
			BloqueioModulo bloqueio = null;
			if( this.correspondencia != null ) {
				bloqueio = this.coreService.updateBloqueio(this.correspondencia.getId().getIdEmpresa(), 
						this.correspondencia.getId().getIdCorrespondencia(), this.coreMBean.getSessao().getSessionId());
			}
			if( bloqueio != null ) {
				if( bloqueio.getSessao().equals(this.coreMBean.getSessao().getSessionId()) == false ) {
					this.locked = true;
					DateTimeFormatter dataFmt = DateTimeFormatter.ofPattern("dd/MM/yyyy");
					addWarningMessage(null, "Erro acessando", 
							String.format("Correspondência em uso, não é possível fazer alteração, usuário '%s'. Referência remota: '%s'", 
									bloqueio.getUsuario().getNome(), bloqueio.getDatHorSincronizado().format(dataFmt)));
				}
			} else if( this.locked.equals(false) ) {
				if( coreMBean.getUsuario().isExterno() == false ) {
					ExternalContext ectx = getFacesCtx().getExternalContext();
			        HttpServletRequest req = (HttpServletRequest) ectx.getRequest();
			        ectx.redirect(req.getContextPath() + 
			        		String.format("/pages/correspondencias/correspondenciaEdit.faces?faces-redirect=true&idCorrespondencia=%d&idEmpresa=%d", 
			        				this.correspondencia.getId().getIdCorrespondencia(), this.correspondencia.getId().getIdEmpresa()));
			        return;
				}
				ExternalContext ectx = getFacesCtx().getExternalContext();
		        HttpServletRequest req = (HttpServletRequest) ectx.getRequest();
		        ectx.redirect(req.getContextPath() + 
		        		String.format("/pages/correspondencias/externo/correspondenciaExternoEdit.faces?faces-redirect=true&idCorrespondencia=%d&idEmpresa=%d", 
		        				this.correspondencia.getId().getIdCorrespondencia(), this.correspondencia.getId().getIdEmpresa()));
		        return;
			}
			// Asks only for changes after the last change date, or the creation date when the
			// record never changed.
			LocalDateTime refreshDate = this.correspondencia.getDatHorAlteracao();
			if( refreshDate == null )
				refreshDate = this.correspondencia.getDatHorCadastro();
			Correspondencia correspDB = this.correspondenciaService.refreshData(this.correspondencia.getId().getIdEmpresa(), 
					this.correspondencia.getId().getIdCorrespondencia(), refreshDate);
			if( correspDB != null ) {
				if( correspDB.getNroMinuta() != null ) {
					if( this.correspondencia.getNroMinuta() == null ||
						!this.correspondencia.getNroMinuta().equals(correspDB.getNroMinuta()) )
						this.correspondencia.setNroMinuta(correspDB.getNroMinuta());
				} else if( this.correspondencia.getNroMinuta() != null )
					this.correspondencia.setNroMinuta(null);
				if( correspDB.getIdUsuarioResposta() != null ) {
					if( this.correspondencia.getIdUsuarioResposta() == null || 
						!this.correspondencia.getIdUsuarioResposta().equals(correspDB.getIdUsuarioResposta()) )
						this.correspondencia.setIdUsuarioResposta(correspDB.getIdUsuarioResposta());
				} else if( this.correspondencia.getIdUsuarioResposta() != null )
					this.correspondencia.setIdUsuarioResposta(null);
				if( correspDB.getHistoricosUpdateCount() != null && correspDB.getHistoricosUpdateCount() > 0 ) { 
					this.fillHistoricos();
					List<CorrespondenciaAnexo> anexosDB = 
							this.correspondenciaService.findAnexos(correspDB.getId().getIdCorrespondencia(), correspDB.getId().getIdEmpresa());
					// Stored attachments replace the local list when they are absent while the
					// local list has entries, when the sizes differ, or when any stored attachment
					// is not in the local list according to equals.
					if( anexosDB == null || anexosDB.isEmpty() ) {
						if( this.anexos != null && this.anexos.size() > 0 )
							this.anexos = anexosDB;
					} else {
						if( this.anexos == null || (this.anexos != null && this.anexos.size() != anexosDB.size() )) {
							this.anexos = anexosDB;
						} else {
							Boolean flagDiff = false;
							for( CorrespondenciaAnexo anexoDB : anexosDB ) {
								if( !this.anexos.contains(anexoDB) ) {
									flagDiff = true;
									break;
								}
							}
							if( flagDiff )
								this.anexos = anexosDB;
						}
					}
				}
				this.initResponsaveis();
			}
		} catch (BusinessException ejbExc1) {
			LOG.error("BizExc", ejbExc1);
			addErrorMessage(null, "Erro buscando", ejbExc1);
		}
	}
	/**
	 * Unlocked pages update only the polling component; locked pages update every component with
	 * the autoRefresh style class.
	 */
	public String getAutoRefreshCtrls() {
		if( this.locked != null && this.locked.equals(false) )
			return "@this";
		return "@(.autoRefresh)";
	}
	/**
	 * The revision time is set locally only when the service reports success, so the page shows it
	 * without reloading.
	 */
	public void revisarCorrespondencia() {
		LOG.debug("Iniciando revisão de correspondência");
		try {
			if( this.correspondenciaService.revisarCorrespondencia(this.correspondencia.getId().getIdEmpresa(), 
						this.correspondencia.getId().getIdCorrespondencia(), this.coreMBean.getUsuario().getId(), getIPExterno()) ) {
				this.correspondencia.setDatHorRevisaoGestor(LocalDateTime.now());
				addFlashMessage("growl", "Revisão", "Correspondência revisada com sucesso.");
			}
		} catch (BusinessException bizExc) {
			LOG.error("bizExc", bizExc);
			addErrorMessage(null, "Revisão", bizExc);
		}
	}
	/**
	 * True only for the area responsible and only while the record has no manager revision time.
	 */
	public Boolean hasRevisao(Correspondencia corresp) {
		if( corresp != null && corresp.getIdResponsavelArea() != null ) {
			Boolean flagRevisao = false;
			if( corresp.getDatHorRevisaoGestor() == null &&
				corresp.getIdResponsavelArea().equals(this.coreMBean.getUsuario().getId()) ) {
				flagRevisao = true;
			}
			return flagRevisao;
		}
		return false;
	}
	/**
	 * Autocomplete source: entities of the record's company, or the page's company, as id and name
	 * pairs; a service error shows a message and returns null.
	 */
	public List<KeyValue> completeEntidade(String searchToken) {
		try {
			Integer idEmpresa = null;
			if( this.correspondencia.getId().getIdEmpresa() != null )
				idEmpresa = this.correspondencia.getId().getIdEmpresa();
			else
				idEmpresa = this.idEmpresa;
			List<KeyValue> result = new ArrayList<KeyValue>();
			List<EntidadeDTO> entidades = 
					this.cadastroService.findEntidadesByEmpresa(idEmpresa, searchToken);
			for( EntidadeDTO entidade : entidades ) {
				result.add(new KeyValue(entidade.getId(), entidade.getNome()));
			}
			return result;
		} catch (BusinessException bizExc) {
			addErrorMessage(null, "Erro buscando entidades.", bizExc);
		}
		return null;
	}
	/**
	 * Presets the sector's default responsible; a sector that is not found leaves the current
	 * value.
	 */
	private void fillResponsavelSetor(Integer idSetor) {
		SetorEntidade setorEntidade = this.cadastroService.getSetorEntidade(idSetor);
		if( setorEntidade != null ) {
			this.correspondencia.setIdResponsavelSetor(setorEntidade.getIdResponsavelPadrao());
		}
	}
	/**
	 * Unlike prepareDestinatario, the areas and users come from the logged-in user's company,
	 * because a new record may not have its company set yet.
	 */
	public void prepareAddDestinatario() {
		LOG.debug("Preparando destinatario");
		this.filtroDestinatarios = null;
		this.usuariosNew = null;
		this.usuarios = null;
		this.areasResponsaveis = null;
		this.usuarios = new ArrayList<Usuario>();
		try {
			List<UsuarioArea> areasResponsaveisCache = new ArrayList<UsuarioArea>();
			this.areasResponsaveis = new ArrayList<EmpresaArea>();
			areasResponsaveisCache = 
				this.segurancaService.findUsuariosAreaByEmpresa(this.coreMBean.getEmpresaUser().getId().getIdEmpresa(), null, null, false);
			for( UsuarioArea area : areasResponsaveisCache ) {
				if( !this.areasResponsaveis.contains(area.getArea()) )
					this.areasResponsaveis.add(area.getArea());
			}
			this.responsaveisAreaCache = this.cadastroService.findResponsaveisArea(this.coreMBean.getEmpresaUser().getId().getIdEmpresa());
			this.usuariosCache = this.segurancaService.findUsuarios(null, false);
			this.areasResponsaveis.sort(new Comparator<EmpresaArea>() {
				@Override
				public int compare(EmpresaArea o1, EmpresaArea o2) {
					if( o1 != null && o2 != null ) {
						if( o1.getSigla() != null && o2.getSigla() != null) {
							int idx = o1.getSigla().compareTo(o2.getSigla());
							if( idx == 0 )
								return o1.getDescricao().compareTo(o2.getDescricao());
							return idx;
						} else
							return -200;
					} else
						return -100;
				}
			});
		} catch (BusinessException bizExc) {
			LOG.error("bizExc", bizExc);
			addErrorMessage(null, "Usuários", bizExc);
		}
	}
	/**
	 * Searches all users by the typed text; the second argument is passed as null.
	 */
	public void handleSearchDestinatarios() {
		this.usuariosNew = null;
		LOG.debug("Buscando destinatários...");
		try {
			this.usuariosNew = segurancaService.findUsuarios(this.filtroDestinatarios, null);
		} catch (BusinessException ejbExc) {
			LOG.error("bizExc", ejbExc);
			addErrorMessage(null, "Erro buscando destinatarios", ejbExc.getMessage());
		}
	}
	/**
	 * With areas selected but no user picked, every user shown for those areas is taken. Each user
	 * becomes an in-memory copy recipient of type 1; a user added twice appears twice.
	 */
	public void saveDestinatarioNew() {
		LOG.debug("Salvando destinatárioNew...");
		try {
			if( this.areasSelecionadas.size() > 0 && this.responsaveisSelecionados.size() == 0 ) {
				for( Usuario usu : this.usuarios ) {
					this.responsaveisSelecionados.add(usu);
				}
			}
			for( Usuario usu : this.responsaveisSelecionados ) {
				this.destinatario = new CorrespondenciaDestinatario();
				this.destinatario.setTipo(1);
				this.destinatario.setIdUsuario(usu.getId());
				this.destinatario.setUsuario(usu);
				this.destinatariosNew.add(this.destinatario);
			}
			addFlashMessage("growl", "Sucesso!", "Usuários em cópias adicionados com sucesso");
		} catch (BusinessException bizExc) {
			LOG.error("bizExc", bizExc);
			addErrorMessage(null, "Destinatários", bizExc);
		}
	}
	/**
	 * Copies the autocomplete key into the record's work id; the label stays as the autocomplete
	 * set it.
	 */
	public void handleSelectObra() {
		LOG.debug("handleSelectObra...");
		if( lovObra != null ) {
			this.correspondencia.setIdObra(Integer.valueOf(lovObra.getKey().toString()));
		}
	}
	public void prepareAddObra() {
		LOG.debug("Preparando addObra");
		this.filtroObras = null;
		this.obras = null;
	}
	public void handleSearchProcessosInternos() {
		LOG.debug("Buscando processos internos...");
		this.processosInternos = 
				this.correspondenciaService.findProcessosInternos(this.idEmpresa, this.filtroProcessos, null, null);
	}
	/**
	 * The label uses the element number and its description when a number exists, and otherwise
	 * the item number and the work's description.
	 */
	public void handleAddObra() {
		LOG.debug("handleAddObra...");
		if( this.obra == null ) {
			addErrorMessage("msgObraDialog", "Obras", "A obra não foi selecionada.");
			return;
		}
		this.correspondencia.setIdObra(this.obra.getId().getIdEstrutura());
		if( this.obra.getNroElementoPep() != null )
			lovObra = new KeyValue(this.obra.getId().getIdEstrutura(), 
					String.format("%s - %s", this.obra.getNroElementoPep(), this.obra.getDescricaoElementoPep()));
		else
			lovObra = new KeyValue(this.obra.getId().getIdEstrutura(),
					String.format("%s - %s", this.obra.getItemPer(), this.obra.getDescricao()));
	}
	/**
	 * For class "NTF" with a sub-type chosen, the record's type is the sub-type and its parent is
	 * read from the database; otherwise the record's type is the parent.
	 */
	public void prepareEditTipoCorresp() {
		LOG.debug("prepareEditTipoCorresp...");
		this.internalHandleSelectClasse();
		if( this.tipoClasseCorresp.equals("NTF") ) {
			if( this.idTipoCorrespondenciaFilho != null ) {
				this.idTipoCorrespondenciaFilho = this.correspondencia.getIdTipoCorrespondencia();
				TipoDocumento tipoDocto =
						this.cadastroService.getTipoDocumentoById(
								this.idEmpresa, this.idTipoCorrespondenciaFilho);
				this.idTipoCorrespondenciaPai = tipoDocto.getIdTipoDocumentoPai();
			} else
				this.idTipoCorrespondenciaPai = this.correspondencia.getIdTipoCorrespondencia();
		} else
			this.idTipoCorrespondenciaPai = this.correspondencia.getIdTipoCorrespondencia();
	}
	/**
	 * A process without a company takes the record's company before being saved.
	 */
	public void saveProcessoInterno() {
		LOG.debug("saveProcessoInterno...");
		if( processoInterno == null )
			return;
		try {
			if( processoInterno.getId().getIdEmpresa() == null )
				processoInterno.getId().setIdEmpresa(this.correspondencia.getId().getIdEmpresa());
			this.correspondenciaService.saveProcessoInterno(processoInterno, this.coreMBean.getUsuario().getLogin());
		} catch (BusinessException bizExc) {
			LOG.error("BizExc", bizExc);
			addErrorMessage(null, "Erro salvando processo interno", bizExc);
		}
	}
	/**
	 * Saves the type change through the service, which also gets IP and session, and reopens the
	 * edit page; a false result keeps the user on the page. For class "NTF" a chosen sub-type wins
	 * over the parent.
	 */
	public String saveTipoCorresp() {
		LOG.debug("saveTipoCorrespondencia...");
		try {
			Integer idTipoCorresp = this.idTipoCorrespondenciaPai;
			if( this.tipoClasseCorresp.equals("NTF") &&
				this.idTipoCorrespondenciaFilho != null )
				idTipoCorresp = this.idTipoCorrespondenciaFilho;
			if( !this.correspondenciaService.saveCorrespondenciaTipo(
					this.correspondencia.getId().getIdCorrespondencia(),
					this.correspondencia.getId().getIdEmpresa(), idTipoCorresp,
					this.coreMBean.getUsuario().getId(), getIPExterno(), this.coreMBean.getSessao().getSessionId()) )
				return null;
			
			StringBuilder fwdPage = new StringBuilder();
			fwdPage.append("/pages/correspondencias");
			if( coreMBean.isUsuarioExterno() == false )
				fwdPage.append("/correspondenciaEdit.faces");
			else
				fwdPage.append("/externo/correspondenciaExternoEdit.faces");
			fwdPage.append("?faces-redirect=true");
			fwdPage.append("&idEmpresa=").append(this.correspondencia.getId().getIdEmpresa());
			fwdPage.append("&idCorrespondencia=").append(this.correspondencia.getId().getIdCorrespondencia());
			return fwdPage.toString();
		} catch (BusinessException bizExc) {
			LOG.error("BizExc", bizExc);
			addErrorMessage(null, "Erro Modificando Tipo", bizExc);
		}
		return null;
	}
	/**
	 * A newly registered entity is selected right away into the slot given by selecaoEntidade.
	 */
	public void saveEntidade() {
		try {
			LOG.debug("Salvando nova entidade...");
			Entidade entidadeDB = this.cadastroEntidadeMB.saveEntidade();
			if( entidadeDB != null ) {
				this.entidade = new EntidadeDTO(entidadeDB.getId(), entidadeDB.getNome());
				this.handleSelectEntidade();
			}
		} catch (BusinessException bizExc) {
			LOG.error("BizExc", bizExc);
			addErrorMessage(null, "Erro cadastrando entidade", bizExc);
		}
	}
	/**
	 * Same dialog preparation as prepareDestinatario, but areas are sorted by sigla only, and null
	 * areas or siglas compare as equal.
	 */
	public void prepareResponsavelInfo() {
		LOG.debug("Prepare addResponsavel...");
		this.destinatario = new CorrespondenciaDestinatario();
		this.destinatario.getId().setIdEmpresa(this.correspondencia.getId().getIdEmpresa());
		this.destinatario.getId().setIdCorrespondencia(this.correspondencia.getId().getIdCorrespondencia());
		this.filtroUsuarios = null;
		if( this.areasSelecionadas != null )
			this.areasSelecionadas.clear();
		if( this.responsaveisSelecionados != null )
			this.responsaveisSelecionados.clear();
		this.usuarios = new ArrayList<Usuario>();
		try {
			List<UsuarioArea> areasResponsaveisCache = new ArrayList<UsuarioArea>();
			this.areasResponsaveis = new ArrayList<EmpresaArea>();
			areasResponsaveisCache = 
				this.segurancaService.findUsuariosAreaByEmpresa(this.correspondencia.getId().getIdEmpresa(), null, null, false);
			for( UsuarioArea area : areasResponsaveisCache ) {
				if( !this.areasResponsaveis.contains(area.getArea()) )
					this.areasResponsaveis.add(area.getArea());
			}
			this.areasResponsaveis.sort(new Comparator<EmpresaArea>() {
				@Override
				public int compare(EmpresaArea o1, EmpresaArea o2) {
					if( o1 != null && o2 != null ) {
						if( o1.getSigla() != null && o2.getSigla() != null)
							return o1.getSigla().compareTo(o2.getSigla());
						else
							return 0;
					} else
						return 0;
				}
			});
			this.responsaveisAreaCache = this.cadastroService.findResponsaveisArea(this.correspondencia.getId().getIdEmpresa());
		} catch (BusinessException bizExc) {
			LOG.error("bizExc", bizExc);
			addErrorMessage(null, "Carregando responsáveis", bizExc);
		}
	}
	/**
	 * Each selected user is stored as a recipient of type 3 and appended, then initResponsaveis
	 * reloads all lists from the database.
	 */
	public void addResponsavelInfo() {
		if( this.responsaveisSelecionados == null )
			return;
		LOG.debug("Adicionando usuário...");
		try {
			for( Usuario usu : this.responsaveisSelecionados ) {
				this.destinatario = new CorrespondenciaDestinatario();
				this.destinatario.setIdUsuario(usu.getId());
				this.destinatario.setUsuario(usu);
				this.destinatario.setIdUsuarioIns(this.coreMBean.getUsuario().getId());
				this.destinatario.getId().setIdCorrespondencia(this.correspondencia.getId().getIdCorrespondencia());
				this.destinatario.getId().setIdEmpresa(this.correspondencia.getId().getIdEmpresa());
				this.destinatario.setTipo(3);
				this.destinatario = this.correspondenciaService.saveDestinatario(this.destinatario, this.coreMBean.getUsuario().getId());
				this.responsaveisInfo.add(this.destinatario);
			}
			this.initResponsaveis();
		} catch (BusinessException bizExc) {
			LOG.error("bizExc", bizExc);
			addErrorMessage(null, "Erro salvando responsáveis.", bizExc);
		}
	}
	/**
	 * Confirms reading for the recipient currently selected in destinatario.
	 */
	public void confirmaLeitura() {
		LOG.debug("Confirmando leitura da correspondência...");
		if( this.destinatario == null )
			return;
		this.correspondenciaService.confirmaLeitura(this.destinatario.getId().getIdEmpresa(), 
				this.destinatario.getId().getIdCorrespondencia(), this.destinatario.getId().getSequencia());
	}
	/**
	 * True when the given recipient is the logged-in user.
	 */
	public Boolean isUsuarioLeitura(CorrespondenciaDestinatario usuario ) {
		Boolean leitura = false;
		if( this.coreMBean.getUsuario().getId().equals(usuario.getIdUsuario()) )
			leitura = true;
		return leitura;
	}
	/**
	 * Removes the selected recipient from the database; the lists are not reloaded here.
	 */
	public void removeResponsavelInfo() {
		if( this.destinatario == null) {
			addErrorMessage(null, "Usuário", "Selecione um usuário para remover.");
			return;
		}
		try {
			this.correspondenciaService.removeDestinatario(this.destinatario.getId().getIdEmpresa(), 
					this.destinatario.getId().getIdCorrespondencia(), this.destinatario.getId().getSequencia());
		} catch (BusinessException bizExc) {
			addErrorMessage(null, "Erro removendo usuário.", bizExc);
			LOG.error("bizExc", bizExc);
		}
	}

	/**
	 * Label rules: the field dictionary label first, then the rename list of the selected class
	 * (class "COR" when none is chosen), where the last matching entry wins; with no label at all
	 * the field name itself is returned. Without preferences it returns null.
	 */
	public String getFieldLabel(String fieldName) {
		if( fieldName == null || fieldName.isEmpty() )
			return null;
		if( this.preferencias == null || this.preferencias.isEmpty() )
			return null;
		String label = null;
		for( DicionarioPropertyVO itemDic : this.preferencias ) {
			if( itemDic.getName().equalsIgnoreCase(fieldName) ) {
				label = itemDic.getLabel();
			}
		}
		String classe = this.tipoClasseCorresp;
		if( classe == null )
			classe = "COR";
		if( configTelaMap != null ) {
			ConfiguracaoInterfaceVO configTela = configTelaMap.get(classe);
			if( configTela != null && configTela.getRenameFields() != null ) {
				for( KeyValue item : configTela.getRenameFields() ) {
					if( item.getKey().toString().equalsIgnoreCase(fieldName) )
						label = item.getValue();
				}
			}
		}
		if( label != null )
			return label;
		return fieldName;
	}
	/**
	 * Copies the company's field dictionary into a list and an array of the same size, using the
	 * record's company when known and the page's company otherwise.
	 */
	private void createColumnsConfigCorresp() {
		LOG.debug("Criando colunas de configuração...");
		Map<String, DicionarioPropertyVO> usrPref;

		if( this.correspondencia != null && this.correspondencia.getId().getIdEmpresa() != null )
			usrPref = this.coreService.findConfiguracaoCampos(this.correspondencia.getId().getIdEmpresa(), TipoModulo.CORRESPONDENCIAS);
		else
			usrPref = this.coreService.findConfiguracaoCampos(this.idEmpresa, TipoModulo.CORRESPONDENCIAS);
		this.preferencias = new ArrayList<DicionarioPropertyVO>();
		if( usrPref != null ) {
			for( DicionarioPropertyVO prefIte : usrPref.values() )
				this.preferencias.add(prefIte);
		}
		this.selPrefs = new DicionarioPropertyVO[this.preferencias.size()];
		this.preferencias.toArray(this.selPrefs);
	}
	/**
	 * Loads the interface settings of the new-record page for the correspondence module.
	 */
	private void createConfigInterface() {
		String pageName = "correspondenciaNew";
		this.configTelaMap = 
				this.coreService.findConfiguracaoInterfaceByFluxo(TipoModulo.CORRESPONDENCIAS, 
						this.idEmpresa, pageName);
	}

	/**
	 * A column shows only when it is in the field dictionary and not in the ignore list of the
	 * selected class, with "COR" used when no class is chosen.
	 */
	public Boolean hasColumn(String coluna) {
		if( coluna == null || coluna.isEmpty() )
			return false;
		Boolean colFound = false;
		if( this.preferencias != null && !this.preferencias.isEmpty() ) {
			for( DicionarioPropertyVO itemDic : this.preferencias ) {
				if( itemDic.getName().equalsIgnoreCase(coluna) )
					colFound = true;
			}
		}
		if( colFound ) {
			String classe = this.tipoClasseCorresp;
			if( classe == null )
				classe = "COR";
			if( configTelaMap != null ) {
				ConfiguracaoInterfaceVO configTela = configTelaMap.get(classe);
				if( configTela != null && configTela.getIgnoreFields() != null ) {
					for( String fieldName : configTela.getIgnoreFields() ) {
						if( fieldName.equalsIgnoreCase(coluna) )
							colFound = false;
					}
				}
			}
		}
		return colFound;
	}
	/**
	 * Starts a blank revision and loads the record's existing ones.
	 */
	public void prepareRevisoes() {
		this.revisao = null;
		this.revisao = new CorrespondenciaRevisao();
		Integer idEmpresa = this.correspondencia.getId().getIdEmpresa();
		Integer idCorresp = this.correspondencia.getId().getIdCorrespondencia();
		try {
			this.revisoes = this.correspondenciaService.findRevisoes(idEmpresa, idCorresp);
		} catch (BusinessException bizExc) {
			LOG.error("BizExc.prepareRevisoes", bizExc);
			addErrorMessage(null, "Preparando", bizExc);
		}
	}
	/**
	 * After saving, the list is reloaded and a blank revision replaces the saved one so the form
	 * is cleared.
	 */
	public void handleAddRevisao() {
		try {
			Integer idEmpresa = this.correspondencia.getId().getIdEmpresa();
			Integer idCorresp = this.correspondencia.getId().getIdCorrespondencia();
			this.revisao.getId().setIdEmpresa(idEmpresa);
			this.revisao.getId().setIdCorrespondencia(idCorresp);
			this.revisao.setUsuario(this.coreMBean.getUsuario());
			this.correspondenciaService.saveRevisao(this.revisao, this.coreMBean.getUsuario().getId());
			this.revisoes = this.correspondenciaService.findRevisoes(idEmpresa, idCorresp);
			this.revisao = new CorrespondenciaRevisao();
		} catch (BusinessException bizExc) {
			LOG.error("BizExc.handleAddRevisao", bizExc);
			addErrorMessage(null, "Add revisão", bizExc);
		}
	}
	/**
	 * Deletes by the selected revision's sequence and reloads the list.
	 */
	public void removeRevisao() {
		if( this.revisao == null ) {
			addErrorMessage(null, "Revisão", "Selecione a revisão para remover.");
			return;
		}
		try {
			Integer idEmpresa = this.correspondencia.getId().getIdEmpresa();
			Integer idCorresp = this.correspondencia.getId().getIdCorrespondencia();
			this.correspondenciaService.deleteRevisao(idEmpresa, idCorresp, this.revisao.getId().getSequencia());
			this.revisoes = this.correspondenciaService.findRevisoes(idEmpresa, idCorresp);
		} catch (BusinessException bizExc) {
			LOG.error("bizExc", bizExc);
			addErrorMessage(null, "Remove revisão", bizExc);
		}
	}
	/**
	 * Recomputes the weekend and holiday flags for the official final date; both are cleared
	 * first, so a null date leaves no warning.
	 */
	public void handleSelectDataFinalProtocolo() {
		LOG.debug("handleSelectDataFinalProtocolo...");
		this.finalSemana = false;
		this.feriadoDataFinal = false;
		this.descricaoFeriadoDataFinal = null;
		if( this.correspondencia.getDatFinalProtocolo()!= null  ) {
			LocalDate diaSemana = this.correspondencia.getDatFinalProtocolo();
			if( diaSemana.getDayOfWeek().equals(DayOfWeek.SATURDAY) || 
				diaSemana.getDayOfWeek().equals(DayOfWeek.SUNDAY) )
				this.finalSemana = true;
			else
				this.finalSemana = false;
			carregarFeriadoDataFinal(diaSemana);
		}
	}

	/**
	 * A lookup failure is logged and treated as no holiday, so entering a deadline is never
	 * blocked by the calendar.
	 */
	private void carregarFeriadoDataFinal(LocalDate data) {
		this.feriadoDataFinal = false;
		this.descricaoFeriadoDataFinal = null;
		if (data == null) {
			return;
		}
		try {
			Calendario calendario = this.coreService.getCalendario(this.getIdEmpresa(), data);
			if (calendario == null || !Boolean.TRUE.equals(calendario.isFeriadoFlag())) {
				return;
			}
			this.feriadoDataFinal = true;
			this.descricaoFeriadoDataFinal = calendario.getDescricaoFeriado();
		} catch (Exception exc) {
			LOG.warn("Falha consultando feriado no calendário, data={}", data, exc);
			this.feriadoDataFinal = false;
			this.descricaoFeriadoDataFinal = null;
		}
	}

	/**
	 * Weekend takes precedence over holiday; a holiday without a description gets the short text.
	 */
	public String getAlertaDataFinal() {
		if (Boolean.TRUE.equals(this.finalSemana)) {
			return "O dia cai em um final de semana.";
		}
		if (Boolean.TRUE.equals(this.feriadoDataFinal)) {
			return this.descricaoFeriadoDataFinal != null && !this.descricaoFeriadoDataFinal.isBlank()
					? String.format("O dia cai em um feriado: %s.", this.descricaoFeriadoDataFinal)
					: "O dia cai em um feriado.";
		}
		return null;
	}
	/**
	 * Adds every record with the same document number except the one with idCorrespondencia; the
	 * list is not cleared, so calling again appends the same matches again.
	 */
	public void fillRelacoesByDocumento() {
		Correspondencia corresp = this.correspondencia;
		Integer idEmpresa = corresp.getId().getIdEmpresa();
		String nroDocumento = corresp.getNroDocumento();
		if( nroDocumento == null || nroDocumento.isEmpty() )
			return;
		List<Correspondencia> relacoes = 
			this.correspondenciaService.findCorrespondenciasByProcessoOrCarta(idEmpresa, null, nroDocumento);
		if( this.relacoesCalc == null )
			this.relacoesCalc = new ArrayList<CorrespondenciaRelacao>();
		for( Correspondencia relacao : relacoes ) {
			if( relacao.getId().getIdCorrespondencia().equals(this.idCorrespondencia))
				continue;
			CorrespondenciaRelacao correspRelacao = new CorrespondenciaRelacao();
			correspRelacao.setTipo(TipoRelacaoCorrespondencia.CORRESPONDENCIAS.getSigla());
			correspRelacao.setIdCorrespondenciaRelacao(relacao.getId().getIdCorrespondencia());
			correspRelacao.setCorrespondenciaRelacao(relacao);
			this.relacoesCalc.add(correspRelacao);
		}
	}
	/**
	 * Same as fillRelacoesByDocumento, matching on the process number instead.
	 */
	public void fillRelacoesByProcesso() {
		Correspondencia corresp = this.correspondencia;
		Integer idEmpresa = corresp.getId().getIdEmpresa();
		String nroProcesso = corresp.getNroProcesso();
		if( nroProcesso == null || nroProcesso.isEmpty() )
			return;
		List<Correspondencia> relacoes = 
			this.correspondenciaService.findCorrespondenciasByProcessoOrCarta(idEmpresa, nroProcesso, null);
		if( this.relacoesCalc == null )
			this.relacoesCalc = new ArrayList<CorrespondenciaRelacao>();
		for( Correspondencia relacao : relacoes ) {
			if( relacao.getId().getIdCorrespondencia().equals(this.idCorrespondencia))
				continue;
			CorrespondenciaRelacao correspRelacao = new CorrespondenciaRelacao();
			correspRelacao.setTipo(TipoRelacaoCorrespondencia.CORRESPONDENCIAS.getSigla());
			correspRelacao.setIdCorrespondenciaRelacao(relacao.getId().getIdCorrespondencia());
			correspRelacao.setCorrespondenciaRelacao(relacao);
			this.relacoesCalc.add(correspRelacao);
		}
	}
	/**
	 * Unlike the label and visibility lookups, a null class is used as the map key as it is, with
	 * no "COR" default.
	 */
	public Boolean isMasked(String fieldName) {
		if( this.configTelaMap == null )
			return false;
		String classe = this.tipoClasseCorresp;
		ConfiguracaoInterfaceVO configTela = this.configTelaMap.get(classe);
		if( configTela != null && configTela.getMaskFields() != null ) {
			for( KeyValue item : configTela.getMaskFields() ) {
				if( item.getKey().toString().equalsIgnoreCase(fieldName) )
					return true;
			}
			return false;
		}
		return false;
	}
	/**
	 * Returns the mask pattern of the field for the selected class, or null when the field has no
	 * mask.
	 */
	public String getMaskFmt(String fieldName) {
		if( this.configTelaMap == null )
			return null;
		String classe = this.tipoClasseCorresp;
		ConfiguracaoInterfaceVO configTela = this.configTelaMap.get(classe);
		if( configTela != null && configTela.getMaskFields() != null ) {
			for( KeyValue item : configTela.getMaskFields() ) {
				if( item.getKey().toString().equalsIgnoreCase(fieldName) )
					return item.getValue();
			}
			return null;
		}
		return null;
	}
	/**
	 * True when the field is in the disable list of the selected class, with "COR" used when no
	 * class is chosen.
	 */
	public Boolean isDisabled(String fieldName) {
		if( fieldName == null || fieldName.isEmpty() )
			return false;
		String classe = this.tipoClasseCorresp;
		if( classe == null )
			classe = "COR";
		Boolean colFound = false;
		if( this.configTelaMap != null ) {
			ConfiguracaoInterfaceVO configTela = this.configTelaMap.get(classe);
			if( configTela != null && configTela.getDisableFields() != null ) {
				for( String disableField : configTela.getDisableFields() ) {
					if( disableField.equalsIgnoreCase(fieldName) )
						colFound = true;
				}
			}
		}
		return colFound;
	}
	/**
	 * intValue() makes this remove by position instead of by object; indexes past the end are
	 * ignored.
	 */
	public void removeAnexo(Integer index) {
		LOG.debug("removendo Anexo({})", index);
		if( index == null || ( this.anexos == null || this.anexos.isEmpty() ) )
			return;
		if( index >= this.anexos.size() )
			return;
		this.anexos.remove(index.intValue());
	}
	/**
	 * Keeps only letter-type numbering models for the record's entity: exactly one is applied at
	 * once, several open the selection dialog, and none does nothing.
	 */
	public void prepareNumeroCarta() {
		LOG.debug("prepareNumeroCarta...");
		if( this.modelosNumeracao != null )
			this.modelosNumeracao.clear();
		else
			this.modelosNumeracao = new ArrayList<ModeloNumeracao>();
		try {
			List<ModeloNumeracao> modelosNros = 
					this.correspondenciaService.findModelosNumeracao(this.idEmpresa, 
							null, this.getCorrespondencia().getIdEntidade());
			for( ModeloNumeracao modelo : modelosNros ) {
				if( modelo.getTipo().intValue() == TipoNumeracao.CARTA.getCode() )
					this.modelosNumeracao.add(modelo);
			}
			if( this.modelosNumeracao.size() == 1 )
				this.saveNumeroCarta();
			else if( this.modelosNumeracao.size() > 1 )
				PrimeFaces.current().executeScript("PF('dialogNumeroCarta').show();");
		} catch (BusinessException bizExc) {
			LOG.error("bizExc", bizExc);
			addErrorMessage(null, "prepareNumeroCarta", bizExc);
		}
	}
	/**
	 * Request parameters take precedence; missing company, record and area fall back to the page
	 * and the record. With no model given, a single loaded model is used; otherwise the user must
	 * choose one.
	 */
	public void saveNumeroCarta() {
		LOG.debug("saveNumeroCarta");
		Integer idModelo = null;
		Integer idEmpresa = null;
		Integer idCorresp = null;
		Integer idArea = null;
		Map<String, String> params =
				getFacesCtx().getExternalContext().getRequestParameterMap();
		if( params.containsKey("idModelo") )
			idModelo = Integer.valueOf(params.get("idModelo"));
		if( params.containsKey("idEmpresa"))
			idEmpresa = Integer.valueOf(params.get("idEmpresa"));
		if( idEmpresa == null )
			idEmpresa = this.idEmpresa;
		if( params.containsKey("idCorresp") )
			idCorresp = Integer.valueOf(params.get("idCorresp"));
		if( params.containsKey("idArea") )
			idArea = Integer.valueOf(params.get("idArea"));
		if( this.correspondencia != null ) {
			if( idCorresp == null )
				idCorresp = this.correspondencia.getId().getIdCorrespondencia();
			if( idArea == null )
				idArea = this.correspondencia.getIdArea();
		}
		try {
			if( idModelo == null && this.modelosNumeracao.size() == 1 )
				idModelo = this.modelosNumeracao.get(0).getId();
			if( idModelo == null ) {
				addErrorMessage(null, "Modelo de Numeração", "Modelo de numeração não selecionado.");
				return;
			}
			String nroMinuta = 
				this.correspondenciaService.saveNumeroMinuta(idCorresp, idEmpresa, 
					this.coreMBean.getUsuario().getId(), idModelo, idArea);
			this.correspondencia.setNroMinuta(nroMinuta);
		} catch (BusinessException bizExc) {
			LOG.error("BizExc", bizExc);
			addErrorMessage(null, "Erro número carta", bizExc);
		}
	}
	/**
	 * False once a draft number exists or no entity is set. Entities classified as granting
	 * authority need that specific permission; others need the general one, and a permission not
	 * yet read counts as false.
	 */
	public Boolean hasGerarNumeroMinuta() {
		if( this.correspondencia.getNroMinuta() != null )
			return false;
		if( this.correspondencia.getIdEntidade() == null ) {
			return false;
		}
		Entidade ent = 
				this.cadastroService.getEntidadeById(this.correspondencia.getIdEntidade());
		String classificacao = ent.getClassificacao() != null ? ent.getClassificacao().toString() : null;

		if( classificacao != null && classificacao.equals(TipoEntidade.PODER_CONCEDENTE.getCode()) ) {
			if( this.permiteGerarNroMinutaPoderConcedente == null )
				return false;
			return this.permiteGerarNroMinutaPoderConcedente;
		}
		if( this.permiteGerarNroMinuta == null )
			return false;
		return this.permiteGerarNroMinuta;
	}
	/**
	 * The local draft number is cleared only after the service removed it.
	 */
	public void removeNumeroMinuta() {
		LOG.debug("Remove número da minuta (carta resposta)");
		try {
			this.correspondenciaService.removeNumeroMinuta(this.correspondencia.getId().getIdEmpresa(), 
					this.correspondencia.getNroMinuta(), this.coreMBean.getUsuario().getId());
			this.correspondencia.setNroMinuta(null);
		} catch (BusinessException bizExc) {
			LOG.error("BizExc", bizExc);
			addErrorMessage(null, "Erro número carta", bizExc);
		}
	}
	/**
	 * Opt-in rule, unlike hasColumn: a field shows only when listed in the show list of the
	 * selected class, with "COR" used when no class is chosen.
	 */
	public Boolean showField(String nomeCampo) {
		if( nomeCampo == null || nomeCampo.isEmpty() )
			return false;
		String classe = this.tipoClasseCorresp;
		if( classe == null )
			classe = "COR";
		Boolean colFound = false;
		if( this.configTelaMap != null ) {
			ConfiguracaoInterfaceVO configTela = this.configTelaMap.get(classe);
			if( configTela != null && configTela.getShowFields() != null ) {
				for( String fieldName : configTela.getShowFields() ) {
					if( fieldName.equalsIgnoreCase(nomeCampo) )
						colFound = true;
				}
			}
		}
		return colFound;
	}

	/**
	 * Clears the internal protocol list and loads every internal process of the company for the
	 * dialog.
	 */
	public void prepareProtocoloInterno() {
		LOG.debug("prepareProtocoloInterno...");
		if( this.protocolosInternos != null )
			this.protocolosInternos.clear();
		else
			this.protocolosInternos = new ArrayList<ModeloNumeracao>();
		try {
			processoInterno = new ProcessoInterno();
			processosInternos = correspondenciaService.findProcessosInternos(this.idEmpresa, null, null, null);
		} catch (BusinessException bizExc) {
			LOG.error("bizExc", bizExc);
			addErrorMessage(null, "prepareProtocoloInterno", bizExc);
		}
	}
	/**
	 * Clears the dialog state so the next opening starts empty.
	 */
	public void cancelProcessosInternos() {
		LOG.debug("cancelProcessosInternos");
		filtroProcessos = null;
		processosInternos = null;
		processoInterno = null;
	}
	/**
	 * Copies the process id and its number as text into the record; saved records are also updated
	 * in the database at once.
	 */
	public void handleSelectProcessoInterno() {
		LOG.debug("handleSelectProcessoInterno...");
		if( processoInterno == null )
			return;
		try {
			Integer idEmpresa = this.idEmpresa;
			Integer idCorresp = correspondencia.getId().getIdCorrespondencia();
			correspondencia.setIdProcessoInterno(processoInterno.getId().getIdProcessoInterno());
			correspondencia.setNroProtocoloInterno(processoInterno.getNroProcessoInterno().toString());
			if( idCorresp != null )
				this.correspondenciaService.updateProcessoInterno(
						idEmpresa, 
						idCorresp, 
						this.processoInterno.getId().getIdProcessoInterno(), 
						correspondencia.getNroProtocoloInterno());
		} catch (BusinessException bizExc) {
			LOG.error("bizExc", bizExc);
			addErrorMessage(null, "handleSelectProcessoInterno", bizExc);
		}
	}
	/**
	 * Class "COR" offers official letter, attachment and entry protocol; any other class, or none,
	 * offers only attachment.
	 */
	public List<KeyValue> getTiposAnexos() {
		ArrayList<KeyValue> tipos = new ArrayList<KeyValue>();
		if( this.tipoClasseCorresp != null && !this.tipoClasseCorresp.isEmpty() ) {
			if( this.tipoClasseCorresp.equals("COR") ) {
				tipos.add(new KeyValue("OFC", "Ofício/carta"));
				tipos.add(new KeyValue("ANX", "Anexo"));
				tipos.add(new KeyValue("PTE", "Protocolo entrada"));
			} else {
				tipos.add(new KeyValue("ANX", "Anexo"));
			}
		} else
			tipos.add(new KeyValue("ANX", "Anexo"));
		return tipos;
	}
	/**
	 * Saved records store the obligation at once and reload the list; new records keep it in
	 * memory with a view object built from the obligation entry so the table can show it before
	 * save.
	 */
	public void handleAddObrigacao(Integer idObrigacao, Integer seqObrigacao) {
		LOG.debug("handleAddObrigacao...");
		CorrespondenciaObrigacao obrigacao = null;
		if( idObrigacao != null && seqObrigacao != null ) {
			obrigacao = new CorrespondenciaObrigacao();
			obrigacao.getId().setIdEmpresa(this.correspondencia.getId().getIdEmpresa());
			obrigacao.getId().setIdCorrespondencia(this.correspondencia.getId().getIdCorrespondencia());
			obrigacao.getId().setIdObrigacao(idObrigacao);
			obrigacao.getId().setSeqObrigacao(seqObrigacao);
		}
		if( obrigacao == null ) {
			addErrorMessage(null, "Obrigações", "A obrigação não foi selecionada.");
			return;
		}
		Boolean newCorresp = 
				this.correspondencia.getId().getIdCorrespondencia() == null;
		if( !newCorresp ) {
			try {
				this.correspondenciaService.saveObrigacao(obrigacao, this.coreMBean.getUsuario().getId());
				this.initObrigacoes();
			} catch (BusinessException bizExc) {
				LOG.error("bizExc", bizExc);
				addErrorMessage(null, "Obrigações", bizExc);
				return;
			}
		} else {
			if( this.obrigacoes == null )
				this.obrigacoes = new ArrayList<CorrespondenciaObrigacao>();
			ObrigacaoLancamento lcto = 
					this.obrigacaoService.getLancamentoById(this.getIdEmpresa(), 
							obrigacao.getId().getIdObrigacao(), obrigacao.getId().getSeqObrigacao());
			ObrigacaoLctoVO lctoVO = new ObrigacaoLctoVO();
			lctoVO.setDatObrigacao(lcto.getDatObrigacao());
			lctoVO.setDescricao(lcto.getObrigacao().getDescricao());
			lctoVO.setNome(lcto.getObrigacao().getNome());
			lctoVO.setSequencia(lcto.getId().getSequencia());
			lctoVO.setStatus(lcto.getStatus());
			obrigacao.setLancamento(lctoVO);
			this.obrigacoes.add(obrigacao);
		}
	}
	/**
	 * Reloads the obligations of the saved record.
	 */
	private void initObrigacoes() {
		try {
			this.obrigacoes = 
					this.correspondenciaService.findObrigacoes(this.correspondencia.getId().getIdEmpresa(), 
							this.correspondencia.getId().getIdCorrespondencia());
		} catch (BusinessException bizExc) {
			LOG.error("bizExc", bizExc);
			addErrorMessage(null, "Obrigações", bizExc.getMessage());
		}
	}
	/**
	 * Day count between receipt and final date by deadline type, with null or empty treated as
	 * "C". "C" counts calendar days, so ten days apart gives 10; "U" takes the service's
	 * business-day count minus one; "D" moves the final date by the service's business-day routine
	 * first; any other type gives 0.
	 */
	private Integer calculateDaysPrazo(LocalDate dataRecebimento, LocalDate dataFinal) {
		Integer integer = 0;
		String tipoPrazo = this.correspondencia.getTipoPrazo();
		if( tipoPrazo == null || tipoPrazo.isEmpty() )
			tipoPrazo = "C";
		switch (tipoPrazo) {
		    case "C" : 
		    	integer = (int) ChronoUnit.DAYS.between(dataRecebimento, dataFinal);
		    	break;
		    case "U" : 
				integer = this.coreService.calcularDiasUteis(this.idEmpresa, dataRecebimento, dataFinal).intValue() - 1;
		    	break;
		    case "D" :
		    	LocalDate diaUtil = 
		    		this.coreService.calcularDiarUtil(this.idEmpresa, dataFinal, 0, null);
		    	integer = (int) ChronoUnit.DAYS.between(dataRecebimento, diaUtil);
		}

		return integer;
	}
	/**
	 * Shown only when the column is configured and the official deadline is 2 days or less: 2
	 * shows it, 3 does not.
	 */
	public boolean isJustificativaCurtoPrazoVisivel() {
		if (this.correspondencia == null || this.correspondencia.getPrazoOficio() == null) {
			return false;
		}
		return this.hasColumn("justificativaCurtoPrazo") && this.correspondencia.getPrazoOficio() <= 2;
	}

	public boolean isPrazoFatalVisivelRegistro() {
		return true;
	}

	/**
	 * The internal deadline is enabled exactly when the fatal-deadline field is visible for the
	 * user; save clears it otherwise.
	 */
	public boolean isPrazoInternoHabilitado() {
		return this.coreMBean.isPrazoFatalVisivel();
	}

}
