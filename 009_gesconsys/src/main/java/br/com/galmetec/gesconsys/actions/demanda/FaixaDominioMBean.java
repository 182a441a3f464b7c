/*
 * Drives the edit screen for one road demand record (Demanda), located by highway, section, city
 * and kilometre range. initEdit reads idEmpresa, idDemanda and versao from the request and loads
 * the reference lists. It then either loads the stored demand with its attachments, histories,
 * versions, third-party controls, correspondence links, logs and responsibles, or builds a blank
 * demand. The other action methods read and change the shared faixaDominio field, call
 * DemandaService or the other injected services, and then reload only the lists they affect. Most
 * actions assume initEdit already ran, because they use faixaDominio, idEmpresa and the cached
 * lists without checking them; the bean also implements the KartadoIntegravel contract for linking
 * the demand to external inventory pointers.
 */
package br.com.galmetec.gesconsys.actions.demanda;

import br.com.galmetec.gesconsys.actions.core.BaseMBean;
import br.com.galmetec.gesconsys.actions.core.CoreMBean;
import br.com.galmetec.gesconsys.actions.kartado.KartadoIntegravel;
import br.com.galmetec.gesconsys.beans.core.KeyValue;
import br.com.galmetec.gesconsys.beans.core.TipoRefCode;
import br.com.galmetec.gesconsys.beans.correspondencia.Correspondencia;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaPK;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaRelacao;
import br.com.galmetec.gesconsys.beans.demanda.DemandaAnexo;
import br.com.galmetec.gesconsys.beans.demanda.DemandaControleTerceiro;
import br.com.galmetec.gesconsys.beans.demanda.DemandaHistorico;
import br.com.galmetec.gesconsys.beans.demanda.DemandaHistoricoPK;
import br.com.galmetec.gesconsys.beans.demanda.DemandaLog;
import br.com.galmetec.gesconsys.beans.demanda.DemandaResponsavel;
import br.com.galmetec.gesconsys.beans.demanda.TipoAcessoHistorico;
import br.com.galmetec.gesconsys.beans.demanda.TipoAnexoDemanda;
import br.com.galmetec.gesconsys.beans.demanda.TipoDemanda;
import br.com.galmetec.gesconsys.beans.demanda.TipoOrigemHistorico;
import br.com.galmetec.gesconsys.beans.ged.Anexo;
import br.com.galmetec.gesconsys.beans.geral.Empresa;
import br.com.galmetec.gesconsys.beans.geral.EmpresaArea;
import br.com.galmetec.gesconsys.beans.geral.Rodovia;
import br.com.galmetec.gesconsys.beans.geral.Trecho;
import br.com.galmetec.gesconsys.beans.geral.TrechoCidade;
import br.com.galmetec.gesconsys.beans.geral.TrechoSegmento;
import br.com.galmetec.gesconsys.beans.kartado.KartadoApontamento;
import br.com.galmetec.gesconsys.beans.kartado.KartadoApontamentoCreateVO;
import br.com.galmetec.gesconsys.beans.kartado.KartadoSituacaoApontamentoVO;
import br.com.galmetec.gesconsys.beans.kartado.TipoOrigemKartado;
import br.com.galmetec.gesconsys.beans.kartado.TipoStatusBaixaKartado;
import br.com.galmetec.gesconsys.beans.seguranca.TipoEventoAuditoria;
import br.com.galmetec.gesconsys.beans.seguranca.TipoUsuario;
import br.com.galmetec.gesconsys.beans.seguranca.Usuario;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioArea;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioEmpresa;
import br.com.galmetec.gesconsys.beans.shared.CalendarioEvento;
import br.com.galmetec.gesconsys.beans.shared.Demanda;
import br.com.galmetec.gesconsys.beans.shared.DemandaArea;
import br.com.galmetec.gesconsys.beans.shared.DemandaObjetivo;
import br.com.galmetec.gesconsys.beans.shared.DemandaPK;
import br.com.galmetec.gesconsys.beans.shared.DemandaStatus;
import br.com.galmetec.gesconsys.beans.shared.DemandaTipo;
import br.com.galmetec.gesconsys.beans.shared.TipoFaixa;
import br.com.galmetec.gesconsys.beans.shared.TipoPrioridadeDemanda;
import br.com.galmetec.gesconsys.beans.shared.TipoSentido;
import br.com.galmetec.gesconsys.beans.shared.TipoStatusDemanda;
import br.com.galmetec.gesconsys.business.CoreService;
import br.com.galmetec.gesconsys.business.dao.correspondencia.CorrespondenciaDAO;
import br.com.galmetec.gesconsys.business.services.CadastroService;
import br.com.galmetec.gesconsys.business.services.CorrespondenciaService;
import br.com.galmetec.gesconsys.business.services.DemandaRelacaoCorrespondenciaService;
import br.com.galmetec.gesconsys.business.services.DemandaService;
import br.com.galmetec.gesconsys.business.services.KartadoService;
import br.com.galmetec.gesconsys.business.services.SegurancaService;
import br.com.galmetec.gesconsys.dto.geral.EntidadeDTO;
import br.com.galmetec.gesconsys.exceptions.BusinessException;
import br.com.galmetec.gesconsys.faces.models.DefaultTempStreamedContent;
import br.com.galmetec.gesconsys.faces.models.ExclusaoLote;
import br.com.galmetec.gesconsys.ged.business.GedService;
import br.com.galmetec.gesconsys.utils.io.SelecaoAnexos;
import br.com.galmetec.gesconsys.utils.io.UploadedFileInfo;

import jakarta.annotation.PostConstruct;
import jakarta.faces.application.FacesMessage;
import jakarta.faces.context.ExternalContext;
import jakarta.faces.context.FacesContext;
import jakarta.faces.model.SelectItem;
import jakarta.faces.model.SelectItemGroup;
import jakarta.faces.view.ViewScoped;
import jakarta.servlet.http.HttpServletRequest;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.io.FilenameUtils;
import org.primefaces.PrimeFaces;
import org.primefaces.event.FileUploadEvent;
import org.primefaces.model.file.UploadedFile;
import org.primefaces.util.Callbacks;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.interceptor.TransactionAspectSupport;

/**
 * Registered as a Spring component under the name the views use, with JSF view scope, so one
 * instance keeps its state across the AJAX requests of a single page view; the serializable lambda
 * casts further down follow from that.
 */
@Component(value = "faixaDominioMBean")
@ViewScoped
public class FaixaDominioMBean extends BaseMBean implements Serializable, KartadoIntegravel {

	/**
	 * Fixed serial identifier for the serialized view-scoped instance; changing it makes state
	 * serialized earlier unreadable.
	 */
	private static final long serialVersionUID = -991951904340443205L;

	private Logger logger = LoggerFactory.getLogger(FaixaDominioMBean.class);

	@Autowired
	private CadastroService cadastroService;

	@Autowired
	private CorrespondenciaService correspondenciaService;

	@Autowired
	private DemandaRelacaoCorrespondenciaService demandaRelacaoCorrespondenciaService;

	@Autowired
	private CoreService coreService;

	@Autowired
	private DemandaService demandaService;

	@Autowired
	private GedService gedService;

	@Autowired
	private SegurancaService segurancaService;

	/**
	 * Integração com o Kartado.
	 */
	@Autowired
	private KartadoService kartadoService;

	/**
	 * Set by fillKartadoAccess during initEdit; any value other than TRUE makes
	 * isKartadoDisponivel return false, and retentarKartado checks that before calling the
	 * service.
	 */
	private Boolean kartadoAcesso;

	/**
	 * Links of the loaded demand to external inventory items; recarregarVinculosKartado replaces
	 * it together with kartadoSituacoes, and getKartadoInventariosVinculados reads it to build the
	 * ';'-separated UUID list.
	 */
	private List<KartadoApontamento> kartadoVinculos = new ArrayList<>();

	/**
	 * prepareIntegrarKartado resets it to an empty KeyValue; executeIntegrarKartado casts its key
	 * to String and sends it as the inventory UUID.
	 */
	private KeyValue kartadoInventarioSelecionado = new KeyValue();

	/**
	 * Location text from the dialog, handed unchanged to
	 * KartadoApontamentoCreateVO.aplicarLocalizacao when a pointer is created.
	 */
	private String kartadoInventarioLoc;

	/**
	 * Class UUID sent with a new pointer; the dialog preparation fills it only when the service
	 * offers a single class.
	 */
	private String kartadoClasseSelecionada;

	/**
	 * Assigned only when the user has access; otherwise it keeps the value it already had, which
	 * is null on a fresh bean.
	 */
	private String kartadoAppBaseUrl;

	/**
	 * Lazy cache of class names, built on first use by getKartadoNomeClasse; fillKartadoAccess
	 * sets it back to null so it is rebuilt for the current company.
	 */
	private Map<String, String> kartadoNomesClasse;

	/**
	 * Situation per link, keyed by an Integer the service chooses; rebuilt from kartadoVinculos on
	 * every reload of the links.
	 */
	private Map<Integer, KartadoSituacaoApontamentoVO> kartadoSituacoes = new HashMap<>();

	/**
	 * Demand types offered for the chosen objective; initEdit starts it empty, and
	 * handleSelectObjetivo fills it with the types whose idObjetivo equals the demand's.
	 */
	private List<DemandaTipo> tipos;

	private List<DemandaArea> areas;

	/**
	 * Section-city links of the company's highways, loaded once in initEdit. initEdit uses them to
	 * resolve idTrechoCidade on load, save uses them to copy the city, section and highway ids,
	 * and handleSelectCidade and handleSelectRodovia build their option lists from them.
	 */
	private List<TrechoCidade> cidades;

	private List<Rodovia> rodovias;

	/**
	 * Several dialogs share and overwrite this list: initEdit fills it with all users,
	 * prepareResponsavel empties it, handleSearchUsuarios fills it with the filtered area users,
	 * and prepareDemandaTerceiro with the company users. The last method called decides what it
	 * holds.
	 */
	private List<Usuario> usuarios;

	private List<DemandaStatus> status;

	/** Faixa de domínio atualmente carregada/edição. */
	private Demanda faixaDominio;

	private List<Demanda> faixasDominios;

	/** Campo a focar por padrão. */
	private String focus;

	/**
	 * Histórico vinculado, se houver.
	 */
	private DemandaHistorico historico;

	/**
	 * Histories of the demand, narrowed by loadHistorico to a single version. viewAnexo,
	 * downloadAnexo and prepareDemandaTerceiro search this list, so it must be loaded before they
	 * run.
	 */
	private List<DemandaHistorico> historicos;

	/**
	 * Pending file content shared by the history dialogs. handleUploadHistorico stores a new
	 * upload with its temp file name; prepareAnexoHistorico and downloadAnexo store stored
	 * attachments. addHistorico and saveResposta treat a non-null value as a file to upload.
	 */
	private DefaultTempStreamedContent file;

	/**
	 * UUID of the attachment chosen for viewing; viewAnexo sets it only when the UUID is found
	 * among the loaded histories.
	 */
	private String fileUuid;

	private Empresa empresa;

	private List<EmpresaArea> areasEmpresa;

	/**
	 * Distinct areas that have at least one linked user, sorted by sigla in prepareResponsavel.
	 */
	private List<EmpresaArea> areasResponsaveis;

	/**
	 * Candidates for the area-responsible combo, rebuilt whenever the demand's area changes
	 * through internalHandleSelectArea.
	 */
	private List<Usuario> responsaveisArea;

	private List<DemandaObjetivo> objetivos;

	/**
	 * Plain reply text; together with respostaHtml it is bound to the reply dialog and passed to
	 * DemandaService.saveResposta.
	 */
	private String resposta;

	private String respostaHtml;

	/**
	 * Grouped attachment-type options built by fillTiposAnexo and rebuilt each time a history
	 * dialog opens.
	 */
	private List<SelectItem> tiposAnexo;

	/**
	 * Construir área de segmentação
	 */
	private BigDecimal kmInicial;

	/**
	 * initDadosGerais fills kmInicial, kmFinal, idTrecho and trecho from the demand; they define
	 * the range used to select segmentos.
	 */
	private BigDecimal kmFinal;

	private Integer idTrecho;

	/**
	 * Segments of the demand's lane whose midpoint falls inside the demand's km range; see
	 * initDadosGerais.
	 */
	private List<TrechoSegmento> segmentos;

	private Trecho trecho;

	private List<Trecho> trechos;

	private Integer idEmpresa;

	/**
	 * Request-parameter id of the demand. Some later actions, such as excluirVinculoKartado and
	 * the third-party dialog, use this field instead of faixaDominio's id.
	 */
	private Integer idDemanda;

	/**
	 * Highway groups with one option per section, keyed by section id; rebuilt by
	 * handleSelectCidade.
	 */
	private List<SelectItem> rodoviasSelecao;

	/**
	 * Cities offered for the chosen section, or all loaded links when no section is set; rebuilt
	 * by handleSelectRodovia.
	 */
	private List<TrechoCidade> cidadesSelecao;

	/**
	 * Statuses accepted when closing, limited by prepareEncerramento to EXECUTADA and ENCERRADA.
	 */
	private List<DemandaStatus> statusEncerrar;

	/**
	 * Id of the chosen section-city link. save refuses to run while it is null, and it decides
	 * which city, section and highway ids the demand receives.
	 */
	private Integer idTrechoCidade;

	/** Responsáveis (aprovação/cadeia) vinculados à demanda. */
	private List<DemandaResponsavel> faixaDominioResponsaveis;

	/**
	 * Form object of the responsible dialog, and the row chosen for deletion. addResponsavel reads
	 * its prazo as the default, replaces it for each selected user and clears it at the end.
	 */
	private DemandaResponsavel faixaDominioResponsavel;

	/**
	 * Users picked in a dialog. addResponsavel reads it, and saveControleTerceiro turns it into a
	 * comma-separated id list.
	 */
	private List<Usuario> responsaveisSelecionados;

	private Map<Integer, List<Usuario>> areasResponsaveisCache;

	/**
	 * Map from area id to the users responsible for it, loaded in initEdit only for a stored
	 * demand. addResponsavel uses it to inherit area deadlines and handleSearchUsuarios to list
	 * area users; while it is null, handleSearchUsuarios leaves the user list empty.
	 */
	private Map<Integer, List<Usuario>> responsaveisAreaCache;

	/**
	 * Area ids chosen in the responsible dialog. prepareResponsavel clears it, and addResponsavel
	 * requires it to be non-empty.
	 */
	private List<Integer> areasSelecionadas;

	/**
	 * Running sum of responsible deadlines, recomputed by initResponsaveis and advanced by
	 * addResponsavel.
	 */
	private Integer totalPrazoResposta;

	/**
	 * Name filter for handleSearchUsuarios. Null lists every user of the chosen areas; otherwise a
	 * case-insensitive substring match on the name applies.
	 */
	private String filtroUsuario;

	/**
	 * Edit flag. It is TRUE when the company setting allows changes, and FALSE when it does not or
	 * when a version newer than the viewed one exists; isFaixaDominioEdit treats null as editable.
	 */
	private Boolean alterarDemanda;

	/** Anexos da demanda para listagem. */
	private List<DemandaAnexo> anexos;

	/**
	 * Attachment row chosen for viewing; cleared after a deletion so the viewer does not show a
	 * removed file.
	 */
	private DemandaAnexo anexoDemanda;

	private Anexo anexo;

	private DemandaAnexo comprovante;

	/** Demais versões (revisões) da demanda, exceto a carregada. */
	private List<Demanda> versoes;

	private List<DemandaLog> logs;

	private DemandaLog logItem;

	/**
	 * Revision chosen in the versions table; deleteRevisao checks it against the viewed version
	 * before deleting.
	 */
	private Demanda faixaDominioVersao;

	/**
	 * Eventos da linha do tempo, montados em {@link #initLinhaTempo()}.
	 */
	private List<CalendarioEvento> linhaTempo;

	/** Usuário demandante selecionado via LOV */
	private KeyValue lovUsuarioDemandante;

	/** Controle de terceiros (envio de processos externos). */
	private List<DemandaControleTerceiro> demandasTerceiros;

	/**
	 * Third-party control being created, or the one chosen for approval or rejection.
	 */
	private DemandaControleTerceiro demandaTerceiro;

	/**
	 * Histories offered for sending to third parties: internal ones ('I') that carry an
	 * attachment.
	 */
	private List<DemandaHistorico> arquivosSelecaoTerceiro;

	/**
	 * Histories the user picked from arquivosSelecaoTerceiro; saveControleTerceiro turns their
	 * attachment ids into a comma-separated list.
	 */
	private List<DemandaHistorico> arquivosSelecao;

	/** Relações com correspondências. */
	private List<CorrespondenciaRelacao> relacionamentosCorrespondencia;

	/**
	 * Search result for new links; handleSearchRelacoes removes the correspondences that are
	 * already linked.
	 */
	private List<Correspondencia> searchedCorrespondencia;

	private Correspondencia selectedCorrespondencia;

	private String queryCorrespondencias;

	private CorrespondenciaRelacao relacionamentoSelecionado;

	/**
	 * Entity chosen for createCorrespondencia. Its key is parsed as an int there, so a non-numeric
	 * key stops the creation.
	 */
	@Getter
	@Setter
	public KeyValue lovEntidade;

	@Autowired
	private CoreMBean coreMBean;

	/**
	 * Latest file received by handleUploadTerceiro, held for the view.
	 */
	private UploadedFile arquivoTerceiro;

	/**
	 * Seleção em lote nas tabelas (checkbox).
	 */
	@Getter
	@Setter
	private List<DemandaAnexo> selectedAnexos = new ArrayList<>();

	/**
	 * History rows checked in the table, used for batch deletion, editing checks and bulk
	 * download. The list starts empty, so the null checks fail only if the view sets it to null.
	 */
	@Getter
	@Setter
	private List<DemandaHistorico> selectedHistoricos = new ArrayList<>();

	@Autowired
	private CorrespondenciaDAO correspondenciaDAO;

	public List<DemandaTipo> getTipos() {
		return tipos;
	}

	public void setTipos(List<DemandaTipo> tipos) {
		this.tipos = tipos;
	}

	public List<DemandaArea> getAreas() {
		return areas;
	}

	public void setAreas(List<DemandaArea> areas) {
		this.areas = areas;
	}

	public List<TrechoCidade> getCidades() {
		return cidades;
	}

	public void setCidades(List<TrechoCidade> cidades) {
		this.cidades = cidades;
	}

	public List<Usuario> getUsuarios() {
		return usuarios;
	}

	public void setUsuarios(List<Usuario> usuarios) {
		this.usuarios = usuarios;
	}

	public List<CorrespondenciaRelacao> getRelacionamentosCorrespondencia() {
		return relacionamentosCorrespondencia;
	}

	public void setRelacionamentosCorrespondencia(List<CorrespondenciaRelacao> relacionamentosCorrespondencia) {
		this.relacionamentosCorrespondencia = relacionamentosCorrespondencia;
	}

	public KeyValue getLovUsuarioDemandante() {
		return lovUsuarioDemandante;
	}

	public void setLovUsuarioDemandante(KeyValue lovUsuarioDemandante) {
		this.lovUsuarioDemandante = lovUsuarioDemandante;
	}

