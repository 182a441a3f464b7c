package br.com.galmetec.gesconsys.actions.correspondencia;

import br.com.galmetec.gesconsys.actions.core.BaseMBean;
import br.com.galmetec.gesconsys.actions.core.CoreMBean;
import br.com.galmetec.gesconsys.actions.kartado.KartadoIntegravel;
import br.com.galmetec.gesconsys.beans.core.ConfiguracaoInterfaceVO;
import br.com.galmetec.gesconsys.beans.core.KeyValue;
import br.com.galmetec.gesconsys.beans.correspondencia.Correspondencia;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaAnexo;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaDestinatario;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaRelacao;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaResponsavel;
import br.com.galmetec.gesconsys.beans.correspondencia.ModeloNumeracao;
import br.com.galmetec.gesconsys.beans.correspondencia.TipoAprovacaoCorrespondencia;
import br.com.galmetec.gesconsys.beans.correspondencia.TipoRelacaoCorrespondencia;
import br.com.galmetec.gesconsys.beans.pleito.Pleito;
import br.com.galmetec.gesconsys.beans.seguranca.TipoEventoAuditoria;
import br.com.galmetec.gesconsys.beans.seguranca.Usuario;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioArea;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioEmpresa;
import br.com.galmetec.gesconsys.beans.shared.Condicionante;
import br.com.galmetec.gesconsys.beans.shared.Licenca;
import br.com.galmetec.gesconsys.business.services.CorrespondenciaService;
import br.com.galmetec.gesconsys.business.services.DemandaRelacaoCorrespondenciaService;
import br.com.galmetec.gesconsys.business.services.LicencaService;
import br.com.galmetec.gesconsys.business.services.PleitoService;
import br.com.galmetec.gesconsys.business.services.SegurancaService;
import br.com.galmetec.gesconsys.exceptions.BusinessException;
import jakarta.faces.context.ExternalContext;
import jakarta.faces.context.FacesContext;
import jakarta.faces.view.ViewScoped;
import jakarta.servlet.http.HttpServletRequest;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.primefaces.PrimeFaces;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component("correspondenciaMBean")
@ViewScoped
public class CorrespondenciaMBean extends BaseMBean implements Serializable, KartadoIntegravel {

	private Logger logger = LoggerFactory.getLogger(CorrespondenciaMBean.class);
	@Autowired
	private CorrespondenciaService correspondenciaService;
	
	@Autowired
	private LicencaService licencaService;
	
	@Autowired
	private SegurancaService segurancaService;
	
	@Autowired
	private PleitoService pleitoService;
	
	@Autowired
	private CoreMBean coreMBean;
	
	private Correspondencia correspondencia;	
	
	
	private CorrespondenciaAnexo anexoResposta;	
	private List<CorrespondenciaResponsavel> responsaveis;
	private Integer idCorrespondencia;
	private Integer idEmpresa;
	private List<Pleito> pleitos;
	
	private Boolean perfilAdministrador = false;
	
	private List<CorrespondenciaDestinatario> destinatarios;
	//OPERACOES PARA MANUSEAR DADOS DE LICENCAS
	private KeyValue lovLicenca;
	private Licenca licenca;
	
	//OPERACOES PARA CONDICIONANTES
	private Condicionante condicionante;
	private String classe;
	
	private List<Integer> areasSelecionadas;
	private Boolean locked;
	private String tipoClasseCorresp;

	private CorrespondenciaRelacao relacao;

	private Boolean permiteAprovarParalelo;
	
	private List<ModeloNumeracao> modelosNumeracao;
	private List<UsuarioArea> usuariosArea;
	
	private List<UsuarioArea> usuariosAreaResposta;
	
	private Map<String, ConfiguracaoInterfaceVO> configTelaMap;
	
	//>> Demandas
	@Autowired
	private DemandaRelacaoCorrespondenciaService demandaRelacaoCorrespondenciaService;
	//<<Demandas

