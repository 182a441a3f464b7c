package br.com.galmetec.gesconsys.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Objects;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * J09, J10, J13 and J14 through the pages: the home dashboard with its export and the novidades,
 * the system configuration, the special procedures and the attachment search with the file viewer.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class AdministracaoPagesTest {

	@Value("${local.server.port}")
	int port;

	@Autowired
	JdbcTemplate jdbc;

	@Test
	void inicioComResumoExcelENovidades() throws Exception {
		JsfClient client = JsfClient.admin(port);
		assertTrue(client.body().contains("Pendências"), client.body());
		client.submit("mainForm", "mainForm:exportXLS", Map.of());
		assertTrue(client.last.headers().firstValue("Content-Disposition").orElse("").contains("Pendencias.xlsx"));
		assertEquals('P', client.last.body()[0]);
		client.open("/pages/main.xhtml");
		client.ajax("menuForm", "menuForm:novidades", "menuForm:novidades", null, Map.of());
		String novidades = client.open("/pages/main.xhtml");
		assertTrue(novidades.contains("Novidades das versões") && novidades.contains("Versão 1.0"), novidades);
		Integer lancamentos = jdbc.queryForObject("SELECT count(*) FROM obrigacao_lancamento WHERE oid_empresa = 1"
				+ " AND extract(year FROM dat_obrigacao) = extract(year FROM current_date)", Integer.class);
		String obrigacoes = client.open("/pages/obrigacao/mainObrigacoes.xhtml");
		assertTrue(obrigacoes.contains("id=\"mainForm:totalObrigacoes\">" + lancamentos + "<"), obrigacoes);
	}

	@Test
	void configuracaoRecusaEmailInvalidoESalva() throws Exception {
		String periodo = "SELECT ref_val FROM ref_code WHERE oid_empresa = 1 AND ref_name = 'CORRESPONDENCIA.CONSULTA_PERIODO_MESES'";
		String anterior = jdbc.queryForList(periodo, String.class).stream().filter(Objects::nonNull).findFirst().orElse(null);
		// saveConfig also requires the DocuSign key file that the company's settings may name
		String refs = "SELECT ref_val FROM ref_code WHERE (oid_empresa = 1 OR oid_empresa IS NULL) AND ref_name = ? ORDER BY oid_empresa NULLS LAST LIMIT 1";
		Path chave = jdbc.queryForList(refs, String.class, "ASSINATURA_DOCUSIGN.KEY_PATH").stream().findFirst()
				.map(keyPath -> Path.of(jdbc.queryForObject(refs, String.class, "INFRA.PATH_GERAL"), keyPath)).orElse(null);
		boolean criada = chave != null && !Files.exists(chave);
		if (criada) {
			Files.createDirectories(chave.getParent());
			Files.createFile(chave);
		}
		JsfClient client = JsfClient.admin(port);
		try {
			client.open("/pages/sysConfig.xhtml");
			String erro = client.submit("configForm", "configForm:salvar",
					Map.of("configForm:emailsWorkflow", "nao-e-email", "configForm:periodo", "13"));
			assertTrue(erro.contains("E-mail inválido"), erro);
			client.submit("configForm", "configForm:salvar", Map.of("configForm:emailsWorkflow", "", "configForm:periodo", "13"));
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
		String dias = "SELECT count(*) FROM calendario WHERE oid_empresa = 1 AND dat_calendario BETWEEN '2031-01-01' AND '2031-12-31'";
		JsfClient client = JsfClient.admin(port);
		try {
			client.open("/pages/procedimentosEspeciais.xhtml");
			String gerado = client.ajax("procedimentosForm", "procedimentosForm:executar", "@all", null, Map.of("procedimentosForm:tipo_input",
					"GERAR_CALENDARIO", "procedimentosForm:anoIni_hinput", "2031", "procedimentosForm:anoFim_hinput", "2031"));
			assertTrue(gerado.contains("Calendário do ano gerado com sucesso"), gerado);
			assertEquals(365, jdbc.queryForObject(dias, Integer.class));
			// a pending entry with its approver is recalculated: the approver goes with the entry
			jdbc.update("INSERT INTO obrigacao_contratual (oid_empresa, oid_obrigacao, dat_hor_cadastro, dat_inicio_obrigacao, dat_final_obrigacao, ind_formato,"
					+ " oid_usuario_ins, ind_corresp, des_nome, ind_periodicidade, nro_frequencia, nro_dia_fixo, ind_status, oid_area) VALUES (1, 95311, now(), '2026-12-01', '2028-12-31', 'D', 1, 1, 'UI11 anual', 'A', 1, 1, 1, 900)");
			jdbc.update("INSERT INTO obrigacao_lancamento (oid_empresa, oid_obrigacao, seq_lancamento, dat_obrigacao, ind_status) VALUES (1, 95311, 1, '2027-01-04', 0)");
			jdbc.update("INSERT INTO obrigacao_lcto_responsavel (oid_empresa, oid_obrigacao, seq_lancamento, seq_responsavel, oid_responsavel, nro_ordem, ind_status) VALUES (1, 95311, 1, 1, 1, 1, 0)");
			client.ajax("procedimentosForm", "procedimentosForm:executar", "@all", null, Map.of("procedimentosForm:tipo_input", "RECALCULAR_OBRIGACOES"));
			assertEquals(0, jdbc.queryForObject("SELECT count(*) FROM obrigacao_lcto_responsavel WHERE oid_obrigacao = 95311", Integer.class));
		} finally {
			jdbc.update("DELETE FROM calendario WHERE oid_empresa = 1 AND dat_calendario BETWEEN '2031-01-01' AND '2031-12-31'");
			for (String tabela : new String[] { "obrigacao_lcto_responsavel", "obrigacao_lancamento", "obrigacao_historico", "obrigacao_contratual" }) {
				jdbc.update("DELETE FROM " + tabela + " WHERE oid_empresa = 1 AND oid_obrigacao = 95311");
			}
		}
	}

	@Test
	void localizarAnexoEVisualizarArquivo() throws Exception {
		JsfClient client = JsfClient.admin(port);
		client.open("/pages/localizarAnexo.xhtml");
		String busca = client.ajax("localizarForm", "localizarForm:pesquisar", "@all", null,
				Map.of("localizarForm:documento", "documento-que-nao-existe"));
		assertTrue(busca.contains("localizarForm:tableAnexos"), busca);

		Path arquivo = Files.createTempFile("ui11-anexo", ".txt");
		Files.writeString(arquivo, "conteudo do anexo");
		assertEquals("conteudo do anexo", client.open("/viewFile?src=" + arquivo.toString().replace("/", ":*:")));
		Files.delete(arquivo);
	}
}
