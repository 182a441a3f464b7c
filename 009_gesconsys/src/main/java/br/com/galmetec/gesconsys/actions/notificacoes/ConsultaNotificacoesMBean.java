/*
 * A view-scoped Spring/JSF backing bean that searches notifications by many filters, lists them,
 * deletes one, opens the edit page for one, and exports the result to a spreadsheet download. init
 * fills the company, entity and trecho selectors for the logged user's company, and the page binds
 * the filter fields through the getters and setters. search and exportXLS both run
 * internalFindNotificacoes, which turns those fields into the argument lists for
 * notificacaoService.findNotificacoes. Choosing companies reloads the entities, and choosing a
 * trecho reloads its equipes. delete, view and edit all work on the row held in the notificacao
 * field.
 */
package br.com.galmetec.gesconsys.actions.notificacoes;

import br.com.galmetec.gesconsys.actions.core.BaseMBean;
import br.com.galmetec.gesconsys.actions.core.CoreMBean;
import br.com.galmetec.gesconsys.beans.geral.Empresa;
import br.com.galmetec.gesconsys.beans.geral.Trecho;
import br.com.galmetec.gesconsys.beans.geral.TrechoEquipe;
import br.com.galmetec.gesconsys.beans.notificacoes.Notificacao;
import br.com.galmetec.gesconsys.business.CoreService;
import br.com.galmetec.gesconsys.business.services.CadastroService;
import br.com.galmetec.gesconsys.business.services.NotificacaoService;
import br.com.galmetec.gesconsys.dto.geral.EntidadeDTO;
import br.com.galmetec.gesconsys.exceptions.BusinessException;
import br.com.galmetec.gesconsys.reports.notificacoes.ConsultaNotificacoesExcel;

import jakarta.annotation.PostConstruct;
import jakarta.faces.view.ViewScoped;

import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.primefaces.model.DefaultStreamedContent;
import org.primefaces.model.StreamedContent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Pages reference the bean by this registered name, which is singular, not by a name derived from
 * the class.
 */
@Component("consultaNotificacaoMBean")
@ViewScoped
public class ConsultaNotificacoesMBean extends BaseMBean implements Serializable {

	private static final long serialVersionUID = -5883006965674819988L;
	private Logger logger = LoggerFactory.getLogger(ConsultaNotificacoesMBean.class);
	@Autowired
	private CoreMBean coreMBean;
	@Autowired
	private CoreService coreService;
	@Autowired
	private CadastroService cadastroService;
	@Autowired
	private NotificacaoService notificacaoService;
	/**
	 * Result of the last search, null until search first runs; delete refreshes it after removing
	 * a row.
	 */
	private List<Notificacao> notificacoes;
	/**
	 * Currently selected row; delete, view and edit report an error and stop when it is null.
	 */
	private Notificacao notificacao;
	private String pesquisa;
	private String focus;
	private Integer idEmpresa;
	private List<Empresa> empresas;
	/**
	 * Null or empty means the search is limited to the logged user's company.
	 */
	private List<Integer> selectedEmp;
	private LocalDate datInicial;
	private LocalDate datFinal;
	private List<EntidadeDTO> entidades;
	private List<Integer> selectedEnt;
	private String nroProcesso;
	private String nroDocumento;
	private Integer anoCorresp;
	private Integer mesCorresp;
	/**
	 * Set only by exportXLS when the workbook has bytes; otherwise it keeps whatever it held
	 * before.
	 */
	private StreamedContent downloadFile;
	/**
	 * A single status value; null means no status filter is sent to the service.
	 */
	private Integer selectedStatus;
	private Integer selectedClasse;
	private List<Trecho> trechos;
	/**
	 * Drives the equipes list through handleSelectTrecho and is also passed to the search as a
	 * filter.
	 */
	private Integer idTrecho;
	private List<TrechoEquipe> equipes;
	private Integer idTrechoEquipe;

	

	public List<Notificacao> getNotificacoes() {
		return notificacoes;
	}

	public void setNotificacoes(List<Notificacao> notificacoes) {
		this.notificacoes = notificacoes;
	}

	public Notificacao getNotificacao() {
		return notificacao;
	}

	public void setNotificacao(Notificacao notificacao) {
		this.notificacao = notificacao;
	}

	public String getPesquisa() {
		return pesquisa;
	}

	public void setPesquisa(String pesquisa) {
		this.pesquisa = pesquisa;
	}

	public String getFocus() {
		return focus;
	}

