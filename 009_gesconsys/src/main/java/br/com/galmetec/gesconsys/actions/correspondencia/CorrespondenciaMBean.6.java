package br.com.galmetec.gesconsys.actions.correspondencia;

import br.com.galmetec.gesconsys.actions.core.BaseMBean;
import br.com.galmetec.gesconsys.actions.core.CoreMBean;
import br.com.galmetec.gesconsys.actions.kartado.KartadoIntegravel;
import br.com.galmetec.gesconsys.beans.core.KeyValue;
import br.com.galmetec.gesconsys.beans.core.TipoModulo;
import br.com.galmetec.gesconsys.beans.core.TipoRefCode;
import br.com.galmetec.gesconsys.beans.correspondencia.Correspondencia;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaApiIntegracao;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaHistorico;
import br.com.galmetec.gesconsys.beans.geral.Empresa;
import br.com.galmetec.gesconsys.beans.geral.EmpresaArea;
import br.com.galmetec.gesconsys.beans.geral.Entidade;
import br.com.galmetec.gesconsys.beans.geral.IntegracaoExterna;
import br.com.galmetec.gesconsys.beans.kartado.KartadoApontamento;
import br.com.galmetec.gesconsys.beans.kartado.KartadoSituacaoApontamentoVO;
import br.com.galmetec.gesconsys.beans.kartado.TipoOrigemKartado;
import br.com.galmetec.gesconsys.beans.seguranca.Usuario;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioArea;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioEmpresaAreaVO;
import br.com.galmetec.gesconsys.business.CoreService;
import br.com.galmetec.gesconsys.business.dao.correspondencia.CorrespondenciaDAO;
import br.com.galmetec.gesconsys.business.services.CadastroService;
import br.com.galmetec.gesconsys.business.services.CorrespondenciaService;
import br.com.galmetec.gesconsys.business.services.KartadoService;
import br.com.galmetec.gesconsys.business.services.SegurancaService;
import br.com.galmetec.gesconsys.dto.geral.EntidadeDto;
import br.com.galmetec.gesconsys.exceptions.BusinessException;
import jakarta.faces.view.ViewScoped;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.primefaces.event.SelectEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("correspondenciaMBean")
@ViewScoped
public class CorrespondenciaMBean extends BaseMBean implements Serializable, KartadoIntegravel {

	private Logger logger = LoggerFactory.getLogger(CorrespondenciaMBean.class);
	
	@Autowired
	private CoreService coreService;

	/* --- Integração Kartado: apontamentos vinculados a esta correspondência --- */
	@Autowired
	private KartadoService kartadoService;
	private Boolean permiteIntegrarKartado;
	private List<KartadoApontamento> kartadoVinculos = new ArrayList<>();
	private KeyValue kartadoInventarioSelecionado = new KeyValue();
	private String kartadoInventarioLoc;
	private String kartadoClasseSelecionada;
	private String kartadoAppBaseUrl;
	private Map<String, String> kartadoNomesClasse;
	private Map<Integer, KartadoSituacaoApontamentoVO> kartadoSituacoes = new HashMap<>();
	
	@Autowired
	private CadastroService cadastroService;
	
	@Autowired
	private CorrespondenciaService correspondenciaService;

	@Autowired
	private SegurancaService segurancaService;

	@Autowired
	private CoreMBean coreMBean;

	private Correspondencia correspondencia;
	private Integer idCorrespondencia;
	private Integer idEmpresa;
	private Empresa empresaCarta;
	private List<EmpresaArea> areas;
	private List<Usuario> responsaveisArea;
	private Integer selecaoEntidade;
	private EntidadeDto entidade;
	private EntidadeDto entidade2;
	private EntidadeDto entidade3;
	private EntidadeDto entidade4;
	private List<CorrespondenciaHistorico> historicos;
	private KeyValue lovEntidade;
	private KeyValue lovEntidade2;
	private KeyValue lovEntidade3;
	private KeyValue lovEntidade4;
	private KeyValue lovLicenca;
	private KeyValue lovCondicionante;
	private KeyValue lovPleito;
	private KeyValue lovResponsavelResposta;
	private String actualFocus;
	private String origin;
	private KeyValue lovObra;
	private Integer prazoInternoArea;
	private List<CorrespondenciaApiIntegracao> integracoesExternas;
	private List<UsuarioArea> usuariosAreaResposta;
	private KeyValue lovTemaAprovacao;

