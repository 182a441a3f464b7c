package br.com.galmetec.gesconsys.business.services;

import br.com.galmetec.gesconsys.beans.core.BloqueioModulo;
import br.com.galmetec.gesconsys.beans.core.RefCode;
import br.com.galmetec.gesconsys.beans.core.TipoRefCode;
import br.com.galmetec.gesconsys.beans.correspondencia.Correspondencia;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaAnexo;
import br.com.galmetec.gesconsys.beans.correspondencia.CorrespondenciaResponsavel;
import br.com.galmetec.gesconsys.beans.correspondencia.TipoAnexoCorrespondencia;
import br.com.galmetec.gesconsys.beans.ged.Anexo;
import br.com.galmetec.gesconsys.beans.geral.Trecho;
import br.com.galmetec.gesconsys.beans.seguranca.PublicUser;
import br.com.galmetec.gesconsys.beans.seguranca.TipoEventoAuditoria;
import br.com.galmetec.gesconsys.beans.seguranca.Usuario;
import br.com.galmetec.gesconsys.beans.shared.TipoDocumento;
import br.com.galmetec.gesconsys.business.CoreService;
import br.com.galmetec.gesconsys.business.dao.correspondencia.CorrespondenciaAnexoDAO;
import br.com.galmetec.gesconsys.business.dao.correspondencia.CorrespondenciaDAO;
import br.com.galmetec.gesconsys.dao.seguranca.UsuarioDAO;
import br.com.galmetec.gesconsys.exceptions.BusinessException;
import br.com.galmetec.gesconsys.ged.dao.AnexoDAO;
import br.com.galmetec.gesconsys.utils.BeanDiffUtils;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional(readOnly = true)
public class CorrespondenciaServiceImpl implements CorrespondenciaService {

	@Autowired
	private CoreService coreService;

	@Autowired
	private CadastroService cadastroService;

	@Autowired
	private SegurancaService segurancaService;

	@Autowired
	private CorrespondenciaDAO correspondenciaDAO;

	@Autowired
	private CorrespondenciaAnexoDAO correspondenciaAnexoDAO;

	@Autowired
	private UsuarioDAO usuarioDAO;

	@Autowired
	private AnexoDAO anexoDAO;

