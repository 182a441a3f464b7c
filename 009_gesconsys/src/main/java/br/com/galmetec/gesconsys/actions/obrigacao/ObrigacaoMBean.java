/*
 * Backs the screen that creates and edits one contractual obligation, as a view-scoped Spring
 * component driven by JSF/PrimeFaces events. initEdit reads idObrigacao and idEmpresa from the
 * request. It then loads either a saved obligation, with its items, references, attachments,
 * entries, history and responsibles, or a new obligation filled with defaults. Later event
 * handlers change the shared fields: obrigacao, itensContratuais, the responsible lists, the
 * reference lists and the upload buffers. save() writes them through ObrigacaoService.
 * Contract-item labels are kept in step through inUseItensContratuaisCache and
 * refreshItensContratuaisKvPair. Recalculation first looks for integrated entries past the end
 * date and may open a conflict dialog before executeRecalcularInterno runs.
 */
package br.com.galmetec.gesconsys.actions.obrigacao;

import br.com.galmetec.gesconsys.actions.core.BaseMBean;
import br.com.galmetec.gesconsys.actions.core.CoreMBean;
import br.com.galmetec.gesconsys.beans.core.ConfiguracaoInterfaceVO;
import br.com.galmetec.gesconsys.beans.core.DicionarioPropertyVO;
import br.com.galmetec.gesconsys.beans.core.KeyValue;
import br.com.galmetec.gesconsys.beans.core.TipoModulo;
import br.com.galmetec.gesconsys.beans.correspondencia.TipoStatusResponsavel;
import br.com.galmetec.gesconsys.beans.ged.Anexo;
import br.com.galmetec.gesconsys.beans.geral.Empresa;
import br.com.galmetec.gesconsys.beans.geral.EmpresaArea;
import br.com.galmetec.gesconsys.beans.geral.Entidade;
import br.com.galmetec.gesconsys.beans.geral.EstruturaPer;
import br.com.galmetec.gesconsys.beans.geral.SetorEntidade;
import br.com.galmetec.gesconsys.beans.geral.SetorEntidadeResponsavel;
import br.com.galmetec.gesconsys.beans.obrigacao.ObrigacaoAnexo;
import br.com.galmetec.gesconsys.beans.obrigacao.ObrigacaoHistorico;
import br.com.galmetec.gesconsys.beans.obrigacao.ObrigacaoItem;
import br.com.galmetec.gesconsys.beans.obrigacao.ObrigacaoLancamento;
import br.com.galmetec.gesconsys.beans.obrigacao.ObrigacaoLancamentoResponsavel;
import br.com.galmetec.gesconsys.beans.obrigacao.ObrigacaoReferencia;
import br.com.galmetec.gesconsys.beans.obrigacao.TipoObrigacaoContratual;
import br.com.galmetec.gesconsys.beans.obrigacao.TipoPeriodicidade;
import br.com.galmetec.gesconsys.beans.obrigacao.TipoResponsavelObrigacao;
import br.com.galmetec.gesconsys.beans.obrigacao.TipoStatusLancamentoObrigacao;
import br.com.galmetec.gesconsys.beans.seguranca.TipoEventoAuditoria;
import br.com.galmetec.gesconsys.beans.seguranca.Usuario;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioArea;
import br.com.galmetec.gesconsys.beans.shared.ObrigacaoContratual;
import br.com.galmetec.gesconsys.beans.shared.ObrigacaoContratualPK;
import br.com.galmetec.gesconsys.beans.shared.ObrigacaoResponsavel;
import br.com.galmetec.gesconsys.beans.shared.ObrigacaoResponsavelPK;
import br.com.galmetec.gesconsys.beans.shared.TipoDocumento;
import br.com.galmetec.gesconsys.business.CoreService;
import br.com.galmetec.gesconsys.business.dao.obrigacao.ObrigacaoItemDao;
import br.com.galmetec.gesconsys.business.services.CadastroService;
import br.com.galmetec.gesconsys.business.services.CorrespondenciaService;
import br.com.galmetec.gesconsys.business.services.ObrigacaoService;
import br.com.galmetec.gesconsys.business.services.SegurancaService;
import br.com.galmetec.gesconsys.dto.geral.EntidadeDTO;
import br.com.galmetec.gesconsys.exceptions.BusinessException;
import br.com.galmetec.gesconsys.faces.models.ExclusaoLote;
import br.com.galmetec.gesconsys.ged.business.GedService;
import br.com.galmetec.gesconsys.utils.io.SelecaoAnexos;
import br.com.galmetec.gesconsys.utils.io.UploadedFileInfo;

import jakarta.annotation.PostConstruct;
import jakarta.faces.context.FacesContext;
import jakarta.faces.view.ViewScoped;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;

import org.primefaces.PrimeFaces;
import org.primefaces.event.FileUploadEvent;
import org.primefaces.model.StreamedContent;
import org.primefaces.model.file.UploadedFile;
import org.primefaces.model.file.UploadedFiles;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Getter
@Setter
@Component("obrigacaoMBean")
@ViewScoped
public class ObrigacaoMBean extends BaseMBean implements Serializable {

	private static final long serialVersionUID = 1299152782037073422L;

	@Getter
	@Setter
	private Logger logger = LoggerFactory.getLogger(ObrigacaoMBean.class);

	@Autowired
	private ObrigacaoService obrigacaoService;

	@Autowired
	private CorrespondenciaService correspondenciaService;

	@Autowired
	private CoreService coreService;

	@Autowired
	private CadastroService cadastroService;

	@Autowired
	private GedService gedService;

	@Getter
	@Autowired
	private SegurancaService segurancaService;

	@Getter
	@Autowired
	private CoreMBean coreMBean;

	/**
	 * The obligation being edited; almost every handler reads its company and obligation ids, so
	 * initEdit (or initResponsaveis) has to fill it before any other action runs.
	 */
	private ObrigacaoContratual obrigacao;
	@Getter
	@Setter
	private List<ObrigacaoItem> itensContratuais;
	private String focus;
	private Integer idObrigacao;
	private Integer idClassificacao;
	private Integer prazo;

	private List<EntidadeDTO> entidades;
	private String filtroEntidades;
	private EntidadeDTO entidade;
	@Getter
	private KeyValue lovEntidade;
	@Getter
	private Boolean multiplo;

	private List<String> categorias;
	private String categoria;
	private List<SetorEntidade> setores;
	/**
	 * Every sector of the currently selected entity, filled by fillSetores; handleSelectCategoria
	 * filters this list into setores each time the category changes.
	 */
	private List<SetorEntidade> setoresCache;
	private List<SetorEntidadeResponsavel> responsaveisSetor;

	private List<EmpresaArea> areas;
	private List<Usuario> responsaveisArea;

	/**
	 * Users ticked in the approver dialog; saveResponsavel walks this list and skips any user
	 * already found in responsaveis.
	 */
	private List<UsuarioArea> responsaveisSelecionados;
	private List<Integer> areasSelecionadas;
	private List<EmpresaArea> areasResponsaveis;

	private List<Empresa> empresas;
	private List<TipoDocumento> tiposDocumento;

	private Integer idEmpresa;
	private Empresa empresaObrigacao;

	private List<ObrigacaoLancamento> lancamentos;
	@Getter
	@Setter
	private List<ObrigacaoLancamento> lctosIntegradosConflito = new ArrayList<>();
	private List<ObrigacaoHistorico> historicos;


	private List<ObrigacaoContratual> obrigacoesFilho;
	private List<ObrigacaoReferencia> referencias;
	private String filtroObrigacoesFilho;
	private ObrigacaoContratual obrigacaoFilho;
	private ObrigacaoReferencia referencia;
	/**
	 * References added in this view but not yet written, handed to obrigacaoService.save;
	 * deleteReferencia removes from it as well as from referencias, so a removed pending reference
	 * is never saved.
	 */
	private List<ObrigacaoReferencia> referenciaSave;

	private List<ObrigacaoResponsavel> responsaveis;
	private ObrigacaoResponsavel responsavel;

	private List<ObrigacaoLancamentoResponsavel> responsaveisLancamento;
	private ObrigacaoLancamentoResponsavel responsavelLancamento;
	private ObrigacaoLancamento lancamento;

	private List<UsuarioArea> usuarios;
	private List<UsuarioArea> usuariosCache;
	private String filtroUsuarios;

	private Anexo uploadTemp;
	@Getter
	@Setter
	private UploadedFiles uploadFiles; // Usado para inserção de anexos no momento da criação de uma nova obrigação.
	/**
	 * Holds the same uploads as uploadFiles, at the same indexes, with their bytes already read
	 * into memory; save iterates this list for a new obligation, and removeAnexo(int) drops the
	 * same index from both lists.
	 */
	private List<UploadedFileInfo> uploadFilesInfoList;
	@Getter
	@Setter
	private ObrigacaoAnexo uploadNewTemp;
	@Getter
	private StreamedContent streamedContent;
	private List<ObrigacaoAnexo> anexos;
	private final SelecaoAnexos selecaoAnexos = new SelecaoAnexos();
	private ObrigacaoAnexo anexo;

	private String resourcePath;
	@Getter
	@Setter
	private String tipoAnexo;

	@Getter
	private KeyValue lovItemContrato;
	private List<EstruturaPer> itensContrato;
	private String filtroItem;
	private EstruturaPer itemContrato;

	@Getter
	private KeyValue lovResponsavelEntrega;
	@Getter
	private UsuarioArea usuario;

	/**
	 * Month numbers as strings ("1" to "12"); save and executeRecalcularInterno join them with ";"
	 * into mesesUtilizar, and initEdit splits that text back into this list.
	 */
	@Getter
	private List<String> mesesSelecao;

	@Getter
	@Setter
	private List<ObrigacaoResponsavel> obrigacaoResponsaveis;
	@Getter
	@Setter
	private ObrigacaoResponsavel obrigacaoResponsavel;

	@Getter
	@Setter
	private String filtroLctos;

	/**
	 * Set to 1 by prepareCancelarObrigacao and 2 by prepareEncerrarObrigacao, so the dialog knows
	 * which of cancelarObrigacao or encerrarObrigacao it is confirming.
	 */
	private Integer flagCancelarEncerrar;
	private String motivoEncerrarObrigacao;

	/**
	 * Interface configuration loaded by createConfigInterface; showField, isDisabled,
	 * getFieldLabel and hasColumn only ever look up the "OBR" entry.
	 */
	private Map<String, ConfiguracaoInterfaceVO> configTelaMap;
	private DicionarioPropertyVO[] selPrefs;
	private List<DicionarioPropertyVO> preferencias;
	@Setter
	private Integer seqLancamento;
	@Getter
	private String nroCartaIdCorresp;
	@Autowired
	@Getter
	private ObrigacaoItemDao obrigacaoItemDao;
	@Getter
	@Setter
	private Boolean tipoPaginaEditar;
	@Getter
	@Setter
	private Integer indexItem;
	@Getter
	@Setter
	private Boolean hasPermissaoAlterarData;
	@Getter
	@Setter
	private List<KeyValue> inUseItensContratuaisCache;

	/**
	 * Writes idClassificacao under a property name that differs from the field, next to the setter
	 * Lombok generates for the field itself.
	 */
	public void setIdClasseficacao(Integer idClassificacao) {
		this.idClassificacao = idClassificacao;
	}

