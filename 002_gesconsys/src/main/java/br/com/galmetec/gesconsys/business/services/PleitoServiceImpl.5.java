package br.com.galmetec.gesconsys.business.services;

import br.com.galmetec.gesconsys.beans.pleito.CaracteristicaCronograma;
import br.com.galmetec.gesconsys.beans.pleito.CaracteristicaPleito;
import br.com.galmetec.gesconsys.beans.pleito.CaracteristicaPleitoBase;
import br.com.galmetec.gesconsys.beans.pleito.GrupoResumoVO;
import br.com.galmetec.gesconsys.beans.pleito.ResumoGeralPleitoVO;
import br.com.galmetec.gesconsys.beans.pleito.ResumoGeralVO;
import br.com.galmetec.gesconsys.beans.pleito.TipoCaracteristicaPleito;
import br.com.galmetec.gesconsys.beans.pleito.TipoPleito;
import br.com.galmetec.gesconsys.beans.pleito.TipoStatusCaracteristicaPleito;
import br.com.galmetec.gesconsys.beans.pleito.TipoStatusExecucao;
import br.com.galmetec.gesconsys.beans.seguranca.TipoEventoAuditoria;
import br.com.galmetec.gesconsys.business.dao.pleito.CaracteristicaCronogramaDAO;
import br.com.galmetec.gesconsys.business.dao.pleito.PleitoDAO;
import br.com.galmetec.gesconsys.exceptions.BusinessException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional(readOnly = true)
public class PleitoServiceImpl implements PleitoService {

    /**
     * Divisor used when divisaoScala asks for values in thousands.
     */
    private static final BigDecimal HUM_MIL = new BigDecimal("1000");

    @Autowired
    private SegurancaService segurancaService;

    @Autowired
    private PleitoDAO pleitoDAO;

    @Autowired
    private CaracteristicaCronogramaDAO caracteristicaCronogramaDAO;

