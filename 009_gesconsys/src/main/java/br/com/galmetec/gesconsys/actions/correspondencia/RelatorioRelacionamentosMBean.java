/*
 * Runs a correspondence search from a filter and groups the rows by one of three numbers: process,
 * document or protocol. initView must run first, because search reads the filter and the user's
 * company id that initView sets. search turns the filter selections into id lists and fetches the
 * first page of up to 1000 rows from the full-text service. It then sends the total count to a
 * client-side script, sorts the rows by the grouping key, and counts rows per key into grupos,
 * ordered by count descending. executeFiltroGrupo stores one chosen key, and
 * getCorrespondenciasFiltro returns only the rows whose key matches it.
 */
package br.com.galmetec.gesconsys.actions.correspondencia;

import br.com.galmetec.gesconsys.actions.core.BaseMBean;
import br.com.galmetec.gesconsys.actions.core.CoreMBean;
import br.com.galmetec.gesconsys.beans.core.KeyValue;
import br.com.galmetec.gesconsys.beans.correspondencia.Correspondencia;
import br.com.galmetec.gesconsys.beans.correspondencia.FiltroCorrespondenciaVO;
import br.com.galmetec.gesconsys.beans.geral.Entidade;
import br.com.galmetec.gesconsys.business.services.CadastroService;
import br.com.galmetec.gesconsys.business.services.CorrespondenciaService;
import br.com.galmetec.gesconsys.dto.geral.EntidadeDTO;
import br.com.galmetec.gesconsys.exceptions.BusinessException;

import jakarta.faces.view.ViewScoped;

import java.io.Serializable;
import java.time.LocalDate;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.primefaces.PrimeFaces;
import org.primefaces.model.SortMeta;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.stereotype.Component;

@Component("relatorioRelacionamentosMBean")
@ViewScoped
public class RelatorioRelacionamentosMBean extends BaseMBean implements Serializable {

	private static final long serialVersionUID = 4153108845903662109L;
	private Logger logger = LoggerFactory.getLogger(RelatorioRelacionamentosMBean.class);
	
	@Autowired
	private CadastroService cadastroService;
	
	@Autowired
	private CorrespondenciaService correspondenciaService;

	@Autowired
	private CoreMBean coreMBean;

	/**
	 * Created by initView; search both reads it and writes back to it, marking it filtered and
	 * replacing its entity selection.
	 */
	private FiltroCorrespondenciaVO filtro;
	
	private List<Correspondencia> correspondencias;
	
	/**
	 * Recognised values are "nroProcesso", "nroDocumento" and "nroProtocolo"; null counts as
	 * "nroProcesso". Any other value leaves the rows unsorted and gives every row a null key, so
	 * grupos ends up empty.
	 */
	private String agrupador;
	
	private Integer idEmpresa;
	
	private String classe;
	
	private Integer tipoData;
	
	private Integer tipoUsuario;
	
	private Correspondencia correspondencia;
	
	private List<EntidadeDTO> entidades;
	
	/**
	 * One KeyValue per distinct group key, with that key's row count as the value; each search
	 * rebuilds it.
	 */
	private List<KeyValue> grupos;
	
	/**
	 * While this is null, getCorrespondenciasFiltro returns null instead of a list.
	 */
	private String grupoSelecao;
	
	public FiltroCorrespondenciaVO getFiltro() {
		return filtro;
	}

	public void setFiltro(FiltroCorrespondenciaVO filtro) {
		this.filtro = filtro;
	}

	public String getAgrupador() {
		return agrupador;
	}

	public void setAgrupador(String agrupador) {
		this.agrupador = agrupador;
	}
	
	/**
	 * rowData is ignored; the SortMeta carries only the current agrupador as its field name.
	 */
	public SortMeta getFieldAgrupador(String rowData) {
        
		if (this.agrupador == null) {
			return null;
		}
		return SortMeta.builder()
			.field(this.agrupador)
			.build();
    }


	public List<Correspondencia> getCorrespondencias() {
		return correspondencias;
	}

	public Integer getIdEmpresa() {
		return idEmpresa;
	}