	/**
	 * Retorna o nome do usuário demandante para facilitar o acesso na view
	 */
	public String getUsuarioDemandante() {
		// Without a demandant id no name is shown, even if the LOV still holds a selection.
		if (this.faixaDominio == null || this.faixaDominio.getIdUsuarioDemanda() == null) {
			return "";
		}

		// A LOV selection takes precedence, so a choice not yet saved is shown instead of the
		// stored one.
		if (this.lovUsuarioDemandante != null && this.lovUsuarioDemandante.getValue() != null) {
			return this.lovUsuarioDemandante.getValue();
		}

		// Otherwise the name is fetched on each call, which the view may trigger several times per
		// render; any failure gives an empty name instead of breaking the page.
		try {
			Usuario usuario = this.segurancaService.getUsuarioById(this.faixaDominio.getIdUsuarioDemanda());
			if (usuario == null) {
				return "";
			}
			return usuario.getNome();
		} catch (Exception e) {
			logger.debug("Erro ao buscar usuário demandante: {}", e.getMessage());
			return "";
		}
	}

	public String getQueryCorrespondencias() {
		return queryCorrespondencias;
	}

	public void setQueryCorrespondencias(String queryCorrespondencias) {
		this.queryCorrespondencias = queryCorrespondencias;
	}

	public Correspondencia getSelectedCorrespondencia() {
		return selectedCorrespondencia;
	}

	public void setSelectedCorrespondencia(Correspondencia selectedCorrespondencia) {
		this.selectedCorrespondencia = selectedCorrespondencia;
	}

	public List<Correspondencia> getSearchedCorrespondencia() {
		return searchedCorrespondencia;
	}

	public void setSearchedCorrespondencia(List<Correspondencia> searchedCorrespondencia) {
		this.searchedCorrespondencia = searchedCorrespondencia;
	}

	public CorrespondenciaRelacao getRelacionamentoSelecionado() {
		return relacionamentoSelecionado;
	}

	public void setRelacionamentoSelecionado(CorrespondenciaRelacao relacionamentoSelecionado) {
		this.relacionamentoSelecionado = relacionamentoSelecionado;
	}

	public List<DemandaStatus> getStatus() {
		return status;
	}

	public void setStatus(List<DemandaStatus> status) {
		this.status = status;
	}

	public Demanda getFaixaDominio() {
		return faixaDominio;
	}

	public void setFaixaDominio(Demanda faixaDominio) {
		this.faixaDominio = faixaDominio;
	}

	/**
	 * Opções do combo de sentido de acordo com o padrão configurado para a empresa.
	 *
	 * <p>Para o padrão convencional o combo expõe "Ambos" ('A'). Como "Ambos" não existe em {@link TipoSentido}, um valor já
	 * salvo fora das opções é acrescentado pontualmente à lista para não ficar sem correspondência no combo.</p>
	 */
	public List<KeyValue> getSentidos() {
		// The company setting is read on each call and decides which TipoSentido values form the
		// base options.
		String padrao = (String) coreService.getRefValueByName(idEmpresa, TipoRefCode.DEMANDA_PADRAO_SENTIDO);
		List<KeyValue> opcoes = new ArrayList<>();
		for (TipoSentido sentido : TipoSentido.getByConfig(padrao)) {
			opcoes.add(new KeyValue(sentido.getCode(), sentido.getDescricao()));
		}
		// Only the conventional pattern gets the extra 'A' option.
		if (TipoSentido.Padrao.fromConfig(padrao) == TipoSentido.Padrao.CONVENCIONAL) {
			opcoes.add(new KeyValue("A", "Ambos"));
		}
		// A stored direction outside the options is appended so the combo still matches it. A
		// stored code with no TipoSentido description gets the raw code as its label.
		Character atual = faixaDominio != null ? faixaDominio.getSentido() : null;
		if (atual != null && opcoes.stream().noneMatch(o -> o.getKey().equals(String.valueOf(atual)))) {
			String desc = TipoSentido.getDescricaoByCode(String.valueOf(atual));
			opcoes.add(new KeyValue(String.valueOf(atual), desc != null ? desc : String.valueOf(atual)));
		}
		return opcoes;
	}

	/** Descrição do sentido atual, para exibição. */
	public String getDescricaoSentido() {
		if (faixaDominio != null && faixaDominio.getSentido() != null) {
			return TipoSentido.getDescricaoByCode(String.valueOf(faixaDominio.getSentido()));
		}
		return null;
	}

	public List<Demanda> getFaixasDominios() {
		return faixasDominios;
	}

	public void setFaixasDominios(List<Demanda> faixasDominios) {
		this.faixasDominios = faixasDominios;
	}

	public String getFocus() {
		return focus;
	}

	public void setFocus(String focus) {
		this.focus = focus;
	}

	public DemandaHistorico getHistorico() {
		return historico;
	}

	public void setHistorico(DemandaHistorico historico) {
		this.historico = historico;
	}

	public List<DemandaHistorico> getHistoricos() {
		return historicos;
	}

	public void setHistoricos(List<DemandaHistorico> historicos) {
		this.historicos = historicos;
	}

	public List<Rodovia> getRodovias() {
		return rodovias;
	}

	public void setRodovias(List<Rodovia> rodovias) {
		this.rodovias = rodovias;
	}

	public DefaultTempStreamedContent getFile() {
		return file;
	}

	public String getFileUuid() {
		return fileUuid;
	}

	public void setFileUuid(String fileUuid) {
		this.fileUuid = fileUuid;
	}

	public Empresa getEmpresa() {
		return empresa;
	}

	public void setEmpresa(Empresa empresa) {
		this.empresa = empresa;
	}

	public List<EmpresaArea> getAreasEmpresa() {
		return areasEmpresa;
	}

	public void setAreasEmpresa(List<EmpresaArea> areasEmpresa) {
		this.areasEmpresa = areasEmpresa;
	}

	public List<EmpresaArea> getAreasResponsaveis() {
		return areasResponsaveis;
	}

	public void setAreasResponsaveis(List<EmpresaArea> areasResponsaveis) {
		this.areasResponsaveis = areasResponsaveis;
	}

	public List<Usuario> getResponsaveisArea() {
		return responsaveisArea;
	}

	public void setResponsaveisArea(List<Usuario> responsaveisArea) {
		this.responsaveisArea = responsaveisArea;
	}

	public List<DemandaObjetivo> getObjetivos() {
		return objetivos;
	}

	public void setObjetivos(List<DemandaObjetivo> objetivos) {
		this.objetivos = objetivos;
	}

	public String getResposta() {
		return resposta;
	}

	public void setResposta(String resposta) {
		this.resposta = resposta;
	}

	public String getRespostaHtml() {
		return respostaHtml;
	}

	public void setRespostaHtml(String respostaHtml) {
		this.respostaHtml = respostaHtml;
	}

	public List<SelectItem> getTiposAnexo() {
		return tiposAnexo;
	}

	public void setTiposAnexo(List<SelectItem> tiposAnexo) {
		this.tiposAnexo = tiposAnexo;
	}

	public BigDecimal getKmInicial() {
		return kmInicial;
	}

	public void setKmInicial(BigDecimal kmInicial) {
		this.kmInicial = kmInicial;
	}

	public BigDecimal getKmFinal() {
		return kmFinal;
	}

	public void setKmFinal(BigDecimal kmFinal) {
		this.kmFinal = kmFinal;
	}

	public Integer getIdTrecho() {
		return idTrecho;
	}

	public void setIdTrecho(Integer idTrecho) {
		this.idTrecho = idTrecho;
	}

	public List<TrechoSegmento> getSegmentos() {
		return segmentos;
	}

	public void setSegmentos(List<TrechoSegmento> segmentos) {
		this.segmentos = segmentos;
	}

	public Trecho getTrecho() {
		return trecho;
	}

	public void setTrecho(Trecho trecho) {
		this.trecho = trecho;
	}

	public List<Trecho> getTrechos() {
		return trechos;
	}

	public void setTrechos(List<Trecho> trechos) {
		this.trechos = trechos;
	}

	public Integer getIdEmpresa() {
		return idEmpresa;
	}

	public void setIdEmpresa(Integer idEmpresa) {
		this.idEmpresa = idEmpresa;
	}

	public Integer getIdDemanda() {
		return idDemanda;
	}

	public void setIdDemanda(Integer idDemanda) {
		this.idDemanda = idDemanda;
	}

	public List<SelectItem> getRodoviasSelecao() {
		return rodoviasSelecao;
	}

	public void setRodoviasSelecao(List<SelectItem> rodoviasSelecao) {
		this.rodoviasSelecao = rodoviasSelecao;
	}

	public List<TrechoCidade> getCidadesSelecao() {
		return cidadesSelecao;
	}

	public void setCidadesSelecao(List<TrechoCidade> cidadesSelecao) {
		this.cidadesSelecao = cidadesSelecao;
	}

	public List<DemandaStatus> getStatusEncerrar() {
		return statusEncerrar;
	}

	public void setStatusEncerrar(List<DemandaStatus> statusEncerrar) {
		this.statusEncerrar = statusEncerrar;
	}

	public Integer getIdTrechoCidade() {
		return idTrechoCidade;
	}

	public void setIdTrechoCidade(Integer idTrechoCidade) {
		this.idTrechoCidade = idTrechoCidade;
	}

	public List<DemandaResponsavel> getFaixaDominioResponsaveis() {
		return faixaDominioResponsaveis;
	}

	public void setFaixaDominioResponsaveis(List<DemandaResponsavel> faixaDominioResponsaveis) {
		this.faixaDominioResponsaveis = faixaDominioResponsaveis;
	}

	public DemandaResponsavel getFaixaDominioResponsavel() {
		return faixaDominioResponsavel;
	}

	public void setFaixaDominioResponsavel(DemandaResponsavel faixaDominioResponsavel) {
		this.faixaDominioResponsavel = faixaDominioResponsavel;
	}

	public List<Usuario> getResponsaveisSelecionados() {
		return responsaveisSelecionados;
	}

	public void setResponsaveisSelecionados(List<Usuario> responsaveisSelecionados) {
		this.responsaveisSelecionados = responsaveisSelecionados;
	}

	public Map<Integer, List<Usuario>> getAreasResponsaveisCache() {
		return areasResponsaveisCache;
	}

	public void setAreasResponsaveisCache(Map<Integer, List<Usuario>> areasResponsaveisCache) {
		this.areasResponsaveisCache = areasResponsaveisCache;
	}

	public Map<Integer, List<Usuario>> getResponsaveisAreaCache() {
		return responsaveisAreaCache;
	}

	public void setResponsaveisAreaCache(Map<Integer, List<Usuario>> responsaveisAreaCache) {
		this.responsaveisAreaCache = responsaveisAreaCache;
	}

	public List<Integer> getAreasSelecionadas() {
		return areasSelecionadas;
	}

	public void setAreasSelecionadas(List<Integer> areasSelecionadas) {
		this.areasSelecionadas = areasSelecionadas;
	}

	public Integer getTotalPrazoResposta() {
		return totalPrazoResposta;
	}

	public void setTotalPrazoResposta(Integer totalPrazoResposta) {
		this.totalPrazoResposta = totalPrazoResposta;
	}

	public String getFiltroUsuario() {
		return filtroUsuario;
	}

	public void setFiltroUsuario(String filtroUsuario) {
		this.filtroUsuario = filtroUsuario;
	}

	public Anexo getAnexo() {
		return anexo;
	}

	public void setAnexo(Anexo anexo) {
		this.anexo = anexo;
	}

	public List<DemandaAnexo> getAnexos() {
		return anexos;
	}

	public void setAnexos(List<DemandaAnexo> anexos) {
		this.anexos = anexos;
	}

	public DemandaAnexo getAnexoDemanda() {
		return anexoDemanda;
	}

	public void setAnexoDemanda(DemandaAnexo anexoDemanda) {
		this.anexoDemanda = anexoDemanda;
	}

	public DemandaAnexo getComprovante() {
		return comprovante;
	}

	public void setComprovante(DemandaAnexo comprovante) {
		this.comprovante = comprovante;
	}

	public List<Demanda> getVersoes() {
		return versoes;
	}

	public void setVersoes(List<Demanda> versoes) {
		this.versoes = versoes;
	}

	public List<DemandaLog> getLogs() {
		return logs;
	}

	public void setLogs(List<DemandaLog> logs) {
		this.logs = logs;
	}

	public DemandaLog getLogItem() {
		return logItem;
	}

	public void setLogItem(DemandaLog logItem) {
		this.logItem = logItem;
	}

	public Demanda getFaixaDominioVersao() {
		return faixaDominioVersao;
	}

	public void setFaixaDominioVersao(Demanda faixaDominioVersao) {
		this.faixaDominioVersao = faixaDominioVersao;
	}

	public List<CalendarioEvento> getLinhaTempo() {
		return linhaTempo;
	}

	public void setLinhaTempo(List<CalendarioEvento> linhaTempo) {
		this.linhaTempo = linhaTempo;
	}

	public List<DemandaControleTerceiro> getDemandasTerceiros() {
		return demandasTerceiros;
	}

	public void setDemandasTerceiros(List<DemandaControleTerceiro> demandasTerceiros) {
		this.demandasTerceiros = demandasTerceiros;
	}

	public DemandaControleTerceiro getDemandaTerceiro() {
		return demandaTerceiro;
	}

	public void setDemandaTerceiro(DemandaControleTerceiro demandaTerceiro) {
		this.demandaTerceiro = demandaTerceiro;
	}

	public List<DemandaHistorico> getArquivosSelecaoTerceiro() {
		return arquivosSelecaoTerceiro;
	}

	public void setArquivosSelecaoTerceiro(List<DemandaHistorico> arquivosSelecaoTerceiro) {
		this.arquivosSelecaoTerceiro = arquivosSelecaoTerceiro;
	}

	public List<DemandaHistorico> getArquivosSelecao() {
		return arquivosSelecao;
	}

	public void setArquivosSelecao(List<DemandaHistorico> arquivosSelecao) {
		this.arquivosSelecao = arquivosSelecao;
	}

	public UploadedFile getArquivoTerceiro() {
		return arquivoTerceiro;
	}

	public void setArquivoTerceiro(UploadedFile arquivoTerceiro) {
		this.arquivoTerceiro = arquivoTerceiro;
	}

	/**
	 * Only stores the upload for the view; nothing is sent to storage here.
	 */
	public void handleUploadTerceiro(FileUploadEvent event) {
		this.arquivoTerceiro = event.getFile();
	}

	/**
	 * Loads nothing; the data depends on request parameters and is loaded in initEdit.
	 */
	@PostConstruct
	public void init() {
		logger.debug("Iniciando faixaDominioMBean...");
	}

	/**
	 * Entry point of the edit page. The rest of the bean relies on the fields it fills, in
	 * particular idEmpresa, faixaDominio, cidades, rodovias and trechos, and, for a stored demand,
	 * historicos and versoes.
	 */
	public void initEdit() {
		logger.debug("InitEdit faixaDominioMBean...");
		Map<String, String> params = getFacesCtx().getExternalContext().getRequestParameterMap();
		focus = "descricao";
		// Parameters that are present overwrite the fields; absent ones keep the values from an
		// earlier call in the same view.
		if (params.containsKey("idDemanda")) {
			idDemanda = Integer.valueOf(params.get("idDemanda"));
		}
		if (params.containsKey("idEmpresa")) {
			idEmpresa = Integer.valueOf(params.get("idEmpresa"));
		}
		Integer versao = null;
		// A null version asks the service for the current version.
		if (params.containsKey("versao")) versao = Integer.valueOf(params.get("versao"));

		try {
			// Without an idEmpresa parameter, the company of the logged-in user is used.
			if (idEmpresa == null) idEmpresa = coreMBean.getEmpresaUser().getId().getIdEmpresa();
			// Editing is allowed only when the setting equals "S". The value is cast to String, so
			// the setting is expected to hold text.
			alterarDemanda = ((String) coreService.getRefValueByName(idEmpresa, TipoRefCode.DEMANDA_PERMITIR_ALTERAR_SOLICITACAO)).equals("S");
			areas = demandaService.findAreas(idEmpresa, null);
			areasEmpresa = cadastroService.findAreasByEmpresa(idEmpresa, false);
			empresa = coreService.getEmpresaById(idEmpresa);
			rodovias = cadastroService.findRodovias(null, idEmpresa, null);
			trechos = cadastroService.findTrechosByRodovias(rodovias);
			cidades = cadastroService.findCidadesTrechoByEmpresa(rodovias);

			status = demandaService.findStatus(idEmpresa, null);
			// Needs idEmpresa set first, because both the access check and the base URL are per
			// company.
			fillKartadoAccess();
			objetivos = demandaService.findObjetivos(idEmpresa, null, TipoDemanda.FAIXA_DOMINIO.getCode());
			// The types list stays empty until an objective is chosen.
			tipos = new ArrayList<>();
			usuarios = this.segurancaService.findUsuarios(null, null);
			/* Dados da demanda existente */
			if (idDemanda != null && idEmpresa != null) {
				// The version argument may be null; with a value, the screen shows that version.
				// The loaders below read faixaDominio and idEmpresa, so they must follow this
				// call.
				faixaDominio = demandaService.getDemandaById(idDemanda, idEmpresa, versao);
				recarregarVinculosKartado(idDemanda);
				findAnexos();
				loadHistorico();
				loadVersoes();
				loadControleTerceiros();
				relacionamentosCorrespondencia = demandaService.findRelacoesCorrespondenciaByDemanda(idEmpresa, null, idDemanda,
						TipoDemanda.FAIXA_DOMINIO);

				// Carregar o usuário demandante através do serviço
				if (faixaDominio.getIdUsuarioDemanda() != null) {
					try {
						Usuario usuarioDemandante = segurancaService.getUsuarioById(faixaDominio.getIdUsuarioDemanda());
						if (usuarioDemandante != null) {
							lovUsuarioDemandante = new KeyValue(String.valueOf(usuarioDemandante.getId()), usuarioDemandante.getNome());
						}
					} catch (Exception e) {
						logger.warn("Erro ao carregar usuário demandante: {}", e.getMessage());
					}
				}

				loadLogs();

				// When an older version is viewed, editing is disabled if any other version is
				// higher. Example: versions 0, 1 and 2 exist and versao=1 is viewed; versoes holds
				// 2 and 0, and 2 > 1 sets alterarDemanda to FALSE.
				if (versao != null) {
					/* havendo versão mais nova que a visualizada, trava a alteração */
					for (Demanda ver : versoes) {
						if (ver.getId().getVersao() > versao) {
							this.alterarDemanda = Boolean.FALSE;
							break;
						}
					}
				}

				/* encontrar o valor de cidade/trecho */
				BigDecimal kmAux = this.faixaDominio.getKmInicial().add(this.faixaDominio.getKmFinal())
					.divide(BigDecimal.ONE.add(BigDecimal.ONE), 3, RoundingMode.HALF_EVEN);
				// The link is chosen by the midpoint of the demand's km range, kept at 3 decimals
				// with HALF_EVEN: km 10 to 14.5 gives 12.250. Among links of the demand's section
				// and city, the first one whose range contains the midpoint wins. For a
				// decreasing-km link the comparisons are reversed, because its kmInicial is the
				// larger value.
				for (TrechoCidade treCid : cidades) {
					if (this.faixaDominio.getTrecho().getId() == treCid.getTrecho().getId() && this.faixaDominio.getIdCidade().equals(treCid.getIdCidade())) {
						if (treCid.isKmCrescente()) {
							if (kmAux.compareTo(treCid.getKmInicial()) >= 0 && kmAux.compareTo(treCid.getKmFinal()) <= 0) {
								this.idTrechoCidade = treCid.getId();
								break;
							}
						} else {
							if (kmAux.compareTo(treCid.getKmInicial()) <= 0 && kmAux.compareTo(treCid.getKmFinal()) >= 0) {
								this.idTrechoCidade = treCid.getId();
								break;
							}
						}
					}
				}

				// Loads the full objective and the types that belong to it.
				if (this.faixaDominio.getIdObjetivo() != null) {
					this.handleSelectObjetivo();
				}
				this.faixaDominioResponsaveis = demandaService.findByDemanda(idEmpresa, idDemanda);
				// The area-responsible list is rebuilt from the stored area's candidates, then
				// passed to incluirUsuarioGravado together with the stored responsible id.
				if (this.faixaDominio.getIdAreaEmpresa() != null) {
					this.responsaveisArea = new ArrayList<Usuario>();
					if (this.faixaDominio.getAreaEmpresa() != null) {
						this.responsaveisArea.addAll(cadastroService.findCandidatosResponsavelArea(this.faixaDominio.getAreaEmpresa()));
					}
					this.cadastroService.incluirUsuarioGravado(this.responsaveisArea, this.faixaDominio.getIdResponsavelArea());
				}

				// Only stored demands load this map; for a new demand it stays null.
				responsaveisAreaCache = cadastroService.findResponsaveisArea(faixaDominio.getId().getIdEmpresa());

			} else {
				/* Nova demanda */
				DemandaObjetivo objetivo = new DemandaObjetivo();
				// A new demand gets an empty objective and type so the view can bind their fields.
				faixaDominio = new Demanda();
				faixaDominio.setObjetivo(objetivo);
				faixaDominio.setTipo(new DemandaTipo());
				// The objective group depends on the name of the company's granting authority. One
				// specific name selects the DEMANDA group; any other name, or no authority,
				// selects FAIXA_DOMINIO.
				if (coreMBean.getEmpresaUser().getEmpresa().getPoderConcedente() != null &&
						coreMBean.getEmpresaUser().getEmpresa().getPoderConcedente().getNome().equalsIgnoreCase("ARTESP")) {
					objetivo.setGrupo(TipoDemanda.DEMANDA.getCode());
				} else {
					objetivo.setGrupo(TipoDemanda.FAIXA_DOMINIO.getCode());
				}

			}

			// Both option lists are built for new and stored demands. handleSelectCidade uses the
			// idTrechoCidade resolved above to narrow the highway options.
			this.handleSelectCidade();

			this.handleSelectRodovia();

			// Inicializar a linha do tempo
			this.initLinhaTempo();

		} catch (BusinessException bizExc) {
			// Only BusinessException is reported as a page message; other runtime exceptions leave
			// this method.
			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Erro criando faixa de domínio", bizExc);
		}
	}

