package br.com.galmetec.gesconsys.actions.pleito;

import br.com.galmetec.gesconsys.actions.core.BaseMBean;
import br.com.galmetec.gesconsys.actions.core.CoreMBean;
import br.com.galmetec.gesconsys.beans.core.IndiceReajuste;
import br.com.galmetec.gesconsys.beans.core.TipoModulo;
import br.com.galmetec.gesconsys.beans.core.TipoRevisao;
import br.com.galmetec.gesconsys.beans.ged.Anexo;
import br.com.galmetec.gesconsys.beans.geral.Empresa;
import br.com.galmetec.gesconsys.beans.geral.TipoFluxoCaixa;
import br.com.galmetec.gesconsys.beans.pleito.CaracteristicaCronograma;
import br.com.galmetec.gesconsys.beans.pleito.CaracteristicaPleito;
import br.com.galmetec.gesconsys.beans.pleito.CaracteristicaRevisaoVO;
import br.com.galmetec.gesconsys.beans.pleito.HistoricoPleito;
import br.com.galmetec.gesconsys.beans.pleito.HistoricoPleitoVO;
import br.com.galmetec.gesconsys.beans.pleito.Pleito;
import br.com.galmetec.gesconsys.beans.pleito.PleitoValorAprovado;
import br.com.galmetec.gesconsys.beans.pleito.RevisaoPleito;
import br.com.galmetec.gesconsys.beans.pleito.TipoHistorico;
import br.com.galmetec.gesconsys.business.CoreService;
import br.com.galmetec.gesconsys.business.services.CorrespondenciaService;
import br.com.galmetec.gesconsys.business.services.PleitoService;
import br.com.galmetec.gesconsys.exceptions.BusinessException;
import br.com.galmetec.gesconsys.ged.business.GedService;
import br.com.galmetec.gesconsys.utils.io.UploadedFileInfo;
import jakarta.faces.context.ExternalContext;
import jakarta.faces.view.ViewScoped;
import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.primefaces.event.FileUploadEvent;
import org.primefaces.model.file.UploadedFile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * View-scoped bean behind the pleito sheet. It keeps the selected characteristic and its yearly
 * schedule, the history list and the attachments between requests of the same view.
 */
@Component("fichaPleitoMBean")
@ViewScoped
public class FichaPleitoMBean extends BaseMBean implements Serializable {
	
	private Logger logger = LoggerFactory.getLogger(FichaPleitoMBean.class);
	@Autowired
	private CoreService coreService;
	@Autowired
	private GedService gedService;
	@Autowired
	private PleitoService pleitoService;
	@Autowired
	private CorrespondenciaService correspondenciaService;
	
	@Autowired
	private CoreMBean coreMBean;
	
	private Pleito pleito;
	private Empresa empresaFicha;
	
	private Integer idRevisao;
	
	private List<CaracteristicaRevisaoVO> caracteristicasVO;
	
		
	private CaracteristicaRevisaoVO selecaoCaracteristica;
	

	private List<HistoricoPleito> historicos;
	private HistoricoPleito historico;
	
	private RevisaoPleito revisao;
	private PleitoValorAprovado pleitoValorAprovado;
	private List<CaracteristicaCronograma> cronogramas;
	private BigDecimal totalCronograma;
	private List<TipoFluxoCaixa> tiposFluxoCaixa;
    
    private List<HistoricoPleitoVO> historicosVO;
    private HistoricoPleitoVO historicoVO;
	private Boolean visaoBasica;
	
	private List<IndiceReajuste> indiceReajuste;
	private Anexo anexoCaracteristica;
	private List<Anexo> anexosCaracteristica;
	
