/*
 * Builds report rows for one company from DAO queries and other services. It covers approved
 * bridge values scaled by a readjustment index, yearly schedules per characteristic, per-revision
 * schedules grouped by contract structure item with parent roll-ups, events per year, and an
 * inexecution assessment with running totals. Each method groups raw rows into value objects by a
 * linear search over the list built so far, then adds amounts into per-year slots indexed by year
 * number. Every public method returns null when the company id is null, and no mutable state is
 * kept between calls beyond the injected collaborators.
 */
package br.com.galmetec.gesconsys.business.services;

import br.com.galmetec.gesconsys.beans.core.IndiceReajuste;
import br.com.galmetec.gesconsys.beans.core.TipoRefCode;
import br.com.galmetec.gesconsys.beans.geral.Empresa;
import br.com.galmetec.gesconsys.beans.geral.EstruturaPer;
import br.com.galmetec.gesconsys.beans.geral.RevisaoTarifaria;
import br.com.galmetec.gesconsys.beans.geral.TipoFluxoCaixa;
import br.com.galmetec.gesconsys.beans.per.ApuracaoInexecucaoVO;
import br.com.galmetec.gesconsys.beans.per.CronogramaPerAnoVO;
import br.com.galmetec.gesconsys.beans.per.CronogramaPerEventoVO;
import br.com.galmetec.gesconsys.beans.per.CronogramaPerRevisaoComparator;
import br.com.galmetec.gesconsys.beans.per.CronogramaPerRevisaoVO;
import br.com.galmetec.gesconsys.beans.per.EventoCronogramaPer;
import br.com.galmetec.gesconsys.beans.per.TipoEventoPer;
import br.com.galmetec.gesconsys.beans.pleito.CaracteristicaCronograma;
import br.com.galmetec.gesconsys.beans.pleito.CaracteristicaPleito;
import br.com.galmetec.gesconsys.beans.pleito.PleitoBridgeVO;
import br.com.galmetec.gesconsys.business.CoreService;
import br.com.galmetec.gesconsys.business.dao.pleito.CaracteristicaCronogramaDAO;
import br.com.galmetec.gesconsys.business.dao.pleito.PleitoDAO;
import br.com.galmetec.gesconsys.exceptions.BusinessException;
import br.com.galmetec.gesconsys.vo.relatorio.CronogramaPerVO;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The class-level read-only transaction applies to every public method called through the Spring
 * proxy, so the reports run without write locks and never flush changes.
 */
@Service
@Transactional(readOnly = true)
public class RelatorioServiceImpl implements RelatorioService {

	/**
	 * Used only for debug traces of the per-revision query size, parent summing and schedule years
	 * that have no slot.
	 */
	private Logger logger = LoggerFactory.getLogger(RelatorioServiceImpl.class);

	@Autowired
	private CoreService coreService;

	@Autowired
	private CadastroService cadastroService;

	@Autowired
	private PleitoService pleitoService;

	@Autowired
	private PleitoDAO pleitoDAO;
	@Autowired
	private CaracteristicaCronogramaDAO caracteristicaCronogramaDAO;

	/**
	 * Fills the IRT value of each bridge row that has an approved bridge value but no IRT value
	 * yet. The value is the row's difference times an index. With indicadorPLP set and a positive
	 * anoPlp, it uses the index for that year, otherwise the company's own index. indicadorPLP is
	 * unboxed here, so it must not be null.
	 */
	@Override
	public List<PleitoBridgeVO> findRelatorioBridge(Integer idEmpresa, Boolean indicadorPLP, Integer anoPlp) {
		if (idEmpresa == null)
			return null;
        List<PleitoBridgeVO> bridges = pleitoDAO.findBridge(idEmpresa);

		Empresa empresa = this.coreService.getEmpresaById(idEmpresa);
		IndiceReajuste infoDataBase = empresa.getIndiceReajuste();
		// with no index in the PLP year, the PLP rows get no IRT value
		IndiceReajuste infoDataBaseValPlp = this.coreService.getIndiceReajusteByAno(idEmpresa, anoPlp);
		for (PleitoBridgeVO itemBridge : bridges) {
			// The first clause is implied by the second, so the effective test is a non-null
			// approved bridge value with a null IRT value, which leaves already computed rows
			// untouched.
			if ((itemBridge.getValAprovadoBridge() != null || itemBridge.getValAprovadoAtual() != null)
					&& (itemBridge.getValAprovadoBridge() != null && itemBridge.getValAprovadoBridgeIRT() == null)) {
                // Example: a difference of 1000 with an index of 1.05 yields an IRT value of 1050;
                // a null difference leaves the row without an IRT value.
                BigDecimal diferenca = itemBridge.getValDiferencaBridge();
                if (diferenca != null) {
					if (indicadorPLP && anoPlp != null && anoPlp > 0) {
						if (infoDataBaseValPlp != null)
							itemBridge.setValAprovadoBridgeIRT(diferenca.multiply(infoDataBaseValPlp.getIndiceIrt()));
					}
					else
						itemBridge.setValAprovadoBridgeIRT(diferenca.multiply(infoDataBase.getIndiceIrt()));
                }
			}
		}
        return bridges;
    }