	/**
	 * Validates the input, copies the chosen location onto the demand, checks the permission for
	 * create or update, saves, and rebuilds the timeline. Internal users get a redirect to the
	 * edit page; external users, and any failure, get null and stay on the view.
	 */
	public String save() {
		logger.debug("Salvando faixa de domínio...");
		try {
			// Section and city are mandatory, and this check runs before anything on the demand is
			// changed.
			if (idTrechoCidade == null) {
				addErrorMessage(null, "Erro salvando", "Trecho/Cidade não selecionado.");
				return null;
			}

			// A demand without a group is stored in the FAIXA_DOMINIO group.
			if (faixaDominio.getGrupo() == null) {
				faixaDominio.setGrupo(TipoDemanda.FAIXA_DOMINIO.getCode());
			}

			// Capturar o usuário demandante selecionado pelo usuário na LOV
			// O value pode ser Integer ou String dependendo do componente
			if (lovUsuarioDemandante != null && lovUsuarioDemandante.getKey() != null) {
				// A String key such as "42" becomes 42. A non-numeric key stops the save with an
				// error before anything is written. A key of any other type is ignored, and the
				// stored demandant stays.
				try {
					Object key = lovUsuarioDemandante.getKey();
					Integer userId = null;

					if (key instanceof Integer) {
						userId = (Integer) key;
					} else if (key instanceof String) {
						userId = Integer.valueOf((String) key);
					}

					if (userId != null) {
						faixaDominio.setIdUsuarioDemanda(userId);
						logger.debug("Salvando com usuário demandante ID: {}", userId);
					}
				} catch (NumberFormatException e) {
					logger.error("Erro ao converter ID do usuário demandante no save: {}", lovUsuarioDemandante.getKey(), e);
					addErrorMessage(null, "Erro salvando", "ID do usuário demandante inválido.");
					return null;
				}
			}

			// Copies the city, section and highway ids from the chosen link; if no link has that
			// id, the demand keeps its previous values.
			cidades.forEach(treCid -> {
					if (idTrechoCidade.equals(treCid.getId())) {
						this.faixaDominio.setIdCidade(treCid.getIdCidade());
						this.faixaDominio.setIdTrecho(treCid.getIdTrecho());
						this.faixaDominio.setIdRodovia(treCid.getIdRodovia());
					}
			});

			// A null demand id marks a record that was never stored.
			boolean novaDemanda = this.faixaDominio.getId().getIdDemanda() == null;

			// Create and update need different permissions, both checked against the logged-in
			// user's id; a missing permission returns null and leaves the data unsaved.
			if (novaDemanda) {
				//1-Verificar se usuário tem permissão de adicionar nova demanda
				if (!segurancaService.hasPermissaoByUsuario(this.coreMBean.getEmpresaUser().getId().getIdUsuario(), "Faixa de Domínio - Adicionar demanda")) {
					addFlashErrorMessage("growl", "Falha de permissão", "Usuário sem permissão para adicionar demanda de faixa de domínio." );
					return null;
				}

				//2- seta o id da empresa que o usuário logado está manipulando.
				if (this.faixaDominio.getId().getIdEmpresa() == null) {
					this.faixaDominio.getId().setIdEmpresa(this.idEmpresa);
				}
				// The request time is stamped only here, on creation. getPrazoCalculado and the
				// timeline use it as the start date.
				this.faixaDominio.setDatHorSolicitacao(LocalDateTime.now());
				
				// Buscar objetivo completo pelo ID
				if (faixaDominio.getIdObjetivo() != null) {
					// The full objective replaces the bound one, so the create call receives all
					// its fields and not only the id.
					DemandaObjetivo objetivo = demandaService.getObjetivoById(faixaDominio.getIdObjetivo());
					faixaDominio.setObjetivo(objetivo);
				}
				// Creation identifies the user by login, while updates use the user's id.
				demandaService.createFaixaDominio(this.faixaDominio, this.coreMBean.getUsuario().getLogin(), null, null);
			} else {
				//Verificar se usuário tem permissão de modificar a demanda
				if (!segurancaService.hasPermissaoByUsuario(this.coreMBean.getEmpresaUser().getId().getIdUsuario(), "Faixa de Domínio - Alterar dados básicos")) {
					addFlashErrorMessage("growl", "Falha de permissão", "Usuário sem permissão para alterar dados básicos da faixa de domínio." );
					return null;
				}
				demandaService.updateDemanda(this.faixaDominio, this.coreMBean.getUsuario().getId());
				this.loadLogs();
			}

			// Atualizar a linha do tempo após salvar mudanças
			this.initLinhaTempo();

			addFlashMessage("growl", "Salvando faixa de domínio", "Faixa de domínio salva com sucesso.");

			// External users stay on the current view. Internal users are redirected with both
			// ids, which runs initEdit again and reloads everything.
			if (this.coreMBean.isUsuarioExterno()) return null;

			return String.format("/pages/demandas/faixaDominio/faixaDominioEdit.faces?faces-redirect=true&idEmpresa=%d&idDemanda=%d",
				this.faixaDominio.getId().getIdEmpresa(), this.faixaDominio.getId().getIdDemanda());
		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Erro salvando", bizExc);
		}
		return null;
	}

	public String cancel() {
		return "/pages/demandas/faixaDominio/consultaFaixaDominio.faces?faces-redirect=true";
	}

	/**
	 * Asks the service for a new revision of the loaded demand. Internal users are then redirected
	 * without a version parameter, so initEdit requests the current version.
	 */
	public String saveRevisaoDemanda() {
		// Gera uma nova revisão da faixa de domínio
		try {
			logger.debug("Adicionando nova revisão...");
			DemandaPK faixaPK = faixaDominio.getId();
			Integer idUsuario = coreMBean.getUsuario().getId();
			demandaService.saveDemandaRevisao(faixaPK.getIdEmpresa(), faixaPK.getIdDemanda(), idUsuario);
			addFlashMessage("growl", "Revisão", "Revisão gerada com sucesso.");
			if (this.coreMBean.isUsuarioExterno()) return null;
			return String.format("/pages/demandas/faixaDominio/faixaDominioEdit.faces?faces-redirect=true&idEmpresa=%d&idDemanda=%d",
					faixaPK.getIdEmpresa(), faixaPK.getIdDemanda());
		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Erro gerando revisão", bizExc);
		}
		return null;
	}

	/**
	 * Deletes one revision, and only if three rules hold, checked in this order: it is not
	 * revision 0, it is exactly one above the viewed revision, and it is the highest revision in
	 * versoes.
	 */
	public void deleteRevisao() {
		// Exclui a ÚLTIMA revisão. A revisão inicial (0) não pode ser excluída.
		try {
			Demanda versaoSelecionada = faixaDominioVersao;
			if (versaoSelecionada == null) {
				addErrorMessage(null, "Exclusão de revisão", "Selecione uma revisão antes de excluir.");
				return;
			}
			int versaoSelecionadaNum = versaoSelecionada.getId().getVersao();
			int versaoVisualizadaNum = faixaDominio.getId().getVersao();
			// versoes excludes the viewed revision, so the maximum is taken over the others, or is
			// 0 when there are none. Example: revisions 0, 1 and 2 exist and 1 is viewed; versoes
			// holds 2 and 0, so the maximum is 2. Selecting 2 passes every rule, and selecting 0
			// fails the first. If 2 is viewed, no selection can equal 3, so nothing can be
			// deleted.
			int ultimaVersao = this.versoes.stream()
				.mapToInt(v -> v.getId().getVersao())
				.max()
				.orElse(0);
			// Validações de regra de negócio
			if (versaoSelecionadaNum == 0) {
				addErrorMessage(null, "Exclusão de revisão", "Não é possível excluir a revisão inicial (0).");
				return;
			}
			if (versaoSelecionadaNum != versaoVisualizadaNum + 1) {
				addErrorMessage(null, "Exclusão de revisão", "Só é possível excluir a revisão imediatamente acima da que está sendo visualizada. " +
				"Exemplo: para deletar a revisão " + versaoSelecionadaNum + ", acesse a revisão " + (versaoSelecionadaNum - 1) + ".");
				return;
			}
			if (versaoSelecionadaNum != ultimaVersao) {
				addErrorMessage(null, "Exclusão de revisão", "Só é possível excluir a última revisão (" + ultimaVersao + ").");
				return;
			}
			// Regras validadas: pode deletar a última revisão
			demandaService.deleteDemandaVersao(
				versaoSelecionada.getId().getIdEmpresa(),
				versaoSelecionada.getId().getIdDemanda(),
				versaoSelecionadaNum,
				coreMBean.getUsuario().getId()
			);
			// After a deletion the revision list is rebuilt and the demand is reloaded with a null
			// version, so the screen moves to the version the service treats as current.
			loadVersoes();
			faixaDominio = demandaService.getDemandaById(faixaDominio.getId().getIdDemanda(), faixaDominio.getId().getIdEmpresa(), null);
			addFlashMessage(null, "Revisão excluída", "Revisão excluída com sucesso");
		} catch (BusinessException e) {
			addErrorMessage(null, "Exclusão de revisão", "Erro ao excluir revisão: " + e.getMessage());
		}
	}

	/**
	 * Prepares the dialog for attaching a file to the selected history. Without the permission
	 * key, the browser is sent to the main page. A history with an attachment has its content
	 * loaded for preview; otherwise it gets an empty Anexo and any pending file is dropped.
	 */
	public void prepareAnexoHistorico() {
		// Only the presence of the permission key is tested here, whereas
		// isExclusaoHistoricoPermitida also requires the mapped value to be TRUE.
		if (!this.coreMBean.getPermissoesAcesso().containsKey("Demandas - Históricos - Incluir Anexo")) {
			try {
				ExternalContext ectx = getFacesCtx().getExternalContext();
				HttpServletRequest req = ((HttpServletRequest)ectx.getRequest());
				ectx.redirect(req.getContextPath() + this.coreMBean.getMainPage());
			} catch (IOException ioExc) {
				logger.error("IOExc", ioExc);
				addErrorMessage(null, "Erro acessando", ioExc.getMessage());
			}
			return;
		}

		if (this.historico == null) {
			addErrorMessage(null, "Anexo histórico", "Selecione um histórico para realizar esta operação.");
			return;
		}

		if (historico.getIdAnexo() != null) {
			logger.debug("Carregando anexo...");
			this.anexo = gedService.getAnexoById(this.historico.getId().getIdEmpresa(), this.historico.getIdAnexo());
			if (anexo != null) {
				logger.debug("Anexo encontrando, carregando Binary Node...");
				try {
					InputStream istream = gedService.getStreamByUUID(this.historico.getId().getIdEmpresa(), this.anexo.getUuid(), null);
					// All bytes are read into memory so the streamed content can open a fresh
					// stream on each read. The supplier is cast to a serializable type so the
					// view-scoped bean stays serializable.
					final byte[] bytes = istream.readAllBytes();
					logger.debug("Node carregado, transformando em StreamedContent...");
					this.file = DefaultTempStreamedContent.builder()
					.stream((Callbacks.SerializableSupplier<InputStream> & Serializable)() -> new ByteArrayInputStream(bytes))
					.contentType(this.anexo.getTipo())
					.name(this.anexo.getNome())
					.contentLength(this.anexo.getTamanho().longValue())
					.tempFileName(this.anexo.getNome())
					.build();
					istream.close();
				} catch (IOException ioExc) {
					logger.error("IOExc", ioExc);
				}
			}
		} else {
			historico.setAnexo(new Anexo());
			this.file = null;
		}
	}

	/**
	 * Builds a new history tied to the loaded demand's company and id. Its version is left null
	 * for addHistorico to fill. Origin and access default to concessionaire and internal, and
	 * switch to granting authority and external when the user is external and linked to an
	 * authority.
	 */
	public void prepareHistorico() {

		//1-Verificar se usuário tem permissão de Histórico-Incluir
		if (!this.coreMBean.getPermissoesAcesso().containsKey("Demandas - Históricos - Incluir")) {
			try {
				ExternalContext ectx = getFacesCtx().getExternalContext();
				HttpServletRequest req = ((HttpServletRequest)ectx.getRequest());
				ectx.redirect(req.getContextPath() + this.coreMBean.getMainPage());
			} catch (IOException ioExc) {
				logger.error("IOExc", ioExc);
				addErrorMessage(null, "Erro acessando", ioExc.getMessage());
			}
			return;
		}
		if (this.historicos == null) {
			this.historicos = new ArrayList<>();
		}
		historico = new DemandaHistorico();
		this.historico.getId().setIdEmpresa(this.faixaDominio.getId().getIdEmpresa());
		this.historico.getId().setIdDemanda(this.faixaDominio.getId().getIdDemanda());
		this.historico.setOrigem(TipoOrigemHistorico.CONCESSIONARIA.getCode());
		this.historico.setTipoAcesso(TipoAcessoHistorico.INTERNO.getCode());
		this.fillTiposAnexo();
		if (this.coreMBean.getUsuario().isExterno() && this.coreMBean.getUsuario().getIdPoderConcedente() != null) {
			this.historico.setOrigem(TipoOrigemHistorico.PODER_CONCEDENTE.getCode());
			this.historico.setTipoAcesso(TipoAcessoHistorico.EXTERNO.getCode());
		}
		this.historico.setDatHorHistorico(LocalDateTime.now());
		this.historico.setIdUsuarioHistorico(this.coreMBean.getUsuario().getId());
		this.historico.setUsuario(this.coreMBean.getUsuario());
		this.historico.setAnexo(new Anexo());
		this.file = null;
	}

	/**
	 * Opens the edit dialog for a history: after the permission check, it requires a selection
	 * list and rebuilds the attachment types.
	 */
	public void editHistorico() {
		logger.debug("Modificando histórico...");
		if (!this.coreMBean.getPermissoesAcesso().containsKey("Demandas - Históricos - Modificar")) {
			try {
				ExternalContext ectx = getFacesCtx().getExternalContext();
				HttpServletRequest req = ((HttpServletRequest)ectx.getRequest());
				ectx.redirect(req.getContextPath() + this.coreMBean.getMainPage());
			} catch (IOException ioExc) {
				logger.error("IOExc", ioExc);
				addErrorMessage(null, "Erro acessando", ioExc.getMessage());
			}
			return;
		}
		// The list starts empty rather than null, so an empty selection passes this check.
		if (this.selectedHistoricos == null) {
			addErrorMessage(null, "Erro histórico", "Histórico para alterar não definido.");
			return;
		}
		this.fillTiposAnexo();
	}

	/**
	 * Validation only; removeHistorico or the excluir methods do the deletion.
	 */
	public void prepareDeleteHistorico() {
		if (!this.coreMBean.getPermissoesAcesso().containsKey("Demandas - Históricos - Excluir")) {
			try {
				ExternalContext ectx = getFacesCtx().getExternalContext();
				HttpServletRequest req = ((HttpServletRequest)ectx.getRequest());
				ectx.redirect(req.getContextPath() + this.coreMBean.getMainPage());
			} catch (IOException ioExc) {
				logger.error("IOExc", ioExc);
				addErrorMessage(null, "Erro acessando", ioExc.getMessage());
			}
			return;
		}

		if (this.selectedHistoricos == null) {
			addErrorMessage(null, "Erro histórico", "Selecione um histórico para realizar esta operação.");
			return;
		}
	}

	/**
	 * Removes only the attachment of the selected history, keyed by company, demand, sequence and
	 * version. A true result from the service reloads the histories; a false result is reported
	 * without reloading.
	 */
	public void removeAnexoHistorico() {
		if (historico == null) {
			addErrorMessage(null, "Erro histórico", "Selecione um histórico para realizar esta operação.");
			return;
		}

		if (historico.getIdAnexo() == null) {
			addErrorMessage(null, "Erro histórico", "Não há anexo disponível neste histórico para ser removido.");
			return;
		}

		try {
			if (this.demandaService.removeAnexoHistorico(this.historico.getId().getIdEmpresa(), this.historico.getId().getIdDemanda(), 
				this.historico.getId().getSequencia(), this.historico.getId().getVersao(), this.historico.getIdAnexo())) {
					addFlashMessage("growl", "Histórico", "Anexo removido com sucesso");
					loadHistorico();
			} else {
				addErrorMessage(null, "Histórico", "Não foi possível excluir o histórico selecionado");
			}
		} catch (BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			addErrorMessage(null, "Removendo histórico", bizExc);
		}
	}