	@Override
	@Transactional
	public Boolean updateCorrespondencia(final Correspondencia correspondencia, final String usuario, 
			final String ipExterno, final String userSessionId, final boolean envioEmail) throws BusinessException {
		// Equal dates are allowed. Only a reception date after the final protocol date is
		// rejected.
		if (correspondencia.getDatRecebimento() != null && correspondencia.getDatFinalProtocolo() != null
			&& correspondencia.getDatRecebimento().isAfter(correspondencia.getDatFinalProtocolo())) {
			throw new BusinessException("A data final do protocolo não pode ser anterior a data de recebimento da correspondência");
		}
		
		final TipoDocumento tipo = this.cadastroService.getTipoDocumentoById(correspondencia.getId().getIdEmpresa(), 
																			correspondencia.getIdTipoCorrespondencia());
		final Map<String, String> configData = new HashMap<String, String>();
		// Seed every known ref name with null, so only names defined in TipoRefCode are taken from
		// the company's ref codes. Unset ones stay null rather than absent.
		for (final TipoRefCode tipoRefCode : TipoRefCode.values()) {
			configData.put(tipoRefCode.getRefName(), null);
		}
		final List<RefCode> refCodes = this.coreService.findRefCodes(correspondencia.getEmpresa().getId(), null);
		for (final RefCode refCode : refCodes) {
			if (configData.containsKey(refCode.getRefName())) {
				configData.put(refCode.getRefName(), refCode.getRefValue());
			}
		}
		
		// The type must exist before any lock or stored record is touched.
		if (tipo != null) {
			prepareSaveCorrespondencia(false, correspondencia, tipo);
		} else {
			throw new BusinessException("Tipo de correspondência não encontrado.");
		}
		
		// Today is allowed. Only future reception dates are rejected.
		if (correspondencia.getDatRecebimento() != null && correspondencia.getDatRecebimento().isAfter(LocalDate.now())) {
			throw new BusinessException("Data de recebimento da correspondência não pode ser maior que a data atual.");
		}
		final PublicUser user = this.segurancaService.getUsuarioByLogin(usuario);
		
		// Obter o bloqueio para validar o registro
		BloqueioModulo bloqueio = null;
		Correspondencia correspDB = null;
		bloqueio = this.coreService.getBloqueioById(correspondencia.getId().getIdEmpresa(), correspondencia.getId().getIdCorrespondencia());
		if (bloqueio != null) {
			// The lock must belong to this exact session. It is deleted before the remaining
			// validations, so a later BusinessException is thrown after the delete has been
			// issued.
			if (bloqueio.getSessao().equals(userSessionId)) {

				this.coreService.deleteBloqueio(bloqueio.getId().getIdEmpresa(), bloqueio.getId().getIdChave());

				// Ao setar uma resposta o area deve ser informadam como 
				// o responsavel da area também
				if (correspondencia.getIdUsuarioResposta() != null) {
					// Choosing a responder requires the area and its manager to be set too.
					if (correspondencia.getIdArea() == null) {
						throw new BusinessException("Área Responsável da Concessionária não informada.");
					}
					if (correspondencia.getIdResponsavelArea() == null) {
						throw new BusinessException("Responsável da área não informado.");
					}
				}
				if (correspondencia.getKmInicial() != null && correspondencia.getKmFinal() != null) {
					// A km range is only meaningful within a segment, so both km values require
					// idTrecho.
					if (correspondencia.getIdTrecho() == null) {
						throw new BusinessException("Trecho não informado, impossível prosseguir com informações de KM Inicial e KM Final.");
					}
					else {
						// Midpoint of the demand's km range, kept to 3 decimals with banker's
						// rounding. For example, 10.5 and 12.0 give 11.250, and 10.001 and 10.002
						// give 10.0015, which rounds to the even 10.002.
						BigDecimal kmAux = correspondencia.getKmInicial().add(correspondencia.getKmFinal()).divide(BigDecimal.ONE.add(BigDecimal.ONE), 3, RoundingMode.HALF_EVEN);
						Trecho trecho = this.cadastroService.getTrechoById(correspondencia.getIdTrecho());
						// O km médio da demanda deve estar dentro dos limites do trecho
						if (trecho.isKmCrescente()) {
							// On an increasing segment the midpoint must lie within [kmInicial,
							// kmFinal], bounds included.
							if (trecho.getKmInicial().compareTo(kmAux) > 0 || trecho.getKmFinal().compareTo(kmAux) < 0) {
								throw new BusinessException("Demanda não pertence à rodovia selecionada.");
							}
						}
						else {
							// On a decreasing segment kmInicial is the upper bound and kmFinal the
							// lower, so the comparisons are reversed. Both bounds count as inside.
							if (trecho.getKmInicial().compareTo(kmAux) < 0 || trecho.getKmFinal().compareTo(kmAux) > 0) {
								throw new BusinessException("Demanda não pertence à rodovia selecionada.");
							}
						}
					}
				}
				// Only properties listed here appear in the history, under these display names.
				final Map<String, String> labels = new HashMap<String, String>();
				labels.put("anoReferencia", "Ano referência");
				labels.put("mesReferencia", "Mês referência");
				labels.put("datRecebimento", "Data");
				labels.put("datElaboracao", "Data elaboração");
				labels.put("datFinalProtocolo", "Data Final Protocolo");
				labels.put("datPrazoExterno", "Data prazo fatal");
				labels.put("prazoOficio", "Prazo Ofício");
				labels.put("tipoPrazo", "Tipo prazo");
				labels.put("prazoInterno", "Prazo interno");
				labels.put("assunto", "Assunto");
				labels.put("nroProtocoloInterno", "Nº Prot./Proc. Interno");
				labels.put("nroDocumento", "Nº Documento");
				labels.put("nroProcesso", "Nº Processo");
				labels.put("restrita", "Restrita");
				labels.put("nroSeqInterna", "Nº ID interno");
				labels.put("nroProtocoloReferencia", "Nº Protocolo Referência");
				labels.put("datProtocoloReferencia", "Data Protocolo Referência");
				labels.put("nroDocumentoReferencia", "Nº Documento Referência");
				labels.put("responsavelSetor.nome", "Responsável pelo setor");
				labels.put("destinatario", "Destinatário na Empresa");
				labels.put("tipoCorrespondencia.descricao", "Tipo correspondência");
				labels.put("descricaoHistorico", "Descrição histórico");
				labels.put("nroNcAgencia", "Nº N/C Agência");
				labels.put("remetente", "Remetente");
				labels.put("observacao", "Observação");
				labels.put("externo", "Acesso externo Agência");
				labels.put("fluxoAprovacao", "Tipo aprovação");
				labels.put("observacaoResposta", "Descrição carta");
				labels.put("idObra", "Obra/serviço");
				labels.put("idLicenca", "Licença Ambiental (Nº)");
				labels.put("idCondicionante", "Condicionante da Licença (Nº)");
				labels.put("idTrecho", "Trecho");
				labels.put("kmInicial", "Km Inicial");
				labels.put("kmFinal", "Km Final");
				labels.put("sentido", "Sentido");
				labels.put("statusInfracao", "Status Infração");
				labels.put("idNotificacaoGrupo", "Grupo notificação");
				labels.put("idNotificacaoNivel", "Nível notificação");
				labels.put("idNotificacaoStatus", "Status notificação");
				labels.put("idNotificacaoClasse", "Classe notificação");
				labels.put("idNotificacaoSubclasse", "Subclasse notificação");
				labels.put("idNotificacaoStatusProcesso", "Status processo notificação");
				labels.put("valorNotificacao", "Valor notificação");
				labels.put("valorAgravante", "Valor Agravante");
				labels.put("valorAtenuante", "Valor Atenuante");
				labels.put("multiplicadorNotificacao", "Multiplicador notificação");
				labels.put("diasNotificacao", "Dias notificação");
				labels.put("grupoDistribuicao", "Grupo distribuição");
				labels.put("datEnvioConcessionaria", "Data envio");
				labels.put("nroVia", "Via");
				// Protocol fields only enter the change history once the correspondence has been
				// protocoled. Likewise, the closing note only enters it once the correspondence is
				// closed.
				if (correspondencia.getDatHorProtocolo() != null) {
					labels.put("datResposta", "Data resposta");
					labels.put("nroProtocolo", "Nº protocolo");
					labels.put("historicoProtocolo", "Histórico protocolo");
					labels.put("nroCarta", "Nº carta");
					labels.put("assuntoProtocolo", "Assunto protocolo");
					labels.put("prazoRetorno", "Prazo retorno estimado");
				}
				if (correspondencia.getDatHorEncerramento() != null) {
					labels.put("observacaoEncerramento", "Obs. Encerramento");
				}
				labels.put("emailFaixaDominio", "E-mail Fxd");
				labels.put("observacaoFaixaDominio", "Obs. Fxd");
				labels.put("idFornecedor", "Fornecedor");
				labels.put("contrato", "Nº Contrato");
				labels.put("idTemaAprovacao", "Tema/contexto aprovação");
				
				// The stored record is the baseline for the concurrency check, the diff and the
				// attachment handover.
				correspDB = this.correspondenciaDAO.getById(correspondencia.getId().getIdCorrespondencia(), correspondencia.getId().getIdEmpresa());
				if (correspDB != null) {
					if (correspDB.getDatHorAlteracao() != null) {
						final DateTimeFormatter sdf = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm", 
								new Locale.Builder().setLanguage("pt").setRegion("BR").build());
						// Optimistic concurrency check. If the stored change time is later than
						// the one the caller loaded, someone else saved in between, and the whole
						// update is refused.
						if (correspDB.getDatHorAlteracao().isAfter(correspondencia.getDatHorAlteracao())) {
							throw new BusinessException(String.format("Esta correspondência foi alterada por outro usuário em '%s', impossível prosseguir.", sdf.format(correspDB.getDatHorAlteracao())));
						}
					}
					// Reload the type bean when the id changed, so the diff of
					// "tipoCorrespondencia.descricao" compares the new description and not the
					// stale one.
					if (!correspDB.getIdTipoCorrespondencia().equals(correspondencia.getIdTipoCorrespondencia())) {
						correspondencia.setTipoCorrespondencia(tipo);
					}
					// Resolve the sector manager bean when it is new or changed, so the diff of
					// "responsavelSetor.nome" sees the current name.
					if (correspondencia.getIdSetor() != null && correspondencia.getIdResponsavelSetor() != null) {
						if (correspDB.getIdResponsavelSetor() != null) {
							if (!correspDB.getIdResponsavelSetor().equals(correspondencia.getIdResponsavelSetor())) {
								correspondencia.setResponsavelSetor(this.cadastroService.getSetorEntidadeBySeq(correspondencia.getIdSetor(), correspondencia.getIdResponsavelSetor()));
							}
						} 
						else {
							correspondencia.setResponsavelSetor(this.cadastroService.getSetorEntidadeBySeq(correspondencia.getIdSetor(), correspondencia.getIdResponsavelSetor()));
						}
					}
					// Encontra as diferenças entre os dois objetos
					String diffProps = BeanDiffUtils.generateBeanDiff(correspondencia, correspDB, null, labels);
					// History is recorded only when the diff found something.
					if (diffProps != null && !diffProps.isEmpty()) {
						this.criarHistorico(correspondencia.getId().getIdEmpresa(), correspondencia.getId().getIdCorrespondencia(), null, diffProps, user.getId());
						// Se a entidade, ou nro do processo serem alteradas, gerar o e-mail de aviso
						if (tipo.getClasse().equalsIgnoreCase("NFO") && 
							(diffProps.toLowerCase().contains("entidade") || diffProps.toLowerCase().contains("processo")) && 
							correspondencia.getIdEntidade() != null && correspondencia.getNroProcesso() != null) {
							this.generateMailFornecedor(correspondencia.getId().getIdEmpresa(), correspondencia.getId().getIdCorrespondencia(), 
								correspondencia.getIdArea(), correspondencia.getNroCarta(), correspondencia.getNroProcesso(), 
								correspondencia.getAssunto(), correspondencia.getIdEntidade(), correspondencia.getNroProcesso(), correspondencia.getObservacao(), user.getId());
						}
					}
					
					// Objects.equals treats null safely, so clearing the final date also counts as
					// a change and is propagated.
					if (!Objects.equals(correspondencia.getDatFinalProtocolo(), correspDB.getDatFinalProtocolo())) {
						this.updateDataFinalLancamentosCorresp(correspondencia, correspondencia.getDatFinalProtocolo(), user.getId());
					}
					// Marcar o anexo da carta de resposta com o novo responsável se alterado
					if (correspDB.getIdUsuarioResposta() != null && !correspDB.getIdUsuarioResposta().equals(correspondencia.getIdUsuarioResposta())) {
						CorrespondenciaAnexo anexoDB = this.getAnexoByResponsavel(correspDB.getId().getIdCorrespondencia(), correspDB.getId().getIdEmpresa(), 
							correspDB.getIdUsuarioResposta(), TipoAnexoCorrespondencia.TIPO_CARTA_RESPOSTA.getCode());
						if (anexoDB != null) {
							anexoDB.setIdResponsavel(correspondencia.getIdUsuarioResposta());
							anexoDB = this.correspondenciaAnexoDAO.saveAnexo(anexoDB, user.getId());
						}
					}

					final Boolean calculaDataFinal = (Boolean) this.coreService.getRefValueByName(correspondencia.getId().getIdEmpresa(), 
																				TipoRefCode.CORRESPONDENCIA_CALCULAR_DATA_FINAL);
					// Nothing is written, audited or mailed when the submitted bean equals the
					// stored one.
					if (!correspDB.equals(correspondencia)) {
						correspDB.setStatus(correspondencia.getStatus());
						// The deadline is recalculated from today only when the company flag is
						// explicitly true. A missing flag counts as false.
						if (calculaDataFinal != null && calculaDataFinal.booleanValue()) {
							final String prioridadePadrao = (String) this.coreService.getRefValueByName(correspondencia.getId().getIdEmpresa(), 
																						TipoRefCode.CORRESPONDENCIA_PRIORIDADE_PADRAO);
							this.internalUpdatePrazoCorrespondencia(correspondencia, LocalDate.now(), false, prioridadePadrao);
							this.correspondenciaDAO.updatePrazoCorrespondencia(correspondencia, false);
						}
						// Audit and notification happen only if the update actually changed a row.
						if (this.correspondenciaDAO.update(correspondencia, user.getId()) > 0) {
							this.segurancaService.registraAuditoria(correspondencia.getId().getIdEmpresa(), 
								"Modificar Correspondência - " + correspondencia.getId().getIdCorrespondencia(),
								user.getId(), TipoEventoAuditoria.CORRESPONDENCIA_MODIFICAR.getCode(), ipExterno);
							this.findResponsaveis(correspondencia.getId().getIdCorrespondencia(), correspondencia.getId().getIdEmpresa());
							
							final ArrayList<Integer> toIds = new ArrayList<Integer>();
							if (envioEmail) {
								String emails = configData.get(TipoRefCode.CORRESPONDENCIA_WORKFLOW_PADRAO_ENVIO_EMAIL.getRefName());
								List<String> listaEmails = new ArrayList<String>();
								if (emails != null && !emails.isEmpty()) {
									// Sanitiza a lista de emails, retirando valores vazios
									listaEmails = Arrays.stream(emails.split(";")).map(String::trim).filter(e -> !e.isEmpty()).toList();
								}
								// Every configured address must match a registered user. A single
								// unknown address aborts the whole update.
								for (final String email : listaEmails) {
									Usuario userEmail = this.usuarioDAO.getByMail(email);
									if (userEmail != null) {
										toIds.add(userEmail.getId());
									}
									else {
										throw new BusinessException("Não encontrado usuário cadastrado com este e-mail.");
									}
								}
							}
							else {
								toIds.addAll(this.getIdsDefaultDestinatarios(correspondencia, correspondencia.getIdAreaResposta(), 
									correspondencia.getIdUsuarioResposta(), correspondencia.getIdResponsavelArea()));
							}
							final CorrespondenciaResponsavel respFinal = this.correspondenciaDAO.getNextAprovador(correspondencia.getId().getIdEmpresa(), 
																						correspondencia.getId().getIdCorrespondencia());
							// The next approver is always added to the recipients. No
							// de-duplication is done against ids already in the list.
							if (respFinal != null) {
								toIds.add(respFinal.getIdResponsavel());
							}
							boolean useCache = false;
							final StringBuilder eventoTxt = new StringBuilder();
							eventoTxt.append(correspondencia.getId().getIdCorrespondencia());
							if (correspondencia.getIdEntidade() != null) {
								correspondencia.setEntidade(this.cadastroService.getEntidadeById(correspondencia.getIdEntidade()));
								eventoTxt.append(" - ").append(correspondencia.getEntidade().getNome());
							}
							eventoTxt.append(" - ").append(correspondencia.getNroDocumento());
							eventoTxt.append(" / ").append(correspondencia.getAssunto());
							final String assuntoEml = this.createAssuntoEmail(correspondencia, true, false);
							final String workflowAndamentoRecebidas = (String) this.coreService.getRefValueByName(
								correspondencia.getId().getIdEmpresa(), TipoRefCode.CORRESPONDENCIA_WORKFLOW_ANDAMENTO_RECEBIDAS);
							final String workflowAndamentoEnviadas = (String) this.coreService.getRefValueByName(
								correspondencia.getId().getIdEmpresa(), TipoRefCode.CORRESPONDENCIA_WORKFLOW_ANDAMENTO_ENVIADAS);

							// A workflow applies when the company setting contains
							// "ALTERAR_CORRESPONDENCIA" and the class matches. COE is used for
							// sent and COR for received correspondence.
							final boolean workflowEnviadas = workflowAndamentoEnviadas != null && workflowAndamentoEnviadas.contains("ALTERAR_CORRESPONDENCIA") && 
									correspondencia.getTipoCorrespondencia().getClasse().equals("COE");
							final boolean workflowRecebidas = workflowAndamentoRecebidas != null && workflowAndamentoRecebidas.contains("ALTERAR_CORRESPONDENCIA") && 
									correspondencia.getTipoCorrespondencia().getClasse().equals("COR");
							if (workflowRecebidas || workflowEnviadas) {
								useCache = true;
								final HashMap<String, Object> params = new HashMap<String, Object>();
								final CorrespondenciaResponsavel proximoAprovador = this.correspondenciaDAO.getNextAprovador(correspondencia.getId().getIdEmpresa(), 
																													correspondencia.getId().getIdCorrespondencia());
								if (proximoAprovador != null) {
									params.put("proximoAprovador", proximoAprovador);
								}
								final List<CorrespondenciaResponsavel> aprovadores = this.correspondenciaDAO.findResponsaveis(
									correspondencia.getId().getIdCorrespondencia(), correspondencia.getId().getIdEmpresa());
								params.put("aprovadores", aprovadores);
								// Mail goes out only when a workflow applies and there was a
								// recorded difference.
								if (diffProps != null && !diffProps.isEmpty()) {
									this.generateMail(correspondencia, toIds, user.getId(), assuntoEml, params, useCache, 
										"ALTERAR_CORRESPONDENCIA");
								}
									
							}
						}
					}
				} 
				else {
					throw new BusinessException("Correspondência para alteração não encontrada, impossível prosseguir.");
				}
			} 
			else {
				// The lock exists but belongs to another session.
				throw new BusinessException("Registro de bloqueio [userSession = '" + userSessionId + "'].");
			}
		} 
		else {
			// Updating requires the caller to hold a lock on this record.
			throw new BusinessException("Não foi encontrado registro de bloqueio [userSession].");
		}
		return true;
	}

	/**
	 * Changes only the type id, then records history and audit in the same transaction.
	 */
	@Override
	@Transactional
	public Boolean saveCorrespondenciaTipo(final Integer idCorrespondencia, final Integer idEmpresa, 
			final Integer idTipoCorrespondencia, final Integer idUsuario, final String ipExterno, final String userSessionId) throws BusinessException {
		// Validações de parâmetros
		if (idCorrespondencia == null) {
			throw new BusinessException("ID da correspondência não informado.");
		}
		if (idEmpresa == null) {
			throw new BusinessException("ID da empresa não informado.");
		}
		if (idTipoCorrespondencia == null) {
			throw new BusinessException("Tipo de correspondência não informado.");
		}
		if (idUsuario == null) {
			throw new BusinessException("Usuário não informado.");
		}
		// The type is checked only after the record is found, so a missing record is reported
		// first.
		final Correspondencia corresp = this.getCorrespondenciaById(idCorrespondencia, idEmpresa);
		if (corresp == null) {
			throw new BusinessException("Estrutura da correspondência não informada.");
		} else {
			final TipoDocumento tipo = this.cadastroService.getTipoDocumentoById(idEmpresa, idTipoCorrespondencia);
			if (tipo != null) {
				try {
					corresp.setIdTipoCorrespondencia(idTipoCorrespondencia);
					this.correspondenciaDAO.save(corresp);
					this.criarHistorico(corresp.getId().getIdEmpresa(), corresp.getId().getIdCorrespondencia(), 
						"Alteração de tipo de correspondência", null, idUsuario);
					this.segurancaService.registraAuditoria(corresp.getId().getIdEmpresa(), "Alterar tipo de correspondência - " + 
						corresp.getId().getIdCorrespondencia(), idUsuario, TipoEventoAuditoria.CORRESPONDENCIA_MODIFICAR.getCode(), ipExterno);
					return true;
				} 
				catch (final DataAccessException daoExc) {
					// Persistence failures surface as BusinessException, keeping only the message.
					throw new BusinessException(daoExc.getMessage());
				}
			} 
			else {
				throw new BusinessException("Tipo de correspondência não encontrado.");
			}
		}
	}

	/**
	 * Write transaction overriding the class-level read-only default.
	 */
	@Override
	@Transactional(readOnly = false)
	public void updateAnexo(final Anexo anexo) {
		this.anexoDAO.saveAnexo(anexo);
	}

}