	/**
	 * Without the remove permission the user is sent to the main page. Nothing is removed even
	 * when the redirect itself fails.
	 */
	public void removeCaracteristica() {
		if ( !coreMBean.getPermissoesAcesso().containsKey("Ficha Pleito - Características - Remover") ) {
			try {
				ExternalContext ectx = getFacesCtx().getExternalContext();
				HttpServletRequest req = (HttpServletRequest) ectx.getRequest();
				ectx.redirect(req.getContextPath() + coreMBean.getMainPage());
			} catch (IOException ioExc) {
				logger.error("IOExc", ioExc);
				addErrorMessage(null, "Erro acessando", ioExc.getMessage());
			}
			return;
		}

		if ( this.selecaoCaracteristica == null ) {
			addErrorMessage(null, "Características", "É necessário selecionar uma característica para esta operação.");
			return;
		}

		CaracteristicaRevisaoVO caracView = this.selecaoCaracteristica;
		logger.debug("Removendo Característica", caracView.getSeqCaracteristica());
		try {
			Integer revisao = caracView.getRevisao();
			// In the basic view the revision comes from idRevisao, not from the selected row.
			if ( visaoBasica != null && visaoBasica && idRevisao != null ) {
				revisao = idRevisao;
			}
			pleitoService.removeCaracteristica(caracView.getIdPleito(), 
											   caracView.getIdEmpresa(),
											   caracView.getSeqCaracteristica(),		
											   revisao, 
											   getIPExterno(),
											   this.coreMBean.getUsuario().getId());
			fillCaracteristicas();
			// The selection is cleared only after a successful removal, so a failed removal can be
			// retried on the same row.
			this.selecaoCaracteristica = null;			
		} catch (BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			addErrorMessage(null, "Erro removendo característica", bizExc);
		}
	}
	

	

	/**
	 * Loads the schedule of the selected characteristic for the given revision and pads it to one
	 * row per year. Returns false after a missing permission or a failed lookup; callers must then
	 * stop.
	 */
	private boolean internalEditCaracteristica(Integer nroRevisao) {
		if ( !coreMBean.getPermissoesAcesso().containsKey("Ficha Pleito - Características - Modificar") ) {
			try {
				ExternalContext ectx = getFacesCtx().getExternalContext();
				HttpServletRequest req = (HttpServletRequest) ectx.getRequest();
				ectx.redirect(req.getContextPath() + coreMBean.getMainPage());
			} catch (IOException ioExc) {
				logger.error("IOExc", ioExc);
				addErrorMessage(null, "Erro acessando", ioExc.getMessage());
			}
			return false;
		}
		
		List<CaracteristicaCronograma> cronogramasAnos = null;
		
		try {
			cronogramasAnos = pleitoService.findCronograma(this.selecaoCaracteristica.getIdEmpresa(), 
					  									   this.selecaoCaracteristica.getIdPleito(), 
					  									   this.selecaoCaracteristica.getSeqCaracteristica(), 
					  									   nroRevisao);
			
			tiposFluxoCaixa = pleitoService.findTiposFluxosCaixa(null);
		} catch (BusinessException bizExc) {
			logger.error("EJBExc", bizExc);
			addErrorMessage(null, "BizExc", bizExc);
			return false;
		}
		// The argument only sets capacity, not size. getAnosConcessao must not be null here.
		ArrayList<CaracteristicaCronograma> loopCrono = new ArrayList<CaracteristicaCronograma>(this.empresaFicha.getAnosConcessao());
		
		Map<Integer, Boolean> anosMap = new HashMap<Integer, Boolean>();
		
		for (CaracteristicaCronograma crono : cronogramasAnos) {
			loopCrono.add(crono);
			anosMap.put(crono.getId().getAno(), true);
		}
		
		Integer ano = null;
		//Completa o cronograma com os anos ainda ausentes, com valor zero
		for (int i = 0; i <= (this.empresaFicha.getAnosConcessao() - cronogramasAnos.size()); i++) {
			CaracteristicaCronograma cronograma = new CaracteristicaCronograma();
			cronograma.getId().setIdEmpresa(this.selecaoCaracteristica.getIdEmpresa());
			cronograma.getId().setIdPleito(this.selecaoCaracteristica.getIdPleito());
			cronograma.getId().setRevisao(nroRevisao);
			cronograma.getId().setSequencia(this.selecaoCaracteristica.getSeqCaracteristica());
			ano = 0;
			// Picks the lowest free year. If every year up to anosConcessao is taken, ano ends at
			// anosConcessao + 1.
			while ( anosMap.containsKey(ano) ) {
				ano++;
				if ( ano > empresaFicha.getAnosConcessao() ) {
					break;
				}
			}
			anosMap.put(ano, true);
			cronograma.getId().setAno(ano);
			cronograma.setValor(BigDecimal.ZERO);
			loopCrono.add(cronograma);
		}
		
		// visaoBasica must be set before this; comparing it to false unboxes it.
		if ( visaoBasica == false ) {
			this.totalCronograma= BigDecimal.ZERO;
			
			// Only stored rows are summed; the padded rows are zero and would not change the
			// total.
			for (CaracteristicaCronograma caracCrono : cronogramasAnos) {
				if ( caracCrono.getValor() != null ) {
					totalCronograma = totalCronograma.add(caracCrono.getValor());
				}
			}
		} else if (selecaoCaracteristica.getTipoRevisao().equals('O')) {
			totalCronograma = selecaoCaracteristica.getValorOrcadoInicial();
			
		} else {
			totalCronograma = selecaoCaracteristica.getValorAprovadoInicial();
		}
		this.selecaoCaracteristica.setAnosCronogramas(loopCrono);		
		return true;
	}
	