    /* (non-Javadoc)
     * @see br.com.galmetec.gesconsys.business.services.PleitoService#findResumoGeralPleito(java.lang.Integer, java.lang.Boolean)
     */
    @Override
    public ResumoGeralPleitoVO findResumoGeralPleito(Integer idEmpresa, Boolean divisaoScala) {
        // Builds the general summary for a company: groups by pleito type and by execution status,
        // each split into operating cost and investment, plus overall totals.
        ResumoGeralPleitoVO resumo = new ResumoGeralPleitoVO();

        List<Object[]> data = pleitoDAO.findResumoGeral(idEmpresa);

        List<GrupoResumoVO> grupoVO = new ArrayList<GrupoResumoVO>();

        // With no rows, the summary still has every header and detail row, all at zero.
        if (data != null && !data.isEmpty()) {

            String tipoPleito = "";
            String tipoCaracteristica = "";
            String statusCaracteristica = "";
            GrupoResumoVO itemGrupo = null;

            for (Object[] rawData : data) {
                // Rows are grouped by comparing each row with the previous one only. The DAO must
                // return rows sorted so that rows with the same pleito type, characteristic type
                // and status are next to each other. Otherwise one key is split into several
                // groups.
                if (!rawData[1].toString().equals(tipoPleito)
                        || !rawData[2].toString().equals(tipoCaracteristica)
                        || !rawData[3].toString().equals(statusCaracteristica)) {
                    tipoPleito = rawData[1].toString();
                    tipoCaracteristica = rawData[2].toString();
                    statusCaracteristica = rawData[3].toString();
                    itemGrupo = new GrupoResumoVO();
                    itemGrupo.setTipoPleito(tipoPleito);
                    itemGrupo.setTipoCaracteristica(tipoCaracteristica);
                    itemGrupo.setStatusCaracteristica(statusCaracteristica);
                    grupoVO.add(itemGrupo);
                }

                // A row marked "A" supplies the approved value from column 5, and any other marker
                // supplies the budgeted value from column 6. Each group holds one of each, so a
                // second row of the same kind in a group replaces the earlier value instead of
                // adding to it.
                if (rawData[0].equals("A")) {
                    itemGrupo.setValAprovado((BigDecimal) rawData[5]);
                } else {
                    itemGrupo.setValOrcado((BigDecimal) rawData[6]);
                }
            }
        }

        // Inicializa os agrupadores de tipo de pleito
        Map<String, ResumoGeralVO> grupoTipo = new LinkedHashMap<String, ResumoGeralVO>();
        // Inicializa os agrupadores de status de execução
        Map<Character, ResumoGeralVO> grupoStatus = new LinkedHashMap<Character, ResumoGeralVO>();

        List<TipoPleito> tipos = findTiposPleitos(null, true);
        ResumoGeralVO itemResumo = null;
        for (TipoPleito itemTipo : tipos) {
            // Types with indResumo 0 get no header and no detail rows, so their data rows are
            // ignored later.
            if (itemTipo.getIndResumo() == 0) {
                continue;
            }

            itemResumo = new ResumoGeralVO();
            itemResumo.setAgrupador(true);
            itemResumo.setTipoResumo(itemTipo.getDescricao());
            itemResumo.setValPerOriginal(BigDecimal.ZERO);
            itemResumo.setValPleitoPendente(BigDecimal.ZERO);
            itemResumo.setValPleitoAprovado(BigDecimal.ZERO);
            itemResumo.setValPleitoAtualPendente(BigDecimal.ZERO);
            itemResumo.setValPerAtual(BigDecimal.ZERO);
            // Each kept type gets a header row plus two detail rows, one for operating cost and
            // one for investment. All values start at zero so the later add() calls never meet
            // null.
            grupoTipo.put(itemTipo.getDescricao(), itemResumo);

            itemResumo = new ResumoGeralVO();
            itemResumo.setAgrupador(false);
            itemResumo.setGrupo(itemTipo.getDescricao());
            itemResumo.setTipoResumo(TipoCaracteristicaPleito.CUSTO_OPERACIONAL.getReferencia());
            itemResumo.setValPerOriginal(BigDecimal.ZERO);
            itemResumo.setValPleitoPendente(BigDecimal.ZERO);
            itemResumo.setValPleitoAprovado(BigDecimal.ZERO);
            itemResumo.setValPleitoAtualPendente(BigDecimal.ZERO);
            itemResumo.setValPerAtual(BigDecimal.ZERO);
            resumo.getItensTipo().add(itemResumo);

            itemResumo = new ResumoGeralVO();
            itemResumo.setAgrupador(false);
            itemResumo.setGrupo(itemTipo.getDescricao());
            itemResumo.setTipoResumo(TipoCaracteristicaPleito.INVESTIMENTO.getReferencia());
            itemResumo.setValPerOriginal(BigDecimal.ZERO);
            itemResumo.setValPleitoPendente(BigDecimal.ZERO);
            itemResumo.setValPleitoAprovado(BigDecimal.ZERO);
            itemResumo.setValPleitoAtualPendente(BigDecimal.ZERO);
            itemResumo.setValPerAtual(BigDecimal.ZERO);
            resumo.getItensTipo().add(itemResumo);

        }

        // One header and two detail rows are made per execution status. Enum declaration order
        // fixes the order of the status section.
        for (TipoStatusExecucao tipoStatus : TipoStatusExecucao.values()) {

            itemResumo = new ResumoGeralVO();
            itemResumo.setAgrupador(true);
            itemResumo.setTipoResumo(TipoStatusExecucao.getFullDescription(tipoStatus.getCode()));
            itemResumo.setValPerOriginal(BigDecimal.ZERO);
            itemResumo.setValPleitoPendente(BigDecimal.ZERO);
            itemResumo.setValPleitoAprovado(BigDecimal.ZERO);
            itemResumo.setValPleitoAtualPendente(BigDecimal.ZERO);
            itemResumo.setValPerAtual(BigDecimal.ZERO);
            grupoStatus.put(tipoStatus.getReferencia(), itemResumo);
            // Segunda parte (custo operacional)
            itemResumo = new ResumoGeralVO();
            itemResumo.setGrupo(TipoStatusExecucao.getFullDescription(tipoStatus.getCode()));
            itemResumo.setAgrupador(false);
            itemResumo.setTipoResumo(TipoCaracteristicaPleito.CUSTO_OPERACIONAL.getReferencia());
            itemResumo.setValPerOriginal(BigDecimal.ZERO);
            itemResumo.setValPleitoPendente(BigDecimal.ZERO);
            itemResumo.setValPleitoAprovado(BigDecimal.ZERO);
            itemResumo.setValPleitoAtualPendente(BigDecimal.ZERO);
            itemResumo.setValPerAtual(BigDecimal.ZERO);
            resumo.getItensStatus().add(itemResumo);
            // Terceira parte (investimento)
            itemResumo = new ResumoGeralVO();
            itemResumo.setGrupo(TipoStatusExecucao.getFullDescription(tipoStatus.getCode()));
            itemResumo.setAgrupador(false);
            itemResumo.setTipoResumo(TipoCaracteristicaPleito.INVESTIMENTO.getReferencia());
            itemResumo.setValPerOriginal(BigDecimal.ZERO);
            itemResumo.setValPleitoPendente(BigDecimal.ZERO);
            itemResumo.setValPleitoAprovado(BigDecimal.ZERO);
            itemResumo.setValPleitoAtualPendente(BigDecimal.ZERO);
            itemResumo.setValPerAtual(BigDecimal.ZERO);
            resumo.getItensStatus().add(itemResumo);
        }

        // Preenche os agrupadores por tipos de pleitos
        for (GrupoResumoVO itemData : grupoVO) {
            String tipo = itemData.getTipoPleito().toString();
            // The map is keyed by type description, so the DAO's type column must match that
            // description. Types excluded from the summary, or unknown ones, are skipped.
            itemResumo = grupoTipo.get(tipo);
            if (itemResumo == null) {
                continue;
            }

            if (itemData.getValAprovado() != null) {
                itemResumo.setValPleitoAprovado(itemResumo.getValPleitoAprovado().add(itemData.getValAprovado()));
            }

            // Pending is budgeted minus approved, with a missing approved counted as zero. For
            // example, budgeted 500 and approved 200 add 300 to pending.
            if (itemData.getValOrcado() != null) {
                BigDecimal valAprovado = itemData.getValAprovado();
                if (valAprovado == null) {
                    valAprovado = BigDecimal.ZERO;
                }
                itemResumo.setValPleitoPendente(
                        itemResumo.getValPleitoPendente().add(itemData.getValOrcado().subtract(valAprovado)));
            }

            // The original value of these rows is always zero here, so the current value equals
            // the accumulated approved amount. Both derived fields are recomputed after each add
            // so they follow the running sums.
            BigDecimal valAprovado = itemResumo.getValPleitoAprovado().add(itemResumo.getValPerOriginal());
            itemResumo.setValPerAtual(valAprovado);
            itemResumo.setValPleitoAtualPendente(itemResumo.getValPerAtual().add(itemResumo.getValPleitoPendente()));

            // Recupera o grupo atual
            itemResumo = null;
            for (ResumoGeralVO listVO : resumo.getItensTipo()) {
                // The detail row is matched by group (the type description) and by the reference
                // derived from the first character of the characteristic type.
                if (listVO.getGrupo() != null && listVO.getGrupo().equals(tipo)
                        && listVO.getTipoResumo().equals(
                                TipoCaracteristicaPleito.getReferenciaFromCode(itemData.getTipoCaracteristica()
                                        .charAt(0)))) {
                    itemResumo = listVO;
                    break;
                }
            }
            // Status totals are only updated inside this branch. A group whose characteristic code
            // has no detail row under its type never reaches the status summary.
            if (itemResumo != null) {
                // Preenche o resumo
                if (itemData.getValAprovado() != null) {
                    itemResumo.setValPleitoAprovado(itemResumo.getValPleitoAprovado().add(itemData.getValAprovado()));
                }

                if (itemData.getValOrcado() != null) {
                    valAprovado = itemData.getValAprovado();
                    if (valAprovado == null) {
                        valAprovado = BigDecimal.ZERO;
                    }
                    itemResumo.setValPleitoPendente(
                            itemResumo.getValPleitoPendente().add(itemData.getValOrcado().subtract(valAprovado)));
                }

                valAprovado = itemResumo.getValPleitoAprovado();
                valAprovado = valAprovado.add(itemResumo.getValPerOriginal());
                itemResumo.setValPerAtual(valAprovado);
                itemResumo.setValPleitoAtualPendente(itemResumo.getValPerAtual().add(
                        itemResumo.getValPleitoPendente()));

                // The status key is the first character of the status column. It only hits
                // grupoStatus when it equals a TipoStatusExecucao reference.
                Character status = itemData.getStatusCaracteristica().charAt(0);
                itemResumo = grupoStatus.get(status);
                if (itemResumo == null) {
                    continue;
                }

                if (itemData.getValAprovado() != null) {
                    itemResumo.setValPleitoAprovado(itemResumo.getValPleitoAprovado().add(itemData.getValAprovado()));
                }

                if (itemData.getValOrcado() != null) {
                    valAprovado = itemData.getValAprovado();
                    if (valAprovado == null) {
                        valAprovado = BigDecimal.ZERO;
                    }
                    itemResumo.setValPleitoPendente(
                            itemResumo.getValPleitoPendente().add(itemData.getValOrcado().subtract(valAprovado)));
                }

                valAprovado = itemResumo.getValPleitoAprovado();
                valAprovado = valAprovado.add(itemResumo.getValPerOriginal());
                itemResumo.setValPerAtual(valAprovado);
                itemResumo.setValPleitoAtualPendente(itemResumo.getValPerAtual().add(
                        itemResumo.getValPleitoPendente()));

                // Recupera o grupo atual
                itemResumo = null;
                if (resumo.getItensStatus() != null) {
                    for (ResumoGeralVO listVO : resumo.getItensStatus()) {
                        // Detail rows were labelled with TipoStatusExecucao descriptions, but this
                        // lookup uses TipoStatusCaracteristicaPleito. The two must yield the same
                        // text, ignoring case, for a row to be filled.
                        if (listVO.getGrupo() != null
                                && listVO.getGrupo().equalsIgnoreCase(
                                        TipoStatusCaracteristicaPleito.getFullDescription(status))
                                && listVO.getTipoResumo().equals(
                                        TipoCaracteristicaPleito.getReferenciaFromCode(itemData
                                                .getTipoCaracteristica().charAt(0)))) {
                            itemResumo = listVO;
                            break;
                        }
                    }
                }
                if (itemResumo != null) {
                    // Preenche o resumo
                    if (itemData.getValAprovado() != null) {
                        itemResumo.setValPleitoAprovado(itemResumo.getValPleitoAprovado().add(
                                itemData.getValAprovado()));
                    }

                    if (itemData.getValOrcado() != null) {
                        valAprovado = itemData.getValAprovado();
                        if (valAprovado == null) {
                            valAprovado = BigDecimal.ZERO;
                        }
                        itemResumo.setValPleitoPendente(
                                itemResumo.getValPleitoPendente().add(itemData.getValOrcado().subtract(valAprovado)));
                    }

                    valAprovado = itemResumo.getValPleitoAprovado();
                    valAprovado = valAprovado.add(itemResumo.getValPerOriginal());
                    itemResumo.setValPerAtual(valAprovado);
                    itemResumo.setValPleitoAtualPendente(itemResumo.getValPerAtual().add(
                            itemResumo.getValPleitoPendente()));
                }
            }

        }

        // Totals are created in this order: Investimento, CustoOperacional, Total. fillTotaisTipos
        // finds them by name, ignoring case.
        List<ResumoGeralVO> totais = resumo.getTotais();

        ResumoGeralVO resumoInvest = new ResumoGeralVO();
        resumoInvest.setTipoResumo("Investimento");
        resumoInvest.setValPerAtual(BigDecimal.ZERO);
        resumoInvest.setValPerOriginal(BigDecimal.ZERO);
        resumoInvest.setValPleitoAprovado(BigDecimal.ZERO);
        resumoInvest.setValPleitoAtualPendente(BigDecimal.ZERO);
        resumoInvest.setValPleitoPendente(BigDecimal.ZERO);
        totais.add(resumoInvest);

        ResumoGeralVO resumoCustoOp = new ResumoGeralVO();
        resumoCustoOp.setTipoResumo("CustoOperacional");
        resumoCustoOp.setValPerAtual(BigDecimal.ZERO);
        resumoCustoOp.setValPerOriginal(BigDecimal.ZERO);
        resumoCustoOp.setValPleitoAprovado(BigDecimal.ZERO);
        resumoCustoOp.setValPleitoAtualPendente(BigDecimal.ZERO);
        resumoCustoOp.setValPleitoPendente(BigDecimal.ZERO);
        totais.add(resumoCustoOp);

        ResumoGeralVO resumoTotal = new ResumoGeralVO();
        resumoTotal.setTipoResumo("Total");
        resumoTotal.setValPerAtual(BigDecimal.ZERO);
        resumoTotal.setValPerOriginal(BigDecimal.ZERO);
        resumoTotal.setValPleitoAprovado(BigDecimal.ZERO);
        resumoTotal.setValPleitoAtualPendente(BigDecimal.ZERO);
        resumoTotal.setValPleitoPendente(BigDecimal.ZERO);
        totais.add(resumoTotal);

        // Preenche os valores de tipos
        for (String tipoGrupo : grupoTipo.keySet()) {
            itemResumo = grupoTipo.get(tipoGrupo);
            // Scaling is applied before rows are listed and before they feed the totals, so totals
            // share the rows' scale.
            if (divisaoScala) {
                itemResumo = divide1000(itemResumo);
            }
            // Each header is followed in the output by its own detail rows. LinkedHashMap keeps
            // the order in which types were inserted.
            resumo.getTipos().add(itemResumo);

            for (ResumoGeralVO resumoVO : resumo.getItensTipo()) {
                if (resumoVO.getGrupo() != null && resumoVO.getGrupo().equals(tipoGrupo)) {
                    if (divisaoScala) {
                        resumoVO = divide1000(resumoVO);
                    }
                    resumo.getTipos().add(resumoVO);
                }
            }

            // "Total" takes approved and pending from the type headers. "Investimento" and
            // "CustoOperacional" take theirs from the status detail rows below.
            fillTotaisTipos(totais, "Total", itemResumo);
        }

        // Preenche os valores de status
        for (Character statusGrupo : grupoStatus.keySet()) {
            itemResumo = grupoStatus.get(statusGrupo);
            if (divisaoScala) {
                itemResumo = divide1000(itemResumo);
            }
            resumo.getStatus().add(itemResumo);

            for (ResumoGeralVO resumoVO : resumo.getItensStatus()) {
                if (resumoVO.getGrupo() != null
                        && resumoVO.getGrupo().equalsIgnoreCase(
                                TipoStatusCaracteristicaPleito.getFullDescription(statusGrupo))) {
                    if (divisaoScala) {
                        resumoVO = divide1000(resumoVO);
                    }
                    resumo.getStatus().add(resumoVO);

                    // The split totals only receive values if the enum references used as
                    // tipoResumo for detail rows are exactly "Investimento" and
                    // "CustoOperacional".
                    if (resumoVO.getTipoResumo().equals("Investimento")) {
                        fillTotaisTipos(totais, "Investimento", resumoVO);
                    }

                    if (resumoVO.getTipoResumo().equals("CustoOperacional")) {
                        fillTotaisTipos(totais, "CustoOperacional", resumoVO);
                    }
                }
            }
        }

        // Totais dos valores originais
        BigDecimal valPerOrig;
        // Index 0 is read as the investment original sum and index 1 as the operating cost one.
        // "Total" ends up with their sum.
        Object[] totPerOriginal = findSumPerOriginal(idEmpresa);
        if (totPerOriginal != null) {
            if (totPerOriginal.length > 0 && totPerOriginal[0] != null) {
                itemResumo = resumoInvest;

                valPerOrig = (BigDecimal) totPerOriginal[0];
                // Only positive values are scaled, and zero or negative sums are kept as they are.
                // Dividing by 1000 always gives an exact decimal, so divide() without a rounding
                // mode cannot throw. For example, 1234567 becomes 1234.567.
                if (divisaoScala && valPerOrig != null && valPerOrig.compareTo(BigDecimal.ZERO) > 0) {
                    valPerOrig = valPerOrig.divide(HUM_MIL);
                }

                itemResumo.setValPerOriginal(valPerOrig);
                itemResumo.setValPerAtual(itemResumo.getValPerOriginal());
                itemResumo.setValPerAtual(itemResumo.getValPerAtual().add(itemResumo.getValPleitoAprovado()));
                itemResumo.setValPleitoAtualPendente(itemResumo.getValPerAtual().add(
                        itemResumo.getValPleitoPendente()));

                itemResumo = resumoTotal;

                valPerOrig = (BigDecimal) totPerOriginal[0];
                if (divisaoScala && valPerOrig != null && valPerOrig.compareTo(BigDecimal.ZERO) > 0) {
                    valPerOrig = valPerOrig.divide(HUM_MIL);
                }

                itemResumo.setValPerOriginal(valPerOrig);
                itemResumo.setValPerAtual(itemResumo.getValPerOriginal());
                itemResumo.setValPerAtual(itemResumo.getValPerOriginal().add(itemResumo.getValPleitoAprovado()));
                itemResumo.setValPleitoAtualPendente(itemResumo.getValPerAtual().add(
                        itemResumo.getValPleitoPendente()));
            }
            if (totPerOriginal.length > 1 && totPerOriginal[1] != null) {

                itemResumo = resumoCustoOp;

                valPerOrig = (BigDecimal) totPerOriginal[1];
                if (divisaoScala && valPerOrig != null && valPerOrig.compareTo(BigDecimal.ZERO) > 0) {
                    valPerOrig = valPerOrig.divide(HUM_MIL);
                }

                itemResumo.setValPerOriginal(valPerOrig);
                itemResumo.setValPerAtual(itemResumo.getValPerOriginal());
                itemResumo.setValPerAtual(itemResumo.getValPerOriginal().add(itemResumo.getValPleitoAprovado()));
                itemResumo.setValPleitoAtualPendente(itemResumo.getValPerAtual().add(
                        itemResumo.getValPleitoPendente()));

                itemResumo = resumoTotal;
                // This relies on Total's original value being either the zero set at creation or
                // the investment sum set above. If only index 1 is present, Total's original
                // equals the operating cost alone.
                itemResumo.setValPerOriginal(itemResumo.getValPerOriginal().add(valPerOrig));
                itemResumo.setValPerAtual(itemResumo.getValPerOriginal().add(itemResumo.getValPleitoAprovado()));
                itemResumo.setValPleitoAtualPendente(itemResumo.getValPerAtual().add(
                        itemResumo.getValPleitoPendente()));
            }
        }

        return resumo;
    }

