/*
 * Spring Boot integration tests that start the whole application on a random port, drive its JSF
 * pages through a JsfClient, and check both the returned markup and the rows left in the database
 * through JdbcTemplate. Before each test a document type with a fixed id is inserted. Tests that
 * need a correspondence create it through novaCorrespondencia, which stores its id in
 * idCorrespondencia; after each test, limpa reads that id and deletes the dependent rows, child
 * tables first. Other fixtures use fixed ids (entity 95302, licences 95351 and 95352) or
 * descriptions starting with "Teste", and limpa removes those after every test whether or not a
 * correspondence was made.
 */
package br.com.galmetec.gesconsys.actions;

import static br.com.galmetec.gesconsys.helpers.DocumentoExtratorServiceTest.pdf;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.catalina.Context;
import org.apache.catalina.Session;
import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.Mockito;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.tomcat.TomcatWebServer;
import org.springframework.boot.web.server.context.WebServerApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.util.ReflectionTestUtils;

import br.com.galmetec.gesconsys.actions.documentos.AssinaturaDigitalMBean;
import br.com.galmetec.gesconsys.beans.correspondencia.Correspondencia;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaAnexo;
import br.com.galmetec.gesconsys.beans.correspondencia.ModeloAssinatura;
import br.com.galmetec.gesconsys.beans.correspondencia.ModeloAssinaturaItem;
import br.com.galmetec.gesconsys.beans.correspondencia.TipoAnexoCorrespondencia;
import br.com.galmetec.gesconsys.beans.correspondencia.TipoAprovacaoCorrespondencia;
import br.com.galmetec.gesconsys.beans.documentos.AssinaturaDigital;
import br.com.galmetec.gesconsys.beans.documentos.AssinaturaDigitalItem;
import br.com.galmetec.gesconsys.beans.documentos.AssinaturaEnvelope;
import br.com.galmetec.gesconsys.beans.ged.Anexo;
import br.com.galmetec.gesconsys.business.services.CorrespondenciaService;
import br.com.galmetec.gesconsys.business.services.DocumentoService;
import br.com.galmetec.gesconsys.business.services.DocusignService;
import br.com.galmetec.gesconsys.utils.io.UploadedFileInfo;

import com.sun.net.httpserver.HttpServer;

