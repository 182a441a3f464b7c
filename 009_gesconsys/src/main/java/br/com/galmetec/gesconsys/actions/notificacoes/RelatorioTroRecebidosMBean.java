/*
 * Backs a report page that summarises notifications per grupoTrecho, month and category for one
 * company. initView picks the company from the logged-in user when none is set, loads the
 * available year-month periods and preselects the current year if it appears among them. search
 * then loads summary rows for the chosen company, year and month and buckets them by grupoTrecho.
 * The page reads those buckets through getResumoTroItem, getMesCount and getMesTotal, which need
 * search to have filled resumoTroVO first. BusinessException from the service is logged and shown
 * as a page error message instead of propagating.
 */
package br.com.galmetec.gesconsys.actions.notificacoes;

import br.com.galmetec.gesconsys.actions.core.BaseMBean;
import br.com.galmetec.gesconsys.actions.core.CoreMBean;
import br.com.galmetec.gesconsys.beans.core.KeyValue;
import br.com.galmetec.gesconsys.beans.notificacao.ResumoGeralTroVO;
import br.com.galmetec.gesconsys.beans.notificacoes.Notificacao;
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

@Component("relatorioTroRecebidosMBean")
@ViewScoped
public class RelatorioTroRecebidosMBean extends BaseMBean implements Serializable {
	
	private static final long serialVersionUID = -829902686217993122L;
	private Logger logger = LoggerFactory.getLogger(RelatorioTroRecebidosMBean.class);
	@Autowired
	private NotificacaoService notificacaoService;
	@Autowired
	private CoreMBean coreMBean;
    /**
     * Group names in first-seen order, because the HashMap in resumoTroVO keeps no order; the page
     * can iterate this list to lay out groups.
     */
    private List<String> gruposTrecho;
    /**
     * Keyed by grupoTrecho, each list holding that group's rows in service order; rebuilt on every
     * search.
     */
    private Map<String, List<ResumoGeralTroVO>> resumoTroVO;
    private Integer anoTro;  
    private List<String> anosMesesTro;
    private Integer idEmpresa;
    private Integer mesTro;
    private Integer idEmpresaResumo;
    private List<KeyValue> countTroCategoria;
    
