package br.com.galmetec.gesconsys.actions.correspondencia;

import br.com.galmetec.gesconsys.actions.core.BaseMBean;
import br.com.galmetec.gesconsys.actions.core.CoreMBean;
import br.com.galmetec.gesconsys.actions.kartado.KartadoIntegravel;
import br.com.galmetec.gesconsys.beans.core.BloqueioModulo;
import br.com.galmetec.gesconsys.beans.core.KeyValue;
import br.com.galmetec.gesconsys.beans.core.RefCode;
import br.com.galmetec.gesconsys.beans.core.TipoRefCode;
import br.com.galmetec.gesconsys.beans.correspondencia.Correspondencia;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaAnexo;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaResponsavel;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaResumoIA;
import br.com.galmetec.gesconsys.beans.correspondencia.ModeloMinuta;
import br.com.galmetec.gesconsys.beans.correspondencia.ModeloNumeracao;
import br.com.galmetec.gesconsys.beans.correspondencia.TipoAnexoCorrespondencia;
import br.com.galmetec.gesconsys.beans.geral.Empresa;
import br.com.galmetec.gesconsys.beans.obrigacao.ObrigacaoLancamento;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioArea;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioEmpresa;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioPerfil;
import br.com.galmetec.gesconsys.beans.shared.TipoDocumento;
import br.com.galmetec.gesconsys.business.CoreService;
import br.com.galmetec.gesconsys.business.services.CorrespondenciaIAService;
import br.com.galmetec.gesconsys.business.services.CorrespondenciaService;
import br.com.galmetec.gesconsys.business.services.ObrigacaoService;
import br.com.galmetec.gesconsys.business.services.SegurancaService;
import br.com.galmetec.gesconsys.exceptions.BusinessException;
import jakarta.faces.context.ExternalContext;
import jakarta.faces.view.ViewScoped;
import jakarta.servlet.http.HttpServletRequest;
import java.io.IOException;
import java.io.Serializable;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * View-scoped bean behind the correspondence edit screen. It loads company settings, the user's
 * permissions and the edit lock for one correspondence, and sorts its attachments into the slots
 * the page shows.
 */
@Component(value = "correspondenciaMBean")
@ViewScoped
public class CorrespondenciaMBean extends BaseMBean implements Serializable, KartadoIntegravel {

	private Logger logger = LoggerFactory.getLogger(CorrespondenciaMBean.class);

	@Autowired
	private CoreService coreService;
	@Autowired
	private CorrespondenciaService correspondenciaService;
	@Autowired
	private CorrespondenciaIAService correspondenciaIAService;
	@Autowired
	private SegurancaService segurancaService;
	@Autowired
	private ObrigacaoService obrigacaoService;

	@Autowired
	private CoreMBean coreMBean;

	private Correspondencia correspondencia;
	private List<CorrespondenciaAnexo> anexos;
	private List<CorrespondenciaAnexo> anexosResposta;
	private CorrespondenciaAnexo anexoOficio;
	private CorrespondenciaResumoIA resumoIaOficio;
	private CorrespondenciaAnexo anexoDocto;
	private CorrespondenciaAnexo anexoResposta;
	private CorrespondenciaAnexo anexoRespostaAssinada;
	private CorrespondenciaAnexo anexoProtocoloEntrada;
	private List<CorrespondenciaAnexo> anexoCartaProtocolo;
	private CorrespondenciaAnexo anexoEnvioProtocolo;
	private CorrespondenciaAnexo anexoEncerramento;
	private List<CorrespondenciaResponsavel> responsaveis;
	private Integer idCorrespondencia;
	private Integer idEmpresa;
	private List<Empresa> empresas;
	private Empresa empresaCarta;
	private Boolean usuarioExterno;
	private Boolean perfilAdministrador = false;
	private List<String> categorias;
	private String actualFocus;
	private Boolean locked;

	private List<ModeloMinuta> modelos;