	/**
	 * Turns flat query rows into one schedule object per company, claim, characteristic sequence
	 * and related revision, with one value per concession year. nroFicha is matched against the
	 * claim id column, so it narrows the result to one claim.
	 */
	@Override
	public List<CronogramaPerVO> findRelatorioCronograma(Integer idEmpresa, String desPesquisa, Boolean revisaoOrcada,
			Integer nroFicha, Integer indPleitoAprovado, List<Character> lstTipoCarac, List<Character> lstStatusExec) {
		if (idEmpresa == null)
			return null;

		Empresa empresa = this.coreService.getEmpresaById(idEmpresa);
		List<CronogramaPerVO> cronogramas = new ArrayList<>();
		// Column layout of each row: 0 company, 1 claim, 2 characteristic sequence, 3 description,
		// 4 claim description, 5 location, 6 contract item, 7 depreciation, 8 revision, 9 year, 10
		// value, 11 type, 12 status.
		List<Object[]> rawData = caracteristicaCronogramaDAO.findCronogramas(idEmpresa, desPesquisa, revisaoOrcada, lstTipoCarac, lstStatusExec);
		for (Object[] data : rawData) {
			if (nroFicha != null && !nroFicha.equals((Integer)data[1]))
				continue;

			Integer idEmpPleito = (Integer)data[0];
			Integer idPleito = (Integer)data[1];
			Integer seqCaracteristica = (Integer)data[2];
			Integer revisao = (Integer)data[8];

			// Linear search for an existing group with the same four-part key; rows for the same
			// key but other years land in the same object.
			CronogramaPerVO cronograma = null;
			for (CronogramaPerVO itemLoop : cronogramas) {
				if (itemLoop.getIdEmpresa().equals(idEmpPleito) && itemLoop.getIdPleito().equals(idPleito) && itemLoop.getSeqCaracteristica().equals(seqCaracteristica)
						 && itemLoop.getNroRevisaoRelacionada().equals(revisao)) {
					cronograma = itemLoop;
					break;
				}
			}
			if (cronograma == null) {
				cronograma = new CronogramaPerVO(empresa.getAnosConcessao());
	            cronograma.setIdEmpresa((Integer)data[0]);
	            cronograma.setIdPleito((Integer)data[1]);
	            cronograma.setSeqCaracteristica((Integer)data[2]);
	            if (data[3] != null)
	            	cronograma.setDescricao(data[3].toString());
	            if (data[4] != null)
	            	cronograma.setDescricaoPleito(data[4].toString());
	            if (data[5] != null)
	            	cronograma.setLocalizacao(data[5].toString());
	            if (data[6] != null) {
	            	cronograma.setItemAbertoPer(data[6].toString());
					// The principal item is the text before the first dot, e.g. "3.2.1" gives "3";
					// an item with no dot is its own principal.
					String[] perData = data[6].toString().split("\\.");
					if (perData != null && perData.length > 0)
						cronograma.setItemPrincipalPer(perData[0]);
				}
	            cronograma.setDepreciacao((Integer)data[7]);
	            cronograma.setNroRevisaoRelacionada((Integer)data[8]);
	            cronograma.setTipoCaracteristica((Character)data[11]);
	            cronograma.setStatusCaracteristica((Character)data[12]);
	            cronogramas.add(cronograma);
			}
	        // Null values are skipped in the total, so the total is the sum of non-null yearly
	        // values seen for the group.
	        if (data[10] != null)
	        	cronograma.setTotalValoresAnos(cronograma.getTotalValoresAnos().add((BigDecimal)data[10]));
			Integer anoCronograma = ((Integer)data[9]).intValue();
			// The year column is used directly as the list index, and the slot is replaced rather
			// than summed, unlike the total above which adds every row.
			cronograma.getValoresAno().set(anoCronograma, (BigDecimal)data[10]);
		}
		return cronogramas;
	}

