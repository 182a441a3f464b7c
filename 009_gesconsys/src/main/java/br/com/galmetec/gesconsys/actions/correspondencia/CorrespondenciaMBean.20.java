package br.com.galmetec.gesconsys.actions.correspondencia;

import br.com.galmetec.gesconsys.actions.core.BaseMBean;
import br.com.galmetec.gesconsys.actions.core.CoreMBean;
import br.com.galmetec.gesconsys.actions.kartado.KartadoIntegravel;
import br.com.galmetec.gesconsys.beans.core.ConfiguracaoInterfaceVO;
import br.com.galmetec.gesconsys.beans.core.DicionarioPropertyVO;
import br.com.galmetec.gesconsys.beans.core.KeyValue;
import br.com.galmetec.gesconsys.beans.core.TipoModulo;
import br.com.galmetec.gesconsys.beans.correspondencia.Correspondencia;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaAnexo;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaApiIntegracao;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaDestinatario;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaProrrogacao;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaRevisao;
import br.com.galmetec.gesconsys.beans.correspondencia.TipoAnexoCorrespondencia;
import br.com.galmetec.gesconsys.beans.geral.Calendario;
import br.com.galmetec.gesconsys.beans.geral.EmpresaArea;
import br.com.galmetec.gesconsys.beans.notificacoes.NotificacaoSubClasse;
import br.com.galmetec.gesconsys.beans.seguranca.Usuario;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioArea;
import br.com.galmetec.gesconsys.business.CoreService;
import br.com.galmetec.gesconsys.business.services.CadastroService;
import br.com.galmetec.gesconsys.business.services.CorrespondenciaService;
import br.com.galmetec.gesconsys.business.services.NotificacaoService;
import br.com.galmetec.gesconsys.business.services.SegurancaService;
import br.com.galmetec.gesconsys.exceptions.BusinessException;
import jakarta.faces.view.ViewScoped;
import java.io.Serializable;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("correspondenciaMBean")
@ViewScoped
public class CorrespondenciaMBean extends BaseMBean implements Serializable, KartadoIntegravel {

	private Logger logger = LoggerFactory
			.getLogger(CorrespondenciaMBean.class);

	@Autowired
	private CoreService coreService;
	@Autowired
	private CadastroService cadastroService;
	@Autowired
    private CorrespondenciaService correspondenciaService;
	@Autowired
    private NotificacaoService notificacaoService;
	@Autowired
	private SegurancaService segurancaService;

	@Autowired
	private CoreMBean coreMBean;

	private Correspondencia correspondencia;
	private CorrespondenciaProrrogacao prorrogacao;

	private List<CorrespondenciaAnexo> anexos;
	private CorrespondenciaAnexo anexoItem;
	private Integer idCorrespondencia;
	private Integer idEmpresa;
	private List<Usuario> usuarios;
	private Map<Integer, List<Usuario>> responsaveisAreaCache;
	private String filtroUsuarios;
	private CorrespondenciaDestinatario destinatario;
	private String classe;
	private String actualFocus;

	private List<Usuario> responsaveisSelecionados;
	private List<Integer> areasSelecionadas;
	private List<EmpresaArea> areasResponsaveis;
	private String tipoClasseCorresp;
	
	private List<CorrespondenciaDestinatario> responsaveisInfo;
	private List<CorrespondenciaApiIntegracao> integracoesExternas;

	private List<DicionarioPropertyVO> preferencias;
	@SuppressWarnings("unused")
    private DicionarioPropertyVO[] selPrefs;
	private List<NotificacaoSubClasse> notificacoesSubclasse;
	private CorrespondenciaRevisao revisao;
	private List<CorrespondenciaRevisao> revisoes;
	private Boolean finalSemana;
	private Boolean feriadoDataFinal;
	private String descricaoFeriadoDataFinal;
	
	private Map<String, ConfiguracaoInterfaceVO> configTelaMap;
	
