/*
 * Lists concluded correspondence for a date range and splits it into received and sent lists.
 * initView defaults the range to the first day of the current month through today, and search uses
 * that range unless the user changes it. search queries the user's company for three status codes
 * plus an optional text. Rows whose type class is "COR" go to recebidas, rows with a non-empty
 * nroMinuta go to enviadas, and all other rows are dropped. editCorrespondencia and
 * visualizarCorrespondencia read two request parameters and build the same redirect outcome to an
 * internal or external edit page.
 */
package br.com.galmetec.gesconsys.actions.correspondencia;

import br.com.galmetec.gesconsys.actions.core.BaseMBean;
import br.com.galmetec.gesconsys.actions.core.CoreMBean;
import br.com.galmetec.gesconsys.beans.correspondencia.Correspondencia;
import br.com.galmetec.gesconsys.beans.correspondencia.TipoStatusCorrespondencia;
import br.com.galmetec.gesconsys.business.services.CorrespondenciaService;
import br.com.galmetec.gesconsys.exceptions.BusinessException;

import jakarta.faces.view.ViewScoped;

import java.io.Serializable;
import java.time.LocalDate;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("relatorioRetoffMBean")
@ViewScoped
public class RelatorioRetoffMBean extends BaseMBean implements Serializable {

	private static final long serialVersionUID = 1000931393026190306L;

	private Logger logger = LoggerFactory.getLogger(RelatorioRetoffMBean.class);
	
	@Autowired
	private CorrespondenciaService correspondenciaService;

	@Autowired
	private CoreMBean coreMBean;


	/**
	 * Date range passed straight to the service; initView sets its defaults.
	 */
	private LocalDate datInicial;
	
	private LocalDate datFinal;
	
	/**
	 * Free-text criterion passed unchanged to the service; it may be null.
	 */
	private String searchTxt;
	
	private List<Correspondencia> recebidas;

	private List<Correspondencia> enviadas;

	private Correspondencia recebida;
	
	private Correspondencia enviada;
	
	
	public LocalDate getDatInicial() {
		return datInicial;
	}

	public void setDatInicial(LocalDate datInicial) {
		this.datInicial = datInicial;
	}

	public LocalDate getDatFinal() {
		return datFinal;
	}

	public String getSearchTxt() {
		return searchTxt;
	}

	public void setSearchTxt(String searchTxt) {
		this.searchTxt = searchTxt;
	}

	public void setDatFinal(LocalDate datFinal) {
		this.datFinal = datFinal;
	}

	public List<Correspondencia> getRecebidas() {
		return recebidas;
	}

	public List<Correspondencia> getEnviadas() {
		return enviadas;
	}

	public Correspondencia getRecebida() {
		return recebida;
	}

	public void setRecebida(Correspondencia recebida) {
		this.recebida = recebida;
	}

	public Correspondencia getEnviada() {
		return enviada;
	}

	public void setEnviada(Correspondencia enviada) {
		this.enviada = enviada;
	}


	public void initView() {
		logger.debug("InitView...");
		
		try {
			LocalDate data = LocalDate.now();
			// The range runs from day 1 of the current month to today, so on the first of a month
			// it covers one day.
			this.datInicial = data.with(TemporalAdjusters.firstDayOfMonth());
			this.datFinal = data;
			
		} catch (BusinessException bizExc) {
			addErrorMessage(null, "Buscando", bizExc);
			logger.error("BizExc", bizExc);
		}
	}
	
