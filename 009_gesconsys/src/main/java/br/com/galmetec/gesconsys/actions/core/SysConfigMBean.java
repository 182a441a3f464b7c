/*
 * Backs the company system-configuration screen. init loads every TipoRefCode key into the string
 * map configData, lets the user's company ref codes override the global ones, fills in enum
 * defaults, and turns semicolon-separated or JSON values into list fields for the form. saveConfig
 * does the reverse: it writes those lists back into configData as strings, checks the e-mail, AI
 * provider, federation and Docusign settings, and only then saves the whole map through
 * CoreService. External integrations, logo uploads and background uploads are written at once
 * through saveRefCode, while an uploaded Docusign key changes only configData until the next
 * saveConfig. Further actions send a test e-mail from the stored SMTP settings and test the
 * Docusign connection, and most failures end in a page message rather than an exception.
 */
package br.com.galmetec.gesconsys.actions.core;

import br.com.galmetec.gesconsys.beans.core.KeyValue;
import br.com.galmetec.gesconsys.beans.core.RefCode;
import br.com.galmetec.gesconsys.beans.core.TipoRefCode;
import br.com.galmetec.gesconsys.beans.geral.Empresa;
import br.com.galmetec.gesconsys.beans.geral.EmpresaArea;
import br.com.galmetec.gesconsys.beans.geral.IntegracaoExterna;
import br.com.galmetec.gesconsys.beans.geral.RevisaoTarifaria;
import br.com.galmetec.gesconsys.beans.seguranca.GrupoAcessoUsuario;
import br.com.galmetec.gesconsys.beans.shared.DemandaStatus;
import br.com.galmetec.gesconsys.business.CoreService;
import br.com.galmetec.gesconsys.business.services.CadastroService;
import br.com.galmetec.gesconsys.business.services.DemandaService;
import br.com.galmetec.gesconsys.business.services.DocusignService;
import br.com.galmetec.gesconsys.business.services.SegurancaService;
import br.com.galmetec.gesconsys.exceptions.BusinessException;

import com.docusign.esign.client.ApiClient;
import com.docusign.esign.model.EnvelopeTemplate;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.faces.view.ViewScoped;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.commons.io.FilenameUtils;
import org.primefaces.event.FileUploadEvent;
import org.primefaces.model.file.UploadedFile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring bean named sysConfigMBean that also carries the JSF view-scope annotation; it keeps the
 * form state between requests, and every action takes the current company from the injected
 * CoreMBean.
 */
@Component("sysConfigMBean")
@ViewScoped
public class SysConfigMBean extends BaseMBean implements Serializable {

	private static final long serialVersionUID = 6911923395787112725L;
	
	private Logger logger = LoggerFactory.getLogger(SysConfigMBean.class);
	
	@Autowired
	private CoreService coreService;
	
	@Autowired
	private CadastroService cadastroService;
	
	@Autowired
	private DemandaService demandaService;
	
	@Autowired
	private SegurancaService segurancaService;
	
	@Autowired
	private DocusignService docusignService;
	
	/**
	 * Supplies the logged-in user's company id for every load and save, and the main page outcome
	 * returned after a successful saveConfig.
	 */
	@Autowired
	private CoreMBean coreMBean;
	
	//Dados
	private Map<String, String> configData = new HashMap<String, String>();
	
	private List<RevisaoTarifaria> revisoesTarifarias;
	
	private List<DemandaStatus> statusDemanda;
	
	private List<GrupoAcessoUsuario> gruposAcesso;
	
	/**
	 * Recipient typed on the screen for the test e-mail; testMailCorresp sends nothing while it is
	 * null or empty, and it is used as one address, not split on separators.
	 */
	private String destinatario;
	
	/**
	 * Integration being added or edited; saveIntegracaoExterna appends it to integracoes only when
	 * its id is null, so an edited item must be the same object already held in that list for its
	 * changes to be saved.
	 */
	private IntegracaoExterna integracaoExterna;
	
	/**
	 * In-memory list parsed from the API_INTEGRACAO_EXTERNA JSON; ids are positions 1..n,
	 * reassigned after every parse and save, so they are not fixed identities.
	 */
	private List<IntegracaoExterna> integracoes;
	
	private List<EmpresaArea> areas;
	
	/**
	 * Selected area ids, stored in configData as one semicolon-joined string such as 3;5 and
	 * rebuilt from that string by init.
	 */
	private List<Integer> kartadoAreasPermitidas = new ArrayList<>();
	
	private List<Empresa> empresas;
	
	/**
	 * Enabled operation modules, kept as a list for the form and joined with semicolons by
	 * saveConfig.
	 */
	private List<String> modulosOperacao;
	
	private List<String> modulosConfiguracao;
	
	/**
	 * Area ids whose correspondence deadlines are restricted, stored in configData in the same
	 * semicolon-joined form.
	 */
	private List<Integer> areasRestricaoPrazo = new ArrayList<>();
	
	/**
	 * Section labels shown on the screen; itemConfiguracao holds the selected one, which is Geral
	 * after init and changed by selecionarItem.
	 */
	private List<String> itensConfiguracao = new ArrayList<>();
	
	private String itemConfiguracao;
	
	/**
	 * Options offered for received-correspondence workflow notifications as key and label pairs;
	 * the chosen keys are held separately in workflowsAndamentoTxt.
	 */
	private List<KeyValue> workflowsAndamento = new ArrayList<>();
	
	private List<KeyValue> workflowsAndamentoEnviadas = new ArrayList<>();
	
	/**
	 * Chosen workflow keys for received correspondence, read from and written back to JSON array
	 * text in configData; null when the stored JSON cannot be parsed.
	 */
	private List<String> workflowsAndamentoTxt = new ArrayList<>();
	
	private List<String> workflowsAndamentoEnviadasTxt = new ArrayList<>();

	
	public Map<String, String> getConfigData() {
		return configData;
	}

	public void setConfigData(Map<String, String> configData) {
		this.configData = configData;
	}

	public List<RevisaoTarifaria> getRevisoesTarifarias() {
		return revisoesTarifarias;
	}

	public List<DemandaStatus> getStatusDemanda() {
		return statusDemanda;
	}

	public List<GrupoAcessoUsuario> getGruposAcesso() {
		return gruposAcesso;
	}

	public String getDestinatario() {
		return destinatario;
	}

	public void setDestinatario(String destinatario) {
		this.destinatario = destinatario;
	}

	public IntegracaoExterna getIntegracaoExterna() {
		return integracaoExterna;
	}

	public void setIntegracaoExterna(IntegracaoExterna integracaoExterna) {
		this.integracaoExterna = integracaoExterna;
	}
	
	public List<IntegracaoExterna> getIntegracoes() {
		return integracoes;
	}

	public List<EmpresaArea> getAreas() {
		return areas;
	}

	public List<Integer> getKartadoAreasPermitidas() {
		return kartadoAreasPermitidas;
	}

	public void setKartadoAreasPermitidas(List<Integer> kartadoAreasPermitidas) {
		this.kartadoAreasPermitidas = kartadoAreasPermitidas;
	}

	public List<Empresa> getEmpresas() {
		return empresas;
	}

