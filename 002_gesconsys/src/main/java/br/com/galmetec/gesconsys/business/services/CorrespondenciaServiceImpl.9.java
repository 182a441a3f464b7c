package br.com.galmetec.gesconsys.business.services;
import br.com.galmetec.gesconsys.beans.core.TipoRefCode;
import br.com.galmetec.gesconsys.beans.core.mail.Email;
import br.com.galmetec.gesconsys.beans.core.mail.TipoStatusEmail;
import br.com.galmetec.gesconsys.beans.correspondencia.Correspondencia;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaResponsavel;
import br.com.galmetec.gesconsys.beans.correspondencia.FluxoAprovacao;
import br.com.galmetec.gesconsys.beans.correspondencia.TipoAprovacaoCorrespondencia;
import br.com.galmetec.gesconsys.beans.correspondencia.TipoStatusCorrespondencia;
import br.com.galmetec.gesconsys.beans.correspondencia.TipoStatusMinuta;
import br.com.galmetec.gesconsys.beans.kartado.TipoOrigemKartado;
import br.com.galmetec.gesconsys.beans.obrigacao.ObrigacaoLancamento;
import br.com.galmetec.gesconsys.beans.obrigacao.TipoStatusLancamentoObrigacao;
import br.com.galmetec.gesconsys.beans.seguranca.TipoEventoAuditoria;
import br.com.galmetec.gesconsys.beans.seguranca.Usuario;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioArea;
import br.com.galmetec.gesconsys.beans.shared.TipoAprovacao;
import br.com.galmetec.gesconsys.business.CoreService;
import br.com.galmetec.gesconsys.business.dao.correspondencia.CorrespondenciaDAO;
import br.com.galmetec.gesconsys.exceptions.BusinessException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional(readOnly = true)
public class CorrespondenciaServiceImpl implements CorrespondenciaService {

	private Logger logger = LoggerFactory.getLogger(CorrespondenciaServiceImpl.class);

	@Autowired
	private CoreService coreService;

	@Autowired
	@Lazy
	private KartadoService kartadoService;

	@Autowired
	private SegurancaService segurancaService;

	@Autowired
	private ObrigacaoService obrigacaoService;

	@Autowired
	private CorrespondenciaDAO correspondenciaDAO;

	/**
	 * Marca os apontamentos Kartado vinculados à correspondência como pendentes de baixa.
	 * Erros são apenas registrados em log e nunca propagados (erro não pode bloquear
	 * o protocolo da correspondência).
	 */
	private void marcarPendenteBaixaKartado(Correspondencia correspondencia) {
		try {
			kartadoService.marcarPendenteBaixa(
					correspondencia.getId().getIdEmpresa(),
					TipoOrigemKartado.CORRESPONDENCIA,
					correspondencia.getId().getIdCorrespondencia());
		} catch (Exception exc) {
			// SLF4J treats a trailing Throwable as the exception to log with its stack trace, not
			// as a placeholder value.
			logger.error("Falha ao marcar apontamentos Kartado pendentes de baixa (correspondência={})",
					correspondencia.getId().getIdCorrespondencia(), exc);
		}
	}

	/**
	 * Enfileira os anexos de protocolo da correspondência para o Kartado.
	 * Erros são apenas registrados em log e nunca propagados.
	 */
	private void enfileirarAnexosProtocoloKartado(Correspondencia correspondencia) {
		try {
			kartadoService.enfileirarAnexosProtocolo(
					correspondencia.getId().getIdEmpresa(),
					correspondencia.getId().getIdCorrespondencia());
		} catch (Exception exc) {
			logger.error("Falha ao enfileirar anexos de protocolo para o Kartado (correspondência={})",
					correspondencia.getId().getIdCorrespondencia(), exc);
		}
	}

