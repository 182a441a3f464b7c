/*
 * Builds a report of TRO notifications totalled by stretch group, category and km for one company.
 * initView resolves the company, loads the "year-month" periods and keeps only the document types
 * whose class is "TRO", for the category filter. search sends year, month, user and the chosen
 * categorias to the service, groups the returned rows per group as the received-notifications
 * report does, and also records every whole km between the lowest and highest km seen in each
 * group. The page draws one column per km from getIntervaloKm and fills each cell through
 * getGrupoCount.
 */
package br.com.galmetec.gesconsys.actions.notificacoes;

import br.com.galmetec.gesconsys.actions.core.BaseMBean;
import br.com.galmetec.gesconsys.actions.core.CoreMBean;
import br.com.galmetec.gesconsys.beans.notificacao.ResumoGeralTroVO;
import br.com.galmetec.gesconsys.beans.notificacoes.Notificacao;
import br.com.galmetec.gesconsys.beans.shared.TipoDocumento;
import br.com.galmetec.gesconsys.business.services.CadastroService;
import br.com.galmetec.gesconsys.business.services.NotificacaoService;
import br.com.galmetec.gesconsys.exceptions.BusinessException;

import jakarta.faces.view.ViewScoped;

import java.io.Serializable;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("relatorioTroTotalKmMBean")
@ViewScoped
public class RelatorioTroTotalKmMBean extends BaseMBean implements Serializable {
	
	private static final long serialVersionUID = 3611587162046149481L;
	private Logger logger = LoggerFactory.getLogger(RelatorioTroTotalKmMBean.class);
	@Autowired
	private CadastroService cadastroService;
	@Autowired
	private NotificacaoService notificacaoService;
	@Autowired
	private CoreMBean coreMBean;
	
	private Notificacao notificacao;
    private List<String> gruposTrecho;
    private Map<String, List<ResumoGeralTroVO>> resumoTroVO;
    /**
     * For each group, the km values to show as columns: every integer from the lowest to the
     * highest km in that group's rows, including km values that have no row.
     */
    private Map<String, List<Integer>> intervaloTrecho;
    private Integer anoTro;  
    private List<String> anosMesesTro;
    private Integer idEmpresa;
    private Integer mesTro;
    private Integer idEmpresaResumo;
    /**
     * Categories chosen on the page, passed unchanged to findRelatorioTotalizadorKm.
     */
    private List<Integer> categorias;
    private List<TipoDocumento> tiposDocumentos;

    public List<String> getGruposTrecho() {
		return gruposTrecho;
	}
	public Map<String, List<ResumoGeralTroVO>> getResumoTroVO() {
		return resumoTroVO;
	}
	
	public Map<String, List<Integer>> getIntervaloTrecho() {
		return intervaloTrecho;
	}
	public Integer getMesTro() {
		return mesTro;
	}
	public void setMesTro(Integer mesTro) {
		this.mesTro = mesTro;
	}
	public Integer getIdEmpresaResumo() {
		return idEmpresaResumo;
	}
	public void setIdEmpresaResumo(Integer idEmpresaResumo) {
		this.idEmpresaResumo = idEmpresaResumo;
	}
	
	public Notificacao getNotificacao() {
		return notificacao;
	}
	public void setNotificacao(Notificacao notificacao) {
		this.notificacao = notificacao;
	}
	
	public Integer getAnoTro() {
		return anoTro;
	}
	public void setAnoTro(Integer anoTro) {
		this.anoTro = anoTro;
	}
	public List<String> getAnosMesesTro() {
		return anosMesesTro;
	}
	public void setAnosMesesTro(List<String> anosMesesTro) {
		this.anosMesesTro = anosMesesTro;
	}
	public Integer getIdEmpresa() {
		return idEmpresa;
	}
	public void setIdEmpresa(Integer idEmpresa) {
		this.idEmpresa = idEmpresa;
	}
	public List<Integer> getCategorias() {
		return categorias;
	}
	public void setCategorias(List<Integer> categorias) {
		this.categorias = categorias;
	}
	public List<TipoDocumento> getTiposDocumentos() {
		return tiposDocumentos;
	}
	public void setTiposDocumentos(List<TipoDocumento> tiposDocumentos) {
		this.tiposDocumentos = tiposDocumentos;
	}
	public void initView() {
    	logger.debug("InitView...");
    	if (idEmpresa == null)
    		this.idEmpresa = this.coreMBean.getEmpresaUser().getEmpresa().getId();
    	
    	try {
    		// Reset before the service calls, so a failure leaves an empty list instead of the
    		// previous one.
    		this.tiposDocumentos = new ArrayList<>();
    		this.anosMesesTro = notificacaoService.findResumoPeriodos(idEmpresa, null);
    		List<TipoDocumento> tiposCache = cadastroService.findTiposDocumentos(idEmpresa, null);
    		for (TipoDocumento doc : tiposCache) {
    			// Only document types whose class equals "TRO" exactly are offered; all others are
    			// dropped.
    			if (doc.getClasse().equals("TRO"))
    				this.tiposDocumentos.add(doc);
    		}

    	} catch (BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			this.addErrorMessage(null, "Iniciando", bizExc);
		}
    }

