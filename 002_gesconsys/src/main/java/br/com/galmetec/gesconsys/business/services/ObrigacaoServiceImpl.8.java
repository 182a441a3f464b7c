package br.com.galmetec.gesconsys.business.services;

import br.com.galmetec.gesconsys.beans.core.TipoRefCode;
import br.com.galmetec.gesconsys.beans.correspondencia.Correspondencia;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaObrigacao;
import br.com.galmetec.gesconsys.beans.correspondencia.TipoPrioridadeCorrespondencia;
import br.com.galmetec.gesconsys.beans.geral.Calendario;
import br.com.galmetec.gesconsys.beans.geral.Empresa;
import br.com.galmetec.gesconsys.beans.obrigacao.ObrigacaoItem;
import br.com.galmetec.gesconsys.beans.obrigacao.ObrigacaoLancamento;
import br.com.galmetec.gesconsys.beans.obrigacao.TipoStatusLancamentoObrigacao;
import br.com.galmetec.gesconsys.beans.obrigacao.TipoStatusObrigacao;
import br.com.galmetec.gesconsys.beans.shared.ObrigacaoContratual;
import br.com.galmetec.gesconsys.business.CoreService;
import br.com.galmetec.gesconsys.business.dao.correspondencia.CorrespondenciaDAO;
import br.com.galmetec.gesconsys.business.dao.correspondencia.CorrespondenciaObrigacaoDAO;
import br.com.galmetec.gesconsys.business.dao.obrigacao.ObrigacaoContratualDAO;
import br.com.galmetec.gesconsys.business.dao.obrigacao.ObrigacaoItemDao;
import br.com.galmetec.gesconsys.business.dao.obrigacao.ObrigacaoLancamentoDAO;
import br.com.galmetec.gesconsys.exceptions.BusinessException;
import br.com.galmetec.gesconsys.utils.RegExpUtil;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional(readOnly = true)
public class ObrigacaoServiceImpl implements ObrigacaoService {

    private static Logger logger = LoggerFactory.getLogger(ObrigacaoServiceImpl.class);

    @Autowired private CoreService coreService;
    @Autowired private CorrespondenciaDAO correspondenciaDAO;
    @Autowired private CorrespondenciaObrigacaoDAO correspObrigacaoDAO;
    @Autowired private ObrigacaoContratualDAO obrigacaoContratualDAO;
    @Autowired private ObrigacaoLancamentoDAO obrigacaoLancamentoDAO;
    @Autowired private ObrigacaoItemDao obrigacaoItemDao;

    @Override
    @Transactional
    public Boolean updatePrazoObrigacao() throws BusinessException {
        // A null setting counts as switched off. Returning true in that case means the run was
        // skipped, not that it failed.
        Boolean updateConfig = (Boolean)coreService.getRefValueByName(null, TipoRefCode.SCHEDULER_PRAZOS_OBRIGACAO);
        logger.debug("executeUpdatePrazoObrigacao?: {}", updateConfig);

        if (updateConfig == null || !updateConfig) {
            logger.debug("Atualização de prazos desligado, prosseguindo próximo Timeout...");
            return true;
        }

        logger.debug("Executando atualização obrigações...");

        Set<Integer> status = new HashSet<>();
        status.add(TipoStatusLancamentoObrigacao.PENDENTE.getCode());

        List<Empresa> empresas = this.coreService.findEmpresas("", null);

        Set<Integer> empresasId = new HashSet<>();
        for (Empresa empresa : empresas)
            empresasId.add(empresa.getId());

        // This cutoff is four hours before the call. A run at 14:00 passes 10:00, alongside a
        // horizon one year ahead.
        LocalDateTime lastUpdate = LocalDateTime.now().minusHours(4);
        LocalDate proximoAno = LocalDate.now().plusYears(1);
        List<ObrigacaoLancamento> obrigacoes = 
            this.obrigacaoContratualDAO.findObrigacoesByStatus(empresasId, status, proximoAno, lastUpdate);
        if (obrigacoes != null && !obrigacoes.isEmpty()) {

            // One date is taken for the whole batch, so every entry is measured against the same
            // day even if the run crosses midnight.
            LocalDate sysLocalDate = LocalDate.now();

            for (ObrigacaoLancamento item : obrigacoes)
                internalUpdatePrazoObrigacao(item, sysLocalDate);

            // All entries are recalculated in memory first and then written in a single DAO call.
            // Entries skipped by the status check are still in the list, unchanged.
            obrigacaoContratualDAO.updatePrazoObrigacao(obrigacoes);
            logger.debug("Obrigações atualizadas ({})...", obrigacoes.size());
        }
        return true;
    }

