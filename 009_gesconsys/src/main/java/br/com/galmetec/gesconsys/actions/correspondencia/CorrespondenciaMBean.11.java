package br.com.galmetec.gesconsys.actions.correspondencia;

import br.com.galmetec.gesconsys.actions.core.BaseMBean;
import br.com.galmetec.gesconsys.actions.core.CoreMBean;
import br.com.galmetec.gesconsys.actions.core.MainMBean;
import br.com.galmetec.gesconsys.actions.kartado.KartadoIntegravel;
import br.com.galmetec.gesconsys.beans.correspondencia.Correspondencia;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaAnexo;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaResponsavel;
import br.com.galmetec.gesconsys.beans.correspondencia.TipoAprovacaoCorrespondencia;
import br.com.galmetec.gesconsys.beans.correspondencia.TipoStatusCorrespondencia;
import br.com.galmetec.gesconsys.beans.correspondencia.TipoStatusResponsavel;
import br.com.galmetec.gesconsys.beans.geral.EmpresaArea;
import br.com.galmetec.gesconsys.beans.seguranca.Usuario;
import br.com.galmetec.gesconsys.business.dao.correspondencia.CorrespondenciaDAO;
import br.com.galmetec.gesconsys.business.services.CadastroService;
import br.com.galmetec.gesconsys.business.services.CorrespondenciaService;
import br.com.galmetec.gesconsys.exceptions.BusinessException;
import br.com.galmetec.gesconsys.utils.io.UploadedFileInfo;
import jakarta.faces.context.FacesContext;
import jakarta.faces.view.ViewScoped;
import java.io.Serializable;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * This is a view-scoped bean for the correspondence screen. Actions report results through flash
 * messages and then refresh the view.
 */
@Component("correspondenciaMBean")
@ViewScoped
public class CorrespondenciaMBean extends BaseMBean implements Serializable, KartadoIntegravel {

	private Logger logger = LoggerFactory.getLogger(CorrespondenciaMBean.class);

	@Autowired
	private CadastroService cadastroService;
	
	@Autowired
	private CorrespondenciaService correspondenciaService;
	
	@Autowired
	private CoreMBean coreMBean;	

	@Autowired
	private MainMBean mainMBean;	

	private Correspondencia correspondencia;

	private List<CorrespondenciaAnexo> anexos;
	private CorrespondenciaAnexo anexoItem;
	private CorrespondenciaAnexo anexoResposta;
	private CorrespondenciaAnexo anexoAprovarReprovar;
	private List<CorrespondenciaAnexo> anexoCartaProtocolo;
	
	private List<CorrespondenciaResponsavel> responsaveis;
	/**
	 * Holds the form input and is also reused as the working entry while approvers are added.
	 */
	private CorrespondenciaResponsavel responsavel;

	/**
	 * Keyed by area id. It is used to find which selected areas list a given user.
	 */
	private Map<Integer, List<Usuario>> responsaveisAreaCache;

	/**
	 * A running total of days, used to compute forecast response dates.
	 */
	private Integer totalPrazoResposta;
	
	private String classe;

	private List<Usuario> responsaveisSelecionados;
	private List<Integer> areasSelecionadas;
	
	private String aprovacao;
	
	private Boolean permiteEncerrar;
	
	private Boolean permiteProtocolar;

	@Autowired
	private CorrespondenciaDAO correspondenciaDAO;

	/**
	 * Entries where either side or its ordem is null compare as equal to everything.
	 * Collections.sort is stable, so those entries keep their relative place.
	 */
	private final class OrdemParametroComparator implements Comparator<CorrespondenciaResponsavel> {
		@Override
		public int compare(CorrespondenciaResponsavel obj, CorrespondenciaResponsavel other) {
			if (obj != null && obj.getOrdem() != null) {
				if (other != null && other.getOrdem() != null) {
					return obj.getOrdem().compareTo(other.getOrdem());
				}
			}
			return 0;
		}
	}	
	
