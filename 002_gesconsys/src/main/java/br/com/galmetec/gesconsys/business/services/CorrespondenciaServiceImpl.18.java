package br.com.galmetec.gesconsys.business.services;
import br.com.galmetec.gesconsys.beans.core.TipoRefCode;
import br.com.galmetec.gesconsys.beans.correspondencia.Correspondencia;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaProrrogacao;
import br.com.galmetec.gesconsys.beans.correspondencia.TipoPrioridadeCorrespondencia;
import br.com.galmetec.gesconsys.beans.correspondencia.TipoStatusCorrespondencia;
import br.com.galmetec.gesconsys.beans.correspondencia.TipoStatusProrrogacao;
import br.com.galmetec.gesconsys.beans.geral.Empresa;
import br.com.galmetec.gesconsys.beans.seguranca.PublicUser;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioArea;
import br.com.galmetec.gesconsys.business.CoreService;
import br.com.galmetec.gesconsys.business.dao.correspondencia.CorrespondenciaDAO;
import br.com.galmetec.gesconsys.business.dao.correspondencia.CorrespondenciaProrrogacaoDAO;
import br.com.galmetec.gesconsys.exceptions.BusinessException;
import br.com.galmetec.gesconsys.utils.RegExpUtil;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Transactions are read-only by default here; methods that write either declare their own
 * transaction or run their batches through a TransactionTemplate.
 */
@Service
@Transactional(readOnly=true)
public class CorrespondenciaServiceImpl implements CorrespondenciaService {

    private Logger logger = LoggerFactory.getLogger(CorrespondenciaServiceImpl.class);

    @Autowired
    private PlatformTransactionManager transactionManager;

    @Autowired
    private CoreService coreService;

    @Autowired
    private CadastroService cadastroService;

    @Autowired
    private SegurancaService segurancaService;

    @Autowired
    private CorrespondenciaDAO correspondenciaDAO;

    @Autowired
    private CorrespondenciaProrrogacaoDAO correspondenciaProrrogacaoDAO;

    /*
     * Job para atualizar correspondências em andamento para verificar prioridade
     *
     * (non-Javadoc)
     * @see br.com.galmetec.gesconsys.business.services.CorrespondenciaService#updatePrazoCorrespondencias()
     */
    @Override
    @Transactional(propagation= Propagation.NOT_SUPPORTED)
    public Boolean updatePrazoCorrespondencias() throws BusinessException {

        //Verificar se job de Correspondencia está liberado
        Object updateConfig = coreService.getRefValueByName(null, TipoRefCode.SCHEDULER_PRAZOS_CORRESPONDENCIA);
        // The job runs only when the reference value reads "true", in any letter case. A missing
        // value or any other text skips the run and returns true.
        if ((updateConfig == null) || (!Boolean.valueOf(updateConfig.toString()))) {
            logger.debug("Atualização de prazos desligado, prosseguindo próximo Timeout...");
            return true;
        }

        logger.debug("Executando atualização correspondências...");

        Set<Integer> status = new HashSet<>();
        status.add(TipoStatusCorrespondencia.ANDAMENTO.getCode());
        status.add(TipoStatusCorrespondencia.REVISAO_RESPOSTA.getCode());

        List<Empresa> empresas = coreService.findEmpresas(null, null);
        // Taken once, so every company and batch measures deadlines against the same day even if
        // the run crosses midnight.
        LocalDate sysLocalDate = LocalDate.now();
        
        // The method runs outside a transaction, so each batch below commits on its own. A failure
        // in a batch rolls back only that batch; earlier batches stay committed and the exception
        // stops the rest.
        TransactionTemplate txTemplate = new TransactionTemplate(transactionManager);

        for (Empresa empresa: empresas) {

            int count = 0;

            String prioridadePadrao = (String) coreService.getRefValueByName(empresa.getId(),
                TipoRefCode.CORRESPONDENCIA_PRIORIDADE_PADRAO);

            List<Correspondencia> correspondencias = findCorrespondenciasByStatus(empresa.getId(), status, 3);
            if ((correspondencias != null) && (!correspondencias.isEmpty())) {

                // Batches of 200 over subList views. For 450 rows the ranges are 0-200, 200-400
                // and 400-450.
                for (int inicio = 0; inicio < correspondencias.size(); inicio += 200) {

                    int fim = Math.min(inicio + 200, correspondencias.size());
                    final List<Correspondencia> finalList = correspondencias.subList(inicio, fim);

                    txTemplate.executeWithoutResult(txStatus -> {

                        for (Correspondencia item: finalList) {
                            internalUpdatePrazoCorrespondencia(item, sysLocalDate, true, prioridadePadrao);
                        }

                        // The whole batch is saved, including closed rows and rows without a final
                        // date that the helper left unchanged.
                        correspondenciaDAO.saveAll(finalList);

                    });

                }
                // Counts every row fetched for the company, not only the rows whose deadline
                // changed.
                count = correspondencias.size();
            }
            logger.debug("Correspondências atualizadas: [{}, {}]", empresa.getSigla(), count);
        }
        return null;
    }