	public void prepareResponsavelInfo() {		
		logger.debug("Prepare addResponsavel...");
		this.destinatario = new CorrespondenciaDestinatario();
		this.destinatario.getId().setIdEmpresa( this.correspondencia.getId().getIdEmpresa() );
		this.destinatario.getId().setIdCorrespondencia( this.correspondencia.getId().getIdCorrespondencia() );
		
		this.filtroUsuarios = null;
		this.areasSelecionadas.clear();
		this.responsaveisSelecionados.clear();
		this.usuarios = new ArrayList<>();
		// *** Carregando dados ***
		try {
			List<UsuarioArea> areasResponsaveisCache = new ArrayList<UsuarioArea>();
			this.areasResponsaveis = new ArrayList<EmpresaArea>();
			areasResponsaveisCache = this.segurancaService.findUsuariosAreaByEmpresa( this.correspondencia.getId().getIdEmpresa(), null, null, false );
			for (UsuarioArea area : areasResponsaveisCache) {
				if ( !this.areasResponsaveis.contains( area.getArea() ) ) {
					this.areasResponsaveis.add( area.getArea() );
				}
			}
			this.areasResponsaveis.sort(
			    new Comparator<EmpresaArea>() {
			        public int compare(EmpresaArea o1, EmpresaArea o2) {
			            if (o1 == null || o2 == null) {
			                return 0;
			            } else {
			                if (o1.getSigla() == null || o2.getSigla() == null) {
			                    return 0;
			                } else {
			                    return o1.getSigla().compareTo(o2.getSigla());
			                }
			            }
			        }
			    }         
			);
			this.responsaveisAreaCache = cadastroService.findResponsaveisArea(this.correspondencia.getId().getIdEmpresa());
		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Carregando responsáveis", bizExc);
		}
	}
	
	public void addResponsavelInfo() {
		if (this.responsaveisSelecionados == null) {
			return;
		}
		logger.debug("Adicionando usuário...");
		try {
			for (Usuario usu : this.responsaveisSelecionados) {
				this.destinatario = new CorrespondenciaDestinatario();
				this.destinatario.setIdUsuario( usu.getId() );
				this.destinatario.setUsuario( usu );
				this.destinatario.setIdUsuarioIns( coreMBean.getUsuario().getId() );
				this.destinatario.getId().setIdCorrespondencia( this.correspondencia.getId().getIdCorrespondencia() );
				this.destinatario.getId().setIdEmpresa( this.correspondencia.getId().getIdEmpresa() );
				this.destinatario.setTipo( 3 );
				this.destinatario = this.correspondenciaService.saveDestinatario( this.destinatario, coreMBean.getUsuario().getId() );
				this.responsaveisInfo.add( this.destinatario );
			}
			this.usuarios.clear();
			this.responsaveisSelecionados.clear();
			this.areasSelecionadas.clear();
			initResponsaveis();
		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Erro salvando responsáveis.", bizExc);
		}
	}
	
	public void confirmaLeitura() {
		logger.debug("Confirmando leitura da correspondência...");
		if (this.destinatario == null) {
			return;
		}
		this.correspondenciaService.confirmaLeitura(this.destinatario.getId().getIdEmpresa(), this.destinatario.getId().getIdCorrespondencia(), this.destinatario.getId().getSequencia() );
	}
	
	public Boolean isUsuarioLeitura(CorrespondenciaDestinatario usuario) {
		Boolean leitura = false;
		if (coreMBean.getUsuario().getId().equals( usuario.getIdUsuario() )) { 
			leitura = true;
		}
		return leitura;
	}


	public void removeResponsavelInfo() {
		if (this.destinatario == null) {
			addErrorMessage(null, "Usuário", "Selecione um usuário para remover.");
			return;
		}
		try {
			this.correspondenciaService.removeDestinatario( this.destinatario.getId().getIdEmpresa(), this.destinatario.getId().getIdCorrespondencia(), this.destinatario.getId().getSequencia() );
			this.initResponsaveis();
		} catch (BusinessException bizExc) {
			addErrorMessage(null, "Erro removendo usuário.", bizExc);
			logger.error("bizExc", bizExc);
		}		
	}
	
	public void prepareAddLinkExterno() {
		logger.debug( "Iniciando prepareAddLinkExterno...");
		if ( !this.hasAuthorization(this.coreMBean, "Incluir Anexo correspondência", this.tipoClasseCorresp, true) ) {
			return;
		}
		if ( this.recusaInclusaoAnexoEncerrada( TipoAnexoCorrespondencia.TIPO_ANEXO.getCode() ) ) {
			return;
		}
		if ( this.recusaInclusaoAnexoEmEdicao( TipoAnexoCorrespondencia.TIPO_ANEXO.getCode() ) ) {
			return;
		}
		this.anexoItem = new CorrespondenciaAnexo();
		this.anexoItem.getId().setIdEmpresa( this.correspondencia.getId().getIdEmpresa() );
		this.anexoItem.getId().setIdCorrespondencia( this.correspondencia.getId().getIdCorrespondencia() );
	}
	