	/**
	 * Closes only the obligation entries whose current status is in statusAtualizar. Each one is
	 * closed with the PROTOCOLADO code. A null list from the service means nothing is closed.
	 */
	private void encerrarObrigacoes(Integer idEmpresa, Integer idCorrespondencia, String nroProtocolo, LocalDate datProtocolo, LocalDate datEncerrar, Set<TipoStatusLancamentoObrigacao> statusAtualizar) {
		List<ObrigacaoLancamento> obrigacoes = 
				this.obrigacaoService.findLancamentosByCorrespondencia(idEmpresa, idCorrespondencia);
		
		if (obrigacoes != null) {
			String observacao = "Correspondência, protocolo: ";
			// With no protocol number the note ends right after "protocolo: ".
			if (nroProtocolo != null) {
				observacao += nroProtocolo;
			}
			
			for (ObrigacaoLancamento obr: obrigacoes) {
				TipoStatusLancamentoObrigacao status = TipoStatusLancamentoObrigacao.fromInteger(obr.getStatus());
				if (statusAtualizar.contains(status)) {
					this.obrigacaoService.executeEncerrar(
							obr.getId().getIdEmpresa(), 
							obr.getId().getIdObrigacao(), 
							obr.getId().getSequencia(), 
							datProtocolo,
							datEncerrar,
							observacao, 
							TipoStatusLancamentoObrigacao.PROTOCOLADO.getCode(),
							false);
				}
			}
		}
	}

	@Override
	public CorrespondenciaResponsavel getResponsavelById(Integer idEmpresa, Integer idCorrespondencia,
			Integer sequencia) {
		if (idEmpresa == null) {
			throw new BusinessException("Empresa não informada.");
		}
		if (idCorrespondencia == null) {
			throw new BusinessException("Correspondência não informada.");
		}
		if (sequencia == null) {
			throw new BusinessException("Sequência do responsa\u00b4vel não informada.");
		}
		return this.correspondenciaDAO.getResponsavelBySeq(idEmpresa, idCorrespondencia, sequencia);
	}