    /**
     * Recomputes days left and priority in place. Returns null without touching the row when it is
     * closed, has no final protocol date, or is PROTOCOLADO while calculaProtocolado is not true.
     */
    private Correspondencia internalUpdatePrazoCorrespondencia(Correspondencia correspondencia,
        LocalDate sysDate, Boolean calculaProtocolado, String prioridadePadrao)  {

        if (((calculaProtocolado != null) && (calculaProtocolado)) ||
            (!correspondencia.getStatus().equals(TipoStatusCorrespondencia.PROTOCOLADO.getCode()))) {

            if (correspondencia.getStatus().equals(TipoStatusCorrespondencia.ENCERRADO.getCode())) {
                //Correspondencia já finalizada, então não é preciso atualizar
                return null;
            }

            if (correspondencia.getDatFinalProtocolo() == null) {
                //Não estão calculadas as datas para essa correspondência, então não é possível atualizar a prioridade
                return null;
            }

            LocalDate protocoloDate = correspondencia.getDatFinalProtocolo();
            LocalDate fimProto = protocoloDate;
            // This is negative once the final date has passed, which always falls in the critical
            // band. For example, today the 10th and a final date on the 15th gives 5.
            Long prazo = ChronoUnit.DAYS.between(sysDate,fimProto);
            correspondencia.setPrazo(prazo.intValue());

            //Priorizar DIAS de EXECUÇAO da Correspondência de Acordo com REF da empresa
            int critico=2, alto=7, medio=15;
            // Entries are separated by ";" and matched, after trimming, by the prefix CRI, ALT or
            // MED in any case. Other entries are ignored, and a band that is not given keeps its
            // default of 2, 7 or 15 days.
            if ((prioridadePadrao != null) && (!prioridadePadrao.isEmpty())) {
                String[] prioridadesRaw = prioridadePadrao.split(";");
                for (String row: prioridadesRaw) {

                    String rowUpper = row.trim().toUpperCase();
                    if (rowUpper.startsWith("CRI")) {
                        String dataTxt = RegExpUtil.onlyNumbers(row);
                        if ((dataTxt != null) && (!dataTxt.isEmpty())) {
                            critico = Integer.valueOf(dataTxt);
                        }
                    } else if (rowUpper.startsWith("ALT")) {
                        String dataTxt = RegExpUtil.onlyNumbers(row);
                        if ((dataTxt != null) && (!dataTxt.isEmpty())) {
                            alto = Integer.valueOf(dataTxt);
                        }
                    } else if (rowUpper.startsWith("MED")) {
                        String dataTxt = RegExpUtil.onlyNumbers(row);
                        if ((dataTxt != null) && (!dataTxt.isEmpty())) {
                            medio = Integer.valueOf(dataTxt);
                        }
                    }
                }
            }

            // Bands are tested from critical upward, so the limits must ascend. With the defaults,
            // 5 days left gives ALTA, 10 gives MEDIA and 16 gives BAIXA. If critico were set above
            // alto, ALTA could never be chosen.
            correspondencia.setPrioridade(TipoPrioridadeCorrespondencia.BAIXA.getCode());
            if (prazo <= critico) {
                correspondencia.setPrioridade(TipoPrioridadeCorrespondencia.CRITICA.getCode());
            } else if (prazo <= alto) {
                correspondencia.setPrioridade(TipoPrioridadeCorrespondencia.ALTA.getCode());
            } else if (prazo <= medio) {
                correspondencia.setPrioridade(TipoPrioridadeCorrespondencia.MEDIA.getCode());
            }

            correspondencia.setDatHorAlteracao(LocalDateTime.now());

            return correspondencia;
        }

        return null;
    }

