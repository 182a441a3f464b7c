package br.com.galmetec.gesconsys.business.services;
import br.com.galmetec.gesconsys.beans.core.TipoRefCode;
import br.com.galmetec.gesconsys.beans.correspondencia.Correspondencia;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaAnexo;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaDestinatario;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaHistorico;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaPK;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaPleitoVO;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaResponsavel;
import br.com.galmetec.gesconsys.beans.correspondencia.FluxoAprovacao;
import br.com.galmetec.gesconsys.beans.correspondencia.TipoAprovacaoCorrespondencia;
import br.com.galmetec.gesconsys.beans.correspondencia.TipoStatusCorrespondencia;
import br.com.galmetec.gesconsys.beans.correspondencia.TipoStatusMinuta;
import br.com.galmetec.gesconsys.beans.kartado.TipoOrigemKartado;
import br.com.galmetec.gesconsys.beans.seguranca.TipoEventoAuditoria;
import br.com.galmetec.gesconsys.beans.seguranca.Usuario;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioArea;
import br.com.galmetec.gesconsys.business.CoreService;
import br.com.galmetec.gesconsys.business.dao.correspondencia.CorrespondenciaAnexoDAO;
import br.com.galmetec.gesconsys.business.dao.correspondencia.CorrespondenciaDAO;
import br.com.galmetec.gesconsys.business.dao.correspondencia.CorrespondenciaHistoricoDAO;
import br.com.galmetec.gesconsys.exceptions.BusinessException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.dao.DataAccessException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional(readOnly = true)
public class CorrespondenciaServiceImpl implements CorrespondenciaService {

	private Logger logger = LoggerFactory.getLogger(CorrespondenciaServiceImpl.class);
	
	@Autowired private CoreService coreService;
	
	/**
	 * Injected as a lazy proxy, so the Kartado bean is looked up only on its first call, in
	 * executeReabertura.
	 */
	@Autowired @Lazy private KartadoService kartadoService;
	@Autowired private SegurancaService segurancaService;
	