	/**
	 * Delegates to the batch deletion after a null check; an empty selection is passed on
	 * unchanged to excluirHistoricosSelecionados.
	 */
	public void removeHistorico() {
		logger.debug("Removendo histórico da Bean={}", selectedHistoricos); 

		// Nenhum histórico selecionado
		if (selectedHistoricos == null) {
			addErrorMessage("growl", "Histórico", "É necessário selecionar um histórico para esta operação.");
			return;
		}

		this.excluirHistoricosSelecionados();
	}

	/** Exclui um histórico pela linha (coluna de ações), sem depender da seleção. */
	public void excluirHistoricoLinha(DemandaHistorico linha) {
		// A single row follows the same permission and open-state rule as the batch path.
		if (!isExclusaoHistoricoPermitida()) {
			addErrorMessage("growl", "Histórico", "Sem permissão para excluir histórico, ou faixa de domínio encerrada.");
			return;
		}
		// ExclusaoLote.excluir receives the items, a label function for its messages, and the
		// per-item deletion.
		exibirResultadoExclusaoHistorico(ExclusaoLote.excluir(List.of(linha), this::nomeHistorico, this::excluirHistorico));
	}

	/** Exclui em lote os históricos marcados no checkbox; falhas ficam retidas na seleção. */
	public void excluirHistoricosSelecionados() {
		if (!isExclusaoHistoricoPermitida()) {
			addErrorMessage("growl", "Histórico", "Sem permissão para excluir histórico, ou faixa de domínio encerrada.");
			return;
		}
		// A copy is processed so exibirResultadoExclusaoHistorico can rewrite the selection
		// afterwards; a null selection becomes an empty list.
		var alvo = new ArrayList<>(this.selectedHistoricos == null ? List.<DemandaHistorico>of() : this.selectedHistoricos);
		exibirResultadoExclusaoHistorico(ExclusaoLote.excluir(alvo, this::nomeHistorico, this::excluirHistorico));
	}

	/** Exclusão exige a permissão de excluir histórico e a faixa de domínio aberta. */
	public boolean isExclusaoHistoricoPermitida() {
		// The permission must be present with value TRUE, and the demand must be loaded and open.
		// A closed demand therefore blocks history deletion for every user.
		var permissoes = this.coreMBean.getPermissoesAcesso();
		return permissoes != null
			&& Boolean.TRUE.equals(permissoes.get("Demandas - Históricos - Excluir"))
			&& this.faixaDominio != null && this.faixaDominio.isAberta();
	}

	/**
	 * Label for the result messages: the attachment name, or "histórico" plus the sequence when
	 * the history has no attachment object.
	 */
	private String nomeHistorico(DemandaHistorico h) {
		return h.getAnexo() != null ? h.getAnexo().getNome() : "histórico " + h.getId().getSequencia();
	}

	/**
	 * Deletes one history by demand, company, sequence and version. This call passes the demand
	 * before the company, unlike the other service calls, which start with the company.
	 */
	private void excluirHistorico(DemandaHistorico h) {
		this.demandaService.deleteHistorico(h.getId().getIdDemanda(), h.getId().getIdEmpresa(), h.getId().getSequencia(), h.getId().getVersao());
	}

	private void exibirResultadoExclusaoHistorico(ExclusaoLote.Resultado<DemandaHistorico> r) {
		// When nothing was processed, there is nothing to reload or report.
		if (r.isVazio()) return;
		this.loadHistorico();
		this.historico = null;
		// Deleted rows leave the selection by primary-key equality, so rows that failed stay
		// checked for a retry.
		var idsExcluidos = r.excluidos().stream().map(DemandaHistorico::getId).toList();
		this.selectedHistoricos = (this.selectedHistoricos == null ? List.<DemandaHistorico>of() : this.selectedHistoricos).stream()
			.filter(h -> !idsExcluidos.contains(h.getId())).collect(Collectors.toCollection(ArrayList::new));
		// Full success gives an info message and any failure a warning; in both cases the result
		// builds the text in singular or plural.
		if (r.isTudoCerto()) addFlashMessage("growl", "Histórico", r.getMensagem("histórico", "históricos"));
		else addFlashWarningMessage("growl", "Histórico", r.getMensagem("histórico", "históricos"));
	}

	/**
	 * Uploads the pending file as the attachment of the current history. It opens the temp file
	 * named in file under java.io.tmpdir, created by handleUploadHistorico. It then passes the
	 * file's stream, name, type and size to saveAnexoHistorico, along with the company sigla and
	 * the demand protocol number.
	 */
	public void addAnexoHistorico() {

		// Returns silently without a history, which is why addHistorico calls this before clearing
		// historico.
		if (this.historico == null) return;

		if (file == null) {
			addErrorMessage(null, "Upload", "Não há upload disponível para prosseguir.");
			return;
		}

		logger.debug("Adicionando arquivo ao histórico=" + this.historico.getId().getSequencia());

		try (InputStream istream = new FileInputStream(Paths.get(System.getProperty("java.io.tmpdir"), file.getTempFileName()).toFile())) {
			var fileBkp = new UploadedFileInfo(file.getName(), file.getContentType(), file.getContentLength(), istream);

			// The company is looked up only to get its sigla for the storage call.
			Empresa empresa = this.coreService.getEmpresaById(this.faixaDominio.getId().getIdEmpresa());

			this.demandaService.saveAnexoHistorico(empresa.getSigla(), historico, this.faixaDominio.getNroProtocolo(), this.coreMBean.getUsuario().getId(), fileBkp);

			addFlashMessage("growl", "Histórico", "Arquivo de Histórico incluído com sucesso.");
		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Histórico", bizExc.getMessage());
		} catch (IOException fnfExc) {
			logger.error("fnfExc", fnfExc);
			addErrorMessage(null, "Histórico", fnfExc.getMessage());		
		}
	}

	/**
	 * Saves the history from the dialog. If a file is pending, it uploads the file and, for a
	 * history that was already stored, records an audit event. Finally it clears the dialog state
	 * and reloads the list and the timeline.
	 */
	public void addHistorico() {
		logger.debug("Adicionando histórico da Bean={}", historico);

		// Nenhum histórico selecionado
		if (historico == null) {
			addErrorMessage("msgAnexoHist", "Upload histórico", "É necessário selecionar um histórico para esta operação.");
			return;
		}

		// Whether the history is new is decided before saving: a missing sequence means it was
		// never stored.
		var newHist = historico.getId().getSequencia() == null;
		
		// Without a pending file, the placeholder Anexo from prepareHistorico is dropped so no
		// empty attachment is saved.
		if (file == null) {
			historico.setAnexo(null);
		}

		// New histories take the loaded demand's version. loadHistorico filters by version, so a
		// different version would hide the entry.
		if (historico.getId().getVersao() == null)  {
			historico.getId().setVersao(faixaDominio.getId().getVersao());
		}

		this.demandaService.saveHistorico(historico, this.coreMBean.getUsuario().getId());

		if (this.file != null) {
			var idEmpresa = historico.getId().getIdEmpresa();
			var idUsuario = this.coreMBean.getUsuario().getId();
			
			// Adding a file to a history that already existed is audited with the client IP and
			// flagged to the user with a warning.
			if (!newHist) {
				this.segurancaService.registraAuditoria(idEmpresa, "Inclusão de anexo via Concessionária, em faixaDominio existente",
					idUsuario, TipoEventoAuditoria.DEMANDA_HISTORICO_INCLUSAO_ANEXO.getCode(), getIPExterno());
				addFlashWarningMessage("growl", "Anexo", "Anexo incluído, contudo um evento foi gerado no sistema para este caso (Demanda Existente, troca de anexos).");
			}
			
			this.addAnexoHistorico();
		}

		// Cleared only after addAnexoHistorico, which returns early when historico is null.
		this.historico = null;

		this.loadHistorico();

		// Atualizar a linha do tempo após adicionar histórico
		this.initLinhaTempo();
	}

	/**
	 * Accepts a history attachment upload. It checks that a history is open and that
	 * validaDocumento accepts the lower-cased extension, then copies the upload to a new temp file
	 * prefixed "HST-DM-" and records that name in file for addAnexoHistorico.
	 */
	public void handleUploadHistorico(FileUploadEvent event) {
		logger.debug("Efetuando upload Histórico, arquivo=" + event.getFile().getFileName());
		if (historico == null) {
			addErrorMessage("msgAnexoHist", "Upload histórico", "É necessário selecionar um histórico para esta operação.");
			return;
		}
		String extensao = FilenameUtils.getExtension(event.getFile().getFileName()).toLowerCase();
		if (!validaDocumento(extensao)) {
			addErrorMessage("msgAnexoHist", "Anexo Historico", "Extensão do arquivo não é válida!");
			return;
		}

		var file = event.getFile();

		try (var input = file.getInputStream()){
			Path directory = Paths.get(System.getProperty("java.io.tmpdir"));
			String extension = FilenameUtils.getExtension(file.getFileName());
			var tempFileName = "HST-DM-";
			Path destPath = Files.createTempFile(directory, tempFileName, "." + extension);

			Files.copy(input, destPath, StandardCopyOption.REPLACE_EXISTING);
			// tempFileName keeps only the file name; addAnexoHistorico resolves it again against
			// java.io.tmpdir.
			this.file = DefaultTempStreamedContent.builder()
			.stream((Callbacks.SerializableSupplier<InputStream> & Serializable)() -> input)
			.contentType(file.getContentType())
			.name(file.getFileName())
			.contentLength(file.getSize())
			.tempFileName(destPath.getFileName().toFile().getName())
			.build();
		} catch (IOException ioExc) {
			logger.error("IOExc", ioExc);
			addErrorMessage(null, "Upload", ioExc.getMessage());
		}
	}

	/**
	 * Refreshes the responsible candidates for the chosen area and, only for a stored demand,
	 * saves the area at once.
	 */
	public void handleSelectArea() {

		logger.debug("handleSelectArea...");

		internalHandleSelectArea();

		try {
			if (this.faixaDominio.getId().getIdDemanda() != null) {
				demandaService.saveArea(this.faixaDominio, this.coreMBean.getUsuario().getId());
			}
		} catch (BusinessException bizExc) {			
			logger.error("BizExc", bizExc);
			addErrorMessage(null, "Responsáveis Área", bizExc.getMessage());
		}
	}

	public void internalHandleSelectArea() {
		if (this.faixaDominio.getIdAreaEmpresa() == null) {
			addErrorMessage(null, "Erro", "Área não informada/selecionada.");
			return;
		}
		try {
			EmpresaArea area = null;
			// The area is looked up in areasEmpresa by id; an id not in that list gives an empty
			// candidate list.
			for (EmpresaArea areaItem : this.areasEmpresa) {
				if (areaItem.getId().equals(this.faixaDominio.getIdAreaEmpresa())) {
					area = areaItem;
					break;
				}
			}
			this.responsaveisArea = new ArrayList<Usuario>();
			if (area != null) {
				this.responsaveisArea.addAll(cadastroService.findCandidatosResponsavelArea(area));
			}
		} catch (BusinessException bizExc) {			
			logger.error("BizExc", bizExc);
			addErrorMessage(null, "Responsáveis Área", bizExc.getMessage());
			return;
		}
	}

	/**
	 * Saves the chosen area responsible at once; for a demand not yet stored it does nothing.
	 */
	public void internalHandleSelectResponsavelArea() {
		if (faixaDominio.getId().getIdDemanda() == null) {
			return; // Demanda ainda não criada - ignorar silenciosamente
		}

		try {
			demandaService.saveResponsavelArea(faixaDominio, coreMBean.getUsuario().getId());
		} catch (BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			addErrorMessage(null, "Responsáveis Área", bizExc.getMessage());
		}
	}

	public void handleSelectResponsavelArea() {
		internalHandleSelectResponsavelArea();
	}

	/**
	 * Loads the histories visible to the user's access type and keeps those of one version: the
	 * versao request parameter when present, otherwise the demand's current version. Example: with
	 * versao=2 in the request, histories of versions 0, 1 and 2 are reduced to those of version 2.
	 */
	public void loadHistorico() {
		try {
			TipoAcessoHistorico tipoAcesso = TipoAcessoHistorico.INTERNO;
			if (this.coreMBean.isUsuarioExterno()) {
				tipoAcesso = TipoAcessoHistorico.EXTERNO;
			}
			this.historicos = demandaService.findHistoricos(faixaDominio.getId().getIdDemanda(), faixaDominio.getId().getIdEmpresa(), tipoAcesso);
			
			FacesContext facesContext = FacesContext.getCurrentInstance();
			Map<String, String> params = facesContext.getExternalContext().getRequestParameterMap();

			// The parameter is read from the current request, so on a postback without it the
			// current version is used, even if an older one was opened.
			int versao;
			if (params.containsKey("versao")) {
				versao = Integer.parseInt(params.get("versao"));
			} else {
				versao = this.faixaDominio.getVersaoAtual(); // default
			}
			
			// Remove históricos não relacionados à versão atual
			this.historicos.removeIf(historico ->
					!Objects.equals(historico.getId().getVersao(), versao)
			);

		} catch (BusinessException bizExc) {
			logger.error("bizExc,", bizExc);
			addErrorMessage(null, "Históricos", bizExc.getMessage());
		}
	}

	/**
	 * Loads the third-party controls and turns their comma-separated fields into display data.
	 */
	public void loadControleTerceiros() {
		demandasTerceiros = null;
		Integer idDemanda = faixaDominio.getId().getIdDemanda();
		demandasTerceiros = demandaService.findControlesTerceiros(idEmpresa, idDemanda);
		final List<UsuarioEmpresa> usuariosEmp = this.segurancaService.findUsuariosByEmpresa(idEmpresa, null, null, null, null);
		for (DemandaControleTerceiro dem : demandasTerceiros) {
			// usuarios holds user ids joined by commas, and each id is replaced by the matching
			// company user's name, joined with " / ". Example: "3,7" with both ids known gives the
			// two names separated by " / ". Blank entries, as in "3,,7", and unknown ids are
			// skipped. Entries are not trimmed, so in "3, 7" only 3 matches.
			final String[] usersData = dem.getUsuarios().trim().split(",");
			StringBuilder usersTxt = new StringBuilder();
			for (String userData : usersData) {
				// Pular strings vazias ou inválidas
				if (userData == null || userData.trim().isEmpty()) {
					continue;
				}
				for (var usuEmp : usuariosEmp) {
					if (usuEmp.getId().getIdUsuario().toString().equals(userData)) {
						if (usersTxt.length() > 0) {
							usersTxt.append(" / ");
						}
						usersTxt.append(usuEmp.getUsuario().getNome());						
					}
				}
			}
			dem.setUsuariosNomes(usersTxt.toString());
			// anexos holds attachment ids joined by commas. Each id is fetched from storage;
			// non-numeric entries are logged and skipped, and ids the storage does not return are
			// left out.
			final String[] anexosData = dem.getAnexos().trim().split(",");
			List<Anexo> anexosLst = new ArrayList<>();
			for (String anexoData : anexosData) {
				// Pular strings vazias ou inválidas
				if (anexoData == null || anexoData.trim().isEmpty()) {
					continue;
				}
				try {
					Integer anexoId = Integer.valueOf(anexoData);
					var anexo = this.gedService.getAnexoById(idEmpresa, anexoId);
					if (anexo != null) {
						anexosLst.add(anexo);
					}
				} catch (NumberFormatException e) {
					logger.warn("ID de anexo inválido ignorado: '" + anexoData + "'", e);
				}
			}		
			dem.setAnexosData(anexosLst);
		}
	}

	public void loadLogs() {
		try {
			this.logs = demandaService.findLogs(faixaDominio.getId().getIdEmpresa(), faixaDominio.getId().getIdDemanda());
		} catch (BusinessException bizExc) {
			logger.error("bizExc,", bizExc);
			addErrorMessage(null, "Logs", bizExc.getMessage());
		}
	}

	/** Carrega as demais versões (revisões) da faixa, da mais recente para a mais antiga. */
	public void loadVersoes() {
		this.versoes = new ArrayList<>();
		// Without a loaded demand the list stays empty rather than null, so deleteRevisao's stream
		// still has a list to read.
		if (faixaDominio == null || faixaDominio.getId() == null) return;
		List<Demanda> versoesDB = demandaService.findVersoesDemanda(this.idEmpresa, faixaDominio.getId().getIdDemanda());
		Integer versaoAtual = faixaDominio.getId().getVersao();
		for (Demanda versao : versoesDB) {
			// The viewed version is excluded by value equality of the Integer version.
			if (!versao.getId().getVersao().equals(versaoAtual)) {
				this.versoes.add(versao);
			}
		}
		Collections.sort(this.versoes, (v1, v2) ->
			Integer.compare(v2.getId().getVersao(), v1.getId().getVersao())
		);
	}

	/**
	 * Opens the reply dialog for the history identified by four request parameters; if any one is
	 * missing, nothing is loaded and an error is shown. The local variables shadow the fields of
	 * the same name, so the bean's idDemanda and idEmpresa stay unchanged.
	 */
	public void prepareResposta() {
		logger.debug("prepareResposta...");
		Map<String, String> params = FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap();
		Integer idDemanda = null;
		Integer idEmpresa = null;
		Integer sequencia = null;
		Integer versao = null;
		if (params.containsKey("idDemanda")) {
			idDemanda = Integer.valueOf(params.get("idDemanda"));
		}
		if (params.containsKey("idEmpresa")) {
			idEmpresa = Integer.valueOf(params.get("idEmpresa"));
		}
		if (params.containsKey("sequencia")) {
			sequencia = Integer.valueOf(params.get("sequencia"));
		}
		if (params.containsKey("versao")) {
			versao = Integer.valueOf(params.get("versao"));
		}
		if (idDemanda == null || idEmpresa == null || sequencia == null || versao == null) {
			addErrorMessage("growl", "Histórico", "É necessário selecionar um histórico para esta operação.");
			return;
		}
		this.fillTiposAnexo();
		this.file = null;
		this.historico = demandaService.getHistoricoById(idDemanda, idEmpresa, sequencia, versao);		
	}

	/**
	 * Stores a reply to the loaded history. A history whose seqHistoricoOrigem is set is itself a
	 * reply and cannot be replied to.
	 */
	public void saveResposta() {
		logger.debug("saveResposta...");

		if (this.historico == null) {
			addErrorMessage("growl", "Histórico", "É necessário selecionar um histórico para esta operação.");
			return;
		}
		if (this.historico.getSeqHistoricoOrigem() != null) {
			addErrorMessage("growl", "Histórico", "Este histórico já é do tipo resposta.");
			return;
		}
		try {
			DemandaHistoricoPK histPK = this.historico.getId();
			// historico is replaced by the stored reply, so a pending file is then attached to the
			// reply, not to the original history. The origin is granting authority only for
			// external users linked to one.
			this.historico = demandaService.saveResposta(histPK.getIdEmpresa(), histPK.getIdDemanda(), histPK.getSequencia(), histPK.getVersao(), this.historico.getTipoAcesso(), 
				this.resposta, this.respostaHtml, coreMBean.getUsuario().getId(), (this.coreMBean.isUsuarioExterno() && this.coreMBean.getUsuario().getIdPoderConcedente() != null ?
				TipoOrigemHistorico.PODER_CONCEDENTE : TipoOrigemHistorico.CONCESSIONARIA));
			this.loadHistorico();
			if (file != null) {
				this.addAnexoHistorico();
			}
		} catch (BusinessException bizExc) {
			logger.error("bizExc,", bizExc);
			addErrorMessage(null, "Respostas", bizExc.getMessage());
		}
	}

