package br.com.galmetec.gesconsys.actions.pleito;

import br.com.galmetec.gesconsys.actions.core.BaseMBean;
import br.com.galmetec.gesconsys.actions.core.CoreMBean;
import br.com.galmetec.gesconsys.beans.core.TipoRevisao;
import br.com.galmetec.gesconsys.beans.ged.Anexo;
import br.com.galmetec.gesconsys.beans.geral.Empresa;
import br.com.galmetec.gesconsys.beans.pleito.CaracteristicaCronograma;
import br.com.galmetec.gesconsys.beans.pleito.CaracteristicaPleito;
import br.com.galmetec.gesconsys.beans.pleito.CaracteristicaPleitoBase;
import br.com.galmetec.gesconsys.beans.pleito.CaracteristicaRevisaoVO;
import br.com.galmetec.gesconsys.beans.pleito.HistoricoPleito;
import br.com.galmetec.gesconsys.beans.pleito.HistoricoPleitoVO;
import br.com.galmetec.gesconsys.beans.pleito.Pleito;
import br.com.galmetec.gesconsys.beans.pleito.PleitoValorAprovado;
import br.com.galmetec.gesconsys.beans.pleito.RevisaoPleito;
import br.com.galmetec.gesconsys.beans.pleito.TipoHistorico;
import br.com.galmetec.gesconsys.business.services.PleitoService;
import br.com.galmetec.gesconsys.exceptions.BusinessException;
import jakarta.faces.context.ExternalContext;
import jakarta.faces.view.ViewScoped;
import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * View-scoped backing bean for the pleito record page. Its fields keep the page state across
 * postbacks of one view, which is why the class is Serializable.
 */
@Component("fichaPleitoMBean")
@ViewScoped
public class FichaPleitoMBean extends BaseMBean implements Serializable {
	private Logger logger = LoggerFactory.getLogger(FichaPleitoMBean.class);
	
	/// Injected beans ///
	@Autowired private PleitoService pleitoService;
	@Autowired private CoreMBean coreMBean;
	
	/// Fields ///
	private Pleito pleito;
	private Empresa empresaFicha;
	private List<RevisaoPleito> revisoes;
	private List<CaracteristicaPleito> caracteristicas;
	private List<CaracteristicaRevisaoVO> caracteristicasVO;
	private List<CaracteristicaPleito> caracteristicasRevisao;
	private CaracteristicaRevisaoVO selecaoCaracteristica;
	private List<HistoricoPleito> historicos;
	private HistoricoPleito historico;
	private CaracteristicaPleito caracteristica;
	private BigDecimal[] orcamentoAtual;
	private BigDecimal[] aprovadoAtual;
	private RevisaoPleito revisao;	
	private PleitoValorAprovado pleitoValorAprovado;
	private List<PleitoValorAprovado> valoresAprovados;
	private Character indTipoRevisao;
	private List<CaracteristicaCronograma> cronogramas;
	private BigDecimal totalCronograma;
	private List<HistoricoPleitoVO> historicosVO;
	private HistoricoPleitoVO historicoVO;
	private Boolean visaoBasica;
		
	private Anexo anexoCaracteristica;
	private List<Anexo> anexosCaracteristica;
	
