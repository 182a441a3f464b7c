package br.com.galmetec.gesconsys.schedulers;

import br.com.galmetec.gesconsys.business.SchedulerClientService;

import jakarta.annotation.PostConstruct;

import java.time.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.support.CronTrigger;
import org.springframework.stereotype.Component;

@Component
@EnableScheduling
public class ScheduledTasks {

    private Logger logger = LoggerFactory.getLogger(ScheduledTasks.class);

    // TIMEOUTS para jobs
    private static final Duration TIMEOUT_CURTO = Duration.ofSeconds(60);
    /**
     * These are wait limits for block. Short is used for the cleanup calls, medium for mail
     * sending, GED filling and the signature checks, and long for the daily and monthly mails and
     * the deadline updates.
     */
    private static final Duration TIMEOUT_MEDIO = Duration.ofMinutes(5);
    private static final Duration TIMEOUT_LONGO = Duration.ofMinutes(10);


    TaskScheduler scheduler;
    /**
     * The hourly refresh writes this on a scheduler thread, and every other task reads it,
     * possibly on other threads. volatile makes each read see the latest token.
     */
    private volatile String tokenJwt;

    @Autowired
    private SchedulerClientService schedulerClient;

    public ScheduledTasks(TaskScheduler scheduler) {
        logger.debug("Iniciando tarefas agendadas...");
        this.scheduler = scheduler;
    }

    /**
     * This runs after the constructor and after field injection of schedulerClient, so both
     * collaborators are set here.
     */
    @PostConstruct
    public void init() {
        // The token is fetched before any task is scheduled, so the first runs already have one.
        // There is no catch here: if the refresh throws, the exception leaves init and the bean
        // cannot be created, so startup fails. The cron strings below use Spring's six fields
        // (second minute hour day month weekday). For example, "0 3 0/3 * * *" fires at 00:03,
        // 03:03 and so on up to 21:03, and "0 1 8 1 * *" fires only at 08:01 on day 1 of each
        // month.
        internalRefreshToken();
        prepareCronjobs();
    }

    /**
     * TAREFAS que devem ser executadas em intervalos regulares.
     */
    private void prepareCronjobs() {
        // TOKEN REFRESH - 1h
        scheduler.schedule(refreshTokenTask, new CronTrigger("0 0 * * * *"));
        // Remove bloqueios antigos - 1min
        scheduler.schedule(deleteBloqueiosAntigosTask, new CronTrigger("0 0/1 * * * *"));
        // Remove anexos em cache - 5min
        scheduler.schedule(deleteCachedAnexosTask, new CronTrigger("0 0/5 * * * *"));
        // Remove email em cache - 2min
        scheduler.schedule(cleanupCachedMailTask, new CronTrigger("0 0/2 * * * *"));
        // Envio para programas de E-MAIL
        scheduler.schedule(sendMailTask, new CronTrigger("0 0/3 * * * *"));
        // E-MAILS correspondencias - 6:01 AM
        scheduler.schedule(executeDailyCorrespTask, new CronTrigger("0 1 6 * * *"));
        // E-MAILS licenças - 6:08 AM
        scheduler.schedule(executeDailyLicencasTask, new CronTrigger("0 8 6 * * *"));
        // E-MAILS obrigações - 6:05 AM
        scheduler.schedule(executeDailyObrigacaoTask, new CronTrigger("0 5 6 * * *"));
        // E-MAILS alteração de U.E. - 8:05, 12:05, 18:05
        scheduler.schedule(executeDailyRegistroUsuarioEquipeTask, new CronTrigger("0 5 8,12,18 * * *"));
        // E-MAILS resumo mensal das obrigações - 8:01 AM
        scheduler.schedule(executeMonthlyObrigacaoTask, new CronTrigger("0 1 8 1 * *"));
        // JOB para atualização da correspondência (situação PRAZOEXEDIDO)
        scheduler.schedule(executePrazoCorrespondenciaTask, new CronTrigger("0 0/15 6-23 * * *"));
        // JOB para atualização da obrigação (situação PRAZOEXEDIDO)
        scheduler.schedule(executePrazoObrigacaoTask, new CronTrigger("0 0/30 1-7 * * *"));
        // Verifica se existem UUIDs vazios e gera se necessario - cada 1min
        scheduler.schedule(executeGedUuidTask, new CronTrigger("0 0/1 * * * *"));
        // Preenche resumo das correspondências
        scheduler.schedule(fillResumoCorrespTask, new CronTrigger("0 0/3 * * * *"));
        // Preenche files_size do GED
        scheduler.schedule(fillFilesGedTask, new CronTrigger("0 0/2 * * * *"));
        // Enriquecer correspondências com IA
        scheduler.schedule(enriquecerCorrespIATask, new CronTrigger("0 0/5 * * * *"));
        // Serviço de atualização dos CEPs de cidades/bairros
        scheduler.schedule(updateDadosIbgeTask, new CronTrigger("0 0 0 * * *"));
        // Serviço de atualização dos indicadores das rodovias
        scheduler.schedule(updateIndicadoresRodoviasTask, new CronTrigger("0 3 0/3 * * *"));
        // Atualização dos usuários inativos de/para SSO
        scheduler.schedule(updateUsuariosInativosSSOTask, new CronTrigger("0 30 6,12,18,22 * * *"));
        // Verifica status assinatura DOCUSIGN
        scheduler.schedule(checkDocusignStatusTask, new CronTrigger("0 0/5 * * * *"));
        // Recupera arquivo c/ assinaturas DOCUSIGN
        scheduler.schedule(checkDocusignDocumentTask, new CronTrigger("0 0/5 * * * *"));
        // Verifica as pendências em CRIMINAL NO KARTADO
        scheduler.schedule(checkKartadoPendenciasTask, new CronTrigger("0 0/5 * * * *"));
    }