	/**
	 * Hands the attachment rows to SelecaoAnexos.baixaveis, which is given each row's Anexo
	 * through ObrigacaoAnexo::getAnexo.
	 */
	public List<Anexo> getAnexosDownload() {
		return SelecaoAnexos.baixaveis(anexos, ObrigacaoAnexo::getAnexo);
	}

	/**
	 * Only logs; the screen data is loaded in initEdit, not at construction.
	 */
	@PostConstruct
	public void init() {
		logger.debug("Inicializando obrigacaoContratualMBean...");
	}

	public void initEdit() {
		logger.debug("Inicializando initEdit obrigacaoContratualMBean...");

		// ****************************************************
		// Parâmetros de edição
		// ****************************************************
		Map<String, String> params = FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap();

		// Ids and the item cache are cleared first, so values left from an earlier call on this
		// view-scoped bean cannot reach the data loaded now.
		this.idObrigacao = null;
		this.idEmpresa = null;
		this.indexItem = 0;
		inUseItensContratuaisCache = new ArrayList<>();

		if (params.containsKey("idObrigacao")) {
			idObrigacao = Integer.valueOf(params.get("idObrigacao"));
		}

		// Identifica a Empresa
		if (params.containsKey("idEmpresa")) {
			this.idEmpresa = Integer.valueOf(params.get("idEmpresa"));
		}
		// With no idEmpresa parameter the logged-in user's own company is used, so every later
		// lookup has a company id.
		if (this.idEmpresa == null) {
			// Seta a empresa lotada do usuário.
			this.idEmpresa = coreMBean.getEmpresaUser().getId().getIdEmpresa();
		}

		this.empresas = coreService.findEmpresas(null, null);

		this.referenciaSave = new ArrayList<>();

		try {
			// The repository path read here is later used by getPathFileUploadAnexo and
			// reprovarObrigacao to build file locations.
			this.resourcePath = coreService.getRepoPath(this.idEmpresa);
			this.areas = cadastroService.findAreasByEmpresa(this.idEmpresa, false);

			this.tiposDocumento = cadastroService.findTiposDocumentosByClasse(this.idEmpresa, "OBR");

			// initResponsaveis reads the same request parameters and may load obrigacao by itself,
			// which is why obrigacao can already be set when createColumnsConfigCorresp runs just
			// below.
			initResponsaveis();
			createColumnsConfigCorresp();
			createConfigInterface();

			tipoPaginaEditar = false;

			if (idObrigacao != null) {
				tipoPaginaEditar = true;
				// Edit mode: getByIdWithItemsContratuais fills obrigacao, and the item rows are
				// fetched on their own from ObrigacaoItemDao using the obligation's id.
				this.obrigacao = obrigacaoService.getByIdWithItemsContratuais(this.idEmpresa, idObrigacao);
				itensContratuais = obrigacaoItemDao.findItensByIdObrigacao(this.idEmpresa,
						this.obrigacao.getId().getIdObrigacao());
				// "A" makes fillLancamentos below show only pending and integrated entries at
				// first.
				filtroLctos = "A";

				this.empresaObrigacao = coreService.getEmpresaById(this.idEmpresa);
				this.referencias = obrigacaoService
						.findReferencias(this.obrigacao.getId().getIdEmpresa(), this.obrigacao.getId().getIdObrigacao())
						;
				this.anexos = obrigacaoService.findAnexos(this.obrigacao.getId().getIdEmpresa(),
						this.obrigacao.getId().getIdObrigacao(), null);
				// Attachments tied to an entry (seqLancamento set) are dropped, so this list holds
				// only the obligation's own files; the upload and delete handlers apply the same
				// filter after each reload.
				this.anexos = anexos.stream()
						.filter(anexo -> anexo.getSeqLancamento() == null).collect(Collectors.toList());
				lovItemContrato = null;

				// Each saved item that points to a contract item gets its full "itemPer -
				// descricao" label and is added to the cache that refreshItensContratuaisKvPair
				// reads; an item with no contract id gets an empty pair so the view never sees a
				// null LOV.
				for (ObrigacaoItem obrigacaoItem : itensContratuais) {
					if (obrigacaoItem.getIdItemContrato() != null) {
						EstruturaPer estr = cadastroService.getEstruturaPerById(obrigacaoItem.getId().getIdEmpresa(), obrigacaoItem.getIdItemContrato());
						KeyValue keyValue = kvFromEstruturaPer(estr);
						obrigacaoItem.setLovItemContrato(keyValue);
						inUseItensContratuaisCache.add(keyValue);
					} else {
						obrigacaoItem.setLovItemContrato(new KeyValue("", ""));
					}
				}

				// handleSelectArea searches the areas loaded above for the obligation's area;
				// incluirResponsavelAreaGravado then receives the saved responsible's id together
				// with the candidate list built here.
				handleSelectArea();
				incluirResponsavelAreaGravado();

				// Rebuilds the entity picker from the saved entity, then rebuilds the category and
				// sector lists in the same order the user would pick them: entity, category,
				// sector.
				if (this.obrigacao.getIdEntidade() != null) {
					entidade = new EntidadeDTO(this.obrigacao.getEntidade().getId(),
							this.obrigacao.getEntidade().getNome());
					internalSelectEntidade();
					if (this.obrigacao.getSetor() != null) {
						categoria = this.obrigacao.getSetor().getCategoria();
						handleSelectCategoria();
						handleSelectSetor();
					}
				}

				if (this.obrigacao.getIdResponsavelEntrega() != null && this.obrigacao.getResponsavelEntrega() != null) {
					Usuario user = this.obrigacao.getResponsavelEntrega();
					this.lovResponsavelEntrega = new KeyValue(user.getId(), user.getNome());
				}

				// Meses seleção...
				if (obrigacao.getMesesUtilizar() != null) {
					// A stored value such as "1;6;12" becomes the list ["1", "6", "12"]; when
					// nothing is stored, mesesSelecao keeps its earlier value.
					mesesSelecao = new ArrayList<>();
					for (String mes : obrigacao.getMesesUtilizar().split(";")) {
						mesesSelecao.add(mes);
					}
				}

				fillLancamentos();

				// Responsáveis da obrigação
				obrigacaoResponsaveis = obrigacaoService.findResponsaveis(this.idEmpresa, this.idObrigacao,
						TipoResponsavelObrigacao.RESPONSAVEL);

				// History is loaded last, after the entries and responsibles, and only in edit
				// mode.
				fillHistoricos();
			} else {
				// A new obligation starts as annual, frequency 1, fixed day 1, no business-day
				// rule, warnings at 7 and 15 days, starting today, with correspondence integration
				// turned on.
				itensContratuais = new ArrayList<>();
				this.obrigacao = new ObrigacaoContratual();
				this.obrigacao.getId().setIdEmpresa(this.idEmpresa);
				this.obrigacao.setIntegraCorrespondenciaBool(true);
				this.obrigacao.setPeriodicidade(TipoPeriodicidade.ANUAL.getCode());
				this.obrigacao.setFrequencia(1);
				this.obrigacao.setDiaFixo(1);
				this.obrigacao.setDiaUtil(null);
				this.obrigacao.setDiasAviso("7;15");
				this.obrigacao.setDatInicioObrigacao(LocalDate.now());

				this.referencias = new ArrayList<>();
				this.responsaveis = new ArrayList<>();
				obrigacaoResponsaveis = new ArrayList<>();
			}

			// Checked in both modes; recalculate refuses to run when this permission is missing.
			this.hasPermissaoAlterarData = this.segurancaService
					.hasPermissaoByUsuario(coreMBean.getEmpresaUser().getId().getIdUsuario(),
							"Alterar data prevista da obrigação");
		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Erro salvando", bizExc);
		}
	}

	/**
	 * Builds the obligation from the form and saves it with its items and pending references, then
	 * the responsibles, then, for a new obligation only, the buffered uploads. It returns the
	 * search page as a redirect, or null to stay on the page when the main save fails.
	 */
	public String save() {
		logger.debug("Salvando Obrigação contratual...");
		try {

			// The delivery responsible is kept only as the LOV pair until here; its key is turned
			// into a number through toString.
			if (lovResponsavelEntrega != null) {
				obrigacao.setIdResponsavelEntrega(Integer.valueOf(lovResponsavelEntrega.getKey().toString()));
			}
			if (obrigacao.getId().getIdEmpresa() == null) {
				obrigacao.getId().setIdEmpresa(this.idEmpresa);
			}

			// Meses seleção...
			obrigacao.setMesesUtilizar(null);
			// Joins the selected months, e.g. ["1", "6"] becomes "1;6"; when nothing is selected,
			// mesesUtilizar stays null after the reset just above.
			if (mesesSelecao != null) {
				StringBuilder mesTxt = new StringBuilder();
				for (String mes : mesesSelecao) {
					if (mesTxt.length() > 0) {
						mesTxt.append(";");
					}
					mesTxt.append(mes);
				}
				obrigacao.setMesesUtilizar(mesTxt.toString());
			}

			// Refreshes the labels first so each row's LOV key matches a cached pair before the
			// keys are copied into idItemContrato.
			refreshItensContratuaisKvPair();

			// Clears the fields that do not apply to each demand type. "C" keeps the contract
			// item, page and article. "R" and "P" keep paragraph, article, alinea and inciso. "O"
			// keeps the oficio number and date. "E" keeps the email and its date. Any other type,
			// such as "I", is left untouched.
			for (ObrigacaoItem item : itensContratuais) {
				if (item.getLovItemContrato() != null && item.getLovItemContrato().getKey() != null
						&& !item.getLovItemContrato().getKey().toString().isEmpty()) {
					item.setIdItemContrato(Integer.valueOf(item.getLovItemContrato().getKey().toString()));
				}
				if (item.getTipoDemanda() != null) {
					String tipoDem = item.getTipoDemanda();
					if (tipoDem.equals("C")) {
						item.setParagrafo(null);
						item.setAlinea(null);
						item.setInciso(null);
						item.setNumeroOficio(null);
						item.setDataOficio(null);
						item.setEmailDemanda(null);
						item.setDataEmail(null);
					} else if (tipoDem.equals("R") || tipoDem.equals("P")) {
						item.setIdItemContrato(null);
						item.setPagina(null);
						item.setNumeroOficio(null);
						item.setDataOficio(null);
						item.setEmailDemanda(null);
						item.setDataEmail(null);
					} else if (tipoDem.equals("O")) {
						item.setIdItemContrato(null);
						item.setParagrafo(null);
						item.setPagina(null);
						item.setArtigo(null);
						item.setAlinea(null);
						item.setInciso(null);
						item.setEmailDemanda(null);
						item.setDataEmail(null);
					} else if (tipoDem.equals("E")) {
						item.setIdItemContrato(null);
						item.setParagrafo(null);
						item.setPagina(null);
						item.setArtigo(null);
						item.setAlinea(null);
						item.setInciso(null);
						item.setNumeroOficio(null);
						item.setDataOficio(null);
					}
				}
			}

			// Worked out from the id before saving; the value decides whether the buffered uploads
			// are stored below.
			boolean newObr = obrigacao.getId().getIdObrigacao() == null;
			ObrigacaoContratual obrigacaoDB = obrigacaoService.save(obrigacao, itensContratuais, referenciaSave,
					coreMBean.getUsuario().getId());

			if (obrigacaoResponsaveis != null) {
				Integer idUsuario = coreMBean.getUsuario().getId();
				// Each responsible takes the saved obligation's id; rows added by
				// saveResponsavelObrigacao while the obligation was still new were only kept in
				// memory and are written here.
				for (ObrigacaoResponsavel resp : obrigacaoResponsaveis) {
					resp.getId().setIdObrigacao(obrigacaoDB.getId().getIdObrigacao());
					obrigacaoService.saveResponsavel(obrigacaoDB, resp, idUsuario);
				}
			}

			// Buffered uploads are stored only for a new obligation. Each file becomes a GED
			// attachment, then a link to the obligation, then a history line and an audit entry. A
			// failure here shows an error message but does not stop the redirect with the success
			// message.
			if (newObr && this.uploadFiles != null) {
				Integer idUsuario = coreMBean.getUsuario().getId();
				try {
					for (UploadedFileInfo file : this.uploadFilesInfoList) {

						ObrigacaoAnexo anexoObr = new ObrigacaoAnexo();
						anexoObr.getId().setIdEmpresa(obrigacaoDB.getId().getIdEmpresa());
						anexoObr.getId().setIdObrigacao(obrigacaoDB.getId().getIdObrigacao());
						anexoObr.setIdUsuarioIns(idUsuario);

						Integer idArea = obrigacao.getIdArea();

						Anexo anexoGed = gedService.createAnexo(
								obrigacaoDB.getId().getIdEmpresa(),
								TipoModulo.OBRIGACOES.getSigla(),
								"Arquivos",
								null,
								"Obrigações\\Anexos",
								null,
								idArea,
								file,
								coreMBean.getUsuario().getId(),
								LocalDateTime.now(),
								null,
								null
						);

						anexoObr.setAnexo(anexoGed);

						obrigacaoService.registraUploadAnexoObrigacao(anexoObr, anexoGed, idUsuario);

						obrigacaoService.criarHistorico(obrigacaoDB.getId().getIdEmpresa(), obrigacaoDB.getId().getIdObrigacao(), String.format("Anexo adicionado - '%s' ", anexoGed.getNome()), null, coreMBean.getUsuario().getId());
						segurancaService.registraAuditoria(this.idEmpresa, "Adicionar Arquivo, Obrigação - " + obrigacaoDB.getId().getIdObrigacao(), idUsuario, TipoEventoAuditoria.ARQUIVO_INCLUIR.getCode(), getIPExterno());
					}
				} catch (Exception exc) {
					logger.error("ioExc", exc);
					addErrorMessage(null, "Arquivo", exc.getMessage());
				}
			}

			// A flash message, so it still shows after the faces-redirect returned on the next
			// line.
			addFlashMessage("growl", "Salvando obrigação.", "Obrigação contratual salva com sucesso.");
			return "/pages/obrigacao/consultaObrigacoes.faces?faces-redirect=true";
		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Erro salvando", bizExc);
			return null;
		}
	}

