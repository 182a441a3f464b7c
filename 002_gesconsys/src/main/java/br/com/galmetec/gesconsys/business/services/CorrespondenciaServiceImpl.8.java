package br.com.galmetec.gesconsys.business.services;
import br.com.galmetec.gesconsys.beans.core.TipoRefCode;
import br.com.galmetec.gesconsys.beans.correspondencia.Correspondencia;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaAnexo;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaResponsavel;
import br.com.galmetec.gesconsys.beans.correspondencia.TipoAnexoCorrespondencia;
import br.com.galmetec.gesconsys.beans.correspondencia.TipoAprovacaoCorrespondencia;
import br.com.galmetec.gesconsys.beans.correspondencia.TipoStatusCorrespondencia;
import br.com.galmetec.gesconsys.beans.correspondencia.TipoStatusMinuta;
import br.com.galmetec.gesconsys.beans.correspondencia.TipoStatusResponsavel;
import br.com.galmetec.gesconsys.beans.obrigacao.ObrigacaoLancamento;
import br.com.galmetec.gesconsys.beans.obrigacao.TipoStatusLancamentoObrigacao;
import br.com.galmetec.gesconsys.beans.seguranca.TipoEventoAuditoria;
import br.com.galmetec.gesconsys.beans.seguranca.Usuario;
import br.com.galmetec.gesconsys.beans.seguranca.UsuarioArea;
import br.com.galmetec.gesconsys.beans.shared.TipoDocumento;
import br.com.galmetec.gesconsys.business.CoreService;
import br.com.galmetec.gesconsys.business.dao.correspondencia.CorrespondenciaAnexoDAO;
import br.com.galmetec.gesconsys.business.dao.correspondencia.CorrespondenciaDAO;
import br.com.galmetec.gesconsys.dao.seguranca.UsuarioDAO;
import br.com.galmetec.gesconsys.exceptions.BusinessException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional(readOnly = true)
public class CorrespondenciaServiceImpl implements CorrespondenciaService {

	private Logger logger = LoggerFactory.getLogger(CorrespondenciaServiceImpl.class);

	@Autowired
	private CoreService coreService;

	@Autowired
	private CadastroService cadastroService;

	@Autowired
	private SegurancaService segurancaService;

	@Autowired
	private ObrigacaoService obrigacaoService;

	@Autowired
	private CorrespondenciaDAO correspondenciaDAO;

	@Autowired
	private CorrespondenciaAnexoDAO correspondenciaAnexoDAO;

	@Autowired
	private UsuarioDAO usuarioDAO;

	@Override
	public Integer getSequenciaAnexo(Integer idCorrespondencia, Integer idEmpresa, TipoAnexoCorrespondencia tipoAnexo,
			Integer idResponsavel) {
		// Checked in this order, so a call missing several identifiers reports the company first.
		if (idEmpresa == null) {
			throw new BusinessException("Identificador da empresa não informado.");
		} else if (idCorrespondencia == null) {
			throw new BusinessException("Identificador da correspondência não informado.");
		} else if (tipoAnexo == null) {
			throw new BusinessException("Tipo de anexo não informado.");
		}
		// These three attachment types always take a fresh sequence. Any other type reuses the
		// sequence of its last attachment for the same correspondence, company and responsible,
		// and gets a new one only when no such attachment exists.
		if (!tipoAnexo.equals(TipoAnexoCorrespondencia.TIPO_ANEXO)
				&& !tipoAnexo.equals(TipoAnexoCorrespondencia.TIPO_CARTA_PROTOCOLO)
				&& !tipoAnexo.equals(TipoAnexoCorrespondencia.TIPO_CARTA_RESPOSTA_DESATIVADA)) {
			CorrespondenciaAnexo lastAnexo = correspondenciaAnexoDAO.getLastAnexoByRef(idCorrespondencia, idEmpresa,
					tipoAnexo, idResponsavel);
			if (lastAnexo != null) {
				return lastAnexo.getId().getSequencia();
			}
		}
		return correspondenciaAnexoDAO.getNextAnexoCorresp(idCorrespondencia, idEmpresa);
	}