	public void setEmpresas(List<Empresa> empresas) {
		this.empresas = empresas;
	}

	public List<String> getModulosOperacao() {
		return modulosOperacao;
	}

	public void setModulosOperacao(List<String> modulosOperacao) {
		this.modulosOperacao = modulosOperacao;
	}

	public List<String> getModulosConfiguracao() {
		return modulosConfiguracao;
	}

	public List<Integer> getAreasRestricaoPrazo() {
		return areasRestricaoPrazo;
	}

	public void setAreasRestricaoPrazo(List<Integer> areasRestricaoPrazo) {
		this.areasRestricaoPrazo = areasRestricaoPrazo;
	}

	public void setModulosConfiguracao(List<String> modulosConfiguracao) {
		this.modulosConfiguracao = modulosConfiguracao;
	}

	public List<String> getItensConfiguracao() {
		return itensConfiguracao;
	}

	public String getItemConfiguracao() {
		return itemConfiguracao;
	}

	public void setItemConfiguracao(String itemConfiguracao) {
		this.itemConfiguracao = itemConfiguracao;
	}

	public List<KeyValue> getWorkflowsAndamento() {
		return workflowsAndamento;
	}

	public void setWorkflowsAndamento(List<KeyValue> workflowsAndamento) {
		this.workflowsAndamento = workflowsAndamento;
	}

	public List<KeyValue> getWorkflowsAndamentoEnviadas() {
		return workflowsAndamentoEnviadas;
	}

	public void setWorkflowsAndamentoEnviadas(List<KeyValue> workflowsAndamentoEnviadas) {
		this.workflowsAndamentoEnviadas = workflowsAndamentoEnviadas;
	}

	public List<String> getWorkflowsAndamentoTxt() {
		return workflowsAndamentoTxt;
	}

	public void setWorkflowsAndamentoTxt(List<String> workflowsAndamentoTxt) {
		this.workflowsAndamentoTxt = workflowsAndamentoTxt;
	}

	public List<String> getWorkflowsAndamentoEnviadasTxt() {
		return workflowsAndamentoEnviadasTxt;
	}

	public void setWorkflowsAndamentoEnviadasTxt(List<String> workflowsAndamentoEnviadasTxt) {
		this.workflowsAndamentoEnviadasTxt = workflowsAndamentoEnviadasTxt;
	}

	/**
	 * Reads the API_INTEGRACAO_EXTERNA entry of configData as a JSON array of IntegracaoExterna
	 * and numbers the items 1..n in array order, overwriting any ids the JSON held. It returns
	 * null when the entry is absent, when the JSON is the literal null, or when parsing fails; on
	 * a failure the parser message is also shown on the page. Example: a three-element array
	 * yields ids 1, 2 and 3.
	 */
	public List<IntegracaoExterna> parseIntegracaoExterna() {
		List<IntegracaoExterna> items = null;
		String configData = this.configData.get(TipoRefCode.API_INTEGRACAO_EXTERNA.getRefName());
		if (configData == null) {
			return null;
		}
		//Parse dados
		ObjectMapper mapper = new ObjectMapper();
		try {
			items = mapper.readValue(configData, new TypeReference<List<IntegracaoExterna>>(){});
			if (items != null) {
				int idxId = 0;
				for (IntegracaoExterna integra : items) {
					idxId++;
					integra.setId(idxId);
				}
			}
			return items;
		} catch (JsonProcessingException jsonExc) {
			logger.error("jsonExc", jsonExc.getMessage());
			addErrorMessage(null, "JSON", jsonExc.getMessage());
		}
		return null;
	}

	/**
	 * Preenche o valor default dos refcodes informados quando ainda nao ha valor salvo para a empresa,
	 * evitando que a tela da sys-config abra com os campos em branco.
	 */
	private void preencheDefaultSeVazio(TipoRefCode... chaves) {
		// A value counts as empty when it is null or only whitespace; a key whose enum default is
		// null keeps its blank value. Example: a stored value of two spaces is replaced by the
		// default's toString().
		for (TipoRefCode chave : chaves) {
			String valorAtual = configData.get(chave.getRefName());
			if ((valorAtual == null || valorAtual.isBlank()) && chave.getDefaultValue() != null) {
				configData.put(chave.getRefName(), chave.getDefaultValue().toString());
			}
		}
	}