	@Transactional
	@Override
	public CorrespondenciaResponsavel saveResponsavel(Correspondencia correspondencia, CorrespondenciaResponsavel responsavel,
			Integer idUsuario) throws BusinessException {
		if (responsavel == null) {
			throw new BusinessException("Responsável não informado.");
		}
		if (idUsuario == null) {
			throw new BusinessException("Identificador do usuário não informado.");
		}

		// The company comes from the responsible's key, not from the correspondencia argument.
		Integer idEmpresa = responsavel.getId().getIdEmpresa();
		List<CorrespondenciaResponsavel> responsaveis = this.findResponsaveis(responsavel.getId().getIdCorrespondencia(),
				idEmpresa);

		// Verificar se o responsável já foi incluído...
		for (CorrespondenciaResponsavel resp : responsaveis) {
			if (resp.getIdResponsavel().equals(responsavel.getIdResponsavel())) {
				throw new BusinessException(
						"Há responsáveis duplicados na correspondência, por favor verifique.");
			}
		}

		// Usar o prazo da área:
		if (responsavel.getPrazo() == null) {
			// Buscar o prazo para aprovação nas áreas do responsável:
			
			List<UsuarioArea> areas = this.segurancaService.findAreasByUsuario(responsavel.getIdResponsavel(), idEmpresa);
			if (areas == null || areas.isEmpty()) {
				responsavel.setPrazo(1);
			} else {
				// When several areas define a deadline, the last one in list order wins. If the
				// list is non-empty but no area has a deadline, prazo stays null. The default of 1
				// applies only to an empty or null list.
				for (UsuarioArea usr: areas) {
					if (usr.getArea() != null && usr.getArea().getPrazoAprovacao() != null) {
						responsavel.setPrazo(usr.getArea().getPrazoAprovacao());
					}
				}
			}
		}

		// The new row is saved before getNextAprovador runs below. Within the same transaction the
		// lookup can therefore return the approver just added.
		this.correspondenciaDAO.saveResponsavel(responsavel, idUsuario);

		// Recipients are not de-duplicated. The same user may appear more than once, for example
		// as area responsible and as next approver.
		ArrayList<Integer> destinatarios = new ArrayList<>();
		if (correspondencia.getIdResponsavelArea() != null) {
				destinatarios.add(correspondencia.getIdResponsavelArea());
		}
		// A specific reply user takes precedence. Only when there is none is every user of the
		// reply area notified.
		if (correspondencia.getIdUsuarioResposta() != null) {
			destinatarios.add(correspondencia.getIdUsuarioResposta());
		} else if (correspondencia.getIdAreaResposta() != null) {
			List<UsuarioArea> usuariosArea = this.segurancaService.findUsuariosByArea(correspondencia.getIdAreaResposta());
			for (UsuarioArea usrArea: usuariosArea) {
				destinatarios.add(usrArea.getId().getIdUsuario());
			}
		}
		// The approver just added is always notified.
		destinatarios.add(responsavel.getResponsavel().getId());


		Integer idCorresp = responsavel.getId().getIdCorrespondencia();
		this.criarHistorico(idEmpresa, idCorresp, String.format("Aprovador '%s' adicionado", responsavel.getResponsavel().getNome()), null, idUsuario);
		CorrespondenciaResponsavel resp = this.correspondenciaDAO.getNextAprovador(idEmpresa, idCorresp);

		// Adding an approver always puts the correspondence back into AGUARDANDO_APROVACAO. The
		// pending approver is whoever getNextAprovador returns, or null.
		this.updateStatusAprovacao(idEmpresa, idCorresp, null, 
				TipoAprovacaoCorrespondencia.AGUARDANDO_APROVACAO,
				resp == null ? null : resp.getIdResponsavel());


		// Preparando o aviso:
		StringBuilder assuntoEml = new StringBuilder();
		assuntoEml.append(correspondencia.getId().getIdCorrespondencia()).append(" - Novo aprovador ")
			.append(" - ").append(correspondencia.getAssunto());

		boolean useCacheMail = true;
		String workflowAndamentoRecebidas = (String) this.coreService.getRefValueByName(
				correspondencia.getId().getIdEmpresa(),
				TipoRefCode.CORRESPONDENCIA_WORKFLOW_ANDAMENTO_RECEBIDAS);
		String workflowAndamentoEnviadas = (String) this.coreService.getRefValueByName(
				correspondencia.getId().getIdEmpresa(),
				TipoRefCode.CORRESPONDENCIA_WORKFLOW_ANDAMENTO_ENVIADAS);
		// The sent-workflow setting applies only to class COE, the received one only to COR. Each
		// also needs the INCLUSAO_APROVADOR event in the reference value.
		boolean workflowEnviadas = workflowAndamentoEnviadas != null 
				&& workflowAndamentoEnviadas.contains("INCLUSAO_APROVADOR")
				&& correspondencia.getTipoCorrespondencia().getClasse().equals("COE");
		boolean workflowRecebidas = workflowAndamentoRecebidas != null 
				&& workflowAndamentoRecebidas.contains("INCLUSAO_APROVADOR")
				&& correspondencia.getTipoCorrespondencia().getClasse().equals("COR");
		if (workflowRecebidas || workflowEnviadas) {
			HashMap<String, Object> params = new HashMap<>();
			if (resp != null) { // Send mail to notify the approvers.
			
				destinatarios.add(resp.getIdResponsavel());
				// Incluir o próximo aprovador.
				if (resp != null && !resp.getIdResponsavel().equals(responsavel.getIdResponsavel())) {
					params.put("proximoAprovador", resp);
				}
				List<CorrespondenciaResponsavel> aprovadores = this.correspondenciaDAO.findResponsaveis(correspondencia.getId().getIdCorrespondencia(), correspondencia.getId().getIdEmpresa());
				if (aprovadores != null && !aprovadores.isEmpty()) {
					params.put("aprovadores", aprovadores);
				}

				CorrespondenciaResponsavel ultimaAprovacao = this.correspondenciaDAO.getUltimaAprovacao(idEmpresa, idCorresp);
				if (ultimaAprovacao != null) {
					params.put("ultimoAprovador", ultimaAprovacao);
				}
				
				this.generateMail(correspondencia, destinatarios, idUsuario, assuntoEml.toString(), params, useCacheMail, "INCLUSAO_APROVADOR");
			} else {
				// Update the mail even without new approver.
				List<CorrespondenciaResponsavel> aprovadores = this.correspondenciaDAO.findResponsaveis(correspondencia.getId().getIdCorrespondencia(), correspondencia.getId().getIdEmpresa());
				if (aprovadores != null && !aprovadores.isEmpty()) {
					params.put("aprovadores", aprovadores);
				}
				// Looks up a mail keyed by the correspondence id that is still in CACHE or
				// PENDENTE status.
				Optional<Email> mail = this.coreService.getEmailByChaveAcesso(idEmpresa, idCorresp.toString(), List.of(TipoStatusEmail.CACHE, TipoStatusEmail.PENDENTE));
				if (mail != null) {
					this.generateMail(correspondencia, destinatarios, idUsuario, assuntoEml.toString(), params, useCacheMail, "INCLUSAO_APROVADOR");
				}
			}
		}

		return resp;
	}