	@Autowired
	private CorrespondenciaDAO correspondenciaDAO;
	
	
	public String save() {
		// Set to true only once updateCorrespondencia returns, so a RuntimeException caught below
		// can tell the user whether the record was stored or not.
		boolean gravada = false;

		try {

			// A new record takes the company from idEmpresa when it is set, otherwise from the
			// logged-in user's company. A company already on the record is never replaced.
			if (correspondencia.getId().getIdEmpresa() == null) {
				if (idEmpresa != null)
					correspondencia.getId().setIdEmpresa(idEmpresa);
				else
					correspondencia.getId().setIdEmpresa(coreMBean.getEmpresaUser().getEmpresa().getId());
			}

			// A null lov leaves the existing id untouched, so clearing a lookup does not clear the
			// stored id. A key that is not numeric throws NumberFormatException, which the
			// RuntimeException handler reports as "not saved".
			if (lovEntidade != null)
				correspondencia.setIdEntidade(Integer.valueOf(lovEntidade.getKey().toString()));
			if (lovEntidade2 != null)
				correspondencia.setIdEntidade2(Integer.valueOf(lovEntidade2.getKey().toString()));
			if (lovEntidade3 != null)
				correspondencia.setIdEntidade3(Integer.valueOf(lovEntidade3.getKey().toString()));
			if (lovEntidade4 != null)
				correspondencia.setIdEntidade4(Integer.valueOf(lovEntidade4.getKey().toString()));

			if (lovLicenca != null)
				correspondencia.setIdLicenca(Integer.valueOf(lovLicenca.getKey().toString()));

			if (lovCondicionante != null)
				correspondencia.setIdCondicionante(Integer.valueOf(lovCondicionante.getKey().toString()));
			
			if (lovResponsavelResposta != null) {
				// This key is a UsuarioEmpresaAreaVO, not a number. Area and user are copied
				// separately, and a null part keeps the current value.
				UsuarioEmpresaAreaVO usrArea = (UsuarioEmpresaAreaVO) lovResponsavelResposta.getKey();
				if (usrArea.getIdArea() != null)
					correspondencia.setIdAreaResposta(usrArea.getIdArea());
				if (usrArea.getIdUsuario() != null)
					correspondencia.setIdUsuarioResposta(usrArea.getIdUsuario());
			}

			if (lovPleito != null)
				correspondencia.setIdPleito(Integer.valueOf(lovPleito.getKey().toString()));

			if (lovObra != null)
				correspondencia.setIdObra(Integer.valueOf(lovObra.getKey().toString()));

			if (lovTemaAprovacao != null)
				correspondencia.setIdTemaAprovacao(Integer.valueOf(lovTemaAprovacao.getKey().toString()));
			
			// For class "COE" the elaboration date is forced to equal the receipt date before
			// saving.
			if ( correspondencia.getTipoCorrespondencia().getClasse().equals("COE")) {
				correspondencia.setDatElaboracao(correspondencia.getDatRecebimento());
			}

			// Runs before the update call, so whatever it sets on correspondencia is persisted
			// with it.
			calculaValorNotificacao();

			logger.debug(String.format("Salvando responsaveis setor: %d, %s, id setor: %d", correspondencia.getIdResponsavelSetor(), correspondencia.getResponsavelSetor(), correspondencia.getIdSetor()));

			// The last argument comes from the company's reference setting and is cast to Boolean.
			correspondenciaService.updateCorrespondencia(correspondencia, coreMBean.getUsuario().getLogin(), getIPExterno(), coreMBean.getSessao().getSessionId(), (Boolean) coreService.getRefValueByName(correspondencia.getEmpresa().getId(), TipoRefCode.CORRESPONDENCIA_WORKFLOW_AUTORIZAR_PADRAO_ENVIO_EMAIL));
			
			gravada = true;
			
			addFlashMessage("growl", "Correspondência", "Correspondência salva com sucesso.");
			
			// The record is already saved here. A failure reloading the pending list is only
			// logged, so it never blocks the redirect.
			try {
				coreMBean.fillCorrespondencias();
			} catch (RuntimeException exc) {
				logger.error("Falha ao recarregar pendências após salvar correspondência: idCorresp={}, idEmpresa={}, idUsuario={}",
						correspondencia.getId().getIdCorrespondencia(), correspondencia.getId().getIdEmpresa(),
						coreMBean.getUsuario().getId(), exc);
			}
			
			// The redirect reopens the record by id in the edit page that matches the user type.
			// Example:
			// "/pages/correspondencias/correspondenciaEdit.faces?faces-redirect=true&idEmpresa=3&idCorrespondencia=125".
			StringBuilder fwdPage = new StringBuilder();
			fwdPage.append("/pages/correspondencias");
			if (!coreMBean.isUsuarioExterno()) {
				fwdPage.append("/correspondenciaEdit.faces");
			} else {
				fwdPage.append("/externo/correspondenciaExternoEdit.faces");
			}
			fwdPage.append("?faces-redirect=true");
			
			fwdPage.append("&idEmpresa=").append(correspondencia.getId().getIdEmpresa());
			fwdPage.append("&idCorrespondencia=").append(correspondencia.getId().getIdCorrespondencia());
			
			return fwdPage.toString();
		} catch (BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			addFlashErrorMessage("growl", "Erro salvando", bizExc.getMessage());
		} catch (RuntimeException exc) {
			// Null-guarded because the exception may itself come from a null correspondencia or
			// id.
			Integer idCorrespLog = correspondencia != null && correspondencia.getId() != null
					? correspondencia.getId().getIdCorrespondencia() : null;
			Integer idEmpresaLog = correspondencia != null && correspondencia.getId() != null
					? correspondencia.getId().getIdEmpresa() : null;
			logger.error("Falha no salvamento da correspondência: idCorresp={}, idEmpresa={}, idUsuario={}, gravada={}",
					idCorrespLog, idEmpresaLog,
					coreMBean.getUsuario() != null ? coreMBean.getUsuario().getId() : null, gravada, exc);
			// gravada true means only the post-save steps failed, so the user is told to find the
			// record through the search page instead of saving again.
			if (gravada) {
				addErrorMessage(null, "Correspondência salva",
						"A correspondência foi salva, mas a tela não pôde ser aberta. Localize-a na consulta de correspondências.");
			} else {
				addErrorMessage(null, "Erro salvando",
						"Não foi possível salvar a correspondência. Tente novamente ou acione o suporte.");
			}
		}

		// Returning null keeps the current view open after any error.
		return null;
	}