	/**
	 * With an approver, the letter goes back to awaiting approval under that approver. Without
	 * one, it takes the stored status, or MINUTA_INCLUIDA when none is stored, and the approver id
	 * is cleared.
	 */
	private void aplicarStatusAposRemoverAprovador(CorrespondenciaResponsavel resp) {	
		if (resp != null) {
			correspondencia.setStatusAprovacao(TipoAprovacaoCorrespondencia.AGUARDANDO_APROVACAO.getCode());
			correspondencia.setIdRespAprovacaoCarta(resp.getIdResponsavel());
			correspondencia.setResponsavelAprovacaoCarta(resp.getResponsavel());
		} else {
			final Integer gravado =
				correspondenciaService.getStatusAprovacao(
					correspondencia.getId().getIdEmpresa(), correspondencia.getId().getIdCorrespondencia());
			correspondencia.setStatusAprovacao(
				gravado != null ?
					gravado :
					TipoAprovacaoCorrespondencia.MINUTA_INCLUIDA.getCode());
			correspondencia.setIdRespAprovacaoCarta(null);
		}	
	}

	public void addResponsavel() {
		logger.debug("Adicionando aprovador...");
		
		CorrespondenciaAnexo minuta = this.anexoResposta;
		// Forecast dates are counted from the minuta's upload date, so an upload timestamp is
		// required.
		if (minuta == null || minuta.getAnexo() == null || minuta.getAnexo().getDatHorUpload() == null) {
			addErrorMessage(null, "Anexo resposta", "Documento da resposta não informado ou inacessivel.");
			return;
		} 
		
		internalAddResponsavel(minuta.getAnexo().getDatHorUpload().toLocalDate());
	}

	private void internalAddResponsavel(LocalDate actualDate) {
		if (this.responsaveisSelecionados.isEmpty()) {
			addErrorMessage("respForm", "Responsável", "Selecione um responsável.");
			return;
		}
		
		if (responsaveis == null) {
			responsaveis = new ArrayList<>();
		}		
		
		try {
			// The default of 1 day is read from the form-bound responsavel before the loop,
			// because the loop replaces this.responsavel with each new entry.
			Integer prazo = Integer.valueOf(1);
			
			if (this.responsavel != null && this.responsavel.getPrazo() != null) {
				prazo = this.responsavel.getPrazo();
			}
			
			for (Usuario usu : this.responsaveisSelecionados) {
				this.responsavel = new CorrespondenciaResponsavel();
				this.responsavel.setIdResponsavel(usu.getId());
				this.responsavel.setResponsavel(usu);
				this.responsavel.setIdUsuarioIns(coreMBean.getUsuario().getId());
				this.responsavel.getId().setIdCorrespondencia(correspondencia.getId().getIdCorrespondencia());
				this.responsavel.getId().setIdEmpresa(correspondencia.getId().getIdEmpresa());
				this.responsavel.setStatus(TipoStatusResponsavel.PENDENTE.getCode());

				for (Integer itemArea : this.areasSelecionadas) {
					List<Usuario> responsaveisLst = responsaveisAreaCache.get(itemArea);
					if (responsaveisLst != null) {
						for (Usuario usr : responsaveisLst) {
							if (usr.getId().equals(this.responsavel.getIdResponsavel())) {
								EmpresaArea area = cadastroService.getAreaById(itemArea);
								// Only a still-null prazo is filled, so the first selected area
								// that lists this user and has a prazoAprovacao wins.
								if (area.getPrazoAprovacao() != null && this.responsavel.getPrazo() == null) {
									this.responsavel.setPrazo(area.getPrazoAprovacao());
								}
							}
						}
					}
				}
				
				// This pass sets a null prazo to 0 and fills a missing ordem from the list
				// position. It also raises the counter to the highest ordem seen, so the new entry
				// is placed after all of them.
				int ordem = 0;
				totalPrazoResposta = 0;
				for (CorrespondenciaResponsavel resp : responsaveis) {
					ordem++;
					if (resp.getPrazo() == null) {
						resp.setPrazo(0);
					}
					if (resp.getOrdem() == null) {
						resp.setOrdem(ordem);
					} else if (ordem < resp.getOrdem()) {
						ordem = resp.getOrdem();
					}
				}
				if (!responsaveis.isEmpty()) {
					// The base is the prazo of the last list entry, not a sum over all entries.
					totalPrazoResposta = responsaveis.get(responsaveis.size()-1).getPrazo();
				}
				if (this.responsavel.getOrdem() == null || this.responsavel.getOrdem() < ordem) {
					this.responsavel.setOrdem(++ordem);
				}
				
				if	(this.responsavel.getPrazo()== null) {
					if (totalPrazoResposta == 0) {
						this.responsavel.setPrazo(prazo);
					} else {
						this.responsavel.setPrazo(totalPrazoResposta + prazo);
					}
				}
				
				totalPrazoResposta += this.responsavel.getPrazo();
				// With the last entry's prazo 3 and a default prazo of 1, the new entry gets prazo
				// 4 and a forecast date 7 days after the minuta upload date.
				this.responsavel.setDatPrevisaoResposta(actualDate.plusDays(totalPrazoResposta));
				
				// A REPROVADO entry stops the loop. Users earlier in the selection stay saved, and
				// the status update and reload below are skipped.
				for (CorrespondenciaResponsavel resp : responsaveis) {
					if (resp.getStatus().equals(TipoStatusResponsavel.REPROVADO.getCode())) {
						addErrorMessage(null, "Responsável", "Correspondência se encontra reprovada.");
						return;
					}
				}
				
				CorrespondenciaResponsavel resp = correspondenciaService.saveResponsavel(
					correspondencia, this.responsavel, coreMBean.getUsuario().getId());
				responsaveis.add(this.responsavel);
				
				// Each save that returns an entry overwrites the letter approver, so the last one
				// returned wins.
				if (resp != null) {
					correspondencia.setIdRespAprovacaoCarta(resp.getIdResponsavel());
					correspondencia.setResponsavelAprovacaoCarta(resp.getResponsavel());
				}
			}
			correspondencia.setStatusAprovacao(TipoAprovacaoCorrespondencia.AGUARDANDO_APROVACAO.getCode());
			initResponsaveis();
		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Erro salvando responsáveis.", bizExc);
		} catch (Exception e) {
			// Exceptions other than BusinessException are rethrown unchecked instead of shown as a
			// message.
			throw new RuntimeException(e);
		}
	}