    /**
     * Adds only the approved and pending amounts of itemData to every total whose name matches,
     * ignoring case. The current and current-plus-pending fields are set afterwards from the
     * original sums. A null list does nothing.
     */
    private void fillTotaisTipos(List<ResumoGeralVO> totais, String tipoResumo, ResumoGeralVO itemData) {
        if (totais == null) {
            return;
        }

        for (ResumoGeralVO iteLoop : totais) {
            if (iteLoop.getTipoResumo().equalsIgnoreCase(tipoResumo)) {
                iteLoop.setValPleitoAprovado(iteLoop.getValPleitoAprovado().add(itemData.getValPleitoAprovado()));
                iteLoop.setValPleitoPendente(iteLoop.getValPleitoPendente().add(itemData.getValPleitoPendente()));
            }
        }
    }

    /* (non-Javadoc)
     * @see br.com.galmetec.gesconsys.business.services.PleitoService#findSumPerOriginal(java.lang.Integer)
     */
    @Override
    public Object[] findSumPerOriginal(Integer idEmpresa) {
        return pleitoDAO.findSumPerOriginalByEmpresa(idEmpresa);
    }

    /* (non-Javadoc)
     * @see br.com.galmetec.gesconsys.business.services.PleitoService#getCaracteristicaById(java.lang.Integer, java.lang.Integer, java.lang.Integer, java.lang.Integer)
     */
    @Override
    public CaracteristicaPleito getCaracteristicaById(Integer idEmpresa, Integer idPleito, Integer seqCaracteristica,
            Integer revisao) {
        return pleitoDAO.getCaracteristicaById(idEmpresa, idPleito, seqCaracteristica, revisao);
    }