	@Transactional
	@Override
	public Boolean modificarFluxoAprovacao(Integer idEmpresa, Integer idCorrespondencia, Integer idUsuario)
			throws BusinessException {
		List<CorrespondenciaResponsavel> responsaveis = this.findResponsaveis(idCorrespondencia, idEmpresa);
		if (responsaveis == null || responsaveis.isEmpty()) {
			throw new BusinessException("Não há aprovadores disponíveis.");
		}

		boolean flgAprova = false;
		for (CorrespondenciaResponsavel resp : responsaveis) {
			// The flow can change only while every approver is still PENDENTE. A single approval
			// or rejection blocks the switch.
			if (!resp.getStatus().equals(TipoAprovacao.PENDENTE.getCode())) {
				flgAprova = true;
				break;
			}
		}

		if (flgAprova) {
			throw new BusinessException(
					"Aprovadores já iniciaram a aprovação, impossível alteração de fluxo.");
		}

		Correspondencia corresp = this.correspondenciaDAO.getByIdSingle(idCorrespondencia, idEmpresa);
		// Toggles between SEQUENCIAL and PARALELA. Any other stored value is left unchanged, but
		// it is still updated and true is returned.
		if (corresp.getFluxoAprovacao().equals(FluxoAprovacao.SEQUENCIAL.getCode())) {
			corresp.setFluxoAprovacao(FluxoAprovacao.PARALELA.getCode());
		} else if (corresp.getFluxoAprovacao().equals(FluxoAprovacao.PARALELA.getCode())) {
			corresp.setFluxoAprovacao(FluxoAprovacao.SEQUENCIAL.getCode());
		}

		this.correspondenciaDAO.update(corresp, idUsuario);

		return true;
	}

