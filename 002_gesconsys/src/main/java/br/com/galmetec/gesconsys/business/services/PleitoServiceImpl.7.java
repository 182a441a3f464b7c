package br.com.galmetec.gesconsys.business.services;

import br.com.galmetec.gesconsys.beans.core.IndiceReajuste;
import br.com.galmetec.gesconsys.beans.geral.Empresa;
import br.com.galmetec.gesconsys.beans.per.EventoCronogramaPer;
import br.com.galmetec.gesconsys.beans.pleito.CaracteristicaCronograma;
import br.com.galmetec.gesconsys.beans.pleito.HistoricoPleito;
import br.com.galmetec.gesconsys.beans.pleito.Pleito;
import br.com.galmetec.gesconsys.beans.pleito.PleitoBridge;
import br.com.galmetec.gesconsys.beans.pleito.PleitoValorAprovado;
import br.com.galmetec.gesconsys.beans.pleito.RevisaoPleito;
import br.com.galmetec.gesconsys.beans.pleito.TipoPleito;
import br.com.galmetec.gesconsys.business.CoreService;
import br.com.galmetec.gesconsys.business.dao.per.EventoCronogramaPerDAO;
import br.com.galmetec.gesconsys.business.dao.pleito.CaracteristicaCronogramaDAO;
import br.com.galmetec.gesconsys.business.dao.pleito.PleitoDAO;
import br.com.galmetec.gesconsys.business.dao.pleito.PleitoRevisaoDAO;
import br.com.galmetec.gesconsys.business.dao.pleito.PleitoValorAprovadoDAO;
import br.com.galmetec.gesconsys.exceptions.BusinessException;
import br.com.galmetec.gesconsys.ged.business.GedService;
import br.com.galmetec.gesconsys.vo.relatorio.ReequilibrioContratualVO;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional(readOnly = true)
public class PleitoServiceImpl implements PleitoService {

    @Autowired
    private CoreService coreService;

    @Autowired
    private GedService gedService;

    @Autowired
    private PleitoDAO pleitoDAO;

    @Autowired
    private PleitoRevisaoDAO pleitoRevisaoDAO;

    @Autowired
    private PleitoValorAprovadoDAO pleitoValorAprovadoDAO;

    @Autowired
    private CaracteristicaCronogramaDAO caracteristicaCronogramaDAO;

    @Autowired
    private EventoCronogramaPerDAO eventoCronogramaPerDAO;

