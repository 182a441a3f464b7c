package br.com.galmetec.gesconsys.actions.correspondencia;

import br.com.galmetec.gesconsys.actions.core.BaseMBean;
import br.com.galmetec.gesconsys.actions.core.CoreMBean;
import br.com.galmetec.gesconsys.actions.core.MainMBean;
import br.com.galmetec.gesconsys.actions.kartado.KartadoIntegravel;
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
import br.com.galmetec.gesconsys.dto.geral.EntidadeDto;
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
import org.springframework.boot.autoconfigure.web.servlet.MultipartProperties;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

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
	private List<EntidadeDto> entidades;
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
	private EntidadeDto entidade;
	private EntidadeDto entidade2;
	private EntidadeDto entidade3;
	private EntidadeDto entidade4;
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

}
