/*
 * View-scoped JSF backing bean for searching obligation entries (ObrigacaoLancamento), deleting an
 * entry or a whole obligation, opening the edit pages and exporting the results to a spreadsheet
 * with per-user column choices. initView reads the request, builds the column list, loads the
 * screen configuration and the saved preferences, fills the filter's lookup lists, sets a default
 * date range and then runs search. The injected filtro holds the criteria that search reads, and
 * obrigacoes holds the results that exportXls writes out. preferencias, selPrefs, columnsInfo and
 * configTelaMap decide which columns hasColumn, hasColumns and getColspan report. Deleting a whole
 * obligation takes two steps: removeObrigacao may stop and send the temVinculos callback flag, and
 * then removeObrigacaoComVinculos does the removal.
 */
package br.com.galmetec.gesconsys.actions.obrigacao;

import br.com.galmetec.gesconsys.actions.core.BaseMBean;
import br.com.galmetec.gesconsys.actions.core.CoreMBean;
import br.com.galmetec.gesconsys.beans.core.ConfiguracaoInterfaceVO;
import br.com.galmetec.gesconsys.beans.core.TipoModulo;
import br.com.galmetec.gesconsys.beans.core.TipoRefCode;
import br.com.galmetec.gesconsys.beans.core.UsuarioPreferencia;
import br.com.galmetec.gesconsys.beans.obrigacao.ObrigacaoLancamento;
import br.com.galmetec.gesconsys.beans.obrigacao.TipoPeriodicidade;
import br.com.galmetec.gesconsys.beans.shared.TipoDocumento;
import br.com.galmetec.gesconsys.business.CoreService;
import br.com.galmetec.gesconsys.business.services.CadastroService;
import br.com.galmetec.gesconsys.business.services.CorrespondenciaService;
import br.com.galmetec.gesconsys.business.services.ObrigacaoService;
import br.com.galmetec.gesconsys.exceptions.BusinessException;
import br.com.galmetec.gesconsys.reports.obrigacoes.ListagemObrigacaoExcel;
import br.com.galmetec.gesconsys.utils.ColumnInfo;
import br.com.galmetec.gesconsys.vos.VinculoObrigacaoVO;

import jakarta.faces.context.FacesContext;
import jakarta.faces.view.ViewScoped;

import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.time.LocalDate;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.primefaces.model.DefaultStreamedContent;
import org.primefaces.model.StreamedContent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("consultaObrigacaoMBean")
@ViewScoped
public class ConsultaObrigacaoMBean extends BaseMBean implements Serializable {

	private static final long serialVersionUID = -8896922300687305753L;

	private Logger logger = LoggerFactory.getLogger(ConsultaObrigacaoMBean.class);

	@Autowired
	private ObrigacaoService obrigacaoService;

	@Autowired
	private CadastroService cadastroService;

	@Autowired
	private CoreService coreService;
	
	@Autowired
	private CoreMBean coreMBean;
	
	@Autowired
	private CorrespondenciaService correspondenciaService;

	/**
	 * Results of the latest search, replaced on each search and passed unchanged to the
	 * spreadsheet export; eventual obligations are appended after the regular entries.
	 */
	private List<ObrigacaoLancamento> obrigacoes;
	
	/**
	 * Links between the selected obligation and correspondences, filled during a whole-obligation
	 * delete and set to null after removeObrigacaoComVinculos succeeds.
	 */
	private List<VinculoObrigacaoVO> vinculosObrigacao;

	/**
	 * Company used for the lookups and as the search company when none is selected; taken from the
	 * request parameter or else from the user's company.
	 */
	private Integer idEmpresa;
	/**
	 * Selected entry; it is the target of both delete methods and the fallback source of ids for
	 * the edit navigation.
	 */
	private ObrigacaoLancamento obrigacao;