    // Recalcula o prazo (dias restantes) e a prioridade de um lançamento pendente.
    private ObrigacaoLancamento internalUpdatePrazoObrigacao(ObrigacaoLancamento obrigacao, LocalDate sysDate) {
        // Only pending entries are recalculated. A null status here throws NullPointerException.
        if (!obrigacao.getStatus().equals(TipoStatusLancamentoObrigacao.PENDENTE.getCode()))
            return null;

        // This is negative once the due date has passed. For example, a run on the 10th for an
        // entry due on the 8th gives -2.
        Long totalDays = ChronoUnit.DAYS.between(sysDate, obrigacao.getDatObrigacao());
        Long prazo = totalDays;
        obrigacao.setPrazo(totalDays.intValue());

        // BAIXA is the default for anything above 15 days. The bands are: up to 2 (overdue
        // included) CRITICA, 3 to 7 ALTA, 8 to 15 MEDIA. For example, a prazo of 16 stays BAIXA.
        obrigacao.setPrioridade(TipoPrioridadeCorrespondencia.BAIXA.getCode());
        if (prazo <= 2L)
            obrigacao.setPrioridade(TipoPrioridadeCorrespondencia.CRITICA.getCode());
        else if (prazo >= 3L && prazo <= 7L)
            obrigacao.setPrioridade(TipoPrioridadeCorrespondencia.ALTA.getCode());
        else if (prazo > 7L && prazo <= 15L)
            obrigacao.setPrioridade(TipoPrioridadeCorrespondencia.MEDIA.getCode());

        return obrigacao;
    }

    @Override
    @Transactional
    public Integer updateTipoDocumento(ObrigacaoContratual obrigacao, Integer idTipoDocumento) {
        if (obrigacao == null)
            throw new BusinessException("Obrigação não informada.");
        if (idTipoDocumento == null)
            throw new BusinessException("Tipo de documento não informado.");

        return obrigacaoLancamentoDAO.updateTipoDocumento(obrigacao, idTipoDocumento);
    }

    @Override
    @Transactional
    public Boolean cancelarObrigacao(Integer idEmpresa, Integer idObrigacao, String motivo, Integer idUsuario) throws BusinessException {
        if (idEmpresa == null)
            throw new BusinessException("Identificador da empresa não informado.");
        if (idObrigacao == null)
            throw new BusinessException("Identificador da obrigação não informado.");

        ObrigacaoContratual obriga = obrigacaoContratualDAO.getById(idEmpresa, idObrigacao);
        if (obriga == null)
            throw new BusinessException("Obrigação contratual não foi encontrada.");

        // Only ATIVA obligations can be cancelled. The save, the deletion of pending entries and
        // the history entry share one transaction, so a failure undoes all three.
        if (!obriga.getStatus().equals(TipoStatusObrigacao.ATIVA.getCode()))
            throw new BusinessException("Status da Obrigação não é válido para o Cancelamento.");

        obriga.setDatHorCancelar(LocalDateTime.now());
        // Cancelling stores its reason in the same field used when closing.
        obriga.setMotivoEncerrar(motivo);
        obriga.setStatus(TipoStatusObrigacao.CANCELADA.getCode());
        obrigacaoContratualDAO.save(obriga);

        // Only entries returned as pending are deleted. Entries in other statuses stay as a
        // record.
        List<ObrigacaoLancamento> lctosDel = findLancamentosPendentes(idEmpresa, idObrigacao);

        obrigacaoLancamentoDAO.deleteAll(lctosDel);

        criarHistorico(idEmpresa, idObrigacao, "Obrigação cancelada.", null, idUsuario);

        return true;
    }

    @Override
    @Transactional
    public Boolean encerrarObrigacao(Integer idEmpresa, Integer idObrigacao, String motivo, Integer idUsuario) throws BusinessException {
        if (idEmpresa == null)
            throw new BusinessException("Identificador da empresa não informado.");
        if (idObrigacao == null)
            throw new BusinessException("Identificador da obrigação não informado.");

        ObrigacaoContratual obriga = obrigacaoContratualDAO.getById(idEmpresa, idObrigacao);
        if (obriga == null)
            throw new BusinessException("Obrigação contratual não foi encontrada.");

        // Only ATIVA obligations can be closed. Pending entries are removed the same way as on
        // cancellation.
        if (!obriga.getStatus().equals(TipoStatusObrigacao.ATIVA.getCode()))
            throw new BusinessException("Status da Obrigação não é válido para o Cancelamento.");

        obriga.setDatHorEncerrar(LocalDateTime.now());
        obriga.setMotivoEncerrar(motivo);
        obriga.setStatus(TipoStatusObrigacao.ENCERRADA.getCode());
        obrigacaoContratualDAO.save(obriga);

        List<ObrigacaoLancamento> lctosDel = findLancamentosPendentes(idEmpresa, idObrigacao);

        obrigacaoLancamentoDAO.deleteAll(lctosDel);

        criarHistorico(idEmpresa, idObrigacao, "Obrigação encerrada.", null, idUsuario);

        return true;
    }