	public void saveUrlAnexo() {
		logger.debug( "Iniciando saveUrlAnexo...");
		if (this.anexoItem == null) {
			return;
		}
		if ( !this.hasAuthorization(this.coreMBean, "Incluir Anexo correspondência", this.tipoClasseCorresp, true) ) {
			return;
		}
		if ( this.recusaInclusaoAnexoEncerrada( TipoAnexoCorrespondencia.TIPO_ANEXO.getCode() ) ) {
			return;
		}
		if ( this.recusaInclusaoAnexoEmEdicao( TipoAnexoCorrespondencia.TIPO_ANEXO.getCode() ) ) {
			return;
		}
		if ( this.anexoItem.getId().getSequencia() != null || this.anexoItem.getDatHorCadastro() != null ) {
			addErrorMessage(null, "Link externo", "Abra o Link externo pelo botão para incluir um novo link.");
			return;
		}
		try {
			CorrespondenciaAnexo anexo = this.anexoItem;
			anexo.setTipoAnexo( TipoAnexoCorrespondencia.TIPO_ANEXO.getCode() );
			this.marcarInclusaoAposEncerramento(anexo);
			if (this.anexos == null) {
				this.anexos = new ArrayList<CorrespondenciaAnexo>();
			}
			if ( anexo.getIdResponsavel() == null) {
				anexo.setIdResponsavel( this.coreMBean.getUsuario().getId() );
			}
			this.anexos.add( this.correspondenciaService.saveAnexo(anexo, this.correspondencia.getId().getIdCorrespondencia(), this.coreMBean.getUsuario().getId()) );
			String descricaoHistorico = "Anexo incluído"; 
			this.correspondenciaService.criarHistorico(this.correspondencia.getId().getIdEmpresa(), this.correspondencia.getId().getIdCorrespondencia(), descricaoHistorico, null, this.coreMBean.getUsuario().getId());
			initAnexos();
			fillHistoricos();
			this.actualFocus = ":correspEditForm:tabCarta:nroProcesso";
			if (!this.correspondencia.getTipoCorrespondencia().getClasse().equals( "COE" )) {
				this.actualFocus = ":correspEditForm:tabCarta:nroDocumento";
			}
			addFlashMessage("growl", "Arquivo", "Link externo incluído com sucesso.");
		} catch (BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			addErrorMessage(null, "Erro", bizExc);
		}
	}
	
	public void saveIntegracoesExternas() {
		try {
			this.correspondenciaService.saveIntegracoesExternas(this.correspondencia.getId().getIdEmpresa(), this.correspondencia.getId().getIdCorrespondencia(), this.integracoesExternas);
			addFlashMessage("growl", "Arquivo", "Integração externa atualizada.");
		} catch (BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			addErrorMessage(null, "Erro", bizExc);
		}
	}
	
	public void deleteRelacao() {
		logger.debug( "deleteRelacao..." );
		Map<String, String> params = getFacesCtx().getExternalContext().getRequestParameterMap();
		Integer idCorrespondencia = null;
		Integer idEmpresa = null;
		Integer sequencia = null;
		if (params.containsKey( "idCorrespondencia" )) {
			idCorrespondencia = Integer.valueOf( params.get("idCorrespondencia") );
		}
		if (params.containsKey( "idEmpresa" )) {
			idEmpresa = Integer.valueOf( params.get("idEmpresa") );
		}
		if (params.containsKey( "sequencia" )) {
			sequencia = Integer.valueOf( params.get("sequencia") );
		}
		try {
			if (idCorrespondencia != null && idEmpresa != null && sequencia != null) {
				this.correspondenciaService.deleteRelacao(idEmpresa, idCorrespondencia, sequencia);
			}
			this.refreshView();
		} catch (BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			addErrorMessage(null, "Erro removendo referência.", bizExc);
		}
	}
	
	public String getFieldLabel(String fieldName) {
		if (fieldName == null || fieldName.isEmpty()) {
			return null;
		} else {
			if (this.preferencias == null || this.preferencias.isEmpty()) {
				return null;
			} else {
				String label = null;
				for (DicionarioPropertyVO itemDic : preferencias) {
					if ( itemDic.getName().equalsIgnoreCase( fieldName ) ) {
						label = itemDic.getLabel();
					}
				}
				String classe = this.tipoClasseCorresp;
				if (classe == null) {
					classe = "COR";
				}
				if (this.configTelaMap != null) {
					ConfiguracaoInterfaceVO configTela = this.configTelaMap.get(classe);
					if (configTela != null && configTela.getRenameFields() != null) {
						for (KeyValue item : configTela.getRenameFields()) {
							if (item.getKey().toString().equalsIgnoreCase( fieldName)) {
								label = item.getValue();
							}
						}
					}
				}
				if (label != null) {
					return label;
				} else {
					return fieldName;
				}
			}
		}
	}
	