	@Autowired private CorrespondenciaDAO correspondenciaDAO;
	@Autowired private CorrespondenciaHistoricoDAO correspondenciaHistoricoDAO;
	@Autowired private CorrespondenciaAnexoDAO correspondenciaAnexoDAO;
	
	
	@Transactional
	@Override
	public Boolean reprovarCorrespondencia(Integer idEmpresa, Integer idCorrespondencia, String motivo, Integer idUsuario, Integer seqAnexo, String ipExterno) throws BusinessException {
		
		if(idEmpresa == null)
			throw new BusinessException("Identificador da empresa não informada.");
		
		if(idCorrespondencia == null)
			throw new BusinessException("Identificador da correspondência não informado.");
		
		if(idUsuario == null)
			throw new BusinessException("Identificador do responsável não informado.");

		validarMotivo(motivo);
		
		// A pending approver must exist in both approval flows. Without one the rejection stops
		// here.
		CorrespondenciaResponsavel resp = this.correspondenciaDAO.getNextAprovador(idEmpresa, idCorrespondencia);
		
		if(resp == null)
			throw new BusinessException("Não há aprovador pendente para esta correspondência.");

		Usuario usuario = null;
		Correspondencia corresp = getCorrespondenciaById(idCorrespondencia, idEmpresa);
		
		// In the sequential flow only the approver whose turn it is may reject. Anyone else gets
		// an error that names the pending approver.
		if(corresp.getFluxoAprovacao().equals(FluxoAprovacao.SEQUENCIAL.getCode())) {
			
			CorrespondenciaResponsavel nextAprovador = this.correspondenciaDAO.getNextAprovador(idEmpresa, idCorrespondencia);
			
			if(nextAprovador == null)
				throw new BusinessException("Não há aprovação pendente na correspondência.");
			
			if(!nextAprovador.getIdResponsavel().equals(idUsuario)) {
				
				usuario = this.segurancaService.getUsuarioById(nextAprovador.getIdResponsavel());
				
				throw new BusinessException(String.format("Correspondência pendente de aprovação por '%s'", usuario.getNome())); 
			}
			
			List<CorrespondenciaResponsavel> responsaveis = this.findResponsaveis(idCorrespondencia, idEmpresa);
			// resp is replaced by the caller's own entry, so the rejection is recorded against
			// idUsuario rather than a generic pending approver.
			resp = responsaveis.stream().filter(r -> r.getIdResponsavel().equals(idUsuario)).findFirst()
					.orElseThrow(() -> new BusinessException("Responsável não encontrado na lista."));
		
		}else {
			
			List<CorrespondenciaResponsavel> responsaveis = this.correspondenciaDAO.findResponsaveis(idCorrespondencia, idEmpresa);
			// In the other flows resp switches to the caller's entry when it is found. If
			// idUsuario is not in the list, resp keeps the pending approver read above.
			for(CorrespondenciaResponsavel responsavel : responsaveis) {
				if(responsavel.getIdResponsavel().equals(idUsuario)) {
					resp = responsavel;
					break;
				}
				
			}
			
		}
				
		resp.setReprovacao(motivo);
		resp.setSeqAnexo(seqAnexo);
		
		// The rejecting approver's entry, with its reason and attachment sequence, is written
		// before the other responsáveis of the same correspondência are marked.
		this.correspondenciaDAO.reprovar(resp,idUsuario);
		this.correspondenciaDAO.reprovarResponsaveis(resp.getId().getIdCorrespondencia(), resp.getId().getIdEmpresa(),idUsuario);
		
		// A rejection sends approval back to AGUARDANDO_MINUTA and marks the minuta as reprovada.
		// The current correspondência status is passed through unchanged.
		this.updateStatusAprovacao(resp.getId().getIdEmpresa(), resp.getId().getIdCorrespondencia(), corresp.getStatus(), TipoAprovacaoCorrespondencia.AGUARDANDO_MINUTA, null);
		this.updateStatusMinuta(resp.getId().getIdCorrespondencia(), resp.getId().getIdEmpresa(), TipoStatusMinuta.MINUTA_REPROVADA.getCode(), null);
		
		// Monta assunto do email.
		StringBuilder assuntoEml = new StringBuilder();
		// Subject format is "<id> - <assunto>". For example, id 42 and assunto "Pedido" give "42 -
		// Pedido".
		assuntoEml.append(corresp.getId().getIdCorrespondencia()).append(" - ");
		assuntoEml.append(corresp.getAssunto());
		
		// Monta variaveis do email.
		Map<String, Object> params = new HashMap<>();
		
		params.put("reprovador", resp);
		params.put("responsavelResposta", corresp.getResponsavel());
		
		// Read again after the updates above, inside the same transaction, so the e-mail shows the
		// approver pending after this rejection.
		CorrespondenciaResponsavel proximoAprovador = this.correspondenciaDAO.getNextAprovador(idEmpresa, idCorrespondencia);
		
		if(proximoAprovador != null)
			params.put("proximoAprovador", proximoAprovador);
		
		if(resp != null) 
			params.put("ultimoAprovador", resp);
		
		if(resp.getReprovacao() != null && !resp.getReprovacao().isEmpty())
			params.put("descricaoAprovaReprova", resp.getReprovacao());
		
		List<Integer> usuariosEnvio = new ArrayList<>();
		// A named responding user takes precedence over the responding area. The area manager is
		// added in either case, so the same id can appear twice.
		if(corresp.getIdUsuarioResposta() != null) {
			usuariosEnvio.add(corresp.getIdUsuarioResposta());
		} else if(corresp.getIdAreaResposta() != null) {
			List<UsuarioArea> usuariosArea = this.segurancaService.findUsuariosByArea(corresp.getIdAreaResposta());
			for(UsuarioArea usrArea : usuariosArea) {
				usuariosEnvio.add(usrArea.getId().getIdUsuario());
			}
		}
		if(corresp.getIdResponsavelArea() != null) {
			usuariosEnvio.add(corresp.getIdResponsavelArea());
		}
		
		String workflowAndamentoRecebidas = (String) this.coreService.getRefValueByName(corresp.getId().getIdEmpresa(), TipoRefCode.CORRESPONDENCIA_WORKFLOW_ANDAMENTO_RECEBIDAS);
		String workflowAndamentoEnviadas = (String) this.coreService.getRefValueByName(corresp.getId().getIdEmpresa(), TipoRefCode.CORRESPONDENCIA_WORKFLOW_ANDAMENTO_ENVIADAS);
		
		// Mail goes out only when the company's workflow setting contains the action name and the
		// class matches: COE for enviadas, COR for recebidas. contains() is a substring match on
		// the stored value.
		boolean workflowEnviadas = workflowAndamentoEnviadas != null && workflowAndamentoEnviadas.contains("REPROVAR_CORRESPONDENCIA") && corresp.getTipoCorrespondencia().getClasse().equals("COE");
		boolean workflowRecebidas = workflowAndamentoRecebidas != null && workflowAndamentoRecebidas.contains("REPROVAR_CORRESPONDENCIA") && corresp.getTipoCorrespondencia().getClasse().equals("COR");
		
		Boolean useCacheMail = true;
		
		if(workflowRecebidas || workflowEnviadas) {
			// Whenever mail is sent from here, the mail cache is turned off.
			useCacheMail = false;
			this.generateMail(corresp, usuariosEnvio, idUsuario, assuntoEml.toString(), params, useCacheMail, "REPROVAR_CORRESPONDENCIA");
		}
		
		// History and audit entries are written whether or not any e-mail was sent.
		this.criarHistorico(resp.getId().getIdEmpresa(), resp.getId().getIdCorrespondencia(), "Correspondência reprovada", null, idUsuario);
		
		this.segurancaService.registraAuditoria(resp.getId().getIdEmpresa(), 
				"Reprovar Correspondência - " + resp.getId().getIdCorrespondencia(), idUsuario,
				TipoEventoAuditoria.CORRESPONDENCIA_REPROVAR.getCode(), ipExterno);
		
		return true;
	}