	@Transactional
	@Override
	public Integer aprovarCorrespondencia(Integer idEmpresa, Integer idCorrespondencia, Integer idUsuario, String motivo, Integer seqAnexo, String ipExterno)
			throws BusinessException {
		
		if (idEmpresa == null) {
			throw new BusinessException("Identificador da empresa não informada.");
		}
		if (idCorrespondencia == null) {
			throw new BusinessException("Identificador da correspondência não informada.");
		}
		if (idUsuario == null) {
			throw new BusinessException("Identificador do responsável não informado.");
		}
		this.validarMotivo(motivo);

		Correspondencia corresp = this.correspondenciaDAO.getByIdSingle(idCorrespondencia, idEmpresa);
		// Approval needs an active draft. AGUARDANDO_MINUTA means no draft exists yet.
		if (TipoStatusMinuta.AGUARDANDO_MINUTA.getCode().equals(corresp.getStatusMinuta())) {
			throw new BusinessException("Não há minuta ativa para aprovação.");
		}
		
		CorrespondenciaResponsavel resp = null;
		if (corresp.getFluxoAprovacao().equals(FluxoAprovacao.PARALELA.getCode())) {
			// Aprovação em paralelo:
			//
			// Buscar o responsável...
			List<CorrespondenciaResponsavel> responsaveis = this.findResponsaveis(idCorrespondencia, idEmpresa);
			// In a parallel flow any pending row of the user can be approved, regardless of order.
			// Only the first match is confirmed, even if the user appears more than once.
			for (CorrespondenciaResponsavel respIte : responsaveis) {
				if (respIte.getStatus().equals(TipoAprovacao.PENDENTE.getCode())
						&& respIte.getIdResponsavel().equals(idUsuario)) {
					// Aprovação por aqui...
					resp = respIte;
					break;
				}
			}
			if (resp == null) {
				throw new BusinessException(
						"Responsável não disponível para aprovação desta correspondência.");
			}

			resp.setAprovacao(motivo);
			resp.setSeqAnexo(seqAnexo);

			this.correspondenciaDAO.confirmarAprovacao(resp, idUsuario);
		} else {
			// Aprovação em sequencia
			CorrespondenciaResponsavel nextAprovador = this.correspondenciaDAO.getNextAprovador(idEmpresa,
					idCorrespondencia);
			if (nextAprovador == null) {
				throw new BusinessException("Não há aprovação pendente na correspondência.");
			}

			// Apenas o responsável pode aprovar...
			if (!nextAprovador.getIdResponsavel().equals(idUsuario)) {
				Usuario usuario = this.segurancaService.getUsuarioById(nextAprovador.getIdResponsavel());
				throw new BusinessException(
						String.format("Correspondência pendente de aprovação por '%s'", usuario.getNome()));
			}

			resp = nextAprovador;
			resp.setAprovacao(motivo);
			resp.setSeqAnexo(seqAnexo);

			this.correspondenciaDAO.confirmarAprovacao(resp, idUsuario);
		}

		// Reads the next approver again after confirming, so it reflects the approval just stored.
		// Null means no approver is left: the status moves to AGUARDANDO_PROTOCOLO with the minuta
		// marked approved, and a null responsible id is stored.
		CorrespondenciaResponsavel next = this.correspondenciaDAO.getNextAprovador(idEmpresa, idCorrespondencia);
		Integer idResp = (next != null ? next.getIdResponsavel() : null);
		if (idResp != null) {
			logger.debug("Próximo aprovador: {},{},{}", idEmpresa, idCorrespondencia, idResp);
			
			this.correspondenciaDAO.updateStatusAprovacaoAndMinuta(
					idEmpresa, idCorrespondencia, TipoAprovacaoCorrespondencia.AGUARDANDO_APROVACAO, idResp, TipoStatusMinuta.MINUTA_AGUARDANDO_APROVACAO);
		} else {
			logger.debug("Sem próximo aprovador: {}, {}", idEmpresa, idCorrespondencia);
			this.correspondenciaDAO.updateStatusAprovacaoAndMinuta(
					idEmpresa, idCorrespondencia, TipoAprovacaoCorrespondencia.AGUARDANDO_PROTOCOLO, idResp, TipoStatusMinuta.MINUTA_APROVADA);
		}

		this.criarHistorico(idEmpresa, idCorrespondencia, "Correspondência aprovada", null, idUsuario);

		// Obter a correspondência:
		Correspondencia correspondencia = this.getCorrespondenciaById(idCorrespondencia, idEmpresa);

		// Enviar aviso para os possíveis aprovadores...
		ArrayList<Integer> destinatarios = new ArrayList<Integer>();
		
		StringBuilder assuntoEml = new StringBuilder();
		assuntoEml.append(correspondencia.getId().getIdCorrespondencia()).append(" - ").append(correspondencia.getAssunto());

		// The next approver is notified when one exists. Otherwise the subject says the
		// correspondence is released for protocol.
		if (idResp != null) {
			destinatarios.add(idResp);
		} else {
			
			assuntoEml.append(" liberado para protocolo ");
		}
		if (correspondencia.getIdResponsavelArea() != null) {
			destinatarios.add(correspondencia.getIdResponsavelArea());
		}
		if (correspondencia.getIdUsuarioResposta() != null) {
			destinatarios.add(correspondencia.getIdUsuarioResposta());
		} else if (correspondencia.getIdAreaResposta() != null) {
			List<UsuarioArea> usuariosArea = this.segurancaService.findUsuariosByArea(correspondencia.getIdAreaResposta());
			for (UsuarioArea usrArea: usuariosArea) {
				destinatarios.add(usrArea.getId().getIdUsuario());
			}
		}



		boolean useCacheMail = true;
		String workflowAndamentoRecebidas = (String) this.coreService.getRefValueByName(
				correspondencia.getId().getIdEmpresa(),
				TipoRefCode.CORRESPONDENCIA_WORKFLOW_ANDAMENTO_RECEBIDAS);
		String workflowAndamentoEnviadas = (String) this.coreService.getRefValueByName(
				correspondencia.getId().getIdEmpresa(),
				TipoRefCode.CORRESPONDENCIA_WORKFLOW_ANDAMENTO_ENVIADAS);
		boolean workflowEnviadas = workflowAndamentoEnviadas != null 
				&& workflowAndamentoEnviadas.contains("APROVAR_CORRESPONDENCIA")
				&& correspondencia.getTipoCorrespondencia().getClasse().equals("COE");
		boolean workflowRecebidas = workflowAndamentoRecebidas != null 
				&& workflowAndamentoRecebidas.contains("APROVAR_CORRESPONDENCIA")
				&& correspondencia.getTipoCorrespondencia().getClasse().equals("COR");
		if (workflowRecebidas || workflowEnviadas) {
			// generateMail is only reached when one of these flags is true, so in this method it
			// always receives useCacheMail false. saveResponsavel always passes true.
			useCacheMail = false;
		}

		HashMap<String, Object> params = new HashMap<>();
		// Incluir o próximo aprovador.
		CorrespondenciaResponsavel proximoAprovador = this.correspondenciaDAO.getNextAprovador(idEmpresa, idCorrespondencia);
		if (proximoAprovador != null) {
			params.put("proximoAprovador", proximoAprovador);
		}

		if (resp != null) {
			// resp is the approver who has just approved. Their text goes to the template only
			// when it is non-empty.
			params.put("ultimoAprovador", resp);
			if (resp.getAprovacao() != null && !resp.getAprovacao().isEmpty()) {
				params.put("descricaoAprovaReprova", resp.getAprovacao());
			}
		}


		if (workflowRecebidas || workflowEnviadas) {
			this.generateMail(correspondencia, destinatarios, idUsuario, assuntoEml.toString(), params, useCacheMail, "APROVAR_CORRESPONDENCIA");
		}

		this.segurancaService.registraAuditoria(idEmpresa, "Aprovar Correspondência - "+idCorrespondencia, idUsuario,
				TipoEventoAuditoria.CORRESPONDENCIA_APROVAR.getCode(), ipExterno);

		// Returns the next approver's id, or null when all approvals are complete.
		return idResp;
	}

