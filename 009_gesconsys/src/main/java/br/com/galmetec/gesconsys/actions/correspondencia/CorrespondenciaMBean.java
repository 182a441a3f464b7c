package br.com.galmetec.gesconsys.actions.correspondencia;

import br.com.galmetec.gesconsys.actions.core.BaseMBean;
import br.com.galmetec.gesconsys.actions.core.CoreMBean;
import br.com.galmetec.gesconsys.actions.core.MainMBean;
import br.com.galmetec.gesconsys.actions.kartado.KartadoIntegravel;
import br.com.galmetec.gesconsys.actions.seguranca.SegurancaMBean;
import br.com.galmetec.gesconsys.beans.core.ConfiguracaoInterfaceVO;
import br.com.galmetec.gesconsys.beans.core.DicionarioPropertyVO;
import br.com.galmetec.gesconsys.beans.core.KeyValue;
import br.com.galmetec.gesconsys.beans.correspondencia.Correspondencia;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaAnexo;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaApiIntegracao;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaAssinador;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaDestinatario;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaHistorico;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaNumero;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaObrigacao;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaProrrogacao;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaReferencia;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaRelacao;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaResponsavel;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaResumoIA;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaRevisao;
import br.com.galmetec.gesconsys.beans.correspondencia.ModeloMinuta;
import br.com.galmetec.gesconsys.beans.correspondencia.ModeloNumeracao;
import br.com.galmetec.gesconsys.beans.correspondencia.ProcessoInterno;
import br.com.galmetec.gesconsys.beans.correspondencia.SugestaoVinculoVO;
import br.com.galmetec.gesconsys.beans.documentos.AssinaturaDigital;
import br.com.galmetec.gesconsys.beans.documentos.AssinaturaDigitalItem;
import br.com.galmetec.gesconsys.beans.documentos.AssinaturaEnvelope;
import br.com.galmetec.gesconsys.beans.geral.Empresa;
import br.com.galmetec.gesconsys.beans.geral.EmpresaArea;
import br.com.galmetec.gesconsys.beans.geral.EstruturaPer;
import br.com.galmetec.gesconsys.beans.geral.SetorEntidade;
import br.com.galmetec.gesconsys.beans.geral.SetorEntidadeResponsavel;
import br.com.galmetec.gesconsys.beans.geral.Trecho;
import br.com.galmetec.gesconsys.beans.kartado.KartadoApontamento;
import br.com.galmetec.gesconsys.beans.kartado.KartadoSituacaoApontamentoVO;
import br.com.galmetec.gesconsys.beans.notificacoes.NotificacaoClasse;
import br.com.galmetec.gesconsys.beans.notificacoes.NotificacaoGrupo;
import br.com.galmetec.gesconsys.beans.notificacoes.NotificacaoNivel;
import br.com.galmetec.gesconsys.beans.notificacoes.NotificacaoStatus;
import br.com.galmetec.gesconsys.beans.notificacoes.NotificacaoStatusProcesso;
import br.com.galmetec.gesconsys.beans.notificacoes.NotificacaoSubClasse;
import br.com.galmetec.gesconsys.beans.obrigacao.ObrigacaoLancamento;
import br.com.galmetec.gesconsys.beans.pleito.Pleito;
import br.com.galmetec.gesconsys.beans.seguranca.Usuario;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioArea;
import br.com.galmetec.gesconsys.beans.shared.CalendarioEvento;
import br.com.galmetec.gesconsys.beans.shared.Condicionante;
import br.com.galmetec.gesconsys.beans.shared.Licenca;
import br.com.galmetec.gesconsys.beans.shared.Tema;
import br.com.galmetec.gesconsys.beans.shared.TipoDocumento;
import br.com.galmetec.gesconsys.business.CoreService;
import br.com.galmetec.gesconsys.business.dao.correspondencia.CorrespondenciaAnexoDAO;
import br.com.galmetec.gesconsys.business.dao.correspondencia.CorrespondenciaDAO;
import br.com.galmetec.gesconsys.business.dao.seguranca.PermissaoAcessoGrupoDAO;
import br.com.galmetec.gesconsys.business.services.CadastroService;
import br.com.galmetec.gesconsys.business.services.CorrespondenciaIAService;
import br.com.galmetec.gesconsys.business.services.CorrespondenciaService;
import br.com.galmetec.gesconsys.business.services.DemandaRelacaoCorrespondenciaService;
import br.com.galmetec.gesconsys.business.services.DemandaService;
import br.com.galmetec.gesconsys.business.services.DocumentoService;
import br.com.galmetec.gesconsys.business.services.KartadoService;
import br.com.galmetec.gesconsys.business.services.LicencaService;
import br.com.galmetec.gesconsys.business.services.NotificacaoService;
import br.com.galmetec.gesconsys.business.services.ObrigacaoService;
import br.com.galmetec.gesconsys.business.services.PleitoService;
import br.com.galmetec.gesconsys.business.services.SegurancaService;
import br.com.galmetec.gesconsys.dao.seguranca.UsuarioDAO;
import br.com.galmetec.gesconsys.dto.geral.EntidadeDTO;
import br.com.galmetec.gesconsys.faces.models.CorrespondenciaReferenciaTreeNode;
import br.com.galmetec.gesconsys.ged.business.GedService;
import br.com.galmetec.gesconsys.ged.dao.AnexoDAO;
import br.com.galmetec.gesconsys.utils.io.SelecaoAnexos;
import br.com.galmetec.gesconsys.utils.io.UploadedFileInfo;
import jakarta.faces.view.ViewScoped;
import java.io.Serializable;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.primefaces.model.StreamedContent;
import org.primefaces.model.file.UploadedFile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.servlet.autoconfigure.MultipartProperties;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;
import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;
import java.time.temporal.ChronoUnit;
import br.com.galmetec.gesconsys.beans.core.BloqueioModulo;
import br.com.galmetec.gesconsys.beans.core.RefCode;
import br.com.galmetec.gesconsys.beans.core.TipoRefCode;
import br.com.galmetec.gesconsys.beans.correspondencia.TipoAnexoCorrespondencia;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioEmpresa;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioPerfil;
import br.com.galmetec.gesconsys.exceptions.BusinessException;
import jakarta.faces.context.ExternalContext;
import jakarta.servlet.http.HttpServletRequest;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaReferenciaVO;
import br.com.galmetec.gesconsys.beans.correspondencia.TipoStatusCorrespondencia;
import br.com.galmetec.gesconsys.beans.correspondencia.TipoStatusProrrogacao;
import br.com.galmetec.gesconsys.beans.ged.Anexo;
import java.io.ByteArrayInputStream;
import java.time.ZoneId;
import java.util.Collections;
import java.util.Set;
import org.primefaces.model.DefaultStreamedContent;
import br.com.galmetec.gesconsys.beans.core.TipoModulo;
import br.com.galmetec.gesconsys.beans.geral.Entidade;
import br.com.galmetec.gesconsys.beans.geral.TipoEntidade;
import br.com.galmetec.gesconsys.beans.geral.IntegracaoExterna;
import br.com.galmetec.gesconsys.beans.kartado.TipoOrigemKartado;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioEmpresaAreaVO;
import org.primefaces.event.SelectEvent;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaAprovacaoTema;
import br.com.galmetec.gesconsys.beans.kartado.KartadoApontamentoCreateVO;
import br.com.galmetec.gesconsys.beans.kartado.TipoStatusBaixaKartado;
import br.com.galmetec.gesconsys.beans.shared.TipoAprovacao;
import jakarta.faces.application.FacesMessage;
import br.com.galmetec.gesconsys.beans.correspondencia.TipoAprovacaoCorrespondencia;
import br.com.galmetec.gesconsys.beans.correspondencia.TipoStatusMinuta;
import br.com.galmetec.gesconsys.beans.correspondencia.TipoStatusResponsavel;
import br.com.galmetec.gesconsys.beans.documentos.TipoStatusAssinatura;
import br.com.galmetec.gesconsys.faces.models.ExclusaoLote;
import br.com.galmetec.gesconsys.faces.models.LinhaPorChave;
import java.io.InputStream;
import org.primefaces.event.FileUploadEvent;
import org.primefaces.event.RowEditEvent;
import org.apache.commons.io.FilenameUtils;
import org.primefaces.component.fileupload.FileUpload;
import jakarta.faces.context.FacesContext;
import br.com.galmetec.gesconsys.beans.correspondencia.FluxoAprovacao;
import br.com.galmetec.gesconsys.beans.correspondencia.TipoRelacaoCorrespondencia;
import br.com.galmetec.gesconsys.beans.seguranca.ModuloAcesso;
import br.com.galmetec.gesconsys.beans.correspondencia.TipoPrioridadeCorrespondencia;
import br.com.galmetec.gesconsys.beans.shared.Demanda;
import java.util.stream.Collectors;
import java.util.Calendar;
import java.util.function.Function;
import br.com.galmetec.gesconsys.beans.seguranca.TipoEventoAuditoria;
import org.primefaces.PrimeFaces;
import org.springframework.transaction.annotation.Transactional;
import br.com.galmetec.gesconsys.beans.geral.Rodovia;
import br.com.galmetec.gesconsys.beans.correspondencia.ObrigacaoLctoVO;
import br.com.galmetec.gesconsys.beans.licencas.LicencaObra;
import br.com.galmetec.gesconsys.utils.RegExpUtil;
import java.math.BigDecimal;
import br.com.galmetec.gesconsys.beans.geral.Calendario;
import java.time.DayOfWeek;
import org.primefaces.model.DialogFrameworkOptions;
import br.com.galmetec.gesconsys.beans.demanda.DemandaRelacaoCorrespondencia;
import br.com.galmetec.gesconsys.beans.seguranca.PermissaoAcessoGrupo;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioGrupo;
import lombok.Getter;
import lombok.Setter;

/**
 * Spring component exposed under the name "correspondenciaMBean" with JSF view scope, so one
 * instance lives for one view. It is Serializable because view-scoped beans may be serialized with
 * the view state. Every non-transient field must therefore be serializable too.
 */
@Component("correspondenciaMBean")
@ViewScoped
public class CorrespondenciaMBean extends BaseMBean implements Serializable, KartadoIntegravel {
	/**
	 * Fixed so that serialized view state stays readable by a recompiled class, as long as the
	 * fields stay compatible. Change it only when a field change makes old state unreadable.
	 */
	private static final long serialVersionUID = 313918727824534399L;
	/**
	 * Inline CSS (background and text colour) shared by tags that need a neutral look. Keep it a
	 * valid style attribute value, since it goes into markup as is.
	 */
	private static final String ESTILO_TAG_NEUTRA = "background:#B0BEC5;color:#121212";

	private Logger logger = LoggerFactory.getLogger(CorrespondenciaMBean.class);

	@Autowired
	private UsuarioDAO usuarioDAO;

	@Autowired
	private CoreService coreService;

	@Autowired
	private KartadoService kartadoService;

	/**
	 * Boolean object rather than primitive, so it starts as null until something sets it. Code
	 * reading it must handle null.
	 */
	private Boolean permiteIntegrarKartado;
	/**
	 * Starts empty rather than null, so the view can iterate it before anything is loaded.
	 */
	private List<KartadoApontamento> kartadoVinculos = new ArrayList<>();
	private KeyValue kartadoInventarioSelecionado = new KeyValue();
	private String kartadoInventarioLoc;
	private String kartadoClasseSelecionada;
	private String kartadoAppBaseUrl;
	private Map<String, String> kartadoNomesClasse;
	/**
	 * Keyed by an Integer id. Starts empty, so lookups for an unknown id return null instead of
	 * failing.
	 */
	private Map<Integer, KartadoSituacaoApontamentoVO> kartadoSituacoes = new HashMap<>();

	@Autowired
	private CadastroService cadastroService;

	@Autowired
	private CorrespondenciaService correspondenciaService;
	
	@Autowired
	private CorrespondenciaIAService correspondenciaIAService;

	@Autowired
	private GedService gedService;

	@Autowired
	private DemandaService demandaService;

	@Autowired
	private DocumentoService documentoService;

	@Autowired
	private LicencaService licencaService;

	@Autowired
	private NotificacaoService notificacaoService;

	@Autowired
	private SegurancaService segurancaService;

	@Autowired
	private ObrigacaoService obrigacaoService; 

	@Autowired
	private PleitoService pleitoService;

	@Autowired
	private CoreMBean coreMBean;

	@Autowired
	private MainMBean mainMBean;

	@Autowired
	private CadastraEntidadeMBean cadastroEntidadeMB;

	@Autowired
	private AssociaCorrespondenciaMBean associaCorrespMB;

	private Correspondencia correspondencia;
	private CorrespondenciaProrrogacao prorrogacao;
	private List<CorrespondenciaProrrogacao> prorrogacoes;

	private List<CorrespondenciaAnexo> anexos;

	private CorrespondenciaAnexo anexoItem;

	private CorrespondenciaAnexo anexoView;
	private List<CorrespondenciaAnexo> anexosResposta;

	/**
	 * Two separate selection holders: one for attachments and one for drafts, so choosing in one
	 * never changes the other. Both are final, so the view always binds to the same object.
	 * Resetting a selection must clear its contents, because the field cannot be replaced.
	 */
	private final SelecaoAnexos selecaoAnexos = new SelecaoAnexos();
	private final SelecaoAnexos selecaoMinutas = new SelecaoAnexos();

	private CorrespondenciaAnexo anexoOficio;
	private CorrespondenciaResumoIA resumoIaOficio;
	private CorrespondenciaAnexo anexoDocto;
	private CorrespondenciaAnexo anexoResposta;

	private CorrespondenciaAnexo minutaToDelete;

	private StreamedContent file;
	private CorrespondenciaAnexo anexoAprovarReprovar;
	private CorrespondenciaAnexo anexoRespostaAssinada;
	private CorrespondenciaAnexo anexoProtocoloEntrada;
	private List<CorrespondenciaAnexo> anexoCartaProtocolo;
	private CorrespondenciaAnexo anexoEnvioProtocolo;
	private CorrespondenciaAnexo anexoEncerramento;
	private CorrespondenciaAnexo anexoProtocoloExclusao;
	private List<CorrespondenciaResponsavel> responsaveis;
	private CorrespondenciaResponsavel responsavel;
	private Usuario responsavelAprovacao;
	private Integer idCorrespondencia;
	/**
	 * Null means "not chosen". getIdEmpresa then falls back to the logged-in user's company.
	 */
	private Integer idEmpresa;
	private List<Empresa> empresas;
	private Empresa empresaCarta;
	private List<EntidadeDTO> entidades;
	private Integer entidadesAdicionais;
	private List<SetorEntidade> setoresCache;
	private List<SetorEntidadeResponsavel> responsaveisSetor;
	private List<TipoDocumento> tiposCorrespondenciaCache;
	private List<TipoDocumento> tiposCorrespondencia;
	private List<Usuario> usuarios;
	private List<Usuario> usuariosCache;
	private Map<Integer, List<Usuario>> responsaveisAreaCache;
	private Usuario usuario;
	private Boolean usuarioExterno;
	private Integer totalPrazoResposta;
	private String filtroPleitos;
	private String filtroUsuarios;
	private String filtroLicencas;
	private String filtroCondicionantes;
	private String filtroRelacoes;
	private List<Pleito> pleitos;
	private Pleito pleito;
	private List<Licenca> licencas;
	private List<Condicionante> condicionantes;
	private List<CorrespondenciaObrigacao> obrigacoes;
	private CorrespondenciaObrigacao obrigacao;
	/**
	 * Unlike the other Boolean flags, this one starts as false rather than null. Checks on it
	 * never see null unless a setter writes null.
	 */
	private Boolean perfilAdministrador = false;
	private List<Usuario> usuariosResposta;
	private List<EmpresaArea> areas;
	private List<Usuario> responsaveisArea;
	private Integer tabIdx;
	private List<String> categorias;
	private String categoria;
	private List<SetorEntidade> setores;
	private CorrespondenciaDestinatario destinatario;
	private List<CorrespondenciaDestinatario> destinatarios;
	private List<CorrespondenciaDestinatario> destinatariosSelecionados;
	private CorrespondenciaReferencia referencia;
	private List<CorrespondenciaReferencia> referencias;
	private String filtroEntidades;
	private Integer selecaoEntidade;
	private EntidadeDTO entidade;
	private EntidadeDTO entidade2;
	private EntidadeDTO entidade3;
	private EntidadeDTO entidade4;
	private List<CorrespondenciaHistorico> historicos;
	private StreamedContent streamedContent;
	private KeyValue lovEntidade;
	private KeyValue lovEntidade2;
	private KeyValue lovEntidade3;
	private KeyValue lovEntidade4;
	private KeyValue lovLicenca;
	private Licenca licenca;
	private KeyValue lovCondicionante;
	private Condicionante condicionante;
	private String classe;
	private KeyValue lovPleito;
	private KeyValue lovResponsavelResposta;
	private List<CorrespondenciaAssinador> assinadores;
	private List<Usuario> assinadoresSelecionados;
	private String actualFocus;
	private List<Usuario> responsaveisSelecionados;
	private List<Integer> areasSelecionadas;
	private List<EmpresaArea> areasResponsaveis;
	private Boolean locked;
	/** Session initEdit checked the edit lock under, for removeBloqueio when the view scope ends with the session (logout, timeout) and coreMBean no longer holds it. */
	private String sessaoBloqueio;
	private String reprovacao;
	private List<ModeloMinuta> modelos;
	private Integer modelo;
	private String origin;
	private List<CorrespondenciaDestinatario> destinatariosNew;
	private List<Usuario> usuariosNew;
	private Usuario destinatarioNew;
	private String filtroDestinatarios;
	private Date datFinalProtocolo;
	private KeyValue lovObra;
	private List<EstruturaPer> obras;
	private Boolean multiplo;
	private String filtroObras;
	private String debouceFilter;
	private EstruturaPer obra;
	private String tipoAnexo;
	private List<Trecho> trechos;
	private List<NotificacaoGrupo> gruposNotificacao;
	private List<NotificacaoNivel> niveisNotificacao;
	private List<NotificacaoStatus> statusNotificacao;
	private List<TipoDocumento> tiposCorrespondenciaFilho;
	private Integer idTipoCorrespondenciaPai;
	private Integer idTipoCorrespondenciaFilho;
	private String tipoCorrespondenciaPai;
	private String tipoCorrespondenciaFilho;
	private String tipoClasseCorresp;
	private CorrespondenciaAnexo anexoAssinatura;

	private AssinaturaDigital assinatura;

	/**
	 * Keyed by an Integer id. Starts empty, so the map can be filled item by item without a null
	 * check.
	 */
	private Map<Integer, AssinaturaDigitalItem> itensAssinatura = new HashMap<>();
	private AssinaturaEnvelope envelopeAssinatura;
	private String fluxoAprovacao;
	private String aprovacao;
	private List<CorrespondenciaDestinatario> responsaveisInfo;
	private CorrespondenciaReferenciaTreeNode arvore;
	private Integer prazoInternoArea;
	private Boolean prazoFatalVisivelRegistro;
	private List<CorrespondenciaApiIntegracao> integracoesExternas;
	private List<CorrespondenciaRelacao> licencasRel;
	private List<CorrespondenciaRelacao> condicionantesRel;
	private List<CorrespondenciaRelacao> relacoes;
	private List<CorrespondenciaRelacao> relacoesCalc;
	private List<SugestaoVinculoVO> sugestoesIA;
	private List<CorrespondenciaRelacao> relacoesData;
	private CorrespondenciaRelacao licencaRel;
	private CorrespondenciaRelacao condicionanteRel;
	private CorrespondenciaRelacao relacao;
	private List<DicionarioPropertyVO> preferencias;
	private DicionarioPropertyVO[] selPrefs;
	private List<NotificacaoClasse> notificacoesClasse;
	private List<NotificacaoSubClasse> notificacoesSubclasse;
	private List<NotificacaoStatusProcesso> notificacoesStatusProcesso;
	private CorrespondenciaRevisao revisao;
	private List<CorrespondenciaRevisao> revisoes;
	private Boolean usuariosCopia;
	private Boolean prazoExterno;
	private Integer prazoPadrao;
	private Boolean finalSemana;
	private Boolean feriadoDataFinal;
	private String descricaoFeriadoDataFinal;
	private Boolean permiteAprovarParalelo;
	private Boolean assinaturaDigital;
	private Boolean restritoPadrao;
	private Boolean retiraPrazos;
	private Boolean calculaDataFinal;
	private Boolean fluxoFaixaDominio;
	private Boolean permiteEncerrar;
	private Boolean permiteProtocolar;
	private Boolean permiteAprovarProrrogacaoGeral;
	private Boolean permiteAprovarProrrogacaoPoderConcedente;
	private Boolean prorrogacaoSemMinuta;
	private Boolean permiteGerarNroMinuta;
	private Boolean permiteGerarNroMinutaPoderConcedente;
	private Boolean permiteAddEntidades;
	private List<ModeloNumeracao> modelosNumeracao;
	private String tipoProtocoloInterno;
	private List<ModeloNumeracao> protocolosInternos;
	private List<KeyValue> tiposProtocolo;
	private List<UsuarioArea> usuariosArea;
	private List<UsuarioArea> usuariosAreaResposta;
	private Map<String, ConfiguracaoInterfaceVO> configTelaMap;
	private String filtroProcessos;
	private ProcessoInterno processoInterno;
	private List<Tema> temas;
	private KeyValue lovTema;
	private List<ProcessoInterno> processosInternos;
	private List<ObrigacaoLancamento> lancamentos;
	private CorrespondenciaNumero numeroProtocolo;
	private List<CalendarioEvento> linhaTempo;
	private Map<String, String> cacheDoctos;
	private KeyValue lovTemaAprovacao;

	@Autowired
	private CorrespondenciaDAO correspondenciaDAO;

	/**
	 * Initialised empty, so entries can be put into it without first checking for null.
	 */
	private Map<String, String> configData = new HashMap<>();
	private UploadedFile uploadedFile;

	private UploadedFileInfo uploadedFileInfo;

	private String descricaoNovaMinuta;

	private LocalDate dataFinalProtocoloOnInit;

	private CorrespondenciaRelacao relacionamentoSelecionado;

	@Autowired
	private PermissaoAcessoGrupoDAO permissaoAcessoGrupoDAO;

	@Autowired
	private DemandaRelacaoCorrespondenciaService demandaRelacaoCorrespondenciaService;

	/**
	 * Accented letters are written as Unicode escapes, which keeps the source ASCII-only. The
	 * label then reads the same whatever encoding the file is compiled with. It is an instance
	 * field, so a view can change it without affecting other views.
	 */
	private String labelAnexarProtocolo = "Realize a inclus\u00e3o do anexo de confirma\u00e7\u00e3o de recebimento:";
	/**
	 * Created directly with default settings, not injected. It does not pick up any Spring-managed
	 * client configuration. Each bean instance holds its own copy.
	 */
	private final RestTemplate restTemplate = new RestTemplate();

	@Autowired
	private AnexoDAO anexoDAO;

	@Autowired
	private CorrespondenciaAnexoDAO correspondenciaAnexoDAO;

	/**
	 * Package-private, so other classes in this package can reuse the exact text. It begins in
	 * lowercase and has no final period, so it reads as a clause after other text rather than a
	 * full sentence. Escapes keep the source ASCII-only.
	 */
	static final String MSG_REABRIR_PARA_EXCLUIR = "inclu\u00eddo antes do protocolo/encerramento; reabra a correspond\u00eancia para excluir";

	@Autowired
	private MultipartProperties multipartProperties;

	public String getDescricaoNovaMinuta() {
		return descricaoNovaMinuta;
	}

	public void setDescricaoNovaMinuta(String descricaoNovaMinuta) {
		this.descricaoNovaMinuta = descricaoNovaMinuta;
	}

	/**
	 * Read-only here. The view can show the uploaded file, but this bean offers it no setter.
	 */
	public UploadedFile getUploadedFile() {
		return uploadedFile;
	}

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

	public CorrespondenciaProrrogacao getProrrogacao() {
		return prorrogacao;
	}

	public List<CorrespondenciaProrrogacao> getProrrogacoes() {
		return prorrogacoes;
	}

	public List<CorrespondenciaAnexo> getAnexos() {
		return anexos;
	}

	public void setAnexos(List<CorrespondenciaAnexo> anexos) {
		this.anexos = anexos;
	}

	public StreamedContent getFile() {
		return file;
	}

	public CorrespondenciaAnexo getAnexoItem() {
		return anexoItem;
	}

	public CorrespondenciaAnexo getAnexoView() {
		return anexoView;
	}

	public void setAnexoItem(CorrespondenciaAnexo anexoItem) {
		this.anexoItem = anexoItem;
	}

	public List<CorrespondenciaAnexo> getAnexosResposta() {
		return anexosResposta;
	}

	public CorrespondenciaAnexo getAnexoOficio() {
		return anexoOficio;
	}

	public CorrespondenciaResumoIA getResumoIaOficio() {
		return resumoIaOficio;
	}

	public CorrespondenciaAnexo getAnexoDocto() {
		return anexoDocto;
	}

	public CorrespondenciaAnexo getAnexoResposta() {
		return anexoResposta;
	}

	public CorrespondenciaAnexo getMinutaToDelete() {
		return minutaToDelete;
	}

	public void setMinutaToDelete(CorrespondenciaAnexo minutaToDelete) {
		this.minutaToDelete = minutaToDelete;
	}

	public CorrespondenciaAnexo getAnexoAprovarReprovar() {
		return anexoAprovarReprovar;
	}

	public List<CorrespondenciaAnexo> getAnexoCartaProtocolo() {
		return anexoCartaProtocolo;
	}

	public CorrespondenciaAnexo getAnexoRespostaAssinada() {
		return anexoRespostaAssinada;
	}

	public CorrespondenciaAnexo getAnexoProtocoloEntrada() {
		return anexoProtocoloEntrada;
	}

	public CorrespondenciaAnexo getAnexoEnvioProtocolo() {
		return anexoEnvioProtocolo;
	}

	public CorrespondenciaAnexo getAnexoEncerramento() {
		return anexoEncerramento;
	}

	public void setAnexosResposta(List<CorrespondenciaAnexo> anexosResposta) {
		this.anexosResposta = anexosResposta;
	}

	public CorrespondenciaAnexo getAnexoProtocoloExclusao() {
		return anexoProtocoloExclusao;
	}

	public void setAnexoProtocoloExclusao(CorrespondenciaAnexo anexoProtocoloExclusao) {
		this.anexoProtocoloExclusao = anexoProtocoloExclusao;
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
	 * Returns the explicitly set company when there is one. Otherwise it reads the logged-in
	 * user's company on every call, and that value is never stored. Calling setIdEmpresa(null)
	 * therefore restores the user-based default, and a later change of the user's company is
	 * picked up. The fallback depends on coreMBean returning a company with an id.
	 */
	public Integer getIdEmpresa() {
		if (idEmpresa == null) {
			return coreMBean.getEmpresaUser().getId().getIdEmpresa();
		} else {
			return idEmpresa;
		}
	}

	/**
	 * Passing null does not store a company. It switches getIdEmpresa back to the user's company.
	 */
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

	/**
	 * Property names seen by views come from these accessor names. Renaming a getter or setter
	 * breaks every expression that refers to the old name.
	 */
	public Empresa getEmpresaCarta() {
		return empresaCarta;
	}

	public void setEmpresaCarta(Empresa empresaCarta) {
		this.empresaCarta = empresaCarta;
	}

	/**
	 * Lists are stored and returned by reference, not copied. A caller or view that adds to or
	 * removes from a returned list changes this bean's state directly.
	 */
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

	
	/**
	 * Read-only to views, since there is no matching setter.
	 */
	public Integer getTotalPrazoResposta() {
		return totalPrazoResposta;
	}

	
	public Integer getTabIdx() {
		return tabIdx;
	}

	public void setTabIdx(Integer tabIdx) {
		this.tabIdx = tabIdx;
	}

	/* Início Licença */
	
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

	public Pleito getPleito() {
		return pleito;
	}

	public void setPleito(Pleito pleito) {
		this.pleito = pleito;
	}

	public List<Pleito> getPleitos() {
		return pleitos;
	}

	public void setPleitos(List<Pleito> pleitos) {
		this.pleitos = pleitos;
	}

	
	/* Fim Licença */
	
	public Boolean getPerfilAdministrador() {
		// This can never be null: the field starts at false, it is private, and this class has no
		// setter or other assignment for it. Views can read it but cannot submit it.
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

	public List<CorrespondenciaDestinatario> getDestinatariosSelecionados() {
		return destinatariosSelecionados;
	}

	public void setDestinatariosSelecionados(List<CorrespondenciaDestinatario> destinatariosSelecionados) {
		this.destinatariosSelecionados = destinatariosSelecionados;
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

	
	/**
	 * Read-only to views, since there is no matching setter.
	 */
	public StreamedContent getStreamedContent() {
		return streamedContent;
	}

	
	public List<Licenca> getLicencas() {
		return licencas;
	}

	
	public void setLicencas(List<Licenca> licencas) {
		this.licencas = licencas;
	}

	
	/* Início Licença */
	
	public List<CorrespondenciaObrigacao> getObrigacoes() {
		return obrigacoes;
	}

	public CorrespondenciaObrigacao getObrigacao() {
		return obrigacao;
	}

	public void setObrigacao(CorrespondenciaObrigacao obrigacao) {
		this.obrigacao = obrigacao;
	}

	
	/* Fim Licença */
	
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

	
	public KeyValue getLovLicenca() {
		return lovLicenca;
	}

	
	public void setLovLicenca(KeyValue lovLicenca) {
		this.lovLicenca = lovLicenca;
	}

	
	public Licenca getLicenca() {
		return licenca;
	}

	
	public void setLicenca(Licenca licenca) {
		this.licenca = licenca;
	}

	
	public String getClasse() {
		return classe;
	}

	
	public void setClasse(String classe) {
		this.classe = classe;
	}

	
	public String getActualFocus() {
		return actualFocus;
	}

	public void setActualFocus(String actualFocus) {
		this.actualFocus = actualFocus;
	}

	
	public KeyValue getLovPleito() {
		return lovPleito;
	}

	
	public void setLovPleito(KeyValue lovPleito) {
		this.lovPleito = lovPleito;
	}

	
	public KeyValue getLovResponsavelResposta() {
		return lovResponsavelResposta;
	}

	
	public void setLovResponsavelResposta(KeyValue lovResponsavelResposta) {
		this.lovResponsavelResposta = lovResponsavelResposta;
	}

	public List<CorrespondenciaAssinador> getAssinadores() {
		return assinadores;
	}

	
	public List<Usuario> getAssinadoresSelecionados() {
		return assinadoresSelecionados;
	}

	
	public void setAssinadoresSelecionados(List<Usuario> assinadoresSelecionados) {
		this.assinadoresSelecionados = assinadoresSelecionados;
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

	
	public String getReprovacao() {
		return reprovacao;
	}

	
	public void setReprovacao(String reprovacao) {
		this.reprovacao = reprovacao;
	}

	public List<ModeloMinuta> getModelos() {
		return modelos;
	}

	public void setModelos(List<ModeloMinuta> modelos) {
		this.modelos = modelos;
	}

	
	public Integer getModelo() {
		return modelo;
	}

	
	public void setModelo(Integer modelo) {
		this.modelo = modelo;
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

	
	/**
	 * The Date is stored and returned by reference. Calling setTime on the returned object changes
	 * the value held here.
	 */
	public Date getDatFinalProtocolo() {
		return datFinalProtocolo;
	}

	
	public void setDatFinalProtocolo(Date datFinalProtocolo) {
		this.datFinalProtocolo = datFinalProtocolo;
	}

	
	/* Início Obra */
	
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

	
	/* Fim Obra */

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
	 * anexoAssinatura and assinatura have getters only. Views can display them but not submit
	 * them.
	 */
	public CorrespondenciaAnexo getAnexoAssinatura() {
		return anexoAssinatura;
	}

	public AssinaturaDigital getAssinatura() {
		return assinatura;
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

	/**
	 * Read-only to views, since there is no matching setter.
	 */
	public CorrespondenciaReferenciaTreeNode getArvore() {
		return arvore;
	}

	
	public Integer getPrazoInternoArea() {
		return prazoInternoArea;
	}

	
	public void setPrazoInternoArea(Integer prazoInternoArea) {
		this.prazoInternoArea = prazoInternoArea;
	}

	/**
	 * Derived on every call from the receipt date, the internal term count and the term type, so
	 * it always follows the current values. Needs a loaded correspondencia with an id.
	 */
	public LocalDate getDataFinalInterna() {
		if (correspondencia == null)
			return null;
		return correspondenciaService.calcularDataPrazoInterno(correspondencia.getId().getIdEmpresa(), correspondencia.getDatRecebimento(), correspondencia.getPrazoInterno(), correspondencia.getTipoPrazo());
	}

	public Integer getPrazoInternoDias() {
		LocalDate data = getDataFinalInterna();
		if (data == null)
			return null;
		// Days from today to the internal due date. A date already past gives a negative number.
		// For example, with today on the 10th and the due date on the 15th, the result is 5. The
		// long from ChronoUnit is narrowed to int.
		return (int) ChronoUnit.DAYS.between(LocalDate.now(), data);
	}

	public boolean isPrazoInternoPreenchido() {
		// A term of zero or less counts as not filled, even when a date could be derived from it.
		return correspondencia != null && correspondencia.getPrazoInterno() != null && correspondencia.getPrazoInterno().intValue() > 0 && getDataFinalInterna() != null;
	}

	public boolean isPrazoFatalVisivelRegistro() {
		// The global permission is checked before the cache, so users who hold it never trigger
		// the per-record service lookup.
		if (coreMBean.isPrazoFatalVisivel())
			return true;
		// result for the current record is cached after the first lookup
		if (prazoFatalVisivelRegistro != null)
			return prazoFatalVisivelRegistro;
		prazoFatalVisivelRegistro = correspondenciaService.isPrazoFatalLiberadoPelaOrigem(correspondencia);
		return prazoFatalVisivelRegistro;
	}

	public boolean isPrazoInternoHabilitado() {
		// When the global permission is missing, this calls the per-record check, which may hit
		// the service once per bean.
		return coreMBean.isPrazoFatalVisivel() || !isPrazoFatalVisivelRegistro();
	}

	public void setDataFinalInterna(LocalDate dataFinalInterna) {
		if (correspondencia == null)
			return;
		// Clearing the date clears the stored count instead of computing one.
		if (dataFinalInterna == null) {
			correspondencia.setPrazoInterno(null);
			return;
		} else if (dataFinalInterna.equals(getDataFinalInterna())) {
			return;
		}
		correspondencia.setPrazoInterno(correspondenciaService.calcularPrazoPorDataFinal(correspondencia.getId().getIdEmpresa(), correspondencia.getDatRecebimento(), dataFinalInterna, correspondencia.getTipoPrazo()));
	}

	public void handlePrazoInternoChange() {
		if (correspondencia == null)
			return;
		Integer interno = correspondencia.getPrazoInterno();
		Integer oficio = correspondencia.getPrazoOficio();
		if (interno == null || oficio == null)
			return;
		// This only warns and never blocks. Both counts are compared as raw numbers under the same
		// term type. For example, an internal term of 20 against an official term of 15 gives the
		// warning.
		if (interno.intValue() > oficio.intValue()) {
			addWarningMessage(null, "Prazo interno", "O prazo interno (" + interno + ") é maior que o prazo do ofício (" + oficio + ").");
		}
	}

	public void handlePrazoOficioChange() {
		if (correspondencia == null)
			return;
		// Both the receipt date and the official term are needed to derive the final protocol
		// date. Otherwise nothing changes.
		if (correspondencia.getDatRecebimento() == null || correspondencia.getPrazoOficio() == null)
			return;
		// The final date is stored before the follow-up calls, so both of them run against the new
		// value.
		correspondencia.setDatFinalProtocolo(correspondenciaService.calcularDataFinalPorPrazo(correspondencia.getId().getIdEmpresa(), correspondencia.getDatRecebimento(), correspondencia.getPrazoOficio(), correspondencia.getTipoPrazo()));
		handleSelectDataFinalProtocolo();
		// The official term may have changed, so the internal term is checked against it again.
		handlePrazoInternoChange();
	}

	/**
	 * This is the inverse of handlePrazoOficioChange. The official term is recomputed from the
	 * chosen final date.
	 */
	public void handleDatFinalProtocoloChange() {
		if (correspondencia == null)
			return;
		if (correspondencia.getDatRecebimento() == null || correspondencia.getDatFinalProtocolo() == null)
			return;
		LocalDate recebimento = correspondencia.getDatRecebimento();
		LocalDate finalProtocolo = correspondencia.getDatFinalProtocolo();
		// A final date on the receipt day itself is accepted. Only a strictly earlier one is
		// rejected, and then the stored official term is left as it was.
		if (recebimento.isAfter(finalProtocolo)) {
			addWarningMessage(null, "Data final", "A data final do protocolo não pode ser anterior à data de recebimento.");
			return;
		}
		correspondencia.setPrazoOficio(correspondenciaService.calcularPrazoPorDataFinal(correspondencia.getId().getIdEmpresa(), recebimento, finalProtocolo, correspondencia.getTipoPrazo()));
		handleSelectDataFinalProtocolo();
		handlePrazoInternoChange();
	}

	public String getFiltroCondicionantes() {
		return filtroCondicionantes;
	}

	public void setFiltroCondicionantes(String filtroCondicionantes) {
		this.filtroCondicionantes = filtroCondicionantes;
	}

	public List<Condicionante> getCondicionantes() {
		return condicionantes;
	}

	public void setCondicionantes(List<Condicionante> condicionantes) {
		this.condicionantes = condicionantes;
	}

	public KeyValue getLovCondicionante() {
		return lovCondicionante;
	}

	public void setLovCondicionante(KeyValue lovCondicionante) {
		this.lovCondicionante = lovCondicionante;
	}

	public Condicionante getCondicionante() {
		return condicionante;
	}

	public void setCondicionante(Condicionante condicionante) {
		this.condicionante = condicionante;
	}

	public List<CorrespondenciaApiIntegracao> getIntegracoesExternas() {
		return integracoesExternas;
	}

	public void setIntegracoesExternas(List<CorrespondenciaApiIntegracao> integracoesExternas) {
		this.integracoesExternas = integracoesExternas;
	}

	public List<CorrespondenciaRelacao> getLicencasRel() {
		return licencasRel;
	}

	public List<CorrespondenciaRelacao> getCondicionantesRel() {
		return condicionantesRel;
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

	public CorrespondenciaRelacao getLicencaRel() {
		return licencaRel;
	}

	public void setLicencaRel(CorrespondenciaRelacao licencaRel) {
		this.licencaRel = licencaRel;
	}

	public CorrespondenciaRelacao getCondicionanteRel() {
		return condicionanteRel;
	}

	public void setCondicionanteRel(CorrespondenciaRelacao condicionanteRel) {
		this.condicionanteRel = condicionanteRel;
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

	public List<NotificacaoClasse> getNotificacoesClasse() {
		return notificacoesClasse;
	}

	public void setNotificacoesClasse(List<NotificacaoClasse> notificacoesClasse) {
		this.notificacoesClasse = notificacoesClasse;
	}

	public List<NotificacaoSubClasse> getNotificacoesSubclasse() {
		return notificacoesSubclasse;
	}

	public void setNotificacoesSubclasse(List<NotificacaoSubClasse> notificacoesSubclasse) {
		this.notificacoesSubclasse = notificacoesSubclasse;
	}

	public List<NotificacaoStatusProcesso> getNotificacoesStatusProcesso() {
		return notificacoesStatusProcesso;
	}

	public void setNotificacoesStatusProcesso(List<NotificacaoStatusProcesso> notificacoesStatusProcesso) {
		this.notificacoesStatusProcesso = notificacoesStatusProcesso;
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

	public Integer getPrazoPadrao() {
		return prazoPadrao;
	}

	public void setPrazoPadrao(Integer prazoPadrao) {
		this.prazoPadrao = prazoPadrao;
	}

	public Boolean getFinalSemana() {
		return finalSemana;
	}

	public void setFinalSemana(Boolean finalSemana) {
		this.finalSemana = finalSemana;
	}

	public Boolean getPermiteAprovarParalelo() {
		return permiteAprovarParalelo;
	}

	public Boolean getAssinaturaDigital() {
		return assinaturaDigital;
	}

	public Boolean getPermiteEncerrar() {
		return permiteEncerrar;
	}

	public Boolean getPermiteProtocolar() {
		return permiteProtocolar;
	}

	public List<ModeloNumeracao> getModelosNumeracao() {
		return modelosNumeracao;
	}

	public void setModelosNumeracao(List<ModeloNumeracao> modelosNumeracao) {
		this.modelosNumeracao = modelosNumeracao;
	}

	public List<ModeloNumeracao> getProtocolosInternos() {
		return protocolosInternos;
	}

	public void setProtocolosInternos(List<ModeloNumeracao> protocolosInternos) {
		this.protocolosInternos = protocolosInternos;
	}

	public String getTipoProtocoloInterno() {
		return tipoProtocoloInterno;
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

	public Boolean getPermiteAprovarProrrogacaoGeral() {
		return permiteAprovarProrrogacaoGeral;
	}

	public Boolean getPermiteGerarNroMinuta() {
		return permiteGerarNroMinuta;
	}

	public Boolean getPermiteGerarNroMinutaPoderConcedente() {
		return permiteGerarNroMinutaPoderConcedente;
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
		// The instance is created lazily, so form fields bound to its properties never hit a null
		// parent.
		if (processoInterno == null)
			processoInterno = new ProcessoInterno();
		return processoInterno;
	}

	public void setProcessoInterno(ProcessoInterno processoInterno) {
		this.processoInterno = processoInterno;
	}

	public List<Tema> getTemas() {
		return temas;
	}

	public KeyValue getLovTema() {
		return lovTema;
	}

	public void setLovTema(KeyValue lovTema) {
		this.lovTema = lovTema;
	}

	public List<ProcessoInterno> getProcessosInternos() {
		return processosInternos;
	}

	public CorrespondenciaNumero getNumeroProtocolo() {
		return numeroProtocolo;
	}

	public void setNumeroProtocolo(CorrespondenciaNumero numeroProtocolo) {
		this.numeroProtocolo = numeroProtocolo;
	}

	public List<CalendarioEvento> getLinhaTempo() {
		return linhaTempo;
	}

	public void setLinhaTempo(List<CalendarioEvento> linhaTempo) {
		this.linhaTempo = linhaTempo;
	}

	public KeyValue getLovTemaAprovacao() {
		return lovTemaAprovacao;
	}

	public void setLovTemaAprovacao(KeyValue lovTemaAprovacao) {
		this.lovTemaAprovacao = lovTemaAprovacao;
	}

	/**
	 * The lowercase "l" still maps to the EL property labelAnexarProtocolo, because bean
	 * introspection only lowercases the first letter after "get".
	 */
	public String getlabelAnexarProtocolo() {
		return labelAnexarProtocolo;
	}

	@PostConstruct
	public void init() {
		logger.debug("Iniciando CorrespondenciaMBean...");
	}

	
	/**
	 * Runs when the view scope ends, to release the record lock through removeBloqueio. Because it
	 * also overrides Object.finalize, garbage collection can call it again where finalization is
	 * enabled.
	 */
	@PreDestroy
	@Override
    public void finalize() {
		logger.debug("Finalizando CorrespondenciaMBean...");
		removeBloqueio();
    }

	/**
	 * Order matters. The company is validated before any of its settings are read. refreshView
	 * must run before the class-based permissions, because those need tipoClasseCorresp. The edit
	 * lock is taken only once the correspondence exists.
	 */
	public void initEdit() {
		logger.debug("initEdit...");
		try {
			// With no company in the request, the user's current company is used.
			if (idEmpresa == null) {
				idEmpresa = coreMBean.getEmpresaUser().getEmpresa().getId();
			}
			if (idCorrespondencia == null) {
				this.redirect(coreMBean.getMainPage());
				addFlashErrorMessage(null, "Parâmetros", "ID da correspondência não informado.");
				return;
			}

			Boolean validaEmpresa = false;
			// The requested company must be one of the user's own companies. Otherwise the user is
			// sent to the main page.
			for (UsuarioEmpresa userEmp : coreMBean.getEmpresasUser()) {
				if (userEmp.getEmpresa().getId().equals(idEmpresa)) {
					validaEmpresa = true;
					break;
				}
			}

			if (!validaEmpresa) {
				this.redirect(coreMBean.getMainPage());
				addFlashErrorMessage(null, "Empresa", "Erro de informações na empresa.");
				return;
			}

			// The map is prefilled so that the loop below copies only names known to TipoRefCode.
			// Other ref codes returned for the company are ignored.
			for (TipoRefCode tipoRefCode : TipoRefCode.values()) {
				configData.put(tipoRefCode.getRefName(), null);
			}

			List<RefCode> refCodes = coreService.findRefCodes(idEmpresa, null);

			for (RefCode refCode : refCodes) {
				if (configData.containsKey(refCode.getRefName())) {
					configData.put(refCode.getRefName(), refCode.getRefValue());
				}
			}

			this.modelos = new ArrayList<>();
			this.cacheDoctos = new HashMap<>();

			this.empresas = coreService.findEmpresas(null, null);
			this.empresaCarta = coreService.getEmpresaById(idEmpresa);
			this.fluxoAprovacao = coreService.getRefValueByName(idEmpresa, TipoRefCode.CORRESPONDENCIA_FLUXO_APROVACAO).toString();
			this.usuariosCopia = (Boolean) coreService.getRefValueByName(idEmpresa, TipoRefCode.CORRESPONDENCIA_USUARIOS_COPIA);
			this.prazoExterno = (Boolean) coreService.getRefValueByName(idEmpresa, TipoRefCode.CORRESPONDENCIA_PRAZO_EXTERNO);
			this.retiraPrazos = (Boolean) coreService.getGlobalRefValueByName(TipoRefCode.CORRESPONDENCIA_RETIRAR_PRAZOS);
			this.calculaDataFinal = (Boolean) coreService.getRefValueByName(idEmpresa, TipoRefCode.CORRESPONDENCIA_CALCULAR_DATA_FINAL);
			this.fluxoFaixaDominio = (Boolean) coreService.getRefValueByName(idEmpresa, TipoRefCode.CORRESPONDENCIA_FLUXO_FAIXA_DOMINIO);
			this.prorrogacaoSemMinuta = (Boolean) coreService.getRefValueByName(idEmpresa, TipoRefCode.CORRESPONDENCIA_PRORROGACAO_SEM_MINUTA);
			this.permiteAprovarParalelo = (Boolean) coreService.getRefValueByName(idEmpresa, TipoRefCode.CORRESPONDENCIA_PERMITE_APROVACAO_PARALELA);
			this.assinaturaDigital = (Boolean) coreService.getRefValueByName(idEmpresa, TipoRefCode.ASSINATURA_DIGITAL_ATIVA);
			this.prazoPadrao = (Integer) coreService.getRefValueByName(idEmpresa, TipoRefCode.CORRESPONDENCIA_PRAZO_PADRAO);

			this.tiposProtocolo = new ArrayList<>();
			// Format is "id=text" pairs separated by ';'. For example, "1=e-mail;2=Correios" gives
			// two entries. A pair that does not split into exactly two parts on '=' is dropped.
			String tiposRef = (String) coreService.getRefValueByName(idEmpresa, TipoRefCode.CORRESPONDENCIA_TIPOS_PROTOCOLO);
			if (tiposRef != null) {
				String[] idsValues = tiposRef.split(";");
				for (String idValue : idsValues) {
					String[] idTxt = idValue.split("=");
					if (idTxt.length == 2) {
						KeyValue keyVal = new KeyValue(idTxt[0], idTxt[1]);
						this.tiposProtocolo.add(keyVal);
					}
				}
			} else {
				this.tiposProtocolo.add(new KeyValue("1", "e-mail"));
				this.tiposProtocolo.add(new KeyValue("2", "Correios"));
				this.tiposProtocolo.add(new KeyValue("3", "SEI [ANTT]"));
			}
			this.tipoProtocoloInterno = (String) coreService.getRefValueByName(idEmpresa, TipoRefCode.CORRESPONDENCIA_PROTOCOLO_INTERNO);
			// These global checks are replaced by the class-specific checks once the
			// correspondence class is known. They stand only if setup stops earlier.
			this.permiteEncerrar = coreMBean.hasPermissaoAcesso("ENCERRAR_CORRESPONDENCIA");
			this.permiteProtocolar = coreMBean.hasPermissaoAcesso("PROTOCOLAR_CORRESPONDENCIA");
			this.permiteAprovarProrrogacaoPoderConcedente = coreMBean.hasPermissaoAcesso("APROVAR_EXTENSAO_PRAZOS_PODER_CONC");
			this.permiteAprovarProrrogacaoGeral = coreMBean.hasPermissaoAcesso("APROVAR_SOLICITACAO_EXTENSAO_PRAZOS");
			this.permiteGerarNroMinuta = coreMBean.hasPermissaoAcesso("GERAR_NUMERO_MINUTA");
			this.permiteGerarNroMinutaPoderConcedente = coreMBean.hasPermissaoAcesso("GERAR_NUMERO_MINUTA_PODER_CONC");

			UsuarioPerfil perfil = segurancaService.getExtensaoPerfilByUsuario(coreMBean.getUsuario().getId());
			this.perfilAdministrador = perfil.getAdministradorBoolean();
			this.usuarioExterno = coreMBean.getUsuario().isExterno();
			this.categorias = new ArrayList<>();
			this.locked = false;

			if (!coreMBean.getPermissoesAcesso().containsKey("Alterar correspondência")
					&& !coreMBean.getPermissoesAcesso().containsKey("Visualizar correspondência")) {
				addFlashErrorMessage(null, "Permissão", String
						.format("Não há permissão para acessar o módulo ('Correspondência')."));
				try {
					ExternalContext ectx = getFacesCtx().getExternalContext();
					HttpServletRequest req = (HttpServletRequest) ectx.getRequest();
					// The context path is prefixed here because ExternalContext.redirect takes a
					// full path.
					ectx.redirect(req.getContextPath() + coreMBean.getMainPage());
				} catch (IOException ioExc) {
					logger.error("IOExc", ioExc);
					addErrorMessage(null, "Erro acessando", ioExc.getMessage());
				}
				return;
			}

			if (!refreshView()) {
				return;
			} // Leitura/preenchimento dos dados

			if (correspondencia == null) {
				addFlashErrorMessage("msgs", "Informação", "Não foi encontrada a Correspondência relacionada com este ID.");
				this.redirect("/pages/error.faces");
				return;
			}

			coreMBean.registrarRecente(idCorrespondencia, idEmpresa);

			// Class "NFO" never uses digital signature, whatever the company setting says.
			if (assinaturaDigital != null && assinaturaDigital && this.tipoClasseCorresp != null && this.tipoClasseCorresp.equals("NFO")) {
				assinaturaDigital = false;
			}

			this.permiteEncerrar = coreMBean.hasPermissaoAcessoClasse("ENCERRAR_CORRESPONDENCIA", this.tipoClasseCorresp);
			this.permiteProtocolar = coreMBean.hasPermissaoAcessoClasse("PROTOCOLAR_CORRESPONDENCIA", this.tipoClasseCorresp);
			this.permiteAprovarProrrogacaoPoderConcedente = coreMBean.hasPermissaoAcessoClasse("APROVAR_EXTENSAO_PRAZOS_PODER_CONC", this.tipoClasseCorresp);
			this.permiteGerarNroMinuta = coreMBean.hasPermissaoAcessoClasse("GERAR_NUMERO_MINUTA", this.tipoClasseCorresp);
			this.permiteGerarNroMinutaPoderConcedente = coreMBean.hasPermissaoAcessoClasse("GERAR_NUMERO_MINUTA_PODER_CONC", this.tipoClasseCorresp);
			this.permiteAprovarProrrogacaoGeral = coreMBean.hasPermissaoAcessoClasse("APROVAR_SOLICITACAO_EXTENSAO_PRAZOS", this.tipoClasseCorresp);
			// Without the class permission, approval falls back in order: the area responsible,
			// then the answering user. Only when no answering user is set does it fall back to any
			// member of the answering area. usuariosAreaResposta must be non-null whenever an
			// answering area is set.
			if (!this.permiteAprovarProrrogacaoGeral) {
				if (correspondencia.getIdResponsavelArea() != null) {
					this.permiteAprovarProrrogacaoGeral = correspondencia.getIdResponsavelArea()
							.equals(coreMBean.getUsuario().getId());
				}
				if (!this.permiteAprovarProrrogacaoGeral) {
					if (correspondencia.getIdUsuarioResposta() != null) {
						this.permiteAprovarProrrogacaoGeral = correspondencia.getIdUsuarioResposta()
								.equals(coreMBean.getUsuario().getId());
					} else if (correspondencia.getIdAreaResposta() != null) {
						for (UsuarioArea usrArea : this.usuariosAreaResposta) {
							if (usrArea.getId().getIdUsuario().equals(coreMBean.getUsuario().getId())) {
								this.permiteAprovarProrrogacaoGeral = true;
								break;
							}
						}
					}
				}
			}
			fillIntegracoes();
			fillKartadoAccess();

			// No lock yet: this session takes it. A lock held by another session opens the view
			// read-only (locked) with a warning. A lock already held by this session, or a missing
			// current session, leaves locked false.
			BloqueioModulo bloqueio = coreService.getBloqueioById(idEmpresa, idCorrespondencia);
			sessaoBloqueio = coreMBean.getSessao() != null ? coreMBean.getSessao().getSessionId() : null;
			if (bloqueio == null) {
				bloqueio = new BloqueioModulo();
				bloqueio.getId().setIdEmpresa(idEmpresa);
				bloqueio.getId().setIdChave(idCorrespondencia);
				bloqueio.setIdUsuario(coreMBean.getUsuario().getId());
				// Taking a new lock needs a current session.
				bloqueio.setSessao(coreMBean.getSessao().getSessionId());
				bloqueio.setDatHorSincronizado(LocalDateTime.now());
				bloqueio.setIdModulo(SegurancaMBean.ID_MODULO_CORRESPONDENCIAS); // Modulo correspondência
				coreService.saveBloqueio(bloqueio, coreMBean.getUsuario().getLogin());
			} else if (coreMBean.getSessao() != null && !bloqueio.getSessao().equals(coreMBean.getSessao().getSessionId())) {
				locked = true;
				DateTimeFormatter dataFmt = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm");
				addWarningMessage(null, "Erro acessando", String.format(
						"Correspondência em utilização, usuário '%s'. Referência remota: '%s'",
						bloqueio.getUsuario().getNome(), bloqueio.getDatHorSincronizado().format(dataFmt)));
			}

			actualFocus = ":correspEditForm:assunto";
			TipoDocumento tipoCorresp = this.correspondencia.getTipoCorrespondencia();
			// Class "COE" or an unknown class starts on the subject field. Any other class starts
			// on the document number.
			if (tipoCorresp != null && tipoCorresp.getClasse() != null && !tipoCorresp.getClasse().equals("COE")) {
				this.actualFocus = ":correspEditForm:nroDocumento";
			}

			// The change timestamp is set at load, before the user edits anything.
			this.correspondencia.setDatHorAlteracao(LocalDateTime.now());

			lancamentos = obrigacaoService.findLancamentosByCorrespondencia(
					correspondencia.getId().getIdEmpresa(),
					correspondencia.getId().getIdCorrespondencia());
			
			this.createColumnsConfigCorresp();
	        this.createConfigInterface();
	        List<ModeloNumeracao> modelos = this.correspondenciaService.findModelosNumeracao(this.coreMBean.getEmpresaUser().getEmpresa().getId(), this.correspondencia.getIdArea(), this.correspondencia.getIdEntidade());
	        this.setModelosNumeracao(modelos);
	        
	        String configLabelAnexarProtocolo = this.getFieldLabel("ANEXAR_PROTOCOLO");
	        // The default label stays when the configured label is null or equals
	        // "CHART_ENCERRADOS".
	        if (configLabelAnexarProtocolo!=null&&!configLabelAnexarProtocolo.equals("CHART_ENCERRADOS")) {
	        	labelAnexarProtocolo = configLabelAnexarProtocolo; 
	        }
	        
	        // The loaded date is kept before handleSelectDataFinalProtocolo runs.
	        dataFinalProtocoloOnInit = this.correspondencia.getDatFinalProtocolo();
	        this.handleSelectDataFinalProtocolo();
	        
		}  catch (BusinessException ejbExc) {
			logger.error("BizExc", ejbExc);
			addErrorMessage(null, "Erro buscando", ejbExc);
		}
	}

	/**
	 * Splits the attachment list into the per-type fields. For single-slot types the last
	 * attachment of that type wins, except the reply letter, where the first one wins. A null list
	 * returns at once and leaves every field as it was.
	 */
	private void initAnexos() {
		if (anexos == null) {
			return;
		}
		// Cleared so that values from a previous call do not survive a reload.
		anexoOficio = null;
		anexoDocto = null;
		anexoCartaProtocolo = null;
		anexoAssinatura = null;
		anexoRespostaAssinada = null;
		anexoProtocoloEntrada = null;
		anexoEnvioProtocolo = null;
		anexoEncerramento = null;
		anexoResposta = null;
		anexosResposta = null;

		for (CorrespondenciaAnexo anexo : anexos) {
			// Attachments without a type are treated as generic attachments. The type is written
			// onto the attachment object itself.
			if (anexo.getTipoAnexo() == null) {
				logger.debug("TipoAnexo==null, Emp={}, ID={}", idEmpresa, idCorrespondencia);
				anexo.setTipoAnexo(TipoAnexoCorrespondencia.TIPO_ANEXO.getCode());
			}

			if (anexo.getTipoAnexo().equals(TipoAnexoCorrespondencia.TIPO_OFICIO.getCode())) {
				anexoOficio = anexo;
			} else if (anexo.getTipoAnexo().equals(TipoAnexoCorrespondencia.TIPO_DOCUMENTO.getCode())) {
				anexoDocto = anexo;
			} else if (anexo.getTipoAnexo().equals(TipoAnexoCorrespondencia.TIPO_CARTA_RESPOSTA.getCode())) {
				if (anexoResposta == null) {
					anexoResposta = anexo;
				}
			} else if (anexo.getTipoAnexo().equals(TipoAnexoCorrespondencia.TIPO_CARTA_RESPOSTA_RESPONSAVEL.getCode())) {
				if (anexosResposta == null) {
					anexosResposta = new ArrayList<>();
				}
				anexosResposta.add(anexo);
			} else if (anexo.getTipoAnexo().equals(TipoAnexoCorrespondencia.TIPO_CARTA_RESPOSTA_DESATIVADA.getCode())) {
				if (anexosResposta == null) {
					anexosResposta = new ArrayList<>();
				}
				anexosResposta.add(anexo);
			} else if (anexo.getTipoAnexo().equals(TipoAnexoCorrespondencia.TIPO_ASSINATURA_DIGITAL.getCode())) {
				anexoAssinatura = anexo;
			} else if (anexo.getTipoAnexo().equals(TipoAnexoCorrespondencia.TIPO_CARTA_PROTOCOLO.getCode())) {
				if (anexoCartaProtocolo == null) {
					anexoCartaProtocolo = new ArrayList<>();
				}
				anexoCartaProtocolo.add(anexo);
			} else if (anexo.getTipoAnexo().equals(TipoAnexoCorrespondencia.TIPO_CARTA_ASSINADA.getCode())) {
				anexoRespostaAssinada = anexo;
			} else if (anexo.getTipoAnexo().equals(TipoAnexoCorrespondencia.TIPO_PROTOCOLO_ENTRADA.getCode())) {
				anexoProtocoloEntrada = anexo;
			} else if (anexo.getTipoAnexo().equals(TipoAnexoCorrespondencia.TIPO_ENVIO_PROTOCOLO.getCode())) {
				anexoEnvioProtocolo = anexo;
			} else if (anexo.getTipoAnexo().equals(TipoAnexoCorrespondencia.TIPO_ENCERRAMENTO.getCode())) {
				anexoEncerramento = anexo;
			} else {
				// Generic and unrecognised types go to the first responsável whose id matches the
				// attachment's. An attachment without a responsável id is not linked to anyone.
				if (this.responsaveis != null) {
					for (CorrespondenciaResponsavel resp : this.responsaveis) {
						if (anexo.getIdResponsavel() != null && anexo.getIdResponsavel().equals(resp.getIdResponsavel())) {
							resp.setSeqAnexo(anexo.getId().getSequencia());
							resp.setAnexo(anexo);
							break;
						}
					}
				}
			}
		}
		
		this.resumoIaOficio = null;
		// The AI summary is fetched only when an ofício attachment exists. Otherwise it stays
		// null.
		if (this.anexoOficio!=null && this.correspondencia!=null && this.correspondencia.getId()!=null) {
			this.resumoIaOficio = this.correspondenciaIAService.getResumo(this.correspondencia.getId().getIdEmpresa(), this.correspondencia.getId().getIdCorrespondencia());			
		}
		
		// After this point anexosResposta is never null, even with no reply attachments.
		if (anexosResposta == null) {
			anexosResposta = new ArrayList<>();
		}
		// The main reply letter joins the per-responsável and deactivated replies in one list.
		if (anexoResposta != null) {
			anexosResposta.add(anexoResposta);
		}
		// Newest first. Every entry needs a non-null datHorCadastro for this comparator.
		anexosResposta.sort(Comparator
				.comparing(CorrespondenciaAnexo::getDatHorCadastro)
				.reversed());
	}

	
	public void prepareDownloadMinuta(br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaAnexo minuta) {
		// Clearing file when there is no minuta or attachment keeps an earlier download from being
		// offered again.
		if(minuta==null) {
			this.file = null;
			return;
		}
		Anexo anexo = minuta.getAnexo();
		if(anexo!=null) {
			// The bytes are fetched once here. The supplier below opens a new stream on each call,
			// so the content can be read more than once.
			byte[] bytes = gedService.getFileBytesByUUID(anexo.getId().getIdEmpresa(), anexo.getUuid(), null);
			this.file = DefaultStreamedContent.builder()
						.stream(() -> new ByteArrayInputStream(bytes))
						.contentType(anexo.getTipo())
						.name(anexo.getNome())
						.build();
		}else {
			this.file = null;
		}
	}

	private void initAnexoResposta() {
		// If several attachments match the minuta sequence the last one wins; if none match,
		// anexoResposta keeps its earlier value.
		for(br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaAnexo anexo : anexos) {
			if(anexo.getId().getSequencia().equals(this.correspondencia.getSeqAnexoMinuta())) {
				this.anexoResposta = anexo;
			}
		}
	}

	private void initDestinatarios() {
		logger.debug("Init destinatários...");
		try {
			this.destinatarios = new ArrayList<>();
			List<CorrespondenciaDestinatario> destDB = this.correspondenciaService.findDestinatarios(this.correspondencia.getId().getIdEmpresa(), this.correspondencia.getId().getIdCorrespondencia());
			if(destDB!=null) {
				for(CorrespondenciaDestinatario dest : destDB) {
					// Type 3 recipients are left out here and loaded as responsaveisInfo.
					if(!dest.getTipo().equals(3)) {
						this.destinatarios.add(dest);
					}
				}
			}
		}catch(BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			this.addErrorMessage(null, "Destinatários", "Erro carregando destinatários.");
		}
	}

	private void initLinhaTempo() {
		logger.debug("Init linhaTempo...");
		try {
			this.linhaTempo = new ArrayList<>();
			LocalDate sysDate = LocalDate.now();
			if(this.correspondencia!=null) {
				CalendarioEvento evento = null;

				Correspondencia crp = this.correspondencia;
				Set<Integer> statusIgnorados = 
						Set.of(TipoStatusCorrespondencia.PROTOCOLADO.getCode(), TipoStatusCorrespondencia.NAO_PROTOCOLADO.getCode(), TipoStatusCorrespondencia.ENCERRADO.getCode());
				if(crp.getDatFinalProtocolo()!=null) {
					// The overdue marker appears only when today is past the protocol deadline and
					// the status is not protocolled, not-protocolled or closed; otherwise a
					// conclusion event is tried instead.
					if(sysDate.compareTo(crp.getDatFinalProtocolo())>0 && !statusIgnorados.contains(crp.getStatus())) {
						evento = new CalendarioEvento();
						// Days overdue are shown positive by negating prazo, so a prazo of -3
						// gives "Atrasada (3 dias)".
						evento.setTitulo("Atrasada ("+(crp.getPrazo()*-1)+" dias)");
						evento.setStatus(-1);
						evento.setDataFim(sysDate);
						// Deadline events use the ESQ side; extension and approval events use DIR.
						evento.setLocal("ESQ");
						this.linhaTempo.add(evento);
					}else {
						evento = criarEventoConclusao(crp);
						if (evento != null) {
							this.linhaTempo.add(evento);
						}
					}
				}

				// The forecast event is always added, even when prazoOficio and the deadline are
				// both null.
				evento = new CalendarioEvento();
				if(crp.getPrazoOficio()!=null) {
					evento.setTitulo(String.format("Previsão (%d dias)", crp.getPrazoOficio()));
				}
				if(crp.getDatFinalProtocolo()!=null) {
					evento.setDataFim(crp.getDatFinalProtocolo());
				}
				evento.setLocal("ESQ");
				this.linhaTempo.add(evento);

				if(crp.getDatFinalProtocolo()!=null) {
					// "Data atual" is added only while the deadline has not passed, so it never
					// appears alongside the overdue marker.
					if(sysDate.compareTo(crp.getDatFinalProtocolo())<=0) {
						evento = new CalendarioEvento();
						evento.setTitulo("Data atual");
						evento.setDataFim(sysDate);
						evento.setLocal("ESQ");
						this.linhaTempo.add(evento);
					}
				}

				if(crp.getDatRecebimento()!=null) {
					evento = new CalendarioEvento();
					evento.setTitulo("Recebimento");
					evento.setData(crp.getDatRecebimento());
					evento.setLocal("ESQ");
					this.linhaTempo.add(evento);
				}

				if(this.prorrogacoes!=null) {
					for(CorrespondenciaProrrogacao prorroga : this.prorrogacoes) {
						evento = new CalendarioEvento();
						evento.setTitulo("Prorrogação - Solicitação");
						evento.setDatHorSolicitacao(prorroga.getDatHorProrrogar());
						evento.setPrazo(prorroga.getDias());
						evento.setLocal("DIR");
						this.linhaTempo.add(evento);

						// Every extension adds a request event. Only approved or rejected status
						// adds a second event; a null or other status adds nothing more.
						if(prorroga.getStatus()!=null) {
							if(prorroga.getStatus().equals(TipoStatusProrrogacao.APROVADA.getCode())) {
								evento = new CalendarioEvento();
								evento.setTitulo("Prorrogação - Aprovação");
								evento.setDescricao(prorroga.getMotivoAprovaReprova());
								evento.setDatHorSolicitacao(prorroga.getDatHorProrrogar());
								evento.setDatHorAprovacao(prorroga.getDatHorAprovacao());
								evento.setPrazo(prorroga.getDias());
								evento.setLocal("DIR");
								this.linhaTempo.add(evento);
							}else if(prorroga.getStatus().equals(TipoStatusProrrogacao.REPROVADA.getCode())) {
								evento = new CalendarioEvento();
								evento.setTitulo("Prorrogação - Reprovação");
								evento.setDescricao(prorroga.getMotivoAprovaReprova());
								evento.setDatHorSolicitacao(prorroga.getDatHorProrrogar());
								evento.setDatHorAprovacao(prorroga.getDatHorAprovacao());
								evento.setPrazo(prorroga.getDias());
								evento.setLocal("DIR");
								this.linhaTempo.add(evento);
							}
						}
					}
				}

				if(this.responsaveis!=null) {
					for(CorrespondenciaResponsavel resp : this.responsaveis) { 
						String nomeResp = resp.getResponsavel()!=null?resp.getResponsavel().getNome():null;

						if(resp.getDatHorReprovacao()!=null) {
							evento = new CalendarioEvento();
							evento.setTitulo("Reprovado");
							evento.setNome(nomeResp);
							evento.setDescricao(resp.getReprovacao());
							evento.setDatHorAprovacao(resp.getDatHorReprovacao());
							evento.setStatus(-1);
							evento.setLocal("DIR");
							this.linhaTempo.add(evento);
						}

						if(resp.getDatHorAprovacao()!=null) {
							evento = new CalendarioEvento();
							evento.setTitulo("Aprovado");
							evento.setNome(nomeResp);
							evento.setDescricao(resp.getAprovacao());
							evento.setDatHorAprovacao(resp.getDatHorAprovacao());
							evento.setStatus(1);
							evento.setLocal("DIR");
							this.linhaTempo.add(evento);
						}

						// A responsible with neither rejection nor approval time counts as
						// pending. Having both times adds both events.
						if(resp.getDatHorReprovacao()==null && resp.getDatHorAprovacao()==null) {
							evento = new CalendarioEvento();
							evento.setTitulo("Aguardando aprovação");
							evento.setNome(nomeResp);
							evento.setDatHorSolicitacao(resp.getDatHorCadastro());
							evento.setLocal("DIR");
							this.linhaTempo.add(evento);
						}

					}
				}

				// Newest first. Each event's date is taken from approval time, then request time,
				// then dataFim, then data, with dates at midnight. Events with no date compare
				// equal to everything.
				Collections.sort(this.linhaTempo, (l1,l2)->{
					LocalDateTime data1 = l1.getDatHorAprovacao();
					if(data1==null) {
						data1 = l1.getDatHorSolicitacao();
					}
					if(data1==null && l1.getDataFim()!=null) {
						data1 = l1.getDataFim().atStartOfDay(ZoneId.systemDefault()).toLocalDateTime();
					}
					if(data1==null && l1.getData()!=null) {
						data1 = l1.getData().atStartOfDay(ZoneId.systemDefault()).toLocalDateTime();
					}
					LocalDateTime data2 = l2.getDatHorAprovacao();
					if(data2==null) {
						data2 = l2.getDatHorSolicitacao();
					}
					if(data2==null && l2.getDataFim()!=null) {
						data2 = l2.getDataFim().atStartOfDay(ZoneId.systemDefault()).toLocalDateTime();
					}
					if(data2==null && l2.getData()!=null) {
						data2 = l2.getData().atStartOfDay(ZoneId.systemDefault()).toLocalDateTime();
					}
					if(data1==null || data2==null) {
						return 0;
					}else {
						return data1.compareTo(data2)*-1;
					}
				});

			}
		}catch(BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			this.addErrorMessage(null, "Linha do tempo", "Erro carregando linha do tempo.");
		}
	}

	private void initObrigacoes() {
		try {
			this.lancamentos = this.obrigacaoService.findLancamentosByCorrespondencia(this.correspondencia.getId().getIdEmpresa(), this.correspondencia.getId().getIdCorrespondencia());
			this.obrigacoes = this.correspondenciaService.findObrigacoes(this.correspondencia.getId().getIdEmpresa(), this.correspondencia.getId().getIdCorrespondencia());
		}catch(BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			this.addErrorMessage(null, "Obrigações", bizExc.getMessage());
		}
	}

	
	private void initRelacoes() {
		try {
			// The relations list is cleared at most once per call, so when both numbers changed
			// the document fill adds to the process results instead of wiping them.
			boolean flagRefresh = false;
			String nroDocto = this.correspondencia.getNroProcesso();
			String cached = this.cacheDoctos.get("processo");
			// Refills only when the process number is set and differs from the last one loaded. A
			// null number leaves the cache and the list as they were.
			if(nroDocto!=null && (cached==null || !cached.equals(nroDocto))) {
				flagRefresh = true;
				this.relacoesCalc = new ArrayList<>();
				this.cacheDoctos.put("processo", nroDocto);
				this.fillRelacoesByProcesso();
			}

			nroDocto = this.correspondencia.getNroDocumento();
			cached = this.cacheDoctos.get("documento");
			if(nroDocto!=null && (cached==null || !cached.equals(nroDocto))) {
				if(!flagRefresh) {
					flagRefresh = true;
					this.relacoesCalc = new ArrayList<>();
				}
				this.cacheDoctos.put("documento", nroDocto);
				this.fillRelacoesByDocumento();
			}
		}catch(BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			this.addErrorMessage(null, "initRelacoes", bizExc.getMessage());
		}
	}

	private void initReferencias() {
		try {
			Integer idCorresp = this.correspondencia.getId().getIdCorrespondencia();
			this.referencias = new ArrayList<>();
			List<CorrespondenciaReferencia> ref = this.correspondenciaService.findReferenciasCruzadas(this.correspondencia.getId().getIdEmpresa(), idCorresp);
			// Duplicates are dropped with contains, which relies on
			// CorrespondenciaReferencia.equals.
			for(CorrespondenciaReferencia referencia: ref) {
				if(!this.referencias.contains(referencia)) {
					this.referencias.add(referencia);
				}
			}

			//Carrega a arvore de referências
			List<CorrespondenciaReferenciaVO> arvoreTmp = new ArrayList<>();
			for(CorrespondenciaReferencia refItem : this.referencias) {
				// Depth 0 marks first-level items; the list is deduplicated again because distinct
				// references can yield equal tree items.
				CorrespondenciaReferenciaVO treeItem = new CorrespondenciaReferenciaVO(idCorresp, refItem, 0);
				if(!arvoreTmp.contains(treeItem)) {
					arvoreTmp.add(treeItem);
				}
			}

			Collections.sort(arvoreTmp, new CorrespondenciaReferenciaVO().new CorrespondenciaReferenciaComparator());

			this.arvore = new CorrespondenciaReferenciaTreeNode("root", null, null);
			this.arvore.setExpanded(true);

			ArrayList<CorrespondenciaReferenciaVO> treeRefs = new ArrayList<>();
			for(CorrespondenciaReferenciaVO treeItem : arvoreTmp) {
				treeRefs.add(treeItem);
				CorrespondenciaReferenciaTreeNode nodeItem = 
						new CorrespondenciaReferenciaTreeNode("default", treeItem, this.arvore);
				nodeItem.setExpanded(true);
				internalIterateRefItem(treeItem.getIdEmpresa(), idCorresp, treeItem.getIdCorrespondencia(), nodeItem);
			}		
		}catch(BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			this.addErrorMessage(null, "Referências", "Erro carregando referências.");
		}
	}

	/**
	 * Builds the subtree depth first by following each referenced correspondence's own references.
	 * idCorrespondencia is the root correspondence and is passed unchanged to every level.
	 */
	private void internalIterateRefItem(Integer idEmpresa, Integer idCorrespondencia, Integer idCorrespReferencia, CorrespondenciaReferenciaTreeNode node) {
		List<CorrespondenciaReferencia> items = this.correspondenciaService.findReferenciasByCorrespondencia(idEmpresa, idCorrespReferencia);
		if(items!=null && !items.isEmpty()) {
			for(CorrespondenciaReferencia item : items) {
				CorrespondenciaReferenciaTreeNode nodeItem = 
						new CorrespondenciaReferenciaTreeNode("default", new CorrespondenciaReferenciaVO(idCorrespondencia, item, 0), node);
				internalIterateRefItem(item.getId().getIdEmpresa(), idCorrespondencia, item.getIdCorrespReferencia(), nodeItem);
			}
		}
	}

	private void initResponsaveis() {
		try {
			// Type 3 recipients go to responsaveisInfo; initDestinatarios leaves out the same
			// type, so the two lists split the recipients.
			this.responsaveisInfo = this.correspondenciaService.findDestinatariosByTipo(this.correspondencia.getId().getIdEmpresa(), 
					this.correspondencia.getId().getIdCorrespondencia(), 3);
			
			this.responsaveis = this.correspondenciaService.findResponsaveis(this.correspondencia.getId().getIdCorrespondencia(), this.correspondencia.getId().getIdEmpresa());
			logger.debug("initResponsaveis: total={}", this.responsaveis!=null?this.responsaveis.size():0);
			if (this.responsaveis!=null) {
				for (CorrespondenciaResponsavel r : this.responsaveis) {
					logger.debug("initResponsaveis: responsavel={}, status={}, datHorAprovacao={}", 
						r.getIdResponsavel(), r.getStatus(), r.getDatHorAprovacao());
				}
			}
			
			this.usuariosResposta = this.segurancaService.findUsuarios(null, false);
			
			// An existing responsavel is kept so data being entered survives a reload.
			if(this.responsavel==null) {
				this.responsavel = new CorrespondenciaResponsavel();
			}
			
			// Sum of the individual deadlines, skipping nulls: 5, null and 10 give 15.
			this.totalPrazoResposta = 0;
			for(CorrespondenciaResponsavel resp : this.responsaveis) {
				if(resp.getPrazo()!=null) {
					this.totalPrazoResposta += resp.getPrazo();
				}
			}
			
		}catch(BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			this.addErrorMessage(null, "Responsáveis", "Erro carregando responsáveis.");
		}
	}

	private void initSetoresEntidade() {
		if(this.correspondencia==null) {
			return;
		}
		try {
			if(this.correspondencia.getIdEntidade()!=null) {
				Integer idEntidade = this.correspondencia.getIdEntidade();
				this.setoresCache = this.cadastroService.findSetoresByEntidade(idEntidade);

				// Categories and setor data are loaded only when the entity has at least one
				// setor.
				if(setoresCache!=null && !setoresCache.isEmpty()) {
					
					if(this.correspondencia.getIdSetor()!=null) {
						this.setores = this.cadastroService.findSetoresByEntidade(idEntidade);
						if(this.setores!=null) {
							for(SetorEntidade setor : this.setores) {
								// The category comes from the first setor that matches the
								// correspondence's setor and has one.
								if(setor.getId().equals(correspondencia.getIdSetor()) && setor.getCategoria()!=null) {
									this.categoria = setor.getCategoria();
									break;
								}
							}
						}
					}
					
					Integer idSetor = this.correspondencia.getIdSetor();
					if(idSetor!=null) {
						this.responsaveisSetor = this.cadastroService.findResponsaveisBySetor(idEntidade, idSetor);
					}
					
					// Fallback over the cached list. Here the last matching setor with a category
					// wins.
					if(this.categoria==null) {
						for(SetorEntidade str : this.setoresCache) {
							if(str.getId().equals(idSetor) && str.getCategoria()!=null) {
								this.categoria = str.getCategoria();
							}
						}
					}
					
					//PREENCHIMENTO DAS CATEGORIAS
					for(SetorEntidade str : this.setoresCache) {
						if(str.getCategoria()!=null) {
							if(!this.categorias.contains(str.getCategoria())) {
								this.categorias.add(str.getCategoria());
							}
						}
					}
					// The dependent selection is refreshed only when a category was resolved.
					if(this.categoria!=null) {
						this.handleSelectCategoria();
					}
					
				}
			}
		}catch(BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			this.addErrorMessage(null, "Setores", "Erro carregando setores.");
		}
	}

	
	
	public String save() {
		// Set to true only once updateCorrespondencia returns, so a RuntimeException caught below
		// can tell the user whether the record was stored or not.
		boolean gravada = false;

		try {

			// A new record takes the company from idEmpresa when it is set, otherwise from the
			// logged-in user's company. A company already on the record is never replaced.
			if (correspondencia.getId().getIdEmpresa() == null) {
				if (idEmpresa != null)
					correspondencia.getId().setIdEmpresa(idEmpresa);
				else
					correspondencia.getId().setIdEmpresa(coreMBean.getEmpresaUser().getEmpresa().getId());
			}

			// A null lov leaves the existing id untouched, so clearing a lookup does not clear the
			// stored id. A key that is not numeric throws NumberFormatException, which the
			// RuntimeException handler reports as "not saved".
			if (lovEntidade != null)
				correspondencia.setIdEntidade(Integer.valueOf(lovEntidade.getKey().toString()));
			if (lovEntidade2 != null)
				correspondencia.setIdEntidade2(Integer.valueOf(lovEntidade2.getKey().toString()));
			if (lovEntidade3 != null)
				correspondencia.setIdEntidade3(Integer.valueOf(lovEntidade3.getKey().toString()));
			if (lovEntidade4 != null)
				correspondencia.setIdEntidade4(Integer.valueOf(lovEntidade4.getKey().toString()));

			if (lovLicenca != null)
				correspondencia.setIdLicenca(Integer.valueOf(lovLicenca.getKey().toString()));

			if (lovCondicionante != null)
				correspondencia.setIdCondicionante(Integer.valueOf(lovCondicionante.getKey().toString()));
			
			if (lovResponsavelResposta != null) {
				// This key is a UsuarioEmpresaAreaVO, not a number. Area and user are copied
				// separately, and a null part keeps the current value.
				UsuarioEmpresaAreaVO usrArea = (UsuarioEmpresaAreaVO) lovResponsavelResposta.getKey();
				if (usrArea.getIdArea() != null)
					correspondencia.setIdAreaResposta(usrArea.getIdArea());
				if (usrArea.getIdUsuario() != null)
					correspondencia.setIdUsuarioResposta(usrArea.getIdUsuario());
			}

			if (lovPleito != null)
				correspondencia.setIdPleito(Integer.valueOf(lovPleito.getKey().toString()));

			if (lovObra != null)
				correspondencia.setIdObra(Integer.valueOf(lovObra.getKey().toString()));

			if (lovTemaAprovacao != null)
				correspondencia.setIdTemaAprovacao(Integer.valueOf(lovTemaAprovacao.getKey().toString()));
			
			// For class "COE" the elaboration date is forced to equal the receipt date before
			// saving.
			if ( correspondencia.getTipoCorrespondencia().getClasse().equals("COE")) {
				correspondencia.setDatElaboracao(correspondencia.getDatRecebimento());
			}

			// Runs before the update call, so whatever it sets on correspondencia is persisted
			// with it.
			calculaValorNotificacao();

			logger.debug(String.format("Salvando responsaveis setor: %d, %s, id setor: %d", correspondencia.getIdResponsavelSetor(), correspondencia.getResponsavelSetor(), correspondencia.getIdSetor()));

			// The last argument comes from the company's reference setting and is cast to Boolean.
			correspondenciaService.updateCorrespondencia(correspondencia, coreMBean.getUsuario().getLogin(), getIPExterno(), coreMBean.getSessao().getSessionId(), (Boolean) coreService.getRefValueByName(correspondencia.getEmpresa().getId(), TipoRefCode.CORRESPONDENCIA_WORKFLOW_AUTORIZAR_PADRAO_ENVIO_EMAIL));
			
			gravada = true;
			
			addFlashMessage("growl", "Correspondência", "Correspondência salva com sucesso.");
			
			// The record is already saved here. A failure reloading the pending list is only
			// logged, so it never blocks the redirect.
			try {
				coreMBean.fillCorrespondencias();
			} catch (RuntimeException exc) {
				logger.error("Falha ao recarregar pendências após salvar correspondência: idCorresp={}, idEmpresa={}, idUsuario={}",
						correspondencia.getId().getIdCorrespondencia(), correspondencia.getId().getIdEmpresa(),
						coreMBean.getUsuario().getId(), exc);
			}
			
			// The redirect reopens the record by id in the edit page that matches the user type.
			// Example:
			// "/pages/correspondencias/correspondenciaEdit.faces?faces-redirect=true&idEmpresa=3&idCorrespondencia=125".
			StringBuilder fwdPage = new StringBuilder();
			fwdPage.append("/pages/correspondencias");
			if (!coreMBean.isUsuarioExterno()) {
				fwdPage.append("/correspondenciaEdit.faces");
			} else {
				fwdPage.append("/externo/correspondenciaExternoEdit.faces");
			}
			fwdPage.append("?faces-redirect=true");
			
			fwdPage.append("&idEmpresa=").append(correspondencia.getId().getIdEmpresa());
			fwdPage.append("&idCorrespondencia=").append(correspondencia.getId().getIdCorrespondencia());
			
			return fwdPage.toString();
		} catch (BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			addFlashErrorMessage("growl", "Erro salvando", bizExc.getMessage());
		} catch (RuntimeException exc) {
			// Null-guarded because the exception may itself come from a null correspondencia or
			// id.
			Integer idCorrespLog = correspondencia != null && correspondencia.getId() != null
					? correspondencia.getId().getIdCorrespondencia() : null;
			Integer idEmpresaLog = correspondencia != null && correspondencia.getId() != null
					? correspondencia.getId().getIdEmpresa() : null;
			logger.error("Falha no salvamento da correspondência: idCorresp={}, idEmpresa={}, idUsuario={}, gravada={}",
					idCorrespLog, idEmpresaLog,
					coreMBean.getUsuario() != null ? coreMBean.getUsuario().getId() : null, gravada, exc);
			// gravada true means only the post-save steps failed, so the user is told to find the
			// record through the search page instead of saving again.
			if (gravada) {
				addErrorMessage(null, "Correspondência salva",
						"A correspondência foi salva, mas a tela não pôde ser aberta. Localize-a na consulta de correspondências.");
			} else {
				addErrorMessage(null, "Erro salvando",
						"Não foi possível salvar a correspondência. Tente novamente ou acione o suporte.");
			}
		}

		// Returning null keeps the current view open after any error.
		return null;
	}

	public String cancel() {

		// Runs before either navigation, whichever page is chosen.
		removeBloqueio();

		if (origin != null)
			return coreMBean.getMainPage();

		return "/pages/correspondencias/consultaCorrespondencias.faces?faces-redirect=true";

	}

	public void handleSelectArea() {

		logger.debug("handleSelectArea...");

		this.internalHandleSelectArea();

		try {
			// A record without an id is still being inserted. Nothing is persisted for it yet, and
			// the area is stored with the record on save.
			if (this.correspondencia.getId().getIdCorrespondencia() != null) // Não é insert
				correspondenciaService.saveArea(this.correspondencia, coreMBean.getUsuario().getId());

			EmpresaArea area = null;
			for (EmpresaArea areaItem: areas) {
				if (areaItem.getId().equals(correspondencia.getIdArea())) {
					area = areaItem;
					break;
				}
			}

			// If the chosen area has a default responsible, it becomes the area responsible and
			// goes through the same save path as a manual choice.
			if (area != null && area.getIdResponsavel() != null) {
				this.correspondencia.setIdResponsavelArea(area.getIdResponsavel());
				this.internalHandleSelectResponsavelArea();
			}

			if (correspondencia.getId().getIdCorrespondencia() != null) // Não é insert
				this.fillHistoricos();
			
			// On insert, focus moves to the area-responsible field.
			if (correspondencia.getId().getIdCorrespondencia() == null) // É insert
				this.actualFocus = ":correspEditForm:idRespArea";

		} catch (BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			addErrorMessage(null, "Responsáveis Área", bizExc.getMessage());
		}

	}

	public void internalHandleSelectArea() {

		// Without an area, the candidate list and internal deadline are left as they were.
		if (correspondencia.getIdArea() == null) {
			addErrorMessage(null, "Erro", "Área não informada/selecionada.");
			return;
		}

		try {
			EmpresaArea area = null;
			for (EmpresaArea areaItem: areas) {
				if (areaItem.getId().equals(correspondencia.getIdArea())) {
					area = areaItem;
					break;
				}
			}

			// The candidate list is always reset. prazoInternoArea changes only when the area is
			// found in areas.
			responsaveisArea = new ArrayList<>();
			if (area != null) {
				responsaveisArea.addAll(cadastroService.findCandidatosResponsavelArea(area));
				prazoInternoArea = area.getPrazoInterno();
			}
		} catch (BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			addErrorMessage(null, "Responsáveis Área", bizExc.getMessage());
		}

	}

	private void incluirResponsavelAreaGravado() {
		cadastroService.incluirUsuarioGravado(responsaveisArea, correspondencia.getIdResponsavelArea());
	}

	public void internalHandleSelectResponsavelArea() {

		// Nothing is persisted while inserting. The choice stays in the model until save.
		if (correspondencia.getId().getIdCorrespondencia() == null) {
			return;
		}

		try {
			// A true result clears the manager review timestamp in the model.
			if (correspondenciaService.saveResponsavelArea(this.correspondencia, coreMBean.getUsuario().getId())) {
				this.correspondencia.setDatHorRevisaoGestor(null);
			}

			if (this.correspondencia.getIdAreaResposta() != null) {
				this.usuariosAreaResposta = segurancaService.findUsuariosByArea(this.correspondencia.getIdAreaResposta());
			}
		} catch (BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			addErrorMessage(null, "Responsáveis Área", bizExc.getMessage());
			// On failure, the model goes back to the persisted responsible so the screen does not
			// show an unsaved choice.
			restauraResponsavelArea();
		}

	}

	/*
	 * Relê do banco o idResponsavelArea persistido e o reaplica ao modelo. Usado
	 * quando a gravação do responsável por área falha: a tela deixa de mostrar um
	 * responsável que não foi efetivamente gravado.
	 */
	private void restauraResponsavelArea() {
		if (correspondencia == null || correspondencia.getId() == null) {
			return;
		}
		try {
			Correspondencia persistida = correspondenciaDAO.getById(correspondencia.getId().getIdCorrespondencia(),
					correspondencia.getId().getIdEmpresa());
			if (persistida != null) {
				correspondencia.setIdResponsavelArea(persistida.getIdResponsavelArea());
			}
		} catch (Exception exc) {
			logger.warn("Falha relendo o responsável da área, idCorresp={}",
					correspondencia.getId().getIdCorrespondencia(), exc);
		}
	}

	public void handleSelectResponsavelArea() {
		this.internalHandleSelectResponsavelArea();
		// Atualiza a tela após trocar o responsável da área
		refreshAposTrocaResponsavel();
	}

	public void handleSelectEmpresa() {

		if (correspondencia == null)
			return;

		try {
			this.empresaCarta = coreService.getEmpresaById(this.idEmpresa);
			this.fillAreas();
			this.correspondencia.getId().setIdEmpresa(this.idEmpresa);
			if (this.empresaCarta == null) {
				addErrorMessage(null, "Erro", "Empresa selecionada não encontrada.");
				return;
			}
		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Seleção empresa", bizExc);
			return;
		}

		this.fillAreas();

	}

	public void handleSelectEntidade() {

		if (this.entidade == null) {
			return;
		}

		// selecaoEntidade chooses which of the four entity slots receives the selection. Null
		// means slot 1. Values outside 1 to 4 only refresh the name.
		Integer idx = this.selecaoEntidade;
		if (idx == null) {
			idx = Integer.valueOf(1);
		}

		logger.debug("Selecionando Entidade {}", idx);

		Entidade entidadeDB = cadastroService.getEntidadeById(this.entidade.getId());
		this.entidade = new EntidadeDTO(this.entidade.getId(), entidadeDB.getNome());

		if (idx.intValue() == 1) {
			// The id must be set before internalSelectEntidade, which loads sectors from
			// correspondencia.getIdEntidade().
			this.correspondencia.setIdEntidade(this.entidade.getId());
			this.correspondencia.setEntidade(entidadeDB);

			this.internalSelectEntidade();
			this.handleAddEntidade();

			this.lovEntidade = new KeyValue(this.entidade.getId(), this.entidade.getNome());

			this.actualFocus = ":correspEditForm:idCategoriaSetor";

		} else if (idx.intValue() == 2) {
			this.correspondencia.setIdEntidade2(this.entidade.getId());
			this.lovEntidade2 = new KeyValue(this.entidade.getId(), this.entidade.getNome());
		} else if (idx.intValue() == 3) {
			this.correspondencia.setIdEntidade3(this.entidade.getId());
			this.lovEntidade3 = new KeyValue(this.entidade.getId(), this.entidade.getNome());
		} else if (idx.intValue() == 4) {
			this.correspondencia.setIdEntidade4(this.entidade.getId());
			this.lovEntidade4 = new KeyValue(this.entidade.getId(), this.entidade.getNome());
		}
	}

	public void handleCadastrarEntidade() {
		logger.debug("Iniciando handleCadastrarEntidade()...");
	}

	public void handleFluxoAprovacao() {
		logger.debug("Iniciando handleFluxoAprovacao()...");
		try {
			Integer idUsuario = coreMBean.getUsuario().getId();
			correspondenciaService.modificarFluxoAprovacao(this.correspondencia.getId().getIdEmpresa(), 
						this.correspondencia.getId().getIdCorrespondencia(), idUsuario);
			this.refreshView();
		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Modificando fluxo de aprovação", bizExc);
		}
	}

	public void internalSelectEntidade() {

		if (this.entidade == null) {
			return;
		}

		this.lovEntidade = new KeyValue(this.entidade.getId(), this.entidade.getNome());

		this.fillSetores(this.correspondencia.getIdEntidade());

		if (this.correspondencia.getIdSetor() != null) {
			this.fillResponsavelSetor(this.correspondencia.getIdSetor());
		}

	}

	public void handleSelectEntidadeComplete(SelectEvent event) {

		Object item = event.getObject();

		logger.debug("handleSelectEntidadeComplete==> {}", item);

		if (this.lovEntidade == null) {
			return;
		}

		logger.debug("Selecionando Entidade ({})", this.lovEntidade);

		// The name starts as null and is read from the database in handleSelectEntidade. The slot
		// comes from selecaoEntidade, not necessarily slot 1.
		this.entidade = new EntidadeDTO(Integer.valueOf(this.lovEntidade.getKey().toString()), null);
		this.handleSelectEntidade();

	}

	public void handleSelectEntidade2Complete() {

		if (this.lovEntidade2 == null) {
			return;
		}

		// Only the DTO is set here. The id reaches correspondencia in save() from lovEntidade2.
		this.entidade2 = new EntidadeDTO(Integer.valueOf(this.lovEntidade2.getKey().toString()), null);

	}

	public void handleSelectEntidade3Complete() {

		if (this.lovEntidade3 == null) {
			return;
		}

		this.entidade3 = new EntidadeDTO(Integer.valueOf(this.lovEntidade3.getKey().toString()), null);

	}

	public void handleSelectEntidade4Complete() {
		
		if (this.lovEntidade4 == null) {
			return;
		}

		this.entidade4 = new EntidadeDTO(Integer.valueOf(this.lovEntidade4.getKey().toString()), null);

	}

	private void fillAreas() {
		try {
			// Defaults to the user's company and stores it in idEmpresa, so later calls reuse that
			// value.
			if (this.idEmpresa == null)
				this.idEmpresa = coreMBean.getEmpresaUser().getId().getIdEmpresa();
			this.areas = cadastroService.findAreasByEmpresa(this.idEmpresa, false);
		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Áreas da empresa", bizExc);
		}
	}

	private void fillHistoricos() {

		if (correspondencia == null)
			return;

		try {
			this.historicos = correspondenciaService.findHistoricos(correspondencia.getId().getIdCorrespondencia(),
					correspondencia.getId().getIdEmpresa());
		} catch (BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			addErrorMessage(null, "Históricos", bizExc.getMessage());
		}

	}

	private void fillIntegracoes() {
		
		List<IntegracaoExterna> integracoesApi = coreService.findIntegracoesExternas(idEmpresa, 
						TipoModulo.CORRESPONDENCIAS, TipoRefCode.API_INTEGRACAO_EXTERNA);
		
		// When no integrations are configured, integracoesExternas keeps its previous value.
		if (integracoesApi != null) {
			integracoesExternas = new ArrayList<>();
			
			// When this returns null, the list stays empty even though integrations are
			// configured.
			List<CorrespondenciaApiIntegracao> integracoesCorresp = correspondenciaService.findIntegracoes(idEmpresa, idCorrespondencia);
			if (integracoesCorresp != null) {
				CorrespondenciaApiIntegracao correspIntegra = null;
				// Builds one entry per configured integration. An existing link whose reference
				// equals the integration key is reused and marked integrar; otherwise a new,
				// unmarked entry is created for this record.
				for (IntegracaoExterna integraApi: integracoesApi) {
					correspIntegra = null;
					for (CorrespondenciaApiIntegracao integracao: integracoesCorresp) {
						if (integracao.getReferenciaIntegracao().equals(integraApi.getChave())) {
							correspIntegra = integracao;
							correspIntegra.setIntegracaoExterna(integraApi);
							break;
						}
					}
					
					if (correspIntegra == null) {
						correspIntegra = new CorrespondenciaApiIntegracao();
						correspIntegra.getId().setIdEmpresa(idEmpresa);
						correspIntegra.getId().setIdCorrespondencia(idCorrespondencia);
						correspIntegra.setReferenciaIntegracao(integraApi.getChave());
						correspIntegra.setIntegracaoExterna(integraApi);
					} else {
						correspIntegra.setIntegrar(true);
					}
					
					integracoesExternas.add(correspIntegra);
				}
			}
			
		}
		
	}

	
	private void fillKartadoAccess() {
		this.permiteIntegrarKartado = kartadoService.usuarioTemAcessoKartado(idEmpresa, coreMBean.getUsuario().getId());
		// Links are loaded even without Kartado access. Only the base URL depends on access.
		this.recarregarVinculosKartado(this.idCorrespondencia);
		if (Boolean.TRUE.equals(this.permiteIntegrarKartado)) {
			this.kartadoAppBaseUrl = kartadoService.getKartadoAppBaseUrl(this.idEmpresa);
		}
		// Reset so the class names are rebuilt for the current company.
		this.kartadoNomesClasse = null;
	}

	private void recarregarVinculosKartado(Integer idOrigem) {
		this.kartadoVinculos = kartadoService.findVinculos(this.idEmpresa, TipoOrigemKartado.CORRESPONDENCIA, idOrigem);
		// Must follow findVinculos because the situations are built from the links just loaded.
		this.kartadoSituacoes = kartadoService.montarSituacoes(this.idEmpresa, this.kartadoVinculos);
	}

	// ---- KartadoIntegravel ----

	@Override public boolean isKartadoDisponivel() {
		// Requires both access and a persisted record, since links need an origin id.
		return Boolean.TRUE.equals(this.permiteIntegrarKartado)
			&& this.correspondencia != null && this.correspondencia.getId().getIdCorrespondencia() != null;
	}

	@Override public List<KeyValue> getKartadoClasseOptions() {
		return kartadoService.listarClassesApontamento(this.idEmpresa, TipoOrigemKartado.CORRESPONDENCIA);
	}

	/** Classes do inventário usadas no filtro. */
	@Override public List<KeyValue> getKartadoFiltroClasses() {
		return kartadoService.listarClassesInventario(this.idEmpresa);
	}

	@Override public String getKartadoClasseSelecionada() { return this.kartadoClasseSelecionada; }

	@Override public void setKartadoClasseSelecionada(String classe) { this.kartadoClasseSelecionada = classe; }

	@Override public KeyValue getKartadoInventarioSelecionado() { return this.kartadoInventarioSelecionado; }

	@Override public String getKartadoInventarioLoc() { return this.kartadoInventarioLoc; }

	@Override public void setKartadoInventarioLoc(String loc) { this.kartadoInventarioLoc = loc; }

	/**
	 * Uses the logged-in user's company acronym, not idEmpresa. Example: acronym "ABC" gives
	 * "/api/kartado/ABC/inventarios".
	 */
	@Override public String getKartadoPinsUrl() { return "/api/kartado/" + this.coreMBean.getEmpresaUser().getEmpresa().getSigla() + "/inventarios"; }

	@Override public String getKartadoRefreshTarget() { return ":correspEditForm:tabKartadoVinculos"; }

	@Override public List<KartadoApontamento> getKartadoVinculos() { return this.kartadoVinculos; }

    // Integração Kartado

    @Override
    public String getKartadoAppBaseUrl() {
        return kartadoAppBaseUrl;
    }

    // Nome da classe de um vínculo (via uuidClasse; lazy/cache).
    @Override
    public String getKartadoNomeClasse(KartadoApontamento vinc) {
        if (vinc == null)
            return "";
        // Built on first use and kept for the lifetime of the view. Later changes to the class
        // options are not reflected.
        if (kartadoNomesClasse == null)
            kartadoNomesClasse = KartadoIntegravel.mapearNomesClasseKartado(getKartadoClasseOptions());
        return KartadoIntegravel.nomeClasseKartado(kartadoNomesClasse, vinc.getUuidClasse());
    }

    // Descrição do status de baixa (enum→texto) para exibição no vínculo.
    @Override
    public String getKartadoStatusBaixaDescricao(KartadoApontamento vinc) {
        // A null link is passed on as a null status.
        return TipoStatusBaixaKartado.descricaoDe(vinc != null ? vinc.getStatusBaixa() : null);
    }

    // Exclui o vínculo com o Kartado e recarrega a lista de vínculos.
    @Override
    public void excluirVinculoKartado(KartadoApontamento vinc) {
        // Links without an id were never persisted, so there is nothing to delete.
        if (vinc == null || vinc.getId() == null) {
            return;
        }
        try {
            kartadoService.excluirVinculo(idEmpresa, vinc.getId(), coreMBean.getUsuario().getId());
            recarregarVinculosKartado(idCorrespondencia);
            addInfoMessage(null, "Kartado", "Vínculo excluído com sucesso.");
        } catch (Exception exc) {
            addErrorMessage(null, "Kartado", "Não foi possível excluir o vínculo: " + exc.getMessage());
        }
    }

    // Situação no Kartado de um vínculo (cache).
    @Override
    public KartadoSituacaoApontamentoVO getKartadoSituacao(KartadoApontamento vinc) {
        return KartadoIntegravel.situacaoKartado(kartadoSituacoes, vinc);
    }

    // "Tentar novamente" chamado pelo usuário: reenvia o vínculo e exibe o resultado conforme a severidade.
    @Override
    public void retentarKartado(KartadoApontamento vinc) {
        // Links without an id cannot be retried.
        if (vinc == null || vinc.getId() == null) {
            return;
        }
        // Checked before any remote call, so users without access never reach the service.
        if (!isKartadoDisponivel()) {
            addErrorMessage(null, "Kartado", "Você não tem acesso à integração com o Kartado.");
            return;
        }
        try {
            // Only ERROR and WARN get their own message type. Every other severity, including
            // FATAL, is shown as info.
            FacesMessage msg = KartadoIntegravel.mensagemRetentativaKartado(kartadoService.retentarManual(idEmpresa, vinc.getId(), coreMBean.getUsuario().getId()));
            if (FacesMessage.SEVERITY_ERROR.equals(msg.getSeverity())) {
                addErrorMessage(null, msg.getSummary(), msg.getDetail());
            } else if (FacesMessage.SEVERITY_WARN.equals(msg.getSeverity())) {
                addWarningMessage(null, msg.getSummary(), msg.getDetail());
            } else {
                addInfoMessage(null, msg.getSummary(), msg.getDetail());
            }
        } catch (BusinessException bizExc) {
            addErrorMessage(null, "Kartado", bizExc);
        } catch (Exception exc) {
            logger.error("Falha no 'Tentar novamente' do apontamento Kartado id=" + vinc.getId(), exc);
            addErrorMessage(null, "Kartado", "Não foi possível tentar novamente agora. Tente mais tarde.");
        } finally {
            // Runs whether the retry succeeds or fails, so the list always matches whatever state
            // the service left behind, even after an exception.
            recarregarVinculosKartado(idCorrespondencia);
        }
    }

    // Identificadores dos inventários de todos os vínculos, separados por ";".
    @Override
    public String getKartadoInventariosVinculados() {
        if (kartadoVinculos == null || kartadoVinculos.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (KartadoApontamento v : kartadoVinculos) {
            // Null or blank inventory ids are skipped, and ";" goes only between values. Example:
            // "a", null, "b" gives "a;b".
            if (v.getUuidInventario() != null && !v.getUuidInventario().isBlank()) {
                if (sb.length() > 0) {
                    sb.append(";");
                }
                sb.append(v.getUuidInventario());
            }
        }
        return sb.toString();
    }

    // Reseta o inventário selecionado e, havendo uma única classe disponível, a pré-seleciona.
    @Override
    public void prepareIntegrarKartado() {
        kartadoInventarioSelecionado = new KeyValue();
        List<KeyValue> opcoes = getKartadoClasseOptions();
        // Pre-selects only when exactly one class exists. With none or several, the selection is
        // null and the user must choose.
        kartadoClasseSelecionada = (opcoes.size() == 1) ? (String) opcoes.get(0).getKey() : null;
    }

    // Cria o apontamento no Kartado para a correspondência e registra no histórico.
    @Override
    public void executeIntegrarKartado() {
        try {
            KartadoApontamentoCreateVO dados = new KartadoApontamentoCreateVO();
            dados.setTipoOrigem(TipoOrigemKartado.CORRESPONDENCIA.name());
            dados.setIdOrigem(correspondencia.getId().getIdCorrespondencia());
            dados.setUuidInventario((String) kartadoInventarioSelecionado.getKey());
            dados.setUuidClasse(kartadoClasseSelecionada);
            dados.aplicarLocalizacao(kartadoInventarioLoc);
            // Prazo da correspondência.
            dados.setDueAt(correspondencia.getDatFinalProtocolo());
            kartadoService.criarApontamento(idEmpresa, dados, coreMBean.getUsuario().getId());
            // Registra no histórico a criação do apontamento no Kartado.
            try {
                correspondenciaService.criarHistorico(idEmpresa, correspondencia.getId().getIdCorrespondencia(), "Integração com o Kartado: apontamento criado.", null, coreMBean.getUsuario().getId());
            } catch (Exception exc) {
                logger.error("Falha ao registrar histórico da integração Kartado (correspondência)", exc);
            }
            recarregarVinculosKartado(correspondencia.getId().getIdCorrespondencia());
            addInfoMessage(null, "Kartado", "Apontamento criado com sucesso no Kartado.");
        } catch (BusinessException bizExc) {
            logger.error("bizExc", bizExc);
            addErrorMessage(null, "Erro integrando com o Kartado", bizExc);
        }
    }

    // Integração Kartado

    private void fillSetores(Integer idEntidade) {
        // Both lists are reset before the null check, so a missing entity leaves the screen with
        // empty categories and sectors.
        categorias = new ArrayList<String>();
        setores = new ArrayList<SetorEntidade>();
        if (idEntidade == null) {
            addErrorMessage(null, "Erro", "Entidade não informada.");
            return;
        }
        try {
            Entidade entidade = cadastroService.getEntidadeById(idEntidade);
            setoresCache = entidade.getSetores();
            for (SetorEntidade setr: setoresCache) {
                // Categories are deduplicated in order of first appearance. Null or empty
                // categories are ignored.
                if (setr.getCategoria() != null && !setr.getCategoria().isEmpty() && !categorias.contains(setr.getCategoria())) {
                    categorias.add(setr.getCategoria());
                }
            }
        } catch (BusinessException bizExc) {
            logger.error("BizExc", bizExc);
            addErrorMessage(null, "Erro setores", bizExc.getMessage());
        }
    }

    public void handleSelectSetor() {
        if (correspondencia.getIdSetor() != null) {
            try {
                Integer idEntidade = correspondencia.getIdEntidade();
                Integer idSetor = correspondencia.getIdSetor();
                responsaveisSetor = cadastroService.findResponsaveisBySetor(idEntidade, idSetor);
                // History is written only for a saved correspondence, and only when the chosen
                // sector differs from the one in the database. Picking the stored sector again
                // writes nothing.
                if (correspondencia.getId().getIdCorrespondencia() != null) {
                    // Grava histórico quando o usuário troca o setor em correspondência já gravada
                    Correspondencia correspDB = correspondenciaService.getCorrespondenciaById(correspondencia.getId().getIdCorrespondencia(), getCorrespondencia().getId().getIdEmpresa());
                    if (!correspondencia.getIdSetor().equals(correspDB.getIdSetor())) {
                        correspondenciaService.criarHistorico(correspondencia.getId().getIdEmpresa(), correspondencia.getId().getIdCorrespondencia(), "Setor alterado", null, coreMBean.getUsuario().getId());
                        fillHistoricos();
                    }
                }
                logger.debug(String.format("responsaveisSetor: %s", responsaveisSetor.toString()));
            } catch (BusinessException bizExc) {
                logger.error("BizExc", bizExc);
                addErrorMessage(null, "Erro buscando responsáveis", bizExc.getMessage());
            }
        } else {
            addErrorMessage(null, "Erro", "Setor não selecionado.");
        }
    }

    public void handleSelectTemaAprovacao() {
        logger.debug("Iniciando handleSelectTipTemaAprovacao...");
        if (lovTemaAprovacao == null) {
            return;
        }
        List<CorrespondenciaResponsavel> respLst = this.responsaveis;
        // Any approver whose status is not PENDENTE blocks the whole change. This runs before
        // anything is deleted or rebuilt, so a refusal leaves the current approvers and caches
        // untouched.
        for (CorrespondenciaResponsavel resp: respLst) {
            if (!resp.getStatus().equals(TipoAprovacao.PENDENTE.getCode())) {
                addErrorMessage(null, "Erro tema", "Não é possível selecionar outro tema/contexto de aprovação, há aprovadores que já aprovaram/reprovaram.");
                return;
            }
        }
        //Alterando tema e incluindo responsáveis.
        Integer idTema = Integer.valueOf(lovTemaAprovacao.getKey().toString());
        List<CorrespondenciaAprovacaoTema> aprovadorTema = correspondenciaService.findAprovacoesByTema(idEmpresa, idTema);
        logger.debug("Aprovadores em Temas encontrados => {}", aprovadorTema.size());
        // The selection lists and the area cache are rebuilt from scratch before
        // internalAddResponsavel reads them below.
        responsaveisSelecionados = new ArrayList<Usuario>();
        areasSelecionadas = new ArrayList<Integer>();
        responsaveisAreaCache = new HashMap<Integer, List<Usuario>>();
        // Approvers are grouped by area. The same approver may sit in several areas but is added
        // once to responsaveisSelecionados. Areas keep their first-seen order without repeats.
        for (CorrespondenciaAprovacaoTema aprovador: aprovadorTema) {
            Integer idArea = aprovador.getIdArea();
            // The user object carries only the id taken from the theme entry.
            Usuario apr = new Usuario();
            apr.setId(aprovador.getIdAprovador());
            List<Usuario> usersArea = responsaveisAreaCache.get(idArea);
            if (usersArea == null) {
                usersArea = new ArrayList<Usuario>();
            }
            usersArea.add(apr);
            responsaveisAreaCache.put(idArea, usersArea);
            if (!responsaveisSelecionados.contains(apr)) {
                responsaveisSelecionados.add(apr);
            }
            if (!areasSelecionadas.contains(idArea)) {
                areasSelecionadas.add(idArea);
            }
        }
        try {
            //Removendo responsáveis atuais
            Integer idUsuario = coreMBean.getUsuario().getId();
            // Order matters here. All current approvers are deleted one by one, the local list is
            // cleared, the new ones are added, and only then is the theme stored. If a
            // BusinessException stops this partway, the theme is not updated and some approvers
            // may already be gone.
            if (!this.responsaveis.isEmpty()) {
                for (CorrespondenciaResponsavel resp: this.responsaveis) {
                    correspondenciaService.deleteResponsavel(resp.getId().getIdEmpresa(), resp.getId().getIdCorrespondencia(), resp.getId().getSequencia(), idUsuario, resp.getResponsavel().getNome());
                }
            }
            this.responsaveis.clear();
            //Incluindo novos aprovadores
            logger.debug("Adicionando responsáveis, cache.count({})", responsaveisAreaCache.size());
            internalAddResponsavel(LocalDate.now());
            //Atualizando tema de aprovação
            logger.debug("Atualizando tema de aprovação => {},{},{}", idEmpresa, idCorrespondencia, idTema);
            correspondenciaService.updateTemaAprovacao(idEmpresa, idCorrespondencia, idTema);
        } catch (BusinessException bizExc) {
            addErrorMessage(null, "Erro", bizExc.getMessage());
        }
    }

    public void handleSelectTipoCorresp() {
        logger.debug("Iniciando handleSelectTipoCorresp...");
        if (correspondencia == null) {
            addErrorMessage(null, "Erro", "Tipo de correspondência não informado.");
            return;
        }
        TipoDocumento tipoCorresp = null;
        for (TipoDocumento tipo: tiposCorrespondenciaCache) {
            if (tipo.getId().getIdTipoDocumento().equals(idTipoCorrespondenciaPai)) {
                tipoCorresp = tipo;
                break;
            }
        }
        // Only a new correspondence takes the parent type id. A saved one keeps its stored
        // idTipoCorrespondencia, but the displayed tipoCorrespondencia still changes.
        Boolean newCorresp = correspondencia.getId().getIdCorrespondencia() == null;
        if (tipoCorresp != null) {
            correspondencia.setTipoCorrespondencia(tipoCorresp);
            if (newCorresp) {
                correspondencia.setIdTipoCorrespondencia(tipoCorresp.getId().getIdTipoDocumento());
            }
            //Preparando sub tipos de correspondência
            tiposCorrespondenciaFilho = new ArrayList<TipoDocumento>();
            List<Integer> idsTipoDocumento = new ArrayList<Integer>();
            for (TipoDocumento tipo: tiposCorrespondenciaCache) {
                if (tipo.getIdTipoDocumentoPai() == null) {
                    continue;
                }
                if (tipo.getIdTipoDocumentoPai().equals(tipoCorresp.getId().getIdTipoDocumento())) {
                    tiposCorrespondenciaFilho.add(tipo);
                    idsTipoDocumento.add(tipo.getId().getIdTipoDocumento());
                }
            }
            // Inclui netos (filhos dos filhos)
            for (TipoDocumento doc: tiposCorrespondenciaCache) {
                if (idsTipoDocumento.contains(doc.getIdTipoDocumentoPai())
                    && !tiposCorrespondenciaFilho.contains(doc)) {
                    tiposCorrespondenciaFilho.add(doc);
                }
            }
            // Se o tipo de correspondência tiver entidade fixa, exibe a entidade e o setor padrão dessa
            // entidade na aba Dados Gerais.
            if (tipoCorresp.getIdEntidade() != null) {
                Entidade entidadeDB = cadastroService.getEntidadeById(tipoCorresp.getIdEntidade());
                entidade = new EntidadeDTO(entidadeDB.getId(), entidadeDB.getNome());
                // The default sector is set before handleSelectEntidade runs, so that call already
                // sees it. Without a default sector the current idSetor is kept.
                if (entidadeDB.getIdSetorPadrao() != null) {
                    correspondencia.setIdSetor(entidadeDB.getIdSetorPadrao());
                }
                handleSelectEntidade();
            }
            // Focus moves to the type field only while the correspondence is still unsaved.
            if (correspondencia.getId().getIdCorrespondencia() == null) {
                actualFocus = ":correspEditForm:tipoCorresp";
            }
        }
    }

    public void handleSelectTipoCorrespFilho() {
        logger.debug("Iniciando handleSelectTipoCorrespFilho...");
        // Clearing the subtype selection does nothing. The current type and entity stay as they
        // are.
        if (correspondencia == null || idTipoCorrespondenciaFilho == null){
            return;
        }
        TipoDocumento tipoCorresp = null;
        for (TipoDocumento tipo: tiposCorrespondenciaCache) {
            if (tipo.getId().getIdTipoDocumento().equals(idTipoCorrespondenciaFilho)) {
                tipoCorresp = tipo;
                correspondencia.setIdTipoCorrespondencia(tipoCorresp.getId().getIdTipoDocumento());
                break;
            }
        }
        // Se o tipo de correspondência tiver entidade fixa, exibe a entidade e o setor padrão dessa
        // entidade na aba Dados Gerais.
        if (tipoCorresp.getIdEntidade() != null) {
            Entidade entidadeDB = cadastroService.getEntidadeById(tipoCorresp.getIdEntidade());
            entidade = new EntidadeDTO(entidadeDB.getId(), entidadeDB.getNome());
            if (entidadeDB.getIdSetorPadrao() != null) {
                correspondencia.setIdSetor(entidadeDB.getIdSetorPadrao());
            }
            handleSelectEntidade();
        }
        // Foca no campo do subtipo.
        if (idTipoCorrespondenciaFilho != null) {
            actualFocus = ":correspEditForm:tipoCorrespFilho";
        }
    }

    public void handleSelectTipoProtocolo() {
        // The protocol type is saved as soon as it is selected. Both the correspondence and the
        // chosen type must be present.
        if (correspondencia != null && correspondencia.getTipoProtocolo() != null) {
            try {
                correspondenciaService.saveTipoProtocolo(correspondencia.getId().getIdEmpresa(), correspondencia.getId().getIdCorrespondencia(), correspondencia.getTipoProtocolo(), coreMBean.getUsuario().getId());
            } catch (BusinessException bizExc) {
                logger.error("BizExc", bizExc);
                addErrorMessage(null, "Tipo protocolo", bizExc.getMessage());
            }
        } else {
            addErrorMessage(null, "Erro", "Tipo de protocolo não informado.");
        }
    }

    public void prepareAnexo() {
        // The authorization check runs first, so users without permission never reach the
        // parameter parsing or attachment setup.
        if (!hasAuthorization(coreMBean, "Incluir Anexo correspondência", tipoClasseCorresp, true)) {
            return;
        }
        Map<String, String> params = getFacesCtx().getExternalContext().getRequestParameterMap();
        //Verificando se resposta ao responsável foi passado
        Integer idResponsavel = null;
        // tipoAnexo and multiplo are reset on every call so values from an earlier dialog don't
        // carry over. Multiple upload is enabled only for "ANX".
        this.tipoAnexo = null;
        if (params.containsKey("idResponsavel")) {
            // Integer.valueOf throws NumberFormatException if the parameter is not numeric.
            idResponsavel = Integer.valueOf(params.get("idResponsavel"));
        }
        multiplo = false;
        if (params.containsKey("tipoAnexo")) {
            this.tipoAnexo = params.get("tipoAnexo");
            if (tipoAnexo.equals(TipoAnexoCorrespondencia.TIPO_ANEXO.getCode())) {
                multiplo = true;
            }
        }
        // Both refusals run before anexoItem is replaced. A refused call leaves the previous
        // anexoItem as it was.
        if (recusaInclusaoAnexoEncerrada(tipoAnexo)) {
            return;
        }
        if (recusaInclusaoAnexoEmEdicao(tipoAnexo)) {
            return;
        }
        anexoItem = new CorrespondenciaAnexo();
        anexoItem.getId().setIdEmpresa(correspondencia.getId().getIdEmpresa());
        anexoItem.getId().setIdCorrespondencia(correspondencia.getId().getIdCorrespondencia());
        anexoItem.setTipoAnexo(tipoAnexo);
        if (idResponsavel != null) {
            anexoItem.setIdResponsavel(idResponsavel);
        }
    }

    public void prepareReprovar() {
        logger.debug("Iniciando prepareReprovar....");
        // When the bean is opened from the approval flow without a loaded correspondence, it is
        // fetched using the ids of the approver currently held by mainMBean.
        if (correspondencia == null){
            correspondencia = correspondenciaDAO.getById(mainMBean.getAprovador().getIdCorrespondencia(), mainMBean.getAprovador().getIdEmpresa());
        }

        // Two attachments are prepared, both of the responsible-party reply letter type. The one
        // in anexoItem is attributed to the current user.
        anexoAprovarReprovar = new CorrespondenciaAnexo();
        anexoAprovarReprovar.getId().setIdEmpresa(correspondencia.getId().getIdEmpresa());
        anexoAprovarReprovar.getId().setIdCorrespondencia(correspondencia.getId().getIdCorrespondencia());
        anexoAprovarReprovar.setTipoAnexo(TipoAnexoCorrespondencia.TIPO_CARTA_RESPOSTA_RESPONSAVEL.getCode());
        tipoAnexo    = TipoAnexoCorrespondencia.TIPO_CARTA_RESPOSTA_RESPONSAVEL.getCode();
        multiplo     = false;
        anexoItem    = new CorrespondenciaAnexo();
        anexoItem.getId().setIdEmpresa(correspondencia.getId().getIdEmpresa());
        anexoItem.getId().setIdCorrespondencia(correspondencia.getId().getIdCorrespondencia());
        anexoItem.setTipoAnexo(TipoAnexoCorrespondencia.TIPO_CARTA_RESPOSTA_RESPONSAVEL.getCode());
        anexoItem.setIdResponsavel(coreMBean.getUsuario().getId());
    }

  /**
   * Sends the "aprovacao" callback param only when the correspondência awaits approval or protocol
   * and at least one responsável has already approved. Otherwise the client receives only the
   * generic param below.
   */
  public void verifyFluxoAprovacao() {

    if (correspondencia == null) {
      return;
    }

    // The approval check needs a selected responsável; with no correspondência the method returns
    // without any message.
    if (responsavel == null) {
      addErrorMessage(null, "Responsável", "Responsável não selecionado.");
      return;
    }

    // Verifica se deve realizar fluxo de Aprovacao com Assinatura
    Integer statAprova = correspondencia.getStatusAprovacao();
    if (statAprova != null
        && (statAprova.equals(TipoAprovacaoCorrespondencia.AGUARDANDO_APROVACAO.getCode())
            || statAprova.equals(TipoAprovacaoCorrespondencia.AGUARDANDO_PROTOCOLO.getCode()))
        && responsaveis != null) {

      // Verifica se algum responsável já aprovou
      for (CorrespondenciaResponsavel resp : responsaveis) {
        if (resp.getStatus().equals(TipoStatusResponsavel.APROVADO.getCode())) {
          addCallbackParam("aprovacao", true);
          return;
        }

      }
    }

    addCallbackParam("foo", "bar");
  }

  public void visualizarInfoAnexo() {

    logger.debug("View detalhes anexo ...");

    if (anexoItem == null) {
      addErrorMessage(null, "Anexo", "Anexo para visualizar não definido.");
      return;
    }

  }

  /**
   * Both request params are required. If either is absent, anexoView stays null and no message is
   * shown. A non-numeric seqArquivo throws NumberFormatException from Integer.valueOf.
   */
  public void viewUploadedFileAnexo() {

    final Map<String, String> params =
        getFacesCtx().getExternalContext().getRequestParameterMap();

    Integer seqArquivo = null;
    if (params.containsKey("seqArquivo")) {
      seqArquivo = Integer.valueOf(params.get("seqArquivo"));
    }

    String tipoAnexo = null;
    if (params.containsKey("tipoAnexo")) {
      tipoAnexo = params.get("tipoAnexo");
    }

    logger.debug("Visualizando anexo upload, params={}", params);
    anexoView = null;
    if (seqArquivo != null && tipoAnexo != null) {
      if (anexos != null && !anexos.isEmpty()) {
        for (CorrespondenciaAnexo itemArq : anexos) {
          // The first anexo with a matching sequence wins.
          if (itemArq.getId().getSequencia().equals(seqArquivo)) {
            anexoView = itemArq;
            break;
          }
        }
      }
      if (anexoView != null) {
        // The request's tipoAnexo overwrites the in-memory anexo's type before the view history is
        // recorded.
        if (tipoAnexo != null && !anexoView.getTipoAnexo().equals(tipoAnexo)) {
          anexoView.setTipoAnexo(tipoAnexo);
        }

        addHistoricoView(tipoAnexo != null ? tipoAnexo : anexoView.getTipoAnexo(), correspondencia);

      } else {
        addErrorMessage(null, "Anexo", "Impossível encontrar anexo do arquivo");
      }
    } else {
      return;
    }

  }

  public StreamedContent viewUploadedDocument(String uuid, String tipoAnexo) {

    logger.debug("Visualizando documento upload");

    UploadedFileInfo fileInfo = gedService.getFileInfoByUuid(
        correspondencia.getId().getIdEmpresa(), uuid, true);

    if (fileInfo != null) {

      // The lambda opens the input stream only when the content is written, after the history
      // below has already been recorded.
      streamedContent = DefaultStreamedContent.builder().contentType(fileInfo.getContentType())
          .name(fileInfo.getFileName()).stream(() -> fileInfo.getInputStream()).build();

      if (streamedContent != null) {

        addHistoricoView(tipoAnexo, correspondencia);

        return streamedContent;
      } else {
        return null;
      }
    } else {
      // An unknown uuid adds an error message and returns null instead of throwing.
      addErrorMessage(null, "Anexo",
          String.format("Arquivo '%s' não foi encontrado.", uuid));
      return null;
    }
  }

  /**
   * A null or empty type records nothing. Both carta resposta types share the same text. An
   * unmatched type still records a history entry with a null description.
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
    } else if (tipoAnexo
        .equals(TipoAnexoCorrespondencia.TIPO_CARTA_RESPOSTA_RESPONSAVEL.getCode())) {
      descricaoHistorico = "Anexo da minuta visualizado";
    } else if (tipoAnexo.equals(TipoAnexoCorrespondencia.TIPO_OFICIO.getCode())) {
      descricaoHistorico = "Anexo do ofício visualizado";
    } else if (tipoAnexo.equals(TipoAnexoCorrespondencia.TIPO_DOCUMENTO.getCode())) {
      descricaoHistorico = "Anexo documento visualizado";
    } else if (tipoAnexo.equals(TipoAnexoCorrespondencia.TIPO_CARTA_PROTOCOLO.getCode())) {
      descricaoHistorico = "Carta protocolo visualizada";
    }

    correspondenciaService.criarHistorico(correspondencia.getId().getIdEmpresa(),
        correspondencia.getId().getIdCorrespondencia(), descricaoHistorico, null,
        coreMBean.getUsuario().getId());

    // The history list is reloaded so the new entry shows without a full refresh.
    fillHistoricos();

  }

  public void saveAnexo(CorrespondenciaAnexo anexo, UploadedFileInfo fileInfo) {

    if (anexo == null) {
      return;
    }

    logger.debug("ID ({},{}), Iniciando saveAnexo({})...",
        correspondencia.getId().getIdEmpresa(),
        correspondencia.getId().getIdCorrespondencia(),
        anexo.getTipoAnexo());

    if (anexo.getTipoAnexo() == null || anexo.getTipoAnexo().isEmpty()) {
      addErrorMessage("msgAnexoArq", "Erro Arquivo", "Tipo do anexo não definido.");
      return;
    }

    try {

      CorrespondenciaAnexo anexoDB = correspondenciaService
          .registraUploadAnexo(anexo, fileInfo, correspondencia.getIdArea(), coreMBean.getUsuario().getId());

      // The upload is registered first so the anexo carries the stored id and file before the
      // status checks and the saveAnexo call below.
      anexo.setIdAnexo(anexoDB.getIdAnexo());
      anexo.setAnexo(anexoDB.getAnexo());

      // The choice between MINUTA_INCLUIDA and MINUTA_REINCLUIDA reads getAnexoMinuta before
      // reavaliaMinuta runs, so these two steps must stay in this order.
      if (anexo.getTipoAnexo().equals(TipoAnexoCorrespondencia.TIPO_CARTA_RESPOSTA.getCode())
          && correspondencia.getAnexoMinuta() == null) {
        correspondencia.setStatusMinuta(TipoStatusMinuta.MINUTA_INCLUIDA.getCode());
      } else if (anexo.getTipoAnexo()
          .equals(TipoAnexoCorrespondencia.TIPO_CARTA_RESPOSTA.getCode())
          && correspondencia.getAnexoMinuta() != null) {
        correspondencia.setStatusMinuta(TipoStatusMinuta.MINUTA_REINCLUIDA.getCode());
      }

      if (anexo.getTipoAnexo().equals(TipoAnexoCorrespondencia.TIPO_CARTA_RESPOSTA.getCode())) {
        reavaliaMinuta(anexo);
      }

      if (anexos == null) {
        anexos = new ArrayList<>();
      }

      // An anexo without a responsável is attributed to the current user.
      if (anexo.getIdResponsavel() == null) {
        anexo.setIdResponsavel(coreMBean.getUsuario().getId());
      }

      anexos.add(
          correspondenciaService.saveAnexo(anexo, correspondencia.getId().getIdCorrespondencia(),
              coreMBean.getUsuario().getId()));

      String descricaoHistorico = null;
      // Carta resposta and its disabled variant get a description with the file name, for example
      // "Anexo da minuta incluído: carta.pdf". Any other unmatched type leaves the description
      // null, and criarHistorico is still called with it.
      if (!anexo.getTipoAnexo().equals(TipoAnexoCorrespondencia.TIPO_CARTA_RESPOSTA.getCode())
          && !anexo.getTipoAnexo()
              .equals(TipoAnexoCorrespondencia.TIPO_CARTA_RESPOSTA_DESATIVADA.getCode())) {
        if (anexo.getTipoAnexo().equals(TipoAnexoCorrespondencia.TIPO_ANEXO.getCode())) {
          descricaoHistorico = "Anexo incluído";
        } else if (anexo.getTipoAnexo()
            .equals(TipoAnexoCorrespondencia.TIPO_CARTA_RESPOSTA_RESPONSAVEL.getCode())) {
          descricaoHistorico = "Anexo da minuta alterado";
        } else if (anexo.getTipoAnexo().equals(TipoAnexoCorrespondencia.TIPO_OFICIO.getCode())) {
          descricaoHistorico = "Anexo do ofício incluído";
        } else if (anexo.getTipoAnexo().equals(TipoAnexoCorrespondencia.TIPO_DOCUMENTO.getCode())) {
          descricaoHistorico = "Anexo documento incluído";
        } else if (anexo.getTipoAnexo()
            .equals(TipoAnexoCorrespondencia.TIPO_CARTA_PROTOCOLO.getCode())) {
          descricaoHistorico = "Carta protocolo incluída";
        } else if (anexo.getTipoAnexo()
            .equals(TipoAnexoCorrespondencia.TIPO_CARTA_ASSINADA.getCode())) {
          descricaoHistorico = "Minuta assinada incluída";
        }
      } else {
        String descricaoFormat = "Anexo da minuta incluído: %s";
        descricaoHistorico = String.format(descricaoFormat, anexo.getAnexo().getNome());
      }

      correspondenciaService.criarHistorico(correspondencia.getId().getIdEmpresa(),
          correspondencia.getId().getIdCorrespondencia(), descricaoHistorico, null,
          coreMBean.getUsuario().getId());

      initAnexos();

      fillHistoricos();

      // COE correspondências keep focus on the assunto field; every other class moves focus to the
      // document number.
      actualFocus = ":correspEditForm:assunto";
      if (!correspondencia.getTipoCorrespondencia().getClasse().equals("COE")) {
        actualFocus = ":correspEditForm:nroDocumento";
      }

      addFlashMessage("growl", "Arquivo", "Anexo incluído com sucesso.");

    } catch (BusinessException bizExc) {
      logger.error("BizExc", bizExc);
      addErrorMessage(null, "Erro", bizExc);
    }
  }

  /**
   * Same flow as the two-argument version, with these differences: a reprovação passes an extra
   * description to registraUploadAnexo, the registered record is kept in anexoAprovarReprovar,
   * carta resposta gets a fixed history text without the file name, and TIPO_ANEXO gets a " -
   * Reprovação" suffix.
   */
  public void saveAnexo(CorrespondenciaAnexo anexo, UploadedFileInfo fileInfo,
      boolean reprovacao) {

    if (anexo == null) {
      return;
    }

    logger.debug("ID ({},{}), Iniciando saveAnexo({})...",
        correspondencia.getId().getIdEmpresa(),
        correspondencia.getId().getIdCorrespondencia(),
        anexo.getTipoAnexo());

    if (anexo.getTipoAnexo() == null || anexo.getTipoAnexo().isEmpty()) {
      addErrorMessage("msgAnexoArq", "Erro Arquivo", "Tipo do anexo não definido.");
      return;
    }

    try {

      CorrespondenciaAnexo anexoDB;
      if (reprovacao) {
        anexoDB = correspondenciaService.registraUploadAnexo(anexo, fileInfo,
            correspondencia.getIdArea(), coreMBean.getUsuario().getId(),
            "Anexo das Correspondencias - Reprovação");
      } else {
        anexoDB = correspondenciaService.registraUploadAnexo(anexo, fileInfo,
            correspondencia.getIdArea(), coreMBean.getUsuario().getId());
      }
      // Kept even when this is not a reprovação, so it always holds the last anexo registered
      // through this overload.
      anexoAprovarReprovar = anexoDB;
      anexo.setIdAnexo(anexoDB.getIdAnexo());
      anexo.setAnexo(anexoDB.getAnexo());

      if (anexo.getTipoAnexo().equals(TipoAnexoCorrespondencia.TIPO_CARTA_RESPOSTA.getCode())
          && correspondencia.getAnexoMinuta() == null) {
        correspondencia.setStatusMinuta(TipoStatusMinuta.MINUTA_INCLUIDA.getCode());
      } else if (anexo.getTipoAnexo()
          .equals(TipoAnexoCorrespondencia.TIPO_CARTA_RESPOSTA.getCode())
          && correspondencia.getAnexoMinuta() != null) {
        correspondencia.setStatusMinuta(TipoStatusMinuta.MINUTA_REINCLUIDA.getCode());
      }

      if (anexo.getTipoAnexo().equals(TipoAnexoCorrespondencia.TIPO_CARTA_RESPOSTA.getCode())) {
        reavaliaMinuta(anexo);
      }

      if (anexos == null) {
        anexos = new ArrayList<>();
      }

      if (anexo.getIdResponsavel() == null) {
        anexo.setIdResponsavel(coreMBean.getUsuario().getId());
      }

      anexos.add(
          correspondenciaService.saveAnexo(anexo, correspondencia.getId().getIdCorrespondencia(),
              coreMBean.getUsuario().getId()));

      String descricaoHistorico = null;
      if (anexo.getTipoAnexo().equals(TipoAnexoCorrespondencia.TIPO_CARTA_RESPOSTA.getCode())) {
        descricaoHistorico = "Anexo da minuta incluído";
      } else if (anexo.getTipoAnexo().equals(TipoAnexoCorrespondencia.TIPO_ANEXO.getCode())) {
        if (reprovacao) {
          descricaoHistorico = "Anexo incluído - Reprovação";
        } else {
          descricaoHistorico = "Anexo incluído";
        }
      } else if (anexo.getTipoAnexo()
          .equals(TipoAnexoCorrespondencia.TIPO_CARTA_RESPOSTA_RESPONSAVEL.getCode())) {
        descricaoHistorico = "Anexo da minuta alterado";
      } else if (anexo.getTipoAnexo().equals(TipoAnexoCorrespondencia.TIPO_OFICIO.getCode())) {
        descricaoHistorico = "Anexo do ofício incluído";
      } else if (anexo.getTipoAnexo().equals(TipoAnexoCorrespondencia.TIPO_DOCUMENTO.getCode())) {
        descricaoHistorico = "Anexo documento incluído";
      } else if (anexo.getTipoAnexo()
          .equals(TipoAnexoCorrespondencia.TIPO_CARTA_PROTOCOLO.getCode())) {
        descricaoHistorico = "Carta protocolo incluída";
      } else if (anexo.getTipoAnexo()
          .equals(TipoAnexoCorrespondencia.TIPO_CARTA_ASSINADA.getCode())) {
        descricaoHistorico = "Minuta assinada incluída";
      }

      correspondenciaService.criarHistorico(correspondencia.getId().getIdEmpresa(),
          correspondencia.getId().getIdCorrespondencia(), descricaoHistorico, null,
          coreMBean.getUsuario().getId());

      initAnexos();

      fillHistoricos();

      actualFocus = ":correspEditForm:assunto";
      if (!correspondencia.getTipoCorrespondencia().getClasse().equals("COE")) {
        actualFocus = ":correspEditForm:nroDocumento";
      }

      addFlashMessage("growl", "Arquivo", "Anexo incluído com sucesso.");

    } catch (BusinessException bizExc) {
      logger.error("BizExc", bizExc);
      addErrorMessage(null, "Erro", bizExc);
    }
  }

  public void addAssinadores() {

    if (assinadoresSelecionados == null || assinadoresSelecionados.isEmpty()) {
      addErrorMessage("msgResponsavel", "Assinador", "Assinador não informado/selecionado.");
      return;
    }

    logger.debug("Incluindo assinadores...");

    Integer idEmpresa = correspondencia.getId().getIdEmpresa();
    Integer idCorresp = correspondencia.getId().getIdCorrespondencia();

    try {

      ArrayList<Integer> idsAssinadores = new ArrayList<>();
      for (Usuario usr : assinadoresSelecionados) {
        idsAssinadores.add(usr.getId());
      }

      Integer incluidos = correspondenciaService.addAssinadores(idEmpresa, idCorresp,
          idsAssinadores, coreMBean.getUsuario().getId());

      // A null or zero count is read as every selected user already being a signer. No
      // notification is sent and the selection is kept.
      if (incluidos == null || incluidos == 0) {
        addErrorMessage("msgResponsavel", "Assinador",
            "Assinador(es) já cadastrado(s) na correspondência.");
        return;
      }

      correspondenciaService.notificaAssinadores(idEmpresa, idCorresp,
          coreMBean.getUsuario().getId(), null);

      // The selection is cleared only after a successful insert and notification.
      assinadoresSelecionados = new ArrayList<>();

      refreshView();

      // Example: with three users selected and one already a signer, the service returns 2 and the
      // message reads "2 assinador(es) incluído(s).".
      addFlashMessage("growl", "Assinador", String.format("%d assinador(es) incluído(s).", incluidos));

    } catch (BusinessException bizExc) {
      logger.error("BizExc", bizExc);
      addErrorMessage("msgResponsavel", "Assinador", bizExc);
    }

  }

  public void removeAssinador(CorrespondenciaAssinador assinador) {

    if (assinador == null) {
      return;
    }

    logger.debug("Removendo assinador...");

    Integer idEmpresa = correspondencia.getId().getIdEmpresa();
    Integer idCorresp = correspondencia.getId().getIdCorrespondencia();

    try {

      // The signer's user id is read before removal so the removed user can be named in the
      // notification below.
      Integer idRemovido = assinador.getIdAssinador();

      // Removal is by the signer's sequence within the correspondência, not by user id.
      correspondenciaService.removeAssinador(idEmpresa, idCorresp,
          assinador.getId().getSequencia(), coreMBean.getUsuario().getId());

      correspondenciaService.notificaAssinadores(idEmpresa, idCorresp,
          coreMBean.getUsuario().getId(), List.of(idRemovido));

      refreshView();

      addFlashMessage("growl", "Assinador", "Assinador removido.");

    } catch (BusinessException bizExc) {
      logger.error("BizExc", bizExc);
      addErrorMessage(null, "Assinador", bizExc);
    }

  }

  private void initAssinadores() {

    // Set to an empty list before the early return, so a new correspondência with no id yields an
    // empty list rather than a stale one.
    assinadores = new ArrayList<>();

    if (correspondencia == null || correspondencia.getId().getIdCorrespondencia() == null) {
      return;
    }

    assinadores = correspondenciaService.findAssinadores(
        correspondencia.getId().getIdEmpresa(),
        correspondencia.getId().getIdCorrespondencia());

  }

  private void initSituacaoAssinatura() {

    // Reset before the early return so a view that switches to a correspondência without an
    // assinatura does not keep the previous items or envelope.
    itensAssinatura = new HashMap<>();
    envelopeAssinatura = null;

    if (assinatura == null || assinatura.getId() == null) {
      return;
    }

    // Carrega itens da assinatura
    List<AssinaturaDigitalItem> itens = documentoService.findItensByAssinatura(assinatura.getId());
    if (itens != null) {
      for (AssinaturaDigitalItem item : itens) {
        // Items are keyed by responsável id, so a second item for the same responsável replaces
        // the first and the total counts distinct responsáveis.
        itensAssinatura.put(item.getIdResponsavel(), item);
      }
    }

    // Carrega envelope da assinatura
    if (assinatura.getIdEnvelope() != null) {
      envelopeAssinatura = documentoService.getEnvelopeById(assinatura.getIdEnvelope());
    }

  }

  private int getQtdAssinaturasConcluidas() {

    int concluidas = 0;
    for (AssinaturaDigitalItem item : itensAssinatura.values()) {
      // Only items whose status is exactly "A" count; a null status is not counted and throws no
      // exception.
      if ("A".equals(item.getStatus())) {
        concluidas++;
      }
    }

    return concluidas;
  }

  public String getSituacaoAssinaturaLabel() {

    if (assinatura == null || assinatura.getId() == null) {
      return "Não iniciado";
    }

    if (TipoStatusAssinatura.ENCERRADA.getCode().equals(assinatura.getStatus())) {
      return "Assinado";
    }

    // Precedence: no assinatura, then ENCERRADA status, then zero items, then all items done, then
    // partial progress. Example: 3 items, 2 with status "A", gives "Aguardando assinaturas (2 de
    // 3)".
    int total = itensAssinatura.size();
    // An assinatura that exists but has no items yet is reported as in progress rather than as 0
    // of 0.
    if (total == 0) {
      return "Em andamento";
    }

    int concluidas = getQtdAssinaturasConcluidas();
    if (concluidas == total) {
      return "Assinado - aguardando retorno";
    }

    return "Aguardando assinaturas (" + concluidas + " de " + total + ")";
  }

	/** Severidade (cor) da situação geral da assinatura; null quando não há assinatura. */
	public String getSituacaoAssinaturaSeverity() {
		// A signature that is absent or not yet persisted (no id) gets no severity.
		// getSituacaoAssinaturaStyle then supplies the grey inline style instead.
		if (assinatura == null || assinatura.getId() == null) {
			return null;
		}
		// A closed signature is "success" whatever the state of its items.
		if (TipoStatusAssinatura.ENCERRADA.getCode().equals(assinatura.getStatus())) {
			return "success";
		}
		// With no items, total is 0 and the result is "warning", never "info", so an empty item
		// map does not count as fully signed. Example: 3 items with 3 concluded gives "info"; 3
		// items with 2 concluded gives "warning".
		int total = itensAssinatura.size();
		if (total > 0 && getQtdAssinaturasConcluidas() == total) {
			return "info";
		}
		return "warning";
	}

	/** Estilo inline usado quando a situação da assinatura não tem severidade. */
	public String getSituacaoAssinaturaStyle() {
		// The view gets either a severity or this grey style, never both.
		return getSituacaoAssinaturaSeverity() == null ? ESTILO_TAG_NEUTRA : null;
	}

	/** Status do item de um assinador: Assinado (A), Pendente (demais) ou Não enviado (sem item). */
	public String getStatusAssinadorLabel(Integer idAssinador) {
		// Items are keyed by signer id, and a signer without an entry was never sent the document.
		AssinaturaDigitalItem item = itensAssinatura.get(idAssinador);
		if (item == null) {
			return "Não enviado";
		}
		// Only status "A" counts as signed. Any other status, null included, reads as pending.
		return "A".equals(item.getStatus()) ? "Assinado" : "Pendente";
	}

	/** Cor semântica do status individual do assinador. */
	public String getStatusAssinadorSeverity(Integer idAssinador) {
		AssinaturaDigitalItem item = itensAssinatura.get(idAssinador);
		if (item == null) {
			return null;
		}
		return "A".equals(item.getStatus()) ? "success" : "warning";
	}

	/** Estilo inline usado quando o status do assinador não tem severidade. */
	public String getStatusAssinadorStyle(Integer idAssinador) {
		// As with the overall situation, the grey style applies only when there is no severity.
		return getStatusAssinadorSeverity(idAssinador) == null ? ESTILO_TAG_NEUTRA : null;
	}

	public LocalDateTime getDataAssinaturaAssinador(Integer idAssinador) {
		AssinaturaDigitalItem item = itensAssinatura.get(idAssinador);
		// This is null both for a signer without an item and for an item with no signing time.
		return item == null ? null : item.getDatHorAssinatura();
	}

	public Boolean isEnvelopeDocusignLiberado() {
		// The envelope counts as released only once it has a send timestamp; creating it is not
		// enough.
		return envelopeAssinatura != null && envelopeAssinatura.getDatHorEnvio() != null;
	}

	public Boolean isAssinaturaDocusignEmCurso() {
		// In progress means type "DCS", a released envelope, and a signature not yet closed.
		return assinatura != null
				&& "DCS".equals(assinatura.getTipo())
				&& isEnvelopeDocusignLiberado()
				&& !TipoStatusAssinatura.ENCERRADA.getCode().equals(assinatura.getStatus());
	}

	public Boolean isMinutaAssinadaDocusign() {
		// Envelope status "A" or "C" counts as signed. Unlike the in-progress check, this does not
		// require a send timestamp.
		return assinatura != null
				&& "DCS".equals(assinatura.getTipo())
				&& envelopeAssinatura != null
				&& ("A".equals(envelopeAssinatura.getStatus())
					|| "C".equals(envelopeAssinatura.getStatus()));
	}

	public String getLabelBotaoAssinatura() {
		return isEnvelopeDocusignLiberado() ? "Acompanhar assinatura" : "Assinatura digital";
	}

	public String updateUpload(String tipoAnexo) {
		// tipoAnexo must not be null, since equals is called on it. Order matters here: a
		// responsavel with a reprovacao sends every type except ofício and documento to panelResp,
		// including carta protocolo and plain attachments, because that test runs before the carta
		// protocolo branch.
		if (tipoAnexo.equals(TipoAnexoCorrespondencia.TIPO_OFICIO.getCode())) {
			return ":correspEditForm:pnlUploadOficio";
		} else if (tipoAnexo.equals(TipoAnexoCorrespondencia.TIPO_DOCUMENTO.getCode())) {
			return ":correspEditForm:pnlUploadReferencia";
		} else if (tipoAnexo.equals(TipoAnexoCorrespondencia.TIPO_CARTA_RESPOSTA.getCode())
				|| tipoAnexo.equals(TipoAnexoCorrespondencia.TIPO_CARTA_RESPOSTA_RESPONSAVEL.getCode())
				|| (responsavel != null && responsavel.getReprovacao() != null)) {
			return ":correspEditForm:panelResp";
		} else if (tipoAnexo.equals(TipoAnexoCorrespondencia.TIPO_CARTA_PROTOCOLO.getCode())){
			return ":correspEditForm:tableResp";
		} else {
			return ":correspEditForm:tableArq";
		}
	}

	public void removeAnexo(Integer sequencia, String tipo) {
		if (!hasAuthorization(coreMBean, "Remover Anexo correspondência", tipoClasseCorresp, false)) {
			return;
		}
		Integer seqAnexo = sequencia;
		String tipoAnexo = tipo;

		// When the view passes no sequence or type, the selected anexoItem supplies them.
		if (seqAnexo == null && anexoItem != null) {
			seqAnexo = anexoItem.getId().getSequencia();
		}
		if (tipoAnexo == null && anexoItem != null) {
			tipoAnexo = anexoItem.getTipoAnexo();
		}

		if (seqAnexo == null || tipoAnexo == null) {
			return;
		}

		// Carta resposta is never removed here, and the method returns without any message.
		if (tipoAnexo.equals(TipoAnexoCorrespondencia.TIPO_CARTA_RESPOSTA.getCode())) {
			return;
		}

		try {
			Integer idCorresp = correspondencia.getId().getIdCorrespondencia();
			Integer idEmpresa = correspondencia.getId().getIdEmpresa();
			if(correspondenciaService.removeAnexo(idCorresp, idEmpresa, seqAnexo, coreMBean.getUsuario().getId(), getIPExterno())) {
				anexos = correspondenciaService.findAnexos(correspondencia.getId().getIdCorrespondencia(), correspondencia.getId().getIdEmpresa());
				initAnexos();
				// Cria historico de remoção de anexo
				String descricaoHistorico = null;
				// Types not matched here leave the description null, and the history entry is
				// still created.
				if (tipoAnexo.equals(TipoAnexoCorrespondencia.TIPO_ANEXO.getCode())) {
					descricaoHistorico = "Anexo excluído";
				} else if (tipoAnexo.equals(TipoAnexoCorrespondencia.TIPO_OFICIO.getCode())) {
					descricaoHistorico = "Anexo do ofício excluído";
				} else if (tipoAnexo.equals(TipoAnexoCorrespondencia.TIPO_DOCUMENTO.getCode())) {
					descricaoHistorico = "Anexo documento excluído";
				} else if (tipoAnexo.equals(TipoAnexoCorrespondencia.TIPO_CARTA_PROTOCOLO.getCode())) {
					descricaoHistorico = "Carta protocolo excluída";
				} else if (tipoAnexo.equals(TipoAnexoCorrespondencia.TIPO_CARTA_RESPOSTA_RESPONSAVEL.getCode())) {
					descricaoHistorico = "Carta resposta responsável excluída";
				}
				correspondenciaService.criarHistorico(correspondencia.getId().getIdEmpresa(), correspondencia.getId().getIdCorrespondencia(), descricaoHistorico, null, coreMBean.getUsuario().getId());
				fillHistoricos();
				addFlashMessage("growl", "Exclusão", "Anexo foi excluído com sucesso");
			} else {
				addErrorMessage(null, "Erro","Não foi possivel excluir o anexo selecionado");
			}
		} catch (BusinessException bizExc) {
			logger.error("bizExc",bizExc);
			addErrorMessage(null, "Erro removendo anexo",bizExc);
		}
	}

	/**
	 * Exclusão de anexo permitida pelo estado da tela: correspondência não travada
	 * e usuário com a permissão de remoção de anexo.
	 */
	public boolean isExclusaoAnexoPermitida() {
		// A null locked counts as unlocked, while a null permission answer counts as denied.
		return !Boolean.TRUE.equals(locked)
				&& Boolean.TRUE.equals(hasPermissaoCorresp("Remover Anexo correspondência"));
	}

	/**
	 * Permissão efetiva da coluna Exclusão para a linha informada: o estado global
	 * ({@link #isExclusaoAnexoPermitida()}) e, com correspondência encerrada, o critério
	 * por linha de inclusão pós-encerramento.
	 */
	public boolean isExclusaoAnexoLinhaPermitida(CorrespondenciaAnexo linha) {
		// When the correspondence is closed, only rows flagged as included after closing may be
		// deleted, and a null row is refused.
		return isExclusaoAnexoPermitida()
				&& (!Boolean.TRUE.equals(isEncerrada())
					|| (linha != null && linha.isIncluidoAposEncerramento()));
	}

	/**
	 * Exclui o anexo da linha informada, conferido contra a chave (sequência) enviada
	 * no parâmetro de requisição "reg823Chave".
	 */
	public void excluirAnexoLinha(CorrespondenciaAnexo linha) {
		if (!podeExcluirAnexo()) {
			return;
		}
		CorrespondenciaAnexo alvo;
		try {
			// The row sent by the view is checked against the key in the "reg823Chave" request
			// parameter. A BusinessException from that check is shown as a warning, and nothing is
			// deleted.
			String chave = getFacesCtx().getExternalContext()
					.getRequestParameterMap().get("reg823Chave");
			alvo = LinhaPorChave.resolver(getAnexosAdicionais(), linha,
					a -> String.valueOf(a.getId().getSequencia()), chave);
		} catch (BusinessException bizExc) {
			addFlashWarningMessage("growl", "Exclusão", bizExc.getMessage());
			return;
		}
		// A single row goes through the same batch path, so the reload and the result message are
		// shared.
		exibirResultadoExclusao(ExclusaoLote.excluir(List.of(alvo), this::nomeAnexo, this::excluirAnexo));
	}

	/**
	 * Exclui, em lote, todos os anexos marcados nos checkboxes.
	 */
	public void excluirAnexosSelecionados() {
		if (!podeExcluirAnexo()) {
			return;
		}
		// Marked rows are matched by their Anexo among the additional attachments. An empty
		// selection gives an empty result, which exibirResultadoExclusao ignores.
		List<CorrespondenciaAnexo> alvo = selecaoAnexos.linhasMarcadas(
				getAnexosAdicionais(), CorrespondenciaAnexo::getAnexo);
		exibirResultadoExclusao(ExclusaoLote.excluir(alvo, this::nomeAnexo, this::excluirAnexo));
	}

	// --- Inclusão de anexo com correspondência encerrada/em edição --------------

	/**
	 * Inclusão de anexo é sempre permitida.
	 */
	public boolean isInclusaoAnexoPermitida() {
		// This always returns true, so recusaInclusaoAnexoEncerrada never refuses.
		return true;
	}

	/**
	 * Recusa a inclusão de anexo comum quando a inclusão não é permitida.
	 *
	 * @return {@code true} se a inclusão foi recusada (o caller deve apenas encerrar)
	 */
	private boolean recusaInclusaoAnexoEncerrada(String tipoAnexo) {
		// Only plain attachments (TIPO_ANEXO) are checked; every other type passes.
		if (TipoAnexoCorrespondencia.TIPO_ANEXO.getCode().equals(tipoAnexo)
				&& !isInclusaoAnexoPermitida()) {
			addErrorMessage(null, "Anexo",
					"Correspondência protocolada ou encerrada: não é possível incluir anexo.");
			return true;
		}
		return false;
	}

	/**
	 * Recusa a inclusão de anexo comum com a correspondência em edição travada
	 * por outro usuário.
	 *
	 * @return {@code true} se a inclusão foi recusada (o caller deve apenas encerrar)
	 */
	private boolean recusaInclusaoAnexoEmEdicao(String tipoAnexo) {
		if (TipoAnexoCorrespondencia.TIPO_ANEXO.getCode().equals(tipoAnexo)
				&& Boolean.TRUE.equals(locked)) {
			addErrorMessage(null, "Anexo", "Correspondência em edição por outro usuário.");
			return true;
		}
		return false;
	}

	/**
	 * Marca o anexo como incluído após a protocolização quando a correspondência está encerrada.
	 * Só se aplica a anexo comum.
	 */
	private void marcarInclusaoAposEncerramento(CorrespondenciaAnexo anexo) {
		if (anexo != null && TipoAnexoCorrespondencia.TIPO_ANEXO.getCode().equals(anexo.getTipoAnexo())) {
			// The flag is 1 when the correspondence is closed and 0 otherwise. It is set only for
			// plain attachments, and other types keep their value.
			anexo.setPosEncerramento(Boolean.TRUE.equals(isEncerrada()) ? 1 : 0);
		}
	}

	/**
	 * Guarda compartilhada pelas duas ações de exclusão: autorização e estado travado.
	 */
	private boolean podeExcluirAnexo() {
		if (!hasAuthorization(coreMBean, "Remover Anexo correspondência", tipoClasseCorresp, false)) {
			return false;
		}
		if (!isExclusaoAnexoPermitida()) {
			addErrorMessage(null, "Exclusão", "Correspondência em edição por outro usuário.");
			return false;
		}
		return true;
	}

	/**
	 * Nome do anexo para exibição (nome do {@link Anexo} ou, sem ele, a URL do anexo).
	 */
	private String nomeAnexo(CorrespondenciaAnexo linha) {
		// This falls back to the URL when there is no Anexo, so link-only rows still get a name in
		// the result message.
		return linha.getAnexo() != null ? linha.getAnexo().getNome() : linha.getUrlAnexo();
	}

	/**
	 * Exclui um anexo: carta resposta nunca sai por aqui e, em correspondência encerrada,
	 * só anexos incluídos após o encerramento podem ser excluídos.
	 */
	private void excluirAnexo(CorrespondenciaAnexo linha) {
		String tipoAnexo = linha.getTipoAnexo();
		// tipoAnexo must not be null. The refusal is thrown as a BusinessException so ExclusaoLote
		// reports it for this row.
		if (tipoAnexo.equals(TipoAnexoCorrespondencia.TIPO_CARTA_RESPOSTA.getCode())) {
			throw new BusinessException("Carta resposta não pode ser excluída por aqui.");
		}
		if (Boolean.TRUE.equals(isEncerrada()) && !linha.isIncluidoAposEncerramento()) {
			throw new BusinessException(MSG_REABRIR_PARA_EXCLUIR);
		}
		Integer idCorresp = correspondencia.getId().getIdCorrespondencia();
		Integer idEmpresa = correspondencia.getId().getIdEmpresa();
		String descricaoHistorico = null;
		if (tipoAnexo.equals(TipoAnexoCorrespondencia.TIPO_ANEXO.getCode())) {
			descricaoHistorico = "Anexo excluído";
		} else if (tipoAnexo.equals(TipoAnexoCorrespondencia.TIPO_OFICIO.getCode())) {
			descricaoHistorico = "Anexo do ofício excluído";
		} else if (tipoAnexo.equals(TipoAnexoCorrespondencia.TIPO_DOCUMENTO.getCode())) {
			descricaoHistorico = "Anexo documento excluído";
		} else if (tipoAnexo.equals(TipoAnexoCorrespondencia.TIPO_CARTA_PROTOCOLO.getCode())) {
			descricaoHistorico = "Carta protocolo excluída";
		} else if (tipoAnexo.equals(TipoAnexoCorrespondencia.TIPO_CARTA_RESPOSTA_RESPONSAVEL.getCode())) {
			descricaoHistorico = "Carta resposta responsável excluída";
		}
		// Here the history description is passed to removeAnexo itself, unlike the public
		// removeAnexo, which calls criarHistorico on its own. A false return is turned into a
		// failure for this row by falharSe.
		ExclusaoLote.falharSe(!correspondenciaService.removeAnexo(idCorresp, idEmpresa,
				linha.getId().getSequencia(), coreMBean.getUsuario().getId(), getIPExterno(),
				descricaoHistorico), "Não foi possível excluir o anexo.");
	}

	/**
	 * Recarrega a lista de anexos após uma exclusão e mostra o resultado ao usuário.
	 */
	private void exibirResultadoExclusao(ExclusaoLote.Resultado<CorrespondenciaAnexo> r) {
		// An empty result means nothing was processed, so nothing is reloaded or reported.
		if (r.isVazio()) {
			return;
		}
		anexos = correspondenciaService.findAnexos(
				correspondencia.getId().getIdCorrespondencia(), correspondencia.getId().getIdEmpresa());
		initAnexos();
		// Only the rows actually deleted are unmarked, so rows whose deletion failed stay selected
		// for another attempt.
		anexoItem = null;
		selecaoAnexos.desmarcar(r.excluidos().stream().map(CorrespondenciaAnexo::getAnexo).toList());
		fillHistoricos();
		// Full success shows an info growl; otherwise the same message is shown as a warning.
		if (r.isTudoCerto()) {
			addFlashMessage("growl", "Exclusão", r.getMensagem());
		} else {
			addFlashWarningMessage("growl", "Exclusão", r.getMensagem());
		}
	}

	/**
	 * Remove o bloqueio associado ao ID da correspondência atual.
	 */
	public void removeBloqueio() {
		// Verifica se a correspondência e o ID são nulos
		if (correspondencia == null || correspondencia.getId() == null || correspondencia.getId().getIdCorrespondencia() == null) {
			return; // Retorna sem fazer nada se o ID for nulo
		}

		// Busca o bloqueio associado ao ID da correspondência
		BloqueioModulo bloqueio = coreService.getBloqueioById(correspondencia.getId().getIdEmpresa(), correspondencia.getId().getIdCorrespondencia());

		// Verifica se o bloqueio existe e se o session ID corresponde
		if (bloqueio != null && bloqueio.getSessao().equals(sessaoBloqueio) ) {
			coreService.deleteBloqueio(bloqueio.getId().getIdEmpresa(), bloqueio.getId().getIdChave());
		}
	}

	public void limparUploadNovaMinuta() {
		uploadedFile = null;
		descricaoNovaMinuta = null;
	}

	public void handleUploadNovaMinuta(FileUploadEvent event) {
		uploadedFile = event.getFile();
		// The bytes are copied into memory so the file can be read again later from a
		// ByteArrayInputStream after this stream is closed. On IOException, uploadedFileInfo keeps
		// whatever value it had before.
		try (InputStream istream = uploadedFile.getInputStream()) {
			byte[] fileContent = istream.readAllBytes();
			uploadedFileInfo = new UploadedFileInfo(
					uploadedFile.getFileName(),
					uploadedFile.getContentType(),
					uploadedFile.getSize(),
					new ByteArrayInputStream(fileContent)
			);
		}
		catch(IOException ioExc) {
			logger.error("IOExc",ioExc);
			addErrorMessage(null, "Erro I/O", ioExc.getMessage());
		}
	}

	public void adicionarNovaMinuta() {
		logger.debug("Efetuando upload Minuta, arquivo="+uploadedFile.getFileName());

		CorrespondenciaAnexo anexoUploaded = new CorrespondenciaAnexo();

		try {
			if (!hasAuthorization(coreMBean, "Incluir Anexo correspondência", tipoClasseCorresp, true)) {
				return;
			}

			this.tipoAnexo = null;
			this.multiplo = false;

			anexoUploaded.getId().setIdEmpresa(correspondencia.getId().getIdEmpresa());
			anexoUploaded.getId().setIdCorrespondencia(correspondencia.getId().getIdCorrespondencia());
			// A new minute is stored with the deactivated carta resposta type and linked to the
			// correspondence's response user.
			anexoUploaded.setTipoAnexo(TipoAnexoCorrespondencia.TIPO_CARTA_RESPOSTA_DESATIVADA.getCode());
			anexoUploaded.setIdResponsavel(correspondencia.getIdUsuarioResposta());
			anexoUploaded.setAnexo(new Anexo());
			anexoUploaded.getAnexo().setObservacao(descricaoNovaMinuta);

			if (internalUploadAnexo(anexoUploaded, uploadedFile.getFileName(), uploadedFile.getContentType(), uploadedFile.getSize()) == null) {
				return;
			}

			// The sequence is requested after internalUploadAnexo and is scoped by correspondence,
			// company, type and responsible user.
			anexoUploaded.getId().setSequencia(
				correspondenciaService.getSequenciaAnexo(
					correspondencia.getId().getIdCorrespondencia(),
					correspondencia.getId().getIdEmpresa(),
					TipoAnexoCorrespondencia.TIPO_CARTA_RESPOSTA_DESATIVADA,
					anexoUploaded.getIdResponsavel()
				)
			);
		}
		catch(BusinessException bizExc) {
			logger.error("bizExc",bizExc);
			addErrorMessage(null, "Erro upload",bizExc);
		}
		catch(Exception exc) {
			logger.error("Exc", exc);
			addErrorMessage(null, "Erro de sistema inesperado:", exc.getMessage());
		}

		// This check runs after the try block, and the save goes ahead only when file info is
		// present.
		if (uploadedFileInfo == null) {
			logger.error("Erro uploadedfileInfo estava null");
			addErrorMessage(null, "Erro I/O", "Falha ao ler upload de arquivo.");
			return;
		}

		saveAnexo(anexoUploaded, uploadedFileInfo);
		anexos = correspondenciaService.findAnexos(correspondencia.getId().getIdCorrespondencia(), correspondencia.getId().getIdEmpresa());
		initAnexos();
		// This clears the file and description so the next upload starts empty.
		limparUploadNovaMinuta();
	}

	public void onRowEdit(RowEditEvent<CorrespondenciaAnexo> event) {
		CorrespondenciaAnexo minuta = event.getObject();
		try {
			minuta.getAnexo().getObservacao();
			correspondenciaService.updateAnexo(minuta.getAnexo());
			String descricao = String.format("Descrição da minuta %s atualizada", minuta.getAnexo().getNome());
			// The history entry is keyed by this bean's idEmpresa and idCorrespondencia fields.
			correspondenciaService.criarHistorico(idEmpresa,idCorrespondencia,descricao,null,coreMBean.getUsuario().getId());
			addFlashMessage("growl", "Sucesso", "Descrição atualizada com sucesso.");
		} catch (Exception e) {
			// Any failure ends as an error growl carrying the exception message.
			addFlashErrorMessage("growl", "Erro", "Erro ao atualizar descrição:" + e.getMessage());
		}
	}

	
	public void desativarMinuta() {
		if(!hasAuthorization(coreMBean, "Incluir Anexo correspondência", tipoClasseCorresp, Boolean.TRUE)) return;
		
		try {
			correspondenciaService.desativarCartaResposta(
					correspondencia.getId().getIdCorrespondencia(),
					correspondencia.getId().getIdEmpresa(), coreMBean.getUsuario().getId());
			
			anexoResposta = null;
			correspondencia.setSeqAnexoMinuta(null);
			
			anexos = correspondenciaService
					.findAnexos(correspondencia.getId().getIdCorrespondencia(),
							correspondencia.getId().getIdEmpresa());
			
			for(CorrespondenciaResponsavel resp : responsaveis) {
				correspondenciaDAO.deleteResponsavel(resp.getId().getIdEmpresa(), 
						resp.getId().getIdCorrespondencia(),
						resp.getId().getSequencia());
			}
			
			responsaveis.clear();
			
			correspondenciaService.criarHistorico(
					correspondencia.getId().getIdEmpresa(),
					correspondencia.getId().getIdCorrespondencia(), 
					"Minuta desativada",
					null,
					coreMBean.getUsuario().getId());
			
			fillHistoricos();
			
			correspondencia = correspondenciaService.getCorrespondenciaById(
					correspondencia.getId().getIdCorrespondencia(), 
					correspondencia.getId().getIdEmpresa());
			
		} catch (BusinessException bizExc) {
			logger.error("Falha ao desativar minuta: idCorresp={}, idEmpresa={}, idUsuario={}",
					correspondencia.getId().getIdCorrespondencia(),
					correspondencia.getId().getIdEmpresa(),
					coreMBean.getUsuario().getId(), bizExc);
			addErrorMessage(null, "Erro ao desativar minuta", bizExc);
		}
	}

	
	public void setMinutaAtiva(CorrespondenciaAnexo minuta) {
		if(!hasAuthorization(coreMBean, "Incluir Anexo correspondência", tipoClasseCorresp, Boolean.TRUE)) return;
		
		try {
			correspondenciaService.trocaCartaReposta(minuta,
					coreMBean.getUsuario().getId());
			
			anexoResposta = minuta;
			correspondencia.setSeqAnexoMinuta(minuta.getId().getSequencia());
			
			anexos = correspondenciaService
					.findAnexos(correspondencia.getId().getIdCorrespondencia(),
							correspondencia.getId().getIdEmpresa());
			
			resetResponsaveisOnMinutaDeleted();
			reavaliaMinuta(minuta);
			
			String descricaoHistorico = String.format("Nova minuta em uso selecionada: %s", 					
					minuta.getAnexo().getNome());
			
			correspondenciaService.criarHistorico(
					correspondencia.getId().getIdEmpresa(),
					correspondencia.getId().getIdCorrespondencia(), 
					descricaoHistorico,
					null,
					coreMBean.getUsuario().getId());
			
			fillHistoricos();
			
			correspondencia = correspondenciaService.getCorrespondenciaById(
					correspondencia.getId().getIdCorrespondencia(), 
					correspondencia.getId().getIdEmpresa());
						
		} catch (BusinessException bizExc) {
			logger.error("Falha ao selecionar minuta em uso: idCorresp={}, idEmpresa={}, idUsuario={}",
					correspondencia.getId().getIdCorrespondencia(),
					correspondencia.getId().getIdEmpresa(),
					coreMBean.getUsuario().getId(), bizExc);
			addErrorMessage(null, "Erro ao selecionar minuta", bizExc);
		} catch (Exception exc) {
			logger.error("Erro inesperado ao selecionar minuta em uso: idCorresp={}, idEmpresa={}, idUsuario={}",
					correspondencia.getId().getIdCorrespondencia(),
					correspondencia.getId().getIdEmpresa(),
					coreMBean.getUsuario().getId(), exc);
			addErrorMessage(null, "Erro ao selecionar minuta", "Erro de sistema inesperado: " + exc.getMessage());
		}
	}

	
	public void handleUploadMinuta(FileUploadEvent event) {		
		logger.debug("Efetuando upload Minuta, arquivo=" + event.getFile().getFileName());
				
		try {
			if(!hasAuthorization(coreMBean, "Incluir Anexo correspondência", tipoClasseCorresp, Boolean.TRUE)) return;
				
			tipoAnexo = null;
			multiplo = false;
			
			anexoResposta = new CorrespondenciaAnexo();
			anexoResposta.getId().setIdEmpresa(correspondencia.getId().getIdEmpresa());
			anexoResposta.getId().setIdCorrespondencia(correspondencia.getId().getIdCorrespondencia()); 
			anexoResposta.setTipoAnexo(TipoAnexoCorrespondencia.TIPO_CARTA_RESPOSTA.getCode());
			anexoResposta.setIdResponsavel(correspondencia.getIdUsuarioResposta());

			if (internalUploadAnexo(anexoResposta, event.getFile().getFileName(), event.getFile().getContentType(),
					event.getFile().getSize()) == null) {
				return;
			}
							
			anexoResposta.getId().setSequencia(
					correspondenciaService.getSequenciaAnexo(
						correspondencia.getId().getIdCorrespondencia(), correspondencia.getId().getIdEmpresa(),
						TipoAnexoCorrespondencia.TIPO_CARTA_RESPOSTA, anexoResposta.getIdResponsavel()));
		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Erro upload", bizExc);
		} catch (Exception exc){
			logger.error("Exc", exc);
			addErrorMessage(null, "Erro de sistema inesperado:", exc.getMessage());
		}
		
		UploadedFile file = event.getFile();		
		try (InputStream istream = file.getInputStream()) {
			UploadedFileInfo fileInfo = new UploadedFileInfo(file.getFileName(), 
					file.getContentType(), file.getSize(), istream);
			 saveAnexo(anexoResposta, fileInfo);
			 
			 anexos = correspondenciaService
						.findAnexos(correspondencia.getId().getIdCorrespondencia(), correspondencia.getId().getIdEmpresa());
			 
		} catch (IOException ioExc) {
			logger.error("IOExc", ioExc);
			addErrorMessage(null, "Erro I/O", ioExc.getMessage());
		}
	}

	
	public void handleUploadMinutaAssinada(FileUploadEvent event) {
		logger.debug("Efetuando upload Minuta Assinada, arquivo=" + event.getFile().getFileName());

		try {
			if(!hasAuthorization(coreMBean, "Incluir Anexo correspondência", tipoClasseCorresp, Boolean.TRUE)) return;
				
			tipoAnexo = null;
			multiplo = false;
			
			anexoRespostaAssinada = new CorrespondenciaAnexo();		
			anexoRespostaAssinada.getId().setIdEmpresa(correspondencia.getId().getIdEmpresa());
			anexoRespostaAssinada.getId().setIdCorrespondencia(correspondencia.getId().getIdCorrespondencia()); 
			anexoRespostaAssinada.setTipoAnexo(tipoAnexo);
			anexoRespostaAssinada.setTipoAnexo(TipoAnexoCorrespondencia.TIPO_CARTA_ASSINADA.getCode());
			anexoRespostaAssinada.setIdResponsavel(correspondencia.getIdUsuarioResposta());
			
			if (internalUploadAnexo(
					anexoRespostaAssinada,
					event.getFile().getFileName(),
					event.getFile().getContentType(),
					event.getFile().getSize()) == null) {
				return;
			}
			
			anexoRespostaAssinada.getId().setSequencia(
					correspondenciaService.getSequenciaAnexo(
							correspondencia.getId().getIdCorrespondencia(), 
							correspondencia.getId().getIdEmpresa(),
							TipoAnexoCorrespondencia.TIPO_CARTA_ASSINADA,
							anexoRespostaAssinada.getIdResponsavel()));
			
		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Erro upload", bizExc);
		} catch (Exception exc){
			logger.error("Exc", exc);
			addErrorMessage(null, "Erro de sistema inesperado:", exc.getMessage());
		}

		UploadedFile file = event.getFile();		
		try (InputStream istream = file.getInputStream()) {
			
			UploadedFileInfo fileInfo = new UploadedFileInfo(file.getFileName(), 
					file.getContentType(), file.getSize(), istream);
			 saveAnexo(anexoRespostaAssinada, fileInfo);
			 
			 anexos = correspondenciaService
						.findAnexos(correspondencia.getId().getIdCorrespondencia(), 
								correspondencia.getId().getIdEmpresa());
			 
		} catch (IOException ioExc) {
			logger.error("IOExc", ioExc);
			addErrorMessage(null, "Erro I/O", ioExc.getMessage());
		}
	}

	public void handleUploadAnexo(FileUploadEvent event) {
		UploadedFile file = event.getFile();
		logger.debug("Efetuando upload Anexo, arquivo={}", file.getFileName());
		
		// Recusa a inclusão de anexo quando a correspondência já foi encerrada.
		if(anexoItem != null && recusaInclusaoAnexoEncerrada(anexoItem.getTipoAnexo()))
			return;
				
		// Identifica o tipo de anexo efetivo, para validar a autorização de upload (atribuição de permissão).
		String tipoEfetivo = (anexoItem != null) ? anexoItem.getTipoAnexo() : 
			(tipoAnexo != null) ?  tipoAnexo : TipoAnexoCorrespondencia.TIPO_ANEXO.getCode();
		
		// Anexos comuns exigem autorização de inclusão e não podem ser recusados pela edição em curso.
		if (TipoAnexoCorrespondencia.TIPO_ANEXO.getCode().equals(tipoEfetivo))
			if(!hasAuthorization(coreMBean, "Incluir Anexo correspondência", tipoClasseCorresp, Boolean.TRUE) ||
					recusaInclusaoAnexoEmEdicao(tipoEfetivo))
				return;
		
		try {						
			anexoItem = internalUploadAnexo(
					anexoItem,
					file.getFileName(),
					file.getContentType(),
					file.getSize());			
			
			// Obtém a próxima sequência disponível para o anexo.
			anexoItem.getId().setSequencia(
					correspondenciaService.getSequenciaAnexo(
						correspondencia.getId().getIdCorrespondencia(), correspondencia.getId().getIdEmpresa(),
						TipoAnexoCorrespondencia.fromStringOrNull(anexoItem.getTipoAnexo()), 
						anexoItem.getIdResponsavel()));				
						
			// Marca o anexo quando incluído após o encerramento, antes de gravá-lo.
			marcarInclusaoAposEncerramento(anexoItem);
						
			// Anexos enviados pelo componente de reprovação são tratados como anexos de reprovação.
			boolean anexoReprovacao = false;
			if (event.getSource() instanceof FileUpload f)
				if(f.getClientId().contains("reprovar"))
					anexoReprovacao = true;
			
			try (InputStream inputStream = file.getInputStream()) {				
				UploadedFileInfo fileInfo = new UploadedFileInfo(
						file.getFileName(), file.getContentType(), file.getSize(), inputStream);
				
				 saveAnexo(anexoItem, fileInfo, anexoReprovacao);
			}

			if (Boolean.TRUE.equals(multiplo)) {
				anexoItem = new CorrespondenciaAnexo();
				anexoItem.getId().setIdEmpresa(correspondencia.getId().getIdEmpresa());
				anexoItem.getId().setIdCorrespondencia(correspondencia.getId().getIdCorrespondencia()); 
				anexoItem.setTipoAnexo(tipoAnexo);
			}
			
			anexos = correspondenciaService
					.findAnexos(correspondencia.getId().getIdCorrespondencia(), 
							correspondencia.getId().getIdEmpresa());
		} catch (BusinessException bizExc) {
			logger.error("Erro de negócio ao efetuar upload do anexo", bizExc);
			addErrorMessage(null, "Erro upload", bizExc);
		} catch (IOException ioExc) {
			logger.error("Erro de I/O ao efetuar upload do anexo", ioExc);
			addErrorMessage(null, "Erro I/O", ioExc.getMessage());	
		} catch (Exception exc){
			logger.error("Erro inesperado ao efetuar upload do anexo", exc);			
			addErrorMessage(null, "Erro de sistema inesperado:", exc.getMessage());
		}
	}

		
	private CorrespondenciaAnexo internalUploadAnexo(CorrespondenciaAnexo internal, String fileName,
			String contentType, long fileSize) {		
		if(anexos == null) this.anexos = new ArrayList<>();
		if(correspondencia == null) this.correspondencia = correspondenciaDAO.getById(
				mainMBean.getAprovador().getIdCorrespondencia(), mainMBean.getAprovador().getIdEmpresa());
						
		// Obtém a extensão do arquivo e valida se a mesma está autorizada para upload.
		String extensao = FilenameUtils.getExtension(fileName).toLowerCase();
		if(!validaDocumento(extensao)){
			addErrorMessage(null, "Arquivo", "Extensão do arquivo não é válida!");
			return null;
		}
																			
		// Normaliza o nome do anexo de acordo com o tamanho máximo de 80 caracteres
		String nomeAnexo = fileName;
		if (nomeAnexo.length() > 80) nomeAnexo = nomeAnexo.substring(nomeAnexo.length() - 80, nomeAnexo.length());
		
		// Se não for passado o objeto de anexo, cria um novo
		// para preencher com os valores da correspondência.
		if(internal == null){		
			internal = new CorrespondenciaAnexo();
			internal.getId().setIdEmpresa(correspondencia.getId().getIdEmpresa());
			internal.getId().setIdCorrespondencia(correspondencia.getId().getIdCorrespondencia());
			
			if(internal.getTipoAnexo() == null) {
				internal.setTipoAnexo(TipoAnexoCorrespondencia.TIPO_ANEXO.getCode());
				if (tipoAnexo != null) internal.setTipoAnexo(tipoAnexo);
			}
		}
				
		internal.setDatHorCadastro(LocalDateTime.now());
		internal.setIdUsuarioIns(coreMBean.getUsuario().getId());
		
		return internal;
	}

		
	public void prepareAssinador() {
		logger.debug("Prepare assinador...");
		
		filtroUsuarios = null;
		usuario = null;		
		assinadoresSelecionados = new ArrayList<>();			
		if (areasSelecionadas != null) areasSelecionadas.clear();		
		
		usuarios = new ArrayList<>();		
		areasResponsaveis = new ArrayList<>();
		
		try {
			// Obtém as áreas responsáveis definidas para a empresa da correspondência
			List<UsuarioArea> areasResponsaveisCache = segurancaService
					.findUsuariosAreaByEmpresa(correspondencia.getId().getIdEmpresa(), null, null, false);
			
			for (UsuarioArea area : areasResponsaveisCache) {
				if(!areasResponsaveis.contains(area.getArea()))
					areasResponsaveis.add(area.getArea());
			}
			
			areasResponsaveis.sort(new Comparator<EmpresaArea>() {

				@Override
				public int compare(EmpresaArea o1, EmpresaArea o2) {
					if(o1 == null || o2 == null) return -100;
					else if(o1.getSigla() == null || o2.getSigla() == null) return -200;
					
					int idx = o1.getSigla().compareTo(o2.getSigla());
					
					if(idx == 0) 
						return o1.getDescricao().compareTo(o2.getDescricao());
					else return idx;
				}
								
			});

			// Carrega os responsáveis por área da empresa, no cache
			this.responsaveisAreaCache = 
					cadastroService.findResponsaveisArea(correspondencia.getId().getIdEmpresa());
						
		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Carregando assinadores", bizExc);
		}
	}

	public void prepareResponsavel() {
		logger.debug("Prepare addResponsavel...");
		
		responsavel = new CorrespondenciaResponsavel();
		responsavel.getId().setIdEmpresa(correspondencia.getId().getIdEmpresa());
		responsavel.getId().setIdCorrespondencia(correspondencia.getId().getIdCorrespondencia());		
		
		filtroUsuarios = null;
		usuario = null;
		if (areasSelecionadas != null) areasSelecionadas.clear();
		
		usuarios = new ArrayList<>();
		areasResponsaveis = new ArrayList<>();
				
		try {
			List<UsuarioArea> areasResponsaveisCache = new ArrayList<>();
			
			areasResponsaveisCache = segurancaService
					.findUsuariosAreaByEmpresa(correspondencia.getId().getIdEmpresa(), 
							null, null, false);
			
			for (UsuarioArea area : areasResponsaveisCache) {
				if(!areasResponsaveis.contains(area.getArea()))
					areasResponsaveis.add(area.getArea());
			}
			
			areasResponsaveis.sort(new Comparator<EmpresaArea>() {

				@Override
				public int compare(EmpresaArea o1, EmpresaArea o2) {
					if(o1 == null || o2 == null) return -100;
					else if(o1.getSigla() == null || o2.getSigla() == null) return -200;
					
					int idx = o1.getSigla().compareTo(o2.getSigla());
					
					if(idx == 0) 
						return o1.getDescricao().compareTo(o2.getDescricao());
					else return idx;
				}
				
			});

			this.responsaveisAreaCache = cadastroService
					.findResponsaveisArea(correspondencia.getId().getIdEmpresa());
		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Carregando responsáveis", bizExc);
		}
	}

		
	public void removeResponsavel(){
		try{			
			if(responsavel == null) {
				addErrorMessage(null, "Responsável", "Selecione um responsável para remover.");
				return;
			}
			
			// Não permite remover responsáveis de correspondência reprovada
			if(responsaveis != null) {
				for(CorrespondenciaResponsavel resp : responsaveis) {
					if(resp.getStatus().equals(TipoStatusResponsavel.REPROVADO.getCode())) {
						addErrorMessage(null, "Erro removendo responsável",
								"Correspondência se encontra reprovada.");
						return;
					}
				}
			}
			
			if(responsavel.getAnexo() == null) {				
				CorrespondenciaResponsavel resp = correspondenciaService.deleteResponsavel(responsavel.getId().getIdEmpresa(), 
						responsavel.getId().getIdCorrespondencia(), responsavel.getId().getSequencia(), 
						coreMBean.getUsuario().getId(), responsavel.getResponsavel().getNome());
				
				aplicarStatusAposRemoverAprovador(resp);
				
				for(int idx = 0; idx < responsaveis.size(); idx++)
					if(responsaveis.get(idx).equals(responsavel)) {
						responsaveis.remove(idx);
						break;
					}
				
			} else if(responsavel.getAnexo() != null){				
				if(responsavel.getAnexo().getTipoAnexo().equals(TipoAnexoCorrespondencia.TIPO_CARTA_RESPOSTA_RESPONSAVEL.getCode())) {
					correspondenciaService.updateAnexoResponsavel(responsavel.getId().getIdCorrespondencia(), responsavel.getId().getIdEmpresa());
				}
				
				removeAnexo(responsavel.getAnexo().getId().getSequencia(), responsavel.getAnexo().getTipoAnexo());

				CorrespondenciaResponsavel resp = correspondenciaService.deleteResponsavel(responsavel.getId().getIdEmpresa(), 
						responsavel.getId().getIdCorrespondencia(), responsavel.getId().getSequencia(), 
						coreMBean.getUsuario().getId(), responsavel.getResponsavel().getNome());
				
				aplicarStatusAposRemoverAprovador(resp);
				
				for(int idx = 0; idx < responsaveis.size(); idx++)
					if(responsaveis.get(idx).equals(responsavel)) {
						responsaveis.remove(idx);
						break;
					}
			}
			
		} catch (BusinessException bizExc) {
			addErrorMessage(null, "Erro removendo responsável", bizExc);
			logger.error("bizExc", bizExc);
		}
	}

	/**
	 * Entries where either side or its ordem is null compare as equal to everything.
	 * Collections.sort is stable, so those entries keep their relative place.
	 */
	private final class OrdemParametroComparator implements Comparator<CorrespondenciaResponsavel> {
		@Override
		public int compare(CorrespondenciaResponsavel obj, CorrespondenciaResponsavel other) {
			if (obj != null && obj.getOrdem() != null) {
				if (other != null && other.getOrdem() != null) {
					return obj.getOrdem().compareTo(other.getOrdem());
				}
			}
			return 0;
		}
	}

	
	
	/**
	 * With an approver, the letter goes back to awaiting approval under that approver. Without
	 * one, it takes the stored status, or MINUTA_INCLUIDA when none is stored, and the approver id
	 * is cleared.
	 */
	private void aplicarStatusAposRemoverAprovador(CorrespondenciaResponsavel resp) {	
		if (resp != null) {
			correspondencia.setStatusAprovacao(TipoAprovacaoCorrespondencia.AGUARDANDO_APROVACAO.getCode());
			correspondencia.setIdRespAprovacaoCarta(resp.getIdResponsavel());
			correspondencia.setResponsavelAprovacaoCarta(resp.getResponsavel());
		} else {
			final Integer gravado =
				correspondenciaService.getStatusAprovacao(
					correspondencia.getId().getIdEmpresa(), correspondencia.getId().getIdCorrespondencia());
			correspondencia.setStatusAprovacao(
				gravado != null ?
					gravado :
					TipoAprovacaoCorrespondencia.MINUTA_INCLUIDA.getCode());
			correspondencia.setIdRespAprovacaoCarta(null);
		}	
	}

	public void addResponsavel() {
		logger.debug("Adicionando aprovador...");
		
		CorrespondenciaAnexo minuta = this.anexoResposta;
		// Forecast dates are counted from the minuta's upload date, so an upload timestamp is
		// required.
		if (minuta == null || minuta.getAnexo() == null || minuta.getAnexo().getDatHorUpload() == null) {
			addErrorMessage(null, "Anexo resposta", "Documento da resposta não informado ou inacessivel.");
			return;
		} 
		
		internalAddResponsavel(minuta.getAnexo().getDatHorUpload().toLocalDate());
	}

	private void internalAddResponsavel(LocalDate actualDate) {
		if (this.responsaveisSelecionados.isEmpty()) {
			addErrorMessage("respForm", "Responsável", "Selecione um responsável.");
			return;
		}
		
		if (responsaveis == null) {
			responsaveis = new ArrayList<>();
		}		
		
		try {
			// The default of 1 day is read from the form-bound responsavel before the loop,
			// because the loop replaces this.responsavel with each new entry.
			Integer prazo = Integer.valueOf(1);
			
			if (this.responsavel != null && this.responsavel.getPrazo() != null) {
				prazo = this.responsavel.getPrazo();
			}
			
			for (Usuario usu : this.responsaveisSelecionados) {
				this.responsavel = new CorrespondenciaResponsavel();
				this.responsavel.setIdResponsavel(usu.getId());
				this.responsavel.setResponsavel(usu);
				this.responsavel.setIdUsuarioIns(coreMBean.getUsuario().getId());
				this.responsavel.getId().setIdCorrespondencia(correspondencia.getId().getIdCorrespondencia());
				this.responsavel.getId().setIdEmpresa(correspondencia.getId().getIdEmpresa());
				this.responsavel.setStatus(TipoStatusResponsavel.PENDENTE.getCode());

				for (Integer itemArea : this.areasSelecionadas) {
					List<Usuario> responsaveisLst = responsaveisAreaCache.get(itemArea);
					if (responsaveisLst != null) {
						for (Usuario usr : responsaveisLst) {
							if (usr.getId().equals(this.responsavel.getIdResponsavel())) {
								EmpresaArea area = cadastroService.getAreaById(itemArea);
								// Only a still-null prazo is filled, so the first selected area
								// that lists this user and has a prazoAprovacao wins.
								if (area.getPrazoAprovacao() != null && this.responsavel.getPrazo() == null) {
									this.responsavel.setPrazo(area.getPrazoAprovacao());
								}
							}
						}
					}
				}
				
				// This pass sets a null prazo to 0 and fills a missing ordem from the list
				// position. It also raises the counter to the highest ordem seen, so the new entry
				// is placed after all of them.
				int ordem = 0;
				totalPrazoResposta = 0;
				for (CorrespondenciaResponsavel resp : responsaveis) {
					ordem++;
					if (resp.getPrazo() == null) {
						resp.setPrazo(0);
					}
					if (resp.getOrdem() == null) {
						resp.setOrdem(ordem);
					} else if (ordem < resp.getOrdem()) {
						ordem = resp.getOrdem();
					}
				}
				if (!responsaveis.isEmpty()) {
					// The base is the prazo of the last list entry, not a sum over all entries.
					totalPrazoResposta = responsaveis.get(responsaveis.size()-1).getPrazo();
				}
				if (this.responsavel.getOrdem() == null || this.responsavel.getOrdem() < ordem) {
					this.responsavel.setOrdem(++ordem);
				}
				
				if	(this.responsavel.getPrazo()== null) {
					if (totalPrazoResposta == 0) {
						this.responsavel.setPrazo(prazo);
					} else {
						this.responsavel.setPrazo(totalPrazoResposta + prazo);
					}
				}
				
				totalPrazoResposta += this.responsavel.getPrazo();
				// With the last entry's prazo 3 and a default prazo of 1, the new entry gets prazo
				// 4 and a forecast date 7 days after the minuta upload date.
				this.responsavel.setDatPrevisaoResposta(actualDate.plusDays(totalPrazoResposta));
				
				// A REPROVADO entry stops the loop. Users earlier in the selection stay saved, and
				// the status update and reload below are skipped.
				for (CorrespondenciaResponsavel resp : responsaveis) {
					if (resp.getStatus().equals(TipoStatusResponsavel.REPROVADO.getCode())) {
						addErrorMessage(null, "Responsável", "Correspondência se encontra reprovada.");
						return;
					}
				}
				
				CorrespondenciaResponsavel resp = correspondenciaService.saveResponsavel(
					correspondencia, this.responsavel, coreMBean.getUsuario().getId());
				responsaveis.add(this.responsavel);
				
				// Each save that returns an entry overwrites the letter approver, so the last one
				// returned wins.
				if (resp != null) {
					correspondencia.setIdRespAprovacaoCarta(resp.getIdResponsavel());
					correspondencia.setResponsavelAprovacaoCarta(resp.getResponsavel());
				}
			}
			correspondencia.setStatusAprovacao(TipoAprovacaoCorrespondencia.AGUARDANDO_APROVACAO.getCode());
			initResponsaveis();
		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Erro salvando responsáveis.", bizExc);
		} catch (Exception e) {
			// Exceptions other than BusinessException are rethrown unchecked instead of shown as a
			// message.
			throw new RuntimeException(e);
		}
	}

	public void prepareProtocolar() {
		logger.debug("Preparando protocolar...");
		anexoCartaProtocolo = null;
		if (correspondencia.getNroMinuta() != null) {
			// The minuta number is offered as the default letter number.
			correspondencia.setNroCarta(correspondencia.getNroMinuta());
		}
	}

	public void executeProtocolar() {
		logger.debug("Efetuando ação de protocolar");
		
		try {
			// The permission is checked before any field changes or service call.
			if (!permiteProtocolar) {
				addErrorMessage("growl", "Permissão", "Usuário não possui permissão para protocolar.");
				return;
			}
			
			// A missing response date defaults to the date the letter was sent to the
			// concessionaire.
			if (correspondencia.getDatResposta() == null && correspondencia.getDatEnvioConcessionaria() != null) {
				correspondencia.setDatResposta(correspondencia.getDatEnvioConcessionaria());
			}
			
			Integer idUsrMail = coreMBean.getUsuario().getId();
			correspondenciaService.executeProtocolar(correspondencia, idUsrMail, getIPExterno());
			addFlashMessage("growl", "Correspondência", "Correspondência protocolada com sucesso.");
			refreshView();
		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Erro executando protocolar.", bizExc);
		}
	}

	
	
	public void executeEnvioProtocolo() {
		logger.debug("Efetuando ação de envio para protocolo");
		
		try {
			// Sending to protocol uses the same permission as protocolar.
			if (!permiteProtocolar) {
				addErrorMessage("growl", "Permissão", "Usuário não possui permissão para protocolar.");
				return;
			}
			
			Integer idUsrMail = coreMBean.getUsuario().getId();
			correspondenciaService.executeEnvioProtocolo(correspondencia, idUsrMail, getIPExterno());
			addFlashMessage("growl", "Correspondência", "Correspondência enviada para protocolo com sucesso.");
			refreshView();
		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Erro executando envio para protocolo.", bizExc);
		}
	}

	
	
	public void prepareEncerrar() {
		logger.debug("Preparando encerramento...");
		// Only class "OBR" gets today's date as a default send date, and only when none is set.
		if (classe.equals("OBR") && correspondencia.getDatEnvioConcessionaria() == null) {
			correspondencia.setDatEnvioConcessionaria(LocalDate.now());
		}
	}

	public void executeEncerrar() {
		logger.debug("Efetuando ação de encerrar");
		
		try {
			if (!permiteEncerrar) {
				addErrorMessage("growl", "Permissão", "Usuário não possui permissão para encerrar.");
				return;
			}
			
			Integer idUsrMail = coreMBean.getUsuario().getId();
			correspondenciaService.executeEncerrar(correspondencia, idUsrMail, getIPExterno());
			addFlashMessage("growl", "Correspondência", "Correspondência encerrada com sucesso.");
			refreshView();
		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Erro executando encerrar", bizExc);
		}
	}

	
	
	public void executeReabertura() {
		logger.debug("Efetuando ação de reabertura");
		
		try {
			// The status is set on the in-memory object before the service call. If the service
			// fails, the object stays at ANDAMENTO.
			correspondencia.setStatus(TipoStatusCorrespondencia.ANDAMENTO.getCode());
			correspondenciaService.executeReabertura(correspondencia, coreMBean.getUsuario().getId(), getIPExterno());
			addFlashMessage("growl", "Correspondência", "Correspondência reaberta com sucesso.");
			
			refreshView();
		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Reabrir correspondência", bizExc);
		}
	}

	
		
	public void reorderResponsaveis() {
		logger.debug("Executando reorder responsáveis...");
		
		Map<String, String> params = FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap();
		// A missing "up" parameter reads as false, which means move down.
		Boolean orderUp = Boolean.valueOf(params.get("up"));
		Integer idResponsavel = Integer.valueOf(params.get("idResponsavel"));
		
		// The entry swaps ordem with its neighbour and the sort then moves it. For ordem 1,2,3,
		// moving the third up gives 1,3,2, and sorting puts it second.
		if (idResponsavel != null) {
			for (int idx=0; idx < responsaveis.size(); idx++) {
				CorrespondenciaResponsavel ordemResp = responsaveis.get(idx);
				if (ordemResp.getIdResponsavel().equals(idResponsavel)) {
					if (orderUp) {
						if (idx > 0) {
							Integer idxOrd = responsaveis.get(idx-1).getOrdem();
							
							// A neighbour with no ordem is treated as 1 when moving up and as
							// size-1 when moving down.
							if (idxOrd == null) {
								idxOrd = 1;
							}
							
							responsaveis.get(idx-1).setOrdem(ordemResp.getOrdem()); 
							ordemResp.setOrdem(idxOrd);
						}
					} else {
						if (idx < responsaveis.size()-1) {
							Integer idxOrd = responsaveis.get(idx+1).getOrdem();
							
							if (idxOrd == null) {
								idxOrd = responsaveis.size()-1;
							}
							
							responsaveis.get(idx+1).setOrdem(ordemResp.getOrdem()); 
							ordemResp.setOrdem(idxOrd);
						}
					}					
					break;
				}
			}
			
			Collections.sort(responsaveis, new OrdemParametroComparator());
		}
	}

	
	public void aprovarCorrespondencia() {
		logger.debug("Executando aprovarCorrespondencia...");
		
		try {
			if (this.anexoAprovarReprovar.getIdAnexo() != null) {
				if (this.anexoAprovarReprovar.getTipoAnexo() == null ||
					this.anexoAprovarReprovar.getTipoAnexo().isEmpty()) {
					addErrorMessage("msgAnexoArq", "Erro Arquivo", "Tipo do anexo não definido.");
					return;
				}
				
				if (this.anexoAprovarReprovar.getAnexo().getNome() == null) {
					addErrorMessage("msgAnexoArq", "Erro", "Upload do arquivo não efetuado, nome não presente.");
					return;
				}
	
				if (this.anexoAprovarReprovar.getAnexo().getExtensao() == null) {
					addErrorMessage("msgAnexoArq", "Erro Extensão Arquivo", "Extensão do arquivo não informado.");
					return;
				}				
				
				if (anexos == null) {
					anexos = new ArrayList<>();
				}
				
				this.anexoAprovarReprovar.getId().setIdEmpresa(correspondencia.getId().getIdEmpresa());
				this.anexoAprovarReprovar.getId().setIdCorrespondencia(correspondencia.getId().getIdCorrespondencia());
				
				logger.debug("Adicionando arquivo ="+this.anexoAprovarReprovar.getId().getSequencia());
				
				Integer sequencia = 0;
				
				// seqView receives the largest existing sequence, or 0 when there is none. The
				// post-increment does not change the value assigned.
				if (this.anexoAprovarReprovar.getId().getSequencia() == null && this.anexoAprovarReprovar.getSeqView() == null) {
					for (CorrespondenciaAnexo itemArq : anexos) {
						if (itemArq.getId().getSequencia() != null && sequencia < itemArq.getId().getSequencia()) {
							sequencia = itemArq.getId().getSequencia();
						}
					}
					this.anexoAprovarReprovar.setSeqView(sequencia++);
				}
				
				this.anexoAprovarReprovar.setIdUsuarioIns(coreMBean.getUsuario().getId());
				
				anexos.add(this.anexoAprovarReprovar);
				
				UploadedFileInfo fileInfo = null;
				// The type checked above is replaced here, so every approval attachment is stored
				// as "CRS".
				this.anexoAprovarReprovar.setTipoAnexo(TipoAnexoCorrespondencia.TIPO_CARTA_RESPOSTA_RESPONSAVEL.getCode());

				correspondenciaService.registraUploadAnexo(
					this.anexoAprovarReprovar,  fileInfo, correspondencia.getIdArea(), coreMBean.getUsuario().getId());

				if (responsavel != null) {
					// The sequence is read only after registraUploadAnexo has run.
					responsavel.setSeqAnexo(this.anexoAprovarReprovar.getId().getSequencia());
					responsavel.setAnexo(this.anexoAprovarReprovar);
					responsavel.getAnexo().setAnexo(this.anexoAprovarReprovar.getAnexo());
					if (responsaveis != null) {
						responsaveis.add(responsavel);
					}
				}
			}

			// When the view has no correspondence loaded, it is loaded from the aprovador entry
			// held by mainMBean.
			if (correspondencia == null) {
				correspondencia = correspondenciaDAO.getById(
					mainMBean.getAprovador().getIdCorrespondencia(), mainMBean.getAprovador().getIdEmpresa()); 
			}

			// Without a current responsavel, the one whose user matches the letter's approver is
			// picked from the stored list.
			if (responsavel == null) {
				responsaveis = correspondenciaDAO.findResponsaveis(
					correspondencia.getId().getIdCorrespondencia(), correspondencia.getId().getIdEmpresa());
				
				responsavel = responsaveis.stream()
					.filter(r -> r.getResponsavel().equals(correspondencia.getResponsavelAprovacaoCarta()))
					.findFirst()
					.orElse(null);
				if (responsavel == null) {
					addErrorMessage(null, "Aprovação", "Aprovador da carta não encontrado.");
					return;
				}
				if (anexoItem != null && anexoItem.getId().getSequencia() != null) {
					responsavel.setSeqAnexo(anexoItem.getId().getSequencia());
				}
			}			
			
			responsavel.setAprovacao(this.aprovacao);
			
			Integer idUsrMail = coreMBean.getUsuario().getId();
			Integer idResp = correspondenciaService.aprovarCorrespondencia(
				responsavel.getId().getIdEmpresa(), responsavel.getId().getIdCorrespondencia(),
				idUsrMail, aprovacao, responsavel.getSeqAnexo(), getIPExterno());
			
			logger.debug("Retorno aprovarCorresopondencia.idResponsavel={}", idResp);
			
			addFlashMessage("growl", "Aprovação", "Correspondência aprovada com sucesso.");
			// After approval, the attachments, responsaveis and sectors are reloaded, so the
			// screen shows the stored state.
			initAnexos();
			initResponsaveis();
			initSetoresEntidade();
			refreshView();
		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Aprovação", bizExc);
		}
	}

	public void reprovarCorrespondencia() {
		logger.debug("Executando reprovarCorrespondencia...");
		try {
			if (anexoAprovarReprovar.getIdAnexo() != null) {
				if (anexoAprovarReprovar.getTipoAnexo() == null || anexoAprovarReprovar.getTipoAnexo().isEmpty()) {
					addErrorMessage("msgAnexoArq", "Erro Arquivo", "Tipo do anexo não definido.");
					return;
				} else if (anexoAprovarReprovar.getAnexo().getNome() == null) {
					addErrorMessage("msgAnexoArq", "Erro", "Upload do arquivo não efetuado, nome não presente.");
					return;
				} else if (anexoAprovarReprovar.getAnexo().getExtensao() == null) {
					addErrorMessage("msgAnexoArq", "Erro Extensão Arquivo",
							"Extensão do arquivo não informado.");
					return;
				} else {
					if (anexos == null)
						anexos = new ArrayList<>();

					anexoAprovarReprovar.getId().setIdEmpresa(correspondencia.getId().getIdEmpresa());
					anexoAprovarReprovar.getId().setIdCorrespondencia(correspondencia.getId().getIdCorrespondencia());
					logger.debug("Adicionando arquivo =" + anexoAprovarReprovar.getId().getSequencia());
					Integer sequencia = 0;
					// A new sequence is derived only when both the persisted sequence and the view
					// sequence are empty, so a re-added attachment keeps its number.
					if (anexoAprovarReprovar.getId().getSequencia() == null && anexoAprovarReprovar.getSeqView() == null) {
						for (CorrespondenciaAnexo itemArq : anexos)
							if (itemArq.getId().getSequencia() != null
									&& sequencia < itemArq.getId().getSequencia())
								sequencia = itemArq.getId().getSequencia();
						anexoAprovarReprovar.setSeqView(sequencia++);
					}
					anexoAprovarReprovar.setIdUsuarioIns(coreMBean.getUsuario().getId());
					anexos.add(anexoAprovarReprovar);

					final UploadedFileInfo fileInfo = null;
					anexoAprovarReprovar.getAnexo().setObservacao(reprovacao);
					// The type is overwritten only after the checks above have passed on the type
					// the user picked.
					anexoAprovarReprovar.setTipoAnexo(TipoAnexoCorrespondencia.TIPO_CARTA_RESPOSTA_RESPONSAVEL.getCode());
					// No uploaded file info is passed; the service records the attachment from the
					// data already on anexoAprovarReprovar.
					correspondenciaService.registraUploadAnexo(anexoAprovarReprovar, fileInfo,
							correspondencia.getIdArea(), coreMBean.getUsuario().getId());

					if (responsavel != null) {
						responsavel.setSeqAnexo(anexoAprovarReprovar.getId().getSequencia());
					}
				}
			}

			// Without a loaded view, the letter is taken from the approver selected in mainMBean.
			if (correspondencia == null)
				correspondencia = correspondenciaDAO.getById(mainMBean.getAprovador()
						.getIdCorrespondencia(), mainMBean.getAprovador().getIdEmpresa());

			if (responsavel == null) {
				responsaveis = correspondenciaDAO.findResponsaveis(
						correspondencia.getId().getIdCorrespondencia(), correspondencia.getId().getIdEmpresa());
				// The approver is the one whose name matches the letter's current letter approver.
				responsavel = responsaveis.stream().filter(r -> r.getResponsavel()
						.equals(correspondencia.getResponsavelAprovacaoCarta())).findFirst().orElse(null);
				if (responsavel == null) {
					addErrorMessage(null, "Reprovação", "Aprovador da carta não encontrado.");
					return;
				}
				if (anexoItem != null && anexoItem.getId().getSequencia() != null) {
					responsavel.setSeqAnexo(anexoItem.getId().getSequencia());
				}
			}

			responsavel.setReprovacao(reprovacao);
			Integer anexoSeq = responsavel.getSeqAnexo();
			if (correspondenciaService.reprovarCorrespondencia(correspondencia.getId().getIdEmpresa(),
					correspondencia.getId().getIdCorrespondencia(), reprovacao,
					coreMBean.getUsuario().getId(), anexoSeq, getIPExterno())) {
				// Local state mirrors the rejection only when the service reports success: back to
				// awaiting a draft, with no letter approver and the draft marked as rejected.
				correspondencia.setStatusAprovacao(TipoAprovacaoCorrespondencia.AGUARDANDO_MINUTA.getCode());
				correspondencia.setIdRespAprovacaoCarta(null);
				correspondencia.setResponsavelAprovacaoCarta(null);
				correspondencia.setStatusMinuta(TipoStatusMinuta.MINUTA_REPROVADA.getCode());
				addInfoMessage("growl", "Reprovação", "Correspondência reprovada.");

				initAnexos();
				initResponsaveis();
				// Sector data is refreshed only when categorias was loaded, meaning that part of
				// the view was initialised.
				if (categorias != null) {
					initSetoresEntidade();
					refreshView();
				}
			}

		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Erro executando reprovação.", bizExc);
		}
	}

	public Boolean isResponsavelAprovacao(CorrespondenciaResponsavel responsavel) {
		if (correspondencia == null) {
			logger.debug("Correspondência não informada ou inválida.");
			return false;
		} else if (anexos == null) {
			logger.debug("Anexos não informados ou inválidos.");
			return false;
		} else if (correspondencia.getIdUsuarioResposta() == null && correspondencia.getIdAreaResposta() == null) {
			logger.debug("Responsável pela resposta não informado ou inválido.");
			return false;
		}

		// Approval needs at least one reply letter attachment; with none, nobody can approve.
		int countResp = 0;
		for (CorrespondenciaAnexo anx : anexos)
			if (anx.getTipoAnexo().equals(TipoAnexoCorrespondencia.TIPO_CARTA_RESPOSTA.getCode()))
				countResp++;

		if (countResp == 0) {
			logger.debug("Tipo de anexo relacionados à aprovação (RSP) não foi encontrado.");
			return false;
		}

		Boolean aprovar = true;
		final Integer userId = coreMBean.getUsuario().getId();

		if (aprovar) {
			aprovar = responsavel.getIdResponsavel().equals(userId);
		}

		if (aprovar) {
			Integer seqAprovar = null;
			// In sequential flow only the first PENDENTE entry in list order may act, so the order
			// of responsaveis sets whose turn it is.
			if (correspondencia.getFluxoAprovacao().equals(FluxoAprovacao.SEQUENCIAL.getCode())) {
				for (int idx = 0; idx < responsaveis.size(); idx++) {
					if (responsaveis.get(idx).getStatus().equals(TipoStatusResponsavel.PENDENTE.getCode())) {
						seqAprovar = responsaveis.get(idx).getId().getSequencia();
						break;
					}
				}
				aprovar = (responsavel.getId().getSequencia() != null
						&& responsavel.getId().getSequencia().equals(seqAprovar));

			} else if (correspondencia.getFluxoAprovacao().equals(FluxoAprovacao.PARALELA.getCode())) {
				for (int idx = 0; idx < responsaveis.size(); idx++) {
					if (responsaveis.get(idx).getStatus().equals(TipoStatusResponsavel.PENDENTE.getCode())
							&& responsaveis.get(idx).getIdResponsavel().equals(userId)) {
						seqAprovar = responsaveis.get(idx).getId().getSequencia();
						break;
					}
				}
			}
		} else {
			logger.debug("Usuário responsável pela aprovação ({}) não é o usuário atual({}).", responsavel.getIdResponsavel(), userId);
		}

		// A single REPROVADO entry from any approver blocks approval for everyone, including users
		// whose own entry is still pending.
		if (aprovar) {
			Boolean reprovado = false;
			for (int idx = 0; idx < responsaveis.size(); idx++) {
				if (responsaveis.get(idx).getStatus().equals(TipoStatusResponsavel.REPROVADO.getCode())) {
					reprovado = true;
					break;
				}
			}
			if (reprovado) // não aprovar, se foi reprovado por alguem
				return false;
		} else {
			logger.debug("Usuário atual({}) não é o próximo da lista de aprovações.", userId);
		}

		// This runs after the turn and rejection checks, so an approver who has already approved
		// is refused even when every other check passed.
		if (responsavel.getStatus().equals(TipoStatusResponsavel.APROVADO.getCode())) {
			aprovar = false;
			logger.debug("Responsável({}) já realizou a aprovação..", userId);
		}

		return aprovar;
	}

	public Boolean allowEncerrar() {
		if (correspondencia == null)
			return false;

		Boolean allow = correspondencia.getStatus().equals(TipoStatusCorrespondencia.ANDAMENTO.getCode())
				|| correspondencia.getStatus().equals(TipoStatusCorrespondencia.REVISAO_RESPOSTA.getCode())
				|| correspondencia.getStatus().equals(TipoStatusCorrespondencia.ENVIO_PROTOCOLO.getCode());

		if (allow) {

			if (correspondencia.getIdAreaResposta() == null && correspondencia.getIdUsuarioResposta() == null)
				return false;

			// permiteProtocolar must be set before this is called, since unboxing a null Boolean
			// throws NullPointerException.
			if (!permiteProtocolar)
				return false;

			Integer tipoResposta = correspondencia.getTipoCorrespondencia().getResposta();
			if (tipoResposta == null)
				tipoResposta = 1;

			boolean temAprovadores = (responsaveis != null && !responsaveis.isEmpty());

			// Resposta type 1, also used when the type has none, always requires approval; type 2
			// requires it only when approvers exist; any other value skips the approval checks.
			final boolean exigeAprovacao = (tipoResposta.equals(1) || (tipoResposta.equals(2) && temAprovadores));
			if (exigeAprovacao) {
				final Integer statusAprov = correspondencia.getStatusAprovacao();
				// A null approval status passes; any set status other than AGUARDANDO_PROTOCOLO
				// blocks closing.
				if (statusAprov != null && !statusAprov.equals(TipoAprovacaoCorrespondencia.AGUARDANDO_PROTOCOLO.getCode()))
					return false;
				if (temAprovadores) {
					for (CorrespondenciaResponsavel resp : responsaveis) {
						if (resp.getStatus().equals(TipoStatusResponsavel.PENDENTE.getCode()) || resp.getStatus().equals(TipoStatusResponsavel.REPROVADO.getCode()))
							return false;
					}
				}
			}
		}

		return allow;
	}

	public Boolean allowAssinar() {
		if (correspondencia == null)
			return false;

		final Correspondencia corresp = correspondencia;
		final Integer idUsuario = coreMBean.getUsuario().getId();
		// ENVIO_PROTOCOLO is not accepted here, unlike allowEncerrar, so a letter sent for
		// protocol can still be closed but not signed.
		Boolean allow = corresp.getStatus().equals(TipoStatusCorrespondencia.ANDAMENTO.getCode())
				|| corresp.getStatus().equals(TipoStatusCorrespondencia.REVISAO_RESPOSTA.getCode());

		if (allow) {

			if (corresp.getIdAreaResposta() == null && corresp.getIdUsuarioResposta() == null)
				return false;

			if (responsaveis != null && !responsaveis.isEmpty()) {
				for (CorrespondenciaResponsavel resp : responsaveis) {
					if (resp.getStatus().equals(TipoStatusResponsavel.PENDENTE.getCode()) || resp.getStatus().equals(TipoStatusResponsavel.REPROVADO.getCode()))
						return false;
				}
			}

			// Passing the status and pending checks does not grant signing; from here the user
			// must match one of the rules below.
			allow = false;
			if (!allow) {
				if (idUsuario.equals(corresp.getIdResponsavelArea()))
					allow = true;
			}

			if (corresp.getIdUsuarioResposta() != null) {
				if (!allow) {
					if (idUsuario.equals(corresp.getIdUsuarioResposta()))
						allow = true;
				}
			} else if (corresp.getIdAreaResposta() != null) {
				// usuariosAreaResposta must be loaded whenever a response area is set, or this
				// loop throws.
				for (UsuarioArea usrArea : usuariosAreaResposta) {
					if (idUsuario.equals(usrArea.getId().getIdUsuario())) {
						allow = true;
						break;
					}
				}
			}

			if (responsaveis != null) {
				for (CorrespondenciaResponsavel resp : responsaveis) {
					if (!allow) {
						if (resp.getIdResponsavel().equals(idUsuario)) {
							allow = true;
							break;
						}
					}
				}
			}

			// Last resort is a permission under parent module 40 whose description contains
			// "assinar", compared in lower case.
			if (!allow) {
				final Set<ModuloAcesso> modulos = segurancaService.findPermissoesByUsuario(idUsuario);
				for (ModuloAcesso modulo : modulos) {
					if (modulo.getIdModuloPai().equals(SegurancaMBean.ID_MODULO_CORRESPONDENCIAS) && modulo.getDescricao().toLowerCase().contains("assinar")) {
						allow = true;
						break;
					}
				}
			}
		}

		return allow;
	}

	public SelecaoAnexos getSelecaoAnexos() {
		return selecaoAnexos;
	}

	public SelecaoAnexos getSelecaoMinutas() {
		return selecaoMinutas;
	}

	public List<Anexo> getAnexosDownload() {
		final List<CorrespondenciaAnexo> adicionais = getAnexosAdicionais();
		// No attachments loaded gives an empty download list.
		if (adicionais == null)
			return new ArrayList<>();
		// Only attachments without a URL are offered for download, as link attachments have no
		// stored file.
		return SelecaoAnexos.baixaveis(adicionais.stream().filter(a -> a.getUrlAnexo() == null).toList(),
				CorrespondenciaAnexo::getAnexo);
	}

	public List<Anexo> getMinutasDownload() {
		return SelecaoAnexos.baixaveis(anexosResposta, CorrespondenciaAnexo::getAnexo);
	}

	public List<CorrespondenciaAnexo> getAnexosAdicionais() {
		// Returns null, not an empty list, while attachments are not loaded; callers must check.
		if (anexos == null)
			return null;

		final List<CorrespondenciaAnexo> adicionais = new ArrayList<>();
		for (CorrespondenciaAnexo anexo : anexos) {
			final String anexoId = anexo.getId().getKeyTxt();
			// Special attachments are matched by key text and shown in their own fields, so they
			// are skipped here.
			if ((anexoOficio != null && anexoId.equals(anexoOficio.getId().getKeyTxt()))
					|| (anexoDocto != null && anexoId.equals(anexoDocto.getId().getKeyTxt()))
					|| (anexoResposta != null && anexoId.equals(anexoResposta.getId().getKeyTxt()))
					|| (anexoProtocoloEntrada != null
							&& anexoId.equals(anexoProtocoloEntrada.getId().getKeyTxt()))
					|| (anexoEnvioProtocolo != null
							&& anexoId.equals(anexoEnvioProtocolo.getId().getKeyTxt()))
					|| (anexoEncerramento != null && anexoId.equals(anexoEncerramento.getId().getKeyTxt())))
				continue;
			// Reply, approver reply and signed letters tied to an approver belong to the approval
			// flow and are not listed as extra attachments.
			final String tipoAnexo = anexo.getTipoAnexo();
			if ((tipoAnexo.equals(TipoAnexoCorrespondencia.TIPO_CARTA_RESPOSTA.getCode())
					&& anexo.getIdResponsavel() != null)
					|| (tipoAnexo.equals(TipoAnexoCorrespondencia.TIPO_CARTA_RESPOSTA_RESPONSAVEL.getCode())
							&& anexo.getIdResponsavel() != null)
					|| (tipoAnexo.equals(TipoAnexoCorrespondencia.TIPO_CARTA_ASSINADA.getCode())
							&& anexo.getIdResponsavel() != null))
				continue;
			// Attachments already listed as protocol letters are also left out.
			if (anexoCartaProtocolo != null) {
				boolean flgFnd = false;
				for (CorrespondenciaAnexo anx : anexoCartaProtocolo) {
					if (anexoId.equals(anx.getId().getKeyTxt())) {
						flgFnd = true;
						break;
					}
				}
				if (flgFnd)
					continue;
			}
			adicionais.add(anexo);
		}

		return adicionais;
	}

	public void prepareAddPleito() {
		logger.debug("Preparando addPleito");
		filtroPleitos = null;
		pleitos = null;
	}

	public void prepareAddLicenca() {
		logger.debug("Preparando addLicença");
		filtroLicencas = null;
		licencas = null;
		licencasRel = new ArrayList<>();
		// Existing relations are read only once the letter has an id; for a new letter the list
		// stays empty.
		if (correspondencia.getId().getIdCorrespondencia() != null) {
			final List<CorrespondenciaRelacao> relacoes = correspondenciaService.findRelacoesByCorrespondencia(
					correspondencia.getId().getIdEmpresa(), correspondencia.getId().getIdCorrespondencia());
			if (relacoes != null) {
				for (CorrespondenciaRelacao rel : relacoes) {
					if (rel.getTipo().equals(TipoRelacaoCorrespondencia.LICENCAS.getSigla())) {
						licencasRel.add(rel);
					}
				}
			}
		}
	}

	public void prepareAddCondicionante() {
		logger.debug("Preparando addCondicionante");
		filtroCondicionantes = null;
		condicionantes = null;
		final List<CorrespondenciaRelacao> relacoes = correspondenciaService
				.findRelacoesByCorrespondencia(correspondencia.getId().getIdEmpresa(),
						correspondencia.getId().getIdCorrespondencia());
		condicionantesRel = new ArrayList<>();
		if (relacoes != null) {
			for (CorrespondenciaRelacao rel : relacoes) {
				// Only relations whose type matches the CONDICIONANTES sigla are kept.
				if (rel.getTipo().equals(TipoRelacaoCorrespondencia.CONDICIONANTES.getSigla())) {
					condicionantesRel.add(rel);
				}
			}
		}
	}

	public void handleSearchPleitos() {
		// Cleared first so that a failed search leaves no results from an earlier search.
		pleitos = null;
		logger.debug("Buscando pleitos...");
		try {
			pleitos = pleitoService.findPleitos(correspondencia.getId().getIdEmpresa(), filtroPleitos);
		} catch (BusinessException ejbExc) {
			addErrorMessage(null, "Erro buscando pleitos", ejbExc);
		}
	}

	public void handleSearchLicencas() {
		// Reset to an empty list before searching, so a failed search leaves no stale results.
		licencas = null;
		logger.debug("Buscando licenças...");
		List<Integer> emprs = new ArrayList<Integer>();
		licencas = new ArrayList<Licenca>();
		// Only companies of the logged-in user are searched.
		for (UsuarioEmpresa emp : coreMBean.getEmpresasUser()) {
			emprs.add(emp.getId().getIdEmpresa());
		}
		try {

			licencas = licencaService.findLicencas(emprs, filtroLicencas, null, null, null, null, null, null,
					null, null);

		} catch (BusinessException ejbExc) {
			// The detail shown is the message of the exception's cause, or of the exception itself
			// when it has no cause.
			addErrorMessage(null, "Erro buscando licenças", ejbExc);
		}
	}

	public void handleSearchCondicionantes() {
		condicionantes = null;
		logger.debug("Buscando condicionantes...");
		Integer idEmpresa = correspondencia.getId().getIdEmpresa();

		List<Integer> lics = new ArrayList<Integer>();
		condicionantes = new ArrayList<Condicionante>();

		// If there are no any associated licenses, show a message to the user
		List<CorrespondenciaRelacao> rels = correspondenciaService.findRelacoesByCorrespondencia(idEmpresa, correspondencia.getId().getIdCorrespondencia());
		for (CorrespondenciaRelacao rel : rels) {
			if (rel.getIdLicenca() != null) {
				lics.add(rel.getIdLicenca());
			}
		}
		// The search still runs with the empty licence list after the warning.
		if (lics.size() == 0) { 
			addErrorMessage(null, "Condicionantes", "Associe a correspondência a uma licença para poder buscar uma condicionante.");
		}

		try {
			condicionantes = licencaService.findCondicionantesByLicenca(idEmpresa, lics, filtroCondicionantes);
		} catch (BusinessException ejbExc) {
			addErrorMessage(null, "Erro buscando condicionantes", ejbExc);
		}
	}

	public void handleSearchRelacoes() {
		// Rebuilt on every search. After an exception it keeps whatever was added before the
		// failure.
		relacoesData = new ArrayList<>();
		logger.debug("Buscando relações entre documentos...");
		List<Integer> emprs = new ArrayList<Integer>();
		emprs.add(correspondencia.getId().getIdEmpresa());

		try {
			List<Licenca> licencas = licencaService.findLicencas(emprs, filtroRelacoes, null, null, null, null, null, null, null, null);
			for (Licenca lic : licencas) {
				CorrespondenciaRelacao relItem = new CorrespondenciaRelacao(lic);
				relItem.getId().setIdCorrespondencia(correspondencia.getId().getIdCorrespondencia());
				relacoesData.add(relItem);
			}

			List<Demanda> demandas = demandaService.findDemandas(emprs, filtroRelacoes, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, true);
			for (Demanda dem : demandas) {
				CorrespondenciaRelacao relItem = new CorrespondenciaRelacao(dem);
				relItem.getId().setIdCorrespondencia(correspondencia.getId().getIdCorrespondencia());
				relacoesData.add(relItem);
			}
			
            // Results for a demand already related to this correspondence are dropped, so a demand
            // is not offered twice.
            Set<Integer> idsDemanda = relacoes.stream().map(CorrespondenciaRelacao::getIdDemanda).collect(Collectors.toSet());
            relacoesData.removeIf(relacaoData -> relacaoData.getIdDemanda() != null && idsDemanda.contains(relacaoData.getIdDemanda()));

		} catch (BusinessException ejbExc) {
			addErrorMessage(null, "Buscando relações", ejbExc);
		}

	}

	public void handleSearchUsuarios() {

		logger.debug("Buscando usuários...");

		if (usuarios == null) {
			usuarios = new ArrayList<Usuario>();
		}
		usuarios.clear();

		// Without the per-area cache the user list stays empty.
		if (responsaveisAreaCache != null) {

					if(areasSelecionadas != null) {
						for(Integer itemArea : areasSelecionadas) {
							List<Usuario> responsaveisLst = responsaveisAreaCache.get(itemArea);
							if (responsaveisLst != null) {
								for (Usuario usr : responsaveisLst) {
									// A user in several selected areas is listed once. A null
									// filter keeps everyone. Otherwise the match is a
									// case-insensitive substring, so "ana" matches "MARIANA" and
									// "" matches all.
									if(!usuarios.contains(usr) && filtroUsuarios == null) {
										usuarios.add(usr);
									} else if (!usuarios.contains(usr) && usr.getNome().toUpperCase().indexOf(filtroUsuarios.toUpperCase()) != -1) {
										usuarios.add(usr);
									}
								}
							}
						}
					}

					// Users with a null name compare equal to any other user.
					Collections.sort(usuarios, new Comparator<Usuario>() {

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

	public void savePleito() {
		logger.debug("Salvando Pleito à correspondência");
		// Nothing happens when no pleito is chosen.
		if (pleito == null) {
			return;
		}
		try {
			// Local state and the shown pleito change only when the service reports success.
			if (correspondenciaService.savePleito(correspondencia.getId().getIdEmpresa(),
					correspondencia.getId().getIdCorrespondencia(),
					pleito.getId().getIdPleito(), coreMBean.getUsuario().getId())) {
				correspondencia.setIdPleito(pleito.getId().getIdPleito());
				lovPleito = new KeyValue(pleito.getId().getIdPleito(), pleito.getDescricao());
				addInfoMessage(null, "Pleito", String.format("Pleito '%d' associado à correspondência.", pleito.getId().getIdPleito()));
			}
		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Erro pleito", bizExc);
		}
	}

	/**
	 * First step of a two-step removal: the chosen minuta is kept until removeMinuta runs.
	 */
	public void prepareRemoveMinuta(CorrespondenciaAnexo minuta) {
		minutaToDelete = minuta;
	}

	public void removeMinuta() {
		CorrespondenciaAnexo minuta = minutaToDelete;
		logger.debug("Executando removeMinuta...");

		if (!hasAuthorization(coreMBean, "Remover Anexo correspondência", tipoClasseCorresp, false)) {
			return;
		}

		// The current answer minuta is never removed here. Only the "RSP" branch of
		// removeAnexoOficio removes it, because that branch also resets approval.
		if (anexoResposta != null) {
			if (anexoResposta.getId() != null && anexoResposta.getId().equals(minuta.getId())) {
				return;
			}
		}

		try {

			correspondenciaService.removeAnexo(correspondencia.getId().getIdCorrespondencia(),
					correspondencia.getId().getIdEmpresa(),
					minuta.getId().getSequencia(), coreMBean.getUsuario().getId(), getIPExterno());

			correspondenciaService.criarHistorico(correspondencia.getId().getIdEmpresa(),
					correspondencia.getId().getIdCorrespondencia(), "Anexo Minuta excluído", null, coreMBean.getUsuario().getId());
			fillHistoricos();

			anexos = correspondenciaService.findAnexos(correspondencia.getId().getIdCorrespondencia(),
					correspondencia.getId().getIdEmpresa());
			initAnexos();

			addFlashMessage("growl", "Removendo Anexo", "Anexo removido com sucesso.");

		} catch (BusinessException bizExc) {
			logger.error("EJBExc", bizExc);
			addErrorMessage(null, "Erro removendo anexo", bizExc);
		}
	}

	public void removeAnexoOficio() {
		logger.debug("Executando removeAnexo...");
		Map<String, String> params = getFacesCtx().getExternalContext().getRequestParameterMap();
		String tipoAnexo = null;

		// The attachment type comes from the "tipoAnexo" request parameter.
		if (params.containsKey("tipoAnexo")) {
			tipoAnexo = params.get("tipoAnexo");
		}

		if (!hasAuthorization(coreMBean, "Remover Anexo correspondência", tipoClasseCorresp, false)) {
			return;
		}

		try {

			if (tipoAnexo.equals(TipoAnexoCorrespondencia.TIPO_OFICIO.getCode())) {
				correspondenciaService.removeAnexo(correspondencia.getId().getIdCorrespondencia(),
						correspondencia.getId().getIdEmpresa(),
						anexoOficio.getId().getSequencia(), coreMBean.getUsuario().getId(), getIPExterno());

				correspondenciaService.criarHistorico(correspondencia.getId().getIdEmpresa(),
						correspondencia.getId().getIdCorrespondencia(), "Anexo Ofício excluído", null, coreMBean.getUsuario().getId());

				anexoOficio = null;
			} else if(tipoAnexo.equals(TipoAnexoCorrespondencia.TIPO_DOCUMENTO.getCode())) {
				correspondenciaService.removeAnexo(correspondencia.getId().getIdCorrespondencia(),
						correspondencia.getId().getIdEmpresa(),
						anexoDocto.getId().getSequencia(), coreMBean.getUsuario().getId(), getIPExterno());

				correspondenciaService.criarHistorico(correspondencia.getId().getIdEmpresa(),
						correspondencia.getId().getIdCorrespondencia(), "Anexo Documento excluído", null, coreMBean.getUsuario().getId());

				anexoDocto = null;
			} else if(tipoAnexo.equals(TipoAnexoCorrespondencia.TIPO_CARTA_RESPOSTA.getCode())) {

				// Responsible users are reset before the minuta is removed. The minuta is removed
				// before approval returns to AGUARDANDO_MINUTA with no letter approver.
				resetResponsaveisOnMinutaDeleted();

				correspondenciaService.removeAnexo(correspondencia.getId().getIdCorrespondencia(),
						correspondencia.getId().getIdEmpresa(),
						anexoResposta.getId().getSequencia(), coreMBean.getUsuario().getId(), getIPExterno());

				// Without a minuta the letter waits for a new one, so its approver and approval
				// state are cleared.
				correspondencia.setStatusAprovacao(TipoAprovacaoCorrespondencia.AGUARDANDO_MINUTA.getCode());
				correspondencia.setIdRespAprovacaoCarta(null);
				correspondencia.setResponsavelAprovacaoCarta(null);

				correspondenciaService.criarHistorico(correspondencia.getId().getIdEmpresa(),
						correspondencia.getId().getIdCorrespondencia(), "Anexo Minuta excluído", null, coreMBean.getUsuario().getId());

				anexoResposta = null;
			} else if(tipoAnexo.equals(TipoAnexoCorrespondencia.TIPO_CARTA_PROTOCOLO.getCode())) {

				if (anexoProtocoloExclusao != null) {

					CorrespondenciaAnexo anx = anexoProtocoloExclusao;

					correspondenciaService.removeAnexo(
							anx.getId().getIdCorrespondencia(),
							anx.getId().getIdEmpresa(),
							anx.getId().getSequencia(), coreMBean.getUsuario().getId(), getIPExterno());

					correspondenciaService.criarHistorico(correspondencia.getId().getIdEmpresa(),
							correspondencia.getId().getIdCorrespondencia(),
							String.format("Carta Protocolo '%s' excluída", anx.getAnexo().getNome()), null, coreMBean.getUsuario().getId());	

					// Remove the deleted Anexo from list
					int idxCpt = -1;
					// The index advances before the sequence check, so on a match it holds that
					// item's position and the loop stops there.
					for (CorrespondenciaAnexo anxCpt : anexoCartaProtocolo) {
						idxCpt++;
						if (anxCpt.getId().getSequencia().equals(anx.getId().getSequencia())) {
							break;
						}
					}
					// The deleted letter is dropped from the in-memory list, so the page no longer
					// lists it before the attachments are reloaded.
					if (idxCpt != -1) {
						anexoCartaProtocolo.remove(idxCpt);
					}

				} else {

					// With no single letter chosen, every listed letter is re-read by sequence and
					// only those still stored are removed and logged. The list is then cleared
					// whatever was found.
					for (CorrespondenciaAnexo anx : anexoCartaProtocolo) {

						CorrespondenciaAnexo anxCpt = correspondenciaService.getAnexoBySeq(
								correspondencia.getId().getIdCorrespondencia(),
								correspondencia.getId().getIdEmpresa(),
								anx.getId().getSequencia());
						if (anxCpt != null) {
							correspondenciaService.removeAnexo(anx.getId().getIdCorrespondencia(),
									anx.getId().getIdEmpresa(),
									anx.getId().getSequencia(), coreMBean.getUsuario().getId(), getIPExterno());
							correspondenciaService.criarHistorico(correspondencia.getId().getIdEmpresa(),
									correspondencia.getId().getIdCorrespondencia(), 
									String.format("Carta Protocolo '%s' excluída", anxCpt.getAnexo().getNome()), null, coreMBean.getUsuario().getId());
						}
					}
					anexoCartaProtocolo.clear();
				}
			} else if (tipoAnexo.equals(TipoAnexoCorrespondencia.TIPO_CARTA_ASSINADA.getCode())) {

				if (anexoRespostaAssinada != null) {

					correspondenciaService.removeAnexo(correspondencia.getId().getIdCorrespondencia(),
							correspondencia.getId().getIdEmpresa(),
							anexoRespostaAssinada.getId().getSequencia(), coreMBean.getUsuario().getId(), getIPExterno());

					correspondenciaService.criarHistorico(correspondencia.getId().getIdEmpresa(),
							correspondencia.getId().getIdCorrespondencia(), "Minuta assinada excluída", null, coreMBean.getUsuario().getId());

					anexoRespostaAssinada = null;

				}
			} else if(tipoAnexo.equals(TipoAnexoCorrespondencia.TIPO_PROTOCOLO_ENTRADA.getCode())) {

				correspondenciaService.removeAnexo(correspondencia.getId().getIdCorrespondencia(),
						correspondencia.getId().getIdEmpresa(),
						anexoProtocoloEntrada.getId().getSequencia(), coreMBean.getUsuario().getId(), getIPExterno());

				correspondenciaService.criarHistorico(correspondencia.getId().getIdEmpresa(),
						correspondencia.getId().getIdCorrespondencia(), "Anexo Protocolo entrada excluído", null, coreMBean.getUsuario().getId());

				anexoProtocoloEntrada = null;
			} else if (tipoAnexo.equals(TipoAnexoCorrespondencia.TIPO_ENVIO_PROTOCOLO.getCode())){

				correspondenciaService.removeAnexo(correspondencia.getId().getIdCorrespondencia(),
						correspondencia.getId().getIdEmpresa() ,
						anexoEnvioProtocolo.getId().getSequencia(), coreMBean.getUsuario().getId(), getIPExterno());

				correspondenciaService.criarHistorico(correspondencia.getId().getIdEmpresa(),
						correspondencia.getId().getIdCorrespondencia(), "Anexo Envio Protocolo excluído", null, coreMBean.getUsuario().getId());

				anexoEnvioProtocolo = null;
			}else if (tipoAnexo.equals(TipoAnexoCorrespondencia.TIPO_ENCERRAMENTO.getCode())){

				correspondenciaService.removeAnexo(correspondencia.getId().getIdCorrespondencia(),
						correspondencia.getId().getIdEmpresa() ,
						anexoEncerramento.getId().getSequencia(), coreMBean.getUsuario().getId(), getIPExterno());

				correspondenciaService.criarHistorico(correspondencia.getId().getIdEmpresa(),
						correspondencia.getId().getIdCorrespondencia(), "Anexo Encerramento", null, coreMBean.getUsuario().getId());

				anexoEncerramento = null;
			}

			// Runs after whichever type was removed: a pending signature attachment is always
			// removed as well.
			if(anexoAssinatura != null) {

				correspondenciaService.removeAnexo(correspondencia.getId().getIdCorrespondencia(),
						correspondencia.getId().getIdEmpresa() ,
						anexoAssinatura.getId().getSequencia(), coreMBean.getUsuario().getId(), getIPExterno());

				correspondenciaService.criarHistorico(correspondencia.getId().getIdEmpresa(),
						correspondencia.getId().getIdCorrespondencia(), "Minuta assinada excluída", null, coreMBean.getUsuario().getId());

				anexoAssinatura = null;
			}
				
			// History and attachments are reloaded from the service, so the page shows the stored
			// state.
			fillHistoricos();

			anexos = correspondenciaService.findAnexos(correspondencia.getId().getIdCorrespondencia(),
					correspondencia.getId().getIdEmpresa());
			initAnexos();

			addFlashMessage("growl", "Removendo Anexo", "Anexo removido com sucesso.");

		} catch (BusinessException bizExc) {
			logger.error("EJBExc", bizExc);
			addErrorMessage(null, "Erro removendo anexo", bizExc);
		}
	}

	/**
	 * A user assigned directly takes precedence over the area. Area members are checked only when
	 * no user is set. With neither set the answer is false.
	 */
	public Boolean isResponsavelResposta(){
		Boolean aprovar = false;
		Integer idUsuario = coreMBean.getUsuario().getId();

		if(correspondencia.getIdUsuarioResposta()!= null) {
			if (correspondencia.getIdUsuarioResposta().equals(idUsuario)){
				aprovar = true;
			}
		} else if(correspondencia.getIdAreaResposta()!= null) {
			for(UsuarioArea usrArea : usuariosAreaResposta) {
				if (usrArea.getId().getIdUsuario().equals(idUsuario)) {
					aprovar = true;
					break;
				}
			}
		}
		return aprovar;
	}

	/**
	 * Returns the receipt date plus the given days: 10 gives receipt plus 10 calendar days, and
	 * null counts as 0. Null when there is no correspondence or no receipt date.
	 */
	public LocalDate getPrevisaoResponsavel(Integer diasPrevisao) {

		if (correspondencia == null) {
			return null;
		}

		if (diasPrevisao == null) {
			diasPrevisao = 0;
		}

		if (correspondencia.getDatRecebimento() == null) {
			return null;
		}

		java.time.LocalDate datRecebimento = correspondencia.getDatRecebimento();

		return datRecebimento.plusDays(diasPrevisao);
	}

	
	/**
	 * A correspondence with no priority is described as BAIXA.
	 */
	public String getPrioridadeDesc() {
		
		if (correspondencia==null) { 
			return null;
		}
		
		Integer priorid = correspondencia.getPrioridade();
		
		if(priorid == null) {
			return TipoPrioridadeCorrespondencia.getDescription(TipoPrioridadeCorrespondencia.BAIXA.getCode());
		}
			
		return TipoPrioridadeCorrespondencia.getDescription(priorid);
	}

	/**
	 * True as soon as one responsible user has approved. Both this and isReprovado can be true
	 * together.
	 */
	public Boolean isAprovado() {

		Boolean aprovacao = false;

		if (responsaveis == null) {
			return aprovacao;
		}

		for (CorrespondenciaResponsavel resp : responsaveis) {
			if (resp.getStatus().equals(TipoStatusResponsavel.APROVADO.getCode())) {
				aprovacao = true;
				break;
			}
		}

		return aprovacao;
	}

	/**
	 * True as soon as one responsible user has rejected.
	 */
	public Boolean isReprovado() {

		Boolean reprovado = false;

		if (responsaveis == null) {
			return reprovado;
		}

		for (CorrespondenciaResponsavel resp : responsaveis) {
			if (resp.getStatus().equals(TipoStatusResponsavel.REPROVADO.getCode())) {
				reprovado = true;
				break;
			}
		}

		return reprovado;
	}

	/**
	 * Closed means the status is not protocolled, protocolled or closed. False when there is no
	 * correspondence.
	 */
	public Boolean isEncerrada() {
		return correspondencia != null &&
				(getCorrespondencia().getStatus().equals(TipoStatusCorrespondencia.NAO_PROTOCOLADO.getCode()) ||
				getCorrespondencia().getStatus().equals(TipoStatusCorrespondencia.PROTOCOLADO.getCode()) ||
				getCorrespondencia().getStatus().equals(TipoStatusCorrespondencia.ENCERRADO.getCode()));
	}

    /**
     * Needs a user, selected areas, or both. With a user, the area saved is one of the selected
     * areas whose cached responsible list contains that user; with no user, it is the first
     * selected area.
     */
    public void saveResponsavelResposta() {
        if (usuario == null && areasSelecionadas == null) {
            addErrorMessage("msgResponsavel", "Responsável", "Responsável pela resposta não informado.");
            return;
        }
        logger.debug("Salvando Responsável da Resposta...");
        try {
            Integer idArea = null;
            Integer idResponsavel = null;
            if (usuario != null)
                idResponsavel = usuario.getId();
            if (areasSelecionadas != null) {
                if (usuario != null)
                    for (Integer itemArea : areasSelecionadas) {
                        List<Usuario> responsaveisLst = this.responsaveisAreaCache.get(itemArea);
                        if (responsaveisLst != null) {
                            for (Usuario usr : responsaveisLst) {
                                if (usr.getId().equals(idResponsavel)) {
                                    idArea = itemArea;
                                    break;
                                }
                            }
                        }
                    }
                else
                    idArea = areasSelecionadas.get(0);
            }
            // Local fields change only when the service reports success, so the screen never shows
            // an unsaved responsible.
            if (correspondenciaService.saveResponsavelResposta(correspondencia.getId().getIdEmpresa(), correspondencia.getId().getIdCorrespondencia(), idArea, idResponsavel, coreMBean.getUsuario().getId())) {
                correspondencia.setIdAreaResposta(idArea);
                correspondencia.setIdUsuarioResposta(idResponsavel);
                montarLovResponsavelResposta();
                // Reply-letter attachments carry the same area and responsible as the
                // correspondence, so they are updated together.
                if (anexos != null) {
                    for (CorrespondenciaAnexo anexo : anexos) {
                        if (TipoAnexoCorrespondencia.TIPO_CARTA_RESPOSTA.getCode().equals(anexo.getTipoAnexo())) {
                            anexo.setIdAreaResposta(idArea);
                            anexo.setIdResponsavel(idResponsavel);
                        }
                    }
                }
                refreshAposTrocaResponsavel();
            }
        } catch (BusinessException ejbExc) {
            logger.error("BizExc", ejbExc);
            addErrorMessage("msgResponsavel", "Responsável resposta", ejbExc);
        }
    }

    /**
     * Starts from the administrator flag. The class permission, being the reply user, or belonging
     * to the reply area (checked only when no reply user is set) grants the right.
     */
    public Boolean isAprovadorAdd() {
        if (anexoResposta == null)
            return false;
        Boolean aprovador = this.perfilAdministrador;
        Integer idUsuario = coreMBean.getUsuario().getId();
        if (coreMBean.hasPermissaoAcessoClasse("Aprovadores - Incluir aprovador", tipoClasseCorresp))
            aprovador = true;
        if (correspondencia.getIdUsuarioResposta() != null) {
            if (idUsuario.equals(correspondencia.getIdUsuarioResposta()))
                aprovador = true;
        } else if (correspondencia.getIdAreaResposta() != null) {
            // usuariosAreaResposta must be loaded whenever idAreaResposta is set, or this loop
            // throws.
            for (UsuarioArea usrArea : usuariosAreaResposta) {
                if (usrArea.getId().getIdUsuario().equals(idUsuario)) {
                    aprovador = true;
                    break;
                }
            }
        }
        // This check runs last, so any rejected responsible denies the right even to
        // administrators.
        if (responsaveis != null) {
            for (CorrespondenciaResponsavel resp : responsaveis) {
                if (resp.getStatus().equals(TipoStatusResponsavel.REPROVADO.getCode())) {
                    aprovador = false;
                    break;
                }
            }
        }
        return aprovador;
    }

    /**
     * Same rule as isAprovadorAdd without the reply user or area grants: a single rejected
     * responsible always denies removal.
     */
    public Boolean isAprovadorRemove() {
        if (anexoResposta == null)
            return false;
        Boolean reprovador = this.perfilAdministrador;
        if (coreMBean.hasPermissaoAcessoClasse("Aprovadores - Remover aprovador", tipoClasseCorresp))
            reprovador = true;
        if (responsaveis != null) {
            for (CorrespondenciaResponsavel resp : responsaveis) {
                if (resp.getStatus().equals(TipoStatusResponsavel.REPROVADO.getCode())) {
                    reprovador = false;
                    break;
                }
            }
        }
        return reprovador;
    }

    /**
     * Sectors with no category match every category, and the comparison ignores case. The first
     * match becomes the selected sector. With no match, idSetor keeps its previous value.
     */
    public void handleSelectCategoria() {
        setores = new ArrayList<>();
        if (categoria == null)
            return;
        logger.debug("Iniciando handleSelectCategoria({})...", categoria);
        if (setoresCache != null && !setoresCache.isEmpty()) {
            for (SetorEntidade setor : setoresCache) {
                if (setor.getCategoria() == null || setor.getCategoria().toUpperCase().equals(categoria.toUpperCase())) {
                    setores.add(setor);
                }
            }
        }
        if (setores.size() > 0) {
            correspondencia.setIdSetor(setores.get(0).getId());
            handleSelectSetor();
        }
    }

    /**
     * The type handler runs only when the class has at least one top-level type.
     */
    public void handleSelectClasse() {
        logger.debug("Iniciando handleSelectClasse...");
        internalHandleSelectClasse();
        if (!tiposCorrespondencia.isEmpty()) {
            handleSelectTipoCorresp();
        }
    }

    /**
     * Keeps only top-level types (no parent) of the chosen class, ignoring case.
     * tiposCorrespondenciaCache must be loaded before a class is chosen.
     */
    public void internalHandleSelectClasse() {
        tiposCorrespondencia = new ArrayList<>();
        if (tipoClasseCorresp == null)
            return;
        for (TipoDocumento tip : tiposCorrespondenciaCache) {
            if (tip.getClasse().toUpperCase().equals(tipoClasseCorresp.toUpperCase())) {
                if (tip.getIdTipoDocumentoPai() == null) {
                    tiposCorrespondencia.add(tip);
                }
            }
        }
    }

    /**
     * Resets the copy-recipient dialog: clears earlier selections and rebuilds the area list from
     * the company's user-area links.
     */
    public void prepareDestinatario() {
        destinatario = new CorrespondenciaDestinatario();
        destinatario.getId().setIdEmpresa(correspondencia.getId().getIdEmpresa());
        destinatario.getId().setIdCorrespondencia(correspondencia.getId().getIdCorrespondencia());
        filtroUsuarios = null;
        if (areasSelecionadas != null)
            areasSelecionadas.clear();
        if (responsaveisSelecionados != null)
            responsaveisSelecionados.clear();
        usuarios = new ArrayList<>();
        try {
            List<UsuarioArea> areasResponsaveisCache = new ArrayList<>();
            areasResponsaveis = new ArrayList<>();
            areasResponsaveisCache = segurancaService.findUsuariosAreaByEmpresa(correspondencia.getId().getIdEmpresa(), null, null, false);
            for (UsuarioArea uArea : areasResponsaveisCache) {
                // One link exists per user and area, so contains() keeps each area once; this
                // relies on EmpresaArea equality.
                if (!areasResponsaveis.contains(uArea.getArea())) {
                    areasResponsaveis.add(uArea.getArea());
                }
            }
            responsaveisAreaCache = cadastroService.findResponsaveisArea(correspondencia.getId().getIdEmpresa());
            usuariosCache = segurancaService.findUsuarios(null, false);
            // Areas are ordered by sigla, then by description when siglas are equal.
            areasResponsaveis.sort(new Comparator<EmpresaArea>() {

                @Override
                public int compare(EmpresaArea o1, EmpresaArea o2) {
                    if (o1 == null || o2 == null)
                        return -100;
                    if (o1.getSigla() == null || o2.getSigla() == null)
                        return -200;
                    int idx = o1.getSigla().compareTo(o2.getSigla());
                    if (idx == 0) {
                        return o1.getDescricao().compareTo(o2.getDescricao());
                    } else
                        return idx;
                }
            });

        } catch (BusinessException bizExc) {
            logger.error("bizExc", bizExc);
            addErrorMessage(null, "Usuários", bizExc);
        }
    }

    public void saveDestinatario() {
        logger.debug("Salvando destinatário...");
        try {
            // When areas are selected but no user is picked, every user currently listed is taken.
            // Both selection lists must be non-null here.
            if (areasSelecionadas.size() > 0) {
                if (responsaveisSelecionados.size() == 0) {
                    for (Usuario usu : usuarios) {
                        responsaveisSelecionados.add(usu);
                    }
                }
            }
            // Busca todos (CORRESPONDENCIA_DESTINATARIOS)
            Integer idEmpresa = correspondencia.getId().getIdEmpresa();
            Integer idCorresp = correspondencia.getId().getIdCorrespondencia();
            List<CorrespondenciaDestinatario> destDB = correspondenciaService.findDestinatarios(idEmpresa, idCorresp);
            // toMap throws IllegalStateException if two stored recipients share an idUsuario.
            Map<Integer, CorrespondenciaDestinatario> destMapDB = destDB.stream().collect(Collectors.toMap(CorrespondenciaDestinatario::getIdUsuario, Function.identity()));
            // Users who are already recipients are skipped, so saving the same selection twice
            // adds no duplicates.
            for (Usuario usu : responsaveisSelecionados) {
                if (!destMapDB.containsKey(usu.getId())) {
                    this.destinatario = new CorrespondenciaDestinatario();
                    this.destinatario.getId().setIdEmpresa(idEmpresa);
                    this.destinatario.getId().setIdCorrespondencia(idCorresp);
                    this.destinatario.setTipo(2);
                    this.destinatario.setIdUsuario(usu.getId());
                    this.destinatario.setUsuario(usu);
                    correspondenciaService.saveDestinatario(this.destinatario, coreMBean.getUsuario().getId());
                }
            }
            addFlashMessage("growl", "Sucesso!", "Usuários em cópia adicionados com sucesso");
            StringBuilder eventoTxt = new StringBuilder();
            eventoTxt.append(correspondencia.getId().getIdCorrespondencia());
            Empresa empresa = coreService.getEmpresaById(correspondencia.getId().getIdEmpresa());
            eventoTxt.append(" - ").append(empresa.getSigla());
            if (correspondencia.getNroDocumento() != null)
                eventoTxt.append(" - ").append(correspondencia.getNroDocumento());
            eventoTxt.append(" - ").append(correspondencia.getAssunto());
            ArrayList<Integer> toIds = new ArrayList<>();
            if (correspondencia.getIdResponsavelArea() != null)
                toIds.add(correspondencia.getIdResponsavelArea());
            if (correspondencia.getIdUsuarioResposta() != null) {
                toIds.add(correspondencia.getIdUsuarioResposta());
            } else if (correspondencia.getIdAreaResposta() != null) {
                for (UsuarioArea usrArea : usuariosAreaResposta) {
                    toIds.add(usrArea.getId().getIdUsuario());
                }
            }
            Integer idUser = coreMBean.getUsuario().getId();
            boolean useCacheMail = true;
        } catch (BusinessException bizExc) {
            logger.error("bizExc", bizExc);
            addErrorMessage(null, "Destinatários", bizExc);
        }
        // Runs after failures too, so the recipient list is reloaded from the service either way.
        initDestinatarios();
    }

    public void removeDestinatario() {
        // destinatariosSelecionados must be non-null. An empty selection stops here with a
        // message.
        if (destinatariosSelecionados.size() == 0) {
            addErrorMessage("growl", "Erro removendo", "Nenhum destinatário selecionado.");
            return;
        }
        try {
            if (destinatariosSelecionados.size() > 0) {
                for (CorrespondenciaDestinatario destUsu : destinatariosSelecionados) {
                    // Each recipient is removed by its sequence within the correspondence.
                    correspondenciaService.removeDestinatario(correspondencia.getId().getIdEmpresa(), correspondencia.getId().getIdCorrespondencia(), destUsu.getId().getSequencia());
                }
            }
            destinatariosSelecionados.clear();
            addFlashMessage("growl", "Sucesso!", "Usuário(s) em cópia(s) removidos com sucesso");
            StringBuilder eventoTxt = new StringBuilder();
            eventoTxt.append(correspondencia.getId().getIdCorrespondencia());
            Empresa empresa = coreService.getEmpresaById(correspondencia.getId().getIdEmpresa());
            eventoTxt.append(" - ").append(empresa.getSigla());
            if (correspondencia.getNroDocumento() != null)
                eventoTxt.append(" - ").append(correspondencia.getNroDocumento());
            eventoTxt.append(" - ").append(correspondencia.getAssunto());
            ArrayList<Integer> toIds = new ArrayList<>();
            if (correspondencia.getIdResponsavelArea() != null)
                toIds.add(correspondencia.getIdResponsavelArea());
            if (correspondencia.getIdUsuarioResposta() != null) {
                toIds.add(correspondencia.getIdUsuarioResposta());
            } else if (correspondencia.getIdAreaResposta() != null) {
                for (UsuarioArea usrArea : usuariosAreaResposta) {
                    toIds.add(usrArea.getId().getIdUsuario());
                }
            }
            Integer idUser = coreMBean.getUsuario().getId();
            boolean useCacheMail = true;
            refreshView();
        } catch (BusinessException bizExc) {
            logger.error("bizExc", bizExc);
            addErrorMessage(null, "Destinatários", bizExc);
        }
    }

    public void removeEntidade() {
        if (selecaoEntidade == null)
            return;
        if (selecaoEntidade == 2) {
            lovEntidade2 = null;
            entidade2 = null;
            correspondencia.setIdEntidade2(null);
        } else if (selecaoEntidade == 3) {
            lovEntidade3 = null;
            entidade3 = null;
            correspondencia.setIdEntidade3(null);
        } else if (selecaoEntidade == 4) {
            lovEntidade4 = null;
            entidade4 = null;
            correspondencia.setIdEntidade4(null);
        }
        // Recounted from what is still set, with a base of 1, so the value stays between 1 and 4.
        // For example, with entities 2 and 4 set and 3 just removed, the count is 3.
        entidadesAdicionais = 1;
        if (correspondencia.getIdEntidade2() != null)
            entidadesAdicionais++;
        if (correspondencia.getIdEntidade3() != null)
            entidadesAdicionais++;
        if (correspondencia.getIdEntidade4() != null)
            entidadesAdicionais++;
    }

    public void prepareAddEntidade(Integer entidadeIdx) {
        if (entidadeIdx == null)
            entidadeIdx = 1;
        logger.debug("Preparando addEntidade {}", entidadeIdx);
        filtroEntidades = null;
        entidades = null;
        selecaoEntidade = entidadeIdx;
    }

    public void handleSearchEntidades() {
        // Queries only when the filter text differs from the previous search. The first call
        // always queries, because debouceFilter starts as null.
        if (debouceFilter == null || !debouceFilter.equals(filtroEntidades)) {
            logger.debug("Iterando entidades, via cache...");
            debouceFilter = filtroEntidades;
            // A correspondence that has no company yet falls back to the bean's idEmpresa.
            Integer idEmpresa = null;
            if (correspondencia.getId().getIdEmpresa() != null)
                idEmpresa = correspondencia.getId().getIdEmpresa();
            else
                idEmpresa = this.idEmpresa;
            entidades = cadastroService.findEntidadesByEmpresa(idEmpresa, filtroEntidades);
        }
    }

    /**
     * Applies the entity's default sector. The category is taken from that sector's sigla, so the
     * sector list is filtered to match.
     */
    private void handleAddEntidade() {
        logger.debug("handleAddEntidade...");
        if (correspondencia.getEntidade() == null)
            return;
        Entidade entidade = correspondencia.getEntidade();
        if (entidade.getIdSetorPadrao() != null) {
            // Set before the lookup, so the default sector is kept even if the lookup fails or
            // finds nothing.
            correspondencia.setIdSetor(entidade.getIdSetorPadrao());
            try {
                SetorEntidade setor = cadastroService.getSetorEntidade(entidade.getIdSetorPadrao());
                if (setor != null) {
                    categoria = setor.getSigla();
                    handleSelectCategoria();
                    handleSelectSetor();
                    // Applied after the category and sector handlers have run.
                    if (setor.getIdResponsavelPadrao() != null)
                        correspondencia.setIdResponsavelSetor(setor.getIdResponsavelPadrao());
                }
            } catch (BusinessException bizExc) {
                logger.error("BizExc", bizExc);
                addErrorMessage(null, "Erro buscando SetorEntidade", bizExc);
                return;
            }
        }
    }

    /**
     * Caps at 4 extra entity slots; repeated clicks past that have no effect.
     */
    public void prepareAddEntidadeAdicional() {
        logger.debug("prepareAddEntidadeAdicional...");
        entidadesAdicionais++;
        if (entidadesAdicionais > 4)
            entidadesAdicionais = 4;
    }

    /**
     * Never drops below 1, because the first slot always stays.
     */
    public void handleRemoveEntidadeAdicional() {
        logger.debug("handleRemoveEntidadeAdicional...");
        entidadesAdicionais--;
        if (entidadesAdicionais < 1)
            entidadesAdicionais = 1;
    }

    // Quebra o formato em variáveis "{...}" e caracteres avulsos.
    private List<String> processaFormato(String formato) {
        if (formato == null || formato.isEmpty())
            return null;
        List<String> vars = new ArrayList<String>();
        for (int i = 0; i < formato.length(); i++) {
            char item = formato.charAt(i);
            if (item == '{') {
                StringBuilder variavel = new StringBuilder();
                variavel.append(item);
                // Everything up to the first '}' forms one token, including any inner '{'.
                while (item != '}') {
                    i++;
                    if (i >= formato.length()) {
                        vars.add(variavel.toString());
                        break;
                    }
                    item = formato.charAt(i);
                    variavel.append(item);
                }
                if (item == '}') {
                    vars.add(variavel.toString());
                }
            } else {
                vars.add(String.valueOf(item));
            }
        }
        return vars;
    }

    /**
     * Builds a preview of a numbering format from sample values, using the current date. Unknown
     * variables and plain characters are copied unchanged.
     */
    public String getExemplo(String formato) {
        if (formato == null || formato.isEmpty())
            return null;
        // Used only when no areas are loaded.
        String areaTeste = "GAC";
        if (areas != null && !areas.isEmpty())
            areaTeste = areas.get(0).getSigla();
        Calendar calData = Calendar.getInstance();
        StringBuilder sample = new StringBuilder();
        List<String> vars = processaFormato(formato);
        for (String var : vars) {
            if (var.equals("{SIGLA_EMPRESA}")) {
                sample.append(coreMBean.getEmpresaUser().getEmpresa().getSigla());
            } else if (var.equals("{SIGLA_AREA}")) {
                sample.append(areaTeste);
            } else if (var.equals("{ANO_2}")) {
                sample.append(String.format("%02d", calData.get(Calendar.YEAR) % 100));
            } else if (var.equals("{ANO}") || var.equals("{ANO_4}")) {
                sample.append(calData.get(Calendar.YEAR));
            } else if (var.equals("{MES}")) {
                // Calendar months start at 0, hence the +1. Month and day are not zero-padded, so
                // March 5 shows as "3" and "5".
                sample.append(calData.get(Calendar.MONTH) + 1);
            } else if (var.equals("{DIA}")) {
                sample.append(calData.get(Calendar.DATE));
            } else if (var.equals("{SEQUENCIA_2}")) {
                sample.append("01");
            } else if (var.equals("{SEQUENCIA_4}")) {
                sample.append("0001");
            } else if (var.contains("{VAR_SIGLA_1:") || var.contains("{VAR_SIGLA_2:")) {
                // Strips the braces and shows the text after the first colon; for example,
                // "{VAR_SIGLA_1:ABC}" gives "ABC". A token with nothing after the colon makes
                // split return one element, and index 1 then throws.
                String str = var.substring(1, var.length() - 1);
                sample.append(str.split(":")[1]);
            } else {
                sample.append(var);
            }
        }
        return sample.toString();
    }

	//<<Demandas

	public void saveNumeroCarta() {
		logger.debug("saveNumeroCarta");
		Integer idModelo = null;
		Integer idEmpresa = null;
		Integer idCorresp = null;
		Integer idArea = null;
		
		Map<String,String> params = getFacesCtx().getExternalContext().getRequestParameterMap();		
		
		if(params.containsKey("idModelo")) {
			idModelo = Integer.valueOf(params.get("idModelo"));			
		}
		
		if(params.containsKey("idEmpresa")) {
			idEmpresa = Integer.valueOf(params.get("idEmpresa"));			
		}
		
		if(params.containsKey("idCorresp")) {
			idCorresp = Integer.valueOf(params.get("idCorresp"));			
		}
		
		if(params.containsKey("idArea")) {
			idArea = Integer.valueOf(params.get("idArea"));			
		}		
		
		try {			 
			
			if(idModelo == null) {
				if(this.modelosNumeracao.size() == 1) {
					idModelo = this.modelosNumeracao.get(0).getId();
				}
			}
			
			if(idModelo == null) {
				addErrorMessage(null, "Modelo de Numeração","Modelo de numeração não selecionado.");
				return;
			}
			
			if(this.correspondencia != null) {
				if(idEmpresa == null) {
					idEmpresa = this.correspondencia.getId().getIdEmpresa();
				}
				if(idCorresp == null) {
					idCorresp = this.correspondencia.getId().getIdCorrespondencia();
				}
				if(idArea == null) {
					idArea = this.correspondencia.getIdArea();
				}
			}
			
			String nroMinuta = this.correspondenciaService.saveNumeroMinuta(
					idCorresp,
					idEmpresa,
					coreMBean.getUsuario().getId(),
					idModelo,
					idArea);
			
			PrimeFaces pf = PrimeFaces.current();
			Map<String,Object> sessionMap = FacesContext.getCurrentInstance().getExternalContext().getSessionMap();
			
			PrimeFaces.Dialog pfDialog = (PrimeFaces.Dialog) sessionMap.get("dynamicDialog");
			
			if(pfDialog!=null) {
				//FECHA O DIALOG DINAMICO GUARDADO NA SESSAO
				
				pf.ajax().update("@(.cartaInfoData)");
				pfDialog.closeDynamic(null);
				sessionMap.remove("dynamicDialog");
			}
			if(this.correspondencia!=null) {
				if(idEmpresa == null) {
					idEmpresa = this.correspondencia.getId().getIdEmpresa();
				}
				if(idCorresp == null) {
					idCorresp = this.correspondencia.getId().getIdCorrespondencia();
				}
				
				this.correspondencia.setNroMinuta(nroMinuta);
				
				if(this.correspondencia.getStatusAprovacao()!=null) {
					if(this.correspondencia.getStatusAprovacao().equals(TipoAprovacaoCorrespondencia.AGUARDANDO_MINUTA.getCode())) {
						this.correspondencia.setStatusAprovacao(TipoAprovacaoCorrespondencia.AGUARDANDO_MINUTA.getCode());
					}
				}
				
				fillHistoricos();
			}
			
		}catch(BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			addErrorMessage(null, "Erro número carta", bizExc);			
		}
	}

	
	public void postarCorrespondencia() {
		logger.debug("Postar correspondência...");
		try {
			correspondenciaService.executePostagem(
					this.correspondencia.getId().getIdCorrespondencia(), 
					this.correspondencia.getId().getIdEmpresa(),					
					coreMBean.getUsuario().getId());
			
			this.correspondencia.setEnvioProtocolo(1);
			fillHistoricos();
		}catch(BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			addErrorMessage(null, "Erro enviando protocolo", bizExc);
		}
	}

	
	public Boolean isAllowChangeUsuarioResposta() {
		if(perfilAdministrador) {
			return true;
		}
		
		Integer currentUserId = coreMBean.getUsuario().getId();
		
		if(this.correspondencia.getIdAreaResposta()!=null) {
			if(this.correspondencia.getIdUsuarioIns().equals(currentUserId)) {
				return true;
			}
			if(currentUserId.equals(this.correspondencia.getIdResponsavelArea())) {
				return true;
			}
			if(this.correspondencia.getIdUsuarioResposta()!=null) {
				if(this.correspondencia.getIdUsuarioResposta().equals(currentUserId)) {
					return true;
				}
			}		
			
			if(this.correspondencia.getIdUsuarioResposta()==null) {
				if(this.usuariosAreaResposta!=null) {
					for(UsuarioArea usr : this.usuariosAreaResposta) {
						if(usr.getId().getIdUsuario().equals(currentUserId)) {
							return true;
						}
					}
				}				
			}						
		}else {
			if(this.correspondencia.getIdUsuarioIns().equals(currentUserId)) {
				return true;
			}
			if(currentUserId.equals(this.correspondencia.getIdResponsavelArea())) {
				return true;
			}
		}				
				
		return false;
	}

	
	public Boolean isAllowRemoverResposta() {
		if(this.anexoResposta==null) {
			return false;
		}
		
		boolean allow = false;
		boolean responsavel = false;
		if(this.correspondencia.getIdAreaResposta()!=null && this.correspondencia.getIdUsuarioResposta()==null
				&& this.usuariosAreaResposta!=null) {
			for(UsuarioArea usr : this.usuariosAreaResposta) {
				if(usr.getId().getIdUsuario().equals(coreMBean.getUsuario().getId())) {
					responsavel = true;
					break;
				}
			}
		}else if(this.correspondencia.getIdUsuarioResposta()!=null
				&& this.correspondencia.getIdUsuarioResposta().equals(coreMBean.getUsuario().getId())) {
			responsavel = true;
		}
		
		if(responsavel || perfilAdministrador) {
			if(coreMBean.hasPermissaoAcessoClasse("Remover Anexo correspondência", this.tipoClasseCorresp)) {
				allow = true;
			}
		}
		
		return allow;
	}

	
	public Boolean isAllowTrocarAprovacao() {
		if(this.locked) {
			return false;
		}
		if(this.isEncerrada()) {
			return false;
		}
		if(permiteAprovarParalelo!=null && permiteAprovarParalelo) {
			Boolean allowed = this.isAprovadorAdd();
			if(!allowed) {
				allowed = this.isAprovadorRemove();
			}
			return allowed;
		}else {
			return false;
		}		
	}

	
	public Boolean isAllowAnexar() {
		if(this.locked) {
			return false;
		}
		if(this.anexoResposta!=null) {
			return false;
		}
		Boolean allow = this.isResponsavelResposta();
		
		Integer idUsuario = this.coreMBean.getUsuario().getId();
		if(!allow) {
			allow = this.isResponsavelArea();
			
			if(!allow) {
				//PERMITE USUÁRIOS INDIVIDUAIS DENTRO DA ÁREA
				if(this.usuariosArea!=null) {
					for(UsuarioArea usrArea : this.usuariosArea) {
						if(usrArea.getId().getIdUsuario().equals(idUsuario)) {
							allow = true;
							break;
						}
					}
				}
			}
		}		
		
		if(!allow) {
			allow = (perfilAdministrador!=null && perfilAdministrador);
		}
		
		if(allow) {
			allow=!this.isAprovado();
		}
		
		return allow;
	}

	
	public Boolean isDisabled(String fieldName) {	
		
		if(fieldName!=null && !fieldName.isEmpty()) {
			String classe = this.tipoClasseCorresp;
			if(classe==null) {
				classe = "COR";
			}
			
			boolean colFound = false;
			if(this.configTelaMap!=null) {
				
				ConfiguracaoInterfaceVO configTela = this.configTelaMap.get(classe);
				if(configTela!=null) {
					if(configTela.getDisableFields()!=null) {
						for(String disableField : configTela.getDisableFields()) {
							if(disableField.equalsIgnoreCase(fieldName)) {
								colFound = true;
								break;
							}
						}
					}
				}
			}

			return colFound;
		}
		
		return false;
	}

	
	public void removeNumeroMinuta() {
		logger.debug("Remove número da minuta (carta resposta)");
		try {			
			correspondenciaService.removeNumeroMinuta(
					this.correspondencia.getId().getIdCorrespondencia(), 
					this.correspondencia.getId().getIdEmpresa(), 
					coreMBean.getUsuario().getId(),
					getIPExterno());
			this.correspondencia.setNroMinuta(null);
			fillHistoricos();
		}catch(BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			addErrorMessage(null, "Erro número carta", bizExc);
		}
	}

	
	public List<KeyValue> completeLicenca(String searchToken) {
		logger.debug("iniciando completeLicenca...");
		List<KeyValue> keys = new ArrayList<>();
		List<Integer> emprs = new ArrayList<>();
		
		List<Licenca> licencasDB = new ArrayList<>();
		
		if(this.correspondencia.getId().getIdEmpresa()!=null) {
			emprs.add(this.correspondencia.getId().getIdEmpresa());
		}else {
			emprs.add(this.idEmpresa);
		}
		
		
		try {
			licencasDB = licencaService.
					findLicencas(emprs, searchToken, null, null, null, null, null, null, null, null);
			
			if(licencasDB!=null) {
				for(Licenca lic : licencasDB) {
					keys.add(new KeyValue(lic.getId(),lic.getNroLicenca()));
				}
			}
			return keys;
		}catch(BusinessException bizExc) {
			addErrorMessage(null, "Erro buscando licença", bizExc);
			logger.error("bizExc", bizExc);
		}
		return null;
	}

	
	public void saveLicenca() {
		logger.debug("executando saveLicença...");
		
		if(this.licenca!=null) {			
			if(this.correspondencia.getId().getIdCorrespondencia()!=null) {
				
				CorrespondenciaRelacao relacao = new CorrespondenciaRelacao();
				if(this.correspondencia.getId().getIdCorrespondencia()!=null) {
					relacao.getId().setIdEmpresa(this.correspondencia.getId().getIdEmpresa()); 
				}
				relacao.getId().setIdCorrespondencia(this.correspondencia.getId().getIdCorrespondencia());
				relacao.setIdLicenca(this.licenca.getId());
				relacao.setTipo(TipoRelacaoCorrespondencia.LICENCAS.getSigla());
				
				relacao = correspondenciaService.saveRelacao(relacao, coreMBean.getEmpresaUser().getUsuario().getId());
			
				refreshView();
			}else {
				String nroLicenca = String.valueOf(this.licenca.getNroLicenca());
				this.correspondencia.setLicenca(this.licenca);
				this.correspondencia.setIdLicenca(this.licenca.getId());
				this.lovLicenca = new KeyValue(this.licenca.getId(), nroLicenca);
			}
			
			
		}		
	}

	
	@Transactional
	public void saveRelacao() {
		logger.debug("executando saveRelacao...");
		
		if(this.relacao!=null) {
			if(this.correspondencia.getId().getIdEmpresa()!=null) {
				this.relacao.getId().setIdEmpresa(this.correspondencia.getId().getIdEmpresa());
			}
			this.relacao.getId().setIdCorrespondencia(this.correspondencia.getId().getIdCorrespondencia());
			relacao = correspondenciaService.saveRelacao(relacao, coreMBean.getEmpresaUser().getUsuario().getId());
			
			//Demandas
			if (TipoRelacaoCorrespondencia.DEMANDAS.getSigla().equals(this.relacao.getTipo())) {
				if (this.relacao.getDemanda() != null) {
					// gravar relação automática
					Integer idUsuarioIns = this.coreMBean.getUsuario().getId();
					demandaRelacaoCorrespondenciaService.criarRelacao(this.relacao.getDemanda(), this.correspondencia, idUsuarioIns);
				}
			}
			
			refreshView();
		}
	}

	
	public List<KeyValue> completeCondicionante(String searchToken) {
		logger.debug("iniciando completeCondicionante...");
		List<KeyValue> keys = new ArrayList<>();
		List<Condicionante> condicionantesDB = new ArrayList<>();
		
		List<Integer> idsLicenca = new ArrayList<>();
		idsLicenca.add(this.correspondencia.getIdLicenca());
		
		try {
			condicionantesDB = licencaService.
					findCondicionantesByLicenca(this.correspondencia.getId().getIdEmpresa(), idsLicenca, null);
			
			if(condicionantesDB!=null) {
				for(Condicionante cnd : condicionantesDB) {
					keys.add(new KeyValue(cnd.getId(),cnd.getNumero()));
				}
			}
			return keys;
		}catch(BusinessException bizExc) {
			addErrorMessage(null, "Erro buscando condicionante", bizExc);
			logger.error("bizExc", bizExc);
		}		
		return null;
	}

	
	public void saveCondicionante() {
		logger.debug("save condicionante...");
		if(this.condicionante!=null) {			
			CorrespondenciaRelacao relacao = new CorrespondenciaRelacao();			
			relacao.getId().setIdCorrespondencia(correspondencia.getId().getIdCorrespondencia());
			relacao.getId().setIdEmpresa(correspondencia.getId().getIdEmpresa()); 
			relacao.setIdCondicionante(this.condicionante.getId());
			relacao.setIdLicenca(this.condicionante.getIdLicenca());
			relacao.setTipo(TipoRelacaoCorrespondencia.CONDICIONANTES.getSigla());
			relacao = correspondenciaService.saveRelacao(relacao, coreMBean.getEmpresaUser().getUsuario().getId());
			refreshView();
		}
	}

	
	public List<KeyValue> completePleito(String searchToken) {
		try {
			List<KeyValue> keys = new ArrayList<>();			
			pleitos = pleitoService.findPleitos(this.correspondencia.getId().getIdEmpresa(), searchToken);
			
			if(pleitos!=null) {
				for(Pleito plt : pleitos) {
					keys.add(new KeyValue(plt.getId().getIdPleito(),String.format("%d - %s", plt.getId().getIdPleito(),plt.getDescricao())));
				}
			}		
			
			return keys;
		}catch(BusinessException bizExc) {
			addErrorMessage(null, "Erro buscando pleito", bizExc);
			logger.error("bizExc", bizExc);
		}		
		return null;
	}

	
	public List<KeyValue> completeResponsavelResposta(String searchToken) {
		try {			
			List<KeyValue> result = new ArrayList<>();
			
			List<UsuarioEmpresa> usuariosEmpresa = segurancaService.findUsuariosByEmpresa(
					this.coreMBean.getEmpresaUser().getId().getIdEmpresa(), 
					null, 
					null, 
					null, 
					false);
			for(UsuarioEmpresa usuarioEpresa : usuariosEmpresa) {
				Usuario user = usuarioEpresa.getUsuario();
				KeyValue userCache = new KeyValue(user.getId(), user.getNome());
				if(user.getNome().toUpperCase().indexOf(searchToken.toUpperCase())!=-1) {					
					if(!result.contains(userCache)) {
						result.add(new KeyValue(user.getId(), user.getNome()));	
					}
				}
			}
			return result;
		}catch(BusinessException bizExc) {
			addErrorMessage(null, "Erro buscando pleito", bizExc);
			logger.error("bizExc", bizExc);
		}		
		return null;
	}

		
	public Boolean isResponsavelArea() {
		Boolean isResponsavel = false;
		if(correspondencia!=null) {
			if(correspondencia.getIdResponsavelArea()!=null&& correspondencia.getResponsavelArea()!=null) {
				if(correspondencia.getIdResponsavelArea().equals(this.coreMBean.getUsuario().getId())) {					
					isResponsavel = true;
				}
			}
		}
		
		return isResponsavel;
	}

	
	public void handleSelectAreaResp() {

		if(this.areasSelecionadas==null) {
			return;
		}
		
		handleSearchUsuarios();		
	}

	
	
	private Boolean validateRestrita() {
		if(this.correspondencia.getRestrita()!=null && !this.correspondencia.getRestrita().equals(0)) {			
			Integer idUsuario = coreMBean.getUsuario().getId();
			boolean flagRest = false;
			
			//EXECUTA VALIDAÇÃO PARA CORRESPONDÊNCIA	RESTRITA
			if(this.correspondencia.getIdUsuarioResposta()!=null) {
				if(this.correspondencia.getIdUsuarioResposta().equals(idUsuario)) {
					flagRest = true;
				}
			}
			
			if(!flagRest) {
				if(this.correspondencia.getIdAreaResposta()!=null && this.correspondencia.getIdUsuarioResposta()==null) {
					for(UsuarioArea usrArea : this.usuariosAreaResposta) {
						if(usrArea.getId().getIdUsuario().equals(idUsuario)) {
							flagRest = true;
							break;
						}
					}
				}
			}						
			
			if(!flagRest) {
				if(this.correspondencia.getIdResponsavelArea()!=null) {
					if(this.correspondencia.getIdResponsavelArea().equals(idUsuario)) {
						flagRest = true;
					}
				}
			}
			
			if(!flagRest) {
				if(this.responsaveis!=null) {
					for(CorrespondenciaResponsavel resp : this.responsaveis) {
						if(idUsuario.equals(resp.getResponsavel().getId())) {
							flagRest = true;
							break;
						}
					}
				}
			}
			
			if(!flagRest) {
				if(this.destinatarios!=null) {
					for(CorrespondenciaDestinatario usrCop : this.destinatarios) {
						if(idUsuario.equals(usrCop.getIdUsuario())) {
							flagRest = true;
							break;
						}
					}
				}
			}
			
			if(!flagRest) {				
				//registra auditoria acesso restrito				
				String nroMinutaStr = "";
				if(this.correspondencia.getNroMinuta()!=null) {
					nroMinutaStr = " ("+this.correspondencia.getNroMinuta()+")";
				}
				this.segurancaService.registraAuditoria(
						this.correspondencia.getId().getIdEmpresa(), 
						"Tentativa acessar corresp. restrita, ID:"+this.idCorrespondencia+nroMinutaStr, 
						idUsuario, 
						TipoEventoAuditoria.CORRESPONDENCIA_MODIFICAR.getCode(), 
						getIPExterno());			
				
				addFlashErrorMessage(null, "Permissão", String.format("Você não tem permissão para acessar a correspondência (%d).",this.idCorrespondencia));
				
				try {
					ExternalContext ectx = this.getFacesCtx().getExternalContext();
					HttpServletRequest req = (HttpServletRequest)ectx.getRequest();
					ectx.redirect(req.getContextPath()+"/pages/correspondencias/consultaCorrespondencias.faces?faces-redirect=true");
				}catch(IOException ioExc) {
					logger.error("IOExc",ioExc);
					addErrorMessage(null, "Erro acessando", ioExc.getMessage());
				}
				return false;					
			}
		}
	
		return true;
	}

	/**
	 * Builds the label for the response responsible. Example: for an area with sigla "S1" and no
	 * user, the label is "S1 - <area description>". With a user it is "S1 - <user name>". If the
	 * area is not in areas, the label is only the user name, or empty. The key keeps both the user
	 * id, which may be null, and the area id.
	 */
	private void montarLovResponsavelResposta() {
		Integer idResponsavel = correspondencia.getIdUsuarioResposta();
		StringBuilder usuarioAreaTxt = new StringBuilder();
		if (areas != null) {
			for (EmpresaArea area : areas) {
				if (area.getId().equals(correspondencia.getIdAreaResposta())) {
					// The builder is still empty here, so the sigla ends up before the separator.
					usuarioAreaTxt.insert(0, area.getSigla());
					if (idResponsavel != null) {
						usuarioAreaTxt.append(" - ");
					} else
						usuarioAreaTxt.append(" - ").append(area.getDescricao());
					// Only the first area with a matching id is used.
					break;
				}
			}
		}

		if (idResponsavel != null) {
			Usuario usr = segurancaService.getUsuarioById(idResponsavel);
			if (usr != null) {
				usuarioAreaTxt.append(usr.getNome());
			}
		}
		this.lovResponsavelResposta = new KeyValue(
			new UsuarioEmpresaAreaVO(idResponsavel, correspondencia.getIdAreaResposta()),
			usuarioAreaTxt.toString()
		);
	}

	
	/**
	 * A failure while loading the area users is reported, but the histories and the restriction
	 * check still run.
	 */
	private void refreshAposTrocaResponsavel() {
		if (this.correspondencia == null)
			return;
		try {
			if (this.correspondencia.getIdAreaResposta() != null)
				this.usuariosAreaResposta
						= segurancaService.findUsuariosByArea(correspondencia.getIdAreaResposta());
		} catch (BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			addErrorMessage(null, "Usuários da área", bizExc.getMessage());
		}
		fillHistoricos();
		validateRestrita();
	}

	
	/**
	 * Returns false in three cases, each time after a message has been queued: the record was not
	 * found (the user is also redirected), validateRestrita rejects access, or a BusinessException
	 * occurs. With no id there is nothing to load, and it returns true.
	 */
	private Boolean refreshView() {
		logger.debug("Executando refreshView");
		try {
			// The cast requires the reference value to be stored as a Boolean.
			this.retiraPrazos =
					(Boolean) coreService.getRefValueByName(idEmpresa, TipoRefCode.CORRESPONDENCIA_RETIRAR_PRAZOS);
			if (this.correspondencia != null
					&& this.correspondencia.getId() != null
					&& this.correspondencia.getId().getIdCorrespondencia() != null) {
				// Ids already set, for example from request parameters, take precedence over the
				// ones on the current entity.
				if (this.idEmpresa == null)
					this.idEmpresa = this.correspondencia.getId().getIdEmpresa();
				if (this.idCorrespondencia == null)
					this.idCorrespondencia = this.correspondencia.getId().getIdCorrespondencia();
			}
			tiposCorrespondenciaCache = cadastroService.findTiposDocumentos(idEmpresa, null);
			tiposCorrespondenciaFilho = new ArrayList<>();
			// entidadesAdicionais counts the main entity plus each of entities 2 to 4 that is
			// filled in, so it ranges from 1 to 4. Example: with idEntidade2 and idEntidade4 set
			// it becomes 3.
			this.entidadesAdicionais = 1;
			if (idCorrespondencia != null) {
				correspondencia = correspondenciaService.getCorrespondenciaById(idCorrespondencia, idEmpresa);
				if (correspondencia == null) {
					// A flash message is used so that it survives the redirect that follows.
					addFlashErrorMessage(null, "Erro", "Correspondência não encontrada.");
					redirect(coreMBean.getMainPage());
					return false;
				}
				fillAreas();
				if (this.correspondencia.getIdArea() != null)
					this.usuariosArea = segurancaService.findUsuariosByArea(correspondencia.getIdArea());
				if (this.correspondencia.getIdAreaResposta() != null)
					this.usuariosAreaResposta
						= segurancaService.findUsuariosByArea(correspondencia.getIdAreaResposta());

				if (correspondencia.getTipoCorrespondencia().getClasse().equals("NTF")) {
					this.notificacoesClasse
						= notificacaoService.findNotificacoesClasse(this.correspondencia.getId().getIdEmpresa(), null);
					if (this.correspondencia.getIdNotificacaoClasse() != null) {
						this.internalHandleSelectNotificacaoClasse();
					}
					this.notificacoesStatusProcesso
						= notificacaoService.findNotificacoesStatusProcesso(this.correspondencia.getId().getIdEmpresa(), null);

				}
				this.assinatura = documentoService.getAssinaturaByIdCorrespondencia(idCorrespondencia, idEmpresa);
				this.initSituacaoAssinatura();
				if (correspondencia.getIdEntidade() != null) {
					Entidade ent = cadastroService.getEntidadeById(correspondencia.getIdEntidade());
					lovEntidade = new KeyValue(ent.getId(), ent.getNome());
				}
				// A missing envioProtocolo is normalised to 0.
				if (correspondencia.getEnvioProtocolo() == null)
					correspondencia.setEnvioProtocolo(0);
				this.relacoes
					= correspondenciaService.findRelacoesByCorrespondencia(correspondencia.getId().getIdEmpresa(),
																		   correspondencia.getId().getIdCorrespondencia());
				this.licencasRel = new ArrayList<>();
				this.condicionantesRel = new ArrayList<>();
				// Relations whose type is neither licences nor conditions stay only in relacoes.
				if (this.relacoes != null) {
					for (CorrespondenciaRelacao rel : relacoes) {
						if (rel.getTipo().equals(TipoRelacaoCorrespondencia.LICENCAS.getSigla())) {
							this.licencasRel.add(rel);
						}
						if (rel.getTipo().equals(TipoRelacaoCorrespondencia.CONDICIONANTES.getSigla())) {
							this.condicionantesRel.add(rel);
						}
					}
				}
				if (correspondencia.getIdPleito() != null) {
					pleito = pleitoService.getPleitoById(correspondencia.getIdPleito(), correspondencia.getId().getIdEmpresa());
					this.lovPleito = new KeyValue(pleito.getId().getIdPleito(), pleito.getDescricao());
				}
				if (correspondencia.getIdObra() != null) {
					EstruturaPer estr = cadastroService.getEstruturaPerById(correspondencia.getId().getIdEmpresa(),
																			correspondencia.getIdObra());
					// Label rules: number and description give "P - D", a number without a
					// description gives "P - N/A", and with no number it is "itemPer - descricao".
					if (estr.getNroElementoPep() != null) {
						if (estr.getDescricaoElementoPep() != null)
							lovObra = new KeyValue(
								estr.getId().getIdEstrutura(),
								String.format("%s - %s", estr.getNroElementoPep(), estr.getDescricaoElementoPep())
							);
						else
							lovObra = new KeyValue(
								estr.getId().getIdEstrutura(),
								String.format("%s - N/A", estr.getNroElementoPep())
							);
					} else {
						lovObra = new KeyValue(
							estr.getId().getIdEstrutura(),
							String.format("%s - %s", estr.getItemPer(), estr.getDescricao())
						);
					}
				}
				montarLovResponsavelResposta();
				this.initAssinadores();
				Integer idTipoCorresp = correspondencia.getIdTipoCorrespondencia();
				TipoDocumento tipoDocto = cadastroService.getTipoDocumentoById(idEmpresa, idTipoCorresp);
				classe = tipoDocto.getClasse();
				this.tipoClasseCorresp = classe;
				// The class is read again from the type loaded by id. For NTF types with a parent,
				// pai holds the parent description and filho holds the type's own description.
				// Without a parent, pai holds the type's own description.
				if (tipoClasseCorresp.equals("NTF")) {
					this.gruposNotificacao = this.notificacaoService.findGrupos(this.idEmpresa, null);
					this.niveisNotificacao = this.notificacaoService.findNiveis(this.idEmpresa, null);
					this.statusNotificacao = this.notificacaoService.findStatus(this.idEmpresa, null);

					if (tipoDocto != null) {
						if (tipoDocto.getIdTipoDocumentoPai() != null) {
							TipoDocumento tipoDoctoPai = cadastroService
									.getTipoDocumentoById(idEmpresa, tipoDocto.getIdTipoDocumentoPai());
							if (tipoDoctoPai != null) {
								tipoCorrespondenciaPai = tipoDoctoPai.getDescricao();
								tipoCorrespondenciaFilho = tipoDocto.getDescricao();
							}
						} else
							tipoCorrespondenciaPai = tipoDocto.getDescricao();
					}
				} else
					tipoCorrespondenciaPai = tipoDocto.getDescricao();
				
				anexos = correspondenciaService.findAnexos(idCorrespondencia, idEmpresa);
				prorrogacao = correspondenciaService.getLastProrrogacao(idEmpresa, idCorrespondencia);
				prorrogacoes = correspondenciaService.findProrrogacoes(idEmpresa, idCorrespondencia);
				List<Rodovia> rodovias = cadastroService.findRodovias(null, correspondencia.getId().getIdEmpresa(), null);
				trechos = cadastroService.findTrechosByRodovias(rodovias);
				multiplo = false;
				initAnexos();
				initReferencias();
				initResponsaveis();
				initLinhaTempo();
				initDestinatarios();
				initSetoresEntidade();
				initObrigacoes();
				initRelacoes();
				fillHistoricos();
				if (correspondencia.getIdArea() != null)
					this.internalHandleSelectArea();
				
				this.incluirResponsavelAreaGravado();
				
				// When access is refused, the internal process, the extra entities and the
				// approval theme are left unloaded.
				if (!validateRestrita())
					return false;

				if (correspondencia.getIdProcessoInterno() != null)
					this.processoInterno = correspondenciaService.getProcessoInternoById(idEmpresa, correspondencia.getIdProcessoInterno());
				else
					this.processoInterno = new ProcessoInterno();

				if (correspondencia.getIdEntidade2() != null)
					this.entidadesAdicionais++;
				if (correspondencia.getIdEntidade3() != null)
					this.entidadesAdicionais++;
				if (correspondencia.getIdEntidade4() != null)
					this.entidadesAdicionais++;
				if (correspondencia.getIdEntidade2() != null) {
					Entidade ent = cadastroService.getEntidadeById(correspondencia.getIdEntidade2());
					lovEntidade2 = new KeyValue(ent.getId(), ent.getNome());
				}
				if (correspondencia.getIdEntidade3() != null) {
					Entidade ent = cadastroService.getEntidadeById(correspondencia.getIdEntidade3());
					lovEntidade3 = new KeyValue(ent.getId(), ent.getNome());
				}
				if (correspondencia.getIdEntidade4() != null) {
					Entidade ent = cadastroService.getEntidadeById(correspondencia.getIdEntidade4());
					lovEntidade4 = new KeyValue(ent.getId(), ent.getNome());
				}
				if (correspondencia.getIdTemaAprovacao() != null) {
					Tema tema = cadastroService.getTemaById(correspondencia.getIdTemaAprovacao());
					lovTemaAprovacao = new KeyValue(tema.getId(), tema.getDescricao());
				}
			}
			return true;
		} catch (BusinessException ejbExc) {
			logger.error("BizExc", ejbExc);
			addErrorMessage(null, "Erro buscando", ejbExc);
			return false;
		}
	}

	
	/**
	 * Renews the edit lock for this session. If another session holds the lock, the view is marked
	 * locked and a warning names that user. If no lock comes back, the user is redirected to the
	 * internal or external edit page. Afterwards the status, draft number, responsible user,
	 * attachments and histories are pulled in if they changed after the last alteration.
	 */
	public void refreshData() throws IOException {
		try {
			this.locked = false;
			BloqueioModulo bloqueio = null;
			if (this.correspondencia != null) {
				bloqueio = coreService
						.updateBloqueio(this.correspondencia.getId().getIdEmpresa(),
										this.correspondencia.getId().getIdCorrespondencia(),
										coreMBean.getSessao().getSessionId());
			}
			if (bloqueio != null) {
				// A lock held by this same session leaves locked false and shows no warning.
				if (!bloqueio.getSessao().equals(coreMBean.getSessao().getSessionId())) {
					this.locked = true;
					// Only the date of the remote sync is shown, in dd/MM/yyyy form.
					DateTimeFormatter dataFmt = DateTimeFormatter.ofPattern("dd/MM/yyyy");
					addWarningMessage(null, "Erro acessando",
							String.format("Correspondência em uso, não é possível fazer alteração, "
									+ "usuário '%s'. Referência remota: '%s'"
									, bloqueio.getUsuario().getNome(),
									bloqueio.getDatHorSincronizado().format(dataFmt)));
				}
			} else if (this.locked.equals(false)) {
				if (this.correspondencia == null)
					return;
				
				// Sem bloqueio: redireciona para a tela de edição conforme o tipo de usuário
				if (!coreMBean.getUsuario().isExterno()) {
					ExternalContext ectx = getFacesCtx().getExternalContext();
					HttpServletRequest req = (HttpServletRequest) ectx.getRequest();
					ectx.redirect(
						req.getContextPath() + String.format(
							"/pages/correspondencias/correspondenciaEdit.faces?faces-redirect=true"
								+ "&idCorrespondencia=%d&idEmpresa=%d",
							this.correspondencia.getId().getIdCorrespondencia(),
							this.correspondencia.getId().getIdEmpresa()
						)
					);
					return;
				}
				
				ExternalContext ectx = getFacesCtx().getExternalContext();
				HttpServletRequest req = (HttpServletRequest) ectx.getRequest();
				ectx.redirect(
					req.getContextPath() + String.format(
						"/pages/correspondencias/externo/correspondenciaExternoEdit.faces?faces-redirect=true"
							+ "&idCorrespondencia=%d&idEmpresa=%d",
						this.correspondencia.getId().getIdCorrespondencia(),
						this.correspondencia.getId().getIdEmpresa()
					)
				);
			}
			// The change check uses the last alteration time as its reference. It falls back to
			// the creation time for records that were never altered. Any count the service returns
			// above zero means something changed after this moment.
			LocalDateTime refreshDate = this.correspondencia.getDatHorAlteracao();
			if (refreshDate == null) {
				refreshDate = this.correspondencia.getDatHorCadastro();
			}
			Correspondencia correspDB
				= correspondenciaService.refreshData(this.correspondencia.getId().getIdEmpresa(),
													 this.correspondencia.getId().getIdCorrespondencia(),
													 refreshDate);
			if (correspDB != null) {
				List<String> anexosAntes = chavesAnexosAdicionais();
				
				correspondencia.setStatusAprovacao(correspDB.getStatusAprovacao());
				// nroMinuta and idUsuarioResposta mirror the DB. When the DB value is null, the
				// view value is cleared too.
				if (correspDB.getNroMinuta() != null) {
					if (this.correspondencia.getNroMinuta() == null || !this.correspondencia.getNroMinuta().equals(correspDB.getNroMinuta()))
						this.correspondencia.setNroMinuta(correspDB.getNroMinuta());
				} else if (this.correspondencia.getNroMinuta() != null) {
					this.correspondencia.setNroMinuta(null);
				}
				if (correspDB.getIdUsuarioResposta() != null) {
					if (this.correspondencia.getIdUsuarioResposta() == null
						|| !this.correspondencia.getIdUsuarioResposta().equals(correspDB.getIdUsuarioResposta())) {
						this.correspondencia.setIdUsuarioResposta(correspDB.getIdUsuarioResposta());
					}
				} else if (this.correspondencia.getIdUsuarioResposta() != null) {
					this.correspondencia.setIdUsuarioResposta(null);
				}
				
				if (correspDB.getAnexosUpdateCount() != null && correspDB.getAnexosUpdateCount() > 0) {
					initAnexos();
				}
				if (correspDB.getHistoricosUpdateCount() != null && correspDB.getHistoricosUpdateCount() > 0) {
					fillHistoricos();
					List<CorrespondenciaAnexo> anexosDB
						= correspondenciaService.findAnexos(correspDB.getId().getIdCorrespondencia(),
															correspDB.getId().getIdEmpresa());
					// The attachment list is replaced when the DB returns an empty list while the
					// view still holds attachments. It is also replaced when the two lists differ
					// in size.
					if (anexosDB != null && !anexosDB.isEmpty()) {
						if (this.anexos == null || this.anexos.size() != anexosDB.size()) {
							this.anexos = anexosDB;
							initAnexos();
						} else {
							Boolean flagDiff = false;
							for (CorrespondenciaAnexo anexoDB : anexosDB) {
								for (CorrespondenciaAnexo anexoView : anexos) {
									if (!anexoDB.equals(anexoView)) {
										flagDiff = true;
										break;
									}
								}
							}
							if (flagDiff) {
								this.anexos = anexosDB;
								initAnexos();
							}
						}
					} else if (this.anexos != null && this.anexos.size() > 0) {
						this.anexos = anexosDB;
						initAnexos();
					}
				}
				
				if (!anexosAntes.equals(chavesAnexosAdicionais())) {
					PrimeFaces.current().ajax().update(new String[] {"pnlBaixarAnexos", "tableArq"});
				}
				this.initResponsaveis();
			}
		} catch (BusinessException ejbExc) {
			logger.error("BizExc", ejbExc);
			addErrorMessage(null, "Erro buscando", ejbExc);
		}
	}

	/**
	 * Returns an empty list when there are no additional attachments. The keys follow list order,
	 * and the result cannot be modified.
	 */
	private List<String> chavesAnexosAdicionais() {
		List<CorrespondenciaAnexo> lista = getAnexosAdicionais();
		if (lista == null)
		    return List.of();
		return lista.stream().map((a) -> a.getId().getKeyTxt()).toList();
	}

	/**
	 * These are the PrimeFaces update targets for auto-refresh. When the view is unlocked, only
	 * this component and .cartaInfoData are updated. When it is locked, or the lock state is not
	 * yet known, every .autoRefresh element is updated.
	 */
	public String getAutoRefreshCtrls() {
		if (this.locked != null && this.locked.equals(false))
			return "@this @(.cartaInfoData)";
		
		return "@(.autoRefresh)";
	}

	/**
	 * The previous choice is always cleared. A single available template is preselected. With none
	 * available, an error is shown and modelo stays null.
	 */
	public void prepareGerarMinuta() {
		logger.debug("Executando prepareGerarMinuta...");
		try {
			this.modelo = null;
			this.modelos
					= correspondenciaService.findModelosMinuta(correspondencia.getId().getIdEmpresa(),
																correspondencia.getIdArea(),
																correspondencia.getIdEntidade());
			if (this.modelos == null || this.modelos.isEmpty()) {
				addErrorMessage(null, "Minuta", "Não há modelo de Carta-Resposta disponível.");
				return;
			}
			if (this.modelos.size() == 1) {
				this.modelo = this.modelos.get(0).getId();
			}
		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Erro Buscando", bizExc);
		}
	}

	/**
	 * Generates the reply draft from the selected model, reopens the approval flow for it, records
	 * history and reloads the attachments so the new file shows.
	 */
	public void gerarMinuta() {
		// A model is required; without it nothing is generated or recorded.
		if (this.modelo == null) {
			this.addErrorMessage(null, "Minuta", "Não há modelo de minuta selecionado.");
			return;
		}
		this.logger.debug("Gerando minuta...");
		try {
			this.anexoResposta = this.correspondenciaService
					.executeGerarMinuta(this.correspondencia.getId().getIdEmpresa(),
							this.correspondencia.getId().getIdCorrespondencia(), this.modelo,
							this.coreMBean.getUsuario().getId());
			// Reevaluation runs before the history entry and the attachment reload, so approval
			// status is already reset when the page is refreshed.
			this.reavaliaMinuta(this.anexoResposta);

			String descricaoHistorico = "Anexo da minuta incluído";
			this.correspondenciaService.criarHistorico(this.correspondencia.getId().getIdEmpresa(),
					this.correspondencia.getId().getIdCorrespondencia(), descricaoHistorico, null,
					this.coreMBean.getUsuario().getId());

			// Reloaded from the service so the generated draft appears among the attachments.
			this.anexos = this.correspondenciaService.findAnexos(this.correspondencia.getId().getIdCorrespondencia(),
					this.correspondencia.getId().getIdEmpresa());
			this.initAnexos();
			this.addInfoMessage(null, "Minuta", "Carta resposta gerada com sucesso.");
		} catch (BusinessException bizExc) {
			this.logger.error("bizExc", bizExc);
			this.addFlashErrorMessage(null, "Minuta", bizExc.getMessage());
		} catch (IOException ioExc) {
			this.logger.error("IOExc", ioExc);
			this.addFlashErrorMessage(null, "Minuta", ioExc.getMessage());
		}
	}

	/**
	 * A new draft invalidates earlier decisions: approvals already decided are reopened, the
	 * approver list is reloaded, and the correspondence's approval status is recalculated.
	 */
	private void reavaliaMinuta(CorrespondenciaAnexo anexo) {
		for (CorrespondenciaResponsavel rsp : this.responsaveis) {
			// Only approved or rejected entries are reopened; pending ones are left as they are.
			if (rsp.getStatus().equals(TipoStatusResponsavel.APROVADO.getCode())
					|| rsp.getStatus().equals(TipoStatusResponsavel.REPROVADO.getCode())) {
				this.correspondenciaService.reabrirAprovacao(rsp, TipoStatusResponsavel.APROVADO.getCode(),
						this.getIPExterno());
			}
		}

		try {
			// Reloaded after reopening so statuses reflect the reopened entries; on failure the
			// previous list is kept.
			this.responsaveis = this.correspondenciaService.findResponsaveis(
					this.correspondencia.getId().getIdCorrespondencia(), this.correspondencia.getId().getIdEmpresa());
		} catch (BusinessException bizExc) {
			this.logger.error("bizExc", bizExc);
			this.addErrorMessage(null, "Responsáveis", bizExc);
		}

		// Approvers are seeded from the internal process theme only when the correspondence has
		// none yet.
		if (this.responsaveis.isEmpty() && this.processoInterno != null && this.processoInterno.getIdTema() != null) {
			Integer idTema = this.processoInterno.getIdTema();
			List<CorrespondenciaAprovacaoTema> aprovadoresTema = this.correspondenciaService
					.findAprovacoesByTema(this.idEmpresa, idTema);
			if (!aprovadoresTema.isEmpty()) {
				this.responsaveisSelecionados = new ArrayList<>();
				this.areasSelecionadas = new ArrayList<>();
				this.responsaveisAreaCache = new HashMap<>();
				for (CorrespondenciaAprovacaoTema aprovTema : aprovadoresTema) {
					Integer idArea = aprovTema.getIdArea();
					// Only the id is filled, so the contains check below drops duplicates only if
					// Usuario equality compares ids.
					Usuario apr = new Usuario();
					apr.setId(aprovTema.getIdAprovador());

					// The list is put back every time, so an area seen for the first time gets its
					// new list stored.
					List<Usuario> usersArea = this.responsaveisAreaCache.getOrDefault(idArea, new ArrayList<>());
					usersArea.add(apr);
					this.responsaveisAreaCache.put(idArea, usersArea);

					if (!this.responsaveisSelecionados.contains(apr)) {
						this.responsaveisSelecionados.add(apr);
					}

					if (!this.areasSelecionadas.contains(idArea)) {
						this.areasSelecionadas.add(idArea);
					}
				}

				this.internalAddResponsavel(LocalDate.now());
				this.correspondenciaService.updateTemaAprovacao(this.idEmpresa, this.idCorrespondencia, idTema);

				Tema temaObj = this.cadastroService.getTemaById(idTema);
				if (temaObj != null) {
					this.lovTemaAprovacao = new KeyValue(idTema, temaObj.getDescricao());
				}

			} else {
				// With no approvers for the theme, the user is only informed when the company
				// setting requires a theme; the flow continues either way.
				Boolean obrigaTema = (Boolean) this.coreService.getRefValueByName(this.idEmpresa,
						TipoRefCode.CORRESPONDENCIA_OBRIGAR_TEMA_APROVACAO);
				if (Boolean.TRUE.equals(obrigaTema)) {
					this.addInfoMessage(null, "Aprovação",
							"O processo interno possui tema sem aprovadores cadastrados em Temas/Contextos de Aprovação.");
				}
			}
		}

		Usuario aprovadorResposta = null;
		// Default when no approval is needed and the reply type requires no protocol.
		TipoAprovacaoCorrespondencia statusAprova = TipoAprovacaoCorrespondencia.MINUTA_INCLUIDA;

		// Validando a necessidade da aprovacaoCarta
		if (this.responsaveis != null && !this.responsaveis.isEmpty()) {
			// The first approver in the list becomes the one recorded as responsible for approving
			// the letter.
			statusAprova = TipoAprovacaoCorrespondencia.AGUARDANDO_APROVACAO;
			aprovadorResposta = this.responsaveis.get(0).getResponsavel();
		} else {
			Integer tipoResposta = this.correspondencia.getTipoCorrespondencia().getResposta();
			if (tipoResposta == null) {
				// A missing reply type is treated as 1, so only an explicit 0 leads to waiting for
				// protocol.
				tipoResposta = 1;
			}

			if (tipoResposta.equals(0)) {
				statusAprova = TipoAprovacaoCorrespondencia.AGUARDANDO_PROTOCOLO;
			}
		}

		this.correspondenciaService.updateStatusAprovacao(this.correspondencia.getId().getIdEmpresa(),
				this.correspondencia.getId().getIdCorrespondencia(), this.correspondencia.getStatus(), statusAprova,
				aprovadorResposta == null ? null : aprovadorResposta.getId());

		this.correspondencia.setStatusAprovacao(statusAprova.getCode());
		// Both approver fields are cleared first so a previous approver never remains when none is
		// set now.
		this.correspondencia.setIdRespAprovacaoCarta(null);
		this.correspondencia.setResponsavelAprovacaoCarta(null);
		if (aprovadorResposta != null) {
			this.correspondencia.setIdRespAprovacaoCarta(aprovadorResposta.getId());
			this.correspondencia.setResponsavelAprovacaoCarta(aprovadorResposta);
		}

		StringBuilder eventoTxt = new StringBuilder();
		eventoTxt.append(this.correspondencia.getId().getIdCorrespondencia());
		if (this.correspondencia.getIdEntidade() != null) {
			this.correspondencia
					.setEntidade(this.cadastroService.getEntidadeById(this.correspondencia.getIdEntidade()));
			eventoTxt.append(" - ").append(this.correspondencia.getEntidade().getNome());
		}
		eventoTxt.append(" - ").append("Minuta inserida");

		ArrayList<Integer> usuariosEnvio = new ArrayList<>();
		if (this.correspondencia.getIdUsuarioResposta() != null) {
			usuariosEnvio.add(this.correspondencia.getIdUsuarioResposta());
		} else if (this.correspondencia.getIdAreaResposta() != null) {
			for (UsuarioArea usrArea : this.usuariosAreaResposta) {
				usuariosEnvio.add(usrArea.getId().getIdUsuario());
			}
		}
		if (this.correspondencia.getIdResponsavelArea() != null) {
			usuariosEnvio.add(this.correspondencia.getIdResponsavelArea());
		}

		boolean useCacheMail = true;
	}

	public void revisarCorrespondencia() {
		this.logger.debug("Iniciando revisão de correspondência");
		try {
			// The local review time is set only when the service reports the review was made.
			if (this.correspondenciaService.revisarCorrespondencia(this.correspondencia.getId().getIdEmpresa(),
					this.correspondencia.getId().getIdCorrespondencia(), this.coreMBean.getUsuario().getId(),
					this.getIPExterno())) {
				this.correspondencia.setDatHorRevisaoGestor(LocalDateTime.now());
				this.addFlashMessage("growl", "Revisão", "Correspondência revisada com sucesso.");
			}
		} catch (BusinessException bizExc) {
			this.logger.error("bizExc", bizExc);
			this.addErrorMessage(null, "Revisão", bizExc);
		}
	}

	public Boolean hasProrrogacaoPrazo() {
		if (this.correspondencia == null) {
			return false;
		}

		Correspondencia corresp = this.correspondencia;
		// True only while in progress and with a pending extension that has a date.
		return corresp.getStatus().equals(TipoStatusCorrespondencia.ANDAMENTO.getCode()) && this.prorrogacao != null
				&& this.prorrogacao.getDatHorProrrogar() != null;
	}

	public Boolean isProrrogacaoSemMinuta() {
		// A null flag counts as false.
		return this.prorrogacaoSemMinuta == null ? false : this.prorrogacaoSemMinuta;
	}

	public Boolean isEmAndamento() {
		return this.correspondencia != null
				&& TipoStatusCorrespondencia.ANDAMENTO.getCode().equals(correspondencia.getStatus());
	}

	public Boolean hasFluxoAprovacaoParalela() {
		// A null flag counts as false.
		if (this.permiteAprovarParalelo == null) {
			return false;
		}

		return this.permiteAprovarParalelo;
	}

	public Boolean hasGerarNumeroMinuta() {
		// locked must be set before this is called; unboxing a null Boolean throws.
		if (this.locked) {
			return false;
		}
		
		// A draft number is generated only once, and never for a closed correspondence.
		if (this.correspondencia.getNroMinuta() != null) {
			return false;
		}
		
		if (this.isEncerrada()) {
			return false;
		}
		
		Entidade ent = this.cadastroService.getEntidadeById(this.correspondencia.getIdEntidade());
		String classificacao = ent.getClassificacao() == null ? null : ent.getClassificacao().toString();
		// Entities classified as PDC use their own permission flag; all others use the general
		// one. A null flag means not allowed.
		if (classificacao != null && classificacao.equals(TipoEntidade.PODER_CONCEDENTE.getCode())) {
			if (this.permiteGerarNroMinutaPoderConcedente == null) {
				return false;
			}

			return this.permiteGerarNroMinutaPoderConcedente;
		}else {
			if (this.permiteGerarNroMinuta == null) {
				return false;
			}

			return this.permiteGerarNroMinuta;
		}
	}

	/**
	 * True only for the area manager of the correspondence, and only until the manager's review is
	 * recorded.
	 */
	public Boolean hasRevisao(Correspondencia corresp) {
		if (corresp != null && corresp.getIdResponsavelArea() != null) {
			Boolean flagRevisao = false;
			if (corresp.getDatHorRevisaoGestor() == null
					&& corresp.getIdResponsavelArea().equals(coreMBean.getUsuario().getId())) {
				flagRevisao = true;
			}

			return flagRevisao;
		}
		return false;
	}

	public Boolean hasSelecaoResposta() {
		// A reply selection exists when there are reply attachments or a single reply attachment
		// is set.
		boolean flagSelecao = anexosResposta != null && !anexosResposta.isEmpty();

		if (!flagSelecao) {
			flagSelecao = this.anexoResposta != null;
		}

		if (flagSelecao) {
			List<CorrespondenciaResponsavel> aprovadores = this.getResponsaveis();
			if (aprovadores != null && !aprovadores.isEmpty()) {
				int countAprovaReprova = 0;
				for (CorrespondenciaResponsavel aprova : aprovadores) {
					if (!aprova.getStatus().equals(TipoAprovacao.PENDENTE.getCode())) {
						countAprovaReprova++;
					}
				}

				// When approvers exist, at least one must have decided; if all are still pending,
				// selection is not offered.
				if (countAprovaReprova == 0) {
					flagSelecao = false;
				}
			}

		}
		return flagSelecao;
	}

	public void removePleito() {
		this.logger.debug("Iniciando remoção de pleito da correspondência");
		try {
			this.correspondenciaService.updatePleito(this.correspondencia.getId().getIdCorrespondencia(),
					this.correspondencia.getId().getIdEmpresa());
			this.correspondencia.setIdPleito(null);
			lovPleito = null;
			this.addFlashMessage("growl", "Exclusão do pleito", "Exclusão do pleito efetuada com sucesso.");
			this.refreshView();
		} catch (BusinessException bizExc) {
			this.logger.error("bizExc", bizExc);
			this.addErrorMessage(null, "Revisão", bizExc);
		}
	}

	public String executeAssinatura() throws Exception {
		this.logger.debug("Redirecionando para assinatura digital...");
		// Returning null keeps the user on the current page with the message.
		if (assinadores == null || assinadores.isEmpty()) {
			this.addFlashErrorMessage("growl", "Assinar", "Nenhum responsável pela assinatura informado.");
			return null;
		}
		// faces-redirect makes the browser load the signing page, with the ids in the query
		// string.
		return String.format(
				"/pages/documentos/assinaturaDigital.faces?faces-redirect=true&idCorrespondencia=%d&idEmpresa=%d",
				this.correspondencia.getId().getIdCorrespondencia(), this.correspondencia.getId().getIdEmpresa());

	}

	public void prepareReferencias() {
		this.initReferencias();
	}

	public void addReferencia() {
		this.associaCorrespMB.addReferencia();
		this.prepareReferencias();
		this.initReferencias();
	}

	public List<KeyValue> completeEntidade(String searchToken) {
		try {
			Integer idEmpresa = null;
			// A correspondence without a company id yet uses the bean's company.
			if (this.correspondencia.getId().getIdEmpresa() != null) {
				idEmpresa = this.correspondencia.getId().getIdEmpresa();
			} else {
				idEmpresa = this.idEmpresa;
			}
			List<KeyValue> result = new ArrayList<KeyValue>();
			List<EntidadeDTO> entidades = cadastroService.findEntidadesByEmpresa(idEmpresa, searchToken);
			for (EntidadeDTO entidade : entidades) {
				result.add(new KeyValue(entidade.getId(), entidade.getNome()));
			}
			return result;
		} catch (BusinessException bizExc) {
			this.addErrorMessage(null, "Erro buscando entidades.", bizExc);
			// On error the suggestion list is null rather than empty.
			return null;
		}
	}

	private void fillResponsavelSetor(Integer idSetor) {
		SetorEntidade setorEntidade = this.cadastroService.getSetorEntidade(idSetor);
		if (setorEntidade != null) {
			this.correspondencia.setIdResponsavelSetor(setorEntidade.getIdResponsavelPadrao());
		}
	}

	public void prepareAddDestinatario() {
		this.logger.debug("Preparando destinatario");
		this.filtroDestinatarios = null;
		this.usuariosNew = null;
		this.usuarios = null;
		this.areasResponsaveis = null;
		// Every list is cleared first so a reopened dialog never shows an earlier search.
		this.usuarios = new ArrayList<>();
		try {
			List<UsuarioArea> areasResponsaveisCache = new ArrayList<>();
			this.areasResponsaveis = new ArrayList<>();
			areasResponsaveisCache = this.segurancaService
					.findUsuariosAreaByEmpresa(this.coreMBean.getEmpresaUser().getId().getIdEmpresa(), null, null,
							false);
			for (UsuarioArea area : areasResponsaveisCache) {
				// Users of the same area repeat it; contains keeps each area once.
				if (!this.areasResponsaveis.contains(area.getArea())) {
					this.areasResponsaveis.add(area.getArea());
				}
			}

			this.responsaveisAreaCache = this.cadastroService
					.findResponsaveisArea(this.coreMBean.getEmpresaUser().getId().getIdEmpresa());
			this.usuariosCache = this.segurancaService.findUsuarios(null, false);

			this.areasResponsaveis.sort(new Comparator<EmpresaArea>() {
				@Override
				public int compare(EmpresaArea o1, EmpresaArea o2) {
					if (o1 == null || o2 == null) {
						return -100;
					}

					if (o1.getSigla() == null || o2.getSigla() == null) {
						return -200;
					}

					// Areas are ordered by acronym, then by description when acronyms are equal.
					int idx = o1.getSigla().compareTo(o2.getSigla());
					if (idx == 0) {
						idx = o1.getDescricao().compareTo(o2.getDescricao());
					}

					return idx;
				}
			});
		} catch (BusinessException bizExc) {
			this.logger.error("bizExc", bizExc);
			this.addErrorMessage(null, "Usuários", bizExc);
		}
	}

	public void handleSearchDestinatarios() {
		// Cleared first so a failed search shows no results from an earlier search.
		this.usuariosNew = null;
		this.logger.debug("Buscando destinatários...");
		try {
			this.usuariosNew = this.segurancaService.findUsuarios(this.filtroDestinatarios, null);
		} catch (BusinessException ejbExc) {
			this.addErrorMessage(null, "Erro buscando destinatarios", ejbExc);
		}
	}

	public void saveDestinatarioNew() {
		this.logger.debug("Salvando destinatárioNew...");
		try {

			// When areas are chosen but no user is picked, every loaded user is taken as a
			// recipient.
			if (this.areasSelecionadas.size() > 0 && this.responsaveisSelecionados.size() == 0) {
				for (Usuario usu : this.usuarios) {
					this.responsaveisSelecionados.add(usu);
				}
			}

			for (Usuario usu : this.responsaveisSelecionados) {
				// A new recipient is built for each user; the field is left holding the last one
				// added.
				this.destinatario = new CorrespondenciaDestinatario();
				this.destinatario.setTipo(1);
				this.destinatario.setIdUsuario(usu.getId());
				this.destinatario.setUsuario(usu);
				this.destinatariosNew.add(this.destinatario);
			}

		} catch (BusinessException bizExc) {
			this.logger.error("bizExc", bizExc);
			this.addErrorMessage(null, "Destinatários", bizExc);
		}
	}

	
	
	public List<KeyValue> completeObra(String searchToken)
	{
		try
		{
			List<KeyValue> keys = new ArrayList<KeyValue>();
			obras = new ArrayList<EstruturaPer>();
			
			Integer idEmpresa = null;
			if (correspondencia.getId().getIdEmpresa() != null) idEmpresa = correspondencia.getId().getIdEmpresa();
			else if (this.idEmpresa != null) idEmpresa = this.idEmpresa;
			else idEmpresa = coreMBean.getEmpresaUser().getId().getIdEmpresa();
			
			
			List<EstruturaPer> obrasDB = cadastroService.findEstruturasPer(idEmpresa, null, searchToken);
			
			//se for null nao tem licenca
			if (correspondencia.getIdLicenca() == null)
			{
				for (EstruturaPer estr : obrasDB)
				{
					if (estr.getNroElementoPep() != null)
					{
						if (estr.getDescricaoElementoPep() != null)
						{
							keys.add(new KeyValue(estr.getId().getIdEstrutura(),
									String.format("%s - %s",estr.getNroElementoPep(),estr.getDescricaoElementoPep())));
						}
						else
						{
							keys.add(new KeyValue(estr.getId().getIdEstrutura(),
									String.format("%s - N/A",estr.getNroElementoPep())));
						}
						
					}
					else keys.add(new KeyValue(estr.getId().getIdEstrutura(),
							String.format("%s - %s",estr.getItemPer(),estr.getDescricao())));
						
				}
			}
			else
			{
				List<LicencaObra> licObras = new ArrayList<LicencaObra>();
				licObras = licencaService.findObrasByLicenca(correspondencia.getIdLicenca());
				
				List<EstruturaPer> obrasLicenca = new ArrayList<EstruturaPer>();
				
				for (LicencaObra lic : licObras)
				{
					obrasLicenca.add(lic.getContrato());
				}
				
				for (EstruturaPer obra : obrasDB)
				{
					if (!obrasLicenca.contains(obra)) obrasLicenca.add(obra);
				}
				
				//transformando
				for (EstruturaPer estr : obrasLicenca)
				{
					if ((estr.getNroElementoPep() != null) && (estr.getDescricaoElementoPep() != null))
						keys.add(new KeyValue(estr.getId().getIdEstrutura(),
								String.format("%s - %s",estr.getNroElementoPep(),estr.getDescricaoElementoPep())));
					else if ((estr.getNroElementoPep() != null) && (estr.getDescricaoElementoPep() == null))
						keys.add(new KeyValue(estr.getId().getIdEstrutura(),
								String.format("%s - N/A",estr.getNroElementoPep())));
					else keys.add(new KeyValue(estr.getId().getIdEstrutura(),
							String.format("%s - %s",estr.getItemPer(),estr.getDescricao())));
				}
			}
			
			return keys;
		}
		catch (BusinessException bizExc)
		{
			addErrorMessage(null,"Erro buscando obra",bizExc);
			logger.error("bizExc",bizExc);
			return null;
		}
	}

	
	public void handleSelectObra()
	{
		logger.debug("handleSelectObra...");
		
		if (lovObra != null)
		{
			correspondencia.setIdObra(Integer.valueOf(lovObra.getKey().toString()));
		}
	}

	
	public void handleSelectProcessoInterno()
	{
		logger.debug("handleSelectProcessoInterno...");
		
		if (processoInterno == null) return;
		
		try
		{
			correspondencia.setIdProcessoInterno(processoInterno.getId().getIdProcessoInterno());
			correspondencia.setNroProtocoloInterno(processoInterno.getNroProcessoInterno().toString());
			
			correspondenciaService.updateProcessoInterno(correspondencia.getId().getIdEmpresa(), 
					correspondencia.getId().getIdCorrespondencia(), processoInterno.getId().getIdProcessoInterno(), correspondencia.getNroProtocoloInterno());
		}
		catch (BusinessException bizExc)
		{
			logger.error("bizExc",bizExc);
			addErrorMessage(null,"handleSelectProcessoInterno",bizExc);
		}
	}

	
	public void cancelProcessosInternos()
	{
		logger.debug("cancelProcessosInternos");
		
		filtroProcessos = null;
		processosInternos = null;
		processoInterno = null;
	}

	
	/**
	 * Limpa o campo de filtro e o resultado da busca de obras
	 */
	public void prepareAddObra()
	{
		logger.debug("Preparando addObra");
		
		filtroObras = null;
		obras = null;
	}

	
	public void prepareAddTema()
	{
		logger.debug("prepareAddTema");
		
		if (processoInterno == null) processoInterno = new ProcessoInterno();
		if (processoInterno.getTema() == null)
		{
			processoInterno.setTema(new Tema());
			processoInterno.getTema().setIdEmpresa(correspondencia.getId().getIdEmpresa());
		}
	}

	
	public void handleSearchObras()
	{
		logger.debug("Iterando obras, via cache...");
	
		obras = new ArrayList<EstruturaPer>();
		
		if (filtroObras != null)
		{
			Integer idEmpresa = this.idEmpresa;
			if (correspondencia.getId().getIdEmpresa() != null) idEmpresa = correspondencia.getId().getIdEmpresa();
			else idEmpresa = coreMBean.getEmpresaUser().getId().getIdEmpresa();
			
			
			for (EstruturaPer obr : cadastroService.findEstruturasPer(idEmpresa, null, filtroObras))
			{
				obras.add(obr);
			}
			
			//se for null nao tem licenca
			if (correspondencia.getIdLicenca() != null)
			{
				List<LicencaObra> licObras = licencaService.findObrasByLicenca(correspondencia.getIdLicenca());
				for (LicencaObra lic : licObras)
				{
					if (!obras.contains(lic.getContrato()))
						obras.add(lic.getContrato());
				}
			}
		}
	}

	
	public void handleSearchProcessosInternos()
	{
		logger.debug("Buscando processos internos...");
		
		Integer idEmpresa = correspondencia.getId().getIdEmpresa();
		processosInternos = correspondenciaService.findProcessosInternos(idEmpresa, filtroProcessos, null, null);
	}

	
	public void handleAddObra()
	{
		logger.debug("handleAddObra...");
		
		if (obra == null)
		{
			addErrorMessage("msgObraDialog","Obras","A obra não foi selecionada.");
			return;
		}
		
		correspondencia.setIdObra(obra.getId().getIdEstrutura());
		
		if (obra.getNroElementoPep() != null)
		{
			lovObra = new KeyValue(obra.getId().getIdEstrutura(),
					String.format("%s - %s",obra.getNroElementoPep(),obra.getDescricaoElementoPep()));
		}
		else
			lovObra = new KeyValue(obra.getId().getIdEstrutura(),
					String.format("%s - %s",obra.getItemPer(),obra.getDescricao()));
	}

	
	public void handleAddObrigacao(Integer idObrigacao, Integer seqObrigacao)
	{
		logger.debug("handleAddObrigacao...");
		
		CorrespondenciaObrigacao obrigacao = null;
		if ((idObrigacao != null) && (seqObrigacao  != null))
		{
			obrigacao = new CorrespondenciaObrigacao();
			
			obrigacao.getId().setIdEmpresa(this.correspondencia.getId().getIdEmpresa());
			obrigacao.getId().setIdCorrespondencia(this.correspondencia.getId().getIdCorrespondencia());
			obrigacao.getId().setIdObrigacao(idObrigacao);
			obrigacao.getId().setSeqObrigacao(seqObrigacao);
		}
		
		if (obrigacao == null)
		{
			addErrorMessage(null, "Obrigações","A obrigação não foi selecionada.");
			return;
		}
		
		Boolean newCorresp = this.correspondencia.getId().getIdCorrespondencia() == null;
		if (!newCorresp)
		{
		
			try
			{
				correspondenciaService.saveObrigacao(obrigacao, this.coreMBean.getUsuario().getId());
				initObrigacoes();
			}
			catch (BusinessException bizExc)
			{
				logger.error("bizExc",bizExc);
				addErrorMessage(null, "Obrigações", bizExc);
				return;
			}
		}
		else
		{
			//se for para uma nova, nao temos como gravar imediatamente
			//vamos apenas manter o registro em memoria ateh efetuar o salvamento da nova
			if (this.obrigacoes == null) this.obrigacoes = new ArrayList<CorrespondenciaObrigacao>();
			
			//agora montamos o lancamento para a lista UI tambem
			ObrigacaoLancamento lcto = this.obrigacaoService.getLancamentoById(
					this.getIdEmpresa(),obrigacao.getId().getIdObrigacao(),obrigacao.getId().getSeqObrigacao());
			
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

	
	public void prepareEditTipoCorresp()
	{
		logger.debug("prepareEditTipoCorresp...");
		
		if (classe != null) 
		{
			this.tipoClasseCorresp = classe;
			this.internalHandleSelectClasse();
		}
		
		if ("NTF".equals(classe))
		{
			//se for um filho...
			if (this.idTipoCorrespondenciaFilho != null)
			{
				this.idTipoCorrespondenciaFilho = this.correspondencia.getIdTipoCorrespondencia();
				TipoDocumento tipoDocto = this.cadastroService.getTipoDocumentoById(this.idEmpresa, this.idTipoCorrespondenciaFilho);
				this.idTipoCorrespondenciaPai = tipoDocto.getIdTipoDocumentoPai();
			}
			else this.idTipoCorrespondenciaPai = this.correspondencia.getIdTipoCorrespondencia();
		}
		else
		{
			//senao entao o tipo do cabecalho, soh pode ter um apenas
		
			this.idTipoCorrespondenciaPai = this.correspondencia.getIdTipoCorrespondencia();
		}
	}

	
	public void saveProcessoTema()
	{
		logger.debug("saveProcessoTema...");
		
		if (processoInterno == null) return;
		
		try
		{
			Tema tema = processoInterno.getTema();
			Tema temaAux = cadastroService.saveTema(tema, coreMBean.getUsuario().getLogin());
			
			this.temas = cadastroService.findTemas(null, correspondencia.getId().getIdEmpresa());
			
			if (temaAux != null)
				lovTema = new KeyValue(temaAux.getId(),temaAux.getDescricao());
		}
		catch (BusinessException bizExc)
		{
			logger.error("BizExc",bizExc);
			addErrorMessage(null,"Erro salvando tema do processo",bizExc);
		}
	}

	
	public void saveProtocoloInterno()
	{
		logger.debug("saveProtocoloInterno...");
		
		try
		{
			Integer idEmpresa = correspondencia.getId().getIdEmpresa();
			Integer idCorresp = correspondencia.getId().getIdCorrespondencia();
			
			Map<String,String> params = getFacesCtx().getExternalContext().getRequestParameterMap();
			Integer idArea = null;
			
			if (params.containsKey("idArea")) idArea = Integer.valueOf(params.get("idArea"));
			
			CorrespondenciaNumero numeroProto = calcularNroProtocoloInterno();
			
			if (numeroProto != null)
			{
				numeroProtocolo = correspondenciaService.gerarNumeroProtocoloInterno(idCorresp,idEmpresa,
						numeroProto.getIdUsuarioIns(), numeroProtocolo.getIdModeloNumeracao(), idArea);
			}
			
			correspondenciaService.updateProcessoInterno(idEmpresa, idCorresp, null, correspondencia.getNroProtocoloInterno());
		}
		catch (BusinessException bizExc)
		{
			logger.error("BizExc",bizExc);
			addErrorMessage(null,"Erro salvando Protocolo interno",bizExc);
		}
	}

	
	public void saveProcessoInterno(Boolean prosseguirProcessos)
	{
		logger.debug("saveProcessoInterno...");
		
		if (processoInterno == null) return;
		
		try
		{
			Integer idEmpresa = correspondencia.getId().getIdEmpresa();
			Integer idCorresp = correspondencia.getId().getIdCorrespondencia();
			Integer idArea = correspondencia.getIdArea();
			Integer idUsuario = coreMBean.getUsuario().getId();
			
			if (processoInterno.getId().getIdEmpresa() == null) 
				processoInterno.getId().setIdEmpresa(idEmpresa);
			
			if (lovTema != null)
			{
				processoInterno.setIdTema(Integer.valueOf(lovTema.getKey().toString()));
			}
			
			processosInternos = correspondenciaService.findProcessosInternos(idEmpresa, null, null, 
					processoInterno.getNroProcessoInterno());
			
			
			if ((processosInternos != null) && (processosInternos.size() > 0))
			{
				if ((prosseguirProcessos == null) || (!prosseguirProcessos))
				{
					PrimeFaces.current().executeScript("PF('cnfGerarProcIntDup').show();");
					return;
				}
			}
			
			if (this.numeroProtocolo != null)
			{
				numeroProtocolo = this.correspondenciaService.gerarNumeroProtocoloInterno(idCorresp, idEmpresa, 
						idUsuario, this.numeroProtocolo.getIdModeloNumeracao(), idArea);
				
				String protIntTxt = null;
				
				if (numeroProtocolo.getNroMinuta() != null)
				{
					protIntTxt = RegExpUtil.onlyNumbers(numeroProtocolo.getNroMinuta());
				}
				
				if ((protIntTxt != null) && (!protIntTxt.isEmpty()))
				{
					Integer idProcessoInterno = Integer.valueOf(protIntTxt);
					processoInterno.setNroProcessoInterno(idProcessoInterno);
				}
			}
			else
			{
				if (processoInterno.getIdTema() == null)
				{
					for (ProcessoInterno procInt : processosInternos)
					{
						processoInterno.setIdTema(procInt.getIdTema());
						break;
					}
				}
			}
			
			correspondenciaService.saveProcessoInterno(processoInterno, coreMBean.getUsuario().getLogin());
			
			//agora coloca em correspondencia os valores
			
			if (processoInterno != null)
			{
				if (processoInterno.getIdTema() != null)
				{
					if (processoInterno.getTema() == null)
					{
						for (Tema tema : this.temas)
						{
							if (tema.getId().equals(processoInterno.getIdTema()))
							{
								processoInterno.setTema(tema);
								break;
							}
						}
					}
				}
			}
			
			handleSelectProcessoInterno();
		}
		catch (BusinessException bizExc)
		{
			logger.error("BizExc",bizExc);
			addErrorMessage(null,"Erro salvando processo interno",bizExc);
		}
	}

	
	public String saveTipoCorresp()
	{
		logger.debug("saveTipoCorrespondencia...");
		
		try
		{
			Integer idTipoCorresp = this.idTipoCorrespondenciaPai;
			
			if (this.tipoClasseCorresp.equals("NTF"))
			{
				if (this.idTipoCorrespondenciaFilho != null)
					idTipoCorresp = this.idTipoCorrespondenciaFilho;
			}
			
			if (!this.correspondenciaService.saveCorrespondenciaTipo(this.correspondencia.getId().getIdCorrespondencia(), 
					this.correspondencia.getId().getIdEmpresa(), 
					idTipoCorresp, this.coreMBean.getUsuario().getId(), 
					getIPExterno(), this.coreMBean.getSessao().getSessionId()))
			{
				return null;
			}
			
			StringBuilder fwdPage = new StringBuilder();
			
			fwdPage.append("/pages/correspondencias");
			
			if (!coreMBean.isUsuarioExterno()) fwdPage.append("/correspondenciaEdit.faces");
			else fwdPage.append("/externo/correspondenciaExternoEdit.faces");
			
			fwdPage.append("?faces-redirect=true");
			fwdPage.append("&idEmpresa=").append(this.correspondencia.getId().getIdEmpresa());
			fwdPage.append("&idCorrespondencia=").append(this.correspondencia.getId().getIdCorrespondencia());
			
			return fwdPage.toString();
		}
		catch (BusinessException bizExc)
		{
			logger.error("BizExc",bizExc);
			addErrorMessage(null,"Erro Modificando Tipo",bizExc);
			return null;
		}
	}

	
	public void deleteReferencia()
	{
		logger.debug("deleteReferencia...");
		
		Map<String,String> params = getFacesCtx().getExternalContext().getRequestParameterMap();
		
        Integer idCorrespondencia = null;
        Integer idEmpresa = null;
        Integer sequencia = null;
        
        if (params.containsKey("idCorrespondencia")) idCorrespondencia = Integer.valueOf(params.get("idCorrespondencia"));
        if (params.containsKey("idEmpresa")) idEmpresa = Integer.valueOf(params.get("idEmpresa"));
        if (params.containsKey("sequencia")) sequencia = Integer.valueOf(params.get("sequencia"));
        
        try
		{
        	if ((idCorrespondencia != null) && (idEmpresa != null) && (sequencia != null))
        	{
        		this.correspondenciaService.deleteReferencia(idCorrespondencia, idEmpresa, sequencia);
        		initReferencias();
        	}
		}
        catch (BusinessException bizExc)
		{
			logger.error("BizExc",bizExc);
			addErrorMessage(null,"Erro removendo referência.",bizExc);
		}
	}

	
	public void removeObrigacao()
	{
		logger.debug("Executando removeObrigação..");
		
		if (this.obrigacao == null)
		{
			addErrorMessage(null, null, "Obrigação não selecionada.");
			return;
		}
		
		try
		{
			this.correspondenciaService.deleteObrigacao(this.obrigacao.getId().getIdEmpresa(), 
					this.obrigacao.getId().getIdCorrespondencia(), 
					this.obrigacao.getId().getIdObrigacao(), 
					this.obrigacao.getId().getSeqObrigacao(),
					this.coreMBean.getUsuario().getId());
			
			initObrigacoes();
		}
		catch (BusinessException bizExc)
		{
			logger.error("BizExc",bizExc);
			addErrorMessage(null,"Remover obrigação",bizExc);
		}
	}

	
	public void saveEntidade()
	{
		try
		{
			logger.debug("Salvando nova entidade...");
			
			Entidade entidadeDB = this.cadastroEntidadeMB.saveEntidade();
			
			if (entidadeDB != null)
			{
				//colocamos esta entidade no objeto e disparamos a selecao
				this.entidade = new EntidadeDTO(entidadeDB.getId(), entidadeDB.getNome());
				handleSelectEntidade();
			}
		}
		catch (BusinessException bizExc)
		{
			logger.error("BizExc",bizExc);
			addErrorMessage(null, "Erro cadastrando entidade", bizExc);
		}
	}

	public void handleUploadAnexoOficio(final FileUploadEvent event) {

		logger.debug("Efetuando upload Anexo Ofício, arquivo=" + event.getFile().getFileName());

		// Authorization is checked before any field is touched, so a refused upload leaves the
		// view state and tipoAnexo unchanged.
		if (!hasAuthorization(coreMBean, "Incluir Anexo correspondência", tipoClasseCorresp, true)) {

			return;
		}

		this.tipoAnexo = TipoAnexoCorrespondencia.TIPO_OFICIO.getCode();

		this.anexoOficio = new CorrespondenciaAnexo();
		this.anexoOficio.getId().setIdEmpresa(this.correspondencia.getId().getIdEmpresa());
		this.anexoOficio.getId().setIdCorrespondencia(this.correspondencia.getId().getIdCorrespondencia());
		this.anexoOficio.setTipoAnexo(this.tipoAnexo);

		try {

			if (this.internalUploadAnexo(this.anexoOficio, event.getFile().getFileName(),
					event.getFile().getContentType(), event.getFile().getSize()) == null) {
				return;
			}

			// The sequence is taken after internalUploadAnexo, since it is computed from the
			// attachment's responsible id.
			this.anexoOficio.getId()
					.setSequencia(this.correspondenciaService.getSequenciaAnexo(
							this.correspondencia.getId().getIdCorrespondencia(),
							this.correspondencia.getId().getIdEmpresa(),
							TipoAnexoCorrespondencia.fromStringOrNull(this.anexoOficio.getTipoAnexo()),
							this.anexoOficio.getIdResponsavel()));

		} catch (BusinessException bizExc) {

			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Erro upload", bizExc);

		} catch (Exception exc) {

			logger.error("Exc", exc);
			addErrorMessage(null, "Erro de sistema inesperado:", exc.getMessage());
		}

		final UploadedFile file = event.getFile();

		// The stream is closed by try-with-resources once saveAnexo returns or fails.
		try (InputStream istream = file.getInputStream()) {

			UploadedFileInfo fileInfo = new UploadedFileInfo(file.getFileName(), file.getContentType(), file.getSize(),
					istream);

			this.saveAnexo(this.anexoOficio, fileInfo);

			// In multiple mode the field is cleared after each save, so it never holds one file of
			// the batch. The reloaded anexos list shows them all.
			if (multiplo != null && multiplo) {

				this.anexoOficio = null;
			}

			// The list is reloaded after the save so it includes the attachment just stored with
			// its new sequence.
			this.anexos = this.correspondenciaService.findAnexos(this.correspondencia.getId().getIdCorrespondencia(),
					this.correspondencia.getId().getIdEmpresa());

		} catch (IOException ioExc) {

			logger.error("IOExc", ioExc);
			addErrorMessage(null, "Erro I/O", ioExc.getMessage());
		}
	}

	/** Upload de Protocolo */
	public void handleUploadAnexoProtocolo(final FileUploadEvent event) {

		logger.debug("Efetuando upload Anexo Protocolo, arquivo=" + event.getFile().getFileName());

		if (!hasAuthorization(coreMBean, "Incluir Anexo correspondência", tipoClasseCorresp, true)) {

			return;
		}

		this.tipoAnexo = TipoAnexoCorrespondencia.TIPO_CARTA_PROTOCOLO.getCode();

		Integer idEmpresa = this.correspondencia.getId().getIdEmpresa();
		Integer idCorresp = this.correspondencia.getId().getIdCorrespondencia();

		CorrespondenciaAnexo uploadTemp = new CorrespondenciaAnexo();
		uploadTemp.getId().setIdEmpresa(idEmpresa);
		uploadTemp.getId().setIdCorrespondencia(idCorresp);
		uploadTemp.setTipoAnexo(tipoAnexo);

		try {

			// Here the sequence is taken right after the key fields are set, with no
			// internalUploadAnexo step beforehand.
			uploadTemp.getId().setSequencia(this.correspondenciaService.getSequenciaAnexo(idCorresp, idEmpresa,
					TipoAnexoCorrespondencia.fromStringOrNull(tipoAnexo), uploadTemp.getIdResponsavel()));

		} catch (BusinessException bizExc) {

			logger.error("bizExc", bizExc);

			addErrorMessage(null, "Erro upload", bizExc);

		} catch (Exception exc) {

			logger.error("Exc", exc);
			addErrorMessage(null, "Erro de sistema inesperado:", exc.getMessage());
		}

		UploadedFile file = event.getFile();
		String extensao = FilenameUtils.getExtension(file.getFileName()).toLowerCase();

		// The extension is checked before the stream is opened, so an invalid file is never read
		// or registered.
		if (!validaDocumento(extensao)) {

			addErrorMessage(null, "Arquivo", "Extensão do arquivo não é válida!");
			return;
		}

		// Limita o nome do anexo aos últimos 150 caracteres do nome do arquivo
		String nomeAnexo = file.getFileName();
		int max = 150;

		// Only the last 150 characters are kept, so the extension survives. A 200-character name
		// keeps characters 50 to 199.
		if (nomeAnexo.length() > max) {

			nomeAnexo = nomeAnexo.substring(nomeAnexo.length() - max, nomeAnexo.length());
		}

		try (InputStream istream = file.getInputStream()) {

			UploadedFileInfo fileInfo = new UploadedFileInfo(nomeAnexo, file.getContentType(), file.getSize(), istream);

			// Protocol letters are registered through the service rather than saveAnexo. The
			// stored id and content are copied back onto the temporary attachment.
			CorrespondenciaAnexo anexoDB = this.correspondenciaService.registraUploadAnexo(uploadTemp, fileInfo,
					this.correspondencia.getIdArea(), this.coreMBean.getUsuario().getId());

			uploadTemp.setIdAnexo(anexoDB.getIdAnexo());
			uploadTemp.setAnexo(anexoDB.getAnexo());

		} catch (IOException ioExc) {

			logger.error("IOExc", ioExc);
			addErrorMessage(null, "Erro I/O", ioExc.getMessage());
		}

		// The history entry uses the full original file name, not the truncated one stored with
		// the attachment.
		String descricaoHistorico = String.format("Carta protocolo '%s' incluída", file.getFileName());

		this.correspondenciaService.criarHistorico(idEmpresa, idCorresp, descricaoHistorico, null,
				this.coreMBean.getUsuario().getId());
	}

	/**
	 * Runs once after a batch of protocol uploads. It reloads the list, attachments and history a
	 * single time rather than once per file.
	 */
	public void handleCompleteUploadAnexoProtocolo() {

		logger.debug("Upload Anexo Protocolo, completo");

		Integer idEmpresa = this.correspondencia.getId().getIdEmpresa();
		Integer idCorresp = this.correspondencia.getId().getIdCorrespondencia();

		this.anexos = this.correspondenciaService.findAnexos(idCorresp, idEmpresa);

		this.initAnexos();
		this.fillHistoricos();

		addFlashMessage("growl", "Arquivo", "Carta protocolo incluída(s) com sucesso.");
	}

	public void handleUploadAnexoProtocoloEntrada(final FileUploadEvent event) {

		logger.debug("Upload Anexo Protocolo entrada, arquivo=" + event.getFile().getFileName());

		if (!hasAuthorization(coreMBean, "Incluir Anexo correspondência", tipoClasseCorresp, true)) {

			return;
		}

		// The type code comes from the enum, so fromString below maps it back to the same
		// constant.
		this.tipoAnexo = TipoAnexoCorrespondencia.TIPO_PROTOCOLO_ENTRADA.getCode();

		this.anexoProtocoloEntrada = new CorrespondenciaAnexo();
		this.anexoProtocoloEntrada.getId().setIdEmpresa(this.correspondencia.getId().getIdEmpresa());
		this.anexoProtocoloEntrada.getId().setIdCorrespondencia(this.correspondencia.getId().getIdCorrespondencia());
		this.anexoProtocoloEntrada.setTipoAnexo(this.tipoAnexo);

		try {

			if (this.internalUploadAnexo(this.anexoProtocoloEntrada, event.getFile().getFileName(),
					event.getFile().getContentType(), event.getFile().getSize()) == null) {
				return;
			}

			this.anexoProtocoloEntrada.getId().setSequencia(this.correspondenciaService.getSequenciaAnexo(
					this.correspondencia.getId().getIdCorrespondencia(), this.correspondencia.getId().getIdEmpresa(),
					TipoAnexoCorrespondencia.fromStringOrNull(this.anexoProtocoloEntrada.getTipoAnexo()),
					this.anexoProtocoloEntrada.getIdResponsavel()));

		} catch (BusinessException bizExc) {

			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Erro upload", bizExc);

		} catch (Exception exc) {

			logger.error("Exc", exc);
			addErrorMessage(null, "Erro de sistema inesperado:", exc.getMessage());
		}

		final UploadedFile file = event.getFile();

		try (InputStream istream = file.getInputStream()) {

			UploadedFileInfo fileInfo = new UploadedFileInfo(file.getFileName(), file.getContentType(), file.getSize(),
					istream);

			this.saveAnexo(this.anexoProtocoloEntrada, fileInfo);

			if (multiplo != null && multiplo) {

				this.anexoProtocoloEntrada = null;
			}

			this.anexos = this.correspondenciaService.findAnexos(this.correspondencia.getId().getIdCorrespondencia(),
					this.correspondencia.getId().getIdEmpresa());

		} catch (IOException ioExc) {

			logger.error("IOExc", ioExc);
			addErrorMessage(null, "Erro I/O", ioExc.getMessage());
		}

	}

	public void handleUploadAnexoEncerramento(final FileUploadEvent event) {

		logger.debug("Efetuando upload Anexo Encerramento, arquivo=" + event.getFile().getFileName());

		if (!hasAuthorization(coreMBean, "Incluir Anexo correspondência", tipoClasseCorresp, true)) {

			return;
		}

		TipoAnexoCorrespondencia anexoTipo = TipoAnexoCorrespondencia.TIPO_ENCERRAMENTO;

		this.tipoAnexo = anexoTipo.getCode();

		this.anexoEncerramento = new CorrespondenciaAnexo();
		this.anexoEncerramento.getId().setIdEmpresa(this.correspondencia.getId().getIdEmpresa());
		this.anexoEncerramento.getId().setIdCorrespondencia(this.correspondencia.getId().getIdCorrespondencia());
		this.anexoEncerramento.setTipoAnexo(anexoTipo.getCode());

		try {

			if (this.internalUploadAnexo(this.anexoEncerramento, event.getFile().getFileName(),
					event.getFile().getContentType(), event.getFile().getSize()) == null) {
				return;
			}

			this.anexoEncerramento.getId().setSequencia(this.correspondenciaService.getSequenciaAnexo(
					this.correspondencia.getId().getIdCorrespondencia(), this.correspondencia.getId().getIdEmpresa(),
					anexoTipo, this.anexoEncerramento.getIdResponsavel()));

		} catch (BusinessException bizExc) {

			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Erro upload", bizExc);

		} catch (Exception exc) {

			logger.error("Exc", exc);
			addErrorMessage(null, "Erro de sistema inesperado:", exc.getMessage());
		}

		final UploadedFile file = event.getFile();

		try (InputStream istream = file.getInputStream()) {

			UploadedFileInfo fileInfo = new UploadedFileInfo(file.getFileName(), file.getContentType(), file.getSize(),
					istream);

			this.saveAnexo(this.anexoEncerramento, fileInfo);

			if (multiplo != null && multiplo) {

				this.anexoEncerramento = null;
			}

			this.anexos = this.correspondenciaService.findAnexos(this.correspondencia.getId().getIdCorrespondencia(),
					this.correspondencia.getId().getIdEmpresa());

		} catch (IOException ioExc) {

			logger.error("IOExc", ioExc);
			addErrorMessage(null, "Erro I/O", ioExc.getMessage());
		}

	}

	public void handleUploadAnexoEnvioProtocolo(final FileUploadEvent event) {

		logger.debug("Efetuando upload Envio Protocolo, arquivo=" + event.getFile().getFileName());

		if (!hasAuthorization(coreMBean, "Incluir Anexo correspondência", tipoClasseCorresp, true)) {

			return;
		}

		TipoAnexoCorrespondencia anexoTipo = TipoAnexoCorrespondencia.TIPO_ENVIO_PROTOCOLO;

		this.tipoAnexo = anexoTipo.getCode();

		this.anexoEnvioProtocolo = new CorrespondenciaAnexo();
		this.anexoEnvioProtocolo.getId().setIdEmpresa(this.correspondencia.getId().getIdEmpresa());
		this.anexoEnvioProtocolo.getId().setIdCorrespondencia(this.correspondencia.getId().getIdCorrespondencia());
		this.anexoEnvioProtocolo.setTipoAnexo(anexoTipo.getCode());

		try {

			if (this.internalUploadAnexo(this.anexoEnvioProtocolo, event.getFile().getFileName(),
					event.getFile().getContentType(), event.getFile().getSize()) == null) {
				return;
			}

			this.anexoEnvioProtocolo.getId().setSequencia(this.correspondenciaService.getSequenciaAnexo(
					this.correspondencia.getId().getIdCorrespondencia(), this.correspondencia.getId().getIdEmpresa(),
					anexoTipo, this.anexoEnvioProtocolo.getIdResponsavel()));

		} catch (BusinessException bizExc) {

			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Erro upload", bizExc);

		} catch (Exception exc) {

			logger.error("Exc", exc);
			addErrorMessage(null, "Erro de sistema inesperado:", exc.getMessage());
		}

		final UploadedFile file = event.getFile();

		try (InputStream istream = file.getInputStream()) {

			UploadedFileInfo fileInfo = new UploadedFileInfo(file.getFileName(), file.getContentType(), file.getSize(),
					istream);

			this.saveAnexo(this.anexoEnvioProtocolo, fileInfo);

			if (multiplo != null && multiplo) {

				this.anexoEnvioProtocolo = null;
			}

			this.anexos = this.correspondenciaService.findAnexos(this.correspondencia.getId().getIdCorrespondencia(),
					this.correspondencia.getId().getIdEmpresa());

		} catch (IOException ioExc) {

			logger.error("IOExc", ioExc);
			addErrorMessage(null, "Erro I/O", ioExc.getMessage());
		}

	}

	public void handleUploadAprovarReprovar(final FileUploadEvent event) {

		logger.debug("Efetuando upload Anexo Aprovar/Reprovar, arquivo=" + event.getFile().getFileName());

		if (!hasAuthorization(coreMBean, "Incluir Anexo correspondência", tipoClasseCorresp, true)) {

			return;
		}

		TipoAnexoCorrespondencia anexoTipo = TipoAnexoCorrespondencia.TIPO_CARTA_RESPOSTA_RESPONSAVEL;

		this.tipoAnexo = anexoTipo.getCode();

		Integer idEmpresa = this.correspondencia.getId().getIdEmpresa();
		Integer idCorresp = this.correspondencia.getId().getIdCorrespondencia();

		// This attachment is a local variable, so, unlike the other upload kinds, it is not kept
		// in a field or cleared in multiple mode.
		CorrespondenciaAnexo anexoAprovaReprova = new CorrespondenciaAnexo();
		anexoAprovaReprova.getId().setIdEmpresa(idEmpresa);
		anexoAprovaReprova.getId().setIdCorrespondencia(idCorresp);
		anexoAprovaReprova.setTipoAnexo(anexoTipo.getCode());

		try {

			if (this.internalUploadAnexo(anexoAprovaReprova, event.getFile().getFileName(),
					event.getFile().getContentType(), event.getFile().getSize()) == null) {
				return;
			}

			anexoAprovaReprova.getId().setSequencia(this.correspondenciaService.getSequenciaAnexo(idCorresp,
					idEmpresa, anexoTipo, anexoAprovaReprova.getIdResponsavel()));

		} catch (BusinessException bizExc) {

			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Erro upload", bizExc);

		} catch (Exception exc) {

			logger.error("Exc", exc);
			addErrorMessage(null, "Erro de sistema inesperado:", exc.getMessage());
		}

		final UploadedFile file = event.getFile();

		try (InputStream istream = file.getInputStream()) {

			UploadedFileInfo fileInfo = new UploadedFileInfo(file.getFileName(), file.getContentType(), file.getSize(),
					istream);

			this.saveAnexo(anexoAprovaReprova, fileInfo);

			this.anexos = this.correspondenciaService.findAnexos(idCorresp, idEmpresa);

		} catch (IOException ioExc) {

			logger.error("IOExc", ioExc);
			addErrorMessage(null, "Erro I/O", ioExc.getMessage());
		}

	}

	public void cancelProtocolar() {

		logger.debug("cancelProtocolar()");
	}

	/**
	 * Calculates the notification value from the selected group and level. The value stays null
	 * when either is missing or the group has no multa.
	 */
	public void calculaValorNotificacao() {

		if (this.correspondencia == null) {

			return;
		}

		// The value is cleared first, so any early return below leaves it null rather than stale
		// from a previous calculation.
		this.correspondencia.setValorNotificacao(null);

		Integer idGrupo = this.correspondencia.getIdNotificacaoGrupo();
		Integer idNivel = this.correspondencia.getIdNotificacaoNivel();

		NotificacaoGrupo grupoNotif = null;
		NotificacaoNivel nivelNotif = null;

		// Encontra o grupo nos dados carregados anteriormente, com base no id do grupo
		// correspondido
		if (this.gruposNotificacao != null) {

			for (NotificacaoGrupo grpNtf : this.gruposNotificacao) {

				// The first entry whose id matches wins. A null id on the correspondence matches
				// nothing, which ends in the early return below.
				if (grpNtf.getId().equals(idGrupo)) {

					grupoNotif = grpNtf;
					break;
				}
			}
		}

		// Encontra o nivel nos dados carregados anteriormente, com base no id do nivel
		// correspondido
		if (this.niveisNotificacao != null) {

			for (NotificacaoNivel nvlNtf : this.niveisNotificacao) {

				if (nvlNtf.getId().equals(idNivel)) {

					nivelNotif = nvlNtf;
					break;
				}
			}
		}

		// Both the group and the level must be present in the lists loaded for the view; otherwise
		// no value is set.
		if (grupoNotif == null || nivelNotif == null) {

			return;
		}

		NotificacaoNivel nivel = nivelNotif;

		// The chosen group and level are stored on the correspondence even when the group has no
		// multa and no value is computed below.
		this.correspondencia.setNotificacaoGrupo(grupoNotif);
		this.correspondencia.setNotificacaoNivel(nivelNotif);

		// Efetua o calculo apenas se ambos existirem
		logger.debug("Calculando valor da notificação...");

		Double baseCalculo = null;
		BigDecimal valPenalidade = nivel.getPenalidade();
		if (valPenalidade == null) {
			valPenalidade = BigDecimal.ZERO;
		}
		// Penalidade is a percentage of the group's multa, so 10 becomes 0.10. A missing
		// penalidade counts as zero, which yields a value of zero rather than null.
		double valPorcentagem = valPenalidade.doubleValue() / 100d;

		if (grupoNotif.getMulta() != null) {
			baseCalculo = grupoNotif.getMulta().doubleValue() * valPorcentagem;
		}

		// A missing dias or multiplicador counts as 1, so it leaves the product unchanged.
		Integer dias = this.correspondencia.getDiasNotificacao();
		if (dias == null) {
			dias = 1;
		}

		Integer multiplicador = this.correspondencia.getMultiplicadorNotificacao();
		if (multiplicador == null) {
			multiplicador = 1;
		}

		Double agravante = 0d;

		if (this.correspondencia.getValorAgravante() != null) {

			// Agravante and atenuante are also percentages: 20 becomes 0.20 and raises the value
			// by 20%. An atenuante of 100 or more drives the result to zero or below.
			agravante = this.correspondencia.getValorAgravante().doubleValue() / 100d;
		}

		Double atenuante = 0d;

		if (this.correspondencia.getValorAtenuante() != null) {

			atenuante = this.correspondencia.getValorAtenuante().doubleValue() / 100d;
		}

		// Sem multa no grupo não há base de cálculo; o valor fica nulo
		if (baseCalculo == null) {
			return;
		}

		// Result = base × multiplicador × dias × (1 + agravante) × (1 − atenuante). With multa
		// 1000 and penalidade 10, the base is 100. With multiplicador 2 and dias 3, that gives
		// 600. Agravante 20 raises it to 720, and atenuante 10 lowers it to 648.
		Double resultado = baseCalculo
				* (multiplicador.intValue() * dias.intValue() * (1.0d + agravante) * (1.0d - atenuante));

		// The BigDecimal is built from the double's decimal string rather than from the double
		// itself, so 648.0 stays "648.0" instead of its exact binary expansion.
		this.correspondencia.setValorNotificacao(new BigDecimal(resultado.toString()));

		logger.debug("Nivel={}, Penalidade={}, Valor da notificação = {}", nivel.getNivel(), valPenalidade, resultado);
	}

	
	public void prepareResponsavelInfo() {		
		logger.debug("Prepare addResponsavel...");
		this.destinatario = new CorrespondenciaDestinatario();
		this.destinatario.getId().setIdEmpresa( this.correspondencia.getId().getIdEmpresa() );
		this.destinatario.getId().setIdCorrespondencia( this.correspondencia.getId().getIdCorrespondencia() );
		
		this.filtroUsuarios = null;
		this.areasSelecionadas.clear();
		this.responsaveisSelecionados.clear();
		this.usuarios = new ArrayList<>();
		// *** Carregando dados ***
		try {
			List<UsuarioArea> areasResponsaveisCache = new ArrayList<UsuarioArea>();
			this.areasResponsaveis = new ArrayList<EmpresaArea>();
			areasResponsaveisCache = this.segurancaService.findUsuariosAreaByEmpresa( this.correspondencia.getId().getIdEmpresa(), null, null, false );
			for (UsuarioArea area : areasResponsaveisCache) {
				if ( !this.areasResponsaveis.contains( area.getArea() ) ) {
					this.areasResponsaveis.add( area.getArea() );
				}
			}
			this.areasResponsaveis.sort(
			    new Comparator<EmpresaArea>() {
			        public int compare(EmpresaArea o1, EmpresaArea o2) {
			            if (o1 == null || o2 == null) {
			                return 0;
			            } else {
			                if (o1.getSigla() == null || o2.getSigla() == null) {
			                    return 0;
			                } else {
			                    return o1.getSigla().compareTo(o2.getSigla());
			                }
			            }
			        }
			    }         
			);
			this.responsaveisAreaCache = cadastroService.findResponsaveisArea(this.correspondencia.getId().getIdEmpresa());
		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Carregando responsáveis", bizExc);
		}
	}

	
	public void addResponsavelInfo() {
		if (this.responsaveisSelecionados == null) {
			return;
		}
		logger.debug("Adicionando usuário...");
		try {
			for (Usuario usu : this.responsaveisSelecionados) {
				this.destinatario = new CorrespondenciaDestinatario();
				this.destinatario.setIdUsuario( usu.getId() );
				this.destinatario.setUsuario( usu );
				this.destinatario.setIdUsuarioIns( coreMBean.getUsuario().getId() );
				this.destinatario.getId().setIdCorrespondencia( this.correspondencia.getId().getIdCorrespondencia() );
				this.destinatario.getId().setIdEmpresa( this.correspondencia.getId().getIdEmpresa() );
				this.destinatario.setTipo( 3 );
				this.destinatario = this.correspondenciaService.saveDestinatario( this.destinatario, coreMBean.getUsuario().getId() );
				this.responsaveisInfo.add( this.destinatario );
			}
			this.usuarios.clear();
			this.responsaveisSelecionados.clear();
			this.areasSelecionadas.clear();
			initResponsaveis();
		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Erro salvando responsáveis.", bizExc);
		}
	}

	
	public void confirmaLeitura() {
		logger.debug("Confirmando leitura da correspondência...");
		if (this.destinatario == null) {
			return;
		}
		this.correspondenciaService.confirmaLeitura(this.destinatario.getId().getIdEmpresa(), this.destinatario.getId().getIdCorrespondencia(), this.destinatario.getId().getSequencia() );
	}

	
	public Boolean isUsuarioLeitura(CorrespondenciaDestinatario usuario) {
		Boolean leitura = false;
		if (coreMBean.getUsuario().getId().equals( usuario.getIdUsuario() )) { 
			leitura = true;
		}
		return leitura;
	}

	public void removeResponsavelInfo() {
		if (this.destinatario == null) {
			addErrorMessage(null, "Usuário", "Selecione um usuário para remover.");
			return;
		}
		try {
			this.correspondenciaService.removeDestinatario( this.destinatario.getId().getIdEmpresa(), this.destinatario.getId().getIdCorrespondencia(), this.destinatario.getId().getSequencia() );
			this.initResponsaveis();
		} catch (BusinessException bizExc) {
			addErrorMessage(null, "Erro removendo usuário.", bizExc);
			logger.error("bizExc", bizExc);
		}		
	}

	
	public void prepareAddLinkExterno() {
		logger.debug( "Iniciando prepareAddLinkExterno...");
		if ( !this.hasAuthorization(this.coreMBean, "Incluir Anexo correspondência", this.tipoClasseCorresp, true) ) {
			return;
		}
		if ( this.recusaInclusaoAnexoEncerrada( TipoAnexoCorrespondencia.TIPO_ANEXO.getCode() ) ) {
			return;
		}
		if ( this.recusaInclusaoAnexoEmEdicao( TipoAnexoCorrespondencia.TIPO_ANEXO.getCode() ) ) {
			return;
		}
		this.anexoItem = new CorrespondenciaAnexo();
		this.anexoItem.getId().setIdEmpresa( this.correspondencia.getId().getIdEmpresa() );
		this.anexoItem.getId().setIdCorrespondencia( this.correspondencia.getId().getIdCorrespondencia() );
	}

	
	public void saveUrlAnexo() {
		logger.debug( "Iniciando saveUrlAnexo...");
		if (this.anexoItem == null) {
			return;
		}
		if ( !this.hasAuthorization(this.coreMBean, "Incluir Anexo correspondência", this.tipoClasseCorresp, true) ) {
			return;
		}
		if ( this.recusaInclusaoAnexoEncerrada( TipoAnexoCorrespondencia.TIPO_ANEXO.getCode() ) ) {
			return;
		}
		if ( this.recusaInclusaoAnexoEmEdicao( TipoAnexoCorrespondencia.TIPO_ANEXO.getCode() ) ) {
			return;
		}
		if ( this.anexoItem.getId().getSequencia() != null || this.anexoItem.getDatHorCadastro() != null ) {
			addErrorMessage(null, "Link externo", "Abra o Link externo pelo botão para incluir um novo link.");
			return;
		}
		try {
			CorrespondenciaAnexo anexo = this.anexoItem;
			anexo.setTipoAnexo( TipoAnexoCorrespondencia.TIPO_ANEXO.getCode() );
			this.marcarInclusaoAposEncerramento(anexo);
			if (this.anexos == null) {
				this.anexos = new ArrayList<CorrespondenciaAnexo>();
			}
			if ( anexo.getIdResponsavel() == null) {
				anexo.setIdResponsavel( this.coreMBean.getUsuario().getId() );
			}
			this.anexos.add( this.correspondenciaService.saveAnexo(anexo, this.correspondencia.getId().getIdCorrespondencia(), this.coreMBean.getUsuario().getId()) );
			String descricaoHistorico = "Anexo incluído"; 
			this.correspondenciaService.criarHistorico(this.correspondencia.getId().getIdEmpresa(), this.correspondencia.getId().getIdCorrespondencia(), descricaoHistorico, null, this.coreMBean.getUsuario().getId());
			initAnexos();
			fillHistoricos();
			this.actualFocus = ":correspEditForm:tabCarta:nroProcesso";
			if (!this.correspondencia.getTipoCorrespondencia().getClasse().equals( "COE" )) {
				this.actualFocus = ":correspEditForm:tabCarta:nroDocumento";
			}
			addFlashMessage("growl", "Arquivo", "Link externo incluído com sucesso.");
		} catch (BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			addErrorMessage(null, "Erro", bizExc);
		}
	}

	
	public void saveIntegracoesExternas() {
		try {
			this.correspondenciaService.saveIntegracoesExternas(this.correspondencia.getId().getIdEmpresa(), this.correspondencia.getId().getIdCorrespondencia(), this.integracoesExternas);
			addFlashMessage("growl", "Arquivo", "Integração externa atualizada.");
		} catch (BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			addErrorMessage(null, "Erro", bizExc);
		}
	}

	
	public void deleteRelacao() {
		logger.debug( "deleteRelacao..." );
		Map<String, String> params = getFacesCtx().getExternalContext().getRequestParameterMap();
		Integer idCorrespondencia = null;
		Integer idEmpresa = null;
		Integer sequencia = null;
		if (params.containsKey( "idCorrespondencia" )) {
			idCorrespondencia = Integer.valueOf( params.get("idCorrespondencia") );
		}
		if (params.containsKey( "idEmpresa" )) {
			idEmpresa = Integer.valueOf( params.get("idEmpresa") );
		}
		if (params.containsKey( "sequencia" )) {
			sequencia = Integer.valueOf( params.get("sequencia") );
		}
		try {
			if (idCorrespondencia != null && idEmpresa != null && sequencia != null) {
				this.correspondenciaService.deleteRelacao(idEmpresa, idCorrespondencia, sequencia);
			}
			this.refreshView();
		} catch (BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			addErrorMessage(null, "Erro removendo referência.", bizExc);
		}
	}

	
	public String getFieldLabel(String fieldName) {
		if (fieldName == null || fieldName.isEmpty()) {
			return null;
		} else {
			if (this.preferencias == null || this.preferencias.isEmpty()) {
				return null;
			} else {
				String label = null;
				for (DicionarioPropertyVO itemDic : preferencias) {
					if ( itemDic.getName().equalsIgnoreCase( fieldName ) ) {
						label = itemDic.getLabel();
					}
				}
				String classe = this.tipoClasseCorresp;
				if (classe == null) {
					classe = "COR";
				}
				if (this.configTelaMap != null) {
					ConfiguracaoInterfaceVO configTela = this.configTelaMap.get(classe);
					if (configTela != null && configTela.getRenameFields() != null) {
						for (KeyValue item : configTela.getRenameFields()) {
							if (item.getKey().toString().equalsIgnoreCase( fieldName)) {
								label = item.getValue();
							}
						}
					}
				}
				if (label != null) {
					return label;
				} else {
					return fieldName;
				}
			}
		}
	}

	
	private void createColumnsConfigCorresp() {
		logger.debug( "Criando colunas de configuração..." );
		Map<String, DicionarioPropertyVO> usrPref;
		if (this.correspondencia != null && this.correspondencia.getId().getIdEmpresa() != null) {
			usrPref = this.coreService.findConfiguracaoCampos(this.correspondencia.getId().getIdEmpresa(), TipoModulo.CORRESPONDENCIAS);
		} else {
			usrPref = this.coreService.findConfiguracaoCampos(this.idEmpresa, TipoModulo.CORRESPONDENCIAS);
		}
		this.preferencias = new ArrayList<DicionarioPropertyVO>();
		if (usrPref != null) {
			for (DicionarioPropertyVO prefIte : usrPref.values()) {
				this.preferencias.add( prefIte );
			}
		}
		this.selPrefs = new DicionarioPropertyVO[ this.preferencias.size() ];
		this.preferencias.toArray( this.selPrefs );
	}

	
	private void createConfigInterface() {
		String pageName = "correspondenciaNew";
		if (this.idCorrespondencia != null) {
			pageName = "correspondenciaEdit";
		}
		this.configTelaMap = this.coreService.findConfiguracaoInterfaceByFluxo(TipoModulo.CORRESPONDENCIAS, this.idEmpresa, pageName);
	}

	
	public Boolean hasColumn(String coluna) {
		if (coluna == null || coluna.isEmpty()) {
			return false;
		} else {
			boolean colFound = false;
			if (this.preferencias != null && !this.preferencias.isEmpty()) {
				for (DicionarioPropertyVO itemDic : preferencias) {
					if ( itemDic.getName().equalsIgnoreCase( coluna ) ) {
						colFound = true;
						break;
					}
				}
			}
			if ( colFound ) {
				String classe = this.tipoClasseCorresp;
				if (classe == null) {
					classe = "COR";
				}
				if (this.configTelaMap != null) {
					ConfiguracaoInterfaceVO configTela = this.configTelaMap.get(classe);
					if (configTela != null && configTela.getIgnoreFields() != null) {
						for (String fieldName : configTela.getIgnoreFields()) {
							if (fieldName.equalsIgnoreCase( coluna )) {
								colFound = false;
								break;
							}
						}
					}
				}
			}
			return colFound;
		}
	}

	
	public void handleSelectNotificacaoClasse() {
		logger.debug("handleSelectNotificacaoClasse...");
		this.internalHandleSelectNotificacaoClasse();
	}

	public void internalHandleSelectNotificacaoClasse() {
		try {
			List<NotificacaoSubClasse> subClasses = this.notificacaoService.findNotificacoesSubclasse(this.correspondencia.getId().getIdEmpresa(), null);
			this.notificacoesSubclasse = new ArrayList<NotificacaoSubClasse>();
			for (NotificacaoSubClasse sub: subClasses) {
				if (sub.getIdClasse().equals( this.correspondencia.getIdNotificacaoClasse() )) {
					this.notificacoesSubclasse.add( sub );
				}
			}
		} catch (BusinessException bizExc) {
			logger.error("BizExc.internalHandleSelectNotifClasse", bizExc);
			addErrorMessage(null, "Classe notificação", bizExc);
		}
	}

	
	public void prepareRevisoes() {
		this.revisao = null;
		this.revisao = new CorrespondenciaRevisao();
		Integer idEmpresa = this.correspondencia.getId().getIdEmpresa();
		Integer idCorresp = this.correspondencia.getId().getIdCorrespondencia();
		try {
			this.revisoes = this.correspondenciaService.findRevisoes(idEmpresa, idCorresp);
		} catch (BusinessException bizExc) {
			logger.error("BizExc.prepareRevisoes", bizExc);
			addErrorMessage(null, "Preparando", bizExc);
		}
	}

	
	public void handleAddRevisao() {
		try {
			Integer idEmpresa = this.correspondencia.getId().getIdEmpresa();
			Integer idCorresp = this.correspondencia.getId().getIdCorrespondencia();
			this.revisao.getId().setIdEmpresa( idEmpresa );
			this.revisao.getId().setIdCorrespondencia( idCorresp );
			this.revisao.setUsuario( this.coreMBean.getUsuario() );
			this.correspondenciaService.saveRevisao(this.revisao, this.coreMBean.getUsuario().getId());
			this.revisoes = this.correspondenciaService.findRevisoes(idEmpresa, idCorresp);
			this.revisao = new CorrespondenciaRevisao();
		} catch (BusinessException bizExc) {
			logger.error("BizExc.handleAddRevisao", bizExc);
			addErrorMessage(null, "Add revisão", bizExc);
		}
	}

	
	public void removeRevisao() {
		if (this.revisao == null) {
			addErrorMessage(null, "Revisão", "Selecione a revisão para remover.");
			return;
		}
		try {
			Integer idEmpresa = this.correspondencia.getId().getIdEmpresa();
			Integer idCorresp = this.correspondencia.getId().getIdCorrespondencia();
			this.correspondenciaService.deleteRevisao(idEmpresa, idCorresp, this.revisao.getId().getSequencia() );
			this.revisoes = this.correspondenciaService.findRevisoes(idEmpresa, idCorresp);
		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Remove revisão", bizExc);
		}		
	}

	
	public String getOficioViewName() {
		String classeDocto = this.classe;
		if (classeDocto == null && this.correspondencia != null) {
			classeDocto = this.correspondencia.getTipoCorrespondencia().getClasse();
		}
		if (classeDocto == null) {
			addErrorMessage(null, "Classe docto", "Classe de documento não definida, impossível prosseguir.");
			return null;
		}
		if (classeDocto.equals( "COE" ) 
				|| classeDocto.equals( "NFO" )) {
			return "./correspondenciaEditOficio_coe.xhtml";
		} else if (classeDocto.equals( "COR" )) {
			return "./correspondenciaEditOficio_cor.xhtml";
		} else if (classeDocto.equals( "OBR" )) {
			return "./correspondenciaEditOficio_obr.xhtml";
		} else if (classeDocto.equals( "LIC" )) {
			return "./correspondenciaEditOficio_lic.xhtml";
		} else if (classeDocto.equals( "NTF" )
				|| classeDocto.equals( "TRO" )) {
			return "./correspondenciaEditOficio_ntf.xhtml";
		}
		return null;
	}

	
	public void handleSelectDataFinalProtocolo() {
		logger.debug("handleSelectDataFinalProtocolo...");
		this.finalSemana = false;
		this.feriadoDataFinal = false;
		this.descricaoFeriadoDataFinal = null;
		if (this.correspondencia.getDatFinalProtocolo() != null) {
			LocalDate diaSemana = this.correspondencia.getDatFinalProtocolo();
			if ( !diaSemana.getDayOfWeek().equals( DayOfWeek.SATURDAY ) 
					&& !diaSemana.getDayOfWeek().equals( DayOfWeek.SUNDAY ) ) {
				this.finalSemana = false;
			} else {
				this.finalSemana = true;
			}
			this.carregarFeriadoDataFinal( diaSemana );
		}
	}

	
	private void carregarFeriadoDataFinal(LocalDate data) {
		this.feriadoDataFinal = false;
		this.descricaoFeriadoDataFinal = null;
		if (data == null) {
			return;
		}
		try {
			Calendario calendario = this.coreService.getCalendario( this.correspondencia.getId().getIdEmpresa(), data );
			if (calendario != null && Boolean.TRUE.equals( calendario.isFeriadoFlag() )) {
				this.feriadoDataFinal = true;
				this.descricaoFeriadoDataFinal = calendario.getDescricaoFeriado();
			}
		} catch (Exception exc) {
			logger.warn("Falha consultando feriado no calendário, data={}", data, exc);
			this.feriadoDataFinal = false;
			this.descricaoFeriadoDataFinal = null;
		}
	}

	
	public String getAlertaDataFinal() {
		if (Boolean.TRUE.equals( this.finalSemana )) {
			return "O dia cai em um final de semana.";
		}
		if (Boolean.TRUE.equals( this.feriadoDataFinal )) {
			if (this.descricaoFeriadoDataFinal != null && !this.descricaoFeriadoDataFinal.isBlank()) {
				return String.format( "O dia cai em um feriado: %s.", this.descricaoFeriadoDataFinal );
			}
			return "O dia cai em um feriado.";
		}
		return null;
	}

	
	public void prepareProrrogarPrazo() {
		logger.debug("prepareProrrogarPrazo...");
		if (this.prorrogacao == null) {
			this.prorrogacao = new CorrespondenciaProrrogacao();
		}
	}

	public void prepareAprovacaoProrrogarPrazo() {
		logger.debug("prepareAprovacaoProrrogarPrazo...");
		try {
			correspondencia = correspondenciaService.getCorrespondenciaById(idCorrespondencia, idEmpresa);

			if (prorrogacao == null) {
				prorrogacao = new CorrespondenciaProrrogacao();
			}
			prorrogacao.setUsuarioSolicitacao(segurancaService.getUsuarioById(prorrogacao.getIdUsuarioSolicitacao()));
		
		} catch (BusinessException bizExc) {
			logger.error("Falha ao preparar prorrogação: idCorresp={}, idEmpresa={}, idUsuario={}",
					new Object[] { idCorrespondencia, idEmpresa, coreMBean.getUsuario().getId(), bizExc });
			addErrorMessage(null, "Preparar prorrogação", bizExc);
		}
	}

	public void solicitaProrrogarPrazo() {
		logger.debug("solicitaProrrogarPrazo...");
		try {
			Integer idEmpresa = correspondencia.getId().getIdEmpresa();
			Integer idCorresp = correspondencia.getId().getIdCorrespondencia();
			Integer idUsuario = coreMBean.getUsuario().getId();
			correspondenciaService.prorrogarPrazo(idEmpresa, idCorresp, prorrogacao.getTipo(), prorrogacao.getDias(), prorrogacao.getData(),
					prorrogacao.getMotivo(), idUsuario);
			refreshView();
		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Solicitar prorrogação", bizExc);
		}
	}

	public String aprovaProrrogarPrazo() {
		logger.debug("aprovaProrrogarPrazo...");
		try {
			Integer idEmpresa = correspondencia.getId().getIdEmpresa();
			Integer idCorresp = correspondencia.getId().getIdCorrespondencia();
			Integer idUsuario = coreMBean.getUsuario().getId();
			boolean aceitaProrrogacao = true;
			String motivoAprovaReprova = null;
			if (prorrogacao != null) {
				motivoAprovaReprova = prorrogacao.getMotivoAprovaReprova();
			}
			correspondenciaService.aprovarProrrogacaoPrazo(idEmpresa, idCorresp, aceitaProrrogacao, motivoAprovaReprova, idUsuario);

			addFlashMessage("growl", "Salvando", "Prorrogação de prazos aprovada.");

			StringBuilder fwdPage = new StringBuilder();
			fwdPage.append("/pages/correspondencias");
			fwdPage.append("/correspondenciaEdit.faces");
			fwdPage.append("?faces-redirect=true");
			fwdPage.append("&idEmpresa=").append(idEmpresa);
			fwdPage.append("&idCorrespondencia=").append(idCorresp);

			return fwdPage.toString();

		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Aprovar prorrogação", bizExc);
			return null;
		}
	}

	public String reprovaProrrogarPrazo() {
		logger.debug("reprovaProrrogarPrazo...");
		try {
			Integer idEmpresa = correspondencia.getId().getIdEmpresa();
			Integer idCorresp = correspondencia.getId().getIdCorrespondencia();
			Integer idUsuario = coreMBean.getUsuario().getId();
			boolean aceitaProrrogacao = false;
			String motivoAprovaReprova = null;
			if (prorrogacao != null) {
				motivoAprovaReprova = prorrogacao.getMotivoAprovaReprova();
			}
			correspondenciaService.aprovarProrrogacaoPrazo(idEmpresa, idCorresp, aceitaProrrogacao, motivoAprovaReprova, idUsuario);

			addFlashMessage("growl", "Salvando", "Prorrogação de prazos reprovada.");

			StringBuilder fwdPage = new StringBuilder();
			fwdPage.append("/pages/correspondencias");
			fwdPage.append("/correspondenciaEdit.faces");
			fwdPage.append("?faces-redirect=true");
			fwdPage.append("&idEmpresa=").append(idEmpresa);
			fwdPage.append("&idCorrespondencia=").append(idCorresp);

			return fwdPage.toString();

		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Reprovar prorrogação", bizExc);
			return null;
		}
	}

	public void prepareNumeroCarta() {
		logger.debug("prepareNumeroCarta...");
		if (modelosNumeracao != null) {
			modelosNumeracao.clear();
		}
		try {
			List<ModeloNumeracao> modelosNros = correspondenciaService.findModelosNumeracao(correspondencia.getEmpresa().getId(), 
					correspondencia.getIdArea(), getCorrespondencia().getIdEntidade());
			for (ModeloNumeracao modelo : modelosNros) {
				if (modelo.getTipo() == 1) {
					modelosNumeracao.add(modelo);
				}
			}
			Map<String, Object> sessionMap = FacesContext.getCurrentInstance().getExternalContext().getSessionMap();
			sessionMap.put("modelosNros", modelosNumeracao);
			sessionMap.put("correspId", correspondencia.getId());
			sessionMap.put("idArea", correspondencia.getIdArea());

			if (modelosNumeracao.size() > 1) {

				DialogFrameworkOptions options = DialogFrameworkOptions.builder()
					.widgetVar("numerosCartaDialog")
					.resizable(false)
					.build();
				
				PrimeFaces.Dialog dialogApi = PrimeFaces.current().dialog();		
				sessionMap.put("dynamicDialog", dialogApi);
				dialogApi.openDynamic("/pages/correspondencias/dialogNumeroCarta.faces", options, null);

			} else {
				saveNumeroCarta();
			}
		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			addErrorMessage(null, "prepareNumeroCarta", bizExc);
		}
	}

	public void prepareProtocoloInterno() {
		logger.debug("prepareProtocoloInterno...");
		if (protocolosInternos != null) {
			protocolosInternos.clear();
		} else {
			protocolosInternos = new ArrayList<>();
		}
		try {
			processoInterno = new ProcessoInterno();
			if (correspondencia.getNroProcesso() != null) {
				processoInterno.setNroProcesso(correspondencia.getNroProcesso());
			}
			for (ModeloNumeracao modelo : modelosNumeracao) {
				if (modelo.getTipo() == 2) {
					protocolosInternos.add(modelo);
				}
			}
			temas = cadastroService.findTemas(null, correspondencia.getId().getIdEmpresa());
		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			addErrorMessage(null, "prepareProtocoloInterno", bizExc);
		}
	}

	public List<KeyValue> completeTema(String searchToken) {
		try {
			List<KeyValue> result = new ArrayList<KeyValue>();
			Integer idEmpresa = correspondencia.getId().getIdEmpresa();
			List<Tema> temas = cadastroService.findTemas(searchToken, idEmpresa);
			for (Tema tema : temas) {
				result.add(new KeyValue(tema.getId(), tema.getDescricao()));
			}
			return result;
		} catch (BusinessException bizExc) {
			addErrorMessage(null, "Erro buscando temas.", bizExc);
			return null;
		}
	}

	public CorrespondenciaNumero calcularNroProtocoloInterno() {
		logger.debug("calcularNroProtocoloInterno...");

		var params = getFacesCtx().getExternalContext().getRequestParameterMap();
		Integer idModelo = Integer.valueOf(params.get("idModelo"));
		Integer idEmpresa = null;
		Integer idCorresp = null;
		Integer idArea = null;

		try {

			if (params.containsKey("idEmpresa")) {
				idEmpresa = Integer.valueOf(params.get("idEmpresa"));
			}
			if (params.containsKey("idCorresp")) {
				idCorresp = Integer.valueOf(params.get("idCorresp"));
			}
			if (params.containsKey("idArea")) {
				idArea = Integer.valueOf(params.get("idArea"));
			}

			var idUsuario = coreMBean.getUsuario().getId();

			if (correspondencia != null) {
				if (idEmpresa == null) {
					idEmpresa = correspondencia.getId().getIdEmpresa();
				}
				if (idCorresp == null) {
					idCorresp = correspondencia.getId().getIdCorrespondencia();
				}
				if (idArea == null) {
					idArea = correspondencia.getIdArea();
				}
			}

			numeroProtocolo = correspondenciaService.calcularNumeroProtocoloInterno(idCorresp, idEmpresa, idUsuario, idModelo, idArea);

			if (tipoProtocoloInterno != null && !tipoProtocoloInterno.equals("PRTCI")) {
				if (processoInterno == null) {
					processoInterno = new ProcessoInterno();
				}
				String protIntTxt = null;
				if (numeroProtocolo.getNroMinuta() != null) {
					protIntTxt = RegExpUtil.onlyNumbers(numeroProtocolo.getNroMinuta());
				}
				if (protIntTxt != null && !protIntTxt.isEmpty()) {
					Integer idProcessoInterno = Integer.valueOf(protIntTxt);
					processoInterno.setNroProcessoInterno(idProcessoInterno);
				}
			} else {
				correspondencia.setNroProtocoloInterno(numeroProtocolo.getNroMinuta());
			}

			return numeroProtocolo;

		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			addErrorMessage(null, "calcularNroProtocoloInterno", bizExc);
			return null;
		}

	}

	public void saveNroProtocoloInterno() {
		logger.debug("saveNroProtocoloInterno...");

		var params = getFacesCtx().getExternalContext().getRequestParameterMap();
		Integer idModelo = Integer.valueOf(params.get("idModelo"));
		Integer idEmpresa = null;
		Integer idCorresp = null;
		Integer idArea = null;

		try {

			if (params.containsKey("idEmpresa")) {
				idEmpresa = Integer.valueOf(params.get("idEmpresa"));
			}
			if (params.containsKey("idCorresp")) {
				idCorresp = Integer.valueOf(params.get("idCorresp"));
			}
			if (params.containsKey("idArea")) {
				idArea = Integer.valueOf(params.get("idArea"));
			}

			var idUsuario = coreMBean.getUsuario().getId();

			if (correspondencia != null) {
				if (idEmpresa == null) {
					idEmpresa = correspondencia.getId().getIdEmpresa();
				}
				if (idCorresp == null) {
					idCorresp = correspondencia.getId().getIdCorrespondencia();
				}
				if (idArea == null) {
					idArea = correspondencia.getIdArea();
				}
			}

			numeroProtocolo = correspondenciaService.gerarNumeroProtocoloInterno(idCorresp, idEmpresa, idUsuario, idModelo, idArea);

			if (correspondencia != null) {
				correspondencia.setNroProtocoloInterno(numeroProtocolo.getNroMinuta());
			}
			if (processoInterno != null) {
				String protIntTxt = null;
				if (numeroProtocolo.getNroMinuta() != null) {
					protIntTxt = RegExpUtil.onlyNumbers(numeroProtocolo.getNroMinuta());
				}
				if (protIntTxt != null && !protIntTxt.isEmpty()) {
					var idProcessoInterno = Integer.valueOf(protIntTxt);
					processoInterno.setNroProcessoInterno(idProcessoInterno);
				}
			}

		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			addErrorMessage(null, "saveNroProtocoloInterno", bizExc);
			addFlashErrorMessage("growl", "saveNroProtocoloInterno", bizExc.getMessage());
		}

	}

	public void removeNumeroProtocoloInterno() {
		logger.debug("Remove número da protocolo interno");
		try {
			correspondenciaService.removeNumeroProtocoloInterno(correspondencia.getId().getIdCorrespondencia(),
					correspondencia.getId().getIdEmpresa(), coreMBean.getUsuario().getId());
			this.correspondencia.setNroProtocoloInterno(null);
			fillHistoricos();
		} catch (BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			addErrorMessage(null, "Erro número protocolo interno.", bizExc);
		}
	}

	public void handleSelectMinutaResposta() {
		logger.debug("Selecionano a minuta de resposta");
		try {
			if (correspondenciaService.saveMinutaResposta(correspondencia.getId().getIdEmpresa(),
					correspondencia.getId().getIdCorrespondencia(), correspondencia.getSeqAnexoMinuta(),
					coreMBean.getUsuario().getId())) {
				reavaliaMinuta(null);
				initAnexos();
			}
		} catch (BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			addErrorMessage(null, "Erro alterando minuta de resposta.", bizExc);
		}
	}

	@Deprecated(forRemoval = true, since = "Código não utilizado, havia erro em formato PDC")
	public Boolean permiteAprovarProrrogacao() {
		logger.debug("Verifica permissões para prorrogação...");
		var ent = cadastroService.getEntidadeById(correspondencia.getIdEntidade());
		var classificacao = ent.getClassificacao().toString();
		if (classificacao != null && classificacao.equals(TipoEntidade.PODER_CONCEDENTE.getCode())) {
			return permiteAprovarProrrogacaoPoderConcedente;
		} else {
			return permiteAprovarProrrogacaoGeral;
		}
	}

	public void executeMailFaixa() {
		logger.debug("Enviando e-mail faixa de domínio...");

		if (correspondencia == null) {
			return;
		}

		if (correspondencia.getEmailFaixaDominio() == null) {
			addFlashErrorMessage(null, "Erro e-mail", "Não foi informado o e-mail para envio.");
			return;
		}

		if (correspondencia.getObservacaoFaixaDominio() == null) {
			addFlashErrorMessage(null, "Erro e-mail", "Não foi informado a observação para e-mail de envio.");
			return;
		}

		try {
			var corresp = correspondencia;

			var idEmpresa = corresp.getId().getIdEmpresa();
			var idCorresp = corresp.getId().getIdCorrespondencia();
			var idUsuario = coreMBean.getUsuario().getId();

			if (correspondenciaService.generateMailFaixa(idEmpresa, idCorresp, corresp.getIdArea(), corresp.getNroCarta(),
					corresp.getNroDocumento(), corresp.getAssunto(), corresp.getEmailFaixaDominio(),
					corresp.getObservacaoFaixaDominio(), idUsuario)) {
				correspondenciaService.criarHistorico(idEmpresa, idCorresp, "E-mail solicitação criado ('"
						+ corresp.getEmailFaixaDominio() + "')", null, idUsuario);
				fillHistoricos();

				addFlashMessage("growl", "Solicitação", "Email da solicitação criado com sucesso");
			}

		} catch (BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			addErrorMessage(null, "Erro gerando e-mail.", bizExc);
		}
	}

	public void fillRelacoesByDocumento() {
		var corresp = correspondencia;
		var idEmpresa = corresp.getId().getIdEmpresa();
		var nroDocumento = corresp.getNroDocumento();

		if (nroDocumento == null || nroDocumento.isEmpty()) {
			return;
		}

		var relacoes = correspondenciaService.findCorrespondenciasByProcessoOrCarta(idEmpresa, null, nroDocumento);

		if (relacoesCalc == null) {
			relacoesCalc = new ArrayList<>();
		}

		for (Correspondencia relacao : relacoes) {
			var idRelacao = relacao.getId().getIdCorrespondencia();

			if (idRelacao.equals(idCorrespondencia)) {
				continue;
			}

			if (jaVinculado(idRelacao)) {
				continue;
			}

			if (relacoesCalc.stream().anyMatch(r -> idRelacao.equals(r.getIdCorrespondenciaRelacao()))) {
				continue;
			}

			var crpRel = new Correspondencia();
			crpRel.getId().setIdEmpresa(relacao.getId().getIdEmpresa());
			crpRel.getId().setIdCorrespondencia(idRelacao);
			crpRel.setAssunto(relacao.getAssunto());
			crpRel.setNroDocumento(relacao.getNroDocumento());
			crpRel.setNroProcesso(relacao.getNroProcesso());

			var correspRelacao = new CorrespondenciaRelacao();
			correspRelacao.setTipo(TipoRelacaoCorrespondencia.CORRESPONDENCIAS.getSigla());
			correspRelacao.setIdCorrespondenciaRelacao(idRelacao);
			correspRelacao.setCorrespondenciaRelacao(crpRel);
			relacoesCalc.add(correspRelacao);
		}

	}

	public void fillRelacoesByProcesso() {
		var corresp = correspondencia;
		var idEmpresa = corresp.getId().getIdEmpresa();
		var nroProcesso = corresp.getNroProcesso();

		if (nroProcesso == null || nroProcesso.isEmpty()) {
			return;
		}

		var relacoes = correspondenciaService.findCorrespondenciasByProcessoOrCarta(idEmpresa, nroProcesso, null);

		if (relacoesCalc == null) {
			relacoesCalc = new ArrayList<>();
		}

		for (Correspondencia relacao : relacoes) {
			var idRelacao = relacao.getId().getIdCorrespondencia();

			if (idRelacao.equals(idCorrespondencia)) {
				continue;
			}

			if (jaVinculado(idRelacao)) {
				continue;
			}

			if (relacoesCalc.stream().anyMatch(r -> idRelacao.equals(r.getIdCorrespondenciaRelacao()))) {
				continue;
			}

			var crpRel = new Correspondencia();
			crpRel.getId().setIdEmpresa(relacao.getId().getIdEmpresa());
			crpRel.getId().setIdCorrespondencia(idRelacao);
			crpRel.setAssunto(relacao.getAssunto());
			crpRel.setNroDocumento(relacao.getNroDocumento());
			crpRel.setNroProcesso(relacao.getNroProcesso());

			var correspRelacao = new CorrespondenciaRelacao();
			correspRelacao.setTipo(TipoRelacaoCorrespondencia.CORRESPONDENCIAS.getSigla());
			correspRelacao.setIdCorrespondenciaRelacao(idRelacao);
			correspRelacao.setCorrespondenciaRelacao(crpRel);
			relacoesCalc.add(correspRelacao);
		}

	}

	/**
	 * Busca correspondências relacionadas por semântica via IA.
	 * Descarta as já vinculadas, as já presentes em relacoesCalc e as repetidas.
	 */
	public void fillRelacoesBySemantica() {
		Correspondencia corresp = this.correspondencia;
		if (corresp == null || corresp.getId() == null) {
			return;
		}

		Integer idEmp = corresp.getId().getIdEmpresa();
		Integer idCorresp = corresp.getId().getIdCorrespondencia();

		if (idCorresp == null) {
			return;
		}

		List<SugestaoVinculoVO> sugestoes = correspondenciaIAService.findSugestoesVinculo(idEmp, idCorresp);
		// The list is rebuilt on every call, so earlier suggestions are discarded. Entries without
		// a correspondence or id are dropped silently.
		this.sugestoesIA = new ArrayList<>();

		for (SugestaoVinculoVO sugestao : sugestoes) {
			Correspondencia crp = sugestao.getCorrespondencia();
			if (crp != null && crp.getId() != null) {
				Integer idRelacao = crp.getId().getIdCorrespondencia();
				// A suggestion is skipped if it points to this correspondence itself, is already
				// linked, is already in relacoesCalc, or repeats an earlier suggestion. The first
				// occurrence is kept.
				if (idRelacao.equals(idCorresp)
						|| jaVinculado(idRelacao)
						|| (this.relacoesCalc != null && this.relacoesCalc.stream().anyMatch(r -> idRelacao.equals(r.getIdCorrespondenciaRelacao())))
						|| this.sugestoesIA.stream().anyMatch(s -> idRelacao.equals(s.getCorrespondencia().getId().getIdCorrespondencia()))) {
					continue;
				}
				this.sugestoesIA.add(sugestao);
			}
		}

		if (this.sugestoesIA.isEmpty()) {
			addInfoMessage("growl", "Sugestões por IA", "Nenhuma sugestão de vínculo por IA encontrada.");
		} else {
			addInfoMessage("growl", "Sugestões por IA", this.sugestoesIA.size() + " sugestão(ões) por IA encontrada(s).");
		}
	}

	public List<SugestaoVinculoVO> getSugestoesIA() {
		return sugestoesIA;
	}

	/**
	 * Vincula a correspondência sugerida pela IA, persistindo a relação e removendo-a da lista de sugestões.
	 */
	public void vincularSugestaoIA(SugestaoVinculoVO sug) {
		try {
			Correspondencia crp = sug.getCorrespondencia();
			Integer idRelacao = crp.getId().getIdCorrespondencia();

			CorrespondenciaRelacao novaRelacao = new CorrespondenciaRelacao();
			novaRelacao.getId().setIdEmpresa(this.correspondencia.getId().getIdEmpresa());
			novaRelacao.getId().setIdCorrespondencia(this.correspondencia.getId().getIdCorrespondencia());
			novaRelacao.setTipo(TipoRelacaoCorrespondencia.CORRESPONDENCIAS.getSigla());
			novaRelacao.setIdCorrespondenciaRelacao(idRelacao);

			// The relation is saved before any local list changes. If saveRelacao throws
			// BusinessException, relacoes and sugestoesIA keep their state.
			correspondenciaService.saveRelacao(novaRelacao, coreMBean.getEmpresaUser().getUsuario().getId());
			refreshView();

			// This stub carries only the id, assunto, nroDocumento and nroProcesso of the
			// suggestion. It fills the first CORRESPONDENCIAS entry for this id that still has no
			// correspondence loaded.
			Correspondencia crpRel = new Correspondencia();
			crpRel.getId().setIdEmpresa(crp.getId().getIdEmpresa());
			crpRel.getId().setIdCorrespondencia(idRelacao);
			crpRel.setAssunto(crp.getAssunto());
			crpRel.setNroDocumento(crp.getNroDocumento());
			crpRel.setNroProcesso(crp.getNroProcesso());

			if (this.relacoes != null) {
				this.relacoes.stream()
						.filter(r -> TipoRelacaoCorrespondencia.CORRESPONDENCIAS.getSigla().equals(r.getTipo())
								&& idRelacao.equals(r.getIdCorrespondenciaRelacao())
								&& r.getCorrespondenciaRelacao() == null)
						.findFirst()
						.ifPresent(r -> r.setCorrespondenciaRelacao(crpRel));
			}

			// Removes every suggestion for the same id, so duplicates cannot reappear in the list.
			if (this.sugestoesIA != null) {
				this.sugestoesIA.removeIf(s -> idRelacao.equals(s.getCorrespondencia().getId().getIdCorrespondencia()));
			}
			
			addInfoMessage("growl", "Vínculo criado", "Correspondência vinculada com sucesso.");

		} catch (BusinessException e) {
			addErrorMessage(null, "Erro ao vincular correspondência", e);
			logger.error("Erro ao vincular sugestão IA", e);
		}
	}

	public Boolean isMasked(String fieldName) {
		if (configTelaMap == null) {
			return false;
		}
		// Lookup uses the classe field, while showField uses tipoClasseCorresp. Keys match
		// case-insensitively, and the first match wins.
		ConfiguracaoInterfaceVO configTela = configTelaMap.get(classe);
		if (configTela != null && configTela.getMaskFields() != null) {
			for (KeyValue item : configTela.getMaskFields()) {
				if (item.getKey().toString().equalsIgnoreCase(fieldName)) {
					return true;
				}
			}
			return false;
		}
		return false;
	}

	public String getMaskFmt(String fieldName) {
		if (configTelaMap == null) {
			return null;
		}
		// Returns the format of the first key that matches case-insensitively. It returns null
		// when no config exists or no key matches.
		ConfiguracaoInterfaceVO configTela = configTelaMap.get(classe);
		if (configTela != null && configTela.getMaskFields() != null) {
			for (KeyValue item : configTela.getMaskFields()) {
				if (item.getKey().toString().equalsIgnoreCase(fieldName)) {
					return item.getValue();
				}
			}
			return null;
		}
		return null;
	}

	public Boolean hasPermissaoCorresp(String permissao) {
		return coreMBean.hasPermissaoAcessoClasse(permissao, this.tipoClasseCorresp);
	}

	
	public Boolean isAllowSaveCorresp() {
		if (this.locked) {
			return false;
		}

		boolean permissao = coreMBean.hasPermissaoAcessoClasse("Adicionar correspondência", this.tipoClasseCorresp) || coreMBean.hasPermissaoAcessoClasse("Alterar correspondência", this.tipoClasseCorresp);
		if (!permissao) {
			return false;
		}

		// Saving also requires a status of ANDAMENTO, PROTOCOLADO or ENVIO_PROTOCOLO, plus a
		// response area or response user.
		boolean status = this.correspondencia.getStatus().equals(TipoStatusCorrespondencia.ANDAMENTO.getCode())
				|| this.correspondencia.getStatus().equals(TipoStatusCorrespondencia.PROTOCOLADO.getCode())
				|| this.correspondencia.getStatus().equals(TipoStatusCorrespondencia.ENVIO_PROTOCOLO.getCode());
		if (!status) {
			return false;
		}

		return this.correspondencia.getIdAreaResposta() != null || this.correspondencia.getIdUsuarioResposta() != null;
	}

	
	public Boolean showField(String nomeCampo) {
		
		if (nomeCampo == null || nomeCampo.isEmpty()) {
			return false;
		}
		
		// When no class type is set, the "COR" screen configuration is used. A null or empty field
		// name is always hidden.
		String classe = this.tipoClasseCorresp;
		if (classe == null) {
			classe = "COR";
		}
		
		boolean colFound = false;
		
		if (this.configTelaMap != null) {
			
			ConfiguracaoInterfaceVO configTela = this.configTelaMap.get(classe);
			if (configTela != null && configTela.getShowFields() != null) {
				for (String fieldName : configTela.getShowFields()) {
					if (fieldName.equalsIgnoreCase(nomeCampo)) {
						colFound = true;
						break;
					}
				}
			}
		}
		
		return colFound;
	}

	public void resetResponsaveisOnMinutaDeleted() {

		try {

			// Each responsible is saved on its own. A BusinessException stops the loop, so the
			// ones already saved stay reset and the rest keep their approval data. The error is
			// only logged.
			for (CorrespondenciaResponsavel resp : responsaveis) {
				resp.setAprovacao("");
				resp.setReprovacao("");
				resp.setStatus(TipoStatusResponsavel.PENDENTE.getCode());
				resp.setDatHorAprovacao(null);
				resp.setDatHorReprovacao(null);
				resp.setSeqAnexo(null);
				correspondenciaDAO.saveResponsavel(resp, coreMBean.getUsuario().getId());
			}

		} catch (BusinessException bizExc) {
			logger.error("bizExc - OnResetResponsaveis", bizExc);
		}
	}

	/**
	 * Cria um evento de conclusão para o calendário baseado no status do prazo.
	 *
	 * @param crp Correspondência concluída
	 * @return CalendarioEvento de conclusão ou null se dados inválidos
	 */
	private CalendarioEvento criarEventoConclusao(Correspondencia crp) {

		LocalDate dataConclusao = obterDataConclusao(crp);
		if (dataConclusao == null) {
			return null;
		}

		Integer dias = correspondenciaService.calculateDaysPrazo(crp, dataConclusao, crp.getDatFinalProtocolo());
		if (dias == null) {
			return null;
		}

		// The status text must be taken before Math.abs, which drops the sign. For example, -3
		// gives "Concluída (3 dias de atraso)" with status -1, 5 gives "Concluída (5 dias antes do
		// prazo)" with status 1, and 0 gives "Concluída no prazo" with status 1.
		String statusPrazo = determinarStatusPrazo(dias);
		int status = dias >= 0 ? 1 : -1;
		dias = Math.abs(dias);

		CalendarioEvento evento = new CalendarioEvento();
		evento.setTitulo("Concluída (" + dias + " dias " + statusPrazo + ")");
		if (dias == 0) {
			evento.setTitulo("Concluída no prazo");
		}
		evento.setLocal("ESQ");
		evento.setStatus(status);
		evento.setDatConclusao(dataConclusao);

		return evento;
	}

	/**
	 * Obtém a data de conclusão da correspondência.
	 * Prioriza datResposta, depois datHorEncerramento.
	 *
	 * @param crp Correspondência
	 * @return Data de conclusão ou null
	 */
	private LocalDate obterDataConclusao(Correspondencia crp) {
		// datResposta wins over datHorEncerramento, and the time part of the latter is dropped.
		if (crp.getDatResposta() != null) {
			return crp.getDatResposta();
		}
		if (crp.getDatHorEncerramento() != null) {
			return crp.getDatHorEncerramento().toLocalDate();
		}
		return null;
	}

	/**
	 * Determina o status do prazo (antes ou atraso).
	 *
	 * @param dias Dias de diferença
	 * @return String com status
	 */
	private String determinarStatusPrazo(int dias) {
		// Zero maps to "de atraso", but criarEventoConclusao replaces the title whenever dias is
		// 0, so that text never shows.
		return dias > 0 ? "antes do prazo" : "de atraso";
	}

	/**
	 * Calcula o prazo de encerramento a partir da data de conclusão e da data final de protocolo.
	 *
	 * @return Dias de prazo ou null
	 */
	public Integer getPrazoEncerramento() {

		if (this.correspondencia == null) {
			return null;
		}

		LocalDate dataConclusao = obterDataConclusao(this.correspondencia);
		if (dataConclusao == null) {
			return null;
		}

		// Unlike the calendar event, this returns the signed day count: positive before the
		// deadline, negative when late.
		return correspondenciaService.calculateDaysPrazo(this.correspondencia, dataConclusao, this.correspondencia.getDatFinalProtocolo());
	}

	public Boolean checkHasPermissionAddEntidades(List<UsuarioGrupo> grupos) {

		// The first answer is cached for the life of the view. Later calls return it and ignore
		// the grupos argument.
		if (this.permiteAddEntidades != null) {
			return this.permiteAddEntidades;
		}
		if (grupos != null) {
			for (UsuarioGrupo grupo : grupos) {
				List<PermissaoAcessoGrupo> gruposAcesso = permissaoAcessoGrupoDAO.findPermissoesByGrupo(grupo.getId().getIdGrupoUsuario());
				if (gruposAcesso != null) {
					for (PermissaoAcessoGrupo grupoAcesso : gruposAcesso) {
						// The module description must equal "Entidades" exactly, case included.
						// One matching permission in any group is enough.
						if (grupoAcesso != null && grupoAcesso.getModulo().getDescricao().equals("Entidades")) {
							this.permiteAddEntidades = true;
							return true;
						}
					}
				}
			}
		}

		this.permiteAddEntidades = false;
		return false;
	}

	/**
	 * Detecta se a data final de protocolo foi alterada.
	 *
	 * @return true se data foi modificada, false caso contrário
	 */
	public Boolean hasDataFinalProtocoloChanged() {
		if (this.correspondencia == null) {
			return false;
		}

		LocalDate dataAtual = this.correspondencia.getDatFinalProtocolo();
		// Both null counts as unchanged, and only one null counts as changed. Otherwise only the
		// calendar date is compared.
		if (dataAtual == null || this.dataFinalProtocoloOnInit == null) {
			return dataAtual != this.dataFinalProtocoloOnInit;
		}

		return !dataAtual.isEqual(this.dataFinalProtocoloOnInit);
	}

	public boolean isJustificativaCurtoPrazoVisivel() {
		if (correspondencia == null || correspondencia.getPrazoOficio() == null) {
			return false;
		}
		// Shown only when the column is configured and prazoOficio is at most 2.
		return hasColumn("justificativaCurtoPrazo") && correspondencia.getPrazoOficio() <= 2;
	}

	/**
	 * Retorna o tamanho máximo de arquivo em bytes configurado para upload.
	 */
	public long getMaxFileSizeBytes() {
		return multipartProperties.getMaxFileSize().toBytes();
	}

	/**
	 * Adiciona a mensagem de erro de tamanho de arquivo excedido.
	 */
	public void addUploadSizeError() {
		// Integer division truncates, so 10485760 bytes shows as 10 MB and 1572864 bytes shows as
		// 1 MB.
		long limiteMB = getMaxFileSizeBytes() / 1024 / 1024;
		addErrorMessage(null, "Erro upload", "O arquivo excede o tamanho máximo permitido (" + limiteMB + " MB).");
	}

	public String formatarTamanho(Number bytes) {

		if (bytes == null)
			return "-";

		long valor = bytes.longValue();

		// The MB threshold is 1048576 bytes, so 1536 shows as "1.50 KB" and 512 as "0.50 KB".
		// Separators follow the default locale.
		if (valor >= 1024 * 1024)
			return String.format("%,.2f MB", valor / (1024.0 * 1024.0));

		return String.format("%,.2f KB", valor / 1024.0);
	}

	public boolean jaVinculado(Integer idCorrespRelacao) {
		if (this.relacoes == null || idCorrespRelacao == null) return false;
		// The match works in both directions: the id may be the related correspondence or the
		// owning one. Only CORRESPONDENCIAS links count.
		return this.relacoes.stream()
				.anyMatch(r -> TipoRelacaoCorrespondencia.CORRESPONDENCIAS.getSigla().equals(r.getTipo())
						&& (idCorrespRelacao.equals(r.getIdCorrespondenciaRelacao())
								|| idCorrespRelacao.equals(r.getId().getIdCorrespondencia())));
	}

	/**
	 * Promove uma relação calculada de Correspondência para vínculo real.
	 */
	public void vincularRelacaoCalc(CorrespondenciaRelacao relCalc) {
		try {
			CorrespondenciaRelacao novaRelacao = new CorrespondenciaRelacao();
			novaRelacao.getId().setIdEmpresa(this.correspondencia.getId().getIdEmpresa());
			novaRelacao.getId().setIdCorrespondencia(this.correspondencia.getId().getIdCorrespondencia());
			novaRelacao.setTipo(TipoRelacaoCorrespondencia.CORRESPONDENCIAS.getSigla());
			novaRelacao.setIdCorrespondenciaRelacao(relCalc.getIdCorrespondenciaRelacao());

			correspondenciaService.saveRelacao(novaRelacao, coreMBean.getEmpresaUser().getUsuario().getId());
			
			refreshView();

			if (this.relacoes != null) {
				this.relacoes.stream()
						.filter(r -> TipoRelacaoCorrespondencia.CORRESPONDENCIAS.getSigla().equals(r.getTipo())
								&& relCalc.getIdCorrespondenciaRelacao().equals(r.getIdCorrespondenciaRelacao())
								&& r.getCorrespondenciaRelacao() == null)
						.findFirst()
						.ifPresent(r -> r.setCorrespondenciaRelacao(relCalc.getCorrespondenciaRelacao()));
			}

			// Removes every calculated relation with the same related id, not only the one passed
			// in.
			if (this.relacoesCalc != null) {
				this.relacoesCalc.removeIf(r -> relCalc.getIdCorrespondenciaRelacao().equals(r.getIdCorrespondenciaRelacao()));
			}

			addInfoMessage("growl", "Vínculo criado", "Correspondência vinculada com sucesso.");

		} catch (BusinessException e) {
			addErrorMessage(null, "Erro ao vincular correspondência", e);
			logger.error("Erro ao vincular relação calculada", e);
		}
	}

	/**
	 * Exceptions are caught inside the method and only logged and shown as a growl, so callers
	 * never see a failure. The local list is changed only after the backend delete returns
	 * normally.
	 */
	@Transactional
	public void deleteRelacaoTable() {

		try {
			// Demand links need two deletions: the relation via demandaService, then the first
			// DemandaRelacaoCorrespondencia listed for this correspondence under the idEmpresa
			// field. Any further entries in that list are left as they are.
			if (TipoRelacaoCorrespondencia.DEMANDAS.getSigla().equals(relacionamentoSelecionado.getTipo())) {

				demandaService.deleteRelacaoCorrespondenciaDemanda(relacionamentoSelecionado);

				// Busca a relação da demanda com a correspondência e a remove
				List<DemandaRelacaoCorrespondencia> listaRelacaoDemanda = demandaRelacaoCorrespondenciaService
						.listarPorCorrespondencia(idEmpresa, relacionamentoSelecionado.getId().getIdCorrespondencia());

				if (listaRelacaoDemanda != null && !listaRelacaoDemanda.isEmpty()) {
					DemandaRelacaoCorrespondencia relacaoDemanda = listaRelacaoDemanda.get(0);

					demandaRelacaoCorrespondenciaService.removerRelacao(idEmpresa,
							relacaoDemanda.getId().getIdDemanda(), relacaoDemanda.getId().getVersao(),
							relacaoDemanda.getId().getSequencia());
				}

			} else {
				correspondenciaService.deleteRelacao(relacionamentoSelecionado.getId().getIdEmpresa(),
						relacionamentoSelecionado.getId().getIdCorrespondencia(),
						relacionamentoSelecionado.getId().getSequencia());
			}
			this.relacoes.remove(relacionamentoSelecionado);
			this.relacionamentoSelecionado = null;
			PrimeFaces.current().ajax().update(":tabView:tableRelacionamento");
		} catch (Exception ex) {
			logger.error("Erro apagando relação", ex);
			addFlashErrorMessage("growl", "Erro apagando relação", ex.getMessage());
		}
	}

}