    /**
     * Builds, per company trade name, the contract rebalancing rows for the approval years ini to
     * fim. Both years are required, and ini may equal fim.
     */
    @Override
    public Map<String, List<ReequilibrioContratualVO>> findReequilibrioContratual(List<Integer> empresas,
            Integer anoAprovacaoIni, Integer anoAprovacaoFim, Boolean indicador, Integer anoPlp) {
        List<PleitoValorAprovado> valoresAprovados = null;
        Map<String, List<ReequilibrioContratualVO>> reequilibrios = new LinkedHashMap<>();

        // Scale 2. Comparisons against it use compareTo, so scale does not matter there.
        final BigDecimal CEM = new BigDecimal("100.00");
        final MathContext ctx = new MathContext(22, RoundingMode.HALF_UP);
        final String ENCERRADO = "Encerrado";
        final String ANDAMENTO = "Em Andamento";
        final String FLUXO_FCO = "FCO";
        final String FLUXO_FM1 = "FCM-1";
        final String FLUXO_FM2 = "FCM-2";
        final String FLUXO_FM3 = "FCM-3";
        final String FLUXO_FM4 = "FCM-4";
        final String FLUXO_FM5 = "FCM-5";
        final String FLUXO_FM6 = "FCM-6";

        if (anoAprovacaoIni == null) {
            throw new BusinessException("Ano de aprovação inicial não informado.");
        }

        if (anoAprovacaoFim == null) {
            throw new BusinessException("Ano de aprovação final não informado.");
        }

        if (anoAprovacaoIni.compareTo(anoAprovacaoFim) > 0) {
            throw new BusinessException("O ano final deve ser superior ou igual ao ano inicial.");
        }

        // Approvals from the final year keep their own year. Every earlier year in the range is
        // grouped under anoBase. With ini=10 and fim=13, years 10 to 12 accumulate into rows for
        // 12, and year 13 stays 13.
        final Integer anoBase = (anoAprovacaoFim - 1);
        final Integer anoFim = anoAprovacaoFim;

        // Sorts the caller's list in place, so companies are processed, and inserted into the
        // LinkedHashMap, in ascending id order. Null ids compare as equal to anything.
        Collections.sort(empresas, new Comparator<Integer>() {
            @Override
            public int compare(Integer o1, Integer o2) {
                if ((o1 != null) && (o2 != null)) {
                    return o1.compareTo(o2);
                }

                return 0;
            }
        });

        List<TipoPleito> tiposPleito = this.findTiposPleitos(null, true);
        // Indexes the types by id, so each approval and each remainder row is looked up without a
        // repeated search.
        Map<Integer, TipoPleito> mapTiposPleito = new HashMap<>();
        for (TipoPleito tipo : tiposPleito) {
            mapTiposPleito.put(tipo.getId(), tipo);
        }

        for (Integer idEmpresa : empresas) {
            Empresa empresa = coreService.getEmpresaById(idEmpresa);
            Map<String, BigDecimal> totOrcadoPleito = pleitoDAO.findSumValoresOrcados(idEmpresa);

            // Results are keyed by nomeFantasia, so companies with the same trade name share one
            // list.
            List<ReequilibrioContratualVO> reeqData = reequilibrios.get(empresa.getNomeFantasia());
            if (reeqData == null) {
                reeqData = new ArrayList<>();
            }

            IndiceReajuste idxIrt = empresa.getIndiceReajuste();
            IndiceReajuste idxPlp = new IndiceReajuste();

            valoresAprovados = pleitoValorAprovadoDAO.findValoresAprovadosEmpresa(idEmpresa,
                    anoAprovacaoIni, anoAprovacaoFim);
            for (PleitoValorAprovado valAprovado : valoresAprovados) {
                Pleito pleito = valAprovado.getPleito();

                List<Object[]> valoresPleito = pleitoDAO.findCaracteristicaInicioAtual(pleito.getId().getIdPleito(),
                        pleito.getId().getIdEmpresa(), pleito.getRevisaoAtual(), false);
                BigDecimal valorPleito = null;
                // Column 13 of each row is summed. valorPleito stays null when every value is
                // null, and then the pleito base is left unchanged.
                for (Object[] item : valoresPleito) {
                    if (item[13] != null) {
                        if (valorPleito == null) {
                            valorPleito = BigDecimal.ZERO;
                        }

                        valorPleito = valorPleito.add((BigDecimal) item[13]);
                    }
                }

                // retira tipos diferentes de I(Investimento) e C(careamento)
                // retira pleitos sem tipo especificado ou do tipo (ZERO)
                // retira pleitos com indicação de resumo 0
                if ((valAprovado.getId().getTipoCaracteristica().equals('I')
                        || valAprovado.getId().getTipoCaracteristica().equals('C'))
                        && (valAprovado.getPleito().getIdTipoPleito() != null)
                        && (!valAprovado.getPleito().getIdTipoPleito().equals(0))) {
                    TipoPleito tipoPleito = mapTiposPleito.get(valAprovado.getPleito().getIdTipoPleito());
                    // A type that is missing from the map, or marked with indResumo 0, excludes
                    // the approval.
                    if(tipoPleito == null || tipoPleito.getIndResumo().equals(0)) {
                        continue;
                    }

                    // Keys have the form "idPleito:tipoCaracteristica", such as "7:I". They must
                    // match the keys returned by findSumValoresOrcados and the split at line 307.
                    BigDecimal totalOrcado = totOrcadoPleito.get(String.format("%d:%s", pleito.getId().getIdPleito(),
                            valAprovado.getId().getTipoCaracteristica()));

                    // se ano do aprovado é igual ao ano final do filtro passado..
                    // então têm prioridade e ficará no cálculo do ano mais ecente, caso contrário vai para o ano base.
                    Integer anoCalc = anoBase;
                    if (valAprovado.getId().getAnoConcessao().equals(anoFim)) {
                        anoCalc = anoFim;
                    }

                    // extrai os fluxo de caixa
                    // FCO (Ordinário)
                    // FCM-1 (Extraordinário 1)
                    // FCM-2 (Extraordinário 2)
                    String tipoFcxa = null;
                    // A code outside OG and M1 to M6 leaves tipoFcxa null.
                    if (valAprovado.getId().getTipoFluxoCaixa().equals("OG")) {
                        tipoFcxa = FLUXO_FCO;
                    } else if (valAprovado.getId().getTipoFluxoCaixa().equals("M1")) {
                        tipoFcxa = FLUXO_FM1;
                    } else if (valAprovado.getId().getTipoFluxoCaixa().equals("M2")) {
                        tipoFcxa = FLUXO_FM2;
                    } else if (valAprovado.getId().getTipoFluxoCaixa().equals("M3")) {
                        tipoFcxa = FLUXO_FM3;
                    } else if (valAprovado.getId().getTipoFluxoCaixa().equals("M4")) {
                        tipoFcxa = FLUXO_FM4;
                    } else if (valAprovado.getId().getTipoFluxoCaixa().equals("M5")) {
                        tipoFcxa = FLUXO_FM5;
                    } else if (valAprovado.getId().getTipoFluxoCaixa().equals("M6")) {
                        tipoFcxa = FLUXO_FM6;
                    }

                    // compara se já existe o registro do pleito
                    ReequilibrioContratualVO reequilibrio = null;
                    // A row is identified by year bucket, pleito, cash flow and characteristic
                    // type. Several approvals with the same four values add into one row instead
                    // of creating new ones.
                    for (ReequilibrioContratualVO reeqCalc : reeqData) {
                        if (reeqCalc.getAnoAprovado().equals(anoCalc)
                                && reeqCalc.getIdPleito().equals(valAprovado.getId().getIdPleito())
                                && reeqCalc.getFluxoCaixa().equals(tipoFcxa) && reeqCalc.getTipoCaracteristica()
                                        .equals(valAprovado.getId().getTipoCaracteristica().toString())) {
                            reequilibrio = reeqCalc;
                            break;
                        }
                    }

                    // reequilíbrio (VO) não existe então cria
                    if (reequilibrio == null) {
                        reequilibrio = new ReequilibrioContratualVO();
                        reequilibrio.setAnoAprovado(anoCalc);
                        reequilibrio.setIdEmpresa(empresa.getId());
                        reequilibrio.setNomeEmpresa(empresa.getRazaoSocial());
                        reequilibrio.setIdPleito(valAprovado.getId().getIdPleito());
                        // Zero-pads ids below 10: sigla "ABC" with id 5 gives "ABC 05", and 123
                        // gives "ABC 123". This string is the grouping key used when the
                        // percentages are added up.
                        reequilibrio.setNroPleito(String.format("%s %02d", empresa.getSigla(),
                                valAprovado.getId().getIdPleito()));
                        reequilibrio.setNroItemPer(valAprovado.getPleito().getItemPER());
                        reequilibrio.setTipoPleito(tipoPleito.getDescricao());
                        reequilibrio.setDescricaoPleito(valAprovado.getPleito().getDescricao());
                        reequilibrio.setTipoCaracteristica(valAprovado.getId().getTipoCaracteristica().toString());
                        reequilibrio.setFluxoCaixa(tipoFcxa);
                        reequilibrio.setValPleitoBase(BigDecimal.ZERO);
                        reequilibrio.setValAprovadoBase(BigDecimal.ZERO);
                        reequilibrio.setIndiceReajuste(empresa.getIndiceReajuste());
                        reequilibrio.setValVplAprovadoBase(BigDecimal.ZERO);
                        reequilibrio.setValVplAprovadoAtual(BigDecimal.ZERO);

                        reeqData.add(reequilibrio);
                        // The company's list enters the result map only here, so only once at
                        // least one approval passes the filters. Rows added later in the second
                        // pass, and the final check on containsKey, depend on this registration.
                        reequilibrios.put(empresa.getNomeFantasia(), reeqData);
                    }

                    // reajuste anual
                    reequilibrio.setIndiceReajuste(empresa.getIndiceReajuste());

                    // acumulando valores
                    if (valorPleito != null) {
                        reequilibrio.setValPleitoBase(reequilibrio.getValPleitoBase().add(valorPleito));
                    }
                    reequilibrio
                            .setValAprovadoBase(reequilibrio.getValAprovadoBase().add(valAprovado.getValorAprovado()));
                    if (valAprovado.getValorVpl() != null) {
                        reequilibrio.setValVplAprovadoBase(
                                reequilibrio.getValVplAprovadoBase().add(valAprovado.getValorVpl()));
                    }

                    // Valores atuais só preenche quando existe o IRT na empresa
                    // acumula no valor atual o reajuste
                    if ((idxIrt != null) && (idxIrt.getIndiceIrt() != null) && (valAprovado != null)) {
                        if (reequilibrio.getValAprovadoAtual() == null) {
                            reequilibrio.setValAprovadoAtual(BigDecimal.ZERO);
                        }

                        if (reequilibrio.getValVplAprovadoAtual() == null) {
                            reequilibrio.setValVplAprovadoAtual(BigDecimal.ZERO);
                        }

                        // Current values are recomputed from the accumulated base on every
                        // approval, not added to. After the last approval they equal the total
                        // base times the index.
                        if (indicador && (idxPlp != null)) {
                            reequilibrio.setValAprovadoAtual(
                                    reequilibrio.getValAprovadoBase().multiply(idxPlp.getIndiceIrt()));
                            reequilibrio.setValPleitoAtual(
                                    reequilibrio.getValAprovadoBase().multiply(idxPlp.getIndiceIrt()));
                            reequilibrio.setValVplAprovadoAtual(
                                    reequilibrio.getValVplAprovadoBase().multiply(idxPlp.getIndiceIrt()));
                        } else {
                            reequilibrio.setValAprovadoAtual(
                                    reequilibrio.getValAprovadoBase().multiply(idxIrt.getIndiceIrt()));
                            reequilibrio.setValPleitoAtual(
                                    reequilibrio.getValAprovadoBase().multiply(idxIrt.getIndiceIrt()));
                            reequilibrio.setValVplAprovadoAtual(
                                    reequilibrio.getValVplAprovadoBase().multiply(idxIrt.getIndiceIrt()));
                        }
                    }

                    // When several approvals add into the same row, the last non-null TIR wins.
                    if (valAprovado.getValorTIR() != null) {
                        reequilibrio.setValTir(valAprovado.getValorTIR());
                    }

                    // calcula os percentuais sobre o total do orçado
                    if ((totalOrcado != null) && (totalOrcado.compareTo(BigDecimal.ZERO) > 0)) {
                        // perAprovado is the accumulated approved value over the budgeted total,
                        // with scale 4 and HALF_EVEN. Approved 250 over budgeted 1000 gives
                        // 25.0000, and perPendente 75.0000. Pendente is taken before clamping, so
                        // 120 gives aprovado 100 and pendente -20, which is then clamped to 0.
                        reequilibrio.setPerAprovado(
                                reequilibrio.getValAprovadoBase().multiply(CEM).divide(totalOrcado, 4, RoundingMode.HALF_EVEN));
                        reequilibrio.setPerPendente(CEM.subtract(reequilibrio.getPerAprovado()));

                        // trata para não ficar menor que ZERO ou maior que 100
                        if (reequilibrio.getPerAprovado().compareTo(CEM) > 0) {
                            reequilibrio.setPerAprovado(CEM);
                        } else if (reequilibrio.getPerAprovado().compareTo(BigDecimal.ZERO) < 0) {
                            reequilibrio.setPerAprovado(BigDecimal.ZERO);
                        }

                        if (reequilibrio.getPerPendente().compareTo(CEM) > 0) {
                            reequilibrio.setPerPendente(CEM);
                        } else if (reequilibrio.getPerPendente().compareTo(BigDecimal.ZERO) < 0) {
                            reequilibrio.setPerPendente(BigDecimal.ZERO);
                        }
                    } else {
                        // With no positive budget both percentages are zero, so the status below
                        // is always Em Andamento.
                        reequilibrio.setPerAprovado(BigDecimal.ZERO);
                        reequilibrio.setPerPendente(BigDecimal.ZERO);
                    }

                    // compareTo ignores scale, so 100.0000 counts as 100. Rows clamped down from
                    // above 100 also become Encerrado.
                    if (reequilibrio.getPerAprovado().compareTo(CEM) == 0) {
                        reequilibrio.setStatusPleito(ENCERRADO);
                    } else {
                        reequilibrio.setStatusPleito(ANDAMENTO);
                    }

                }
            }

            // recalcula verificar se não faltou algo que não apareceu..
            Map<String, BigDecimal> sumAprovadoPleitos = pleitoValorAprovadoDAO.findSumValoresAprovados(idEmpresa);
            List<Pleito> pleitos = this.findPleitos(idEmpresa, null);

            for (String keyOrcado : totOrcadoPleito.keySet()) {
                BigDecimal totalOrcado = totOrcadoPleito.get(keyOrcado);
                BigDecimal totalAprovado = sumAprovadoPleitos.get(keyOrcado);
                // rawData[0] must parse as an integer, and rawData[1] is the characteristic type.
                String[] rawData = keyOrcado.split(":");

                // sem orçado e com aprovado negativo, o orçado passa a ser zero
                if (((totalOrcado == null) || (totalOrcado.compareTo(BigDecimal.ZERO) == 0))
                        && ((totalAprovado != null) && (totalAprovado.compareTo(BigDecimal.ZERO) < 0))) {
                    totalOrcado = BigDecimal.ZERO;
                }

                if (totalOrcado != null) {
                    if (totalAprovado == null) {
                        totalAprovado = BigDecimal.ZERO;
                    }

                    // compareTo ignores scale, so 100.0 and 100.00 count as equal and produce no
                    // row.
                    if (totalOrcado.compareTo(totalAprovado) != 0) {
                        BigDecimal calculado = totalOrcado;
                        if (totalAprovado != null) {
                            calculado = totalOrcado.subtract(totalAprovado);
                        }

                        ReequilibrioContratualVO reequilibrio = new ReequilibrioContratualVO();
                        reequilibrio.setAnoAprovado(9999); // superior ao ano final
                        reequilibrio.setIdEmpresa(empresa.getId());
                        reequilibrio.setNomeEmpresa(empresa.getRazaoSocial());
                        reequilibrio.setStatusPleito(ANDAMENTO);
                        reequilibrio.setIndiceReajuste(idxIrt);
                        reequilibrio.setIdPleito(Integer.parseInt(rawData[0]));
                        reequilibrio.setTipoCaracteristica(rawData[1]);
                        reequilibrio.setNroPleito(String.format("%s %02d", empresa.getSigla(),
                                reequilibrio.getIdPleito()));
                        // There is no break, so if several pleitos share the id, the last match
                        // supplies the description and item.
                        for (Pleito pleitoDB : pleitos) {
                            if (pleitoDB.getId().getIdPleito().equals(reequilibrio.getIdPleito())) {
                                reequilibrio.setDescricaoPleito(pleitoDB.getDescricao());
                                reequilibrio.setNroItemPer(pleitoDB.getItemPER());

                                // complementa tipo pleito
                                if (mapTiposPleito.containsKey(pleitoDB.getIdTipoPleito())) {
                                    reequilibrio
                                            .setTipoPleito(mapTiposPleito.get(pleitoDB.getIdTipoPleito()).getDescricao());
                                }
                            }
                        }

                        reequilibrio.setValPleitoBase(calculado);
                        if (indicador && (idxPlp != null)) {
                            reequilibrio.setValPleitoAtual(calculado.multiply(idxPlp.getIndiceIrt()));
                        } else {
                            reequilibrio.setValPleitoAtual(calculado.multiply(idxIrt.getIndiceIrt()));
                        }

                        // calcula os percentuais sobre o total do orçado
                        if ((totalOrcado != null) && totalOrcado.compareTo(BigDecimal.ZERO) > 0
                                && (totalAprovado != null)) {
                            // totalAprovado / totalOrcado => ctx = Contexto com quantidade de digitos e como deve
                            // arredonadar.(calcula em percentual)
                            reequilibrio.setPerAprovado(totalAprovado.divide(totalOrcado, ctx).multiply(CEM, ctx));
                            reequilibrio.setPerPendente(CEM.subtract(reequilibrio.getPerAprovado()));

                            // trata para não ficar menor que ZERO ou maior que 100
                            if (reequilibrio.getPerAprovado().compareTo(CEM) > 0) {
                                reequilibrio.setPerAprovado(CEM);
                            } else if (reequilibrio.getPerAprovado().compareTo(BigDecimal.ZERO) < 0) {
                                reequilibrio.setPerAprovado(BigDecimal.ZERO);
                            }

                            if (reequilibrio.getPerPendente().compareTo(CEM) > 0) {
                                reequilibrio.setPerPendente(CEM);
                            } else if (reequilibrio.getPerPendente().compareTo(BigDecimal.ZERO) < 0) {
                                reequilibrio.setPerPendente(BigDecimal.ZERO);
                            }
                        } else {
                            reequilibrio.setPerAprovado(BigDecimal.ZERO);
                            reequilibrio.setPerPendente(BigDecimal.ZERO);
                        }

                        // buscando somente tipos Investimento e Carregamento
                        if ((reequilibrio.getTipoCaracteristica().equals("I")
                                || reequilibrio.getTipoCaracteristica().equals("C"))) {
                            reeqData.add(reequilibrio);
                        }
                    }
                }
            }

            // Orders by pleito and then characteristic type. Collections.sort is stable, so ties
            // keep their insertion order of year and cash flow.
            Collections.sort(reeqData, new Comparator<ReequilibrioContratualVO>() {
                @Override
                public int compare(ReequilibrioContratualVO o1, ReequilibrioContratualVO o2) {
                    if ((o1 != null) && (o2 != null)) {
                        int cmp = o1.getIdPleito().compareTo(o2.getIdPleito());
                        if (cmp == 0) {
                            cmp = o1.getTipoCaracteristica().compareTo(o2.getTipoCaracteristica());
                        }

                        return cmp;
                    }
                    return 0;
                }
            });

            // tentar melhor esta comparação..
            if (reequilibrios.containsKey(empresa.getNomeFantasia())) {
                // soma os percentuais aprovados do mesmo pleito e mantém os que não atingiram 100%
                reeqData = new ArrayList<>();
                List<ReequilibrioContratualVO> reeqInfo = new ArrayList<>();

                for (int idx = 0; idx < reeqData.size(); idx++) {
                    BigDecimal totAprovado = reeqData.get(idx).getPerAprovado();

                    for (int j = 0; j < reeqData.size(); j++) {
                        if ((j == idx) || (!reeqData.get(j).getNroPleito().equals(reeqData.get(idx).getNroPleito()))) {
                            continue;
                        }

                        totAprovado = totAprovado.add(reeqData.get(j).getPerAprovado());
                    }

                    if (totAprovado.setScale(2, RoundingMode.HALF_UP).compareTo(CEM) < 0) {
                        reeqInfo.add(reeqData.get(idx));
                    }
                }

                // Kept rows are appended after the rows already in the company's list.
                reequilibrios.get(empresa.getNomeFantasia()).addAll(reeqInfo);
            }
        }

        return reequilibrios;
    }