	/**
	 * Leaves the screen by redirecting to the search page; nothing is saved.
	 */
	public String cancel() {
		logger.debug("Cancelado o cadastro de uma obrigação contratual...");

		return "/pages/obrigacao/consultaObrigacoes.faces?faces-redirect=true";
	}

	/**
	 * Does nothing when no entity is chosen. Otherwise it stores the entity's id and entity on the
	 * obligation, rebuilds the picker and categories, and applies the entity's default sector
	 * through handleAddEntidade.
	 */
	public void handleSelectEntidade() {
		logger.debug("handleSelectEntidade...");
		if (this.entidade == null) {
			return;
		}
		logger.debug("Selecionando Entidade");
		obrigacao.setIdEntidade(this.entidade.getId());

		obrigacao.setEntidade(cadastroService.getEntidadeById(this.entidade.getId()));
		internalSelectEntidade();
		handleAddEntidade();
	}

	/**
	 * fillSetores is given obrigacao.getIdEntidade(), not this.entidade's id, so callers must set
	 * the obligation's entity first; handleSelectEntidade and initEdit both do so.
	 */
	public void internalSelectEntidade() {
		if (this.entidade == null) {
			return;
		}
		lovEntidade = new KeyValue(this.entidade.getId(), this.entidade.getNome());
		fillSetores(this.obrigacao.getIdEntidade());
	}

	/**
	 * Finds the chosen autocomplete key in the entities list kept by the last completeEntidade
	 * call; when nothing matches, entidade stays null and handleSelectEntidade returns without
	 * changes.
	 */
	public void handleSelectEntidadeComplete() {
		logger.debug("handleSelectCompleteEntidade....");
		this.entidade = null;
		for (EntidadeDTO item : this.entidades) {
			if (item.getId().equals(Integer.valueOf(lovEntidade.getKey().toString()))) {
				this.entidade = item;
				break;
			}
		}

		handleSelectEntidade();
	}

	/**
	 * When the entity has a default sector, that sector becomes the obligation's sector. Its
	 * category is then selected, which fills the sector and responsible lists, and the sector's
	 * default responsible, when set, becomes the sector responsible.
	 */
	private void handleAddEntidade() {
		logger.debug("handleAddEntidade...");
		if (obrigacao.getEntidade() == null) {
			return;
		}
		Entidade entidade = obrigacao.getEntidade();
		if (entidade.getIdSetorPadrao() != null) {
			obrigacao.setIdSetorEntidade(entidade.getIdSetorPadrao());
			try {
				SetorEntidade setor = cadastroService.getSetorEntidade(entidade.getIdSetorPadrao());
				if (setor != null) {
					categoria = setor.getCategoria();

					handleSelectCategoria();
					handleSelectSetor();

					if (setor.getIdResponsavelPadrao() != null) {
						obrigacao.setIdResponsavelSetor(setor.getIdResponsavelPadrao());
					}
				}
			} catch (BusinessException bizExc) {
				logger.error("BizExc", bizExc);
				addErrorMessage(null, "Erro buscando SetorEntidade", bizExc);
			}
		}
	}

	/**
	 * Resets categorias and setores, then loads the entity's sectors into setoresCache and keeps
	 * the distinct non-empty categories in the order they first appear, e.g. sectors with
	 * categories "A", "B", "A", "" give ["A", "B"].
	 */
	private void fillSetores(Integer idEntidade) {
		this.categorias = new ArrayList<>();
		this.setores = new ArrayList<>();

		if (idEntidade == null) {
			addErrorMessage(null, "Erro", "Entidade não informada.");
			return;
		}

		try {
			Entidade entidade = this.cadastroService.getEntidadeById(idEntidade);
			this.setoresCache = entidade.getSetores();

			for (SetorEntidade setr : setoresCache) {
				if (setr.getCategoria() != null && !setr.getCategoria().isEmpty()
						&& !this.categorias.contains(setr.getCategoria())) {
					this.categorias.add(setr.getCategoria());
				}
			}
		} catch (BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			addErrorMessage(null, "Erro setores", bizExc.getMessage());
			return;
		}
	}

	/**
	 * Loads the responsibles for the obligation's entity and sector; with no sector chosen it
	 * shows an error and leaves responsaveisSetor unchanged.
	 */
	public void handleSelectSetor() {
		if (obrigacao.getIdSetorEntidade() == null) {
			addErrorMessage(null, "Erro", "Setor não selecionado.");
			return;
		}
		try {
			Integer idEntidade = obrigacao.getIdEntidade();
			Integer idSetor = obrigacao.getIdSetorEntidade();

			responsaveisSetor = this.cadastroService.findResponsaveisBySetor(idEntidade, idSetor);
		} catch (BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			addErrorMessage(null, "Erro buscando responsáveis", bizExc.getMessage());
		}
	}

	/**
	 * Fills setores with the cached sectors whose category matches the chosen one, ignoring case;
	 * a sector with no category is always kept, because only a non-null, different category is
	 * skipped.
	 */
	public void handleSelectCategoria() {
		this.setores = new ArrayList<>();

		if (this.categoria == null) {
			return;
		}

		logger.debug("Iniciando handleSelectCategoria({})...", this.categoria);

		if (setoresCache == null || setoresCache.isEmpty()) {
			return;
		}

		for (SetorEntidade setor : setoresCache) {
			// Verifica a categoria...
			if (setor.getCategoria() != null
					&& !setor.getCategoria().toUpperCase().equals(this.categoria.toUpperCase())) {
				continue;
			}
			this.setores.add(setor);
		}
	}