	public void saveNumeroCarta() {
		logger.debug("saveNumeroCarta");
		Integer idModelo = null;
		Integer idEmpresa = null;
		Integer idCorresp = null;
		Integer idArea = null;
		
		Map<String,String> params = getFacesCtx().getExternalContext().getRequestParameterMap();		
		
		if(params.containsKey("idModelo")) {
			idModelo = Integer.valueOf(params.get("idModelo"));			
		}
		
		if(params.containsKey("idEmpresa")) {
			idEmpresa = Integer.valueOf(params.get("idEmpresa"));			
		}
		
		if(params.containsKey("idCorresp")) {
			idCorresp = Integer.valueOf(params.get("idCorresp"));			
		}
		
		if(params.containsKey("idArea")) {
			idArea = Integer.valueOf(params.get("idArea"));			
		}		
		
		try {			 
			
			if(idModelo == null) {
				if(this.modelosNumeracao.size() == 1) {
					idModelo = this.modelosNumeracao.get(0).getId();
				}
			}
			
			if(idModelo == null) {
				addErrorMessage(null, "Modelo de Numeração","Modelo de numeração não selecionado.");
				return;
			}
			
			if(this.correspondencia != null) {
				if(idEmpresa == null) {
					idEmpresa = this.correspondencia.getId().getIdEmpresa();
				}
				if(idCorresp == null) {
					idCorresp = this.correspondencia.getId().getIdCorrespondencia();
				}
				if(idArea == null) {
					idArea = this.correspondencia.getIdArea();
				}
			}
			
			String nroMinuta = this.correspondenciaService.saveNumeroMinuta(
					idCorresp,
					idEmpresa,
					coreMBean.getUsuario().getId(),
					idModelo,
					idArea);
			
			PrimeFaces pf = PrimeFaces.current();
			Map<String,Object> sessionMap = FacesContext.getCurrentInstance().getExternalContext().getSessionMap();
			
			PrimeFaces.Dialog pfDialog = (PrimeFaces.Dialog) sessionMap.get("dynamicDialog");
			
			if(pfDialog!=null) {
				//FECHA O DIALOG DINAMICO GUARDADO NA SESSAO
				
				pf.ajax().update("@(.cartaInfoData)");
				pfDialog.closeDynamic(null);
				sessionMap.remove("dynamicDialog");
			}
			if(this.correspondencia!=null) {
				if(idEmpresa == null) {
					idEmpresa = this.correspondencia.getId().getIdEmpresa();
				}
				if(idCorresp == null) {
					idCorresp = this.correspondencia.getId().getIdCorrespondencia();
				}
				
				this.correspondencia.setNroMinuta(nroMinuta);
				
				if(this.correspondencia.getStatusAprovacao()!=null) {
					if(this.correspondencia.getStatusAprovacao().equals(TipoAprovacaoCorrespondencia.AGUARDANDO_MINUTA.getCode())) {
						this.correspondencia.setStatusAprovacao(TipoAprovacaoCorrespondencia.AGUARDANDO_MINUTA.getCode());
					}
				}
				
				fillHistoricos();
			}
			
		}catch(BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			addErrorMessage(null, "Erro número carta", bizExc);			
		}
	}
	
	public void postarCorrespondencia() {
		logger.debug("Postar correspondência...");
		try {
			correspondenciaService.executePostagem(
					this.correspondencia.getId().getIdCorrespondencia(), 
					this.correspondencia.getId().getIdEmpresa(),					
					coreMBean.getUsuario().getId());
			
			this.correspondencia.setEnvioProtocolo(1);
			fillHistoricos();
		}catch(BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			addErrorMessage(null, "Erro enviando protocolo", bizExc);
		}
	}
	
	public Boolean isAllowChangeUsuarioResposta() {
		if(perfilAdministrador) {
			return true;
		}
		
		Integer currentUserId = coreMBean.getUsuario().getId();
		
		if(this.correspondencia.getIdAreaResposta()!=null) {
			if(this.correspondencia.getIdUsuarioIns().equals(currentUserId)) {
				return true;
			}
			if(this.correspondencia.getIdResponsavelArea().equals(currentUserId)) {
				return true;
			}
			if(this.correspondencia.getIdUsuarioResposta()!=null) {
				if(this.correspondencia.getIdUsuarioResposta().equals(currentUserId)) {
					return true;
				}
			}		
			
			if(this.correspondencia.getIdUsuarioResposta()==null) {
				if(this.usuariosAreaResposta!=null) {
					for(UsuarioArea usr : this.usuariosAreaResposta) {
						if(usr.getId().getIdUsuario().equals(currentUserId)) {
							return true;
						}
					}
				}				
			}						
		}else {
			if(this.correspondencia.getIdUsuarioIns().equals(currentUserId)) {
				return true;
			}
			if(this.correspondencia.getIdResponsavelArea().equals(currentUserId)) {
				return true;
			}
		}				
				
		return false;
	}
	