	@Transactional
	@Override
	public Boolean reabrirAprovacao(CorrespondenciaResponsavel responsavel, Integer status, String ipExterno) throws BusinessException {
		
		if(responsavel == null)
			throw new BusinessException("Responsável não informado.");
		if(status == null)
			throw new BusinessException("Status não informado.");

		// Reopens a single approval, identified by correspondência, empresa and sequência from the
		// responsável's key.
		this.correspondenciaDAO.reabrirAprovacao(responsavel.getId().getIdCorrespondencia(), 
				responsavel.getId().getIdEmpresa(), responsavel.getId().getSequencia());
		
		return true;
	}


	@Transactional
	@Override
	public void deleteAnexo(CorrespondenciaAnexo anexo) throws BusinessException {
		if(anexo == null)
			throw new BusinessException("Anexo para exclusão não foi encontrada.");
		
		try {
			
			this.correspondenciaAnexoDAO.delete(anexo);
			
		}catch(DataAccessException daoExc) {
			// Data-access failures reach callers as BusinessException carrying only the original
			// message.
			throw new BusinessException(daoExc.getMessage());
		}
	}


	@Transactional
	@Override
	public Boolean cancelarAprovacaoCorrespondencia(CorrespondenciaResponsavel responsavel) throws BusinessException {
		
		if(responsavel == null)
			throw new BusinessException("Responsável não informado.");
		
		this.correspondenciaDAO.cancelarAprovacao(responsavel);
		
		return true;
	}


	@Override
	public CorrespondenciaAnexo getAnexoByResponsavel(Integer idCorrespondencia, Integer idEmpresa, Integer idResponsavel,
			String tipo) {
	
		if(idCorrespondencia == null)
			throw new BusinessException("Identificador da correspondência não informado.");
		if(idEmpresa == null)
			throw new BusinessException("Identificador da empresa não informado.");
		if(idResponsavel == null)
			throw new BusinessException("Identificador do responsável não informado.");
		if(tipo == null)
			throw new BusinessException("Tipo da correspondência não informado.");
		
		return this.correspondenciaAnexoDAO.getAnexoByResponsavel(idCorrespondencia, idEmpresa, idResponsavel, tipo);
	}