	/**
	 * Finds the obligation's area in the areas list by id and loads its candidate responsibles.
	 * When the area is not in that list, responsaveisArea stays empty, and with no area at all it
	 * keeps its earlier value.
	 */
	public void handleSelectArea() {
		if (obrigacao.getIdArea() == null) {
			addErrorMessage(null, "Erro", "Área não informada/selecionada.");
			return;
		}

		try {
			EmpresaArea area = null;
			for (EmpresaArea areaItem : this.areas) {
				if (areaItem.getId().equals(obrigacao.getIdArea())) {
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

	private void incluirResponsavelAreaGravado() {
		this.cadastroService.incluirUsuarioGravado(this.responsaveisArea, this.obrigacao.getIdResponsavelArea());
	}

	/**
	 * Saves the obligation's area responsible straight away through the service, using the
	 * logged-in user as author.
	 */
	public void internalHandleSelectResponsavelArea() {
		try {
			obrigacaoService.saveResponsavelArea(obrigacao, coreMBean.getUsuario().getId());
		} catch (BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			addErrorMessage(null, "Responsáveis Área", bizExc.getMessage());
		}
	}

	/**
	 * Keeps the found entities in this.entidades so handleSelectEntidadeComplete can map the
	 * chosen key back to an entity; on a service error it returns null after the message.
	 */
	public List<KeyValue> completeEntidade(String searchToken) {
		try {
			List<KeyValue> result = new ArrayList<>();
			this.entidades = this.cadastroService.findEntidadesByEmpresa(this.idEmpresa, searchToken);

			for (EntidadeDTO entidade : this.entidades) {
				result.add(new KeyValue(entidade.getId(), entidade.getNome()));
			}
			return result;
		} catch (BusinessException bizExc) {
			logger.debug("bizExc", bizExc);
			addErrorMessage(null, "Erro buscando entidades.", bizExc);
			return null;
		}
	}

	/**
	 * Clears the filter and results before the entity search dialog opens.
	 */
	public void prepareAddEntidade() {
		logger.debug("Preparando addEntidade");
		this.filtroEntidades = null;
		this.entidades = null;
	}

	public void handleSearchEntidades() {
		logger.debug("Iterando entidades, via cache...");
		this.entidades = this.cadastroService.findEntidadesByEmpresa(this.idEmpresa, this.filtroEntidades);
	}

	/**
	 * Reloads the company and its areas after idEmpresa changes in the view, and only when the
	 * company exists copies its id onto the obligation.
	 */
	public void handleSelectEmpresa() {
		if (this.obrigacao == null) {
			return;
		}

		try {
			this.empresaObrigacao = coreService.getEmpresaById(this.idEmpresa);
			if (this.empresaObrigacao == null) {
				addErrorMessage(null, "Erro", "Empresa selecionada não encontrada.");
				return;
			}
			fillAreas();

			obrigacao.getId().setIdEmpresa(this.idEmpresa);
		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Seleção empresa", bizExc);
		}
	}

	private void fillAreas() {
		try {
			this.areas = this.cadastroService.findAreasByEmpresa(this.idEmpresa, false);
		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Áreas da empresa", bizExc);
		}
	}

	private void fillHistoricos() {
		if (obrigacao == null) {
			return;
		}

		try {
			this.historicos = this.obrigacaoService.findHistoricosByObrigacao(this.obrigacao.getId().getIdEmpresa(),
					this.obrigacao.getId().getIdObrigacao());
		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Históricos", bizExc.getMessage());
		}
	}

	/**
	 * Maps the entry filter to status codes: "A" gives pending and integrated, "E" gives closed
	 * and filed, "C" gives cancelled. Any other or empty value passes an empty status list. It
	 * queries by this.idObrigacao from the request rather than by the obligation's id.
	 */
	public void fillLancamentos() {
		try {
			List<Integer> status = new ArrayList<>();
			if (filtroLctos != null && !filtroLctos.isEmpty()) {
				if (filtroLctos.equals("A")) {
					status.add(TipoStatusLancamentoObrigacao.PENDENTE.getCode());
					status.add(TipoStatusLancamentoObrigacao.INTEGRADO.getCode());
				} else if (filtroLctos.equals("E")) {
					status.add(TipoStatusLancamentoObrigacao.ENCERRADO.getCode());
					status.add(TipoStatusLancamentoObrigacao.PROTOCOLADO.getCode());
				} else if (filtroLctos.equals("C")) {
					status.add(TipoStatusLancamentoObrigacao.CANCELADO.getCode());
				}
			}
			this.lancamentos = this.obrigacaoService.findLancamentosByObrigacao(this.idEmpresa, this.idObrigacao,
					status);
		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Lançamentos", bizExc.getMessage());
		}
	}

	/**
	 * Monta o redirecionamento para a edição da correspondência informada nos
	 * parâmetros da requisição.
	 *
	 * @return String com a lógica de redirecionamento.
	 */
	public String editCorrespondencia() {
		logger.debug("Acessando correspondência...");

		Integer idCorrespondencia = null;
		Integer idEmpresa = null;

		Map<String, String> params = getFacesCtx().getExternalContext().getRequestParameterMap();
		if (params.get("idCorrespondencia") != null && params.get("idEmpresa") != null) {
			idCorrespondencia = Integer.valueOf(params.get("idCorrespondencia"));
			idEmpresa = Integer.valueOf(params.get("idEmpresa"));
		}

		if (idEmpresa != null && idCorrespondencia != null) {
			StringBuilder fwdPage = new StringBuilder();
			fwdPage.append("/pages/correspondencias");

			// External users are sent to the external correspondence page; both pages get the same
			// idEmpresa and idCorrespondencia parameters.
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
		return null;
	}

	/*
	 * *************************************************************************
	 *
	 * ROTINAS DE REFERÊNCIAS
	 * *************************************************************************
	 */
	public void handleSelectObrigacaoFilho() {
		logger.debug("handleSelectObrigacaoFilho...");
	}

	/**
	 * Switching to monthly with no months chosen selects all twelve, giving ["1", ..., "12"]; an
	 * existing selection is kept, and any other periodicity clears the months.
	 */
	public void handleSelectPeriodicidade() {
		logger.debug("handleSelectPeriodicidade...");

		if (obrigacao.getPeriodicidade().equals(TipoPeriodicidade.MENSAL.getCode())) {
			if (mesesSelecao == null || mesesSelecao.isEmpty()) {
				mesesSelecao = new ArrayList<>();

				for (Integer i = 1; i <= 12; i++) {
					mesesSelecao.add(i.toString());
				}
			}
		} else {
			mesesSelecao = null;
		}
	}

	public void prepareAddObrigacaoFilho() {
		logger.debug("prepareAddObrigacaoFilho...");

		this.filtroObrigacoesFilho = null;
	}

	/**
	 * Lists the company's obligations of both obligation types that are not already referenced,
	 * matched with equals. When a filter is set, an obligation must also contain it in its name or
	 * description, ignoring case.
	 */
	public void handleSearchObrigacoesFilho() {
		logger.debug("Iterando obrigações, via cache...");
		obrigacoesFilho = new ArrayList<>();
		List<ObrigacaoContratual> obrDB = this.obrigacaoService.findObrigacoesByTipo(this.idEmpresa,
				new TipoObrigacaoContratual[] { TipoObrigacaoContratual.OBRIGACAO,
						TipoObrigacaoContratual.OBRIGACAO_INTEGRADA });

		List<ObrigacaoContratual> referenciasDB = new ArrayList<>();

		for (ObrigacaoReferencia refDB : referencias) {
			referenciasDB.add(refDB.getReferencia());
		}

		for (ObrigacaoContratual item : obrDB) {
			if (this.filtroObrigacoesFilho != null) {
				if (!item.getNome().toUpperCase().contains(this.filtroObrigacoesFilho.toUpperCase())
						&& !item.getDescricao().toUpperCase().contains(this.filtroObrigacoesFilho.toUpperCase())) {
					continue;
				}
				if (referenciasDB.contains(item)) {
					continue;
				}
				obrigacoesFilho.add(item);
			} else {
				if (!referenciasDB.contains(item)) {
					obrigacoesFilho.add(item);
				}
			}
		}
	}

	/**
	 * The new reference gets the next sequence after the highest in referencias, e.g. sequences 1
	 * and 3 give 4, and an empty list gives 1. It is added both to the displayed list and to the
	 * pending referenciaSave that save() writes.
	 */
	public void addObrigacaoFilho() {
		logger.debug("addObrigacaoFilho...");
		if (this.obrigacaoFilho == null) {
			return;
		}

		try {
			ObrigacaoReferencia ref = new ObrigacaoReferencia();
			int sequencia = 0;

			if (this.referencias != null) {
				for (ObrigacaoReferencia obr : this.referencias) {
					if (obr.getId().getSequencia() > sequencia) {
						sequencia = obr.getId().getSequencia();
					}
				}
			}

			sequencia++;
			ref.getId().setSequencia(sequencia);
			ref.getId().setIdEmpresa(this.idEmpresa);
			ref.getId().setIdObrigacao(this.obrigacaoFilho.getId().getIdObrigacao());
			ref.setIdObrigacaoRef(this.obrigacaoFilho.getId().getIdObrigacao());

			ref.setReferencia(this.obrigacaoFilho);

			this.referenciaSave.add(ref);

			this.referencias.add(ref);
		} catch (BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			addErrorMessage(null, "Erro incluindo obrigação.", bizExc);
		}
	}

	/**
	 * The reference is deleted through the service straight away, not at save, and then dropped
	 * from both the displayed and the pending lists.
	 */
	public void deleteReferencia() {
		logger.debug("deleteReferencia...");
		if (this.referencia == null) {
			return;
		}
		this.obrigacaoService.deleteReferencia(referencia.getId().getIdEmpresa(), referencia.getId().getIdObrigacao(),
				referencia.getId().getSequencia());
		this.referencias.remove(this.referencia);
		this.referenciaSave.remove(this.referencia);
	}

	/*
	 * *************************************************************************
	 *
	 * ROTINAS DE RESPONSÁVEIS
	 * *************************************************************************
	 */
	public void initResponsaveis() {
		logger.debug("Iniciando responsáveis...");

		Integer idObrigacao = null;
		Integer idEmpresa = null;
		Map<String, String> params = getFacesCtx().getExternalContext().getRequestParameterMap();
		if (params.get("idObrigacao") != null && params.get("idEmpresa") != null) {
			idObrigacao = Integer.valueOf(params.get("idObrigacao"));
			idEmpresa = Integer.valueOf(params.get("idEmpresa"));
			if (this.obrigacao == null) {
				this.obrigacao = this.obrigacaoService.getById(idEmpresa, idObrigacao);

			}
		}

		try {
			if (this.obrigacao != null) {
				this.responsaveis = this.obrigacaoService.findResponsaveis(obrigacao.getId().getIdEmpresa(),
						obrigacao.getId().getIdObrigacao(), TipoResponsavelObrigacao.APROVADOR);
			}
			if (this.responsavel == null) {
				this.responsavel = new ObrigacaoResponsavel();
			}
			if (this.responsavelLancamento == null) {
				this.responsavelLancamento = new ObrigacaoLancamentoResponsavel();
			}
		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Responsáveis", "Erro carregando responsáveis.");
		}
	}

	/**
	 * Adds each ticked user who is not yet an approver, using the form's prazo or 1 by default.
	 * Each new approver is saved at once with the next order number, and initResponsaveis then
	 * reloads the list.
	 */
	public void saveResponsavel() {
		logger.debug("Executando saveResponsavel...");

		try {
			Integer idUsrMail = coreMBean.getUsuario().getId();
			Integer prazo = 1;
			if (this.responsavel != null && this.responsavel.getPrazo() != null) {
				prazo = this.responsavel.getPrazo();
			}
			for (UsuarioArea usu : responsaveisSelecionados) {
				Boolean foundResp = false;
				for (ObrigacaoResponsavel resp : this.responsaveis) {
					if (resp.getIdResponsavel().equals(usu.getId().getIdUsuario())) {
						foundResp = true;
						break;
					}
				}
				if (!foundResp) {
					this.responsavel = new ObrigacaoResponsavel();

					// Flags de controle...
					this.responsavel.getId().setIdObrigacao(this.obrigacao.getId().getIdObrigacao());
					this.responsavel.getId().setIdEmpresa(obrigacao.getId().getIdEmpresa());
					this.responsavel.setTipo(TipoResponsavelObrigacao.APROVADOR.getCode());

					this.responsavel.setPrazo(prazo);
					this.responsavel.setIdResponsavel(usu.getId().getIdUsuario());
					this.responsavel.setResponsavel(usu.getUsuario());
					this.responsavel.setIdUsuarioIns(coreMBean.getUsuario().getId());

					// Fills any missing order with its position and carries the highest order
					// seen, e.g. orders [null, 5] become [1, 5] and the new approver gets 6, while
					// [1, 2] gives 3.
					int ordem = 0;
					for (ObrigacaoResponsavel resp : this.responsaveis) {
						ordem++;
						if (resp.getOrdem() == null) {
							resp.setOrdem(ordem);
						} else if (ordem < resp.getOrdem()) {
							ordem = resp.getOrdem();
						}
					}
					if (responsavel.getOrdem() == null || responsavel.getOrdem() < ordem) {
						responsavel.setOrdem(++ordem);
					}

					this.responsavel = this.obrigacaoService.saveResponsavel(this.obrigacao, this.responsavel,
							idUsrMail);

					responsaveis.add(responsavel);
				}
			}
			addFlashMessage("growl", "Aprovação", "Obrigação salva com sucesso.");
			initResponsaveis();
		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Aprovação", bizExc);
		}
	}

	/**
	 * Saves the form's entry responsible for the current entry and reloads the approvers.
	 */
	public void saveResponsavelLancamento() {
		logger.debug("Executando saveResponsavelLancamento...");

		try {
			Integer idUsrMail = coreMBean.getUsuario().getId();
			this.obrigacaoService.saveResponsavelLancamento(this.lancamento, this.responsavelLancamento, idUsrMail);
			addFlashMessage("growl", "Aprovação", "Obrigação salva com sucesso.");
			initResponsaveis();
		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Aprovação", bizExc);
		}
	}

	/**
	 * Builds the user list for the chosen areas. Each user is kept once per area and the name
	 * filter is applied ignoring case. The list is sorted by name after each area, so it ends
	 * sorted, and names that are null compare as equal.
	 */
	public void handleSearchUsuarios() {
		logger.debug("Buscando usuários...");
		this.usuario = null;
		this.usuarios = new ArrayList<>();
		if (this.areasSelecionadas == null) {
			return;
		}

		for (Integer idArea : areasSelecionadas) {
			for (UsuarioArea usrArea : this.segurancaService.findUsuariosByArea(idArea)) {
				if (!usrArea.getId().getIdArea().equals(idArea)) {
					continue;
				}

				boolean flgUsrArea = this.usuarios.stream()
						.filter(o -> o.getId().getIdUsuario().equals(usrArea.getId().getIdUsuario())
								&& o.getId().getIdArea().equals(usrArea.getId().getIdArea()))
						.findFirst().isPresent();
				if (!flgUsrArea) {
					if (this.filtroUsuarios == null) {
						this.usuarios.add(usrArea);
					} else if (usrArea.getUsuario().getNome().toUpperCase()
							.indexOf(this.filtroUsuarios.toUpperCase()) != -1) {
						this.usuarios.add(usrArea);
					}
				}
			}
			Collections.sort(this.usuarios, new Comparator<UsuarioArea>() {
				@Override
				public int compare(UsuarioArea usr1, UsuarioArea usr2) {
					int cmp = 0;
					if (usr1.getUsuario().getNome() != null && usr2.getUsuario().getNome() != null) {
						cmp = usr1.getUsuario().getNome().compareTo(usr2.getUsuario().getNome());
					}
					return cmp;
				}
			});
		}
	}

	/**
	 * Only searches when at least one area is chosen.
	 */
	public void handleSelectAreaResp() {
		if (this.areasSelecionadas == null) {
			return;
		}
		this.handleSearchUsuarios();
	}

	/**
	 * Swaps the order value of the given approver with its neighbour above ("up" true) or below,
	 * then sorts by order. With orders [1, 2, 3], moving the third up gives it 2 and the second 3,
	 * so after sorting it sits second. A missing neighbour order counts as 2 going up or size-1
	 * going down.
	 */
	public void reorderResponsaveis() {
		logger.debug("Executando reorder responsáveis...");
		Map<String, String> params = FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap();

		Boolean orderUp = Boolean.valueOf(params.get("up"));
		Integer idResponsavel = Integer.valueOf(params.get("idResponsavel"));
		if (idResponsavel != null) {
			for (int idx = 0; idx < this.responsaveis.size(); idx++) {
				ObrigacaoResponsavel ordemResp = this.responsaveis.get(idx);
				if (!ordemResp.getIdResponsavel().equals(idResponsavel)) {
					continue;
				}
				if (orderUp) {
					if (idx > 0) {
						Integer idxOrd = this.responsaveis.get(idx - 1).getOrdem();
						if (idxOrd == null) {
							idxOrd = 2;
						}

						this.responsaveis.get(idx - 1).setOrdem(ordemResp.getOrdem());
						ordemResp.setOrdem(idxOrd);
					}
				} else {
					if (idx < this.responsaveis.size() - 1) {
						Integer idxOrd = this.responsaveis.get(idx + 1).getOrdem();
						if (idxOrd == null) {
							idxOrd = this.responsaveis.size() - 1;
						}

						this.responsaveis.get(idx + 1).setOrdem(ordemResp.getOrdem());
						ordemResp.setOrdem(idxOrd);
					}
				}
				break;
			}
			// Re-sort
			Collections.sort(this.responsaveis, new OrdemParametroComparator());
		}
	}

	/**
	 * Starts a new responsible for this obligation and builds the area list from the company's
	 * user-area links, one entry per area id, sorted by sigla. An area or sigla that is null
	 * compares as equal.
	 */
	public void prepareResponsavelEntrega() {
		logger.debug("Prepare prepareResponsavelEntrega...");

		this.areasSelecionadas = null;
		this.responsavel = new ObrigacaoResponsavel();
		this.responsavel.getId().setIdEmpresa(this.obrigacao.getId().getIdEmpresa());
		this.responsavel.getId().setIdObrigacao(this.obrigacao.getId().getIdObrigacao());

		this.filtroUsuarios = null;
		this.usuarios = new ArrayList<>();

		try {
			List<UsuarioArea> areasResponsaveisCache = new ArrayList<>();
			this.areasResponsaveis = new ArrayList<>();
			areasResponsaveisCache = this.segurancaService.findUsuariosAreaByEmpresa(obrigacao.getId().getIdEmpresa(),
					null, null, false);
			for (UsuarioArea area : areasResponsaveisCache) {
				boolean flgArea = this.areasResponsaveis.stream().filter(o -> o.getId().equals(area.getId().getIdArea()))
						.findFirst().isPresent();
				if (!flgArea) {
					this.areasResponsaveis.add(area.getArea());
				}
			}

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
		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Carregando responsáveis", bizExc);
		}
	}

	/**
	 * A responsible with an obligation id is deleted through the service and removed from the list
	 * by key. One still pending is only removed from obrigacaoResponsaveis, taking the first row
	 * with the same area and user.
	 */
	public void removeResponsavel() {
		if (this.responsavel == null) {
			addErrorMessage(null, "Responsável", "Selecione um responsável para remover.");
			return;
		}
		try {
			if (this.responsavel.getId().getIdObrigacao() != null) {
				this.obrigacaoService.deleteResponsavel(responsavel.getId().getIdEmpresa(),
						responsavel.getId().getIdObrigacao(), responsavel.getId().getSequencia(),
						coreMBean.getUsuario().getId(), this.responsavel.getResponsavel().getNome());
				for (int idx = 0; idx < this.obrigacaoResponsaveis.size(); idx++) {
					if (obrigacaoResponsaveis.get(idx).getId().equals(this.responsavel.getId())) {
						obrigacaoResponsaveis.remove(idx);
						break;
					}
				}
			} else {
				for (int idx = 0; idx < this.obrigacaoResponsaveis.size(); idx++) {
					ObrigacaoResponsavel resp = obrigacaoResponsaveis.get(idx);
					if (resp.getIdArea().equals(this.responsavel.getIdArea())
							&& resp.getIdResponsavel().equals(this.responsavel.getIdResponsavel())) {
						obrigacaoResponsaveis.remove(idx);
						break;
					}
				}
			}
		} catch (BusinessException bizExc) {
			addErrorMessage(null, "Erro removendo responsável", bizExc);
			logger.error("bizExc", bizExc);
		}
	}

	/**
	 * Marks the current entry responsible as approved before the service call and keeps the
	 * returned object, then reloads the approvers.
	 */
	public void aprovarObrigacao() {
		logger.debug("Executando aprovarObrigacao...");

		try {
			Integer idUsuario = this.coreMBean.getUsuario().getId();
			this.responsavelLancamento.setStatus(TipoStatusResponsavel.APROVADO.getCode());
			this.responsavelLancamento = obrigacaoService.aprovarObrigacao(lancamento, responsavelLancamento,
					idUsuario);
			addFlashMessage("growl", "Aprovação", "Obrigação aprovada com sucesso.");
			initResponsaveis();
		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Aprovação", bizExc);
		}
	}

	/**
	 * Marks the entry responsible as rejected. When a file was uploaded, it needs a description
	 * and a name; the file is renamed to "<seqLancamento>.<extension>" inside
	 * resourcePath/CSR/<entity name>-<idObrigacao, at least two digits>/<seqLancamento>, e.g.
	 * obligation 7 gives "-07", and the attachment id is linked to the responsible.
	 */
	public void reprovarObrigacao() {
		logger.debug("Executando reprovarObrigacao...");

		try {
			if (this.uploadTemp != null && this.uploadTemp.getExtensao() != null) {
				if (this.uploadTemp.getDescricao() == null || this.uploadTemp.getDescricao().isEmpty()) {
					addErrorMessage("msgAnexoArq", "Erro Arquivo", "Descrição do arquivo não informada.");
					return;
				}
				if (this.uploadTemp.getNome() == null) {
					addErrorMessage("msgAnexoArq", "Erro",
							"Upload do arquivo não efetuado, nome não presente.");
					return;
				}
				if (this.uploadTemp.getExtensao() == null) {
					addErrorMessage("msgAnexoArq", "Erro Extensão Arquivo", "Extensão do arquivo não informado.");
					return;
				}
				if (this.anexos == null) {
					this.anexos = new ArrayList<>();
				}
				this.uploadTemp.getId().setIdEmpresa(this.responsavelLancamento.getId().getIdEmpresa());
				logger.debug("Adicionando arquivo =" + this.uploadTemp.getId().getIdAnexo());
				if (this.uploadTemp.getDescricao() == null) {
					this.uploadTemp.setDescricao(this.uploadTemp.getNome());
				}

				String outputPath = String.format("%s%s%s%s%s-%02d%s%s", this.resourcePath, File.separator, "CSR",
						File.separator, this.responsavelLancamento.getObrigacao().getObrigacao().getEntidade().getNome(),
						this.responsavelLancamento.getId().getIdObrigacao(), File.separator,
						this.responsavelLancamento.getId().getSeqLancamento());

				File oldFile = new File(outputPath + File.separator + this.uploadTemp.getNome());
				File renamedFile = new File(outputPath + File.separator
						+ this.responsavelLancamento.getId().getSeqLancamento() + "." + this.uploadTemp.getExtensao());

				oldFile.renameTo(renamedFile);
				this.responsavelLancamento.setIdAnexo(this.uploadTemp.getId().getIdAnexo());
			}
			this.responsavelLancamento.setStatus(TipoStatusResponsavel.REPROVADO.getCode());
			obrigacaoService.reprovarObrigacao(lancamento, responsavelLancamento, this.coreMBean.getUsuario().getId());
			addFlashMessage("growl", "Reprovação", "Obrigação reprovada com sucesso.");

			initResponsaveis();
		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Erro executando reprovação.", bizExc);
		}
	}

	/*
	 * *************************************************************************
	 *
	 * ROTINAS DE ANEXOS
	 * *************************************************************************
	 */
	public void prepareAnexo() {
		logger.debug("Executando prepareAnexo()...");
	}

	public void visualizarInfoAnexo() {
		logger.debug("Executando visualizarInfoAnexo()...");
	}

	/**
	 * Stores an upload for an existing obligation at once: it creates the GED attachment, links
	 * it, writes history and audit, and then reloads the obligation-level attachments. For a new
	 * obligation, handleUploadObrigacaoNew buffers the files instead.
	 */
	public void handleUploadAnexo(FileUploadEvent event) {
		logger.debug("Efetuando upload Anexo, arquivo = " + event.getFile().getFileName());

		this.anexo = new ObrigacaoAnexo();
		this.anexo.getId().setIdObrigacao(this.obrigacao.getId().getIdObrigacao());
		this.anexo.getId().setIdEmpresa(this.obrigacao.getId().getIdEmpresa());

		Integer idArea = null;

		if (this.obrigacao != null) {
			idArea = this.obrigacao.getIdArea();
		}

		UploadedFile file = event.getFile();

		try (InputStream istream =  file.getInputStream()) {
			UploadedFileInfo fileInfo = new UploadedFileInfo(
					file.getFileName(), file.getContentType(), file.getSize(), istream);

			Anexo anexo = gedService.createAnexo(
					this.anexo.getId().getIdEmpresa(),
					TipoModulo.OBRIGACOES.getSigla(),
					"Arquivos",
					null,
					"Obrigações\\Anexos",
					null,
					idArea,
					fileInfo,
					this.coreMBean.getUsuario().getId(),
					LocalDateTime.now(),
					null,
					null);

			this.anexo.setIdAnexo(anexo.getId().getIdAnexo());
			this.anexo.setAnexo(anexo);

			this.obrigacaoService.registraUploadAnexoObrigacao(this.anexo, anexo,
					this.coreMBean.getEmpresaUser().getId().getIdUsuario());

			this.obrigacaoService.criarHistorico(
					this.obrigacao.getId().getIdEmpresa(),
					this.obrigacao.getId().getIdObrigacao(),
					String.format("Anexo adicionado - '%s' ", anexo.getNome()),
					null,
					this.coreMBean.getUsuario().getId());

			this.segurancaService.registraAuditoria(
					this.idEmpresa,
					"Adicionar Arquivo, Obrigação - " + idObrigacao,
					coreMBean.getUsuario().getId(),
					TipoEventoAuditoria.ARQUIVO_INCLUIR.getCode(),
					getIPExterno());

			this.anexos = obrigacaoService.findAnexos(this.obrigacao.getId().getIdEmpresa(),
					this.obrigacao.getId().getIdObrigacao(), null);
			this.anexos = this.anexos.stream()
					.filter(anx -> anx.getSeqLancamento() == null).collect(Collectors.toList());
		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Erro upload", bizExc);
		} catch (IOException ioExc) {
			logger.error("ioExc", ioExc);
			addErrorMessage(null, "Erro upload", ioExc.getMessage());
		}
	}

	public void updateUpload() {
		logger.debug("Executando updateUpload()...");
	}

	/**
	 * Needs the "Remover Anexo Obrigação" permission and a selected attachment; when the service
	 * confirms the delete, the list is reloaded and the selection cleared.
	 */
	public void removeAnexo() {
		logger.debug("Executando removeAnexo()...");
		if (!hasAuthorization(coreMBean, "Remover Anexo Obrigação", false)) {
			return;
		}

		if (this.anexo == null) {
			addErrorMessage(null, null, "Selecione um anexo para remover.");
			return;
		}

		try {
			if (this.obrigacaoService.removeAnexo(this.anexo.getId().getIdObrigacao(),
					this.anexo.getId().getIdEmpresa(), this.anexo.getId().getSequencia(),
					coreMBean.getUsuario().getId(), getIPExterno())) {
				anexos = obrigacaoService.findAnexos(this.anexo.getId().getIdEmpresa(),
						this.anexo.getId().getIdObrigacao(), null);
				anexos = anexos.stream().filter(anx -> anx.getSeqLancamento() == null).collect(Collectors.toList());
				this.anexo = null;
				addFlashMessage("growl", "Exclusão", "Documento foi excluído com sucesso");
			} else {
				addErrorMessage(null, "Erro", "Não foi possivel excluir o documento selecionado");
			}
		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Erro removendo documento", bizExc);
		}
	}

	/**
	 * Runs a single row through the same batch path as a multi-row delete, so results and messages
	 * look the same.
	 */
	public void excluirAnexoLinha(ObrigacaoAnexo linha) {
		// Valida a permissão antes de iniciar a exclusão
		if (!hasAuthorization(coreMBean, "Remover Anexo Obrigação", false)) {
			return;
		}
		exibirResultadoExclusao(ExclusaoLote.excluir(
				List.of(linha),
				l -> l.getAnexo().getNome(),
				this::excluirAnexo));
	}

	public void excluirAnexosSelecionados() {
		if (!hasAuthorization(coreMBean, "Remover Anexo Obrigação", false)) {
			return;
		}
		// Only the rows marked in selecaoAnexos among the current attachments are deleted.
		List<ObrigacaoAnexo> alvo = selecaoAnexos.linhasMarcadas(anexos, ObrigacaoAnexo::getAnexo);
		exibirResultadoExclusao(ExclusaoLote.excluir(
				alvo,
				l -> l.getAnexo().getNome(),
				this::excluirAnexo));
	}

	/**
	 * Unidade de trabalho da exclusão por item: falha caso o serviço não
	 * confirme a exclusão.
	 */
	private void excluirAnexo(ObrigacaoAnexo linha) {
		ExclusaoLote.falharSe(
				!obrigacaoService.removeAnexo(
						linha.getId().getIdObrigacao(),
						linha.getId().getIdEmpresa(),
						linha.getId().getSequencia(),
						coreMBean.getUsuario().getId(),
						getIPExterno()),
				"Não foi possível excluir o documento.");
	}

	/**
	 * An empty result changes nothing. Otherwise the ids of the first deleted row, or of the first
	 * failed one when none was deleted, are used to reload the attachments. Deleted files are
	 * unmarked, and the message is shown as success only when everything worked.
	 */
	private void exibirResultadoExclusao(ExclusaoLote.Resultado<ObrigacaoAnexo> r) {
		if (r.isVazio()) {
			return;
		}
		ObrigacaoAnexo ref = r.excluidos().isEmpty()
				? r.falhas().get(0).item()
				: r.excluidos().get(0);
		anexos = obrigacaoService.findAnexos(ref.getId().getIdEmpresa(),
				ref.getId().getIdObrigacao(), null);
		anexos = anexos.stream()
				.filter(anx -> anx.getSeqLancamento() == null)
				.collect(Collectors.toList());
		anexo = null;
		selecaoAnexos.desmarcar(r.excluidos().stream().map(ObrigacaoAnexo::getAnexo).toList());
		if (r.isTudoCerto()) {
			addFlashMessage("growl", "Exclusão", r.getMensagem());
		} else {
			addFlashWarningMessage("growl", "Exclusão", r.getMensagem());
		}
	}

	/**
	 * Only remembers the row; the preview reads this.anexo later, for example through
	 * getPathFileUploadAnexo(null).
	 */
	public void viewUploadedFileAnexo(ObrigacaoAnexo anexo) {
		logger.debug("Executando viewUploadedFileAnexo()...");
		this.anexo = anexo;
	}

	/**
	 * Builds the repository path from the attachment's own date: a four-digit year, a two-digit
	 * month, then "OBR-" with the obligation id padded to four digits, "_A-" with the attachment
	 * id, and the lowercased extension. For example, obligation 12 with attachment 345 and
	 * extension "PDF" ends in "OBR-0012_A-345.pdf". Backslashes become "/".
	 */
	public String getPathFileUploadAnexo(ObrigacaoAnexo obrigacaoAnexo) {
		if (this.resourcePath == null) {
			return null;
		}

		ObrigacaoAnexo anexo = null;

		if (obrigacaoAnexo != null) {
			anexo = obrigacaoAnexo;
		} else {
			anexo = this.anexo;
		}

		if (anexo.getId() == null) {
			return null;
		}

		StringBuilder outputPath = new StringBuilder();
		outputPath.append(this.resourcePath).append(File.separator);

		outputPath.append(TipoModulo.OBRIGACOES.getSigla()).append(File.separator);
		LocalDateTime dataRepo = anexo.getDatHorCadastro();

		outputPath.append(String.format("%04d", dataRepo.getYear())).append(File.separator);
		outputPath.append(String.format("%02d", dataRepo.getMonthValue())).append(File.separator);
		outputPath.append("OBR-").append(String.format("%04d", this.obrigacao.getId().getIdObrigacao()));
		outputPath.append("_").append("A-").append(anexo.getIdAnexo());
		outputPath.append(".");
		outputPath.append(anexo.getAnexo().getExtensao().toLowerCase());

		return outputPath.toString().replace("\\", "/");
	}

	/*
	 * *************************************************************************
	 *
	 * ROTINAS DE SELEÇÃO DE ITEM O CONTRATO/PERIÓDICO
	 * *************************************************************************
	 */
	public void handleSearchItemContrato() {
		logger.debug("Iterando itens contrato, via cache...");

		itensContrato = new ArrayList<>();
		String selectedItemContratoTipo = itensContratuais.get(indexItem).getTipoDemanda();

		if (filtroItem != null) {
			if (selectedItemContratoTipo.equals("I")) { // Item periódico
				itensContrato = cadastroService.findEstrtuturaPerItemPer(this.idEmpresa, this.filtroItem);
			} else { // Item contrato
				itensContrato = cadastroService.findEstrtuturaPerContrato(this.idEmpresa, this.filtroItem);
			}
		}
	}

	/**
	 * Takes the company from the obligation when set, else from the bean, and picks the periodic
	 * or contract search by the current row's type; each result becomes a "itemPer - descricao"
	 * pair.
	 */
	public List<KeyValue> completeItemContrato(String searchToken) {
		try {
			List<KeyValue> keys = new ArrayList<>();
			List<EstruturaPer> itemsPer;
			Integer idEmpresa = null;

			if (obrigacao.getId().getIdEmpresa() != null) {
				idEmpresa = obrigacao.getId().getIdEmpresa();
			} else if (this.idEmpresa != null) {
				idEmpresa = this.idEmpresa;
			}
			if (getCurrentSelectedItemTipo().equals("I")) { // Item periódico
				itemsPer = cadastroService.findEstrtuturaPerItemPer(idEmpresa, searchToken);
			} else {
				itemsPer = cadastroService.findEstrtuturaPerContrato(idEmpresa, searchToken);
			}

			for (EstruturaPer itemPer : itemsPer) {
				keys.add(kvFromEstruturaPer(itemPer));
			}
			return keys;
		} catch (BusinessException bizExc) {
			addErrorMessage(null, "Erro buscando itens de contrato.", bizExc);
			logger.error("bizExc", bizExc);
			return null;
		}
	}

	public KeyValue kvFromEstruturaPer(EstruturaPer itemPer) {
		if (itemPer == null || itemPer.getDescricao() == null || itemPer.getItemPer() == null) {
			// Par vazio quando o item ou seus campos não estão preenchidos
			return new KeyValue("", "");
		}
		return new KeyValue(itemPer.getId().getIdEstrutura(),
				String.format("%s - %s", itemPer.getItemPer(), itemPer.getDescricao()));
	}

	/**
	 * Records which item row the search dialog will fill, and clears the previous search.
	 */
	public void prepareAddItemContrato(Integer index) {
		logger.debug("Preparando item contrato");
		filtroItem = null;
		itensContrato = null;
		indexItem = index;
	}

	public void prepareRemoveItemContrato(Integer index) {
		logger.debug("Preparando item contrato");
		indexItem = index;
	}

	/**
	 * Labels the row with the PEP number and description ("N/A" when there is no description), or
	 * with the item code plus "PEP não informado.". It then loads the item, caches its full pair
	 * and refreshes, so rows of type "C" or "I" end up with the "itemPer - descricao" label from
	 * the cache.
	 */
	public void handleAddItemContrato() { // Adicionar item contrato...
		logger.debug("handleAddItemContrato...");

		if (obrigacao == null || itemContrato == null) {
			addErrorMessage(null, "Obrigações", "O item não foi selecionado.");
			return;
		}
		if (itemContrato.getNroElementoPep() != null) {
			lovItemContrato = new KeyValue(itemContrato.getId().getIdEstrutura(),
					String.format("%s - %s", itemContrato.getNroElementoPep(),
							itemContrato.getDescricaoElementoPep() == null ? "N/A" : itemContrato.getDescricaoElementoPep()));
			itensContratuais.get(indexItem).setLovItemContrato(lovItemContrato);
		} else {
			lovItemContrato = new KeyValue(itemContrato.getId().getIdEstrutura(),
					String.format("%s - %s", itemContrato.getItemPer(), "PEP não informado."));
			itensContratuais.get(indexItem).setLovItemContrato(lovItemContrato);
		}

		ObrigacaoItem addedItemContrato = itensContratuais.get(indexItem);
		int selectedEstruturaPerId = Integer.parseInt(addedItemContrato.getLovItemContrato().getKey().toString());
		EstruturaPer selectedEstruturaPer = cadastroService.getEstruturaPerById(this.idEmpresa, selectedEstruturaPerId);
		addedItemContrato.setItemContrato(selectedEstruturaPer);

		inUseItensContratuaisCache.add(kvFromEstruturaPer(selectedEstruturaPer));
		refreshItensContratuaisKvPair();
	}

	/*
	 * *************************************************************************
	 *
	 * SELEÇÃO DE RESPONSAVEL PELA ENTREGA
	 * *************************************************************************
	 *
	 */
	public List<KeyValue> completeResponsavelEntrega(String searchToken) {
		try {
			this.usuarios = new ArrayList<>();
			List<KeyValue> keys = new ArrayList<>();
			this.usuariosCache = this.segurancaService.findUsuariosAreaByEmpresa(obrigacao.getId().getIdEmpresa(),
					searchToken, null, false);

			for (ObrigacaoResponsavel respo : this.responsaveis) {
				for (int idxResp = usuariosCache.size() - 1; idxResp >= 0; idxResp--) {
					if (this.usuariosCache.get(idxResp).getId().getIdUsuario().equals(respo.getIdResponsavel())) {
						this.usuariosCache.remove(idxResp);
					}
				}
			}
			if (searchToken != null && this.usuariosCache != null) {
				for (UsuarioArea usr : this.usuariosCache) {
					if (usr.getUsuario().getNome().toUpperCase().indexOf(searchToken.toUpperCase()) != -1) {
						this.usuarios.add(usr);
					}
					keys.add(new KeyValue(usr.getId().getIdUsuario(), usr.getUsuario().getNome()));
				}
			}
			return keys;
		} catch (BusinessException bizExc) {
			addErrorMessage(null, "Erro buscando Responsável", bizExc);
			logger.error("bizExc", bizExc);
			return null;
		}
	}

	/**
	 * Only sets the delivery responsible on the obligation and its LOV pair; nothing is written
	 * until save.
	 */
	public void saveResponsavelEntrega() {
		if (usuario == null) {
			addErrorMessage(null, "Responsável", "Responsável pela entrega não informado.");
			return;
		}

		logger.debug("saveResponsavelEntrega...");
		try {
			this.obrigacao.setIdResponsavelEntrega(usuario.getId().getIdUsuario());
			this.lovResponsavelEntrega = new KeyValue(usuario.getId().getIdUsuario(), usuario.getUsuario().getNome());
		} catch (BusinessException ejbExc) {
			logger.error("BizExc", ejbExc);
			addErrorMessage(null, "Responsável resposta", ejbExc);
		}
	}

	/**
	 * Adds a responsible of type RESPONSAVEL unless the same user and area are already listed,
	 * with the next order number worked out as in saveResponsavel. It is saved at once only when
	 * the obligation already has an id; otherwise save() writes it later.
	 */
	public void saveResponsavelObrigacao() {
		if (usuario == null) {
			addErrorMessage(null, "Responsável", "Responsável pela entrega não informado.");
			return;
		}

		logger.debug("Salvando Responsável da obrigação...");
		try {
			ObrigacaoResponsavelPK obrigacaoResponsavelId = new ObrigacaoResponsavelPK();
			obrigacaoResponsavelId.setIdEmpresa(obrigacao.getId().getIdEmpresa());
			obrigacaoResponsavelId.setIdObrigacao(obrigacao.getId().getIdObrigacao());

			ObrigacaoResponsavel responsavel = new ObrigacaoResponsavel();
			responsavel.setId(obrigacaoResponsavelId);
			responsavel.setTipo(TipoResponsavelObrigacao.RESPONSAVEL.getCode());
			responsavel.setIdResponsavel(usuario.getId().getIdUsuario());
			responsavel.setIdArea(usuario.getId().getIdArea());
			responsavel.setResponsavel(usuario.getUsuario());
			responsavel.setArea(usuario.getArea());

			int ordem = 0;
			boolean flagFound = false;

			for (ObrigacaoResponsavel resp : this.obrigacaoResponsaveis) {
				ordem++;
				if (resp.getOrdem() == null) {
					resp.setOrdem(ordem);
				} else if (ordem < resp.getOrdem()) {
					ordem = resp.getOrdem();
				}
				if (resp.getIdArea().equals(responsavel.getIdArea())
						&& resp.getIdResponsavel().equals(responsavel.getIdResponsavel())) {
					flagFound = true;
				}
			}
			if (responsavel.getOrdem() == null || responsavel.getOrdem() < ordem) {
				responsavel.setOrdem(++ordem);
			}

			if (!flagFound) {
				if (this.obrigacao.getId().getIdObrigacao() != null) {
					responsavel = this.obrigacaoService.saveResponsavel(this.obrigacao, responsavel,
							coreMBean.getUsuario().getId());
				}
				this.obrigacaoResponsaveis.add(responsavel);
			}
		} catch (BusinessException ejbExc) {
			logger.error("BizExc", ejbExc);
			addErrorMessage(null, "Responsável resposta", ejbExc);
		}
	}

	/**
	 * Needs the date permission. A single obligation gets its end date set to its start date and
	 * stored straight away, and an end before the start stops the run. Integrated entries dated
	 * after the end are gathered; if any exist the conflict dialog opens, otherwise the
	 * recalculation runs keeping correspondences.
	 */
	public void recalculate() {
		if (!this.hasPermissaoAlterarData) {
			addFlashMessage("growl", "Obrigação",
					"Você não possui permissão para alterar a data.");
			return;
		}

		if (this.obrigacao == null) {
			return;
		}

		ObrigacaoContratualPK obrigacaoId = obrigacao.getId();

		if (obrigacao.getPeriodicidade().equals(TipoPeriodicidade.UNICA.getCode())) {
			obrigacao.setDatFinalObrigacao(obrigacao.getDatInicioObrigacao());
			this.obrigacaoService.updateDatasInicioFim(obrigacaoId.getIdEmpresa(),
					obrigacaoId.getIdObrigacao(),
					obrigacao.getDatInicioObrigacao(),
					obrigacao.getDatFinalObrigacao(),
					coreMBean.getUsuario().getId());
		}

		if (obrigacao.getDatFinalObrigacao().isBefore(obrigacao.getDatInicioObrigacao())) {
			addErrorMessage("growl", "Obrigação",
					"A data de fim da validade não pode ser inferior a data de inicio da validade. Recalculo de lançamentos não executado.");
			return;
		}

		try {
			List<ObrigacaoLancamento> integrados = this.obrigacaoService.findLancamentosByObrigacao(this.idEmpresa,
					this.idObrigacao,
					List.of(TipoStatusLancamentoObrigacao.INTEGRADO.getCode()));

			lctosIntegradosConflito = integrados.stream()
					.filter(l -> l.getDatObrigacao().isAfter(obrigacao.getDatFinalObrigacao()))
					.collect(Collectors.toList());
		} catch (BusinessException bizExc) {
			// If the lookup fails, the run goes on as if there were no conflicts.
			lctosIntegradosConflito = new ArrayList<>();
		}

		if (!lctosIntegradosConflito.isEmpty()) {
			// Tem obrigações com correspondências, abre modal de conflito
			PrimeFaces.current().executeScript("PF('dlgRecalcularConflito').show()");
			return;
		}

		executeRecalcularInterno(false);
	}

	/**
	 * Dialog choice: close the dialog and recalculate, keeping the correspondences of the
	 * conflicting entries.
	 */
	public void recalculateConfirmarManterCorresp() {
		PrimeFaces.current().executeScript("PF('dlgRecalcularConflito').hide()");
		executeRecalcularInterno(false);
	}

	/**
	 * Dialog choice: close the dialog, delete the conflicting entries' correspondences, then
	 * recalculate.
	 */
	public void recalculateConfirmarExcluirCorresp() {
		PrimeFaces.current().executeScript("PF('dlgRecalcularConflito').hide()");
		executeRecalcularInterno(true);
	}

	/**
	 * Stores the joined months first, because the service recalculates from the obligation as it
	 * is in memory. When asked, it removes each conflicting entry's correspondence through
	 * CorrespondenciaService, then recalculates and reloads the entries.
	 */
	private void executeRecalcularInterno(boolean excluirCorrespondencias) {
		try {
			obrigacao.setMesesUtilizar(null);

			if (mesesSelecao != null) {
				StringBuilder mesTxt = new StringBuilder();
				for (String mes : mesesSelecao) {
					if (mesTxt.length() > 0) {
						mesTxt.append(";");
					}
					mesTxt.append(mes);
				}
				obrigacao.setMesesUtilizar(mesTxt.toString());
			}

			Integer idUsuario = this.coreMBean.getUsuario().getId();

			if (excluirCorrespondencias && lctosIntegradosConflito != null) {
				Empresa empresa = this.coreService.getEmpresaById(this.idEmpresa);
				String resourcePath = this.coreService.getRepoPath(this.idEmpresa);
				for (ObrigacaoLancamento lcto : lctosIntegradosConflito) {
					this.correspondenciaService.removeCorrespondencia(
							lcto.getIdCorrespondencia(), this.idEmpresa,
							resourcePath, empresa.getSigla(), idUsuario, getIPExterno());
				}
			}

			this.obrigacaoService.executeRecalcular(this.obrigacao, idUsuario);
			fillLancamentos();
			addFlashMessage("growl", "Lançamentos", "Cálculo das obrigações realizado com sucesso.");
		} catch (BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			addFlashErrorMessage("growl", "Recalculando", bizExc.getMessage());
		}
	}

	/**
	 * Flags the dialog as a cancellation and clears any earlier reason.
	 */
	public void prepareCancelarObrigacao() {
		logger.debug("prepareCancelarObrigacao...");
		this.flagCancelarEncerrar = 1;
		this.motivoEncerrarObrigacao = null;
	}

	/**
	 * Flags the dialog as a closure and clears any earlier reason.
	 */
	public void prepareEncerrarObrigacao() {
		logger.debug("prepareEncerrarObrigacao...");
		this.flagCancelarEncerrar = 2;
		this.motivoEncerrarObrigacao = null;
	}

	/**
	 * Cancels the obligation through the service with the typed reason and the current user.
	 */
	public void cancelarObrigacao() {
		logger.debug("cancelarObrigacao...");

		try {
			this.obrigacaoService.cancelarObrigacao(this.obrigacao.getId().getIdEmpresa(),
					this.obrigacao.getId().getIdObrigacao(),
					this.motivoEncerrarObrigacao, this.coreMBean.getUsuario().getId());

			addFlashMessage("growl", "Cancelar", "Obrigação contratual cancelada com sucesso.");
		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Erro excluindo", bizExc);
		}
	}

	/**
	 * Closes the obligation through the service with the typed reason and the current user.
	 */
	public void encerrarObrigacao() {
		logger.debug("encerrarObrigacao...");

		try {
			this.obrigacaoService.encerrarObrigacao(this.obrigacao.getId().getIdEmpresa(),
					this.obrigacao.getId().getIdObrigacao(),
					this.motivoEncerrarObrigacao, this.coreMBean.getUsuario().getId());

			addFlashMessage("growl", "Encerrada", "Obrigação contratual encerrada com sucesso.");
		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Erro excluindo", bizExc);
		}
	}

	/**
	 * Buffers an upload for a new obligation. The bytes are copied into memory because
	 * try-with-resources closes the upload stream here, yet save() reads the file later; the file
	 * is also added to uploadFiles so the list and its indexes stay parallel.
	 */
	public void handleUploadObrigacaoNew(FileUploadEvent event) {
		String fileName = event.getFile().getFileName();
		logger.debug("Executando Upload anexo(s)... ({})", fileName);

		if (uploadFilesInfoList == null) {
			uploadFilesInfoList = new ArrayList<>();
		}

		if (uploadFiles == null) {
			uploadFiles = new UploadedFiles();
		}

		List<UploadedFile> filesTmp = uploadFiles.getFiles();

		if (filesTmp == null) {
			filesTmp = new ArrayList<>();
		}

		try (InputStream istream = event.getFile().getInputStream()) {
			UploadedFile file = event.getFile();
			UploadedFileInfo fileInfo = new UploadedFileInfo(
					file.getFileName(),
					file.getContentType(),
					file.getSize(),
					new ByteArrayInputStream(istream.readAllBytes()));

			uploadFilesInfoList.add(fileInfo);
			filesTmp.add(event.getFile());
			uploadFiles = new UploadedFiles(filesTmp);
		} catch (IOException ioExce) {
			addErrorMessage("growl", "Upload", String.format("Erro ao incluir arquivo: '%s'", event.getFile().getFileName()));
			return;
		}

		addInfoMessage("growl", "Upload", String.format("Arquivo '%s' incluído.", fileName));
	}

	/**
	 * True only when the "OBR" configuration lists the field among its shown fields, ignoring
	 * case; with no configuration every field is hidden.
	 */
	public Boolean showField(String nomeCampo) {
		if (nomeCampo == null || nomeCampo.isEmpty()) {
			return false;
		}

		String classe = "OBR";
		boolean colFound = false;

		if (configTelaMap != null) {
			ConfiguracaoInterfaceVO configTela = configTelaMap.get(classe);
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

	/**
	 * True only when the "OBR" configuration lists the field among its disabled fields, ignoring
	 * case; with no configuration nothing is disabled.
	 */
	public Boolean isDisabled(String fieldName) {
		if (fieldName == null || fieldName.isEmpty()) {
			return false;
		}

		String classe = "OBR";
		boolean colFound = false;

		if (configTelaMap != null) {
			ConfiguracaoInterfaceVO configTela = configTelaMap.get(classe);
			if (configTela != null && configTela.getDisableFields() != null) {
				for (String disableField : configTela.getDisableFields()) {
					if (disableField.equalsIgnoreCase(fieldName)) {
						colFound = true;
						break;
					}
				}
			}
		}
		return colFound;
	}

	/**
	 * Returns null when there are no preferences at all. Otherwise a rename from the "OBR"
	 * configuration wins over the dictionary label, and within each source the last match wins.
	 * With neither, the field name itself comes back, e.g. "prazo" with no match returns "prazo".
	 */
	public String getFieldLabel(String fieldName) {
		if (fieldName == null || fieldName.isEmpty()) {
			return null;
		}

		if (preferencias == null || preferencias.isEmpty()) {
			return null;
		}
		String label = null;

		for (DicionarioPropertyVO itemDic : preferencias) {
			if (itemDic.getName().equalsIgnoreCase(fieldName)) {
				label = itemDic.getLabel();
			}
		}

		String classe = "OBR";

		if (configTelaMap != null) {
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
	 * Uses the obligation's company when obrigacao already carries one, else this.idEmpresa, and
	 * copies the field dictionary into both preferencias and the selPrefs array.
	 */
	private void createColumnsConfigCorresp() {
		logger.debug("Criando colunas de configuração...");

		Map<String, DicionarioPropertyVO> usrPref;
		if (obrigacao == null || obrigacao.getId().getIdEmpresa() == null) {
			usrPref = coreService.findConfiguracaoCampos(this.idEmpresa, TipoModulo.OBRIGACOES);
		} else {
			usrPref = coreService.findConfiguracaoCampos(obrigacao.getId().getIdEmpresa(), TipoModulo.OBRIGACOES);
		}

		preferencias = new ArrayList<>();

		if (usrPref != null) { // Quer dizer que já existe preferência...
			for (DicionarioPropertyVO prefIte : usrPref.values()) {
				preferencias.add(prefIte);
			}
		}
		selPrefs = new DicionarioPropertyVO[preferencias.size()];
		preferencias.toArray(selPrefs);
	}

	/**
	 * Loads the interface settings of the obligations module for the "obrigacaoContratual" page of
	 * the current company.
	 */
	private void createConfigInterface() {
		String pageName = "obrigacaoContratual";

		this.configTelaMap = this.coreService.findConfiguracaoInterfaceByFluxo(TipoModulo.OBRIGACOES, this.idEmpresa,
				pageName);
	}

	/**
	 * A column is shown when it is in the field dictionary and not in the "OBR" ignore list, both
	 * compared ignoring case.
	 */
	public Boolean hasColumn(String coluna) {
		if (coluna == null || coluna.isEmpty()) {
			return false;
		}
		boolean colFound = false;
		if (preferencias != null && !preferencias.isEmpty()) {
			for (DicionarioPropertyVO itemDic : preferencias) {
				if (itemDic.getName().equalsIgnoreCase(coluna)) {
					colFound = true;
					break;
				}
			}
		}

		if (colFound) {
			String classe = "OBR";
			if (this.configTelaMap != null) {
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
		}
		return colFound;
	}

	/**
	 * Creates an extra one-off entry for a saved obligation and reloads the entries with the
	 * current filter.
	 */
	public void gerarEventual() {
		if (this.obrigacao == null) {
			return;
		}

		try {
			Integer idUsuario = this.coreMBean.getUsuario().getId();
			Integer idEmpresa = this.obrigacao.getId().getIdEmpresa();
			Integer idObrigacao = this.obrigacao.getId().getIdObrigacao();

			this.obrigacaoService.createObrigacaoEventual(idEmpresa, idObrigacao, idUsuario);
			this.fillLancamentos();

			addFlashMessage("growl", "Lançamentos", "Obrigação Eventual criada com sucesso.");
		} catch (BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			addErrorMessage(null, "gerarEventual", bizExc);
		}
	}

	/**
	 * Refreshes the existing row labels, then appends an empty item row.
	 */
	public void addItem() {
		refreshItensContratuaisKvPair();
		itensContratuais.add(new ObrigacaoItem());
	}

	public void addNewItem() {
		refreshItensContratuaisKvPair();
		itensContratuais.add(new ObrigacaoItem());
	}

	/**
	 * Removes the row at indexItem. The cast makes List.remove(int) remove by position; without it
	 * the Integer would match remove(Object). A row already saved is also deleted through the DAO
	 * and logged in history.
	 */
	public void removeItem() {
		ObrigacaoItem item = itensContratuais.get(indexItem);
		itensContratuais.remove((int) indexItem);
		refreshItensContratuaisKvPair();

		if (item.getId().getIdObrigacao() != null) {
			this.obrigacaoItemDao.delete(item);
			this.obrigacaoService.criarHistorico(
					item.getId().getIdEmpresa(),
					item.getId().getIdObrigacao(),
					null,
					"Item Contratual - Removido",
					coreMBean.getUsuario().getId());
		}
	}

	/**
	 * Drops a row by identity and refreshes labels; nothing is deleted from storage.
	 */
	public void removeNewItem(ObrigacaoItem item) {
		itensContratuais.remove(item);
		refreshItensContratuaisKvPair();
	}

	/**
	 * For rows of type "C" or "I" whose LOV has a non-empty key, swaps in the cached pair with the
	 * same id. For example, key "42" with a short label becomes the cached (42, "X - Desc"). Rows
	 * with no match keep their current pair.
	 */
	private void refreshItensContratuaisKvPair() {
		List<KeyValue> keys = inUseItensContratuaisCache
				.stream()
				.filter(key -> key != null && !key.getKey().toString().isEmpty())
				.toList();

		for (ObrigacaoItem itemContrato : itensContratuais) {
			if (itemContrato.getTipoDemanda() == null) {
				continue;
			}
			if (!itemContrato.getTipoDemanda().equals("C") && !itemContrato.getTipoDemanda().equals("I")) {
				continue;
			}
			KeyValue currentItem = itemContrato.getLovItemContrato();
			if (currentItem == null || currentItem.getKey() == null || currentItem.getKey().toString().isEmpty()) {
				continue;
			}

			KeyValue completeKeyValue = keys
					.stream()
					.filter(key -> key != null &&
							(int)key.getKey() == Integer.parseInt(currentItem.getKey().toString()))
					.findFirst()
					.orElse(null);

			if (completeKeyValue == null) {
				continue;
			}
			itemContrato.setLovItemContrato(completeKeyValue);
		}
	}

	/**
	 * Drops an upload at the given position from both buffers; an index past the end is ignored.
	 */
	public void removeAnexo(int index) {
		if (this.uploadFiles == null || this.uploadFiles.getFiles() == null) {
			return;
		}
		if (index >= this.uploadFiles.getFiles().size()) {
			return;
		}
		this.uploadFiles.getFiles().remove(index);
		if (this.uploadFilesInfoList != null && index < this.uploadFilesInfoList.size()) {
			this.uploadFilesInfoList.remove(index);
		}
	}

	/**
	 * Works on the row at indexItem: loads the contract item chosen in its LOV, adds its full pair
	 * to the cache and refreshes the row labels.
	 */
	public void handlePerItemSelection(Integer index) {
		ObrigacaoItem itemContratual = itensContratuais.get(indexItem);
		if (itemContratual.getLovItemContrato() != null && itemContratual.getLovItemContrato().getKey() != null) {
			int selectedEstruturaPerId = Integer.parseInt(itemContratual.getLovItemContrato().getKey().toString());
			EstruturaPer selectedEstruturaPer = cadastroService.getEstruturaPerById(this.idEmpresa, selectedEstruturaPerId);
			itemContratual.setItemContrato(selectedEstruturaPer);

			inUseItensContratuaisCache.add(kvFromEstruturaPer(selectedEstruturaPer));
		}

		refreshItensContratuaisKvPair();
	}

	/**
	 * Returns "" rather than null for a row with no type, so callers comparing with "I" never hit
	 * a null.
	 */
	public String getCurrentSelectedItemTipo() {
		if (itensContratuais.get(indexItem).getTipoDemanda() != null) {
			return itensContratuais.get(indexItem).getTipoDemanda();
		}
		return "";
	}

	/**
	 * Orders responsibles by their order value; when either side or its order is null, the two
	 * compare as equal.
	 */
	private final class OrdemParametroComparator implements Comparator<ObrigacaoResponsavel> {
		@Override
		public int compare(ObrigacaoResponsavel obj, ObrigacaoResponsavel other) {
			if (obj == null || obj.getOrdem() == null) {
				return 0;
			}
			if (other == null || other.getOrdem() == null) {
				return 0;
			}
			return obj.getOrdem().compareTo(other.getOrdem());
		}
	}
}