	/**
	 * Rebuilds the form state for the user's company. It must run before saveConfig, because
	 * saveConfig iterates modulosOperacao without a null check and that list is null until init
	 * assigns it. The merge order is global ref codes, then company ref codes, then enum defaults
	 * for selected keys.
	 */
	public void init() {
		this.logger.debug("Iniciando sysConfig...");
		try {
			// Clearing first drops values from an earlier load, including keys that are no longer
			// enum constants.
			this.configData.clear();
			Integer idEmpresa = coreMBean.getEmpresaUser().getId().getIdEmpresa();
			//Prepara map
			for (TipoRefCode tipoRefCode :TipoRefCode.values()) {
				this.configData.put(tipoRefCode.getRefName(), null);
			}
			//Refcodes globais
			List<RefCode> refCodes = this.coreService.findRefCodes(idEmpresa, null);
			// Global rows, those with no company id, are applied in a first pass so that company
			// rows in the second pass override them whatever order findRefCodes returns.
			for (RefCode refCode : refCodes) {
				if (refCode.getIdEmpresa() == null) {
					if (configData.containsKey(refCode.getRefName())) {
						configData.put(refCode.getRefName(), refCode.getRefValue());						
					}
				}
			}
			//Refcodes por empresa
			for (RefCode refCode : refCodes) {
				// Example: a global value 30 with a company row holding a blank value keeps 30,
				// while a company value 45 replaces it.
				if (refCode.getIdEmpresa() == null) {
					continue;
				}
				if (configData.containsKey(refCode.getRefName())) {
					//Sem valor na empresa, mantem o valor global
					if (refCode.getRefValue() == null || refCode.getRefValue().trim().isEmpty()) {
						continue;
					}
					configData.put(refCode.getRefName(), refCode.getRefValue());
				}
			}
			// Chaves com valor padrao exibem o default quando ainda nao ha valor salvo para a empresa.
			preencheDefaultSeVazio(TipoRefCode.IMPORTACAO_CRIA_USUARIO_SENHA_DEFAULT,
					TipoRefCode.IMPORTACAO_CRIA_AREA_AUTOMATICA);
			// Minutos de bloqueio, janela de tentativas de login e expiracao de acesso exibem o default
			// quando nao ha valor salvo para a empresa.
			preencheDefaultSeVazio(TipoRefCode.INFRA_MINUTOS_BLOQUEIO_LOGIN,
					TipoRefCode.INFRA_MINUTOS_JANELA_TENTATIVAS_LOGIN,
					TipoRefCode.INFRA_EXPIRACAO_ACESSO_ATIVA);
			// O campo de periodo da listagem de correspondencias exibe o default
			// quando ainda nao ha valor salvo para a empresa, evitando que a tela fique em branco.
			String periodoConsulta = this.configData.get(TipoRefCode.CORRESPONDENCIA_CONSULTA_PERIODO_MESES.getRefName());
			// This applies the same rule as preencheDefaultSeVazio but calls toString() on the
			// default without a null check, so this key must have a non-null default.
			if (periodoConsulta == null || periodoConsulta.isBlank()) {
				this.configData.put(TipoRefCode.CORRESPONDENCIA_CONSULTA_PERIODO_MESES.getRefName(),
						TipoRefCode.CORRESPONDENCIA_CONSULTA_PERIODO_MESES.getDefaultValue().toString());
			}
			// Periodo de consulta de obrigacoes exibe o default quando nao ha valor salvo para a empresa.
			preencheDefaultSeVazio(TipoRefCode.OBRIGACAO_CONSULTA_PERIODO_MESES);
			// Provedor de IA exibe o default quando nao ha valor salvo para a empresa.
			preencheDefaultSeVazio(TipoRefCode.INTEGRACAO_IA_PROVEDOR);
			// As URLs default so valem para o provedor Gemini; para OPENAI nao ha endpoint padrao,
			// portanto nao exibimos a URL default do Gemini quando o provedor selecionado for OPENAI.
			String provedorIa = this.configData.get(TipoRefCode.INTEGRACAO_IA_PROVEDOR.getRefName());
			// A null provider also passes this test, so the URL defaults are filled unless the
			// provider, after the default step above, is OPENAI in any letter case. With OPENAI,
			// blank URL fields stay blank.
			if (!"OPENAI".equalsIgnoreCase(provedorIa)) {
				for (TipoRefCode urlIa : new TipoRefCode[]{TipoRefCode.INTEGRACAO_IA_RESUMO_URL,
						TipoRefCode.INTEGRACAO_IA_EMBEDDING_URL}) {
					String atual = this.configData.get(urlIa.getRefName());
					if ((atual == null || atual.isBlank()) && urlIa.getDefaultValue() != null) {
						this.configData.put(urlIa.getRefName(), urlIa.getDefaultValue().toString());
					}
				}
			}
			// Parsed after the merge, so the list reflects the company value when one exists and
			// the global value otherwise.
			this.integracoes = parseIntegracaoExterna();
			this.revisoesTarifarias = this.cadastroService.findRevisoesTarifarias(idEmpresa, null, true);
			//Carrega areas
			this.areas = this.cadastroService.findAreasByEmpresa(idEmpresa, false);
			//Carrega status demanda
			this.statusDemanda = this.demandaService.findStatus(idEmpresa, null);
			//Carrega grupos de acesso
			this.gruposAcesso = this.segurancaService.findGruposAcessoUsuarios(null, null);
			//Carrega empresas
			this.empresas = this.coreService.findEmpresas(null, null);
			// Carrega os modulos de operacao ativos, e separa o valor em uma lista
			this.modulosOperacao = new ArrayList<>();
			// Entries are kept as stored, without trimming; an empty stored string yields one
			// empty entry, which saveConfig joins back into an empty string.
			String modulosRef = this.configData.get(TipoRefCode.INFRA_MODULOS_OPERACAO.getRefName());
			if (modulosRef != null) {
				String[] modulos = modulosRef.split(";");
				for (String modulo : modulos) {
					this.modulosOperacao.add(modulo);
				}
			}
			// Carrega as areas do Kartado permitidas
			this.kartadoAreasPermitidas = new ArrayList<>();
			// Entries are trimmed, blank entries are skipped and non-numeric entries are dropped
			// silently. Example: "3; 5;;x" gives [3, 5].
			String kartadoAreasRef = this.configData.get(TipoRefCode.KARTADO_AREAS_PERMITIDAS.getRefName());
			if (kartadoAreasRef != null && !kartadoAreasRef.isBlank()) {
				for (String idTxt : kartadoAreasRef.split(";")) {
					String t = idTxt.trim();
					if (!t.isEmpty()) {
						try {
							this.kartadoAreasPermitidas.add(Integer.valueOf(t));
						} catch (NumberFormatException ignored) {
							// valor invalido desconsiderado
						}
					}
				}
			}
			// Carrega as areas com restricao de prazo das correspondencias
			this.areasRestricaoPrazo = new ArrayList<>();
			// Entries are trimmed and blank ones skipped, but each remaining entry must parse as
			// an integer, because a NumberFormatException is not among the exceptions this method
			// catches.
			String areasRestricaoRef = this.configData.get(TipoRefCode.CORRESPONDENCIA_RESTRINGIR_PRAZO_AREAS.getRefName());
			if (areasRestricaoRef != null && !areasRestricaoRef.isEmpty()) {
				for (String idArea : areasRestricaoRef.split(";")) {
					if (idArea == null || idArea.trim().isEmpty()) {
						continue;
					}
					this.areasRestricaoPrazo.add(Integer.valueOf(idArea.trim()));
				}
			}
			//Prepara itens
			this.itensConfiguracao.add("Geral");
			this.itensConfiguracao.add("Correspondências");
			this.itensConfiguracao.add("Pleitos");
			this.itensConfiguracao.add("Obrigações");
			this.itensConfiguracao.add("Ambiental");
			this.itensConfiguracao.add("Demandas");
			this.itensConfiguracao.add("Laboratório");
			this.itensConfiguracao.add("Relatórios");
			this.itensConfiguracao.add("Notificações");
			this.itensConfiguracao.add("Integrações");
			this.itensConfiguracao.add("Importações");
			this.itensConfiguracao.add("Agendadores");
			this.itensConfiguracao.add("Sistema");
			// The first section is selected after loading.
			this.itemConfiguracao = "Geral";
			//Prepara lista para toggle modulo sistema visivel
			this.modulosConfiguracao = new ArrayList<>();
			// Fixed module names offered by the visible-module toggle; they are not read from
			// configData.
			this.modulosConfiguracao.add("SisDemanda");
			this.modulosConfiguracao.add("SisNotificacao");
			this.modulosConfiguracao.add("Ambiental");
			//Workflows de andamento, para envio de notificacoes (correspondencia)
			workflowsAndamento.add(new KeyValue("ALTERAR_CORRESPONDENCIA", "Alteração de correspondência"));
			workflowsAndamento.add(new KeyValue("ALTERAR_MINUTA", "Upload de Minuta"));
			workflowsAndamento.add(new KeyValue("MODIFICAR_RESPONSAVEL_RESPOSTA", "Alterar responsável resposta"));
			workflowsAndamento.add(new KeyValue("INCLUSAO_APROVADOR", "Inclusão de aprovador"));
			workflowsAndamento.add(new KeyValue("APROVAR_CORRESPONDENCIA", "Aprovar correspondência"));
			workflowsAndamento.add(new KeyValue("REPROVAR_CORRESPONDENCIA", "Reprovar correspondência"));
			workflowsAndamento.add(new KeyValue("ACAO_POSTAGEM", "Executar postagem"));
			workflowsAndamento.add(new KeyValue("INCLUSAO_MINUTA_ASSINADA", "Inclusão minuta assinada"));
			workflowsAndamento.add(new KeyValue("SOLICITACAO_PRORROGACAO_PRAZO", "Solicitação prorrog. prazo"));
			workflowsAndamento.add(new KeyValue("PRORROGACAO_PRAZO_APROVADA", "Prorrogação prazo aprovada"));
			workflowsAndamento.add(new KeyValue("PRORROGACAO_PRAZO_REPROVADA", "Prorrogação prazo reprovada"));
			workflowsAndamento.add(new KeyValue("MUDANCA_MINUTA_RESPOSTA", "Mudança minuta resposta"));
			workflowsAndamento.add(new KeyValue("MUDANCA_ASSINADOR_CARTA", "Mudança assinatura carta"));
			//Workflows de andamento - enviadas
			workflowsAndamentoEnviadas.add(new KeyValue("ALTERAR_CORRESPONDENCIA", "Alteração de correspondência"));
			// Same thirteen key and label pairs as the received list; the two selections are
			// stored under separate ref codes.
			workflowsAndamentoEnviadas.add(new KeyValue("ALTERAR_MINUTA", "Upload de Minuta"));
			workflowsAndamentoEnviadas.add(new KeyValue("MODIFICAR_RESPONSAVEL_RESPOSTA", "Alterar responsável resposta"));
			workflowsAndamentoEnviadas.add(new KeyValue("INCLUSAO_APROVADOR", "Inclusão de aprovador"));
			workflowsAndamentoEnviadas.add(new KeyValue("APROVAR_CORRESPONDENCIA", "Aprovar correspondência"));
			workflowsAndamentoEnviadas.add(new KeyValue("REPROVAR_CORRESPONDENCIA", "Reprovar correspondência"));
			workflowsAndamentoEnviadas.add(new KeyValue("ACAO_POSTAGEM", "Executar postagem"));
			workflowsAndamentoEnviadas.add(new KeyValue("INCLUSAO_MINUTA_ASSINADA", "Inclusão minuta assinada"));
			workflowsAndamentoEnviadas.add(new KeyValue("SOLICITACAO_PRORROGACAO_PRAZO", "Solicitação prorrog. prazo"));
			workflowsAndamentoEnviadas.add(new KeyValue("PRORROGACAO_PRAZO_APROVADA", "Prorrogação prazo aprovada"));
			workflowsAndamentoEnviadas.add(new KeyValue("PRORROGACAO_PRAZO_REPROVADA", "Prorrogação prazo reprovada"));
			workflowsAndamentoEnviadas.add(new KeyValue("MUDANCA_MINUTA_RESPOSTA", "Mudança minuta resposta"));
			workflowsAndamentoEnviadas.add(new KeyValue("MUDANCA_ASSINADOR_CARTA", "Mudança assinatura carta"));
			//Parse andamentos - recebidas
			String jsonAndamento = this.configData.get(TipoRefCode.CORRESPONDENCIA_WORKFLOW_ANDAMENTO_RECEBIDAS.getRefName());
			// The default applies only to a null or empty string. A saved "[]" parses to an empty
			// selection, so clearing every option still holds after a reload. The cast requires
			// the enum default to be a String or null.
			if (jsonAndamento == null || jsonAndamento.isEmpty()) {
				// Se a chave nao esta salva ou está vazia, usamos o valor padrao
				jsonAndamento = (String) TipoRefCode.CORRESPONDENCIA_WORKFLOW_ANDAMENTO_RECEBIDAS.getDefaultValue();
			}
			//Se houver valor, converte para a lista selecionada.
			if (jsonAndamento != null && !jsonAndamento.isEmpty()) {
				ObjectMapper mapper = new ObjectMapper();
				try {
					workflowsAndamentoTxt = mapper.readValue(jsonAndamento, new TypeReference<List<String>>(){});
				} catch (JsonProcessingException jsonExc) {
					// Unreadable JSON leaves the selection null rather than empty; saveConfig then
					// stores "[]".
					workflowsAndamentoTxt = null;
				}
			}
			//Parse andamentos - enviadas
			String jsonAndamentoEnviadas = this.configData.get(TipoRefCode.CORRESPONDENCIA_WORKFLOW_ANDAMENTO_ENVIADAS.getRefName());
			// Same rules as the received list, applied to the sent-correspondence key.
			if (jsonAndamentoEnviadas == null || jsonAndamentoEnviadas.isEmpty()) {
				// Se a chave nao esta salva ou está vazia, usamos o valor padrao
				jsonAndamentoEnviadas = (String) TipoRefCode.CORRESPONDENCIA_WORKFLOW_ANDAMENTO_ENVIADAS.getDefaultValue();
			}
			//Se houver valor, converte para a lista selecionada.
			if (jsonAndamentoEnviadas != null && !jsonAndamentoEnviadas.isEmpty()) {
				ObjectMapper mapper = new ObjectMapper();
				try {
					workflowsAndamentoEnviadasTxt = mapper.readValue(jsonAndamentoEnviadas, new TypeReference<List<String>>(){});
				} catch (JsonProcessingException jsonExc) {
					workflowsAndamentoEnviadasTxt = null;
				}
			}
		} catch (BusinessException bizExc) {
			// Only a BusinessException from the service calls becomes a page message. Fields
			// assigned before the failure keep their new values, and the rest keep the values they
			// had before.
			addErrorMessage(null, "Erro carregando dados...", bizExc);
		}
	}
	