	@Override
	public List<CorrespondenciaPleitoVO> findHistoricoCorrespondencia(Integer idPleito, Integer idEmpresa) {
		
		if(idPleito == null)
			throw new BusinessException("Identificador do pleito não informado.");
		
		if(idEmpresa == null)
			throw new BusinessException("Identificador da empresa não informado.");
		
		return this.correspondenciaDAO.findHistoricoCorrespondencias(idPleito, idEmpresa);
	}


	@Transactional
	@Override
	public Boolean executeReabertura(Correspondencia correspondencia, Integer idUsuario, String ipExterno) {
		
		if(correspondencia == null)
			throw new BusinessException("Correspondência não informada.");
		
		// Atualiza para reabertura.
		correspondencia.setStatus(TipoStatusCorrespondencia.ANDAMENTO.getCode());
		
		// Recalcula prazo.
		Integer newPrazo = this.calculateDaysPrazo(correspondencia, LocalDate.now(), correspondencia.getDatFinalProtocolo());

		this.correspondenciaDAO.saveReabertura(correspondencia, idUsuario, newPrazo);
		// Attachment marks made after closing are cleared so the reopened correspondência starts
		// without them.
		this.correspondenciaAnexoDAO.zerarMarcaPosEncerramento(correspondencia.getId().getIdEmpresa(), correspondencia.getId().getIdCorrespondencia());
		
		// Histórico
		this.criarHistorico(correspondencia.getId().getIdEmpresa(), correspondencia.getId().getIdCorrespondencia(), "Correspondência reaberta", null, idUsuario);
		
		this.segurancaService.registraAuditoria(correspondencia.getId().getIdEmpresa(), 
				"Reabrir Correspondência - " + correspondencia.getId().getIdCorrespondencia(), idUsuario,
				TipoEventoAuditoria.CORRESPONDENCIA_REABRIR.getCode(), ipExterno);
		
		// A Kartado failure is only logged. The reopening, history and audit done above are not
		// aborted by this method.
		try {
			this.kartadoService.marcarPendenteReabertura(correspondencia.getId().getIdEmpresa(),
					TipoOrigemKartado.CORRESPONDENCIA, correspondencia.getId().getIdCorrespondencia());
		} catch (Exception exc) {
			this.logger.error("Falha ao marcar apontamentos Kartado pendentes de reabertura (correspondência={})",
					correspondencia.getId().getIdCorrespondencia(), exc);
		}
		
		return true;
	}
	
	
	@Override
	public CorrespondenciaDestinatario getDestinatarioById(Integer idEmpresa, Integer idCorrespondencia, Integer seqDestinatario) {
		
		if(idEmpresa == null)
			throw new BusinessException("Empresa não informada.");
		if(idCorrespondencia == null)
			throw new BusinessException("Correspondência não informada.");
		if(seqDestinatario == null)
			throw new BusinessException("Sequência do destinatário não informada.");
		
		return this.correspondenciaDAO.getDestinatarioById(idEmpresa, idCorrespondencia, seqDestinatario);
	}

	@Override
	public List<CorrespondenciaDestinatario> findDestinatarios(Integer idEmpresa, Integer idCorrespondencia) {

		if(idEmpresa == null)
			throw new BusinessException("Empresa não informada.");
		if(idCorrespondencia == null)
			throw new BusinessException("Correspondência não informada.");

		return this.correspondenciaDAO.findDestinatarios(idEmpresa, idCorrespondencia);
	}

	@Override
	public List<CorrespondenciaDestinatario> findDestinatariosByTipo(Integer idEmpresa, Integer idCorrespondencia, Integer tipo) {
	
		if(idEmpresa == null)
			throw new BusinessException("Empresa não informada.");
		if(idCorrespondencia == null)
			throw new BusinessException("Correspondência não informada.");
		
		return this.correspondenciaDAO.findDestinatariosByTipo(idEmpresa, idCorrespondencia, tipo);
	}