	public void prepareProtocolar() {
		logger.debug("Preparando protocolar...");
		anexoCartaProtocolo = null;
		if (correspondencia.getNroMinuta() != null) {
			// The minuta number is offered as the default letter number.
			correspondencia.setNroCarta(correspondencia.getNroMinuta());
		}
	}

	public void executeProtocolar() {
		logger.debug("Efetuando ação de protocolar");
		
		try {
			// The permission is checked before any field changes or service call.
			if (!permiteProtocolar) {
				addErrorMessage("growl", "Permissão", "Usuário não possui permissão para protocolar.");
				return;
			}
			
			// A missing response date defaults to the date the letter was sent to the
			// concessionaire.
			if (correspondencia.getDatResposta() == null && correspondencia.getDatEnvioConcessionaria() != null) {
				correspondencia.setDatResposta(correspondencia.getDatEnvioConcessionaria());
			}
			
			Integer idUsrMail = coreMBean.getUsuario().getId();
			correspondenciaService.executeProtocolar(correspondencia, idUsrMail, getIPExterno());
			addFlashMessage("growl", "Correspondência", "Correspondência protocolada com sucesso.");
			refreshView();
		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Erro executando protocolar.", bizExc);
		}
	}	
	
	public void executeEnvioProtocolo() {
		logger.debug("Efetuando ação de envio para protocolo");
		
		try {
			// Sending to protocol uses the same permission as protocolar.
			if (!permiteProtocolar) {
				addErrorMessage("growl", "Permissão", "Usuário não possui permissão para protocolar.");
				return;
			}
			
			Integer idUsrMail = coreMBean.getUsuario().getId();
			correspondenciaService.executeEnvioProtocolo(correspondencia, idUsrMail, getIPExterno());
			addFlashMessage("growl", "Correspondência", "Correspondência enviada para protocolo com sucesso.");
			refreshView();
		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Erro executando envio para protocolo.", bizExc);
		}
	}	
	
