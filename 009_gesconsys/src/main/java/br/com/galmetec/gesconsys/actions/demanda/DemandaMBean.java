/*
 * Backs the demand (demanda) edit view. initEdit reads idEmpresa and idDemanda from the request,
 * fills the lookup lists through the injected services, and either loads an existing demanda or
 * prepares a blank one. The handle* methods then keep dependent selections in step: grupo to
 * objetivos, objetivo to tipos, cidade and rodovia to trecho options, and area to responsaveis.
 * History entries, their attachments and replies pass through the historico, file and resposta
 * fields, which a prepare* method fills before the matching add, save or remove action reads them.
 * Responsible users, closing and reopening, and links to correspondences all work on the same
 * demanda field, and many actions first check a named permission through the injected CoreMBean.
 */
package br.com.galmetec.gesconsys.actions.demanda;

import br.com.galmetec.gesconsys.actions.core.BaseMBean;
import br.com.galmetec.gesconsys.actions.core.CoreMBean;
import br.com.galmetec.gesconsys.beans.core.KeyValue;
import br.com.galmetec.gesconsys.beans.core.TipoRefCode;
import br.com.galmetec.gesconsys.beans.correspondencia.Correspondencia;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaPK;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaRelacao;
import br.com.galmetec.gesconsys.beans.demanda.DemandaHistorico;
import br.com.galmetec.gesconsys.beans.demanda.DemandaHistoricoPK;
import br.com.galmetec.gesconsys.beans.demanda.DemandaLog;
import br.com.galmetec.gesconsys.beans.demanda.DemandaResponsavel;
import br.com.galmetec.gesconsys.beans.demanda.TipoAcessoHistorico;
import br.com.galmetec.gesconsys.beans.demanda.TipoAnexoDemanda;
import br.com.galmetec.gesconsys.beans.demanda.TipoClassificacaoDemanda;
import br.com.galmetec.gesconsys.beans.demanda.TipoDemanda;
import br.com.galmetec.gesconsys.beans.demanda.TipoOrigemHistorico;
import br.com.galmetec.gesconsys.beans.ged.Anexo;
import br.com.galmetec.gesconsys.beans.geral.Empresa;
import br.com.galmetec.gesconsys.beans.geral.EmpresaArea;
import br.com.galmetec.gesconsys.beans.geral.Rodovia;
import br.com.galmetec.gesconsys.beans.geral.Trecho;
import br.com.galmetec.gesconsys.beans.geral.TrechoCidade;
import br.com.galmetec.gesconsys.beans.geral.TrechoSegmento;
import br.com.galmetec.gesconsys.beans.seguranca.TipoEventoAuditoria;
import br.com.galmetec.gesconsys.beans.seguranca.Usuario;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioArea;
import br.com.galmetec.gesconsys.beans.shared.Demanda;
import br.com.galmetec.gesconsys.beans.shared.DemandaArea;
import br.com.galmetec.gesconsys.beans.shared.DemandaObjetivo;
import br.com.galmetec.gesconsys.beans.shared.DemandaStatus;
import br.com.galmetec.gesconsys.beans.shared.DemandaTipo;
import br.com.galmetec.gesconsys.beans.shared.TipoFaixa;
import br.com.galmetec.gesconsys.beans.shared.TipoSentido;
import br.com.galmetec.gesconsys.beans.shared.TipoStatusDemanda;
import br.com.galmetec.gesconsys.business.CoreService;
import br.com.galmetec.gesconsys.business.dao.correspondencia.CorrespondenciaDAO;
import br.com.galmetec.gesconsys.business.services.CadastroService;
import br.com.galmetec.gesconsys.business.services.CorrespondenciaService;
import br.com.galmetec.gesconsys.business.services.DemandaRelacaoCorrespondenciaService;
import br.com.galmetec.gesconsys.business.services.DemandaService;
import br.com.galmetec.gesconsys.business.services.SegurancaService;
import br.com.galmetec.gesconsys.dto.geral.EntidadeDTO;
import br.com.galmetec.gesconsys.exceptions.BusinessException;
import br.com.galmetec.gesconsys.faces.models.DefaultTempStreamedContent;
import br.com.galmetec.gesconsys.ged.business.GedService;
import br.com.galmetec.gesconsys.utils.io.UploadedFileInfo;

import jakarta.annotation.PostConstruct;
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
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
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
 * Declared view-scoped and Serializable, so the selections and lists below persist across the ajax
 * requests of one view. This is why every stream supplier built for DefaultTempStreamedContent is
 * cast to a serializable lambda.
 */
@Component("demandaMBean")
@ViewScoped
public class DemandaMBean extends BaseMBean implements Serializable {
	private static final long serialVersionUID = -4724980796449244758L;

	private Logger logger = LoggerFactory.getLogger(DemandaMBean.class);
	
	@Autowired
	private CadastroService cadastroService;
	@Autowired
	private CoreService coreService;
	@Autowired
	private DemandaService demandaService;
	@Autowired
	private DemandaRelacaoCorrespondenciaService demandaRelacaoCorrespondenciaService;
	@Autowired
	private GedService gedService;

	@Autowired
	private SegurancaService segurancaService;

	private List<DemandaTipo> tipos;
	private List<DemandaArea> areas;
	private List<TrechoCidade> cidades;
	private List<Rodovia> rodovias;
	private List<Usuario> usuarios;
	private List<DemandaStatus> status;
	/**
	 * The demanda being edited. Almost every action reads its composite id (idEmpresa, idDemanda,
	 * versao), so initEdit or initDadosGerais must have set it before any other method runs.
	 */
	private Demanda demanda;
	private List<Demanda> demandas;
	private String focus;
	private DemandaHistorico historico;
	private List<DemandaHistorico> historicos;
	/**
	 * Pending attachment content, shared by several flows. handleUploadHistorico builds it from a
	 * temp copy, prepareAnexoHistorico from stored bytes, and downloadAnexo for a download.
	 * addHistorico and saveResposta treat any non-null value as an attachment to save, and
	 * addAnexoHistorico reopens it by its tempFileName inside java.io.tmpdir.
	 */
	private DefaultTempStreamedContent file;
	/**
	 * <p>UUID do nó que será visualizado.</p>
	 */
	private String fileUuid;
	
	private Empresa empresa;
	
	private List<EmpresaArea> areasEmpresa;
	private List<EmpresaArea> areasResponsaveis;
	private List<Usuario> responsaveisArea;
	private List<DemandaObjetivo> objetivos;
	private String resposta;
	private String respostaHtml;
	private List<SelectItem> tiposAnexo;
	/**
	 * Together with kmFinal, holds the demanda's km range, copied by initDadosGerais and used as
	 * the window for filtering segments by their midpoint.
	 */
	private BigDecimal kmInicial;
	private BigDecimal kmFinal;
	private Integer idTrecho;
	private List<TrechoSegmento> segmentos;
	private Trecho trecho;
	private List<Trecho> trechos;
	private Integer idEmpresa;
	private Integer idDemanda;
	private Anexo anexo;
	
	private List<SelectItem> rodoviasSelecao;
	private List<TrechoCidade> cidadesSelecao;
	private List<DemandaStatus> statusEncerrar;
	/**
	 * Id of the selected TrechoCidade. initEdit derives it from the stored km range, save copies
	 * cidade, trecho and rodovia from the matching entry, and handleSelectCidade narrows the
	 * trecho options to it.
	 */
	private Integer idTrechoCidade;
	private List<DemandaResponsavel> demandaResponsaveis;
	private DemandaResponsavel demandaResponsavel;
	private List<Usuario> responsaveisSelecionados;
	
	/**
	 * Filled by prepareResponsavel from cadastroService.findResponsaveisArea. The responsavel
	 * lookups in addResponsavel and handleSearchUsuarios read the other map,
	 * responsaveisAreaCache, keyed by area id.
	 */
	private Map<Integer, List<Usuario>> areasResponsaveisCache ;
	/**
	 * Map from area id to the users who may be responsible for it. initEdit loads it only on the
	 * path for an existing demanda, and an area with no key is skipped by the code that reads the
	 * map.
	 */
	private Map<Integer, List<Usuario>> responsaveisAreaCache ;
	private List<Integer> areasSelecionadas;
	/**
	 * Running sum of the prazos of the demanda's responsaveis. addResponsavel rebuilds it while
	 * computing a new prazo, and initResponsaveis rebuilds it after a reload, skipping null
	 * prazos.
	 */
	private Integer totalPrazoResposta;
	private String filtroUsuario;
	
	/**
	 * Set in initEdit from the company configuration flag. isDemandaEdit treats a null value as
	 * permission to edit.
	 */
	private Boolean alterarDemanda;
	
	private List<DemandaLog> logs;
	
	@Autowired private CoreMBean coreMBean;
	@Autowired private CorrespondenciaService correspondenciaService;
	/**
	 * <p>Relacionamento entre demanda e correspondência.</p>
	 */
	private List<CorrespondenciaRelacao> relacionamentosCorrespondencia;
	/**
	 * <p>Correspondência que são listadas após pesquisa, para permitir seleção e inclusão.</p>
	 */
	private List<Correspondencia> searchedCorrespondencia;
	/**
	 * <p>Correspondência que foi selecionada.</p>
	 */
	private Correspondencia selectedCorrespondencia;
	/**
	 * <p>Texto utilizado para consultar correspondências.</p>
	 */
	private String queryCorrespondencias;
	/**
	 * <p>Relação selecionada.</p>
	 */
	private CorrespondenciaRelacao relacionamentoSelecionado;
	
	/**
	 * <p>Entidade de referência - Lookup.</p>
	 */
	@Getter
	@Setter
	public KeyValue lovEntidade;
	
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

	public List<DemandaStatus> getStatus() {
		return status;
	}

	public void setStatus(List<DemandaStatus> status) {
		this.status = status;
	}

	public Demanda getDemanda() {
		return demanda;
	}

	public void setDemanda(Demanda demanda) {
		this.demanda = demanda;
	}