    // TOKEN REFRESH - cada 1h
    Runnable refreshTokenTask = () -> {
        // If the refresh fails, tokenJwt keeps its previous value, so the other tasks go on using
        // the old token until an hourly attempt succeeds.
        try{
            internalRefreshToken();
        } catch(Exception e) {
            logger.error("refreshTokenTask.exc={}", e.getMessage());
        }
    };

    private void internalRefreshToken() {
        logger.debug("Gerando token JWT...");
        tokenJwt = schedulerClient.refreshToken();
    }

    // Remove bloqueios antigos - cada 1min
    Runnable deleteBloqueiosAntigosTask = () -> {
        try{
            // block waits at most the given timeout and then throws, and the catch logs that. The
            // wait happens on a scheduler thread, so a slow call can delay other tasks that share
            // it. Only the message is logged, not the stack trace.
            schedulerClient.deleteBloqueiosAntigos(tokenJwt).block(TIMEOUT_CURTO);
        } catch(Exception e) {
            logger.error("deleteBloqueiosAntigos.exc={}", e.getMessage());
        }
    };

    // Remove anexos em cache - cada 5min
    Runnable deleteCachedAnexosTask = () -> {
        try {
            schedulerClient.deleteCachedAnexos(tokenJwt).block(TIMEOUT_CURTO);
        } catch(Exception e) {
            logger.error("deleteCachedAnexosTask.exc={}", e.getMessage());
        }
    };

    // Remove email em cache - cada 2min
    Runnable cleanupCachedMailTask = () -> {
        try {
            schedulerClient.cleanupCachedMail(tokenJwt).block(TIMEOUT_CURTO);
        } catch(Exception e) {
            logger.error("cleanupCachedMail.exc={}", e.getMessage());
        }
    };

    // DELETE SESSÕES ABERTAS (não agendada)
    Runnable cleanupOpenSessionsTask = () -> {
        try{
            schedulerClient.cleanupOpenSessions(tokenJwt).block(TIMEOUT_CURTO);
        } catch(Exception e) {
            logger.error("cleanupOpenSessions.exc={}", e.getMessage());
        }
    };

    // Envio do e-mail para os programas - cada 3min
    Runnable sendMailTask = () -> {
        try{
            // Spring schedules the next cron run only after this one returns. A run that lasts up
            // to the 5-minute limit therefore skips the 3-minute ticks it overlaps instead of
            // running twice at once.
            schedulerClient.sendMails(tokenJwt).block(TIMEOUT_MEDIO);
        } catch(Exception e) {
            logger.error("sendMaiTask.exc={}", e.getMessage());
        }
    };