    @Override
    public List<ObrigacaoLancamento> findObrigacoesByItensContratuais(Integer idEmpresa, List<Integer> idItens) {
        return this.obrigacaoLancamentoDAO.findObrigacoesByItensContrato(idEmpresa, idItens);
    }

    @Override
    @Transactional
    public ObrigacaoLancamento createObrigacaoEventual(Integer idEmpresa, Integer idObrigacao, Integer idUsuario) throws BusinessException {

        // The IDs are not checked for null here. They are passed straight to the DAO.
        ObrigacaoContratual obr = obrigacaoContratualDAO.getById(idEmpresa, idObrigacao);
        if (obr == null)
            throw new BusinessException("Obrigação contratual não encontrada.");

        ObrigacaoLancamento lcto = new ObrigacaoLancamento();
        lcto.getId().setIdEmpresa(idEmpresa);
        lcto.getId().setIdObrigacao(idObrigacao);
        // The sequence comes from the DAO for this obligation and company. The due date is today,
        // so the new entry starts with no days left.
        lcto.getId().setSequencia(obrigacaoLancamentoDAO.getNextSequencia(idObrigacao, idEmpresa));

        lcto.setDatObrigacao(LocalDate.now());
        lcto.setStatus(TipoStatusLancamentoObrigacao.PENDENTE.getCode());

        lcto.setObrigacao(obr);

        obrigacaoLancamentoDAO.save(lcto);

        criarHistorico(idEmpresa, idObrigacao, "Geração de Obrição Eventual", null, idUsuario);

        return lcto;
    }

    // Encerra obrigação com base no n° da carta/id. da correspondência.
    @Override
    @Transactional
    public Boolean encerrarObrigacaoByCorrespondencia(Integer idEmpresa, Integer idObrigacao, Integer seqObrigacao, String nroCartaIdCorresp, Integer idUsuario) throws BusinessException {
        if (idEmpresa == null)
            throw new BusinessException("ID da empresa não informado.");
        if (idObrigacao == null)
            throw new BusinessException("ID da obrigação não informado.");
        if (seqObrigacao == null)
            throw new BusinessException("Sequencia da obrigação não informado.");

        ObrigacaoLancamento lcto = getLancamentoById(idEmpresa, idObrigacao, seqObrigacao);
        if (lcto == null)
            throw new BusinessException("Obrigação não encontrada para o identificador informado.");
        else
        if (!lcto.getStatus().equals(TipoStatusLancamentoObrigacao.PENDENTE.getCode()))
            throw new BusinessException("Obrigação não se encontra em status pendente, para permitir esta operação.");

        Correspondencia corresp = null;

        // An input made only of digits is taken as a correspondence ID, and anything else as a
        // carta number. "1234" looks up ID 1234. More digits than an int holds makes
        // Integer.valueOf throw NumberFormatException.
        String digitos = RegExpUtil.onlyNumbers(nroCartaIdCorresp);
        if (digitos.equals(nroCartaIdCorresp))
            corresp = correspondenciaDAO.getById(Integer.valueOf(digitos), idEmpresa);
        else
            corresp = correspondenciaDAO.getByNroCarta(nroCartaIdCorresp.trim(), idEmpresa);
        if (corresp == null)
            throw new BusinessException("Correspondência não foi encontrada para o número de carta/ID informado.");

        lcto.setIdCorrespondencia(corresp.getId().getIdCorrespondencia());

        // The status becomes PROTOCOLADO if either the protocol date or the protocol number is
        // set. It becomes ENCERRADO only when both are absent.
        if (corresp.getDatHorProtocolo() == null && corresp.getNroProtocolo() == null)
            lcto.setStatus(TipoStatusLancamentoObrigacao.ENCERRADO.getCode());
        else
            lcto.setStatus(TipoStatusLancamentoObrigacao.PROTOCOLADO.getCode());

        // The execution date prefers the response date, then the closing date. If both are null,
        // the existing datExecucao is kept.
        if (corresp.getDatResposta() != null)
            lcto.setDatExecucao(corresp.getDatResposta());
        else if (corresp.getDatHorEncerramento() != null)
            lcto.setDatExecucao(corresp.getDatHorEncerramento().toLocalDate());
        // This is copied even when null, so it can clear a previous closing timestamp.
        lcto.setDatEncerramento(corresp.getDatHorEncerramento());

        obrigacaoLancamentoDAO.save(lcto);

        // Cadastra amarração obrigação contratual x correspondência.
        CorrespondenciaObrigacao correspObriga = new CorrespondenciaObrigacao();
        correspObriga.getId().setIdEmpresa(corresp.getId().getIdEmpresa());
        correspObriga.getId().setIdCorrespondencia(corresp.getId().getIdCorrespondencia());
        // The obligation ID comes from the loaded ObrigacaoContratual, so lcto.getObrigacao() must
        // be populated.
        correspObriga.getId().setIdObrigacao(lcto.getObrigacao().getId().getIdObrigacao());
        correspObriga.getId().setSeqObrigacao(lcto.getId().getSequencia());

        correspObrigacaoDAO.save(correspObriga, idUsuario);

        // The history label shows the carta number, falling back to the correspondence ID.
        criarHistorico(idEmpresa, idObrigacao, 
            String.format("Correspondência baixada (%s), obrigação ref. %s", 
                (corresp.getNroCarta() != null ? corresp.getNroCarta() : corresp.getId().getIdCorrespondencia().toString()), 
                lcto.getDatObrigacao().toString()), null, idUsuario);

        return true;
    }