	@Transactional
	@Override
	public CorrespondenciaResponsavel deleteResponsavel(Integer idEmpresa, Integer idCorrespondencia,
			Integer sequencia, Integer idUsuario, String responsavel) {
		if (sequencia == null) {
			throw new BusinessException("Sequencia para exclusão não foi encontrada.");
		}
		if (idCorrespondencia == null) {
			throw new BusinessException("Identificador da correspondencia para exclusão não foi encontrado.");
		}
		try {
			// Nothing else happens when no row was deleted, and the method then returns null.
			if (correspondenciaDAO.deleteResponsavel(idEmpresa, idCorrespondencia, sequencia) > 0) {
				criarHistorico(idEmpresa, idCorrespondencia, String.format("Aprovador '%s' removido", responsavel), null,
						idUsuario);
				// Looked up after the delete, so the removed approver can no longer come back as
				// the next one.
				CorrespondenciaResponsavel resp = correspondenciaDAO.getNextAprovador(idEmpresa, idCorrespondencia);
				List<CorrespondenciaResponsavel> responsaveis = findResponsaveis(idCorrespondencia, idEmpresa);
				TipoAprovacaoCorrespondencia statusAprovacao = statusAposRemoverAprovador(resp, responsaveis);
				Correspondencia atual = correspondenciaDAO.getByIdSingle(idCorrespondencia, idEmpresa);
				// Read before the status is written, so the completion history below is recorded
				// only on the transition into AGUARDANDO_PROTOCOLO, not when it was already in
				// that state.
				boolean jaAguardavaProtocolo = TipoAprovacaoCorrespondencia.AGUARDANDO_PROTOCOLO.getCode()
						.equals(atual.getStatusAprovacao());
				// Moving to protocol also marks the minuta approved, and is preceded by
				// exigirCorrespondenciaEmAberto on the current status.
				if (statusAprovacao == TipoAprovacaoCorrespondencia.AGUARDANDO_PROTOCOLO) {
					exigirCorrespondenciaEmAberto(atual.getStatus());
					correspondenciaDAO.updateStatusAprovacaoAndMinuta(idEmpresa, idCorrespondencia, statusAprovacao, null,
							TipoStatusMinuta.MINUTA_APROVADA);
				} else {
					updateStatusAprovacao(idEmpresa, idCorrespondencia, null, statusAprovacao,
							resp == null ? null : resp.getIdResponsavel());
				}
				if (statusAprovacao == TipoAprovacaoCorrespondencia.AGUARDANDO_PROTOCOLO && !jaAguardavaProtocolo) {
					criarHistorico(idEmpresa, idCorrespondencia,
							"Aprovação concluída: os aprovadores restantes já tinham aprovado", null,
							idUsuario);
				}
				// Ajusta a data de previsão dos próximos responsáveis a partir do prazo do seu antecessor
				LocalDate ultimoPrazo = LocalDate.now();
				// Recomputes deadlines as a chain. Each responsible with ordem above 1 gets the
				// previous dated entry's date plus its own prazo: a predecessor due on day 10 with
				// prazo 3 gives day 13. Entries without a previsão date are skipped and do not
				// move the base. The chain follows the order in which findResponsaveis returns the
				// list.
				for (CorrespondenciaResponsavel rsp : responsaveis) {
					if (rsp.getDatPrevisaoResposta() != null) {
						if (rsp.getOrdem().intValue() > 1) {
							updatePrevisaoResposta(LocalDate.from(ultimoPrazo.plusDays(rsp.getPrazo().intValue())),
									rsp);
						}
						// The base is read back from rsp after the update call, so the next entry
						// builds on whatever date rsp holds at this point.
						ultimoPrazo = LocalDate.from(rsp.getDatPrevisaoResposta());
					}
				}
				return resp;
			}
		} catch (DataAccessException daoExc) {
			// Only the message of the data-access error is carried into the BusinessException.
			throw new BusinessException(daoExc.getMessage());
		}
		return null;
	}