	public void search() {
		logger.debug("search");
		
		try {
			// Only the logged user's company is searched; this bean offers no company selection.
			Integer idEmpresa = this.coreMBean.getEmpresaUser().getEmpresa().getId();
			ArrayList<Integer> selectedEmp = new ArrayList<>();
			selectedEmp.add(idEmpresa);
			// Only these three status codes are requested: PROTOCOLADO, NAO_PROTOCOLADO and
			// ENCERRADO.
			List<Integer> statusConcluidas = List.of(TipoStatusCorrespondencia.PROTOCOLADO.getCode(), TipoStatusCorrespondencia.NAO_PROTOCOLADO.getCode(), TipoStatusCorrespondencia.ENCERRADO.getCode());
			List<Correspondencia> correspLst = this.correspondenciaService.findCorrespondencias(
					selectedEmp,
					this.searchTxt,
					null,
					null,
					null,
					null,
					statusConcluidas,
					null,
					this.datInicial,
					this.datFinal,
					null,
					null,
					null,
					null,
					null,
					null,
					null,
					null,
					null,
					null,
					null,
					null,
					1);
			
			// Fresh lists on each search, so earlier results are replaced rather than added to.
			this.recebidas = new ArrayList<>();
			this.enviadas = new ArrayList<>();
			
			for (Correspondencia corresp : correspLst) {
				// The class check comes first: a "COR" row goes to recebidas even if it also has a
				// minuta number.
				if (corresp.getTipoCorrespondencia().getClasse().equals("COR")) {
					this.recebidas.add(corresp);
				} else if (corresp.getNroMinuta()!=null && !corresp.getNroMinuta().isEmpty()) {
					this.enviadas.add(corresp);
				}
				
			}

		} catch (BusinessException bizExc) {
			addErrorMessage(null, "Buscando", bizExc);
			logger.error("BizExc", bizExc);
		}
		
	}
 			
	/**
	 * Both idCorrespondencia and idEmpresa must be present; a non-numeric value makes
	 * Integer.valueOf throw NumberFormatException. A null outcome keeps JSF on the current view.
	 */
	public String editCorrespondencia() {

		Integer idCorrespondencia = null;
		Integer idEmpresa = null;

		Map<String, String> params = this.getFacesCtx().getExternalContext().getRequestParameterMap();
		
		if (params.get("idCorrespondencia")!=null && params.get("idEmpresa")!=null) {
			idCorrespondencia = Integer.valueOf(params.get("idCorrespondencia"));
			idEmpresa = Integer.valueOf(params.get("idEmpresa"));
		}
		
		if ((idEmpresa!=null && idCorrespondencia!=null)) {
			
			StringBuilder fwdPage = new StringBuilder();
			fwdPage.append("/pages/correspondencias");
			// External users are sent to a separate page under the externo folder.
			if (!this.coreMBean.isUsuarioExterno()) {
				fwdPage.append("/correspondenciaEdit.faces");
			} else {
				fwdPage.append("/externo/correspondenciaExternoEdit.faces");
			}
		    // faces-redirect=true makes JSF answer with a redirect, so both ids travel in the
		    // query string, e.g.
		    // "/pages/correspondencias/correspondenciaEdit.faces?faces-redirect=true&idEmpresa=3&idCorrespondencia=42".
		    fwdPage.append("?faces-redirect=true");
		    fwdPage.append("&idEmpresa=").append(idEmpresa);
		    fwdPage.append("&idCorrespondencia=").append(idCorrespondencia);
		    return fwdPage.toString();
		    
		} else {
			return null;
		}
	}
	
	/**
	 * Builds exactly the same outcome as editCorrespondencia from the same two parameters.
	 */
	public String visualizarCorrespondencia() {

		Integer idCorrespondencia = null;
		Integer idEmpresa = null;

		Map<String, String> params = this.getFacesCtx().getExternalContext().getRequestParameterMap();
		if (params.get("idCorrespondencia")!=null && params.get("idEmpresa")!=null) {
			idCorrespondencia = Integer.valueOf(params.get("idCorrespondencia"));
			idEmpresa = Integer.valueOf(params.get("idEmpresa"));
		}
		
		if ((idEmpresa!=null && idCorrespondencia!=null)) {
			
			StringBuilder fwdPage = new StringBuilder();
			fwdPage.append("/pages/correspondencias");
			if (!this.coreMBean.isUsuarioExterno()) {
				fwdPage.append("/correspondenciaEdit.faces");
			} else {
				fwdPage.append("/externo/correspondenciaExternoEdit.faces");
			}
		    fwdPage.append("?faces-redirect=true");
		    fwdPage.append("&idEmpresa=").append(idEmpresa);
		    fwdPage.append("&idCorrespondencia=").append(idCorrespondencia);
		    return fwdPage.toString();
		} else {
			return null;
		}
	}

}
