/*
 * Backs a meeting calendar page. initView loads the companies, the user's company's entities and a
 * default date range, then calls fillReunioes. fillReunioes turns the meetings found into a JSON
 * event string held in reunioes. handleSelectEmpresa reloads the entity list when the company
 * selection changes. The two navigation methods return redirect outcomes, and editReuniao takes
 * the ids that the JSON events carry from the request parameters.
 */
package br.com.galmetec.gesconsys.actions.reuniao;

import br.com.galmetec.gesconsys.actions.core.BaseMBean;
import br.com.galmetec.gesconsys.actions.core.CoreMBean;
import br.com.galmetec.gesconsys.beans.geral.Empresa;
import br.com.galmetec.gesconsys.beans.relacoes.RegistroReuniao;
import br.com.galmetec.gesconsys.business.CoreService;
import br.com.galmetec.gesconsys.business.services.CadastroService;
import br.com.galmetec.gesconsys.business.services.RelacaoInstitucionalService;
import br.com.galmetec.gesconsys.dto.geral.EntidadeDTO;
import br.com.galmetec.gesconsys.exceptions.BusinessException;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.faces.context.FacesContext;
import jakarta.faces.view.ViewScoped;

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

@Component("agendaReunioesMBean")
@ViewScoped
public class AgendaReunioesMBean extends BaseMBean implements Serializable {
	private static final long serialVersionUID = 3053009411518987563L;

	private Logger logger = LoggerFactory.getLogger(AgendaReunioesMBean.class);

	@Autowired
	private CoreMBean coreMBean;
	@Autowired
	private CoreService coreService;
	@Autowired
	private CadastroService cadastroService;
	@Autowired
	private RelacaoInstitucionalService relacaoInstitucionalService;

	/**
	 * Selectable companies and entities; selectedEmp and selectedEnt hold the chosen ids and
	 * filter fillReunioes.
	 */
	private List<Empresa> empresas;
	private List<Integer> selectedEmp;
	private List<EntidadeDTO> entidades;
	private List<Integer> selectedEnt;

	/**
	 * The logged user's company id, set in initView and used when no company is selected.
	 */
	private Integer idEmpresa;
	private LocalDate dataInicial;
	private LocalDate dataFinal;

	/**
	 * JSON array of calendar events, rebuilt by each fillReunioes call.
	 */
	private String reunioes;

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

	public List<EntidadeDTO> getEntidades() {
		return entidades;
	}

	public void setEntidades(List<EntidadeDTO> entidades) {
		this.entidades = entidades;
	}

	public List<Integer> getSelectedEnt() {
		return selectedEnt;
	}

	public void setSelectedEnt(List<Integer> selectedEnt) {
		this.selectedEnt = selectedEnt;
	}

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

	public String getReunioes() {
		return reunioes;
	}

	public void setReunioes(String reunioes) {
		this.reunioes = reunioes;
	}

	public void initView() {
		logger.debug("Iniciando agenda de reuniões...");

		empresas = coreService.findEmpresas(null, null);

		try {
			idEmpresa = coreMBean.getEmpresaUser().getId().getIdEmpresa();
			entidades = cadastroService.findEntidadesByEmpresa(idEmpresa, null);

			// For current year Y, the range runs from January 1 of Y to December 31 of Y+5. The
			// day is set to January's maximum of 31 before switching to December, which also has
			// 31 days, and then 5 years are added.
			Calendar calData = Calendar.getInstance();
			calData.set(Calendar.MONTH, Calendar.JANUARY);
			calData.set(Calendar.DAY_OF_MONTH, 1);
			// Calendar keeps the current time of day; converting through the system zone gives
			// just the local date.
			setDataInicial(calData.getTime().toInstant().atZone(ZoneId.systemDefault()).toLocalDate());
			calData.set(Calendar.DAY_OF_MONTH, calData.getActualMaximum(Calendar.DAY_OF_MONTH));
			calData.set(Calendar.MONTH, Calendar.DECEMBER);
			calData.add(Calendar.YEAR, 5);
			setDataFinal(calData.getTime().toInstant().atZone(ZoneId.systemDefault()).toLocalDate());
			fillReunioes();
		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Erro buscando", bizExc);
		}
	}

