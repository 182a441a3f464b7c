/*
 * Covers the mail scheduler in two tests. The first starts a small SMTP responder on a free port
 * in a daemon thread and points company 1's SMTP port setting at it. It then queues an e-mail
 * through `CoreService` and triggers the scheduler until the subject shows up in the captured
 * data, restoring the old port in `finally`. The second creates two correspondences through
 * `CorrespondenciaService` and sets their deadlines by SQL between two runs of the daily digest.
 * It then checks the queued digest e-mails, and removes every e-mail row above the earlier maximum
 * id along with both correspondences.
 */
package br.com.galmetec.gesconsys.rest.scheduler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

import br.com.galmetec.gesconsys.beans.core.TipoModulo;
import br.com.galmetec.gesconsys.beans.core.mail.Email;
import br.com.galmetec.gesconsys.beans.core.mail.EmailDestinatario;
import br.com.galmetec.gesconsys.beans.core.mail.TipoDestinatario;
import br.com.galmetec.gesconsys.beans.correspondencia.Correspondencia;
import br.com.galmetec.gesconsys.business.CoreService;
import br.com.galmetec.gesconsys.business.services.CorrespondenciaService;
import br.com.galmetec.gesconsys.rest.ApiTest;

/**
 * A queued e-mail is sent by POST /api/schedulers/mails to an SMTP server the test starts, company GES's
 * RefCode EMAIL.SMTPPORT_CRP pointing at it for the test; the daily correspondence digest queues its e-mail.
 */
class SchedulersRestServicesTest extends ApiTest {

    /**
     * The port change and its restore share this one statement, so both touch exactly the same
     * row; the port is bound as text.
     */
    private static final String PORTA = "UPDATE ref_code SET ref_val = ? WHERE oid_empresa = 1 AND ref_name = 'EMAIL.SMTPPORT_CRP'";

    @Autowired
    CoreService coreService;

    @Autowired
    JdbcTemplate jdbc;

    @Autowired
    CorrespondenciaService correspondenciaService;

    @Test
    void queuedMailArrivesAtTheSmtpServer() throws Exception {
        // A `StringBuffer` is used because the server thread appends while the test thread reads,
        // and its methods are synchronized.
        StringBuffer recebido = new StringBuffer();
        // The current port is read first so that `finally` can put it back.
        String porta = jdbc.queryForObject("SELECT ref_val FROM ref_code WHERE oid_empresa = 1 AND ref_name = 'EMAIL.SMTPPORT_CRP'", String.class);
        // Port 0 lets the operating system pick any free port. Closing the socket at the end of
        // the try makes `accept` fail, which ends the server loop.
        try (ServerSocket smtp = new ServerSocket(0)) {
            Thread servidor = new Thread(() -> atender(smtp, recebido));
            // As a daemon, a thread still blocked in `accept` cannot keep the JVM alive.
            servidor.setDaemon(true);
            servidor.start();
            // The setting is changed only after the server is listening, so the first scheduler
            // run can already connect.
            jdbc.update(PORTA, String.valueOf(smtp.getLocalPort()));

            String assunto = unico("Aviso de teste");
            Email email = new Email();
            // Company 1, origin the correspondences module, and one TO recipient; `saveEmail`
            // queues it with an HTML body.
            email.getId().setIdEmpresa(1);
            email.setAssunto(assunto);
            email.setOrigem(TipoModulo.CORRESPONDENCIAS.getSigla());
            email.setDestinatarios(new ArrayList<>());
            email.getDestinatarios().add(new EmailDestinatario(1, 1, TipoDestinatario.EMAIL_TO));
            coreService.saveEmail(email, "<p>Aviso</p>");

            // a batch sends at most 25 of the pending e-mails, oldest first
            for (int i = 0; i < 10 && !recebido.toString().contains(assunto); i++)
                ok(200, "POST", "/api/schedulers/mails", null);
            // Up to ten scheduler runs are tried, because older pending mail may be sent first.
            // The captured DATA lines must hold the Subject header of this mail.
            assertTrue(recebido.toString().contains("Subject: " + assunto), recebido.toString());
        } finally {
            // Restores the original port even when the assertion above fails.
            jdbc.update(PORTA, porta);
        }
    }

