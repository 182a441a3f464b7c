package br.com.galmetec.gesconsys.rest.scheduler;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

import br.com.galmetec.gesconsys.beans.core.TipoModulo;
import br.com.galmetec.gesconsys.beans.core.mail.Email;
import br.com.galmetec.gesconsys.beans.core.mail.EmailDestinatario;
import br.com.galmetec.gesconsys.beans.core.mail.TipoDestinatario;
import br.com.galmetec.gesconsys.business.CoreService;
import br.com.galmetec.gesconsys.rest.ApiTest;

/**
 * A queued e-mail is sent by POST /api/schedulers/mails (J59) to an SMTP server the test starts, company GES's
 * RefCode EMAIL.SMTPPORT_CRP pointing at it for the test.
 */
class SchedulersRestServicesTest extends ApiTest {

    private static final String PORTA = "UPDATE ref_code SET ref_val = ? WHERE oid_empresa = 1 AND ref_name = 'EMAIL.SMTPPORT_CRP'";

    @Autowired
    CoreService coreService;

    @Autowired
    JdbcTemplate jdbc;

    @Test
    void queuedMailArrivesAtTheSmtpServer() throws Exception {
        StringBuffer recebido = new StringBuffer();
        String porta = jdbc.queryForObject("SELECT ref_val FROM ref_code WHERE oid_empresa = 1 AND ref_name = 'EMAIL.SMTPPORT_CRP'", String.class);
        try (ServerSocket smtp = new ServerSocket(0)) {
            Thread servidor = new Thread(() -> atender(smtp, recebido));
            servidor.setDaemon(true);
            servidor.start();
            jdbc.update(PORTA, String.valueOf(smtp.getLocalPort()));

            String assunto = unico("Aviso de teste");
            Email email = new Email();
            email.getId().setIdEmpresa(1);
            email.setAssunto(assunto);
            email.setOrigem(TipoModulo.CORRESPONDENCIAS.getSigla());
            email.setDestinatarios(new ArrayList<>());
            email.getDestinatarios().add(new EmailDestinatario(1, 1, TipoDestinatario.EMAIL_TO));
            coreService.saveEmail(email, "<p>Aviso</p>");

            // a batch sends at most 25 of the pending e-mails, oldest first
            for (int i = 0; i < 10 && !recebido.toString().contains(assunto); i++)
                ok(200, "POST", "/api/schedulers/mails", null);
            assertTrue(recebido.toString().contains("Subject: " + assunto), recebido.toString());
        } finally {
            jdbc.update(PORTA, porta);
        }
    }

    /** Answers every SMTP command and keeps what DATA carries. */
    private static void atender(ServerSocket smtp, StringBuffer recebido) {
        while (!smtp.isClosed()) {
            try (Socket s = smtp.accept();
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                    PrintWriter out = new PrintWriter(s.getOutputStream())) {
                out.print("220 teste\r\n");
                out.flush();
                boolean dados = false;
                for (String linha; (linha = in.readLine()) != null; out.flush()) {
                    if (dados) {
                        dados = !linha.equals(".");
                        recebido.append(linha).append('\n');
                        if (!dados)
                            out.print("250 ok\r\n");
                    } else if (linha.toUpperCase().startsWith("DATA")) {
                        dados = true;
                        out.print("354 dados\r\n");
                    } else {
                        out.print(linha.toUpperCase().startsWith("QUIT") ? "221 fim\r\n" : "250 ok\r\n");
                    }
                }
            } catch (IOException e) {
                // the server socket was closed at the end of the test
            }
        }
    }
}
