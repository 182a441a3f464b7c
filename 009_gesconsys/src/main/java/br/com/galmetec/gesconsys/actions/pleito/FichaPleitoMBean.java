/*
 * Drives the detail page of a pleito from a JSF view-scoped Spring bean. initView checks the
 * company and the user's permissions, then loads the lookup lists. For an existing pleito it also
 * loads revisions, characteristics, histories, roads, files and studies. Most actions come in
 * pairs: a prepare, view or edit call sets a selection field (historico, historicoVO,
 * selecaoCaracteristica, pleitoArquivo, pleitoEstudo), and the add, update or remove call that
 * follows reads it and persists through PleitoService, GedService or CorrespondenciaService.
 * fillCaracteristicas and fillHistoricoPleito rebuild table rows and totals, reading idRevisao,
 * visaoBasica and empresaFicha set earlier.
 */
package br.com.galmetec.gesconsys.actions.pleito;

import br.com.galmetec.gesconsys.actions.core.BaseMBean;
import br.com.galmetec.gesconsys.actions.core.CoreMBean;
import br.com.galmetec.gesconsys.beans.core.DicionarioPropertyVO;
import br.com.galmetec.gesconsys.beans.core.IndiceReajuste;
import br.com.galmetec.gesconsys.beans.core.KeyValue;
import br.com.galmetec.gesconsys.beans.core.mail.Email;
import br.com.galmetec.gesconsys.beans.correspondencia.Correspondencia;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaAnexo;
import br.com.galmetec.gesconsys.beans.ged.Anexo;
import br.com.galmetec.gesconsys.beans.geral.Empresa;
import br.com.galmetec.gesconsys.beans.geral.EmpresaArea;
import br.com.galmetec.gesconsys.beans.geral.EstruturaPer;
import br.com.galmetec.gesconsys.beans.geral.RevisaoTarifaria;
import br.com.galmetec.gesconsys.beans.geral.Rodovia;
import br.com.galmetec.gesconsys.beans.geral.TipoFluxoCaixa;
import br.com.galmetec.gesconsys.beans.pleito.CaracteristicaCronograma;
import br.com.galmetec.gesconsys.beans.pleito.CaracteristicaPleito;
import br.com.galmetec.gesconsys.beans.pleito.CaracteristicaRevisaoVO;
import br.com.galmetec.gesconsys.beans.pleito.FaixaValor;
import br.com.galmetec.gesconsys.beans.pleito.GrupoTrabalho;
import br.com.galmetec.gesconsys.beans.pleito.HistoricoPleito;
import br.com.galmetec.gesconsys.beans.pleito.HistoricoPleitoVO;
import br.com.galmetec.gesconsys.beans.pleito.NivelAgencia;
import br.com.galmetec.gesconsys.beans.pleito.Pleito;
import br.com.galmetec.gesconsys.beans.pleito.PleitoArquivo;
import br.com.galmetec.gesconsys.beans.pleito.PleitoBridge;
import br.com.galmetec.gesconsys.beans.pleito.PleitoEstudo;
import br.com.galmetec.gesconsys.beans.pleito.PleitoEstudoAnexo;
import br.com.galmetec.gesconsys.beans.pleito.PleitoStatus;
import br.com.galmetec.gesconsys.beans.pleito.PleitoStatusExecucao;
import br.com.galmetec.gesconsys.beans.pleito.PleitoTipoDesequilibrio;
import br.com.galmetec.gesconsys.beans.pleito.PleitoValorAprovado;
import br.com.galmetec.gesconsys.beans.pleito.PossibilidadeExito;
import br.com.galmetec.gesconsys.beans.pleito.PrioridadePleito;
import br.com.galmetec.gesconsys.beans.pleito.ResumoCaracteristicaVO;
import br.com.galmetec.gesconsys.beans.pleito.RevisaoPleito;
import br.com.galmetec.gesconsys.beans.pleito.StatusAgencia;
import br.com.galmetec.gesconsys.beans.pleito.TipoCaracteristica;
import br.com.galmetec.gesconsys.beans.pleito.TipoCaracteristicaPleito;
import br.com.galmetec.gesconsys.beans.pleito.TipoPleito;
import br.com.galmetec.gesconsys.beans.seguranca.Usuario;
import br.com.galmetec.gesconsys.business.CoreService;
import br.com.galmetec.gesconsys.business.services.CadastroService;
import br.com.galmetec.gesconsys.business.services.CorrespondenciaService;
import br.com.galmetec.gesconsys.business.services.PleitoService;
import br.com.galmetec.gesconsys.business.services.SegurancaService;
import br.com.galmetec.gesconsys.ged.business.GedService;
import br.com.galmetec.gesconsys.utils.io.SelecaoAnexos;
import jakarta.faces.view.ViewScoped;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;
import org.primefaces.model.StreamedContent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import br.com.galmetec.gesconsys.beans.pleito.PleitoRodovia;
import br.com.galmetec.gesconsys.beans.pleito.TipoPossibilidadeExito;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioEmpresa;
import br.com.galmetec.gesconsys.exceptions.BusinessException;
import jakarta.annotation.PostConstruct;
import jakarta.faces.context.ExternalContext;
import jakarta.servlet.http.HttpServletRequest;
import java.io.IOException;
import java.util.ArrayList;
import br.com.galmetec.gesconsys.beans.core.TipoRevisao;
import br.com.galmetec.gesconsys.beans.pleito.CaracteristicaPleitoBase;
import br.com.galmetec.gesconsys.beans.pleito.FichaPleito;
import br.com.galmetec.gesconsys.beans.pleito.TipoAcaoPleito;
import br.com.galmetec.gesconsys.beans.pleito.TipoHistorico;
import java.util.Calendar;
import java.util.Date;
import org.apache.commons.lang3.time.DateUtils;
import java.util.HashMap;
import java.util.Map;
import br.com.galmetec.gesconsys.beans.core.TipoModulo;
import br.com.galmetec.gesconsys.utils.io.UploadedFileInfo;
import java.io.InputStream;
import java.time.LocalDateTime;
import org.apache.commons.io.FilenameUtils;
import org.primefaces.event.FileUploadEvent;
import org.primefaces.model.file.UploadedFile;
import br.com.galmetec.gesconsys.beans.pleito.TipoStatusCaracteristicaPleito;
import jakarta.faces.context.FacesContext;
import java.util.LinkedHashMap;
import br.com.galmetec.gesconsys.beans.core.TipoRefCode;
import br.com.galmetec.gesconsys.faces.models.ExclusaoLote;
import jakarta.faces.event.ActionEvent;
import java.math.RoundingMode;
import java.util.Collections;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaPleitoVO;
import br.com.galmetec.gesconsys.beans.correspondencia.TipoAnexoCorrespondencia;
import java.time.LocalDate;
import java.util.Comparator;
import org.primefaces.model.DefaultStreamedContent;

@Component("fichaPleitoMBean")
@ViewScoped
public class FichaPleitoMBean extends BaseMBean implements Serializable {

	private Logger logger = LoggerFactory.getLogger(FichaPleitoMBean.class);

	private static final long serialVersionUID = -7302221314008713094L;

	/**
	 * The pleito being shown or edited. Its composite id supplies the company and pleito keys to
	 * almost every service call. initView replaces it with a blank Pleito bound to idEmpresa when
	 * idPleito is null.
	 */
	private Pleito pleito;
	
	@Autowired
	private CoreService coreService;

	@Autowired
	private CadastroService cadastroService;

	@Autowired
	private GedService gedService;

	@Autowired
	private SegurancaService segurancaService;

	@Autowired
	private PleitoService pleitoService;

	@Autowired
	private CorrespondenciaService correspondenciaService;

	@Autowired
	private CoreMBean coreMBean;

	/**
	 * Null makes initView prepare a new pleito; otherwise it selects which pleito is loaded.
	 * removeArquivo and the file exclusion helpers reload the file list with this field and
	 * idEmpresa, not with the pleito's own id.
	 */
	private Integer idPleito;

	/**
	 * Company whose data is shown. initView defaults it to the user's current company, and
	 * redirects to the main page when it is not one of the user's companies.
	 */
	private Integer idEmpresa;
	private List<Empresa> empresas;

	/**
	 * Loaded by handleSelectEmpresa. Supplies the sigla used in mail text, anosConcessao used to
	 * size yearly schedules, and the company's readjustment index used as a default for
	 * characteristics.
	 */
	private Empresa empresaFicha;

	/**
	 * All revisions of the pleito as returned by findRevisoesPleito. initRevisoes splits them into
	 * revisoesAprovadas and revisoesOrcadas by their tipoRevisao code.
	 */
	private List<RevisaoPleito> revisoes;

	private List<RevisaoPleito> revisoesAprovadas;

	private List<RevisaoPleito> revisoesOrcadas;

	/**
	 * Revision whose characteristics fillCaracteristicas loads. initRevisoes sets it to the first
	 * listed revision in full view and to 1 in basic view; handleSelectRevisao reloads the table
	 * when the page changes it.
	 */
	private Integer idRevisao;

	/**
	 * CaracteristicaPleito entities of the pleito. For a pleito not yet saved, addCaracteristica
	 * keeps new characteristics only here until save passes the list to savePleito.
	 */
	private List<CaracteristicaPleito> caracteristicas;

	/**
	 * Rows of the characteristics table, rebuilt by fillCaracteristicas.
	 * updateTipoStatusCaracteristica reads a row by the position sent in the request's idx
	 * parameter, so row order matters.
	 */
	private List<CaracteristicaRevisaoVO> caracteristicasVO;

	/**
	 * Characteristics of the pleito's current revision, loaded by prepareAddRevisao. Position i
	 * lines up with orcamentoAtual[i] and aprovadoAtual[i] when addRevisao builds the revision
	 * items.
	 */
	private List<CaracteristicaPleito> caracteristicasRevisao;

	/**
	 * Row picked by editVisao or editCaracteristica and edited in the dialog.
	 * updateCaracteristica, removeCaracteristica, the PER item savers and the characteristic
	 * attachment methods all read it.
	 */
	private CaracteristicaRevisaoVO selecaoCaracteristica;

	private ResumoCaracteristicaVO selecaoResumo;

	/**
	 * Summary rows per characteristic-type resumo and status pair, built by fillCaracteristicas in
	 * the LinkedHashMap's insertion order.
	 */
	private List<ResumoCaracteristicaVO> resumoCaracteristica;

	/**
	 * Stored HistoricoPleito entities. addHistorico appends new entries, and save sends the whole
	 * list to the service together with the pleito.
	 */
	private List<HistoricoPleito> historicos;

	private List<PleitoArquivo> arquivos;

	/**
	 * Checkbox selection over the arquivos table, keyed by each row's Anexo. Rows are unmarked
	 * after a batch exclusion.
	 */
	private final SelecaoAnexos selecaoArquivos = new SelecaoAnexos();

	/**
	 * Checkbox selection over the study attachment table. prepareEstudoAnexos clears it before a
	 * new study's attachments are loaded.
	 */
	private final SelecaoAnexos selecaoEstudoAnexos = new SelecaoAnexos();

	private List<Rodovia> rodovias;

	private List<TipoPleito> tiposPleitos;

	private List<Pleito> pleitos;

	/**
	 * History entry under edit. prepareHistorico, prepareAnexoHistorico, editHistorico and
	 * reorderHistorico set it; addHistorico, handleUploadHistorico and addArquivoHistorico consume
	 * it.
	 */
	private HistoricoPleito historico;

	private Integer idRodovia;

	private List<NivelAgencia> niveisAgencia;

	private List<PrioridadePleito> prioridades;

	private Integer idUsuario;

	private List<Usuario> usuarios;

	private List<Usuario> usuariosHolding;

	private CaracteristicaPleito caracteristica;

	/**
	 * Budget values typed for each characteristic in the add-revision dialog. A slot left null
	 * keeps the value the characteristic already has.
	 */
	private BigDecimal[] orcamentoAtual;

	/**
	 * Approved values typed for each characteristic in the add-revision dialog, aligned by
	 * position with caracteristicasRevisao. A null slot keeps the existing approved value.
	 */
	private BigDecimal[] aprovadoAtual;

	private RevisaoPleito revisao;
	
	/**
	 * Six summary totals filled by fillCaracteristicas from the summary rows, always reset to
	 * zeros before being summed.
	 */
	private List<BigDecimal> totalResumo;

	/**
	 * Eight column totals of the characteristics table, reset to zeros and summed by
	 * fillCaracteristicas in a fixed position order.
	 */
	private List<BigDecimal> totalCaracteristica;

	/**
	 * Parallel to caracteristicasVO: the type of each row, in the same order, as built by
	 * fillCaracteristicas.
	 */
	private List<String> tiposCaracteristicas;

	/**
	 * Parallel to caracteristicasVO: the status text of each row, in the same order.
	 */
	private List<String> statusCaracteristicas;

	private TipoCaracteristicaPleito tipoCaracteristica;

	/**
	 * Checkbox form of pleito.indPleitoAprovado. initView maps a stored 1 to true and anything
	 * else, including null, to false; save writes 1 or 0 back for existing pleitos.
	 */
	private Boolean indPleitoAprovado;

	/**
	 * True when the logged user is external. It filters the files, revisions and histories
	 * fetched, makes save call savePleitoExterno and redirect to the external page.
	 */
	private Boolean acessoExterno;

	private PleitoArquivo pleitoArquivo;

	private PleitoValorAprovado pleitoValorAprovado;

	private List<PleitoValorAprovado> valoresAprovados;

	/**
	 * Extra data passed to savePleito. initView creates an empty one when the service returns
	 * none, so save always passes an object.
	 */
	private PleitoBridge pleitoBridge;

	/**
	 * Set to true when reorderHistorico is called with a null direction.
	 */
	private Boolean reordenaHist;
	
	/**
	 * Revision type code chosen in the revision and characteristic dialogs. addRevisao and
	 * updateRevisao copy it onto the revision only when it equals the approved or budgeted
	 * TipoRevisao code.
	 */
	private Character indTipoRevisao;
	
	/**
	 * Yearly schedule of the characteristic being added: year 0 plus years 1 to anosConcessao,
	 * each created with value zero.
	 */
	private List<CaracteristicaCronograma> cronogramas;
	
	/**
	 * Total the schedule years must add up to. verifyTotalCronograma compares it with their sum at
	 * two decimals, and addCaracteristica or updateCaracteristica then use it as the budget or
	 * approved value.
	 */
	private BigDecimal totalCronograma;
	
	/**
	 * Tariff revisions of the company, loaded in initView before initRevisoes, which removes those
	 * already referenced by a pleito revision.
	 */
	private List<RevisaoTarifaria> revisoesTarifarias;

	private List<TipoFluxoCaixa> tiposFluxoCaixa;
	
	/**
	 * Search results of handleSearchGruposPer, filtered by filtroGrupoPer; cleared by the prepare
	 * methods before a new search.
	 */
	private List<EstruturaPer> gruposPerSearch;
	
	/**
	 * Item chosen from gruposPerSearch; saveItemPer, saveGruposPer and saveGruposContrato copy its
	 * item text and structure id elsewhere.
	 */
	private EstruturaPer itemPerSelecionado;
	
	private String filtroGrupoPer;

	/**
	 * Loaded only for external users, so the page can show the pleito's type as an object instead
	 * of an id; nivelAgenciaExterno below is loaded the same way.
	 */
	private TipoPleito tipoPleitoExterno;

	private NivelAgencia nivelAgenciaExterno;
	
	private Rodovia rodovia;

	/**
	 * Display rows of the history table: stored entries plus correspondence events, rebuilt and
	 * sorted by date in fillHistoricoPleito.
	 */
	private List<HistoricoPleitoVO> historicosVO;

	/**
	 * Row selected in the history table. The prepare, edit and remove history methods and
	 * removeCorrespondencia require it.
	 */
	private HistoricoPleitoVO historicoVO;

	private List<Correspondencia> correspondencias;

	private Correspondencia correspondencia;

	private CorrespondenciaAnexo correspondenciaAnexo;

	private Email email;
	
	/**
	 * Areas offered as interested area; handleSelectAreaInteressada looks the pleito's area up in
	 * this list.
	 */
	private List<EmpresaArea> areasInteressadas;
	
	/**
	 * Areas offered as responsible areas; getSelectedAreasSigla reads siglas from this list.
	 */
	private List<EmpresaArea> areasResponsaveis;
	
	private List<StatusAgencia> statusAgencias;
	
	private List<PossibilidadeExito> possibilidadesAdm;
	
	private List<PossibilidadeExito> possibilidadesJur;
	
	private List<PossibilidadeExito> complexidades;
	
	private List<PossibilidadeExito> disponibilidades;
	
	private List<PleitoTipoDesequilibrio> tipoDesequilibio;
	
	private List<PleitoStatus> statusPleito;
	
	private List<PleitoStatusExecucao> statusExecucao;
	
	private List<DicionarioPropertyVO> preferencias;
	
	private List<Usuario> responsaveisAreaInteressada;
	
	private List<Usuario> responsaveisAreaResponsavel;
	
	/**
	 * Ids of the responsible areas. They are stored in pleito.nroAreaResponsavel as a string of
	 * ids followed by ';' and split back by initView.
	 */
	private List<Integer> selectedAreas;
	
	/**
	 * Ids of the roads linked to the pleito. save deletes stored PleitoRodovia rows missing from
	 * this list and saves one row per id.
	 */
	private List<Integer> selectedRodovias;
	
	private List<TipoCaracteristica> caracteristicasTipo;
	
	private String filtroCorrespondencias;

	/**
	 * Key and subject of the correspondence last linked by saveCorrespondencia.
	 */
	private KeyValue lovCorrespondencia;

	private List<PleitoEstudo> pleitoEstudos;
	
	private PleitoEstudo pleitoEstudo;

	/**
	 * True when the company's PLEITO_TIPO_VISAO reference value is "B". Set in
	 * handleSelectEmpresa; it changes which values fillCaracteristicas reads, how idRevisao is
	 * chosen and which edit page save redirects to.
	 */
	private Boolean visaoBasica;
	
	private List<PleitoEstudoAnexo> pleitoEstudoAnexos;

	private PleitoEstudoAnexo pleitoEstudoAnexo;

	private StreamedContent streamedContent;

	private List<GrupoTrabalho> gruposTrabalho;
	
	private List<FaixaValor> faixasValores;

	/**
	 * Readjustment indices whose tipoUso text contains "REE", offered in the characteristic
	 * dialogs; prepareCaracteristica and editVisao rebuild it.
	 */
	private List<IndiceReajuste> indiceReajuste;

	/**
	 * Attachment of the selected characteristic. prepareArquivoCarac creates it with the pleito's
	 * company, editVisao loads the stored one, and removeAnexoCaracteristica deletes it.
	 */
	private Anexo anexoCaracteristica;

	/**
	 * List form of the characteristic's attachment for the page. handleUploadArquivoCarac appends
	 * each uploaded file to it.
	 */
	private List<Anexo> anexosCaracteristica;

	public Pleito getPleito() {
		return pleito;
	}

	public void setPleito(Pleito pleito) {
		this.pleito = pleito;
	}

	public Integer getIdPleito() {
		return idPleito;
	}