    public void search() {
    	logger.debug("executando Search...");
    	if (idEmpresa == null)
    		this.idEmpresa = this.coreMBean.getEmpresaUser().getEmpresa().getId();
    	
    	List<Integer> emps = new ArrayList<>();
    	emps.add(idEmpresa);
    	
    	try {
    		List<ResumoGeralTroVO> rows = notificacaoService.findRelatorioTotalizadorKm(idEmpresa, anoTro, mesTro, coreMBean.getEmpresaUser().getUsuario().getId(), categorias);
	    	resumoTroVO = new HashMap<String, List<ResumoGeralTroVO>>();
	    	gruposTrecho = new ArrayList<String>();
	    	intervaloTrecho = new HashMap<String, List<Integer>>();
	    	
	    	String grupoTrecho = null;
	    	// Running lowest and highest km of the group being read; they are reset whenever a new
	    	// group starts.
	    	Integer kmIni = null, kmFim = null;
	    	for (ResumoGeralTroVO row : rows) {
	    	    if (row.getGrupoTrecho() != null && !row.getGrupoTrecho().equals(grupoTrecho)) {
	    	    	// fecha o intervalo de km do grupo anterior
	    	    	if (kmIni != null && kmFim != null && grupoTrecho != null) { 
	    				ArrayList<Integer> intervalo = new ArrayList<Integer>();
	    	    		for (Integer km = kmIni;km <= kmFim;km++)
	    	    			intervalo.add(km);
	    	    		intervaloTrecho.put(grupoTrecho, intervalo);	    	    		
	    	    	}
    	    		
	    	    	grupoTrecho = row.getGrupoTrecho();
	    	    	gruposTrecho.add(grupoTrecho);

	    	    	// Clearing both bounds lets the new group's first row set them, so one group's
	    	    	// km values never widen the next group's range.
	    	    	kmIni = kmFim = null;
	    	    	resumoTroVO.put(grupoTrecho, new ArrayList<ResumoGeralTroVO>());
	    	    }
	    	    
	    	    // Km values are compared as ints, so any fractional part is dropped before the
	    	    // minimum and maximum are taken.
	    	    if (kmIni == null || kmIni > row.getKm().intValue())
	    	    	kmIni = row.getKm().intValue();
	    	    
	    	    if (kmFim == null || kmFim < row.getKm().intValue())
	    	    	kmFim = row.getKm().intValue();
	    	    
	    	    if (grupoTrecho != null && row != null)
    	    		resumoTroVO.get(grupoTrecho).add(row);
	    	}
	    	
	    	// The last group has no following group change to close its range, so it is stored
	    	// here. Example: km 5, 3, 8 in that group give kmIni 3, kmFim 8 and a range of [3, 4,
	    	// 5, 6, 7, 8].
	    	if (kmIni != null && kmFim != null && grupoTrecho != null) { 
				ArrayList<Integer> intervalo = new ArrayList<Integer>();
	    		for (Integer km = kmIni;km <= kmFim;km++)
	    			intervalo.add(km);
	    		intervaloTrecho.put(grupoTrecho, intervalo);	    	    		
	    	}

		} catch (BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			this.addErrorMessage(null, "Buscando", bizExc);
		}
    }

        
	public List<Integer> getAnosTroDisponiveis() {
		List<Integer> data = new ArrayList<>();
		
		if (anosMesesTro != null) {
			for (String anosMeses : anosMesesTro) {
				String[] rawData = anosMeses.split("-");
				Integer ano = Integer.valueOf(rawData[0].trim());
				if (!data.contains(ano))
					data.add(ano);
			}
		}
		
		// With no periods, the current year is offered so the selector has at least one entry.
		if (data.isEmpty())
			data.add(LocalDate.now().getYear());
		
		Collections.sort(data, Collections.reverseOrder());
		return data;
	}
	
	public List<Integer> getMesesTroDisponiveis() {
		List<Integer> data = new ArrayList<>();

		// With no year chosen, or year 0, no months are offered.
		if (this.anoTro == null || this.anoTro.equals(0))
			return data;
		
		// Each period must have a month after the "-"; for anoTro 2024, ["2024-01", "2024-03",
		// "2023-12"] gives [3, 1], distinct and newest first.
		for (String anosMeses : anosMesesTro) {
			String[] rawData = anosMeses.split("-");
			Integer ano = Integer.valueOf(rawData[0].trim());
			Integer mes = Integer.valueOf(rawData[1].trim());
			if (ano.equals(this.anoTro) && !data.contains(mes))
				data.add(mes);
		}
		
		Collections.sort(data, Collections.reverseOrder());
		return data;
	}
	
	public List<ResumoGeralTroVO> getResumoTroItem(String trechoGrupo) {
		if (trechoGrupo == null || trechoGrupo.isEmpty())
			return null;
		
		return resumoTroVO.get(trechoGrupo);
	}
	
	/**
	 * Returns null for a blank group name; otherwise the range built by the last search, or null
	 * for an unknown group.
	 */
	public List<Integer> getIntervaloKm(String trechoGrupo) {
		if (trechoGrupo == null || trechoGrupo.isEmpty())
			return null;
		
		return intervaloTrecho.get(trechoGrupo);
	}
	
	public Integer getGrupoCount(String trechoGrupo, String categoria, Integer km) {
		if (trechoGrupo == null || trechoGrupo.isEmpty())
			return null;
		
		if (categoria == null || categoria.isEmpty())
			return null;

		if (km == null)
			return null;
		
		List<ResumoGeralTroVO> rows = resumoTroVO.get(trechoGrupo);
		if (rows != null) {
			for(ResumoGeralTroVO row : rows) {
				// The row's km is cut to an int before comparing, matching the whole-km columns
				// built by search; the count of the first row matching category and km is
				// returned, null when there is none.
				Integer kmInt = row.getKm().intValue();
				if (row.getCategoria().equals(categoria) && kmInt.equals(km)) {
					return row.getCount().intValue();
				}
			}
		}
		
		return null;
	}

	
}