	@Transactional
	@Override
	public Boolean revisarCorrespondencia(Integer idEmpresa, Integer idCorrespondencia, Integer idUsuario, String ipExterno)
			throws BusinessException {
		if (idEmpresa == null) {
			throw new BusinessException("Identificador da empresa não informada.");
		}
	
		if (idUsuario == null) {
			throw new BusinessException("Identificador do responsável não informado.");
		}

		Correspondencia corresp = this.getCorrespondenciaById(idCorrespondencia, idEmpresa);
		if (corresp == null) {
			throw new BusinessException("Correspondência não encontrada.");
		}
		// Only correspondences in ANDAMENTO can be reviewed, and only by their area responsible.
		if (!corresp.getStatus().equals(TipoStatusCorrespondencia.ANDAMENTO.getCode())) {
			throw new BusinessException("Correspondência não se encontra em andamento.");
		}

		
		if (corresp.getIdResponsavelArea() == null) {
			throw new BusinessException("Responsável da área não informado na correspondência.");
		}
		if (!corresp.getIdResponsavelArea().equals(idUsuario)) {
			throw new BusinessException("Usuário não é o responsável pela área.");
		}

		this.correspondenciaDAO.revisar(corresp.getId().getIdCorrespondencia(), corresp.getId().getIdEmpresa());
		this.criarHistorico(idEmpresa, idCorrespondencia, "Correspondência revisada", null, idUsuario);
		this.segurancaService.registraAuditoria(idEmpresa, "Revisar Correspondência - "+idCorrespondencia, idUsuario,
				TipoEventoAuditoria.CORRESPONDENCIA_REVISAR.getCode(), ipExterno);

		return true;
	}

}