	public void setIdEmpresa(Integer idEmpresa) {
		this.idEmpresa = idEmpresa;
	}

	public String getClasse() {
		return classe;
	}

	public void setClasse(String classe) {
		this.classe = classe;
	}

	public Integer getTipoData() {
		return tipoData;
	}

	public void setTipoData(Integer tipoData) {
		this.tipoData = tipoData;
	}

	public Integer getTipoUsuario() {
		return tipoUsuario;
	}

	public void setTipoUsuario(Integer tipoUsuario) {
		this.tipoUsuario = tipoUsuario;
	}

	public Correspondencia getCorrespondencia() {
		return correspondencia;
	}

	public void setCorrespondencia(Correspondencia correspondencia) {
		this.correspondencia = correspondencia;
	}

	public List<EntidadeDTO> getEntidades() {
		return entidades;
	}

	public List<KeyValue> getGrupos() {
		return grupos;
	}

	public String getGrupoSelecao() {
		return grupoSelecao;
	}

	public void initView() {
		logger.debug("InitView...");
		
		try {
			// search falls back to this company id when the filter has no companies selected.
			this.idEmpresa = this.coreMBean.getEmpresaUser().getId().getIdEmpresa();
			this.filtro = new FiltroCorrespondenciaVO();
			// Grouping defaults to process number, matching the branch search uses when agrupador
			// is null.
			this.agrupador = "nroProcesso";
			this.grupos = new ArrayList<>();
			
			LocalDate data = LocalDate.now();
			// Start date is day 1 of the month three calendar months back; a day in the fifth
			// month gives day 1 of the second month, ending today.
			this.filtro.setDatInicial(data.minusMonths(3).with(TemporalAdjusters.firstDayOfMonth()));
			this.filtro.setDatFinal(data);
		} catch (BusinessException bizExc) {
			addErrorMessage(null, "Buscando", bizExc);
			logger.error("BizExc", bizExc);
		}
	}
	