	private String tipoClasseCorresp;
	private CorrespondenciaAnexo anexoAssinatura;
	private String fluxoAprovacao;
	private Boolean usuariosCopia;
	private Boolean prazoExterno;
	private Integer prazoPadrao;
	private Boolean permiteAprovarParalelo;
	private Boolean assinaturaDigital;
	private Boolean retiraPrazos;
	private Boolean calculaDataFinal;
	private Boolean fluxoFaixaDominio;
	private Boolean permiteEncerrar;
	private Boolean permiteProtocolar;
	private Boolean permiteAprovarProrrogacaoGeral;
	private Boolean permiteAprovarProrrogacaoPoderConcedente;
	private Boolean prorrogacaoSemMinuta;
	private Boolean permiteGerarNroMinuta;
	private Boolean permiteGerarNroMinutaPoderConcedente;
	private String tipoProtocoloInterno;
	private List<KeyValue> tiposProtocolo;
	private List<UsuarioArea> usuariosAreaResposta;
	private List<ObrigacaoLancamento> lancamentos;
	private Map<String, String> cacheDoctos;
	/**
	 * Keys are every TipoRefCode name. A name the company has not configured keeps a null value
	 * rather than being absent.
	 */
	private Map<String, String> configData = new HashMap<>();
	private LocalDate dataFinalProtocoloOnInit;
	private String labelAnexarProtocolo = "Realize a inclusão do anexo de confirmação de recebimento:";