	@Transactional
	@Override
	public CorrespondenciaDestinatario saveDestinatario(CorrespondenciaDestinatario destinatario, Integer idUsuario) {
		
		this.logger.debug("Salvando destinatário");
		
		if(destinatario == null)
			throw new BusinessException("Destinatário não informado.");
		if(destinatario.getTipo() == null)
			throw new BusinessException("Tipo de destinatário não informado.");
		
		return this.correspondenciaDAO.saveDestinatario(destinatario, idUsuario);
	}

	@Transactional
	@Override
	public List<CorrespondenciaDestinatario> saveDestinatarios(List<CorrespondenciaDestinatario> destinatarios, Integer idUsuario) {

		this.logger.debug("Salvando destinatários");
		
		if(destinatarios != null && !destinatarios.isEmpty()) {
		
			// The starting sequence comes from the first item's key. All items are taken to belong
			// to that same correspondência and empresa.
			CorrespondenciaDestinatario destIte = destinatarios.get(0);
			Integer seqDest = this.correspondenciaDAO.getNextSeqDestinatario(destIte.getId().getIdCorrespondencia(), destIte.getId().getIdEmpresa());
			
			for(CorrespondenciaDestinatario dest : destinatarios) {
			
				if(dest.getTipo() == null)
					throw new BusinessException("Tipo do destinatário não informado.");
				
				// Creation time and inserting user are stamped only on items that don't have a
				// timestamp yet. Existing rows keep their original values.
				if(dest.getDatHorCadastro() == null) {
					dest.setDatHorCadastro(LocalDateTime.now());
					dest.setIdUsuarioIns(idUsuario);
				}
				
				// Only items without a sequence take new numbers, by pre-increment. If the DAO
				// returns 5, the new items get 6, 7 and so on.
				if(dest.getId().getSequencia() == null)
					dest.getId().setSequencia(++seqDest);
			}
			
			return this.correspondenciaDAO.saveDestinatarios(destinatarios);
		}		
		// A null or empty list is rejected rather than treated as nothing to save.
		throw new BusinessException("Destinatários não foram informados.");
	}
	
	
	@Transactional
	@Override
	public void removeDestinatario(Integer idEmpresa, Integer idCorrespondencia, Integer seqDestinatario) {
		
		// Reuses getDestinatarioById so the same null checks on the key apply.
		CorrespondenciaDestinatario destinatario = getDestinatarioById(idEmpresa, idCorrespondencia, seqDestinatario);
		if(destinatario == null)
			throw new BusinessException("Aprovador não encontrado.");
		
		this.correspondenciaDAO.deleteDestinatario(destinatario);		
	}
	
	
	@Override
	public List<CorrespondenciaHistorico> findHistoricos(Integer idCorrespondencia, Integer idEmpresa) {
		
		return this.correspondenciaHistoricoDAO.findHistoricos(idCorrespondencia, idEmpresa);
	}

	@Override
	public Map<String, LocalDateTime> findDatasInsercaoMinuta(List<CorrespondenciaPK> chavesCorrespondencia) {
		return this.correspondenciaHistoricoDAO.findDatasInsercaoMinuta(chavesCorrespondencia);
	}

	@Override
	public Set<String> findChavesComMinutaAtiva(List<CorrespondenciaPK> chavesCorrespondencia) {
		return this.correspondenciaAnexoDAO.findChavesComMinutaAtiva(chavesCorrespondencia);
	}
	
