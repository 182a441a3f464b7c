/*
 * Builds the figures for a dashboard of the logged user's company demandas of the FAIXA_DOMINIO
 * type: total, paid and pending revenue, the list of distinct statuses, and two lists of grouped
 * counts. initDemandas calls findResumoDemandas, which fetches the demandas and the CP1/CP2
 * attachments through DemandaService and sums their values. It then sorts the demandas twice.
 * After each sort it fills an insertion-ordered map of colon-joined group keys and turns that map
 * into ResumoDemandaVO rows. All results sit in fields read by the getters and stay null until the
 * first call.
 */
package br.com.galmetec.gesconsys.actions.demanda;

import br.com.galmetec.gesconsys.actions.core.BaseMBean;
import br.com.galmetec.gesconsys.actions.core.CoreMBean;
import br.com.galmetec.gesconsys.beans.demanda.DemandaAnexo;
import br.com.galmetec.gesconsys.beans.demanda.ResumoDemandaVO;
import br.com.galmetec.gesconsys.beans.demanda.TipoDemanda;
import br.com.galmetec.gesconsys.beans.shared.Demanda;
import br.com.galmetec.gesconsys.business.services.DemandaService;

import jakarta.faces.view.ViewScoped;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@SuppressWarnings("serial")
@Component("dashboardFaixaDominioMBean")
@ViewScoped
public class DashboardFaixadominioMBean extends BaseMBean implements Serializable {

	private static final long serialVersionUID = -744124157292880216L;

	private static final Logger logger = LoggerFactory.getLogger(DashboardFaixadominioMBean.class);
	
	@Autowired
	private CoreMBean coreMBean;
	
	@Autowired
	private DemandaService demandaService;

	/**
	 * Distinct status descriptions in the order they are first met after the first sort, which
	 * means ascending by description.
	 */
	private List<String> demandasStatus;
	/**
	 * Rows grouped by status, tipo, cidade and, when present, rodovia; nivel gives the depth, from
	 * 1 to 4.
	 */
	private List<ResumoDemandaVO> demandasRodovia;
	/**
	 * Rows grouped by status, area and tipo; nivel gives the depth, from 1 to 3.
	 */
	private List<ResumoDemandaVO> demandasTipo;
	private String statusSelecionado = "";

	/**
	 * All three sums are set by findResumoDemandas; receitaPendente is receitaTotal minus
	 * receitaPaga.
	 */
	private Double receitaTotal;
	private Double receitaPaga;
	private Double receitaPendente;

	public List<String> getDemandasStatus() {
		return demandasStatus;
	}

	public String getStatusSelecionado() {
		return statusSelecionado;
	}

	public void setStatusSelecionado(String statusSelecionado) {
		this.statusSelecionado = statusSelecionado;
	}

	public List<ResumoDemandaVO> getDemandasRodovia() {
		return demandasRodovia;
	}

	public List<ResumoDemandaVO> getDemandasTipo() {
		return demandasTipo;
	}

	public Double getReceitaTotal() {
		return receitaTotal;
	}

	public Double getReceitaPaga() {
		return receitaPaga;
	}

	public Double getReceitaPendente() {
		return receitaPendente;
	}

