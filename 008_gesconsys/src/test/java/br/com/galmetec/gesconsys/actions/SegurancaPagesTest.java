/*
 * Drives the security pages as the admin user through JsfClient against the application on a
 * random port, then checks the outcome in the returned markup or directly in the database through
 * JdbcTemplate. Each test opens a page and then posts full form submits or ajax requests that name
 * the form, the source component and the components to render. Row-level component ids carry a
 * table index, so they are read from the current page with id() rather than hard-coded. limpa runs
 * after every test, even a failed one, and removes what the tests create, so a rerun starts from
 * the same rows.
 */
package br.com.galmetec.gesconsys.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

import br.com.galmetec.gesconsys.business.CoreService;

/**
 * The seguranca pages: users with their groups and companies, user groups, the
 * permissions of a group, the audit, sessions and user-actions report, and the scanned signature.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class SegurancaPagesTest {

	/**
	 * Group key inserted directly by permissaoRevogadaEConcedidaAoGrupo and removed in limpa; it
	 * must not clash with a group already in the database.
	 */
	private static final int ID_GRUPO = 95201;

	/**
	 * Port chosen by the random-port web environment, passed to JsfClient so requests reach this
	 * context's server.
	 */
	@Value("${local.server.port}")
	int port;

	@Autowired
	JdbcTemplate jdbc;

	@Autowired
	CoreService coreService;

	/**
	 * The link tables for the test user are cleared before the usuario row, and permissao_grupo
	 * before grupo_usuario, so the rows they point to are deleted last.
	 */
	@AfterEach
	void limpa() {
		jdbc.update("DELETE FROM usuario_grupo WHERE oid_usuario IN (SELECT oid_usuario FROM usuario WHERE des_login = 'teste.novo')");
		jdbc.update("DELETE FROM usuario_empresa WHERE oid_usuario IN (SELECT oid_usuario FROM usuario WHERE des_login = 'teste.novo')");
		jdbc.update("DELETE FROM usuario_extensao_perfil WHERE oid_usuario IN (SELECT oid_usuario FROM usuario WHERE des_login = 'teste.novo')");
		jdbc.update("DELETE FROM usuario WHERE des_login = 'teste.novo'");
		jdbc.update("DELETE FROM permissao_grupo WHERE oid_grupo_usuario = ?", ID_GRUPO);
		// The OR also catches the group saved through the page, whose key is generated, when its
		// test stops before deleting it.
		jdbc.update("DELETE FROM grupo_usuario WHERE oid_grupo_usuario = ? OR des_grupo_usuario = 'Grupo de teste'", ID_GRUPO);
	}

	/**
	 * Returns capture group 1 of the first match and fails the test with the regex as message when
	 * nothing matches; for example, a page holding id="usuariosForm:tableUsuarios:0:excluir"
	 * yields "usuariosForm:tableUsuarios:0:excluir".
	 */
	private static String id(String page, String regex) {
		Matcher matcher = Pattern.compile(regex).matcher(page);
		assertTrue(matcher.find(), regex);
		return matcher.group(1);
	}

	@Test
	void usuarioComGrupoEEmpresaSalvoEExcluidoEGrupoDeUsuarios() throws Exception {
		JsfClient client = JsfClient.admin(port);
		client.open("/pages/seguranca/usuarioEdit.xhtml");
		Map<String, String> dados = Map.of("usuarioForm:login", "teste.novo", "usuarioForm:nome", "Novo Teste", "usuarioForm:email",
				"novo@gescon.local", "usuarioForm:novaSenha", "Senha123", "usuarioForm:confirmarSenha", "Senha123", "usuarioForm:inativo_input", "1");
		// The first save is refused because no group is attached yet; the same dados map is
		// submitted again after a group and a company are added.
		assertTrue(client.submit("usuarioForm", "usuarioForm:salvar", dados).contains("Adicione o usuário ao menos a um grupo"));
		// Adding a group opens the entry, and saveGrupo sends group 1 as the chosen value; the
		// company steps repeat this pattern with company 2.
		client.ajax("usuarioForm", "usuarioForm:adicionarGrupo", "usuarioForm:adicionarGrupo", null, Map.of());
		client.ajax("usuarioForm", "usuarioForm:saveGrupo", "usuarioForm:saveGrupo usuarioForm:idGrupoUsuario", null,
				Map.of("usuarioForm:idGrupoUsuario_input", "1"));
		client.ajax("usuarioForm", "usuarioForm:adicionarEmpresa", "usuarioForm:adicionarEmpresa", null, Map.of());
		String empresas = client.ajax("usuarioForm", "usuarioForm:saveEmpresa", "usuarioForm:saveEmpresa usuarioForm:idEmpresa", null,
				Map.of("usuarioForm:idEmpresa_input", "2"));
		// The saveEmpresa response shows both the group and the company, so the earlier ajax steps
		// are held in the same server-side view state.
		assertTrue(empresas.contains("Administradores") && empresas.contains("TST - Teste"), empresas);
		assertTrue(client.submit("usuarioForm", "usuarioForm:salvar", dados).contains("Usuário salvo com sucesso"));
		// Counting through both joins yields 1 only when the user, its link to company 2 and its
		// link to group 1 were all stored.
		assertEquals(1, jdbc.queryForObject("SELECT count(*) FROM usuario u JOIN usuario_empresa e ON e.oid_usuario = u.oid_usuario"
				+ " JOIN usuario_grupo g ON g.oid_usuario = u.oid_usuario WHERE u.des_login = 'teste.novo' AND e.oid_empresa = 2"
				+ " AND g.oid_grupo_usuario = 1", Integer.class));

		client.open("/pages/seguranca/usuarios.xhtml");
		// "@all" renders the whole page, so the table markup with the row's buttons comes back;
		// ">Inativo<" reflects the inativo_input value "1" sent on save.
		String lista = client.ajax("usuariosForm", "usuariosForm:pesquisar", "@all", null, Map.of("usuariosForm:desPesquisa", "teste.novo"));
		assertTrue(lista.contains(">Inativo<"), lista);
		String excluir = id(lista, "id=\"(usuariosForm:tableUsuarios:\\d+:excluir)\"");
		String excluido = client.ajax("usuariosForm", excluir, excluir, null, Map.of());
		assertTrue(excluido.contains("Usuário foi excluído com sucesso"), excluido);
		assertEquals(0, jdbc.queryForObject("SELECT count(*) FROM usuario WHERE des_login = 'teste.novo'", Integer.class));

		client.open("/pages/seguranca/grupoUsuarioEdit.xhtml");
		// An empty description must be stopped by the required-field message before anything is
		// stored.
		assertTrue(client.submit("grupoForm", "grupoForm:salvar", Map.of("grupoForm:descricao", "")).contains("o valor é necessário"));
		String grupos = client.submit("grupoForm", "grupoForm:salvar",
				Map.of("grupoForm:descricao", "Grupo de teste", "grupoForm:moduloCorrespondencia_input", "on"));
		// A successful save leads to the group list page, which already shows the new group.
		assertTrue(client.url().startsWith("/pages/seguranca/gruposUsuarios") && grupos.contains("Grupo de teste"), grupos);
		// ind_modulos 'CRP' confirms that the checked moduloCorrespondencia option was stored with
		// the group.
		Integer idGrupo = jdbc.queryForObject("SELECT oid_grupo_usuario FROM grupo_usuario WHERE des_grupo_usuario = 'Grupo de teste'"
				+ " AND ind_modulos = 'CRP'", Integer.class);
		// The lazy .*? takes the first delete button after the group name; without DOTALL the name
		// and the button id must be on the same line of markup.
		String excluirGrupo = id(grupos, "Grupo de teste.*?id=\"(gruposForm:tableGrupos:\\d+:excluir)\"");
		Map<String, String> param = new HashMap<>();
		param.put("idGrupoUsuario", idGrupo.toString());
		client.ajax("gruposForm", excluirGrupo, excluirGrupo, null, param);
		assertEquals(0, jdbc.queryForObject("SELECT count(*) FROM grupo_usuario WHERE oid_grupo_usuario = ?", Integer.class, idGrupo));
	}

	@Test
	void senhaSemConfirmacaoRecusada() throws Exception {
		JsfClient client = JsfClient.admin(port);
		client.open("/pages/seguranca/usuarioEdit.xhtml");
		String erro = client.submit("usuarioForm", "usuarioForm:salvar", Map.of("usuarioForm:login", "teste.novo", "usuarioForm:nome", "Novo Teste",
				"usuarioForm:email", "novo@gescon.local", "usuarioForm:novaSenha", "Senha123", "usuarioForm:confirmarSenha", ""));
		assertTrue(erro.contains("A senha e a confirmação da senha não são iguais."), erro);
	}

	@Test
	void permissaoRevogadaEConcedidaAoGrupo() throws Exception {
		// The group gets the 'Ações do Usuário' permission up front, so the first loop pass has
		// something to revoke.
		jdbc.update("INSERT INTO grupo_usuario (oid_grupo_usuario, des_grupo_usuario, ind_admin, dat_hor_cadastro, oid_usuario_ins)"
				+ " VALUES (?, 'Permissoes de teste', 0, now(), 1)", ID_GRUPO);
		Integer idAcoes = jdbc.queryForObject("SELECT oid_modulo FROM modulo_acesso WHERE des_nome = 'Ações do Usuário'", Integer.class);
		jdbc.update("INSERT INTO permissao_grupo (oid_grupo_usuario, oid_modulo, dat_hor_cadastro, oid_usuario_ins) VALUES (?, ?, now(), 1)",
				ID_GRUPO, idAcoes);
		// Returns 0 or 1 for the group and module, compared against the numeric value of tipo.
		String sql = "SELECT count(*) FROM permissao_grupo WHERE oid_grupo_usuario = ? AND oid_modulo = ?";

		JsfClient client = JsfClient.admin(port);
		client.open("/pages/seguranca/permissoesAcesso.xhtml");
		// Pass "0" revokes and expects a count of 0; pass "1" grants and expects 1. Each pass
		// reselects the group so the module table is rendered again.
		for (String tipo : new String[] { "0", "1" }) {
			String modulos = client.ajax("permissoesForm", "permissoesForm:grupo", "permissoesForm:grupo", "valueChange",
					Map.of("permissoesForm:grupo_input", String.valueOf(ID_GRUPO)));
			// Picks the module link whose visible text is Segurança, whatever its row index.
			String segurancaLink = id(modulos, "id=\"(permissoesForm:tableModulos:\\d+:modulo)\"[^>]*>Segurança<");
			String modulo = client.ajax("permissoesForm", segurancaLink, segurancaLink, null,
					Map.of("idModulo", jdbc.queryForObject("SELECT oid_modulo FROM modulo_acesso WHERE des_nome = 'SEGURANCA'", String.class)));
			assertTrue(modulo.contains("Ações do Usuário"), modulo);
			// The button id ends in revogar or conceder depending on the pass.
			String botao = id(modulo, "id=\"(permissoesForm:tablePermissoes:\\d+:" + ("0".equals(tipo) ? "revogar" : "conceder") + ")\"");
			client.ajax("permissoesForm", botao, botao, null, Map.of("idModulo", idAcoes.toString(), "tipoPermissao", tipo));
			// Only salvar writes the change, so the count is checked after it.
			client.ajax("permissoesForm", "permissoesForm:salvar", "permissoesForm:salvar", null, Map.of());
			assertEquals(Integer.valueOf(tipo), jdbc.queryForObject(sql, Integer.class, ID_GRUPO, idAcoes));
		}
	}

	@Test
	void auditoriaSessoesEAcoesDoUsuarioComExcel() throws Exception {
		JsfClient client = JsfClient.admin(port);
		client.open("/pages/seguranca/auditoria.xhtml");
		client.ajax("auditoriaForm", "auditoriaForm:modulo", "auditoriaForm:modulo", "valueChange", Map.of("auditoriaForm:modulo_input", "S"));
		// Both dates are today in dd/MM/yyyy, so only entries recorded today are searched.
		String hoje = LocalDate.now().format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));
		String auditoria = client.ajax("auditoriaForm", "auditoriaForm:pesquisar", "@all", null, Map.of("auditoriaForm:modulo_input", "S",
				"auditoriaForm:datInicial_input", hoje, "auditoriaForm:datFinal_input", hoje));
		// Either form is accepted because the apostrophes may come back escaped as &#39; or
		// literal.
		assertTrue(auditoria.contains("Login com sucesso, usuário &#39;admin&#39;") || auditoria.contains("Login com sucesso, usuário 'admin'"), auditoria);

		// The sessions page must list the admin's open session by its name.
		assertTrue(client.open("/pages/seguranca/sessoesUsuarios.xhtml").contains("Administrador"));

		client.open("/pages/relatorios/acoesUsuario.xhtml");
		// with no type chosen the report lists business-rule actions only, not logins
		assertFalse(client.ajax("acoesForm", "acoesForm:pesquisar", "@all", null, Map.of("acoesForm:dataInicial_input", hoje,
				"acoesForm:dataFinal_input", hoje)).contains("Login com sucesso"));
		// Choosing module S and type 1 widens the report so the login entries appear.
		client.ajax("acoesForm", "acoesForm:modulo", "acoesForm:modulo", "valueChange", Map.of("acoesForm:modulo_input", "S"));
		assertTrue(client.ajax("acoesForm", "acoesForm:pesquisar", "@all", null, Map.of("acoesForm:modulo_input", "S", "acoesForm:tipo_input", "1",
				"acoesForm:dataInicial_input", hoje, "acoesForm:dataFinal_input", hoje)).contains("Login com sucesso"));
		// The export response is kept in client.last; an .xlsx file is a ZIP archive, whose first
		// byte is 'P' of "PK".
		client.submit("acoesForm", "acoesForm:exportar", Map.of());
		assertTrue(client.last.headers().firstValue("Content-Disposition").orElse("").contains(".xlsx"), client.last.headers().map().toString());
		assertEquals('P', client.last.body()[0]);
	}

	@Test
	void assinaturaDigitalizadaAplicadaAoPdf() throws Exception {
		// The repository directory for company 1 is created first, so the upload and the signed
		// PDF steps find it in place.
		Files.createDirectories(Path.of(coreService.getRepoPath(1)));
		JsfClient client = JsfClient.admin(port);
		client.open("/pages/seguranca/assinaturasUsuarios.xhtml");
		client.ajax("assinaturasForm", "assinaturasForm:selecionarUsuario", "assinaturasForm:selecionarUsuario", null, Map.of());
		// Row key 1 is selected in the user dialog and confirmed; the rendered table must show
		// Administrador.
		String usuario = client.ajax("assinaturasForm", "assinaturasForm:confirmarUsuario", "assinaturasForm:confirmarUsuario assinaturasForm:tableUsuarios",
				null, Map.of("assinaturasForm:tableUsuarios_selection", "1"));
		assertTrue(usuario.contains("Administrador"), usuario);
		// The bytes decoded from this Base64 literal are sent as the signature image with type
		// image/png.
		byte[] png = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==");
		String enviada = client.upload("assinaturasForm", "assinaturasForm:upload", "assinatura.png", "image/png", png);
		assertTrue(enviada.contains("incluído com sucesso"), enviada);

		client.open("/pages/seguranca/validarAssinatura.xhtml");
		// Validating before any file is attached must give the missing-attachment message.
		assertTrue(client.submit("validarForm", "validarForm:validar", Map.of()).contains("Anexo do documento não informado"));
		ByteArrayOutputStream pdf = new ByteArrayOutputStream();
		// A one-page blank PDF built in memory serves as the document to sign.
		try (PDDocument doc = new PDDocument()) {
			doc.addPage(new PDPage());
			doc.save(pdf);
		}
		client.upload("validarForm", "validarForm:upload", "documento.pdf", "application/pdf", pdf.toByteArray());
		// User 1, whose signature was just uploaded, is chosen; the response must be a PDF,
		// checked by content type and the "%PDF" header.
		client.submit("validarForm", "validarForm:validar", Map.of("validarForm:usuario_input", "1"));
		assertEquals("application/pdf", client.last.headers().firstValue("Content-Type").orElse(""));
		assertTrue(new String(client.last.body(), 0, 5).startsWith("%PDF"));
	}
}