	/**
	 * Builds per-revision schedule rows grouped by contract structure item, rolls values up to
	 * parent items, sums totals into ancestors and finally trims rows deeper than the requested
	 * level. idRevisaoTarifaria is compared with each revision id, so it must be non-null whenever
	 * the company has revisions besides the original.
	 */
	@Override
	public List<CronogramaPerRevisaoVO> findRelatorioPerRevisao(Integer idEmpresa, String desPesquisa, Integer idPleito,
			Integer idRevisaoTarifaria, String itemPer, Integer nivel, List<Character> tiposCaracteristica) {
		if (idEmpresa == null)
			return null;

		List<CronogramaPerRevisaoVO> cronograma = new ArrayList<>();
		Empresa empresa = this.coreService.getEmpresaById(idEmpresa);
		// The original PER revision id is a per-company reference value; without it origins cannot
		// be labelled, so the report refuses to run.
		Integer idPerOriginal = (Integer) coreService.getRefValueByName(idEmpresa, TipoRefCode.PER_ORIGINAL);
		if (idPerOriginal == null || idPerOriginal.equals(0)) {
			throw new BusinessException("PER Original não definido para a empresa.");
		}

		// Revision set passed to the query: the original first, then each other revision up to and
		// including the selected one, skipping the original to avoid a duplicate.
		List<Integer> revisoes = new ArrayList<Integer>();
		revisoes.add(idPerOriginal);
		List<RevisaoTarifaria> revisoesTarifas = this.cadastroService.findRevisoesTarifarias(idEmpresa, null, true);
		for (RevisaoTarifaria revisao : revisoesTarifas) {
			if (!revisao.getId().getIdRevisao().equals(idPerOriginal) && revisao.getId().getIdRevisao().compareTo(idRevisaoTarifaria) <= 0)
				revisoes.add(revisao.getId().getIdRevisao());
		}

		// Two indexes over the same structures, by item text and by id, plus a count of children
		// per parent id used below to reject characteristics that point at a parent item.
		Map<String, EstruturaPer> estruturasItemPer = new HashMap<>();
		Map<Integer, EstruturaPer> estruturasIdPer = new HashMap<>();
		Map<Integer, Integer> estrutPaiCount = new HashMap<>();
		List<EstruturaPer> estruturas = this.cadastroService.findEstruturasPer(idEmpresa, null, null);
		for (EstruturaPer estrutura : estruturas) {
			estruturasItemPer.put(estrutura.getItemPer(), estrutura);
			estruturasIdPer.put(estrutura.getId().getIdEstrutura(), estrutura);
			if (estrutura.getIdEstruturaPerPai() != null) { // Contar os pais utilizados no apontamento
				Integer countPai = estrutPaiCount.get(estrutura.getIdEstruturaPerPai());
				if (countPai == null)
					countPai = 0;
				estrutPaiCount.put(estrutura.getIdEstruturaPerPai(), ++countPai);
			}
		}

		Map<Integer, TipoFluxoCaixa> tiposFluxo = new HashMap<>();
		for (TipoFluxoCaixa tipoFluxo : this.pleitoService.findTiposFluxosCaixa(null)) {
			tiposFluxo.put(tipoFluxo.getId(), tipoFluxo);
		}

		List<CaracteristicaCronograma> cronogramasRevisao = caracteristicaCronogramaDAO.findCronogramaPerRevisao(idPleito, idEmpresa, revisoes, itemPer, tiposCaracteristica);
		logger.debug("cronogramaRevisao.size()={}", cronogramasRevisao.size());
		// agregarPai and idItemPer are reassigned for every matching row before use; they live
		// outside the loop only for scope.
		Boolean agregarPai = false;
		Integer idItemPer = null;
		// Example: a filter of "3" becomes "3.", so "3.1" matches the prefix test while "31.2"
		// does not.
		if (itemPer != null && itemPer.length() == 1) //BUG: Ao selecionar apenas um dígito não considerar como prefixo filtro os TODOS que iniciarem com estes
			itemPer += ".";
		for (CaracteristicaCronograma caractCrono : cronogramasRevisao) {
			CaracteristicaPleito caract = caractCrono.getCaracteristica();
			// Characteristics without a linked contract item are ignored, as are items missing
			// from the structure map or failing the prefix filter.
			if (caract != null && caract.getBase().getIdItemPer() != null) {
				EstruturaPer estrutura = estruturasIdPer.get(caract.getBase().getIdItemPer());
				if (estrutura != null && (estrutura == null || (itemPer == null || estrutura.getItemPer().startsWith(itemPer.trim())))) {
					// A referenced item that has children aborts the whole report, so
					// characteristics must point at leaf items.
					Integer countPai = estrutPaiCount.get(caract.getBase().getIdItemPer());
					if (countPai != null && countPai > 0) {
						throw new BusinessException(String.format("Pleito %d, Rev. %d, Característica '%s':" +
								"Item do contrato pai '%s' não pode ser utilizado, utilize seus filhos como referência.",
								caract.getId().getIdPleito(), caractCrono.getRevisao().getIdRevisaoTarifaria(),
								caract.getBase().getDescricao(), estrutura.getItemPer()));
					}
					idItemPer = estrutura.getId().getIdEstrutura();
					// Items whose schedule flag is off are reported under their parent. Such rows
					// are kept only for the selected revision and only when the parent exists.
					agregarPai = !estrutura.isCronogramaPerFlag();
					if (agregarPai) {
						idItemPer = estrutura.getIdEstruturaPerPai();
						estrutura = estruturasIdPer.get(idItemPer);
						if (estrutura == null || !caractCrono.getRevisao().getIdRevisaoTarifaria().equals(idRevisaoTarifaria)) {
							continue;
						}
					}
					if (idItemPer == null)
						continue;

					TipoFluxoCaixa fluxoCxa = null;
					// A flow type id unknown to the flow type map drops the row, while a null flow
					// type is accepted.
					if (caract.getIdTipoFluxoCaixa() != null) {
						fluxoCxa = tiposFluxo.get(caract.getIdTipoFluxoCaixa());
						if (fluxoCxa == null)
							continue;
					}

					// Grouping key: company, reported item id, flow description when the row has a
					// flow type, and revision. A group without a revision, i.e. a
					// parent-aggregated one, matches rows of any revision.
					CronogramaPerRevisaoVO itemCrono = null;
					for (CronogramaPerRevisaoVO itemLoop : cronograma) {
						if (itemLoop.getIdEmpresa().equals(caractCrono.getId().getIdEmpresa())
								&& itemLoop.getIdItemPer().equals(idItemPer)
								&& (fluxoCxa == null || (itemLoop.getFluxoCaixa() != null && itemLoop.getFluxoCaixa().equals(fluxoCxa.getDescricao())))
								&& (itemLoop.getIdRevisao() == null || (itemLoop.getIdRevisao() != null && itemLoop.getIdRevisao().equals(caractCrono.getRevisao().getIdRevisaoTarifaria())))) {
							itemCrono = itemLoop;
							break;
						}
					}

					if (itemCrono == null) {
			            itemCrono = new CronogramaPerRevisaoVO(empresa.getAnosConcessao(), agregarPai);
			            itemCrono.setIdEmpresa(caractCrono.getId().getIdEmpresa());
			            itemCrono.setIdPleito(caractCrono.getId().getIdPleito());
			            itemCrono.setIdItemPer(idItemPer);
			            itemCrono.setItemSearch(estrutura.getItemPer());
			            itemCrono.setEstruturaPer(estrutura);
			            itemCrono.setTipoCaracteristica(caract.getBase().getTipo().toString());

						// Aggregated groups carry no revision id or origin. That absence is what
						// the summary passes below use to tell them apart.
						if (agregarPai) {
							itemCrono.setItemAberto(estrutura.getItemPer());
							itemCrono.setDescricaoPleito(caract.getPleito().getDescricao());
							itemCrono.setDescricao(estrutura.getDescricao());
						}
						else {
							itemCrono.setIdRevisao(caractCrono.getRevisao().getIdRevisaoTarifaria());
							// Origin is "PER" for the original revision, otherwise the revision
							// number with an ordinal mark, e.g. revision 2 gives "2ª REV.".
							if (caractCrono.getRevisao().getIdRevisaoTarifaria().equals(idPerOriginal)) {
				            	itemCrono.setItemAberto(estrutura.getItemPer());
				            	itemCrono.setOrigem("PER");
				            	itemCrono.setDescricaoPleito(caract.getPleito().getDescricao());
				            	itemCrono.setDescricao(caract.getBase().getDescricao());
							}
							else
								itemCrono.setOrigem(String.format("%dª REV.", caractCrono.getRevisao().getIdRevisaoTarifaria()));
						}
			            // Level is the count of dot-separated parts, e.g. "1.2.3" gives 3.
			            if (itemCrono.getItemSearch() != null) {
			            	String[] perData = itemCrono.getItemSearch().split("\\.");
			            	itemCrono.setNivel(perData.length);
			            	if (perData != null && perData.length > 0)
			            		itemCrono.setItemPrincipal(perData[0]);
			            }

			            Integer idTipoFluxo = caractCrono.getCaracteristica().getIdTipoFluxoCaixa();
			            if (idTipoFluxo != null && tiposFluxo.containsKey(idTipoFluxo)) {
			            	itemCrono.setFluxoCaixa(tiposFluxo.get(idTipoFluxo).getDescricao());
			            	itemCrono.setIdTipoFluxoCaixa(idTipoFluxo);
			            }
			            // The total starts at zero and grows per row below, while VPL and TIR come
			            // from the first characteristic that created the group.
			            itemCrono.setValor(BigDecimal.ZERO);
			            itemCrono.setValorVpl(caract.getValVpl());
			            itemCrono.setValorTir(caract.getValTir());
			            cronograma.add(itemCrono);
					}
					// The year from the row id indexes the slot list. A slot's null value starts
					// at zero before adding, and a null row value leaves both slot and total
					// unchanged.
					CronogramaPerAnoVO anoVO = itemCrono.getValoresAno().get(caractCrono.getId().getAno());
					if (anoVO.getValor() == null)
						anoVO.setValor(BigDecimal.ZERO);
					if (caractCrono.getValor() != null) {
						anoVO.setValor(anoVO.getValor().add(caractCrono.getValor()));
						itemCrono.setValor(itemCrono.getValor().add(caractCrono.getValor()));
					}
				}
			}
		}
		// Second pass over the groups. Each aggregated group, or each group from the selected
		// revision with an origin, pushes its yearly values into every ancestor item. Missing
		// ancestor rows are created along the way and collected in cronoTmp.
		List<CronogramaPerRevisaoVO> cronoTmp = new ArrayList<>();
		for (CronogramaPerRevisaoVO itemLoop : cronograma) {
			cronoTmp.add(itemLoop);
			if (estruturasItemPer.containsKey(itemLoop.getItemSearch()) &&
				(itemLoop.isAgregado() || (itemLoop.getOrigem() != null && itemLoop.getIdRevisao().equals(idRevisaoTarifaria)))) {
				Integer idItemPai = estruturasItemPer.get(itemLoop.getItemSearch()).getIdEstruturaPerPai();
				// Finds the structure of the current parent id. After handling it, idItemPai moves
				// one level up and idxEstr is reset to -1 so the scan restarts at index 0. The
				// walk ends when no structure matches, as with a null parent id.
				for (int idxEstr = 0; idxEstr < estruturas.size(); idxEstr++) {
					EstruturaPer estrutura = estruturas.get(idxEstr);
					if (estrutura.getId().getIdEstrutura().equals(idItemPai)) {
						CronogramaPerRevisaoVO itemCrono = null;
						// The first group in cronoTmp for the ancestor item receives the values,
						// whatever its revision.
						for (CronogramaPerRevisaoVO itemSearch : cronoTmp) {
							if (itemSearch.getIdItemPer().equals(estrutura.getId().getIdEstrutura())) {
								itemCrono = itemSearch;
								break;
							}
						}
						if (itemCrono != null) {
							// Years run from 0 to anosConcessao inclusive, so each year list must
							// hold anosConcessao + 1 slots.
							for (int idxAno = 0; idxAno <= empresa.getAnosConcessao(); idxAno++) {
								CronogramaPerAnoVO anoVO = itemLoop.getValoresAno().get(idxAno);
								CronogramaPerAnoVO anoCrono = itemCrono.getValoresAno().get(idxAno);
								if (anoVO != null && anoVO.getValor() != null) {
									if (anoCrono != null && anoCrono.getValor() != null)
										anoCrono.setValor(anoCrono.getValor().add(anoVO.getValor()));
									else {
										itemCrono.getValoresAno().set(idxAno, new CronogramaPerAnoVO(idxAno, idxAno, anoVO.getValor()));
									}
								}
							}
						}
						else {
				            // A newly created ancestor row has no revision and no origin, so the
				            // second summary pass below treats it as an aggregate and propagates
				            // its total upward.
				            itemCrono = new CronogramaPerRevisaoVO(empresa.getAnosConcessao(), null);
				            itemCrono.setIdEmpresa(empresa.getId());
				            itemCrono.setIdItemPer(estrutura.getId().getIdEstrutura());
			            	itemCrono.setItemAberto(estrutura.getItemPer());
			            	itemCrono.setItemSearch(estrutura.getItemPer());
			            	itemCrono.setDescricao(estrutura.getDescricao());
				            itemCrono.setEstruturaPer(estrutura);
				            itemCrono.setValor(BigDecimal.ZERO);
				            itemCrono.setValorVpl(BigDecimal.ZERO);
				            itemCrono.setNivel(estrutura.getItemPer().split("\\.").length);
							for (int idxAno = 0; idxAno <= empresa.getAnosConcessao(); idxAno++) {
								CronogramaPerAnoVO anoVO = itemLoop.getValoresAno().get(idxAno);
								CronogramaPerAnoVO anoCrono = itemCrono.getValoresAno().get(idxAno);
								if (anoVO != null && anoVO.getValor() != null) {
									if (anoCrono != null && anoCrono.getValor() != null)
										itemCrono.getValoresAno().get(idxAno).setValor(anoCrono.getValor().add(anoVO.getValor()));
									else {
										itemCrono.getValoresAno().set(idxAno, new CronogramaPerAnoVO(idxAno, idxAno, anoVO.getValor()));
									}
								}
							}
				            cronoTmp.add(itemCrono);
						}
						idItemPai = estrutura.getIdEstruturaPerPai();
						idxEstr = -1;
					}
				}
			}
		}
		// The collected rows, including created ancestors, replace the list contents and are
		// ordered by the comparator before totals are summed.
		cronograma.clear();
		cronograma.addAll(cronoTmp);
		Collections.sort(cronograma, new CronogramaPerRevisaoComparator());
		// First summary pass: each row of the selected revision adds its total and VPL to its
		// immediate parent only. This runs before the recursive pass, so parent totals already
		// hold these sums when that pass reads them.
		for (CronogramaPerRevisaoVO itemLoop : cronograma) {
			if (itemLoop.getIdRevisao() != null && itemLoop.getIdRevisao().equals(idRevisaoTarifaria) && itemLoop.getEstruturaPer() != null) {
				summaryItemPer(cronograma, itemLoop.getValor(), itemLoop.getValorVpl(), itemLoop.getEstruturaPer().getIdEstruturaPerPai(), false);
			}
		}
		// Second pass: rows without revision or origin (aggregated groups and created ancestors)
		// add their totals to every ancestor up the chain.
		for (CronogramaPerRevisaoVO itemLoop : cronograma) {
			if (itemLoop.getIdRevisao() == null && itemLoop.getEstruturaPer() != null && itemLoop.getOrigem() == null) {
				summaryItemPer(cronograma, itemLoop.getValor(), itemLoop.getValorVpl(), itemLoop.getEstruturaPer().getIdEstruturaPerPai(), true);
			}
		}

		// The level cut comes after all summing, so kept parents still include the values of
		// removed deeper rows. Example: nivel 2 keeps "1" and "1.2" but drops "1.2.3".
		if (nivel != null && nivel.compareTo(0) > 0) {
			Iterator<CronogramaPerRevisaoVO> iterator = cronograma.iterator();
			while (iterator.hasNext()) {
				CronogramaPerRevisaoVO itemCrono = iterator.next();
				if (itemCrono.getNivel().compareTo(nivel) > 0) {
					iterator.remove();
				}
			}
		}
		return cronograma;
	}
	