	public Boolean isAllowRemoverResposta() {
		if(this.anexoResposta==null) {
			return false;
		}
		
		boolean allow = false;
		boolean responsavel = false;
		if(this.correspondencia.getIdAreaResposta()!=null && this.correspondencia.getIdUsuarioResposta()==null
				&& this.usuariosAreaResposta!=null) {
			for(UsuarioArea usr : this.usuariosAreaResposta) {
				if(usr.getId().getIdUsuario().equals(coreMBean.getUsuario().getId())) {
					responsavel = true;
					break;
				}
			}
		}else if(this.correspondencia.getIdUsuarioResposta()!=null
				&& this.correspondencia.getIdUsuarioResposta().equals(coreMBean.getUsuario().getId())) {
			responsavel = true;
		}
		
		if(responsavel || perfilAdministrador) {
			if(coreMBean.hasPermissaoAcessoClasse("Remover Anexo correspondência", this.tipoClasseCorresp)) {
				allow = true;
			}
		}
		
		return allow;
	}
	
	public Boolean isAllowTrocarAprovacao() {
		if(this.locked) {
			return false;
		}
		if(this.isEncerrada()) {
			return false;
		}
		if(permiteAprovarParalelo!=null && permiteAprovarParalelo) {
			Boolean allowed = this.isAprovadorAdd();
			if(!allowed) {
				allowed = this.isAprovadorRemove();
			}
			return allowed;
		}else {
			return false;
		}		
	}
	
	public Boolean isAllowAnexar() {
		if(this.locked) {
			return false;
		}
		if(this.anexoResposta!=null) {
			return false;
		}
		Boolean allow = this.isResponsavelResposta();
		
		Integer idUsuario = this.coreMBean.getUsuario().getId();
		if(!allow) {
			allow = this.isResponsavelArea();
			
			if(!allow) {
				//PERMITE USUÁRIOS INDIVIDUAIS DENTRO DA ÁREA
				if(this.usuariosArea!=null) {
					for(UsuarioArea usrArea : this.usuariosArea) {
						if(usrArea.getId().getIdUsuario().equals(idUsuario)) {
							allow = true;
							break;
						}
					}
				}
			}
		}		
		
		if(!allow) {
			allow = (perfilAdministrador!=null && perfilAdministrador);
		}
		
		if(allow) {
			allow=!this.isAprovado();
		}
		
		return allow;
	}
	
	public Boolean isDisabled(String fieldName) {	
		
		if(fieldName!=null && !fieldName.isEmpty()) {
			String classe = this.tipoClasseCorresp;
			if(classe==null) {
				classe = "COR";
			}
			
			boolean colFound = false;
			if(this.configTelaMap!=null) {
				
				ConfiguracaoInterfaceVO configTela = this.configTelaMap.get(classe);
				if(configTela!=null) {
					if(configTela.getDisableFields()!=null) {
						for(String disableField : configTela.getDisableFields()) {
							if(disableField.equalsIgnoreCase(fieldName)) {
								colFound = true;
								break;
							}
						}
					}
				}
			}

			return colFound;
		}
		
		return false;
	}
	
	public void removeNumeroMinuta() {
		logger.debug("Remove número da minuta (carta resposta)");
		try {			
			correspondenciaService.removeNumeroMinuta(
					this.correspondencia.getId().getIdCorrespondencia(), 
					this.correspondencia.getId().getIdEmpresa(), 
					coreMBean.getUsuario().getId(),
					getIPExterno());
			this.correspondencia.setNroMinuta(null);
			fillHistoricos();
		}catch(BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			addErrorMessage(null, "Erro número carta", bizExc);
		}
	}
	
	public List<KeyValue> completeLicenca(String searchToken) {
		logger.debug("iniciando completeLicenca...");
		List<KeyValue> keys = new ArrayList<>();
		List<Integer> emprs = new ArrayList<>();
		
		List<Licenca> licencasDB = new ArrayList<>();
		
		if(this.correspondencia.getId().getIdEmpresa()!=null) {
			emprs.add(this.correspondencia.getId().getIdEmpresa());
		}else {
			emprs.add(this.idEmpresa);
		}
		
		
		try {
			licencasDB = licencaService.
					findLicencas(emprs, searchToken, null, null, null, null, null, null, null, null);
			
			if(licencasDB!=null) {
				for(Licenca lic : licencasDB) {
					keys.add(new KeyValue(lic.getId(),lic.getNroLicenca()));
				}
			}
			return keys;
		}catch(BusinessException bizExc) {
			addErrorMessage(null, "Erro buscando licença", bizExc);
			logger.error("bizExc", bizExc);
		}
		return null;
	}
	