	/**
	 * Looks up the UUID among the loaded histories only; an unknown UUID leaves fileUuid at its
	 * previous value.
	 */
	public void viewAnexo(String nodeUuid) {
		if (nodeUuid == null || nodeUuid.isEmpty()) {
			return;
		}

		Anexo anexo = null;
		for (DemandaHistorico hist : this.historicos) {
			if (hist.getIdAnexo() != null && hist.getAnexo().getUuid().equals(nodeUuid)) {
				anexo = hist.getAnexo();
				break;				
			}
		}

		if (anexo != null) {
			fileUuid = anexo.getUuid();
		}
	}

	/**
	 * Loads the whole file into memory and exposes it as streamed content; unlike upload content,
	 * no temp file name is set.
	 */
	public void downloadAnexo(String uuId) {
		if (uuId == null || uuId.isEmpty()) {
			return;
		}

		Anexo anexo = null;
		for (DemandaHistorico hist : this.historicos) {
			if (hist.getIdAnexo() != null && hist.getAnexo().getUuid().equals(uuId)) {
				anexo = hist.getAnexo();
				break;				
			}
		}

		if (anexo != null) {
			final var bytes = gedService.getFileBytesByUUID(anexo.getId().getIdEmpresa(), uuId, null);
			this.file = DefaultTempStreamedContent.builder()
			.stream((Callbacks.SerializableSupplier<InputStream> & Serializable)() -> new ByteArrayInputStream(bytes))
			.contentType(anexo.getTipo())
			.name(anexo.getNome())
			.contentLength(anexo.getTamanho().longValue())
			.build();
		}
	}

	/**
	 * Builds 18 fixed options, RAMO_100 to RAMO_900 and ROTATORIA_100 to ROTATORIA_900 in steps of
	 * 100, each with a readable label.
	 */
	public List<SelectItem> getNomenclaturasAlca() {
		List<SelectItem> output = new ArrayList<>();

		SelectItem selItem;
		for (var i = 100; i <= 900; i+=100) {
			selItem = new SelectItem("RAMO_" + i, "Ramo " + i);
			output.add(selItem);
		}

		for (var i = 100; i <= 900; i+=100) {
			selItem = new SelectItem("ROTATORIA_" + i, "Rotatória " + i);
			output.add(selItem);
		}		
		return output;
	}

	/* Construir área de segmentação */
	public String prepareDetalhamento() {
		// Builds the redirect to the segments page. intValue truncates the km values to whole
		// numbers, so 12.750 becomes 12 in the URL.
		logger.debug("Iniciando prepareDetalhamento...");
		Integer kmInicial = this.faixaDominio.getKmInicial().intValue();
		Integer kmFinal = this.faixaDominio.getKmFinal().intValue();
		return String.format("/pages/demandas/faixaDominio/faixaDominioSegmentos.faces?faces-redirect=true&kmInicial=%d&kmFinal=%d&idTrecho=%d&idEmpresa=%d&idDemanda=%d",
				kmInicial, kmFinal, this.faixaDominio.getIdTrecho(),
				this.faixaDominio.getId().getIdEmpresa(), this.faixaDominio.getId().getIdDemanda());
	}

	// Carregar os dados quando abrir dados gerais
	public void initDadosGerais() {
		// Reloads the demand in its current version and selects the segments of its section and
		// lane whose midpoint lies inside its km range.
		logger.debug("Iniciando dados adicionais da faixa de domínio");
		// Returns when either id is still unset, so the request parameters below only refresh ids
		// that were already known.
		if (idEmpresa == null) return;
		if (idDemanda == null) return;
		Map<String, String> params = getFacesCtx().getExternalContext().getRequestParameterMap();
		if (params.containsKey("idDemanda")) {
			idDemanda = Integer.valueOf(params.get("idDemanda"));
		}
		if (params.containsKey("idEmpresa")) {
			idEmpresa = Integer.valueOf(params.get("idEmpresa"));
		}
		Integer versao = null;

		// The version is null here, so the current version is loaded whatever version was viewed.
		this.faixaDominio = demandaService.getDemandaById(idDemanda, idEmpresa, versao);

		kmInicial = this.faixaDominio.getKmInicial();
		kmFinal = this.faixaDominio.getKmFinal();		
		idTrecho = this.faixaDominio.getIdTrecho();
		trecho = cadastroService.getTrechoById(idTrecho);

		// Lane code to number: FAIXA_1 to FAIXA_6 give 1 to 6, and null or any other value keeps
		// 1.
		Integer faixa = 1;

		if (this.faixaDominio.getFaixa() != null) {
			if (this.faixaDominio.getFaixa().equals("FAIXA_1")) {
				faixa = 1;
			}
			if (this.faixaDominio.getFaixa().equals("FAIXA_2")) {
				faixa = 2;
			}
			if (this.faixaDominio.getFaixa().equals("FAIXA_3")) {
				faixa = 3;	
			}
			if (this.faixaDominio.getFaixa().equals("FAIXA_4")) {
				faixa = 4;		
			}
			if (this.faixaDominio.getFaixa().equals("FAIXA_5")) {
				faixa = 5;	
			}
			if (this.faixaDominio.getFaixa().equals("FAIXA_6")) {
				faixa = 6;
			}
		}

		segmentos = new ArrayList<>();

		List<TrechoSegmento> segtos = cadastroService.findSegmentosByTrecho(idTrecho, null, null, null);
		for (TrechoSegmento segto : segtos) {

			// Segments of another lane are skipped; the segment's faixa is compared as an object
			// with the Integer lane number.
			if (!segto.getFaixa().equals(faixa)) continue;

			// Midpoint as in initEdit: a segment from km 11 to 11.5 has midpoint 11.250 and is
			// kept for a demand from km 10 to 14. On a section with decreasing km the comparison
			// is reversed, so a demand from km 14 to 10 also keeps it.
			BigDecimal kmAux = segto.getKmInicial().add(segto.getKmFinal())
				.divide(BigDecimal.ONE.add(BigDecimal.ONE), 3, RoundingMode.HALF_EVEN);

			if (segto.getTrecho().isKmCrescente()) {
				if (kmAux.compareTo(kmInicial) >= 0 && kmAux.compareTo(kmFinal) <= 0) {
					segmentos.add(segto);
				}				
			} else {
				if (kmAux.compareTo(kmInicial) <= 0 && kmAux.compareTo(kmFinal) >= 0) {
					segmentos.add(segto);
				}
			}
		}
	}

	/**
	 * Goes back to the internal edit page or, for external users, to the external demand page,
	 * passing the loaded demand's ids.
	 */
	public String voltar() {
		StringBuilder linkOut = new StringBuilder();
		if (!this.coreMBean.isUsuarioExterno()) {
			linkOut.append("/pages/demandas/faixaDominio/faixaDominioEdit.faces");
		} else {
			linkOut.append("/pages/demandas/demandaExternoEdit.faces");
		}
		linkOut.append("?faces-redirect=true");
		linkOut.append("&idEmpresa=").append(this.faixaDominio.getId().getIdEmpresa());
		linkOut.append("&idDemanda=").append(this.faixaDominio.getId().getIdDemanda());
		return linkOut.toString();
	}

	/**
	 * Options are keyed by enum name with the code as label; getFaixa converts a stored name back
	 * to the code.
	 */
	public List<KeyValue> getFaixas() {
		List<KeyValue> faixas = new ArrayList<>();
		for (TipoFaixa fxa : TipoFaixa.values()) {
			faixas.add(new KeyValue(fxa.toString(), fxa.getCode()));
		}
		return faixas;
	}

	/**
	 * Converte nome da enum para o código da faixa.
	 * Se o valor não for um nome da enum, retorna ele mesmo.
	 */
	public String getFaixa(String enumCode) {
		// Example: a TipoFaixa constant name returns its code, while any other text, such as a
		// code stored earlier, is returned unchanged.
		if (enumCode == null || enumCode.isBlank()) return null;
		try {
			return TipoFaixa.valueOf(enumCode).getCode();
		} catch (IllegalArgumentException exc) {
			return enumCode;
		}
	}

	/**
	 * Builds the section list and the grouped highway options. With a chosen link, only that
	 * link's section is passed to DemandaMBean.adicionarTrecho and its city is copied to the
	 * demand; without one, the section of each link is passed.
	 */
	public void handleSelectCidade() {
		logger.debug("handleSelectCidade...");

		cidades.forEach(cid -> {
			if (idTrechoCidade != null) {
				if (idTrechoCidade.equals(cid.getId())) {
					DemandaMBean.adicionarTrecho(trechos, cid.getTrecho());
					this.faixaDominio.setCidade(cid.getCidade());
					this.faixaDominio.setIdCidade(cid.getIdCidade());
				}
			} else {
				DemandaMBean.adicionarTrecho(trechos, cid.getTrecho());
			}
		});

		// Km labels use the default-locale format with grouping and up to 2 decimals; in a
		// Brazilian locale, 1234.5 prints as "1.234,5".
		NumberFormat nmf = DecimalFormat.getInstance();
		nmf.setGroupingUsed(true);
		nmf.setMaximumFractionDigits(2);
		nmf.setMinimumFractionDigits(0);

		rodoviasSelecao = new ArrayList<>();
		rodovias.forEach(rdv -> {
			SelectItemGroup rodovia = new SelectItemGroup(rdv.getDescricao());

			// With a chosen link, each highway group holds only the entries of that link; in both
			// branches the option values are section ids.
			if (idTrechoCidade != null) {
				for (TrechoCidade trc : cidades) {
					if (idTrechoCidade != null) { 
						if (!trc.getId().equals(idTrechoCidade)) {
							continue;
						}
					}

					if (trc.getIdRodovia().equals(rdv.getId())) {
						rodovia.setSelectItems(DemandaMBean.appendSelectItem(rodovia.getSelectItems(),
						new SelectItem(trc.getIdTrecho(),
						String.format("%s - [Km %s ao Km %s]",
						trc.getTrecho().getDescricao(),
						trc.getTrecho().getKmInicial() == null ? "" : nmf.format(trc.getTrecho().getKmInicial()),
						trc.getTrecho().getKmFinal() == null ? "" : nmf.format(trc.getTrecho().getKmFinal())))
						));
					}
				}

				// Highways without any option are left out of the list.
				if (rodovia.getSelectItems() != null) {
					rodoviasSelecao.add(rodovia);
				}

			} else {
				for (Trecho trc : trechos) {
					if (trc.getIdRodovia().equals(rdv.getId())) {
						rodovia.setSelectItems(DemandaMBean.appendSelectItem(rodovia.getSelectItems(),
						new SelectItem(trc.getId(),
						String.format("%s - [Km %s ao Km %s]",
						trc.getDescricao(),
						trc.getKmInicial() == null ? "" : nmf.format(trc.getKmInicial()),
						trc.getKmFinal() == null ? "" : nmf.format(trc.getKmFinal())))
						));
					}
				}

				if (rodovia.getSelectItems() != null) {
						rodoviasSelecao.add(rodovia);
				}
			}
		});
	}

	/**
	 * With a section set on the demand, its cities are fetched from the service; otherwise every
	 * loaded link is offered.
	 */
	public void handleSelectRodovia() {
		logger.debug("handleSelectRodovia...");
		cidadesSelecao = new ArrayList<>();
		// cidades do trecho selecionado; senão mostrar todas
		if (this.faixaDominio.getIdTrecho() != null) {
			List<TrechoCidade> cidadesTrecho = cadastroService.findCidadesByTrecho(this.faixaDominio.getIdTrecho());
			for (TrechoCidade cid : cidadesTrecho) {
				cidadesSelecao.add(cid);
			}
		} else {
			for (TrechoCidade cid : cidades) {
				cidadesSelecao.add(cid);
			}
		}
	}

	/**
	 * Nine attachment types in three groups (project, budget, others). The list is replaced on
	 * each call, so reopening a dialog does not add duplicate entries.
	 */
	public void fillTiposAnexo() {
		SelectItemGroup projeto = new SelectItemGroup("Projeto");
		projeto.setSelectItems(new SelectItem[] {
			new SelectItem(TipoAnexoDemanda.PROJETO_BASICO.getCode(), TipoAnexoDemanda.PROJETO_BASICO.getText()),
			new SelectItem(TipoAnexoDemanda.PROJETO_FUNCIONAL.getCode(), TipoAnexoDemanda.PROJETO_FUNCIONAL.getText()),
			new SelectItem(TipoAnexoDemanda.PROJETO_EXECUTIVO.getCode(), TipoAnexoDemanda.PROJETO_EXECUTIVO.getText())
			});

		SelectItemGroup orcamento = new SelectItemGroup("Orçamento");
		orcamento.setSelectItems(new SelectItem[] {
			new SelectItem(TipoAnexoDemanda.ORCAMENTO_BASICO.getCode(), TipoAnexoDemanda.ORCAMENTO_BASICO.getText()),
			new SelectItem(TipoAnexoDemanda.ORCAMENTO_FUNCIONAL.getCode(), TipoAnexoDemanda.ORCAMENTO_FUNCIONAL.getText()),
			new SelectItem(TipoAnexoDemanda.ORCAMENTO_EXECUTIVO.getCode(), TipoAnexoDemanda.ORCAMENTO_EXECUTIVO.getText())
			});

		SelectItemGroup outros = new SelectItemGroup("Outros");
		outros.setSelectItems(new SelectItem[] {
			new SelectItem(TipoAnexoDemanda.OFICIO.getCode(), TipoAnexoDemanda.OFICIO.getText()),
			new SelectItem(TipoAnexoDemanda.FOTO.getCode(), TipoAnexoDemanda.FOTO.getText()),
			new SelectItem(TipoAnexoDemanda.OUTROS.getCode(), TipoAnexoDemanda.OUTROS.getText())
			});

		tiposAnexo = new ArrayList<>();
		tiposAnexo.add(projeto);
		tiposAnexo.add(orcamento);
		tiposAnexo.add(outros);
	}

	/**
	 * Formats a link as the city description followed by the km range, e.g. "City - [Km 12,5 ao Km
	 * 20]" in a Brazilian locale; a null final km leaves the second number empty.
	 */
	public String getCidadeFmt(TrechoCidade trechoCid) {
		if (trechoCid == null) return null;
		NumberFormat nmf = DecimalFormat.getInstance();
		nmf.setGroupingUsed(true);
		nmf.setMaximumFractionDigits(2);
		nmf.setMinimumFractionDigits(0);
		StringBuilder output = new StringBuilder();
		output.append(trechoCid.getCidade().getDescricao());
		output.append(" - ");
		output.append("[Km ").append(nmf.format(trechoCid.getKmInicial()));
		output.append(" ao Km ");
		if (trechoCid.getKmFinal() != null) {
			output.append(nmf.format(trechoCid.getKmFinal()));
		}
		output.append("]");
		return output.toString();
	}

	/**
	 * Clears objectives and types, reloads the company's FAIXA_DOMINIO objectives, and keeps those
	 * whose group equals the chosen one. With no group chosen, the objective list stays cleared.
	 */
	public void handleSelectGrupo() {
		logger.debug("handleSelectGrupo...");
		if (objetivos != null) {
			objetivos.clear();
		}
		if (tipos != null) {
			tipos.clear();
		}
		if (this.faixaDominio.getObjetivo().getGrupo() != null) {
			/* filtra os objetivos pelo grupo escolhido na tela */
			List<DemandaObjetivo> objsCache = demandaService.findObjetivos(this.idEmpresa, null, TipoDemanda.FAIXA_DOMINIO.getCode());
			objetivos = new ArrayList<>();
			for (DemandaObjetivo obj : objsCache) {
				if (obj.getGrupo().equals(faixaDominio.getObjetivo().getGrupo())) {
					objetivos.add(obj);
				}
			}
		}
	}

	/**
	 * Replaces the bound objective with the full one from the service, then lists the types linked
	 * to it; with a null objective the types stay cleared.
	 */
	public void handleSelectObjetivo() {
		logger.debug("handleSelectObjetivo...");

		if (faixaDominio.getIdObjetivo() != null) {
			// Buscar dados completos do objetivo pelo ID
			DemandaObjetivo novoObj = this.demandaService.getObjetivoById(faixaDominio.getIdObjetivo());
			this.faixaDominio.setObjetivo(novoObj);
		}

		if (tipos != null) {
			tipos.clear();
		}
		if (this.faixaDominio.getIdObjetivo() != null) {
			List<DemandaTipo> tiposCache = demandaService.findTipos(this.idEmpresa, null , null);
			tipos = new ArrayList<>();
			for (DemandaTipo obj : tiposCache) {
				if (obj.getIdObjetivo().equals(faixaDominio.getIdObjetivo())) {
					tipos.add(obj);
				}
			}
		}
	}

	/**
	 * Refuses a missing or already closed demand, then offers only the EXECUTADA and ENCERRADA
	 * statuses in the closing dialog.
	 */
	public void prepareEncerramento() {
		logger.debug("Preparando encerramento da faixa de domínio...");

		if (this.faixaDominio == null) {
			addErrorMessage(null, "Erro faixa de domínio", "Faixa de domínio não selecionada");
			return;
		}

		if (this.faixaDominio.isEncerrada()) {
			addErrorMessage(null, "Erro faixa de domínio", "Faixa de domínio já se encontra encerrada, impossível prosseguir.");
			return;
		}

		List<DemandaStatus> statusDB = this.demandaService.findStatus(this.faixaDominio.getId().getIdEmpresa(), null);
		statusEncerrar = new ArrayList<>();
		if (statusDB != null) {
			for (DemandaStatus itemStatus : statusDB) {
				if (!itemStatus.getStatus().equals(TipoStatusDemanda.EXECUTADA.getCode()) && !itemStatus.getStatus().equals(TipoStatusDemanda.ENCERRADA.getCode())
				) {
					continue;
				}
				statusEncerrar.add(itemStatus);
			}
		}
	}

	/**
	 * Closes the loaded version with the status and justification bound from the dialog, then
	 * reloads the browser page so every panel is rendered again.
	 */
	public void executeEncerrar() {
		logger.debug("Executando ação de encerrar na faixa de domínio");
		try {
			Integer idUsuario = this.coreMBean.getUsuario().getId();
			this.demandaService.encerrarDemanda(this.faixaDominio.getId().getIdEmpresa(), this.faixaDominio.getId().getIdDemanda(),
					this.faixaDominio.getId().getVersao(), this.faixaDominio.getStatus(), this.faixaDominio.getJustificativa(), idUsuario);
			addFlashMessage("growl", "Encerramento", "Faixa de domínio encerrada com sucesso.");
			PrimeFaces.current().executeScript("location.reload();"); // atualiza a tela
		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Erro executando encerrar", bizExc);
		}
	}