	/**
	 * Após remover um aprovador, resolve o próximo estado do fluxo:
	 * <ul>
	 * <li>se ainda há um aprovador pendente -> {@link TipoAprovacaoCorrespondencia#AGUARDANDO_APROVACAO};</li>
	 * <li>se todos os restantes já tinham aprovado ({@link TipoStatusResponsavel#APROVADO})
	 * -> {@link TipoAprovacaoCorrespondencia#AGUARDANDO_PROTOCOLO};</li>
	 * <li>caso contrário -> {@link TipoAprovacaoCorrespondencia#MINUTA_INCLUIDA}.</li>
	 * </ul>
	 */
	static TipoAprovacaoCorrespondencia statusAposRemoverAprovador(CorrespondenciaResponsavel proximoPendente,
			List<CorrespondenciaResponsavel> restantes) {
		if (proximoPendente != null) {
			return TipoAprovacaoCorrespondencia.AGUARDANDO_APROVACAO;
		}
		// A null or empty list yields MINUTA_INCLUIDA, so removing the last approver sends the
		// draft back rather than straight to protocol.
		boolean todosAprovados = restantes != null && !restantes.isEmpty()
				&& restantes.stream().allMatch(r -> TipoStatusResponsavel.APROVADO.getCode().equals(r.getStatus()));
		return todosAprovados ? TipoAprovacaoCorrespondencia.AGUARDANDO_PROTOCOLO
				: TipoAprovacaoCorrespondencia.MINUTA_INCLUIDA;
	}

	@Override
	public Integer updatePrevisaoResposta(LocalDate dataPrevisao, CorrespondenciaResponsavel responsavel) {
		if (dataPrevisao == null) {
			throw new BusinessException("Data de previsão não informada.");
		}
		if (responsavel == null) {
			throw new BusinessException("Responsável não informado.");
		}
		return correspondenciaDAO.updateDataPrevisaoResposta(dataPrevisao, responsavel);
	}