	public void saveLicenca() {
		logger.debug("executando saveLicença...");
		
		if(this.licenca!=null) {			
			if(this.correspondencia.getId().getIdCorrespondencia()!=null) {
				
				CorrespondenciaRelacao relacao = new CorrespondenciaRelacao();
				if(this.correspondencia.getId().getIdCorrespondencia()!=null) {
					relacao.getId().setIdEmpresa(this.correspondencia.getId().getIdEmpresa()); 
				}
				relacao.getId().setIdCorrespondencia(this.correspondencia.getId().getIdCorrespondencia());
				relacao.setIdLicenca(this.licenca.getId());
				relacao.setTipo(TipoRelacaoCorrespondencia.LICENCAS.getSigla());
				
				relacao = correspondenciaService.saveRelacao(relacao, coreMBean.getEmpresaUser().getUsuario().getId());
			
				refreshView();
			}else {
				String nroLicenca = String.valueOf(this.licenca.getNroLicenca());
				this.correspondencia.setLicenca(this.licenca);
				this.correspondencia.setIdLicenca(this.licenca.getId());
				this.lovLicenca = new KeyValue(this.licenca.getId(), nroLicenca);
			}
			
			
		}		
	}
	
	@Transactional
	public void saveRelacao() {
		logger.debug("executando saveRelacao...");
		
		if(this.relacao!=null) {
			if(this.correspondencia.getId().getIdEmpresa()!=null) {
				this.relacao.getId().setIdEmpresa(this.correspondencia.getId().getIdEmpresa());
			}
			this.relacao.getId().setIdCorrespondencia(this.correspondencia.getId().getIdCorrespondencia());
			relacao = correspondenciaService.saveRelacao(relacao, coreMBean.getEmpresaUser().getUsuario().getId());
			
			//Demandas
			if (TipoRelacaoCorrespondencia.DEMANDAS.getSigla().equals(this.relacao.getTipo())) {
				if (this.relacao.getDemanda() != null) {
					// gravar relação automática
					Integer idUsuarioIns = this.coreMBean.getUsuario().getId();
					demandaRelacaoCorrespondenciaService.criarRelacao(this.relacao.getDemanda(), this.correspondencia, idUsuarioIns);
				}
			}
			
			refreshView();
		}
	}
	
	public List<KeyValue> completeCondicionante(String searchToken) {
		logger.debug("iniciando completeCondicionante...");
		List<KeyValue> keys = new ArrayList<>();
		List<Condicionante> condicionantesDB = new ArrayList<>();
		
		List<Integer> idsLicenca = new ArrayList<>();
		idsLicenca.add(this.correspondencia.getIdLicenca());
		
		try {
			condicionantesDB = licencaService.
					findCondicionantesByLicenca(this.correspondencia.getId().getIdEmpresa(), idsLicenca, null);
			
			if(condicionantesDB!=null) {
				for(Condicionante cnd : condicionantesDB) {
					keys.add(new KeyValue(cnd.getId(),cnd.getNumero()));
				}
			}
			return keys;
		}catch(BusinessException bizExc) {
			addErrorMessage(null, "Erro buscando condicionante", bizExc);
			logger.error("bizExc", bizExc);
		}		
		return null;
	}
	
	public void saveCondicionante() {
		logger.debug("save condicionante...");
		if(this.condicionante!=null) {			
			CorrespondenciaRelacao relacao = new CorrespondenciaRelacao();			
			relacao.getId().setIdCorrespondencia(correspondencia.getId().getIdCorrespondencia());
			relacao.getId().setIdEmpresa(correspondencia.getId().getIdEmpresa()); 
			relacao.setIdCondicionante(this.condicionante.getId());
			relacao.setIdLicenca(this.condicionante.getIdLicenca());
			relacao.setTipo(TipoRelacaoCorrespondencia.CONDICIONANTES.getSigla());
			relacao = correspondenciaService.saveRelacao(relacao, coreMBean.getEmpresaUser().getUsuario().getId());
			refreshView();
		}
	}
	
	public List<KeyValue> completePleito(String searchToken) {
		try {
			List<KeyValue> keys = new ArrayList<>();			
			pleitos = pleitoService.findPleitos(this.correspondencia.getId().getIdEmpresa(), searchToken);
			
			if(pleitos!=null) {
				for(Pleito plt : pleitos) {
					keys.add(new KeyValue(plt.getId().getIdPleito(),String.format("%d - %s", plt.getId().getIdPleito(),plt.getDescricao())));
				}
			}		
			
			return keys;
		}catch(BusinessException bizExc) {
			addErrorMessage(null, "Erro buscando pleito", bizExc);
			logger.error("bizExc", bizExc);
		}		
		return null;
	}
	