	public void setIdPleito(Integer idPleito) {
		this.idPleito = idPleito;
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

	public Empresa getEmpresaFicha() {
		return empresaFicha;
	}

	public Integer getIdRodovia() {
		return idRodovia;
	}

	public void setIdRodovia(Integer idRodovia) {
		this.idRodovia = idRodovia;
	}

	public List<RevisaoPleito> getRevisoes() {
		return revisoes;
	}

	public void setRevisoes(List<RevisaoPleito> revisoes) {
		this.revisoes = revisoes;
	}

	public List<RevisaoPleito> getRevisoesAprovadas() {
		return revisoesAprovadas;
	}

	public void setRevisoesAprovadas(List<RevisaoPleito> revisoesAprovadas) {
		this.revisoesAprovadas = revisoesAprovadas;
	}

	public List<RevisaoPleito> getRevisoesOrcadas() {
		return revisoesOrcadas;
	}

	public void setRevisoesOrcadas(List<RevisaoPleito> revisoesOrcadas) {
		this.revisoesOrcadas = revisoesOrcadas;
	}

	public Integer getIdRevisao() {
		return idRevisao;
	}

	public void setIdRevisao(Integer idRevisao) {
		this.idRevisao = idRevisao;
	}

	public List<CaracteristicaRevisaoVO> getCaracteristicasVO() {
		return caracteristicasVO;
	}

	public void setCaracteristicasVO(List<CaracteristicaRevisaoVO> caracteristicasVO) {
		this.caracteristicasVO = caracteristicasVO;
	}

	public List<CaracteristicaPleito> getCaracteristicasRevisao() {
		return caracteristicasRevisao;
	}

	public CaracteristicaRevisaoVO getSelecaoCaracteristica() {
		return selecaoCaracteristica;
	}

	public void setSelecaoCaracteristica(CaracteristicaRevisaoVO selecaoCaracteristica) {
		this.selecaoCaracteristica = selecaoCaracteristica;
	}

	public ResumoCaracteristicaVO getSelecaoResumo() {
		return selecaoResumo;
	}

	public void setSelecaoResumo(ResumoCaracteristicaVO selecaoResumo) {
		this.selecaoResumo = selecaoResumo;
	}

	public List<ResumoCaracteristicaVO> getResumoCaracteristica() {
		return resumoCaracteristica;
	}

	public void setResumoCaracteristica(List<ResumoCaracteristicaVO> resumoCaracteristica) {
		this.resumoCaracteristica = resumoCaracteristica;
	}

	public List<HistoricoPleito> getHistoricos() {
		return historicos;
	}

	public void setHistorico(List<HistoricoPleito> historicos) {
		this.historicos = historicos;
	}

	public List<PleitoArquivo> getArquivos() {
		return arquivos;
	}

	public SelecaoAnexos getSelecaoArquivos() {
		return selecaoArquivos;
	}

	public SelecaoAnexos getSelecaoEstudoAnexos() {
		return selecaoEstudoAnexos;
	}

	/**
	 * Delegates to SelecaoAnexos.baixaveis with each file row's Anexo as the extractor; the study
	 * variant below does the same for pleitoEstudoAnexos.
	 */
	public List<Anexo> getArquivosDownload() {
		return SelecaoAnexos.baixaveis(arquivos, PleitoArquivo::getAnexo);
	}

	public List<Anexo> getEstudoAnexosDownload() {
		return SelecaoAnexos.baixaveis(pleitoEstudoAnexos, PleitoEstudoAnexo::getAnexo);
	}

	public void setArquivos(List<PleitoArquivo> arquivos) {
		this.arquivos = arquivos;
	}

	public List<Rodovia> getRodovias() {
		return rodovias;
	}

	public void setRodovias(List<Rodovia> rodovias) {
		this.rodovias = rodovias;
	}

	public List<TipoPleito> getTiposPleitos() {
		return tiposPleitos;
	}

	public void setTiposPleitos(List<TipoPleito> tiposPleitos) {
		this.tiposPleitos = tiposPleitos;
	}

	public List<Pleito> getPleitos() {
		return pleitos;
	}

	public void setPleitos(List<Pleito> pleitos) {
		this.pleitos = pleitos;
	}

	public HistoricoPleito getHistorico() {
		return historico;
	}

	public void setHistorico(HistoricoPleito historico) {
		this.historico = historico;
	}

	public List<NivelAgencia> getNiveisAgencia() {
		return niveisAgencia;
	}

	public void setNiveisAgencia(List<NivelAgencia> niveisAgencia) {
		this.niveisAgencia = niveisAgencia;
	}

	public List<PrioridadePleito> getPrioridades() {
		return prioridades;
	}

	public void setPrioridades(List<PrioridadePleito> prioridades) {
		this.prioridades = prioridades;
	}

	public Integer getIdUsuario() {
		return idUsuario;
	}

	public void setIdUsuario(Integer idUsuario) {
		this.idUsuario = idUsuario;
	}

	public List<Usuario> getUsuarios() {
		return usuarios;
	}

	public List<Usuario> getUsuariosHolding() {
		return usuariosHolding;
	}

	public CaracteristicaPleito getCaracteristica() {
		return caracteristica;
	}

	public void setCaracteristica(CaracteristicaPleito caracteristica) {
		this.caracteristica = caracteristica;
	}

	public BigDecimal[] getOrcamentoAtual() {
		return orcamentoAtual;
	}

	public void setOrcamentoAtual(BigDecimal[] orcamentoAtual) {
		this.orcamentoAtual = orcamentoAtual;
	}

	public BigDecimal[] getAprovadoAtual() {
		return aprovadoAtual;
	}

	public void setAprovadoAtual(BigDecimal[] aprovadoAtual) {
		this.aprovadoAtual = aprovadoAtual;
	}

	public RevisaoPleito getRevisao() {
		return revisao;
	}

	public void setRevisao(RevisaoPleito revisao) {
		this.revisao = revisao;
	}

	public List<BigDecimal> getTotalResumo() {
		return totalResumo;
	}

	public void setTotalResumo(List<BigDecimal> totalResumo) {
		this.totalResumo = totalResumo;
	}

	public List<BigDecimal> getTotalCaracteristica() {
		return totalCaracteristica;
	}

	public void setTotalCaracteristica(List<BigDecimal> totalCaracteristica) {
		this.totalCaracteristica = totalCaracteristica;
	}

	public List<String> getTiposCaracteristicas() {
		return tiposCaracteristicas;
	}

	public void setTiposCaracteristicas(List<String> tiposCaracteristicas) {
		this.tiposCaracteristicas = tiposCaracteristicas;
	}

	public List<String> getStatusCaracteristicas() {
		return statusCaracteristicas;
	}

	public void setStatusCaracteristicas(List<String> statusCaracteristicas) {
		this.statusCaracteristicas = statusCaracteristicas;
	}

	public TipoCaracteristicaPleito getTipoCaracteristica() {
		return tipoCaracteristica;
	}

	public void setTipoCaracteristica(TipoCaracteristicaPleito tipoCaracteristica) {
		this.tipoCaracteristica = tipoCaracteristica;
	}

	public Boolean getIndPleitoAprovado() {
		return indPleitoAprovado;
	}

	public void setIndPleitoAprovado(Boolean indPleitoAprovado) {
		this.indPleitoAprovado = indPleitoAprovado;
	}

	public Boolean getAcessoExterno() {
		return acessoExterno;
	}

	public void setAcessoExterno(Boolean acessoExterno) {
		this.acessoExterno = acessoExterno;
	}

	public PleitoArquivo getPleitoArquivo() {
		return pleitoArquivo;
	}

	public void setPleitoArquivo(PleitoArquivo pleitoArquivo) {
		this.pleitoArquivo = pleitoArquivo;
	}

	public PleitoValorAprovado getPleitoValorAprovado() {
		return pleitoValorAprovado;
	}

	public void setPleitoValorAprovado(PleitoValorAprovado pleitoValorAprovado) {
		this.pleitoValorAprovado = pleitoValorAprovado;
	}

	public List<PleitoValorAprovado> getValoresAprovados() {
		return valoresAprovados;
	}

	public void setValoresAprovados(List<PleitoValorAprovado> valoresAprovados) {
		this.valoresAprovados = valoresAprovados;
	}

	public PleitoBridge getPleitoBridge() {
		return pleitoBridge;
	}

	public void setPleitoBridge(PleitoBridge pleitoBridge) {
		this.pleitoBridge = pleitoBridge;
	}

	public Boolean getReordenaHist() {
		return reordenaHist;
	}

	public void setReordenaHist(Boolean reordenaHist) {
		this.reordenaHist = reordenaHist;
	}

	public Character getIndTipoRevisao() {
		return indTipoRevisao;
	}

	public void setIndTipoRevisao(Character indTipoRevisao) {
		this.indTipoRevisao = indTipoRevisao;
	}

	/**
	 * String form of the revision type code for the view; null when no type is chosen.
	 */
	public String getIndTipoRevisaoDesc() {
		if (this.indTipoRevisao != null) {
			return indTipoRevisao.toString();
		}
		return null;
	}

	public List<CaracteristicaCronograma> getCronogramas() {
		return cronogramas;
	}

	public void setCronogramas(List<CaracteristicaCronograma> cronogramas) {
		this.cronogramas = cronogramas;
	}

	public BigDecimal getTotalCronograma() {
		return totalCronograma;
	}

	public void setTotalCronograma(BigDecimal totalCronograma) {
		this.totalCronograma = totalCronograma;
	}

	public List<RevisaoTarifaria> getRevisoesTarifarias() {
		return revisoesTarifarias;
	}

	public List<TipoFluxoCaixa> getTiposFluxoCaixa() {
		return tiposFluxoCaixa;
	}
	
	public List<EstruturaPer> getGruposPerSearch() {
		return gruposPerSearch;
	}

	public void setGruposPerSearch(List<EstruturaPer> gruposPerSearch) {
		this.gruposPerSearch = gruposPerSearch;
	}

	public EstruturaPer getItemPerSelecionado() {
		return itemPerSelecionado;
	}

	public void setItemPerSelecionado(EstruturaPer itemPerSelecionado) {
		this.itemPerSelecionado = itemPerSelecionado;
	}
	
	public String getFiltroGrupoPer() {
		return filtroGrupoPer;
	}
	
	public void setFiltroGrupoPer(String filtroGrupoPer) {
		this.filtroGrupoPer = filtroGrupoPer;
	}

	public TipoPleito getTipoPleitoExterno() {
		return tipoPleitoExterno;
	}

	public void setTipoPleitoExterno(TipoPleito tipoPleitoExterno) {
		this.tipoPleitoExterno = tipoPleitoExterno;
	}

	public NivelAgencia getNivelAgenciaExterno() {
		return nivelAgenciaExterno;
	}

	public void setNivelAgenciaExterno(NivelAgencia nivelAgenciaExterno) {
		this.nivelAgenciaExterno = nivelAgenciaExterno;
	}

	public Rodovia getRodovia() {
		return rodovia;
	}

	public void setRodovia(Rodovia rodovia) {
		this.rodovia = rodovia;
	}

	public List<HistoricoPleitoVO> getHistoricosVO() {
		return historicosVO;
	}

	public void setHistoricosVO(List<HistoricoPleitoVO> historicosVO) {
		this.historicosVO = historicosVO;
	}

	public List<Correspondencia> getCorrespondencias() {
		return correspondencias;
	}

	public void setCorrespondencias(List<Correspondencia> correspondencias) {
		this.correspondencias = correspondencias;
	}

	public Correspondencia getCorrespondencia() {
		return correspondencia;
	}

	public void setCorrespondencia(Correspondencia correspondencia) {
		this.correspondencia = correspondencia;
	}

	public CorrespondenciaAnexo getCorrespondenciaAnexo() {
		return correspondenciaAnexo;
	}

	public void setCorrespondenciaAnexo(CorrespondenciaAnexo correspondenciaAnexo) {
		this.correspondenciaAnexo = correspondenciaAnexo;
	}

	public HistoricoPleitoVO getHistoricoVO() {
		return historicoVO;
	}

	public void setHistoricoVO(HistoricoPleitoVO historicoVO) {
		this.historicoVO = historicoVO;
	}

	public Email getEmail() {
		return email;
	}

	public void setEmail(Email email) {
		this.email = email;
	}

	public List<EmpresaArea> getAreasInteressadas() {
		return areasInteressadas;
	}

	public void setAreasInteressadas(List<EmpresaArea> areasInteressadas) {
		this.areasInteressadas = areasInteressadas;
	}

	public List<EmpresaArea> getAreasResponsaveis() {
		return areasResponsaveis;
	}

	public void setAreasResponsaveis(List<EmpresaArea> areasResponsaveis) {
		this.areasResponsaveis = areasResponsaveis;
	}

	public List<StatusAgencia> getStatusAgencias() {
		return statusAgencias;
	}

	public void setStatusAgencias(List<StatusAgencia> statusAgencias) {
		this.statusAgencias = statusAgencias;
	}

	public List<PossibilidadeExito> getPossibilidadesAdm() {
		return possibilidadesAdm;
	}

	public void setPossibilidadesAdm(List<PossibilidadeExito> possibilidadesAdm) {
		this.possibilidadesAdm = possibilidadesAdm;
	}

    public List<PossibilidadeExito> getPossibilidadesJur() {
        return possibilidadesJur;
    }

    public void setPossibilidadesJur(List<PossibilidadeExito> possibilidadesJur) {
        this.possibilidadesJur = possibilidadesJur;
    }

    public List<PossibilidadeExito> getDisponibilidades() {
        return disponibilidades;
    }

    public void setDisponibilidades(List<PossibilidadeExito> disponibilidades) {
        this.disponibilidades = disponibilidades;
    }

    public List<PossibilidadeExito> getComplexidades() {
        return complexidades;
    }

    public void setComplexidades(List<PossibilidadeExito> complexidades) {
        this.complexidades = complexidades;
    }

    public List<PleitoTipoDesequilibrio> getTipoDesequilibio() {
        return tipoDesequilibio;
    }

    public void setTipoDesequilibio(List<PleitoTipoDesequilibrio> tipoDesequilibio) {
        this.tipoDesequilibio = tipoDesequilibio;
    }

    public List<PleitoStatus> getStatusPleito() {
        return statusPleito;
    }

    public void setStatusPleito(List<PleitoStatus> statusPleito) {
        this.statusPleito = statusPleito;
    }

    public List<PleitoStatusExecucao> getStatusExecucao() {
        return statusExecucao;
    }

    public void setStatusExecucao(List<PleitoStatusExecucao> statusExecucao) {
        this.statusExecucao = statusExecucao;
    }

    public List<DicionarioPropertyVO> getPreferencias() {
        return preferencias;
    }

    public void setPreferencias(List<DicionarioPropertyVO> preferencias) {
        this.preferencias = preferencias;
    }

    public List<Usuario> getResponsaveisAreaInteressada() {
        return responsaveisAreaInteressada;
    }

    public void setResponsaveisAreaInteressada(List<Usuario> responsaveisAreaInteressada) {
        this.responsaveisAreaInteressada = responsaveisAreaInteressada;
    }

    public List<Usuario> getResponsaveisAreaResponsavel() {
        return responsaveisAreaResponsavel;
    }

    public void setResponsaveisAreaResponsavel(List<Usuario> responsaveisAreaResponsavel) {
        this.responsaveisAreaResponsavel = responsaveisAreaResponsavel;
    }

    public List<Integer> getSelectedAreas() {
        return selectedAreas;
    }

    public void setSelectedAreas(List<Integer> selectedAreas) {
        this.selectedAreas = selectedAreas;
    }

    public List<Integer> getSelectedRodovias() {
        return selectedRodovias;
    }

    public void setSelectedRodovias(List<Integer> selectedRodovias) {
        this.selectedRodovias = selectedRodovias;
    }

    public List<TipoCaracteristica> getCaracteristicasTipo() {
        return caracteristicasTipo;
    }

    public void setCaracteristicasTipo(List<TipoCaracteristica> caracteristicasTipo) {
        this.caracteristicasTipo = caracteristicasTipo;
    }

    public String getFiltroCorrespondencias() {
        return filtroCorrespondencias;
    }

    public void setFiltroCorrespondencias(String filtroCorrespondencias) {
        this.filtroCorrespondencias = filtroCorrespondencias;
    }

    public KeyValue getLovCorrespondencia() {
        return lovCorrespondencia;
    }

    public void setLovCorrespondencia(KeyValue lovCorrespondencia) {
        this.lovCorrespondencia = lovCorrespondencia;
    }

    /**
     * Joins the siglas of the selected responsible areas with " / " in selectedAreas order,
     * skipping ids not found in areasResponsaveis. Example: ids [3, 7] with siglas ENG and JUR
     * give "ENG / JUR". No selection list gives null; an empty list gives "".
     */
    public String getSelectedAreasSigla() {
        if (selectedAreas == null)
            return null;
        StringBuilder siglasTxt = new StringBuilder();

        for (Integer areaId : selectedAreas) {
            for (EmpresaArea area : areasResponsaveis) {
                if (area.getId().equals(areaId)) {
                    if (siglasTxt.length() > 0)
                        siglasTxt.append(" / ");
                    siglasTxt.append(area.getSigla());
                }
            }
        }
        return siglasTxt.toString();
    }

    /**
     * Shows the description of the first selected id that matches a road, then a count of the
     * others. Example: ids [4, 9, 12] where road 4 is described "SP-330" gives "SP-330 +2 rodovias
     * ". No selection list gives null.
     */
    public String getSelectedRodoviasTxt() {
        if (selectedRodovias == null)
            return null;
        StringBuilder rodoviasTxt = new StringBuilder();

        // Only the first road is named; the rest are counted below
        for (Integer rodoviaId : selectedRodovias) {
            for (Rodovia rodovia : rodovias) {
                if (rodovia.getId().equals(rodoviaId)) {
                    if (rodoviasTxt.length() > 0)
                        break;
                    rodoviasTxt.append(rodovia.getDescricao());
                }
            }
        }
        // The count covers every selected id after the first, whether or not it matched a road.
        if (selectedRodovias.size() > 1) {
            rodoviasTxt.append(" +").append(selectedRodovias.size() - 1).append(" rodovias ");
        }
        return rodoviasTxt.toString();
    }

    public List<PleitoEstudo> getPleitoEstudos() {
        return pleitoEstudos;
    }

    public void setPleitoEstudos(List<PleitoEstudo> pleitoEstudos) {
        this.pleitoEstudos = pleitoEstudos;
    }

    public PleitoEstudo getPleitoEstudo() {
        return pleitoEstudo;
    }

    public void setPleitoEstudo(PleitoEstudo pleitoEstudo) {
        this.pleitoEstudo = pleitoEstudo;
    }

    public Boolean getVisaoBasica() {
        return visaoBasica;
    }

    public void setVisaoBasica(Boolean visaoBasica) {
        this.visaoBasica = visaoBasica;
    }

    public List<PleitoEstudoAnexo> getPleitoEstudoAnexos() {
        return pleitoEstudoAnexos;
    }

    public void setPleitoEstudoAnexos(List<PleitoEstudoAnexo> pleitoEstudoAnexos) {
        this.pleitoEstudoAnexos = pleitoEstudoAnexos;
    }

    public PleitoEstudoAnexo getPleitoEstudoAnexo() {
        return pleitoEstudoAnexo;
    }

    public void setPleitoEstudoAnexo(PleitoEstudoAnexo pleitoEstudoAnexo) {
        this.pleitoEstudoAnexo = pleitoEstudoAnexo;
    }

    public StreamedContent getStreamedContent() {
        return streamedContent;
    }

    public void setStreamedContent(StreamedContent streamedContent) {
        this.streamedContent = streamedContent;
    }

    public List<GrupoTrabalho> getGruposTrabalho() {
        return gruposTrabalho;
    }

    public void setGruposTrabalho(List<GrupoTrabalho> gruposTrabalho) {
        this.gruposTrabalho = gruposTrabalho;
    }

    public List<FaixaValor> getFaixasValores() {
        return faixasValores;
    }

    public void setFaixasValores(List<FaixaValor> faixasValores) {
        this.faixasValores = faixasValores;
    }

    public List<IndiceReajuste> getIndiceReajuste() {
        return indiceReajuste;
    }

    public void setIndiceReajuste(List<IndiceReajuste> indiceReajuste) {
        this.indiceReajuste = indiceReajuste;
    }

    public Anexo getAnexoCaracteristica() {
        return anexoCaracteristica;
    }

    public void setAnexoCaracteristica(Anexo anexoCaracteristica) {
        this.anexoCaracteristica = anexoCaracteristica;
    }

    public List<Anexo> getAnexosCaracteristica() {
        return anexosCaracteristica;
    }

    public void setAnexosCaracteristica(List<Anexo> anexosCaracteristica) {
        this.anexosCaracteristica = anexosCaracteristica;
    }

    /**
     * Only logs on construction; the page data is loaded in initView.
     */
    @PostConstruct
    public void init() {
        logger.debug("Iniciando FichaPleitoMBean...");
    }

    /**
     * Loads everything the page shows. The company check comes first, then the lookup lists and
     * handleSelectEmpresa, which sets empresaFicha and visaoBasica before the pleito branch uses
     * them. A missing permission redirects to the main page and stops. A BusinessException from
     * any service is logged and shown instead of propagating.
     */
    public void initView() {
        logger.debug("InitView FichaPleitoMBean...");
        logger.debug("JSF ViewRoot locale={}", getFacesCtx().getViewRoot().getLocale());
        // Starts false on every call and turns true only for external users.
        acessoExterno = false;

        try {
            if (coreMBean.getUsuario().isExterno()) {
                acessoExterno = true;
            }
            // Without an explicit company the user's current company is used.
            if (idEmpresa == null) {
                idEmpresa = coreMBean.getEmpresaUser().getEmpresa().getId();
            }
            // The requested company must be one of the user's companies; otherwise the request is
            // redirected to the main page and nothing is loaded.
            Boolean validaEmpresa = false;
            for (UsuarioEmpresa userEmp : coreMBean.getEmpresasUser()) {
                if (userEmp.getEmpresa().getId().equals(idEmpresa)) {
                    validaEmpresa = true;
                    break;
                }
            }
            //Verifica se a empresa atual está na array de empresas do usuário.
            if (!validaEmpresa) {
                try {
                    ExternalContext ectx = getFacesCtx().getExternalContext();
                    HttpServletRequest req = (HttpServletRequest) ectx.getRequest();
                    // The return after the redirect stops all loading; on an IOException the error
                    // is shown and loading also stops.
                    ectx.redirect(req.getContextPath() + coreMBean.getMainPage());
                    return;
                } catch (IOException ioExc) {
                    logger.error("IOExc", ioExc);
                    addErrorMessage(null, "Erro acessando", ioExc.getMessage());
                    return;
                }
            }
            empresas = coreService.findEmpresas(null, null);
            usuarios = segurancaService.findUsuarios(null, false);
            rodovias = cadastroService.findRodovias(null, idEmpresa, null);
            tiposPleitos = pleitoService.findTiposPleitos(null, null);
            niveisAgencia = pleitoService.findNiveisAgencia(idEmpresa, null);
            statusAgencias = pleitoService.findStatusAgencia(null);
            possibilidadesAdm = pleitoService.findPossibilidades(null,
                    TipoPossibilidadeExito.ADMINISTRATIVO);
            possibilidadesJur = pleitoService.findPossibilidades(null,
                    TipoPossibilidadeExito.JURIDICO);
            disponibilidades = pleitoService.findPossibilidades(null,
                    TipoPossibilidadeExito.DISPONIBILIDADE);
            complexidades = pleitoService.findPossibilidades(null, TipoPossibilidadeExito.COMPLEXIDADE);
            statusPleito = pleitoService.findStatusPleito(idEmpresa, null);
            statusExecucao = pleitoService.findStatusExecucaoPleito(idEmpresa, null);
            tipoDesequilibio = pleitoService.findTiposDesequilibrio(idEmpresa, null);
            prioridades = pleitoService.findPrioridadesPleitos(idEmpresa, null);
            gruposTrabalho = pleitoService.findGruposTrabalho(idEmpresa, null);
            faixasValores = pleitoService.findFaixasValores(null);
            caracteristicasTipo = pleitoService.findTiposCaracteristica(null, idEmpresa);
            // Runs before the pleito branch because it sets empresaFicha, prioridades, preferences
            // and visaoBasica. initRevisoes, fillCaracteristicas and the schedule code read them.
            handleSelectEmpresa();
            //Busca todas as areas da empresa
            List<EmpresaArea> areas = cadastroService.findAreasByEmpresa(idEmpresa, false);
            // Both area lists start from the same company areas but are separate lists. A null
            // result from the service leaves both empty instead of null.
            areasResponsaveis = new ArrayList<EmpresaArea>();
            areasInteressadas = new ArrayList<EmpresaArea>();
            if (areas != null) {
                areasResponsaveis.addAll(areas);
                areasInteressadas.addAll(areas);
            }
            // New pleito: requires the add permission, then builds a blank pleito bound to
            // idEmpresa. Empty collections are created so the view and save meet no null lists.
            if (idPleito == null) {

                if (!coreMBean.getPermissoesAcesso().containsKey("Lista Pleitos - Adicionar pleito")) {
                    try {
                        ExternalContext ectx = getFacesCtx().getExternalContext();
                        HttpServletRequest req = (HttpServletRequest) ectx.getRequest();
                        ectx.redirect(req.getContextPath() + coreMBean.getMainPage());
                        return;
                    } catch (IOException ioExc) {
                        logger.error("IOExc", ioExc);
                        addErrorMessage(null, "Erro acessando", ioExc.getMessage());
                        return;
                    }
                }
                pleito = new Pleito();
                pleito.getId().setIdEmpresa(idEmpresa);
                arquivos = new ArrayList<>();
                historicos = new ArrayList<>();
                historicosVO = new ArrayList<>();
                revisoes = new ArrayList<>();
                caracteristicasVO = new ArrayList<>();

                valoresAprovados = new ArrayList<>();
                revisoesOrcadas = new ArrayList<RevisaoPleito>();
                revisoesAprovadas = new ArrayList<RevisaoPleito>();

                Empresa empresa = coreService.getEmpresaById(idEmpresa);
                if (empresa.getIdHolding() != null) {
                    //Filtra todos os Usuarios da Holding.
                    fillUsuariosHolding(empresa.getIdHolding());
                }
            } else {
                // Existing pleito: either the alter or the view permission is enough to open it.
                if (!coreMBean.getPermissoesAcesso().containsKey("Lista Pleitos - Alterar pleito")
                        && !coreMBean.getPermissoesAcesso().containsKey("Lista Pleitos - Visualizar pleito")) {
                    try {
                        ExternalContext ectx = getFacesCtx().getExternalContext();
                        HttpServletRequest req = (HttpServletRequest) ectx.getRequest();
                        ectx.redirect(req.getContextPath() + coreMBean.getMainPage());
                        return;
                    } catch (IOException ioExc) {
                        logger.error("IOExc", ioExc);
                        addErrorMessage(null, "Erro acessando", ioExc.getMessage());
                        return;
                    }
                }
                // Loaded before initRevisoes, which removes entries already referenced by a pleito
                // revision.
                revisoesTarifarias = cadastroService.findRevisoesTarifarias(idEmpresa, null, true);
                pleito = pleitoService.getPleitoById(idPleito, idEmpresa);

                // Responsible areas are stored as ids separated by ';'
                if (pleito.getNroAreaResponsavel() != null) {
                    selectedAreas = new ArrayList<Integer>();
                    String[] campos = null;
                    List<String> listCampos = new ArrayList<String>();
                    listCampos.add(pleito.getNroAreaResponsavel());
                    for (String cmp : listCampos) {
                        campos = cmp.toString().split(";");
                    }
                    for (String item : campos) {
                        if (item != null && !item.isEmpty()) {

                            selectedAreas.add(Integer.valueOf(item));
                        }
                    }
                }
                caracteristicas = pleitoService.findCaracteristicasPleito(idPleito, idEmpresa, null, null);
                valoresAprovados = pleitoService.findValoresAprovados(idPleito, idEmpresa);
                // Candidate users are loaded for the stored interested area and responsible areas
                // so the page can list them.
                if (pleito.getIdAreaInteressada() != null) {
                    handleSelectAreaInteressada();
                }
                if (selectedAreas != null && !selectedAreas.isEmpty()) {

                    handleSelectAreaResponsavel();
                }

                // Runs after the candidate lists are built, passing the user already stored on the
                // pleito together with the list.
                if (responsaveisAreaResponsavel != null) {
                    cadastroService.incluirUsuarioGravado(responsaveisAreaResponsavel, pleito.getIdUsuarioResponsavel());
                }
                if (responsaveisAreaInteressada != null) {
                    cadastroService.incluirUsuarioGravado(responsaveisAreaInteressada,
                            pleito.getIdUsuarioInteressado());
                }
                // Order matters: histories first, then initRevisoes sets idRevisao, then
                // fillCaracteristicas queries by that revision.
                fillHistoricoPleito();
                initRevisoes();
                fillCaracteristicas();

                Empresa empresa = coreService.getEmpresaById(idEmpresa);
                if (empresa.getIdHolding() != null) {
                    //Filtra todos os Usuarios da Holding.
                    fillUsuariosHolding(empresa.getIdHolding());
                }

                // Only the road ids are kept; save compares them with the stored rows.
                List<PleitoRodovia> rodoviasPleito = pleitoService.findRodovias(idEmpresa, idPleito);
                selectedRodovias = new ArrayList<Integer>();
                if (rodoviasPleito != null && !rodoviasPleito.isEmpty()) {
                    for (PleitoRodovia rdv : rodoviasPleito) {
                        selectedRodovias.add(rdv.getId().getIdRodovia());
                    }
                }
                // External users get the file list filtered by the acessoExterno flag.
                arquivos = pleitoService.findArquivosByPleito(idPleito, idEmpresa, acessoExterno);
                if (pleito.getIndPleitoAprovado() != null && pleito.getIndPleitoAprovado().intValue() == 1) {
                    indPleitoAprovado = true;
                } else {
                    indPleitoAprovado = false;
                }
                pleitoBridge = pleitoService.getPleitoBridge(idPleito, idEmpresa);
                // External users also get the type and agency level objects looked up by the
                // stored ids, when those ids are set.
                if (coreMBean.getUsuario().isExterno()) {
                    if (pleito.getIdTipoPleito() != null) {
                        tipoPleitoExterno = pleitoService.getTipoPleitoById(pleito.getIdTipoPleito());
                    }
                    if (pleito.getIdNivelAgencia() != null) {
                        nivelAgenciaExterno = pleitoService.getNivelAgenciaById(pleito.getIdNivelAgencia(),
                                pleito.getId().getIdEmpresa());
                    }

                }

                pleitoEstudos = pleitoService.findEstudos(idPleito, idEmpresa);
            }
            // Guarantees save has a bridge object for both new and existing pleitos.
            if (pleitoBridge == null) {
                pleitoBridge = new PleitoBridge();
            }

            if (cronogramas != null && cronogramas.isEmpty()) {
                cronogramas = new ArrayList<>();
            }
            // Rebuilds the column preferences now that the pleito's company id is known.
            createColumnsConfigPleito();
        } catch (BusinessException bizExc) {
            logger.error("BizExc", bizExc);
            addErrorMessage(null, "Erro buscando", bizExc);
        }
    }

	/**
	 * Command method. Saves the object and goes back to the ficha page.
	 * 
	 * @return
	 */
	public String save() {
		// Validates and normalizes the pleito, persists it, syncs roads, checks approved totals
		// and mails the change. Returns the redirect outcome; returning null keeps the user on the
		// page with the error messages.
		Integer idUsrMail = coreMBean.getUsuario().getId();
		List<TipoAcaoPleito> acoesPleito = null;
		try {
			if (pleito.getId().getIdEmpresa() == null) {
				pleito.getId().setIdEmpresa(this.idEmpresa);
			}
			// Only an existing pleito gets the approval flag. Its revisions are refetched so
			// idRevisao below becomes the first stored revision.
			if (pleito.getId().getIdPleito() != null) {
				revisoes = pleitoService.findRevisoesPleito(pleito.getId().getIdPleito(), pleito.getId().getIdEmpresa(),
						true, this.acessoExterno);

				if (indPleitoAprovado != null && indPleitoAprovado) {
					pleito.setIndPleitoAprovado(1);
				}
				else {
					pleito.setIndPleitoAprovado(0);
				}
			}
			if (pleito.getId().getIdEmpresa() == null) {
				pleito.getId().setIdEmpresa(this.idEmpresa);
			}
			if (this.revisoes != null && !this.revisoes.isEmpty()) {
				this.idRevisao = this.revisoes.get(0).getId().getRevisao();
			}
			// Type and description are required; a missing one stops the save before any service
			// call.
			if (pleito.getIdTipoPleito() == null) {
				this.addErrorMessage(null, "Erro Tipo Pleito", "Tipo de Pleito não informado.");
				return null;
			}
			if (pleito.getDescricao() == null) {
				this.addErrorMessage(null, "Erro Descrição Pleito", "Descrição do Pleito não informado.");
				return null;
			}

			// The boolean bound to the page is stored as 'S' or 'N'.
			if (pleito.isExternoFlag()) {
				pleito.setExterno('S');
			}
			else {
				pleito.setExterno('N');
			}

			idUsrMail = coreMBean.getUsuario().getId();
			FichaPleito ficha = null;
			// Example: selected areas [3, 7] are written as "3;7;", the format initView splits
			// back.
			if (selectedAreas != null) {
				StringBuilder areas = new StringBuilder();
				for (Integer itemArea : selectedAreas) {
					areas.append(itemArea);
					if (areas.length() > 0) {
						areas.append(";");
					}
				}
				pleito.setNroAreaResponsavel(areas.toString());
			}

			// With more than one responsible area no single responsible user is kept;
			// allowResponsavelArea applies the same limit in the view.
			if (selectedAreas != null && selectedAreas.size() > 1) {
				pleito.setIdUsuarioResponsavel(null);
			}

			// External users go through savePleitoExterno, which receives only the pleito and its
			// histories. The internal path also sends characteristics, approved values, bridge and
			// visaoBasica.
			if (this.acessoExterno) {
				ficha = this.pleitoService.savePleitoExterno(pleito, historicos, coreMBean.getUsuario().getId(),
						this.getIPExterno());
			}
			else {
				ficha = pleitoService.savePleito(pleito, historicos, caracteristicas, valoresAprovados, pleitoBridge,
						visaoBasica, coreMBean.getUsuario().getId(), this.getIPExterno());
			}

			// Stored roads that are no longer selected are deleted first. Then saveRodovia is
			// called for every selected road, including those already stored.
			List<PleitoRodovia> rodoviasDB = pleitoService.findRodovias(pleito.getId().getIdEmpresa(),
					pleito.getId().getIdPleito());
			if (rodoviasDB != null) {
				for (PleitoRodovia rdv : rodoviasDB) {
					boolean found = false;
					if (selectedRodovias != null) {
						for (Integer rodoviaId : selectedRodovias) {
							if (rdv.getId().getIdRodovia().equals(rodoviaId)) {
								found = true;
								break;
							}
						}
					}
					if (!found) {
						pleitoService.deleteRodovia(pleito.getId().getIdEmpresa(), pleito.getId().getIdPleito(),
								rdv.getId().getIdRodovia());
					}
				}
			}
			if (selectedRodovias != null) {
				for (Integer rodoviaId : selectedRodovias) {
					PleitoRodovia rodoviaIte = new PleitoRodovia();
					rodoviaIte.getId().setIdEmpresa(pleito.getId().getIdEmpresa());
					rodoviaIte.getId().setIdPleito(pleito.getId().getIdPleito());
					rodoviaIte.getId().setIdRodovia(rodoviaId);

					pleitoService.saveRodovia(rodoviaIte, coreMBean.getUsuario().getId());
				}
			}

			// The returned FichaPleito supplies the saved pleito and the actions the service
			// performed; those actions drive the mail text below.
			pleito = ficha.getPleito();
			acoesPleito = ficha.getAcoesPleito();

			// When yearly approved values exist, approved amounts of characteristics in the
			// pleito's approved revision are summed per type ("INV" and "COP") and compared with
			// the yearly values of the matching TipoCaracteristicaPleito codes. Any mismatch still
			// saves but shows a warning instead of the success message. Example: characteristics
			// INV 100 and 50 against yearly INV 120 give 150 ≠ 120, so the warning appears.
			Boolean aviso = false;
			if (this.valoresAprovados != null && !this.valoresAprovados.isEmpty()) {

				BigDecimal totalCarac[] = new BigDecimal[2];
				totalCarac[0] = BigDecimal.ZERO;
				totalCarac[1] = BigDecimal.ZERO;
				for (CaracteristicaPleito caractLoop : caracteristicas) {
					if (caractLoop.getId().getRevisao().equals(pleito.getRevisaoAprovada())
							&& caractLoop.getAprovado() != null) {

						if (caractLoop.getBase().getTipoCaracteristica().getTipo().equals("INV")) {
							totalCarac[0] = totalCarac[0].add(caractLoop.getAprovado());
						}
						else if (caractLoop.getBase().getTipoCaracteristica().getTipo().equals("COP")) {
							totalCarac[1] = totalCarac[1].add(caractLoop.getAprovado());
						}
					}
				}

				BigDecimal totalAprova[] = new BigDecimal[2];
				totalAprova[0] = BigDecimal.ZERO;
				totalAprova[1] = BigDecimal.ZERO;
				for (PleitoValorAprovado aprovado : this.valoresAprovados) {

					// Years without a value add nothing to the approved totals.
					if (aprovado.getValorAprovado() == null)
						continue;

					if (aprovado.getId().getTipoCaracteristica().equals(TipoCaracteristicaPleito.INVESTIMENTO.getCode()))
						totalAprova[0] = totalAprova[0].add(aprovado.getValorAprovado());
					else if (aprovado.getId().getTipoCaracteristica().equals(TipoCaracteristicaPleito.CUSTO_OPERACIONAL.getCode()))
						totalAprova[1] = totalAprova[1].add(aprovado.getValorAprovado());
				}

				if (totalCarac[0].compareTo(totalAprova[0]) != 0 || totalCarac[1].compareTo(totalAprova[1]) != 0) {
					addFlashWarningMessage("growl", "Atenção",
							"Pleito salvo com sucesso. Porém, valores aprovados no ano não condizem com total nas características.");
					aviso = true;
				}
			}

			if (!aviso) {
				this.addFlashMessage("growl", "Salvando Ficha", "Ficha salva com sucesso.");
			}
		}
		catch (BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			this.addErrorMessage(null, "Erro salvando", bizExc);
			return null;
		}

		// Built only after a successful save. It starts with the company sigla and the pleito
		// number padded to two digits. Example: sigla "ABC", pleito 5, with the modify and
		// history-insert actions, gives "ABC 05  / Alteração de pleito / Inclusão de histórico".
		StringBuilder eventoTxt = new StringBuilder();
		eventoTxt.append(empresaFicha.getSigla()).append(" ");
		eventoTxt.append(String.format("%02d", pleito.getId().getIdPleito())).append(" ");

		// Inclusion wins: a newly created pleito reports only "Inclusão de Pleito", even if
		// histories or files were also added.
		if (acoesPleito != null) {
			// Indica inclusão de pleito.
			if (acoesPleito.contains(TipoAcaoPleito.PLEITO_INCLUIR)) {
				eventoTxt.append("Inclusão de Pleito");
			}
			else {
				if (acoesPleito.contains(TipoAcaoPleito.PLEITO_MODIFICAR)) {

					eventoTxt.append(eventoTxt.length() > 0 ? " / " : "");
					eventoTxt.append("Alteração de pleito");
				}

				if (acoesPleito.contains(TipoAcaoPleito.HISTORICO_INCLUIR)) {
					eventoTxt.append(eventoTxt.length() > 0 ? " / " : "");
					eventoTxt.append("Inclusão de histórico");
				}
				else if (acoesPleito.contains(TipoAcaoPleito.HISTORICO_MODIFICAR)) {
					eventoTxt.append(eventoTxt.length() > 0 ? " / " : "");
					eventoTxt.append("Alteração de histórico");
				}

				if (acoesPleito.contains(TipoAcaoPleito.ARQUIVO_INCLUIR)) {
					eventoTxt.append(eventoTxt.length() > 0 ? " / " : "");
					eventoTxt.append("Inclusão de anexo");
				}
			}

			// The sigla and number are always present, so a mail is generated whenever the service
			// returned an action list.
			if (eventoTxt.length() > 0) {
				pleitoService.generateMail(pleito, idUsrMail, eventoTxt.toString(), pleito.getDescricao(), null,
						this.getIPExterno());
			}
		}

		// External users return to the external ficha for the same pleito and company.
		if (this.acessoExterno) {
			return String.format("/pages/pleitos/fichaExterno.faces?faces-redirect=true&idPleito=%d&idEmpresa=%d", pleito.getId().getIdPleito(), pleito.getId().getIdEmpresa());
		}

		StringBuilder page = new StringBuilder();
		page.append("/pages/pleitos/");
		// visaoBasica picks between the full and the basic edit page. faces-redirect makes the
		// browser reload it with idPleito and idEmpresa, so initView runs again.
		if (!visaoBasica) {
			page.append("fichaPleitoEdit.faces");
		}
		else {
			page.append("fichaPleitoBasica.faces");
		}
		page.append("?faces-redirect=true");
		page.append("&idPleito=").append(pleito.getId().getIdPleito());
		page.append("&idEmpresa=").append(pleito.getId().getIdEmpresa());

		return page.toString();
	}

	/**
	 * Command method. Returns without changes to search page.
	 * 
	 * @return
	 */
	public String cancel() {

		// Leaves without saving; edits held only in this bean are discarded.
		return "/pages/pleitos/consultaPleitos.faces?faces-redirect=true";
	}

	/**
	 * Prepara o objeto para inserção no banco de dados de acordo com parâmetros
	 * informados pelo usuário.
	 *
	 */
	public void prepareHistorico() {
		// Without the add permission the user is redirected and no entry is prepared.
		if (!coreMBean.getPermissoesAcesso().containsKey("Ficha Pleito - Históricos - Adicionar")) {

			try {
				ExternalContext ectx = this.getFacesCtx().getExternalContext();
				HttpServletRequest req = (HttpServletRequest) ectx.getRequest();
				ectx.redirect(req.getContextPath() + coreMBean.getMainPage());
			}
			catch (IOException ioExc) {
				logger.error("IOExc", ioExc);
				this.addErrorMessage(null, "Erro acessando", ioExc.getMessage());
			}
			return;
		}

		// A new entry for the current pleito, dated today, owned by the current user and not
		// external. addHistorico later gives it a display sequence.
		this.historico = new HistoricoPleito();
		this.historico.getId().setIdEmpresa(pleito.getId().getIdEmpresa());
		this.historico.getId().setIdPleito(pleito.getId().getIdPleito());
		this.historico.setExternoBool(false);

		LocalDate dateTime = LocalDate.now();
		this.historico.setDatHistorico(dateTime);
		this.historico.setIdResponsavel(coreMBean.getUsuario().getId());
		this.historico.setResponsavel(coreMBean.getUsuario());
	}

	public void prepareAnexoHistorico() {
		// Attaching needs its own permission and a selected history row.
		if (!coreMBean.getPermissoesAcesso().containsKey("Ficha Pleito - Históricos - Incluir Anexo")) {

			try {
				ExternalContext ectx = this.getFacesCtx().getExternalContext();
				HttpServletRequest req = (HttpServletRequest) ectx.getRequest();
				ectx.redirect(req.getContextPath() + coreMBean.getMainPage());
			}
			catch (IOException ioExc) {
				logger.error("IOExc", ioExc);
				this.addErrorMessage(null, "Erro acessando", ioExc.getMessage());
			}
			return;
		}

		if (this.historicoVO == null) {
			addErrorMessage(null, "Anexo histórico", "Selecione um histórico para realizar esta operação.");
			return;
		}

		// Correspondence rows are not HistoricoPleito records, so no attachment can be added to
		// them here.
		if(this.historicoVO.getTipo().equals(TipoHistorico.CORRESPONDENCIA)) {
			addErrorMessage(null, "Anexo histórico", "Histórico com origem em correspondências.");
			return;
		}
		
		// Loads the stored entry by its display sequence. When none is found, one is rebuilt from
		// the selected row with an empty Anexo ready for handleUploadHistorico.
		this.historico = pleitoService.getPleitoHistoricoBySeq(pleito.getId().getIdPleito(), pleito.getId()
				.getIdEmpresa(), this.historicoVO.getSeqView());
		if (this.historico == null) {
			this.historico = new HistoricoPleito();
			this.historico.getId().setIdEmpresa(this.getPleito().getId().getIdEmpresa());
			this.historico.getId().setIdPleito(this.getPleito().getId().getIdPleito());
			this.historico.setDatHistorico(this.historicoVO.getDataHistorico());
			this.historico.setSeqArquivo(this.historicoVO.getSequenciaAnexo());
			this.historico.setSeqView(this.historicoVO.getSeqView());
			this.historico.setIdResponsavel(this.historicoVO.getIdResponsavel());
			this.historico.setDescricao(this.historicoVO.getResumo());
			this.historico.setExterno(this.historicoVO.getExterno());
			this.historico.setAnexo(new Anexo());
		}
	}

	/**
	 * Only checks the permission and that a row is selected; removeHistorico performs the removal.
	 */
	public void prepareDeleteHistorico() {
		if (!coreMBean.getPermissoesAcesso().containsKey("Ficha Pleito - Históricos - Remover")) {

			try {
				ExternalContext ectx = this.getFacesCtx().getExternalContext();
				HttpServletRequest req = (HttpServletRequest) ectx.getRequest();
				ectx.redirect(req.getContextPath() + coreMBean.getMainPage());
			}
			catch (IOException ioExc) {
				logger.error("IOExc", ioExc);
				this.addErrorMessage(null, "Erro acessando", ioExc.getMessage());
			}
			return;
		}
		if (this.historicoVO == null) {
			addErrorMessage(null, "Erro histórico", "Selecione um histórico para realizar esta operação.");
			return;
		}
	}

	/**
	 * Prepares the add-characteristic dialog: cash-flow and characteristic types, a blank
	 * characteristic dated today whose base inherits the pleito's PER item, an empty schedule and
	 * the readjustment indices.
	 */
	public void prepareCaracteristica() {
		if (!coreMBean.getPermissoesAcesso().containsKey("Ficha Pleito - Características - Adicionar")) {

			try {
				ExternalContext ectx = this.getFacesCtx().getExternalContext();
				HttpServletRequest req = (HttpServletRequest) ectx.getRequest();
				ectx.redirect(req.getContextPath() + coreMBean.getMainPage());
			}
			catch (IOException ioExc) {
				logger.error("IOExc", ioExc);
				this.addErrorMessage(null, "Erro acessando", ioExc.getMessage());
			}
			return;
		}
		this.tiposFluxoCaixa = this.pleitoService.findTiposFluxosCaixa(null);
		this.caracteristicasTipo = this.pleitoService.findTiposCaracteristica(null, pleito.getId().getIdEmpresa());
		this.caracteristica = new CaracteristicaPleito();
		this.caracteristica.getId().setIdEmpresa(pleito.getId().getIdEmpresa());
		this.caracteristica.getId().setIdPleito(pleito.getId().getIdPleito());
		this.caracteristica.setBase(new CaracteristicaPleitoBase());
		this.caracteristica.getBase().setItemPer(this.pleito.getItemPER());
		LocalDate dateTime = LocalDate.now();
		this.caracteristica.setDataCaracteristica(dateTime);

		// Example: anosConcessao 3 gives schedule years 0, 1, 2 and 3, each zero. Without
		// anosConcessao only year 0 exists.
		this.cronogramas = new ArrayList<>();
		CaracteristicaCronograma cronograma = new CaracteristicaCronograma();
		cronograma.getId().setIdEmpresa(pleito.getId().getIdEmpresa());
		cronograma.getId().setIdPleito(pleito.getId().getIdPleito());
		cronograma.getId().setAno(0);
		cronograma.setValor(BigDecimal.ZERO);
		cronogramas.add(cronograma);
		if(empresaFicha.getAnosConcessao() != null) { 
			for (int i = 1; i <= empresaFicha.getAnosConcessao().intValue(); i++) {
				CaracteristicaCronograma crono = new CaracteristicaCronograma();
				crono.getId().setIdEmpresa(pleito.getId().getIdEmpresa());
				crono.getId().setIdPleito(pleito.getId().getIdPleito());
				crono.getId().setAno(i);
				crono.setValor(BigDecimal.ZERO);
				cronogramas.add(crono);
			}
		}

		// The total starts at zero so the schedule check in addCaracteristica compares against the
		// value typed afterwards.
		this.totalCronograma = BigDecimal.ZERO;
		
		// Indices come from the user's current company, not idEmpresa, and only those whose
		// tipoUso text contains "REE" are kept.
		List<IndiceReajuste> listIndices = coreService.findIndicesReajuste(null, coreMBean.getEmpresaUser().getEmpresa().getId());
		this.indiceReajuste = new ArrayList<>();
		for (IndiceReajuste indice: listIndices) {
			if(indice.getTipoUso().toString().contains("REE")) {
				this.indiceReajuste.add(indice);
			}
		}
	}

	/**
	 * Prepara formulário de revisão.
	 *
	 */
	public void prepareAddRevisao() {
		// Requires the add-revision permission. The new revision defaults to today and the
		// budgeted type, and lists the characteristics of the pleito's current revision.
		try {
			if (!coreMBean.getPermissoesAcesso().containsKey("Ficha Pleito - Revisões - Adicionar")) {

				try {
					ExternalContext ectx = this.getFacesCtx().getExternalContext();
					HttpServletRequest req = (HttpServletRequest) ectx.getRequest();
					ectx.redirect(req.getContextPath() + coreMBean.getMainPage());
				}
				catch (IOException ioExc) {
					logger.error("IOExc", ioExc);
					this.addErrorMessage(null, "Erro acessando", ioExc.getMessage());
				}
				return;
			}
			this.revisao = new RevisaoPleito();
			// The revision date is the current day.
			this.revisao.setDatRevisao(LocalDate.now());
			this.indTipoRevisao = TipoRevisao.REVISAO_ORCADA.getCode();
			this.caracteristicasRevisao = this.pleitoService.findCaracteristicasPleito(pleito.getId().getIdPleito(),
					pleito.getId().getIdEmpresa(), pleito.getRevisaoAtual(), null);
			// Example: 4 characteristics give two arrays of 4 null slots. A slot still null in
			// addRevisao keeps that characteristic's current value.
			List<BigDecimal> auxData = new ArrayList<BigDecimal>(this.caracteristicasRevisao.size());
			for (int idx = 0; idx < this.caracteristicasRevisao.size(); idx++) {
				auxData.add(null);
			}
			this.orcamentoAtual = auxData.toArray(new BigDecimal[auxData.size()]);
			this.aprovadoAtual = auxData.toArray(new BigDecimal[auxData.size()]);
		}
		catch (BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			this.addErrorMessage(null, "Erro Descrição", bizExc);
		}
	}

	/**
	 * Prepara visualização da revisão.
	 * 
	 */
	public void prepareViewRevisao() {
		logger.debug("Iniciando visualização da revisão..");
		try {
			// Loads the revision selected by idRevisao for display.
			revisao = pleitoService.getRevisao(pleito.getId().getIdPleito(), pleito.getId().getIdEmpresa(), idRevisao);
		}
		catch (BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			this.addErrorMessage(null, "Erro buscando", bizExc);
		}
	}

	/**
	 * Prepara o objeto para inserção no banco de dados de acordo com parâmetros
	 * informados pelo usuário.
	 *
	 */
	public void prepareArquivo() {
		// Requires the file permission before preparing a file entry.
		if (!coreMBean.getPermissoesAcesso().containsKey("Ficha Pleito - Arquivos - Incluir Arquivo")) {

			try {
				ExternalContext ectx = this.getFacesCtx().getExternalContext();
				HttpServletRequest req = (HttpServletRequest) ectx.getRequest();
				ectx.redirect(req.getContextPath() + coreMBean.getMainPage());
			}
			catch (IOException ioExc) {
				logger.error("IOExc", ioExc);
				this.addErrorMessage(null, "Erro acessando", ioExc.getMessage());
			}
			return;
		}

		// A blank file entry with an empty Anexo, internal by default. handleUploadArquivo fills
		// its attachment and sequence, and addArquivo stores it.
		this.pleitoArquivo = new PleitoArquivo();
		this.pleitoArquivo.setAnexo(new Anexo());
		this.pleitoArquivo.setExternoBool(false);
		this.pleitoArquivo.getId().setIdEmpresa(pleito.getId().getIdEmpresa());
		this.pleitoArquivo.getId().setIdPleito(pleito.getId().getIdPleito());
	}

	
	/**
	 * Uses the same permission key as file inclusion. Prepares an Anexo bound to the pleito's
	 * company and an empty list that handleUploadArquivoCarac appends to.
	 */
	public void prepareArquivoCarac() {
		if (!coreMBean.getPermissoesAcesso().containsKey( "Ficha Pleito - Arquivos - Incluir Arquivo")) {
			try {
				ExternalContext ectx = this.getFacesCtx().getExternalContext();
				HttpServletRequest req = (HttpServletRequest) ectx.getRequest();			
				ectx.redirect(req.getContextPath() + coreMBean.getMainPage());
			} catch (IOException ioExc) {
				logger.error("IOExc", ioExc);
				addErrorMessage(null, "Erro acessando", ioExc.getMessage());
			}
			return;
		}
		
		anexoCaracteristica = new Anexo();
		anexoCaracteristica.getId().setIdEmpresa(pleito.getId().getIdEmpresa());
		anexosCaracteristica = new ArrayList<Anexo>();
	}

	
	
	
	/**
	 * Creates a revision from a copy of each characteristic of the current revision, overriding
	 * the values typed in the dialog. Needs prepareAddRevisao first, so caracteristicasRevisao and
	 * both value arrays exist with the same size.
	 */
	public String addRevisao() {
		logger.debug("Adicionando Revisão...");
		if (revisao == null) {
			this.addErrorMessage("revisaoForm", "Erro revisão", "Estrutura de revisão inválida.");
			return null;
		}
		
		if (revisao.getDatRevisao() == null) {
			this.addErrorMessage("revisaoForm", "Erro revisão", "Data de revisão não informada.");
			return null;
		}
		
		if (revisao.getDescricao() == null ||
			revisao.getDescricao().length() == 0) {
			this.addErrorMessage("revisaoForm", "Erro revisão", "Descrição da revisão não informada.");
			return null;
		}
		
		// Codes other than approved and budgeted leave the revision's type unchanged.
		if (indTipoRevisao != null && (indTipoRevisao.equals(TipoRevisao.REVISAO_APROVADA.getCode()) || indTipoRevisao.equals(TipoRevisao.REVISAO_ORCADA.getCode()))) {
			revisao.setTipoRevisao(indTipoRevisao);
		}
		
		List<CaracteristicaPleito> itens = new ArrayList<CaracteristicaPleito>();
		int idx = 0;
		LocalDate sysDate = LocalDate.now();
		// idx walks both arrays in list order, which is why they must come from the same
		// prepareAddRevisao call.
		for (CaracteristicaPleito itemCaract : caracteristicasRevisao) {
			BigDecimal valorOrcado = orcamentoAtual[idx];
			BigDecimal valorAprovado = aprovadoAtual[idx];
			idx++;
			CaracteristicaPleito itemRevisao = new CaracteristicaPleito();
			itemRevisao.getId().setIdEmpresa(itemCaract.getId().getIdEmpresa());
			itemRevisao.getId().setIdPleito(itemCaract.getId().getIdPleito());
			itemRevisao.getId().setSequencia(itemCaract.getId().getSequencia());
			itemRevisao.setDataCaracteristica(itemCaract.getDataCaracteristica());
			itemRevisao.setOrcamento(itemCaract.getOrcamento());
			itemRevisao.setAprovado(itemCaract.getAprovado());
			itemRevisao.setStatus(itemCaract.getStatus());
			
			// Any typed value stamps the copy with today's date; otherwise the original date
			// stays. Example: budget 500 typed and approval left empty give orcamento 500, the
			// original aprovado and today's date.
			if (valorOrcado != null || valorAprovado != null) {
				itemRevisao.setDataCaracteristica(sysDate);
			}
			if (valorOrcado != null) {
				itemRevisao.setOrcamento(valorOrcado);
			}
			if (valorAprovado != null) {
				itemRevisao.setAprovado(valorAprovado);
			}
			itens.add(itemRevisao);
		}
		
		try {
			// A false result from saveRevisao returns null without a message here. Success
			// redirects to the full edit page, so the ficha reloads.
			if (pleitoService.saveRevisao(pleito.getId().getIdEmpresa(), pleito.getId().getIdPleito(), revisao, itens, coreMBean.getUsuario().getId())) {
				Map<String, String> parms = new HashMap<String, String>();
				parms.put("Revisão", String.format("%d - %s", revisao.getId().getRevisao(), revisao.getDescricao()));
				parms.put("Tipo revisão", revisao.getTipoRevisao().equals(TipoRevisao.REVISAO_APROVADA.getCode()) ? "Aprovada" : "Orçada");
				this.addFlashMessage("growl", "Revisão", "Revisão incluída com sucesso.");
			} else {
				return null;
			}
		} catch (BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			addErrorMessage(null, "Erro gravando revisão", bizExc);
			return null;
		}
		
		return String.format("/pages/pleitos/fichaPleitoEdit.faces?faces-redirect=true&idPleito=%d&idEmpresa=%d", pleito.getId().getIdPleito(), pleito.getId().getIdEmpresa());
	}

	
	/**
	 * Unlike addRevisao, there is no date check and no characteristic copies; only the revision's
	 * own fields go to updateRevisao.
	 */
	public String updateRevisao() {
		logger.debug("Adicionando Revisão...");
		if (revisao == null) {
			addErrorMessage("revisaoForm", "Erro revisão", "Estrutura de revisão inválida.");
			return null;
		}
		
		if (revisao.getDescricao() == null ||
			revisao.getDescricao().length() == 0) {
			addErrorMessage("revisaoForm", "Erro revisão", "Descrição da revisão não informada.");
			return null;
		}
		
		if (indTipoRevisao != null && (indTipoRevisao.equals(TipoRevisao.REVISAO_APROVADA.getCode()) || indTipoRevisao.equals(TipoRevisao.REVISAO_ORCADA.getCode()))) {
			revisao.setTipoRevisao(indTipoRevisao);
		}
		
		try {
			pleitoService.updateRevisao(revisao, coreMBean.getUsuario().getId());
			addFlashMessage("growl", "Revisão", "Revisão Alterada com sucesso.");
		} catch (BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			addErrorMessage(null, "Erro Salvando revisão", bizExc);
			return null;
		}
		
		return String.format("/pages/pleitos/fichaPleitoEdit.faces?faces-redirect=true&idPleito=%d&idEmpresa=%d", pleito.getId().getIdPleito(), pleito.getId().getIdEmpresa());
	}

	
	/**
	 * A new entry is appended to historicos and mirrored as a display row; an existing one only
	 * refreshes the displayed summary. Either way updateInfoUploadHistorico is then called with
	 * the entry.
	 */
	public void addHistorico() {
		logger.debug("Adicionando histórico da Bean={}", this.historico);
		if (this.historico == null) {
			this.addErrorMessage("histForm", "Erro", "Histórico para alterar não definido.");
			return;
		}
		
		if (historico.getDescricao() == null) {
			this.addErrorMessage("histForm", "Erro", "Descrição do Histórico não definido.");
			return;
		}
		
		if (historico.getDescricao() != null) {
			historico.setDescricao(historico.getDescricao());
		}
		
		if (historico.getDescricaoHtml() != null) {
			historico.setDescricaoHtml(historico.getDescricaoHtml());
		}
		
		if (historicos == null) {
			historicos = new ArrayList<>();
		}
		
		// The boolean bound to the page is stored as 'S' or 'N'.
		if (historico.isExternoFlag()) {
			historico.setExterno('S');
		} else {
			historico.setExterno('N');
		}
		
		// A new entry has neither a stored sequence nor a display sequence, and gets the highest
		// stored sequence plus one. Example: stored sequences 1, 2 and 5 give seqView 6. The
		// responsible user set by prepareHistorico supplies the name shown.
		if (historico.getId().getSequencia() == null && historico.getSeqView() == null) {
			Integer sequencia = 0;
			for (HistoricoPleito itemHist : historicos) {
				if (itemHist.getId().getSequencia() != null &&
					sequencia < itemHist.getId().getSequencia()) {
					sequencia = itemHist.getId().getSequencia();
				}
			}
			historico.setSeqView(sequencia + 1);
			historicos.add(historico);
			if (historico != null) {
				HistoricoPleitoVO historicoVO = new HistoricoPleitoVO(TipoHistorico.PLEITO);
				historicoVO.setDataHistorico(historico.getDatHistorico());
				historicoVO.setSequenciaAnexo(historico.getSeqArquivo());
				historicoVO.setSeqView(historico.getSeqView());
				historicoVO.setIdResponsavel(historico.getIdResponsavel());
				historicoVO.setResponsavel(historico.getResponsavel().getNome());
				historicoVO.setResumo(historico.getDescricao());
				historicoVO.setExterno(historico.getExterno());
				if (historico.getIdAnexo() != null && historico.getAnexo() != null) {
					historicoVO.setAnexo(historico.getAnexo());
				}
				historicosVO.add(historicoVO);
			}
		} else {
			historicoVO.setResumo(historico.getDescricao());
		}
		pleitoService.updateInfoUploadHistorico(this.historico, this.coreMBean.getUsuario().getId());
	}

	
	/**
	 * Document number and sender are required. The attachment id must already be set by
	 * handleUploadHistorico; without it the upload is reported as failed. On success the history
	 * is rebuilt from the service.
	 */
	public void addArquivoHistorico() {
		if (historico == null) return;
		if (historico.getNroDocumento() == null 
				|| historico.getNroDocumento().isEmpty()) {			
			addErrorMessage("msgAnexoHist", "Erro histórico", "Número do documento não informado.");
			return;
		}
		if (historico.getRemetente() == null
				|| historico.getRemetente().isEmpty()) {			
			addErrorMessage("msgAnexoHist", "Erro histórico", "Remetente do documento não informado.");
			return;
		}

		try {
			logger.debug("Adicionando arquivo ao histórico=" + this.historico.getId().getSequencia());
			if (historico.getIdAnexo() != null) {
				pleitoService.updateInfoUploadHistorico(this.historico, this.coreMBean.getUsuario().getId());
				fillHistoricoPleito();
				addFlashMessage("growl", "Histórico", "Arquivo de Histórico incluído com sucesso.");
			} else {
				addErrorMessage(null, "Histórico", "Impossível incluir histórico/anexo, erro de servidor. Repita a operação.");
			}
		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Erro histórico", bizExc.getMessage());
		}
	}

	
	/**
	 * Validates the characteristic, assigns a sequence, fills revision and type defaults and
	 * checks the schedule. It then either saves through the service (the pleito exists) or keeps
	 * the characteristic in memory until save (new pleito).
	 */
	public void addCaracteristica() {
		logger.debug("Adicionando caracteristica da Bean={}", this.caracteristica);
		if (this.caracteristica == null) {
			addErrorMessage("caracForm", "Erro caracteristica", "Caracteristica para alterar não definida.");
			return;
		}
		
		// At least one of description or location must be filled.
		if (this.caracteristica.getBase().getDescricao() == null &&
			this.caracteristica.getBase().getLocalizacao() == null) {
			addErrorMessage("caracForm", "Erro caracteristica", "Informe ao menos descrição ou localização.");
			return;
		}
		
		if (caracteristicasVO == null) {
			caracteristicasVO = new ArrayList<>();
		}
		
		// Example: rows with sequences 1 and 4 give the new characteristic sequence 5.
		if (caracteristica.getId().getSequencia() == null) {
			Integer sequencia = 0;
			for (CaracteristicaRevisaoVO itemCarac : caracteristicasVO) {
				if (itemCarac.getSeqCaracteristica() != null &&
					sequencia < itemCarac.getSeqCaracteristica()) {
					sequencia = itemCarac.getSeqCaracteristica();
				}
			}
			caracteristica.getId().setSequencia(sequencia + 1);
		}
		
		CaracteristicaPleitoBase base = this.caracteristica.getBase();
		
		// The base type defaults to the chosen revision type. The revision number defaults to 0
		// for the budgeted code and 1 for the approved code.
		if (base.getTipo() == null) {
			base.setTipo(indTipoRevisao);
		}
		if (base.getRevisao() == null) {
			if (base.getTipo().equals(TipoRevisao.REVISAO_ORCADA.getCode())) {
				base.setRevisao(0);
			} else if (base.getTipo().equals(TipoRevisao.REVISAO_APROVADA.getCode())) {
				base.setRevisao(1);
			}
		}
		
		// First revision in the list of the current type
		Integer ultimaRevisao = null;
		if (revisoes != null && !revisoes.isEmpty()) {
			for (RevisaoPleito rev : revisoes) {
				if (rev.getTipoRevisao().equals(indTipoRevisao)) {
					ultimaRevisao = rev.getId().getRevisao();
					break;
				}
			}
		}
		// Every schedule year is tied to the characteristic's sequence and, when one was found, to
		// that revision.
		for (CaracteristicaCronograma crono : cronogramas) {
			crono.getId().setSequencia(this.caracteristica.getId().getSequencia());
			if (ultimaRevisao != null) {
				crono.getId().setRevisao(ultimaRevisao);
			}
		}
		// Basic view skips the schedule check and only defaults the index to the company's
		// readjustment index.
		if (visaoBasica != null && visaoBasica) {
			if (this.caracteristica.getIdIndice() == null) {
				this.caracteristica.setIdIndice(empresaFicha.getIdIndiceReajuste());
			}
		} else {
			//Verificando Total Cronograma
			if (this.verifyTotalCronograma(this.cronogramas)) {
				// The verified total becomes the budget or the approved value by the chosen type.
				// Example: years 0 to 2 with 100, 200 and 0 and total 300 pass; a total of 250
				// fails with the message below.
				if (indTipoRevisao != null && indTipoRevisao.equals(TipoRevisao.REVISAO_ORCADA.getCode())) {
					this.caracteristica.setOrcamento(totalCronograma);
				} else if (indTipoRevisao != null && indTipoRevisao.equals(TipoRevisao.REVISAO_APROVADA.getCode())) {
					this.caracteristica.setAprovado(totalCronograma);
				}
				if (ultimaRevisao != null) {
					this.caracteristica.getId().setRevisao(ultimaRevisao);
				}
			} else {
				addErrorMessage("caracForm", "Erro caracteristica", "Os valores dos anos no Cronograma não se igualam ao valor no total da Característica.");
				return;
			}
		}
		caracteristica.setCronograma(this.cronogramas);
		if (pleito.getId().getIdPleito() != null) {
			try {
				// The stored pleito is refetched for saveCaracteristica. In basic view the total
				// is copied onto budget or approval by base type. The readjustment argument falls
				// back to zero when the company has no index.
				Pleito pleitoDB = pleitoService.getPleitoById(pleito.getId().getIdPleito(), pleito.getId().getIdEmpresa());
				if (visaoBasica) {
					if (caracteristica.getBase().getTipo().equals(TipoRevisao.REVISAO_ORCADA.getCode())) {
						caracteristica.setOrcamento(this.totalCronograma);
					} else if (caracteristica.getBase().getTipo().equals(TipoRevisao.REVISAO_APROVADA.getCode())) {
						caracteristica.setAprovado(this.totalCronograma);
					}
				}
				pleitoService.saveCaracteristica(pleitoDB, caracteristica, coreMBean.getUsuario().getId(), this.empresaFicha.getIndiceReajuste() == null ? BigDecimal.ZERO : this.empresaFicha.getIndiceReajuste().getIndiceIrt(), visaoBasica, this.getIPExterno());
			} catch (BusinessException bizExc) {
				logger.error("BizExc", bizExc);
				addErrorMessage("caracForm", "Erro adicionando Caracteristica", bizExc.getMessage());
				return;
			}
		} else {
			if (this.caracteristicas == null) {
				this.caracteristicas = new ArrayList<>();
			}
			// A new pleito keeps the characteristic in caracteristicas for save and shows it as a
			// table row with its initial values and schedule. The return skips the reload, which
			// would find nothing stored.
			this.caracteristicas.add(this.caracteristica);
			//se criado novo pleito, ainda livre, segue novo fluxo:
			CaracteristicaRevisaoVO revisao = new CaracteristicaRevisaoVO(this.caracteristica);
			revisao.setValorOrcadoInicial(caracteristica.getOrcamento());
			revisao.setValorAprovadoInicial(caracteristica.getAprovado());
			revisao.setAnosCronogramas(cronogramas);
			this.caracteristicasVO.add(revisao);
			return;
		}
		// Only after a server save is the table rebuilt from the service.
		this.fillCaracteristicas();
	}

	
	/**
	 * Replaces the entry with an equal id or appends a new one; nothing is stored until save
	 * passes valoresAprovados. Example: adding a value whose id equals one already listed keeps
	 * only the newer value.
	 */
	public void addPleitoAprovado() {
		if (this.pleitoValorAprovado == null) {
			this.addErrorMessage("valorAprovadoForm", "Erro Valor Aprovado", "Valor Aprovado não preenchido");
			return;
		}
		
		logger.debug("Adicionando Valores dos Pleitos aprovados da Bean={}", this.pleitoValorAprovado);
		if (this.valoresAprovados == null) {
			this.valoresAprovados = new ArrayList<PleitoValorAprovado>();
		}
		int idxPle = -1;
		for (int i = 0; i < this.valoresAprovados.size(); i++) {
			if (this.valoresAprovados.get(i).getId().equals(this.pleitoValorAprovado.getId())) {
				idxPle = i;
				break;
			}
		}
		if (idxPle > -1) {
			this.valoresAprovados.set(idxPle, this.pleitoValorAprovado);
		} else {
			this.valoresAprovados.add(this.pleitoValorAprovado);
		}
	}

	
	/**
	 * A blank approved value bound to the pleito's keys; the dialog fills the year and types.
	 */
	public void prepareValorAprovado() {
		this.pleitoValorAprovado = new PleitoValorAprovado();
		this.pleitoValorAprovado.getId().setIdEmpresa(this.pleito.getId().getIdEmpresa());
		this.pleitoValorAprovado.getId().setIdPleito(this.pleito.getId().getIdPleito());
	}

	
	
	/**
	 * Removes the first matching entry found scanning from the end, deletes it on the server by
	 * its composite key and stops. No match leaves the list unchanged and shows no message.
	 */
	public void removePleitoAprovado() {
		logger.debug("Removendo pleitoValorAprovado");
		if (this.pleitoValorAprovado == null) {
			this.addErrorMessage(null, "Pleitos Aprovados", "É necessário selecionar um valor de pleito para esta operação.");
			return;
		}
		
		try {
			for (int i = valoresAprovados.size() - 1; i >= 0; i--) {
				if (this.valoresAprovados.get(i).getId().equals(this.pleitoValorAprovado.getId())) {
					this.valoresAprovados.remove(i);
					pleitoService.removeValoreAprovado(
							this.pleitoValorAprovado.getId().getIdPleito(), 
							this.pleitoValorAprovado.getId().getIdEmpresa(), 
							this.pleitoValorAprovado.getId().getAnoConcessao(),
							this.pleitoValorAprovado.getId().getTipoCaracteristica(),
							this.pleitoValorAprovado.getId().getTipoFluxoCaixa());
					this.addFlashMessage("growl", "Valor Aprovado", "O Valor Aprovado foi removido com sucesso.");
					return;
				}
			}
		} catch (BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			addErrorMessage(null, "Erro removendo valor aprovado", bizExc);
		}
	}

	
	
	/**
	 * Converts the selected row to an entity. A row marked as a new view is handed to
	 * addCaracteristica; otherwise the schedule, base and characteristic are updated and the table
	 * reloaded.
	 */
	public void updateCaracteristica() {
		logger.debug("Modificando caracteristica...");
		if (this.selecaoCaracteristica == null) {
			addErrorMessage("caracEditForm", "Seleção característica", "Característica para alterar não definida.");
			return;
		}
				
		this.caracteristica = this.selecaoCaracteristica.toCaracteristica();
				
		CaracteristicaPleitoBase base = this.caracteristica.getBase();
		
		Boolean newVisao = this.selecaoCaracteristica.getNewVisao();
		if (newVisao != null && newVisao) {
			this.addCaracteristica();
		} else {
		
			try {
				// Basic view takes the value from totalCronograma: revision 0 sets the budget and
				// clears approval, revision 1 the opposite.
				if (this.visaoBasica != null && this.visaoBasica) {
					if (this.selecaoCaracteristica.getRevisao().equals(0)) {
						this.caracteristica.setOrcamento(this.totalCronograma);
						this.caracteristica.setAprovado(null);
					} else if (this.selecaoCaracteristica.getRevisao().equals(1)) {
						this.caracteristica.setOrcamento(null);
						this.caracteristica.setAprovado(this.totalCronograma);
					}
				}			
				
				// The schedule comes from the selected row, filled by internalEditCaracteristica
				// or editVisao; without one the update stops with the schedule message.
				List<CaracteristicaCronograma> cronograma = this.selecaoCaracteristica.getAnosCronogramas();
				if (cronograma == null ) {
					addErrorMessage("caracForm", "Erro caracteristica", "Os valores dos anos no Cronograma não se igualam ao valor no total da Característica.");
					return;
				} else {
					// Full view requires the year values to add up to totalCronograma. The
					// schedule is stored before the characteristic's values are updated.
					if ((this.visaoBasica == null || !this.visaoBasica) && !verifyTotalCronograma(cronograma)) {
						addErrorMessage("caracForm", "Erro caracteristica", "Os valores dos anos no Cronograma não se igualam ao valor no total da Característica.");
						return;
					}
					// The schedule is stored after its total is verified.
					pleitoService.updateCronograma(cronograma, coreMBean.getUsuario().getId());
				}
				// With a matching total, budget or approval is set from totalCronograma by base
				// type, and the other value is cleared.
				if (verifyTotalCronograma(cronograma)) {
					if (base.getTipo() != null && base.getTipo().equals(TipoRevisao.REVISAO_ORCADA.getCode())) {
						this.caracteristica.setOrcamento(this.totalCronograma);
						caracteristica.setAprovado(null);
					} else if (base.getTipo() != null && base.getTipo().equals(TipoRevisao.REVISAO_APROVADA.getCode())) {
						caracteristica.setOrcamento(null);
						caracteristica.setAprovado(this.totalCronograma);
					} 
				}
				// Base fields and the revision-specific characteristic are updated separately,
				// then the table is rebuilt.
				pleitoService.updateCaracteristicaBase(base, visaoBasica, coreMBean.getUsuario().getId());
				
				pleitoService.updateCaracteristica(this.caracteristica, visaoBasica, coreMBean.getUsuario().getId());
				
				this.fillCaracteristicas();
				this.addFlashMessage("growl", "Característica", "Alteração realizada com sucesso.");
				
			} catch (BusinessException bizExc) {
				logger.error("bizExc", bizExc);
				addErrorMessage(null, "Update Caract.", bizExc.getMessage());
			}
		}
	}

	
	public void removeCaracteristica() {
		// Without the remove permission the user is redirected and nothing is removed.
		if ( !coreMBean.getPermissoesAcesso().containsKey("Ficha Pleito - Características - Remover") ) {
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

		if ( this.selecaoCaracteristica == null ) {
			addErrorMessage(null, "Características", "É necessário selecionar uma característica para esta operação.");
			return;
		}

		CaracteristicaRevisaoVO caracView = this.selecaoCaracteristica;
		logger.debug("Removendo Característica {}", caracView.getSeqCaracteristica());
		try {
			// In basic view with a revision selected, idRevisao replaces the row's own revision
			// number. The selection is cleared after the table reloads.
			Integer revisao = caracView.getRevisao();
			if ( visaoBasica != null && visaoBasica && idRevisao != null ) {
				revisao = idRevisao;
			}
			pleitoService.removeCaracteristica(caracView.getIdPleito(), 
											   caracView.getIdEmpresa(),
											   caracView.getSeqCaracteristica(),		
											   revisao, 
											   getIPExterno(),
											   this.coreMBean.getUsuario().getId());
			fillCaracteristicas();
			this.selecaoCaracteristica = null;			
		} catch (BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			addErrorMessage(null, "Erro removendo característica", bizExc);
		}
	}

	

	

	/**
	 * Loads the stored schedule of the selected characteristic for nroRevisao and pads it with
	 * zero-valued years up to anosConcessao. It sets totalCronograma and stores the schedule on
	 * selecaoCaracteristica. Returns false after a redirect or service error so callers stop.
	 */
	private boolean internalEditCaracteristica(Integer nroRevisao) {
		if ( !coreMBean.getPermissoesAcesso().containsKey("Ficha Pleito - Características - Modificar") ) {
			try {
				ExternalContext ectx = getFacesCtx().getExternalContext();
				HttpServletRequest req = (HttpServletRequest) ectx.getRequest();
				ectx.redirect(req.getContextPath() + coreMBean.getMainPage());
			} catch (IOException ioExc) {
				logger.error("IOExc", ioExc);
				addErrorMessage(null, "Erro acessando", ioExc.getMessage());
			}
			return false;
		}
		
		List<CaracteristicaCronograma> cronogramasAnos = null;
		
		try {
			cronogramasAnos = pleitoService.findCronograma(this.selecaoCaracteristica.getIdEmpresa(), 
					  									   this.selecaoCaracteristica.getIdPleito(), 
					  									   this.selecaoCaracteristica.getSeqCaracteristica(), 
					  									   nroRevisao);
			
			tiposFluxoCaixa = pleitoService.findTiposFluxosCaixa(null);
		} catch (BusinessException bizExc) {
			logger.error("EJBExc", bizExc);
			addErrorMessage(null, "BizExc", bizExc);
			return false;
		}
		// Stored years keep their values and are marked in anosMap so the padding below only adds
		// missing years.
		ArrayList<CaracteristicaCronograma> loopCrono = new ArrayList<CaracteristicaCronograma>(this.empresaFicha.getAnosConcessao());
		
		Map<Integer, Boolean> anosMap = new HashMap<Integer, Boolean>();
		
		for (CaracteristicaCronograma crono : cronogramasAnos) {
			loopCrono.add(crono);
			anosMap.put(crono.getId().getAno(), true);
		}
		
		Integer ano = null;
		//Completa o cronograma com os anos ainda ausentes, com valor zero
		for (int i = 0; i <= (this.empresaFicha.getAnosConcessao() - cronogramasAnos.size()); i++) {
			CaracteristicaCronograma cronograma = new CaracteristicaCronograma();
			cronograma.getId().setIdEmpresa(this.selecaoCaracteristica.getIdEmpresa());
			cronograma.getId().setIdPleito(this.selecaoCaracteristica.getIdPleito());
			cronograma.getId().setRevisao(nroRevisao);
			cronograma.getId().setSequencia(this.selecaoCaracteristica.getSeqCaracteristica());
			ano = 0;
			while ( anosMap.containsKey(ano) ) {
				ano++;
				if ( ano > empresaFicha.getAnosConcessao() ) {
					break;
				}
			}
			anosMap.put(ano, true);
			cronograma.getId().setAno(ano);
			cronograma.setValor(BigDecimal.ZERO);
			loopCrono.add(cronograma);
		}
		
		// Full view sums the stored year values into the total. Basic view uses the row's initial
		// budget or initial approval, chosen by its revision type.
		if ( visaoBasica == false ) {
			this.totalCronograma= BigDecimal.ZERO;
			
			for (CaracteristicaCronograma caracCrono : cronogramasAnos) {
				if ( caracCrono.getValor() != null ) {
					totalCronograma = totalCronograma.add(caracCrono.getValor());
				}
			}
		} else if (selecaoCaracteristica.getTipoRevisao().equals(TipoRevisao.REVISAO_ORCADA.getCode())) {
			totalCronograma = selecaoCaracteristica.getValorOrcadoInicial();
			
		} else {
			totalCronograma = selecaoCaracteristica.getValorAprovadoInicial();
		}
		this.selecaoCaracteristica.setAnosCronogramas(loopCrono);		
		return true;
	}

	
	/**
	 * Selects a table row by revision type and sequence, then loads the indices and the row's
	 * attachment. With newVisao true it starts a fresh view with a blank schedule; otherwise it
	 * edits the stored schedule through internalEditCaracteristica.
	 */
	public void editVisao (Boolean newVisao, String tipoRevisao, Integer seqCaracteristica) {
		logger.debug("Modificando visão newVisao={}, tipoRevisao={}, seqCaracteristica={}...", new Object[] {newVisao, tipoRevisao, seqCaracteristica} );
		
		if ( seqCaracteristica == null ) {
			addErrorMessage("growl", "Seleção", "Caracteristica para alterar não selecionada.");
			return;
		}
		// The revision number is 0 for the budgeted code and 1 for any other code.
		char tipoRevisaoCode = tipoRevisao.charAt(0);
		int nroRevisao = (tipoRevisaoCode == TipoRevisao.REVISAO_ORCADA.getCode()) ? 0 : 1;
		
		this.selecaoCaracteristica = null;
		// With newVisao false the row must also match that revision number; otherwise type and
		// sequence are enough.
		for (CaracteristicaRevisaoVO item : caracteristicasVO) {
			if ( item.getTipoRevisao().equals(tipoRevisao.charAt(0)) && item.getSeqCaracteristica().equals(seqCaracteristica)) {
				if ( newVisao != null && ! newVisao) {
					if ( item.getRevisao().equals(nroRevisao) ) {			
						this.selecaoCaracteristica = item;
						break;
					}
				} else {
					this.selecaoCaracteristica = item;
					break;
				}
			}
		}
		
		if ( this.selecaoCaracteristica == null) {
			addErrorMessage("growl","Seleção", "Caracteristica para alterar não encontrada.");
			return;
		}
		
		//-- Obtendo os indices de Reajuste para depois serem utilizados
    	List<IndiceReajuste> indices = coreService.findIndicesReajuste(null, this.coreMBean.getEmpresaUser().getEmpresa().getId());
    	indiceReajuste = new ArrayList<>();
    	for( IndiceReajuste indice : indices) {
    		//-- Somente os indices com tipo de uso 'REE' sao mantidos
    		if( indice.getTipoUso().toString().contains("REE")) {
    				indiceReajuste.add(indice);
    		}
    	}
		
		// Identity and descriptive fields are copied before selecaoCaracteristica may be replaced
		// by a new view object below.
		Integer idPleito = this.selecaoCaracteristica.getIdPleito(); 
		Integer idEmpresa =	this.selecaoCaracteristica.getIdEmpresa();
		Integer seqCaract =	this.selecaoCaracteristica.getSeqCaracteristica();
		String localizacao=	this.selecaoCaracteristica.getLocalizacao();
		String descricao = this.selecaoCaracteristica.getDescricao();
		String status = this.selecaoCaracteristica.getStatusCaracteristica();
		
		String tipo = this.selecaoCaracteristica.getTipoCaracteristica();
		
		//-- Pegando o Anexo da Caracteristica do Pleito
		List<CaracteristicaPleito> caracItems = pleitoService.findCaracteristicasPleito(idPleito,idEmpresa,nroRevisao,seqCaract);
		anexoCaracteristica = null;
		anexosCaracteristica = null;
		selecaoCaracteristica.setIdAnexo(null);
		for(CaracteristicaPleito item: caracItems) {
			if(item.getIdAnexo()!=null) {
				selecaoCaracteristica.setIdAnexo(item.getIdAnexo());
				anexoCaracteristica = gedService.getAnexoById(idEmpresa, selecaoCaracteristica.getIdAnexo());
				anexosCaracteristica = new ArrayList<>();
				anexosCaracteristica.add(anexoCaracteristica);
			}			
		}
		
		// The starting total is the row's current budget when it has one.
		if ( this.selecaoCaracteristica.getValorOrcadoAtual() != null ) {
			this.totalCronograma = this.selecaoCaracteristica.getValorOrcadoAtual();			
		} 
		
		
		// A new view copies identity and descriptive fields and takes revision 0 with the initial
		// index, or revision 1 with the current index. It gets schedule years 0 to anosConcessao
		// at zero.
		if ( newVisao != null && newVisao ) {
			CaracteristicaRevisaoVO visao = new CaracteristicaRevisaoVO();
			visao.setNewVisao(newVisao);
			Integer idIndice = null;
			if ( tipoRevisaoCode == TipoRevisao.REVISAO_ORCADA.getCode() ) {
				visao.setRevisao(0);
				idIndice = this.selecaoCaracteristica.getIdIndiceInicial();
				visao.setIdIndiceInicial(idIndice);
			} else {
				visao.setRevisao(1);
				idIndice = this.selecaoCaracteristica.getIdIndiceAtual();
				visao.setIdIndiceAtual(idIndice);
			}
			visao.setIdEmpresa(this.pleito.getId().getIdEmpresa());
			visao.setIdPleito(this.pleito.getId().getIdPleito());
			visao.setSeqCaracteristica(seqCaract);
			visao.setLocalizacao(localizacao);
			visao.setDescricao(descricao);
			visao.setStatusCaracteristica(status);
			visao.setTipoCaracteristica(tipo);
			visao.setTipoRevisao(tipoRevisaoCode);
			visao.setIdUsuarioIns(this.coreMBean.getUsuario().getId());
			visao.setDatHorCadastro(LocalDateTime.now());
			LocalDate dateTime = LocalDate.now();
			visao.setDataCaracteristica(dateTime);
			
			
			this.selecaoCaracteristica = visao;
			
			cronogramas = new ArrayList<>();
			CaracteristicaCronograma cronograma = new CaracteristicaCronograma();
			cronograma.getId().setIdEmpresa(this.pleito.getId().getIdEmpresa());
			cronograma.getId().setIdPleito(this.pleito.getId().getIdPleito());
			cronograma.getId().setAno(0);
			cronograma.setValor(BigDecimal.ZERO);
			cronogramas.add(cronograma);
			
			if ( empresaFicha.getAnosConcessao() != null ) {
				for (int i = 1; i <= empresaFicha.getAnosConcessao(); i++) {
					CaracteristicaCronograma crono = new CaracteristicaCronograma();
					crono.getId().setIdEmpresa(this.pleito.getId().getIdEmpresa());
					crono.getId().setIdPleito(this.pleito.getId().getIdPleito());
					crono.getId().setAno(i);
					crono.setValor(BigDecimal.ZERO);
					cronogramas.add(crono);
				}
			}
			this.selecaoCaracteristica.setAnosCronogramas(cronogramas);
			
			this.totalCronograma = BigDecimal.ZERO;
			
		} else {
			// Existing view: revision 0 or 1 is set from the type. For the approved one,
			// valorTirAprovado replaces valorTir before the stored schedule is loaded.
			this.selecaoCaracteristica.setNewVisao(false);
			this.selecaoCaracteristica.setTipoRevisao(tipoRevisaoCode);
			if ( tipoRevisaoCode == TipoRevisao.REVISAO_ORCADA.getCode() ) {
				this.selecaoCaracteristica.setRevisao(0);
			} else {
				this.selecaoCaracteristica.setRevisao(1);
				this.selecaoCaracteristica.setValorTir(this.selecaoCaracteristica.getValorTirAprovado());
			}
			
			if ( ! internalEditCaracteristica(tipoRevisaoCode == TipoRevisao.REVISAO_ORCADA.getCode() ? 0 : 1) ) {
				return ;
			}
			
		}
		
	}

	

	/**
	 * Needs a selected row. valorTir falls back to valorTirAprovado when empty; the schedule for
	 * the row's own revision is then loaded and cash-flow types are refreshed.
	 */
	public void editCaracteristica() {
		logger.debug("Modificando caracteristica...");
		
		if ( this.selecaoCaracteristica == null ) {
			addErrorMessage(null, "Erro caracteristica", "Selecione uma característica para editar.");
			return;
		}
		if(this.selecaoCaracteristica.getValorTir()==null) {
			this.selecaoCaracteristica.setValorTir(this.selecaoCaracteristica.getValorTirAprovado());
		}
		if ( ! internalEditCaracteristica(this.selecaoCaracteristica.getRevisao()) ) {
			return;
		}
		
		
		try {
			tiposFluxoCaixa = pleitoService.findTiposFluxosCaixa(null);
		} catch (BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			addErrorMessage(null, "BizExc", bizExc);
		}
	}

	
	
	
	/**
	 * Only checks that an approved value is selected; the dialog edits the object in place and
	 * addPleitoAprovado stores it in the list.
	 */
	public void editValoreAprovado() {
		logger.debug("Modificando valores aprovados...");		
		if ( this.pleitoValorAprovado == null ) {
			addErrorMessage(null, "Erro Valor Aprovado", "Valor Aprovado para alterar não definido.");
			return;
		}
		
	}

	
	public void editHistorico() {
		logger.debug("Modificando histórico...");
		
		// Without the modify permission the user is redirected and nothing is selected for
		// editing.
		if ( !coreMBean.getPermissoesAcesso().containsKey("Ficha Pleito - Históricos - Modificar") ) {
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
		
		if ( this.historicoVO == null ) {
			addErrorMessage(null, "Erro histórico", "Histórico para alterar não definido.");
			return;
		}
		
		// Correspondence rows can't be edited as histories.
		if ( this.historicoVO.getTipo().equals(TipoHistorico.CORRESPONDENCIA) ) {
			addErrorMessage(null, "Erro histórico", "Histórico com origem em correspondências.");
			return;
		}
		
		
		for (HistoricoPleito hist : historicos) {
			if ( hist.getId().getSequencia().equals(this.historicoVO.getSeqView()) ) {
				this.historico = hist;				
				break;
			}
		}
	}

	
	
	
	/**
	 * A stored entry's attachment is removed first, when it has one. Only if that succeeds is the
	 * entry removed on the server. A correspondence row is unlinked by saving it with a null
	 * pleito. The history is rebuilt in both cases.
	 */
	public void removeHistorico() {
		logger.debug("Removendo histórico da Bean={}", historico);
		if ( !coreMBean.getPermissoesAcesso().containsKey("Ficha Pleito - Históricos - Remover") ) {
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
		
		

		if ( this.historicoVO == null ) {
			addErrorMessage("growl", "Histórico", "É necessário selecionar um histórico para esta operação.");
			return;
		}		
		logger.debug("Removendo Historico sequencia = {}", this.historicoVO.getSeqView());
		
		if ( ! this.historicoVO.getTipo().equals(TipoHistorico.CORRESPONDENCIA) ) {
			historico = pleitoService.getPleitoHistoricoBySeq(pleito.getId().getIdPleito(), pleito.getId().getIdEmpresa(), this.historicoVO.getSeqView());
			for (int i = historicos.size()-1; i >= 0; i--) {
				if ( historicos.get(i).getSeqView().equals(this.historicoVO.getSeqView()) ) {
					
					Boolean confirmacao = false;
					if(historico.getIdAnexo()!=null) {
						confirmacao = pleitoService.removeAnexoHistorico(historico, this.coreMBean.getUsuario().getId());
					}else {
						confirmacao = true;
					}
					if(confirmacao) {
						if ( pleitoService.removeHistorico(historico.getId().getIdPleito(), 
								historico.getId().getIdEmpresa(), 
								historico.getId().getSequencia(), 
								this.coreMBean.getUsuario().getId(),
								getIPExterno()) ) {						
							historicos.remove(i);
							historicosVO.remove(i);
							Map<String, String> parms = new HashMap<String, String>();
							parms.put("Histórico", historico.getDescricaoHtml());
							addFlashMessage("growl", "Histórico", "O Histórico foi removido com sucesso .");
						}
						break;						
					} else {
						addErrorMessage(null, "Anexo Histórico", "Não foi possivel excluir o anexo desse Histórico.");
						break;						
					}					
				}
			}			
		} else { 			
			correspondenciaService.savePleito(pleito.getId().getIdEmpresa(), historicoVO.getIdReferencia(), null, this.coreMBean.getUsuario().getId());
			addFlashMessage("growl", "Histórico", "Ligação com Correspondência removida com sucesso.");
		}		
		fillHistoricoPleito();
		
	}

		

	/**
	 * Stores the uploaded file in the document store under the pleito module's history folder. The
	 * new attachment id and the next file sequence go onto historico; addArquivoHistorico persists
	 * them later.
	 */
	public void handleUploadHistorico(FileUploadEvent event) {
		logger.debug("Efetuando upload Histórico, arquivo=" + event.getFile().getFileName());

		if ( historico == null ) {
			addErrorMessage("msgAnexoHist", "Upload histórico", "É necessário selecionar um histórico para esta operação.");
			return;
		
		}
		String extensao = FilenameUtils.getExtension(event.getFile().getFileName()).toLowerCase();

		// Files whose extension validaDocumento rejects are refused before anything is stored.
		if(!validaDocumento(extensao)){
			addErrorMessage("msgAnexoHist", "Anexo Historico", "Extensão do arquivo não é válida!");
			return;
		}	
		
		UploadedFile file = event.getFile();
				
		// try-with-resources closes the upload stream even when createAnexo fails.
		try ( InputStream istream = file.getInputStream() ) {
						
			UploadedFileInfo fileInfo = new UploadedFileInfo (file.getFileName(),
																file.getContentType(),
					                                            file.getSize(),
					                                            istream);
			
			Anexo anexo = gedService.createAnexo(pleito.getId().getIdEmpresa(),
                    							 TipoModulo.PLEITOS.getSigla(),
                    							 "Histórico", "Anexos do Histórico de Pleitos", "Pleitos\\Históricos",
                    							 null, pleito.getIdAreaInteressada(), fileInfo, this.coreMBean.getUsuario().getId(), LocalDateTime.now(), null, null);
			
			
			historico.setIdAnexo(anexo.getId().getIdAnexo());
			historico.setSeqArquivo(pleitoService.getNextSeqArquivoHistorico(pleito.getId().getIdEmpresa(),pleito.getId().getIdPleito()));
			
		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Erro upload", bizExc);
		} catch (IOException ioExc) {
			logger.error("ioExc", ioExc);
			addErrorMessage(null, "Erro upload", ioExc.getMessage());
		}
		
	}

	
	/**
	 * Needs prepareArquivo first so pleitoArquivo exists. The stored Anexo and the next file
	 * sequence are written onto it, and addArquivo saves the entry.
	 */
	public void handleUploadArquivo(FileUploadEvent event) {
		logger.debug("Efetuando upload Arquivos, arquivo=" + event.getFile().getFileName());

		if (arquivos == null)
			arquivos = new ArrayList<PleitoArquivo>();

		String extensao = FilenameUtils.getExtension(event.getFile().getFileName()).toLowerCase();

		if (!validaDocumento(extensao)) {
			addErrorMessage(null, "Arquivo", "Extensão do arquivo não é válida!");
			return;
		}
			
		UploadedFile file = event.getFile();
		
		try (InputStream istream = file.getInputStream()) {
			
			UploadedFileInfo fileInfo = new UploadedFileInfo(
						file.getFileName(),
						file.getContentType(),
						file.getSize(), istream);
			
			Anexo anexo = gedService.createAnexo(pleito.getId().getIdEmpresa(), TipoModulo.PLEITOS.getSigla(), 
					"Arquivos", "Anexos do Pleito", "Pleitos\\Anexos", null, pleito.getIdAreaInteressada(), fileInfo, 
					coreMBean.getUsuario().getId(), LocalDateTime.now(), null, null);
			
			pleitoArquivo.setIdAnexo(anexo.getId().getIdAnexo());
			pleitoArquivo.setAnexo(anexo);
			
			pleitoArquivo.getId().setSequencia(pleitoService.getNextSeqArquivo(pleito.getId().getIdEmpresa(), pleito.getId().getIdPleito()));
			
		} catch (BusinessException bizExc) {
			
			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Erro upload", bizExc);
		} catch (IOException ioExc) {
			logger.error("ioExc", ioExc);
			addErrorMessage(null, "Erro upload", ioExc.getMessage());
		}
	}

	
	/**
	 * Rebuilds the characteristics table, its totals and the type-by-status summary. Rows come as
	 * Object[] from findCaracteristicasInicioAtual, and the column indexes below follow that
	 * query's order.
	 */
	@SuppressWarnings("unchecked")
	public void fillCaracteristicas() {
		StringBuilder keyMap = new StringBuilder();
		LinkedHashMap<String, ResumoCaracteristicaVO> mapResumo = new LinkedHashMap<String, ResumoCaracteristicaVO>();
		
		List<Object[]> caracteristicasIniAtu = null;
		ResumoCaracteristicaVO resumoVO = null;
		List<Object[]> resumoData = null;
		BigDecimal valorIrt = null;
		
		Integer idEmpresa = pleito.getId().getIdEmpresa();
		Integer idPleito = pleito.getId().getIdPleito();
		
		// Both total lists are refilled with zeros: six summary totals and eight table totals.
		if (totalResumo == null)
			totalResumo = new ArrayList<BigDecimal>(6);
		else
			totalResumo.clear();
		
		if (caracteristicas == null)
			caracteristicas = new ArrayList<CaracteristicaPleito>();
		
		if (totalCaracteristica == null) {
			totalCaracteristica = new ArrayList<BigDecimal>(8);
		} else {
			totalCaracteristica.clear();
			totalCaracteristica = new ArrayList<BigDecimal>(8);
		}
		
		for (int i = 0; i < 8; i++)
			totalCaracteristica.add(BigDecimal.ZERO);
		
		for (int i = 0; i < 6; i++)
			totalResumo.add(BigDecimal.ZERO);
		
		Integer idx = 0;
		
		// One summary entry is created per resumo and status pair, so every pair appears even
		// without data. Types sharing a resumo value share one entry, whose tipoResumo is the code
		// of the first such type. Sequences count up in insertion order.
		for (TipoCaracteristicaPleito tipoCaracteristica : TipoCaracteristicaPleito.values()) {

			for (TipoStatusCaracteristicaPleito tipoStatus : TipoStatusCaracteristicaPleito.values()) {
				
				keyMap = new StringBuilder();
				keyMap.append(tipoCaracteristica.getResumo());
				keyMap.append(":");
				keyMap.append(tipoStatus.getCode());
				
				resumoVO = mapResumo.get(keyMap.toString());
				
				if (resumoVO == null) {
					resumoVO = new ResumoCaracteristicaVO();
					resumoVO.setSequencia(++idx);
					resumoVO.setTipoResumo(tipoCaracteristica.getCode());
					resumoVO.setStatus(tipoStatus.getCode());
					mapResumo.put(keyMap.toString(), resumoVO);
				}
				
				
			}
			
		}
		
		logger.debug("Buscando caracteristicas, idRevisao" + idRevisao);
		
		caracteristicasVO = new ArrayList<CaracteristicaRevisaoVO>();
		
		// For an unsaved pleito the method stops here with an empty table and zero totals.
		if (pleito.getId().getIdPleito() == null || pleito.getId().getIdEmpresa() == null)
			return;
		
		caracteristicasIniAtu = pleitoService.findCaracteristicasInicioAtual(idPleito, idEmpresa, idRevisao, visaoBasica);
		
		if (caracteristicasIniAtu != null) {
			
			List<Object[]> caracteristicasVpl = pleitoService.findVplOrcadoAprovado(idPleito, idEmpresa, pleito.getRevisaoOrcada(), pleito.getRevisaoAprovada());
			
			tiposCaracteristicas = new ArrayList<String>(caracteristicasIniAtu.size());
			statusCaracteristicas = new ArrayList<String>(caracteristicasIniAtu.size());
			
			for (Object[] data : caracteristicasIniAtu) {
				
				
				CaracteristicaRevisaoVO caractVO = new CaracteristicaRevisaoVO();
				
				caractVO.setIdEmpresa(idEmpresa);
				caractVO.setIdPleito(idPleito);
				caractVO.setRevisao(idRevisao);
				// Column 0 is the characteristic's sequence; every row gets the revision currently
				// in idRevisao.
				caractVO.setSeqCaracteristica((Integer)data[0]);
				
				if (data[1] != null) caractVO.setLocalizacao(data[1].toString());
				if (data[2] != null) caractVO.setDescricao(data[2].toString());
				if (data[3] != null) caractVO.setItemAbertoPER(data[3].toString());
				if (data[4] != null) caractVO.setIdItemPer((Integer)data[4]);
				if (data[5] != null) caractVO.setDepreciacao((Integer)data[5]);
				if (data[6] != null) caractVO.setTipoCaracteristica(data[6].toString());
				if (data[7] != null) caractVO.setDataCaracteristica(data[7] instanceof LocalDate dataCarac ? dataCarac : new java.sql.Date(((Date)data[7]).getTime()).toLocalDate());
				if (data[8] != null) caractVO.setStatusCaracteristica(data[8].toString());
				
				// The IRT values default to zero when their columns are null.
				caractVO.setValorIrtInicial(BigDecimal.ZERO);
				caractVO.setValorIrtAprovado(BigDecimal.ZERO);
				if (data[20] != null) caractVO.setValorIrtInicial((BigDecimal)data[20]);		
				if (data[21] != null) caractVO.setValorIrtAprovado((BigDecimal)data[21]);		
				
				if (data[22] != null) caractVO.setIdTipoCaracteristica((Integer)data[22]);
 
				// Column 9 is the initial revision; full view takes initial values only when it is
				// 0.
				Integer idRevInicial = 0;
				if (data[9] != null) idRevInicial = (Integer)data[9];
				
				if (data[10] != null)  {
					caractVO.setIdTipoFluxoCaixa((Integer)data[10]);					
				}
 
				// Basic view reads the initial budget from column 11 and the initial approval from
				// column 14. Full view reads 11 and 12 as initial values and 13 and 14 as current
				// values.
				if (visaoBasica != null && visaoBasica == true) {
					if (data[11] != null) caractVO.setValorOrcadoInicial((BigDecimal)data[11]);
					if (data[14] != null) caractVO.setValorAprovadoInicial((BigDecimal)data[14]);
			    } else {
			    	if (idRevInicial == 0) {
					    if (data[11] != null) caractVO.setValorOrcadoInicial((BigDecimal)data[11]);
					    if (data[12] != null) caractVO.setValorAprovadoInicial((BigDecimal)data[12]);
				    }
				
				    if (data[13] != null) caractVO.setValorOrcadoAtual((BigDecimal)data[13]);
				    if (data[14] != null) caractVO.setValorAprovadoAtual((BigDecimal)data[14]);
			    }
				
				if (data[15] != null) caractVO.setValorVplInicial((BigDecimal)data[15]);
				if (data[16] != null) caractVO.setValorVplAtual((BigDecimal)data[16]);
				if (data[17] != null) caractVO.setTipoRevisao(data[17].toString().charAt(0));
				
				if (data[18] != null) caractVO.setValorTir((BigDecimal)data[18]);
				if (data[19] != null) caractVO.setValorTirAprovado((BigDecimal)data[19]);
				
				if (data[23] != null) caractVO.setIdAnexo((Integer)data[23]);
				
				if (data[24] != null) caractVO.setIdIndiceInicial((Integer)data[24]);
				if (data[25] != null) caractVO.setIdIndiceAtual((Integer)data[25]);
				
				if (data[26] != null) caractVO.setIndiceInicial((String)data[26]);
				if (data[27] != null) caractVO.setIndiceAtual((String)data[27]);
				
				// Basic view derives the current values with calculaVPLAtual from the initial
				// value, TIR, IRT and index of each side. The result is converted through its
				// string form.
				if (visaoBasica != null && visaoBasica == true) {
					caractVO.setValorOrcadoAtual(new BigDecimal(pleitoService.calculaVPLAtual(empresaFicha.getSigla(), caractVO.getValorOrcadoInicial(),
							caractVO.getValorTir(), caractVO.getValorIrtInicial(), caractVO.getIdIndiceInicial()).toString()));
					caractVO.setValorAprovadoAtual(new BigDecimal(pleitoService.calculaVPLAtual(empresaFicha.getSigla(), caractVO.getValorAprovadoInicial(),
							caractVO.getValorTirAprovado(), caractVO.getValorIrtAprovado(), caractVO.getIdIndiceAtual()).toString()));
					
				} 
				
				caracteristicasVO.add(caractVO);
				tiposCaracteristicas.add(caractVO.getTipoCaracteristica());
				statusCaracteristicas.add(caractVO.getStatusCaracteristica());
			}						

			// Values from findVplOrcadoAprovado replace the VPL columns for the row with the same
			// sequence. A matching row with nulls sets them to null.
			if (caracteristicasVO != null && caracteristicasVpl != null) {

				for (CaracteristicaRevisaoVO caracVO : caracteristicasVO) {

					for (Object[] vplVO : caracteristicasVpl) {

						Integer seqCar = (Integer)vplVO[0];

						if (seqCar != null && caracVO.getSeqCaracteristica().equals(seqCar)) {

							BigDecimal valorVplIni = null;
							BigDecimal valorVplAtu = null;

							if (vplVO[1] != null)
								valorVplIni = (BigDecimal)vplVO[1];

							if (vplVO[2] != null)
								valorVplAtu = (BigDecimal)vplVO[2];

							caracVO.setValorVplInicial(valorVplIni);
							caracVO.setValorVplAtual(valorVplAtu);

						}
					}
				}
			}
			
		}		
		
		// Incrementando totais...
		for (CaracteristicaRevisaoVO itemVO : caracteristicasVO) {
			
			// Total positions: 0 initial budget, 1 current budget, 2 initial approval, 3 current
			// approval, 4 difference, 5 initial VPL, 6 current VPL, 7 VPL difference.
			if (itemVO.getValorOrcadoInicial() != null)
				totalCaracteristica.set(0, totalCaracteristica.get(0).add(itemVO.getValorOrcadoInicial()));
			
			if (itemVO.getValorOrcadoAtual() != null)
				totalCaracteristica.set(1, totalCaracteristica.get(1).add(itemVO.getValorOrcadoAtual()));
				
			if (itemVO.getValorAprovadoInicial() != null)
				totalCaracteristica.set(2, totalCaracteristica.get(2).add(itemVO.getValorAprovadoInicial()));
			
			if (itemVO.getValorAprovadoAtual() != null)
				totalCaracteristica.set(3, totalCaracteristica.get(3).add(itemVO.getValorAprovadoAtual()));
			
			totalCaracteristica.set(4, totalCaracteristica.get(4).add(itemVO.getDiferenca()));
			
			if (itemVO.getValorVplInicial() != null)	
				totalCaracteristica.set(5, totalCaracteristica.get(5).add(itemVO.getValorVplInicial()));
			
			if (itemVO.getValorVplAtual() != null)	
				totalCaracteristica.set(6, totalCaracteristica.get(6).add(itemVO.getValorVplAtual()));
			
			if (itemVO.getDiferencaVpl() != null)	
				totalCaracteristica.set(7, totalCaracteristica.get(7).add(itemVO.getDiferencaVpl()));
			
		}
		
		// Each summary row holds resumo, status, pleito value, approved value and IRT. The key
		// from the first two columns must match a map key; rows with no matching entry are
		// ignored.
		resumoData = pleitoService.findSummaryCaracteristicasUltimaRevisao(pleito.getId().getIdPleito(), pleito.getId().getIdEmpresa());
		
		for (Object[] itemData : resumoData) {

			keyMap = new StringBuilder();
			keyMap.append(itemData[0]);
			keyMap.append(":");
			keyMap.append(itemData[1]);
			
			resumoVO = mapResumo.get(keyMap.toString());
			
			if (resumoVO != null) {

				// Obtendo o indice atual...
				valorIrt = BigDecimal.ZERO;
				// A null IRT counts as zero, so that row adds nothing to the current values.
				if (itemData[4] != null)
					valorIrt = (BigDecimal)itemData[4];
				
				if (itemData[2] != null) {
					
					if (resumoVO.getValPleitoBaseAnterior() == null)
						resumoVO.setValPleitoBaseAnterior(BigDecimal.ZERO);
	
					resumoVO.setValPleitoBaseAnterior(resumoVO.getValPleitoBaseAnterior().add((BigDecimal)itemData[2]));

					if (resumoVO.getValPleitoBaseAtual() == null)
						resumoVO.setValPleitoBaseAtual(BigDecimal.ZERO);

					// Each row is multiplied by its IRT and then added to the running total.
					// Example: running 100, row 50, IRT 1.1 gives 100 + 50 × 1.1 = 155.
					resumoVO.setValPleitoBaseAtual(resumoVO.getValPleitoBaseAtual().add(((BigDecimal)itemData[2]).multiply(valorIrt)));
				}
				
				if (itemData[3] != null) {
					
					if (resumoVO.getValAprovadoBaseAnterior() == null)
						resumoVO.setValAprovadoBaseAnterior(BigDecimal.ZERO);
				
					resumoVO.setValAprovadoBaseAnterior(resumoVO.getValAprovadoBaseAnterior().add((BigDecimal)itemData[3]));	
					
				    if (resumoVO.getValAprovadoBaseAtual() == null)
				    	resumoVO.setValAprovadoBaseAtual(BigDecimal.ZERO);

				    resumoVO.setValAprovadoBaseAtual(resumoVO.getValAprovadoBaseAtual().
				    		add(((BigDecimal)itemData[3]).multiply(valorIrt)));

				    
				}
								
			}
		}
		
		// Summary total positions: 0 and 1 previous pleito and approved values, 2 previous
		// difference, 3 and 4 current pleito and approved values, 5 current difference.
		for (ResumoCaracteristicaVO itemVO : mapResumo.values()) {
			
			if (itemVO.getValPleitoBaseAnterior() != null)
				totalResumo.set(0, totalResumo.get(0).add(itemVO.getValPleitoBaseAnterior()));

			if (itemVO.getValAprovadoBaseAnterior() != null && itemVO.getValAprovadoBaseAnterior() != BigDecimal.ZERO)
				totalResumo.set(1, totalResumo.get(1).add(itemVO.getValAprovadoBaseAnterior()));
			
			if (itemVO.getValDiferencaAnterior() != null)
				totalResumo.set(2, totalResumo.get(2).add(itemVO.getValDiferencaAnterior()));
				
			if (itemVO.getValPleitoBaseAtual() != null)
				totalResumo.set(3, totalResumo.get(3).add(itemVO.getValPleitoBaseAtual()));
			
			if (itemVO.getValAprovadoBaseAtual() != null)
				totalResumo.set(4, totalResumo.get(4).add(itemVO.getValAprovadoBaseAtual()));
			
			if (itemVO.getValDiferencaAtual() != null)
				totalResumo.set(5, totalResumo.get(5).add(itemVO.getValDiferencaAtual()));
			
		}
		
		// The list keeps the LinkedHashMap's type-by-status insertion order.
		resumoCaracteristica = new ArrayList<ResumoCaracteristicaVO>(mapResumo.size());
		resumoCaracteristica.addAll(mapResumo.values());
	}

	
	/**
	 * Reloads the revisions and sets idRevisao: the first listed revision in full view, 1 in basic
	 * view. Each revision is split by type; one without a type counts as budgeted.
	 */
	private void initRevisoes() {

		revisoesOrcadas = new ArrayList<RevisaoPleito>();
		revisoesAprovadas = new ArrayList<RevisaoPleito>();
		
		revisoes = pleitoService.findRevisoesPleito(pleito.getId().getIdPleito(), pleito.getId().getIdEmpresa(), true, acessoExterno);
		
		if (revisoes != null && !revisoes.isEmpty()) {
			
			if (!visaoBasica)
				this.idRevisao = revisoes.get(0).getId().getRevisao();
			else 
				this.idRevisao = 1;
		
			for (RevisaoPleito rev : revisoes) {
				
				if (rev.getTipoRevisao() != null && rev.getTipoRevisao().equals(TipoRevisao.REVISAO_APROVADA.getCode()))
					revisoesAprovadas.add(rev);
				else
					revisoesOrcadas.add(rev);
	
				// Tariff revisions whose id equals this revision's tariff revision id are removed
				// from revisoesTarifarias.
				if (rev.getIdRevisaoTarifaria() != null) {
					
					for (int idx = 0; idx < revisoesTarifarias.size(); idx++) {
						
						if (revisoesTarifarias.get(idx).getId().getIdRevisao().equals(rev.getIdRevisaoTarifaria())) {
							revisoesTarifarias.remove(idx);
							idx = 0;
						}
						
					}
					
				}

			}
		}
		
	}

	
	/**
	 * Without a selected revision nothing reloads.
	 */
	public void handleSelectRevisao() {
		
		if (this.idRevisao == null)
			return;
		
		logger.debug("Selecionando revisão...");
		fillCaracteristicas();
	}

	
	/**
	 * Reads idx and tipoUpdate from the request. "T" sends the row's type id with a null status;
	 * "S" sends the first character of its status with a null type; any other value sends both
	 * null. Example: idx 2 and tipoUpdate S with status "A" send status 'A' for the third row.
	 */
	public void updateTipoStatusCaracteristica() {

		logger.debug("Atualizando status e tipo das características...");

		Map<String, String> params = FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap();

		Integer idx = null;
		if (params.containsKey("idx"))
			idx = Integer.valueOf(params.get("idx"));

		String tipoUpdate = null;
		if (params.containsKey("tipoUpdate"))
			tipoUpdate = params.get("tipoUpdate");

		if (idx != null && tipoUpdate != null) {

			CaracteristicaRevisaoVO carac = caracteristicasVO.get(idx);

			if (carac == null) {
				addErrorMessage(null, "Erro Caracteristica", "Erro buscando característica...");
				return;
			}

			Integer tipo = null;
			Character status = null;

			if (tipoUpdate.equals("T")) {
				tipo = carac.getIdTipoCaracteristica();
			} else if (tipoUpdate.equals("S")) {
				status = carac.getStatusCaracteristica().charAt(0);
			}

			try {

				this.pleitoService.updateTipoStatusCaracteristica(carac, pleito.getId().getIdEmpresa(), carac.getIdPleito(),
						carac.getSeqCaracteristica(), carac.getRevisao(), tipo, status, coreMBean.getUsuario().getId());

				fillCaracteristicas();
			
			} catch (BusinessException bizExc) {
				logger.error("BizExc", bizExc);
				addErrorMessage(null, "Erro Update de Caracteristicas", bizExc);
			}

		} else {
			addErrorMessage(null, "Erro Parâmetro", "informe os parâmetros corretamente..");
		}

	}

	/**
	 * Selects the history row whose seqView equals the request's seqHistorico. When none matches,
	 * historicoVO stays null and an error is shown.
	 */
	public void viewUploadedFile(ActionEvent evt) {
		logger.debug("Visualizando upload =" + evt.toString());

		Map<String, String> params = FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap();
		Integer seqHistorico = null;

		if (params.containsKey("seqHistorico"))
			seqHistorico = Integer.valueOf(params.get("seqHistorico"));

		this.historicoVO = null;

		if (historicosVO != null && !historicosVO.isEmpty()) {
			for (HistoricoPleitoVO itemHist : historicosVO) {
				if (itemHist.getSeqView().equals(seqHistorico)) {
					this.historicoVO = itemHist;
					break;
				}
			}
		}

		if (this.historicoVO == null)
			addErrorMessage(null, "Histórico", "Impossível encontrar o histórico");

	}

	/**
	 * Selects the file whose stored sequence equals the request's seqArquivo; none found leaves
	 * pleitoArquivo null with an error.
	 */
	public void viewUploadedFileArquivo(ActionEvent evt) {
		logger.debug("Visualizando arquivo pleito=" + evt.toString());

		Map<String, String> params = FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap();
		Integer seqArquivo = null;

		if (params.containsKey("seqArquivo"))
			seqArquivo = Integer.valueOf(params.get("seqArquivo"));

		this.pleitoArquivo = null;

		if (arquivos != null && !arquivos.isEmpty()) {
			for (PleitoArquivo itemArq : arquivos) {
				if (itemArq.getId().getSequencia().equals(seqArquivo)) {
					this.pleitoArquivo = itemArq;
					break;
				}
			}
		}

		if (this.pleitoArquivo == null)
			addErrorMessage(null, "Arquivo", "Impossível encontrar o arquivo");

	}

	/**
	 * Wraps the characteristic's attachment in a new PleitoArquivo without keys, held in
	 * pleitoArquivo for the file view.
	 */
	public void viewUploadedFileArquivoCarac(Anexo anexoCaracteristica) {

		if (anexoCaracteristica == null) {
			addErrorMessage(null, "Arquivo", "Impossível encontrar o arquivo");
			return;
		}

		logger.debug("viewUploadedFileArquivoCarac: {}" + anexoCaracteristica.getNome());

		this.pleitoArquivo = new PleitoArquivo();
		this.pleitoArquivo.setAnexo(anexoCaracteristica);

	}

	/**
	 * Only checks that a file is selected; the dialog reads pleitoArquivo directly.
	 */
	public void visualizarInfoArquivo() {

		logger.debug("visualizando detalhes do arquivo ...");
		if (this.pleitoArquivo == null) {
			addErrorMessage(null, "Erro Arquivo", "Arquivo para alterar não definido.");
			return;
		}

	}

	/**
	 * Cria um arquivo chamando o servico.
	 */
	public void addArquivo() {

		// Without a prepared entry nothing happens; an entry without an uploaded attachment is
		// refused with a message.
		if (this.pleitoArquivo == null) {
			return;
		}

		// Estabelece arquivo do upload.
		if (this.pleitoArquivo.getIdAnexo() == null) {
			addErrorMessage("msgAnexoArq", "Erro Arquivo", "Arquivo de Upload não encontrado.");
			return;
		}

		if (this.arquivos == null)
			this.arquivos = new ArrayList<>();

		// The boolean bound to the page is stored as 'S' or 'N'.
		if (this.pleitoArquivo.isExternoFlag()) {
			this.pleitoArquivo.setExterno('S');
		} else {
			this.pleitoArquivo.setExterno('N');
		}

		logger.debug("Adicionando arquivo =" + this.pleitoArquivo.getId().getSequencia());

		// A new entry gets the highest stored sequence plus one as its display sequence. Example:
		// stored 2 and 3 give seqView 4.
		Integer sequencia = 0;
		if (this.pleitoArquivo.getId().getSequencia() == null && this.pleitoArquivo.getSeqView() == null) {
			for (PleitoArquivo itemArq : this.arquivos) {
				if (itemArq.getId().getSequencia() != null) {
					if (sequencia < itemArq.getId().getSequencia())
						sequencia = itemArq.getId().getSequencia();
				}
			}
			sequencia++;
			this.pleitoArquivo.setSeqView(sequencia);
		}

		this.pleitoArquivo.setIdUsuarioIns(coreMBean.getUsuario().getId());
		// The entry is appended to arquivos before saveArquivo is called.
		this.arquivos.add(this.pleitoArquivo);

		try {
			this.pleitoService.saveArquivo(this.pleitoArquivo, coreMBean.getUsuario().getId(), getIPExterno());
			addFlashMessage("growl", "Arquivo", "Arquivo " + " incluído com sucesso.");
		} catch (BusinessException bizExc) {
			logger.error("IOExc", bizExc);
			addErrorMessage(null, "Erro I/O", bizExc.getMessage());
		}
	}

	/**
	 * Processa o upload do arquivo da característica.
	 * 
	 * @param event Evento contendo o arquivo.
	 */
	public void handleUploadArquivoCarac(FileUploadEvent event) {

		// Needs prepareArquivoCarac and a selected characteristic. The stored attachment id is
		// written to anexoCaracteristica and selecaoCaracteristica; addArquivoCarac then persists
		// it through updateCaracteristica.
		if (this.anexoCaracteristica == null) {
			return;
		}

		logger.debug("Adicionando arquivo =" + this.anexoCaracteristica.getId().getIdAnexo());

		UploadedFile file = event.getFile();
		try (InputStream istream = file.getInputStream()) {
			UploadedFileInfo fileInfo = new UploadedFileInfo(file.getFileName(), file.getContentType(), file.getSize(),
					istream);
			if (fileInfo != null) {
				Anexo anexoGed = gedService.createAnexo(this.anexoCaracteristica.getId().getIdEmpresa(),
						TipoModulo.PLEITOS.getSigla(), "Caracteristicas", null, "Caracteristicas\\Anexos", null,
						pleito.getIdAreaInteressada(), fileInfo, coreMBean.getUsuario().getId(), LocalDateTime.now(), null, null);

				this.anexoCaracteristica.getId().setIdAnexo(anexoGed.getId().getIdAnexo());

				this.selecaoCaracteristica.setIdAnexo(anexoGed.getId().getIdAnexo());

				anexosCaracteristica.add(anexoGed);

			}
			addFlashMessage("growl", "Arquivo", "Arquivo característica incluído com sucesso.");
		} catch (BusinessException bizExc) {
			logger.error("IOExc", bizExc);
			addErrorMessage(null, "Erro I/O", bizExc.getMessage());
		} catch (IOException ioExc) {
			logger.error("ioExc", ioExc);
			addErrorMessage(null, "Erro upload", ioExc.getMessage());
		}
	}

	/**
	 * Persists the characteristic attachment through the normal characteristic update, including
	 * its schedule checks.
	 */
	public void addArquivoCarac() {
		updateCaracteristica();
	}

	/**
	 * Replaces every character in the Unicode "other" category (\p{C}: control, format,
	 * unassigned, private use and surrogate) with '?'. Example: "a\tb" becomes "a?b".
	 */
	public String replaceUnicode(String content) {

		return content.replaceAll("\\p{C}", "?");
	}

	/**
	 * Reordena um item do histórico.
	 */
	public void reorderHistorico(Boolean up) {

		// A null direction only sets reordenaHist. Otherwise the entry whose stored sequence
		// equals the "sequencia" request parameter swaps places with its neighbour above or below.
		// At either end nothing changes.
		if (up == null) {
			this.reordenaHist = true;
			return;
		}

		Map<String, String> params = FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap();
		Integer seqAtual = Integer.valueOf(params.get("sequencia"));

		if (seqAtual == null)
			return;

		HistoricoPleito histAtual = null;
		HistoricoPleito histDestino = null;
		for (int idx = 0; idx < this.historicos.size(); idx++) {
			histAtual = this.historicos.get(idx);
			if (histAtual.getId().getSequencia().equals(seqAtual)) {
				if (up) {
					if (idx > 0) {
						histDestino = this.historicos.get(idx - 1);
						if (histDestino == null)
							return;
						Collections.swap(this.historicos, idx, idx - 1);
					}
				} else {
					if (idx < this.historicos.size() - 1) {
						histDestino = this.historicos.get(idx + 1);
						if (histDestino == null)
							return;
						Collections.swap(this.historicos, idx, idx + 1);
					}
				}
				break;
			}
		}

		if (histAtual == null || histDestino == null) {
			return;
		}

		// Sequences are swapped as well as positions. Example: sequences [1, 2, 3], moving 2 up,
		// give list order [2, 1, 3], where the moved entry now has sequence 1 and the other
		// sequence 2.
		histAtual.getId().setSequencia(histDestino.getId().getSequencia());
		histDestino.getId().setSequencia(seqAtual);
		this.historico = histAtual;
	}

	// Tela detalhe da revisão do pleito.
	public String removeRevisao() {

		// Deletes idRevisao of the pleito using empresaFicha's id and shows a flash message on
		// success. The edit page redirect is returned either way; only a BusinessException keeps
		// the user on the page.
		logger.debug("Removendo revisão...");

		if (this.idRevisao == null) {
			addErrorMessage(null, "Revisão não informada", "A revisão à remover não foi selecionada.");
			return null;
		}

		try {

			RevisaoPleito revisao = pleitoService.getRevisao(pleito.getId().getIdPleito(), empresaFicha.getId(),
					this.idRevisao);
			if (pleitoService.removeRevisao(this.empresaFicha.getId(), pleito.getId().getIdPleito(), this.idRevisao,
					coreMBean.getUsuario().getId())) {

				Map<String, String> parms = new HashMap<>();
				parms.put("Revisão", String.format("%d - %s", revisao.getId().getRevisao(), revisao.getDescricao()));

				addFlashMessage(null, "Remover revisão", "A revisão foi removida com sucesso.");
			}

			return String.format("/pages/pleitos/fichaPleitoEdit.faces?faces-redirect=true&idPleito=%d&idEmpresa=%d",
					this.pleito.getId().getIdPleito(), this.pleito.getId().getIdEmpresa());

		} catch (BusinessException bizExc) {
			addErrorMessage(null, "Erro removendo revisão", bizExc);
			logger.error("Erro removendo revisão", bizExc);
		}

		return null;
	}

	/**
	 * Sums the year values, setting null values to zero on the entries themselves. totalCronograma
	 * is rewritten rounded half-even to two decimals and compared by value with the rounded sum.
	 * Example: 100.004 + 199.996 = 300.000, which rounds to 300.00 and matches a total of 300.
	 */
	private Boolean verifyTotalCronograma(List<CaracteristicaCronograma> cronograma) {

		BigDecimal totCrono = new BigDecimal("0.00");
		for (CaracteristicaCronograma crono : cronograma) {
			if (crono.getValor() == null)
				crono.setValor(BigDecimal.ZERO);
			totCrono = totCrono.add(crono.getValor());
		}

		this.totalCronograma = totalCronograma.setScale(2, RoundingMode.HALF_EVEN);
		totCrono = totCrono.setScale(2, RoundingMode.HALF_EVEN);

		return totCrono.compareTo(totalCronograma) == 0;
	}

	/**
	 * Remove o arquivo corrente.
	 */
	public void removeArquivo() {

		// On success the file list is reloaded with idPleito and idEmpresa; a false result shows
		// an error and keeps the list.
		if (this.pleitoArquivo == null) {
			addErrorMessage(null, "Erro Arquivo", "Selecione um arquivo para excluir");
			return;
		}

		try {
			if (pleitoService.removeArquivo(pleitoArquivo.getId().getIdPleito(),
					pleitoArquivo.getId().getIdEmpresa(), pleitoArquivo.getId().getSequencia(),
					coreMBean.getUsuario().getId(), getIPExterno())) {
				this.arquivos = pleitoService.findArquivosByPleito(idPleito, idEmpresa, acessoExterno);
				addFlashMessage("growl", "Excluindo Arquivo", "Arquivo foi excluido com sucesso");
			} else {
				addErrorMessage(null, "Erro Arquivo", "Não foi possivel excluir o arquivo selecionado");
			}
		} catch (BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			addErrorMessage(null, "Erro removendo anexo", bizExc);
		}
	}

	/** Excluir um arquivo específico (linhaDataTable). Se já estiver no banco. **/
	public void excluirArquivoLinha(PleitoArquivo linha) {
		// Runs the batch exclusion over a single row; each row's name for the result message comes
		// from its Anexo.
		exibirResultadoExclusaoArquivos(ExclusaoLote.excluir(List.of(linha), l->l.getAnexo().getNome(), this::excluirArquivo));
	}

	
	/** Excluir os arquivos selecionados (checkbox). Se já estiverem no banco. **/
	public void excluirArquivosSelecionados() {
		// Only rows marked in selecaoArquivos are excluded.
		List<PleitoArquivo> alvo = selecaoArquivos.linhasMarcadas(arquivos, PleitoArquivo::getAnexo);
		exibirResultadoExclusaoArquivos(ExclusaoLote.excluir(alvo, l->l.getAnexo().getNome(), this::excluirArquivo));
	}

	
	/**
	 * Exclui um arquivo específico, já salvo no banco.
	 */
	private void excluirArquivo(PleitoArquivo linha) {
		// A false result from removeArquivo is handed to ExclusaoLote.falharSe with the failure
		// message for that row.
		ExclusaoLote.falharSe(
			!pleitoService.removeArquivo(linha.getId().getIdPleito(), linha.getId().getIdEmpresa(),
					linha.getId().getSequencia(), coreMBean.getUsuario().getId(), getIPExterno()),
			"Não foi possível excluir o arquivo.");
	}

	/**
	 * Nothing is shown for an empty batch. Otherwise the files are reloaded, the single selection
	 * is cleared and removed rows are unmarked. A success or warning message is shown depending on
	 * isTudoCerto.
	 */
	private void exibirResultadoExclusaoArquivos(ExclusaoLote.Resultado<PleitoArquivo> r) {
		if(r.isVazio())
			return;
		
		arquivos = pleitoService.findArquivosByPleito(idPleito, idEmpresa, acessoExterno);
		pleitoArquivo = null;
		selecaoArquivos.desmarcar(r.excluidos().stream().map(PleitoArquivo::getAnexo).toList());
		if(r.isTudoCerto())
			addFlashMessage("growl", "Exclusão", r.getMensagem());
		else
			addFlashWarningMessage("growl", "Exclusão", r.getMensagem());
	}

	/** Excluir um Anexo específico (linhaDataTable). Se já estiver no banco. **/
	public void excluirEstudoAnexoLinha(PleitoEstudoAnexo linha) {
		exibirResultadoExclusaoEstudo(ExclusaoLote.excluir(List.of(linha), l->l.getAnexo().getNome(), this::excluirEstudoAnexo));
	}

	
	/** Excluir os Anexos selecionados (checkbox). Se já estiverem no banco. **/
	public void excluirEstudoAnexosSelecionados() {
		List<PleitoEstudoAnexo> alvo = selecaoEstudoAnexos.linhasMarcadas(pleitoEstudoAnexos, PleitoEstudoAnexo::getAnexo);
		exibirResultadoExclusaoEstudo(ExclusaoLote.excluir(alvo, l->l.getAnexo().getNome(), this::excluirEstudoAnexo));
	}

	
	private void excluirEstudoAnexo(PleitoEstudoAnexo linha) {
		pleitoService.deleteAnexoEstudo(linha.getId().getIdEstudo(), linha.getId().getIdAnexo());
	}

	/**
	 * Same flow as the file result: reload the selected study's attachments, clear the single
	 * selection, unmark removed rows and show success or a warning.
	 */
	private void exibirResultadoExclusaoEstudo(ExclusaoLote.Resultado<PleitoEstudoAnexo> r) {
		if(r.isVazio())
			return;
		
		pleitoEstudoAnexos = pleitoService.findAnexosEstudos(this.pleitoEstudo.getId(), this.pleitoEstudo.getIdEmpresa(), null, null, false);
		pleitoEstudoAnexo = null;
		selecaoEstudoAnexos.desmarcar(r.excluidos().stream().map(PleitoEstudoAnexo::getAnexo).toList());
		if(r.isTudoCerto())
			addFlashMessage("growl", "Exclusão", r.getMensagem());
		else
			addFlashWarningMessage("growl", "Exclusão", r.getMensagem());
	}

	/**
	 * Remove o anexo do histórico selecionado.
	 */
	public void removeAnexoHistorico() {
		// On success the histories are refetched with the external filter off, and the whole view
		// is rebuilt through initView.
		try {
			if (pleitoService.removeAnexoHistorico(this.historico, coreMBean.getUsuario().getId())) {
				addFlashMessage("growl", "Excluindo Histórico", "Anexo foi removido do histórico com sucesso");
				this.historicos = pleitoService.findHistoricosPleito(pleito.getId().getIdPleito(),
						pleito.getId().getIdEmpresa(), false);
				initView();
			} else {
				addErrorMessage(null, "Erro Histórico", "Não foi possivel excluir o histórico selecionado");
			}
		} catch (BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			addErrorMessage(null, "Erro removendo histórico", bizExc);
		}
	}

	/**
	 * Clears results and filter so the PER item dialog opens empty.
	 */
	public void prepareAddItemPER() {

		logger.debug("Preparando add. grupo PER");

		// Limpar a listagem e filtro de grupos PER.
		this.gruposPerSearch = null;
		this.filtroGrupoPer = null;
	}

	/**
	 * Copies the chosen item text onto the selected characteristic row.
	 */
	public void saveItemPer() {

		logger.debug("saveItemPer...");
		if (this.itemPerSelecionado == null) {
			addErrorMessage(null, "Itens Inválidos.", "Selecione corretamente o item.");
			return;
		}

		if (this.itemPerSelecionado != null) {
			this.selecaoCaracteristica.setItemAbertoPER(this.itemPerSelecionado.getItemPer());
		}
	}

	/**
	 * Writes the chosen item text and structure id on the selected row and on the characteristic
	 * being added, whichever of the two exist.
	 */
	public void saveGruposPer() {

		logger.debug("Salvando item PER...");
		if (this.itemPerSelecionado == null) {
			addErrorMessage(null, "Itens Inválidos.", "Selecione corretamente o item.");
			return;
		}

		// Aproveita o exercicio da rotina para gravar os valores para lista.
		if (this.selecaoCaracteristica != null) {
			this.selecaoCaracteristica.setItemAbertoPER(this.itemPerSelecionado.getItemPer());
			this.selecaoCaracteristica.setIdItemPer(itemPerSelecionado.getId().getIdEstrutura());
		}

		if (getCaracteristica() != null) {

			getCaracteristica().getBase().setItemPer(this.itemPerSelecionado.getItemPer());
			getCaracteristica().getBase().setIdItemPer(itemPerSelecionado.getId().getIdEstrutura());

		}
	}

	/**
	 * Carrega os dados da empresa selecionada.
	 */
	public void handleSelectEmpresa() {

		// Reloads the company, column preferences and priorities. visaoBasica is true only when
		// the company's reference value is exactly "B".
		logger.debug("Handle Select Empresa...");
		if (this.idEmpresa == null) {
			return;
		}

		this.empresaFicha = coreService.getEmpresaById(this.idEmpresa);

		createColumnsConfigPleito();

		this.prioridades = this.pleitoService.findPrioridadesPleitos(this.idEmpresa, null);

		String visaoTxt = (String) coreService.getRefValueByName(this.idEmpresa, TipoRefCode.PLEITO_TIPO_VISAO);
		this.visaoBasica = (visaoTxt != null && visaoTxt.equals("B")) ? true : false;
	}

	/**
	 * Limpa e permite a nova pesquisa ao ser clicado.
	 */
	public void handleSearchGruposPer() {

		// A null filter leaves the results empty instead of listing everything.
		try {

			this.gruposPerSearch = null;

			if (this.filtroGrupoPer != null)
				this.gruposPerSearch = this.cadastroService.findEstruturasPerByItemPer(
						this.pleito.getId().getIdEmpresa(), this.filtroGrupoPer);

		} catch (BusinessException bizExc) {
			addErrorMessage(null, "Erro buscando projeto", bizExc);
			logger.error("BizExc", bizExc);
		}

	}

	
	/**
	 * Builds the display list in three steps: stored entries first, tracking the highest seqView;
	 * then one row per correspondence event, numbered after them; finally a sort by date.
	 */
	private void fillHistoricoPleito() {
		historicos = pleitoService.findHistoricosPleito(pleito.getId().getIdPleito(), pleito.getId().getIdEmpresa(), acessoExterno);
		historicosVO = new ArrayList<HistoricoPleitoVO>();
		HistoricoPleitoVO histVO;
		int seqView = 0; // Usado para definir a ordem de exibição do histórico.
		for(HistoricoPleito hist : historicos) {
			histVO = new HistoricoPleitoVO(TipoHistorico.PLEITO);
			histVO.setDataHistorico(hist.getDatHistorico());
			histVO.setSequenciaAnexo(hist.getSeqArquivo());
			histVO.setSeqView(hist.getSeqView());
			histVO.setIdResponsavel(hist.getIdResponsavel());
			histVO.setResponsavel(hist.getResponsavel().getNome());
			histVO.setResumo(hist.getDescricao());
			histVO.setExterno(hist.getExterno());
			if(hist.getIdAnexo() != null && hist.getAnexo() != null) {
				histVO.setAnexo(hist.getAnexo());
				histVO.setExtensao(hist.getAnexo().getExtensao());
			}
			historicosVO.add(histVO);
			// Obtendo a sequência, para definir a ordem de exibição.
			if(hist.getSeqView() > seqView) {
				seqView = hist.getSeqView();
			}
		}
		// Agrupando as movimentações de trâmitação de correspondências no histórico do Pleito.
		List<CorrespondenciaPleitoVO> correspondencias = correspondenciaService.findHistoricoCorrespondencia(pleito.getId().getIdPleito(), pleito.getId().getIdEmpresa());
		for(CorrespondenciaPleitoVO corresp : correspondencias) {
			histVO = new HistoricoPleitoVO(TipoHistorico.CORRESPONDENCIA);
			histVO.setIdReferencia(corresp.getIdCorrespondencia());
			StringBuilder resumoTxt = new StringBuilder();
			resumoTxt.append(makeLinkHistCorrespondencia(histVO));
			// Protocol letters use the response date and show the letter number, or the draft
			// number when the letter number is empty, then protocol, process and history text.
			// Other kinds use the reception date.
			if(corresp.getTipoAnexo().equals(TipoAnexoCorrespondencia.TIPO_CARTA_PROTOCOLO.getCode())) {
				// A data a considerar é a data da resposta/protocolo.
				histVO.setDataHistorico(corresp.getDatResposta());
				if(corresp.getNroCarta() != null && !corresp.getNroCarta().isEmpty()) {
					resumoTxt.append("Carta nº ");
					resumoTxt.append(escapeHtml(corresp.getNroCarta())).append(".");
				} else {
					resumoTxt.append("Minuta nº ");
					resumoTxt.append(escapeHtml(corresp.getNroMinuta())).append(".");
				}
				resumoTxt.append("</a>");
				if(corresp.getNroProtocolo() != null && !corresp.getNroProtocolo().isEmpty()) {
					resumoTxt.append("Protocolo nº ");
					resumoTxt.append(escapeHtml(corresp.getNroProtocolo())).append(".");
				}
				if(corresp.getNroProcesso() != null && !corresp.getNroProcesso().isEmpty()) {
					resumoTxt.append("Processo ");
					resumoTxt.append(escapeHtml(corresp.getNroProcesso())).append(".");
				}
				if(corresp.getHistoricoProtocolo() != null && !corresp.getHistoricoProtocolo().isEmpty()) {
					resumoTxt.append(escapeHtml(corresp.getHistoricoProtocolo()));
				}
			} else {
				// Class "COE" shows the draft number and other classes the document number, "S/N"
				// when it is missing; type and history text follow the link.
				if(corresp.getClasseDocumento().equals("COE")) {
					// A data a considerar é a data despacho/recebimento.
					histVO.setDataHistorico(corresp.getDatRecebimento());
					if(corresp.getNroMinuta() != null && !corresp.getNroMinuta().isEmpty()) {
						resumoTxt.append(escapeHtml(corresp.getNroMinuta()));
					} else {
						resumoTxt.append("S/N");
					}
					resumoTxt.append("</a>");
				} else {
					// A data a considerar é a data recebimento.
					histVO.setDataHistorico(corresp.getDatRecebimento());
					if(corresp.getNroDocumento() != null && !corresp.getNroDocumento().isEmpty()) {
						resumoTxt.append(escapeHtml(corresp.getNroDocumento()));
					} else {
						resumoTxt.append("S/N");
					}
					resumoTxt.append("</a>");
				}
				resumoTxt.append(" - ");
				resumoTxt.append(escapeHtml(corresp.getTipoCorrespondencia()));
				if(corresp.getHistorico() != null && !corresp.getHistorico().isEmpty()) {
					resumoTxt.append(escapeHtml(corresp.getHistorico()));
				}
			}
			histVO.setResumo(resumoTxt.toString());
			if(corresp.getIdResponsavel() != null) {
				histVO.setIdResponsavel(corresp.getIdResponsavel());
				histVO.setResponsavel(corresp.getNomeResponsavel());
			} else {
				histVO.setResponsavel("Não informado.");
			}
			// Example: stored entries with seqView up to 7 give correspondence rows 8, 9 and so
			// on. The same number is used as their attachment sequence.
			seqView++;
			histVO.setSeqView(seqView);
			histVO.setSequenciaAnexo(seqView);
			histVO.setIdAnexo(corresp.getIdAnexo());
			if(histVO.getIdAnexo() != null) {
				// The attachment is looked up in the pleito's company so the row can offer its
				// file and extension.
				histVO.setAnexo(gedService.getAnexoById(pleito.getId().getIdEmpresa(), histVO.getIdAnexo()));
				histVO.setExtensao(histVO.getAnexo().getExtensao());
			}
			historicosVO.add(histVO);
		}
		// Sort na metodologia de visualização, baseada na data.
		Collections.sort(historicosVO, new OrdemParametroComparator());
	}

	
	/**
	 * Escapes the five HTML-special characters. A null value becomes "null" through
	 * String.valueOf. Example: "A&B <x>" becomes "A&amp;B &lt;x&gt;".
	 */
	private static String escapeHtml(Object valor) {
		String texto = String.valueOf(valor);
		StringBuilder sb = new StringBuilder(texto.length());
		for(char c : texto.toCharArray()) {
			switch(c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	
	/**
	 * Collects the users of the given holding company. On a service error the list stays as far as
	 * it was filled and an error is shown.
	 */
	private void fillUsuariosHolding(Integer idEmpresa) {
		try {
			usuariosHolding = new ArrayList<>();
			List<UsuarioEmpresa> users = segurancaService.findUsuariosByEmpresa(idEmpresa, null, null, null, false);
			for(UsuarioEmpresa user : users) {
				usuariosHolding.add(user.getUsuario());
			}
		} catch (BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			addErrorMessage(null, "Usuários Holding", bizExc.getMessage());
			return;
		}
	}

	
	/**
	 * Comparator inner class
	 */
	private final class OrdemParametroComparator implements Comparator<HistoricoPleitoVO> {
		/**
		 * Orders by history date; a null row or null date compares as equal. Collections.sort is
		 * stable, so rows that compare equal keep their insertion order.
		 */
		@Override
		public int compare(HistoricoPleitoVO hist, HistoricoPleitoVO outroHist) {
			if(hist == null || hist.getDataHistorico() == null) {
				return 0;
			}
			if(outroHist == null || outroHist.getDataHistorico() == null) {
				return 0;
			}
			return hist.getDataHistorico().compareTo(outroHist.getDataHistorico());
		}
	}

	// Preferences and Customized fields...
	public String getFieldLabel(String fieldName) {
		if(fieldName == null || fieldName.isEmpty()) {
			return null;
		}
		if(preferencias == null || preferencias.isEmpty()) {
			return null;
		}
		for (DicionarioPropertyVO itemDic : preferencias) {
			if(itemDic.getName().equalsIgnoreCase(fieldName)) {
				return itemDic.getLabel();
			}
		}
		return null;
	}

	/**
	 * With no configured preferences every named column is shown; otherwise only configured names.
	 * An empty or null name is never shown.
	 */
	public Boolean hasColumn(String coluna) {
		if(coluna == null || coluna.isEmpty()) {
			return false;
		}
		if(preferencias == null || preferencias.isEmpty()) {
			return true;
		}
		for (DicionarioPropertyVO itemDic : preferencias) {
			if(itemDic.getName().equalsIgnoreCase(coluna)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Uses the pleito's company when known, else idEmpresa; preferences are rebuilt as a list from
	 * the values of the returned map.
	 */
	private void createColumnsConfigPleito() {
		logger.debug("Criando colunas de configuração...");
		Map<String, DicionarioPropertyVO> usrPref;
		if(pleito != null && pleito.getId().getIdEmpresa() != null) {
			usrPref = coreService.findConfiguracaoCampos(pleito.getId().getIdEmpresa(), TipoModulo.PLEITOS);
		} else {
			usrPref = coreService.findConfiguracaoCampos(idEmpresa, TipoModulo.PLEITOS);
		}
		preferencias = new ArrayList<>();
		if(usrPref != null) {
			for(DicionarioPropertyVO prefIte : usrPref.values()) {
				preferencias.add(prefIte);
			}
		}
	}

	/**
	 * Merges the candidates of every selected area without duplicates, compared with equals.
	 * Example: areas A {u1, u2} and B {u2, u3} give [u1, u2, u3]. Areas the service can't find are
	 * skipped.
	 */
	public void handleSelectAreaResponsavel() {
		// Selecionando os responsáveis pela (s) área (s)...
		responsaveisAreaResponsavel = new ArrayList<Usuario>();
		if(selectedAreas == null) {
			return;
		}
		try {
			for(Integer id : selectedAreas) {
				EmpresaArea area = cadastroService.getAreaById(id);
				if(area != null) {
					for (Usuario candidato : cadastroService.findCandidatosResponsavelArea(area)) {
						if(!responsaveisAreaResponsavel.contains(candidato)) {
							responsaveisAreaResponsavel.add(candidato);
						} 
					}
				}
			}
		} catch (BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			addErrorMessage(null, "Responsáveis Área", bizExc.getMessage());
			return;
		}
	}

	/**
	 * Finds the pleito's interested area in areasInteressadas by id; an id not in that list yields
	 * no candidates.
	 */
	public void handleSelectAreaInteressada() {
		responsaveisAreaInteressada = new ArrayList<Usuario>();
		// Selecionando os responsáveis pela (s) área (s)...
		if(pleito.getIdAreaInteressada() == null) {
			return;
		}
		try {
			EmpresaArea area = null;
			for(EmpresaArea areaItem : areasInteressadas) {
				if(areaItem.getId().equals(pleito.getIdAreaInteressada())) {
					area = areaItem;
					break;
				}
			}
			if(area != null) {
				responsaveisAreaInteressada.addAll(cadastroService.findCandidatosResponsavelArea(area));
			}
		} catch (BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			addErrorMessage(null, "Responsáveis Área Interessada", bizExc.getMessage());
			return;
		}
	}

	/**
	 * Clears previous results before the contract item dialog opens.
	 */
	public void prepareAddItemContrato() {
		logger.debug("Preparando add. grupo PER");
		gruposPerSearch = null;
	}

	/**
	 * Sets the chosen item's text on the pleito itself rather than on a characteristic.
	 */
	public void saveGruposContrato() {
		logger.debug("Salvando item PER...");
		if(itemPerSelecionado == null) {
			addErrorMessage(null, "Itens Inválidos.", "Selecione corretamente o item.");
			return;
		}
		if(itemPerSelecionado != null) {
			pleito.setItemPER(itemPerSelecionado.getItemPer());
		}
	}

	/**
	 * True for zero or one selected area; false for two or more, or when no selection list exists.
	 */
	public Boolean allowResponsavelArea() {
		if(selectedAreas != null && selectedAreas.size() < 2) {
			return true;
		}
		return false;
	}

	/**
	 * Returns only the opening <a> tag, target _blank; callers append the text and the closing
	 * tag. External users link to the external edit page. Example: company 2 and correspondence 15
	 * give an href ending
	 * "correspondenciaEdit.faces?faces-redirect=true&idEmpresa=2&idCorrespondencia=15".
	 */
	public String makeLinkHistCorrespondencia(HistoricoPleitoVO hist) {
		if(hist == null) {
			return null;
		}
		if(pleito.getId().getIdEmpresa() == null || hist.getIdReferencia() == null) {
			return null;
		}
		StringBuilder linkTxt = new StringBuilder();
		// Aqui assumindo a empresa proprietária...
		linkTxt.append("<a target=\"_blank\" href=\"/pages/correspondencias");
		if(!coreMBean.isUsuarioExterno()) {
			linkTxt.append("/correspondenciaEdit.faces");
		} else {
			linkTxt.append("/externo/correspondenciaExternoEdit.faces");
		}
		linkTxt.append("?faces-redirect=true");
		linkTxt.append("&idEmpresa=").append(pleito.getId().getIdEmpresa());
		linkTxt.append("&idCorrespondencia=").append(hist.getIdReferencia());
		linkTxt.append("\">");
		return linkTxt.toString();
	}

	/**
	 * Clears filter and results so the correspondence dialog opens empty.
	 */
	public void prepareAddCorrespondencia() {
		logger.debug("Preparando addCorrespondencia");
		filtroCorrespondencias = null;
		correspondencias = null;
	}

	/**
	 * Links the chosen correspondence to this pleito through savePleito, records it as the
	 * selected key and subject, and rebuilds the history so the link appears.
	 */
	public void saveCorrespondencia() {
		logger.debug("Salvando correspondência ao pleito");
		if(pleito == null || correspondencia == null) {
			return;
		}
		try {
			if(correspondenciaService.savePleito(
								pleito.getId().getIdEmpresa()
								, correspondencia.getId().getIdCorrespondencia()
								, pleito.getId().getIdPleito()
								, coreMBean.getEmpresaUser().getUsuario().getId())) {
				lovCorrespondencia = new KeyValue(correspondencia.getId().getIdCorrespondencia(), correspondencia.getAssunto());
				addInfoMessage(null, "Correspondência", String.format("Correspondência '%d' associado à pleito."
													, correspondencia.getId()
													.getIdCorrespondencia()));
				fillHistoricoPleito();
			}
		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Erro correspondência", bizExc);
		}
	}

	/**
	 * Unlinks the correspondence of the selected history row by saving it with a null pleito, then
	 * rebuilds the history.
	 */
	public void removeCorrespondencia() {
		if(pleito == null) {
			return;
		}
		logger.debug("Removendo correspondência do pleito {}...", pleito.getId().toString());
		try {
			if(correspondenciaService.savePleito(
									pleito.getId().getIdEmpresa()
									, historicoVO.getIdReferencia()
									, null
									, coreMBean.getEmpresaUser().getUsuario().getId())) {
				fillHistoricoPleito();
				addInfoMessage(null, "Correspondência", String.format("Correspondência '%d' removida do pleito."
														, historicoVO.getIdReferencia()));
			}
		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Erro correspondência", bizExc);
		}
	}

	/**
	 * Autocomplete source: searches the pleito's company by the typed token and labels each result
	 * "id - document number". A service error shows a message and returns null.
	 */
	public List<KeyValue> completeCorrespondencia(String searchToken) {
		try {
			List<Integer> empresas = new ArrayList<>();
			empresas.add(pleito.getId().getIdEmpresa());			
			List<KeyValue> keys = new ArrayList<KeyValue>();
			correspondencias = correspondenciaService.findCorrespondencias(empresas
																		, searchToken
																		, null, null
																		, null, null
																		, null, null
																		, null, null
																		, null, null
																		, null, null
																		, null, null
																		, null, null
																		, null, null
																		, null, null
																		, null);
			if(correspondencias != null) {
				for(Correspondencia crp : correspondencias) {
					keys.add(new KeyValue(crp.getId().getIdCorrespondencia()
										, String.format("%d - %s", crp.getId().getIdCorrespondencia()
										, crp.getNroDocumento())));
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
	 * Searches the pleito's company with filtroCorrespondencias; the results stay null when the
	 * search fails.
	 */
	public void handleSearchCorrespondencias() {
		correspondencias = null;
		List<Integer> empresas = new ArrayList<>();
		empresas.add(pleito.getId().getIdEmpresa());			
		logger.debug("Buscando correspondencias...");
		try {
			correspondencias = correspondenciaService.findCorrespondencias(empresas
																		, filtroCorrespondencias
																		, null, null
																		, null, null
																		, null, null
																		, null, null
																		, null, null
																		, null, null
																		, null, null
																		, null, null
																		, null, null
																		, null, null
																		, null);
		} catch (BusinessException ejbExc) {
			logger.error("bizExc", ejbExc);
			addErrorMessage(null, "Erro buscando pleitos", ejbExc.getCause().getMessage());
		}
	}

	/**
	 * A blank study dated today; saveEstudo binds it to the pleito.
	 */
	public void prepareAddEstudo() {
		logger.debug("prepareAddEstudo");
		pleitoEstudo = new PleitoEstudo();
		pleitoEstudo.setDataEstudo(LocalDate.now());
	}

	/**
	 * A study without id is new and receives the pleito's keys before saving. The list is reloaded
	 * after the save.
	 */
	public void saveEstudo() {
		logger.debug("saveEstudo");
		try {
			if(pleitoEstudo.getId() == null) {
				pleitoEstudo.setIdEmpresa(pleito.getId().getIdEmpresa());
				pleitoEstudo.setIdPleito(pleito.getId().getIdPleito());
				addFlashMessage("growl", "Salvando Estudo", "Estudo salvo com sucesso.");
			} else {
				addFlashMessage("growl", "Salvando Estudo", "Estudo editado com sucesso.");
			}
			pleitoService.saveEstudo(pleitoEstudo, coreMBean.getUsuario().getId());
			pleitoEstudos = pleitoService.findEstudos(pleito.getId().getIdPleito(), pleito.getId().getIdEmpresa());
		} catch (BusinessException bizExc) {
			addErrorMessage(null, "Erro salvando estudo", bizExc);
			logger.error("bizExc", bizExc);
		}
	}

	/**
	 * Reloads the selected study by id so the dialog edits stored values.
	 */
	public void editEstudo() {
		logger.debug("editEstudo");
		if(pleitoEstudo == null) {
			addErrorMessage(null, "Erro", "Selecione um estudo para alterar.");
			return;
		}
		try {
			pleitoEstudo = pleitoService.getEstudoById(pleitoEstudo.getId());
		} catch (BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			addErrorMessage(null, "Erro", bizExc);
			return;
		}
	}

	/**
	 * Deletes the selected study and reloads the pleito's study list.
	 */
	public void deleteEstudo() {
		logger.debug("deleteEstudo");
		try {
			pleitoService.deleteEstudo(pleitoEstudo.getId());
			addFlashMessage("growl", "Excluindo Estudo", "Estudo deletado com sucesso.");
			pleitoEstudos = pleitoService.findEstudos(pleito.getId().getIdPleito(), pleito.getId().getIdEmpresa());
		} catch (BusinessException bizExc) {
			addErrorMessage(null, "Erro deletando estudo", bizExc);
			logger.error("bizExc", bizExc);
		}
	}

	/**
	 * Clears the checkbox selection before loading the selected study's attachments.
	 */
	public void prepareEstudoAnexos() {
		logger.debug("prepareEstudoAnexos");
		if(pleitoEstudo == null) {
			addErrorMessage(null, "Error", "Selecione um estudo.");
			return;
		}
		selecaoEstudoAnexos.limpar();
		try {
			pleitoEstudoAnexos = pleitoService.findAnexosEstudos(pleitoEstudo.getId()
								, pleitoEstudo.getIdEmpresa(), null, null, true);				
		} catch (BusinessException bizExc) {
			addErrorMessage(null, "Erro buscando anexos de estudo.", bizExc);
			logger.error("bizExc", bizExc);
		}
	}

	/**
	 * Builds the link row for the selected study and hands the file and row to saveAnexoEstudo.
	 * The study's attachments are then reloaded by the returned ids.
	 */
	public void handleUploadAnexo(FileUploadEvent event) {
		logger.debug("Efetuando upload Anexo, arquivo = " + event.getFile().getFileName());
		pleitoEstudoAnexo = new PleitoEstudoAnexo();
		pleitoEstudoAnexo.setIdPleito(pleitoEstudo.getIdPleito());
		pleitoEstudoAnexo.setIdEmpresa(pleitoEstudo.getIdEmpresa());
		pleitoEstudoAnexo.getId().setIdEstudo(pleitoEstudo.getId());
		// Upload como InputStream...
		UploadedFile file = event.getFile();
    	// Salvar...
    	try (InputStream istream = file.getInputStream()) {
			UploadedFileInfo fileInfo = new UploadedFileInfo(file.getFileName(), file.getContentType(), file.getSize(), istream);
			// Salvar
			PleitoEstudoAnexo anexoAux = pleitoService.saveAnexoEstudo(pleitoEstudoAnexo, fileInfo, coreMBean.getUsuario().getId());
			pleitoEstudoAnexos = pleitoService.findAnexosEstudos(anexoAux.getId().getIdEstudo(), anexoAux.getIdEmpresa(), null, null, false);				
		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Erro upload", bizExc);
		} catch (IOException ioExc) {
			logger.error("ioExc", ioExc);
			addErrorMessage(null, "Erro upload", ioExc.getMessage());
		}
	}

				
	/*
	 * Anexos de Estudos
	 */
	public void viewUploadedFileEstudoAnexo(PleitoEstudoAnexo anexo) {
		// Only records the chosen attachment; viewDownloadDocument and removeAnexo read it.
		logger.debug("Executando viewUploadedFileEstudoAnexo()...");
		this.pleitoEstudoAnexo = anexo;
	}

	/**
	 * Only checks that an attachment is selected before the confirm dialog.
	 */
	public void prepareRemoveAnexo() {
		logger.debug("Executando prepareRemoveAnexo()...");
		
		if (this.pleitoEstudoAnexo == null) {
			addErrorMessage(null, "Error", "Selecione um anexo para remover.");
			return;
		}
	}

	/**
	 * Deletes the selected attachment of the current study, reloads the list and clears the
	 * selection.
	 */
	public void removeAnexo() {
		logger.debug("Executando removeAnexo()...");
		
		if (this.pleitoEstudoAnexo == null) {
			addErrorMessage(null, "Error", "Selecione um anexo para remover.");
			return;
		}

		try {
			this.pleitoService.deleteAnexoEstudo(this.pleitoEstudoAnexo.getId().getIdEstudo(), this.pleitoEstudoAnexo.getId().getIdAnexo());
			
			this.pleitoEstudoAnexos = this.pleitoService.findAnexosEstudos(this.pleitoEstudo.getId(), this.pleitoEstudo.getIdEmpresa(), null, null, false);
			this.pleitoEstudoAnexo = null;
			
			addFlashMessage("growl", "Exclusão", "Anexo foi excluído com sucesso");
			
		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);

			addErrorMessage(null, "Erro removendo anexo", bizExc);
		}
	}

	/**
	 * Fetches the file by uuid in the selected study attachment's company. The stream supplier is
	 * called when PrimeFaces writes the download, not here. A missing file shows a message and
	 * returns null.
	 */
	public StreamedContent viewDownloadDocument(String uuid) {
		logger.debug("Visualizando documento upload");
		
	    UploadedFileInfo fileInfo = gedService.getFileInfoByUuid(this.pleitoEstudoAnexo.getIdEmpresa(), uuid, true);
	    
	    if (fileInfo != null) {
	    	this.streamedContent = DefaultStreamedContent.builder()
	    			.contentType(fileInfo.getContentType())
	    			.name(fileInfo.getFileName())
	    			.stream(() -> fileInfo.getInputStream())
	    			.build();
	    	return this.streamedContent;
	    	
	    } else {
	    	addErrorMessage(null, "Anexo", String.format("Arquivo '%s' não foi encontrado.", uuid));
	    	return null;
	    }
	}

	
	/**
	 * Clears the attachment on the stored characteristic first, then deletes the file from the
	 * document store. Local attachment state is cleared only when that deletion succeeds.
	 */
	public void removeAnexoCaracteristica() {
		
		try {
			Integer idEmpresa = this.pleito.getId().getIdEmpresa();
			Integer idPleito = pleito.getId().getIdPleito();
			
			CaracteristicaPleito caract = pleitoService.getCaracteristicaById(idEmpresa, idPleito, this.selecaoCaracteristica.getSeqCaracteristica(), this.selecaoCaracteristica.getRevisao());
			if (caract != null) {
				caract.setIdAnexo(null);
				
				pleitoService.updateCaracteristica(caract, visaoBasica, coreMBean.getUsuario().getId());
				if (gedService.removeAnexo(this.pleito.getId().getIdEmpresa(), this.anexoCaracteristica.getId().getIdAnexo())) {
					this.anexosCaracteristica = new ArrayList<Anexo>();
					this.anexoCaracteristica = null;
					this.selecaoCaracteristica.setIdAnexo(null);
					addFlashMessage("growl", "Exclusão", "Anexo foi removido da característica com sucesso");
				} else {
					addErrorMessage(null, "Erro Histórico", "Não foi possivel excluir o histórico selecionado");
				}
			}
			
		} catch (BusinessException bizExc) {
			logger.error("BizExc", bizExc);

			addErrorMessage(null, "Erro removendo anexo", bizExc);
		}	
	}

}
