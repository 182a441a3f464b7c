/*
 * Builds two count summaries for a dashboard from the logged-in company's demands of type
 * `DEMANDA`, plus the list of distinct statuses. `demandasTipo` counts by status, then area, then
 * type, and `demandasRodovia` counts by status, then type, then city, then road. Each summary
 * sorts the demands, then counts every prefix of a colon-joined key in a `LinkedHashMap`. Because
 * that map keeps insertion order, each parent total comes before its children and rows follow the
 * sort order. `initDemandas` is the entry point, and each call rebuilds all three lists.
 */
package br.com.galmetec.gesconsys.actions.demanda;

import br.com.galmetec.gesconsys.actions.core.BaseMBean;
import br.com.galmetec.gesconsys.actions.core.CoreMBean;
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

@Component("dashboardDemandaMBean")
@ViewScoped
public class DashboardDemandaMBean extends BaseMBean implements Serializable {

	private static final long serialVersionUID = -744124157292880216L;
	private static final Logger logger = LoggerFactory.getLogger(DashboardDemandaMBean.class);

	@Autowired
	private CoreMBean coreMBean;

	@Autowired
	private DemandaService demandaService;
	
	private List<String> demandasStatus;
	private List<ResumoDemandaVO> demandasRodovia;
	private List<ResumoDemandaVO> demandasTipo;

	private String statusSelecionado = "";
	
	// ------------------------------------------------------------------------------------
	// Getters/Setters
	// ------------------------------------------------------------------------------------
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

	public void findResumoDemandas() {
		logger.debug("Iniciando findResumoDemandas...");
		
		List<Integer> empIds = new ArrayList<>();
		empIds.add(coreMBean.getEmpresaUser().getId().getIdEmpresa());
		// Every filter except the company id, the demand type code and the final flag is left
		// null.
		List<Demanda> demandas = demandaService.findDemandas(empIds, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
				TipoDemanda.DEMANDA.getCode(), null, true);
		
		// Montando lista de status
		demandasStatus = new ArrayList<>();
		
		// Sorts by status, then area (a missing area counts as "Não informada"), then type, so the
		// map below receives keys in that order; a null `statusInfo` or type on either side skips
		// that comparison.
		Collections.sort(demandas, new Comparator<Demanda>() {
			@Override
			public int compare(Demanda dmd1, Demanda dmd2) {
				int iCmp = 0;
				if ((dmd1.getStatusInfo() != null) && (dmd2.getStatusInfo() != null)) {
					iCmp = dmd1.getStatusInfo().getDescricao().compareTo(dmd2.getStatusInfo().getDescricao());
				}
				if (iCmp == 0) {
					String area1 = (dmd1.getIdAreaDemanda() != null) ? dmd1.getArea().getDescricao() : "Não informada";
					String area2 = (dmd2.getIdAreaDemanda() != null) ? dmd2.getArea().getDescricao() : "Não informada";
					iCmp = area1.compareTo(area2);
				}
				if ((iCmp == 0) && (dmd1.getTipo() != null) && (dmd2.getTipo() != null)) {
					iCmp = dmd1.getTipo().getDescricao().compareTo(dmd2.getTipo().getDescricao());
				}
				return iCmp;
			}
		});
		
		// Keys grow one level per step: a demand with status S, area A and type T adds 1 to "S",
		// "S:A" and "S:A:T".
		Map<String, Integer> mapValues = new LinkedHashMap<>();
		demandasTipo = new ArrayList<>();
		for(Demanda dmd : demandas) {
			String statusItem = null;
			// Linear scan keeps `demandasStatus` free of duplicates, in order of first appearance
			// in the sorted list.
			for(String stat : demandasStatus) {
				if (stat.equals(dmd.getStatusInfo().getDescricao())) {
					statusItem = dmd.getStatusInfo().getDescricao();
					break;
				}
			}
			if (statusItem == null) {
				demandasStatus.add(dmd.getStatusInfo().getDescricao());
			}

			// Agrupando por status
			StringBuilder keyGrp = new StringBuilder();
			keyGrp.append(dmd.getStatusInfo().getDescricao());
			Integer count = mapValues.get(keyGrp.toString());
			if (count == null) {
				count = Integer.valueOf(0);
			}
			count = Integer.valueOf(count + 1);
			mapValues.put(keyGrp.toString(), count);
			
			// Agrupando por area
			if (dmd.getIdAreaDemanda() != null) {
				keyGrp.append(":").append(dmd.getArea().getDescricao());
			} else {
				keyGrp.append(":").append("Não informada");
				
			}
			count = mapValues.get(keyGrp.toString());
			if (count == null) {
				count = Integer.valueOf(0);
			}
			count = Integer.valueOf(count + 1);
			mapValues.put(keyGrp.toString(), count);

			// Agrupando por tipo
			keyGrp.append(":").append(dmd.getTipo().getDescricao());
			count = mapValues.get(keyGrp.toString());
			if (count == null) {
				count = Integer.valueOf(0);
			}
			count = Integer.valueOf(count + 1);
			mapValues.put(keyGrp.toString(), count);
		}
		
		// This re-sort does not affect `demandasTipo`, whose keys were already inserted in the
		// first order; it only sets the order for the road summary.
		Collections.sort(demandas, new Comparator<Demanda>() {
			@Override
			public int compare(Demanda dmd1, Demanda dmd2) {
				int iCmp = 0;
				if ((dmd1.getStatusInfo() != null) && (dmd2.getStatusInfo() != null)) {
					iCmp = dmd1.getStatusInfo().getDescricao().compareTo(dmd2.getStatusInfo().getDescricao());
				}
				if ((iCmp == 0)	&& (dmd1.getTipo() != null) && (dmd2.getTipo() != null)) {
					iCmp = dmd1.getTipo().getDescricao().compareTo(dmd2.getTipo().getDescricao());
				}
				if ((iCmp == 0) && (dmd1.getCidade() != null) && (dmd2.getCidade() != null)) {
					iCmp = dmd1.getCidade().getDescricao().compareTo(dmd2.getCidade().getDescricao());
				}
				if ((iCmp == 0) && (dmd1.getRodovia() != null) && (dmd2.getRodovia() != null)) {
					iCmp = dmd1.getRodovia().getDescricao().compareTo(dmd2.getRodovia().getDescricao());
				}
				return iCmp;
			}
		});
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
			// `nivel` is the key depth: 1 for a status total, 2 for status plus area, 3 for the
			// full status, area and type row.
			resumo.setNivel(tokens.length);
			resumo.setTotal(mapValues.get(key));
			demandasTipo.add(resumo);
		}

