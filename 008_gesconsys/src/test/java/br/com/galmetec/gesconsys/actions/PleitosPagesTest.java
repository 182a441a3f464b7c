/*
 * Drives the running application over HTTP with an admin JsfClient that opens pages and posts form
 * and ajax requests, then checks the returned markup and the database rows read through
 * JdbcTemplate. Each test relies on the registers that cadastros inserts under ID. After each
 * test, limpa removes what the test created, matching rows mostly by descriptions starting with
 * "Exemplo" or by ID-based keys. Claims are built in page order: the claim file is saved first,
 * its dialogs then add characteristics, history, revisions and approved values, and the file is
 * saved again. One test calls the schedule report bean directly, wiring its service in by
 * reflection rather than through a page.
 */
package br.com.galmetec.gesconsys.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.util.ReflectionTestUtils;

import br.com.galmetec.gesconsys.actions.reports.RelatorioCronogramaPerRevisaoMBean;
import br.com.galmetec.gesconsys.beans.per.CronogramaPerEventoVO;
import br.com.galmetec.gesconsys.beans.per.EventoCronogramaPer;
import br.com.galmetec.gesconsys.business.services.RelatorioService;

/**
 * Claims through the pages: PER event types, the claim file with its characteristic, history
 * and search with Excel, the claim registers and the rebalancing analysis counted from the claims.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class PleitosPagesTest {

	/**
	 * Key given to the seeded registers, the revision, the PER item and the ref_code row. The
	 * adjustment index uses ID + 1. The pages receive this key as the chosen option of their
	 * select inputs, so saving a claim depends on these rows being present.
	 */
	private static final int ID = 95401;

	/**
	 * Port picked by the random-port web environment, passed to JsfClient so it can reach the
	 * embedded server.
	 */
	@Value("${local.server.port}")
	int port;

	/**
	 * Seeds and removes rows directly, and reads back what the pages persisted so the tests can
	 * assert on it.
	 */
	@Autowired
	JdbcTemplate jdbc;

	/**
	 * Handed by reflection to the report bean that one test creates with new, because Spring does
	 * not wire that instance.
	 */
	@Autowired
	RelatorioService relatorioService;

	/** The registers a claim points to, as their screens would save them. */
	@BeforeEach
	void cadastros() {
		// ON CONFLICT DO NOTHING lets these inserts run before every test. limpa never deletes
		// these registers, so from the second test on they already exist, and a plain insert would
		// fail on the duplicate key.
		jdbc.update("INSERT INTO tipo_pleito (oid_tipo_pleito, des_tipo_pleito, nro_ordem, ind_resumo, dat_hor_cadastro, oid_usuario_ins)"
				+ " VALUES (?, 'Exemplo Tipo', 1, 1, now(), 1) ON CONFLICT DO NOTHING", ID);
		jdbc.update("INSERT INTO pleito_status (oid_status, oid_empresa, des_status, ind_status, dat_hor_cadastro, oid_usuario_ins)"
				+ " VALUES (?, 1, 'Exemplo Status', '1', now(), 1) ON CONFLICT DO NOTHING", ID);
		jdbc.update("INSERT INTO status_agencia (oid_status, des_status, dat_hor_cadastro, oid_usuario_ins)"
				+ " VALUES (?, 'Em análise', now(), 1) ON CONFLICT DO NOTHING", ID);
		jdbc.update("INSERT INTO pleito_tipo_desequilibrio (oid_tipo, oid_empresa, des_tipo, dat_hor_cadastro, oid_usuario_ins)"
				+ " VALUES (?, 1, 'Exemplo fluxo contratual', now(), 1) ON CONFLICT DO NOTHING", ID);
		jdbc.update("INSERT INTO tipo_caracteristica (oid_tipo_caracteristica, oid_empresa, des_tipo_caracteristica, ind_tipo_base,"
				+ " dat_hor_cadastro, oid_usuario_ins) VALUES (?, 1, 'Exemplo Investimento', 'INV', now(), 1) ON CONFLICT DO NOTHING", ID);
	}

	@AfterEach
	void limpa() {
		// Event types and execution statuses get their keys when the pages save them, so they are
		// matched by description.
		jdbc.update("DELETE FROM tipo_evento_per WHERE des_tipo_evento LIKE 'Exemplo%'");
		jdbc.update("DELETE FROM pleito_status_execucao WHERE des_status LIKE 'Exemplo%'");
		// The child tables come before pleito because each delete finds its claim keys in pleito.
		// Once the pleito rows are gone, that subquery returns nothing, and any child table
		// deleted later would keep its rows.
		for (String tabela : new String[] { "pleito_caract_cronograma", "pleito_caracteristica", "pleito_caracteristica_base", "pleito_historico",
				"pleito_revisao", "pleito_bridge", "pleito_valor_aprovado", "pleito" }) {
			jdbc.update("DELETE FROM " + tabela + " WHERE oid_empresa = 1 AND oid_pleito IN (SELECT oid_pleito FROM pleito WHERE des_pleito LIKE 'Exemplo%')");
		}
		// Removes both the item inserted under ID and the one the structure page saves under a key
		// it assigns itself.
		jdbc.update("DELETE FROM estrutura_per WHERE oid_empresa = 1 AND (oid_estrutura_per = ? OR des_estrutura_per = 'Exemplo Item')", ID);
		jdbc.update("DELETE FROM revisao_tarifaria WHERE oid_empresa = 1 AND oid_revisao = ?", ID);
		// The index was inserted under ID + 1, not ID.
		jdbc.update("DELETE FROM indice_reajuste WHERE oid_indice = ?", ID + 1);
		jdbc.update("DELETE FROM ref_code WHERE oid_ref_code = ?", ID);
	}

	@Test
	void tipoDeEventoPerSalvoEExcluido() throws Exception {
		JsfClient client = JsfClient.admin(port);
		client.open("/pages/per/tipoEventoPerEdit.xhtml");
		// The save response is followed to the next page, and that page is expected to carry the
		// success message.
		String lista = client.follow(client.ajax("editForm", "editForm:salvar", "editForm", null, Map.of("editForm:descricao", "Exemplo Evento")));
		assertTrue(lista.contains("Evento salvo com sucesso."), lista);
		Integer id = jdbc.queryForObject("SELECT oid_tipo_evento FROM tipo_evento_per WHERE des_tipo_evento = 'Exemplo Evento'", Integer.class);
		client.ajax("listForm", "listForm:pesquisar", "listForm", null, Map.of("listForm:desPesquisa", "Exemplo"));
		// Row 0 is the first hit of the search just made, and idEvento carries the key read back
		// from the database.
		client.ajax("listForm", "listForm:table:0:excluir", "listForm:table:0:excluir", null, Map.of("idEvento", id.toString()));
		assertEquals(0, jdbc.queryForObject("SELECT count(*) FROM tipo_evento_per WHERE oid_tipo_evento = ?", Integer.class, id));
		// The second half saves a PER structure item with the schedule box ticked and checks that
		// it is stored as 1.
		assertTrue(client.open("/pages/per/estruturaPer.xhtml").contains("perForm:itemPrincipal"));
		client.ajax("perForm", "perForm:novo", "perForm:novo", null, Map.of());
		client.ajax("editForm", "editForm:salvar", "editForm", null, Map.of("editForm:itemPer", "95.9", "editForm:descricao", "Exemplo Item",
				"editForm:cronogramaPer_input", "on", "editForm:tipoEstrutura_input", "PER"));
		assertEquals(1, jdbc.queryForObject("SELECT ind_cronograma_per FROM estrutura_per WHERE des_estrutura_per = 'Exemplo Item'", Integer.class));
	}

	@Test
	void pleitoComCaracteristicaEHistoricoAchadoEExportado() throws Exception {
		JsfClient client = JsfClient.admin(port);
		client.open("/pages/pleitos/fichaPleitoEdit.xhtml");
		// A save with only a description must be rejected because no claim type is chosen, before
		// the full data is sent.
		assertTrue(client.ajax("fichaForm", "fichaForm:salvar", "fichaForm", null, Map.of("fichaForm:descricao", "Exemplo Pleito"))
				.contains("Tipo de Pleito não informado."));
		Map<String, String> dados = Map.of("fichaForm:descricao", "Exemplo Pleito", "fichaForm:idTipoPleito_input", "" + ID,
				"fichaForm:idStatusPleito_input", "" + ID, "fichaForm:idStatusAgencia_input", "" + ID, "fichaForm:idTipoDesequilibrio_input", "" + ID);
		String ficha = client.follow(client.ajax("fichaForm", "fichaForm:salvar", "fichaForm", null, dados));
		assertTrue(ficha.contains("Ficha salva com sucesso."), ficha);

		// Opens the characteristic dialog whose caracForm is posted next: a total of 1000 with one
		// schedule year of 1000.
		client.ajax("fichaForm", "fichaForm:novaCaracteristica", "fichaForm:novaCaracteristica", null, Map.of());
		String carac = client.ajax("caracForm", "caracForm:salvarCarac", "caracForm", null, Map.of("caracForm:tipoRevisao_input", "O",
				"caracForm:tipoCaracteristica_input", "" + ID, "caracForm:descricao", "Exemplo Duplicação", "caracForm:total_hinput", "1000",
				"caracForm:cronograma:0:valor_hinput", "1000"));
		assertTrue(carac.contains("Exemplo Duplicação"), carac);

		client.ajax("fichaForm", "fichaForm:novoHistorico", "fichaForm:novoHistorico", null, Map.of());
		client.ajax("histForm", "histForm:salvarHist", "histForm", null, Map.of("histForm:descricao", "Exemplo protocolado"));
		// Map.of is immutable, so a HashMap copy is made to add the budgeted revision choice 0.
		Map<String, String> orcada = new java.util.HashMap<>(dados);
		orcada.put("fichaForm:revisaoOrcada_input", "0");
		assertTrue(client.follow(client.ajax("fichaForm", "fichaForm:salvar", "fichaForm", null, orcada)).contains("Exemplo protocolado"));

		client.open("/pages/pleitos/consultaPleitos.xhtml");
		String busca = client.ajax("consultaForm", "consultaForm:pesquisar", "consultaForm", null,
				Map.of("consultaForm:desPesquisa", "Exemplo", "consultaForm:todosPleitos_input", "on"));
		// the claimed 1000 of the budgeted revision at the company's IRT of 1.3
		assertTrue(busca.contains("Exemplo Pleito") && busca.contains("1300.00") && busca.contains(">GES-"), busca);
		// The export is a plain submit, not ajax, so the last response is the file itself.
		client.submit("consultaForm", "consultaForm:exportXLS", Map.of());
		assertTrue(client.last.headers().firstValue("Content-Disposition").orElse("").contains(".xlsx"));
		// An .xlsx file is a ZIP archive, and ZIP data starts with the bytes PK, so this first
		// byte tells a workbook apart from an HTML page.
		assertEquals('P', client.last.body()[0]);
	}

	@Test
	void pleitoComCronogramaEHistoricoExcluido() throws Exception {
		JsfClient client = JsfClient.admin(port);
		client.open("/pages/pleitos/fichaPleitoEdit.xhtml");
		Map<String, String> dados = Map.of("fichaForm:descricao", "Exemplo Excluido", "fichaForm:idTipoPleito_input", "" + ID, "fichaForm:idStatusPleito_input", "" + ID);
		client.follow(client.ajax("fichaForm", "fichaForm:salvar", "fichaForm", null, dados));
		client.ajax("fichaForm", "fichaForm:novaCaracteristica", "fichaForm:novaCaracteristica", null, Map.of());
		client.ajax("caracForm", "caracForm:salvarCarac", "caracForm", null, Map.of("caracForm:tipoRevisao_input", "O", "caracForm:tipoCaracteristica_input",
				"" + ID, "caracForm:descricao", "Exemplo Duplicação", "caracForm:total_hinput", "1000", "caracForm:cronograma:0:valor_hinput", "1000"));
		client.ajax("fichaForm", "fichaForm:novoHistorico", "fichaForm:novoHistorico", null, Map.of());
		client.ajax("histForm", "histForm:salvarHist", "histForm", null, Map.of("histForm:descricao", "Exemplo protocolado"));
		// The file is saved again after the dialogs. The counts below confirm that the schedule
		// rows and the single history entry were persisted under the claim.
		client.follow(client.ajax("fichaForm", "fichaForm:salvar", "fichaForm", null, dados));
		Integer id = jdbc.queryForObject("SELECT oid_pleito FROM pleito WHERE des_pleito = 'Exemplo Excluido'", Integer.class);
		assertTrue(jdbc.queryForObject("SELECT count(*) FROM pleito_caract_cronograma WHERE oid_pleito = ?", Integer.class, id) > 0);
		assertEquals(1, jdbc.queryForObject("SELECT count(*) FROM pleito_historico WHERE oid_pleito = ?", Integer.class, id));

		client.open("/pages/pleitos/consultaPleitos.xhtml");
		client.ajax("consultaForm", "consultaForm:pesquisar", "consultaForm", null, Map.of("consultaForm:desPesquisa", "Exemplo", "consultaForm:todosPleitos_input", "on"));
		// The selected row key is "1-" followed by the claim key. Only the removal of the claim
		// row itself is asserted.
		client.ajax("consultaForm", "consultaForm:excluir", "consultaForm", null, Map.of("consultaForm:table_selection", "1-" + id));
		assertEquals(0, jdbc.queryForObject("SELECT count(*) FROM pleito WHERE oid_pleito = ?", Integer.class, id));
	}

	@Test
	void statusDeExecucaoExcluidoSemTocarOStatusDoPleito() throws Exception {
		JsfClient client = JsfClient.admin(port);
		client.open("/pages/cadastros/statusExecucaoPleito.xhtml");
		client.ajax("listForm", "listForm:novo", "listForm:novo", null, Map.of());
		client.ajax("editForm", "editForm:salvar", "editForm", null, Map.of("editForm:descricao", "Exemplo Execução"));
		Integer id = jdbc.queryForObject("SELECT oid_status FROM pleito_status_execucao WHERE des_status = 'Exemplo Execução'", Integer.class);
		// A claim status is given the same key as the new execution status, to show that deleting
		// the execution status touches only its own table.
		jdbc.update("INSERT INTO pleito_status (oid_status, oid_empresa, des_status, ind_status, dat_hor_cadastro, oid_usuario_ins)"
				+ " VALUES (?, 1, 'Exemplo Mesmo id', '1', now(), 1) ON CONFLICT DO NOTHING", id);
		try {
			// A delete with nothing selected returns this warning and removes no row.
			assertTrue(client.ajax("listForm", "listForm:excluir", "listForm", null, Map.of()).contains("Selecione um status para excluir."));
			client.ajax("listForm", "listForm:pesquisar", "listForm", null, Map.of("listForm:desPesquisa", "Exemplo"));
			client.ajax("listForm", "listForm:excluir", "listForm", null, Map.of("listForm:table_selection", id.toString()));
			assertEquals(0, jdbc.queryForObject("SELECT count(*) FROM pleito_status_execucao WHERE oid_status = ?", Integer.class, id));
			assertEquals(1, jdbc.queryForObject("SELECT count(*) FROM pleito_status WHERE oid_status = ?", Integer.class, id));
		} finally {
			jdbc.update("DELETE FROM pleito_status WHERE des_status = 'Exemplo Mesmo id'");
		}
	}

	@Test
	void analiseDeReequilibrioContaOsPleitosPorStatusNoGrafico() throws Exception {
		JsfClient client = JsfClient.admin(port);
		// Both claims use the seeded status, so that status must be counted as 2 in the analysis
		// table.
		for (String descricao : new String[] { "Exemplo Pleito A", "Exemplo Pleito B" }) {
			client.open("/pages/pleitos/fichaPleitoEdit.xhtml");
			client.follow(client.ajax("fichaForm", "fichaForm:salvar", "fichaForm", null, Map.of("fichaForm:descricao", descricao,
					"fichaForm:idTipoPleito_input", "" + ID, "fichaForm:idStatusPleito_input", "" + ID)));
		}
		client.open("/pages/relatorios/analiseReequilibrio.xhtml");
		// tipoRelatorio 2 selects the report kind whose table row and pie chart are checked below.
		String analise = client.ajax("relForm", "relForm:pesquisar", "relForm", null, Map.of("relForm:tipoRelatorio_input", "2"));
		// The regex allows any attributes on the count cell but requires the count cell to come
		// right after the status cell.
		assertTrue(Pattern.compile("Exemplo Status</td><td[^>]*>2</td>").matcher(analise).find(), analise);
		assertTrue(analise.contains("relForm:pie"), analise);
	}

	@Test
	void relatoriosDePleitosMostramOsValoresAprovados() throws Exception {
		// a PER item with its own schedule, a tariff revision, an index for the VPL, and the VPL computed on save
		jdbc.update("INSERT INTO estrutura_per (oid_empresa, oid_estrutura_per, nro_item_per, des_estrutura_per, ind_cronograma_per, ind_tipo_estrutura,"
				+ " dat_hor_cadastro, oid_usuario_ins) VALUES (1, ?, '95.1', 'Exemplo Duplicação', 1, 'PER', now(), 1)", ID);
		jdbc.update("INSERT INTO revisao_tarifaria (oid_empresa, oid_revisao, des_revisao, dat_hor_cadastro, oid_usuario_ins) VALUES (1, ?, 'Exemplo Revisão', now(), 1)", ID);
		jdbc.update("INSERT INTO indice_reajuste (oid_indice, oid_empresa, des_indice, ind_utilizacao, ind_tipo_indice, des_database_contrato,"
				+ " des_database_atual, val_indice_contrato, val_indice_atual, val_indice_irt, dat_hor_cadastro, oid_usuario_ins)"
				+ " VALUES (?, 1, 'Exemplo IGP', 'REE', 1, '01/2020', '01/2026', 1, 1.25, 1.25, now(), 1)", ID + 1);
		jdbc.update("INSERT INTO ref_code (oid_ref_code, oid_empresa, ref_name, ref_val) VALUES (?, 1, 'PLEITO.CALCULAR_VPL', 'true')", ID);
		JsfClient client = JsfClient.admin(port);
		client.open("/pages/pleitos/fichaPleitoEdit.xhtml");
		Map<String, String> dados = new java.util.HashMap<>(Map.of("fichaForm:descricao", "Exemplo Reequilibrio", "fichaForm:idTipoPleito_input", "" + ID,
				"fichaForm:idStatusPleito_input", "" + ID, "fichaForm:idStatusAgencia_input", "" + ID, "fichaForm:idTipoDesequilibrio_input", "" + ID));
		client.follow(client.ajax("fichaForm", "fichaForm:salvar", "fichaForm", null, dados));
		client.ajax("fichaForm", "fichaForm:novaCaracteristica", "fichaForm:novaCaracteristica", null, Map.of());
		// The PER item is searched by its number and the first hit is chosen, which ties the
		// characteristic to the item inserted above.
		client.ajax("caracForm", "caracForm:buscarItemPer", "caracForm:buscarItemPer caracForm:filtroItemPer", null, Map.of("caracForm:filtroItemPer", "95.1"));
		client.ajax("caracForm", "caracForm:itensPer:0:escolherItemPer", "caracForm:itensPer:0:escolherItemPer", null, Map.of());
		// indice_input selects the adjustment index stored under ID + 1.
		client.ajax("caracForm", "caracForm:salvarCarac", "caracForm", null, Map.of("caracForm:tipoRevisao_input", "O", "caracForm:tipoCaracteristica_input",
				"" + ID, "caracForm:descricao", "Exemplo Duplicação", "caracForm:indice_input", "" + (ID + 1), "caracForm:total_hinput", "1000",
				"caracForm:cronograma:0:valor_hinput", "1000"));
		client.ajax("fichaForm", "fichaForm:novaRevisao", "fichaForm:novaRevisao", null, Map.of());
		// The approved revision sets 800 on the first characteristic row, against the 1000
		// claimed.
		client.follow(client.ajax("revisaoForm", "revisaoForm:salvarRevisao", "revisaoForm", null, Map.of("revisaoForm:descricao", "Exemplo Aprovada",
				"revisaoForm:tipoRevisao_input", "A", "revisaoForm:revisaoTarifaria_input", "" + ID, "revisaoForm:caracRevisao:0:aprovado_hinput", "800")));
		// The year comes from the current date so the approved value falls inside each report's
		// range. That range starts at the previous year and, for the rebalancing report, ends at
		// this year.
		int ano = java.time.LocalDate.now().getYear();
		client.ajax("fichaForm", "fichaForm:novoValorAprovado", "fichaForm:novoValorAprovado", null, Map.of());
		client.ajax("valorAprovadoForm", "valorAprovadoForm:salvarValorAprovado", "valorAprovadoForm", null, Map.of("valorAprovadoForm:ano_hinput", "" + ano,
				"valorAprovadoForm:tipo_input", "I", "valorAprovadoForm:fluxo_input", "OG", "valorAprovadoForm:valor_hinput", "800"));
		// dados is a mutable copy, so the approved and bridge revision choices and the bridge
		// document can be added for the final save.
		dados.putAll(Map.of("fichaForm:revisaoAprovada_input", "1", "fichaForm:revisaoBridge_input", "1", "fichaForm:documentoBridge", "Exemplo ofício"));
		assertTrue(client.follow(client.ajax("fichaForm", "fichaForm:salvar", "fichaForm", null, dados)).contains("Ficha salva com sucesso."));

		// Each entry gives the report page, the filter field it needs and that field's value. All
		// four reports must show the approved 800.
		String[][] relatorios = { { "bridge", "relForm:indicador_input", "1" }, { "cronogramaPerRevisao", "relForm:revisao_input", "" + ID },
				{ "inexecucoes", "relForm:revisao_input", "" + ID }, { "reequilibrio", "relForm:anoFim_hinput", "" + ano } };
		for (String[] relatorio : relatorios) {
			client.open("/pages/relatorios/" + relatorio[0] + ".xhtml");
			String resultado = client.ajax("relForm", "relForm:pesquisar", "relForm", null, Map.of(relatorio[1], relatorio[2], "relForm:anoIni_hinput", "" + (ano - 1)));
			assertTrue(resultado.contains("800.00"), relatorio[0] + ": " + resultado);
			// The export repeats only the report's own filter, not the start year, and is checked
			// the same way as the export in the claim search test.
			client.submit("relForm", "relForm:exportXLS", Map.of(relatorio[1], relatorio[2]));
			assertEquals('P', client.last.body()[0], relatorio[0]);
		}
		// with the original revision as the approved one, the PLP bridge takes the 800 of difference at the IRT
		// of the company's index of that year: 1.25 of the index of 01/2026
		jdbc.update("UPDATE pleito SET nro_revisao_aprovada = 0 WHERE des_pleito = 'Exemplo Reequilibrio'");
		client.open("/pages/relatorios/bridge.xhtml");
		// Indicator 2 together with a PLP year switches the bridge to the view whose value is
		// checked next.
		String plp = client.ajax("relForm", "relForm:pesquisar", "relForm", null, Map.of("relForm:indicador_input", "2", "relForm:anoPlp_hinput", "2026"));
		// The value is matched with eight decimals between the tags, so a longer number with the
		// same start cannot pass.
		assertTrue(plp.contains(">1000.00000000<"), plp);
		client.submit("relForm", "relForm:exportXLS", Map.of("relForm:indicador_input", "2", "relForm:anoPlp_hinput", "2026"));
		assertEquals('P', client.last.body()[0]);
		// the imbalance summary shows the VPL of the claim: 1000 at index 1.25
		assertTrue(client.open("/pages/relatorios/resumoDesequilibrios.xhtml").contains("1250.00"));
	}

	@Test
	void editorDeEventoDoCronogramaPerTotalizaOEventoSemMudarOTotalDoRelatorio() {
		// Built with new, so the service is set by reflection before any handler runs.
		RelatorioCronogramaPerRevisaoMBean relatorio = new RelatorioCronogramaPerRevisaoMBean();
		ReflectionTestUtils.setField(relatorio, "relatorioService", relatorioService);
		EventoCronogramaPer ano = new EventoCronogramaPer();
		ano.setIdEmpresa(1);
		ano.setIdRevisao(ID);
		ano.setItemPer("95.1");
		// One selected year, for the seeded revision and PER item, with the seeded ID as the event
		// type.
		relatorio.setAnosEvento(List.of(ano));
		relatorio.setIdTipoEvento(ID);
		// before any search, and after one whose total is 800
		relatorio.handleSelectAnos();
		// With no earlier search, handling the selection leaves the report total null.
		assertNull(relatorio.getTotalCronograma());
		CronogramaPerEventoVO total = new CronogramaPerEventoVO(1);
		total.setTotalValoresAnos(new BigDecimal("800"));
		// Sets the total the way an earlier search with a result of 800 would have left it.
		ReflectionTestUtils.setField(relatorio, "totalCronograma", total);
		relatorio.handleSelectAnos();
		assertEquals(new BigDecimal("800"), relatorio.getTotalCronograma().getTotalValoresAnos());
		// The report total keeps its 800 while the event total is zero, so handling the selection
		// changes only the event total.
		assertEquals(BigDecimal.ZERO, relatorio.getTotalEvento());
	}

	@Test
	void consultaVaziaExportadaParaExcel() throws Exception {
		JsfClient client = JsfClient.admin(port);
		client.open("/pages/pleitos/consultaPleitos.xhtml");
		// No claim has this description, so the export runs over an empty result.
		client.ajax("consultaForm", "consultaForm:pesquisar", "consultaForm", null, Map.of("consultaForm:desPesquisa", "Exemplo nenhum"));
		client.submit("consultaForm", "consultaForm:exportXLS", Map.of());
		// Even with no rows, the export must still return a workbook.
		assertEquals('P', client.last.body()[0]);
	}
}