	/**
	 * Without the "Incluir Arquivo" permission, the user is redirected to the main page and no
	 * attachment is prepared. The new attachment takes the company id of the current pleito.
	 */
	public void prepareArquivoCarac() {
		if (!coreMBean.getPermissoesAcesso().containsKey( "Ficha Pleito - Arquivos - Incluir Arquivo")) {
			try {
				ExternalContext ectx = this.getFacesCtx().getExternalContext();
				HttpServletRequest req = (HttpServletRequest) ectx.getRequest();			
				ectx.redirect(req.getContextPath() + coreMBean.getMainPage());
			} catch (IOException ioExc) {
				logger.error("IOExc", ioExc);
				addErrorMessage(null, "Erro acessando", ioExc.getMessage());
			}
			return;
		}
		
		anexoCaracteristica = new Anexo();
		anexoCaracteristica.getId().setIdEmpresa(pleito.getId().getIdEmpresa());
		anexosCaracteristica = new ArrayList<Anexo>();
	}	
	
	
	/**
	 * Returns a redirect outcome on success. A null return keeps the user on the current page with
	 * whatever message was queued.
	 */
	public String addRevisao() {
		logger.debug("Adicionando Revisão...");
		if (revisao == null) {
			this.addErrorMessage("revisaoForm", "Erro revisão", "Estrutura de revisão inválida.");
			return null;
		}
		
		if (revisao.getDatRevisao() == null) {
			this.addErrorMessage("revisaoForm", "Erro revisão", "Data de revisão não informada.");
			return null;
		}
		
		if (revisao.getDescricao() == null ||
			revisao.getDescricao().length() == 0) {
			this.addErrorMessage("revisaoForm", "Erro revisão", "Descrição da revisão não informada.");
			return null;
		}
		
		// Only the approved and budgeted codes are copied. Any other value leaves the revision's
		// own type as it was.
		if (indTipoRevisao != null && (indTipoRevisao.equals(TipoRevisao.REVISAO_APROVADA.getCode()) || indTipoRevisao.equals(TipoRevisao.REVISAO_ORCADA.getCode()))) {
			revisao.setTipoRevisao(indTipoRevisao);
		}
		
		List<CaracteristicaPleito> itens = new ArrayList<CaracteristicaPleito>();
		int idx = 0;
		Date sysDate = new Date(System.currentTimeMillis());
		// orcamentoAtual and aprovadoAtual are read in step with caracteristicasRevisao, so both
		// arrays need at least as many entries as the list. For example, the third item reads
		// index 2 of each array.
		for (CaracteristicaPleito itemCaract : caracteristicasRevisao) {
			BigDecimal valorOrcado = orcamentoAtual[idx];
			BigDecimal valorAprovado = aprovadoAtual[idx];
			idx++;
			CaracteristicaPleito itemRevisao = new CaracteristicaPleito();
			itemRevisao.getId().setIdEmpresa(itemCaract.getId().getIdEmpresa());
			itemRevisao.getId().setIdPleito(itemCaract.getId().getIdPleito());
			itemRevisao.getId().setSequencia(itemCaract.getId().getSequencia());
			itemRevisao.setDataCaracteristica(itemCaract.getDataCaracteristica());
			itemRevisao.setOrcamento(itemCaract.getOrcamento());
			itemRevisao.setAprovado(itemCaract.getAprovado());
			itemRevisao.setStatus(itemCaract.getStatus());
			
			// The date is stamped only when the row got a new value. A row with both entries null
			// is copied with its original date and values.
			if (valorOrcado != null || valorAprovado != null) {
				itemRevisao.setDataCaracteristica(sysDate);
			}
			if (valorOrcado != null) {
				itemRevisao.setOrcamento(valorOrcado);
			}
			if (valorAprovado != null) {
				itemRevisao.setAprovado(valorAprovado);
			}
			itens.add(itemRevisao);
		}
		
		try {
			// A false result stops the flow here without adding any message of its own.
			if (pleitoService.saveRevisao(pleito.getId().getIdEmpresa(), pleito.getId().getIdPleito(), revisao, itens, coreMBean.getUsuario().getId())) {
				Map<String, String> parms = new HashMap<String, String>();
				parms.put("Revisão", String.format("%d - %s", revisao.getId().getRevisao(), revisao.getDescricao()));
				parms.put("Tipo revisão", revisao.getTipoRevisao().equals(TipoRevisao.REVISAO_APROVADA.getCode()) ? "Aprovada" : "Orçada");
				this.addFlashMessage("growl", "Revisão", "Revisão incluída com sucesso.");
			} else {
				return null;
			}
		} catch (BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			addErrorMessage(null, "Erro gravando revisão", bizExc);
			return null;
		}
		
		// faces-redirect makes the browser reload the edit page with the ids in the query string.
		// %d needs integer-typed ids.
		return String.format("/pages/pleitos/fichaPleitoEdit.faces?faces-redirect=true&idPleito=%d&idEmpresa=%d", pleito.getId().getIdPleito(), pleito.getId().getIdEmpresa());
	}
	
