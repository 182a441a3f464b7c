/*
 * A view-scoped bean for editing a company's calendar of days, each with a working-day flag, a
 * holiday flag and a holiday description. initEdit loads every calendar entry of the user's
 * company and serializes the list to JSON for the page. refreshMonth cuts that loaded list down to
 * one month chosen by request parameters, and getFeriados narrows that month to holidays.
 * prepareEdit loads one day's values into the form fields from a "data" parameter, and saveEdit
 * writes them back and reloads the list. refreshMonth and saveEdit are the only methods that set
 * datas, so it stays null until refreshMonth runs.
 */
package br.com.galmetec.gesconsys.actions.geral;

import br.com.galmetec.gesconsys.actions.core.BaseMBean;
import br.com.galmetec.gesconsys.actions.core.CoreMBean;
import br.com.galmetec.gesconsys.beans.geral.Calendario;
import br.com.galmetec.gesconsys.business.CoreService;
import br.com.galmetec.gesconsys.exceptions.BusinessException;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import jakarta.annotation.PostConstruct;
import jakarta.faces.context.FacesContext;
import jakarta.faces.view.ViewScoped;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.converter.json.Jackson2ObjectMapperBuilder;
import org.springframework.stereotype.Component;

@Component("calendarioMBean")
@ViewScoped
public class CalendarioMBean extends BaseMBean implements Serializable {

	private static final long	serialVersionUID	= -7301324888547031277L;

	private Logger				logger				= LoggerFactory.getLogger(CalendarioMBean.class);

	@Autowired
	private CoreService			coreService;

	@Autowired
	private CoreMBean			coreMBean;

	private String				calendariosJson;
	private List<Calendario>	calendarios;
	private Integer				idEmpresa;

	private List<Calendario>	datas;
	private Date				data;
	private Boolean				diaUtilFlag;
	private Boolean				feriadoFlag;
	private String				descricaoFeriado;

	public Integer getIdEmpresa() {
		return idEmpresa;
	}

	public void setIdEmpresa(Integer idEmpresa) {
		this.idEmpresa = idEmpresa;
	}

	public Date getData() {
		return data;
	}

	public void setData(Date data) {
		this.data = data;
	}

	public Boolean getDiaUtilFlag() {
		return diaUtilFlag;
	}

	public void setDiaUtilFlag(Boolean diaUtilFlag) {
		this.diaUtilFlag = diaUtilFlag;
	}

	public Boolean getFeriadoFlag() {
		return feriadoFlag;
	}

	public void setFeriadoFlag(Boolean feriadoFlag) {
		this.feriadoFlag = feriadoFlag;
	}

	public String getDescricaoFeriado() {
		return descricaoFeriado;
	}

	public void setDescricaoFeriado(String descricaoFeriado) {
		this.descricaoFeriado = descricaoFeriado;
	}

	public String getCalendariosJson() {
		return calendariosJson;
	}

	public void setCalendariosJson(String calendariosJson) {
		this.calendariosJson = calendariosJson;
	}

	public List<Calendario> getCalendarios() {
		return calendarios;
	}

	public List<Calendario> getDatas() {
		return datas;
	}

	@PostConstruct
	public void init() {
		logger.debug("Inicializando calendarioMBean...");
	}

	public void initEdit() {
		try {
			idEmpresa = coreMBean.getEmpresaUser().getId().getIdEmpresa();
			//Construir grade de datas
			calendarios = coreService.findCalendarios(idEmpresa, null);
			// Spring's builder plus JavaTimeModule lets Jackson serialize the java.time values in
			// Calendario, such as the LocalDate ids that refreshMonth compares.
			ObjectMapper mapper = Jackson2ObjectMapperBuilder.json().modules(new JavaTimeModule()).build();
			calendariosJson = mapper.writeValueAsString(calendarios);

		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Erro buscando", bizExc);
		} catch (JsonProcessingException jpeExc) {
			logger.error("jpeExc", jpeExc);
			addErrorMessage(null, "Erro buscando", jpeExc.getMessage());
		}

	}