	/**
	 * Tipo de exclusão da obrigação: Permitido apenas lançamento ou o toda a
	 * obrigação (e lançamentos)
	 **/
	private Integer tipoExclusao;
	/**
	 * Set from the idObrigacao request parameter in initView, or reset to null when that parameter
	 * is absent.
	 */
	private Integer idObrigacao;

	/**
	 * Document types of class "OBR" for idEmpresa, loaded once in initView.
	 */
	private List<TipoDocumento> classificacoes;

	/**
	 * Holds the search criteria and the company and area lists; search reads it and limpaFiltro
	 * resets it.
	 */
	@Autowired
	private FiltroObrigacaoMBean filtro;

	// XLS especifico
	private List<ColumnInfo> columnsInfo;
	/**
	 * Screen configuration keyed by class; hasColumn reads only the "OBR" entry and its ignore
	 * list.
	 */
	private Map<String, ConfiguracaoInterfaceVO> configTelaMap;
	/**
	 * Field names of the columns the user chose; when nothing is stored, it holds every field name
	 * from columnsInfo.
	 */
	private List<String> preferencias;
	/**
	 * Array form of the column choice; savePreferencias stores it and getColspan counts only these
	 * names.
	 */
	private String[] selPrefs;
	/**
	 * Built by exportXls and left unchanged when the export yields no bytes.
	 */
	private StreamedContent downloadFile;

	public ObrigacaoLancamento getObrigacao() {
		return obrigacao;
	}

	public void setObrigacao(ObrigacaoLancamento obrigacao) {
		this.obrigacao = obrigacao;
	}

	public Integer getTipoExclusao() {
		return tipoExclusao;
	}

	public void setTipoExclusao(Integer tipoExclusao) {
		this.tipoExclusao = tipoExclusao;
	}

	public Integer getIdObrigacao() {
		return idObrigacao;
	}

	public void setIdObrigacao(Integer idObrigacao) {
		this.idObrigacao = idObrigacao;
	}

	public List<ObrigacaoLancamento> getObrigacoes() {
		return obrigacoes;
	}

	public Integer getIdEmpresa() {
		return idEmpresa;
	}

	public void setIdEmpresa(Integer idEmpresa) {
		this.idEmpresa = idEmpresa;
	}

	public List<TipoDocumento> getClassificacoes() {
		return classificacoes;
	}

	public void setClassificacoes(List<TipoDocumento> classificacoes) {
		this.classificacoes = classificacoes;
	}

	public FiltroObrigacaoMBean getFiltro() {
		return filtro;
	}

	public void setFiltro(FiltroObrigacaoMBean filtro) {
		this.filtro = filtro;
	}

	public List<ColumnInfo> getColumnsInfo() {
		return columnsInfo;
	}