	/**
	 * Unlike addRevisao, this does not require a revision date.
	 */
	public String updateRevisao() {
		logger.debug("Adicionando Revisão...");
		if (revisao == null) {
			addErrorMessage("revisaoForm", "Erro revisão", "Estrutura de revisão inválida.");
			return null;
		}
		
		if (revisao.getDescricao() == null ||
			revisao.getDescricao().length() == 0) {
			addErrorMessage("revisaoForm", "Erro revisão", "Descrição da revisão não informada.");
			return null;
		}
		
		if (indTipoRevisao != null && (indTipoRevisao.equals(TipoRevisao.REVISAO_APROVADA.getCode()) || indTipoRevisao.equals(TipoRevisao.REVISAO_ORCADA.getCode()))) {
			revisao.setTipoRevisao(indTipoRevisao);
		}
		
		try {
			pleitoService.updateRevisao(revisao, coreMBean.getUsuario().getId());
			addFlashMessage("growl", "Revisão", "Revisão Alterada com sucesso.");
		} catch (BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			addErrorMessage(null, "Erro Salvando revisão", bizExc);
			return null;
		}
		
		return String.format("/pages/pleitos/fichaPleitoEdit.faces?faces-redirect=true&idPleito=%d&idEmpresa=%d", pleito.getId().getIdPleito(), pleito.getId().getIdEmpresa());
	}
	
	/**
	 * A new entry, with neither a sequence nor a view sequence, is appended to both the entity
	 * list and the VO list. An existing entry only refreshes the summary of the selected VO.
	 */
	public void addHistorico() {
		logger.debug("Adicionando histórico da Bean={}", this.historico);
		if (this.historico == null) {
			this.addErrorMessage("histForm", "Erro", "Histórico para alterar não definido.");
			return;
		}
		
		if (historico.getDescricao() == null) {
			this.addErrorMessage("histForm", "Erro", "Descrição do Histórico não definido.");
			return;
		}
		
		if (historico.getDescricao() != null) {
			historico.setDescricao(historico.getDescricao());
		}
		
		if (historico.getDescricaoHtml() != null) {
			historico.setDescricaoHtml(historico.getDescricaoHtml());
		}
		
		if (historicos == null) {
			historicos = new ArrayList<>();
		}
		
		// The boolean flag is stored as the 'S'/'N' character.
		if (historico.isExternoFlag()) {
			historico.setExterno('S');
		} else {
			historico.setExterno('N');
		}
		
		if (historico.getId().getSequencia() == null && historico.getSeqView() == null) {
			// The next view sequence is the highest stored sequence plus one, and null sequences
			// are ignored. Sequences 1, 4 and 2 give 5; an empty list gives 1.
			Integer sequencia = 0;
			for (HistoricoPleito itemHist : historicos) {
				if (itemHist.getId().getSequencia() != null &&
					sequencia < itemHist.getId().getSequencia()) {
					sequencia = itemHist.getId().getSequencia();
				}
			}
			historico.setSeqView(sequencia + 1);
			historicos.add(historico);
			if (historico != null) {
				HistoricoPleitoVO historicoVO = new HistoricoPleitoVO(TipoHistorico.PLEITO);
				historicoVO.setDataHistorico(historico.getDatHistorico());
				historicoVO.setSequenciaAnexo(historico.getSeqArquivo());
				historicoVO.setSeqView(historico.getSeqView());
				historicoVO.setIdResponsavel(historico.getIdResponsavel());
				// The responsible person must already be set, since its name is read here.
				historicoVO.setResponsavel(historico.getResponsavel().getNome());
				historicoVO.setResumo(historico.getDescricao());
				historicoVO.setExterno(historico.getExterno());
				if (historico.getIdAnexo() != null && historico.getAnexo() != null) {
					historicoVO.setAnexo(historico.getAnexo());
				}
				// historicosVO must already exist. Unlike historicos, it is not created here.
				historicosVO.add(historicoVO);
			}
		} else {
			historicoVO.setResumo(historico.getDescricao());
		}
		// Runs for both new and existing entries.
		pleitoService.updateInfoUploadHistorico(this.historico, this.coreMBean.getUsuario().getId());
	}
	
