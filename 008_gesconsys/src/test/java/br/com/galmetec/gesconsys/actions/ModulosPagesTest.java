/*
 * Starts the application on a random port and runs its pages end to end. Each test logs in through
 * JsfClient as the administrator, submits forms the way the browser would, and then checks both
 * the returned markup and the database rows read with JdbcTemplate. Records are tagged with marca,
 * a text built from the clock for each test instance, so their names differ between runs on the
 * same database. Fixture rows with fixed ids are inserted with ON CONFLICT DO NOTHING, so a rerun
 * reuses them. Helper methods that upload a document, set up an obligation or import a spreadsheet
 * let several tests share those steps.
 */
package br.com.galmetec.gesconsys.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;


/**
 * The pages of documents, licences, notifications,
 * obligations and institutional relations, on the seed's company GES, area 900, entity 900 and
 * document types 910 (TRO), 911 (licence).
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
		"spring.jpa.properties.hibernate.search.backend.directory.root=${java.io.tmpdir}/gescon-modulos-index" })
class ModulosPagesTest {

	/** A 1x1 PNG, for photos and the company logo. */
	private static final byte[] PNG = java.util.Base64.getDecoder()
			.decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==");

	// The server's randomly chosen port; JsfClient needs it to reach the application.
	@Value("${local.server.port}")
	int port;

	@Autowired
	JdbcTemplate jdbc;

	// nanoTime modulo 100000 leaves at most five digits, giving for example Teste 4821. Tests
	// replace the space with an underscore when the tag goes into a file name.
	private final String marca = "Teste " + System.nanoTime() % 100000;

	// Expects exactly one row. Spring's queryForObject throws when no row or several rows come
	// back, so a lookup by name fails right away if a save did not happen or matched more than
	// once.
	private Integer id(String sql, Object... args) {
		return jdbc.queryForObject(sql, Integer.class, args);
	}

	// Reads the arguments as alternating name and value. The map is mutable, so tests can add
	// fields later, and it is not limited to the ten pairs of Map.of. An odd count throws
	// ArrayIndexOutOfBoundsException.
	private static Map<String, String> campos(String... pares) {
		Map<String, String> map = new HashMap<>();
		for (int i = 0; i < pares.length; i += 2) {
			map.put(pares[i], pares[i + 1]);
		}
		return map;
	}

	// The upload is stored in the page's view first; saving then answers with a redirect, and
	// follow returns the body of the page it lands on.
	private String documento(JsfClient client, String arquivo, String texto) throws Exception {
		client.open("/pages/documentos/documentoEdit.xhtml");
		client.upload("documentoForm", "documentoForm:upload", arquivo, "text/plain", texto.getBytes(StandardCharsets.UTF_8));
		return client.follow(client.ajax("documentoForm", "documentoForm:salvar", "documentoForm", null, Map.of()));
	}

	@Test
	void documentosEnviadosAchadosPeloNome() throws Exception {
		JsfClient client = JsfClient.admin(port);
		// The file name reused below to find the document in the page and in the anexo table.
		String nome = marca.replace(' ', '_') + "_ponte.txt";
		documento(client, nome, "Relatório de inspeção da ponte sobre o rio Atibaia.");
		String home = client.open("/pages/documentos/mainDocumentos.xhtml");
		// Searches only after the table's id, so the name must appear in the listing and not in an
		// earlier part of the page.
		assertTrue(home.substring(home.indexOf("mainForm:documentos")).contains(nome), home);
		client.open("/pages/documentos/consultaDocumentos.xhtml");
		String busca = client.ajax("consultaForm", "consultaForm:pesquisar", "consultaForm", null, Map.of("consultaForm:descricao", nome));
		assertTrue(busca.contains(nome), busca);
		Integer idAnexo = id("SELECT oid_anexo FROM anexo WHERE des_arquivo = ?", nome);
		// Row keys take the form 1-<id>. The tempered group stays within that one row, never
		// crossing another data-rk, and captures that row's delete button, for example
		// consultaForm:documentos:3:excluirDocumento. Because the dot does not match line breaks,
		// the row's markup must sit on one line up to that button.
		Matcher excluir = Pattern.compile("data-rk=\"1-" + idAnexo + "\"(?:(?!data-rk).)*?id=\"(consultaForm:documentos:\\d+:excluirDocumento)\"").matcher(busca);
		assertTrue(excluir.find(), busca);
		// The button is both source and execute, so only its action runs. Afterwards no anexo row
		// with that id remains.
		client.ajax("consultaForm", excluir.group(1), excluir.group(1), null, Map.of());
		assertEquals(0, id("SELECT count(*) FROM anexo WHERE oid_anexo = ?", idAnexo));
	}

	@Test
	void documentoRecenteMostraSuaPasta() throws Exception {
		JsfClient client = JsfClient.admin(port);
		String nome = marca.replace(' ', '_') + "_pasta.txt";
		documento(client, nome, "Relatório guardado na pasta de laudos.");
		// Inserts a folder with a fixed id, and a conflict is ignored so that a rerun reuses the
		// row. The uploaded document is then moved into it directly in the database.
		jdbc.update("INSERT INTO anexo_hierarquia (oid_hierarquia, oid_empresa, ind_modulo, des_hierarquia, dat_hor_cadastro, oid_usuario_ins)"
				+ " VALUES (99431, 1, 'GED', 'Laudos de pontes', now(), 1) ON CONFLICT DO NOTHING");
		Integer idAnexo = id("SELECT oid_anexo FROM anexo WHERE des_arquivo = ?", nome);
		jdbc.update("UPDATE anexo SET oid_hierarquia = 99431 WHERE oid_anexo = ?", idAnexo);
		client.open("/pages/documentos/mainDocumentos.xhtml");
		// A rowSelect on the recent-documents table, with the row key in both selection fields,
		// makes the answer render the selected document's folder name.
		String detalhe = client.ajax("mainForm", "mainForm:documentos", "mainForm:documentos", "rowSelect",
				Map.of("mainForm:documentos_instantSelection", "1-" + idAnexo, "mainForm:documentos_selection", "1-" + idAnexo));
		assertTrue(detalhe.contains("Pasta: Laudos de pontes"), detalhe);
	}

	@Test
	void documentoDeOutroUsuarioForaDaBusca() throws Exception {
		JsfClient client = JsfClient.admin(port);
		String nome = marca.replace(' ', '_') + "_reservado.txt";
		documento(client, nome, "Parecer reservado ao agendador.");
		Integer idAnexo = id("SELECT oid_anexo FROM anexo WHERE des_arquivo = ?", nome);
		// shared with user 2 alone
		assertTrue(jdbc.update("UPDATE anexo_permissao SET oid_area = NULL, oid_usuario = 2 WHERE oid_anexo = ?", idAnexo) > 0);
		client.open("/pages/documentos/consultaDocumentos.xhtml");
		String busca = client.ajax("consultaForm", "consultaForm:pesquisar", "consultaForm", null, Map.of("consultaForm:descricao", nome));
		// The results table must be rendered, shown by its id being present, yet have no row for
		// this document, because its permission rows now name only user 2. The update must have
		// touched at least one row, or the check would prove nothing.
		assertTrue(busca.contains("consultaForm:documentos") && !busca.contains("data-rk=\"1-" + idAnexo + "\""), busca);
	}

	@Test
	void documentoGuardaObservacaoEDatas() throws Exception {
		JsfClient client = JsfClient.admin(port);
		String nome = marca.replace(' ', '_') + "_laudo.txt";
		documento(client, nome, "Laudo de vistoria do viaduto.");
		Integer idAnexo = id("SELECT oid_anexo FROM anexo WHERE des_arquivo = ?", nome);
		// The same row key is reused by both clients below.
		Map<String, String> linha = Map.of("consultaForm:documentos_instantSelection", "1-" + idAnexo, "consultaForm:documentos_selection", "1-" + idAnexo);
		// Searches before selecting, because the row must be in the table for rowSelect to find
		// it.
		client.ajax("consultaForm", "consultaForm:pesquisar", "consultaForm", null, Map.of("consultaForm:descricao", nome));
		client.ajax("consultaForm", "consultaForm:documentos", "consultaForm:documentos", "rowSelect", linha);
		// execute lists the button and the field separated by spaces, so only that field is
		// processed with the action.
		client.ajax("consultaForm", "consultaForm:salvarObservacao", "consultaForm:salvarObservacao consultaForm:observacao", null,
				Map.of("consultaForm:observacao", "Conferido em campo"));
		// The date pickers' values travel in their _input fields, in day/month/year form.
		client.ajax("consultaForm", "consultaForm:salvarResumo", "consultaForm:salvarResumo consultaForm:datRevisao consultaForm:datExpiracao", null,
				Map.of("consultaForm:datRevisao_input", "20/01/2027", "consultaForm:datExpiracao_input", "15/03/2027"));
		// A second session checks that the values were stored, not just kept in the first
		// session's view.
		JsfClient outro = JsfClient.admin(port);
		outro.open("/pages/documentos/consultaDocumentos.xhtml");
		outro.ajax("consultaForm", "consultaForm:pesquisar", "consultaForm", null, Map.of("consultaForm:descricao", nome));
		String detalhe = outro.ajax("consultaForm", "consultaForm:documentos", "consultaForm:documentos", "rowSelect", linha);
		assertTrue(detalhe.contains("Conferido em campo") && detalhe.contains("20/01/2027") && detalhe.contains("15/03/2027"), detalhe);
		// Deleting from the detail panel removes the document's row.
		outro.ajax("consultaForm", "consultaForm:excluirAnexo", "consultaForm:excluirAnexo", null, Map.of());
		assertEquals(0, id("SELECT count(*) FROM anexo WHERE oid_anexo = ?", idAnexo));
	}

	@Test
	void documentoGanhaVersaoEPermissao() throws Exception {
		JsfClient client = JsfClient.admin(port);
		client.open("/pages/documentos/documentoEdit.xhtml");
		// Saving before any upload is refused with the message, and nothing is stored.
		assertTrue(client.ajax("documentoForm", "documentoForm:salvar", "documentoForm", null, Map.of())
				.contains("Não há anexo disponível para seguir."));
		String nome = marca.replace(' ', '_') + "_manual.txt";
		documento(client, nome, "Manual de sinalização.");
		Integer idAnexo = id("SELECT oid_anexo FROM anexo WHERE des_arquivo = ?", nome);
		// The save's redirect must land on a page holding consultaForm, because the following
		// posts target whatever page was kept.
		client.ajax("consultaForm", "consultaForm:pesquisar", "consultaForm", null, Map.of("consultaForm:descricao", nome));
		client.ajax("consultaForm", "consultaForm:documentos", "consultaForm:documentos", "rowSelect",
				Map.of("consultaForm:documentos_instantSelection", "1-" + idAnexo, "consultaForm:documentos_selection", "1-" + idAnexo));
		client.upload("consultaForm", "consultaForm:uploadVersao", "v2-" + nome, "text/plain", "Revisão 2".getBytes(StandardCharsets.UTF_8));
		// With tipoVersao 2 the new file is stored as a child of the original with version 2.0, as
		// the query below expects.
		String lista = client.ajax("consultaForm", "consultaForm:salvarVersao", "consultaForm:salvarVersao consultaForm:tipoVersao", null,
				Map.of("consultaForm:tipoVersao", "2"));
		Integer versao = id("SELECT oid_anexo FROM anexo WHERE oid_anexo_pai = ? AND nro_versao = '2.0'", idAnexo);
		// The original row then points to the new version as its current one.
		assertEquals(versao, id("SELECT oid_versao_atual FROM anexo WHERE oid_anexo = ?", idAnexo));
		// The list shows the new version's row key and no longer the original's.
		assertTrue(lista.contains("data-rk=\"1-" + versao + "\"") && !lista.contains("data-rk=\"1-" + idAnexo + "\""), lista);
		client.ajax("consultaForm", "consultaForm:prepareUsuario", "consultaForm:prepareUsuario", null, Map.of());
		// Choosing area 900 loads its users, so the table row with key 1 can then be selected and
		// added.
		client.ajax("consultaForm", "consultaForm:areasSelecionadas", "consultaForm:areasSelecionadas", "valueChange",
				Map.of("consultaForm:areasSelecionadas_input", "900"));
		client.ajax("consultaForm", "consultaForm:usuarios", "consultaForm:usuarios", "rowSelect",
				Map.of("consultaForm:usuarios_instantSelection", "1", "consultaForm:usuarios_selection", "1"));
		client.ajax("consultaForm", "consultaForm:addUsuario", "consultaForm:addUsuario", null, Map.of());
		assertEquals(1, id("SELECT count(*) FROM anexo_permissao WHERE oid_anexo = ? AND oid_usuario = 1", idAnexo));
		// Assumes the permission just added is the first row, index 0, of the permissions table.
		client.ajax("consultaForm", "consultaForm:permissoes:0:removerPermissao", "consultaForm:permissoes:0:removerPermissao", null, Map.of());
		assertEquals(0, id("SELECT count(*) FROM anexo_permissao WHERE oid_anexo = ? AND oid_usuario = 1", idAnexo));
	}

	/** The row key of the tree node labelled {@code nome}. */
	private static String noDaArvore(String arvore, String nome) {
		// The tempered group keeps the match inside one node: from a data-rowkey attribute to the
		// first >label< before the next data-rowkey. Pattern.quote makes the label match
		// literally. For example, data-rowkey="K" ... >Teste 123 Pasta< yields K.
		Matcher no = Pattern.compile("data-rowkey=\"([^\"]+)\"(?:(?!data-rowkey).)*?>" + Pattern.quote(nome) + "<").matcher(arvore);
		assertTrue(no.find(), arvore);
		return no.group(1);
	}

	@Test
	void pastaEFormularioSalvos() throws Exception {
		JsfClient client = JsfClient.admin(port);
		client.open("/pages/documentos/hierarquiaAnexos.xhtml");
		// novaEstrutura prepares an empty folder, and salvarEstrutura saves it with area 900. The
		// answer re-renders the tree, so it holds the new node.
		client.ajax("hierarquiaForm", "hierarquiaForm:novaEstrutura", "hierarquiaForm:novaEstrutura", null, Map.of());
		String arvore = client.ajax("hierarquiaForm", "hierarquiaForm:salvarEstrutura", "hierarquiaForm", null,
				Map.of("hierarquiaForm:descricao", marca + " Pasta", "hierarquiaForm:idArea_input", "900"));
		assertTrue(arvore.contains(marca + " Pasta"), arvore);
		// A description of a single space counts as blank and is refused.
		assertTrue(client.ajax("hierarquiaForm", "hierarquiaForm:salvarEstrutura", "hierarquiaForm", null,
				Map.of("hierarquiaForm:descricao", " ", "hierarquiaForm:idArea_input", "900")).contains("Informe o nome da pasta."));
		Integer pasta = id("SELECT oid_hierarquia FROM anexo_hierarquia WHERE des_hierarquia = ?", marca + " Pasta");
		String no = noDaArvore(arvore, marca + " Pasta");
		String selecao = client.ajax("hierarquiaForm", "hierarquiaForm:arvore", "hierarquiaForm:arvore", "select",
				Map.of("hierarquiaForm:arvore_instantSelection", no, "hierarquiaForm:arvore_selection", no));
		// Selecting the node sends the folder id back inside escaped callback parameters, which is
		// why the quotes appear as &quot;.
		assertTrue(selecao.contains("idHierarquiaPai&quot;,value:&quot;" + pasta), selecao);
		// idHierarquiaPai goes as a plain request parameter, so the new folder is created under
		// the selected one. The query below then finds it by its parent id.
		client.ajax("hierarquiaForm", "hierarquiaForm:novaEstrutura", "hierarquiaForm:novaEstrutura", null, Map.of("idHierarquiaPai", pasta.toString()));
		no = noDaArvore(client.ajax("hierarquiaForm", "hierarquiaForm:salvarEstrutura", "hierarquiaForm", null,
				Map.of("hierarquiaForm:descricao", marca + " Sub", "hierarquiaForm:idArea_input", "900")), marca + " Sub");
		// Expects exactly one child under the folder, the subfolder just saved.
		Integer sub = id("SELECT oid_hierarquia FROM anexo_hierarquia WHERE oid_hierarquia_pai = ?", pasta);
		client.ajax("hierarquiaForm", "hierarquiaForm:arvore", "hierarquiaForm:arvore", "select",
				Map.of("hierarquiaForm:arvore_instantSelection", no, "hierarquiaForm:arvore_selection", no));
		// The subfolder is removed by the id sent in idEstrutura.
		client.ajax("hierarquiaForm", "hierarquiaForm:removerEstrutura", "hierarquiaForm:removerEstrutura", null, Map.of("idEstrutura", sub.toString()));
		assertEquals(0, id("SELECT count(*) FROM anexo_hierarquia WHERE oid_hierarquia = ?", sub));
		client.open("/pages/documentos/formularios.xhtml");
		// Editing without a selected form is refused.
		assertTrue(client.ajax("listForm", "listForm:editar", "listForm", null, Map.of()).contains("Selecione um formulário para editar."));
		client.ajax("listForm", "listForm:novo", "listForm:novo", null, Map.of());
		assertTrue(client.ajax("editForm", "editForm:salvar", "editForm", null, Map.of("editForm:descricao", " "))
				.contains("Informe a descrição do formulário."));
		client.ajax("editForm", "editForm:salvar", "editForm", null, Map.of("editForm:descricao", marca + " Form"));
		assertTrue(client.ajax("listForm", "listForm:pesquisar", "listForm", null, Map.of("listForm:desPesquisa", marca))
				.contains(marca + " Form"));
		Integer form = id("SELECT oid_form FROM ged.form_dinamico WHERE des_form = ?", marca + " Form");
		// The form is selected by sending its database id as the table's row key.
		client.ajax("listForm", "listForm:editar", "listForm", null, Map.of("listForm:table_selection", form.toString()));
		client.ajax("itemForm", "itemForm:novoItem", "itemForm:novoItem", null, Map.of());
		// Order 1, a reference, a label and type 1. Because the save sends no checkbox, the stored
		// item comes out with sequence 1 and not required.
		String itens = client.ajax("itemForm", "itemForm:salvarItem", "itemForm:salvarItem itemForm:item", null, campos("itemForm:ordem", "1",
				"itemForm:referencia", "KM", "itemForm:descricaoItem", "Quilômetro", "itemForm:tipo", "1"));
		assertTrue(itens.contains("Quilômetro"), itens);
		assertEquals(1, id("SELECT count(*) FROM ged.form_dinamico_item WHERE oid_form = ? AND seq_item = 1 AND ind_obrigatorio = 0", form));
		client.ajax("itemForm", "itemForm:itens", "itemForm:itens", "rowSelect", Map.of("itemForm:itens_instantSelection", "1", "itemForm:itens_selection", "1"));
		// ticked, then unticked: the item is no longer required
		client.ajax("itemForm", "itemForm:salvarItem", "itemForm:salvarItem itemForm:item", null, Map.of("itemForm:obrigatorio_input", "on"));
		client.ajax("itemForm", "itemForm:itens", "itemForm:itens", "rowSelect", Map.of("itemForm:itens_instantSelection", "1", "itemForm:itens_selection", "1"));
		// Sending no checkbox field unticks it, as a browser omits unchecked boxes, so the item
		// must again be stored as not required.
		client.ajax("itemForm", "itemForm:salvarItem", "itemForm:salvarItem itemForm:item", null, Map.of());
		assertEquals(1, id("SELECT count(*) FROM ged.form_dinamico_item WHERE oid_form = ? AND seq_item = 1 AND ind_obrigatorio = 0", form));
		itens = client.ajax("itemForm", "itemForm:excluirItem", "itemForm:excluirItem", null, Map.of());
		// Checks only after the items table's id, so the label may still appear earlier in the
		// answer.
		assertTrue(!itens.substring(itens.indexOf("id=\"itemForm:itens\"")).contains("Quilômetro"), itens);
	}

	@Test
	void licencaComCondicionanteEPlanoDeAcao() throws Exception {
		JsfClient client = JsfClient.admin(port);
		client.open("/pages/meioAmbiente/statusCondicionanteEdit.xhtml");
		// Creates a condition status whose id is given to the condition saved further below.
		client.follow(client.ajax("editForm", "editForm:salvar", "editForm", null, Map.of("editForm:descricao", marca + " Em atendimento")));
		Integer status = id("SELECT oid_status_cond FROM status_condicionante WHERE des_status_cond = ?", marca + " Em atendimento");
		client.open("/pages/meioAmbiente/licencaEdit.xhtml");
		// The number and autocomplete widgets send both a visible _input value and a hidden
		// _hinput value, so both are set. The validity is 48 with period type 1, which the export
		// later shows as months.
		Map<String, String> licenca = campos("licencaForm:nroLicenca", marca, "licencaForm:idClasseLicenca_input", "911",
				"licencaForm:validade_input", "48", "licencaForm:validade_hinput", "48", "licencaForm:idTipoPeriodo_input", "1",
				"licencaForm:licencaSubstituta_input", "0", "licencaForm:dataEmissao_input", "17/12/2026", "licencaForm:nroProcesso", "PROC-" + marca);
		// Without the environmental agency the save is refused. The agency fields are then added
		// to the same map.
		assertTrue(client.ajax("licencaForm", "licencaForm:salvar", "licencaForm", null, licenca).contains("Órgão Ambiental não informado."));
		licenca.putAll(campos("licencaForm:orgao_input", "ARTESP", "licencaForm:orgao_hinput", "900"));
		String edit = client.follow(client.ajax("licencaForm", "licencaForm:salvar", "licencaForm", null, licenca));
		// The page shows the expiry in ISO form, 48 months after the issue date, so its year is
		// four more than the issue year.
		assertTrue(edit.contains("Licença salva com sucesso.") && edit.contains("2030-12-17"), edit);
		Integer idLicenca = id("SELECT oid_licenca FROM licenca WHERE nro_licenca = ?", marca);
		// The content is just the PDF header text; the test then checks that the download returns
		// exactly these bytes.
		String docs = client.upload("documentosForm", "documentosForm:uploadDocumento", "parecer.pdf", "application/pdf",
				"%PDF-1.4".getBytes(StandardCharsets.UTF_8));
		assertTrue(docs.contains("parecer.pdf"), docs);
		// The download is a non-ajax submit. The answer is the raw file, with Content-Disposition
		// naming it.
		client.submit("documentosForm", "documentosForm:documentos:0:baixarDocumento", Map.of());
		assertEquals("%PDF-1.4", client.body());
		assertTrue(client.last.headers().firstValue("Content-Disposition").orElse("").contains("parecer.pdf"));
		// Deleting row 0 removes the licence's only document.
		client.ajax("documentosForm", "documentosForm:documentos:0:excluirDocumento", "documentosForm:documentos:0:excluirDocumento", null, Map.of());
		assertEquals(0, id("SELECT count(*) FROM licenca_documento WHERE oid_licenca = ?", idLicenca));

		// The licence id goes as a query parameter, which ties the new condition to that licence.
		client.open("/pages/meioAmbiente/condicionanteEdit.xhtml?idLicenca=" + idLicenca);
		String cond = client.follow(client.ajax("condicionanteForm", "condicionanteForm:salvar", "condicionanteForm", null,
				campos("condicionanteForm:tabDados:nroCondicionante", "1", "condicionanteForm:tabDados:descricao", marca + " ruído",
						"condicionanteForm:tabDados:status_input", "" + status, "condicionanteForm:tabDados:dataInicial_input", "01/12/2026")));
		assertTrue(cond.contains("Condicionante salva com sucesso."), cond);
		Integer idCond = id("SELECT oid_condicionante FROM condicionante WHERE des_condicionante = ?", marca + " ruído");
		client.open("/pages/meioAmbiente/planoAcaoCondicionanteEdit.xhtml?idCondicionante=" + idCond);
		String plano = client.follow(client.ajax("planoAcaoForm", "planoAcaoForm:salvar", "planoAcaoForm", null,
				Map.of("planoAcaoForm:descricaoAcao", marca + " medição", "planoAcaoForm:dataVencimento_input", "31/03/2027")));
		assertTrue(plano.contains(marca + " medição"), plano);
		client.open("/pages/meioAmbiente/consultaLicencas.xhtml");
		// the process number is found by a part of it, in any case
		assertTrue(client.ajax("listForm", "listForm:pesquisar", "listForm", null, Map.of("listForm:processo", ("roc-" + marca).toLowerCase()))
				.contains(">" + marca + "<"));
		// The export is a non-ajax submit whose answer is the spreadsheet. The first sheet is
		// scanned for a cell reading 48 mes(es).
		client.submit("listForm", "listForm:exportar", Map.of("listForm:descricao", marca));
		assertTrue(client.last.headers().firstValue("Content-Disposition").orElse("").contains(".xlsx"));
		boolean meses = false;
		try (XSSFWorkbook xls = new XSSFWorkbook(new java.io.ByteArrayInputStream(client.last.body()))) {
			for (var row : xls.getSheetAt(0)) {
				for (var cell : row) {
					// Any cell equal to the text sets the flag, and the flag stays set.
					meses |= "48 mes(es)".equals(cell.toString());
				}
			}
		}
		assertTrue(meses);
	}

	@Test
	void cadastrosDaLicencaSalvos() throws Exception {
		JsfClient client = JsfClient.admin(port);
		client.open("/pages/meioAmbiente/statusLicencaEdit.xhtml");
		// The status is saved and the redirect lands on the list page, where the search must find
		// it.
		client.follow(client.ajax("editForm", "editForm:salvar", "editForm", null, Map.of("editForm:descricao", marca + " Vigente")));
		assertTrue(client.ajax("listForm", "listForm:pesquisar", "listForm", null, Map.of("listForm:desPesquisa", marca))
				.contains(marca + " Vigente"));
		client.open("/pages/meioAmbiente/tiposPlanoAcao.xhtml");
		// novo opens the edit form, and that form's save then stores the record.
		client.ajax("listForm", "listForm:novo", "listForm:novo", null, Map.of());
		client.ajax("editForm", "editForm:salvar", "editForm", null, Map.of("editForm:descricao", marca + " Monitoramento"));
		assertTrue(client.ajax("listForm", "listForm:pesquisar", "listForm", null, Map.of("listForm:desPesquisa", marca))
				.contains(marca + " Monitoramento"));
	}

	@Test
	void notificacaoComFotoEditadaEExportada() throws Exception {
		JsfClient client = JsfClient.admin(port);
		client.open("/pages/sysConfig.xhtml");
		// Uploads the company logo on the configuration page before working on the notification.
		client.upload("configForm", "configForm:logomarca", "logo.png", "image/png", PNG);
		client.open("/pages/notificacoes/notificacaoNew.xhtml");
		// An empty save is refused because no description was given.
		assertTrue(client.ajax("notificaEditForm", "notificaEditForm:salvar", "notificaEditForm", null, Map.of())
				.contains("Descrição da notificação não informada."));
		// The class is chosen first, then the type with the class sent again, as the page asks for
		// them one after the other.
		client.ajax("notificaEditForm", "notificaEditForm:classe", "notificaEditForm:classe", "valueChange",
				Map.of("notificaEditForm:classe_input", "NTF"));
		client.ajax("notificaEditForm", "notificaEditForm:tipoNotificacao", "notificaEditForm:tipoNotificacao", "valueChange",
				Map.of("notificaEditForm:classe_input", "NTF", "notificaEditForm:tipoNotificacao_input", "910"));
		// Built with campos so the map stays mutable and can take the observation later.
		Map<String, String> dados = campos("notificaEditForm:classe_input", "NTF", "notificaEditForm:tipoNotificacao_input", "910",
				"notificaEditForm:descricao", marca + " buraco", "notificaEditForm:entidade_input", "ARTESP", "notificaEditForm:entidade_hinput", "900",
				"notificaEditForm:anoReferencia_hinput", "2026", "notificaEditForm:mesReferencia_hinput", "12",
				"notificaEditForm:datRecebimento_input", "15/12/2026", "notificaEditForm:idArea_input", "900");
		assertTrue(client.follow(client.ajax("notificaEditForm", "notificaEditForm:salvar", "notificaEditForm", null, dados))
				.contains("Notificação salva com sucesso."));
		// Saving writes one email content row holding the description as a paragraph. The % at
		// both ends lets LIKE find it anywhere in the text.
		assertEquals(1, id("SELECT count(*) FROM email_conteudo WHERE des_conteudo LIKE ?", "%<p>" + marca + " buraco</p>%"));

		// Fixed-id group and section rows for road 900; the section covers km 200 to 210. A
		// conflict is ignored so that a rerun reuses them.
		jdbc.update("INSERT INTO trecho_grupo (oid_grupo_trecho, dat_hor_cadastro, des_grupo_trecho, oid_empresa, oid_usuario_ins)"
				+ " VALUES (9901, now(), 'Grupo Norte', 1, 1) ON CONFLICT DO NOTHING");
		jdbc.update("INSERT INTO trecho (oid_trecho, dat_hor_cadastro, des_trecho, oid_grupo_trecho, oid_rodovia, oid_usuario_ins, nro_km_inicial, nro_km_final)"
				+ " VALUES (9901, now(), 'Trecho Norte', 9901, 900, 1, 200, 210) ON CONFLICT DO NOTHING");
		// Opening a new road entry and choosing road 900 loads its sections. addRodovia then
		// processes only the fields named in execute.
		client.ajax("rodoviaForm", "rodoviaForm:novaRodovia", "rodoviaForm:novaRodovia", null, Map.of());
		client.ajax("rodoviaForm", "rodoviaForm:idRodovia", "rodoviaForm:idRodovia", "valueChange", Map.of("rodoviaForm:idRodovia_input", "900"));
		String rodovias = client.ajax("rodoviaForm", "rodoviaForm:addRodovia", "rodoviaForm:addRodovia rodoviaForm:idRodovia rodoviaForm:idTrecho "
				+ "rodoviaForm:kmInicial rodoviaForm:kmFinal rodoviaForm:sentido", null, campos("rodoviaForm:idRodovia_input", "900",
						"rodoviaForm:idTrecho_input", "9901", "rodoviaForm:kmInicial_hinput", "12", "rodoviaForm:kmFinal_hinput", "13",
						"rodoviaForm:sentido_input", "Norte"));
		// The first data-rk in the answer is taken as the key of the road row just added.
		Matcher seq = Pattern.compile("data-rk=\"(\\d+)\"").matcher(rodovias);
		assertTrue(seq.find(), rodovias);
		client.ajax("rodoviaForm", "rodoviaForm:rodovias", "rodoviaForm:rodovias", "rowSelect",
				Map.of("rodoviaForm:rodovias_instantSelection", seq.group(1), "rodoviaForm:rodovias_selection", seq.group(1)));
		// With that row selected, the before photo is uploaded and its name shows in the answer.
		assertTrue(client.upload("rodoviaForm", "rodoviaForm:uploadFotoAntes", "foto.png", "image/png", PNG).contains("foto.png"));

		// Adds an observation and saves again. The page the save redirects to shows it.
		dados.put("notificaEditForm:observacao", "Vistoria agendada");
		assertTrue(client.follow(client.ajax("notificaEditForm", "notificaEditForm:salvar", "notificaEditForm", null, dados))
				.contains("Vistoria agendada"));
		// The export is submitted with the same fields, and the answer names an .xlsx file.
		client.submit("notificaEditForm", "notificaEditForm:exportar", dados);
		assertTrue(client.last.headers().firstValue("Content-Disposition").orElse("").contains(".xlsx"));
		client.open("/pages/notificacoes/relatorioTroRecebidos.xhtml");
		String tro = client.ajax("relatorioForm", "relatorioForm:pesquisar", "relatorioForm", null,
				Map.of("relatorioForm:anoTro_input", "2026", "relatorioForm:mesTro_input", "12"));
		// The report for the notification's year and month must list the group and contain no
		// error element.
		assertTrue(tro.contains("Grupo Norte") && !tro.contains("<error>"), tro);
	}

	@Test
	void notificacoesFiltradasPelaEntidade() throws Exception {
		// Adds a second entity linked to company 1 and two notifications, one per entity, that
		// share the searched text. Conflicts are ignored so that reruns reuse them.
		jdbc.update("INSERT INTO entidade (oid_entidade, des_entidade, ind_classificacao, dat_hor_cadastro, oid_usuario_ins)"
				+ " VALUES (99431, 'DER - Departamento de Estradas', 'ENT', now(), 1) ON CONFLICT DO NOTHING");
		jdbc.update("INSERT INTO entidade_empresa (oid_empresa, oid_entidade, dat_hor_cadastro, oid_usuario_ins) VALUES (1, 99431, now(), 1) ON CONFLICT DO NOTHING");
		jdbc.update("INSERT INTO notificacao.notificacao (oid_empresa, oid_notificacao, nro_ano_referencia, nro_mes_referencia, oid_entidade, oid_tipo_notificacao,"
				+ " ind_status, des_notificacao, dat_hor_cadastro, oid_usuario_ins) VALUES (1, 99431, 2026, 12, 900, 910, 1, 'Defensa por entidade, ARTESP', now(), 1),"
				+ " (1, 99432, 2026, 12, 99431, 910, 1, 'Defensa por entidade, DER', now(), 1) ON CONFLICT DO NOTHING");
		JsfClient client = JsfClient.admin(port);
		client.open("/pages/notificacoes/consultaNotificacoes.xhtml");
		// The text matches both notifications, so only the entity filter can leave the second one
		// alone in the list.
		String lista = client.ajax("listForm", "listForm:pesquisar", "listForm", null,
				Map.of("listForm:pesquisa", "Defensa por entidade", "listForm:selectedEnt", "99431"));
		assertTrue(lista.contains("Defensa por entidade, DER") && !lista.contains("Defensa por entidade, ARTESP"), lista);
	}

	@Test
	void classeESubclasseDeNotificacaoSalvas() throws Exception {
		JsfClient client = JsfClient.admin(port);
		client.open("/pages/notificacoes/classes.xhtml");
		client.ajax("listForm", "listForm:novo", "listForm:novo", null, Map.of());
		client.ajax("editForm", "editForm:salvar", "editForm", null, Map.of("editForm:descricao", marca + " Classe"));
		// The new class's id is read back so the subclass can be linked to it.
		Integer classe = id("SELECT oid_classe FROM notificacao_classe WHERE des_classe = ?", marca + " Classe");
		client.open("/pages/notificacoes/subClasses.xhtml");
		client.ajax("listForm", "listForm:novo", "listForm:novo", null, Map.of());
		client.ajax("editForm", "editForm:salvar", "editForm", null,
				Map.of("editForm:descricao", marca + " Subclasse", "editForm:idClasse_input", "" + classe));
		// The subclass must store the class chosen in its form.
		assertEquals(classe, id("SELECT oid_classe FROM notificacao_subclasse WHERE des_subclasse = ?", marca + " Subclasse"));
	}

	/** Configures an annual obligation of area 900 and entity 900 with the administrator as approver; returns its id. */
	private Integer obrigacao(JsfClient client) throws Exception {
		client.open("/pages/obrigacao/obrigacaoContratualNew.xhtml");
		// An annual obligation ('A') with frequency 1 and fixed day 1. It has no name yet, so the
		// first save is refused.
		Map<String, String> dados = campos("obrigacaoForm:idArea_input", "900", "obrigacaoForm:periodicidade_input", "A",
				"obrigacaoForm:frequencia_hinput", "1", "obrigacaoForm:diaFixo_hinput", "1", "obrigacaoForm:datInicio_input", "17/12/2026",
				"obrigacaoForm:datFinal_input", "31/12/2028");
		assertTrue(client.ajax("obrigacaoForm", "obrigacaoForm:salvar", "obrigacaoForm", null, dados).contains("Nome da Obrigação não foi informada."));
		// the entity, which the entry's correspondence is addressed to
		client.ajax("obrigacaoForm", "obrigacaoForm:entidade", "obrigacaoForm:entidade", null, Map.of("obrigacaoForm:entidade_query", "ARTESP"));
		// The autocomplete is queried first and then answers an itemSelect of entity 900, so the
		// bean holds the entity before saving.
		client.ajax("obrigacaoForm", "obrigacaoForm:entidade", "obrigacaoForm:entidade", "itemSelect",
				Map.of("obrigacaoForm:entidade_itemSelect", "900", "obrigacaoForm:entidade_hinput", "900"));
		dados.put("obrigacaoForm:nome", marca + " relatório");
		assertTrue(client.follow(client.ajax("obrigacaoForm", "obrigacaoForm:salvar", "obrigacaoForm", null, dados))
				.contains("Obrigação contratual salva com sucesso."));
		Integer idObrigacao = id("SELECT oid_obrigacao FROM obrigacao_contratual WHERE des_nome = ?", marca + " relatório");
		// The edit page needs both the company and the obligation id.
		client.open("/pages/obrigacao/obrigacaoContratualEdit.xhtml?idEmpresa=1&idObrigacao=" + idObrigacao);
		// Choosing area 900 loads its users; the add then sends the row key 900-1 as the selected
		// user.
		client.ajax("respForm", "respForm:areasSelecionadas", "respForm:areasSelecionadas", "valueChange",
				Map.of("respForm:areasSelecionadas_input", "900"));
		client.ajax("respForm", "respForm:addResponsavel", "respForm", null,
				Map.of("respForm:areasSelecionadas_input", "900", "respForm:usuarios_selection", "900-1"));
		return idObrigacao;
	}

	@Test
	void lancamentoAprovadoEEntregueComEvidencia() throws Exception {
		JsfClient client = JsfClient.admin(port);
		Integer idObrigacao = obrigacao(client);
		// seqLancamento=1 opens the obligation's first entry.
		client.open("/pages/obrigacao/obrigacaoLancamentoEdit.xhtml?idEmpresa=1&idObrigacao=" + idObrigacao + "&seqLancamento=1");
		// Approving the first approver row stores status 1 for it.
		client.ajax("lancamentoForm", "lancamentoForm:aprovadores:0:aprovar", "lancamentoForm:aprovadores:0:aprovar", null, Map.of());
		assertEquals(1, id("SELECT count(*) FROM obrigacao_lcto_responsavel WHERE oid_obrigacao = ? AND ind_status = 1", idObrigacao));
		client.upload("lancamentoForm", "lancamentoForm:upload", "evidencia.txt", "text/plain", "Entregue".getBytes(StandardCharsets.UTF_8));
		// after a reload the evidence is chosen in the attachments table
		String pagina = client.open("/pages/obrigacao/obrigacaoLancamentoEdit.xhtml?idEmpresa=1&idObrigacao=" + idObrigacao + "&seqLancamento=1");
		// After the reload, the first data-rk on the page is taken as the uploaded evidence's row.
		Matcher anexo = Pattern.compile("data-rk=\"(\\d+)\"").matcher(pagina);
		assertTrue(anexo.find(), pagina);
		// Delivering with an execution date and the evidence selected closes the entry. The page
		// the save redirects to shows Encerrado and the file name.
		String entregue = client.follow(client.ajax("lancamentoForm", "lancamentoForm:entregar", "lancamentoForm", null,
				Map.of("lancamentoForm:datExecucao_input", "17/12/2026", "lancamentoForm:anexos_selection", anexo.group(1))));
		assertTrue(entregue.contains("Encerrado") && entregue.contains("evidencia.txt"), entregue);
		client.open("/pages/obrigacao/consultaObrigacoes.xhtml");
		// The export of the obligations query answers with an .xlsx attachment.
		client.submit("obrigacaoForm", "obrigacaoForm:exportar", Map.of());
		assertTrue(client.last.headers().firstValue("Content-Disposition").orElse("").contains(".xlsx"));
	}

	@Test
	void lancamentoReprovadoComPlanoDeAcaoECorrespondencia() throws Exception {
		JsfClient client = JsfClient.admin(port);
		Integer idObrigacao = obrigacao(client);
		String lancamento = "/pages/obrigacao/obrigacaoLancamentoEdit.xhtml?idEmpresa=1&idObrigacao=" + idObrigacao + "&seqLancamento=1";
		client.open(lancamento);
		// novoPlano opens the plan form and salvarPlano stores it. A fresh load of the entry then
		// lists the plan.
		client.ajax("lancamentoForm", "lancamentoForm:novoPlano", "lancamentoForm:novoPlano", null, Map.of());
		client.ajax("planoForm", "planoForm:salvarPlano", "planoForm", null,
				Map.of("planoForm:datPlano_input", "17/12/2026", "planoForm:descricaoPlano", marca + " consultoria"));
		assertTrue(client.open(lancamento).contains(marca + " consultoria"));
		// Removing the first plan row deletes the obligation's only plan.
		client.ajax("lancamentoForm", "lancamentoForm:planos:0:removerPlano", "lancamentoForm:planos:0:removerPlano", null, Map.of());
		assertEquals(0, id("SELECT count(*) FROM obrigacao_plano_acao WHERE oid_obrigacao = ?", idObrigacao));

		// The rejection reason is sent with the action, and it is stored with status 2 on the
		// approver row.
		client.ajax("lancamentoForm", "lancamentoForm:aprovadores:0:reprovar", "lancamentoForm", null,
				Map.of("lancamentoForm:reprovacao", marca + " incompleto"));
		assertEquals(1, id("SELECT count(*) FROM obrigacao_lcto_responsavel WHERE oid_obrigacao = ? AND ind_status = 2 AND des_reprovacao = ?",
				idObrigacao, marca + " incompleto"));

		// Generating the correspondence opens its form. Confirming with document type 912
		// redirects to a page that names the obligation.
		client.ajax("lancamentoForm", "lancamentoForm:gerarCorrespondencia", "lancamentoForm:gerarCorrespondencia", null, Map.of());
		String corresp = client.follow(client.ajax("correspForm", "correspForm:confirmarCorrespondencia", "correspForm", null,
				Map.of("correspForm:idTipoDocumento_input", "912")));
		assertTrue(corresp.contains("Obrigação contratual " + marca), corresp);
		client.open(lancamento);
		// From the entry, the link to the correspondence must redirect to its edit page.
		client.follow(client.ajax("lancamentoForm", "lancamentoForm:acessarCorrespondencia", "lancamentoForm:acessarCorrespondencia", null, Map.of()));
		assertTrue(client.url().endsWith("correspondenciaEdit.xhtml"));
	}

	@Test
	void obrigacaoComItemDoContratoNaArvoreESubstituida() throws Exception {
		JsfClient client = JsfClient.admin(port);
		// the tree lists only entries already due: a monthly obligation of last month
		LocalDate inicio = LocalDate.now().minusMonths(1).withDayOfMonth(1);
		// A parent item 99 and its child 99.1, with fixed ids 9901 and 9902. A conflict is ignored
		// so that a rerun reuses them.
		jdbc.update("INSERT INTO estrutura_per (oid_empresa, oid_estrutura_per, oid_estrutura_per_pai, nro_item_per, des_estrutura_per,"
				+ " ind_tipo_estrutura, dat_hor_cadastro, oid_usuario_ins) VALUES (1, 9901, NULL, '99', 'Conservação', 'CTR', now(), 1),"
				+ " (1, 9902, 9901, '99.1', 'Pavimento', 'CTR', now(), 1) ON CONFLICT DO NOTHING");
		client.open("/pages/obrigacao/obrigacaoContratualNew.xhtml");
		// Adds an item row and picks its demand type C. Searching 99.1 in the item dialog finds
		// the child, which is then added by its id 9902.
		client.ajax("obrigacaoForm", "obrigacaoForm:adicionarItem", "obrigacaoForm:adicionarItem obrigacaoForm:itens", null, Map.of());
		client.ajax("obrigacaoForm", "obrigacaoForm:itens:0:selecionarItem", "obrigacaoForm:itens:0:selecionarItem obrigacaoForm:itens", null,
				Map.of("obrigacaoForm:itens:0:tipoDemanda_input", "C"));
		assertTrue(client.ajax("itemForm", "itemForm:pesquisarItem", "itemForm", null, Map.of("itemForm:filtroItem", "99.1")).contains("Pavimento"));
		client.ajax("itemForm", "itemForm:adicionarItemContrato", "itemForm", null, Map.of("itemForm:itensContrato_selection", "9902"));
		// The delivery-responsible autocomplete must offer the administrator when queried with
		// Admin.
		assertTrue(client.ajax("obrigacaoForm", "obrigacaoForm:responsavelEntrega", "obrigacaoForm:responsavelEntrega", null,
				Map.of("obrigacaoForm:responsavelEntrega_query", "Admin")).contains("Administrador"));
		DateTimeFormatter dia = DateTimeFormatter.ofPattern("dd/MM/yyyy");
		assertTrue(client.follow(client.ajax("obrigacaoForm", "obrigacaoForm:salvar", "obrigacaoForm", null, campos("obrigacaoForm:nome", marca + " pavimento",
				"obrigacaoForm:idArea_input", "900", "obrigacaoForm:periodicidade_input", "M", "obrigacaoForm:mesesSelecao", "" + inicio.getMonthValue(),
				"obrigacaoForm:frequencia_hinput", "1", "obrigacaoForm:diaFixo_hinput", "1", "obrigacaoForm:datInicio_input", inicio.format(dia),
				"obrigacaoForm:datFinal_input", inicio.plusMonths(1).minusDays(1).format(dia), "obrigacaoForm:itens:0:tipoDemanda_input", "C",
				"obrigacaoForm:responsavelEntrega_hinput", "1"))).contains("Obrigação contratual salva com sucesso."));
		Integer idObrigacao = id("SELECT oid_obrigacao FROM obrigacao_contratual WHERE des_nome = ?", marca + " pavimento");
		// The obligation must be linked to contract item 9902.
		assertEquals(9902, id("SELECT oid_item_contrato FROM obrigacao_contratual_item WHERE oid_obrigacao = ?", idObrigacao));

		client.open("/pages/obrigacao/arvoreContratual.xhtml");
		// Choosing parent 9901 and selecting tree node 0 lists the obligations under it. The name
		// must appear as a cell's text, and the value object's raw class name must not.
		client.ajax("arvoreForm", "arvoreForm:idItemPai", "arvoreForm:idItemPai", "valueChange", Map.of("arvoreForm:idItemPai_input", "9901"));
		String itens = client.ajax("arvoreForm", "arvoreForm:arvore", "arvoreForm:arvore", "select", Map.of("arvoreForm:idItemPai_input", "9901",
				"arvoreForm:arvore_instantSelection", "0", "arvoreForm:arvore_selection", "0"));
		assertTrue(itens.contains(">" + marca + " pavimento<") && !itens.contains("ItemContratualVO"), itens);

		// the delivery goes to the scheduler's user and back to the administrator
		client.open("/pages/obrigacao/substituicaoResponsavel.xhtml");
		// Moves delivery from user 1 to 2 and then back. Each pass previews, confirms, and then
		// expects the entry's delivery user to be the target.
		for (String[] troca : new String[][] { { "1", "2" }, { "2", "1" } }) {
			Map<String, String> usuarios = Map.of("substituicaoForm:origem_input", troca[0], "substituicaoForm:destino_input", troca[1]);
			client.ajax("substituicaoForm", "substituicaoForm:previa", "substituicaoForm", null, usuarios);
			client.ajax("substituicaoForm", "substituicaoForm:confirmar", "substituicaoForm", null, usuarios);
			// The query expects exactly one entry for the obligation.
			assertEquals(Integer.valueOf(troca[1]), id("SELECT oid_responsavel_entrega FROM obrigacao_lancamento WHERE oid_obrigacao = ?", idObrigacao));
		}
	}

	/** Imports the rows (the first is the header) into the module through tools/importarLancamentos. */
	private String importa(JsfClient client, String modulo, Object[][] linhas) throws Exception {
		// Builds the workbook in memory from the rows; the caller puts the header first.
		ByteArrayOutputStream planilha = new ByteArrayOutputStream();
		try (XSSFWorkbook wb = new XSSFWorkbook()) {
			var sheet = wb.createSheet();
			var data = wb.createCellStyle();
			// In this Excel format code, mm between dd and yyyy reads as month, so date cells show
			// as day/month/year.
			data.setDataFormat(wb.createDataFormat().getFormat("dd/mm/yyyy"));
			for (int l = 0; l < linhas.length; l++) {
				var row = sheet.createRow(l);
				for (int c = 0; c < linhas[l].length; c++) {
					// LocalDate values become date cells with that style. Every other value is
					// cast to String, so any other type throws ClassCastException.
					if (linhas[l][c] instanceof LocalDate dia) {
						row.createCell(c).setCellValue(dia);
						row.getCell(c).setCellStyle(data);
					} else {
						row.createCell(c).setCellValue((String) linhas[l][c]);
					}
				}
			}
			wb.write(planilha);
		}
		client.open("/pages/tools/importarLancamentos.xhtml");
		// The module is chosen before the upload, and is sent again with the import.
		client.ajax("importForm", "importForm:modulo", "importForm:modulo", "valueChange", Map.of("importForm:modulo_input", modulo));
		String lida = client.upload("importForm", "importForm:planilha", "planilha.xlsx",
				"application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", planilha.toByteArray());
		// The upload must be read before importing; the message proves the sheet was parsed.
		assertTrue(lida.contains("Leitura dos dados realizada com sucesso."), lida);
		// primeiraLinha on is sent with every import, and each workbook's first row is its header.
		return client.ajax("importForm", "importForm:importar", "importForm", null,
				Map.of("importForm:modulo_input", modulo, "importForm:primeiraLinha_input", "on"));
	}

	@Test
	void agendaMostraALancamentoEPlanilhaLida() throws Exception {
		JsfClient client = JsfClient.admin(port);
		obrigacao(client);
		// The agenda page embeds the events as JSON, where the obligation's name must appear as a
		// title.
		assertTrue(client.open("/pages/obrigacao/agendaObrigacoes.xhtml").contains("\"title\":\"" + marca + " relatório\""));
		client.open("/pages/tools/importarLancamentos.xhtml");
		// Importing without a module is refused.
		assertTrue(client.ajax("importForm", "importForm:importar", "importForm", null, Map.of("importForm:primeiraLinha_input", "on"))
				.contains("Selecione o módulo antes de continuar."));
		// One row after the header makes the module report exactly one imported record.
		String importado = importa(client, "COR", new Object[][] { { "Assunto", "Tipo", "Entidade" },
				{ marca + " ofício", "Carta recebida", "ARTESP - Agência Reguladora" } });
		assertTrue(importado.contains("Importados: 1 registros."), importado);
		assertEquals(1, id("SELECT count(*) FROM correspondencia WHERE des_assunto = ?", marca + " ofício"));
		// The type name is matched to type 911, and the emission date is read from a real date
		// cell.
		importado = importa(client, "LIC", new Object[][] { { "Nº licença", "Tipo", "Órgão emissor", "Emissão" },
				{ marca + "-L1", "Licença de Operação", "ARTESP - Agência Reguladora", LocalDate.of(2026, 12, 17) } });
		assertTrue(importado.contains("Importados: 1 registros."), importado);
		assertEquals(1, id("SELECT count(*) FROM licenca WHERE nro_licenca = ? AND oid_tipo_licenca = 911 AND dat_emissao = '2026-12-17'",
				marca + "-L1"));
		// Conditions: ids generated, date cells read, and the character found again on the second import.
		for (String numero : new String[] { "C1", "C2" }) {
			// Two conditions with different numbers share the same character text. The first
			// import creates that character, and the second finds it again, so two conditions and
			// one character row are expected.
			importado = importa(client, "CON", new Object[][] { { "Licença", "Nº condicionante", "Data inicial", "Caráter" },
					{ marca + "-L1", numero, LocalDate.of(2026, 12, 1), marca + " permanente" } });
			assertTrue(importado.contains("Importados: 1 registros."), importado);
		}
		assertEquals(2, id("SELECT count(*) FROM condicionante c JOIN licenca l USING (oid_licenca) WHERE l.nro_licenca = ? "
				+ "AND c.dat_inicial = '2026-12-01'", marca + "-L1"));
		assertEquals(1, id("SELECT count(*) FROM carater_condicionante WHERE des_carater_cond = ?", marca + " permanente"));
	}

	@Test
	void reuniaoAgendadaComAtaParticipanteEAnexoExportada() throws Exception {
		JsfClient client = JsfClient.admin(port);
		client.open("/pages/relacoes/agendamentoReuniao.xhtml");
		// Built with campos so the declaration field can be added after the first save is refused.
		Map<String, String> dados = campos("agendamentoForm:assunto", marca + " obras", "agendamentoForm:dataInteracao_input", "18/12/2026",
				"agendamentoForm:inicio", "10:00", "agendamentoForm:termino", "11:00", "agendamentoForm:idUsuario_input", "1",
				"agendamentoForm:idArea_input", "900", "agendamentoForm:idEntidade_input", "900");
		// The save is refused until the declaration box is sent as on.
		assertTrue(client.ajax("agendamentoForm", "agendamentoForm:salvar", "agendamentoForm", null, dados).contains("A declaração não foi selecionado."));
		dados.put("agendamentoForm:declaracao_input", "on");
		client.follow(client.ajax("agendamentoForm", "agendamentoForm:salvar", "agendamentoForm", null, dados));
		assertTrue(client.open("/pages/relacoes/agendaReunioes.xhtml").contains(marca + " obras"));
		Integer idRegistro = id("SELECT oid_registro FROM registro_reuniao WHERE des_assunto = ?", marca + " obras");
		// Opening the meeting by id and confirming it redirects to the minutes page, read below.
		client.open("/pages/relacoes/agendamentoReuniao.xhtml?idEmpresa=1&idRegistro=" + idRegistro);
		String pagina = client.follow(client.ajax("agendamentoForm", "agendamentoForm:confirmar", "agendamentoForm:confirmar", null, Map.of()));
		// Reads from the page's script the update target of the upload widget, and the add
		// button's escaped process (p) and update (u) lists. Both are sent as the page sends them,
		// so the typed minutes are not re-rendered.
		Matcher atualiza = Pattern.compile("id:\"registroForm:upload\"[^}]*update:\"([^\"]+)").matcher(pagina);
		Matcher participante = Pattern.compile("s:&quot;registroForm:addParticipante&quot;[^}]*p:&quot;([^&]+)&quot;,u:&quot;([^&]+)").matcher(pagina);
		assertTrue(atualiza.find() && participante.find(), pagina);
		// adding participants, as the page's button does, leaves the minutes the user typed as they are
		for (String nome : new String[] { "João Silva", "Maria Souza" }) {
			// The lists are comma-separated in the script, while JSF partial lists are
			// space-separated, so commas become spaces. The minutes text is sent along each time.
			String adicionado = client.ajax("registroForm", "registroForm:addParticipante", participante.group(1).replace(',', ' '),
					participante.group(2).replace(',', ' '), null, Map.of("registroForm:nome", nome, "registroForm:ata", marca + " ata"));
			// The answer must hold the new name and must not re-render the minutes field.
			assertTrue(adicionado.contains(nome) && !adicionado.contains("registroForm:ata"), adicionado);
		}
		// the upload leaves the minutes the user typed as they are
		String enviada = client.upload("registroForm", "registroForm:upload", atualiza.group(1).replace(',', ' '), "pauta.txt", "text/plain",
				"Pauta".getBytes(StandardCharsets.UTF_8));
		assertTrue(enviada.contains("pauta.txt") && !enviada.contains("registroForm:ata"), enviada);
		// The minutes, user and declaration are sent with the save. The stored text and the two
		// participant rows are then checked.
		client.follow(client.ajax("registroForm", "registroForm:salvar", "registroForm", null,
				Map.of("registroForm:ata", marca + " ata", "registroForm:idUsuario_input", "1", "registroForm:declaracao_input", "on")));
		assertEquals(marca + " ata", jdbc.queryForObject("SELECT des_complemento_txt FROM registro_reuniao WHERE oid_registro = ?", String.class, idRegistro));
		assertEquals(2, id("SELECT count(*) FROM registro_reuniao_participante WHERE oid_registro = ?", idRegistro));
		// The export is a non-ajax submit with the declaration ticked.
		client.submit("registroForm", "registroForm:exportar", Map.of("registroForm:declaracao_input", "on"));
		assertTrue(client.last.headers().firstValue("Content-Disposition").orElse("").contains(".xlsx"));
	}

	@Test
	void informacaoRegistradaAchadaEExportada() throws Exception {
		JsfClient client = JsfClient.admin(port);
		client.open("/pages/relacoes/registroInformacaoEdit.xhtml");
		// An empty save is refused because no responsible person was given.
		assertTrue(client.ajax("informacaoForm", "informacaoForm:salvar", "informacaoForm", null, Map.of()).contains("Responsável não foi informado."));
		client.follow(client.ajax("informacaoForm", "informacaoForm:salvar", "informacaoForm", null,
				campos("informacaoForm:assunto", marca + " imprensa", "informacaoForm:dataInformacao_input", "16/12/2026",
						"informacaoForm:idResponsavel_input", "1", "informacaoForm:idArea_input", "900")));
		client.open("/pages/relacoes/consultaInformacoes.xhtml");
		// The search needs both the text and a date range that contains the record's date.
		assertTrue(client.ajax("listForm", "listForm:pesquisar", "listForm", null, Map.of("listForm:searchTxt", marca,
				"listForm:datInicial_input", "01/12/2026", "listForm:datFinal_input", "31/12/2026")).contains(marca + " imprensa"));
		client.submit("listForm", "listForm:exportar", Map.of());
		assertTrue(client.last.headers().firstValue("Content-Disposition").orElse("").contains(".xlsx"));
		// removing the selected record deletes it
		Integer idInformacao = id("SELECT oid_informacao FROM registro_informacao WHERE des_assunto = ?", marca + " imprensa");
		// The record is selected by sending its id as the table's row key, and excluir then
		// deletes it.
		client.ajax("listForm", "listForm:excluir", "listForm", null, Map.of("listForm:table_selection", idInformacao.toString()));
		assertEquals(0, id("SELECT count(*) FROM registro_informacao WHERE oid_informacao = ?", idInformacao));
	}
}