	/**
	 * Monta os eventos do calendário (JSON: title, start, end, idEmpresa e idRegistro, que
	 * editReuniao recebe) com as reuniões do período, das empresas e das entidades selecionadas.
	 */
	public void fillReunioes() {
		try {
			// With no company selected, the search falls back to the user's company; List.of
			// rejects a null element, so idEmpresa must be set first, as initView does.
			List<Integer> emps = (selectedEmp != null && !selectedEmp.isEmpty()) ? selectedEmp : List.of(idEmpresa);
			List<RegistroReuniao> registros = relacaoInstitucionalService.findRegistrosReunioes(null, emps, null,
					selectedEnt, null, dataInicial, dataFinal, null);
			List<Map<String, Object>> eventos = new ArrayList<>();
			for (RegistroReuniao registro : registros) {
				Map<String, Object> evento = new HashMap<>();
				evento.put("title", registro.getAssunto());
				// Date and start time are joined with "T"; when there is no start time, only the
				// date string is sent.
				evento.put("start", registro.getInicio() != null ? registro.getDataInteracao() + "T" + registro.getInicio()
						: String.valueOf(registro.getDataInteracao()));
				// "end" is left out when there is no end time.
				if (registro.getTermino() != null) {
					evento.put("end", registro.getDataInteracao() + "T" + registro.getTermino());
				}
				// These ids are the ones editReuniao reads back from the request parameters.
				evento.put("idEmpresa", registro.getId().getIdEmpresa());
				evento.put("idRegistro", registro.getId().getIdRegistro());
				eventos.add(evento);
			}
			// An empty result serialises as "[]".
			reunioes = new ObjectMapper().writeValueAsString(eventos);
		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Erro buscando", bizExc);
		} catch (JsonProcessingException jpeExc) {
			logger.error("jpeExc", jpeExc);
			// Only the exception message is passed to the page message here, unlike the
			// BusinessException branch.
			addErrorMessage(null, "Erro buscando", jpeExc.getMessage());
		}
	}

	public void handleSelectEmpresa() {
		logger.debug("handleSelectEmpresa()");

		try {
			// A null selection keeps the current entity list; an empty list is still sent to the
			// query.
			if (selectedEmp != null) {
				entidades = cadastroService.findEntidadesByEmpresas(selectedEmp, null);
			}
		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Seleção empresa", bizExc);
		}
	}

	public String prepareAddReuniao() {
		logger.debug("PrepareAdd serviço");
		StringBuilder fwdPage = new StringBuilder();
		fwdPage.append("/pages/relacoes");
		fwdPage.append("/agendamentoReuniao.faces");
		fwdPage.append("?faces-redirect=true");
		return fwdPage.toString();
	}

	public String editReuniao() {
		logger.debug("editReuniao()");

		// A missing parameter leaves its id null, which String.format writes as "null". A
		// non-numeric value makes Integer.valueOf throw NumberFormatException, which is not caught
		// here.
		Map<String, String> params = FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap();

		// This local idEmpresa hides the field, so the user's company id stays unchanged.
		Integer idEmpresa = null;
		Integer idRegistro = null;

		if (params.containsKey("idEmpresa")) {
			idEmpresa = Integer.valueOf(params.get("idEmpresa"));
		}
		if (params.containsKey("idRegistro")) {
			idRegistro = Integer.valueOf(params.get("idRegistro"));
		}

		return String.format("/pages/relacoes/registroReuniaoEdit.faces?faces-redirect=true&idEmpresa=%d&idRegistro=%d", idEmpresa, idRegistro);
	}
}