	public void prepareEncerrar() {
		logger.debug("Preparando encerramento...");
		// Only class "OBR" gets today's date as a default send date, and only when none is set.
		if (classe.equals("OBR") && correspondencia.getDatEnvioConcessionaria() == null) {
			correspondencia.setDatEnvioConcessionaria(LocalDate.now());
		}
	}

	public void executeEncerrar() {
		logger.debug("Efetuando ação de encerrar");
		
		try {
			if (!permiteEncerrar) {
				addErrorMessage("growl", "Permissão", "Usuário não possui permissão para encerrar.");
				return;
			}
			
			Integer idUsrMail = coreMBean.getUsuario().getId();
			correspondenciaService.executeEncerrar(correspondencia, idUsrMail, getIPExterno());
			addFlashMessage("growl", "Correspondência", "Correspondência encerrada com sucesso.");
			refreshView();
		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Erro executando encerrar", bizExc);
		}
	}	
	
	public void executeReabertura() {
		logger.debug("Efetuando ação de reabertura");
		
		try {
			// The status is set on the in-memory object before the service call. If the service
			// fails, the object stays at ANDAMENTO.
			correspondencia.setStatus(TipoStatusCorrespondencia.ANDAMENTO.getCode());
			correspondenciaService.executeReabertura(correspondencia, coreMBean.getUsuario().getId(), getIPExterno());
			addFlashMessage("growl", "Correspondência", "Correspondência reaberta com sucesso.");
			
			refreshView();
		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Reabrir correspondência", bizExc);
		}
	}	
		
	public void reorderResponsaveis() {
		logger.debug("Executando reorder responsáveis...");
		
		Map<String, String> params = FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap();
		// A missing "up" parameter reads as false, which means move down.
		Boolean orderUp = Boolean.valueOf(params.get("up"));
		Integer idResponsavel = Integer.valueOf(params.get("idResponsavel"));
		
		// The entry swaps ordem with its neighbour and the sort then moves it. For ordem 1,2,3,
		// moving the third up gives 1,3,2, and sorting puts it second.
		if (idResponsavel != null) {
			for (int idx=0; idx < responsaveis.size(); idx++) {
				CorrespondenciaResponsavel ordemResp = responsaveis.get(idx);
				if (ordemResp.getIdResponsavel().equals(idResponsavel)) {
					if (orderUp) {
						if (idx > 0) {
							Integer idxOrd = responsaveis.get(idx-1).getOrdem();
							
							// A neighbour with no ordem is treated as 1 when moving up and as
							// size-1 when moving down.
							if (idxOrd == null) {
								idxOrd = 1;
							}
							
							responsaveis.get(idx-1).setOrdem(ordemResp.getOrdem()); 
							ordemResp.setOrdem(idxOrd);
						}
					} else {
						if (idx < responsaveis.size()-1) {
							Integer idxOrd = responsaveis.get(idx+1).getOrdem();
							
							if (idxOrd == null) {
								idxOrd = responsaveis.size()-1;
							}
							
							responsaveis.get(idx+1).setOrdem(ordemResp.getOrdem()); 
							ordemResp.setOrdem(idxOrd);
						}
					}					
					break;
				}
			}
			
			Collections.sort(responsaveis, new OrdemParametroComparator());
		}
	}
	