	private List<Notificacao> notificacoes;
	private Map<String, Integer> countTro;
	private Map<String, Integer> totalTro;

    
    public List<String> getGruposTrecho() {
		return gruposTrecho;
	}
	public Map<String, List<ResumoGeralTroVO>> getResumoTroVO() {
		return resumoTroVO;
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
	public List<KeyValue> getCountTroCategoria() {
		return countTroCategoria;
	}
	public void setCountTroCategoria(List<KeyValue> countTroCategoria) {
		this.countTroCategoria = countTroCategoria;
	}
	
	public List<Notificacao> getNotificacoes() {
		return notificacoes;
	}
	public void setNotificacoes(List<Notificacao> notificacoes) {
		this.notificacoes = notificacoes;
	}
	public Map<String, Integer> getCountTro() {
		return countTro;
	}
	public void setCountTro(Map<String, Integer> countTro) {
		this.countTro = countTro;
	}
	
	public Map<String, Integer> getTotalTro() {
		return totalTro;
	}
	public void setTotalTro(Map<String, Integer> totalTro) {
		this.totalTro = totalTro;
	}
	
	
	public void initView() {
    	logger.debug("InitView Main...");
    	// The company chosen on the page wins; the user's own company is only a fallback.
    	if (idEmpresa == null)
    		this.idEmpresa = this.coreMBean.getEmpresaUser().getEmpresa().getId();
    	
    	try {
    		this.anosMesesTro = notificacaoService.findResumoPeriodos(idEmpresa, null);
    		if (!anosMesesTro.isEmpty()) {
    			Integer ano = LocalDate.now().getYear();
    			for (String anoMes : anosMesesTro) {
    				// Substring match on the period text, so "2024-05" matches year 2024; if no
    				// period has the current year, anoTro keeps its previous value.
    				if (anoMes.contains(ano.toString())) {
    					this.anoTro = ano;
    					break;
    				}
    			}
    		}
    	} catch (BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			this.addErrorMessage(null, "Buscando", bizExc);
		}
    }

    public void search() {
    	logger.debug("executando Search...");
    	if (idEmpresa == null)
    		this.idEmpresa = this.coreMBean.getEmpresaUser().getEmpresa().getId();
    	
    	List<Integer> emps = new ArrayList<>();
    	emps.add(idEmpresa);
    	
    	List<Integer> anosTro = new ArrayList<>();
    	// A null year sends an empty list, leaving the year filter to the service.
    	if (anoTro != null)
    		anosTro.add(anoTro);
    	
    	try {
    		List<ResumoGeralTroVO> rows = notificacaoService.findResumosTro(idEmpresa, anosTro, mesTro, coreMBean.getEmpresaUser().getUsuario().getId());
	    	resumoTroVO = new HashMap<String, List<ResumoGeralTroVO>>();
	    	gruposTrecho = new ArrayList<String>();
	    	
	    	String grupoTrecho = null;
	    	// Rows must arrive grouped by grupoTrecho: a group that shows up again after another
	    	// group starts a new list that replaces the earlier one in the map.
	    	for (ResumoGeralTroVO row : rows) {
	    	    if (row.getGrupoTrecho() != null && !row.getGrupoTrecho().equals(grupoTrecho)) {
	    	    	grupoTrecho = row.getGrupoTrecho();
	    	    	gruposTrecho.add(grupoTrecho);
	    	        
	    	    	resumoTroVO.put(grupoTrecho, new ArrayList<ResumoGeralTroVO>());
	    	    }

	    	    // A row with a null group joins the current group, e.g. rows A, null, B put the
	    	    // null row under A; null rows before any named group are skipped.
	    	    if (grupoTrecho != null)
    	    		resumoTroVO.get(grupoTrecho).add(row);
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
				// Takes the year before the first dash, e.g. "2023-11" gives 2023; duplicates are
				// dropped so several months of one year yield one entry.
				String[] rawData = anosMeses.split("-");
				Integer ano = Integer.valueOf(rawData[0].trim());
				if (!data.contains(ano))
					data.add(ano);
			}
		}
		
		// With no periods, the current year is still offered so the year selector is never empty.
		if (data.isEmpty())
			data.add(LocalDate.now().getYear());
		
		// Newest year first.
		Collections.sort(data, Collections.reverseOrder());
		return data;
	}
	
	public List<Integer> getMesesTroDisponiveis() {
		ArrayList<Integer> meses = new ArrayList<Integer>();
		// Always all twelve months, whatever data exists.
		for (int idxMes = 1;idxMes <= 12;idxMes++) {
			meses.add(idxMes);
		}
		
		return meses;
	}
	
	public List<ResumoGeralTroVO> getResumoTroItem(String trechoGrupo) {
		if (trechoGrupo == null || trechoGrupo.isEmpty())
			return null;
		
		// Unknown groups yield null.
		return resumoTroVO.get(trechoGrupo);
	}
	
	public Integer getMesCount(String trechoGrupo, String categoria, Integer mes) {
		if (trechoGrupo == null || trechoGrupo.isEmpty())
			return null;
		
		if (categoria == null || categoria.isEmpty())
			return null;

		if (mes == null)
			return null;
		
		List<ResumoGeralTroVO> rows = resumoTroVO.get(trechoGrupo);
		if (rows != null) {
			for(ResumoGeralTroVO row : rows) {
				// Returns the first matching row, so one row per category and month in a group is
				// expected.
				if (row.getCategoria().equals(categoria) && row.getMes().equals(mes)) {
					return row.getCount().intValue();
				}
			}
		}
		
		return null;
	}

	public Integer getMesTotal(String trechoGrupo, Integer mes) {
		if (trechoGrupo == null || trechoGrupo.isEmpty())
			return null;
		
		if (mes == null)
			return null;
		
		List<ResumoGeralTroVO> rows = resumoTroVO.get(trechoGrupo);
		Integer total = null;
		if (rows != null) {
			for(ResumoGeralTroVO row : rows) {
				if (row.getMes().equals(mes)) {
					// Sums all categories for the month, e.g. counts 3 and 4 give 7; total stays
					// null when the month has no rows, distinguishing no data from a real zero.
					total = (total == null ? 0 : total) + row.getCount().intValue();
				}
			}
		}
		
		return total;
	}
}
