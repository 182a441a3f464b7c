/*
 * Drives the administration pages of the running server over HTTP on a random port, through one
 * admin JsfClient session per test. Each test checks the result in two places: the markup or file
 * the client gets back, and the database rows read directly through JdbcTemplate. The Spring
 * services create data the pages need, such as a correspondence with an uploaded attachment. Every
 * test that writes fixed rows (ids 95311 and 95221, the generated correspondence id, the ref_code
 * period) or files undoes them in a finally block, so the shared database and repository are left
 * as they were for the next run.
 */
package br.com.galmetec.gesconsys.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

import br.com.galmetec.gesconsys.beans.correspondencia.Correspondencia;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaAnexo;
import br.com.galmetec.gesconsys.beans.ged.Anexo;
import br.com.galmetec.gesconsys.business.CoreService;
import br.com.galmetec.gesconsys.business.services.CorrespondenciaService;

/**
 * Administration through the pages: the home dashboard with its export and the novidades,
 * the system configuration, the special procedures and the attachment search, whose row opens the file and its correspondence;
 * a file opened by its path comes only from the company's repository.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class AdministracaoPagesTest {

	/**
	 * Port the embedded server was bound to at startup; every JsfClient in these tests is built
	 * against it.
	 */
	@Value("${local.server.port}")
	int port;

	@Autowired
	JdbcTemplate jdbc;

	@Autowired
	CorrespondenciaService correspondenciaService;

	@Autowired
	CoreService coreService;

	@Test
	void inicioComResumoExcelENovidades() throws Exception {
		JsfClient client = JsfClient.admin(port);
		assertTrue(client.body().contains("Pendências"), client.body());
		client.submit("mainForm", "mainForm:exportXLS", Map.of());
		// The export is recognised by its attachment name and by its first byte 'P', since an
		// .xlsx file is a ZIP archive and its content starts with "PK".
		assertTrue(client.last.headers().firstValue("Content-Disposition").orElse("").contains("Pendencias.xlsx"));
		assertEquals('P', client.last.body()[0]);
		client.open("/pages/main.xhtml");
		client.ajax("menuForm", "menuForm:novidades", "menuForm:novidades", null, Map.of());
		// The novidades text is read from a fresh load of the main page made after the ajax call
		// on the menu item.
		String novidades = client.open("/pages/main.xhtml");
		assertTrue(novidades.contains("Novidades das versões") && novidades.contains("Versão 1.0"), novidades);
		// The expected total is counted for company 1 in the current year, so the check follows
		// whatever the seed data holds; the rendered number must sit exactly between the element's
		// closing '>' and the next '<'.
		Integer lancamentos = jdbc.queryForObject("SELECT count(*) FROM obrigacao_lancamento WHERE oid_empresa = 1"
				+ " AND extract(year FROM dat_obrigacao) = extract(year FROM current_date)", Integer.class);
		String obrigacoes = client.open("/pages/obrigacao/mainObrigacoes.xhtml");
		assertTrue(obrigacoes.contains("id=\"mainForm:totalObrigacoes\">" + lancamentos + "<"), obrigacoes);
	}

	@Test
	void configuracaoRecusaEmailInvalidoESalva() throws Exception {
		String periodo = "SELECT ref_val FROM ref_code WHERE oid_empresa = 1 AND ref_name = 'CORRESPONDENCIA.CONSULTA_PERIODO_MESES'";
		// Holds the first non-null period value, or null when there is no row or every row holds
		// NULL; the finally block uses this null to choose between deleting the row and restoring
		// its value.
		String anterior = jdbc.queryForList(periodo, String.class).stream().filter(Objects::nonNull).findFirst().orElse(null);
		// saveConfig also requires the DocuSign key file that the company's settings may name
		String refs = "SELECT ref_val FROM ref_code WHERE (oid_empresa = 1 OR oid_empresa IS NULL) AND ref_name = ? ORDER BY oid_empresa NULLS LAST LIMIT 1";
		// Resolves the key path against INFRA.PATH_GERAL only when a key path is configured; chave
		// stays null when none is, and then no file is needed.
		Path chave = jdbc.queryForList(refs, String.class, "ASSINATURA_DOCUSIGN.KEY_PATH").stream().findFirst()
				.map(keyPath -> Path.of(jdbc.queryForObject(refs, String.class, "INFRA.PATH_GERAL"), keyPath)).orElse(null);
		// The file is created only when it is missing, so the finally block deletes only what this
		// test made and never a real key.
		boolean criada = chave != null && !Files.exists(chave);
		if (criada) {
			Files.createDirectories(chave.getParent());
			Files.createFile(chave);
		}
		JsfClient client = JsfClient.admin(port);
		try {
			client.open("/pages/sysConfig.xhtml");
			// The first save sends a malformed address with a valid period and must be refused;
			// the second save sends an empty address and must succeed.
			String erro = client.submit("configForm", "configForm:salvar",
					Map.of("configForm:emailsWorkflow", "nao-e-email", "configForm:periodo", "13"));
			assertTrue(erro.contains("E-mail inválido"), erro);
			client.submit("configForm", "configForm:salvar", Map.of("configForm:emailsWorkflow", "", "configForm:periodo", "13"));
			// A successful save leaves the configuration page for the main page, so the URL shows
			// the outcome.
			assertTrue(client.url().startsWith("/pages/main"), client.url());
			assertEquals("13", jdbc.queryForObject(periodo, String.class));
		} finally {
			if (criada) {
				Files.delete(chave);
			}
			// no value before is no row, as saveRefCode stores a null value: a row left with NULL breaks the next run
			if (anterior == null) {
				jdbc.update("DELETE FROM ref_code WHERE oid_empresa = 1 AND ref_name = 'CORRESPONDENCIA.CONSULTA_PERIODO_MESES'");
			} else {
				jdbc.update("UPDATE ref_code SET ref_val = ? WHERE oid_empresa = 1 AND ref_name = 'CORRESPONDENCIA.CONSULTA_PERIODO_MESES'", anterior);
			}
		}
	}

	@Test
	void procedimentoGeraCalendarioDoAno() throws Exception {
		// Counts the calendar rows company 1 has in 2031.
		String dias = "SELECT count(*) FROM calendario WHERE oid_empresa = 1 AND dat_calendario BETWEEN '2031-01-01' AND '2031-12-31'";
		JsfClient client = JsfClient.admin(port);
		try {
			client.open("/pages/procedimentosEspeciais.xhtml");
			String gerado = client.ajax("procedimentosForm", "procedimentosForm:executar", "@all", null, Map.of("procedimentosForm:tipo_input",
					"GERAR_CALENDARIO", "procedimentosForm:anoIni_hinput", "2031", "procedimentosForm:anoFim_hinput", "2031"));
			assertTrue(gerado.contains("Calendário do ano gerado com sucesso"), gerado);
			// The expected count is 365 because 2031 is not a leap year.
			assertEquals(365, jdbc.queryForObject(dias, Integer.class));
			// a pending entry with its approver is recalculated: the approver goes with the entry
			jdbc.update("INSERT INTO obrigacao_contratual (oid_empresa, oid_obrigacao, dat_hor_cadastro, dat_inicio_obrigacao, dat_final_obrigacao, ind_formato,"
					+ " oid_usuario_ins, ind_corresp, des_nome, ind_periodicidade, nro_frequencia, nro_dia_fixo, ind_status, oid_area) VALUES (1, 95311, now(), '2026-12-01', '2028-12-31', 'D', 1, 1, 'Obrigação anual', 'A', 1, 1, 1, 900)");
			jdbc.update("INSERT INTO obrigacao_lancamento (oid_empresa, oid_obrigacao, seq_lancamento, dat_obrigacao, ind_status) VALUES (1, 95311, 1, '2027-01-04', 0)");
			jdbc.update("INSERT INTO obrigacao_lcto_responsavel (oid_empresa, oid_obrigacao, seq_lancamento, seq_responsavel, oid_responsavel, nro_ordem, ind_status) VALUES (1, 95311, 1, 1, 1, 1, 0)");
			client.ajax("procedimentosForm", "procedimentosForm:executar", "@all", null, Map.of("procedimentosForm:tipo_input", "RECALCULAR_OBRIGACOES"));
			assertEquals(0, jdbc.queryForObject("SELECT count(*) FROM obrigacao_lcto_responsavel WHERE oid_obrigacao = 95311", Integer.class));
		} finally {
			// Rows of obligation 95311 are removed from each table, the contract row last. This
			// runs even when an assertion failed, so a rerun can insert the same ids again.
			for (String tabela : new String[] { "obrigacao_lcto_responsavel", "obrigacao_lancamento", "obrigacao_historico", "obrigacao_contratual" }) {
				jdbc.update("DELETE FROM " + tabela + " WHERE oid_empresa = 1 AND oid_obrigacao = 95311");
			}
		}
	}

	@Test
	void localizarAnexoAbreArquivoECorrespondencia() throws Exception {
		// Document type 95221 exists before the correspondence refers to it, and the finally block
		// deletes it whatever the outcome.
		jdbc.update("INSERT INTO tipo_documento (oid_empresa, oid_tipo_documento, ind_classe_documento, des_tipo_documento, ind_modulos,"
				+ " ind_resposta_corresp, ind_status, dat_hor_cadastro, oid_usuario_ins) VALUES (1, 95221, 'COR', 'Ofício com anexo', 'C', 1, 'A', now(), 1)");
		// Stays null if creation fails, and then the finally block skips the correspondence rows.
		Integer id = null;
		try {
			Path arquivo = Files.createTempFile("anexo-teste", ".txt");
			Files.writeString(arquivo, "conteudo do anexo");
			CorrespondenciaAnexo anexo = new CorrespondenciaAnexo();
			anexo.setTempFileName(arquivo.toString());
			anexo.setAnexo(new Anexo());
			anexo.getAnexo().setNome("anexo-teste.txt");
			anexo.getAnexo().setTipo("text/plain");
			// 17 is the character length of "conteudo do anexo", the text written to the file.
			anexo.getAnexo().setTamanho(17);
			Correspondencia corresp = new Correspondencia();
			corresp.getId().setIdEmpresa(1);
			corresp.setIdTipoCorrespondencia(95221);
			corresp.setIdEntidade(900);
			corresp.setAnoReferencia(2026);
			corresp.setMesReferencia(12);
			corresp.setAssunto("Correspondência com anexo");
			corresp.setDatRecebimento(LocalDate.now());
			// The attachment list is wrapped in a mutable ArrayList, since List.of alone gives an
			// immutable list.
			id = correspondenciaService.createCorrespondencia(corresp, null, new ArrayList<>(List.of(anexo)), null, "admin", "127.0.0.1", null)
					.getIdCorrespondencia();
			// Protocol and document numbers are set in SQL so the page search has known values to
			// match. The lowercase "teste-prot" sent below must still find "TESTE-PROT-7".
			jdbc.update("UPDATE correspondencia SET des_nro_protocolo = 'TESTE-PROT-7', des_nro_documento = 'TESTE-DOC-7' WHERE oid_empresa = 1"
					+ " AND oid_correspondencia = ?", id);

			JsfClient client = JsfClient.admin(port);
			client.open("/pages/localizarAnexo.xhtml");
			// Today's date, in the dd/MM/yyyy form the date inputs take, bounds both ends of the
			// search range.
			String hoje = LocalDate.now().format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));
			// the empty fields as the form submits them, the file description, the protocol and the day
			Map<String, String> campos = new HashMap<>(Map.of("localizarForm:documento", "", "localizarForm:nroProtocolo", "teste-prot",
					"localizarForm:descricaoArquivo", "anexos das", "localizarForm:dataInicial_input", hoje, "localizarForm:dataFinal_input", hoje));
			String busca = client.ajax("localizarForm", "localizarForm:pesquisar", "@all", null, campos);
			assertTrue(busca.contains("anexo-teste.txt") && busca.contains("TESTE-DOC-7"), busca);
			// the file types chosen narrow the search
			campos.put("localizarForm:tiposArquivos", "pdf");
			assertTrue(client.ajax("localizarForm", "localizarForm:pesquisar", "@all", null, campos).contains("Nenhum registro"));
			campos.remove("localizarForm:tiposArquivos");
			campos.put("localizarForm:descricaoArquivo", "outro arquivo");
			assertTrue(client.ajax("localizarForm", "localizarForm:pesquisar", "@all", null, campos).contains("Nenhum registro"));

			// Collects the hrefs that start with /viewFile or /forwardUrl in page order: the first
			// opens the stored file and the second opens its correspondence. The HTML-escaped
			// &amp; is turned back to & before each link is opened.
			Matcher links = Pattern.compile("href=\"(/(?:viewFile|forwardUrl)[^\"]+)\"").matcher(busca);
			assertTrue(links.find(), busca);
			assertEquals("conteudo do anexo", client.open(links.group(1).replace("&amp;", "&")));
			assertTrue(links.find(), busca);
			assertTrue(client.open(links.group(1).replace("&amp;", "&")).contains("Correspondência com anexo"));
			assertTrue(client.url().startsWith("/pages/correspondencias/correspondenciaEdit"), client.url());
			Files.delete(arquivo);
		} finally {
			if (id != null) {
				// Rows of the created correspondence are removed from each table, the
				// correspondence row itself last.
				for (String tabela : new String[] { "correspondencia_historico", "correspondencia_responsavel", "correspondencia_anexo", "correspondencia" }) {
					jdbc.update("DELETE FROM " + tabela + " WHERE oid_empresa = 1 AND oid_correspondencia = ?", id);
				}
				// The lock row keyed by this correspondence id is removed as well.
				jdbc.update("DELETE FROM bloqueio_modulo WHERE oid_empresa = 1 AND oid_chave = ?", id);
			}
			jdbc.update("DELETE FROM tipo_documento WHERE oid_tipo_documento = 95221");
		}
	}

	@Test
	void arquivoPeloCaminhoSoDoRepositorioDaEmpresa() throws Exception {
		// A file inside company 1's repository must be served, while a temporary file outside it
		// must come back with an empty body. Both paths are URL-encoded into the src parameter.
		Path noRepositorio = Files.writeString(Path.of(coreService.getRepoPath(1), "arquivo-local.txt"), "arquivo do repositorio");
		Path foraDoRepositorio = Files.writeString(Files.createTempFile("arquivo-local", ".txt"), "arquivo de fora");
		try {
			JsfClient client = JsfClient.admin(port);
			assertEquals("arquivo do repositorio", client.open("/viewFile?idEmpresa=1&src=" + URLEncoder.encode(noRepositorio.toString(), StandardCharsets.UTF_8)));
			assertEquals("", client.open("/viewFile?idEmpresa=1&src=" + URLEncoder.encode(foraDoRepositorio.toString(), StandardCharsets.UTF_8)));
		} finally {
			Files.delete(noRepositorio);
			Files.delete(foraDoRepositorio);
		}
	}
}