	/**
	 * Order matters. The company is validated before any of its settings are read. refreshView
	 * must run before the class-based permissions, because those need tipoClasseCorresp. The edit
	 * lock is taken only once the correspondence exists.
	 */
	public void initEdit() {
		logger.debug("initEdit...");
		try {
			// With no company in the request, the user's current company is used.
			if (idEmpresa == null) {
				idEmpresa = coreMBean.getEmpresaUser().getEmpresa().getId();
			}
			if (idCorrespondencia == null) {
				this.redirect(coreMBean.getMainPage());
				addFlashErrorMessage(null, "Parâmetros", "ID da correspondência não informado.");
				return;
			}

			Boolean validaEmpresa = false;
			// The requested company must be one of the user's own companies. Otherwise the user is
			// sent to the main page.
			for (UsuarioEmpresa userEmp : coreMBean.getEmpresasUser()) {
				if (userEmp.getEmpresa().getId().equals(idEmpresa)) {
					validaEmpresa = true;
					break;
				}
			}

			if (!validaEmpresa) {
				this.redirect(coreMBean.getMainPage());
				addFlashErrorMessage(null, "Empresa", "Erro de informações na empresa.");
				return;
			}

			// The map is prefilled so that the loop below copies only names known to TipoRefCode.
			// Other ref codes returned for the company are ignored.
			for (TipoRefCode tipoRefCode : TipoRefCode.values()) {
				configData.put(tipoRefCode.getRefName(), null);
			}

			List<RefCode> refCodes = coreService.findRefCodes(idEmpresa, null);

			for (RefCode refCode : refCodes) {
				if (configData.containsKey(refCode.getRefName())) {
					configData.put(refCode.getRefName(), refCode.getRefValue());
				}
			}

			this.modelos = new ArrayList<>();
			this.cacheDoctos = new HashMap<>();

			this.empresas = coreService.findEmpresas(null, null);
			this.empresaCarta = coreService.getEmpresaById(idEmpresa);
			this.fluxoAprovacao = coreService.getRefValueByName(idEmpresa, TipoRefCode.CORRESPONDENCIA_FLUXO_APROVACAO).toString();
			this.usuariosCopia = (Boolean) coreService.getRefValueByName(idEmpresa, TipoRefCode.CORRESPONDENCIA_USUARIOS_COPIA);
			this.prazoExterno = (Boolean) coreService.getRefValueByName(idEmpresa, TipoRefCode.CORRESPONDENCIA_PRAZO_EXTERNO);
			this.retiraPrazos = (Boolean) coreService.getGlobalRefValueByName(TipoRefCode.CORRESPONDENCIA_RETIRAR_PRAZOS);
			this.calculaDataFinal = (Boolean) coreService.getRefValueByName(idEmpresa, TipoRefCode.CORRESPONDENCIA_CALCULAR_DATA_FINAL);
			this.fluxoFaixaDominio = (Boolean) coreService.getRefValueByName(idEmpresa, TipoRefCode.CORRESPONDENCIA_FLUXO_FAIXA_DOMINIO);
			this.prorrogacaoSemMinuta = (Boolean) coreService.getRefValueByName(idEmpresa, TipoRefCode.CORRESPONDENCIA_PRORROGACAO_SEM_MINUTA);
			this.permiteAprovarParalelo = (Boolean) coreService.getRefValueByName(idEmpresa, TipoRefCode.CORRESPONDENCIA_PERMITE_APROVACAO_PARALELA);
			this.assinaturaDigital = (Boolean) coreService.getRefValueByName(idEmpresa, TipoRefCode.ASSINATURA_DIGITAL_ATIVA);
			this.prazoPadrao = (Integer) coreService.getRefValueByName(idEmpresa, TipoRefCode.CORRESPONDENCIA_PRAZO_PADRAO);

			this.tiposProtocolo = new ArrayList<>();
			// Format is "id=text" pairs separated by ';'. For example, "1=e-mail;2=Correios" gives
			// two entries. A pair that does not split into exactly two parts on '=' is dropped.
			String tiposRef = (String) coreService.getRefValueByName(idEmpresa, TipoRefCode.CORRESPONDENCIA_TIPOS_PROTOCOLO);
			if (tiposRef != null) {
				String[] idsValues = tiposRef.split(";");
				for (String idValue : idsValues) {
					String[] idTxt = idValue.split("=");
					if (idTxt.length == 2) {
						KeyValue keyVal = new KeyValue(idTxt[0], idTxt[1]);
						this.tiposProtocolo.add(keyVal);
					}
				}
			} else {
				this.tiposProtocolo.add(new KeyValue("1", "e-mail"));
				this.tiposProtocolo.add(new KeyValue("2", "Correios"));
				this.tiposProtocolo.add(new KeyValue("3", "SEI [ANTT]"));
			}
			this.tipoProtocoloInterno = (String) coreService.getRefValueByName(idEmpresa, TipoRefCode.CORRESPONDENCIA_PROTOCOLO_INTERNO);
			// These global checks are replaced by the class-specific checks once the
			// correspondence class is known. They stand only if setup stops earlier.
			this.permiteEncerrar = coreMBean.hasPermissaoAcesso("ENCERRAR_CORRESPONDENCIA");
			this.permiteProtocolar = coreMBean.hasPermissaoAcesso("PROTOCOLAR_CORRESPONDENCIA");
			this.permiteAprovarProrrogacaoPoderConcedente = coreMBean.hasPermissaoAcesso("APROVAR_EXTENSAO_PRAZOS_PODER_CONC");
			this.permiteAprovarProrrogacaoGeral = coreMBean.hasPermissaoAcesso("APROVAR_SOLICITACAO_EXTENSAO_PRAZOS");
			this.permiteGerarNroMinuta = coreMBean.hasPermissaoAcesso("GERAR_NUMERO_MINUTA");
			this.permiteGerarNroMinutaPoderConcedente = coreMBean.hasPermissaoAcesso("GERAR_NUMERO_MINUTA_PODER_CONC");

			UsuarioPerfil perfil = segurancaService.getExtensaoPerfilByUsuario(coreMBean.getUsuario().getId());
			this.perfilAdministrador = perfil.getAdministradorBoolean();
			this.usuarioExterno = coreMBean.getUsuario().isExterno();
			this.categorias = new ArrayList<>();
			this.locked = false;

			if (!coreMBean.getPermissoesAcesso().containsKey("Alterar correspondência")
					&& !coreMBean.getPermissoesAcesso().containsKey("Visualizar correspondência")) {
				addFlashErrorMessage(null, "Permissão", String
						.format("Não há permissão para acessar o módulo ('Correspondência')."));
				try {
					ExternalContext ectx = getFacesCtx().getExternalContext();
					HttpServletRequest req = (HttpServletRequest) ectx.getRequest();
					// The context path is prefixed here because ExternalContext.redirect takes a
					// full path.
					ectx.redirect(req.getContextPath() + coreMBean.getMainPage());
				} catch (IOException ioExc) {
					logger.error("IOExc", ioExc);
					addErrorMessage(null, "Erro acessando", ioExc.getMessage());
				}
				return;
			}

			if (!refreshView()) {
				return;
			} // Leitura/preenchimento dos dados

			if (correspondencia == null) {
				addFlashErrorMessage("msgs", "Informação", "Não foi encontrada a Correspondência relacionada com este ID.");
				this.redirect("/pages/error.faces");
				return;
			}

			coreMBean.registrarRecente(idCorrespondencia, idEmpresa);

			// Class "NFO" never uses digital signature, whatever the company setting says.
			if (assinaturaDigital != null && assinaturaDigital && this.tipoClasseCorresp != null && this.tipoClasseCorresp.equals("NFO")) {
				assinaturaDigital = false;
			}

			this.permiteEncerrar = coreMBean.hasPermissaoAcessoClasse("ENCERRAR_CORRESPONDENCIA", this.tipoClasseCorresp);
			this.permiteProtocolar = coreMBean.hasPermissaoAcessoClasse("PROTOCOLAR_CORRESPONDENCIA", this.tipoClasseCorresp);
			this.permiteAprovarProrrogacaoPoderConcedente = coreMBean.hasPermissaoAcessoClasse("APROVAR_EXTENSAO_PRAZOS_PODER_CONC", this.tipoClasseCorresp);
			this.permiteGerarNroMinuta = coreMBean.hasPermissaoAcessoClasse("GERAR_NUMERO_MINUTA", this.tipoClasseCorresp);
			this.permiteGerarNroMinutaPoderConcedente = coreMBean.hasPermissaoAcessoClasse("GERAR_NUMERO_MINUTA_PODER_CONC", this.tipoClasseCorresp);
			this.permiteAprovarProrrogacaoGeral = coreMBean.hasPermissaoAcessoClasse("APROVAR_SOLICITACAO_EXTENSAO_PRAZOS", this.tipoClasseCorresp);
			// Without the class permission, approval falls back in order: the area responsible,
			// then the answering user. Only when no answering user is set does it fall back to any
			// member of the answering area. usuariosAreaResposta must be non-null whenever an
			// answering area is set.
			if (!this.permiteAprovarProrrogacaoGeral) {
				if (correspondencia.getIdResponsavelArea() != null) {
					this.permiteAprovarProrrogacaoGeral = correspondencia.getIdResponsavelArea()
							.equals(coreMBean.getUsuario().getId());
				}
				if (!this.permiteAprovarProrrogacaoGeral) {
					if (correspondencia.getIdUsuarioResposta() != null) {
						this.permiteAprovarProrrogacaoGeral = correspondencia.getIdUsuarioResposta()
								.equals(coreMBean.getUsuario().getId());
					} else if (correspondencia.getIdAreaResposta() != null) {
						for (UsuarioArea usrArea : this.usuariosAreaResposta) {
							if (usrArea.getId().getIdUsuario().equals(coreMBean.getUsuario().getId())) {
								this.permiteAprovarProrrogacaoGeral = true;
								break;
							}
						}
					}
				}
			}
			fillIntegracoes();
			fillKartadoAccess();

			// No lock yet: this session takes it. A lock held by another session opens the view
			// read-only (locked) with a warning. A lock already held by this session, or a missing
			// current session, leaves locked false.
			BloqueioModulo bloqueio = coreService.getBloqueioById(idEmpresa, idCorrespondencia);
			if (bloqueio == null) {
				bloqueio = new BloqueioModulo();
				bloqueio.getId().setIdEmpresa(idEmpresa);
				bloqueio.getId().setIdChave(idCorrespondencia);
				bloqueio.setIdUsuario(coreMBean.getUsuario().getId());
				// Taking a new lock needs a current session.
				bloqueio.setSessao(coreMBean.getSessao().getSessionId());
				bloqueio.setDatHorSincronizado(LocalDateTime.now());
				bloqueio.setIdModulo(40); // Modulo correspondência
				coreService.saveBloqueio(bloqueio, coreMBean.getUsuario().getLogin());
			} else if (coreMBean.getSessao() != null && !bloqueio.getSessao().equals(coreMBean.getSessao().getSessionId())) {
				locked = true;
				DateTimeFormatter dataFmt = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm");
				addWarningMessage(null, "Erro acessando", String.format(
						"Correspondência em utilização, usuário '%s'. Referência remota: '%s'",
						bloqueio.getUsuario().getNome(), bloqueio.getDatHorSincronizado().format(dataFmt)));
			}

			actualFocus = ":correspEditForm:assunto";
			TipoDocumento tipoCorresp = this.correspondencia.getTipoCorrespondencia();
			// Class "COE" or an unknown class starts on the subject field. Any other class starts
			// on the document number.
			if (tipoCorresp != null && tipoCorresp.getClasse() != null && !tipoCorresp.getClasse().equals("COE")) {
				this.actualFocus = ":correspEditForm:nroDocumento";
			}

			// The change timestamp is set at load, before the user edits anything.
			this.correspondencia.setDatHorAlteracao(LocalDateTime.now());

			lancamentos = obrigacaoService.findLancamentosByCorrespondencia(
					correspondencia.getId().getIdEmpresa(),
					correspondencia.getId().getIdCorrespondencia());
			
			this.createColumnsConfigCorresp();
	        this.createConfigInterface();
	        List<ModeloNumeracao> modelos = this.correspondenciaService.findModelosNumeracao(this.coreMBean.getEmpresaUser().getEmpresa().getId(), this.correspondencia.getIdArea(), this.correspondencia.getIdEntidade());
	        this.setModelosNumeracao(modelos);
	        
	        String configLabelAnexarProtocolo = this.getFieldLabel("ANEXAR_PROTOCOLO");
	        // The default label stays when the configured label is null or equals
	        // "CHART_ENCERRADOS".
	        if (configLabelAnexarProtocolo!=null&&!configLabelAnexarProtocolo.equals("CHART_ENCERRADOS")) {
	        	labelAnexarProtocolo = configLabelAnexarProtocolo; 
	        }
	        
	        // The loaded date is kept before handleSelectDataFinalProtocolo runs.
	        dataFinalProtocoloOnInit = this.correspondencia.getDatFinalProtocolo();
	        this.handleSelectDataFinalProtocolo();
	        
		}  catch (BusinessException ejbExc) {
			logger.error("BizExc", ejbExc);
			addErrorMessage(null, "Erro buscando", ejbExc);
		}
	}