	public List<KeyValue> completeResponsavelResposta(String searchToken) {
		try {			
			List<KeyValue> result = new ArrayList<>();
			
			List<UsuarioEmpresa> usuariosEmpresa = segurancaService.findUsuariosByEmpresa(
					this.coreMBean.getEmpresaUser().getId().getIdEmpresa(), 
					null, 
					null, 
					null, 
					false);
			for(UsuarioEmpresa usuarioEpresa : usuariosEmpresa) {
				Usuario user = usuarioEpresa.getUsuario();
				KeyValue userCache = new KeyValue(user.getId(), user.getNome());
				if(user.getNome().toUpperCase().indexOf(searchToken.toUpperCase())!=-1) {					
					if(!result.contains(userCache)) {
						result.add(new KeyValue(user.getId(), user.getNome()));	
					}
				}
			}
			return result;
		}catch(BusinessException bizExc) {
			addErrorMessage(null, "Erro buscando pleito", bizExc);
			logger.error("bizExc", bizExc);
		}		
		return null;
	}
		
	public Boolean isResponsavelArea() {
		Boolean isResponsavel = false;
		if(correspondencia!=null) {
			if(correspondencia.getIdResponsavelArea()!=null&& correspondencia.getResponsavelArea()!=null) {
				if(correspondencia.getIdResponsavelArea().equals(this.coreMBean.getUsuario().getId())) {					
					isResponsavel = true;
				}
			}
		}
		
		return isResponsavel;
	}
	
	public void handleSelectAreaResp() {

		if(this.areasSelecionadas==null) {
			return;
		}
		
		handleSearchUsuarios();		
	}	
	
	private Boolean validateRestrita() {
		if(this.correspondencia.getRestrita()!=null && !this.correspondencia.getRestrita().equals(0)) {			
			Integer idUsuario = coreMBean.getUsuario().getId();
			boolean flagRest = false;
			
			//EXECUTA VALIDAÇÃO PARA CORRESPONDÊNCIA	RESTRITA
			if(this.correspondencia.getIdUsuarioResposta()!=null) {
				if(this.correspondencia.getIdUsuarioResposta().equals(idUsuario)) {
					flagRest = true;
				}
			}
			
			if(!flagRest) {
				if(this.correspondencia.getIdAreaResposta()!=null && this.correspondencia.getIdUsuarioResposta()==null) {
					for(UsuarioArea usrArea : this.usuariosAreaResposta) {
						if(usrArea.getId().getIdUsuario().equals(idUsuario)) {
							flagRest = true;
							break;
						}
					}
				}
			}						
			
			if(!flagRest) {
				if(this.correspondencia.getIdResponsavelArea()!=null) {
					if(this.correspondencia.getIdResponsavelArea().equals(idUsuario)) {
						flagRest = true;
					}
				}
			}
			
			if(!flagRest) {
				if(this.responsaveis!=null) {
					for(CorrespondenciaResponsavel resp : this.responsaveis) {
						if(idUsuario.equals(resp.getResponsavel().getId())) {
							flagRest = true;
							break;
						}
					}
				}
			}
			
			if(!flagRest) {
				if(this.destinatarios!=null) {
					for(CorrespondenciaDestinatario usrCop : this.destinatarios) {
						if(idUsuario.equals(usrCop.getIdUsuario())) {
							flagRest = true;
							break;
						}
					}
				}
			}
			
			if(!flagRest) {				
				//registra auditoria acesso restrito				
				String nroMinutaStr = "";
				if(this.correspondencia.getNroMinuta()!=null) {
					nroMinutaStr = " ("+this.correspondencia.getNroMinuta()+")";
				}
				this.segurancaService.registraAuditoria(
						this.correspondencia.getId().getIdEmpresa(), 
						"Tentativa acessar corresp. restrita, ID:"+this.idCorrespondencia+nroMinutaStr, 
						idUsuario, 
						TipoEventoAuditoria.CORRESPONDENCIA_MODIFICAR.getCode(), 
						getIPExterno());			
				
				addFlashErrorMessage(null, "Permissão", String.format("Você não tem permissão para acessar a correspondência (%d).",this.idCorrespondencia));
				
				try {
					ExternalContext ectx = this.getFacesCtx().getExternalContext();
					HttpServletRequest req = (HttpServletRequest)ectx.getRequest();
					ectx.redirect(req.getContextPath()+"/pages/correspondencias/consultaCorrespondencias.faces?faces-redirect=true");
				}catch(IOException ioExc) {
					logger.error("IOExc",ioExc);
					addErrorMessage(null, "Erro acessando", ioExc.getMessage());
				}
				return false;					
			}
		}
	
		return true;
	}

    
}