	/**
	 * Builds the sentido options from the company's default-sentido setting via
	 * TipoSentido.getByConfig, using each code as the key and its description as the label. The
	 * stored value of the demanda is then appended if it is missing, so the select still shows it.
	 */
	public List<KeyValue> getSentidos() {
		String padrao = (String) coreService.getRefValueByName(this.idEmpresa, TipoRefCode.DEMANDA_PADRAO_SENTIDO);
		List<KeyValue> opcoes = new ArrayList<KeyValue>();
		for (TipoSentido sentido: TipoSentido.getByConfig(padrao)) {
			opcoes.add(new KeyValue(sentido.getCode(), sentido.getDescricao()));
		}
		// Mantém o sentido já gravado na demanda, mesmo fora das opções configuradas
		Character atual = (this.demanda != null) ? this.demanda.getSentido() : null;
		if ((atual != null) && opcoes.stream().noneMatch(opcao -> opcao.getKey().equals(String.valueOf(atual)))) {
			// Example: if the configuration yields two sentidos and the demanda holds a third
			// code, that code is appended with its description; if getDescricaoByCode returns
			// null, the raw code is used as the label too.
			String desc = TipoSentido.getDescricaoByCode(String.valueOf(atual));
			opcoes.add(new KeyValue(String.valueOf(atual), (desc != null) ? desc : String.valueOf(atual)));
		}
		return opcoes;
	}

	/**
	 * Returns null when there is no demanda or no sentido; otherwise returns whatever
	 * getDescricaoByCode gives for the character as a string.
	 */
	public String getDescricaoSentido() {
		if ((this.demanda != null) && (this.demanda.getSentido() != null)) {
			return TipoSentido.getDescricaoByCode(String.valueOf(this.demanda.getSentido()));
		}
		return null;
	}

	public List<Demanda> getDemandas() {
		return demandas;
	}