	@Transactional
	@Override
	public Boolean criarHistorico(Integer idEmpresa, Integer idCorrespondencia, String descricao,
			String descricaoComplementar, Integer idUsuario) {
		
		if(idCorrespondencia == null)
			throw new BusinessException("Correspondência não informada.");
		
		logger.debug("Criando histórico da correspondência, ID={}, Emp={}", idCorrespondencia, idEmpresa);
		
		CorrespondenciaHistorico hist = new CorrespondenciaHistorico();	
		
		hist.getId().setIdCorrespondencia(idCorrespondencia);
		hist.getId().setIdEmpresa(idEmpresa);
		hist.setIdUsuario(idUsuario);
		
		Usuario usr = this.segurancaService.getUsuarioById(idUsuario);
		hist.setUsuario(usr);
		
		// descricao takes precedence. descricaoComplementar is used only when descricao is null or
		// empty.
		if(descricao == null || descricao.isEmpty()) {
			
			if(descricaoComplementar == null || descricaoComplementar.isEmpty())
				return false;
			
			hist.setDescricaoComplementar(descricaoComplementar);
					
		} else {
		
			// Descriptions are cut to their first 150 characters. A 200-character text keeps
			// characters 0 to 149.
			if(descricao.length() > 150) {			
				hist.setDescricaoHistorico(descricao.substring(0, 150));
			}else {
				hist.setDescricaoHistorico(descricao);
			}
		
		}
		
		// true means the DAO returned a saved entity.
		return this.correspondenciaHistoricoDAO.saveHistorico(hist) != null;
	}
	
	
	@Transactional
	@Override
	public Boolean executePostagem(Integer idCorrespondencia, Integer idEmpresa, Integer idUsuario) throws BusinessException {
				
		Correspondencia corresp = getCorrespondenciaById(idCorrespondencia, idEmpresa);
		
		// Posting is allowed only while the correspondência is in ANDAMENTO.
		if(!corresp.getStatus().equals(TipoStatusCorrespondencia.ANDAMENTO.getCode())) {
			throw new BusinessException("Correspondência não se encontra em andamento para permitir esta ação.");
		}
		
		// envioProtocolo equal to 1 marks it as already posted. A null value counts as not posted.
		if(corresp.getEnvioProtocolo() != null && corresp.getEnvioProtocolo() == 1) {
			throw new BusinessException("Correspondência já se encontra postada.");
		}

		// Follow-up work runs only when the DAO reports at least one updated row. Otherwise the
		// method still returns true.
		if(this.correspondenciaDAO.postarCorrespondencia(idCorrespondencia, idEmpresa) > 0) {
			
			Usuario usuarioPostagem = this.segurancaService.getUsuarioById(idUsuario);
			
			// Correspondência.
			Correspondencia correspondencia = getCorrespondenciaById(idCorrespondencia, idEmpresa);
			if(correspondencia != null) {
				
				this.criarHistorico(idEmpresa, idCorrespondencia, String.format("Postagem feita por '%s' ", usuarioPostagem.getNome()), null, idUsuario);
				
				// Envio por email.
				List<Integer> usuariosEnvio = this.getIdsDefaultDestinatarios(correspondencia, correspondencia.getIdAreaResposta(), 
						correspondencia.getIdUsuarioResposta(), correspondencia.getIdResponsavelArea());
								
				String assuntoEml = this.createAssuntoEmail(correspondencia, true, false);
				
				String workflowAndamentoRecebidas = (String) this.coreService.getRefValueByName(corresp.getId().getIdEmpresa(), TipoRefCode.CORRESPONDENCIA_WORKFLOW_ANDAMENTO_RECEBIDAS);
				String workflowAndamentoEnviadas = (String) this.coreService.getRefValueByName(correspondencia.getId().getIdEmpresa(), TipoRefCode.CORRESPONDENCIA_WORKFLOW_ANDAMENTO_ENVIADAS);
				
				boolean workflowEnviadas = workflowAndamentoEnviadas != null && workflowAndamentoEnviadas.contains("ACAO_POSTAGEM") && correspondencia.getTipoCorrespondencia().getClasse().equals("COE");
				// Mail is sent only when the workflow setting for the matching class (COE
				// enviadas, COR recebidas) contains ACAO_POSTAGEM.
				boolean workflowRecebidas = workflowAndamentoRecebidas != null && workflowAndamentoRecebidas.contains("ACAO_POSTAGEM") && correspondencia.getTipoCorrespondencia().getClasse().equals("COR");
		
				Boolean useCacheMail = true;
				
				if(workflowRecebidas || workflowEnviadas) {					
					useCacheMail = false;
					this.generateMail(correspondencia, usuariosEnvio, idUsuario,  
							assuntoEml, null, useCacheMail, "ACAO_POSTAGEM");
				}
			}
		}
		return true;
	}
}
