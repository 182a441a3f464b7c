package br.com.galmetec.gesconsys.actions;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

import br.com.galmetec.gesconsys.beans.correspondencia.Correspondencia;
import br.com.galmetec.gesconsys.business.services.CorrespondenciaService;

/**
 * J26 to J33 through the correspondence pages: the search pushes its counters, a new correspondence
 * without entity is refused with the service message, the edit page refuses an approver without minuta
 * and a protocol without date, a document type is registered, the approvers report exports Excel and
 * the public signature check refuses a wrong captcha.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = PagesTestSupport.SEARCH_LISTENERS_OFF)
class CorrespondenciaPagesTest {

	private static final int ID_TIPO = 95301;

	@Value("${local.server.port}")
	int port;

	@Autowired
	JdbcTemplate jdbc;

	@Autowired
	CorrespondenciaService correspondenciaService;

	private Integer idCorrespondencia;

	@BeforeEach
	void tipo() {
		jdbc.update("INSERT INTO tipo_documento (oid_empresa, oid_tipo_documento, ind_classe_documento, des_tipo_documento, ind_modulos,"
				+ " ind_resposta_corresp, ind_status, dat_hor_cadastro, oid_usuario_ins) VALUES (1, ?, 'COR', 'UI12 Ofício', 'C', 1, 'A', now(), 1)"
				+ " ON CONFLICT DO NOTHING", ID_TIPO);
	}

	@AfterEach
	void limpa() {
		if (idCorrespondencia != null) {
			for (String tabela : new String[] { "correspondencia_historico", "correspondencia_responsavel", "correspondencia_anexo", "correspondencia" }) {
				jdbc.update("DELETE FROM " + tabela + " WHERE oid_empresa = 1 AND oid_correspondencia = ?", idCorrespondencia);
			}
			jdbc.update("DELETE FROM bloqueio_modulo WHERE oid_empresa = 1 AND oid_chave = ?", idCorrespondencia);
		}
		jdbc.update("DELETE FROM entidade_empresa WHERE oid_entidade = 95302");
		jdbc.update("DELETE FROM entidade WHERE oid_entidade = 95302");
		jdbc.update("DELETE FROM tipo_documento WHERE oid_tipo_documento = ? OR des_tipo_documento = 'UI12 Tipo novo'", ID_TIPO);
	}

	private JsfClient admin() throws Exception {
		JsfClient client = new JsfClient(port);
		client.login("admin", "admin");
		return client;
	}

	@Test
	void consultaPesquisaEAtualizaOsContadores() throws Exception {
		JsfClient client = admin();
		client.open("/pages/correspondencias/consultaCorrespondencias.xhtml");
		String resposta = client.ajax("consultaForm", "consultaForm:btnSearch", "consultaForm", null, Map.of());
		assertTrue(resposta.contains("updateCountAndamento("), resposta);
	}

	@Test
	void novaCorrespondenciaSemEntidadeMostraAMensagemDoServico() throws Exception {
		JsfClient client = admin();
		client.open("/pages/correspondencias/correspondenciaNew.xhtml");
		client.ajax("correspEditForm", "correspEditForm:classe", "correspEditForm:classe", "valueChange",
				Map.of("correspEditForm:classe_input", "COR"));
		client.ajax("correspEditForm", "correspEditForm:tipoCorresp", "correspEditForm:tipoCorresp", "valueChange",
				Map.of("correspEditForm:tipoCorresp_input", String.valueOf(ID_TIPO)));
		String resposta = client.ajax("correspEditForm", "correspEditForm:btnSave", "correspEditForm", null,
				Map.of("correspEditForm:assunto", "Sem entidade", "correspEditForm:datRecebimento_input", "01/12/2025"));
		assertTrue(resposta.contains("Entidade não foi informada."), resposta);
	}

	@Test
	void edicaoRecusaAprovadorSemMinutaEProtocoloSemData() throws Exception {
		jdbc.update("INSERT INTO entidade (oid_entidade, des_entidade, dat_hor_cadastro, oid_usuario_ins) VALUES (95302, 'UI12 Agência', now(), 1)");
		jdbc.update("INSERT INTO entidade_empresa (oid_empresa, oid_entidade, dat_hor_cadastro, oid_usuario_ins) VALUES (1, 95302, now(), 1)");
		Correspondencia corresp = new Correspondencia();
		corresp.getId().setIdEmpresa(1);
		corresp.setIdTipoCorrespondencia(ID_TIPO);
		corresp.setIdEntidade(95302);
		corresp.setAnoReferencia(2025);
		corresp.setMesReferencia(12);
		corresp.setAssunto("UI12 edição");
		corresp.setDatRecebimento(LocalDate.now());
		idCorrespondencia = correspondenciaService.createCorrespondencia(corresp, null, new ArrayList<>(), null, "admin", "127.0.0.1", null)
				.getIdCorrespondencia();

		JsfClient client = admin();
		String pagina = client.open("/pages/correspondencias/correspondenciaEdit.xhtml?idEmpresa=1&idCorrespondencia=" + idCorrespondencia);
		assertTrue(pagina.contains("UI12 edição"), pagina);
		client.ajax("correspEditForm", "correspEditForm:tabView:btnAddResp", "correspEditForm:tabView:btnAddResp", null, Map.of());
		String aprovador = client.ajax("respForm", "respForm:btnSaveResp", "respForm", null, Map.of());
		assertTrue(aprovador.contains("Documento da resposta não informado"), aprovador);
		String protocolo = client.ajax("protocoloForm", "protocoloForm:btnConfirmaProtocolar", "protocoloForm", null, Map.of());
		assertTrue(protocolo.contains("Data do protocolo não foi informada."), protocolo);
	}

	@Test
	void tipoDeDocumentoSalvo() throws Exception {
		JsfClient client = admin();
		client.open("/pages/correspondencias/tipoDocumentoEdit.xhtml");
		String lista = client.submit("tipoForm", "tipoForm:btnSave", Map.of("tipoForm:descricao", "UI12 Tipo novo",
				"tipoForm:classe_input", "COE", "tipoForm:moduloCorresp_input", "on"));
		assertTrue(lista.contains("Tipo salvo com sucesso") && lista.contains("UI12 Tipo novo"), lista);
	}

	@Test
	void relatorioDeAprovadoresExportaExcel() throws Exception {
		JsfClient client = admin();
		client.open("/pages/correspondencias/relatorioAprovadores.xhtml");
		client.ajax("relForm", "relForm:btnSearch", "relForm", null, Map.of());
		client.submit("relForm", "relForm:btnExport", Map.of());
		assertTrue(client.last.headers().firstValue("Content-Disposition").orElse("").contains(".xlsx"), client.last.headers().map().toString());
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