    @Override
    public PleitoBridge getPleitoBridge(Integer idPleito, Integer idEmpresa) {
        if (idEmpresa == null) {
            throw new BusinessException("Identificador da empresa não informado.");
        }

        if (idPleito == null) {
            throw new BusinessException("Identificador do pleito não informado.");
        }

        return pleitoDAO.getBridgeById(idPleito, idEmpresa);
    }

    @Override
    public List<CaracteristicaCronograma> findCronograma(Integer idEmpresa, Integer idPleito,
            Integer seqCaracteristica, Integer nroRevisao) {
        if (idEmpresa == null) {
            throw new BusinessException("Identificador da empresa não informado.");
        }

        if (idPleito == null) {
            throw new BusinessException("Identificador do pleito não informado.");
        }

        return caracteristicaCronogramaDAO.findCronograma(idPleito, idEmpresa, seqCaracteristica, nroRevisao);
    }

    @Override
    @Transactional
    public void updateCronograma(List<CaracteristicaCronograma> cronogramas, Integer idUsuario)
            throws BusinessException {
        if (idUsuario == null) {
            throw new BusinessException("Usuário não informado para atualizar esta característica.");
        }

        if (cronogramas == null) {
            throw new BusinessException("Estrutura dos cronomas não informado.");
        }

        // All saves run in this method's single read-write transaction. An empty list does
        // nothing.
        for (CaracteristicaCronograma crono : cronogramas) {
            caracteristicaCronogramaDAO.saveCronograma(crono, idUsuario);
        }
    }