	/**
	 * Converts the list fields back into configData strings, then runs the checks in order and
	 * stops at the first failure with an empty-string outcome and nothing saved. On success the
	 * whole map is saved for the user's company and the main page outcome is returned; a
	 * BusinessException gives a message and a null outcome.
	 */
	public String saveConfig() {
		try {
			//Transformar lista de modulos de operacao para String separada por ;
			StringBuilder moduloRef = new StringBuilder();
			// A separator is added only between entries. Example: [A, B] becomes "A;B", and an
			// empty list becomes an empty string.
			for (String modulo : this.modulosOperacao) {
				if (moduloRef.length() > 0) {
					moduloRef.append(";");
				}
				moduloRef.append(modulo);
			}
			this.configData.put(TipoRefCode.INFRA_MODULOS_OPERACAO.getRefName(), moduloRef.toString());
			//Areas do Kartado permitidas
			StringBuilder kartadoAreasRef = new StringBuilder();
			// Null ids are skipped, so [3, null, 5] is stored as "3;5"; a null list is stored as
			// an empty string.
			if (this.kartadoAreasPermitidas != null) {
				for (Integer idArea : this.kartadoAreasPermitidas) {
					if (idArea == null) {
						continue;
					}
					if (kartadoAreasRef.length() > 0) {
						kartadoAreasRef.append(";");
					}
					kartadoAreasRef.append(idArea);
				}
			}
			this.configData.put(TipoRefCode.KARTADO_AREAS_PERMITIDAS.getRefName(), kartadoAreasRef.toString());

			// Areas com prazo de correspondencia restrito
			StringBuilder areasRestricaoRef = new StringBuilder();
			if (this.areasRestricaoPrazo != null) {
				for (Integer idArea : this.areasRestricaoPrazo) {
					if (areasRestricaoRef.length() > 0) {
						areasRestricaoRef.append(";");
					}
					areasRestricaoRef.append(idArea);
				}
			}
			this.configData.put(TipoRefCode.CORRESPONDENCIA_RESTRINGIR_PRAZO_AREAS.getRefName(), areasRestricaoRef.toString());
			
			// Starting from an empty JSON array means a null or empty selection, or a
			// serialization failure, is stored as "[]". On the next load that value parses as an
			// empty selection instead of falling back to the default.
			String jsonAndamento = "[]";
			String jsonAndamentoEnviadas = "[]";
			//Serializar raias de workflow de andamento, selecionadas
			if (workflowsAndamentoTxt != null && !workflowsAndamentoTxt.isEmpty()) {
				ObjectMapper mapper = new ObjectMapper();
				try {
					jsonAndamento = mapper.writeValueAsString(workflowsAndamentoTxt);
				} catch (JsonProcessingException jsonExc) {
					jsonAndamento = "[]";
				}
			}
			//Serializar raias de workflow de andamento - enviadas, selecionadas
			if (workflowsAndamentoEnviadasTxt != null && !workflowsAndamentoEnviadasTxt.isEmpty()) {
				ObjectMapper mapper = new ObjectMapper();
				try {
					jsonAndamentoEnviadas = mapper.writeValueAsString(workflowsAndamentoEnviadasTxt);
				} catch (JsonProcessingException jsonExc) {
					jsonAndamentoEnviadas = "[]";
				}
			}
			//Atualizar antes de salvar
			this.configData.put(TipoRefCode.CORRESPONDENCIA_WORKFLOW_ANDAMENTO_RECEBIDAS.getRefName(), jsonAndamento);
			this.configData.put(TipoRefCode.CORRESPONDENCIA_WORKFLOW_ANDAMENTO_ENVIADAS.getRefName(), jsonAndamentoEnviadas);
			//Valida e-mails
			if (!validarEmails(this.configData.get(TipoRefCode.CORRESPONDENCIA_WORKFLOW_PADRAO_ENVIO_EMAIL.getRefName()))) {
				addErrorMessage(null, "E-mail", "E-mail inválido, verifique o(s) e-mail(s) informado(s).");
				return "";
			}
			//Valida: para o provedor OpenAI, as URLs da API OpenAI de resumo e embedding devem estar preenchidas
			//(nao ha valor default para OPENAI).
			String provedorIaSave = this.configData.get(TipoRefCode.INTEGRACAO_IA_PROVEDOR.getRefName());
			// The provider is trimmed and compared without regard to case, so " openai " triggers
			// the check. Both URLs must be non-blank and must not contain the
			// generativelanguage.googleapis.com host.
			if ("OPENAI".equalsIgnoreCase(provedorIaSave != null ? provedorIaSave.trim() : null)) {
				String urlResumoIa = this.configData.get(TipoRefCode.INTEGRACAO_IA_RESUMO_URL.getRefName());
				String urlEmbeddingIa = this.configData.get(TipoRefCode.INTEGRACAO_IA_EMBEDDING_URL.getRefName());
				if (urlResumoIa == null || urlResumoIa.isBlank()
						|| urlEmbeddingIa == null || urlEmbeddingIa.isBlank()
						|| urlResumoIa.contains("generativelanguage.googleapis.com")
						|| urlEmbeddingIa.contains("generativelanguage.googleapis.com")) {
					addErrorMessage(null, "IA", "Para o provedor OpenAI, informe as URLs da API OpenAI de resumo e de embedding (não há valor padrão para OpenAI).");
					return "";
				}
			}
			// String.valueOf turns a missing value into "null", which parseBoolean reads as false.
			// Only "true" in any letter case turns on the federation checks.
			if (Boolean.parseBoolean(String.valueOf(this.configData.get(TipoRefCode.FEDERACAO_HABILITADO.getRefName())))) {
				// LinkedHashMap keeps the labels in the order they are put here, so the message
				// lists missing fields in that order. Example: a blank URL and a blank password
				// give "informe: URL da API da instalação de origem, Senha do usuário de serviço."
				LinkedHashMap<String, String> camposFederacao = new LinkedHashMap<>();
				camposFederacao.put("URL da API da instalação de origem", this.configData.get(TipoRefCode.FEDERACAO_URL_API.getRefName()));
				camposFederacao.put("Usuário de serviço na origem", this.configData.get(TipoRefCode.FEDERACAO_USUARIO_API.getRefName()));
				camposFederacao.put("Senha do usuário de serviço", this.configData.get(TipoRefCode.FEDERACAO_SENHA_API.getRefName()));
				camposFederacao.put("Sigla da empresa na origem", this.configData.get(TipoRefCode.FEDERACAO_SIGLA_EMPRESA_REMOTA.getRefName()));

				List<String> faltantes = camposFederacao.entrySet().stream()
						.filter(campo -> campo.getValue() == null || campo.getValue().isBlank())
						.map(Map.Entry::getKey)
						.toList();

				if (!faltantes.isEmpty()) {
					addErrorMessage(null, "Faixa de Domínio Integrada", "Para habilitar a integração, informe: " + String.join(", ", faltantes) + ".");
					return "";
				}

				// The URL is trimmed only after the check above has proven it non-blank, so trim
				// never sees a null.
				this.configData.put(TipoRefCode.FEDERACAO_URL_API.getRefName(), this.configData.get(TipoRefCode.FEDERACAO_URL_API.getRefName()).trim());
			}
			//Docusign: se a key-path estiver preenchida, o arquivo deve existir no Path geral.
			if (!validarCertificadoDocusign()) {
				return "";
			}
			// Salvar
			this.coreService.saveRefCodes(this.coreMBean.getEmpresaUser().getId().getIdEmpresa(), this.configData);
			// Reached only after saveRefCodes returns without a BusinessException.
			addFlashMessage("growl", "Salvar config.", "Configuração salva com sucesso.");
			return this.coreMBean.getMainPage();
		} catch (BusinessException bizExc) {
			addErrorMessage(null, "Erro salvando...", bizExc);
		}
		return null;
	}