	/**
	 * Groups schedule events per company, revision and event type, summing values per event year
	 * and into a total. Only events whose contract item exists in the structure and matches the
	 * prefix filter count.
	 */
	@Override
	public List<CronogramaPerEventoVO> findRelatorioPerEventos(Integer idEmpresa, Integer nroFicha,
			Integer idRevisaoTarifaria, String itemPer, Integer idTipoFluxoCaixa, Integer idTipoEvento,
			Boolean restrictRevisao) {
		if (idEmpresa == null)
			return null;
		
		List<EventoCronogramaPer> eventosCronograma = this.pleitoService.findEventosCronograma(idEmpresa, idRevisaoTarifaria, idTipoFluxoCaixa, idTipoEvento, restrictRevisao);
		Empresa empresa = this.coreService.getEmpresaById(idEmpresa);
		
		List<Integer> revisoes = new ArrayList<Integer>();
		List<RevisaoTarifaria> revisoesTarifas = this.cadastroService.findRevisoesTarifarias(idEmpresa, null, true);
		for (RevisaoTarifaria revisao : revisoesTarifas) {
			if (idRevisaoTarifaria != null && revisao.getId().getIdRevisao().compareTo(idRevisaoTarifaria) <= 0)
				revisoes.add(revisao.getId().getIdRevisao());
		}

		Map<String, EstruturaPer> estruturasItemPer = new HashMap<>();
		Map<Integer, EstruturaPer> estruturasIdPer = new HashMap<>();
		List<EstruturaPer> estruturas = this.cadastroService.findEstruturasPer(idEmpresa, null, null);
		for (EstruturaPer estrutura : estruturas) {
			estruturasItemPer.put(estrutura.getItemPer(), estrutura);
			estruturasIdPer.put(estrutura.getId().getIdEstrutura(), estrutura);
		}
		
		List<CronogramaPerEventoVO> eventos = new ArrayList<>();
		if (itemPer != null && itemPer.length() == 1) //BUG: Ao selecionar apenas um dígito não considerar como prefixo filtro os TODOS que iniciarem com estes
			itemPer += ".";
		// Null entries in the event list are skipped.
		for (EventoCronogramaPer evtCrono : eventosCronograma) {
			if (evtCrono == null)
				continue;
			
			CronogramaPerEventoVO itemEvento = null;
			// The group is looked up before the item filter, so an event failing the filter
			// neither creates nor updates a group.
			for (CronogramaPerEventoVO itemLoop : eventos) {
				if (itemLoop.getIdEmpresa().equals(evtCrono.getIdEmpresa()) && itemLoop.getIdRevisao().equals(evtCrono.getIdRevisao())
						&& itemLoop.getIdTipoEvento().equals(evtCrono.getIdTipoEvento())) {
					itemEvento = itemLoop;
					break;
				}
			}
			EstruturaPer estrutura = estruturasItemPer.get(evtCrono.getItemPer());
			if (estrutura != null && (estrutura == null || (itemPer == null || estrutura.getItemPer().startsWith(itemPer.trim())))) {
				if (itemEvento == null) {
					itemEvento = new CronogramaPerEventoVO(empresa.getAnosConcessao());
					itemEvento.setIdEmpresa(evtCrono.getIdEmpresa());
					itemEvento.setIdRevisao(evtCrono.getIdRevisao());
					itemEvento.setIdTipoEvento(evtCrono.getIdTipoEvento());
					// The item, description and mandatory flag come from the first event that
					// creates the group.
					itemEvento.setItemPer(evtCrono.getItemPer());
		            itemEvento.setDescricao(evtCrono.getTipoEvento().getDescricao());
		            itemEvento.setItemPerObrigatorio(estrutura.isObrigatorioFlag());
		            itemEvento.setEstruturaPer(estrutura);
		            itemEvento.setTotalValoresAnos(BigDecimal.ZERO);
		            eventos.add(itemEvento);
				}
				// The yearly slot is updated only when the event year fits the slot list, yet the
				// total adds every non-null value. Example: with 31 slots, an event in year 35
				// counts in the total but in no year.
				if (itemEvento.getValoresAno().size() > evtCrono.getAnoEvento().intValue() && evtCrono.getValor() != null) {
					CronogramaPerAnoVO anoEvt = itemEvento.getValoresAno().get(evtCrono.getAnoEvento());
					anoEvt.setValor(anoEvt.getValor() == null ? evtCrono.getValor() : anoEvt.getValor().add(evtCrono.getValor()));
				}
	        	if (evtCrono.getValor() != null)
	        		itemEvento.setTotalValoresAnos(itemEvento.getTotalValoresAnos().add(evtCrono.getValor()));
			}
		}
		return eventos;
	}