    @Override
    public LocalDate calcularDataPrazoInterno(Integer idEmpresa, LocalDate datRecebimento, Integer prazoInterno, String tipoPrazo)  {
        //Calcular a data do prazo interno
        if ((datRecebimento == null) || (prazoInterno == null) || (prazoInterno <= 0)) {
            // A missing receipt date or term, or a term of zero or less, gives no date.
            return null;
        }

        return calcularDataFinalPorPrazo(idEmpresa ,datRecebimento, prazoInterno, tipoPrazo);
    };

    /**
     * Parses the company's restricted-area setting as ";"-separated area ids, silently skipping
     * blank and non-numeric entries. An empty set, also returned for a null company, means no
     * restriction is configured.
     */
    @Override
    public Set<Integer> findAreasVisaoPrazoFatal(Integer idEmpresa) {
        HashSet<Integer> areasRestricao = new HashSet<>();
        if (idEmpresa == null) {
            return areasRestricao;
        }
        Object restricao = coreService.getRefValueByName(idEmpresa, TipoRefCode.CORRESPONDENCIA_RESTRINGIR_PRAZO_AREAS);
        if (restricao == null || restricao.toString().trim().isEmpty()) {
            return areasRestricao;
        }
        for (String idTxt : restricao.toString().split(";")) {
            if (idTxt == null || idTxt.trim().isEmpty()) {
                continue;
            }
            try {
                areasRestricao.add(Integer.valueOf(idTxt.trim()));
            } catch (NumberFormatException ignore) {
            }
        }
        return areasRestricao;
    }

    /**
     * True only when a restriction list exists, the creator has at least one area in the company,
     * and none of those areas is on the list. With no list configured this returns false, whereas
     * filtrarUsuariosVisaoPrazoFatal then returns every user.
     */
    @Override
    public boolean isPrazoFatalLiberadoPelaOrigem(Correspondencia correspondencia) {
        if (correspondencia == null || correspondencia.getId() == null
                || correspondencia.getId().getIdEmpresa() == null || correspondencia.getIdUsuarioIns() == null) {
            return false;
        }
        Set<Integer> areasRestricao = findAreasVisaoPrazoFatal(correspondencia.getId().getIdEmpresa());
        if (areasRestricao.isEmpty()) {
            return false;
        }
        List<UsuarioArea> areasCriador = segurancaService
            .findAreasByUsuario(correspondencia.getIdUsuarioIns(), correspondencia.getId().getIdEmpresa());
        if (areasCriador == null || areasCriador.isEmpty()) {
            return false;
        }
        for (UsuarioArea usuarioArea : areasCriador) {
            if (areasRestricao.contains(usuarioArea.getId().getIdArea())) {
                return false;
            }
        }
        return true;
    }