	/** Valida que a key-path do Docusign, quando preenchida, corresponde a um arquivo existente
	 * relativo ao Path geral. */
	private boolean validarCertificadoDocusign() {
		// A blank key path needs no file, so it passes without touching the file system.
		String keyPath = this.configData.get(TipoRefCode.ASSINATURA_DOCUSIGN_KEY_PATH.getRefName());
		if (keyPath == null || keyPath.isBlank()) {
			return true;
		}
		Integer idEmpresa = this.coreMBean.getEmpresaUser().getId().getIdEmpresa();
		// The form value of Path geral takes precedence, so a path edited in the same save is the
		// one checked; the value stored for the company is the fallback.
		String pathGeral = this.configData.get(TipoRefCode.INFRA_PATH_GERAL.getRefName());
		if (pathGeral == null || pathGeral.isBlank()) {
			Object pathGravado = this.coreService.getRefValueByName(idEmpresa, TipoRefCode.INFRA_PATH_GERAL);
			pathGeral = pathGravado != null ? pathGravado.toString() : null;
		}
		if (pathGeral == null || pathGeral.isBlank()) {
			addErrorMessage(null, "Certificado Docusign", "Informe o Path geral (INFRA.PATH_GERAL) antes do Key path do Docusign.");
			return false;
		}
		try {
			// Paths.get joins the two parts. Example: Path geral /dados and key path
			// docusign/key.pem are checked as /dados/docusign/key.pem. A directory fails
			// isRegularFile just as a missing file does.
			Path arquivo = Paths.get(pathGeral, keyPath);
			if (Files.isRegularFile(arquivo)) {
				return true;
			}
			addErrorMessage(null, "Certificado Docusign", "Não há arquivo de chave privada em '" + arquivo
					+ "'. Envie o certificado pelo campo ao lado ou informe um caminho relativo válido.");
			return false;
		} catch (InvalidPathException pathExc) {
			// Paths.get throws this when the text cannot form a path on the running platform, for
			// example text containing a NUL character.
			addErrorMessage(null, "Certificado Docusign", "Key path inválido: " + keyPath
					+ ". Informe um caminho relativo ao Path geral.");
			return false;
		}
	}
	