	/**
	 * Document number and sender are both required. A null attachment id means the upload produced
	 * no attachment.
	 */
	public void addArquivoHistorico() {
		if (historico == null) return;
		if (historico.getNroDocumento() == null 
				|| historico.getNroDocumento().isEmpty()) {			
			addErrorMessage("msgAnexoHist", "Erro histórico", "Número do documento não informado.");
			return;
		}
		if (historico.getRemetente() == null
				|| historico.getRemetente().isEmpty()) {			
			addErrorMessage("msgAnexoHist", "Erro histórico", "Remetente do documento não informado.");
			return;
		}

		try {
			logger.debug("Adicionando arquivo ao histórico=" + this.historico.getId().getSequencia());
			if (historico.getIdAnexo() != null) {
				pleitoService.updateInfoUploadHistorico(this.historico, this.coreMBean.getUsuario().getId());
				fillHistoricoPleito();
				addFlashMessage("growl", "Histórico", "Arquivo de Histórico incluído com sucesso.");
			} else {
				addErrorMessage(null, "Histórico", "Impossível incluir histórico/anexo, erro de servidor. Repita a operação.");
			}
		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Erro histórico", bizExc.getMessage());
		}
	}
	
	public void addCaracteristica() {
		logger.debug("Adicionando caracteristica da Bean={}", this.caracteristica);
		if (this.caracteristica == null) {
			addErrorMessage("caracForm", "Erro caracteristica", "Caracteristica para alterar não definida.");
			return;
		}
		
		if (this.caracteristica.getBase().getDescricao() == null &&
			this.caracteristica.getBase().getLocalizacao() == null) {
			addErrorMessage("caracForm", "Erro caracteristica", "Informe ao menos descrição ou localização.");
			return;
		}
		
		if (caracteristicasVO == null) {
			caracteristicasVO = new ArrayList<>();
		}
		
		// A new characteristic gets the highest sequence in caracteristicasVO plus one. Sequences
		// 2 and 5 give 6.
		if (caracteristica.getId().getSequencia() == null) {
			Integer sequencia = 0;
			for (CaracteristicaRevisaoVO itemCarac : caracteristicasVO) {
				if (itemCarac.getSeqCaracteristica() != null &&
					sequencia < itemCarac.getSeqCaracteristica()) {
					sequencia = itemCarac.getSeqCaracteristica();
				}
			}
			caracteristica.getId().setSequencia(sequencia + 1);
		}
		
		CaracteristicaPleitoBase base = this.caracteristica.getBase();
		
		// If both the base type and indTipoRevisao are null, the getTipo() call below fails.
		if (base.getTipo() == null) {
			base.setTipo(indTipoRevisao);
		}
		// Type 'O' starts at revision 0 and 'A' at revision 1. Any other type leaves the revision
		// null.
		if (base.getRevisao() == null) {
			if (base.getTipo().equals('O')) {
				base.setRevisao(0);
			} else if (base.getTipo().equals('A')) {
				base.setRevisao(1);
			}
		}
		
		// First revision in the list of the current type
		Integer ultimaRevisao = null;
		if (revisoes != null && !revisoes.isEmpty()) {
			for (RevisaoPleito rev : revisoes) {
				if (rev.getTipoRevisao().equals(indTipoRevisao)) {
					ultimaRevisao = rev.getId().getRevisao();
					break;
				}
			}
		}
		// cronogramas must be non-null. Every schedule row takes the characteristic's sequence,
		// and the revision only when one of the current type was found.
		for (CaracteristicaCronograma crono : cronogramas) {
			crono.getId().setSequencia(this.caracteristica.getId().getSequencia());
			if (ultimaRevisao != null) {
				crono.getId().setRevisao(ultimaRevisao);
			}
		}
		// The basic view skips the schedule total check. It falls back to the company's default
		// adjustment index when none is chosen.
		if (visaoBasica != null && visaoBasica) {
			if (this.caracteristica.getIdIndice() == null) {
				this.caracteristica.setIdIndice(empresaFicha.getIdIndiceReajuste());
			}
		} else {
			//Verificando Total Cronograma
			if (this.verifyTotalCronograma(this.cronogramas)) {
				// The checked schedule total becomes the budgeted or the approved value, depending
				// on the revision type being edited.
				if (indTipoRevisao != null && indTipoRevisao.equals(TipoRevisao.REVISAO_ORCADA.getCode())) {
					this.caracteristica.setOrcamento(totalCronograma);
				} else if (indTipoRevisao != null && indTipoRevisao.equals(TipoRevisao.REVISAO_APROVADA.getCode())) {
					this.caracteristica.setAprovado(totalCronograma);
				}
				if (ultimaRevisao != null) {
					this.caracteristica.getId().setRevisao(ultimaRevisao);
				}
			} else {
				addErrorMessage("caracForm", "Erro caracteristica", "Os valores dos anos no Cronograma não se igualam ao valor no total da Característica.");
				return;
			}
		}
		caracteristica.setCronograma(this.cronogramas);
		// A null pleito id means the pleito is not yet stored. In that case the characteristic
		// only goes to the in-memory lists, to be saved with the pleito.
		if (pleito.getId().getIdPleito() != null) {
			try {
				Pleito pleitoDB = pleitoService.getPleitoById(pleito.getId().getIdPleito(), pleito.getId().getIdEmpresa());
				// visaoBasica is unboxed here, so it must be non-null on this path.
				if (visaoBasica) {
					if (caracteristica.getBase().getTipo().equals(TipoRevisao.REVISAO_ORCADA.getCode())) {
						caracteristica.setOrcamento(this.totalCronograma);
					} else if (caracteristica.getBase().getTipo().equals(TipoRevisao.REVISAO_APROVADA.getCode())) {
						caracteristica.setAprovado(this.totalCronograma);
					}
				}
				pleitoService.saveCaracteristica(pleitoDB, caracteristica, coreMBean.getUsuario().getId(), this.empresaFicha.getIndiceReajuste().getIndiceIrt(), visaoBasica, this.getIPExterno());
			} catch (BusinessException bizExc) {
				logger.error("BizExc", bizExc);
				addErrorMessage("caracForm", "Erro adicionando Caracteristica", bizExc.getMessage());
				return;
			}
		} else {
			if (this.caracteristicas == null) {
				this.caracteristicas = new ArrayList<>();
			}
			this.caracteristicas.add(this.caracteristica);
			//se criado novo pleito, ainda livre, segue novo fluxo:
			CaracteristicaRevisaoVO revisao = new CaracteristicaRevisaoVO(this.caracteristica);
			revisao.setValorOrcadoInicial(caracteristica.getOrcamento());
			revisao.setValorAprovadoInicial(caracteristica.getAprovado());
			revisao.setAnosCronogramas(cronogramas);
			this.caracteristicasVO.add(revisao);
		}
		this.fillCaracteristicas();
	}
	