	public void setFocus(String focus) {
		this.focus = focus;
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

	public void setEmpresas(List<Empresa> empresas) {
		this.empresas = empresas;
	}

	public List<Integer> getSelectedEmp() {
		return selectedEmp;
	}

	public void setSelectedEmp(List<Integer> selectedEmp) {
		this.selectedEmp = selectedEmp;
	}

	public LocalDate getDatInicial() {
		return datInicial;
	}

	public void setDatInicial(LocalDate datInicial) {
		this.datInicial = datInicial;
	}

	public LocalDate getDatFinal() {
		return datFinal;
	}

	public void setDatFinal(LocalDate datFinal) {
		this.datFinal = datFinal;
	}

	public List<EntidadeDTO> getEntidades() {
		return entidades;
	}

	public List<Integer> getSelectedEnt() {
		return selectedEnt;
	}

	public String getNroProcesso() {
		return nroProcesso;
	}

	public void setNroProcesso(String nroProcesso) {
		this.nroProcesso = nroProcesso;
	}

	public void setSelectedEnt(List<Integer> selectedEnt) {
		this.selectedEnt = selectedEnt;
	}

	

	public Integer getAnoCorresp() {
		return anoCorresp;
	}

	public void setAnoCorresp(Integer anoCorresp) {
		this.anoCorresp = anoCorresp;
	}

	public Integer getMesCorresp() {
		return mesCorresp;
	}

	public void setMesCorresp(Integer mesCorresp) {
		this.mesCorresp = mesCorresp;
	}
	
	public String getNroDocumento() {
		return nroDocumento;
	}

	public void setNroDocumento(String nroDocumento) {
		this.nroDocumento = nroDocumento;
	}

	public StreamedContent getDownloadFile() {
		return this.downloadFile;
	}

	public void setDownloadFile(StreamedContent downloadFile) {
		this.downloadFile = downloadFile;
	}

	public Integer getSelectedStatus() {
		return selectedStatus;
	}

	public void setSelectedStatus(Integer selectedStatus) {
		this.selectedStatus = selectedStatus;
	}

	public Integer getSelectedClasse() {
		return selectedClasse;
	}

	public void setSelectedClasse(Integer selectedClasse) {
		this.selectedClasse = selectedClasse;
	}
	
	public List<Trecho> getTrechos() {
		return trechos;
	}

	public void setTrechos(List<Trecho> trechos) {
		this.trechos = trechos;
	}

	public Integer getIdTrecho() {
		return idTrecho;
	}

	public void setIdTrecho(Integer idTrecho) {
		this.idTrecho = idTrecho;
	}

	public Integer getIdTrechoEquipe() {
		return idTrechoEquipe;
	}

	public void setIdTrechoEquipe(Integer idTrechoEquipe) {
		this.idTrechoEquipe = idTrechoEquipe;
	}

	public List<TrechoEquipe> getEquipes() {
		return equipes;
	}

	public void setEquipes(List<TrechoEquipe> equipes) {
		this.equipes = equipes;
	}

	@PostConstruct
	public void init() {
		logger.debug("Inicializando ConsultaNotificacoesMBean...");
		// Both null arguments make this load the company list for the selector with no filter.
		this.empresas = this.coreService.findEmpresas(null, null);
		// This local shadows the idEmpresa field, which init leaves unset; entities and trechos
		// use the user's company.
		Integer idEmpresa = this.coreMBean.getEmpresaUser().getId().getIdEmpresa();
		this.entidades = this.cadastroService.findEntidadesByEmpresa(idEmpresa, null);
		this.trechos = this.cadastroService.findTrechos(null, idEmpresa);
	}

	public void search() {
		logger.debug("Executando Search...");
		// Replaces the table contents with a fresh query built from the current filter fields.
		this.notificacoes = internalFindNotificacoes();
		logger.debug("notificacoes.size=" + this.notificacoes.size());
	}

	/**
	 * Shared by search and exportXLS, so the table and the export always apply the same filters.
	 */
	private List<Notificacao> internalFindNotificacoes() {
		List<Integer> listEmp = new ArrayList<>();
		// Without a selection, the logged user's company is used
		if (this.getSelectedEmp() == null || this.getSelectedEmp().isEmpty()) {
			listEmp.add(this.coreMBean.getEmpresaUser().getEmpresa().getId().intValue());
		} else {
			// The selection is copied into a new list, so the service never receives the bound
			// list itself.
			for (Integer itemEmp : this.getSelectedEmp()) {
				listEmp.add(itemEmp);
			}
		}

		// With no selection an empty list, not null, is passed, and the service decides what empty
		// means.
		List<Integer> listEnt = new ArrayList<>();
		if (this.getSelectedEnt() != null && !this.getSelectedEnt().isEmpty()) {
			for (Integer itemEnt : this.getSelectedEnt()) {
				listEnt.add(itemEnt);
			}
		}

		// Status is null when unset but wrapped when set; for example selectedStatus 3 becomes
		// [3].
		List<Integer> status = null;
		if (this.selectedStatus != null) {
			status = new ArrayList<>();
			status.add(this.selectedStatus);
		}
		// Unlike status, years are always a list: a year of 2020 gives [2020], and no year gives
		// an empty list.
		ArrayList<Integer> anosCorresp = new ArrayList<>();
		if (this.anoCorresp != null) {
			anosCorresp.add(this.anoCorresp);
		}
		
		// Arguments are positional, and each null fills a filter this screen never sets, so this
		// order must match the service signature exactly.
		return this.notificacaoService.findNotificacoes(listEmp, this.pesquisa, null, this.nroProcesso, status,
				this.datInicial, this.datFinal, null, null, 
				anosCorresp, this.mesCorresp, null, listEnt, null, this.nroDocumento, this.selectedClasse, null, this.idTrecho, this.idTrechoEquipe);
	}

	/**
	 * Deletes under the selected notificação's own idEmpresa, as view and edit do. The table is
	 * reloaded only after a successful delete.
	 */
	public void delete() {
		logger.debug("Delete...");
		if (this.notificacao == null) {
			this.addErrorMessage(null, "Notificação", "Selecione uma notificação para deletar.");
			return;
		}
		// The delete uses the key from the selected row's own composite id, not the company in the
		// filters.
		Integer idEmpresa = this.notificacao.getId().getIdEmpresa();
		try {
			this.notificacaoService.deleteNotificacao(idEmpresa, this.notificacao.getId().getIdNotificacao());
			this.addFlashMessage("growl", "Excluindo notificação", "Notificação removida com sucesso.");
			this.search();
		} catch (BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			// On failure the list and selection stay as they were, and the error is shown on the
			// page.
			this.addErrorMessage(null, "Erro", bizExc);
		}
	}

	/**
	 * Returns a redirect outcome to the edit page carrying both key parts; returning null keeps
	 * the user on this page.
	 */
	public String view() {
		if (this.notificacao == null) {
			this.addErrorMessage(null, "Notificação", "Selecione uma notificação para visualizar.");
			return null;
		}
		try {
			Integer idEmpresa = this.notificacao.getId().getIdEmpresa();
			Integer idNotificacao = this.notificacao.getId().getIdNotificacao();
			// A row without an idNotificacao quietly stays on this page with no message.
			if (idNotificacao == null) {
				return null;
			}
			return String.format("/pages/notificacoes/notificacaoEdit.faces?faces-redirect=true&idEmpresa=%d&idNotificacao=%d", idEmpresa, idNotificacao);
		} catch (BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			this.addErrorMessage(null, "Erro", bizExc);
			return null;
		}
	}

	/**
	 * Builds the same redirect as view, so both actions open the same edit page.
	 */
	public String edit() {
		if (this.notificacao == null) {
			this.addErrorMessage(null, "Notificação", "Selecione uma notificação para editar.");
			return null;
		}
		try {
			Integer idEmpresa = this.notificacao.getId().getIdEmpresa();
			Integer idNotificacao = this.notificacao.getId().getIdNotificacao();
			if (idNotificacao == null) {
				return null;
			}
			return String.format("/pages/notificacoes/notificacaoEdit.faces?faces-redirect=true&idEmpresa=%d&idNotificacao=%d", idEmpresa, idNotificacao);
		} catch (BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			this.addErrorMessage(null, "Erro", bizExc);
			return null;
		}
	}
	/**
	 * Reloads entities for all chosen companies; when selectedEmp is null the previous entity list
	 * is kept.
	 */
	public void handleSelectEmpresa() {
		try {
			if (this.selectedEmp != null) {
				this.entidades = this.cadastroService.findEntidadesByEmpresas(this.selectedEmp, null);
			}
		} catch (BusinessException bizExc) {
			// On failure the entity list keeps its previous contents.
			logger.error("bizExc", bizExc);
			this.addErrorMessage(null, "Seleção empresa", bizExc);
		}
	}

	/**
	 * Runs the query again without touching the notificacoes field; returning null keeps the
	 * current view after the download.
	 */
	public String exportXLS() {
		logger.debug("Gerando exportação da lista de correspondências");
		List<Notificacao> notificacoes = internalFindNotificacoes();
		byte[] bytes = new ConsultaNotificacoesExcel().executeXLS(notificacoes);
		// A null or empty workbook leaves downloadFile unchanged, so no new file is offered.
		if (bytes != null && bytes.length > 0) {
			logger.debug("Escrevendo response stream Notificações");
			byte[] dataBytes = bytes;
			// The stream supplier opens a new ByteArrayInputStream over the same bytes on every
			// call, so the content can be read more than once.
			this.downloadFile = DefaultStreamedContent.builder().contentType("application/excel")
					.name("Listagem de Notificações.xlsx").contentLength((long) bytes.length)
					.stream(() -> new ByteArrayInputStream(dataBytes)).build();
		}
		return null;
	}
	
	public void handleSelectTrecho() {
		logger.debug("Iniciando handleSelectTrecho...");
		try {
			// Replaces equipes with the teams of the chosen trecho; on a BusinessException the old
			// list stays in place.
			this.equipes = this.cadastroService.findTrechosEquipe(this.idTrecho);
		} catch(BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			this.addErrorMessage(null, "Seleção trecho", bizExc);
		}
	}
}