	private void createColumnsConfigCorresp() {
		logger.debug( "Criando colunas de configuração..." );
		Map<String, DicionarioPropertyVO> usrPref;
		if (this.correspondencia != null && this.correspondencia.getId().getIdEmpresa() != null) {
			usrPref = this.coreService.findConfiguracaoCampos(this.correspondencia.getId().getIdEmpresa(), TipoModulo.CORRESPONDENCIAS);
		} else {
			usrPref = this.coreService.findConfiguracaoCampos(this.idEmpresa, TipoModulo.CORRESPONDENCIAS);
		}
		this.preferencias = new ArrayList<DicionarioPropertyVO>();
		if (usrPref != null) {
			for (DicionarioPropertyVO prefIte : usrPref.values()) {
				this.preferencias.add( prefIte );
			}
		}
		this.selPrefs = new DicionarioPropertyVO[ this.preferencias.size() ];
		this.preferencias.toArray( this.selPrefs );
	}
	
	private void createConfigInterface() {
		String pageName = "correspondenciaNew";
		if (this.idCorrespondencia != null) {
			pageName = "correspondenciaEdit";
		}
		this.configTelaMap = this.coreService.findConfiguracaoInterfaceByFluxo(TipoModulo.CORRESPONDENCIAS, this.idEmpresa, pageName);
	}
	
	public Boolean hasColumn(String coluna) {
		if (coluna == null || coluna.isEmpty()) {
			return false;
		} else {
			boolean colFound = false;
			if (this.preferencias != null && !this.preferencias.isEmpty()) {
				for (DicionarioPropertyVO itemDic : preferencias) {
					if ( itemDic.getName().equalsIgnoreCase( coluna ) ) {
						colFound = true;
						break;
					}
				}
			}
			if ( colFound ) {
				String classe = this.tipoClasseCorresp;
				if (classe == null) {
					classe = "COR";
				}
				if (this.configTelaMap != null) {
					ConfiguracaoInterfaceVO configTela = this.configTelaMap.get(classe);
					if (configTela != null && configTela.getIgnoreFields() != null) {
						for (String fieldName : configTela.getIgnoreFields()) {
							if (fieldName.equalsIgnoreCase( coluna )) {
								colFound = false;
								break;
							}
						}
					}
				}
			}
			return colFound;
		}
	}
	
	public void handleSelectNotificacaoClasse() {
		logger.debug("handleSelectNotificacaoClasse...");
		this.internalHandleSelectNotificacaoClasse();
	}

	public void internalHandleSelectNotificacaoClasse() {
		try {
			List<NotificacaoSubClasse> subClasses = this.notificacaoService.findNotificacoesSubclasse(this.correspondencia.getId().getIdEmpresa(), null);
			this.notificacoesSubclasse = new ArrayList<NotificacaoSubClasse>();
			for (NotificacaoSubClasse sub: subClasses) {
				if (sub.getIdClasse().equals( this.correspondencia.getIdNotificacaoClasse() )) {
					this.notificacoesSubclasse.add( sub );
				}
			}
		} catch (BusinessException bizExc) {
			logger.error("BizExc.internalHandleSelectNotifClasse", bizExc);
			addErrorMessage(null, "Classe notificação", bizExc);
		}
	}
	
	public void prepareRevisoes() {
		this.revisao = null;
		this.revisao = new CorrespondenciaRevisao();
		Integer idEmpresa = this.correspondencia.getId().getIdEmpresa();
		Integer idCorresp = this.correspondencia.getId().getIdCorrespondencia();
		try {
			this.revisoes = this.correspondenciaService.findRevisoes(idEmpresa, idCorresp);
		} catch (BusinessException bizExc) {
			logger.error("BizExc.prepareRevisoes", bizExc);
			addErrorMessage(null, "Preparando", bizExc);
		}
	}
	