	public void aprovarCorrespondencia() {
		logger.debug("Executando aprovarCorrespondencia...");
		
		try {
			if (this.anexoAprovarReprovar.getIdAnexo() != null) {
				if (this.anexoAprovarReprovar.getTipoAnexo() == null ||
					this.anexoAprovarReprovar.getTipoAnexo().isEmpty()) {
					addErrorMessage("msgAnexoArq", "Erro Arquivo", "Tipo do anexo não definido.");
					return;
				}
				
				if (this.anexoAprovarReprovar.getAnexo().getNome() == null) {
					addErrorMessage("msgAnexoArq", "Erro", "Upload do arquivo não efetuado, nome não presente.");
					return;
				}
	
				if (this.anexoAprovarReprovar.getAnexo().getExtensao() == null) {
					addErrorMessage("msgAnexoArq", "Erro Extensão Arquivo", "Extensão do arquivo não informado.");
					return;
				}				
				
				if (anexos == null) {
					anexos = new ArrayList<>();
				}
				
				this.anexoAprovarReprovar.getId().setIdEmpresa(correspondencia.getId().getIdEmpresa());
				this.anexoAprovarReprovar.getId().setIdCorrespondencia(correspondencia.getId().getIdCorrespondencia());
				
				logger.debug("Adicionando arquivo ="+this.anexoAprovarReprovar.getId().getSequencia());
				
				Integer sequencia = 0;
				
				// seqView receives the largest existing sequence, or 0 when there is none. The
				// post-increment does not change the value assigned.
				if (this.anexoAprovarReprovar.getId().getSequencia() == null && this.anexoAprovarReprovar.getSeqView() == null) {
					for (CorrespondenciaAnexo itemArq : anexos) {
						if (itemArq.getId().getSequencia() != null && sequencia < itemArq.getId().getSequencia()) {
							sequencia = itemArq.getId().getSequencia();
						}
					}
					this.anexoAprovarReprovar.setSeqView(sequencia++);
				}
				
				this.anexoAprovarReprovar.setIdUsuarioIns(coreMBean.getUsuario().getId());
				
				anexos.add(this.anexoAprovarReprovar);
				
				UploadedFileInfo fileInfo = null;
				// The type checked above is replaced here, so every approval attachment is stored
				// as "CRS".
				this.anexoAprovarReprovar.setTipoAnexo("CRS");

				correspondenciaService.registraUploadAnexo(
					this.anexoAprovarReprovar,  fileInfo, correspondencia.getIdArea(), coreMBean.getUsuario().getId());

				if (responsavel != null) {
					// The sequence is read only after registraUploadAnexo has run.
					responsavel.setSeqAnexo(this.anexoAprovarReprovar.getId().getSequencia());
					responsavel.setAnexo(this.anexoAprovarReprovar);
					responsavel.getAnexo().setAnexo(this.anexoAprovarReprovar.getAnexo());
					if (responsaveis != null) {
						responsaveis.add(responsavel);
					}
				}
			}

			// When the view has no correspondence loaded, it is loaded from the aprovador entry
			// held by mainMBean.
			if (correspondencia == null) {
				correspondencia = correspondenciaDAO.getById(
					mainMBean.getAprovador().getIdCorrespondencia(), mainMBean.getAprovador().getIdEmpresa()); 
			}

			// Without a current responsavel, the one whose user matches the letter's approver is
			// picked from the stored list.
			if (responsavel == null) {
				responsaveis = correspondenciaDAO.findResponsaveis(
					correspondencia.getId().getIdCorrespondencia(), correspondencia.getId().getIdEmpresa());
				
				responsavel = responsaveis.stream()
					.filter(r -> r.getResponsavel().equals(correspondencia.getResponsavelAprovacaoCarta()))
					.findFirst()
					.orElse(null);
				if (anexoItem != null && anexoItem.getId().getSequencia() != null) {
					responsavel.setSeqAnexo(anexoItem.getId().getSequencia());
				}
			}			
			
			responsavel.setAprovacao(this.aprovacao);
			
			Integer idUsrMail = coreMBean.getUsuario().getId();
			Integer idResp = correspondenciaService.aprovarCorrespondencia(
				responsavel.getId().getIdEmpresa(), responsavel.getId().getIdCorrespondencia(),
				idUsrMail, aprovacao, responsavel.getSeqAnexo(), getIPExterno());
			
			logger.debug("Retorno aprovarCorresopondencia.idResponsavel={}", idResp);
			
			addFlashMessage("growl", "Aprovação", "Correspondência aprovada com sucesso.");
			// After approval, the attachments, responsaveis and sectors are reloaded, so the
			// screen shows the stored state.
			initAnexos();
			initResponsaveis();
			initSetoresEntidade();
			refreshView();
		} catch (BusinessException bizExc) {
			logger.error("bizExc", bizExc);
			addErrorMessage(null, "Aprovação", bizExc);
		}
	}
}