	public void editVisao (Boolean newVisao, String tipoRevisao, Integer seqCaracteristica) {
		logger.debug("Modificando visão newVisao={}, tipoRevisao={}, seqCaracteristica={}...", new Object[] {newVisao, tipoRevisao, seqCaracteristica} );
		
		if ( seqCaracteristica == null ) {
			addErrorMessage("growl", "Seleção", "Caracteristica para alterar não selecionada.");
			return;
		}
		char tipoRevisaoCode = tipoRevisao.charAt(0);
		// 'O' selects revision 0 and any other code selects revision 1.
		int nroRevisao = (tipoRevisaoCode == 'O') ? 0 : 1;
		
		for (CaracteristicaRevisaoVO item : caracteristicasVO) {
			// When newVisao is false the revision number must also match. Otherwise the first row
			// with the same type and sequence is taken.
			if ( item.getTipoRevisao().equals(tipoRevisao.charAt(0)) && item.getSeqCaracteristica().equals(seqCaracteristica)) {
				if ( newVisao != null && ! newVisao) {
					if ( item.getRevisao().equals(nroRevisao) ) {			
						this.selecaoCaracteristica = item;
						break;
					}
				} else {
					this.selecaoCaracteristica = item;
					break;
				}
			}
		}
		
		if ( this.selecaoCaracteristica == null) {
			addErrorMessage("growl","Seleção", "Caracteristica para alterar não encontrada.");
			return;
		}
		
		//-- Obtendo os indices de Reajuste para depois serem utilizados
    	List<IndiceReajuste> indices = coreService.findIndicesReajuste(null, this.coreMBean.getEmpresaUser().getEmpresa().getId());
    	indiceReajuste = new ArrayList<>();
    	// Only indices whose usage type text contains "REE" are kept for the form.
    	for( IndiceReajuste indice : indices) {
    		//-- Somente os indices com tipo de uso 'REE' sao mantidos
    		if( indice.getTipoUso().toString().contains("REE")) {
    				indiceReajuste.add(indice);
    		}
    	}
		
		Integer idPleito = this.selecaoCaracteristica.getIdPleito(); 
		Integer idEmpresa =	this.selecaoCaracteristica.getIdEmpresa();
		Integer seqCaract =	this.selecaoCaracteristica.getSeqCaracteristica();
		String localizacao=	this.selecaoCaracteristica.getLocalizacao();
		String descricao = this.selecaoCaracteristica.getDescricao();
		String status = this.selecaoCaracteristica.getStatusCaracteristica();
		
		String tipo = this.selecaoCaracteristica.getTipoCaracteristica();
		
		//-- Pegando o Anexo da Caracteristica do Pleito
		List<CaracteristicaPleito> caracItems = pleitoService.findCaracteristicasPleito(idPleito,idEmpresa,nroRevisao,seqCaract);
		anexoCaracteristica = null;
		anexosCaracteristica = null;
		selecaoCaracteristica.setIdAnexo(null);
		// If several rows carry an attachment, the last one wins. The list then holds that single
		// attachment.
		for(CaracteristicaPleito item: caracItems) {
			if(item.getIdAnexo()!=null) {
				selecaoCaracteristica.setIdAnexo(item.getIdAnexo());
				anexoCaracteristica = gedService.getAnexoById(idEmpresa, selecaoCaracteristica.getIdAnexo());
				anexosCaracteristica = new ArrayList<>();
				anexosCaracteristica.add(anexoCaracteristica);
			}			
		}
		
		// Both branches below overwrite this total unless internalEditCaracteristica returns
		// early.
		if ( this.selecaoCaracteristica.getValorOrcadoAtual() != null ) {
			this.totalCronograma = this.selecaoCaracteristica.getValorOrcadoAtual();			
		} 
		
		
		if ( newVisao != null && newVisao ) {
			CaracteristicaRevisaoVO visao = new CaracteristicaRevisaoVO();
			visao.setNewVisao(newVisao);
			Integer idIndice = null;
			if ( tipoRevisaoCode == TipoRevisao.REVISAO_ORCADA.getCode() ) {
				visao.setRevisao(0);
				idIndice = this.selecaoCaracteristica.getIdIndiceInicial();
				visao.setIdIndiceInicial(idIndice);
			} else {
				visao.setRevisao(1);
				idIndice = this.selecaoCaracteristica.getIdIndiceAtual();
				visao.setIdIndiceAtual(idIndice);
			}
			visao.setIdEmpresa(this.pleito.getId().getIdEmpresa());
			visao.setIdPleito(this.pleito.getId().getIdPleito());
			visao.setSeqCaracteristica(seqCaract);
			visao.setLocalizacao(localizacao);
			visao.setDescricao(descricao);
			visao.setStatusCaracteristica(status);
			visao.setTipoCaracteristica(tipo);
			visao.setTipoRevisao(tipoRevisaoCode);
			visao.setIdUsuarioIns(this.coreMBean.getUsuario().getId());
			visao.setDatHorCadastro(new Date(System.currentTimeMillis()));
			// The characteristic date is cut to midnight, while datHorCadastro keeps the current
			// time.
			Date dateTime = DateUtils.truncate(new Date(System.currentTimeMillis()), Calendar.DATE);
			visao.setDataCaracteristica(dateTime);
			
			
			this.selecaoCaracteristica = visao;
			
			// A new view starts with zeroed rows for year 0 plus 1..anosConcessao. Example: 3
			// years of concession give 4 rows, years 0 to 3. These rows carry no revision or
			// sequence.
			cronogramas = new ArrayList<>();
			CaracteristicaCronograma cronograma = new CaracteristicaCronograma();
			cronograma.getId().setIdEmpresa(this.pleito.getId().getIdEmpresa());
			cronograma.getId().setIdPleito(this.pleito.getId().getIdPleito());
			cronograma.getId().setAno(0);
			cronograma.setValor(BigDecimal.ZERO);
			cronogramas.add(cronograma);
			
			// Without anosConcessao only the year 0 row exists.
			if ( empresaFicha.getAnosConcessao() != null ) {
				for (int i = 1; i <= empresaFicha.getAnosConcessao(); i++) {
					CaracteristicaCronograma crono = new CaracteristicaCronograma();
					crono.getId().setIdEmpresa(this.pleito.getId().getIdEmpresa());
					crono.getId().setIdPleito(this.pleito.getId().getIdPleito());
					crono.getId().setAno(i);
					crono.setValor(BigDecimal.ZERO);
					cronogramas.add(crono);
				}
			}
			this.selecaoCaracteristica.setAnosCronogramas(cronogramas);
			
			this.totalCronograma = BigDecimal.ZERO;
			
		} else {
			this.selecaoCaracteristica.setNewVisao(false);
			this.selecaoCaracteristica.setTipoRevisao(tipoRevisaoCode);
			if ( tipoRevisaoCode == TipoRevisao.REVISAO_ORCADA.getCode() ) {
				this.selecaoCaracteristica.setRevisao(0);
			} else {
				this.selecaoCaracteristica.setRevisao(1);
				// The approved revision shows the approved TIR as the editable value.
				this.selecaoCaracteristica.setValorTir(this.selecaoCaracteristica.getValorTirAprovado());
			}
			
			// Same revision number as nroRevisao above. Returning here leaves the selection
			// switched but without a padded schedule.
			if ( ! internalEditCaracteristica(tipoRevisaoCode == TipoRevisao.REVISAO_ORCADA.getCode() ? 0 : 1) ) {
				return ;
			}
			
		}
		
	}
	

