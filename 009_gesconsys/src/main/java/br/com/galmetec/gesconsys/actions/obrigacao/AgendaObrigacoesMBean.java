/*
 * Backs a view-scoped calendar page of obligation entries for the logged-in user's company.
 * initView must run first: it sets the company id and a default date range, loads the document
 * types and areas offered as filters, then calls fillLancamentos. fillLancamentos queries entries
 * with the current filter fields and stores them in lancamentos as a JSON string of calendar
 * events, which the page reads through its getter. Calling it again after the filters change
 * rebuilds that string. Service failures are logged and shown as a faces error message rather than
 * thrown.
 */
package br.com.galmetec.gesconsys.actions.obrigacao;

import br.com.galmetec.gesconsys.actions.core.BaseMBean;
import br.com.galmetec.gesconsys.actions.core.CoreMBean;
import br.com.galmetec.gesconsys.beans.geral.EmpresaArea;
import br.com.galmetec.gesconsys.beans.obrigacao.ObrigacaoLancamento;
import br.com.galmetec.gesconsys.beans.shared.TipoDocumento;
import br.com.galmetec.gesconsys.business.services.CadastroService;
import br.com.galmetec.gesconsys.business.services.ObrigacaoService;
import br.com.galmetec.gesconsys.exceptions.BusinessException;

import jakarta.faces.view.ViewScoped;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.Serializable;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("agendaObrigacoesMBean")
@ViewScoped
public class AgendaObrigacoesMBean extends BaseMBean implements Serializable {
	private static final long serialVersionUID = 3053009411518987563L;

	private Logger logger = LoggerFactory.getLogger(AgendaObrigacoesMBean.class);
	
	@Autowired
	private CadastroService cadastroService;
	@Autowired
	private CoreMBean coreMBean;
	@Autowired
	private ObrigacaoService obrigacaoService;
	
	/**
	 * Company of the logged-in user, set in initView; fillLancamentos passes it as the only
	 * element of the company list, so it must be set before any filtering.
	 */
	private Integer idEmpresa;
	private LocalDate dataInicial;
	private LocalDate dataFinal;
	private Integer idClassificacao;
	private List<EmpresaArea> areas;
	/**
	 * Ids of the areas chosen on the page, handed unchanged to the entry query, so it stays null
	 * until the user picks something.
	 */
	private List<Integer> areasSelecao;
	private List<TipoDocumento> tiposDocumento;
	/**
	 * Kept as text from the page; fillLancamentos turns null or empty into a null status and
	 * otherwise parses it with Integer.valueOf.
	 */
	private String statusLcto;
	private String periodoLcto;
	
	/**
	 * JSON array of calendar events built by fillLancamentos; when a later rebuild fails it keeps
	 * the last successful result.
	 */
	private String lancamentos;
	
	
	public Integer getIdEmpresa() {
		return idEmpresa;
	}
	public void setIdEmpresa(Integer idEmpresa) {
		this.idEmpresa = idEmpresa;
	}
	public LocalDate getDataInicial() {
		return dataInicial;
	}
	public void setDataInicial(LocalDate dataInicial) {
		this.dataInicial = dataInicial;
	}
	public LocalDate getDataFinal() {
		return dataFinal;
	}
	public void setDataFinal(LocalDate dataFinal) {
		this.dataFinal = dataFinal;
	}
	public Integer getIdClassificacao() {
		return idClassificacao;
	}
	public void setIdClassificacao(Integer idClassificacao) {
		this.idClassificacao = idClassificacao;
	}
	public List<EmpresaArea> getAreas() {
		return areas;
	}
	public void setAreas(List<EmpresaArea> areas) {
		this.areas = areas;
	}
	
	public List<Integer> getAreasSelecao() {
		return areasSelecao;
	}
	public void setAreasSelecao(List<Integer> areasSelecao) {
		this.areasSelecao = areasSelecao;
	}
	public String getLancamentos() {
		return lancamentos;
	}
	public void setLancamentos(String lancamentos) {
		this.lancamentos = lancamentos;
	}
	public List<TipoDocumento> getTiposDocumento() {
		return tiposDocumento;
	}
	public void setTiposDocumento(List<TipoDocumento> tiposDocumento) {
		this.tiposDocumento = tiposDocumento;
	}
	public String getStatusLcto() {
		return statusLcto;
	}
	public void setStatusLcto(String statusLcto) {
		this.statusLcto = statusLcto;
	}
	public String getPeriodoLcto() {
		return periodoLcto;
	}
	public void setPeriodoLcto(String periodoLcto) {
		this.periodoLcto = periodoLcto;
	}
	