	public String cancel() {

		// Runs before either navigation, whichever page is chosen.
		removeBloqueio();

		if (origin != null)
			return coreMBean.getMainPage();

		return "/pages/correspondencias/consultaCorrespondencias.faces?faces-redirect=true";

	}

	public void handleSelectArea() {

		logger.debug("handleSelectArea...");

		this.internalHandleSelectArea();

		try {
			// A record without an id is still being inserted. Nothing is persisted for it yet, and
			// the area is stored with the record on save.
			if (this.correspondencia.getId().getIdCorrespondencia() != null) // Não é insert
				correspondenciaService.saveArea(this.correspondencia, coreMBean.getUsuario().getId());

			EmpresaArea area = null;
			for (EmpresaArea areaItem: areas) {
				if (areaItem.getId().equals(correspondencia.getIdArea())) {
					area = areaItem;
					break;
				}
			}

			// If the chosen area has a default responsible, it becomes the area responsible and
			// goes through the same save path as a manual choice.
			if (area != null && area.getIdResponsavel() != null) {
				this.correspondencia.setIdResponsavelArea(area.getIdResponsavel());
				this.internalHandleSelectResponsavelArea();
			}

			if (correspondencia.getId().getIdCorrespondencia() != null) // Não é insert
				this.fillHistoricos();
			
			// On insert, focus moves to the area-responsible field.
			if (correspondencia.getId().getIdCorrespondencia() == null) // É insert
				this.actualFocus = ":correspEditForm:idRespArea";

		} catch (BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			addErrorMessage(null, "Responsáveis Área", bizExc.getMessage());
		}

	}