	public void search() {
		logger.debug("search");

		// Only the first page is requested, so the reported total can exceed the number of rows
		// actually loaded.
		int offset = 0;
		int pageSize = 1000;
		String sortBy = null;
		
		logger.debug("loading.corresp.andamento => first:{}, pageSize:{}, sortBy:{}",offset,pageSize,sortBy);
		List<Integer> entidades = null;
		
		// A cleared filter resets the client counter to 0 first; the real total sent after the
		// query overwrites it.
		if (this.filtro.isCleared()) {
			PrimeFaces.current().executeScript("updateCountAndamento(" + 0 + ");");
		}

		if (!this.filtro.isFiltered()) {
			this.filtro.setFiltered(true);
		}
		
		// Uses the selected companies when there are any; otherwise the search covers only the
		// user's own company.
		List<Integer> listEmp = new ArrayList<Integer>();
		if (filtro.getSelectedEmp()!=null && !filtro.getSelectedEmp().isEmpty()) {
			for (Integer itemEmp : filtro.getSelectedEmp()) {
				listEmp.add(itemEmp);
			}
		} else {
			listEmp.add(this.idEmpresa.intValue());
		}
		
		List<Long> listPri = new ArrayList<Long>();
		if (filtro.getSelectedPrioridade()!=null && !filtro.getSelectedPrioridade().isEmpty()) {
			for (Long itemPri : filtro.getSelectedPrioridade()) {
				listPri.add(itemPri);
			}
		}
		
		List<Integer> listTipos = new ArrayList<Integer>();
		if (filtro.getSelectedTipos()!=null && !filtro.getSelectedTipos().isEmpty()) {
			for (Integer itemTipo : filtro.getSelectedTipos()) {
				listTipos.add(itemTipo);
			}
		}
		
		List<String> listStatus = new ArrayList<String>();
		if (filtro.getSelectedStatus()!=null && !filtro.getSelectedStatus().isEmpty()) {
			for (String itemStat : filtro.getSelectedStatus()) {
				listStatus.add(itemStat);
			}
		}
		
		// The entity key is parsed via toString, so it must be numeric text or Integer.valueOf
		// throws NumberFormatException.
		if (filtro.getLovEntidade() != null && filtro.getLovEntidade().getKey() != null) {
			entidades = List.of(Integer.valueOf(filtro.getLovEntidade().getKey().toString()));
		}
		
		List<Integer> statusAprova = null;
		
		List<Integer> statusCorresp = null;
		
		Integer idObra = null;

		// Reloads the entity by id so the filter's KeyValue shows its current id and name.
		if (entidades != null && !entidades.isEmpty()) {
			Entidade ent = this.cadastroService.getEntidadeById(entidades.get(0));
			this.filtro.setLovEntidade(new KeyValue(ent.getId(), ent.getNome()));
		}
		// Several criteria come from bean fields (classe, tipoData, tipoUsuario) rather than from
		// the filter, and the page window is fixed at offset 0, size 1000.
		Page<Correspondencia> correspPages = this.correspondenciaService.findCorrespondenciasFullText(listEmp,
				filtro.getDescricao(), filtro.getSelectedTipos(), classe, null, filtro.getProcesso(),
				filtro.getIdPleito(), statusCorresp, statusAprova, filtro.getDatInicial(), filtro.getDatFinal(),
				null, tipoData, filtro.getNroCartaIdCorresp(), filtro.getNomeUsuario(), null, null, null, entidades, true,
				idObra, filtro.getLicenca(), tipoUsuario, filtro.getItemContrato(),
				filtro.getNroDocumento(), filtro.getProtocolo(), filtro.getProtocoloInterno(),
				filtro.getIdTema(), filtro.getIdFornecedor(),
				offset, pageSize, null);

		Long total = correspPages.getTotalElements();

		PrimeFaces.current().executeScript("updateCountAndamento(" + total.toString() + ");");

		this.correspondencias = new ArrayList<Correspondencia>();
		correspondencias.addAll(correspPages.getContent());
	
		// In each comparator a null key sorts before a non-null one, since Boolean.compare(false,
		// true) is -1. Two null keys compare as equal (0), so their rows keep their order under
		// the stable sort.
		Comparator<Correspondencia> comparatorProcesso = new Comparator<Correspondencia>() {

					  @Override
					  public int compare(Correspondencia c1, Correspondencia c2) {
					    if (c1.getNroProcesso() == null || c2.getNroProcesso() == null) {
					      return Boolean.compare(c1.getNroProcesso() != null, c2.getNroProcesso() != null);
					    } else
						return c1.getNroProcesso().compareTo(c2.getNroProcesso());
					  }
					};
		
		Comparator<Correspondencia> comparatorProtocolo = new Comparator<Correspondencia>() {

						  @Override
						  public int compare(Correspondencia c1, Correspondencia c2) {
							if(c1.getNroProtocolo() == null || c2.getNroProtocolo() == null) {
							  return Boolean.compare(c1.getNroProtocolo() != null, c2.getNroProtocolo() != null);
							} else
					          return c1.getNroProtocolo().compareTo(c2.getNroProtocolo());
						  }
						};

		Comparator<Correspondencia> comparatorOficio = new Comparator<Correspondencia>() {

						  @Override
						  public int compare(Correspondencia c1, Correspondencia c2) {
							if(c1.getNroDocumento() == null || c2.getNroDocumento() == null) {
							  return Boolean.compare(c1.getNroDocumento() != null, c2.getNroDocumento() != null);
							} else
					          return c1.getNroDocumento().compareTo(c2.getNroDocumento());
						  }
						};
		
		// The sort has to use the same key as the grouping loop below, so that rows sharing a key
		// sit next to each other.
		if (this.agrupador != null && !this.agrupador.equals("nroProcesso")) {
			if (this.agrupador.equals("nroDocumento")) {
				Collections.sort(correspondencias, comparatorOficio);
			} else if (this.agrupador.equals("nroProtocolo")) {
				Collections.sort(correspondencias, comparatorProtocolo);
			}
		} else {
				Collections.sort(correspondencias, comparatorProcesso);
		}
						
		this.grupos = new ArrayList<>();
		
		String groupData = null;
		// Rows with a null key are skipped, so they belong to no group and are never counted.
		for (Correspondencia row : correspondencias) {
			groupData = null;
			if (this.agrupador != null && !this.agrupador.equals("nroProcesso")) {
				if (this.agrupador.equals("nroDocumento")) {
					groupData = row.getNroDocumento();
				} else if (this.agrupador.equals("nroProtocolo")) {
					groupData = row.getNroProtocolo();
				}
			} else {
				groupData = row.getNroProcesso();
			}
			
			if (groupData==null) {
				continue;
			}
			
			String siglaArea = "";
			if (row.getIdArea()!=null) {
				siglaArea = row.getArea().getSigla();
			}
			
			String funcResp = "";
			if (row.getIdEntidade()!=null) {
				funcResp = row.getEntidade().getNome();
			}
			
			KeyValue grupo = null;
			// Keys are matched case-insensitively, and the group keeps the spelling of the first
			// row seen. For example, keys "P1", "p1", "P2" give P1=2 and P2=1. The lookup is
			// linear, so the cost grows with rows times distinct groups.
			for (KeyValue grp : grupos) {
				if (groupData.equalsIgnoreCase(grp.getKey().toString())) {
					Integer qtde = Integer.valueOf(grp.getValue());
					qtde++;
					grp.setValue(qtde);
					grupo = grp;
					break;
				}
			}
			
			if (grupo == null) {
				grupos.add(new KeyValue(groupData,1));
			}
			
		}
		
        // Multiplying by -1 orders groups by count, largest first; if either value is null the
        // comparator returns -1.
        Collections.sort(grupos, new Comparator<KeyValue>() {
            @Override
            public int compare(KeyValue o1, KeyValue o2) {
            	if (o1.getValue()==null || o2.getValue()==null) {
            		return -1;
            	}
                return o1.getValue().compareTo(o2.getValue())*-1;
            }	
        });
		logger.debug("rows.size => {}",correspondencias.size());
	}
	
	
	/**
	 * Caches the matching entities in the entidades field and maps each one to an id/name pair. On
	 * BusinessException it adds an error message and returns null.
	 */
	public List<KeyValue> completeEntidade(String searchToken) {
		try {
			List<KeyValue> keys = new ArrayList<>();
			Integer idEmpresa = this.coreMBean.getEmpresaUser().getEmpresa().getId();
			this.entidades = this.cadastroService.findEntidadesByEmpresa(idEmpresa, searchToken);
			for (EntidadeDTO ent : this.entidades) {
				keys.add(new KeyValue(ent.getId(), ent.getNome()));
			}
			return keys;
		} catch (BusinessException bizExc) {
			addErrorMessage(null, "Erro buscando empresa", bizExc);
			logger.error("bizExc", bizExc);
		}
		return null;
	}
	