    @Override
    public RevisaoPleito getRevisao(Integer idPleito, Integer idEmpresa, Integer nroRevisao) {
        if (idEmpresa == null) {
            throw new BusinessException("Identificador da empresa não informado.");
        }

        if (idPleito == null) {
            throw new BusinessException("Identificador do pleito não informado.");
        }

        if (nroRevisao == null) {
            throw new BusinessException("Número da revisão não informado.");
        }

        return pleitoRevisaoDAO.getRevisaoById(idPleito, idEmpresa, nroRevisao);
    }

    @Override
    @Transactional
    public Boolean removeAnexoHistorico(HistoricoPleito historico, Integer idUsuario) {
        if (historico == null) {
            throw new BusinessException("É necessário selecionar um histórico para esta operação.");
        }

        // The attachment is removed only when the history references one. The history is updated
        // either way.
        if (historico.getIdAnexo() != null) {
            gedService.removeAnexo(historico.getId().getIdEmpresa(), historico.getIdAnexo());
        }

        // The timestamp is set before the update so that it is persisted with it.
        historico.setDatHorAlteracao(new Date(System.currentTimeMillis()));
        this.updateInfoUploadHistorico(historico, idUsuario);

        // Always true, so failures can only surface as exceptions.
        return true;
    }

    @Override
    public EventoCronogramaPer getEventoCronogramaById(Integer idEvento) {
        if (idEvento == null) {
            throw new BusinessException("Identificador do evento não informado.");
        }

        return eventoCronogramaPerDAO.getById(idEvento);
    }

}