	public void setDemandas(List<Demanda> demandas) {
		this.demandas = demandas;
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
	
	public Anexo getAnexo() {
		return anexo;
	}
	
	public void setAnexo(Anexo anexo) {
		this.anexo = anexo;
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

	public List<DemandaResponsavel> getDemandaResponsaveis() {
		return demandaResponsaveis;
	}
	
	/**
	 * <p>Relações entre a demanda e correspondências.</p>
	 * @return as relações
	 */
	public List<CorrespondenciaRelacao> getRelacionamentosCorrespondencia() {
		return relacionamentosCorrespondencia;
	}
	
	/**
	 * <p>Relações entre a demanda e correspondências.</p>
	 * @param relacionamentosCorrespondencia as relações
	 */
	public void setRelacionamentosCorrespondencia(List<CorrespondenciaRelacao> relacionamentosCorrespondencia) {
		this.relacionamentosCorrespondencia = relacionamentosCorrespondencia;
	}

	
	/**
	 * <p>Texto com uso para busca de correspondências para relacionamento.</p>
	 * @return o texto
	 */
	public String getQueryCorrespondencias() {
		return queryCorrespondencias;
	}

	/**
	 * <p>Texto com uso para busca de correspondências para relacionamento.</p>
	 * @param queryCorrespondencias o texto
	 */
	public void setQueryCorrespondencias(String queryCorrespondencias) {
		this.queryCorrespondencias = queryCorrespondencias;
	}

	/**
	 * <p>Correspondência que será inserida.</p>
	 * @return a correspondência
	 */
	public Correspondencia getSelectedCorrespondencia() {
		return selectedCorrespondencia;
	}

	/**
	 * <p>Correspondência que será inserida.</p>
	 * @param selectedCorrespondencia a correspondência
	 */
	public void setSelectedCorrespondencia(Correspondencia selectedCorrespondencia) {
		this.selectedCorrespondencia = selectedCorrespondencia;
	}

	/**
	 * <p>Correspondências buscadas para relacionamento com a demanda.</p>
	 * @return as correspondências
	 */
	public List<Correspondencia> getSearchedCorrespondencia() {
		return searchedCorrespondencia;
	}

	/**
	 * <p>Correspondências buscadas para relacionamento com a demanda.</p>
	 * @param correspondencias as correspondências
	 */
	public void setSearchedCorrespondencia(List<Correspondencia> correspondencias) {
		this.searchedCorrespondencia = correspondencias;
	}

	public CorrespondenciaRelacao getRelacionamentoSelecionado() {
		return relacionamentoSelecionado;
	}

	public void setRelacionamentoSelecionado(CorrespondenciaRelacao relacionamentoSelecionado) {
		this.relacionamentoSelecionado = relacionamentoSelecionado;
	}

	public void setDemandaResponsaveis(List<DemandaResponsavel> demandaResponsaveis) {
		this.demandaResponsaveis = demandaResponsaveis;
	}
	public DemandaResponsavel getDemandaResponsavel() {
		return demandaResponsavel;
	}
	public void setDemandaResponsavel(DemandaResponsavel demandaResponsavel) {
		this.demandaResponsavel = demandaResponsavel;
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

	public List<DemandaLog> getLogs() {
		return logs;
	}
	public void setLogs(List<DemandaLog> logs) {
		this.logs = logs;
	}
	
	/**
	 * Only logs. The real loading is done in initEdit and initDadosGerais, because they need the
	 * request parameters.
	 */
	@PostConstruct 
	public void init() {
		logger.debug("Iniciando DemandaMBean...");
	}
	
	/**
	 * Entry point of the edit page. The order matters: company-wide lists are loaded first, then
	 * the demanda (or a blank one), then handleSelectCidade and handleSelectRodovia build the
	 * location options from those lists. Only a BusinessException is caught here, so a non-numeric
	 * id parameter fails with NumberFormatException from Integer.valueOf.
	 */
	public void initEdit() {
		logger.debug("Iniciando initedit DemandaMBean...");
		
		Map<String, String> params = getFacesCtx().getExternalContext().getRequestParameterMap();
		// Tells the view which component gets focus first.
		this.focus = "descricao";
		if (params.containsKey("idDemanda"))
			this.idDemanda =  Integer.valueOf(params.get("idDemanda"));
		if (params.containsKey("idEmpresa"))
			this.idEmpresa =  Integer.valueOf(params.get("idEmpresa")); 
		
		Integer versao = null;
		try {
			// Without an idEmpresa parameter, falls back to the company of the logged-in user, so
			// a new demanda always has a company.
			if (this.idEmpresa == null) {
				this.idEmpresa = coreMBean.getEmpresaUser().getId().getIdEmpresa();
			}
			// The configured reference value must be exactly "S" to allow changes to the request;
			// any other value sets alterarDemanda to false.
			this.alterarDemanda = ((String)coreService.getRefValueByName(this.idEmpresa, TipoRefCode.DEMANDA_PERMITIR_ALTERAR_SOLICITACAO))
									.equals("S");
			areas = demandaService.findAreas(idEmpresa, null);
			areasEmpresa = cadastroService.findAreasByEmpresa(idEmpresa, false);
			this.empresa = coreService.getEmpresaById(idEmpresa);
			rodovias = cadastroService.findRodovias(null, idEmpresa, null);
			trechos = cadastroService.findTrechosByRodovias(rodovias);
			cidades = cadastroService.findCidadesTrechoByEmpresa(rodovias);
			// The editable status list leaves out EXECUTADA and ENCERRADA. Those two are offered
			// only through prepareEncerramento and executeEncerrar.
			List<DemandaStatus> statusData = demandaService.findStatus(idEmpresa, null);
			status = new ArrayList<DemandaStatus>();
			if (status != null) {
				for (DemandaStatus itemStatus: statusData) {
					if((!itemStatus.getStatus().equals(TipoStatusDemanda.EXECUTADA.getCode())) && 
					   (!itemStatus.getStatus().equals(TipoStatusDemanda.ENCERRADA.getCode()))) {
						status.add(itemStatus);
					}
				}
			}
			objetivos = demandaService.findObjetivos(idEmpresa, null, TipoDemanda.DEMANDA.getCode());
			// Starts empty; handleSelectObjetivo fills it once an objetivo is known.
			tipos = new ArrayList<DemandaTipo>();
			usuarios = segurancaService.findUsuarios(null, null);
			// Existing demanda: loads it with its history, activity logs and correspondence links,
			// then recovers which TrechoCidade its km range falls in.
			if ((this.idDemanda != null) && (this.idEmpresa != null)) {
				demanda = demandaService.getDemandaById(this.idDemanda, this.idEmpresa, versao);
				loadHistorico();
				logs = demandaService.findLogs(demanda.getId().getIdEmpresa(), demanda.getId().getIdDemanda());
				relacionamentosCorrespondencia = demandaService.findRelacoesCorrespondenciaByDemanda(this.idEmpresa, null, this.idDemanda, TipoDemanda.DEMANDA);
				// Midpoint of the stored km range with scale 3 and HALF_EVEN rounding. Example:
				// kmInicial 10 and kmFinal 12.5 give (22.5)/2 = 11.250.
				BigDecimal kmAux = demanda.getKmInicial().add(demanda.getKmFinal()).divide(BigDecimal.ONE.add(BigDecimal.ONE), 3, RoundingMode.HALF_EVEN);
				// Looks for the entry with the same trecho and cidade whose km range contains the
				// midpoint. Increasing trechos need kmInicial <= mid <= kmFinal; decreasing
				// trechos store kmInicial as the larger value and need kmFinal <= mid <=
				// kmInicial.
				for (TrechoCidade treCid: cidades) {
					if ((demanda.getTrecho().getId() == treCid.getTrecho().getId()) &&
						(demanda.getIdCidade().equals(treCid.getIdCidade()))) {
						if (treCid.isKmCrescente()) {
							if ((kmAux.compareTo(treCid.getKmInicial()) < 0) || (kmAux.compareTo(treCid.getKmFinal()) > 0))
								continue;
							idTrechoCidade = treCid.getId();
						} else {
							// Decreasing example: a range from 15 down to 10 accepts 11.250,
							// because it is neither above 15 nor below 10.
							if ((kmAux.compareTo(treCid.getKmInicial()) > 0) || (kmAux.compareTo(treCid.getKmFinal()) < 0))
								continue;
							idTrechoCidade = treCid.getId();
						}

						// Stops at the first entry that contains the midpoint. If no entry
						// contains it, idTrechoCidade keeps its earlier value.
						break;
					}
				}
				// Reloads the tipos that belong to the stored objetivo, so the tipo select can
				// show the saved value.
				if (demanda.getIdObjetivo() != null) {
					handleSelectObjetivo();
				}
				
				demandaResponsaveis = demandaService.findByDemanda(this.idEmpresa, this.idDemanda);
				
				// With an area assigned, the candidate list for area responsavel is built from
				// that area. The stored idResponsavelArea is then passed to incluirUsuarioGravado
				// together with the list.
				if (demanda.getIdAreaEmpresa() != null) {
					responsaveisArea = new ArrayList<Usuario>();
					if (demanda.getAreaEmpresa() != null) {
						responsaveisArea.addAll(cadastroService.findCandidatosResponsavelArea(demanda.getAreaEmpresa()));
					}
					
					cadastroService.incluirUsuarioGravado(responsaveisArea, demanda.getIdResponsavelArea());
				}
				responsaveisAreaCache = cadastroService.findResponsaveisArea(demanda.getId().getIdEmpresa());
			} else {
				// New demanda: empty objetivo and tipo objects are attached so the view can bind
				// to their properties without nulls.
				DemandaObjetivo objetivo = new DemandaObjetivo();
				demanda = new Demanda();
				demanda.setObjetivo(objetivo);
				demanda.setTipo(new DemandaTipo());

				// The grupo of the objetivo depends on the user's company: DEMANDA when its poder
				// concedente has the name in the literal (case ignored), otherwise FAIXA_DOMINIO.
				if ((coreMBean.getEmpresaUser().getEmpresa().getPoderConcedente() != null) &&
				    (coreMBean.getEmpresaUser().getEmpresa().getPoderConcedente().getNome().equalsIgnoreCase("ARTESP"))) {
					objetivo.setGrupo(TipoDemanda.DEMANDA.getCode());
				} else {
					objetivo.setGrupo(TipoDemanda.FAIXA_DOMINIO.getCode());
				}
				// Fills objetivos for the grupo just chosen.
				handleSelectGrupo();
			}
			handleSelectCidade();
			handleSelectRodovia();
		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Erro criando demanda", bizExc);
		}
	}
	
	/**
	 * Creates or updates the demanda and returns a redirect outcome, or null to stay on the view.
	 * Either failed permission check returns null before any service call.
	 */
	public String save() {
		try {
            // A demanda with no grupo is saved as DEMANDA.
            if (demanda.getGrupo() == null) {
                demanda.setGrupo(TipoDemanda.DEMANDA.getCode());
            }
			// Copies cidade, trecho and rodovia from the selected TrechoCidade. When nothing is
			// selected, or the id matches no entry, the location ids already on the demanda stay
			// unchanged.
			for (TrechoCidade treCid: cidades) {
				if ((idTrechoCidade != null) && (idTrechoCidade.equals(treCid.getId()))) {
					demanda.setIdCidade(treCid.getIdCidade());
					demanda.setIdTrecho(treCid.getIdTrecho());
					demanda.setIdRodovia(treCid.getIdRodovia());
				}
			}

			// A null idDemanda means a demanda not yet persisted, so creation is checked against
			// the add permission and editing against the basic-data permission.
			if (this.demanda.getId().getIdDemanda() == null ) {
				if (!segurancaService.hasPermissaoByUsuario(coreMBean.getEmpresaUser().getId().getIdUsuario(), "Demandas - Adicionar demanda")) {
					addFlashErrorMessage("growl", "Falha de permissão", "Usuário sem permissão para adicionar demanda.");
					return null;
				}

				if (demanda.getId().getIdEmpresa() == null) { 
					demanda.getId().setIdEmpresa(this.idEmpresa);
				}
				// The request timestamp is set here, at creation time, from the server clock.
				demanda.setDatHorSolicitacao(LocalDateTime.now());
				
				if (demanda.getIdObjetivo() != null) {
					// Replaces the objetivo object bound in the form with the full record loaded
					// by its id before the demanda is created.
					DemandaObjetivo objetivo = demandaService.getObjetivoById(demanda.getIdObjetivo());
					demanda.setObjetivo(objetivo);
				}
				
                // Unlike the update path, this path adds no success message.
                demandaService.createDemanda(demanda, coreMBean.getUsuario().getLogin(), null, null);
			} else {
				if (!segurancaService.hasPermissaoByUsuario(coreMBean.getEmpresaUser().getId().getIdUsuario(), "Demandas - Alterar dados básicos")) {
					addFlashErrorMessage("growl", "Falha de permissão", "Usuário sem permissão para alterar dados básicos da demanda.");
					return null;
				}

				demandaService.updateDemanda(demanda, coreMBean.getUsuario().getId());
				addFlashMessage("growl", "Salvando demanda", "Demanda salva com sucesso.");
			}
			// Internal and external users are sent to different edit pages. Both outcomes pass
			// idEmpresa and idDemanda, the request parameters that initEdit reads.
			if (!coreMBean.isUsuarioExterno()) {
				return String.format("/pages/demandas/demanda/demandaEdit.faces?faces-redirect=true&idEmpresa=%d&idDemanda=%d", demanda.getId().getIdEmpresa(), demanda.getId().getIdDemanda());				
			} else {
				return String.format("/pages/demandas/demandaExternoEdit.faces?faces-redirect=true&idEmpresa=%d&idDemanda=%d", demanda.getId().getIdEmpresa(), demanda.getId().getIdDemanda());
			}
		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Erro salvando", bizExc);
		}
		return null;
	}

	public String cancel() {
		return "/pages/demandas/demanda/consultaDemandas.faces?faces-redirect=true";
	}
	
	/**
	 * Loads the stored attachment of the selected historico into file so the view can show it.
	 * Without the permission, the user is redirected to the main page and nothing else happens.
	 */
	public void prepareAnexoHistorico() {
		if (!coreMBean.getPermissoesAcesso().containsKey("Demandas - Históricos - Incluir Anexo")) {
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
		if (this.historico == null) {
			addErrorMessage(null, "Anexo histórico", "Selecione um histórico para realizar esta operação.");
			return;
		}
		
		if (this.historico.getIdAnexo() != null) {
			logger.debug("Carregando anexo...");
			this.anexo = gedService.getAnexoById(this.historico.getId().getIdEmpresa(), this.historico.getIdAnexo());
			if (this.anexo != null) {
				logger.debug("Anexo encontrando, carregando Binary Node...");
				try {
					InputStream istream = this.gedService.getStreamByUUID(this.historico.getId().getIdEmpresa(),
														                  this.anexo.getUuid(), null);
					// Reads the whole stream into memory so the supplier can hand out a fresh
					// ByteArrayInputStream on each call and the service stream can be closed.
					byte[] bytes = istream.readAllBytes();
					logger.debug("Node carregado, transformando em StreamedContent...");
	                file = DefaultTempStreamedContent.builder().stream((Callbacks.SerializableSupplier<InputStream> & Serializable) () -> new ByteArrayInputStream(bytes))
	                		.contentType(anexo.getTipo())
	                		.name(anexo.getNome())
	                		.contentLength(anexo.getTamanho().longValue())
	                		.tempFileName(anexo.getNome())
	                		.build();
	                istream.close();
				} catch (IOException ioExc) {
					logger.error("IOExc", ioExc);
				} 
			}
		} else {
			// A historico with no attachment gets an empty Anexo for the upload form, and any
			// earlier content in file is dropped.
			this.historico.setAnexo(new Anexo());
			this.file = null;
		}
	}
	
	/**
	 * Starts a new historico for the current demanda. The defaults are origin CONCESSIONARIA and
	 * internal access; an external user linked to a poder concedente switches to PODER_CONCEDENTE
	 * and EXTERNO. The author and timestamp are also set here, at prepare time.
	 */
	public void prepareHistorico() {
		if (!coreMBean.getPermissoesAcesso().containsKey("Demandas - Históricos - Incluir")) {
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
		if (this.historicos == null) {
			this.historicos = new ArrayList<DemandaHistorico>();
		}
		this.historico = new DemandaHistorico();
		this.historico.getId().setIdEmpresa(this.demanda.getId().getIdEmpresa());
		this.historico.getId().setIdDemanda(this.demanda.getId().getIdDemanda());
		this.historico.setOrigem(TipoOrigemHistorico.CONCESSIONARIA.getCode());
		this.historico.setTipoAcesso(TipoAcessoHistorico.INTERNO.getCode());
		// Rebuilds the grouped attachment-type options used by the historico dialog.
		fillTiposAnexo();
		if (coreMBean.getUsuario().isExterno()) {
			if (coreMBean.getUsuario().getIdPoderConcedente() != null) {
				this.historico.setOrigem(TipoOrigemHistorico.PODER_CONCEDENTE.getCode());
				this.historico.setTipoAcesso(TipoAcessoHistorico.EXTERNO.getCode());
			}
		}
		this.historico.setDatHorHistorico(LocalDateTime.now());
		this.historico.setIdUsuarioHistorico(coreMBean.getUsuario().getId());
		this.historico.setUsuario(coreMBean.getUsuario());
		this.historico.setAnexo(new Anexo());
		this.file = null;
	}
	
	/**
	 * Only checks the permission and the selection. Clearing file makes sure a later addHistorico
	 * does not re-save content left over from an earlier action.
	 */
	public void editHistorico() {
		this.logger.debug("Modificando histórico...");
		if (!coreMBean.getPermissoesAcesso().containsKey("Demandas - Históricos - Modificar")) {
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
		if (this.historico == null) {
			addErrorMessage(null, "Erro histórico",  "Histórico para alterar não definido.");
			return;
		}
		this.file = null;
		fillTiposAnexo();
	}
	
	/**
	 * Only validates, by checking the permission and that a historico is selected; the delete
	 * itself happens in removeHistorico.
	 */
	public void prepareDeleteHistorico() {
		if (!coreMBean.getPermissoesAcesso().containsKey("Demandas - Históricos - Excluir")) {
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
		if (this.historico == null) {
			addErrorMessage(null, "Erro histórico", "Selecione um histórico para realizar esta operação.");
			return;
		}
	}
	
	/**
	 * Removes only the attachment of the selected historico. The service's boolean result decides
	 * between a success flash message with a history reload, and an error message.
	 */
	public void removeAnexoHistorico() {
		if (this.historico == null) {
			addErrorMessage(null, "Erro histórico", "Selecione um histórico para realizar esta operação.");
			return;
		}
		if (this.historico.getIdAnexo() == null) {
			addErrorMessage(null, "Erro histórico", "Não há anexo disponível neste histórico para ser removido.");
			return;
		}
		try {
			DemandaHistoricoPK histPK = this.historico.getId();
			if (this.demandaService.removeAnexoHistorico(histPK.getIdEmpresa(), histPK.getIdDemanda(),
														 histPK.getVersao(), histPK.getSequencia(), 
														 this.historico.getIdAnexo())) {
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
	 * Deletes the selected historico, reloads the list, then clears the selection. deleteHistorico
	 * takes idDemanda before idEmpresa, unlike removeAnexoHistorico.
	 */
	public void removeHistorico() {
		logger.debug("Removendo histórico da Bean={}", this.historico);
		if (this.historico == null) {
			addErrorMessage("growl", "Histórico", "É necessário selecionar um histórico para esta operação.");
			return;
		}
		logger.debug("Removendo Historico sequencia =", this.historico.getId().getSequencia());
		if (this.historico != null) {
	        DemandaHistoricoPK histPK = this.historico.getId();
            demandaService.deleteHistorico(histPK.getIdDemanda(),
                                           histPK.getIdEmpresa(),
                                           histPK.getSequencia(),
                                           histPK.getVersao());
			loadHistorico();
			this.historico = null;
			addFlashMessage("growl", "Histórico", "O Histórico foi removido com sucesso .");
		}
	}
	
	/**
	 * Saves the content in file as the historico's attachment. It returns silently when no
	 * historico is selected and shows an error when file is null, so callers must run it before
	 * historico is cleared.
	 */
	public void addAnexoHistorico() {
		if (this.historico == null) {
			return;
		}
		if (this.file == null) {
			addErrorMessage(null, "Upload", "Não há upload disponível para prosseguir.");
			return;
		}
		
		logger.debug("Adicionando arquivo ao histórico="+this.historico.getId().getSequencia());
		// Reopens the temp copy by name inside java.io.tmpdir; try-with-resources closes the
		// stream even when the service throws.
		try (InputStream istream = new FileInputStream(Paths.get(System.getProperty("java.io.tmpdir"), this.file.getTempFileName()).toFile())) {
			UploadedFileInfo fileBkp = new UploadedFileInfo(this.file.getName(), this.file.getContentType(), 
														this.file.getContentLength(),
														istream);
			// The company is loaded again to pass its sigla to saveAnexoHistorico along with the
			// protocol number.
			Empresa empresa = this.coreService.getEmpresaById(this.demanda.getId().getIdEmpresa());
			this.demandaService.saveAnexoHistorico(empresa.getSigla(), this.historico, this.demanda.getNroProtocolo(),
					                       coreMBean.getUsuario().getId(), fileBkp);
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
	 * Saves the historico being edited, then its attachment if one was uploaded. A null sequencia
	 * before saving marks a new entry, and that flag is read before the save.
	 */
	public void addHistorico() {
		logger.debug("Adicionando histórico da Bean={}", this.historico);
		if (this.historico == null) {
			addErrorMessage("msgAnexoHist", "Upload histórico", "É necessário selecionar um histórico para esta operação.");
			return;
		}
		Boolean newHist = (this.historico.getId().getSequencia() == null);
		if (this.file == null) {
			// With no upload, the attachment is set to null so the empty Anexo from
			// prepareHistorico is not saved.
			this.historico.setAnexo(null);
		}
		// The origin follows the chosen access type: EXTERNO maps to PODER_CONCEDENTE, PUBLICO to
		// DEMANDA, and anything else to CONCESSIONARIA. This overrides the origin set in
		// prepareHistorico.
		if (historico.getTipoAcesso() != null) {
			char tipo = historico.getTipoAcesso();
			int origem = TipoOrigemHistorico.CONCESSIONARIA.getCode();
			if (tipo == TipoAcessoHistorico.EXTERNO.getCode()) origem = TipoOrigemHistorico.PODER_CONCEDENTE.getCode();
			else if (tipo == TipoAcessoHistorico.PUBLICO.getCode()) origem = TipoOrigemHistorico.DEMANDA.getCode();
			historico.setOrigem(origem);
		}
		this.demandaService.saveHistorico(this.historico, coreMBean.getUsuario().getId());
		if (this.file != null) {
		    Integer idEmpresa = this.historico.getId().getIdEmpresa();
		    Integer idUsuario = coreMBean.getUsuario().getId();
		    // Adding a file to a historico that already existed registers an audit event, with the
		    // external IP, and shows a warning. New historicos skip this.
		    if (!newHist) {
                segurancaService.registraAuditoria(idEmpresa,
	                                               "Inclusão de anexo via Concessionária, em demanda existente",
                                                   idUsuario,
                                                   TipoEventoAuditoria.DEMANDA_HISTORICO_INCLUSAO_ANEXO.getCode(), getIPExterno());
                addFlashWarningMessage("growl", "Anexo", "Anexo incluído, contudo um evento foi gerado no sistema "
                        + "para este caso (Demanda Existente, troca de anexos).");
		    }
			// Must run before historico is set to null, because addAnexoHistorico reads it.
			addAnexoHistorico();
		}
		this.historico = null;
		loadHistorico();
	}
	
	/**
	 * Stores an uploaded file as a temp copy and records it in file; it does not save anything
	 * yet. addHistorico or saveResposta later persists it through addAnexoHistorico.
	 */
	public void handleUploadHistorico(FileUploadEvent event) {
		logger.debug("Efetuando upload Histórico, arquivo="+event.getFile().getFileName());
		if (this.historico == null) {
			addErrorMessage("msgAnexoHist", "Upload histórico", "É necessário selecionar um histórico para esta operação.");
			return;
		}
		
		/*
		 * Valida se a extensão do arquivo é compatível	
		 */
		String extensao = FilenameUtils.getExtension(event.getFile().getFileName()).toLowerCase();
		if (!validaDocumento(extensao)) { 
			addErrorMessage("msgAnexoHist", "Anexo Historico", "Extensão do arquivo não é válida!" ); 
			return;
		}
		
		UploadedFile file = event.getFile(); 
		
		try(InputStream input = file.getInputStream()) {
			Path directory = Paths.get(System.getProperty("java.io.tmpdir"));
			String extension = FilenameUtils.getExtension(file.getFileName());
			String tempFileName = "HST-DM-";
			// Creates a unique temp file such as HST-DM-<random>.pdf and copies the upload into
			// it, overwriting if needed.
			Path destPath = Files.createTempFile(directory, tempFileName, "." + extension);
			Files.copy(input, destPath, StandardCopyOption.REPLACE_EXISTING);
			
			this.file = DefaultTempStreamedContent.builder().stream((Callbacks.SerializableSupplier<InputStream> & Serializable) () -> input)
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
	 * Called when the area changes. It always refreshes the candidate list, and for a saved
	 * demanda it also persists the area. If the area has a default responsavel, that user is set
	 * on the demanda and persisted as well.
	 */
	public void handleSelectArea() {
		logger.debug("handleSelectArea...");
		internalHandleSelectArea();
		try {
			if (demanda.getId().getIdDemanda() != null) {
				demandaService.saveArea(demanda, coreMBean.getUsuario().getId());
				EmpresaArea area = null;
				// Finds the EmpresaArea for the selected id in areasEmpresa; an id not in that
				// list leaves area null and skips the default responsavel.
				for (EmpresaArea areaItem: areasEmpresa) {
					if (areaItem.getId().equals(demanda.getIdAreaEmpresa())) {
						area = areaItem;
						break;
					}
				}
				if ((area != null) && (area.getIdResponsavel() != null)) {
					demanda.setIdResponsavelArea(area.getIdResponsavel());
					this.internalHandleSelectResponsavelArea();
				}
			}
		} catch (BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			addErrorMessage(null, "Responsáveis Área", bizExc.getMessage());
		}
	}
	
	/**
	 * Rebuilds responsaveisArea from the candidates of the selected area. An unknown area id
	 * leaves the list empty; a null id only adds an error message.
	 */
	public void internalHandleSelectArea() {
		if (demanda.getIdAreaEmpresa() == null) {
			addErrorMessage(null, "Erro", "Área não informada/selecionada.");
			return;
		}
		try {
			EmpresaArea area = null;
			for (EmpresaArea areaItem: areasEmpresa) {
				if (areaItem.getId().equals(demanda.getIdAreaEmpresa())) {
					area = areaItem;
					break;
				}
			}
			responsaveisArea = new ArrayList<Usuario>();
			if (area != null) {
				responsaveisArea.addAll(cadastroService.findCandidatosResponsavelArea(area));
			}
		} catch (BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			addErrorMessage(null, "Responsáveis Área", bizExc.getMessage());
		}
	}
	
	/**
	 * Persists the area responsavel, but only for a demanda that is already saved; on a new
	 * demanda the choice goes in through save.
	 */
	public void internalHandleSelectResponsavelArea() {
		if (demanda.getId().getIdDemanda() == null) return;
		try {
			demandaService.saveResponsavelArea(demanda, coreMBean.getUsuario().getId());
		} catch (BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			addErrorMessage(null, "Responsáveis Área", bizExc.getMessage());
		}		
	}
	
	public void handleSelectResponsavelArea() {
		this.internalHandleSelectResponsavelArea();
	}
	
	/**
	 * External users get only the EXTERNO-access historicos and everyone else gets the INTERNO
	 * ones, so the same demanda shows different history by user type.
	 */
	public void loadHistorico() {
		try {
			TipoAcessoHistorico tipoAcesso = TipoAcessoHistorico.INTERNO;
			if (coreMBean.isUsuarioExterno()) {
				tipoAcesso = TipoAcessoHistorico.EXTERNO;
			}
			historicos = demandaService.findHistoricos(this.demanda.getId().getIdDemanda(), 
													   this.demanda.getId().getIdEmpresa(), tipoAcesso);
		} catch (BusinessException bizExc) {
			logger.error("bizExc,", bizExc);
			addErrorMessage(null, "Históricos", bizExc.getMessage());
		}
	}
	
	/**
	 * Loads the historico to reply to from the idDemanda, idEmpresa and sequencia request
	 * parameters. versao is never read from the request, so it comes from the demanda in view. The
	 * reply text and any pending file are cleared.
	 */
	public void prepareResposta() {
		logger.debug("prepareResposta...");
		Map<String, String> params = FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap();
		Integer idDemanda = null;
		Integer idEmpresa = null;
		Integer sequencia = null;
		Integer versao = null;
		
		if (params.containsKey("idDemanda")) 
			idDemanda = Integer.valueOf(params.get("idDemanda"));
		if (params.containsKey("idEmpresa")) 
			idEmpresa = Integer.valueOf(params.get("idEmpresa"));
		if (params.containsKey("sequencia"))
			sequencia = Integer.valueOf(params.get("sequencia"));
		
		if ((idDemanda == null) || (idEmpresa == null) || (sequencia == null)) {
			addErrorMessage("growl", "Histórico", "É necessário selecionar um histórico para esta operação.");
			return;
		}
		fillTiposAnexo();
		this.file = null;
		if ((versao == null) && (this.demanda != null) && (this.demanda.getId() != null)) {
			versao = this.demanda.getId().getVersao();
		}
		this.historico = demandaService.getHistoricoById(idDemanda, idEmpresa, sequencia, versao);
		this.resposta = null;
		this.respostaHtml = null;
	}
	
	/**
	 * Saves a reply to the selected historico, then attaches any pending file to the historico the
	 * service returns. Replies to replies are rejected, and the key must be complete.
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
		if ((this.historico.getId() == null) || (this.historico.getId().getSequencia() == null)) {
			addErrorMessage("growl", "Histórico", "Identificador da sequência não informado.");
			return;
		}
		try {
			DemandaHistoricoPK histPK = this.historico.getId();
			if ((histPK.getIdEmpresa() == null) || (histPK.getIdDemanda() == null) || 
				(histPK.getSequencia() == null)) {
				addErrorMessage("growl", "Histórico", "Dados do histórico incompletos.");
				return;
			}
			// A missing versao on the key is filled from the demanda being edited before the
			// service call.
			if (histPK.getVersao() == null) {
				if (this.demanda != null) {
					histPK.setVersao(this.demanda.getId().getVersao());
				}
			}
			// The last argument is read as (external user and linked to a poder concedente) ?
			// PODER_CONCEDENTE : CONCESSIONARIA, because && binds tighter than the conditional
			// operator.
			this.historico = this.demandaService.saveResposta(histPK.getIdEmpresa(), histPK.getIdDemanda(), 
					                                          histPK.getSequencia(), histPK.getVersao(),
					                                          this.historico.getTipoAcesso(),
					                                          this.resposta, this.respostaHtml,
					                                          this.coreMBean.getUsuario().getId(), 
					                                          this.coreMBean.isUsuarioExterno() && 
					                                          (this.coreMBean.getUsuario().getIdPoderConcedente() != null) ? 
					                                        		  TipoOrigemHistorico.PODER_CONCEDENTE : TipoOrigemHistorico.CONCESSIONARIA);
			loadHistorico();
			// Runs after this.historico holds the saved reply, so the file is attached to the
			// reply and not to the original entry.
			if (this.file != null) {
				addAnexoHistorico();
			}
			this.resposta = null;
			this.respostaHtml = null;
			addInfoMessage("growl", "Resposta", "Resposta salva com sucesso.");
		} catch (BusinessException bizExc) {
			logger.error("bizExc,", bizExc);
			addErrorMessage(null, "Respostas", bizExc.getMessage());
		}
	}
	
	/**
	 * Searches the loaded historicos for an attachment with the given UUID and stores it in
	 * fileUuid for the viewer. A blank or unknown UUID leaves fileUuid as it was.
	 */
	public void viewAnexo(String nodeUuid) {
		if ((nodeUuid == null) || (nodeUuid.isEmpty())) {
			return;
		}
		Anexo anexo = null;
		for (DemandaHistorico hist: historicos) {
			// Entries without idAnexo are skipped; entries with one are expected to have their
			// Anexo loaded.
			if (hist.getIdAnexo() == null) {
				continue;
			}
			if (hist.getAnexo().getUuid().equals(nodeUuid)) {
				anexo = hist.getAnexo();
				break;
			}
		}
		if (anexo != null) {
			this.fileUuid = anexo.getUuid();
		}
	}
	
	/**
	 * Finds the attachment by UUID among the loaded historicos, fetches its bytes from the
	 * document service and exposes them through file. No temp file name is set on this path.
	 */
	public void downloadAnexo(final String uuId) {
		if ((uuId == null) || (uuId.isEmpty())) {
			return;
		}
		Anexo anexo = null;
		for (DemandaHistorico hist: historicos) {
			if (hist.getIdAnexo() == null) {
				continue;
			}
			if (hist.getAnexo().getUuid().equals(uuId)) {
				anexo = hist.getAnexo();
				break;
			}
		}
		if (anexo != null) {
			byte[] bytes =this.gedService.getFileBytesByUUID(anexo.getId().getIdEmpresa(), uuId, null);
	        file = DefaultTempStreamedContent.builder().stream((Callbacks.SerializableSupplier<InputStream> & Serializable) () -> new ByteArrayInputStream(bytes))
	        		.contentType(anexo.getTipo())
	        		.name(anexo.getNome())
	        		.contentLength(anexo.getTamanho().longValue())
	        		.build();
    	}
	}
	
	public void viewUploadedFileHistoricoAnexo(Anexo anexo) {
		this.anexo = anexo;
	}
	
	/**
	 * Returns 18 fixed options: RAMO_100 to RAMO_900, then ROTATORIA_100 to ROTATORIA_900, in
	 * steps of 100.
	 */
	public List<SelectItem> getNomenclaturasAlca() {
		List<SelectItem> output = new ArrayList<SelectItem>();
		for (int i = 100; i <= 900; i += 100) {
			SelectItem selItem = new SelectItem("RAMO_"+i, "Ramo "+i);
			output.add(selItem);
		}
		for (int i = 100; i <= 900; i += 100) {
			SelectItem selItem = new SelectItem("ROTATORIA_"+i, "Rotatória "+i);
			output.add(selItem);
		}
		return output;
	}
	
	/**
	 * Builds the outcome for the segments page. intValue drops the fraction, so km 12.75 is passed
	 * as 12.
	 */
	public String prepareDetalhamento() {
		logger.debug("Iniciando prepareDetalhamento...");
		Integer kmInicial = demanda.getKmInicial().intValue();
		Integer kmFinal = demanda.getKmFinal().intValue();
		return String.format("/pages/demandas/demanda/demandaSegmentos.faces?faces-redirect=true&kmInicial=%d&kmFinal=%d&idTrecho=%d&idEmpresa=%d&idDemanda=%d", 
				             kmInicial, kmFinal, demanda.getIdTrecho(), demanda.getId().getIdEmpresa(), demanda.getId().getIdDemanda());
	}
	
	/**
	 * Loads the data for the segments page. It proceeds only when idEmpresa and idDemanda are
	 * already set on the bean; request parameters, when present, then replace them. It keeps the
	 * segments of the trecho in the demanda's faixa whose midpoint lies inside the demanda's km
	 * range.
	 */
	public void initDadosGerais() {
		logger.debug("Iniciando dados adicionais da demanda");
		if (idEmpresa == null) {
			return;
		}
		if (idDemanda == null) {
			return;
		}
		
		Map<String, String> params = getFacesCtx().getExternalContext().getRequestParameterMap();
		if (params.containsKey("idDemanda"))
			this.idDemanda =  Integer.valueOf(params.get("idDemanda"));
		if (params.containsKey("idEmpresa"))
			this.idEmpresa =  Integer.valueOf(params.get("idEmpresa")); 
		
		Integer versao = null;
		demanda = demandaService.getDemandaById(idDemanda, idEmpresa, versao);
		this.kmInicial = demanda.getKmInicial();
		this.kmFinal = demanda.getKmFinal();
		this.idTrecho = demanda.getIdTrecho();
		this.trecho = cadastroService.getTrechoById(this.idTrecho);
		// Maps FAIXA_1 to FAIXA_6 to 1 to 6. A null or any other value keeps the default, faixa 1.
		Integer faixa = 1;
		if (demanda.getFaixa() != null) {
			if (demanda.getFaixa().equals("FAIXA_1"))
				faixa = 1;
			if (demanda.getFaixa().equals("FAIXA_2"))
				faixa = 2;
			if (demanda.getFaixa().equals("FAIXA_3"))
				faixa = 3;
			if (demanda.getFaixa().equals("FAIXA_4"))
				faixa = 4;
			if (demanda.getFaixa().equals("FAIXA_5"))
				faixa = 5;
			if (demanda.getFaixa().equals("FAIXA_6"))
				faixa = 6;
		}
		this.segmentos = new ArrayList<TrechoSegmento>();
		List<TrechoSegmento> segtos = cadastroService.findSegmentosByTrecho(this.idTrecho, null, null, null);
		for (TrechoSegmento segto: segtos) {
			if (!segto.getFaixa().equals(faixa)) {
				continue;
			}
			// Segment midpoint with scale 3. Example: a segment from 11.0 to 11.5 has midpoint
			// 11.250.
			BigDecimal kmAux = segto.getKmInicial().add(segto.getKmFinal()).divide(BigDecimal.ONE.add(BigDecimal.ONE), 3, RoundingMode.HALF_EVEN);
			// Increasing trechos keep midpoints in [kmInicial, kmFinal]. Decreasing ones, where
			// kmInicial is the larger value, keep midpoints in [kmFinal, kmInicial]. Example:
			// range 10 to 12.5 on an increasing trecho keeps 11.250 and drops 13.000.
			if (segto.getTrecho().isKmCrescente()) {
				if ((kmAux.compareTo(this.kmInicial) >= 0) && (kmAux.compareTo(this.kmFinal) <= 0)) {
					this.segmentos.add(segto);
				}
			} else {
				if ((kmAux.compareTo(this.kmInicial) <= 0) && (kmAux.compareTo(this.kmFinal) >= 0)) {
					this.segmentos.add(segto);
				}				
			}
		}
	}
	
	/**
	 * Returns to the internal or external edit page of the current demanda, matching the outcomes
	 * built by save.
	 */
	public String voltar() {
		StringBuilder linkOut = new StringBuilder();
		if (!coreMBean.isUsuarioExterno()) {
			linkOut.append("/pages/demandas/demanda/demandaEdit.faces");
		} else {
			linkOut.append("/pages/demandas/demandaExternoEdit.faces");
		}
		linkOut.append("?faces-redirect=true");
		linkOut.append("&idEmpresa=").append(this.demanda.getId().getIdEmpresa());
		linkOut.append("&idDemanda=").append(this.demanda.getId().getIdDemanda());
		return linkOut.toString();
	}

	/**
	 * Uses each TipoFaixa's enum name as the key and its code as the value, the same name that
	 * getFaixa accepts.
	 */
	public List<KeyValue> getFaixas() {
		List<KeyValue> faixas = new ArrayList<KeyValue>();
		for (TipoFaixa fxa: TipoFaixa.values()) {
			faixas.add(new KeyValue(fxa.toString(), fxa.getCode()));
		}
		return faixas;
	}
	
	/**
	 * Turns an enum name into its code. Null or blank input returns null, and a name that is not a
	 * TipoFaixa constant is returned unchanged.
	 */
	public String getFaixa(final String enumCode) {
		String output = null;
		if ((enumCode == null) || (enumCode.isBlank())) {
			return output;
		}
		try {
			output = TipoFaixa.valueOf(enumCode).getCode();
		} catch(IllegalArgumentException exc) {
			output = enumCode;
		}
		return output;
	}
	
	/**
	 * Rebuilds the rodovia option groups. With a cidade selected, each group lists only the trecho
	 * of that TrechoCidade and the demanda gets that cidade. With nothing selected, every trecho
	 * in trechos is grouped under its rodovia.
	 */
	public void handleSelectCidade() {
		logger.debug("handleSelectCidade...");
		for (TrechoCidade cid: cidades) {
			if (idTrechoCidade != null) {
				if (idTrechoCidade.equals(cid.getId())) {
					// adicionarTrecho adds the trecho only if no entry with the same id exists, so
					// repeated calls do not duplicate options.
					adicionarTrecho(trechos, cid.getTrecho());
					demanda.setCidade(cid.getCidade());
	                demanda.setIdCidade(cid.getIdCidade());
				}	
			} else {
				adicionarTrecho(trechos, cid.getTrecho());
			}
		}
		// Uses the default-locale number format with grouping and at most two fraction digits, so
		// km 12 shows as 12 and km 12.5 keeps one decimal digit.
		NumberFormat nmf = DecimalFormat.getInstance();
		nmf.setGroupingUsed(true);
		nmf.setMaximumFractionDigits(2);
		nmf.setMinimumFractionDigits(0);
		rodoviasSelecao = new ArrayList<SelectItem>();
		for (Rodovia rdv: rodovias) {
			SelectItemGroup rodovia = new SelectItemGroup(rdv.getDescricao());
			if (idTrechoCidade != null) {
				for (TrechoCidade trc: cidades) {
					if ((idTrechoCidade != null) && (!trc.getId().equals(idTrechoCidade))) {
						continue;
					}
					if (trc.getIdRodovia().equals(rdv.getId())) {
						rodovia.setSelectItems(appendSelectItem(rodovia.getSelectItems(),
								new SelectItem(trc.getIdTrecho(), 
											   String.format("%s - [Km %s ao Km %s]", trc.getTrecho().getDescricao(),
													         ((trc.getTrecho().getKmInicial() == null) ? "" : nmf.format(trc.getTrecho().getKmInicial())), 
													         ((trc.getTrecho().getKmFinal() == null) ? "" : nmf.format(trc.getTrecho().getKmFinal())))) 
						));
					}
				}
				// A group whose item array was never set by appendSelectItem is left out, so
				// rodovias with no matching trecho do not appear.
				if (rodovia.getSelectItems() != null) {
					rodoviasSelecao.add(rodovia);
				}
				
			} else {
				for (Trecho trc: trechos) {
					if (trc.getIdRodovia().equals(rdv.getId())) {
						rodovia.setSelectItems(appendSelectItem(rodovia.getSelectItems(),
								new SelectItem(trc.getId(), 
										       String.format("%s - [Km %s ao Km %s]", trc.getDescricao(),
										    		           ((trc.getKmInicial() == null) ? "" : nmf.format(trc.getKmInicial())), 
												    		   ((trc.getKmFinal() == null) ? "" : nmf.format(trc.getKmFinal())))) 
						));
					}
				}
				if (rodovia.getSelectItems() != null) {
					rodoviasSelecao.add(rodovia);
				}
			}
		}
	}
	
	/**
	 * Dedupes by trecho id using Objects.equals, which also handles null ids.
	 */
	static void adicionarTrecho(List<Trecho> trechos, Trecho trc) {
		if (trechos.stream().noneMatch(t -> Objects.equals(t.getId(), trc.getId()))) {
			trechos.add(trc);
		}
	}
	
	/**
	 * Returns a new array one longer with the item at the end, or a one-item array when items is
	 * null. Example: a 2-item array becomes 3 items with the new one at index 2.
	 */
	static SelectItem[] appendSelectItem(SelectItem[] items, SelectItem item) {
		if (items == null) {
			return new SelectItem[] { item };
		}
		SelectItem[] output = Arrays.copyOf(items, items.length + 1);
		output[items.length] = item;
		return output;
	}
	
	/**
	 * Fills the cidade options: the cidades of the selected trecho from the service, or, when no
	 * trecho is selected, every TrechoCidade loaded in initEdit.
	 */
	public void handleSelectRodovia() {
		logger.debug("handleSelectRodovia...");
		cidadesSelecao = new ArrayList<TrechoCidade>();
		if (demanda.getIdTrecho() != null) {
			List<TrechoCidade> cidadesTrecho = cadastroService.findCidadesByTrecho(demanda.getIdTrecho());
			for (TrechoCidade cid: cidadesTrecho) {
				cidadesSelecao.add(cid);
			}
		} else {
			for (TrechoCidade cid: cidades) {
				cidadesSelecao.add(cid);
			}
		}
	}
	
	/**
	 * Builds three labelled groups (projeto, orçamento, outros) of three TipoAnexoDemanda options
	 * each, for nine choices in all.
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
		tiposAnexo = new ArrayList<SelectItem>();
		tiposAnexo.add(projeto);
		tiposAnexo.add(orcamento);
		tiposAnexo.add(outros);
	}
	
	/**
	 * Formats as "<cidade> - [Km <ini> ao Km <fim>]", for example "Cidade - [Km 10 ao Km 12.5]" in
	 * a locale that uses a period. A null kmFinal leaves the end empty, and the format is the same
	 * one handleSelectCidade uses.
	 */
	public String getCidadeFmt(TrechoCidade trechoCid) {
		if (trechoCid == null) {
			return null;
		}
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
	 * Clears objetivos and tipos, then keeps only the DEMANDA objetivos whose grupo equals the
	 * demanda's selected grupo. With no grupo, both lists stay empty.
	 */
	public void handleSelectGrupo() {
		this.logger.debug("handleSelectGrupo...");
		if (this.objetivos != null) {
			this.objetivos.clear();
		}
		if (this.tipos != null) {
			this.tipos.clear();	
		}
		if (this.demanda.getObjetivo().getGrupo() != null) {
			List<DemandaObjetivo> objsCache = demandaService.findObjetivos(this.idEmpresa, null, TipoDemanda.DEMANDA.getCode());
			this.objetivos = new ArrayList<DemandaObjetivo>();			
			for (DemandaObjetivo obj: objsCache) {
				if (obj.getGrupo().equals(demanda.getObjetivo().getGrupo())) {
					this.objetivos.add(obj);
				}
			}
		}
	}
	
	/**
	 * Only logs; it has no effect on state.
	 */
	public void handleSelectTipo() {
		this.logger.debug("handleSelectTipo...");
	}
	
	/**
	 * Looks up the selected tipo in tipos and compares its classificacao with LINEAR. Missing
	 * demanda, tipo id or list gives false; an id not found in tipos gives true.
	 */
	public Boolean isTipoLinear() {
		if ((this.demanda == null) || (this.demanda.getIdTipo() == null) || (this.tipos == null)) {
			return false;
		}
		for (DemandaTipo tipo: this.tipos) {
			if (tipo.getId().equals(this.demanda.getIdTipo())) {
				return TipoClassificacaoDemanda.LINEAR.getCode().equals(tipo.getClassificacao());
			}
		}
		return true;
	}
	
	/**
	 * Same lookup for PONTUAL, but an id not found in tipos gives false.
	 */
	public Boolean isTipoPontual() {
		if ((this.demanda == null) || (this.demanda.getIdTipo() == null) || (this.tipos == null)) {
			return false;
		}
		for (DemandaTipo tipo: this.tipos) {
			if (tipo.getId().equals(this.demanda.getIdTipo())) {
				return TipoClassificacaoDemanda.PONTUAL.getCode().equals(tipo.getClassificacao());
			}
		}
		return false;
	}
	
	/**
	 * Clears tipos, then keeps only the tipos whose idObjetivo equals the selected objetivo. With
	 * no objetivo, the list stays empty.
	 */
	public void handleSelectObjetivo() {
		this.logger.debug("handleSelectObjetivo...");
		if (this.tipos != null) {
			this.tipos.clear();
		}
		if (this.demanda.getIdObjetivo() != null) {
			List<DemandaTipo> tiposCache = demandaService.findTipos(this.idEmpresa, null, null);
			this.tipos = new ArrayList<DemandaTipo>();
			for (DemandaTipo obj: tiposCache) {
				if (obj.getIdObjetivo().equals(this.demanda.getIdObjetivo())) {
					this.tipos.add(obj);
				}
			}
		}
	}
	
	/**
	 * Rejects a missing or already closed demanda, then offers only the EXECUTADA and ENCERRADA
	 * statuses, the two that initEdit leaves out of the editable list.
	 */
	public void prepareEncerramento() {
		this.logger.debug("Preparando encerramento da demanda...");
		if (demanda == null) {
			addErrorMessage(null, "Erro demanda", "Demanda não selecionada");
			return;
		}
		if (this.demanda.isEncerrada()) {
			addErrorMessage(null, "Erro demanda", "Demanda já se encontra encerrada, impossível prosseguir.");
			return;
		}
		List<DemandaStatus> statusDB = demandaService.findStatus(this.demanda.getId().getIdEmpresa(), null);
		statusEncerrar = new ArrayList<DemandaStatus>();
		if (statusDB != null) {
			for (DemandaStatus itemStatus: statusDB) {
				if((itemStatus.getStatus().equals(TipoStatusDemanda.EXECUTADA.getCode())) || 
				   (itemStatus.getStatus().equals(TipoStatusDemanda.ENCERRADA.getCode()))) {
					statusEncerrar.add(itemStatus);
				}
			}
		}
	}
	
	/**
	 * Closes the demanda with the chosen status and justificativa, then reloads the page in the
	 * browser so every panel shows the new state.
	 */
	public void executeEncerrar() {
		this.logger.debug("Executando ação de encerrar a demanda");
		try {
			Integer idUsuario = coreMBean.getUsuario().getId();
			this.demandaService.encerrarDemanda(this.demanda.getId().getIdEmpresa(), this.demanda.getId().getIdDemanda(),
					                            this.demanda.getId().getVersao(), this.demanda.getStatus(), 
					                            this.demanda.getJustificativa(), idUsuario);
			addFlashMessage("growl", "Encerramento", "Demanda encerrada com sucesso.");
			PrimeFaces.current().executeScript("location.reload();");
		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Erro executando encerrar", bizExc);
		}
	}
	
	/**
	 * Reopens the demanda with its current status, then reloads the page the same way as
	 * executeEncerrar.
	 */
	public void executeReabertura() {
		this.logger.debug("Executando ação de reabrir a demanda");
		try {
			Integer idUsuario = coreMBean.getUsuario().getId();
			this.demandaService.reabrirDemanda(this.demanda.getId().getIdEmpresa(), this.demanda.getId().getIdDemanda(),
					                           this.demanda.getId().getVersao(), this.demanda.getStatus(), idUsuario);
			addFlashMessage("growl", "Reabertura", "demanda reaberta com sucesso.");
			PrimeFaces.current().executeScript("location.reload();");
		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Erro executando encerrar", bizExc);
		}
	}
	
	/**
	 * Resets the add-responsavel dialog: a fresh DemandaResponsavel keyed to the demanda, no
	 * selected users or areas, and an empty user list.
	 */
	public void prepareResponsavel(){
		logger.debug("Prepare addResponsavel...");
		demandaResponsavel = new DemandaResponsavel();
		demandaResponsavel.getId().setIdEmpresa(demanda.getId().getIdEmpresa());
		demandaResponsavel.getId().setIdDemanda(demanda.getId().getIdDemanda());
		demandaResponsavel.getId().setVersao(demanda.getId().getVersao());
		responsaveisSelecionados=null;
		if (areasSelecionadas != null){
			areasSelecionadas.clear();
		}
		usuarios = new ArrayList<Usuario>();
		areasResponsaveis = new ArrayList<EmpresaArea>();
		try {
			List<UsuarioArea> areasResponsaveisCache = new ArrayList<UsuarioArea>();
			areasResponsaveisCache = segurancaService.findUsuariosAreaByEmpresa(demanda.getId().getIdEmpresa(), null, null, false);
			for (UsuarioArea area :areasResponsaveisCache){
				// Each area appears once, using contains and so EmpresaArea's equals, even when
				// many users belong to it.
				if(!areasResponsaveis.contains(area.getArea())){
					this.areasResponsaveis.add(area.getArea());
				}
			}
			
			// Sorts by sigla; a null area or sigla compares as equal, so such entries keep no
			// fixed position.
			Collections.sort(areasResponsaveis, new Comparator<EmpresaArea>() {
			    @Override
                public int compare(EmpresaArea o1, EmpresaArea o2) {
			        if ((o1 == null) || (o2 == null)) {
			            return 0;
			        }
			        if ((o1.getSigla() == null) || (o2.getSigla() == null)) {
			            return 0;
			        }
			        return o1.getSigla().compareTo(o2.getSigla());
			    }
			});
			
			this.areasResponsaveisCache = cadastroService.findResponsaveisArea(this.demanda.getId().getIdEmpresa());
		} catch (BusinessException bizExc){
			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Carregando responsáveis", bizExc);
		}
	}	
	
	/**
	 * Saves one DemandaResponsavel per selected user, in sequence and with increasing ordem. Both
	 * selections must be non-empty; an empty one only adds an error message. The base prazo, taken
	 * from the form or 1, is read once before the loop.
	 */
	public void addResponsavel() {
		if (areasSelecionadas.isEmpty()){
			addErrorMessage("responsavelForm", "Responsável", "Selecione uma área.");
			return;
		}
		if (responsaveisSelecionados.isEmpty()){
			addErrorMessage("responsavelForm", "Responsável", "Selecione um responsável.");
			return;
		}
		
		if (demandaResponsaveis == null) {
			demandaResponsaveis = new ArrayList<DemandaResponsavel>();
		}
		logger.debug("Adicionando aprovador...");
		try {
			Integer prazo = 1;
			if((demandaResponsavel != null) && (demandaResponsavel.getPrazo() != null)) {
				prazo = demandaResponsavel.getPrazo();
			}
			for (Usuario usu: responsaveisSelecionados){
				this.demandaResponsavel.setIdResponsavel(usu.getId());
				this.demandaResponsavel.setResponsavel(usu);
				this.demandaResponsavel.setIdUsuarioIns(coreMBean.getUsuario().getId());
				this.demandaResponsavel.getId().setIdDemanda(demanda.getId().getIdDemanda());
				this.demandaResponsavel.getId().setIdEmpresa(demanda.getId().getIdEmpresa());
				this.demandaResponsavel.getId().setVersao(demanda.getId().getVersao());
				// When several areas are selected, the last area found in areasEmpresa is the one
				// stored on the responsavel.
				for (Integer idArea : areasSelecionadas){
					for (EmpresaArea area : areasEmpresa){
						if(area.getId().equals(idArea)){
							demandaResponsavel.setIdArea(idArea);
							demandaResponsavel.setArea(area);
						}
					}	
				}
				// If the user is listed under a selected area that has a prazoAprovacao, that
				// value becomes the prazo unless one is already set.
				for (Integer itemArea: areasSelecionadas) {
					List<Usuario> responsaveisLst = responsaveisAreaCache.get(itemArea);
					if (responsaveisLst == null) {
						continue;
					}
					for (Usuario usr: responsaveisLst) {
						if (usr.getId().equals(demandaResponsavel.getIdResponsavel())) {
							EmpresaArea area = this.cadastroService.getAreaById(itemArea);
							if ((area.getPrazoAprovacao() != null) && (demandaResponsavel.getPrazo() == null)) {
								demandaResponsavel.setPrazo(area.getPrazoAprovacao());
							}
						}
					}
				}
				
				// Walks the existing responsaveis: null prazos become 0 and are summed, and ordem
				// ends at the highest value seen. Example: ordens 1 and 5 leave ordem at 5; ordens
				// 1 and 2 leave it at 2.
				int ordem = 0; totalPrazoResposta = 0;
				for (DemandaResponsavel resp: demandaResponsaveis) {
					ordem++;
					if (resp.getPrazo() == null) {
						resp.setPrazo(0);
					}
					totalPrazoResposta += resp.getPrazo();
					if (resp.getOrdem() == null) {
						resp.setOrdem(ordem);
					} else if (ordem < resp.getOrdem()) {
						ordem = resp.getOrdem();
					}
				}

				// The new entry goes after the others: with ordens 1 and 2 it gets 3.
				if ((demandaResponsavel.getOrdem() == null) || (demandaResponsavel.getOrdem() < ordem)) {
					demandaResponsavel.setOrdem(++ordem);
				}
				// Without an area prazo, the prazo adds up. Example: existing prazos 2 and 3
				// (total 5) and base prazo 1 give 6; with no existing prazos it is just 1.
				if (demandaResponsavel.getPrazo() == null) {
					if (totalPrazoResposta == 0) {
						demandaResponsavel.setPrazo(prazo);
					} else {
						demandaResponsavel.setPrazo(totalPrazoResposta+prazo);
					}
				}
				totalPrazoResposta += demandaResponsavel.getPrazo();
				demandaService.saveDemandaResponsavel(this.demandaResponsavel, coreMBean.getUsuario().getId());
				// Reloads the list from the service, so the next user in the loop is placed after
				// the entry just saved.
				initResponsaveis();
				// A fresh object for the next user, because the saved one must not be changed
				// again.
				this.demandaResponsavel = new DemandaResponsavel();
			}
			this.demandaResponsavel = null;
		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Erro salvando responsáveis.", bizExc);
		}
	}
	
	/**
	 * Reloads the demanda's responsaveis and recomputes totalPrazoResposta, skipping null prazos.
	 * It keeps an existing demandaResponsavel and creates one only when it is null.
	 */
	private void initResponsaveis() {
		try {
			this.demandaResponsaveis = demandaService.findByDemanda(this.demanda.getId().getIdEmpresa(), this.demanda.getId().getIdDemanda());
			if (this.demandaResponsavel == null) {
				this.demandaResponsavel = new DemandaResponsavel();
			}
			totalPrazoResposta = 0;
			for (DemandaResponsavel resp: demandaResponsaveis) {
				if (resp.getPrazo() == null) {
					continue;
				}
				totalPrazoResposta += resp.getPrazo();
			}
		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Responsáveis", "Erro carregando responsáveis.");
		}		
	}
	
	/**
	 * Runs the user search only when an area selection exists.
	 */
	public void handleSelectAreaResp(){
		if (areasSelecionadas == null){
			addErrorMessage(null, "Adiciona Responsáveis", "Selecione uma área.");
			return;
		} else { 
			handleSearchUsuarios();
		}
	}
	
	/**
	 * Rebuilds usuarios from responsaveisAreaCache for every selected area, without duplicates,
	 * then sorts by nome. A null responsaveisAreaCache leaves the list empty.
	 */
	public void handleSearchUsuarios() {
		logger.debug("Buscando usuários...");
		if (usuarios == null) {
			usuarios = new ArrayList<Usuario>();
		} 
		usuarios.clear();
		if (responsaveisAreaCache != null) {
			if (areasSelecionadas != null) {
				for (Integer itemArea: areasSelecionadas) {
					List<Usuario> responsaveisLst = responsaveisAreaCache.get(itemArea);
					if (responsaveisLst == null) {
						continue;
					}
					for (Usuario usr: responsaveisLst) {
						// With no filter every user is added; otherwise only names that contain
						// the filter, ignoring case. Example: filter "sil" matches a name
						// containing "Silva".
						if ((!usuarios.contains(usr)) && (filtroUsuario == null)) {
							usuarios.add(usr);
						} else if((!usuarios.contains(usr)) && (usr.getNome().toUpperCase().indexOf(filtroUsuario.toUpperCase()) != -1)){
							usuarios.add(usr);
						}
					}
				}
			}
			Collections.sort(usuarios, new Comparator<Usuario>() {
				@Override
				public int compare(Usuario usr1, Usuario usr2) {
					int cmp = 0;
					if ((usr1.getNome() != null) && (usr2.getNome() != null)) {
						cmp = usr1.getNome().compareTo(usr2.getNome());
					}
					return cmp;
				}
			});
		}
	}
	
	/**
	 * Copies the status's prazo into the demanda, loading the status by id when the demanda has no
	 * status info. A status with no prazo leaves the current prazo as it is.
	 */
	public void handleSelectStatus() {
		logger.debug("Selecionando status...");
		if (demanda.getStatus() != null) {
			DemandaStatus statusDem = demanda.getStatusInfo();
			if (statusDem == null) {
				statusDem = demandaService.getStatusById(demanda.getStatus());
			}
			if (statusDem.getPrazo() != null) {
				demanda.setPrazoDemanda(statusDem.getPrazo());
			}
		}
	}
	
	/**
	 * <p>Valida a seleção do responsável antes da exclusão.</p>
	 */
	public void prepareDelete(){
		logger.debug("deleteResponsavel...");
		if (demandaResponsavel == null){
			addErrorMessage(null, "Erro", "Selecione um responsável.");
			return;
		}
	}
	
	/**
	 * Deletes the selected responsavel using the demanda's ids with the responsavel's own
	 * sequencia and versao, then reloads the list. A failure shows both an inline error and a
	 * growl flash message.
	 */
	public void deleteResponsavel(){
		logger.debug("deleteResponsavel...");
		if (this.demandaResponsavel == null){
			addErrorMessage(null, "Erro", "Selecione um responsável.");
			return;
		}
		Integer idDemanda  =  demanda.getId().getIdDemanda();
		Integer idEmpresa  =  demanda.getId().getIdEmpresa();
		Integer sequencia  =  demandaResponsavel.getId().getSequencia();
		Integer versao     =  demandaResponsavel.getId().getVersao();
		Integer idUsuario  =  coreMBean.getUsuario().getId();
		try {
			demandaService.deleteDemandaResponsavel(idEmpresa, idDemanda, sequencia, idUsuario, versao);
			initResponsaveis();
		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Responsáveis", "Erro o deletar responsável.");
			addFlashErrorMessage("growl", "Responsáveis", "Erro ao deletar o responsável.");
		}	
	}
	
	/**
	 * Creates the link to the chosen correspondence through demandaService, records it again
	 * through demandaRelacaoCorrespondenciaService, and adds it to the visible list. Any exception
	 * becomes a growl message, and selectedCorrespondencia must be set before the call.
	 */
	@Transactional
	public void saveRelacao() {
		try {
			CorrespondenciaRelacao relacao = demandaService.createRelacaoCorrespondenciaDemanda(demanda, coreMBean.getUsuario().getId(), idEmpresa, selectedCorrespondencia.getId().getIdCorrespondencia());
			demandaRelacaoCorrespondenciaService.criarRelacao(demanda, selectedCorrespondencia, coreMBean.getUsuario().getId());
			// If the returned relation has no correspondence loaded, the selected one is attached
			// so the table can show it.
			if (relacao.getCorrespondencia() == null) relacao.setCorrespondencia(selectedCorrespondencia);
			relacionamentosCorrespondencia.add(relacao);
			selectedCorrespondencia = null;
			// Refreshes only the relation table by its client id.
			PrimeFaces.current().ajax().update(":tabView:tableRelacionamento");		
		} catch (Exception ex) {
			logger.error("Erro criando relação...", ex);
			addFlashErrorMessage("growl", "Erro criando relação", ex.getMessage());
		}
	}
	
	@Transactional
	public void deleteRelacao() {
		try {
			demandaService.deleteRelacaoCorrespondenciaDemanda(relacionamentoSelecionado);
			demandaRelacaoCorrespondenciaService.removerRelacaoPorCorrespondencia(idEmpresa, relacionamentoSelecionado.getIdDemanda(), relacionamentoSelecionado.getVersao(), relacionamentoSelecionado.getId().getIdCorrespondencia());
			relacionamentosCorrespondencia.remove(relacionamentoSelecionado);
			relacionamentoSelecionado = null;
			PrimeFaces.current().ajax().update(":tabView:tableRelacionamento");
		} catch (Exception ex) {
			logger.error("Erro apagando relação", ex);
			addFlashErrorMessage("growl", "Erro apagando relação", ex.getMessage());
		}
	}

	/**
	 * Searches the demanda's company for correspondences matching the query text. Those already
	 * linked are then dropped from the results, so the same correspondence cannot be linked twice
	 * from this list.
	 */
	public void handleSearchRelacoes() {
		logger.debug("Buscando relações entre documentos...");
		List<Integer> emprs = new ArrayList<Integer>();
		emprs.add(demanda.getId().getIdEmpresa());
		try {
			searchedCorrespondencia = correspondenciaService.findCorrespondencias(emprs, queryCorrespondencias, null, null,
					                                                              null, null, null, null, null, 
					                                                              null, null, null, null, null, null, 
					                                                              null, null, null, null, null, 
					                                                              null, null, null);
			
			final Set<Integer> correspondenciasParaRemover = relacionamentosCorrespondencia.stream()
			        												 .map(relacao -> relacao.getId().getIdCorrespondencia())
			        												 .collect(Collectors.toSet());
			
			// Remove as correspondencias que estão na lista de relacionamentos
			searchedCorrespondencia.removeIf(cor -> correspondenciasParaRemover.contains(cor.getId().getIdCorrespondencia()));
		} catch (BusinessException ejbExc) {
			logger.error("bizExc", ejbExc);
			addErrorMessage(null, "Buscando relações", ejbExc.getMessage());
		} 
	}
	
	/**
	 * Editing is allowed unless the company flag loaded in initEdit was set to false.
	 */
	public Boolean isDemandaEdit() {
		return (this.alterarDemanda == null) || (this.alterarDemanda.equals(Boolean.TRUE));		
	}
	
	/**
	 * Each can* method checks one named permission through CoreMBean; the names must match the
	 * configured permission names exactly.
	 */
	public Boolean canEncerrarReabrirDemanda() {
		return this.coreMBean.hasPermissaoAcesso("Demandas - Encerrar e reabrir demanda");
	}

	public Boolean canAdicionarAnexo() {
		return this.coreMBean.hasPermissaoAcesso("Demandas - Adicionar anexo");
	}
	
	public Boolean canExcluirAnexo() {
		return this.coreMBean.hasPermissaoAcesso("Demandas - Excluir anexo");
	}
	
	public Boolean canBaixarAnexos() {
		return this.coreMBean.hasPermissaoAcesso("Demandas - Baixar anexos");
	}

	public Boolean canAdicionarResponsavel() {
		return this.coreMBean.hasPermissaoAcesso("Demandas - Adicionar responsável");
	}
	
	public Boolean canExcluirResponsavel() {
		return this.coreMBean.hasPermissaoAcesso("Demandas - Excluir responsável");
	}
	
	public Boolean canAlterarDadosBasicos() {
		return this.coreMBean.hasPermissaoAcesso("Demandas - Alterar dados básicos");
	}
	
	public Boolean canResponderHistorico() {
		return this.coreMBean.hasPermissaoAcesso("Demandas - Históricos - Resposta");
	}
	
	public Boolean canVisualizarHistoricoAtividades() {
		return coreMBean.hasPermissaoAcesso("Demandas - Visualizar histórico de atividades");
	}
	
	public Boolean canCamposLocal() {
		return coreMBean.hasPermissaoAcesso("Demandas - Campos de Local");
	}
	
	public Boolean canCamposAdicionais() {
		return this.coreMBean.hasPermissaoAcesso("Demandas - Campos Adicionais");
	}
	
	/**
	 * <p>Lista as entidades da empresa para o lookup {@link #lovEntidade}.</p>
	 * @param searchToken token informado
	 * @return a lista
	 */
	public List<KeyValue> completeEntidade(final String searchToken) {
		// Prefers the company on the demanda and falls back to the bean's idEmpresa for a new
		// demanda. Each entity becomes a KeyValue of id and nome; on a BusinessException it
		// returns null after adding a message.
		try {
			Integer idEmpresa =null;
			if(demanda.getId().getIdEmpresa() != null)
				idEmpresa = demanda.getId().getIdEmpresa();
			else
				idEmpresa = this.idEmpresa;
			
			final List<KeyValue> result = new ArrayList<>();
			final List<EntidadeDTO> entidades = this.cadastroService.findEntidadesByEmpresa(idEmpresa, searchToken);
			for(final EntidadeDTO entidade : entidades) {
				result.add(new KeyValue(entidade.getId(), entidade.getNome()));
			}
			return result;
		} catch (final BusinessException bizExc) {
			addErrorMessage(null, "Erro buscando entidades.", bizExc);
		}
		return null;
	}


	/**
	 * Cria uma correspondência a partir da demanda e a relaciona com ela <br>
	 */
	@Transactional
	public void createCorrespondencia() {
		try {
			// Each check throws BusinessException, so every failure goes to the catch block below
			// and marks the transaction for rollback.
			if (lovEntidade == null) {
				throw new BusinessException("Entidade não selecionada");
			}
			// Verificação de permissão
			if (!this.coreMBean.hasPermissaoAcessoClasse("Adicionar correspondência", "COE")) {
				throw new BusinessException("Usuário sem permissão para criar correspondências");
			}
			
			Integer entidadeId;
			try {
				// The lookup key must parse as an integer entity id; anything else is reported as
				// no selection.
				entidadeId = Integer.parseInt(lovEntidade.getKey().toString());
			} catch (NumberFormatException e) {
				throw new BusinessException("A entidade deve ser selecionada.");
			}
			
			// Creates the correspondence from the demanda, then links it in both relation services
			// the same way saveRelacao does.
			CorrespondenciaPK newCorrespId = correspondenciaService.createCorrespondenciaFromDemanda(this.demanda, this.coreMBean.getUsuario(), entidadeId);
			
			// If the new correspondence is not found, Optional.get throws NoSuchElementException,
			// which the catch turns into a rollback and a growl message.
			Optional<Correspondencia> newCorresp = this.correspondenciaDAO.findById(newCorrespId);
			
			CorrespondenciaRelacao relacao = demandaService.createRelacaoCorrespondenciaDemanda(demanda, coreMBean.getUsuario().getId(), idEmpresa, newCorrespId.getIdCorrespondencia());
			demandaRelacaoCorrespondenciaService.criarRelacao(demanda, newCorresp.get(), coreMBean.getUsuario().getId());
			relacionamentosCorrespondencia.add(relacao);
			
			PrimeFaces.current().executeScript("location.reload();");
		} catch (Exception ex) {
			logger.error("Erro criando correspondência...", ex);
			// Marks the current transaction rollback-only so the correspondence and relations
			// created before the failure are not committed.
			TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
			addFlashErrorMessage("growl", "Erro criando correspondência", ex.getMessage());
		} 
	}
	
	/**
	 * Limpa a KeyValue lovEntidade <br>
	 */
	public void resetLovEntidade() {
		// Clears the entity lookup so the next correspondence creation starts with no entity
		// chosen.
		this.lovEntidade = null;
	}
}