	public void findResumoDemandas() {
		logger.debug("Iniciando findResumoDemandas...");
		List<Integer> empIds = new ArrayList<Integer>();
		// Only the logged user's company is queried, and the same list is passed to both service
		// calls.
		empIds.add(coreMBean.getEmpresaUser().getId().getIdEmpresa());
		// Every filter is left null except the demanda type and the last flag.
		List<Demanda> demandas = demandaService.findDemandas(empIds, null, null, null, null, null, null, null, null, null, null, null, null, null, null, 
			TipoDemanda.FAIXA_DOMINIO.getCode(), null, true);
		// The sums are reset here so that a repeated call recomputes them instead of adding to the
		// previous values.
		receitaTotal = 0.0;
		receitaPaga = 0.0;
		// Paid revenue comes from attachments. A CP1 attachment adds its demanda's valorDemanda, a
		// CP2 attachment adds its valorAdicional, and null values are skipped. Example: a demanda
		// of 800 plus 200 that has only a CP1 gives 800 paid.
		List<DemandaAnexo> demandasAnexos = demandaService.findAnexosByTipo(empIds, List.of("CP1", "CP2"));
		for (DemandaAnexo anx : demandasAnexos) {
			Demanda dem = anx.getDemanda();
			if (anx.getTipoAnexo().equals("CP1")) {
				if (dem.getValorDemanda() != null) {
					receitaPaga += dem.getValorDemanda().doubleValue();
				}
			}
			if (anx.getTipoAnexo().equals("CP2")) {
				if (dem.getValorAdicional() != null) {
					receitaPaga += dem.getValorAdicional().doubleValue();
				}
			}
		}
		demandasStatus = new ArrayList<String>();
		// Orders by status, then area (a missing area sorts as "Não informada"), then tipo. In the
		// loop below this makes each group key get inserted just before its subgroups, so
		// demandasTipo comes out in tree order.
		Collections.sort(demandas, new Comparator<Demanda>() {
			@Override
			public int compare(Demanda dmd1, Demanda dmd2) {
				int iCmp = 0;
				if (dmd1.getStatusInfo() != null && dmd2.getStatusInfo() != null) {
					iCmp = dmd1.getStatusInfo().getDescricao().compareTo(dmd2.getStatusInfo().getDescricao());
				}
				if (iCmp == 0) {
					String area1 = (dmd1.getIdAreaDemanda() != null) ? dmd1.getArea().getDescricao() : "Não informada";
					String area2 = (dmd2.getIdAreaDemanda() != null) ? dmd2.getArea().getDescricao() : "Não informada";
					iCmp = area1.compareTo(area2);
				}
				if (iCmp == 0 && dmd1.getTipo() != null && dmd2.getTipo() != null) {
					iCmp = dmd1.getTipo().getDescricao().compareTo(dmd2.getTipo().getDescricao());
				}
				return(iCmp);
			}
		});
		// LinkedHashMap keeps insertion order, which is what makes the output rows follow the sort
		// order.
		Map<String,Integer> mapValues = new LinkedHashMap<String, Integer>();
		demandasTipo = new ArrayList<ResumoDemandaVO>();
		for (Demanda dmd : demandas) {
			
			// receitaTotal adds the valorDemanda and valorAdicional of each fetched demanda and
			// ignores nulls.
			if (dmd.getValorDemanda() != null) {
				receitaTotal += dmd.getValorDemanda().doubleValue();
			}
			if (dmd.getValorAdicional() != null) {
				receitaTotal += dmd.getValorAdicional().doubleValue();
			}
			// The linear search keeps demandasStatus free of duplicates while preserving
			// first-seen order.
			String statusItem = null;
			for (String stat : demandasStatus) {
				if (stat.equals(dmd.getStatusInfo().getDescricao())) {
					statusItem = dmd.getStatusInfo().getDescricao();
					break;
				}
			}
			if (statusItem == null) {
				demandasStatus.add(dmd.getStatusInfo().getDescricao());
			}
			// The key grows by one level per step, and each level gets its own count. Example:
			// status "Aberta", no area and tipo "Acesso" count "Aberta", "Aberta:Não informada"
			// and "Aberta:Não informada:Acesso" once each.
			StringBuilder keyGrp = new StringBuilder();
			keyGrp.append(dmd.getStatusInfo().getDescricao());
			Integer count = mapValues.get(keyGrp.toString());
			if (count == null) {
				count = Integer.valueOf(0);
			}
			count++;
			mapValues.put(keyGrp.toString(), count);
			
			if (dmd.getIdAreaDemanda() != null) {
				keyGrp.append(":").append(dmd.getArea().getDescricao());
			}
			else {
				keyGrp.append(":").append("Não informada");
			}
			count = mapValues.get(keyGrp.toString());
			if (count == null) {
				count = Integer.valueOf(0);
			}
			count++;
			mapValues.put(keyGrp.toString(), count);
			
			keyGrp.append(":").append(dmd.getTipo().getDescricao());
			count = mapValues.get(keyGrp.toString());
			if (count == null) {
				count = Integer.valueOf(0);
			}
			count++;
			mapValues.put(keyGrp.toString(), count);
			
		}

		// This is computed only after both sums are complete, because it needs their final values.
		receitaPendente = receitaTotal - receitaPaga;

		// Re-sorts by status, tipo, cidade and rodovia so that the second grouping below also
		// inserts its keys in tree order.
		Collections.sort(demandas, new Comparator<Demanda>() {
			@Override
			public int compare(Demanda dmd1, Demanda dmd2) {
				int iCmp = 0;
				if (dmd1.getStatusInfo() != null && dmd2.getStatusInfo() != null) {
					iCmp = dmd1.getStatusInfo().getDescricao().compareTo(dmd2.getStatusInfo().getDescricao());
				}
				if (iCmp == 0 && dmd1.getTipo() != null && dmd2.getTipo() != null) {
					iCmp = dmd1.getTipo().getDescricao().compareTo(dmd2.getTipo().getDescricao());
				}
				if (iCmp == 0 && dmd1.getCidade() != null && dmd2.getCidade() != null) {
					iCmp = dmd1.getCidade().getDescricao().compareTo(dmd2.getCidade().getDescricao());
				}
				if (iCmp == 0 && dmd1.getRodovia() != null && dmd2.getRodovia() != null) {
					iCmp = dmd1.getRodovia().getDescricao().compareTo(dmd2.getRodovia().getDescricao());
				}
				return(iCmp);
			}
		});
		
		// Splitting the key on ":" recovers its levels, and the token count becomes nivel. For
		// example, a status-only key gives a row with nivel 1.
		for (String key : mapValues.keySet()) {
			String[] tokens = key.split(":");
			ResumoDemandaVO resumo = new ResumoDemandaVO();
			if (tokens.length > 0) {
				resumo.setStatus(tokens[0]);
			}
			if (tokens.length > 1) {
				resumo.setArea(tokens[1]);
			}
			if (tokens.length > 2) {
				resumo.setTipo(tokens[2]);
			}
			resumo.setNivel(tokens.length);
			resumo.setTotal(mapValues.get(key));
			demandasTipo.add(resumo);
		}
		
		demandasRodovia = new ArrayList<ResumoDemandaVO>();
		// The map is reused for the second grouping, so it must be cleared first or the area keys
		// would end up in demandasRodovia.
		mapValues.clear();
		for (Demanda dmd : demandas) {
			StringBuilder keyGrp = new StringBuilder();
			keyGrp.append(dmd.getStatusInfo().getDescricao());
			Integer count = mapValues.get(keyGrp.toString());
			if (count == null) {
				count = Integer.valueOf(0);
			}
			count++;
			mapValues.put(keyGrp.toString(), count);
			
			keyGrp.append(":").append(dmd.getTipo().getDescricao());
			count = mapValues.get(keyGrp.toString());
			if (count == null) {
				count = Integer.valueOf(0);
			}
			count++;
			mapValues.put(keyGrp.toString(), count);

			keyGrp.append(":").append(dmd.getCidade().getDescricao());
			count = mapValues.get(keyGrp.toString());
			if (count == null) {
				count = Integer.valueOf(0);
			}
			count++;
			mapValues.put(keyGrp.toString(), count);
			
			// The rodovia level is added only when a rodovia is present, so demandas without one
			// stop at nivel 3.
			if (dmd.getRodovia() != null) {
				keyGrp.append(":").append(dmd.getRodovia().getDescricao());
				count = mapValues.get(keyGrp.toString());
				if (count == null) {
					count = Integer.valueOf(0);
				}
				count++;
				mapValues.put(keyGrp.toString(), count);
			}
			
		}
		
		// Same decoding as above, except that the second to fourth tokens are tipo, cidade and
		// rodovia.
		for (String key : mapValues.keySet()) {
			String[] tokens = key.split(":");
			ResumoDemandaVO resumo = new ResumoDemandaVO();
			if (tokens.length > 0) {
				resumo.setStatus(tokens[0]);
			}
			if (tokens.length > 1) {
				resumo.setTipo(tokens[1]);
			}
			if (tokens.length > 2) {
				resumo.setCidade(tokens[2]);
			}
			if (tokens.length > 3) {
				resumo.setRodovia(tokens[3]);
			}
			resumo.setNivel(tokens.length);
			resumo.setTotal(mapValues.get(key));
			demandasRodovia.add(resumo);
		}

	}
	
	public void initDemandas() {
		logger.debug("Init módulo demandas...");
		findResumoDemandas();
	}

}