	public void internalHandleSelectArea() {

		// Without an area, the candidate list and internal deadline are left as they were.
		if (correspondencia.getIdArea() == null) {
			addErrorMessage(null, "Erro", "Área não informada/selecionada.");
			return;
		}

		try {
			EmpresaArea area = null;
			for (EmpresaArea areaItem: areas) {
				if (areaItem.getId().equals(correspondencia.getIdArea())) {
					area = areaItem;
					break;
				}
			}

			// The candidate list is always reset. prazoInternoArea changes only when the area is
			// found in areas.
			responsaveisArea = new ArrayList<>();
			if (area != null) {
				responsaveisArea.addAll(cadastroService.findCandidatosResponsavelArea(area));
				prazoInternoArea = area.getPrazoInterno();
			}
		} catch (BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			addErrorMessage(null, "Responsáveis Área", bizExc.getMessage());
		}

	}

	private void incluirResponsavelAreaGravado() {
		cadastroService.incluirUsuarioGravado(responsaveisArea, correspondencia.getIdResponsavelArea());
	}

	public void internalHandleSelectResponsavelArea() {

		// Nothing is persisted while inserting. The choice stays in the model until save.
		if (correspondencia.getId().getIdCorrespondencia() == null) {
			return;
		}

		try {
			// A true result clears the manager review timestamp in the model.
			if (correspondenciaService.saveResponsavelArea(this.correspondencia, coreMBean.getUsuario().getId())) {
				this.correspondencia.setDatHorRevisaoGestor(null);
			}

			if (this.correspondencia.getIdAreaResposta() != null) {
				this.usuariosAreaResposta = segurancaService.findUsuariosByArea(this.correspondencia.getIdAreaResposta());
			}
		} catch (BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			addErrorMessage(null, "Responsáveis Área", bizExc.getMessage());
			// On failure, the model goes back to the persisted responsible so the screen does not
			// show an unsaved choice.
			restauraResponsavelArea();
		}

	}

	/*
	 * Relê do banco o idResponsavelArea persistido e o reaplica ao modelo. Usado
	 * quando a gravação do responsável por área falha: a tela deixa de mostrar um
	 * responsável que não foi efetivamente gravado.
	 */
	private void restauraResponsavelArea() {
		if (correspondencia == null || correspondencia.getId() == null) {
			return;
		}
		try {
			Correspondencia persistida = correspondenciaDAO.getById(correspondencia.getId().getIdCorrespondencia(),
					correspondencia.getId().getIdEmpresa());
			if (persistida != null) {
				correspondencia.setIdResponsavelArea(persistida.getIdResponsavelArea());
			}
		} catch (Exception exc) {
			logger.warn("Falha relendo o responsável da área, idCorresp={}",
					correspondencia.getId().getIdCorrespondencia(), exc);
		}
	}

	public void handleSelectResponsavelArea() {
		this.internalHandleSelectResponsavelArea();
		// Atualiza a tela após trocar o responsável da área
		refreshAposTrocaResponsavel();
	}

	public void handleSelectEmpresa() {

		if (correspondencia == null)
			return;

		try {
			this.empresaCarta = coreService.getEmpresaById(this.idEmpresa);
			this.fillAreas();
			this.correspondencia.getId().setIdEmpresa(this.idEmpresa);
			if (this.empresaCarta == null) {
				addErrorMessage(null, "Erro", "Empresa selecionada não encontrada.");
				return;
			}
		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Seleção empresa", bizExc);
			return;
		}

		this.fillAreas();

	}

	public void handleSelectEntidade() {

		if (this.entidade == null) {
			return;
		}

		// selecaoEntidade chooses which of the four entity slots receives the selection. Null
		// means slot 1. Values outside 1 to 4 only refresh the name.
		Integer idx = this.selecaoEntidade;
		if (idx == null) {
			idx = Integer.valueOf(1);
		}

		logger.debug("Selecionando Entidade {}", idx);

		Entidade entidadeDB = cadastroService.getEntidadeById(this.entidade.getId());
		this.entidade.setNome(entidadeDB.getNome());

		if (idx.intValue() == 1) {
			// The id must be set before internalSelectEntidade, which loads sectors from
			// correspondencia.getIdEntidade().
			this.correspondencia.setIdEntidade(this.entidade.getId());
			this.correspondencia.setEntidade(entidadeDB);

			this.internalSelectEntidade();
			this.handleAddEntidade();

			this.lovEntidade = new KeyValue(this.entidade.getId(), this.entidade.getNome());

			this.actualFocus = ":correspEditForm:idCategoriaSetor";

		} else if (idx.intValue() == 2) {
			this.correspondencia.setIdEntidade2(this.entidade.getId());
			this.lovEntidade2 = new KeyValue(this.entidade.getId(), this.entidade.getNome());
		} else if (idx.intValue() == 3) {
			this.correspondencia.setIdEntidade3(this.entidade.getId());
			this.lovEntidade3 = new KeyValue(this.entidade.getId(), this.entidade.getNome());
		} else if (idx.intValue() == 4) {
			this.correspondencia.setIdEntidade4(this.entidade.getId());
			this.lovEntidade4 = new KeyValue(this.entidade.getId(), this.entidade.getNome());
		}
	}