	public void refreshMonth() {
		logger.debug("Atualizando mês...");
		// "mes" goes straight into Calendar.MONTH, so it is 0-based: 0 is January and 11 is
		// December. A missing parameter keeps the current month or year, and a non-numeric value
		// throws NumberFormatException.
		String mesTxt = getFacesCtx().getExternalContext().getRequestParameterMap().get("mes");
		Integer mes = null;
		if (mesTxt != null) {
			mes = Integer.valueOf(mesTxt);
		}
		String anoTxt = getFacesCtx().getExternalContext().getRequestParameterMap().get("ano");
		Integer ano = null;
		if (anoTxt != null) {
			ano = Integer.valueOf(anoTxt);
		}
		Calendar calData = Calendar.getInstance();
		if (ano != null) {
			calData.set(Calendar.YEAR, ano.intValue());
		}
		if (mes != null) {
			calData.set(Calendar.MONTH, mes.intValue());
		}
		// Year and month are set before day 1, so the getActualMaximum below uses the chosen
		// month; for example, month 1 in a leap year gives the range day 1 to day 29.
		calData.set(Calendar.DAY_OF_MONTH, 1);
		LocalDate dataIni = LocalDate.ofInstant(calData.toInstant(), calData.getTimeZone().toZoneId());
		calData.set(Calendar.DAY_OF_MONTH, calData.getActualMaximum(Calendar.DAY_OF_MONTH));
		LocalDate dataFim = LocalDate.ofInstant(calData.toInstant(), calData.getTimeZone().toZoneId());

		datas = new ArrayList<>();
		if (calendarios != null) {
			for (Calendario calendario : calendarios) {
				// Both bounds are inclusive, so entries on the first and the last day of the month
				// are kept.
				if (dataIni.compareTo(calendario.getId().getData()) <= 0) {
					if (dataFim.compareTo(calendario.getId().getData()) >= 0) {
						datas.add(calendario);
					}
				}
			}
		}
	}

	/**
	 * Computed anew on each call from datas; returns null before refreshMonth has run and an empty
	 * list when the month has no holidays.
	 */
	public List<Calendario> getFeriados() {
		if (datas == null) {
			return null;
		}
		List<Calendario> feriados = new ArrayList<>();
		for (Calendario data : datas) {
			if (data.isFeriadoFlag()) {
				feriados.add(data);
				logger.debug("data.feriado==> {}", data.getId().getData());
			}
		}
		return feriados;
	}

	public void prepareEdit() throws ParseException {
		logger.debug("prepareEdit...");
		Map<String, String> params = FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap();
		String dataFeriado = null;
		if (params.containsKey("data")) {
			dataFeriado = params.get("data");
		}
		// Expects the parameter as yyyy-MM-dd; a date that does not parse raises ParseException,
		// which propagates out of the method.
		SimpleDateFormat formato = new SimpleDateFormat("yyyy-MM-dd");
		Date data = formato.parse(dataFeriado);
		this.data = data;
		// The parsed date is turned into a LocalDate in the system zone, and that value is the key
		// used to look up the entry.
		LocalDate dataLdt = data.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
		Integer idEmpresa = coreMBean.getEmpresaUser().getId().getIdEmpresa();
		Calendario calendario = coreService.getCalendario(idEmpresa, dataLdt);
		if (calendario == null) {
			addErrorMessage(null, "Calendário não encontrado.", "Erro buscando calendário.");
			return;
		}
		// Each flag is true only when the stored value equals 1; null or any other value gives
		// false.
		diaUtilFlag = (calendario.getDiaUtil() != null && calendario.getDiaUtil().equals(1));
		feriadoFlag = (calendario.getFeriado() != null && calendario.getFeriado().equals(1));
		descricaoFeriado = calendario.getDescricaoFeriado();
	}

	public void saveEdit() {
		logger.debug("saveEdit...");
		// Relies on the data field that prepareEdit set, and looks the entry up again rather than
		// reusing a stored object.
		LocalDate dataLdt = data.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
		Integer idEmpresa = coreMBean.getEmpresaUser().getId().getIdEmpresa();
		Calendario calendario = coreService.getCalendario(idEmpresa, dataLdt);
		if (calendario == null) {
			addErrorMessage(null, "Calendário não encontrado.", "Erro buscando calendário.");
			return;
		}
		if (calendario != null) {
			// diaUtilFlag and feriadoFlag are unboxed here, so they must be non-null, as
			// prepareEdit leaves them; they are stored as 1 or 0.
			calendario.setDiaUtil(diaUtilFlag ? 1 : 0);
			calendario.setFeriado(feriadoFlag ? 1 : 0);
			calendario.setDescricaoFeriado(descricaoFeriado);
			coreService.saveCalendario(calendario);
			addInfoMessage("growl", "Calendário atualizado com sucesso.", null);
		}
		// Reloads calendarios so that it reflects the saved change; datas and calendariosJson are
		// not rebuilt here.
		calendarios = coreService.findCalendarios(idEmpresa, null);
	}

}