	/**
	 * Adds a value and VPL into the first row whose structure id equals idEstruturaPai, starting
	 * null fields at zero. With recursion on, it repeats for that row's own parent until no parent
	 * or no matching row is left. valor must be non-null since it is added directly. Callers pass
	 * the literal true, which autoboxes to Boolean.TRUE, so the identity test holds.
	 */
	private void summaryItemPer(List<CronogramaPerRevisaoVO> cronograma, BigDecimal valor, BigDecimal valorVpl, Integer idEstruturaPai, Boolean recursion) {
		if (idEstruturaPai == null)
			return;
		for (CronogramaPerRevisaoVO itemPai : cronograma) {
			if (itemPai.getEstruturaPer() != null && itemPai.getEstruturaPer().getId().getIdEstrutura().equals(idEstruturaPai)) {
				logger.debug("Somando item {}, idEstrPai: {}", itemPai.getEstruturaPer().getItemPer(), idEstruturaPai);
				if (itemPai.getValor() == null)
					itemPai.setValor(BigDecimal.ZERO);
				itemPai.setValor(itemPai.getValor().add(valor));
				if (valorVpl != null) {
					if (itemPai.getValorVpl() == null)
						itemPai.setValorVpl(BigDecimal.ZERO);
					itemPai.setValorVpl(itemPai.getValorVpl().add(valorVpl));
				}
				if (recursion != null && recursion == Boolean.TRUE && itemPai.getEstruturaPer().getIdEstruturaPerPai() != null)
					summaryItemPer(cronograma, valor, valorVpl, itemPai.getEstruturaPer().getIdEstruturaPerPai(), recursion);
				break;
			}
		}
	}