	/**
	 * Replaces the entry whose id equals the edited one, or appends it. This changes only the
	 * in-memory list and does not call the service.
	 */
	public void addPleitoAprovado() {
		if (this.pleitoValorAprovado == null) {
			this.addErrorMessage("valorAprovadoForm", "Erro Valor Aprovado", "Valor Aprovado não preenchido");
			return;
		}
		
		logger.debug("Adicionando Valores dos Pleitos aprovados da Bean={}", this.pleitoValorAprovado);
		if (this.valoresAprovados == null) {
			this.valoresAprovados = new ArrayList<PleitoValorAprovado>();
		}
		int idxPle = -1;
		for (int i = 0; i < this.valoresAprovados.size(); i++) {
			if (this.valoresAprovados.get(i).getId().equals(this.pleitoValorAprovado.getId())) {
				idxPle = i;
				break;
			}
		}
		if (idxPle > -1) {
			this.valoresAprovados.set(idxPle, this.pleitoValorAprovado);
		} else {
			this.valoresAprovados.add(this.pleitoValorAprovado);
		}
	}
	
	public void prepareValorAprovado() {
		this.pleitoValorAprovado = new PleitoValorAprovado();
		this.pleitoValorAprovado.getId().setIdEmpresa(this.pleito.getId().getIdEmpresa());
		this.pleitoValorAprovado.getId().setIdPleito(this.pleito.getId().getIdPleito());
	}	
	