	/**
	 * Executa a operação 'protocolo'
	 *
	 * @param correspondencia
	 *            instância com os dados da correspondência
	 * @param idUsuario
	 *            identificador do usuário logado
	 * @param ipExterno
	 *            endereço IP externo do usuário logado
	 * @return TRUE ao concluir a operação
	 * @throws BusinessException
	 */
	@Transactional
	@Override
	public Boolean executeProtocolar(Correspondencia correspondencia, Integer idUsuario, String ipExterno)
			throws BusinessException {
		if (correspondencia == null) {
			throw new BusinessException("Correspondência não informada.");
		}
		if (correspondencia.getDatResposta() == null) {
			throw new BusinessException("Data do protocolo não foi informada.");
		}

		TipoDocumento tipoDocto = cadastroService.getTipoDocumentoById(correspondencia.getId().getIdEmpresa(),
				correspondencia.getIdTipoCorrespondencia());
		if (tipoDocto == null) {
			throw new BusinessException("Tipo de documento não foi encontrado.");
		}
		// The approval gate applies only when the document type's resposta equals 1 and a status
		// is set; a null statusAprovacao lets protocol proceed.
		if (correspondencia.getStatusAprovacao() != null
				&& !correspondencia.getStatusAprovacao()
						.equals(TipoAprovacaoCorrespondencia.AGUARDANDO_PROTOCOLO.getCode())
				&& tipoDocto.getResposta() != null && tipoDocto.getResposta().equals(1)) {
			throw new BusinessException("Minuta não se encontra aprovada para permitir o protocolo.");
		}

		LocalDate datProtocolo = correspondencia.getDatResposta();
		LocalDate datProtocoloLdt = datProtocolo;
		LocalDate datEncerrarLdt = null;
		LocalDate datEnvio = correspondencia.getDatEnvioConcessionaria();
		// Obligations close on the concessionária send date when there is one, otherwise on the
		// protocol date.
		if (datEnvio != null) {
			datEncerrarLdt = datEnvio;
		} else {
			datEncerrarLdt = datProtocoloLdt;
		}

		LocalDate sysDate = LocalDate.now();
		if (datProtocolo.isAfter(sysDate)) {
			throw new BusinessException("Data do protocolo não pode ser superior à data atual.");
		}
		// Fields are changed only after every validation has passed, so a rejected call leaves the
		// entity as it came in.
		correspondencia.setDatHorProtocolo(LocalDateTime.now());
		correspondencia.setStatus(TipoStatusCorrespondencia.PROTOCOLADO.getCode());
		correspondencia.setIdUsuarioProtocolo(idUsuario);

		LocalDate datResposta = correspondencia.getDatResposta();
		String prioridadePadrao = (String) coreService.getRefValueByName(correspondencia.getId().getIdEmpresa(),
				TipoRefCode.CORRESPONDENCIA_PRIORIDADE_PADRAO);
		// Atualiza o prazo de acordo com a data da resposta
		internalUpdatePrazoCorrespondencia(correspondencia, datResposta, true, prioridadePadrao);
		correspondenciaDAO.saveProtocolar(correspondencia, idUsuario);
		// Altera o encerramento da correspondência
		correspondencia.setDatHorEncerramento(LocalDateTime.now());
		correspondencia.setIdUsuarioEncerramento(idUsuario);
		correspondenciaDAO.saveEncerrar(correspondencia, idUsuario);
		// Encerra as obrigações vinculadas à correspondência
		encerrarObrigacoes(correspondencia.getId().getIdEmpresa(), correspondencia.getId().getIdCorrespondencia(),
				correspondencia.getNroProtocolo(), datProtocoloLdt, datEncerrarLdt,
				EnumSet.of(TipoStatusLancamentoObrigacao.PENDENTE, TipoStatusLancamentoObrigacao.INTEGRADO,
						TipoStatusLancamentoObrigacao.PROTOCOLADO, TipoStatusLancamentoObrigacao.ENCERRADO));
		// Recipients are appended without removing duplicates, so the same user may appear several
		// times when reached through defaults, area and group.
		List<Integer> usuariosEnvio = getIdsDefaultDestinatarios(correspondencia, correspondencia.getIdAreaResposta(),
				correspondencia.getIdUsuarioResposta(), correspondencia.getIdResponsavelArea());

		if (correspondencia.getIdArea() != null) {
			// Area members are notified only when the matching workflow flag is on for the class:
			// COR for received and COE for sent correspondence.
			boolean wrkFlwAreaRecebidas = (Boolean) coreService.getRefValueByName(
					correspondencia.getId().getIdEmpresa(),
					TipoRefCode.CORRESPONDENCIA_WORKFLOW_AREA_RECEBIDAS)
					&& correspondencia.getTipoCorrespondencia().getClasse().equals("COR");
			boolean wrkFlwAreaEnviadas = (Boolean) coreService.getRefValueByName(
					correspondencia.getId().getIdEmpresa(),
					TipoRefCode.CORRESPONDENCIA_WORKFLOW_AREA_ENVIADAS)
					&& correspondencia.getTipoCorrespondencia().getClasse().equals("COE");
			if (wrkFlwAreaRecebidas || wrkFlwAreaEnviadas) {
				List<UsuarioArea> usuariosArea = segurancaService.findUsuariosByArea(correspondencia.getIdArea());
				for (UsuarioArea usrArea : usuariosArea) {
					usuariosEnvio.add(usrArea.getId().getIdUsuario());
				}
			}
		}
		if (correspondencia.getGrupoDistribuicao() != null) {
			// Groups are comma-separated logins or e-mails; entries that match no user are skipped
			// silently.
			String[] grupos = correspondencia.getGrupoDistribuicao().split(",");
			for (String grupo : grupos) {
				Usuario userLoginMail = segurancaService.getUsuarioByLoginOrMail(grupo.trim());
				if (userLoginMail != null) {
					logger.debug("Grupo distribuição, usuário: {}", userLoginMail.getLogin());
					usuariosEnvio.add(userLoginMail.getId());
				}
			}
		}
		String assuntoEml = createAssuntoEmail(correspondencia, true, false);
		// The confirmation suffix is added only when a protocol number exists.
		if (correspondencia.getNroProtocolo() != null) {
			assuntoEml = assuntoEml + " - Confirmação de protocolo";
		}
		generateMail(correspondencia, usuariosEnvio, idUsuario, assuntoEml, null, false, "PROTOCOLAR");
		criarHistorico(correspondencia.getId().getIdEmpresa(), correspondencia.getId().getIdCorrespondencia(),
				"Correspondência protocolada", null, idUsuario);

		segurancaService.registraAuditoria(correspondencia.getId().getIdEmpresa(),
				"Protocolar Correspondência - " + correspondencia.getId().getIdCorrespondencia(), idUsuario,
				TipoEventoAuditoria.CORRESPONDENCIA_PROTOCOLAR.getCode(), ipExterno);
		marcarPendenteBaixaKartado(correspondencia);
		enfileirarAnexosProtocoloKartado(correspondencia);
		return true;
	}