	/**
	 * Splits the attachment list into the per-type fields. For single-slot types the last
	 * attachment of that type wins, except the reply letter, where the first one wins. A null list
	 * returns at once and leaves every field as it was.
	 */
	private void initAnexos() {
		if (anexos == null) {
			return;
		}
		// Cleared so that values from a previous call do not survive a reload.
		anexoOficio = null;
		anexoDocto = null;
		anexoCartaProtocolo = null;
		anexoAssinatura = null;
		anexoRespostaAssinada = null;
		anexoProtocoloEntrada = null;
		anexoEnvioProtocolo = null;
		anexoEncerramento = null;
		anexoResposta = null;
		anexosResposta = null;

		for (CorrespondenciaAnexo anexo : anexos) {
			// Attachments without a type are treated as generic attachments. The type is written
			// onto the attachment object itself.
			if (anexo.getTipoAnexo() == null) {
				logger.debug("TipoAnexo==null, Emp={}, ID={}", idEmpresa, idCorrespondencia);
				anexo.setTipoAnexo(TipoAnexoCorrespondencia.TIPO_ANEXO.getCode());
			}

			if (anexo.getTipoAnexo().equals(TipoAnexoCorrespondencia.TIPO_OFICIO.getCode())) {
				anexoOficio = anexo;
			} else if (anexo.getTipoAnexo().equals(TipoAnexoCorrespondencia.TIPO_DOCUMENTO.getCode())) {
				anexoDocto = anexo;
			} else if (anexo.getTipoAnexo().equals(TipoAnexoCorrespondencia.TIPO_CARTA_RESPOSTA.getCode())) {
				if (anexoResposta == null) {
					anexoResposta = anexo;
				}
			} else if (anexo.getTipoAnexo().equals(TipoAnexoCorrespondencia.TIPO_CARTA_RESPOSTA_RESPONSAVEL.getCode())) {
				if (anexosResposta == null) {
					anexosResposta = new ArrayList<>();
				}
				anexosResposta.add(anexo);
			} else if (anexo.getTipoAnexo().equals(TipoAnexoCorrespondencia.TIPO_CARTA_RESPOSTA_DESATIVADA.getCode())) {
				if (anexosResposta == null) {
					anexosResposta = new ArrayList<>();
				}
				anexosResposta.add(anexo);
			} else if (anexo.getTipoAnexo().equals(TipoAnexoCorrespondencia.TIPO_ASSINATURA_DIGITAL.getCode())) {
				anexoAssinatura = anexo;
			} else if (anexo.getTipoAnexo().equals(TipoAnexoCorrespondencia.TIPO_CARTA_PROTOCOLO.getCode())) {
				if (anexoCartaProtocolo == null) {
					anexoCartaProtocolo = new ArrayList<>();
				}
				anexoCartaProtocolo.add(anexo);
			} else if (anexo.getTipoAnexo().equals(TipoAnexoCorrespondencia.TIPO_CARTA_ASSINADA.getCode())) {
				anexoRespostaAssinada = anexo;
			} else if (anexo.getTipoAnexo().equals(TipoAnexoCorrespondencia.TIPO_PROTOCOLO_ENTRADA.getCode())) {
				anexoProtocoloEntrada = anexo;
			} else if (anexo.getTipoAnexo().equals(TipoAnexoCorrespondencia.TIPO_ENVIO_PROTOCOLO.getCode())) {
				anexoEnvioProtocolo = anexo;
			} else if (anexo.getTipoAnexo().equals(TipoAnexoCorrespondencia.TIPO_ENCERRAMENTO.getCode())) {
				anexoEncerramento = anexo;
			} else {
				// Generic and unrecognised types go to the first responsável whose id matches the
				// attachment's. An attachment without a responsável id is not linked to anyone.
				if (this.responsaveis != null) {
					for (CorrespondenciaResponsavel resp : this.responsaveis) {
						if (anexo.getIdResponsavel() != null && anexo.getIdResponsavel().equals(resp.getIdResponsavel())) {
							resp.setSeqAnexo(anexo.getId().getSequencia());
							resp.setAnexo(anexo);
							break;
						}
					}
				}
			}
		}
		
		this.resumoIaOficio = null;
		// The AI summary is fetched only when an ofício attachment exists. Otherwise it stays
		// null.
		if (this.anexoOficio!=null && this.correspondencia!=null && this.correspondencia.getId()!=null) {
			this.resumoIaOficio = this.correspondenciaIAService.getResumo(this.correspondencia.getId().getIdEmpresa(), this.correspondencia.getId().getIdCorrespondencia());			
		}
		
		// After this point anexosResposta is never null, even with no reply attachments.
		if (anexosResposta == null) {
			anexosResposta = new ArrayList<>();
		}
		// The main reply letter joins the per-responsável and deactivated replies in one list.
		if (anexoResposta != null) {
			anexosResposta.add(anexoResposta);
		}
		// Newest first. Every entry needs a non-null datHorCadastro for this comparator.
		anexosResposta.sort(Comparator
				.comparing(CorrespondenciaAnexo::getDatHorCadastro)
				.reversed());
	}

}