    @Test
    void dailyDigestPassesOverCorrespondenceWithoutDeadlineAndListsCriticalOne() throws Exception {
        // Gives the highest e-mail id before the test, or 0 on an empty table. Every e-mail above
        // it counts as produced here and is deleted in `finally`.
        Integer ultimo = jdbc.queryForObject("SELECT coalesce(max(oid_email), 0) FROM email", Integer.class);
        List<Integer> ids = new ArrayList<>();
        // Binding null clears the deadline; binding a number sets it.
        String prazo = "UPDATE correspondencia SET nro_prazo = ? WHERE oid_empresa = 1 AND oid_correspondencia = ?";
        try {
            String assunto = null;
            // Two correspondences of type 920, both received today. The subject of the first is
            // kept for searching the digest content.
            for (int i = 0; i < 2; i++) {
                Correspondencia corresp = new Correspondencia();
                corresp.getId().setIdEmpresa(1);
                corresp.setIdTipoCorrespondencia(920);
                corresp.setIdEntidade(900);
                corresp.setIdArea(900);
                corresp.setIdResponsavelArea(1);
                corresp.setAnoReferencia(2026);
                corresp.setMesReferencia(12);
                corresp.setAssunto(unico("Diario"));
                corresp.setDatRecebimento(LocalDate.now());
                // Each id is collected right after creation, so `finally` removes whatever was
                // created even if a later step fails.
                ids.add(correspondenciaService.createCorrespondencia(corresp, null, new ArrayList<>(), null, "admin", "127.0.0.1", null)
                        .getIdCorrespondencia());
                // Keeps only the first correspondence's subject, the one that later gets deadline
                // 3.
                assunto = (assunto == null) ? corresp.getAssunto() : assunto;
            }
            // new correspondences the deadline update has not reached yet
            jdbc.update(prazo, null, ids.get(0));
            jdbc.update(prazo, null, ids.get(1));
            // A digest run over correspondences with no deadline must still answer true.
            assertEquals("true", ok(200, "POST", "/api/schedulers/mails/daily/corresp", null));
            // then a critical one and an important one
            jdbc.update(prazo, 3, ids.get(0));
            // Deadlines of 3 and 7, which, by the existing comment, make one critical and one
            // important.
            jdbc.update(prazo, 7, ids.get(1));
            assertEquals("true", ok(200, "POST", "/api/schedulers/mails/daily/corresp", null));
            // Counts digest e-mails above the earlier maximum whose content mentions the first
            // subject. Greater than zero allows for both runs having queued one.
            assertTrue(jdbc.queryForObject("SELECT count(*) FROM email e JOIN email_conteudo c ON c.oid_email = e.oid_email WHERE e.oid_email > ?"
                    + " AND e.des_assunto LIKE 'Diário correspondências GES%' AND c.des_conteudo LIKE ?", Integer.class, ultimo,
                    "%" + assunto + "%") > 0);
            // the subject counts every list
            String titulo = jdbc.queryForObject("SELECT e.des_assunto FROM email e JOIN email_destinatario d ON d.oid_email = e.oid_email"
                    + " WHERE e.oid_email > ? AND d.oid_usuario_destino = 1 AND e.des_assunto LIKE 'Diário correspondências GES%'"
                    + " ORDER BY e.oid_email DESC LIMIT 1", String.class, ultimo);
            // The newest digest for user 1 must name both the critical and the important counts in
            // its subject.
            assertTrue(titulo.contains("Críticas: ") && titulo.contains("Importantes: "), titulo);
        } finally {
            // Recipients and contents are deleted before the e-mail rows they refer to.
            for (String tabela : new String[] { "email_destinatario", "email_conteudo", "email" })
                jdbc.update("DELETE FROM " + tabela + " WHERE oid_email > ?", ultimo);
            for (Integer id : ids)
                for (String tabela : new String[] { "correspondencia_historico", "correspondencia_responsavel", "correspondencia" })
                    jdbc.update("DELETE FROM " + tabela + " WHERE oid_empresa = 1 AND oid_correspondencia = ?", id);
        }
    }

    /** Answers every SMTP command and keeps what DATA carries. */
    private static void atender(ServerSocket smtp, StringBuffer recebido) {
        // Serves one connection at a time until the socket is closed.
        while (!smtp.isClosed()) {
            try (Socket s = smtp.accept();
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                    PrintWriter out = new PrintWriter(s.getOutputStream())) {
                // The 220 greeting is sent before anything is read, because an SMTP client waits
                // for it.
                out.print("220 teste\r\n");
                out.flush();
                // `dados` is true between the DATA command and the line holding a single ".".
                boolean dados = false;
                // Flushing after every line read sends each reply at once. `readLine` strips the
                // CRLF, so the end-of-data marker arrives as ".".
                for (String linha; (linha = in.readLine()) != null; out.flush()) {
                    if (dados) {
                        // Every DATA line, headers such as Subject included, is appended, and so
                        // is the final "." itself; then 250 closes the message.
                        dados = !linha.equals(".");
                        recebido.append(linha).append('\n');
                        if (!dados)
                            out.print("250 ok\r\n");
                    } else if (linha.toUpperCase().startsWith("DATA")) {
                        dados = true;
                        // 354 tells the client to start sending the message lines.
                        out.print("354 dados\r\n");
                    } else {
                        // QUIT gets 221; every other command, such as EHLO, MAIL FROM or RCPT TO,
                        // gets 250. The loop then reads on until the client closes.
                        out.print(linha.toUpperCase().startsWith("QUIT") ? "221 fim\r\n" : "250 ok\r\n");
                    }
                }
            } catch (IOException e) {
                // the server socket was closed at the end of the test
            }
        }
    }
}
