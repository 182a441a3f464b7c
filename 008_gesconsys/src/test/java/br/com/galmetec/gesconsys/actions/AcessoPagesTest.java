/*
 * Runs the whole application on a random port and drives its pages through JsfClient against the
 * real database. Before each test a fixed user is created through PagesTestSupport. After each
 * test its reset tokens, audit rows and queued e-mails are deleted before the user itself, so the
 * fixed id is free for the next run. One test follows a forward link. One covers login, menu,
 * company switch and password change in sequence on one session. One resets a password by a stored
 * token, then requests a new reset and follows the link found in the stored e-mail.
 */
package br.com.galmetec.gesconsys.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

import br.com.galmetec.gesconsys.business.services.SegurancaService;
import br.com.galmetec.gesconsys.helper.EncodeDecodeURL;
import br.com.galmetec.gesconsys.utils.ResetTokenUtils;

/**
 * Access through the pages: login (and its error), the module menu, the company switch, the
 * change of one's own password, and the forgotten-password request and reset; a forward link
 * opened before the login leads to its page after it.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class AcessoPagesTest {

	/**
	 * Cleanup relies on this id and login matching what criaUsuario inserted.
	 */
	private static final int ID_USUARIO = 95101;
	private static final String LOGIN = "teste.acesso";

	@Value("${local.server.port}")
	int port;

	@Autowired
	JdbcTemplate jdbc;

	@Autowired
	SegurancaService segurancaService;

	@BeforeEach
	void criaUsuario() {
		PagesTestSupport.criaUsuario(jdbc, ID_USUARIO, LOGIN, "Senha123", 1, 2);
	}

	@AfterEach
	void removeUsuario() {
		// Rows that name the user are removed before the user itself.
		jdbc.update("DELETE FROM usuario_reset_token WHERE oid_usuario = ?", ID_USUARIO);
		jdbc.update("DELETE FROM usuario_auditoria WHERE oid_usuario = ?", ID_USUARIO);
		// the queued reset e-mail: email_destinatario references the e-mail that deleteUsuario removes
		for (Map<String, Object> email : jdbc.queryForList("SELECT oid_email, oid_empresa FROM email_destinatario WHERE oid_usuario_destino = ?", ID_USUARIO)) {
			// Recipients and content go before the e-mail row they belong to, each matched on both
			// e-mail id and company id.
			for (String tabela : new String[] { "email_destinatario", "email_conteudo", "email" }) {
				jdbc.update("DELETE FROM " + tabela + " WHERE oid_email = ? AND oid_empresa = ?", email.get("oid_email"), email.get("oid_empresa"));
			}
		}
		segurancaService.deleteUsuario(ID_USUARIO);
	}

	@Test
	void linkEncaminhadoAbreSuaPaginaDepoisDoLogin() throws Exception {
		JsfClient client = new JsfClient(port);
		// Opened with no session, so the login that follows must lead to the encoded page instead
		// of main.
		client.open("/forwardUrl?fwId=" + new EncodeDecodeURL().encode("/pages/alterarSenha.xhtml"));
		client.login(LOGIN, "Senha123");
		assertTrue(client.url().startsWith("/pages/alterarSenha"), client.url());
	}

	@Test
	void loginMenuTrocaDeEmpresaESenha() throws Exception {
		JsfClient client = new JsfClient(port);
		// A wrong password keeps the client on the login page, showing the error text.
		client.login(LOGIN, "errada");
		assertTrue(client.url().endsWith("/pages/login.xhtml"));
		assertTrue(client.body().contains("Usuário ou senha inválidos"), client.body());

		String main = client.login(LOGIN, "Senha123");
		assertTrue(client.url().startsWith("/pages/main"), client.url());
		// Main shows the security module and the first company's name.
		assertTrue(main.contains("Segurança") && main.contains("Gescon Concessionária"), main);

		// Fires the select's valueChange AJAX event with company 2; reopening main then shows that
		// company.
		client.ajax("menuForm", "menuForm:empresaSel", "menuForm:empresaSel", "valueChange", Map.of("menuForm:empresaSel_input", "2"));
		assertTrue(client.open("/pages/main.xhtml").contains("Teste Concessionária"), client.body());

		client.open("/pages/alterarSenha.xhtml");
		// Empty fields leave the page in place with a 200 rather than an error page.
		client.submit("senhaForm", "senhaForm:alterar", Map.of("senhaForm:novaSenha", "", "senhaForm:confirmarSenha", ""));
		assertTrue(client.last.statusCode() == 200 && client.url().startsWith("/pages/alterarSenha"), client.url());
		String erro = client.submit("senhaForm", "senhaForm:alterar", Map.of("senhaForm:novaSenha", "Nova1234", "senhaForm:confirmarSenha", "Outra999"));
		assertTrue(erro.contains("não são iguais"), erro);
		// A valid change returns the user to login, and the new password is required from then on.
		client.submit("senhaForm", "senhaForm:alterar", Map.of("senhaForm:novaSenha", "Nova1234", "senhaForm:confirmarSenha", "Nova1234"));
		assertTrue(client.url().startsWith("/pages/login"), client.url());
		client.login(LOGIN, "Nova1234");
		assertTrue(client.url().startsWith("/pages/main"), client.url());
	}

	@Test
	void esqueciESenhaRedefinidaPeloLink() throws Exception {
		// the link of the e-mail carries a token that only its hash identifies in the database
		jdbc.update("INSERT INTO usuario_reset_token (oid_token, des_canal, dat_criacao, dat_expiracao, oid_empresa, oid_usuario,"
				+ " des_ip_origem, des_token_hash) VALUES (?, 'GES', now(), now() + interval '1 hour', 1, ?, '127.0.0.1', ?)",
				ID_USUARIO, ID_USUARIO, ResetTokenUtils.hash("token-" + ID_USUARIO));
		JsfClient client = new JsfClient(port);
		// A token with no stored hash gets the invalid-link page.
		assertTrue(client.open("/pages/redefinirSenha.xhtml?token=outro").contains("Este link não é mais válido"));
		assertTrue(client.open("/pages/redefinirSenha.xhtml?token=token-" + ID_USUARIO).contains(LOGIN));
		// Rendering @all makes the response carry the whole page.
		client.ajax("redefinirForm", "redefinirForm:redefinir", "@all", null,
				Map.of("redefinirForm:senha", "Reset5678", "redefinirForm:confirmacao", "Reset5678"));
		client.login(LOGIN, "Reset5678");
		assertTrue(client.url().startsWith("/pages/main"), client.url());

		// A new client, so the request starts without the session from the reset just done.
		client = new JsfClient(port);
		client.open("/pages/esqueciSenha.xhtml");
		// An empty login is refused with a prompt.
		String vazio = client.ajax("esqueciForm", "esqueciForm:solicitar", "@all", null, Map.of("esqueciForm:login", ""));
		assertTrue(vazio.contains("Informe o nome de usuário ou o e-mail"), vazio);
		// The reply is the same neutral message whether or not the account exists.
		String pedido = client.ajax("esqueciForm", "esqueciForm:solicitar", "@all", null, Map.of("esqueciForm:login", LOGIN));
		assertTrue(pedido.contains("Se houver uma conta associada"), pedido);
		// Polls up to 40 times, 250 ms apart (about ten seconds in all), and stops at the first
		// nonzero count, since the e-mail row may be written after the reply.
		Integer emails = 0;
		for (int i = 0; i < 40 && emails == 0; i++) {
			Thread.sleep(250);
			emails = jdbc.queryForObject("SELECT count(*) FROM email e JOIN email_destinatario d ON d.oid_email = e.oid_email"
					+ " WHERE d.oid_usuario_destino = ? AND e.des_assunto LIKE 'Recuperação de Senha%'", Integer.class, ID_USUARIO);
		}
		// Exactly one reset e-mail, so the request was not queued twice.
		assertEquals(1, emails);
		// the link of the e-mail opens the reset page of WEB (the company's URL.WEBAPP_CONTEXT)
		String corpo = jdbc.queryForObject("SELECT c.des_conteudo FROM email_conteudo c JOIN email_destinatario d ON d.oid_email = c.oid_email"
				+ " AND d.oid_empresa = c.oid_empresa WHERE d.oid_usuario_destino = ?", String.class, ID_USUARIO);
		// Captures only the path and token and drops the fixed host, so the link can be opened on
		// this test's random port.
		Matcher link = Pattern.compile("http://localhost:8080(/pages/redefinirSenha\\.xhtml\\?token=[\\w-]+)").matcher(corpo);
		assertTrue(link.find(), corpo);
		// A fresh client opening the e-mailed link sees the login, so the token in the mail is
		// accepted.
		assertTrue(new JsfClient(port).open(link.group(1)).contains(LOGIN));
	}
}