	/**
	 * Builds one row for the original PER schedule, one per event type, and a total row. Values
	 * are kept in slots whose count derives from the number of revisions, and running totals are
	 * then applied to odd slots from index 3 on. idRevisaoTarifaria must be non-null since every
	 * revision id is compared with it.
	 */
	@Override
	public List<ApuracaoInexecucaoVO> findRelatorioApuracaoInexecucao(Integer idEmpresa, Integer idRevisaoTarifaria,
			String itemPer, Integer idPleito, Boolean restrictRevisao, List<Character> tiposCaracteristica) {
		if (idEmpresa == null)
			return null;
		
		List<EventoCronogramaPer> eventosCronograma = this.pleitoService.findEventosCronograma(idEmpresa, idRevisaoTarifaria, null, null, true);
		List<Integer> revisoes = new ArrayList<Integer>();
		List<RevisaoTarifaria> revisoesTarifas = this.cadastroService.findRevisoesTarifarias(idEmpresa, null, true);
		for (RevisaoTarifaria revisao : revisoesTarifas) {
			if (revisao.getId().getIdRevisao().compareTo(idRevisaoTarifaria) <= 0)
				revisoes.add(revisao.getId().getIdRevisao());
		}

		Map<String, EstruturaPer> estruturasItemPer = new HashMap<>();
		Map<Integer, EstruturaPer> estruturasIdPer = new HashMap<>();
		List<EstruturaPer> estruturas = this.cadastroService.findEstruturasPer(idEmpresa, null, null);
		for (EstruturaPer estrutura : estruturas) {
			estruturasItemPer.put(estrutura.getItemPer(), estrutura);
			estruturasIdPer.put(estrutura.getId().getIdEstrutura(), estrutura);
		}

		List<ApuracaoInexecucaoVO> apuracoes = new ArrayList<>();
		// Example: 4 revisions give 4 * 2 - 1 = 7 slots (indexes 0 to 6). All revisions returned
		// count here, not only those up to the selected one.
		Integer anosRevisoes = revisoesTarifas.size() * 2 - 1;
		ApuracaoInexecucaoVO itemEvento = new ApuracaoInexecucaoVO(anosRevisoes);
		itemEvento.setIdEmpresa(idEmpresa);
		itemEvento.setDescricao("PER ORIGINAL");

		List<CaracteristicaCronograma> cronograma = this.caracteristicaCronogramaDAO.findCronogramaPerRevisao(idPleito, idEmpresa, revisoes, itemPer, tiposCaracteristica);
        for (CaracteristicaCronograma caract : cronograma) {
        	if (caract.getValor() == null)
        		continue;
			EstruturaPer estrutura = estruturasIdPer.get(caract.getCaracteristica().getBase().getIdItemPer());
			if (estrutura != null && (estrutura == null || (itemPer == null || estrutura.getItemPer().startsWith(itemPer.trim())))) {
				// Schedule years index the slots directly; a year without a slot is only logged
				// and its value dropped.
				CronogramaPerAnoVO anoVO = itemEvento.getValorAno(caract.getId().getAno());
				if (anoVO == null)
					logger.debug("Pleito: {}, Caract.: {}, Ano: {}, nulo.", caract.getId().getIdPleito(), caract.getCaracteristica().getBase().getDescricao(), caract.getId().getAno());
				else if (anoVO.getValor() == null)
					anoVO.setValor(caract.getValor());
				else
					anoVO.setValor(anoVO.getValor().add(caract.getValor()));
        	}
		}
		apuracoes.add(itemEvento);
		// The PER ORIGINAL row has no event type id, so the lookup below never matches it and
		// events only reach the per-type rows.
		for (TipoEventoPer tipoEvento : this.pleitoService.findTiposEventosPer(null)) {
			itemEvento = new ApuracaoInexecucaoVO(anosRevisoes);
			itemEvento.setIdEmpresa(idEmpresa);
			itemEvento.setIdTipoEvento(tipoEvento.getId());
			itemEvento.setDescricao(tipoEvento.getDescricao());
			apuracoes.add(itemEvento);
		}
		// Events whose type has no row, or whose item is missing or filtered out, are ignored. An
		// empty itemPer here disables the filter.
		for (EventoCronogramaPer evtCrono : eventosCronograma) {
			if (evtCrono == null)
				continue;

			itemEvento = null;
			for (ApuracaoInexecucaoVO itemLoop : apuracoes) {
				if (itemLoop.getIdEmpresa().equals(evtCrono.getIdEmpresa())
						&& itemLoop.getIdTipoEvento() != null && itemLoop.getIdTipoEvento().equals(evtCrono.getIdTipoEvento())) {
					itemEvento = itemLoop;
					break;
				}
			}
			EstruturaPer estrutura = estruturasItemPer.get(evtCrono.getItemPer());
			if (estrutura != null && (estrutura == null || itemPer == null || itemPer.isEmpty() ||
					(estrutura.getItemPer().startsWith(itemPer.trim())))) {
				if (itemEvento != null) {
					CronogramaPerAnoVO anoVO = itemEvento.getValorAno(evtCrono.getAnoEvento());
					if (anoVO != null) {
			            if (anoVO.getValor() == null)
			            	anoVO.setValor(BigDecimal.ZERO);
			        	// Event values are added without a null check, so each matching event is
			        	// expected to carry a value.
			        	anoVO.setValor(anoVO.getValor().add(evtCrono.getValor()));
					}
				}
			}
		}
		
		// The total row sums raw slot values of every row before the running totals below are
		// applied. The cumulative step therefore does not feed into it, although it does receive
		// its own running totals afterwards.
		itemEvento = new ApuracaoInexecucaoVO(anosRevisoes);
		itemEvento.setIdEmpresa(idEmpresa);
		itemEvento.setDescricao("PER (ATUALIZADO)");
		for (ApuracaoInexecucaoVO apuracao : apuracoes) {
			for (int idxAno = 0; idxAno < apuracao.getValoresAno().size(); idxAno++) {
				CronogramaPerAnoVO anoVO = apuracao.getValorAno(idxAno);
				if (anoVO != null && anoVO.getValor() != null) {
					CronogramaPerAnoVO evtAnoVO = itemEvento.getValorAno(idxAno);
					if (evtAnoVO.getValor() == null)
						evtAnoVO.setValor(BigDecimal.ZERO);
					evtAnoVO.setValor(evtAnoVO.getValor().add(anoVO.getValor()));
				}
			}
		}
		apuracoes.add(itemEvento);
		
		// Runs over every row including the total. The running sum already contains the current
		// slot, so at odd index 3 with slot values 10, 20, 30 and 40, the sum is 100 and slot 3
		// becomes 140.
		for (ApuracaoInexecucaoVO apuracao : apuracoes) {
			BigDecimal acumulado = BigDecimal.ZERO;
			for (int idxAno = 0; idxAno < apuracao.getValoresAno().size(); idxAno++) {
				CronogramaPerAnoVO anoVO = apuracao.getValorAno(idxAno);
				if (anoVO != null && anoVO.getValor() != null)
					acumulado = acumulado.add(anoVO.getValor());
				if (idxAno >= 2 && idxAno % 2 != 0) {
					if (anoVO.getValor() == null)
						anoVO.setValor(acumulado);
					else
						anoVO.setValor(anoVO.getValor().add(acumulado));
				}
			}
		}

		return apuracoes;
	}
	
}