    @Override
    public Set<Integer> filtrarUsuariosVisaoPrazoFatal(Integer idEmpresa, Collection<Integer> idsUsuarios) {
        HashSet<Integer> comVisao = new HashSet<>();
        if (idsUsuarios == null || idsUsuarios.isEmpty()) {
            return comVisao;
        }
        Set<Integer> areasRestricao = findAreasVisaoPrazoFatal(idEmpresa);
        if (areasRestricao.isEmpty()) {
            // With no restriction configured, every given id is returned as is, null included.
            comVisao.addAll(idsUsuarios);
            return comVisao;
        }
        List<UsuarioArea> usuariosAreas = segurancaService.findUsuariosByAreas(new ArrayList<>(areasRestricao));
        if (usuariosAreas != null) {
            for (UsuarioArea usuarioArea : usuariosAreas) {
                if (idsUsuarios.contains(usuarioArea.getId().getIdUsuario())) {
                    comVisao.add(usuarioArea.getId().getIdUsuario());
                }
            }
        }
        //Usuários fora das áreas com visão só são elegíveis se forem administradores
        List<Integer> semArea = new ArrayList<>();
        for (Integer idUsuario : idsUsuarios) {
            // Null ids are dropped here, so they never reach the administrator lookup.
            if (idUsuario != null && !comVisao.contains(idUsuario)) {
                semArea.add(idUsuario);
            }
        }
        if (!semArea.isEmpty()) {
            comVisao.addAll(segurancaService.findIdsAdministradores(semArea));
        }
        return comVisao;
    }