    /* (non-Javadoc)
     * @see br.com.galmetec.gesconsys.business.services.PleitoService#removeCaracteristica(java.lang.Integer, java.lang.Integer, java.lang.Integer, java.lang.Integer, java.lang.String, java.lang.Integer)
     */
    @Override
    @Transactional
    public Boolean removeCaracteristica(Integer idPleito, Integer idEmpresa, Integer seqCaracteristica,
            Integer nroRevisao, String ipExterno, Integer idUsuario) throws BusinessException {
        if (idEmpresa == null) {
            throw new BusinessException("Empresa não informado.");
        }

        if (idPleito == null) {
            throw new BusinessException("Pleito não informado.");
        }

        if (seqCaracteristica == null) {
            throw new BusinessException("Sequência da característica não informada");
        }

        // nroRevisao is not validated. It is passed to the DAO as given.
        List<CaracteristicaPleito> caracteristicas =
                pleitoDAO.findCaracteristicaPleito(idPleito, idEmpresa, nroRevisao, seqCaracteristica);
        if (caracteristicas != null && !caracteristicas.isEmpty()) {
            try {
                // The base is taken before deleting because the list is fetched again below.
                CaracteristicaPleitoBase base = caracteristicas.get(0).getBase();
                // Remove todos as características encontradas
                for (CaracteristicaPleito itemCaracteristica : caracteristicas) {
                    pleitoDAO.deleteCaracteristica(itemCaracteristica);

                    if (itemCaracteristica.getCronograma() != null && !itemCaracteristica.getCronograma().isEmpty()) {
                        // Remove os cronogramas da característica
                        for (CaracteristicaCronograma itemCro : itemCaracteristica.getCronograma()) {
                            caracteristicaCronogramaDAO.deleteCaracteristicaCronograma(itemCro);
                        }
                        // Clears the in-memory collection after its entries are deleted through
                        // the DAO.
                        itemCaracteristica.getCronograma().clear();
                    }
                }
                // Verifica se a característica base terá mais items
                caracteristicas = pleitoDAO.findCaracteristicaPleito(idPleito, idEmpresa, null, seqCaracteristica);

                if (caracteristicas == null || caracteristicas.isEmpty()) {
                    pleitoDAO.deleteCaracteristicaBase(base);
                }

                // Registra a ação de auditoria
                segurancaService.registraAuditoria(idEmpresa, "Remover Característica - Pleito - " + idPleito,
                        idUsuario, TipoEventoAuditoria.CARACTERISTICA_REMOVER.getCode(), ipExterno);
            } catch (DataAccessException daoExc) {
                // Data access failures reach the caller as BusinessException carrying the original
                // message.
                throw new BusinessException(daoExc.getMessage());
            }
        } else {
            // Nothing matched the key, so nothing is deleted. A null revision prints as "null" in
            // the message.
            throw new BusinessException(String.format(
                    "Características não encontradas para o pleito e sequência informados. Chave=(%d, %d, %d, %d)",
                    idPleito, idEmpresa, seqCaracteristica, nroRevisao));
        }

        // Returns true on every success path. Every failure is thrown instead.
        return true;
    }

}