	/**
	 * Only records the key; the filtering itself happens in getCorrespondenciasFiltro.
	 */
	public void executeFiltroGrupo(String grupo) {
			this.grupoSelecao = grupo;
	}
	
	/**
	 * Recomputed on every call from the loaded rows, using the same key choice as search and the
	 * same case-insensitive match. With agrupador "nroProtocolo" and selection "x1", a row with
	 * protocol "X1" is kept, and a row with a null protocol is skipped.
	 */
	public List<Correspondencia> getCorrespondenciasFiltro() {
		if (this.correspondencias!=null && this.grupoSelecao!=null) {
			ArrayList<Correspondencia> filtered = new ArrayList<Correspondencia>();
			String groupData = null;
			for (Correspondencia row : this.correspondencias) {
				groupData = null;
				if (this.agrupador != null && !this.agrupador.equals("nroProcesso")) {
					if (this.agrupador.equals("nroDocumento")) {
						groupData = row.getNroDocumento();
					} else if (this.agrupador.equals("nroProtocolo")) {
						groupData = row.getNroProtocolo();
					}
				} else {
					groupData = row.getNroProcesso();
				}
				
				if (groupData==null) {
					continue;
				}
				
				if (groupData.equalsIgnoreCase(this.grupoSelecao)) {
					filtered.add(row);
				}
			}
			return filtered;
		}
		return null;
	}

}