	/**
	 * Reopens the demand, reloads it and its timeline, and then forces a full page reload.
	 */
	public void executeReabertura() {
		logger.debug("Executando ação de reabrir a faixa de domínio");
		try {
			Integer idUsuario = this.coreMBean.getUsuario().getId();
			this.demandaService.reabrirDemanda(this.faixaDominio.getId().getIdEmpresa(), this.faixaDominio.getId().getIdDemanda(),
			this.faixaDominio.getId().getVersao(), this.faixaDominio.getStatus(), idUsuario);
			this.faixaDominio = this.demandaService.getDemandaById(this.faixaDominio.getId().getIdDemanda(),
			this.faixaDominio.getId().getIdEmpresa(), this.faixaDominio.getId().getVersao());
			this.initLinhaTempo(); // Recalcular dados da tela
			addFlashMessage("growl", "Reabertura", "Faixa de domínio reaberta com sucesso.");
			PrimeFaces.current().executeScript("location.reload();"); // atualiza a tela
		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Erro executando reabertura", bizExc);
		}
	}

	/*
		Responsáveis
	 */

	public void prepareResponsavel() {
		// Prepares the responsible dialog: a new record tied to the loaded demand and version,
		// cleared selections and user list, and the areas that have linked users.
		logger.debug("Prepare addResponsavel...");
		this.faixaDominioResponsavel = new DemandaResponsavel();
		this.faixaDominioResponsavel.getId().setIdEmpresa(this.faixaDominio.getId().getIdEmpresa());
		this.faixaDominioResponsavel.getId().setIdDemanda(this.faixaDominio.getId().getIdDemanda());
		this.faixaDominioResponsavel.getId().setVersao(this.faixaDominio.getId().getVersao());
		responsaveisSelecionados = null;
		if (areasSelecionadas != null) {
			areasSelecionadas.clear();
		}
		this.usuarios = new ArrayList<>();
		this.areasResponsaveis = new ArrayList<>();
		try {
			List<UsuarioArea> areasResponsaveisCache = new ArrayList<>();
			// ler as áreas vinculadas aos usuários
			areasResponsaveisCache = segurancaService.findUsuariosAreaByEmpresa(faixaDominio.getId().getIdEmpresa(), null, null, false);
			// contains relies on EmpresaArea equality, so each area is kept once.
			for (UsuarioArea area : areasResponsaveisCache) {
				if (!areasResponsaveis.contains(area.getArea())) {
					areasResponsaveis.add(area.getArea());
				}
			}
			// Sorted by sigla. A null area or a null sigla compares as equal, so the stable sort
			// leaves such entries in their relative order.
			areasResponsaveis.sort(new Comparator<EmpresaArea>() {
				@Override
				public int compare(EmpresaArea o1, EmpresaArea o2) {
					if (o1 == null || o2 == null ) return 0;
					if (o1.getSigla() != null && o2.getSigla() != null) return o1.getSigla().compareTo(o2.getSigla());
					return 0;
				}
			});
			// The map loaded here is kept in areasResponsaveisCache, not in responsaveisAreaCache.
			this.areasResponsaveisCache = cadastroService.findResponsaveisArea(this.faixaDominio.getId().getIdEmpresa());
		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Carregando responsáveis", bizExc);
		}
	}

	/**
	 * Adds one responsible per selected user and saves each one immediately. The deadline typed in
	 * the form is read first, because the form object is replaced inside the loop.
	 * areasSelecionadas and responsaveisSelecionados must be non-null here.
	 */
	public void addResponsavel() {
		if (areasSelecionadas.isEmpty()) {
			addErrorMessage("responsavelForm", "Responsável","Selecione uma área.");
			return;
		}
		if (responsaveisSelecionados.isEmpty()) {
			addErrorMessage("responsavelForm", "Responsável","Selecione um responsável.");
			return;
		}	
		if (faixaDominioResponsaveis == null) {
			faixaDominioResponsaveis = new ArrayList<>();
		}
		logger.debug("Adicionando aprovador...");
		try {
			// Default deadline: the value typed in the form, or 1 when none was typed.
			Integer prazo = 1;
			if (this.faixaDominioResponsavel != null && this.faixaDominioResponsavel.getPrazo() != null) {
				prazo = this.faixaDominioResponsavel.getPrazo();
			}
			for (Usuario usu : responsaveisSelecionados) {
				this.faixaDominioResponsavel = new DemandaResponsavel();
				this.faixaDominioResponsavel.setIdResponsavel(usu.getId());
				this.faixaDominioResponsavel.setResponsavel(usu);
				this.faixaDominioResponsavel.setIdUsuarioIns(this.coreMBean.getUsuario().getId());
				this.faixaDominioResponsavel.getId().setIdDemanda(this.faixaDominio.getId().getIdDemanda());
				this.faixaDominioResponsavel.getId().setIdEmpresa(this.faixaDominio.getId().getIdEmpresa());
				this.faixaDominioResponsavel.getId().setVersao(this.faixaDominio.getId().getVersao());
				// Setar as areas selecionadas
				for (Integer idArea : areasSelecionadas) {
					// Each selected area found in areasEmpresa overwrites the stored area, so the
					// last matching area in the selection is kept.
					for (EmpresaArea area : areasEmpresa) {
						if (area.getId().equals(idArea)) {
							this.faixaDominioResponsavel.setIdArea(idArea);
							this.faixaDominioResponsavel.setArea(area);
						}
					}
				}
				// Verifica se o prazo de resposta herda da área
				for (Integer itemArea : areasSelecionadas) {
					// If the user is responsible for a selected area that has an approval
					// deadline, that deadline is used. The first such area wins, because later
					// ones see a non-null prazo.
					List<Usuario> responsaveisLst = this.responsaveisAreaCache.get(itemArea);
					if (responsaveisLst != null) {
						for (Usuario usr : responsaveisLst) {
							if (usr.getId().equals(this.faixaDominioResponsavel.getIdResponsavel())) {
								EmpresaArea area = cadastroService.getAreaById(itemArea);
								if (area.getPrazoAprovacao() != null && this.faixaDominioResponsavel.getPrazo() == null) {
									this.faixaDominioResponsavel.setPrazo(area.getPrazoAprovacao());
								}
							}
						}
					}
				}
				// Verifica a próxima sequencia
				int ordem = 0;
				// Order and deadlines are cumulative. The loop counts rows but jumps to any higher
				// stored order, fills in missing orders and treats missing deadlines as 0.
				// Example: rows with orders 1 and 3 and deadlines 5 and 10 give ordem 3 and a
				// total of 15, so the new row gets order 4.
				totalPrazoResposta = 0;
				for (DemandaResponsavel resp : faixaDominioResponsaveis) {
					ordem++;
					if (resp.getPrazo() == null) resp.setPrazo(0);
					totalPrazoResposta += resp.getPrazo();
					if (resp.getOrdem() == null) {
						resp.setOrdem(ordem);
					} else {
						if (ordem < resp.getOrdem()) ordem = resp.getOrdem();
					}
				}
				if (this.faixaDominioResponsavel.getOrdem() == null ||
					this.faixaDominioResponsavel.getOrdem() < ordem) {
					this.faixaDominioResponsavel.setOrdem(++ordem);
				}
				// Without an area deadline, the new row's deadline is the total so far plus the
				// default: with a total of 15 and default 1 it is 16, and with no earlier
				// deadlines it is just 1.
				if (this.faixaDominioResponsavel.getPrazo() == null) {
					if (totalPrazoResposta == 0) {
						this.faixaDominioResponsavel.setPrazo(prazo);
					} else {
						this.faixaDominioResponsavel.setPrazo(totalPrazoResposta + prazo);
					}
				}
				// initResponsaveis below recomputes the total from the stored rows, so the next
				// user in the loop sees the row just saved.
				totalPrazoResposta += this.faixaDominioResponsavel.getPrazo();
				// Salvar no banco
				demandaService.saveDemandaResponsavel(this.faixaDominioResponsavel, coreMBean.getUsuario().getId());
				// Recarregar responsáveis do serviço
				this.initResponsaveis();				
			}
			// Cleared after the last user; the next dialog gets a new object from
			// prepareResponsavel.
			this.faixaDominioResponsavel = null;
		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Erro salvando responsáveis.", bizExc);
		}
	}

	/**
	 * Reloads the responsibles from storage and sums their non-null deadlines. It keeps the
	 * current form object and creates one only when none exists.
	 */
	private void initResponsaveis() {
		try {		
			this.faixaDominioResponsaveis = demandaService.findByDemanda(this.faixaDominio.getId().getIdEmpresa(), this.faixaDominio.getId().getIdDemanda());
			if (this.faixaDominioResponsavel == null) {
				this.faixaDominioResponsavel = new DemandaResponsavel();
			}
			totalPrazoResposta = 0;
			for (DemandaResponsavel resp : faixaDominioResponsaveis) {
				if (resp.getPrazo() != null) {
					totalPrazoResposta += resp.getPrazo();
				}				
			}
		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Responsáveis", "Erro carregando responsáveis.");
		}
	}

	/**
	 * Null means the dialog sent no selection; an empty list still runs the search, which then
	 * finds no users.
	 */
	public void handleSelectAreaResp() {
		if (areasSelecionadas == null) {
			addErrorMessage(null, "Adiciona Responsáveis", "Selecione uma área.");
			return;
		}
		handleSearchUsuarios();
	}