    /**
     * This method writes, so it opens a read-write transaction over the class-wide read-only
     * default.
     */
    @Override
    @Transactional
    public Boolean prorrogarPrazo(Integer idEmpresa, Integer idCorrespondencia, String tipoProrrogacao, Integer diasSolicitacao,
        LocalDate data, String motivo, Integer idUsuario) throws BusinessException {

        if (idEmpresa == null) {
            throw new BusinessException("ID da empresa não informado.");
        }

        if (idCorrespondencia == null) {
            throw new BusinessException("ID da correspondência não informado.");
        }

        // Either a number of days or a date is enough to pass this check.
        if ((diasSolicitacao == null) && (data == null)) {
            throw new BusinessException("Dias para Prorrogação não informados.");
        }

        if (motivo == null || motivo.isEmpty()) {
            throw new BusinessException("Motivo da Solicitação de prorrogação não foi informado.");
        }

        if (idUsuario == null) {
            throw new BusinessException("Usuário da Solicitação de prorrogação não informado.");
        }

        Correspondencia corresp = correspondenciaDAO.getById(idCorrespondencia, idEmpresa);
        if (corresp == null)  {
            throw new BusinessException("Correspondência não encontrada.");
        }

        //Criar a prorrogação
        CorrespondenciaProrrogacao prorroga = new CorrespondenciaProrrogacao();
        prorroga.setTipo(tipoProrrogacao);
        prorroga.setDatHorProrrogar(LocalDateTime.now());
        prorroga.setData(data);
        prorroga.setDias(diasSolicitacao);

        // For type "F" the stored days are the requested total minus the office term. For example,
        // 30 requested with prazoOficio 20 stores 10. Both values are unboxed here, so neither may
        // be null for this type.
        if ((tipoProrrogacao != null) && (tipoProrrogacao.equals("F"))) {
            prorroga.setDias(diasSolicitacao - corresp.getPrazoOficio());
        }
        
        prorroga.setIdUsuarioSolicitacao(idUsuario);
        prorroga.setMotivo(motivo);
        prorroga.setStatus(TipoStatusProrrogacao.PENDENTE.getCode());

        // The sequence is per company and correspondence and completes the composite key, so it is
        // fetched right before the save.
        Integer nextId = correspondenciaProrrogacaoDAO.getNextSequencia(idEmpresa, idCorrespondencia);
        prorroga.getId().setIdEmpresa(idEmpresa);
        prorroga.getId().setIdCorrespondencia(idCorrespondencia);
        prorroga.getId().setSequencia(nextId);
        correspondenciaProrrogacaoDAO.save(prorroga);

        //Criar o Historico
        criarHistorico(corresp.getId().getIdEmpresa(), corresp.getId().getIdCorrespondencia(),
            String.format("Solicitar prorrogação prazo - Inclusão: %d dia(s) - Motivo: %s ", diasSolicitacao, motivo), null, idUsuario);

        //Definir os usuários a serem notificados
        List<Integer> toIds = new ArrayList<>();
        
        //Definir deRef os usuários padrões da prorrogação
        String usuariosPostergacao = (String) coreService.getRefValueByName(corresp.getId().getIdEmpresa(), TipoRefCode.CORRESPONDENCIA_USUARIOS_PRORROGACAO);
        // Logins here are separated by ",", unlike the ";" lists above. An unknown login throws
        // after the extension and history were already written in this transaction.
        if ((usuariosPostergacao != null) && (!usuariosPostergacao.isEmpty())) {
            for (String usuario: usuariosPostergacao.split(",")) {
                String userTxt = usuario.trim();
                if ((userTxt == null) || (userTxt.isEmpty())) {
                    continue;
                }
                PublicUser user = segurancaService.getUsuarioByLogin(userTxt.trim());
                if (user == null) {
                    throw new BusinessException(String.format("Usuário '%s', não foi encontrado, verifique.", usuario));
                }
                toIds.add(user.getId());
            }
        }
        // Ids are appended without removing duplicates, so a user may appear both from the
        // reference list and as a default recipient.
        toIds.addAll(getIdsDefaultDestinatarios(corresp, corresp.getIdAreaResposta(), corresp.getIdUsuarioResposta(), corresp.getIdResponsavelArea()));        

        //Definir o evento
        StringBuilder eventoTxt = new StringBuilder();
        eventoTxt.append(corresp.getId().getIdCorrespondencia());
        if (corresp.getIdEntidade() != null) {
            // The entity is loaded onto the correspondence only to put its name in the event text.
            corresp.setEntidade(cadastroService.getEntidadeById(corresp.getIdEntidade()));
            eventoTxt.append(" - ").append(corresp.getEntidade().getNome());
        }
        eventoTxt.append(" - ").append(" Solicitação de prorrogação de prazo");

        String workflowAndamentoRecebidas = (String)coreService.getRefValueByName(corresp.getId().getIdEmpresa(), TipoRefCode.CORRESPONDENCIA_WORKFLOW_ANDAMENTO_RECEBIDAS);
        String workflowAndamentoEnviadas = (String)coreService.getRefValueByName(corresp.getId().getIdEmpresa(), TipoRefCode.CORRESPONDENCIA_WORKFLOW_ANDAMENTO_ENVIADAS);

        // contains is a substring test on the configured workflow text. Sent correspondence (COE)
        // follows the ENVIADAS setting and received correspondence (COR) follows the RECEBIDAS
        // setting.
        boolean workflowEnviadas = ((workflowAndamentoEnviadas != null) &&
                (workflowAndamentoEnviadas.contains("SOLICITACAO_PRORROGACAO_PRAZO")) && corresp.getTipoCorrespondencia().getClasse().equals("COE"));

        boolean workflowRecebidas = ((workflowAndamentoRecebidas != null) &&
                (workflowAndamentoRecebidas.contains("SOLICITACAO_PRORROGACAO_PRAZO")) && corresp.getTipoCorrespondencia().getClasse().equals("COR"));

        boolean useCacheMail = true;

        // Mail goes out only when the matching workflow lists this event, and then it always
        // bypasses the mail cache. Otherwise no mail is generated.
        if ((workflowRecebidas) || (workflowEnviadas)) {
            useCacheMail = false;
            generateMail(corresp, toIds, idUsuario, eventoTxt.toString(), null, useCacheMail, "SOLICITACAO_PRORROGACAO_PRAZO");
        }

        return true;
    }
}