	public void initView() {
		logger.debug("Iniciando agenda de obrigações...");
		try {
			idEmpresa = coreMBean.getEmpresaUser().getId().getIdEmpresa();
			
			// Starts from the current instant, so the time of day is carried along; only the date
			// part survives the conversion to LocalDate.
			Calendar calData = Calendar.getInstance();
			calData.set(Calendar.MONTH, Calendar.JANUARY);
			calData.set(Calendar.DAY_OF_MONTH, 1);
			
			this.dataInicial = calData.getTime().toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
			
			// The day is set while the month is still January (maximum 31), then the month moves
			// to December, giving December 31; for current year Y the range runs from January 1 of
			// Y to December 31 of Y+5.
			calData.set(Calendar.DAY_OF_MONTH, calData.getActualMaximum(Calendar.DAY_OF_MONTH));
			calData.set(Calendar.MONTH, Calendar.DECEMBER);
			
			calData.add(Calendar.YEAR, 5);
			this.dataFinal = calData.getTime().toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
			
			// Document types are looked up with the id of the company entity and the class code
			// "OBR", while areas use idEmpresa taken from the user's key.
			this.tiposDocumento = this.cadastroService
					.findTiposDocumentosByClasse(coreMBean.getEmpresaUser().getEmpresa().getId(), "OBR");
			
			this.areas = this.cadastroService.findAreasByEmpresa(this.idEmpresa, false);
			fillLancamentos();
		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Erro buscando", bizExc);
		}
	}

	/**
	 * Monta os eventos do calendário (JSON: title, start e url da edição do lançamento) com os
	 * lançamentos do período e dos filtros.
	 */
	public void fillLancamentos() {
		try {
			// Blank filters become null before the query; for example statusLcto "2" becomes 2 and
			// "" becomes null.
			Integer status = (statusLcto == null || statusLcto.isEmpty()) ? null : Integer.valueOf(statusLcto);
			String periodo = (periodoLcto == null || periodoLcto.isEmpty()) ? null : periodoLcto;
			// Only this company is queried; the remaining null and false arguments are fixed for
			// this page.
			List<ObrigacaoLancamento> lctos = this.obrigacaoService.findLancamentosByFiltro(List.of(this.idEmpresa), null,
					this.areasSelecao, this.idClassificacao, status, null, null, this.dataInicial, this.dataFinal,
					periodo, null, null, false, false);
			// Prepended to each url so the edit link still resolves when the application runs
			// under a context path.
			String contextPath = getFacesCtx().getExternalContext().getRequestContextPath();
			List<Map<String, Object>> eventos = new ArrayList<>();
			for (ObrigacaoLancamento lcto : lctos) {
				Map<String, Object> evento = new HashMap<>();
				// An entry without an obligation gets a null title.
				evento.put("title", lcto.getObrigacao() != null ? lcto.getObrigacao().getNome() : null);
				evento.put("start", String.valueOf(lcto.getDatObrigacao()));
				// The link carries the entry's composite key (company, obligation, sequence) as
				// query parameters for the edit page.
				evento.put("url", String.format("%s/pages/obrigacao/obrigacaoLancamentoEdit.faces?idEmpresa=%d&idObrigacao=%d&seqLancamento=%d",
						contextPath, lcto.getId().getIdEmpresa(), lcto.getId().getIdObrigacao(), lcto.getId().getSequencia()));
				eventos.add(evento);
			}
			// lancamentos is replaced only after every event has been built and serialized.
			this.lancamentos = new ObjectMapper().writeValueAsString(eventos);
		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Erro buscando", bizExc);
		} catch (JsonProcessingException jpeExc) {
			logger.error("jpeExc", jpeExc);
			addErrorMessage(null, "Erro buscando", jpeExc.getMessage());
		}
	}
	
}