	/**
	 * Collects the users of the selected areas from responsaveisAreaCache, once each by Usuario
	 * equality, optionally filtered by name, and sorts them by name.
	 */
	public void handleSearchUsuarios() {
		logger.debug("Buscando usuários...");
		if (usuarios == null) {
			usuarios = new ArrayList<>();
		}
		usuarios.clear();		
		if (responsaveisAreaCache != null) {
			if (areasSelecionadas != null) {
				for (Integer itemArea : areasSelecionadas) {
					List<Usuario> responsaveisLst = responsaveisAreaCache.get(itemArea);
					if (responsaveisLst != null) {
						for (Usuario usr : responsaveisLst) {
							// Filter example: "sil" matches any name containing "SIL" in upper
							// case. An empty filter matches every name, because indexOf of an
							// empty string is 0.
							if (!usuarios.contains(usr) && filtroUsuario == null) {
								usuarios.add(usr);
							} else if (!usuarios.contains(usr) && usr.getNome().toUpperCase().indexOf(filtroUsuario.toUpperCase()) != -1) {	
								usuarios.add(usr);
							}
						}
					}
				}
			}
			// Null names compare as equal, so such users keep their relative position.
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

	/**
	 * Copies the chosen status's deadline to the demand when it has one, and rebuilds the
	 * timeline. The status info attached to the demand is used when present; otherwise it is
	 * fetched by id.
	 */
	public void handleSelectStatus() {
		logger.debug("Selecionando status...");
		if (this.faixaDominio.getStatus() != null) {
			DemandaStatus statusDem = this.faixaDominio.getStatusInfo();
			if (statusDem == null) {
				statusDem = demandaService.getStatusById(this.faixaDominio.getStatus());
			}
			if (statusDem.getPrazo() != null) {
				this.faixaDominio.setPrazoDemanda(statusDem.getPrazo());
			}
			// Atualizar a linha do tempo quando status é alterado
			this.initLinhaTempo();
		}
	}

	/**
	 * Validation only; deleteResponsavel does the removal.
	 */
	public void prepareDelete() {
		logger.debug("deleteResponsavel...");
		if (faixaDominioResponsavel == null) {
			addErrorMessage(null, "Erro", "Selecione um responsável.");
			return;
		}
	}

	public void deleteResponsavel() {
		logger.debug("deleteResponsavel...");
		if (faixaDominioResponsavel == null) {
			addErrorMessage(null, "Erro", "Selecione um responsável.");
			return;
		}

		Integer idDemanda = this.faixaDominio.getId().getIdDemanda();
		Integer idEmpresa = this.faixaDominio.getId().getIdEmpresa();
		Integer sequencia = faixaDominioResponsavel.getId().getSequencia();
		Integer idResponsavel = faixaDominioResponsavel.getIdResponsavel();
		Integer versao = faixaDominioResponsavel.getId().getVersao();
		// A responsible without a version takes the loaded demand's version, so the key passed to
		// the service is complete.
		if (versao == null && faixaDominio != null && faixaDominio.getId() != null) {
			// Se versão está nula, usar versão da demanda pai como fallback
			versao = faixaDominio.getId().getVersao();
			logger.debug("Versão estava nula, usando versão da demanda: {}", versao);
		}

		// After a successful deletion, the table and the deadline total are reloaded from storage.
		try {
			demandaService.deleteDemandaResponsavel(idEmpresa, idDemanda, sequencia, idResponsavel, versao);
			// recarrega tabela
			this.initResponsaveis();
		} catch (BusinessException bizExc) {			
			logger.error("bizExc", bizExc);
			addFlashErrorMessage("growl", "Responsáveis", "Erro ao deletar o responsável." );
		}
	}

	/**
	 * Null counts as editable; only an explicit FALSE makes the screen read-only.
	 */
	public Boolean isFaixaDominioEdit() {
		// true se null (por default) ou se true, se false a tela é visualização apenas
		return this.alterarDemanda == null || this.alterarDemanda.equals(Boolean.TRUE);
	}

	// Permissões para visualizar e habilitar divs
	public Boolean canEncerrarReabrirFaixaDominio() {
		// These checks pass permission names as literal strings to coreMBean, so the names must
		// match the stored permission names exactly.
		return this.coreMBean.hasPermissaoAcesso("Faixa de Domínio - Encerrar e reabrir demanda");
	}

	public Boolean canAdicionarAnexoFaixa() {
		return this.coreMBean.hasPermissaoAcesso("Faixa de Domínio - Adicionar anexo");
	}

	public Boolean canExcluirAnexoFaixa() {
		return this.coreMBean.hasPermissaoAcesso("Faixa de Domínio - Excluir anexo");
	}

	public Boolean canBaixarAnexosFaixa() {
		return this.coreMBean.hasPermissaoAcesso("Faixa de Domínio - Baixar anexos");
	}

	public Boolean canAdicionarResponsavelFaixa() {
		return this.coreMBean.hasPermissaoAcesso("Faixa de Domínio - Adicionar responsável");
	}

	public Boolean canExcluirResponsavelFaixa() {
		return this.coreMBean.hasPermissaoAcesso("Faixa de Domínio - Excluir responsável");
	}

	public Boolean canResponderHistoricoFaixa() {
		return this.coreMBean.hasPermissaoAcesso("Faixa de Domínio - Históricos - Resposta");
	}

	public Boolean canVisualizarHistoricoAtividadesFaixa() {
		return this.coreMBean.hasPermissaoAcesso("Faixa de Domínio - Visualizar histórico de atividades");
	}

	public Boolean canCamposLocalFaixa() {
		return this.coreMBean.hasPermissaoAcesso("Faixa de Domínio - Campos de Local");
	}

	public Boolean canCamposAdicionaisFaixa() {
		return this.coreMBean.hasPermissaoAcesso("Faixa de Domínio - Campos Adicionais");
	}

	public Boolean canAlterarDadosBasicosFaixa() {
		return this.coreMBean.hasPermissaoAcesso("Faixa de Domínio - Alterar dados básicos");
	}

	public Boolean canFinanceiroPagamentosFaixa() {
		return this.coreMBean.hasPermissaoAcesso("Faixa de Domínio - Financeiro(Pagamentos)");
	}

	public Boolean canExcluirRevisoesFaixa() {
		return this.coreMBean.hasPermissaoAcesso("Faixa de Domínio - Excluir Revisões");
	}

	/**
	 * Requires access and a stored demand, because a new demand has no id to link.
	 */
	@Override
	public boolean isKartadoDisponivel() {
		return Boolean.TRUE.equals(this.kartadoAcesso) && this.faixaDominio != null
				&& this.faixaDominio.getId().getIdDemanda() != null;
	}

	@Override
	public List<KeyValue> getKartadoClasseOptions() {
		// The classes offered for pointers are those for the company's DEMANDA_FXD origin.
		return this.kartadoService.listarClassesApontamento(this.idEmpresa, TipoOrigemKartado.DEMANDA_FXD);
	}

	@Override
	public List<KeyValue> getKartadoFiltroClasses() {
		return this.kartadoService.listarClassesInventario(this.idEmpresa);
	}

	/**
	 * The access check depends on idEmpresa and the logged-in user, so it runs in initEdit after
	 * idEmpresa is resolved.
	 */
	private void fillKartadoAccess() {
		this.kartadoAcesso = this.kartadoService.usuarioTemAcessoKartado(this.idEmpresa,
				this.coreMBean.getUsuario().getId());
		if (Boolean.TRUE.equals(this.kartadoAcesso)) {
			this.kartadoAppBaseUrl = this.kartadoService.getKartadoAppBaseUrl(this.idEmpresa);
		}
		this.kartadoNomesClasse = null;
	}

	/**
	 * Links and situations are reloaded together, so the situation map is built from the list just
	 * loaded.
	 */
	private void recarregarVinculosKartado(Integer idOrigem) {
		this.kartadoVinculos = this.kartadoService.findVinculos(this.idEmpresa, TipoOrigemKartado.DEMANDA_FXD,
				idOrigem);
		this.kartadoSituacoes = this.kartadoService.montarSituacoes(this.idEmpresa, this.kartadoVinculos);
	}

	@Override
	public String getKartadoClasseSelecionada() {
		return this.kartadoClasseSelecionada;
	}

	@Override
	public void setKartadoClasseSelecionada(String kartadoClasseSelecionada) {
		this.kartadoClasseSelecionada = kartadoClasseSelecionada;
	}

	@Override
	public KeyValue getKartadoInventarioSelecionado() {
		return this.kartadoInventarioSelecionado;
	}

	@Override
	public String getKartadoInventarioLoc() {
		return this.kartadoInventarioLoc;
	}

	@Override
	public void setKartadoInventarioLoc(String kartadoInventarioLoc) {
		this.kartadoInventarioLoc = kartadoInventarioLoc;
	}

	@Override
	public String getKartadoPinsUrl() {
		// The pins URL uses the sigla of the logged-in user's company, not the company given by
		// idEmpresa.
		return "/api/kartado/" + this.coreMBean.getEmpresaUser().getEmpresa().getSigla() + "/inventarios";
	}

	@Override
	public String getKartadoRefreshTarget() {
		// Client id of the table to refresh; it must follow the form and tab ids used by the view.
		return ":faixaDominioForm:tabView:tableKartadoVinculos";
	}

	@Override
	public List<KartadoApontamento> getKartadoVinculos() {
		return this.kartadoVinculos;
	}

	@Override
	public String getKartadoAppBaseUrl() {
		return this.kartadoAppBaseUrl;
	}

	/**
	 * O mapa de nomes das classes é montado sob demanda, na primeira consulta.
	 */
	@Override
	public String getKartadoNomeClasse(KartadoApontamento vinc) {
		if (vinc == null) {
			return "";
		}
		// Built from getKartadoClasseOptions on the first lookup and reused until
		// fillKartadoAccess clears it.
		if (this.kartadoNomesClasse == null) {
			this.kartadoNomesClasse = KartadoIntegravel.mapearNomesClasseKartado(this.getKartadoClasseOptions());
		}
		return KartadoIntegravel.nomeClasseKartado(this.kartadoNomesClasse, vinc.getUuidClasse());
	}

	@Override
	public String getKartadoStatusBaixaDescricao(KartadoApontamento vinc) {
		// A null link gives the description for a null status.
		return TipoStatusBaixaKartado.descricaoDe(vinc != null ? vinc.getStatusBaixa() : null);
	}

	@Override
	public void excluirVinculoKartado(KartadoApontamento vinc) {
		if (vinc == null || vinc.getId() == null) {
			return;
		}
		try {
			this.kartadoService.excluirVinculo(this.idEmpresa, vinc.getId(), this.coreMBean.getUsuario().getId());
			this.recarregarVinculosKartado(this.idDemanda);
			this.addInfoMessage(null, "Kartado", "Vínculo excluído com sucesso.");
		} catch (Exception exc) {
			this.addErrorMessage(null, "Kartado", "Não foi possível excluir o vínculo: " + exc.getMessage());
		}
	}

	@Override
	public KartadoSituacaoApontamentoVO getKartadoSituacao(KartadoApontamento vinc) {
		return KartadoIntegravel.situacaoKartado(this.kartadoSituacoes, vinc);
	}

	@Override
	public void retentarKartado(KartadoApontamento vinc) {
		// Retries a pointer manually. The service result is turned into a FacesMessage, whose
		// severity picks the message method. The finally block reloads the links whatever the
		// outcome, so the situation shown is current.
		if (vinc == null || vinc.getId() == null) {
			return;
		}
		if (!this.isKartadoDisponivel()) {
			this.addErrorMessage(null, "Kartado",
					"Você não tem acesso à integração com o Kartado.");
			return;
		}
		try {
			FacesMessage msg = KartadoIntegravel.mensagemRetentativaKartado(
					this.kartadoService.retentarManual(this.idEmpresa, vinc.getId(), this.coreMBean.getUsuario().getId()));
			if (FacesMessage.SEVERITY_ERROR.equals(msg.getSeverity())) {
				this.addErrorMessage(null, msg.getSummary(), msg.getDetail());
			} else if (FacesMessage.SEVERITY_WARN.equals(msg.getSeverity())) {
				this.addWarningMessage(null, msg.getSummary(), msg.getDetail());
			} else {
				this.addInfoMessage(null, msg.getSummary(), msg.getDetail());
			}
		} catch (BusinessException bizExc) {
			this.addErrorMessage(null, "Kartado", bizExc);
		} catch (Exception exc) {
			logger.error("Falha no 'Tentar novamente' do apontamento Kartado id=" + vinc.getId(), exc);
			this.addErrorMessage(null, "Kartado", "Não foi possível tentar novamente agora. Tente mais tarde.");
		} finally {
			// a situação dos vínculos é recarregada mesmo em caso de erro
			this.recarregarVinculosKartado(this.faixaDominio.getId().getIdDemanda());
		}
	}

	/**
	 * UUIDs dos inventários já vinculados, separados por ';'.
	 */
	@Override
	public String getKartadoInventariosVinculados() {
		// Only non-blank UUIDs are joined: links with UUIDs A, blank and B give "A;B", and no
		// links give an empty string.
		if (this.kartadoVinculos == null || this.kartadoVinculos.isEmpty()) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (KartadoApontamento v : this.kartadoVinculos) {
			if (v.getUuidInventario() != null && !v.getUuidInventario().isBlank()) {
				if (sb.length() > 0) {
					sb.append(";");
				}
				sb.append(v.getUuidInventario());
			}
		}
		return sb.toString();
	}

	@Override
	public void prepareIntegrarKartado() {
		// Each opening of the dialog clears the inventory choice.
		this.kartadoInventarioSelecionado = new KeyValue();
		List<KeyValue> opcoes = this.getKartadoClasseOptions();
		this.kartadoClasseSelecionada = opcoes.size() == 1 ? (String) opcoes.get(0).getKey() : null; // atalho UX: 1 opção, seleção automática
	}

	@Override
	public void executeIntegrarKartado() {
		// Creates a pointer from the demand with origin DEMANDA_FXD, the demand id, the chosen
		// inventory and class, the highway description when present, kmInicial as the km, and the
		// typed location.
		try {
			KartadoApontamentoCreateVO dados = new KartadoApontamentoCreateVO();
			dados.setTipoOrigem(TipoOrigemKartado.DEMANDA_FXD.name());
			dados.setIdOrigem(this.faixaDominio.getId().getIdDemanda());
			dados.setUuidInventario((String) this.kartadoInventarioSelecionado.getKey());
			dados.setUuidClasse(this.kartadoClasseSelecionada);
			dados.setRoadName(this.faixaDominio.getRodovia() != null ? this.faixaDominio.getRodovia().getDescricao() : null);
			dados.setKm(this.faixaDominio.getKmInicial());
			dados.aplicarLocalizacao(this.kartadoInventarioLoc);

			this.kartadoService.criarApontamento(this.idEmpresa, dados, this.coreMBean.getUsuario().getId());
			// A failure to write the log entry is only logged, so a pointer that was created is
			// not reported as failed.
			try {
				this.demandaService.createLog(this.faixaDominio.getId().getIdEmpresa(), this.faixaDominio.getId().getIdDemanda(),
						"Integração com o Kartado: apontamento criado.", null, this.coreMBean.getUsuario().getId());
				this.loadLogs();
			} catch (Exception exc) {
				logger.error("Falha ao registrar histórico da integração Kartado (demanda)", exc);
			}
			this.recarregarVinculosKartado(this.faixaDominio.getId().getIdDemanda());
			this.addInfoMessage(null, "Kartado", "Apontamento criado com sucesso no Kartado.");
		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			this.addErrorMessage(null, "Erro integrando com o Kartado", bizExc);
		}
	}

	/**
	 * Upload de anexo da faixa de domínio; o tipo vem do atributo "tipoAnexo" do componente
	 * (padrão "ANX").
	 */
	public void handleUploadAnexo(FileUploadEvent event) {
		var tipoAnexo = "ANX";
		var tipoAnexoObj = event.getComponent().getAttributes().get("tipoAnexo");
		// The component attribute is cast to String, so the view must pass text.
		if (tipoAnexoObj != null)
			tipoAnexo = (String)tipoAnexoObj;

		logger.debug("Efetuando upload Anexo,tipo = {}, arquivo = {}", tipoAnexo, event.getFile().getFileName());

		var file = event.getFile();

		// The upload stream stays open while saveAnexo runs, and the try block closes it
		// afterwards.
		try (var istream = file.getInputStream()) {
			var fileInfo = new UploadedFileInfo(file.getFileName(), file.getContentType(), file.getSize(), istream);

			this.demandaService.saveAnexo(this.idEmpresa, this.faixaDominio.getId().getIdDemanda(),
					tipoAnexo, this.coreMBean.getUsuario().getLogin(), fileInfo);
		} catch (BusinessException bizExc) {
			logger.error("handleUploadAnexo", bizExc);
			addErrorMessage(null, "Erro upload", bizExc);
		} catch (IOException ioExc) {
			logger.error("handleUploadAnexo", ioExc);
			addErrorMessage(null, "Erro upload", ioExc.getMessage());
		}

		// The list is reloaded after success and after failure alike.
		this.findAnexos();		
	}

	/**
	 * Reads the ids from the loaded demand, not from the idEmpresa and idDemanda fields.
	 */
	public void findAnexos() {
		logger.debug("Executando findAnexos()...");
		final var idEmpresa = this.faixaDominio.getId().getIdEmpresa();
		final var idDemanda = this.faixaDominio.getId().getIdDemanda();
		this.anexos = demandaService.findAnexos(idEmpresa, idDemanda);
	}

	/**
	 * Checks only that the attachment list exists; excluirAnexosSelecionados checks the selection.
	 */
	public void prepareRemoveAnexo() {
		logger.debug("Executando prepareRemoveAnexo()...");
		if (anexos == null) {
			addErrorMessage(null, "Error", "Selecione um anexo para remover.");
			return;
		}
	}

	public void deleteAnexo() {
		logger.debug("Executando deleteAnexo()...");
		this.excluirAnexosSelecionados();
	}

	/** Exclui um anexo pela linha (coluna de ações), sem depender da seleção. */
	public void excluirAnexoLinha(DemandaAnexo linha) {
		// Single-row deletion uses the same permission as the batch path, and the row label is the
		// stored file name.
		if (!canExcluirAnexoFaixa()) {
			addErrorMessage(null, "Exclusão", "Sem permissão para excluir anexo desta faixa de domínio.");
			return;
		}
		exibirResultadoExclusaoAnexos(ExclusaoLote.excluir(List.of(linha), a -> a.getAnexo().getNome(), this::excluirAnexo));
	}

	/**
	 * Exclui em lote os anexos selecionados no checkbox; a falha de um não
	 * aborta os demais.
	 */
	public void excluirAnexosSelecionados() {
		if (!canExcluirAnexoFaixa()) {
			addErrorMessage(null, "Exclusão", "Sem permissão para excluir anexo desta faixa de domínio.");
			return;
		}
		// Unlike the history batch, an empty selection is rejected here with a message.
		if (this.selectedAnexos == null || this.selectedAnexos.isEmpty()) {
			addErrorMessage(null, null, "Selecione um anexo para excluir.");
			return;
		}
		// A copy is processed so removerDaSelecao can replace selectedAnexos afterwards.
		var alvo = new ArrayList<>(this.selectedAnexos);
		exibirResultadoExclusaoAnexos(ExclusaoLote.excluir(alvo, a -> a.getAnexo().getNome(), this::excluirAnexo));
	}

	/** Remove um anexo; se o serviço não excluir, a falha é sinalizada ao lote. */
	private void excluirAnexo(DemandaAnexo linha) {
		// The service receives the attachment key (company, demand, sequence), the user id and the
		// client IP, and its boolean result becomes the failure condition.
		ExclusaoLote.falharSe(
				!this.demandaService.deleteAnexo(linha.getId().getIdEmpresa(), linha.getId().getIdDemanda(),
						linha.getId().getSequencia(), this.coreMBean.getUsuario().getId(), this.getIPExterno()),
				"Não foi possível excluir o anexo.");
	}

	/**
	 * Recarrega a lista de anexos, remove da seleção os excluídos e exibe o resultado.
	 */
	private void exibirResultadoExclusaoAnexos(ExclusaoLote.Resultado<DemandaAnexo> r) {
		if (r.isVazio()) return;
		// The ids for the reload come from the first deleted item, or from the first failure when
		// nothing was deleted.
		DemandaAnexo ref = r.excluidos().isEmpty() ? r.falhas().get(0).item() : r.excluidos().get(0);
		this.anexos = demandaService.findAnexos(ref.getId().getIdEmpresa(), ref.getId().getIdDemanda());
		// The viewed attachment is cleared because it may be one of those removed.
		this.anexoDemanda = null;
		this.removerDaSelecao(r.excluidos());
		if (r.isTudoCerto()) addFlashMessage("growl", "Exclusão", r.getMensagem());
		else addFlashWarningMessage("growl", "Exclusão", r.getMensagem());
	}

	/** Remove da seleção por identidade. */
	private void removerDaSelecao(List<DemandaAnexo> excluidos) {
		// Matching is by reference (==), so only the very objects that were processed leave the
		// selection.
		this.selectedAnexos = this.selectedAnexos.stream()
				.filter(sel -> excluidos.stream().noneMatch(exc -> exc == sel))
				.collect(Collectors.toCollection(ArrayList::new));
	}

	/**
	 * Anexos baixáveis entre os selecionados na tabela de documentos.
	 */
	public List<Anexo> getAnexosSelecionadosDownload() {
		// SelecaoAnexos.baixaveis picks the downloadable attachments from the selection through
		// DemandaAnexo::getAnexo.
		return SelecaoAnexos.baixaveis(this.selectedAnexos, DemandaAnexo::getAnexo);
	}

	/**
	 * Counts the checked histories that carry an attachment id.
	 */
	public int getQtdHistoricosSelecionadosDownload() {
		return (int) this.selectedHistoricos.stream().filter(h -> h.getIdAnexo() != null).count();
	}

	public List<Anexo> getHistoricosSelecionadosDownload() {
		// Each call fetches the attachment of every checked history from storage; histories
		// without an attachment id are skipped.
		var anexosHist = new ArrayList<Anexo>();
		for (var historico : this.selectedHistoricos) {
			if (historico.getIdAnexo() != null)
				anexosHist.add(this.gedService.getAnexoById(historico.getId().getIdEmpresa(), historico.getIdAnexo()));
		}
		return SelecaoAnexos.baixaveis(anexosHist, a -> a);
	}

	public void viewUploadedFileAnexo(DemandaAnexo anexo) {
		logger.debug("Executando viewUploadedFileAnexo()...");
		anexoDemanda = anexo;
	}

	public void viewUploadedFileHistoricoAnexo(Anexo anexo) {
		this.anexo = anexo;
	}


	/**
	 * True when any loaded attachment has exactly this type code; null, empty input or no
	 * attachments give FALSE.
	 */
	public Boolean hasTipoAnexo(String tipoAnexo) {
		if (tipoAnexo == null || tipoAnexo.isEmpty()) {
			return Boolean.FALSE;
		}

		if (anexos == null || anexos.isEmpty()) {
			return Boolean.FALSE;
		}

		for (DemandaAnexo anexo: anexos) {
			if (anexo.getTipoAnexo().equals(tipoAnexo)) {
				return Boolean.TRUE;
			}
		}

		return Boolean.FALSE;
	}

	/*
		Controle de Terceiros
	 */

	public void prepareDemandaTerceiro() {
		// Opens the third-party dialog. Without the permission key, the browser is sent to the
		// main page. Otherwise it prepares a new control tied to the idEmpresa and idDemanda
		// fields, offers the company users, and offers internal histories with attachments as
		// files.
		logger.debug("Abrindo modal de terceiros. Demanda: {}, Empresa: {}", idDemanda, idEmpresa);

		// Validar permissão de acesso
		if (!this.coreMBean.getPermissoesAcesso().containsKey("Faixa de Domínio - Terceiros - Enviar lote")) {
			try {
				ExternalContext ectx = getFacesCtx().getExternalContext();
				HttpServletRequest req = ((HttpServletRequest)ectx.getRequest());
				logger.warn("Usuário sem permissão para Faixa de Domínio - Terceiros - Enviar lote" );
				ectx.redirect(req.getContextPath() + this.coreMBean.getMainPage());
			} catch (IOException ioExc) {
				logger.error("IOExc", ioExc);
				addErrorMessage(null, "Erro acessando", ioExc.getMessage());
			}
			return;
		}

		this.demandaTerceiro = new DemandaControleTerceiro();
		this.demandaTerceiro.getId().setIdEmpresa(this.idEmpresa);
		this.demandaTerceiro.getId().setIdDemanda(this.idDemanda);
		this.arquivosSelecaoTerceiro =  new ArrayList<>();

		// Montar lista de usuários disponíveis
		this.usuarios = new ArrayList<>();
		final List<UsuarioEmpresa> usuariosEmp = this.segurancaService.findUsuariosByEmpresa(idEmpresa, null, null, null, false);
		logger.debug("Usuários carregados para terceiros: {}", usuariosEmp.size());
		for (UsuarioEmpresa usrEmp : usuariosEmp) {
			this.usuarios.add(usrEmp.getUsuario());
		}

		// Construir lista de arquivos disponíveis para seleção 
		for (DemandaHistorico hist : this.historicos) {
			// 'I' is compared with the history's access type; external histories and histories
			// without an attachment are not offered.
			if (hist.getIdAnexo() == null || hist.getTipoAcesso() != 'I') {
				continue;
			}
			this.arquivosSelecaoTerceiro.add(hist);
		}
		logger.debug("Arquivos disponíveis para terceiros: {}", this.arquivosSelecaoTerceiro.size());
	}

	/**
	 * Salva o envio de demanda para terceiros
	 */
	public String saveControleTerceiro() {
		// Stores a third-party dispatch. The selected user ids and attachment ids are joined by
		// commas, in the format loadControleTerceiros parses back; users 4 and 9 become "4,9".
		// Returns null in every case, so the page stays.
		logger.debug("Salvando ControleTerceiro...");

		if (this.demandaTerceiro == null) {
			addErrorMessage(null, "Salvando", "Estrutura de Controle Terceiro não informada.");
			return null;
		}

		try {
			// Montar string de usuários selecionados
			StringBuilder usuariosId = new StringBuilder();
			if (this.responsaveisSelecionados != null) {
				for (Usuario resp : this.responsaveisSelecionados) {
					if (usuariosId.length() > 0) {
						usuariosId.append(",");
					}
					usuariosId.append(resp.getId());
				}
			}
			logger.debug("Usuários selecionados para terceiros: {}", usuariosId.toString());
			this.demandaTerceiro.setUsuarios(usuariosId.toString());

			// Montar string de anexos (IDs dos arquivos selecionados)
			StringBuilder anexosId = new StringBuilder();
			// Picked histories without an attachment id are skipped.
			if (this.arquivosSelecao != null) {
				for (DemandaHistorico resp : this.arquivosSelecao) {
					// Apenas arquivos (histórico com anexo)
					if (resp.getIdAnexo() == null) {
						continue;
					}
					if (anexosId.length() > 0) {
						anexosId.append(",");
					}
					anexosId.append(resp.getIdAnexo());
				}
			}
			logger.debug("Anexos selecionados para terceiros: {}", anexosId.toString());
			this.demandaTerceiro.setAnexos(anexosId.toString());

			logger.debug("Objeto demandaTerceiro a ser enviado: {}", this.demandaTerceiro);

			// Salvar o controle via serviço
			Integer idUsuario = this.coreMBean.getUsuario().getId();
			var controle = demandaService.envioControleTerceiro(this.demandaTerceiro, idUsuario);
			this.loadControleTerceiros();

			// The audit text includes the sequence of the control the service returned.
			this.segurancaService.registraAuditoria(this.idEmpresa, "Inclusão de revisão para terceiros, pacote:" + controle.getId().getSequencia(), 
			idUsuario, TipoEventoAuditoria.DEMANDA_TERCEIROS_ENVIAR.getCode(), this.getIPExterno());
			addFlashWarningMessage("growl", "Anexo", "Terceiros, envio de revisão de terceiros realizado.");
			return null;
		} catch (BusinessException bizExc) {
			logger.error("Erro ao salvar ControleTerceiro", bizExc);
			addErrorMessage(null, "Erro salvando", bizExc);
			return null;
		}
	}

	/** Aprova o controle de terceiros selecionado */
	public void aprovarControleTerceiros() {
		// Approval and rejection both require a selected control, reload the list, and then reload
		// the whole page.
		logger.debug("Executando aprovarControleTerceiros()...");
		if (this.demandaTerceiro == null) {
			addFlashWarningMessage("growl", "Terceiros", "Selecione um processo para aprovação.");
			return;
		}
		try {
			Integer idUsuario = this.coreMBean.getUsuario().getId();
			demandaService.aprovarControleTerceiro(this.demandaTerceiro, idUsuario);
			// Recarregar os controles terceiros
			loadControleTerceiros();
			addFlashMessage("growl", "Terceiros", "Processo aprovado com sucesso!");
			PrimeFaces.current().executeScript("location.reload();"); // atualiza a tela
		} catch (BusinessException bizExc) {
			logger.error("Erro ao aprovar controle terceiro", bizExc);
			addErrorMessage(null, "Erro ao aprovar", bizExc);
		}
	}

	/** Reprova o controle de terceiros selecionado */
	public void reprovarControleTerceiros() {
		logger.debug("Executando reprovarControleTerceiros()...");
		
		if (this.demandaTerceiro == null) {
			addFlashWarningMessage("growl", "Terceiros", "Selecione um processo para aprovação.");
			return;
		}
		try {
			Integer idUsuario = this.coreMBean.getUsuario().getId();
			demandaService.reprovarControleTerceiro(this.demandaTerceiro, idUsuario);
			// Recarregar os controles terceiros
			loadControleTerceiros();
			addFlashMessage("growl", "Terceiros", "Processo reprovado com sucesso!");
			PrimeFaces.current().executeScript("location.reload();"); // atualiza a tela
		} catch (BusinessException bizExc) {
			logger.error("Erro ao reprovar controle terceiro", bizExc);
			addErrorMessage(null, "Erro ao reprovar", bizExc);
		}
	}

	/** Ativar ou desativar isenção de pagamento */
	public void toggleIsencaoPagamento() {
		// Toggles the exemption: 0 or null becomes 1, and any other value becomes 0. The flag is
		// saved through updateDemanda and restored in memory if anything fails.
		Integer original = this.faixaDominio.isentoPagamento();
		try {
			Integer current = original;
			if (current == null) {
				current = 0;
			}
			this.faixaDominio.isentoPagamento(current == 0 ? 1 : 0);
			this.demandaService.updateDemanda(faixaDominio, this.coreMBean.getUsuario().getId());
			// Only the payment panel is rendered again.
			PrimeFaces.current().ajax().update("faixaDominioForm:pnlPagto");
			addFlashMessage("growl", "Isenção", "Status alterado com sucesso!");
		} catch (Exception e) {
			logger.error("Erro não crítico: ", e);
			this.faixaDominio.isentoPagamento(original);
			addErrorMessage(null, "Isenção", "Não foi possível alterar o status de isenção.");
		}
	}

	/**
	 * Calcula os dias restantes até o prazo da demanda (negativo se atrasada).
	 */
	public Integer getPrazoCalculado() {
		// Days from today to the deadline, negative when late; null when the demand, its deadline
		// or its request time is missing.
		if (this.faixaDominio == null || this.faixaDominio.getPrazoDemanda() == null ||
			this.faixaDominio.getDatHorSolicitacao() == null) {
			return null;
		}

		try {
			LocalDate dataBase = this.faixaDominio.getDatHorSolicitacao().toLocalDate();

			// A demand reopened after closing (changed after its closing time) counts its deadline
			// from the change date instead of the request date.
			if (this.faixaDominio.getDatHorAlteracao() != null && this.faixaDominio.getDatHorEncerramento() != null &&
			    this.faixaDominio.getDatHorAlteracao().isAfter(this.faixaDominio.getDatHorEncerramento())) {
					dataBase = this.faixaDominio.getDatHorAlteracao().toLocalDate();
			}

			// Example: base day D with prazo 10 gives D+10; on day D+13 the result is -3, and on
			// day D+4 it is 6.
			LocalDate dataFinal = dataBase.plusDays(this.faixaDominio.getPrazoDemanda());
			LocalDate hoje = LocalDate.now();
			long daysRemaining = ChronoUnit.DAYS.between(hoje, dataFinal);
			return (int) daysRemaining;
		} catch (Exception e) {
			logger.error("Erro ao calcular prazo", e);
			return null;
		}
	}

	/**
	 * Calcular prioridade da demanda baseada no prazo
	 */
	public Integer getPrioridadeCalculada() {
		// Thresholds on the remaining days: up to 2, including overdue values, is CRITICA; up to 7
		// is ALTA; up to 15 is MEDIA; above 15 is BAIXA. A missing deadline also gives BAIXA.
		// Example: -3 gives CRITICA, 10 gives MEDIA.
		Integer prazoCalculado = this.getPrazoCalculado();
		
		if (prazoCalculado == null) {
			return TipoPrioridadeDemanda.BAIXA.getCode(); // Padrão
		}

		final int critico = 2;
		final int alto = 7;
		final int medio = 15;

		if (prazoCalculado <= critico) {
			return TipoPrioridadeDemanda.CRITICA.getCode();  // Crítica até 2 dias
		} else if (prazoCalculado <= alto) {
			return TipoPrioridadeDemanda.ALTA.getCode(); // Alta até 7 dias
		} else if (prazoCalculado <= medio) {
			return TipoPrioridadeDemanda.MEDIA.getCode(); // Média até 15 dias
		} else {
			return TipoPrioridadeDemanda.BAIXA.getCode(); // Baixa = mais do que 15 dias
		}
	}

	/**
	 * Obter descrição da prioridade calculada
	 *
	 * @return descrição da prioridade
	 */
	public String getPrioridadeDesc() {
		Integer prioridade = this.getPrioridadeCalculada();
		return TipoPrioridadeDemanda.getDescription(prioridade);
	}

	/**
	 * Inicializar a linha do tempo para Faixa de Domínio
	 */
	private void initLinhaTempo() {
		// Rebuilds the timeline events from the loaded demand's dates and status, then sorts them
		// newest first. An exception is logged and leaves the events added up to that point.
		logger.debug("Init linhaTempo para Faixa de Domínio...");

		try {
			// Garantir que a linha do tempo seja sempre uma nova lista
			this.linhaTempo = new ArrayList<>();

			LocalDate sysDate = LocalDate.now();

			if (this.faixaDominio != null) {
				
				CalendarioEvento evento = null;
				Demanda demanda = this.faixaDominio;

				if (demanda.getDatHorSolicitacao() != null) {
					evento = new CalendarioEvento();
					evento.setTitulo("Recebimento");
					evento.setData(demanda.getDatHorSolicitacao().toLocalDate());
					evento.setLocal("ESQ");
					this.linhaTempo.add(evento);
				}

				// The forecast appears only for open demands and uses the same base-date rule as
				// getPrazoCalculado.
				if (demanda.getPrazoDemanda() != null && demanda.getDatHorSolicitacao() != null && !demanda.isEncerrada()) {
					
					LocalDate dataBase ;

					if (demanda.getDatHorAlteracao() != null && demanda.getDatHorEncerramento() != null &&
					    demanda.getDatHorAlteracao().isAfter(demanda.getDatHorEncerramento())) {
						dataBase = demanda.getDatHorAlteracao().toLocalDate();
					} else {
						dataBase = demanda.getDatHorSolicitacao().toLocalDate();
					}
					LocalDate dataFinal = dataBase.plusDays(demanda.getPrazoDemanda());
					evento = new CalendarioEvento();
					evento.setTitulo("Previsão");
					evento.setDataFim(dataFinal);
					evento.setLocal("ESQ");
					this.linhaTempo.add(evento);
				}

				// The overdue event is dated today and does not depend on the open state, so a
				// closed demand past its deadline still shows it.
				if (demanda.getPrazoDemanda() != null && demanda.getDatHorSolicitacao() != null) {
					Integer prazoCalculado = this.getPrazoCalculado();
					if (prazoCalculado != null && prazoCalculado < 0) {
						evento = new CalendarioEvento();
						evento.setTitulo("Atrasada");
						evento.setDataFim(sysDate);
						evento.setLocal("ESQ");
						this.linhaTempo.add(evento);
					}
				}

				if (demanda.getStatusInfo() != null && demanda.getStatusInfo().getDescricao() != null) {
					evento = new CalendarioEvento();
					evento.setTitulo(demanda.getStatusInfo().getDescricao());
					evento.setDatHorSolicitacao(demanda.getDatHorAlteracao() != null ? demanda.getDatHorAlteracao() : demanda.getDatHorSolicitacao());
					evento.setLocal("DIR");
					this.linhaTempo.add(evento);
				}

				// A version above 0 on an open demand adds a new-revision event, dated by the last
				// change or, without one, by the request.
				if (demanda.getId().getVersao() != null && demanda.getId().getVersao() > 0 && !demanda.isEncerrada()) {
					evento = new CalendarioEvento();
					evento.setTitulo("Nova Revisão aberta");
					evento.setDatHorSolicitacao(demanda.getDatHorAlteracao() != null ? demanda.getDatHorAlteracao() : demanda.getDatHorSolicitacao());
					evento.setLocal("DIR");
					this.linhaTempo.add(evento);
				}

				if (demanda.getDatHorEncerramento() != null) {
					evento = new CalendarioEvento();
					evento.setTitulo("Demanda Encerrada");
					evento.setDatHorSolicitacao(demanda.getDatHorEncerramento());
					evento.setLocal("DIR");
					this.linhaTempo.add(evento);
				}

				// Reopening is inferred from a change later than the closing time, the same test
				// used for the deadline base date.
				if (demanda.getDatHorAlteracao() != null && demanda.getDatHorEncerramento() != null &&
				    demanda.getDatHorAlteracao().isAfter(demanda.getDatHorEncerramento())) {
					evento = new CalendarioEvento();
					evento.setTitulo("Demanda Reaberta");
					evento.setDatHorSolicitacao(demanda.getDatHorAlteracao());
					evento.setLocal("DIR");
					this.linhaTempo.add(evento);
				}

				// Sort key per event: datHorSolicitacao, else dataFim at midnight, else data at
				// midnight. Events with no date go last, and the rest are ordered newest first.
				this.linhaTempo.sort((l1, l2) -> {
					LocalDateTime data1 = null;
					LocalDateTime data2 = null;

					if (l1.getDatHorSolicitacao() != null) {
						data1 = l1.getDatHorSolicitacao();
					} else if (l1.getDataFim() != null) {
						data1 = l1.getDataFim().atStartOfDay(ZoneId.systemDefault()).toLocalDateTime();
					} else if (l1.getData() != null) {
						data1 = l1.getData().atStartOfDay(ZoneId.systemDefault()).toLocalDateTime();
					}

					if (l2.getDatHorSolicitacao() != null) {
						data2 = l2.getDatHorSolicitacao();
					} else if (l2.getDataFim() != null) {
						data2 = l2.getDataFim().atStartOfDay(ZoneId.systemDefault()).toLocalDateTime();
					} else if (l2.getData() != null) {
						data2 = l2.getData().atStartOfDay(ZoneId.systemDefault()).toLocalDateTime();
					}

					if (data1 == null && data2 == null) return 0;
					if (data1 == null) return 1;
					if (data2 == null) return -1;

					// ordem decrescente (mais recente primeiro)
					return data2.compareTo(data1);
				});
			}
		} catch (Exception e) {
			logger.error("Erro ao inicializar linha do tempo", e);
		}
	}

	/** Busca usuários disponíveis para autocomplete do usuário demandante */
	public List<KeyValue> completeUsuarioDemandante(String searchToken) {
		// Searches users by the typed token and keeps those whose type is public-demand or
		// private-demand access; the keys are the ids as strings.
		try {
			List<KeyValue> result = new ArrayList<>();
			// Buscar usuários pelo termo informado
			List<Usuario> usuarios = segurancaService.findUsuarios(searchToken, false);
			
			// Filtrar apenas usuários do tipo 'P' ou 'R'
			for (Usuario usuario : usuarios) {
				if (usuario.getTipo() != null && (usuario.getTipo().equals(TipoUsuario.ACESSO_DEMANDA_PUBLICA.getCode()) || usuario.getTipo().equals(TipoUsuario.ACESSO_DEMANDA_PRIVADA.getCode()))) {
					result.add(new KeyValue(String.valueOf(usuario.getId()), usuario.getNome()));
				}
			}
			
			return result;
		} catch (BusinessException bizExc) {
			logger.error("Erro ao buscar usuários demandantes", bizExc);
			addErrorMessage(null, "Erro buscando usuários.", bizExc);
			return new ArrayList<>();
		}
	}

	/** 
	 * Callback quando usuário seleciona na LOV do usuário demandante;
	 * atualiza o usuário demandante da faixa de domínio.
	 */
	public void handleSelectUsuarioDemandante() {
		// Same key conversion as in save: an Integer or numeric String sets the demandant id at
		// once, while a non-numeric key shows an error and leaves the demand unchanged.
		if (lovUsuarioDemandante != null && lovUsuarioDemandante.getKey() != null) {
			try {
				// Converter o key para Integer
				Object key = lovUsuarioDemandante.getKey();
				Integer userId = null;
				
				if (key instanceof Integer) {
					userId = (Integer) key;
				} else if (key instanceof String) {
					userId = Integer.valueOf((String) key);
				}
				
				if (userId != null) {
					this.faixaDominio.setIdUsuarioDemanda(userId);
					logger.debug("Usuário demandante selecionado: {} (ID: {})", lovUsuarioDemandante.getValue(), userId);
				}
			} catch (NumberFormatException e) {
				logger.error("Erro ao converter ID do usuário demandante: {}", lovUsuarioDemandante.getKey(), e);
				addErrorMessage(null, "Erro", "ID do usuário inválido.");
			}
		}
	}

	/** Cria uma nova relação entre a correspondência e a demanda. */
	@Transactional
	public void saveRelacao() {
		// Records the link twice, once through DemandaService and once through
		// DemandaRelacaoCorrespondenciaService, then adds it to the shown list and refreshes the
		// table. Any exception, including a missing selection, becomes a flash error.
		try {
			CorrespondenciaRelacao relacao = demandaService.createRelacaoCorrespondenciaDemanda(this.faixaDominio, this.coreMBean.getUsuario().getId(),
					this.idEmpresa, selectedCorrespondencia.getId().getIdCorrespondencia());

			demandaRelacaoCorrespondenciaService.criarRelacao(faixaDominio, selectedCorrespondencia, coreMBean.getUsuario().getId());

			// The chosen correspondence is attached when the returned relation lacks it, so the
			// table can show its data.
			if (relacao.getCorrespondencia() == null) {
				relacao.setCorrespondencia(selectedCorrespondencia);
			}
			this.relacionamentosCorrespondencia.add(relacao);
			this.selectedCorrespondencia = null;
			PrimeFaces.current().ajax().update(":tabView:tableRelacionamento");
		} catch (Exception ex) {
			logger.error("Erro criando relação...", ex);
			this.addFlashErrorMessage("growl", "Erro criando relação", ex.getMessage());
		}
	}

	/* Remove a relação selecionada entre correspondência e demanda */
	@Transactional
	public void deleteRelacao() {
		// Removes the link through both services, the second one keyed by company, demand, version
		// and correspondence id, then drops it from the shown list.
		try {
			demandaService.deleteRelacaoCorrespondenciaDemanda(relacionamentoSelecionado);

			demandaRelacaoCorrespondenciaService.removerRelacaoPorCorrespondencia(this.idEmpresa, this.relacionamentoSelecionado.getIdDemanda(), this.relacionamentoSelecionado.getVersao(),
			this.relacionamentoSelecionado.getId().getIdCorrespondencia());

			this.relacionamentosCorrespondencia.remove(relacionamentoSelecionado);
			this.relacionamentoSelecionado = null;
			PrimeFaces.current().ajax().update(":tabView:tableRelacionamento");
		} catch (Exception ex) {
			logger.error("Erro apagando relação", ex);
			this.addFlashErrorMessage("growl", "Erro apagando relação", ex.getMessage());
		}
	}

	// Buscar correspondências para relacionar
	public void handleSearchRelacoes() {
		// Searches the correspondences of the demand's company with the typed query, then removes
		// those whose id is already linked.
		logger.debug("Buscando relações entre documentos..."); 

		final List<Integer> emprs = new ArrayList<Integer>();
		emprs.add(faixaDominio.getId().getIdEmpresa());

		try {
			this.searchedCorrespondencia = correspondenciaService.findCorrespondencias(emprs, this.queryCorrespondencias, null, null, null, null, null, null,
			null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);

			// Remove da busca as correspondências já relacionadas
			final Set<Integer> correspondenciasParaRemover = this.relacionamentosCorrespondencia.stream()
				.map(relacao -> relacao.getId().getIdCorrespondencia()).collect(Collectors.toSet());

			this.searchedCorrespondencia.removeIf(cor -> correspondenciasParaRemover.contains(cor.getId().getIdCorrespondencia()));

		} catch (BusinessException ejbExc) {
			addErrorMessage(null, "Buscando relações", ejbExc);
		}
	}

	public List<KeyValue> completeEntidade(String searchToken) {
		try {
			// The demand's company is preferred, falling back to the idEmpresa field when the
			// demand has none. On failure it returns null, not an empty list.
			Integer idEmpresa = null;
			if ((faixaDominio.getId().getIdEmpresa()) != null) {
				idEmpresa = faixaDominio.getId().getIdEmpresa();
			} else {
				idEmpresa = this.idEmpresa;
			}

			List<KeyValue> result = new ArrayList<KeyValue>();
			List<EntidadeDTO> entidades = cadastroService.findEntidadesByEmpresa(idEmpresa, searchToken);
			for ( EntidadeDTO entidade : entidades) {
				result.add(new KeyValue(entidade.getId(), entidade.getNome()));
			}
			return result;
		} catch (BusinessException bizExc) {
			addErrorMessage(null, "Erro buscando entidades.", bizExc);
			return null;
		}
	}

	/**
	 * Cria um novo item de Correspondência baseando-se nos dados da Demanda, e cria o relacionamento
	 */
	@Transactional
	public void createCorrespondencia() {
		// Creates a correspondence from the demand for the chosen entity, links it as saveRelacao
		// does, and reloads the page. It first checks the entity, the permission and a numeric
		// entity key, raising each failure as a BusinessException.
		try {

			if (this.lovEntidade == null) {
				throw new BusinessException("Entidade não selecionada");
			}

			// Verifica se o usuário tem permissão para adicionar correspondência via demanda, usando o sistema de Permissões.
			if (!this.coreMBean.hasPermissaoAcessoClasse("Adicionar correspondência", "COE")) {
				throw new BusinessException("Usuário sem permissão para criar correspondências");
			}

			// Obtem o id da entidade selecionada
			final Integer entidadeId;
			try {
				entidadeId = Integer.parseInt(this.lovEntidade.getKey().toString());
			} catch (NumberFormatException e) {
				throw new BusinessException("A entidade deve ser selecionada.");
			}
			
			// Criar uma nova correspondência a partir da demanda existente
			CorrespondenciaPK newCorrespId = correspondenciaService.createCorrespondenciaFromDemanda(this.faixaDominio, coreMBean.getUsuario(), entidadeId);
			
			// Obter a correspondência recém criada
			Optional<Correspondencia> newCorresp = correspondenciaDAO.findById(newCorrespId);

			// Cria e salva a relação em DemandaRelacaoCorrespondencia
			CorrespondenciaRelacao relacao = demandaService.createRelacaoCorrespondenciaDemanda(this.faixaDominio, this.coreMBean.getUsuario().getId(), 
				this.idEmpresa, newCorrespId.getIdCorrespondencia());

			// Optional.get throws when the new correspondence is not found; that exception, like
			// any other, is caught below.
			demandaRelacaoCorrespondenciaService.criarRelacao(this.faixaDominio, newCorresp.get(), this.coreMBean.getUsuario().getId());

			this.relacionamentosCorrespondencia.add(relacao);

			PrimeFaces.current().executeScript("location.reload();"); // atualiza a tela

		} catch (Exception ex) {
			logger.error("Erro criando correspondência...", ex);
			// Marks the current transaction rollback-only, so records created before the failure
			// are not committed with it.
			TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
			this.addFlashErrorMessage("growl", "Erro criando correspondência", ex.getMessage());
		}
	}

	public void resetLovEntidade() {
		// Clears the entity choice, so createCorrespondencia rejects a new attempt until one is
		// chosen.
		this.lovEntidade = null;
	}

}