	public void editCaracteristica() {
		logger.debug("Modificando caracteristica...");
		
		if ( this.selecaoCaracteristica == null ) {
			addErrorMessage(null, "Erro caracteristica", "Selecione uma característica para editar.");
			return;
		}
		// A missing TIR falls back to the approved one before the schedule is loaded.
		if(this.selecaoCaracteristica.getValorTir()==null) {
			this.selecaoCaracteristica.setValorTir(this.selecaoCaracteristica.getValorTirAprovado());
		}
		if ( ! internalEditCaracteristica(this.selecaoCaracteristica.getRevisao()) ) {
			return;
		}
		
		
		try {
			tiposFluxoCaixa = pleitoService.findTiposFluxosCaixa(null);
		} catch (BusinessException bizExc) {
			logger.error("BizExc", bizExc);
			addErrorMessage(null, "BizExc", bizExc);
		}
	}
	
	
	
	public void editValoreAprovado() {
		logger.debug("Modificando valores aprovados...");		
		if ( this.pleitoValorAprovado == null ) {
			addErrorMessage(null, "Erro Valor Aprovado", "Valor Aprovado para alterar não definido.");
			return;
		}
		
	}
	
	public void editHistorico() {
		logger.debug("Modificando histórico...");
		
		if ( !coreMBean.getPermissoesAcesso().containsKey("Ficha Pleito - Históricos - Modificar") ) {
			try {
				ExternalContext ectx = getFacesCtx().getExternalContext();
				HttpServletRequest req = (HttpServletRequest) ectx.getRequest();
				ectx.redirect(req.getContextPath() + coreMBean.getMainPage());
			} catch (IOException ioExc) {
				logger.error("IOExc", ioExc);
				addErrorMessage(null, "Erro acessando", ioExc.getMessage());
			}
			return;
		}
		
		if ( this.historicoVO == null ) {
			addErrorMessage(null, "Erro histórico", "Histórico para alterar não definido.");
			return;
		}
		
		// Histories that come from correspondence cannot be edited here; they are only unlinked in
		// removeHistorico.
		if ( this.historicoVO.getTipo().equals(TipoHistorico.CORRESPONDENCIA) ) {
			addErrorMessage(null, "Erro histórico", "Histórico com origem em correspondências.");
			return;
		}
		
		
		// If no sequence matches, historico keeps whatever it held before.
		for (HistoricoPleito hist : historicos) {
			if ( hist.getId().getSequencia().equals(this.historicoVO.getSeqView()) ) {
				this.historico = hist;				
				break;
			}
		}
	}
	
	
	