	/**
	 * Executa operação de encaminhamento para protocolo.
	 *
	 * @param correspondencia
	 *            instância com os dados da correspondência
	 * @param idUsuario
	 *            identificador do usuário logado
	 * @param ipExterno
	 *            endereço IP externo do usuário logado
	 * @return TRUE ao concluir a operação
	 * @throws BusinessException
	 */
	@Transactional
	@Override
	public Boolean executeEnvioProtocolo(Correspondencia correspondencia, Integer idUsuario, String ipExterno)
			throws BusinessException {
		if (correspondencia == null) {
			throw new BusinessException("Correspondência não informada.");
		}
		if (correspondencia.getDatEnvioConcessionaria() == null) {
			throw new BusinessException("Data de envio à concessionária não foi informada.");
		}
		Integer idEmpresa = correspondencia.getId().getIdEmpresa();
		Integer idCorresp = correspondencia.getId().getIdCorrespondencia();
		// Registra o envio da correspondência para protocolo
		correspondencia.setStatus(TipoStatusCorrespondencia.ENVIO_PROTOCOLO.getCode());
		correspondencia.setDatHorAlteracao(LocalDateTime.now());
		correspondenciaDAO.saveEnvioProtocolo(correspondencia, idUsuario);

		Boolean autorizaEnvioEmail = (Boolean) coreService.getRefValueByName(idEmpresa,
				TipoRefCode.CORRESPONDENCIA_WORKFLOW_AUTORIZAR_PADRAO_ENVIO_EMAIL);
		if (autorizaEnvioEmail != null && autorizaEnvioEmail) {
			String emails = (String) coreService.getRefValueByName(idEmpresa,
					TipoRefCode.CORRESPONDENCIA_WORKFLOW_PADRAO_ENVIO_EMAIL);
			if (emails != null && !emails.isEmpty()) {
				ArrayList<Integer> toIds = new ArrayList<>();
				// Unlike the distribution group, this list is separated by ';' and blank entries
				// are ignored. Any address without a registered user aborts the operation, after
				// saveEnvioProtocolo has already run.
				for (String email : emails.split(";")) {
					String mail = email.trim();
					if (!mail.isEmpty()) {
						Usuario userEmail = usuarioDAO.getByMail(mail);
						if (userEmail != null) {
							toIds.add(userEmail.getId());
						} else {
							throw new BusinessException("Não encontrado usuário cadastrado com este e-mail: " + mail);
						}
					}
				}
				// Envia o e-mail para os destinatários
				if (!toIds.isEmpty()) {
					String assuntoEml = createAssuntoEmail(correspondencia, true, false) + " - Enviado para protocolo";
					generateMail(correspondencia, toIds, idUsuario, assuntoEml, null, false, "ENVIO_PROTOCOLO");
				}
			}
		}

		criarHistorico(idEmpresa, idCorresp, "Correspondência enviada para protocolo", null, idUsuario);
		segurancaService.registraAuditoria(idEmpresa, "Enviar para protocolo Correspondência - " + idCorresp,
				idUsuario, TipoEventoAuditoria.CORRESPONDENCIA_PROTOCOLAR.getCode(), ipExterno);
		return true;
	}