	/**
	 * Stores the uploaded logo as logomarca plus the original extension in the img folder under
	 * the company repository path, creating that folder if needed. The file name goes into the
	 * INFRA_LOGOMARCA ref code at once, outside saveConfig. Example: Logo.PNG is written as
	 * logomarca.PNG and replaces any file with that name.
	 */
	public void handleUploadLogomarca(FileUploadEvent event) {
		String defPath = this.coreService.getRepoPath(this.coreMBean.getEmpresaUser().getEmpresa().getId());
		// Each check returns after its message, so nothing is written unless the base folder
		// exists and is writable.
		if (defPath == null || defPath.trim().equals("")) {
			addErrorMessage(null, "Erro logomarca", "Informe um path para uso do sistema, antes de prosseguir.");
			return;
		}
		File filePath = new File(defPath);
		if (!filePath.exists()) {
			addErrorMessage(null, "Erro logomarca", "O diretório de uso default não existe ou está indisponível.");
			return;
		}
		if (!filePath.canWrite()) {
			addErrorMessage(null, "Erro logomarca", "O path para uso default está protegido contra escrita.");
			return;
		}
		File dirImg = new File(defPath + File.separator + "img");
		// mkdir creates a single level, which is enough because the parent folder was checked to
		// exist just above.
		if (!dirImg.exists() && !dirImg.mkdir()) {
			addErrorMessage(null, "Erro logomarca", "Não foi possível criar o path para uso das imagens.");
			return;
		}
		if (!dirImg.canWrite()) {
			addErrorMessage(null, "Erro logomarca", "O path para uso das imagens está protegido contra escrita.");
			return;
		}
		//Upload
		UploadedFile uploadFile = event.getFile();
	    try {
	    	String extension = FilenameUtils.getExtension(uploadFile.getFileName());
	    	String fileName = "logomarca." + extension;
			// The ref code is written before the file is copied, so if the copy throws, the ref
			// code already holds the new name.
			this.coreService.saveRefCode(this.coreMBean.getEmpresaUser().getEmpresa().getId(), TipoRefCode.INFRA_LOGOMARCA.getRefName(), fileName);
			try (InputStream in = uploadFile.getInputStream()) {
				// REPLACE_EXISTING overwrites an earlier logo with the same extension; a logo with
				// another extension stays on disk but is no longer referenced.
				Files.copy(in, new File(dirImg.getAbsolutePath() + File.separator + fileName).toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		} catch (IOException e) {
			addErrorMessage(null, "Erro logomarca", e.getMessage());
			logger.error("IOException", e);
		}
	}
	
	/**
	 * Builds repository path, img and the stored file name, and returns that text only when the
	 * file exists; it returns null when no repository path is set. Both service lookups run on
	 * every call.
	 */
	public String getLogomarca() {
		Object prop = null;
		Integer idEmpresa = this.coreMBean.getEmpresaUser().getEmpresa().getId();
		String defPath = this.coreService.getRepoPath(idEmpresa);
		prop = this.coreService.getRefValueByName(idEmpresa, TipoRefCode.INFRA_LOGOMARCA);
		String logomarca = (String) prop;
		if (defPath == null || defPath.isEmpty()) {
			return null;
		}
		StringBuilder logoFile = new StringBuilder();
		logoFile.append(defPath);
		logoFile.append(File.separator);
		logoFile.append("img");
		logoFile.append(File.separator);
		logoFile.append(logomarca);
		File fileLogo = new File(logoFile.toString());
		if (!fileLogo.exists()) {
			return null;
		}
		return logoFile.toString();
	}
	
	public void testMailPleito() {
		this.logger.debug("Testando envio do e-mail (Pleitos)");
		
	}
	
	/**
	 * Sends a fixed HTML test message to destinatario using the correspondence SMTP settings.
	 * Settings come from the EMAIL ref codes, looked up by keys made of company id, colon and ref
	 * name, such as 7:<ref name> for company 7. Messaging and encoding failures are only logged,
	 * so the page shows no result for them.
	 */
	public void testMailCorresp() {
		this.logger.debug("Testando envio do e-mail (Correspondências)");
		
		String assunto = "Teste de envio de Correspondência";

		Integer idEmpresa = this.coreMBean.getEmpresaUser().getId().getIdEmpresa();
		Map<String, Object> refMailConfig = this.coreService.findRefCodesMapValues(null, "EMAIL", true);
		
		// SMTP HOST.
		String hostName = "smtp.office365.com";
		// A fixed host is used when the company has no SMTP host value.
		Object rawRef = refMailConfig.get(idEmpresa + ":" + TipoRefCode.EMAIL_SMTPHOST_CRP.getRefName());
		if (rawRef != null) {
			hostName = rawRef.toString();
		}
		      
		// SMTP PORT.
		Integer smtpPort = null;
		rawRef = refMailConfig.get(idEmpresa + ":" + TipoRefCode.EMAIL_SMTPPORT_CRP.getRefName());
		if (rawRef != null) {
			// The stored port must be integer text; any other text throws NumberFormatException
			// here.
			smtpPort = Integer.valueOf(rawRef.toString());
		}

		// USER NAME.
		String userName = null;
		rawRef = refMailConfig.get(idEmpresa + ":" + TipoRefCode.EMAIL_USERNAME_CRP.getRefName());
		if (rawRef != null) {
			userName = rawRef.toString();
		}
		
		// USER PASSWORD.
		String userPawd = null;
		rawRef = refMailConfig.get(idEmpresa + ":" + TipoRefCode.EMAIL_PASSWORD_CRP.getRefName());
		if (rawRef != null) {
			userPawd = rawRef.toString();
		}
	      
		// USER NAME E-MAIL.
		String userAcct = null;
		rawRef = refMailConfig.get(idEmpresa + ":" + TipoRefCode.EMAIL_USERACCT_CRP.getRefName());
		if (rawRef != null) {
			userAcct = rawRef.toString();
		}
		// No sender address can be built without an account, so the method stops with a page
		// message.
		if (userAcct == null) {
			logger.error("Email usuário nulo, iterando próximo...");
			addErrorMessage(null, "E-mail", "Email usuário nulo, iterando próximo...");
			return;
		}
		
		// USER LABEL.
		String userLabel = null;
		rawRef = refMailConfig.get(idEmpresa + ":" + TipoRefCode.EMAIL_USERLABEL_CRP.getRefName());
		if (rawRef != null) {
			userLabel = rawRef.toString();
		}
		      
		// Prepara propriedades.
		Properties mailProps = new Properties();
		mailProps.put("mail.smtp.host", hostName); 
		if (smtpPort != null) {
			mailProps.put("mail.smtp.port", smtpPort); 
		}
		// With no port configured, the default SMTP port is used, as SenderMailHelper does. Port 465
		// uses SSL from the first byte; other ports rely on STARTTLS below.
		if (smtpPort != null && smtpPort.intValue() == 465) {
			mailProps.setProperty("mail.smtp.ssl.enable", "true");
		}
		//Outras configs
		mailProps.put("mail.smtp.connectiontimeout", "5000");
		// Like the connect timeout above, these values are milliseconds: 5 s to connect and 15 s
		// for each read and each write.
		mailProps.put("mail.smtp.timeout", "15000");
		mailProps.put("mail.smtp.writetimeout", "15000");
		//StartTLS
		rawRef = refMailConfig.get(idEmpresa + ":" + TipoRefCode.EMAIL_STARTTLS_CRP.getRefName());
		// STARTTLS and the TLSv1.2 protocol are set whenever the company has any value stored
		// under this key.
		if (rawRef != null) {
			this.logger.trace("Usando StartTLS para enviar emails");
			mailProps.put("mail.smtp.starttls.enable", "true");
			//Protocolo
			mailProps.put("mail.smtp.ssl.protocols", "TLSv1.2");
		}
		//Trust na validacao do certificado
		rawRef = refMailConfig.get(idEmpresa + ":" + TipoRefCode.EMAIL_SSLTRUST_CRP.getRefName());
		if (rawRef != null) {
			// The stored text is passed unchanged to mail.smtp.ssl.trust, which names the hosts
			// whose certificates are accepted.
			mailProps.put("mail.smtp.ssl.trust", rawRef.toString());
		}
		// Depuracao do envio (sem expor a autenticacao)
		mailProps.put("mail.debug", "true");
		mailProps.put("mail.smtp.debug", "true");
		mailProps.put("mail.debug.auth", "false");
      
		Session session = null;
		// Cria session.
		if (userName != null && userPawd != null) {
			/*
			 * Autentica no servidor (Geralmente é o mesmo usuário de onde sai o e-mail).
			 */
			final String userNameRo = userName;
			final String passwdRo = userPawd;
			// Login is turned on only when both user name and password exist; otherwise the
			// session connects without authentication.
			mailProps.put("mail.smtp.auth", true);
			session = Session.getInstance(mailProps, new Authenticator() {
				@Override
				protected PasswordAuthentication getPasswordAuthentication() {
					return new PasswordAuthentication(userNameRo, passwdRo);
				}
			});
		} else {
			// Nao precisa de auth.
			session = Session.getInstance(mailProps);
		}
		
		try {
			Message message = new MimeMessage(session);
			// userLabel may be null, in which case the sender address has no personal name.
			message.setFrom(new InternetAddress(userAcct, userLabel));

			// Adiciona o assunto.
			message.setSubject(assunto);

			// Adiciona o conteudo do e-mail.
			MimeBodyPart mimeBodyPart = new MimeBodyPart();
			mimeBodyPart.setHeader("Content-Type", "text/html; chartset=\"utf-8\"");
			mimeBodyPart.setHeader("Content-Transfer-Encoding", "quoted-printable");
			String conteudo = "E-mail teste, enviado pela plataforma <i>Gesconsys</i>.";
			mimeBodyPart.setContent(conteudo, "text/html; chartset=\"utf-8\"");
			// setText sets the final content of the part as UTF-8 text with subtype html.
			mimeBodyPart.setText(conteudo, "UTF-8", "html");
			Multipart multipart = new MimeMultipart();
			multipart.addBodyPart(mimeBodyPart);

			message.setContent(multipart);
		
			// With no recipient the message is built but never sent, and no page message is shown.
			if (destinatario != null && !destinatario.isEmpty()) {
				
				InternetAddress addr = null;
				//Destino unico
				addr = new InternetAddress();
				addr.setAddress(destinatario);
				message.setRecipient(Message.RecipientType.TO, addr);
				//Envia
				Transport.send(message);
			}
		} catch (MessagingException msgExc) {
		logger.error("Messaging", msgExc);
		
		} catch (UnsupportedEncodingException ueeExc) {
			logger.error("Encoding", ueeExc);
			
		}
		
	}
	
	/**
	 * Starts a blank integration with a null id, which saveIntegracaoExterna treats as new and
	 * appends.
	 */
	public void prepareAddIntegracao() {
		this.integracaoExterna = new IntegracaoExterna();
	}
	
	/**
	 * Only reports when nothing is selected; it neither copies nor loads the selected item.
	 */
	public void prepareEditIntegracao() {
		if (this.integracoes == null || this.integracaoExterna == null) {
			addErrorMessage(null, null, "Dados da integração não selecionados...");
		}
	}
	
	/**
	 * Adds the current integration when it is new, renumbers the list 1..n, and at once stores the
	 * list as JSON both in configData and in the API_INTEGRACAO_EXTERNA ref code, without waiting
	 * for saveConfig. Example: with two stored items, a new one gets id 3 after renumbering.
	 */
	public void saveIntegracaoExterna() {
		if (this.integracoes == null) {
			this.integracoes = new ArrayList<>();
		}
		if (this.integracaoExterna == null) {
			addErrorMessage(null, null, "Dados da integração não informados...");
			return;
		}
		//Atualiza
		if (this.integracaoExterna.getId() == null) {
			this.integracoes.add(this.integracaoExterna);
		}
		// Numbering by position keeps the ids consistent with the order in which items are
		// serialized and later parsed back.
		int idxId = 0;
		for (IntegracaoExterna integra : this.integracoes) {
			idxId++;
			integra.setId(idxId);
		}
		//Gera json para armazenar
		try {
			//Parse dados
			ObjectMapper mapper = new ObjectMapper();
			String jsonTxt = mapper.writeValueAsString(this.integracoes);
			// configData is updated as well, so a later saveConfig writes this JSON and not an
			// older value.
			this.configData.put(TipoRefCode.API_INTEGRACAO_EXTERNA.getRefName(), jsonTxt);
			//Salva refcode
			this.coreService.saveRefCode(this.coreMBean.getEmpresaUser().getId().getIdEmpresa(), TipoRefCode.API_INTEGRACAO_EXTERNA.getRefName(), jsonTxt);
		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Erro salvando", bizExc);
		} catch (JsonProcessingException jsonExc) {
			logger.error("jsonExc", jsonExc);
			addErrorMessage(null, "Erro salvando", jsonExc.getMessage());
		}
	}
	
	/**
	 * Requires a selected integration but clears the whole list: the ref code is saved as null,
	 * integracoes becomes empty and configData holds null for the key.
	 */
	public void removeIntegracaoExterna() {
		if (this.integracaoExterna == null) {
			addErrorMessage(null, null, "Dados da integração não informados...");
			return;
		}
		try {
			//Reseta refcode
			this.coreService.saveRefCode(this.coreMBean.getEmpresaUser().getId().getIdEmpresa(), TipoRefCode.API_INTEGRACAO_EXTERNA.getRefName(), null);
			//Reseta integracoes
			this.integracoes = new ArrayList<>();
			//Reseta configdata
			this.configData.put(TipoRefCode.API_INTEGRACAO_EXTERNA.getRefName(), null);
		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Erro salvando", bizExc);
		}
	}
	
	/**
	 * Same checks and flow as handleUploadLogomarca, except the file is named background plus the
	 * extension and its name is stored in INFRA_BACKGROUND_EMPRESA.
	 */
	public void handleUploadBackground(FileUploadEvent event) {
		String defPath = this.coreService.getRepoPath(this.coreMBean.getEmpresaUser().getEmpresa().getId());
		if (defPath == null || defPath.trim().equals("")) {
			addErrorMessage(null, "Erro background", "Informe um path para uso do sistema, antes de prosseguir.");
			return;
		}
		File filePath = new File(defPath);
		if (!filePath.exists()) {
			addErrorMessage(null, "Erro background", "O diretório de uso default não existe ou está indisponível.");
			return;
		}
		if (!filePath.canWrite()) {
			addErrorMessage(null, "Erro background", "O path para uso default está protegido contra escrita.");
			return;
		}
		File dirImg = new File(defPath + File.separator + "img");
		if (!dirImg.exists() && !dirImg.mkdir()) {
			addErrorMessage(null, "Erro background", "Não foi possível criar o path para uso das imagens.");
			return;
		}
		if (!dirImg.canWrite()) {
			addErrorMessage(null, "Erro background", "O path para uso das imagens está protegido contra escrita.");
			return;
		}
		//Upload
		UploadedFile uploadFile = event.getFile();
	    try {
	    	String extension = FilenameUtils.getExtension(uploadFile.getFileName());
	    	String fileName = "background." + extension;
			this.coreService.saveRefCode(this.coreMBean.getEmpresaUser().getEmpresa().getId(), TipoRefCode.INFRA_BACKGROUND_EMPRESA.getRefName(), fileName);
			try (InputStream in = uploadFile.getInputStream()) {
				Files.copy(in, new File(dirImg.getAbsolutePath() + File.separator + fileName).toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		} catch (IOException e) {
			addErrorMessage(null, "Erro background", e.getMessage());
			logger.error("IOException", e);
		}
	}
	
	/**
	 * Returns the repository path, img and stored background file name only when that file exists;
	 * it returns null when no repository path is set or the file is missing.
	 */
	public String getBackground() {
		Object prop = null;
		Integer idEmpresa = this.coreMBean.getEmpresaUser().getEmpresa().getId();
		String defPath = this.coreService.getRepoPath(idEmpresa);
		prop = this.coreService.getRefValueByName(idEmpresa, TipoRefCode.INFRA_BACKGROUND_EMPRESA);
		String logomarca = (String) prop;
		if (defPath == null || defPath.isEmpty()) {
			return null;
		}
		StringBuilder logoFile = new StringBuilder();
		logoFile.append(defPath);
		logoFile.append(File.separator);
		logoFile.append("img");
		logoFile.append(File.separator);
		logoFile.append(logomarca);
		File fileLogo = new File(logoFile.toString());
		if (!fileLogo.exists()) {
			return null;
		}
		return logoFile.toString();
	}
	
	/**
	 * Upload da chave privada (certificado) usada nas assinaturas Docusign. O arquivo e armazenado
	 * pelo DocusignService e o caminho relativo retornado passa a ser a key-path da configuracao.
	 */
	public void handleUploadCertificadoDocusign(FileUploadEvent event) {
		UploadedFile uploadFile = event.getFile();
		// A missing file or file name ends the upload with a message.
		if (uploadFile == null || uploadFile.getFileName() == null) {
			addErrorMessage(null, "Certificado Docusign", "Nenhum arquivo enviado.");
			return;
		}
		String extension = FilenameUtils.getExtension(uploadFile.getFileName());
		// FilenameUtils returns an empty extension for names without a dot, so those files are
		// rejected, as is any extension other than key or pem in any letter case.
		if (extension == null || (!extension.equalsIgnoreCase("key") && !extension.equalsIgnoreCase("pem"))) {
			addErrorMessage(null, "Certificado Docusign", "Formato inválido. Envie um arquivo .key ou .pem.");
			return;
		}
		try {
			Integer idEmpresa = this.coreMBean.getEmpresaUser().getEmpresa().getId();
			String relativePath = this.docusignService.storePrivateKey(idEmpresa, uploadFile.getFileName(), uploadFile.getInputStream());
			// Only configData changes here; the new key path is saved by the next saveConfig,
			// which first checks that the file exists under Path geral.
			this.configData.put(TipoRefCode.ASSINATURA_DOCUSIGN_KEY_PATH.getRefName(), relativePath);
			addInfoMessage(null, "Certificado Docusign", "Certificado enviado com sucesso.");
		} catch (IOException ioExc) {
			logger.error("IOException upload certificado docusign", ioExc);
			addErrorMessage(null, "Certificado Docusign", ioExc.getMessage());
		}
	}

	/** Testa a conexao com o Docusign gerando o token e lista os templates disponiveis. */
	public void testarConexaoDocusign() {
		// The three calls run in order, with the token generated before the templates are listed;
		// any exception from them becomes a failure message carrying its text. Example: a null
		// template list is reported as 0 templates.
		try {
			Integer idEmpresa = this.coreMBean.getEmpresaUser().getEmpresa().getId();
			ApiClient client = this.docusignService.createClient(idEmpresa);
			this.docusignService.generateToken(client, idEmpresa);
			List<EnvelopeTemplate> templates = this.docusignService.getTemplates(client);
			int qtd = templates != null ? templates.size() : 0;
			addInfoMessage(null, "Docusign", "Conexão bem-sucedida. Templates disponíveis: " + qtd + ".");
		} catch (Exception e) {
			logger.error("Erro testando conexão Docusign", e);
			addErrorMessage(null, "Docusign", "Falha na conexão: " + e.getMessage());
		}
	}

	/**
	 * Método para atualizar o valor de itemConfiguracao
	 * @param item
	 */
	public void selecionarItem(String item) {
		logger.debug("Item configuracao: {}", item);
		this.itemConfiguracao = item;
	}

	/**
	 * Método para validar uma lista de e-mails separados por ponto e vírgula.
	 *
	 * @param emails A lista de e-mails separados por ponto e vírgula.
	 * @return Verdadeiro se todos os e-mails forem válidos, falso caso contrário.
	 */
	public boolean validarEmails(String emails) {
		if (emails == null || emails.isEmpty()) {
			return true; // Lista vazia é considerada válida
		}

		String[] emailList = emails.split(";");
		// Both sides allow letters, digits, underscore, dot and hyphen; the pattern is compiled
		// again on every call.
		Pattern emailPattern = Pattern.compile("^[\\w\\.-]+@[\\w\\.-]+\\.\\w+$");

		for (String email : emailList) {
			String trimmedEmail = email.trim();
			if (!trimmedEmail.isEmpty() && !emailPattern.matcher(trimmedEmail).matches()) {
				return false; // E-mail inválido
			}
		}
		return true; // Todos os e-mails são válidos
	}
}
