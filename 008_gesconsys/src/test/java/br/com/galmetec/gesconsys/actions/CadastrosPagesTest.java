/*
 * Exercises the register pages through an admin JsfClient session against the server on a random
 * port. Each test saves, edits or deletes through the page's forms and ajax actions, and checks
 * the result both in the response markup and directly in the database. A stub HTTP server, started
 * before the Spring context, stands in for the IBGE and Nominatim services. The application
 * reaches it through the URL properties registered for it, and it is stopped after all tests. The
 * rows each test creates carry a 'Teste' or 'TESTE' prefix or fixed ids in the 95401 range, which
 * the after-each cleanup or a finally block deletes.
 */
package br.com.galmetec.gesconsys.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.galmetec.gesconsys.business.helper.ImportacaoRodoviaHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import com.sun.net.httpserver.HttpServer;

/**
 * The register pages (cadastros/*, folhaRosto): one register per screen pattern,
 * each with the mistake its bean refuses.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class CadastrosPagesTest {

	/**
	 * Static because it must be running before the Spring context reads the properties that point
	 * to it; the after-all hook stops it.
	 */
	private static HttpServer ibge;

	@Value("${local.server.port}")
	int port;

	@Autowired
	JdbcTemplate jdbc;

	@Autowired
	ObjectProvider<ImportacaoRodoviaHelper> importacaoRodovia;

	/** IBGE and Nominatim as the city import calls them: two towns of state AC, coordinates for Xapuri alone. */
	@DynamicPropertySource
	static void hosts(DynamicPropertyRegistry registry) throws Exception {
		// Port 0 lets the system choose a free port, which is read back below to build the URLs.
		ibge = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		// Serves the city list for state code 12: two towns whose nested UF sigla is AC.
		ibge.createContext("/ibge/api/v1/localidades/estados/12/municipios", ex -> {
			byte[] body = ("[{\"id\":1,\"nome\":\"Teste Xapuri\",\"microrregiao\":{\"mesorregiao\":{\"UF\":{\"sigla\":\"AC\"}}}},"
					+ "{\"id\":2,\"nome\":\"Teste Feijo\",\"microrregiao\":{\"mesorregiao\":{\"UF\":{\"sigla\":\"AC\"}}}}]")
					.getBytes(StandardCharsets.UTF_8);
			// The body length is known in advance, so it is sent as the fixed Content-Length
			// before the bytes are written.
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		// Answers with coordinates only when the query text contains "Xapuri," and with an empty
		// array otherwise. One imported city therefore gets a latitude and the other does not.
		ibge.createContext("/nominatim", ex -> {
			byte[] body = (ex.getRequestURI().getQuery().contains("Xapuri,") ? "[{\"lat\":\"-10.65\",\"lon\":\"-68.5\"}]" : "[]").getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		ibge.start();
		String url = "http://localhost:" + ibge.getAddress().getPort();
		// The application's IBGE and Nominatim base URLs are pointed at the stub's two contexts.
		registry.add("gescon.ibge.url", () -> url + "/ibge");
		registry.add("gescon.nominatim.url", () -> url + "/nominatim");
	}

	@AfterAll
	static void paraHosts() {
		ibge.stop(0);
	}

	@AfterEach
	void limpa() {
		jdbc.update("DELETE FROM cidade WHERE des_cidade LIKE 'Teste%'");
		jdbc.update("DELETE FROM entidade_empresa WHERE oid_entidade IN (SELECT oid_entidade FROM entidade WHERE des_entidade LIKE 'Teste%')");
		jdbc.update("DELETE FROM entidade WHERE des_entidade LIKE 'Teste%'");
		jdbc.update("DELETE FROM trecho_segmento WHERE oid_rodovia IN (SELECT oid_rodovia FROM rodovia WHERE des_rodovia LIKE 'Teste%')");
		jdbc.update("DELETE FROM trecho WHERE oid_rodovia IN (SELECT oid_rodovia FROM rodovia WHERE des_rodovia LIKE 'Teste%')");
		jdbc.update("DELETE FROM rodovia WHERE des_rodovia LIKE 'Teste%'");
		jdbc.update("DELETE FROM obra WHERE des_obra LIKE 'Teste%'");
		jdbc.update("DELETE FROM unidade_medida WHERE des_unidade LIKE 'Teste%'");
		jdbc.update("DELETE FROM tema WHERE des_tema LIKE 'Teste%'");
		jdbc.update("DELETE FROM indice_reajuste WHERE des_indice LIKE 'Teste%'");
		jdbc.update("DELETE FROM indice_historico WHERE des_referencia IN ('01/1990', '01/1991')");
		jdbc.update("DELETE FROM tipo_fluxo_caixa WHERE des_tipo_fluxo LIKE 'TESTE%'");
		jdbc.update("DELETE FROM usuario_area WHERE oid_area IN (SELECT oid_area FROM empresa_area WHERE des_area LIKE 'Teste%')");
		jdbc.update("DELETE FROM empresa_area WHERE des_area LIKE 'Teste%'");
		jdbc.update("DELETE FROM equipe_responsavel WHERE oid_equipe IN (SELECT oid_equipe FROM equipe WHERE des_equipe LIKE 'Teste%')");
		jdbc.update("DELETE FROM equipe WHERE des_equipe LIKE 'Teste%'");
	}

	/**
	 * Returns group 1 of the first match. When nothing matches, the test fails with both the
	 * pattern and the searched text in the message.
	 */
	private static String grupo(String texto, String regex) {
		Matcher matcher = Pattern.compile(regex).matcher(texto);
		assertTrue(matcher.find(), regex + " em " + texto);
		return matcher.group(1);
	}

	@Test
	void empresaRecusaSemRazaoSocialEGanhaArea() throws Exception {
		JsfClient client = JsfClient.admin(port);
		client.open("/pages/cadastros/empresaEdit.xhtml");
		// Sigla and company type are sent without a razão social, and the bean must refuse the
		// save with that message.
		assertTrue(client.ajax("empresaForm", "empresaForm:salvar", "empresaForm", null, Map.of("empresaForm:tabDados:sigla", "TESTE", "empresaForm:tabDados:tipoEmpresa_input", "1"))
				.contains("Razão social deve ser informada."));
		String empresa = client.open("/pages/cadastros/empresaEdit.xhtml?idEmpresa=1");
		// The seeded company 1 is shown with the sigla GES.
		assertTrue(empresa.contains("value=\"GES\""), empresa);
		client.ajax("empresaForm", "empresaForm:tabDados:novaArea", "empresaForm:tabDados:novaArea", null, Map.of());
		String erro = client.ajax("areaForm", "areaForm:salvarArea", "areaForm", null, Map.of("areaForm:sigla", "TESTE"));
		assertTrue(erro.contains("Informe a descrição da área."), erro);
		// a saved area is listed at once, with the users per area
		String salva = client.ajax("areaForm", "areaForm:salvarArea", "areaForm", null, Map.of("areaForm:sigla", "TESTE",
				"areaForm:descricao", "Teste Área", "areaForm:responsavel_input", "1", "areaForm:responsavel_hinput", "1"));
		// Besides the new area's name, the response must carry an update of the users-per-area
		// table.
		assertTrue(salva.contains("Teste Área") && salva.contains("<update id=\"empresaForm:tabDados:dataUsuarioArea\">"), salva);
	}

	@Test
	void equipeGuardaTodosOsResponsaveis() throws Exception {
		JsfClient client = JsfClient.admin(port);
		client.open("/pages/cadastros/equipe.xhtml");
		client.ajax("listForm", "listForm:novo", "listForm:novo", null, Map.of());
		client.ajax("editForm", "editForm:salvar", "editForm", null, Map.of("editForm:sigla", "TESTE", "editForm:descricao", "Teste Equipe",
				"editForm:tipo_input", "P", "editForm:status_input", "A"));
		// The new equipe's id is read back as text, the form the table selection parameter takes.
		String equipe = "" + jdbc.queryForObject("SELECT oid_equipe FROM equipe WHERE des_equipe = 'Teste Equipe'", Integer.class);
		client.ajax("listForm", "listForm:editar", "listForm", null, Map.of("listForm:table_selection", equipe));
		// Each responsible is added through its own new-responsible dialog and save, giving two
		// rows in order a then b.
		for (String email : new String[] { "teste.a@gescon.local", "teste.b@gescon.local" }) {
			client.ajax("editForm", "editForm:novoResponsavel", "editForm:novoResponsavel", null, Map.of());
			client.ajax("responsavelForm", "responsavelForm:salvarResponsavel", "responsavelForm", null, Map.of("responsavelForm:email", email));
		}
		// editing one keeps the other
		client.ajax("editForm", "editForm:editarResponsavel", "editForm:editarResponsavel editForm:responsaveis", null,
				Map.of("editForm:responsaveis_selection", "1"));
		client.ajax("responsavelForm", "responsavelForm:salvarResponsavel", "responsavelForm", null,
				Map.of("responsavelForm:email", "teste.c@gescon.local", "responsavelForm:aprovador_input", "on"));
		assertEquals("[teste.c@gescon.local 1, teste.b@gescon.local 0]", jdbc.queryForList("SELECT des_email || ' ' || ind_aprovador FROM equipe_responsavel"
				+ " WHERE oid_equipe = ? ORDER BY seq_responsavel", String.class, Integer.valueOf(equipe)).toString());
	}

	@Test
	void entidadeSalvaERecusaNomeRepetido() throws Exception {
		JsfClient client = JsfClient.admin(port);
		client.open("/pages/cadastros/entidadeEdit.xhtml");
		// The ajax save answers with a redirect, which follow loads; the session must end on the
		// edit page showing the success message.
		String salva = client.follow(client.ajax("editForm", "editForm:salvar", "editForm", null, Map.of("editForm:nome", "Teste Agência", "editForm:classificacao_input", "OUT")));
		assertTrue(client.url().endsWith("entidadeEdit.xhtml") && salva.contains("Entidade salva com sucesso."), salva);
		client.open("/pages/cadastros/entidadeEdit.xhtml");
		// The same name in upper case must be refused, so the duplicate check does not depend on
		// letter case.
		String repetida = client.ajax("editForm", "editForm:salvar", "editForm", null, Map.of("editForm:nome", "TESTE AGÊNCIA", "editForm:classificacao_input", "OUT"));
		assertTrue(repetida.contains("Já existe uma entidade cadastrada com esse nome."), repetida);
	}

	@Test
	void cidadesDeUmEstadoVemDoIbge() throws Exception {
		JsfClient client = JsfClient.admin(port);
		client.open("/pages/cadastros/cidades.xhtml");
		// An empty state selection is refused before any import is made.
		assertTrue(client.ajax("listForm", "listForm:importar", "listForm", null, Map.of("listForm:estadoSelecionado_input", ""))
				.contains("Selecione um estado para importar as cidades."));
		String importadas = client.ajax("listForm", "listForm:importar", "listForm", null, Map.of("listForm:estadoSelecionado_input", "AC"));
		// Both stub towns are stored under AC. Only Xapuri gets a latitude, from the stub's
		// -10.65, so one row has a negative value.
		assertTrue(importadas.contains("Importadas 2 cidades do estado AC com sucesso."), importadas);
		assertEquals(2, jdbc.queryForObject("SELECT count(*) FROM cidade WHERE des_cidade LIKE 'Teste%' AND sig_uf = 'AC'", Integer.class));
		assertEquals(1, jdbc.queryForObject("SELECT count(*) FROM cidade WHERE des_cidade LIKE 'Teste%' AND nro_latitude < 0", Integer.class));
	}

	@Test
	void rodoviaSalvaEExcluidaPelaLista() throws Exception {
		JsfClient client = JsfClient.admin(port);
		client.open("/pages/cadastros/rodoviaEdit.xhtml");
		client.ajax("editForm", "editForm:salvar", "editForm", null, Map.of("editForm:descricao", "Teste SP-999", "editForm:uf", "SP"));
		Integer id = jdbc.queryForObject("SELECT oid_rodovia FROM rodovia WHERE des_rodovia = 'Teste SP-999'", Integer.class);
		client.open("/pages/cadastros/rodovias.xhtml");
		// Delete without a selection must answer with the prompt and delete nothing.
		assertTrue(client.ajax("listForm", "listForm:excluir", "listForm", null, Map.of()).contains("Selecione uma rodovia."));
		// The search makes the test row part of the list before it is selected by id for deletion.
		client.ajax("listForm", "listForm:pesquisar", "listForm", null, Map.of("listForm:desPesquisa", "Teste"));
		client.ajax("listForm", "listForm:excluir", "listForm", null, Map.of("listForm:table_selection", id.toString()));
		assertEquals(0, jdbc.queryForObject("SELECT count(*) FROM rodovia WHERE oid_rodovia = ?", Integer.class, id));
	}

	@Test
	void segmentosDoTrechoSalvosComTodosOsCamposDoFormulario() throws Exception {
		JsfClient client = JsfClient.admin(port);
		client.open("/pages/cadastros/rodoviaEdit.xhtml");
		// The rodovia spans km 0 to 50.
		client.ajax("editForm", "editForm:salvar", "editForm", null, Map.of("editForm:descricao", "Teste SP-998", "editForm:uf", "SP",
				"editForm:kmInicial_hinput", "0", "editForm:kmFinal_hinput", "50"));
		client.ajax("editForm", "editForm:novoTrecho", "editForm:novoTrecho", null, Map.of());
		// The trecho covers km 0 to 10 with 2 lanes.
		client.ajax("trechoForm", "trechoForm:salvarTrecho", "trechoForm", null, Map.of("trechoForm:descricaoTrecho", "Teste Trecho",
				"trechoForm:pistaTrecho", "N", "trechoForm:kmInicialTrecho_hinput", "0", "trechoForm:kmFinalTrecho_hinput", "10",
				"trechoForm:faixasTrecho_hinput", "2"));
		Integer trecho = jdbc.queryForObject("SELECT t.oid_trecho FROM trecho t JOIN rodovia r ON r.oid_rodovia = t.oid_rodovia"
				+ " WHERE r.des_rodovia = 'Teste SP-998'", Integer.class);
		// A value change on the trecho selector loads that trecho's segments into the form.
		client.ajax("editForm", "editForm:idTrecho", "editForm:idTrecho", "valueChange", Map.of("editForm:idTrecho_input", trecho.toString()));
		// as the browser sends them: every input of the 20 segments (10 km, 2 lanes) in one multipart request
		Map<String, String> campos = new HashMap<>();
		// Indices 0 to 19 each carry lane, width and shoulder fields, the inputs of one segment
		// row.
		for (int i = 0; i < 20; i++) {
			campos.put("editForm:segmentos:" + i + ":segPista", "N");
			campos.put("editForm:segmentos:" + i + ":segLargura_hinput", "3.6");
			campos.put("editForm:segmentos:" + i + ":segAcostamento_hinput", "2.5");
		}
		assertTrue(client.ajax("editForm", "editForm:salvarSegmentos", "editForm:salvarSegmentos editForm:segmentos", null, campos)
				.contains("Trecho salvo com sucesso."));
		// All 20 rows must hold the 3.6 width sent, so every segment kept its submitted fields.
		assertEquals(20, jdbc.queryForObject("SELECT count(*) FROM trecho_segmento WHERE oid_trecho = ? AND val_largura_faixa = 3.6",
				Integer.class, trecho));

		// a trecho with its segments is removed together with them
		client.ajax("editForm", "editForm:removerTrecho", "editForm:removerTrecho editForm:trechos", null,
				Map.of("editForm:trechos_selection", trecho.toString()));
		assertEquals(0, jdbc.queryForObject("SELECT count(*) FROM trecho WHERE oid_trecho = ?", Integer.class, trecho));
	}

	@Test
	void importacaoDeCoordenadasDeOutraTelaNaoApagaOsErrosDestaTela() throws Exception {
		// each rodoviaEdit screen gets its helper; the second screen imports before the first reads its errors
		ImportacaoRodoviaHelper telaA = importacaoRodovia.getObject();
		ImportacaoRodoviaHelper telaB = importacaoRodovia.getObject();
		telaA.importarCoordenadas(1, 1, planilha(new String[] {"Km", "Latitude", "Longitude"}, new String[] {"12"}), null);
		telaB.importarCoordenadas(1, 1, planilha(new String[] {"Km", "Latitude", "Longitude"}), null);
		assertEquals(List.of("Linha 2: Km, latitude e longitude são obrigatórios."), telaA.getErros());
	}

	private static ByteArrayInputStream planilha(String[]... linhas) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (XSSFWorkbook wb = new XSSFWorkbook()) {
			Sheet sheet = wb.createSheet();
			for (int i = 0; i < linhas.length; i++) {
				Row row = sheet.createRow(i);
				for (int c = 0; c < linhas[i].length; c++) {
					row.createCell(c).setCellValue(linhas[i][c]);
				}
			}
			wb.write(out);
		}
		return new ByteArrayInputStream(out.toByteArray());
	}

	@Test
	void obraNoDialogoEditadaEExcluida() throws Exception {
		JsfClient client = JsfClient.admin(port);
		client.open("/pages/cadastros/obras.xhtml");
		client.ajax("listForm", "listForm:novo", "listForm:novo", null, Map.of());
		client.ajax("editForm", "editForm:salvar", "editForm", null, Map.of("editForm:descricao", "Teste Ponte", "editForm:status_input", "A"));
		Integer id = jdbc.queryForObject("SELECT oid_obra FROM obra WHERE des_obra = 'Teste Ponte'", Integer.class);
		client.ajax("listForm", "listForm:pesquisar", "listForm", null, Map.of("listForm:desPesquisa", "Teste"));
		client.ajax("listForm", "listForm:editar", "listForm", null, Map.of("listForm:table_selection", id.toString()));
		// The edit dialog is opened on the selected row, so this save must update the same
		// oid_obra rather than insert a new one.
		client.ajax("editForm", "editForm:salvar", "editForm", null, Map.of("editForm:descricao", "Teste Ponte nova", "editForm:status_input", "A"));
		assertEquals("Teste Ponte nova", jdbc.queryForObject("SELECT des_obra FROM obra WHERE oid_obra = ?", String.class, id));
		// Delete without a selection must answer with the prompt.
		assertTrue(client.ajax("listForm", "listForm:excluir", "listForm", null, Map.of()).contains("Selecione uma obra para deletar."));
		client.ajax("listForm", "listForm:excluir", "listForm", null, Map.of("listForm:table_selection", id.toString()));
		assertEquals(0, jdbc.queryForObject("SELECT count(*) FROM obra WHERE oid_obra = ?", Integer.class, id));
	}

	@Test
	void fornecedorSemEnderecoRecusado() throws Exception {
		JsfClient client = JsfClient.admin(port);
		client.open("/pages/cadastros/fornecedores.xhtml");
		client.ajax("listForm", "listForm:novo", "listForm:novo", null, Map.of());
		String erro = client.ajax("editForm", "editForm:salvar", "editForm", null,
				Map.of("editForm:razaoSocial", "Teste Ltda", "editForm:fantasia", "Teste", "editForm:cnpj", "95401000000100"));
		assertTrue(erro.contains("Endereço não informado."), erro);
	}

	@Test
	void unidadeDeMedidaSalvaEExcluida() throws Exception {
		JsfClient client = JsfClient.admin(port);
		client.open("/pages/cadastros/unidadesMedida.xhtml");
		client.ajax("listForm", "listForm:novo", "listForm:novo", null, Map.of());
		client.ajax("editForm", "editForm:salvar", "editForm", null, Map.of("editForm:descricao", "Teste metro", "editForm:sigla", "m"));
		Integer id = jdbc.queryForObject("SELECT oid_unidade FROM unidade_medida WHERE des_unidade = 'Teste metro'", Integer.class);
		// The search brings the new unit into the list before it is selected and deleted.
		client.ajax("listForm", "listForm:pesquisar", "listForm", null, Map.of("listForm:desPesquisa", "Teste"));
		client.ajax("listForm", "listForm:excluir", "listForm", null, Map.of("listForm:table_selection", id.toString()));
		assertEquals(0, jdbc.queryForObject("SELECT count(*) FROM unidade_medida WHERE oid_unidade = ?", Integer.class, id));
	}

	@Test
	void temaESubtemaNaArvore() throws Exception {
		JsfClient client = JsfClient.admin(port);
		client.open("/pages/cadastros/temas.xhtml");
		client.ajax("treeForm", "treeForm:novo", "treeForm:novo", null, Map.of());
		client.ajax("editForm", "editForm:salvar", "editForm", null, Map.of("editForm:descricao", "Teste Tema"));
		String arvore = client.open("/pages/cadastros/temas.xhtml");
		// Captures the data-rowkey of the node whose text "Teste Tema" is reached without passing
		// another data-rowkey. The lookahead in the repeated group stops the match from starting
		// at an earlier node.
		String rowKey = grupo(arvore, "(?s)data-rowkey=\"([^\"]+)\"[^>]*>(?:(?!data-rowkey).)*?Teste Tema");
		client.ajax("treeForm", "treeForm:novoSubtema", "treeForm", null, Map.of("treeForm:tree_selection", rowKey));
		client.ajax("editForm", "editForm:salvar", "editForm", null, Map.of("editForm:descricao", "Teste Subtema"));
		assertEquals(1, jdbc.queryForObject("SELECT count(*) FROM tema t JOIN tema p ON p.oid_tema = t.oid_tema_pai"
				+ " WHERE t.des_tema = 'Teste Subtema' AND p.des_tema = 'Teste Tema'", Integer.class));
		assertTrue(client.open("/pages/cadastros/temas.xhtml").contains("Teste Subtema"));
	}

	@Test
	void subtemaFicaSobOPaiAindaQueOutroRamoTenhaNetos() throws Exception {
		// Fixed ids 95401 to 95405 build two roots: A has a child and a grandchild, B only a
		// child.
		String insere = "INSERT INTO tema (oid_tema, oid_empresa, des_tema, oid_tema_pai, dat_hor_cadastro, oid_usuario_ins) VALUES (?, 1, ?, ?, now(), 1)";
		jdbc.update(insere, 95401, "Teste A", null);
		jdbc.update(insere, 95402, "Teste A1", 95401);
		jdbc.update(insere, 95403, "Teste A2", 95402);
		jdbc.update(insere, 95404, "Teste B", null);
		jdbc.update(insere, 95405, "Teste B1", 95404);
		String arvore = JsfClient.admin(port).open("/pages/cadastros/temas.xhtml");
		String pai = grupo(arvore, "(?s)data-rowkey=\"([^\"]+)\"[^>]*>(?:(?!data-rowkey).)*?Teste B<");
		// B1's row key must extend B's key with an underscore, so the subtema is rendered under B
		// even though branch A is one level deeper.
		assertTrue(grupo(arvore, "(?s)data-rowkey=\"([^\"]+)\"[^>]*>(?:(?!data-rowkey).)*?Teste B1<").startsWith(pai + "_"), arvore);
	}

	@Test
	void indiceDeReajusteCalculaIrtDoHistorico() throws Exception {
		JsfClient client = JsfClient.admin(port);
		client.open("/pages/cadastros/indices.xhtml");
		// Two history entries, 100 for 01/1990 and 110 for 01/1991, give the index values the
		// readjustment reads.
		for (String[] hist : new String[][] { { "01/1990", "100" }, { "01/1991", "110" } }) {
			client.ajax("listForm", "listForm:novoHistorico", "listForm:novoHistorico", null, Map.of());
			client.ajax("historicoForm", "historicoForm:salvar", "historicoForm", null, Map.of("historicoForm:tipoIndice_hinput", "1",
					"historicoForm:referencia", hist[0], "historicoForm:indice_hinput", hist[1]));
		}
		client.open("/pages/cadastros/indices.xhtml");
		assertTrue(client.ajax("listForm", "listForm:excluirReajuste", "listForm:excluirReajuste listForm:tableReajuste", null, Map.of())
				.contains("Selecione um índice de reajuste para remover."));
		client.ajax("listForm", "listForm:novoReajuste", "listForm:novoReajuste", null, Map.of());
		// The contract year is chosen through an itemSelect event and the current year through a
		// valueChange event, before the form is saved.
		client.ajax("reajusteForm", "reajusteForm:anoContrato", "reajusteForm:anoContrato", "itemSelect", Map.of("reajusteForm:anoContrato_input", "1990"));
		client.ajax("reajusteForm", "reajusteForm:anoAtual", "reajusteForm:anoAtual", "valueChange", Map.of("reajusteForm:anoAtual_input", "1991"));
		client.ajax("reajusteForm", "reajusteForm:salvar", "reajusteForm", null, Map.of("reajusteForm:descricao", "Teste IPCA",
				"reajusteForm:tipoUso_input", "REE", "reajusteForm:tipoIndice_hinput", "1", "reajusteForm:anoContrato_input", "1990",
				"reajusteForm:mesContrato_input", "1", "reajusteForm:anoAtual_input", "1991", "reajusteForm:mesAtual_input", "1"));
		// IRT = 110 / 100 = 1.1. compareTo ignores scale, so a stored 1.10 also passes.
		assertEquals(0, jdbc.queryForObject("SELECT val_indice_irt FROM indice_reajuste WHERE des_indice = 'Teste IPCA'", java.math.BigDecimal.class)
				.compareTo(new java.math.BigDecimal("1.1")));
	}

	@Test
	void novoIndiceDeReajusteNaoHerdaAsDatasDoEditado() throws Exception {
		JsfClient client = JsfClient.admin(port);
		client.open("/pages/cadastros/indices.xhtml");
		// the seeded IPCA index (07/2020 to 07/2025) is opened, then the form of a new one offers no date already chosen
		assertTrue(client.ajax("listForm", "listForm:editarReajuste", "listForm:editarReajuste listForm:tableReajuste", "listForm reajusteForm", null,
				Map.of("listForm:tableReajuste_selection", "900")).contains("value=\"2020\" selected"));
		String novo = client.ajax("listForm", "listForm:novoReajuste", "listForm:novoReajuste", "reajusteForm", null, Map.of());
		// The new form must not keep the 2020 selection from the index edited before.
		assertFalse(novo.contains("value=\"2020\" selected"), novo);
	}

	@Test
	void tipoDeFluxoDeCaixaSalvoEExcluido() throws Exception {
		JsfClient client = JsfClient.admin(port);
		client.open("/pages/cadastros/tipoFluxoCaixaEdit.xhtml");
		// The save redirects to the list, which follow loads to read the success message.
		String lista = client.follow(client.ajax("editForm", "editForm:salvar", "editForm", null, Map.of("editForm:descricao", "TESTE FLUXO")));
		assertTrue(lista.contains("Fluxo caixa salvo com sucesso."), lista);
		Integer id = jdbc.queryForObject("SELECT oid_tipo_fluxo FROM tipo_fluxo_caixa WHERE des_tipo_fluxo = 'TESTE FLUXO'", Integer.class);
		client.ajax("listForm", "listForm:pesquisar", "listForm", null, Map.of("listForm:desPesquisa", "TESTE"));
		// The delete is the per-row button of row 0, with the id passed as the idFluxoCaixa
		// request parameter.
		client.ajax("listForm", "listForm:table:0:excluir", "listForm:table:0:excluir", null, Map.of("idFluxoCaixa", id.toString()));
		assertEquals(0, jdbc.queryForObject("SELECT count(*) FROM tipo_fluxo_caixa WHERE oid_tipo_fluxo = ?", Integer.class, id));
	}

	@Test
	void folhaDeRostoMostraAArvoreDaEmpresa() throws Exception {
		String pagina = JsfClient.admin(port).open("/pages/folhaRosto.xhtml");
		// The page must render the tree component and the seeded company's sigla GES.
		assertTrue(pagina.contains("folhaForm:tree") && pagina.contains("GES"), pagina);
	}

	@Test
	void tipoDeDocumentoComSubtipoNaArvore() throws Exception {
		// Fixed ids 95401 and 95402 make a COR document type with one subtype below it.
		String insere = "INSERT INTO tipo_documento (oid_empresa, oid_tipo_documento, des_tipo_documento, ind_classe_documento, oid_tipo_documento_pai,"
				+ " dat_hor_cadastro, oid_usuario_ins) VALUES (1, ?, ?, 'COR', ?, now(), 1)";
		jdbc.update(insere, 95401, "Teste Ofício", null);
		jdbc.update(insere, 95402, "Teste Ofício circular", 95401);
		try {
			JsfClient client = JsfClient.admin(port);
			client.open("/pages/correspondencias/tiposDocumento.xhtml");
			// Choosing the parent 95401 as the main item must bring its subtype into the tree.
			String arvore = client.ajax("tipoForm", "tipoForm:itemPrincipal", "tipoForm:itemPrincipal", "valueChange",
					Map.of("tipoForm:itemPrincipal_input", "95401"));
			assertTrue(arvore.contains("Teste Ofício circular"), arvore);
		} finally {
			// Both rows are removed whatever the outcome, so a rerun can insert the same ids
			// again.
			jdbc.update("DELETE FROM tipo_documento WHERE oid_tipo_documento IN (95402, 95401)");
		}
	}
}