	public void handleCadastrarEntidade() {
		logger.debug("Iniciando handleCadastrarEntidade()...");
	}

	public void handleFluxoAprovacao() {
		logger.debug("Iniciando handleFluxoAprovacao()...");
		try {
			Integer idUsuario = coreMBean.getUsuario().getId();
			correspondenciaService.modificarFluxoAprovacao(this.correspondencia.getId().getIdEmpresa(), 
						this.correspondencia.getId().getIdCorrespondencia(), idUsuario);
			this.refreshView();
		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Modificando fluxo de aprovação", bizExc);
		}
	}

	public void internalSelectEntidade() {

		if (this.entidade == null) {
			return;
		}

		this.lovEntidade = new KeyValue(this.entidade.getId(), this.entidade.getNome());

		this.fillSetores(this.correspondencia.getIdEntidade());

		if (this.correspondencia.getIdSetor() != null) {
			this.fillResponsavelSetor(this.correspondencia.getIdSetor());
		}

	}

	public void handleSelectEntidadeComplete(SelectEvent event) {

		Object item = event.getObject();

		logger.debug("handleSelectEntidadeComplete==> {}", item);

		if (this.lovEntidade == null) {
			return;
		}

		logger.debug("Selecionando Entidade ({})", this.lovEntidade);

		// The name starts as null and is read from the database in handleSelectEntidade. The slot
		// comes from selecaoEntidade, not necessarily slot 1.
		this.entidade = new EntidadeDto(Integer.valueOf(this.lovEntidade.getKey().toString()), null);
		this.handleSelectEntidade();

	}

	public void handleSelectEntidade2Complete() {

		if (this.lovEntidade2 == null) {
			return;
		}

		// Only the DTO is set here. The id reaches correspondencia in save() from lovEntidade2.
		this.entidade2 = new EntidadeDto(Integer.valueOf(this.lovEntidade2.getKey().toString()), null);

	}

	public void handleSelectEntidade3Complete() {

		if (this.lovEntidade3 == null) {
			return;
		}

		this.entidade3 = new EntidadeDto(Integer.valueOf(this.lovEntidade3.getKey().toString()), null);

	}

	public void handleSelectEntidade4Complete() {
		
		if (this.lovEntidade4 == null) {
			return;
		}

		this.entidade4 = new EntidadeDto(Integer.valueOf(this.lovEntidade4.getKey().toString()), null);

	}


	private void fillAreas() {
		try {
			// Defaults to the user's company and stores it in idEmpresa, so later calls reuse that
			// value.
			if (this.idEmpresa == null)
				this.idEmpresa = coreMBean.getEmpresaUser().getId().getIdEmpresa();
			this.areas = cadastroService.findAreasByEmpresa(this.idEmpresa, false);
		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Áreas da empresa", bizExc);
		}
	}

	private void fillHistoricos() {

		if (correspondencia == null)
			return;

		try {
			this.historicos = correspondenciaService.findHistoricos(correspondencia.getId().getIdCorrespondencia(),
					correspondencia.getId().getIdEmpresa());
		} catch (BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			addErrorMessage(null, "Históricos", bizExc.getMessage());
		}

	}