		demandasRodovia = new ArrayList<>();
		// The same map is reused, so it is cleared before the second count starts.
		mapValues.clear();
		for(Demanda dmd : demandas) {
			// Agrupando por status
			StringBuilder keyGrp = new StringBuilder();
			keyGrp.append(dmd.getStatusInfo().getDescricao());
			Integer count = mapValues.get(keyGrp.toString());
			if (count == null) {
				count = Integer.valueOf(0);
			}
			count = Integer.valueOf(count + 1);
			mapValues.put(keyGrp.toString(), count);

			// Agrupando por tipo
			keyGrp.append(":").append(dmd.getTipo().getDescricao());
			count = mapValues.get(keyGrp.toString());
			if (count == null) {
				count = Integer.valueOf(0);
			}
			count = Integer.valueOf(count + 1);
			mapValues.put(keyGrp.toString(), count);

			// Agrupando por Cidade
			keyGrp.append(":").append(dmd.getCidade().getDescricao());
			count = mapValues.get(keyGrp.toString());
			if (count == null) {
				count = Integer.valueOf(0);
			}
			count = Integer.valueOf(count + 1);
			mapValues.put(keyGrp.toString(), count);

			// Agrupando por Rodovia
			if (dmd.getRodovia() != null) {
				keyGrp.append(":").append(dmd.getRodovia().getDescricao());
				count = mapValues.get(keyGrp.toString());
				if (count == null) {
					count = Integer.valueOf(0);
				}
				count = Integer.valueOf(count + 1);
				mapValues.put(keyGrp.toString(), count);
			}
		}
		
		// `nivel` here ranges from 1 to 4: status, type, city, road.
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

	// ------------------------------------------------------------------------------------
	// Actions/Events
	// ------------------------------------------------------------------------------------
	public void initDemandas() {
		logger.debug("Init módulo demandas...");
		findResumoDemandas();
	}
	
}