	/**
	 * Scans from the end and returns after the first match, so at most one entry is removed. When
	 * no id matches, nothing happens and no message is shown.
	 */
	public void removePleitoAprovado() {
		logger.debug("Removendo pleitoValorAprovado");
		if (this.pleitoValorAprovado == null) {
			this.addErrorMessage(null, "Pleitos Aprovados", "É necessário selecionar um valor de pleito para esta operação.");
			return;
		}
		
		try {
			for (int i = valoresAprovados.size() - 1; i >= 0; i--) {
				if (this.valoresAprovados.get(i).getId().equals(this.pleitoValorAprovado.getId())) {
					// The entry leaves the list before the service call. If the service throws,
					// the entry stays removed from the view.
					this.valoresAprovados.remove(i);
					pleitoService.removeValoreAprovado(
							this.pleitoValorAprovado.getId().getIdPleito(), 
							this.pleitoValorAprovado.getId().getIdEmpresa(), 
							this.pleitoValorAprovado.getId().getAnoConcessao(),
							this.pleitoValorAprovado.getId().getTipoCaracteristica(),
							this.pleitoValorAprovado.getId().getTipoFluxoCaixa());
					this.addFlashMessage("growl", "Valor Aprovado", "O Valor Aprovado foi removido com sucesso.");
					return;
				}
			}
		} catch (BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			addErrorMessage(null, "Erro removendo valor aprovado", bizExc);
		}
	}	
	
	/**
	 * A selection flagged as the new view goes through addCaracteristica instead of the update
	 * path.
	 */
	public void updateCaracteristica() {
		logger.debug("Modificando caracteristica...");
		if (this.selecaoCaracteristica == null) {
			addErrorMessage("caracEditForm", "Seleção característica", "Característica para alterar não definida.");
			return;
		}
				
		this.caracteristica = this.selecaoCaracteristica.toCaracteristica();
				
		CaracteristicaPleitoBase base = this.caracteristica.getBase();
		
		Boolean newVisao = this.selecaoCaracteristica.getNewVisao();
		if (newVisao != null && newVisao) {
			this.addCaracteristica();
		} else {
		
			try {
				if (this.visaoBasica != null && this.visaoBasica) {
					// In the basic view, revision 0 carries the budgeted value and revision 1 the
					// approved one. The other value is cleared.
					if (this.selecaoCaracteristica.getRevisao().equals(0)) {
						this.caracteristica.setOrcamento(this.totalCronograma);
						this.caracteristica.setAprovado(null);
					} else if (this.selecaoCaracteristica.getRevisao().equals(1)) {
						this.caracteristica.setOrcamento(null);
						this.caracteristica.setAprovado(this.totalCronograma);
					}
				}			
				
				List<CaracteristicaCronograma> cronograma = this.selecaoCaracteristica.getAnosCronogramas();
				// A missing schedule is reported with the same message as a total mismatch.
				if (cronograma == null ) {
					addErrorMessage("caracForm", "Erro caracteristica", "Os valores dos anos no Cronograma não se igualam ao valor no total da Característica.");
					return;
				} else {
					// The schedule is stored before its total is verified.
					pleitoService.updateCronograma(cronograma, pleito.getIdUsuarioIns());
				}
				// If the totals differ, the values set above are kept and no error is raised here.
				if (verifyTotalCronograma(cronograma)) {
					if (base.getTipo() != null && base.getTipo().equals(TipoRevisao.REVISAO_ORCADA.getCode())) {
						this.caracteristica.setOrcamento(this.totalCronograma);
						caracteristica.setAprovado(null);
					} else if (base.getTipo() != null && base.getTipo().equals(TipoRevisao.REVISAO_APROVADA.getCode())) {
						caracteristica.setOrcamento(null);
						caracteristica.setAprovado(this.totalCronograma);
					} 
				}
				// The base record is updated before the characteristic itself.
				pleitoService.updateCaracteristicaBase(base, visaoBasica, coreMBean.getUsuario().getId());
				
				pleitoService.updateCaracteristica(this.caracteristica, visaoBasica, coreMBean.getUsuario().getId());
				
				this.fillCaracteristicas();
				this.addFlashMessage("growl", "Característica", "Alteração realizada com sucesso.");
				
			} catch (BusinessException bizExc) {
				logger.error("bizExc", bizExc);
				addErrorMessage(null, "Update Caract.", bizExc.getMessage());
			}
		}
	}
	
	
}