    @Override
    @Transactional
    public ObrigacaoItem saveItem(ObrigacaoItem item, Integer idUsuario) throws BusinessException {
        if (item == null)
            throw new BusinessException("Item não informado");

        Integer idEmpresa = item.getId().getIdEmpresa();
        Integer idObrigacao = item.getId().getIdObrigacao();

        // The alteration timestamp is set only when the item already exists. getItemById throws if
        // any key part is null or 0, so even new items need a complete key.
        ObrigacaoItem itemDB = getItemById(idEmpresa, idObrigacao, item.getId().getSequencia());
        if (itemDB != null)
            item.setDatHorAlteracao(LocalDateTime.now());

        return obrigacaoItemDao.saveItem(item);
    }

    @Override
    public ObrigacaoItem getItemById(Integer idEmpresa, Integer idObrigacao, Integer sequencia) {
        // Zero is treated the same as missing for every key part.
        if (idEmpresa == null || idEmpresa.equals(0)) throw new BusinessException("Identificador da empresa não informada.");
        if (idObrigacao == null || idObrigacao.equals(0)) throw new BusinessException("Identificador da obrigação não informada.");
        if (sequencia == null || sequencia.equals(0)) throw new BusinessException("Sequência não informada.");

        return obrigacaoItemDao.getById(idEmpresa, idObrigacao, sequencia);
    }

    private LocalDate ajustarDataParaDiaUtil(Integer idEmpresa, List<Calendario> calendario, LocalDate currentDate, boolean diaUtilPosterior) {
        if (calendario.stream().anyMatch(c -> c.getId().getData().equals(currentDate) && (c.isFeriadoFlag() || !c.isDiaUtilFlag()))) {
            if (diaUtilPosterior) {
                return coreService.calcularDiarUtil(idEmpresa, currentDate, 1, null);
            } else {
                return coreService.calcularDiaUtilAnterior(idEmpresa, currentDate, 1);
            }
        }
        return currentDate;
    }

    @Override
    @Transactional
    public Integer updateDatasInicioFim(Integer idEmpresa, Integer idObrigacao, LocalDate datInicioObrigacao, LocalDate datFinalObrigacao, Integer idUsuario) {
        return obrigacaoContratualDAO.updateDatasInicioFim(idEmpresa, idObrigacao, datInicioObrigacao, datFinalObrigacao, idUsuario);
    }

    @Override
    @Transactional
    public void updateLancamentosDataFinal(List<ObrigacaoLancamento> lancamentos, LocalDate dataFinal, Integer idUsuario) {
        // An empty list does nothing. Company and obligation for the history are taken from the
        // first entry, so every entry is expected to share them.
        if (!lancamentos.isEmpty()) {
            Integer idEmpresa = lancamentos.getFirst().getId().getIdEmpresa();
            Integer idObrigacao = lancamentos.getFirst().getId().getIdObrigacao();
            for (ObrigacaoLancamento lancamento : lancamentos) {
                DateTimeFormatter dataFmt = DateTimeFormatter.ofPattern("dd/MM/yyyy");
                // The history line is written before the date changes, so it records the old and
                // new dates. Dates are formatted as dd/MM/yyyy.
                criarHistorico(idEmpresa, idObrigacao, String.format("Obrigação (seq. %d): Alteração prazo '%s', para '%s'", 
                    lancamento.getId().getSequencia(), 
                    dataFmt.format(lancamento.getDatObrigacao()),
                    dataFmt.format(dataFinal)), null, idUsuario);
                lancamento.setDatObrigacao(dataFinal);
            }
        }
    }
}