    // E-MAILS correspondências - 6:01 AM
    Runnable executeDailyCorrespTask = () -> {
        try {
            logger.debug("Starting executeDailyCorrespTask JOB...");
            schedulerClient.executeDailyMailCorresp(tokenJwt).block(TIMEOUT_LONGO);
        } catch(Exception e) {
            logger.error("executeDailyCorrespTask.exc={}", e.getMessage());
        }
    };

    // E-MAILS licencas - 6:08 AM
    Runnable executeDailyLicencasTask = () -> {
        try {
            logger.debug("Starting executeDailyLicencasTask JOB...");
            schedulerClient.executeDailyMailLicencas(tokenJwt).block(TIMEOUT_LONGO);
        } catch(Exception e) {
            logger.error("executeDailyLicencasTask.exc={}", e.getMessage());
        }
    };

    // E-MAILS obrigacoes - 6:05 AM
    Runnable executeDailyObrigacaoTask = () -> {
        try {
            logger.debug("Starting executeDailyObrigacaoTask JOB...");
            schedulerClient.executeDailyMailObrigacoes(tokenJwt).block(TIMEOUT_LONGO);
        } catch(Exception e) {
            logger.error("executeDailyObrigacaoTask.exc={}", e.getMessage());
        }
    };

    // E-MAILS aprovacao do cadastro de Registro-Usuario-Equipe - 8:05, 12:05, 18:05
    Runnable executeDailyRegistroUsuarioEquipeTask = () -> {
        try {
            logger.debug("Starting executeDailyRegistroUsuarioEquipeTask JOB...");
            schedulerClient.executeDailyRegistroUsuarioEquipe(tokenJwt).block(TIMEOUT_LONGO);
        } catch(Exception e) {
            logger.error("executeDailyRegistroUsuarioEquipeTask.exc={}", e.getMessage());
        }
    };

    // Preenche UUIDs para o GED - cada 1min
    Runnable executeGedUuidTask = () -> {
        try{
            logger.debug("Starting executeGedUuidTask JOB ...");
            schedulerClient.generateUuid(tokenJwt).block(TIMEOUT_CURTO);
        } catch(Exception e) {
            logger.error("executeGedUuidTask.exc={}", e.getMessage());
        }
    };

    // Preenche file size para GED - cada 2min
    Runnable fillFilesGedTask = () -> {
        try{
            logger.debug("Starting fillFilesGedTask JOB ...");
            schedulerClient.fillGedFiles(tokenJwt).block(TIMEOUT_MEDIO);
        } catch(Exception e) {
            logger.error("fillFilesGedTask.exc={}", e.getMessage());
        }
    };

    // Preenche resumido das correspondências - cada 3min
    Runnable fillResumoCorrespTask = () -> {
        try{
            logger.debug("Starting fillResumoCorrespTask JOB ...");
            schedulerClient.fillResumoCorresp(tokenJwt).block(TIMEOUT_MEDIO);
        } catch(Exception e) {
            logger.error("fillResumoCorrespTask.exc={}", e.getMessage());
        }
    };

    // Enriquecer correspondências com IA - cada 5min
    Runnable enriquecerCorrespIATask = () -> {
        try{
            logger.debug("Starting enriquecerCorrespIATask JOB ...");
            // block waits at most the medium timeout and then throws, and the catch logs that.
            // Until then it holds its scheduler thread.
            schedulerClient.enriquecerCorrespondenciasIA(tokenJwt).block(TIMEOUT_MEDIO);
        } catch(Exception e) {
            logger.error("enriquecerCorrespIATask.exc={}", e.getMessage());
        }
    };

    // E-MAILS resumo obrigacoes mensais - 8:01 AM
    Runnable executeMonthlyObrigacaoTask = () -> {
        try {
            logger.debug("Starting executeObrigacaoMonthlyTask JOB...");
            schedulerClient.executeMonthlyMailObrigacoes(tokenJwt).block(TIMEOUT_LONGO);
        } catch(Exception e) {
            logger.error("executeMonthlyObrigacaoTask.exc={}", e.getMessage());
        }
    };

