/*
 * Runs the demand, right-of-way, import and federated pages in the started application through
 * JsfClient sessions logged in as admin, and checks results both in the returned markup and in the
 * database through JdbcTemplate. Before each test, cadastros inserts the catalog rows that the
 * forms select by fixed id. Titles carry System.nanoTime so repeated runs do not collide, and new
 * ids are read back by title. Tests that call outside services start a local HttpServer from host,
 * point a ref_code setting at its port, and restore the former value in a finally block so the
 * setting does not carry into later tests.
 */
package br.com.galmetec.gesconsys.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

import com.sun.net.httpserver.HttpServer;

/**
 * The demand, right-of-way, import and federated pages, on the seed's stretch
 * (trecho_cidade 900) and company GES.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class DemandaPagesTest {

	/**
	 * Bytes with a PDF header and end-of-file marker in ASCII, uploaded wherever a form takes a
	 * PDF attachment.
	 */
	private static final byte[] PDF = "%PDF-1.4\n%%EOF\n".getBytes(StandardCharsets.US_ASCII);

	/**
	 * Port of the random-port server started by SpringBootTest; every JsfClient.admin call sends
	 * its page requests there.
	 */
	@Value("${local.server.port}")
	int port;

	/**
	 * Uses the application's own database, so tests can seed rows before a page opens and check
	 * stored rows after a submit.
	 */
	@Autowired
	JdbcTemplate jdbc;

	/** Registers the demand and right-of-way forms offer: objectives, types (one requiring a PDF), an area and two statuses. */
	@BeforeEach
	void cadastros() {
		// Runs before every test against the same database, so ON CONFLICT DO NOTHING keeps
		// repeated inserts from failing. The fixed ids are the values the forms post later:
		// objective 99001 (group 1) serves the demand form and 99011 (group 2) serves the
		// right-of-way form.
		jdbc.update("INSERT INTO demanda_objetivo (oid_objetivo_demanda, oid_empresa, des_objetivo_demanda, ind_grupo_objetivo, dat_hor_cadastro, oid_usuario_ins)"
				+ " VALUES (99001, 1, 'Acesso à rodovia', 1, now(), 1), (99011, 1, 'Uso da faixa de domínio', 2, now(), 1) ON CONFLICT DO NOTHING");
		// Type 99001 belongs to objective 99001, while 99011 and 99012 belong to 99011. novaFaixa
		// picks 99012 because only 99011 gets a required file below.
		jdbc.update("INSERT INTO demanda_tipo (oid_tipo_demanda, oid_empresa, des_tipo_demanda, oid_objetivo_demanda, ind_classificacao, dat_hor_cadastro, oid_usuario_ins)"
				+ " VALUES (99001, 1, 'Acesso comercial', 99001, 'L', now(), 1), (99011, 1, 'Travessia aérea', 99011, 'L', now(), 1), (99012, 1, 'Placa indicativa', 99011, 'L', now(), 1)"
				+ " ON CONFLICT DO NOTHING");
		// Marks one required file, 'Projeto', for type 99011 (ind_obrigatorio 1);
		// faixaExigeAnexoAbreEExportaPdf expects this name in the first save's error.
		jdbc.update("INSERT INTO demanda.demanda_tipo_arquivo (oid_tipo_demanda, seq_arquivo, nro_ordem, des_arquivo, ind_tipo_arquivo, ind_obrigatorio, dat_hor_cadastro, oid_usuario_ins)"
				+ " VALUES (99011, 1, 1, 'Projeto', 1, 1, now(), 1) ON CONFLICT DO NOTHING");
		// Area 99011 is what right-of-way forms post as idAreaDemanda_input.
		jdbc.update("INSERT INTO demanda_area (oid_area_demanda, oid_empresa, des_area_demanda, dat_hor_cadastro, oid_usuario_ins)"
				+ " VALUES (99011, 1, 'Área de ocupações', now(), 1) ON CONFLICT DO NOTHING");
		// Status 99001 has ind_status 'R' and 99002 has 'A'; the closing test picks 99001 and then
		// expects 'R', and after reopening expects 'A'.
		jdbc.update("INSERT INTO demanda_status (oid_status_demanda, oid_empresa, des_status_demanda, ind_status, dat_hor_cadastro, oid_usuario_ins)"
				+ " VALUES (99001, 1, 'Concluída', 'R', now(), 1), (99002, 1, 'Em análise', 'A', now(), 1) ON CONFLICT DO NOTHING");
	}

	/** A stand-in of an outside host on a free port: answers each "METHOD path[?query] body" with the JSON {@code resposta} gives. */
	private static HttpServer host(Function<String, String> resposta) throws Exception {
		// Port 0 lets the system choose a free port, which callers read back through
		// getAddress().getPort() to build the URL they store in ref_code.
		HttpServer host = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		host.createContext("/", ex -> {
			// The raw query keeps its percent-encoding, so demandaFederadaAbertaNaOrigem can look
			// for "pesquisa=Demanda%20federada" as written.
			String query = ex.getRequestURI().getRawQuery();
			// Flattens the request to one string, e.g. "GET /a?b=1 " for a bodiless GET, so
			// responders can branch on substrings or prefixes of it.
			byte[] out = resposta.apply(ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + (query == null ? "" : "?" + query) + " "
					+ new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "application/json");
			// The length is the UTF-8 byte count rather than the character count, so answers with
			// non-ASCII text are framed correctly. The status is 200 whatever the request.
			ex.sendResponseHeaders(200, out.length);
			ex.getResponseBody().write(out);
			// Closing the exchange finishes the response for the calling application.
			ex.close();
		});
		// Once started, the server handles requests on its own thread until the caller runs stop,
		// which each test does in finally.
		host.start();
		return host;
	}

	/** Sets RefCode {@code nome} of company GES and returns its former value. */
	private String refCode(String nome, String valor) {
		// The value is read before the update. A missing row gives null, and the UPDATE then
		// changes no rows.
		String anterior = jdbc.queryForList("SELECT ref_val FROM ref_code WHERE oid_empresa = 1 AND ref_name = ?", String.class, nome)
				.stream().findFirst().orElse(null);
		// Only updates an existing row and never inserts one, so restoring with the returned value
		// puts back exactly what was there.
		jdbc.update("UPDATE ref_code SET ref_val = ? WHERE oid_empresa = 1 AND ref_name = ?", valor, nome);
		return anterior;
	}

	/** Opens a demand on the demand form as the user fills it, and returns its id. */
	private int novaDemanda(JsfClient client, String titulo) throws Exception {
		client.open("/pages/demandas/demanda/demandaEdit.xhtml");
		// Fires the objective's valueChange before the save, as the browser does when the user
		// picks objective 99001.
		client.ajax("demandaForm", "demandaForm:idObjetivo", "demandaForm:idObjetivo", "valueChange", Map.of("demandaForm:idObjetivo_input", "99001"));
		// Uses type 99001, stretch and stretch-city 900 from the seed, and km 10 to 12.
		client.submit("demandaForm", "demandaForm:btnSalvar", Map.of("demandaForm:titulo", titulo, "demandaForm:idObjetivo_input", "99001",
				"demandaForm:idTipo_input", "99001", "demandaForm:idTrecho_input", "900", "demandaForm:idTrechoCidade_input", "900",
				"demandaForm:kmInicial_hinput", "10", "demandaForm:kmFinal_hinput", "12"));
		// Staying on demandaEdit marks a successful save. On failure the message carries the URL
		// and body.
		assertTrue(client.url().endsWith("/demandaEdit.xhtml"), client.url() + client.body());
		// max(oid_demanda) takes the newest row with this title. Callers pass titles that include
		// nanoTime, so the match is normally unique.
		return jdbc.queryForObject("SELECT max(oid_demanda) FROM demanda WHERE des_titulo = ?", Integer.class, titulo);
	}

	/** Opens a right-of-way request of a type that asks for no file on the create form, and returns its id. */
	private int novaFaixa(JsfClient client, String titulo) throws Exception {
		// The same map goes to the valueChange and to the save, so both requests carry every
		// field.
		Map<String, String> campos = Map.of("faixaDominioForm:titulo", titulo, "faixaDominioForm:idObjetivo_input", "99011",
				"faixaDominioForm:idTipo_input", "99012", "faixaDominioForm:idAreaDemanda_input", "99011", "faixaDominioForm:idTrecho_input", "900",
				"faixaDominioForm:idTrechoCidade_input", "900", "faixaDominioForm:kmInicial_hinput", "5", "faixaDominioForm:kmFinal_hinput", "6",
				"faixaDominioForm:observacoes", "Placa");
		client.open("/pages/demandas/faixaDominio/faixaDominioCreate.xhtml");
		client.ajax("faixaDominioForm", "faixaDominioForm:idObjetivo", "faixaDominioForm:idObjetivo", "valueChange", campos);
		client.submit("faixaDominioForm", "faixaDominioForm:btnSalvar", campos);
		// A successful create ends on the right-of-way query page; otherwise the body is shown.
		assertTrue(client.url().endsWith("/consultaFaixaDominio.xhtml"), client.body());
		return jdbc.queryForObject("SELECT max(oid_demanda) FROM demanda WHERE des_titulo = ?", Integer.class, titulo);
	}

	@Test
	void apontamentoKartadoNaFaixaDeDominio() throws Exception {
		// Records every flattened request so the test can later check that a DELETE was sent.
		List<String> chamadas = new ArrayList<>();
		HttpServer kartado = host(req -> {
			chamadas.add(req);
			// Login requests get a token. Every other call, including create and delete, gets the
			// same record with id rep-1.
			if (req.contains("/token/login/")) {
				return "{\"token\":\"t\"}";
			}
			return "{\"data\":{\"id\":\"rep-1\",\"attributes\":{\"number\":\"2026.35\"}}}";
		});
		// Points KARTADO.API_URL at the local server and keeps the former value for the finally
		// block.
		String anterior = refCode("KARTADO.API_URL", "http://localhost:" + kartado.getAddress().getPort());
		try {
			JsfClient client = JsfClient.admin(port);
			int id = novaFaixa(client, "Faixa com apontamento " + System.nanoTime());
			client.open("/pages/demandas/faixaDominio/faixaDominioEdit.xhtml?idEmpresa=1&idDemanda=" + id);
			String p = "faixaDominioForm:tabView:";
			// Integrating with no inventory point chosen must answer with the validation message,
			// so empty parameters are sent first.
			String erro = client.ajax("faixaDominioForm", p + "btnKartadoIntegrar", p + "kartadoPnl", null, Map.of());
			assertTrue(erro.contains("Selecione o ponto do inventário"), erro);
			// With a class and an inventory key, the create call reaches the host, and the number
			// in its answer must show in the panel.
			String criado = client.ajax("faixaDominioForm", p + "btnKartadoIntegrar", p + "kartadoPnl", null,
					Map.of(p + "kartadoClasse_input", "c1a55e00-0000-4000-8000-0000000000b1", p + "kartadoInvKey", "inv-35"));
			assertTrue(criado.contains("2026.35"), criado);
			// Row 0 of the link table is the one link just created.
			String excluir = p + "tableKartadoVinculos:0:btnKartadoExcluir";
			client.ajax("faixaDominioForm", excluir, excluir, null, Map.of());
			assertTrue(chamadas.stream().anyMatch(c -> c.startsWith("DELETE /Reporting/rep-1/")), chamadas.toString());
			// Besides the remote DELETE on rep-1, the local link row for the request must be gone.
			assertEquals(0, jdbc.queryForObject("SELECT count(*) FROM kartado_apontamento WHERE oid_demanda = ?", Integer.class, id));
		} finally {
			// stop(0) shuts the server down without a grace period for open exchanges.
			kartado.stop(0);
			refCode("KARTADO.API_URL", anterior);
		}
	}

	@Test
	void consultaExportaEPainelDeDemandas() throws Exception {
		JsfClient client = JsfClient.admin(port);
		String titulo = "Demanda consultada " + System.nanoTime();
		novaDemanda(client, titulo);
		client.open("/pages/demandas/demanda/consultaDemandas.xhtml");
		// The search is filtered by the unique title and its response must contain that title.
		assertTrue(client.ajax("consultaForm", "consultaForm:btnSearch", "@all", null, Map.of("consultaForm:desPesquisa", titulo)).contains(titulo));
		client.submit("consultaForm", "consultaForm:btnPdf", Map.of("consultaForm:desPesquisa", titulo));
		// client.last is the raw response of the export. Its first byte must be '%', the first
		// character of a PDF header.
		assertEquals('%', client.last.body()[0]);
		// The dashboard must list type 'Acesso comercial', the type of the demand created above.
		assertTrue(client.open("/pages/demandas/demanda/dashboardDemandas.xhtml").contains("Acesso comercial"));
	}

	@Test
	void historicoComAnexoEncerraEReabre() throws Exception {
		JsfClient client = JsfClient.admin(port);
		int id = novaDemanda(client, "Demanda encerrada " + System.nanoTime());
		// novaDemanda leaves the client on the edit page, so the history dialog opens without
		// reopening the page.
		client.ajax("historicoForm", "historicoForm:btnNovoHistorico", "historicoForm:btnNovoHistorico", null, Map.of());
		// The upload comes before the save so that the file is held when the history entry is
		// stored.
		client.upload("histForm", "histForm:uploadHistorico", "oficio.pdf", "application/pdf", PDF);
		client.ajax("histForm", "histForm:btnSalvarHistorico", "histForm", null,
				Map.of("histForm:descricaoHist", "Vistoria", "histForm:tipoAcesso_input", "I", "histForm:tipoAnexo_input", "FC"));
		// Exactly one history row of this demand may carry an attachment.
		assertEquals(1, jdbc.queryForObject("SELECT count(*) FROM demanda_historico WHERE oid_empresa = 1 AND oid_demanda = ? AND oid_anexo IS NOT NULL",
				Integer.class, id));

		client.ajax("demandaForm", "demandaForm:btnEncerrar", "demandaForm:btnEncerrar", null, Map.of());
		// Closing without a status must return the validation message.
		assertTrue(client.ajax("encerrarForm", "encerrarForm:btnExecEncerrar", "encerrarForm", null, Map.of())
				.contains("Status do encerramento não informado"), client.body());
		client.ajax("encerrarForm", "encerrarForm:btnExecEncerrar", "encerrarForm", null,
				Map.of("encerrarForm:statusEncerrar_input", "99001", "encerrarForm:justificativa", "Atendida"));
		// A demand keeps several versions. Ordering by nro_versao descending with LIMIT 1 reads
		// the current one, and joining demanda_status turns it into the one-letter situation.
		String status = "SELECT s.ind_status FROM demanda d JOIN demanda_status s ON s.oid_status_demanda = d.oid_status_demanda"
				+ " WHERE d.oid_empresa = 1 AND d.oid_demanda = ? ORDER BY d.nro_versao DESC LIMIT 1";
		assertEquals("R", jdbc.queryForObject(status, String.class, id));
		// Reloads the edit page so the reopen button belongs to the closed demand.
		client.open("/pages/demandas/demanda/demandaEdit.xhtml?idEmpresa=1&idDemanda=" + id);
		client.ajax("demandaForm", "demandaForm:btnReabrir", "demandaForm:btnReabrir", null, Map.of());
		assertEquals("A", jdbc.queryForObject(status, String.class, id));
	}

	@Test
	void relacaoComCorrespondenciaRemovidaNaoVolta() throws Exception {
		// Two letters, A (99371) and B (99372), that the relation search can find by subject.
		jdbc.update("INSERT INTO correspondencia (oid_empresa, oid_correspondencia, nro_ano_referencia, nro_mes_referencia, ind_fluxo_aprovacao, oid_entidade,"
				+ " oid_tipo_correspondencia, ind_status, ind_tipo_prazo, des_assunto, dat_hor_cadastro, oid_usuario_ins) VALUES"
				+ " (1, 99371, 2026, 11, 'S', 900, 920, 0, 'C', 'Carta relacionada A', now(), 1), (1, 99372, 2026, 11, 'S', 900, 920, 0, 'C', 'Carta relacionada B', now(), 1)"
				+ " ON CONFLICT DO NOTHING");
		JsfClient client = JsfClient.admin(port);
		int id = novaDemanda(client, "Demanda com relações " + System.nanoTime());
		String pagina = "/pages/demandas/demanda/demandaEdit.xhtml?idEmpresa=1&idDemanda=" + id;
		// the second search runs with a relation on the page
		for (String assunto : new String[] {"Carta relacionada A", "Carta relacionada B"}) {
			// Reopening the page each pass means the second search runs on a page that already
			// shows the first relation.
			client.open(pagina);
			String busca = client.ajax("relacaoForm", "tabView:btnBuscarCorresp", "tabView:btnBuscarCorresp tabView:queryCorrespondencias", null,
					Map.of("tabView:queryCorrespondencias", assunto));
			// Takes the generated id of the first result row; firing it relates that letter to the
			// demand.
			Matcher relacionar = Pattern.compile("tabView:tableCorrespBusca:0:[^\"]+").matcher(busca);
			assertTrue(relacionar.find(), busca);
			client.ajax("relacaoForm", relacionar.group(), relacionar.group(), null, Map.of());
		}
		// Splitting the page at "<tr" gives each table row its own piece, so the delete button
		// found is the one in B's row, whatever its index.
		for (String linha : client.open(pagina).split("<tr")) {
			Matcher excluir = Pattern.compile("tabView:tableRelacionamento:\\d+:[^\"]+").matcher(linha);
			if (linha.contains("Carta relacionada B") && excluir.find()) {
				client.ajax("relacaoForm", excluir.group(), excluir.group(), null, Map.of());
			}
		}
		// After B is removed, both relation tables must hold only letter 99371 for this demand.
		for (String tabela : new String[] {"correspondencia_relacao", "demanda_relacao_correspondencia"}) {
			assertEquals(List.of(99371), jdbc.queryForList("SELECT oid_correspondencia FROM " + tabela + " WHERE oid_empresa = 1 AND oid_demanda = ?",
					Integer.class, id), tabela);
		}
	}

	@Test
	void formularioOfereceCadaTrechoDaRodoviaUmaVez() throws Exception {
		// Adds a second stretch on road 900, km 100 to 180, beside the seed's stretch 900.
		jdbc.update("INSERT INTO trecho (oid_trecho, oid_rodovia, des_trecho, nro_km_inicial, nro_km_final, dat_hor_cadastro, oid_usuario_ins)"
				+ " VALUES (99371, 900, 'Jacareí - Ubatuba', 100, 180, now(), 1) ON CONFLICT DO NOTHING");
		String pagina = JsfClient.admin(port).open("/pages/demandas/demanda/demandaEdit.xhtml");
		// Cuts the page down to the stretch select so the checks below see only its options.
		String trechos = pagina.substring(pagina.indexOf("demandaForm:idTrecho_input"));
		trechos = trechos.substring(0, trechos.indexOf("</select>"));
		// The label must read "description - [Km start ao Km end]". Splitting on value="900" gives
		// 2 pieces when stretch 900 appears once and 3 when it is repeated.
		assertTrue(trechos.contains(">Jacareí - Ubatuba - [Km 100 ao Km 180]<") && trechos.split("value=\"900\"").length == 2, trechos);
	}

	@Test
	void cadastrosRecusamCamposEmBranco() throws Exception {
		JsfClient client = JsfClient.admin(port);
		// Each case gives the page, form id, field sent blank and expected message.
		String[][] casos = {{"pesoPriorizacaoEdit", "pesoForm", "percentual_hinput", "Informe o percentual."},
				{"indicePriorizacaoEdit", "indiceForm", "faixaFinal_hinput", "Informe a faixa final."},
				{"demandaStatusEdit", "statusForm", "status_input", "Informe a situação."},
				{"demandaTipoEdit", "tipoForm", "idObjetivo_input", "Informe o objetivo."}};
		for (String[] caso : casos) {
			client.open("/pages/demandas/" + caso[0] + ".xhtml");
			// Only the one field is posted blank, and the response must carry its message.
			String resposta = client.submit(caso[1], caso[1] + ":btnSalvar", Map.of(caso[1] + ":" + caso[2], ""));
			assertTrue(resposta.contains(caso[3]), caso[0] + resposta);
		}
	}

	@Test
	void statusEditadoGuardaSuaSituacao() throws Exception {
		// The upsert sets ind_status back to 'R' even when the row exists from an earlier run.
		jdbc.update("INSERT INTO demanda_status (oid_status_demanda, oid_empresa, des_status_demanda, ind_status, dat_hor_cadastro, oid_usuario_ins)"
				+ " VALUES (99431, 1, 'Arquivada', 'R', now(), 1) ON CONFLICT (oid_status_demanda) DO UPDATE SET ind_status = 'R'");
		JsfClient client = JsfClient.admin(port);
		// the situation the form shows is the one the browser sends back
		Matcher situacao = Pattern.compile("(?s)statusForm:status_input.*?<option value=\"(\\w)\" selected")
				.matcher(client.open("/pages/demandas/demandaStatusEdit.xhtml?idStatus=99431"));
		assertTrue(situacao.find(), client.body());
		client.submit("statusForm", "statusForm:btnSalvar", Map.of("statusForm:descricao", "Arquivada", "statusForm:status_input", situacao.group(1),
				"statusForm:permitirComentario_input", "0"));
		// Saving what the form showed must leave the stored situation at 'R'.
		assertEquals("R", jdbc.queryForObject("SELECT ind_status FROM demanda_status WHERE oid_status_demanda = 99431", String.class));
	}

	@Test
	void controleDeTerceirosSemUsuariosMostraOsArquivos() throws Exception {
		// Attachment 99431 with the file name the page must show.
		jdbc.update("INSERT INTO anexo (oid_anexo, oid_empresa, dat_hor_upload, des_arquivo, des_extensao_arquivo, des_modulo_item, des_modulo, des_nome_arquivo,"
				+ " nro_tamanho_arquivo, des_tipo_arquivo, nro_uuid) VALUES (99431, 1, now(), 'pacote', 'pdf', 'DEM', 'DEM', 'pacote-do-lote.pdf', 15,"
				+ " 'application/pdf', 'anexo-99431') ON CONFLICT DO NOTHING");
		// nro_oid_anexos holds attachment ids as text, here '99431', which links this control row
		// to the attachment above.
		jdbc.update("INSERT INTO demanda.controle_terceiro (oid_empresa, oid_demanda, nro_versao, seq_controle, dat_hor_envio, nro_oid_anexos, ind_status,"
				+ " dat_hor_cadastro, oid_usuario_ins) VALUES (1, 99431, 1, 1, now(), '99431', 'P', now(), 1) ON CONFLICT DO NOTHING");
		String pagina = JsfClient.admin(port).open("/pages/demandas/faixaDominio/controleTerceiros.xhtml");
		// The file name must appear on the control page.
		assertTrue(pagina.contains("pacote-do-lote.pdf"), pagina);
	}

	@Test
	void perguntasFrequentesFiltradasPelaPesquisa() throws Exception {
		// Only the first question contains "prazo" and "Vistoria", so a working filter returns it
		// alone.
		jdbc.update("INSERT INTO demanda.pergunta_frequente (oid_pergunta, oid_empresa, txt_pergunta, txt_resposta, dat_hor_cadastro, oid_usuario_ins)"
				+ " VALUES (99391, 1, 'Qual o prazo da Vistoria?', 'O prazo da Vistoria é de trinta dias', now(), 1), (99392, 1, 'Como pedir acesso à faixa?', 'Pelo portal', now(), 1)"
				+ " ON CONFLICT DO NOTHING");
		JsfClient client = JsfClient.admin(port);
		// what the button processes, with the dialog's empty fields as the browser sends them
		Matcher processa = Pattern.compile("perguntaForm:btnSearch&quot;,f:&quot;perguntaForm&quot;,p:&quot;([^&]+)")
				.matcher(client.open("/pages/demandas/perguntasFrequentes.xhtml"));
		assertTrue(processa.find(), client.body());
		// The page lists the ids with commas, which are replaced by spaces for the request. The
		// search text is lower case while the stored text says "Vistoria", so the filter must
		// ignore case to pass.
		String achadas = client.ajax("perguntaForm", "perguntaForm:btnSearch", processa.group(1).replace(',', ' '), null,
				Map.of("perguntaForm:desPesquisa", "prazo da vistoria", "perguntaForm:pergunta", "", "perguntaForm:resposta", ""));
		assertTrue(achadas.contains("Qual o prazo da Vistoria?") && !achadas.contains("Como pedir acesso à faixa?"), achadas);
	}

	@Test
	void faleConoscoSalvoNaLista() throws Exception {
		JsfClient client = JsfClient.admin(port);
		String assunto = "Contato pelo site " + System.nanoTime();
		client.open("/pages/demandas/faleConoscoEdit.xhtml");
		// Posts subject, contact reason, name and message.
		client.submit("faleConoscoForm", "faleConoscoForm:btnSalvar", Map.of("faleConoscoForm:assunto", assunto,
				"faleConoscoForm:motivoContato_input", "D", "faleConoscoForm:nome", "Ana", "faleConoscoForm:mensagem", "Olá"));
		// After saving, the client must be on the list page and the list must show the subject.
		assertTrue(client.url().endsWith("/faleConosco.xhtml") && client.body().contains(assunto), client.body());
	}

	@Test
	void tipoSolicitanteRecusaInvalidoESalvaValido() throws Exception {
		JsfClient client = JsfClient.admin(port);
		String area = "Área de solicitantes " + System.nanoTime();
		client.open("/pages/demandas/demandaAreaEdit.xhtml");
		// Creates the area through its own form; its id is then read back by description.
		client.submit("areaForm", "areaForm:btnSalvar", Map.of("areaForm:descricao", area));
		String idArea = String.valueOf(jdbc.queryForObject("SELECT oid_area_demanda FROM demanda_area WHERE des_area_demanda = ?", Integer.class, area));
		client.open("/pages/demandas/demandaTipoSolicitanteEdit.xhtml");
		String erro = client.submit("tipoSolicitanteForm", "tipoSolicitanteForm:btnSalvar",
				Map.of("tipoSolicitanteForm:tipoSolicitante", "XX", "tipoSolicitanteForm:idArea_input", idArea));
		assertTrue(erro.contains("Tipo de solicitante inválido"), erro);
		// Lower-case "pj" must be accepted and stored as "PJ".
		client.submit("tipoSolicitanteForm", "tipoSolicitanteForm:btnSalvar",
				Map.of("tipoSolicitanteForm:tipoSolicitante", "pj", "tipoSolicitanteForm:idArea_input", idArea));
		assertEquals("PJ", jdbc.queryForObject("SELECT des_tipo_solicitante FROM demanda_tipo_solicitante WHERE oid_area_demanda = ?", String.class,
				Integer.valueOf(idArea)));
	}

	@Test
	void faixaExigeAnexoAbreEExportaPdf() throws Exception {
		JsfClient client = JsfClient.admin(port);
		String titulo = "Faixa com projeto " + System.nanoTime();
		// Uses type 99011, which the seed gives one required file, 'Projeto'.
		Map<String, String> campos = Map.of("faixaDominioForm:titulo", titulo, "faixaDominioForm:idObjetivo_input", "99011",
				"faixaDominioForm:idTipo_input", "99011", "faixaDominioForm:idAreaDemanda_input", "99011", "faixaDominioForm:idTrecho_input", "900",
				"faixaDominioForm:idTrechoCidade_input", "900", "faixaDominioForm:kmInicial_hinput", "30", "faixaDominioForm:kmFinal_hinput", "31",
				"faixaDominioForm:observacoes", "Travessia de cabo");
		client.open("/pages/demandas/faixaDominio/faixaDominioCreate.xhtml");
		client.ajax("faixaDominioForm", "faixaDominioForm:idObjetivo", "faixaDominioForm:idObjetivo", "valueChange", campos);
		// The response to the type change holds the upload component for the required file, kept
		// for the regex below.
		String anexos = client.ajax("faixaDominioForm", "faixaDominioForm:idTipo", "faixaDominioForm:idTipo", "valueChange", campos);
		// The first save without the file must fail and name the missing 'Projeto'.
		assertTrue(client.submit("faixaDominioForm", "faixaDominioForm:btnSalvar", campos).contains("Anexos obrigatórios: Projeto"), client.body());
		// The upload id is generated, so it is matched by the form prefix and the uploadTipo
		// ending.
		Matcher upload = Pattern.compile("anexosForm:[^\"]*uploadTipo").matcher(anexos);
		assertTrue(upload.find(), anexos);
		client.upload("anexosForm", upload.group(), "projeto.pdf", "application/pdf", PDF);
		// After the upload, the same fields are saved again and must now reach the query page.
		client.submit("faixaDominioForm", "faixaDominioForm:btnSalvar", campos);
		assertTrue(client.url().endsWith("/consultaFaixaDominio.xhtml"), client.url());
		// The file must be stored as a history row of the new request.
		assertEquals(1, jdbc.queryForObject("SELECT count(*) FROM demanda d JOIN demanda_historico h ON h.oid_empresa = d.oid_empresa"
				+ " AND h.oid_demanda = d.oid_demanda WHERE d.des_titulo = ? AND h.oid_anexo IS NOT NULL", Integer.class, titulo));
		client.submit("consultaForm", "consultaForm:btnPdf", Map.of("consultaForm:desPesquisa", titulo));
		// Exporting from the query page must answer with a PDF content type.
		assertEquals("application/pdf", client.last.headers().firstValue("Content-Type").orElse(""));
	}

	@Test
	void historicoDaFaixaRespondido() throws Exception {
		JsfClient client = JsfClient.admin(port);
		// novaFaixa ends on the query page, so the edit page is opened explicitly.
		int id = novaFaixa(client, "Faixa respondida " + System.nanoTime());
		String edicao = "/pages/demandas/faixaDominio/faixaDominioEdit.xhtml?idEmpresa=1&idDemanda=" + id;
		client.open(edicao);
		client.ajax("historicoForm", "historicoForm:btnNovoHistorico", "historicoForm:btnNovoHistorico", null, Map.of());
		// A history entry with no attachment is the item to answer.
		client.ajax("histForm", "histForm:btnSalvarHistorico", "histForm", null, Map.of("histForm:descricaoHist", "Pedido", "histForm:tipoAcesso_input", "I"));
		// "Responder" with the parameters the page gives it
		Matcher responder = Pattern.compile("s:&quot;(historicoForm:tableHistorico:0:[^&]+)&quot;[^>]*?pa:\\[([^\\]]*)").matcher(client.open(edicao));
		assertTrue(responder.find(), client.body());
		Map<String, String> params = new HashMap<>();
		// Collects each name and value pair from that list into request parameters.
		Matcher param = Pattern.compile("name:&quot;(\\w+)&quot;,value:&quot;([^&]*)&quot;").matcher(responder.group(2));
		while (param.find()) {
			params.put(param.group(1), param.group(2));
		}
		client.ajax("historicoForm", responder.group(1), responder.group(1), null, params);
		client.ajax("respostaForm", "respostaForm:btnSalvarResposta", "respostaForm", null, Map.of("respostaForm:resposta", "Vistoria agendada"));
		// The answer must be stored as a history row with seq_hist_origem set and the answer text
		// as its description.
		assertEquals(1, jdbc.queryForObject("SELECT count(*) FROM demanda_historico WHERE oid_empresa = 1 AND oid_demanda = ?"
				+ " AND seq_hist_origem IS NOT NULL AND des_historico = 'Vistoria agendada'", Integer.class, id));
	}

	@Test
	void importaCadastrosDaPlanilha() throws Exception {
		String objetivo = "Objetivo importado " + System.nanoTime();
		// Builds the workbook in memory: sheet "Objetivos", a header row, then one objective
		// title.
		ByteArrayOutputStream planilha = new ByteArrayOutputStream();
		try (XSSFWorkbook wb = new XSSFWorkbook()) {
			var sheet = wb.createSheet("Objetivos");
			sheet.createRow(0).createCell(0).setCellValue("Título");
			sheet.createRow(1).createCell(0).setCellValue(objetivo);
			wb.write(planilha);
		}
		JsfClient client = JsfClient.admin(port);
		client.open("/pages/tools/importarCadastroFaixaDominio.xhtml");
		String preview = client.upload("importacaoForm", "importacaoForm:planilha", "cadastros.xlsx",
				"application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", planilha.toByteArray());
		// The preview must count the one row as new before anything is stored.
		assertTrue(preview.contains("1 novo(s)"), preview);
		client.ajax("importacaoForm", "importacaoForm:btnConfirmar", "@all", null, Map.of());
		// The confirmed import must store the objective once, in group 2.
		assertEquals(1, jdbc.queryForObject("SELECT count(*) FROM demanda_objetivo WHERE des_objetivo_demanda = ? AND ind_grupo_objetivo = 2",
				Integer.class, objetivo));
	}

	/** The federation partner: company PAR holds demand H1 once it is opened and right-of-way request H2 with a pending lot. */
	private static HttpServer parceiro(Map<String, String> recebidos) throws Exception {
		return host(req -> {
			// Keeps the first two space-separated tokens, method plus path with query; "GET /x?a=1
			// " gives "GET /x?a=1". Each key keeps only the last request received.
			String path = req.substring(0, req.indexOf(' ', req.indexOf(' ') + 1));
			recebidos.put(path, req);
			// Auth returns a token and the list of sigla values, here PAR, which appears in every
			// later path.
			if (path.endsWith("/auth")) {
				return "{\"token\":\"t\",\"siglas\":[\"PAR\"]}";
			} else if (path.endsWith("/combos")) {
				// Every list is empty except one city, 900, with stretch and road 900 to match the
				// seed.
				return "{\"areas\":[],\"objetivos\":[],\"tipos\":[],\"status\":[],\"rodovias\":[],\"areasEmpresa\":[],\"sentidos\":[],\"faixas\":[],"
						+ "\"cidades\":[{\"idTrechoCidade\":900,\"idCidade\":900,\"idTrecho\":900,\"idRodovia\":900,\"rotulo\":\"Campinas - SP-065\"}]}";
			} else if (path.equals("POST /api/federacao/v1/PAR/demandas")) {
				return "{\"handle\":\"H1\"}";
			} else if (path.endsWith("/PAR/demandas/H1")) {
				return "{\"handle\":\"H1\",\"versao\":1,\"nroProtocolo\":\"DM-1\",\"titulo\":\"Demanda federada\"}";
			} else if (path.endsWith("/PAR/faixas/H2")) {
				return "{\"handle\":\"H2\",\"versao\":1,\"nroProtocolo\":\"FD-2\",\"titulo\":\"Faixa federada\","
						+ "\"cidade\":{\"id\":900,\"descricao\":\"Campinas\"},\"trecho\":{\"id\":900,\"descricao\":\"Trecho\"}}";
			} else if (path.endsWith("/PAR/faixas/H2/terceiros")) {
				// One third-party lot, sequence 1, with status P.
				return "[{\"sequencia\":1,\"status\":\"P\"}]";
			}
			// Any other GET gets an empty list and any other method an empty object.
			return path.startsWith("GET") ? "[]" : "{}";
		});
	}

	@Test
	void demandaFederadaAbertaNaOrigem() throws Exception {
		Map<String, String> recebidos = new HashMap<>();
		HttpServer parceiro = parceiro(recebidos);
		String anterior = refCode("FEDERACAO.URL_API", "http://localhost:" + parceiro.getAddress().getPort());
		try {
			JsfClient client = JsfClient.admin(port);
			client.open("/pages/demandas/demandaFederada/demandaFederadaEdit.xhtml");
			// Saving the title must POST it to the partner's demand list.
			client.submit("demandaForm", "demandaForm:btnSalvar", Map.of("demandaForm:titulo", "Demanda federada"));
			assertTrue(recebidos.get("POST /api/federacao/v1/PAR/demandas").contains("Demanda federada"), String.valueOf(recebidos));
			// After creation the page must show protocol DM-1 from the partner's H1 record.
			assertTrue(client.body().contains("DM-1"), client.body());
			// A history entry without a description must be refused.
			String erro = client.ajax("histForm", "histForm:btnSalvarHistorico", "histForm", null, Map.of());
			assertTrue(erro.contains("Informe a descrição do andamento"), erro);
			client.open("/pages/demandas/demandaFederada/consultaDemandaFederada.xhtml");
			client.ajax("consultaForm", "consultaForm:btnSearch", "@all", null, Map.of("consultaForm:pesquisa", "Demanda federada"));
			// The search must reach the partner with the text as the pesquisa parameter, the space
			// encoded as %20.
			assertTrue(recebidos.keySet().stream().anyMatch(k -> k.contains("pesquisa=Demanda%20federada")), String.valueOf(recebidos));
		} finally {
			parceiro.stop(0);
			refCode("FEDERACAO.URL_API", anterior);
		}
	}

	@Test
	void aprovaLoteDeTerceirosDaFaixaFederada() throws Exception {
		Map<String, String> recebidos = new HashMap<>();
		HttpServer parceiro = parceiro(recebidos);
		String anterior = refCode("FEDERACAO.URL_API", "http://localhost:" + parceiro.getAddress().getPort());
		try {
			JsfClient client = JsfClient.admin(port);
			// Opens the federated request by its partner handle.
			client.open("/pages/demandas/faixaDominioFederada/faixaDominioFederadaEdit.xhtml?handle=H2");
			// Row 0 is the partner's only lot, sequence 1.
			String aprovar = "terceirosForm:tableTerceiros:0:btnAprovarLote";
			assertTrue(client.ajax("terceirosForm", aprovar, aprovar, null, Map.of()).contains("Lote aprovado"), client.body());
			// Approval must POST to the lot's situacao path, built from handle H2 and sequence 1,
			// with aprovar true.
			assertTrue(recebidos.get("POST /api/federacao/v1/PAR/faixas/H2/terceiros/1/situacao").contains("\"aprovar\":true"),
					String.valueOf(recebidos));
		} finally {
			parceiro.stop(0);
			refCode("FEDERACAO.URL_API", anterior);
		}
	}

	@Test
	void faixaFederadaAbreComACidadeDaOrigem() throws Exception {
		HttpServer parceiro = parceiro(new HashMap<>());
		String anterior = refCode("FEDERACAO.URL_API", "http://localhost:" + parceiro.getAddress().getPort());
		try {
			String pagina = JsfClient.admin(port).open("/pages/demandas/faixaDominioFederada/faixaDominioFederadaEdit.xhtml?handle=H2");
			// Cuts the page down to the city select; option 900 must be selected from the
			// partner's record.
			String cidades = pagina.substring(pagina.indexOf("faixaDominioForm:idTrechoCidade_input"));
			assertTrue(cidades.substring(0, cidades.indexOf("</select>")).contains("<option value=\"900\" selected=\"selected\""), cidades);
		} finally {
			parceiro.stop(0);
			refCode("FEDERACAO.URL_API", anterior);
		}
	}
}