	public void setColumnsInfo(List<ColumnInfo> columnsInfo) {
		this.columnsInfo = columnsInfo;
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

	public StreamedContent getDownloadFile() {
		return downloadFile;
	}

	public void setDownloadFile(StreamedContent downloadFile) {
		this.downloadFile = downloadFile;
	}

	public void initView() {
		logger.debug("InitView ConsultaObrigacaoMBean...");

		// Both ids are parsed with Integer.valueOf, so any parameter that is present must be
		// numeric.
		Map<String, String> params = FacesContext.getCurrentInstance().getExternalContext()
				.getRequestParameterMap();

		// Reset on each call so that values from an earlier request on this bean do not carry
		// over.
		idObrigacao = null;
		idEmpresa = null;
		if (params.containsKey("idObrigacao")) {
			idObrigacao = Integer.valueOf(params.get("idObrigacao"));
		}

		if (params.containsKey("idEmpresa")) {
			idEmpresa = Integer.valueOf(params.get("idEmpresa"));
		}

		if (idEmpresa == null) {
			idEmpresa = coreMBean.getEmpresaUser().getId().getIdEmpresa();
		}

		try {
			// XLS especifico
			createColumnsInfo();
			// Needs idEmpresa to be resolved already, since the configuration is looked up per
			// company.
			createConfigInterface();
			loadPreferencias();

			filtro.setEmpresas(coreService.findEmpresas(null, null));
			filtro.setAreas(cadastroService.findAreasByEmpresa(idEmpresa, false));
			
			// The default range applies only when neither bound is set. With a configured value of
			// 3, the range runs from three months before today up to today; a negative value
			// selects the current month from its first to its last day; null or 0 leaves both
			// dates empty.
			if (filtro.getDatInicial() == null && filtro.getDatFinal() == null) {
				Integer mesesPeriodo = (Integer)this.coreService.getRefValueByName(idEmpresa, 
						TipoRefCode.OBRIGACAO_CONSULTA_PERIODO_MESES);

				LocalDate dataAux = LocalDate.now();
				if (mesesPeriodo != null && mesesPeriodo > 0) {
					filtro.setDatFinal(dataAux);
					filtro.setDatInicial(dataAux.minusMonths(mesesPeriodo));
				} else if (mesesPeriodo != null && mesesPeriodo < 0) {
					filtro.setDatInicial(dataAux.with(TemporalAdjusters.firstDayOfMonth()));
					filtro.setDatFinal(dataAux.with(TemporalAdjusters.lastDayOfMonth()));
				}
			}
			
			this.classificacoes = this.cadastroService.findTiposDocumentosByClasse(idEmpresa, "OBR");
			// Runs the first search with the criteria prepared above, so the page opens already
			// filled.
			this.search();
		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			this.addErrorMessage(null, "Erro salvando", bizExc);
		}
	}

	/**
	 * Runs the search with the filter's criteria and stores the results in obrigacoes; a
	 * BusinessException becomes an error message and leaves the previous results in place.
	 */
	public void search() {
		logger.debug("Iniciando search obrigações...");
		try {
			List<Integer> listEmp = new ArrayList<>();
			// With companies selected as [1, 4], the query gets [1, 4]; with none selected it gets
			// only [idEmpresa], which therefore must already be set by initView.
			if (this.filtro.getSelectedEmp() != null && !this.filtro.getSelectedEmp().isEmpty()) {
				for (Integer itemEmp : this.filtro.getSelectedEmp()) {
					listEmp.add(itemEmp);
				}
			} else {
				listEmp.add(this.idEmpresa.intValue());
			}
			
			// Stays null when no area is chosen; otherwise it is a list with the single chosen
			// area.
			List<Integer> listAreas = null;
			if (this.filtro.getIdArea() != null) {
				listAreas = new ArrayList<>();
				listAreas.add(this.filtro.getIdArea());
			}
			
			this.obrigacoes = this.obrigacaoService.findLancamentosByFiltro(listEmp, this.filtro.getSearchTxt(), 
					listAreas, 
					this.filtro.getIdClassificacao(), this.filtro.getStatus(), this.filtro.getStatusObrigacao(), 
					null, this.filtro.getDatInicial(), this.filtro.getDatFinal(), 
					this.filtro.getPeriodicidade(), this.filtro.getNroCarta(), this.filtro.getResponsavelResposta(), false, true);
			
			// The periodicity filter is held as a string, so it is compared with the EVENTUAL code
			// converted to text; on a match, a second query with the same criteria appends the
			// eventual obligations to the same list.
			if (this.filtro.getPeriodicidade() != null && 
					this.filtro.getPeriodicidade().equals(TipoPeriodicidade.EVENTUAL.getCode().toString())) {
				this.obrigacoes.addAll(this.obrigacaoService.findObrigacoesEventuais(listEmp, filtro.getSearchTxt(), 
						listAreas, 
						this.filtro.getIdClassificacao(), this.filtro.getStatus(), this.filtro.getStatusObrigacao(), 
						null, this.filtro.getDatInicial(), this.filtro.getDatFinal(), 
						this.filtro.getPeriodicidade(), this.filtro.getNroCarta(), this.filtro.getResponsavelResposta(), false, true));
			}
		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			this.addErrorMessage(null, "Erro ao buscar a obrigação contratual", bizExc);
		}
	}

	/**
	 * Builds a redirect to the entry edit page, taking the ids from the request first and from the
	 * selected entry second; returning null keeps the current view.
	 */
	public String editObrigacao() {
		Integer idObrigacao = null;
		Integer idEmpresa = null;
		Integer seqLcto = null;
		
		Map<String, String> params = this.getFacesCtx().getExternalContext().getRequestParameterMap();
		// When both ids come from the request, seqLcto must be present too, because
		// Integer.valueOf rejects a null value.
		if (params.get("idObrigacao") != null && params.get("idEmpresa") != null) {
			idEmpresa = Integer.valueOf(params.get("idEmpresa"));
			idObrigacao = Integer.valueOf(params.get("idObrigacao"));
			seqLcto = Integer.valueOf(params.get("seqLcto"));
		} else if (this.obrigacao != null) {
			idEmpresa = this.obrigacao.getId().getIdEmpresa();
			idObrigacao = this.obrigacao.getId().getIdObrigacao();
			seqLcto = this.obrigacao.getId().getSequencia();
		}
		
		
		// With company 1, obligation 20 and sequence 3, the result is
		// "/pages/obrigacao/obrigacaoLancamentoEdit.faces?faces-redirect=true&idEmpresa=1&idObrigacao=20&seqLancamento=3".
		if (idEmpresa != null && idObrigacao != null) {
			StringBuilder fwdPage = new StringBuilder();
			fwdPage.append("/pages/obrigacao");
			fwdPage.append("/obrigacaoLancamentoEdit.faces");
			fwdPage.append("?faces-redirect=true");
			fwdPage.append("&idEmpresa=").append(idEmpresa);
			fwdPage.append("&idObrigacao=").append(idObrigacao);
			fwdPage.append("&seqLancamento=").append(seqLcto);
			return fwdPage.toString();
		} else
			return null;
	}
	
	/**
	 * Unlike editObrigacao it never returns null: when neither the request nor a selection
	 * supplies both ids, it redirects to the creation page.
	 */
	public String editConfigObrigacao() {
		Integer idObrigacao = null;
		Integer idEmpresa = null;
		
		Map<String, String> params = this.getFacesCtx().getExternalContext().getRequestParameterMap();
		if (params.get("idObrigacao") != null && params.get("idEmpresa") != null) {
			idObrigacao = Integer.valueOf(params.get("idObrigacao"));
			idEmpresa = Integer.valueOf(params.get("idEmpresa"));
		} else {
			if (this.obrigacao != null) {
				idObrigacao = this.obrigacao.getId().getIdObrigacao();
				idEmpresa = this.obrigacao.getId().getIdEmpresa();
			}
		}
		
		StringBuilder fwdPage = new StringBuilder();
		fwdPage.append("/pages/obrigacao");
		if (idEmpresa != null && idObrigacao != null) {
			fwdPage.append("/obrigacaoContratualEdit.faces");
			fwdPage.append("?faces-redirect=true");
			fwdPage.append("&idEmpresa=").append(idEmpresa);
			fwdPage.append("&idObrigacao=").append(idObrigacao);
		} else {
			fwdPage.append("/obrigacaoContratualNew.faces");
			fwdPage.append("?faces-redirect=true");
		}
		return fwdPage.toString();
	}

	/**
	 * Sets the default choice to deleting only the selected entry; the value 2 means the whole
	 * obligation.
	 */
	public void prepareRemoveObrigacao() {
		logger.debug("prepareRemoveObrigacao...");
		this.tipoExclusao = 1;
	}

	/**
	 * Runs only when hasAuthorization allows the named permission, and checks the selection and
	 * the delete type before doing anything.
	 */
	public void removeObrigacao() {
		logger.debug("Removendo obrigação...");

		if(hasAuthorization(coreMBean, "Excluir Obrigação Contratual", true)) {
			if (this.obrigacao == null) {
				this.addErrorMessage(null, "Obrigações", "É necessário selecionar uma obrigação.");
				return;
			}
	
			if (this.tipoExclusao == null) {
				this.addErrorMessage(null, "Obrigações", "Tipo da exclusão da obrigação não definido.");
				return;
			}
			
			// A whole-obligation delete first looks up the obligation's links to correspondences;
			// an entry-only delete skips this check.
			if(tipoExclusao == 2) {
				vinculosObrigacao = correspondenciaService.findVinculosByObrigacao(
						this.obrigacao.getId().getIdEmpresa(), this.obrigacao.getId().getIdObrigacao());
				if(vinculosObrigacao != null && !vinculosObrigacao.isEmpty()) {
					// Collects the distinct identifications of the linked correspondences that
					// must be reopened before the obligation can go.
					List<String> aReabrir = vinculosObrigacao.stream()
						.filter(vinc -> vinc.isExigeReabrir())
						.map(VinculoObrigacaoVO::getIdentificacao).distinct().toList();
					
					// Se existem correspondências não possibilitando a adaptação (a não ser a de reabrir correspondências)
					if(!aReabrir.isEmpty()) {
						this.addErrorMessage(null, "Obrigações", String.format("A obrigação está integrada a correspondências que não estão em andamento: %s. "
								+ "Reabra-as e remova os vínculos para excluir a obrigação.", String.join(", ", aReabrir)));
						return;
					}
					
					// Havendo correspondência, mas podendo ser ignoradas, solicita confirmação para deletá-las junto da obrigação
					addCallbackParam("temVinculos", true);
					// Returns without deleting; the actual removal, links included, is done later
					// by removeObrigacaoComVinculos, and vinculosObrigacao keeps the links found
					// here.
					return;
				}
			}
			
			try {
				// Only the value 1 deletes a single entry by its sequence. Every other value
				// deletes the whole obligation, and values other than 2 reach this point without
				// the link check.
				if (this.tipoExclusao == 1) {
					this.obrigacaoService.deleteLancamento(this.obrigacao.getId().getIdEmpresa(), this.obrigacao.getId().getIdObrigacao(),
							this.obrigacao.getId().getSequencia());
				} else {
					this.obrigacaoService.delete(this.obrigacao.getId().getIdEmpresa(), this.obrigacao.getId().getIdObrigacao());
				}
				
				// Searches again so that the removed rows leave the list before the success
				// message is added.
				this.search();
				this.addFlashMessage("growl", "Exclusão", "Obrigação contratual removida com sucesso.");
				
			} catch (BusinessException bizExc) {
				logger.error("bizExc", bizExc);
				this.addErrorMessage(null, "Erro excluindo", bizExc);
			}
		}
	}
	
	/**
	 * Deletes the obligation together with its correspondence links in one service call, passing
	 * the current user's id; it does not look at tipoExclusao.
	 */
	public void removeObrigacaoComVinculos() {
		if(hasAuthorization(coreMBean, "Excluir Obrigação Contratual", true)) {
			if (this.obrigacao == null) {
				this.addErrorMessage(null, "Obrigações", "É necessário selecionar uma obrigação.");
				return;
			}
			
			try {
				Integer removidos = correspondenciaService.excluiObrigacaoComVinculos(
						this.obrigacao.getId().getIdEmpresa(), this.obrigacao.getId().getIdObrigacao(), 
						coreMBean.getUsuario().getId());
				// The links no longer exist, so the cached list is dropped.
				vinculosObrigacao = null;
				
				this.search();
				// The service returns the number of links removed, which is shown in the message;
				// with 2 it reads "junto de 2 vínculo(s)".
				this.addFlashMessage("growl", "Exclusão", 
						String.format("Obrigação contratual removida com sucesso, junto de %d vínculo(s).",
								removidos));

			} catch (BusinessException bizExc) {
				logger.error("bizExc", bizExc);
				this.addErrorMessage(null, "Erro excluindo", bizExc);
			}
		}
		
	}
	
	public List<VinculoObrigacaoVO> getVinculosObrigacao() {
		return vinculosObrigacao;
	}

	/**
	 * Builds the 27 spreadsheet columns in display order; their field names also make up the
	 * default preference list.
	 */
	private void createColumnsInfo() {
		columnsInfo = new ArrayList<>();

		columnsInfo.add(new ColumnInfo("Nome", "nome", "Obrigação Contratual", null));
		columnsInfo.add(new ColumnInfo("Área", "area", "Obrigação Contratual", null));
		columnsInfo.add(new ColumnInfo("Responsável", "responsavel", "Obrigação Contratual", null));
		columnsInfo.add(new ColumnInfo("Entidade", "entidade", "Obrigação Contratual", null));
		columnsInfo.add(new ColumnInfo("Prazo", "prazo", "Obrigação Lançamento", null));
		columnsInfo.add(new ColumnInfo("Entrega", "entrega", "Obrigação Lançamento", null));
		columnsInfo.add(new ColumnInfo("Item contrato", "itemContrato", "Item Contratual", null));
		columnsInfo.add(new ColumnInfo("Volume ", "volume", "Obrigação Contratual", null));
		columnsInfo.add(new ColumnInfo("Regulação", "regulacao", "Regulação", null));
		columnsInfo.add(new ColumnInfo("Correspondência", "correspondencia", "Obrigação Lançamento", null));
		columnsInfo.add(new ColumnInfo("Descrição", "descricao", "Obrigação Contratual", null));
		columnsInfo.add(new ColumnInfo("Classificação", "idTipoDocumento", "Obrigação Contratual", null));
		columnsInfo.add(new ColumnInfo("Formato", "formato", "Obrigação Contratual", null));
		columnsInfo.add(new ColumnInfo("Status Obrigação", "statusObrigacao", "Obrigação Contratual", null));
		columnsInfo.add(new ColumnInfo("Periodicidade", "periodicidade", "Obrigação Contratual", null));
		columnsInfo.add(new ColumnInfo("Tipo Periodicidade", "tipoPeriodicidade", "Obrigação Contratual", null));
		columnsInfo.add(new ColumnInfo("Dia Útil", "diaUtil", "Obrigação Contratual", null));
		columnsInfo.add(new ColumnInfo("Dia Fixo", "diaFixo", "Obrigação Contratual", null));
		columnsInfo.add(new ColumnInfo("Aviso (Dias)", "aviso", "Obrigação Contratual", null));
		columnsInfo.add(new ColumnInfo("Inicio Obrigação", "inicioObrigacao", "Obrigação Contratual", null));
		columnsInfo.add(new ColumnInfo("Final Obrigação", "finalObrigacao", "Obrigação Contratual", null));
		columnsInfo.add(new ColumnInfo("Status - Lancam.", "statusLancamento", "Obrigação Lançamento", null));
		columnsInfo.add(new ColumnInfo("Status - Prazo", "statusPrazoDesc", "Obrigação Lançamento", null));
		columnsInfo.add(new ColumnInfo("Data encerr.", "datEncerramento", "Obrigação Lançamento", null));
		columnsInfo.add(new ColumnInfo("Observação encerr.", "observacaoEncerramento", "Obrigação Lançamento", null));
		columnsInfo.add(new ColumnInfo("Mês", "mes", "Obrigação Lançamento", null));
		columnsInfo.add(new ColumnInfo("Ano", "ano", "Obrigação Lançamento", null));

	}

	private void createConfigInterface() {
		String pageName = "obrigacaoContratual";
		// Loads the configuration for the obligations module, this company and the
		// "obrigacaoContratual" page.
		this.configTelaMap = coreService.findConfiguracaoInterfaceByFluxo(TipoModulo.OBRIGACOES, this.idEmpresa, pageName);
	}

	/**
	 * A column is shown when no preferences exist or the preferences contain it, unless the "OBR"
	 * ignore list names it. The preference match is case-sensitive, but the ignore match is not:
	 * with preferences [nome, area] and ignore list [AREA], "area" gives false.
	 */
	public Boolean hasColumn(String coluna) {
		if (coluna == null || coluna.isEmpty())
			return false;

		boolean colFound = false;

		if (this.preferencias == null || preferencias.isEmpty())
			colFound = true;

		if (preferencias != null && preferencias.contains(coluna))
			colFound = true;

		if (colFound) {
			if (this.configTelaMap != null) {
				String classe = "OBR";
				ConfiguracaoInterfaceVO configTela = this.configTelaMap.get(classe);
				if (configTela != null) {
					List<String> ignoreFields = configTela.getIgnoreFields();
					if (ignoreFields != null) {
						for(String fieldName: ignoreFields) {
							if(fieldName.equalsIgnoreCase(coluna)) {
								colFound = false;
								break;
							}
						}
					}
				}
			}
		}

		return colFound;
	}
	
	/**
	 * Counts how many of the ";"-separated names are in the preferences; "prazo;entrega;mes" with
	 * preferences [prazo, mes] gives 2. When there are no preferences it returns 0, whereas
	 * hasColumn treats that case as showing every column.
	 */
	public Integer hasColumns(String coluna) {
		if (coluna == null || coluna.isEmpty())
			return 0;

		if (this.preferencias == null || preferencias.isEmpty())
			return 0;

		int colspan = 0;
		for(String col: coluna.split(";")) {
			if (preferencias.contains(col)) {
				colspan = colspan + 1;
			}
		} 
		
		return colspan;
	}

	/**
	 * Counts the ungrouped columns whose category matches, ignoring case. If selPrefs is not
	 * empty, only the selected ones count: three matching columns with two of them selected give
	 * 2, and with nothing selected give 3. A name repeated in selPrefs is counted once for each
	 * time it appears.
	 */
	public Integer getColspan(String category) {
		if (category == null)
			return 0;

		if (this.columnsInfo == null)
			return 0;

		int count = 0;

		for (ColumnInfo colInfo : columnsInfo) {
			if (colInfo.getCategory() != null) {
				if (colInfo.getCategory().equalsIgnoreCase(category) && colInfo.getGroup() == null) {
					/**
					 * Somente as colunas SELECIONADAS para o XLS out
					 **/
					if (this.selPrefs != null && this.selPrefs.length > 0) {
						for (String selCol : this.selPrefs) {
							if (selCol.equalsIgnoreCase(colInfo.getFieldName())) {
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

	public void savePreferencias() {
		logger.debug("Salvando savePreferencias()...");

		// Joins the chosen names with ";", so [nome, area] becomes "nome;area". selPrefs must not
		// be null here.
		StringBuilder preferencia = new StringBuilder();
		for (String pref : this.selPrefs) {
			if (preferencia.length() > 0)
				preferencia.append(";");
			preferencia.append(pref);
		}

		// Stored for the user's company and user under the type CONSULTA_OBRIGACAO_PREFERENCIAS
		// and the name "Padrão"; an empty selection stores an empty string, which loadPreferencias
		// then treats as no preference, so all columns show again.
		coreService.savePreferencia(this.coreMBean.getEmpresaUser().getId().getIdEmpresa(),
				coreMBean.getUsuario().getId(),
				"CONSULTA_OBRIGACAO_PREFERENCIAS", 
				"Padrão",
				preferencia.toString());

		// Reloads so that preferencias and selPrefs match what was stored, then searches again to
		// refresh the list.
		loadPreferencias();
		search();
	}

	private void loadPreferencias() {
		StringBuilder noPrefsCols = new StringBuilder();
		if(this.columnsInfo != null) {
			for (ColumnInfo colInfo : columnsInfo) {
				if (noPrefsCols.length() > 0)
					noPrefsCols.append(";");
				noPrefsCols.append(colInfo.getFieldName());
			}
		}
		
		String prefData = null;
		// Only the first preference returned is used; when it is missing or empty, every column is
		// chosen.
		List<UsuarioPreferencia> usrPref = coreService.findPreferenciasByTipo(coreMBean.getUsuario().getId(), 
				"CONSULTA_OBRIGACAO_PREFERENCIAS", null);
		if (usrPref != null && !usrPref.isEmpty() && usrPref.get(0).getPreferencia() != null &&
				!usrPref.get(0).getPreferencia().isEmpty()) {
			prefData = usrPref.get(0).getPreferencia();
		} else {
			prefData = noPrefsCols.toString();
		}

		this.preferencias = new ArrayList<>();
		// Trims, then splits on ";", so "nome;area;prazo" becomes [nome, area, prazo]; selPrefs
		// copies the same names so the selection control starts with the saved columns.
		String pref[] = prefData.trim().split(";");
		for (String config : pref) {
			this.preferencias.add(config);
		}

		this.selPrefs = preferencias.toArray(new String[0]);
	}

	public String exportXls() {
		logger.debug("Iniciando exportXls...");

		// Any exception while reading the web context URL is ignored and leaves webAppCtx null, so
		// the export still runs.
		String webAppCtx = null;
		try {
			webAppCtx = (String) this.coreService.getRefValueByName(null, TipoRefCode.URL_WEBAPP_CONTEXT);
		} catch (Exception e) {
		}

		// Writes the current search results limited to the preferred columns; the user's later
		// column selections only take effect after savePreferencias.
		byte[] bytes = new ListagemObrigacaoExcel().executeXLS(this.obrigacoes, this.preferencias, webAppCtx);

		if (bytes != null && bytes.length > 0) {
			logger.debug("Escrevendo response stream");
			// Each call to the stream supplier opens a new input stream over the same byte array;
			// returning null keeps the user on the page.
			downloadFile = DefaultStreamedContent.builder()
					.contentType("application/excel")
					.contentLength((long) bytes.length)
					.name("Obrigações.xlsx")
					.stream(() -> new ByteArrayInputStream(bytes))
					.build();
		}
		return null;
	}

	/**
	 * Reloads the company and area lists after clean. It does not search again, so obrigacoes
	 * keeps the previous results until the next search.
	 */
	public void limpaFiltro() {
		logger.debug("Limpando filtro de dados...");
		this.filtro.clean();
		this.filtro.setEmpresas(this.coreService.findEmpresas(null, null));
		this.filtro.setAreas(cadastroService.findAreasByEmpresa(this.idEmpresa, false));
	}
	
	/**
	 * Takes the ids only from the request and returns null unless both are present; external users
	 * are sent to the external edit page instead of the internal one.
	 */
	public String editCorrespondencia() {
		logger.debug("Acessando correspondência...");
		
		Integer idCorrespondencia = null;
		Integer idEmpresa = null;
		
		Map<String, String> params = this.getFacesCtx().getExternalContext().getRequestParameterMap();
		if (params.get("idCorrespondencia") != null && params.get("idEmpresa") != null) {
			idCorrespondencia = Integer.valueOf(params.get("idCorrespondencia"));
			idEmpresa = Integer.valueOf(params.get("idEmpresa"));
		} 
					
		if (idEmpresa != null && idCorrespondencia != null) {
			StringBuilder fwdPage = new StringBuilder();
			fwdPage.append("/pages/correspondencias");
			if(!coreMBean.isUsuarioExterno())
				fwdPage.append("/correspondenciaEdit.faces");
			else 
				fwdPage.append("/externo/correspondenciaExternoEdit.faces");
			fwdPage.append("?faces-redirect=true");
			fwdPage.append("&idEmpresa=").append(idEmpresa);
			fwdPage.append("&idCorrespondencia=").append(idCorrespondencia);
			return fwdPage.toString();
		}
		
		return null;
	}
	
}