	public void removeHistorico() {
		logger.debug("Removendo histórico da Bean={}", historico);
		if ( !coreMBean.getPermissoesAcesso().containsKey("Ficha Pleito - Históricos - Remover") ) {
			try {
				ExternalContext ectx = getFacesCtx().getExternalContext();
				HttpServletRequest req = (HttpServletRequest) ectx.getRequest();
				ectx.redirect(req.getContextPath() + coreMBean.getMainPage());
			} catch (IOException ioExc) {
				logger.error("IOExc", ioExc);
				addErrorMessage(null, "Erro acessando", ioExc.getMessage());
			}
			return;
		}
		
		

		if ( this.historicoVO == null ) {
			addErrorMessage("growl", "Histórico", "É necessário selecionar um histórico para esta operação.");
			return;
		}		
		logger.debug("Removendo Historico sequencia =", this.historicoVO.getSeqView());
		
		// Correspondence histories are not deleted; the else branch only clears their link to this
		// pleito.
		if ( ! this.historicoVO.getTipo().equals(TipoHistorico.CORRESPONDENCIA) ) {
			historico = pleitoService.getPleitoHistoricoBySeq(pleito.getId().getIdPleito(), pleito.getId().getIdEmpresa(), this.historicoVO.getSeqView());
			// Walks backwards so removing index i does not shift entries not yet visited.
			// historicos and historicosVO must stay aligned index for index, because the same i is
			// removed from both.
			for (int i = historicos.size()-1; i >= 0; i--) {
				if ( historicos.get(i).getSeqView().equals(this.historicoVO.getSeqView()) ) {
					
					Boolean confirmacao = false;
					// The history is deleted only when it has no attachment or its attachment was
					// removed first. Otherwise the history stays and an error is shown.
					if(historico.getIdAnexo()!=null) {
						confirmacao = pleitoService.removeAnexoHistorico(historico, this.coreMBean.getUsuario().getId());
					}else {
						confirmacao = true;
					}
					if(confirmacao) {
						if ( pleitoService.removeHistorico(historico.getId().getIdPleito(), 
								historico.getId().getIdEmpresa(), 
								historico.getId().getSequencia(), 
								this.coreMBean.getUsuario().getId(),
								getIPExterno()) ) {						
							historicos.remove(i);
							historicosVO.remove(i);
							Map<String, String> parms = new HashMap<String, String>();
							parms.put("Histórico", historico.getDescricaoHtml());
							addFlashMessage("growl", "Histórico", "O Histórico foi removido com sucesso .");
						}
						// Stops at the first matching sequence whether or not the delete
						// succeeded.
						break;						
					} else {
						addErrorMessage(null, "Anexo Histórico", "Não foi possivel excluir o anexo desse Histórico.");
						break;						
					}					
				}
			}			
		} else { 			
			// Passing null as the pleito breaks the link between the correspondence and this
			// pleito.
			correspondenciaService.savePleito(pleito.getId().getIdEmpresa(), historicoVO.getIdReferencia(), null, this.coreMBean.getUsuario().getId());
			addFlashMessage("growl", "Histórico", "Ligação com Correspondência removida com sucesso.");
		}		
		// The list is reloaded in every case, including a failed removal, so the view reflects
		// what is stored.
		fillHistoricoPleito();
		
	}

		