	@Transactional
	@Override
	public Boolean executeEncerrar(Correspondencia correspondencia, Integer idUsuario, String ipExterno)
			throws BusinessException {
		if (correspondencia == null) {
			throw new BusinessException("Correspondência não informada.");
		}
		LocalDate datEncerrarLdt = LocalDate.now();
		Integer tipoStatus = TipoStatusCorrespondencia.NAO_PROTOCOLADO.getCode();
		// Closing with a response date or a non-empty protocol number counts as ENCERRADO;
		// otherwise the correspondence is closed as NAO_PROTOCOLADO. The closing date is the
		// response date when present, else today.
		if (correspondencia.getDatResposta() != null
				|| (correspondencia.getNroProtocolo() != null && !correspondencia.getNroProtocolo().isEmpty())) {
			tipoStatus = TipoStatusCorrespondencia.ENCERRADO.getCode();
			if (correspondencia.getDatResposta() != null) {
				datEncerrarLdt = correspondencia.getDatResposta();
			}
		}

		Integer idEmpresa = correspondencia.getId().getIdEmpresa();

		// Valida o campo 'observação encerramento'
		Boolean justificarEncerrar = (Boolean) coreService.getRefValueByName(idEmpresa,
				TipoRefCode.CORRESPONDENCIA_JUSTIFICAR_ENCERRAMENTO);
		if (justificarEncerrar != null && justificarEncerrar) {
			String observacao = correspondencia.getObservacaoEncerramento();
			if (observacao == null || observacao.trim().isEmpty()) {
				throw new BusinessException("Conteúdo do encerramento não foi informado, verifique");
			} else if (observacao.trim().length() <= 3) {
				throw new BusinessException("Conteúdo do encerramento deve ser informado corretamente.");
			}
		}

		// Altera o encerramento da correspondência
		correspondencia.setDatHorEncerramento(LocalDateTime.now());
		correspondencia.setStatus(tipoStatus);
		correspondencia.setIdUsuarioEncerramento(idUsuario);
		correspondenciaDAO.saveEncerrar(correspondencia, idUsuario);

		// Encerra todas as obrigações já vinculadas
		List<ObrigacaoLancamento> obrigacoes = obrigacaoService
				.findLancamentosByCorrespondencia(correspondencia.getId().getIdEmpresa(),
						correspondencia.getId().getIdCorrespondencia());
		if (obrigacoes != null) {
			String observacao = "Correspondência, protocolo: ";
			if (correspondencia.getNroProtocolo() != null) {
				observacao = observacao + correspondencia.getNroProtocolo();
			}
			LocalDate datEnvioLdt = datEncerrarLdt;
			// Without a protocol number, the obligations use the concessionária send date, if any,
			// as their send date. With one, the send and closing dates are the same.
			if (correspondencia.getNroProtocolo() == null || correspondencia.getNroProtocolo().isEmpty()) {
				if (correspondencia.getDatEnvioConcessionaria() != null) {
					datEnvioLdt = correspondencia.getDatEnvioConcessionaria();
				}
			}
			for (ObrigacaoLancamento obr : obrigacoes) {
				// Salva o encerramento da obrigação
				obrigacaoService.executeEncerrar(obr.getId().getIdEmpresa(), obr.getId().getIdObrigacao(),
						obr.getId().getSequencia(), datEnvioLdt, datEncerrarLdt, observacao,
						TipoStatusLancamentoObrigacao.ENCERRADO.getCode(), false);
			}
		}
		criarHistorico(correspondencia.getId().getIdEmpresa(), correspondencia.getId().getIdCorrespondencia(),
				"Correspondência Encerrada", null, idUsuario);

		ArrayList<Integer> usuariosEnvio = new ArrayList<>();
		// When a response user is set, area members are added only if the workflow flag for the
		// class is on. The response area's members are used only when no response user is set.
		if (correspondencia.getIdUsuarioResposta() != null) {
			usuariosEnvio.add(correspondencia.getIdUsuarioResposta());
			if (correspondencia.getIdArea() != null) {
				boolean wrkFlwAreaRecebidas = (Boolean) coreService.getRefValueByName(
						correspondencia.getId().getIdEmpresa(),
						TipoRefCode.CORRESPONDENCIA_WORKFLOW_AREA_RECEBIDAS)
						&& correspondencia.getTipoCorrespondencia().getClasse().equals("COR");
				boolean wrkFlwAreaEnviadas = (Boolean) coreService.getRefValueByName(
						correspondencia.getId().getIdEmpresa(),
						TipoRefCode.CORRESPONDENCIA_WORKFLOW_AREA_ENVIADAS)
						&& correspondencia.getTipoCorrespondencia().getClasse().equals("COE");
				if (wrkFlwAreaRecebidas || wrkFlwAreaEnviadas) {
					List<UsuarioArea> usuariosArea = segurancaService.findUsuariosByArea(correspondencia.getIdArea());
					for (UsuarioArea usrArea : usuariosArea) {
						usuariosEnvio.add(usrArea.getId().getIdUsuario());
					}
				}
			}
		} else if (correspondencia.getIdAreaResposta() != null) {
			List<UsuarioArea> usuariosArea = segurancaService.findUsuariosByArea(correspondencia.getIdAreaResposta());
			for (UsuarioArea usrArea : usuariosArea) {
				usuariosEnvio.add(usrArea.getId().getIdUsuario());
			}
		}
		if (correspondencia.getIdResponsavelArea() != null) {
			usuariosEnvio.add(correspondencia.getIdResponsavelArea());
		}
		String assuntoEml = createAssuntoEmail(correspondencia, true, false);
		generateMail(correspondencia, usuariosEnvio, idUsuario, assuntoEml, null, false, "ENCERRAR");
		segurancaService.registraAuditoria(correspondencia.getId().getIdEmpresa(),
				"Encerrar Correspondência - " + correspondencia.getId().getIdCorrespondencia(), idUsuario,
				TipoEventoAuditoria.CORRESPONDENCIA_ENCERRAR.getCode(), ipExterno);
		marcarPendenteBaixaKartado(correspondencia);
		return true;
	}

}