	public void handleAddRevisao() {
		try {
			Integer idEmpresa = this.correspondencia.getId().getIdEmpresa();
			Integer idCorresp = this.correspondencia.getId().getIdCorrespondencia();
			this.revisao.getId().setIdEmpresa( idEmpresa );
			this.revisao.getId().setIdCorrespondencia( idCorresp );
			this.revisao.setUsuario( this.coreMBean.getUsuario() );
			this.correspondenciaService.saveRevisao(this.revisao, this.coreMBean.getUsuario().getId());
			this.revisoes = this.correspondenciaService.findRevisoes(idEmpresa, idCorresp);
			this.revisao = new CorrespondenciaRevisao();
		} catch (BusinessException bizExc) {
			logger.error("BizExc.handleAddRevisao", bizExc);
			addErrorMessage(null, "Add revisão", bizExc);
		}
	}
	
	public void removeRevisao() {
		if (this.revisao == null) {
			addErrorMessage(null, "Revisão", "Selecione a revisão para remover.");
			return;
		}
		try {
			Integer idEmpresa = this.correspondencia.getId().getIdEmpresa();
			Integer idCorresp = this.correspondencia.getId().getIdCorrespondencia();
			this.correspondenciaService.deleteRevisao(idEmpresa, idCorresp, this.revisao.getId().getSequencia() );
			this.revisoes = this.correspondenciaService.findRevisoes(idEmpresa, idCorresp);
		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Remove revisão", bizExc);
		}		
	}
	
	public String getOficioViewName() {
		String classeDocto = this.classe;
		if (classeDocto == null && this.correspondencia != null) {
			classeDocto = this.correspondencia.getTipoCorrespondencia().getClasse();
		}
		if (classeDocto == null) {
			addErrorMessage(null, "Classe docto", "Classe de documento não definida, impossível prosseguir.");
			return null;
		}
		if (classeDocto.equals( "COE" ) 
				|| classeDocto.equals( "NFO" )) {
			return "./correspondenciaEditOficio_coe.xhtml";
		} else if (classeDocto.equals( "COR" )) {
			return "./correspondenciaEditOficio_cor.xhtml";
		} else if (classeDocto.equals( "OBR" )) {
			return "./correspondenciaEditOficio_obr.xhtml";
		} else if (classeDocto.equals( "LIC" )) {
			return "./correspondenciaEditOficio_lic.xhtml";
		} else if (classeDocto.equals( "NTF" )
				|| classeDocto.equals( "TRO" )) {
			return "./correspondenciaEditOficio_ntf.xhtml";
		}
		return null;
	}
	
	public void handleSelectDataFinalProtocolo() {
		logger.debug("handleSelectDataFinalProtocolo...");
		this.finalSemana = false;
		this.feriadoDataFinal = false;
		this.descricaoFeriadoDataFinal = null;
		if (this.correspondencia.getDatFinalProtocolo() != null) {
			LocalDate diaSemana = this.correspondencia.getDatFinalProtocolo();
			if ( !diaSemana.getDayOfWeek().equals( DayOfWeek.SATURDAY ) 
					&& !diaSemana.getDayOfWeek().equals( DayOfWeek.SUNDAY ) ) {
				this.finalSemana = false;
			} else {
				this.finalSemana = true;
			}
			this.carregarFeriadoDataFinal( diaSemana );
		}
	}
	
	private void carregarFeriadoDataFinal(LocalDate data) {
		this.feriadoDataFinal = false;
		this.descricaoFeriadoDataFinal = null;
		if (data == null) {
			return;
		}
		try {
			Calendario calendario = this.coreService.getCalendario( this.correspondencia.getId().getIdEmpresa(), data );
			if (calendario != null && Boolean.TRUE.equals( calendario.isFeriadoFlag() )) {
				this.feriadoDataFinal = true;
				this.descricaoFeriadoDataFinal = calendario.getDescricaoFeriado();
			}
		} catch (Exception exc) {
			logger.warn("Falha consultando feriado no calendário, data={}", data, exc);
			this.feriadoDataFinal = false;
			this.descricaoFeriadoDataFinal = null;
		}
	}
	
	public String getAlertaDataFinal() {
		if (Boolean.TRUE.equals( this.finalSemana )) {
			return "O dia cai em um final de semana.";
		}
		if (Boolean.TRUE.equals( this.feriadoDataFinal )) {
			if (this.descricaoFeriadoDataFinal != null && !this.descricaoFeriadoDataFinal.isBlank()) {
				return String.format( "O dia cai em um feriado: %s.", this.descricaoFeriadoDataFinal );
			}
			return "O dia cai em um feriado.";
		}
		return null;
	}
	
	public void prepareProrrogarPrazo() {
		logger.debug("prepareProrrogarPrazo...");
		if (this.prorrogacao == null) {
			this.prorrogacao = new CorrespondenciaProrrogacao();
		}
	}

}