    // JOB para atualização da correspondência (situação PRAZOEXEDIDO) - cada 15 min das 6-23h
    Runnable executePrazoCorrespondenciaTask = () -> {
        // This runs every 15 minutes from 06:00 through 23:45.
        try{
            schedulerClient.updatePrazoCorrespondencia(tokenJwt).block(TIMEOUT_LONGO);
        } catch(Exception e) {
            logger.error("executePrazoCorrespondenciaTask.exc={}", e.getMessage());
        }
    };

    // JOB para atualização da obrigação (situação PRAZOEXEDIDO) - cada 30 min - de 1 às 7 AM
    Runnable executePrazoObrigacaoTask = () -> {
        try{
            // This runs every 30 minutes from 01:00 through 07:30.
            schedulerClient.updatePrazoObrigacao(tokenJwt).block(TIMEOUT_LONGO);
        } catch(Exception e) {
            logger.error("executePrazoObrigacaoTask.exc={}", e.getMessage());
        }
    };

    // Serviço de atualização dos dados dos municipios (CEP, LAT e LON) - diariamente 0h
    Runnable updateDadosIbgeTask = () -> {
        try{
            logger.debug("Starting executeUpdateDadosIbge JOB...");
            // The call is made without waiting on any result; only exceptions thrown by the call
            // itself reach the catch below.
            schedulerClient.updateDadosIbge(tokenJwt);
        } catch(Exception e) {
            logger.error("updateDadosIbgeTask.exc={}", e.getMessage());
        }
    };

    // Serviço de atualização dos indicadores das rodovias - cada 3h
    Runnable updateIndicadoresRodoviasTask = () -> {
        try{
            logger.debug("Starting executeIndicadoresRodovia JOB...");
            // The call is made without waiting, as in updateDadosIbgeTask.
            schedulerClient.updateIndicadoresRodovias(tokenJwt);
        } catch(Exception e) {
            logger.error("updateIndicadoresRodoviasTask.exc={}", e.getMessage());
        }
    };

    // Ativando/desativando usuários SSO - 6:30, 12:30, 18:30, 22:30
    Runnable updateUsuariosInativosSSOTask = () -> {
        try{
            logger.debug("Starting updateUsuariosInativosSSO JOB...");

            // The call is made without waiting, as in updateDadosIbgeTask.
            schedulerClient.updateUsuariosInativosSSO(tokenJwt);
        } catch(Exception e) {
            logger.error("updateUsuariosInativosSSOTask.exc={}", e.getMessage());
        }
    };

    // Verificando o status da assinatura de documento feita no DOCUSIGN  - cada 5min
    Runnable checkDocusignStatusTask = () -> {
        try{
            logger.debug("Starting checkDocusignStatusTask JOB...");

            schedulerClient.checkDocusignStatus(tokenJwt).block(TIMEOUT_MEDIO);
        } catch(Exception e) {
            logger.error("checkDocusignStatusTask.exc={}", e.getMessage());
        }
    };

    // Recuperando o documento assinado no DOCUSIGN  - cada 5min
    Runnable checkDocusignDocumentTask = () -> {
        try{
            logger.debug("Starting checkDocusignDocumentTask JOB...");

            schedulerClient.checkDocusignDocumentTask(tokenJwt).block(TIMEOUT_MEDIO);
        } catch(Exception e) {
            logger.error("checkDocusignDocumentTask.exc={}", e.getMessage());
        }
    };

    // Verificando as pendências no KARTADO  - cada 5min
    Runnable checkKartadoPendenciasTask = () -> {
        try{
            logger.debug("Starting checkKartadoPendenciasTask JOB...");

            // As in enriquecerCorrespIATask, the wait here is limited by the medium timeout.
            schedulerClient.checkKartadoPendencias(tokenJwt).block(TIMEOUT_MEDIO);
        } catch(Exception e) {
            logger.error("checkKartadoPendenciasTask.exc={}", e.getMessage());
        }
    };

}