/**
 * The correspondence pages: the search pushes its counters, a new correspondence
 * without entity is refused with the service message, the PDF-minuta wizard creates one from what it
 * extracts, the edit page offers the types of its class, refuses an approver without minuta, shows the
 * approval at once and refuses a protocol without date, a document type is registered, the approvers
 * report exports Excel, the pending report shows a column per area, the public signature check refuses a wrong captcha, and a Kartado reporting is
 * created and deleted from the edit page. The letter number is generated from the model chosen in its dialog, the edit page adds a recipient,
 * asks for an extension and sends to protocol with its date, the search tabs follow the saved column preferences, and a minuta template's
 * test fills the template of its row. Logging out of the edit page releases its lock, and the links search still offers licences once one is linked.
 * A signature model is edited with its items kept, the search exports Excel with the closed tab empty, the DocuSign download is the signed
 * PDF, and the public signature check links the signed document, opened without login. A minuta of a refused extension is not stored.
 * The signing list counts the user's own items over all pages, and a wizard save whose document fails to store keeps no record.
 * Deleting the only signature of an envelope deletes the envelope too.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class CorrespondenciaPagesTest {

	/**
	 * Id of the document type that tipo inserts before each test and limpa deletes after it. Tests
	 * use it as the correspondence type and expect it among the offered options.
	 */
	private static final int ID_TIPO = 95301;

	/**
	 * The random port the embedded server bound for this run. Every JsfClient is built with it so
	 * its requests reach this application instance.
	 */
	@Value("${local.server.port}")
	int port;

	@Autowired
	JdbcTemplate jdbc;

	@Autowired
	CorrespondenciaService correspondenciaService;

	@Autowired
	DocumentoService documentoService;

	/**
	 * Root of the file repository. The wizard test builds the current day's storage folder under
	 * it so it can make storing the document fail.
	 */
	@Value("${infra.repo.path}")
	String repositorio;

	/**
	 * Gives access to the embedded Tomcat, whose session manager is searched for the captcha text
	 * a visitor's session holds.
	 */
	@Autowired
	WebServerApplicationContext contexto;

	/**
	 * Id of the correspondence the current test created, or null when none was created. JUnit
	 * makes a new instance for each test by default, so it starts as null and limpa only sees this
	 * test's record.
	 */
	private Integer idCorrespondencia;

	/**
	 * ON CONFLICT DO NOTHING keeps the insert from failing when a row for this id already exists.
	 */
	@BeforeEach
	void tipo() {
		jdbc.update("INSERT INTO tipo_documento (oid_empresa, oid_tipo_documento, ind_classe_documento, des_tipo_documento, ind_modulos,"
				+ " ind_resposta_corresp, ind_status, dat_hor_cadastro, oid_usuario_ins) VALUES (1, ?, 'COR', 'Ofício de teste', 'C', 1, 'A', now(), 1)"
				+ " ON CONFLICT DO NOTHING", ID_TIPO);
	}

	/**
	 * Deletes children before their parent. Reporting links, extensions and recipients go first.
	 * Signature items are found through their signature, so they must go before
	 * assinatura_digital. The loop then ends with correspondencia itself. The cleanups after the
	 * null check run every time, because some tests create types, models or licences without a
	 * correspondence.
	 */
	@AfterEach
	void limpa() {
		if (idCorrespondencia != null) {
			jdbc.update("DELETE FROM kartado_apontamento WHERE oid_correspondencia = ?", idCorrespondencia);
			jdbc.update("DELETE FROM corresp.correspondencia_prorrogacao WHERE oid_empresa = 1 AND oid_correspondencia = ?", idCorrespondencia);
			jdbc.update("DELETE FROM correspondencia_destino WHERE oid_empresa = 1 AND oid_correspondencia = ?", idCorrespondencia);
			// Items carry no correspondence id, so they are reached through a subquery on
			// assinatura_digital. This only works while those signature rows still exist, which is
			// why it runs before the loop.
			jdbc.update("DELETE FROM assinatura_digital_item WHERE oid_assinatura IN (SELECT oid_assinatura FROM assinatura_digital"
					+ " WHERE oid_empresa = 1 AND oid_correspondencia = ?)", idCorrespondencia);
			// The table names are fixed literals joined into the SQL, in order: signature headers
			// first and the correspondence row last.
			for (String tabela : new String[] { "assinatura_digital", "correspondencia_relacao", "correspondencia_historico", "correspondencia_responsavel", "correspondencia_anexo", "correspondencia" }) {
				jdbc.update("DELETE FROM " + tabela + " WHERE oid_empresa = 1 AND oid_correspondencia = ?", idCorrespondencia);
			}
			// The lock row that opening the edit page leaves behind is keyed by the correspondence
			// id in oid_chave.
			jdbc.update("DELETE FROM bloqueio_modulo WHERE oid_empresa = 1 AND oid_chave = ?", idCorrespondencia);
		}
		// Runs whether or not a correspondence was made. It removes the links test's licences,
		// then entity 95302 (its company link before the entity), then types by id or by the
		// description the type-registration test saves, then numbering models, generated numbers,
		// and minuta and signature models. Signature items go before their models.
		jdbc.update("DELETE FROM licenca WHERE oid_licenca IN (95351, 95352)");
		jdbc.update("DELETE FROM entidade_empresa WHERE oid_entidade = 95302");
		jdbc.update("DELETE FROM entidade WHERE oid_entidade = 95302");
		jdbc.update("DELETE FROM tipo_documento WHERE oid_tipo_documento = ? OR des_tipo_documento = 'Tipo novo de teste'", ID_TIPO);
		jdbc.update("DELETE FROM corresp.modelo_numeracao WHERE des_modelo LIKE 'Teste%'");
		// Numbers generated from the test numbering models start with "GES-Teste", as the
		// letter-number test's assertion shows, so this pattern catches them.
		jdbc.update("DELETE FROM correspondencia_numero WHERE nro_minuta LIKE 'GES-Teste%'");
		jdbc.update("DELETE FROM modelo_minuta WHERE des_modelo LIKE 'Teste%'");
		jdbc.update("DELETE FROM modelo_assinatura_item WHERE oid_modelo IN (SELECT oid_modelo FROM modelo_assinatura WHERE des_modelo LIKE 'Teste%')");
		jdbc.update("DELETE FROM modelo_assinatura WHERE des_modelo LIKE 'Teste%'");
	}

	/**
	 * Only the presence of the counter-update script call is checked, not the count it carries.
	 */
	@Test
	void consultaPesquisaEAtualizaOsContadores() throws Exception {
		JsfClient client = JsfClient.admin(port);
		client.open("/pages/correspondencias/consultaCorrespondencias.xhtml");
		String resposta = client.ajax("consultaForm", "consultaForm:btnSearch", "consultaForm", null, Map.of());
		assertTrue(resposta.contains("updateCountAndamento("), resposta);
	}

	/**
	 * The class is chosen through its valueChange event before the type, so the type list is
	 * loaded for that class when the type is selected. Saving then sends a subject and a receipt
	 * date but no entity.
	 */
	@Test
	void novaCorrespondenciaSemEntidadeMostraAMensagemDoServico() throws Exception {
		JsfClient client = JsfClient.admin(port);
		client.open("/pages/correspondencias/correspondenciaNew.xhtml");
		client.ajax("correspEditForm", "correspEditForm:classe", "correspEditForm:classe", "valueChange",
				Map.of("correspEditForm:classe_input", "COR"));
		client.ajax("correspEditForm", "correspEditForm:tipoCorresp", "correspEditForm:tipoCorresp", "valueChange",
				Map.of("correspEditForm:tipoCorresp_input", String.valueOf(ID_TIPO)));
		String resposta = client.ajax("correspEditForm", "correspEditForm:btnSave", "correspEditForm", null,
				Map.of("correspEditForm:assunto", "Sem entidade", "correspEditForm:datRecebimento_input", "01/12/2025"));
		assertTrue(resposta.contains("Entidade não foi informada."), resposta);
	}

	/**
	 * Walks the wizard. It opens it from the search page, uploads a PDF built in memory, and
	 * checks that the number and the date were extracted (the spelled-out date comes back as
	 * 10/12/2026). It then checks that creating without a type is refused. Finally it picks class,
	 * area and the first entity found for the filter.
	 */
	@Test
	void minutaPdfGeraACorrespondencia() throws Exception {
		JsfClient client = JsfClient.admin(port);
		client.open("/pages/correspondencias/consultaCorrespondencias.xhtml");
		client.ajax("consultaForm", "consultaForm:btnGerarCorresp", "consultaForm:btnGerarCorresp", null, Map.of());
		String passo2 = client.upload("gerarForm", "gerarForm:uploadMinuta", "minuta.pdf", "application/pdf",
				pdf("Ofício nº 345/2026", "Brasília, 10 de dezembro de 2026", "Assunto: Minuta em PDF de teste"));
		assertTrue(passo2.contains("345/2026") && passo2.contains("10/12/2026"), passo2);
		String semTipo = client.ajax("gerarForm", "gerarForm:btnCriar", "gerarForm", null, Map.of());
		assertTrue(semTipo.contains("Informe o tipo do documento."), semTipo);
		client.ajax("gerarForm", "gerarForm:gClasse", "gerarForm:gClasse", "valueChange", Map.of("gerarForm:gClasse_input", "COR"));
		client.ajax("gerarForm", "gerarForm:gArea", "gerarForm:gArea", "valueChange", Map.of("gerarForm:gArea_input", "900"));
		client.ajax("gerarForm", "gerarForm:btnBuscaEntidades", "gerarForm:btnBuscaEntidades gerarForm:gFiltroEntidades", null,
				Map.of("gerarForm:gFiltroEntidades", "ARTESP"));
		client.ajax("gerarForm", "gerarForm:tableEntidades:0:btnSelEntidade", "gerarForm:tableEntidades:0:btnSelEntidade", null, Map.of());
		// Form values sent with both create attempts, so the failed save and the successful one
		// submit the same data.
		Map<String, String> dados = Map.of("gerarForm:gClasse_input", "COR", "gerarForm:gTipo_input", String.valueOf(ID_TIPO),
				"gerarForm:gArea_input", "900", "gerarForm:gResp_input", "1");
		// with the document store failing, saving shows the error and keeps no record, so saving again creates one
		String contagem = "SELECT count(*) FROM correspondencia WHERE oid_empresa = 1 AND des_assunto = 'Minuta em PDF de teste'";
		// The subject is the text after "Assunto:" in the uploaded PDF, so this count tracks
		// records made by this wizard.
		Integer antes = jdbc.queryForObject(contagem, Integer.class);
		// Builds the repository folder for today's documents as year/month/day under ges/CRP. A
		// plain file is placed where that folder should be, so storing the document fails. A real
		// folder already there is first moved to a sibling named guardado.
		Path dia = Path.of(repositorio, "ges", "CRP", LocalDate.now().format(DateTimeFormatter.ofPattern("yyyy/MM/dd")));
		Path guardado = dia.resolveSibling("guardado");
		if (Files.exists(dia))
			Files.move(dia, guardado);
		// Creates the month folder if it is missing, so createFile does not fail for lack of a
		// parent.
		Files.createDirectories(dia.getParent());
		Files.createFile(dia);
		try {
			String falha = client.ajax("gerarForm", "gerarForm:btnCriar", "gerarForm", null, dados);
			// The error response names the blocked path and carries no redirect to the edit page.
			assertTrue(falha.contains(dia.toString()) && !falha.contains("correspondenciaEdit.faces"), falha);
		} finally {
			// Removes the placeholder file before moving the saved folder back. Because this runs
			// in finally, the repository is restored even when the assertion above fails.
			Files.delete(dia);
			if (Files.exists(guardado))
				Files.move(guardado, dia);
		}
		// An unchanged count shows that the failed save kept no correspondence row.
		assertEquals(antes, jdbc.queryForObject(contagem, Integer.class));
		String criada = client.ajax("gerarForm", "gerarForm:btnCriar", "gerarForm", null, dados);
		// Takes the new id from the redirect URL in the ajax response and stores it, so limpa
		// deletes the record.
		Matcher id = Pattern.compile("correspondenciaEdit\\.faces[^\"]*idCorrespondencia=(\\d+)").matcher(criada);
		assertTrue(id.find(), criada);
		idCorrespondencia = Integer.valueOf(id.group(1));
		// Exactly one attachment of this type shows the uploaded minuta was stored once with the
		// record.
		assertEquals(1, jdbc.queryForObject("SELECT count(*) FROM correspondencia_anexo WHERE oid_empresa = 1 AND oid_correspondencia = ?"
				+ " AND ind_tipo_anexo = 'OFC'", Integer.class, idCorrespondencia));
		assertEquals(antes + 1, jdbc.queryForObject(contagem, Integer.class));
	}

	/**
	 * Creates 21 correspondences through the service, all with a marker subject. The marker is
	 * "Assinar" plus nanoTime modulo 100000, so its suffix is between 0 and 99999, and searching
	 * for it isolates these rows. idCorrespondencia is not set here, so the finally block removes
	 * them through the service. The entity rows are still removed by limpa.
	 */
	@Test
	void assinarContaOsSeusEmTodasAsPaginas() throws Exception {
		jdbc.update("INSERT INTO entidade (oid_entidade, des_entidade, dat_hor_cadastro, oid_usuario_ins) VALUES (95302, 'Agência de teste', now(), 1)");
		jdbc.update("INSERT INTO entidade_empresa (oid_empresa, oid_entidade, dat_hor_cadastro, oid_usuario_ins) VALUES (1, 95302, now(), 1)");
		String marca = "Assinar" + System.nanoTime() % 100000;
		List<Integer> ids = new ArrayList<>();
		try {
			for (int i = 0; i < 21; i++) {
				Correspondencia corresp = new Correspondencia();
				corresp.getId().setIdEmpresa(1);
				corresp.setIdTipoCorrespondencia(ID_TIPO);
				corresp.setIdEntidade(95302);
				corresp.setAssunto(marca);
				corresp.setAnoReferencia(2025);
				corresp.setMesReferencia(12);
				corresp.setDatRecebimento(LocalDate.now());
				corresp.setStatusAprovacao(TipoAprovacaoCorrespondencia.AGUARDANDO_PROTOCOLO.getCode());
				ids.add(correspondenciaService.createCorrespondencia(corresp, null, null, null, "admin", "127.0.0.1", null).getIdCorrespondencia());
			}
			// only the last one, past the first page of 20 rows, is the admin's to sign: it is counted and listed
			jdbc.update("INSERT INTO correspondencia_assinador (oid_empresa, oid_correspondencia, seq_assinador, oid_assinador, nro_ordem,"
					+ " dat_hor_cadastro, oid_usuario_ins) VALUES (1, ?, 1, 1, 1, now(), 1)", ids.get(20));
			JsfClient client = JsfClient.admin(port);
			client.open("/pages/correspondencias/assinarCorrespondencias.xhtml");
			String pagina = client.ajax("assinarForm", "assinarForm:btnSearch", "assinarForm", null, Map.of("assinarForm:descricao", marca));
			// The counter must be 1 and the 21st id must appear as cell text. This shows the count
			// covers rows beyond the first page, not just the rows shown on it.
			assertTrue(pagina.contains("updateCountAndamento(1);") && pagina.contains(">" + ids.get(20) + "<"), pagina);
		} finally {
			for (Integer id : ids)
				correspondenciaService.removeCorrespondencia(id, 1, null, "GES", 1, "127.0.0.1");
		}
	}

	/**
	 * Inserts entity 95302 and its company link without a conflict clause, then creates a
	 * correspondence for it through the service. The id is stored for limpa and returned for
	 * building edit URLs. Each test calls this at most once.
	 */
	private int novaCorrespondencia() {
		jdbc.update("INSERT INTO entidade (oid_entidade, des_entidade, dat_hor_cadastro, oid_usuario_ins) VALUES (95302, 'Agência de teste', now(), 1)");
		jdbc.update("INSERT INTO entidade_empresa (oid_empresa, oid_entidade, dat_hor_cadastro, oid_usuario_ins) VALUES (1, 95302, now(), 1)");
		Correspondencia corresp = new Correspondencia();
		corresp.getId().setIdEmpresa(1);
		corresp.setIdTipoCorrespondencia(ID_TIPO);
		corresp.setIdEntidade(95302);
		corresp.setAnoReferencia(2025);
		corresp.setMesReferencia(12);
		corresp.setAssunto("Edição de teste");
		corresp.setDatRecebimento(LocalDate.now());
		idCorrespondencia = correspondenciaService.createCorrespondencia(corresp, null, new ArrayList<>(), null, "admin", "127.0.0.1", null)
				.getIdCorrespondencia();
		return idCorrespondencia;
	}

	@Test
	void edicaoOfereceOsTiposDaClasse() throws Exception {
		JsfClient client = JsfClient.admin(port);
		client.open("/pages/correspondencias/correspondenciaEdit.xhtml?idEmpresa=1&idCorrespondencia=" + novaCorrespondencia());
		String tipos = client.ajax("tipoForm", "correspEditForm:btnAlterarTipo", "correspEditForm:btnAlterarTipo", null, Map.of("correspEditForm", "correspEditForm"));
		assertTrue(tipos.contains("<option value=\"" + ID_TIPO + "\" selected"), tipos);
		String sugestoes = client.ajax("correspEditForm", "correspEditForm:tabView:btnSugestoesIA", "correspEditForm:tabView:btnSugestoesIA", null, Map.of());
		assertTrue(sugestoes.contains("Sugestões por IA") && sugestoes.contains("tableSugestoesIA"), sugestoes);
	}

	@Test
	void edicaoAprovaComMinutaERecusaProtocoloSemData() throws Exception {
		JsfClient client = JsfClient.admin(port);
		String pagina = client.open("/pages/correspondencias/correspondenciaEdit.xhtml?idEmpresa=1&idCorrespondencia=" + novaCorrespondencia());
		assertTrue(pagina.contains("Edição de teste"), pagina);
		client.ajax("correspEditForm", "correspEditForm:tabView:btnAddResp", "correspEditForm:tabView:btnAddResp", null, Map.of());
		String aprovador = client.ajax("respForm", "respForm:btnSaveResp", "respForm", null, Map.of());
		assertTrue(aprovador.contains("Documento da resposta não informado"), aprovador);
		client.upload("correspEditForm", "correspEditForm:tabView:uploadMinuta", "minuta.pdf", "application/pdf", pdf("Minuta de teste"));
		client.ajax("correspEditForm", "correspEditForm:tabView:btnAddResp", "correspEditForm:tabView:btnAddResp", null, Map.of());
		client.ajax("respForm", "respForm:areasResp", "respForm:areasResp", "valueChange", Map.of("respForm:areasResp", "900"));
		client.ajax("respForm", "respForm:btnSaveResp", "respForm", null, Map.of("respForm:areasResp", "900", "respForm:tableUsuarios_selection", "1"));
		client.ajax("correspEditForm", "correspEditForm:tabView:tableResp:0:btnAprovar", "correspEditForm:tabView:tableResp:0:btnAprovar", null, Map.of());
		String aprovada = client.ajax("correspEditForm", "aprovaForm:btnConfirmaAprovar", "aprovaForm", null, Map.of("aprovaForm", "aprovaForm"));
		assertTrue(aprovada.contains("id=\"correspEditForm:statusAprovacao\">3<"), aprovada);
		String protocolo = client.ajax("protocoloForm", "protocoloForm:btnConfirmaProtocolar", "protocoloForm", null, Map.of());
		assertTrue(protocolo.contains("Data do protocolo não foi informada."), protocolo);
	}

	@Test
	void minutaDeExtensaoRecusadaNaoEhGravada() throws Exception {
		JsfClient client = JsfClient.admin(port);
		client.open("/pages/correspondencias/correspondenciaEdit.xhtml?idEmpresa=1&idCorrespondencia=" + novaCorrespondencia());
		String resposta = client.upload("correspEditForm", "correspEditForm:tabView:uploadMinuta", "minuta.exe", "application/octet-stream", pdf("Minuta de teste"));
		assertTrue(resposta.contains("Extensão do arquivo não é válida!"), resposta);
		assertEquals(0, jdbc.queryForObject("SELECT count(*) FROM correspondencia_anexo WHERE oid_empresa = 1 AND oid_correspondencia = ?", Integer.class, idCorrespondencia));
	}

	@Test
	void kartadoCriaEExcluiOApontamento() throws Exception {
		List<String> chamadas = new ArrayList<>();
		HttpServer kartado = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		kartado.createContext("/", ex -> {
			chamadas.add(ex.getRequestMethod() + " " + ex.getRequestURI().getPath());
			byte[] out = (ex.getRequestURI().getPath().contains("/token/login/") ? "{\"token\":\"t\"}"
					: "{\"data\":{\"id\":\"rep-12\",\"attributes\":{\"number\":\"2026.12\"}}}").getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "application/json");
			ex.sendResponseHeaders(200, out.length);
			ex.getResponseBody().write(out);
			ex.close();
		});
		kartado.start();
		String sql = "UPDATE ref_code SET ref_val = ? WHERE oid_empresa = 1 AND ref_name = 'KARTADO.API_URL'";
		// The current URL is read before it is overwritten so finally can put it back. If the
		// configuration row is missing, queryForObject throws and the test stops before changing
		// anything.
		String url = jdbc.queryForObject("SELECT ref_val FROM ref_code WHERE oid_empresa = 1 AND ref_name = 'KARTADO.API_URL'", String.class);
		jdbc.update(sql, "http://localhost:" + kartado.getAddress().getPort());
		try {
			JsfClient client = JsfClient.admin(port);
			client.open("/pages/correspondencias/correspondenciaEdit.xhtml?idEmpresa=1&idCorrespondencia=" + novaCorrespondencia());
			// The first attempt sends no inventory point and is refused. The second sends a class
			// and an inventory key and must show the returned number. Deleting row 0 must call
			// DELETE with the stub's reporting id in the path.
			String erro = client.ajax("correspEditForm", "correspEditForm:btnKartadoIntegrar", "correspEditForm:kartadoPnl", null, Map.of());
			assertTrue(erro.contains("Selecione o ponto do inventário"), erro);
			String criado = client.ajax("correspEditForm", "correspEditForm:btnKartadoIntegrar", "correspEditForm:kartadoPnl", null, Map.of(
					"correspEditForm:kartadoClasse_input", "c1a55e00-0000-4000-8000-0000000000b1", "correspEditForm:kartadoInvKey", "inv-12"));
			assertTrue(criado.contains("2026.12"), criado);
			String excluir = "correspEditForm:tabKartadoVinculos:0:btnKartadoExcluir";
			client.ajax("correspEditForm", excluir, excluir, null, Map.of());
			assertTrue(chamadas.contains("DELETE /Reporting/rep-12/"), chamadas.toString());
		} finally {
			kartado.stop(0);
			jdbc.update(sql, url);
		}
	}

	@Test
	void sairDaEdicaoLiberaOBloqueio() throws Exception {
		JsfClient client = JsfClient.admin(port);
		String edicao = "/pages/correspondencias/correspondenciaEdit.xhtml?idEmpresa=1&idCorrespondencia=" + novaCorrespondencia();
		client.open(edicao);
		client.submit("menuForm", "menuForm:logout", Map.of());
		String reaberta = JsfClient.admin(port).open(edicao);
		assertTrue(reaberta.contains("Edição de teste") && !reaberta.contains("Bloqueada por outro usuário"), reaberta);
	}

	@Test
	void buscaDeVinculosOfereceLicencasAposVincularUma() throws Exception {
		JsfClient client = JsfClient.admin(port);
		client.open("/pages/correspondencias/correspondenciaEdit.xhtml?idEmpresa=1&idCorrespondencia=" + novaCorrespondencia());
		for (int licenca : new int[] { 95351, 95352 }) {
			jdbc.update("INSERT INTO licenca (oid_licenca, oid_empresa, oid_tipo_licenca, nro_licenca, dat_hor_cadastro, oid_usuario_ins)"
					+ " VALUES (?, 1, 911, ?, now(), 1)", licenca, "LO-" + licenca);
		}
		String busca = "correspEditForm:tabView:btnBuscaRelacoes", vincular = "correspEditForm:tabView:tableRelacoesBusca:0:btnVincular";
		Map<String, String> filtro = Map.of("correspEditForm:tabView:filtroRelacoes", "LO-9535");
		client.ajax("correspEditForm", busca, busca + " correspEditForm:tabView:filtroRelacoes", null, filtro);
		client.ajax("correspEditForm", vincular, vincular, null, Map.of());
		String resposta = client.ajax("correspEditForm", busca, busca + " correspEditForm:tabView:filtroRelacoes", null, filtro);
		assertTrue(resposta.contains("LO-95352"), resposta);
	}

	@Test
	void numeroDaCartaDoModeloEscolhidoNoDialogo() throws Exception {
		int id = novaCorrespondencia();
		jdbc.update("UPDATE correspondencia SET oid_area = 900 WHERE oid_empresa = 1 AND oid_correspondencia = ?", id);
		for (String[] modelo : new String[][] { { "95341", "Teste A" }, { "95342", "Teste B" } }) {
			jdbc.update("INSERT INTO corresp.modelo_numeracao (oid_modelo, oid_empresa, ind_modelo, des_modelo, oid_area, des_nro_formato,"
					+ " des_nro_sequencia, dat_hor_cadastro, oid_usuario_ins) VALUES (?, 1, 1, ?, 900, ?, ?, now(), 1)", Integer.valueOf(modelo[0]),
					modelo[1], "{SIGLA_EMPRESA}-" + modelo[1].replace(" ", "") + "-{SEQUENCIA_2}", "{SIGLA_EMPRESA}-" + modelo[1].replace(" ", ""));
		}
		JsfClient client = JsfClient.admin(port);
		client.open("/pages/correspondencias/correspondenciaEdit.xhtml?idEmpresa=1&idCorrespondencia=" + id);
		// The button only answers with a script that opens the dialog. The dialog page is then
		// loaded in the same client session, as the browser would load it.
		String abre = client.ajax("correspEditForm", "correspEditForm:btnNumeroCarta", "correspEditForm:btnNumeroCarta", null, Map.of());
		assertTrue(abre.contains("PrimeFaces.openDialog({url:'\\/pages\\/correspondencias\\/dialogNumeroCarta.xhtml'"), abre);
		String dialogo = client.open("/pages/correspondencias/dialogNumeroCarta.xhtml");
		assertTrue(dialogo.contains("Teste A") && dialogo.contains("Teste B"), dialogo);
		// Generates from row 1 with idModelo 95342. The stored number must match GES-TesteB
		// followed by two digits, such as GES-TesteB-01, which shows it came from the chosen model
		// and not from the first one.
		client.ajax("numeroCartaForm", "numeroCartaForm:tableModelos:1:btnGerar", "numeroCartaForm:tableModelos:1:btnGerar", null, Map.of("idModelo", "95342",
				"idEmpresa", "1", "idCorresp", String.valueOf(id), "idArea", "900"));
		String numero = jdbc.queryForObject("SELECT des_nro_minuta FROM correspondencia WHERE oid_empresa = 1 AND oid_correspondencia = ?", String.class, id);
		assertTrue(numero.matches("GES-TesteB-\\d{2}"), numero);
	}

	@Test
	void edicaoAdicionaDestinatarioPedeProrrogacaoEEnviaAoProtocolo() throws Exception {
		JsfClient client = JsfClient.admin(port);
		client.open("/pages/correspondencias/correspondenciaEdit.xhtml?idEmpresa=1&idCorrespondencia=" + novaCorrespondencia());
		client.ajax("correspEditForm", "correspEditForm:tabView:btnAddDest", "correspEditForm:tabView:btnAddDest", null, Map.of());
		client.ajax("destForm", "destForm:btnBuscaDest", "destForm:btnBuscaDest destForm:filtroDest", null, Map.of("destForm:filtroDest", "Administrador"));
		String destinatario = client.ajax("correspEditForm", "destForm:btnSaveDest", "destForm", null,
				Map.of("destForm", "destForm", "destForm:tableDestUsuarios_selection", "1"));
		assertTrue(destinatario.contains("<td role=\"gridcell\">Administrador</td>"), destinatario);
		client.ajax("correspEditForm", "correspEditForm:tabView:btnSolicitaProrrogacao", "correspEditForm:tabView:btnSolicitaProrrogacao", null, Map.of());
		String prorrogacao = client.ajax("correspEditForm", "prorrogacaoForm:btnConfirmaProrrogacao", "prorrogacaoForm", null, Map.of("prorrogacaoForm",
				"prorrogacaoForm", "prorrogacaoForm:tipoProrrogacao_input", "D", "prorrogacaoForm:diasProrrogacao_hinput", "10", "prorrogacaoForm:motivoProrrogacao", "Prorrogação de teste"));
		assertTrue(prorrogacao.contains("10 dia(s): Prorrogação de teste (P)"), prorrogacao);
		String envio = client.ajax("correspEditForm", "correspEditForm:btnEnvioProtocolo", "correspEditForm", null,
				Map.of("correspEditForm:datEnvioConcessionaria_input", "16/12/2026"));
		assertTrue(envio.contains("Correspondência enviada para protocolo com sucesso."), envio);
	}

	@Test
	void envioAoProtocoloComAvisoAutorizadoSemListaDeEmails() throws Exception {
		jdbc.update("INSERT INTO ref_code (oid_ref_code, oid_empresa, ref_name, ref_val) VALUES (95303, 1, 'CORRESPONDENCIA.WORKFLOW_AUTORIZAR_PADRAO_ENVIO_EMAIL', 'true')");
		try {
			JsfClient client = JsfClient.admin(port);
			client.open("/pages/correspondencias/correspondenciaEdit.xhtml?idEmpresa=1&idCorrespondencia=" + novaCorrespondencia());
			String envio = client.ajax("correspEditForm", "correspEditForm:btnEnvioProtocolo", "correspEditForm", null,
					Map.of("correspEditForm:datEnvioConcessionaria_input", "16/12/2026"));
			assertTrue(envio.contains("Correspondência enviada para protocolo com sucesso."), envio);
		} finally {
			jdbc.update("DELETE FROM ref_code WHERE oid_ref_code = 95303");
		}
	}

	@Test
	void consultaSegueAsColunasPreferidas() throws Exception {
		JsfClient client = JsfClient.admin(port);
		client.open("/pages/correspondencias/consultaCorrespondencias.xhtml");
		client.ajax("consultaForm", "consultaForm:tabView:btnPrefsA", "consultaForm:tabView:btnPrefsA", null, Map.of());
		try {
			String tabela = client.ajax("consultaForm", "prefForm:btnSavePrefA", "prefForm", null, Map.of("prefForm", "prefForm", "prefForm:selPrefs", "tipo"));
			String andamento = tabela.substring(tabela.indexOf("consultaForm:tabView:tableAndamento"));
			andamento = andamento.substring(0, andamento.indexOf("</thead>"));
			assertTrue(andamento.contains(">Tipo<") && !andamento.contains(">Assunto<"), tabela);
		} finally {
			jdbc.update("DELETE FROM usuario_preferencia WHERE oid_usuario = 1 AND ref_tipo = 'CONSULTA_CORRESPONDENCIA_PADRAO_ANDAMENTO'");
		}
	}

	@Test
	void testeDoModeloDeMinutaPreencheOModeloDaLinha() throws Exception {
		JsfClient client = JsfClient.admin(port);
		String lista = client.open("/pages/correspondencias/modelosMinuta.xhtml");
		for (String modelo : new String[] { "Teste A", "Teste B" }) {
			client.ajax("modeloForm", "modeloForm:btnNovo", "modeloForm:btnNovo", null, Map.of());
			ByteArrayOutputStream docx = new ByteArrayOutputStream();
			try (XWPFDocument doc = new XWPFDocument()) {
				doc.createParagraph().createRun().setText(modelo);
				doc.createParagraph().createRun().setText("V_ASSUNTO");
				doc.write(docx);
			}
			client.upload("dlgForm", "dlgForm:arquivo", "modelo.docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document", docx.toByteArray());
			lista = client.ajax("modeloForm", "dlgForm:btnSave", "dlgForm", null, Map.of("dlgForm", "dlgForm", "dlgForm:descricao", modelo, "dlgForm:empresa_input", "1"));
		}
		// With DOTALL and a lazy match, the regex takes the first btnTestar id after the "Teste A"
		// cell, which is that row's own button when the button follows the name in the row.
		Matcher testar = Pattern.compile("Teste A<.*?id=\"(modeloForm:tableModelos:\\d+:btnTestar)\"", Pattern.DOTALL).matcher(lista);
		assertTrue(testar.find(), lista);
		client.submit("modeloForm", testar.group(1), Map.of());
		// The downloaded body is read as a .docx, and the extractor ends each paragraph with a
		// newline. The expected text shows the Teste A file was used and its placeholder was
		// replaced by the test subject.
		try (XWPFWordExtractor texto = new XWPFWordExtractor(new XWPFDocument(new ByteArrayInputStream(client.last.body())))) {
			assertEquals("Teste A\nTeste de Geração da Minuta\n", texto.getText());
		}
	}

	@Test
	void modeloDeAssinaturaEditadoMantemOsItens() throws Exception {
		ModeloAssinatura modelo = new ModeloAssinatura();
		modelo.setIdEmpresa(1);
		modelo.setDescricao("Teste Diretoria");
		ModeloAssinaturaItem item = new ModeloAssinaturaItem();
		item.setTipo("ASN");
		item.setNome("Teste Diretor");
		item.setOrdem(1);
		modelo.setItens(new ArrayList<>(List.of(item)));
		Integer id = correspondenciaService.saveModeloAssinatura(modelo, 1).getId();
		JsfClient client = JsfClient.admin(port);
		String lista = client.open("/pages/correspondencias/modelosAssinatura.xhtml");
		Matcher editar = Pattern.compile("Teste Diretoria<.*?id=\"(modeloForm:tableModelos:\\d+:[^\"]+)\"", Pattern.DOTALL).matcher(lista);
		assertTrue(editar.find(), lista);
		String dialogo = client.ajax("dlgForm", editar.group(1), editar.group(1), null, Map.of("modeloForm", "modeloForm"));
		assertTrue(dialogo.contains("Teste Diretor<") && !dialogo.contains("Selecione um modelo"), dialogo);
		client.ajax("modeloForm", "dlgForm:btnSave", "dlgForm", null, Map.of("dlgForm", "dlgForm", "dlgForm:descricao", "Teste Diretoria editada",
				"dlgForm:qtd_input", "1", "dlgForm:qtd_hinput", "1", "dlgForm:orientacao_input", "V"));
		assertEquals(List.of("Teste Diretor"), jdbc.queryForList("SELECT des_nome FROM modelo_assinatura_item WHERE oid_modelo = ?", String.class, id));
	}

	@Test
	void excelDaConsultaComAAbaDeEncerradasVazia() throws Exception {
		novaCorrespondencia();
		JsfClient client = JsfClient.admin(port);
		client.open("/pages/correspondencias/consultaCorrespondencias.xhtml");
		Map<String, String> filtro = Map.of("consultaForm:descricao", "Edição de teste", "consultaForm:datInicial_input", "", "consultaForm:datFinal_input", "");
		String busca = client.ajax("consultaForm", "consultaForm:btnSearch", "consultaForm", null, filtro);
		assertTrue(busca.contains("updateCountAndamento(1)") && busca.contains("updateCountEncerradas(0)"), busca);
		client.submit("consultaForm", "consultaForm:btnExport", filtro);
		assertTrue(client.last.headers().firstValue("Content-Disposition").orElse("").contains(".xlsx"), client.body());
	}

	@Test
	void downloadDoDocusignEhOPdfAssinado() throws Exception {
		DocusignService docusign = Mockito.mock(DocusignService.class);
		Mockito.when(docusign.getDocument(1, null, "env-32", "7")).thenReturn(pdf("assinado"));
		AssinaturaEnvelope envelope = new AssinaturaEnvelope();
		envelope.setDocumento(7);
		CorrespondenciaAnexo minuta = new CorrespondenciaAnexo();
		minuta.setAnexo(new Anexo());
		minuta.getAnexo().setNome("Minuta-ID-32.docx");
		minuta.getAnexo().setTipo("application/vnd.openxmlformats-officedocument.wordprocessingml.document");
		AssinaturaDigitalMBean bean = new AssinaturaDigitalMBean();
		bean.setIdEmpresa(1);
		ReflectionTestUtils.setField(bean, "docusignService", docusign);
		ReflectionTestUtils.setField(bean, "envelope", envelope);
		ReflectionTestUtils.setField(bean, "anexo", minuta);
		bean.downloadArqDocusign("env-32");
		assertEquals("Docusign Minuta-ID-32.pdf", bean.getDownloadFile().getName());
		assertEquals("application/pdf", bean.getDownloadFile().getContentType());
	}

	@Test
	void verificacaoPublicaAbreODocumentoAssinadoSemLogin() throws Exception {
		CorrespondenciaAnexo assinado = new CorrespondenciaAnexo();
		assinado.getId().setIdEmpresa(1);
		assinado.getId().setIdCorrespondencia(novaCorrespondencia());
		assinado.setTipoAnexo(TipoAnexoCorrespondencia.TIPO_ASSINATURA_DIGITAL.getCode());
		byte[] pdf = pdf("Documento assinado");
		correspondenciaService.registraUploadAnexo(assinado, new UploadedFileInfo("assinada.pdf", "application/pdf", (long) pdf.length,
				new ByteArrayInputStream(pdf)), 900, 1);
		AssinaturaDigital assinatura = new AssinaturaDigital();
		assinatura.setIdEmpresa(1);
		assinatura.setIdCorrespondencia(idCorrespondencia);
		assinatura = documentoService.saveAssinatura(assinatura);
		AssinaturaDigitalItem item = new AssinaturaDigitalItem();
		item.getId().setIdAssinatura(assinatura.getId());
		item.setCodigoCrc("A1B2C3D4");
		item.setIdResponsavel(1);
		item.setStatus("A");
		item.setDatHorEnvio(LocalDateTime.now());
		item.setDatHorAssinatura(LocalDateTime.now());
		documentoService.saveItemAssinatura(item);
		JsfClient visitante = new JsfClient(port);
		visitante.open("/pages/verificarAssinatura.xhtml");
		visitante.open("/captcha");
		// the text of the image the visitor reads, from the session the captcha servlet keeps it in
		Context web = (Context) ((TomcatWebServer) contexto.getWebServer()).getTomcat().getHost().findChildren()[0];
		String captcha = (String) Arrays.stream(web.getManager().findSessions()).filter(s -> s.getSession().getAttribute("textCaptcha") != null)
				.max(Comparator.comparingLong(Session::getThisAccessedTime)).orElseThrow().getSession().getAttribute("textCaptcha");
		// The verification code is the signature id. It is sent both as the shown input and as the
		// hidden input.
		String codigo = String.valueOf(assinatura.getId());
		String resposta = visitante.ajax("verificaForm", "verificaForm:btnSearch", "verificaForm", null, Map.of("verificaForm:codigoVerificador_input", codigo,
				"verificaForm:codigoVerificador_hinput", codigo, "verificaForm:codigoCrc", "A1B2C3D4", "verificaForm:captcha", captcha));
		Matcher link = Pattern.compile("id=\"verificaForm:linkDocumento\"[^>]*href=\"([^\"]+)\"").matcher(resposta);
		assertTrue(link.find(), resposta);
		// A second client with no session opens the link, so the 200 status and the %PDF header
		// show the document is served without login or the visitor's session.
		JsfClient outro = new JsfClient(port);
		outro.open(link.group(1));
		assertEquals(200, outro.last.statusCode());
		assertTrue(outro.body().startsWith("%PDF"), outro.body());
	}

	@Test
	void exclusaoDaUnicaAssinaturaExcluiOEnvelope() throws Exception {
		AssinaturaEnvelope envelope = new AssinaturaEnvelope();
		envelope.setIdEmpresa(1);
		envelope.setUuidEnvelope("env-teste");
		envelope.setDatHorCriacao(LocalDateTime.now());
		envelope.setStatus("P");
		envelope.setDocumento(1);
		Integer idEnvelope = documentoService.saveEnvelope(envelope).getId();
		AssinaturaDigital assinatura = new AssinaturaDigital();
		assinatura.setIdEmpresa(1);
		assinatura.setIdCorrespondencia(novaCorrespondencia());
		assinatura.setIdEnvelope(idEnvelope);
		documentoService.deleteAssinatura(documentoService.saveAssinatura(assinatura).getId());
		int envelopes = jdbc.queryForObject("SELECT count(*) FROM corresp.assinatura_envelope WHERE oid_envelope = ?", Integer.class, idEnvelope);
		jdbc.update("DELETE FROM corresp.assinatura_envelope WHERE oid_envelope = ?", idEnvelope);
		assertEquals(0, envelopes);
	}

	@Test
	void tipoDeDocumentoSalvo() throws Exception {
		JsfClient client = JsfClient.admin(port);
		client.open("/pages/correspondencias/tipoDocumentoEdit.xhtml");
		String lista = client.submit("tipoForm", "tipoForm:btnSave", Map.of("tipoForm:descricao", "Tipo novo de teste",
				"tipoForm:classe_input", "COE", "tipoForm:moduloCorresp_input", "on"));
		assertTrue(lista.contains("Tipo salvo com sucesso") && lista.contains("Tipo novo de teste"), lista);
	}

	@Test
	void relatorioDeAprovadoresExportaExcel() throws Exception {
		JsfClient client = JsfClient.admin(port);
		client.open("/pages/correspondencias/relatorioAprovadores.xhtml");
		client.ajax("relForm", "relForm:btnSearch", "relForm", null, Map.of());
		client.submit("relForm", "relForm:btnExport", Map.of());
		assertTrue(client.last.headers().firstValue("Content-Disposition").orElse("").contains(".xlsx"), client.last.headers().map().toString());
	}

	@Test
	void relatorioDePendenciasMostraUmaColunaPorArea() throws Exception {
		jdbc.update("UPDATE correspondencia SET oid_area = 900 WHERE oid_empresa = 1 AND oid_correspondencia = ?", novaCorrespondencia());
		JsfClient client = JsfClient.admin(port);
		client.open("/pages/correspondencias/relatorioPendenciasArea.xhtml");
		String resposta = client.ajax("relForm", "relForm:btnSearch", "relForm", null, Map.of());
		assertTrue(resposta.contains("ui-column-title\">JUR<") && !resposta.contains("{JUR="), resposta);
	}

	@Test
	void verificacaoPublicaRecusaCaptchaErrado() throws Exception {
		JsfClient client = new JsfClient(port);
		client.open("/pages/verificarAssinatura.xhtml");
		String resposta = client.ajax("verificaForm", "verificaForm:btnSearch", "verificaForm", null, Map.of("verificaForm:codigoVerificador_input", "1",
				"verificaForm:codigoVerificador_hinput", "1", "verificaForm:codigoCrc", "ABC", "verificaForm:captcha", "errado"));
		assertTrue(resposta.contains("Capctha incorreto."), resposta);
	}
}