	public void handleUploadHistorico(FileUploadEvent event) {
		logger.debug("Efetuando upload Histórico, arquivo=" + event.getFile().getFileName());

		// An upload needs a history picked first by editHistorico.
		if ( historico == null ) {
			addErrorMessage("msgAnexoHist", "Upload histórico", "É necessário selecionar um histórico para esta operação.");
			return;
		
		}
		// The extension is lowercased so the check ignores case.
		String extensao = FilenameUtils.getExtension(event.getFile().getFileName()).toLowerCase();

		if(!validaDocumento(extensao)){
			addErrorMessage("msgAnexoHist", "Anexo Historico", "Extensão do arquivo não é válida!");
			return;
		}	
		
		UploadedFile file = event.getFile();
				
		// try-with-resources closes the upload stream once the attachment has been created or has
		// failed.
		try ( InputStream istream = file.getInputStream() ) {
						
			UploadedFileInfo fileInfo = new UploadedFileInfo (file.getFileName(),
																file.getContentType(),
					                                            file.getSize(),
					                                            istream);
			
			Anexo anexo = gedService.createAnexo(pleito.getId().getIdEmpresa(),
                    							 TipoModulo.PLEITOS.getSigla(),
                    							 "Histórico", "Anexos do Histórico de Pleitos", "Pleitos\\Históricos",
                    							 null, pleito.getIdAreaInteressada(), fileInfo, this.coreMBean.getUsuario().getId(), LocalDateTime.now(), null, null);
			
			
			// This only sets the attachment id and file sequence on the in-memory history; this
			// method does not save the history.
			historico.setIdAnexo(anexo.getId().getIdAnexo());
			historico.setSeqArquivo(pleitoService.getNextSeqArquivoHistorico(pleito.getId().getIdEmpresa(),pleito.getId().getIdPleito()));
			
		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Erro upload", bizExc);
		} catch (IOException ioExc) {
			logger.error("ioExc", ioExc);
			addErrorMessage(null, "Erro upload", ioExc.getMessage());
		}
		
	}
	
	
}