	private void fillIntegracoes() {
		
		List<IntegracaoExterna> integracoesApi = coreService.findIntegracoesExternas(idEmpresa, 
						TipoModulo.CORRESPONDENCIAS, TipoRefCode.API_INTEGRACAO_EXTERNA);
		
		// When no integrations are configured, integracoesExternas keeps its previous value.
		if (integracoesApi != null) {
			integracoesExternas = new ArrayList<>();
			
			// When this returns null, the list stays empty even though integrations are
			// configured.
			List<CorrespondenciaApiIntegracao> integracoesCorresp = correspondenciaService.findIntegracoes(idEmpresa, idCorrespondencia);
			if (integracoesCorresp != null) {
				CorrespondenciaApiIntegracao correspIntegra = null;
				// Builds one entry per configured integration. An existing link whose reference
				// equals the integration key is reused and marked integrar; otherwise a new,
				// unmarked entry is created for this record.
				for (IntegracaoExterna integraApi: integracoesApi) {
					correspIntegra = null;
					for (CorrespondenciaApiIntegracao integracao: integracoesCorresp) {
						if (integracao.getReferenciaIntegracao().equals(integraApi.getChave())) {
							correspIntegra = integracao;
							correspIntegra.setIntegracaoExterna(integraApi);
							break;
						}
					}
					
					if (correspIntegra == null) {
						correspIntegra = new CorrespondenciaApiIntegracao();
						correspIntegra.getId().setIdEmpresa(idEmpresa);
						correspIntegra.getId().setIdCorrespondencia(idCorrespondencia);
						correspIntegra.setReferenciaIntegracao(integraApi.getChave());
						correspIntegra.setIntegracaoExterna(integraApi);
					} else {
						correspIntegra.setIntegrar(true);
					}
					
					integracoesExternas.add(correspIntegra);
				}
			}
			
		}
		
	}
	
	private void fillKartadoAccess() {
		this.permiteIntegrarKartado = kartadoService.usuarioTemAcessoKartado(idEmpresa, coreMBean.getUsuario().getId());
		// Links are loaded even without Kartado access. Only the base URL depends on access.
		this.recarregarVinculosKartado(this.idCorrespondencia);
		if (Boolean.TRUE.equals(this.permiteIntegrarKartado)) {
			this.kartadoAppBaseUrl = kartadoService.getKartadoAppBaseUrl(this.idEmpresa);
		}
		// Reset so the class names are rebuilt for the current company.
		this.kartadoNomesClasse = null;
	}

	private void recarregarVinculosKartado(Integer idOrigem) {
		this.kartadoVinculos = kartadoService.findVinculos(this.idEmpresa, TipoOrigemKartado.CORRESPONDENCIA, idOrigem);
		// Must follow findVinculos because the situations are built from the links just loaded.
		this.kartadoSituacoes = kartadoService.montarSituacoes(this.idEmpresa, this.kartadoVinculos);
	}

	// ---- KartadoIntegravel ----

	@Override public boolean isKartadoDisponivel() {
		// Requires both access and a persisted record, since links need an origin id.
		return Boolean.TRUE.equals(this.permiteIntegrarKartado)
			&& this.correspondencia != null && this.correspondencia.getId().getIdCorrespondencia() != null;
	}
	@Override public List<KeyValue> getKartadoClasseOptions() {
		return kartadoService.listarClassesApontamento(this.idEmpresa, TipoOrigemKartado.CORRESPONDENCIA);
	}
	/** Classes do inventário usadas no filtro. */
	@Override public List<KeyValue> getKartadoFiltroClasses() {
		return kartadoService.listarClassesInventario(this.idEmpresa);
	}
	@Override public String getKartadoClasseSelecionada() { return this.kartadoClasseSelecionada; }
	@Override public void setKartadoClasseSelecionada(String classe) { this.kartadoClasseSelecionada = classe; }
	@Override public KeyValue getKartadoInventarioSelecionado() { return this.kartadoInventarioSelecionado; }
	@Override public String getKartadoInventarioLoc() { return this.kartadoInventarioLoc; }
	@Override public void setKartadoInventarioLoc(String loc) { this.kartadoInventarioLoc = loc; }
	/**
	 * Uses the logged-in user's company acronym, not idEmpresa. Example: acronym "ABC" gives
	 * "/api/kartado/ABC/inventarios".
	 */
	@Override public String getKartadoPinsUrl() { return "/api/kartado/" + this.coreMBean.getEmpresaUser().getEmpresa().getSigla() + "/inventarios"; }
	@Override public String getKartadoRefreshTarget() { return ":correspEditForm:tabKartadoVinculos"; }
	@Override public List<KartadoApontamento> getKartadoVinculos() { return this.kartadoVinculos; }

}
